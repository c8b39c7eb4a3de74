/*
 * Produces the XML Schema for one WFS feature type. Document-based types get their stored schema
 * or a pruned referenced one. Other types get a generated schema whose element extends
 * gml:AbstractFeatureType, with one child element per cached attribute. removeRedundantXSDElements
 * prunes a schema down to named top-level elements and the complex types they still need, and the
 * CSW code shares it.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DescribeFeatureTypeProcess {
  static final String XSD = "http://www.w3.org/2001/XMLSchema";

  // ns is "xmlns(prefix=url)" or the plain namespace url
  public static XMLDocument generateFeatureTypeXSD(Connection conn, String ns, String ftName, CacheManager cacheMgr,
                                                   String servletDir, String version) throws Exception {
    // Example: xmlns(app=urn:app) gives urn:app, that is, everything after the first = minus the
    // closing parenthesis. Any other value is taken as the url itself.
    String url = ns.startsWith("xmlns(") ? ns.substring(ns.indexOf('=') + 1, ns.length() - 1) : ns;
    String full = url + ":" + ftName;
    if (cacheMgr.isDocBasedFeatureType(full)) { // its declaration in the referenced XSD, else the stored one
      String ref = cacheMgr.getftXSDRef(full);
      if (ref == null)
        return (XMLDocument) ((Hashtable) cacheMgr.getFeatureTypeTable().get(full)).get(CacheConstants.DESCRIBEFEATURETYPE);
      XMLDocument refXSD = cacheMgr.getftRefXSD(ref);
      // The referenced schema is pruned in place to just the requested feature type before it is
      // returned.
      removeRedundantXSDElements(refXSD, new ArrayList(Collections.singletonList(ftName)));
      return refXSD;
    }
    String prefix = (String) ((Hashtable) cacheMgr.getFeatureTypeTable().get(full)).get(CacheConstants.NAMESPACEPREFIX);
    XMLDocument doc = new XMLDocument();
    Element root = WFSUtil.add(doc, XSD, "xsd:schema", null);
    root.setAttribute("targetNamespace", url);
    root.setAttributeNS(GetCapabilitiesProcess.XMLNS, "xmlns:xsd", XSD);
    // The same prefix declared here is used in the element's type reference below, so the two stay
    // consistent.
    root.setAttributeNS(GetCapabilitiesProcess.XMLNS, CacheConstants.XMLNS + prefix, url);
    root.setAttributeNS(GetCapabilitiesProcess.XMLNS, "xmlns:gml", CacheConstants.GML_URL);
    root.setAttribute("elementFormDefault", "qualified");
    root.setAttribute("version", version);
    Element imp = WFSUtil.add(root, XSD, "xsd:import", null);
    imp.setAttribute("namespace", CacheConstants.GML_URL);
    // GML3_DIR starts empty, in which case the location is just feature.xsd.
    imp.setAttribute("schemaLocation", WFSConstants.GML3_DIR + "feature.xsd");
    Element el = WFSUtil.add(root, XSD, "xsd:element", null);
    el.setAttribute("name", ftName);
    // Example: prefix app and feature type Road give element Road of type app:RoadType, which
    // matches the complex type named just below.
    el.setAttribute("type", prefix + ":" + ftName + "Type");
    el.setAttribute("substitutionGroup", "gml:_Feature");
    Element ct = WFSUtil.add(root, XSD, "xsd:complexType", null);
    ct.setAttribute("name", ftName + "Type");
    Element ext = WFSUtil.add(WFSUtil.add(ct, XSD, "xsd:complexContent", null), XSD, "xsd:extension", null);
    ext.setAttribute("base", "gml:AbstractFeatureType");
    Element seq = WFSUtil.add(ext, XSD, "xsd:sequence", null);
    for (Object attribute : (ArrayList) cacheMgr.getFeatureTypeAttrs().get(full)) {
      Hashtable attr = (Hashtable) attribute;
      // gml:id is skipped because gml:AbstractFeatureType already carries the id. The other
      // attributes keep cache order.
      if ("gml:id".equals(attr.get(CacheConstants.ATTRNAME)))
        continue;
      Element attrElement = WFSUtil.add(seq, XSD, "xsd:element", null);
      attrElement.setAttribute("name", (String) attr.get(CacheConstants.ATTRNAME));
      attrElement.setAttribute("type", (String) attr.get(CacheConstants.ATTRTYPE));
    }
    return doc;
  }

  // Keeps the top-level element declarations named in names and the complex types still referenced.
  public static void removeRedundantXSDElements(Document xsd, ArrayList names) throws Exception {
    // Runs in three passes: drop unwanted top-level elements, gather every type still referenced,
    // then remove the dropped elements' types that nothing refers to.
    Element root = xsd.getDocumentElement();
    HashSet<String> dropped = new HashSet<String>(), used = new HashSet<String>();
    for (Node n = root.getFirstChild(), next; n != null; n = next) {
      // next is read before any removal, because a removed node loses its sibling link into the
      // tree.
      next = n.getNextSibling();
      // Only top-level element declarations are tested. Each one not in names is removed, and its
      // type's local name is kept as a removal candidate.
      if ("element".equals(n.getLocalName()) && !names.contains(((Element) n).getAttribute("name"))) {
        dropped.add(local(((Element) n).getAttribute("type")));
        root.removeChild(n);
      }
    }
    // Every remaining element's type and base attributes, with prefixes stripped, mark types as
    // still in use. Missing attributes read as empty.
    NodeList all = root.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      used.add(local(((Element) all.item(i)).getAttribute("type")));
      used.add(local(((Element) all.item(i)).getAttribute("base")));
    }
    for (Node n = root.getFirstChild(), next; n != null; n = next) {
      next = n.getNextSibling();
      String name = n instanceof Element ? ((Element) n).getAttribute("name") : null;
      // A complex type is removed only if a dropped element used it and nothing left names it. For
      // example, dropping element B of type x:BType removes complexType BType unless a kept
      // element or an extension base still refers to BType.
      if ("complexType".equals(n.getLocalName()) && dropped.contains(name) && !used.contains(name))
        root.removeChild(n);
    }
  }

  private static String local(String qname) {
    // Strips the prefix up to the first colon, so app:RoadType gives RoadType. Text without a
    // colon comes back whole.
    return qname.substring(qname.indexOf(':') + 1);
  }
}
