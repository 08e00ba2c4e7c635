/*
 * Animates a rotation of two randomly chosen spins about a random axis and draws each rotation
 * matrix as an indexed-colour image whose brightness shows an element's magnitude and whose hue
 * shows its phase. update throttles repaints and, whenever frameCount is 0, picks the spins and
 * axis, sizes the panels and allocates one image pipeline per panel. drawFrame then fills the two
 * single-spin matrices, their Kronecker product, a rotating cube beside the fixed one, and the
 * block-diagonal series of coupled spins. The animator thread requests repaints, and a mouse press
 * resets frameCount so the next frame starts over with new random choices.
 */
package egan.applets;

import egan.graphics.BgTiler;
import egan.graphics.GraphicsUtils;
import egan.physics.AngularMomentum;
import egan.util.Utils;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/* ***************************************************************************
*
* Display matrices for rotations of multiple spins.  Coupling as
* angular moment matrices with Clebsch-Gordon coefficients are
* related to Kronecker products.
*
* ***************************************************************************
*/

public class Spin extends Applet
    implements Runnable, MouseListener {

    private static final long serialVersionUID = 1L;

    // drawing settings for fast rendering
    static final BasicStroke str = new BasicStroke(0.5F,
      BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    /**
     * Anti-aliasing is applied to every frame through drawFrame.
     */
    static final RenderingHints aaON = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);

    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 5);
    Line2D.Double line = new Line2D.Double();

    String cplus = "\u2295";
    String ctimes = "\u2297";

    boolean mouseIN = false;
    /**
     * frameCount is both the rotation step (angle frameCount*PI/30) and the reinitialisation flag:
     * a value of 0 makes update rebuild everything.
     */
    long frameCount = 0, lastTime = 0L
    , stepTime = 100L; // min step time (msec)
    /**
     * stop sets this to null, and run's loop exits once runner no longer equals its own thread.
     */
    private volatile Thread runner; // animator thread

    Image buffer; // double-buffer
    Graphics bufferGraphics; // offscreen context
    BgTiler bgt = null;

    /**
     * Random unit rotation axis, chosen again on each reinitialisation.
     */
    double[] axis;
    /**
     * Rows 0 to 2 hold the rotated basis and rows 3 to 5 the identity, set once at initialisation.
     */
    double[][] basis = new double[6][3];

    /**
     * 1 black entry plus 10 phases times 25 brightness levels gives 251 colours, which fits the
     * 8-bit palette.
     */
    final int nphase = 10, nbrightness = 25, ncols = 1+nphase*nbrightness;

    /**
     * Each of these per-panel arrays uses slot 0 for the first spin, 1 for the second, 2 for the
     * product and 3 onwards for each coupled spin.
     */
    double[][][][] coeffs;
    double[][][][] unitary;
    byte[][] pix;
    MemoryImageSource[] mis;
    Image[] im;

    // magnification of the single-spin matrices
    final int sfactor = 2;

    // current j values
    int twoJ1, twoJ2, twoJlo, twoJhi;

    // string length for text centering
    String s1 = null, s2 = null, s12=null, sDS=null;
    int sw1, sw2, sw12, swDS;

    // image size for each panel
    int dim1, dim2, dim12, nds, margin, fh, fd, elsq;

    // ******* applet framework routines *******
    public void start() {
        // A fresh thread on every start, so a stop followed by start leaves the old loop to exit
        // and a new one to run.
        runner = new Thread(this);
        runner.start();
        runner.setPriority(Thread.MIN_PRIORITY); // don't grab cpu
    }

    public void stop() {runner = null;}

    public void paint(Graphics g) {update(g);}

    /**
     * Synchronized with run and the mouse handlers, so a reset of frameCount cannot interleave
     * with a frame; t < lastTime lets drawing resume if the clock moves backwards.
     */
    public synchronized void update(Graphics g) {

        long t = System.currentTimeMillis();
        if (t - lastTime >= stepTime || t < lastTime) {
            lastTime = t;

            int w = getSize().width;
            int h = getSize().height;

            // True on the first paint and after every mouse press.
            if (frameCount==0) { // initialize frame

                // setup font
                String fontName = GraphicsUtils.getNiceFont(this);

                setFont(new Font(fontName, Font.PLAIN, 18));

                // index 0 is black, the rest is an HSB grid of
                // phase and brightness
                byte[] palette = new byte[3*ncols];
                // i starts at 3 so palette entry 0 stays zero, i.e. black; brightness k and phase
                // j land at index 1+nphase*k+j, matching the index paintMat builds.
                for (int i=3, k=0; k<nbrightness; k++)
                    for (int j=0; j<nphase; j++) {
                        final Color col = new Color(Color.HSBtoRGB(j
                          /(float) nphase, 1.0F, (1+k)/(float) nbrightness));
                        palette[i++] = (byte) col.getRed();
                        palette[i++] = (byte) col.getGreen();
                        palette[i++] = (byte) col.getBlue();
                    }

                // 8-bit model with ncols entries, no alpha and no transparent index.
                final IndexColorModel icm = new IndexColorModel(8, ncols, palette, 0, false, -1);

                buffer = createImage(w,h);
                bufferGraphics = buffer.getGraphics();
                bufferGraphics.setFont(getFont());

                axis = Utils.randomUnitVec(null, false);
                // 6*random lies in [0,6), so twoJ ranges 1..6, spins 1/2 to 3.
                twoJ1 = 1 + (int) (6*Math.random()); // min 1, max 6
                twoJ2 = 1 + (int) (6*Math.random()); // min 1, max 6

                // Coupled spins run from |j1-j2| to j1+j2 in unit steps; for twoJ1=3, twoJ2=2 this
                // gives twoJlo=1, twoJhi=5, nds=3 with block sizes 2+4+6=12, equal to dim12=4*3.
                twoJlo = Math.abs(twoJ1-twoJ2);
                twoJhi = twoJ1+twoJ2;
                nds = ((twoJhi-twoJlo)/2) + 1;
                dim1 = twoJ1+1;
                dim2 = twoJ2+1;
                dim12 = dim1*dim2;

                FontMetrics fm = getFontMetrics(getFont());

                fh = fm.getHeight();
                fd = fm.getDescent();
                margin = fh;

                s1 = "spin "+spinString(twoJ1);
                s2 = "spin "+spinString(twoJ2);
                s12 = s1+" "+ctimes+" "+s2;
                // The "..." term is omitted when the series has exactly two terms.
                sDS = "spin "+spinString(twoJlo)+" "+cplus+" "
                      +(twoJlo==twoJhi-2 ? "" : "... "+cplus+" ")
                      +"spin "+spinString(twoJhi);

                sw1 = fm.stringWidth(s1);
                sw2 = fm.stringWidth(s2);
                sw12 = fm.stringWidth(s12);
                swDS = fm.stringWidth(sDS);

                // scale to fit main product matrix
                elsq = Math.min((w-margin)/(2*dim12),
                  (h-2*margin) / (2*Math.max(dim1,dim2)+dim12));

                // Three fixed panels plus one per coupled spin.
                unitary = new double[nds+3][][][];
                coeffs = new double[nds+3][][][];
                mis = new MemoryImageSource[nds+3];
                im = new Image[nds+3];
                pix = new byte[nds+3][];

                for (int i=0; i<nds+3; i++) {
                    // For i >= 3 this gives twoJlo, twoJlo+2, ...; slots 0 and 1 override it, and
                    // slot 2 gets no coefficients because the product is computed from U1 and U2.
                    int twoJ = twoJlo + 2*(i-3);
                    if (i==0) twoJ = twoJ1;
                    else if (i==1) twoJ = twoJ2;
                    final int dim = i==2 ? dim12 : twoJ+1;
                    if (i != 2)
                        coeffs[i] = AngularMomentum.spinJcoeffs(twoJ);
                    unitary[i] = new double[dim][dim][2];
                    // Single-spin panels are drawn sfactor times larger per element.
                    final int iw = dim * elsq * (i<2 ? sfactor : 1);

                    pix[i] = new byte[iw*iw]; // refilled on each frame

                    mis[i] = new MemoryImageSource(iw, iw, icm, pix[i], 0, iw);
                    // Animated so that newPixels in paintMat pushes each refill into the image.
                    mis[i].setAnimated(true);
                    im[i] = createImage(mis[i]);
                }

                // identity transformations
                for (int i=0; i<3; i++) {
                    basis[3+i][i]=1.0;
                }
            }

            // init background tiling
            if (bgt == null) bgt = new BgTiler(this, w, h);

            // tile reports whether it painted a background; drawFrame paints white when it did
            // not.
            drawFrame(bufferGraphics, w, h, bgt.tile(bufferGraphics));
            g.drawImage(buffer, 0, 0, null);

            // ****** support for applet status line ******
            maybeShowStatus(g);

            frameCount++;
        }
    }


    /**
     * Each call advances the angle from frameCount, refills every panel's matrix and image, and
     * draws labels and the cube into the off-screen context.
     */
    public void drawFrame(Graphics g, final int w, final int h, final boolean tiled) {

        final int wc = w/2;

        if (!tiled) {
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHints(aaON);
        g2.setStroke(str);

        // Compute rotation matrices.  First calculate spatial rotation,
        // then coupling transformations.

        final double theta = frameCount*Math.PI/30;
        
        // rotation basis fields: [0:2] = rotated basis, [3:5] = fixed
        // identity basis
        Utils.setRotation(basis, theta, axis, 1.0);

        double[][][] U1 = this.unitary[0];
        double[][][] U2 = this.unitary[1];
        double[][][] U12 = this.unitary[2];

        double[][][] c1 = this.coeffs[0];
        double[][][] c2 = this.coeffs[1];

        // Entries are stored as [magnitude, phase], as the product loop below relies on.
        AngularMomentum.spinJpolar(U1, twoJ1, c1, theta, axis[0], axis[1], axis[2]);
        AngularMomentum.spinJpolar(U2, twoJ2, c2, theta, axis[0], axis[1], axis[2]);

        // compute direct product of U1 and U2
        for (int i=0; i<dim12; i++)
            for (int j=0; j<dim12; j++) {
                // Row i splits as i/dim2 and i%dim2; with dim2=3, i=7 picks row 2 of U1 and row 1
                // of U2.
                double[] u1 = U1[i/dim2][j/dim2];
                double[] u2 = U2[i%dim2][j%dim2];
                // Multiplying magnitudes and adding phases is the complex product in polar form.
                U12[i][j][0] = u1[0]*u2[0];
                U12[i][j][1] = u1[1]+u2[1];
            }

        /* Draw system matrices with labels.
        */

        final int m2 = margin/2;

        // scaling for drawing the single-spin matrices
        final int elsqS = sfactor*elsq;
        final int w1 = dim1*elsqS;
        // Places the first matrix left of centre, moved further left when its label is wider so
        // the label stays centred over it.
        final int x1 = wc - m2 - w1 - Math.max(0, (sw1 - w1)/2);
        // Bottom-aligned, leaving one font height for the label.
        final int y1 = h - w1 - fh ;

        final int w2 = dim2*elsqS;
        final int x2 = wc + m2 + Math.max(0, (sw2 - w2)/2);
        final int y2 = h - w2 - fh;

        final int w12 = dim12*elsq;
        final int x12 = wc - m2 - w12 - Math.max(0, (sw12 - w12)/2);
        final int y12 = 0;
        // The direct-sum panel sits right of centre, level with the product.
        final int xDS = wc + m2 + Math.max(0, (swDS - w12)/2);
        final int yDS = 0;

        paintMat(g, U1, x1, y1, elsqS, this.mis[0], this.im[0], this.pix[0]);
        paintMat(g, U2, x2, y2, elsqS, this.mis[1], this.im[1], this.pix[1]);
        paintMat(g, U12, x12, y12, elsq, this.mis[2], this.im[2], this.pix[2]);

        g2.setPaint(Color.black);
        // Black backing, so off-diagonal blocks read as zero entries like palette index 0.
        g2.fill(new Rectangle(xDS, yDS, w12, w12));

        g2.drawString(s1, x1+(w1-sw1)/2, h-fd);
        g2.drawString(s2, x2+(w2-sw2)/2, h-fd);
        g2.drawString(s12, x12+(w12-sw12)/2, y12+w12+fh-fd);
        g2.drawString(sDS, xDS+(w12-swDS)/2, yDS+w12+fh-fd);

        /* draw basis vectors */
        
        final int xc = w1 <= w2 ? x1/2 : (w + x2 + w2)/2;
        // Cube centre lies midway between the bottom of the product panel and the window bottom.
        final int yc = (h + w12 + y12)/2;
        final int rad = (h-yc)/2;
        final double scale = 0.577*rad;

        g2.setPaint(Color.white);
        g2.fill(new Ellipse2D.Double(xc-rad, yc-rad, 2*rad, 2*rad));

        final double[] uv = new double[3];
        final double[] rv = new double[3];
        final double[] xe = new double[2];
        final double[] ye = new double[2];

        // Pass 0 draws the fixed identity cube in gray, pass 1 the rotated cube in black.
        for (int r=0; r<2; r++) {

            g2.setPaint(r==0 ? Color.gray : Color.black);

            // For each axis d1 and each of the 4 sign pairs on the other two axes, one edge runs
            // from +1 to -1 along d1: 12 edges per cube.
            for (int d1=0; d1<3; d1++) {
                for (int j=-1; j<=1; j+=2) for (int k=-1; k<=1; k+=2) {
                    uv[(d1+1)%3] = j;
                    uv[(d1+2)%3] = k;
                    for (int l=0; l<2; l++) {
                        uv[d1] = 1-2*l;
                        for (int i=0; i<3; i++) {
                            rv[i] = 0;
                            for (int ii=0; ii<3; ii++) {
                                // Applies the chosen basis rows to the corner vector uv.
                                rv[i] += basis[r==0 ? 3+i : i][ii]*uv[ii];
                            }
                        }
                        // isometric projection
                        xe[l] = xc + scale*(0.707*(rv[1]-rv[0]));
                        ye[l] = yc + scale*(0.408*(rv[0]+rv[1]-2*rv[2]));
                    }
                    line.setLine(xe[0], ye[0], xe[1], ye[1]);
                    g2.draw(line);
                }
            }
        }

        // apply partial Clebsch-Gordon series
        int k=3;
        // Offset of the next diagonal block along both axes.
        int dxy = 0;
        for (int twoJ3=twoJlo; twoJ3<=twoJhi; twoJ3+=2) {

            AngularMomentum.spinJpolar(this.unitary[k], twoJ3, this.coeffs[k],
              theta, axis[0], axis[1], axis[2]);

            // Block k sits on the diagonal, after all smaller blocks.
            paintMat(g, this.unitary[k], xDS+dxy, yDS+dxy, elsq,
              this.mis[k], this.im[k], this.pix[k]);
            k++;
            // Advances by this block's size, e.g. twoJ3=1 adds 2 elements.
            dxy += (twoJ3+1)*elsq;
        }
    }

    // map each element's magnitude and phase to a palette index and
    // draw the matrix with ps x ps pixels per element
    private void paintMat(Graphics g, final double[][][] mats,
      final int x, final int y, final int ps,
      final MemoryImageSource mis, final Image im,
      final byte[] pix) {

        // The matrix must be square and dim*ps wide to match the pix array set up for this panel.
        final int dim = mats.length;
        final int dps = dim*ps; // pixel scaling
        for (int i=0; i<dim; i++) {
            final double[][] ai = mats[i];
            for (int j=0; j<dim; j++) {
                final double[] aij = ai[j];
                // Magnitude 0..1 maps to brightness 0..25; anything rounding to 0 draws black.
                final int ib = (int) Math.round(aij[0]*nbrightness);
                // fractional phase mapped to 0 .. nphase-1
                final int ih = (int) ((100000.0 + aij[1]/(2*Math.PI))
                  % 1.0 * nphase);
                // Same layout as the palette; byte values above 127 wrap negative, but the colour
                // model reads them as unsigned indices.
                final byte ic = (byte) (ib==0 ? 0 : 1+nphase*(ib-1)+ih);
                for (int k=0; k<ps; k++)
                    for (int l=0; l<ps; l++) {
                        // Element [i][j] fills image column block i and row block j, so the first
                        // index runs across.
                        pix[(j*ps+l)*dps+i*ps+k] = ic;
                    }
            }
        }
        // Notifies the image that pix changed before it is drawn.
        mis.newPixels();
        // Each element is already ps by ps pixels in the source, so the image is drawn without
        // further scaling.
        g.drawImage(im, x, y, null); // repeat scaling in MemoryImageSource to ensure sharp pixels
    }

    // string for spin 1/2 or integer
    private String spinString(int twoJ) {
        // twoJ=3 gives "3/2", twoJ=4 gives "2".
        return (twoJ % 2) == 0 ? ""+(twoJ/2) : ""+twoJ+"/2";
    }

    /**
     * Kept so the message can also be drawn onto the canvas.
     */
    String statusString = "";

    public void showStatus(String s) {
        super.showStatus(s);
        statusString = s;
    }

    /**
     * Nothing is drawn when the message is empty.
     */
    void maybeShowStatus(Graphics g) {
        if (statusString.length() != 0)
            GraphicsUtils.showStatus(statusString, g, this);
    }

    // animator thread
    public void run() {

        addMouseListener(this);
        final Thread thisThread = Thread.currentThread();
        // Loops until stop clears runner or start replaces it.
        while (runner == thisThread) {

            long t = System.currentTimeMillis();
            // repaint at most every stepTime msec for fast machines;
            // test for necessarily smaller times set on slow machines
            synchronized(this) {
                // Checked under the same lock update holds, so lastTime is read consistently.
                if (t - lastTime > stepTime || t < lastTime)
                    repaint();
            }
            try {
                // Polls every 20 ms; the stepTime check, not this sleep, sets the frame rate.
                Thread.sleep(20); // rely on double-buffering to
                // eliminate flicker
            } catch (Exception e) { break; }
        }
    }

    // mouse events
    public synchronized void mouseEntered(MouseEvent e) {
        mouseIN = true;
        // Routed through the override so the hint also appears on the canvas.
        showStatus("Click to redraw");
    }

    public synchronized void mouseExited(MouseEvent e) {
        mouseIN = false;
        showStatus("");
    }

    public synchronized void mousePressed(MouseEvent e) {
        // The next update reinitialises, choosing new spins and a new axis and restarting the
        // angle at 0.
        frameCount = 0;
        // Restores the hint, as if the mouse had just entered.
        mouseEntered(null);
    }

    public void mouseReleased(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}

}
