package unnamed;

/**
 * Sprite animated by mode. setState picks the base frame, facing and timers, tick and resetAnimation
 * step them, and draw paints displayFrame. An inactive sprite ignores all of these calls.
 */
public class AnimatedSprite extends Actor
{
	private int baseFrame;
	private int displayFrame;
	private int frameLength;
	private int step;
	private int counter;
	private int seed;
	private int delay;
	private boolean looping;
	// Position and direction restored by mode 21; x in the low 16 bits, y in the high bits.
	private int packedPos;
	private int savedState;
	// Per-tick change of frame in mode 24. Nothing else sets it, so frame counts up.
	private int velocity = 1;
	// Vertical direction of mode 34: up first, then down once the turning height is reached.
	private int zDir = -1;
	
	/**
	 * Switches to newMode and restarts its animation. Direction 2 sets flip 2 and 0 sets flip 0;
	 * in most modes any other direction keeps the old flip. A mode with no case here still has
	 * counter, offsets and frame zeroed, but keeps its old baseFrame.
	 */
	public void setState(int newMode, int direction)
	{
		if (!this.active)
		{
			return;
		}//end if
		// Zeroed before the switch so every mode starts at frame 0 with no offset; a case may
		// override these.
		this.counter = 0;
		this.offsetX = this.offsetY = 0;
		this.mode = newMode;
		this.frame = 0;
		this.displayFrame = 0;
		switch (this.mode)
		{
		case 2:
		case 8:
			this.baseFrame = 112;
			this.frameLength = 0;
			this.step = 0;
			this.direction = direction;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.displayFrame = this.baseFrame;
			break;
		case 1:
			this.baseFrame = 112;
			this.frameLength = 8;
			this.step = 1;
			// Directions other than 2 or 0 fall back to 0, so flip is always set here.
			this.direction = (direction == 2 || direction == 0) ? direction : 0;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.displayFrame = this.baseFrame;
			break;
		case 5:
			this.baseFrame = 105;
			this.frameLength = 12;
			this.step = 1;
			this.direction = (direction == 2 || direction == 0) ? direction : 0;
			this.seed = this.nextRandom();
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.displayFrame = this.baseFrame;
			break;
		case 4:
			this.baseFrame = 112;
			this.direction = direction;
			this.delay = 7;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				this.flipH = 0;
			}//end if
			// tick increments frame before reading it, so starting at -1 makes the first tick see
			// frame 0.
			this.frame = -1;
			this.displayFrame = this.baseFrame;
			this.looping = false;
			break;
		case 3:
			this.flipH = 0;
			this.baseFrame = 119;
			this.direction = direction;
			this.step = 1;
			this.frameLength = 8;
			this.frame = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 7:
			this.baseFrame = 117;
			this.direction = direction;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.frame = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 9:
		case 10:
		case 25:
			if (this.mode == 9)
			{
				this.baseFrame = 87;
			}
			else if (this.mode == 10)
			{
				this.baseFrame = 85;
			}
			else if (this.mode == 25)
			{
				this.baseFrame = 108;
			}//end if
			this.direction = direction;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.frame = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 26:
			this.baseFrame = 78;
			this.frameLength = 16;
			this.step = 1;
			this.frame = 0;
			this.direction = (direction == 2 || direction == 0) ? direction : 0;
			this.flipH = (this.direction == 0) ? 0 : 2;
			this.displayFrame = this.baseFrame;
			break;
		case 48:
			this.baseFrame = 72;
			this.frameLength = 16;
			this.step = 1;
			this.frame = 0;
			this.direction = (direction == 2 || direction == 0) ? direction : 0;
			this.flipH = (this.direction == 0) ? 0 : 2;
			this.displayFrame = this.baseFrame;
			break;
		case 47:
			this.baseFrame = 121;
			this.frameLength = 12;
			this.step = 1;
			this.frame = 0;
			this.direction = (direction == 2 || direction == 0) ? direction : 0;
			this.flipH = (this.direction == 0) ? 0 : 2;
			this.displayFrame = this.baseFrame;
			break;
		case 41:
			this.baseFrame = 116;
			this.frameLength = 0;
			this.step = 0;
			this.direction = direction;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.displayFrame = this.baseFrame;
			break;
		case 23:
			this.frame = 0;
			this.baseFrame = 112;
			this.direction = this.nextRandom();
			this.frameLength = 0;
			this.x = 403;
			this.y = 213;
			this.flipH = 6;
			this.displayFrame = this.baseFrame;
			break;
		case 24:
			this.baseFrame = 75;
			this.direction = direction;
			this.direction = 2;
			this.x = 215;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.frame = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 40:
			this.baseFrame = 89;
			this.direction = direction;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.frame = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 44:
			this.baseFrame = 76;
			this.frame = 0;
			this.direction = 0;
			this.x = 148;
			this.y = 429;
			this.displayFrame = this.baseFrame;
			this.flipH = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 50:
			this.baseFrame = 71;
			this.direction = 0;
			this.frameLength = 10;
			this.displayFrame = this.baseFrame;
			break;
		case 27:
			this.baseFrame = 132;
			this.frameLength = 8;
			this.step = 1;
			this.frame = 0;
			this.direction = direction;
			this.flipH = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 28:
			this.baseFrame = 136;
			this.frameLength = 10;
			this.step = 1;
			this.frame = 0;
			this.direction = direction;
			this.flipH = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 29:
			this.baseFrame = 81;
			this.frameLength = 4;
			this.step = 1;
			this.frame = 0;
			this.displayFrame = this.baseFrame;
			break;
		case 34:
		case 36:
			this.baseFrame = 117;
			this.frame = 0;
			// Direction is not taken from the argument here, so the flip follows whatever direction
			// the sprite already had.
			if (this.direction == 2)
			{
				this.flipH = 2;
				break;
			}
			if (this.direction == 0)
			{
				this.flipH = 0;
			}
			break;
		case 35:
			// actionMode picks between two frame sets.
			this.baseFrame = (Actor.actionMode == 0) ? 69 : 110;
			this.frame = 0;
			this.direction = direction;
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.displayFrame = this.baseFrame;
			break;
		case 42:
			this.baseFrame = 125;
			this.frameLength = 12;
			this.step = 1;
			this.direction = (direction == 2 || direction == 0) ? direction : 0;
			this.seed = this.nextRandom();
			if (this.direction == 2)
			{
				this.flipH = 2;
			}
			else
			{
				if (this.direction == 0)
				{
					this.flipH = 0;
				}//end if
			}//end if
			this.displayFrame = this.baseFrame;
			break;
		case 45:
			this.baseFrame = 83;
			this.frame = 0;
			this.direction = 0;
			this.x = 427;
			this.y = 660;
			this.displayFrame = this.baseFrame;
			this.flipH = 0;
			break;
		case 43:
			this.baseFrame = 93;
			this.frame = 0;
			this.direction = 2;
			this.x = 442;
			this.y = 299;
			this.displayFrame = this.baseFrame;
			this.flipH = 0;
			break;
		case 21:
			this.frame = 0;
			this.counter = 0;
			this.baseFrame = 117;
			this.direction = this.nextRandom();
			this.displayFrame = this.baseFrame;
			break;
		case 22:
			this.frame = 0;
			this.counter = 0;
			this.baseFrame = 112;
			this.direction = this.nextRandom();
			this.displayFrame = this.baseFrame;
			break;
		}//end switch
	}//end function
	
	
	/**
	 * Per-tick update for timed modes; several modes hand over to another mode when their timer
	 * runs out.
	 */
	public void tick()
	{
		if (!this.active)
		{
			return;
		}//end if
		switch (this.mode)
		{
		case 2:
		case 8:
			this.displayFrame = this.baseFrame;
			break;
		case 24:
			// frame moves by velocity each tick. Once it is 2 or below while velocity is negative,
			// the sprite becomes mode 2 and the camera is locked.
			this.frame += this.velocity;
			this.displayFrame = this.baseFrame;
			if (this.frame <= 2 && this.velocity < 0)
			{
				this.setState(2, this.direction);
				GameController.cameraLocked = true;
			}//end if
			break;
		case 27:
			// frameLength 8 gives base..base+3, two ticks each, repeating.
			this.displayFrame = this.baseFrame + this.frame / 2;
			++this.frame;
			if (this.frame >= this.frameLength)
			{
				this.frame = 0;
			}//end if
			break;
		case 26:
			// Shows base for frames 0-3 and base+1 for 4-15, then returns to mode 2 with the same
			// facing.
			if (this.frame < 4)
			{
				this.displayFrame = this.baseFrame;
			}
			else
			{
				this.displayFrame = this.baseFrame + 1;
			}//end if
			++this.frame;
			if (this.frame >= 16)
			{
				this.setState(2, this.direction);
			}//end if
			break;
		case 47:
			// Frames 0-7 step through base..base+3 and frames 8-11 show base; after 12 ticks the
			// sprite switches to mode 35.
			this.displayFrame = this.baseFrame + this.frame / 2;
			if (this.frame > 7)
			{
				this.displayFrame = this.baseFrame;
			}//end if
			++this.frame;
			if (this.frame >= this.frameLength)
			{
				this.setState(35, this.direction);
			}//end if
			break;
		case 28:
			// With frameLength 10 this shows base..base+4, then switches to mode 27 facing 0.
			this.displayFrame = this.baseFrame + this.frame / 2;
			++this.frame;
			if (this.frame > this.frameLength)
			{
				this.frame = 0;
			}//end if
			if (this.frame >= this.frameLength)
			{
				this.setState(27, 0);
				this.frame = 0;
			}//end if
			break;
		case 29:
			// Five-tick cycle: frames 0-1 show base, frames 2-4 show base+1.
			if (this.frame < 2)
			{
				this.displayFrame = this.baseFrame;
			}
			else
			{
				this.displayFrame = this.baseFrame + 1;
			}//end if
			++this.frame;
			if (this.frame > 4)
			{
				this.frame = 0;
			}//end if
			break;
		case 50:
			this.displayFrame = this.baseFrame;
			++this.frame;
			// frame passes 10 on the eleventh tick, which hands over to mode 4 facing 0.
			if (this.frame > 10)
			{
				this.frame = 0;
				this.setState(4, 0);
			}//end if
			break;
		case 48:
			// Frames 0-2 show base, 3-8 base+1, 9-15 base+2; after 16 ticks the sprite is back in
			// mode 2.
			this.displayFrame = this.baseFrame;
			if (this.frame >= 3 && this.frame < 9)
			{
				this.displayFrame = this.baseFrame + 1;
			}//end if
			if (this.frame >= 9)
			{
				this.displayFrame = this.baseFrame + 2;
			}//end if
			++this.frame;
			if (this.frame >= this.frameLength)
			{
				this.setState(2, this.direction);
			}//end if
			break;
		case 40:
			// From frame 8 on, displayFrame stays base+1 while frame keeps counting.
			if (this.frame < 4)
			{
				this.displayFrame = this.baseFrame;
			}
			else if (this.frame < 8)
			{
				this.displayFrame = this.baseFrame + 1;
			}//end if
			++this.frame;
			break;
		case 23:
			this.y -= 2;
			break;
		case 35:
			// Four-tick cycle: base, base, base+1, base+1.
			this.displayFrame = this.baseFrame + this.frame / 2;
			++this.frame;
			if (this.frame >= 4)
			{
				this.frame = 0;
			}//end if
			break;
		case 43:
			// frame/4 of 0..8 shows base..base+8; from frame 36 on it holds base+7.
			if (this.frame / 4 < 9)
			{
				this.displayFrame = this.baseFrame + this.frame / 4;
			}
			else
			{
				this.displayFrame = this.baseFrame + 7;
			}//end if
			++this.frame;
			break;
		case 45:
			// (frame/2)%2 alternates base and base+1 every two ticks.
			this.displayFrame = this.baseFrame + this.frame / 2 % 2;
			++this.frame;
			break;
		case 44:
			this.displayFrame = this.baseFrame + this.frame / 2 % 2;
			++this.frame;
			break;
		case 22:
			++this.counter;
			// After 10 ticks, a new mode with a random direction: mode 7 only in chapter 3, scene
			// 7, and mode 2 otherwise.
			if (this.counter >= 10)
			{
				this.counter = 0;
				if (GameController.chapter == 3 && Level.map.focusIndex == 7)
				{
					this.setState(7, this.nextRandom());
				}
				else
				{
					this.setState(2, this.nextRandom());
				}//end if
			}//end if
			this.displayFrame = this.baseFrame;
			break;
		case 21:
			++this.counter;
			// Runs once, on the first tick after setState.
			if (this.counter == 1)
			{
				this.setAnimFlag(1);
			}//end if
			// After 10 ticks the position saved in packedPos is restored and the sprite moves to
			// mode 22.
			if (this.counter >= 10)
			{
				this.counter = 0;
				// low 16 bits hold x, high bits hold y
				this.x = this.packedPos & 65535;
				this.y = this.packedPos >> 16;
				this.direction = this.savedState;
				this.setState(22, this.nextRandom());
			}//end if
			this.displayFrame = this.baseFrame;
			break;
		case 9:
		case 10:
		case 25:
			if (this.frame < 4)
			{
				this.displayFrame = this.baseFrame;
			}
			else if (this.frame < 8)
			{
				this.displayFrame = this.baseFrame + 1;
			}//end if
			++this.frame;
			break;
		case 34:
			this.displayFrame = this.baseFrame;
			// y moves 10 per tick in the zDir direction. Once y is at or below 668 +
			// getLimit(), zDir becomes 1 and y grows from then on.
			this.y += this.zDir * 10;
			if (this.y <= 668 + this.getLimit())
			{
				this.zDir = 1;
			}//end if
			break;
		case 36:
			this.displayFrame = this.baseFrame;
			// y falls by 10 per tick until it is 395 or less, then the sprite switches to mode
			// 4 facing 2.
			this.y -= 10;
			if (this.y <= 395)
			{
				this.setState(4, 2);
			}//end if
			++this.frame;
			break;
		case 4:
			this.offsetX = this.offsetY = 0;
			++this.frame;
			switch (this.frame)
			{
			// The first four ticks (frames 0-3) show frame 117 whatever looping is.
			case 0:
			case 1:
			case 2:
			case 3:
				this.displayFrame = 117;
				return;
			default:
				// Later ticks force 117 only when not looping; otherwise displayFrame is left as
				// it was.
				if (!this.looping)
				{
					this.displayFrame = 117;
				}//end if
				return;
			}//end switch
		case 7:
			this.offsetX = this.offsetY = 0;
			break;
		}//end switch
	}//end function
	
	
	/**
	 * Frame stepping for modes 1, 3, 5 and 42. frame advances by step and wraps to 0 at
	 * frameLength.
	 */
	public void resetAnimation()
	{
		if (!this.active)
		{
			return;
		}//end if
		switch (this.mode)
		{
		case 3:
			// Eight-frame cycle: frames 0-3 show base and base+1 with flip 0, and frames 4-7 show
			// the same two poses with flip 2.
			if (this.frame / 2 < 2)
			{
				this.flipH = 0;
				this.displayFrame = this.baseFrame + this.frame / 2;
			}
			else
			{
				this.flipH = 2;
				this.displayFrame = this.baseFrame + this.frame / 2 - 2;
			}//end if
			this.frame += this.step;
			if (this.frame >= this.frameLength)
			{
				this.frame = 0;
			}//end if
			break;
		case 42:
			this.offsetX = this.offsetY = 0;
			// frameLength 12 gives three ticks per pose: base, base+1, base, base+2.
			this.displayFrame = this.baseFrame + this.frame / 3;
			switch (this.frame / 3)
			{
			case 0:
				this.displayFrame = this.baseFrame;
				break;
			case 1:
				this.displayFrame = this.baseFrame + 1;
				break;
			case 2:
				this.displayFrame = this.baseFrame;
				break;
			case 3:
				this.displayFrame = this.baseFrame + 2;
				break;
			}//end switch
			this.frame += this.step;
			if (this.frame >= this.frameLength)
			{
				this.frame = 0;
			}//end if
			break;
		case 5:
			this.offsetX = this.offsetY = 0;
			this.displayFrame = this.baseFrame + this.frame / 3;
			// baseFrame 102 comes from setBaseFrame(false) and plays base, base+1, base+2, base+1.
			// Other bases play base, base+1, base, base+2.
			if (this.baseFrame == 102)
			{
				switch (this.frame / 3)
				{
				case 0:
					this.displayFrame = this.baseFrame;
					break;
				case 1:
					this.displayFrame = this.baseFrame + 1;
					break;
				case 2:
					this.displayFrame = this.baseFrame + 2;
					break;
				case 3:
					this.displayFrame = this.baseFrame + 1;
					break;
				}//end switch
			}
			else
			{
				switch (this.frame / 3)
				{
				case 0:
					this.displayFrame = this.baseFrame;
					break;
				case 1:
					this.displayFrame = this.baseFrame + 1;
					break;
				case 2:
					this.displayFrame = this.baseFrame;
					break;
				case 3:
					this.displayFrame = this.baseFrame + 2;
					break;
				}//end switch
			}//end if
			this.frame += this.step;
			if (this.frame >= this.frameLength)
			{
				this.frame = 0;
			}//end if
			break;
		case 1:
			this.offsetX = this.offsetY = 0;
			// Two ticks per pose over 8 frames: base+1, base, base+2, base.
			this.displayFrame = this.baseFrame + this.frame / 2;
			switch (this.frame / 2)
			{
			case 0:
				this.displayFrame = this.baseFrame + 1;
				break;
			case 1:
				this.displayFrame = this.baseFrame;
				break;
			case 2:
				this.displayFrame = this.baseFrame + 2;
				break;
			case 3:
				this.displayFrame = this.baseFrame;
				break;
			}//end switch
			this.frame += this.step;
			if (this.frame >= this.frameLength)
			{
				this.frame = 0;
			}//end if
			break;
		}//end switch
	}//end function
	
	
	/**
	 * Chooses the mode 5 frame set read by resetAnimation. setState(5) resets baseFrame to 105, so
	 * this must be called after it.
	 */
	public void setBaseFrame(boolean isJerihak)
	{
		this.baseFrame = (isJerihak ? 105 : 102);
	}//end function
	
	
	/**
	 * Other values leave displayFrame unchanged.
	 */
	public void setDisplayFrame(int mode)
	{
		switch (mode)
		{
		case 0:
			this.displayFrame = 115;
			break;
		case 1:
			this.displayFrame = 118;
			break;
		}//end switch
	}//end function
	
	
	/**
	 * update() runs first, so state advances even on frames that are not painted.
	 */
	public void draw()
	{
		if (!this.active)
		{
			return;
		}//end if
		this.update();
		// skipDraw drops one paint on an odd drawCounter and is then cleared.
		if (this.skipDraw && this.drawCounter % 2 == 1)
		{
			this.skipDraw = false;
			return;
		}//end if
		// Odd counter values are not painted, so modes that count counter each tick (21, 22) show
		// only every other tick.
		if (this.counter % 2 == 1)
		{
			return;
		}//end if
		if (this.hidden)
		{
			return;
		}//end if
		switch (this.mode)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 34:
		case 8:
		case 21:
		case 22:
			this.sprite.getGroup(this.displayFrame);
			// Anchored bottom-centre: x is the horizontal middle of the frame and y its
			// bottom edge.
			this.sprite.draw(this.x - this.getWidth() / 2 + this.offsetX, this.y - this.getHeight() + this.offsetY, this.flipH, true);
			break;
		case 23:
			this.sprite.getGroup(this.displayFrame);
			this.sprite.draw(this.x - this.getWidth() / 2 + this.offsetX - 15, this.y - this.getHeight() + this.offsetY + 15, this.flipH, true);
			// Image 24 is drawn with anchor 6 next to the sprite, converted to screen coordinates.
			DrawUtil.drawImage(MapObject.sprites.getImage(24), Level.toScreenX(this.x) + 3, Level.toScreenY(this.y) - 20, 6);
			break;
		case 24:
			this.sprite.getGroup(this.displayFrame);
			// The frame is placed by its reference point; with flip 2 the reference is measured
			// from the right edge. Flip values other than 0 and 2 paint no frame.
			if (this.flipH == 0)
			{
				this.sprite.draw(this.x - this.sprite.getFrameX(), this.y - this.sprite.getFrameY(), this.flipH, true);
			}//end if
			if (this.flipH == 2)
			{
				this.sprite.draw(this.x - (this.sprite.getFrameWidth() - this.sprite.getFrameX()), this.y - this.sprite.getFrameY(), this.flipH, true);
			}//end if
			// Vertical line from (x-44, y-13) down by (getFrame()-1)*5, with image 43 drawn
			// at its lower end.
			DrawUtil.graphics.drawLine(Level.toScreenX(this.x - 44), Level.toScreenY(this.y - 13), Level.toScreenX(this.x - 44), Level.toScreenY(this.y - 13 + (this.getFrame() - 1) * 5));
			MapObject.sprites.getImage(43);
			DrawUtil.graphics.drawImage(MapObject.sprites.image, Level.toScreenX(this.x - 44), Level.toScreenY(this.y - 13 + (this.getFrame() - 1) * 5), 17);
			break;
		case 43:
			this.sprite.getGroup(this.displayFrame);
			if (this.flipH == 0)
			{
				this.sprite.draw(this.x - this.sprite.getFrameX(), this.y - this.sprite.getFrameY(), this.flipH, true);
			}//end if
			if (this.flipH == 2)
			{
				this.sprite.draw(this.x - (this.sprite.getFrameWidth() - this.sprite.getFrameX()), this.y - this.sprite.getFrameY(), this.flipH, true);
			}//end if
			int x = 0;
			int y = 0;
			int anchor = 0;
			// Cases 12-19 match frame/4 of 9-16. Outside that range x, y and anchor stay 0.
			switch (this.frame / 4 + 3)
			{
			case 12:
				x = 381;
				y = 290;
				anchor = 6;
				break;
			case 13:
				x = 381;
				y = 315;
				anchor = 6;
				break;
			case 14:
				x = 381;
				y = 328;
				anchor = 6;
				break;
			case 15:
				x = 386;
				y = 335;
				anchor = 2;
				break;
			case 16:
				x = 399;
				y = 335;
				anchor = 2;
				break;
			case 17:
				x = 414;
				y = 335;
				anchor = 2;
				break;
			case 18:
				x = 425;
				y = 335;
				anchor = 2;
				break;
			case 19:
				x = 425;
				y = 343;
				anchor = 2;
				break;
			}//end switch
			SpriteGroup.binA.getImage(129);
			DrawUtil.drawImage(SpriteGroup.binA.image, Level.toScreenX(x), Level.toScreenY(y), anchor);
			break;
		case 9:
		case 10:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 35:
		case 36:
		case 40:
		case 41:
		case 42:
		case 44:
		case 45:
		case 47:
		case 48:
		case 50:
			this.sprite.getGroup(this.displayFrame);
			// Flip values other than 0 and 2 paint nothing.
			if (this.flipH == 0)
			{
				this.sprite.draw(this.x - this.sprite.getFrameX(), this.y - this.sprite.getFrameY(), this.flipH, true);
			}//end if
			if (this.flipH == 2)
			{
				this.sprite.draw(this.x - (this.sprite.getFrameWidth() - this.sprite.getFrameX()), this.y - this.sprite.getFrameY(), this.flipH, true);
			}//end if
			break;
		}//end switch
		this.skipDraw = false;
	}//end function
}//end class
