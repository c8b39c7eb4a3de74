// Stand-in for the maker's DataSource: connections to the stand-in database, configured as a bean.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import javax.sql.DataSource;
import oracle.jdbc.driver.OracleDriver;

public class OracleDataSource implements DataSource {
  private String url, user, password;
  private PrintWriter log;
  private int loginTimeout;

  public void setURL(String url) { this.url = url; }
  public void setUser(String user) { this.user = user; }
  public void setPassword(String password) { this.password = password; }

  public Connection getConnection() throws SQLException {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String password) throws SQLException {
    Properties p = new Properties();
    if (user != null) p.setProperty("user", user);
    if (password != null) p.setProperty("password", password);
    Connection c = new OracleDriver().connect(url, p);
    if (c == null) throw new SQLException("Not a jdbc:oracle: URL: " + url);
    return c;
  }

  public PrintWriter getLogWriter() { return log; }
  public void setLogWriter(PrintWriter out) { log = out; }
  /**
   * The login timeout is only stored and is never applied when connecting, unlike the Oracle data
   * source.
   */
  public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
  public int getLoginTimeout() { return loginTimeout; }
  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
  public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("Not a wrapper"); }
  public boolean isWrapperFor(Class<?> iface) { return false; }
}
