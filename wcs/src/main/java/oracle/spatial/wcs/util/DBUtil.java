/*
 * Reads wcs.properties from the classpath root once, at class initialization, and opens a new JDBC
 * connection from its url, user and password on each getAdminConnection call. The caller owns that
 * connection and releases it with close, which accepts null and ignores close failures.
 */
package oracle.spatial.wcs.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connections of the coverage part, to the database named in wcs.properties (url, user, password).
 */
public class DBUtil {

    private static final DBUtil instance = new DBUtil();

    private final Properties settings = new Properties();

    private DBUtil() {
        // wcs.properties must be on the classpath; without it in is null, load throws
        // NullPointerException, which the IOException catch does not take, and class
        // initialization fails.
        try (InputStream in = DBUtil.class.getResourceAsStream("/wcs.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("wcs.properties can't be read", e);
        }
    }

    public static DBUtil getInstance() {
        return instance;
    }

    public Connection getAdminConnection() throws SQLException {
        return DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"),
                                           settings.getProperty("password"));
    }

    public static void close(AutoCloseable resource) {
        try {
            if (resource != null) resource.close();
        } catch (Exception e) {
            // closing errors are ignored
        }
    }
}
