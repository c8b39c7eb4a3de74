// Stand-in for the maker's geometry API: a geometry as stored in an SDO_GEOMETRY column.
package oracle.spatial.geometry;

import java.io.Serializable;

public class JGeometry implements Serializable {
  private final int gtype, srid;
  private final int[] elemInfo;
  private final double[] ordinates;

  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
    this.gtype = gtype;
    this.srid = srid;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  public int getType() {
    return gtype % 100;
  }

  public int getSRID() {
    return srid;
  }

  public int[] getElemInfo() {
    return elemInfo;
  }

  public double[] getOrdinatesArray() {
    return ordinates;
  }

  public int getDimensions() {
    return gtype / 1000;
  }
}
