// Stand-in for Oracle's XML parser library: a DOM element with XPath selection.
package oracle.xml.parser.v2;

import java.util.Iterator;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl {

  XMLElement(CoreDocumentImpl doc, String ns, String qName) {
    super(doc, ns, qName);
  }

  XMLElement(CoreDocumentImpl doc, String ns, String qName, String localName) {
    super(doc, ns, qName, localName);
  }

  /**
   * Oracle's resolver also sees namespace declarations on the ancestors of nsResolver, but this
   * stub reads the xmlns:prefix attribute of nsResolver alone.
   */
  public NodeList selectNodes(String xpath, XMLElement nsResolver) throws XSLException {
    XPath x = XPathFactory.newDefaultInstance().newXPath();
    x.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        return nsResolver.getAttribute("xmlns:" + prefix);
      }
      public String getPrefix(String uri) {
        return null;
      }
      public Iterator<String> getPrefixes(String uri) {
        return null;
      }
    });
    try {
      return (NodeList)x.evaluate(xpath, this, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      throw new XSLException(e);
    }
  }
}
