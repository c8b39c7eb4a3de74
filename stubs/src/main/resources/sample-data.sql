-- Sample content of the stand-in database (stubs/): loaded after mdsys.sql when the database is first opened.

-- WFS: two relational feature types (Roads, Parks) and two doc-based ones sharing city.xsd.
CREATE TABLE ROADS (FID VARCHAR2(32) PRIMARY KEY, NAME VARCHAR2(64), LANES NUMBER, GEOM SDO_GEOMETRY);
INSERT INTO ROADS VALUES ('road.1', 'Main Street', 2,
  sdo_geometry(2002, 4326, null, sdo_elem_info_array(1,2,1), sdo_ordinate_array(-122.45,37.75, -122.40,37.78)));
INSERT INTO ROADS VALUES ('road.2', 'Ocean Drive', 4,
  sdo_geometry(2002, 4326, null, sdo_elem_info_array(1,2,1), sdo_ordinate_array(-122.50,37.70, -122.48,37.76, -122.47,37.80)));
INSERT INTO ROADS VALUES ('road.3', 'Hill Road', 1,
  sdo_geometry(2002, 4326, null, sdo_elem_info_array(1,2,1), sdo_ordinate_array(-121.90,37.30, -121.85,37.35)));

CREATE TABLE PARKS (FID VARCHAR2(32) PRIMARY KEY, NAME VARCHAR2(64), AREA NUMBER, GEOM SDO_GEOMETRY);
INSERT INTO PARKS VALUES ('park.1', 'Golden Gate Park', 412.5,
  sdo_geometry(2003, 4326, null, sdo_elem_info_array(1,1003,1), sdo_ordinate_array(-122.51,37.76, -122.45,37.76, -122.45,37.77, -122.51,37.77, -122.51,37.76)));
INSERT INTO PARKS VALUES ('park.2', 'Lake Park', 55.25,
  sdo_geometry(2003, 4326, null, sdo_elem_info_array(1,1003,1, 11,2003,1),
    sdo_ordinate_array(-122.26,37.80, -122.24,37.80, -122.24,37.82, -122.26,37.82, -122.26,37.80,
                       -122.255,37.805, -122.255,37.815, -122.245,37.815, -122.245,37.805, -122.255,37.805)));
INSERT INTO PARKS VALUES ('park.3', 'Corner Park', 0.5,
  sdo_geometry(2001, 4326, null, sdo_elem_info_array(1,1,1), sdo_ordinate_array(-121.88,37.33)));

INSERT INTO MDSYS.WFS_FeatureType$ (featureTypeId, featureTypeName, NAMESPACEURL, NAMESPACEPREFIX, FEATUREDESC,
  WFS_VERSION, LASTFEATUREUPDATETS, DATAPOINTER, DOCBASED) VALUES (1, 'Roads', 'http://www.example.com/myns', 'myns',
  '<wfs:FeatureType xmlns:wfs="http://www.opengis.net/wfs" xmlns:ows="http://www.opengis.net/ows" xmlns:myns="http://www.example.com/myns"><wfs:Name>myns:Roads</wfs:Name><wfs:Title>Roads</wfs:Title><wfs:Abstract>Streets of the bay area</wfs:Abstract><wfs:DefaultSRS>EPSG:4326</wfs:DefaultSRS><ows:WGS84BoundingBox><ows:LowerCorner>-122.5 37.3</ows:LowerCorner><ows:UpperCorner>-121.85 37.8</ows:UpperCorner></ows:WGS84BoundingBox></wfs:FeatureType>',
  '1.1.0', TIMESTAMP '2026-01-01 00:00:00', 'ROADS', 0);
INSERT INTO MDSYS.WFS_FeatureType$ (featureTypeId, featureTypeName, NAMESPACEURL, NAMESPACEPREFIX, FEATUREDESC,
  WFS_VERSION, LASTFEATUREUPDATETS, DATAPOINTER, DOCBASED) VALUES (2, 'Parks', 'http://www.example.com/myns', 'myns',
  '<wfs:FeatureType xmlns:wfs="http://www.opengis.net/wfs" xmlns:ows="http://www.opengis.net/ows" xmlns:myns="http://www.example.com/myns"><wfs:Name>myns:Parks</wfs:Name><wfs:Title>Parks</wfs:Title><wfs:Abstract>Parks of the bay area</wfs:Abstract><wfs:DefaultSRS>EPSG:4326</wfs:DefaultSRS><ows:WGS84BoundingBox><ows:LowerCorner>-122.51 37.33</ows:LowerCorner><ows:UpperCorner>-121.88 37.82</ows:UpperCorner></ows:WGS84BoundingBox></wfs:FeatureType>',
  '1.1.0', TIMESTAMP '2026-01-01 00:00:00', 'PARKS', 0);
INSERT INTO MDSYS.WFS_FeatureType$ (featureTypeId, featureTypeName, NAMESPACEURL, NAMESPACEPREFIX, FEATUREDESC,
  WFS_VERSION, DOCBASED, XSDREF) VALUES (3, 'Buildings', 'http://www.example.com/city', 'city',
  '<wfs:FeatureType xmlns:wfs="http://www.opengis.net/wfs" xmlns:ows="http://www.opengis.net/ows" xmlns:city="http://www.example.com/city"><wfs:Name>city:Buildings</wfs:Name><wfs:Title>Buildings</wfs:Title><wfs:DefaultSRS>EPSG:4326</wfs:DefaultSRS><ows:WGS84BoundingBox><ows:LowerCorner>-122.5 37.7</ows:LowerCorner><ows:UpperCorner>-122.3 37.9</ows:UpperCorner></ows:WGS84BoundingBox></wfs:FeatureType>',
  '1.0.0', 1, 'city.xsd');
INSERT INTO MDSYS.WFS_FeatureType$ (featureTypeId, featureTypeName, NAMESPACEURL, NAMESPACEPREFIX, FEATUREDESC,
  WFS_VERSION, DOCBASED, XSDREF) VALUES (4, 'Bridges', 'http://www.example.com/city', 'city',
  '<wfs:FeatureType xmlns:wfs="http://www.opengis.net/wfs" xmlns:ows="http://www.opengis.net/ows" xmlns:city="http://www.example.com/city"><wfs:Name>city:Bridges</wfs:Name><wfs:Title>Bridges</wfs:Title><wfs:DefaultSRS>EPSG:4326</wfs:DefaultSRS><ows:WGS84BoundingBox><ows:LowerCorner>-122.5 37.7</ows:LowerCorner><ows:UpperCorner>-122.3 37.9</ows:UpperCorner></ows:WGS84BoundingBox></wfs:FeatureType>',
  '1.0.0', 1, 'city.xsd');

INSERT INTO MDSYS.WFS_FeatureTypeAttrs$ VALUES (1, 1, 'gml:id', 'FID', 'xsd:ID');
INSERT INTO MDSYS.WFS_FeatureTypeAttrs$ VALUES (1, 2, 'NAME', 'NAME', 'xsd:string');
INSERT INTO MDSYS.WFS_FeatureTypeAttrs$ VALUES (1, 3, 'LANES', 'LANES', 'xsd:integer');
INSERT INTO MDSYS.WFS_FeatureTypeAttrs$ VALUES (1, 4, 'GEOM', 'GEOM', 'gml:GeometryPropertyType');
INSERT INTO MDSYS.WFS_FeatureTypeAttrs$ VALUES (2, 1, 'gml:id', 'FID', 'xsd:ID');
INSERT INTO MDSYS.WFS_FeatureTypeAttrs$ VALUES (2, 2, 'NAME', 'NAME', 'xsd:string');
INSERT INTO MDSYS.WFS_FeatureTypeAttrs$ VALUES (2, 3, 'AREA', 'AREA', 'xsd:double');
INSERT INTO MDSYS.WFS_FeatureTypeAttrs$ VALUES (2, 4, 'GEOM', 'GEOM', 'gml:GeometryPropertyType');

INSERT INTO MDSYS.WFS_SharedXSD$ VALUES ('city.xsd',
  '<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:gml="http://www.opengis.net/gml" xmlns:city="http://www.example.com/city" targetNamespace="http://www.example.com/city" elementFormDefault="qualified" version="1.0.0">
  <xsd:import namespace="http://www.opengis.net/gml" schemaLocation="http://schemas.opengis.net/gml/3.1.1/base/feature.xsd"/>
  <xsd:element name="Buildings" type="city:BuildingsType" substitutionGroup="gml:_Feature"/>
  <xsd:complexType name="BuildingsType"><xsd:complexContent><xsd:extension base="gml:AbstractFeatureType"><xsd:sequence>
    <xsd:element name="Address" type="xsd:string"/><xsd:element name="Floors" type="xsd:integer"/>
    <xsd:element name="Footprint" type="gml:SurfacePropertyType"/></xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>
  <xsd:element name="Bridges" type="city:BridgesType" substitutionGroup="gml:_Feature"/>
  <xsd:complexType name="BridgesType"><xsd:complexContent><xsd:extension base="gml:AbstractFeatureType"><xsd:sequence>
    <xsd:element name="Name" type="xsd:string"/><xsd:element name="Span" type="xsd:double"/>
    <xsd:element name="Deck" type="gml:CurvePropertyType"/></xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>
  <xsd:element name="Towers" type="city:TowersType" substitutionGroup="gml:_Feature"/>
  <xsd:complexType name="TowersType"><xsd:complexContent><xsd:extension base="gml:AbstractFeatureType"><xsd:sequence>
    <xsd:element name="Height" type="xsd:double"/><xsd:element name="Location" type="gml:PointPropertyType"/>
    </xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>
</xsd:schema>');

-- An XMLType column of Roads with its XML schema; its wrapper XSD is generated on first request.
INSERT INTO MDSYS.WFS_FeatureTypeXMLCOLINFO$ (id, featureTypeId, COLUMNNAME, OBJPATHINFO, xsdDesc, lastUpdateTS) VALUES
  (1, 1, 'DETAILS', null,
  '<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:rd="http://www.example.com/roaddetails" targetNamespace="http://www.example.com/roaddetails" elementFormDefault="qualified">
  <xsd:element name="RoadDetails"><xsd:complexType><xsd:sequence>
    <xsd:element name="Surface" type="xsd:string"/><xsd:element name="SpeedLimit" type="xsd:integer"/>
  </xsd:sequence></xsd:complexType></xsd:element>
</xsd:schema>', TIMESTAMP '2026-01-01 00:00:00');

INSERT INTO MDSYS.WFS_UpdateSequence$ VALUES (100);

-- CSW: the csw:Record type with its own XSD, and two types declared in the shared records.xsd.
INSERT INTO MDSYS.CSW_RecordType$ VALUES (1, 'Record', 'http://www.opengis.net/cat/csw', 'csw',
  '<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows" targetNamespace="http://www.opengis.net/cat/csw" elementFormDefault="qualified" version="2.0.0">
  <xsd:import namespace="http://purl.org/dc/elements/1.1/" schemaLocation="rec-dcmes.xsd"/>
  <xsd:import namespace="http://purl.org/dc/terms/" schemaLocation="rec-dcterms.xsd"/>
  <xsd:import namespace="http://www.opengis.net/ows" schemaLocation="../../ows/1.0.0/owsAll.xsd"/>
  <xsd:element name="Record" type="csw:RecordType"/>
  <xsd:complexType name="RecordType"><xsd:sequence>
    <xsd:element ref="dc:identifier"/><xsd:element ref="dc:title"/><xsd:element ref="dc:type" minOccurs="0"/>
    <xsd:element ref="dc:subject" minOccurs="0" maxOccurs="unbounded"/><xsd:element ref="dc:format" minOccurs="0"/>
    <xsd:element ref="dct:modified" minOccurs="0"/><xsd:element ref="dct:abstract" minOccurs="0"/>
    <xsd:element ref="ows:BoundingBox" minOccurs="0"/></xsd:sequence></xsd:complexType>
</xsd:schema>', null);
INSERT INTO MDSYS.CSW_RecordType$ VALUES (2, 'Dataset', 'http://www.example.com/catalog', 'cat', null, 'records.xsd');
INSERT INTO MDSYS.CSW_RecordType$ VALUES (3, 'Service', 'http://www.example.com/catalog', 'cat', null, 'records.xsd');

INSERT INTO MDSYS.CSW_SharedXSD$ VALUES ('records.xsd',
  '<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:cat="http://www.example.com/catalog" targetNamespace="http://www.example.com/catalog" elementFormDefault="qualified">
  <xsd:element name="Dataset" type="cat:DatasetType"/>
  <xsd:complexType name="DatasetType"><xsd:sequence><xsd:element name="Title" type="xsd:string"/><xsd:element name="Extent" type="xsd:string"/></xsd:sequence></xsd:complexType>
  <xsd:element name="Service" type="cat:ServiceType"/>
  <xsd:complexType name="ServiceType"><xsd:sequence><xsd:element name="Title" type="xsd:string"/><xsd:element name="Endpoint" type="xsd:anyURI"/></xsd:sequence></xsd:complexType>
  <xsd:element name="Collection" type="cat:CollectionType"/>
  <xsd:complexType name="CollectionType"><xsd:sequence><xsd:element name="Title" type="xsd:string"/></xsd:sequence></xsd:complexType>
</xsd:schema>');

INSERT INTO MDSYS.CSW_Record$ VALUES ('r1', 1,
  '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>r1</dc:identifier><dc:title>Bay Area Roads</dc:title><dc:type>dataset</dc:type><dc:subject>transportation</dc:subject><dc:format>text/xml</dc:format><dct:modified>2026-01-01</dct:modified><dct:abstract>Road centre lines of the bay area.</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>-122.5 37.3</ows:LowerCorner><ows:UpperCorner>-121.85 37.8</ows:UpperCorner></ows:BoundingBox></csw:Record>');
INSERT INTO MDSYS.CSW_Record$ VALUES ('r2', 1,
  '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>r2</dc:identifier><dc:title>Bay Area Parks</dc:title><dc:type>dataset</dc:type><dc:subject>recreation</dc:subject><dc:format>text/xml</dc:format><dct:modified>2026-02-01</dct:modified><dct:abstract>Parks and open spaces.</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>-122.51 37.33</ows:LowerCorner><ows:UpperCorner>-121.88 37.82</ows:UpperCorner></ows:BoundingBox></csw:Record>');
INSERT INTO MDSYS.CSW_Record$ VALUES ('r3', 1,
  '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>r3</dc:identifier><dc:title>Elevation Model</dc:title><dc:type>dataset</dc:type><dc:subject>elevation</dc:subject><dc:format>image/tiff</dc:format><dct:modified>2026-03-01</dct:modified><dct:abstract>A digital elevation model.</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>-123.0 37.0</ows:LowerCorner><ows:UpperCorner>-121.5 38.5</ows:UpperCorner></ows:BoundingBox></csw:Record>');

-- KML: landmarks with a b_id column; four of them lie in the box -122.5,37.6,-122.3,37.9.
CREATE TABLE LANDMARKS (B_ID NUMBER PRIMARY KEY, NAME VARCHAR2(64), GEOM SDO_GEOMETRY);
INSERT INTO LANDMARKS VALUES (1, 'City Hall',
  sdo_geometry(2001, 8307, null, sdo_elem_info_array(1,1,1), sdo_ordinate_array(-122.42,37.78)));
INSERT INTO LANDMARKS VALUES (2, 'Ferry Building',
  sdo_geometry(2001, 8307, null, sdo_elem_info_array(1,1,1), sdo_ordinate_array(-122.39,37.80)));
INSERT INTO LANDMARKS VALUES (3, 'Market Street',
  sdo_geometry(2002, 8307, null, sdo_elem_info_array(1,2,1), sdo_ordinate_array(-122.42,37.77, -122.39,37.79)));
INSERT INTO LANDMARKS VALUES (4, 'Civic Center Plaza',
  sdo_geometry(2003, 8307, null, sdo_elem_info_array(1,1003,1, 11,2003,1),
    sdo_ordinate_array(-122.42,37.77, -122.41,37.77, -122.41,37.78, -122.42,37.78, -122.42,37.77,
                       -122.418,37.772, -122.418,37.776, -122.412,37.776, -122.412,37.772, -122.418,37.772)));
INSERT INTO LANDMARKS VALUES (5, 'Times Square',
  sdo_geometry(2001, 8307, null, sdo_elem_info_array(1,1,1), sdo_ordinate_array(-73.98,40.75)));

-- WCS coverages.
INSERT INTO MDSYS.WCS_Coverage$ VALUES ('DEM_SF', 'RectifiedGridCoverage', 'DEM_RDT', 1, 4326, 'Elevation of San Francisco');
INSERT INTO MDSYS.WCS_Coverage$ VALUES ('ORTHO_SF', 'RectifiedGridCoverage', 'ORTHO_RDT', 2, 4326, 'Orthophoto of San Francisco');
INSERT INTO MDSYS.WCS_Coverage$ VALUES ('LANDSAT_BAY', 'RectifiedGridCoverage', 'LANDSAT_RDT', 3, 32610, 'Landsat scene of the bay');
