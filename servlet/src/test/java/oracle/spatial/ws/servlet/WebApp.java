/*
 * Test helper that serves the web app to the tests. uri starts Jetty under the class lock on its
 * first call, then builds every request address from the saved port. get and post both go through
 * send, which returns only the body and ignores the status code, so error reports come back as
 * text for the tests to assert on.
 */
package oracle.spatial.ws.servlet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web app of src/main/webapp in embedded Jetty on a free port, started once per JVM; requests return the body. */
public class WebApp {
  private static final String CONTEXT = "/SpatialWS-SpatialWS-context-root";
  /**
   * 0 means the server has not been started yet; once started, it holds the port Jetty actually
   * bound.
   */
  private static int port;

  private static synchronized URI uri(String pathAndQuery) throws Exception {
    if (port == 0) {
      // Port 0 lets the operating system pick a free port.
      Server server = new Server(0);
      WebAppContext ctx = new WebAppContext("src/main/webapp", CONTEXT);
      // Adds Jetty's environment and plus configurations so the web app's JNDI environment entries
      // and resource references are bound.
      ctx.addConfiguration(new EnvConfiguration(), new PlusConfiguration());
      // Classes from the test classpath are loaded ahead of the web app's own libraries.
      ctx.setParentLoaderPriority(true);
      server.setHandler(ctx);
      server.start();
      // The port is only known after start, so it is read back from the first connector.
      port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
    try {
      return URI.create("http://localhost:" + port + CONTEXT + "/" + pathAndQuery);
    } catch (IllegalArgumentException e) { // raw values: quote what a URI can't hold
      // The split happens only at the first '?'. With no '?', the query is null and only the path
      // is sent.
      String[] pq = pathAndQuery.split("\\?", 2);
      return new URI("http", null, "localhost", port, CONTEXT + "/" + pq[0], pq.length > 1 ? pq[1] : null, null);
    }
  }

  public static String get(String pathAndQuery) throws Exception {
    return send(HttpRequest.newBuilder(uri(pathAndQuery)));
  }

  public static String post(String path, String body) throws Exception {
    return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "text/xml").POST(BodyPublishers.ofString(body)));
  }

  private static String send(HttpRequest.Builder request) throws Exception {
    // A new HttpClient is built for each request.
    return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString()).body();
  }
}
