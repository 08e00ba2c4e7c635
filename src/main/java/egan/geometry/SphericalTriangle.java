package egan.geometry;

import java.util.Arrays;

/**
 * A spherical triangle and the tiling of the sphere by its reflections.
 * Edge e is the edge opposite vertex e; each tile labels its edges as the
 * images of the canonical triangle's edges.
 */
public class SphericalTriangle
	{
	//the isometry that carries the canonical triangle onto this one
	public double[][] isometry;
	//1 if reached by an even number of reflections, -1 if odd
	public int parity = 1;
	//the neighbouring tile across each edge
	public SphericalTriangle[] links = new SphericalTriangle[3];
	//the edge labels that lead from the canonical triangle to this one
	public int[] steps = new int[0];
	public int id;

	//unit normals of the mirror planes of the canonical triangle's edges,
	//pointing inwards
	double[][] mirrors;

	//the triangle whose vertex k has angle PI*vA[k][0]/vA[k][1]
	public SphericalTriangle(int[][] vA)
		{
		//the mirrors of edges i and j meet at the third vertex k, and
		//mirrors[i].mirrors[j] = -cos(angle at k): Cholesky of that matrix
		double[][] gram = new double[3][3];
		for (int i = 0; i<3; i++) for (int j = 0; j<3; j++)
			gram[i][j] = i == j ? 1 : -Math.cos(Math.PI*vA[3-i-j][0]/vA[3-i-j][1]);
		mirrors = new double[3][3];
		for (int i = 0; i<3; i++) for (int j = 0; j<=i; j++)
			{
			double s = gram[i][j];
			for (int k = 0; k<j; k++) s -= mirrors[i][k]*mirrors[j][k];
			mirrors[i][j] = i == j ? Math.sqrt(s) : s/mirrors[j][j];
			}
		isometry = new double[][] { {1, 0, 0}, {0, 1, 0}, {0, 0, 1} };
		}

	private SphericalTriangle(double[][] isometry, int[] steps)
		{
		this.isometry = isometry;
		this.steps = steps;
		parity = steps.length%2 == 0 ? 1 : -1;
		}

	//the first n tiles of the tiling, each once, found breadth first;
	//element 0 is this triangle
	public SphericalTriangle[] tiling(int n)
		{
		//a point inside the canonical triangle: mirrors.p = (1, 1, 1)
		double[] p = new double[3];
		for (int i = 0; i<3; i++)
			{
			double s = 1;
			for (int k = 0; k<i; k++) s -= mirrors[i][k]*p[k];
			p[i] = s/mirrors[i][i];
			}
		SphericalTriangle[] t = new SphericalTriangle[n];
		double[][] centres = new double[n][];
		t[0] = this;
		centres[0] = p;
		int nt = 1;
		for (int q = 0; q<nt; q++) for (int e = 0; e<3; e++)
			{
			//the neighbour across edge e: isometry times the reflection in mirror e
			double[] m = mirrors[e];
			double[][] iso = new double[3][3];
			for (int i = 0; i<3; i++) for (int j = 0; j<3; j++)
				{
				double s = 0;
				for (int k = 0; k<3; k++) s += t[q].isometry[i][k]*((k == j ? 1 : 0) - 2*m[k]*m[j]);
				iso[i][j] = s;
				}
			double[] c = new double[3];
			for (int i = 0; i<3; i++) for (int j = 0; j<3; j++) c[i] += iso[i][j]*p[j];
			int r;
			for (r = 0; r<nt; r++)
				{
				double d = 0;
				for (int i = 0; i<3; i++) d += Math.abs(c[i] - centres[r][i]);
				if (d < 1.0e-6) break;
				}
			if (r == nt)
				{
				if (nt == n) continue;
				int[] st = Arrays.copyOf(t[q].steps, t[q].steps.length + 1);
				st[st.length - 1] = e;
				t[nt] = new SphericalTriangle(iso, st);
				centres[nt++] = c;
				}
			t[q].links[e] = t[r];
			}
		return t;
		}
	}
