package egan.geometry;

import java.util.Vector;

/**
 * An object that can be cut by a plane, for sorting into a binary space
 * partition.
 */
public interface BSPobject {

    /**
     * Cut this object by the plane {n0, n1, n2, d}, n.x = d.  New edges
     * along the cut carry edgeID; if span is not null it holds the two
     * ends of the stretch of the cut that carries edgeID, and the rest
     * of the cut is a fake edge, Gon3D.FAKE_EDGE.  Points within tolerance of
     * the plane lie on it.  If sides is not null it receives the piece
     * behind the plane (n.x < d) and the piece in front, or null where
     * there is none.  The piece behind goes to behind, the piece in front
     * to inFront, and an object that lies in the plane to on; any of the
     * three may be null.
     */
    void BSPsplit(double[] plane, int edgeID, double[][] span, double tolerance,
      BSPobject[] sides, Vector<BSPobject> behind, Vector<BSPobject> inFront,
      Vector<BSPobject> on);
}
