/*
 * Checks CompactString's argument joining, number appending and its one- or two-byte storage, and
 * that mixing the two widths gives two-byte text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Text held 1 byte per char (from a String, read-only) or 2 bytes per char (from a capacity, writable). */
public class CompactStringTest {

    private static CompactString wide(String s) {
        // Built from a capacity, so stored two bytes per char, with four chars to spare.
        return new CompactString(s.length() + 4).appendString(s);
    }

    @Test
    public void joinFillsArgumentSlotsAndKeepsEscapedBackslashes() {
        CompactString[] args = {new CompactString("one"), new CompactString("2"), null};
        // \1 takes argument 1 and \0 argument 0, and a doubled backslash leaves one, giving 9
        // chars; all-narrow parts keep encoding 1. A backslash before a non-digit stays as it is,
        // and a null argument no slot asks for does no harm.
        CompactString joined = new CompactString("a\\1b\\0c\\\\d").join(args);
        assertEquals("a2bonec\\d", joined.toString());
        assertEquals(1, joined.getEncoding());
        assertEquals(9, joined.size());
        assertEquals("x\\ay!", new CompactString("x\\ay\\1").join(new CompactString[] {null, new CompactString("!")}).toString());
    }

    @Test
    public void joinWithAWideArgumentGivesWideText() {
        CompactString joined = new CompactString("<\\0>").join(new CompactString[] {wide("ab")});
        assertEquals(0, joined.getEncoding());
        assertEquals("<ab>", joined.toString());
        assertEquals("[x]", wide("[\\0]").join(new CompactString[] {new CompactString("x")}).toString());
    }

    @Test
    public void appendIntWritesSignedDecimal() {
        CompactString s = new CompactString(40).appendString("n=");
        // Integer.MIN_VALUE comes out whole, sign and all; a string made from a String ignores
        // appends.
        s.appendInt(305).appendInt(0).appendInt(-7).appendInt(Integer.MIN_VALUE);
        assertEquals("n=3050-7-2147483648", s.toString());
        CompactString readOnly = new CompactString("n=");
        assertEquals("n=", readOnly.appendInt(5).appendString("x").toString());
    }

    @Test
    public void storageIsOneOrTwoBytesPerChar() {
        CompactString narrow = new CompactString("Hi");
        assertEquals(1, narrow.getEncoding());
        assertArrayEquals(new byte[] {'H', 'i'}, narrow.bytes);
        CompactString w = wide("Hi");
        assertEquals(0, w.getEncoding());
        // Wide storage puts the high byte first; only four bytes are compared because the capacity
        // leaves more after them.
        assertArrayEquals(new byte[] {0, 'H', 0, 'i'}, java.util.Arrays.copyOf(w.bytes, 4));
        assertEquals('i', w.charAt(1));
        CompactString both = narrow.concat(w);
        assertEquals(0, both.getEncoding());
        assertEquals("HiHi", both.toString());
        assertEquals(1, narrow.concat(narrow).getEncoding());
    }
}
