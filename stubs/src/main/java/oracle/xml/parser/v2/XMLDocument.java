// Stand-in for Oracle's XML parser library: a DOM document whose elements are XMLElements.
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;

public class XMLDocument extends DocumentImpl {

  public Element createElement(String name) {
    return new XMLElement(this, null, name, null);
  }

  public Element createElementNS(String ns, String qName) {
    return new XMLElement(this, ns, qName);
  }

  public Element createElementNS(String ns, String qName, String localName) {
    return new XMLElement(this, ns, qName, localName);
  }

  public Node cloneNode(boolean deep) {
    XMLDocument d = new XMLDocument();
    cloneNode(d, deep);
    d.setXmlEncoding(getXmlEncoding());
    return d;
  }

  public XMLDocument getDocument() {
    return this;
  }

  public void setEncoding(String encoding) {
    setXmlEncoding(encoding);
  }

  public void print(OutputStream out) {
    print(out, null);
  }

  public void print(PrintWriter out) {
    print(null, out);
    out.flush();
  }

  // The serializer adds the namespace declarations the elements and attributes need.
  private void print(OutputStream bytes, Writer chars) {
    DOMImplementationLS ls = (DOMImplementationLS)getImplementation();
    LSOutput out = ls.createLSOutput();
    out.setByteStream(bytes);
    out.setCharacterStream(chars);
    out.setEncoding(getXmlEncoding() == null ? "UTF-8" : getXmlEncoding());
    ls.createLSSerializer().write(this, out);
  }
}
