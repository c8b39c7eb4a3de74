package oracle.spatial.wfs;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WFSUtil {
  public static boolean containingOnlyNumbers(String str) {
    return str != null && str.matches("[0-9]+");
  }

  public static String convertXMLToString(XMLDocument doc) {
    StringWriter sw = new StringWriter();
    doc.print(new PrintWriter(sw));
    return sw.toString();
  }

  // Appends a new element (with text, if given) to parent and returns it.
  public static Element add(Node parent, String ns, String qname, String text) {
    Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
    Element e = d.createElementNS(ns, qname);
    if (text != null)
      e.appendChild(d.createTextNode(text));
    parent.appendChild(e);
    return e;
  }
}
