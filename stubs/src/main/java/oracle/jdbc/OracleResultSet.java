// Stand-in for the maker's JDBC driver: its result set type.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import oracle.sql.NUMBER;

public interface OracleResultSet extends ResultSet {
  NUMBER getNUMBER(int columnIndex) throws SQLException;
}
