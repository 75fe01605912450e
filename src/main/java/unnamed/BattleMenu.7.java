package unnamed;

/**
 * Runs a stage: per-chapter stage setup, two enemy behaviours, stage events, camera and HUD.
 * Directions are 0 for +X and 2 for −X. Y grows downward, since a jump rises by subtracting from
 * posY.
 */
public class BattleMenu {
    public static int currentStage = -1;
    GameMain assets;
    public Animator animator;
    public static int animTick = 0;
    private boolean active = true;
    private int phase = -1;
    private boolean paused = false;
    /**
     * Picks the side of the camera offset while paused: 0 or 1.
     */
    private int modeFlag = 0;
    public Hud hud;
    private boolean hasPending = false;
    /**
     * Holds player hp from the last setPhase call.
     */
    private int savedCount = 0;
    /**
     * Holds coins from the last setPhase call.
     */
    private int savedState = 0;
    private boolean confirmVisible = false;
    public static String statusText = "";
    Level world;
    public static String[] chapterNames = {"\u521d\u7ae0", "\u4e8c\u7ae0", "\u4e09\u7ae0", "\u56db\u7ae0", "\u4e94\u7ae0", "\u516d\u7ae0"};
    public static String msgSwitchFixed = "\u5f00\u5173\u4fee\u597d\u4e86\uff01";
    public static String weaponFoundText = "\u83b7\u5f97\u6b66\u5668  ";
    public static String itemFoundText = "\u83b7\u5f97\u9053\u5177 ";
    public static String msgGotTreasure = "\u83b7\u5f97\u6cd5\u5b9d ";
    public static String pausedMessage = "\u6e38\u620f\u6682\u505c\u4e2d";
    public static String noLabel = "\u5426";
    public static String soundLabel = "\u97f3  \u6548    <\u5f00>";
    public static String collectRateLabel = "\u6536\u96c6\u7387:";
    private int itemSlot = -1;
    public int coins = 0;
    private int playerCount = 2;
    private int activeSlot = 0;
    /**
     * Camera target, used only while cameraLocked is false.
     */
    private int targetX = 0;
    private int targetY = 1;
    private int lastTile = 0;
    private int stepY = 1;
    private int eventKind = -1;
    private int eventSlot = -1;
    private int maxEnemies = 0;
    private int spawnLimit = 0;
    public AnimatedSprite2[] enemies;
    private int[] spawnPoints;
    private int startX;
    private int startY;
    private int startDir;
    private static boolean leaderAlive = false;
    private static boolean allDefeated = false;
    private String pendingText = "";
    private Actor[] actors;
    public Actor player;
    public int[] hpValues;
    public int[] laneX;
    public int[] laneState;
    public static int chapter = 1;
    public static boolean musicOn = true;
    public static boolean bossDefeated = false;
    public static boolean cameraLocked = true;
    public static boolean battleEnded = true;
    public static boolean flagReady = true;
    public static boolean bonusPending = false;
    public static boolean autoSave = true;
    public static boolean cheatMode = false;

    private void stepEnemy(int i) {
        enemies[i].update();
        switch (enemies[i].getAction()) {
            case 107:
                // frame/2 >= 6 means frame 12 or later (11/2 = 5, 12/2 = 6). While the window
                // holds, the player is hurt on every call. The box is measured from the hit point,
                // not from posX/posY.
                if (enemies[i].getFrame() / 2 >= 6 && Math.abs(enemies[i].getHitX() - player.posX) <= 50 && Math.abs(enemies[i].getHitY() - player.posY) <= 30) {
                    player.hurt();
                }

                // Kind 7 lunges at frame 18: 50 px in its facing, with −50 when facing 2, unless
                // blocked. It then returns to 108. Other kinds keep the action. Both branches
                // return, so 107 never falls into 108.
                switch (enemies[i].kind) {
                    case 7:
                        if (enemies[i].getFrame() == 18) {
                            int step = enemies[i].getDirection() == 2 ? -50 : 50;
                            if (!Level.map.isBlocked(enemies[i].posX + step, enemies[i].posY, enemies[i].getWidth(), enemies[i].getHeight(), false)) {
                                enemies[i].posX += step;
                            }

                            enemies[i].setAction(108, enemies[i].getDirection());
                        }
                        return;
                    default:
                        return;
                }
            case 108:
                if (Math.abs(enemies[i].posY - player.posY) <= 35) {
                    if (Math.abs(enemies[i].posX - player.posX) <= 200 && Display.random(0, 100) > 10) {
                        // turn toward the player
                        int dir = player.posX > enemies[i].posX ? 0 : 2;
                        enemies[i].setAction(107, dir);
                    }
                } else if (Display.random(0, 100) > 90) {
                    if (enemies[i].posX < player.posX && enemies[i].getDirection() != 0) {
                        enemies[i].setAction(108, 2);
                    }

                    if (enemies[i].posX > player.posX && enemies[i].getDirection() != 2) {
                        enemies[i].setAction(108, 0);
                    }
                }
        }
    }

    private void stepEnemyChase(int i) {
        enemies[i].update();
        switch (enemies[i].getAction()) {
            case 103:
                // Lane dodging and the idle roll only happen within 10 px vertically of the
                // player. Otherwise it goes straight to the movement code.
                if (Math.abs(enemies[i].posY - player.posY) <= 10) {
                    // Scans all 10 lanes, so hpValues, laneX and laneState need at least 10
                    // entries. A negative hpValues entry skips its lane. A matching entry within
                    // 40 px turns this into a jump toward it.
                    for (int lane = 0; lane < 10; ++lane) {
                        if (hpValues[lane] >= 0) {
                            int dir = -1;
                            if (laneX[lane] <= enemies[i].posX && laneState[lane] == 0) {
                                dir = 2;
                            }

                            if (laneX[lane] > enemies[i].posX && laneState[lane] == 2) {
                                dir = 0;
                            }

                            if (dir != -1 && Math.abs(laneX[lane] - enemies[i].posX) <= 40) {
                                enemies[i].setAction(105, dir);
                                return;
                            }
                        }
                    }

                    if (Math.abs(player.posX - enemies[i].posX) <= 100 && Display.random(0, 100) >= 60) {
                        enemies[i].setAction(108, enemies[i].getDirection());
                        return;
                    }
                }

                if (this.world.canMoveForward(i)) {
                    if (enemies[i].getFrame() < 7) {
                        // Moves only on frames 0–6, at half speed. The sign is applied before
                        // dividing, and Java truncates toward zero: speed 5 gives −5/2 = −2 or 5/2
                        // = 2, so both directions move equally and odd speeds drop the half pixel.
                        enemies[i].posX += (enemies[i].getDirection() == 2 ? -1 : 1) * enemies[i].speed / 2;
                    }

                    enemies[i].terrain = Level.map.getTerrain(enemies[i].posX, enemies[i].posY);
                } else if (Display.random(0, 10) >= 8) {
                    enemies[i].setAction(108, enemies[i].getDirection());
                } else if (this.world.canJump(i)) {
                    enemies[i].setAction(105, enemies[i].getDirection());
                }
                break;
            case 105:
                // Frames are shifted by one. Frames 1–3 move sideways by full speed and rise.
                // Frames 4–5 only rise. Frame 0 and frames 6 and up take the falling branch. Each
                // rising frame lifts by verticalSpeed + 5: with verticalSpeed 4 that is 9 px, or
                // 45 px over frames 1–5.
                switch (enemies[i].getFrame() - 1) {
                    case 0:
                    case 1:
                    case 2:
                        int step = (enemies[i].getDirection() == 2 ? -1 : 1) * enemies[i].speed;
                        if (!Level.map.isBlocked(enemies[i].posX + step, enemies[i].posY, enemies[i].getWidth(), enemies[i].getHeight(), false)) {
                            enemies[i].posX += step;
                        }

                        enemies[i].terrain = Level.map.getTerrain(enemies[i].posX, enemies[i].posY);
                        break;
                    case 3:
                    case 4:
                        break;
                    default:
                        // falling part of the jump
                        if (this.world.hasLanded(i)) {
                            enemies[i].setAction(108, enemies[i].getDirection());
                            enemies[i].terrain = Level.map.getTerrain(enemies[i].posX, enemies[i].posY);
                        } else {
                            enemies[i].posY += enemies[i].verticalSpeed;
                            enemies[i].terrain = Level.map.getTerrain(enemies[i].posX, enemies[i].posY);
                        }
                        return;
                }

                // rising part of the jump
                enemies[i].posY -= enemies[i].verticalSpeed + 5;
                break;
            case 106:
                switch (enemies[i].getFrame() - 1) {
                    case 0:
                    case 2:
                    case 4:
                        // Knockback pushes against the facing, so an enemy facing 2 moves +10. It
                        // is applied on frames 1, 3 and 5, up to 30 px in all. Unlike walking,
                        // this passes true to isBlocked.
                        int knockback = (enemies[i].getDirection() == 2 ? 1 : -1) * 10;
                        if (!Level.map.isBlocked(enemies[i].posX + knockback, enemies[i].posY, enemies[i].getWidth(), enemies[i].getHeight(), true)) {
                            enemies[i].posX += knockback;
                        }

                        enemies[i].terrain = Level.map.getTerrain(enemies[i].posX, enemies[i].posY);
                }
                break;
            case 107:
                // No vertical test. The player is hurt on every call from frame 2 on while 10–110
                // px in front, whatever the height.
                if (enemies[i].getFrame() >= 2) {
                    if (enemies[i].getDirection() == 2) {
                        if (player.posX >= enemies[i].posX - 110 && player.posX <= enemies[i].posX - 10) {
                            player.hurt();
                        }
                    } else if (player.posX <= enemies[i].posX + 110 && player.posX >= enemies[i].posX + 10) {
                        player.hurt();
                    }
                }
            // Case 107 has no break and falls into default, which only breaks.
            default:
                break;
            case 108:
                if (Math.abs(enemies[i].posY - player.posY) <= 10) {
                    // Exactly 100 px lands here, not in the ranged branch below. Both branches
                    // return whether or not the roll succeeds.
                    if (Math.abs(enemies[i].posX - player.posX) <= 100 && Math.abs(enemies[i].posX - player.posX) >= 15) {
                        if (Display.random(0, 100) > 90) {
                            int dir = player.posX > enemies[i].posX ? 0 : 2;
                            enemies[i].setAction(107, dir);
                        }

                        return;
                    }

                    if (Math.abs(enemies[i].posX - player.posX) >= 100) {
                        // With sellMode 0 the roll must exceed 95, otherwise 90, so the ranged
                        // action 109 is rarer in mode 0.
                        if (Display.random(0, 100) > (GameMain.sellMode == 0 ? 95 : 90)) {
                            int dir = player.posX > enemies[i].posX ? 0 : 2;
                            enemies[i].setAction(109, dir);
                        }

                        return;
                    }

                    // Every branch above returns unless the player is under 15 px away
                    // horizontally, so the lane scan and walk roll below only run at that close
                    // range.
                    for (int lane = 0; lane < 10; ++lane) {
                        if (hpValues[lane] >= 0) {
                            int dir = -1;
                            if (laneX[lane] <= enemies[i].posX && laneState[lane] == 0) {
                                dir = 2;
                            }

                            if (laneX[lane] > enemies[i].posX && laneState[lane] == 2) {
                                dir = 0;
                            }

                            if (dir != -1 && Math.abs(laneX[lane] - enemies[i].posX) <= 20) {
                                enemies[i].setAction(105, dir);
                                return;
                            }
                        }
                    }

                    if (Display.random(0, 100) >= 90) {
                        int dir = player.posX > enemies[i].posX ? 0 : 2;
                        if (Math.abs(enemies[i].posX - player.posX) < 15) {
                            dir = Display.random(0, 1) == 0 ? 0 : 2;
                        }

                        enemies[i].setAction(103, dir);
                        if (this.world.canMoveForward(i)) {
                            enemies[i].setAction(103, enemies[i].getDirection());
                        } else {
                            enemies[i].setAction(103, enemies[i].getDirection() == 2 ? 0 : 2);
                        }

                        return;
                    }
                }

                // Also reached on the same row when the walk roll above fails. On a roll of 95 or
                // more it picks a random facing and starts walking, turning back when it cannot
                // move forward.
                if (Display.random(0, 100) >= 95) {
                    enemies[i].setAction(108, Display.random(0, 1) == 0 ? 2 : 0);
                    if (this.world.canMoveForward(i)) {
                        enemies[i].setAction(103, enemies[i].getDirection());
                    } else {
                        enemies[i].setAction(103, enemies[i].getDirection() == 2 ? 0 : 2);
                    }
                }
                break;
            case 109:
                if (enemies[i].getFrame() == 16) {
                    int sign = enemies[i].getDirection() == 2 ? -1 : 1;
                    // The effect appears 75 px ahead in the facing and 28 px above posY, on frame
                    // 16 only.
                    this.spawnEffect(2, enemies[i].getDirection(), enemies[i].posX + sign * 75, enemies[i].posY - 28);
                }
        }

    }

    private void checkDefeat() {
        this.world.updateActors();
        // Checked after updateActors, so any hp at or below zero, negative included, opens dialog
        // 0.
        if (this.player.hp <= 0) {
            this.showDialog(0);
        }

    }

    /**
     * Chapter 1 has no events here. Each check repeats on every call while its condition holds.
     */
    public void checkEvents() {
        switch (chapter) {
            case 0:
                switch (Level.map.area) {
                    case 6:
                        if (allDefeated) {
                            GameFlags.flags[4] = 1;
                            Level.map.activate(0, true);
                        }
                        break;
                    case 8:
                        if (allDefeated) {
                            GameFlags.flags[5] = 1;
                            Level.map.activate(0, true);
                        }
                        break;
                    case 9:
                        if (leaderAlive) {
                            this.clearSprites();
                            this.active = false;
                            this.switchMenuPage(99 + 80, false);
                        }
                        break;
                }
                break;
            case 2:
                switch (Level.map.area) {
                    case 8:
                        if (leaderAlive) {
                            this.clearSprites();
                            this.active = false;
                            this.switchMenuPage(99 + 81, false);
                        }
                        break;
                    case 10:
                        if (leaderAlive) {
                            this.clearSprites();
                            this.active = false;
                            this.switchMenuPage(99 + 82, false);
                        }
                        break;
                }
                break;
            case 3:
                switch (Level.map.area) {
                    case 8:
                        if (allDefeated) {
                            this.clearSprites();
                            this.active = false;
                            GameFlags.flags[34] = 1;
                            Level.map.activate(0, true);
                        }
                }
                break;
            case 4:
                switch (Level.map.area) {
                    case 9:
                        // Only slots 1–3 are tested, so enemies needs at least 4 entries. Slot 0
                        // does not count.
                        if (this.enemies != null && this.enemies[1].defeated && this.enemies[2].defeated && this.enemies[3].defeated) {
                            this.clearSprites();
                            this.active = false;
                            GameFlags.flags[42] = 1;
                            Level.map.activate(0, true);
                            this.selectTargetWithIndex(2, 15, -1);
                        }
                }
                break;
            case 5:
                switch (Level.map.area) {
                    case 7:
                        // Unlike the other events, this unpauses and resets the world rather than
                        // clearing sprites and deactivating.
                        if (this.enemies != null && this.enemies[1].defeated && this.enemies[2].defeated) {
                            this.paused = false;
                            this.world.reset();
                            GameFlags.flags[49] = 1;
                            this.showTile(0);
                            this.enableRedraw();
                        }
                }
        }

    }

    /**
     * Every stage first resets sprites, world, stats and flags. setPhase(0) then snapshots player
     * hp and coins, so player must already exist. The chapter switch then applies stage-specific
     * settings.
     */
    public void setupStage(int i) {
        this.clearSprites();
        this.world.clear();
        this.initStats();
        this.initGrowth();
        // Set by every case that calls prepareSprites itself, so it runs once. addSprite calls
        // always come after prepareSprites.
        boolean spawned = false;
        this.active = true;
        SpriteGroup2.tileset = 0;
        this.world.reset();
        Level.timer = 0;
        this.paused = false;
        this.confirmVisible = false;
        autoSave = true;
        cheatMode = false;
        this.setPhase(0);
        switch (chapter) {
            case 0:
                cameraLocked = true;
                switch (i) {
                    case 5:
                        this.releaseSlot(5);
                        break;
                    case 6:
                        MapObject.tileSheetC.reset();
                        this.maxEnemies = 2;
                        this.spawnLimit = 2;
                        // spawnPoints needs at least four entries.
                        this.spawnPoints[0] = 690;
                        this.spawnPoints[1] = 495;
                        this.spawnPoints[2] = 543;
                        this.spawnPoints[3] = 538;
                        this.eventKind = 1;
                        this.eventSlot = -1;
                        GameFlags.flags[4] = 0;
                        this.switchMenuPage(182, false);
                        break;
                    case 7:
                        this.maxEnemies = 2;
                        this.spawnLimit = 2;
                        this.spawnPoints[0] = 515;
                        this.spawnPoints[1] = 715;
                        this.spawnPoints[2] = 515;
                        this.spawnPoints[3] = 715;
                        this.eventKind = 1;
                        this.eventSlot = -1;
                        break;
                    case 8:
                        this.maxEnemies = 2;
                        this.spawnLimit = 2;
                        this.spawnPoints[0] = 293;
                        this.spawnPoints[1] = 715;
                        this.spawnPoints[2] = 387;
                        this.spawnPoints[3] = 715;
                        this.eventKind = 1;
                        this.eventSlot = -1;
                        break;
                    case 9:
                        // These stages use maxEnemies −1 with a fixed start position. With paused
                        // true, updateCamera uses the modeFlag offset rather than centering.
                        this.maxEnemies = -1;
                        this.spawnLimit = 1;
                        this.spawnPoints[0] = 242;
                        this.spawnPoints[1] = 617;
                        this.spawnPoints[2] = 242;
                        this.spawnPoints[3] = 617;
                        this.eventKind = 1;
                        this.eventSlot = 0;
                        this.startX = 31;
                        this.startY = 716;
                        this.startDir = 0;
                        this.paused = true;
                        this.world.setCameraBounds(0, 270, 565, 739);
                        this.modeFlag = 0;
                        this.setPhase(0);
                        this.switchMenuPage(99 + 84, true);
                }
                break;
            case 1:
                SpriteGroup2.tileset = 1;
                cameraLocked = true;
                switch (i) {
                    case 4:
                        this.switchMenuPage(51, false);
                        break;
                    case 5:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 1, 42, 578, 0);
                        break;
                    case 6:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 2, 222, 683, 2);
                        break;
                    case 7:
                        this.world.selectedIndex = -1;
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 2, 557, 698, 2);
                        this.addSprite(2, 1, 575, 781, 2);
                }
                break;
            case 2:
                SpriteGroup2.tileset = 2;
                cameraLocked = true;
                switch (i) {
                    case 2:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 1, 697, 212, 2);
                        break;
                    case 3:
                        this.releaseSlot(8);
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 1, 733, 344, 2);
                        this.addSprite(2, 1, 568, 439, 0);
                        break;
                    case 4:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 2, 400, 349, 2);
                        this.addSprite(2, 1, 405, 447, 0);
                        break;
                    case 5:
                        battleEnded = false;
                        this.markDone(12);
                        break;
                    case 6:
                        this.releaseSlot(12);
                        // Undoes chapter 2 stage 5: re-ends the battle, unlocks the player and
                        // clears 12 again.
                        battleEnded = true;
                        this.player.locked = false;
                        this.clearDone(12);
                        break;
                    case 7:
                        this.releaseSlot(12);
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 2, 632, 596, 2);
                        break;
                    case 8:
                        this.releaseSlot(9);
                        this.maxEnemies = -1;
                        this.spawnLimit = 0;
                        this.spawnPoints[0] = 0;
                        this.spawnPoints[1] = 0;
                        this.spawnPoints[2] = 0;
                        this.spawnPoints[3] = 0;
                        this.eventKind = -1;
                        this.eventSlot = 2;
                        this.startX = 577;
                        this.startY = 810;
                        this.startDir = 0;
                        this.paused = true;
                        this.world.setCameraBounds(494, 764, 629, 835);
                        this.modeFlag = 0;
                        this.setPhase(0);
                        this.switchMenuPage(99 + 85, false);
                        break;
                    case 9:
                        GameFlags.flags[20] = 1;
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 2, 320, 731, 0);
                        break;
                    case 10:
                        this.maxEnemies = -1;
                        this.spawnLimit = 0;
                        this.spawnPoints[0] = 0;
                        this.spawnPoints[1] = 0;
                        this.spawnPoints[2] = 0;
                        this.spawnPoints[3] = 0;
                        this.eventKind = -1;
                        this.eventSlot = 1;
                        this.startX = 78;
                        this.startY = 811;
                        this.startDir = 0;
                        GameFlags.flags[21] = 0;
                        this.world.setCameraBounds(0, 270, 629, 835);
                        this.modeFlag = 0;
                        this.paused = true;
                        this.setPhase(0);
                        this.switchMenuPage(99 + 86, false);
                }
                break;
            case 3:
                cameraLocked = true;
                switch (i) {
                    case 2:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 2, 58, 517, 0);
                        this.addSprite(2, 2, 239, 582, 2);
                        break;
                    case 3:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 2, 491, 511, 2);
                        break;
                    case 4:
                        battleEnded = true;
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 2, 64, 718, 0);
                        break;
                    default:
                        break;
                    case 6:
                        this.player.setAction(2, 0);
                        this.lastTile = 6;
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 1, 666, 580, 0);
                        break;
                    case 8:
                        this.maxEnemies = 9;
                        this.spawnLimit = 3;
                        this.spawnPoints[0] = 413;
                        this.spawnPoints[1] = 100;
                        this.spawnPoints[2] = 413;
                        this.spawnPoints[3] = 100;
                        this.eventKind = 1;
                        this.eventSlot = -1;
                        GameFlags.flags[34] = 0;
                }
                break;
            case 4:
                cameraLocked = true;
                switch (i) {
                    case 3:
                        GameFlags.flags[38] = 0;
                        break;
                    case 4:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 673, 396, 2);
                        break;
                    case 5:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 516, 495, 0);
                        this.addSprite(2, 3, 552, 558, 0);
                        this.addSprite(3, 3, 435, 498, 0);
                        break;
                    case 6:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 204, 494, 0);
                        break;
                    case 7:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 74, 732, 2);
                        break;
                    default:
                        break;
                    case 9:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 626, 685, 2);
                        this.addSprite(2, 3, 585, 734, 2);
                        this.addSprite(3, 3, 662, 746, 2);
                }
                break;
            case 5:
                switch (i) {
                    case 0:
                        this.lastTile = 0;
                        break;
                    case 1:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 601, 206, 0);
                        break;
                    case 2:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 454, 300, 0);
                        break;
                    case 3:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 217, 296, 0);
                        this.addSprite(2, 3, 44, 408, 0);
                        break;
                    case 4:
                        this.initItemTable();
                        this.lastTile = 4;
                        break;
                    case 5:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 310, 839, 0);
                        break;
                    default:
                        break;
                    case 7:
                        this.prepareSprites();
                        spawned = true;
                        this.active = false;
                        this.addSprite(1, 3, 507, 806, 2);
                        this.addSprite(2, 3, 547, 937, 2);
                }

                cameraLocked = true;
                break;
            // Chapters 102 and 103 leave cameraLocked as it was. Chapters 3–5 keep tileset 0.
            case 102:
                this.world.scrollOffset = 0;
                this.setPhase(2);
                break;
            case 103:
                SpriteGroup2.tileset = 1;
                switch (i) {
                    default:
                        break;
                }
        }

        if (!spawned) {
            this.prepareSprites();
        }

    }

    /**
     * Phases 0–3 all show the confirm and store player hp in savedCount and coins in savedState.
     * Phase 2 also zeroes scrollOffset. Other values only set phase.
     */
    private void setPhase(int i) {
        this.phase = i;
        switch (this.phase) {
            case 0:
                this.confirmVisible = true;
                this.savedCount = this.player.hp;
                this.savedState = this.coins;
                break;
            case 1:
                this.confirmVisible = true;
                this.savedCount = this.player.hp;
                this.savedState = this.coins;
                break;
            case 2:
                this.confirmVisible = true;
                this.savedCount = this.player.hp;
                this.savedState = this.coins;
                this.world.scrollOffset = 0;
                break;
            case 3:
                this.confirmVisible = true;
                this.savedCount = this.player.hp;
                this.savedState = this.coins;
        }

    }

    public void onMenuAction(int i) {
        // Input is unblocked for every action, even values that match no case.
        Level.inputBlocked = false;
        switch (i) {
            case 0:
                this.switchMenuPage(0, false);
                this.itemSlot = -1;
                break;
            case 1:
                this.switchMenuPage(41, false);
                this.itemSlot = -1;
                break;
            case 2:
                this.switchMenuPage(67, false);
                this.itemSlot = -1;
                break;
            case 3:
                Actor.mode = 0;
                this.switchMenuPage(93, false);
                this.itemSlot = -1;
                break;
            case 4:
                Actor.mode = 1;
                this.switchMenuPage(122, false);
                this.itemSlot = -1;
                break;
            case 5:
                Actor.mode = 1;
                this.switchMenuPage(142, false);
                this.itemSlot = -1;
                break;
            // Values other than 0–5, 102 and 103 do nothing beyond unblocking input.
            default:
                switch (i) {
                    case 102:
                        Log.print("small 102");
                        this.switchMenuPage(65, true);
                        break;
                    case 103:
                        this.switchMenuPage(66, false);
                        Level.map.showText(this.pendingText);
                }
        }

    }

    /**
     * Arguments for chapters 0–5 form a chain. Second..first spans fifth values (65..75 is 11).
     * The third is the running total of earlier counts (0, 11, 23, 35, 45, 56), and the fourth is
     * 130 plus the third. Changing one set's count shifts every later set. 102 and 103 reuse
     * chapter 1's offsets.
     */
    private void addSpriteSet(int i) {
        switch (i) {
            case 0:
                this.world.loadSprites(75, 65, 0, 130, 11);
                break;
            case 1:
                this.world.loadSprites(87, 76, 11, 141, 12);
                break;
            case 2:
                this.world.loadSprites(99, 88, 23, 153, 12);
                break;
            case 3:
                this.world.loadSprites(109, 100, 35, 165, 10);
                break;
            case 4:
                this.world.loadSprites(120, 110, 45, 175, 11);
                break;
            case 5:
                this.world.loadSprites(129, 121, 56, 186, 9);
                break;
            case 102:
                this.world.loadSprites(86, 76, 11, 141, 12);
                break;
            case 103:
                this.world.loadSprites(87, 76, 11, 141, 12);
        }

    }

    /**
     * Called with the current chapter each time. When the camera is unlocked it follows
     * targetX/targetY instead of the player.
     */
    private void updateCamera() {
        this.world.setChapter(chapter);
        // Speed is 5 whichever slot is active.
        this.world.cameraSpeed = this.activeSlot == 0 ? 5 : 5;
        if (cameraLocked) {
            if (this.paused) {
                switch (this.modeFlag) {
                    case 0:
                        // Paused stages aim the camera 65 px to one side of the player: left for
                        // modeFlag 0, right for 1. Any other modeFlag leaves the camera still.
                        this.world.scrollCamera(this.player.posX - 65, this.player.posY - this.player.getHeight());
                        break;
                    case 1:
                        this.world.scrollCamera(this.player.posX + 65, this.player.posY - this.player.getHeight());
                }
            } else if (chapter == 102) {
                this.world.centerCamera(this.player.posX + 40, this.player.posY - this.player.getHeight());
            } else {
                this.world.centerCamera(this.player.posX, this.player.posY - this.player.getHeight());
            }
        } else {
            this.world.centerCamera(this.targetX, this.targetY - this.player.getHeight());
        }

    }

    /**
     * Both actors are stopped before chapter changes, so neither runs under the new chapter's
     * state.
     */
    private void switchChapter(int newChapter) {
        this.stopActor(0);
        this.stopActor(1);
        chapter = newChapter;
        this.setNextState(1);
    }

    private void onMapLoaded() {
        Log.print("\u5f53\u5730\u56fe\u52a0\u8f7d\u5b8c\u6bd5\u540e\uff0c\u5f00\u59cb\u6267\u884c\u8fd9\u90e8\u5206\u5185\u5bb9\uff0c\u4e3b\u8981\u662f\u521d\u59cb\u5316Role\uff0c\u8bbe\u7f6e\u5f53\u524d\u6d3b\u52a8\u7ec4\u5408\u7b49\u3002\u53ef\u6839\u636e\u4e0d\u540c\u5730\u56fe\u8bbe\u7f6e\u4e0d\u540c\u5185\u5bb9");
        // Viewport is 176 × 220.
        this.world.setViewport(0, 0, 176, 220);
        this.stepY = 0;
        this.world.setScrollStep(this.stepY);

        for (int index = 0; index < this.playerCount; ++index) {
            // Each of the first playerCount actors gets 24 × 45, so actors needs at least
            // playerCount entries.
            this.actors[index].setSize(index == 1 ? 24 : 24, 45);
        }

        this.showHudPage(0);
        // Unlocks the camera, so updateCamera follows targetX/targetY until a stage sets
        // cameraLocked again.
        cameraLocked = false;
    }

    /**
     * The Hud is created on first use and then reused. In this class it is created only here.
     */
    public void showHudPage(int page) {
        if (this.hud == null) {
            this.hud = new Hud(this, GameMain.rawImages);
        }

        this.hud.show(page);
    }

    /**
     * Switches to state 2 whether or not a Hud exists.
     */
    public void closeHud() {
        this.hasPending = false;
        if (this.hud != null) {
            this.hud.update();
        }

        this.setNextState(2);
    }

    /**
     * hud is not null-checked, so showHudPage must have run first.
     */
    public void updateHud() {
        this.hud.update();
    }

    /**
     * Same precondition as updateHud.
     */
    public void hideHud() {
        this.hud.hide();
    }
}
