/*
 * Answers WFS GetFeature requests by turning each Query into one parameterized SQL SELECT on the
 * feature type's table. Every row becomes a gml:featureMember of a single wfs:FeatureCollection.
 * Attribute, column and table names come from the CacheManager and are written into the SQL text,
 * while ids, literals, BBOX corners and the SRID are bound as parameters that condition collects
 * in placeholder order. Geometries become GML Point, LineString or Polygon, and numberOfFeatures
 * totals the rows of all queries.
 */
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
  /**
   * Each pair maps an OGC comparison element to its SQL operator, and condition scans the pairs in
   * order.
   */
  private static final String[][] OPS = {{"PropertyIsEqualTo", " = "}, {"PropertyIsNotEqualTo", " <> "},
      {"PropertyIsLessThan", " < "}, {"PropertyIsGreaterThan", " > "}, {"PropertyIsLessThanOrEqualTo", " <= "},
      {"PropertyIsGreaterThanOrEqualTo", " >= "}};

  /**
   * Synchronized and lazy, so concurrent requests load the bundle once.
   */
  public static synchronized void loadExceptionMessageBundle() {
    if (messages == null)
      messages = ResourceBundle.getBundle("oracle.spatial.wfs.WFSExceptionMessages");
  }

  public static XMLElement processWFSRequest(XMLElement request, Connection conn, Connection adminConn,
                                            CacheManager cacheMgr, String qbeDTDRoot, String eleHierRoot,
                                            String insertTypeRoot) throws Exception {
    // Runs first because every exception message below reads messages.
    loadExceptionMessageBundle();
    if (!WFS.equals(request.getNamespaceURI()) || !"GetFeature".equals(request.getLocalName()))
      throw new OperationNotSupportedException(messages.getString("WFS-1001"), request.getLocalName(), SRC, null);
    XMLDocument doc = new XMLDocument();
    XMLElement featureCollection = (XMLElement) doc.createElementNS(WFS, "wfs:FeatureCollection");
    doc.appendChild(featureCollection);
    featureCollection.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs", WFS);
    featureCollection.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:gml", GML);
    int numberOfFeatures = 0;
    // Queries run in document order. Each appends its features to the same collection and returns
    // its row count.
    for (Element query : childElements(request, WFS, "Query"))
      numberOfFeatures += processQuery(query, featureCollection, conn, cacheMgr);
    featureCollection.setAttribute("numberOfFeatures", String.valueOf(numberOfFeatures));
    // The time stamp is the current instant truncated to whole seconds, in ISO-8601 UTC form
    // ending in Z.
    featureCollection.setAttribute("timeStamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
    return featureCollection;
  }

  private static int processQuery(Element query, Element featureCollection, Connection conn, CacheManager cacheMgr)
      throws Exception {
    // srs stays null when the Query has no srsName. Geometries then fall back to their own SRID,
    // and envelopes to their own srsName.
    String typeName = query.getAttribute("typeName"),
        srs = query.hasAttribute("srsName") ? query.getAttribute("srsName") : null;
    int colonIndex = typeName.indexOf(':');
    // Example: app:Road gives name Road and the url bound to prefix app in scope at the Query. No
    // prefix, or a leading colon, gives a null url.
    String name = typeName.substring(colonIndex + 1),
        url = colonIndex > 0 ? query.lookupNamespaceURI(typeName.substring(0, colonIndex)) : null,
        fullQualifiedFtName = url + ":" + name;
    // Without a url, the type is found by local name among cached types, and the last match
    // iterated wins. If nothing matches, the key stays null:Road and the attribute lookup below
    // fails.
    if (url == null)
      for (Object candidateFtName : cacheMgr.getFtIdNameMap().values())
        if (cacheMgr.getNameSegment((String) candidateFtName).equals(name))
          fullQualifiedFtName = (String) candidateFtName;
    ArrayList attrs = (ArrayList) cacheMgr.getFeatureTypeAttrs().get(fullQualifiedFtName);
    // An unknown type, or one with no attributes, is rejected with WFS-1002.
    if (attrs == null || attrs.isEmpty())
      throw new InvalidParameterValueException(messages.getString("WFS-1002") + typeName, "typeName", SRC, null);
    // url is recomputed from the resolved key, so features use the cached namespace even when the
    // type was found by name.
    url = CacheManager.getNsUrlSegment(fullQualifiedFtName);
    String prefix =
        ((Hashtable) cacheMgr.getFeatureTypeTable().get(fullQualifiedFtName)).get(CacheConstants.NAMESPACEPREFIX) + ":";
    // prefix keeps its trailing colon for building element names, so the colon is stripped for the
    // xmlns declaration.
    featureCollection.setAttributeNS("http://www.w3.org/2000/xmlns/",
        "xmlns:" + prefix.substring(0, prefix.length() - 1), url);

    // The lookup compares local names only, so any attribute whose name after its last colon is id
    // matches, and the first match is used. A type without one gets null.
    Hashtable idAttribute = findAttribute(attrs, "gml:id", false);
    List<Hashtable> selectedAttrs = new ArrayList<>();
    for (Element propertyName : childElements(query, WFS, "PropertyName")) {
      Hashtable attribute = findAttribute(attrs, text(propertyName), true);
      // Requested properties keep request order, with duplicates and the id attribute left out. An
      // unknown name throws WFS-1003.
      if (attribute != idAttribute && !selectedAttrs.contains(attribute)) selectedAttrs.add(attribute);
    }
    // With no PropertyName, every attribute except the id is selected, in cache order.
    if (selectedAttrs.isEmpty())
      for (Object attribute : attrs) if (attribute != idAttribute) selectedAttrs.add((Hashtable) attribute);
    // Column 1 is always the id, or NULL when the type has none, so selected attribute i reads
    // from column i + 2 below.
    StringBuilder sql = new StringBuilder("SELECT ").append(idAttribute == null ? "NULL" : columnName(idAttribute));
    for (Hashtable attribute : selectedAttrs) sql.append(", ").append(columnName(attribute));
    // The table name must pass checkSQLName's pattern and length limit, or SQLException is thrown
    // before any query runs.
    sql.append(" FROM ").append(oracle.spatial.util.Util.checkSQLName(cacheMgr.getFeatureTableName(fullQualifiedFtName),
        CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen));
    List<Object> params = new ArrayList<>();
    // condition appends bound values to params in the same order as its ? placeholders appear in
    // the text.
    for (Element filter : childElements(query, OGC, "Filter"))
      sql.append(" WHERE ").append(condition(filter, attrs, srs, params));
    String orderBySeparator = " ORDER BY ";
    for (Element sortBy : childElements(query, OGC, "SortBy"))
      for (Element sortProperty : childElements(sortBy, OGC, "SortProperty")) {
        List<Element> sortOrder = childElements(sortProperty, OGC, "SortOrder");
        // The first sort property follows ORDER BY and later ones follow commas. Only an exact
        // DESC sorts descending. Example: c1 DESC then c2 gives ORDER BY c1 DESC, c2 ASC.
        sql.append(orderBySeparator)
           .append(columnName(findAttribute(attrs, text(childElements(sortProperty, OGC, "PropertyName").get(0)), true)))
           .append(!sortOrder.isEmpty() && text(sortOrder.get(0)).equals("DESC") ? " DESC" : " ASC");
        orderBySeparator = ", ";
      }

    int numberOfFeatures = 0;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql.toString());
      // Each query is limited to WFSConstants.QUERYTIMEOUT seconds.
      ps.setQueryTimeout(WFSConstants.QUERYTIMEOUT);
      // JDBC parameters are 1-based, hence i + 1.
      for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
      rs = ps.executeQuery();
      for (; rs.next(); numberOfFeatures++) {
        // Each row gets its own featureMember holding one element named prefix plus type name, in
        // the type's namespace.
        Element feature = add(add(featureCollection, GML, "gml:featureMember", null), url, prefix + name, null);
        // gml:id is set only when the id column is non-null.
        if (rs.getString(1) != null) feature.setAttributeNS(GML, "gml:id", rs.getString(1));
        for (int i = 0; i < selectedAttrs.size(); i++) {
          Object value = rs.getObject(i + 2);
          // A null column produces no property element at all.
          if (value == null) continue;
          Element property = add(feature, url, prefix + selectedAttrs.get(i).get(CacheConstants.ATTRNAME), null);
          // JGeometry values become GML, and other values are written as their JDBC string form.
          if (value instanceof JGeometry) appendGeometry(property, (JGeometry) value, srs);
          else property.setTextContent(rs.getString(i + 2));
        }
      }
    } finally {
      // The result set and statement reach Util.close even when building features fails.
      Util.close(rs, ps);
    }
    return numberOfFeatures;
  }

  /**
   * Recursively translates one filter element into a SQL condition string, appending bound values
   * to params in placeholder order. An operator that no branch handles throws WFS-1004.
   */
  private static String condition(Element operation, ArrayList attrs, String srs, List<Object> params) throws Exception {
    String operator = operation.getLocalName();
    List<Element> operands = childElements(operation, null, null);
    // A Filter whose first child is GmlObjectId becomes an id list in which every child's gml:id
    // is bound. For example, three ids give ID_COL IN (?,?,?). A type without an id attribute
    // throws WFS-1003.
    if (operator.equals("Filter") && !operands.isEmpty() && operands.get(0).getLocalName().equals("GmlObjectId")) {
      for (Element gmlObjectId : operands) params.add(gmlObjectId.getAttributeNS(GML, "id"));
      return columnName(findAttribute(attrs, "gml:id", true)) + " IN (" +
             String.join(",", Collections.nCopies(operands.size(), "?")) + ")";
    }
    // A Filter with exactly one other child unwraps to that child.
    if (operator.equals("Filter") && operands.size() == 1) return condition(operands.get(0), attrs, srs, params);
    if (operator.equals("Not") && operands.size() == 1)
      return "NOT (" + condition(operands.get(0), attrs, srs, params) + ")";
    // And and Or join every operand with the upper-cased operator inside parentheses, so And over
    // a and b gives (a AND b).
    if ((operator.equals("And") || operator.equals("Or")) && !operands.isEmpty()) {
      List<String> conditions = new ArrayList<>();
      for (Element operand : operands) conditions.add(condition(operand, attrs, srs, params));
      return "(" + String.join(" " + operator.toUpperCase() + " ", conditions) + ")";
    }
    if (operator.equals("BBOX")) {
      // The envelope is the last child. A preceding child names the geometry property; otherwise
      // the first attribute whose type starts with gml: is used.
      Element envelope = operands.get(operands.size() - 1);
      Hashtable geometryAttribute = operands.size() > 1 ? findAttribute(attrs, text(operands.get(0)), true) : null;
      for (Object attribute : attrs)
        if (geometryAttribute == null &&
            ((String) ((Hashtable) attribute).get(CacheConstants.ATTRTYPE)).startsWith("gml:"))
          geometryAttribute = (Hashtable) attribute;
      String srsName = envelope.hasAttribute("srsName") ? envelope.getAttribute("srsName") : srs;
      // The SRID is the trailing digits of srsName, so EPSG:4326 gives 4326, and a name not ending
      // in digits makes Integer.valueOf throw NumberFormatException. It is bound before the
      // corners to match the ? order. Without any srsName the SQL writes null instead.
      if (srsName != null) params.add(Integer.valueOf(srsName.replaceAll(".*?(\\d+)$", "$1")));
      for (String corner : new String[] {"lowerCorner", "upperCorner"}) {
        // Only the first two ordinates of each corner are used, giving the lower and upper corners
        // of a 2D rectangle, element type 1003 with interpretation 3.
        String[] cornerOrdinates = text(childElements(envelope, GML, corner).get(0)).split("\\s+");
        params.add(Double.valueOf(cornerOrdinates[0]));
        params.add(Double.valueOf(cornerOrdinates[1]));
      }
      // Oracle Spatial's sdo_filter compared with 'TRUE' selects rows whose geometry may interact
      // with the box.
      return "sdo_filter(" + columnName(geometryAttribute) + ", sdo_geometry(2003, " + (srsName == null ? "null" : "?") +
             ", null, sdo_elem_info_array(1,1003,3), sdo_ordinate_array(?,?,?,?))) = 'TRUE'";
    }
    // Converts the OGC pattern to SQL LIKE with a backslash escape. Wild and single characters
    // become % and _, while literal %, _ and backslash are escaped. With wildCard *, singleChar .
    // and escapeChar !, the pattern a*b!*c. becomes a%b*c_. Only the first character of each
    // attribute counts, and an absent attribute reads as empty and never matches.
    if (operator.equals("PropertyIsLike")) {
      String wildCard = operation.getAttribute("wildCard"), singleChar = operation.getAttribute("singleChar"),
          escapeChar = operation.getAttribute("escapeChar"), literal = text(operands.get(1));
      StringBuilder pattern = new StringBuilder();
      for (int i = 0; i < literal.length(); i++) {
        char character = literal.charAt(i);
        // A trailing escape character has nothing to escape and is treated as an ordinary
        // character.
        boolean escaped = escapeChar.indexOf(character) == 0 && i + 1 < literal.length();
        if (escaped) character = literal.charAt(++i);
        pattern.append(!escaped && wildCard.indexOf(character) == 0 ? "%" :
                       !escaped && singleChar.indexOf(character) == 0 ? "_" :
                       "%_\\".indexOf(character) >= 0 ? "\\" + character : String.valueOf(character));
      }
      params.add(pattern.toString());
      // The first operand names the property and the second holds the literal.
      return columnName(findAttribute(attrs, text(operands.get(0)), true)) + " LIKE ? ESCAPE '\\'";
    }
    // Binary comparisons bind the literal as a string, so PropertyIsLessThan on a property and 5
    // gives COL < ? with the string 5 bound.
    for (String[] comparison : OPS)
      if (comparison[0].equals(operator) && operands.size() == 2) {
        String column = columnName(findAttribute(attrs, text(operands.get(0)), true));
        params.add(text(operands.get(1)));
        return column + comparison[1] + "?";
      }
    throw new OptionNotSupportedException(messages.getString("WFS-1004") + operator, operator, SRC, null);
  }

  /**
   * Writes geometry types 1 to 3 as gml:Point, gml:LineString or gml:Polygon, and returns without
   * output for any other type. srsName is the query's srs or EPSG: plus the geometry's SRID.
   */
  private static void appendGeometry(Element parent, JGeometry geometry, String srs) {
    int geometryType = geometry.getType(), dimensions = geometry.getDimensions();
    int[] elemInfo = geometry.getElemInfo();
    double[] ordinates = geometry.getOrdinatesArray();
    if (geometryType < 1 || geometryType > 3) return;
    Element geometryElement = add(parent, GML,
        geometryType == 1 ? "gml:Point" : geometryType == 2 ? "gml:LineString" : "gml:Polygon", null);
    geometryElement.setAttribute("srsName", srs != null ? srs : "EPSG:" + geometry.getSRID());
    // Points and lines put all ordinates into one pos or posList. Polygons write one LinearRing
    // per element info triple: interior for 2003, exterior otherwise, each spanning from its
    // 1-based offset to the next triple's offset.
    if (geometryType < 3)
      setPositions(add(geometryElement, GML, geometryType == 1 ? "gml:pos" : "gml:posList", null), ordinates, 0,
          ordinates.length, dimensions);
    else
      for (int i = 0; i < elemInfo.length; i += 3)
        setPositions(add(add(add(geometryElement, GML, elemInfo[i + 1] == 2003 ? "gml:interior" : "gml:exterior", null),
                             GML, "gml:LinearRing", null), GML, "gml:posList", null),
            ordinates, elemInfo[i] - 1, i + 3 < elemInfo.length ? elemInfo[i + 3] - 1 : ordinates.length, dimensions);
  }

  private static void setPositions(Element positions, double[] ordinates, int from, int to, int dimensions) {
    // srsDimension tells readers how to group the flat list: 2D ordinates 1,2,3,4 give 1.0 2.0 3.0
    // 4.0 with srsDimension 2.
    positions.setAttribute("srsDimension", String.valueOf(dimensions));
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < to; i++) sb.append(i > from ? " " : "").append(ordinates[i]);
    positions.setTextContent(sb.toString());
  }

  private static Hashtable findAttribute(ArrayList attrs, String propertyName, boolean required)
      throws InvalidParameterValueException {
    // Matches by local name, ignoring prefixes on both sides, so app:name and name both find an
    // attribute named name. Returns the first match, null when the match is not required, and
    // otherwise throws WFS-1003.
    String localName = propertyName.substring(propertyName.lastIndexOf(':') + 1);
    for (Object attribute : attrs) {
      String attrName = (String) ((Hashtable) attribute).get(CacheConstants.ATTRNAME);
      if (attrName.substring(attrName.lastIndexOf(':') + 1).equals(localName)) return (Hashtable) attribute;
    }
    if (!required) return null;
    throw new InvalidParameterValueException(messages.getString("WFS-1003") + propertyName, "PropertyName", SRC, null);
  }

  private static String columnName(Hashtable attribute) {
    // The cached column name is written into the SQL text as is.
    return (String) attribute.get(CacheConstants.COLUMNNAME);
  }

  private static String text(Element element) {
    return element.getTextContent().trim();
  }

  /**
   * Lists direct element children in order. A null name matches every element child regardless of
   * namespace; otherwise both namespace and local name must match.
   */
  private static List<Element> childElements(Element parent, String ns, String name) {
    List<Element> children = new ArrayList<>();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
      if (child instanceof Element &&
          (name == null || name.equals(child.getLocalName()) && ns.equals(child.getNamespaceURI())))
        children.add((Element) child);
    return children;
  }
}
