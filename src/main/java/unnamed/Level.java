package unnamed;

/**
 * The world: the camera, the chapter's map (a SpriteGroup2 whose root elements are the areas) and
 * the terrain rules for the heroes and the enemies.
 * <p>
 * Actor positions are world pixels at the feet: x is the horizontal centre, y the bottom. Grid
 * cells are 32 px and hold -1 or 0 air, 1 solid, 2 ladder, 3 exit and 4 a cell only enemies avoid.
 * A point inside no area counts as solid, a point inside an area but off its grid as air.
 */
public class Level {

    public static final int AIR = -1;
    public static final int SOLID = 1;
    public static final int LADDER = 2;
    public static final int EXIT = 3;
    public static final int ENEMY_STOP = 4;
    /**
     * Every hero is set to 24 x 45 when the map is loaded.
     */
    private static final int HERO_HALF_WIDTH = 12;
    private static final int HERO_HEIGHT = 45;

    /**
     * The loaded map; null after release.
     */
    public static SpriteGroup2 map;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int viewWidth = 176;
    private static int viewHeight = 220;
    /**
     * While true the controller runs checkTerrain every frame.
     */
    public static boolean pendingRefresh = false;
    public static boolean falling = false;
    public static int timer = 0;
    public static boolean inputBlocked = false;
    /**
     * While true the camera does not follow.
     */
    public static boolean cameraFrozen = false;
    public static boolean playerControl = true;

    private GameController game;
    /**
     * Pixels per walk or climb step. It divides 32, so steps stay on cell edges.
     */
    public int moveStep = 4;
    public boolean climbBlocked = false;
    public int scrollOffset = 0;
    public int cameraSpeed = 5;
    public int selectedIndex = -1;
    public int lives = 0;
    public boolean hideHud = false;
    /**
     * True while scrollTo has not reached its target.
     */
    public boolean scrolling = false;
    private int chapter = 0;
    private boolean locked = false;
    private boolean eventActive = false;
    /**
     * Set when the exit ended the chapter, so it fires once per loaded map.
     */
    private boolean exitTaken = false;
    private int landingX = 0;
    private int landingY = 0;
    private int rootGroup = 0;
    private int scrollStep = 0;
    private int scrollTargetX = 0;
    private int scrollTargetY = 0;
    private int boundLeft = 0;
    private int boundTop = 0;
    private int boundRight = 176;
    private int boundBottom = 220;

    public Level(GameController game) {
        this.game = game;
    }

    // --- Screen conversion ---

    public static int toScreenX(int x) {
        return x - cameraX + viewX;
    }

    public static int toScreenY(int y) {
        return y - cameraY + viewY;
    }

    /**
     * Whether the rectangle intersects the camera view.
     */
    public static boolean overlaps(int x, int y, int w, int h) {
        return x < cameraX + viewWidth && x + w > cameraX && y < cameraY + viewHeight && y + h > cameraY;
    }

    // --- Loading and lifecycle ---

    /**
     * Objects are read from entry objBase+g of the map file, grids from gridBase+g and altitudes
     * from altBase+g; the root group is rootEntry-gridBase, and count groups are reserved.
     */
    public void loadSprites(int rootEntry, int gridBase, int objBase, int altBase, int count) {
        if (map != null) {
            map.release();
        }
        SpriteGroup2.missCount = objBase;
        SpriteGroup2.levelCounter = gridBase;
        SpriteGroup2.bonusCount = altBase;
        this.rootGroup = rootEntry - gridBase;
        map = new SpriteGroup2(this.rootGroup, count);
        map.loadGroup();
        // Area 0 is focused until checkTerrain loads the hero's area; selectItem would also mark it
        // visited. The check waits for the hero's first step (setMoved): the opening page places
        // the hero only after loading.
        map.focusIndex = 0;
        map.focusedGroup = map.frames[this.rootGroup].getTileIndex(0);
        this.setCameraBounds(0, 0, map.getGroupWidth(), map.getGroupHeight());
        this.exitTaken = false;
    }

    /**
     * Focuses the area and runs its stage setup.
     */
    public void loadArea(int area) {
        map.selectItem(area);
        this.game.setupStage(area);
    }

    /**
     * The map pass after the heroes (the caller clips it to the focused area). update() has drawn
     * the whole map under them, so nothing is left to draw here.
     */
    public void loadChapter(int chapter) {
    }

    /**
     * Per-frame camera step: finishes a scroll, keeps the camera inside its bounds and draws the
     * map there (drawGame's first layer). It also ends the chapter when the hero stands in an
     * exit cell, and drops a hero standing on air.
     */
    public void update() {
        if (this.scrolling) {
            this.stepScroll();
        }
        cameraX = clampX(cameraX);
        cameraY = clampY(cameraY);
        // The frame's map, in the focused area's clip, under what drawGame paints next (the
        // heroes, the enemies, the effects).
        if (map != null && map.frames != null) {
            map.clipToFocus();
            map.clearScreen();
            map.clipToScreen();
        }
        Actor p = this.game.player;
        if (p == null || map == null || map.frames == null) {
            return;
        }
        // The exit ends the chapter through the controller's chapter end: the result page (scene
        // 15) saves the progress, then goes on to the next chapter (after chapter 5, to the menu).
        if (!this.exitTaken && this.chapter <= 5 && valueAt(p.x, p.y - 1) == EXIT) {
            this.exitTaken = true;
            pendingRefresh = false;
            this.game.resetSpawn();
            return;
        }
        // A standing hero with nothing underfoot falls (state 7) until it lands.
        if (p.getState() == 2 && !supported(p.x, p.y) && !isClimbable()) {
            falling = true;
            pendingRefresh = true;
            p.setState(7, p.getDirection());
        }
    }

    /**
     * Advances the ambient animation of every loaded map object.
     */
    public void updateObjects() {
        if (map == null || map.frames == null) {
            return;
        }
        for (int i = 0; i < map.frames.length; i++) {
            if (map.frames[i] != null) {
                map.frames[i].tick++;
            }
        }
    }

    public boolean isReady() {
        return !this.scrolling;
    }

    public void updateEffects() {
        if (this.scrolling) {
            this.stepScroll();
        }
    }

    /**
     * Takes the hero's hp when it has fallen out of the map. An enemy that appears, waits or walks
     * (modes 101, 108, 103) on air falls by its speedY until it stands on ground.
     */
    public void updateActors() {
        if (map == null || map.frames == null || this.game.player == null) {
            return;
        }
        Actor p = this.game.player;
        if (p.y - HERO_HEIGHT > map.getGroupHeight()) {
            p.hp = 0;
        }
        for (int i = 0; this.game.enemies != null && i < this.game.enemies.length; i++) {
            Enemy e = this.game.enemies[i];
            int mode = e == null ? 0 : e.getState();
            if ((mode == 101 || mode == 103 || mode == 108) && !isOnGround(i)) {
                e.y += e.speedY;
            }
        }
    }

    /**
     * Clears the camera limits, the scroll, the falling state and the pending terrain check (the
     * map may be released next; the hero's next step asks for the check again). The camera
     * position is kept.
     */
    public void reset() {
        falling = false;
        pendingRefresh = false;
        this.scrolling = false;
        this.climbBlocked = false;
        if (map != null && map.frames != null) {
            this.setCameraBounds(0, 0, map.getGroupWidth(), map.getGroupHeight());
        }
    }

    /**
     * Clears the event and the locks.
     */
    public void clear() {
        this.eventActive = false;
        this.locked = false;
        this.hideHud = false;
        playerControl = true;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    /**
     * Focuses the given area and puts the camera on it.
     */
    public void setLevel(int area) {
        if (map == null || area < 0 || area >= map.itemCount) {
            return;
        }
        map.selectItem(area);
        cameraX = clampX(map.getFocusX() + map.getFocusedWidth() / 2 - viewWidth / 2);
        cameraY = clampY(map.getFocusY() + map.getFocusedHeight() / 2 - viewHeight / 2);
    }

    /**
     * While locked the camera does not follow.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setEventActive(boolean active) {
        this.eventActive = active;
    }

    // --- Camera ---

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Pixels per frame for scrollTo; 0 eases by a quarter of the distance.
     */
    public void setScrollStep(int step) {
        this.scrollStep = step;
    }

    /**
     * The view stays inside left..right and top..bottom (world pixels).
     */
    public void setCameraBounds(int left, int top, int right, int bottom) {
        this.boundLeft = left;
        this.boundTop = top;
        this.boundRight = right;
        this.boundBottom = bottom;
    }

    public void centerCamera(int x, int y) {
        if (cameraFrozen || this.locked) {
            return;
        }
        cameraX = clampX(x - viewWidth / 2);
        cameraY = clampY(y - viewHeight / 2);
    }

    /**
     * Moves the camera toward the point by 1/cameraSpeed of the distance.
     */
    public void scrollCamera(int x, int y) {
        if (cameraFrozen || this.locked) {
            return;
        }
        cameraX = ease(cameraX, clampX(x - viewWidth / 2), this.cameraSpeed);
        cameraY = ease(cameraY, clampY(y - viewHeight / 2), this.cameraSpeed);
    }

    /**
     * Scrolls until the point is centred; scrolling is false once it is reached.
     */
    public void scrollTo(int x, int y) {
        this.scrollTargetX = clampX(x - viewWidth / 2);
        this.scrollTargetY = clampY(y - viewHeight / 2);
        this.scrolling = true;
        this.stepScroll();
    }

    private void stepScroll() {
        if (this.scrollStep > 0) {
            cameraX = stepTo(cameraX, this.scrollTargetX, this.scrollStep);
            cameraY = stepTo(cameraY, this.scrollTargetY, this.scrollStep);
        } else {
            cameraX = ease(cameraX, this.scrollTargetX, 4);
            cameraY = ease(cameraY, this.scrollTargetY, 4);
        }
        this.scrolling = cameraX != this.scrollTargetX || cameraY != this.scrollTargetY;
    }

    private static int ease(int from, int to, int divisor) {
        int d = (to - from) / (divisor < 1 ? 1 : divisor);
        if (d == 0 && to != from) {
            d = to > from ? 1 : -1;
        }
        return from + d;
    }

    private static int stepTo(int from, int to, int step) {
        if (Math.abs(to - from) <= step) {
            return to;
        }
        return from + (to > from ? step : -step);
    }

    private int clampX(int x) {
        int max = this.boundRight - viewWidth;
        if (x > max) {
            x = max;
        }
        return x < this.boundLeft ? this.boundLeft : x;
    }

    private int clampY(int y) {
        int max = this.boundBottom - viewHeight;
        if (y > max) {
            y = max;
        }
        return y < this.boundTop ? this.boundTop : y;
    }

    // --- Terrain ---

    /**
     * The grid value under a world point, looked up in whichever area holds it.
     */
    private int valueAt(int x, int y) {
        if (map == null || map.frames == null) {
            return AIR;
        }
        int area = map.findItemAt(x, y);
        if (area < 0) {
            return SOLID;
        }
        MapObject root = map.frames[this.rootGroup];
        MapObject group = map.frames[root.getTileIndex(area)];
        int col = (x - root.xOffsets[area]) / 32;
        int row = (y - root.yOffsets[area]) / 32;
        if (col >= group.gridHeight || row >= group.gridWidth) {
            return AIR;
        }
        int value = group.getGridValue(row * group.gridHeight + col);
        return value == 0 ? AIR : value;
    }

    /**
     * Top pixel row of the cell holding the point.
     */
    private int cellTop(int x, int y) {
        int area = map.findItemAt(x, y);
        if (area < 0) {
            return y;
        }
        int top = map.frames[this.rootGroup].yOffsets[area];
        return top + (y - top) / 32 * 32;
    }

    /**
     * Whether feet at the point stand on something: a solid cell or the top cell of a ladder.
     */
    private boolean supported(int x, int y) {
        int value = valueAt(x, y);
        return value == SOLID || (value == LADDER && valueAt(x, y - 1) != LADDER);
    }

    private boolean wallAt(int x, int y, int height) {
        return valueAt(x, y - 1) == SOLID || valueAt(x, y - height / 2) == SOLID
                || valueAt(x, y - height + 1) == SOLID;
    }

    /**
     * Directions are 0 right, 1 down, 2 left, 3 up. Sideways needs ground under the feet and no
     * wall ahead; up needs a ladder at the feet, down a ladder under them.
     */
    public boolean canMove(int side, int x, int y) {
        switch (side) {
            case 0:
            case 2:
                return supported(x, y)
                        && !wallAt(x + (side == 0 ? 1 : -1) * (HERO_HALF_WIDTH + this.moveStep), cellTop(x, y), HERO_HEIGHT);
            case 1:
                return valueAt(x, y) == LADDER;
            case 3:
                return valueAt(x, y - 1) == LADDER;
        }
        return false;
    }

    /**
     * Moves the hero one step. A sideways step off a ledge starts a fall (state 7), which skips
     * the walk animation. Returns false when the hero did not move.
     */
    public boolean move(int side, int x, int y) {
        if (!canMove(side, x, y)) {
            return false;
        }
        Actor p = this.game.player;
        pendingRefresh = true;
        switch (side) {
            case 0:
                p.x = x + this.moveStep;
                break;
            case 1:
                p.y = y + this.moveStep;
                break;
            case 2:
                p.x = x - this.moveStep;
                break;
            case 3:
                p.y = y - this.moveStep;
                break;
        }
        if ((side == 0 || side == 2) && !supported(p.x, p.y)) {
            falling = true;
            GameController.moveAllowed = false;
            p.setState(7, side);
        }
        return true;
    }

    public void setMoved(boolean moved) {
        pendingRefresh = moved;
    }

    /**
     * The hero can jump whenever it stands on ground. The jump passes up through solid cells and
     * lands on the first ground it meets coming down.
     */
    public boolean canJump(int side, int x, int y) {
        return supported(x, y);
    }

    /**
     * One climbing step; sideways it steps off the ladder where there is ground.
     */
    public boolean climb(int side, int x, int y) {
        return move(side, x, y);
    }

    public boolean isClimbable() {
        Actor p = this.game.player;
        return valueAt(p.x, p.y - 1) == LADDER || valueAt(p.x, p.y) == LADDER;
    }

    /**
     * Pushing moves the hero a step where the way is free.
     */
    public boolean tryPush(int dir) {
        Actor p = this.game.player;
        return move(dir, p.x, p.y);
    }

    public boolean useInDirection(int side) {
        Actor p = this.game.player;
        return move(side, p.x, p.y);
    }

    public boolean actInDirection(int side) {
        Actor p = this.game.player;
        return move(side, p.x, p.y);
    }

    /**
     * A switch changed: the controller re-checks the terrain.
     */
    public void refreshSwitch(int index) {
        pendingRefresh = true;
    }

    public boolean isBlocked(int x, int y) {
        return valueAt(x, y) == SOLID;
    }

    /**
     * Whether feet at x, y have reached ground. The point is kept for the settle that follows.
     */
    public boolean checkLanding(int dir, int x, int y, int mode) {
        this.landingX = x;
        this.landingY = y;
        return supported(x, y);
    }

    public void refresh() {
        pendingRefresh = true;
    }

    /**
     * Whether there is ground at the point last given to checkLanding (the callers always ask
     * for the actor they are moving). When that point is the hero's, its feet are put on the top
     * of the ground cell. Returns false, so the caller lets the actor fall, when there is no ground.
     */
    public boolean settle() {
        if (!supported(this.landingX, this.landingY)) {
            return false;
        }
        Actor p = this.game.player;
        if (p.x == this.landingX && p.y == this.landingY) {
            p.y = cellTop(p.x, p.y);
        }
        return true;
    }

    /**
     * The wait of state 8 ends once the hero stands on ground.
     */
    public boolean trigger(int linkId) {
        Actor p = this.game.player;
        return checkLanding(p.getDirection(), p.x, p.y, 0) && settle();
    }

    /**
     * The usable linked element at the hero's feet point in the focused area, packed as
     * (element << 16) | (event << 6) | (kind << 4) | (facing + 1), or 0. Switches (value 7) are
     * kind 0 with their extra as event; chests (value 2) are kind 1, and asking opens them and
     * gives their item (extra below 20: treasure extra; otherwise item extra); values 6 and 9 are
     * kinds 2 and 3 with their extra as event.
     */
    public int cellAt(int x, int y) {
        if (map == null || map.frames == null) {
            return 0;
        }
        int[] links = map.getFocusedData();
        int[] info = new int[4];
        int localX = map.toLocalX(x);
        int localY = map.toLocalY(y);
        for (int k = 0; links != null && k < links.length; k++) {
            int n = links[k];
            int value = map.getFrameX(n);
            int kind;
            switch (value) {
                case 7:
                    kind = 0;
                    break;
                case 2:
                    kind = 1;
                    break;
                case 6:
                    kind = 2;
                    break;
                case 9:
                    kind = 3;
                    break;
                default:
                    continue;
            }
            map.setFocusedData(info, n);
            if (localX < info[0] - 16 || localX >= info[0] + info[2] + 16 || localY < info[1]
                    || localY > info[1] + info[3] + 8) {
                continue;
            }
            int extra = map.getFrameY(n);
            int event = extra;
            if (value == 2) {
                if (map.getFrameIndexAt(n) != 0) {
                    continue;
                }
                map.drawFocused(n, 1);
                event = 0;
                if (extra < 20) {
                    this.game.selectTargetWithIndex(1, extra, n);
                } else {
                    map.setFocusedFlag(n, false);
                    this.game.selectTargetWithIndex(0, extra, n);
                }
            }
            int facing = localX < info[0] + info[2] / 2 ? 0 : 2;
            return (n << 16) | ((event & 0x3FF) << 6) | (kind << 4) | (facing + 1);
        }
        return 0;
    }

    // --- Enemies (argument: index in the controller's enemies) ---

    /**
     * Whether the enemy can take a step in its facing: no wall or stop cell ahead, ground ahead.
     */
    public boolean canWalk(int i) {
        Enemy e = this.game.enemies[i];
        int nx = e.x + (e.getDir() == 2 ? -1 : 1) * (e.getWidth() / 2 + e.speedX / 2 + 1);
        int ahead = valueAt(nx, e.y - 1);
        return ahead != SOLID && ahead != ENEMY_STOP && !wallAt(nx, e.y, e.getHeight())
                && supported(nx, e.y);
    }

    public boolean canJump(int i) {
        Enemy e = this.game.enemies[i];
        return supported(e.x, e.y) && valueAt(e.x, e.y - e.getHeight() - 8) != SOLID;
    }

    /**
     * Whether the enemy stands on ground; if so its feet are put on the ground's top.
     */
    public boolean isOnGround(int i) {
        Enemy e = this.game.enemies[i];
        if (!supported(e.x, e.y)) {
            return false;
        }
        e.y = cellTop(e.x, e.y);
        return true;
    }
}
