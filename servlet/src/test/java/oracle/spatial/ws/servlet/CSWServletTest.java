/*
 * Integration tests that send GET and POST requests through WebApp to the CSW servlets and check
 * the parsed XML replies: capabilities links per interface, GetRecordById element sets and
 * ordering, record-type XSDs and CSW-1025 exception reports. Helpers turn replies into
 * space-joined name lists so each check is one string comparison.
 */
package oracle.spatial.ws.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class CSWServletTest {
  static final String CSW = "http://www.opengis.net/cat/csw", OWS = "http://www.opengis.net/ows",
      XLINK = "http://www.w3.org/1999/xlink", XSD = "http://www.w3.org/2001/XMLSchema",
      GRB = "cswservlet?SERVICE=CSW&VERSION=2.0.0&REQUEST=GetRecordById&ID=";

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    // Trimmed because whitespace before an XML declaration is a parse error; namespace awareness
    // is needed for the NS lookups below.
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
  }

  static String href(Document d, String method) {
    // The first OWS element with the given local name, e.g. "Get" or "Post", and its xlink:href.
    return ((Element) d.getElementsByTagNameNS(OWS, method).item(0)).getAttributeNS(XLINK, "href");
  }

  static void assertReport(String body) throws Exception {
    Element e = (Element) parse(body).getElementsByTagNameNS(OWS, "Exception").item(0);
    // The whole body is the failure message, so a wrong reply shows in the test output.
    assertEquals("CSW-1025", e.getAttribute("exceptionCode"), body);
  }

  static String names(Document d, String ns, String local) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < d.getElementsByTagNameNS(ns, local).getLength(); i++)
      sb.append(d.getElementsByTagNameNS(ns, local).item(i).getTextContent()).append(' ');
    return sb.toString().trim();
  }

  static String declared(Document xsd) {
    StringBuilder sb = new StringBuilder();
    // Only direct children of the schema root count, so nested element declarations are not
    // listed.
    for (org.w3c.dom.Node n = xsd.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && "element".equals(n.getLocalName()))
        sb.append(((Element) n).getAttribute("name")).append(' ');
    return sb.toString().trim();
  }

  @Test
  void getCapabilities() throws Exception {
    Document d = parse(WebApp.get("cswservlet?REQUEST=GetCapabilities&SERVICE=CSW"));
    // Counted after the first request, so any registration that request makes is included and the
    // later requests must add none.
    long drivers = DriverManager.drivers().count();
    assertEquals("Capabilities", d.getDocumentElement().getLocalName());
    assertEquals("2.0.0", d.getDocumentElement().getAttribute("version"));
    assertEquals("CSW", names(d, OWS, "ServiceType"));
    assertTrue(href(d, "Get").endsWith("/SpatialWS-SpatialWS-context-root/cswservlet"), href(d, "Get"));
    assertEquals("csw:Record cat:Dataset cat:Service", names(d, OWS, "Value"));
    Document x = parse(WebApp.get("xmlcswservlet?REQUEST=GetCapabilities&SERVICE=CSW&ACCEPTVERSIONS=1.0.0,2.0.0"));
    // The XML interface must advertise xmlcswservlet for both GET and POST, the POST pattern being
    // chosen from the servlet path.
    assertTrue(href(x, "Get").endsWith("/xmlcswservlet"), href(x, "Get"));
    assertTrue(href(x, "Post").endsWith("/xmlcswservlet"), href(x, "Post"));
    // A wrong SERVICE, and a request with no SERVICE that accepts only 1.0.0, both give CSW-1025
    // reports.
    assertReport(WebApp.get("cswservlet?REQUEST=GetCapabilities&SERVICE=WMS"));
    assertReport(WebApp.get("cswservlet?REQUEST=GetCapabilities&ACCEPTVERSIONS=1.0.0"));
    assertEquals(drivers, DriverManager.drivers().count()); // the driver is registered once
  }

  @Test
  void getRecordById() throws Exception {
    // Records come back in the order the IDs were given, r2 before r1.
    Document d = parse(WebApp.get("cswservlet?REQUEST=GetRecordById&ID=r2,r1")); // no VERSION
    assertEquals("GetRecordByIdResponse", d.getDocumentElement().getLocalName());
    assertEquals(2, d.getElementsByTagNameNS(CSW, "Record").getLength());
    assertEquals("r2 r1", names(d, "http://purl.org/dc/elements/1.1/", "identifier"));
    Document b = parse(WebApp.get(GRB + "r1&ELEMENTSETNAME=brief"));
    Element brief = (Element) b.getElementsByTagNameNS(CSW, "BriefRecord").item(0);
    // Brief and summary sets differ in which child elements appear, compared in order.
    assertEquals("identifier title type BoundingBox", childNames(brief));
    Element summary = (Element) parse(WebApp.get(GRB + "r1&ELEMENTSETNAME=summary"))
        .getElementsByTagNameNS(CSW, "SummaryRecord").item(0);
    assertEquals("identifier title type subject format modified abstract BoundingBox", childNames(summary));
    // An unknown ID gives an empty response, not an exception report, while an unknown element set
    // name does give one.
    Document none = parse(WebApp.get(GRB + "nosuch"));
    assertEquals("GetRecordByIdResponse", none.getDocumentElement().getLocalName());
    assertEquals("", childNames(none.getDocumentElement()));
    assertReport(WebApp.get(GRB + "r1&ELEMENTSETNAME=huge"));
  }

  static String childNames(Element e) {
    StringBuilder sb = new StringBuilder();
    for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) sb.append(n.getLocalName()).append(' ');
    return sb.toString().trim();
  }

  @Test
  void recordTypeXsd() throws Exception {
    assertEquals("Record", declared(parse(WebApp.get("cswservlet?recordTypeId=1"))));
    assertEquals("Dataset", declared(parse(WebApp.get("cswservlet?recordTypeId=2"))));
    // A comma list of type ids through the XML servlet yields one schema declaring both types.
    Document two = parse(WebApp.get("xmlcswservlet?recordTypeId=2,3"));
    assertEquals("Dataset Service", declared(two));
    assertEquals(XSD, two.getDocumentElement().getNamespaceURI());
    assertEquals("Dataset", declared(parse(WebApp.get("cswservlet?recordTypeId=2")))); // cached XSD not pruned
    assertReport(WebApp.get("cswservlet?recordTypeId=9"));
  }

  @Test
  void postGetRecordById() throws Exception {
    String post = WebApp.post("xmlcswservlet", "<csw:GetRecordById xmlns:csw=\"" + CSW
        + "\" service=\"CSW\" version=\"2.0.0\"><csw:Id>r1</csw:Id><csw:Id>r3</csw:Id>"
        + "</csw:GetRecordById>");
    String get = WebApp.get(GRB + "r1,r3");
    // isEqualNode compares names, attributes and children in order, so POST and GET must yield the
    // same tree, whitespace text nodes included.
    assertTrue(parse(get).getDocumentElement().isEqualNode(parse(post).getDocumentElement()), post);
  }
}
