package egan.geometry;

import egan.util.Utils;

import java.util.Arrays;
import java.util.Vector;

/**
 * A convex polyhedron: its vertices, and the vertices and plane of each
 * face.
 */
public class Polyhedron {

    public static final int CROSSING = 0x08000000;

    public int NF;
    public double[][] vertices;
    // each face's vertices, counterclockwise about its outward normal
    public int[][] face_vertices;
    // each face's plane: outward unit normal n and offset d, n.x = d
    public double[][] faces;

    static final double PHI = (1 + Math.sqrt(5))/2;

    // vertex directions of the five Platonic solids: base points taken
    // with every change of sign and cyclic permutation
    static final double[][][] BASES = {
        { {1, 1, 1} },
        { {1, 1, 1} },
        { {1, 0, 0} },
        { {1, 1, 1}, {0, 1/PHI, PHI} },
        { {0, PHI, 1} } };
    // the solid whose vertices lie along each solid's face normals
    static final int[] DUAL = { 0, 2, 1, 4, 3 };

    /**
     * The Platonic solids, centred on the origin with their vertices on
     * the unit sphere: 0 tetrahedron, 1 cube, 2 octahedron,
     * 3 dodecahedron, 4 icosahedron.
     */
    public static Polyhedron regularPolyhedron(int i) {
        Polyhedron p = new Polyhedron();
        p.vertices = directions(i, 1);
        final double[][] normals = directions(DUAL[i], -1);
        p.NF = normals.length;
        p.faces = new double[p.NF][];
        p.face_vertices = new int[p.NF][];
        final int nv = p.vertices.length;
        for (int f=0; f<p.NF; f++) {
            final double[] n = normals[f];
            double d = 0;
            for (double[] v : p.vertices) d = Math.max(d, Utils.dot(n, v));
            p.faces[f] = new double[] { n[0], n[1], n[2], d };
            // the face's vertices, sorted by angle about n
            final double[] e1 = new double[3], e2 = new double[3];
            int k = 0;
            final int[] fv = new int[nv];
            final double[] angle = new double[nv];
            for (int j=0; j<nv; j++) {
                final double[] v = p.vertices[j];
                if (Utils.dot(n, v) < d - 1.0e-9) continue;
                if (k == 0) {
                    for (int m=0; m<3; m++) e1[m] = v[m] - d*n[m];
                    Utils.cross(n, e1, e2);
                }
                angle[j] = Math.atan2(Utils.dot(e2, v), Utils.dot(e1, v));
                int m = k++;
                for (; m>0 && angle[fv[m-1]] > angle[j]; m--) fv[m] = fv[m-1];
                fv[m] = j;
            }
            p.face_vertices[f] = Arrays.copyOf(fv, k);
        }
        return p;
    }

    // unit vectors along the base points of solid i (and their negatives,
    // sign -1, for the tetrahedron, whose face normals those are)
    static double[][] directions(int i, int sign) {
        Vector<double[]> out = new Vector<double[]>();
        for (double[] b : BASES[i])
            for (int signs=0; signs<8; signs++) {
                if (i == 0 && Integer.bitCount(signs) % 2 == (sign > 0 ? 1 : 0)) continue;
                for (int c=0; c<3; c++) {
                    final double[] v = new double[3];
                    for (int m=0; m<3; m++)
                        v[m] = ((signs>>m & 1) == 0 ? 1 : -1) * b[(m+c) % 3];
                    final double r = Math.sqrt(Utils.dot(v, v));
                    boolean seen = false;
                    for (int m=0; m<3; m++) v[m] /= r;
                    for (double[] u : out) seen |= Utils.dot(u, v) > 1 - 1.0e-9;
                    if (!seen) out.addElement(v);
                }
            }
        return out.toArray(new double[0][]);
    }

    // vertices become scale.m.v, face planes follow
    public void transform(double[][] m, double scale) {
        for (double[] v : vertices) rotate(m, v, scale);
        for (double[] f : faces) {
            rotate(m, f, 1);
            f[3] *= scale;
        }
    }

    static void rotate(double[][] m, double[] v, double scale) {
        final double x = v[0], y = v[1], z = v[2];
        for (int i=0; i<3; i++) v[i] = scale*(m[i][0]*x + m[i][1]*y + m[i][2]*z);
    }

    // face kf as a polygon that shares this polyhedron's vertex arrays,
    // so it follows every transform; each edge's id is the index of its
    // lower vertex times the number of vertices plus the higher's
    public Gon3D faceToGon3D(int kf) {
        final int[] fv = face_vertices[kf];
        final int n = fv.length, nv = vertices.length;
        final double[][] vtx = new double[n][];
        final int[] ids = new int[n];
        for (int i=0; i<n; i++) {
            final int a = fv[i], b = fv[(i+1) % n];
            vtx[i] = vertices[a];
            ids[i] = Math.min(a, b)*nv + Math.max(a, b);
        }
        return new Gon3D(n, vtx, ids, kf);
    }

    /**
     * For each face of ph[0], the part that lies outside ph[1], as
     * convex Gon3D pieces with surfaceID the face's index.  Each piece
     * meets the crossing polygon (the face's part inside ph[1]) along one
     * of its edges, and only that stretch carries CROSSING | f, f the
     * face of ph[1] that it lies on; other cuts are fake edges.  n is the
     * initial capacity of the result.
     */
    public static Vector<BSPobject> faceIntersections(Polyhedron[] ph, int n) {
        final double tolerance = 1.0e-9;
        final Vector<BSPobject> parts = new Vector<BSPobject>(n);
        final Polyhedron p1 = ph[1];
        final BSPobject[] sides = new BSPobject[2];
        for (int kf=0; kf<ph[0].NF; kf++) {
            final Gon3D face = ph[0].faceToGon3D(kf);
            // the crossing polygon: the face clipped to the inside of ph[1]
            Gon3D inside = face;
            for (int f=0; f<p1.NF && inside != null; f++) {
                inside.BSPsplit(p1.faces[f], CROSSING | f, null, tolerance, sides,
                  null, null, null);
                inside = (Gon3D) sides[0];
            }
            if (inside == null) {
                parts.addElement(face);
                continue;
            }
            // cut the face along each crossing edge in turn
            Gon3D rest = face;
            for (int i=0; i<inside.nvert && rest != null; i++) {
                final int id = inside.edgeIDs[i];
                if ((id & CROSSING) == 0) continue;
                final double[][] span = { inside.vertices[i],
                                          inside.vertices[(i+1) % inside.nvert] };
                rest.BSPsplit(p1.faces[id & 0xFFFF], id, span, tolerance, sides,
                  null, parts, null);
                rest = (Gon3D) sides[0];
            }
        }
        return parts;
    }
}
