package unnamed;

/**
 * Compact string using either 2-byte or 1-byte character storage.
 *
 * Fields:
 *   bytes[] — raw character data
 *   offset  — start offset in bytes
 *   length  — number of characters
 *   encoding — high bit (0x80) set = writable buffer; low 7 bits: 0 = 2 bytes per char, otherwise 1 byte per char
 *   digits[] — private scratch buffer for integer conversion (appendInt)
 */
public final class CompactString {
    byte[] bytes;
    int offset;
    short length;
    byte encoding;   // bit 7: writable flag; bits 0-6: 0 = 2-byte, nonzero = 1-byte
    private byte[] digits;

    // Copy characters between encodings; returns the number of bytes written
    private static int copyChars(byte[] src, int srcOff, byte[] dst, int dstOff, short len, int srcEnc, int dstEnc) {
        // Calculate output byte length based on destination encoding
        int outLen = dstEnc == 0 ? len << 1 : len;

        // Same encoding, or 1-byte source into a 1-byte destination: plain copy
        if (srcEnc == dstEnc || (srcEnc == 1 && dstEnc != 0)) {
            System.arraycopy(src, srcOff, dst, dstOff, outLen);
        } else {
            // Widen each 1-byte char to 2 bytes, decoding values above 0x7F
            for (int i = srcOff; i < srcOff + len; i++) {
                // Masked to 0..255, since Java bytes are signed.
                short ch = (short) (src[i] & 0xFF);
                if (ch > 0x7F) {
                    ch = BitmapFont.decodeChar(ch);
                }
                dst[dstOff++] = (byte) (ch >> 8);
                dst[dstOff++] = (byte) ch;
            }
        }
        return outLen;
    }

    public CompactString() {
    }

    // From a Java String, one byte per character
    public CompactString(String str) {
        // Characters above 127 are stored in BitmapFont's encoded form, as appendString stores
        // them; charAt decodes them back.
        encoding = 1;
        offset = 0;
        length = (short) str.length();
        bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            short ch = (short) str.charAt(i);
            bytes[i] = (byte) (ch > 127 ? BitmapFont.encodeChar(ch) : ch);
        }
    }

    // Empty with capacity, 2-byte encoding, writable
    public CompactString(int capacity) {
        // -128 is 0x80: writable flag set, low bits 0, so 2 bytes per char.
        encoding = -128;
        bytes = new byte[capacity << 1];
        offset = 0;
        length = 0;
    }

    // Check writable flag (bit 7)
    private boolean isWritable() {
        return (encoding & 0xFFFFFF80) != 0;
    }

    // Append in place
    public final CompactString append(CompactString other) {
        // Read-only strings are returned unchanged rather than raising an error.
        if (!isWritable()) return this;

        byte destEnc = (byte)(encoding & 127);
        byte srcEnc = (byte)(other.encoding & 127);

        // Incompatible encodings: leave unchanged
        if (srcEnc != destEnc && srcEnc != 1 && destEnc != 0) return this;

        // Write after the current last character
        int dstOff = offset + (destEnc == 0 ? length << 1 : length);
        copyChars(other.bytes, other.offset, bytes, dstOff, other.length, srcEnc, destEnc);
        length += other.length;
        return this;
    }

    // Append Java String in place
    public final CompactString appendString(String str) {
        if (!isWritable()) return this;

        // Length grows before the chars are written; pos then indexes each new char.
        short start = length;
        length += str.length();

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            int pos = start + i;
            if (!isWritable()) continue;

            byte enc = (byte)(encoding & 127);
            short val = (short)ch;
            if (val > 127 && enc != 0) {
                // 1-byte storage holds characters above 127 in BitmapFont's encoded form; charAt
                // decodes them back.
                val = BitmapFont.encodeChar(val);
            }
            int dstOff = offset + (enc == 0 ? pos << 1 : pos);
            if (enc == 0) {
                bytes[dstOff++] = (byte)(val >> 8);
            }
            bytes[dstOff] = (byte) val;
        }
        return this;
    }

    // Append integer as ASCII digits (uses private digits[] buffer)
    public final CompactString appendInt(int value) {
        if (!isWritable()) return this;

        if (digits == null) {
            digits = new byte[11];
        }

        int start = 10;
        // Widened to long so negating Integer.MIN_VALUE does not overflow.
        long remaining = value;
        if (value < 0) {
            remaining = -remaining;
        }

        // Extract digits from least significant (index 10) to most (index 0)
        // Digits are ASCII '0'-'9' (0x30-0x39)
        for (int i = 10; i >= 0; i--) {
            // Example: 305 leaves digits "00000000305", and start ends at index 8.
            digits[i] = (byte)(remaining % 10L | 0x30L);
            remaining /= 10L;
            // start tracks the leftmost nonzero digit; for 0 it stays at 10, so one '0' is
            // written.
            if (digits[i] != 48) {  // '0'
                start = i;
            }
        }

        // Add minus sign if negative
        if (value < 0) {
            // Only 10 digits fit in an int, so index 0 is always zero and start is at least 1,
            // which leaves room for '-'.
            digits[--start] = 45;  // '-'
        }

        // Append from digits[start] to digits[10] (11 bytes max)
        short numChars = (short)(11 - start);
        byte enc = (byte)(encoding & 127);
        int dstOff = offset + (enc == 0 ? length << 1 : length);
        copyChars(digits, start, bytes, dstOff, numChars, 1, enc);
        length += numChars;
        return this;
    }

    // Char at index
    public final char charAt(int index) {
        short val = rawAt(index);
        // 1-byte values above 127 are decoded
        if (val > 127 && (encoding & 127) != 0) {
            // Reverses the encodeChar mapping applied when storing into 1-byte strings.
            return (char) BitmapFont.decodeChar(val);
        }
        return (char) val;
    }

    // Raw stored value at index
    final short rawAt(int index) {
        if ((encoding & 127) == 0) {
            // 2-byte encoding
            int pos = offset + (index << 1);
            return (short)((bytes[pos] & 0xFF) << 8 | bytes[pos + 1] & 0xFF);
        } else {
            // 1-byte encoding
            return (short)(bytes[offset + index] & 0xFF);
        }
    }

    // Format string with args: '\' followed by '0'-'Z' inserts an argument, "\\" keeps one backslash
    public final CompactString join(CompactString[] args) {
        byte destEnc = (byte)(encoding & 127);

        // Create result string in this string's encoding
        CompactString result = new CompactString();
        result.encoding = destEnc;
        result.offset = 0;

        // Calculate total added length from args
        int addedLen = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                // Each placeholder is 2 chars, so the estimate is arg length minus 2; this is only
                // a starting size, since the buffer grows later.
                addedLen += args[i].length - 2;
                byte argEnc = (byte)(args[i].encoding & 127);
                if (argEnc != result.encoding && argEnc != 1) {
                    // Mixing a 2-byte argument into 1-byte text promotes the whole result to
                    // 2-byte.
                    result.encoding = 0;  // promote to 2-byte
                }
            }
        }

        int resultLen = result.encoding == 0 ? 1 : 0;
        if (addedLen < 0) addedLen = 0;
        // The shift binds after the addition: (addedLen + length) << resultLen.
        result.bytes = new byte[addedLen + this.length << resultLen];

        // Parse format string
        int written = 0;
        int segStart = 0;
        short c = 0;
        int srcCharsPerChar = destEnc == 0 ? 1 : 0;

        for (int i = 0; i < this.length; i++) {
            // Read current char
            int pos = offset + (i << srcCharsPerChar);
            if (destEnc == 0) {
                c = (short)((bytes[pos] & 0xFF) << 8 | bytes[pos + 1] & 0xFF);
            } else {
                c = (short)(bytes[pos] & 0xFF);
            }

            if (c == 92) {  // backslash
                short segLen = (short)(i - segStart);

                // Grow result buffer for literal segment
                if (written + (segLen << resultLen) > result.bytes.length) {
                    byte[] newBuf = new byte[written + (segLen << resultLen)];
                    System.arraycopy(result.bytes, 0, newBuf, 0, written);
                    result.bytes = newBuf;
                }

                // Copy literal segment
                written += copyChars(bytes, offset + (segStart << srcCharsPerChar),
                                     result.bytes, written, segLen, destEnc, result.encoding);
                // Post-increment: segStart points at the backslash and i moves onto the next char.
                segStart = i++;

                if (i < this.length) {
                    // Read next char
                    int nextPos = pos + (1 << srcCharsPerChar);
                    short nextChar;
                    if (destEnc == 0) {
                        nextChar = (short)((bytes[nextPos] & 0xFF) << 8 | bytes[nextPos + 1] & 0xFF);
                    } else {
                        nextChar = (short)(bytes[nextPos] & 0xFF);
                    }

                    if (nextChar == 92) {
                        // Escaped backslash — keep one
                        segStart = i;
                    } else if (nextChar >= 48 && nextChar <= 90) {
                        // Format specifier '0'-'Z'
                        int argIdx = nextChar - 48;

                        // Grow buffer for arg
                        if (written + (args[argIdx].length << resultLen) > result.bytes.length) {
                            byte[] newBuf = new byte[written + (args[argIdx].length << resultLen)];
                            System.arraycopy(result.bytes, 0, newBuf, 0, written);
                            result.bytes = newBuf;
                        }

                        written += copyChars(args[argIdx].bytes, args[argIdx].offset,
                                             result.bytes, written, args[argIdx].length,
                                             (byte)(args[argIdx].encoding & 127), result.encoding);
                        // Skips past the specifier; an unrecognised char after the backslash
                        // leaves the backslash in the output.
                        segStart = i + 1;
                    }
                }
            }
        }

        // Copy remaining literal segment
        short remaining = (short)(length - segStart);
        if (written + (remaining << resultLen) > result.bytes.length) {
            byte[] newBuf = new byte[written + (remaining << resultLen)];
            System.arraycopy(result.bytes, 0, newBuf, 0, written);
            result.bytes = newBuf;
        }
        written += copyChars(bytes, offset + (segStart << srcCharsPerChar),
                             result.bytes, written, remaining, destEnc, result.encoding);

        // Trim if buffer larger than needed
        if (written < result.bytes.length) {
            byte[] trimmed = new byte[written];
            System.arraycopy(result.bytes, 0, trimmed, 0, written);
            result.bytes = trimmed;
        }

        // Convert length from bytes to chars
        result.length = (short)(written >> resultLen);
        return result;
    }

    // Concatenate into a new string
    public final CompactString concat(CompactString other) {
        byte destEnc = (byte)(encoding & 127);
        byte srcEnc = (byte)(other.encoding & 127);

        CompactString result = new CompactString();
        result.length = (short)(this.length + other.length);
        result.offset = 0;

        // Promotes to 2-byte unless the encodings match or the other side is 1-byte.
        if (destEnc != srcEnc && srcEnc != 1) {
            result.encoding = 0;
        } else {
            result.encoding = destEnc;
        }

        int bytesPerChar = result.encoding == 0 ? 1 : 0;
        result.bytes = new byte[result.length << bytesPerChar];

        // Copy this string's chars
        int copied = copyChars(bytes, offset, result.bytes, 0, length, destEnc, result.encoding);

        // Copy other's chars
        copyChars(other.bytes, other.offset, result.bytes, copied, other.length, srcEnc, result.encoding);

        return result;
    }

    // Convert to Java String
    public final String toString() {
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            sb.append(charAt(i));
        }
        return sb.toString();
    }

    // Deep copy (concat with empty)
    public final CompactString copy() {
        // Appending an empty string yields a new buffer that is always read-only.
        return concat(new CompactString(""));
    }

    // Length
    public final int size() {
        return length;
    }

    // Encoding (low 7 bits)
    public final int getEncoding() {
        return encoding & 127;
    }

    // Concat integer
    public final CompactString concatInt(int value) {
        CompactString temp = new CompactString(value + "");
        return concat(temp);
    }

    // Concat Java String
    public final CompactString concatString(String str) {
        CompactString temp = new CompactString(str);
        return concat(temp);
    }

    // Format with a single string argument
    public final CompactString formatSingle(String value) {
        CompactString arg = new CompactString(value);
        CompactString[] args = new CompactString[] { arg };
        return join(args);
    }

    // Set length (only if writable)
    public final void setLength(int newLength) {
        if (!isWritable()) return;
        // No bound check against capacity; the caller keeps newLength inside the buffer.
        length = (short) newLength;
    }
}
