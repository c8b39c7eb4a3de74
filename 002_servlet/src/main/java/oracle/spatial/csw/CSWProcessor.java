package oracle.spatial.csw;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.ResourceBundle;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

public class CSWProcessor {
  static ResourceBundle messages;

  public static synchronized void loadExceptionMessageBundle() {
    if (messages == null)
      messages = ResourceBundle.getBundle("oracle.spatial.csw.CSWExceptionMessages");
  }

  public static String getExceptionCode(String code) {
    return messages.getString(code);
  }

  public static String getNameSegment(String fullName) {
    throw new UnsupportedOperationException();
  }

  public static String getNsUrlSegment(String fullName) {
    throw new UnsupportedOperationException();
  }

  public static void removeRedundantXSDElements(Document xsd, ArrayList names) throws Exception {
    throw new UnsupportedOperationException();
  }

  public static XMLElement processCSWRequest(XMLElement request, Connection conn, Connection adminConn,
                                            CSWCacheManager cacheMgr, CSWResultSetCache resultsCache,
                                            String multbind, String inputSchema, String outputSchema)
      throws Exception {
    throw new UnsupportedOperationException();
  }
}
