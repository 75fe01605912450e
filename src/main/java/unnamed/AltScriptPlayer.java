/*
 * Drives a scripted enemy through numbered modes: setState picks the animation data for a mode,
 * and update advances it by one tick per call. Once playing is false or finished is set, both
 * methods do nothing. Mode 101 blinks and then idles in 108. Mode 102 blinks and then ends the
 * script. Mode 103 animates for 40 ticks and then idles facing getDir(). Mode 106 redirects to
 * 108. Only kind 7 gets its own frames; other kinds keep their earlier baseFrame and only count
 * steps.
 */
package unnamed;

public class AltScriptPlayer extends Enemy {
    /**
     * The kind comes from the argument, but the stats are the same for every kind.
     */
    public AltScriptPlayer(int i) {
        this.kind = i;
        this.damage = 5;
        this.defense = 10;
        this.hp = this.maxHp = 5;
        this.width = 60;
        this.height = 50;
        switch (this.kind) {
        }
    }

    /**
     * i is the mode code and i2 the facing. Every call resets step and frame, and stores i2 as the
     * facing before any branch runs.
     */
    public void setState(int i, int i2) {
        if (!this.playing || this.finished) {
            return;
        }
        this.mode = i;
        this.step = 0;
        this.frame = 0;
        this.facing = i2;
        // An unknown mode is still stored in mode, with step and frame zeroed, so update falls
        // into its default branch and only counts steps.
        switch (i) {
            case 101:
                this.step = 0;
                this.length = 10;
                this.speed = 1;
                switch (this.kind) {
                    case 7:
                        this.baseFrame = 48;
                        break;
                }
                // Facing 2 gives offset 0 and facing 0 gives offset 2. Any other facing leaves
                // facingOffset at its previous value.
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            case 102:
                this.step = 0;
                this.length = 10;
                this.speed = 1;
                switch (this.kind) {
                    case 7:
                        this.baseFrame = 48;
                        break;
                }
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            case 103:
                switch (this.kind) {
                    case 7:
                        this.baseFrame = 48;
                        break;
                }
                this.length = 40;
                this.speed = 1;
                this.facing = i2;
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            default:
                return;
            case 106:
                // Mode 106 never stays set: the recursive call overwrites mode with 108 and
                // applies that mode's setup.
                setState(108, i2);
                return;
            case 107:
                switch (this.kind) {
                    case 7:
                        this.baseFrame = 48;
                        break;
                }
                this.speed = 1;
                switch (this.kind) {
                    case 7:
                        // Only kind 7 gets a length here. Other kinds keep the length of their
                        // previous mode, and update ends their 107 after 20 steps instead.
                        this.length = 8;
                        break;
                }
                this.facing = i2;
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            case 108:
                this.step = 0;
                this.length = 4;
                this.speed = 1;
                switch (this.kind) {
                    case 7:
                        this.baseFrame = 48;
                        break;
                }
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
        }
    }

    public void update() {
        if (!this.playing || this.finished) {
            return;
        }
        switch (this.mode) {
            case 101:
                // The actor shows on even steps and hides on odd ones. With length 10, step 9
                // hides it, so visible is forced back to true when the blink ends.
                this.visible = this.step % 2 == 0;
                this.step++;
                if (this.step >= this.length) {
                    setState(108, this.facing);
                    this.visible = true;
                    return;
                }
                return;
            case 102:
                this.visible = this.step % 2 == 0;
                this.step++;
                if (this.step >= this.length) {
                    // Clearing playing makes every later setState and update return at once.
                    this.finished = true;
                    this.playing = false;
                    this.visible = true;
                    return;
                }
                return;
            case 103:
                // Alternates baseFrame and baseFrame + 1 every two ticks. After 40 ticks it
                // switches to 108, facing whatever getDir returns.
                this.frame = this.baseFrame + ((this.step / 2) % 2);
                this.step++;
                if (this.step >= this.length) {
                    setState(108, getDir());
                    this.step = 0;
                    return;
                }
                return;
            case 107:
                switch (this.kind) {
                    case 7:
                        // For kind 7, steps 0 to 11 alternate frames 50 and 51 every two ticks.
                        // After that the frame climbs by one every two ticks; for example, step 12
                        // gives 52 and step 16 gives 54. Nothing here ends the mode, so it runs
                        // until setState is called.
                        if (this.step / 2 < 6) {
                            this.frame = 50 + ((this.step / 2) % 2);
                        } else {
                            this.frame = 52 + ((this.step / 2) - 6);
                        }
                        this.step++;
                        return;
                    default:
                        // This break leaves only the inner switch, so other kinds fall through
                        // into the default branch below.
                        break;
                }
            default:
                // The kinds without frames of their own only count the steps, which the AI reads;
                // their 107 and 109 go back to 108 after 20 steps.
                this.step++;
                if ((this.mode == 107 || this.mode == 109) && this.step >= 20) {
                    setState(108, this.facing);
                }
                return;
            case 108:
                // With length 4, steps 0 and 1 show baseFrame and steps 2 and 3 show baseFrame +
                // 1. The step then wraps to 0, so the idle loop never ends by itself.
                this.frame = this.baseFrame + (this.step / 2);
                this.step++;
                if (this.step >= this.length) {
                    this.step = 0;
                    return;
                }
                return;
        }
    }
}
