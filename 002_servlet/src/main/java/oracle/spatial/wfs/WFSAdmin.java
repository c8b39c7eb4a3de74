package oracle.spatial.wfs;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.v2.XMLDocument;

public class WFSAdmin {
  public static XMLDocument registerXMLTypeColumn(XMLSchema xmlSchema, String rootElemName, String namespaceUrl,
                                                  String wrapperColName, String xmlTypeWrapperId,
                                                  String servletDir) throws Exception {
    throw new UnsupportedOperationException();
  }
}
