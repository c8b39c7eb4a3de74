// Stand-in for the maker's XDB XMLType: an XML value bound as its text.
package oracle.xdb;

import java.sql.Connection;

public class XMLType {
  private final String xml;

  public XMLType(Connection conn, String xml) {
    this.xml = xml;
  }

  public String getStringVal() {
    return xml;
  }
}
