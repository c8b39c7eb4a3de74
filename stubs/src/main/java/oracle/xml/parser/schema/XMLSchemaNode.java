// Stand-in for Oracle's XML parser library: the declarations of one schema target namespace.
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.List;
import javax.xml.XMLConstants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSchemaNode {
  private final XSDElement[] elements;

  XMLSchemaNode(Element root) {
    List<XSDElement> l = new ArrayList<>();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("element".equals(n.getLocalName()) && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(n.getNamespaceURI()))
        l.add(new XSDElement(((Element)n).getAttribute("name")));
    }
    elements = l.toArray(new XSDElement[0]);
  }

  public XSDElement[] getElementSet() {
    return elements;
  }
}
