/*
 * Holds WFS settings: directory paths that start empty, a mutable query timeout in seconds, and
 * the schemaLocation attribute name.
 */
package oracle.spatial.wfs;

public class WFSConstants {
  public static String XSD_DIR = "";
  public static String GML3_DIR = "";
  public static String WFS_EX_XSD_DIR = "";
  public static int QUERYTIMEOUT = 10;
  public static final String SCHEMALOCATION = "schemaLocation";
}
