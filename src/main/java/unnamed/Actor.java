package unnamed;

import java.util.Calendar;

/**
 * A hero: CharacterSprite (actors[0]) or AnimatedSprite (actors[1]). x is the horizontal middle
 * and y the bottom edge, in world coordinates. Movement, jumps and collisions are done by
 * GameController; the actor holds the state and steps and paints its animation from its frame
 * sheet, a GroupCache opened by SpriteFactory.
 */
public abstract class Actor {
    /**
     * Frame-set variant, read by AnimatedSprite mode 35.
     */
    public static int actionMode;

    public int x;
    public int y;
    /**
     * Per-tick draw nudge.
     */
    public int offsetX;
    public int offsetY;
    public int mode;
    /**
     * 0 right, 1 down, 2 left, 3 up.
     */
    public int direction;
    /**
     * Last horizontal facing as a transform: 0 plain, 2 mirrored.
     */
    public int flipH;
    public int frame;
    public boolean active = true;
    public boolean hidden;
    public boolean flashing;
    public boolean skipDraw;
    public int drawCounter;
    /**
     * Half hearts, out of 10.
     */
    public int hp = 10;
    public int width;
    public int height;
    public int currentItem;
    public int carriedId;
    public int floor;
    public int linkId;
    public int moveState;
    public int tileValue;
    public int stateTimer;
    public boolean landed;
    public boolean locked;
    public boolean moved;
    public Calendar lastTime;
    public GroupCache sprite;
    private int animFlag;
    /**
     * Ticks left without damage after a hit.
     */
    private int invincibleTimer;

    /**
     * Switches to the mode and restarts its animation, facing dir.
     */
    public abstract void setState(int mode, int dir);

    /**
     * Per-tick step of the timed modes.
     */
    public abstract void tick();

    /**
     * One step of the walk cycle, called by GameController after each move.
     */
    public abstract void resetAnimation();

    /**
     * Updates, then paints the current frame.
     */
    public abstract void draw();

    /**
     * Runs before each paint, so the animation advances even when nothing is painted. While the
     * actor is invincible, skipDraw makes it blink.
     */
    public void update() {
        this.drawCounter++;
        if (this.invincibleTimer > 0) {
            this.invincibleTimer--;
            this.skipDraw = true;
        }
        tick();
    }

    public int getState() {
        return this.mode;
    }

    public int getDirection() {
        return this.direction;
    }

    public int getFrame() {
        return this.frame;
    }

    public boolean isState(int mode, int dir) {
        return this.mode == mode && this.direction == dir;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * A random horizontal facing, 0 or 2.
     */
    public int nextRandom() {
        return DrawUtil.random(0, 1) == 0 ? 0 : 2;
    }

    public void setAnimFlag(int flag) {
        this.animFlag = flag;
    }

    /**
     * Pose override; only AnimatedSprite has poses for it.
     */
    public void setDisplayFrame(int pose) {
    }

    /**
     * Offset added to the turning height of AnimatedSprite mode 34.
     */
    public int getLimit() {
        return 0;
    }

    /**
     * Faces dir without changing the mode; a horizontal dir also sets the flip.
     */
    public void turn(int dir) {
        this.direction = dir;
        if (dir == 2) {
            this.flipH = 2;
        } else if (dir == 0) {
            this.flipH = 0;
        }
    }

    /**
     * Called on every tick of contact, so after a hit the actor is invincible for 20 ticks. Each
     * hit takes half a heart.
     */
    public void hurt() {
        if (isInvincible() || GameController.debugMode) {
            return;
        }
        this.hp--;
        this.invincibleTimer = 20;
    }

    public boolean isInvincible() {
        return this.invincibleTimer > 0;
    }

    /**
     * Per-turn hooks; input, movement and falling are handled by GameController.
     */
    public void control() {
    }

    public void move() {
    }
}
