package oracle.spatial.util;

import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;

public class ExtendedKML2 {
  public static String to_KML(ArrayList<JGeometry> geoms, String[] tableName, String[] columnName, int geometryCount,
                              String[] label, String[] lod, boolean[] filtered, String[] serverName,
                              int[] serverPort) {
    throw new UnsupportedOperationException();
  }

  public static String to_KML(JGeometry geom, String[] tableName, String[] columnName, int geometryCount,
                              String[] label, String[] lod, boolean[] filtered, String[] serverName,
                              int[] serverPort) {
    throw new UnsupportedOperationException();
  }
}
