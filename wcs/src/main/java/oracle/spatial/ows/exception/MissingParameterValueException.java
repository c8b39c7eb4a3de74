/*
 * Reports the MissingParameterValue code with its text and locator; the source and unused
 * arguments are dropped.
 */
package oracle.spatial.ows.exception;

public class MissingParameterValueException extends OWSException {
  public MissingParameterValueException(String text, String locator, String source, Object unused) {
    super("MissingParameterValue", text, locator);
  }
}
