package oracle.spatial.csw;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

public class CSWProcessor {
  public static void loadExceptionMessageBundle() {
    throw new UnsupportedOperationException();
  }

  public static String getExceptionCode(String code) {
    throw new UnsupportedOperationException();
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
