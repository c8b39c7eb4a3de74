package oracle.spatial.ows.exception;

public class OWSExceptionHandlerFactory {
  private static final OWSExceptionHandlerFactory INSTANCE = new OWSExceptionHandlerFactory();

  public static OWSExceptionHandlerFactory getInstance() {
    return INSTANCE;
  }

  /** The handler of a type is the type itself. */
  public OWSExceptionHandlerType create(OWSExceptionHandlerType type) {
    return type;
  }
}
