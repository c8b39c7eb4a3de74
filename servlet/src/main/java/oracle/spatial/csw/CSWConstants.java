/*
 * Holds CSW string constants plus three non-final directory settings that start as empty strings
 * and can be reassigned.
 */
package oracle.spatial.csw;

public class CSWConstants {
  public static String SERVLET_DIR = "";
  public static String CSW_XSD_DIR = "";
  public static String CSW_EX_XSD_DIR = "";
  public static final String DESCRIBERECORDTYPE = "DESCRIBERECORDTYPE";
  public static final String OWS_URL = "http://www.opengis.net/ows";
  public static final String XSI = "xsi:";
  public static final String SCHEMALOCATION = "schemaLocation";
}
