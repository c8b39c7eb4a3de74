/*
 * Serves KML for a bounding box. doGet, which doPost also calls, reads BBOX, TABLENAME,
 * COLUMNNAME, LABEL, GEOMETRYCOUNT and LOD, checks the SQL names, records the box and client
 * address in shared static beans, and opens a pooled connection through JNDI. With LOD -1 it looks
 * up the layer extent and returns a NetworkLink that calls this servlet back with that extent and
 * LOD 0. Otherwise it counts the geometries that sdo_filter finds in the box. Below GEOMETRYCOUNT
 * it fetches them for ExtendedKML2; otherwise it hands ExtendedKML2 a geometry built from the box
 * corners. The connection is closed before the KML is written.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.ExtendedKML2;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class KMLServlet extends HttpServlet 
{
	 /**
	  * Returns false, where WFSXMLServlet's version of this method returns true.
	  */
	 public boolean
	 isXMLInterface()
	 {
	    return false;
	 }
	
    /**
     * Static, so every instance and every request shares this bean and the location bean below;
     * doGet updates the location bean on each request that has a BBOX.
     */
    private static LastMessageBean msgBean = new LastMessageBean();
    private static LastLocationBean locationBean = new LastLocationBean();
    
    transient static private Logger logger = Logger.getLogger("oracle.spatial.ws.servlet.KMLServlet");
    
    /**
     * Holds the time of the previous GET in milliseconds; it starts at 0, so the first request
     * always passes the one-second test in doGet.
     */
    private static long lastRequestTime = 0;

	/**
	 * Puts placeholder text and the current time into both shared beans so they hold values before
	 * any client calls; because the beans are static, each call of init resets them for all
	 * instances.
	 */
	public void init(ServletConfig config) throws ServletException 
	{
	    super.init(config);
	    msgBean.setMessage("No message Yet");
	    msgBean.setName("System");
	    msgBean.setUpdated(new Date());
	    locationBean.setCoords("No contact with a client yet");
	    locationBean.setIpAddress("");
	    locationBean.setUpdated(new Date());
	}

    /** 
     * Processes requests for both HTTP 
     * <code>GET</code> and 
     * <code>POST</code> methods. 
     * @param request servlet request 
     * @param response servlet response 
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
	   
	    long t1 = System.currentTimeMillis();
	    // Logs only when more than 1000 ms have passed since the previous GET; for example,
	    // requests at 5000 and 5600 log only once.
	    if ((t1 - lastRequestTime) > 1000 )
        {
            logger.info("Request interval");         
        }
	    lastRequestTime = t1;
	    
		Connection conn = null;
	    
	    // Single-element arrays act as holders because they are passed as arrays into
	    // ExtendedKML2.to_KML.
	    boolean bFilter[] = { false };
        String tableName[] = { null };
        String columnName[]= { null };
        String label[] = { null };
        
        String geoCount[] = { null };
        
	    String lod[] = { null };
	    
	    String serverName[] = { null };
	    int serverPort[] = {0};
	    
	    
	  //xpand bbox string to geometry obj for sdo_filter sql and print in kml
        String strBbox = request.getParameter("BBOX");
                
        geoCount[0] = request.getParameter("GEOMETRYCOUNT");
        lod[0] = request.getParameter("LOD");
        
        serverName[0] =  request.getServerName();
        serverPort[0] =  request.getServerPort();
        
        try
        {
            // Table and column names are limited to 64 characters, and the label to
            // Integer.MAX_VALUE; if any check throws SQLException, the request ends before a
            // content type or body is set.
            tableName[0] = Util.checkSQLName(request.getParameter("TABLENAME"), 64);               
            columnName[0] = Util.checkSQLName(request.getParameter("COLUMNNAME"), 64);
            
    	label[0] = Util.checkSQLName(request.getParameter("LABEL"), Integer.MAX_VALUE);
    	// A null label becomes an empty string so the timing log and to_KML receive text.
    	if(label[0]==null)
    		label[0]="";
        }
        catch (SQLException e2)
        {
            logger.debug("SQLException: "+ e2.getMessage() );
            e2.printStackTrace();
            return;
        }
        
	    
	    logger.debug("Bounding Box coordinates: " +  strBbox);
	    // A missing BBOX ends the request before any connection is opened or content type is set.
	    if (strBbox == null)
	    {
	       return;
	    }
	    
	    logger.debug("TableName: " + tableName[0]);
	    logger.debug("ColumnName: " + columnName[0]);
        
        String clientIPAddress = request.getRemoteAddr();
        
        // Locks on this instance while the three location fields are written, so concurrent
        // requests on the same instance do not interleave them.
        synchronized (this)
        {
            locationBean.setCoords(strBbox);
            locationBean.setIpAddress(clientIPAddress);
            locationBean.setUpdated(new Date());
            
            msgBean.getMessage();
            msgBean.getName();
            msgBean.getUpdated();
        }
        
        //setup connection JNDI pool
        try
        {
            // A new naming context and a new pooled connection are obtained on every request; each
            // path below closes the connection before it returns.
            InitialContext ctx = new InitialContext();
    	    
        	DataSource ds = (DataSource)ctx.lookup("jdbc/KML_CONN_NAME");
        	
        	
        	// If the lookup or getConnection fails, the exception is logged and the request ends
        	// with no body written.
        	conn = ds.getConnection();
        }
        catch(Exception ne)
        {
                logger.debug("Exception: "+ne.getMessage());
                ne.printStackTrace();
                return;
        }   
	    
	    response.setContentType("application/keyhole");
	    PrintWriter out = response.getWriter();        
	   
	    float wLOD = 0;
        float hLOD = 0;
        int numGeoms = 0;
        int lodNum = 0;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
         
	    
	    // BBOX is read as minX,minY,maxX,maxY. For "-10,40,-5,44", wLOD is 5 and hLOD is 4; the
	    // two values are used only in the timing log.
	    String arr[] = strBbox.split(",");
	    try
	    {
	        wLOD = Float.parseFloat(arr[2])- Float.parseFloat(arr[0]);
	        hLOD = Float.parseFloat(arr[3]) - Float.parseFloat(arr[1]);
	    }
	    catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
	    {
	        // A non-numeric coordinate, or fewer than four, ends the request after the content type
	        // is set, so the body is empty.
	        logger.debug("Invalid BBOX: "+e.getMessage());
            e.printStackTrace();
            oracle.spatial.ws.Util.close(conn);
            return;
	    }
        
        
        try 
        { 
                 // A missing GEOMETRYCOUNT leaves numGeoms at 0; a non-numeric one is logged too.
                 if (geoCount[0] != null)
                     numGeoms = Integer.parseInt(geoCount[0].trim());
              
            
        } catch (NumberFormatException nfe) 
        { 
            logger.debug("NumberFormatException: "+nfe.getMessage());
            nfe.printStackTrace();
        }
        
        try 
        { 
                 // A missing LOD leaves lodNum at 0, which selects the main path below; a
                 // non-numeric one is logged too.
                 if (lod[0] != null)
                     lodNum = Integer.parseInt(lod[0].trim());
              
            
        } catch (NumberFormatException nfe) 
        { 
            logger.debug("NumberFormatException: "+nfe.getMessage());
            nfe.printStackTrace();
        }   
         
         JGeometry jg = null;
        /////////////////////////////////////////////////////////////// CASE FOR LOWEST LOD-----------------------------
         if (lodNum == -1)
         {
              // The extent is requested as a single geometry. If there are several rows, the loop
              // below keeps the last one.
              String sqls = "select SDO_TUNE.EXTENT_OF('" + tableName[0] + "','" + columnName[0] + "') from dual";
              logger.debug("Running sql statement to get layer extent of lowest LOD table: " + sqls);
              try
              {
                   pstmt = conn.prepareStatement(sqls);
                   logger.debug("Check1");
                   rs = pstmt.executeQuery();
                   logger.debug("Check2");
                   while (rs.next())
                   {
                       jg = JDBCAdapter.getJGeometry(rs.getObject(1));
                   }
                 
                   logger.debug("Check4");
              }
              catch (Exception e1)
              {
                logger.debug("Exception: "+e1.getMessage());
                e1.printStackTrace();
              }
              finally
              {
                  oracle.spatial.ws.Util.close(rs, pstmt);
              }
              // Without an extent there is no box to link to, so the body stays empty.
              if (jg == null)
              {
                  oracle.spatial.ws.Util.close(conn);
                  return;
              }
              
                         					
      		  // Changes -1 to 0 so that the linked request takes the main path.
      		  lodNum = lodNum+1;
      		  logger.debug("lodNum: Should be 0 here-> " + lodNum);
                           
      		  StringBuffer sb1 = new StringBuffer();
      		  sb1.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      		  sb1.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
      		  sb1.append("<Folder>\n");
      		  sb1.append("<description>Examples of bi directional flow of information</description>\n");
      		  sb1.append("<name>Network Links</name>\n");
      		  sb1.append("<visibility>1</visibility>\n");
      		  sb1.append("<open>1</open>\n");
      		  sb1.append("<NetworkLink>\n");
      		  sb1.append("<description>Lets send coordinates once in a while</description>\n");
      		  sb1.append("<name>Message Pushing</name>\n");
      		  sb1.append("<visibility>1</visibility>\n");
      		  sb1.append("<open>1</open>\n");
      		  sb1.append("<refreshVisibility>1</refreshVisibility>\n");
      		  sb1.append("<flyToView>0</flyToView>\n");
      		  sb1.append("<Url>\n");

      		  // The link points back to this host and port under a fixed context path.
      		  sb1.append("<href>http://"+serverName[0] + ":" + serverPort[0] +  "/SpatialWS-SpatialWS-context-root/kmlservlet");
      		  
      		  // The first four ordinates of the extent become the new BBOX. The ampersands are
      		  // written as &amp; because the URL sits inside XML, and LABEL is sent empty.
      		  sb1.append("?BBOX=" + jg.getOrdinatesArray()[0] + "," + jg.getOrdinatesArray()[1] + "," +    jg.getOrdinatesArray()[2] + "," + jg.getOrdinatesArray()[3]  + "&amp;TABLENAME="+tableName[0]   + "&amp;COLUMNNAME=" +  columnName[0] + "&amp;GEOMETRYCOUNT="+numGeoms + "&amp;LABEL="+ "" + "&amp;LOD="+ lodNum +"</href>\n");
      		
      		  sb1.append("<refreshInterval>2</refreshInterval>\n");
      		  sb1.append("<viewRefreshMode>onStop</viewRefreshMode>\n");
      		  sb1.append("<viewRefreshTime>1</viewRefreshTime>\n");
      		  
      		  sb1.append("</Url>\n");
      		  sb1.append("</NetworkLink>\n");
      		  sb1.append("</Folder>\n");
      		  sb1.append("</kml>\n");
              String kmlStringWithMsg = sb1.toString();
              
              // The pattern gives five decimal places in scientific form; for example, 5 is
              // formatted as 5.00000E0.
              DecimalFormat kmlDf = new DecimalFormat("0.00000E0");
        
             
              String timeMsg = String.format("%1$-8s %2$-15s | %3$-10s %4$-10s  %5$-10s | %6$-7s %7$-40s | %8$-8s %9$-3s\n", "Timing: ", System.currentTimeMillis(), "LOD level: ", kmlDf.format(wLOD), kmlDf.format(hLOD), "LABEL: ", label[0], "LOD#: ", lod[0] );
              logger.info(timeMsg);
              
              try
              {
                  // The connection is closed before the KML is printed; a close failure is only
                  // logged, and the KML is still written.
                  conn.close();
              }
              catch (SQLException e)
              {
                logger.debug("SQLException: "+ e.getMessage() );
                e.printStackTrace();
              }
              out.println(kmlStringWithMsg);
              return;
         } /////////////////////////////////////////////////////////////END--- CASE FOR LOWEST LOD-----------------------------




        ArrayList<JGeometry> geometries = new ArrayList<>();  
        Statement stmt = null;
        String kmlString = null;
		
		////////////////////////////////////////////////////////////BEGIN- build feature using bbox geometry ----------------------------
		JGeometry feature = new JGeometry(3003, 8307, new int [] { 1, 1003, 1 }, new double[] {
				Float.parseFloat(arr[0]),	Float.parseFloat(arr[1]),
				0d,
				Float.parseFloat(arr[2]), Float.parseFloat(arr[1]),
				0d,
				Float.parseFloat(arr[2]), Float.parseFloat(arr[3]),
				0d,
				Float.parseFloat(arr[0]), Float.parseFloat(arr[3]),
				0d,
				Float.parseFloat(arr[0]), Float.parseFloat(arr[1]),
				0d});
         
		////////////////////////////////////////////////////////////END- build feature using bbox geometry ----------------------------
		String type_s = String.valueOf(3000+feature.getType());
		// getType drops the dimension digit, so adding 3000 restores the 3003 passed to the
		// constructor; that type, the SRID and the comma-joined arrays below are spliced into the
		// SQL text.
		String srid_s = String.valueOf(feature.getSRID());
		String elemInfo_s ="";
        // Joins the values with commas and no trailing comma; for example, the element array gives
        // "1,1003,1".
        for(int i=0;i<feature.getElemInfo().length;i++)
        {
                elemInfo_s += String.valueOf(feature.getElemInfo()[i]);
                if(i!=feature.getElemInfo().length-1)
                        elemInfo_s += ",";
        }
        String ordinate_s ="";
        for(int i=0;i<feature.getOrdinatesArray().length;i++)
        {
                ordinate_s += String.valueOf(feature.getOrdinatesArray()[i]);
                if(i!=feature.getOrdinatesArray().length-1)
                        ordinate_s += ",";
        }
        
		////////////////////////////////////////////////////////////BEGIN-  Check number of geometries within BBOX-------------------------
		
		String geoCount_sql = "select count(*) from " + tableName[0] + " where sdo_filter( " +
                columnName[0] + " , " +
                " sdo_geometry( " + type_s + " , " + srid_s + " , null , " +
                "sdo_elem_info_array( " + elemInfo_s + ")," +
                "sdo_ordinate_array( " + ordinate_s + "))) " +
                " ='TRUE' " ;
		
		
		logger.debug("Starting computing SDO_FILTER...\n");
        // Stays -1 if the count query fails. Because -1 is below any GEOMETRYCOUNT of 0 or more,
        // that failure sends the request down the fetch path.
        int interactingGeoms = -1;
		
		stmt = null;
		 try
         {
              stmt = conn.createStatement();
              
              logger.debug("Running sql statement to determine numgeoms within BBOX: " + geoCount_sql);
              rs = stmt.executeQuery(geoCount_sql);
              rs.next();
              interactingGeoms = rs.getInt(1);
             
         }
         catch (Exception e1)
         {
          logger.debug("Exception: "+e1.getMessage());
          e1.printStackTrace();
         }
         finally
         {
             oracle.spatial.ws.Util.close(rs, stmt);
         }
        
         logger.debug("Number of interacting geoms: " + interactingGeoms); 

         //////////////////////////////////////////////////////////////CHECK NOT GETTING ALL THE GEOMETRIES------------------------
        
        if (interactingGeoms < numGeoms)
        {   
			// The query expects the table to have a b_id column; rows are ordered by b_id, and
			// only the geometry in column 2 is kept.
			String geomPull = "select b_id, " + columnName[0] + " from " + tableName[0] + " where sdo_filter( " +
            columnName[0] + " , " +
            " sdo_geometry( " + type_s + " , " + srid_s + " , null , " +
            "sdo_elem_info_array( " + elemInfo_s + ")," +
            "sdo_ordinate_array( " + ordinate_s + "))) " +
            " ='TRUE' order by b_id" ;
			
			
				logger.debug("Running sql statement when numgeoms is less than geometryCount: " + geomPull);
				        
                pstmt = null;
				try
				{
				    pstmt = conn.prepareStatement(geomPull);
				    rs = pstmt.executeQuery();
				    while (rs.next())
				    {
				        rs.getInt(1);
				        
				        geometries.add(JDBCAdapter.getJGeometry(rs.getObject(2)));
				    }
				}
				catch (Exception e)
				{
				  logger.debug("Exception: "+e.getMessage());
				  e.printStackTrace();
				}
				finally
				{
				  oracle.spatial.ws.Util.close(rs, pstmt);
				}
		         
                 // Set even if the fetch failed, in which case the list is empty and the
                 // empty-folder KML below is returned.
                 bFilter[0] = true;
           
        }
		////////////////////////////////////////////////////////////END--CHECK NOT GETTING ALL THE GEOMETRIES-------------------------
		logger.debug("Finished computing SDO_FILTER...\n");

		////////////////////////////////////////////////////////////BEGIN-build just sdo_filter inputted geometry ONLY if no filter            
        try
        {
            // bFilter is true only after the fetch branch above ran.
            if (bFilter[0] == true )
            {
                if (geometries.size() > 0)
                {
                    kmlString = 
                        ExtendedKML2.to_KML(geometries, tableName,  columnName, numGeoms, label, lod, bFilter, serverName, serverPort);
                }
                else
                { 
                    // No fetched geometries produce a document with an empty Folder.
                    kmlString =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n" +
                    "<Document>\n" +
                    "<name>\nRBNL_v3</name>\n" +
                    "<Folder>\n" + 
                    "</Folder>\n</Document>\n" + 
                    "</kml>";
                }
            }
            else
            {
            
                // Copies the 15 box ordinates into a new geometry with type 3002 and the feature's
                // SRID, and passes it to to_KML with bFilter still false.
                double jgArr[] = new double[feature.getOrdinatesArray().length];
                int srid = feature.getSRID();
                for (int i = 0; i < feature.getOrdinatesArray().length; i++)
                { 
                    jgArr[i] = feature.getOrdinatesArray()[i]; 
                }
              
                JGeometry outline = new oracle.spatial.geometry.JGeometry
                (3002, srid , new int [] {1,2,1}, jgArr);
                
                kmlString = 
                    ExtendedKML2.to_KML(outline, tableName, columnName, numGeoms, label, lod, bFilter,
                    serverName, serverPort);
            }
        }
        catch (Exception e)
        {
            logger.debug("Exception: "+e.getMessage());
            e.printStackTrace();
        }
		
		DecimalFormat kmlDf = new DecimalFormat("0.00000E0");

       
        String timeMsg = String.format("%1$-8s %2$-15s | %3$-10s %4$-10s  %5$-10s | %6$-7s %7$-40s | %8$-8s %9$-3s\n", "Timing: ", System.currentTimeMillis(), "LOD level: ", kmlDf.format(wLOD), kmlDf.format(hLOD), "LABEL: ", label[0], "LOD#: ", lod[0] );
        logger.info(timeMsg);

        try
        {
            // As in the LOD -1 branch, closing comes before printing, and a failed close does not
            // stop the output.
            conn.close();
        }
        catch (SQLException e)
        {
            logger.debug("SQLException: "+ e.getMessage() );
            e.printStackTrace();
        }
        out.println(kmlString);
    
    } //end do get
    
                
                
    /** 
     * Handles the HTTP 
     * <code>POST</code> method. 
     * @param request servlet request 
     * @param response servlet response 
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        // POST requests take exactly the same path as GET, reading the same request parameters.
        doGet(request, response);
    }
    
    /**
     * Turns a geometry with three ordinates per point into one with two by dropping every third
     * ordinate; the SRID of the result is 0 and the type comes from getType.
     */
    private static JGeometry
    convert3Dto2D( JGeometry g3d )
            throws Exception
    {
        int [] newElemInfo = new int [ g3d.getElemInfo().length ];
        // Six input ordinates give room for four output ordinates; a length that is not a multiple
        // of 3 rounds down.
        double [] newOrds = new double [ ( g3d.getOrdinatesArray().length /3) *2 ];
        int i;
        int j = 0;

        for( i = 0; i < g3d.getElemInfo().length; i++ )
        {
            // The first entry of each triplet is a 1-based offset into the ordinates, rescaled
            // from 3 to 2 per point; for example, offset 4 (the second point) becomes (3/3)*2+1 =
            // 3.
            if( ( (i % 3) == 0 ) )
                newElemInfo[ i ] = ( ( g3d.getElemInfo()[ i ] -1 ) / 3 ) * 2 + 1;
            else
                newElemInfo[ i ] = g3d.getElemInfo()[ i ];
        }

        for( i = 0, j = 0; i < g3d.getOrdinatesArray().length; i++ )
        {
            // Keeps the ordinates at positions 0 and 1 of each group of three and skips position
            // 2.
            if( ( ( i + 1 ) % 3 ) != 0 )
            {
                newOrds[ j ] = g3d.getOrdinatesArray()[ i ];
                j++;
            }
        }
        return new JGeometry( g3d.getType(), 0 , newElemInfo , newOrds );
    }

}
