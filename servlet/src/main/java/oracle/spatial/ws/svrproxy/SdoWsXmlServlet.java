/*
 * Parses the POSTed XML body and dispatches on the root element's namespace: WFS requests run on a
 * fresh WFS admin connection and the loaded WFS cache, CSW requests on the CSW cache and its kept
 * connection, loaded on first use. Any failure becomes an exception report element, and whichever
 * element results is printed to the response as UTF-8 XML.
 */
package oracle.spatial.ws.svrproxy;

import java.io.IOException;
import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.spatial.csw.CSWCacheLoader;
import oracle.spatial.csw.CSWProcessor;
import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.ows.exception.OperationNotSupportedException;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.servlet.CSWServlet;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Answers an XML request POSTed to the XML-interface servlets: WFS or CSW, by the root element's namespace. */
public class SdoWsXmlServlet {
  private static final Logger logger = Logger.getLogger("oracle.spatial.ws.svrproxy.SdoWsXmlServlet");
  private static final String WFS_NS = "http://www.opengis.net/wfs", CSW_NS = "http://www.opengis.net/cat/csw";

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    request.setCharacterEncoding("UTF-8");
    // Content type and encoding are set before getOutputStream is used at the end, since they must
    // precede the body.
    response.setContentType("text/xml");
    response.setCharacterEncoding("UTF-8");
    // Declared outside the try so the catch can choose the report format; it stays null when
    // parsing fails, so a malformed body gets the WFS-style report.
    String ns = null;
    Connection wfsConn = null;
    XMLElement result;
    try {
      DOMParser parser = new DOMParser();
      parser.parse(request.getInputStream());
      XMLElement root = (XMLElement) getFirstRealChildNode(parser.getDocument());
      ns = root.getNamespaceURI();
      // XML-interface settings, so the POST pattern follows the servlet path: xmlcswservlet or
      // xmlwfsservlet.
      Hashtable ht = WSProperties.getProperties(request, true);
      String prefix = (String) ht.get("SERVICE_URI_PREFIX"), post = (String) ht.get("SERVICE_URI_PATTERN");
      if (WFS_NS.equals(ns)) {
        WFSProcessor.loadExceptionMessageBundle();
        // Opened per request and closed in the finally block; the CSW connection is not closed
        // here.
        wfsConn = JDBCAdapter.getOracleConnection(CacheLoader.getConnection(
            (DataSource) new InitialContext().lookup(WSProperties.getProperty("WFS_ADMIN_CONN_NAME"))));
        // The same connection fills both connection parameters; the cache is whatever loadCache
        // stored under WFS_CACHE_ID, or null if it has not run.
        result = WFSProcessor.processWFSRequest(root, wfsConn, wfsConn,
            CacheLoader.getCache(WSProperties.getProperty("WFS_CACHE_ID")), prefix, (String) ht.get("WFS_GET_URI_PATTERN"), post);
      } else if (CSW_NS.equals(ns)) {
        CSWProcessor.loadExceptionMessageBundle();
        String cacheId = WSProperties.getProperty("CSW_CACHE_ID");
        Connection conn;
        // as CSWServlet.doGet: the cache is loaded with the admin connection on first use and keeps it
        synchronized (CSWServlet.class) {
        CSWServlet.cm = CSWCacheLoader.getCache(cacheId);
        // A missing cache is loaded through a new connection from the CSW admin DataSource;
        // otherwise the connection the cache already holds is reused.
        if (CSWServlet.cm == null) {
          conn = JDBCAdapter.getOracleConnection(CacheLoader.getConnection(
              (DataSource) new InitialContext().lookup(WSProperties.getProperty("CSW_ADMIN_CONN_NAME"))));
          CSWCacheLoader.load(cacheId, conn);
          CSWServlet.cm = CSWCacheLoader.getCache(cacheId);
          CSWServlet.cswResultSetCache = CSWCacheLoader.getResultSetCache(cacheId);
        } else
          conn = CSWCacheLoader.getCacheConnection(cacheId);
        }
        // Reads the result-set cache afresh instead of the static field, which this method sets
        // only when it loads the cache.
        result = CSWProcessor.processCSWRequest(root, conn, conn, CSWServlet.cm, CSWCacheLoader.getResultSetCache(cacheId),
            prefix, (String) ht.get("CSW_GET_URI_PATTERN"), post);
      } else
        throw new OperationNotSupportedException("Request " + root.getTagName() + " in namespace " + ns
            + " is not supported", "request", "SdoWsXmlServlet.doPost", null);
    } catch (OWSException e) {
      // Every OWSException, from the WFS or the CSW branch, is rendered by the WFS 1.1 handler in
      // report.
      result = report(e);
    } catch (Exception e) {
      logger.error(e);
      // Other failures on a CSW request give the CSW-1025 element; on any other request the
      // message is wrapped as a no-applicable-code report.
      result = CSW_NS.equals(ns) ? CSWServlet.generateExceptionElement("CSW-1025", null)
          : report(new NoApplicableCodeException(e.getMessage(), null, "SdoWsXmlServlet.doPost", null));
    } finally {
      try { if (wfsConn != null) wfsConn.close(); } catch (Exception e) { }
    }
    // Printed through the result's owner document, whose encoding is set to match the response.
    XMLDocument doc = (XMLDocument) result.getOwnerDocument();
    doc.setEncoding("UTF-8");
    doc.print(response.getOutputStream());
  }

  private static XMLElement report(OWSException e) {
    return OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler).createExceptionReport(e);
  }

  /** The first element child of the document. */
  public static Element getFirstRealChildNode(Document doc) {
    return doc.getDocumentElement();
  }
}
