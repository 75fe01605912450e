/*
 * Loads a table of text lines from a stream: a line count, then one length byte per line, then a
 * UTF-8 block that is cut into lines by running offsets. measureBreaks splits one line into pieces
 * that fit a pixel width with the shared font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LineText {

    public int lineCount;                        // 行数
    private String[] lines;                      // 行内容
    private static String punctuation = ".,;。，；？！?!、)]}>）'`”";

    public LineText(DataInputStream is) throws IOException {
        this.lineCount = is.readUnsignedShort();
        Log.log("lines", this.lineCount);
        // offsets[i] is the sum of the first i lengths. For example, lengths 3 and 5 give 0, 3, 8.
        // They index characters of the decoded string, not bytes, and each line is at most 255
        // characters.
        int[] offsets = new int[this.lineCount + 1];
        for (int i = 1; i <= this.lineCount; i++) {
            offsets[i] = offsets[i - 1] + is.readUnsignedByte();
        }
        int length = is.readInt();
        byte[] buffer = new byte[length];
        is.readFully(buffer, 0, length);
        String fullText = new String(buffer, 0, length, "UTF-8");
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = fullText.substring(offsets[i], offsets[i + 1]);
        }
        is = null;
        fullText = null;
        Log.log("Load", new StringBuffer().append("Text File End, Lines = ").append(this.lineCount).toString());
        System.gc();
    }

    public void clear() {
        for (int i = 0; i < this.lineCount; i++) {
            this.lines[i] = null;
        }
        this.lines = null;
    }

    public String getLine(int n) {
        // Any out-of-range index returns an empty string instead of throwing.
        return (n < 0 || n >= this.lineCount) ? "" : this.lines[n];
    }

    // breaks[0] holds the number of pieces, breaks[1..] the length of each piece
    public static byte[] measureBreaks(String line, int maxWidth, int startOffset) {
        int lineLen = line.length();
        int i = startOffset;
        int j = 0;
        int count = 0;
        // Every piece except the last is at least startOffset characters long, so at most lineLen
        // / startOffset + 1 pieces exist, plus slot 0 for the count. startOffset must be positive,
        // because it divides the length.
        byte[] breaks = new byte[(lineLen / startOffset) + 2];
        while (true) {
            // Whatever is left of the line, even if it is wider than maxWidth, becomes the last
            // piece.
            if (lineLen <= j + i) {
                count++;
                breaks[count] = (byte) (lineLen - j);
                breaks[0] = (byte) count;
                return breaks;
            } else if (DrawUtil.font.substringWidth(line, j, i + 1) > maxWidth) {
                count++;
                breaks[count] = (byte) i;
                j += i;
                i = startOffset;
            } else {
                i++;
            }
        }
    }
}
