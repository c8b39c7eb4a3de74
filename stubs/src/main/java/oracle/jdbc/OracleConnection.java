// Stand-in for the maker's JDBC driver: its connection type.
package oracle.jdbc;

public interface OracleConnection extends java.sql.Connection {
}
