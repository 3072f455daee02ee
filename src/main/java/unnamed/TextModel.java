package unnamed;

import java.util.Vector;

/**
 * The "more games" page behind TextBox: a list of games, one per row, of which the chosen one is
 * opened in the phone's browser.
 *
 * Page data (the bytes of /moregames) is plain text, one game per line: its title, '|', then the
 * address that choosing it hands to BitmapFont.openUrl, e.g. "Title|address". Lines without a
 * '|' are skipped; data with no game in it leaves the page empty, and the menu then skips it.
 *
 * Keys give back a code: 1 to leave the page, 0 for any other key.
 */
final class TextModel {
    private static final int BACKGROUND = 0x2D2D2D;
    private static final int HIGHLIGHT = 0x4E4E4E;
    // pixels added to the font's line spacing for each row
    private static final int ROW_GAP = 4;

    private int width;
    private int height;
    private CompactString[] titles = new CompactString[0];
    private String[] addresses = new String[0];
    // BitmapFont font states: [0] for the rows, [1] for the chosen row
    private Object[] fonts;
    private int rowHeight;
    private boolean open = false;
    private int selected;
    private int firstRow;

    /**
     * TextBox passes the page size, which is the screen size.
     */
    TextModel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the page data; see the class comment for its form.
     */
    final void setBytes(byte[] data) {
        Vector games = new Vector();
        int start = 0;
        // Running up to data.length itself reads a last line that has no trailing newline.
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                // trim also drops the carriage return of a CRLF line end; the bytes decode with
                // the platform's default encoding.
                String line = new String(data, start, i - start).trim();
                int bar = line.indexOf('|');
                // A line needs a non-empty title and a non-empty address, so "a|" and "|b" are
                // skipped.
                if (bar > 0 && bar < line.length() - 1) {
                    games.addElement(line);
                }
                start = i + 1;
            }
        }
        titles = new CompactString[games.size()];
        addresses = new String[games.size()];
        for (int i = 0; i < titles.length; i++) {
            String line = (String) games.elementAt(i);
            // The first '|' splits the line, so an address may contain further bars.
            int bar = line.indexOf('|');
            titles[i] = new CompactString(line.substring(0, bar));
            addresses[i] = line.substring(bar + 1);
        }
    }

    final void setFonts(Object[] items) {
        fonts = items;
        BitmapFont.setFontState(fonts[0]);
        // Both fonts share row heights taken from font 0; e.g. a spacing of 14 gives rows of 18.
        rowHeight = BitmapFont.getLineSpacing() + ROW_GAP;
        // The font was switched behind Sprite's back, so the next Sprite draw sets its own again.
        Sprite.reset();
    }

    /**
     * Opens the page on its first game. The data holds a single page, so the name the menu passes
     * ("mnu") picks nothing; an empty page stays closed.
     */
    final void openPage(String page) {
        selected = 0;
        firstRow = 0;
        open = !isEmpty();
    }

    /**
     * Per-frame update: scrolls the list so that the chosen row is on the page.
     */
    final void scrollToSelection() {
        // Only whole rows count: a page 320 high with 18 px rows shows 17.
        int rows = height / rowHeight;
        if (selected < firstRow) {
            firstRow = selected;
        } else if (selected >= firstRow + rows) {
            firstRow = selected - rows + 1;
        }
    }

    /**
     * True while the page is open.
     */
    final boolean isOpen() {
        return open;
    }

    /**
     * True when the data has no game to show.
     */
    final boolean isEmpty() {
        return titles.length == 0;
    }

    final void paint(CanvasPainter g) {
        g.setClip(0, 0, width, height);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, width, height);
        BitmapFont.setGraphics(g);
        // Text starts half the gap down and the highlight starts half the gap above it, which
        // splits the gap around each title.
        int y = ROW_GAP >> 1;
        // The last row may start near the bottom edge and be cut by the clip.
        for (int i = firstRow; i < titles.length && y < height; i++) {
            if (i == selected) {
                g.setColor(HIGHLIGHT);
                g.fillRect(0, y - (ROW_GAP >> 1), width, rowHeight);
            }
            BitmapFont.setFontState(fonts[i == selected ? 1 : 0]);
            // FLAG_LEFT centres the title on x.
            BitmapFont.drawText(titles[i], width >> 1, y, BitmapFont.FLAG_LEFT);
            y += rowHeight;
        }
        // As in setFonts, Sprite sets its own font again on its next draw.
        Sprite.reset();
    }

    /**
     * Up and down (1/512, 2/32768) move the choice, fire or the left soft key (16, 32, 4096) opens
     * the chosen game's address, and the right soft key or clear (64, 524288) returns 1 to leave.
     */
    final byte handleKey(int key) {
        // A closed page answers 0 to every key, the leave keys included.
        if (!open) {
            return 0;
        }
        switch (key) {
            case 1:
            case 512:
                // The choice stops at either end; it does not wrap.
                if (selected > 0) {
                    selected--;
                }
                break;
            case 2:
            case 32768:
                if (selected < titles.length - 1) {
                    selected++;
                }
                break;
            case 16:
            case 32:
            case 4096:
                // openUrl ends the MIDlet once the platform has the request.
                open = false;
                BitmapFont.openUrl(addresses[selected]);
                break;
            case 64:
            case 524288:
                return 1;
            default:
                break;
        }
        return 0;
    }
}
