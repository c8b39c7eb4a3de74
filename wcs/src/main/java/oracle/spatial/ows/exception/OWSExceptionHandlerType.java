/*
 * Builds an OWS exception report through the enum's one constant, which
 * OWSExceptionHandlerFactory.create returns as is. Each call makes a fresh UTF-8 document whose
 * report holds exactly one ows:Exception.
 */
package oracle.spatial.ows.exception;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public enum OWSExceptionHandlerType {
  WFS11ExceptionHandler;

  private static final String OWS = "http://www.opengis.net/ows";

  /** The root ows:ExceptionReport of a new document holding the exception's code, locator and text. */
  public XMLElement createExceptionReport(OWSException ex) {
    XMLDocument doc = new XMLDocument();
    doc.setEncoding("UTF-8");
    XMLElement report = (XMLElement) doc.createElementNS(OWS, "ows:ExceptionReport");
    report.setAttribute("version", "1.0.0");
    doc.appendChild(report);
    XMLElement exceptionElement = (XMLElement) doc.createElementNS(OWS, "ows:Exception");
    exceptionElement.setAttribute("exceptionCode", ex.getExceptionCode());
    // A null locator leaves the attribute out rather than writing an empty one.
    if (ex.getLocator() != null)
      exceptionElement.setAttribute("locator", ex.getLocator());
    report.appendChild(exceptionElement);
    // new OWSException() has a null message, so its Exception element gets no ExceptionText child.
    if (ex.getMessage() != null)
      exceptionElement.appendChild(doc.createElementNS(OWS, "ows:ExceptionText"))
          .appendChild(doc.createTextNode(ex.getMessage()));
    return report;
  }
}
