/*
 * setState loads a mode's frame window, length and facing, and update advances that mode by one
 * tick. update also zeroes dx and dy on every tick and chains modes: 101 blinks into 108, 102
 * blinks and ends the script, 106 goes into 108, and 107 and 109 go into 103. Modes 103, 105 and
 * 108 loop until setState is called again. Both methods do nothing once playing is false or
 * finished is set.
 */
package unnamed;

/**
 * Scripted actor with fixed stats, driven by mode codes 101–109 through setState and update.
 */
public class ScriptPlayer extends Enemy {
    public ScriptPlayer() {
        this.kind = 5;
        this.damage = 10;
        this.defense = 10;
        this.hp = this.maxHp = 40;
        this.width = 80;
        this.height = 50;
    }

    /**
     * i is the mode code and i2 the facing. Only modes 103, 105, 106, 107 and 109 store i2. Modes
     * 101, 102 and 108 keep the current facing and derive facingOffset from it.
     */
    public void setState(int i, int i2) {
        if (!this.playing || this.finished) {
            return;
        }
        this.mode = i;
        this.step = 0;
        this.frame = 0;
        switch (i) {
            case 101:
                this.step = 0;
                this.length = 10;
                this.speed = 1;
                this.baseFrame = 19;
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
                this.baseFrame = 19;
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            case 103:
                this.baseFrame = 17;
                this.length = 8;
                this.speed = 1;
                this.facing = i2;
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            // Mode 105 sets no length, and update never ends it by itself.
            case 105:
                this.baseFrame = 14;
                this.speed = 1;
                this.facing = i2;
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            case 106:
                this.baseFrame = 2;
                this.speed = 1;
                this.length = 6;
                this.facing = i2;
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            case 107:
                this.baseFrame = 7;
                this.length = 8;
                this.speed = 1;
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
                this.baseFrame = 19;
                if (this.facing == 2) {
                    this.facingOffset = 0;
                } else if (this.facing == 0) {
                    this.facingOffset = 2;
                }
                this.frame = this.baseFrame;
                return;
            case 109:
                this.baseFrame = 55;
                this.length = 15;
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
        }
    }

    public void update() {
        if (!this.playing || this.finished) {
            return;
        }
        // Motion is cleared on every tick, so this actor never moves through update.
        this.dy = 0;
        this.dx = 0;
        switch (this.mode) {
            case 101:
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
                    // Ends the script. playing is false afterwards, so later setState and update
                    // calls do nothing.
                    this.finished = true;
                    this.playing = false;
                    this.visible = true;
                    return;
                }
                return;
            case 103:
                // With length 8, step / 2 runs from 0 to 3 and shows frames 17, 19, 18, 19. The
                // step then wraps to 0 and the loop repeats.
                switch (this.step / 2) {
                    case 0:
                        this.frame = 17;
                        break;
                    case 1:
                    case 3:
                        this.frame = 19;
                        break;
                    case 2:
                        this.frame = 18;
                        break;
                }
                this.step++;
                if (this.step >= this.length) {
                    this.step = 0;
                    return;
                }
                return;
            case 105:
                // Steps 0 and 1 show baseFrame. From step 2 on, baseFrame + 1 stays until the mode
                // changes.
                switch (this.step / 2) {
                    case 0:
                        this.frame = this.baseFrame;
                        break;
                    default:
                        this.frame = this.baseFrame + 1;
                        break;
                }
                this.step++;
                return;
            case 106:
                // Steps 0 and 1 show frame 2, steps 2 and 3 show frame 3, and steps 4 and 5 show
                // frame 19. At step 6 the mode switches to 108.
                switch (this.step / 2) {
                    case 0:
                        this.frame = this.baseFrame;
                        break;
                    case 1:
                        this.frame = this.baseFrame + 1;
                        break;
                    case 2:
                        this.frame = 19;
                        break;
                }
                this.step++;
                if (this.step >= this.length) {
                    setState(108, this.facing);
                    this.step = 0;
                    return;
                }
                return;
            case 107:
                // Frames 7 to 10 each show for two ticks. After 8 ticks the mode goes to 103 with
                // the same facing.
                this.frame = this.baseFrame + (this.step / 2);
                this.step++;
                if (this.step >= this.length) {
                    setState(103, this.facing);
                    this.step = 0;
                    return;
                }
                return;
            case 108:
                // Steps 0 and 1 show frame 19 and steps 2 and 3 show frame 20. At step 4, step / 2
                // > 1 holds and the step wraps, which matches length 4.
                this.frame = this.baseFrame + ((this.step / 2) % 2);
                this.step++;
                if (this.step / 2 > 1) {
                    this.step = 0;
                    return;
                }
                return;
            case 109:
                // Steps 0 to 15 toggle between frames 55 and 56 on every tick, and steps 16 and 17
                // show 56. Later steps keep the last frame. At step 32 (step / 2 = 16) the mode
                // goes to 103; the length of 15 is not what ends it.
                if (this.step / 2 < 8) {
                    this.frame = this.baseFrame + (this.step % 2);
                } else if (this.step / 2 == 8) {
                    this.frame = this.baseFrame + 1;
                }
                this.step++;
                if (this.step / 2 > 15) {
                    setState(103, this.facing);
                    this.step = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
