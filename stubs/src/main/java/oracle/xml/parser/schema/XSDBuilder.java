// Stand-in for Oracle's XML parser library: builds an XMLSchema from a schema document.
package oracle.xml.parser.schema;

import java.net.URL;
import oracle.xml.parser.v2.XMLDocument;

public class XSDBuilder {
  public XMLSchema build(XMLDocument schemaDoc, URL base) throws Exception {
    return new XMLSchema(schemaDoc.getDocumentElement());
  }
}
