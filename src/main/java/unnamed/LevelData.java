/*
 * Parses one binary table of tile and animation records from a DataInputStream into public arrays
 * indexed by tile or by animation. The stream holds a four-byte header whose last byte picks the
 * byte order, and two count bytes. Next comes each per-tile field as a whole column of shorts, and
 * then, if there are animations, their per-animation columns and, for each animation in turn, its
 * per-frame columns. Everything is read in the constructor, which throws IOException when the
 * stream ends early.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData {
    public short[] tileX;
    public short[] tileY;
    public short[] tileWidth;
    public short[] tileHeight;
    public short[] tileOffsetX;
    public short[] tileOffsetY;
    public short[] tileBoundsWidth;
    public short[] tileBoundsHeight;
    public short[] tileAnchorX;
    public short[] tileAnchorY;
    public short[] animBoundsWidth;
    public short[] animBoundsHeight;
    public short[] animAnchorX;
    public short[] animAnchorY;
    public byte[] animFrameCounts;
    public byte[] animRates;
    /**
     * Ragged arrays: row i has animFrameCounts[i] entries, one per frame of animation i.
     */
    public short[][] frameIndices;
    public byte[][] frameDrawFlags;
    public byte[][] frameOffsetX;
    public byte[][] frameOffsetY;
    /**
     * Both counts are read as unsigned bytes, 0 to 255.
     */
    private short tileCount;
    public short animCount;

    public LevelData(DataInputStream in) throws IOException {
        // The first three header bytes are read and discarded; only the fourth is used.
        in.readByte();
        in.readByte();
        in.readByte();
        int endian = in.readByte();
        // DataInputStream reads each short high byte first. When this byte is 0, every short is
        // then passed through GameUtil.reverseShortBytes.
        boolean needsSwap = (endian == 0);

        tileCount = (short) in.readByte();
        animCount = (short) in.readByte();

        // readByte is signed, so a stored count byte 0xFF arrives as -1; masking with 0xff turns
        // it back into 255.
        if (tileCount < 0) tileCount &= 0xff;
        if (animCount < 0) animCount &= 0xff;

        tileX = new short[tileCount];
        tileY = new short[tileCount];
        tileWidth = new short[tileCount];
        tileHeight = new short[tileCount];
        tileOffsetX = new short[tileCount];
        tileOffsetY = new short[tileCount];
        tileBoundsWidth = new short[tileCount];
        tileBoundsHeight = new short[tileCount];
        tileAnchorX = new short[tileCount];
        tileAnchorY = new short[tileCount];

        int i, j;

        // Stored column by column: all tileX values, then all tileY values, and so on, ten columns
        // of tileCount shorts in all.
        for (i = 0; i < tileCount; i++) {
            tileX[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileY[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileWidth[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileHeight[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileOffsetX[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileOffsetY[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileBoundsWidth[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileBoundsHeight[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileAnchorX[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileAnchorY[i] = in.readShort();
        }

        if (needsSwap) {
            for (i = 0; i < tileCount; i++) {
                tileX[i] = GameUtil.reverseShortBytes(tileX[i]);
                tileY[i] = GameUtil.reverseShortBytes(tileY[i]);
                tileWidth[i] = GameUtil.reverseShortBytes(tileWidth[i]);
                tileHeight[i] = GameUtil.reverseShortBytes(tileHeight[i]);
                tileOffsetX[i] = GameUtil.reverseShortBytes(tileOffsetX[i]);
                tileOffsetY[i] = GameUtil.reverseShortBytes(tileOffsetY[i]);
                tileBoundsWidth[i] = GameUtil.reverseShortBytes(tileBoundsWidth[i]);
                tileBoundsHeight[i] = GameUtil.reverseShortBytes(tileBoundsHeight[i]);
                tileAnchorX[i] = GameUtil.reverseShortBytes(tileAnchorX[i]);
                tileAnchorY[i] = GameUtil.reverseShortBytes(tileAnchorY[i]);
            }
        }

        int frameCount;

        // With no animations nothing further is read, and every animation and frame array stays
        // null.
        if (animCount > 0) {
            animBoundsWidth = new short[animCount];
            animBoundsHeight = new short[animCount];
            animAnchorX = new short[animCount];
            animAnchorY = new short[animCount];
            animFrameCounts = new byte[animCount];
            animRates = new byte[animCount];

            // Same column layout as the tiles: four short columns, then the frame-count and rate
            // byte columns.
            for (i = 0; i < animCount; i++) {
                animBoundsWidth[i] = in.readShort();
            }
            for (i = 0; i < animCount; i++) {
                animBoundsHeight[i] = in.readShort();
            }
            for (i = 0; i < animCount; i++) {
                animAnchorX[i] = in.readShort();
            }
            for (i = 0; i < animCount; i++) {
                animAnchorY[i] = in.readShort();
            }
            for (i = 0; i < animCount; i++) {
                animFrameCounts[i] = in.readByte();
            }
            for (i = 0; i < animCount; i++) {
                animRates[i] = in.readByte();
            }

            // animFrameCounts and animRates are single bytes, so they need no swapping.
            if (needsSwap) {
                for (i = 0; i < animCount; i++) {
                    animBoundsWidth[i] = GameUtil.reverseShortBytes(animBoundsWidth[i]);
                    animBoundsHeight[i] = GameUtil.reverseShortBytes(animBoundsHeight[i]);
                    animAnchorX[i] = GameUtil.reverseShortBytes(animAnchorX[i]);
                    animAnchorY[i] = GameUtil.reverseShortBytes(animAnchorY[i]);
                }
            }

            frameIndices = new short[animCount][];
            frameDrawFlags = new byte[animCount][];
            frameOffsetX = new byte[animCount][];
            frameOffsetY = new byte[animCount][];

            short rawIndex = 0;

            for (i = 0; i < animCount; i++) {
                // Each animation's frame count comes from animFrameCounts. The four frame
                // columns for that animation follow back to back, before the next animation's.
                frameCount = animFrameCounts[i];

                frameIndices[i] = new short[frameCount];
                frameDrawFlags[i] = new byte[frameCount];
                frameOffsetX[i] = new byte[frameCount];
                frameOffsetY[i] = new byte[frameCount];

                for (j = 0; j < frameCount; j++) {
                    // Frame indices are unsigned (0 to 255), while frameDrawFlags, frameOffsetX and
                    // frameOffsetY keep their sign.
                    rawIndex = (short) in.readByte();
                    // Example: a stored byte 0xC8 is read as -56 and masked to 200.
                    frameIndices[i][j] = (short) (rawIndex & 0xff);
                }
                for (j = 0; j < frameCount; j++) {
                    frameDrawFlags[i][j] = in.readByte();
                }
                for (j = 0; j < frameCount; j++) {
                    frameOffsetX[i][j] = in.readByte();
                }
                for (j = 0; j < frameCount; j++) {
                    frameOffsetY[i][j] = in.readByte();
                }
            }
        }
    }
}
