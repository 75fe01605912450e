package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers on DrawUtil.graphics. Whole images are drawn through drawRegion with a
 * Sprite.TRANS_* transform, so no source rectangle ever leaves the image.
 */
public class SpriteDraw {

    /**
     * Draws the whole image with its top-left at (x, y), transformed by transform (0..7).
     */
    public static void drawImage(Image image, int x, int y, int transform) {
        DrawUtil.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one tile of a SpriteGroup frame whose top-left is (x, y). The tile sits at (tileX,
     * tileY) from the frame's reference point (originX, originY). With flip 2 (TRANS_MIRROR) the
     * frame is mirrored: the tile is mirrored and its offset from the frame's left edge is taken
     * leftwards. The frame's width is not passed, so this is exact for a frame of one tile and
     * shifts wider frames by their width less the tile's.
     */
    public static void drawTransformed(Image image, int tileX, int tileY, int x, int y, int originX, int originY, int transform, int flip) {
        int top = y + originY + tileY;
        if (flip == Sprite.TRANS_MIRROR) {
            // A horizontal mirror after transform: flips x for the plain transforms and y for the
            // ones that swap the axes.
            transform = (transform & 4) != 0 ? transform ^ 1 : transform ^ 2;
            drawImage(image, x - originX - tileX, top, transform);
        } else {
            drawImage(image, x + originX + tileX, top, transform);
        }
    }

    /**
     * Draws the w x h cut at (srcX, srcY) placed by the anchor, the same as
     * GameMain.drawImageAligned on DrawUtil.graphics: the cut is a clip over the whole image, so
     * it never reads outside the image.
     */
    public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        GameMain.drawImageAligned(DrawUtil.graphics, image, x, y, srcX, srcY, w, h, anchor);
    }
}
