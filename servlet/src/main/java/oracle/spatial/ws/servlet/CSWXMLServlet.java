package oracle.spatial.ws.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.svrproxy.SdoWsXmlServlet;

/**
 * Uses the parent's GET handling with XML-interface properties and hands POST requests to
 * SdoWsXmlServlet.
 */
public class CSWXMLServlet extends CSWServlet {

    private static Logger logger = Logger.getLogger(CSWXMLServlet.class.getName());

    public boolean isXMLInterface() {
        return true;
    }

    public void doGet(HttpServletRequest request, 
                              HttpServletResponse response) throws ServletException, IOException  {
        logger.finest("CSW doGet has started");
        // The GET behaviour is unchanged; isXMLInterface returning true is what changes which
        // properties are read.
        super.doGet(request, response);
    }

    public void doPost(HttpServletRequest request,
                    HttpServletResponse response)
              throws ServletException, IOException  {
      logger.finest("CSW doPost has started");
      // A new delegate is built for every POST and called directly, not through the servlet
      // container.
      SdoWsXmlServlet sdowsservice= new SdoWsXmlServlet();
      sdowsservice.doPost(request, response);
    }

    public String getServletInfo() {
        return "Supports HTTP GET interface for a) " +
            "GetCapabilities Request for XML interface based CSW " +
            "and b) CSW Record type XSDs";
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
         super.init(config);
    }
 }
