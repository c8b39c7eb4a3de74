/*
 * Reports the OptionNotSupported code with its text and locator; the source and unused arguments
 * are dropped.
 */
package oracle.spatial.ows.exception;

public class OptionNotSupportedException extends OWSException {
  public OptionNotSupportedException(String text, String locator, String source, Object unused) {
    super("OptionNotSupported", text, locator);
  }
}
