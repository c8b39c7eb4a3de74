package oracle.spatial.wcs;

import java.sql.SQLException;

import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSException;

/**
 * Turns database errors of the coverage queries into OWS exceptions.
 */
public class ExceptionHandler {

    public static OWSException generateException(SQLException e) {
        return new NoApplicableCodeException(e.getMessage(), null, null, null);
    }
}
