package egan.graphics;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * Tiles an applet's offscreen image with the background image named by
 * its bgimage parameter, relative to the document base.
 */
public class BgTiler {

    Image image = null;
    final int w, h;

    public BgTiler(Applet applet, int w, int h) {
        this.w = w;
        this.h = h;
        final String name = applet.getParameter("bgimage");
        if (name == null) return;
        final Image im;
        try {
            im = applet.getImage(applet.getDocumentBase(), name);
        } catch (SecurityException e) { // a sandbox may not read it
            return;
        }
        final MediaTracker mt = new MediaTracker(applet);
        mt.addImage(im, 0);
        try {
            mt.waitForID(0);
        } catch (InterruptedException e) {
            return;
        }
        if (!mt.isErrorID(0) && im.getWidth(null) > 0 && im.getHeight(null) > 0)
            image = im;
    }

    // cover w x h with copies of the image; false if there is none
    public boolean tile(Graphics g) {
        if (image == null) return false;
        final int iw = image.getWidth(null), ih = image.getHeight(null);
        for (int y=0; y<h; y+=ih)
            for (int x=0; x<w; x+=iw) g.drawImage(image, x, y, null);
        return true;
    }
}
