/*
 * Copies one coverage row out of a result set when constructed, so its values stay usable after
 * the set is closed.
 */
package oracle.spatial.wcs.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row of MDSYS.WCS_Coverage$.
 */
public class Coverage {

    public final String coverageId;
    public final String coverageSubtype;
    public final String rasterTable;
    public final long   rasterId;
    public final int    srid;
    public final String description;

    public Coverage(ResultSet rs) throws SQLException {
        coverageId      = rs.getString("coverageId");
        coverageSubtype = rs.getString("coverageSubtype");
        rasterTable     = rs.getString("rasterTable");
        // A NULL rasterId or srid column reads as 0, as JDBC getLong and getInt do.
        rasterId        = rs.getLong("rasterId");
        srid            = rs.getInt("srid");
        description     = rs.getString("description");
    }
}
