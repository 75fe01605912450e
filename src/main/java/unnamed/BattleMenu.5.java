package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleMenu {

	public static int currentStage = -1;

	private int animStep = 0;

	private int flowState = 0;

	GameMain assets;

	// 剧情文字 列表
	private TextList textList = null;

	public int countdown = 0;

	public Animator animator;

	// 滚动条坐标
	private int scrollY = 200;

	// 滚动条滚动速度
	private int scrollSpeed = 2;

	private int actionState = 0;

	private int fadeLimit = 30;

	private int idleCounter = 0;

	private int subCounter = 0;

	private int[] itemIds;

	private int[] itemTimers;

	private int[] itemTargets;

	private int holdCount = 0;

	private int focusIndex = -1;

	private boolean active = true;

	private int[] effectXs;

	private int[] effectYs;

	public static String statusText = "";

	Level world;

	private int[] levelCosts = new int[] { 10, 5, 13, 3, 19 };

	public static String[] chapterNames = { "初章", "二章", "三章", "四章", "五章", "六章" };

	public static String brokenMessage = "开关已损坏！";

	public static String weaponFoundText = "获得武器  ";

	public static String itemFoundText = "获得道具 ";

	public static String msgGotTreasure = "获得法宝 ";

	public static String soundOnLabel = "开启声音";

	public static String gameFailedMessage = "游戏失败，是否原地复活？";

	private int itemSlot = -1;

	public int coins = 0;

	private int playerCount = 2;

	private int activeSlot = 0;

	private int lastTile = 0;

	private int maxEnemies = 0;

	private int enemyCount = 0;

	public Enemy[] enemies;

	private int removedCount = 0;

	private static boolean leaderAlive = false;

	private static boolean allDefeated = false;

	public boolean[] enabledFlags;

	public boolean[] doneFlags;

	public int[] counts;

	private Player2[] actors;

	public Player2 player;

	// projectile slots (10): type, x, y, direction, frame counter, state
	public int[] hpValues;

	public int[] laneX;

	public int[] atkValues;

	public int[] facing;

	public int[] dropTimers;

	public int[] durations;

	public int[] offsets;

	public static int chapter = 1;

	public static boolean autoRestart = true;

	public static boolean debugMode = false;

	public static boolean musicOn = true;

	public static boolean cameraLocked = true;

	public static boolean battleEnded = true;

	public static boolean flagReady = true;

	public static boolean bonusPending = false;
	/**
	 * Draws the stage intro and loading bar, then drives loading by animStep: threads start at
	 * steps 10 and 20, steps 11 and 21 return without advancing until loading is done, and step 41
	 * starts the chapter.
	 */
	private void drawStageIntro(Graphics g) {

		DrawUtil.clearScreen(0);

		int introY = 62;

		int chapterNum = -1;

		int itemId = 0;
		// Chapters 100 and up draw the bar at y 110 and skip the title; the rest draw it at y 130
		// under the chapter title.
		if (chapter >= 100) {
			itemId = 110;
			chapterNum = (chapter - 100) / 2;
		} else {
			itemId = 130;
		}

		if (chapterNum == -1) {

			GameMain.smallImages.load(34);

			// Each chapter's title strip is one 23 px row of the image, so chapter 2 reads from y
			// 46.
			DrawUtil.drawRegion(GameMain.smallImages.image, 54, introY, 0, chapter * 23,
					24, 23);

			DrawUtil.drawRegion(GameMain.smallImages.image, 98, introY - 3, 0, 23 * 6,
					24, 29);

			g.setColor(0xFFFFFF);

			g.drawString(chapterTitles[chapter], 88, 95,
					javax.microedition.lcdui.Graphics.TOP
							| javax.microedition.lcdui.Graphics.HCENTER);
		}
		int barW = 113;

		int allStep = 40;

		GameMain.smallImages.load(31);

		g.drawImage(GameMain.smallImages.image, 88, itemId,
				javax.microedition.lcdui.Graphics.TOP
						| javax.microedition.lcdui.Graphics.HCENTER);

		g.setColor(0x000000);

		// The black rectangle hides the part of the bar not yet reached, shrinking as animStep
		// grows. At step 20: x = 29 + 2 + 20*113/40 = 87, width = 113 - 56 = 57.
		g.fillRect((176 - barW - 4) / 2 + 2 + animStep * barW / allStep,
				itemId + 3, barW - animStep * barW / allStep, 4);

		// flowState counts every call, including frames spent waiting on a load.
		flowState++;
		switch (animStep) {

		case 10: {
			assets.startLoadThread(2);
			break;
		}

		case 11: {

			if (!GameMain.isLoadDone())
				return;
			break;
		}

		case 20: {

			assets.startLoadThread(3);

			break;
		}

		case 21: {
			if (!GameMain.isLoadDone())
				return;
			break;
		}

		case 41: {
			setNextState(2);
			startChapter(chapter);
			break;
		}

		default:
			break;
		}

		// Reached only when the step is not waiting, so a pending load keeps animStep where it is.
		animStep++;

	}

	public synchronized void handleCommand(int command) {

		switch (command) {

		case 2: {

			this.loadStageSprites(chapter);
			break;
		}

		case 3: {

			resetPhase();
			break;
		}
		}

	}

	/**
	 * Index 0 or 1 reads the item under that actor; any other index uses the current player. With
	 * onlyIfFound, an empty cell (-1) leaves the stored item as it is.
	 */
	public void updateSlotState(int index, boolean onlyIfFound) {
		int itemState = -1;
		if (index == 0 || index == 1) {
			itemState = Level.map.itemAt(this.actors[index].x,
					this.actors[index].y);
			if (onlyIfFound && itemState == -1)
				return;
			if (this.actors[index].currentItem != itemState) {
				this.actors[index].currentItem = itemState;
			}
		} else {
			itemState = Level.map.itemAt(this.player.x, this.player.y);
			if (onlyIfFound && itemState == -1)
				return;
			if (this.player.currentItem != itemState)
				this.player.currentItem = itemState;
		}
		// An item whose target is -1 clears all done flags.
		if ((itemState > -1) && (Level.map.targetOf(itemState) == -1))
			clearSelections();
	}

	public void clearSelections() {

		// Selections are cleared only while battleEnded is true.
		if (!battleEnded)
			return;
		for (int i = 0; i < this.doneFlags.length; i++)
			this.doneFlags[i] = false;
	}

	/**
	 * Marks the item owned before any other check, so weapons and coins are recorded too. Weapons
	 * and coins take no slot; other items go to the first of two slots holding a negative value,
	 * or to slot 0 when both are in use.
	 */
	private void collectItem(int itemId) {
		this.assets.itemOwned[itemId] = true;
		int freeSlot = 0;
		for (int i = 0; i < 2; i++) {
			if (this.counts[i] < 0) {
				freeSlot = i;
				break;
			}
		}
		if (isWeaponItem(itemId)) {
			itemSlot = itemId;
			return;
		}
		if (isCoinItem(itemId)) {
			coins++;
			bonusPending = true;
			// Coins are capped at 99.
			if (coins > 99) {
				coins = 99;
			}
			// Only the first coin with signalStrength 0 raises it to 1 and saves.
			if (GameMain.signalStrength == 0) {
				GameMain.signalStrength = 1;
				assets.saveSmsState();
			}
			return;
		}

		this.enabledFlags[itemId] = true;

		this.counts[freeSlot] = itemId;

		DrawUtil.clearScreen(this.assets.menuPrompt);

	}

	/**
	 * The ids in levelCosts (10, 5, 13, 3, 19) are the ones treated as weapons.
	 */
	private boolean isWeaponItem(int itemId) {
		for (int i = 0; i < this.levelCosts.length; i++) {
			if (itemId == this.levelCosts[i]) {
				return true;
			}
		}
		return false;
	}

	private boolean isCoinItem(int itemId) {
		return itemId == 24;
	}

	private void setItemTier(int tier) {
		this.assets.secondItemOwned[tier] = true;

		// Chapters 100 to 105 map in pairs to slots 0, 1 and 2; any other chapter is stored as its
		// own number.
		int slot = chapter;
		switch (chapter) {

		case 100:
		case 101:
			slot = 0;
			break;
		case 102:
		case 103:
			slot = 1;
			break;
		case 104:
		case 105:
			slot = 2;
			break;
		}

		this.assets.itemSlotIndex[tier] = slot;

		DrawUtil.clearScreen(this.assets.menuPlayers);
	}

	/**
	 * Clears every slot holding the id, so a duplicate in both slots is removed from both.
	 */
	public void releaseSlot(int itemId) {
		this.enabledFlags[itemId] = false;
		for (int i = 0; i < 2; i++) {
			if (this.counts[i] == itemId)
				this.counts[i] = -1;
		}
	}

	private void drawScrollingText(Graphics g) {

		switch (DrawUtil.keyCode) {

		// Key -7 fast-forwards the text; the speed stays at 10 until the field is reset.
		case -7: {
			this.scrollSpeed = 10;
			break;
		}

		default:
			break;
		}

		DrawUtil.clearScreen(0);

		g.setClip(0, 20, 176, 180);

		for (int index = 0; index < textList.lineCount; index++) {

			g.setColor(0xFFFFFF);

			g.drawString(this.textList.getLine(index), 88,
					this.scrollY + index * 20,
					javax.microedition.lcdui.Graphics.TOP
							| javax.microedition.lcdui.Graphics.HCENTER);
		}
		g.setClip(0, 0, 176, 220);

		this.scrollY -= this.scrollSpeed;

		// Lines are 20 px apart; the text ends once the last line and one extra line are above the
		// clip top at y 20. With 5 lines that is scrollY < -100, about 151 frames from 200 at
		// speed 2.
		if (this.scrollY + (this.textList.lineCount + 1) * 20 < 20) {
			this.textList.clear();
			this.textList = null;
			goToChapter(chapter);
		}

		drawFlashPanel();
	}

	private void drawWinScreen(Graphics g) {
		DrawUtil.clearScreen(0);
		g.setColor(0xFFFFFF);
		g.drawString("游戏胜利！", 88, 101,
				javax.microedition.lcdui.Graphics.TOP
						| javax.microedition.lcdui.Graphics.HCENTER);
	}

	private void drawLoseScreen(Graphics g) {

		// Any keyCode other than 268435455 leaves this screen.
		if (DrawUtil.keyCode != 268435455) {
			setNextState(0);
			GameMain.requestScene(2);
		}

		DrawUtil.clearScreen(0);
		g.setColor(0xFFFFFF);
		g.drawString("游戏失败！", 88, 101,
				javax.microedition.lcdui.Graphics.TOP
						| javax.microedition.lcdui.Graphics.HCENTER);
	}

	/**
	 * Wipes the screen in 220 / fadeLimit bands (7 at 30), each filling one frame later than the
	 * band above. It ends once actionState - 7 >= 30, i.e. at step 37.
	 */
	private void drawWipeTransition(Graphics g) {
		g.setColor(0x000000);

		int totalBands = 220 / this.fadeLimit;

		for (int band = 0; band < totalBands; band++) {

			if (this.actionState - band > 0

					&& this.actionState - band <= this.fadeLimit) {

				g.fillRect(0, band * this.fadeLimit + this.actionState - band

						- 1, 176, this.actionState - band);

			}
		}
		this.actionState++;

		if (this.actionState - (220 / this.fadeLimit) >= this.fadeLimit) {

			// subCounter -1 goes to the stored state and 0 reloads the chapter; any other value
			// changes nothing when the wipe ends.
			if (this.subCounter != -1) {

				switch (this.subCounter) {

				case 0:

					goToChapter(chapter);
					break;
				}
			} else {

				setNextState(this.idleCounter);
			}
		}
	}

	private void startTransition(int nextState, int loadState) {

		this.idleCounter = nextState;

		this.subCounter = loadState;

		this.actionState = 0;

		setNextState(7);

	}

	/**
	 * Ten projectile slots; a slot is free when its type is -1. With no free slot the spawn is
	 * dropped. Duration 1 means in flight and 2 means impact.
	 */
	public void spawnObject(int type, int dir, int x, int y) {
		for (int i = 0; i < 10; i++) {
			if (this.hpValues[i] == -1) {
				this.hpValues[i] = type;
				this.laneX[i] = x;
				this.atkValues[i] = y;
				this.facing[i] = dir;
				this.dropTimers[i] = 0;
				this.durations[i] = 1;
				break;
			}
		}
	}

	private void clearObject(int slot) {
		this.hpValues[slot] = -1;
		this.laneX[slot] = 0;
		this.atkValues[slot] = 0;
		this.facing[slot] = -1;
		this.dropTimers[slot] = 0;
		this.durations[slot] = 0;
	}

	private void checkItemHit(int objIndex) {
		// Only in chapter 5, area 4: a projectile within 30 px on both axes of an item in state 0
		// is removed and sets that item to state 1. One projectile triggers at most one item.
		if (chapter != 5 || Level.map.areaIndex != 4) {
			return;
		}
		if (this.itemIds == null) {
			return;
		}
		for (int i = 0; i < this.itemIds.length; i++) {
			switch (Level.map.objectState(this.itemIds[i])) {
			case 0:
				if ((Math.abs(this.laneX[objIndex]
						- Level.map.toWorldX(Level.map.objectX(this.itemIds[i]))) <= 30)
						&& (Math.abs(this.atkValues[objIndex]
								- Level.map.toWorldY(Level.map
										.objectY(this.itemIds[i]))) <= 30)) {
					clearObject(objIndex);
					Level.map.setObjectState(this.itemIds[i], 1);
					return;
				}
				break;
			}
		}
	}

	public void updateItemTimers() {
		if (chapter != 5 || Level.map.areaIndex != 4) {
			return;
		}
		if (this.itemIds == null) {
			return;
		}
		// An active item in state 1 waits 20 ticks, then hides itself and its target and spawns at
		// the target, 20 px lower. The menu page switch fires from the sixth such event on.
		for (int i = 0; i < this.itemIds.length; i++) {
			switch (Level.map.objectState(this.itemIds[i])) {
			case 1:
				if (!Level.map.isObjectActive(this.itemIds[i])) {
					continue;
				}
				this.itemTimers[i]++;
				if (this.itemTimers[i] != 20) {
					continue;
				}
				this.itemTimers[i] = 0;
				Level.map.setObjectVisible(this.itemIds[i], false);
				Level.map.setObjectVisible(this.itemTargets[i], false);
				int targetX = Level.map.objectX(this.itemTargets[i])
						+ Level.map.originX();

				int targetY = Level.map.objectY(this.itemTargets[i])
						+ Level.map.originY();
				spawnAt(1 + i, 3, targetX, targetY + 20, 0);
				this.holdCount += 1;
				if (this.holdCount >= 6) {
					switchMenuPage(178, true);
				}
				break;
			}
		}
	}

	/**
	 * Item object ids are paired with target ids by index; both arrays must keep the same order.
	 */
	private void initItemTable() {
		this.itemIds = new int[6];
		this.itemTimers = new int[6];
		this.itemTargets = new int[6];
		this.itemIds[0] = 5;
		this.itemTargets[0] = 9;
		this.itemIds[1] = 4;
		this.itemTargets[1] = 8;
		this.itemIds[2] = 6;
		this.itemTargets[2] = 10;
		this.itemIds[3] = 3;
		this.itemTargets[3] = 11;
		this.itemIds[4] = 7;
		this.itemTargets[4] = 12;
		this.itemIds[5] = 2;
		this.itemTargets[5] = 13;

		this.holdCount = 0;
	}

	private void updateObjectState(int objIndex) {
		// Only flying projectiles switch to impact when the world reports a block, restarting
		// their timer.
		if (this.durations[objIndex] != 1) {
			return;
		}
		if (this.world.isBlocked(this.laneX[objIndex], this.atkValues[objIndex])) {
			this.durations[objIndex] = 2;
			this.dropTimers[objIndex] = 0;
		}
	}

	private void updateObjects() {
		for (int i = 0; i < 10; i++) {
			if (this.hpValues[i] < 0) {
				continue;
			}
			switch (this.durations[i]) {
			case 1:
				if (this.hpValues[i] == 3)
					this.laneX[i] += (this.facing[i] == 0 ? 7 : -7);
				else {
					this.laneX[i] += (this.facing[i] == 0 ? 10 : -10);
				}
				// A wall hit removes the projectile at once, with no impact phase; type 2 also
				// calls enableRedraw, as at the end of its impact.
				if (Level.map.hitsWall(this.laneX[i], this.atkValues[i], 2, 2, false)) {
					if (this.hpValues[i] == 2) {
						enableRedraw();
					}
					clearObject(i);
					continue;
				}
				switch (this.hpValues[i]) {
				case 2:
					this.dropTimers[i] += 1;
					checkEnemyHits(i);
					updateObjectState(i);
					break;
				case 6:
					this.dropTimers[i] += 1;
					checkEnemyHits(i);
					checkItemHit(i);
					updateObjectState(i);
					break;
				case 5:
					this.dropTimers[i] += 1;
					checkEnemyHits(i);
					updateObjectState(i);
					break;
				// Type 3 only tests the player and never enters the impact phase here.
				case 3:
					checkPlayerHit(this.hpValues[i], i);
					break;
				default:
					checkEnemyHits(i);
					updateObjectState(i);
				}

				break;
			case 2:
				switch (this.hpValues[i]) {
				// Type 6 keeps moving during impact and lasts 4 ticks; other types last 8 ticks,
				// since dropTimers / 2 reaches 4 at 8.
				case 6:
					this.laneX[i] += (this.facing[i] == 0 ? 10 : -10);
					this.dropTimers[i] += 1;
					if (this.dropTimers[i] >= 4)
						clearObject(i);
					break;
				default:
					this.dropTimers[i] += 1;
					if (this.dropTimers[i] / 2 >= 4) {
						if (this.hpValues[i] == 2) {
							enableRedraw();
						}
						clearObject(i);
					}
					break;
				}
			}
		}
	}

	private void checkPlayerHit(int objType, int objIndex) {
		int minDx = 0;
		int maxDx = 0;

		int minDy = 0;

		int maxDy = 0;

		switch (objType) {

		case 3: {
			minDx = -42;
			maxDx = 22;
			minDy = -40;
			maxDy = 11;
			break;
		}

		default:
			break;
		}

		// The box is strict on all sides and offset from the player: dx in (-42, 22), dy in (-40,
		// 11).
		if (this.laneX[objIndex] - this.player.x < maxDx

		&& this.laneX[objIndex] - this.player.x > minDx
				&& this.atkValues[objIndex] - this.player.y < maxDy

				&& this.atkValues[objIndex] - this.player.y > minDy) {

			this.dropTimers[objIndex] = 0;
			this.player.takeHit();

		}
	}

	private void checkTargetHit(int targetType, int targetIndex) {
		if (this.world.isBlocked(this.effectXs[targetIndex], this.effectYs[targetIndex])) {

			clearEffect(targetIndex);

			return;
		}
		int minDx = 0;
		int maxDx = 0;
		int minDy = 0;
		int maxDy = 0;
		// Types 1 and 2 share a box. An unknown type keeps all bounds at 0, which no position can
		// satisfy, so it never hits.
		switch (targetType) {
		case 0:
			minDx = -21;
			maxDx = 9;
			minDy = -50;
			maxDy = 7;
			break;
		case 1:
			minDx = -28;
			maxDx = 12;
			minDy = -53;
			maxDy = 8;
			break;
		case 2:
			minDx = -28;
			maxDx = 12;
			minDy = -53;
			maxDy = 8;
			break;
		case 3:
			minDx = -30;
			maxDx = 34;
			minDy = -46;
			maxDy = 12;
		}
		if ((this.effectXs[targetIndex] - this.player.x < maxDx)
				&& (this.effectXs[targetIndex] - this.player.x > minDx)
				&& (this.effectYs[targetIndex] - this.player.y < maxDy)
				&& (this.effectYs[targetIndex] - this.player.y > minDy))
			this.player.takeHit();
	}

	private void checkEnemyHits(int objIndex) {
		if (this.enemies == null) {
			return;
		}

		for (int enemyIndex = this.enemies.length - 1; enemyIndex >= 0; enemyIndex--) {
			// The array is checked again on each pass; the loop stops if it has been cleared.
			if (this.enemies == null)
				return;
			if (this.enemies[enemyIndex] == null) {
				continue;
			}
			switch (this.hpValues[objIndex]) {
			case 3:
				if ((Math.abs(this.laneX[objIndex] - this.player.x) <= 30)
						&& (Math.abs(this.atkValues[objIndex] - this.player.y) <= 40)) {
					this.dropTimers[objIndex] = 0;
					this.player.takeHit();
					return;
				}
				return;

			default:
				if ((!this.enemies[enemyIndex].visible)
						|| (this.enemies[enemyIndex].dead)) {
					break;
				}
				// Only enemies in actions 103, 107, 108 or 109 can be hit.
				switch (this.enemies[enemyIndex].action()) {
				case 107:
				case 108:
				case 109:
				case 103:
					switch (this.hpValues[objIndex]) {
					case 6:
						if ((Math.abs(this.laneX[objIndex]
								- this.enemies[enemyIndex].x) <= 30)
								&& (Math.abs(this.atkValues[objIndex]
										- this.enemies[enemyIndex].y
										+ this.enemies[enemyIndex].height() / 2) <= 40)) {
							this.durations[objIndex] = 2;
							this.dropTimers[objIndex] = 0;
							// A hit always puts the projectile into impact. Enemies that canStun
							// reports true take no damage and the loop goes on.
							if (!canStun(enemyIndex)) {
								this.enemies[enemyIndex].setAction(
										106,
										this.enemies[enemyIndex].x < this.player.x ? 0
												: 2);
								this.enemies[enemyIndex].damage(5);
								if (this.enemies[enemyIndex].health <= 0) {
									this.enemies[enemyIndex].setAction(102,
											this.enemies[enemyIndex].direction());
								}
								return;
							}
						}
						break;
					case 2:
						// Type 2 uses a narrower 15 px x window and measures y from the enemy's y
						// itself, not from its mid height.
						if ((Math.abs(this.laneX[objIndex]
								- this.enemies[enemyIndex].x) <= 15)
								&& (Math.abs(this.atkValues[objIndex]
										- this.enemies[enemyIndex].y) <= 40)) {
							this.durations[objIndex] = 2;

							this.dropTimers[objIndex] = 0;

							if (!canStun(enemyIndex)) {

								this.enemies[enemyIndex].setAction(
										106,

										this.enemies[enemyIndex].x < this.player.x ? 0

												: 2);

								this.enemies[enemyIndex].damage(5);
								if (this.enemies[enemyIndex].health <= 0) {
									this.enemies[enemyIndex].setAction(102,
											this.enemies[enemyIndex].direction());
								}
								return;
							}
						}
						break;
					default:
						if ((Math.abs(this.laneX[objIndex]
								- this.enemies[enemyIndex].x) <= 30)
								&& (Math.abs(this.atkValues[objIndex]
										- this.enemies[enemyIndex].y
										+ this.enemies[enemyIndex].height() / 2) <= 40)) {
							this.durations[objIndex] = 2;
							this.dropTimers[objIndex] = 0;
							if (!canStun(enemyIndex)) {
								// Kinds 4 and 5 in action 107 or 109 take damage without being
								// knocked back.
								if (((this.enemies[enemyIndex].kind != 4) && (this.enemies[enemyIndex].kind != 5))
										|| ((this.enemies[enemyIndex].action() != 107) && (this.enemies[enemyIndex]
												.action() != 109))) {
									this.enemies[enemyIndex]
											.setAction(106,
													this.enemies[enemyIndex].x < this.player.x ? 0
															: 2);
								}
								this.enemies[enemyIndex].damage(5);
								if (this.enemies[enemyIndex].health <= 0) {
									this.enemies[enemyIndex].setAction(102,
											this.enemies[enemyIndex].direction());
								}
								return;
							}
						}
						break;
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Kinds 2 and 6 return true and so are never damaged by projectiles; they are put into action
	 * 106 unless already in 106 or 102. Other kinds return false.
	 */
	public boolean canStun(int enemyIndex) {

		switch (this.enemies[enemyIndex].kind) {

		case 2:
		case 6:
			if (this.enemies[enemyIndex].action() == 106
					|| this.enemies[enemyIndex].action() == 102) {
				break;
			}

			this.enemies[enemyIndex].setAction(106,
					this.enemies[enemyIndex].x < this.player.x ? 0 : 2);
			break;
		default:
			return false;
		}

		return true;
	}

	public void drawObjects(Graphics g) {
		for (int i = 0; i < 10; i++) {
			if (this.hpValues[i] < 0) {
				continue;
			}
			switch (this.hpValues[i]) {
			case 0:
				switch (this.durations[i]) {
				case 1:
					SpriteBank.primary.load(74);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				case 2:
					SpriteBank.primary.load(74 + this.dropTimers[i] / 2);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else {
						DrawUtil.drawMirrored(SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					}
				}
				break;
			case 1:
				switch (this.durations[i]) {
				case 1:
					SpriteBank.primary.load(46);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				case 2:
					SpriteBank.primary.load(46 + this.dropTimers[i] / 2);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
				}
				break;
			case 2:
				switch (this.durations[i]) {
				case 1:
					SpriteBank.primary.load(90 + this.dropTimers[i] % 3);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.BOTTOM
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.BOTTOM
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				}
				break;
			case 3:
				// The type 3 frame counter advances here while drawing, alternating frames 0 and
				// 1.
				this.dropTimers[i] += 1;
				switch (this.durations[i]) {
				case 1:
					// The hit animation is created on first use and shared through Enemy.
					if (Enemy.hitAnimation == null)
						Enemy.hitAnimation = new Animation("datae", 20);
					Enemy.hitAnimation.setFrame(0 + this.dropTimers[i] % 2);
					Enemy.hitAnimation.draw(this.laneX[i]
							- (Enemy.hitAnimation.frameWidth() - Enemy.hitAnimation.anchorX()), this.atkValues[i]
							- Enemy.hitAnimation.anchorY(), 0, true);
				}
				break;
			case 5:
				switch (this.durations[i]) {
				case 1:
					SpriteBank.secondary.load(83 + this.dropTimers[i] % 3);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteBank.secondary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteBank.secondary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				default:
					break;
				}
				break;
			case 6:
				switch (this.durations[i]) {
				case 1:
				case 2:
					SpriteBank.primary.load(136 + this.dropTimers[i] % 3);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteBank.primary.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				}
			}
		}
	}

	public void selectPlayer(int playerIndex) {
		this.player = this.actors[playerIndex];
		activeSlot = playerIndex;
	}

	private void updatePlayers() {
		for (int index = 0; index < playerCount; index++)
			this.actors[index].tick();
	}

	private void updateActorsTurn() {
		// Control and clamping come before the health check; once the player is at 0 health no
		// actor moves or updates this turn.
		player.control();
		this.clampHeroPosition();
		if (player.health <= 0)
			return;
		for (int index = 0; index < playerCount; index++) {
			actors[index].move();
		}
		for (int index = 0; index < playerCount; index++)
			updateActor(index);
	}

	public void checkTerrain() {
		int tile = Level.map.regionAt(this.player.x, this.player.y);

		// lastTile keeps a region from triggering again until the player enters another one.
		if (tile == -1 || tile == lastTile)
			return;
		// The area is loaded only when the region differs from the one last loaded.
		if (tile != focusIndex) {
			focusIndex = tile;

			this.world.loadArea(tile);
		}
		boolean flag = Level.map.insideRegion(player.x, player.y, player.width(), player.height(),
				false, chapter == 0 && Level.map.areaIndex == 7);

		// Leaving the region's bounds starts its event and takes control from the player.
		if (!flag) {
			this.world.setEventActive(true);
			Level.playerControl = false;
			lastTile = tile;
			if (autoRestart)
				finishTurn();
		}
	}

	private void updateEnemies() {
		// Chapter 4, area 9 skips enemy removal and only moves the camera.
		if ((chapter == 4) && (Level.map.areaIndex == 9)) {
			updateWorldCamera();
			return;
		}
		if (!this.active)
			return;

		leaderAlive = false;
		boolean removeAll = true;

		// Slot 0 is never removed here. When it is dead, leaderAlive becomes true and freed slots
		// are not respawned.
		if ((this.enemies[0] != null) && (this.enemies[0].dead)) {
			removeAll = false;
			leaderAlive = true;
		}

		allDefeated = false;

		// Only slots 1 to 7 are scanned, so enemies needs at least 8 entries.
		for (int i = 1; i < 8; i++) {
			if (this.enemies[i] == null) {
				continue;
			}
			// A negative maxEnemies removes every dead enemy; otherwise removal stops after
			// maxEnemies removals.
			if ((this.maxEnemies < 0) && (this.enemies[i].dead)) {
				this.removedCount += 1;
				this.enemyCount -= 1;
				this.enemies[i] = null;
				if (!removeAll)
					continue;
				spawnSprite(i);
			} else {
				if ((!this.enemies[i].dead)
						|| (this.removedCount >= this.maxEnemies))
					continue;
				this.removedCount += 1;
				this.enemyCount -= 1;
				this.enemies[i] = null;
				if (!removeAll)
					continue;
				spawnSprite(i);
			}
		}

		// allDefeated is set only with a non-negative limit that has been reached.
		if ((this.maxEnemies >= 0) && (this.removedCount >= this.maxEnemies))
			allDefeated = true;
		updateWorldCamera();
	}

	private void reloadStage() {
		// Chapter loading is bracketed by beginLoad and endLoad on the map.
		Level.map.beginLoad();
		this.world.loadChapter(chapter);
		Level.map.endLoad();
	}

}
