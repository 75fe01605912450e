/*
 * Keeps a fixed number of SpriteGroups that are decoded lazily from one BinFile, and remembers the
 * last one fetched as current. getGroup selects current; the draw and getFrame methods only act on
 * it. Before any getGroup call, drawing does nothing and the getters return -1 or 0. When every
 * slot is full, groups are replaced in round-robin order.
 */
package unnamed;

public class GroupCache {
    private int capacity = 0;
    private SpriteGroup[] groups;
    private int nextSlot = 0;
    private BinFile binData;
    private SpriteGroup current;

    /**
     * The stream is closed right away; later loads use only getData and getOffset. A failed load
     * is only logged, and binData then stays null.
     */
    public GroupCache(String s, int i) {
        try {
            this.binData = new BinFile(s);
            this.binData.closeStream();
        } catch (Exception e) {
            Log.log(new StringBuffer().append("error when new SimpleGroups's binData!").append(e.getMessage()).toString());
        }
        this.capacity = i;
        this.groups = new SpriteGroup[this.capacity];
        this.current = null;
    }

    public void draw(int x, int y, int alignAnchor, boolean isMirror) {
        if (this.current == null) {
            return;
        }
        this.current.drawTiles(x, y, alignAnchor, isMirror);
    }

    /**
     * A negative type draws normally. Any other value is passed to drawTilesAlpha as the alpha
     * variant.
     */
    public void drawAt(int x, int y, int alignAnchor, boolean isMirror, int type) {
        if (this.current == null) {
            return;
        }
        if (type < 0) {
            this.current.drawTiles(x, y, alignAnchor, isMirror);
        } else {
            this.current.drawTilesAlpha(x, y, alignAnchor, isMirror, type);
        }
    }

    public int getFrameX() {
        if (this.current != null) {
            return this.current.originX;
        }
        return -1;
    }

    public int getFrameY() {
        if (this.current != null) {
            return this.current.originY;
        }
        return -1;
    }

    public int getFrameWidth() {
        if (this.current != null) {
            return this.current.width;
        }
        return 0;
    }

    public int getFrameHeight() {
        if (this.current != null) {
            return this.current.height;
        }
        return 0;
    }

    /**
     * Lookup order: current first, then the filled slots, then the first empty slot. Only when all
     * slots are full is a group evicted. A hit in a filled slot also makes that group current.
     */
    public SpriteGroup getGroup(int id) {
        if (this.current != null && this.current.id == id) {
            return this.current;
        }
        for (int slot = 0; slot < this.capacity; slot++) {
            if (this.groups[slot] != null && this.groups[slot].id == id) {
                this.current = this.groups[slot];
                return this.current;
            }
        }
        for (int slot = 0; slot < this.capacity; slot++) {
            if (this.groups[slot] == null) {
                this.groups[slot] = new SpriteGroup(id);
                this.groups[slot].load(this.binData.getData(), this.binData.getOffset(id));
                this.current = this.groups[slot];
                return this.current;
            }
        }
        // Eviction goes round-robin through nextSlot. For example, with capacity 3 the slots
        // replaced are 0, 1, 2, 0 and so on, no matter how often each group was used.
        this.current = new SpriteGroup(id);
        this.current.load(this.binData.getData(), this.binData.getOffset(id));
        // reset empties the evicted group's arrays, so any reference still held elsewhere now
        // draws zero tiles.
        this.groups[this.nextSlot].reset();
        this.groups[this.nextSlot] = this.current;
        this.nextSlot = (this.nextSlot + 1) % this.capacity;
        return this.current;
    }
}
