/*
 * Turns a WFS GetFeature request given as HTTP key-value parameters into an XML wfs:GetFeature
 * element, runs it through WFSProcessor and returns the resulting document. The servlet entry
 * point sets the response content type from OUTPUTFORMAT. The parameter parser then collects each
 * recognised parameter into lists and single values. A single-query builder handles at most one
 * type name and one feature id, and a multi-query builder handles everything else; both read
 * feature-type metadata from MDSYS.WFS_FeatureType$ and the CacheManager. When feature ids are
 * given without a type name, the ids are matched against each feature type's gml:id column to find
 * the types that own them.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.svrproxy.SdoWsXmlServlet;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Holds only static methods; the logger is the only static field, so calls share no other state.
 */
public class DoGetGetFeature11 {
	private final static Logger logger = Logger.getLogger(DoGetGetFeature11.class.getName());
	/**
	 * Entry point that has the response. It scans the parameter names ignoring case, so
	 * outputFormat and OUTPUTFORMAT both count, and takes the first one enumerated that equals
	 * OUTPUTFORMAT. It sets the content type from it and then delegates to the overload without
	 * the response, which parses every parameter again. The content type has to be set here
	 * because the other overload never sees the response.
	 */
	public static XMLDocument doGetGetFeature11(Connection conn, String namespace, HttpServletRequest req, HttpServletResponse resp, String qbeDTDRoot, String eleHierRoot, String insertTypeRoot, String service, String version, CacheManager cacheMgr) throws ServletException, IOException, SQLException, Exception {
        
        //  Get XML feature data (GetFeature Request)
		String outputFormat = null;
		Enumeration paramNames = req.getParameterNames();
		while(paramNames.hasMoreElements()){
		 String paramName = (String)paramNames.nextElement();
		 if(paramName != null){
		   if(paramName.toUpperCase().equals("OUTPUTFORMAT")){
			outputFormat = req.getParameter(paramName);
			break;
		   }
		 }
		}
		setResponseContentType(resp, outputFormat, version);
		return doGetGetFeature11(conn, namespace, req, qbeDTDRoot, eleHierRoot, insertTypeRoot, service, version,cacheMgr);
    }
    /**
     * Finds, for a request that gives feature ids but no type name, which feature types own those
     * ids. It returns a flat list of (prefixed type name, feature id) pairs. For example, it
     * returns [parks:PARK, p1, roads:ROAD, r7] when p1 is in the first type's gml:id column and r7
     * is in the second's. Types are scanned in the order the metadata query returns them. Scanning
     * stops once the number of matches reaches the number of requested ids. Ids found in no
     * scanned type produce no pair. A scanned type that has no gml:id attribute raises
     * InvalidParameterValueException.
     */
    private static ArrayList crossCheckFeatureTypeNameVsFeatureIds(Connection conn, CacheManager cacheMgr, String version, ArrayList featureIds) throws ServletException, IOException, SQLException, OWSException, Exception {
    	int fetchedFid = 0;    	
    	ArrayList newTypeNames = new ArrayList();
    	ArrayList ftNames = new ArrayList();
    	String nameSpace = null;
        PreparedStatement pst = null;
        OracleResultSet rset = null;
        try{
        	// Column 3 is the text of wfs:Name taken from each type's stored FEATUREDESC XML,
        	// possibly prefixed as in parks:PARK; the prefix and URL of the first row are kept in
        	// nameSpace as xmlns(prefix=url).
        	String sql = "select t.NAMESPACEURL, t.NAMESPACEPREFIX, XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\"; for $i in /wfs:FeatureType return $i/wfs:Name/text()' PASSING t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000)) from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION=?";
        	
        	pst = conn.prepareStatement(sql);
        	pst.setString(1, version);
        	rset = (OracleResultSet) pst.executeQuery();

        	while (rset.next()) {
        		if(nameSpace == null){ 
        		 nameSpace = "xmlns(" + rset.getString(2) + "=" + rset.getString(1) + ")";
        		}
                 ftNames.add(rset.getString(3));
             }
         }finally{
        	 Util.close(rset, pst);
         }
    	int ii = 0;
    	boolean find = false;
        while (ii < ftNames.size()) { // find all string result of ftNames query
         String prefixName = (String) ftNames.get(ii);
         String fullQualifiedFtName = null;
         // The lookup by featuretypename uses the part after the first colon; a name without a
         // colon stays whole, because indexOf gives -1 and substring(0) returns the full string.
         String ftName = prefixName.substring(prefixName.indexOf(":")+1);
         int ftid = -1;
         try{

        	String sql= "SELECT featuretypeid from MDSYS.WFS_FEATURETYPE$ where featuretypename = ?";
            pst = conn.prepareStatement(sql);
            pst.setString(1, ftName);
            rset = (OracleResultSet) pst.executeQuery();
            // If several rows share the name, each row overwrites ftid and the qualified name, so
            // the last row wins; with no row, fullQualifiedFtName stays null.
            while (rset.next()) {
              ftid = -1;
              if(rset.getNUMBER(1) == null)
               throw new InvalidParameterValueException("Invalid feature type id provided",
                  "FeatureTypeId",
                  "WFSServlet.doGet", null);
              else
               ftid = rset.getNUMBER(1).intValue();
              logger.finest("featureTypeId found: " + ftid);
              // The cache maps the numeric id to the fully qualified name, which is the key for
              // the table-name and attribute caches used below.
              fullQualifiedFtName = (String)cacheMgr.getFtIdNameMap().get(new Integer(ftid));
              logger.finest("fullQualifiedFtName for the found featureTypeId : "+fullQualifiedFtName);
            }
         }finally{
        	 Util.close(rset, pst);
         }
         // The cached table name is passed through checkSQLName with the cache's maximum length
         // for qualified schema.table names before it is concatenated into the SELECT below.
         String quotedFtName = oracle.spatial.util.Util.checkSQLName(cacheMgr.getFeatureTableName(fullQualifiedFtName),
        		                                     CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
         ArrayList ftAttrNames = new ArrayList();
         ArrayList ftColumnNames = new ArrayList();
         // Each attribute is a Hashtable holding a column name and an attribute name. The two
         // lists are filled in step, so index n of one matches index n of the other, which lets m
         // select the column of the gml:id attribute.
         ArrayList tmpAttrs = (ArrayList) (cacheMgr.getFeatureTypeAttrs().get(fullQualifiedFtName));
         if (tmpAttrs != null) {
             if (tmpAttrs.size() > 0) {
                 for (int j = 0; j < tmpAttrs.size(); j++) {
                     Hashtable tmpAttr = (Hashtable) tmpAttrs.get(j);                     
                     ftColumnNames.add(tmpAttr.get(CacheConstants.COLUMNNAME));
                     ftAttrNames.add(tmpAttr.get(CacheConstants.ATTRNAME));
                 }
             }
         }
         int exist = 0;
         int m = -1;
         // gml:id is matched ignoring case, and the first match wins.
         for (int n = 0; n < ftAttrNames.size(); n++) {
             if (((String) (ftAttrNames.get(n))).equalsIgnoreCase(
                     "gml:id")) {
                 exist = 1;
                 m = n;
                 break;
             }
         }
         if (ftColumnNames.size() == 0 || exist == 0) {
             // there needs to be a gml:id attribute 
             // as at least one attribute for a spatial feature type object
             throw new InvalidParameterValueException("There needs to be a gml:id value for the featureType instance and a corresponding column in the featureType table.",
                 "gml:id",
                 "WFSServlet.doGet", null);
         } else {
             ArrayList fids = new ArrayList();
             rset = null;
             try {
                 // Reads every non-null gml:id value of the whole table into memory, then tests
                 // each requested id against that list with contains.
                 String sql = "SELECT " + ftColumnNames.get(m) +
                     " from  " + quotedFtName;
                 pst = conn.prepareStatement(sql);
                 rset = (OracleResultSet) pst.executeQuery();
                 while (rset.next()) {
                     if (rset.getString(1) != null) {
                         String fid = rset.getString(1);
                         fids.add(fid);
                     }
                 }
               }finally {
            	 Util.close(rset, pst);
               }
                 // the fetched count accumulates over all feature types
                 for (int m1 = 0; m1 < featureIds.size(); m1++) {
                     String inputFid = (String) (featureIds.get(m1));
                     if (fids.contains(inputFid)) {
                         fetchedFid++;
                         // Once the running total of matches equals the number of requested ids,
                         // the outer loop stops. For example, with ids [a, b], a match in the
                         // first type and b in the second stops the scan after the second type,
                         // and later types are never queried.
                         if (fetchedFid == featureIds.size()) {
                             find = true;                             
                         }
                         // Two entries are added per match, in type order and then id order, which
                         // is the (name, id) layout the multi-query builder reads.
                         newTypeNames.add(prefixName);
                         newTypeNames.add(inputFid);
                     }
                 }
                 if (find) {
                     break;                     
                 }
             }
             
               ii++;
         } 
         return newTypeNames;
	}
	
	 /**
	  * Builds a GetFeature request with one wfs:Query for typeNames.get(0) only. The request is
	  * assembled as text and then parsed, so every value placed in it lands verbatim in the
	  * markup. Of the feature-id, FILTER and BBOX constraints, one is written only when it is the
	  * only kind given; when two kinds are present, none of them is written.
	  */
	 private static XMLElement createXMLRequest(Connection conn, String namespace, ArrayList featureIds, ArrayList typeNames, String outputFormat, ArrayList filters, ArrayList bbox, ArrayList propertyNames, ArrayList sortByValue, String srsName, String featureVersion, String service, String version, CacheManager cacheMgr) throws ServletException, IOException, SQLException, Exception{
    	
	 
		 int hasFid = 0;
		 int needFilter = 0;
		 int hasBBox = 0;
		 
		 if(featureIds.size() > 0)
		  hasFid = 1;
		 if(filters.size() > 0)
		  needFilter = 1;
		 
		 if(bbox.size() > 0)
		  hasBBox = 1;
		 
	
		boolean crossCheck = false;
		if(typeNames.size() == 0){
		 crossCheck = true;			
		}  
		// With no type name but with feature ids, the pairs from the cross-check replace
		// typeNames; only the first pair's name is used below.
		if(crossCheck && hasFid == 1){
			typeNames = crossCheckFeatureTypeNameVsFeatureIds(conn, cacheMgr, version, featureIds);
		} 
		
		boolean constructTypeNames = false;
		// An empty list here means neither a type name nor a matching id was found, so the
		// metadata query below fills typeNames with every feature type of this version.
		if(typeNames.size() == 0){
			constructTypeNames = true;
		}
		
		if(typeNames.size() > 0) // first ftName in the list
		 logger.finest("ftname: " + typeNames.get(0));
		 
		StringBuffer getFeaturePayload = new StringBuffer();                            
        getFeaturePayload.append("<?xml version=\"1.0\" encoding = \"UTF-8\"?>\n" +
        "<wfs:GetFeature \n" +
        "  service=\"" + service +"\"\n" +
        "  version=\"" +version+"\"\n");
        if(outputFormat != null)
         getFeaturePayload.append("  outputFormat=\"" + outputFormat + "\"\n");
        else
         getFeaturePayload.append("  outputFormat=\"text/xml; subtype=gml/3.1.1\"\n");
        getFeaturePayload.append("  xmlns:wfs=\"http://www.opengis.net/wfs\"\n"+
        "  xmlns:ogc=\"http://www.opengis.net/ogc\"\n" +
        "  xmlns:gml=\"http://www.opengis.net/gml\"\n");
        if(namespace == null || constructTypeNames){ 
         // a NAMESPACE of the request stays; else the prefix is bound to the requested type's own row
         boolean namespaceGiven = namespace != null;
         PreparedStatement pst = null;
         ResultSet rset = null;
         try{
        	                       String sql = "select t.NAMESPACEURL, t.NAMESPACEPREFIX, XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\"; for $i in /wfs:FeatureType return $i/wfs:Name/text()' PASSING t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000)) from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION=?";
        	                       pst = conn.prepareStatement(sql);      
        	                       pst.setString(1, version);
        	                       logger.finest("Get KVP GetFeature request does not have namespace in its parameters. DB Command: " + sql);                             
        	                       rset = pst.executeQuery();
        	                       while (rset.next()) {
        	                        // When no namespace was given, the first row's binding is
        	                        // always taken, because namespace is still null. It is then
        	                        // replaced by the row whose name equals typeNames.get(0).
        	                        // While typeNames is being constructed, that name is the first
        	                        // row's own name.
        	                        if(!namespaceGiven && (namespace == null || typeNames.get(0).equals(rset.getString(3)))){ 
        	                          namespace = "xmlns(" + rset.getString(2) + "=" + rset.getString(1) + ")";	
		                            }
		                            if(constructTypeNames){
		                            // Each constructed name is followed by an empty id, so
		                            // typeNames keeps the (name, id) pair layout.
		                            typeNames.add(rset.getString(3));
		                            typeNames.add("");
		                            }
        	                       }
         }finally{
        	 Util.close(rset, pst);
         }
         constructTypeNames = false;
        }
        String ftName_raw = (String)typeNames.get(0);
        // The prefix is the text before the first colon, for example parks for parks:PARK; with no
        // colon, indexOf gives -1, Math.max turns it into 0 and the prefix is empty.
        String wfsNamespaceName = ftName_raw.substring(0, Math.max(ftName_raw.indexOf(":"), 0));
        // The namespace is expected as xmlns(prefix=url); the URL is the text after the first '='
        // without the final ')', so xmlns(p=urn:x:y) gives urn:x:y.
        String nameSpaceURL = namespace.substring(namespace.indexOf("=") + 1, namespace.length() - 1);
        logger.finest("nameSpaceURL:" +nameSpaceURL);
      
        // a type name without a prefix is found by its name alone, so no prefix is bound for it
        if(!wfsNamespaceName.equals(""))
        getFeaturePayload.append("  xmlns:"+wfsNamespaceName+"=\""+nameSpaceURL+"\"");
        getFeaturePayload.append(">\n");
        // typeNames was already read at index 0 above, so this check holds whenever the method
        // gets this far.
        if(typeNames.size() > 0)
        getFeaturePayload.append("  <wfs:Query typeName=\""+typeNames.get(0)+"\"");
        if(srsName != null){
        getFeaturePayload.append("  srsName=\""+srsName+"\">\n");
        }
        else 
        getFeaturePayload.append(">\n");
        
        if(propertyNames.size() > 0){
        // ["parks/parks:STO_NAM", "parks/parks:OBJECTID"] propertyname given like this	
        // propertyName in the format: path/path/something as it is given relative to the path (not beginning with /)
        // we look at the innermost something and just get the value after /	
		for(int n=0; n < propertyNames.size(); n++){
		String pro = (String)propertyNames.get(n);
		// Only the text up to and including the first '/' is dropped. So parks/parks:STO_NAM
		// becomes parks:STO_NAM, and a/b/c becomes b/c. A name without '/' is kept whole, since
		// indexOf gives -1. A bare * emits no element.
		String pro1 = pro.substring(pro.indexOf("/")+1);
		if(!pro1.equals("*"))
		getFeaturePayload.append("    <wfs:PropertyName>"+pro1+"</wfs:PropertyName>\n");
		}
		}
        // Feature ids become GmlObjectId entries inside one ogc:Filter, which is written only when
        // neither FILTER nor BBOX was given.
        if(featureIds.size() > 0 && needFilter == 0 && hasBBox == 0){
        getFeaturePayload.append("    <ogc:Filter>\n");
        for(int n=0; n < featureIds.size(); n++){
         String fid = (String)featureIds.get(n);
         getFeaturePayload.append("      <ogc:GmlObjectId gml:id=\""+fid+"\"/>\n");		
        }
        getFeaturePayload.append("    </ogc:Filter>\n");  
        }
        if(filters.size() > 0 && hasFid == 0 && hasBBox == 0){
         for(int n=0; n < filters.size(); n++){
          String filter = (String)filters.get(n);
          // Each FILTER value is written unchanged as its own line, so it has to be complete
          // filter markup on its own.
          getFeaturePayload.append("    "+filter+"\n");	 
         }	
        }
        if(bbox.size() > 0 && hasFid == 0 && needFilter == 0){
         getFeaturePayload.append("    <ogc:Filter>\n      <ogc:BBOX>\n        <gml:Envelope");
         if(srsName != null){
         getFeaturePayload.append("  srsName=\""+srsName+"\">\n");
         }
         else 
         getFeaturePayload.append(">\n");
         // Only the first BBOX value is used. Its comma-separated numbers are split in half: the
         // first half forms lowerCorner and the rest forms upperCorner. For example, 1,2,3,4 gives
         // lower 1 2 and upper 3 4, and with five values the upper corner gets the extra one.
         // StringTokenizer skips empty tokens, so 1,,2 yields two values.
         String bbox_raw = (String)bbox.get(0);
          ArrayList bbox_coords = new ArrayList();
          int coordsLen = 0;
          logger.finest("coordsStr: " + bbox_coords); 
          if (bbox_raw.indexOf(",") > -1) {
           StringTokenizer str = new StringTokenizer(bbox_raw, ",");
           while (str.hasMoreTokens()) {
            bbox_coords.add(str.nextToken());
           }
          } else {
           bbox_coords.add(bbox_raw);
          }
          getFeaturePayload.append("          <gml:lowerCorner>");
          coordsLen = bbox_coords.size();
          // The values are joined with spaces, leaving no separator after the last value of each
          // half.
          for(int k = 0; k < coordsLen/2; k++)
          if(k == (coordsLen/2 - 1))
          getFeaturePayload.append(bbox_coords.get(k));
          else
          getFeaturePayload.append(bbox_coords.get(k) + " ");          
          getFeaturePayload.append("</gml:lowerCorner>\n");
          getFeaturePayload.append("          <gml:upperCorner>");
          coordsLen = bbox_coords.size();
          for(int k = coordsLen/2; k < coordsLen; k++)
          if(k == (coordsLen - 1))
          getFeaturePayload.append(bbox_coords.get(k));
          else
          getFeaturePayload.append(bbox_coords.get(k) + " ");  
          getFeaturePayload.append("</gml:upperCorner>\n");
          getFeaturePayload.append("        </gml:Envelope>\n"+
          "      </ogc:BBOX>\n"+ 
          "    </ogc:Filter>\n");  
        }
        String propertyName;
        if(sortByValue.size() > 0){
         for(int n=0; n < sortByValue.size(); n++){
         String sortBy = (String)sortByValue.get(n);
         propertyName = null;
         String sortOrder = null;
         // A SORTBY entry is a property name, optionally followed by a space and an order. A maps
         // to ASC and D maps to DESC, a missing order defaults to ASC, and any other order text is
         // written unchanged. For example, NAME D gives property NAME with DESC.
         if(sortBy.indexOf(" ") > -1){
         propertyName = sortBy.substring(0, sortBy.indexOf(" "));
         sortOrder = sortBy.substring(sortBy.indexOf(" ") + 1);
         }
         else{
         propertyName = sortBy.substring(0, sortBy.length());
         sortOrder = "A";
         }
         if(sortOrder.equals("A"))
         sortOrder = "ASC";
         else if(sortOrder.equals("D"))
         sortOrder = "DESC";
		 // Each entry gets its own ogc:SortBy element rather than sharing one with several
		 // SortProperty children.
		 getFeaturePayload.append("    <ogc:SortBy>\n" + 
          "      <ogc:SortProperty>\n" +
          "        <ogc:PropertyName>"+propertyName+"</ogc:PropertyName>\n"+
          "        <ogc:SortOrder>"+sortOrder+"</ogc:SortOrder>\n" +
          "      </ogc:SortProperty>\n" +
          "    </ogc:SortBy>\n"); 
         }
        }
        getFeaturePayload.append("  </wfs:Query>\n");
        getFeaturePayload.append("</wfs:GetFeature>");
        String getFeaturePayload_str = getFeaturePayload.toString();
        logger.finest("request: " + getFeaturePayload_str);
        // Parsing the assembled text produces the DOM that WFSProcessor consumes; a malformed
        // value inserted above surfaces here as a parse exception.
        oracle.xml.parser.v2.DOMParser parser = 
        				new oracle.xml.parser.v2.DOMParser();
        java.io.Reader fr = null;
        try {

             fr = new java.io.StringReader(getFeaturePayload_str);
             // Set some parser attributes
             parser.setErrorStream(System.err);
             parser.setValidationMode(0); // non-validating
             parser.setPreserveWhitespace(false); // don't show ignorable whitespace

             parser.showWarnings(true);

             parser.parse(fr);
             XMLDocument doc = parser.getDocument();
             XMLElement rootNode;
             // The first real child of the parsed document is the wfs:GetFeature element. It is
             // given an xsi:schemaLocation that pairs the WFS namespace with a relative WFS 1.1.0
             // schema path before it is returned.
             rootNode = (XMLElement)SdoWsXmlServlet.
        	              getFirstRealChildNode(doc);
             rootNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
        		      							CacheConstants.XSI + WFSConstants.SCHEMALOCATION,
        		      							"http://www.opengis.net/wfs ../wfs/1.1.0/WFS.xsd");
             return rootNode;
        } catch(Exception e) {
        	 logger.debug("error " + e.getMessage());
             e.printStackTrace();
             throw e;
        }
        finally{try{fr.close();}catch (Exception ee) {}}
	}
	/**
	 * With no OUTPUTFORMAT, the content type follows the version: GML 2.1.2 for 1.0.0 and GML
	 * 3.1.1 for 1.1.0, and nothing is set for any other version. A given format is used verbatim
	 * as the content type.
	 */
	private static void setResponseContentType(HttpServletResponse resp, String outputPara, String version){
		if(outputPara == null){	
		 if(version.equals("1.0.0"))
		  resp.setContentType("text/xml; subtype=gml/2.1.2");
		 else if(version.equals("1.1.0"))
		  resp.setContentType("text/xml; subtype=gml/3.1.1");
		}	
		else{
		 resp.setContentType(outputPara);	
		}	
	}
	
	/**
	 * Parses the KVP parameters, builds the XML request and runs it through WFSProcessor. Names
	 * are matched ignoring case. TYPENAME, FEATUREID, PROPERTYNAME and SORTBY values are split at
	 * commas. FILTER and BBOX values are kept whole, one entry per parameter. OUTPUTFORMAT,
	 * SRSNAME and FEATUREVERSION are single values.
	 */
	public static XMLDocument doGetGetFeature11(Connection conn, String namespace, HttpServletRequest req, String qbeDTDRoot, String eleHierRoot, String insertTypeRoot, String service, String version, CacheManager cacheMgr) throws ServletException, IOException, SQLException, Exception {
        
        //  Get XML feature data (GetFeature Request)
		XMLElement rootNode;
		String featureVersion = null;
		String srsName = null;
		String outputFormat = null;
		ArrayList featureIds = new ArrayList();
		ArrayList typeNames = new ArrayList();
		ArrayList filters = new ArrayList();
		ArrayList bbox = new ArrayList();
		ArrayList propertyNames = new ArrayList();
		ArrayList sortByValue = new ArrayList();
		Enumeration paramNames = req.getParameterNames();
		while(paramNames.hasMoreElements()){
		 String paramName = (String)paramNames.nextElement();
		 if(paramName != null) // getParameter(paramName) is not null only if paramName in an HttpRequest exists.
		 {
			String paramNameU = paramName.toUpperCase();
			if(paramNameU.equals("TYPENAME")){	
			String typeName = req.getParameter(paramName);
			if(typeName != null){
			 // Only values containing % are URL-decoded again as UTF-8, so a literal + in a value
			 // without % stays a +.
			 if(typeName.contains("%"))
			  typeName = java.net.URLDecoder.decode(typeName, "UTF-8");
			 logger.finest("typename: "+typeName);
			 if(typeName.indexOf(",") > -1){
				StringTokenizer str = new StringTokenizer(typeName, ",");
				while (str.hasMoreTokens()) {
				// Every type name is paired with an empty id, giving the (name, id) layout the
				// builders read; StringTokenizer skips empty pieces, so a,,b yields two names.
				typeNames.add(str.nextToken());
				typeNames.add("");
				}
			 }
			 else{typeNames.add(typeName);
			 typeNames.add("");
			 }
			}
			}
			else if(paramNameU.equals("FEATUREID")){
			String featureId = req.getParameter(paramName);
			if(featureId != null){
			 if(featureId.contains("%"))
				 featureId = java.net.URLDecoder.decode(featureId, "UTF-8");
			 logger.finest("featureid: "+featureId);
			 if(featureId.indexOf(",") > -1){
					StringTokenizer str = new StringTokenizer(featureId, ",");
					while (str.hasMoreTokens()) {
					// Ids are kept in request order, and duplicates are kept as well.
					featureIds.add(str.nextToken());
					}
			 }
			 else
			  featureIds.add(featureId);
			}
			}
			else if(paramNameU.equals("OUTPUTFORMAT"))
			{	
				outputFormat = req.getParameter(paramName);
				if(outputFormat != null)
				 if(outputFormat.contains("%"))
				  outputFormat = java.net.URLDecoder.decode(outputFormat, "UTF-8");
			}
			else if(paramNameU.equals("FILTER")){
			String filter = req.getParameter(paramName);
			if(filter != null){
			 if(filter.contains("%"))
				 filter = java.net.URLDecoder.decode(filter, "UTF-8");
			 filters.add(filter);
			}
			}
			else if(paramNameU.equals("BBOX")){
			String bboxStr = req.getParameter(paramName);
			if(bboxStr != null){
			 if(bboxStr.contains("%"))
				 bboxStr = java.net.URLDecoder.decode(bboxStr, "UTF-8");
			 bbox.add(bboxStr);
			}
			}
			else if(paramNameU.equals("PROPERTYNAME")){
			String propertyName = req.getParameter(paramName);
			if(propertyName != null){
			 if(propertyName.contains("%"))
				 propertyName = java.net.URLDecoder.decode(propertyName, "UTF-8");
			 logger.finest("propertyname: "+propertyName);
			 if(propertyName.indexOf(",") > -1){
					StringTokenizer str = new StringTokenizer(propertyName, ",");
					while (str.hasMoreTokens()) {
					propertyNames.add(str.nextToken());
					}
			 }
			 else
			  propertyNames.add(propertyName);               
			}
			}
			else if(paramNameU.equals("SORTBY")){
			String sortBy = req.getParameter(paramName);
			if(sortBy != null){
			 if(sortBy.contains("%"))
				 sortBy = java.net.URLDecoder.decode(sortBy, "UTF-8");
			 logger.finest("sortby: "+sortBy);
			 if(sortBy.indexOf(",") > -1){
					StringTokenizer str = new StringTokenizer(sortBy, ",");
					while (str.hasMoreTokens()) {
					// Splitting at commas lets one SORTBY carry several keys, so NAME D,ID gives
					// two sort entries.
					sortByValue.add(str.nextToken());
					}
			 }
			 else
			  sortByValue.add(sortBy);               
			}
			}
			else if(paramNameU.equals("SRSNAME")){	
				srsName = req.getParameter(paramName);
				if(srsName != null)
				 if(srsName.contains("%"))
					 srsName = java.net.URLDecoder.decode(srsName, "UTF-8");
			}
			else if(paramNameU.equals("FEATUREVERSION")){	
				featureVersion = req.getParameter(paramName);
				if(featureVersion != null)
				 if(featureVersion.contains("%"))
					 featureVersion = java.net.URLDecoder.decode(featureVersion, "UTF-8");
			}
		 }
		}		
		
		XMLDocument result = null;

	// More than one (name, id) pair or more than one feature id selects the multi-query builder.
	// For example, TYPENAME=a,b gives four entries and goes there, and so does FEATUREID=x,y even
	// without a type name.
	if(typeNames.size() > 2 || featureIds.size() > 1)
	 rootNode = createXMLRequestMT(conn, namespace, featureIds, typeNames, outputFormat, filters, bbox, propertyNames, sortByValue, srsName, featureVersion, service, version, cacheMgr);
	else
	 rootNode = createXMLRequest(conn, namespace, featureIds, typeNames, outputFormat, filters, bbox, propertyNames, sortByValue, srsName, featureVersion, service, version, cacheMgr);
	 // The processor returns an element, and its owner document is what goes back to the caller.
	 result = (XMLDocument) WFSProcessor.processWFSRequest(rootNode, conn,
                                                                       conn, cacheMgr, 
                                                                       qbeDTDRoot, 
                                                                       eleHierRoot, 
                                                                       insertTypeRoot).getOwnerDocument();
		   return result;
      }
    
    
    
    /**
     * Builds a GetFeature request with one wfs:Query per (name, id) pair of typeNames. Every query
     * carries the same property names, srsName and sort order. It also carries whichever
     * constraint kind is present alone, under the same exclusivity rule as the single-query
     * builder. Only the prefix of the first type name gets an xmlns declaration on the root
     * element.
     */
    private static XMLElement createXMLRequestMT(Connection conn, String namespace, ArrayList featureIds, ArrayList typeNames, String outputFormat, ArrayList filters, ArrayList bbox, ArrayList propertyNames, ArrayList sortByValue, String srsName, String featureVersion, String service, String version, CacheManager cacheMgr) throws ServletException, IOException, SQLException, Exception{
    	
   	 
   	 boolean hasFid = false;
   	 boolean needFilter = false;
   	 boolean hasBBox = false;
   	 
   	 
   	 if(featureIds.size() > 0)
   	  hasFid = true;
   	 if(filters.size() > 0)
   	  needFilter = true;
   	 
   	 if(bbox.size() > 0)
   	  hasBBox = true;
   	 
   
   	boolean crossCheck = false;
   	if(typeNames.size() == 0){
   	 crossCheck = true;			
   	}  
   	if(crossCheck && hasFid == true){
   		// Without type names, the cross-check supplies pairs such as [parks:PARK, p1, roads:ROAD,
   		// r7], so each found id gets a query on the type that owns it.
   		typeNames = crossCheckFeatureTypeNameVsFeatureIds(conn, cacheMgr, version, featureIds);
   	} 
   	
   	boolean constructTypeNames = false;
   	if(typeNames.size() == 0){
   		constructTypeNames = true;
   	}
   	
   	StringBuffer getFeaturePayload = new StringBuffer();                            
      getFeaturePayload.append("<?xml version=\"1.0\" encoding = \"UTF-8\"?>\n" +
      "<wfs:GetFeature \n" +
      "  service=\"" + service +"\"\n" +
      "  version=\"" +version+"\"\n");
      if(outputFormat != null)
       getFeaturePayload.append("  outputFormat=\"" + outputFormat + "\"\n");
      else
       getFeaturePayload.append("  outputFormat=\"text/xml; subtype=gml/3.1.1\"\n");
      getFeaturePayload.append("  xmlns:wfs=\"http://www.opengis.net/wfs\"\n"+
      "  xmlns:ogc=\"http://www.opengis.net/ogc\"\n" +
      "  xmlns:gml=\"http://www.opengis.net/gml\"\n");
      if(namespace == null || constructTypeNames){ 
       // a NAMESPACE of the request stays; else the prefix is bound to the requested type's own row
       boolean namespaceGiven = namespace != null;
       PreparedStatement pst = null;
       ResultSet rset = null;
       try{
       	                       String sql = "select t.NAMESPACEURL, t.NAMESPACEPREFIX, XMLCast(XMLQuery('declare namespace wfs=\"http://www.opengis.net/wfs\"; for $i in /wfs:FeatureType return $i/wfs:Name/text()' PASSING t.FEATUREDESC RETURNING CONTENT)as VARCHAR2(4000)) from MDSYS.WFS_FeatureType$ t  where t.WFS_VERSION=?";
       	                       pst = conn.prepareStatement(sql);      
       	                       pst.setString(1, version);
       	                       logger.finest("Get KVP GetFeature request does not have namespace in its parameters. DB Command: " + sql);                             
       	                       rset = pst.executeQuery();
       	                       while (rset.next()) {
       	                        // Same namespace choice as the single-query builder: with none
       	                        // given, the first row's binding is taken and then replaced by the
       	                        // row named like typeNames.get(0).
       	                        if(!namespaceGiven && (namespace == null || typeNames.get(0).equals(rset.getString(3)))){ 
       	                          namespace = "xmlns(" + rset.getString(2) + "=" + rset.getString(1) + ")";	
		                            }
		                            if(constructTypeNames){
		                            typeNames.add(rset.getString(3));
		                            typeNames.add("");
		                            }
       	                       }
       }finally{
       	 Util.close(rset, pst);
       }
       constructTypeNames = false;
      }
      String ftName_raw = (String)typeNames.get(0);
      // Taken from the first pair only; with no colon the prefix is empty and no xmlns attribute
      // is written for it.
      String wfsNamespaceName = ftName_raw.substring(0, Math.max(ftName_raw.indexOf(":"), 0));
      String nameSpaceURL = namespace.substring(namespace.indexOf("=") + 1, namespace.length() - 1);
      logger.finest("nameSpaceURL:" +nameSpaceURL);
     
      // a type name without a prefix is found by its name alone, so no prefix is bound for it
      if(!wfsNamespaceName.equals(""))
      getFeaturePayload.append("  xmlns:"+wfsNamespaceName+"=\""+nameSpaceURL+"\"");
      getFeaturePayload.append(">\n");
      
     // typeNames holds (typeName, featureId) pairs; a type name of the request is paired with ""
     // and takes every requested feature id. Each query takes the request's other constraints too.
     for(int i = 0; i < typeNames.size()/2; i++){
      getFeaturePayload.append("  <wfs:Query typeName=\""+typeNames.get(i*2)+"\"");
      if(srsName != null){
       getFeaturePayload.append("  srsName=\""+srsName+"\">\n");
      }
      else 
       getFeaturePayload.append(">\n");
      for(int n=0; n < propertyNames.size(); n++){
       String pro = (String)propertyNames.get(n);
       // Same trimming as the single builder: text through the first '/' is dropped, and a bare *
       // emits nothing.
       if(!pro.substring(pro.indexOf("/")+1).equals("*"))
        getFeaturePayload.append("    <wfs:PropertyName>"+pro.substring(pro.indexOf("/")+1)+"</wfs:PropertyName>\n");
      }
          
      if(featureIds.size() > 0 && needFilter == false && hasBBox == false){
         getFeaturePayload.append("    <ogc:Filter>\n");
          // The pair's id decides which feature ids go into this query's filter. For example, pair
          // (roads:ROAD, r7) with requested ids [p1, r7] emits only r7. Pair (roads:ROAD, "")
          // emits both.
          String fid = (String)typeNames.get(i*2+1);
          for(int n=0; n < featureIds.size(); n++)
           if(fid.equals("") || fid.equals(featureIds.get(n)))
            getFeaturePayload.append("      <ogc:GmlObjectId gml:id=\""+featureIds.get(n)+"\"/>\n");
         getFeaturePayload.append("    </ogc:Filter>\n");  
      }
      if(needFilter && !hasFid && !hasBBox)
       for(int n=0; n < filters.size(); n++)
        getFeaturePayload.append("    "+filters.get(n)+"\n");
      if(hasBBox && !hasFid && !needFilter){
       // String.split keeps empty inner values, so 1,,2 gives three parts, and it drops trailing
       // empty ones. The halves split as in the single builder: 1,2,3,4 gives lower 1 2 and upper
       // 3 4.
       String[] coords = ((String)bbox.get(0)).split(",");
       getFeaturePayload.append("    <ogc:Filter>\n      <ogc:BBOX>\n        <gml:Envelope"
        + (srsName != null ? "  srsName=\""+srsName+"\"" : "") + ">\n"
        + "          <gml:lowerCorner>" + String.join(" ", Arrays.copyOfRange(coords, 0, coords.length/2)) + "</gml:lowerCorner>\n"
        + "          <gml:upperCorner>" + String.join(" ", Arrays.copyOfRange(coords, coords.length/2, coords.length)) + "</gml:upperCorner>\n"
        + "        </gml:Envelope>\n      </ogc:BBOX>\n    </ogc:Filter>\n");
      }
      for(int n=0; n < sortByValue.size(); n++){
       // A limit of 2 cuts at the first space only, so NAME D gives NAME and D; NAME alone gives
       // one part, which defaults to ASC.
       String[] sortBy = ((String)sortByValue.get(n)).split(" ", 2);
       String sortOrder = sortBy.length == 1 || sortBy[1].equals("A") ? "ASC" : sortBy[1].equals("D") ? "DESC" : sortBy[1];
       getFeaturePayload.append("    <ogc:SortBy>\n      <ogc:SortProperty>\n        <ogc:PropertyName>"+sortBy[0]+"</ogc:PropertyName>\n"
        + "        <ogc:SortOrder>"+sortOrder+"</ogc:SortOrder>\n      </ogc:SortProperty>\n    </ogc:SortBy>\n");
      }
      // Each pair's query is closed before the next one opens, so the root holds one wfs:Query per
      // pair.
      getFeaturePayload.append("  </wfs:Query>\n");
     } 
    
     getFeaturePayload.append("</wfs:GetFeature>");
     String getFeaturePayload_str = getFeaturePayload.toString();
     logger.finest("request: " + getFeaturePayload_str);
     oracle.xml.parser.v2.DOMParser parser = 
     				new oracle.xml.parser.v2.DOMParser();
     // Parsing, the schemaLocation attribute and the error handling match the single-query
     // builder.
     java.io.Reader fr = null;
     try {

          fr = new java.io.StringReader(getFeaturePayload_str);
          // Set some parser attributes
          parser.setErrorStream(System.err);
          parser.setValidationMode(0); // non-validating
          parser.setPreserveWhitespace(false); // don't show ignorable whitespace

          parser.showWarnings(true);

          parser.parse(fr);
          XMLDocument doc = parser.getDocument();
          XMLElement rootNode;
          rootNode = (XMLElement)SdoWsXmlServlet.
     	              getFirstRealChildNode(doc);
          rootNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", 
     		      							CacheConstants.XSI + WFSConstants.SCHEMALOCATION,
     		      							"http://www.opengis.net/wfs ../wfs/1.1.0/WFS.xsd");
          return rootNode;
     } catch(Exception e) {
     	 logger.debug("error " + e.getMessage());
          e.printStackTrace();
          throw e;
     }
     finally{try{fr.close();}catch (Exception ee) {}}
    
    
	}
	 
}
