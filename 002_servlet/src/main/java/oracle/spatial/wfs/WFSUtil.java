package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;

public class WFSUtil {
  public static boolean containingOnlyNumbers(String str) {
    throw new UnsupportedOperationException();
  }

  public static String convertXMLToString(XMLDocument doc) {
    throw new UnsupportedOperationException();
  }
}
