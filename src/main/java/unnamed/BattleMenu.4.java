package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleMenu {
	public static int activeIndex = -1;
	private int animTick = 0;
	private static int scene = 0;
	GameMain game;
	private int blinkTick = 0;
	private int blinkTarget = -1;
	public int countdownDelay = 0;
	public Animator textLines;
	public static int progress = 0;
	private int barMode = -1;
	private int dialogMode = -1;
	private int dialogChoice = -1;
	private boolean optionEnabled = false;
	public static byte[] messageInfo;
	public static String message = "";
	Level level;
	private String[] partnerSkills = {"\u9a7e\u9a76\u6218\u6597\u673a\u5168\u5c4f\u653b\u51fb\u5996\u602a",
			"\u9001\u6765\u94dc\u9523\u70e7\u8865\u5145\u751f\u547d",
			"\u5927\u58f0\u5531\u6b4c\u4f7f\u654c\u4eba\u6655\u7729"};
	public static String cannotUseText = "\u5f53\u524d\u65e0\u6cd5\u4f7f\u7528\uff01";
	public static String choosePartnerText = "\u9009\u62e9\u4f19\u4f34";
	public static String switchBrokenText = "\u5f00\u5173\u5df2\u635f\u574f\uff01";
	public static String gotTreasureText = "\u83b7\u5f97\u6cd5\u5b9d ";
	public static String soundOnText = "\u97f3  \u6548    <\u5f00>";
	public static String enableSoundText = "\u5f00\u542f\u58f0\u97f3";
	public static String reviveText = "\u6e38\u620f\u5931\u8d25\uff0c\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f";

	public int partnerIndex = 0;
	private int hudTick = 0;
	private int arcTick = 0;
	private int flashTick = 0;
	private int activeItem = 1;
	private int lastCell = 0;
	private int treasure = -1;
	public int coins = 0;
	private int targetX = 0;
	private int targetY = 1;
	private int animStep = 1;
	private int switchFrom = 0;
	private int switchTo = 0;
	public AnimatedSprite2[] partners;
	public boolean[] unlocked;
	public boolean[] ready;
	public int[] slots;
	public Actor player;
	public static int stage = 1;
	public static boolean actionLock = false;
	public static boolean debugMode = false;
	public static boolean moveAllowed = true;
	public static boolean cameraLocked = true;
	public static boolean battleEnded = true;
	public static boolean flagReady = true;

	private void drawHud(Graphics graphics) {
		// stages 100..105 pick one of three background frames
		int frame = stage;
		switch (frame) {
			case 100:
			case 101:
				frame = 0;
				break;
			case 102:
			case 103:
				frame = 1;
				break;
			case 104:
			case 105:
				frame = 2;
				break;
			default:
				break;
		}
		// frame % 2 means only images 15 and 16 are used. Stages 100, 101, 104 and 105 give 15,
		// and stages 102 and 103 give 16. Any other stage picks by its own parity.
		GameMain.rawImages.getImage(15 + frame % 2);
		graphics.drawImage(GameMain.rawImages.image, 0, 0, Graphics.TOP | Graphics.LEFT);
		// When blinkTarget is 0, the icon shows only on odd blinkTick, which makes it blink.
		if (this.treasure >= 0 && (this.blinkTarget != 0 || this.blinkTick % 2 != 0)) {
			GameMain.rawImages.getImage(18);
			graphics.drawImage(GameMain.rawImages.image, 53, 31, Graphics.HCENTER | Graphics.VCENTER);
			MapObject.icons.getImage(20 + this.treasure);
			graphics.drawImage(MapObject.icons.image, 53, 31, Graphics.HCENTER | Graphics.VCENTER);
		}
		GameMain.rawImages.getImage(5);
		graphics.drawImage(GameMain.rawImages.image, 105, 5, Graphics.TOP | Graphics.LEFT);
		if (GameMain.signalStrength == 1 && (this.blinkTarget != 1 || this.blinkTick % 2 != 0)) {
			MapObject.icons.getImage(44);
			graphics.drawImage(MapObject.icons.image, 136, 215, Graphics.BOTTOM | Graphics.RIGHT);
			if (this.coins == 0) {
				GameMain.qqImages.getImage(0);
				Display.drawRegion(GameMain.qqImages.image, 138, 202, 0, 0, 11, 11);
				Display.drawRegion(GameMain.qqImages.image, 138 + 13, 202 - 2, 0, 10 * 11, 11, 11);
				Display.drawRegion(GameMain.qqImages.image, 138 + 13 + 9, 202 - 2, 0, 10 * 11, 11, 11);
			} else {
				GameMain.smallImages.getImage(27);
				Display.drawRegion(GameMain.smallImages.image, 138, 202, 0, 0, 11, 11);
				// Digit cells are 11 pixels apart after an 11-pixel leading cell. For 37 coins
				// this reads offsets 44 and 88, so only values up to 99 map to digit cells.
				Display.drawRegion(GameMain.smallImages.image, 138 + 13, 202 - 2, 0, 11 + coins / 10 * 11, 11, 11);
				Display.drawRegion(GameMain.smallImages.image, 138 + 13 + 9, 202 - 2, 0, 11 + coins % 10 * 11, 11, 11);
			}
		}
		for (int so = 0; so < this.slots.length; so++) {
			if (this.slots[so] >= 0) {
				if (this.ready[this.slots[so]] || (this.blinkTarget == 2 && this.blinkTick % 2 == 0)) {
					if (hudTick % 2 == 0) {
						GameMain.rawImages.getImage(6);
						Display.drawRegion(GameMain.rawImages.image, 108 + 26 * so, 8, 0 + 36 * so, 0, 36, 21);
					}
					GameMain.rawImages.getImage(0);
					SpriteDraw.drawAnchored(GameMain.rawImages.image,
					        Level.toScreenX(player.x),
					        Level.toScreenY(player.y - player.getHeight()),
					        ( ((hudTick % 4) < 2) ? 0 : 1) * 21, 0, 21, 16, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (blinkTarget == 2) {
					if (this.blinkTick % 2 == 0) {
						GameMain.rawImages.getImage(6);
						Display.drawRegion(GameMain.rawImages.image, 108 + 26 * so, 8, 0 + 36 * so, 0, 36, 21);
					}
					GameMain.rawImages.getImage(0);
					SpriteDraw.drawAnchored(GameMain.rawImages.image, 
					        122 + 25 * so, 
					        50, 
					        ( ((this.blinkTick % 4) < 2) ? 0 : 1) * 21, 0, 21, 16, Graphics.BOTTOM | Graphics.HCENTER);
				}
				MapObject.icons.getImage(20 + this.slots[so]);
				graphics.drawImage(MapObject.icons.image, 125 + so * 27, 17, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (this.optionEnabled && this.barMode == 0 && (this.partners != null && this.partners[0] != null && this.partners[0].hp > 0)) {
				// partner health bar: the missing part is painted over in black
				GameMain.smallImages.getImage(5);
				graphics.drawImage(GameMain.smallImages.image, 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.setColor(0);
				// temp is health as a percentage from 0 to 100, so maxHp must be nonzero. Example:
				// hp 3 of 4 gives 75, which blacks out x 113 to 137.
				int temp = partners[0].hp * 100 / partners[0].maxHp;
				graphics.fillRect(38 + temp, 214, 100 - temp, 3);
			}
		}
		// hudTick cycles 0 to 19. The %2 and %4 checks use it for flicker and two-frame animation.
		this.hudTick++;
		if (this.hudTick >= 20) {
			this.hudTick = 0;
		}
		if (stage == 102) {
			if (countdownDelay > 0) {
				countdownDelay--;
			}
			if (countdownDelay >= 1 && this.level.timer <= 3) {
				GameMain.smallImages.getImage(29);
				// Countdown rows are 16 pixels apart starting at digit 1. Timer 3 reads row 32 and
				// timer 1 reads row 0.
				Display.drawRegion(GameMain.smallImages.image, 72, 41, 0, this.level.timer % 10 * 16 - 16, 12, 16);
			} else {
				GameMain.smallImages.getImage(27);
				Display.drawRegion(GameMain.smallImages.image, 72 + 1, 44, 0, 11 + this.level.timer % 10 * 11, 11, 11);
			}
			if (countdownDelay > 0) {
				countdownDelay--;
			}
			GameMain.smallImages.getImage(27);
			Display.drawRegion(GameMain.smallImages.image, 72 + 12, 44, 0, 11 + 11 * 10, 11, 11);
			Display.drawRegion(GameMain.smallImages.image, 72 + 12 + 11, 44, 0, 44, 11, 11);
		}
		// while invincible the hearts blink
		if (this.player.isInvincible() || BattleMenu.debugMode) {
			this.flashTick++;
			if (this.flashTick % 2 == 0) {
				// On even flashTick the method returns here, so the hearts, the blinkTick advance
				// and the map check are all skipped for that frame.
				return;
			}
		}
		if (scene == 12) {
		}
		// hearts: five empty ones, then full and half ones over them
		GameMain.rawImages.getImage(2);
		// Health counts half hearts out of 10. For hp 7 this draws three full hearts at x 43, 54
		// and 65 and a half heart at x 76.
		int hpx = 43;
		for (int i = 0; i < 5; i++) {
			Display.drawRegion(GameMain.rawImages.image, 43 + 11 * i, 4, 22, 0, 11, 10);
		}
		for (int i = 0; i < player.hp / 2; i++) {
			Display.drawRegion(GameMain.rawImages.image, hpx, 4, 0, 0, 11, 10);
			hpx += 11;
		}
		if (player.hp % 2 != 0) {
			Display.drawRegion(GameMain.rawImages.image, hpx, 4, 11, 0, 11, 10);
			hpx += 11;
		}
		// blinkTick advances only while a blink target is set.
		if (this.blinkTarget >= 0) {
			this.blinkTick++;
		}
		// This runs every frame while the player stays past x 125 on map 4.
		if (GameMain.activatedMain == 0 && stage == 0) {
			if (Level.map.id == 4 && this.player.x > 125) {
				game.queueSmsAction((byte) 0, (byte) 0);
			}
		}
	}

	private void drawPartnerSelect(Graphics graphics) {
		if ((this.game.curtainActive && this.game.aboutLogoDone) || !this.game.curtainActive) {
			Display.flashScreen(0x356D);
		}
		int margin = 10;
		int y = 160;
		this.game.drawCurtain(graphics, y, 15, 0x4B73, 110 - margin);
		if (this.game.aboutLogoDone && this.game.curtainActive) {
			this.partnerIndex = 1;
			int ms = -1;
			switch (Display.keyCode) {
				case -7:
					setNextState(2);
					break;
				case -6:
				case -5:
				case '5':
					ms = this.partnerIndex;
					break;
				default:
					break;
			}
			if (ms >= 0) {
				// The coin is taken before the choice is checked. It is refunded when the player
				// already has full health (10), so no coin is spent on a heal that cannot help.
				this.coins--;
				switch (ms) {
					case 1:
						if (player.hp == 10) {
							this.coins++;
							showNotice(cannotUseText);
							break;
						}
						setNextState(9);
						break;
					default:
						break;
				}
			}
			graphics.drawImage(GameMain.smallImages.getImage(26), 0, 220 - (220 - y) / 2 - 3 - margin, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(0xffffff);
			graphics.drawString(choosePartnerText, 88, 35 - margin + 0, Graphics.TOP | Graphics.HCENTER);
			int u = 150 - margin;
			// The highlight arc is centred at x 44, 88 or 132 for partner 0, 1 or 2.
			int v = (this.partnerIndex == 0) ? 44 : this.partnerIndex == 1 ? 88 : 132;
			graphics.setColor(this.arcTick % 2 == 0 ? 0xfff000 : 0xff4d00);
			this.arcTick += 1;
			// arcTick cycles 0 to 9, switching the arc colour every frame.
			if (this.arcTick >= 10) {
				this.arcTick = 0;
			}
			if (this.partnerIndex == 2) {
				graphics.fillArc(v - 100, u - 180, 200, 200, 250, 40);
			} else {
				graphics.fillArc(v - 100, u - 180, 200, 200, 255, 30);
			}
			graphics.drawImage(GameMain.smallImages.getImage(24), 88, u + 10, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.setColor(0xcdfefd);
			this.game.drawMarqueeAlt(graphics, partnerSkills[partnerIndex], 0,
			        185, 176, 35, 0);
			this.game.drawFlashEffect(graphics);
			return;
		}
	}

	private void drawHeal(Graphics graphics) {
		int screenY = Level.toScreenY(this.player.y);
		int screenX = Level.toScreenX(this.player.x);
		int side = 0;
		// The effect is placed 30 pixels toward the screen centre (x 88). It is mirrored when the
		// player is on the right half.
		if (screenX > 88) {
			side = 2;
			screenX -= 30;
		} else {
			screenX += 30;
		}
		switch (this.animTick / 2) {
			case 0:
			case 1:
			case 2:
			case 12:
			case 13:
			case 14: {
				// Phases 0 to 2 give burst 0 to 2, and phases 12 to 14 give 2 to 0, so the effect
				// grows in and shrinks out.
				final int burst = (this.animTick / 2 >= 3) ? (15 - this.animTick / 2 - 1) : (this.animTick / 2);
				if (side == 0) {
					graphics.drawImage(GameMain.smallImages.getImage(21 + burst), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				}
				Display.drawMirrored(GameMain.smallImages.getImage(21 + burst), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			}
			default:
				if (side == 0) {
					graphics.drawImage(GameMain.smallImages.getImage(23), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.drawImage(GameMain.smallImages.getImage(25), screenX - 4, screenY - 20, Graphics.BOTTOM | Graphics.RIGHT);
					break;
				}
				Display.drawMirrored(GameMain.smallImages.getImage(23), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawImage(GameMain.smallImages.getImage(25), screenX + 4, screenY - 20, Graphics.BOTTOM | Graphics.LEFT);
				break;
		}
		if (this.animTick >= 2) {
			this.player.flashing = (this.animTick % 2 == 0);
		}
		this.animTick++;
		// The heal ends after 30 ticks and adds 6 health, capped at 10. Flashing is cleared so the
		// player does not stay hidden.
		if (this.animTick / 2 >= 15) {
			this.player.hp += 6;
			if (this.player.hp > 10) {
				this.player.hp = 10;
			}
			this.player.flashing = false;
			setNextState(2);
		}
	}

	private void drawMessage() {
		// Once a choice is made in dialog mode 1, the message is no longer drawn.
		if (this.dialogMode == 1 && this.dialogChoice > -1) {
			return;
		}
		// messageInfo[0] is the line count and must be at least 1. For 3 lines the curtain starts
		// at y 90 and the text at y 81.
		this.game.drawCurtain(Display.graphics, 50 + (messageInfo[0] - 1) * 20, 153, 0x4B73, 110);
		if (this.game.aboutLogoDone && this.game.curtainActive) {
			drawWrappedText(Display.graphics, 88, (101 - (messageInfo[0] - 1) * 20 / 2), Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawTextBox() {
		this.game.drawCurtain(Display.graphics, 50, 153, 0x4B73, 110);
		if (this.game.aboutLogoDone && this.game.curtainActive) {
			Display.graphics.setColor(0xffffff);
			for (int cmc = 0; cmc < this.textLines.lineCount; cmc++) {
				Display.graphics.drawString(this.textLines.getLine(cmc), 88, 92 + 18 * cmc, Graphics.TOP | Graphics.HCENTER);
			}
			if (scene == 12) {
				// yes / no soft key bar
				Display.graphics.setColor(0x4B73);
				Display.graphics.fillRect(0, 196, 176, 24);
				Display.graphics.setColor(0xffffff);
				// The left soft key is shown only when the option is enabled. The right soft key
				// is always shown.
				if (this.optionEnabled) {
					Display.drawSoftKey(-6, 0, 190, 30, 30);
					Display.graphics.drawString("\u662f", 2, 199, Graphics.TOP | Graphics.LEFT);
				}
				Display.drawSoftKey(-7, 146, 190, 30, 30);
				Display.graphics.drawString("\u5426", 174, 199, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	private void keyEvent(int keyCode) {
		// 268435455 marks a released key
		if (Display.lastKey == 268435455) {
			// On key release, walking (state 1) becomes standing (state 2). Climb states 35 and 42
			// settle into state 41 only where climbing is possible.
			if (this.player.getState() == 1) {
				this.player.setState(2, this.player.getDirection());
			}
			if (this.player.getState() == 35 && this.level.isClimbable()) {
				this.player.setState(41, this.player.getDirection());
			}
			if (this.player.getState() == 42 && this.level.isClimbable()) {
				this.player.setState(41, this.player.getDirection());
			}
		}
		// In state 5, any key other than left or right leaves the state and is consumed. 52, 54,
		// 56 and 50 are the characters '4', '6', '8' and '2', the keypad twins of the direction
		// keys.
		if (keyCode != 268435455 && this.player.getState() == 5) {
			switch (keyCode) {
				case -4:
				case -3:
				case 52:
				case 54:
					break;
				default:
					this.player.setState(2, player.getDirection());
					return;
			}
		}
		switch (keyCode) {
			case -4: // right
			case 54:
				switch (this.player.getState()) {
					case 1:
					case 2:
					case 3:
						handleMoveKey(0);
						break;
					case 5:
						handleUseKey(0);
						break;
					case 34:
						if (this.level.tryPush(0)) {
							this.updateSlotState(-1, false);
						}
						this.player.turn(0);
						break;
					case 35:
					case 41:
						handleClimbKey(0);
						break;
					case 42:
						handleActionKey(0);
						break;
					default:
						break;
				}
				break;
			case -3: // left
			case 52:
				switch (this.player.getState()) {
					case 1:
					case 2:
					case 3:
						handleMoveKey(2);
						break;
					case 5:
						this.handleUseKey(2);
						break;
					case 34:
						if (this.level.tryPush(2)) {
							this.updateSlotState(-1, false);
						}
						this.player.turn(2);
						break;
					case 35:
					case 41:
						handleClimbKey(2);
						break;
					case 42:
						this.handleActionKey(2);
						break;
					default:
						break;
				}
				break;
			case -2: // down
			case 56:
				switch (this.player.getState()) {
					case 1:
					case 2:
					case 3:
						handleMoveKey(1);
						break;
					case 5:
						this.player.setState(2, this.player.getDirection());
						break;
					case 27:
					case 28:
						// Moves 8 pixels only if the collision box at the new position is free.
						// Otherwise the player stays put.
						if (!Level.map.collides(this.player.x,
						        this.player.y + 8,
						        this.player.getBoxWidth(),
						        this.player.getBoxHeight(), true)) {
							this.player.y += 8;
						}
						break;
					case 35:
						handleClimbKey(1);
						break;
					default:
						break;
				}
				break;
			case -1: // up
			case 50:
				switch (this.player.getState()) {
					case 1:
					case 2:
						// On floor 3, up does nothing while climbing is blocked.
						if (this.level.climbBlocked && this.player.floor == 3) {
							break;
						}
						handleMoveKey(3);
						break;
					case 3:
						handleMoveKey(3);
						break;
					case 5:
						this.player.setState(2, this.player.getDirection());
						break;
					case 27:
					case 28:
						if (!Level.map.collides(this.player.x,
						        this.player.y - 8,
						        this.player.getBoxWidth(),
						        this.player.getBoxHeight(), true)) {
							this.player.y -= 8;
						}
						break;
					case 35:
					case 41:
						handleClimbKey(3);
						break;
					case 42:
						this.player.setState(35, this.player.getDirection());
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	private void tryJump(int side) {
		if (this.level.canJump(side, this.player.x, this.player.y)) {
			this.player.setPhase(1);
			this.player.setState(4, side);
		}
	}

	private void handleClimbKey(int side) {
		BattleMenu.moveAllowed = true;
		if (!this.player.isState(35, this.player.getDirection())) {
			this.player.setState(35, this.player.getDirection());
		}
		if (!this.level.climb(side, this.player.x, this.player.y)) {
			return;
		}
		this.updateSlotState(-1, false);
	}

	private void handleUseKey(int side) {
		switch (side) {
			case 0:
			case 2:
				this.player.resetAnimation();
				break;
			default:
				break;
		}
		if (!this.level.useInDirection(side)) {
			return;
		}
		this.updateSlotState(-1, false);
	}

	private void handleActionKey(int side) {
		switch (side) {
			case 0:
			case 2:
				this.player.resetAnimation();
				break;
			default:
				break;
		}
		if (!this.level.actInDirection(side)) {
			return;
		}
		this.updateSlotState(-1, false);
	}

	/**
	 * Only 0 and 1 play an effect. Other values are ignored.
	 */
	public void playEffect(int byteRes) {
		switch (byteRes) {
			case 0:
				Display.flashScreen(this.game.startEffect);
				break;
			case 1:
				Display.flashScreen(this.game.endEffect);
				break;
			default:
				break;
		}
	}

	private void handleMoveKey(int side) {
		if (!this.level.canMove(side, this.player.x, this.player.y)) {
			return;
		}
		BattleMenu.moveAllowed = true;
		this.level.setMoved(true);
		if (!this.level.move(side, this.player.x, this.player.y)) {
			if (this.player.getState() == 1) {
				this.player.setState(2, this.player.getDirection());
				if (scene == 2) {
					this.player.setFrame(0);
				}
			}
			return;
		}
		// moveAllowed is set true before level.move, so only a change made during the move can
		// skip the walk or climb animation below.
		if (BattleMenu.moveAllowed) {
			// Directions are 0 right, 1 down, 2 left, 3 up. Horizontal moves use state 1 and
			// vertical moves use state 3. If the player is already in that state, only the
			// animation is reset.
			switch (side) {
				case 0:
				case 2:
					if (this.player.isState(1, side)) {
						this.player.resetAnimation();
						break;
					}
					this.player.setState(1, side);
					break;
				case 1:
				case 3:
					if (this.player.isState(3, side)) {
						this.player.resetAnimation();
						break;
					}
					this.player.setState(3, side);
					break;
				default:
					break;
			}
		}
		this.updateSlotState(-1, false);
	}

	/**
	 * Only the first two slots are checked. The first one whose item is both unlocked and ready
	 * wins. activeItem stays -1 when none qualifies.
	 */
	private boolean checkAutoAction() {
		this.activeItem = -1;
		for (int test_slot = 0; test_slot < 2; test_slot++) {
			if (this.slots[test_slot] > -1 && this.unlocked[this.slots[test_slot]]
			        && this.ready[this.slots[test_slot]]) {
				this.activeItem = this.slots[test_slot];
				break;
			}
		}
		if (this.activeItem < 0) {
			return false;
		}
		switch (this.activeItem) {
			case 0:
				this.player.setState(12, 0);
				this.beginTurn(0, true);
				return true;
			case 1:
				this.player.setState(13, 0);
				this.beginTurn(1, true);
				return true;
			case 2:
				// The player snaps to x 395 facing right or to x 465 facing left, depending on
				// which side of x 430 they stand.
				this.player.setState(14, this.player.x < 430 ? 0 : 2);
				if (this.player.x < 430) {
					this.player.x = 395;
				} else {
					this.player.x = 465;
				}
				this.beginTurn(2, true);
				return true;
			case 4:
				this.player.setState(23, 0);
				this.beginTurn(4, true);
				return true;
			// Cases that end in break return false even though a turn has already started. Case 8
			// reads partners[1], so that entry must be set.
			case 8:
				this.beginTurn(8, true);
				this.endTurn(true);
				this.player.setState(49, this.partners[1].x < this.player.x ? 2 : 0);
				break;
			case 9:
				this.player.setState(32, 0);
				this.beginTurn(9, true);
				return true;
			case 11:
				BattleMenu.flagReady = false;
				this.player.setState(30, 0);
				this.beginTurn(11, true);
				return true;
			case 12:
				BattleMenu.flagReady = true;
				BattleMenu.battleEnded = true;
				this.clearDone(12);
				this.player.locked = true;
				this.releaseSlot(12);
				return true;
			case 14:
				this.fillTiles(1, 4, -1);
				this.fillTiles(0, 4, -1);
				this.beginTurn(14, true);
				this.endTurn(true);
				this.player.setState(50, 0);
				return true;
			case 16:
				this.beginTurn(16, true);
				this.player.setState(38, 2);
				break;
			case 17:
				this.player.x = 467;
				this.player.y = 105;
				this.fillTiles(2, 3, -1);
				this.beginTurn(17, true);
				this.player.setState(39, 0);
				break;
			case 18:
				this.player.x = 641;
				this.player.y = 97;
				this.beginTurn(18, true);
				this.endTurn(true);
				Level.map.setCell(0, 8, -1);
				Level.map.setCell(1, 8, -1);
				Level.map.setCell(2, 8, -1);
				this.player.setState(4, 2);
				break;
			case 20:
				this.beginTurn(20, true);
				this.endTurn(true);
				this.player.setState(43, 2);
				break;
			case 21:
				this.beginTurn(21, true);
				this.endTurn(true);
				this.player.setState(44, 2);
				break;
			case 22:
				this.beginTurn(22, true);
				this.endTurn(true);
				this.player.setState(45, 0);
				break;
			case 23:
				this.player.setState(24, 2);
				this.beginTurn(23, true);
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Locks further actions and enters mode 6. The slot is released only when controlSlot is set.
	 */
	private void beginTurn(int eventType, boolean controlSlot) {
		this.setMode((byte) 6);
		BattleMenu.actionLock = true;
		if (controlSlot) {
			this.releaseSlot(eventType);
		}
	}

	/**
	 * Returns the player to standing and clears activeItem so the next check starts fresh.
	 */
	private void endTurn(boolean controlSlot) {
		this.player.setState(2, this.player.getDirection());
		if (controlSlot) {
			this.finishTurn();
		}
		this.activeItem = -1;
	}

	// low 4 bits: target direction + 1, bits 4-5: kind of cell, high 16 bits: switch index
	private boolean trySelectCell() {
		final int cellTec = this.level.cellAt(player.x, player.y);
		if ((cellTec & 15) == 0) {
			return false;
		}
		if (Level.map.switchState(cellTec >> 16) == 2) {
			this.showDialog(switchBrokenText);
			return false;
		}
		byte eid = 0;
		switch (cellTec >> 4 & 3) {
			case 0:
				eid = 9;
				break;
			case 1:
				eid = 10;
				break;
			case 2:
				eid = 25;
				break;
			case 3:
				eid = 40;
				break;
			default:
				break;
		}
		// The low four bits hold the direction plus one, so subtract one to get the facing. The
		// full value is kept in lastCell for later use.
		this.player.setState(eid, (cellTec & 15) - 1);
		this.lastCell = cellTec;
		return true;
	}

	private boolean tryUseSlot() {
		if (this.treasure >= 0 && this.player.hp > 0) {
			if (this.player.getState() == 2 || this.player.getState() == 35
			        || this.player.getState() == 41) {
				// On stage 3 a treasure can only be used while standing (state 2), not while
				// climbing.
				if (stage == 3) {
					if (this.player.getState() != 2) {
						return false;
					}
				}
				// dir is +1 when facing right and -1 otherwise. Spawned objects appear 24 or 33
				// pixels ahead of the player.
				int dir = (player.getDirection() == 0) ? 1 : -1;
				switch (this.treasure) {
					case 3:
						Display.flashScreen(this.game.menuShop);
						this.player.setState(18, player.getDirection());
						this.spawnObject(0, this.player.getDirection(), this.player.x + dir * 24, this.player.y - 22);
						break;
					case 5:
						Display.flashScreen(this.game.menuOptions);
						this.player.setState(26, player.getDirection());
						if (stage == 1 && Level.map.id == 7 && this.player.floor == 3 && this.player.getDirection() == 0) {
							BattleMenu.cameraLocked = false;
							this.targetX = 583;
							this.targetY = 686;
						}
						break;
					case 10:
						Display.flashScreen(this.game.menuSave);
						this.player.setState(19, player.getDirection());
						this.spawnObject(1, this.player.getDirection(), this.player.x + dir * 33, this.player.y - 28);
						break;
					case 13:
						Display.flashScreen(this.game.menuLoad);
						this.player.setState(48, player.getDirection());
						break;
					case 19:
						Display.flashScreen(this.game.menuRules);
						int duo;
						switch (player.getDirection()) {
							case 1:
							case 3:
								// Up and down are not valid facings for this state, so they
								// collapse to left or right based on facing.
								duo = (this.player.facing == 2) ? 2 : 0;
								break;
							default:
								duo = player.getDirection();
								break;
						}
						this.player.setState(47, duo);
						break;
					default:
						break;
				}
				// Once the state checks pass, this returns true for any treasure, including values
				// that have no case.
				return true;
			}
		}
		return false;
	}

	private void updateSwitch() {
		// The animation counts up to 4, flips both switches to state 3, then counts back down.
		// Starting from 0 and step 1 that is 1,2,3,4,3,2,1,0,-1, which takes nine calls before the
		// player returns to state 2.
		this.animTick += this.animStep;
		if (this.animTick >= 4) {
			Level.map.setSwitchState(this.switchFrom, 3);
			Level.map.setSwitchState(this.switchTo, 3);
			this.level.refreshSwitch(this.switchTo);
			this.animStep = -1;
		}
		if (this.animTick < 0) {
			this.switchFrom = this.switchTo;
			this.setNextState(2);
		}
	}
}
