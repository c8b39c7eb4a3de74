/*
 * Integration tests of WFS 1.1.0 GetFeature through the embedded web app. Each test builds a
 * key-value request on top of GF, sends it with WebApp.get and checks the returned XML, mostly
 * through the gml:id values in document order. filter wraps an OGC filter body in an ogc:Filter
 * that declares the ogc and myns prefixes, and queries myns:Roads with it. postGetFeature sends
 * the same query through the XML POST path and compares it with the GET result, after body drops
 * the prologue and the timeStamp attributes. The expected ids and text depend on the features the
 * running app serves.
 */
package oracle.spatial.ws.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class GetFeatureTest {
  static final String GF = "wfsservlet?SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature";
  static final String NS = "xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:myns=\"http://www.example.com/myns\"";

  /**
   * kv holds keys and values in turn. Only the values are URL-encoded, so keys must be plain. An
   * odd-length kv throws ArrayIndexOutOfBoundsException when it reads the value after the last
   * key.
   */
  static String get(String... kv) throws Exception {
    StringBuilder q = new StringBuilder(GF);
    for (int i = 0; i < kv.length; i += 2)
      q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
    return WebApp.get(q.toString());
  }

  static String filter(String body) throws Exception {
    return get("TYPENAME", "myns:Roads", "FILTER", "<ogc:Filter " + NS + ">" + body + "</ogc:Filter>");
  }

  static List<String> ids(String xml) {
    List<String> l = new ArrayList<>();
    // Collects the gml:id of any element in document order, so an assertion on the list checks
    // both which features came back and their order.
    for (Matcher m = Pattern.compile("gml:id=\"([^\"]+)\"").matcher(xml); m.find(); ) l.add(m.group(1));
    return l;
  }

  @Test
  void getFeatureByTypeName() throws Exception {
    String r = get("TYPENAME", "myns:Roads");
    assertTrue(r.contains("numberOfFeatures=\"3\""), r);
    assertEquals(List.of("road.1", "road.2", "road.3"), ids(r));
    assertTrue(r.contains("<myns:NAME>Main Street</myns:NAME>") && r.contains("<myns:LANES>2</myns:LANES>"), r);
    // String.matches must match the whole response, and (?s) lets .* run across line breaks, so
    // this only pins the first road's LineString somewhere in the output.
    assertTrue(r.matches("(?s).*<gml:LineString srsName=\"EPSG:4326\"><gml:posList srsDimension=\"2\">-122.45 37.75 -122.4 37.78</gml:posList>.*"), r);
    assertEquals(ids(r), ids(get("TYPENAME", "Roads"))); // found by its name alone
    assertEquals(ids(r), ids(get("NAMESPACE", "xmlns(myns=http://www.example.com/myns)"))); // no TYPENAME: the first type
  }

  @Test
  void featureIds() throws Exception {
    String r = get("TYPENAME", "myns:Parks", "FEATUREID", "park.2");
    assertEquals(List.of("park.2"), ids(r));
    assertTrue(r.contains("<gml:exterior><gml:LinearRing><gml:posList srsDimension=\"2\">-122.26 37.8 ")
        && r.contains("<gml:interior><gml:LinearRing><gml:posList srsDimension=\"2\">-122.255 37.805 "), r);
    // Without TYPENAME, FEATUREID alone selects features of different types in one collection.
    assertEquals(List.of("road.1", "park.2"), ids(get("FEATUREID", "road.1,park.2")));
    assertEquals(List.of("road.1", "road.3"), ids(get("TYPENAME", "myns:Roads", "FEATUREID", "road.1,road.3")));
  }

  @Test
  void filtersPropertyNamesAndSort() throws Exception {
    assertEquals(List.of("road.1"), ids(get("TYPENAME", "myns:Roads", "BBOX", "-122.46,37.74,-122.39,37.79")));
    assertEquals(List.of("road.2"), ids(filter("<ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NAME</ogc:PropertyName>"
        + "<ogc:Literal>Ocean Drive</ogc:Literal></ogc:PropertyIsEqualTo>")));
    // '#' stands for one character, so *a#n* needs an 'a', any one character, then an 'n'. "Main
    // Street" has a-i-n and matches, while "Ocean Drive" has 'a' right before 'n' and does not.
    assertEquals(List.of("road.1"), ids(filter("<ogc:PropertyIsLike wildCard=\"*\" singleChar=\"#\" escapeChar=\"!\">"
        + "<ogc:PropertyName>NAME</ogc:PropertyName><ogc:Literal>*a#n*</ogc:Literal></ogc:PropertyIsLike>")));
    // LANES >= 2 and not LANES < 3 is the same as LANES >= 3, which only road.2 meets.
    assertEquals(List.of("road.2"), ids(filter("<ogc:And><ogc:PropertyIsGreaterThanOrEqualTo><ogc:PropertyName>LANES</ogc:PropertyName>"
        + "<ogc:Literal>2</ogc:Literal></ogc:PropertyIsGreaterThanOrEqualTo><ogc:Not><ogc:PropertyIsLessThan><ogc:PropertyName>LANES"
        + "</ogc:PropertyName><ogc:Literal>3</ogc:Literal></ogc:PropertyIsLessThan></ogc:Not></ogc:And>")));
    // "D" sorts descending: Ocean Drive, Main Street, Hill Road gives road.2, road.1, road.3.
    // PROPERTYNAME keeps only NAME, so LANES and the geometry are left out.
    String r = get("TYPENAME", "myns:Roads", "PROPERTYNAME", "myns:NAME", "SORTBY", "myns:NAME D");
    assertEquals(List.of("road.2", "road.1", "road.3"), ids(r));
    assertTrue(r.contains("<myns:NAME>Hill Road</myns:NAME>") && !r.contains("LANES") && !r.contains("gml:LineString"), r);
    // several types: each query keeps the box, the filter, the property names and the order
    String both = "myns:Roads,myns:Parks";
    assertEquals(List.of("road.1", "park.1"), ids(get("TYPENAME", both, "BBOX", "-122.46,37.74,-122.39,37.79")));
    assertEquals(List.of("park.2"), ids(get("TYPENAME", both, "FILTER", "<ogc:Filter " + NS + "><ogc:PropertyIsEqualTo>"
        + "<ogc:PropertyName>NAME</ogc:PropertyName><ogc:Literal>Lake Park</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter>")));
    r = get("TYPENAME", both, "PROPERTYNAME", "myns:NAME", "SORTBY", "myns:NAME D");
    // The sort applies within each type's query, not across the whole collection: all the roads
    // come first, then the parks, each group descending by name.
    assertEquals(List.of("road.2", "road.1", "road.3", "park.2", "park.1", "park.3"), ids(r));
    assertFalse(r.contains("AREA") || r.contains("gml:Polygon"), r);
  }

  @Test
  void errors() throws Exception {
    // VERSION is left out of this request, which must give a MissingParameterValue report.
    assertTrue(WebApp.get("wfsservlet?SERVICE=WFS&REQUEST=GetFeature&TYPENAME=myns:Roads")
        .matches("(?s).*ows:ExceptionReport.*exceptionCode=\"MissingParameterValue\".*"));
    // PropertyIsNull is a valid filter, but the server must answer OptionNotSupported.
    assertTrue(filter("<ogc:PropertyIsNull><ogc:PropertyName>NAME</ogc:PropertyName></ogc:PropertyIsNull>")
        .contains("exceptionCode=\"OptionNotSupported\""));
    // COLOR is not a property of Roads, so the report must point its locator at PropertyName.
    assertTrue(filter("<ogc:PropertyIsEqualTo><ogc:PropertyName>COLOR</ogc:PropertyName><ogc:Literal>1</ogc:Literal>"
        + "</ogc:PropertyIsEqualTo>").matches("(?s).*exceptionCode=\"InvalidParameterValue\".*locator=\"PropertyName\".*"));
  }

  @Test
  void postGetFeature() throws Exception {
    String doc = "<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" " + NS
        + "><wfs:Query typeName=\"myns:Roads\"/></wfs:GetFeature>";
    assertEquals(body(get("TYPENAME", "myns:Roads")), body(WebApp.post("xmlwfsservlet", doc)));
    // replace renames both the opening and the closing root tag, so the document stays well-formed
    // but asks for an operation this POST path rejects.
    assertTrue(WebApp.post("xmlwfsservlet", doc.replace("GetFeature", "DescribeFeatureType"))
        .contains("exceptionCode=\"OperationNotSupported\""));
    assertTrue(WebApp.post("xmlwfsservlet", doc.replace("myns:Roads", "myns:Lakes"))
        .matches("(?s).*exceptionCode=\"InvalidParameterValue\".*locator=\"typeName\".*"));
  }

  /**
   * The timeStamp attribute differs between two requests, so it is removed before comparing. If
   * the response has no FeatureCollection, indexOf gives -1 and substring throws
   * StringIndexOutOfBoundsException.
   */
  static String body(String xml) {
    return xml.substring(xml.indexOf("<wfs:FeatureCollection")).replaceAll("timeStamp=\"[^\"]*\"", "").trim();
  }
}
