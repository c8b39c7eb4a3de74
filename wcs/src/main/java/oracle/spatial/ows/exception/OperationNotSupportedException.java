/*
 * Reports the OperationNotSupported code with its text and locator; the source and unused
 * arguments are dropped.
 */
package oracle.spatial.ows.exception;

public class OperationNotSupportedException extends OWSException {
  public OperationNotSupportedException(String text, String locator, String source, Object unused) {
    super("OperationNotSupported", text, locator);
  }
}
