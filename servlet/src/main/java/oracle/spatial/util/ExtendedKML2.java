/*
 * Turns JGeometry objects into a KML 2.1 document string with one Placemark per geometry inside a
 * single Document and Folder. The first table name becomes the document name and the first label
 * names every placemark. Each geometry's element info triples split its ordinate array into Point,
 * LineString or Polygon ring pieces, and coordinatesElement writes the ordinates of each piece.
 */
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.Collections;

import oracle.spatial.geometry.JGeometry;

public class ExtendedKML2 {
  public static String to_KML(ArrayList<JGeometry> geoms, String[] tableName, String[] columnName, int geometryCount,
                              String[] label, String[] lod, boolean[] filtered, String[] serverName,
                              int[] serverPort) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n<Document>\n<name>" + tableName[0] + "</name>\n<Folder>\n");
    for (JGeometry geometry : geoms) {
      sb.append("<Placemark>");
      if (label[0] != null && label[0].length() > 0)
        sb.append("<name>").append(label[0]).append("</name>");
      int[] elemInfo = geometry.getElemInfo();
      double[] ordinates = geometry.getOrdinatesArray();
      // A geometry without element info is treated as one point starting at the first ordinate.
      if (elemInfo == null || elemInfo.length == 0)
        elemInfo = new int[] {1, 1, 1};
      int parts = 0;
      // Counts triples whose type is not 2003. Inner rings belong to the polygon before them, so
      // an outer ring with two holes counts as one part and needs no MultiGeometry.
      for (int i = 1; i < elemInfo.length; i += 3)
        if (elemInfo[i] != 2003) parts++;
      if (parts > 1) sb.append("<MultiGeometry>");
      for (int i = 0; i < elemInfo.length; i += 3) {
        int etype = elemInfo[i + 1];
        // A piece runs from its own 1-based offset, minus one, up to the next triple's offset or
        // to the end. Example: elemInfo {1,2,1, 7,2,1} with 2D ordinates gives pieces 0..6 and
        // 6..end.
        String coordinates = coordinatesElement(ordinates, elemInfo[i] - 1,
            i + 3 < elemInfo.length ? elemInfo[i + 3] - 1 : ordinates.length, geometry.getDimensions());
        if (etype == 1)
          sb.append("<Point>").append(coordinates).append("</Point>");
        else if (etype == 2)
          sb.append("<LineString>").append(coordinates).append("</LineString>");
        else {
          // Any etype other than 1 or 2 becomes a ring. Type 2003 is written as an inner boundary
          // inside the open polygon, and anything else as an outer boundary that opens a new
          // Polygon.
          String boundary = etype == 2003 ? "innerBoundaryIs>" : "outerBoundaryIs>";
          sb.append(etype == 2003 ? "<" : "<Polygon><").append(boundary).append("<LinearRing>").append(coordinates)
            .append("</LinearRing></").append(boundary);
          // The polygon closes when no triple follows or the next triple is not 2003. With
          // {1,1003,1, 11,2003,1} it closes only after the inner ring.
          if (i + 3 >= elemInfo.length || elemInfo[i + 4] != 2003) sb.append("</Polygon>");
        }
      }
      if (parts > 1) sb.append("</MultiGeometry>");
      sb.append("</Placemark>\n");
    }
    return sb.append("</Folder>\n</Document>\n</kml>").toString();
  }

  public static String to_KML(JGeometry geom, String[] tableName, String[] columnName, int geometryCount,
                              String[] label, String[] lod, boolean[] filtered, String[] serverName,
                              int[] serverPort) {
    // Wraps the single geometry in a one-element list and delegates.
    return to_KML(new ArrayList<>(Collections.singletonList(geom)), tableName, columnName, geometryCount, label, lod,
                  filtered, serverName, serverPort);
  }

  /**
   * Groups ordinates by dimensions, with commas inside a position and spaces between positions.
   * For 2D ordinates 1,2,3,4 it yields <coordinates>1.0,2.0 3.0,4.0</coordinates>.
   */
  private static String coordinatesElement(double[] ordinates, int from, int to, int dimensions) {
    StringBuilder sb = new StringBuilder("<coordinates>");
    for (int i = from; i < to; i += dimensions) {
      for (int k = 0; k < dimensions; k++)
        sb.append(k > 0 ? "," : i > from ? " " : "").append(ordinates[i + k]);
    }
    return sb.append("</coordinates>").toString();
  }
}
