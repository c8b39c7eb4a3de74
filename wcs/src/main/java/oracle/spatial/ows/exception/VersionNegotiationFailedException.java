/*
 * Reports the VersionNegotiationFailed code with its text and locator; the source and unused
 * arguments are dropped.
 */
package oracle.spatial.ows.exception;

public class VersionNegotiationFailedException extends OWSException {
  public VersionNegotiationFailedException(String text, String locator, String source, Object unused) {
    super("VersionNegotiationFailed", text, locator);
  }
}
