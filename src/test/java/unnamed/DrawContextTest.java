/*
 * Checks that fills and image draws are cut to the clip after the offset is applied, return false
 * when nothing is left, and that pushed clips come back on pop, in the Graphics too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Midp.WHITE;
import static unnamed.Midp.pixel;
import static unnamed.Midp.str;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Clipping: every draw is cut to DrawContext.clip through Rect.intersect, in screen space (offset applied). */
public class DrawContextTest {
    private static final int RED = 0xffff0000;
    private final Image canvas = Midp.image(10, 10);
    private final DrawContext dc = Midp.context(canvas);

    @Test
    public void fillIsCutByTheClip() {
        dc.setClipRect(2, 2, 4, 4);
        dc.setOffset(1, 1);
        Rect r = new Rect(4, 4);
        // The 4x4 rectangle moves by the offset to 1,1, and the clip ending at 6 cuts it to 2,2
        // 3x3, kept in tmpRect.
        assertTrue(dc.fillRegion(r, RED));
        assertEquals("2,2 3x3", str(dc.tmpRect));
        assertEquals(RED, pixel(canvas, 2, 2));
        assertEquals(RED, pixel(canvas, 4, 4));
        assertEquals(WHITE, pixel(canvas, 1, 1));
        assertEquals(WHITE, pixel(canvas, 5, 5));
    }

    @Test
    public void drawWhollyOutsideTheClipDoesNothing() {
        dc.setClipRect(2, 2, 4, 4);
        dc.setOffset(1, 1);
        // Offset, this fill starts at x 6, where the clip ends, so its width is 0; the image at
        // 1,6 fails the same way in height.
        assertFalse(dc.fillRectAt(5, 0, 3, 3, RED));
        assertFalse(dc.drawImage(Midp.source(1, 1, RED), 0, 5));
        for (int i = 0; i < 100; i++) {
            assertEquals(WHITE, pixel(canvas, i % 10, i / 10));
        }
    }

    @Test
    public void imageCutByTheClipDrawsTheMatchingSourcePart() {
        int[] argb = new int[16];
        for (int i = 0; i < 16; i++) {
            argb[i] = 0xff000000 | i * 0x100010;
        }
        dc.setClipRect(2, 2, 4, 4);
        // Without an offset the image covers 1 to 4; screen pixel x,y shows source column x-1, row
        // y-1, so 4,3 is argb[4*2+3].
        assertTrue(dc.drawImage(Midp.source(4, 4, argb), 1, 1));
        assertEquals(argb[4 * 1 + 1], pixel(canvas, 2, 2));
        assertEquals(argb[4 * 3 + 3], pixel(canvas, 4, 4));
        assertEquals(argb[4 * 2 + 3], pixel(canvas, 4, 3));
        assertEquals(WHITE, pixel(canvas, 1, 1));
    }

    @Test
    public void popClipRestoresThePushedClip() {
        dc.setClipRect(1, 1, 20, 6);
        // setClipRect also cuts to the 10x10 canvas, so 20 wide becomes 9.
        assertEquals("1,1 9x6", str(dc.clip));
        dc.pushClip();
        dc.setClipRect(3, 3, 2, 2);
        assertEquals("3,3 2x2", str(dc.clip));
        dc.pushClip();
        dc.setClipRect(40, 40, 2, 2);
        // A null region fills the whole clip, which here is empty.
        assertFalse(dc.fillRegion(null, RED));
        dc.popClip();
        assertEquals("3,3 2x2", str(dc.clip));
        dc.popClip();
        assertEquals("1,1 9x6", str(dc.clip));
        assertEquals(6, dc.graphics.getClipHeight());
        assertTrue(dc.fillRegion(null, RED));
        // Row 6 is the clip's last, so the fill stops before row 7.
        assertEquals(RED, pixel(canvas, 9, 6));
        assertEquals(WHITE, pixel(canvas, 9, 7));
    }
}
