package unnamed;

public class BattleMenu {
    /**
     * Starts at -1 so the first leaveState matches no case.
     */
    public static int currentStage = -1;
    private int lastEventCode = -1;
    private int animStep = 0;
    private int flowState = 0;
    private static int frameCounter = 0;
    GameMain assets;
    private TextList textList = null;
    private int subState = 0;
    private int sceneCounter = 0;
    private int cursorIndex = 0;
    private int cycleLength = 80;
    private int flashTimer = -1;
    private int animFrame2 = 0;
    private String message = "";
    private int blinkTimer = 0;
    private int lastResult = -1;
    public int countdown = 0;
    public Animator animator;
    private int scrollY = 200;
    private int scrollSpeed = 2;
    public static int animTick = 0;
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
    private int[] effectTypes;
    private int[] effectDirs;
    private int[] effectXs;
    private int[] effectYs;
    private int[] effectFrames;
    private int phase = -1;
    private boolean paused = false;
    private int modeFlag = 0;
    public Hud hud;
    private boolean hasPending = false;
    private boolean refreshNeeded = false;
    private int bookIndex = -1;
    private int actionType = -1;
    private int actionArg = -1;
    private int lastTarget = -1;
    private int animFrame = 0;
    private int actorIndex = -1;
    private int argX = 0;
    private int argY = 0;
    private int argZ = 0;
    private boolean flipFlag = false;
    private int baseX;
    private int baseY;
    private int[] picIndices;
    private int drawFrame = 0;
    private boolean fading = false;
    private int fadeHeight = 0;
    private int fadeStep = 1;
    private String currentText = "";
    private int dropCount = 0;
    private int[] dropIds;
    private int dropIndex = 0;
    private int dropX = 0;
    private int dropY = 0;
    private boolean musicOn2 = true;
    private int savedCount = 0;
    private int savedState = 0;
    private boolean confirmVisible = false;
    public static byte[] sharedBytes;
    public static String sharedText = "";
    private TextScreen menu;
    private int lastMenuIndex = -1;
    private int[] levelCosts = {10, 5, 13, 3, 19};
    private int[] levelCodes = {393216, 1048576, 1966080, 36503889, 31457617, 29688145, 30277965};
    private int[] rewardCodes = {136, 210, 191, 133, 253, 141, 228, 255, 134, 156, 187, 138, 247, 202, 164, 250, 164, 136, 258, 201, 161, 256, 131, 189};
    private static final int[] menuOrder = {1, 11, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    public static String[] chapterTitles = {"会喷火的小孩", "妖魔的晚宴", "金角银角的末日", "绝望的二师兄", "碧波潭水怪", "寒潭深处的三藏法师"};
    public static String[] chapterNames = {"初章", "二章", "三章", "四章", "五章", "六章"};
    private String[] optionLabels = {"驾驶战斗机全屏攻击妖怪", "送来铜锣烧补充生命", "大声唱歌使敌人晕眩"};
    public static String lowCountMsg = "当前无法使用！";
    public static String msgSwitchFixed = "开关修好了！";
    public static String chooseAllyMessage = "选择伙伴";
    public static String brokenMessage = "开关已损坏！";
    public static String weaponFoundText = "获得武器  ";
    public static String itemFoundText = "获得道具 ";
    public static String msgGotTreasure = "获得法宝 ";
    public static String pausedMessage = "游戏暂停中";
    public static String continueLabel = "继续";
    public static String yesLabel = "是";
    public static String noLabel = "否";
    public static String soundLabel = "音  效    <开>";
    public static String soundOffLabel = "音  效    <关>";
    public static String unknownLabel = "未知";
    public static String unownedItemLabel = "尚未获得的道具";
    public static String unownedTreasureLabel = "尚未获得的法宝";
    public static String collectRateLabel = "收集率:";
    public static String cannotExitMessage = "现在不能自由选关！";
    public static String confirmExitMessage = "确定退出？";
    public static String startTutorialLabel = "开启教程";
    public static String soundOnLabel = "开启声音";
    public static String gameFailedMessage = "游戏失败，是否原地复活？";
    public int cursorX = 0;
    private int statusA = 0;
    private int flashTick = 0;
    private int colorTick = 0;
    private int pauseTick = 0;
    private int levelMul = 1;
    private int eventCode = 0;
    private int itemSlot = -1;
    public int coins = 0;
    private int playerCount = 2;
    private int activeSlot = 0;
    private int targetX = 0;
    private int targetY = 1;
    private int lastTile = 0;
    private int scrollDir = 1;
    private int stepY = 1;
    private int battleFlagA = 0;
    private int battleFlagB = 0;
    private int eventKind = -1;
    private int eventSlot = -1;
    private int maxEnemies = 0;
    private int spawnLimit = 0;
    private int enemyCount = 0;
    public AnimatedSprite2[] enemies;
    private int[] spawnPoints;
    private int startX;
    private int startY;
    private int startDir;
    private int removedCount = 0;
    private static boolean leaderAlive = false;
    private static boolean allDefeated = false;
    private String savedText = "";
    public boolean[] enabledFlags;
    public boolean[] doneFlags;
    public int[] counts;
    private Actor[] actors;
    public Actor player;
    public int[] hpValues;
    public int[] laneX;
    public int[] atkValues;
    public int[] spawnCounts;
    public int[] dropTimers;
    public int[] durations;
    Level world;
    public boolean dirty = false;
    public static int chapter = 1;
    public static boolean actionLock = false;
    public static boolean autoRestart = true;
    public static boolean debugMode = false;
    public static boolean musicOn = true;
    private static boolean sceneLocked = false;
    public static boolean bossDefeated = false;
    public static boolean cameraLocked = true;
    public static boolean battleEnded = true;
    public static boolean flagReady = true;
    public static boolean bonusPending = false;
    public static boolean autoSave = true;
    public static boolean cheatMode = false;

    /**
     * frameCounter is static, so the mode is shared by every BattleMenu. In mode 0 or 12,
     * onKeyPressed handles keys itself; any other mode passes them to dispatchKey.
     */
    public void setMode(byte mode) {
        frameCounter = mode;
        message = "";
        animFrame = 0;
    }

    /**
     * The constructor only queues state 0, and nothing is loaded until updateState runs. State 0
     * then queues state 4 for the following call.
     */
    public BattleMenu(GameMain assets) {
        this.assets = assets;
        world = new Level(this);
        setNextState(0);
    }

    /**
     * Only the latest request before updateState is applied; an earlier one is overwritten.
     */
    public void setNextState(int state) {
        lastEventCode = state;
    }

    public void updateState() {
        // -1 means no transition is pending. setNextState only records a request, and this method
        // is what applies it.
        if (lastEventCode < 0) {
            return;
        }
        // The exit handler for the old stage always runs first, even when the requested stage
        // equals the current one. Re-entering a stage therefore runs both its exit and its entry
        // work.
        leaveState(currentStage);
        if (currentStage != lastEventCode) {
            GameMain.noop();
        }
        // lastEventCode is cleared before the switch runs. A setNextState call made inside a case
        // (state 0 queues 4) therefore survives and is applied on the next updateState call, not
        // this one.
        currentStage = lastEventCode;
        lastEventCode = -1;
        switch (currentStage) {
            case 0:
                initActors();
                setNextState(4);
                break;
            case 1:
                if (world.current != null) {
                    switch (chapter) {
                        // In chapter 102 the level is serialized into savedText before it is
                        // released and cleared below.
                        case 102:
                            savedText = world.current.serialize();
                            break;
                    }
                    world.current.release();
                    world.current = null;
                }
                // Releases the shared sprite bins and image stores, so anything drawn from them
                // must be reloaded after state 1.
                SpriteGroup.binB.release();
                SpriteGroup.binA.release();
                assets.rawImages.release();
                assets.smallImages.release();
                MapObject.releaseSheets();
                animStep = 0;
                flowState = 0;
                break;
            case 4:
                scrollY = 200;
                scrollSpeed = 2;
                animStep = 0;
                flowState = -1;
                Display.showScreen(assets.menuHelp);
                try {
                    // On a read failure the error is logged, close is skipped, and textList keeps
                    // its previous value.
                    textList = new TextList(assets.rawImages.readBytes(22));
                    assets.rawImages.close();
                } catch (Exception ex) {
                    Log.write("open text for opening", ex.getMessage());
                }
                break;
            case 5:
                GameMain.noopWithArgs(53, 0, 0, 176, 220);
                Display.playSound(assets.menuLobby);
                break;
            case 6:
                GameMain.noopWithArgs(53, 0, 0, 176, 220);
                Display.playSound(assets.menuCredits);
                animStep = 0;
                break;
            case 8:
                assets.beginFadeIn();
                break;
            case 9:
                animStep = 0;
                flowState = 0;
                // debugMode is set on entering state 9 and cleared by leaveState when state 9 is
                // left.
                debugMode = true;
                break;
            case 19:
                assets.beginFadeIn();
                assets.resetMenuCursor();
                break;
            case 20:
                assets.beginFadeIn();
                break;
        }
    }

    /**
     * Exit work for the stage being left. States 5 and 6 play a sound on entry, and states 4, 5
     * and 6 stop all sound here. State 1 releases smallImages again.
     */
    private void leaveState(int state) {
        switch (state) {
            case 1:
                assets.smallImages.release();
                break;
            case 4:
                Display.stopAll();
                break;
            case 5:
                Display.stopAll();
                break;
            case 6:
                Display.stopAll();
                break;
            case 9:
                debugMode = false;
                break;
        }
    }

    public void onKeyPressed(int key) {
        if (!hasPending && (frameCounter == 0 || frameCounter == 12)) {
            switch (currentStage) {
                case 2:
                    // 268435455 means no key is pressed
                    if (frameCounter == 12 && key != 268435455) {
                        // A dialog reply is only read once the curtain has finished opening.
                        // GameMain.lastKey says which dialog is up: 0 is the prompt raised by the
                        // -7 key when coins is not positive, 2 is the restart confirmation from
                        // stage 19 and 3 is the return confirmation from stage 19.
                        if (assets.curtainDone && assets.curtainOpening && Display.pressedKey != 268435455) {
                            if (GameMain.lastKey == 0) {
                                switch (Display.pressedKey) {
                                    case -7:
                                        assets.beginFadeOut();
                                        setMode((byte) 0);
                                        // Closing a dialog resets lastKey to -1 and sets
                                        // actionLock, which update() needs before it advances the
                                        // stage again.
                                        GameMain.lastKey = -1;
                                        actionLock = true;
                                        return;
                                    case -6:
                                    case -5:
                                    case 53:
                                        assets.queueSmsAction((byte) 0, (byte) 2);
                                        assets.beginFadeOut();
                                        setMode((byte) 0);
                                        GameMain.lastKey = -1;
                                        actionLock = true;
                                        return;
                                    default:
                                        return;
                                }
                            }
                            // With lastKey other than 0, -7 leaves through transition 6. The
                            // confirm keys either finish the save or queue action (0, 1),
                            // depending on GameMain's activation flags.
                            switch (Display.pressedKey) {
                                case -7:
                                    assets.beginFadeOut();
                                    setMode((byte) 0);
                                    startTransition(6, -1);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    if (GameMain.activatedMain == 1 && GameMain.activatedThird == 1 || GameMain.activatedMain == 0) {
                                        finishSave();
                                        GameMain.lastKey = -1;
                                        return;
                                    }
                                    assets.queueSmsAction((byte) 0, (byte) 1);
                                    return;
                            }
                        }
                        return;
                    }
                    switch (key) {
                        case -7:
                            if (coins > 0) {
                                // In chapters 100 and up, the even chapters (100, 102, 104) refuse
                                // this action and show lowCountMsg even when coins is positive.
                                // Coins is not spent here.
                                if (chapter >= 100 && chapter % 2 == 0) {
                                    setMessage2(lowCountMsg);
                                    return;
                                }
                                switch (player.getKind()) {
                                    case 2:
                                    case 35:
                                    case 41:
                                        setNextState(8);
                                        break;
                                }
                                break;
                            }
                            // When coins is zero or negative, the prompt is shown only if
                            // GameMain.signalStrength is 1. Setting lastKey to 0 routes its reply
                            // to the dialog branch above.
                            if (GameMain.signalStrength == 1) {
                                showDialogAlt("您持有的随机门数量不足，是否购买？");
                                GameMain.lastKey = 0;
                                Log.write("触发任意门计费点");
                            }
                            break;
                        case -6:
                            setNextState(19);
                            break;
                        case -5:
                        case 53:
                            // Confirm tries the three actions in order, and the first that
                            // succeeds consumes the key. Only a selected cell plays the inventory
                            // sound.
                            switch (player.getKind()) {
                                case 2:
                                case 35:
                                case 41:
                                    if (checkAutoAction()) {
                                        return;
                                    }
                                    if (trySelectCell()) {
                                        Display.playSound(assets.menuInventory);
                                        return;
                                    }
                                    if (tryUseSlot()) {
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 49:
                            switch (player.getKind()) {
                                case 1:
                                case 2:
                                case 5:
                                    tryPlaceItem(2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 51:
                            switch (player.getKind()) {
                                case 1:
                                case 2:
                                case 5:
                                    tryPlaceItem(0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    break;
                case 6:
                    // Any key leaves this stage; sellMode picks scene 3 or 14.
                    if (Display.pressedKey != 268435455) {
                        resetGame();
                        Display.stopAll();
                        if (assets.sellMode == 0) {
                            assets.requestScene(3);
                        } else {
                            assets.requestScene(14);
                            return;
                        }
                    }
                    return;
                case 19:
                    if (frameCounter == 12 && key != 268435455) {
                        if (assets.curtainDone && assets.curtainOpening && Display.pressedKey != 268435455) {
                            switch (GameMain.lastKey) {
                                case 2:
                                    switch (Display.pressedKey) {
                                        case -7:
                                            assets.beginFadeOut();
                                            setMode((byte) 0);
                                            GameMain.lastKey = -1;
                                            actionLock = true;
                                            return;
                                        case -6:
                                        case -5:
                                        case 53:
                                            resetGame();
                                            // Restart reloads the chapter through getDifficulty,
                                            // so chapters 100 to 105 reload as 0, 1 or 2.
                                            loadChapter(getDifficulty());
                                            assets.requestScene(12);
                                            assets.beginFadeOut();
                                            setMode((byte) 0);
                                            GameMain.lastKey = -1;
                                            actionLock = true;
                                            return;
                                        default:
                                            return;
                                    }
                                case 3:
                                    switch (Display.pressedKey) {
                                        case -7:
                                            assets.beginFadeOut();
                                            setMode((byte) 0);
                                            GameMain.lastKey = -1;
                                            actionLock = true;
                                            Display.pressedKey = 268435455;
                                            return;
                                        case -6:
                                        case -5:
                                        case 53:
                                            resetGame();
                                            assets.loadItemTables();
                                            if (assets.sellMode == 0) {
                                                assets.requestScene(3);
                                            } else {
                                                assets.requestScene(14);
                                            }
                                            assets.beginFadeOut();
                                            setMode((byte) 0);
                                            GameMain.lastKey = -1;
                                            actionLock = true;
                                            return;
                                        default:
                                            return;
                                    }
                            }
                        }
                        return;
                    }
                    // choice stays -1 for navigation keys, so only a confirm key acts on the
                    // six-entry menu whose cursor lives in assets.menuCursor.
                    int choice = -1;
                    switch (Display.pressedKey) {
                        case -6:
                        case -5:
                        case 53:
                            Display.playSound(assets.menuExit);
                            choice = assets.menuCursor;
                            break;
                        case -2:
                        case 56:
                            int oldIndex = assets.menuCursor;
                            assets.menuCursor = Display.stepIndex(assets.menuCursor, 6, false);
                            // The move sound plays only if stepIndex actually changed the cursor.
                            if (oldIndex != assets.menuCursor) {
                                Display.playSound(assets.menuStart);
                                break;
                            }
                            break;
                        case -1:
                        case 50:
                            int oldIndex2 = assets.menuCursor;
                            assets.menuCursor = Display.stepIndexBack(assets.menuCursor, 6, false);
                            if (oldIndex2 != assets.menuCursor) {
                                Display.playSound(assets.menuStart);
                                break;
                            }
                            break;
                    }
                    switch (choice) {
                        case 0:
                            setNextState(2);
                            return;
                        case 1:
                            showDialogAlt("确定重开本关？");
                            GameMain.lastKey = 2;
                            return;
                        case 2:
                            assets.requestScene(13);
                            return;
                        case 3:
                            assets.requestScene(10);
                            return;
                        case 4:
                            assets.requestScene(4);
                            return;
                        case 5:
                            showDialogAlt("游戏未保存，确定返回上一级？");
                            GameMain.lastKey = 3;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
            switch (Display.pressedKey) {
                case -7:
                    flowState = 16;
                    if (flowState >= 0) {
                    }
                    break;
            }
            return;
        }
        dispatchKey(key);
    }

    /**
     * Chapters 100 to 105 map in pairs to 0, 1 and 2 (103 gives 1). Every other chapter is
     * returned as is.
     */
    public int getDifficulty() {
        switch (chapter) {
            case 100:
            case 101:
                return 0;
            case 102:
            case 103:
                return 1;
            case 104:
            case 105:
                return 2;
            default:
                return chapter;
        }
    }

    /**
     * Unlike key input, pointer input is only taken here while frameCounter is 0. Every other mode
     * goes to handlePointer.
     */
    public void onPointerEvent(int code) {
        if (!hasPending && frameCounter == 0) {
            switch (currentStage) {
                case 2:
                    handleKey(code);
                    return;
                default:
                    return;
            }
        }
        handlePointer(code);
    }

    public void update() {
        // checkTerrain and updateScene run before the actionLock check, so they keep running while
        // the stage update is held.
        if (Level.pendingRefresh) {
            checkTerrain();
        }
        if (hasPending || frameCounter != 0) {
            updateScene();
        }
        if (!actionLock) {
            return;
        }
        switch (currentStage) {
            case 2:
                // With musicOn2 false the stage-2 update stops entirely, timers included.
                if (!musicOn2) {
                    return;
                }
                updateTimers();
                // While refreshNeeded is set, battle and object updates are skipped, but enemy AI
                // and the ambient sound timer still run.
                if (!refreshNeeded) {
                    updateBattle();
                    // A player at 0 hp or below ends the frame before objects, enemy AI and the
                    // ambient sound timer advance.
                    if (player.hp <= 0) {
                        return;
                    }
                    updateObjects();
                }
                // Enemy AI is held while frameCounter is 1, the mode in which keys go to the menu.
                if (frameCounter != 1) {
                    dispatchEnemyAi();
                }
                tickAnimation();
                return;
            case 9:
                updateTimers();
                updateBattle();
                return;
            default:
                return;
        }
    }

    /**
     * Counts frames toward the next ambient sound. The first gap is 80 frames, and after each
     * sound the gap is redrawn from Display.randomRange(80, 100).
     */
    private void tickAnimation() {
        cursorIndex++;
        if (cursorIndex >= cycleLength) {
            // The new cycleLength also chooses the sound, because playHintSound takes it modulo 3,
            // 4 or 5. For example, 85 on terrain type 0 gives 85 % 3 = 1, which plays menuTown.
            cycleLength = Display.randomRange(80, 100);
            cursorIndex = 0;
            playHintSound();
        }
    }

    /**
     * Maps chapter and world.current.kind to one of four sound sets, 0 to 3. Any pair not listed
     * gives -1, which plays nothing. world.current.kind is read for chapters 0 to 4 and 103, so
     * world.current must be set then. Chapter 103 shares chapter 1's table.
     */
    private int getTerrainType() {
        switch (chapter) {
            case 0:
                switch (world.current.kind) {
                    case 0:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        return 2;
                    case 1:
                    case 5:
                        return 0;
                    case 2:
                        return 1;
                    case 3:
                        return 3;
                }
                break;
            case 1:
            case 103:
                switch (world.current.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        return 0;
                    case 6:
                        return 1;
                }
                break;
            case 2:
                switch (world.current.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return 0;
                    case 5:
                        return 2;
                    case 7:
                        return 1;
                    case 8:
                    case 9:
                    case 10:
                        return 3;
                }
                break;
            case 3:
                switch (world.current.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 6:
                        return 0;
                    case 3:
                    case 7:
                    case 8:
                        return 2;
                }
                break;
            case 4:
                switch (world.current.kind) {
                    case 0:
                    case 1:
                    case 2:
                        return 0;
                }
                break;
        }
        return -1;
    }

    private void playHintSound() {
        switch (getTerrainType()) {
            case 0:
                switch (cycleLength % 3) {
                    case 0:
                        Display.playSound(assets.menuMap);
                        return;
                    case 1:
                        Display.playSound(assets.menuTown);
                        return;
                    case 2:
                        Display.playSound(assets.menuConfirm);
                        return;
                    default:
                        return;
                }
            case 1:
                switch (cycleLength % 4) {
                    case 0:
                        Display.playSound(assets.menuMap);
                        return;
                    case 1:
                        Display.playSound(assets.menuTown);
                        return;
                    case 2:
                        Display.playSound(assets.menuConfirm);
                        return;
                    case 3:
                        Display.playSound(assets.menuItems);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (cycleLength % 4) {
                    case 0:
                        Display.playSound(assets.menuBonus);
                        return;
                    case 1:
                        Display.playSound(assets.menuTown);
                        return;
                    case 2:
                        Display.playSound(assets.menuConfirm);
                        return;
                    case 3:
                        Display.playSound(assets.menuAbout);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (cycleLength % 5) {
                    case 0:
                        Display.playSound(assets.menuBonus);
                        return;
                    case 1:
                        Display.playSound(assets.menuTown);
                        return;
                    case 2:
                        Display.playSound(assets.menuConfirm);
                        return;
                    case 3:
                        Display.playSound(assets.menuAbout);
                        return;
                    case 4:
                        Display.playSound(assets.menuItems);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Only mode 1 uses the menu, so menu must be set then. A finished menu ends the turn.
     */
    private void dispatchKey(int key) {
        switch (frameCounter) {
            case 1:
                menu.onKey(key);
                if (menu.isDone()) {
                    finishTurn();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handlePointer(int code) {
    }
}
