/*
 * Builds WFS GetCapabilities responses. For version 1.0.0 it writes an unprefixed WFS 1.0 document
 * whose feature type entries are derived from each cached description. For any other version it
 * writes the OWS-style document, with the four OWS sections filtered by the requested section
 * list, filter capabilities always present, and cached descriptions copied whole. The
 * updateSequence attribute is read from MDSYS.WFS_UpdateSequence$, and feature types are listed in
 * the order of the id map's keys.
 */
package oracle.spatial.wfs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetCapabilitiesProcess {
  static final String WFS = "http://www.opengis.net/wfs", OWS = "http://www.opengis.net/ows",
    OGC = CacheConstants.OGC_URL, XLINK = "http://www.w3.org/1999/xlink", XMLNS = "http://www.w3.org/2000/xmlns/";
  /**
   * Every operation in this list is advertised in both branches, in this order.
   */
  static final String[] OPS = { "GetCapabilities", "DescribeFeatureType", "GetFeature" };

  /**
   * Returns the first row's UPDATESEQUENCE, or 0 when the table is empty. The result set and
   * statement go to Util.close in finally whether or not the query succeeds.
   */
  public static long getUpdateSequenceFromServer(OracleConnection conn) throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement("select UPDATESEQUENCE from MDSYS.WFS_UpdateSequence$");
      rs = ps.executeQuery();
      return rs.next() ? rs.getLong(1) : 0;
    } finally {
      Util.close(rs, ps);
    }
  }

  public static XMLDocument computeWFSCapabilities(OracleConnection conn, String getURL, String postURL,
                                                   String version, CacheManager cacheMgr, String updateSequence,
                                                   ArrayList sections) throws Exception {
    XMLDocument doc = new XMLDocument();
    // Only the exact string 1.0.0 takes the first branch. Any other version gets the OWS-style
    // document.
    boolean isVersion100 = "1.0.0".equals(version);
    // In 1.0.0 the WFS namespace is the default namespace, so elements carry no prefix. Later
    // versions bind it to wfs.
    Element root = WFSUtil.add(doc, WFS, isVersion100 ? "WFS_Capabilities" : "wfs:WFS_Capabilities", null);
    root.setAttribute("version", version);
    root.setAttribute("updateSequence", String.valueOf(getUpdateSequenceFromServer(conn)));
    root.setAttributeNS(XMLNS, isVersion100 ? "xmlns" : "xmlns:wfs", WFS);
    root.setAttributeNS(XMLNS, "xmlns:ogc", OGC);
    ArrayList<Document> descs = new ArrayList<Document>();
    // The TreeMap orders feature types by the id map's keys. Each entry then supplies its
    // FEATUREDESC document.
    for (Object name : new TreeMap(cacheMgr.getFtIdNameMap()).values())
      descs.add((Document) ((Hashtable) cacheMgr.getFeatureTypeTable().get(name)).get(CacheConstants.FEATUREDESC));
    if (isVersion100) {
      Element service = WFSUtil.add(root, WFS, "Service", null);
      WFSUtil.add(service, WFS, "Name", "WFS");
      WFSUtil.add(service, WFS, "Title", "Web Feature Service");
      WFSUtil.add(service, WFS, "OnlineResource", getURL);
      Element req = WFSUtil.add(WFSUtil.add(root, WFS, "Capability", null), WFS, "Request", null);
      for (String op : OPS) {
        Element operation = WFSUtil.add(req, WFS, op, null);
        // DescribeFeatureType also advertises XMLSCHEMA and GetFeature advertises GML2.
        // GetCapabilities gets neither.
        if (op.equals("DescribeFeatureType"))
          WFSUtil.add(WFSUtil.add(operation, WFS, "SchemaDescriptionLanguage", null), WFS, "XMLSCHEMA", null);
        else if (op.equals("GetFeature"))
          WFSUtil.add(WFSUtil.add(operation, WFS, "ResultFormat", null), WFS, "GML2", null);
        // Get and Post each get their own DCPType, so every operation ends up with two DCPType
        // elements.
        WFSUtil.add(dcpHttp(operation, WFS, "DCPType"), WFS, "Get", null).setAttribute("onlineResource", getURL);
        WFSUtil.add(dcpHttp(operation, WFS, "DCPType"), WFS, "Post", null).setAttribute("onlineResource", postURL);
      }
      Element list = WFSUtil.add(root, WFS, "FeatureTypeList", null);
      WFSUtil.add(WFSUtil.add(list, WFS, "Operations", null), WFS, "Query", null);
      for (Document featureTypeDesc : descs) {
        Element ft = WFSUtil.add(list, WFS, "FeatureType", null);
        WFSUtil.add(ft, WFS, "Name", text(featureTypeDesc, WFS, "Name"));
        WFSUtil.add(ft, WFS, "Title", text(featureTypeDesc, WFS, "Title"));
        WFSUtil.add(ft, WFS, "SRS", text(featureTypeDesc, WFS, "DefaultSRS"));
        // The corners are joined and split on whitespace. For example, 2D corners -10 -20 and 30
        // 40 give minx -10, miny -20, maxx 30, maxy 40. With both corners missing the split yields
        // one empty token, so only minx is set, to an empty value.
        String[] corners = (text(featureTypeDesc, OWS, "LowerCorner") + " " + text(featureTypeDesc, OWS, "UpperCorner"))
            .trim().split("\\s+");
        Element bb = WFSUtil.add(ft, WFS, "LatLongBoundingBox", null);
        String[] att = { "minx", "miny", "maxx", "maxy" };
        // At most four tokens are used, and fewer tokens leave the later attributes unset.
        for (int i = 0; i < 4 && i < corners.length; i++)
          bb.setAttribute(att[i], corners[i]);
      }
      Element fc = WFSUtil.add(root, OGC, "ogc:Filter_Capabilities", null);
      WFSUtil.add(WFSUtil.add(WFSUtil.add(fc, OGC, "ogc:Spatial_Capabilities", null), OGC, "ogc:Spatial_Operators", null), OGC, "ogc:BBOX", null);
      Element sc = WFSUtil.add(fc, OGC, "ogc:Scalar_Capabilities", null);
      WFSUtil.add(sc, OGC, "ogc:Logical_Operators", null);
      Element co = WFSUtil.add(sc, OGC, "ogc:Comparison_Operators", null);
      WFSUtil.add(co, OGC, "ogc:Simple_Comparisons", null);
      WFSUtil.add(co, OGC, "ogc:Like", null);
      return doc;
    }
    root.setAttributeNS(XMLNS, "xmlns:ows", OWS);
    root.setAttributeNS(XMLNS, "xmlns:gml", CacheConstants.GML_URL);
    root.setAttributeNS(XMLNS, "xmlns:xlink", XLINK);
    // A null section list means all sections. An empty list leaves out all four OWS sections, but
    // Filter_Capabilities below is always written.
    if (sections == null || sections.contains("ServiceIdentification")) {
      Element si = WFSUtil.add(root, OWS, "ows:ServiceIdentification", null);
      WFSUtil.add(si, OWS, "ows:Title", "Web Feature Service");
      WFSUtil.add(si, OWS, "ows:ServiceType", "WFS");
      // Both supported service versions are listed.
      WFSUtil.add(si, OWS, "ows:ServiceTypeVersion", "1.1.0");
      WFSUtil.add(si, OWS, "ows:ServiceTypeVersion", "1.0.0");
    }
    if (sections == null || sections.contains("ServiceProvider"))
      WFSUtil.add(WFSUtil.add(root, OWS, "ows:ServiceProvider", null), OWS, "ows:ProviderName", "Spatial Web Services");
    if (sections == null || sections.contains("OperationsMetadata")) {
      Element om = WFSUtil.add(root, OWS, "ows:OperationsMetadata", null);
      for (String op : OPS) {
        Element operation = WFSUtil.add(om, OWS, "ows:Operation", null);
        operation.setAttribute("name", op);
        Element http = dcpHttp(operation, OWS, "ows:DCP");
        WFSUtil.add(http, OWS, "ows:Get", null).setAttributeNS(XLINK, "xlink:href", getURL);
        WFSUtil.add(http, OWS, "ows:Post", null).setAttributeNS(XLINK, "xlink:href", postURL);
      }
    }
    if (sections == null || sections.contains("FeatureTypeList")) {
      Element list = WFSUtil.add(root, WFS, "wfs:FeatureTypeList", null);
      for (Document featureTypeDesc : descs)
        list.appendChild(doc.importNode(featureTypeDesc.getDocumentElement(), true));
    }
    Element fc = WFSUtil.add(root, OGC, "ogc:Filter_Capabilities", null);
    Element sp = WFSUtil.add(fc, OGC, "ogc:Spatial_Capabilities", null);
    WFSUtil.add(WFSUtil.add(sp, OGC, "ogc:GeometryOperands", null), OGC, "ogc:GeometryOperand", "gml:Envelope");
    WFSUtil.add(WFSUtil.add(sp, OGC, "ogc:SpatialOperators", null), OGC, "ogc:SpatialOperator", null).setAttribute("name", "BBOX");
    Element sc = WFSUtil.add(fc, OGC, "ogc:Scalar_Capabilities", null);
    WFSUtil.add(sc, OGC, "ogc:LogicalOperators", null);
    Element co = WFSUtil.add(sc, OGC, "ogc:ComparisonOperators", null);
    for (String operator : new String[] { "EqualTo", "NotEqualTo", "LessThan", "GreaterThan", "LessThanEqualTo",
                                          "GreaterThanEqualTo", "Like" })
      WFSUtil.add(co, OGC, "ogc:ComparisonOperator", operator);
    WFSUtil.add(WFSUtil.add(fc, OGC, "ogc:Id_Capabilities", null), OGC, "ogc:EID", null);
    return doc;
  }

  // <dcp><HTTP/></dcp> under parent; returns the HTTP element
  private static Element dcpHttp(Element parent, String ns, String dcp) {
    // Example: ows:DCP gives ows:DCP with an ows:HTTP child, while DCPType gives DCPType with an
    // unprefixed HTTP child for the 1.0.0 document.
    return WFSUtil.add(WFSUtil.add(parent, ns, dcp, null), ns, dcp.startsWith("ows:") ? "ows:HTTP" : "HTTP", null);
  }

  private static String text(Document doc, String ns, String local) {
    org.w3c.dom.NodeList nl = doc.getElementsByTagNameNS(ns, local);
    // Returns the trimmed text of the first matching descendant, or an empty string when none
    // exists.
    return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : "";
  }
}
