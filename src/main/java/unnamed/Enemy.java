package unnamed;

/**
 * An enemy or boss: ScriptPlayer (kind 5) or AltScriptPlayer (the other kinds). x is the
 * horizontal middle and y the bottom edge. The subclass animates the mode codes 101-110;
 * GameController moves it with speedX and speedY.
 */
public abstract class Enemy {
    /**
     * The hit effect, created by GameController on first use.
     */
    public static GroupCache hitAnimation;

    public GroupCache sprite;
    public int x;
    public int y;
    public int kind;
    public int hp;
    public int maxHp;
    /**
     * Attack power.
     */
    public int damage;
    public int defense;
    public int width;
    public int height;
    public int mode;
    public int step;
    public int frame;
    public int length;
    /**
     * Animation rate.
     */
    public int speed;
    public int baseFrame;
    /**
     * 0 right, 2 left.
     */
    public int facing;
    /**
     * Transform of the frame: facing 2 draws 0 and facing 0 draws 2.
     */
    public int facingOffset;
    public int dx;
    public int dy;
    /**
     * Walk and fall speeds in px per tick (the AI's comments use 5 and 4).
     */
    public int speedX = 5;
    public int speedY = 4;
    /**
     * Index of the map cell under the enemy (Level.map.getCellIndexAt), set by GameController.
     */
    public int tile;
    public boolean playing = true;
    public boolean finished;
    public boolean visible = true;

    public abstract void setState(int mode, int dir);

    public abstract void update();

    public int getState() {
        return this.mode;
    }

    public int getDir() {
        return this.facing;
    }

    public int getFrame() {
        return this.step;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void damage(int amount) {
        this.hp -= amount;
    }

    /**
     * The attack point, at the front edge of the enemy.
     */
    public int getHitX() {
        return this.facing == 0 ? this.x + this.width / 2 : this.x - this.width / 2;
    }

    public int getHitY() {
        return this.y;
    }

    /**
     * Paints the current frame, placed by its reference point; mirrored frames measure it from
     * the right edge.
     */
    public void draw() {
        if (!this.visible) {
            return;
        }
        this.sprite.getGroup(this.frame);
        if (this.facingOffset == 2) {
            this.sprite.draw(this.x - (this.sprite.getFrameWidth() - this.sprite.getFrameX()), this.y - this.sprite.getFrameY(), this.facingOffset, true);
        } else {
            this.sprite.draw(this.x - this.sprite.getFrameX(), this.y - this.sprite.getFrameY(), this.facingOffset, true);
        }
    }
}
