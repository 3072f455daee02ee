/*
 * Draws text with a bitmap font and serves localized strings loaded from packed resources.
 * parseHeader turns raw font bytes into an Object[] font record, and setFontState copies that
 * record's tables into static fields that lookupGlyph, getCharAdvance, measureWidth, wrapText and
 * the drawing methods read; glyphs are drawn through the CanvasPainter given to setGraphics.
 * loadFont reads a text-pack header into per-page and per-block tables, loadTextBlock pulls a
 * block's string offsets and bytes into a shared buffer, and getText points a CompactString into
 * that buffer. setMidlet must come before loadFont, and a block must be resident before getText
 * reads from it. Changing page with setCurrentPage rereads page-specific blocks and, for encodings
 * above 1, the character map used for codes 128 to 255.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
    /**
     * Anchor bits tested by drawTextLine and drawWrappedText; in drawTextLine FLAG_END shifts a
     * line back by its full width and FLAG_LEFT by half its width.
     */
    static int FLAG_TOP = 16;
    static int FLAG_BOTTOM = 32;
    private static int FLAG_VCENTER = 64;
    static int FLAG_LEFT = 1;
    static int FLAG_RIGHT = 2;
    static int FLAG_HCENTER = 4;
    static int FLAG_END = 8;
    private static String message = null;
    private static Object fontState;
    private static Object fontImage;
    /**
     * Header bytes of the active font: index 2 feeds getAscent and, with 3 and 4, the line
     * spacing; 5 is the fallback advance for missing glyphs, 6 the spacing added to each advance,
     * 7 the drawRegion transform, 8 and 9 the character and line directions (1, 2, 4 or 8), 10
     * style bits, and 11 the page encoding the upper half of charIndexMap was built for.
     */
    private static byte[] fontHeader;
    /**
     * 256 entries from character code to a position in glyphIndexTable; codes 0 to 127 are filled
     * by parseHeader and 128 to 255 by buildCharIndex through charMap.
     */
    private static short[] charIndexMap;
    private static short[] charCodeTable;
    /**
     * Offset of each glyph in glyphData, in charCodeTable order, with a final -1 entry that any
     * failed search lands on.
     */
    private static short[] glyphIndexTable;
    /**
     * Per glyph: one advance byte, one rectangle count, then six bytes per rectangle (source x,
     * source y, signed x and y offsets, width, height).
     */
    private static byte[] glyphData;
    private static short[] charMap;
    private static short[] lineBreaks;
    /**
     * One buffer per buffer index, shared by every block mapped to that index; loadedBlocks says
     * which block currently fills it.
     */
    private static byte[][] textBuffers;
    /**
     * String start offsets for the block held in each buffer, string count plus one entries so the
     * last marks the end of the last string.
     */
    private static short[][] stringOffsets;
    private static byte[] blockBufferIndex;
    private static byte[] blockFlags;
    private static byte textFileMode;
    private static short[][] blockSizes;
    private static short[] stringCounts;
    private static short[] maxBlockSizes;
    private static short[] maxOffsetCounts;
    private static byte[] loadedBlocks;
    private static byte[] pageEncodings;
    /**
     * 24-bit mask read by loadFont; bit i set means encoding i has its own 128-character table in
     * the charmap resource.
     */
    private static int charMapFlags;
    static String[] pageNames;
    private static byte[] pageStyles;
    private static byte currentPage = 0;
    private static int[] cursorPos = new int[2];
    private static int[] charOffsets = new int[4];
    private static byte[] readBuffer = new byte[2];
    private static CanvasPainter graphics;
    /**
     * Set only while setCurrentPage refreshes blocks, forcing loadTextBlock to reread blocks
     * already resident.
     */
    private static boolean reloading = false;
    static MIDlet midlet;
    private static String resourcePrefix = "";

    /**
     * Builds the record consumed by setFontState: index 0 the image, 1 the 12-byte header, 2 the
     * sorted character codes, 3 the 256-entry code index, 4 the glyph offsets with sentinel, 5 the
     * glyph bytes, 6 null, 7 an Integer. Byte 0 of rawData holds style bits, bytes 1 to 7 header
     * fields, and the tables start at byte 8.
     */
    public static Object parseHeader(ImageSource image, byte[] rawData) {
        byte firstByte = rawData[0];
        // Bit 7 marks a rectangle font and bit 6 a mirrored one; they become header[10] values 2
        // or 1, with bit 7 added when mirrored.
        boolean rectFont = (firstByte & 128) != 0;
        boolean mirrored = (firstByte & 64) != 0;
        if (rectFont) {
            // rectangle fonts are not supported; the message is built but not reported
            String dummyError = (String) null + "loadFontChunk::detected rectangle font but support disabled, use SDKConfig to enable";
        }

        byte[] headerCopy = new byte[12];
        // Raw bytes 1 to 7 become header[0..6]; raw byte 7 is not copied since reading resumes at
        // 8.
        System.arraycopy(rawData, 1, headerCopy, 0, 7);
        int idx = 8;
        headerCopy[7] = 0; // orientation flags
        headerCopy[8] = headerCopy[0]; // text direction
        headerCopy[9] = headerCopy[1]; // line direction
        headerCopy[10] = rectFont ? (byte) 2 : (byte) 1;
        if (mirrored) {
            headerCopy[10] = (byte) (headerCopy[10] | 0xFFFFFF80); // flag bit extends sign to all upper bits
        }

        short codeCount = readShort(rawData, idx);
        idx += 2;
        short dataSize = readShort(rawData, idx);
        idx += 2;

        short[] codeTable = new short[codeCount];
        for (int i = 0; i < codeCount; i++) {
            codeTable[i] = readShort(rawData, idx);
            idx += 2;
        }

        short[] index = new short[codeCount + 1]; // +1 for sentinel
        for (int i = 0; i < codeCount; i++) {
            index[i] = readShort(rawData, idx);
            idx += 2;
        }
        index[codeCount] = -1; // sentinel

        // initialize glyph data buffer
        int totalSize = (codeCount << 1) + dataSize * 6;
        // Two bytes per code (advance and rectangle count) plus six per rectangle, so dataSize
        // counts rectangles; for example 10 codes and 25 rectangles give 20 + 150 = 170 bytes.
        byte[] glyphSection = new byte[totalSize];
        System.arraycopy(rawData, idx, glyphSection, 0, totalSize);

        // build lookup table
        short[] lookupTable = new short[256];
        // Only codes 0 to 127 are indexed here; an absent code gets codeCount from binarySearch,
        // which selects the -1 sentinel in the glyph offsets.
        for (short c = 0; c < 128; c++) {
            lookupTable[c] = (short) binarySearch(codeTable, c, 0, codeCount - 1);
        }

        // Marks the index as built for encoding 1, so setFontState rebuilds the upper half when
        // the current page uses an encoding above 1.
        headerCopy[11] = 1;

        Object[] temp = new Object[]{headerCopy, codeTable, lookupTable, index, glyphSection, null};

        Object[] fontInfo = new Object[]{image, temp[0], temp[1], temp[2], temp[3], temp[4], temp[5], new Integer(-1)};

        return fontInfo;
    }

    /**
     * Every font field is cleared before assignment, so a null argument leaves them all null.
     */
    public static void setFontState(Object fontInfo) {
        fontState = null;
        fontHeader = null;
        fontImage = null;
        charCodeTable = null;
        charIndexMap = null;
        glyphIndexTable = null;
        glyphData = null;

        if (fontInfo != null) {
            // set header
            fontHeader = (byte[]) ((Object[]) fontInfo)[1];
            fontImage = ((Object[]) fontInfo)[0];
            ((Integer) ((Object[]) fontInfo)[7]).intValue();
            charCodeTable = (short[]) ((Object[]) fontInfo)[2];
            charIndexMap = (short[]) ((Object[]) fontInfo)[3];
            glyphIndexTable = (short[]) ((Object[]) fontInfo)[4];
            glyphData = (byte[]) ((Object[]) fontInfo)[5];

            // check if character index needs rebuilding
            if (pageEncodings != null) {
                // buildCharIndex writes into this record's own header and index arrays, so the
                // rebuild stays with the font and is skipped the next time the same encoding is
                // current.
                if (fontHeader[11] != pageEncodings[currentPage] && pageEncodings[currentPage] > 1) {
                    buildCharIndex();
                }
            }
        }

        fontState = fontInfo;
    }

    public static Object getFontState() {
        return fontState;
    }

    public static int getAscent() {
        return fontHeader[2];
    }

    public static int getLineSpacing() {
        // Example: header bytes 3, 4 and 2 of 10, 3 and 1 give 14; bytes 3 and 4 are read
        // unsigned, byte 2 signed.
        return (fontHeader[3] & 0xFF) + (fontHeader[4] & 0xFF) + fontHeader[2];
    }

    public static void drawText(CompactString text, int x, int y, int anchor) {
        drawTextLine(text, 0, text.size(), x, y, anchor);
    }

    /**
     * Moves the cursor dir pixels along the character direction in header[8]: 1 adds to x, 4
     * subtracts from x, 2 adds to y, 8 subtracts from y; any other value leaves it.
     */
    private static void advanceCursor(int[] cursor, int dir) {
        if (fontHeader[8] == 1) {
            cursor[0] += dir;
        } else if (fontHeader[8] == 4) {
            cursor[0] -= dir;
        } else if (fontHeader[8] == 2) {
            cursor[1] += dir;
        } else if (fontHeader[8] == 8) {
            cursor[1] -= dir;
        }
    }

    /**
     * Draws length characters from srcOffset as one line at the anchored point. Each glyph's
     * rectangles are cut from the font image and placed relative to the cursor, which then moves
     * by the glyph's advance; characters without a glyph draw a green box with a red cross, except
     * space, and still advance.
     */
    private static void drawTextLine(CompactString text, int srcOffset, int length, int x, int y, int anchor) {
        int ascent = (fontHeader[3] & 0xFF);
        int lineSpacing = getLineSpacing();
        byte direction = fontHeader[8]; // same as colAdv
        byte lineDir = fontHeader[9]; // same as lineAdv

        boolean flipX = ((fontHeader[10] & 2) != 0);

        int anchorOffsetX = 0;
        int anchorOffsetY = 0;

        // Shifts are computed along the text first; example: a 40-pixel line with FLAG_END and
        // direction 1 starts 40 pixels before x.
        if ((anchor & FLAG_END) != 0) {
            anchorOffsetX = (0 - measureWidth(text, srcOffset, length));
        } else if ((anchor & FLAG_LEFT) != 0) {
            anchorOffsetX = (0 - (measureWidth(text, srcOffset, length) >> 1));
        }

        // Vertical shifts use header[3] for FLAG_VCENTER and the full line spacing for
        // FLAG_BOTTOM.
        if ((anchor & FLAG_VCENTER) != 0) {
            anchorOffsetY = (0 - ascent);
        } else if ((anchor & FLAG_BOTTOM) != 0) {
            anchorOffsetY = (0 - lineSpacing);
        }

        // align text anchor to a corner so we can use uniform math to get glyph position
        if (direction == 1) {
            x += anchorOffsetX;
            y += anchorOffsetY;
        } else if (direction == 4) {
            x -= anchorOffsetX;
            y -= anchorOffsetY;
        } else if (direction == 2) {
            x -= anchorOffsetY;
            y += anchorOffsetX;
        } else if (direction == 8) {
            x -= anchorOffsetY;
            y -= anchorOffsetX;
        }

        cursorPos[0] = x;
        cursorPos[1] = y;

        int fontEncoding = text.getEncoding();
        short ch;

        // Masks index charOffsets: 0 the glyph's left offset, 1 its top offset, 2 and 3 the
        // mirrored counterparts. For horizontal directions the x mask comes from the direction, so
        // 1 gives 0 and 4 gives 2; for vertical directions it comes from the line direction, and
        // the y mask is chosen the same way with the roles swapped.
        byte flipXMask = (byte) ((direction & 5) != 0 ? ((direction & 4) >> 1) : (((lineDir & 1) << 1) + ((~lineDir & 2) >> 1)));
        byte flipYMask = (byte) ((direction & 10) != 0 ? ((direction & 8) >> 2) : ((lineDir & 2) + (~lineDir & 1)));
        short glyph;
        // The colour is saved because missing-glyph boxes change it, and restored after the loop.
        int oldColor = graphics.graphics.getColor();

        int adv;

        for (int i = srcOffset; i < (srcOffset + length); ++i) {
            // skip soft hyphens unless they end the line
            if ((ch = text.rawAt(i)) == 0x00AD && i != (srcOffset + length - 1)) {
                continue;
            }

            // A glyph of -1 means the font has no entry for the character; getCharAdvance then
            // uses the fallback width from header[5].
            adv = getCharAdvance((glyph = lookupGlyph(ch, fontEncoding)));

            if (glyph == -1) {
                if (ch != 32) {
                    graphics.setColor(0x00FF00);
                    graphics.fillRect(cursorPos[0], cursorPos[1], adv, lineSpacing);
                    graphics.setColor(0xFF0000);
                    graphics.drawLine(cursorPos[0], cursorPos[1], cursorPos[0] + adv, cursorPos[1] + lineSpacing);
                    graphics.drawLine(cursorPos[0], cursorPos[1] + lineSpacing, cursorPos[0] + adv, cursorPos[1]);
                }
                advanceCursor(cursorPos, adv);
                continue;
            }

            short glyphOffset = (short) (glyph + 1); // skip adv
            int vertices = glyphData[glyphOffset++] & 0xFF;

            for (int j = 0; j < vertices; j++) {
                // get source position on tile
                if (flipX) {
                    continue;
                }

                int srcX = (int) glyphData[glyphOffset++] & 0xFF;
                int srcY = (int) glyphData[glyphOffset++] & 0xFF;
                byte glyphX = glyphData[glyphOffset++];
                byte glyphY = glyphData[glyphOffset++];
                int width = (int) glyphData[glyphOffset++] & 0xFF;
                int height = (int) glyphData[glyphOffset++] & 0xFF;

                // setup unflipped offsets left/right/top/bottom
                charOffsets[0] = glyphX;
                // Example: with ascent 10 and a rectangle at offset (1, 2) sized 5 by 7, the four
                // offsets are 1, -8, -6 and 1.
                charOffsets[1] = glyphY - ascent;
                charOffsets[2] = -glyphX - width;
                charOffsets[3] = ascent - glyphY - height;

                // account for text direction
                int glyphPosX = cursorPos[0] + charOffsets[flipXMask];
                int glyphPosY = cursorPos[1] + charOffsets[flipYMask];

                graphics.drawRegion(((ImageSource) fontImage), srcX, srcY, width, height, fontHeader[7], glyphPosX, glyphPosY, 0);
            }

            advanceCursor(cursorPos, adv);
        }

        graphics.setColor(oldColor);
    }

    public static void drawWrappedText(CompactString text, short[] breaks, int lineStart, int lineCount, int x, int y, int anchor) {
        // get start positions
        int lineSpacing = getLineSpacing();
        // Per-line x and y steps, set from the line direction in header[9] below; the block shift
        // goes against that direction, and values other than 1, 4 or 2 make lines step toward
        // smaller y.
        int baseHAdv = 0;
        int startVAdv = 0;
        int startAnchorX = 0;

        // shift the block by its height for centered or bottom anchors
        if ((anchor & FLAG_RIGHT) != 0) {
            // Block height is lines times spacing minus header[2]; example: 3 lines of spacing 14
            // with header[2] of 1 give 41, halved to 20 for FLAG_RIGHT.
            startAnchorX = ((((breaks[0] * lineSpacing) - fontHeader[2])) >> 1);
            // The flag is cleared so drawTextLine, which also tests FLAG_BOTTOM, does not shift
            // each line a second time.
            anchor ^= FLAG_RIGHT;
        } else if ((anchor & FLAG_BOTTOM) != 0) {
            startAnchorX = ((breaks[0] * lineSpacing) - fontHeader[2]);
            anchor ^= FLAG_BOTTOM;
        }

        // each line is positioned from its top
        anchor |= FLAG_TOP;

        // setup line advances
        if (fontHeader[9] == 1) {
            x -= startAnchorX;
            baseHAdv = lineSpacing;
        } else if (fontHeader[9] == 4) {
            x += startAnchorX;
            baseHAdv = -lineSpacing;
        } else if (fontHeader[9] == 2) {
            y -= startAnchorX;
            startVAdv = lineSpacing;
        } else {
            y += startAnchorX;
            startVAdv = -lineSpacing;
        }

        // wrapText stores the wrap character just after the final end offset.
        short wrapCharacter = breaks[2 + (breaks[0] & 0xFFFF)];

        // draw lines
        for (int i = lineStart; i < lineStart + lineCount; ++i) {
            int start = ((int) breaks[i]) & 0xFFFF;
            int length = ((int) breaks[i + 1]) & 0xFFFF;
            length -= start;

            // drop a trailing wrap character or space
            short lastChar = text.rawAt((((int) breaks[i + 1]) & 0xFFFF) - 1);
            if (lastChar == wrapCharacter || lastChar == 0x0020) {
                --length;
            }

            // draw the line
            drawTextLine(text, start, length, x, y, anchor);

            // move by line height
            x += baseHAdv;
            y += startVAdv;
        }
    }

    /**
     * Example: spacing 1 in header[6] and an advance byte of 6 give 7.
     */
    private static int getCharAdvance(short glyph) {
        int width = fontHeader[6] & 0xFF;
        if (glyph == -1) {
            return width +
                    (fontHeader[5] & 0xFF);
        } else {
            return width +
                    (glyphData[((int) glyph) & 0xFFFF] & 0xFF);
        }
    }

    /**
     * Encoding 0 marks two-byte Unicode text, so the code is searched directly in charCodeTable.
     * Other encodings go through the 256-entry charIndexMap; codes 128 and up resolve only when
     * the string's encoding matches the current page, whose charmap built the upper half.
     */
    private static short lookupGlyph(short ch, int fontEncoding) {
        if (fontEncoding == 0) {
            return glyphIndexTable[binarySearch(charCodeTable, ch, 0, charCodeTable.length - 1)];
        } else if (ch >= 128) {
            if (fontEncoding != pageEncodings[currentPage]) {
                return -1;
            }
        }

        return glyphIndexTable[((int) charIndexMap[ch]) & 0xFFFF];
    }

    /**
     * Greedy wrap: advances are summed per line and, when a line would exceed lineWidth, it breaks
     * after the last space or soft hyphen, or before the current character if none was seen;
     * wrapChar always ends a line after itself. A caller-supplied array is never grown and needs
     * at least line count plus three entries; passing null uses a shared buffer grown by 50 and
     * returns a trimmed copy.
     */
    public static short[] wrapText(CompactString text, short[] breakArr, int lineWidth, short wrapChar) {
        boolean internal = false;
        int textLength = text.size();

        if (breakArr == null) {
            internal = true;

            if (lineBreaks == null) {
                lineBreaks = new short[50];
            }

            breakArr = lineBreaks;
        }

        int fontEncoding = text.getEncoding();
        short ch;
        int adv;
        int lineLength = 0;
        int widthSinceBreak = 0;
        int breakPos = -1;
        breakArr[1] = 0;
        int slot = 2, pos = -1;

        while ((++pos) < textLength) {
            ch = text.rawAt(pos);

            if ((slot + 3) >= breakArr.length && internal) {
                lineBreaks = new short[breakArr.length + 50];
                System.arraycopy(breakArr, 0, lineBreaks, 0, breakArr.length);
                breakArr = lineBreaks;
            }

            if (ch == wrapChar) {
                breakArr[slot++] = (short) (pos + 1);
                lineLength = widthSinceBreak = 0;
                breakPos = -1;
                continue;
            }

            adv = getCharAdvance(lookupGlyph(ch, fontEncoding));

            lineLength += adv;
            widthSinceBreak += adv;

            // Example with lineWidth 20 and advances of 6: in "ab cd" the space sets breakPos 2;
            // "c" brings the total to 24, so a break at 3 is stored and the new line carries c's 6
            // pixels, ending as {2, 0, 3, 5, wrapChar}.
            if (lineLength > lineWidth) {
                if (breakPos == -1) {
                    breakArr[slot++] = (short) pos;
                    // No break point: the current character starts the next line, so the new
                    // line's width is its own advance.
                    lineLength = adv;
                    widthSinceBreak = 0;
                } else {
                    breakArr[slot++] = (short) (breakPos + 1);

                    if (ch == 0x0020 || ch == 0x00AD) {
                        breakPos = pos;
                    } else {
                        breakPos = -1;
                    }

                    // Width since the break point, current character included, moves to the new
                    // line.
                    lineLength = widthSinceBreak;
                    widthSinceBreak = 0;
                }
            } else if (ch == 0x0020 || ch == 0x00AD) {
                breakPos = pos;
                widthSinceBreak = 0;
            }
        }

        breakArr[0] = (short) (slot - 1);
        breakArr[slot] = (short) textLength;
        breakArr[slot + 1] = wrapChar;

        // The copy keeps the returned array apart from the shared buffer, which the next call with
        // a null array overwrites.
        if (internal) {
            short[] temp = new short[slot + 2];
            System.arraycopy(breakArr, 0, temp, 0, temp.length);
            breakArr = temp;
        }

        return breakArr;
    }

    public static int getTextWidth(CompactString text) {
        return measureWidth(text, 0, text.size());
    }

    /**
     * Every character in the range counts, soft hyphens included, though drawTextLine draws a soft
     * hyphen only when it is last.
     */
    private static int measureWidth(CompactString text, int start, int length) {
        int width = 0;
        int fontEncoding = text.getEncoding();
        for (int i = start; i < (start + length); ++i) {
            width += getCharAdvance(lookupGlyph(text.rawAt(i), fontEncoding));
        }

        return width;
    }

    /**
     * Each buffer holds one text block at a time; loadedBlocks records which block index is
     * resident.
     */
    private static boolean isBlockLoaded(int index) {
        byte bufferIndex = blockBufferIndex[index];
        if (textBuffers[bufferIndex] == null || loadedBlocks[bufferIndex] != index) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Makes block index resident in its buffer and returns its string count. In mode 0 each page
     * has one resource named t_ plus the page name, holding blocks in order as (count + 1)
     * two-byte offsets followed by the block bytes; in mode 1 each block has its own resource with
     * the index appended. On IOException reading stops and the count is still returned.
     */
    public static int loadTextBlock(int index) {
        if (isBlockLoaded(index) && !reloading) {
            return stringCounts[index];
        }

        InputStream fontStream = null;
        try {
            // Blocks with flag 0x40 always come from page 0's resource, so they are shared by all
            // pages.
            byte pageIndex = (blockFlags[index] & 0x40) == 0 ? currentPage : 0;

            if (textFileMode == 0) {
                fontStream = midlet.getClass().getResourceAsStream("/" + resourcePrefix + "t_" + pageNames[pageIndex]);
                // Skips blocks 1 to index-1 stored in this resource: page 0's holds every block,
                // other pages' only those without flag 0x40. Example: 4 strings and 100 bytes skip
                // 10 + 100 = 110 bytes.
                for (int i = 1; i < index; ++i) {
                    if (!((blockFlags[i] & 0x40) == 0 || pageIndex == 0)) {
                        continue;
                    }

                    fontStream.skip(((stringCounts[i] + 1) << 1) + (((int) blockSizes[pageIndex][i]) & 0xFFFF));
                }
            } else if (textFileMode == 1) {
                fontStream = midlet.getClass().getResourceAsStream("/" + resourcePrefix + "t_" + pageNames[pageIndex] + index);
            }

            byte bufferIndex = blockBufferIndex[index];

            // create small working buffers
            if (stringOffsets[bufferIndex] == null) {
                // Sized by loadFont to the largest block sharing this buffer index, so it is
                // created once and reused.
                stringOffsets[bufferIndex] = new short[maxOffsetCounts[bufferIndex]];
            }

            // read string offsets
            for (int i = 0; i < (stringCounts[index] + 1); ++i) {
                readBuffer[0] = (byte) fontStream.read();
                readBuffer[1] = (byte) fontStream.read();
                stringOffsets[bufferIndex][i] = readShort(readBuffer, 0);
            }

            // create working buffers if necessary
            if (textBuffers[bufferIndex] == null) {
                textBuffers[bufferIndex] = new byte[((int) maxBlockSizes[bufferIndex]) & 0xFFFF];
            }

            fontStream.read(textBuffers[bufferIndex], 0, ((int) blockSizes[pageIndex][index]) & 0xFFFF);

            loadedBlocks[bufferIndex] = (byte) index;

            fontStream.close();
        } catch (IOException e) {
        }

        return stringCounts[index];
    }

    /**
     * Parses the text-pack header and returns the page count, or 0 when no MIDlet is set or the
     * version byte is not 1. Layout: version, file mode, three bytes of charMapFlags, block 0
     * string count, page count, last buffer index, last block index, then per page a 5-character
     * name, encoding, style and block 0's offsets, then block 0's bytes, then per block a flag
     * byte, string count and one size per page.
     */
    public static int loadFont(byte[] fontData) {
        // read simple header
        int idx = 0;

        if (midlet == null) {
            return 0;
        }

        int version = fontData[idx++];

        if (version != 1) {
            return 0;
        }

        textFileMode = fontData[idx++];
        charMapFlags = ((int) fontData[idx++] & 0xFF) << 16;
        charMapFlags |= ((int) fontData[idx++] & 0xFF) << 8;
        charMapFlags |= ((int) fontData[idx++] & 0xFF);
        short block0StringCount = readShort(fontData, idx);
        idx += 2;
        byte numPages = fontData[idx++];
        byte lastBuffer = fontData[idx++];
        byte lastBlock = fontData[idx++];

        int bufferCount = lastBuffer + 1;
        int blockCount = lastBlock + 1;

        // resize data structures
        pageEncodings = new byte[numPages];
        pageNames = new String[numPages];
        pageStyles = new byte[numPages];
        stringCounts = new short[blockCount];
        blockFlags = new byte[blockCount];
        blockBufferIndex = new byte[blockCount];
        blockSizes = new short[numPages][blockCount];
        maxBlockSizes = new short[blockCount];
        maxOffsetCounts = new short[blockCount];
        loadedBlocks = new byte[blockCount];
        textBuffers = new byte[bufferCount][];
        stringOffsets = new short[bufferCount][];

        // read in page data
        stringCounts[0] = block0StringCount;
        short count = (short) (block0StringCount + 1);
        for (int i = 0; i < numPages; ++i) {
            pageNames[i] = new String(fontData, idx, 5).trim();
            idx += 5;
            pageEncodings[i] = fontData[idx++];
            pageStyles[i] = fontData[idx++];

            // string offsets of the inline group
            if (block0StringCount > 0) {
                // Block 0 keeps each page's count + 1 offsets back to back in buffer 0, page i
                // starting at i * count.
                if (stringOffsets[0] == null) {
                    stringOffsets[0] = new short[numPages * count];
                }
                for (int j = 0; j < count; ++j) {
                    stringOffsets[0][(i * count) + j] = readShort(fontData, idx);
                    idx += 2;
                }
            }
        }

        // group 0 data is stored inline in the font data
        if (block0StringCount > 0) {
            // The final offset of the last page gives the total inline byte count.
            int block0DataSize = stringOffsets[0][count * numPages - 1];
            textBuffers[0] = new byte[block0DataSize];
            System.arraycopy(fontData, idx, textBuffers[0], 0, block0DataSize);
            idx += block0DataSize;
        }

        // setup block metrics
        for (int i = 1; i < blockCount; ++i) {
            // flags in the top two bits, buffer index in the lower six
            blockFlags[i] = (byte) (fontData[idx] & 0xC0);
            blockBufferIndex[i] = (byte) (fontData[idx] & 0x3F);
            ++idx;

            // read in the block's string count
            stringCounts[i] = readShort(fontData, idx);
            idx += 2;

            // resize string offset buffers if necessary
            if ((stringCounts[i] + 1) > (maxOffsetCounts[blockBufferIndex[i]])) {
                maxOffsetCounts[blockBufferIndex[i]] = (short) (stringCounts[i] + 1);
            }

            // read block sizes in for each page
            for (int page = 0; page < numPages; ++page) {
                blockSizes[page][i] = readShort(fontData, idx);
                // Both maxima track the largest block of any page per buffer index, so one
                // allocation in loadTextBlock fits every block that shares it.
                if (((int) blockSizes[page][i] & 0xFFFF) > (((int) maxBlockSizes[blockBufferIndex[i]]) & 0xFFFF)) {
                    maxBlockSizes[blockBufferIndex[i]] = blockSizes[page][i];
                }
                idx += 2;
            }
        }

        if (pageEncodings[currentPage] > 1) {
            loadCharMap(pageEncodings[currentPage]);
        }

        return numPages;
    }

    /**
     * Points string at text textId, numbered across all blocks in order. Example: block string
     * counts {3, 5} and textId 4 give block 1, local index 1. Only the resident buffer is read, so
     * the block must be loaded first; the length is in characters, halved for encoding 0 because
     * each character takes two bytes.
     */
    public static CompactString getText(int textId, CompactString string) {
        // find the block holding the string
        int block;
        for (block = 0; block < stringCounts.length; ++block) {
            textId -= stringCounts[block];
            if (textId < 0) {
                break;
            }
        }

        textId += stringCounts[block];

        if (string == null) {
            string = new CompactString();
        }

        byte bufferIndex = blockBufferIndex[block];
        string.bytes = textBuffers[bufferIndex];

        string.offset = ((int) stringOffsets[bufferIndex][textId]) & 0xFFFF;
        string.length = (short) ((((int) stringOffsets[bufferIndex][textId + 1]) & 0xFFFF) - ((int) stringOffsets[bufferIndex][textId]) & 0xFFFF);

        byte charEncoding = pageEncodings[currentPage];
        // Blocks with either top flag bit hold two-byte Unicode, marked as encoding 0.
        if ((blockFlags[block] & 0xFFFFFFC0) != 0) {
            charEncoding = 0;
        }

        if (charEncoding == 0) {
            string.length >>= 1;
        }

        string.encoding = charEncoding;

        return string;
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns true when page is current afterwards; an out-of-range page leaves the current page
     * unchanged.
     */
    public static boolean setCurrentPage(int page) {
        int old = currentPage;
        if (pageNames != null && page >= 0 && page < pageNames.length) {
            currentPage = (byte) page;
        }

        if (currentPage != old) {
            // reloading makes loadTextBlock read again even though isBlockLoaded reports the block
            // resident, so page-specific blocks are refreshed.
            reloading = true;

            // Only resident page-specific blocks are reread; shared blocks come from page 0's
            // resource and stay valid.
            for (int i = 1; i < blockBufferIndex.length; ++i) {
                if (isBlockLoaded(i) && (blockFlags[i] & 0x40) == 0) {
                    loadTextBlock(i);
                }
            }

            reloading = false;

            // reload character map if necessary
            if ((pageEncodings[currentPage] != pageEncodings[old]) && (pageEncodings[currentPage] > 1)) {
                loadCharMap(pageEncodings[currentPage]);
            }
        }

        return currentPage == page;
    }

    public static void setMidlet(MIDlet midlet) {
        BitmapFont.midlet = midlet;
    }

    public static void setGraphics(CanvasPainter g) {
        graphics = null;
        graphics = g;
    }

    /**
     * Big-endian: bytes 0x01 and 0x02 give 258.
     */
    static short readShort(byte[] buffer, int idx) {
        return (short)
                ((buffer[idx] & 0xFF) << 8 | (buffer[idx + 1] & 0xFF));
    }

    /**
     * charMap must be sorted by unsigned value for the search; a code found at position p becomes
     * 128 + p, and a missing one gives 256.
     */
    static short encodeChar(short ch) {
        return (short) (binarySearch(charMap, ch, 0, charMap.length - 1) + 128);
    }

    static short decodeChar(short enc) {
        return charMap[enc - 128];
    }

    /**
     * Searches start to end inclusive, comparing unsigned 16-bit values; returns the position, or
     * arr.length when absent, which on charCodeTable selects the -1 sentinel of glyphIndexTable.
     */
    private static int binarySearch(short[] arr, int ch, int start, int end) {
        int mid;
        while (start <= end) {
            mid = (start + (end)) >> 1;
            if (ch == (((int) arr[mid]) & 0xFFFF)) {
                return mid;
            } else if (ch < ((int) arr[mid] & 0xFFFF)) {
                end = mid - 1;
            } else {
                start = mid + 1;
            }
        }

        return arr.length;
    }

    private static void loadCharMap(byte encoding) {
        int offset = 0;
        // Each earlier page encoding with its bit set in charMapFlags owns a 256-byte (128-character)
        // block of the charmap file.
        for (int i = 1; i < encoding; ++i) {
            // Example: encoding 3 with bits 1 and 2 set gives offset 2, so 512 bytes are skipped.
            if ((charMapFlags & (1 << i)) != 0) {
                ++offset;
            }
        }

        if (charMap == null) {
            charMap = new short[128];
        }

        // open file load map
        try {
            InputStream input = midlet.getClass().getResourceAsStream("/" + resourcePrefix + "charmap");
            input.skip(offset << 8);
            for (int i = 0; i < charMap.length; ++i) {
                readBuffer[0] = (byte) input.read();
                readBuffer[1] = (byte) input.read();
                charMap[i] = readShort(readBuffer, 0);
            }

            input.close();
        } catch (IOException e) {
        }

        if (fontState != null) {
            // rebuild character index if necessary
            if ((fontHeader[10] & 4) == 0) {
                buildCharIndex();
            }
        }
    }

    private static void buildCharIndex() {
        // Upper codes are decoded to Unicode through charMap and searched in the font's codes;
        // header[11] is then stamped so setFontState can tell which encoding the index matches.
        for (short ch = 128; ch < 256; ++ch) {
            charIndexMap[ch] = (short) binarySearch(charCodeTable, decodeChar(ch), 0, charCodeTable.length - 1);
        }

        fontHeader[11] = pageEncodings[currentPage];
    }

    public static ImageSource createImage(int width, int height) {
        ImageSource image = new ImageSource();
        image.setImage(Image.createImage(width, height));
        return image;
    }

    /**
     * Image.createImage(byte[], int, int) decodes from offset 0, taking the third argument as the
     * byte count.
     */
    public static ImageSource createImageFromData(byte[] data, int orientation) {
        ImageSource image = new ImageSource();
        image.setImage(Image.createImage(data, 0, orientation));
        return image;
    }

    public static ImageSource loadImage(String imageName) throws IOException {
        ImageSource image = new ImageSource();
        image.setImage(Image.createImage(imageName));
        return image;
    }

    static CanvasPainter createGraphics() {
        return new CanvasPainter();
    }

    private BitmapFont() {
    }

    /**
     * Each step catches its own exceptions, so the loop is stopped and the MIDlet destroyed even
     * when the platform request fails.
     */
    public static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }

        try {
            SDKMIDlet.stopLoop();
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
