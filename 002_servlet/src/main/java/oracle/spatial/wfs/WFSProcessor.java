package oracle.spatial.wfs;

import java.sql.Connection;
import java.util.ResourceBundle;

import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLElement;

public class WFSProcessor {
  static ResourceBundle messages;

  public static synchronized void loadExceptionMessageBundle() {
    if (messages == null)
      messages = ResourceBundle.getBundle("oracle.spatial.wfs.WFSExceptionMessages");
  }

  public static XMLElement processWFSRequest(XMLElement request, Connection conn, Connection adminConn,
                                            CacheManager cacheMgr, String qbeDTDRoot, String eleHierRoot,
                                            String insertTypeRoot) throws Exception {
    throw new UnsupportedOperationException();
  }
}
