import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * Writes the placeholder data set under src/main/resources: packed files (BinFile), text tables
 * (LineText), frame groups (SpriteGroup records), the map (MapObject sections) and silent sounds.
 * Run once from the project root: java tools/MakeData.java
 * Input: tools/hud-pages.txt (the Hud event pages, packed as raw entry 33).
 * Formats: as documented in the readers.
 */
public class MakeData {

    static final String OUT = "src/main/resources/";

    // Grid codes read by Level
    static final int SOLID = 1, LADDER = 2, EXIT = 3;
    // Map tile images in sheet "0"
    static final int T_CHEST = 0, T_FLOOR = 11, T_LADDER = 12, T_DOOR = 13, T_SWITCH = 17;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        new File(OUT).mkdirs();
        raw();
        small();
        sheet("load", sizes(5, 24, 24), 0x4080C0, false);
        List<byte[]> qq = new ArrayList<byte[]>();
        qq.add(png(11, 121, 0xC0C0C0, false));
        pack("qq", qq);
        sheet("moregame", sizes(20, 20, 20), 0x808080, false);
        tiles();
        bins();
        groups();
        map();
        sounds();
    }

    // ---- images -------------------------------------------------------------------------

    static int[][] sizes(int n, int w, int h) {
        int[][] s = new int[n][];
        for (int i = 0; i < n; i++) {
            s[i] = new int[] {w, h};
        }
        return s;
    }

    static void sheet(String name, int[][] sizes, int rgb, boolean filled) throws IOException {
        List<byte[]> e = new ArrayList<byte[]>();
        for (int i = 0; i < sizes.length; i++) {
            e.add(png(sizes[i][0], sizes[i][1], rgb, filled));
        }
        pack(name, e);
    }

    /** A box: index 0 transparent, 1 the colour (filled inside), 2 a darker border. */
    static byte[] png(int w, int h, int rgb, boolean filled) throws IOException {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                px[y * w + x] = (byte) (edge ? 2 : (filled ? 1 : 0));
            }
        }
        return png(w, h, px, rgb, (rgb >> 1) & 0x7F7F7F);
    }

    /** Menu label sheet: rows of 13 px, plain text at x 0 and highlighted text at x 64. */
    static byte[] labels(String[] rows) throws IOException {
        int w = 128, h = 13 * rows.length;
        IndexColorModel cm = new IndexColorModel(8, 3, new byte[] {0, (byte) 0xFF, (byte) 0xFF},
            new byte[] {0, (byte) 0xFF, (byte) 0xD0}, new byte[] {0, (byte) 0xFF, 0x20}, 0);
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        for (int r = 0; r < rows.length; r++) {
            int tw = g.getFontMetrics().stringWidth(rows[r]);
            g.setColor(Color.WHITE);
            g.drawString(rows[r], (64 - tw) / 2, 13 * r + 11);
            g.setColor(new Color(0xFFD020));
            g.drawString(rows[r], 64 + (64 - tw) / 2, 13 * r + 11);
        }
        g.dispose();
        byte[] px = new byte[w * h];
        im.getRaster().getDataElements(0, 0, w, h, px);
        return png(w, h, px, 0xFFFFFF, 0xFFD020);
    }

    /** Indexed 8-bit PNG of palette indexes px: 0 transparent, 1 = rgb1, 2 = rgb2. */
    static byte[] png(int w, int h, byte[] px, int rgb, int dark) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            raw.write(px, y * w, w);
        }
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[raw.size() + 64];
        int len = d.deflate(buf);
        d.end();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream di = new DataOutputStream(ihdr);
        di.writeInt(w);
        di.writeInt(h);
        di.write(new byte[] {8, 3, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "PLTE", new byte[] {0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb,
            (byte) (dark >> 16), (byte) (dark >> 8), (byte) dark});
        chunk(o, "tRNS", new byte[] {0});
        byte[] z = new byte[len];
        System.arraycopy(buf, 0, z, 0, len);
        chunk(o, "IDAT", z);
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- packed file (BinFile) ------------------------------------------------------------

    /** With k = 0, as raw and map need: what openEntry gives is read as stored. */
    static void pack(String name, List<byte[]> entries) throws IOException {
        pack(name, entries, 0);
    }

    /**
     * u8 k, u16 offset count (entries + end marker) plus k, s32 offset i plus k*i, then the data
     * with k added to every byte.
     */
    static void pack(String name, List<byte[]> entries, int k) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(k);
        d.writeShort(entries.size() + 1 + k);
        int off = 0;
        for (int i = 0; i < entries.size(); i++) {
            d.writeInt(off + k * i);
            off += entries.get(i).length;
        }
        d.writeInt(off + k * entries.size());
        for (byte[] e : entries) {
            for (byte b : e) {
                d.writeByte(b + k);
            }
        }
        write(name, o.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(OUT + name).toPath(), data);
    }

    /** LineText: u16 line count, u8 characters per line, s32 UTF-8 byte count, the text. */
    static byte[] lines(List<String> ls) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeShort(ls.size());
        StringBuilder all = new StringBuilder();
        for (String s : ls) {
            if (s.length() > 255) {
                throw new IOException("line longer than 255 characters: " + s);
            }
            d.writeByte(s.length());
            all.append(s);
        }
        if (all.length() > 32767) {
            throw new IOException("LineText offsets are shorts: text longer than 32767 characters");
        }
        byte[] b = all.toString().getBytes(StandardCharsets.UTF_8);
        d.writeInt(b.length);
        d.write(b);
        return o.toByteArray();
    }

    // ---- raw, small -----------------------------------------------------------------------

    static void raw() throws IOException {
        int[][] s = sizes(20, 24, 24);
        s[0] = new int[] {42, 16};    // HUD arrow, two 21x16 frames
        s[2] = new int[] {33, 10};    // hearts: full, half, empty
        s[3] = new int[] {176, 220};  // title background
        s[4] = new int[] {148, 60};   // logo
        s[5] = new int[] {66, 24};    // HUD piece
        s[6] = new int[] {108, 21};   // item slots, 36 px each
        s[13] = new int[] {80, 12};   // intro prompt
        s[14] = new int[] {128, 156}; // menu labels: 2 x 64 wide, 12 rows of 13
        s[15] = new int[] {176, 28};  // HUD backgrounds
        s[16] = new int[] {176, 28};
        s[17] = new int[] {99, 33};   // intro strip, three 33 px cells
        List<byte[]> e = new ArrayList<byte[]>();
        for (int i = 0; i < 20; i++) {
            e.add(png(s[i][0], s[i][1], 0xE0E0E0, i == 0 || i == 2));
        }
        // menu label rows, as the menus pick them by index
        try {
            e.set(14, labels(new String[] {"Chapters", "Continue", "New Game", "Start", "Items",
                "Options", "About", "Help", "Exit", "Main Menu", "Restart", "More Games"}));
        } catch (Throwable noFonts) {
            System.out.println("no fonts: menu labels left blank");
        }
        List<String> t = new ArrayList<String>();
        // pages 20 and 32 show 8 lines about 150 px wide: short lines, more than 8 so that they scroll
        for (String l : new String[] {"Help", "Arrow keys or 4 and 6", "walk. 2 jumps; 2 and 8",
            "climb ladders.", "5 uses what is in front", "of you: chests, doors,", "switches and people.",
            "The left soft key opens", "the game menu.", "Items and treasures you", "find are kept in the",
            "item list.", "Hold up or down here to", "scroll this page."}) {
            t.add(l);
        }
        e.add(lines(t)); // 20
        String[] items = {"Key", "Rope", "Lamp", "Herb", "Map", "Coin Bag", "Shovel", "Hammer",
            "Torch", "Compass", "Bread", "Water Flask", "Bell", "Feather", "Stone", "Mirror",
            "Scroll", "Lens", "Ring", "Gear", "Candle", "Hook", "Crystal", "Horn"};
        t = new ArrayList<String>();
        for (int i = 0; i < items.length; i++) {
            t.add(items[i] + "|A plain " + items[i].toLowerCase() + ". It may help somewhere.");
        }
        t.add("Anywhere Door|The right soft key opens it: a hurt hero is healed."); // 24, counted in doors
        e.add(lines(t)); // 21
        t = new ArrayList<String>(); // 22: the opening scroll (and book 0, one segment)
        t.add("Long ago, a quiet valley");
        t.add("kept an old secret.");
        t.add("Two friends set out");
        t.add("to find what was lost.");
        t.add("Their journey starts now.");
        e.add(lines(t));
        for (int b = 1; b < 9; b++) { // 23..30: books 1-8, 16 segments split by "split"
            t = new ArrayList<String>();
            for (int p = 0; p < 16; p++) {
                if (p > 0) {
                    t.add("split");
                }
                t.add("Chapter page " + b + "." + (p + 1));
                t.add("The story goes on here.");
            }
            e.add(lines(t));
        }
        String[] treasures = {"Old Coin", "Silver Cup", "Gold Ring", "Blue Gem", "Red Gem",
            "Green Gem", "Pearl", "Crown", "Statue", "Vase", "Necklace", "Bracelet", "Mask",
            "Shield", "Sword", "Helmet", "Medal", "Amulet", "Chalice", "Orb"};
        t = new ArrayList<String>();
        for (int i = 0; i < treasures.length; i++) {
            t.add(treasures[i] + "|A treasure: " + treasures[i].toLowerCase() + ".");
        }
        e.add(lines(t)); // 31
        t = new ArrayList<String>();
        for (String l : new String[] {"About", "A small adventure game", "for MIDP 2.0 phones.",
            "Two friends set out to", "find what was lost.", "Explore six chapters,", "collect items and",
            "treasures, and open the", "way with keys, switches", "and doors.", "Placeholder art and text."}) {
            t.add(l);
        }
        e.add(lines(t)); // 32
        t = new ArrayList<String>();
        File pages = new File("tools/hud-pages.txt"); // Hud's event pages, one step per line
        if (pages.exists()) {
            for (String l : Files.readAllLines(pages.toPath(), StandardCharsets.UTF_8)) {
                t.add(l);
            }
        } else {
            t.add("end");
        }
        e.add(lines(t)); // 33: Hud pages
        pack("raw", e);
    }

    static void small() throws IOException {
        int[][] s = sizes(35, 16, 16);
        s[0] = new int[] {8, 12};     // scroll bar ends
        s[1] = new int[] {8, 12};
        s[5] = new int[] {176, 12};   // partner bar
        s[13] = new int[] {198, 18};  // highlight, two 99 px halves
        s[15] = new int[] {176, 60};  // text screen background
        s[16] = new int[] {26, 8};    // blink arrow, two 13 px frames
        s[17] = new int[] {100, 20};  // tab header
        s[18] = new int[] {54, 26};   // tabs, 27 x 13 cells
        s[19] = new int[] {100, 20};
        s[26] = new int[] {176, 20};  // panel
        s[27] = new int[] {11, 132};  // digits, 11 px cells
        s[28] = new int[] {68, 9};    // percent digits, 6 px cells and an 8 px sign
        s[29] = new int[] {12, 160};  // countdown, 16 px cells
        s[31] = new int[] {113, 12};  // loading bar
        s[32] = new int[] {80, 16};
        s[33] = new int[] {6, 6};     // panel corner
        s[34] = new int[] {24, 167};  // chapter title strips: rows of 23, then 29
        List<byte[]> e = new ArrayList<byte[]>();
        for (int i = 0; i < 35; i++) {
            e.add(png(s[i][0], s[i][1], 0xD0D0FF, i == 16));
        }
        pack("small", e);
    }

    // ---- tile sheets and group bins -------------------------------------------------------

    static void tiles() throws IOException {
        List<byte[]> e = new ArrayList<byte[]>();
        for (int i = 0; i < 122; i++) {
            int c = 0x909090;
            switch (i) {
                case T_CHEST: case 1: case 2: c = 0xD08020; break;
                case 3: case 4: c = 0xFFFF80; break;
                case T_FLOOR: c = 0x8B5A2B; break;
                case T_LADDER: c = 0xE0C000; break;
                case T_DOOR: c = 0x20A040; break;
                case T_SWITCH: case 18: case 19: c = 0xE03030; break;
            }
            int w = (i == 3 || i == 4) ? 16 : (i >= 17 && i <= 19) ? 24 : 32;
            e.add(png(w, w, c, i != T_LADDER));
        }
        pack("0", e);
        sheet("1", sizes(52, 32, 32), 0x707070, true);
        sheet("2", sizes(25, 32, 32), 0x607060, true);
        e = new ArrayList<byte[]>();
        for (int i = 0; i < 45; i++) {
            e.add(png(20, 20, i < 20 ? 0xF0D040 : i < 44 ? 0x40C0F0 : 0xF04040, true));
        }
        pack("3", e);
    }

    static final int[] COLOURS = {0xF0F0F0, 0xF08080, 0x80F080, 0x8080F0, 0xF0F080, 0xF080F0,
        0x80F0F0, 0xF0B060, 0xB060F0, 0x60F0B0};

    /** Ids below 40 are actor-sized boxes; pairs (2k, 2k+1) share a hue, odd ones darker. */
    static void bins() throws IOException {
        List<byte[]> e = new ArrayList<byte[]>();
        for (int i = 0; i < 151; i++) {
            int c = COLOURS[(i / 2) % COLOURS.length];
            e.add(i < 40 ? png(24, 45, i % 2 == 0 ? c : (c >> 1) & 0x7F7F7F, true) : png(16, 16, c, true));
        }
        pack("4", e);
        e = new ArrayList<byte[]>();
        for (int i = 0; i < 88; i++) {
            int c = COLOURS[(i / 2 + 3) % COLOURS.length];
            if (i % 2 == 1) {
                c = (c >> 1) & 0x7F7F7F;
            }
            e.add(i < 30 ? png(60, 50, c, true) : i < 40 ? png(80, 50, c, true) : png(16, 16, c, true));
        }
        pack("6", e);
    }

    /**
     * SpriteGroup record: u8 tiles, s16 originX, originY, width, height; per tile u16 id, u8 bin,
     * s16 x, y. The origin is the reference point inside the frame; the one tile is placed from
     * it (SpriteDraw.drawTransformed), so it sits at (-originX, -originY) to fill the frame box.
     */
    static byte[] group(int w, int h, int ox, int oy, int tile, int bin) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(1);
        d.writeShort(ox);
        d.writeShort(oy);
        d.writeShort(w);
        d.writeShort(h);
        d.writeShort(tile);
        d.writeByte(bin);
        d.writeShort(-ox);
        d.writeShort(-oy);
        return o.toByteArray();
    }

    static void groupFile(String name, int n, int w, int h, int tile, int bin) throws IOException {
        List<byte[]> e = new ArrayList<byte[]>();
        for (int i = 0; i < n; i++) {
            e.add(group(w, h, w / 2, h, tile + i % 2, bin));
        }
        pack(name, e, 3);
    }

    static void groups() throws IOException {
        List<byte[]> e = new ArrayList<byte[]>();
        e.add(group(16, 16, 8, 8, 40, 0));
        e.add(group(16, 16, 8, 8, 41, 0));
        // the group files are read whole (BinFile(name)), which removes the shift of k
        pack("datae", e, 3);
        // actor frame files: names and frame counts
        groupFile("data0", 70, 24, 45, 0, 0);
        groupFile("data1", 141, 24, 45, 2, 0);
        groupFile("data2", 60, 60, 50, 0, 2);
        groupFile("data3", 60, 60, 50, 2, 2);
        groupFile("data4", 60, 60, 50, 4, 2);
        groupFile("data5", 60, 80, 50, 30, 2);
        groupFile("data6", 60, 60, 50, 6, 2);
        groupFile("data7", 60, 60, 50, 8, 2);
    }

    // ---- map ------------------------------------------------------------------------------

    /*
     * Areas per chapter: {x, y, width, height} in world pixels, multiples of 32. Area i holds the
     * points where setupStage(i) places enemies or the player; area 0 holds (352, 96), where the
     * Hud pages place the hero, with its floor top at y 96. Each area has its floor on its bottom
     * row; areas touch, so the hero walks from one to the next (a point in no area is solid), and
     * LINKS lists ladders {upper area, lower area, world column} joining an area to the one below.
     */
    static final int[][][] AREAS = {
        { // chapter 0: the only way on runs 3 down the ladder into 4 at x < 125, then right past the
          // trial gate (area 4, x > 125), into 5; (46, 453), where backing out of the offer puts the hero, is in 4
            {0, 0, 512, 128}, {512, 0, 256, 128}, {512, 128, 256, 128}, {0, 128, 512, 256},
            {0, 384, 256, 128}, {256, 384, 256, 128}, {512, 384, 256, 192}, {512, 576, 256, 192},
            {288, 512, 224, 256}, {0, 512, 288, 256}},
        { // chapter 1 (group 10 is the chapter 102 root: areas 0-4 in one row)
            {0, 0, 512, 128}, {512, 0, 256, 128}, {512, 128, 256, 128}, {256, 128, 256, 128},
            {0, 128, 256, 128}, {0, 256, 256, 384}, {0, 640, 384, 192}, {384, 640, 384, 192},
            {512, 256, 256, 384}, {256, 256, 256, 384}},
        { // chapter 2
            {0, 0, 512, 128}, {512, 0, 256, 128}, {512, 128, 256, 128}, {512, 256, 256, 224},
            {256, 128, 256, 352}, {0, 128, 256, 352}, {0, 480, 384, 160}, {384, 480, 384, 160},
            {480, 640, 288, 224}, {256, 640, 224, 224}, {0, 640, 256, 224}},
        { // chapter 3
            {0, 0, 384, 128}, {0, 128, 384, 320}, {0, 448, 320, 192}, {320, 448, 256, 192},
            {0, 640, 384, 192}, {384, 640, 384, 192}, {576, 448, 192, 192}, {384, 224, 384, 224},
            {384, 0, 384, 224}},
        { // chapter 4
            {0, 0, 512, 128}, {512, 0, 256, 128}, {384, 128, 384, 128}, {0, 128, 384, 320},
            {384, 256, 384, 192}, {384, 448, 384, 192}, {0, 448, 384, 192}, {0, 640, 256, 160},
            {256, 640, 256, 160}, {512, 640, 256, 160}},
        { // chapter 5
            {0, 0, 512, 128}, {512, 0, 256, 256}, {384, 256, 384, 192}, {0, 256, 384, 192},
            {0, 448, 384, 192}, {0, 640, 384, 352}, {384, 448, 384, 320}, {384, 768, 384, 224}}};

    static final int[][][] LINKS = {
        {{1, 2, 20}, {3, 4, 2}, {6, 7, 22}},
        {{1, 2, 20}, {4, 5, 3}, {5, 6, 3}, {8, 7, 20}},
        {{1, 2, 20}, {2, 3, 20}, {5, 6, 3}, {7, 8, 20}},
        {{0, 1, 3}, {1, 2, 3}, {2, 4, 5}, {8, 7, 20}, {7, 6, 20}, {6, 5, 20}},
        {{1, 2, 20}, {2, 4, 22}, {4, 5, 20}, {6, 7, 3}},
        {{1, 2, 20}, {3, 4, 3}, {4, 5, 3}, {6, 7, 20}}};

    // treasure chests {area, treasure} per chapter: GameMain.slotCapacity[chapter] treasures, numbered on
    // through entry 31; chapter 4's treasure 15 comes from its area-9 event
    static final int[][][] TREASURES = {
        {{1, 0}, {5, 1}, {6, 2}, {8, 3}}, {{1, 4}, {2, 5}, {3, 6}}, {{1, 7}, {3, 8}, {4, 9}, {5, 10}},
        {{1, 11}, {2, 12}, {3, 13}, {4, 14}}, {{1, 16}}, {{1, 17}, {2, 18}, {3, 19}}};

    // the chest holding the anywhere door (item 24): chapter 0, area 1, before the trial gate
    static final int DOOR_AREA = 1;

    // the area holding the exit cell and door, per chapter (the far end of the path)
    static final int[] EXIT_AREA = {9, 9, 10, 5, 9, 7};

    // groups per chapter block (the count that GameController passes to Level.loadSprites), in file order of the blocks
    static final int[] GROUPS = {11, 12, 12, 10, 11, 9};

    static void map() throws IOException {
        byte[][] obj = new byte[65][], grid = new byte[65][], alt = new byte[65][];
        int base = 0;
        for (int ch = 0; ch < 6; ch++) {
            int[][] areas = AREAS[ch];
            for (int a = 0; a < areas.length; a++) {
                byte[][] s = area(ch, a, areas);
                obj[base + a] = s[0];
                grid[base + a] = s[1];
                alt[base + a] = s[2];
            }
            int root = GROUPS[ch] - 1;
            if (ch == 1) {
                // chapter 102: areas 0-4 of chapter 1 in one row
                int[][] row = new int[5][];
                int x = 0;
                for (int i = 0; i < 5; i++) {
                    row[i] = new int[] {x, 0};
                    x += areas[i][2];
                }
                obj[base + 10] = root(row, x, 128);
                grid[base + 10] = new byte[] {0};
                alt[base + 10] = new byte[] {0};
            }
            obj[base + root] = root(areas, 768, height(areas));
            grid[base + root] = new byte[] {0};
            alt[base + root] = new byte[] {0};
            base += GROUPS[ch];
        }
        List<byte[]> e = new ArrayList<byte[]>();
        for (int i = 0; i < 65; i++) e.add(obj[i]);
        for (int i = 0; i < 65; i++) e.add(grid[i]);
        for (int i = 0; i < 65; i++) e.add(alt[i]);
        pack("map", e);
    }

    static int height(int[][] areas) {
        int h = 0;
        for (int[] a : areas) h = Math.max(h, a[1] + a[3]);
        return h;
    }

    /** Root: element i = child group i (bit 15) at the area's world position. */
    static byte[] root(int[][] pos, int w, int h) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(pos.length);
        d.writeShort(w);
        d.writeShort(h);
        d.writeInt(0x000000);
        for (int i = 0; i < pos.length; i++) {
            d.writeShort(0x8000 | i);
            d.writeByte(0);
            d.writeByte(-1);
            d.writeShort(pos[i][0]);
            d.writeShort(pos[i][1]);
        }
        return o.toByteArray();
    }

    /** Objects, grid and altitude sections of one area. */
    static byte[][] area(int ch, int a, int[][] areas) throws IOException {
        int[] r = areas[a];
        int cols = r[2] / 32, rows = r[3] / 32;
        int[] g = new int[rows * cols];
        java.util.Arrays.fill(g, -1);
        for (int c = 0; c < cols; c++) {
            g[(rows - 1) * cols + c] = SOLID;
        }
        for (int[] l : LINKS[ch]) {
            int c = l[2] - r[0] / 32;
            int[] up = areas[l[0]], lo = areas[l[1]];
            if (up[1] + up[3] != lo[1] || l[2] * 32 < Math.max(up[0], lo[0]) || l[2] * 32 >= Math.min(up[0] + up[2], lo[0] + lo[2])) {
                throw new IOException("bad ladder " + ch + ": " + l[0] + "-" + l[1]);
            }
            if (l[0] == a) {
                g[(rows - 1) * cols + c] = LADDER; // top of the ladder, in this floor
            }
            if (l[1] == a) {
                for (int y = 0; y < rows - 1; y++) {
                    g[y * cols + c] = LADDER;
                }
            }
        }
        boolean last = a == EXIT_AREA[ch];
        // linked objects first (link number = element index), on the floor, clear of ladders
        int free = -1, free2 = -1, free3 = -1;
        for (int c = 1; c < cols - 1; c++) {
            if (g[(rows - 2) * cols + c] == -1 && g[(rows - 1) * cols + c] == SOLID) {
                if (free < 0) free = c;
                else if (free2 < 0 && c > free + 1) free2 = c;
                else if (free3 < 0 && free2 >= 0 && c > free2 + 1) free3 = c;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        int n = 0;
        int fy = (rows - 2) * 32;
        if (last && free3 >= 0) {
            element(d, T_DOOR, 5, 0, free3 * 32, fy);
            g[(rows - 2) * cols + free3] = EXIT;
            n++;
        }
        if (free >= 0) {
            element(d, T_CHEST, 2, 20 + a, free * 32, fy);
            n++;
        }
        if (a == 0 && free2 >= 0) {
            element(d, T_SWITCH, 7, 1, free2 * 32, fy);
            n++;
        }
        for (int[] t : TREASURES[ch]) {
            if (t[0] == a) {
                if (free2 < 0) {
                    throw new IOException("no room for treasure " + t[1]);
                }
                element(d, T_CHEST, 2, t[1], free2 * 32, fy);
                n++;
            }
        }
        if (ch == 0 && a == DOOR_AREA) {
            if (free3 < 0) {
                throw new IOException("no room for the anywhere door");
            }
            element(d, T_CHEST, 2, 20 + 24, free3 * 32, fy);
            n++;
        }
        for (int i = 0; i < g.length; i++) {
            if (g[i] == SOLID || g[i] == LADDER) {
                element(d, g[i] == SOLID ? T_FLOOR : T_LADDER, -1, 0, (i % cols) * 32, (i / cols) * 32);
                n++;
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(o);
        h.writeByte(n);
        h.writeShort(r[2]);
        h.writeShort(r[3]);
        h.writeInt(0x203040 + 0x0A0604 * (a % 4));
        h.write(body.toByteArray());
        // grid: present, rows, cols, count, (u16 cell, s8 value)
        ByteArrayOutputStream go = new ByteArrayOutputStream();
        DataOutputStream gd = new DataOutputStream(go);
        int cnt = 0;
        for (int v : g) if (v != -1) cnt++;
        gd.writeByte(1);
        gd.writeShort(rows);
        gd.writeShort(cols);
        gd.writeShort(cnt);
        for (int i = 0; i < g.length; i++) {
            if (g[i] != -1) {
                gd.writeShort(i);
                gd.writeByte(g[i]);
            }
        }
        // altitude: present, rows, cols, count, (u16 cell, u16 floor top y, u8 0) for the floor row
        ByteArrayOutputStream ao = new ByteArrayOutputStream();
        DataOutputStream ad = new DataOutputStream(ao);
        ad.writeByte(1);
        ad.writeShort(rows);
        ad.writeShort(cols);
        ad.writeShort(cols);
        for (int c = 0; c < cols; c++) {
            ad.writeShort((rows - 1) * cols + c);
            ad.writeShort((rows - 1) * 32);
            ad.writeByte(0);
        }
        return new byte[][] {o.toByteArray(), go.toByteArray(), ao.toByteArray()};
    }

    /** u16 tile, u8 sheet, s8 value, [s8 extra if value != -1], s16 x, s16 y. */
    static void element(DataOutputStream d, int tile, int value, int extra, int x, int y) throws IOException {
        d.writeShort(tile);
        d.writeByte(0);
        d.writeByte(value);
        if (value != -1) {
            d.writeByte(extra);
        }
        d.writeShort(x);
        d.writeShort(y);
    }

    // ---- sounds ---------------------------------------------------------------------------

    /** Silent Standard MIDI File: format 0, one track, a tempo event, End of Track at tick 96. */
    static void sounds() throws IOException {
        byte[] track = {0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20,
            0x60, (byte) 0xFF, 0x2F, 0x00};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        for (char c = 'a'; c <= 'v'; c++) {
            write("m" + c, o.toByteArray());
        }
    }
}
