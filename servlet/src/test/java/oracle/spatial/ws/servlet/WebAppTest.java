/*
 * Smoke test that every servlet path answers a bare request, each with its own error or empty
 * reply, and that startup loaded the WFS cache.
 */
package oracle.spatial.ws.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.cache.CacheManager;

import org.junit.jupiter.api.Test;

class WebAppTest {

  @Test
  void startServesAllPathsWithTheWFSCacheLoaded() throws Exception {
    String wfs = WebApp.get("wfsservlet");
    assertTrue(wfs.contains("<ows:ExceptionReport") && wfs.contains("exceptionCode=\"MissingParameterValue\"")
        && wfs.contains("locator=\"Request\""), wfs);
    // A bare request must get the same report from both WFS paths.
    assertEquals(wfs, WebApp.get("xmlwfsservlet"));
    for (String csw : new String[] {WebApp.get("cswservlet"), WebApp.get("xmlcswservlet")})
      assertTrue(csw.contains("<ows:ExceptionReport") && csw.contains("exceptionCode=\"CSW-1025\""), csw);
    // The KML path answers a request with no parameters with an empty body.
    assertEquals("", WebApp.get("kmlservlet"));
    // A well-formed root element the service does not know gets OperationNotSupported rather than
    // a parse error.
    String post = WebApp.post("xmlwfsservlet", "<a xmlns=\"urn:x\"/>");
    assertTrue(post.contains("exceptionCode=\"OperationNotSupported\""), post);

    CacheManager cm = CacheLoader.getCache("WFS_CACHE");
    // Feature type names are keyed by id as namespace URI, ':' and local name. Four types are
    // expected: Roads, Parks, Buildings and Bridges.
    assertEquals("http://www.example.com/myns:Roads", cm.getFtIdNameMap().get(1));
    assertEquals(4, cm.getFtIdNameMap().size());
  }
}
