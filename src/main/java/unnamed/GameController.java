/*
 * Runs one stage of play and the screens around it: the opening text, the stage loading bar, the
 * in-game menu, the win, lose and healing screens and the scripted turns in between. A pending
 * state stored by setNextState is applied by updateState, which runs leaveState for the old state
 * and then the entry steps of the new one; paint then draws by currentStage and overlays by the
 * static mode frameCounter set through setMode. Hud script commands (the public methods near the
 * end) hide the Hud, set a mode that updateScene steps each frame, and finishTurn returns to mode
 * 0 and reshows the Hud while hasPending. Each frame, update moves the heroes, up to eight
 * enemies, ten projectile slots and ten effect slots against Level.map, and drawGame paints them
 * in a fixed order.
 */
package unnamed;

import java.util.Calendar;
import javax.microedition.lcdui.Graphics;

/**
 * Runs a stage: per-chapter stage setup, the enemy behaviours, stage events, camera and HUD.
 * Directions are 0 for +X and 2 for −X. Y grows downward, since a jump rises by subtracting from
 * y.
 */
public class GameController {
    /**
     * The state being run. It is static, so every GameController shares it, and it stays -1 until
     * updateState applies the first pending state queued by the constructor.
     */
    public static int currentStage = -1;
    /**
     * The pending state for updateState; -1 means none. setNextState only stores a number here, so
     * a later call in the same frame replaces an earlier one and only the last one queued takes
     * effect.
     */
    private int lastEventCode = -1;
    /**
     * A step counter shared by several screens: the loading bar of state 1 (0 to 41), the healing
     * burst of state 9 (0 to 30) and the switch fade of state 3, which runs it up to 4 and back
     * below 0.
     */
    private int animStep = 0;
    private int flowState = 0;
    /**
     * The mode set by setMode. 0 is free play with the toast overlay; the other values run a
     * scripted step in updateScene and an overlay in paint, and 1, 7 and 12 route keys
     * differently.
     */
    private static int frameCounter = 0;
    GameMain assets;
    // 剧情文字 列表
    private LineText textList = null;
    private int subState = 0;
    private int sceneCounter = 0;
    /**
     * Frames counted since the last ambient sound; tickAnimation compares it with cycleLength.
     */
    private int cursorIndex = 0;
    /**
     * The gap in frames before the next ambient sound. It starts at 80 and is redrawn from 80 to
     * 100 after each sound, and the drawn value also picks which sound plays next.
     */
    private int cycleLength = 80;
    /**
     * -1 when idle. Actor mode 49 counts it from 0 to 10 after enemy 1 is gone, and drawGame
     * flashes an image at world point (709, 152) while it is 0, 2, 4, 6 or 8.
     */
    private int flashTimer = -1;
    /**
     * Counts 0 to 19 in drawGame; divided by 4 and taken modulo 2 it picks one of two 13-px cells
     * of small image 16, so the bottom-left icon swaps cells every 4 frames.
     */
    private int animFrame2 = 0;
    /**
     * The toast drawn in mode 0. setMessage2 sets it and restarts animFrame; paint clears it after
     * animFrame passes 20, so a toast lasts about 21 frames.
     */
    private String message = "";
    private int blinkTick = 0;
    /**
     * Which HUD element blinks: 0 the weapon icon, 1 the door counter, 2 the quick slots; -1 none.
     * setRestTimer sets it and restarts blinkTick, which drawHud advances only while this is 0 or
     * more.
     */
    private int blinkTarget = -1;
    /**
     * Used only in chapter 102: while positive and world.timer is 3 or less, drawHud draws the
     * timer digit from the larger sheet (small image 29).
     */
    public int countdownDelay = 0;
    /**
     * The text box for modes 7 and 12, created on the first dialog and laid out 156 px wide by
     * showDialog and showDialogAlt; drawListMenu reads its lines.
     */
    public GameCanvas animator;
    // 滚动条坐标
    private int scrollY = 200;
    // 滚动条滚动速度
    private int scrollSpeed = 2;
    /**
     * Blink counter for drawFlashPanel, static and reset by resetAll. The panel image shows while
     * animTick / 2 is even; once it reaches 22 it is held between 22 and 23, so the image blinks
     * for the first 22 frames and then stays hidden.
     */
    public static int animTick = 0;
    /**
     * Progress of the wipe in state 7, one more pixel per band each frame.
     */
    private int actionState = 0;
    /**
     * The band height of the wipe: 220 / 30 gives 7 bands, and the wipe ends when actionState - 7
     * reaches 30, that is at actionState 37.
     */
    private int fadeLimit = 30;
    /**
     * The state the wipe moves to when subCounter is -1; set by startTransition.
     */
    private int idleCounter = 0;
    /**
     * What the finished wipe does: -1 moves to idleCounter, 0 calls goToChapter(chapter); other
     * values do nothing.
     */
    private int subCounter = 0;
    /**
     * Chapter 5, area 4: six map object indices paired by position with itemTargets and
     * itemTimers; initItemTable fills them and resetAll drops them.
     */
    private int[] itemIds;
    private int[] itemTimers;
    private int[] itemTargets;
    /**
     * Items completed in chapter 5, area 4; at 6 updateItemTimers opens Hud page 178.
     */
    private int holdCount = 0;
    /**
     * The last area index checkTerrain loaded with world.loadArea, so an area is loaded only when
     * the hero enters a different one. -1 forces the next load.
     */
    private int focusIndex = -1;
    /**
     * Enemy updates run only while true. checkEvents clears it when a fight's goal is met, and
     * setupStage sets it again, then clears it for areas that place enemies with addSprite.
     */
    private boolean active = true;
    // 效果类型，-1为空槽
    private int[] effectTypes;
    // 0向右前进，2向左前进
    private int[] effectDirs;
    private int[] effectXs;
    private int[] effectYs;
    // 效果的动画帧
    private int[] effectFrames;
    /**
     * The retry checkpoint set by setPhase: 0 in normal areas, 2 in chapter 102. applyPendingState
     * switches on it to decide what a revive restores; -1 before any setPhase.
     */
    private int phase = -1;
    /**
     * When true and the camera is locked, updateWorldCamera scrolls with a fixed 65-px offset
     * chosen by modeFlag instead of centering on the hero. setupStage sets it for the fixed leader
     * fights.
     */
    private boolean paused = false;
    /**
     * 0 keeps the camera 65 px left of the hero's x, 1 keeps it 65 px right; read only while
     * paused is true.
     */
    private int modeFlag = 0;
    public Hud hud;
    /**
     * Set by switchMenuPage when a Hud page is queued. While true, update runs updateScene every
     * frame, keys go to dispatchKey, and finishTurn reshows the Hud instead of queuing state 2;
     * closeHud clears it.
     */
    private boolean hasPending = false;
    /**
     * Set by setPauseFlag. While true, the stage-2 update skips updateBattle and updateObjects but
     * still runs the enemies and the ambient sound.
     */
    private boolean refreshNeeded = false;
    /**
     * The text entry offset chosen by prepareBook; openBookPage opens rawImages entry 22 +
     * bookIndex when no menu is loaded.
     */
    private int bookIndex = -1;
    /**
     * The reward kind from selectTarget: 0 an item, 1 or 2 a second item (tier). runAction reads
     * it once the reward panel has closed.
     */
    private int actionType = -1;
    private int actionArg = -1;
    /**
     * Map layer that the type-1 reward animation highlights and then hides; -1 skips it. Set
     * through selectTargetWithIndex.
     */
    private int lastTarget = -1;
    /**
     * A frame counter shared by the toast (cleared past 20) and by modes 2 and 7, which start the
     * fade-out at 20 and close once the curtain is down.
     */
    private int animFrame = 0;
    /**
     * -1 when idle. selectTarget type 1 sets it to 0, and updateScene mode 2 steps the map's
     * focused mode through 0 to 20 before the reward panel appears.
     */
    private int actorIndex = -1;
    /**
     * Tick limit of a walk that ends by time: it stops once argY exceeds argX, so argX 10 gives 11
     * steps.
     */
    private int argX = 0;
    private int argY = 0;
    /**
     * Stop coordinate of a walk that ends by position (flipFlag true), compared with the hero edge
     * in the walking direction.
     */
    private int argZ = 0;
    /**
     * Picks how modes 3 and 9 end: true stops at coordinate argZ, false after argX + 1 ticks.
     */
    private boolean flipFlag = false;
    private int baseX;
    private int baseY;
    /**
     * Map objects handled by modes 10 and 11; in mode 11 an entry of -1 places actor 0 instead of
     * showing an object.
     */
    private int[] picIndices;
    /**
     * Frame counter of modes 10 and 11. The objects change at drawFrame 8 and 9 (drawFrame / 2 ==
     * 4), drawEffect shows small images 6 to 10 during drawFrames 1 to 10, and the mode ends at
     * drawFrame 12.
     */
    private int drawFrame = 0;
    /**
     * Letterbox bars in drawGame: fadeHeight is the bar height, moved by fadeStep each frame and
     * clamped to 0..40 (41 in chapters 1, 3, 5 and 103).
     */
    private boolean fading = false;
    private int fadeHeight = 0;
    private int fadeStep = 1;
    private String currentText = "";
    /**
     * Mode 4 clears the blocks in dropIds at offset (dropX, dropY) once per frame for dropCount +
     * 1 frames, counting with dropIndex.
     */
    private int dropCount = 0;
    private int[] dropIds;
    private int dropIndex = 0;
    private int dropX = 0;
    private int dropY = 0;
    /**
     * When false, the stage-2 part of update returns at once, so timers, heroes, projectiles and
     * enemies all stop; setMusicFlag sets it.
     */
    private boolean stageRunning = true;
    /**
     * Hero hp and coin count saved by setPhase, restored by applyPendingState when the player
     * revives.
     */
    private int checkpointHp = 0;
    private int checkpointCoins = 0;
    /**
     * Set by setPhase and cleared by setupStage before its setPhase call. finishSave revives only
     * while it is true; drawListMenu shows the yes key and drawHud shows the leader's health bar
     * only while it is true.
     */
    private boolean confirmVisible = false;
    /**
     * The output of LineText.measureBreaks for statusText: [0] the line count, then each line's
     * length. drawLevelPanel and drawWrappedText read it, so setMessage must run before mode 2
     * paints.
     */
    public static byte[] encodedText;
    public static String statusText = "";
    /**
     * The TextScreen of mode 1, loaded by prepareBook or openBookPage, fed keys by dispatchKey and
     * drawn by paint.
     */
    private TextScreen menu;
    private int lastMenuIndex = -1;
    /**
     * Item ids that count as weapons for isWeaponItem; they are the same ids tryUseSlot switches
     * on.
     */
    private int[] levelCosts = {10, 5, 13, 3, 19};
    private int[] levelCodes = {393216, 1048576, 1966080, 36503889, 31457617, 29688145, 30277965};
    private int[] rewardCodes = {136, 210, 191, 133, 253, 141, 228, 255, 134, 156, 187, 138, 247, 202, 164, 250, 164, 136, 258, 201, 161, 256, 131, 189};
    private static final int[] menuOrder = {1, 11, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Indexed by chapter in drawStageIntro, so only story chapters 0 to 5 read it.
     */
    public static String[] chapterTitles = {"会喷火的小孩", "妖魔的晚宴", "金角银角的末日", "绝望的二师兄", "碧波潭水怪", "寒潭深处的三藏法师"};
    /** 各章节标题 */
    public static String[] chapterNames = {"初章", "二章", "三章", "四章", "五章", "六章"};
    /**
     * Captions of drawChoiceMenu, indexed by partnerIndex, which that method always sets to 1.
     */
    private String[] optionLabels = {"驾驶战斗机全屏攻击妖怪", "送来铜锣烧补充生命", "大声唱歌使敌人晕眩"};
    public static String lowCountMsg = "当前无法使用！";
    /** 开关修好提示 */
    public static String msgSwitchFixed = "开关修好了！";
    public static String chooseAllyMessage = "选择伙伴";
    public static String brokenMessage = "开关已损坏！";
    public static String weaponFoundText = "获得武器  ";
    public static String itemFoundText = "获得道具 ";
    /** 获得法宝提示前缀 */
    public static String msgGotTreasure = "获得法宝 ";
    public static String pausedMessage = "游戏暂停中";
    public static String continueLabel = "继续";
    public static String yesLabel = "是";
    public static String noLabel = "否";
    public static String soundLabel = "音  效    <开>";
    public static String soundOffLabel = "音  效    <关>";
    public static String unknownLabel = "未知";
    public static String unownedItemLabel = "尚未获得的道具";
    public static String unownedCardLabel = "尚未获得的法宝";
    public static String collectRateLabel = "收集率:";
    public static String cannotExitMessage = "现在不能自由选关！";
    public static String confirmExitMessage = "确定退出？";
    /** 教程菜单 */
    public static String startTutorialLabel = "开启教程";
    public static String soundOnLabel = "开启声音";
    public static String gameFailedMessage = "游戏失败，是否原地复活？";
    /**
     * The choice in drawChoiceMenu; set to 1 on every frame the curtain is open, so only the
     * second option is offered.
     */
    public int partnerIndex = 0;
    private int hudTick = 0;
    private int flashTick = 0;
    private int arcTick = 0;
    private int pauseTick = 0;
    /**
     * The quick-slot item checkAutoAction found ready, or -1; endTurn clears it.
     */
    private int activeItem = 1;
    /**
     * The cell code saved by trySelectCell: the high 16 bits name a map object, bits 6 to 15 the
     * event type, the low 4 bits the direction plus one. The actor state handlers decode it when
     * their animation ends.
     */
    private int eventCode = 0;
    /**
     * The weapon id held, or -1. collectItem sets it for ids in levelCosts, tryUseSlot switches on
     * it and drawHud shows icon 20 + itemSlot.
     */
    private int itemSlot = -1;
    /**
     * Door count, capped at 99 by collectItem; drawHud shows it as two digits and the door key
     * spends one.
     */
    public int coins = 0;
    private int playerCount = 2;
    private int activeSlot = 0;
    private int targetX = 0;
    private int targetY = 1;
    /**
     * The last area whose event checkTerrain started; checkTerrain returns early while the hero
     * stays in it, so an event starts only once per entry.
     */
    private int lastTile = 0;
    /**
     * Direction of the switch fade in state 3: +1 until animStep reaches 4, then -1 until it drops
     * below 0.
     */
    private int scrollDir = 1;
    private int stepY = 1;
    private int switchFrom = 0;
    private int switchTo = 0;
    /**
     * Kind of enemy spawnSprite creates in slots 1 to 7: 1 makes SpriteFactory kind 2, 2 makes 6,
     * 3 makes 7; -1 creates nothing but still counts a spawn.
     */
    private int eventKind = -1;
    /**
     * Leader placed in enemies[0] by prepareSprites: 0 makes SpriteFactory kind 3, 1 makes 4, 2
     * makes 5; any other value leaves the slot empty.
     */
    private int eventSlot = -1;
    /**
     * Removals after which updateEnemies sets allDefeated. spawnSprite declines once removals plus
     * living enemies reach it, so at most this many respawnable enemies appear; a negative value
     * makes spawnSprite always decline and allDefeated never set.
     */
    private int maxEnemies = 0;
    /**
     * At most this many respawnable enemies are alive at once in slots 1 to 7.
     */
    private int spawnLimit = 0;
    private int enemyCount = 0;
    /**
     * Eight slots: 0 holds the leader, 1 to 7 the others. prepareSprites creates the array,
     * clearSprites drops it, and several loops null-check it first.
     */
    public Enemy[] enemies;
    /**
     * Two spawn points as x, y pairs; spawnSprite picks one of the two at random.
     */
    private int[] spawnPoints;
    private int startX;
    private int startY;
    private int startDir;
    /**
     * Enemies removed since prepareSprites; compared with maxEnemies.
     */
    private int removedCount = 0;
    /**
     * Both set by updateEnemies each call: leaderDefeated when enemies[0] is finished, allDefeated
     * when maxEnemies removals are done. checkEvents reads them to end a fight.
     */
    private static boolean leaderDefeated = false;
    private static boolean allDefeated = false;
    /**
     * The map label saved when chapter 102 is left; onMenuAction(103) puts it back on the new map.
     */
    private String savedText = "";
    /**
     * Per item id: enabledFlags marks items held in a quick slot, doneFlags marks those ready to
     * use. counts holds the two quick slots, each an item id or -1. All three are recreated by
     * initFlags.
     */
    public boolean[] enabledFlags;
    public boolean[] doneFlags;
    public int[] counts;
    private Actor[] actors;
    /**
     * The actor that keys, camera and events act on: one of actors, chosen by initActors,
     * selectActor, setActorAt or bindActorSlot.
     */
    public Actor player;
    // projectile slots (10): type, x, y, direction, frame counter, state
    public int[] hpValues;
    public int[] laneX;
    public int[] atkValues;
    public int[] facing;
    public int[] dropTimers;
    public int[] durations;
    /** 游戏世界 */
    Level world;
    public boolean dirty = false;
    /**
     * The current chapter: 0 to 5 for the story, 100 to 105 for the extra stages. Static, so it
     * survives resetAll.
     */
    public static int chapter = 1;
    /**
     * When false, update stops after the scene step and the stage stays frozen; dialogs and reward
     * panels clear it and finishTurn sets it again.
     */
    public static boolean actionLock = false;
    /**
     * checkTerrain ends the current turn with finishTurn only while this is true; scripted walks
     * clear it so an area entered mid-walk doesn't cut the walk short.
     */
    public static boolean autoRestart = true;
    /**
     * Set while the healing burst of state 9 runs: Actor.hurt then ignores hits and drawHud blinks
     * the hearts. leaveState(9) and resetAll clear it.
     */
    public static boolean debugMode = false;
    public static boolean moveAllowed = true;
    private static boolean sceneLocked = false;
    public static boolean bossDefeated = false;
    public static boolean cameraLocked = true;
    public static boolean battleEnded = true;
    public static boolean flagReady = true;
    public static boolean bonusPending = false;
    public static boolean autoSave = true;
    public static boolean cheatMode = false;

    /**
     * frameCounter is static, so the mode is shared by every GameController. In mode 0 or 12,
     * onKeyPressed handles keys itself; any other mode passes them to dispatchKey.
     */
    public void setMode(byte mode) {
        frameCounter = mode;
        // Clearing the toast and animFrame on every mode change drops any toast still showing and
        // restarts the 20-frame delay that modes 2 and 7 count with animFrame.
        message = "";
        animFrame = 0;
    }

    /**
     * Creates the Level bound to this controller and queues state 0, which creates the two hero
     * actors on the first updateState and then queues the opening text of state 4.
     */
    public GameController(GameMain assets) {
        this.assets = assets;
        world = new Level(this);
        setNextState(0);
    }

    public void setNextState(int state) {
        lastEventCode = state;
    }

    /**
     * Applies the state queued by setNextState, if any. Callers such as resetGame call it directly
     * to switch at once instead of waiting for the frame loop.
     */
    public void updateState() {
        if (lastEventCode < 0) {
            return;
        }
        // leaveState runs even when the same state is queued again, so re-entering state 4 stops
        // its music before starting it again.
        leaveState(currentStage);
        // Touch areas are cleared only on a real change, so a state that re-enters itself keeps
        // those it registered.
        if (currentStage != lastEventCode) {
            GameMain.clearTouchAreas();
        }
        currentStage = lastEventCode;
        lastEventCode = -1;
        switch (currentStage) {
            // State 0 creates the hero actors and goes straight on to the opening text of state 4.
            case 0:
                initActors();
                setNextState(4);
                break;
            // State 1 leaves the current map: it releases the map and the image caches so that
            // drawStageIntro can load the next chapter, and restarts the loading bar counters.
            case 1:
                if (world.map != null) {
                    switch (chapter) {
                        case 102:
                            savedText = world.map.getLabel();
                            break;
                    }
                    world.map.release();
                    world.map = null;
                    // No terrain check without a map (until the hero's first step on the next).
                    Level.pendingRefresh = false;
                    // The next map's areas are new to checkTerrain, as after resetAll.
                    focusIndex = -1;
                    lastTile = 0;
                }
                // These caches are released even when no map was loaded.
                SpriteGroup.binB.release();
                SpriteGroup.binA.release();
                assets.rawImages.release();
                assets.smallImages.release();
                MapObject.releaseSheets();
                animStep = 0;
                flowState = 0;
                break;
            // State 4 plays the opening text: scrolling restarts from y 200 at 2 px per frame, and
            // rawImages entry 22 is read into textList. A read failure is only logged.
            case 4:
                scrollY = 200;
                scrollSpeed = 2;
                animStep = 0;
                flowState = -1;
                DrawUtil.playMusic(assets.menuHelp);
                try {
                    textList = new LineText(assets.rawImages.openEntry(22));
                    assets.rawImages.closeStream();
                } catch (Exception ex) {
                    Log.log("open text for opening", ex.getMessage());
                }
                break;
            case 5:
                // States 5 and 6 cover the whole screen with one touch area that reports key 53.
                GameMain.addTouchArea(53, 0, 0, 176, 220);
                DrawUtil.playSound(assets.menuLobby);
                break;
            case 6:
                GameMain.addTouchArea(53, 0, 0, 176, 220);
                DrawUtil.playSound(assets.menuCredits);
                animStep = 0;
                break;
            case 8:
                assets.beginFadeIn();
                break;
            // State 9 is the healing burst; debugMode makes the hero immune until leaveState(9)
            // clears it.
            case 9:
                animStep = 0;
                flowState = 0;
                debugMode = true;
                break;
            // State 19 is the in-game menu; its cursor starts from the top each time.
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
     * Undoes what the given state started: music for 4, 5 and 6, debugMode for 9 and the small
     * image cache for 1.
     */
    private void leaveState(int state) {
        switch (state) {
            case 1:
                assets.smallImages.release();
                break;
            case 4:
                DrawUtil.stopSound();
                break;
            case 5:
                DrawUtil.stopSound();
                break;
            case 6:
                DrawUtil.stopSound();
                break;
            case 9:
                debugMode = false;
                break;
        }
    }

    /**
     * Only without a pending Hud script and in mode 0 or 12 are keys handled per state here;
     * anything else goes to dispatchKey. In mode 12, GameMain.lastKey tells which yes/no dialog is
     * open, and each answer resets it to -1.
     */
    public void onKeyPressed(int key) {
        if (!hasPending && (frameCounter == 0 || frameCounter == 12)) {
            switch (currentStage) {
                case 2:
                    // 268435455 means no key is pressed
                    if (frameCounter == 12 && key != 268435455) {
                        if (assets.curtainDone && assets.curtainOpening && DrawUtil.pressedKey != 268435455) {
                            // lastKey 0 is the door purchase prompt: the right soft key closes it,
                            // the left soft key, fire or 5 queue SMS action (0, 2) and close it.
                            if (GameMain.lastKey == 0) {
                                switch (DrawUtil.pressedKey) {
                                    case -7:
                                        assets.beginFadeOut();
                                        setMode((byte) 0);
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
                            // Any other lastKey is the game-over prompt from showDialog(int): the
                            // right soft key wipes to the lose screen (state 6); confirming
                            // revives through finishSave when activatedMain is 0, or when both
                            // activatedMain and activatedThird are 1, and otherwise queues SMS
                            // action (0, 1).
                            switch (DrawUtil.pressedKey) {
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
                    // Free play keys. The right soft key spends a door, the left soft key opens
                    // the in-game menu, fire tries an action, and keys 1 and 3 jump left and
                    // right.
                    switch (key) {
                        case -7:
                            // With doors left, extra stages 100, 102 and 104 refuse with a toast;
                            // otherwise the choice menu (state 8) opens only while the hero stands
                            // or climbs (states 2, 35, 41).
                            if (coins > 0) {
                                if (chapter >= 100 && chapter % 2 == 0) {
                                    setMessage2(lowCountMsg);
                                    return;
                                }
                                switch (player.getState()) {
                                    case 2:
                                    case 35:
                                    case 41:
                                        setNextState(8);
                                        break;
                                }
                                break;
                            }
                            // Without doors and with signalStrength 1, the purchase prompt opens
                            // and lastKey 0 marks it for the dialog branch above.
                            if (GameMain.signalStrength == 1) {
                                showDialogAlt("您持有的随机门数量不足，是否购买？");
                                GameMain.lastKey = 0;
                                Log.log("触发任意门计费点");
                            }
                            break;
                        case -6:
                            setNextState(19);
                            break;
                        // Fire while standing or climbing tries, in this order, a ready quick-slot
                        // item, then the switch cell under the hero, then the held weapon; the
                        // first that succeeds ends the key.
                        case -5:
                        case 53:
                            switch (player.getState()) {
                                case 2:
                                case 35:
                                case 41:
                                    if (checkAutoAction()) {
                                        return;
                                    }
                                    if (trySelectCell()) {
                                        DrawUtil.playSound(assets.menuInventory);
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
                        // Key 1 jumps to the left, from walking, standing or state 5.
                        case 49:
                            switch (player.getState()) {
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
                            switch (player.getState()) {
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
                // The lose screen: any key resets the game and requests scene 3, or 14 when
                // sellMode is not 0.
                case 6:
                    if (DrawUtil.pressedKey != 268435455) {
                        resetGame();
                        DrawUtil.stopSound();
                        if (assets.sellMode == 0) {
                            assets.requestScene(3);
                        } else {
                            assets.requestScene(14);
                            return;
                        }
                    }
                    return;
                // The in-game menu (state 19). With a yes/no dialog open, lastKey 2 confirms a
                // restart and lastKey 3 a return to the menu.
                case 19:
                    if (frameCounter == 12 && key != 268435455) {
                        if (assets.curtainDone && assets.curtainOpening && DrawUtil.pressedKey != 268435455) {
                            switch (GameMain.lastKey) {
                                case 2:
                                    switch (DrawUtil.pressedKey) {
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
                                            // Restarting reloads the chapter number getDifficulty
                                            // returns and requests scene 12.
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
                                    switch (DrawUtil.pressedKey) {
                                        case -7:
                                            assets.beginFadeOut();
                                            setMode((byte) 0);
                                            GameMain.lastKey = -1;
                                            actionLock = true;
                                            DrawUtil.pressedKey = 268435455;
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
                    // Without a dialog the menu has six entries, 0 to 5, moved by up and down
                    // without wrapping; a confirm key picks the entry under menuCursor.
                    int choice = -1;
                    switch (DrawUtil.pressedKey) {
                        case -6:
                        case -5:
                        case 53:
                            DrawUtil.playSound(assets.menuExit);
                            choice = assets.menuCursor;
                            break;
                        case -2:
                        case 56:
                            int oldIndex = assets.menuCursor;
                            assets.menuCursor = DrawUtil.nextIndex(assets.menuCursor, 6, false);
                            // The move sound plays only if nextIndex actually changed the cursor.
                            if (oldIndex != assets.menuCursor) {
                                DrawUtil.playSound(assets.menuStart);
                                break;
                            }
                            break;
                        case -1:
                        case 50:
                            int oldIndex2 = assets.menuCursor;
                            assets.menuCursor = DrawUtil.prevIndex(assets.menuCursor, 6, false);
                            if (oldIndex2 != assets.menuCursor) {
                                DrawUtil.playSound(assets.menuStart);
                                break;
                            }
                            break;
                    }
                    // Entry 0 resumes play, 1 and 5 ask for confirmation with lastKey 2 or 3, and
                    // 2, 3 and 4 request scenes 13, 10 and 4.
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
            // Reached only from states 2 and 4, whose cases end with break.
            switch (DrawUtil.pressedKey) {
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
     * Maps extra stages to 0, 1 or 2 in pairs (100 and 101 give 0, 102 and 103 give 1, 104 and 105
     * give 2) and returns story chapters unchanged, e.g. 3 stays 3.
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
     * In play, mode 0 and no pending Hud script, the code goes to handleKey as a movement key;
     * otherwise to handlePointer.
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

    /**
     * Once per frame: the terrain check, then the scripted step when a Hud script is pending or a
     * mode is set, then, only while actionLock holds, the state's own update.
     */
    public void update() {
        // Runs before everything else, so an area event can start in the same frame the hero
        // enters it.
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
                // With stageRunning false the stage-2 update stops entirely, timers included.
                if (!stageRunning) {
                    return;
                }
                // updateTimers also opens the game-over prompt once hp reaches 0, which clears
                // actionLock and freezes the stage from the next frame on.
                updateTimers();
                if (!refreshNeeded) {
                    updateBattle();
                    // With the hero dead, projectiles, enemies and the ambient sound stop for this
                    // frame.
                    if (player.hp <= 0) {
                        return;
                    }
                    updateObjects();
                }
                // Enemies stand still while mode 1 (the book text) is open.
                if (frameCounter != 1) {
                    dispatchEnemyAi();
                }
                tickAnimation();
                return;
            // During the healing burst only the heroes move; enemies and projectiles wait.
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
     * sound the gap is redrawn from DrawUtil.random(80, 100).
     */
    private void tickAnimation() {
        cursorIndex++;
        if (cursorIndex >= cycleLength) {
            // cycleLength is redrawn before playHintSound, so the new gap also picks the sound:
            // e.g. 91 gives 91 % 3 = 1, menuTown, for sound set 0.
            cycleLength = DrawUtil.random(80, 100);
            cursorIndex = 0;
            playHintSound();
        }
    }

    /**
     * Maps chapter and world.map.focusIndex to one of four sound sets, 0 to 3. Any pair not listed
     * gives -1, which plays nothing. world.map.focusIndex is read for chapters 0 to 4 and 103, so
     * world.map must be loaded then. Chapter 103 shares chapter 1's table.
     */
    private int getTerrainType() {
        switch (chapter) {
            case 0:
                switch (world.map.focusIndex) {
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
                switch (world.map.focusIndex) {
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
                switch (world.map.focusIndex) {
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
                switch (world.map.focusIndex) {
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
                switch (world.map.focusIndex) {
                    case 0:
                    case 1:
                    case 2:
                        return 0;
                }
                break;
        }
        // Chapter 5 and the extra stages other than 103 never read focusIndex and always get -1,
        // so they have no ambient sound.
        return -1;
    }

    /**
     * Each sound set is a fixed list indexed by cycleLength modulo its length (3, 4, 4 and 5). Set
     * -1 plays nothing.
     */
    private void playHintSound() {
        switch (getTerrainType()) {
            case 0:
                switch (cycleLength % 3) {
                    case 0:
                        DrawUtil.playSound(assets.menuMap);
                        return;
                    case 1:
                        DrawUtil.playSound(assets.menuTown);
                        return;
                    case 2:
                        DrawUtil.playSound(assets.menuConfirm);
                        return;
                    default:
                        return;
                }
            case 1:
                switch (cycleLength % 4) {
                    case 0:
                        DrawUtil.playSound(assets.menuMap);
                        return;
                    case 1:
                        DrawUtil.playSound(assets.menuTown);
                        return;
                    case 2:
                        DrawUtil.playSound(assets.menuConfirm);
                        return;
                    case 3:
                        DrawUtil.playSound(assets.menuItems);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (cycleLength % 4) {
                    case 0:
                        DrawUtil.playSound(assets.menuBonus);
                        return;
                    case 1:
                        DrawUtil.playSound(assets.menuTown);
                        return;
                    case 2:
                        DrawUtil.playSound(assets.menuConfirm);
                        return;
                    case 3:
                        DrawUtil.playSound(assets.menuAbout);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (cycleLength % 5) {
                    case 0:
                        DrawUtil.playSound(assets.menuBonus);
                        return;
                    case 1:
                        DrawUtil.playSound(assets.menuTown);
                        return;
                    case 2:
                        DrawUtil.playSound(assets.menuConfirm);
                        return;
                    case 3:
                        DrawUtil.playSound(assets.menuAbout);
                        return;
                    case 4:
                        DrawUtil.playSound(assets.menuItems);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Only mode 1 takes keys here: they go to the TextScreen, and once it reports done, finishTurn
     * returns to mode 0 and resumes the Hud script or play.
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

	/**
	 * Steps the current mode once per frame. hud.update runs first on every call, whatever the
	 * mode.
	 */
	private void updateScene() {
		hud.update();

		switch (frameCounter) {
			case 2:
				// The type-1 reward runs first: for 21 frames it sets the map's focused mode to
				// actorIndex (0 to 20) and highlights layer lastTarget, then resets the map, fades
				// in and hides the layer. Exceptions from hiding the layer are swallowed, and the
				// panel delay below starts only on later frames.
				if (actionType == 1 && actorIndex > -1) {
					Level.map.setFocusedMode(actorIndex);
					if(lastTarget>=0){
						Level.map.setFocusedLayer(lastTarget);
					}

					actorIndex++;
					if (actorIndex > 20) {
						Level.map.resetFocusedState();
						assets.beginFadeIn();
						actorIndex = -1;
						try{
						if(lastTarget>=0){
							Level.map.setFocusedFlag(lastTarget, false);
						}
						}catch (Exception e){

						}
					}
					break;
				}
				// Modes 2 and 7 show their panel for 20 frames, then start the fade-out, and close
				// only after the curtain has finished closing (curtainDone and not
				// curtainOpening).
				if (animFrame == 20) {
					assets.beginFadeOut();
				}
				animFrame++;
				if (animFrame <= 20 || assets.curtainOpening || !assets.curtainDone) {
					break;
				}
				// finishTurn comes first so the mode is back to 0 before runAction, which may
				// queue a new Hud page through switchMenuPage.
				this.finishTurn();
				this.runAction(this.actionType, this.actionArg);
				break;
			case 3:
				{
					// Mode 3 walks the hero one moveStep per frame in its facing. With flipFlag
					// the walk ends once the trailing edge passes argZ (x - width / 2 when walking
					// right), otherwise after argX + 1 ticks.
					this.stepFourWay();
					int flag2 = 0;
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
						argY++;
						flag2 = argY > argX ? 1 : 0;
					}
					if (flag2 != 0) {
						// Ending the walk stands the hero, updates the cell under them and returns
						// control through finishTurn; flipFlag is cleared so the next walk ends by
						// time unless set again.
						player.setState(2, this.player.getDirection());
						updateSlotState(-1, false);
						this.finishTurn();
						this.flipFlag = false;
					}
					break;
				}
			case 4:
				// Mode 4 clears each listed block at (dropX, dropY) on every frame and ends when
				// dropIndex passes dropCount, e.g. dropCount 3 clears on 4 frames.
				if (dropIds != null) {
					for (int id = 0; id < dropIds.length; id++) {
						Level.map.clearFocusedBlock(dropIds[id], this.dropX, this.dropY);
					}
				}
				dropIndex++;
				if (dropIndex > dropCount) {
					this.finishTurn();
				}
				break;
			case 5:
				// Mode 5 walks horizontally in state 11 for argX + 1 frames, then stands.
				this.stepHorizontal();
				argY++;
				if (argY > argX) {
					player.setState(2, this.player.getDirection());
					updateSlotState(-1, false);
					this.finishTurn();
				}
				break;
			case 7:
				// Mode 7 is the plain dialog; it closes on its own after the same 20-frame delay
				// and curtain wait as mode 2, without any key.
				if (animFrame == 20) {
					assets.beginFadeOut();
				}
				animFrame++;
				if (animFrame <= 20 || assets.curtainOpening || !assets.curtainDone) {
					break;
				}
				this.finishTurn();
				break;
			case 8:
				// Mode 8 pans the camera. setMapPosition added the hero height to targetY, so
				// subtracting it here scrolls to the y it was given; the mode ends once
				// world.scrolling is false.
				this.world.scrollTo(this.targetX, this.targetY - this.player.getHeight());
				if (!this.world.scrolling) {
					finishTurn();
				}
				break;
			case 9:
				{
					// Mode 9 works like mode 3 but restarts state 35 on every step and stands in
					// state 35 at the end.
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
						player.setState(35, this.player.getDirection());
						updateSlotState(-1, false);
						this.finishTurn();
						this.flipFlag = false;
					}
					break;
				}
			case 10:
				// Mode 10 hides its objects at drawFrame 8 and 9 (drawFrame / 2 == 4) and ends at
				// drawFrame 12, while drawEffect plays small images 6 to 10.
				if (this.drawFrame / 2 == 4) {
					for (int id = 0; id < this.picIndices.length; id++) {
						Level.map.setFocusedFlag(this.picIndices[id], false);
					}
				}
				this.drawFrame++;
				if (this.drawFrame / 2 > 5) {
					this.setMode((byte) 0);
					this.finishTurn();
				}
				break;
			case 11:
				// Mode 11 is the reverse: at the same frames it shows the objects, and a -1 entry
				// places actor 0 at (baseX, baseY + 22).
				if (this.drawFrame / 2 == 4) {
					for (int id = 0; id < this.picIndices.length; id++) {
						if (this.picIndices[id] == -1) {
							placeActor(0, this.baseX, this.baseY + 22);
						} else {
							Level.map.setFocusedFlag(this.picIndices[id], true);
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
		// Runs once the reward panel has closed. For items (actionId 0) the id picks a story flag
		// to set, usually showing map object 0 too; blinkTarget is cleared first so no HUD element
		// keeps blinking.
		if (actionId == 0) {
			setRestTimer(-1);
			switch (extraData) {
				case 0:
					showTile(0);
					Flags.values[2] = 1;
					switchMenuPage(171, false);
					break;
				case 23:
					showTile(0);
					Flags.values[8] = 1;
					break;
				case 24:
					switchMenuPage(174, false);
					break;
				case 19:
					showTile(0);
					Flags.values[39] = 1;
					break;
				case 5:
					showTile(0);
					Flags.values[10] = 1;
					break;
				case 6:
					showTile(0);
					Flags.values[11] = 1;
					this.player.carriedId = -1;
					break;
				case 9:
					showTile(0);
					Flags.values[14] = 1;
					break;
				case 11:
					showTile(0);
					Flags.values[16] = 1;
					break;
				case 12:
					showTile(0);
					Flags.values[17] = 1;
					break;
				// Item 13 counts pick-ups in flag 23; the third opens Hud page 104 at once.
				case 13:
					Flags.values[23]++;
					if (Flags.values[23] >= 3) {
						this.switchMenuPage(104, true);
					}
					break;
				case 17:
					showTile(0);
					Flags.values[36] = 1;
					break;
				case 18:
					Flags.values[38] = 1;
					break;
				case 14:
					Flags.values[24] = 1;
					showTile(0);
					break;
				case 8:
					showTile(0);
					Flags.values[13] = 1;
					break;
				// Item 4 advances flag 7 in two steps: the first pick-up sets it to 1, the second
				// sets it to 2 and shows map object 0.
				case 4:
					if (Flags.values[7] == 1) {
						this.showTile(0);
						Flags.values[7] = 2;
					} else if (Flags.values[7] == 0) {
						Flags.values[7] = 1;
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
					Flags.values[3] = 1;
					break;
			}
		}
	}

	/** 角色按朝向水平移动一步 */
	private void stepHorizontal() {
		// Moves only for facings 0 and 2; up and down facings leave the hero in place.
		int direction = player.getDirection();
		switch (direction) {
			case 0:
				this.player.x += this.world.moveStep;
				break;
			case 2:
				this.player.x -= this.world.moveStep;
				break;
		}
		switch (direction) {
			case 0:
			case 2:
				// Already walking the same way, the walk cycle advances one step; otherwise
				// setState starts state 11 from its first frame.
				boolean inAction=player.isState(11, direction);
				if (inAction) {
					// 已在该动作中则推进一帧
					player.resetAnimation();
				}else{
					player.setState(11, direction);
				}
				break;
		}
	}

	/** 角色按朝向四向移动一步 */
	private void stepFourWay() {
		// Moves one moveStep in any of the four facings, using walk state 1 sideways and state 3
		// up and down.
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
				boolean inAction=player.isState(1, direction);
				if (inAction) {
					// 已在该动作中则推进一帧
					player.resetAnimation();
				}else{
					player.setState(1, direction);
				}
				break;
			case 1:
			case 3:
				boolean inActionVertical=player.isState(3, direction);
				if (inActionVertical) {
					player.resetAnimation();
				}else{
					player.setState(3, direction);
				}
				break;
		}
	}

	/** 角色按朝向移动一步并切换到动作 35 */
	private void stepAndAnimate() {
		// Unlike the other step methods, this calls setState(35) on every step, so the state 35
		// animation restarts each frame.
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
				this.player.setState(35, direction);
				break;
		}
	}
	/**
	 * Ends a scripted turn: mode 0, then either the pending Hud script resumes or state 2 is
	 * queued. actionLock and autoRestart are static, so setting them through this reaches every
	 * controller.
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

	/**
	 * Actor 0's states go to updateActorState and actor 1's to updateHero; an inactive actor is
	 * skipped.
	 */
	public void updateActor(int actorIndex) {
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

	/**
	 * Runs the timed effects of actor 0's current state. The switch reads actors[0], but the cases
	 * from 9 on read and move player, so they act on whichever actor is current.
	 */
	public void updateActorState() {
		switch (this.actors[0].getState()) {
			// State 4 is a jump: frames 1 to 4 lift the actor up to 14 px in 2-px steps, going
			// back one step at the first collision, and later frames fall until checkLanding
			// reports ground.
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
							if (Level.map.isOutOfFocus( actors[0].x,actors[0].y, actors[0].getWidth(),actors[0].getHeight(),false)) {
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
							actors[0].setState(2, actors[0].getDirection());
							this.world.settle();
						} else {
							// settle is called only when the actor isn't moving and Level.falling
							// is false; if it fails, or those conditions don't hold, the actor
							// drops 14 px this frame.
							if (!((this.player.moveState == 0) && !Level.falling
									&& this.world.settle())) {
								actors[0].y += 14;
							}
						}
						break;
				}
				// true keeps the old cell when the actor is between cells during the jump.
				updateSlotState(0, true);
				break;
			// State 7 falls 13 px per frame until checkLanding(..., 1) reports ground, then
			// stands.
			case 7:
				if (world.checkLanding(actors[0].getDirection(),actors[0].x,actors[0].y,1)) {
					Level.falling = false;
					actors[0].setState(2, actors[0].getDirection());
					this.world.settle();
				} else {
					actors[0].y += 13;
				}
				updateSlotState(0, false);
				break;
			case 8:
				// State 8 waits until the linked trigger reports done, then stands.
				if (world.trigger(actors[0].linkId)) {
					actors[0].setState(2, actors[0].getDirection());
				}
				break;
			case 9:
				// State 9 is the switch animation; from frame 8 the hero stands and the decoded
				// event toggles the map object between frames 0 and 1. The page pair is picked by
				// the old frame, e.g. event 1 with frame 0 opens page 16 and sets frame 1.
				if (player.getFrame()>=8) {
					player.setState(2, player.getDirection());
					// 高 16 位为对象编号，第 6-15 位为事件类型
					int zone = eventCode >> 16, flag = (eventCode>> 6) & 0x3FF;
					int del = 0;
					switch (flag) {
						case 1:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 16 : 17, false);
							break;
						case 2:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 22 : 23, false);
							break;
					}
				}
				break;
			// State 10 presses the object: frame 5 shifts its block down 10 px, frame 8 back up,
			// then the event toggles it like state 9.
			case 10:
				if (player.getFrame() == 5) {
					Level.map.clearFocusedBlock(eventCode >> 16, 0, 10);
				}
				if (player.getFrame()==8) {
					Level.map.clearFocusedBlock(eventCode >> 16, 0,-10);
				}
				if (player.getFrame()>=8) {
					player.setState(2, player.getDirection());
					int zone = eventCode>>16, flag = (eventCode >> 6)&0x3FF;
					int del = 0;
					switch (flag) {
						case 6:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 76 : 77, false);
							break;
						case 7:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 78 : 79, false);
							break;
						case 8:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 82 : 83, false);
							break;
						case 9:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 84 : 85, false);
							break;
						case 1:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 18 : 19, false);
							break;
						case 2:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 20 : 21, false);
							break;
						case 17:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 125 : 126, false);
							break;
						case 18:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 127 : 128, false);
							break;
					}
				}
				break;
			case 12:
				// On frame 8 state 12 shows objects 2 and 3, ends the turn and opens page 177.
				if(player.getFrame()==8){
					this.showTile(2);
					this.showTile(3);
					this.endTurn(true);
					switchMenuPage(177, false);

				}
				break;
			case 13:
				// Frames 16 to 22 move the hero 8 px left each, 56 px in all; the turn ends on
				// frame 36.
				if(player.getFrame()>=16&&player.getFrame()<=22){
					player.x-=8;
				}
				if(player.getFrame()==28+8){
					endTurn(true);
				}
				break;
			case 14:
				// On frame 14 object 6 returns to state 0, the turn ends and the repaired message
				// appears.
				if (player.getFrame() == 14) {
					this.applyTileState(6, 0);
					this.endTurn(true);
					this.showDialog(msgSwitchFixed);
					Level.map.drawFocusedFrame(6, 0, 24, 0);
				}
				break;
			case 22:
				if (player.mode == 9) {
					this.updateSlotState(0, false);
				}
				break;
			// State 20 frees the camera at the hero's position on frame 1 and lifts the hero 23
			// px, then relocks and lowers on frame 4. Every frame moves 5 px against the facing.
			case 20:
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
				this.player.x += (5 * (this.player.getDirection() == 2 ? 1 : -1));

				break;
			case 30:
				// State 30 runs 20 px per frame until the local x reaches 230, then snaps back to
				// exactly 230, e.g. local 245 moves x back 15.
				this.player.x += 20;
				if (Level.map.toLocalX(player.x) >= 230 ) {

					this.player.x=player.x-(Level.map.toLocalX(player.x)-230);
					this.player.setState(2, 0);
					updateSlotState(0, false);
					this.flagReady=true;
				}
				break;
			case 32:
				// State 32 pans the camera 80 px ahead on frame 1, shows object 56 and fills
				// blocks (3, 8) to (3, 11) with 2 on frame 11, and hands control back on frame 20.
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
					this.player.setState(2, 0);
					this.cameraLocked = true;
					this.endTurn(true);

				}
				break;
			case 38:
				// From frame 15 block 14 is cleared at (5, 0) each frame; from frame 26 the turn
				// ends, object 14 is hidden and item 37 (less secondItemCount) is granted.
				if (this.player.getFrame() - 1 > 13) {
					this.drawTile(14, 5, 0);
				}
				if (this.player.getFrame() - 1 >= 17 + 8) {
					this.endTurn(true);
					this.hideTile(14);
					this.selectTarget(0, 38 - 1);

				}
				break;
			case 39:
				// State 39 walks 5 px per frame until x reaches 605, then places the hero at (642,
				// 97).
				this.player.x += 5;
				if (this.player.x >= 605) {
					this.endTurn(true);
					this.player.x = 642;
					this.player.y = 97;
					this.player.setState(2, 0);
				}
				break;
			case 40:
				// Like state 10, but the hero ends climbing (state 41) and only event 19 is
				// handled.
				if (player.getFrame() == 5) {
					Level.map.clearFocusedBlock(eventCode >> 16, 0, 10);
				}
				if (player.getFrame()==8) {
					Level.map.clearFocusedBlock(eventCode >> 16, 0,-10);
				}
				if (player.getFrame()>=8) {
					player.setState(41, player.getDirection());
					int zone = eventCode >> 16, flag = (eventCode>> 6) & 0x3FF;
					int del = 0;
					switch (flag) {
						case 19:
							del = Level.map.getFrameIndexAt(zone);
							Level.map.drawFocused(zone, (del == 0 ? 1 : 0));
							switchMenuPage(del == 0 ? 129 : 130, false);
							break;
					}
				}
				break;
			case 47:
				// On frame 6 a type-6 projectile starts 15 px ahead and 24 px above the hero's
				// feet.
				if (player.getFrame() == 6) {
					int dir = player.getDirection() == 0 ? 1 : (-1);
					spawnObject(6, player.getDirection(), player.x + (15 * dir), player.y - 24);
				}
				break;
			case 49:
				// From frame 10 enemy 1 is sent into state 110, facing 2 when it is right of the
				// hero; the camera follows it while it lasts.
				if (player.getFrame() >= 5 + 5) {
					if (enemies[1] != null && !enemies[1].finished && enemies[1].getState() != 100+10) {
						enemies[1].setState(110,enemies[1].x > player.x ? 0x2:0x0);
					}
				}
				// updateEnemies may remove the finished enemy 1 (null) before the 10 ticks are up.
				if (enemies[1] != null && !enemies[1].finished) {
					this.cameraLocked = false;
					this.targetX = enemies[1].x;
					this.targetY = enemies[1].y + player.getHeight();
				} else {
					this.flashTimer++;
					if (this.flashTimer >= 10) {
						this.cameraLocked = true;
						this.player.setState(2, player.getDirection());
						this.flashTimer = -1;
					}
				}
				break;
		}
	}

   /**
    * Actor 1's version of the state effects. It differs from actor 0: the jump rises on frames 0
    * to 3 with walls checked with true, presses move 7 px, and events start through beginTurn
    * instead of switchMenuPage.
    */
   public void updateHero() {
       switch (actors[1].getState()) {
            case 4:
                switch (actors[1].getFrame()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        int step = 0;
                        // At most 7 tries of 2 px, so the jump rises 14 px per frame unless
                        // blocked.
                        while (step < 13) {
                            actors[1].y -= 2;
                            if (world.map.isOutOfFocus(actors[1].x, actors[1].y, actors[1].getWidth(), actors[1].getHeight(), true)) {
                                actors[1].y += 2;
                                break;
                            }
                            step += 2;
                        }
                        world.refresh();
                        break;
                    default:
                        world.refresh();
                        if (world.checkLanding(actors[1].getDirection(), actors[1].x, actors[1].y, 2)) {
                            world.falling = false;
                            actors[1].landed = true;
                            actors[1].setState(2, actors[1].getDirection());
                            world.settle();
                        } else if (player.moveState != 0 || world.falling || !world.settle()) {
                            actors[1].y += 14;
                        }
                        break;
                }
                updateSlotState(1, false);
                break;
            case 7:
                if (world.checkLanding(actors[1].getDirection(), actors[1].x, actors[1].y, 1)) {
                    world.falling = false;
                    actors[1].setState(2, actors[1].getDirection());
                    world.settle();
                } else {
                    actors[1].y += 13;
                }
                updateSlotState(1, false);
                break;
            case 8:
                if (world.trigger(actors[1].linkId)) actors[1].setState(2, actors[1].getDirection());
                break;
            case 9:
                // From frame 8 event 3 toggles its object and begins turn 49 or 50, picked by the
                // object's old frame.
                if (player.getFrame() >= 8) {
                    player.setState(2, player.getDirection());
                    int action = (eventCode >> 6) & 0x3FF;
                    int actorId = eventCode >> 16;
                    switch (action) {
                        default:
                            break;
                        case 3:
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 49 : 50, false);
                            break;
                    }
                }
                break;
            case 10:
                if (player.getFrame() == 5) world.map.clearFocusedBlock(eventCode >> 16, 0, 7);
                if (player.getFrame() == 8) world.map.clearFocusedBlock(eventCode >> 16, 0, -7);
                if (player.getFrame() >= 8) {
                    player.setState(2, player.getDirection());
                    int action = (eventCode >> 6) & 0x3FF;
                    int actorId = eventCode >> 16;
                    switch (action) {
                        default:
                            break;
                        case 3: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 52 : 53, false);
                            break;
                        }
                        case 4: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 59 : 60, false);
                            break;
                        }
                        case 5: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 61 : 62, false);
                            break;
                        }
                        case 10: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 94 : 95, false);
                            break;
                        }
                        case 11: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 96 : 97, false);
                            break;
                        }
                        case 12: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 98 : 99, false);
                            break;
                        }
                        case 13: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 107 : 108, false);
                            break;
                        }
                        case 14: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 109 : 110, false);
                            break;
                        }
                        case 15: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 111 : 112, false);
                            break;
                        }
                        case 16: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 114 : 115, false);
                            break;
                        }
                    }
                }
                break;
            case 22:
                updateSlotState(1, false);
                break;
            // State 23 climbs until y is 95 or less, then places the hero at (446, 100) and ends
            // the turn.
            case 23:
                if (player.y <= 95) {
                    player.x = 446;
                    player.y = 100;
                    endTurn(true);
                    updateSlotState(1, false);
                }
                break;
            case 24:
                // State 24 pans the camera 5 px further down each frame; from frame 21 ((frame -
                // 1) * 5 reaches 100) object 1 is hidden and item 26 (less secondItemCount) is
                // granted.
                cameraLocked = false;
                targetX = player.x - 54;
                targetY = player.y - 13 + (player.getFrame() - 1) * 5;
                if ((player.getFrame() - 1) * 5 < 100) break;
                hideTile(1);
                selectTarget(0, 26);
                break;
            case 25:
                // State 25 hides the event object and the world HUD on frame 4; from frame 8 the
                // object is shown again, and event 1 also toggles it and shows the HUD.
                if (player.getFrame() == 4) {
                    hideTile(eventCode >> 16);
                    world.hideHud = true;
                }
                if (player.getFrame() >= 8) {
                    player.setState(2, player.getDirection());
                    int action = (eventCode >> 6) & 0x3FF;
                    int actorId = eventCode >> 16;
                    showTile(actorId);
                    switch (action) {
                        default:
                            break;
                        case 1:
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            world.hideHud = false;
                            break;
                    }
                }
                break;
            case 26:
                // On frame 5 a type-2 projectile starts 25 px ahead at foot height.
                if (player.getFrame() == 5) spawnObject(2, player.getDirection(), player.x + ((player.getDirection() == 0) ? 1 : -1) * 25, player.y);
                break;
            case 27:
            case 28:
                // States 27 and 28 walk right 2 px per frame, or 10 once the camera has reached
                // the right edge (cameraX + 176 at least the map width). Past the edge by 14 px,
                // three or more lives begin turn 64, otherwise the game-over prompt opens.
                player.x = player.x + ((world.cameraX + 176 >= world.map.getGroupWidth()) ? 10 : 2);
                if (player.x > world.map.getGroupWidth() + 14) {
                    if (world.lives >= 3) beginTurn(64, true);
                    else showDialog(1);
                }
                break;
            case 36:
                // On frame 1 the hero is lifted 40 px.
                if (player.getFrame() == 1) player.y -= 40;
                break;
            case 40:
                if (player.getFrame() == 5) world.map.clearFocusedBlock(eventCode >> 16, 0, 7);
                if (player.getFrame() == 8) world.map.clearFocusedBlock(eventCode >> 16, 0, -7);
                if (player.getFrame() >= 8) {
                    player.setState(41, player.getDirection());
                    int action = (eventCode >> 6) & 0x3FF;
                    int actorId = eventCode >> 16;
                    switch (action) {
                        default:
                            break;
                        case 20: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 143 : 144, false);
                            break;
                        }
                        case 21: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 145 : 146, false);
                            break;
                        }
                        case 22: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 147 : 148, false);
                            break;
                        }
                        case 23: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 149 : 150, false);
                            break;
                        }
                        case 24: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 151 : 152, false);
                            break;
                        }
                        case 25: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 153 : 154, false);
                            break;
                        }
                        case 26: {
                            int flag = world.map.getFrameIndexAt(actorId);
                            world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                            beginTurn(flag == 0 ? 155 : 156, false);
                            break;
                        }
                    }
                }
                break;
            case 43:
                // On frame 64 block 1 moves down 8 px; on frame 68 object 1 is toggled, the hero
                // climbs facing left and turn 149 or 150 begins.
                if (player.getFrame() == 64) world.map.clearFocusedBlock(1, 0, 8);
                if (player.getFrame() == 68 && player.getFrame() == 68) {
                    int actorId = 1;
                    int flag = world.map.getFrameIndexAt(actorId);
                    world.map.drawFocused(actorId, flag == 0 ? 1 : 0);
                    player.setState(41, 2);
                    beginTurn(flag == 0 ? 149 : 150, false);
                }
                break;
            case 44:
                // These returns leave updateHero at once; frames 4 and 8 redraw object 1 with
                // frames 105 and 106 and shift it, and frame 12 begins turn 165.
                switch (player.getFrame()) {
                    default:
                       return;
                    case 4:
                        world.map.drawFocusedFrame(1, 0, 105, 0);
                        world.map.clearFocusedBlock(1, -2, 0);
                       return;
                    case 8:
                        world.map.drawFocusedFrame(1, 0, 106, 0);
                        world.map.clearFocusedBlock(1, -9, 0);
                       return;
                    case 12:
                       beginTurn(165, true);
                       return;
                }
            case 45:
                // Frames before 20 do nothing; frame 33 redraws object 2 and shifts it, and frame
                // 40 ends the turn and begins turn 170 with the hero climbing to the right.
                if (player.getFrame() / 2 < 10) break;
                switch (player.getFrame()) {
                    default:
                        break;
                    case 33:
                        world.map.drawFocusedFrame(2, 2, 21, 0);
                        world.map.clearFocusedBlock(2, -3, 30);
                        break;
                    case 40:
                        endTurn(true);
                        player.setState(41, 0);
                        beginTurn(170, false);
                        break;
                }
                break;
            case 47:
                // On frame 8 a type-6 projectile starts 45 px ahead and 17 px up.
                if (player.getFrame() == 8) spawnObject(6, player.getDirection(), player.x + ((player.getDirection() == 0) ? 1 : -1) * 45, player.y - 17);
                break;
            case 48:
                // Three shots: frames 5, 8 and 11 each start a type-5 projectile 30 px ahead and
                // 15 px up.
                if (player.getFrame() != 5 && player.getFrame() != 8 && player.getFrame() != 11) break;
                spawnObject(5, player.getDirection(), player.x + ((player.getDirection() == 0) ? 1 : -1) * 30, player.y - 15);
                break;
            default:
                break;
        }
    }

    /**
     * Every id opens the game-over prompt as a yes/no dialog (mode 12); onKeyPressed handles its
     * answer.
     */
    public void showDialog(int id) {
       switch (id) {
          default:
             showDialogAlt(gameFailedMessage);
             return;
       }
    }

    /**
     * Resets the game, stops the sound and requests scene 3, or 14 when sellMode is not 0.
     */
    public void gotoMenu() {
       resetGame();
       DrawUtil.stopSound();
       if (GameMain.sellMode == 0) {
          GameMain.requestScene(3);
       } else {
          GameMain.requestScene(14);
       }
    }

    /**
     * Tears down the stage: the map, the image caches, the projectile, effect and item arrays,
     * enemies, actors and the book text, then every counter through resetAll. State 18 is applied
     * at once, so leaveState of the old state runs now.
     */
    public void resetGame() {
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

       resetAll();
       setNextState(18);
       updateState();
    }

    private void drawOverlay(Graphics graphics) {
       assets.drawInGameMenu(graphics);
    }

    /**
     * Draws the state first, then the mode overlay on top.
     */
    public void paint(Graphics graphics) {
        switch (currentStage) {
            case 1:
                drawStageIntro(graphics);
                break;
            case 2:
                drawGame();
                break;
            // State 3 is the switch fade: updateFade steps it and world.update is the only
            // drawing.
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

        switch (frameCounter) {
            case 0:
                // Mode 0 shows the toast in a band for about 21 frames, then clears it.
                if (message != "") {
                    assets.drawTabBand(DrawUtil.graphics, 50, 153);
                    DrawUtil.graphics.setColor(13369335);
                    DrawUtil.graphics.drawString(message, 88, 101, 17);
                    ++animFrame;
                    if (animFrame > 20) {
                        animFrame = 0;
                        message = "";
                    }
                }
                break;
            case 1:
                // Mode 1 is the book text; the right soft key closes it through finishTurn even
                // before the TextScreen is done.
                switch (DrawUtil.pressedKey) {
                    case -7:
                        finishTurn();
                        break;
                    default:
                        break;
                }

                GameMain.clearTouchAreas();
                menu.render();
                GameMain.smallImages.getImage(16);
                DrawUtil.drawClipped(GameMain.smallImages.image, 1, 212, animFrame2 / 4 % 2 == 0 ? 0 : 13, 0, 13, 8);
                drawFlashPanel();
                break;
            case 2:
                GameMain.clearTouchAreas();
                drawLevelPanel();
                break;
            default:
                break;
            case 7:
                GameMain.clearTouchAreas();
                drawListMenu();
                break;
            case 10:
            case 11:
                GameMain.clearTouchAreas();
                drawEffect(graphics);
                break;
            case 12:
                GameMain.clearTouchAreas();
                drawListMenu();
        }

    }

    /**
     * Registers the right soft key touch area at the bottom right, then draws the blinking image
     * while animTick allows it.
     */
    private void drawFlashPanel() {
       GameMain.addTouchArea(-7, 149, 200, 27, 20);
       if (animTick / 2 % 2 == 0) {
          GameMain.smallImages.getImage(30);
          DrawUtil.graphics.drawImage(GameMain.smallImages.image, 149, 206, 20);
       }

       ++animTick;
       if (animTick / 2 >= 11) {
          animTick = 22;
       }

    }

    /**
     * Paints a play frame in a fixed order: the world, the flashing marker, the heroes, the
     * clipped map pass, enemies, projectiles and effects, world objects, the HUD and finally the
     * letterbox bars, so the HUD covers everything but the bars.
     */
    private void drawGame() {
       DrawUtil.fillScreen(0);
       world.update();
       if (flashTimer > -1 && flashTimer < 10 && flashTimer % 2 == 0) {
          GameMain.smallImages.getImage(2);
          DrawUtil.graphics.drawImage(GameMain.smallImages.image, Level.toScreenX(709), Level.toScreenY(152), 20);
       }

       updatePlayers();
       reloadStage();
       tickEnemies();
       renderFrame();
       world.updateObjects();
       if (!world.isReady()) {
          world.updateEffects();
       }

       drawHud(DrawUtil.graphics);
       GameMain.smallImages.getImage(16);
       DrawUtil.drawClipped(GameMain.smallImages.image, 1, 209, animFrame2 / 4 % 2 == 0 ? 0 : 13, 0, 13, 8);
       ++animFrame2;
       if (animFrame2 >= 20) {
          animFrame2 = 0;
       }

       // Bars grow or shrink by fadeStep each frame. Shrinking from 40 by -5, the last drawn
       // height is 0 and fading turns off once fadeHeight reaches -10; growing from 0, the bars
       // stop at the clamp and stay.
       if (fading) {
          DrawUtil.graphics.setColor(0);
          int fade = fadeHeight;
          int maxFade = 40;
          switch (chapter) {
             case 1:
             case 3:
             case 5:
             case 103:
                // 41 then falls into default; the other chapters keep 40.
                maxFade = 41;
             default:
                break;
          }

          if (fade > maxFade) {
             fade = maxFade;
          }

          if (fade < 0) {
             fade = 0;
          }

          DrawUtil.graphics.fillRect(0, 0, 176, fade);
          DrawUtil.graphics.fillRect(0, 220 - fade, 176, fade);
          fadeHeight += fadeStep;
          if (fadeHeight < -5) {
             fading = false;
          }
       }

    }

    /**
     * drawFrame 1 to 10 show small images 6 to 10, two frames each, centred (anchor 3) on (baseX,
     * baseY).
     */
    public void drawEffect(Graphics graphics) {
       if ((drawFrame - 1) / 2 >= 0 && (drawFrame - 1) / 2 <= 4) {
          GameMain.smallImages.getImage(6 + (drawFrame - 1) / 2);
          graphics.drawImage(GameMain.smallImages.image, Level.toScreenX(baseX), Level.toScreenY(baseY), 3);
       }

    }

    private void setMessage2(String text) {
       message = text;
       animFrame = 0;
    }

	private void drawHud(Graphics graphics) {
		// stages 100..105 pick one of three background frames
		int frame = chapter;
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
		GameMain.rawImages.getImage(15 + frame % 2);
		graphics.drawImage(GameMain.rawImages.image, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The weapon icon shows when a weapon is held; while blinkTarget is 0 it shows only on odd
		// blinkTicks.
		if (this.itemSlot >= 0 && (this.blinkTarget != 0 || this.blinkTick % 2 != 0)) {
			GameMain.rawImages.getImage(18);
			graphics.drawImage(GameMain.rawImages.image, 53, 31, Graphics.HCENTER | Graphics.VCENTER);
			MapObject.icons.getImage(20 + this.itemSlot);
			graphics.drawImage(MapObject.icons.image, 53, 31, Graphics.HCENTER | Graphics.VCENTER);
		}
		GameMain.rawImages.getImage(5);
		graphics.drawImage(GameMain.rawImages.image, 105, 5, Graphics.TOP | Graphics.LEFT);
		// The door counter shows with signalStrength 1. A count of 0 is drawn from qqImages;
		// otherwise each digit is a row of small image 27 at 11 + digit * 11, e.g. 37 draws rows
		// 44 and 88.
		if (GameMain.signalStrength == 1 && (this.blinkTarget != 1 || this.blinkTick % 2 != 0)) {
			MapObject.icons.getImage(44);
			graphics.drawImage(MapObject.icons.image, 136, 215, Graphics.BOTTOM | Graphics.RIGHT);
			if (this.coins == 0) {
				GameMain.qqImages.getImage(0);
				DrawUtil.drawClipped(GameMain.qqImages.image, 138, 202, 0, 0, 11, 11);
				DrawUtil.drawClipped(GameMain.qqImages.image, 138 + 13, 202 - 2, 0, 10 * 11, 11, 11);
				DrawUtil.drawClipped(GameMain.qqImages.image, 138 + 13 + 9, 202 - 2, 0, 10 * 11, 11, 11);
			} else {
				GameMain.smallImages.getImage(27);
				DrawUtil.drawClipped(GameMain.smallImages.image, 138, 202, 0, 0, 11, 11);
				DrawUtil.drawClipped(GameMain.smallImages.image, 138 + 13, 202 - 2, 0, 11 + coins / 10 * 11, 11, 11);
				DrawUtil.drawClipped(GameMain.smallImages.image, 138 + 13 + 9, 202 - 2, 0, 11 + coins % 10 * 11, 11, 11);
			}
		}
		// One pass per quick slot; a slot holding -1 draws nothing.
		for (int so = 0; so < this.counts.length; so++) {
			if (this.counts[so] >= 0) {
				// A ready item, or any item while quick slots blink, draws a marker over the
				// hero's head that swaps cells every 2 frames, and highlights its slot every other
				// frame.
				if (this.doneFlags[this.counts[so]] || (this.blinkTarget == 2 && this.blinkTick % 2 == 0)) {
					if (hudTick % 2 == 0) {
						GameMain.rawImages.getImage(6);
						DrawUtil.drawClipped(GameMain.rawImages.image, 108 + 26 * so, 8, 0 + 36 * so, 0, 36, 21);
					}
					GameMain.rawImages.getImage(0);
					SpriteDraw.drawRegion(GameMain.rawImages.image,
					        Level.toScreenX(player.x),
					        Level.toScreenY(player.y - player.getHeight()),
					        ( ((hudTick % 4) < 2) ? 0 : 1) * 21, 0, 21, 16, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (blinkTarget == 2) {
					if (this.blinkTick % 2 == 0) {
						GameMain.rawImages.getImage(6);
						DrawUtil.drawClipped(GameMain.rawImages.image, 108 + 26 * so, 8, 0 + 36 * so, 0, 36, 21);
					}
					GameMain.rawImages.getImage(0);
					SpriteDraw.drawRegion(GameMain.rawImages.image, 
					        122 + 25 * so, 
					        50, 
					        ( ((this.blinkTick % 4) < 2) ? 0 : 1) * 21, 0, 21, 16, Graphics.BOTTOM | Graphics.HCENTER);
				}
				MapObject.icons.getImage(20 + this.counts[so]);
				graphics.drawImage(MapObject.icons.image, 125 + so * 27, 17, Graphics.HCENTER | Graphics.VCENTER);
			}
			// The leader's health bar shows in phase 0 while the leader lives. Black covers the
			// missing part: hp 30 of 60 gives 50, so x 88 to 138 is blacked out.
			if (this.confirmVisible && this.phase == 0 && (this.enemies != null && this.enemies[0] != null && this.enemies[0].hp > 0)) {
				// partner health bar: the missing part is painted over in black
				GameMain.smallImages.getImage(5);
				graphics.drawImage(GameMain.smallImages.image, 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.setColor(0);
				int temp = enemies[0].hp * 100 / enemies[0].maxHp;
				graphics.fillRect(38 + temp, 214, 100 - temp, 3);
			}
		}
		this.hudTick++;
		if (this.hudTick >= 20) {
			this.hudTick = 0;
		}
		// Chapter 102 draws world.timer's last digit followed by two fixed cells.
		if (chapter == 102) {
			if (countdownDelay > 0) {
				countdownDelay--;
			}
			if (countdownDelay >= 1 && this.world.timer <= 3) {
				GameMain.smallImages.getImage(29);
				DrawUtil.drawClipped(GameMain.smallImages.image, 72, 41, 0, this.world.timer % 10 * 16 - 16, 12, 16);
			} else {
				GameMain.smallImages.getImage(27);
				DrawUtil.drawClipped(GameMain.smallImages.image, 72 + 1, 44, 0, 11 + this.world.timer % 10 * 11, 11, 11);
			}
			if (countdownDelay > 0) {
				countdownDelay--;
			}
			GameMain.smallImages.getImage(27);
			DrawUtil.drawClipped(GameMain.smallImages.image, 72 + 12, 44, 0, 11 + 11 * 10, 11, 11);
			DrawUtil.drawClipped(GameMain.smallImages.image, 72 + 12 + 11, 44, 0, 44, 11, 11);
		}
		// while invincible the hearts blink
		if (this.player.isInvincible() || GameController.debugMode) {
			// On even counts the method returns here, so the hearts, the blinkTick step and the
			// chapter 0 check below are skipped on those frames.
			this.flashTick++;
			if (this.flashTick % 2 == 0) {
				return;
			}
		}
		if (frameCounter == 12) {
		}
		// hearts: five empty ones, then full and half ones over them
		GameMain.rawImages.getImage(2);
		// Five empty hearts first, then one full heart per 2 hp and a half heart for an odd hp
		// over them: hp 7 gives full hearts at x 43, 54 and 65 and a half heart at 76.
		int hpx = 43;
		for (int i = 0; i < 5; i++) {
			DrawUtil.drawClipped(GameMain.rawImages.image, 43 + 11 * i, 4, 22, 0, 11, 10);
		}
		for (int i = 0; i < player.hp / 2; i++) {
			DrawUtil.drawClipped(GameMain.rawImages.image, hpx, 4, 0, 0, 11, 10);
			hpx += 11;
		}
		if (player.hp % 2 != 0) {
			DrawUtil.drawClipped(GameMain.rawImages.image, hpx, 4, 11, 0, 11, 10);
			hpx += 11;
		}
		if (this.blinkTarget >= 0) {
			this.blinkTick++;
		}
		// In chapter 0 without activatedMain, standing in area 4 past x 125 queues SMS action (0,
		// 0) on every frame drawn.
		if (GameMain.activatedMain == 0 && chapter == 0) {
			if (Level.map.focusIndex == 4 && this.player.x > 125) {
				assets.queueSmsAction((byte) 0, (byte) 0);
			}
		}
	}

	/**
	 * State 8, the choice menu. Confirming spends a door; with full hp it is refunded and a toast
	 * shows, otherwise state 9 heals. The right soft key returns to play.
	 */
	private void drawChoiceMenu(Graphics graphics) {
		if ((this.assets.curtainOpening && this.assets.curtainDone) || !this.assets.curtainOpening) {
			DrawUtil.fillScreen(0x356D);
		}
		int margin = 10;
		int y = 160;
		this.assets.drawCurtain(graphics, y, 15, 0x4B73, 110 - margin);
		if (this.assets.curtainDone && this.assets.curtainOpening) {
			this.partnerIndex = 1;
			int ms = -1;
			switch (DrawUtil.pressedKey) {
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
				this.coins--;
				switch (ms) {
					case 1:
						if (player.hp == 10) {
							this.coins++;
							setMessage2(lowCountMsg);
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
			graphics.drawString(chooseAllyMessage, 88, 35 - margin + 0, Graphics.TOP | Graphics.HCENTER);
			int u = 150 - margin;
			int v = (this.partnerIndex == 0) ? 44 : this.partnerIndex == 1 ? 88 : 132;
			graphics.setColor(this.arcTick % 2 == 0 ? 0xfff000 : 0xff4d00);
			this.arcTick += 1;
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
			this.assets.drawMarqueeAlt(graphics, optionLabels[partnerIndex], 0,
			        185, 176, 35, 0);
			this.assets.drawFlashEffect(graphics);
			return;
		}
	}

	/**
	 * State 9's healing burst, beside the hero on the side away from the nearer screen edge and
	 * mirrored on the right half. animStep / 2 of 0 to 2 grows through images 21 to 23, 3 to 11
	 * holds 23 with image 25, and 12 to 14 shrinks back (12 gives 23, 14 gives 21).
	 */
	private void drawBurstEffect(Graphics graphics) {
		int screenY = Level.toScreenY(this.player.y);
		int screenX = Level.toScreenX(this.player.x);
		int side = 0;
		if (screenX > 88) {
			side = 2;
			screenX -= 30;
		} else {
			screenX += 30;
		}
		switch (this.animStep / 2) {
			case 0:
			case 1:
			case 2:
			case 12:
			case 13:
			case 14: {
				final int burst = (this.animStep / 2 >= 3) ? (15 - this.animStep / 2 - 1) : (this.animStep / 2);
				if (side == 0) {
					graphics.drawImage(GameMain.smallImages.getImage(21 + burst), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				}
				DrawUtil.drawMirrored(GameMain.smallImages.getImage(21 + burst), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			}
			default:
				if (side == 0) {
					graphics.drawImage(GameMain.smallImages.getImage(23), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.drawImage(GameMain.smallImages.getImage(25), screenX - 4, screenY - 20, Graphics.BOTTOM | Graphics.RIGHT);
					break;
				}
				DrawUtil.drawMirrored(GameMain.smallImages.getImage(23), screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawImage(GameMain.smallImages.getImage(25), screenX + 4, screenY - 20, Graphics.BOTTOM | Graphics.LEFT);
				break;
		}
		// From step 2 the hero's flashing flag alternates every step.
		if (this.animStep >= 2) {
			this.player.flashing = (this.animStep % 2 == 0);
		}
		this.animStep++;
		// After 30 steps the hero gains 6 hp, capped at 10 (7 becomes 10), and play resumes in
		// state 2.
		if (this.animStep / 2 >= 15) {
			this.player.hp += 6;
			if (this.player.hp > 10) {
				this.player.hp = 10;
			}
			this.player.flashing = false;
			setNextState(2);
		}
	}

	private void drawLevelPanel() {
		// Nothing is drawn while the type-1 reward animation is still running.
		if (this.actionType == 1 && this.actorIndex > -1) {
			return;
		}
		// encodedText[0] is the line count and must be at least 1. For 3 lines the curtain starts
		// at y 90 and the text at y 81.
		this.assets.drawCurtain(DrawUtil.graphics, 50 + (encodedText[0] - 1) * 20, 153, 0x4B73, 110);
		if (this.assets.curtainDone && this.assets.curtainOpening) {
			drawWrappedText(DrawUtil.graphics, 88, (101 - (encodedText[0] - 1) * 20 / 2), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Modes 7 and 12: the dialog lines are drawn 18 px apart from y 92. Mode 12 adds a soft key
	 * bar whose yes key and touch area appear only while confirmVisible.
	 */
	private void drawListMenu() {
		this.assets.drawCurtain(DrawUtil.graphics, 50, 153, 0x4B73, 110);
		if (this.assets.curtainDone && this.assets.curtainOpening) {
			DrawUtil.graphics.setColor(0xffffff);
			for (int line = 0; line < this.animator.lineCount; line++) {
				DrawUtil.graphics.drawString(this.animator.getLine(line), 88, 92 + 18 * line, Graphics.TOP | Graphics.HCENTER);
			}
			if (frameCounter == 12) {
				// yes / no soft key bar
				DrawUtil.graphics.setColor(0x4B73);
				DrawUtil.graphics.fillRect(0, 196, 176, 24);
				DrawUtil.graphics.setColor(0xffffff);
				if (this.confirmVisible) {
					GameMain.addTouchArea(-6, 0, 190, 30, 30);
					DrawUtil.graphics.drawString("\u662f", 2, 199, Graphics.TOP | Graphics.LEFT);
				}
				GameMain.addTouchArea(-7, 146, 190, 30, 30);
				DrawUtil.graphics.drawString("\u5426", 174, 199, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	/**
	 * Steps movement from the held key: releasing it stops walking and turns climbing states 35
	 * and 42 into hanging state 41 where the spot allows climbing. Then the pressed key acts by
	 * the hero's state.
	 */
	private void handleKey(int keyCode) {
		// 268435455 marks a released key
		if (DrawUtil.heldKey == 268435455) {
			if (this.player.getState() == 1) {
				this.player.setState(2, this.player.getDirection());
			}
			if (this.player.getState() == 35 && this.world.isClimbable()) {
				this.player.setState(41, this.player.getDirection());
			}
			if (this.player.getState() == 42 && this.world.isClimbable()) {
				this.player.setState(41, this.player.getDirection());
			}
		}
		// In state 5 any key other than left or right returns the hero to standing and ends here.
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
						if (this.world.tryPush(0)) {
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
						if (this.world.tryPush(2)) {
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
						if (!Level.map.isOutOfFocus(this.player.x,
						        this.player.y + 8,
						        this.player.getWidth(),
						        this.player.getHeight(), true)) {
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
						// Up is ignored from standing or walking while climbBlocked holds on floor
						// 3.
						if (this.world.climbBlocked && this.player.floor == 3) {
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
						if (!Level.map.isOutOfFocus(this.player.x,
						        this.player.y - 8,
						        this.player.getWidth(),
						        this.player.getHeight(), true)) {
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

	/**
	 * Starts a jump toward side (state 4 with animFlag 1) when world.canJump allows it; the state
	 * 4 handlers then lift and drop the actor.
	 */
	private void tryPlaceItem(int side) {
		if (this.world.canJump(side, this.player.x, this.player.y)) {
			this.player.setAnimFlag(1);
			this.player.setState(4, side);
		}
	}

	/**
	 * Enters climbing state 35 if needed, then updates the cell only when the climb step moved the
	 * hero.
	 */
	private void handleClimbKey(int side) {
		GameController.moveAllowed = true;
		if (!this.player.isState(35, this.player.getDirection())) {
			this.player.setState(35, this.player.getDirection());
		}
		if (!this.world.climb(side, this.player.x, this.player.y)) {
			return;
		}
		this.updateSlotState(-1, false);
	}

	/**
	 * Sideways keys in state 5 advance the animation, then the cell is updated only if
	 * world.useInDirection acted.
	 */
	private void handleUseKey(int side) {
		switch (side) {
			case 0:
			case 2:
				this.player.resetAnimation();
				break;
			default:
				break;
		}
		if (!this.world.useInDirection(side)) {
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
		if (!this.world.actInDirection(side)) {
			return;
		}
		this.updateSlotState(-1, false);
	}

	public void playEffect(int byteRes) {
		switch (byteRes) {
			case 0:
				DrawUtil.playSound(this.assets.menuBattle);
				break;
			case 1:
				DrawUtil.playSound(this.assets.menuResult);
				break;
			default:
				break;
		}
	}

	/**
	 * canMove is checked before anything changes. A move world.move refuses stops a walking hero,
	 * and in mode 2 also sets pose 0.
	 */
	private void handleMoveKey(int side) {
		if (!this.world.canMove(side, this.player.x, this.player.y)) {
			return;
		}
		GameController.moveAllowed = true;
		this.world.setMoved(true);
		if (!this.world.move(side, this.player.x, this.player.y)) {
			if (this.player.getState() == 1) {
				this.player.setState(2, this.player.getDirection());
				if (frameCounter == 2) {
					this.player.setDisplayFrame(0);
				}
			}
			return;
		}
		// moveAllowed is set true just before world.move, and the walk animation runs only if it
		// is still true afterwards.
		if (GameController.moveAllowed) {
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

	private boolean checkAutoAction() {
		// Takes the first quick slot whose item is both held and ready, then starts that item's
		// scripted turn.
		this.activeItem = -1;
		for (int test_slot = 0; test_slot < 2; test_slot++) {
			if (this.counts[test_slot] > -1 && this.enabledFlags[this.counts[test_slot]]
			        && this.doneFlags[this.counts[test_slot]]) {
				this.activeItem = this.counts[test_slot];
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
				// Item 2 snaps the hero to x 395 facing right when left of 430, otherwise to x 465
				// facing left.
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
			// reads enemies[1], so that entry must be set.
			case 8:
				this.beginTurn(8, true);
				this.endTurn(true);
				this.player.setState(49, this.enemies[1].x < this.player.x ? 2 : 0);
				break;
			case 9:
				this.player.setState(32, 0);
				this.beginTurn(9, true);
				return true;
			case 11:
				GameController.flagReady = false;
				this.player.setState(30, 0);
				this.beginTurn(11, true);
				return true;
			case 12:
				GameController.flagReady = true;
				GameController.battleEnded = true;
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
				Level.map.drawFocusedBlock(0, 8, -1);
				Level.map.drawFocusedBlock(1, 8, -1);
				Level.map.drawFocusedBlock(2, 8, -1);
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
	 * Mode 6 has no step in updateScene, so the turn lasts until endTurn(true) or finishTurn ends
	 * it; controlSlot also empties the item's quick slot.
	 */
	private void beginTurn(int eventType, boolean controlSlot) {
		this.setMode((byte) 6);
		GameController.actionLock = true;
		if (controlSlot) {
			this.releaseSlot(eventType);
		}
	}

	/**
	 * Stands the hero and clears activeItem; with controlSlot it also ends the turn.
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
		final int cellTec = this.world.cellAt(player.x, player.y);
		// A zero low nibble means no switch here. An object in frame 2 shows the broken message
		// and fails.
		if ((cellTec & 15) == 0) {
			return false;
		}
		if (Level.map.getFrameIndexAt(cellTec >> 16) == 2) {
			this.showDialog(brokenMessage);
			return false;
		}
		byte eid = 0;
		// The cell kind picks the hero state: 0 gives 9, 1 gives 10, 2 gives 25, 3 gives 40. E.g.
		// object 5, event 1, kind 1, nibble 3 is 327763 and gives state 10 facing 2.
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
		// full value is kept in eventCode for later use.
		this.player.setState(eid, (cellTec & 15) - 1);
		this.eventCode = cellTec;
		return true;
	}

	/**
	 * Uses the held weapon while standing or climbing, or only while standing in chapter 3. It
	 * returns true even for an id with no case.
	 */
	private boolean tryUseSlot() {
		if (this.itemSlot >= 0 && this.player.hp > 0) {
			if (this.player.getState() == 2 || this.player.getState() == 35
			        || this.player.getState() == 41) {
				if (chapter == 3) {
					if (this.player.getState() != 2) {
						return false;
					}
				}
				int dir = (player.getDirection() == 0) ? 1 : -1;
				switch (this.itemSlot) {
					case 3:
						DrawUtil.playSound(this.assets.menuShop);
						this.player.setState(18, player.getDirection());
						this.spawnObject(0, this.player.getDirection(), this.player.x + dir * 24, this.player.y - 22);
						break;
					case 5:
						DrawUtil.playSound(this.assets.menuOptions);
						this.player.setState(26, player.getDirection());
						if (chapter == 1 && Level.map.focusIndex == 7 && this.player.floor == 3 && this.player.getDirection() == 0) {
							GameController.cameraLocked = false;
							this.targetX = 583;
							this.targetY = 686;
						}
						break;
					case 10:
						DrawUtil.playSound(this.assets.menuSave);
						this.player.setState(19, player.getDirection());
						this.spawnObject(1, this.player.getDirection(), this.player.x + dir * 33, this.player.y - 28);
						break;
					case 13:
						DrawUtil.playSound(this.assets.menuLoad);
						this.player.setState(48, player.getDirection());
						break;
					case 19:
						DrawUtil.playSound(this.assets.menuRules);
						int duo;
						// Facing up or down, the weapon is aimed by the last horizontal flip:
						// flipH 2 aims left, anything else right.
						switch (player.getDirection()) {
							case 1:
							case 3:
								duo = (this.player.flipH == 2) ? 2 : 0;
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
				return true;
			}
		}
		return false;
	}

	/**
	 * State 3 counts animStep up by 1 per frame; at 4 both switch objects get frame 3,
	 * world.refreshSwitch runs and the count reverses. Once below 0 the new switch becomes
	 * switchFrom and play resumes.
	 */
	private void updateFade() {
		this.animStep += this.scrollDir;
		if (this.animStep >= 4) {
			Level.map.drawFocused(this.switchFrom, 3);
			Level.map.drawFocused(this.switchTo, 3);
			this.world.refreshSwitch(this.switchTo);
			this.scrollDir = -1;
		}
		if (this.animStep < 0) {
			this.switchFrom = this.switchTo;
			this.setNextState(2);
		}
	}

	public int[] offsets;

	/**
	 * State 1: the loading bar of the next chapter. The black cover shrinks from the left as
	 * animStep grows; at 20 of 40 it starts 20 * 113 / 40 = 56 px in.
	 */
	private void drawStageIntro(Graphics g) {

		DrawUtil.fillScreen(0);

		int introY = 62;

		int chapterNum = -1;

		int itemId = 0;
		if (chapter >= 100) {
			itemId = 110;
			chapterNum = (chapter - 100) / 2;
		} else {
			itemId = 130;
		}

		// Story chapters draw the chapter icon (row chapter * 23), a second icon and the title;
		// extra stages draw only the bar, at y 110 instead of 130.
		if (chapterNum == -1) {

			GameMain.smallImages.getImage(34);

			DrawUtil.drawClipped(GameMain.smallImages.image, 54, introY, 0, chapter * 23,
					24, 23);

			DrawUtil.drawClipped(GameMain.smallImages.image, 98, introY - 3, 0, 23 * 6,
					24, 29);

			g.setColor(0xFFFFFF);

			g.drawString(chapterTitles[chapter], 88, 95,
					javax.microedition.lcdui.Graphics.TOP
							| javax.microedition.lcdui.Graphics.HCENTER);
		}
		int barW = 113;

		int allStep = 40;

		GameMain.smallImages.getImage(31);

		g.drawImage(GameMain.smallImages.image, 88, itemId,
				javax.microedition.lcdui.Graphics.TOP
						| javax.microedition.lcdui.Graphics.HCENTER);

		g.setColor(0x000000);

		g.fillRect((176 - barW - 4) / 2 + 2 + animStep * barW / allStep,
				itemId + 3, barW - animStep * barW / allStep, 4);

		flowState++;
		switch (animStep) {

		// Steps 10 and 20 start load commands 2 and 3, and steps 11 and 21 return before animStep
		// advances until GameMain.isLoadDone, so the bar halts while loading.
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

		// At step 41 play starts and onMenuAction opens the chapter's first Hud page.
		case 41: {
			setNextState(2);
			onMenuAction(chapter);
			break;
		}

		default:
			break;
		}

		animStep++;

	}

	/**
	 * Runs the load commands started by drawStageIntro: 2 loads the chapter's sprites and 3 resets
	 * the viewport and actors. Synchronized on this controller.
	 */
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
	 * Stores the cell under actor index 0 or 1, or under player for any other index; with
	 * onlyIfFound a missing cell (-1) leaves everything as it was. A cell whose frame height is -1
	 * clears all ready flags.
	 */
	public void updateSlotState(int index, boolean onlyIfFound) {
		int itemState = -1;
		if (index == 0 || index == 1) {
			itemState = Level.map.getCellIndexAt(this.actors[index].x,
					this.actors[index].y);
			if (onlyIfFound && itemState == -1)
				return;
			if (this.actors[index].currentItem != itemState) {
				this.actors[index].currentItem = itemState;
			}
		} else {
			itemState = Level.map.getCellIndexAt(this.player.x, this.player.y);
			if (onlyIfFound && itemState == -1)
				return;
			if (this.player.currentItem != itemState)
				this.player.currentItem = itemState;
		}
		if ((itemState > -1) && (Level.map.getFrameHeightAt(itemState) == -1))
			clearSelections();
	}

	public void clearSelections() {

		// While a battle is running (battleEnded false) ready flags are kept.
		if (!battleEnded)
			return;
		for (int i = 0; i < this.doneFlags.length; i++)
			this.doneFlags[i] = false;
	}

	/**
	 * Records the item as owned. Weapons become itemSlot, item 24 adds a door (capped at 99) and
	 * sets signalStrength to 1, saving it once; any other item is held in the first free quick
	 * slot, or slot 0 when both are taken.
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
			if (coins > 99) {
				coins = 99;
			}
			if (GameMain.signalStrength == 0) {
				GameMain.signalStrength = 1;
				assets.saveSmsState();
			}
			return;
		}

		this.enabledFlags[itemId] = true;

		this.counts[freeSlot] = itemId;

		DrawUtil.playSound(this.assets.menuPrompt);

	}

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

	/**
	 * Marks second item tier owned and records the chapter it came from, with extra stages mapped
	 * in pairs to 0, 1 and 2.
	 */
	private void setItemTier(int tier) {
		this.assets.secondItemOwned[tier] = true;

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

		DrawUtil.playSound(this.assets.menuPlayers);
	}

	/**
	 * Drops the item from the held flags and from any quick slot holding it.
	 */
	public void releaseSlot(int itemId) {
		this.enabledFlags[itemId] = false;
		for (int i = 0; i < 2; i++) {
			if (this.counts[i] == itemId)
				this.counts[i] = -1;
		}
	}

	private void drawScrollingText(Graphics g) {

		switch (DrawUtil.pressedKey) {

		case -7: {
			this.scrollSpeed = 10;
			break;
		}

		default:
			break;
		}

		DrawUtil.fillScreen(0);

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

		if (this.scrollY + (this.textList.lineCount + 1) * 20 < 20) {
			this.textList.clear();
			this.textList = null;
			goToChapter(chapter);
		}

		drawFlashPanel();
	}

	private void drawWinScreen(Graphics g) {
		DrawUtil.fillScreen(0);
		g.setColor(0xFFFFFF);
		g.drawString("游戏胜利！", 88, 101,
				javax.microedition.lcdui.Graphics.TOP
						| javax.microedition.lcdui.Graphics.HCENTER);
	}

	/**
	 * Any key returns to state 0 and requests scene 2.
	 */
	private void drawLoseScreen(Graphics g) {

		if (DrawUtil.pressedKey != 268435455) {
			setNextState(0);
			GameMain.requestScene(2);
		}

		DrawUtil.fillScreen(0);
		g.setColor(0xFFFFFF);
		g.drawString("游戏失败！", 88, 101,
				javax.microedition.lcdui.Graphics.TOP
						| javax.microedition.lcdui.Graphics.HCENTER);
	}

	/**
	 * State 7: 7 black bands of 30 px, band n starting n frames later and growing 1 px per frame
	 * until all are full at actionState 37.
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

		// The end action repeats every frame until the queued state takes over.
		if (this.actionState - (220 / this.fadeLimit) >= this.fadeLimit) {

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
	 * Fills the first free projectile slot, flying (duration 1); with all ten taken the projectile
	 * is dropped.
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

	/**
	 * Chapter 5, area 4 only: a projectile within 30 px of an item in frame 0 turns it to frame 1
	 * and vanishes. Item offsets are local and are converted to world coordinates first.
	 */
	private void checkItemHit(int objIndex) {
		if (chapter != 5 || Level.map.focusIndex != 4) {
			return;
		}
		if (this.itemIds == null) {
			return;
		}
		for (int i = 0; i < this.itemIds.length; i++) {
			switch (Level.map.getFrameIndexAt(this.itemIds[i])) {
			case 0:
				if ((Math.abs(this.laneX[objIndex]
						- Level.map.toGlobalX(Level.map.getItemOffsetX(this.itemIds[i]))) <= 30)
						&& (Math.abs(this.atkValues[objIndex]
								- Level.map.toGlobalY(Level.map
										.getItemOffsetY(this.itemIds[i]))) <= 30)) {
					clearObject(objIndex);
					Level.map.drawFocused(this.itemIds[i], 1);
					return;
				}
				break;
			}
		}
	}

	/**
	 * For each item in frame 1 whose focused area is empty, a timer counts to 20; then the item
	 * and its target are hidden and a kind-3 enemy appears in slot 1 + i, 20 px below the target.
	 * The sixth completes the task.
	 */
	public void updateItemTimers() {
		if (chapter != 5 || Level.map.focusIndex != 4) {
			return;
		}
		if (this.itemIds == null) {
			return;
		}
		for (int i = 0; i < this.itemIds.length; i++) {
			switch (Level.map.getFrameIndexAt(this.itemIds[i])) {
			case 1:
				if (!Level.map.isFocusedEmpty(this.itemIds[i])) {
					continue;
				}
				this.itemTimers[i]++;
				if (this.itemTimers[i] != 20) {
					continue;
				}
				this.itemTimers[i] = 0;
				Level.map.setFocusedFlag(this.itemIds[i], false);
				Level.map.setFocusedFlag(this.itemTargets[i], false);
				int targetX = Level.map.getItemOffsetX(this.itemTargets[i])
						+ Level.map.getFocusX();

				int targetY = Level.map.getItemOffsetY(this.itemTargets[i])
						+ Level.map.getFocusY();
				addSprite(1 + i, 3, targetX, targetY + 20, 0);
				this.holdCount += 1;
				if (this.holdCount >= 6) {
					switchMenuPage(178, true);
				}
				break;
			}
		}
	}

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

	/**
	 * A flying projectile that reaches a blocked spot turns into its impact phase (duration 2) and
	 * restarts its timer.
	 */
	private void updateObjectState(int objIndex) {
		if (this.durations[objIndex] != 1) {
			return;
		}
		if (this.world.isBlocked(this.laneX[objIndex], this.atkValues[objIndex])) {
			this.durations[objIndex] = 2;
			this.dropTimers[objIndex] = 0;
		}
	}

	/**
	 * Moves flying projectiles 10 px per frame, or 7 for type 3, removing those that leave the
	 * focused area. Impacts last 4 frames for type 6 (which keeps moving) and 8 frames for the
	 * others.
	 */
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
				if (Level.map.isOutOfFocus(this.laneX[i], this.atkValues[i], 2, 2, false)) {
					// Type 2 gives control back through enableRedraw when it ends, here and after
					// its impact.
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

	/**
	 * Only type 3 hits the hero: the offset from the hero must be between -42 and 22 across and
	 * -40 and 11 down. A hit restarts the projectile's timer but doesn't remove it.
	 */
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

		if (this.laneX[objIndex] - this.player.x < maxDx

		&& this.laneX[objIndex] - this.player.x > minDx
				&& this.atkValues[objIndex] - this.player.y < maxDy

				&& this.atkValues[objIndex] - this.player.y > minDy) {

			this.dropTimers[objIndex] = 0;
			this.player.hurt();

		}
	}

	/**
	 * Effects vanish on blocked spots; otherwise each type has its own box around the hero, and
	 * inside it the hero is hurt.
	 */
	private void checkTargetHit(int targetType, int targetIndex) {
		if (this.world.isBlocked(this.effectXs[targetIndex], this.effectYs[targetIndex])) {

			clearEffect(targetIndex);

			return;
		}
		int minDx = 0;
		int maxDx = 0;
		int minDy = 0;
		int maxDy = 0;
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
			this.player.hurt();
	}

	private void checkEnemyHits(int objIndex) {
		if (this.enemies == null) {
			return;
		}

		// Highest slot first, so when two enemies overlap the later slot takes the hit.
		for (int enemyIndex = this.enemies.length - 1; enemyIndex >= 0; enemyIndex--) {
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
					this.player.hurt();
					return;
				}
				return;

			default:
				if ((!this.enemies[enemyIndex].visible)
						|| (this.enemies[enemyIndex].finished)) {
					break;
				}
				// Only enemies walking, attacking, idle or shooting (103, 107, 108, 109) can be
				// hit.
				switch (this.enemies[enemyIndex].getState()) {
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
										+ this.enemies[enemyIndex].getHeight() / 2) <= 40)) {
							// A hit turns the projectile into its impact; enemies that canStun
							// accepts are stunned without damage and the loop goes on to the next
							// enemy.
							this.durations[objIndex] = 2;
							this.dropTimers[objIndex] = 0;
							if (!canStun(enemyIndex)) {
								this.enemies[enemyIndex].setState(
										106,
										this.enemies[enemyIndex].x < this.player.x ? 0
												: 2);
								this.enemies[enemyIndex].damage(5);
								if (this.enemies[enemyIndex].hp <= 0) {
									this.enemies[enemyIndex].setState(102,
											this.enemies[enemyIndex].getDir());
								}
								return;
							}
						}
						break;
					case 2:
						if ((Math.abs(this.laneX[objIndex]
								- this.enemies[enemyIndex].x) <= 15)
								&& (Math.abs(this.atkValues[objIndex]
										- this.enemies[enemyIndex].y) <= 40)) {
							this.durations[objIndex] = 2;

							this.dropTimers[objIndex] = 0;

							if (!canStun(enemyIndex)) {

								this.enemies[enemyIndex].setState(
										106,

										this.enemies[enemyIndex].x < this.player.x ? 0

												: 2);

								this.enemies[enemyIndex].damage(5);
								if (this.enemies[enemyIndex].hp <= 0) {
									this.enemies[enemyIndex].setState(102,
											this.enemies[enemyIndex].getDir());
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
										+ this.enemies[enemyIndex].getHeight() / 2) <= 40)) {
							this.durations[objIndex] = 2;
							this.dropTimers[objIndex] = 0;
							if (!canStun(enemyIndex)) {
								// Kinds 4 and 5 in states 107 or 109 take damage without being
								// knocked back.
								if (((this.enemies[enemyIndex].kind != 4) && (this.enemies[enemyIndex].kind != 5))
										|| ((this.enemies[enemyIndex].getState() != 107) && (this.enemies[enemyIndex]
												.getState() != 109))) {
									this.enemies[enemyIndex]
											.setState(106,
													this.enemies[enemyIndex].x < this.player.x ? 0
															: 2);
								}
								this.enemies[enemyIndex].damage(5);
								if (this.enemies[enemyIndex].hp <= 0) {
									this.enemies[enemyIndex].setState(102,
											this.enemies[enemyIndex].getDir());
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
	 * Kinds 2 and 6 are stunned (state 106) instead of damaged, unless already stunned or dying;
	 * any other kind returns false and takes damage.
	 */
	public boolean canStun(int enemyIndex) {

		switch (this.enemies[enemyIndex].kind) {

		case 2:
		case 6:
			if (this.enemies[enemyIndex].getState() == 106
					|| this.enemies[enemyIndex].getState() == 102) {
				break;
			}

			this.enemies[enemyIndex].setState(106,
					this.enemies[enemyIndex].x < this.player.x ? 0 : 2);
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Draws each live projectile by type and phase, mirrored when facing left; type 2 has no
	 * impact image.
	 */
	public void drawObjects(Graphics g) {
		for (int i = 0; i < 10; i++) {
			if (this.hpValues[i] < 0) {
				continue;
			}
			switch (this.hpValues[i]) {
			case 0:
				switch (this.durations[i]) {
				case 1:
					SpriteGroup.binA.getImage(74);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				case 2:
					SpriteGroup.binA.getImage(74 + this.dropTimers[i] / 2);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else {
						DrawUtil.drawMirrored(SpriteGroup.binA.image,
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
					SpriteGroup.binA.getImage(46);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				case 2:
					SpriteGroup.binA.getImage(46 + this.dropTimers[i] / 2);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
				}
				break;
			case 2:
				switch (this.durations[i]) {
				case 1:
					SpriteGroup.binA.getImage(90 + this.dropTimers[i] % 3);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.BOTTOM
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.BOTTOM
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				}
				break;
			case 3:
				// The hit-effect projectile advances its own timer here, alternating groups 0 and
				// 1, since updateObjects only checks it against the hero.
				this.dropTimers[i] += 1;
				switch (this.durations[i]) {
				case 1:
					if (Enemy.hitAnimation == null)
						Enemy.hitAnimation = new GroupCache("datae", 20);
					Enemy.hitAnimation.getGroup(0 + this.dropTimers[i] % 2);
					Enemy.hitAnimation.draw(this.laneX[i]
							- (Enemy.hitAnimation.getFrameWidth() - Enemy.hitAnimation.getFrameX()), this.atkValues[i]
							- Enemy.hitAnimation.getFrameY(), 0, true);
				}
				break;
			case 5:
				switch (this.durations[i]) {
				case 1:
					SpriteGroup.binB.getImage(83 + this.dropTimers[i] % 3);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteGroup.binB.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteGroup.binB.image,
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
					SpriteGroup.binA.getImage(136 + this.dropTimers[i] % 3);
					if (this.facing[i] == 0)
						g.drawImage(
								SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					else
						DrawUtil.drawMirrored(SpriteGroup.binA.image,
								Level.toScreenX(this.laneX[i]),
								Level.toScreenY(this.atkValues[i]),
								javax.microedition.lcdui.Graphics.VCENTER
										| javax.microedition.lcdui.Graphics.HCENTER);
					break;
				}
			}
		}
	}

	private void updatePlayers() {
		for (int index = 0; index < playerCount; index++)
			this.actors[index].draw();
	}

	/**
	 * The current hero reads input and is kept inside the map first; with hp gone the move and
	 * state steps are skipped.
	 */
	private void updateBattle() {
		player.control();
		this.clampHeroPosition();
		if (player.hp <= 0)
			return;
		for (int index = 0; index < playerCount; index++) {
			actors[index].move();
		}
		for (int index = 0; index < playerCount; index++)
			updateActor(index);
	}

	/**
	 * Finds the area under the hero; on entering a new one it is loaded. Once the hero is wholly
	 * inside, the area's event starts and, while autoRestart holds, the current turn ends.
	 */
	public void checkTerrain() {
		int tile = Level.map.findItemAt(this.player.x, this.player.y);

		if (tile == -1 || tile == lastTile)
			return;
		if (tile != focusIndex) {
			focusIndex = tile;

			this.world.loadArea(tile);
		}
		boolean flag = Level.map.isOutOfFocusChecked(player.x, player.y, player.getWidth(), player.getHeight(),
				false, chapter == 0 && Level.map.focusIndex == 7);

		// A hero wholly inside the region's bounds starts its event and takes control from the player.
		if (!flag) {
			this.world.setEventActive(true);
			Level.playerControl = false;
			lastTile = tile;
			if (autoRestart)
				finishTurn();
		}
	}

	/**
	 * Removes finished enemies in slots 1 to 7 and refills them through spawnSprite, then moves
	 * the camera. Chapter 4, area 9 only moves the camera; its fight ends through checkEvents.
	 */
	private void updateEnemies() {
		if ((chapter == 4) && (Level.map.focusIndex == 9)) {
			updateWorldCamera();
			return;
		}
		if (!this.active)
			return;

		leaderDefeated = false;
		boolean respawn = true;

		// Slot 0 is never removed here. When it is dead, leaderDefeated becomes true and freed slots
		// are not respawned.
		if ((this.enemies[0] != null) && (this.enemies[0].finished)) {
			respawn = false;
			leaderDefeated = true;
		}

		allDefeated = false;

		for (int i = 1; i < 8; i++) {
			if (this.enemies[i] == null) {
				continue;
			}
			// With a negative maxEnemies every finished enemy is removed. Otherwise removal stops
			// once maxEnemies is reached, e.g. 9 removals in chapter 3, area 8, with 3 alive at a
			// time, then allDefeated is set.
			if ((this.maxEnemies < 0) && (this.enemies[i].finished)) {
				this.removedCount += 1;
				this.enemyCount -= 1;
				this.enemies[i] = null;
				if (!respawn)
					continue;
				spawnSprite(i);
			} else {
				if ((!this.enemies[i].finished)
						|| (this.removedCount >= this.maxEnemies))
					continue;
				this.removedCount += 1;
				this.enemyCount -= 1;
				this.enemies[i] = null;
				if (!respawn)
					continue;
				spawnSprite(i);
			}
		}

		if ((this.maxEnemies >= 0) && (this.removedCount >= this.maxEnemies))
			allDefeated = true;
		updateWorldCamera();
	}

	private void reloadStage() {
		// The map pass after the heroes is clipped to the focused area; clipToScreen restores the clip.
		Level.map.clipToFocus();
		this.world.loadChapter(chapter);
		Level.map.clipToScreen();
	}

	private static final int MAX_EFFECTS = 10;

	/**
	 * Projectiles and effects are drawn clipped to the focused area; drawEffects also moves
	 * effects and checks hits.
	 */
	private void renderFrame() {
		Level.map.clipToFocus();

		drawObjects(DrawUtil.graphics);
		drawEffects(DrawUtil.graphics);

		Level.map.clipToScreen();
	}

	private void tickEnemies() {
		if (enemies == null) return;
		Level.map.clipToFocus();
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) enemies[i].draw();
		}
		Level.map.clipToScreen();
	}

	/**
	 * Removes and respawns first, then runs each live enemy's AI by kind, then checks contact
	 * damage.
	 */
	private void dispatchEnemyAi() {
		if (enemies == null) return;
		updateEnemies();
		if (enemies == null) return;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].playing && !enemies[i].finished) {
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

	/**
	 * Any live enemy within 20 px across and 30 px down of the hero hurts it, except dying ones
	 * and during the healing state 9.
	 */
	private void checkPlayerHits() {
		if (enemies == null) return;
		for (int i = 0; i < 7 + 1; i++) {
			if (enemies[i] != null) {
				if (currentStage != 9 && enemies[i].getState() != 102) {
					if (!enemies[i].finished) {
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
	 * Kind 3 AI. When idle (108) on the hero's row it strikes at 15 to 30 px (about 1 in 5),
	 * shoots at 30 to 100 px (about 1 in 10), or walks 2 frames in 5 otherwise, turning back or
	 * hopping when blocked.
	 */
	private void stepGroundEnemy(final int idx) {
		enemies[idx].update();
		switch (enemies[idx].getState()) {
			case 108:
				if(Math.abs(enemies[idx].y - player.y) <= 10) {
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
					// Reads slots 0 to 9 of hpValues, laneX and facing. A slot with hpValue >= 0
					// is live. An object within 40 that is heading toward the enemy makes it jump
					// (105) toward the object's side.
					for(int i = 0; i < 10; i++) {
						if(hpValues[i] >= 0) {
							int dir = -1;
							if(this.laneX[i] <= enemies[idx].x && facing[i] == 0) {
								dir = 2;
							}
							if(this.laneX[i] > enemies[idx].x && facing[i] == 2) {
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
			// Walking moves half speed on frames before 7. An enemy more than 10 px above the hero
			// always walks; others walk 5 times in 11.
			case 103:
				// 附近有迎面而来的对象时躲开
				if(DrawUtil.random(0, 100) >= 10 && Math.abs(enemies[idx].y - player.y) <= 10) {
					for(int i = 0; i < 10; i++) {
						if(hpValues[i] >= 0) {
							int dir = -1;
							if(this.laneX[i] <= enemies[idx].x && facing[i] == 0) {
								dir = 2;
							}
							if(this.laneX[i] > enemies[idx].x && facing[i] == 2) {
								dir = 0;
							}
							if(dir != -1 && Math.abs(laneX[i] - enemies[idx].x) <= 40) {
								enemies[idx].setState(105, dir);
								return;
							}
						}
					}
				}
				if(this.world.canWalk(idx) && DrawUtil.random(0, 10) >= (enemies[idx].y + 10 < player.y ? 0 : 6)) {
					if(enemies[idx].getFrame() < 7) {
						enemies[idx].x += 					(enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX / 2; // 水平速度的一半
					}
					enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
					break;
				}
				if(player.y > enemies[idx].y && this.world.canJump(idx) ) {
					enemies[idx].setState(enemies[idx].y < player.y ? 113 : 105, enemies[idx].getDir());
				}
				break;
			// Jump: frames 1 to 3 move forward half speed and frames 1 to 5 rise speedY when free;
			// frame 0 and frames from 6 fall until ground, then idle.
			case 105:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 2:
					case 3: {
						int charge_distance = (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX / 2;
						if(!Level.map.isOutOfFocus(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), false))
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
							enemies[idx].tile = Level.map.getCellIndexAt(	enemies[idx].x, enemies[idx].y);
						} else {
							enemies[idx].y += enemies[idx].speedY;
							enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						}
						return;
				}
				
				int vy = enemies[idx].speedY;
				final int x = enemies[idx].x, y = enemies[idx].y - vy;
				if(!Level.map.isOutOfFocus(x, y, enemies[idx].getWidth(), enemies[idx].getHeight(), false)) {
					enemies[idx].y -= vy; // 上升
				}
				return;
			case 109:
				// The shot hits on frame 8 when sellMode is 0, otherwise on frame 2, anywhere 30
				// to 100 px ahead.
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
			// Knockback moves 10 px against the facing on frames 1 to 3.
			case 106:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 2:
					case 3: {
						int charge_distance = (enemies[idx].getDir() == 2 ? 1 : -1) * 10;
						if(!Level.map.isOutOfFocus(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), true))
						{
							enemies[idx].x += charge_distance;
						}
						enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						break;
					}
				}
				break;
			case 104: // 下落，落地后转为108
				if(this.world.isOnGround(idx)) {
					enemies[idx].setState(108, enemies[idx].getDir());
					enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
				} else {
					enemies[idx].y += enemies[idx].speedY;
					enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
				}
				break;
			case 107:
				// Frames 3, 5 and 7 lunge 10 px each and frame 9 steps back 30, so the strike ends
				// where it began; the hero is hit on frame 7 if 25 to 64 px ahead.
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
			// A smaller hop: forward half speed on frames 1 and 2, rising half of speedY (2 px at
			// speedY 4) on frames 1 to 5.
			case 113:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 2: {
						int charge_distance = (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX / 2;
						if(!Level.map.isOutOfFocus(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), false))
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
							enemies[idx].tile = Level.map.getCellIndexAt(	enemies[idx].x, enemies[idx].y);
						} else {
							enemies[idx].y += enemies[idx].speedY;
							enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						}
						return;
				}
				
				int vy0 = enemies[idx].speedY;
				final int x0 = enemies[idx].x, y0 = enemies[idx].y - vy0;
				if(!Level.map.isOutOfFocus(x0, y0, enemies[idx].getWidth(), enemies[idx].getHeight(), false)) {
					enemies[idx].y -= vy0 / 2; // 半速上升
				}
				return;
		}
	}

	/**
	 * Kind 2 AI. Walking moves full speed on odd frames; next to the hero on its row it strikes
	 * half the time; when blocked it goes idle 3 times in 11 or jumps.
	 */
	private void stepFlyingEnemy(final int idx) {
		enemies[idx].update();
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
						enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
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
				// Frames 0 to 3 move forward full speed; from frame 4 it falls until ground. This
				// jump does not rise.
				switch(enemies[idx].getFrame() / 2) {
					case 0:
					case 1:
						final int step = (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX;
						if(!Level.map.isOutOfFocus(enemies[idx].x + step, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), false)) {
							enemies[idx].x += step;
						}
						enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						break;
					default:
						if(this.world.isOnGround(idx)) {
							enemies[idx].setState(108, enemies[idx].getDir());
							enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						} else {
							enemies[idx].y += enemies[idx].speedY;
							enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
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
						// Knockback of kind 2 checks only a 2 by 2 box.
						if(!Level.map.isOutOfFocus(enemies[idx].x + charge_distance, enemies[idx].y, 2, 2, true)) {
							enemies[idx].x += charge_distance;
						}
						enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						break;
					}
				}
				return;
			case 107:
				// The strike hurts on frames 0 to 3 when the hero is 20 to 50 px ahead.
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
				// Idle on the hero's row: it strikes within 30 px, otherwise turns and walks
				// toward the hero. Off the row it picks a random facing 3 times in 11, turning
				// back if blocked.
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
					int dir = DrawUtil.random(0, 1) == 0 ? 2 : 0;
					enemies[idx].setState(108, dir);
					if(this.world.canWalk(idx)) {
						enemies[idx].setState(103, enemies[idx].getDir());
					} else {
						enemies[idx].setState(103, enemies[idx].getDir() == 2 ? 0 : 2);
					}
				}
				break;
			case 110:
				// Fleeing moves against the facing on odd frames and marks the enemy finished once
				// it has left the focused area by its width.
				if(enemies[idx].getFrame() % 2 == 1) {
					enemies[idx].x -= (enemies[idx].getDir() == 2 ? -1 : 1) * enemies[idx].speedX;
					enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
					// 完全离开视野后移除
					if(enemies[idx].x + enemies[idx].getWidth() >= Level.map.getFocusX()
							&& enemies[idx].x - enemies[idx].getWidth() <= Level.map.getFocusX() + Level.map.getFocusedWidth()) {
						break;
					}
					enemies[idx].finished = true;
					return;
				}
				break;
		}
	}

	/**
	 * Kind 4 AI. Idle on the hero's row, it strikes at 15 to 100 px and fires at 100 px or more,
	 * each about 1 in 10; nearer than 15 it dodges incoming projectiles within 20 px or walks.
	 */
	private void stepRangedEnemy(final int idx) {
		enemies[idx].update();
		switch (enemies[idx].getState()) {
			case 108:
				if(Math.abs(enemies[idx].y - player.y) <= 10) {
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
								if(this.laneX[i] <= enemies[idx].x && facing[i] == 0) {
									dir = 2;
								}
								if(this.laneX[i] > enemies[idx].x && facing[i] == 2) {
									dir = 0;
								}
								if(dir != -1 && Math.abs(laneX[i] - enemies[idx].x) <= 20) {
									enemies[idx].setState(105, dir);
									return;
								}
							}
						}
						if(DrawUtil.random(0, 100) >= 90) {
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
					int dir = DrawUtil.random(0, 1) == 0 ? 2 : 0;
					enemies[idx].setState(108, dir);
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
							if(this.laneX[i] <= enemies[idx].x && facing[i] == 0) {
								dir = 2;
							}
							if(this.laneX[i] > enemies[idx].x && facing[i] == 2) {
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
					enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
				} else {
					if(DrawUtil.random(0, 10) >= 8) {
						enemies[idx].setState(108, enemies[idx].getDir());
					} else if(this.world.canJump(idx)){
						enemies[idx].setState(105, enemies[idx].getDir());
					}
				}
				break;
			// The strike reaches 10 to 110 px ahead and hurts on every frame from 2; Actor.hurt's
			// invincibility limits it to one hit per 20 ticks.
			case 107:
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
						if(!Level.map.isOutOfFocus(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), false))
						{
							enemies[idx].x += charge_distance; // 冲刺
						}
						enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						break;
					}
					case 4:
					case 5:

						break;
					default:
						if(this.world.isOnGround(idx)) {
							enemies[idx].setState(108, enemies[idx].getDir());
							enemies[idx].tile = Level.map.getCellIndexAt(	enemies[idx].x, enemies[idx].y);
						} else {
							enemies[idx].y += enemies[idx].speedY;
							enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						}
						return;
				}
				// Frames 1 to 5 rise speedY + 5, 9 px at speedY 4.
				enemies[idx].y -= enemies[idx].speedY + 5;
				break;
			case 106:
				switch(enemies[idx].getFrame()) {
					case 1:
					case 3:
					case 5: {
						final int charge_distance = (enemies[idx].getDir() == 2 ? 1 : -1) * 10;
						if(!Level.map.isOutOfFocus(enemies[idx].x + charge_distance, enemies[idx].y, enemies[idx].getWidth(), enemies[idx].getHeight(), true)) {
							enemies[idx].x += charge_distance;
						}
						enemies[idx].tile = Level.map.getCellIndexAt(enemies[idx].x, enemies[idx].y);
						break;
					}
				}
				return;
			case 109:
				// On frame 16 an effect of type 1 starts 75 px ahead and 28 px up.
				switch(enemies[idx].getFrame()) {
					case 16:
						int dir = enemies[idx].getDir() == 2 ? -1 : 1;
						spawnEffect(1, enemies[idx].getDir(), enemies[idx].x + dir * 75, enemies[idx].y - 28);
				}
				break;
		}
	}

	/**
	 * Kind 6 AI: idle on the hero's row within 106 px it attacks, and the attack fires an effect
	 * of type 0 on frame 5, 40 px ahead and 25 px up. Stunned frames do nothing.
	 */
	private void stepBossEnemy(final int idx) {
		enemies[idx].update();
		switch (enemies[idx].getState()) {
			case 108:
				if(Math.abs(enemies[idx].y - player.y) <= 10) {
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
						spawnEffect(0, enemies[idx].getDir(), enemies[idx].x + dir * 40, enemies[idx].y - 25);
						break;
					}
				break;
		}
	}

	// 在第一个空槽中生成效果
	private void spawnEffect(int type, int direction, int x, int y) {
		// With all ten slots taken the effect is dropped.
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
	 * Until initGrowth runs again the effect arrays are null.
	 */
	private void clearAllEffects() {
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
						SpriteGroup.binB.getImage(37);
						// Type 0's image faces left, so it is drawn plain for facing 2 and
						// mirrored otherwise.
						if (effectDirs[i] == 2) {
							g.drawImage(SpriteGroup.binB.image, Level.toScreenX(effectXs[i]), Level.toScreenY(effectYs[i]), 3);
						} else {
							DrawUtil.drawMirrored(SpriteGroup.binB.image, Level.toScreenX(effectXs[i]), Level.toScreenY(effectYs[i]), 3);
						}
						break;
					case 1:
						SpriteGroup.binB.getImage(15 + effectFrames[i] % 3);
						g.drawImage(SpriteGroup.binB.image, Level.toScreenX(effectXs[i]), Level.toScreenY(effectYs[i]), 3);
						break;
					case 2:
						SpriteGroup.binB.getTypedImage(15 + effectFrames[i] % 3, (byte)10);
						g.drawImage(SpriteGroup.binB.image, Level.toScreenX(effectXs[i]), Level.toScreenY(effectYs[i]), 3);
						break;
					case 3:
						SpriteGroup.binA.getTypedImage(136 + effectFrames[i] % 3, (byte)9);
						DrawUtil.drawMirrored(SpriteGroup.binA.image, Level.toScreenX(effectXs[i]), Level.toScreenY(effectYs[i]), 3);
						break;
				}

				// 更新效果
				effectFrames[i]++;
				// Type 3 moves 5 px per frame, the others 10; each is checked as a 10 by 10 box.
				if (effectTypes[i] == 3) {
					effectXs[i] += (effectDirs[i] == 0 ? 5 : -5);
				} else {
					effectXs[i] += (effectDirs[i] == 0 ? 10 : -10);
				}
				// 撞到地形就消失，否则检测命中
				if (Level.map.isOutOfFocus(effectXs[i], effectYs[i], 10, 10, false)) {
					clearEffect(i);
				} else {
					checkTargetHit(effectTypes[i], i);
				}
			}
		}
	}

    private void stepGuardEnemy(int i) {
        enemies[i].update();
        switch (enemies[i].getState()) {
            case 107:
                // frame/2 >= 6 means frame 12 or later (11/2 = 5, 12/2 = 6). While the window
                // holds, the player is hurt on every call. The box is measured from the hit point,
                // not from x/y.
                if (enemies[i].getFrame() / 2 >= 6 && Math.abs(enemies[i].getHitX() - player.x) <= 50 && Math.abs(enemies[i].getHitY() - player.y) <= 30) {
                    player.hurt();
                }

                switch (enemies[i].kind) {
                    case 7:
                        if (enemies[i].getFrame() == 18) {
                            int step = enemies[i].getDir() == 2 ? -50 : 50;
                            if (!Level.map.isOutOfFocus(enemies[i].x + step, enemies[i].y, enemies[i].getWidth(), enemies[i].getHeight(), false)) {
                                enemies[i].x += step;
                            }

                            enemies[i].setState(108, enemies[i].getDir());
                        }
                        return;
                    default:
                        return;
                }
            case 108:
                // Within 35 px vertically and 200 px across, the guard attacks about 9 times in
                // 10; farther off it turns toward the hero about 1 time in 10.
                if (Math.abs(enemies[i].y - player.y) <= 35) {
                    if (Math.abs(enemies[i].x - player.x) <= 200 && DrawUtil.random(0, 100) > 10) {
                        // turn toward the player
                        int dir = player.x > enemies[i].x ? 0 : 2;
                        enemies[i].setState(107, dir);
                    }
                } else if (DrawUtil.random(0, 100) > 90) {
                    if (enemies[i].x < player.x && enemies[i].getDir() != 0) {
                        enemies[i].setState(108, 0);
                    }

                    if (enemies[i].x > player.x && enemies[i].getDir() != 2) {
                        enemies[i].setState(108, 2);
                    }
                }
        }
    }

    private void stepEliteEnemy(int i) {
        enemies[i].update();
        switch (enemies[i].getState()) {
            case 103:
                if (Math.abs(enemies[i].y - player.y) <= 10) {
                    // Scans all 10 lanes, so hpValues, laneX and facing need at least 10
                    // entries. A negative hpValues entry skips its lane. A matching entry within
                    // 40 px turns this into a jump toward it.
                    for (int lane = 0; lane < 10; ++lane) {
                        if (hpValues[lane] >= 0) {
                            int dir = -1;
                            if (laneX[lane] <= enemies[i].x && facing[lane] == 0) {
                                dir = 2;
                            }

                            if (laneX[lane] > enemies[i].x && facing[lane] == 2) {
                                dir = 0;
                            }

                            if (dir != -1 && Math.abs(laneX[lane] - enemies[i].x) <= 40) {
                                enemies[i].setState(105, dir);
                                return;
                            }
                        }
                    }

                    if (Math.abs(player.x - enemies[i].x) <= 100 && DrawUtil.random(0, 100) >= 60) {
                        enemies[i].setState(108, enemies[i].getDir());
                        return;
                    }
                }

                if (this.world.canWalk(i)) {
                    if (enemies[i].getFrame() < 7) {
                        enemies[i].x += (enemies[i].getDir() == 2 ? -1 : 1) * enemies[i].speedX / 2;
                    }

                    enemies[i].tile = Level.map.getCellIndexAt(enemies[i].x, enemies[i].y);
                } else if (DrawUtil.random(0, 10) >= 8) {
                    enemies[i].setState(108, enemies[i].getDir());
                } else if (this.world.canJump(i)) {
                    enemies[i].setState(105, enemies[i].getDir());
                }
                break;
            case 105:
                // Frames are shifted by one. Frames 1–3 move sideways by full speed and rise.
                // Frames 4–5 only rise. Frame 0 and frames 6 and up take the falling branch. Each
                // rising frame lifts by speedY + 5: with speedY 4 that is 9 px, or
                // 45 px over frames 1–5.
                switch (enemies[i].getFrame() - 1) {
                    case 0:
                    case 1:
                    case 2:
                        int step = (enemies[i].getDir() == 2 ? -1 : 1) * enemies[i].speedX;
                        if (!Level.map.isOutOfFocus(enemies[i].x + step, enemies[i].y, enemies[i].getWidth(), enemies[i].getHeight(), false)) {
                            enemies[i].x += step;
                        }

                        enemies[i].tile = Level.map.getCellIndexAt(enemies[i].x, enemies[i].y);
                        break;
                    case 3:
                    case 4:
                        break;
                    default:
                        // falling part of the jump
                        if (this.world.isOnGround(i)) {
                            enemies[i].setState(108, enemies[i].getDir());
                            enemies[i].tile = Level.map.getCellIndexAt(enemies[i].x, enemies[i].y);
                        } else {
                            enemies[i].y += enemies[i].speedY;
                            enemies[i].tile = Level.map.getCellIndexAt(enemies[i].x, enemies[i].y);
                        }
                        return;
                }

                // rising part of the jump
                enemies[i].y -= enemies[i].speedY + 5;
                break;
            case 106:
                switch (enemies[i].getFrame() - 1) {
                    case 0:
                    case 2:
                    case 4:
                        // Knockback pushes against the facing, so an enemy facing 2 moves +10. It
                        // is applied on frames 1, 3 and 5, up to 30 px in all. Unlike walking,
                        // this passes true to isOutOfFocus.
                        int knockback = (enemies[i].getDir() == 2 ? 1 : -1) * 10;
                        if (!Level.map.isOutOfFocus(enemies[i].x + knockback, enemies[i].y, enemies[i].getWidth(), enemies[i].getHeight(), true)) {
                            enemies[i].x += knockback;
                        }

                        enemies[i].tile = Level.map.getCellIndexAt(enemies[i].x, enemies[i].y);
                }
                break;
            case 107:
                if (enemies[i].getFrame() >= 2) {
                    if (enemies[i].getDir() == 2) {
                        if (player.x >= enemies[i].x - 110 && player.x <= enemies[i].x - 10) {
                            player.hurt();
                        }
                    } else if (player.x <= enemies[i].x + 110 && player.x >= enemies[i].x + 10) {
                        player.hurt();
                    }
                }
            default:
                break;
            case 108:
                if (Math.abs(enemies[i].y - player.y) <= 10) {
                    if (Math.abs(enemies[i].x - player.x) <= 100 && Math.abs(enemies[i].x - player.x) >= 15) {
                        if (DrawUtil.random(0, 100) > 90) {
                            int dir = player.x > enemies[i].x ? 0 : 2;
                            enemies[i].setState(107, dir);
                        }

                        return;
                    }

                    if (Math.abs(enemies[i].x - player.x) >= 100) {
                        // The shot chance is lower with sellMode 0: above 95 instead of 90 out of
                        // 100.
                        if (DrawUtil.random(0, 100) > (GameMain.sellMode == 0 ? 95 : 90)) {
                            int dir = player.x > enemies[i].x ? 0 : 2;
                            enemies[i].setState(109, dir);
                        }

                        return;
                    }

                    for (int lane = 0; lane < 10; ++lane) {
                        if (hpValues[lane] >= 0) {
                            int dir = -1;
                            if (laneX[lane] <= enemies[i].x && facing[lane] == 0) {
                                dir = 2;
                            }

                            if (laneX[lane] > enemies[i].x && facing[lane] == 2) {
                                dir = 0;
                            }

                            if (dir != -1 && Math.abs(laneX[lane] - enemies[i].x) <= 20) {
                                enemies[i].setState(105, dir);
                                return;
                            }
                        }
                    }

                    if (DrawUtil.random(0, 100) >= 90) {
                        int dir = player.x > enemies[i].x ? 0 : 2;
                        if (Math.abs(enemies[i].x - player.x) < 15) {
                            dir = DrawUtil.random(0, 1) == 0 ? 0 : 2;
                        }

                        enemies[i].setState(103, dir);
                        if (this.world.canWalk(i)) {
                            enemies[i].setState(103, enemies[i].getDir());
                        } else {
                            enemies[i].setState(103, enemies[i].getDir() == 2 ? 0 : 2);
                        }

                        return;
                    }
                }

                if (DrawUtil.random(0, 100) >= 95) {
                    enemies[i].setState(108, DrawUtil.random(0, 1) == 0 ? 2 : 0);
                    if (this.world.canWalk(i)) {
                        enemies[i].setState(103, enemies[i].getDir());
                    } else {
                        enemies[i].setState(103, enemies[i].getDir() == 2 ? 0 : 2);
                    }
                }
                break;
            case 109:
                if (enemies[i].getFrame() == 16) {
                    int sign = enemies[i].getDir() == 2 ? -1 : 1;
                    // The effect appears 75 px ahead in the facing and 28 px above y, on frame
                    // 16 only.
                    this.spawnEffect(2, enemies[i].getDir(), enemies[i].x + sign * 75, enemies[i].y - 28);
                }
        }

    }

    /**
     * world.updateActors runs first; once hp is gone the game-over prompt opens, which clears
     * actionLock so it opens only once.
     */
    private void updateTimers() {
        this.world.updateActors();
        if (this.player.hp <= 0) {
            this.showDialog(0);
        }

    }

    /**
     * Ends area fights: depending on chapter and area, a beaten leader or all enemies set a story
     * flag, show object 0 or open the next Hud page. Chapters 4 and 5 read enemies[1] to [3]
     * directly, so those slots must hold enemies.
     */
    public void checkEvents() {
        switch (chapter) {
            case 0:
                switch (Level.map.focusIndex) {
                    case 6:
                        if (allDefeated) {
                            Flags.values[4] = 1;
                            Level.map.setFocusedFlag(0, true);
                        }
                        break;
                    case 8:
                        if (allDefeated) {
                            Flags.values[5] = 1;
                            Level.map.setFocusedFlag(0, true);
                        }
                        break;
                    case 9:
                        if (leaderDefeated) {
                            this.clearSprites();
                            this.active = false;
                            this.switchMenuPage(99 + 80, false);
                        }
                        break;
                }
                break;
            case 2:
                switch (Level.map.focusIndex) {
                    case 8:
                        if (leaderDefeated) {
                            this.clearSprites();
                            this.active = false;
                            this.switchMenuPage(99 + 81, false);
                        }
                        break;
                    case 10:
                        if (leaderDefeated) {
                            this.clearSprites();
                            this.active = false;
                            this.switchMenuPage(99 + 82, false);
                        }
                        break;
                }
                break;
            case 3:
                switch (Level.map.focusIndex) {
                    case 8:
                        if (allDefeated) {
                            this.clearSprites();
                            this.active = false;
                            Flags.values[34] = 1;
                            Level.map.setFocusedFlag(0, true);
                        }
                }
                break;
            case 4:
                switch (Level.map.focusIndex) {
                    case 9:
                        if (this.enemies != null && this.enemies[1].finished && this.enemies[2].finished && this.enemies[3].finished) {
                            this.clearSprites();
                            this.active = false;
                            Flags.values[42] = 1;
                            Level.map.setFocusedFlag(0, true);
                            this.selectTargetWithIndex(2, 15, -1);
                        }
                }
                break;
            case 5:
                switch (Level.map.focusIndex) {
                    case 7:
                        if (this.enemies != null && this.enemies[1].finished && this.enemies[2].finished) {
                            this.paused = false;
                            this.world.reset();
                            Flags.values[49] = 1;
                            this.showTile(0);
                            this.enableRedraw();
                        }
                }
        }

    }

    /**
     * Sets up area i of the current chapter: clears enemies, projectiles and effects, resets flags
     * and the checkpoint, then applies the area's enemy counts, spawn points, camera limits and
     * Hud page.
     */
    public void setupStage(int i) {
        this.clearSprites();
        this.world.clear();
        this.initStats();
        this.initGrowth();
        // Areas with fixed enemies call prepareSprites before addSprite, since prepareSprites
        // recreates the enemy array; the others spawn from their counts at the end.
        boolean spawned = false;
        this.active = true;
        SpriteGroup2.hitCount = 0;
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
                        MapObject.tileSheetC.resetCache();
                        this.maxEnemies = 2;
                        this.spawnLimit = 2;
                        // Spawn points are two x, y pairs, here (690, 495) and (543, 538).
                        this.spawnPoints[0] = 690;
                        this.spawnPoints[1] = 495;
                        this.spawnPoints[2] = 543;
                        this.spawnPoints[3] = 538;
                        this.eventKind = 1;
                        this.eventSlot = -1;
                        Flags.values[4] = 0;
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
                        // true, updateWorldCamera uses the modeFlag offset rather than centering.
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
                SpriteGroup2.hitCount = 1;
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
                SpriteGroup2.hitCount = 2;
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
                        Flags.values[20] = 1;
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
                        Flags.values[21] = 0;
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
                        this.player.setState(2, 0);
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
                        Flags.values[34] = 0;
                }
                break;
            case 4:
                cameraLocked = true;
                switch (i) {
                    case 3:
                        Flags.values[38] = 0;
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
            case 102:
                this.world.scrollOffset = 0;
                this.setPhase(2);
                break;
            case 103:
                SpriteGroup2.hitCount = 1;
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
     * Phases 0–3 all show the confirm and store player hp in checkpointHp and coins in checkpointCoins.
     * Phase 2 also zeroes scrollOffset. Other values only set phase.
     */
    private void setPhase(int i) {
        this.phase = i;
        switch (this.phase) {
            case 0:
                this.confirmVisible = true;
                this.checkpointHp = this.player.hp;
                this.checkpointCoins = this.coins;
                break;
            case 1:
                this.confirmVisible = true;
                this.checkpointHp = this.player.hp;
                this.checkpointCoins = this.coins;
                break;
            case 2:
                this.confirmVisible = true;
                this.checkpointHp = this.player.hp;
                this.checkpointCoins = this.coins;
                this.world.scrollOffset = 0;
                break;
            case 3:
                this.confirmVisible = true;
                this.checkpointHp = this.player.hp;
                this.checkpointCoins = this.coins;
        }

    }

    public void onMenuAction(int i) {
        // Starts the chapter's first Hud page once loading is done, dropping any held weapon;
        // chapters 3 to 5 also set Actor.actionMode.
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
                Actor.actionMode = 0;
                this.switchMenuPage(93, false);
                this.itemSlot = -1;
                break;
            case 4:
                Actor.actionMode = 1;
                this.switchMenuPage(122, false);
                this.itemSlot = -1;
                break;
            case 5:
                Actor.actionMode = 1;
                this.switchMenuPage(142, false);
                this.itemSlot = -1;
                break;
            default:
                switch (i) {
                    case 102:
                        Log.log("small 102");
                        this.switchMenuPage(65, true);
                        break;
                    case 103:
                        this.switchMenuPage(66, false);
                        Level.map.setLabel(this.savedText);
                }
        }

    }

    /**
     * Arguments for chapters 0–5 form a chain. Second..first spans fifth values (65..75 is 11).
     * The third is the running total of earlier counts (0, 11, 23, 35, 45, 56), and the fourth is
     * 130 plus the third. Changing one set's count shifts every later set. 102 and 103 reuse
     * chapter 1's offsets; 102 takes group 10 of that block as its root, 103 group 11.
     */
    private void loadStageSprites(int i) {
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
     * The locked camera follows the hero's head (y minus height), with a fixed 65-px offset in
     * leader fights and 40 px ahead in chapter 102; unlocked, it holds targetX, targetY.
     */
    private void updateWorldCamera() {
        this.world.setChapter(chapter);
        this.world.cameraSpeed = 5;
        if (cameraLocked) {
            if (this.paused) {
                switch (this.modeFlag) {
                    case 0:
                        this.world.scrollCamera(this.player.x - 65, this.player.y - this.player.getHeight());
                        break;
                    case 1:
                        this.world.scrollCamera(this.player.x + 65, this.player.y - this.player.getHeight());
                }
            } else if (chapter == 102) {
                this.world.centerCamera(this.player.x + 40, this.player.y - this.player.getHeight());
            } else {
                this.world.centerCamera(this.player.x, this.player.y - this.player.getHeight());
            }
        } else {
            this.world.centerCamera(this.targetX, this.targetY - this.player.getHeight());
        }

    }

    /**
     * Both actors stop, and state 1 releases the current map and loads the new chapter.
     */
    private void goToChapter(int newChapter) {
        this.stopActor(0);
        this.stopActor(1);
        chapter = newChapter;
        this.setNextState(1);
    }

    private void resetPhase() {
        Log.log("\u5f53\u5730\u56fe\u52a0\u8f7d\u5b8c\u6bd5\u540e\uff0c\u5f00\u59cb\u6267\u884c\u8fd9\u90e8\u5206\u5185\u5bb9\uff0c\u4e3b\u8981\u662f\u521d\u59cb\u5316Role\uff0c\u8bbe\u7f6e\u5f53\u524d\u6d3b\u52a8\u7ec4\u5408\u7b49\u3002\u53ef\u6839\u636e\u4e0d\u540c\u5730\u56fe\u8bbe\u7f6e\u4e0d\u540c\u5185\u5bb9");
        // The viewport is the full 176 by 220 screen and both heroes get a 24 by 45 box.
        this.world.setViewport(0, 0, 176, 220);
        this.stepY = 0;
        this.world.setScrollStep(this.stepY);

        for (int index = 0; index < this.playerCount; ++index) {
            this.actors[index].setSize(24, 45);
        }

        this.showHudPage(0);
        // Unlocks the camera, so updateWorldCamera follows targetX/targetY until a stage sets
        // cameraLocked again.
        cameraLocked = false;
    }

    /**
     * The Hud is created on first use with rawImages.
     */
    public void showHudPage(int page) {
        if (this.hud == null) {
            this.hud = new Hud(this, GameMain.rawImages);
        }

        this.hud.show(page);
    }

    /**
     * Ends the Hud script and queues play.
     */
    public void closeHud() {
        this.hasPending = false;
        if (this.hud != null) {
            this.hud.update();
        }

        this.setNextState(2);
    }

    public void updateHud() {
        this.hud.update();
    }

    public void hideHud() {
        this.hud.hide();
    }

    /**
     * A page equal to the one still pending is ignored. Without force the Hud stays hidden until
     * finishTurn's restartTurn shows it.
     */
    public void switchMenuPage(int page, boolean force) {
        if (page == hud.getPage() && hasPending) {
            return;
        }
        hud.setPage(page);
        hud.refresh();
        hasPending = true;
        if (force) {
            hud.show();
        }
    }

    public void setChapter(int chapterNo) {
        chapter = chapterNo;
        resetView();
        goToChapter(chapter);
    }

    public void showMapEvent(int event) {
        world.setLevel(event);
    }

    public void setCameraLock(boolean locked) {
        cameraLocked = locked;
    }

    /**
     * Activates actor index standing at (x, y).
     */
    public void placeActor(int index, int x, int y) {

        actors[index].setActive(true);

        actors[index].setState(2, actors[index].getDirection());
        actors[index].x = x;
        actors[index].y = y;
        // Position and cached tile are set together so tileValue matches x and y.
        actors[index].tileValue = world.map.getCellIndexAt(x, y);
    }

    public void stopActor(int index) {

        actors[index].setActive(false);
    }

    public void moveActorTo(int index, int state) {
        actors[index].setState(2, state);
    }

    public void resetActionOne() {
        enemies[0].setState(102, 0);
    }

    public void showMenuAction(int value) {

        player.setState(2, value);
    }

    public void setPauseFlag(boolean flag) {
        refreshNeeded = flag;
    }

    /**
     * Opens the book text at segment slot in mode 1; if no text is loaded, entry 22 + bookIndex is
     * read, with errors only printed.
     */
    public void openBookPage(int slot) {
        clearPending();
        if (menu == null) {
            try {
                menu = new TextScreen(assets.rawImages.openEntry(22 + bookIndex));
                assets.rawImages.closeStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        menu.selectSegment(slot);
        setMode((byte) 1);
    }

    /**
     * Loads rawImages entry 22 + index unless lastMenuIndex is 22; errors are swallowed.
     */
    public void prepareBook(int index) {
        try {
            if (lastMenuIndex != 22) {

                menu = new TextScreen(assets.rawImages.openEntry(22 + index));
                assets.rawImages.closeStream();
                bookIndex = index;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Grants a reward and shows the found panel (mode 2) with its text. Items take arg less
     * secondItemCount, and weapons make the weapon icon blink; types 1 and 2 grant second item
     * tiers, type 1 with the focus animation first. actionLock is cleared so the stage pauses.
     */
    public void selectTarget(int type, int arg) {
        clearPending();
        actionType = type;

        if (type == 0) {
            actionArg = arg - assets.secondItemCount;

            collectItem(actionArg);

            if (isWeaponItem(actionArg)) {
                setRestTimer(0);
            }
        } else if (type == 2) {
            actionArg = arg;

            clearPending();
            actionType = type;

            setItemTier(arg);
        } else if (type == 1) {
            actionArg = arg;
            actorIndex = 0;

            setItemTier(arg);
        }

        animFrame = 0;
        setMode((byte) 2);
        if (actionType == 0) {
            if (isWeaponItem(actionArg)) {
                statusText = weaponFoundText + assets.itemNames[actionArg];
            } else {
                statusText = itemFoundText + assets.itemNames[actionArg];
            }
        } else {
            statusText = msgGotTreasure + assets.secondItemNames[actionArg];
        }
        setMessage(statusText);

        if (type == 0 || type == 2) {
            assets.beginFadeIn();
        }
        actionLock = false;
        Log.log("id", player.getState());
        // Walking or standing heroes show pose 0, jumping or falling ones pose 1, while the panel
        // is open.
        switch (player.getState()) {
            case 1:
            case 2:
                player.setDisplayFrame(0);
                break;

            case 4:
            case 7:
                player.setDisplayFrame(1);
                break;
        }
    }

    public void selectTargetWithIndex(int type, int arg, int target) {
        lastTarget = target;
        selectTarget(type, arg);
    }

    public void setMapInfoFlag(int value) {
        Level.cameraFrozen = (value == 1);
    }

    /**
     * Makes actor index current and passes x as the walk direction and y as its tick limit.
     */
    public void setActorAt(int index, int x, int y) {
        player = actors[index];
        activeSlot = index;
        startActorAction(x, y);
    }

    /**
     * Walks the hero in direction type for arg + 1 ticks (mode 3); autoRestart is cleared so area
     * events don't end the walk.
     */
    public void startActorAction(int type, int arg) {
        clearPending();
        argX = arg;
        argY = 0;
        player.setState(1, type);
        setMode((byte) 3);
        setNextState(2);

        actionLock = true;
        autoRestart = false;
    }

    /**
     * Mode 9 in state 35, ending after arg + 1 ticks.
     */
    public void startAttackAction(int type, int arg) {
        flipFlag = false;
        clearPending();
        argX = arg;
        argY = 0;
        Actor.actionMode = 1;
        player.setState(35, type);
        setMode((byte) 9);
        setNextState(2);
        actionLock = true;
        autoRestart = false;
    }

    /**
     * Mode 9 in state 35, ending when the hero passes coordinate arg.
     */
    public void startSkillAction(int type, int arg) {
        flipFlag = true;
        clearPending();
        argZ = arg;
        argY = 0;
        Actor.actionMode = 1;
        player.setState(35, type);
        setMode((byte) 9);
        setNextState(2);
        actionLock = true;
        autoRestart = false;
    }

    /**
     * Mode 3 walking, ending when the hero passes coordinate arg.
     */
    public void startItemAction(int type, int arg) {
        flipFlag = true;
        clearPending();
        argZ = arg;
        argY = 0;
        player.setState(1, type);
        setMode((byte) 3);
        setNextState(2);
        actionLock = true;
        autoRestart = false;
    }

    public void sendActorCommand(int state, int value) {

        player.setState(state, value);
    }

    public void setActorCommand(int index, int state, int value) {

        actors[index].setState(state, value);
    }

    public void bindActorSlot(int index, int x, int y) {
        player = actors[index];
        setMoveTarget(x, y);
    }

    /**
     * Mode 10 hides the objects halfway through the effect at (x, y).
     */
    public void startPicAnim(int x, int y, int[] pics) {
        baseX = x;
        baseY = y;
        picIndices = pics;
        drawFrame = 0;
        setMode((byte) 10);
        clearPending();
        actionLock = true;
        autoRestart = false;
        for (int i = 0; i < pics.length; i++) {
            Log.log("picindex " + i, pics[i]);
        }
    }

    public void startPicAnimReverse(int x, int y, int[] pics) {

        baseX = x;
        baseY = y;
        picIndices = pics;
        drawFrame = 0;
        setMode((byte) 11);
        clearPending();
        actionLock = true;
        autoRestart = false;
        for (int i = 0; i < pics.length; i++) {
            Log.log("picindex " + i, pics[i]);
        }
    }

    /**
     * Saves the door count to renyimenCount, switches to state 18 at once and requests scene 15.
     */
    public void resetSpawn() {
        assets.renyimenCount = coins;
        setNextState(18);
        updateState();
        assets.requestScene(15);
    }

    public void setRestTimer(int timer) {
        blinkTarget = timer;

        blinkTick = 0;
    }

    /**
     * Mode 5: a horizontal walk in state 11 for arg + 1 frames facing value.
     */
    public void setMoveTarget(int value, int arg) {
        clearPending();
        argX = arg;
        argY = 0;
        player.setState(11, value);
        setMode((byte) 5);
        setNextState(2);

        actionLock = true;
    }

    /**
     * On, the bars grow from 0 by 5 per frame and stay; off, they shrink from 40 by 5 and stop.
     * Off does nothing when bars aren't showing.
     */
    public void setScrollFlag(boolean on) {
        if (on)
            fading = true;
        fadeStep = on ? 5 : -5;
        fadeHeight = on ? 0 : 40;
    }

    /**
     * Following holds the camera at the hero's current position; not following lets it track the
     * hero again.
     */
    public void setCameraFollow(boolean follow) {
        cameraLocked = !follow;

        targetX = player.x;
        targetY = player.y;
    }

    /**
     * Mode 7, which closes on its own after about 20 frames.
     */
    public void showDialog(String text) {
        clearPending();
        currentText = text;

        setMode((byte) 7);

        animFrame = 0;
        assets.beginFadeIn();

        actionLock = false;
        message = "";
        animFrame = 0;
        if (animator == null) {
            animator = new GameCanvas();
        }
        animator.setText(text);
        animator.layout(156, 220);
    }

    /**
     * Mode 12, which waits for a yes or no key; the caller sets GameMain.lastKey after calling to
     * mark which dialog it is.
     */
    public void showDialogAlt(String text) {
        clearPending();
        currentText = text;

        setMode((byte) 12);

        animFrame = 0;
        assets.beginFadeIn();

        actionLock = false;
        message = "";
        animFrame = 0;
        if (animator == null) {
            animator = new GameCanvas();
        }
        animator.setText(text);
        animator.layout(156, 220);
    }

    /**
     * Mode 8 pans to (x, y) and then keeps the camera unlocked there.
     */
    public void setMapPosition(int x, int y) {
        clearPending();

        cameraLocked = false;

        targetX = x;
        targetY = y + player.getHeight();

        setMode((byte) 8);

        actionLock = false;
    }

    public void enableRedraw() {

        cameraLocked = true;
        actionLock = true;
    }

    /**
     * Unlike setMapPosition, targetY is stored as given, so updateWorldCamera later aims the hero
     * height above y.
     */
    public void moveMapTo(int x, int y) {

        cameraLocked = false;
        targetX = x;
        targetY = y;
        world.scrollTo(x, y);
    }

    public void followActor() {

        cameraLocked = true;
        world.scrollTo(player.x, player.y - player.getHeight());
    }

    public void fillTileA(int x, int y, int value) {

        world.map.drawFocusedBlock(x, y, value);
    }

    public void fillTileB(int x, int y, int value) {

        world.map.setFocusedBlock(x, y, value);
    }

    public void fillTileRect(int x, int y, int w, int h) {

        world.map.drawFocusedFrame(x, y, w, h);
    }

    public void markDone(int index) {
        doneFlags[index] = true;
    }

    public void clearDone(int index) {
        doneFlags[index] = false;
    }

    public void setActorVisible(boolean visible) {

        player.locked = visible;
    }

    /**
     * Freezes the camera and stores the hero's current cell as lastTile. Mode 0 jumps with
     * stateTimer 10, 1 walks, 2 jumps with stateTimer 0.
     */
    public void applyActorAction(int mode) {
        Level.cameraFrozen = true;
        lastTile = world.map.getCellIndexAt(player.x, player.y);
        switch (mode) {
            case 0:
                player.setState(4, player.getDirection());
                player.stateTimer = 10;
                break;
            case 1:

                if (player.getState() != 1) {
                    player.setState(1, player.getDirection());
                }
                break;
            case 2:
                player.setState(4, player.getDirection());
                player.stateTimer = 0;
                break;
        }
    }

    public void selectActor(int index) {
        player = actors[index];
        activeSlot = index;
    }

    public void drawTileC(int x, int y, int value) {

        world.map.paintFocusedBlock(x, y, value);
    }

    public void setMapMode(int mode) {
        world.setLocked(mode == 1);
    }

    public void drawTileD(int x, int y, int value) {
        world.map.clearFocusedBlock(x, y, value);
    }

    public void drawTileE(int x, int y) {
        world.map.drawFocused(x, y);
    }

    /**
     * Mode 4 for one block id: it is cleared at (x, y) for count + 1 frames.
     */
    public void setSpawnParams(int index, int x, int y, int count) {

        dropCount = count;
        dropIds = new int[1];
        dropIds[0] = index;
        dropIndex = 0;
        dropX = x;
        dropY = y;
        clearPending();
        setMode((byte) 4);
        actionLock = false;
    }

    public void setSpawnList(int[] ids, int x, int y, int count) {

        dropIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            dropIds[i] = ids[i];
        }
        dropCount = count;
        dropIds = ids;
        dropIndex = 0;
        dropX = x;
        dropY = y;
        clearPending();
        setMode((byte) 4);
        actionLock = false;
    }

    public void hideTile(int tile) {
        world.map.setFocusedFlag(tile, false);
    }

    public void setMusicFlag(boolean flag) {
        stageRunning = flag;
    }

    public void hideTileSoft(int x, int y) {
        world.map.setItemFlag(x, y, false);
    }

    public void showTile(int tile) {
        world.map.setFocusedFlag(tile, true);
    }

    public void showTileSoft(int x, int y) {
        world.map.setItemFlag(x, y, true);
    }

    public void setRedrawFlag(boolean flag) {
        dirty = flag;
    }

    /**
     * Empties the slot, then spawns only while below spawnLimit and below maxEnemies counting
     * removals, e.g. limit 2 and maximum 2 allow two spawns and no respawns.
     */
    private boolean spawnSprite(int index) {
        enemies[index] = null;

        if (enemyCount >= spawnLimit || (removedCount + enemyCount >= maxEnemies))
            return false;

        enemyCount++;
        switch (eventKind) {
            case 1:
                enemies[index] = SpriteFactory.create(2);
                int slot = DrawUtil.random(0, 1);
                enemies[index].x = spawnPoints[slot * 2 + 0];
                enemies[index].y = spawnPoints[slot * 2 + 1];
                enemies[index].setState(101, DrawUtil.random(0, 1) == 0 ? 0 : 2);
                break;
            case 2:
                enemies[index] = SpriteFactory.create(6);
                slot = DrawUtil.random(0, 1);
                enemies[index].x = spawnPoints[slot * 2 + 0];
                enemies[index].y = spawnPoints[slot * 2 + 1];
                enemies[index].setState(101, DrawUtil.random(0, 1) == 0 ? 0 : 2);
                break;
            case 3:
                enemies[index] = SpriteFactory.create(7);
                break;
        }
        return true;
    }

    /**
     * Places an enemy directly, idle facing arg, outside the spawn counts: kind 1 creates
     * SpriteFactory kind 2, kind 2 creates 6, kind 3 creates 7.
     */
    private void addSprite(int index, int kind, int x, int y, int arg) {
        Log.log("in addnpc 1");
        enemies[index] = null;
        switch (kind) {
            case 1:
                enemies[index] = SpriteFactory.create(2);
                enemies[index].x = x;
                enemies[index].y = y;
                enemies[index].setState(108, arg);
                break;

            case 2:
                enemies[index] = SpriteFactory.create(6);
                enemies[index].x = x;
                enemies[index].y = y;
                enemies[index].setState(108, arg);
                break;

            case 3:
                enemies[index] = SpriteFactory.create(7);
                enemies[index].x = x;
                enemies[index].y = y;
                enemies[index].setState(108, arg);
                break;
        }
    }

    /**
     * Creates a new eight-slot array, fills slots 1 to 7 from the spawn rules and places the
     * leader in slot 0; removals restart at 0 after the spawns.
     */
    private void prepareSprites() {
        leaderDefeated = false;
        allDefeated = false;
        enemyCount = 0;

        enemies = new Enemy[8];

        for (int i = 1; i < enemies.length; i++) {
            spawnSprite(i);
        }

        switch (eventSlot) {
            case 0:
                enemies[0] = SpriteFactory.create(3);
                enemies[0].x = startX;
                enemies[0].y = startY;
                enemies[0].setState(101, startDir);
                break;
            case 1:
                enemies[0] = SpriteFactory.create(4);
                enemies[0].x = startX;
                enemies[0].y = startY;
                enemies[0].setState(101, startDir);
                break;
            case 2:
                enemies[0] = SpriteFactory.create(5);
                enemies[0].x = startX;
                enemies[0].y = startY;
                enemies[0].setState(101, startDir);
                break;
            default:
                enemies[0] = null;
                break;
        }

        removedCount = 0;
    }

    /**
     * Drops every enemy and the spawn rules, leaving both defeat flags set until updateEnemies
     * recomputes them.
     */
    public void clearSprites() {
        if (enemies != null) {
            // Fixed at 8 to match the array size created in prepareSprites.
            for (int i = 0; i < 8; i++) {
                enemies[i] = null;
            }
        }
        allDefeated = true;
        leaderDefeated = true;

        maxEnemies = 0;

        spawnPoints = null;
        spawnPoints = new int[4];

        eventKind = -1;
        eventSlot = -1;
        enemies = null;
        removedCount = 0;
    }

    /**
     * Ten empty projectile slots, type -1.
     */
    private void initStats() {
        laneX = new int[10];
        atkValues = new int[10];
        facing = new int[10];
        hpValues = new int[10];
        dropTimers = new int[10];
        durations = new int[10];

        for (int i = 0; i < 10; i++) {
            clearObject(i);
        }
    }

    private void initGrowth() {
        effectYs = new int[10];
        effectXs = new int[10];
        effectDirs = new int[10];
        effectTypes = new int[10];
        effectFrames = new int[10];
        for (int i = 0; i < 10; i++) {
            clearEffect(i);
        }
    }

    /**
     * Until initStats runs again the projectile arrays are null.
     */
    private void clearStats() {
        laneX = null;
        atkValues = null;
        facing = null;
        hpValues = null;
        dropTimers = null;
        durations = null;
    }

    public void resetScene() {
        clearFlags();
        initFlags();
    }

    private void clearFlags() {
        enabledFlags = null;
        doneFlags = null;

        itemSlot = -1;
        counts = null;
    }

    /**
     * Both quick slots empty and every item flag false, sized by assets.itemCount.
     */
    private void initFlags() {
        counts = new int[2];
        for (int i = 0; i < 2; i++) {
            counts[i] = -1;
        }

        enabledFlags = new boolean[assets.itemCount];
        doneFlags = new boolean[assets.itemCount];

        for (int i = 0; i < enabledFlags.length; i++) {
            enabledFlags[i] = false;
            doneFlags[i] = false;
        }

        itemSlot = -1;

        if (assets.sellMode == 0) {
            Log.log("renyimenCount", coins);
            if (coins > 0) {
                bonusPending = true;
            }

            // Only in sellMode 0. When bonus is disabled, both flags are forced to 1 whatever
            // DrawUtil.readRecord returned.
            Flags.values[53] = DrawUtil.readRecord(1137, 0);
            Flags.values[55] = DrawUtil.readRecord(1153, 0);

            if (!assets.bonusEnabled) {
                Flags.values[53] = 1;
                Flags.values[55] = 1;
            }
        }
    }

    private void initActors() {

        actors = new Actor[playerCount];
        actors[0] = SpriteFactory.createActor(0);

        actors[1] = SpriteFactory.createActor(1);

        selectActor(0);

        // Overrides the player picked by selectActor(0): even chapters get actors[0], odd ones
        // actors[1], e.g. chapter 3 uses actors[1].
        player = actors[chapter % 2];

        spawnPoints = new int[4];
    }

    private void clearActors() {
        if (actors != null) {
            for (int i = 0; i < playerCount; i++) {
                actors[i] = null;
            }
        }
        actors = null;
        spawnPoints = null;
    }

    /**
     * Fully restarts stage, chapter and actors, both heroes at 10 hp. State 18 is applied at once;
     * closeHud then queues state 2, but only the last queued state counts, so the chapter ends on
     * state 0 or 1.
     */
    public void loadChapter(int stage) {
        if (assets.sellMode != 0) {

            assets.unlockAllAchievements();
        }

        resetAll();
        world.reset();

        clearPicState();
        setNextState(18);
        updateState();
        chapter = stage;

        if (actors == null) {
            initActors();
        }
        actors[0].hp = 10;
        actors[1].hp = 10;
        resetView();
        resetScene();

        clearStats();
        clearAllEffects();
        initStats();

        clearSprites();
        prepareSprites();
        // Stage 0 only moves to state 0; every other stage goes through goToChapter.
        if (stage == 0) {
            setNextState(0);
        } else {
            goToChapter(stage);
        }
    }

    /**
     * Clears story flags 1 to 48.
     */
    public void clearPicState() {
        for (int i = 1; i < 49; i++) {
            Flags.values[i] = 0;
        }
    }

    /**
     * Restores the values held in checkpointHp and checkpointCoins. The player gets at least 2 hp,
     * e.g. a saved hp of 0 or 1 becomes 2.
     */
    public void applyPendingState() {
        player.hp = checkpointHp;
        if (player.hp <= 1) {
            player.hp = 2;
        }
        coins = checkpointCoins;
        actionLock = true;
        switch (phase) {
            case 0:
                // Phase 0 needs enemies[0] to be non-null, since its kind is read directly.
                switch (enemies[0].kind) {
                    case 3:
                        enemies[0].hp = enemies[0].maxHp;
                        coins = checkpointCoins;
                        return;
                    case 4:
                        enemies[0].hp = enemies[0].maxHp;
                        coins = checkpointCoins;
                        return;
                    case 5:
                        enemies[0].hp = enemies[0].maxHp;
                        coins = checkpointCoins;
                        return;
                    default:
                        coins = checkpointCoins;
                        return;
                }
            case 1:
                enterChapter(false, 100);
                break;
            case 2:
                enterChapter(false, 102);
                break;
            case 3:
                enterChapter(false, 104);

                // Must follow enterChapter: loadChapter recreates enabledFlags and counts through
                // resetScene. enabledFlags needs at least 10 entries, i.e. assets.itemCount of 10
                // or more.
                enabledFlags[9] = true;
                counts[0] = 9;
                break;
        }

        // Set again after the reload so coins end at checkpointCoins whichever branch ran.
        coins = checkpointCoins;
    }

    /**
     * Either restarts from chapter 0 with the save cleared or loads the given stage; extra
     * achievements are locked in both cases.
     */
    public void enterChapter(boolean restore, int stage) {
        if (restore) {
            restoreFromSave();
        } else {
            loadChapter(stage);
        }

        assets.lockExtraAchievements();
    }

    private void restoreFromSave() {
        resetAll();
        world.reset();

        assets.clearSaveState();
        resetScene();

        clearStats();
        clearAllEffects();
        initStats();

        clearSprites();
        prepareSprites();

        chapter = 0;
        setNextState(0);
    }

    public static void setMessage(String text) {
        statusText = text;
        encodedText = LineText.measureBreaks(statusText, 156, 8);
    }

    // encodedText[0] is the line count, encodedText[n] the length of line n - 1
    public static void drawWrappedText(Graphics graphics, int x, int y, int anchor) {
        // Lines run 18 px apart; e.g. breaks {3, 10, 12, 8} draw [0, 10), [10, 22) and [22, end).
        int start = 0;
        for (int line = 0; line < encodedText[0]; line++) {
            if (line == 0) {
                start = 0;
            } else {
                start += encodedText[line];
            }

            int length;
            if (line + 1 >= encodedText[0]) {
                length = statusText.length();
            } else {
                length = start + encodedText[line + 1];
            }

            if (length >= statusText.length()) {
                length = statusText.length();
            }

            if (start < length) {
                graphics.setColor(13369335);
                graphics.drawString(statusText.substring(start, length), x,
                        y + 18 * line, anchor);
            }
        }
    }

    /**
     * Restores counters and flags to their start values; chapter, coins, actors, enemies, the
     * world and the item arrays are left to the callers.
     */
    public void resetAll() {
        frameCounter = 0;
        animStep = 0;
        flowState = 0;
        subState = 0;
        cursorIndex = 0;
        cycleLength = 80;
        flashTimer = -1;
        animFrame2 = 0;
        message = "";
        blinkTick = 0;
        blinkTarget = -1;
        countdownDelay = 0;
        animTick = 0;
        actionState = 0;
        fadeLimit = 30;
        idleCounter = 0;
        subCounter = 0;
        itemIds = null;
        itemTimers = null;
        itemTargets = null;
        holdCount = 0;
        focusIndex = -1;
        paused = false;
        modeFlag = 0;
        hasPending = false;
        argX = 0;
        argY = 0;
        argZ = 0;
        flipFlag = false;
        baseX = 0;
        baseY = 0;
        picIndices = null;
        drawFrame = 0;
        fading = false;
        fadeHeight = 0;
        fadeStep = 1;
        currentText = "";
        dropCount = 0;
        dropIds = null;
        dropIndex = 0;
        dropX = 0;
        dropY = 0;
        stageRunning = true;
        encodedText = null;
        statusText = "";
        menu = null;
        lastMenuIndex = -1;
        partnerIndex = 0;
        hudTick = 0;
        flashTick = 0;
        arcTick = 0;
        pauseTick = 0;
        activeItem = 1;
        eventCode = 0;
        itemSlot = -1;

        playerCount = 2;

        activeSlot = 0;
        targetX = 0;
        targetY = 1;
        lastTile = 0;
        scrollDir = 1;
        stepY = 1;
        switchFrom = 0;
        switchTo = 0;
        eventKind = -1;
        eventSlot = -1;

        maxEnemies = 0;

        spawnLimit = 0;

        enemyCount = 0;
        dirty = false;
        debugMode = false;
        moveAllowed = true;
        sceneLocked = false;
        bossDefeated = false;
        cameraLocked = true;
        battleEnded = true;
        flagReady = true;
        bonusPending = false;
    }

    /**
     * Called when the player agrees to revive.
     */
    public void finishSave() {
        // Only acts while the confirm screen is visible. Phase 0 just sets hp to 10; other
        // phases go through applyPendingState.
        if (confirmVisible) {
            setMode((byte) 0);
            if (phase == 0) {
                player.hp = 10;
                actionLock = true;
            } else {
                applyPendingState();
            }
            player.moved = true;
            player.lastTime = Calendar.getInstance();
            System.out.println("\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u8bb0\u5f55 \u65f6\u95f4  ="
                    + player.lastTime.get(Calendar.MINUTE) + "  ," + player.lastTime.get(Calendar.SECOND));
        }
    }

    /**
     * Called by GameMain when the in-game menu has finished closing; state 2 resumes play.
     */
    public void returnFromMenu(int state) {
        setNextState(state);
    }

    /**
     * Every script command calls this before it starts its action, so the Hud script waits
     * until finishTurn calls restartTurn.
     */
    private void clearPending() {
        hideHud();
    }

    /**
     * Called by finishTurn when a Hud script is pending: the script goes on from the next update.
     */
    private void restartTurn() {
        this.hud.show();
    }

    /**
     * closeHud null-checks hud, since a chapter can be loaded before any Hud exists.
     */
    private void resetView() {
        closeHud();
    }

    /**
     * Both fill helpers set a block through drawFocusedBlock.
     */
    private void fillTile(int x, int y, int value) {
        fillTileA(x, y, value);
    }

    private void fillTiles(int x, int y, int value) {
        fillTileA(x, y, value);
    }

    /**
     * Clears a block through clearFocusedBlock.
     */
    private void drawTile(int x, int y, int value) {
        drawTileD(x, y, value);
    }

    /**
     * Puts map object index back into the given state, as when a repaired switch returns to 0.
     */
    private void applyTileState(int index, int state) {
        Level.map.drawFocused(index, state);
    }

    /**
     * Keeps the player inside the map after its control step.
     */
    private void clampHeroPosition() {
        // E.g. x -5 becomes 0 and x past the map width becomes the width.
        if (player.x < 0) {
            player.x = 0;
        } else if (player.x > Level.map.getGroupWidth()) {
            player.x = Level.map.getGroupWidth();
        }
        if (player.y < 0) {
            player.y = 0;
        } else if (player.y > Level.map.getGroupHeight()) {
            player.y = Level.map.getGroupHeight();
        }
    }
}
