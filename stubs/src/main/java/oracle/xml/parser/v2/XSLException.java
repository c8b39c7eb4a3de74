// Stand-in for Oracle's XML parser library: the error of an XPath evaluation.
package oracle.xml.parser.v2;

public class XSLException extends Exception {
  XSLException(Throwable cause) {
    super(cause);
  }
}
