/*
 * Tests of the KML servlet over the GEOM column of LANDMARKS. A box query gives one Placemark per
 * geometry, a labelled outline of the box when GEOMETRYCOUNT is smaller than the number of
 * matches, or a NetworkLink to the layer extent when LOD is -1. Bad table names or boxes must give
 * an empty body.
 */
package oracle.spatial.ws.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KMLServletTest {
  /**
   * Q ends in "BBOX=", so each test appends the four box numbers and then its other parameters.
   */
  private static final String Q = "kmlservlet?TABLENAME=LANDMARKS&COLUMNNAME=GEOM&BBOX=";

  @Test
  void placemarksOfTheGeometriesInTheBox() throws Exception {
    String kml = WebApp.get(Q + "-122.5,37.6,-122.3,37.9&GEOMETRYCOUNT=100&LOD=0");
    // The whole document is compared exactly. The polygon's hole must come out as innerBoundaryIs
    // after its outerBoundaryIs.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.1\">\n"
        + "<Document>\n<name>LANDMARKS</name>\n<Folder>\n"
        + "<Placemark><Point><coordinates>-122.42,37.78</coordinates></Point></Placemark>\n"
        + "<Placemark><Point><coordinates>-122.39,37.8</coordinates></Point></Placemark>\n"
        + "<Placemark><LineString><coordinates>-122.42,37.77 -122.39,37.79</coordinates></LineString></Placemark>\n"
        + "<Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>-122.42,37.77 -122.41,37.77 -122.41,37.78"
        + " -122.42,37.78 -122.42,37.77</coordinates></LinearRing></outerBoundaryIs><innerBoundaryIs><LinearRing>"
        + "<coordinates>-122.418,37.772 -122.418,37.776 -122.412,37.776 -122.412,37.772 -122.418,37.772</coordinates>"
        + "</LinearRing></innerBoundaryIs></Polygon></Placemark>\n</Folder>\n</Document>\n</kml>", kml.trim());
  }

  @Test
  void outlineOfTheBoxWhenMoreInteract() throws Exception {
    String kml = WebApp.get(Q + "-122.5,37.5,-122.25,38&GEOMETRYCOUNT=1&LOD=0&LABEL=SF");
    // With GEOMETRYCOUNT=1 more geometries interact than allowed, so only the box outline comes
    // back, with z 0.0 on each corner and the ring closed on its first corner.
    assertTrue(kml.contains("<Folder>\n<Placemark><name>SF</name><LineString><coordinates>-122.5,37.5,0.0"
        + " -122.25,37.5,0.0 -122.25,38.0,0.0 -122.5,38.0,0.0 -122.5,37.5,0.0</coordinates></LineString>"
        + "</Placemark>\n</Folder>"), kml);
    String defaults = WebApp.get(Q + "-122.5,37.5,-122.25,38&LABEL=SF"); // no GEOMETRYCOUNT (0), no LOD (0)
    assertTrue(defaults.contains("<Placemark><name>SF</name><LineString>"), defaults);
  }

  @Test
  void networkLinkToTheLayerExtent() throws Exception {
    String kml = WebApp.get(Q + "-122.5,37.6,-122.3,37.9&GEOMETRYCOUNT=100&LOD=-1");
    // The link's BBOX is the layer's extent, -122.42,37.77 to -73.98,40.75, not the requested box,
    // and it asks again with LOD=0 and an empty LABEL.
    assertTrue(kml.matches("(?s).*<NetworkLink>.*<href>http://[^<]*/SpatialWS-SpatialWS-context-root/kmlservlet"
        + "\\?BBOX=-122.42,37.77,-73.98,40.75&amp;TABLENAME=LANDMARKS&amp;COLUMNNAME=GEOM&amp;GEOMETRYCOUNT=100"
        + "&amp;LABEL=&amp;LOD=0</href>\n<refreshInterval>2</refreshInterval>.*"), kml);
  }

  @Test
  void badTableNameOrBoxGiveEmptyBody() throws Exception {
    // A table name with ';', a box of non-numbers, a box of three numbers and an unknown table
    // each give an empty body.
    assertEquals("", WebApp.get("kmlservlet?TABLENAME=t;drop&COLUMNNAME=GEOM&BBOX=-122.5,37.6,-122.3,37.9&LOD=0"));
    assertEquals("", WebApp.get(Q + "a,b,c,d&GEOMETRYCOUNT=100&LOD=0"));
    assertEquals("", WebApp.get(Q + "-122.5,37.6,-122.3&GEOMETRYCOUNT=100&LOD=0"));
    assertEquals("", WebApp.get("kmlservlet?TABLENAME=NOSUCH&COLUMNNAME=GEOM&BBOX=-122.5,37.6,-122.3,37.9&LOD=-1"));
  }
}
