// Stand-in for Oracle's XML parser library: a namespace-aware parser building XMLDocuments.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser extends org.apache.xerces.parsers.DOMParser {
  private PrintStream err = System.err;
  private boolean warnings = true, preserveWhitespace = true;

  public DOMParser() {
    fConfiguration.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    fConfiguration.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                               XMLDocument.class.getName());
    setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) {
        if (warnings) err.println(e);
      }
      public void error(SAXParseException e) {
        err.println(e);
      }
      public void fatalError(SAXParseException e) throws SAXException {
        throw e;
      }
    });
  }

  public void setErrorStream(PrintStream err) {
    this.err = err;
  }

  /**
   * Any non-zero mode only turns on the SAX validation feature, which Xerces uses to check against
   * a DTD; no mode turns on the XML Schema validation that Oracle's parser offers.
   */
  public void setValidationMode(int mode) {
    fConfiguration.setFeature("http://xml.org/sax/features/validation", mode != 0);
  }

  public void setPreserveWhitespace(boolean preserve) {
    preserveWhitespace = preserve;
  }

  public void showWarnings(boolean show) {
    warnings = show;
  }

  public void parse(Reader r) throws SAXException, IOException {
    parse(new InputSource(r));
  }

  public void parse(InputStream in) throws SAXException, IOException {
    parse(new InputSource(in));
  }

  public void parse(InputSource in) throws SAXException, IOException {
    super.parse(in);
    if (!preserveWhitespace) dropWhitespace(getDocument());
  }

  public XMLDocument getDocument() {
    return (XMLDocument)super.getDocument();
  }

  private static void dropWhitespace(Node n) {
    for (Node c = n.getFirstChild(), next; c != null; c = next) {
      next = c.getNextSibling();
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().isBlank()
          && (next != null || c.getPreviousSibling() != null)) n.removeChild(c);
      else dropWhitespace(c);
    }
  }
}
