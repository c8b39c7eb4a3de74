/*
 * Closes JDBC result sets, statements and connections, skipping null arguments and swallowing any
 * SQLException; the two-argument form closes the result set before its statement.
 */
package oracle.spatial.ws;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Util {
  public static void close(ResultSet rs, Statement st) {
    if (rs != null)
      try { rs.close(); } catch (SQLException e) { }
    close(st);
  }

  public static void close(Statement st) {
    if (st != null)
      try { st.close(); } catch (SQLException e) { }
  }

  public static void close(Connection conn) {
    if (conn != null)
      try { conn.close(); } catch (SQLException e) { }
  }
}
