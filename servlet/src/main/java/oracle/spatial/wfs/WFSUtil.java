/*
 * Static WFS helpers: a digits-only test, turning an Oracle XMLDocument into text through its
 * print method, and adding a namespaced element to a DOM node.
 */
package oracle.spatial.wfs;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WFSUtil {
  public static boolean containingOnlyNumbers(String str) {
    // Needs one or more digits and nothing else: null and "" give false, "007" gives true, "-1"
    // gives false.
    return str != null && str.matches("[0-9]+");
  }

  public static String convertXMLToString(XMLDocument doc) {
    StringWriter sw = new StringWriter();
    doc.print(new PrintWriter(sw));
    return sw.toString();
  }

  // Appends a new element (with text, if given) to parent and returns it.
  public static Element add(Node parent, String ns, String qname, String text) {
    // A Document's owner document is null, so a Document parent creates the element itself.
    Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
    Element element = doc.createElementNS(ns, qname);
    if (text != null)
      element.appendChild(doc.createTextNode(text));
    parent.appendChild(element);
    return element;
  }
}
