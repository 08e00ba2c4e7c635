package egan.graphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Random;

/**
 * Colours, fonts and the in-applet status line.
 */
public class GraphicsUtils {

    // text that the chosen font must show
    static final String NICE_TEXT = "spin 1/2 \u2297 \u2295 ...";

    // rows of nshades shades of one random hue each, dark (index 0) to
    // light; seed 0 gives a new palette on every call, any other seed
    // the same palette each time
    public static Color[][] randomPalette(int rows, int nshades, int seed) {
        final Random r = seed == 0 ? new Random() : new Random(seed);
        Color[][] p = new Color[rows][nshades];
        for (int i=0; i<rows; i++) {
            final float hue = r.nextFloat();
            for (int j=0; j<nshades; j++)
                p[i][j] = Color.getHSBColor(hue, 0.6F, (j+1)/(float) nshades);
        }
        return p;
    }

    // draw s on a white strip along the bottom of c
    public static void showStatus(String s, Graphics g, Component c) {
        final FontMetrics fm = g.getFontMetrics();
        final int h = c.getSize().height, sh = fm.getHeight() + 4;
        g.setColor(Color.white);
        g.fillRect(0, h - sh, fm.stringWidth(s) + 8, sh);
        g.setColor(Color.black);
        g.drawString(s, 4, h - 2 - fm.getDescent());
        Toolkit.getDefaultToolkit().sync();
    }

    // an installed font family that shows NICE_TEXT, or a logical font
    public static String getNiceFont(Component c) {
        for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment()
               .getAvailableFontFamilyNames()) {
            if (new Font(name, Font.PLAIN, 18).canDisplayUpTo(NICE_TEXT) < 0)
                return name;
        }
        return Font.SERIF;
    }
}
