/*
 * Tests of WFS GetCapabilities, DescribeFeatureType and GetSchema through the embedded web app.
 * They check responses by substring with has. Some also read MDSYS tables directly with query, to
 * confirm that a generated schema is stored together with a generation timestamp.
 */
package oracle.spatial.ws.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.pool.OracleDataSource;

import org.junit.jupiter.api.Test;

class WFSServletTest {
  static final String GC = "wfsservlet?SERVICE=WFS&REQUEST=GetCapabilities";

  /**
   * Stops at the first part the response lacks and names that part in the failure message.
   */
  static void has(String r, String... parts) {
    for (String p : parts)
      assertTrue(r.contains(p), p + " missing in " + r);
  }

  /**
   * Opens a new connection to the same database the web app uses. It asserts that at least one row
   * exists and returns the result set on that first row, so callers read columns straight away.
   */
  static ResultSet query(String sql) throws Exception {
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@//localhost:1521/sdows");
    Connection c = ds.getConnection();
    ResultSet rs = c.createStatement().executeQuery(sql);
    assertTrue(rs.next());
    return rs;
  }

  @Test
  void getCapabilities() throws Exception {
    String r = WebApp.get(GC);
    has(r, "wfs:WFS_Capabilities", "version=\"1.1.0\"", "updateSequence=\"100\"", "ows:ServiceIdentification",
        "<wfs:Name>myns:Roads</wfs:Name>", "<wfs:Name>myns:Parks</wfs:Name>", "<wfs:Name>city:Buildings</wfs:Name>",
        "<wfs:Name>city:Bridges</wfs:Name>", "name=\"DescribeFeatureType\"", "<ogc:SpatialOperator name=\"BBOX\"",
        "<ogc:ComparisonOperator>Like</ogc:ComparisonOperator>", "<ogc:LogicalOperators");
    // The GET endpoint advertised by wfsservlet must be an absolute http URL under the web app's
    // context path.
    assertTrue(r.matches("(?s).*<ows:Get xlink:href=\"http://[^\"]+/SpatialWS-SpatialWS-context-root/wfsservlet\".*"), r);
    r = WebApp.get("xmlwfsservlet?SERVICE=WFS&REQUEST=GetCapabilities");
    // The xmlwfsservlet path advertises itself for both Get and Post, one right after the other.
    assertTrue(r.matches("(?s).*<ows:Get xlink:href=\"http://[^\"]+/xmlwfsservlet\"/>\\s*<ows:Post xlink:href=\"http://[^\"]+/xmlwfsservlet\".*"), r);
    // The 1.0.0 document uses unprefixed elements, SRS names and minx/maxy bounding attributes,
    // unlike the 1.1.0 form checked above.
    r = WebApp.get(GC + "&VERSION=1.0.0");
    has(r, "<WFS_Capabilities", "version=\"1.0.0\"", "<Service>", "<Name>city:Bridges</Name>", "<SRS>EPSG:4326</SRS>",
        "onlineResource=\"http", "<ogc:Filter_Capabilities", "minx=\"-122.5\"", "maxy=\"37.8\"");
    // 2.0.0 is listed first, yet a 1.0.0 document comes back, so an unsupported version in the
    // list is passed over.
    has(WebApp.get(GC + "&ACCEPTVERSIONS=2.0.0,1.0.0"), "<WFS_Capabilities");
    // Asking only for FeatureTypeList drops the service and operations sections, but the filter
    // capabilities still come back.
    r = WebApp.get(GC + "&SECTIONS=FeatureTypeList");
    has(r, "<wfs:FeatureTypeList", "myns:Roads", "ogc:Filter_Capabilities");
    assertFalse(r.contains("ows:OperationsMetadata") || r.contains("ows:ServiceIdentification"), r);
  }

  @Test
  void getCapabilitiesErrors() throws Exception {
    has(WebApp.get("wfsservlet?REQUEST=GetCapabilities"), "ows:ExceptionReport", "exceptionCode=\"MissingParameterValue\"");
    // 101 is above the server's update sequence of 100, checked above, so the request is refused.
    has(WebApp.get(GC + "&UPDATESEQUENCE=101"), "exceptionCode=\"InvalidUpdateSequence\"");
    has(WebApp.get(GC + "&ACCEPTVERSIONS=9.9.9"), "exceptionCode=\"VersionNegotiationFailed\"", "locator=\"AcceptVersions\"");
  }

  @Test
  void describeFeatureType() throws Exception {
    String dft = "wfsservlet?SERVICE=WFS&VERSION=1.1.0&REQUEST=DescribeFeatureType";
    String r = WebApp.get(dft + "&TYPENAME=myns:Roads");
    has(r, "targetNamespace=\"http://www.example.com/myns\"", "feature.xsd",
        "<xsd:element name=\"Roads\" substitutionGroup=\"gml:_Feature\" type=\"myns:RoadsType\"",
        "<xsd:extension base=\"gml:AbstractFeatureType\"", "<xsd:element name=\"LANES\" type=\"xsd:integer\"",
        "<xsd:element name=\"GEOM\" type=\"gml:GeometryPropertyType\"");
    // A schema response must carry no gml:id, unlike GetFeature output.
    assertFalse(r.contains("gml:id"), r);
    // featureTypeId 1 is myns:Roads, as WebAppTest also expects. The request above must have
    // stored its schema and set the generation timestamp.
    ResultSet rs = query("select DESCRIBEFEATURETYPE, LASTDESCRIBEFEATURETYPEGENTS from MDSYS.WFS_FeatureType$ where featureTypeId = 1");
    has(rs.getString(1), "RoadsType");
    assertNotNull(rs.getTimestamp(2));
    has(WebApp.get(dft + "&TYPENAME=myns:Roads,myns:Parks"), "name=\"RoadsType\"", "name=\"ParksType\"");
    // With no TYPENAME, Roads and Parks are described but Buildings is not.
    r = WebApp.get(dft);
    has(r, "name=\"RoadsType\"", "name=\"ParksType\"");
    assertFalse(r.contains("Buildings"), r);
    for (int i = 0; i < 2; i++) { // doc-based: its declaration in city.xsd, again from the stored one
      r = WebApp.get(dft + "&TYPENAME=city:Buildings");
      has(r, "name=\"BuildingsType\"", "name=\"Address\"", "name=\"Floors\"", "name=\"Footprint\"");
      assertFalse(r.contains("Bridges") || r.contains("Towers"), r);
    }
    has(WebApp.get(dft + "&TYPENAME=myns:Lakes"), "exceptionCode=\"InvalidParameterValue\"", "locator=\"typeName\"");
  }

  @Test
  void getSchema() throws Exception {
    String gs = "wfsservlet?REQUEST=GetSchema&VERSION=1.0.0&FEATURETYPEID=";
    // FEATURETYPEID takes ids rather than names: 1 gives the Roads schema, 3 the Buildings one
    // alone, and "3,4" both Buildings and Bridges.
    has(WebApp.get(gs + 1), "name=\"RoadsType\"", "name=\"NAME\" type=\"xsd:string\"");
    String r = WebApp.get(gs + 3);
    has(r, "name=\"Buildings\"", "name=\"BuildingsType\"");
    assertFalse(r.contains("Bridges") || r.contains("Towers"), r);
    r = WebApp.get(gs + "3,4");
    has(r, "name=\"BuildingsType\"", "name=\"BridgesType\"");
    assertFalse(r.contains("Towers"), r);
  }

  @Test
  void xmlTypeSchemas() throws Exception {
    has(WebApp.get("wfsservlet?REQUEST=GetSchema&XMLTYPEID=1"), "name=\"RoadDetails\"");
    String r = WebApp.get("wfsservlet?REQUEST=GetSchema&XMLTYPEWRAPPERID=1");
    has(r, "targetNamespace=\"http://www.example.com/myns\"", "namespace=\"http://www.example.com/roaddetails\"",
        "name=\"ft_1_DETAILS\"", "ref=\"xt:RoadDetails\"");
    // Captures the servlet-relative part of the imported schemaLocation. The &amp; escapes are
    // turned back into '&' so it can be requested as a URL.
    Matcher location = Pattern.compile("schemaLocation=\"[^\"]*/(wfsservlet[^\"]*)").matcher(r);
    assertTrue(location.find(), r);
    has(WebApp.get(location.group(1).replace("&amp;", "&")), "name=\"RoadDetails\"");
    ResultSet rs = query("select xsdWrapperDesc, lastWrapperGenerateTS from MDSYS.WFS_FeatureTypeXMLCOLINFO$ where id = 1");
    has(rs.getString(1), "ft_1_DETAILS");
    assertNotNull(rs.getTimestamp(2));
    // A second request must give the same wrapper text as the first.
    assertEquals(r.trim(), WebApp.get("wfsservlet?REQUEST=GetSchema&XMLTYPEWRAPPERID=1").trim());
  }
}
