/*
 * Builds the wrapper schema for an XMLType column. The schema's target namespace is namespaceUrl,
 * and its single element, named after the wrapper column, contains a reference to the root element
 * of the column's own schema. That schema is imported through the servlet's GetSchema request for
 * the wrapper id.
 */
package oracle.spatial.wfs;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class WFSAdmin {
  // The wrapper XSD: an element named wrapperColName holding the XMLType column schema's root element.
  public static XMLDocument registerXMLTypeColumn(XMLSchema xmlSchema, String rootElemName, String namespaceUrl,
                                                  String wrapperColName, String xmlTypeWrapperId,
                                                  String servletDir) throws Exception {
    String xsd = DescribeFeatureTypeProcess.XSD, tns = xmlSchema.getSchemaTargetNS();
    // A null or empty target namespace means no xt prefix is declared, the import gets no
    // namespace attribute, and the ref uses the bare root element name.
    boolean hasTargetNamespace = tns != null && tns.length() > 0;
    XMLDocument doc = new XMLDocument();
    Element root = WFSUtil.add(doc, xsd, "xsd:schema", null);
    root.setAttributeNS(GetCapabilitiesProcess.XMLNS, "xmlns:xsd", xsd);
    root.setAttribute("targetNamespace", namespaceUrl);
    root.setAttribute("elementFormDefault", "qualified");
    Element imp = WFSUtil.add(root, xsd, "xsd:import", null);
    if (hasTargetNamespace) {
      root.setAttributeNS(GetCapabilitiesProcess.XMLNS, "xmlns:xt", tns);
      imp.setAttribute("namespace", tns);
    }
    // Example: servletDir /wfs and wrapper id 7 give /wfs?REQUEST=GetSchema&XMLTYPEID=7.
    imp.setAttribute("schemaLocation", servletDir + "?REQUEST=GetSchema&XMLTYPEID=" + xmlTypeWrapperId);
    Element el = WFSUtil.add(root, xsd, "xsd:element", null);
    el.setAttribute("name", wrapperColName);
    Element seq = WFSUtil.add(WFSUtil.add(el, xsd, "xsd:complexType", null), xsd, "xsd:sequence", null);
    WFSUtil.add(seq, xsd, "xsd:element", null).setAttribute("ref", (hasTargetNamespace ? "xt:" : "") + rootElemName);
    return doc;
  }
}
