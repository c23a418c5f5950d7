/*
 * Keeps an ordered list of 3D points and measures straight-line distances from a given position to
 * them. Callers pass float arrays whose first three elements are x, y and z; SetPath appends a
 * point and ClearPath empties the list.
 */
package org.altbeacon.beaconreference;

import java.util.ArrayList;

public class PathCompute {

    /**
     * Points in the order SetPath added them; duplicates are kept.
     */
    private ArrayList<LocPosition> posList = new ArrayList<LocPosition>();

    /**
     * Returns 0.0 when the list is empty, because the loop body never runs.
     */
    public double getRange(float[] pos){
        double lfr= 0.0;
        LocPosition posNow = new LocPosition();
        posNow.x = pos[0];
        posNow.y = pos[1];
        posNow.z = pos[2];
        for(int i=0;i<posList.size();i++){
            lfr = computeRange(posNow,posList.get(i));
        }
        return lfr;
    }

    /**
     * Reads only indexes 0 to 2; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void SetPath(float[] pos){
        LocPosition tmpPosition = new LocPosition();
        tmpPosition.x = pos[0];
        tmpPosition.y = pos[1];
        tmpPosition.z = pos[2];
        posList.add(tmpPosition);
    }

    /**
     * Euclidean distance, e.g. from (0,0,0) to (3,4,0) is sqrt(9+16+0) = 5.
     */
    public double computeRange(LocPosition src,LocPosition des){

        double lfx = src.x-des.x;
        double lfy = src.y-des.y;
        double lfz = src.z-des.z;

        double lfr = Math.sqrt(lfx * lfx + lfy * lfy + lfz * lfz);
        return lfr;
    }

    public void ClearPath(){
        posList.clear();
    }


    class LocPosition{
        public double x;
        public double y;
        public double z;
        public LocPosition(){
            x=0.0;
            y=0.0;
            z=0.0;
        }
    }

}
