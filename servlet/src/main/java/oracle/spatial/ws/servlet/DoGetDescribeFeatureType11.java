/*
 * Answers a WFS 1.1.0 DescribeFeatureType GET request by turning the requested feature type names
 * into one merged XML Schema document. The main method looks up each name in
 * MDSYS.WFS_FeatureType$ and finds that type's entry in the CacheManager feature type table. It
 * reuses the cached schema when that schema is still current; otherwise it regenerates the schema
 * through DescribeFeatureTypeProcess and writes it back to both the database and the cache. Each
 * per-type schema is folded into the running result by mergeDescribeFeatureTypeXMLDocuments. A
 * failed lookup builds an OGC ServiceExceptionReport, which translateErrorResponse turns into a
 * WFS 1.1 exception report returned in place of the schema; setResponseContentType separately
 * chooses the HTTP content type.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.InvalidUpdateSequenceException;
import oracle.spatial.ows.exception.MissingParameterValueException;
import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.ows.exception.OperationNotSupportedException;
import oracle.spatial.ows.exception.OptionNotSupportedException;
import oracle.spatial.ows.exception.VersionNegotiationFailedException;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.DescribeFeatureTypeProcess;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Offers only static methods and keeps no instance state; the shared logger is the only field.
 */
public class DoGetDescribeFeatureType11 {

  private static Logger logger =
    Logger.getLogger("oracle.spatial.ws.servlet.DoGetDescribeFeatureType11");

  public DoGetDescribeFeatureType11() {
  }

  /**
   * Process the WFS 1.1.0 DescribeFeatureType request.
   * @param connection       a valid Connection object for the current session
   * @param ftNames          the FeatureType names from the request URL
   * @param nameSpace        Namespace from the request URL
   * @param service          the service type string
   * @param version          the version string
   * @param manager          a valid CacheManager object
   * @param schemaDir        WFS schema directory
   * @return an XMLDocument representing a WFS 1.1.0-compliant DescribeFeatureType response to the Get request
   */
  public static XMLDocument doGetDescribeFeatureType11(Connection connection,
                                                       ArrayList<String> ftNames,
                                                       String nameSpace,
                                                       String service,
                                                       String version,
                                                       CacheManager manager,
                                                       String schemaDir)
    throws ServletException, IOException, SQLException, Exception {

    // Collects the merged schema across the loop below; it stays null, and null is returned, if
    // ftNames ends up empty, for example when no feature type is stored for the version.
    XMLDocument document = null;

    logger.finest("nameSpace: " + nameSpace);

    // Feature type not provided in request.
    // Using all the feature types for the given version from db
    int featureTypeId = -1;
    // With no requested names, the caller's own list is filled with every feature type name stored
    // for this version, so the ArrayList passed in is modified.
    if (ftNames.size() == 0) {
      PreparedStatement stat = null;
      ResultSet rs = null;
      // Each row gives the namespace URL, its prefix, and the wfs:Name text taken from the stored
      // FEATUREDESC XML and cast to VARCHAR2(4000).
      String getAllFeatureTypesStringBuf =
        "select t.NAMESPACEURL, t.NAMESPACEPREFIX, XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\"; " +
        "for $i in /wfs:FeatureType return $i/wfs:Name/text()' PASSING " + "t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000))" +
        " from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION=?";

      try {
        stat = connection.prepareStatement(getAllFeatureTypesStringBuf);
        stat.setString(1, version);
        logger.finest("Get KVP DescribeFeatureType request does not have any featureTypes." +
                      " DB Command: " + getAllFeatureTypesStringBuf);
        rs = stat.executeQuery();
        while (rs.next()) {
          // Only the first row sets nameSpace, because after that it is no longer null; a
          // nameSpace that came with the request is kept. The string has the form
          // xmlns(prefix=url).
          if (nameSpace == null) {
            nameSpace = "xmlns(" + rs.getString(2) + "=" + rs.getString(1) + ")";
          }
          ftNames.add(rs.getString(3));
        }
      } finally {
        Util.close(rs, stat);
      }
    }

    // All FeatureType names are from ftNames array now.
    // request DescribeFeatureType for every featureType.
    String fullQualifiedFtName = null;
    XMLElement myRoot = null;

    for (int k = 0; k < ftNames.size(); k++) {
      String tempFtName = ftNames.get(k);
      // Drops everything up to the first colon: myns:Roads gives Roads, and Roads stays Roads
      // because indexOf returns -1 and substring(0) keeps the whole string. The prefix plays no
      // part in the lookup.
      String ftName = tempFtName.substring(tempFtName.indexOf(":") + 1);

      logger.debug("qualifiedFtName for WFS 1.1.0 DescribeFeatureType Get request : " +
                   ftName);
      //get the qualifiedFtName (in nameSpacePrefix:ftName format) and featureTypeId based on qualifiedFtName
      //Should be exists at the mdsys.WFS_FEATURETYPE$ table.
      PreparedStatement stat = null;
      OracleResultSet rset = null;

      try {
        // Matches on the bare name only, so several rows can come back; the loop keeps the id,
        // cached name and namespace of the last row.
        String sqlCommand =
            "SELECT featuretypeid, NAMESPACEURL, NAMESPACEPREFIX from MDSYS.WFS_FEATURETYPE$ where featuretypename = ?";
        stat = connection.prepareStatement(sqlCommand);
        stat.setString(1, ftName);
        rset = (OracleResultSet)stat.executeQuery();
        long numFeatureType = 0;
        while (rset.next()) {
          numFeatureType++;
          // A row with a null id ends the whole request with an error report (code -1), and the
          // schemas already merged for earlier names are discarded.
          if (rset.getNUMBER(1) == null) {
            return
                (XMLDocument)translateErrorResponse(serviceExceptionReporting(service,
                                                                              version,
                                                                              ftNames,
                                                                              -1)).getOwnerDocument();

          }

          // getNUMBER returns an Oracle NUMBER, narrowed here to int; the id is the key into the
          // CacheManager id-to-name map.
          featureTypeId = rset.getNUMBER(1).intValue();
          logger.finest("featureTypeId found: " + featureTypeId);

          fullQualifiedFtName =
              (String)manager.getFtIdNameMap().get(new Integer(featureTypeId));
          logger.finest("fullQualifiedFtName for the found featureTypeId : " +
                        fullQualifiedFtName);
          // Replaces any namespace from the request or from the all-types query with this feature
          // type's own prefix and URL, in the xmlns(p=u) form that the merge step parses.
          nameSpace =
              "xmlns(" + rset.getString(3) + "=" + rset.getString(2) + ")";
        }
        // No stored type has this name, so the request ends with an error report (code -2) instead
        // of a partial schema.
        if (numFeatureType == 0) {
          // No stored feature type matches the requested name
          return
              (XMLDocument)translateErrorResponse(serviceExceptionReporting(service,
                                                                            version,
                                                                            ftNames,
                                                                            -2)).getOwnerDocument();
        }
      } finally {
        Util.close(rset, stat);
      }

      String fTypeNS = nameSpace;
      // fTypeNS and fTypeName, the name segment of the cached qualified name, are the inputs the
      // schema generator below receives.
      String fTypeName = manager.getNameSegment(fullQualifiedFtName);
      logger.finest("fTypeNS : " + fTypeNS + " ; " + "fTypeName : " +
                    fTypeName);
      manager.printTable();

      // Temporary memory for featureType table stored in Cache
      Hashtable ftTable =
          (Hashtable)manager.getFeatureTypeTable().get(fullQualifiedFtName);
      logger.debug("fullQualifiedFtName for WFS 1.1.0 DescribeFeatureType Get request : " +
                   fullQualifiedFtName);

      // If FeatureType information was not stored in Cache
      if (ftTable == null) {
        // A feature type that exists in the database but has no entry in the cache table stops the
        // request with a plain Exception rather than an OWS report.
        throw new Exception("Invalid feature type id provided.");
      } else {
        // The cached schema is reused only when its generation time is not earlier than the last
        // feature update. For example, a schema generated at time 5 with an update at time 3 is
        // reused, while an update at time 7 forces regeneration. A missing cached schema also
        // forces regeneration.
        if ((ftTable.get(CacheConstants.DESCRIBEFEATURETYPE) != null) &&

            !((Timestamp)ftTable.get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS)).before((Timestamp)ftTable.get(CacheConstants.LASTFEATUREUPDATETS))) {
          // Cached DescribeFeatureType (of the same FT) is up to date, use its root element
          myRoot =
              (XMLElement)((XMLDocument)ftTable.get(CacheConstants.DESCRIBEFEATURETYPE)).getDocumentElement();
        } else {
          // No cached or an outdated DescribeFeatureType: generate the xsd and store it in DB and cache
          myRoot =
              (XMLElement)DescribeFeatureTypeProcess.generateFeatureTypeXSD(connection,
                                                                            fTypeNS,
                                                                            fTypeName,
                                                                            manager,
                                                                            schemaDir,
                                                                            "1.1.0").getDocumentElement();
          // Stores the new schema in one PL/SQL round trip: parameter 1 is the XMLType, 2 and 3
          // are the feature type id, and 4 and 5 return the stored generation and update
          // timestamps.
          CallableStatement cst = null;
          Timestamp lastDescribetime = null;
          Timestamp lastUpdatetime = null;
          try {
            // LASTDESCRIBEFEATURETYPEGENTS is set from the database sysdate, and both timestamps
            // are read back so that the next request's freshness check compares values from the
            // same database clock.
            String insertStatementText =
              " declare t1 timestamp(6); t2 timestamp(6); begin update mdsys.WFS_FeatureType$ set DESCRIBEFEATURETYPE = ?, " +
              "LASTDESCRIBEFEATURETYPEGENTS = sysdate where featureTypeId = ?; select LASTDESCRIBEFEATURETYPEGENTS, " +
              "LASTFEATUREUPDATETS into t1, t2 from mdsys.WFS_FeatureType$ where featureTypeId = ?; ? := t1; ?:= t2; end; ";
            cst = connection.prepareCall(insertStatementText);
            // The generated document is printed to a string because the XMLType below is built
            // from text.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ((XMLDocument)myRoot.getOwnerDocument()).print(pw);
            String sStrVal = sw.toString();
            XMLType xVal = new XMLType(connection, sStrVal);
            cst.setObject(1, xVal);
            cst.setInt(2, featureTypeId);
            cst.setInt(3, featureTypeId);
            cst.registerOutParameter(4, java.sql.Types.TIMESTAMP);
            cst.registerOutParameter(5, java.sql.Types.TIMESTAMP);
            logger.finest("DB Command :" + insertStatementText);
            logger.finest("Parameter 1 :  " + xVal.getStringVal());
            logger.finest("Parameter 2 :  " + featureTypeId);
            logger.finest("Parameter 3 :  " + featureTypeId);
            logger.finest("Parameter 4 :  OUT Types.TIMESTAMP");
            logger.finest("Parameter 5 :  OUT Types.TIMESTAMP");

            // The update and the select run together; if execute throws, the exception passes
            // through the finally block and the cache updates below are skipped.
            cst.execute();
            lastDescribetime = cst.getTimestamp(4);
            lastUpdatetime = cst.getTimestamp(5);
          } finally {
            Util.close(cst);
          }
          // A null out value leaves the previously cached timestamp in place.
          if (lastDescribetime != null) {
            ftTable.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS,
                        lastDescribetime);
          }
          if (lastUpdatetime != null) {
            ftTable.put(CacheConstants.LASTFEATUREUPDATETS, lastUpdatetime);
          }
          // Storing the owner document makes this same object the cached schema, so later requests
          // and the value returned here can share it.
          if (myRoot != null) {
            // Put the xml it to cache
            ftTable.put(CacheConstants.DESCRIBEFEATURETYPE,
                        (XMLDocument)myRoot.getOwnerDocument());
          }
        }
      }
      //Calling the function to merge all the DescribeFeatureType 1.1.0 responses into one.
      XMLDocument myDoc = (XMLDocument)myRoot.getOwnerDocument();
      // The whole document is serialized only when the logger level is at or below DEBUG, which
      // avoids that cost otherwise.
      if (logger.getLevel() <= Logger.DEBUG) {
        logger.debug("Print myRoot : " +
                     WFSUtil.convertXMLToString(myDoc));
      }
      // On the first pass document is null and the merge returns myDoc unchanged, so a single-type
      // request returns the cached document object itself. From the second pass on, a new document
      // is built and the cached ones are only copied.
      document =
          mergeDescribeFeatureTypeXMLDocuments(document, myDoc, nameSpace);
    }
    return document;
  }

  /**
   * Combines two schemas into a new xsd:schema document holding, in this order, every xsd:import
   * from both, the xsd:element declarations that carry substitutionGroup, and every
   * xsd:complexType. The queries use //, so matches anywhere in each tree are taken, and
   * duplicates between the inputs are kept. Only the root attributes set here appear on the
   * result; other attributes on the source roots are not copied.
   */
  private static XMLDocument mergeDescribeFeatureTypeXMLDocuments(XMLDocument doc1,
                                                                  XMLDocument doc2,
                                                                  String nameSpace) throws XSLException {
    NamedNodeMap namednodemap;
    // When one input is null, the other is returned as is, without copying.
    if (doc2 == null) {
      return doc1;
    }
    if (doc1 == null) {
      return doc2;
    }
    XMLDocument doc3 = new XMLDocument();
    XMLElement xsdRoot =
      (XMLElement)doc3.createElementNS("http://www.w3.org/2001/XMLSchema",
                                      "xsd:schema");
    // nameSpace must have the form xmlns(prefix=url): the target namespace is the text after the
    // first '=' up to the last character, so xmlns(app=U) gives U. Because the caller passes the
    // current type's namespace, the final result carries the namespace of the last type processed.
    xsdRoot.setAttribute("targetNamespace",
                         nameSpace.substring(nameSpace.indexOf("=") + 1,
                                             nameSpace.length() - 1));
    xsdRoot.setAttribute("elementFormDefault", "qualified");
    xsdRoot.setAttribute("version", "1.1.0");
    // Declares the prefix found between '(' and the first '=' (app in xmlns(app=U)) for that URL;
    // the attribute name is CacheConstants.XMLNS followed by the prefix.
    xsdRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
                           CacheConstants.XMLNS +
                           nameSpace.substring(nameSpace.indexOf("(") + 1,
                                               nameSpace.indexOf("=")),
                           nameSpace.substring(nameSpace.indexOf("=") + 1,
                                               nameSpace.length() - 1));
    xsdRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
                           "xmlns:gml",
                           CacheConstants.GML_URL);

    // A throwaway element whose only role is to carry the xmlns:xsd binding, so the xsd prefix
    // resolves in the XPath queries below.
    XMLElement xsdNSResolve = (XMLElement)(new XMLDocument()).createElement("xsdNSResolve");
    xsdNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd",
                                "http://www.w3.org/2001/XMLSchema");

    XMLElement doc1Root = (XMLElement)doc1.getDocumentElement();
    NodeList doc1ImportList =
      doc1Root.selectNodes("//xsd:import", xsdNSResolve);
    NodeList doc1ElementList =
      doc1Root.selectNodes("//xsd:element", xsdNSResolve);
    NodeList doc1ComplexTypeList =
      doc1Root.selectNodes("//xsd:complexType", xsdNSResolve);

    XMLElement doc2Root = (XMLElement)doc2.getDocumentElement();
    NodeList doc2ImportList =
      doc2Root.selectNodes("//xsd:import", xsdNSResolve);
    NodeList doc2ElementList =
      doc2Root.selectNodes("//xsd:element", xsdNSResolve);
    NodeList doc2ComplexTypeList =
      doc2Root.selectNodes("//xsd:complexType", xsdNSResolve);

    // importNode makes deep copies owned by doc3, so the source documents, cached ones included,
    // are not changed.
    for (int i = 0; i < doc1ImportList.getLength(); i++) {
      xsdRoot.appendChild(doc3.importNode(doc1ImportList.item(i), true));
    }
    for (int i = 0; i < doc2ImportList.getLength(); i++) {
      xsdRoot.appendChild(doc3.importNode(doc2ImportList.item(i), true));
    }
    // flag becomes 1 when an element has a substitutionGroup attribute, and only such elements are
    // appended; other element declarations survive only inside a copied complexType.
    int flag = 0;
    for (int i = 0; i < doc1ElementList.getLength(); i++) {

      Node temp = doc3.importNode(doc1ElementList.item(i), true);

      namednodemap = temp.getAttributes();
      flag = 0;

      for (int k = 0; k < namednodemap.getLength(); k++) {
        if ("substitutionGroup".equals(namednodemap.item(k).getNodeName())) {
          flag = 1;
          break;
        }
      }
      if (flag != 0) {
        xsdRoot.appendChild(temp);
      }
    }
    // Applies the same substitutionGroup filter to the second document's elements.
    for (int j = 0; j < doc2ElementList.getLength(); j++) {

      Node temp = doc3.importNode(doc2ElementList.item(j), true);

      namednodemap = temp.getAttributes();
      flag = 0;

      for (int k = 0; k < namednodemap.getLength(); k++) {
        if ("substitutionGroup".equals(namednodemap.item(k).getNodeName())) {
          flag = 1;
          break;
        }
      }
      if (flag != 0) {
        xsdRoot.appendChild(temp);
      }
    }
    // Complex types are copied whole, together with the element declarations nested inside them.
    for (int i = 0; i < doc1ComplexTypeList.getLength(); i++) {
      xsdRoot.appendChild(doc3.importNode(doc1ComplexTypeList.item(i), true));
    }
    for (int i = 0; i < doc2ComplexTypeList.getLength(); i++) {
      xsdRoot.appendChild(doc3.importNode(doc2ComplexTypeList.item(i), true));
    }

    // The root is attached to doc3 last, after all its children have been added.
    doc3.appendChild(xsdRoot);

    if (logger.getLevel() <= Logger.DEBUG) {
      logger.debug("Print : " +
                   WFSUtil.convertXMLToString(doc3));
    }
    return doc3;
  }

  /**
   * Builds an OGC ServiceExceptionReport with one ServiceException; the checks run in a fixed
   * order and the first match sets code, locator and text. A missing or non-WFS service takes
   * priority over errorCode, so an unknown type name sent with service=wfs in lower case is
   * reported as a missing service parameter.
   */
  private static XMLElement serviceExceptionReporting(String service,
                                                     String version,
                                                     ArrayList<String> ftNames,
                                                     int errorCode) {
    XMLDocument xd = new XMLDocument();
    XMLElement seRoot =
      (XMLElement)xd.createElementNS(CacheConstants.OGC_URL, "ogc:ServiceExceptionReport");
    ((XMLDocument)seRoot.getOwnerDocument()).setEncoding("UTF-8");
    seRoot.setAttribute("version", "1.2.0");
    seRoot.setAttributeNS("http://www.w3.org/2000/xmlns/",
                          "xmlns:xsi",
                          CacheConstants.XSI_URL);
    seRoot.setAttribute("xsi:schemaLocation",
                        "http://www.opengis.net/ogc " + WFSConstants.WFS_EX_XSD_DIR +
                        "OGC-exception.xsd");
    xd.appendChild(seRoot);
    XMLElement se =
      (XMLElement)xd.createElementNS(CacheConstants.OGC_URL, "ogc:ServiceException");
    seRoot.appendChild(se);
    if (service == null || !service.equals("WFS")) {
      se.setAttribute("code", "MissingParameterValue");
      se.setAttribute("locator", "service");
      se.appendChild(xd.createTextNode("Operation request does not include a parameter value"));
      return seRoot;
    }
    // An empty ftNames is reported as a missing featureType parameter before errorCode is
    // examined.
    if (ftNames.size() == 0) {
      se.setAttribute("code", "MissingParameterValue");
      se.setAttribute("locator", "featureType");
      se.appendChild(xd.createTextNode("Operation request does not include a parameter value"));
      return seRoot;
    }
    // -1 marks a stored row with a null id, and -2 marks a name with no stored row.
    if (errorCode == -1) {
      se.setAttribute("code", "InvalidParameterValue");
      se.setAttribute("locator", "featureTypeId");
      se.appendChild(xd.createTextNode("Operation request contains an invalid parameter value"));
      return seRoot;
    }
    if (errorCode == -2) {
      se.setAttribute("code", "InvalidParameterValue");
      se.setAttribute("locator", "typeName");
      se.appendChild(xd.createTextNode("Operation request contains an invalid parameter value"));
      return seRoot;
    }
    // The version check is reached only for other error codes; only the exact strings 1.0.0 and
    // 1.1.0 pass it.
    if (!version.equals("1.0.0") &&
        !version.equals("1.1.0")) {
      se.setAttribute("code", "InvalidParameterValue");
      se.setAttribute("locator", "version");
      se.appendChild(xd.createTextNode("Operation request contains an invalid parameter value"));
      return seRoot;
    }
    // When no check matches, the ServiceException is returned without code, locator or text.
    return seRoot;
  }

  /**
   * Picks the HTTP content type: the value of the first parameter whose name equals OUTPUTFORMAT,
   * ignoring case, is used as given; without one, a GML subtype is chosen from the version.
   */
  static void  setResponseContentType(HttpServletRequest request,
                                      HttpServletResponse response,
                                      String version,
                                      String service,
                                      ArrayList ftNames,
                                      CacheManager manager) throws UnsupportedEncodingException {
    String outputFormatString = null;
    for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
      String aHeader = (String)e.nextElement();
      if (aHeader != null && aHeader.toUpperCase().equals("OUTPUTFORMAT")) {
        outputFormatString = request.getParameter(aHeader);
        // A value that still contains '%' is decoded once more as UTF-8; for example, text%2Fxml
        // becomes text/xml.
        if (outputFormatString != null && outputFormatString.contains("%")) {
          outputFormatString =
              URLDecoder.decode(outputFormatString, "UTF-8");
        }
        break;
      }
    }
    // For versions other than 1.0.0 and 1.1.0 with no OUTPUTFORMAT, no content type is set here.
    if (outputFormatString == null) {
      if (version.equals("1.0.0")) {
        response.setContentType("text/xml; subtype=gml/2.1.2");
      } else if (version.equals("1.1.0")) {
        response.setContentType("text/xml; subtype=gml/3.1.1");
      }
    } else {
      response.setContentType(outputFormatString);
    }
  }

  /**
   * Reads code, locator and text from the ServiceException children of the report root and
   * rebuilds the report through the WFS 1.1 exception handler; when there are several children,
   * later values overwrite earlier ones.
   */
  private static XMLElement translateErrorResponse(XMLElement error) {
    String locator = null;
    String code = null;
    String text = null;

    for (Node child = error.getFirstChild(); child != null;
         child = child.getNextSibling()) {
      if (child.hasAttributes()) {
        NamedNodeMap attrs = child.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
          Node item = attrs.item(i);
          // Attribute names are compared ignoring case.
          if (item.getNodeName().equalsIgnoreCase("code")) {
            code = item.getNodeValue();
          } else if (item.getNodeName().equalsIgnoreCase("locator")) {
            locator = item.getNodeValue();
          }
        }
      }
      // Takes the child's first node and keeps its trimmed text only when it is a non-empty text
      // node.
      Node grandchild = child.getFirstChild();
      if (grandchild.getNodeType() == Node.TEXT_NODE) {
        String t = grandchild.getNodeValue().trim();
        if (t.length() > 0) {
          text = t;
        }
      }
    }
    logger.finest("locator: " + locator + " code: " + code + " text: " + text);
    OWSException ex = null;
    // Exact code strings map to the matching OWS exception types, and any other code becomes
    // NoApplicableCodeException; serviceExceptionReporting only produces MissingParameterValue and
    // InvalidParameterValue.
    if (code.equals("MissingParameterValue")) {
      ex = new MissingParameterValueException(text, locator, null, null);
    } else if (code.equals("InvalidParameterValue")) {
      ex = new InvalidParameterValueException(text, locator, null, null);
    } else if (code.equals("OptionNotSupportedException")) {
      ex = new OptionNotSupportedException(text, locator, null, null);
    } else if (code.equals("OperationNotSupportedException")) {
      ex = new OperationNotSupportedException(text, locator, null, null);
    } else if (code.equals("VersionNegotiationFailedException")) {
      ex = new VersionNegotiationFailedException(text, locator, null, null);
    } else if (code.equals("InvalidUpdateSequenceException")) {
      ex = new InvalidUpdateSequenceException(text, locator, null, null);
    } else {
      ex = new NoApplicableCodeException(text, locator, null, null);
    }

    // The caller returns this element's owner document as the response, so the error report takes
    // the place of the schema.
    return OWSExceptionHandlerFactory.getInstance().create(OWSExceptionHandlerType.WFS11ExceptionHandler).createExceptionReport(ex);
  }

}
