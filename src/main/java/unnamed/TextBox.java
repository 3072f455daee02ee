package unnamed;

/**
 * Thin facade forwarding every call to a TextModel sized by maxWidth and lineHeight.
 */
public class TextBox {
    private TextModel model;
    /**
     * Both anchor constants are unused in the code shown.
     */
    private static final byte defaultAnchorH = 6;
    private static final byte defaultAnchorV = 8;

    public TextBox(int maxWidth, int lineHeight) {
        model = new TextModel(maxWidth, lineHeight);
    }

    public final void setText(String text) {
        model.setText(text);
    }

    public final void clear() {
        model.clear();
    }

    public final boolean isComplete() {
        return model.isComplete();
    }

    public final void setStyle(CanvasPainter painter) {
        model.setStyle(painter);
    }

    public final void setItems(Object[] items) {
        model.setItems(items);
    }

    public final byte charAt(int key) {
        return model.charAt(key);
    }

    public final void setBytes(byte[] bytes) {
        model.setBytes(bytes);
    }

    public final boolean isEmpty() {
        return model.isEmpty();
    }
}
