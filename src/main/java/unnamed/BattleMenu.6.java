package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleMenu {
	public static String msgSwitchFixed = "开关修好了！";//开关修好了！
	public static String itemFoundText = "获得道具 ";//获得道具 
	public static String weaponFoundText = "获得法宝 ";//获得法宝 
	
	public static boolean bossDefeated = false;
	private static final int MAX_EFFECTS = 10;
	public int countdown = 0;
	public static int currentStage = -1;
	GameWorld world;

	public Animator animator;
	public Enemy[] enemies;
	private int[] effectTypes; // 效果类型，-1为空槽
	private int[] effectDirs;  // 0向右前进，2向左前进
	private int[] effectXs;
	private int[] effectYs;
	private int[] effectFrames;  // 效果的动画帧
	public Player2 player;
	public int[] hpValues;
	public int[] laneX;
	public int[] laneDirs;
	public int[] dropTimers;
	public boolean dirty = false;
	public static int gameLevel = 1;
	public static boolean soundOn = true;
	public static boolean gamePaused = false;
	public static boolean showTips = true;
	public static boolean demoMode = false;

	private void renderFrame() {
		GameWorld.map.beginView();

		// Effects are drawn after the scene so that they appear on top.
		drawScene(DrawUtil.graphics);
		drawEffects(DrawUtil.graphics);

		GameWorld.map.endView();
	}

	private void tickEnemies() {
		if (enemies == null) return;
		GameWorld.map.beginView();
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) enemies[i].tick();
		}
		GameWorld.map.endView();
	}

	private void dispatchEnemyAi() {
		if (enemies == null) return;
		updateEnemies();
		// Checked again because updateEnemies runs between the two checks and the loop reads the
		// array afterwards.
		if (enemies == null) return;
		// Kinds outside 2 to 7 get no AI step but still count in checkPlayerHits.
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].active && !enemies[i].removed) {
				switch (enemies[i].kind) {
					case 2: stepFlyingEnemy(i); break;
					case 3: stepGroundEnemy(i); break;
					case 4: stepRangedEnemy(i); break;
					case 5: stepEliteEnemy(i); break;
					case 6: stepBossEnemy(i); break;
					case 7: stepGuardEnemy(i); break;
				}
			}
		}
		checkPlayerHits();
	}

	private void checkPlayerHits() {
		if (enemies == null) return;
		// Checks slots 0 to 7, so enemies must have at least 8 entries. This runs after the AI
		// step, so it tests positions already moved this tick. It does not check active, so an
		// inactive slot that is not removed still deals contact damage.
		for (int i = 0; i < 7 + 1; i++) {
			if (enemies[i] != null) {
				// Stage 9 has no contact damage, and neither does an enemy in state 102.
				if (currentStage != 9 && enemies[i].getState() != 102) {
					if (!enemies[i].removed) {
						if (Math.abs(enemies[i].x - player.x) <= 20) {
							if (Math.abs(enemies[i].y - player.y) <= 30) {
								player.hurt();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ground enemy AI, one step per tick. Directions are 0 for right and 2 for left. The pattern
	 * "player.x > x ? 0 : 2" turns the enemy to face the player.
	 */
	private void stepGroundEnemy(final int idx) {
		enemies[idx].animate();
		switch (enemies[idx].getState()) {
			case 108:
				if(Math.abs(enemies[idx].y - player.y) <= 10) {
					// Both bands include 30. At exactly 30 this first branch wins. The return
					// happens whether or not the roll passes, so inside the band the enemy does
					// nothing else this tick.
					if(Math.abs(enemies[idx].x - player.x) <= 30 && Math.abs(enemies[idx].x - player.x) >= 15) {
						if(DrawUtil.random(0, 100) > 80) {
							int dir = player.x > enemies[idx].x ? 0 : 2;
							enemies[idx].setState(107, dir);
						}
						return;
					}
					if(Math.abs(enemies[idx].x - player.x) <= 100 && Math.abs(enemies[idx].x - player.x) >= 30) {
						if(DrawUtil.random(0, 100) > 90) {
							int dir = player.x > enemies[idx].x ? 0 : 2;
							enemies[idx].setState(109, dir);
						}
						return;
					}
					if(DrawUtil.random(0, 100) >= 60) {
						int dir = player.x > enemies[idx].x ? 0 : 2;
						if(Math.abs(enemies[idx].x - player.x) < 15) {
							dir = DrawUtil.random(0, 1) == 0 ? 0 : 2;
						}
						// The new facing is set first so that canWalk and the getDir calls below
						// see it. If the enemy cannot walk or jump that way, it turns back.
						enemies[idx].setState(103, dir);
						if(this.world.canWalk(idx)) {
							enemies[idx].setState(103, enemies[idx].getDir());
						} else if(enemies[idx].y < player.y && this.world.canJump(idx)) {
							enemies[idx].setState(enemies[idx].y < player.y ? 113 : 105, enemies[idx].getDir());
						} else {
							enemies[idx].setState(103, enemies[idx].getDir() == 2 ? 0 : 2);
						}
						return;
					}
				}
				// 附近有迎面而来的对象时躲开
				if(DrawUtil.random(0, 100) >= 10 && Math.abs(enemies[idx].y - player.y) <= 10) {
					// Reads slots 0 to 9 of hpValues, laneX and laneDirs. A slot with hpValue >= 0
					// is live. An object within 40 that is heading toward the enemy makes it jump
					// (105) toward the object's side.
					for(int i = 0; i < 10; i++) {
						if(hpValues[i] >= 0) {
							int dir = -1;
							if(this.laneX[i] <= enemies[idx].x && laneDirs[i] == 0) {
								dir = 2;
							}
							if(this.laneX[i] > enemies[idx].x && laneDirs[i] == 2) {
								dir = 0;
							}
							if(dir != -1 && Math.abs(laneX[i] - enemies[idx].x) <= 40) {
								enemies[idx].setState(105, dir);
								return;
							}
						}
					}
				}
				if(DrawUtil.random(0, 100) >= 60) {
					enemies[idx].setState(108, enemies[idx].getDir());
					if(this.world.canWalk(idx)) {
						enemies[idx].setState(103, enemies[idx].getDir());
					} else if(DrawUtil.random(0, 1) == 0) {
						enemies[idx].setState(113, enemies[idx].getDir());
					} else {
						enemies[idx].setState(103, enemies[idx].getDir() == 2 ? 0 : 2);
					}
				}
				break;
			case 103:
				// 附近有迎面而来的对象时躲开
				if(DrawUtil.random(0, 100) >= 10 && Math.abs(enemies[idx].y - player.y) <= 10) {
					for(int i = 0; i < 10; i++) {
						if(hpValues[i] >= 0) {
							int dir = -1;
							if(this.laneX[i] <= enemies[idx].x && laneDirs[i] == 0) {
								dir = 2;
							}
							if(this.laneX[i] > enemies[idx].x && laneDirs[i] == 2) {
								dir = 0;
							}
							if(dir != -1 && Math.abs(laneX[i] - enemies[idx].x) <= 40) {
								enemies[idx].setState(105, dir);
								return;
							}
						}
					}
				}
				// Threshold 0 when the enemy's y is more than 10 below the player's, so that roll
				// always passes. Otherwise only rolls of 6 or more walk.
				if(this.world.canWalk(idx) && DrawUtil.random(0, 10) >= (enemies[idx].y + 10 < player.y ? 0 : 6)) {
					// Moves half of speedX, and only on frames 0 to 6.
					if(enemies[idx].getFrame() < 7) {
						enemies[idx].x += 					(enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX / 2; // 水平速度的一半
					}
					enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
					break;
				}
				if(player.y > enemies[idx].y && this.world.canJump(idx) ) {
					int pr_turn = enemies[idx].y < player.y ? 113 : 105;
					enemies[idx].setState(pr_turn, enemies[idx].getDir());
				}
				break;
			case 105:
				// Frames 1 to 5 rise by speedY below, and frames 1 to 3 also drift at half speedX.
				// Frame 0 and frames 6 and up fall until grounded, then return to idle (108).
				switch(enemies[idx].getFrame()) {
					case 1:
					case 2:
					case 3: {
						int charge_distance = (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX / 2;
						if(!GameWorld.map.collides(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), false))
						{
							enemies[idx].x += charge_distance; // 冲刺
						}
						break;
					}
					case 4:
					case 5:

						break;
					case 6:
					default:
						if(this.world.isOnGround(idx)) {
							enemies[idx].setState(108, enemies[idx].getDir());
							enemies[idx].tile = GameWorld.map.tileAt(	enemies[idx].x, enemies[idx].y);
						} else {
							enemies[idx].y += enemies[idx].speedY;
							enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						}
						return;
				}
				
				int vy = enemies[idx].speedY;
				final int x = enemies[idx].x, y = enemies[idx].y - vy;
				if(!GameWorld.map.collides(x, y, enemies[idx].getWidth(), enemies[idx].getHeight(), false)) {
					enemies[idx].y -= vy; // 上升
				}
				return;
			case 109:
				// The hit lands on one frame only: frame 8 when sellMode is 0, otherwise frame 2.
				// It hits 30 to 100 pixels in front of the enemy.
				if(enemies[idx].getFrame() == (GameMain.sellMode == 0 ? 8 : 2)) {
					if(enemies[idx].getDir() == 2) {
						if(player.x >= enemies[idx].x - 100 && player.x <= enemies[idx].x- 30) {
							player.hurt();
						}
					} else {
						if(player.x <= enemies[idx].x + 100 && player.x >= enemies[idx].x+ 30) {
							player.hurt();
						}
					}
				}
				break;
			case 110:
				break;
			case 106:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 2:
					case 3: {
						// Knockback moves 10 against the facing. For example, dir 2 (left) gives
						// +10.
						int charge_distance = (enemies[idx].getDir() == 2 ? 1 : -1) * 10;
						if(!GameWorld.map.collides(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), true))
						{
							enemies[idx].x += charge_distance;
						}
						enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						break;
					}
				}
				break;
			case 104: // 下落，落地后转为108
				if(this.world.isOnGround(idx)) {
					enemies[idx].setState(108, enemies[idx].getDir());
					enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
				} else {
					enemies[idx].y += enemies[idx].speedY;
					enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
				}
				break;
			case 107:
				// getFrame() - 1 selects frames 3, 5 and 7, which lunge 10 forward each, and frame
				// 9, which steps 30 back. Net 3*10 - 30 = 0, so the enemy ends where it started.
				switch(enemies[idx].getFrame() - 1) {
					case 1:
						break;
					case 2:
					case 4:
					case 6:
						int charge_distance = 10* (enemies[idx].getDir() == 0 ? 1 : -1);
						enemies[idx].x += charge_distance;
						break;
					case 8:
						charge_distance = 30 * (enemies[idx].getDir() == 0 ? 1 : -1);
						enemies[idx].x -= charge_distance;
						break;
				}
				// Frame 7 has already lunged above, so the 25 to 64 band is measured from the
				// moved position.
				if(enemies[idx].getFrame() == 7) {
					if(enemies[idx].getDir() == 2) {
						if(player.x >= enemies[idx].x - 64 && player.x <= enemies[idx].x- 25) {
							player.hurt();
						}
					} else {
						if(player.x <= enemies[idx].x + 64 && player.x >= enemies[idx].x+ 25) {
							player.hurt();
						}
					}
				}
				break;
			case 113:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 2: {
						int charge_distance = (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX / 2;
						if(!GameWorld.map.collides(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), false))
						{
							enemies[idx].x += charge_distance; // 冲刺
						}
						break;
					}
					case 3:
					case 4:
					case 5:
						break;
					default:
						if(this.world.isOnGround(idx)) {
							enemies[idx].setState(108, enemies[idx].getDir());
							enemies[idx].tile = GameWorld.map.tileAt(	enemies[idx].x, enemies[idx].y);
						} else {
							enemies[idx].y += enemies[idx].speedY;
							enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						}
						return;
				}
				
				int vy0 = enemies[idx].speedY;
				// The space is tested a full speedY up, but the enemy rises only half of it.
				// Whenever the test passes, the half step is also clear.
				final int x0 = enemies[idx].x, y0 = enemies[idx].y - vy0;
				if(!GameWorld.map.collides(x0, y0, enemies[idx].getWidth(), enemies[idx].getHeight(), false)) {
					enemies[idx].y -= vy0 / 2; // 半速上升
				}
				return;
		}
	}

	/**
	 * Flying enemy AI. Unlike the ground kind, its jump (105) never rises.
	 */
	private void stepFlyingEnemy(final int idx) {
		enemies[idx].animate();
		switch (enemies[idx].getState()) {
			case 103:
				if(Math.abs(enemies[idx].y - player.y) <= 10 && Math.abs(enemies[idx].x - player.x) <= 30 && DrawUtil.random(0, 100) > 50) {
					int dir = player.x > enemies[idx].x ? 0 : 2;
					enemies[idx].setState(107, dir);
				} else if(this.world.canWalk(idx)) {
					if(DrawUtil.random(0, 100) > 95) {
						enemies[idx].setState(108, enemies[idx].getDir());
					} else if(enemies[idx].getFrame() % 2 == 1) {
						final int heading = ((enemies[idx].getDir() == 2) ? -1 : 1) * enemies[idx].speedX;
						enemies[idx].x += heading;
						enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
					}
				} else {
					if(DrawUtil.random(0, 10) >= 8) {
						enemies[idx].setState(108, enemies[idx].getDir());
					} else if(this.world.canJump(idx)){
						enemies[idx].setState(105, enemies[idx].getDir());
					}
				}
				break;
			case 105:
				// Frames 0 to 3 move at full speedX. From frame 4 on it falls and lands.
				switch(enemies[idx].getFrame() / 2) {
					case 0:
					case 1:
						final int int_dir = (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX;
						if(!GameWorld.map.collides(enemies[idx].x + int_dir, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), false)) {
							enemies[idx].x += int_dir;
						}
						enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						break;
					default:
						if(this.world.isOnGround(idx)) {
							enemies[idx].setState(108, enemies[idx].getDir());
							enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						} else {
							enemies[idx].y += enemies[idx].speedY;
							enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						}
						break;
				}
				return;
			case 106:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 3:
					case 5: {
						final int charge_distance = (enemies[idx].getDir() == 2 ? 1 : -1) * 10;
						// Knockback collision uses a 2x2 box, not the enemy's own size.
						if(!GameWorld.map.collides(enemies[idx].x + charge_distance, enemies[idx].y, 2, 2, true)) {
							enemies[idx].x += charge_distance;
						}
						enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						break;
					}
				}
				return;
			case 107:
				// Frames 0 to 3 call hurt on every frame while the player is 20 to 50 in front.
				if (enemies[idx].getFrame() > 3) {
					break;
				}
				if(enemies[idx].getDir() == 2) {
					if(player.x >= enemies[idx].x - 50 && player.x <= enemies[idx].x- 20) {
						player.hurt();
					}
				} else {
					if(player.x <= enemies[idx].x + 50 && player.x >= enemies[idx].x+ 20) {
						player.hurt();
					}
				}
				break;
			case 108:
				if(Math.abs(enemies[idx].y - player.y) <= 10) {
					if(Math.abs(enemies[idx].x - player.x) <= 30) {
						int dir = player.x > enemies[idx].x ? 0 : 2;
						enemies[idx].setState(107, dir);
					} else {
						int dir = player.x > enemies[idx].x ? 0 : 2;
						enemies[idx].setState(103, dir); // 转身追上去
					}
					break;
				}
				if(DrawUtil.random(0, 10) >= 8) {
					int pr_dir = DrawUtil.random(0, 1) == 0 ? 2 : 0;
					enemies[idx].setState(108, pr_dir);
					if(this.world.canWalk(idx)) {
						enemies[idx].setState(103, enemies[idx].getDir());
					} else {
						enemies[idx].setState(103, enemies[idx].getDir() == 2 ? 0 : 2);
					}
				}
				break;
			case 110:
				if(enemies[idx].getFrame() % 2 == 1) {
					// Retreats against its facing on odd frames. It is removed once it lies fully
					// outside the view horizontally.
					enemies[idx].x -= (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX;
					enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
					// 完全离开视野后移除
					if(enemies[idx].x + enemies[idx].getWidth() >= GameWorld.map.viewX()
							&& enemies[idx].x - enemies[idx].getWidth() <= GameWorld.map.viewX() + GameWorld.map.viewWidth()) {
						break;
					}
					enemies[idx].removed = true;
					return;
				}
				break;
		}
	}

	private void stepRangedEnemy(final int idx) {
		enemies[idx].animate();
		switch (enemies[idx].getState()) {
			case 108:
				if(Math.abs(enemies[idx].y - player.y) <= 10) {
					// 15 to 100 gives a melee attack (107), and 100 and over gives a ranged one
					// (109). At exactly 100 the melee branch wins. Under 15 falls through to the
					// dodge and walk code below.
					if(Math.abs(enemies[idx].x - player.x) <= 100 && Math.abs(enemies[idx].x - player.x) >= 15) {
						if(DrawUtil.random(0, 100) > 90) {
							final int dir = player.x > enemies[idx].x ? 0 : 2;
							enemies[idx].setState(107, dir);
						}
						return;
					} else if(Math.abs(enemies[idx].x - player.x) >= 100) {
						if(DrawUtil.random(0, 100) > 90) {
							final int dir = player.x > enemies[idx].x ? 0 : 2;
							enemies[idx].setState(109, dir);
						}
						return;
					} else {
						// 附近有迎面而来的对象时躲开
						for(int i = 0; i < 10; i++) {
							if(hpValues[i] >= 0) {
								int dir = -1;
								if(this.laneX[i] <= enemies[idx].x && laneDirs[i] == 0) {
									dir = 2;
								}
								if(this.laneX[i] > enemies[idx].x && laneDirs[i] == 2) {
									dir = 0;
								}
								// Dodge range here is 20, half of the walking case.
								if(dir != -1 && Math.abs(laneX[i] - enemies[idx].x) <= 20) {
									enemies[idx].setState(105, dir);
									return;
								}
							}
						}
						int will_jump = DrawUtil.random(0, 100) >= 90 ? 2:1;
						if(will_jump == 2) {
							int dir = player.x > enemies[idx].x ? 0 : 2;
							if(Math.abs(enemies[idx].x - player.x) < 15) {
								dir = DrawUtil.random(0, 1) == 0 ? 0 :2;
							}
							enemies[idx].setState(103, dir);
							if(this.world.canWalk(idx)) {
								enemies[idx].setState(103, enemies[idx].getDir());
							} else {
								enemies[idx].setState(103, enemies[idx].getDir() == 2 ? 0 : 2);
							}
							return;
						}
					}
				}
				if(DrawUtil.random(0, 100) >= 95) {
					int pr_dir = DrawUtil.random(0, 1) == 0 ? 2 : 0;
					enemies[idx].setState(108, pr_dir);
					if(this.world.canWalk(idx)) {
						enemies[idx].setState(103, enemies[idx].getDir());
					} else {
						enemies[idx].setState(103, enemies[idx].getDir() == 2 ? 0 : 2);
					}
				}
				break;
			case 103:
				if(Math.abs(enemies[idx].y - player.y) <= 10) { // 同一水平线
					// 附近有迎面而来的对象时躲开
					for(int i = 0; i < 10; i++) {
						if(hpValues[i] >= 0) {
							int dir = -1;
							if(this.laneX[i] <= enemies[idx].x && laneDirs[i] == 0) {
								dir = 2;
							}
							if(this.laneX[i] > enemies[idx].x && laneDirs[i] == 2) {
								dir = 0;
							}
							if(dir != -1 && Math.abs(laneX[i] - enemies[idx].x) <= 40) {
								enemies[idx].setState(105, dir);
								return;
							}
						}
					}
					if(Math.abs(player.x - enemies[idx].x) <= 100 && DrawUtil.random(0, 100) >= 60) {
						enemies[idx].setState(108, enemies[idx].getDir());
						break;
					}
				}
				if(this.world.canWalk(idx)) {
					if(enemies[idx].getFrame() < 7) {
						enemies[idx].x += (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX / 2;
					}
					enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
				} else {
					if(DrawUtil.random(0, 10) >= 8) {
						enemies[idx].setState(108, enemies[idx].getDir());
					} else if(this.world.canJump(idx)){
						enemies[idx].setState(105, enemies[idx].getDir());
					}
				}
				break;
			case 107:
				// Hits on every frame from 2 on, 10 to 110 in front.
				if(enemies[idx].getFrame() >= 2) {
					if(enemies[idx].getDir() == 2) {//0右 2左
						if(player.x >= enemies[idx].x - 110 && player.x <= enemies[idx].x- 10) {
							player.hurt();
						}
					} else {
						if(player.x <= enemies[idx].x + 110 && player.x >= enemies[idx].x+ 10) {
							player.hurt();
						}
					}
				}
				break;
			case 105:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 2:
					case 3:{
						int charge_distance = (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX;
						if(!GameWorld.map.collides(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), false))
						{
							enemies[idx].x += charge_distance; // 冲刺
						}
						enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						break;
					}
					case 4:
					case 5:

						break;
					default:
						if(this.world.isOnGround(idx)) {
							enemies[idx].setState(108, enemies[idx].getDir());
							enemies[idx].tile = GameWorld.map.tileAt(	enemies[idx].x, enemies[idx].y);
						} else {
							enemies[idx].y += enemies[idx].speedY;
							enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						}
						return;
				}
				// Rises speedY + 5 every frame from 1 to 5 with no collision test.
				int vy = enemies[idx].speedY;
				enemies[idx].y -= (vy + 5);
				break;
			case 106:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 3:
					case 5: {
						final int charge_distance = (enemies[idx].getDir() == 2 ? 1 : -1) * 10;
						if(!GameWorld.map.collides(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), true)) {
							enemies[idx].x += charge_distance;
						}
						enemies[idx].tile = GameWorld.map.tileAt(enemies[idx].x, enemies[idx].y);
						break;
					}
				}
				return;
			case 109:
				switch(enemies[idx].getFrame()) {
					case 16:
						int dir = enemies[idx].getDir() == 2 ? -1 : 1;
						// Projectile (effect type 1) spawns 75 ahead and 28 up on frame 16.
						spawnEffect(1, enemies[idx].getDir(), enemies[idx].x + dir * 75, enemies[idx].y - 28);
				}
				break;
		}
	}

	private void stepBossEnemy(final int idx) {
		enemies[idx].animate();
		switch (enemies[idx].getState()) {
			case 108:
				if(Math.abs(enemies[idx].y - player.y) <= 10) {
					// Attacks from up to 106 away on the same row. Otherwise it stays idle.
					if(Math.abs(enemies[idx].x - player.x) <= 106) {
						int dir = player.x > enemies[idx].x ? 0 : 2;
						enemies[idx].setState(107, dir);
					}
				}
				break;
			case 106:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 3:
					case 5: {
						
						break;
					}
				}
				return;
			case 107:
					switch(enemies[idx].getFrame()) {
					case 5:
						int dir = enemies[idx].getDir() == 2 ? -1 : 1;
						// Projectile (effect type 0) spawns 40 ahead and 25 up on frame 5.
						spawnEffect(0, enemies[idx].getDir(), enemies[idx].x + dir * 40, enemies[idx].y - 25);
						break;
					}
				break;
		}
	}

	// 在第一个空槽中生成效果
	private void spawnEffect(int type, int direction, int x, int y) {
		// When all MAX_EFFECTS slots are taken, the request is dropped.
		for (int i = 0; i < MAX_EFFECTS; i++) {
			if (this.effectTypes[i] == -1) {
				this.effectTypes[i] = type;
				this.effectXs[i] = x;
				this.effectYs[i] = y;
				this.effectDirs[i] = direction;
				this.effectFrames[i] = 0;
				return;
			}
		}
	}

	private void clearEffect(int index) {
		effectTypes[index] = -1;
		effectXs[index] = 0;
		effectYs[index] = 0;
		effectDirs[index] = -1;
		effectFrames[index] = 0;
	}

	/**
	 * After this, spawnEffect and drawEffects will throw until the arrays are allocated again.
	 */
	private void releaseEffects() {
		effectTypes = null;
		effectXs = null;
		effectYs = null;
		effectDirs = null;
		effectFrames = null;
	}

	// 绘制并移动所有效果
	private void drawEffects(Graphics g) {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			if (effectTypes[i] >= 0) {
				// 绘制效果
				switch (effectTypes[i]) {
					case 0:
						Assets.enemySprites.selectFrame(37);
						if (effectDirs[i] == 2) {
							// Anchor 3 is HCENTER | VCENTER. Type 0 art is drawn as-is for dir 2
							// and mirrored for other directions.
							g.drawImage(Assets.enemySprites.image, GameWorld.screenX(effectXs[i]), GameWorld.screenY(effectYs[i]), 3);
						} else {
							DrawUtil.drawMirrored(Assets.enemySprites.image, GameWorld.screenX(effectXs[i]), GameWorld.screenY(effectYs[i]), 3);
						}
						break;
					case 1:
						// Cycles through frames 15, 16 and 17.
						Assets.enemySprites.selectFrame(15 + effectFrames[i] % 3);
						g.drawImage(Assets.enemySprites.image, GameWorld.screenX(effectXs[i]), GameWorld.screenY(effectYs[i]), 3);
						break;
					case 2:
						Assets.enemySprites.selectPaletteFrame(15 + effectFrames[i] % 3, (byte)10);
						g.drawImage(Assets.enemySprites.image, GameWorld.screenX(effectXs[i]), GameWorld.screenY(effectYs[i]), 3);
						break;
					case 3:
						Assets.commonSprites.selectPaletteFrame(136 + effectFrames[i] % 3, (byte)9);
						DrawUtil.drawMirrored(Assets.commonSprites.image, GameWorld.screenX(effectXs[i]), GameWorld.screenY(effectYs[i]), 3);
						break;
				}

				// 更新效果
				effectFrames[i]++;
				// Type 3 moves 5 per frame, and other types move 10, all in their own direction.
				if (effectTypes[i] == 3) {
					effectXs[i] += (effectDirs[i] == 0 ? 5 : -5);
				} else {
					effectXs[i] += (effectDirs[i] == 0 ? 10 : -10);
				}
				// 撞到地形就消失，否则检测命中
				if (GameWorld.map.collides(effectXs[i], effectYs[i], 10, 10, false)) {
					clearEffect(i);
				} else {
					checkTargetHit(effectTypes[i], i);
				}
			}
		}
	}

}
