/*
 * Checks AnimatedSprite on a tiny sheet: which tile each sequence shows as elapsed time is set,
 * how looping and play-once sequences treat times outside their length, and where a frame and a
 * flipped plain image land on a canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Midp.pixel;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Tiles 0, 1, 2 are 1, 2, 3 pixels wide (so anchorRect.width tells the shown tile) at x 0, 1, 3 of a 6x1 sheet.
 * Sequence 0 loops over tiles 2, 0, 1 at 10 frames a second; sequence 1 plays tiles 1, 2 once.
 */
public class AnimatedSpriteTest {
    private static final int[] SHEET = {0xff000001, 0xff000002, 0xff000003, 0xff000004, 0xff000005, 0xff000006};
    private final AnimatedSprite sprite;

    public AnimatedSpriteTest() throws IOException {
        LevelData data = new LevelDataTest.Block(1, 3, 2)
                .shorts(0, 1, 3).shorts(0, 0, 0).shorts(1, 2, 3).shorts(1, 1, 1).shorts(0, 0, 0)
                .shorts(0, 0, 0).shorts(1, 2, 3).shorts(1, 1, 1).shorts(0, 0, 0).shorts(0, 0, 0)
                .shorts(3, 3).shorts(1, 1).shorts(0, 0).shorts(0, 0).bytes(3, 2).bytes(0x40 | 10, 10)
                .bytes(2, 0, 1).bytes(0, 0, 0).bytes(0, 0, 0).bytes(0, 0, 0)
                .bytes(1, 2).bytes(0, 0).bytes(0, 0).bytes(0, 0).read();
        sprite = new AnimatedSprite(Midp.source(6, 1, SHEET), data);
    }

    private int tile() {
        // Tile widths are 1, 2 and 3 pixels, so width minus one is the tile index.
        return sprite.anchorRect.width - 1;
    }

    @Test
    public void withoutAValidSequenceItShowsTileZero() {
        assertEquals(0, tile());
        // Only sequences 0 and 1 exist; an unknown one has no duration, and setElapsed reports no
        // change.
        sprite.setSequence(2);
        assertEquals(0, sprite.frameDuration);
        assertFalse(sprite.setElapsed(500));
        assertEquals(0, tile());
    }

    @Test
    public void loopingSequenceStepsByElapsedTimeAndWraps() {
        sprite.setSequence(0);
        // Three frames of 100 ms give 300; at 150 ms the second frame (tile 0) shows, 199 stays on
        // it so setElapsed returns false, and 250 reaches the third (tile 1).
        assertEquals(300, sprite.frameDuration);
        assertEquals(2, tile());
        assertTrue(sprite.setElapsed(150));
        assertEquals(0, tile());
        assertFalse(sprite.setElapsed(199));
        assertTrue(sprite.setElapsed(250));
        assertEquals(1, tile());
        // 350 wraps to 50, the first frame; -150 lands on the last frame, tile 1.
        sprite.setElapsed(350);
        assertEquals(2, tile());
        sprite.setElapsed(-150);
        assertEquals(1, tile());
    }

    @Test
    public void onceSequenceHoldsItsEndsAndKeepsTheElapsedTime() {
        sprite.setSequence(0);
        sprite.setElapsed(150);
        // The 150 ms carry over into frame two of 200, so tile 2 shows at once; earlier times hold
        // the first tile, later ones the last, and -1 leaves the tile as it was.
        sprite.setSequence(1);
        assertEquals(200, sprite.frameDuration);
        assertEquals(2, tile());
        sprite.setElapsed(-500);
        assertEquals(1, tile());
        sprite.setElapsed(5000);
        assertEquals(2, tile());
        sprite.setSequence(-1);
        assertEquals(2, tile());
    }

    @Test
    public void drawsTheFrameTileAndFlipsAPlainImage() {
        Image canvas = Midp.image(6, 2);
        DrawContext dc = Midp.context(canvas);
        sprite.setSequence(0);
        // Tile 2 sits at sheet x 3 to 5, so drawing at x 1 paints canvas x 1 to 3 from SHEET[3..5]
        // and leaves its neighbours white.
        assertTrue(sprite.drawSprite(dc, 1, 0));
        assertEquals(Midp.WHITE, pixel(canvas, 0, 0));
        assertEquals(SHEET[3], pixel(canvas, 1, 0));
        assertEquals(SHEET[5], pixel(canvas, 3, 0));
        assertEquals(Midp.WHITE, pixel(canvas, 4, 0));

        AnimatedSprite plain = new AnimatedSprite(Midp.source(1, 2, SHEET[0], SHEET[1]), null);
        // 0x40000000 flips the frame vertically, so the 1x2 image's two rows swap.
        assertTrue(plain.drawWithFlags(dc, 5, 0, 0x40000000));
        assertEquals(SHEET[1], pixel(canvas, 5, 0));
        assertEquals(SHEET[0], pixel(canvas, 5, 1));
    }
}
