package egan.applets;

import egan.geometry.BSPobject;
import egan.geometry.Gon3D;
import egan.geometry.Polyhedron;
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
import java.awt.geom.Line2D;
import java.util.Vector;

/* ***************************************************************************
*
* Combine two regular polyhedra, showing the intersections of their
* surfaces.
*
* ***************************************************************************
*/

public class Solid extends Applet
    implements Runnable, MouseListener {

    private static final long serialVersionUID = 1L;

    /**
     * The `t < lastTime` tests below treat a clock that has gone backwards as time to draw, so a
     * backward clock jump cannot freeze the animation. With a stepTime of 100 ms, at most about 10
     * frames are drawn per second.
     */
    long frameCount = 0, lastTime = 0L
    , stepTime = 100L;  // min step time (msec)
    private volatile Thread runner; // animator thread

    // rendering products
    Image buffer;
    Graphics bufferGraphics;      // offscreen context
    BgTiler bgt = null;

    // Choose which two regular solids to use in calculation
    int pair = -1;

    // parameters set by random sequence at first display
    // Choose random 2-polyhedron combination in a fixed order.
    final static int npoly = 2;
    Polyhedron[] ph = new Polyhedron[npoly];
    int[] CF = new int[npoly];     // first face id, for each poly
    int TF;                        // total of face ids, for display

    // working arrays allocated on first frame render
    int[] faceBri;
    boolean[] faceFront;
    Gon3D[] faceGons;

    // 3x3 rotation matrix for each poly
    double[][][] rotation = new double[npoly][3][3];

    // static display variables
    final static BasicStroke str = new BasicStroke(0.75F,
      BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    static final RenderingHints aaON = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);

    Line2D.Double line = new Line2D.Double();
    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 20);

    // define color palette
    static final int nshades = 5;
    Color[][] palette;        // each row contains nshades
    double[] lum;

    // rendering variables evaluated at first frame
    double[] xp = new double[20], yp = new double[20];   // projected coords
    int wc, hc, rad;

    // ******* animator thread *******
    public void run() {

        addMouseListener(this);
        final Thread thisThread = Thread.currentThread();
        // The loop ends once stop() clears runner or start() replaces it, so only the newest
        // thread keeps polling.
        while (runner == thisThread) {

            long t = System.currentTimeMillis();
            // repaint at most every stepTime msec for fast machines;
            // test for necessarily smaller times set on slow machines
            synchronized(this) {
                if (t - lastTime > stepTime || t < lastTime)
                    repaint();
            }
            try {
                // The 20 ms poll is finer than stepTime, so update() does the actual rate
                // limiting.
                Thread.sleep(20); // rely on double-buffering to
                                  // eliminate flicker
            } catch (Exception e) { break; }
        }
    }

    // ******* applet framework routines *******
    public void start() {
        runner = new Thread(this);
        runner.start();
        runner.setPriority(Thread.MIN_PRIORITY); // don't grab cpu
    }

    public void stop() {
        runner = null;
    }
    
    public void paint(Graphics g) {update(g);}

    public synchronized void update(Graphics g) {

        long t = System.currentTimeMillis();
        // Only draws when stepTime has passed since the last frame, matching the test in run().
        if (t - lastTime >= stepTime || t < lastTime) {
            lastTime = t;

            int w = getSize().width, h = getSize().height;

            // A frameCount of 0 rebuilds the whole scene. mousePressed resets it, so each click
            // moves to the next pair with new rotations, lighting and palette.
            if (frameCount==0) { // initialize frame

                buffer = createImage(w, h);
                bufferGraphics = buffer.getGraphics();

                int[][] indexList = { {0,0}, {1,1}, {2,2}, {3,3}, {4,4} };
                final int ni = indexList.length;

                // Picks a random first pair, then steps through indexList in order and wraps
                // around, e.g. pair 4 becomes 0.
                if (pair < 0) { // random start, then linear sequence
                    pair = (int) (ni * Math.random());
                } else {
                    pair = (pair+1) % ni;
                }

                int[] index = indexList[pair];

                // cycle through polyhedra
                TF = 0;
                for (int ip = 0; ip < npoly; ++ip) {
                    
                    Polyhedron phA = this.ph[ip] = Polyhedron.regularPolyhedron(index[ip]);
                    final int nf = phA.NF;
                    
                    // Surface IDs are numbered consecutively across both polyhedra. IDs from CF[1]
                    // upward belong to the second one, which is how drawScene picks the palette
                    // row.
                    CF[ip] = TF;                      // first face ID
                    TF += nf;                         // total face ID
                    Utils.setRotation(this.rotation[ip],      // rotation matrix
                             0.03 * (2 + Math.random()), 
                             Utils.randomUnitVec(null, false),
                             1.0);
                }
                faceBri = new int[TF];
                faceFront = new boolean[TF];
                
                // array of Gon3D to hold rotated poly face geometry
                for (int ip = 1; ip < npoly; ++ip) {
                    
                    Polyhedron phA = this.ph[ip];
                    final int nf = phA.NF;
                    this.faceGons = new Gon3D[nf];

                    for (int kf=0; kf<nf; kf++) {
                        final int jf = CF[ip] + kf;
                        final Gon3D gon = phA.faceToGon3D(kf);
                        gon.surfaceID = jf;
                        this.faceGons[kf] = gon;
                    }
                }

                // random lighting direction
                this.lum = Utils.randomUnitVec(null, true);

                this.palette = GraphicsUtils.randomPalette(
                  (int) (2 + 8*Math.random()), nshades, 0);
                    
                // determine image geometry
                this.wc = w/2;
                this.hc = h/2;
                // Vertex x and y are scaled by rad about the centre, so the shape fits the smaller
                // dimension with a 4-pixel margin.
                this.rad = Math.min(wc,hc) - 4;
            }

            // transform to rotated coordinates
            for (int ip=0; ip<npoly; ip++)
                ph[ip].transform(rotation[ip], 1.0);

            if (bgt == null) bgt = new BgTiler(this, w, h);

            drawScene(this.bufferGraphics, w, h, this.bgt.tile(this.bufferGraphics));
            g.drawImage(buffer, 0, 0, null);
            
            maybeShowStatus(g);

            frameCount++;
        }
    }


    public void drawScene(Graphics g, final int w, final int h,
      final boolean tiled) {

        final double tolerance = 1.0e-6;

        if (!tiled) {
            g.setColor(Color.white);
            g.fillRect(0,0,w,h);
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHints(aaON);
        g2.setStroke(str);

        // classify faces of both polyhedra as front- or back-facing
        // and compute their brightness
        for (int ip=0; ip<npoly; ip++) {
                    
            final Polyhedron phA = this.ph[ip];
            final int nf = phA.NF;
            final double[][] fcn = phA.faces;
            final double[][] vertices = phA.vertices;
            final int[][] fv = phA.face_vertices;

            for (int kf=0; kf<nf; kf++) {

                final int[] fvk = fv[kf];
                final int jf = CF[ip] + kf;
                final double[] norm = fcn[kf];
                // Only the sign of the normal's z decides facing. Back faces keep fb = 0.
                final boolean front = norm[2] > 0;
                faceFront[jf] = front;
                // face brightness from the z component of the light
                // direction reflected in the face
                double fb = 0;
                if (front) {
                    double ndl = 0;
                    for (int i=0; i<3; i++) {
                        ndl += norm[i] * this.lum[i];
                    }
                    fb = this.lum[2] - 2*ndl*norm[2];
                }
                // When norm and lum are unit vectors, fb lies in [-1,1]. For example, fb = 1 gives
                // 2+2 = 4, fb = 0.5 gives 3, and any fb ≤ 0 gives 2. Shade 0 is kept for edges.
                faceBri[jf] = 2 + Math.max(0, (int) (2.999*fb)); // range 2 to nshades-1
            } // end of loop over faces
        }

        // split the faces along the intersections of the polyhedra
        final Vector<BSPobject> extParts = Polyhedron.faceIntersections(this.ph, 25);

        // classify the parts by whether their bounding faces of the
        // second polyhedron are front- or back-facing; mixed parts are
        // split further.

        final Vector<BSPobject> back = new Vector<BSPobject>(TF);
        final Vector<BSPobject> front = new Vector<BSPobject>(TF);

        final int offset = CF[1];

        // The size is re-read on every pass, so any part appended to extParts during the loop is
        // also classified.
        for (int iep=0; iep<extParts.size(); iep++) {

            final Gon3D gnd = (Gon3D) extParts.elementAt(iep);
            final int sid = gnd.surfaceID;

            int bc=0, fc=0, splitFace=0;
            final int nv = gnd.nvert;
            final int[] eid = gnd.edgeIDs;

            for (int i=0; i<nv; i++) {
                // discard fake vertices in counts
                final int ei = eid[i];
                // Only edges passing this mask test and not marked fake are counted. Their low 16
                // bits index faces of the second polyhedron, offset by CF[1].
                if ((ei & 0x18000000) != 0 &&
                    (ei & Gon3D.FAKE_EDGE) == 0) {
                    final int fi = ei & 0xFFFF;
                    final boolean ff = faceFront[offset + fi];
                    if (ff) {
                        fc++;

                        // test if a neighbouring edge lies on a
                        // back-facing face, which makes this face
                        // the one to split along.

                        final int i1 = (i+1) % nv, i2 = ((i+nv)-1) % nv;
                        final int ei1 = eid[i1], ei2 = eid[i2];

                        final int fi1 = ei1 & 0xFFFF, fi2 = ei2 & 0xFFFF;
                        final boolean fic1 = (ei1 & 0x18000000) != 0 &&
                          (ei1 & Gon3D.FAKE_EDGE) == 0;
                        final boolean fic2 = (ei2 & 0x18000000) != 0 &&
                          (ei2 & Gon3D.FAKE_EDGE) == 0;

                        if ((fic1 && !faceFront[offset+fi1]) || 
                          (fic2 && !faceFront[offset+fi2])) {
                            // If no neighbouring edge qualifies, splitFace stays 0.
                            splitFace = fi;
                        }
                    } else {
                        bc++;
                    }
                }
            }

            // A part with no counted edges at all also has bc == 0, so it goes to the front list.
            if (bc==0) // no part is back-facing
                front.addElement(gnd);
            else if (fc==0) // no part is front-facing
                back.addElement(gnd);
            else {
                gnd.BSPsplit(this.ph[1].faces[splitFace],
                  Gon3D.FAKE_EDGE, null, tolerance, null, extParts,
                  extParts, front);
            }
        }

        // create Gon3D[] arrays for rendering, assigning back,front
        // extPart parts in order 0, 2 around the reference polygons
        // in middle, 1.

        Gon3D[][] gAll = new Gon3D[3][];
        // Drawing order is back parts, then the second polyhedron's faces, then front parts, so
        // later layers paint over earlier ones.
        int[] ngons = { back.size(), ph[1].NF, front.size() };
        
        gAll[1] = this.faceGons;

        for (int i=0; i<3; i+=2) {
            Gon3D[] gList = gAll[i] = new Gon3D[ngons[i]+1];
                        
            final Vector<BSPobject> vec = i==0 ? back : front;
            final int nc = ngons[i];
            for (int j=0;j<nc;j++) {
                gList[j] = (Gon3D) vec.elementAt(j);
            }
        }

        //render polygons, back to front

        for (int reg=0;reg<3;reg++) {
            int nc = ngons[reg];
            Gon3D gList[] = gAll[reg];
            
            for (int ic=0; ic<nc; ic++) {
                
                final Gon3D gnd = gList[ic];
                final int si = gnd.surfaceID;
                // Only parts on front-facing surfaces are drawn. Back-facing ones are skipped in
                // every layer.
                if (faceFront[si]) {

                    final int nv = gnd.nvert;
                    // The path closes itself, but xp and yp also need the first vertex repeated at
                    // index nv for the edge lines. With 20 entries, a polygon here can have at
                    // most 19 vertices.
                    final int mv = nv + 1;                 // loop around to close path
                    final double[][] vtx = gnd.vertices;
                        
                    path.reset();

                    for (int k=0; k<mv; k++) {

                        final int j = k % nv;
                        // The projection is orthographic: z is dropped.
                        final double xp0 = wc + rad * vtx[j][0];
                        final double yp0 = hc + rad * vtx[j][1];
                        xp[k] = xp0;
                        yp[k] = yp0;

                        if (k==0)
                            path.moveTo((float) xp0, (float) yp0);
                        else if (k<nv)
                            path.lineTo((float) xp0, (float) yp0);
                    }
                    path.closePath();

                    final int ci = si>=offset ? 1 : 0; // which polyhedron
                    final Color[] cols = this.palette[ci];
                    final Color faceCol = cols[faceBri[si]];
                    final Color edgeCol = cols[0];

                    g2.setPaint(faceCol);
                    g2.fill(path);

                    if (ci == 1) { // stroke the whole outline
                        g2.setPaint(edgeCol);
                        g2.draw(path);
                    } else { // fake edges in face colour, real edges in edge colour

                        final int[] eid = gnd.edgeIDs;

                        // Fake edges are drawn first in the face colour to hide the seams left by
                        // splitting. Real edges are drawn second so they stay on top where lines
                        // overlap.
                        for (int ep=0; ep<2; ep++) {

                            if (ep == 0) {
                                g2.setPaint(faceCol);
                            } else {
                                g2.setPaint(edgeCol);
                            }

                            for (int j=0; j<nv; j++) {

                                final boolean fake = (eid[j] & Gon3D.FAKE_EDGE) != 0;
                                if ((!fake && ep==1) || (fake && ep==0)) {
                                    final int k = (j + 1) % nv;
                                    line.setLine(xp[j], yp[j], xp[k], yp[k]);
                                    g2.draw(line);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /* Display utilities.
    */

    String statusString = "";
    public void showStatus(String s) {
        // The string is also kept so maybeShowStatus can paint it into each frame.
        super.showStatus(s);
        statusString = s;
    }

    void maybeShowStatus(Graphics g) {
        if (statusString.length() != 0)
            GraphicsUtils.showStatus(statusString, g, this);
    }
    
    // mouse events
    public synchronized void mouseEntered(MouseEvent e) {
        showStatus("Click to redraw");
    }

    public synchronized void mouseExited(MouseEvent e) {
        showStatus("");
    }

    public synchronized void mousePressed(MouseEvent e) {
        frameCount = 0;
        mouseEntered(null);
    }

    public void mouseReleased(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
}
