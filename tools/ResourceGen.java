import java.awt.BasicStroke;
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
import java.util.stream.IntStream;
import javax.imageio.ImageIO;

/**
 * Writes the game's run-time resources into src/main/resources in their plainest working form:
 * the chunk archives /0.v../3.v, the text table /hdr and /t_en, and /moregames. Art is flat colour,
 * fonts are drawn from a plain system font, sounds are empty. Run from the project's root:
 * java tools/ResourceGen.java   (the output is committed; the build does not run this).
 */
public class ResourceGen {
    /**
     * This is a relative path, so the tool must be started from the project's root.
     */
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        // Archive k holds chunks 256k onward, so entry i of this list is chunk i. The order of the
        // adds below is the numbering.
        List<byte[]> f0 = new ArrayList<>();
        // 0-9: five fonts, each an atlas PNG followed by its metrics. Fonts 0-2 are light, for the
        // dark panels; 3 and 4 are dark, for the white ones (event card, deed, hint box).
        int[][] fonts = { {11, 0xFFFFFF, 0}, {11, 0xFFFF80, 1}, {12, 0xFFFFFF, 1}, {12, 0x000000, 1}, {10, 0x000000, 0} };
        // Each entry is {point size, colour, bold flag}. Font i takes chunk 2i (its atlas PNG) and
        // 2i + 1 (its metrics).
        for (int[] f : fonts) {
            byte[][] font = font(f[0], f[1], f[2] == 1);
            f0.add(font[0]);
            f0.add(font[1]);
        }
        // 10-29 start-square arrow images and 30-49 their layouts (5 pages x 4 variants): a
        // triangle on the square, which is drawn from its top-left corner in a 112 x 66 box.
        byte[][] arrow = sprite(new int[] {0}, at(38, 16, 36, 24, tri(0xFFFFFF, 'R')));
        // The arrow has one tile and one sequence. at() sets its point to (-38, -16), so the
        // triangle lands 38 right of and 16 below the square's corner. All twenty images go in
        // before any layout, unlike the layoutFirst pairs.
        for (int i = 0; i < 20; i++) f0.add(arrow[0]);
        for (int i = 0; i < 20; i++) f0.add(arrow[1]);
        write("0.v", f0);

        List<byte[]> f1 = new ArrayList<>();
        // 256/257 board squares (TrackRacer.paintLayers): hexagons 112 wide and 56 high over a
        // 10-pixel rim, drawn from their top-left corner (columns 84 apart, rows 56). Sequences:
        // 0/1 property, 60/61 locked property, 2 start/jail/specials, 3/4/6 map-object sites,
        // 5 free placement, 7/8 ramp, 9 card square; 15/14 a building of kind 0/1 (58/59 one
        // being bought); 26-28 the marks of squares -2..-4; 64 the jail bars; 65/66 the centre.
        int[] track = seqs(67, -1, 0, 1, 0, 60, 61, 1, 7, 8, 7, 9, 9, 8, 15, 15, 9, 14, 14, 10, 58, 58, 11, 59, 59, 12,
            64, 64, 16, 65, 65, 17, 66, 66, 18);
        // Sequences 2-6 show tiles 2-6, the five square colours after the two property hexagons.
        for (int s = 2; s <= 6; s++) track[s] = s;
        // Sequences 26-28 show tiles 13-15, the three dark boxes (26 shows 13).
        for (int s = 26; s <= 28; s++) track[s] = 13 + s - 26;
        // layoutFirst puts each layout before its PNG, so 256 is this layout and 257 its image.
        // The 19 tiles here, 0-18, must stay in the order the runs in track name.
        f1.addAll(layoutFirst(sprite(track, hexCell(0xE8DFC8), hexCell(0x9A9282), hexCell(0xB8C8DC), hexCell(0xD0B8E0),
            hexCell(0xE0D090), hexCell(0xA8D8A0), hexCell(0xC8C8C8), hexCell(0x8C8C8C), hexCell(0xD8C8F0),
            mid(9, 9, box(0x1E9E3E)), mid(11, 11, box(0xC02828)), mid(9, 9, frame(0x1E9E3E, 2)), mid(11, 11, frame(0xC02828, 2)),
            at(36, 14, 40, 28, box(0x404040)), at(36, 14, 40, 28, box(0x3A8A8A)), at(36, 14, 40, 28, box(0x7040A0)),
            at(30, 0, 52, 50, bars(0x303030)), new Cell(141, 117, 0, 0, box(0x2A4A2A)), new Cell(141, 117, 0, 0, box(0x5A3A2A)))));
        // 258/259 card squares (10-12 open, 13 locked) and the nine map objects (16-24 for
        // kinds -10, -9, -8, -11..-16; 130-132 repeat 19); the animation overlays are hidden.
        int[] hazard = seqs(155, -1, 10, 12, 0, 13, 13, 1, 130, 132, 5);
        // Tiles 0 and 1 are the open and locked card frames. The map objects follow from tile 2.
        List<Cell> cells = new ArrayList<>(List.of(at(40, 12, 32, 28, frame(0x303030, 2, 0xF8F0D0)), at(40, 12, 32, 28, frame(0x303030, 2, 0x707070))));
        // The colour order is the objects' order: -10 first, then -9, -8 and -11..-16.
        for (int rgb : new int[] {0x8E44AD, 0x2C3E50, 0x16A085, 0xD35400, 0xC0392B, 0x7F8C8D, 0x27AE60, 0x2980B9, 0xF1C40F}) {
            // This is set before the add, so the first object (tile 2) goes to sequence 16 and the
            // ninth (tile 10) to 24. The run 130-132 -> 5 counts on the fourth object being tile
            // 5.
            hazard[14 + cells.size()] = cells.size();
            cells.add(at(42, 8, 28, 36, frame(0x000000, 1, rgb)));
        }
        f1.addAll(layoutFirst(sprite(hazard, cells.toArray(new Cell[0]))));
        // 260/261 marks on squares: 29 the square in play (an outline), 42-57 the colour band of
        // group (s - 42) / 2, 62 a square on the path ahead.
        int[] marker = seqs(63, -1, 29, 29, 0, 62, 62, 9);
        // Tile 0 is the outline, 112 x 66 like a square, so its point is the square's corner.
        cells = new ArrayList<>(List.of(new Cell(112, 66, 0, 0, hexLine(0xFFFFFF))));
        for (int g = 0; g < 8; g++) {
            // The bands take tiles 1-8. Group 0 shows on sequences 42 and 43, group 7 on 56 and
            // 57.
            marker[42 + 2 * g] = marker[43 + 2 * g] = cells.size();
            cells.add(at(30, 6, 52, 12, frame(0x000000, 1, GROUP[g])));
        }
        // This is tile 9, which the run for sequence 62 names. Adding it before the loop would
        // shift every band.
        cells.add(at(46, 18, 20, 20, frame(0xFFFF60, 3)));
        f1.addAll(layoutFirst(sprite(marker, cells.toArray(new Cell[0]))));
        // 262-267 layouts and 268-273 images: the owner's band on a property (seq 0, 1), by character.
        byte[][][] owner = new byte[6][][];
        // There are two sequences, both showing tile 0, so 0 and 1 look the same.
        for (int c = 0; c < 6; c++) owner[c] = sprite(new int[] {0, 0}, at(36, 42, 40, 8, frame(0x000000, 1, CHAR[c])));
        // Six layouts go first, then six images: character c's layout is 262 + c and its image 268
        // + c.
        for (int c = 0; c < 6; c++) f1.add(owner[c][1]);
        for (int c = 0; c < 6; c++) f1.add(owner[c][0]);
        // Two 16-pixel squares on opposite corners make the 32 x 32 tile repeat as a checkerboard.
        f1.add(encode(image(32, 32, (g, w, h) -> {   // 274 board background tile
            box(0x1E4A1E).on(g, w, h);
            g.setColor(new Color(0x225222));
            g.fillRect(0, 0, 16, 16);
            g.fillRect(16, 16, 16, 16);
        })));
        // 275/276 the dice, centred: 18-23 the faces 1-6, 0-17 and 24-28 faces while rolling.
        int[] dice = new int[29];
        // Tile f shows face f + 1. Sequences 0-17 cycle the faces three times (s = 8 gives tile 2,
        // face 3), 18-23 are faces 1-6, and 24-28 faces 1-5.
        for (int s = 0; s < 29; s++) dice[s] = s < 18 ? s % 6 : s < 24 ? s - 18 : s - 24;
        Cell[] faces = new Cell[6];
        for (int f = 0; f < 6; f++) faces[f] = mid(18, 18, die(f + 1));
        // Added as sprite returns it, PNG first: 275 is the image and 276 the layout, the reverse
        // of layoutFirst.
        f1.addAll(List.of(sprite(dice, faces)));
        f1.add(png(28, 10, 0x102010));       // 277 shadow under the moving token, drawn centred
        // 278-289 tokens by character, standing on their point; every sequence shows the token.
        for (int c = 0; c < 6; c++) f1.addAll(layoutFirst(sprite(seqs(120, 0), new Cell(14, 20, 7, 18, token(CHAR[c])))));
        write("1.v", f1);

        List<byte[]> f2 = new ArrayList<>();
        // 512/513 players' buttons in the top strip (Board.drawItemButton, drawColumns), 22 high:
        // 0-5 middle, 6-11 left cap (a face), 18 right cap of a selected one by character; 12-17
        // middle and 19 caps of the others; 24 the strip behind them, 24 high (and as wide: some
        // callers step by its height).
        int[] button = seqs(25, -1, 18, 18, 18, 19, 19, 19, 24, 24, 20);
        // The runs name tiles 18-20, which exist only once the loop has added its 18 tiles.
        // Sequences 20-23 stay hidden.
        cells = new ArrayList<>();
        // Character c takes tiles 3c (8 wide, 45% shade), 3c + 1 (14 wide, full colour) and 3c + 2
        // (8 wide, 30% shade). These are sequences c, 6 + c and 12 + c.
        for (int c = 0; c < 6; c++) {
            button[c] = cells.size();
            button[6 + c] = cells.size() + 1;
            button[12 + c] = cells.size() + 2;
            cells.addAll(List.of(block(8, 22, dark(CHAR[c], 45)), block(14, 22, CHAR[c]), block(8, 22, dark(CHAR[c], 30))));
        }
        // These are tiles 18, 19 and 20. The strip is as wide as it is high.
        cells.addAll(List.of(block(4, 22, 0x202020), block(4, 22, 0x505050), block(24, 24, 0x141E28)));
        f2.addAll(layoutFirst(sprite(button, cells.toArray(new Cell[0]))));
        // 514/515 frames and menu skin (Board.drawFrame/drawTiledRow/drawFooter, MenuScreen): 0-2
        // frame edge, corner and side (3 x 3); 3/4/7 a row's left, middle and right, 5/6/8 the
        // same selected (18 high: MenuScreen's row height is 4's); 9/10 up arrow, plain and lit;
        // 11-14 header icons over 16; 19/20 left arrow, plain and lit (the right one is its
        // mirror); 21 a cross; 22 the bottom bar (its height is the bar's).
        int[] skin = seqs(23, -1, 0, 2, 0, 3, 3, 1, 4, 4, 2, 7, 7, 1, 5, 5, 3, 6, 6, 4, 8, 8, 3, 9, 9, 5, 10, 10, 6,
            16, 16, 11, 19, 19, 12, 20, 20, 13, 21, 21, 14, 22, 22, 15);
        // Sequences 11-14 show tiles 7-10, the four 26 x 24 icons. The runs left them hidden.
        for (int s = 11; s <= 14; s++) skin[s] = s - 4;
        // The tile order 0-15 must match the run targets: 0 the 3 x 3 edge, 1-2 a plain row, 3-4 a
        // selected one, 5-6 up arrows, 7-10 icons, 11 the box behind them, 12-13 left arrows, 14
        // the cross, 15 the bar.
        f2.addAll(layoutFirst(sprite(skin, block(3, 3, 0x8CA0C8), block(18, 18, 0x4A6E9C), block(18, 18, 0x2F5580),
            block(18, 18, 0x52A872), block(18, 18, 0x3D8C5A), mid(12, 8, tri(0xC8C8C8, 'U')), mid(12, 8, tri(0xFFE040, 'U')),
            mid(26, 24, box(0x6A9FD8)), mid(26, 24, box(0x70C070)), mid(26, 24, box(0xE0A040)), mid(26, 24, box(0xC07070)),
            mid(32, 28, box(0xF0F0F0)), new Cell(8, 12, 0, 0, tri(0xC8C8C8, 'L')), new Cell(8, 12, 0, 0, tri(0xFFE040, 'L')),
            mid(24, 24, cross(0xE02020)), block(8, 18, 0x101828))));
        // 516/517 trade screen (Board.drawMatchScreen, drawCardRow): 5 a deal mark, 6 the side
        // the money goes to, 7/8 buildings, 9/10/12/13 a property's state, 20 the cursor on a
        // card, 21-28/29-36 property cards of group s - 21/s - 29 owned/not, 41-44/37-40 the
        // keepable cards owned/not, 45 their cursor, 47/46 ends and middle of a strip.
        int[] icon = seqs(48, -1, 5, 5, 0, 6, 6, 1, 7, 7, 2, 8, 8, 3, 9, 9, 4, 10, 10, 5, 12, 12, 6, 13, 13, 7,
            20, 20, 8, 37, 40, 25, 41, 44, 26, 45, 45, 27, 46, 46, 28, 47, 47, 29);
        // These are tiles 0-8. The group cards start at 9, which the loops below and the run 37-40
        // -> 25 count on.
        cells = new ArrayList<>(List.of(block(10, 10, 0x20C040), mid(12, 12, tri(0xFFE040, 'R')), mid(10, 10, box(0xC02828)),
            mid(10, 10, box(0x1E9E3E)), mid(16, 16, box(0x2C3E50)), mid(16, 16, box(0x27AE60)), mid(16, 16, box(0xC0392B)),
            mid(16, 16, box(0x8E44AD)), new Cell(26, 32, 0, 0, frame(0xFFFFFF, 2))));
        // The owned cards are tiles 9-16, by group.
        for (int g = 0; g < 8; g++) cells.add(new Cell(26, 32, 0, 0, frame(0x000000, 1, GROUP[g])));
        // The unowned cards are tiles 17-24: the same colours at 40%.
        for (int g = 0; g < 8; g++) cells.add(new Cell(26, 32, 0, 0, frame(0x404040, 1, dark(GROUP[g], 40))));
        // Sequence 21 + g shows tile 9 + g.
        for (int g = 0; g < 8; g++) icon[21 + g] = 9 + g;
        // Sequence 29 + g shows tile 17 + g.
        for (int g = 0; g < 8; g++) icon[29 + g] = 17 + g;
        // These are tiles 25-29, named by the runs for sequences 37-47: 25 an unowned keepable
        // card, 26 an owned one, 27 the cursor, 28 a strip's middle, 29 its ends.
        cells.addAll(List.of(new Cell(26, 18, 0, 0, frame(0x404040, 1, 0x606060)), new Cell(26, 18, 0, 0, frame(0x000000, 1, 0xF0E0A0)),
            new Cell(30, 22, 0, 0, frame(0xFFFF60, 2)), block(20, 20, 0x2F5580), block(20, 20, 0x4A6E9C)));
        f2.addAll(layoutFirst(sprite(icon, cells.toArray(new Cell[0]))));
        // 518/519 frames over a deed's colour fills in the auction (Board.drawDetailPanel).
        f2.addAll(layoutFirst(sprite(new int[] {0, 1, 1}, new Cell(74, 50, 0, 0, frame(0x303030, 3)), new Cell(44, 34, 0, 0, frame(0x303030, 2)))));
        f2.add(png(16, 16, 0x184018));       // 520 background tile
        f2.add(png(16, 16, 0x286028));       // 521 top-row tile
        // 522/523 event-card pictures 0-16 (Board.drawOverlay), right of the text.
        cells = new ArrayList<>();
        // The point (-16, -28) puts each picture 16 right of and 28 below the caller's point. Hues
        // i / 17 step evenly round the colour wheel, so the seventeen pictures differ.
        for (int i = 0; i < 17; i++) cells.add(new Cell(80, 76, -16, -28, frame(0x303030, 1, Color.HSBtoRGB(i / 17f, 0.5f, 0.85f))));
        f2.addAll(layoutFirst(sprite(IntStream.range(0, 17).toArray(), cells.toArray(new Cell[0]))));
        // 524/525 hint box (Board.paint): 0/1 the figure right of the text, 2 the text's side edges.
        f2.addAll(layoutFirst(sprite(new int[] {0, 1, 2}, block(70, 120, 0x6080B0), block(70, 120, 0x80A060), block(6, 153, 0xB0B0B0))));
        // 526/527 board overview (TrackRacer.paintLayers with flag): 0-7 property hexagons by
        // group and 8-14 squares -7..-1, 20 x 18 from their corner; 20-25 tokens; 26-31 owner marks.
        int[] mini = seqs(32, -1);
        // Every entry of mini is set again below, so its fill matters only for the length, 32.
        cells = new ArrayList<>();
        // With depth 0 the hexagon has no rim.
        for (int g = 0; g < 8; g++) cells.add(new Cell(20, 18, 0, 0, hex(GROUP[g], 0)));
        // Tiles 8-14 are kinds -7 to -1, so kind k is tile 15 + k (-2 is tile 13). The colours
        // match the full-size squares.
        for (int rgb : new int[] {0x8C8C8C, 0xD8C8F0, 0xA8D8A0, 0x7040A0, 0x3A8A8A, 0x404040, 0xFFFFFF}) cells.add(new Cell(20, 18, 0, 0, hex(rgb, 0)));
        // These are the tokens, tiles 15-20, centred.
        for (int c = 0; c < 6; c++) cells.add(mid(6, 6, frame(0x000000, 1, CHAR[c])));
        // These are the owner marks, tiles 21-26, placed 7 right of and 6 below the hexagon's
        // corner.
        for (int c = 0; c < 6; c++) cells.add(at(7, 6, 6, 6, frame(0x000000, 1, CHAR[c])));
        // Sequences 0-14 show tiles 0-14, 15-19 are hidden, and 20-31 show tiles 15-26 (20 -> 15,
        // 31 -> 26).
        for (int s = 0; s < 32; s++) mini[s] = s < 15 ? s : s < 20 ? -1 : s - 5;
        f2.addAll(layoutFirst(sprite(mini, cells.toArray(new Cell[0]))));
        // 528/529 results podium blocks 0-2 and 3 for the last player (Board.drawHandRow).
        f2.addAll(layoutFirst(sprite(new int[] {0, 1, 2, 3}, block(100, 34, 0xD4AF37), block(100, 34, 0xC0C0C0), block(100, 34, 0xCD7F32), block(100, 34, 0x707070))));
        f2.add(png(120, 60, 0x102040));      // 530 loading picture 1
        f2.add(png(120, 60, 0x104020));      // 531 loading picture 2
        f2.add(png(200, 60, 0x402010));      // 532 title
        // 533/534 rows (Board.drawTiledRow): seats 40 high, empty (0, 1, 22) or by character L
        // (2 + 2L, 3 + 2L, 23 + L); 14/15/29 the seats' bottom row, centred on its point; 30-32
        // the main menu's row, 30 high (the main menu sits on 3's height).
        int[] hand = seqs(33, -1, 0, 0, 1, 1, 1, 0, 22, 22, 1, 14, 14, 15, 15, 15, 14, 29, 29, 15, 30, 30, 17, 31, 31, 16, 32, 32, 17);
        // Tiles 0 and 1 are the empty seat's two shades. The runs naming tiles 14-17 count on the
        // loop adding exactly twelve more.
        cells = new ArrayList<>(List.of(block(40, 40, 0x3A3A3A), block(40, 40, 0x555555)));
        for (int c = 0; c < 6; c++) {
            // For character c, tile 2 + 2c is the 45% shade and 3 + 2c the 65% one. Sequences 2 +
            // 2c and 23 + c show the lighter tile, 3 + 2c the darker (c = 0: sequences 2 and 23
            // show tile 3).
            hand[2 + 2 * c] = hand[23 + c] = cells.size() + 1;
            hand[3 + 2 * c] = cells.size();
            cells.addAll(List.of(block(40, 40, dark(CHAR[c], 45)), block(40, 40, dark(CHAR[c], 65))));
        }
        // These are tiles 14-17. Tiles 14 and 15 have their point 12 down the left edge, half
        // their height.
        cells.addAll(List.of(new Cell(24, 24, 0, 12, box(0x2F5580)), new Cell(24, 24, 0, 12, box(0x4A6E9C)), block(30, 30, 0x2F5580), block(30, 30, 0x4A6E9C)));
        f2.addAll(layoutFirst(sprite(hand, cells.toArray(new Cell[0]))));
        // 535/536 board facts (Board.drawInfoPanel), centred: 0 side pool, 1/2 dice, 3 map
        // object, 4/7 pools, 5/8 small marks, 6 cash, 9 hand, 10 the board.
        f2.addAll(layoutFirst(sprite(IntStream.range(0, 11).toArray(), mid(16, 16, box(0x6A9FD8)), mid(16, 16, die(5)), mid(16, 16, die(3)),
            mid(16, 16, box(0xA070C0)), mid(16, 16, box(0x70C070)), mid(11, 11, box(0xE0A040)), mid(22, 14, box(0x40B040)),
            mid(16, 16, box(0xC07070)), mid(11, 11, box(0x40A0E0)), mid(16, 16, box(0xE0E0E0)), mid(22, 20, hex(0x3A7A3A, 0)))));
        f2.add(png(240, 24, 0x303060));      // 537 banner
        write("2.v", f2);

        List<byte[]> f3 = new ArrayList<>();
        // 768/769 particles (ParticleSystem, drawn centred by the caller): 0-6 burst, 24-28 dust,
        // 29 spark, 30-36 coins by value, 37-42 falling coins.
        int[] part = seqs(43, 0, 24, 28, 1, 29, 29, 2, 37, 42, 10);
        // The default is tile 0, not hidden, so sequences 0-23 that no run names show the burst
        // block. Tiles 0-2 are burst, dust and spark.
        cells = new ArrayList<>(List.of(block(8, 8, 0xFF9020), block(6, 6, 0xA0A0A0), block(4, 4, 0xFFFFA0)));
        for (int i = 0; i < 7; i++) {
            // Coin i, 6 + i pixels square, is tile 3 + i and sequence 30 + i: i = 0 is 6 x 6, i =
            // 6 is 12 x 12.
            part[30 + i] = cells.size();
            cells.add(new Cell(6 + i, 6 + i, 0, 0, frame(0x806000, 1, 0xFFD700)));
        }
        // This is tile 10, which the run 37-42 names. It has to follow the seven coins.
        cells.add(new Cell(8, 8, 0, 0, frame(0x806000, 1, 0xFFD700)));
        // PNG first, so 768 is the image and 769 the layout.
        f3.addAll(List.of(sprite(part, cells.toArray(new Cell[0]))));
        // tables() gives nine chunks. Any other count would shift the sound chunks off 779-798.
        f3.addAll(GameData.tables());        // 770-778 game data
        // The empty entries keep the sound chunks on their numbers.
        for (int i = 779; i <= 798; i++) f3.add(new byte[0]); // sounds: empty
        write("3.v", f3);

        text();
        // This file is written raw, not as an archive.
        FileOutputStream more = new FileOutputStream(OUT + "moregames");
        more.write(GameData.moreGames());
        more.close();
    }

    /** A chunk archive: 24-byte header, a 16-byte index entry per chunk, then the payloads. */
    static void write(String name, List<byte[]> chunks) throws IOException {
        // The archive is built in memory so its size can be checked before any file is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[24]);
        // Payloads start after the header and the index, and offsets count from the file's start:
        // with three chunks the first payload is at 24 + 48 = 72.
        int offset = 24 + 16 * chunks.size();
        for (byte[] c : chunks) {
            // DataOutputStream writes these big-endian.
            out.writeInt(offset);
            out.writeInt(c.length);
            out.writeInt(0);
            out.writeInt(0);
            offset += c.length;
        }
        // Payloads follow in index order with no padding, so each offset is the previous one plus
        // its length.
        for (byte[] c : chunks) out.write(c);
        // The limit covers the header and the index too.
        if (bytes.size() > 125000) throw new IOException(name + " is past the game's 125000-byte buffer");
        FileOutputStream file = new FileOutputStream(OUT + name);
        bytes.writeTo(file);
        file.close();
    }

    /**
     * Index c is character c. Shades, buttons, seats, tokens and owner marks follow this order.
     */
    static final int[] CHAR = {0x0072BC, 0x955436, 0x00A151, 0xF7941D, 0xED1C24, 0xFFF200};  // Board.codes
    static final int[] GROUP = {0x955436, 0xABE1FA, 0xD83D96, 0xF7941D, 0xED1C24, 0xFFF200, 0x00A151, 0x0072BC}; // Board.colorPalette

    /** Paints a w x h cell from its top-left corner. */
    interface Paint { void on(Graphics2D g, int w, int h); }

    /** A tile: a w x h cell of a sprite's image, drawn with its point (ax, ay) where the caller draws. */
    record Cell(int w, int h, int ax, int ay, Paint paint) {}

    static Cell block(int w, int h, int rgb) { return new Cell(w, h, 0, 0, box(rgb)); }

    /**
     * The point is the centre, rounded down: 9 x 9 gives (4, 4).
     */
    static Cell mid(int w, int h, Paint p) { return new Cell(w, h, w / 2, h / 2, p); }

    /** A w x h piece at (x, y) of a frame box that the caller draws from its top-left corner. */
    static Cell at(int x, int y, int w, int h, Paint p) { return new Cell(w, h, -x, -y, p); }

    /** A board square, drawn from its top-left corner. */
    static Cell hexCell(int rgb) { return new Cell(112, 66, 0, 0, hex(rgb, 10)); }

    static Paint box(int rgb) { return (g, w, h) -> { g.setColor(new Color(rgb)); g.fillRect(0, 0, w, h); }; }

    /**
     * This draws t one-pixel rectangles, each a pixel further in. The -1 keeps the outer one
     * inside the cell: t = 2 on a 10-wide cell spans 0-9 and 1-8.
     */
    static Paint frame(int rgb, int t) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            for (int i = 0; i < t; i++) g.drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
        };
    }

    /**
     * The fill goes first and the outline over it. Reversed, the fill would cover the outline.
     */
    static Paint frame(int rgb, int t, int fill) { return (g, w, h) -> { box(fill).on(g, w, h); frame(rgb, t).on(g, w, h); }; }

    /** A triangle pointing up, left or right. */
    static Paint tri(int rgb, char dir) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            // 'U' has its apex top-centre. Any char but 'U' and 'L' points right.
            if (dir == 'U') g.fillPolygon(new int[] {0, w / 2, w}, new int[] {h, 0, h}, 3);
            else g.fillPolygon(dir == 'L' ? new int[] {w, 0, w} : new int[] {0, w, 0}, new int[] {0, h / 2, h}, 3);
        };
    }

    static int[][] hexagon(int w, int h) {
        // Corners run clockwise from the left middle. w - 1 and h - 1 keep them on the cell's last
        // pixel: 112 x 56 gives x 0, 28, 83, 111 and y 28, 0, 0, 28, 55, 55.
        return new int[][] {{0, w / 4, w - 1 - w / 4, w - 1, w - 1 - w / 4, w / 4}, {h / 2, 0, 0, h / 2, h - 1, h - 1}};
    }

    /** A hexagon over the cell but its lowest `depth` rows, on a darker rim that deep. */
    static Paint hex(int rgb, int depth) {
        return (g, w, h) -> {
            // The face uses h - depth rows: a 112 x 66 hexCell gets a 56-high top over a 10-pixel
            // rim.
            int[][] p = hexagon(w, h - depth);
            Color c = new Color(rgb);
            // The dark copy is drawn depth lower first. Translating back before the face lets the
            // face cover all of it but the lower edge, which shows as the rim.
            g.translate(0, depth);
            g.setColor(c.darker().darker());
            g.fillPolygon(p[0], p[1], 6);
            g.translate(0, -depth);
            g.setColor(c);
            g.fillPolygon(p[0], p[1], 6);
            g.setColor(c.darker());
            g.drawPolygon(p[0], p[1], 6);
        };
    }

    /** The outline of a board square's top. */
    static Paint hexLine(int rgb) {
        return (g, w, h) -> {
            // This uses the same top as hexCell (height less its 10-pixel rim), so the outline
            // sits on the face, not the rim.
            int[][] p = hexagon(w, h - 10);
            g.setColor(new Color(rgb));
            // The 3-pixel stroke is centred on the edge and partly leaves the cell. sprite clips
            // it to the cell.
            g.setStroke(new BasicStroke(3));
            g.drawPolygon(p[0], p[1], 6);
        };
    }

    static Paint bars(int rgb) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            // Bars are 3 pixels wide every 10 pixels, under a 3-pixel top rail.
            for (int x = 0; x < w; x += 10) g.fillRect(x, 0, 3, h);
            g.fillRect(0, 0, w, 3);
        };
    }

    static Paint cross(int rgb) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            g.setStroke(new BasicStroke(4));
            g.drawLine(2, 2, w - 3, h - 3);
            g.drawLine(w - 3, 2, 2, h - 3);
        };
    }

    /** A die showing `face` pips. */
    static Paint die(int face) {
        return (g, w, h) -> {
            frame(0x000000, 1, 0xFFFFFF).on(g, w, h);
            g.setColor(Color.BLACK);
            // Pips sit on a 3 x 3 grid read row by row: p % 3 is the column, p / 3 the row. A face
            // outside 1-6 throws.
            int[][] pips = {{4}, {0, 8}, {0, 4, 8}, {0, 2, 6, 8}, {0, 2, 4, 6, 8}, {0, 2, 3, 5, 6, 8}};
            // Pip centres are at quarters of the cell, and each pip is 3 x 3 around its centre: on
            // 18 x 18 the middle pip covers 8-10.
            for (int p : pips[face - 1]) g.fillRect(w * (1 + p % 3) / 4 - 1, h * (1 + p / 3) / 4 - 1, 3, 3);
        };
    }

    /** A pawn: a head over a body, outlined in black. */
    static Paint token(int rgb) {
        return (g, w, h) -> {
            // Black goes first, then the colour one pixel in, leaving a one-pixel outline. On 14 x
            // 20 the head is 10 across and the body spans rows 7-19.
            g.setColor(Color.BLACK);
            g.fillOval(2, 0, w - 4, w - 4);
            g.fillRoundRect(0, w / 2, w, h - w / 2, 4, 4);
            g.setColor(new Color(rgb));
            g.fillOval(3, 1, w - 6, w - 6);
            g.fillRoundRect(1, w / 2 + 1, w - 2, h - w / 2 - 2, 4, 4);
        };
    }

    static int dark(int rgb, int percent) {
        // Each channel is scaled. Percent up to 100 keeps it in 0-255: 0x0072BC at 45 gives
        // 0x003354.
        int r = (rgb >> 16 & 255) * percent / 100, g = (rgb >> 8 & 255) * percent / 100, b = (rgb & 255) * percent / 100;
        return r << 16 | g << 8 | b;
    }

    /** n sequences showing tile `tile` (-1: a hidden frame), but for (first, last, tile) runs. */
    static int[] seqs(int n, int tile, int... runs) {
        int[] s = new int[n];
        java.util.Arrays.fill(s, tile);
        // Runs are (first, last, tile), with last inclusive, applied in order so later ones win:
        // seqs(5, -1, 1, 2, 7) is {-1, 7, 7, -1, -1}. The run list must be a multiple of three
        // long.
        for (int i = 0; i < runs.length; i += 3) java.util.Arrays.fill(s, runs[i], runs[i + 1] + 1, runs[i + 2]);
        return s;
    }

    static BufferedImage image(int w, int h, Paint p) {
        // ARGB, so pixels no Paint touches stay transparent.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        p.on(g, w, h);
        g.dispose();
        return image;
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        return encode(image(w, h, box(rgb)));
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static List<byte[]> layoutFirst(byte[][] sprite) {
        return List.of(sprite[1], sprite[0]);
    }

    /**
     * A sprite: {PNG, layout}. The PNG holds the cells side by side; the layout (LevelData,
     * big-endian) has a tile per cell, whose frame box is the cell, and sequence s shows tile
     * seq[s] in one frame (a hidden frame where seq[s] is -1).
     */
    static byte[][] sprite(int[] seq, Cell... cells) throws IOException {
        // The cells sit side by side. Height starts at 1, so the image is never zero pixels high.
        int width = 0, height = 1;
        for (Cell c : cells) {
            width += c.w();
            height = Math.max(height, c.h());
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Ten fields per tile, stored field by field: all tiles' x, then all y, and so on.
        int[][] columns = new int[10][cells.length];
        for (int i = 0, x = 0; i < cells.length; x += cells[i++].w()) {
            Cell c = cells[i];
            // A fresh Graphics per cell keeps the translate and clip from carrying over. The clip
            // stops strokes spilling into the next cell.
            Graphics2D g = image.createGraphics();
            g.translate(x, 0);
            g.clipRect(0, 0, c.w(), c.h());
            c.paint().on(g, c.w(), c.h());
            g.dispose();
            // The fields are the tile's place and size in the PNG, a frame box of the same size at
            // (0, 0), then its point.
            int[] tile = {x, 0, c.w(), c.h(), 0, 0, c.w(), c.h(), c.ax(), c.ay()};
            for (int k = 0; k < 10; k++) columns[k][i] = tile[k];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The counts are single bytes, so neither cells nor sequences may pass 255.
        out.write(new byte[] {0, 0, 0, 1, (byte) cells.length, (byte) seq.length});
        for (int[] column : columns) for (int v : column) out.writeShort(v);
        // Hidden sequences (-1) take tile 0's size. The max also keeps the index in range.
        for (int s : seq) out.writeShort(cells[Math.max(s, 0)].w());   // frame box and point
        for (int s : seq) out.writeShort(cells[Math.max(s, 0)].h());
        // Two zeros per sequence: every frame box's point is (0, 0).
        for (int s = 0; s < 2 * seq.length; s++) out.writeShort(0);
        for (int s : seq) out.writeByte(1);                              // one frame,
        for (int s : seq) out.writeByte(0x41);                           // one a second, looping
        // Hidden frames name tile 0 with flag 4.
        for (int s : seq) out.write(new byte[] {(byte) Math.max(s, 0), (byte) (s < 0 ? 4 : 0), 0, 0}); // tile, flags, dx, dy
        return new byte[][] {encode(image), bytes.toByteArray()};
    }

    /** A font: an atlas of the printable ASCII characters and its metrics chunk. */
    static byte[][] font(int size, int rgb, boolean bold) throws IOException {
        Font awt = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        // This 1 x 1 image exists only to get the font's metrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
        // Each atlas row is one cell high: ascent plus descent.
        int ascent = fm.getAscent(), descent = fm.getDescent(), cell = ascent + descent;
        // Glyph positions are written as single bytes, so the atlas is kept 240 wide.
        int atlasW = 240, x = 0, y = 0;
        int[] gx = new int[95], gy = new int[95], gw = new int[95];
        // The space (32) gets no glyph. The arrays are indexed c - 32, so index 0 stays unset.
        for (int c = 33; c < 127; c++) {
            // Width is at least 1, so no glyph gets an empty slot.
            int w = Math.max(1, fm.charWidth((char) c));
            // A glyph that would pass the right edge starts a new row.
            if (x + w > atlasW) { x = 0; y += cell; }
            gx[c - 32] = x; gy[c - 32] = y; gw[c - 32] = w;
            // A one-pixel gap keeps neighbouring glyphs apart.
            x += w + 1;
        }
        BufferedImage atlas = new BufferedImage(atlasW, y + cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        // Anti-aliasing is off, so every drawn pixel is exactly rgb on a transparent ground.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awt);
        g.setColor(new Color(rgb));
        // y + ascent is the baseline, so each glyph's top is its row's top.
        for (int c = 33; c < 127; c++) g.drawString(String.valueOf((char) c), gx[c - 32], gy[c - 32] + ascent);
        g.dispose();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 1, 2, 1, (byte) ascent, (byte) descent, (byte) (size / 2), 1});
        out.writeShort(95);
        out.writeShort(94); // one piece for every character but the space
        for (int c = 32; c < 127; c++) out.writeShort(c);
        int offset = 0;
        // These are offsets into the per-character records. The space's record is 2 bytes and
        // every other 8, so '!' is at 2 and '"' at 10.
        for (int c = 32; c < 127; c++) {
            out.writeShort(offset);
            offset += c == 32 ? 2 : 8;
        }
        for (int c = 32; c < 127; c++) {
            int i = c - 32;
            // The advance is the space's own width, or the glyph's width for the others.
            out.writeByte(c == 32 ? fm.charWidth(' ') : gw[i]);
            if (c == 32) { out.writeByte(0); continue; }
            out.writeByte(1);
            // The piece is atlas x and y, dx 0, dy -descent, width and cell height.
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
            // These strings are plain ASCII, one byte a character, so s.length() below is each
            // string's byte count.
            for (String s : blocks[b]) data.write(s.getBytes("US-ASCII"));
            out.writeByte(b + 1);                // block b+1 uses buffer b+1
            out.writeShort(blocks[b].length);
            // Sizes and offsets are 16 bits, so a block's text must stay under 65536 bytes.
            out.writeShort(data.size());
            int offset = 0;
            // Each block in t_en is count + 1 offsets, from 0 up to the block's size, then its
            // text: "T0", "T1" gives 0, 2, 4 and then T0T1.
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
        // Placeholder text: string i reads "Ti".
        for (int i = 0; i < s.length; i++) s[i] = "T" + i;
        for (int[] slot : SLOTS) {
            StringBuilder b = new StringBuilder("T" + slot[0]);
            // Slots are appended as " \0", " \1", and so on: {153, 3} gives "T153 \0 \1 \2".
            for (int a = 0; a < slot[1]; a++) b.append(" \\").append(a);
            s[slot[0]] = b.toString();
        }
        // These overwrite the placeholders. None of 43-49 is in SLOTS.
        s[43] = "$";
        s[44] = ".";
        s[45] = ",";
        s[47] = "B";
        s[48] = "M";
        s[49] = "K";
        // 290-296: the seven help topics, 20 lines each ('|' breaks a line), more than the page shows.
        for (int i = 290; i <= 296; i++) {
            for (int line = 2; line <= 20; line++) s[i] += "|" + line;
        }
        return s;
    }

    /** Block 2: the strings of the "more games" page, numbered on from block 1. */
    static String[] moreGamesStrings() {
        String[] s = new String[16];
        // Ids run 1024-1039, continuing after block 1's 1024 strings.
        for (int i = 0; i < s.length; i++) s[i] = "T" + (1024 + i);
        return s;
    }

    /** The "more games" page: one game a line, "title|address"; the addresses stay on this machine. */
    static byte[] moreGames() {
        return "T1024|http://127.0.0.1/1\nT1025|http://127.0.0.1/2\nT1026|http://127.0.0.1/3\n".getBytes();
    }

    /**
     * The nine game-data chunks 770-778 (archive /3.v entries 2-10). Every chunk is little-endian
     * and starts with an int16 the game skips (written as 0). Money is in the game's own unit: the
     * pass-start salary is 2 000 000, bail 500 000, and the paid map objects cost 2 000 000 (-8)
     * and 7 000 000 (-9).
     */
    static java.util.List<byte[]> tables() throws java.io.IOException {
        // The add order gives the chunk numbers: 770 pieces, 771-775 boards 1-5, 776 events, 777
        // computer players, 778 coins.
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
            // An out-of-range count fails here instead of wrapping.
            if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) throw new IllegalArgumentException("int16 " + v);
            out.write(v & 0xFF);
            out.write((v >> 8) & 0xFF);
            return this;
        }

        Le i32(int v) {
            // Low byte first: 600000 (0x000927C0) is C0 27 09 00.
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
            // Each property is 14 ints (56 bytes): group, price, three stats and nine rents.
            le.i32(group).i32(price).i32(cost).i32(2 * cost).i32(3 * cost);
            // Rent is rounded half up to 10 000, done in long so price times percent cannot
            // overflow int. 600000 gives 120000 with no buildings and 3000000 with eight.
            for (int pct : RENT_PERCENT) le.i32((int) ((long) price * pct / 100 + 5000) / 10000 * 10000);
        }
        return le.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // 771-775 boards. Per board: starting cash, dice (1 or 2), the bank's stock of kind-0 and
    // kind-1 buildings (0 turns kind 1 off), how many -10, -9 and -8 objects may be bought during
    // the game, S = number of free blocking objects and their kinds (-11..-13), then X = number of
    // free "at risk" objects and their kinds (-14..-16); every board here has X = S.
    // A+B+C+S+X stays <= 12 (the game holds 12 objects).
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
        // Column parity sets the half-row offset: from even column 2 row 3, UR stays on row 3;
        // from odd column 3 row 3 it goes to row 2.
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
        // Cells are neighbours one row apart in one column, or in the next column on the same row
        // or one row off, the direction set by the first cell's parity.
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
                // A jump's count is one digit.
                times = token.charAt(1) - '0';
                dir = token.substring(2);
            } else if (token.contains("*")) {
                dir = token.substring(0, token.indexOf('*'));
                times = Integer.parseInt(token.substring(token.indexOf('*') + 1));
            }
            // A jump is one slot whose step covers times cells. A run is times slots of one cell
            // each.
            for (int s = 0; s < (jump ? 1 : times); s++) {
                int[] c = cells[i];
                for (int k = 0; k < (jump ? times : 1); k++) c = hexStep(c[0], c[1], dir);
                // A slot's axis is the direction leaving it.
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
        // The shift is even, keeping each column's parity. minCol -2 gives 3, odd, so dc = 4 and
        // the leftmost column becomes 2. An odd shift would swap which columns sit lower and break
        // the neighbours.
        int dc = (1 - minCol) % 2 == 0 ? 1 - minCol : 2 - minCol;
        for (int s = 0; s < n; s++) {
            cells[s] = new int[] {cells[s][0] + dc, cells[s][1] + 1 - minRow};
            // This sums each slot's height in half rows, even columns counting half a row lower.
            sumY += 2 * cells[s][1] + ((cells[s][0] & 1) == 0 ? 1 : 0);
        }
        // The board is checked before anything is written, which also keeps freeS within the three
        // kinds below.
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
            // A vertical step takes the axis of the nearest earlier diagonal step, wrapping round
            // the ring.
            for (int back = 1; a < 0 && back < n; back++) a = axis[(s - back + n) % n]; // vertical: keep the last diagonal axis
            // A slot is far when it lies above the ring's mean height. Both sides are scaled by n,
            // so nothing is divided.
            boolean far = (2 * cells[s][1] + ((cells[s][0] & 1) == 0 ? 1 : 0)) * n < sumY;
            int variant = a == 0 ? (far ? 0 : 3) : (far ? 2 : 1);
            // Each slot is 16 bytes: kind, column, row, variant.
            le.i32(b.kinds[s]).i32(cells[s][0]).i32(cells[s][1]).i32(variant);
        }
        return le.bytes();
    }

    /** Fails the generator if a board breaks a rule the game relies on. */
    private static void checkBoard(BoardDef b, int[][] cells, int n) {
        // These first checks overwrite err, so the last failing one is reported. The loop stops at
        // its first error.
        String err = null;
        int specials = 0, jail = 0, start = 0, props = 0, run = 0;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        if (n < 7 || n > 33 || n % 2 != 0) err = "slot count " + n;
        if (b.dice < 1 || b.dice > 2 || b.freeS > 3) err = "dice or free objects";
        // Blocking and at-risk objects count twice, as S = X = freeS.
        if (b.objA + b.objB + b.objC + 2 * b.freeS > 12) err = "more than 12 map objects";
        if (b.kinds[0] != -1) err = "slot 0 is not the start";
        for (int s = 0; s < n && err == null; s++) {
            int k = b.kinds[s];
            // The key col * 1000 + row is unique while rows stay below 1000.
            if (!seen.add(cells[s][0] * 1000 + cells[s][1])) err = "cell used twice at slot " + s;
            if (cells[s][0] < 1 || cells[s][1] < 1) err = "cell off the map at slot " + s;
            if (k >= PIECES.length || k < -7) err = "bad kind at slot " + s;
            if (k >= 0) props++;
            if (k == -1) start++;
            if (k == -2) jail++;
            if (k < 0 && k != -1 && k != -5 && k != -7) specials++;
            // A run of properties and -5 squares must be even when another kind ends it. The run
            // resets only then.
            if (k >= 0 || k == -5) run++;
            else if (run % 2 != 0) err = "odd run of properties/-5 before slot " + s;
            else run = 0;
            int t = (s + 1) % n;
            // A ramp followed by a ramp is the jump, which need not be adjacent.
            boolean ramp = k == -7 && b.kinds[t] == -7;
            if (!ramp && !hexAdjacent(cells[s][0], cells[s][1], cells[t][0], cells[t][1])) err = "slots " + s + "/" + t + " not adjacent";
            if (k == -7 && !ramp && b.kinds[(s + n - 1) % n] != -7) err = "lone ramp at " + s;
            // Only slots two or more apart must not touch. Slots 0 and n - 1 are ring neighbours
            // and exempt.
            for (int o = s + 2; o < n && err == null; o++) {
                if (!(s == 0 && o == n - 1) && hexAdjacent(cells[s][0], cells[s][1], cells[o][0], cells[o][1])) err = "slots " + s + " and " + o + " touch";
            }
        }
        // The last run has no special after it in the loop, so it is checked here.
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
                // Rules 0-2 belong only on the keepable cards 0-3.
                if (v[0] <= 2 && e > 3) throw new IllegalStateException("keepable rule on card " + e);
                // Each variant is 18 bytes: three ints, then title, body and picture as int16.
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
        // Each level needs all 64 values.
        if (AI_COLUMNS.length != 64) throw new IllegalStateException("AI profile has " + AI_COLUMNS.length + " columns");
        Le le = new Le().i16(0).i16(3);
        for (int row = 0; row < 3; row++) {
            // The order is all 64 values for easy, then normal, then hard. Every column needs
            // three entries.
            for (int[] column : AI_COLUMNS) le.i32(column[row]);
        }
        return le.bytes();
    }

    // 778 coin values for the money animation, ascending (at most 7, each > 0): an amount is
    // shown as the fewest coins, largest first; particle sequences 30-36 draw them.
    private static final int[] COINS = {10000, 50000, 100000, 500000, 1000000, 5000000, 10000000};

    private static byte[] coins() {
        // The count is at most 7, one for each coin sequence 30-36.
        Le le = new Le().i16(0).i16(COINS.length);
        for (int c : COINS) le.i32(c);
        return le.bytes();
    }
}
