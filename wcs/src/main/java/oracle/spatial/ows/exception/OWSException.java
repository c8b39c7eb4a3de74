package oracle.spatial.ows.exception;

/** An OWS exception: its exceptionCode, locator and text (the message) make the ows:Exception of a report. */
public class OWSException extends Exception {
  private final String code, locator;

  public OWSException() {
    this("NoApplicableCode", null, null);
  }

  protected OWSException(String code, String text, String locator) {
    super(text);
    this.code = code;
    this.locator = locator;
  }

  public String getExceptionCode() {
    return code;
  }

  public String getLocator() {
    return locator;
  }
}
