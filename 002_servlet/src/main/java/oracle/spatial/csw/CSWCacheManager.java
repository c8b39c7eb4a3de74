package oracle.spatial.csw;

import java.sql.Connection;
import java.util.Hashtable;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class CSWCacheManager {
  public XMLDocument computeCSWCapabilities(Connection conn, String getURL, String postURL) throws Exception {
    throw new UnsupportedOperationException();
  }

  public Hashtable getRtIdRtNameMap() {
    throw new UnsupportedOperationException();
  }

  public String getrtXSDRef(String fullName) {
    throw new UnsupportedOperationException();
  }

  public Document getrtRefXSD(String ref) {
    throw new UnsupportedOperationException();
  }

  public Hashtable getTypeInfo() {
    throw new UnsupportedOperationException();
  }
}
