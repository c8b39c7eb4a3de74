package oracle.spatial.csw;

import java.sql.Connection;

public class CSWCacheLoader {
  public static CSWCacheManager getCache(String cacheId) {
    throw new UnsupportedOperationException();
  }

  public static void load(String cacheId, Connection conn) throws Exception {
    throw new UnsupportedOperationException();
  }

  public static CSWResultSetCache getResultSetCache(String cacheId) {
    throw new UnsupportedOperationException();
  }

  public static Connection getCacheConnection(String cacheId) {
    throw new UnsupportedOperationException();
  }
}
