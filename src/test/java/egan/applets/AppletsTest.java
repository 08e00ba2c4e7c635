/*
 * Hosts each applet in a hidden Frame behind a proxy stub and drives its own update onto one
 * shared 800 by 600 image. It then judges the drawing by counting pixels of given colours. Slice
 * is also checked on the vertex, edge and cell counts of its six polytopes.
 */
package egan.applets;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Each applet hosted in a Frame, as javaws hosts it, drawing through its own update. */
public class AppletsTest {

    /**
     * No test clears this image, so each count reads whatever the latest update painted, over
     * black where nothing has drawn, since a new TYPE_INT_RGB image is all zeros.
     */
    static BufferedImage screen = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);

    // an applet in a frame with a stub and context whose bgimage is bg
    static <A extends Applet> A host(A applet, int w, int h, String bg) throws Exception {
        // A fresh empty directory per call is the document base, so a bgimage name resolves only
        // to the file written below.
        final URL base = Files.createTempDirectory("doc").toUri().toURL();
        // One proxy answers as both AppletStub and AppletContext, so getAppletContext returns the
        // proxy itself. Applet.getImage(base, name) resolves the name and passes the context a
        // single URL, which is why a[0] is cast to URL.
        Object stub = Proxy.newProxyInstance(AppletsTest.class.getClassLoader(),
          new Class<?>[] { AppletStub.class, AppletContext.class }, (p, m, a) -> {
              switch (m.getName()) {
                  case "getParameter": return "bgimage".equals(a[0]) ? bg : null;
                  case "getDocumentBase": return base;
                  case "getAppletContext": return p;
                  case "getImage": return Toolkit.getDefaultToolkit().createImage((URL) a[0]);
                  // Primitive boolean methods such as isActive must get false, because a handler
                  // returning null for a primitive return type throws NullPointerException.
                  default: return m.getReturnType() == boolean.class ? false : null;
              }
          });
        if (bg != null) {
            // A black 10 by 10 tile with one red pixel at its corner, so a 30 by 30 corner of a
            // correct tiling holds exactly 9 red pixels.
            BufferedImage tile = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
            tile.setRGB(0, 0, 0xff0000);
            ImageIO.write(tile, "png", new File(new URL(base, "bg.png").toURI()));
        }
        applet.setStub((AppletStub) stub);
        Frame f = new Frame();
        f.add(applet);
        // Creates peers without showing the frame; Component.createImage(w, h) returns null on a
        // component that has none.
        f.addNotify();
        applet.setSize(w, h);
        return applet;
    }

    /**
     * Compares only the low 24 bits, ignoring alpha; a colour listed twice counts its pixels
     * twice.
     */
    static int count(int x0, int y0, int w, int h, Color... cols) {
        int n = 0;
        for (int y=y0; y<y0+h; y++) for (int x=x0; x<x0+w; x++)
            for (Color c : cols) if ((screen.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff)) n++;
        return n;
    }

    @Test
    public void sliceBuildsAndDrawsAllSixPolytopes() throws Exception {
        Slice s = host(new Slice(), 300, 300, null);
        // vertices, edges, cells, edges at each vertex, edges of each cell
        int[][] expected = { {5, 10, 5, 4, 6}, {8, 24, 16, 6, 6}, {16, 32, 8, 4, 12},
                             {24, 96, 24, 8, 12}, {120, 720, 600, 12, 6}, {600, 1200, 120, 4, 30} };
        for (int p=0; p<6; p++) {
            // Starts one type before p with frame and lastTime zeroed; the assertions expect the
            // update to have reached type p.
            s.ptype = (p+5) % 6;
            s.frame = s.lastTime = 0;
            s.update(screen.getGraphics());
            int[] e = expected[p];
            // The fourth entry is the mean degree, for example 2*24/8 = 6 in the second row; the
            // loop below then holds every vertex to it.
            assertArrayEquals(s.pNames[p], e, new int[] { s.nvertices, s.nedges, s.nhyperfaces,
              2*s.nedges/s.nvertices, s.edgesPerHyperface });
            int[] degree = new int[s.nvertices];
            double len = -1;
            for (int[] edge : s.edges) {
                degree[edge[0]]++;
                degree[edge[1]]++;
                double d = 0;
                for (int k=0; k<4; k++) d += Math.pow(s.vertices[edge[0]][k] - s.vertices[edge[1]][k], 2);
                if (len < 0) len = d;
                assertEquals(s.pNames[p] + " edge length", len, d, 1e-9);
            }
            for (int d : degree) assertEquals(s.pNames[p] + " edges at a vertex", e[3], d);
            for (int[] cell : s.hyperfaces)
                assertEquals(e[4], java.util.Arrays.stream(cell).distinct().count());
            // Outlines need more than 100 pixels with HSB brightness under 0.3, and faces more
            // than 5000 that are neither black nor white.
            assertTrue(s.pNames[p] + " outlines", dark(300, 300) > 100);
            assertTrue(s.pNames[p] + " faces", 300*300 - count(0, 0, 300, 300, Color.black, Color.white) > 5000);
        }
    }

    @Test
    public void hoverShowsTheStatusLineAndLeavingClearsIt() throws Exception {
        Slice s = host(new Slice(), 300, 300, null);
        s.update(screen.getGraphics());
        s.mouseEntered(null);
        s.lastTime = 0;
        s.update(screen.getGraphics());
        // The strip covers rows 285 to 299 at the bottom left of the 300-high applet.
        assertTrue(count(0, 285, 60, 15, Color.black) > 20);
        s.mouseExited(null);
        s.lastTime = 0;
        s.update(screen.getGraphics());
        assertEquals(0, count(0, 285, 60, 15, Color.black));
    }

    @Test
    public void bgimageIsTiledUnderThePictureAndAMissingOneGivesWhite() throws Exception {
        Slice s = host(new Slice(), 300, 300, "bg.png");
        s.update(screen.getGraphics());
        // Three tiles each way give 9 red pixels, while a name with no file behind it must leave
        // all 900 pixels white.
        assertEquals(9, count(0, 0, 30, 30, Color.red));
        s = host(new Slice(), 300, 300, "nosuch.png");
        s.update(screen.getGraphics());
        assertEquals(900, count(0, 0, 30, 30, Color.white));
    }

    @Test
    public void solidDrawsBothPolyhedraOfEveryPair() throws Exception {
        Solid s = host(new Solid(), 300, 300, null);
        for (int p=0; p<5; p++) {
            // Ten updates must advance the pair from the one before p to exactly p.
            s.pair = (p+4) % 5;
            s.frameCount = 0;
            for (int f=0; f<10; f++) {
                s.lastTime = 0;
                s.update(screen.getGraphics());
            }
            assertEquals(p, s.pair);
            for (int ip=0; ip<2; ip++) {
                Color[] c = s.palette[ip];
                assertTrue("pair " + p + " polyhedron " + ip, count(0, 0, 300, 300, c[2], c[3], c[4]) > 200);
            }
        }
    }

    @Test
    public void spinDrawsTheProductWhoseTraceIsTheSumOfTheBlocks() throws Exception {
        Spin s = host(new Spin(), 800, 600, null);
        for (int f=0; f<3; f++) {
            s.lastTime = 0;
            s.update(screen.getGraphics());
        }
        // The real part of each trace comes from the {magnitude, phase} diagonal entries.
        double[] t = new double[s.nds+3];
        for (int i=0; i<t.length; i++)
            for (double[] d : diagonal(s.unitary[i])) t[i] += d[0]*Math.cos(d[1]);
        // The trace of a tensor product is the product of the traces, and it must also equal the
        // sum of the traces from index 3 on.
        assertEquals(t[0]*t[1], t[2], 1e-9);
        double sum = 0;
        for (int i=3; i<t.length; i++) sum += t[i];
        assertEquals(t[2], sum, 1e-9);
        assertTrue(800*300 - count(0, 0, 800, 300, Color.white, Color.black) > 1000);
        assertEquals(-1, s.getFont().canDisplayUpTo(s.s12 + s.sDS));
    }

    // pixels no brighter than dark grey
    static int dark(int w, int h) {
        int n = 0;
        for (int y=0; y<h; y++) for (int x=0; x<w; x++)
            if (Color.RGBtoHSB((screen.getRGB(x, y) >> 16) & 255, (screen.getRGB(x, y) >> 8) & 255,
                  screen.getRGB(x, y) & 255, null)[2] < 0.3F) n++;
        return n;
    }

    static double[][] diagonal(double[][][] u) {
        double[][] d = new double[u.length][];
        for (int i=0; i<u.length; i++) d[i] = u[i][i];
        return d;
    }
}
