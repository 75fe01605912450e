/*
 * Holds one composed sprite frame as a list of tiles read from a byte array. When drawn, each
 * tile's image comes from one of two shared static BinFiles, chosen by the tile's palette byte.
 * initBins must run before drawing, and load must run before the arrays are used. reset empties
 * the group when GroupCache evicts it.
 */
package unnamed;

public class SpriteGroup {

    private int tileCount;
    protected int originX;
    protected int originY;
    protected int width;
    protected int height;
    private int[] tileIds;
    private int[] tileXs;
    private int[] tileYs;
    private int[] tilePalettes;
    protected int id = 0;
    private BinFile bin = null;
    public static BinFile binA;
    public static BinFile binB;

    protected SpriteGroup(int overrideID) {
        this.id = overrideID;
    }

    protected void reset() {
        this.tileCount = 0;
        this.originX = 0;
        this.originY = 0;
        this.tileIds = null;
        this.tileXs = null;
        this.tileYs = null;
        this.bin = null;
        this.tilePalettes = null;
    }

    protected void drawTiles(int x, int y, int method, boolean isMirror) {
        int frameIndex = 0;

        // Tiles are drawn from last to first, so the earlier tiles in the data end up on top.
        for (int i = this.tileCount - 1; i >= 0; i--) {
            // The low 12 bits of the tile id are the image index and bits 12 to 14 are the
            // transform code. For example, 0x3005 gives image 5 with transform 3.
            frameIndex = this.tileIds[i] & 4095;
            // Palette 0 selects binA and palette 2 selects binB. Any other value reuses the bin
            // from the previous tile or from the previous call, because bin is a field.
            switch (this.tilePalettes[i]) {
                case 0:
                    this.bin = binA;
                    break;
                case 2:
                    this.bin = binB;
                    break;
            }
            this.bin.getImage(frameIndex);
            // When isMirror is true, x and y are first converted with Level.toScreenX and
            // toScreenY; otherwise they are used as given.
            if (isMirror) {
                SpriteDraw.drawTransformed(this.bin.image, this.tileXs[i], this.tileYs[i], Level.toScreenX(x), Level.toScreenY(y), this.originX, this.originY, (this.tileIds[i] >> 12) & 7, method);
            } else {
                SpriteDraw.drawTransformed(this.bin.image, this.tileXs[i], this.tileYs[i], x, y, this.originX, this.originY, (this.tileIds[i] >> 12) & 7, method);
            }
        }
    }

    protected void drawTilesAlpha(int x, int y, int method, boolean isMirror, int alpha) {
        int frameIndex = 0;

        for (int i = this.tileCount - 1; i >= 0; i--) {
            frameIndex = this.tileIds[i] & 4095;
            switch (this.tilePalettes[i]) {
                case 0:
                    this.bin = binA;
                    break;
                case 2:
                    this.bin = binB;
                    break;
            }
            // The alpha value is narrowed to a byte before the image is fetched.
            this.bin.getTypedImage(frameIndex, (byte) alpha);
            if (isMirror) {
                SpriteDraw.drawTransformed(this.bin.image, this.tileXs[i], this.tileYs[i], Level.toScreenX(x), Level.toScreenY(y), this.originX, this.originY, (this.tileIds[i] >> 12) & 7, method);
            } else {
                SpriteDraw.drawTransformed(this.bin.image, this.tileXs[i], this.tileYs[i], x, y, this.originX, this.originY, (this.tileIds[i] >> 12) & 7, method);
            }
        }
    }

    /**
     * The 9-byte header is a count byte, u16 originX, u16 originY, s16 width and s16 height. Each
     * tile then takes 7 bytes: u16 id, palette byte, s16 x and s16 y. For example, 3 tiles take 9
     * + 21 = 30 bytes. On an exception the message is logged, and fields read before the failure
     * keep their values.
     */
    protected void load(byte[] data, int offset) {
        try {
            this.tileCount = readByte(data, offset);
            this.originX = readUnsignedShort(data, offset + 1);
            this.originY = readUnsignedShort(data, offset + 3);
            this.width = readShort(data, offset + 5);
            this.height = readShort(data, offset + 7);
            offset += 9;
            this.tileIds = new int[this.tileCount];
            this.tileXs = new int[this.tileCount];
            this.tileYs = new int[this.tileCount];
            this.tilePalettes = new int[this.tileCount];
            for (int i = 0; i < this.tileCount; i++) {
                this.tileIds[i] = readUnsignedShort(data, offset);
                this.tilePalettes[i] = readByte(data, offset + 2);
                this.tileXs[i] = readShort(data, offset + 3);
                this.tileYs[i] = readShort(data, offset + 5);
                offset += 7;
            }
        } catch (Exception e) {
            Log.log(e.getMessage());
        }
    }

    public static int readByte(byte[] data, int offset) {
        return data[offset] & 255;
    }

    public static short readShort(byte[] data, int offset) {
        // Reads big-endian. The high byte keeps its sign, so 0xFF 0xFE reads as -2.
        return (short) ((data[offset] << 8) | (data[offset + 1] & 255));
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        // Masking the signed short gives 0 to 65535; for example, -2 becomes 65534.
        return readShort(data, offset) & 0xFFFF;
    }

    public static void initBins() {
        binA = new BinFile("4", 151, 40);
        binA.closeStream();
        binB = new BinFile("6", 88, 20);
        binB.closeStream();
    }
}
