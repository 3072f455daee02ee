/*
 * Static helpers cover a ten-entry Rect pool, 16.16 fixed-point arithmetic, random numbers,
 * resource and chunk loading through one shared 125000-byte buffer, single-record RMS storage and
 * a clamped frame timer. initialize must run before the pool, timer or freeMemory are used, and
 * ensureBuffer before any read, because readToBuffer sizes its reads from buffer.length. A chunk
 * id packs a file number above the low 8 bits and an entry index in them. The buffer keeps the
 * last chunk file read, recorded in loadedFile, and readResource or ensureBuffer reset that marker
 * when they replace its contents.
 */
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
     * A LIFO stack over ten prebuilt rects; pops and pushes must stay balanced, since an eleventh
     * pop or a push onto a full pool indexes outside the array.
     */
    public static Rect popRect() {
        return rectPool[--rectPoolTop];
    }

    public static void pushRect(Rect rect) {
        rectPool[rectPoolTop++] = rect;
    }

    /**
     * Linear blend from start to end as step goes from 0 to steps; for example (0, 100, 1, 4)
     * gives 25. steps must not be 0.
     */
    public static int interpolate(int start, int end, int step, int steps) {
        return (start * (steps - step) + end * step) / steps;
    }

    /**
     * startTime set here is the zero point for updateFrameTime, and every slotTable entry starts
     * at -1.
     */
    public static void initialize() {
        GameUtil instance = new GameUtil();
        runtime = Runtime.getRuntime();
        for (int i = 0; i < 10; i++) {
            qPool[i] = new PooledObject();
        }
        for (int j = 0; j < 10; j++) {
            rectPool[j] = new Rect();
        }
        startTime = System.currentTimeMillis();

        slotTable = new int[128];
        for(int i = 0; i < 128; i ++) {
            slotTable[i] = -1;
        }
    }

    /**
     * Accepts null and ignores any close failure.
     */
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

    public static final short reverseShortBytes(short value) {
        // Swaps the two bytes, so 0x1234 gives 0x3412; the 0xff mask drops sign extension, so
        // (short) 0x80FF gives 0xFF80.
        return (short) (value << 8 & 0xff00 | value >> 8 & 0xff);
    }

    public static final int clamp1000(int value) {
        if (value <= 0) {
            return 0;
        }
        if (value >= 1000) {
            return 1000;
        } else {
            return value;
        }
    }

    /**
     * Values are 16.16; a negative input gets 1 added to its floored shift, so -1.5 (-98304) gives
     * -2 + 1 = -1.
     */
    public static final int fixedToInt(int fixed) {
        if (fixed >= 0) {
            return fixed >> 16;
        } else {
            return (fixed >> 16) + 1;
        }
    }

    public static final int intToFixed(int value) {
        // One becomes 65536; only magnitudes below 32768 fit.
        return value << 16;
    }

    public static final int fixedMultiply(int a, int b) {
        // The long product keeps the high bits before shifting back: 2.0 times 1.5 is 131072 *
        // 98304 >> 16 = 196608, which is 3.0.
        return (int) (((long) a * (long) b) >> 16);
    }

    /**
     * The dividend is widened to a long before shifting so high bits survive; divisor must be non-zero.
     */
    public static final int fixedDivide(int dividend, int divisor) {
        return (int) (((long) dividend << 16) / (long) divisor);
    }

    /**
     * Newton iteration starting from (x + 1.0) / 2, run for eight fixed steps; an input of 4.0
     * converges to about 2.0. A negative input can make root zero and cause a divide by zero.
     */
    public static final int fixedSqrt(int value) {
        // Addition binds tighter than the shift, so this is (value + 1.0) / 2, and each step below
        // averages root with value / root.
        int root = value + 65536 >> 1;
        root = root + fixedDivide(value, root) >> 1;
        root = root + fixedDivide(value, root) >> 1;
        root = root + fixedDivide(value, root) >> 1;
        root = root + fixedDivide(value, root) >> 1;
        root = root + fixedDivide(value, root) >> 1;
        root = root + fixedDivide(value, root) >> 1;
        root = root + fixedDivide(value, root) >> 1;
        root = root + fixedDivide(value, root) >> 1;
        return root;
    }

    public static final int fixedReciprocal(int value) {
        return fixedDivide(65536, value);
    }

    public static int fixedHypot(int dx, int dy) {
        // The squared sum is shifted back to 16.16 and then scaledSum is shifted up so that
        // scaledSum / root is again 16.16; for 3.0 and 4.0 the sum is 25.0, the guess starts at
        // 13.0 and converges to 5.0 (327680).
        long sumSquares = ((long) dx * (long) dx) + ((long) dy * (long) dy) >> 16;
        long root = sumSquares + 65536L >> 1;
        long scaledSum = sumSquares << 16;
        for (int k = 0; k < 8; k++) {
            root = root + (scaledSum / root) >> 1;
        }
        return (int) root;
    }

    /**
     * Result is in [0, bound). Integer.MIN_VALUE stays negative after negation, so in that one case
     * the result can be negative.
     */
    public static int randomInt(int bound) {
        int value;
        if ((value = random.nextInt()) < 0) {
            return -value % bound;
        } else {
            return value % bound;
        }
    }

    public static void seedRandom(int seed) {
        random.setSeed(seed);
    }

    public static long freeMemory() {
        // Needs initialize to have set runtime.
        return runtime.freeMemory();
    }

    /**
     * Reads into the shared buffer, so a resource larger than the buffer is cut short. It also
     * clears loadedFile because the buffer no longer holds a chunk file.
     */
    public static byte[] readResource(String path) throws IOException {
        InputStream inputStream = null;
        byte[] data;
        try {
            loadedFile = -1;
            // path.getClass() is String's class, so a path starting with "/" is looked up from the
            // resource root.
            inputStream = path.getClass().getResourceAsStream(path);
            int n = readToBuffer(inputStream);
            data = new byte[n];
            System.arraycopy(buffer, 0, data, 0, n);
        } finally {
            closeInputStream(inputStream);
        }
        return data;
    }

    /** Fills the shared buffer from the stream, whose read() may return fewer bytes per call. */
    private static int readToBuffer(InputStream in) throws IOException {
        int n = 0;
        int read;
        // Stops when the buffer is full or read returns 0 or -1, so input longer than the buffer
        // is cut at its length.
        while (n < buffer.length && (read = in.read(buffer, n, buffer.length - n)) > 0) {
            n += read;
        }
        return n;
    }

    public static void ensureBuffer() {
        // Reallocates only when missing or the wrong size, and then forgets the cached file
        // because the old contents are gone.
        if (buffer == null || 125000 != buffer.length) {
            buffer = new byte[125000];
            loadedFile = -1;
        }
    }

    public static DataInputStream openChunkStream(int chunkId) throws IOException {
        InputStream inputStream = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        int entry;
        try {
            // Chunk 0x0305 reads file "/3.v", entry 5.
            int fileNumber = chunkId >> 8;
            // A chunk from the file already in the buffer skips the resource read.
            if (fileNumber != loadedFile) {
                String path = "/" + fileNumber + ".v";
                try {
                    inputStream = path.getClass().getResourceAsStream(path);
                    readToBuffer(inputStream);
                } finally {
                    closeInputStream(inputStream);
                }
                loadedFile = fileNumber;
            }
            byteStream = new ByteArrayInputStream(buffer);
            dataStream = new DataInputStream(byteStream);
            // Six ints make a 24-byte header, then each entry is 16 bytes: offset, size and two
            // ints unused here.
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            entry = chunkId & 255;
            dataStream.skipBytes(entry << 4);
            int offset = dataStream.readInt();
            chunkSize = dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            // After reading entry e the stream sits at 24 + 16 * (e + 1), so this skip lands
            // exactly on offset from the file start; for entry 5 at offset 500 it is 120 bytes in
            // and skips 380.
            dataStream.skipBytes(offset - 24 - 16 * (entry + 1));
        } finally {
            // Closing a ByteArrayInputStream has no effect, so the returned stream still reads the
            // chunk; the caller closes it.
            closeInputStream(byteStream);
        }
        return dataStream;
    }

    public static byte[] readChunkBytes(int chunkId) throws IOException {
        DataInputStream dataStream = null;
        byte data[] = null;
        try {
            dataStream = openChunkStream(chunkId);
            // chunkSize was just set by openChunkStream for this chunk.
            data = new byte[chunkSize];
            dataStream.read(data);
        } finally {
            closeInputStream(dataStream);
        }
        return data;
    }

    public static AnimatedSprite loadBundle(int imageChunkId, int levelChunkId) throws IOException {
        Integer key = new Integer(imageChunkId << 16 | levelChunkId);
        ImageSource image = loadData(imageChunkId, false);
        AnimatedSprite sprite;
        // A level chunk id of -1 builds the sprite with no level data.
        if (levelChunkId != -1) {
            LevelData levelData = readLevelData(levelChunkId, false);
            sprite = new AnimatedSprite(image, levelData);
        } else {
            sprite = new AnimatedSprite(image, null);
        }
        return sprite;
    }

    private static LevelData readLevelData(int chunkId, boolean flag)
            throws IOException {
        DataInputStream dataStream = openChunkStream(chunkId);
        LevelData levelData = null;
        try {
            levelData = new LevelData(dataStream);
        } finally {
            closeInputStream(dataStream);
        }
        return levelData;
    }

    public static ImageSource loadData(int chunkId, boolean flag)
            throws IOException {
        System.gc();
        System.gc();
        byte data[] = readChunkBytes(chunkId);
        return BitmapFont.createImageFromData(data, data.length);
    }

    /**
     * Always reads record 1; a missing store or record raises a RecordStoreException subclass and
     * yields null.
     */
    public static byte[] readRecord(String storeName) {
        RecordStore store = null;
        byte data[] = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(1);
        } catch (RecordStoreException _ex) {
            data = null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException _ex) {
            }
        }
        return data;
    }

    public static int writeRecord(String storeName, byte data[]) {
        RecordStore store = null;
        int recordId = -1;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            int targetId = 1;
            try {
                StringBuffer debugText = new StringBuffer();
                debugText.append("iRecord = ").append(targetId);
                // Overwrites record 1; if it does not exist, the record is added and its new id
                // returned, while any other store failure leaves -1.
                store.setRecord(targetId, data, 0, data.length);
                recordId = 1;
            } catch (InvalidRecordIDException _ex) {
                recordId = store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException _ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException _ex) {
            }
        }
        return recordId;
    }

    public static int readLittleEndianInt(DataInputStream in)
            throws IOException {
        int bigEndian = in.readInt();
        // readInt is big-endian, so the bytes are reversed: file bytes 01 00 00 00 read as
        // 0x01000000 and come out as 1.
        return bigEndian >> 24 & 0xff | (bigEndian >> 16 & 0xff) << 8 | (bigEndian >> 8 & 0xff) << 16
                | (bigEndian & 0xff) << 24;
    }

    public static short readLittleEndianShort(DataInputStream in)
            throws IOException {
        short bigEndian = in.readShort();
        // The masks drop the sign extension that readShort brings.
        return (short) (bigEndian >> 8 & 0xff | (bigEndian & 0xff) << 8);
    }

    public static void collectGarbage() {
        System.gc();
        System.gc();
    }

    public static void collectGarbageAgain() {
        System.gc();
        System.gc();
    }

    public static void updateFrameTime() {
        int elapsed = (int) (System.currentTimeMillis() - startTime);
        int delta = elapsed - lastElapsed;
        // lastElapsed only moves forward, so a clock that goes back yields a zero delta until time
        // passes it again.
        if (delta > 0) {
            lastElapsed = elapsed;
        } else {
            delta = 0;
        }
        // A long gap is capped: from 1000 to 1350 ms the delta is 350 and becomes 200.
        if (delta > 200) {
            delta = 200;
        }
        frameDelta = delta;
        totalDelta += frameDelta;
    }

    private static Runtime runtime;
    private static PooledObject qPool[] = new PooledObject[10];
    private static Rect rectPool[] = new Rect[10];
    /**
     * Starts at 10, meaning the pool is full.
     */
    private static int rectPoolTop = 10;
    private static long startTime;
    private static Random random = new Random(System.currentTimeMillis());
    private static Hashtable cacheTable = new Hashtable();
    private static Hashtable lookupTable = new Hashtable();
    private static byte buffer[];
    /**
     * -1 means the buffer holds no chunk file.
     */
    private static int loadedFile = -1;
    /**
     * Size of the last chunk located by openChunkStream.
     */
    private static int chunkSize;
    private static int totalDelta;
    private static int frameDelta;
    private static int lastElapsed;
    private static int slotTable[] = new int[128];

    static {
        Hashtable table = new Hashtable();
    }
}
