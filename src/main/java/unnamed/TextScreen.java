/*
 * Shows dialogue text page by page. The constructor loads a LineText and splits its lines into
 * segments separated by lines equal to "split", and selectSegment picks the segment to play. state
 * 0 waits for a key. States 1 to 10 scroll the text up one row, and states 100 to 108 fade a newly
 * loaded line in. onKey moves to the next piece or line, and render ticks the animation before
 * drawing.
 */
package unnamed;

import java.io.DataInputStream;

public class TextScreen {

    private LineText text;
    private static String delimiter = "split";
    private int segmentCount = 0;
    private int[] segmentStarts;
    private byte[] segmentWidths;
    private int segmentIndex = 0;
    private int textIndex = 0;
    private int segment = 0;
    private int start = 0;
    private int end = 0;
    private int scrollX = 0;
    private int textY = 178;
    private int state = 0;
    private int[] colors = new int[]{1588757, 4154677, 6785877, 9351796, 11982996, 14548916};
    private int color = 0;
    private int maxState = 10;

    /**
     * After this call the object can no longer render or take keys.
     */
    public void release() {
        this.segmentStarts = null;
        this.segmentWidths = null;
        this.text.clear();
        this.text = null;
    }

    /**
     * Builds segmentStarts from the delimiter lines. For example, lines [a, split, b, c] give two
     * segments and starts [0, 1, 4]. A failure is only logged and leaves the arrays null.
     */
    public TextScreen(DataInputStream is) {
        try {
            this.text = new LineText(is);
            is.close();
            int l = 0;
            for (int i = 0; i < this.text.lineCount; i++) {
                if (this.text.getLine(i).equals(delimiter)) {
                    l++;
                }
            }
            this.segmentCount = l + 1;
            this.segmentStarts = new int[this.segmentCount + 1];
            this.segmentStarts[0] = 0;
            this.segmentStarts[this.segmentCount] = this.text.lineCount;
            int j = 0;
            for (int i2 = 0; i2 < this.text.lineCount; i2++) {
                if (this.text.getLine(i2).equals(delimiter)) {
                    this.segmentStarts[j + 1] = i2;
                    j++;
                }
            }
        } catch (Exception e) {
            Log.log("create Text failed!", e.getClass().getName());
        }
    }

    public void render() {
        // Until selectSegment sets end, isDone is true, so nothing is drawn.
        if (isDone()) {
            return;
        }
        tick();
        // In states 101 and 102 only a clipped part of image 15 shows; in other states it is drawn
        // with whatever clip was already set.
        if (this.state == 101) {
            DrawUtil.graphics.setClip(77, 208, 44, 12);
        }
        if (this.state == 102) {
            DrawUtil.graphics.setClip(44, 195, 88, 25);
        }
        GameMain.smallImages.getImage(15);
        DrawUtil.graphics.drawImage(GameMain.smallImages.image, 88, 220, 33);
        DrawUtil.graphics.setClip(0, 0, 176, 220);
        if (this.state != 101 && this.state != 102) {
            GameMain.addTouchArea(-6, 0, 160, 149, 60);
            int dx = 0;
            int i = 0;
            int len = this.text.getLine(this.textIndex).length();
            // Piece i2 starts at scrollX plus the widths of the pieces before it. For example,
            // breaks [3, 10, 12, 5] draw [0, 10), [10, 22) and [22, len). Each row is 20 pixels
            // lower, and the clip shows only two rows.
            for (int i2 = 0; i2 < this.segmentWidths[0]; i2++) {
                if (i2 == 0) {
                    dx = this.scrollX;
                } else {
                    dx += this.segmentWidths[i2];
                }
                if (i2 + 1 >= this.segmentWidths[0]) {
                    i = len;
                } else {
                    i = dx + this.segmentWidths[i2 + 1];
                }
                DrawUtil.graphics.setColor(this.color);
                DrawUtil.graphics.setClip(0, 178, 176, 40);
                DrawUtil.graphics.drawString(this.text.getLine(this.textIndex).substring(dx, i), 9, this.textY + (i2 * 20) + 0, 20);
                DrawUtil.graphics.setClip(0, 0, 176, 220);
            }
            return;
        }
    }

    public void tick() {
        // Scrolling moves the text up 2 pixels per tick for 10 ticks, which is exactly one
        // 20-pixel row, and then returns to state 0.
        if (this.state > 0 && this.state < 100) {
            this.textY -= 2;
            this.state++;
            if (this.state > this.maxState) {
                if (this.state * 2 != 20) {
                }
                this.state = 0;
            }
        }
        // States 100 and 101 only advance. From 103 to 108, the colour goes from colors[5] down to
        // colors[0], and after 108 the state returns to 0.
        if (this.state >= 100) {
            this.state++;
            if (this.state < 103) {
                return;
            }
            this.color = this.colors[108 - this.state];
            if (this.state > 107) {
                this.state = 0;
            }
        }
    }

    public void onKey(int code) {
        switch (code) {
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 53:
                if (isDone()) {
                    return;
                }
                // Keys are ignored while any scroll or fade runs.
                if (this.state != 0) {
                    return;
                }
                this.segmentIndex++;
                // For example, with 3 pieces the first key scrolls to piece 1 and the second moves
                // to the next line. A line with one piece moves on at the first key.
                if (isLastLine()) {
                    this.textIndex++;
                    if (isDone()) {
                        return;
                    } else {
                        loadText(this.textIndex);
                        return;
                    }
                } else {
                    this.state = 1;
                    return;
                }
            default:
                return;
        }
    }

    public boolean isDone() {
        return this.textIndex >= this.end;
    }

    public boolean isLastLine() {
        // segmentWidths[0] is the piece count written by measureBreaks.
        return this.segmentIndex + 1 >= this.segmentWidths[0];
    }

    public void selectSegment(int n) {
        this.segment = n;
        this.start = this.segmentStarts[this.segment];
        this.end = this.segmentStarts[this.segment + 1];
        // Any segment after the first begins with its delimiter line, which is skipped here.
        if (this.start != 0) {
            this.start++;
        }
        loadText(this.start);
        GameController.animTick = 0;
    }

    private void loadText(int i) {
        this.textIndex = i;
        this.segmentIndex = 0;
        // Pieces must fit 158 pixels and hold at least 8 characters. Setting state 100 starts the
        // fade-in for the new line.
        this.segmentWidths = LineText.measureBreaks(this.text.getLine(this.textIndex), 158, 8);
        this.scrollX = 0;
        this.textY = 178;
        this.state = 100;
    }
}
