/*
 * Looks up coverage rows by id (one, several or all), with any failure thrown as an OWSException.
 */
package oracle.spatial.wcs.dao;

import oracle.spatial.ows.exception.OWSException;

public interface DAOInterface {

    Coverage[] getAllCoverages() throws OWSException;

    Coverage getCoverage(String coverageId) throws OWSException;

    Coverage[] getCoverages(String[] coverageIds) throws OWSException;
}
