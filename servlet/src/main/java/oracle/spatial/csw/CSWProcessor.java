/*
 * Answers CSW GetRecordById requests. It collects the requested ids and element set name, fetches
 * each record from the result cache or MDSYS.CSW_Record$, and returns a GetRecordByIdResponse
 * holding either full records or brief or summary copies trimmed to fixed element lists. It also
 * loads the exception message bundle read by getExceptionCode and forwards schema pruning to the
 * WFS helper.
 */
package oracle.spatial.csw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import oracle.spatial.wfs.DescribeFeatureTypeProcess;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CSWProcessor {
  static ResourceBundle messages;
  private static final String CSW = CSWCacheManager.CSW_URL, DC = "http://purl.org/dc/elements/1.1/";
  /**
   * Entries are namespace url and local name joined with no separator, matching how children are
   * tested below. A summary keeps elements from both lists.
   */
  private static final List<String> BRIEF =
      List.of(DC + "identifier", DC + "title", DC + "type", CSWConstants.OWS_URL + "BoundingBox");
  private static final List<String> SUMMARY =
      List.of(DC + "subject", DC + "format", "http://purl.org/dc/terms/modified", "http://purl.org/dc/terms/abstract");

  /**
   * Synchronized and lazy, so the bundle is loaded once even under concurrent calls.
   */
  public static synchronized void loadExceptionMessageBundle() {
    if (messages == null)
      messages = ResourceBundle.getBundle("oracle.spatial.csw.CSWExceptionMessages");
  }

  public static String getExceptionCode(String code) {
    // messages stays null until loadExceptionMessageBundle has run, so call that first.
    return messages.getString(code);
  }

  public static String getNameSegment(String fullName) {
    // Returns the text after the last colon, or the whole string when there is none: ns:Rec gives
    // Rec.
    return fullName.substring(fullName.lastIndexOf(':') + 1);
  }

  public static void removeRedundantXSDElements(Document xsd, ArrayList names) throws Exception {
    DescribeFeatureTypeProcess.removeRedundantXSDElements(xsd, names);
  }

  public static XMLElement processCSWRequest(XMLElement request, Connection conn, Connection adminConn,
                                            CSWCacheManager cacheMgr, CSWResultSetCache resultsCache,
                                            String multbind, String inputSchema, String outputSchema)
      throws Exception {
    // Only GetRecordById in the CSW namespace is handled, and any other request throws.
    if (!CSW.equals(request.getNamespaceURI()) || !"GetRecordById".equals(request.getLocalName()))
      throw new Exception("Unsupported CSW request " + request.getNodeName());
    ArrayList<String> ids = new ArrayList<>();
    String elementSetName = "full";
    // Only direct CSW-namespace children are read. Each Id adds an entry, duplicates included, and
    // a later ElementSetName overrides an earlier one, with full as the default.
    for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && CSW.equals(n.getNamespaceURI())) {
        if ("Id".equals(n.getLocalName())) ids.add(n.getTextContent().trim());
        else if ("ElementSetName".equals(n.getLocalName())) elementSetName = n.getTextContent().trim();
      }
    // matches requires the whole string to match, so values such as Brief or full2 are rejected.
    if (!elementSetName.matches("brief|summary|full"))
      throw new Exception("Invalid ElementSetName " + elementSetName);
    XMLDocument doc = new XMLDocument();
    XMLElement root = (XMLElement) doc.createElementNS(CSW, "csw:GetRecordByIdResponse");
    doc.appendChild(root);
    for (String id : ids) {
      Element rec = getRecord(id, conn, resultsCache);
      // Ids with no stored record are skipped, so the response may hold fewer records than ids, or
      // none.
      if (rec == null) continue;
      if (elementSetName.equals("full")) {
        // importNode copies the record, so the cached document is not changed by the response.
        root.appendChild(doc.importNode(rec, true));
        continue;
      }
      // Trimmed records hold copies of only the matching top-level children, kept in their stored
      // order.
      Element trimmed =
          doc.createElementNS(CSW, elementSetName.equals("brief") ? "csw:BriefRecord" : "csw:SummaryRecord");
      root.appendChild(trimmed);
      for (Node n = rec.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element && (BRIEF.contains(n.getNamespaceURI() + n.getLocalName())
            || elementSetName.equals("summary") && SUMMARY.contains(n.getNamespaceURI() + n.getLocalName())))
          trimmed.appendChild(doc.importNode(n, true));
    }
    return root;
  }

  /**
   * Looks in the result cache first. On a miss it reads RECORD by id through a bound parameter,
   * parses it and caches the document, so later requests for that id skip the database. Returns
   * null and caches nothing when no row matches.
   */
  private static Element getRecord(String id, Connection conn, CSWResultSetCache resultsCache) throws Exception {
    // A null cache turns caching off.
    XMLDocument rec = resultsCache == null ? null : resultsCache.get(id);
    if (rec == null) {
      try (PreparedStatement ps = conn.prepareStatement("SELECT RECORD FROM MDSYS.CSW_Record$ WHERE recordId = ?")) {
        ps.setString(1, id);
        ResultSet rs = ps.executeQuery();
        if (!rs.next()) return null;
        rec = CacheManager.parse(rs.getString(1));
      }
      if (resultsCache != null) resultsCache.put(id, rec);
    }
    return rec.getDocumentElement();
  }
}
