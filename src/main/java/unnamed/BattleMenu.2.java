package unnamed;

public class BattleMenu {
	public static int currentStage = -1;
	private static int frameCounter = 0;
	GameMain assets;

	private int flashTimer=-1;

	public Animator animator;
	public static int animTick=0;
	public Hud hud;

	private boolean hasPending=false;
	private int actionType=-1;
	private int actionArg=-1;
	private int lastTarget=-1;
	private int animFrame=0;
	private int actorIndex=-1;
	private int argX=0;
	private int argY=0;
	private int argZ=0;
	private boolean flipFlag=false;

	private int baseX;
	private int baseY;
	private int[] picIndices;
	private int drawFrame=0;
	private int dropCount=0;
	private int[] dropIds;
	private int dropIndex=0;
	private int dropX=0;
	private int dropY=0;
	
	public static String statusText= "";

	/** 游戏世界 */
	Level world;

	/** 各章节标题 */
	public static String[] chapterNames = { "\u521d\u7ae0", "\u4e8c\u7ae0", "\u4e09\u7ae0", "\u56db\u7ae0", "\u4e94\u7ae0", "\u516d\u7ae0" };
	/** 开关修好提示 */
	public static String msgSwitchFixed = "\u5f00\u5173\u4fee\u597d\u4e86\uff01";
	/** 获得法宝提示前缀 */
	public static String msgGotTreasure = "\u83b7\u5f97\u6cd5\u5b9d ";
	public static String yesLabel= "\u662f";
	public static String msgTreasureMissing= "\u5c1a\u672a\u83b7\u5f97\u7684\u6cd5\u5b9d";
	public static String collectRateLabel= "\u6536\u96c6\u7387:";
	public static String cannotExitMessage = "\u73b0\u5728\u4e0d\u80fd\u81ea\u7531\u9009\u5173\uff01";
	public static String confirmExitMessage= "\u786e\u5b9a\u9000\u51fa\uff1f";
	/** 教程菜单 */
	public static String startTutorialLabel = "\u5f00\u542f\u6559\u7a0b";
	public static String soundOnLabel = "\u5f00\u542f\u58f0\u97f3";

	private int eventCode = 0;
	private int targetX = 0;
	private int targetY = 1;

	public AnimatedSprite2[] enemies;
	private Actor[] actors;
	public Actor player;
	/**
	 * Static, so it is shared by every instance. finishTurn writes it through this.
	 */
	public static boolean actionLock = false;
	public static boolean autoRestart = true;
	public static boolean cameraLocked = true;
	public static boolean flagReady=true;

	private void updateScene() {
		hud.update();

		switch (frameCounter) {
			case 2:
				if (actionType == 1 && actorIndex > -1) {
					Level.scene.setFlashFrame(actorIndex);
					if(lastTarget>=0){
						Level.scene.flashObject(lastTarget);
					}

					// Each tick shows the next flash frame. After frame 20 the flash is cleared,
					// giving 21 frames from index 0.
					actorIndex++;
					if (actorIndex > 20) {
						Level.scene.clearFlash();
						assets.stopEffect();
						actorIndex = -1;
						// A failure while deactivating the target is ignored, and actorIndex is
						// already back at -1.
						try{
						if(lastTarget>=0){
							Level.scene.setObjectActive(lastTarget, false);
						}
						}catch (Exception e){

						}
					}
					break;
				}
				if (animFrame == 20) {
					assets.startFade();
				}
				animFrame++;
				// The turn ends only once more than 20 frames have passed and the fade started at
				// frame 20 is no longer running and reports finished.
				if (animFrame <= 20 || assets.fading || !assets.fadeFinished) {
					break;
				}
				// finishTurn runs before runAction, so whatever runAction sets happens after the
				// mode is back at 0 and the next state has been chosen.
				this.finishTurn();
				this.runAction(this.actionType, this.actionArg);
				break;
			case 3:
				{
					this.stepFourWay();
					int flag2 = 0;
					// With flipFlag set, the walk ends by position instead: once the player,
					// offset by half its width or its full height, passes argZ along the facing
					// axis.
					if (flipFlag) {
						switch (player.getDirection()) {
							case 0:
								flag2 = this.player.x - this.player.getWidth() / 2 > this.argZ ? 1 : 0;
								break;
							case 1:
								flag2 = this.player.y - this.player.getHeight() > this.argZ ? 1 : 0;
								break;
							case 2:
								flag2 = this.player.x + this.player.getWidth() / 2 < this.argZ ? 1 : 0;
								break;
							case 3:
								flag2 = this.player.y + this.player.getHeight() < this.argZ ? 1 : 0;
								break;
						}
					} else {
						// This counts ticks. The walk ends on the tick argY first exceeds argX:
						// with argY 0 and argX 3 it ends on the fourth tick. The player still
						// moves on that tick, because stepping comes first.
						argY++;
						flag2 = argY > argX ? 1 : 0;
					}
					if (flag2 != 0) {
						player.setAction(2, this.player.getDirection());
						updateSlotState(-1, false);
						this.finishTurn();
						this.flipFlag = false;
					}
					break;
				}
			case 4:
				if (dropIds != null) {
					for (int id = 0; id < dropIds.length; id++) {
						Level.scene.moveObject(dropIds[id], this.dropX, this.dropY);
					}
				}
				dropIndex++;
				// Every dropIds entry moves each tick. When dropIndex starts at 0, this runs
				// dropCount + 1 ticks.
				if (dropIndex > dropCount) {
					this.finishTurn();
				}
				break;
			case 5:
				this.stepHorizontal();
				argY++;
				if (argY > argX) {
					player.setAction(2, this.player.getDirection());
					updateSlotState(-1, false);
					this.finishTurn();
				}
				break;
			case 7:
				if (animFrame == 20) {
					assets.startFade();
				}
				animFrame++;
				if (animFrame <= 20 || assets.fading || !assets.fadeFinished) {
					break;
				}
				this.finishTurn();
				break;
			case 8:
				// The scroll target is offset by the player's height. The turn ends once the world
				// stops scrolling.
				this.world.scrollTo(this.targetX, this.targetY - this.player.getHeight());
				if (!this.world.scrolling) {
					finishTurn();
				}
				break;
			case 9:
				{
					this.stepAndAnimate();
					int flag2 = 0;
					if (this.flipFlag) {
						switch (player.getDirection()) {
							case 0:
								flag2 = this.player.x - this.player.getWidth() / 2 > this.argZ ? 1 : 0;
								break;
							case 1:
								flag2 = this.player.y - this.player.getHeight() > this.argZ ? 1 : 0;
								break;
							case 2:
								flag2 = this.player.x + this.player.getWidth() / 2 < this.argZ ? 1 : 0;
								break;
							case 3:
								flag2 = this.player.y + this.player.getHeight() < this.argZ ? 1 : 0;
								break;
						}
					} else {
						argY++;
						flag2 = argY > argX ? 1 : 0;
					}
					if (flag2 != 0) {
						player.setAction(35, this.player.getDirection());
						updateSlotState(-1, false);
						this.finishTurn();
						this.flipFlag = false;
					}
					break;
				}
			case 10:
				// drawFrame / 2 == 4 holds for drawFrame 8 and 9, so the objects are switched off
				// on two consecutive ticks. The step ends when drawFrame reaches 12.
				if (this.drawFrame / 2 == 4) {
					for (int id = 0; id < this.picIndices.length; id++) {
						Level.scene.setObjectActive(this.picIndices[id], false);
					}
				}
				this.drawFrame++;
				if (this.drawFrame / 2 > 5) {
					this.setMode((byte) 0);
					this.finishTurn();
				}
				break;
			case 11:
				if (this.drawFrame / 2 == 4) {
					for (int id = 0; id < this.picIndices.length; id++) {
						// An entry of -1 places actor 0 at baseX, baseY + 22 instead of activating
						// an object. Like the rest of this loop, it runs on two ticks.
						if (this.picIndices[id] == -1) {
							placeActor(0, this.baseX, this.baseY + 22);
						} else {
							Level.scene.setObjectActive(this.picIndices[id], true);
						}
					}
				}
				this.drawFrame++;
				if (this.drawFrame / 2 > 5) {
					this.setMode((byte) 0);
					this.finishTurn();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 动画结束后执行的事件处理
	 *
	 * @param actionId  动作类型
	 * @param extraData 附加数据
	 */
	private void runAction(int actionId, int extraData) {
		if (actionId == 0) {
			// The rest timer is cleared for every actionId 0, even for extraData values that have
			// no case.
			setRestTimer(-1);
			switch (extraData) {
				case 0:
					showTile(0);
					GameFlags.flags[2] = 1;
					switchMenuPage(171, false);
					break;
				case 23:
					showTile(0);
					GameFlags.flags[8] = 1;
					break;
				case 24:
					switchMenuPage(174, false);
					break;
				case 19:
					showTile(0);
					GameFlags.flags[39] = 1;
					break;
				case 5:
					showTile(0);
					GameFlags.flags[10] = 1;
					break;
				case 6:
					showTile(0);
					GameFlags.flags[11] = 1;
					this.player.carriedId = -1;
					break;
				case 9:
					showTile(0);
					GameFlags.flags[14] = 1;
					break;
				case 11:
					showTile(0);
					GameFlags.flags[16] = 1;
					break;
				case 12:
					showTile(0);
					GameFlags.flags[17] = 1;
					break;
				case 13:
					// Page 104 is shown on the third call and on every call after it, since the
					// count keeps rising.
					GameFlags.flags[23]++;
					if (GameFlags.flags[23] >= 3) {
						this.switchMenuPage(104, true);
					}
					break;
				case 17:
					showTile(0);
					GameFlags.flags[36] = 1;
					break;
				case 18:
					GameFlags.flags[38] = 1;
					break;
				case 14:
					GameFlags.flags[24] = 1;
					showTile(0);
					break;
				case 8:
					showTile(0);
					GameFlags.flags[13] = 1;
					break;
				case 4:
					// This works in two stages. The first call only moves flags[7] from 0 to 1;
					// the second shows the tile and sets 2. Later calls do nothing.
					if (GameFlags.flags[7] == 1) {
						this.showTile(0);
						GameFlags.flags[7] = 2;
					} else if (GameFlags.flags[7] == 0) {
						GameFlags.flags[7] = 1;
					}
					break;
				case 3:
					switchMenuPage(175, false);
					break;
			}

		} else if (actionId == 1) {
			switch (extraData) {
				case 2:
					showTile(0);
					GameFlags.flags[3] = 1;
					break;
			}
		}
	}

	/** 角色按朝向水平移动一步 */
	private void stepHorizontal() {
		int direction = player.getDirection();
		switch (direction) {
			case 0:
				this.player.x += this.world.moveStep;
				break;
			case 2:
				this.player.x -= this.world.moveStep;
				break;
		}
		// Only directions 0 and 2 move or animate here. Directions 1 and 3 leave the player
		// unchanged.
		switch (direction) {
			case 0:
			case 2:
				boolean inAction=player.isAction(11, direction);
				if (inAction) {
					// 已在该动作中则推进一帧
					player.nextFrame();
				}else{
					player.setAction(11, direction);
				}
				break;
		}
	}

	/** 角色按朝向四向移动一步 */
	private void stepFourWay() {
		int direction = player.getDirection();
		switch (direction) {
			case 0:
				this.player.x += this.world.moveStep;
				break;
			case 1:
				this.player.y += this.world.moveStep;
				break;
			case 2:
				this.player.x -= this.world.moveStep;
				break;
			case 3:
				this.player.y -= this.world.moveStep;
				break;
		}
		switch (direction) {
			case 0:
			case 2:
				boolean inAction=player.isAction(1, direction);
				if (inAction) {
					// 已在该动作中则推进一帧
					player.nextFrame();
				}else{
					player.setAction(1, direction);
				}
				break;
			case 1:
			case 3:
				boolean inActionVertical=player.isAction(3, direction);
				if (inActionVertical) {
					player.nextFrame();
				}else{
					player.setAction(3, direction);
				}
				break;
		}
	}

	/** 角色按朝向移动一步并切换到动作 35 */
	private void stepAndAnimate() {
		int direction = player.getDirection();
		switch (direction) {
			case 0:
				this.player.x += this.world.moveStep;
				break;
			case 1:
				this.player.y += this.world.moveStep;
				break;
			case 2:
				this.player.x -= this.world.moveStep;
				break;
			case 3:
				this.player.y -= this.world.moveStep;
				break;
		}
		switch (direction) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Unlike the other step methods, this sets action 35 again on every step rather
				// than advancing it a frame.
				this.player.setAction(35, direction);
				break;
		}
	}
	/**
	 * This ends the current action. The mode goes back to 0, then either the pending turn restarts
	 * or state 2 follows.
	 */
	private void finishTurn() {
		setMode((byte) 0);
		if (this.hasPending) {
			this.restartTurn();
		} else {
			setNextState(2);
		}
		this.actionLock = true;
		this.autoRestart = true;
	}

	public void updateActor(int actorIndex) {
		// Only indices 0 and 1 have handlers. Other active indices do nothing.
		if (!actors[actorIndex].active) {
			return;
		}
		switch (actorIndex) {
			case 0:
				updateActorState();
				break;
			case 1:
				updateHero();
				break;
		}
	}

	public void updateActorState() {
		switch (this.actors[0].getType()) {
			case 4:
				switch (actors[0].getFrame()) {
					case 0:
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						// 逐步上移，碰撞时退回一步
						for (int i = 0; i < 13; i += 2) {
							actors[0].y -= 2;
							if (Level.scene.collides( actors[0].x,actors[0].y, actors[0].getWidth(),actors[0].getHeight(),false)) {
								actors[0].y += 2;
								break;
							}
						}

						world.refresh();
						break;
					case 6:
						world.refresh();
						break;
					default:
						world.refresh();
						if (world.checkLanding(this.actors[0].getDirection(),this.actors[0].x,this.actors[0].y, 2)) {
							Level.falling = false;
							actors[0].landed = true;
							actors[0].setAction(2, actors[0].getDirection());
							this.world.settle();
						} else {
							// settle() is called only when the player's moveState is 0 and nothing
							// is falling. If it returns true the actor holds still; otherwise it
							// drops 14 pixels.
							if (!((this.player.moveState == 0) && !Level.falling
									&& this.world.settle())) {
								actors[0].y += 14;
							}
						}
						break;
				}
				updateSlotState(0, true);
				break;
			case 7:
				if (world.checkLanding(actors[0].getDirection(),actors[0].x,actors[0].y,1)) {
					Level.falling = false;
					actors[0].setAction(2, actors[0].getDirection());
					this.world.settle();
				} else {
					// The actor falls 13 pixels per tick until checkLanding succeeds.
					actors[0].y += 13;
				}
				updateSlotState(0, false);
				break;
			case 8:
				if (world.trigger(actors[0].linkId)) {
					actors[0].setAction(2, actors[0].getDirection());
				}
				break;
			case 9:
				if (player.getFrame()>=8) {
					player.setAction(2, player.getDirection());
					// 高 16 位为对象编号，第 6-15 位为事件类型
					int zone = eventCode >> 16, flag = (eventCode>> 6) & 0x3FF;
					int del = 0;
					switch (flag) {
						case 1:
							del = Level.scene.getObjectState(zone);
							// This toggles the state. A state of 0 becomes 1 and shows the first
							// page; any other state becomes 0 and shows the second.
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 16 : 17, false);
							break;
						case 2:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 22 : 23, false);
							break;
					}
				}
				break;
			case 10:
				if (player.getFrame() == 5) {
					// The object dips 10 pixels at frame 5 and returns at frame 8, so its position
					// ends unchanged.
					Level.scene.moveObject(eventCode >> 16, 0, 10);
				}
				if (player.getFrame()==8) {
					Level.scene.moveObject(eventCode >> 16, 0,-10);
				}
				if (player.getFrame()>=8) {
					player.setAction(2, player.getDirection());
					int zone = eventCode>>16, flag = (eventCode >> 6)&0x3FF;
					int del = 0;
					switch (flag) {
						case 6:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 76 : 77, false);
							break;
						case 7:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 78 : 79, false);
							break;
						case 8:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 82 : 83, false);
							break;
						case 9:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 84 : 85, false);
							break;
						case 1:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 18 : 19, false);
							break;
						case 2:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 20 : 21, false);
							break;
						case 17:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 125 : 126, false);
							break;
						case 18:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 127 : 128, false);
							break;
					}
				}
				break;
			case 12:
				if(player.getFrame()==8){
					this.showTile(2);
					this.showTile(3);
					this.endTurn(true);
					switchMenuPage(177, false);

				}
				break;
			case 13:
				if(player.getFrame()>=16&&player.getFrame()<=22){
					// Frames 16 to 22 each move the player 8 pixels in -x, 56 in total if every
					// frame is seen once.
					player.x-=8;
				}
				if(player.getFrame()==28+8){
					endTurn(true);
				}
				break;
			case 14:
				if (player.getFrame() == 14) {
					this.applyTileState(6, 0);
					this.endTurn(true);
					this.showDialog(msgSwitchFixed);
					Level.scene.setCell(6, 0, 24, 0);
				}
				break;
			case 22:
				if (player.state == 9) {
					this.updateSlotState(0, false);
				}
				break;
			case 20:
				// Frame 1 lifts the player 23 pixels and frees the camera onto its previous
				// position. Frame 4 puts the player back and locks the camera.
				switch (this.player.getFrame() - 1) {
					case 0:
						this.cameraLocked = false;
						this.targetX = player.x;
						this.targetY = player.y;
						this.player.y -= 23;
						break;
					case 3:
						cameraLocked = true;
						player.y += 23;
						break;
				}
				// The player moves 5 pixels per tick against its facing: +x when facing 2, -x
				// otherwise. This is the reverse of the step methods.
				this.player.x += (5 * (this.player.getDirection() == 2 ? 1 : -1));

				break;
			case 30:
				this.player.x += 20;
				if (Level.scene.toScreenX(player.x) >= 230 ) {

					// This clamps the player to screen x 230 by subtracting the overshoot; for
					// example, a screen x of 245 pulls x back by 15.
					this.player.x=player.x-(Level.scene.toScreenX(player.x)-230);
					this.player.setAction(2, 0);
					updateSlotState(0, false);
					this.flagReady=true;
				}
				break;
			case 32:
				if (player.getFrame() == 1) {
					this.cameraLocked = false;
					this.targetX = player.x + 80;
					this.targetY = player.y + 0;
				}
				if (player.getFrame() == 1 + 10) {
					this.showTile(56);
					this.fillTile(3, 8, 2);
					this.fillTile(3, 9, 2);
					this.fillTile(3, 10, 2);
					this.fillTile(3, 11, 2);

				}
				if (player.getFrame() == 1 + 19) {
					this.player.setAction(2, 0);
					this.cameraLocked = true;
					this.endTurn(true);

				}
				break;
			case 38:
				if (this.player.getFrame() - 1 > 13) {
					this.drawTile(14, 5, 0);
				}
				// This ends once frame - 1 reaches 25, that is, at frame 26.
				if (this.player.getFrame() - 1 >= 17 + 8) {
					this.endTurn(true);
					this.hideTile(14);
					this.selectTarget(0, 38 - 1);

				}
				break;
			case 39:
				this.player.x += 5;
				// The player moves 5 pixels per tick, then on reaching 605 jumps to the fixed spot
				// 642, 97.
				if (this.player.x >= 605) {
					this.endTurn(true);
					this.player.x = 642;
					this.player.y = 97;
					this.player.setAction(2, 0);
				}
				break;
			case 40:
				if (player.getFrame() == 5) {
					Level.scene.moveObject(eventCode >> 16, 0, 10);
				}
				if (player.getFrame()==8) {
					Level.scene.moveObject(eventCode >> 16, 0,-10);
				}
				if (player.getFrame()>=8) {
					player.setAction(41, player.getDirection());
					int zone = eventCode >> 16, flag = (eventCode>> 6) & 0x3FF;
					int del = 0;
					switch (flag) {
						case 19:
							del = Level.scene.getObjectState(zone);
							Level.scene.setObjectState(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 129 : 130, false);
							break;
					}
				}
				break;
			case 47:
				if (player.getFrame() == 6) {
					int dir = player.getDirection() == 0 ? 1 : (-1);
					// The object spawns 15 pixels ahead of the player along its facing (+x for
					// direction 0) and 24 pixels up.
					spawnObject(6, player.getDirection(), player.x + (15 * dir), player.y - 24);
				}
				break;
			case 49:
				if (player.getFrame() >= 5 + 5) {
					if (!enemies[1].finished && enemies[1].getAction() != 100+10) {
						// Turns enemy 1 toward the player: direction 2 when its x is greater,
						// otherwise 0. The action check keeps action 110 from restarting every
						// tick.
						enemies[1].setAction(110,enemies[1].x > player.x ? 0x2:0x0);
					}
				}
				if (!enemies[1].finished) {
					this.cameraLocked = false;
					this.targetX = enemies[1].x;
					this.targetY = enemies[1].y + player.getHeight();
				} else {
					// flashTimer starts at -1, so the camera relocks on the 11th tick after enemy
					// 1 finishes, and the timer is reset for the next time.
					this.flashTimer++;
					if (this.flashTimer >= 10) {
						this.cameraLocked = true;
						this.player.setAction(2, player.getDirection());
						this.flashTimer = -1;
					}
				}
				break;
		}
	}

}
