// Stand-in for Oracle's XML parser library: a built XML schema, by target namespace.
package oracle.xml.parser.schema;

import java.util.Hashtable;
import org.w3c.dom.Element;

public class XMLSchema {
  private final String targetNS;
  private final Hashtable<String, XMLSchemaNode> nodes = new Hashtable<>();

  XMLSchema(Element root) {
    targetNS = root.getAttribute("targetNamespace");
    nodes.put(targetNS, new XMLSchemaNode(root));
  }

  public String getSchemaTargetNS() {
    return targetNS;
  }

  public XMLSchemaNode getSchemaByTargetNS(String ns) {
    return nodes.get(ns);
  }

  public Hashtable<String, XMLSchemaNode> getXMLSchemaNodeTable() {
    return nodes;
  }
}
