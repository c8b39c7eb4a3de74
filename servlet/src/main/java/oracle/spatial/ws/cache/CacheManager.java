/*
 * Reads four MDSYS tables once, in the constructor, through one Statement: feature types first,
 * then attributes, XMLType column infos and shared XSDs. The attribute and XML column queries find
 * type names through the id-to-name map filled by the first query. Types are keyed by a full name
 * of namespace URL, ':' and type name, and stored XML text is parsed into documents up front. The
 * getters hand out the live tables; getftRefXSD returns a deep copy.
 */
package oracle.spatial.ws.cache;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/** The WFS feature types, their attributes, XMLType column schemas and shared XSDs, read from the MDSYS tables. */
public class CacheManager {
  private static final Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
  /**
   * Hashtable rejects null values, hence putIfSet for nullable columns; a key missing from a
   * per-type table means its column was null.
   */
  private final Hashtable ftIdNameMap = new Hashtable(), featureTypeTable = new Hashtable(),
      featureTypeAttrs = new Hashtable(), xmlTypeInfoHt = new Hashtable(), tableNames = new Hashtable(),
      xsdRefs = new Hashtable(), refXSDs = new Hashtable();
  /**
   * Full names of types whose DOCBASED column is 1; being a list, each lookup scans it.
   */
  private final ArrayList docBased = new ArrayList();

  public CacheManager(Connection conn) throws Exception {
    try (Statement st = conn.createStatement()) {
      ResultSet rs = st.executeQuery("select featureTypeId, featureTypeName, NAMESPACEURL, NAMESPACEPREFIX, FEATUREDESC, "
          + "DESCRIBEFEATURETYPE, LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS, DATAPOINTER, DOCBASED, XSDREF "
          + "from MDSYS.WFS_FeatureType$");
      while (rs.next()) {
        Integer id = rs.getInt(1);
        String name = rs.getString(3) + ":" + rs.getString(2);
        Hashtable ht = new Hashtable();
        ht.put(CacheConstants.FEATURETYPEID, id);
        ht.put(CacheConstants.NAMESPACEURL, rs.getString(3));
        ht.put(CacheConstants.NAMESPACEPREFIX, rs.getString(4));
        putIfSet(ht, CacheConstants.FEATUREDESC, parse(rs.getString(5)));
        putIfSet(ht, CacheConstants.DESCRIBEFEATURETYPE, parse(rs.getString(6)));
        putIfSet(ht, CacheConstants.LASTDESCRIBEFEATURETYPEGENTS, rs.getTimestamp(7));
        putIfSet(ht, CacheConstants.LASTFEATUREUPDATETS, rs.getTimestamp(8));
        putIfSet(tableNames, name, rs.getString(9));
        if (rs.getInt(10) == 1)
          docBased.add(name);
        putIfSet(xsdRefs, name, rs.getString(11));
        ftIdNameMap.put(id, name);
        featureTypeTable.put(name, ht);
        // Every type gets an attribute list, even with no attribute rows, so a lookup by full name
        // finds a list.
        featureTypeAttrs.put(name, new ArrayList());
      }
      // Re-executing the Statement closes the previous ResultSet; the ordering appends each type's
      // attributes in attrNo order. Each row's featureTypeId must be one read above, else the list
      // lookup yields null and the add throws.
      rs = st.executeQuery("select featureTypeId, ATTRNAME, COLUMNNAME, ATTRTYPE from MDSYS.WFS_FeatureTypeAttrs$ "
          + "order by featureTypeId, attrNo");
      while (rs.next()) {
        Hashtable attr = new Hashtable();
        attr.put(CacheConstants.ATTRNAME, rs.getString(2));
        attr.put(CacheConstants.COLUMNNAME, rs.getString(3));
        attr.put(CacheConstants.ATTRTYPE, rs.getString(4));
        ((ArrayList) featureTypeAttrs.get(ftIdNameMap.get(rs.getInt(1)))).add(attr);
      }
      rs = st.executeQuery("select id, featureTypeId, COLUMNNAME, OBJPATHINFO, xsdDesc, xsdWrapperDesc "
          + "from MDSYS.WFS_FeatureTypeXMLCOLINFO$");
      while (rs.next()) {
        Hashtable ht = new Hashtable();
        ht.put(CacheConstants.FEATURETYPEID, rs.getInt(2));
        // The owning type's namespace URL, cut from its full name; the type must have been read by
        // the first query.
        ht.put(CacheConstants.NAMESPACEURL, getNsUrlSegment((String) ftIdNameMap.get(rs.getInt(2))));
        ht.put(CacheConstants.COLUMNNAME, rs.getString(3));
        // A comma list such as "a,b" becomes [a, b], copied into an ArrayList so it can grow.
        if (rs.getString(4) != null)
          ht.put(CacheConstants.OBJPATHINFO, new ArrayList(Arrays.asList(rs.getString(4).split(","))));
        putIfSet(ht, "xmlTypeXsd", parse(rs.getString(5)));
        putIfSet(ht, "xmlTypeWrapperXsd", parse(rs.getString(6)));
        xmlTypeInfoHt.put(rs.getInt(1), ht);
      }
      rs = st.executeQuery("select XSDREF, XSD from MDSYS.WFS_SharedXSD$");
      while (rs.next())
        refXSDs.put(rs.getString(1), parse(rs.getString(2)));
    }
  }

  private static void putIfSet(Hashtable ht, Object key, Object value) {
    if (value != null)
      ht.put(key, value);
  }

  /**
   * Null text gives null, which putIfSet then leaves out; otherwise a fresh DOMParser builds the
   * document, and malformed XML aborts the constructor.
   */
  public static XMLDocument parse(String xml) throws Exception {
    if (xml == null)
      return null;
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader(xml));
    return parser.getDocument();
  }

  public Hashtable getFtIdNameMap() { return ftIdNameMap; }
  public Hashtable getFeatureTypeTable() { return featureTypeTable; }
  public Hashtable getFeatureTypeAttrs() { return featureTypeAttrs; }
  public Hashtable getXMLTypeInfoHt() { return xmlTypeInfoHt; }
  public String getFeatureTableName(String fullName) { return (String) tableNames.get(fullName); }
  public boolean isDocBasedFeatureType(String fullName) { return docBased.contains(fullName); }
  public String getftXSDRef(String fullName) { return (String) xsdRefs.get(fullName); }

  /** A copy of the shared XSD, since callers prune it in place. */
  public XMLDocument getftRefXSD(String ref) {
    return (XMLDocument) ((XMLDocument) refXSDs.get(ref)).cloneNode(true);
  }

  public String getNameSegment(String fullName) {
    return fullName.substring(fullName.lastIndexOf(':') + 1);
  }

  public static String getNsUrlSegment(String fullName) {
    return fullName.substring(0, fullName.lastIndexOf(':'));
  }

  public void printTable() {
    logger.debug("feature types: " + ftIdNameMap + "; attributes: " + featureTypeAttrs + "; tables: " + tableNames);
  }
}
