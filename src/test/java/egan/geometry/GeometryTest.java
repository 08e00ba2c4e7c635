/*
 * Tests the sphere tiling, polyhedron face intersections and polygon cutting against facts that
 * hold for any input: distinct tiles with links that undo each other, sampled points covered by at
 * most one part, and areas that add up. The helpers area, inside and plane measure Gon3D pieces
 * against planes for those checks.
 */
package egan.geometry;

import static org.junit.Assert.*;

import egan.util.Utils;
import java.util.Vector;
import org.junit.Test;

public class GeometryTest {

    @Test
    public void tilingHas120DistinctTilesWithLinksThatAgree() {
        // The angles PI/5, PI/2 and PI/3 sum to more than PI, so the reflections tile the sphere
        // with 120 triangles, 60 of them reached by an even number of reflections.
        SphericalTriangle[] t = new SphericalTriangle(new int[][] { {1, 5}, {1, 2}, {1, 3} }).tiling(120);
        int even = 0;
        for (int i=0; i<120; i++) {
            even += t[i].parity == 1 ? 1 : 0;
            for (int j=0; j<i; j++) {
                double d = 0;
                for (int k=0; k<9; k++) d += Math.abs(t[i].isometry[k/3][k%3] - t[j].isometry[k/3][k%3]);
                assertTrue(d > 1e-6);
            }
            // Reflecting twice across the same edge returns to the starting tile.
            for (int e=0; e<3; e++) assertSame(t[i], t[i].links[e].links[e]);
            // following tile 7's steps from tile i reaches isometry(i).isometry(7)
            SphericalTriangle g = t[i];
            // Each step multiplies the current isometry on the right by a mirror reflection, so
            // tile 7's steps compose to its isometry from any start.
            for (int e : t[7].steps) g = g.links[e];
            for (int k=0; k<9; k++) {
                double s = 0;
                for (int m=0; m<3; m++) s += t[i].isometry[k/3][m]*t[7].isometry[m][k%3];
                assertEquals(s, g.isometry[k/3][k%3], 1e-9);
            }
        }
        assertEquals(60, even);
    }

    /**
     * Half the summed cross products of the fan from vertex 0 gives the vector area, whose length
     * is the area of a planar polygon.
     */
    static double area(Gon3D g) {
        double[] s = new double[3], c = new double[3];
        for (int i=1; i+1<g.nvert; i++) {
            double[] a = new double[3], b = new double[3];
            for (int k=0; k<3; k++) {
                a[k] = g.vertices[i][k] - g.vertices[0][k];
                b[k] = g.vertices[i+1][k] - g.vertices[0][k];
            }
            Utils.cross(a, b, c);
            for (int k=0; k<3; k++) s[k] += c[k]/2;
        }
        return Math.sqrt(Utils.dot(s, s));
    }

    /**
     * True only when p lies strictly to the left of every edge as seen along n, which needs the
     * vertices counterclockwise about n; a point within 1e-12 of an edge line counts as outside.
     */
    static boolean inside(Gon3D g, double[] p, double[] n) {
        double[] a = new double[3], b = new double[3], c = new double[3];
        for (int i=0; i<g.nvert; i++) {
            for (int k=0; k<3; k++) {
                a[k] = g.vertices[(i+1) % g.nvert][k] - g.vertices[i][k];
                b[k] = p[k] - g.vertices[i][k];
            }
            Utils.cross(a, b, c);
            if (Utils.dot(c, n) < 1e-12) return false;
        }
        return true;
    }

    /**
     * The value is positive in front of the plane, and it is the signed distance when the normal
     * has unit length.
     */
    static double plane(double[] f, double[] p) {
        return f[0]*p[0] + f[1]*p[1] + f[2]*p[2] - f[3];
    }

    @Test
    public void facePartsCoverExactlyTheFaceOutsideTheOtherWithFlagsOnItsSurface() {
        for (int i=0; i<5; i++) for (int trial=0; trial<20; trial++) {
            Polyhedron[] ph = { Polyhedron.regularPolyhedron(i), Polyhedron.regularPolyhedron(i) };
            double[][] m = new double[3][3];
            // Turns the copy by 0.2 to 1.2 radians about a random axis.
            Utils.setRotation(m, 0.2 + Math.random(), Utils.randomUnitVec(null, false), 1.0);
            ph[1].transform(m, 1.0);
            Vector<BSPobject> parts = Polyhedron.faceIntersections(ph, 25);
            for (int kf=0; kf<ph[0].NF; kf++) {
                Gon3D face = ph[0].faceToGon3D(kf);
                double[] n = ph[0].faces[kf];
                // points of the face: outside ph[1] exactly when in one part
                for (int s=0; s<200; s++) {
                    // A random convex combination of the face's vertices always lies on the face,
                    // though the points are not spread uniformly.
                    double[] p = new double[3];
                    double wsum = 0;
                    for (int v=0; v<face.nvert; v++) {
                        double w = Math.random();
                        wsum += w;
                        for (int k=0; k<3; k++) p[k] += w*face.vertices[v][k];
                    }
                    boolean outside = false;
                    for (int k=0; k<3; k++) p[k] /= wsum;
                    for (double[] f : ph[1].faces) outside |= plane(f, p) > 1e-9;
                    int in = 0;
                    for (BSPobject o : parts)
                        if (((Gon3D) o).surfaceID == kf && inside((Gon3D) o, p, n)) in++;
                    // No point may lie in two parts, and a point outside ph[1] must lie in exactly
                    // one; a point inside may fall either way.
                    assertTrue(in <= 1 && (in == 1 || !outside));
                }
            }
            for (BSPobject o : parts) {
                Gon3D g = (Gon3D) o;
                assertTrue(g.nvert <= 19);
                int face = -1;
                for (int e=0; e<g.nvert; e++) {
                    int id = g.edgeIDs[e];
                    if ((id & Polyhedron.CROSSING) == 0) continue;
                    // a crossing edge lies on one face of ph[1], the same for the whole part
                    assertTrue(face < 0 || face == (id & 0xFFFF));
                    face = id & 0xFFFF;
                    // Both ends of a crossing edge lie on that one face of ph[1] and behind or on
                    // each of its other faces.
                    for (double[] v : new double[][] { g.vertices[e], g.vertices[(e+1) % g.nvert] })
                        for (int f=0; f<ph[1].NF; f++)
                            assertTrue(f == face ? Math.abs(plane(ph[1].faces[f], v)) < 1e-9
                                                 : plane(ph[1].faces[f], v) < 1e-9);
                }
            }
        }
    }

    @Test
    public void cutPolygonPiecesKeepItsAreaAndTheNewEdgeID() {
        Gon3D g = Polyhedron.regularPolyhedron(3).faceToGon3D(0);
        // The normal (0.6, 0.8, 0) has unit length and no z part, so taking d from the centroid's
        // x and y puts the plane through the centroid and both pieces are nonempty.
        double[] plane = { 0.6, 0.8, 0, 0 }, c = new double[3];
        for (int v=0; v<g.nvert; v++) for (int k=0; k<3; k++) c[k] += g.vertices[v][k]/g.nvert;
        plane[3] = plane[0]*c[0] + plane[1]*c[1];
        Vector<BSPobject> a = new Vector<BSPobject>(), b = new Vector<BSPobject>();
        // With no sides array, the piece behind goes to a and the piece in front to b.
        g.BSPsplit(plane, 77, null, 1e-9, null, a, b, null);
        Gon3D back = (Gon3D) a.get(0), front = (Gon3D) b.get(0);
        assertEquals(area(g), area(back) + area(front), 1e-12);
        for (Gon3D piece : new Gon3D[] { back, front }) {
            int cuts = 0;
            for (int e=0; e<piece.nvert; e++) cuts += piece.edgeIDs[e] == 77 ? 1 : 0;
            // The single cut leaves exactly one edge with id 77 on each piece.
            assertEquals(1, cuts);
        }
    }
}
