import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's run-time resources into src/main/resources in their plainest working form:
 * the chunk archives /0.v../3.v, the text table /hdr and /t_en, and /moregames. Art is flat colour,
 * fonts are drawn from a plain system font, sounds are empty. Run from the project's root:
 * java tools/ResourceGen.java   (the output is committed; the build does not run this).
 */
public class ResourceGen {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        List<byte[]> f0 = new ArrayList<>();
        // 0-9: five fonts, each an atlas PNG followed by its metrics.
        int[][] fonts = { {11, 0xFFFFFF, 0}, {11, 0xFFFF80, 1}, {13, 0xFFFFFF, 1}, {10, 0xFFFFFF, 0}, {15, 0xFFE080, 1} };
        for (int[] f : fonts) {
            byte[][] font = font(f[0], f[1], f[2] == 1);
            f0.add(font[0]);
            f0.add(font[1]);
        }
        // 10-29 board arrow images and 30-49 their layouts (5 pages x 4 variants).
        for (int i = 0; i < 20; i++) f0.add(png(16, 16, 0xF0F0F0));
        for (int i = 0; i < 20; i++) f0.add(layout(16, 16, 8));
        write("0.v", f0);

        List<byte[]> f1 = new ArrayList<>();
        f1.add(layout(20, 20, 70));          // 256 trackSprite
        f1.add(png(20, 20, 0x3C8C3C));
        f1.add(layout(12, 12, 160));         // 258 hazardSprite
        f1.add(png(12, 12, 0x8C3C8C));
        f1.add(layout(12, 12, 64));          // 260 markerSprite
        f1.add(png(12, 12, 0xE0E040));
        int[] tokens = {0xE03030, 0x3060E0, 0x30B030, 0xE0A020, 0xA040C0, 0x40C0C0};
        for (int i = 0; i < 6; i++) f1.add(layout(12, 12, 4));  // 262-267 token overlays
        for (int i = 0; i < 6; i++) f1.add(png(12, 12, tokens[i])); // 268-273
        f1.add(png(16, 16, 0x205020));       // 274 board background tile
        f1.add(png(16, 16, 0x603010));       // 275 explosion image
        f1.add(layout(16, 16, 40));          // 276 explosion layout
        f1.add(png(8, 8, 0x306030));         // 277 tile map
        for (int i = 0; i < 6; i++) {        // 278-289 tokens
            f1.add(layout(12, 12, 4));
            f1.add(png(12, 12, tokens[i]));
        }
        write("1.v", f1);

        List<byte[]> f2 = new ArrayList<>();
        f2.add(layout(16, 16, 30));          // 512/513 buttons
        f2.add(png(16, 16, 0x4060A0));
        f2.add(layout(8, 8, 30));            // 514/515 frames and menu skin
        f2.add(png(8, 8, 0x202850));
        f2.add(layout(16, 16, 30));          // 516/517 trade icons and cards
        f2.add(png(16, 16, 0xC0C0C0));
        f2.add(layout(8, 8, 10));            // 518/519 bars
        f2.add(png(8, 8, 0x40A040));
        f2.add(png(16, 16, 0x184018));       // 520 background tile
        f2.add(png(16, 16, 0x286028));       // 521 top-row tile
        f2.add(layout(48, 48, 30));          // 522/523 event-card pictures
        f2.add(png(48, 48, 0xD0A060));
        f2.add(layout(8, 8, 10));            // 524/525 alert frame
        f2.add(png(8, 8, 0x802020));
        f2.add(layout(12, 12, 50));          // 526/527 icons
        f2.add(png(12, 12, 0xE0C040));
        f2.add(layout(16, 16, 10));          // 528/529 hand row
        f2.add(png(16, 16, 0x806040));
        f2.add(png(120, 60, 0x102040));      // 530 loading picture 1
        f2.add(png(120, 60, 0x104020));      // 531 loading picture 2
        f2.add(png(200, 60, 0x402010));      // 532 title
        f2.add(layout(12, 12, 10));          // 533/534 menu rows
        f2.add(png(12, 12, 0xFFFFFF));
        f2.add(layout(12, 12, 12));          // 535/536 info icons
        f2.add(png(12, 12, 0x60A0E0));
        f2.add(png(240, 20, 0x303060));      // 537 banner
        write("2.v", f2);

        List<byte[]> f3 = new ArrayList<>();
        f3.add(png(6, 6, 0xFFE040));         // 768 particle image
        f3.add(layout(6, 6, 43));            // 769 particle layout
        f3.addAll(GameData.tables());        // 770-778 game data
        for (int i = 779; i <= 798; i++) f3.add(new byte[0]); // sounds: empty
        write("3.v", f3);

        text();
        FileOutputStream more = new FileOutputStream(OUT + "moregames");
        more.write(GameData.moreGames());
        more.close();
    }

    /** A chunk archive: 24-byte header, a 16-byte index entry per chunk, then the payloads. */
    static void write(String name, List<byte[]> chunks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[24]);
        int offset = 24 + 16 * chunks.size();
        for (byte[] c : chunks) {
            out.writeInt(offset);
            out.writeInt(c.length);
            out.writeInt(0);
            out.writeInt(0);
            offset += c.length;
        }
        for (byte[] c : chunks) out.write(c);
        if (bytes.size() > 125000) throw new IOException(name + " is past the game's 125000-byte buffer");
        FileOutputStream file = new FileOutputStream(OUT + name);
        bytes.writeTo(file);
        file.close();
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A sprite layout (LevelData, big-endian): one tile covering the whole image, and
     * `sequences` sequences of one frame each showing that tile in a w x h box.
     */
    static byte[] layout(int w, int h, int sequences) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 0, 0, 1, 1, (byte) sequences});
        int[] tile = {0, 0, w, h, 0, 0, w, h, 0, 0};
        for (int v : tile) out.writeShort(v);
        for (int s = 0; s < sequences; s++) out.writeShort(w);
        for (int s = 0; s < sequences; s++) out.writeShort(h);
        for (int s = 0; s < sequences; s++) out.writeShort(0);
        for (int s = 0; s < sequences; s++) out.writeShort(0);
        for (int s = 0; s < sequences; s++) out.writeByte(1);     // one frame
        for (int s = 0; s < sequences; s++) out.writeByte(0x41);  // 1 frame a second, looping
        for (int s = 0; s < sequences; s++) out.write(new byte[] {0, 0, 0, 0}); // tile, left, top, flags
        return bytes.toByteArray();
    }

    /** A font: an atlas of the printable ASCII characters and its metrics chunk. */
    static byte[][] font(int size, int rgb, boolean bold) throws IOException {
        Font awt = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
        int ascent = fm.getAscent(), descent = fm.getDescent(), cell = ascent + descent;
        int atlasW = 240, x = 0, y = 0;
        int[] gx = new int[95], gy = new int[95], gw = new int[95];
        for (int c = 33; c < 127; c++) {
            int w = Math.max(1, fm.charWidth((char) c));
            if (x + w > atlasW) { x = 0; y += cell; }
            gx[c - 32] = x; gy[c - 32] = y; gw[c - 32] = w;
            x += w + 1;
        }
        BufferedImage atlas = new BufferedImage(atlasW, y + cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awt);
        g.setColor(new Color(rgb));
        for (int c = 33; c < 127; c++) g.drawString(String.valueOf((char) c), gx[c - 32], gy[c - 32] + ascent);
        g.dispose();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 1, 2, 1, (byte) ascent, (byte) descent, (byte) (size / 2), 1});
        out.writeShort(95);
        out.writeShort(94); // one piece for every character but the space
        for (int c = 32; c < 127; c++) out.writeShort(c);
        int offset = 0;
        for (int c = 32; c < 127; c++) {
            out.writeShort(offset);
            offset += c == 32 ? 2 : 8;
        }
        for (int c = 32; c < 127; c++) {
            int i = c - 32;
            out.writeByte(c == 32 ? fm.charWidth(' ') : gw[i]);
            if (c == 32) { out.writeByte(0); continue; }
            out.writeByte(1);
            out.write(new byte[] {(byte) gx[i], (byte) gy[i], 0, (byte) -descent, (byte) gw[i], (byte) cell});
        }
        return new byte[][] {encode(atlas), bytes.toByteArray()};
    }

    /**
     * The text table: /hdr names one page "en" of one-byte characters; block 0 is empty, block 1
     * holds every string the game asks for by id, and block 2 the ones that the main menu loads
     * for its "more games" page. Both blocks live in /t_en, each in a buffer of its own.
     */
    static void text() throws IOException {
        String[][] blocks = {GameData.strings(), GameData.moreGamesStrings()};
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(hdr);
        out.write(new byte[] {1, 0, 0, 0, 0});  // version 1, mode 0, no char maps
        out.writeShort(0);                       // block 0 holds no strings
        out.write(new byte[] {1, (byte) blocks.length, (byte) blocks.length}); // one page; buffers and blocks, less one
        out.write(new byte[] {'e', 'n', 0, 0, 0, 1, 0}); // page name, one byte a character, style
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        DataOutputStream tout = new DataOutputStream(t);
        for (int b = 0; b < blocks.length; b++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (String s : blocks[b]) data.write(s.getBytes("US-ASCII"));
            out.writeByte(b + 1);                // block b+1 uses buffer b+1
            out.writeShort(blocks[b].length);
            out.writeShort(data.size());
            int offset = 0;
            tout.writeShort(0);
            for (String s : blocks[b]) {
                offset += s.length();
                tout.writeShort(offset);
            }
            data.writeTo(t);
        }
        FileOutputStream file = new FileOutputStream(OUT + "hdr");
        hdr.writeTo(file);
        file.close();
        FileOutputStream tfile = new FileOutputStream(OUT + "t_en");
        t.writeTo(tfile);
        tfile.close();
    }
}

/** The game's text and data tables. */
class GameData {
    /** Argument slots that each string's callers fill (join/formatSingle), by string id. */
    static final int[][] SLOTS = {
        {17, 1}, {116, 1}, {117, 1}, {152, 1}, {153, 3}, {156, 1}, {157, 2}, {158, 1}, {161, 1}, {162, 1},
        {163, 1}, {164, 2}, {167, 1}, {168, 2}, {169, 3}, {173, 2}, {175, 1}, {181, 2}, {182, 2}, {184, 1},
        {185, 2}, {187, 2}, {208, 2}, {209, 2}, {211, 1}, {218, 1}, {219, 1}, {220, 1}, {221, 2}, {222, 2},
        {223, 2}, {224, 1}, {225, 3}, {228, 2}, {229, 1}, {230, 1}, {255, 1}, {261, 2}, {262, 2}, {263, 2},
        {264, 2}, {265, 2}, {266, 2}, {272, 1}, {273, 1}, {274, 1}, {275, 1}, {281, 2}, {282, 1}, {283, 1},
        {304, 1},
    };

    /**
     * Every string is its id and its argument slots; the strings that number formatting is built
     * from hold what the code says: 43 the money unit, 44 the decimal point, 45 the thousands
     * separator, 47-49 the suffixes for billions, millions and thousands.
     */
    static String[] strings() {
        String[] s = new String[1024];
        for (int i = 0; i < s.length; i++) s[i] = "T" + i;
        for (int[] slot : SLOTS) {
            StringBuilder b = new StringBuilder("T" + slot[0]);
            for (int a = 0; a < slot[1]; a++) b.append(" \\").append(a);
            s[slot[0]] = b.toString();
        }
        s[43] = "$";
        s[44] = ".";
        s[45] = ",";
        s[47] = "B";
        s[48] = "M";
        s[49] = "K";
        return s;
    }

    /** Block 2: the strings of the "more games" page, numbered on from block 1. */
    static String[] moreGamesStrings() {
        String[] s = new String[16];
        for (int i = 0; i < s.length; i++) s[i] = "T" + (1024 + i);
        return s;
    }

    static byte[] moreGames() {
        return "x".getBytes();
    }

    /**
     * The nine game-data chunks 770-778 (archive /3.v entries 2-10). Every chunk is little-endian
     * and starts with an int16 the game skips (written as 0). Money is in the game's own unit: the
     * pass-start salary is 2 000 000, bail 500 000, and the paid map objects cost 2 000 000 (-8)
     * and 7 000 000 (-9).
     */
    static java.util.List<byte[]> tables() throws java.io.IOException {
        java.util.List<byte[]> t = new java.util.ArrayList<>();
        t.add(pieceTable());
        for (int b = 0; b < BOARDS.length; b++) t.add(boardChunk(BOARDS[b]));
        t.add(eventDeck());
        t.add(aiProfiles());
        t.add(coins());
        return t;
    }

    /** Little-endian writer for the data chunks. */
    private static final class Le {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        Le i16(int v) {
            if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) throw new IllegalArgumentException("int16 " + v);
            out.write(v & 0xFF);
            out.write((v >> 8) & 0xFF);
            return this;
        }

        Le i32(int v) {
            for (int s = 0; s < 32; s += 8) out.write((v >> s) & 0xFF);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------------------------------
    // 770 piece table: 22 properties, cheapest first, as (group, price) pairs. Groups 1 and 8
    // hold two properties, groups 2-7 three. A slot of kind k >= 0 is property k of this table.
    // Per entry the chunk holds: group, price, stat 0 = cost of one building of kind 0 (the cheap
    // kind, lost to "at risk" objects), stat 1 = cost of one building of kind 1 (twice that; it
    // keeps counting while the square is at risk), stat 2 = cost of the -10 object that doubles
    // the rent of the whole group (three times stat 0), then the rent at 0..8 buildings (either
    // kind). The rent is also what a mortgage pays and what ranks the players at the end.
    // ---------------------------------------------------------------------------------------
    private static final int[][] PIECES = {
        {1, 600000}, {1, 700000},
        {2, 1000000}, {2, 1000000}, {2, 1200000},
        {3, 1400000}, {3, 1400000}, {3, 1600000},
        {4, 1800000}, {4, 1800000}, {4, 2000000},
        {5, 2200000}, {5, 2200000}, {5, 2400000},
        {6, 2600000}, {6, 2600000}, {6, 2800000},
        {7, 3000000}, {7, 3000000}, {7, 3200000},
        {8, 3500000}, {8, 4000000},
    };
    /** Cost of one kind-0 building, by group 1..8 (index 0 unused). */
    private static final int[] BUILDING_COST = {0, 500000, 500000, 1000000, 1000000, 1500000, 1500000, 2000000, 2000000};
    /** Rent with 0..8 buildings, in percent of the price (rounded to 10 000). */
    private static final int[] RENT_PERCENT = {20, 50, 100, 160, 230, 300, 370, 440, 500};

    private static byte[] pieceTable() {
        Le le = new Le().i16(0).i16(PIECES.length);
        for (int[] p : PIECES) {
            int group = p[0], price = p[1], cost = BUILDING_COST[group];
            le.i32(group).i32(price).i32(cost).i32(2 * cost).i32(3 * cost);
            for (int pct : RENT_PERCENT) le.i32((int) ((long) price * pct / 100 + 5000) / 10000 * 10000);
        }
        return le.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // 771-775 boards. Per board: starting cash, dice (1 or 2), the bank's stock of kind-0 and
    // kind-1 buildings (0 turns kind 1 off), how many -10, -9 and -8 objects may be bought during
    // the game, S = number of free blocking objects and their kinds (-11..-13), then X = number of
    // free "at risk" objects, then S more kinds (-14..-16): the game reads the second list with
    // S entries, so every board keeps X = S. A+B+C+S+X stays <= 12 (the game holds 12 objects).
    //
    // The ring: slot i's kind (>= 0 property, -1 start (slot 0, where everybody starts), -2 jail,
    // -3 rest, -4 go to jail, -5 free placement, -6 card square, -7 jump ramp), then its hex cell.
    // Cells are flat-topped hexes in columns; even columns sit half a row lower. Consecutive
    // slots are neighbouring cells (the only exception: a -7 ramp pair, which the token jumps
    // over), no two other slots touch (so each square's neighbours are exactly its two ring
    // neighbours plus free cells for the map objects), every cell is at column >= 1 and row >= 1,
    // and the ring plus every cell where an object could stand fits the 236x200 overview box
    // (15 px a column, 18 a row) and the 240 px wide board preview.
    // Properties and -5 squares come in aligned pairs (even runs between the other specials),
    // and the slot count is even, so the "random layout" option can swap them pairwise.
    // The shape is a walk from slot 0: U, D, UR, DR, UL, DL one cell each ("DR*3" = three steps),
    // "J3D" = a jump three cells down (from ramp k to ramp k+1).
    // Tile variant (0..3): the axis the token travels along, "\" = 0/3, "/" = 2/1, the first of
    // each pair on the far (upper) half of the ring; slot 0's variant picks the start arrow.
    // ---------------------------------------------------------------------------------------
    private static final class BoardDef {
        final int cash, dice, stock0, stock1, objA, objB, objC, freeS;
        final String shape;
        final int[] kinds;

        BoardDef(int cash, int dice, int stock0, int stock1, int objA, int objB, int objC, int freeS, String shape, int[] kinds) {
            this.cash = cash; this.dice = dice; this.stock0 = stock0; this.stock1 = stock1;
            this.objA = objA; this.objB = objB; this.objC = objC; this.freeS = freeS;
            this.shape = shape; this.kinds = kinds;
        }
    }

    private static final BoardDef[] BOARDS = {
        // Board 1: small hexagon, 20 squares, one die, groups 2-5, no kind-1 buildings.
        new BoardDef(10000000, 1, 20, 0, 1, 1, 1, 2,
            "UR*3 DR*3 D*4 DL*3 UL*3 U*4",
            new int[] {-1, 2, 3, -6, 4, -5, -2, 5, 6, 7, -5, -3, 8, 9, -6, 10, 11, -4, 12, 13}),
        // Board 2: octagon with waved long sides, 28 squares, two dice, groups 2-7.
        new BoardDef(15000000, 2, 32, 12, 2, 1, 2, 3,
            "UR*2 DR UR DR UR DR UR DR*2 D*4 DL*2 UL DL UL DL UL DL UL*2 U*4",
            new int[] {-1, 2, 3, -6, 4, 5, 6, 7, -2, 8, 9, -5, 10, -3, 11, 12, -6, 13, 14, 15, 16, -4, 17, 18, -6, 19, -5, -3}),
        // Board 3: flat hexagon, 24 squares, one die, groups 1 and 4-8.
        new BoardDef(12000000, 1, 24, 8, 2, 1, 1, 2,
            "UR*5 DR*5 D*2 DL*5 UL*5 U*2",
            new int[] {-1, 0, 1, -6, 8, 9, -2, 10, 11, 12, 13, -6, -3, 14, 15, 16, -5, 17, 18, -4, 19, -5, 20, 21}),
        // Board 4: long rectangle, 32 squares, two dice, all 22 properties.
        new BoardDef(15000000, 2, 32, 12, 3, 2, 2, 2,
            "UR DR UR DR UR DR UR DR UR DR D*6 DL UL DL UL DL UL DL UL DL UL U*6",
            new int[] {-1, 0, 1, -6, 2, 3, 4, -5, -2, 5, 6, -6, 7, 8, 9, 10, -3, 11, 12, -6, 13, 14, 15, 16, -4,
                17, 18, 19, -5, -6, 20, 21}),
        // Board 5: octagon whose right side is broken: the token jumps from slot 10 over the ramps
        // 11 and 12 (and the two empty cells between them) to slot 13. 28 squares, two dice,
        // groups 1-3 and 6-8, four card squares.
        new BoardDef(20000000, 2, 40, 16, 2, 2, 2, 3,
            "UR*2 DR UR DR UR DR UR DR*2 D J3D D DL*2 UL DL UL DL UL DL UL*2 U*5",
            new int[] {-1, 0, 1, -6, 2, 3, 4, -5, -2, 5, 6, -7, -7, 7, 14, -3, 15, 16, -6, 17, 18, -4, 19, -5,
                -6, 20, 21, -6}),
    };
    private static final int[] BLOCKER_KINDS = {-11, -12, -13};
    private static final int[] RISK_KINDS = {-14, -15, -16};

    /** One hex step from (col, row); even columns are half a row lower than odd ones. */
    private static int[] hexStep(int col, int row, String dir) {
        boolean even = (col & 1) == 0;
        switch (dir) {
            case "U": return new int[] {col, row - 1};
            case "D": return new int[] {col, row + 1};
            case "UR": return new int[] {col + 1, even ? row : row - 1};
            case "DR": return new int[] {col + 1, even ? row + 1 : row};
            case "UL": return new int[] {col - 1, even ? row : row - 1};
            case "DL": return new int[] {col - 1, even ? row + 1 : row};
            default: throw new IllegalArgumentException("direction " + dir);
        }
    }

    /** The same neighbour test as SessionState.isAdjacentTo. */
    private static boolean hexAdjacent(int x1, int y1, int x, int y) {
        if (x1 == x && (y1 + 1 == y || y1 - 1 == y)) return true;
        if (x1 + 1 == x || x1 - 1 == x) return y1 == y || ((x1 & 1) == 0 ? y1 == y - 1 : y1 == y + 1);
        return false;
    }

    private static byte[] boardChunk(BoardDef b) {
        int n = b.kinds.length;
        // Walk the shape: cells[i] = {col, row}, axis[i] = 0 for "\", 1 for "/", -1 for vertical.
        int[][] cells = new int[n + 1][];
        int[] axis = new int[n];
        cells[0] = new int[] {0, 0};
        int i = 0;
        for (String token : b.shape.trim().split("\\s+")) {
            int times = 1;
            String dir = token;
            boolean jump = false;
            if (token.startsWith("J")) {
                jump = true;
                times = token.charAt(1) - '0';
                dir = token.substring(2);
            } else if (token.contains("*")) {
                dir = token.substring(0, token.indexOf('*'));
                times = Integer.parseInt(token.substring(token.indexOf('*') + 1));
            }
            for (int s = 0; s < (jump ? 1 : times); s++) {
                int[] c = cells[i];
                for (int k = 0; k < (jump ? times : 1); k++) c = hexStep(c[0], c[1], dir);
                axis[i] = dir.equals("UL") || dir.equals("DR") ? 0 : dir.equals("UR") || dir.equals("DL") ? 1 : -1;
                cells[++i] = c;
            }
        }
        if (i != n || cells[n][0] != 0 || cells[n][1] != 0) throw new IllegalStateException("ring does not close on slot 0");
        // Shift to column >= 1 (by an even amount, keeping each column's parity) and row >= 1.
        int minCol = Integer.MAX_VALUE, minRow = Integer.MAX_VALUE, sumY = 0;
        for (int s = 0; s < n; s++) {
            minCol = Math.min(minCol, cells[s][0]);
            minRow = Math.min(minRow, cells[s][1]);
        }
        int dc = (1 - minCol) % 2 == 0 ? 1 - minCol : 2 - minCol;
        for (int s = 0; s < n; s++) {
            cells[s] = new int[] {cells[s][0] + dc, cells[s][1] + 1 - minRow};
            sumY += 2 * cells[s][1] + ((cells[s][0] & 1) == 0 ? 1 : 0);
        }
        checkBoard(b, cells, n);
        Le le = new Le().i16(0);
        le.i32(b.cash).i32(b.dice).i32(b.stock0).i32(b.stock1).i32(b.objA).i32(b.objB).i32(b.objC);
        le.i32(b.freeS);
        for (int s = 0; s < b.freeS; s++) le.i32(BLOCKER_KINDS[s]);
        le.i32(b.freeS);
        for (int s = 0; s < b.freeS; s++) le.i32(RISK_KINDS[s]);
        le.i16(n);
        for (int s = 0; s < n; s++) {
            int a = axis[s];
            for (int back = 1; a < 0 && back < n; back++) a = axis[(s - back + n) % n]; // vertical: keep the last diagonal axis
            boolean far = (2 * cells[s][1] + ((cells[s][0] & 1) == 0 ? 1 : 0)) * n < sumY;
            int variant = a == 0 ? (far ? 0 : 3) : (far ? 2 : 1);
            le.i32(b.kinds[s]).i32(cells[s][0]).i32(cells[s][1]).i32(variant);
        }
        return le.bytes();
    }

    /** Fails the generator if a board breaks a rule the game relies on. */
    private static void checkBoard(BoardDef b, int[][] cells, int n) {
        String err = null;
        int specials = 0, jail = 0, start = 0, props = 0, run = 0;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        if (n < 7 || n > 33 || n % 2 != 0) err = "slot count " + n;
        if (b.dice < 1 || b.dice > 2 || b.freeS > 3) err = "dice or free objects";
        if (b.objA + b.objB + b.objC + 2 * b.freeS > 12) err = "more than 12 map objects";
        if (b.kinds[0] != -1) err = "slot 0 is not the start";
        for (int s = 0; s < n && err == null; s++) {
            int k = b.kinds[s];
            if (!seen.add(cells[s][0] * 1000 + cells[s][1])) err = "cell used twice at slot " + s;
            if (cells[s][0] < 1 || cells[s][1] < 1) err = "cell off the map at slot " + s;
            if (k >= PIECES.length || k < -7) err = "bad kind at slot " + s;
            if (k >= 0) props++;
            if (k == -1) start++;
            if (k == -2) jail++;
            if (k < 0 && k != -1 && k != -5 && k != -7) specials++;
            if (k >= 0 || k == -5) run++;
            else if (run % 2 != 0) err = "odd run of properties/-5 before slot " + s;
            else run = 0;
            int t = (s + 1) % n;
            boolean ramp = k == -7 && b.kinds[t] == -7;
            if (!ramp && !hexAdjacent(cells[s][0], cells[s][1], cells[t][0], cells[t][1])) err = "slots " + s + "/" + t + " not adjacent";
            if (k == -7 && !ramp && b.kinds[(s + n - 1) % n] != -7) err = "lone ramp at " + s;
            for (int o = s + 2; o < n && err == null; o++) {
                if (!(s == 0 && o == n - 1) && hexAdjacent(cells[s][0], cells[s][1], cells[o][0], cells[o][1])) err = "slots " + s + " and " + o + " touch";
            }
        }
        if (err == null && run % 2 != 0) err = "odd run of properties/-5 at the end";
        if (err == null && (start != 1 || jail != 1 || props == 0 || specials > n / 2)) err = "start/jail/property/special counts";
        if (err != null) throw new IllegalStateException("board " + b.shape + ": " + err);
    }

    // ---------------------------------------------------------------------------------------
    // 776 event deck: 17 cards, each with two variants {rule, p1, p2, title, body, picture}.
    // A card square that was open is locked by whoever lands on it and gives variant 0; landing
    // on a locked one costs 1 000 000, reopens it and gives variant 1 (passing a locked one costs
    // the same). Cards 0-3 are kept by the player (the rule number is not what matters there, the
    // card's index is: 0 moves a landing one square, 1 waives one rent, 2 and 3 leave jail).
    // Rules: 3 go to jail; 4 back p1 squares; 5 on to the next square of kind p1 (every board
    // has -1 and -5), paying p2 first; 6 lock every card square; 7 pick an unowned property for
    // auction, or collect p1 when none is left; 8 buy any unowned property for p1; 9 remove a
    // building from a rival; 10 a free building, or collect p2 without one to take; 11 a free
    // map object (p1 bit 0 "at risk" kind, bit 1 blocking kind; p2 <= 2 = free steps when moving
    // one, p2 > 2 = cash when nothing can be placed); 12 lose a building, or pay p2 with none;
    // 13 pay p1 per kind-0 and p2 per kind-1 building; 14 pay p1 per property; 15 pay p1 per
    // property at risk; 16 collect p1 from every other player.
    // Text ids: titles 2 keep, 3 police, 4 travel, 5 property deal, 6 building, 7 money, 8 map;
    // bodies 9-16 and 18-36 (17 is the game's "collect \0 on passing start" body with the salary
    // filled in); ids 37-42 are free. The picture is a sequence of the card art (523/522).
    // ---------------------------------------------------------------------------------------
    private static final int[][][] EVENTS = {
        {{0, 0, 0, 2, 9, 0}, {0, 0, 0, 2, 9, 0}},                       // keep: move a landing one square
        {{1, 0, 0, 2, 10, 1}, {1, 0, 0, 2, 10, 1}},                     // keep: skip one rent
        {{2, 0, 0, 2, 11, 2}, {2, 0, 0, 2, 11, 2}},                     // keep: leave jail free
        {{2, 0, 0, 2, 12, 3}, {2, 0, 0, 2, 12, 3}},                     // keep: leave jail free
        {{3, 0, 0, 3, 13, 4}, {4, 3, 0, 4, 14, 4}},                     // go to jail / back three squares
        {{5, -1, 0, 4, 17, 5}, {5, -1, 0, 4, 17, 5}},                   // advance to start
        {{4, 2, 0, 4, 15, 6}, {5, -5, 200000, 4, 16, 6}},               // back two / to the next free placement for 200 000
        {{6, 0, 0, 8, 18, 7}, {16, 200000, 0, 7, 19, 7}},               // lock the card squares / 200 000 from each player
        {{7, 1000000, 0, 5, 20, 8}, {7, 1500000, 0, 5, 21, 8}},         // auction a property of your choice
        {{8, 1200000, 0, 5, 22, 9}, {8, 800000, 0, 5, 23, 9}},          // buy any unowned property at a fixed price
        {{9, 0, 0, 6, 24, 10}, {9, 0, 0, 6, 24, 10}},                   // knock down a rival's building
        {{10, 0, 1000000, 6, 25, 11}, {10, 0, 1500000, 6, 26, 11}},     // free building, else cash
        {{11, 3, 1, 8, 27, 12}, {11, 2, 1000000, 8, 28, 12}},           // free map object
        {{12, 0, 300000, 6, 29, 13}, {14, 200000, 0, 7, 30, 13}},       // lose a building / tax per property
        {{13, 250000, 1000000, 6, 31, 14}, {13, 0, 1500000, 6, 32, 14}}, // repairs per building
        {{15, 500000, 0, 7, 33, 15}, {14, 100000, 0, 7, 34, 15}},       // tax per property at risk / per property
        {{16, 500000, 0, 7, 35, 16}, {3, 0, 0, 3, 36, 16}},             // 500 000 from each player / go to jail
    };

    private static byte[] eventDeck() {
        Le le = new Le().i16(0).i16(EVENTS.length);
        for (int e = 0; e < EVENTS.length; e++) {
            for (int[] v : EVENTS[e]) {
                if (v[0] <= 2 && e > 3) throw new IllegalStateException("keepable rule on card " + e);
                le.i32(v[0]).i32(v[1]).i32(v[2]).i16(v[3]).i16(v[4]).i16(v[5]);
            }
        }
        return le.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // 777 computer players: one row of 64 values per level (0 easy, 1 normal, 2 hard; the
    // level chosen at the seats screen is the row every player uses). Percentages unless noted.
    // ---------------------------------------------------------------------------------------
    private static final int[][] AI_COLUMNS = {
        //  easy      normal    hard
        {40, 15, 5},                      // 0  chance to leave jail early (pay/card) ...
        {40, 80, 95},                     // 1  ... plus this times the share of unowned properties
        {30, 40, 50},                     // 2  ... plus this when holding a jail card
        {0, 1, 1},                        // 3  flag: offer 300 000 for a rival's jail card
        {0, 10, 10},                      // 4  value bonus: group split between several rivals
        {100, 150, 200},                  // 5  value bonus: the property completes a group
        {30, 40, 50},                     // 6  value bonus per property already held in the group
        {10, 20, 20},                     // 7  value bonus: group held by one rival
        {30, 60, 80},                     // 8  value bonus: it blocks a poor rival's group
        {50, 80, 120},                    // 9  value bonus: it blocks a rich rival's group
        {-100, -100, -100},               // 10 mortgaged: weight on its rent (none is paid)
        {-20, -25, -30},                  // 11 mortgaged: weight on its price
        {50, 60, 80},                     // 12 protected by a blocker: weight on the rent it keeps
        {20, 30, 40},                     // 13 protected: weight on cheap-vs-dear building cost
        {-50, -75, -100},                 // 14 at risk: weight on the rent it loses
        {-5, -10, -10},                   // 15 at risk: weight on its price
        {50, 80, 100},                    // 16 group object (-10): weight on the rent
        {30, 50, 60},                     // 17 group object (-10): weight on its cost
        {500000, 1000000, 1500000},       // 18 money: worth of a -8 object standing at it
        {1000000, 2000000, 3000000},      // 19 money: worth of a -9 object standing at it
        {60, 80, 90},                     // 20 weight on the buildings' cost
        {20, 20, 30}, {20, 25, 35}, {20, 30, 40}, {20, 35, 50}, // 21-24 groups 1-4 (of the price;
        {20, 35, 50}, {20, 30, 45}, {20, 25, 40}, {20, 25, 40}, // 25-28 groups 5-8  half on rent)
        {2, 3, 4},                        // 29 turns before a price paid starts to age
        {50, 30, 20},                     // 30 ageing step toward the current worth
        {12, 6, 3},                       // 31 turns between trade proposals
        {12, 8, 6},                       // 32 turns before asking for the same square again
        {20, 10, 6},                      // 33 turns before offering for a group two rivals hold
        {3, 2, 1},                        // 34 turns a square must be held before trading it
        {500000, 400000, 300000},         // 35 money: a deal this close is accepted
        {100, 100, 100},                  // 36 weight of cash given in a trade
        {100, 115, 130},                  // 37 own squares' worth when giving them away
        {90, 85, 80},                     // 38 worth of a cash-only offer
        {100, 100, 95},                   // 39 worth of the other side / cap of an offered bundle
        {20000000, 25000000, 30000000},   // 40 money: above this, cash from humans counts less ...
        {1000000, 1000000, 1000000},      // 41 ... one point less per this much money (divisor, > 0)
        {50, 60, 70},                     // 42 ... down to this
        {0, 1, 1},                        // 43 flag: no trade that feeds a player with twice the squares
        {80, 100, 110},                   // 44 auction: top bid when short of cash, of the worth
        {0, 1, 1},                        // 45 flag: auction: never bid past the richest rival
        {50, 100, 120},                   // 46 cash reserve: weight of the board's average rent
        {500000, 1000000, 1500000},       // 47 money: least cash reserve
        {0, 1, 1},                        // 48 flag: mortgage to buy the last square of a group
        {0, 0, 1},                        // 49 flag: buy (and bid) to keep squares from rivals
        {30, 10, 5},                      // 50 chance to pass on an affordable square
        {0, 0, 0},                        // 51 unused
        {1, 0, 0},                        // 52 flag: one building round a turn (0 = build on)
        {2, 1, 1},                        // 53 turns a square must be held before building
        {3, 2, 1},                        // 54 turns to wait after building
        {4, 3, 2},                        // 55 turns to wait after placing a map object
        {50, 25, 10},                     // 56 chance to skip building in a turn
        {20, 40, 60},                     // 57 chance to try buying a map object in a turn
        {0, 1, 1},                        // 58 flag: lift mortgages when cash allows
        {6, 4, 2},                        // 59 turns before moving an "at risk" object
        {1, 0, 0},                        // 60 flag: spare human players when placing objects
        {80, 60, 40},                     // 61 chance to skip moving an "at risk" object
        {1500000, 1000000, 800000},       // 62 money: rent at which cards 0 and 1 are played
        {0, 1, 1},                        // 63 flag: sell the single square that covers a debt
    };

    private static byte[] aiProfiles() {
        if (AI_COLUMNS.length != 64) throw new IllegalStateException("AI profile has " + AI_COLUMNS.length + " columns");
        Le le = new Le().i16(0).i16(3);
        for (int row = 0; row < 3; row++) {
            for (int[] column : AI_COLUMNS) le.i32(column[row]);
        }
        return le.bytes();
    }

    // 778 coin values for the money animation, ascending (at most 7, each > 0): an amount is
    // shown as the fewest coins, largest first; particle sequences 30-36 draw them.
    private static final int[] COINS = {10000, 50000, 100000, 500000, 1000000, 5000000, 10000000};

    private static byte[] coins() {
        Le le = new Le().i16(0).i16(COINS.length);
        for (int c : COINS) le.i32(c);
        return le.bytes();
    }
}
