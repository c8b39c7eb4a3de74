/*
 * Holds the service settings: getProperty loads the properties XML at the set path on first use
 * and reuses it until setPath drops it, both synchronized so a load never interleaves with a path
 * change; getProperties adds per-request service URIs built from the request.
 */
package oracle.spatial.ws;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import oracle.spatial.util.Logger;

/** The settings of WEB-INF/conf/WSConfig.xml (a java.util.Properties XML file). */
public class WSProperties {
  private static final Logger logger = Logger.getLogger("oracle.spatial.ws.WSProperties");
  private static String rootPath, path;
  private static Properties props;

  public static void setRootPath(String contextRootPath) {
    rootPath = contextRootPath;
  }

  public static synchronized void setPath(String configPath) {
    path = configPath;
    props = null;
  }

  public static void setLogProperties() {
    String level = getProperty("LOG_LEVEL").trim();
    // A blank level keeps the current logger level; any other value must parse as an integer.
    if (!level.equals(""))
      Logger.setLevel(Integer.parseInt(level));
  }

  /** The value of key, "" when absent. */
  public static synchronized String getProperty(String key) {
    if (props == null) {
      props = new Properties();
      try (InputStream in = new FileInputStream(path)) {
        props.loadFromXML(in);
      } catch (Exception e) {
        logger.error("Cannot read " + path + " (context root " + rootPath + "): " + e);
      }
    }
    return props.getProperty(key, "");
  }

  /** The service URI prefix of the request and the GET and POST patterns of the interface. */
  public static Hashtable getProperties(HttpServletRequest req, boolean isXMLInterface) {
    Hashtable ht = new Hashtable();
    ht.put("SERVICE_URI_PREFIX", "http://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + "/");
    String wfs = isXMLInterface ? "xmlwfsservlet" : "wfsservlet", csw = isXMLInterface ? "xmlcswservlet" : "cswservlet";
    ht.put("WFS_GET_URI_PATTERN", wfs);
    ht.put("CSW_GET_URI_PATTERN", csw);
    // For the XML interface a servlet path containing "csw" picks xmlcswservlet, any other picks
    // xmlwfsservlet; otherwise the SOAP_URI_PATTERN setting is used.
    ht.put("SERVICE_URI_PATTERN", !isXMLInterface ? getProperty("SOAP_URI_PATTERN")
        : req.getServletPath().indexOf("csw") >= 0 ? csw : wfs);
    return ht;
  }
}
