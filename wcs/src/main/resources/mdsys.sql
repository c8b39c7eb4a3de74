-- MDSYS metadata tables read by the WFS, CSW and WCS code and their caches.
CREATE SCHEMA IF NOT EXISTS MDSYS;

-- WFS feature types. FEATUREDESC is the <wfs:FeatureType> document of the capabilities,
-- DATAPOINTER the feature table, XSDREF a key of MDSYS.WFS_SharedXSD$ for doc-based types.
CREATE TABLE MDSYS.WFS_FeatureType$ (
  featureTypeId NUMBER PRIMARY KEY,
  featureTypeName VARCHAR2(128) NOT NULL,
  NAMESPACEURL VARCHAR2(1000) NOT NULL,
  NAMESPACEPREFIX VARCHAR2(128) NOT NULL,
  FEATUREDESC XMLTYPE,
  WFS_VERSION VARCHAR2(10),
  DESCRIBEFEATURETYPE XMLTYPE,
  LASTDESCRIBEFEATURETYPEGENTS TIMESTAMP,
  LASTFEATUREUPDATETS TIMESTAMP DEFAULT SYSTIMESTAMP,
  DATAPOINTER VARCHAR2(128),
  DOCBASED NUMBER(1) DEFAULT 0,
  XSDREF VARCHAR2(128)
);

-- Attributes of a relational feature type: ATTRNAME 'gml:id' names the id column,
-- an ATTRTYPE in the gml namespace the geometry column.
CREATE TABLE MDSYS.WFS_FeatureTypeAttrs$ (
  featureTypeId NUMBER NOT NULL,
  attrNo NUMBER NOT NULL,
  ATTRNAME VARCHAR2(128) NOT NULL,
  COLUMNNAME VARCHAR2(128) NOT NULL,
  ATTRTYPE VARCHAR2(128) NOT NULL,
  PRIMARY KEY (featureTypeId, attrNo)
);

-- XML schemas of XMLType columns of relational feature types and their wrappers.
-- OBJPATHINFO is a comma-separated object path, or null.
CREATE TABLE MDSYS.WFS_FeatureTypeXMLCOLINFO$ (
  id NUMBER PRIMARY KEY,
  featureTypeId NUMBER NOT NULL,
  COLUMNNAME VARCHAR2(128) NOT NULL,
  OBJPATHINFO VARCHAR2(1000),
  xsdDesc XMLTYPE,
  xsdWrapperDesc XMLTYPE,
  lastUpdateTS TIMESTAMP DEFAULT SYSTIMESTAMP,
  lastWrapperGenerateTS TIMESTAMP
);

-- XSDs shared by doc-based feature types.
CREATE TABLE MDSYS.WFS_SharedXSD$ (
  XSDREF VARCHAR2(128) PRIMARY KEY,
  XSD XMLTYPE NOT NULL
);

-- The WFS service metadata update sequence (one row).
CREATE TABLE MDSYS.WFS_UpdateSequence$ (
  UPDATESEQUENCE NUMBER NOT NULL
);

-- CSW record types: DESCRIBERECORDTYPE is the type's own XSD, XSDREF a key of
-- MDSYS.CSW_SharedXSD$ when the type is declared in a shared XSD.
CREATE TABLE MDSYS.CSW_RecordType$ (
  recordTypeId NUMBER PRIMARY KEY,
  typeName VARCHAR2(128) NOT NULL,
  NAMESPACEURL VARCHAR2(1000) NOT NULL,
  NAMESPACEPREFIX VARCHAR2(128) NOT NULL,
  DESCRIBERECORDTYPE XMLTYPE,
  XSDREF VARCHAR2(128)
);

CREATE TABLE MDSYS.CSW_SharedXSD$ (
  XSDREF VARCHAR2(128) PRIMARY KEY,
  XSD XMLTYPE NOT NULL
);

-- CSW records: RECORD is a csw:Record document.
CREATE TABLE MDSYS.CSW_Record$ (
  recordId VARCHAR2(256) PRIMARY KEY,
  recordTypeId NUMBER NOT NULL,
  RECORD XMLTYPE NOT NULL
);

-- WCS coverages.
CREATE TABLE MDSYS.WCS_Coverage$ (
  coverageId VARCHAR2(128) PRIMARY KEY,
  coverageSubtype VARCHAR2(64),
  rasterTable VARCHAR2(128),
  rasterId NUMBER,
  srid NUMBER,
  description VARCHAR2(4000)
);
