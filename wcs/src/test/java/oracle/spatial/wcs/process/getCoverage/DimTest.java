/*
 * Checks that Dim.getDimensionObj returns the very Dim object whose name matches, here the second
 * of two, and throws IllegalArgumentException for a name none has.
 */
package oracle.spatial.wcs.process.getCoverage;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DimTest {

  @Test
  void getDimensionObjFindsByNameOrThrows() throws Exception {
    Dim x = new Dim(1, "x", "m", 0, 10, 0, 100), t = new Dim(2, "time", "s", 0, 1, 0, 5);
    Dim[] dims = {x, t};
    assertSame(t, Dim.getDimensionObj(dims, "time"));
    assertThrows(IllegalArgumentException.class, () -> Dim.getDimensionObj(dims, "height"));
  }
}
