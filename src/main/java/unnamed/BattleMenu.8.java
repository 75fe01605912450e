package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public class BattleMenu {
    public static int currentStage = -1;
    private int lastEventCode = -1;
    private int animStep = 0;
    private int flowState = 0;
    private static int frameCounter = 0;
    GameMain assets;
    private int subState = 0;
    private int cursorIndex = 0;
    private int cycleLength = 80;

    private int flashTimer = -1;
    private int animFrame2 = 0;

    private String message = "";

    private int blinkTimer = 0;

    private int lastResult = -1;

    public int countdown = 0;

    public Animator animator;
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
    private int baseX, baseY;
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
    public static byte[] encodedText;
    public static String statusText = "";
    Level world;
    private TextScreen menu;
    private int lastMenuIndex = -1;
    public static String[] chapterNames = { "初章", "二章", "三章", "四章", "五章", "六章" };
    public static String msgSwitchFixed = "开关修好了！";
    public static String brokenMessage = "开关已损坏！";
    public static String weaponFoundText = "获得武器  ";
    public static String itemFoundText = "获得道具 ";
    public static String msgGotTreasure = "获得法宝 ";
    public static String pausedMessage = "游戏暂停中";
    public static String continueLabel = "继续";
    public static String textU = "是";
    public static String noLabel = "否";
    public static String soundLabel = "音  效    <开>";
    public static String textA = "尚未获得的法宝";
    public static String collectRateLabel = "收集率:";
    public static String cannotExitMessage = "现在不能自由选关！";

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

    public boolean[] enabledFlags;
    public boolean[] doneFlags;
    public int[] counts;
    private Actor[] actors;
    public Actor player;

    public int[] hpValues;

    public int[] laneX;
    public int[] atkValues;
    public int[] defValues;

    public int[] dropTimers;

    public int[] durations;
    public boolean dirty = false;

    public static int chapter = 1;
    public static boolean actionLock = false;

    public static boolean autoRestart = true;
    public static boolean debugMode = false;
    public static boolean musicOn = true;
    private static boolean spawnEnabled = false;
    public static boolean bossDefeated = false;
    public static boolean cameraLocked = true;
    public static boolean battleEnded = true;

    public static boolean flagReady = true;
    public static boolean bonusPending = false;

    public static boolean autoSave = true;

    public void switchMenuPage(int page, boolean force) {
        // Skips the refresh when this page is already shown and pending; force also shows the HUD.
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
        enterStage(chapter);
    }

    public void showMapEvent(int event) {
        world.setLevel(event);
    }

    public void setCameraLock(boolean locked) {
        cameraLocked = locked;
    }

    public void placeActor(int index, int x, int y) {

        actors[index].setActive(true);

        actors[index].setState(2, actors[index].getAction());
        actors[index].posX = x;
        actors[index].posY = y;
        // Position and cached tile are set together so tileValue matches posX and posY.
        actors[index].tileValue = world.tiles.tileAt(x, y);
    }

    public void stopActor(int index) {

        actors[index].setActive(false);
    }

    public void moveActorTo(int index, int state) {
        actors[index].setState(2, state);
    }

    public void resetActionOne() {
        enemies[0].setAction(102, 0);
    }

    public void showMenuAction(int value) {

        player.setState(2, value);
    }

    public void setPauseFlag(boolean flag) {
        refreshNeeded = flag;
    }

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
        // When menu is null it opens entry 22 + bookIndex, so prepareBook should have set
        // bookIndex first.
        menu.selectSegment(slot);
        setMode((byte) 1);
    }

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
     * Type 0 shifts arg down by secondItemCount to index itemNames; types 1 and 2 keep arg and
     * index secondItemNames.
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

        // Only types 0 and 2 fade in; type 1 does not.
        if (type == 0 || type == 2) {
            assets.beginFadeIn();
        }
        actionLock = false;
        Log.record("id", player.getType());
        // Player types 1 and 2 face 0, types 4 and 7 face 1; other types keep their facing.
        switch (player.getType()) {
            case 1:
            case 2:
                player.setFacing(0);
                break;

            case 4:
            case 7:
                player.setFacing(1);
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

    public void setActorAt(int index, int x, int y) {
        player = actors[index];
        activeSlot = index;
        // x is passed as the action type and y as the argument.
        startActorAction(x, y);
    }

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
     * Attack keeps its argument in argX with flipFlag off; skill keeps it in argZ with flipFlag
     * on. Both use mode 9.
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
        // x becomes the state value and y the argument of setMoveTarget.
        setMoveTarget(x, y);
    }

    public void startPicAnim(int x, int y, int[] pics) {
        baseX = x;
        baseY = y;
        // The array is kept by reference, so later changes by the caller show in the animation.
        // Mode 10 plays forward, 11 in reverse.
        picIndices = pics;
        drawFrame = 0;
        setMode((byte) 10);
        clearPending();
        actionLock = true;
        autoRestart = false;
        for (int i = 0; i < pics.length; i++) {
            Log.record("picindex " + i, pics[i]);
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
            Log.record("picindex " + i, pics[i]);
        }
    }

    public void resetSpawn() {
        // Coins are copied out before the state change and the scene request.
        assets.renyimenCount = coins;
        setNextState(18);
        updateState();
        assets.requestScene(15);
    }

    public void setRestTimer(int timer) {
        lastResult = timer;

        blinkTimer = 0;
    }

    /**
     * Unlike the other start methods, this leaves autoRestart unchanged.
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

    public void setScrollFlag(boolean on) {
        if (on)
            fading = true;
        // Switching on climbs from 0 by 5, switching off falls from 40 by 5, so either way takes 8
        // steps. Switching off does not clear fading here.
        fadeStep = on ? 5 : -5;
        fadeHeight = on ? 0 : 40;
    }

    public void setCameraFollow(boolean follow) {
        // Following the player means the camera is not locked; the target starts at the player's
        // current position.
        cameraLocked = !follow;

        targetX = player.posX;
        targetY = player.posY;
    }

    public void showDialog(String text) {
        clearPending();
        currentText = text;

        setMode((byte) 7);

        animFrame = 0;
        assets.beginFadeIn();

        actionLock = false;
        message = "";
        animFrame = 0;
        // The animator is created once and reused. Its width of 156 matches the wrap width in
        // setMessage.
        if (animator == null) {
            animator = new Animator();
        }
        animator.setText(text);
        animator.setBounds(156, 220);
    }

    public void showDialogAlt(String text) {
        clearPending();
        currentText = text;

        // Same as showDialog apart from mode 12.
        setMode((byte) 12);

        animFrame = 0;
        assets.beginFadeIn();

        actionLock = false;
        message = "";
        animFrame = 0;
        if (animator == null) {
            animator = new Animator();
        }
        animator.setText(text);
        animator.setBounds(156, 220);
    }

    public void setMapPosition(int x, int y) {
        clearPending();

        cameraLocked = false;

        targetX = x;
        // The player's offset is added here and subtracted in followActor, so the two targets
        // differ by that offset.
        targetY = y + player.getOffset();

        setMode((byte) 8);

        actionLock = false;
    }

    public void enableRedraw() {

        cameraLocked = true;
        actionLock = true;
    }

    public void moveMapTo(int x, int y) {

        cameraLocked = false;
        targetX = x;
        targetY = y;
        world.scrollTo(x, y);
    }

    public void followActor() {

        cameraLocked = true;
        world.scrollTo(player.posX, player.posY - player.getOffset());
    }

    public void fillTileA(int x, int y, int value) {

        world.tiles.paintTile(x, y, value);
    }

    public void fillTileB(int x, int y, int value) {

        world.tiles.eraseTile(x, y, value);
    }

    public void fillTileRect(int x, int y, int w, int h) {

        world.tiles.paintRect(x, y, w, h);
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

    public void applyActorAction(int mode) {
        Level.cameraFrozen = true;
        // Terrain under the player is recorded before the state changes.
        lastTile = world.tiles.terrainAt(player.posX, player.posY);
        switch (mode) {
            // Modes 0 and 2 both enter state 4 and differ only in the timer (10 vs 0). Mode 1
            // leaves player type 1 untouched.
            case 0:
                player.setState(4, player.getAction());
                player.stateTimer = 10;
                break;
            case 1:

                if (player.getType() != 1) {
                    player.setState(1, player.getAction());
                }
                break;
            case 2:
                player.setState(4, player.getAction());
                player.stateTimer = 0;
                break;
        }
    }

    public void selectActor(int index) {
        player = actors[index];
        activeSlot = index;
    }

    public void drawTileC(int x, int y, int value) {

        world.tiles.setTileLayer(x, y, value);
    }

    public void setMapMode(int mode) {
        world.setLocked(mode == 1);
    }

    public void drawTileD(int x, int y, int value) {
        world.tiles.setTileOffset(x, y, value);
    }

    public void drawTileE(int x, int y) {
        world.tiles.toggleTile(x, y);
    }

    public void setSpawnParams(int index, int x, int y, int count) {

        dropCount = count;
        // A single-id list, so the drop code handles one or many ids the same way.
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
        world.tiles.setTileVisible(tile, false);
    }

    public void setMusicFlag(boolean flag) {
        musicOn2 = flag;
    }

    public void hideTileSoft(int x, int y) {
        world.tiles.setTileFlag(x, y, false);
    }

    public void showTile(int tile) {
        world.tiles.setTileVisible(tile, true);
    }

    public void showTileSoft(int x, int y) {
        world.tiles.setTileFlag(x, y, true);
    }

    public void setRedrawFlag(boolean flag) {
        dirty = flag;
    }

    private boolean spawnSprite(int index) {
        // Clear the slot first so a refused spawn leaves null behind, not the previous sprite.
        enemies[index] = null;

        // Two caps: enemyCount limits sprites alive at once, and removedCount + enemyCount limits
        // the total for the event. With both at 0 after resetAll or clearSprites, every call
        // refuses.
        if (enemyCount >= spawnLimit || (removedCount + enemyCount >= maxEnemies))
            return false;

        enemyCount++;
        switch (eventKind) {
            case 1:
                enemies[index] = SpriteFactory.create(2);
                // spawnPoints holds two x,y pairs, so slot 1 reads indices 2 and 3; the array must
                // keep at least 4 entries.
                int slot = Display.randomInt(0, 1);
                enemies[index].posX = spawnPoints[slot * 2 + 0];
                enemies[index].posY = spawnPoints[slot * 2 + 1];
                enemies[index].setAction(101, Display.randomInt(0, 1) == 0 ? 0 : 2);
                break;
            case 2:
                enemies[index] = SpriteFactory.create(6);
                slot = Display.randomInt(0, 1);
                enemies[index].posX = spawnPoints[slot * 2 + 0];
                enemies[index].posY = spawnPoints[slot * 2 + 1];
                enemies[index].setAction(101, Display.randomInt(0, 1) == 0 ? 0 : 2);
                break;
            case 3:
                enemies[index] = SpriteFactory.create(7);
                break;
        }
        return true;
    }

    private void addSprite(int index, int kind, int x, int y, int arg) {
        Log.record("in addnpc 1");
        enemies[index] = null;
        switch (kind) {
            case 1:
                enemies[index] = SpriteFactory.create(2);
                enemies[index].posX = x;
                enemies[index].posY = y;
                enemies[index].setAction(108, arg);
                break;

            case 2:
                enemies[index] = SpriteFactory.create(6);
                enemies[index].posX = x;
                enemies[index].posY = y;
                enemies[index].setAction(108, arg);
                break;

            case 3:
                enemies[index] = SpriteFactory.create(7);
                enemies[index].posX = x;
                enemies[index].posY = y;
                enemies[index].setAction(108, arg);
                break;
        }
    }

    /**
     * Slot 0 is reserved for the sprite chosen by eventSlot; slots 1..7 go to spawnSprite. Run
     * right after clearSprites, maxEnemies is 0 and eventSlot is -1, so every slot stays null.
     */
    private void initSprites() {
        leaderAlive = false;
        allDefeated = false;
        // Reset before the spawn loop so the caps in spawnSprite count only sprites created here.
        enemyCount = 0;

        enemies = new AnimatedSprite2[8];

        for (int i = 1; i < enemies.length; i++) {
            spawnSprite(i);
        }

        switch (eventSlot) {
            case 0:
                enemies[0] = SpriteFactory.create(3);
                enemies[0].posX = startX;
                enemies[0].posY = startY;
                enemies[0].setAction(101, startDir);
                break;
            case 1:
                enemies[0] = SpriteFactory.create(4);
                enemies[0].posX = startX;
                enemies[0].posY = startY;
                enemies[0].setAction(101, startDir);
                break;
            case 2:
                enemies[0] = SpriteFactory.create(5);
                enemies[0].posX = startX;
                enemies[0].posY = startY;
                enemies[0].setAction(101, startDir);
                break;
            default:
                enemies[0] = null;
                break;
        }

        removedCount = 0;
    }

    public void clearSprites() {
        if (enemies != null) {
            // Fixed at 8 to match the array size created in initSprites.
            for (int i = 0; i < 8; i++) {
                enemies[i] = null;
            }
        }
        allDefeated = true;
        leaderAlive = true;

        maxEnemies = 0;

        spawnPoints = null;
        spawnPoints = new int[4];

        eventKind = -1;
        eventSlot = -1;
        enemies = null;
        removedCount = 0;
    }

    private void initStats() {
        laneX = new int[10];
        atkValues = new int[10];
        defValues = new int[10];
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

    private void clearStats() {
        laneX = null;
        atkValues = null;
        defValues = null;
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

    private void initFlags() {
        // -1 marks both counts as unset.
        counts = new int[2];
        for (int i = 0; i < 2; i++) {
            counts[i] = -1;
        }

        enabledFlags = new boolean[assets.levelCount];
        doneFlags = new boolean[assets.levelCount];

        for (int i = 0; i < enabledFlags.length; i++) {
            enabledFlags[i] = false;
            doneFlags[i] = false;
        }

        itemSlot = -1;

        if (assets.sellMode == 0) {
            Log.record("renyimenCount", coins);
            if (coins > 0) {
                bonusPending = true;
            }

            // Only in sellMode 0. When bonus is disabled, both flags are forced to 1 whatever
            // readFlag returned.
            GameFlags.flags[53] = Display.readFlag(1137, 0);
            GameFlags.flags[55] = Display.readFlag(1153, 0);

            if (!assets.bonusEnabled) {
                GameFlags.flags[53] = 1;
                GameFlags.flags[55] = 1;
            }
        }
    }

    private void initActors() {

        actors = new Actor[playerCount];
        actors[0] = SpriteFactory.createActor(0);

        actors[1] = SpriteFactory.createActor(1);

        switchActor(0);

        // Overrides the player picked by switchActor(0): even chapters get actors[0], odd ones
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
     * Order matters: resetAll puts playerCount back to 2 before initActors sizes the actor array,
     * and chapter is assigned before initActors picks the player from it.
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
        // initActors reads chapter, so this must come before it.
        chapter = stage;

        if (actors == null) {
            initActors();
        }
        // Both slots are touched directly, so actors must hold at least two entries.
        actors[0].waitFrames = 10;
        actors[1].waitFrames = 10;
        resetView();
        resetScene();

        clearStats();
        clearAllEffects();
        initStats();

        clearSprites();
        initSprites();
        // Stage 0 only moves to state 0; every other stage goes through enterStage.
        if (stage == 0) {
            setNextState(0);
        } else {
            enterStage(stage);
        }
    }

    public void clearPicState() {
        // Clears flags 1..48 only; flag 0 and higher entries such as 53 and 55 keep their values.
        for (int i = 1; i < 49; i++) {
            GameFlags.flags[i] = 0;
        }
    }

    /**
     * Restores the values held in savedCount and savedState. The player waits at least 2 frames,
     * e.g. a saved count of 0 or 1 becomes 2.
     */
    public void applyPendingState() {
        player.waitFrames = savedCount;
        if (player.waitFrames <= 1) {
            player.waitFrames = 2;
        }
        coins = savedState;
        actionLock = true;
        switch (phase) {
            case 0:
                // Phase 0 needs enemies[0] to be non-null, since its typeId is read directly.
                switch (enemies[0].typeId) {
                    case 3:
                        enemies[0].pendingTimer = enemies[0].stateTimer;
                        coins = savedState;
                        return;
                    case 4:
                        enemies[0].pendingTimer = enemies[0].stateTimer;
                        coins = savedState;
                        return;
                    case 5:
                        enemies[0].pendingTimer = enemies[0].stateTimer;
                        coins = savedState;
                        return;
                    default:
                        coins = savedState;
                        return;
                }
            // Phases 1 to 3 rebuild the level through loadChapter, so anything set before the
            // reload is lost unless set again afterwards.
            case 1:
                enterChapter(false, 100);
                break;
            case 2:
                enterChapter(false, 102);
                break;
            case 3:
                enterChapter(false, 104);

                // Must follow enterChapter: loadChapter recreates enabledFlags and counts through
                // resetScene. enabledFlags needs at least 10 entries, i.e. assets.levelCount of 10
                // or more.
                enabledFlags[9] = true;
                counts[0] = 9;
                break;
        }

        // Set again after the reload so coins end at savedState whichever branch ran.
        coins = savedState;
    }

    public void enterChapter(boolean restore, int stage) {
        if (restore) {
            restoreFromSave();
        } else {
            loadChapter(stage);
        }

        // Runs on both paths, after the level has been rebuilt.
        assets.lockExtraAchievements();
    }

    /**
     * Same rebuild as loadChapter, but it clears saved state rather than the pic flags and always
     * ends on chapter 0.
     */
    private void restoreFromSave() {
        resetAll();
        world.reset();

        assets.clearSaveState();
        resetScene();

        clearStats();
        clearAllEffects();
        initStats();

        clearSprites();
        initSprites();

        chapter = 0;
        setNextState(0);
    }

    /**
     * statusText and encodedText must change together; drawWrappedText reads both and expects the
     * breaks to describe this exact string.
     */
    public static void setMessage(String text) {
        statusText = text;
        encodedText = LineText.measureBreaks(statusText, 156, 8);
    }

    // encodedText[0] is the line count, encodedText[n] the length of line n - 1
    public static void drawWrappedText(Graphics graphics, int x, int y, int anchor) {
        int start = 0;
        int spare = 0;
        for (int line = 0; line < encodedText[0]; line++) {
            int lineX = x;
            if (line == 0) {
                start = 0;
            } else {
                start += encodedText[line];
            }

            int length;
            // The last line always runs to the end of statusText, so any remainder beyond the
            // measured lengths still gets drawn.
            if (line + 1 >= encodedText[0]) {
                length = statusText.length();
            } else {
                length = start + encodedText[line + 1];
            }

            // Clamp so substring never reads past the text if the measured lengths add up to more
            // than statusText holds.
            if (length >= statusText.length()) {
                length = statusText.length();
            }

            // An empty or inverted range draws nothing rather than throwing.
            if (start < length) {
                graphics.setColor(13369335);
                graphics.drawString(statusText.substring(start, length), lineX,
                        (y + 0) + 18 * line, anchor);
            }
        }
    }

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
        blinkTimer = 0;
        lastResult = -1;
        countdown = 0;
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
        musicOn2 = true;
        encodedText = null;
        statusText = "";
        menu = null;
        lastMenuIndex = -1;
        cursorX = 0;
        statusA = 0;
        flashTick = 0;
        colorTick = 0;
        pauseTick = 0;
        levelMul = 1;
        eventCode = 0;
        itemSlot = -1;

        playerCount = 2;

        activeSlot = 0;
        targetX = 0;
        targetY = 1;
        lastTile = 0;
        scrollDir = 1;
        stepY = 1;
        battleFlagA = 0;
        battleFlagB = 0;
        eventKind = -1;
        eventSlot = -1;

        maxEnemies = 0;

        spawnLimit = 0;

        enemyCount = 0;
        dirty = false;
        debugMode = false;
        musicOn = true;
        spawnEnabled = false;
        bossDefeated = false;
        cameraLocked = true;
        battleEnded = true;
        flagReady = true;
        bonusPending = false;
    }

    public void finishSave() {
        // Only acts while the confirm screen is visible. Phase 0 just waits 10 frames; other
        // phases go through applyPendingState.
        if (confirmVisible) {
            setMode((byte) 0);
            if (phase == 0) {
                player.waitFrames = 10;
                actionLock = true;
            } else {
                applyPendingState();
            }
            player.moved = true;
            player.lastTime = Calendar.getInstance();
            // Fields 12 and 13 are Calendar.MINUTE and Calendar.SECOND.
            System.out.println("\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u8bb0\u5f55 \u65f6\u95f4  ="
                    + player.lastTime.get(12) + "  ," + player.lastTime.get(13));
        }
    }
}
