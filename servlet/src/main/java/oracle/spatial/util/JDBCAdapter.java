/*
 * Adapts JDBC values to Oracle types by unwrapping a generic connection to an OracleConnection and
 * casting a column value to JGeometry.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;

public class JDBCAdapter {
  public static OracleConnection getOracleConnection(Connection conn) throws SQLException {
    // A connection already of that type is returned as is. Otherwise unwrap throws SQLException
    // when it cannot supply one.
    return conn instanceof OracleConnection ? (OracleConnection) conn : conn.unwrap(OracleConnection.class);
  }

  /** The geometry of an SDO_GEOMETRY column value. */
  public static JGeometry getJGeometry(Object value) {
    return (JGeometry) value;
  }
}
