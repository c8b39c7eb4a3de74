/*
 * Reports the InvalidParameterValue code with its text and locator; the source and unused
 * arguments are dropped.
 */
package oracle.spatial.ows.exception;

public class InvalidParameterValueException extends OWSException {
  public InvalidParameterValueException(String text, String locator, String source, Object unused) {
    super("InvalidParameterValue", text, locator);
  }
}
