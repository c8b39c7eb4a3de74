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
    for (JGeometry g : geoms) {
      sb.append("<Placemark>");
      if (label[0] != null && label[0].length() > 0)
        sb.append("<name>").append(label[0]).append("</name>");
      int[] ei = g.getElemInfo();
      double[] o = g.getOrdinatesArray();
      if (ei == null || ei.length == 0)
        ei = new int[] {1, 1, 1};
      int parts = 0;
      for (int i = 1; i < ei.length; i += 3)
        if (ei[i] != 2003) parts++;
      if (parts > 1) sb.append("<MultiGeometry>");
      for (int i = 0; i < ei.length; i += 3) {
        int etype = ei[i + 1];
        String c = coords(o, ei[i] - 1, i + 3 < ei.length ? ei[i + 3] - 1 : o.length, g.getDimensions());
        if (etype == 1)
          sb.append("<Point>").append(c).append("</Point>");
        else if (etype == 2)
          sb.append("<LineString>").append(c).append("</LineString>");
        else {
          String b = etype == 2003 ? "innerBoundaryIs>" : "outerBoundaryIs>";
          sb.append(etype == 2003 ? "<" : "<Polygon><").append(b).append("<LinearRing>").append(c)
            .append("</LinearRing></").append(b);
          if (i + 3 >= ei.length || ei[i + 4] != 2003) sb.append("</Polygon>");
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
    return to_KML(new ArrayList<>(Collections.singletonList(geom)), tableName, columnName, geometryCount, label, lod,
                  filtered, serverName, serverPort);
  }

  private static String coords(double[] o, int from, int to, int dim) {
    StringBuilder sb = new StringBuilder("<coordinates>");
    for (int i = from; i < to; i += dim) {
      for (int k = 0; k < dim; k++)
        sb.append(k > 0 ? "," : i > from ? " " : "").append(o[i + k]);
    }
    return sb.append("</coordinates>").toString();
  }
}
