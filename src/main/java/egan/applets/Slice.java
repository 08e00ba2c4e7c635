/*
 * Animates the slice of a regular four-dimensional polytope by the hyperplane where the fourth
 * coordinate is zero. A background thread asks for repaints. update, limited by stepMillis, builds
 * the chosen polytope on frame zero: unit-length vertices, edges as vertex pairs, cells as lists
 * of edge indices, and faceInCommon telling which edges of a cell share a 2D face. It also builds
 * a fixed small 4D rotation, a palette and a light direction. Every drawn frame then rotates the
 * vertices, and drawSlice turns each cut cell into a shaded polygon; a mouse press resets frame to
 * zero so the next update builds the next polytope in pNames order.
 */
package egan.applets;

import egan.geometry.SphericalTriangle;
import egan.graphics.BgTiler;
import egan.graphics.GraphicsUtils;
import egan.util.Utils;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.GeneralPath;
import java.util.BitSet;

/**
 * Animated cross-sections of the regular four-dimensional polytopes.
 */
public class Slice extends Applet implements Runnable, MouseListener
	{
	private static final long serialVersionUID = 1L;
	/**
	 * Thin butt-capped stroke used for the black outlines drawn in the second pass of drawSlice.
	 */
	static final BasicStroke stroke = new BasicStroke(0.75f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_BEVEL);
	static final RenderingHints antialiasHints = new RenderingHints(
			RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	GeneralPath rhomb = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 5);

	/**
	 * Count of drawn frames; zero makes the next update rebuild the polytope, rotation and
	 * palette, and mousePressed resets it to trigger that.
	 */
	long frame = 0;
	/**
	 * Time of the last drawn frame, read and written under the applet's lock by both run and
	 * update.
	 */
	long lastTime = 0;
	/**
	 * Minimum milliseconds between drawn frames.
	 */
	long stepMillis = 100;

	/**
	 * Animation thread; run keeps looping only while this still names the running thread, so stop
	 * ends it by setting null.
	 */
	private volatile Thread runner = null;
	Image offImage;
	Graphics offGraphics;
	BgTiler bgt = null;

	@Override
	public void run()
		{
		// Registered here, so the listener is added each time the thread starts.
		addMouseListener(this);
		Thread thisThread = Thread.currentThread();
		while (runner == thisThread)
			{
			long t = System.currentTimeMillis();
			synchronized (this)
				{
				// Asks for a repaint once more than stepMillis has passed, or when the clock has
				// gone backwards; update applies the same test again because repaints can also
				// come from the system.
				if ((t - lastTime) > stepMillis || t < lastTime) repaint();
				}
			try
				{
				// Polls every 20 ms; an interrupt ends the loop.
				Thread.sleep(20);
				}
			catch (Exception ie)
				{
				break;
				}
			}
		}

	@Override
	public void start()
		{
		runner = new Thread(this);
		runner.start();
		runner.setPriority(Thread.MIN_PRIORITY);
		}

	@Override
	public void stop()
		{
		runner = null;
		}

	@Override
	public void paint(Graphics g)
		{
		// Delegates to update, which copies the whole offscreen image over the applet without
		// clearing first.
		update(g);
		}

	/**
	 * Must equal the length of pNames and the number of polytope branches in update; ptype indexes
	 * both.
	 */
	int PTYPES = 6;
	String[] pNames = new String[] { "4-simplex", "cross-polytope", "hypercube",
			"24-cell", "600-cell", "120-cell" };
	boolean mouseIN = false;
	/**
	 * Advanced before use on each rebuild, so the first polytope shown is index 4, the 600-cell; a
	 * negative value would pick one at random instead.
	 */
	int ptype = 3;
	int dim = 4;
	/**
	 * Index of the coordinate that is sliced at zero; the other dm1 coordinates become the 3D cut
	 * points.
	 */
	int dm1 = dim - 1;
	double[] e1 = new double[3];
	double[] e2 = new double[3];
	/**
	 * Polygon point buffers, one longer than the most cut edges a cell can have, so drawPolygon
	 * can repeat the first point.
	 */
	int[] xx;
	int[] yy;
	/**
	 * Shades per cell colour; drawSlice only uses indices 1 to 3.
	 */
	int nshades = 4;
	Color[][] palette;
	double[] lum;

	int nvertices;
	double[][] vertices;

	int nedges;
	int[][] edges;
	/**
	 * faceInCommon[hf][a][b] is true when the a-th and b-th entries of hyperfaces[hf] lie on a
	 * common 2D face; it is indexed by position within the cell, not by global edge number.
	 */
	boolean[][][] faceInCommon;

	int nhyperfaces;
	/**
	 * Each row lists the global edge indices of one 3D cell; all rows have edgesPerHyperface
	 * entries.
	 */
	int[][] hyperfaces;
	int edgesPerHyperface;

	/**
	 * Per edge: the 3D point where it crosses the slice, whether it does, and that point in
	 * pixels.
	 */
	double[][] cutPoints;
	boolean[] isCut;
	int[][] pixCutPoints;

	/**
	 * Per visible cross-section polygon, numbered in drawing order rather than by cell: its edges
	 * as global indices in perimeter order, how many there are, and which cell it came from.
	 */
	int[][] faces;
	int[] faceSize;
	int[] faceHyperface;
	double[][] faceNormals;
	double[] faceBrightness;

	/**
	 * Fixed 4D rotation applied once per drawn frame, so the turn accumulates.
	 */
	double[][] rotation;

	@Override
	public synchronized void update(Graphics g)
		{
		long t = System.currentTimeMillis();
		// Drops calls that come sooner than stepMillis after the last frame, unless the clock
		// jumped backwards.
		if ((t - lastTime) < stepMillis && t >= lastTime) return;
		lastTime = t;

		int w = getSize().width;
		int h = getSize().height;
		if (frame == 0)
			{
			// Offscreen buffer for double buffering, sized to the applet on each rebuild.
			offImage = createImage(w, h);
			offGraphics = offImage.getGraphics();

			//pick polytope
			if (ptype < 0) ptype = (int) (Math.random() * PTYPES);
			else ptype = (ptype + 1) % PTYPES;

			// Cleared so that only the hypercube and 120-cell branches, which fill their own, skip
			// the triangle rule below.
			faceInCommon = null;
			boolean cell600 = (ptype == 4), dual600 = (ptype == 5);

			if(ptype == 0)
				{
				//4-simplex
				double[][] fsv = new double[][] {
					{0.9128709291752769, 0, -0.3227486121839514, -0.25},
					{-0.45643546458763845, 0.7905694150420949, -0.3227486121839514, -0.25},
					{-0.45643546458763845, -0.7905694150420949, -0.3227486121839514, -0.25},
					{0, 0, 0.9682458365518543, -0.25},
					{0, 0, 0, 1}
						};
				// Five unit vectors whose coordinates sum to zero on each axis, so the simplex is
				// centred on the origin.
				vertices = fsv;
				nvertices = 5;
				nhyperfaces = 5;
				// Tetrahedral cell k is the one without vertex k, so edge (i, j) goes into every
				// cell other than i and j; edge 0-1 goes to cells 2, 3 and 4, and each cell
				// collects 6 edges.
				edgesPerHyperface = 6;
				hyperfaces = new int[nhyperfaces][edgesPerHyperface];
				int[] edgecount = new int[nhyperfaces];
				nedges = 10;
				edges = new int[nedges][2];
				int ie = 0;
				for (int i=0; i<(nvertices-1); i++) for (int j=i+1; j<nvertices; j++)
					{
					edges[ie][0] = i;
					edges[ie][1] = j;
					for (int k=0; k<nhyperfaces; k++)
						if (i != k && j != k)
							hyperfaces[k][edgecount[k]++] = ie;
					ie++;
					}
				}
			else if (ptype == 1)
				{
				//cross-polytope, 2*dim vertices
				nvertices = 2*dim;
				vertices = new double[nvertices][dim];
				for (int i = 0; i<nvertices; i++)
					for (int j = 0; j<dim; j++)
						vertices[i][j] = j == (i/2) ? (i%2 == 0 ? 1 : -1) : 0; //all but one zero
				// One tetrahedral cell per sign pattern: a set bit m in the cell index means the
				// cell uses the negative vertex on axis m.
				nhyperfaces = 1<<dim;
				edgesPerHyperface = dim*dm1/2;
				hyperfaces = new int[nhyperfaces][edgesPerHyperface];
				int[] edgecount = new int[nhyperfaces];
				// Each vertex joins every vertex except itself and its opposite, giving 8 × 6 / 2
				// = 24 edges.
				nedges = nvertices*dm1;
				edges = new int[nedges][2];
				int ie = 0;
				int twoDim2 = 1 << (dim-2);
				for (int i = 0; i < (nvertices - 1); i++)
					{
					int idim = i / 2;
					int ibit = (i % 2) << idim;
					for (int j = i + 1; j < nvertices; j++)
						{
						int jdim = j / 2;
						// Skips the opposite vertex on the same axis, the only non-neighbour.
						if (idim == jdim) continue;
						edges[ie][0] = i;
						edges[ie][1] = j;
						int jbit = (j % 2) << jdim;
						// The edge fixes the sign bits of its two axes, and each of the 2^(dim-2)
						// values of k fills the other bits, one cell each. For edge 0-2 (+e0 to
						// +e1) both fixed bits are 0 and k sets bits 2 and 3, giving cells 0, 4, 8
						// and 12.
						for (int k = 0; k < twoDim2; k++)
							{
							int l = ibit | jbit;
							int n = 0;
							for (int m = 0; m < dim; m++)
								if (m != idim && m != jdim)
									l |= ((k >> n++) & 1) << m;
							hyperfaces[l][edgecount[l]++] = ie;
							}
						ie++;
						}
					}
				}
			else if (ptype == 2)
				{
				//hypercube: vertices are all sign combinations, edges flip one bit

				nvertices = 1<<dim;
				vertices = new double[nvertices][dim];
				// Dividing by √4 = 2 makes every vertex unit length.
				double normalise = Math.sqrt(dim);
				for (int i = 0; i < nvertices; i++)
					for (int j = 0; j < dim; j++)
						vertices[i][j] = ((i&(1<<j)) == 0 ? 1 : -1)/normalise;
				// Cubic cell 2l + b holds the vertices whose bit l equals b: 8 cells of 12 edges,
				// and 32 edges in all.
				nhyperfaces = 2*dim;
				edgesPerHyperface = dm1*(1<<(dim-2));
				hyperfaces = new int[nhyperfaces][edgesPerHyperface];
				int[] edgecount = new int[nhyperfaces];
				nedges = dim*(1<<dm1);
				edges = new int[nedges][2];
				faceInCommon = new boolean[nhyperfaces][edgesPerHyperface][edgesPerHyperface];
				int ie = 0;
				for (int i = 0; i < (nvertices - 1); i++)
					for (int m = 0; m < dim; m++)
						{
						int j = i ^ (1<<m);
						// Each edge is met from both ends; only the lower-numbered end records it.
						if (j <= i) continue;
						edges[ie][0] = i;
						edges[ie][1] = j;
						// An edge along axis m lies in the cell for each other axis l that matches
						// i's bit there, so 3 cells per edge.
						for (int l = 0; l < dim; l++)
							if (l != m)
								{
								int n = 2*l + ((i >> l) & 1);
								hyperfaces[n][edgecount[n]++] = ie;
								}
						ie++;
						}

				// Cube cells have square faces, so the triangle rule used for the other polytopes
				// cannot apply; adjacency is worked out directly here.
				for (int hf = 0; hf < nhyperfaces; hf++)
					{
					int[] hfe = hyperfaces[hf];
					boolean[][] fic = faceInCommon[hf];

					for (int i = 0; i<edgesPerHyperface-1; i++)
						{
						int[] ehfei = edges[hfe[i]];
						int p1 = ehfei[0];
						int p2 = ehfei[1];
						//edge direction as a bit mask
						int di = p1^p2;
						for (int j = i+1; j < edgesPerHyperface; j++)
							{
							int[] ehfej = edges[hfe[j]];
							int q1 = ehfej[0];
							int q2 = ehfej[1];
							int dj = q1^q2;

							//parallel edges share a face if they differ in one other coordinate;
							//non-parallel edges share a face if they share a vertex
							boolean ok = false;
							if (di == dj)
								{
								// Clears the shared direction bit; the remaining bits must then
								// differ in exactly one place. Edges 0-1 and 2-3 give 0 and 2, one
								// bit apart, so true; edges 0-1 and 6-7 give 0 and 6, two bits
								// apart, so false.
								int mask = ~di;
								int pz = p1 & mask;
								int qz = q1 & mask;
								for(int k = 0; k < dim; k++) if(pz == (qz^(1<<k))) {ok = true; break;}
								}
							else if (p1 == q1 || p1 == q2 || p2 == q1 || p2 == q2) ok = true;

							fic[i][j] = fic[j][i] = ok;
							}
						}
					}

				}
			else if (ptype == 3)
				{
				//first 8 vertices are the permutations of (+-1, 0, 0, 0)
				//the 24-cell consists of those 8 plus (+-0.5, +-0.5, +-0.5, +-0.5)
				nvertices = 24;
				// Axis vertices ±e_i, with even i positive, and half-vertices where a set bit j of
				// i − 8 means −½ in coordinate j; all have unit length.
				vertices = new double[nvertices][dim];
				for (int i = 0; i<8; i++)
					for (int j = 0; j<dim; j++)
						vertices[i][j] = j == (i/2) ? (i%2 == 0 ? 1 : -1) : 0; //all but one zero
				for (int i = 8; i<24; i++)
					{
					int i1 = i - 8;
					for (int j = 0; j<dim; j++)
						vertices[i][j] = (i1&(1<<j)) == 0 ? 0.5 : -0.5; //all are +- half
					}

				// Octahedral cell hf24(d1, b1, d2, b2) holds the axis vertices on axes d1 and d2
				// with those sign bits, plus the four half-vertices with the same bits there.
				nhyperfaces = 24;
				edgesPerHyperface = 12; //octahedral cells
				hyperfaces = new int[nhyperfaces][edgesPerHyperface];
				int[] edgecount = new int[nhyperfaces];
				nedges = 96;
				edges = new int[nedges][2];

				int ie = 0;
				// First 64 edges: each axis vertex joins the 8 half-vertices that share its sign
				// on its axis, at squared distance 0.25 + 3 × 0.25 = 1.
				for (int i = 0; i < 8; i++)
					{
					int idim = i / 2;
					int ival = i % 2;
					int ibit = ival << idim;
					for (int k = 0; k < 8; k++)
						{
						int l = ibit;
						int n = 0;
						for (int m = 0; m < 4; m++)
							if (m != idim)
								l |= ((k >> n++) & 1) << m;
						int j = 8 + l;
						edges[ie][0] = i;
						edges[ie][1] = j;
						// Such an edge lies in the 3 cells that pair its axis with each other axis
						// q, using the half-vertex's bit q.
						for (int q = 0; q < 4; q++)
							if (q != idim)
								{
								int z = hf24(idim, ival, q, (l >> q)&1);
								hyperfaces[z][edgecount[z]++] = ie;
								}
						ie++;
						}
					}
				// Last 32 edges join half-vertices differing in one sign bit b; each lies in the 3
				// cells whose axis pair avoids b. With every edge in 3 cells, 96 × 3 = 288 = 24 ×
				// 12 entries.
				for (int i = 8; i < 23; i++)
					{
					int im8 = i - 8;
					for (int b = 0; b < 4; b++)
						{
						int jm8 = im8 ^ (1<<b);
						if (jm8 <= im8) continue;
						int j = jm8+8;
						edges[ie][0] = i;
						edges[ie][1] = j;
						for (int q = 0; q < 3; q++)
							if (q != b)
								{
								int im8q = (im8 >> q)&1;
								for (int r = q+1; r < 4; r++)
									if (r != b)
										{
										int z = hf24(q, im8q, r, (im8 >> r)&1);
										hyperfaces[z][edgecount[z]++] = ie;
										}
								}
						ie++;
						}
					}

				}
			else if (cell600 || dual600)
				{
				int[][] vA = { { 1, 5 }, { 1, 2 }, { 1, 3 } };
				SphericalTriangle canonical = new SphericalTriangle(vA);
				SphericalTriangle[] tiles = canonical.tiling(120);

				//600-cell vertices: quaternions of the rotations of the tiling, and their negatives
				nvertices = 120;
				vertices = new double[nvertices][4];

				int[] tindx = new int[nvertices];
				int np = 0;
				// Vertices 0 to 59 come from the tiles of parity 1, with their negatives at 60 to
				// 119, so this needs exactly 60 such tiles; ti.id and tindx link each vertex to
				// its tile.
				for (int i = 0; i<120; i++)
					{
					SphericalTriangle ti = tiles[i];
					if (ti.parity == 1)
						{
						double[] q = vertices[np] = quaternionFromRotation(ti.isometry);
						double[] mq = vertices[np+60] = new double[4];
						for (int j = 0; j<4; j++) mq[j] = -q[j];
						tindx[np] = i;
						ti.id = np;
						np++;
						}
					}

				nhyperfaces = 600;
				edgesPerHyperface = 6;
				hyperfaces = new int[nhyperfaces][edgesPerHyperface];
				nedges = 720;
				edges = new int[nedges][2];

				//find the 12 neighbours of vertex 0 and record the tiling steps that reach them
				double csd = 2*( 1- Math.cos(Math.PI/5));
				double eps = 0.001; //tolerance for distance comparisons
				int[][] nearLinks = new int[12][];
				int nlc = 0;
				// The first 12 vertices at that distance from vertex 0 are its neighbours; the
				// link steps of their tiles are replayed from every other vertex's tile below.
				for (int j = 1; j<nvertices; j++)
					{
					if (Math.abs(dsq(vertices[0], vertices[j]) - csd) < eps)
						{
						nearLinks[nlc++] = tiles[tindx[j]].steps;
						if(nlc==12) break;
						}
					}

				//vertices 60+ are the negatives of 0-59
				//vvEdge holds 1 + edge index, so 0 means no edge
				int[][] vv = new int[nvertices][12];
				int[][] vvEdge = new int[nvertices][nvertices];
				int ie = 0;
				for (int ii = 0; ii<60; ii++)
					{
					for (int k = 0; k<12; k++)
						{
						SphericalTriangle ti = tiles[tindx[ii]];
						int[] steps = nearLinks[k];
						int nsteps = steps.length;
						for(int l = 0; l<nsteps; l++) ti = ti.links[steps[l]];
						int jj = ti.id;
						// A replayed path can land on the negative of the neighbour; a distance
						// greater than an edge picks the antipode instead.
						if (dsq(vertices[ii], vertices[jj]) > csd + eps) jj += 60;

						// Each edge found from ii also gives its antipodal copy by adding 60 to
						// both ends, mod 120; keeping only j > i stores each edge once, 120 × 12 /
						// 2 = 720 in all.
						for (int offs = 0; offs<=60; offs += 60)
							{
							int i = ii+offs;
							int j = (jj+offs)%120;
							vv[i][k] = j;
							if(j > i)
								{
								edges[ie][0] = i;
								edges[ie][1] = j;
								vvEdge[i][j] = vvEdge[j][i] = 1 + ie;
								ie++;
								}
							}
						}
					}
				
				//the 120-cell is built as the dual of the 600-cell
				int nDualVertices = nhyperfaces;
				double[][] dualVertices = null;
				int nDualHyperfaces = nvertices;
				int edgesPerDualHyperface = 30;
				int[][] dualHyperfaces = null;
				int nDualEdges = 1200;
				int[][] dualEdges = null;
				BitSet[][] dualEdgeFlags = null;
				int[][][] dualEdgeFaces = null;
				int[] hec = null; //hyperface edge count/index
				int nde = 0; //next dual edge
				if(dual600)
					{
					dualVertices = new double[nDualVertices][4];
					dualHyperfaces = new int[nDualHyperfaces][edgesPerDualHyperface];
					dualEdges = new int[nDualEdges][2];
					dualEdgeFlags = new BitSet[nDualHyperfaces][edgesPerDualHyperface];
					dualEdgeFaces = new int[nDualHyperfaces][edgesPerDualHyperface][2];
					hec = new int[nDualHyperfaces];
					}

				// Each 600-cell vertex lies in 20 tetrahedra; tvc counts those found per vertex,
				// and vtl holds their vertex sets as BitSets for duplicate checks.
				int ntet = 0; //tetrahedron counter
				int[] tvc = new int[nvertices];
				BitSet[][] vtl = new BitSet[nvertices][20];

				for (int i = 0; i<nvertices; i++)
					{
					if (tvc[i] >= 20) continue; //all 20 tetrahedra at this vertex already found
					int[] vvi = vv[i];
					// A cell through i is any three of its neighbours that are pairwise joined. A
					// new tetrahedron is listed at all four of its vertices, so finding it again
					// from any of them matches in vtl[i].
					vertexLoop: for (int j = 0; j<10; j++)
						{
						int vj = vvi[j];
						for (int k=j+1; k<11; k++)
							{
							int vk = vvi[k];
							if(vvEdge[vj][vk] <= 0) continue;
							for (int l=k+1; l<12; l++)
								{
								int vl = vvi[l];
								if(vvEdge[vj][vl] <= 0 || vvEdge[vk][vl] <= 0) continue;
								BitSet tetFlags = new BitSet(120);
								tetFlags.set(i);
								tetFlags.set(vj);
								tetFlags.set(vk);
								tetFlags.set(vl);
								//already recorded?
								int n = tvc[i];
								int m;
								for(m=0; m<n; m++) if(tetFlags.equals(vtl[i][m])) break;
								if (m == n)
									{
									//new tet!
									int[] tet = hyperfaces[ntet];
									tet[0] = vvEdge[i][vj] - 1;
									tet[1] = vvEdge[i][vk] - 1;
									tet[2] = vvEdge[i][vl] - 1;
									tet[3] = vvEdge[vj][vk] - 1;
									tet[4] = vvEdge[vk][vl] - 1;
									tet[5] = vvEdge[vl][vj] - 1;
									int[] vtx = {i, vj, vk, vl};
									for (int z=0; z<4; z++)
										{
										int y = vtx[z];
										vtl[y][tvc[y]++] = tetFlags;
										}

									if(dual600)
										{
										//dual vertex: normalised centre of the tetrahedron
										double[] dv = dualVertices[ntet];
										for (int z=0; z<4; z++)
											{
											double[] vtxz = vertices[vtx[z]];
											for (int q = 0; q<4; q++) dv[q] += vtxz[q]/4;
											}
										Utils.normalise(dv);

										for (int z = 0; z < 4; z++)
											{
											//each triangular face of the tetrahedron gives a dual edge; seen before?
											BitSet def = (BitSet) tetFlags.clone();
											def.clear(vtx[z]);

											int y = (z+1)%4;
											int dh = vtx[y];
											n = hec[dh];
											for(m=0; m<n; m++) if(def.equals(dualEdgeFlags[dh][m])) break;
											if (m == n)
												{
												//new dual edge: add it to the dual hyperface of each of the triangle's vertices
												for(y=0; y<4; y++) if(y != z)
													{
													dh = vtx[y];
													n = hec[dh];
													dualEdgeFlags[dh][n] = def;
													dualHyperfaces[dh][n] = nde;
													
													for (int x = 0, count = 0; x<4; x++) if(x != z && x != y)
														dualEdgeFaces[dh][n][count++] = vvEdge[dh][vtx[x]] - 1;
													hec[dh]++;
													}
												
												// The first tetrahedron supplies end 0 and the
												// second visit fills end 1, so after all 600
												// tetrahedra each of the 1200 dual edges has both
												// ends.
												dualEdges[nde][0] = ntet;
												nde++;
												}
											else
												{
												//second visit to this dual-edge
												dualEdges[dualHyperfaces[dh][m]][1] = ntet;
												}
											}
										}
									ntet++;
									// Stops scanning i once all 20 of its tetrahedra are known.
									if (tvc[i] == 20) break vertexLoop;
									}
								}
							}
						}
					}

				if (dual600)
					{
					faceInCommon = new boolean[nDualHyperfaces][edgesPerDualHyperface][edgesPerDualHyperface];
					for (int hf = 0; hf < nDualHyperfaces; hf++)
						{
						int[][] df = dualEdgeFaces[hf];
						boolean[][] fic = faceInCommon[hf];
						for (int i = 0; i < edgesPerDualHyperface - 1; i++)
							{
							int[] dfi = df[i];
							int dfi0 = dfi[0], dfi1 = dfi[1];
							for (int j = i + 1; j < edgesPerDualHyperface; j++)
								{
								int[] dfj = df[j];
								int dfj0 = dfj[0];
								int dfj1 = dfj[1];
								// Two dual edges of a cell share a pentagon when they share one of
								// their stored 600-cell edges.
								if (dfi0 == dfj0 || dfi0 == dfj1 || dfi1 == dfj0 || dfi1 == dfj1)
									{
									fic[i][j] = fic[j][i] = true;
									}
								}
							}
						}

					//swap in the dual
					nvertices = nDualVertices;
					vertices = dualVertices;
					nhyperfaces = nDualHyperfaces;
					edgesPerHyperface = edgesPerDualHyperface;
					hyperfaces = dualHyperfaces;
					nedges = nDualEdges;
					edges = dualEdges;
					}
				}

			if (faceInCommon == null)
				{
				//three edges of a hyperface share a face if they form a triangle
				faceInCommon = new boolean[nhyperfaces][edgesPerHyperface][edgesPerHyperface];
				for (int hf = 0; hf < nhyperfaces; hf++)
					{
					int[] hfe = hyperfaces[hf];
					boolean[][] fic = faceInCommon[hf];

					for (int i = 0; i<edgesPerHyperface-2; i++)
						{
						int[] ehfei = edges[hfe[i]];
						int p1 = ehfei[0];
						int p2 = ehfei[1];
						for (int j = i+1; j<edgesPerHyperface-1; j++)
							{
							int[] ehfej = edges[hfe[j]];
							int q1 = ehfej[0];
							int q2 = ehfej[1];
							for (int k = j+1; k<edgesPerHyperface; k++)
								{
								int[] ehfek = edges[hfe[k]];
								int r1 = ehfek[0];
								int r2 = ehfek[1];
								int[] va = new int[] {p1, p2, q1, q2, r1, r2};

								boolean ok = true;
								// Three edges close a triangle exactly when each of the six
								// endpoints matches exactly one other entry: (0,1),(1,2),(2,0)
								// passes, while (0,1),(1,2),(2,3) fails because 0 appears once.
								for (int l = 0; l<6 && ok; l++)
									{
									//ok if each in list matched once
									int count = 0;
									for (int m = 0; m<6; m++) if(m != l)
										if(va[m] == va[l]) count++;
									ok = (count == 1);
									}
								if(ok)
									{
									fic[i][j] = fic[j][i] = true;
									fic[i][k] = fic[k][i] = true;
									fic[j][k] = fic[k][j] = true;
									}
								}
							}
						}
					}
				}

			// Per-edge and per-face buffers are sized from the final counts, after any dual swap.
			cutPoints = new double[nedges][dim];
			isCut = new boolean[nedges];
			pixCutPoints = new int[nedges][2];

			faces = new int[nhyperfaces][edgesPerHyperface];
			faceSize = new int[nhyperfaces];
			faceHyperface = new int[nhyperfaces];

			faceNormals = new double[nhyperfaces][3];
			faceBrightness = new double[nhyperfaces];

			xx = new int[edgesPerHyperface+1];
			yy = new int[edgesPerHyperface+1];

			double[][] prevR = null;
			double[][] newR = null;
			// Composes six small rotations, one per coordinate plane, each by 0.02 to 0.03
			// radians; prevR and newR swap roles so each product lands in the spare matrix.
			for (int d1 = 0; d1 < 3; d1++)
				for (int d2 = d1+1; d2 < 4; d2++)
					{
					double angle = 0.01 * (2 + Math.random());
					//rotation in the d1-d2 plane
					double[][] rm = new double[dim][dim];  //zeroed
					for(int j=0; j<dim; j++) rm[j][j] = 1;
					rm[d1][d1] = rm[d2][d2] = Math.cos(angle);
					rm[d1][d2] = Math.sin(angle);
					rm[d2][d1] = -rm[d1][d2];
					if(prevR == null) prevR = rm;
					else
						{
						if(newR == null) newR = new double[dim][dim];
						//prevR = prevR * rm
						for(int j=0; j<dim; j++) for(int k=0; k<dim; k++)
							{
							double s = 0;
							for(int l=0; l<dim; l++) s += prevR[j][l] * rm[l][k];
							newR[j][k] = s;
							}
						double[][] tmp = prevR;
						prevR = newR;
						newR = tmp;
						}
					}
			rotation = prevR;

			// One colour row per cell, with nshades shades each.
			palette = GraphicsUtils.randomPalette(nhyperfaces, nshades, 0);
			lum = Utils.randomUnitVec(null, false);
			}

		// Turns every vertex by the rotation on each drawn frame, frame zero included.
		for (int i = 0; i<nvertices; i++) Utils.transform(rotation, vertices[i]);

		if (bgt == null) bgt = new BgTiler(this, w, h);
		// drawSlice paints a white background only when the tiler reports that it did not tile.
		drawSlice(offGraphics, w, h, bgt.tile(offGraphics));
		g.drawImage(offImage, 0, 0, null);
		maybeShowStatus(g);
		frame++;
		}

	public void drawSlice(Graphics g, int w, int h, boolean tiled)
		{
		int wc = w/2;
		int hc = h/2;
		// Vertices have unit length, so cut points fall within this radius, 4 px inside the
		// smaller half-size.
		int rad = Math.min(wc, hc)-4;
		if (!tiled)
			{
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHints(antialiasHints);
		g2.setStroke(stroke);

		double slice = 0;
		for (int i = 0; i<nedges; i++)
			{
			int[] ei = edges[i];
			int p1 = ei[0];
			int p2 = ei[1];
			double t1 = vertices[p1][dm1];
			double t2 = vertices[p2][dm1];
			double s2 = slice - t2;
			// Needs a strict sign change, so an edge with an endpoint exactly on the slice is not
			// cut.
			if ((slice - t1)*s2 < 0)
				{
				// Weight of p1 that puts the point on the slice: with t1 = 0.3 and t2 = −0.1,
				// lambda = 0.1 / 0.4 = 0.25, and 0.25 × 0.3 + 0.75 × (−0.1) = 0.
				double lambda = s2/(t1 - t2);
				double oml = 1 - lambda;
				double[] c = cutPoints[i];
				for (int l=0; l<dm1; l++) c[l] = lambda*vertices[p1][l] + oml*vertices[p2][l];
				isCut[i] = true;
				pixCutPoints[i][0] = wc + (int) (rad*c[0]);
				// Screen y grows downward, so y is negated.
				pixCutPoints[i][1] = hc - (int) (rad*c[1]);
				}
			else isCut[i] = false;
			}

		int nfaces = 0;
		for (int i = 0; i<nhyperfaces; i++)
			{
			int[] hfi = hyperfaces[i];
			int nfv = 0;
			// This row is reused when the cell is uncut, since nfaces only advances for cut cells.
			// Positions j are stored rather than edge numbers because faceInCommon is indexed by
			// position.
			int[] fn = faces[nfaces];
			for (int j = 0; j<edgesPerHyperface; j++) if (isCut[hfi[j]]) fn[nfv++] = j;
			if (nfv == 0) continue;
			faceSize[nfaces] = nfv;
			faceHyperface[nfaces] = i;
			//resequence face for display, about perimeter
			boolean[][] fici = faceInCommon[i];
			if (nfv > 3 || edgesPerHyperface > 6) //a triangle from a tetrahedron needs no reordering
				{
				int pe = fn[0];
				// Greedy chaining: slot j takes the first remaining edge that shares a 2D face
				// with the previous one and swaps it in, so consecutive cut points lie on one face
				// and the polygon runs round its perimeter.
				for (int j = 1; j<nfv; j++)
					{
					search: for (int k = j; k<nfv; k++)
						{
						int e = fn[k];
						if (fici[pe][e])
							{
							pe = e;
							fn[k] = fn[j];
							fn[j] = e;
							break search;
							}
						}
					}
				}

			// Converts positions to global edge indices for cutPoints lookups.
			for (int j = 0; j<nfv; j++) fn[j] = hfi[fn[j]];
			nfaces++;
			}

		//face normals and brightness
		double[] pt1, pt2, pt3;
		for (int i = 0; i<nfaces; i++)
			{
			int[] fn = faces[i];
			pt1 = cutPoints[fn[0]];
			pt2 = cutPoints[fn[1]];
			pt3 = cutPoints[fn[2]];
			// The normal comes from the first three cut points, so each polygon needs at least
			// three.
			for (int j = 0; j<3; j++)
				{
				e1[j] = pt2[j] - pt1[j];
				e2[j] = pt3[j] - pt2[j];
				}
			double[] cp = faceNormals[i];
			Utils.cross(e1, e2, cp);
			Utils.normalise(cp);
			double ndl = Utils.dot(cp, lum);
			// z component of the light reflected in the face plane, l − 2(n·l)n; this does not
			// change if the normal's sign flips, so it can be taken before the orientation fix.
			faceBrightness[i] = lum[2] - 2*ndl*cp[2];
			//flip z of inward-pointing normals
			if (Utils.dot(cp, pt1) < 0) cp[2] = -cp[2];
			}

		// Fills all visible faces first and then outlines them, so no fill covers an outline.
		for(int pass=0; pass<2; pass++)
			for (int i = 0; i<nfaces; i++)
				{
				// Skips faces whose outward normal points away from the viewer, with negative z.
				if (faceNormals[i][2] < 0) continue;
				int nfv = faceSize[i];
				int[] fn = faces[i];
				for (int j = 0; j < nfv+1; j++)
					{
					int k = j%nfv; //repeat the first point to close the outline
					int[] pcp = pixCutPoints[fn[k]];
					xx[j] = pcp[0];
					yy[j] = pcp[1];
					}
				double bri = faceBrightness[i];
				int hf = faceHyperface[i];
				if(pass == 0)
					{
					// Brightness below 0.1 uses shade 1, above 0.6 shade 3, and otherwise shade 2.
					g.setColor(palette[hf][1+(bri<0.1?0:bri>0.6?2:1)]);
					g.fillPolygon(xx, yy, nfv);
					}
				else
					{
					g.setColor(Color.black);
					g.drawPolygon(xx, yy, nfv+1);
					}
				}

		// After a rebuild, refreshes the status text with the new polytope's name if the pointer
		// is inside.
		if(frame == 0 && mouseIN) mouseEntered(null);
		}

	private static double[] quaternionFromRotation(double[][] mat)
		{
		//from mat, create quaternion q representing same rotation.
		//q = <a, b, c, d>, a is the real part
		double ab = (mat[2][1]-mat[1][2])/4;
		double ac = (mat[0][2]-mat[2][0])/4;
		double ad = (mat[1][0]-mat[0][1])/4;
		double bc = (mat[0][1]+mat[1][0])/4;
		double bd = (mat[0][2]+mat[2][0])/4;
		double cd = (mat[2][1]+mat[1][2])/4;
		double a2 = (1+mat[0][0]+mat[1][1]+mat[2][2])/4;
		double b2 = (1+mat[0][0]-mat[1][1]-mat[2][2])/4;
		double c2 = (1-mat[0][0]+mat[1][1]-mat[2][2])/4;
		double d2 = (1-mat[0][0]-mat[1][1]+mat[2][2])/4;
		// abs guards against tiny negative squares from rounding. The four squares sum to 1 for
		// any matrix, so at least one root is 0.5 or more and one branch below always runs.
		double a=Math.sqrt(Math.abs(a2)), b=Math.sqrt(Math.abs(b2)), c=Math.sqrt(Math.abs(c2)), d=Math.sqrt(Math.abs(d2));
		final double eps = 0.00001;
		// The first component above eps is divided into the products; the later branches set their
		// own sign so that a comes out non-negative. For a half-turn about x, diag(1, −1, −1), a2
		// = 0 and b2 = 1, giving (0, 1, 0, 0).
		if (a > eps)
			{
			b = ab/a;
			c = ac/a;
			d = ad/a;
			}
		else if (b > eps)
			{
			if (b*ab < 0) b = -b;
			a = ab/b;
			c = bc/b;
			d = bd/b;
			}
		else if (c > eps)
			{
			if (c*ac < 0) c = -c;
			a = ac/c;
			b = bc/c;
			d = cd/c;
			}
		else if (d > eps)
			{
			if (d*ad < 0) d = -d;
			a = ad/d;
			b = bd/d;
			c = cd/d;
			}
		return new double[] {a, b, c, d};
		}

	private static double dsq(double[] a, double[] b)
		//squared distance
		{
		// Sums over four coordinates only, matching the 4D vertices passed in.
		double s = 0;
		for (int i = 0; i < 4; i++)
			{
			double delta = a[i]-b[i];
			s += delta*delta;
			}
		return s;
		}

	private static int hf24(int d1, int b1, int d2, int b2)
		{
		int j, jbit, k, kbit;
		if (d1 < d2)
			{
			j = d1;
			jbit = b1;
			k = d2;
			kbit = b2;
			}
		else
			{
			j = d2;
			jbit = b2;
			k = d1;
			kbit = b1;
			}
		// 4 * index of the dimension pair, 2 * bit of the higher dimension, + bit of the lower
		j = j == 0 ? -1 : j;
		return 4*(j + k) + (2*kbit) + jbit; //0-23
		}

	/**
	 * Last status text, redrawn onto the applet each frame by maybeShowStatus; an empty string
	 * means nothing is drawn.
	 */
	String statusString = "";
	public void showStatus(String s)
		{
		super.showStatus(s);
		statusString = s;
		}

	void maybeShowStatus(Graphics g)
		{
		if(statusString.length() != 0) GraphicsUtils.showStatus(statusString, g, this);
		}

	//MouseListener
	public synchronized void mouseEntered(MouseEvent e)
		{
		mouseIN = true;
		showStatus("Slice through "+pNames[ptype]+"; click for next.");
		}
	public synchronized void mouseExited(MouseEvent e)
		{
		mouseIN = false;
		showStatus("");
		}
	public synchronized void mousePressed(MouseEvent e)
		{
		// Frame zero makes the next update build the next polytope, and mouseIN makes drawSlice
		// refresh the status with its name.
		frame = 0;
		mouseIN = true;
		}
	public void mouseReleased(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	}
