package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapping text box. layout wraps the text at a width with DrawUtil.font and shows
 * viewHeight / DrawUtil.lineHeight lines from topLine. When the text is longer than the view,
 * paint scrolls it with the held up and down keys.
 */
public class GameCanvas {

    public int lineCount = 0;
    public int topLine = 0;
    public int viewHeight = 0;
    private String text = "";
    private String[] lines = new String[0];
    private int color = 0;

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void layout(int width, int height) {
        // breaks[0] is the piece count, breaks[1..] the length of each piece.
        byte[] breaks = LineText.measureBreaks(this.text, width, 1);
        String[] pieces = new String[breaks[0]];
        int start = 0;
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = this.text.substring(start, start + breaks[i + 1]);
            start += breaks[i + 1];
        }
        this.lines = pieces;
        this.lineCount = pieces.length;
        this.viewHeight = height;
        this.topLine = 0;
    }

    public String getLine(int n) {
        return (n < 0 || n >= this.lineCount) ? "" : this.lines[n];
    }

    /**
     * Draws the visible lines from (x, y), DrawUtil.lineHeight apart. A null g means
     * DrawUtil.graphics.
     */
    public void paint(int x, int y, Graphics g) {
        if (g == null) {
            g = DrawUtil.graphics;
        }
        int visible = this.viewHeight / DrawUtil.lineHeight;
        if (this.lineCount > visible) {
            switch (DrawUtil.heldKey) {
            case -1:
            case 50:
                if (this.topLine > 0) {
                    this.topLine--;
                }
                break;
            case -2:
            case 56:
                if (this.topLine + visible < this.lineCount) {
                    this.topLine++;
                }
                break;
            }
        }
        g.setColor(this.color);
        // A local copy, since an SMS result may lay out new text from another thread.
        String[] shown = this.lines;
        for (int i = this.topLine; i < shown.length && i < this.topLine + visible; i++) {
            g.drawString(shown[i], x, y + (i - this.topLine) * DrawUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
