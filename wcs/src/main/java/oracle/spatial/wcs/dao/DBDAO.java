/*
 * Reads coverage metadata from the database over an admin connection and turns each result row
 * into a Coverage. Listing reads the published-coverage table. Single and multiple lookups pass
 * IDs to the describe table function, and the multiple lookup first joins the non-empty IDs with
 * commas into one bind value. Each method opens its own connection, statement and result set, and
 * closes all three in its finally block.
 */
package oracle.spatial.wcs.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.Logger;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.util.DBUtil;
import oracle.spatial.wcs.util.Util;

public class DBDAO implements DAOInterface{

	private static Logger logger = Logger.getLogger(DBDAO.class.getName());

    //发现可用的coverage
    private static final String PUBLISHED_COVERAGES    = "select * from mdsys.wcs_coverage$";

    //描述coverage
    private static final String DESCRIBE_COVERAGES     = "SELECT * FROM TABLE(MDSYS.SDO_WCS_PROCESS.descCoverage(?))";


    @Override
    public Coverage[] getAllCoverages() throws OWSException{

        List<Coverage> coverages = new ArrayList<Coverage>();
        Connection connection = null;
        Statement st = null;
        ResultSet coverageDscrs = null;
        try {
            connection = DBUtil.getInstance().getAdminConnection();
            st = connection.createStatement();
            coverageDscrs=st.executeQuery(PUBLISHED_COVERAGES);
            while(coverageDscrs.next()) {
                coverages.add(new Coverage(coverageDscrs));
            }
        } catch (SQLException e) {
            // Listing failures are logged, not thrown, so the caller gets only the rows read
            // before the failure, possibly an empty array.
            logger.error("Error discovering coverages " + e.getMessage());
        } finally {
            DBUtil.close(coverageDscrs);
            DBUtil.close(st);
            DBUtil.close(connection);
        }
        return coverages.toArray(new Coverage[coverages.size()]);
    }

    @Override
    public Coverage getCoverage(String coverageId) throws OWSException {

        Coverage       coverage  = null;

        // Check arguments
        if(Util.isEmpty(coverageId)){
            throw new OWSException();
        }

        Connection connection = null;
        PreparedStatement st = null;
        ResultSet coverageDscrs = null;
        try {
            connection          = DBUtil.getInstance().getAdminConnection();
            st = connection.prepareStatement(DESCRIBE_COVERAGES);
            st.setString(1,coverageId);

            coverageDscrs = st.executeQuery();
            // Only the first returned row is used; no row at all means the ID is unknown and an
            // OWSException is thrown.
            if( coverageDscrs.next() ){
                coverage = new Coverage(coverageDscrs);
            } else {
                throw new OWSException();
            }

        } catch (SQLException e) {
            // Analyze the exception to generate more meaningful messages
            throw ExceptionHandler.generateException(e);
        } finally {
            // Closing runs in reverse order of opening, and it also runs when the lookup throws.
            DBUtil.close(coverageDscrs);
            DBUtil.close(st);
            DBUtil.close(connection);
        }

        return coverage;
    }

    @Override
    public Coverage[] getCoverages(String[] coverageIds) throws OWSException {

        // A null or zero-length array is rejected, but an array holding only empty IDs passes this
        // check.
        if(coverageIds == null || coverageIds.length==0){
            throw new OWSException();
        }

        // Blank IDs are skipped without leaving double commas: {"a", "", "b"} builds ",a,b", and
        // deleting the first character gives "a,b".
        StringBuilder sb = new StringBuilder();
        for (String coverageId : coverageIds) {
            if(!Util.isEmpty(coverageId)){
                sb.append(",");
                sb.append(coverageId);
            }
        }

        // The guard is needed because, when every ID was blank, nothing was appended and there is
        // no leading comma to delete; the empty string is then bound as-is.
        if(sb.length()>0){
            sb.deleteCharAt(0);
        }

        List<Coverage> coverages = new ArrayList<Coverage>();
        Connection connection=null;
        PreparedStatement st = null;
        ResultSet coverageDscrs = null;
        try {
            connection=DBUtil.getInstance().getAdminConnection();

            st= connection.prepareStatement(DESCRIBE_COVERAGES);
            st.setString(1,sb.toString());

            coverageDscrs = st.executeQuery();
            // One Coverage is built per returned row, in the order the function returns them.
            while(coverageDscrs.next()) {
                coverages.add(new Coverage(coverageDscrs));
            }

        } catch (SQLException e) {
            logger.debug(e.getMessage());

            throw ExceptionHandler.generateException(e);

        } finally {
            DBUtil.close(coverageDscrs);
            DBUtil.close(st);
            DBUtil.close(connection);
        }

        return coverages.toArray(new Coverage[coverages.size()]);
    }
}
