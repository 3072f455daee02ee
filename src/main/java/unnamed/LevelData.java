package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parses a level block. It starts with four header bytes, the last of which selects the byte
 * order. Then come two counts, each read as an unsigned byte (0 to 255). Each field is stored as a
 * whole column for all entries before the next field begins.
 */
public final class LevelData {
    public short[] tileX;
    public short[] tileY;
    public short[] tileWidth;
    public short[] tileHeight;
    public short[] tileFrames;
    public short[] tileSpeeds;
    public short[] tileFlags;
    public short[] tileTimers;
    public short[] tileColors;
    public short[] tileKinds;
    public short[] animTiles;
    public short[] animSpeeds;
    public short[] animStarts;
    public short[] animEnds;
    public byte[] animDurations;
    public byte[] animCounts;
    public short[][] frameIndices;
    public byte[][] frameLeft;
    public byte[][] frameTop;
    public byte[][] frameFlags;
    private short tileCount;
    public short animCount;

    public LevelData(DataInputStream in) throws IOException {
        in.readByte();
        in.readByte();
        in.readByte();
        int endian = in.readByte();
        // A zero order byte means the shorts are stored in the reverse of DataInputStream's
        // big-endian order. They are read as-is first and swapped after all tile columns are read.
        boolean needsSwap = (endian == 0);

        tileCount = (short) in.readByte();
        animCount = (short) in.readByte();

        // readByte is signed, so masking restores values above 127; for example, -1 becomes 255.
        if (tileCount < 0) tileCount &= 0xff;
        if (animCount < 0) animCount &= 0xff;

        tileX = new short[tileCount];
        tileY = new short[tileCount];
        tileWidth = new short[tileCount];
        tileHeight = new short[tileCount];
        tileFrames = new short[tileCount];
        tileSpeeds = new short[tileCount];
        tileFlags = new short[tileCount];
        tileTimers = new short[tileCount];
        tileColors = new short[tileCount];
        tileKinds = new short[tileCount];

        int i, j;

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
            tileFrames[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileSpeeds[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileFlags[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileTimers[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileColors[i] = in.readShort();
        }
        for (i = 0; i < tileCount; i++) {
            tileKinds[i] = in.readShort();
        }

        if (needsSwap) {
            for (i = 0; i < tileCount; i++) {
                tileX[i] = GameUtil.reverseShortBytes(tileX[i]);
                tileY[i] = GameUtil.reverseShortBytes(tileY[i]);
                tileWidth[i] = GameUtil.reverseShortBytes(tileWidth[i]);
                tileHeight[i] = GameUtil.reverseShortBytes(tileHeight[i]);
                tileFrames[i] = GameUtil.reverseShortBytes(tileFrames[i]);
                tileSpeeds[i] = GameUtil.reverseShortBytes(tileSpeeds[i]);
                tileFlags[i] = GameUtil.reverseShortBytes(tileFlags[i]);
                tileTimers[i] = GameUtil.reverseShortBytes(tileTimers[i]);
                tileColors[i] = GameUtil.reverseShortBytes(tileColors[i]);
                tileKinds[i] = GameUtil.reverseShortBytes(tileKinds[i]);
            }
        }

        int frameCount;

        // With no animations, every animation array stays null.
        if (animCount > 0) {
            animTiles = new short[animCount];
            animSpeeds = new short[animCount];
            animStarts = new short[animCount];
            animEnds = new short[animCount];
            animDurations = new byte[animCount];
            animCounts = new byte[animCount];

            for (i = 0; i < animCount; i++) {
                animTiles[i] = in.readShort();
            }
            for (i = 0; i < animCount; i++) {
                animSpeeds[i] = in.readShort();
            }
            for (i = 0; i < animCount; i++) {
                animStarts[i] = in.readShort();
            }
            for (i = 0; i < animCount; i++) {
                animEnds[i] = in.readShort();
            }
            for (i = 0; i < animCount; i++) {
                animDurations[i] = in.readByte();
            }
            for (i = 0; i < animCount; i++) {
                animCounts[i] = in.readByte();
            }

            // Durations and counts are single bytes, so they need no swapping.
            if (needsSwap) {
                for (i = 0; i < animCount; i++) {
                    animTiles[i] = GameUtil.reverseShortBytes(animTiles[i]);
                    animSpeeds[i] = GameUtil.reverseShortBytes(animSpeeds[i]);
                    animStarts[i] = GameUtil.reverseShortBytes(animStarts[i]);
                    animEnds[i] = GameUtil.reverseShortBytes(animEnds[i]);
                }
            }

            frameIndices = new short[animCount][];
            frameLeft = new byte[animCount][];
            frameTop = new byte[animCount][];
            frameFlags = new byte[animCount][];

            short rawIndex = 0;

            for (i = 0; i < animCount; i++) {
                // Each animation's frame count comes from its duration byte. The four frame
                // columns for that animation follow back to back, before the next animation's.
                frameCount = animDurations[i];

                frameIndices[i] = new short[frameCount];
                frameLeft[i] = new byte[frameCount];
                frameTop[i] = new byte[frameCount];
                frameFlags[i] = new byte[frameCount];

                for (j = 0; j < frameCount; j++) {
                    // Frame indices are unsigned (0 to 255), while left, top and flags keep their
                    // sign.
                    rawIndex = (short) in.readByte();
                    frameIndices[i][j] = (short) (rawIndex & 0xff);
                }
                for (j = 0; j < frameCount; j++) {
                    frameLeft[i][j] = in.readByte();
                }
                for (j = 0; j < frameCount; j++) {
                    frameTop[i][j] = in.readByte();
                }
                for (j = 0; j < frameCount; j++) {
                    frameFlags[i][j] = in.readByte();
                }
            }
        }
    }
}
