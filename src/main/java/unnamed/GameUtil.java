package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil {

    public GameUtil() {
    }

    /**
     * Stack of 10 preallocated Rects with no bounds check: popping more than 10 times, or pushing
     * onto a full stack, throws ArrayIndexOutOfBoundsException.
     */
    public static Rect popSPool() {
        return sPool[--sPoolTop];
    }

    public static void pushSPool(Rect screen) {
        sPool[sPoolTop++] = screen;
    }

    /**
     * Linear blend from i to j as k goes from 0 to l; for example (0, 100, 1, 4) gives 25. l must
     * not be 0.
     */
    public static int interpolate(int i, int j, int k, int l) {
        return (i * (l - k) + j * k) / l;
    }

    public static void initialize() {
        GameUtil gameutil = new GameUtil();
        runtime = Runtime.getRuntime();
        for (int i = 0; i < 10; i++) {
            qPool[i] = new PooledObject();
        }
        for (int j = 0; j < 10; j++) {
            sPool[j] = new Rect();
        }
        startTime = System.currentTimeMillis();

        slotTable = new int[128];
        for(int i = 0; i < 128; i ++) {
            slotTable[i] = -1;
        }
    }

    public static final void closeInputStream(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception _ex) {
        }
    }

    public static final void closeOutputStream(OutputStream outputStream) {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Swaps the two bytes, so 0x1234 becomes 0x3412.
     */
    public static final short reverseShortBytes(short word0) {
        return (short) (word0 << 8 & 0xff00 | word0 >> 8 & 0xff);
    }

    public static final int clamp1000(int i) {
        if (i <= 0) {
            return 0;
        }
        if (i >= 1000) {
            return 1000;
        } else {
            return i;
        }
    }

    /**
     * Values use 16.16 fixed point. Negative values with a fraction round toward zero, so -1.5
     * (0xFFFE8000) gives -1 and not -2. An exact negative integer gives one more than its value,
     * so -65536 gives 0.
     */
    public static final int fixedToInt(int i) {
        if (i >= 0) {
            return i >> 16;
        } else {
            return (i >> 16) + 1;
        }
    }

    public static final int intToFixed(int i) {
        return i << 16;
    }

    /**
     * The product is taken in a long so it does not overflow before the shift; 2.0 * 3.0 = 131072
     * * 196608 >> 16 = 393216, which is 6.0.
     */
    public static final int fixedMultiply(int i, int j) {
        return (int) (((long) i * (long) j) >> 16);
    }

    /**
     * The dividend is widened to a long before shifting so high bits survive; j must be non-zero.
     */
    public static final int fixedDivide(int i, int j) {
        return (int) (((long) i << 16) / (long) j);
    }

    /**
     * Newton iteration starting from (x + 1.0) / 2, run for eight fixed steps; an input of 4.0
     * converges to about 2.0. A negative input can make j zero and cause a divide by zero.
     */
    public static final int fixedSqrt(int i) {
        int j = i + 65536 >> 1;
        j = j + fixedDivide(i, j) >> 1;
        j = j + fixedDivide(i, j) >> 1;
        j = j + fixedDivide(i, j) >> 1;
        j = j + fixedDivide(i, j) >> 1;
        j = j + fixedDivide(i, j) >> 1;
        j = j + fixedDivide(i, j) >> 1;
        j = j + fixedDivide(i, j) >> 1;
        j = j + fixedDivide(i, j) >> 1;
        return j;
    }

    public static final int fixedReciprocal(int i) {
        return fixedDivide(65536, i);
    }

    public static int fixedHypot(int i, int j) {
        // Sums the squares in a long so large components do not overflow, then takes the square
        // root with the same Newton steps as fixedSqrt.
        long l = ((long) i * (long) i) + ((long) j * (long) j) >> 16;
        long l1 = l + 65536L >> 1;
        long l2 = l << 16;
        for (int k = 0; k < 8; k++) {
            l1 = l1 + (l2 / l1) >> 1;
        }
        return (int) l1;
    }

    /**
     * Result is in [0, i). Integer.MIN_VALUE stays negative after negation, so in that one case
     * the result can be negative.
     */
    public static int randomInt(int i) {
        int j;
        if ((j = random.nextInt()) < 0) {
            return -j % i;
        } else {
            return j % i;
        }
    }

    public static void seedRandom(int i) {
        random.setSeed(i);
    }

    public static long freeMemory() {
        return runtime.freeMemory();
    }

    /**
     * Reads into the shared buffer, so a resource larger than the buffer is cut short. It also
     * clears loadedChunk because the buffer no longer holds a chunk file.
     */
    public static byte[] readResource(String s) throws IOException {
        InputStream inputStream = null;
        byte[] abyte0;
        try {
            loadedChunk = -1;
            inputStream = s.getClass().getResourceAsStream(s);
            int n = readToBuffer(inputStream);
            abyte0 = new byte[n];
            System.arraycopy(buffer, 0, abyte0, 0, n);
        } finally {
            closeInputStream(inputStream);
        }
        return abyte0;
    }

    /** Fills the shared buffer from the stream, whose read() may return fewer bytes per call. */
    private static int readToBuffer(InputStream in) throws IOException {
        int n = 0;
        int read;
        while (n < buffer.length && (read = in.read(buffer, n, buffer.length - n)) > 0) {
            n += read;
        }
        return n;
    }

    public static void ensureBuffer() {
        if (buffer == null || 125000 != buffer.length) {
            buffer = new byte[125000];
            loadedChunk = -1;
        }
    }

    /**
     * A chunk id packs a file number in the high bits and an entry index in the low 8 bits. After
     * a 24-byte header, each entry is a 16-byte record whose first int is the data offset. The
     * stream is left at that offset, and chunkSize holds the entry's length.
     */
    public static DataInputStream openChunkStream(int i) throws IOException {
        InputStream inputStream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        int k;
        try {
            int j = i >> 8;
            // The file stays cached in the shared buffer until a different file number or
            // readResource replaces it.
            if (j != loadedChunk) {
                String s = "/" + j + ".v";
                try {
                    inputStream = s.getClass().getResourceAsStream(s);
                    readToBuffer(inputStream);
                } finally {
                    closeInputStream(inputStream);
                }
                loadedChunk = j;
            }
            bytearrayinputstream = new ByteArrayInputStream(buffer);
            datainputstream = new DataInputStream(bytearrayinputstream);
            datainputstream.readInt();
            datainputstream.readInt();
            datainputstream.readInt();
            datainputstream.readInt();
            datainputstream.readInt();
            datainputstream.readInt();
            k = i & 255;
            datainputstream.skipBytes(k << 4);
            int offset = datainputstream.readInt();
            chunkSize = datainputstream.readInt();
            datainputstream.readInt();
            datainputstream.readInt();
            // Skips from the end of the current entry record to the data offset, measured from the
            // start of the file.
            datainputstream.skipBytes(offset - 24 - 16 * (k + 1));
        } finally {
            closeInputStream(bytearrayinputstream);
        }
        return datainputstream;
    }

    public static byte[] readChunkBytes(int i) throws IOException {
        DataInputStream datainputstream = null;
        byte abyte0[] = null;
        try {
            datainputstream = openChunkStream(i);
            abyte0 = new byte[chunkSize];
            datainputstream.read(abyte0);
        } finally {
            closeInputStream(datainputstream);
        }
        return abyte0;
    }

    public static AnimatedSprite loadBundle(int i, int j) throws IOException {
        Integer integer = new Integer(i << 16 | j);
        ImageSource imagesource = loadData(i, false);
        AnimatedSprite animatedsprite;
        if (j != -1) {
            LevelData leveldata = readBlockHeader(j, false);
            animatedsprite = new AnimatedSprite(imagesource, leveldata);
        } else {
            animatedsprite = new AnimatedSprite(imagesource, null);
        }
        return animatedsprite;
    }

    private static LevelData readBlockHeader(int i, boolean flag)
            throws IOException {
        DataInputStream datainputstream = null;
        datainputstream = openChunkStream(i);
        LevelData leveldata = null;
        try {
            leveldata = new LevelData(datainputstream);
        } finally {
            closeInputStream(datainputstream);
        }
        return leveldata;
    }

    public static ImageSource loadData(int i, boolean flag)
            throws IOException {
        // Runs collection before decoding so the image allocation has as much free heap as
        // possible.
        System.gc();
        System.gc();
        byte abyte0[] = null;
        abyte0 = readChunkBytes(i);
        return BitmapFont.createImageFromData(abyte0, abyte0.length);
    }

    public static byte[] readRecord(String s) {
        RecordStore recordstore = null;
        byte abyte0[] = null;
        try {
            recordstore = RecordStore.openRecordStore(s, false);
            abyte0 = recordstore.getRecord(1);
        } catch (RecordStoreException _ex) {
            abyte0 = null;
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch (RecordStoreException _ex) {
            }
        }
        return abyte0;
    }

    /**
     * Always stores the data as record 1, overwriting it if present and adding it otherwise.
     * Returns the record id, or -1 on a store error.
     */
    public static int writeRecord(String s, byte abyte0[]) {
        RecordStore recordstore = null;
        int i = -1;
        try {
            recordstore = RecordStore.openRecordStore(s, true);
            int j = 1;
            try {
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append("iRecord = ").append(j);
                recordstore.setRecord(j, abyte0, 0, abyte0.length);
                i = 1;
            } catch (InvalidRecordIDException _ex) {
                i = recordstore.addRecord(abyte0, 0, abyte0.length);
            }
        } catch (RecordStoreException _ex) {
        } finally {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch (RecordStoreException _ex) {
            }
        }
        return i;
    }

    public static int readLittleEndianInt(DataInputStream datainputstream)
            throws IOException {
        int i = datainputstream.readInt();
        // Reverses the byte order of the big-endian read, so bytes 01 02 03 04 give 0x04030201.
        return i >> 24 & 0xff | (i >> 16 & 0xff) << 8 | (i >> 8 & 0xff) << 16
                | (i & 0xff) << 24;
    }

    public static short readLittleEndianShort(DataInputStream datainputstream)
            throws IOException {
        short word0 = datainputstream.readShort();
        return (short) (word0 >> 8 & 0xff | (word0 & 0xff) << 8);
    }

    public static void collectGarbage() {
        System.gc();
        System.gc();
    }

    public static void collectGarbageAgain() {
        System.gc();
        System.gc();
    }

    /**
     * Frame delta is in ms, floored at 0 when the clock does not advance and capped at 200 so a
     * long stall cannot cause a huge simulation step.
     */
    public static void updateFrameTime() {
        int i = (int) (System.currentTimeMillis() - startTime);
        int j = i - lastElapsed;
        if (j > 0) {
            lastElapsed = i;
        } else {
            j = 0;
        }
        if (j > 200) {
            j = 200;
        }
        frameDelta = j;
        totalDelta += frameDelta;
    }

    private static Runtime runtime;
    private static PooledObject qPool[] = new PooledObject[10];
    private static Rect sPool[] = new Rect[10];
    private static int sPoolTop = 10;
    private static long startTime;
    private static Random random = new Random(System.currentTimeMillis());
    private static Hashtable cacheTable = new Hashtable();
    private static Hashtable lookupTable = new Hashtable();
    private static byte buffer[];
    private static int loadedChunk = -1;
    private static int chunkSize;
    private static int totalDelta;
    private static int frameDelta;
    private static int lastElapsed;
    private static int slotTable[] = new int[128];

    static {
        Hashtable hashtable = new Hashtable();
    }
}
