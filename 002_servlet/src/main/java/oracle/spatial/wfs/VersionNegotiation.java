package oracle.spatial.wfs;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.cache.CacheManager;

public class VersionNegotiation {
  public static String negotiateVersion(OracleConnection conn, GetCapabilitiesRequest request, Object unused1,
                                        CacheManager cacheMgr, Object unused2) throws OWSException {
    throw new UnsupportedOperationException();
  }
}
