/*
 * Serves HTTP GET requests for a catalogue service: GetCapabilities, GetRecordById, and
 * record-type XSD documents chosen by a recordTypeId parameter. doGet first fills static directory
 * constants through setConstants and reads request properties, then, under a class-wide lock,
 * fetches or loads the shared cache manager and a database connection keyed by a cache id, and
 * only after that parses parameters and dispatches. Each response is built in a
 * ByteArrayOutputStream and then written to the servlet stream. An exception inside the main body
 * is logged and answered with an ows:ExceptionReport from generateExceptionElement. isXMLInterface
 * picks which property set is read, and a subclass may override it.
 */
package oracle.spatial.ws.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.csw.CSWCacheLoader;
import oracle.spatial.csw.CSWCacheManager;
import oracle.spatial.csw.CSWConstants;
import oracle.spatial.csw.CSWProcessor;
import oracle.spatial.csw.CSWResultSetCache;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Text;

/** 
 * The servlet handles the following HTTP GET requests: 1 CSW GetCapabilities Request for a SOAP
 * interface based CSW. 2 CSW Record Type XSD reference.
 */
public class CSWServlet extends HttpServlet {

    /**
     * CM handles all CSW related caching features.
     */
    public static CSWCacheManager cm = null;

    /**
     * CSWResultSetCache for RecordId
     */
    public static CSWResultSetCache cswResultSetCache = null;

    /**
     * Debug flag
     */
    static boolean debug = false;
    /**
     * The Logger
     */
    private static Logger logger = Logger.getLogger(CSWServlet.class.getName());
    /**
     * Handle HTTP GET request
     */
    public void doGet(HttpServletRequest request, 
                      HttpServletResponse response) throws ServletException,
                                                           IOException  {
        // The stream is obtained before the try block so that the catch handler can write the
        // exception report to the same stream.
        ServletOutputStream out = response.getOutputStream(); 
        try {

            // Runs on every request, but it only assigns directory constants that are still empty,
            // so after the first successful fill it changes nothing.
            setConstants();
            // Load CSW Exception Message Bundle
            CSWProcessor.loadExceptionMessageBundle();

            // isXMLInterface decides which interface's properties are returned; here it is false,
            // and a subclass returning true gets the XML-interface set from the same code path.
            Hashtable ht =
                WSProperties.getProperties(request, isXMLInterface());

            // The prefix is later joined with each URI pattern to form the GET and POST endpoint
            // strings passed to the capabilities and GetRecordById builders.
            String serviceURIPrefix = (String) ht.get("SERVICE_URI_PREFIX");

            String getURIPattern = (String)ht.get("CSW_GET_URI_PATTERN");
            String postURIPattern = (String)ht.get("SERVICE_URI_PATTERN");

            if(debug)System.out.println("getURI :http://" + request.getServerName() + ":" +
                               request.getServerPort() + "/"+"wfsservlet");
            if(debug)System.out.println("postURI :http://" + request.getServerName() + ":" +
                               request.getServerPort() + "/"+"SpatialWS051103-context-root/SpatialWS051103SoapHttpPort");

            if(debug)System.out.println("getURI :http://" + request.getServerName() + ":" +
                               request.getServerPort() + "/"+getURIPattern);
            if(debug)System.out.println("postURI :http://" + request.getServerName() + ":" +
                               request.getServerPort() + "/"+postURIPattern);
            
                    
            // Derive the servlet directory from the request configuration when available
            if (serviceURIPrefix == null) {        
                // Without a prefix, the servlet directory is taken from the CSW_SERVLET_DIR
                // property, and this assignment repeats on every such request.
                CSWConstants.SERVLET_DIR = WSProperties.getProperty("CSW_SERVLET_DIR");
            } else if (CSWConstants.SERVLET_DIR == null || CSWConstants.SERVLET_DIR.equals("")) {
                // With a prefix, the directory is set only once, while still null or empty; for
                // example, prefix "ctx/" and pattern "csw" give "ctx/csw".
                CSWConstants.SERVLET_DIR = serviceURIPrefix + getURIPattern;
            }

            // The cache id keys both the cache manager and its stored connection; the admin
            // connection name is the JNDI name of a DataSource, used only when the cache has not
            // yet been loaded.
            String cacheId = WSProperties.getProperty("CSW_CACHE_ID"); 
            String adminConnName = WSProperties.getProperty("CSW_ADMIN_CONN_NAME");
            
            // Registers the Oracle JDBC driver before any connection is opened, unless it already is.
            if (DriverManager.drivers().noneMatch(d -> d instanceof OracleDriver))
                DriverManager.registerDriver(new OracleDriver());

            // Stays null until one of the two branches below assigns the connection used by every
            // later database call in this request.
            OracleConnection conn = null;
              
            // cm and cswResultSetCache are static, so every request and every instance of this
            // servlet shares them; the lock lets only one request load the cache.
            synchronized (CSWServlet.class) {
            // The lookup, load and re-lookup happen under one lock, so concurrent first requests
            // cannot each load the same cache id.
            cm = CSWCacheLoader.getCache(cacheId);

            if (cm == null) {

                // A connection is opened from the JNDI DataSource, unwrapped to an
                // OracleConnection, and handed to the loader, which builds the cache for this id.
                conn =
                    JDBCAdapter.getOracleConnection(CacheLoader.getConnection((DataSource)new InitialContext().lookup(adminConnName))) ;
                CSWCacheLoader.load(cacheId, conn);
                // The manager is read back after loading, and the record-id result set cache is
                // set only on this loading path.
                cm = CSWCacheLoader.getCache(cacheId);
                
                //Set Cache for RecordId
                cswResultSetCache = CSWCacheLoader.getResultSetCache(cacheId);
            
            } else {

                // An already-loaded cache reuses the connection stored with it instead of opening
                // a new one.
                conn =
                    (OracleConnection) CSWCacheLoader.getCacheConnection(cacheId);
            
            }
            }
            
            response.setContentType("text/xml");

            // -1 means that no single id was given; a comma-separated value fills recordTypeIdList
            // instead, so later code uses exactly one of the two.
            int recordTypeId = -1;
            ArrayList recordTypeIdList = new ArrayList();
            
            String requestType = null;
            
            String version_parm = null;
            String service_parm = null;
            String format_parm = null;

           	if (request.getParameter("recordTypeId") != null) {

				// For example, "3,7" gives the list ["3","7"], kept as strings because they are
				// used as map keys, while "5" gives recordTypeId 5. A non-numeric single value
				// throws and is answered with the exception report.
				if (request.getParameter("recordTypeId").indexOf(",") > -1) {
					StringTokenizer st =
						new StringTokenizer(request.getParameter("recordTypeId"),
                                            ",");
					
					while (st.hasMoreTokens()) {
                        recordTypeIdList.add(st.nextToken());
					}
				} else {
					recordTypeId =
						new Integer(request.getParameter("recordTypeId")).intValue();
				}
			
            }
            
            if(debug)System.out.println("recordTypeId : " + recordTypeId);
            if(debug)System.out.println("recordTypeIdList.count : " + recordTypeIdList.size());

            // Collect request, service, version and format parameters (case-insensitive names)
            
            Enumeration params = request.getParameterNames();

            // Names are compared upper-cased, so "request" and "REQUEST" both match. VERSION and
            // ACCEPTVERSIONS both write version_parm, so the one enumerated later decides.
            while (params.hasMoreElements()) {

                String name = (String) params.nextElement();

                if (name != null) {

                    if (name.toUpperCase().equals("REQUEST"))
                        requestType = request.getParameter(name);

                    if (name.toUpperCase().equals("SERVICE"))
                        service_parm = request.getParameter(name);

                    // For example, "1.0.0,2.0.0" gives "2.0.0", while "1.0.0" alone gives
                    // "notsupported", which the checks below reject.
                    if (name.toUpperCase().equals("ACCEPTVERSIONS")) {

                        StringTokenizer st =
                            new StringTokenizer(request.getParameter(name),
                                                ",");

                        while (st.hasMoreTokens()) {

                            String version_param = st.nextToken();
                            if (version_param.equals("2.0.0"))
                                version_parm = version_param;

                        }

                        if (version_parm == null || !version_parm.equals("2.0.0"))
                            version_parm = "notsupported";
                        
                    }

                    if (name.toUpperCase().equals("VERSION"))
                        version_parm = request.getParameter(name);

                    // This works like ACCEPTVERSIONS: "application/json,text/xml" gives
                    // "text/xml", and a list without text/xml gives "notsupported".
                    if (name.toUpperCase().equals("ACCEPTFORMATS")) {

                        StringTokenizer st =
                            new StringTokenizer(request.getParameter(name),
                                                ",");

                        while (st.hasMoreTokens()) {
                            String format_param = st.nextToken();
                            if (format_param.equals("text/xml"))
                                format_parm = format_param;
                        }

                        if (format_parm == null || 
                            !format_parm.equals("text/xml"))
                            format_parm = "notsupported";
                            
                    }

                }


            } //End While of Parameter   

            // Service, version and format are checked in that order. A missing parameter passes. A
            // failing one throws into the catch block, so the client receives the generic CSW-1025
            // report, not this message text.
            if(requestType != null && requestType.equals("GetCapabilities")) {
                
                //Checking for service_param, version_parm and format_parm  
                if(service_parm != null && !service_parm.equals("CSW")){
                    throw new Exception("Requested service is not supported.");                        
                }else if(version_parm != null && !version_parm.equals("2.0.0")){
                    throw new Exception("Requested version is not supported.");                        
                }else if(format_parm != null && !format_parm.equals("text/xml")){
                    throw new Exception("Requested format is not supported.");                                                     
                }
                
                // The GET and POST endpoints are each built as prefix plus pattern.
                XMLDocument xmlDoc = cm.computeCSWCapabilities(conn, (serviceURIPrefix+getURIPattern), (serviceURIPrefix+postURIPattern));
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                xmlDoc.getDocument().print(baos);
                baos.close();

                out.write(baos.toByteArray());

           
            } else if(requestType != null && requestType.equals("GetRecordById")) {
            
                //Checking for service_param, version_parm and format_parm  
                if(service_parm != null && !service_parm.equals("CSW")){
                    throw new Exception("Requested service is not supported.");                        
                }else if(version_parm != null && !version_parm.equals("2.0.0")){
                    throw new Exception("Requested version is not supported.");                        
                }else if(format_parm != null && !format_parm.equals("text/xml")){
                    throw new Exception("Requested format is not supported.");                        
                }
                
                // GetRecordById is delegated with the shared cache manager and the record-id
                // result set cache, and the returned document is printed as UTF-8.
                XMLDocument xmlDoc = DoGetGetRecordByIdCSW.doGetGetRecordByIdCSW(conn, request, response, serviceURIPrefix, getURIPattern, postURIPattern, service_parm, version_parm, cm, cswResultSetCache);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                // Added to avoid garbled characters for foreign language char
                xmlDoc.setEncoding("UTF-8");
                xmlDoc.getDocument().print(baos);
                baos.close();

                out.write(baos.toByteArray());
            
            }  
            else {                
            // Any other request type is treated as an XSD request, so it needs at least one record
            // type id.
            if (recordTypeId == -1 && recordTypeIdList.size()==0) {

                throw new Exception("Invalid input provided");
            
            }
            
            if(recordTypeIdList.size()>0){

				// These names are the record types kept when the shared XSD is pruned below.
				ArrayList refCSWRecordTypeNames = new ArrayList();
				Document xsd_doc = null;

                String recordNameSp = null;
				
				// Each id is mapped to its full record type name and then to its name segment.
				// Only the first id whose type has an XSD reference supplies the schema document
				// for the whole list.
				for(int loop=0; loop < recordTypeIdList.size(); loop++) {
					String fullRTName =
						(String) cm.getRtIdRtNameMap().get(recordTypeIdList.get(loop));
                    recordNameSp = CSWProcessor.getNameSegment(fullRTName); 

					refCSWRecordTypeNames.add(recordNameSp);
                    
					if(xsd_doc == null){
						String xsdRef = cm.getrtXSDRef(fullRTName);
						if (xsdRef != null) {
							xsd_doc = cm.getrtRefXSD(xsdRef);
						}
					}     
				}         

				// Reached when none of the listed types had an XSD reference.
				if (xsd_doc == null) {

					throw new Exception("Invalid record Id provided");
                
				}

				// The single XSD document is pruned against all the collected names before it is
				// printed.
				CSWProcessor.removeRedundantXSDElements(xsd_doc, refCSWRecordTypeNames);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                // Added to avoid garbled characters for foreign language char
                XMLDocument xmlDoc = (XMLDocument)xsd_doc;
                xmlDoc.setEncoding("UTF-8");
				
				xmlDoc.print(baos);
                baos.close();

                out.write(baos.toByteArray());                
				

            }else{
                // The int id is turned into a string key, for example 5 to "5", to match the
                // string keys used by the map.
                String fullQualifiedRtName =
                    (String) cm.getRtIdRtNameMap().get(recordTypeId + "");

				
                if (fullQualifiedRtName == null) {

                    throw new Exception("Invalid record type id provided.");

                } else {

                    if(debug)System.out.println("fullQualifiedRtName : " +
                        fullQualifiedRtName);

                    String nameSegment =
                        CSWProcessor.getNameSegment(fullQualifiedRtName);

                    String xsdRef = cm.getrtXSDRef(fullQualifiedRtName);

                    // A type without an XSD reference is answered with the DESCRIBERECORDTYPE
                    // document stored in its type info, printed unchanged. A type with a reference
                    // gets the shared XSD pruned to this one name.
                    if (xsdRef == null) {
                        
                        Document xsd_doc =
                            (Document) ((Hashtable) cm.getTypeInfo().get(fullQualifiedRtName)).get(CSWConstants.DESCRIBERECORDTYPE);

                    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    	// Added to avoid garbled characters for foreign language char
                    	XMLDocument xmlDoc = (XMLDocument)xsd_doc;
                    	xmlDoc.setEncoding("UTF-8");
                        xmlDoc.print(baos);
                        baos.close();
                        out.write(baos.toByteArray());
                        
                    } else {

                        ArrayList refCSWRecordTypeNames =
                            new ArrayList();
                        refCSWRecordTypeNames.add(nameSegment);
                        Document xsd_doc = cm.getrtRefXSD(xsdRef);
                        CSWProcessor.removeRedundantXSDElements(xsd_doc,
                                                                refCSWRecordTypeNames);

                        ByteArrayOutputStream baos =
                            new ByteArrayOutputStream();
                        ((XMLDocument)xsd_doc).print(baos);
                        baos.close();


                        out.write(baos.toByteArray());

                    } 
                }
            }
        }
        } catch (Exception e){
             // The exception is only logged. The response always carries the fixed code CSW-1025
             // with no locator, and the HTTP status is left as it is.
             logger.fatal(e);
             XMLElement soapErrorXML = generateExceptionElement("CSW-1025", null);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ((XMLDocument)soapErrorXML.getOwnerDocument()).print(baos);
             baos.close();
             out.write(baos.toByteArray());
     }
     
    
    }
 
    
    /**
         * Generate <exception> element.
         */
        public static XMLElement generateExceptionElement(String code, String locator) {
            // Builds a new document shaped as ows:ExceptionReport > ows:Exception >
            // ows:ExceptionText and returns its root element. Callers print the owner document to
            // send the whole report.
            XMLElement  exceptionElement;
            XMLElement  textElement;
            Text        textNode;
            XMLDocument xmlDoc = null;
            
            // Get SOAP Exception message
            String exceptionText = CSWProcessor.getExceptionCode(code);
            
            //Fixed Version for exception report
            String version = "0.3.0";
            
                    
            // A fresh document on each call means no two reports share nodes.
            xmlDoc = new XMLDocument();
            exceptionElement = (XMLElement)xmlDoc.createElementNS(CSWConstants.OWS_URL, "ows:ExceptionReport");
            // Added to avoid garbled characters for foreign language char
            ((XMLDocument)exceptionElement.getOwnerDocument()).setEncoding("UTF-8");
            exceptionElement.setAttribute("version",version);            
            
            xmlDoc.appendChild(exceptionElement);
                        
            // Create the Exception element & retrieve code & exceptionText
            XMLElement exception_ele = (XMLElement)xmlDoc.createElementNS(CSWConstants.OWS_URL, "ows:Exception");
            exceptionElement.appendChild(exception_ele);
            // exceptionCode and locator are added only when non-null, so a null locator, as passed
            // by doGet, leaves no locator attribute.
            if (code != null) {
                exception_ele.setAttribute("exceptionCode", code);
            }
            if (locator != null) {
                exception_ele.setAttribute("locator", locator);
            }
            
            textElement = (XMLElement)xmlDoc.createElementNS(CSWConstants.OWS_URL, "ows:ExceptionText");
            exception_ele.appendChild(textElement);
            // The text comes from CSWProcessor.getExceptionCode, looked up from the message bundle
            // that doGet loads on each request.
            textNode = xmlDoc.createTextNode(exceptionText);
            textElement.appendChild(textNode);
                        
            return exceptionElement;
        }

    
    /**
     * <code>init</code> is called once to initialize the servlet.
     *
     * @param config The ServletConfig that is passed by the servlet container.
     * The config contains a reference to the ServletContext, which can be
     * used to store server-wide and session-wide data.
     * @exception ServletException if we are unable to initialize the servlet.
     */
    public void init(ServletConfig config) throws ServletException {
    }
    
    /**
     * Describes the GET support of this servlet; the XML-interface subclass returns its own text.
     */
    public String getServletInfo() {
        return "Supports HTTP GET interface for a) " +
            "GetCapabilities Request for SOAP interface based CSW " +
            "and b) CSW Record type XSDs";
    }

    /**
     * Static and synchronized, so concurrent first requests do not interleave reads and writes of
     * the shared constants. The fallback for CSW_EX_XSD_DIR must come after CSW_XSD_DIR is filled,
     * so that it copies the loaded value.
     */
    private static synchronized void setConstants(){
    
        if(CSWConstants.CSW_XSD_DIR.equals("")) {
            CSWConstants.CSW_XSD_DIR = WSProperties.getProperty("CSW_XSD_DIR");
        }
        
        if(CSWConstants.CSW_EX_XSD_DIR.equals("")) {
            CSWConstants.CSW_EX_XSD_DIR = WSProperties.getProperty("CSW_EX_XSD_DIR");
        }
        
        if(CSWConstants.CSW_EX_XSD_DIR.equals("")) {
            CSWConstants.CSW_EX_XSD_DIR = CSWConstants.CSW_XSD_DIR;
        }
    }  
  
  /**
   * Prints only when the static debug flag is true.
   */
  static void print(String s) {
        if (debug)
            System.out.println(s);
    }

    /**
     * Passed to WSProperties.getProperties in doGet; overriding it to true makes the same GET
     * handling read the XML-interface properties.
     */
    public boolean isXMLInterface() {
        return false;
    }
}
