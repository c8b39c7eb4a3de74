package oracle.spatial.util;

import java.sql.SQLException;

public class Util {
  private static final String PART = "([A-Za-z][A-Za-z0-9_$#]*|\"[^\"']+\")";

  /** name if it is a plain or schema-qualified SQL name (or quoted identifier) of at most maxLen characters. */
  public static String checkSQLName(String name, int maxLen) throws SQLException {
    if (name == null || name.length() <= maxLen && name.matches(PART + "(\\." + PART + ")?"))
      return name;
    throw new SQLException("Invalid SQL name: " + name);
  }
}
