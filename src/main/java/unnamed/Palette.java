package unnamed;

/**
 * Colour pairs for ImageDecoder: a palette colour equal to fromColors[i] becomes toColors[i].
 * BinFile uses the alt arrays when mode is not 0; nothing sets mode, and they equal the main ones.
 */
public class Palette {

    public int mode = 0;
    public int[] fromColors;
    public int[] toColors;
    public int[] altFromColors;
    public int[] altToColors;

    public Palette(int from, int to) {
        this(new int[] { from }, new int[] { to });
    }

    public Palette(int[] from, int[] to) {
        this.fromColors = from;
        this.toColors = to;
        this.altFromColors = from;
        this.altToColors = to;
    }
}
