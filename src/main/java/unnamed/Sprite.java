package unnamed;

import java.io.IOException;

/**
 * Bitmap font/sprite renderer.
 *
 * Caches current font state via static index. Delegates to BitmapFont.
 */
public final class Sprite {
    /**
     * Unique per instance; compared against currentFontId to skip redundant BitmapFont state
     * switches.
     */
    private int fontId;           // current index
    private Object sheetData;     // sprite sheet data (from BitmapFont.parseHeader)
    private ImageSource sheetImg; // sprite sheet image
    private byte[] sheetBytes;    // raw sprite sheet bytes
    /**
     * -1 matches no font, so the next activate() always reloads state.
     */
    private static int currentFontId = -1; // static: which Sprite is active
    private int lineH;            // line height

    Sprite(int index) {
        new Rect();
        fontId = index;
    }

    public static void reset() {
        // Forces the next activate() to push its font state into BitmapFont again, for example
        // after BitmapFont state was changed elsewhere.
        currentFontId = -1;
    }

    // Make this font active if not already
    public final boolean activate() {
        // Returns true only when the active font actually changed.
        if (currentFontId == fontId) return false;
        BitmapFont.setFontState(sheetData);
        currentFontId = fontId;
        return true;
    }

    // Load sprite sheet resources
    public final boolean load(int dataId, int chunkIdx) throws IOException {
        sheetImg = GameUtil.loadData(dataId, false);
        sheetBytes = GameUtil.readChunkBytes(chunkIdx);
        sheetData = BitmapFont.parseHeader(sheetImg, sheetBytes);
        // Has to be active before getLineSpacing(), which reads BitmapFont's current font. reset()
        // makes a reload of the active font push its new state too.
        reset();
        activate();
        lineH = BitmapFont.getLineSpacing();
        // False when parseHeader yields no data; the image and bytes stay assigned even then.
        return sheetData != null;
    }

    // String width
    final int width(CompactString text) {
        activate();
        return BitmapFont.getTextWidth(text);
    }

    // Draw left-aligned at the context's offset
    final void drawAt(DrawContext ctx, CompactString text, int x, int y) {
        BitmapFont.setGraphics(ctx.graphics);
        activate();
        BitmapFont.drawText(text, x + ctx.offsetX, y + ctx.offsetY, 0);
    }

    // Draw centered
    final void drawCenter(DrawContext ctx, CompactString text, int cx, int cy) {
        int w = width(text);
        // Example: w=40, lineH=10, cx=100, cy=50 draws at (80, 45).
        drawAt(ctx, text, cx - (w >> 1), cy - (lineH >> 1));
    }

    // Draw vertically centered, left-aligned
    final void drawMiddle(DrawContext ctx, CompactString text, int x, int cy) {
        drawAt(ctx, text, x, cy - (lineH >> 1));
    }

    // Draw vertically centered, right-aligned
    final void drawRightMiddle(DrawContext ctx, CompactString text, int x, int cy) {
        int w = width(text);
        int y = cy - (lineH >> 1);
        drawAt(ctx, text, x - w, y);
    }

    // Line height
    final int getHeight() {
        return lineH;
    }

    // Raw sprite sheet data
    final Object getData() {
        return sheetData;
    }
}
