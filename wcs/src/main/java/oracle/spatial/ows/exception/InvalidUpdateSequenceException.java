/*
 * Reports the InvalidUpdateSequence code with its text and locator; the source and unused
 * arguments are dropped.
 */
package oracle.spatial.ows.exception;

public class InvalidUpdateSequenceException extends OWSException {
  public InvalidUpdateSequenceException(String text, String locator, String source, Object unused) {
    super("InvalidUpdateSequence", text, locator);
  }
}
