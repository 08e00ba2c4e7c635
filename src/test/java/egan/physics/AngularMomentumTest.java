/*
 * Converts spinJpolar's output to Cartesian form for spin 1/2 up to 6, then checks unitarity, the
 * character as trace, and the Pauli form at spin 1/2.
 */
package egan.physics;

import static org.junit.Assert.*;

import org.junit.Test;

public class AngularMomentumTest {

    /**
     * The axis has unit length: 0.2304 + 0.36 + 0.4096 = 1.
     */
    static final double theta = 2.3, nx = 0.48, ny = -0.6, nz = 0.64;

    // the spin-twoJ/2 matrix as {re, im}
    static double[][][] matrix(int twoJ) {
        double[][][] u = new double[twoJ+1][twoJ+1][2];
        AngularMomentum.spinJpolar(u, twoJ, AngularMomentum.spinJcoeffs(twoJ), theta, nx, ny, nz);
        // Each {magnitude, phase} pair becomes {re, im} in place.
        for (double[][] row : u) for (double[] z : row) {
            double m = z[0], p = z[1];
            z[0] = m*Math.cos(p);
            z[1] = m*Math.sin(p);
        }
        return u;
    }

    @Test
    public void everyMatrixIsUnitaryWithTheSpinCharacterAsTrace() {
        for (int twoJ=1; twoJ<=12; twoJ++) {
            double[][][] u = matrix(twoJ);
            double trace = 0;
            for (int i=0; i<=twoJ; i++) {
                trace += u[i][i][0];
                for (int j=0; j<=twoJ; j++) {
                    double re = 0, im = 0; // (u u+)[i][j]
                    for (int k=0; k<=twoJ; k++) {
                        re += u[i][k][0]*u[j][k][0] + u[i][k][1]*u[j][k][1];
                        im += u[i][k][1]*u[j][k][0] - u[i][k][0]*u[j][k][1];
                    }
                    assertEquals(i == j ? 1 : 0, re, 1e-9);
                    assertEquals(0, im, 1e-9);
                }
            }
            // For twoJ = 1 this is sin(theta)/sin(theta/2) = 2 cos(theta/2).
            assertEquals(Math.sin((twoJ+1)*theta/2)/Math.sin(theta/2), trace, 1e-9);
        }
    }

    @Test
    public void spinHalfIsTheFamiliarRotation() {
        // cos(theta/2) - i sin(theta/2) n.sigma
        double c = Math.cos(theta/2), s = Math.sin(theta/2);
        // Rows run from m = +1/2 down, so element (0, 1) is -i s (nx - i ny) = -s ny - i s nx.
        double[][][] expected = { { {c, -s*nz}, {-s*ny, -s*nx} }, { {s*ny, -s*nx}, {c, s*nz} } };
        double[][][] u = matrix(1);
        for (int i=0; i<2; i++) for (int j=0; j<2; j++) assertArrayEquals(expected[i][j], u[i][j], 1e-12);
    }
}
