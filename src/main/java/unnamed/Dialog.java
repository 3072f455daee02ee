package unnamed;

/**
 * A word-wrapped text panel drawn with a Sprite font inside a box. BitmapFont.wrapText breaks the
 * text to the box width ('|' in the text always starts a new line), and as many whole lines as
 * the box height holds are drawn from topLine on. The rest is revealed a line at a time: by keys
 * through previous/next, or over time through update until isFinished. setText starts again at
 * the first line.
 *
 * anchorFlags are BitmapFont anchor bits: FLAG_LEFT (1) centres each line in the box, FLAG_END
 * (8) ends it at the right edge, and without either a line starts at the left edge. When every
 * line fits, FLAG_RIGHT (2) centres the block vertically and FLAG_BOTTOM (32) sets it on the
 * bottom edge. Other bits are ignored.
 */
public final class Dialog {
    private Sprite font;
    private CompactString text;
    /**
     * A copy of the caller's rectangle, which callers reuse for the next panel; getBounds hands
     * out this copy, live.
     */
    private Rect bounds = new Rect();
    private int anchorFlags;
    /**
     * True: the box height follows the text on every setText, so all of it shows at once and
     * getBounds().height tells the caller how high the text is. False: the height stays and the
     * lines below it are revealed by scrolling.
     */
    private boolean fitToText;
    // optional scroll arrows, drawn at the right edge while there are lines above or below
    private AnimatedSprite arrows;
    private int upSequence;
    private int downSequence;
    private int textWidth;
    // from BitmapFont.wrapText: [0] line count, [1..count] line starts, then the text length
    private short[] lines;
    private int topLine;

    public final void setup(Sprite font, CompactString text, Rect bounds, int anchorFlags, boolean fitToText) {
        init(font, text, bounds, null, 0, 0, anchorFlags, fitToText);
    }

    /**
     * arrows, upSequence and downSequence give the arrow shown while there are lines above and
     * below; when both are the same sequence, the down arrow is that frame turned upside down.
     */
    public final void init(Sprite font, CompactString text, Rect bounds, AnimatedSprite arrows, int upSequence, int downSequence, int anchorFlags, boolean fitToText) {
        this.font = font;
        this.bounds.set(bounds);
        this.arrows = arrows;
        this.upSequence = upSequence;
        this.downSequence = downSequence;
        this.anchorFlags = anchorFlags;
        this.fitToText = fitToText;
        textWidth = bounds.width;
        if (arrows != null) {
            // The arrow column at the right edge is kept free of text.
            arrows.setSequence(upSequence);
            // The up sequence is set first so frameBounds is that frame's; e.g. a width of 100 and
            // a 12 px arrow leave 88 for text.
            textWidth -= arrows.frameBounds.width;
        }
        setText(text);
    }

    /**
     * Text set before setup is kept and laid out only once the panel has a font.
     */
    public final void setText(CompactString text) {
        this.text = text;
        // This is reset before the font check, so text set early still starts at the top.
        topLine = 0;
        if (font == null) {
            return;
        }
        // wrapText measures with the active font.
        font.activate();
        lines = BitmapFont.wrapText(text, null, textWidth, (short) '|');
        if (fitToText) {
            // E.g. three lines of a 12 px font make the box 36 high; no lines make it 0, which
            // getRows still counts as one row.
            bounds.height = lines[0] * font.getHeight();
        }
    }

    // whole lines the box shows at once, never fewer than one
    private int getRows() {
        int rows = bounds.height / font.getHeight();
        // A box lower than one line still shows and scrolls a line, and isFinished can still
        // become true.
        return rows < 1 ? 1 : rows;
    }

    public final void paint(DrawContext ctx) {
        if (text.size() == 0) {
            return;
        }
        // These are the lines left from topLine, capped at what the box holds.
        int count = lines[0] - topLine;
        int rows = getRows();
        if (count > rows) {
            count = rows;
        }
        int x = bounds.x + ctx.offsetX;
        int y = bounds.y + ctx.offsetY;
        if ((anchorFlags & BitmapFont.FLAG_END) != 0) {
            x += textWidth;
        } else if ((anchorFlags & BitmapFont.FLAG_LEFT) != 0) {
            // This is the centre of the text column, which leaves out the arrow column.
            x += textWidth >> 1;
        }
        // Vertical anchoring applies only when the whole text shows; e.g. a box 40 high with two
        // 12 px lines has 16 spare, and centring adds 8.
        if (count == lines[0]) {
            int spare = bounds.height - count * font.getHeight();
            if ((anchorFlags & BitmapFont.FLAG_RIGHT) != 0) {
                y += spare >> 1;
            } else if ((anchorFlags & BitmapFont.FLAG_BOTTOM) != 0) {
                y += spare;
            }
        }
        BitmapFont.setGraphics(ctx.graphics);
        font.activate();
        // Line i of the text is entry i + 1 of the table.
        BitmapFont.drawWrappedText(text, lines, topLine + 1, count, x, y, anchorFlags & (BitmapFont.FLAG_LEFT | BitmapFont.FLAG_END));

        if (arrows != null) {
            // 0x10000000 centres the frame on the point; 0x40000000 flips it vertically.
            int arrowX = bounds.x + textWidth + ((bounds.width - textWidth) >> 1);
            if (topLine > 0) {
                arrows.setSequence(upSequence);
                // The point is half a frame below the top edge, so the centred arrow sits inside
                // the box.
                arrows.drawWithFlags(ctx, arrowX, bounds.y + (arrows.frameBounds.height >> 1), 0x10000000);
            }
            if (!isFinished()) {
                arrows.setSequence(downSequence);
                // 0x50000000 is both flags together: centred and flipped.
                arrows.drawWithFlags(ctx, arrowX, bounds.y + bounds.height - (arrows.frameBounds.height >> 1), downSequence == upSequence ? 0x50000000 : 0x10000000);
            }
        }
    }

    /**
     * Scrolls back up a line; nothing happens at the first line.
     */
    public final void previous() {
        if (topLine > 0) {
            topLine--;
        }
    }

    /**
     * Scrolls down a line; nothing happens once the last line shows.
     */
    public final void next() {
        if (!isFinished()) {
            topLine++;
        }
    }

    /**
     * One step of the reveal over time, paced by the caller: the next line comes into view, as
     * with next().
     */
    public final void update() {
        next();
    }

    /**
     * True once the last line is in view, at once for text that fits the box.
     */
    public final boolean isFinished() {
        // E.g. ten lines in four rows are finished from topLine 6, which is where next stops.
        return topLine + getRows() >= lines[0];
    }

    public final Rect getBounds() {
        return bounds;
    }
}
