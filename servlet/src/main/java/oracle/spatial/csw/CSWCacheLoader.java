/*
 * Keeps one CSW cache per id in a static table. load builds a CSWCacheManager from the connection
 * and stores it with that connection and an empty CSWResultSetCache, in slots 0, 1 and 2. The
 * getters read those slots back and return null for an unknown id.
 */
package oracle.spatial.csw;

import java.sql.Connection;
import java.util.Hashtable;

public class CSWCacheLoader {
  // cacheId -> {CSWCacheManager, Connection, CSWResultSetCache}
  private static final Hashtable<String, Object[]> caches = new Hashtable<>();

  public static CSWCacheManager getCache(String cacheId) {
    return (CSWCacheManager) get(cacheId, 0);
  }

  /**
   * Replaces any earlier entry for the same id. If the manager's constructor throws, put is never
   * reached and the old entry stays.
   */
  public static synchronized void load(String cacheId, Connection conn) throws Exception {
    caches.put(cacheId, new Object[] {new CSWCacheManager(conn), conn, new CSWResultSetCache()});
  }

  public static CSWResultSetCache getResultSetCache(String cacheId) {
    return (CSWResultSetCache) get(cacheId, 2);
  }

  public static Connection getCacheConnection(String cacheId) {
    return (Connection) get(cacheId, 1);
  }

  private static Object get(String cacheId, int index) {
    Object[] cache = caches.get(cacheId);
    return cache == null ? null : cache[index];
  }
}
