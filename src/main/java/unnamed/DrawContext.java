package unnamed;

/**
 * Drawing context that manages game-space graphics state:
 * current CanvasPainter, clip region, coordinate offset, and a clip-save stack.
 *
 * - graphics: current CanvasPainter (underlying MIDP Graphics)
 * - clip: clip bounds Rect (used to intersect draw operations)
 * - offsetX/offsetY: coordinate offset (translates game-space to screen-space)
 * - tmpRect: reusable temporary Rect (for clipping calculations)
 * - clipStack: clip stack (max 16 entries, for pushClip/popClip)
 * - stackDepth: stack depth counter
 */
public final class DrawContext {
    /**
     * Offsets are added to every draw's coordinates; clip is in screen space, with offsets already
     * applied.
     */
    public CanvasPainter graphics;  // current canvas painter
    public Rect clip;               // clip bounds
    public int offsetX;             // X coordinate offset
    public int offsetY;             // Y coordinate offset
    private int width;              // width of the base clip region
    private int height;             // height of the base clip region
    public Rect tmpRect;            // reusable temporary Rect
    /**
     * Fixed depth of 16; pushes and pops have to balance, or the index goes out of bounds.
     */
    private Rect[] clipStack;       // clip stack (max 16 entries)
    private int stackDepth;         // stack depth

    public DrawContext() {
    }

    public DrawContext(CanvasPainter graphics, int width, int height) {
        this.clip = new Rect();
        this.tmpRect = new Rect();
        // Stack entries are preallocated so push/pop never allocate during drawing.
        this.clipStack = new Rect[16];

        if (graphics != null) {
            setTarget(graphics, width, height);
        }
        for (int i = 0; i < 16; i++) {
            this.clipStack[i] = new Rect();
        }
    }

    // Sets up the graphics context with the given CanvasPainter and dimensions
    public final void setTarget(CanvasPainter graphics, int width, int height) {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        this.clip.set(0, 0, width, height);
    }

    // Draw image with clipping
    // Returns true if image was drawn (clip intersection non-empty)
    public final boolean drawImage(ImageSource image, int x, int y) {
        int drawX = x + this.offsetX;
        int drawY = y + this.offsetY;

        this.tmpRect.set(drawX, drawY, image.getWidth(), image.getHeight());
        // intersect shrinks tmpRect to the visible part; the source offset below is derived from
        // how much was cut off.
        if (!this.tmpRect.intersect(this.clip)) {
            return false;
        }

        this.graphics.drawRegion(image,
            this.tmpRect.x - drawX,
            this.tmpRect.y - drawY,
            this.tmpRect.width,
            this.tmpRect.height,
            0,
            this.tmpRect.x,
            this.tmpRect.y,
            20);
        return true;
    }

    // Draw black rect outline
    // If rect is null, uses the full base clip region
    public final boolean drawOutline(Rect region) {
        if (region != null) {
            this.tmpRect.set(region.x + this.offsetX, region.y + this.offsetY,
                             region.width, region.height);
        } else {
            this.tmpRect.set(0, 0, this.width, this.height);
            this.tmpRect.intersect(this.clip);
            // The null path shrinks the height by one more pixel before drawRect's own -1.
            this.tmpRect.height--;
        }

        this.graphics.setColor(0x000000);
        this.graphics.drawRect(this.tmpRect.x,
                               this.tmpRect.y,
                               this.tmpRect.width - 1,
                               this.tmpRect.height - 1);
        // Intersection runs after drawing, so the result reports visibility but never prevents the
        // outline from being drawn.
        return this.tmpRect.intersect(this.clip);
    }

    // Fill rect with clipping
    // If rect is null, uses the full base clip region (no height-- adjustment)
    public final boolean fillRegion(Rect region, int color) {
        if (region != null) {
            this.tmpRect.set(region.x + this.offsetX, region.y + this.offsetY,
                             region.width, region.height);
        } else {
            this.tmpRect.set(0, 0, this.width, this.height);
        }

        if (!this.tmpRect.intersect(this.clip)) {
            return false;
        }

        this.graphics.setColor(color);
        this.graphics.fillRect(this.tmpRect.x,
                              this.tmpRect.y,
                              this.tmpRect.width,
                              this.tmpRect.height);
        return true;
    }

    // Fill axis-aligned rectangle at specified coords
    public final boolean fillRectAt(int x, int y, int width, int height, int color) {
        this.tmpRect.set(x + this.offsetX, y + this.offsetY, width, height);
        if (!this.tmpRect.intersect(this.clip)) {
            return false;
        }

        this.graphics.setColor(color);
        this.graphics.fillRect(this.tmpRect.x,
                              this.tmpRect.y,
                              this.tmpRect.width,
                              this.tmpRect.height);
        return true;
    }

    // Draw line with coordinate offset
    // Note: does not use clipping (just applies offset)
    public final boolean drawLineAt(int x1, int y1, int x2, int y2, int color) {
        // No clip test here: the line is always drawn and true is returned.
        int sx = x1 + this.offsetX;
        int sy = y1 + this.offsetY;
        int ex = x2 + this.offsetX;
        int ey = y2 + this.offsetY;

        this.graphics.setColor(color);
        this.graphics.drawLine(sx, sy, ex, ey);
        return true;
    }

    // Push current clip to clip stack
    public final void pushClip() {
        // Copies values into a preallocated Rect, so later changes to clip do not touch the saved
        // entry.
        this.clipStack[this.stackDepth++].set(this.clip);
    }

    // Pop clip from stack, set it on graphics
    public final void popClip() {
        // The saved clip is also pushed back to the device graphics, not only to the local field.
        this.clip.set(this.clipStack[--this.stackDepth]);
        this.graphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
    }

    // Intersect base clip with the given rectangle (convenience)
    public final void setClipRect(int x, int y, int width, int height) {
        this.tmpRect.set(x, y, width, height);
        applyClip(this.tmpRect);
    }

    // Intersect base clip region with given rect and set on graphics
    // If rect is null, restores to full base clip
    public final void applyClip(Rect clipRect) {
        // Always starts again from the full base region, so clips do not compound across calls.
        this.clip.set(0, 0, this.width, this.height);
        if (clipRect != null) {
            this.clip.intersect(clipRect);
        }
        this.graphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
    }

    // Set offset
    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }
}
