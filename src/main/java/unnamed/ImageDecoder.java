package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Makes images from the PNG entries of a BinFile. The three-argument form recolours an indexed
 * PNG: every PLTE colour equal to from[i] becomes to[i], and the chunk's CRC is recomputed. A PNG
 * without PLTE (truecolour) comes out unchanged.
 */
public class ImageDecoder {

    private static int[] crcTable;

    /**
     * Type 100 uses the plain decoder.
     */
    public static Image decode(byte[] png) {
        return Image.createImage(png, 0, png.length);
    }

    public static Image decode(byte[] png, int[] from, int[] to) {
        // Chunks follow the 8-byte signature: length, type, data, CRC.
        int pos = 8;
        while (pos + 8 <= png.length) {
            int length = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                for (int p = pos + 8; p + 3 <= pos + 8 + length; p += 3) {
                    int rgb = (png[p] & 255) << 16 | (png[p + 1] & 255) << 8 | (png[p + 2] & 255);
                    for (int i = 0; i < from.length; i++) {
                        if (rgb == from[i]) {
                            png[p] = (byte) (to[i] >> 16);
                            png[p + 1] = (byte) (to[i] >> 8);
                            png[p + 2] = (byte) to[i];
                            break;
                        }
                    }
                }
                int crc = crc(png, pos + 4, length + 4);
                int at = pos + 8 + length;
                png[at] = (byte) (crc >> 24);
                png[at + 1] = (byte) (crc >> 16);
                png[at + 2] = (byte) (crc >> 8);
                png[at + 3] = (byte) crc;
                break;
            }
            pos += 12 + length;
        }
        return Image.createImage(png, 0, png.length);
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | (b[pos + 3] & 255);
    }

    /**
     * The PNG CRC-32 (polynomial 0xEDB88320) over len bytes from off.
     */
    private static int crc(byte[] b, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ b[i]) & 255] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }
}
