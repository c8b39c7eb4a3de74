package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.OperationNotSupportedException;
import oracle.spatial.ows.exception.OptionNotSupportedException;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import static oracle.spatial.wfs.WFSUtil.add;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WFSProcessor {
  static ResourceBundle messages;
  private static final String WFS = "http://www.opengis.net/wfs", OGC = CacheConstants.OGC_URL, GML = CacheConstants.GML_URL,
      SRC = "WFSProcessor.processWFSRequest";
  private static final String[][] OPS = {{"PropertyIsEqualTo", " = "}, {"PropertyIsNotEqualTo", " <> "},
      {"PropertyIsLessThan", " < "}, {"PropertyIsGreaterThan", " > "}, {"PropertyIsLessThanOrEqualTo", " <= "},
      {"PropertyIsGreaterThanOrEqualTo", " >= "}};

  public static synchronized void loadExceptionMessageBundle() {
    if (messages == null)
      messages = ResourceBundle.getBundle("oracle.spatial.wfs.WFSExceptionMessages");
  }

  public static XMLElement processWFSRequest(XMLElement request, Connection conn, Connection adminConn,
                                            CacheManager cacheMgr, String qbeDTDRoot, String eleHierRoot,
                                            String insertTypeRoot) throws Exception {
    loadExceptionMessageBundle();
    if (!WFS.equals(request.getNamespaceURI()) || !"GetFeature".equals(request.getLocalName()))
      throw new OperationNotSupportedException(messages.getString("WFS-1001"), request.getLocalName(), SRC, null);
    XMLDocument doc = new XMLDocument();
    XMLElement fc = (XMLElement) doc.createElementNS(WFS, "wfs:FeatureCollection");
    doc.appendChild(fc);
    fc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs", WFS);
    fc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:gml", GML);
    int n = 0;
    for (Element q : kids(request, WFS, "Query"))
      n += query(q, fc, conn, cacheMgr);
    fc.setAttribute("numberOfFeatures", String.valueOf(n));
    fc.setAttribute("timeStamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
    return fc;
  }

  private static int query(Element q, Element fc, Connection conn, CacheManager cm) throws Exception {
    String tn = q.getAttribute("typeName"), srs = q.hasAttribute("srsName") ? q.getAttribute("srsName") : null;
    int c = tn.indexOf(':');
    String name = tn.substring(c + 1), url = c > 0 ? q.lookupNamespaceURI(tn.substring(0, c)) : null, full = url + ":" + name;
    if (url == null)
      for (Object f : cm.getFtIdNameMap().values())
        if (cm.getNameSegment((String) f).equals(name)) full = (String) f;
    ArrayList attrs = (ArrayList) cm.getFeatureTypeAttrs().get(full);
    if (attrs == null || attrs.isEmpty())
      throw new InvalidParameterValueException(messages.getString("WFS-1002") + tn, "typeName", SRC, null);
    url = CacheManager.getNsUrlSegment(full);
    String qn = ((Hashtable) cm.getFeatureTypeTable().get(full)).get(CacheConstants.NAMESPACEPREFIX) + ":";
    fc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + qn.substring(0, qn.length() - 1), url);

    Hashtable id = attr(attrs, "gml:id", false);
    List<Hashtable> sel = new ArrayList<>();
    for (Element p : kids(q, WFS, "PropertyName")) {
      Hashtable a = attr(attrs, text(p), true);
      if (a != id && !sel.contains(a)) sel.add(a);
    }
    if (sel.isEmpty())
      for (Object a : attrs) if (a != id) sel.add((Hashtable) a);
    StringBuilder sql = new StringBuilder("SELECT ").append(id == null ? "NULL" : col(id));
    for (Hashtable a : sel) sql.append(", ").append(col(a));
    sql.append(" FROM ").append(oracle.spatial.util.Util.checkSQLName(cm.getFeatureTableName(full),
        CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen));
    List<Object> params = new ArrayList<>();
    for (Element f : kids(q, OGC, "Filter")) sql.append(" WHERE ").append(cond(f, attrs, srs, params));
    String ob = " ORDER BY ";
    for (Element sb : kids(q, OGC, "SortBy"))
      for (Element sp : kids(sb, OGC, "SortProperty")) {
        List<Element> so = kids(sp, OGC, "SortOrder");
        sql.append(ob).append(col(attr(attrs, text(kids(sp, OGC, "PropertyName").get(0)), true)))
           .append(!so.isEmpty() && text(so.get(0)).equals("DESC") ? " DESC" : " ASC");
        ob = ", ";
      }

    int n = 0;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql.toString());
      ps.setQueryTimeout(WFSConstants.QUERYTIMEOUT);
      for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
      rs = ps.executeQuery();
      for (; rs.next(); n++) {
        Element f = add(add(fc, GML, "gml:featureMember", null), url, qn + name, null);
        if (rs.getString(1) != null) f.setAttributeNS(GML, "gml:id", rs.getString(1));
        for (int i = 0; i < sel.size(); i++) {
          Object v = rs.getObject(i + 2);
          if (v == null) continue;
          Element e = add(f, url, qn + sel.get(i).get(CacheConstants.ATTRNAME), null);
          if (v instanceof JGeometry) gml(e, (JGeometry) v, srs);
          else e.setTextContent(rs.getString(i + 2));
        }
      }
    } finally {
      Util.close(rs, ps);
    }
    return n;
  }

  private static String cond(Element e, ArrayList attrs, String srs, List<Object> p) throws Exception {
    String op = e.getLocalName();
    List<Element> k = kids(e, null, null);
    if (op.equals("Filter") && !k.isEmpty() && k.get(0).getLocalName().equals("GmlObjectId")) {
      for (Element g : k) p.add(g.getAttributeNS(GML, "id"));
      return col(attr(attrs, "gml:id", true)) + " IN (" + String.join(",", Collections.nCopies(k.size(), "?")) + ")";
    }
    if (op.equals("Filter") && k.size() == 1) return cond(k.get(0), attrs, srs, p);
    if (op.equals("Not") && k.size() == 1) return "NOT (" + cond(k.get(0), attrs, srs, p) + ")";
    if ((op.equals("And") || op.equals("Or")) && !k.isEmpty()) {
      List<String> l = new ArrayList<>();
      for (Element a : k) l.add(cond(a, attrs, srs, p));
      return "(" + String.join(" " + op.toUpperCase() + " ", l) + ")";
    }
    if (op.equals("BBOX")) {
      Element env = k.get(k.size() - 1);
      Hashtable g = k.size() > 1 ? attr(attrs, text(k.get(0)), true) : null;
      for (Object a : attrs)
        if (g == null && ((String) ((Hashtable) a).get(CacheConstants.ATTRTYPE)).startsWith("gml:")) g = (Hashtable) a;
      String s = env.hasAttribute("srsName") ? env.getAttribute("srsName") : srs;
      if (s != null) p.add(Integer.valueOf(s.replaceAll(".*?(\\d+)$", "$1")));
      for (String corner : new String[] {"lowerCorner", "upperCorner"}) {
        String[] xy = text(kids(env, GML, corner).get(0)).split("\\s+");
        p.add(Double.valueOf(xy[0]));
        p.add(Double.valueOf(xy[1]));
      }
      return "sdo_filter(" + col(g) + ", sdo_geometry(2003, " + (s == null ? "null" : "?") +
             ", null, sdo_elem_info_array(1,1003,3), sdo_ordinate_array(?,?,?,?))) = 'TRUE'";
    }
    if (op.equals("PropertyIsLike")) {
      String w = e.getAttribute("wildCard"), one = e.getAttribute("singleChar"), x = e.getAttribute("escapeChar"),
          lit = text(k.get(1));
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < lit.length(); i++) {
        char ch = lit.charAt(i);
        boolean esc = x.indexOf(ch) == 0 && i + 1 < lit.length();
        if (esc) ch = lit.charAt(++i);
        b.append(!esc && w.indexOf(ch) == 0 ? "%" : !esc && one.indexOf(ch) == 0 ? "_" :
                 "%_\\".indexOf(ch) >= 0 ? "\\" + ch : String.valueOf(ch));
      }
      p.add(b.toString());
      return col(attr(attrs, text(k.get(0)), true)) + " LIKE ? ESCAPE '\\'";
    }
    for (String[] o : OPS)
      if (o[0].equals(op) && k.size() == 2) {
        String c = col(attr(attrs, text(k.get(0)), true));
        p.add(text(k.get(1)));
        return c + o[1] + "?";
      }
    throw new OptionNotSupportedException(messages.getString("WFS-1004") + op, op, SRC, null);
  }

  private static void gml(Element parent, JGeometry g, String srs) {
    int t = g.getType(), d = g.getDimensions();
    int[] ei = g.getElemInfo();
    double[] o = g.getOrdinatesArray();
    if (t < 1 || t > 3) return;
    Element e = add(parent, GML, t == 1 ? "gml:Point" : t == 2 ? "gml:LineString" : "gml:Polygon", null);
    e.setAttribute("srsName", srs != null ? srs : "EPSG:" + g.getSRID());
    if (t < 3) pos(add(e, GML, t == 1 ? "gml:pos" : "gml:posList", null), o, 0, o.length, d);
    else
      for (int i = 0; i < ei.length; i += 3)
        pos(add(add(add(e, GML, ei[i + 1] == 2003 ? "gml:interior" : "gml:exterior", null), GML, "gml:LinearRing", null), GML,
                "gml:posList", null),
            o, ei[i] - 1, i + 3 < ei.length ? ei[i + 3] - 1 : o.length, d);
  }

  private static void pos(Element e, double[] o, int from, int to, int d) {
    e.setAttribute("srsDimension", String.valueOf(d));
    StringBuilder b = new StringBuilder();
    for (int i = from; i < to; i++) b.append(i > from ? " " : "").append(o[i]);
    e.setTextContent(b.toString());
  }

  private static Hashtable attr(ArrayList attrs, String p, boolean required) throws InvalidParameterValueException {
    String l = p.substring(p.lastIndexOf(':') + 1);
    for (Object o : attrs) {
      String a = (String) ((Hashtable) o).get(CacheConstants.ATTRNAME);
      if (a.substring(a.lastIndexOf(':') + 1).equals(l)) return (Hashtable) o;
    }
    if (!required) return null;
    throw new InvalidParameterValueException(messages.getString("WFS-1003") + p, "PropertyName", SRC, null);
  }

  private static String col(Hashtable a) {
    return (String) a.get(CacheConstants.COLUMNNAME);
  }

  private static String text(Element e) {
    return e.getTextContent().trim();
  }

  private static List<Element> kids(Element e, String ns, String name) {
    List<Element> l = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element && (name == null || name.equals(c.getLocalName()) && ns.equals(c.getNamespaceURI())))
        l.add((Element) c);
    return l;
  }
}
