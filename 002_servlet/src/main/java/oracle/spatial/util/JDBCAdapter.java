package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;

public class JDBCAdapter {
  public static OracleConnection getOracleConnection(Connection c) throws SQLException {
    return c instanceof OracleConnection ? (OracleConnection) c : c.unwrap(OracleConnection.class);
  }

  /** The geometry of an SDO_GEOMETRY column value. */
  public static JGeometry getJGeometry(Object o) {
    return (JGeometry) o;
  }
}
