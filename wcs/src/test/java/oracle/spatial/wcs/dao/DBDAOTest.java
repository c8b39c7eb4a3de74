/*
 * Checks DBDAO against a database holding the three sample coverages DEM_SF, LANDSAT_BAY and
 * ORTHO_SF. Results are compared as sorted arrays of ids, so the order in which the DAO returns
 * rows does not matter.
 */
package oracle.spatial.wcs.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import oracle.spatial.ows.exception.OWSException;
import org.junit.jupiter.api.Test;

class DBDAOTest {

  private static String[] ids(Coverage[] coverages) {
    return Arrays.stream(coverages).map(c -> c.coverageId).sorted().toArray(String[]::new);
  }

  @Test
  void getAllCoveragesReturnsEverySampleCoverage() throws Exception {
    assertArrayEquals(new String[] {"DEM_SF", "LANDSAT_BAY", "ORTHO_SF"}, ids(new DBDAO().getAllCoverages()));
  }

  @Test
  void getCoverageReturnsTheNamedOneAndRejectsEmptyOrUnknownIds() throws Exception {
    Coverage c = new DBDAO().getCoverage("LANDSAT_BAY");
    assertEquals("LANDSAT_BAY", c.coverageId);
    assertEquals("LANDSAT_RDT", c.rasterTable);
    assertEquals(32610, c.srid);
    // An empty id and an id with no row both fail with OWSException instead of returning null.
    assertThrows(OWSException.class, () -> new DBDAO().getCoverage(""));
    assertThrows(OWSException.class, () -> new DBDAO().getCoverage("NO_SUCH"));
  }

  @Test
  void getCoveragesSkipsEmptyIds() throws Exception {
    // The empty middle id is skipped rather than failing as getCoverage("") does, so two of the
    // three ids come back.
    assertArrayEquals(new String[] {"DEM_SF", "LANDSAT_BAY"},
        ids(new DBDAO().getCoverages(new String[] {"DEM_SF", "", "LANDSAT_BAY"})));
  }
}
