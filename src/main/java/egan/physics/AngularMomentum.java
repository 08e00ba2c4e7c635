package egan.physics;

/**
 * Rotation matrices in the spin-j representations of SU(2).
 *
 * With the rotation by theta about the unit axis n written as the
 * Cayley-Klein parameters a = cos(theta/2) - i nz sin(theta/2),
 * b = -(ny + i nx) sin(theta/2), element (r, c) of the spin-j matrix
 * (rows and columns from m = j down to m = -j) is Wigner's sum over k of
 *   coeffs[r][c][k] a^(2j-r-k) conj(a)^(c-k) b^k conj(b)^(r-c+k),
 * and every term has the phase (2j-r-c) arg(a) + (c-r) arg(b).
 */
public class AngularMomentum {

    // the signed factorial coefficients of Wigner's formula for spin twoJ/2
    public static double[][][] spinJcoeffs(int twoJ) {
        final int dim = twoJ + 1;
        final double[] fact = new double[dim + 1];
        fact[0] = 1;
        for (int i=1; i<=dim; i++) fact[i] = i*fact[i-1];
        double[][][] cf = new double[dim][dim][];
        for (int r=0; r<dim; r++)
            for (int c=0; c<dim; c++) {
                final int kmax = Math.min(twoJ - r, c);
                cf[r][c] = new double[kmax + 1];
                for (int k=Math.max(0, c - r); k<=kmax; k++)
                    cf[r][c][k] = ((r - c + k) % 2 == 0 ? 1 : -1)
                      * Math.sqrt(fact[twoJ-r]*fact[r]*fact[twoJ-c]*fact[c])
                      / (fact[k]*fact[twoJ-r-k]*fact[c-k]*fact[r-c+k]);
            }
        return cf;
    }

    // U[r][c] = {magnitude, phase} of the spin twoJ/2 matrix of the
    // rotation by theta about (nx, ny, nz)
    public static void spinJpolar(double[][][] U, int twoJ, double[][][] coeffs,
      double theta, double nx, double ny, double nz) {
        final double c2 = Math.cos(theta/2), s2 = Math.sin(theta/2);
        final double ma = Math.hypot(c2, nz*s2), pa = Math.atan2(-nz*s2, c2);
        final double mb = Math.hypot(ny*s2, nx*s2), pb = Math.atan2(-nx*s2, -ny*s2);
        for (int r=0; r<=twoJ; r++)
            for (int c=0; c<=twoJ; c++) {
                final double[] cf = coeffs[r][c];
                double sum = 0;
                for (int k=0; k<cf.length; k++)
                    if (cf[k] != 0)
                        sum += cf[k]*Math.pow(ma, twoJ - r + c - 2*k)
                          * Math.pow(mb, r - c + 2*k);
                U[r][c][0] = Math.abs(sum);
                U[r][c][1] = (twoJ - r - c)*pa + (c - r)*pb + (sum < 0 ? Math.PI : 0);
            }
    }
}
