/*
 * Represents a convex polygon with a label on each edge, and splits it by a plane for BSP
 * building. BSPsplit classifies each vertex by signed distance to the plane. It then either files
 * the whole polygon or walks its edges once per side, building each piece with add and cut. addCut
 * closes each piece along the plane, labelling that new edge, or only the part of it inside a
 * given span. The sides, behind, inFront and on outputs are each skipped when null.
 */
package egan.geometry;

import java.util.Vector;

/**
 * A convex polygon in 3D; edge i joins vertex i to vertex i+1.
 */
public class Gon3D implements BSPobject {

    /**
     * Label for the stretches of a cut edge that lie outside the span given to addCut.
     */
    public static final int FAKE_EDGE = 0x20000000;

    public int nvert;
    public double[][] vertices;
    public int[] edgeIDs;
    public int surfaceID;

    public Gon3D(int nvert, double[][] vertices, int[] edgeIDs, int surfaceID) {
        this.nvert = nvert;
        this.vertices = vertices;
        this.edgeIDs = edgeIDs;
        this.surfaceID = surfaceID;
    }

    /**
     * plane is (nx, ny, nz, d), and a vertex v is in front when n.v - d exceeds tolerance.
     * sides[0] gets the behind piece and sides[1] the front one, or null for an empty side; a
     * polygon lying within the plane goes only to on.
     */
    public void BSPsplit(double[] plane, int edgeID, double[][] span, double tolerance,
      BSPobject[] sides, Vector<BSPobject> behind, Vector<BSPobject> inFront,
      Vector<BSPobject> on) {

        // side of each vertex: -1 behind, 1 in front, 0 on the plane
        final int[] sv = new int[nvert];
        final double[] dist = new double[nvert];
        boolean back = false, front = false;
        for (int i=0; i<nvert; i++) {
            final double[] v = vertices[i];
            dist[i] = plane[0]*v[0] + plane[1]*v[1] + plane[2]*v[2] - plane[3];
            sv[i] = dist[i] < -tolerance ? -1 : dist[i] > tolerance ? 1 : 0;
            back |= sv[i] < 0;
            front |= sv[i] > 0;
        }

        Gon3D[] g = new Gon3D[2];
        if (!back && !front) {
            if (on != null) on.addElement(this);
        } else if (!front) {
            g[0] = this;
        } else if (!back) {
            g[1] = this;
        } else {
            for (int s=0; s<2; s++) {
                final int side = 2*s - 1;
                // room for one new vertex and the span's two
                g[s] = new Gon3D(0, new double[nvert+3][], new int[nvert+3], surfaceID);
                for (int i=0; i<nvert; i++) {
                    final int j = (i+1) % nvert;
                    // Vertices on the other side are dropped. Only the point where the boundary
                    // comes back to this side is kept, with edge i's label for the rest of that
                    // edge.
                    if (sv[i] == -side) {
                        if (sv[j] == side) { // entering: the rest of edge i
                            g[s].add(cut(vertices[i], vertices[j], dist[i], dist[j]),
                              edgeIDs[i]);
                        }
                        continue;
                    }
                    // k is the first vertex after j back on this side or on the plane, so p and q
                    // are where the boundary leaves and returns; a vertex on the plane is used
                    // itself rather than a computed cut.
                    if (sv[j] == -side) { // leaving: the cut starts here
                        final double[] p = sv[i] == 0 ? vertices[i]
                          : cut(vertices[i], vertices[j], dist[i], dist[j]);
                        if (sv[i] != 0) g[s].add(vertices[i], edgeIDs[i]);
                        int k = j;
                        while (sv[k] == -side) k = (k+1) % nvert;
                        final double[] q = sv[k] == 0 ? vertices[k]
                          : cut(vertices[(k+nvert-1) % nvert], vertices[k],
                                dist[(k+nvert-1) % nvert], dist[k]);
                        g[s].addCut(p, q, edgeID, span, tolerance);
                    } else {
                        g[s].add(vertices[i], edgeIDs[i]);
                    }
                }
            }
        }
        if (g[0] != null && behind != null) behind.addElement(g[0]);
        if (g[1] != null && inFront != null) inFront.addElement(g[1]);
        if (sides != null) {
            sides[0] = g[0];
            sides[1] = g[1];
        }
    }

    // the point where the plane crosses the segment from a to b
    static double[] cut(double[] a, double[] b, double da, double db) {
        // da and db have strictly opposite signs at every call, so t lies in (0, 1); e.g. da 2, db
        // -1 gives t 2/3.
        final double t = da/(da - db);
        return new double[] { a[0] + t*(b[0]-a[0]), a[1] + t*(b[1]-a[1]),
                              a[2] + t*(b[2]-a[2]) };
    }

    void add(double[] v, int id) {
        vertices[nvert] = v;
        edgeIDs[nvert++] = id;
    }

    // the cut from p towards q: edgeID along it, or only along span
    void addCut(double[] p, double[] q, int edgeID, double[][] span, double tolerance) {
        if (span == null) {
            add(p, edgeID);
            return;
        }
        // s0 is the span end nearer p, so the new vertices run p, s0, s1, q along the cut. A span
        // end within tolerance of p or q stands in for it instead of adding a vertex.
        final boolean near0 = dsq(p, span[0]) <= dsq(p, span[1]);
        final double[] s0 = near0 ? span[0] : span[1], s1 = near0 ? span[1] : span[0];
        final double tsq = tolerance*tolerance;
        if (dsq(p, s0) > tsq) add(p, FAKE_EDGE);
        add(s0, edgeID);
        if (dsq(s1, q) > tsq) add(s1, FAKE_EDGE);
    }

    static double dsq(double[] a, double[] b) {
        double s = 0;
        for (int i=0; i<3; i++) s += (a[i]-b[i])*(a[i]-b[i]);
        return s;
    }
}
