/*
 * Answers HTTP GET key-value requests for a Web Feature Service: GetCapabilities, WFS 1.1.0
 * DescribeFeatureType and GetFeature, and schema downloads for feature types and for XMLType
 * columns and their wrappers, each selected by id. init sets the configuration path, loads logging
 * and the shared cache, and looks up the JNDI data source. Each doGet then reads the per-request
 * properties, fills the WFSConstants directories, fetches the cache and a pooled connection,
 * parses the query parameters and dispatches on them. Each branch prints an XML document into a
 * byte buffer and writes it to the response stream, while errors become an XML exception report
 * written in the finally block, where the connection is also closed. The cache manager, data
 * source and connection lock are static, so every instance and thread shares them.
 */
package oracle.spatial.ws.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.InvalidUpdateSequenceException;
import oracle.spatial.ows.exception.MissingParameterValueException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.DescribeFeatureTypeProcess;
import oracle.spatial.wfs.GetCapabilitiesProcess;
import oracle.spatial.wfs.GetCapabilitiesRequest;
import oracle.spatial.wfs.VersionNegotiation;
import oracle.spatial.wfs.WFSAdmin;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xdb.XMLType;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

/**
 * Only GET is handled in this class; each branch of doGet shares the static cache and data source
 * and opens its own connection per request.
 */
public class WFSServlet extends HttpServlet {

  /**
   * Reassigned on every doGet from CacheLoader using the WFS_CACHE_ID property and then read by
   * every branch of that request; being public and static, the most recent assignment is what all
   * threads see.
   */
  public static CacheManager cacheManager = null;

  /**
   * Looked up through JNDI by getDataSource, at most once while it stays non-null; it remains null
   * when the lookup fails, and getConnection draws every connection from it.
   */
  private static DataSource ds = null;
  /**
   * Held only around the call to ds.getConnection, so concurrent requests ask the data source one
   * at a time but use their connections in parallel.
   */
  private static Lock connectionLock = new ReentrantLock();
  private static Logger logger = Logger.getLogger("oracle.spatial.ws.servlet.WFSServlet");
   /**
    * Keys into the property table returned by WSProperties.getProperties; the prefix joined with
    * the WFS GET pattern gives both the servlet directory for schema locations and the GET address
    * advertised in capabilities.
    */
   public static final String PROP_SERVICE_URI_PREFIX = "SERVICE_URI_PREFIX";
   public static final String PROP_WFS_URI_PATTERN = "WFS_GET_URI_PATTERN";
   public static final String PROP_CSW_URI_PATTERN = "CSW_GET_URI_PATTERN";

   /**
    * Its value is used as the POST address pattern when building capabilities and WFS 1.1.0
    * GetFeature responses, always appended to the service URI prefix.
    */
   public static final String PROP_SERVICE_URI_PATTERN = "SERVICE_URI_PATTERN";

  /* 
     This method is called for both a) GetCapabilities request as HTTP/GET
      for the SOAP interface based WFS  b) for GetSchema request as HTTP/GET 
     for non-SOAP interface based WFS (for both feature type XSDs and
     XMLType XSDs related to a feature's XMLType column).
  */

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException{

    // Branches are tried in this order: GetCapabilities, DescribeFeatureType at version 1.1.0,
    // GetFeature validation and 1.1.0 GetFeature, missing REQUEST, XMLTYPEID, XMLTYPEWRAPPERID,
    // FEATURETYPEID, and finally an error. Because REQUEST is tested before the ids, a schema
    // download still needs some REQUEST value, e.g. REQUEST=x&VERSION=1.0.0&FEATURETYPEID=5.
    logger.finest("Enter doGet(...)");
    oracle.xml.parser.v2.XMLElement exceptionReport = null;

    // Taken once at the start; every branch and the exception report write raw UTF-8 bytes to this
    // stream rather than through a Writer.
    ServletOutputStream out = response.getOutputStream();

    // -1 means no single FEATURETYPEID was sent; a comma-separated value fills featureTypeIds
    // instead and leaves this at -1, which also steers serviceExceptionReporting.
    int featureTypeId = -1;
    String xmlTypeSchemaURL = null;
    ArrayList featureTypeIds = new ArrayList();
    String xmlTypeId = null;
    String xmlTypeWrapperId = null;
    String request_str = null;
    // Defaults to 1.1.0 when VERSION is absent, so a request without VERSION is routed as 1.1.0;
    // bFoundVersion and bVersionValueExists record whether the parameter was really sent.
    String version_str = "1.1.0";
    String service_str = null;
    // Left empty when no UPDATESEQUENCE is sent, which skips the update sequence check in the
    // GetCapabilities branch.
    String updateSequence_str = "";
    org.w3c.dom.Document xsd = null;
    ArrayList acceptVersions = new ArrayList();
    // Stays null unless SECTIONS is present, so null rather than an empty list reaches
    // computeWFSCapabilities when no sections are asked for.
    ArrayList  sections = null;
    ArrayList typeNames = new ArrayList();
    String namespace = null;
    // Both flags are set to 1 together when VERSION is read and otherwise stay 0; the
    // DescribeFeatureType and GetFeature checks use them to tell a sent VERSION from the default.
    int bFoundVersion = 0;
    int bVersionValueExists = 0;

       //set character encoding
        request.setCharacterEncoding ("UTF-8");
        // Request encoding is set before any getParameter call, because the servlet container
        // ignores it once parameters have been read.
        response.setCharacterEncoding ("UTF-8");

       // Declared outside the try so the finally block can close it whichever branch or exception
       // ends the request.
       Connection conn = null;
       // Unwrapped view of conn used for every database call, statement and XMLType construction
       // below.
       OracleConnection oraConn = null;

       // Loading, parsing, validation and processing all run inside this try, so their failures
       // are turned into an XML exception report instead of escaping as servlet errors.
       try {
      //initialize the exception message bundle
      WFSProcessor.loadExceptionMessageBundle();
      //load ,get, and store properties in local variables
      java.util.Hashtable propTable = WSProperties.getProperties(request,
                                                                 isXMLInterface());

      // A null prefix selects the configured WFS_SERVLET_DIR as servletDir below; otherwise
      // servletDir is prefix plus GET pattern.
      String serviceUriPrefix = (String) propTable.get(PROP_SERVICE_URI_PREFIX);
      String sWFSGetURIPattern = (String) propTable.get(PROP_WFS_URI_PATTERN);

      String sWFSPostURIPattern = (String)propTable.get(PROP_SERVICE_URI_PATTERN);

      // These log lines only record addresses; they do not affect the response.
      logger.debug("getURI :http://" + request.getServerName() + ":" +
        request.getServerPort() + "/" +
        "wfsservlet");
      logger.debug("postURI :http://" + request.getServerName() + ":" +
        request.getServerPort() + "/" +
        "SpatialWS051103-context-root/SpatialWS051103SoapHttpPort");

      logger.debug("getURI :http://" + request.getServerName() + ":" +
                   request.getServerPort() + "/" +
                   sWFSGetURIPattern);

      logger.debug ("postURI :http://" + request.getServerName() + ":" +
                   request.getServerPort() + "/" +
                   sWFSPostURIPattern);

      // Base address passed to the schema generators, so locations inside generated XSDs point
      // back at this servlet.
      String servletDir= "";

      // get the servlet dir based on the request
      if(serviceUriPrefix == null)
          servletDir = WSProperties.getProperty("WFS_SERVLET_DIR");
      else
          servletDir = serviceUriPrefix + sWFSGetURIPattern;

      // set the XSD dirs used for schema locations for schemas
      // used in the feature type XSDs
      setConstants();

      // Looked up on each request rather than kept from init; it must be set before dispatch
      // because every branch reads the cache.
      cacheManager = CacheLoader.getCache(WSProperties.getProperty("WFS_CACHE_ID"));

            // One connection serves the whole request; getConnection may wait and retry before
            // returning, and it is closed in the finally block.
            conn = getConnection();
            oraConn = JDBCAdapter.getOracleConnection(conn);

      //set response type
            response.setContentType("text/xml");

      //parse the http request parmeters
      Enumeration names = request.getParameterNames();

            // Parameter names are upper-cased before comparison, so version=, Version= and
            // VERSION= all match; for single-valued parameters whichever name comes later in the
            // enumeration wins.
            while (names.hasMoreElements()){

              String temp_str = (String)names.nextElement ();

              if (temp_str != null) {
                String paramName = temp_str.toUpperCase();
                if( paramName.equals("REQUEST") ){
                                      request_str = request.getParameter(temp_str);

                } else if( paramName.equals("SERVICE") ){
                                      service_str = request.getParameter(temp_str);

                } else if( paramName.equals("VERSION") ){
                                      // Reading VERSION sets both presence flags, even when its
                                      // value is empty; the GetFeature check separately rejects an
                                      // empty value.
                                      version_str = request.getParameter(temp_str);
                                      bFoundVersion = 1;
                                      bVersionValueExists = 1;

                } else if( paramName.equals("UPDATESEQUENCE") ){
                                      updateSequence_str = request.getParameter(temp_str);

                } else if( paramName.equals("TYPENAME") ){
                    // A comma-separated list is split into separate names, e.g. a:Roads,a:Rivers
                    // adds two entries; StringTokenizer skips empty tokens, so a,,b also adds two.
                    String typeNameTmp = request.getParameter(temp_str);

                    logger.finest("typeName: " + typeNameTmp);
                    if(typeNameTmp.indexOf(",") > -1){
                      StringTokenizer tkn = new StringTokenizer(typeNameTmp, ",");
                      while(tkn.hasMoreTokens()){
                        typeNames.add(tkn.nextToken());
                      }
                    } else {
                      typeNames.add(typeNameTmp);
                    }

                } else if( paramName.equals("NAMESPACE") ){
                     namespace = request.getParameter(temp_str);

                } else if( paramName.equals("FEATURETYPEID") ){
                    // A single id goes to featureTypeId and a list such as 3,7 goes to
                    // featureTypeIds as Integers; a non-numeric value raises
                    // NumberFormatException, which the generic catch turns into a
                    // ServiceExceptionReport.
                    String featureTypeStr = request.getParameter(temp_str);

                    logger.finest("featureTypeId: " + featureTypeStr);
                    if(featureTypeStr != null){
                      if(featureTypeStr.indexOf(",") > -1){
                        StringTokenizer tkn = new StringTokenizer(featureTypeStr, ",");
                        while(tkn.hasMoreTokens()){
                          featureTypeIds.add(new Integer(tkn.nextToken()));
                        }
                      } else {
                        featureTypeId = (new Integer(featureTypeStr)).intValue();
                      }
                    }
                }
                else if (paramName.equals("SECTIONS"))
                {
                  // The list is created only when SECTIONS is present and split on commas like
                  // TYPENAME.
                  String sectionsTmp = request.getParameter(temp_str);
                  logger.finest("sections: " + sectionsTmp);
                  if(sectionsTmp != null){
                    sections = new ArrayList();
                    if( sectionsTmp.indexOf(",") > -1 ){
                      StringTokenizer tkn = new StringTokenizer(sectionsTmp, ",");
                      while(tkn.hasMoreTokens()){
                        sections.add(tkn.nextToken());
                      }
                    } else {
                      sections.add(sectionsTmp);
                    }
                  }
                } else if( paramName.equals("XMLTYPEID") ){
                    xmlTypeId = request.getParameter(temp_str);

                } else if( paramName.equals("XMLTYPEWRAPPERID") ){
                  xmlTypeWrapperId = request.getParameter(temp_str);

                } else if( paramName.equals("ACCEPTVERSIONS") ){
                  // Split on commas into acceptVersions, e.g. 1.1.0,1.0.0 gives two entries handed
                  // to version negotiation.
                  String acceptVersionsTmp = request.getParameter(temp_str);
                  logger.finest("acceptversions: " + acceptVersionsTmp);
                  if(acceptVersionsTmp.indexOf(",") > -1){
                    StringTokenizer tkn = new StringTokenizer(acceptVersionsTmp, ",");
                    while(tkn.hasMoreTokens()){
                      acceptVersions.add(tkn.nextToken());
                    }
                  } else {
                    acceptVersions.add(acceptVersionsTmp);
                  }
                }
              }
            }

     // The REQUEST value itself is compared case-sensitively, unlike the parameter names, so
     // getcapabilities in lower case falls through to the later branches.
     if(request_str != null && request_str.equals("GetCapabilities")){
        // validation of the SERVICE parameter
        if(service_str == null){
          logger.finest("NULL SERVICE PARAM");
          throw new MissingParameterValueException("SERVICE parameter value is missing",
                                                   "Service",
                                                   "WFSServlet.doGet",
                                                   null);
        } else if(!service_str.equals("WFS")) {
          logger.finest("INVALID SERVICE PARAM");
          throw new InvalidParameterValueException("SERVICE parameter value is invalid",
                                                   "Service",
                                                   "WFSServlet.doGet",
                                                   null);
        } else {
          logger.finest("SERVICE PARAM OK");
          // check the UPDATESEQUENCE parameter
          if(!version_str.equals("1.0.0")) {
            if(updateSequence_str != null && !updateSequence_str.equals(""))
            {
              if(!WFSUtil.containingOnlyNumbers(updateSequence_str))
                throw new InvalidParameterValueException("UPDATESEQUENCE " + "parameter must be a long number",
                                                         "updatesequence",
                                                         "WFSServlet.doGet",
                                                         null);
              else
              {
                // A digit string too long for a long raises NumberFormatException here and is
                // reported through the generic catch.
                Long updatesequence = Long.valueOf(updateSequence_str);
                long currentUpdateSequence = GetCapabilitiesProcess.getUpdateSequenceFromServer(oraConn);

                if(updatesequence > currentUpdateSequence) {
                  logger.finest("INVALID UPDATESEQUENCE PARAM");
                  throw new InvalidUpdateSequenceException("UPDATESEQUENCE " +
                                                           "parameter (long) value in the request is greater" +
                                                           " than the one in the service metadata",
                                                           "updatesequence",
                                                           "WFSServlet.doGet",
                                                           null);
                }
              }
            }
          }
          // end validation
          }
          // Built only to carry the version and accepted versions into negotiation; the granted
          // version it yields drives the capabilities document.
          GetCapabilitiesRequest capabilitiesRequest = new GetCapabilitiesRequest();

          // With VERSION 1.0.0 any ACCEPTVERSIONS values are dropped, so only the version itself
          // is handed to negotiation.
          if(version_str.equals("1.0.0") && !acceptVersions.isEmpty())
          {
              // clear the acceptversions in the case of 1.0.0 version
              acceptVersions.clear();
          }

          capabilitiesRequest.setAcceptVersions(acceptVersions);
          capabilitiesRequest.setVersion(version_str);

          String grantedVersion = VersionNegotiation.negotiateVersion(
          oraConn, capabilitiesRequest, null, cacheManager, null);

          // The GET and POST addresses advertised in the document are the prefix joined with each
          // URI pattern, while the update sequence and sections are passed through unchanged.
          oracle.xml.parser.v2.XMLDocument capabilities =
                GetCapabilitiesProcess.computeWFSCapabilities(
                oraConn, serviceUriPrefix + sWFSGetURIPattern, serviceUriPrefix + sWFSPostURIPattern,
                grantedVersion, cacheManager, updateSequence_str, sections);

                    // set the XMLDocument to be written out
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Each reply is printed into a memory buffer first and written in one call, so
                    // a failure while printing leaves nothing half-written on the stream before
                    // the exception report.
                    capabilities.setEncoding("UTF-8");
                    capabilities.getDocument().print(baos);
                    baos.close();

                    out.write(baos.toByteArray());

      }
      // WFS 1.1.0 GetSchema
      else if( request_str != null && version_str.equals("1.1.0") &&
          request_str.equals("DescribeFeatureType"))
      {
          // Reached whenever the effective version is 1.1.0, which includes requests with no
          // VERSION at all; those are rejected by the bFoundVersion check below.
          logger.finest("GET KVP request for DescribeFeatureType " +
            "operation for WFS 1.1.0");

          // validation on SERVICE and VERSION parameter
          if(service_str == null){
            logger.finest("NULL SERVICE PARAM");
            throw new MissingParameterValueException("SERVICE parameter value is missing",
                                                   "Service",
                                                   "WFSServlet.doGet",
                                                   null);
        } else if(!service_str.equals("WFS")) {
          logger.finest("INVALID SERVICE PARAM");
          throw new InvalidParameterValueException("SERVICE parameter value is invalid",
                                                   "Service",
                                                   "WFSServlet.doGet",
                                                   null);
        }
        else if(bFoundVersion == 0)
        {
            logger.finest("MISSING VERSION PARAM");
            throw new MissingParameterValueException("VERSION parameter value is missing",
                                                   "Version",
                                                   "WFSServlet.doGet",
                                                   null);
        }
        else
        {
          // Holds this servlet's monitor while generating and writing the reply, so concurrent
          // 1.1.0 DescribeFeatureType requests on one instance run one at a time.
          synchronized(this)
          {
            // Helper content type is applied after the earlier text/xml default and before any
            // bytes are written to out.
            oracle.xml.parser.v2.XMLDocument xmlDoc =
            DoGetDescribeFeatureType11.doGetDescribeFeatureType11(oraConn,
                typeNames, namespace, service_str, version_str,
                cacheManager, servletDir);
            /* SET RESPONSE OF HTTP GET METHOD */
            // set the XMLDocument to be written out
            DoGetDescribeFeatureType11.setResponseContentType(request, response,
                version_str, namespace, typeNames, cacheManager);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            xmlDoc.setEncoding("UTF-8");
            xmlDoc.getDocument().print(baos);
            baos.close();

            out.write(baos.toByteArray());
          }
        }

      } else {
      // GET/KVP GetFeature request; only WFS 1.1.0 is answered here,
      // a valid WFS 1.0.0 request falls through to the checks below
      if( request_str != null && request_str.equals("GetFeature"))
      {
          // validation for VERSION parameter
          if(bVersionValueExists == 0 || version_str == null || version_str.equals("")) {
            // Checks run in order, VERSION missing or empty, VERSION not 1.0.0 or 1.1.0, SERVICE
            // missing, SERVICE not WFS, and the first failure is the one reported.
            logger.finest("MISSING VERSION PARAM");
            throw new MissingParameterValueException("VERSION parameter value is missing",
                                                   "Version",
                                                   "WFSServlet.doGet",
                                                   null);
          }
          else if(bVersionValueExists != 0 && !version_str.equals("1.0.0") && !version_str.equals("1.1.0"))
          {
            logger.finest("INVALID VERSION PARAM");
            throw new InvalidParameterValueException("VERSION parameter value is invalid",
                                                   "Version",
                                                   "WFSServlet.doGet",
                                                   null);
          }
          // validation for SERVICE parameter
          else if(service_str == null){
            logger.finest("NULL SERVICE PARAM");
            throw new MissingParameterValueException("SERVICE parameter value is missing",
                                                   "Service",
                                                   "WFSServlet.doGet",
                                                   null);
          }
          else if(!service_str.equals("WFS")) {
            logger.finest("INVALID SERVICE PARAM");
            throw new InvalidParameterValueException("SERVICE parameter value is invalid",
                                                   "Service",
                                                   "WFSServlet.doGet",
                                                   null);
          }
      }
      // The 1.1.0 GetFeature helper is given the request and response objects as well as the URI
      // settings, and its returned document is written like the others.
      if( request_str != null && request_str.equals("GetFeature") && version_str.equals("1.1.0"))
      {
              oracle.xml.parser.v2.XMLDocument xmlDoc =
                  DoGetGetFeature11.doGetGetFeature11(oraConn, namespace, request,
                  response, serviceUriPrefix, sWFSGetURIPattern,
                  sWFSPostURIPattern, service_str, version_str, cacheManager);

              // set the XMLDocument to be written out
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              xmlDoc.setEncoding("UTF-8");
              xmlDoc.getDocument().print(baos);
              baos.close();

              out.write(baos.toByteArray());
      }
      // validation of the REQUEST parameter
      else if (request_str == null) {
          logger.finest("NULL REQUEST PARAM");
          // With no REQUEST, a schema download by XMLTYPEID or FEATURETYPEID is never reached,
          // because this test comes first.
          throw new MissingParameterValueException("REQUEST parameter value is missing", "Request", "WFSServlet.doGet", null);
      } else if( xmlTypeId != null ){
          // This is a special feature of the product! To ease
          // debugging/checking of the result of createStorage of a
          // feature type we allow readily the XMLSchema for the XMLType
          // column/storage of a given feature to be pulled out.
          // This xsd is cached.
          Hashtable xmlTypeInfoHt = cacheManager.getXMLTypeInfoHt();
          // Cached XMLType info is keyed by the numeric id, each entry being a Hashtable that
          // holds the column XSD under xmlTypeXsd; a non-numeric id raises NumberFormatException
          // and goes to the generic catch.
          oracle.xml.parser.v2.XMLDocument xfType = null;
          if(xmlTypeInfoHt.get(new Integer(xmlTypeId)) != null)
              xfType = (oracle.xml.parser.v2.XMLDocument)((Hashtable)xmlTypeInfoHt.get(new Integer(xmlTypeId))).get("xmlTypeXsd");

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          xfType.print(baos);
          baos.close();

          out.write(baos.toByteArray());


      } else if( xmlTypeWrapperId != null ){
          // This is a special feature of the product! To ease
          // debugging/checking of the result of wrapper creation
          // for a feature type XMLType column/storage column that
          // is geometry-enabled we allow readily the XMLSchema
          // for the XMLType wrapper column column of a given feature
          // to be pulled out. This xsd is cached.
          // Note: whenever a wrapper is re-created, the cached XML Schema
          // is updated.
          Hashtable xmlTypeInfoHt = cacheManager.getXMLTypeInfoHt();
          // Starts from the cached wrapper XSD, which the database timestamp check below may
          // discard to force regeneration.
          oracle.xml.parser.v2.XMLDocument xfTypeWrapper = null;
          if(xmlTypeInfoHt.get(new Integer(xmlTypeWrapperId)) != null)
              // load from cache
              xfTypeWrapper = (oracle.xml.parser.v2.XMLDocument)((Hashtable)xmlTypeInfoHt.get(new Integer(xmlTypeWrapperId))).get("xmlTypeWrapperXsd");

          // check if the cached XSD is up-to-date; this is checked
          // against the database on every call.
          
          PreparedStatement ps = null;
          ResultSet rset = null;
          try{

              // Both timestamps come from the column info row for this id; when no row matches,
              // the cached wrapper is kept as it is.
              String sql = " select lastUpdateTS, lastWrapperGenerateTS from MDSYS.WFS_FeatureTypeXMLCOLINFO$ where  id = ? ";
        
              ps = oraConn.prepareStatement(sql);
              ps.setInt(1, new Integer(xmlTypeWrapperId).intValue());
              logger.finest("DB Command : " + sql);
              logger.finest("Parameter 1 : " + new Integer(xmlTypeWrapperId).intValue());

              rset = ps.executeQuery();

              if (rset.next()){
              Timestamp lastUpdateTS = rset.getTimestamp(1);
              Timestamp lastWrapperGenerateTS = rset.getTimestamp(2);
              // The cache is discarded when no wrapper was ever generated or the column info
              // changed after the last generation, e.g. lastUpdateTS 10:05 against
              // lastWrapperGenerateTS 10:00 forces a rebuild.
              if (lastWrapperGenerateTS == null ||
                  lastUpdateTS.after(lastWrapperGenerateTS))
                  // the cache XMLSchema info not consistent.
                  //need to re-load
                  xfTypeWrapper = null;
              }
          }
          finally {
          // Close everything that we opened
          Util.close(rset,ps);
          }
        
        
          // Regeneration builds an XMLSchema from the cached column XSD, derives the wrapper
          // column name and root element, registers the wrapper schema, stores it in the database
          // and returns it.
          if (xfTypeWrapper == null){
              // lets re-create the wrapper for this XMLType storage
              // column

              // Get cached info for feature type
              Hashtable param = (Hashtable)xmlTypeInfoHt.get(new Integer(xmlTypeWrapperId));
              // Get cached XMLType column XML Schema related to the feature type.
              oracle.xml.parser.v2.XMLDocument xmlTypeXsd = (oracle.xml.parser.v2.XMLDocument)((Hashtable)xmlTypeInfoHt.get(new Integer(xmlTypeWrapperId))).get("xmlTypeXsd");
              // Relative schema references in the column XSD are resolved against WFS_XSD_DIR as
              // the base URL.
              XMLSchema xmlSch = (XMLSchema)new XSDBuilder().build(xmlTypeXsd, new URL(WSProperties.getProperty("WFS_XSD_DIR")));

              String namespaceUrl = (String)param.get(CacheConstants.NAMESPACEURL);
              int ftId = ((Integer)param.get(CacheConstants.FEATURETYPEID)).intValue();
              String colName = (String)param.get(CacheConstants.COLUMNNAME);
              logger.debug("colName : " + colName);
              // Derived from the cached feature type id, column name and object path, e.g.
              // ft_12_DOC_GEOM; see generateWrapperColName.
              String wrapperColName = generateWrapperColName(ftId, colName,
                                                             (ArrayList)param.get(CacheConstants.OBJPATHINFO));
              logger.debug("wrapperColName : " + wrapperColName);
              String rootElemNm = getRootElemName(xmlSch);
              logger.debug("rootElemName : " + rootElemNm);
              XMLDocument wrapperDoc = WFSAdmin.registerXMLTypeColumn(xmlSch,
                                                                      rootElemNm, namespaceUrl, wrapperColName,
                                                                      xmlTypeWrapperId, servletDir);

              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              wrapperDoc.print(baos);
              baos.close();

              logger.debug("wrapper XSD: " + baos.toString());

              // Decoded explicitly as UTF-8 for the database, whereas the debug line above uses
              // the platform default charset.
              String wrapperXSD = baos.toString("UTF-8");

              // now lets register the wrapper XMLType column/storage column XML Schema
              // with the feature type.

              XMLType xml = new XMLType(oraConn, wrapperXSD);
        
              //store the generated wrapper XSD in the XMLType column info table
              try {
                // Setting lastWrapperGenerateTS to sysdate makes the timestamp check on the next
                // request treat the new wrapper as current until the column info is updated again.
                String sql = " update MDSYS.WFS_FeatureTypeXMLCOLINFO$ set xsdWrapperDesc = ?, lastWrapperGenerateTS = sysdate where id = ? ";
        
                ps = oraConn.prepareStatement(sql);
                ps.setObject(1, xml);
                ps.setInt(2, new Integer(xmlTypeWrapperId).intValue());
                logger.finest("DB Command : " + sql);
                logger.finest("Parameter : 1 :" + xml.getStringVal() );
                logger.finest("Parameter : 2 :" + new Integer(xmlTypeWrapperId).intValue() );

                ps.executeUpdate();
              } finally {
                // Close everything that we opened
                Util.close(ps);
              }

              // The reply is written before the cache entry is replaced, so if the write throws
              // the cache keeps its old value and the next request rebuilds again, though the
              // database already holds the new wrapper.
              out.write(baos.toByteArray());
              param.put("xmlTypeWrapperXsd", wrapperDoc);
          } else {
              // XML Schema for the wrapper still current.
              // So, just get it from the cache.
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              xfTypeWrapper.print(baos);
              baos.close();
              out.write(baos.toByteArray());
          }
          
      } else if(featureTypeId != -1 || featureTypeIds.size() > 0){
          // This is request from WFS interface
          // In accordance with the WFS specs, this operation
          // will pull out from the metadata tables the XSD
          // related to the Feature Type specified in the given
          // request.
          if(!version_str.equals("1.0.0")){
            // Id-based feature type schemas are served only for VERSION 1.0.0, which must be sent
            // explicitly because the default is 1.1.0; this plain Exception is reported through
            // serviceExceptionReporting.
            throw new Exception("Invalid version");
          }

          // For a list of ids, only the first id's referenced XSD document is fetched while every
          // id contributes its name segment, and that one document is then passed with all the
          // names to removeRedundantXSDElements.
          if(featureTypeIds.size() > 0){
            java.util.ArrayList nameSegments = new java.util.ArrayList();
            Document ftXSD = null;
            for(int i = 0; i < featureTypeIds.size(); i++){
              String fullQualifiedFtName = (String)cacheManager.getFtIdNameMap().get(featureTypeIds.get(i));
              nameSegments.add(cacheManager.getNameSegment(fullQualifiedFtName));
              if(ftXSD == null){
                String ref =cacheManager.getftXSDRef(fullQualifiedFtName);
                ftXSD = cacheManager.getftRefXSD(ref);
              }
            }
            DescribeFeatureTypeProcess.removeRedundantXSDElements(ftXSD, nameSegments);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ((oracle.xml.parser.v2.XMLDocument)ftXSD).print(baos);
            baos.close();
            out.write(baos.toByteArray());
          } else {
            // An id absent from the cache's id-to-name map is reported as an invalid feature type
            // id.
            String fullQualifiedFtName = (String)cacheManager.getFtIdNameMap().get(new Integer(featureTypeId));
            if(fullQualifiedFtName == null) {
              throw new Exception("Invalid feature type id provided.");
            }
              String ns = CacheManager.getNsUrlSegment(fullQualifiedFtName);
            String ftName = cacheManager.getNameSegment(fullQualifiedFtName);

            // check if the feature type is relational-based
            if(!cacheManager.isDocBasedFeatureType(fullQualifiedFtName)){
              cacheManager.printTable();
              oracle.xml.parser.v2.XMLDocument XMLDoc = null;
              Hashtable ftTypeTable = (Hashtable)cacheManager.getFeatureTypeTable().get(fullQualifiedFtName);
              logger.debug("fullQualifiedFtName  : " + fullQualifiedFtName);

              if(ftTypeTable == null)
                throw new Exception("Invalid feature type id provided.");
              else {
                XMLElement XMLele = null;
                // get cached XSD
                if(ftTypeTable.get(CacheConstants.DESCRIBEFEATURETYPE) == null ||
                ((java.sql.Timestamp)ftTypeTable.get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS)).before(
                                                 (java.sql.Timestamp)ftTypeTable.get(CacheConstants.LASTFEATUREUPDATETS))){
                        //Regenerate the XSD and store it in mdsys.WFS_FeatureType$
                        XMLDoc = DescribeFeatureTypeProcess.generateFeatureTypeXSD(oraConn, ns, ftName, cacheManager, servletDir, "1.0.0");

                        XMLele = (XMLElement)XMLDoc.getDocumentElement();
                        //write the generated DescribeFeatureType into the feature type table
                        CallableStatement cs = null;
                        java.sql.Timestamp lastDescribeFeatureTypeGenTS = null, lastFeatureUpdateTS = null;
        
                        try {
                          // A single PL/SQL block stores the new XSD with sysdate as its
                          // generation time and reads both timestamps back through OUT parameters
                          // 4 and 5, so the cache receives the database's own values in one round
                          // trip.
                          String sql = " declare t1 timestamp(6); t2 timestamp(6); begin update " +
                              "mdsys.WFS_FeatureType$ set DESCRIBEFEATURETYPE = ?, " +
                              "LASTDESCRIBEFEATURETYPEGENTS = sysdate where featureTypeId = " +  
                              "?; select LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS into t1, t2 from " +
                              "mdsys.WFS_FeatureType$ where featureTypeId = ?; ? := t1; ?:= t2; end; ";
        
                          cs = oraConn.prepareCall(sql);
        
                          // prepare content of XMLFile as write out to a String object
                          StringWriter sw = new StringWriter();
        
                          // The document is taken again from the root element's owner so the same
                          // object is printed, stored in the database and cached.
                          XMLDoc = (oracle.xml.parser.v2.XMLDocument)XMLele.getOwnerDocument();
        
                          XMLDoc.print(new PrintWriter(sw));
                          // set parameter for callable statement. The content of the
                          // generated Describe Feature Type document as string is of the form
                          // "<?xml version = 1.0"?><complextType>....</complexType>
                          String xml_str = sw.toString();
        
                          // now represent it as an XMLType object in the database XDB
                          XMLType xml = new XMLType(oraConn, xml_str);
        
                          cs.setObject(1, xml);
                          // Parameters 2 and 3 both bind the feature type id: one for the UPDATE
                          // and one for the SELECT inside the block.
                          cs.setInt(2, featureTypeId);
                          cs.setInt(3, featureTypeId);
                          cs.registerOutParameter(4, java.sql.Types.TIMESTAMP);
                          cs.registerOutParameter(5, java.sql.Types.TIMESTAMP);

                          logger.finest("DB Command :" + sql);
                          logger.finest("Parameter 1 :  " + xml.getStringVal());
                          logger.finest("Parameter 2 :  " + featureTypeId);
                          logger.finest("Parameter 3 :  " + featureTypeId);
                          logger.finest("Parameter 4 :  OUT Types.TIMESTAMP");
                          logger.finest("Parameter 5 :  OUT Types.TIMESTAMP");
        
                          cs.execute();
        
                          lastDescribeFeatureTypeGenTS = cs.getTimestamp(4);
                          lastFeatureUpdateTS = cs.getTimestamp(5);
                } finally {
                    Util.close(cs);
                }

                        // Only non-null timestamps replace the cached ones, keeping the cached
                        // pair consistent with what the database returned.
                        if(lastDescribeFeatureTypeGenTS != null)
                            ftTypeTable.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS, lastDescribeFeatureTypeGenTS);

                        if(lastFeatureUpdateTS != null)
                            ftTypeTable.put(CacheConstants.LASTFEATUREUPDATETS, lastFeatureUpdateTS);
        
                        // Caching the document together with its new generation time means the
                        // next request finds the generation time no earlier than the update time
                        // and skips regeneration.
                        if(XMLele != null)
                            ftTypeTable.put(CacheConstants.DESCRIBEFEATURETYPE, (XMLDocument)XMLele.getOwnerDocument());
                } else
                    // return based on cache
                    XMLele = (XMLElement)((oracle.xml.parser.v2.XMLDocument)ftTypeTable.get(CacheConstants.DESCRIBEFEATURETYPE)).getDocumentElement();

                // set(return) the DescribeFeatureType doc
                XMLDoc = (oracle.xml.parser.v2.XMLDocument)XMLele.getOwnerDocument();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XMLDoc.print(baos);
                baos.close();

                out.write(baos.toByteArray());
              }
            } else {
              // Document-based feature types either carry a complete DescribeFeatureType of their
              // own or reference a shared XSD that must be trimmed to this one type.
              Document ftXSD = null;
              String ref = cacheManager.getftXSDRef(fullQualifiedFtName);
                // No reference means the cached DESCRIBEFEATURETYPE entry is already the full
                // response and is written unchanged.
                if(ref == null){
                  // the feature type is doc-based and has no XMLType reference
                  // So, the get an already completely generated XSD which is the DescribeFeatureType response
                // for the feature type
                Document XMLDoc = null;
                Hashtable ftTypeTable = (Hashtable)cacheManager.getFeatureTypeTable().get(fullQualifiedFtName);
                XMLDoc = (Document)ftTypeTable.get(CacheConstants.DESCRIBEFEATURETYPE);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ((oracle.xml.parser.v2.XMLDocument)XMLDoc).print(baos);
                baos.close();
                out.write(baos.toByteArray());
              } else {
                // The shared referenced XSD is fetched from the cache and passed with this single
                // name segment to removeRedundantXSDElements before printing.
                java.util.ArrayList nameSegments = new java.util.ArrayList();
                nameSegments.add(cacheManager.getNameSegment(fullQualifiedFtName));
                ftXSD = cacheManager.getftRefXSD(ref);
                DescribeFeatureTypeProcess.removeRedundantXSDElements(ftXSD, nameSegments);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ((oracle.xml.parser.v2.XMLDocument)ftXSD).print(baos);
                baos.close();
                out.write(baos.toByteArray());
              }
            }
          }
        } else {
          // Reached when REQUEST is set but none of the known operations or id parameters apply,
          // e.g. REQUEST=GetFeature at VERSION 1.0.0 with no id.
          throw new Exception("Invalid input provided.");
        }
      }
       }
    catch(OWSException owsexception) {
      // OWS exceptions are always rendered with the WFS 1.1 exception handler, whatever version
      // the request asked for.
      exceptionReport = OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler)
           .createExceptionReport(owsexception);
     } catch (Exception exception) {
         // The report is built from the parsed request values, not from the exception, so its code
         // reflects which parameters were present.
         logger.fatal(exception);
      exceptionReport = serviceExceptionReporting(service_str, version_str, typeNames,
          featureTypeId);
       } finally {
      // Written in finally so both catch paths share one output step; on success exceptionReport
      // stays null and nothing extra is written.
      if(exceptionReport != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ((oracle.xml.parser.v2.XMLDocument)exceptionReport.getOwnerDocument()).print(baos);
        baos.close();
        out.write(baos.toByteArray());
       }
       // A failure while closing is rethrown as a ServletException carrying only the message.
       try{if(conn != null) conn.close();}catch(Exception ex){throw new ServletException(ex.getMessage());}
      }

  }

  /**
   * Generates the wrapper column name for a
   * XMLType storage column of a feature type in relational format.
   *
   * The name is of the form ft_<feature type id>_<column name>,
   * followed by _<segment> for each object path segment, if any.
   *
   * @param featureTypeId feature type id
   * @param colName column name
   * @param objPathInfo object path info for complex feature type
   * @return wrapper column name for  a XMLType storage column of a feature type
   *
   */
  public String generateWrapperColName(int featureTypeId, String colName,
                                       ArrayList objPathInfo){

      // E.g. id 12, column DOC and path [ADDR, GEOM] give ft_12_DOC_ADDR_GEOM; a null or empty
      // path gives ft_12_DOC.
      String wrapperColName = "ft_" + featureTypeId + "_" + colName;

      if(objPathInfo != null) {
          for(int i = 0; i < objPathInfo.size(); i++)
              wrapperColName = wrapperColName + "_" + objPathInfo.get(i);
      }

      return wrapperColName;
  }

 /**
  * Returns the name of the element at index 0 of the schema for the target namespace, or of the
  * no-namespace schema node when the target namespace is null or empty; this name is the root
  * element passed to WFSAdmin.registerXMLTypeColumn.
  */
 public String getRootElemName(XMLSchema xmlSch){

      XSDElement elem = null;
      String targetNS = xmlSch.getSchemaTargetNS();

      if(targetNS != null && !targetNS.equals("")){
          elem = (XSDElement)
              xmlSch.getSchemaByTargetNS(targetNS).getElementSet()[0];
          return elem.getName();
      } else if(targetNS == null || targetNS.equals("")) {
          XMLSchemaNode schNode = (XMLSchemaNode)
              ((xmlSch.getXMLSchemaNodeTable()).get(""));
          elem = (XSDElement)schNode.getElementSet()[0];
          return elem.getName();
      }

      return null;
    }

  /**
   * Gets the servlet info.
   *
   * @return the servlet info.
   */
  public String getServletInfo(){

    return("Supports HTTP GET interface for " +
      "a) GetCapabilities Request for SOAP interface based WFS " +
           "b) Feature type XSDs and " +
           "c) XSDs related to XMLType column for relational-based feature types.");

  }

  /**
   * Loads the cache
   * @param config servlet config
   */
  public void init(ServletConfig config) throws ServletException{

    // Order matters: the root path and the WSConfig.xml path are set before logging properties and
    // the cache are loaded, and the data source is looked up last.
    try{

      String contextRootPath = config.getServletContext().getRealPath("/");

      WSProperties.setRootPath(contextRootPath);

      // pick up the configuration file from
      // the deployment context root path
      WSProperties.setPath(contextRootPath + "/WEB-INF/conf/WSConfig.xml");

      // load the logging properties
      WSProperties.setLogProperties();

      // load the cache from the database
      CacheLoader.loadCache();

      // getDataSource repeats this null check under its own lock, so this outer test only avoids
      // taking the lock when ds is already set.
      if(ds == null)
          getDataSource();
    } catch (Exception exception) {
      // Failures are logged and swallowed, so the servlet still starts and later requests run with
      // whatever was loaded before the failure.
      logger.error(exception);
    }
  }

  /**
   * Fills each WFSConstants directory only while it is still empty, so configured values are read
   * once and then kept; synchronized so that concurrent first requests do not interleave. GML3_DIR
   * and WFS_EX_XSD_DIR fall back to XSD_DIR when their own properties leave them empty.
   * QUERYTIMEOUT is overwritten only while it equals 10, so a configured QUERY_TIMEOUT of 10 is
   * re-read on every call.
   */
  private static synchronized void setConstants()
  {
    if (WFSConstants.XSD_DIR.equals(""))
      WFSConstants.XSD_DIR = WSProperties.getProperty("WFS_XSD_DIR");
    if (WFSConstants.GML3_DIR.equals(""))
      WFSConstants.GML3_DIR = WSProperties.getProperty("GML3_XSD_DIR");
    if (WFSConstants.GML3_DIR.equals(""))
      WFSConstants.GML3_DIR = WFSConstants.XSD_DIR;

    if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
      WFSConstants.WFS_EX_XSD_DIR = WSProperties.getProperty("WFS_EX_XSD_DIR");
    if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
      WFSConstants.WFS_EX_XSD_DIR = WFSConstants.XSD_DIR;

    if (WFSConstants.QUERYTIMEOUT == 10)
      WFSConstants.QUERYTIMEOUT = new Integer(WSProperties.getProperty("QUERY_TIMEOUT"));
  }

        /**
         * Passed as the second argument of WSProperties.getProperties in doGet; this class always
         * passes false.
         */
        public boolean isXMLInterface()
        {
          return false;
        }

    /**
     * Builds an ogc:ServiceExceptionReport, version 1.2.0, holding one ogc:ServiceException whose
     * code is chosen from the request values rather than from the thrown exception.
     */
    private static oracle.xml.parser.v2.XMLElement serviceExceptionReporting( String service_str, String version_str,
    ArrayList typeNames, int featureTypeId) throws IOException
    {
       oracle.xml.parser.v2.XMLDocument document_log = new  oracle.xml.parser.v2.XMLDocument();

       oracle.xml.parser.v2.XMLElement exceptionReport_ele = (oracle.xml.parser.v2.XMLElement)document_log.createElementNS(CacheConstants.OGC_URL,"ogc:ServiceExceptionReport");
       ((oracle.xml.parser.v2.XMLDocument)exceptionReport_ele.getOwnerDocument()).setEncoding("UTF-8");
       exceptionReport_ele.setAttribute("version", "1.2.0");
       exceptionReport_ele.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                          "xmlns:xsi", CacheConstants.XSI_URL);
       // The schema location uses WFS_EX_XSD_DIR as filled by setConstants, followed by
       // OGC-exception.xsd.
       exceptionReport_ele.setAttribute("xsi:schemaLocation",
                                        "http://www.opengis.net/ogc " + WFSConstants.WFS_EX_XSD_DIR +
                                        "OGC-exception.xsd");

       document_log.appendChild(exceptionReport_ele);

       oracle.xml.parser.v2.XMLElement exception_ele = 	(oracle.xml.parser.v2.XMLElement)document_log.createElementNS(CacheConstants.OGC_URL,"ogc:ServiceException");
       exceptionReport_ele.appendChild(exception_ele);

       // With SERVICE=WFS the checks run in order and the first match sets the code; if none
       // matches, the exception element is left with no code or text.
       if( service_str != null && service_str.equals("WFS") ){

           // featureTypeId is -1 whenever no single id was given, including for comma-separated id
           // lists, so those requests report InvalidParameterValue; e.g. FEATURETYPEID=5 with no
           // TYPENAME instead reports MissingParameterValue with locator featureType.
           if(featureTypeId == -1) {
               exception_ele.setAttribute("code", "InvalidParameterValue");
               exception_ele.setAttribute("locator", "featureTypeId");
               org.w3c.dom.Text ele_text =
               document_log.createTextNode("Operation request contains an invalid parameter value");
               exception_ele.appendChild(ele_text);
           }else if( typeNames.size() == 0) {
               exception_ele.setAttribute("code", "MissingParameterValue");
               exception_ele.setAttribute("locator", "featureType");
               org.w3c.dom.Text ele_text =
               document_log.createTextNode("Operation request does not include a parameter value");
               exception_ele.appendChild(ele_text);

           }else if(!version_str.equals("1.0.0") && !version_str.equals("1.1.0")) {
                // error in version number -- VersionNegotiationFailed
                exception_ele.setAttribute("code", "VersionNegotiationFailed");
                org.w3c.dom.Text ele_text =
                document_log.createTextNode("List of versions in AcceptVersions parameter value, GetCapabilities operation request, did not include any version supported by this server");
                exception_ele.appendChild(ele_text);
           }
       }else  {
           // Any SERVICE value other than WFS, including none, is reported as a missing service
           // parameter.
           exception_ele.setAttribute("code", "MissingParameterValue");
           exception_ele.setAttribute("locator", "service");
           org.w3c.dom.Text ele_text =
           document_log.createTextNode("Operation request does not include a parameter value");
           exception_ele.appendChild(ele_text);
       }

      return exceptionReport_ele;
    }


    /**
     * Looks up the data source named by WFS_ADMIN_CONN_NAME through JNDI; being synchronized and
     * rechecking ds, concurrent callers perform at most one successful lookup.
     */
    private static synchronized void getDataSource()
    {
        if(ds != null)
            return;

        String jndiName = WSProperties.getProperty("WFS_ADMIN_CONN_NAME"); 

        try{
            // get the DataSource object for the connection
            InitialContext ctx = new InitialContext();
            ds = (DataSource) ctx.lookup(jndiName);
        } catch (java.lang.Exception ex){
            // A failed lookup is logged and leaves ds null, so a later call to this method tries
            // again.
            logger.error("Data source " + jndiName +  " not found. Please verify configuration.");
            ex.printStackTrace();
        }
    }

  /**
   * Asks the data source for a connection, retrying after each SQLException with a 100 ms pause;
   * numOfLoops counts failures and the 21st failure is rethrown, so at most 21 attempts and about
   * 2.1 seconds of sleeping occur before giving up.
   */
  private static Connection getConnection() throws Exception {
    Connection c = null;
    int numOfLoops = 0;
    //Retry up to 20 times to get a connection from the data source
    while (c == null){
        try {
            connectionLock.lock();
            try {
              // The lock is released in the inner finally even when getConnection throws, so other
              // threads are not blocked during this thread's pause.
              c =  ds.getConnection (); 
            }
            finally{
                connectionLock.unlock();
        }          
        } catch (SQLException ecp ){
            // sleep some period of time for available connection
            logger.error("Connection not available from datasource  ... " + "with exception: " +  ecp.getMessage());
            logger.error(ecp);
            logger.warn("Waiting for available connection from datasource  ...");
            // An interrupt during the pause is swallowed and the loop simply continues with the
            // next attempt.
            try { Thread.sleep(100); } catch (InterruptedException ex){}
            numOfLoops++;
            if(numOfLoops > 20)
            {
                logger.error("Connection cannot be established from datasource : " + ecp.getMessage());
                logger.error(ecp);
                // The last SQLException is rethrown to doGet, where the generic catch turns it
                // into a ServiceExceptionReport.
                throw ecp;
            }
            logger.warn("Trying again for connection from datasource ...");
        }
    }
    return c;
  }
}
