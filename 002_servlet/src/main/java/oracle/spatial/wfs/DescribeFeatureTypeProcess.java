package oracle.spatial.wfs;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class DescribeFeatureTypeProcess {
  public static XMLDocument generateFeatureTypeXSD(Connection conn, String ns, String ftName, CacheManager cacheMgr,
                                                   String servletDir, String version) throws Exception {
    throw new UnsupportedOperationException();
  }

  public static void removeRedundantXSDElements(Document xsd, ArrayList names) throws Exception {
    throw new UnsupportedOperationException();
  }
}
