/*
 * Animates one character sprite through numbered states. setState picks a base sprite group, a
 * frame length and the mirroring for each state. tick steps the frame pattern of most states, and
 * resetAnimation steps the moving states 1, 3, 5 and 11; both write the group to show into
 * subFrame. Several timed states call setState themselves to move on, mostly to idle state 2. draw
 * then selects subFrame and places it either by the frame's anchor or centred above x, y, blinking
 * under the flash and skip flags. setState, tick, resetAnimation and draw all return at once while
 * the actor is inactive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Each state has multi-frame animation with looping or one-shot behavior

public class CharacterSprite extends Actor {
    /**
     * Base sprite-group index of the current state; tick and resetAnimation add a per-frame offset
     * to it to get subFrame, and setAltFrame can switch it between 25 and 29.
     */
    private int currentFrame;
    /**
     * Group index actually handed to sprite.getGroup in draw; it is recomputed from currentFrame
     * on each tick or resetAnimation.
     */
    private int subFrame;
    /**
     * Length of a state's run or loop; states 2, 8 and 41 set it to 0 because their frame is not
     * counted.
     */
    private int frameCount;
    /**
     * Amount added to frame by the states that advance with frame += frameStep; 0 would freeze
     * those states on their current frame.
     */
    private int frameStep;
    /**
     * Tick counter for states 21 and 22; draw also shows nothing while it is odd, so those states
     * blink.
     */
    private int frameCounter;
    private int animFrame;
    private int speed;
    /**
     * When true, state 4 holds its second pose instead of moving on to its third.
     */
    private boolean loopIdle;
    // Position restored by state 21; x in the low 16 bits, y in the high bits.
    private int posXY;
    private int pendingDir;
    /**
     * Cycles 0 to 3 while flashing; draw shows the sprite on two of every four calls.
     */
    private int flashCounter;

    // Switch to animation state newState, facing the given direction
    public void setState(int newState, int facing) {
        // An inactive sprite ignores state changes, so mode and frame keep their old values.
        if (!active) {
            return;
        }

        // Every state starts from the same reset. If newState matches no case, it still becomes
        // the mode, with frame, offsets and subFrame at 0.
        this.frameCounter = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.mode = newState;
        this.frame = 0;
        this.subFrame = 0;

        switch (this.mode) {
            case 1:
                this.currentFrame = 33;
                this.frameCount = 6;
                this.frameStep = 1;
                // Only facings 0 and 2 are kept; any other facing becomes 0. Direction 2 maps to
                // mirrored flipH 2 and direction 0 to unmirrored flipH 0.
                this.direction = (facing == 2 || facing == 0) ? facing : 0;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.subFrame = this.currentFrame;
                break;

            case 2:
            case 8:
                this.currentFrame = 39;
                // With count and step at 0, tick does not advance frame for states 2 and 8; it
                // only picks the base group or the one after it at random.
                this.frameCount = 0;
                this.frameStep = 0;
                // Facing is stored as given; a facing other than 0 or 2 leaves flipH as the
                // previous state set it.
                this.direction = facing;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.subFrame = this.currentFrame;
                break;

            case 3:
                // The walk cycle in resetAnimation sets the mirroring itself, so this only fixes how
                // the first frame looks.
                this.flipH = 0;
                this.currentFrame = 51;
                this.direction = facing;
                this.frameStep = 1;
                this.frameCount = 4;
                this.frame = 0;
                this.subFrame = this.currentFrame;
                break;

            case 4:
                this.currentFrame = 47;
                this.direction = facing;
                // Starts at -1 because tick increments before it reads. The first tick
                // then sees frame 0 and shows the base frame.
                this.speed = 7;
                // Unlike most states, any facing other than 2 is drawn unmirrored here.
                if (this.direction == 2) {
                    this.flipH = 2;
                } else {
                    this.flipH = 0;
                }
                this.frame = -1;
                this.subFrame = this.currentFrame;
                // Cleared so the pose moves on to its third group after frame 5.
                this.loopIdle = false;
                break;

            case 5:
                this.currentFrame = 29;
                this.frameCount = 12;
                this.frameStep = 1;
                this.direction = (facing == 2 || facing == 0) ? facing : 0;
                // The value from nextRandom() goes into animFrame and is not used by the shown
                // animation code.
                this.animFrame = nextRandom();
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.subFrame = this.currentFrame;
                break;

            case 7:
                this.currentFrame = 49;
                this.direction = facing;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.frame = 0;
                this.subFrame = this.currentFrame;
                break;

            case 9:
            case 10:
                // mode already holds newState, so state 9 starts at group 18 and state 10 at 20.
                this.currentFrame = (mode == 9) ? 18 : 20;
                this.direction = facing;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.frame = 0;
                this.subFrame = this.currentFrame;
                break;

            case 11:
                this.currentFrame = 22;
                this.frameCount = 4;
                this.frameStep = 1;
                this.direction = (facing == 2 || facing == 0) ? facing : 0;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.subFrame = this.currentFrame;
                break;

            case 12:
                this.currentFrame = 53;
                // States 12 and 13 always face direction 2 and are drawn mirrored, whatever facing
                // is passed.
                this.direction = 2;
                this.flipH = 2;
                this.frame = 0;
                this.frameCount = 8;
                this.subFrame = this.currentFrame;
                break;

            case 13:
                this.currentFrame = 41;
                this.direction = 2;
                this.frame = 0;
                this.frameCount = 36;
                this.frameStep = 1;
                this.flipH = 2;
                this.subFrame = this.currentFrame;
                break;

            case 14:
                this.currentFrame = 8;
                this.frameCount = 14;
                this.frameStep = 1;
                this.frame = 0;
                this.direction = facing;
                // The reverse of state 4: any facing other than 0 is drawn mirrored.
                if (this.direction == 0) {
                    this.flipH = 0;
                } else {
                    this.flipH = 2;
                }
                this.subFrame = this.currentFrame;
                break;

            case 18:
                this.currentFrame = 0;
                this.frameCount = 16;
                this.frameStep = 1;
                this.frame = 0;
                this.direction = facing;
                // Facings other than 0 and 2 become 0 before flipH is derived, so flipH is always
                // 0 or 2 here.
                if (this.direction != 2 && this.direction != 0) {
                    this.direction = 0;
                }
                this.flipH = (this.direction == 0) ? 0 : 2;
                this.subFrame = this.currentFrame;
                break;

            case 19:
                this.currentFrame = 11;
                this.frameCount = 12;
                this.frameStep = 1;
                this.frame = 0;
                this.direction = facing;
                if (this.direction != 2 && this.direction != 0) {
                    this.direction = 0;
                }
                this.flipH = (this.direction == 0) ? 0 : 2;
                this.subFrame = this.currentFrame;
                break;

            case 20:
                this.currentFrame = 50;
                this.frameCount = 6;
                this.frameStep = 1;
                this.frame = 0;
                // State 20 does not read facing; it keeps the previous direction and coerces it to
                // 0 or 2.
                if (this.direction != 2 && this.direction != 0) {
                    this.direction = 0;
                }
                this.flipH = (this.direction == 0) ? 0 : 2;
                this.subFrame = this.currentFrame;
                break;

            case 21:
                this.frame = 0;
                this.frameCounter = 0;
                // States 21 and 22 do not touch flipH, so the previous mirroring carries over.
                this.currentFrame = 49;
                // Direction is taken from nextRandom() rather than from the caller.
                this.direction = nextRandom();
                this.subFrame = this.currentFrame;
                break;

            case 22:
                this.frame = 0;
                this.frameCounter = 0;
                this.currentFrame = 39;
                this.direction = nextRandom();
                this.subFrame = this.currentFrame;
                break;

            case 30:
                this.currentFrame = 12;
                this.frameCount = 6;
                this.frameStep = 1;
                this.direction = (facing == 2 || facing == 0) ? facing : 0;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.subFrame = this.currentFrame;
                break;

            case 32:
                // State 32 keeps the previous direction but is always drawn unmirrored.
                this.currentFrame = 64;
                this.frameCount = 12;
                this.frameStep = 1;
                this.frame = 0;
                this.flipH = 0;
                this.subFrame = this.currentFrame;
                break;

            case 35:
                this.currentFrame = 60;
                this.frame = 0;
                this.direction = facing;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.subFrame = this.currentFrame;
                break;

            case 38:
                this.currentFrame = 20;
                // State 38 is always mirrored and state 39 always unmirrored, with the direction
                // left unchanged.
                this.flipH = 2;
                this.frame = 0;
                this.subFrame = this.currentFrame;
                break;

            case 39:
                this.currentFrame = 7;
                this.frame = 0;
                this.flipH = 0;
                this.subFrame = this.currentFrame;
                break;

            case 40:
                this.currentFrame = 58;
                this.direction = facing;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.frame = 0;
                this.subFrame = this.currentFrame;
                break;

            case 41:
                this.currentFrame = 63;
                // tick has no case for state 41, so subFrame stays at group 63 for as long as the
                // state lasts.
                this.frameCount = 0;
                this.frameStep = 0;
                this.direction = facing;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.subFrame = this.currentFrame;
                break;

            case 47:
                this.currentFrame = 55;
                this.frameCount = 12;
                this.frameStep = 1;
                this.frame = 0;
                this.direction = facing;
                if (this.direction != 2 && this.direction != 0) {
                    this.direction = 0;
                }
                this.flipH = (this.direction == 0) ? 0 : 2;
                this.subFrame = this.currentFrame;
                break;

            case 49:
                this.currentFrame = 5;
                this.direction = facing;
                if (this.direction == 2) {
                    this.flipH = 2;
                } else if (this.direction == 0) {
                    this.flipH = 0;
                }
                this.frame = 0;
                this.subFrame = this.currentFrame;
                break;
        }
    }

    // Advance animation frame for current state
    public void tick() {
        // Does nothing while inactive; states without a case here keep their subFrame unchanged.
        if (!active) {
            return;
        }

        switch (this.mode) {
            case 2:
            case 8:
                // Shows the base group most of the time and the next group only on ticks where
                // DrawUtil.random returns more than 9.
                this.subFrame = this.currentFrame + ((DrawUtil.random(0, 10) > 9) ? 1 : 0);
                break;

            case 4:
                // State 4 clears its draw nudge on every tick before stepping.
                this.offsetX = 0;
                this.offsetY = 0;
                // frame is incremented before the switch. From setState's -1 it goes 0, showing
                // the base; 1 to 5 show base+1; 6 onward show base+2. With loopIdle set, base+1
                // from frame 5 is held instead. The returns leave tick directly, as the break
                // would.
                this.frame++;
                switch (this.frame) {
                    case 0:
                        this.offsetX = 0;
                        this.offsetY = 0;
                        this.subFrame = this.currentFrame;
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        this.subFrame = this.currentFrame + 1;
                        return;
                    default:
                        if (!this.loopIdle) {
                            this.subFrame = this.currentFrame + 2;
                        }
                        return;
                }

            case 7:
                // State 7 only clears its nudge; subFrame stays at base group 49 from setState.
                this.offsetX = 0;
                this.offsetY = 0;
                break;

            case 14:
                // Frames 0 and 1 show the base, then the pose alternates every two ticks: frames
                // 2-3 show base+1, 4-5 the base, 6-7 base+1. frame is not wrapped here, and
                // frameCount is not read.
                if (this.frame < 2) {
                    this.subFrame = this.currentFrame;
                } else {
                    this.subFrame = this.currentFrame + (this.frame / 2) % 2;
                }
                this.frame += this.frameStep;
                break;

            case 12:
            case 9:
            case 10:
                // Frames 0-3 show the base and 4-7 base+1. From frame 8 nothing is assigned, so
                // base+1 is held while frame keeps counting.
                if (this.frame < 4) {
                    this.subFrame = this.currentFrame;
                } else if (this.frame < 8) {
                    this.subFrame = this.currentFrame + 1;
                }
                this.frame++;
                break;

            case 35:
                // An eight-tick loop of base, base+1, base, base+2, two ticks each; frame returns
                // to 0 when frame / 2 reaches 4.
                switch (this.frame / 2) {
                    case 0:
                    case 2:
                        this.subFrame = this.currentFrame;
                        break;
                    case 1:
                        this.subFrame = this.currentFrame + 1;
                        break;
                    case 3:
                        this.subFrame = this.currentFrame + 2;
                        break;
                }
                this.frame++;
                if (this.frame / 2 >= 4) {
                    this.frame = 0;
                }
                break;

            case 49:
                // Alternates between base 5 and 6 every two ticks for as long as the state lasts.
                if ((this.frame / 2) % 2 == 0) {
                    this.subFrame = this.currentFrame;
                } else {
                    this.subFrame = this.currentFrame + 1;
                }
                this.frame++;
                break;

            case 47:
                // Frames 0 to 5 show base+0, 0, 1, 1, 2, 2 and frames 6 to 11 the base. Example:
                // frame 4 shows group 57. When frame reaches frameCount 12, the sprite switches to
                // state 35, keeping its direction.
                this.subFrame = this.currentFrame + (this.frame / 2);
                if (this.frame > 5) {
                    this.subFrame = this.currentFrame;
                }
                this.frame++;
                if (this.frame >= this.frameCount) {
                    setState(35, this.direction);
                }
                break;

            case 13:
                // A fixed 38-tick sequence at two ticks per entry. Example: frame 14 gives frame /
                // 2 = 7 and group 41 + 7 - 4 = 44; frame 36 gives 42. Past frame 37 no case
                // matches and 42 is held.
                switch (this.frame / 2) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.subFrame = this.currentFrame + this.frame / 2;
                        break;
                    case 4:
                    case 5:
                        this.subFrame = (this.currentFrame + this.frame / 2) - 2;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        this.subFrame = (this.currentFrame + this.frame / 2) - 4;
                        break;
                    case 10:
                        this.subFrame = this.currentFrame + 5;
                        break;
                    case 11:
                        this.subFrame = this.currentFrame + 4;
                        break;
                    case 12:
                    case 14:
                    case 16:
                        this.subFrame = this.currentFrame + 3;
                        break;
                    case 13:
                    case 15:
                    case 17:
                        this.subFrame = this.currentFrame + 2;
                        break;
                    case 18:
                        this.subFrame = this.currentFrame + 1;
                        break;
                }
                this.frame += this.frameStep;
                break;

            case 30:
                // subFrame uses frame before the increment, so the loop shows groups 12 to 17 and
                // then wraps to 12.
                this.subFrame = this.currentFrame + this.frame;
                this.frame += this.frameStep;
                if (this.frame >= this.frameCount) {
                    this.frame = 0;
                }
                break;

            case 40:
                // Same timing as states 9, 10 and 12: four ticks on base 58, then 59 held from
                // frame 4 on.
                if (this.frame < 4) {
                    this.subFrame = this.currentFrame;
                } else if (this.frame < 8) {
                    this.subFrame = this.currentFrame + 1;
                }
                this.frame++;
                break;

            case 38:
                // State 38 only counts ticks here; draw works out the gauge length itself.
                this.frame++;
                break;

            case 21:
                // The first tick raises animation flag 1. The tenth clears the counter, restores x
                // and y from posXY and moves on to state 22.
                this.frameCounter++;
                if (this.frameCounter == 1) {
                    setAnimFlag(1);
                }
                if (this.frameCounter >= 10) {
                    this.frameCounter = 0;
                    // Position is packed as y in the high 16 bits, x in the low 16 bits
                    this.x = this.posXY & 0xFFFF;
                    // The arithmetic shift keeps the sign of y, while x is masked to 0..65535.
                    // Example: posXY 0x00640032 gives x 50 and y 100.
                    this.y = this.posXY >> 16;
                    this.direction = this.pendingDir;
                    // setState(22, …) replaces direction with nextRandom(), so the pendingDir
                    // value does not survive this call.
                    setState(22, nextRandom());
                }
                // This is read after any setState above, so on the switching tick subFrame already
                // takes state 22's base, 39.
                this.subFrame = this.currentFrame;
                break;

            case 22:
                // After ten ticks the sprite falls back to idle state 2 with a facing from
                // nextRandom().
                this.frameCounter++;
                if (this.frameCounter >= 10) {
                    this.frameCounter = 0;
                    setState(2, nextRandom());
                }
                this.subFrame = this.currentFrame;
                break;

            case 32:
                // frameCount - 2 is 10, so frames 0 to 9 show groups 64 to 68 for two ticks each.
                // From frame 10, group 39 is shown.
                if (this.frame < this.frameCount - 2) {
                    this.subFrame = this.currentFrame + this.frame / 2;
                } else {
                    this.subFrame = 39;
                }
                this.frame++;
                break;

            case 18:
                // Frames 0-3 step through groups 0 to 3, then group 0 is held until frame reaches
                // 16 and idle state 2 takes over.
                if (this.frame < 4) {
                    this.subFrame = this.currentFrame + this.frame;
                } else {
                    this.subFrame = this.currentFrame;
                }
                this.frame++;
                if (this.frame >= this.frameCount) {
                    setState(2, this.direction);
                }
                break;

            case 19:
                // Holds group 11 for twelve ticks, then returns to idle state 2 with the same
                // direction.
                this.subFrame = this.currentFrame;
                this.frame++;
                if (this.frame >= this.frameCount) {
                    setState(2, this.direction);
                }
                break;

            case 20:
                // Frames 0-2 show group 50 and later frames group 47. The test is frame >
                // frameCount, so state 2 follows when frame becomes 7, on the seventh tick.
                if (this.frame < 3) {
                    this.subFrame = this.currentFrame;
                } else {
                    this.subFrame = 47;
                }
                this.frame++;
                if (this.frame > this.frameCount) {
                    setState(2, this.direction);
                }
                break;
        }
    }

    // Update draw offsets and frame for moving states
    public void resetAnimation() {
        // Only the moving states 1, 3, 5 and 11 are stepped here; tick has no case for them, so
        // these four advance only through this method.
        if (!active) {
            return;
        }

        switch (this.mode) {
            // offsetX is a per-tick draw nudge, recomputed from zero each call.
            case 1:
                this.offsetX = 0;
                this.offsetY = 0;
                this.subFrame = this.currentFrame + this.frame;
                // Frames 0 and 1 draw in place; frames 2 to 5 nudge by 2 px, positive for
                // direction 0 and negative otherwise. Direction is always 0 or 2 in this state.
                if (this.frame <= 1) {
                    this.offsetX = 0;
                } else {
                    this.offsetX = (this.direction == 0) ? 2 : -2;
                }
                this.frame += this.frameStep;
                if (this.frame >= this.frameCount) {
                    this.frame = 0;
                }
                break;

            case 3:
                // A four-frame walk from two groups: frames 0 and 1 show 51 and 52 unmirrored, and
                // frames 2 and 3 show 51 and 52 mirrored.
                if (this.frame < 2) {
                    this.flipH = 0;
                    this.subFrame = this.currentFrame + this.frame;
                } else {
                    this.flipH = 2;
                    this.subFrame = (this.currentFrame + this.frame) - 2;
                }
                this.frame += this.frameStep;
                if (this.frame >= this.frameCount) {
                    this.frame = 0;
                }
                break;

            case 5:
                this.offsetX = 0;
                this.offsetY = 0;
                // frame / 3 spreads the 12 frames over four groups. Example: with base 29, frame 6
                // shows group 31, and frame / 2 = 3 gives offsetX -2 when facing 2, else 2. With
                // base 25 from setAltFrame there is no nudge.
                this.subFrame = this.currentFrame + this.frame / 3;
                if (this.currentFrame != 25) {
                    switch (this.frame / 2) {
                        case 1:
                        case 2:
                            this.offsetX = (this.direction == 2) ? -1 : 1;
                            break;
                        case 3:
                            this.offsetX = (this.direction == 2) ? -2 : 2;
                            break;
                    }
                }
                this.frame += this.frameStep;
                if (this.frame >= this.frameCount) {
                    this.frame = 0;
                }
                break;

            case 11:
                this.offsetX = 0;
                this.offsetY = 0;
                // Cycles groups 22, 23, 24, 23, so frame 3 reuses the middle pose.
                this.subFrame = this.currentFrame + this.frame;
                if (this.frame == 3) {
                    this.subFrame = this.currentFrame + 1;
                }
                this.frame += this.frameStep;
                if (this.frame >= this.frameCount) {
                    this.frame = 0;
                }
                break;
        }
    }

    // Toggle alternate frame base
    public void setAltFrame(boolean useAlt) {
        // Changes only the base. subFrame follows on the next resetAnimation or tick, and
        // setState(5) puts the base back to 29.
        this.currentFrame = useAlt ? 29 : 25;
    }

    // Draw sprite for the current state; skips frames while flashing
    public void draw() {
        if (!active) {
            return;
        }

        // update() runs before any skip test, so it runs even on calls that draw nothing.
        update();

        // A pending skipDraw is used up only on a call with an odd drawCounter. The early returns
        // below leave it set; only a call that reaches the end clears it.
        if (skipDraw && this.drawCounter % 2 == 1) {
            skipDraw = false;
            return;
        }

        if (this.frameCounter % 2 == 1) {
            return;
        }

        if (hidden) {
            return;
        }

        if (flashing) {
            // Incremented before the test. Example: 0 to 1 hidden, 1 to 2 drawn, 2 to 3 drawn, 3
            // to 4 wraps to 0 and is hidden.
            this.flashCounter++;
            if (this.flashCounter >= 4) {
                this.flashCounter = 0;
            }
            if (this.flashCounter < 2) {
                return;
            }
        }

        switch (this.mode) {
            case 1:
            case 2:
            case 11:
            case 14:
            case 18:
            case 19:
            case 20:
            case 30:
            case 32:
            case 35:
            case 39:
            case 40:
            case 41:
            case 47:
            case 49:
                // These states are placed by the selected frame's own anchor, so getGroup must run
                // before getFrameX, getFrameY and getFrameWidth are read.
                sprite.getGroup(this.subFrame);

                if (flashing) {
                    // Unflipped frames are placed by the frame's own anchor offset. With flipH 2
                    // the anchor is mirrored: width 30 and frame x 10 put the left edge at x-10
                    // plain and x-20 flipped. A flipH other than 0 or 2 draws nothing.
                    if (this.flipH == 0) {
                        sprite.drawAt((this.x - sprite.getFrameX()), (this.y - sprite.getFrameY()),
                                this.flipH, true, 100);
                    }
                    if (this.flipH == 2) {
                        sprite.drawAt((this.x
                                - (sprite.getFrameWidth() - sprite.getFrameX())),
                                (this.y - sprite.getFrameY()), this.flipH, true,
                                100);
                    }
                } else {
                    if (this.flipH == 0) {
                        sprite.draw((this.x - sprite.getFrameX()), (this.y - sprite.getFrameY()),
                                this.flipH, true);
                    }
                    if (this.flipH == 2) {
                        sprite.draw((this.x
                                - (sprite.getFrameWidth() - sprite.getFrameX())),
                                (this.y - sprite.getFrameY()), this.flipH, true);
                    }
                }
                break;

            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 21:
            case 22:
                sprite.getGroup(this.subFrame);

                if (flashing) {
                    // Centred horizontally on x with the bottom at y, plus the nudge from
                    // resetAnimation or tick.
                    sprite.drawAt((this.x - getWidth() / 2)
                            + offsetX, (this.y - getHeight())
                            + offsetY, this.flipH, true, 100);
                } else {
                    sprite.draw((this.x - getWidth() / 2)
                            + offsetX, (this.y - getHeight())
                            + offsetY, this.flipH, true);
                }
                break;

            case 38:
                // The sprite is placed exactly as in the anchored states above, but never through
                // the flashing path.
                sprite.getGroup(this.subFrame);

                if (this.flipH == 0) {
                    sprite.draw((this.x - sprite.getFrameX()), (this.y - sprite.getFrameY()),
                            this.flipH, true);
                }
                if (this.flipH == 2) {
                    sprite.draw((this.x
                            - (sprite.getFrameWidth() - sprite.getFrameX())),
                            (this.y - sprite.getFrameY()), this.flipH, true);
                }

                // Draw gauge line and its end marker
                MapObject.sprites.getImage(36);
                // Up to length 14 the line grows leftward from x-15 by 5 px per unit, reaching
                // 65 px.
                if ((getFrame() - 1) <= 13) {
                    // The marker image is anchored bottom-right at the line's left end, with its
                    // bottom 5 px below the line.
                    DrawUtil.graphics.setColor(13223327);
                    DrawUtil.graphics.drawLine(
                            Level.toScreenX(this.x - 15 - (getFrame() - 1) * 5),
                            Level.toScreenY(this.y - 22),
                            Level.toScreenX(this.x - 15),
                            Level.toScreenY(this.y - 22));
                    DrawUtil.graphics.drawImage(
                            MapObject.sprites.image,
                            Level.toScreenX(this.x - 15 - (getFrame() - 1) * 5),
                            Level.toScreenY(this.y - 17),
                            Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    // The right end stays at x-15 in both branches; only the left end and the
                    // marker move.
                    DrawUtil.graphics.setColor(13223327);
                    // Past 14 the left end starts at x-80 and moves back right by 5 px per
                    // unit. Example: length 15 gives a 55 px line ending at x-70.
                    DrawUtil.graphics.drawLine(
                            Level.toScreenX((this.x - 15) - 65
                                    + (getFrame() - 13) * 5),
                            Level.toScreenY(this.y - 22),
                            Level.toScreenX(this.x - 15),
                            Level.toScreenY(this.y - 22));
                    DrawUtil.graphics.drawImage(
                            MapObject.sprites.image,
                            Level.toScreenX((this.x - 15) - 65
                                    + (getFrame() - 13) * 5),
                            Level.toScreenY(this.y - 17),
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
        }

        // Modes with no case above draw nothing but still reach this line and clear skipDraw.
        skipDraw = false;
    }
}
