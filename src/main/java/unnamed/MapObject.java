/*
 * Loads and draws a composite map object: a list of entries, each either a tile image from one of
 * four tile sheets or a link to another object kept in the shared world's frames array. load reads
 * three map-sheet entries (entry list, grid values, altitudes) and then recursively loads any
 * child objects it references. drawLayer paints entries back to front, choosing a sheet by each
 * entry's type and handing entries with a value other than -1 to drawAnimatedTile, which uses
 * tick, animFrame, states and extras to pick frames. The sheets and the scratch field sheet are
 * shared state: each draw step loads an image into a sheet and then draws that sheet's image.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class MapObject {

    /**
     * Number of entries in this object; every per-entry array is allocated with this length in
     * load.
     */
    protected int width;
    //数据的缓存
    protected int[] tileIds; //低10位:图块编号 >>12&7:绘制变换 >>15:是否为子对象
    protected int[] xOffsets;
    protected int[] yOffsets;
    /**
     * Per-entry sheet selector: 0 to 3 pick tileSheetA to tileSheetD in every place a sheet is
     * chosen.
     */
    protected int[] types;
    private int id = 0;
    /**
     * Positions of the entries whose value is not -1, in entry order; setTile(index, x, y) indexes
     * through this array.
     */
    protected int[] linkedIndexes;
    /**
     * Counted upward by load once for each entry carrying an extra byte; only reset() sets it back
     * to zero.
     */
    protected int linkCount = 0;
    /**
     * Per-entry animation kind read as a signed byte; -1 means a plain tile, and any other value
     * sends drawing through drawAnimatedTile.
     */
    private int[] values;
    /**
     * Extra byte read only for entries whose value is not -1; otherwise -1. drawAnimatedTile
     * switches on it for values 7, 8 and 9.
     */
    private int[] extras;
    /**
     * Runtime per-entry state, zero after load and changed only through setState.
     */
    private int[] states;
    private boolean[] hasAltitude;
    /**
     * 0 means drawn, 1 means hidden (getValue and getExtra then return -1), 2 is set by hide;
     * drawLayer skips any nonzero value.
     */
    private int[] visibilities;
    private int[] altitudes;
    /**
     * Flat grid of per-cell values, -1 where the map entry lists nothing; column-major, as
     * setGridValue computes x * gridHeight + y.
     */
    private int[] gridValues;
    protected int gridWidth;
    protected int gridHeight;
    protected int gridSize;

    /**
     * Horizontal pixel size of the object: drawLayer uses it as the width of its clip and
     * background rectangle.
     */
    private int height;
    /**
     * Vertical pixel size, used as the height of the clip and background rectangle.
     */
    private int depth;
    /**
     * Background fill colour, stored with only its low 24 bits.
     */
    private int backgroundColor;

    /**
     * When true, drawLayer computes the two focus flags for child objects from world.label and
     * world.focusIndex instead of passing true.
     */
    protected boolean selectable = false;
    private SpriteGroup2 world;

    /**
     * Scratch reference to the sheet chosen for the entry being processed; drawAnimatedTile relies
     * on drawLayer having set it and loaded the entry's image before the call.
     */
    private BinFile sheet;
    
    /**
     * drawAnimatedTile plays its value-2 animation only for the entry at this index; -1 matches no
     * entry.
     */
    public int selectedIndex=-1;
    /**
     * Step of the value-2 animation; 0 to 8 have distinct cases and any other value shows only the
     * extra icon.
     */
    public int animFrame = 0;
    /**
     * Frame counter read by the animated cases, usually halved (tick / 2) so a frame lasts two
     * ticks.
     */
    public int tick = 0;

    public static BinFile mapSheet;
    public static BinFile tileSheetA;
    public static BinFile tileSheetB;
    public static BinFile tileSheetC;
    public static BinFile tileSheetD;
    // Other names for two of the sheets: icons is sheet "3" (item icons), sprites sheet "0".
    public static BinFile icons;
    public static BinFile sprites;

    protected static int loadCount = 0;  //obj的数量
    protected static int drawCount = 0;
    protected static int updateCount = 0;
    protected static int frameCount = 0;

    /**
     * Thickness in pixels of the white bars drawSelection paints around an object.
     */
    private static int borderWidth = 7;
    
    private static int menuHeight = 65;
    private static int slotSize = 35;
    
    /**
     * Keeps the object's id and the world whose frames array holds the child objects this object
     * references.
     */
    protected MapObject(int u, SpriteGroup2 w) {
        this.id = u;
        this.world = w;
    }
    
    /**
     * Drops the arrays and sizes so the object can be loaded again; linkCount returns to zero so
     * load's counting starts from an empty total.
     */
    protected void reset() {
       
        width = 0;
        height = 0;
        depth = 0;

        backgroundColor = 0;
        tileIds = null;
        types = null;
        xOffsets = null;
        yOffsets = null;
        world = null;
        values = null;
        gridValues = null;
        altitudes = null;
        linkCount = 0;
        linkedIndexes = null;
        visibilities = null;
        hasAltitude = null;
        gridWidth = 0;
        gridHeight = 0;
        gridSize = 0;

    }

    /**
     * Returns the height field, which holds the horizontal pixel size read second in the map
     * header.
     */
    protected int getWidth() {
       	return height;
    }

    /**
     * Returns the depth field, the vertical pixel size.
     */
    protected int getHeight() {
       return depth;
    }

    /**
     * Returns -1 when there are no values or the entry was hidden with setVisible(false); entries
     * hidden with hide (visibility 2) still report their value.
     */
    protected int getValue(int u) {
        if (values == null || visibilities[u] == 1) {
            return -1;
        }

        return values[u];
    }

    /**
     * Same rule as getValue, applied to the extras array.
     */
    protected int getExtra(int u) {
        if (extras == null || visibilities[u] == 1) {
            return -1;
        }

        return extras[u];
    }

    /**
     * With no visibility array every index reads as 1, the hidden value.
     */
    protected int getVisibility(int t) {
        if (visibilities == null) {
            return 1;
        }
        return visibilities[t];
    }

    /**
     * hasAltitude is filled only when altitudes is, so the null check also keeps the second test
     * from reading a null array.
     */
    protected int getAltitude(int s) {
        if (altitudes == null || !hasAltitude[s]) {
            return -1;
        }
        return altitudes[s];
    }

 
    /**
     * Takes a flat cell index; use x * gridHeight + y to match setGridValue.
     */
    protected int getGridValue(int m) {
        if (gridValues == null) {
            return -1;
        }
        return gridValues[m];
    }

    /**
     * Masks off the transform and child flag, leaving the 10-bit tile or child number.
     */
    protected int getTileIndex(int n) {
        return tileIds[n] & 0x3FF;
    }

    /**
     * Fills info[0..3] with the entry's offset and the two sheet values that drawLayer passes to
     * Level.overlaps as a tile's size; info needs at least four slots. A type outside 0 to 3
     * leaves the previously chosen sheet in place.
     */
    protected void fillTileInfo(int[] info,int n) {
        info[0] = xOffsets[n];
        info[1] = yOffsets[n];
		    switch (types[n]) {
            case 0:
                sheet = tileSheetA;
                break;
            case 1:
                sheet = tileSheetB;
                break;
            case 2:
                sheet = tileSheetC;
                break;
            case 3:
                sheet = tileSheetD;
                break;
        }
        info[2] = sheet.readIntAt16(tileIds[n] & 0x3FF);
        info[3] = sheet.readIntAt20(tileIds[n] & 0x3FF);
    }

    //黑色边框加白色外框
    private void drawSelection(int baseX, int baseY) {
        
        DrawUtil.graphics.setColor(0x000000); //将画笔设置为黑色
        // One-pixel black outline just inside the object's bounds.
        DrawUtil.graphics.drawRect(baseX, baseY, height - 1, depth - 1);
        
        DrawUtil.graphics.setColor(0xFFFFFF);
        // Four white bars borderWidth thick around the outside: top, left, bottom, right. With
        // baseX 10 and height 100 the top bar starts at x 3 and is 114 wide.
        DrawUtil.graphics.fillRect(baseX - borderWidth, baseY - borderWidth, height + borderWidth * 2, borderWidth);
        DrawUtil.graphics.fillRect(baseX - borderWidth, baseY - borderWidth, borderWidth, depth + borderWidth * 2);
        DrawUtil.graphics.fillRect(baseX - borderWidth, baseY + depth, height + borderWidth * 2, borderWidth);
        DrawUtil.graphics.fillRect(baseX + height, baseY - borderWidth, borderWidth, depth + borderWidth * 2);
    }

    /**
     * Outlines each child object linked from this object at its offset; plain tile entries are
     * skipped.
     */
    protected void drawChildren(int baseX, int baseY) {
        for (int i = 0; i < width; i++) {
            // tileIds is read as an unsigned short, so shifting by 15 yields exactly the child
            // flag, 0 or 1.
            if (tileIds[i] >> 15 == 1) {
                world.frames[tileIds[i] & 0x3FF].drawSelection(baseX + xOffsets[i], baseY + yOffsets[i]);
            }
        }
    }

    /**
     * Paints this object at (x, y) clipped to its own rectangle, then restores the caller's clip
     * (sx, sy, clipWidth, clipHeight); child calls pass this object's rectangle as that clip, so
     * each return puts the parent's clip back. index picks this object's slot in the world's
     * effect arrays when firstLayer is false.
     */
    protected void drawLayer(int x, int y, int sx, int sy, int clipWidth, int clipHeight, boolean firstLayer, int index, boolean hasFocus, boolean hoveredLabel) {
        boolean flag = true;
        
        DrawUtil.graphics.setClip(Level.toScreenX(x), Level.toScreenY(y), height, depth);
        
        DrawUtil.graphics.setColor(backgroundColor);
        DrawUtil.graphics.fillRect(Level.toScreenX(x), Level.toScreenY(y), height, depth);
        if (firstLayer) {
            // Walks entries from last to first, so entry 0 is painted last and ends up on top.
            for (int i = width - 1; i >= 0; i--) {
            	
            	if (visibilities[i]!=0) continue;
            	
                int tileId = tileIds[i] & 0x3FF;
                
                switch (tileIds[i] >> 15) {
                    case 0:
                        switch (types[i]) {
                            case 0:
                                sheet = tileSheetA;
                                break;
                            case 1:
                                sheet = tileSheetB;
                                break;
                            case 2:
                                sheet = tileSheetC;
                                break;
                            case 3:
                                sheet = tileSheetD;
                                break;
                        }
                        // Entries outside the visible area are skipped before any image is loaded.
                        if (!Level.overlaps(x + xOffsets[i], y + yOffsets[i], sheet.readIntAt16(tileId), sheet.readIntAt20(tileId))) {
                            break;
                        }
                        if (!firstLayer) {
                            sheet.getTypedImage(tileId, (byte) 100);

                        } else {
                            // Loads the entry's image into the sheet, possibly as a hit-dependent
                            // variant; the draw below uses sheet.image.
                            playEffect(types[i], tileId);

                        }
                        
                        if (values[i] == -1) {
                            // Bits 12 to 14 of tileIds carry the drawing transform passed to
                            // SpriteDraw.
                            SpriteDraw.drawImage(sheet.image, Level.toScreenX(x + xOffsets[i]), Level.toScreenY(y + yOffsets[i]), tileIds[i] >> 12 & 7);
                            break;
                        }
                        
                        drawAnimatedTile(i, x, y, hoveredLabel);
                        break;
                    
                    case 1:
                        // Child objects are culled with the child's own stored size.
                        if (!Level.overlaps(x + xOffsets[i], y + yOffsets[i], world.frames[tileId].height, world.frames[tileId].depth)) {
                            break;
                        }
                        //obj里面套用ojb
                        world.frames[tileId].drawLayer(x + xOffsets[i], y + yOffsets[i], x, y, height, depth, true, i, selectable?("," + world.label).indexOf("," + i + ",")>=0:flag, selectable?world.focusIndex==i:flag);
                        if (selectable) {
                            world.frames[tileId].drawEffect(x + xOffsets[i], y + yOffsets[i], i);
                        }
                }
            }
        } else {
        	// A layer that is not the first is filled black and shows only its transition effect.
        	DrawUtil.graphics.setColor(0x000000);
            DrawUtil.graphics.fillRect(Level.toScreenX(x), Level.toScreenY(y), height, depth);
            
            drawEffect(x, y, index);
        }
          
        DrawUtil.graphics.setClip(Level.toScreenX(sx), Level.toScreenY(sy), clipWidth, clipHeight);
    }

    /**
     * Loads the entry's image into the current sheet. While SpriteGroup2.hitCount is nonzero,
     * listed tile numbers on sheets 0 to 2 load a typed variant whose code depends on whether
     * hitCount is 1; all other tiles load the normal image.
     */
    private void playEffect(int type, int tileIndex) {
        if (SpriteGroup2.hitCount == 0) {
            sheet.getImage(tileIndex);
        } else {
            switch (type) {
                case 0:
                    switch (tileIndex) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 37:
                        case 38:
                           
                            sheet.getTypedImage(tileIndex, (byte) (SpriteGroup2.hitCount == 1 ? 7 : 8));
                        
                            return;
                    }
                    break;
                case 1:
                    switch (tileIndex) {
                        case 5:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                           
                            sheet.getTypedImage(tileIndex, (byte) (SpriteGroup2.hitCount == 1 ? 7 : 8));
                         
                            return;
                    }
                    break;
                case 2:
                    switch (tileIndex) {
                        case 10:
                        case 9:
                            
                            sheet.getTypedImage(tileIndex, (byte) (SpriteGroup2.hitCount == 1 ? 5 : 6));
                            return;
                        case 1:
                        case 0:
                            
                            sheet.getTypedImage(tileIndex, (byte) (SpriteGroup2.hitCount == 1 ? 4 : 3));
                            return;
                        case 6:
                        case 7:
                        case 8:
                            
                            sheet.getTypedImage(tileIndex, (byte) (SpriteGroup2.hitCount == 1 ? 7 : 8));
                            return;
                    }
            }
            sheet.getImage(tileIndex);
            
        }
    }

    /**
     * Draws a single plain entry outside the drawLayer loop; a tileIndex of -1 draws image 121 of
     * tileSheetA at offset (130, 19) instead. Child-object entries draw nothing here.
     */
    protected void drawTile(int tileIndex, boolean firstLayer, int x, int y) {
        if (tileIndex == -1) {
            tileSheetA.getImage(121);
            DrawUtil.graphics.drawImage(tileSheetA.image, Level.toScreenX(x + 130), Level.toScreenY(y + 19), Graphics.LEFT | Graphics.TOP);
            return;
        }
        int tileId = tileIds[tileIndex] & 0x3FF;
        switch (tileIds[tileIndex] >> 15) {
            case 0:
                switch (types[tileIndex]) {
                    case 0:
                        sheet = tileSheetA;
                        break;
                    case 1:
                        sheet = tileSheetB;
                        break;
                    case 2:
                        sheet = tileSheetC;
                        break;
                    case 3:
                        sheet = tileSheetD;
                        break;
                }
                if (Level.overlaps(x + xOffsets[tileIndex], y + yOffsets[tileIndex], sheet.readIntAt16(tileId), sheet.readIntAt20(tileId))) {
                    if (!firstLayer) {
                        // Outside the first layer the image is loaded as typed variant 100 instead
                        // of the normal image.
                        sheet.getTypedImage(tileId, (byte) 100);

                    } else {
                        sheet.getImage(tileId);

                    }

                    // Clips to the object while drawing, then resets the clip to a fixed 176 by
                    // 220 rectangle at the origin rather than to any caller's clip.
                    DrawUtil.graphics.setClip(Level.toScreenX(x), Level.toScreenY(y), height, depth);
                    SpriteDraw.drawImage(sheet.image, Level.toScreenX(x + xOffsets[tileIndex]), Level.toScreenY(y + yOffsets[tileIndex]), tileIds[tileIndex] >> 12 & 7);
                    DrawUtil.graphics.setClip(0, 0, 176, 220);
                }
        }
    }

    //按values和extras绘制带动画的图块
    private void drawAnimatedTile(int n, int a, int b, boolean hoveredLabel) {
        // Each case either draws and returns, or breaks to the plain draw at the end. The overlay
        // cases draw only while hoveredLabel is true.
        switch (values[n]) {
            case 1: { //图片中心叠加动画
                if (!hoveredLabel) {
                    break;
                }
                int startX = 0;
                int startY = 0;
                // Bob cycle of four two-tick steps: (0,0), (1,1), (0,2), (-1,1). At tick 5, 5 / 2
                // % 4 = 2 gives (0,2), and the overlay frame is 3 + 2 % 2 = 3.
                switch (tick / 2 % 4) {
                    case 0:
                        startX = 0;
                        startY = 0;
                        break;
                    case 1:
                        startX = 1;
                        startY = 1;
                        break;
                    case 2:
                        startX = 0;
                        startY = 2;
                        break;
                    case 3:
                        startX = -1;
                        startY = 1;
                        break;
                }
                SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n] + startX), Level.toScreenY(b + yOffsets[n] + startY), tileIds[n] >> 12 & 7);
                tileSheetA.getImage(3 + tick / 2 % 2);
                // Overlay from tileSheetA is centred on the entry's image by subtracting half of
                // each image's size.
                SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n] + startX + sheet.image.getWidth() / 2 - tileSheetA.image.getWidth() / 2), Level.toScreenY(b + yOffsets[n] + startY + sheet.image.getHeight() / 2 - tileSheetA.image.getHeight() / 2), tileIds[n] >> 12 & 7);
                return;
            }
                
            case 2:
                // Only the selected entry animates; for it only the animFrame overlays are drawn,
                // never the base tile, because this case returns.
                if (!hoveredLabel || n != selectedIndex) {
                    break;
                }
                switch (animFrame) {
                    case 0:
                        tileSheetA.getImage(0);
                        SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                        break;
                    case 1:
                    case 2:
                        tileSheetA.getImage(0 + animFrame);
                        SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n] - 6), tileIds[n] >> 12 & 7);
                        break;
                    case 3:
                        tileSheetA.getImage(2);
                        SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n] - 6), tileIds[n] >> 12 & 7);

                        tileSheetA.getImage(4);
                        SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                        break;
                    case 4:
                        tileSheetA.getImage(2);
                        SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n] - 6), tileIds[n] >> 12 & 7);

                        tileSheetA.getImage(3);
                        SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n] - 12), tileIds[n] >> 12 & 7);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:

                        if (animFrame % 2 == 0) {
                            tileSheetA.getImage(2);
                            SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n] - 6), tileIds[n] >> 12 & 7);
                        }
                        
                        tileSheetD.getImage(0 + extras[n]);
                        // Icon from tileSheetD chosen by extras[n], centred in a 32-pixel-wide
                        // slot and raised one more pixel per step: at animFrame 7 it sits 6 + 2 =
                        // 8 pixels up. A tileSheetD image 20 wide gets a 6-pixel left inset.
                        SpriteDraw.drawImage(tileSheetD.image, Level.toScreenX(a + xOffsets[n] + (32 - tileSheetD.image.getWidth()) / 2), Level.toScreenY(b + yOffsets[n] - 6 - (animFrame - 5)), tileIds[n] >> 12 & 7);

                        break;
                    default:
                        tileSheetD.getImage(0 + extras[n]);
                        SpriteDraw.drawImage(tileSheetD.image, Level.toScreenX(a + xOffsets[n] + (32 - tileSheetD.image.getWidth()) / 2), Level.toScreenY(b + yOffsets[n] -6- (animFrame - 5)), tileIds[n] >> 12 & 7);
                        break;
                }
                return;
            case 5:
                // State 1 hides the entry entirely; other states fall through to the plain draw.
                if (states[n] == 1) {
                    return;
                }
                break;
            case 7:
                if (!hoveredLabel) {
                    break;
                }
                switch (getExtra(n)) {
                    case 1:
                        if (getState(n) == 0) {
                            tileSheetA.getImage(17);
                        } else { 
                            // State 0 shows frame 17, state 1 alternates 18 and 19 every tick, and
                            // any other state holds frame 18.
                            tileSheetA.getImage(18 + (getState(n) == 1 ? tick % 2 : 0));
                        }
                        
                        DrawUtil.graphics.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n] + 15), Level.toScreenY(b + yOffsets[n] + 13), Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    case 2:
                        // Cycles frames 83 to 85 every tick, then breaks, so the plain tile is
                        // drawn after the overlay.
                        tileSheetA.getImage(83 + tick % 3);
                        DrawUtil.graphics.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), Graphics.LEFT | Graphics.TOP);
                        break;

                    case 24: 
                        if (!hoveredLabel) {
                            break;
                        }
                        // State 0 alternates sheet frames 101 and 102 every two ticks; state 1
                        // blinks frame 103 on alternate two-tick spans; other states draw nothing.
                        switch (getState(n)) {
                            case 0:
                                sheet.getImage(101 + tick / 2 % 2);
                               
                                SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                                break;
                            case 1:
                                if (tick / 2 % 2 == 0) {  
                                    sheet.getImage(103);
                                    SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                                    
                                }
                                break;
                        }
                        return;
                }
                break;
            case 8:
                // Extras not listed here break to the plain draw. For extras 3 to 6 an entry that
                // is not hovered draws nothing, while the others fall back to the plain tile.
                switch (getExtra(n)) {
                    case 1:
                        if (!hoveredLabel) {
                            break;
                        }
                        tileSheetC.getImage(13 + tick / 2 % 3);
                        
                        // Frames 13 to 15 of tileSheetC, raised one pixel on frame 13.
                        SpriteDraw.drawImage(tileSheetC.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n] - (tick / 2 % 3 == 0 ? 1 : 0)), tileIds[n] >> 12 & 7);
                        
                        return;
                    case 2:
                        if (!hoveredLabel) {
                            break;
                        }
                        
                        tileSheetB.getImage(7 + tick % 4);
                        // Anchored bottom-centre at half the image's width and its full height
                        // past the offset, so the frame's top-left lands on the entry's offset.
                        DrawUtil.graphics.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n] + tileSheetB.image.getWidth() / 2), Level.toScreenY(b + yOffsets[n] + tileSheetB.image.getHeight()), Graphics.BOTTOM | Graphics.HCENTER);
                        
                        
                        return;
                    case 3:
                        if (!hoveredLabel) {
                        	return;
                        }

                        tileSheetB.getImage(0 + tick % 4 / 2);
                        // Frame 0 or 1 and a 0 or 1 pixel rightward nudge both come from tick % 4
                        // / 2.
                        SpriteDraw.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n] + tick % 4 / 2), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                        
                        return;
                    case 4:
                        if (!hoveredLabel) {
                            return;
                        }

                        tileSheetB.getImage(0 + tick % 4 / 2);
                        // With k = tick % 4 / 2, the x shift is -k plus 12 when k is 0: +12 on
                        // frame 0 and -1 on frame 1.
                        SpriteDraw.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n] - tick % 4 / 2 + (tick % 4 / 2 == 0 ? 12 : 0)), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                        
                        return;
                    case 5:
                        if (!hoveredLabel) {
                            return;
                        }
                        if (tick % 4 < 2) {
                            tileSheetB.getImage(0);
                            // First half of each four-tick cycle shows frame 0, shifted 10 right
                            // only when the transform is 0; the second half shows frame 2.
                            SpriteDraw.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n] + ((tileIds[n] >> 12 & 7) == 0 ? 10 : 0)), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                            
                        } else {
                            tileSheetB.getImage(2);
                            SpriteDraw.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                           
                        }
                        return;
                    case 6:
                        if (!hoveredLabel) {
                            return;
                        }
                        if (tick % 4 < 2) {
                            tileSheetB.getImage(0);
                            // Same pattern as extras 5, with a 7-pixel shift and frame 3.
                            SpriteDraw.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n] + ((tileIds[n] >> 12 & 7) == 0 ? 7 : 0)), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                            
                        } else {
                            tileSheetB.getImage(3);
                            SpriteDraw.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                            
                        }
                        return;
                    case 8:
                    case 9:
                        if (!hoveredLabel) {
                            break;
                        }
                        
                        tileSheetB.getImage(7 + tick % 4);
                        DrawUtil.graphics.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n] + tileSheetB.image.getWidth() / 2), Level.toScreenY(b + yOffsets[n] + tileSheetB.image.getHeight()), Graphics.BOTTOM | Graphics.HCENTER);
                        
                        return;

                    case 10:
                    case 11:
                        if (!hoveredLabel) {
                            break;
                        }
                        
                        tileSheetA.getImage(58 + tick / 2 % 3);
                        // Centre anchor at half the image size, so the image's top-left lands on
                        // the offset.
                        DrawUtil.graphics.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n] + tileSheetA.image.getWidth() / 2), Level.toScreenY(b + yOffsets[n] + tileSheetA.image.getHeight() / 2), Graphics.HCENTER | Graphics.VCENTER);
                        
                        return;
                    case 12:
                        if (!hoveredLabel) {
                            break;
                        }
                        
                        tileSheetA.getImage(61 + tick / 2 % 2);
                        DrawUtil.graphics.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), Graphics.LEFT | Graphics.TOP);
                        
                        return;

                    case 13:
                        if (!hoveredLabel) {
                            break;
                        }
                        int frameId = 0;
                        // Per-tick frame order 33, 35, 34, 35.
                        switch (tick % 4) {
                            case 0:
                                frameId = 33;
                                break;
                            case 1:
                                frameId = 35;
                                break;
                            case 2:
                                frameId = 34;
                                break;
                            case 3:
                                frameId = 35;
                                break;
                        }
                        
                        tileSheetA.getImage(frameId);
                        DrawUtil.graphics.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), Graphics.LEFT | Graphics.TOP);
                        
                        return;
                    case 15:
                        if (!hoveredLabel) {
                            break;
                        }
                        
                        // Frames 91 and 92 alternate; the break then draws the plain tile over the
                        // overlay. Extras 16 does the same with 93 and 94.
                        tileSheetA.getImage(91 + tick / 2 % 2);
                        DrawUtil.graphics.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), Graphics.LEFT | Graphics.TOP);
                        
                        break;
                    case 16:
                        if (!hoveredLabel) {
                            break;
                        }
                        
                        tileSheetA.getImage(93 + tick / 2 % 2);
                        DrawUtil.graphics.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), Graphics.LEFT | Graphics.TOP);
                        
                        break;
                    case 18:
                        if (!hoveredLabel) {
                            break;
                        }
                        
                        tileSheetB.getImage(31 + tick / 2 % 2);
                        DrawUtil.graphics.drawImage(tileSheetB.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), Graphics.LEFT | Graphics.TOP);
                        return;
                    case 19:
                        if (!hoveredLabel) {
                            break;
                        }
                        
                        // Redraws the image already loaded for this entry, without a fallback when
                        // not hovered.
                        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                        return;
                    case 20:
                        if (!hoveredLabel) {
                            break;
                        }
                        int fireFrameId = 0;
                        int tileId = tileIds[n] & 0x3FF;
                        
                        // Tiles 39 to 41 share base frame 39 and tiles 42 to 44 share base 42;
                        // other tiles use base 0. Adding the tile number staggers the phase: tile
                        // 40 at tick 4 gives 39 + (2 + 40) % 3 = 39.
                        switch (tileId) {
                            case 39:
                            case 40:
                            case 41:
                                fireFrameId = 39;
                                break;
                            case 42:
                            case 43:
                            case 44:
                                fireFrameId = 42;
                                break;
                        }
                        sheet.getImage(fireFrameId + (tick / 2 + tileId) % 3);
                        
                        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                        return;
                    case 21:
                        if (!hoveredLabel) {
                            break;
                        }
                        int colorFrameId = 0;
                        int colorTileId = tileIds[n] & 0x3FF;
                        // Tiles 47 and 48 use base 47 and tiles 114 and 115 use base 114, two
                        // frames each, staggered by tile number.
                        switch (colorTileId) {
                            case 47:
                            case 48:
                                colorFrameId = 47;
                                break;
                            case 114:
                            case 115:
                                colorFrameId = 114;
                                break;
                        }
                        sheet.getImage(colorFrameId + (tick / 2 + colorTileId) % 2);
                        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                        return;
                    case 22:
                        if (!hoveredLabel) {
                            break;
                        }
                        //随机左右移动，到边缘时掉头
                        if (tick % 2 == 0 && DrawUtil.random(0, 10) >= 2) 
                        {
                            // On even ticks when DrawUtil.random(0, 10) returns 2 or more, moves 5
                            // pixels in the direction held in SpriteGroup2.unitY, reversing at 0
                            // and at this object's width; every entry using this case shares that
                            // one direction.
                            xOffsets[n] += SpriteGroup2.unitY * 5;
                          
                            if (xOffsets[n] <= 0) {
                                SpriteGroup2.unitY = 1;
                            }
                            if (xOffsets[n] >= height) {
                                SpriteGroup2.unitY = -1;
                            }
                        }
                       
                        sheet.getImage((tileIds[n] & 0x3FF) + tick / 2 % 2);
                        // Transform 2 is used while moving in the negative direction; 0 otherwise.
                        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), SpriteGroup2.unitY == -1 ? 2 : 0);
                        return;
                    case 23:
                        if (!hoveredLabel) {
                            break;
                        }
                        // Same walk with SpriteGroup2.unitX and a threshold of 4; no frame is
                        // loaded, so the entry's current image is moved.
                        if (tick % 2 == 0 && DrawUtil.random(0, 10) >= 4) {
                            xOffsets[n] += SpriteGroup2.unitX * 5;
                         
                            if (xOffsets[n] <= 0) {
                                SpriteGroup2.unitX = 1;
                            }
                            if (xOffsets[n] >= height) {
                                SpriteGroup2.unitX = -1;
                            }
                        }
                        
                        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), SpriteGroup2.unitX == 1 ? 2 : 0);
                        return;
                    case 24:
                        if (!hoveredLabel) {
                            break;
                        }
                        // Slower walk: only on every tenth tick, when the random value is 7 or
                        // more, one pixel per step using SpriteGroup2.unitZ, with three animation
                        // frames.
                        if (tick % 10 == 0 && DrawUtil.random(0, 10) >= 7) {
                            xOffsets[n] += SpriteGroup2.unitZ * 1;
                        
                            if (xOffsets[n] <= 0) {
                                SpriteGroup2.unitZ = 1;
                            }
                            if (xOffsets[n] >= height) {
                                SpriteGroup2.unitZ = -1;
                            }
                        }
                         
                        sheet.getImage((tileIds[n] & 0x3FF) + tick / 2 % 3);
                       
                        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), SpriteGroup2.unitZ == 1 ? 2 : 0);
                        
                        return;
                    case 25:
                        if (!hoveredLabel) {
                            break;
                        }
                        sheet.getImage((tileIds[n] & 0x3FF) + tick / 2 % 2);
                        
                        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
                        
                        return;
                     case 26:

                        if (!hoveredLabel) {
                            break;
                        }
                        sheet.getImage((tileIds[n] & 0x3FF) + tick / 2 % 2);
                        
                        // Frame two of the pair is drawn 2 pixels right and 13 pixels up in screen
                        // space; the transform is always 0.
                        if (tick / 2 % 2 == 1) {
                            SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]) + 2, Level.toScreenY(b + yOffsets[n]) - 13, 0);
                        } else {
                            SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), 0);
                        }
                      
                        return;
                    
                }
                break;
            case 9:
                // Extras 4 repeats the value-1 bob and overlay, without the hover check.
                switch (getExtra(n)) {
                    case 4:
                        int startX = 0;
                        int startY = 0;
                        switch (tick / 2 % 4) {
                            case 0:
                                startX = 0;
                                startY = 0;
                                break;
                            case 1:
                                startX = 1;
                                startY = 1;
                                break;
                            case 2:
                                startX = 0;
                                startY = 2;
                                break;
                            case 3:
                                startX = -1;
                                startY = 1;
                                break;
                        }
                        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n] + startX), Level.toScreenY(b + yOffsets[n] + startY), tileIds[n] >> 12 & 7);
                      
                        tileSheetA.getImage(3 + tick / 2 % 2);
                        
                        SpriteDraw.drawImage(tileSheetA.image, Level.toScreenX(a + xOffsets[n] + startX + sheet.image.getWidth() / 2 - tileSheetA.image.getWidth() / 2), Level.toScreenY(b + yOffsets[n] + startY + sheet.image.getHeight() / 2 - tileSheetA.image.getHeight() / 2), tileIds[n] >> 12 & 7);
                        return;
                }

        }
     
        	//以上不命中，就在这里画
        SpriteDraw.drawImage(sheet.image, Level.toScreenX(a + xOffsets[n]), Level.toScreenY(b + yOffsets[n]), tileIds[n] >> 12 & 7);
    
    }

    /**
     * Plays the transition chosen by world.offsetX[index], using world.offsetY[index] as a step
     * counter, while world.visible[index] is true. Modes 0 and 2 count up and finish after step 4;
     * modes 1 and 3 count down and finish once the counter goes below 0. Finishing clears visible
     * and zeroes the counter.
     */
    private void drawEffect(int a, int b, int index) {
        if (!world.visible[index]) {
            return;
        }
        switch (world.offsetX[index]) {
            case 0:
                
                DrawUtil.graphics.setColor(0x000000);
                // A centred black rectangle s fifths of the object's size at step s: with height
                // 100 and s = 2 it is 40 wide, starting 30 pixels in.
                DrawUtil.graphics.fillRect(Level.toScreenX(a + height / 2 - world.offsetY[index] * height / 10), Level.toScreenY(b + depth / 2 - world.offsetY[index] * depth / 10), world.offsetY[index] * height / 5, world.offsetY[index] * depth / 5);
                world.offsetY[index]++;
                if (world.offsetY[index] >= 5) {
                    world.visible[index] = false;
                    world.offsetY[index] = 0;
                }
                break;
            case 1:
                
                DrawUtil.graphics.setColor(0x000000);
                DrawUtil.graphics.fillRect(Level.toScreenX(a + height / 2 - world.offsetY[index] * height / 10), Level.toScreenY(b + depth / 2 - world.offsetY[index] * depth / 10), world.offsetY[index] * height / 5, world.offsetY[index] * depth / 5);
                world.offsetY[index]--;
                if (world.offsetY[index] < 0) {
                    world.visible[index] = false;
                    world.offsetY[index] = 0;
                }
                break;
            case 2:
                DrawUtil.graphics.setColor(0x000000);
                for (int i = 0; i < 4; i++) {
                    // Four wedges starting at 0, 90, 180 and 270 degrees, each 18 degrees per step
                    // wide, so step 0 draws zero-width wedges and the quarters fill as the counter
                    // rises.
                    DrawUtil.graphics.fillArc(Level.toScreenX(a), Level.toScreenY(b), height, depth, 90 * i, 90 * world.offsetY[index] / 5);
                }
                world.offsetY[index]++;
                if (world.offsetY[index] >= 5) {
                    world.visible[index] = false;
                    world.offsetY[index] = 0;
                }
                break;
            case 3:
                DrawUtil.graphics.setColor(0x000000);
                for (int i = 0; i < 4; i++) {
                    DrawUtil.graphics.fillArc(Level.toScreenX(a), Level.toScreenY(b), height, depth, 90 * i, 90 * world.offsetY[index] / 5);
                }
                world.offsetY[index]--;
                if (world.offsetY[index] < 0) {
                    world.visible[index] = false;
                    world.offsetY[index] = 0;
                }
                break;
        }
    }

    /**
     * Reads this object from three mapSheet entries whose positions are id plus base offsets held
     * in SpriteGroup2, then loads every child object it references. Any exception is logged with
     * the id and loading stops there, but the child pass still runs.
     */
    protected void load(int id) {
        loadCount++;
        try {
        	
	        DataInputStream input = mapSheet.openEntry(SpriteGroup2.missCount + id);
	        width = input.readUnsignedByte();
	        height = input.readUnsignedShort();
	        depth = input.readUnsignedShort();
	        // Header: entry count byte, horizontal size, vertical size, then a colour int whose
	        // top byte is discarded.
	        backgroundColor = input.readInt() & 0xFFFFFF;	//去掉最高字节
        
            tileIds = new int[width];
            types = new int[width];
            values = new int[width];
            visibilities = new int[width];
            states = new int[width];
            xOffsets = new int[width];
            yOffsets = new int[width];
            extras = new int[width];
            
            for (int i = 0; i < width; i++) {
                tileIds[i] = input.readUnsignedShort();
                
                types[i] = input.readUnsignedByte();
                // Value is signed, so a stored 0xFF reads as -1 and marks a plain tile with no
                // extra byte after it.
                values[i] = input.readByte();
                extras[i] = -1;
                states[i] = 0;
                
                if (values[i] != -1) {
                	extras[i] = input.readByte();
                    linkCount++;
                }
                xOffsets[i] = input.readShort();
                yOffsets[i] = input.readShort();
                visibilities[i] = 0;
                
            }
            input.close();
            
	        int counter = 0;
	        // Second pass records the positions of the entries with a value; the array is sized by
	        // linkCount, the total counted so far.
	        linkedIndexes = new int[linkCount];
	        for (int i = 0; i < width; i++) {
	            if (values[i] != -1) {
	                linkedIndexes[counter] = i;
	                counter++;
	            }
	        }
            
            //网格地形信息
            DataInputStream input2 = mapSheet.openEntry(SpriteGroup2.levelCounter + id);
            
            // A positive flag byte means the grid section is present; otherwise gridValues stays
            // null and the grid getters return -1.
            if (input2.readByte() > 0) {
                gridWidth = input2.readUnsignedShort();
                gridHeight = input2.readUnsignedShort();
                gridSize = gridWidth * gridHeight;
                gridValues = new int[gridSize];
                for (int i = 0; i < gridValues.length; i++) {
                    gridValues[i] = -1;
                }
                
                int entryCount = input2.readUnsignedShort();
                int currentIndex = 0;
                // Each record is a flat cell index followed by a signed value; cells not listed
                // stay -1.
                for (int i = 0; i < entryCount; i++) {
                    currentIndex = input2.readUnsignedShort();
                    gridValues[currentIndex] = input2.readByte();
                    
                }
                
            }
            
            input2.close();
            
            DataInputStream input3 = mapSheet.openEntry(SpriteGroup2.bonusCount + id);
            // Altitude section: the two sizes it stores are read and discarded, and the arrays are
            // sized by gridSize from the grid section.
            if (input3.readByte() > 0) {
                input3.readUnsignedShort();
                input3.readUnsignedShort();
                altitudes = new int[gridSize];
                hasAltitude = new boolean[gridSize];
                for (int i = 0; i < altitudes.length; i++) {
                    altitudes[i] = -1;
                    hasAltitude[i] = true;
                }
                int index2 = input3.readUnsignedShort();
                int currentIndex2 = 0;
                for (int i = 0; i < index2; i++) {
                    currentIndex2 = input3.readUnsignedShort();
                    // Each record is a cell index, an unsigned altitude and a trailing byte that
                    // is read and ignored.
                    altitudes[currentIndex2] = input3.readUnsignedShort();
                    input3.readUnsignedByte();
                }
            }
            input3.close();
            
   
            mapSheet.closeStream();
     
        } catch (Exception e) {
            Log.log(e.getMessage() + " index:" + id);
         
        }
       
        // Loads child objects depth first; the null check means a child id shared by several
        // entries or objects is created and loaded only once per world.
        for (int i = 0; i < width; i++) {
            int temp = tileIds[i];
            if ((temp >> 15) == 1 && world.frames[temp & 0x3FF] == null) {
                world.frames[temp & 0x3FF] = new MapObject(temp & 0x3FF, world);
                
                world.frames[temp & 0x3FF].load(temp & 0x3FF);
                
            }
        }
       
      
    }

    /**
     * index counts only the entries with a value: 0 is the first such entry, not entry 0.
     */
    protected void setTile(int index, int newX, int newY) {
        xOffsets[linkedIndexes[index]] = newX;
        yOffsets[linkedIndexes[index]] = newY;
    }

    /**
     * Takes a raw entry index, unlike setTile(index, x, y).
     */
    protected void moveBy(int index, int deltaX, int deltaY) {
        xOffsets[index] += deltaX;
        yOffsets[index] += deltaY;
    }

    
    /**
     * Column-major: with gridHeight 10, cell (2, 3) is slot 23. Does nothing when the map has no
     * grid section.
     */
    protected void setGridValue(int x, int y, int value) {
        if (gridValues == null) {
            return;
        }
        gridValues[x * gridHeight + y] = value;
       
    }


    /**
     * Same layout as setGridValue; does nothing when the map has no altitude section.
     */
    protected void setGridAltitude(int x, int y, int altitude) {
        if (altitudes == null) {
            return;
        }
        altitudes[x * gridHeight + y] = altitude;
        
    }


    /**
     * Replaces the low 10 bits and bits 12 to 14 while keeping the child flag in bit 15. Applied
     * to 0x8000 with id 5 and shift 2, the result is 0xA005. id must fit in 10 bits and shift in 3
     * for the fields to stay separate.
     */
    protected void setTile(int index, int type, int id, int shift) {
        types[index] = type;
        tileIds[index] &= ~0x3FF;
        tileIds[index] |= id;
        // The transform goes to bits 12-14, where drawing reads it.
        tileIds[index] &= ~0x7000;
        tileIds[index] |= shift << 12;
    }

    /**
     * Writes the values array that drawAnimatedTile switches on, not extras.
     */
    protected void setExtra(int index, int type) {
        values[index] = type;
    }

    /**
     * Maps visible to 0 and hidden to 1, the value getValue and getExtra also treat as hidden.
     */
    protected void setVisible(int index, boolean visible) {
        visibilities[index] = visible ? 0 : 1;
    }

    /**
     * Value 2 keeps the entry out of drawLayer, but getValue and getExtra still report its data.
     */
    protected void hide(int index) {
        visibilities[index] = 2;
    }

    protected int getTileId(int i) {
        return tileIds[i] & 0x3FF;
    }

 
    protected void setState(int index, int value) {
        states[index] = value;
    }

    protected int getState(int index) {
        return states[index];
    }

    /**
     * Opens the map sheet and the four tile sheets, closing each one's stream right after
     * construction; icons and sprites then refer to the same objects as tileSheetD and tileSheetA.
     */
    public static void initSheets() {
     
        mapSheet = new BinFile("map", 195, 0);
        mapSheet.closeStream();
        tileSheetA = new BinFile("0", 122, 50);
        tileSheetA.closeStream();
        tileSheetB = new BinFile("1", 52, 50);
        tileSheetB.closeStream();
        tileSheetC = new BinFile("2", 25, 20);
        tileSheetC.closeStream();
        tileSheetD = new BinFile("3", 45, 10);
        tileSheetD.closeStream();
        icons = tileSheetD;
        sprites = tileSheetA;
       
    }

    /**
     * Resets the caches of the four tile sheets; mapSheet is left untouched.
     */
    public static void releaseSheets() {

        tileSheetC.resetCache();
        tileSheetB.resetCache();
        tileSheetA.resetCache();
        tileSheetD.resetCache();
       
    }


}
