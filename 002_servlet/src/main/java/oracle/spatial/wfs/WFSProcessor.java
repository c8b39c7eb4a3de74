package oracle.spatial.wfs;

import java.sql.Connection;

import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLElement;

public class WFSProcessor {
  public static void loadExceptionMessageBundle() {
    throw new UnsupportedOperationException();
  }

  public static XMLElement processWFSRequest(XMLElement request, Connection conn, Connection adminConn,
                                            CacheManager cacheMgr, String qbeDTDRoot, String eleHierRoot,
                                            String insertTypeRoot) throws Exception {
    throw new UnsupportedOperationException();
  }
}
