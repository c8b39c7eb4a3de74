/*
 * Shared string constants: keys, each spelled as its own name, that CacheManager uses in its
 * per-feature-type and per-attribute tables, three namespace URIs and two prefixes, plus a name
 * length limit of 3 × (128 + 2 quotes) + 2 dots = 392 characters.
 */
package oracle.spatial.ws.cache;

/** Keys of the WFS cache tables and common namespace constants. */
public class CacheConstants {
  public static final String FEATURETYPEID = "FEATURETYPEID";
  public static final String NAMESPACEURL = "NAMESPACEURL";
  public static final String NAMESPACEPREFIX = "NAMESPACEPREFIX";
  public static final String FEATUREDESC = "FEATUREDESC";
  public static final String DESCRIBEFEATURETYPE = "DESCRIBEFEATURETYPE";
  public static final String LASTDESCRIBEFEATURETYPEGENTS = "LASTDESCRIBEFEATURETYPEGENTS";
  public static final String LASTFEATUREUPDATETS = "LASTFEATUREUPDATETS";
  public static final String ATTRNAME = "ATTRNAME";
  public static final String COLUMNNAME = "COLUMNNAME";
  public static final String ATTRTYPE = "ATTRTYPE";
  public static final String OBJPATHINFO = "OBJPATHINFO";
  public static final String OGC_URL = "http://www.opengis.net/ogc";
  public static final String XSI_URL = "http://www.w3.org/2001/XMLSchema-instance";
  public static final String GML_URL = "http://www.opengis.net/gml";
  /**
   * Prefixes for qualified names: XMLNS + "gml" gives "xmlns:gml", XSI + "schemaLocation" gives
   * "xsi:schemaLocation".
   */
  public static final String XMLNS = "xmlns:";
  public static final String XSI = "xsi:";
  /** "schema"."table"."object" with identifiers of up to 128 characters. */
  public static final int fullyQualifiedSchemaNameTableNameObjNameMaxLen = 3 * 130 + 2;
}
