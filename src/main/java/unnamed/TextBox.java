/*
 * Passes each call straight through to a single TextModel, built once from the maximum width and
 * line height given to the constructor. Opening pages, scrolling, key handling, painting, fonts
 * and raw bytes are all handled by that model, and this class keeps no other mutable state.
 */
package unnamed;

public class TextBox {
    private TextModel model;
    private static final byte defaultAnchorH = 6;
    private static final byte defaultAnchorV = 8;

    public TextBox(int maxWidth, int lineHeight) {
        model = new TextModel(maxWidth, lineHeight);
    }

    public final void openPage(String text) {
        model.openPage(text);
    }

    public final void scrollToSelection() {
        model.scrollToSelection();
    }

    public final boolean isOpen() {
        return model.isOpen();
    }

    public final void paint(CanvasPainter painter) {
        model.paint(painter);
    }

    public final void setFonts(Object[] items) {
        model.setFonts(items);
    }

    public final byte handleKey(int key) {
        return model.handleKey(key);
    }

    public final void setBytes(byte[] bytes) {
        model.setBytes(bytes);
    }

    public final boolean isEmpty() {
        return model.isEmpty();
    }
}
