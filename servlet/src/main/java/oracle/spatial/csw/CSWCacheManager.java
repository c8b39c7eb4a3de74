/*
 * Reads CSW record type metadata and shared schemas from MDSYS.CSW_RecordType$ and
 * MDSYS.CSW_SharedXSD$ once, at construction, into three in-memory tables, and afterwards answers
 * only from them. Record types are keyed by a full name of namespace url, colon and type name, and
 * rtIdRtNameMap links each record type id to that key. The capabilities builder lists types in id
 * order, and the XSD getters resolve a type's XSDREF to a parsed shared schema.
 */
package oracle.spatial.csw;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.TreeMap;

import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CSWCacheManager {
  static final String CSW_URL = "http://www.opengis.net/cat/csw";
  private static final String XLINK_URL = "http://www.w3.org/1999/xlink";
  private static final String OGC_URL = "http://www.opengis.net/ogc";

  private final Hashtable<String, String> rtIdRtNameMap = new Hashtable<>();
  private final Hashtable<String, Hashtable<String, Object>> typeInfo = new Hashtable<>();
  private final Hashtable<String, XMLDocument> refXSDs = new Hashtable<>();

  /**
   * Both queries share one statement, and executing the second closes the first result set, so the
   * record type loop must finish first. Any SQL or parse failure propagates and no manager is
   * built.
   */
  CSWCacheManager(Connection conn) throws Exception {
    try (Statement st = conn.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT recordTypeId, typeName, NAMESPACEURL, NAMESPACEPREFIX, "
          + "DESCRIBERECORDTYPE, XSDREF FROM MDSYS.CSW_RecordType$");
      while (rs.next()) {
        // Example: namespace ns and type Rec give the key ns:Rec. A null url column puts the text
        // null into the key.
        String full = rs.getString(3) + ":" + rs.getString(2);
        Hashtable<String, Object> info = new Hashtable<>();
        info.put("NAMESPACEPREFIX", rs.getString(4));
        String xsd = rs.getString(5), ref = rs.getString(6);
        // Hashtable rejects null values, hence the checks. Readers of typeInfo must expect the
        // describe schema and XSDREF keys to be absent.
        if (xsd != null) info.put(CSWConstants.DESCRIBERECORDTYPE, CacheManager.parse(xsd));
        if (ref != null) info.put("XSDREF", ref);
        // Ids are stored as strings, and a second type with the same full name overwrites the
        // first one's info.
        rtIdRtNameMap.put(String.valueOf(rs.getInt(1)), full);
        typeInfo.put(full, info);
      }
      // Shared schemas are keyed by the same XSDREF value that a record type's XSDREF column
      // holds, which getrtRefXSD uses to look them up.
      rs = st.executeQuery("SELECT XSDREF, XSD FROM MDSYS.CSW_SharedXSD$");
      while (rs.next()) refXSDs.put(rs.getString(1), CacheManager.parse(rs.getString(2)));
    }
  }

  /**
   * Builds a CSW 2.0.0 Capabilities document that advertises GetCapabilities and GetRecordById at
   * the given GET and POST URLs, with one TypeName Value per record type.
   */
  public XMLDocument computeCSWCapabilities(Connection conn, String getURL, String postURL) throws Exception {
    XMLDocument doc = new XMLDocument();
    Element root = doc.createElementNS(CSW_URL, "csw:Capabilities");
    doc.appendChild(root);
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows", CSWConstants.OWS_URL);
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc", OGC_URL);
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xlink", XLINK_URL);
    root.setAttribute("version", "2.0.0");
    Element serviceIdentification = ows(root, "ServiceIdentification", null);
    ows(serviceIdentification, "Title", "Catalogue Service");
    ows(serviceIdentification, "ServiceType", "CSW");
    ows(serviceIdentification, "ServiceTypeVersion", "2.0.0");
    ows(ows(root, "ServiceProvider", null), "ProviderName", "Spatial Web Services");
    Element om = ows(root, "OperationsMetadata", null);
    for (String op : new String[] {"GetCapabilities", "GetRecordById"}) {
      Element operation = ows(om, "Operation", null);
      operation.setAttribute("name", op);
      Element http = ows(ows(operation, "DCP", null), "HTTP", null);
      ows(http, "Get", null).setAttributeNS(XLINK_URL, "xlink:href", getURL);
      ows(http, "Post", null).setAttributeNS(XLINK_URL, "xlink:href", postURL);
    }
    Element parameter = ows(om, "Parameter", null);
    parameter.setAttribute("name", "TypeName");
    // The TreeMap sorts by the id strings, so ordering is lexicographic: id 10 comes before id 9.
    for (String full : new TreeMap<>(rtIdRtNameMap).values())
      ows(parameter, "Value", typeInfo.get(full).get("NAMESPACEPREFIX") + ":" + CSWProcessor.getNameSegment(full));
    Element fc = doc.createElementNS(OGC_URL, "ogc:Filter_Capabilities");
    root.appendChild(fc);
    fc.appendChild(doc.createElementNS(OGC_URL, "ogc:Spatial_Capabilities"));
    fc.appendChild(doc.createElementNS(OGC_URL, "ogc:Scalar_Capabilities"));
    return doc;
  }

  /**
   * Appends an ows-prefixed element in the OWS namespace under parent, passing text through to
   * WFSUtil.add, and returns the new element so calls can nest.
   */
  private static Element ows(Element parent, String name, String text) {
    return WFSUtil.add(parent, CSWConstants.OWS_URL, "ows:" + name, text);
  }

  public Hashtable getRtIdRtNameMap() {
    // Returns the live table, so changes made by a caller affect this manager.
    return rtIdRtNameMap;
  }

  public String getrtXSDRef(String fullName) {
    Hashtable info = typeInfo.get(fullName);
    return info == null ? null : (String) info.get("XSDREF");
  }

  public Document getrtRefXSD(String ref) {
    XMLDocument xsd = refXSDs.get(ref);
    // A deep clone is returned so callers can prune it, for example with
    // removeRedundantXSDElements, without altering the cached schema. An unknown reference gives
    // null.
    return xsd == null ? null : (Document) xsd.cloneNode(true);
  }

  public Hashtable getTypeInfo() {
    // Returns the live table. Each value maps NAMESPACEPREFIX and, when present,
    // DESCRIBERECORDTYPE and XSDREF.
    return typeInfo;
  }
}
