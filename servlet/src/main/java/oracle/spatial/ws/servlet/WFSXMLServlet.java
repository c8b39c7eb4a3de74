/*
 * WFS servlet variant that reports the XML interface as true. GET requests are logged and then
 * handled by WFSServlet's doGet. POST requests skip WFSServlet's doPost and go to a new
 * SdoWsXmlServlet created for each call.
 */
package oracle.spatial.ws.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.svrproxy.SdoWsXmlServlet;

public class WFSXMLServlet extends WFSServlet
{
	 public boolean
	 isXMLInterface()
	 {
	    return true;
	 }

   transient static private Logger logger  = Logger.getLogger("oracle.spatial.ws.servlet.WFSXMLServlet");

   public void
   doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException,IOException
   {
      logger.finest("doGet has started");

    // GET handling is entirely inherited; only the log line is added.
    super.doGet(request, response);
  }

  public void
	doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException,IOException
	{
		logger.finest("doPost has started");
		// A fresh instance receives the request and response directly, with no state kept between
		// POSTs.
		SdoWsXmlServlet swxs = new SdoWsXmlServlet();
    swxs.doPost(request, response);
	}

   public void
   init(ServletConfig config)
      throws ServletException
   {
      super.init(config);
   }

   /**
    * Returns a description of this servlet.
    */
   public String
   getServletInfo()
   {
      return "Supports HTTP GET interface for a) GetCapabilities Request for " +
             "XML interface based WFS b) Feature type XSDs and c) XSDs related "
              + "to XMLType column for relational-based feature types.";
   }
}
