package unnamed;

/**
 * A mutable rectangle: the clip and region boxes that the drawing code passes around and cuts in
 * place.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {}

    public Rect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(Rect r) {
        set(r.x, r.y, r.width, r.height);
    }

    public final void copyFrom(Rect r) {
        set(r);
    }

    /**
     * Cuts this rectangle down to its overlap with r; true when something is left.
     */
    public final boolean intersect(Rect r) {
        // Right and bottom edges are taken first, while x and y still hold their old values.
        int right = Math.min(x + width, r.x + r.width);
        int bottom = Math.min(y + height, r.y + r.height);
        x = Math.max(x, r.x);
        y = Math.max(y, r.y);
        width = right - x;
        height = bottom - y;
        // Without overlap, width or height is left zero or negative; check the result before using
        // the rectangle.
        return width > 0 && height > 0;
    }

    /**
     * True when this rectangle and r overlap; neither changes.
     */
    public final boolean intersects(Rect r) {
        // The comparisons are strict, so rectangles that only touch at an edge do not overlap.
        return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height;
    }
}
