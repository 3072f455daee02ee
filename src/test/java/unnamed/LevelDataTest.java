/*
 * Checks how LevelData parses hand-built level blocks. Block appends the header bytes, then values
 * one column at a time, writing each short in the byte order set by the header's fourth byte.
 * read() hands the bytes to LevelData through a DataInputStream. The tests compare each parsed
 * array with the column its values came from, in both byte orders, and with a tile count above 127
 * and no animations.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** A level block: 4 header bytes (the last one the byte order: 0 = shorts stored little-endian), 2 unsigned counts, columns. */
public class LevelDataTest {

    /** Writes a level block column by column, its shorts in the header's byte order. */
    static final class Block {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final boolean little;

        Block(int order, int tiles, int anims) {
            // Only order 0 selects little-endian, so any other header value writes each short high
            // byte first.
            little = order == 0;
            // Both counts are written as single bytes, so 200 becomes the signed byte -56; the
            // second test expects LevelData to read it back as 200.
            bytes('L', 'V', 'L', order, tiles, anims);
        }

        Block shorts(int... values) {
            for (int v : values) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so for -2 little-endian
                // writes 0xFE and then 0xFF, because -2 >> 8 is -1.
                bytes(little ? v : v >> 8, little ? v >> 8 : v);
            }
            return this;
        }

        Block bytes(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        LevelData read() throws IOException {
            return new LevelData(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private static LevelData sample(int order) throws IOException {
        Block b = new Block(order, 2, 1);
        for (int column = 1; column <= 10; column++) {
            // Ten tile columns with two values each; every value's high byte is its column number,
            // so 0x0510 can only come from column 5, and -2 in column 1 covers a negative short.
            b.shorts(column << 8 | 0x10, column == 1 ? -2 : column << 8 | 0x11);
        }
        // The one animation's four short columns come first, then its frame count 2 and rate, then
        // two bytes per frame column; frame index byte 200 is expected back as the short 200, not
        // as -56.
        return b.shorts(0x0305).shorts(0x0306).shorts(-3).shorts(0x0308)
                .bytes(2).bytes(0x4a).bytes(200, 1).bytes(-1, 2).bytes(3, 4).bytes(5, -6).read();
    }

    @Test
    public void bothByteOrdersGiveTheSameLevel() throws IOException {
        for (int order = 0; order <= 1; order++) {
            LevelData d = sample(order);
            assertArrayEquals(new short[] {0x0110, -2}, d.tileX);
            assertArrayEquals(new short[] {0x0210, 0x0211}, d.tileY);
            assertArrayEquals(new short[] {0x0510, 0x0511}, d.tileOffsetX);
            assertArrayEquals(new short[] {0x0a10, 0x0a11}, d.tileAnchorY);
            assertEquals(1, d.animCount);
            assertArrayEquals(new short[] {0x0305}, d.animBoundsWidth);
            assertArrayEquals(new short[] {0x0306}, d.animBoundsHeight);
            assertArrayEquals(new short[] {-3}, d.animAnchorX);
            assertArrayEquals(new short[] {0x0308}, d.animAnchorY);
            assertArrayEquals(new byte[] {2}, d.animFrameCounts);
            assertArrayEquals(new byte[] {0x4a}, d.animRates);
            assertArrayEquals(new short[] {200, 1}, d.frameIndices[0]);
            assertArrayEquals(new byte[] {-1, 2}, d.frameDrawFlags[0]);
            assertArrayEquals(new byte[] {3, 4}, d.frameOffsetX[0]);
            assertArrayEquals(new byte[] {5, -6}, d.frameOffsetY[0]);
        }
    }

    @Test
    public void countsAreUnsignedAndNoAnimationsLeaveTheirArraysNull() throws IOException {
        Block b = new Block(1, 200, 0);
        for (int i = 0; i < 200 * 10; i++) {
            b.shorts(7);
        }
        LevelData d = b.read();
        assertEquals(200, d.tileAnchorY.length);
        assertEquals(7, d.tileAnchorY[199]);
        assertNull(d.animBoundsWidth);
        assertNull(d.frameIndices);
    }
}
