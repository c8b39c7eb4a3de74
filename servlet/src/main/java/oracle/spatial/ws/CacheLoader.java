/*
 * Looks up the DataSource named by the WFS_ADMIN_CONN_NAME setting, builds a CacheManager over one
 * connection and files it in a static table under the WFS_CACHE_ID setting; getCache gives null
 * for an id until then, and a later load replaces the entry.
 */
package oracle.spatial.ws;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheManager;

/** Loads the WFS cache from the MDSYS tables through the WFS admin DataSource and keeps it by cache id. */
public class CacheLoader {
  private static final Logger logger = Logger.getLogger("oracle.spatial.ws.CacheLoader");
  private static final Hashtable caches = new Hashtable();

  public static void loadCache() throws Exception {
    DataSource ds = (DataSource) new InitialContext().lookup(WSProperties.getProperty("WFS_ADMIN_CONN_NAME"));
    // The connection can close when this block ends because CacheManager copies every row into
    // memory in its constructor.
    try (Connection conn = getConnection(ds)) {
      CacheManager cm = new CacheManager(conn);
      caches.put(WSProperties.getProperty("WFS_CACHE_ID"), cm);
      logger.info("WFS cache loaded: " + cm.getFtIdNameMap().size() + " feature types");
    }
  }

  public static CacheManager getCache(String id) {
    return (CacheManager) caches.get(id);
  }

  public static Connection getConnection(DataSource ds) throws SQLException {
    return ds.getConnection();
  }
}
