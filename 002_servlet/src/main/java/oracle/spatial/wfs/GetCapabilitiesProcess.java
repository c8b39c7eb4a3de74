package oracle.spatial.wfs;

import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;

public class GetCapabilitiesProcess {
  public static long getUpdateSequenceFromServer(OracleConnection conn) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public static XMLDocument computeWFSCapabilities(OracleConnection conn, String getURL, String postURL,
                                                   String version, CacheManager cacheMgr, String updateSequence,
                                                   ArrayList sections) throws Exception {
    throw new UnsupportedOperationException();
  }
}
