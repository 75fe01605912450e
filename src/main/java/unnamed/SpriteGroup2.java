/*
 * Manages a set of groups held in frames. The slot at groupIndex is a container whose items each
 * have a position (xOffsets, yOffsets) and, through getTileIndex, a group slot of their own.
 * loadGroup fills the container and sizes the per-item arrays. selectItem then fixes the focused
 * item and its group; after that, most accessors, hit tests and grid edits act on
 * frames[focusedGroup], with positions taken from the container at focusIndex. Local and world
 * coordinates differ by that item's offset. release resets and drops every group, and no method
 * allocates frames again.
 */
package unnamed;

public class SpriteGroup2 {

    /**
     * Indexed by group id; the slot at groupIndex is the container, and the other slots are
     * reached through its items.
     */
    protected MapObject[] frames;
    /**
     * Per-item arrays sized by loadGroup to the container's item count; offsetX holds the code
     * passed to setItemState, and offsetY holds 0 or 5.
     */
    protected boolean[] visible;
    protected int[] offsetX;
    protected int[] offsetY;
    private int groupIndex;
    /**
     * Item index inside the container; selectItem sets it together with focusedGroup, the slot
     * that item resolves to, and focusedSize.
     */
    public int focusIndex = 0;
    public int focusedGroup = 0;
    public int focusedSize = 0;
    public int itemCount = 0;
    /**
     * Set by selectItem to the selected item index.
     */
    protected int focusedId;
    public static int hitCount = 0;
    public static int missCount = 0;
    public static int levelCounter = 0;
    public static int bonusCount = 0;
    /**
     * Comma-terminated list of the item indexes selectItem has visited, such as "3,7,".
     */
    protected String label = "";
    protected static int unitX = 1;
    protected static int unitY = 1;
    protected static int unitZ = 1;

    public SpriteGroup2(int groupIndex, int groupSize) {
        // Only the array is allocated; every slot stays null until loadGroup creates the
        // container, and the item arrays stay null as well.
        this.groupIndex = groupIndex;
        this.frames = new MapObject[groupSize]; // Allocate frame array
    }

    // Public Accessors

    public int getGroupWidth() {
        // Uses the container's size; the getFocused methods use the selected item's group instead.
        return frames[this.groupIndex].getWidth();
    }

    public int getGroupHeight() {
        return frames[this.groupIndex].getHeight();
    }

    public int getFrameX(int gridValue) {
        return frames[this.focusedGroup].getValue(gridValue);
    }

    public int getFrameY(int gridValue) {
        return frames[this.focusedGroup].getExtra(gridValue);
    }

    public int getFrameWidthAt(int gridValue) {
        return frames[this.focusedGroup].getAltitude(gridValue);
    }

    public int getFrameHeightAt(int gridValue) {
        return frames[this.focusedGroup].getGridValue(gridValue);
    }

    public int[] getFocusedData() {
        // Returns the group's own array, so a caller's writes go straight into the group.
        return frames[this.focusedGroup].linkedIndexes;
    }

    public void setFocusedData(int[] data, int count) {
        frames[this.focusedGroup].fillTileInfo(data, count);
    }

    public int getFocusedWidth() {
        return frames[this.focusedGroup].getWidth();
    }

    public int getFocusedHeight() {
        return frames[this.focusedGroup].getHeight();
    }

    public int getFocusX() {
        return frames[this.groupIndex].xOffsets[this.focusIndex];
    }

    public int getFocusY() {
        return frames[this.groupIndex].yOffsets[this.focusIndex];
    }

    // --- Mutators ---

    public void setFocusedLayer(int layer) {
        frames[this.focusedGroup].selectedIndex = layer;
    }

    public void setFocusedMode(int mode) {
        frames[this.focusedGroup].animFrame = mode;
    }

    public void setFocusedTag(int tag) {
        frames[this.focusedGroup].tick = tag;
    }

    public void resetFocusedState() {
        // Back to no layer (-1) and mode 0.
        frames[this.focusedGroup].selectedIndex = -1;
        frames[this.focusedGroup].animFrame = 0;
    }

    // --- Drawing / Lifecycle ---

    public void clipToFocus() {
        // The position is converted to screen space through Level, while the focused group's width
        // and height are used as they are.
        int col = frames[this.groupIndex].xOffsets[this.focusIndex];
        int row = frames[this.groupIndex].yOffsets[this.focusIndex];
        int width = frames[this.focusedGroup].getWidth();
        int height = frames[this.focusedGroup].getHeight();
        DrawUtil.graphics.setClip(
                Level.toScreenX(col), Level.toScreenY(row), width, height);
    }

    public void clipToScreen() {
        // Restores the clip to the whole 176x220 screen.
        DrawUtil.graphics.setClip(0, 0, 176, 220);
    }

    public void release() {
        // Each loaded group is reset before its slot is dropped. Afterwards frames is null, so any
        // later call, loadGroup included, throws NullPointerException.
        for (int i = 0; i < this.frames.length; i++) {
            if (this.frames[i] != null) {
                this.frames[i].reset();
                this.frames[i] = null;
            }
        }
        this.visible = null;
        this.offsetX = null;
        this.offsetY = null;
        this.frames = null;
    }

    public void drawGroup(int offsetY, int offsetX) {
        frames[this.groupIndex].drawChildren(offsetY, offsetX);
    }

    public void loadGroup() {
        // Reuses an existing container and reloads it. The item arrays are reallocated on every
        // call, so earlier visibility and offsets are lost.
        if (frames[groupIndex] == null) {
            frames[groupIndex] = new MapObject(groupIndex, this);
        }
        frames[groupIndex].load(groupIndex);
        frames[groupIndex].selectable = true;
        itemCount = frames[groupIndex].width;
        visible = new boolean[frames[groupIndex].width];
        offsetX = new int[frames[groupIndex].width];
        offsetY = new int[frames[groupIndex].width];
    }

    public void clearScreen() {
        // The counters are zeroed before the full-screen white fill and the redraw of layer 0.
        MapObject.drawCount = 0;
        MapObject.updateCount = 0;
        MapObject.frameCount = 0;

        DrawUtil.graphics.setColor(0xFFFFFF);
        DrawUtil.graphics.fillRect(0, 0, 176, 220);
        frames[groupIndex].drawLayer(0, 0, 0, 0, 176, 220, true, 0, false,
                false);
    }

    // --- Item state (visibility + animation) ---

    public void setItemState(int index, int animation) {
        // Marks the item visible. Codes 0 and 2 give offsetY 0, codes 1 and 3 give 5, and any
        // other code leaves the previous offsetY in place.
        offsetX[index] = animation;
        visible[index] = true;
        switch (animation) {
            case 0:
            case 2:
                offsetY[index] = 0;
                break;
            case 1:
            case 3:
                offsetY[index] = 5;
                break;
        }
    }

    // --- Item offset ---

    public int getItemOffsetX(int index) {
        // Reads offsets from the focused group, unlike getFocusX, which reads the container at
        // focusIndex.
        return frames[this.focusedGroup].xOffsets[index];
    }

    public int getItemOffsetY(int index) {
        return frames[this.focusedGroup].yOffsets[index];
    }

    // --- Label management ---

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    // --- Focus / item selection ---

    public void selectItem(int focusIndex) {
        // The prints only log the selection. Example: with label "3,7,", selecting 7 finds ",7,"
        // and leaves the label; selecting 1 makes it "3,7,1,".
        this.focusIndex = focusIndex;
        System.out.println(new StringBuffer().append("grouindex:").append(
                this.groupIndex).toString());
        System.out.println(new StringBuffer().append("length:").append(this.frames.length).toString());
        System.out.println(new StringBuffer().append("focusedIndex:").append(
                this.focusIndex).toString());
        System.out.println(new StringBuffer().append("pic:").append(
                frames[this.groupIndex].tileIds[this.focusIndex]).toString());
        // The item's group comes from the container, so every focus method after this targets that
        // group.
        this.focusedGroup = frames[this.groupIndex]
                .getTileIndex(this.focusIndex);
        System.out.println(new StringBuffer().append("focusedIndexInGroups:")
                .append(this.focusedGroup).toString());
        System.out.println(new StringBuffer().append("length:").append(this.frames.length).toString());
        this.focusedSize = frames[this.focusedGroup].width;
        setFocusedId(focusIndex);
        // The label is a comma-separated list of visited items. The index is appended only when
        // the entry "n," is not already present (",11," holds "1," but not ",1,").
        if (("," + this.label).indexOf("," + focusIndex + ",") < 0) {
            this.label = new StringBuffer().append(this.label).append(
                    focusIndex).append(",").toString();
        }
    }

    public void setFocusedId(int id) {
        this.focusedId = id;
    }

    public int getFocusedColumns() {
        // A negative focusedGroup, possible only through getTileIndex, yields -1 instead of an
        // array lookup.
        if (this.focusedGroup < 0) {
            return -1;
        }
        return frames[this.focusedGroup].gridHeight;
    }

    // --- Hit testing ---

    public int findItemAt(int touchX, int touchY) {
        int col = 0;
        int row = 0;
        int depth = 0;
        int tileW = 0;
        int tileH = 0;
        // Scans items in index order using half-open bounds; the first item containing the point
        // wins, so lower indexes win overlaps, and -1 means no item.
        for (int i = 0; i < frames[this.groupIndex].width; i++) {
            col = frames[this.groupIndex].xOffsets[i];
            row = frames[this.groupIndex].yOffsets[i];
            depth = frames[this.groupIndex].getTileIndex(i);
            tileW = frames[depth].getWidth();
            tileH = frames[depth].getHeight();
            if (touchX >= col && touchX < col + tileW && touchY >= row
                    && touchY < row + tileH) {
                return i;
            }
        }
        return -1;
    }

    public boolean isOutOfFocus(int x, int y, int xSpeed, int speedY,
            boolean addSpeedY) {
        // Touching an edge counts as outside. Example: item at x 100 with width 64 and xSpeed 10
        // gives a margin of 6, so x 106 or less and x 158 or more are out. Vertically, y (less
        // speedY when addSpeedY is set) must stay above the top, and y must stay below the bottom.
        if (x - (xSpeed / 2 + 1) <= frames[this.groupIndex].xOffsets[this.focusIndex]) {
            return true;
        }
        if (x
                + (xSpeed / 2 + 1) >= (frames[this.groupIndex].xOffsets[this.focusIndex] + frames[this.focusedGroup]
                .getWidth())) {
            return true;
        }
        if (y - (addSpeedY ? speedY : 0) <= frames[this.groupIndex].yOffsets[this.focusIndex]) {
            return true;
        }
        if (y >= frames[this.groupIndex].yOffsets[this.focusIndex]
                + frames[this.focusedGroup].getHeight()) {
            return true;
        }
        return false;
    }

    public boolean isOutOfFocusChecked(int x, int y, int xSpeed, int speedY,
            boolean addSpeedX, boolean positive) {
        // Strict comparisons with a margin of xSpeed / 2, so touching an edge stays inside. With
        // positive set, the point must also fall on a grid cell. The flag named addSpeedX decides
        // whether speedY is subtracted from y.
        if (positive && getCellIndexAt(x, y) < 0) {
            return true;
        }
        if (x - xSpeed / 2 < frames[this.groupIndex].xOffsets[this.focusIndex]) {
            return true;
        }
        if (x
                + xSpeed / 2 > (frames[this.groupIndex].xOffsets[this.focusIndex] + frames[this.focusedGroup]
                .getWidth())) {
            return true;
        }
        if (y - (addSpeedX ? speedY : 0) < frames[this.groupIndex].yOffsets[this.focusIndex]) {
            return true;
        }
        if (y > frames[this.groupIndex].yOffsets[this.focusIndex]
                + frames[this.focusedGroup].getHeight()) {
            return true;
        }
        return false;
    }

    public boolean isOutOfScreen(int xSpeed, int speedY, int x, int y) {
        // Keeps a 7 px margin inside the container's size, treating xSpeed as the horizontal
        // centre, x as the width and speedY as the vertical position. Example: xSpeed 20 and x 30
        // give 20 - 15 = 5, which is below 7, so the result is out.
        if (xSpeed - x / 2 < 7) {
            return true;
        }
        if (xSpeed + x / 2 > getGroupWidth() - 7) {
            return true;
        }
        if (speedY <= 7) {
            return true;
        }
        if (speedY > getGroupHeight() - 7) {
            return true;
        }
        return false;
    }

    public boolean isOutOfFrame(int x, int y, int xSpeed, int speedY) {
        // Uses the focused group's local space from 0 to its size, with a margin of xSpeed / 2;
        // touching any edge counts as outside.
        if (x - xSpeed / 2 <= 0) {
            return true;
        }
        if (x
                + xSpeed / 2 >= frames[this.focusedGroup].getWidth()) {
            return true;
        }
        if (y <= 0) {
            return true;
        }
        if (y >= frames[this.focusedGroup].getHeight()) {
            return true;
        }
        return false;
    }

    // --- Coordinate conversion ---

    // Index of the 32x32 cell under the given point, or -1 outside the grid
    public int getCellIndexAt(int screenX, int screenY) {
        // Example: item offset (100, 50), point (170, 120) gives local 70, 70 and cell (2, 2);
        // with gridHeight 5 the index is 2 * 5 + 2 = 12. gridWidth bounds the row and gridHeight
        // the column.
        int cellX = screenX - frames[this.groupIndex].xOffsets[this.focusIndex];
        int cellY = screenY - frames[this.groupIndex].yOffsets[this.focusIndex];
        int localX = cellX / 32;
        int localY = cellY / 32;
        // cellX and cellY are tested, since division truncates toward zero (-31 / 32 is 0).
        if (cellY < 0 || cellX < 0
                || localY >= frames[this.focusedGroup].gridWidth
                || localX >= frames[this.focusedGroup].gridHeight) {
            return -1;
        }
        return localY * frames[this.focusedGroup].gridHeight + localX;
    }

    public void setFocusedCell(int index, int value) {
        frames[this.focusedGroup].setExtra(index, value);
    }

    public int toLocalX(int screenX) {
        // toLocal and toGlobal are exact inverses around the focused item's container offset.
        return screenX - frames[this.groupIndex].xOffsets[this.focusIndex];
    }

    public int toLocalY(int screenY) {
        return screenY - frames[this.groupIndex].yOffsets[this.focusIndex];
    }

    public int toGlobalX(int localX) {
        return localX + frames[this.groupIndex].xOffsets[this.focusIndex];
    }

    public int toGlobalY(int localY) {
        return localY + frames[this.groupIndex].yOffsets[this.focusIndex];
    }

    public int getColumnOffset(int localX) {
        return frames[this.focusedGroup].getTileId(localX);
    }

    // --- Grid operations ---

    public void setFocusedBlock(int col, int row, int layer) {
        // The grid edits below pass straight through to the focused group; drawItem, setItemFlag
        // and drawItemAt take an explicit group index instead.
        frames[this.focusedGroup].setTile(col, row, layer);
    }

    public void clearFocusedBlock(int col, int row, int layer) {
        frames[this.focusedGroup].moveBy(col, row, layer);
    }

    public void drawFocusedBlock(int col, int row, int layer) {
        frames[this.focusedGroup].setGridValue(col, row, layer);
    }

    public void paintFocusedBlock(int col, int row, int layer) {
        frames[this.focusedGroup].setGridAltitude(col, row, layer);
    }

    public void drawItem(int groupIndex, int col, int row, int layer) {
        frames[groupIndex].setGridValue(col, row, layer);
    }

    public void drawFocusedFrame(int col, int row, int layer, int frameValue) {
        frames[this.focusedGroup].setTile(col, row, layer, frameValue);
    }

    public void setItemFlag(int groupIndex, int frameIndex, boolean flag) {
        frames[groupIndex].setVisible(frameIndex, flag);
    }

    public void setFocusedFlag(int frameIndex, boolean flag) {
        frames[this.focusedGroup].setVisible(frameIndex, flag);
    }

    public void drawItemAt(int groupIndex, int col, int frame) {
        frames[groupIndex].setState(col, frame);
    }

    public void drawFocused(int col, int frame) {
        frames[this.focusedGroup].setState(col, frame);
    }

    public void updateItem(int index, int state) {
        // The item's group is resolved through the container, as in selectItem, and the item is
        // placed by the container's offsets at its index.
        frames[frames[this.groupIndex].getTileIndex(index)].drawTile(state, this.focusIndex == index,
                frames[this.groupIndex].xOffsets[index],
                frames[this.groupIndex].yOffsets[index]);
    }

    // --- Query ---

    public int getFrameIndexAt(int index) {
        return frames[this.focusedGroup].getState(index);
    }

    public boolean isFocusedEmpty(int col) {
        // True when the focused group reports visibility 0 for that column.
        return frames[this.focusedGroup].getVisibility(col) == 0;
    }

    public void clearFocusedRow(int frameIndex) {
        frames[this.focusedGroup].hide(frameIndex);
    }
}
