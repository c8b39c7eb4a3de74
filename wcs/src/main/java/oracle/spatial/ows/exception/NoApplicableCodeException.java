/*
 * Reports NoApplicableCode, which ExceptionHandler uses for database errors; source and unused are
 * dropped.
 */
package oracle.spatial.ows.exception;

public class NoApplicableCodeException extends OWSException {
  public NoApplicableCodeException(String text, String locator, String source, Object unused) {
    super("NoApplicableCode", text, locator);
  }
}
