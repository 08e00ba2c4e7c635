package egan.util;

/**
 * Small vector and matrix routines shared by the applets.
 */
public class Utils {

    // scale v to unit length, in place
    public static void normalise(double[] v) {
        // A zero vector has s = 0 here and comes out as NaN in every component.
        double s = 0;
        for (int i=0; i<v.length; i++) s += v[i]*v[i];
        s = Math.sqrt(s);
        for (int i=0; i<v.length; i++) v[i] /= s;
    }

    // a random unit 3-vector, written into v (or a new array if v is
    // null); if front is true it points into the scene (z <= 0), as
    // light shone from the viewer's side
    public static double[] randomUnitVec(double[] v, boolean front) {
        if (v == null) v = new double[3];
        double s;
        do {
            s = 0;
            for (int i=0; i<3; i++) {
                v[i] = 2*Math.random() - 1;
                s += v[i]*v[i];
            }
        } while (s > 1 || s < 1.0e-6);
        normalise(v);
        // Flipping the sign of z keeps the length at 1.
        if (front && v[2] > 0) v[2] = -v[2];
        return v;
    }

    // v = m.v, in place
    public static void transform(double[][] m, double[] v) {
        final int n = v.length;
        // The sum is built in r because every row reads all of v, so writing into v early would
        // corrupt later rows. m must be at least n by n.
        double[] r = new double[n];
        for (int i=0; i<n; i++)
            for (int j=0; j<n; j++) r[i] += m[i][j]*v[j];
        System.arraycopy(r, 0, v, 0, n);
    }

    public static void cross(double[] a, double[] b, double[] out) {
        // All three values are found before out is written, so out may be the same array as a or
        // b.
        final double x = a[1]*b[2] - a[2]*b[1];
        final double y = a[2]*b[0] - a[0]*b[2];
        final double z = a[0]*b[1] - a[1]*b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    // runs over the length of a
    public static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i=0; i<a.length; i++) s += a[i]*b[i];
        return s;
    }

    // rows 0-2 of m become scale times the rotation by angle about the
    // unit axis; any further rows are left alone
    public static void setRotation(double[][] m, double angle, double[] axis,
      double scale) {
        final double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        for (int i=0; i<3; i++)
            for (int j=0; j<3; j++) {
                double r = t*axis[i]*axis[j] + (i==j ? c : 0);
                final int k = 3 - i - j; // the third index when i != j
                // For (i,j) in cyclic order (0,1), (1,2), (2,0) the sign is minus; e.g. m[0][1] =
                // t*x*y - s*z.
                if (i != j) r += ((j-i+3)%3 == 1 ? -s : s)*axis[k];
                m[i][j] = scale*r;
            }
    }
}
