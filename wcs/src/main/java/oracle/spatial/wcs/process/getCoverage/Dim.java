/*
 * Holds one axis of a coverage request: its name and unit, its range in model coordinates and in
 * cell indices, a chosen cell coordinate and a hidden flag. Equality and hashing use only the
 * name, so two Dims with different ranges count as equal. getDimensionObj finds a Dim by name in
 * an array.
 */
package oracle.spatial.wcs.process.getCoverage;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.util.Util;

public class Dim {

    //dimension name
    public final String    name;

    //uom of dimension
    public final String    uom;

    //model coordinate
    public double modelMin;

    public double modelMax;

    //cell coordinate
    public long   cellMin;

    public long   cellMax;

    //the ultimately requested coordinate
    public long   ultCoord;

    //whether the dimension is hidden
    public boolean         isHiden;

    //dimension type
    public final int       type;

    public Dim(int type,String name,String uom, double modelMin, double modelMax, long cellMin, long cellMax){
        this.type   = type;
        this.name   = name;
        this.uom    = uom;
        this.modelMin = modelMin;
        this.modelMax = modelMax;
        this.cellMin=cellMin;
        this.cellMax=cellMax;
        // The chosen coordinate starts at the lower cell bound until a caller changes it.
        this.ultCoord=cellMin;
    }

    @Override
    public boolean equals(Object dim){

        // Check if the obj is a dimension
        if(!(dim instanceof Dim)) return false;

        // A Dim with a null name throws NullPointerException here.
        return name.equals(((Dim)dim).name);
    }

    @Override
    public int hashCode(){
        return name.hashCode();
    }

    /**
     * A null array or a blank name throws IllegalArgumentException; otherwise the first Dim whose
     * name matches exactly is returned, and no match also throws IllegalArgumentException.
     */
    public static Dim getDimensionObj(Dim[] dims,String dimension)  throws OWSException{

        if(dims==null || Util.isEmpty(dimension))
            throw new IllegalArgumentException();


        for(Dim dim : dims){
            if(dim.name.equals(dimension)) {
                return dim;
            }
        }
        throw new IllegalArgumentException("dimension:"+dimension+" not found.");
    }



    @Override
    public String toString(){
        // For example, name "x", not hidden, unit "m", model 0..10, cells 0..99 and coordinate 5
        // give "x:false:mmodel[0.0 10.0]cell[0 99]5".
        return name +":" + isHiden +
         ":"+uom+
         "model["+modelMin+" "+modelMax+"]" +
         "cell["+cellMin+" "+cellMax+"]" + ultCoord
         ;
    }
}
