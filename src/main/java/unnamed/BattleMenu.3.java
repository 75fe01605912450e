package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleMenu {
   public static int currentStage = -1;
   private int flowState = 0;
   private static int frameCounter = 0;
   GameMain assets;
   private int flashTimer = -1;
   private int animFrame2 = 0;
   private String message = "";
   public Animator animator;
   public static int animTick = 0;
   private int animFrame = 0;
   private int baseX;
   private int baseY;
   private int drawFrame = 0;
   private boolean fading = false;
   private int fadeHeight = 0;
   private int fadeStep = 1;
   public static String statusText = "";
   Level world;
   private TextScreen menu;
   public static String[] chapterNames = { "初章", "二章", "三章", "四章", "五章", "六章" };
   public static String msgGotTreasure = "获得法宝 ";
   public static String pausedMessage = "游戏暂停中";
   public static String lockedTreasureText = "尚未获得的法宝";
   public static String collectRateLabel = "收集率:";
   public static String soundOnLabel = "开启声音";
   public static String gameFailedMessage = "游戏失败，是否原地复活？";
   public int cursorX = 0;
   private int eventCode = 0;
   public int coins = 0;
   private int targetX = 0;
   private int targetY = 1;
   public AnimatedSprite2[] enemies;
   private Actor[] actors;
   public Actor player;
   public int[] atkValues;
   public int[] durations;
   public boolean dirty = false;
   public static int chapter = 1;
   public static boolean debugMode = false;
   public static boolean cameraLocked = true;
   public static boolean autoSave = true;

   public void updateHero() {
       switch (actors[1].getState()) {
            case 4:
                switch (actors[1].getSubState()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        int step = 0;
                        // Steps of 2 while below 13 run 7 times (0, 2, ... 12), so the actor rises
                        // at most 14 px. On a collision the last 2 px are undone, leaving it just
                        // clear of the blocking tile.
                        while (step < 13) {
                            actors[1].y -= 2;
                            if (world.map.checkCollision(actors[1].x, actors[1].y, actors[1].getWidth(), actors[1].getHeight(), true)) {
                                actors[1].y += 2;
                                break;
                            }
                            step += 2;
                        }
                        world.resetLevel();
                        break;
                    default:
                        world.resetLevel();
                        if (world.canMove(actors[1].getId(), actors[1].x, actors[1].y, 2)) {
                            world.blocked = false;
                            actors[1].finished = true;
                            actors[1].setAction(2, actors[1].getId());
                            world.tryStep();
                        } else if (player.stock != 0 || world.blocked || !world.tryStep()) {
                            actors[1].y += 14;
                        }
                        break;
                }
                updateSlotState(1, false);
                break;
            case 7:
                if (world.canMove(actors[1].getId(), actors[1].x, actors[1].y, 1)) {
                    world.blocked = false;
                    actors[1].setAction(2, actors[1].getId());
                    world.tryStep();
                } else {
                    actors[1].y += 13;
                }
                updateSlotState(1, false);
                break;
            case 8:
                if (world.canAct(actors[1].frame)) actors[1].setAction(2, actors[1].getId());
                break;
            case 9:
                if (player.getSubState() >= 8) {
                    player.setAction(2, player.getId());
                    // eventCode packs an action in bits 6 to 15 and a map object id from bit 16
                    // up; the low 6 bits are not read here. Example: (5 << 16) | (3 << 6) = 327872
                    // gives action 3 on object 5. The initial 0 decodes to action 0, which falls
                    // to default and does nothing.
                    int action = (eventCode >> 6) & 0x3FF;
                    int actorId = eventCode >> 16;
                    switch (action) {
                        default:
                            break;
                        case 3:
                            int flag = world.map.getFlag(actorId);
                            // The turn id is chosen from the flag value before the toggle, so a
                            // flag at 0 becomes 1 and starts the first id of the pair.
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 49 : 50, false);
                            break;
                    }
                }
                break;
            case 10:
                // The object moves +7 at substate 5 and -7 at substate 8, so it ends where it
                // started before the action below fires.
                if (player.getSubState() == 5) world.map.moveBy(eventCode >> 16, 0, 7);
                if (player.getSubState() == 8) world.map.moveBy(eventCode >> 16, 0, -7);
                if (player.getSubState() >= 8) {
                    player.setAction(2, player.getId());
                    int action = (eventCode >> 6) & 0x3FF;
                    int actorId = eventCode >> 16;
                    switch (action) {
                        default:
                            break;
                        case 3: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 52 : 53, false);
                            break;
                        }
                        case 4: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 59 : 60, false);
                            break;
                        }
                        case 5: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 61 : 62, false);
                            break;
                        }
                        case 10: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 94 : 95, false);
                            break;
                        }
                        case 11: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 96 : 97, false);
                            break;
                        }
                        case 12: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 98 : 99, false);
                            break;
                        }
                        case 13: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 107 : 108, false);
                            break;
                        }
                        case 14: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 109 : 110, false);
                            break;
                        }
                        case 15: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 111 : 112, false);
                            break;
                        }
                        case 16: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 114 : 115, false);
                            break;
                        }
                    }
                }
                break;
            case 22:
                updateSlotState(1, false);
                break;
            case 23:
                if (player.y <= 95) {
                    player.x = 446;
                    // The new y of 100 is above the 95 threshold, so this branch does not fire
                    // again on the next tick.
                    player.y = 100;
                    endTurn(true);
                    updateSlotState(1, false);
                }
                break;
            case 24:
                cameraLocked = false;
                targetX = player.x - 54;
                targetY = player.y - 13 + (player.getSubState() - 1) * 5;
                // The offset grows 5 per substate and reaches 100 at substate 21, when the tile is
                // hidden and the next target chosen. Before that only the camera target moves.
                if ((player.getSubState() - 1) * 5 < 100) break;
                hideTile(1);
                selectTarget(0, 26);
                break;
            case 25:
                if (player.getSubState() == 4) {
                    hideTile(eventCode >> 16);
                    // The HUD stays hidden from substate 4 on and is shown again only by action 1.
                    // Any other action leaves hideHud true.
                    world.hideHud = true;
                }
                if (player.getSubState() >= 8) {
                    player.setAction(2, player.getId());
                    int action = (eventCode >> 6) & 0x3FF;
                    int actorId = eventCode >> 16;
                    showTile(actorId);
                    switch (action) {
                        default:
                            break;
                        case 1:
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            world.hideHud = false;
                            break;
                    }
                }
                break;
            case 26:
                // Id 0 places the spawn 25 px toward +x; any other id mirrors it to -x. Example: x
                // = 100 gives 125 for id 0 and 75 otherwise.
                if (player.getSubState() == 5) spawnObject(2, player.getId(), player.x + ((player.getId() == 0) ? 1 : -1) * 25, player.y);
                break;
            case 27:
            case 28:
                // cameraX + 176 is the right edge of the 176 px wide view. Once it reaches the map
                // limit the actor runs at 10 px per tick instead of 2, and it leaves once it is 14
                // px past the limit.
                player.x = player.x + ((world.cameraX + 176 >= world.map.getLimitX()) ? 10 : 2);
                if (player.x > world.map.getLimitX() + 14) {
                    if (world.lives >= 3) beginTurn(64, true);
                    else showDialog(1);
                }
                break;
            case 36:
                if (player.getSubState() == 1) player.y -= 40;
                break;
            case 40:
                if (player.getSubState() == 5) world.map.moveBy(eventCode >> 16, 0, 7);
                if (player.getSubState() == 8) world.map.moveBy(eventCode >> 16, 0, -7);
                if (player.getSubState() >= 8) {
                    player.setAction(41, player.getId());
                    int action = (eventCode >> 6) & 0x3FF;
                    int actorId = eventCode >> 16;
                    switch (action) {
                        default:
                            break;
                        case 20: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 143 : 144, false);
                            break;
                        }
                        case 21: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 145 : 146, false);
                            break;
                        }
                        case 22: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 147 : 148, false);
                            break;
                        }
                        case 23: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 149 : 150, false);
                            break;
                        }
                        case 24: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 151 : 152, false);
                            break;
                        }
                        case 25: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 153 : 154, false);
                            break;
                        }
                        case 26: {
                            int flag = world.map.getFlag(actorId);
                            world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 155 : 156, false);
                            break;
                        }
                    }
                }
                break;
            case 43:
                if (player.getSubState() == 64) world.map.moveBy(1, 0, 8);
                if (player.getSubState() == 68 && player.getSubState() == 68) {
                    int actorId = 1;
                    int flag = world.map.getFlag(actorId);
                    world.map.setFlag(actorId, flag == 0 ? 1 : 0);
                    player.setAction(41, 2);
                    beginTurn(flag == 0 ? 149 : 150, false);
                }
                break;
            case 44:
                // Each branch returns instead of breaking, and nothing follows the outer switch,
                // so the effect is the same.
                switch (player.getSubState()) {
                    default:
                       return;
                    case 4:
                        world.map.addTile(1, 0, 105, 0);
                        world.map.moveBy(1, -2, 0);
                       return;
                    case 8:
                        world.map.addTile(1, 0, 106, 0);
                        world.map.moveBy(1, -9, 0);
                       return;
                    case 12:
                       beginTurn(165, true);
                       return;
                }
            case 45:
                if (player.getSubState() / 2 < 10) break;
                switch (player.getSubState()) {
                    default:
                        break;
                    case 33:
                        world.map.addTile(2, 2, 21, 0);
                        world.map.moveBy(2, -3, 30);
                        break;
                    case 40:
                        endTurn(true);
                        player.setAction(41, 0);
                        beginTurn(170, false);
                        break;
                }
                break;
            case 47:
                if (player.getSubState() == 8) spawnObject(6, player.getId(), player.x + ((player.getId() == 0) ? 1 : -1) * 45, player.y - 17);
                break;
            case 48:
                // Only substates 5, 8 and 11 pass, so one pass through the action spawns three
                // objects.
                if (player.getSubState() != 5 && player.getSubState() != 8 && player.getSubState() != 11) break;
                spawnObject(5, player.getId(), player.x + ((player.getId() == 0) ? 1 : -1) * 30, player.y - 15);
                break;
            default:
                break;
        }
    }

    /**
     * Every id, including 1, shows the failure prompt.
     */
    public void showDialog(int id) {
       switch (id) {
          default:
             showDialogAlt(gameFailedMessage);
             return;
       }
    }

    /**
     * The battle state is torn down and the display flushed before the next scene is requested.
     * sellMode 0 goes to scene 3 and any other value goes to scene 14.
     */
    public void gotoMenu() {
       resetGame();
       Display.flush();
       if (GameMain.sellMode == 0) {
          GameMain.requestScene(3);
       } else {
          GameMain.requestScene(14);
       }
    }

    public void resetGame() {
       // The map and the menu are released once and then nulled, so a second reset skips them
       // instead of releasing them again.
       if (world.map != null) {
          world.map.release();
          world.map = null;
       }

       SpriteGroup.binB.resetCache();
       SpriteGroup.binA.resetCache();
       GameMain.rawImages.resetCache();
       GameMain.smallImages.resetCache();
       MapObject.releaseSheets();
       clearStats();
       clearAllEffects();
       clearFlags();
       clearSprites();
       clearActors();
       if (menu != null) {
          menu.release();
          menu = null;
       }

       // State 18 is set and applied only after every cache and list is cleared.
       resetBattleState();
       setNextState(18);
       updateState();
    }

    private void drawOverlay(Graphics graphics) {
       assets.drawNewGameScene(graphics);
    }

    public void paint(Graphics graphics) {
        switch (currentStage) {
            case 1:
                drawStageIntro(graphics);
                break;
            case 2:
                drawGame();
                break;
            // This stage advances the fade and world state without drawing anything here.
            case 3:
                updateFade();
                world.update();
                break;
            case 4:
                drawScrollingText(graphics);
                break;
            case 5:
                drawWinScreen(graphics);
                break;
            case 6:
                drawLoseScreen(graphics);
                break;
            case 7:
                drawWipeTransition(graphics);
                break;
            case 8:
                drawChoiceMenu(graphics);
                break;
            case 9:
                drawGame();
                drawBurstEffect(graphics);
                break;
            case 19:
                drawGame();
                drawOverlay(graphics);
                break;
            default:
                break;
        }

        // A second pass draws an overlay chosen by frameCounter on top of the stage drawn above.
        switch (frameCounter) {
            case 0:
                if (message != "") {
                    assets.drawTabBand(Display.graphics, 50, 153);
                    Display.graphics.setColor(13369335);
                    // Anchor 17 is TOP | HCENTER, so the text is centred on x = 88, half of the
                    // 176 px width.
                    Display.graphics.drawString(message, 88, 101, 17);
                    ++animFrame;
                    // animFrame counts 1 to 21, so a message stays up for 21 paints and is then
                    // cleared.
                    if (animFrame > 20) {
                        animFrame = 0;
                        message = "";
                    }
                }
                break;
            case 1:
                switch (Display.lastKey) {
                    case -7:
                        finishTurn();
                        break;
                    default:
                        break;
                }

                GameMain.noop();
                menu.render();
                GameMain.smallImages.getImage(16);
                // animFrame2 is advanced only in drawGame, so this blink freezes while only this
                // overlay runs.
                Display.drawSprite(GameMain.smallImages.image, 1, 212, animFrame2 / 4 % 2 == 0 ? 0 : 13, 0, 13, 8);
                drawFlashPanel();
                break;
            case 2:
                GameMain.noop();
                drawLevelPanel();
                break;
            default:
                break;
            case 7:
                GameMain.noop();
                drawListMenu();
                break;
            case 10:
            case 11:
                GameMain.noop();
                drawEffect(graphics);
                break;
            case 12:
                GameMain.noop();
                drawListMenu();
        }

    }

    private void drawFlashPanel() {
       GameMain.noopWithArgs(-7, 149, 200, 27, 20);
       // The image shows while animTick / 2 is even and blinks every 2 ticks. After animTick
       // reaches 22 it is held there: 22 / 2 = 11 is odd, so the image stays hidden until animTick
       // is reset.
       if (animTick / 2 % 2 == 0) {
          GameMain.smallImages.getImage(30);
          Display.graphics.drawImage(GameMain.smallImages.image, 149, 206, 20);
       }

       ++animTick;
       if (animTick / 2 >= 11) {
          animTick = 22;
       }

    }

    private void drawGame() {
       Display.clear(0);
       world.update();
       // Only flashTimer values 0, 2, 4, 6 and 8 draw, giving five blinks at world point (709,
       // 152).
       if (flashTimer > -1 && flashTimer < 10 && flashTimer % 2 == 0) {
          GameMain.smallImages.getImage(2);
          Display.graphics.drawImage(GameMain.smallImages.image, Level.toScreenX(709), Level.toScreenY(152), 20);
       }

       updatePlayers();
       reloadStage();
       tickEnemies();
       renderFrame();
       world.updateObjects();
       // Effects advance only while the world reports it is not ready.
       if (!world.isReady()) {
          world.updateEffects();
       }

       drawHud(Display.graphics);
       GameMain.smallImages.getImage(16);
       // The source x swaps between 0 and 13 every 4 frames. With the wrap at 20, frames 16 to 19
       // and 0 to 3 both use 0, so that frame holds for 8 ticks at the wrap.
       Display.drawSprite(GameMain.smallImages.image, 1, 209, animFrame2 / 4 % 2 == 0 ? 0 : 13, 0, 13, 8);
       ++animFrame2;
       if (animFrame2 >= 20) {
          animFrame2 = 0;
       }

       if (fading) {
          Display.graphics.setColor(0);
          int fade = fadeHeight;
          int maxFade = 40;
          // Chapters 1, 3, 5 and 103 allow bars 41 px tall; the fall-through to default is
          // harmless.
          switch (chapter) {
             case 1:
             case 3:
             case 5:
             case 103:
                maxFade = 41;
             default:
                break;
          }

          // fadeHeight keeps moving by fadeStep past either limit, so the drawn height is clamped
          // to 0..maxFade.
          if (fade > maxFade) {
             fade = maxFade;
          }

          if (fade < 0) {
             fade = 0;
          }

          Display.graphics.fillRect(0, 0, 176, fade);
          // 220 - fade places the second bar against the bottom of the 220 px tall screen.
          Display.graphics.fillRect(0, 220 - fade, 176, fade);
          fadeHeight += fadeStep;
          // Fading stops only once fadeHeight drops below -5, so fadeStep must turn negative for
          // the bars to go away. With the initial step of 1 they grow and then hold at maxFade.
          if (fadeHeight < -5) {
             fading = false;
          }
       }

    }

    public void drawEffect(Graphics graphics) {
       // Java division truncates toward zero, so drawFrame 0 also gives index 0. Frames 0 to 10
       // show images 6 to 10, two frames each except image 6, which gets three.
       if ((drawFrame - 1) / 2 >= 0 && (drawFrame - 1) / 2 <= 4) {
          GameMain.smallImages.getImage(6 + (drawFrame - 1) / 2);
          // Anchor 3 is HCENTER | VCENTER, so the image is centred on the base point.
          graphics.drawImage(GameMain.smallImages.image, Level.toScreenX(baseX), Level.toScreenY(baseY), 3);
       }

    }

    private void setMessage2(String text) {
       message = text;
       // Resetting the counter gives each new message the full 21 paints.
       animFrame = 0;
    }
}
