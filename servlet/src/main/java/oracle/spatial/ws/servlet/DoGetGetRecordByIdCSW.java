package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.csw.CSWCacheManager;
import oracle.spatial.csw.CSWConstants;
import oracle.spatial.csw.CSWProcessor;
import oracle.spatial.csw.CSWResultSetCache;
import oracle.spatial.util.Logger;
import oracle.spatial.wcs.util.Util;
import oracle.spatial.ws.svrproxy.SdoWsXmlServlet;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Turns a CSW GetRecordById KVP Get request into the equivalent XML request document and runs it
 * through CSWProcessor.
 */
public class DoGetGetRecordByIdCSW {

  private static Logger logger =
    Logger.getLogger("oracle.spatial.ws.servlet.DoGetGetRecordByIdCSW");

  // invariant GetRecordById parameter name strings
  public static final String ID = "ID";
  public static final String ELEMENTSETNAME = "ELEMENTSETNAME";
  public static final String OUTPUTFORMAT = "OUTPUTFORMAT";
  public static final String OUTPUTSCHEMA = "OUTPUTSCHEMA";

  public DoGetGetRecordByIdCSW() {
  }

  public static XMLDocument doGetGetRecordByIdCSW(Connection connection,
                                                  HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  String multbind,
                                                  String inputSchema,
                                                  String outputSchema,
                                                  String service,
                                                  String version,
                                                  CSWCacheManager manager,
                                                  CSWResultSetCache resultsCache)
    throws ServletException, IOException, SQLException,
           IllegalArgumentException, Exception {
    Map requestMap = request.getParameterMap();
    // getParameterMap yields a Map, so this check only rejects a null map.
    if (!(requestMap instanceof Map)) {
      throw new IllegalArgumentException();
    }

    // Set the response output format ie csv, xml, ....
    String outputFormat = Util.getValue(requestMap, OUTPUTFORMAT);
    // The header uses OUTPUTFORMAT as read. The '%' decoding happens only in the overload below,
    // for the request document.
    setResponseContentType(response, outputFormat, version);

    return
        doGetGetRecordByIdCSW(connection, requestMap, multbind, inputSchema, outputSchema,
                              service, version, manager, resultsCache);
  }


  /**
   * Process the CSW 2 GetRecordById request.
   * @param connection       a valid Connection object for the current session
   * @param requestMap       Map object containing the request arguments
   * @param service          the service type string
   * @param version          the version string
   * @param manager          a valid CSWCacheManager object
   * @param resultsCache     a valid CSWResultSetCache object or null if caching is disabled
   * @return an XMLDocument representing a CSW 2-compliant GetRecordById response
   * to the Get request
   */
  public static XMLDocument doGetGetRecordByIdCSW(Connection connection,
                                                  Map<String, String[]> requestMap,
                                                  String multbind,
                                                  String inputSchema,
                                                  String outputSchema,
                                                  String service,
                                                  String version,
                                                  CSWCacheManager manager,
                                                  CSWResultSetCache resultsCache)
    throws ServletException, IOException, SQLException, Exception {
    XMLElement root = null;
    XMLDocument response = null;
    ArrayList<String> myids = null;

    // Get the id
    String id = Util.getValue(requestMap, ID);
    myids = new ArrayList<String>();
    if (id != null) {
        // Because the request can have special characters, the string needs to be decoded
        if (id.contains("%")) {
            id = URLDecoder.decode(id, "UTF-8");
        }

        logger.finest("Id: " + id);
        if (id.indexOf(",") > -1) {
            // The id parameter has multiple ids
            StringTokenizer st = new StringTokenizer(id, ",");
            while (st.hasMoreTokens()) {
              myids.add(st.nextToken());
            }
        } else {
            myids.add(id);
        }
    }

    // Get the output format
    String outputFormat = Util.getValue(requestMap, OUTPUTFORMAT);
    if (outputFormat != null && outputFormat.contains("%")) {
        outputFormat = URLDecoder.decode(outputFormat, "UTF-8");
    }

    // Get the element set name
    String elementSetName = Util.getValue(requestMap, ELEMENTSETNAME);
    if (elementSetName != null && elementSetName.contains("%")) {
        elementSetName = URLDecoder.decode(elementSetName, "UTF-8");
    }

    // Get the output schema
    String outSchema = Util.getValue(requestMap, OUTPUTSCHEMA);
    if (outSchema != null && outSchema.contains("%")) {
        outSchema = URLDecoder.decode(outSchema, "UTF-8");
    }

    // Create the GetRecordById XML request document from the parameters
    root = createXMLRequest(connection, myids, outputFormat, elementSetName, outSchema,
                            service, version, manager, resultsCache);

    // Execute the query
    response = (XMLDocument)CSWProcessor.processCSWRequest(root,
                                                           connection,
                                                           connection,
                                                           manager, resultsCache, multbind, inputSchema, outputSchema).getOwnerDocument();
    return response;
  }

  /**
   * Builds the request as text and parses it. Every request value is escaped first, so quotes, '<'
   * or '&' cannot change the document structure. A parse failure is thrown to the caller.
   */
  private static XMLElement createXMLRequest(Connection connection,
                                            ArrayList myids,
                                            String outputFormat,
                                            String elementSetName,
                                            String outSchema,
                                            String svce,
                                            String vers,
                                            CSWCacheManager manager,
                                            CSWResultSetCache resultsCache)
    throws ServletException, IOException, SQLException, Exception {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding = \"UTF-8\"?>\n" +
              "<csw:GetRecordById " + "\n" + "  service=\"" + escapeXml(svce) + "\"" + "\n" +
              "  version=\"" + escapeXml(vers) + "\"" + "\n");

    // Output format
    if (outputFormat != null) {
      sb.append("  outputFormat=\"" + escapeXml(outputFormat) + "\"" + "\n");
    } else {
      // Default output format is text/xml
      sb.append("  outputFormat=\"text/xml\"" + "\n");
    }

    // Output schema
    if (outSchema != null) {
      sb.append("  outputSchema=\"" + escapeXml(outSchema) + "\"" + "\n");
    }

    // Namespaces
    sb.append("  xmlns:csw=\"http://www.opengis.net/cat/csw\"" + "\n" +
              "  xmlns:ogc=\"http://www.opengis.net/ogc\"" + "\n" +
              ">" + "\n");

    // Id values
    if (myids.size() > 0) {
      for (int k = 0; k < myids.size(); k++) {
        String id = (String)myids.get(k);
        sb.append("  <csw:Id>" + escapeXml(id) + "</csw:Id>\n");
      }
    }

    // Element set name
    if (elementSetName != null) {
      sb.append("<csw:ElementSetName>" + escapeXml(elementSetName) +
                "</csw:ElementSetName>\n");
    }

    sb.append("</csw:GetRecordById>");

    String xmlRequest = sb.toString();
    logger.finest("The converted CSW GetRecordById POST XML request: " +
                  xmlRequest);

    XMLDocument requestDoc = null;
    DOMParser parser = new DOMParser();
    Reader r = null;
    try {
      r = new StringReader(xmlRequest);
      parser.setErrorStream(System.err);
      // non-validating
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);
      parser.parse(r);
      requestDoc = parser.getDocument();

      // Set the schema location of the request
      XMLElement elem = (XMLElement)SdoWsXmlServlet.getFirstRealChildNode(requestDoc);
      // This attribute is set through DOM after parsing, so vers needs no escaping here.
      elem.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                          CSWConstants.XSI + CSWConstants.SCHEMALOCATION,
                          "http://www.opengis.net/cat/csw/" + vers +
                          " ../../../csw/" + vers + "/CSW-discovery.xsd");
      return elem;
    } catch (Exception e) {
      logger.debug("error " + e.getMessage());
      e.printStackTrace();
      throw e;
    } finally {
      try {
        r.close();
      } catch (Exception ignoredExc) {
      }
    }
  }

  // Escapes XML special characters of a request value
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    // "&" is replaced first so the entities added by the later replacements are not escaped again;
    // for example, a"b&c becomes a&quot;b&amp;c.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
  }

  private static void setResponseContentType(HttpServletResponse response,
                                      String outputFormat,
                                      String version) {
    // Without OUTPUTFORMAT, only 2.0.0 and 2.0.2 get text/xml, and other versions leave the type
    // unset. The request document still defaults its outputFormat to text/xml.
    if (outputFormat == null) {
      if ("2.0.0".equals(version)) {
        response.setContentType("text/xml");
      } else if ("2.0.2".equals(version)) {
        response.setContentType("text/xml");
      }
    } else {
      response.setContentType(outputFormat);
    }
  }

}
