/*
 * Holds one MIDP Image, set through setImage, and gives its width, height and a CanvasPainter
 * aimed at its Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Wrapper around javax.microedition.lcdui.Image.
 */
public final class ImageSource {
    Image image;

    public final void setImage(Object img) {
        // The cast throws ClassCastException for any other object type; before a successful call,
        // every getter throws NullPointerException.
        this.image = (Image) img;
    }

    public final CanvasPainter getGraphics() {
        CanvasPainter ctx = new CanvasPainter();
        ctx.setTarget(this.image.getGraphics());
        return ctx;
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }
}
