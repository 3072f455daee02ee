/*
 * Forwards drawing calls to a MIDP lcdui Graphics chosen by setTarget, which must be called before
 * any other method because each one uses that field directly. Image calls pass the ImageSource's
 * image field to Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CanvasPainter {

	javax.microedition.lcdui.Graphics graphics;

	/**
	 * The cast throws ClassCastException when target is not a Graphics; a null target is accepted,
	 * and later calls then throw NullPointerException.
	 */
	public final void setTarget(Object target) {

		graphics = (Graphics)target;
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {

		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {

		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Transform and anchor go to Graphics unchanged, so callers pass lcdui constants, such as 20
	 * for TOP | LEFT in AnimatedSprite.
	 */
	public final void drawRegion(ImageSource src, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor) {

		graphics.drawRegion(src.image, x_src, y_src, width, height,
				transform, x_dest, y_dest, anchor);
	}

	public final void fillRect(int x, int y, int w, int h) {

		graphics.fillRect(x, y, w, h);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {

		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final int getClipHeight() {

		return(graphics.getClipHeight());
	}

	public final int getClipWidth() {

		return(graphics.getClipWidth());
	}

	public final void setClip(int x, int y, int w, int h) {

		graphics.setClip(x, y, w, h);
	}

	public final void setColor(int clr) {

		graphics.setColor(clr);
	}

	public final void drawImage(ImageSource src, int x, int y, int anchor) {

		graphics.drawImage(src.image, x, y, anchor);
	}

	/**
	 * Leaves graphics null until setTarget runs.
	 */
	CanvasPainter() {}

}
