package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

public class GameMain
  implements InputHandler
{
  /**
   * Scene drawn and fed input each frame; the constructor sets -1, which matches no case in
   * paintScene until the first applySceneChange installs a requested scene.
   */
  static int currentScene;
  /**
   * Pending scene, -1 when none. requestScene only writes here and applySceneChange consumes it,
   * so a scene requested mid-frame still finishes that frame; a later request in the same frame
   * overwrites an earlier one.
   */
  static int nextScene = -1;

  /**
   * Scene left by the last switch; back keys return to it and releaseSceneResources frees its
   * assets.
   */
  static int previousScene = -1;

  /**
   * Frame count within the current scene, zeroed on every switch. The intro uses it for the
   * blinking prompt, while the loading scene wraps it modulo 8 and advances the load clock on even
   * values.
   */
  public static int frameCounter = 0;
  /**
   * Time counter for the tile fade and the recommend page's preview reveal, zeroed on every
   * switch; the recommend page also zeroes it whenever it turns to another page.
   */
  public static int introStep = 0;

  public DrawUtil canvas;
  GameController gameState;
  public static BinFile rawImages;
  public static BinFile smallImages;
  /**
   * Step that runLoadStep performs; stopLoadThread sets -1 so a stray call does nothing. loadDone
   * is false while a loader thread is out and true otherwise.
   */
  private static int loadMode = 0;
  private static boolean loadDone = true;
  private static ShutdownTask loadRunner;
  public static int loadCounter = 0;
  /**
   * Loading-scene clock: it grows by animSpeed every second frame, triggers the two load steps at
   * multiples of animSpeed and ends the scene at 100 + 5 * animSpeed.
   */
  private int animTimer = 0;
  private int animSpeed = 10;
  private long loadTimeMs = 0L;
  public SoundPlayer menuStart;
  public SoundPlayer menuExit;
  public SoundPlayer menuPrompt;
  public SoundPlayer menuPlayers;
  public SoundPlayer menuInventory;
  public SoundPlayer menuShop;
  public SoundPlayer menuSave;
  public SoundPlayer menuLoad;
  public SoundPlayer menuRules;
  public SoundPlayer menuOptions;
  public SoundPlayer menuBattle;
  public SoundPlayer menuResult;
  public SoundPlayer menuItems;
  public SoundPlayer menuMap;
  public SoundPlayer menuBonus;
  public SoundPlayer menuTown;
  public SoundPlayer menuAbout;
  public SoundPlayer menuConfirm;
  /**
   * Slot whose items the result scene lists, derived in applySceneChange from
   * GameController.chapter.
   */
  private int selectedSlot = 0;

  /**
   * Blink counter for drawFlashEffect's corner hint; resetFlashTimer restarts it at 0.
   */
  private int animFrame = -1;

  public boolean dialogVisible = false;
  /**
   * 0 selects the left (yes) box and 1 the right (no) box; showDialog sets it from defaultYes.
   */
  public int dialogChoice = 0;
  private String dialogText = "";

  /**
   * The timed message is shown while this is above 0; drawDialogText counts it up each frame and
   * drops it back to 0 at dialogScrollDelay, unless that delay is -1.
   */
  private int dialogCharTimer = 0;
  private String dialogMessage = "";
  /**
   * Layout of dialogMessage: entry 0 is the line count and entry k, for k of 1 or more, is the
   * character length of line k - 1.
   */
  private byte[] dialogLineWidths;
  private int dialogScrollDelay = 10;
  public boolean settingsReady = false;
  /**
   * Vertical offsets for the title picture sliding in during the intro; drawIntroAnim indexes it
   * by introTick / 2 early on and otherwise uses the last entry.
   */
  private int[] introSlideY = { 18, 38, 75, 67, 70, 67, 70, 70, 70 };
  // packed positions: low 16 bits are x, high 16 bits are y
  private int[] introFrameX = { 6422601, 7012421, 7864378, 7929914, 7995450, 7929914 };
  private int[] introFrameY = { 6553693, 6815844, 7143531, 7077995, 7012459, 7077995 };

  private boolean introRunning = true;
  private int introTick = 0;
  private LineText textTable;
  private int textCount;
  private int scrollOffset;
  private int listSizeMax = 20;
  private int listTop = 0;
  private int listCursor = 0;
  private int listTab = 0;
  private int nameColumnX = 10;
  private int valueColumnX = 50;
  private int levelCursor = 0;
  public int marqueeOffsetA = 0;
  public int marqueeOffsetB = 0;
  public int menuCursor = 0;
  private int blinkTimer = 0;
  private int menuTop = 0;
  private int pendingMenu = 0;

  public int curtainHeight = 0;

  public boolean curtainDone = false;

  public boolean curtainOpening = true;
  public String[] itemNames;
  public String[] itemDescs;
  public String[] secondItemNames;
  public String[] secondItemDescs;
  public boolean[] itemOwned;
  public boolean[] secondItemOwned;
  public int itemCount;
  public int secondItemCount;
  public int[] itemSlotIndex;
  /**
   * Item count per slot. Each entry equals how often that slot number appears in slotOf (4, 3, 4,
   * 4, 2 and 3, total 20), so owned * 100 / capacity reaches exactly 100 when a slot is complete.
   */
  public static final int[] slotCapacity = { 4, 3, 4, 4, 2, 3 };

  /**
   * Slot of each second-list item by index; level select counts owned items per slot through it.
   */
  public static final int[] slotOf = { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5, 5 };
  public static boolean bonusEnabled = false;
  public static int renyimenCount = 0;
  public static int sellMode = 0;
  private boolean hasBonusSlot = false;
  /**
   * One flag per slot, set when a chapter in that slot finishes outside a replay; level select
   * lists as many chapters as there are set flags.
   */
  private boolean[] slotFilled = new boolean[6];
  /**
   * Slot the continue option enters, saved under key 993; while it is 0 when saved, the next load
   * gives the submenu its four-row layout.
   */
  public static int currentSlot = 0;

  static SoundPlayer menuIntro;
  static SoundPlayer menuHelp;
  static SoundPlayer menuLobby;
  static SoundPlayer menuCredits;
  private Image backdropImage;
  private Image soundIcon;
  public static Palette[] palettes = { new Palette(2154156, 16711680), new Palette(new int[] { 5333211, 1480308, 1751438, 2154156, 2875568, 12383718, 16777215 }, new int[] { 8684676, 6316128, 7697781, 9342606, 9671571, 14540253, 16777215 }), new Palette(new int[] { 12845056, 5636096, 15249165, 11041792, 8809793, 9839122, 6300928, 16741749 }, new int[] { 23492, 10326, 10080215, 6590100, 5273458, 1989280, 3691341, 7714303 }), new Palette(new int[] { 2365709, 2760208, 2102537, 1970432, 1444864 }, new int[] { 5967872, 6689536, 5377536, 4722432, 4131584 }), new Palette(new int[] { 2365709, 2760208, 2102537, 1970432, 1444864 }, new int[] { 1383722, 1646385, 1119781, 330527, 264215 }), new Palette(new int[] { 591104, 2169103, 1839104, 2037002, 19734804, 1444864 }, new int[] { 591104, 1119781, 1119781, 330527, 1383722, 264215 }), new Palette(new int[] { 591104, 2169103, 1839104, 2037002, 19734804, 1444864 }, new int[] { 591104, 5967872, 4722432, 5377536, 6689536, 4131584 }), new Palette(new int[] { 9728053, 11635273, 13413235, 7297064, 5783552, 4338713, 15323552, 8609579, 12228709 }, new int[] { 3552615, 4934019, 7565479, 4605050, 2630727, 1315623, 10723021, 5460347, 6249618 }), new Palette(new int[] { 9728053, 11635273, 13413235, 7297064, 5783552, 4338713, 15323552, 8609579, 12228709 }, new int[] { 12939841, 15572038, 16758859, 10767390, 7747350, 4338713, 16436874, 8609579, 12228709 }), new Palette(new int[] { 312818, 304882, 321266, 324317, 8701938, 324285 }, new int[] { 15902724, 15910660, 15894532, 15886084, 15918724, 15877636 }), new Palette(new int[] { 15790192, 15790256, 15790144, 15781936, 14708752, 13651984, 15769616 }, new int[] { 7393520, 11590896, 4241648, 3188208, 1074144, 1063376, 1081328 }) };

  public static boolean premiumFlag = false;
  public static BinFile moreGameImages;
  public static BinFile qqImages;
  public GameCanvas textBox;
  private static int smsTextHeight = 5;
  public String infoText = "";
  public String statusText = "";

  public String[] smsIntroTexts = { "神奇的哆啦道具对上神通广大的西游妖怪究竟孰强孰弱，大雄能否成功救出唐僧师徒，后续游戏即将揭晓答案，请先进行正版验证，转为完整版游戏，只需支付信息费4元，需发送2条短信，2元/条（不含通信费）。", "马上启动！只需开通一次即可享受原地复活功能，只需支付信息费2元，需发送1条短信，2元/条（不含通信费）。", "立即拥有99个随意门，召唤伙伴们一起踏上西游征程，只需支付信息费2元，需发送1条短信，2元/条（不含通信费）。" };

  public static final String[] smsResultTexts = { "完整版游戏购买成功，游戏数据已自动存档，请勿担心丢失。", "原地复活功能已启动，游戏数据已自动存档，请勿担心丢失。", "已获得99个随意门，游戏数据已自动存档，请勿担心丢失。" };
  public static int brandColor = 10240553;
  public static int smsCounter = 0;
  private SmsService smsService;
  public static int activatedMain = 0;
  public static int smsSentCount = 0;
  public static int activatedThird = 0;
  public static int activatedFourth = 0;
  public static int signalStrength = 0;
  public static boolean smsBusy = false;
  /**
   * Payment page selectors: smsIndex picks the offer (0 to 2 have texts, 3 draws nothing) and
   * smsAction the state: 0 confirm, 1 sending, 2 one of two sent, 3 failed, 4 success.
   */
  public static byte smsIndex = -1;
  public static byte smsAction = -1;
  /**
   * Set once the confirm page's text has been scrolled to its end; only then does the -6 key go on
   * to sending.
   */
  private static boolean okButtonShown = false;
  public static boolean purchaseDone = false;

  private final String[] rankLabels = { "好友", "仇家", "相近", "高手" };
  public static int maxRows = 12;
  public int bannerX = 142;
  private static int bannerShift = 0;
  /**
   * Which arrow of the recommend banner is nudged 5 pixels for one frame: 1 left, 2 right, 0 none.
   */
  private static int bannerPhase = 1;
  boolean returnFlag = false;
  private int bannerIndex = 1;
  private int bannerTick;
  private int bannerWait;
  private final int cellSize = 22;

  private String[][] bannerTexts = { { "哆啦A梦古巴比", "伦探险！神奇道", "具对抗终极邪恶" }, { "黄金、钻石、", "宝物，还有靓丽", "美女，随便抓噢!" }, { "官方独家授权！", "无敌变身系统！", "超长游戏时间！" } };

  private String[] bannerTitles = { "哆啦A梦古巴比伦探险！神奇道具对抗终极邪恶", "黄金、钻石、宝物，还有靓丽美女，随便抓噢！", "官方独家授权！无敌变身系统！超长游戏时间！" };

  boolean ready = true;
  int stripLeft = 0;
  int stripTop = 0;
  int stripRight = 0;
  int stripBottom = 0;
  int[][] stripPoints;
  int stripDx = 0;
  int stripDy = 0;
  final int stripStep = 2;
  final int stripLanes = 3;
  /**
   * Whether the recommend page's leave-to-download box is open and which answer is highlighted;
   * entering scene 17 resets the answer to yes.
   */
  private static boolean recommendOpen = false;
  private static boolean recommendYes = true;
  private int rowHeight = 35;
  private int marginX = 10;
  private int contentWidth = 156;
  private boolean introSkippable = true;
  private boolean canExit = false;
  private boolean exitingFlag = false;
  public static int lastKey = -1;

  /**
   * Only stores the drawing helper; gameState and every archive stay null until the loader's mode
   * 0 step runs, so no scene that touches them can work before loading.
   */
  public GameMain(DrawUtil canvas)
  {
    this.canvas = canvas;

    currentScene = -1;
  }

  /**
   * Starts a background thread for one load step. loadDone is cleared before the thread starts, so
   * a poll in the same frame already sees the load as running.
   */
  public synchronized void startLoadThread(int mode)
  {
    loadMode = mode;
    loadDone = false;

    loadRunner = new ShutdownTask(this);
    new Thread(loadRunner).start();
    loadCounter = 0;
  }

  /**
   * Marks the load finished and forgets the runner; loadMode -1 turns a later runLoadStep into a
   * no-op.
   */
  public static synchronized void stopLoadThread()
  {
    loadDone = true;
    loadMode = -1;

    loadRunner = null;
  }

  public static boolean isLoadDone() {
    return loadDone;
  }

  /**
   * Runs the step chosen by loadMode on the calling thread. Modes 0 and 1 log and swallow any
   * exception, so a failed asset load still lets the loading scene move on.
   */
  public final synchronized void runLoadStep() {
    switch (loadMode) {
    case 0:
      try {
        loadCoreAssets();
      } catch (Exception e) {
        Log.log("loading 0 err!");
      }
      break;
    case 1:
      try
      {
        loadSprites();
      } catch (Exception e) {
        Log.log("loading 1 err!");
        Log.log(e.toString());
      }
      break;

    case 2:
      // Modes 2 and 3 need gameState, which only mode 0 creates.
      this.gameState.handleCommand(2);
      break;
    case 3:
      this.gameState.handleCommand(3);
    }
  }

  /**
   * Called once per frame after drawProgressBar has advanced frameCounter. With animSpeed 10 the
   * stage animTimer / 10 is 3 at 30, where the core load starts, and 6 at 60, where the sprite
   * load starts; at stages 4 and 7 the early return skips the increment, so the clock waits at 40
   * and 70 until the thread reports done.
   */
  private void updateLoadTimer()
  {
    // Stages are examined only on even frames, the same frames that advance the clock by one
    // stage, so each stage value is seen once unless the clock is waiting on it.
    if (frameCounter % 2 == 0)
      try {
        switch (animTimer / animSpeed) {
        case 3:
          startLoadThread(0);
          break;
        case 6:
          startLoadThread(1);
          break;
        case 4:
        case 7:
          if (!loadDone)
            return;
        }
      }
      catch (Exception e) {
        Log.log("loading err:", e.getMessage());
      }
    // Leaves for the sound question at 100 + 5 * 10 = 150; the bar is already full from 100, so it
    // stays full for five more steps.
    if (animTimer >= 100 + 5 * animSpeed) {
      requestScene(7);
    }
    if (frameCounter % 2 == 0)
      animTimer += animSpeed;
  }

  /**
   * Mode 0 of the loader: builds the game controller, which showDialog, the gameplay scene and the
   * payment state all need, then opens the two shared image archives and calls closeStream on each
   * right after building it.
   */
  public void loadCoreAssets()
  {
    Log.log("_loading0");
    this.gameState = new GameController(this);
    MapObject.initSheets();
    SpriteGroup.initBins();
    rawImages = new BinFile("raw", 20, 20);
    rawImages.closeStream();
    smallImages = new BinFile("small", 35, 50);
    smallImages.closeStream();
    Log.log("_loading0 end");
  }

  /**
   * Reads text entry `entry` of the raw archive into textTable for the scrolling text readers and
   * records how long the parse took. On any failure only a log line is written and textTable is
   * left unchanged.
   */
  public void loadTextTable(int entry) {
    try {
      long startTime = System.currentTimeMillis();
      this.textTable = new LineText(rawImages.openEntry(entry));
      this.loadTimeMs = (System.currentTimeMillis() - startTime);
      rawImages.closeStream();
      this.textCount = this.textTable.lineCount;
    }
    catch (Exception e) {
      Log.log(new StringBuffer().append("load txt err @:").append(entry).toString());
    }
  }

  /**
   * Mode 1 of the loader: builds all menu sound players, then flags, sounds, the item tables with
   * saved progress, and the platform services. It must follow mode 0 because initPlatform reads
   * gameState.coins through loadSmsState.
   */
  public void loadSprites() {
    Log.log("_loading1");
    menuIntro = new SoundPlayer("ma");
    menuHelp = new SoundPlayer("md");
    menuLobby = new SoundPlayer("mc");
    menuCredits = new SoundPlayer("mb");
    menuStart = new SoundPlayer("me");
    menuExit = new SoundPlayer("mf");
    menuPrompt = new SoundPlayer("mg");
    menuPlayers = new SoundPlayer("mh");
    menuInventory = new SoundPlayer("mi");
    menuShop = new SoundPlayer("mj");
    menuOptions = new SoundPlayer("mk");
    menuSave = new SoundPlayer("ml");
    menuLoad = new SoundPlayer("mm");
    menuRules = new SoundPlayer("mn");
    menuBattle = new SoundPlayer("mt");
    menuResult = new SoundPlayer("mu");
    menuItems = new SoundPlayer("mo");
    menuMap = new SoundPlayer("mp");
    menuBonus = new SoundPlayer("mv");
    menuTown = new SoundPlayer("mq");
    menuAbout = new SoundPlayer("mr");
    menuConfirm = new SoundPlayer("ms");

    Flags.init();
    DrawUtil.prepareSounds();
    loadItemTables();
    initPlatform();
    Log.log("_loading1 end");
  }

  public void onEnter()
  {
  }

  /**
   * Switches to the pending scene at a frame boundary: clears touch areas, records the old scene,
   * frees its assets, resets the per-scene counters and any dialog, then runs the new scene's
   * setup. Returns at once when nothing is pending.
   */
  public void applySceneChange() {
    if (nextScene < 0)
      return;
    clearTouchAreas();
    previousScene = currentScene;
    currentScene = nextScene;
    releaseSceneResources();

    // Clearing the request before the setup keeps any scene the setup itself requests for the next
    // call.
    nextScene = -1;
    frameCounter = 0;
    introStep = 0;
    hideDialog();
    switch (currentScene)
    {
    case 0:
      DrawUtil.playMusic(menuIntro);
      introTick = 0;
      introRunning = true;
      menuCursor = 0;

      addTouchArea(-6, 0, 0, 176, 220);

      break;
    case 2:
    case 3:
      DrawUtil.stopSound();
      beginFadeIn();
      menuCursor = 0;
      blinkTimer = 0;
      menuTop = 0;
      break;
    case 4:
      // Scenes 4 and 11 are text readers over archive entries 32 and 20.
      loadTextTable(32);
      scrollOffset = 0;
      beginFadeIn();
      resetFlashTimer();
      break;
    case 10:
      beginFadeIn();
      break;
    case 11:
      loadTextTable(20);
      scrollOffset = 0;
      beginFadeIn();
      resetFlashTimer();
      break;
    case 12:
      DrawUtil.stopSound();
      break;
    case 13:
      beginFadeIn();
      listTab = 0;
      // The list always opens on the first tab, so its length is itemCount.
      listSizeMax = listTab == 0 ? itemCount : secondItemCount;
      resetFlashTimer();
      break;
    case 14:
      beginFadeIn();
      resetFlashTimer();
      break;
    case 15:
      beginFadeIn();

      {
        // Chapters 100 to 105 fold in pairs onto slots 0 to 2, e.g. 103 gives slot 1; any other
        // chapter number is used as the slot directly.
        selectedSlot = GameController.chapter;

        switch (GameController.chapter) {
        case 100:
        case 101:
          selectedSlot = 0;
          break;
        case 102:
        case 103:
          selectedSlot = 1;
          break;
        case 104:
        case 105:
          selectedSlot = 2;
          break;
        }

        // A replay started from level select (sellMode 1) only saves the item flags and leaves
        // slot progress and currentSlot as they were.
        if (sellMode == 1) {
          saveItemTables();
          return;
        }
        // Values of 6 or more that are not 100 to 105 fall outside the six slots, so no progress
        // is recorded for them.
        if (selectedSlot + 1 > 6) { break;
        }
        // Marks the slot just played and moves on to selectedSlot + 1,
        // capped at 5. Example: chapter 102 gives slot 1, so currentSlot becomes 2.
        slotFilled[selectedSlot] = true;
        currentSlot = (selectedSlot + 1);
        if (currentSlot > 5) {
          currentSlot = 5;
        }
        // saveAllState also recomputes hasBonusSlot from the new currentSlot.
        saveAllState();
      }

      break;

    case 16:
      // Enters the payment state chosen by queueSmsAction, which also lays out the page text.
      handleSmsAction(smsAction, smsIndex);
      break;
    case 17:
      recommendYes = true;
      break;
    case 18:
      // Suspends DrawUtil before exitGameSafely tries to leave; paintScene reactivates it if the
      // player comes back.
      DrawUtil.setActive(false);
      exitGameSafely();
      break;
    }
  }

  /**
   * Frees what the scene being left loaded: the raw archive's cache after the intro, the cache of
   * the archive holding the title menu's blinking arrow, and the text table after the readers and
   * the item list. Scenes that need them load them again.
   */
  private void releaseSceneResources() {
    switch (previousScene) {
    case 0:
      rawImages.resetCache();
      break;
    case 2:
      moreGameImages.resetCache();
      break;
    case 4:
    case 11:
    case 13:
      if (this.textTable != null) {
        this.textTable.clear();
        this.textTable = null;
        System.gc();
      }
      break;
    }
  }

  /**
   * Only records the request; the switch happens in applySceneChange.
   */
  public static void requestScene(int scene) {
    nextScene = scene;
  }

  private void resetFlashTimer() {
    animFrame = 0;
  }

  /**
   * Blinks a corner hint: each call counts animFrame up and the picture is drawn on odd counts
   * only; at 20 the count goes to -1 and restarts, so one cycle lasts 21 frames.
   */
  public void drawFlashEffect(Graphics graphics) {
    addTouchArea(-7, 146, 190, 30, 30);
    this.animFrame += 1;
    if (this.animFrame >= 20) {
      this.animFrame = -1;
      return;
    }
    if (this.animFrame % 2 == 0) {
      return;
    }
    smallImages.getImage(3);
    // Anchored by its bottom-right at the screen corner.
    DrawUtil.graphics.drawImage(smallImages.image, 176, 220, 32 | 8);
  }

  /**
   * Soft-key labels sit at y 201: the left one anchored top-left at x 6, the right one top-right
   * at x 170.
   */
  public static void drawLeftHint(String text, int color)
  {
    DrawUtil.graphics.setColor(color);

    DrawUtil.graphics.drawString(text, 6, 201, 20);
  }

  public static void drawRightHint(String text, int color)
  {
    DrawUtil.graphics.setColor(color);

    DrawUtil.graphics.drawString(text, 170, 201, 24);
  }

  /**
   * Fills the screen, centres the paused message and puts the resume label over the left soft key.
   */
  public static void drawPausedMenu() {
    DrawUtil.graphics.setColor(0);
    DrawUtil.graphics.fillRect(0, 0, 176, 220);
    DrawUtil.graphics.setColor(16777215);
    DrawUtil.graphics.drawString("游戏暂停中...", 88, 101, 1 | 0x10);

    drawLeftHint("继续游戏", 16777215);
  }

  /**
   * Per-frame dispatcher. Each case both reads keys and draws, so the order inside a scene's
   * method decides whether input counts before the curtain test; the dialog and the timed message
   * are drawn after every scene so they lie on top.
   */
  public void paintScene(Graphics graphics) {
    switch (currentScene)
    {
    case 0:
      // updateIntro draws and advances the animation; from step 12 on, a prompt picture blinks,
      // shown for four frames and hidden for four as frameCounter / 4 alternates.
      updateIntro();

      frameCounter += 1;
      if (frameCounter / 4 % 2 != 0)
        break;
      if (introTick / 2 < 12)
        break;
      rawImages.getImage(13); graphics.drawImage(rawImages.image, 88, 170, 1 | 0x10);

      break;
    case 2:
      drawTitleMenu(graphics);
      break;
    case 3:
      drawSubMenu(graphics);
      break;
    case 4:
      drawSelectScene(graphics);
      break;
    case 9:
      // drawProgressBar must run first because it advances frameCounter, which updateLoadTimer
      // tests for even frames.
      drawProgressBar(graphics);
      updateLoadTimer();
      break;
    case 7:
      drawSoundScene(graphics);
      break;
    case 11:
      drawSettingsScene(graphics);
      break;
    case 10:
      drawOptionScene(graphics);
      break;
    case 13:
      drawItemList(graphics);
      break;
    case 14:
      drawLevelSelect(graphics);
      break;
    case 15:
      drawResultScene(graphics);
      break;
    case 1:
      updateFade();
      break;
    case 12:
      // Gameplay runs entirely in the controller: state update, then pressed and held keys, then
      // painting.
      this.gameState.updateState();
      this.gameState.update();
      this.gameState.onKeyPressed(DrawUtil.pressedKey);
      this.gameState.onPointerEvent(DrawUtil.heldKey);
      this.gameState.paint(graphics);
      break;
    case 16:
      drawSmsStatus();
      break;
    case 17:
      drawRecommendPage(graphics, 176, 220);
      break;
    case 18:
      // Once exitGameSafely has marked the game as leaving, nothing is drawn; otherwise a return
      // prompt waits for any key (268435455 is the value that handleSmsKey writes to consume a
      // key) and sends the player back to the title menu.
      if (isExitBlocked() || this.exitingFlag) break;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(16777215);
      graphics.drawString("按任意键返回", 88, 110, 17);

      if (DrawUtil.pressedKey == 268435455) break;
      DrawUtil.setActive(true);
      requestScene(2);
    }

    drawDialog(graphics);
    drawDialogText(graphics);
  }

  /**
   * Opens the yes/no box and restarts the shared curtain from height 0 so the box animates in. The
   * text is wrapped at width 156 by the controller's animator, created on first use, so gameState
   * must already exist.
   */
  public void showDialog(String text, boolean defaultYes) {
    this.dialogVisible = true;
    this.dialogChoice = (defaultYes ? 0 : 1);
    this.dialogText = text;
    beginFadeIn();

    if (this.gameState.animator == null) {
      this.gameState.animator = new GameCanvas();
    }
    this.gameState.animator.setText(text);
    this.gameState.animator.layout(156, 220);
  }

  public void hideDialog() {
    this.dialogVisible = false;
    this.dialogText = "";
  }

  /**
   * Draws the yes/no box over the current scene. Left and right keys flip the choice on every
   * frame the box is up, even while it animates; the text and labels appear only once the shared
   * curtain is fully open.
   */
  private void drawDialog(Graphics graphics) {
    if (!this.dialogVisible) {
      return;
    }
    switch (DrawUtil.pressedKey) {
    case -4:
    case -3:
    case 52:
    case 54:
      this.dialogChoice = (this.dialogChoice == 0 ? 1 : 0);
    }

    int offsetY = 20;
    // Curtain 106 high centred at y 130; edge mask 153 has bits 0 and 3 set in both nibbles, so
    // both edges get end pieces only.
    drawCurtain(graphics, 106, 153, 19315, 110 + offsetY);
    if ((!this.curtainDone) || (!this.curtainOpening)) {
      return;
    }
    clearTouchAreas();
    graphics.setColor(1929890);
    // Highlight squares are 24 pixels wide at x 61 and 91; the yes and no labels are centred on
    // them at x 73 and 103.
    if (this.dialogChoice == 0)
      graphics.fillRect(61, 110 + offsetY + 20, 24, 24);
    else {
      graphics.fillRect(91, 110 + offsetY + 20, 24, 24);
    }
    graphics.setColor(13500157);
    // Text lines start at 130 - 3 - 36 = 91 and are 18 pixels apart.
    for (int line = 0; line < this.gameState.animator.lineCount; line++) {
      DrawUtil.graphics.drawString(this.gameState.animator.getLine(line), 88, 110 + offsetY - 3 - 36 + 0 + 18 * line, 17);
    }

    graphics.drawString(GameController.yesLabel, 73, 113 + offsetY + 0 + 20, 17);

    graphics.drawString(GameController.noLabel, 103, 113 + offsetY + 0 + 20, 17);
  }

  private void drawDialogText(Graphics graphics)
  {
    if (this.dialogCharTimer <= 0)
      return;
    drawCurtain(graphics, 40, 153, 19315, 110);
    if ((!this.curtainDone) || (!this.curtainOpening)) {
      return;
    }
    if (this.dialogLineWidths[0] == 1) {
      drawOutlinedText(graphics, this.dialogMessage, 88, 91, 17, 16777215, 3876352);
    } else {
      int lineStart = 0;
      int lineEnd = 0;
      for (int line = 0; (line < 2) &&
        (line < this.dialogLineWidths[0]); line++)
      {
        if (line == 0)
          lineStart = 0;
        else {
          lineStart += this.dialogLineWidths[line];
        }
        if (line + 1 >= this.dialogLineWidths[0])
          lineEnd = this.dialogMessage.length();
        else
          lineEnd = lineStart + this.dialogLineWidths[(line + 1)];
        // Clamping the end keeps substring within the message when the widths add up to more than
        // its length.
        if (lineEnd >= this.dialogMessage.length())
          lineEnd = this.dialogMessage.length();
        graphics.setColor(16776960);
        drawOutlinedText(graphics, this.dialogMessage.substring(lineStart, lineEnd), 88, 81 + 20 * line, 17, 16777215, 3876352);
      }

    }

    // A delay of -1 keeps the message up; otherwise the counter climbs to dialogScrollDelay and
    // falls to 0, which hides the message from the next frame.
    if (this.dialogScrollDelay == -1)
      return;
    this.dialogCharTimer += 1;
    if (this.dialogCharTimer >= this.dialogScrollDelay)
      this.dialogCharTimer = 0;
  }

  /**
   * Outlines text by drawing it in outlineColor at the four diagonal one-pixel offsets, then in
   * color at the exact spot.
   */
  public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor)
  {
    graphics.setColor(outlineColor);

    graphics.drawString(text, x + 1, y + 1, anchor);

    graphics.setColor(outlineColor);

    graphics.drawString(text, x - 1, y + 1, anchor);

    graphics.setColor(outlineColor);

    graphics.drawString(text, x + 1, y - 1, anchor);

    graphics.setColor(outlineColor);

    graphics.drawString(text, x - 1, y - 1, anchor);

    graphics.setColor(color);

    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Draws intro step introTick / 2. The title picture slides in first, a 33-pixel strip animation
   * plays at steps 7 to 9, paired pictures pop in at steps 10 to 12 and hold at 13 to 15, and from
   * step 16 the pair moves apart; positions come from the packed introFrameX and introFrameY
   * tables.
   */
  private void drawIntroAnim(Graphics graphics) {
    int step = this.introTick / 2;
    drawBackground(graphics);
    int stage = this.introSlideY.length;
    int slideY = this.introSlideY[(stage - 1)];
    // Ticks 0 to 8 pick entry introTick / 2, so only entries 0 to 4 are reached; e.g. tick 5 gives
    // entry 2, which is 75. From tick 9 the last entry holds the picture in place.
    if (this.introTick < stage)
      slideY = this.introSlideY[step];
    graphics.drawImage(rawImages.getImage(4), 14, 0 + slideY, 32 | 4);

    // stage becomes 7: steps 7, 8 and 9 show frames 0, 1 and 2 of image 17, each cut 33 pixels
    // wide.
    stage -= 2;
    if ((step >= stage) && (step <= stage + 2))
    {
      DrawUtil.drawClipped(rawImages.getImage(17), 71, 79, (step - stage) * 33, 0, 33, 33);
    }

    // stage becomes 10: steps 10 to 12 draw images 7 to 9 and 10 to 12 at entries 0 to 2 of the
    // packed tables, anchored at their centres.
    stage += 3;
    if ((step >= stage) && (step <= stage + 2))
    {
      graphics.drawImage(rawImages.getImage(7 + step - stage), this.introFrameX[(step - stage)] & 0xFFFF, 0 + (this.introFrameX[(step - stage)] >> 16 & 0xFFFF), 3);

      graphics.drawImage(rawImages.getImage(10 + step - stage), this.introFrameY[(step - stage)] & 0xFFFF, 0 + (this.introFrameY[(step - stage)] >> 16 & 0xFFFF), 3);
    }

    // stage becomes 13: images 9 and 12 keep the x of entry 2 while their y steps through entries
    // 3 to 5.
    stage += 3;
    if ((step >= stage) && (step <= stage + 2))
    {
      graphics.drawImage(rawImages.getImage(9), this.introFrameX[2] & 0xFFFF, 0 + (this.introFrameX[(step - stage + 3)] >> 16 & 0xFFFF), 3);

      graphics.drawImage(rawImages.getImage(12), this.introFrameY[2] & 0xFFFF, 0 + (this.introFrameY[(step - stage + 3)] >> 16 & 0xFFFF), 3);
    }

    // stage becomes 16: the pair shifts inward by 5 and then 10 pixels at steps 16 and 17, then
    // outward by 40 more per step; step 18 gives -40 for image 9 and +40 for image 12.
    stage += 3;
    if (step >= stage) {
      int leftShift = -(step - stage - 1) * 40;
      int rightShift = (step - stage - 1) * 40;
      if (step == stage) {
        leftShift = 5;
        rightShift = -5;
      } else if (step == stage + 1) {
        leftShift = 10;
        rightShift = -10;
      }
      graphics.drawImage(rawImages.getImage(9), (this.introFrameX[2] & 0xFFFF) + leftShift, 0 + (this.introFrameX[2] >> 16 & 0xFFFF), 3);

      graphics.drawImage(rawImages.getImage(12), (this.introFrameY[2] & 0xFFFF) + rightShift, 0 + (this.introFrameY[2] >> 16 & 0xFFFF), 3);
    }
  }

  /**
   * Fills the screen and anchors image 3 at the bottom centre; drawBackgroundBottom adds the title
   * picture at its final slide position, the backdrop of both menus.
   */
  private void drawBackground(Graphics graphics)
  {
    DrawUtil.fillScreen(2440564);
    rawImages.getImage(3); graphics.drawImage(rawImages.image, 88, 220, 32 | 1);
  }

  private void drawBackgroundBottom(Graphics graphics)
  {
    drawBackground(graphics);
    int slideY = this.introSlideY[(this.introSlideY.length - 1)];

    graphics.drawImage(rawImages.getImage(4), 14, 0 + slideY, 32 | 4);
  }

  /**
   * Advances the intro one tick. Until a key arrives at step 12 or later, ticks past step 14 jump
   * back to tick 24 (step 12), looping steps 12 to 14; after a key the animation runs on and
   * requests the title menu once the step passes 20.
   */
  private void updateIntro() {
    drawIntroAnim(DrawUtil.graphics);

    // 268435455 is the value pressedKey holds when no key is pending.
    if ((this.introTick / 2 >= 12) && (DrawUtil.pressedKey != 268435455)) {
      this.introRunning = false;
    }
    this.introTick += 1;
    if (this.introRunning) {
      if (this.introTick / 2 >= 15)
        this.introTick = 24;
    }
    else if (this.introTick / 2 > 20)
      requestScene(2);
  }

  /**
   * Tile wipe from the sound question to the intro: a 9 by 11 grid of 22-pixel cells, larger than
   * the screen, each square sized col + row + 25 - introStep, capped at 22 and centred in its
   * cell. Cells near the top-left shrink first; at introStep 30 cell (8, 10) is 13 pixels wide
   * with a 4-pixel margin, while cell (2, 1) is negative and skipped.
   */
  private void updateFade()
  {
    drawBackground(DrawUtil.graphics);

    DrawUtil.graphics.setColor(0);

    int finished = 1;
    for (int col = 0; col < 9; col++) {
      for (int row = 0; row < 11; row++) {
        int cellWidth = col + row + 22 - introStep + 3;
        int cellHeight = col + row + 22 - introStep + 3;
        if ((cellWidth < 0) || (cellHeight < 0)) {
          continue;
        }
        if (cellWidth > 22)
          cellWidth = 22;
        if (cellHeight > 22)
          cellHeight = 22;

        DrawUtil.graphics.fillRect(col * 22 + (22 - cellWidth >> 1), row * 22 + (22 - cellHeight >> 1), cellWidth, cellHeight);

        finished = 0;
      }

    }

    introStep += 1;
    // finished stays 1 only when every size is negative, first at introStep 44 since the largest
    // base is 8 + 10 + 25 = 43; the intro is then requested.
    if (finished != 0)
      requestScene(0);
  }

  /**
   * Scene 4's text reader: -7 starts the curtain closing, a finished close returns to the previous
   * scene, and while open the text scrolls as long as the 2 or 8 digit keys (or -1, -2) are held.
   */
  private void drawSelectScene(Graphics graphics)
  {
    switch (DrawUtil.pressedKey) {
    case -7:
      beginFadeOut();
    }

    // The background is filled only when the curtain is fully open or closing; while it opens, the
    // band grows over the previous frame's image.
    if (((this.curtainOpening) && (this.curtainDone)) || (!this.curtainOpening))
    {
      DrawUtil.fillScreen(13677);
    }

    int panelHeight = 190;
    // Curtain 190 high: it opens in 19-pixel steps, 19, 38, 57, 76, 95, then 114 exceeds the half
    // height 95 and is clamped, marking it done on the sixth frame.
    drawCurtain(graphics, panelHeight, 24, 19315, 110);
    if ((!this.curtainOpening) && (this.curtainDone)) {
      requestScene(previousScene);
    }
    if ((!this.curtainDone) || (!this.curtainOpening)) {
      return;
    }
    switch (DrawUtil.heldKey) {
    case -1:
    case 50:
      // Scrolling reads heldKey, so a held key scrolls one line per frame; 8 lines fit, so the
      // offset stops at textCount - 8.
      if (this.scrollOffset > 0) {
        this.scrollOffset = DrawUtil.prevIndex(this.scrollOffset, this.textCount, false);
      }
      break;
    case -2:
    case 56:
      if (this.scrollOffset + 8 < this.textCount) {
        this.scrollOffset = DrawUtil.nextIndex(this.scrollOffset, this.textCount, false);
      }

    }

    addTouchArea(-1, 185, 23, 55, 35);

    addTouchArea(-2, 185, 265, 55, 35);

    graphics.drawImage(smallImages.getImage(26), 0, 220 - (220 - panelHeight) / 2 - 3, 32 | 4);

    // With panel height 190 the text starts at top 20 and the scroll track is (110 - 20 - 13) * 2
    // = 154 pixels long.
    int top = (220 - panelHeight) / 2 + 5;
    int barX = 166;
    int barLength = (110 - top - 13) * 2;
    graphics.setColor(44767);
    graphics.drawRect(barX, top + 12, 5, barLength);
    smallImages.getImage(0); DrawUtil.graphics.drawImage(smallImages.image, barX, top, 0);
    smallImages.getImage(1); DrawUtil.graphics.drawImage(smallImages.image, barX, top + 12 + barLength + 3, 0);

    graphics.setColor(1703860);
    // The thumb scales with the line count: for 40 lines it is 8 * 154 / 40 = 30 pixels long, and
    // at offset 10 it starts 10 * 154 / 40 = 38 pixels down the track.
    graphics.fillRect(barX + 1, top + 12 + this.scrollOffset * barLength / this.textTable.lineCount, 4, 8 * barLength / this.textTable.lineCount);

    graphics.setColor(13369335);
    int lineY = top;
    int lineX = 10;
    for (int line = this.scrollOffset;
      (line < this.scrollOffset + 8) && (line < this.textCount); line++) {
      graphics.drawString(this.textTable.getLine(line), lineX, lineY + 0, 20);

      lineY += 20;
    }

    drawFlashEffect(graphics);
  }

  /**
   * Scene 11's reader has the same layout as drawSelectScene but no curtain: curtainDone is forced
   * true each frame, so the content shows at once, and after a -7 press the next frame's forced
   * flag meets the closing state and returns to the previous scene.
   */
  private void drawSettingsScene(Graphics graphics)
  {
    this.curtainDone = true;
    DrawUtil.graphics.setClip(0, 0, 176, 220);
    switch (DrawUtil.pressedKey) {
    case -7:
      beginFadeOut();
    }

    if (((this.curtainOpening) && (this.curtainDone)) || (!this.curtainOpening))
    {
      DrawUtil.fillScreen(13677);
    }

    int panelHeight = 190;
    if ((!this.curtainOpening) && (this.curtainDone)) {
      requestScene(previousScene);
    }
    if ((!this.curtainDone) || (!this.curtainOpening)) {
      return;
    }
    switch (DrawUtil.heldKey) {
    case -1:
    case 50:
      if (this.scrollOffset > 0) {
        this.scrollOffset = DrawUtil.prevIndex(this.scrollOffset, this.textCount, false);
      }
      break;
    case -2:
    case 56:
      if (this.scrollOffset + 8 < this.textCount) {
        this.scrollOffset = DrawUtil.nextIndex(this.scrollOffset, this.textCount, false);
      }

    }

    int top = (220 - panelHeight) / 2 + 5;
    int barX = 166;
    int barLength = (110 - top - 13) * 2;
    graphics.setColor(44767);
    graphics.drawRect(barX, top + 12, 5, barLength);
    smallImages.getImage(0); DrawUtil.graphics.drawImage(smallImages.image, barX, top, 0);
    smallImages.getImage(1); DrawUtil.graphics.drawImage(smallImages.image, barX, top + 12 + barLength + 3, 0);

    graphics.setColor(1703860);
    graphics.fillRect(barX + 1, top + 12 + this.scrollOffset * barLength / this.textTable.lineCount, 4, 8 * barLength / this.textTable.lineCount);

    graphics.setColor(13369335);
    int lineY = top;
    int lineX = 10;
    for (int line = this.scrollOffset;
      (line < this.scrollOffset + 8) && (line < this.textCount); line++) {
      graphics.drawString(this.textTable.getLine(line), lineX, lineY + 0, 20);

      lineY += 20;
    }

    drawFlashEffect(graphics);
  }

  public void keyPressed(int keyCode)
  {
  }

  public void keyReleased(int keyCode)
  {
  }

  /**
   * Sound toggle: -7 returns at once, and only after the 220-high curtain has opened (22-pixel
   * steps to a half height of 110) do the confirm or direction keys flip the volume between 0 and
   * 100. Turning it off stops any playing sound.
   */
  private void drawOptionScene(Graphics graphics) {
    switch (DrawUtil.pressedKey) {
    case -7:
      requestScene(previousScene);
    }

    drawCurtain(graphics, 220, 153, 19315, 110);
    if ((!this.curtainOpening) && (this.curtainDone)) {
      requestScene(previousScene);
    }
    if ((!this.curtainDone) || (!this.curtainOpening)) {
      return;
    }
    switch (DrawUtil.pressedKey) {
    case -6:
    case -5:
    case -4:
    case -3:
    case 52:
    case 53:
    case 54:
      DrawUtil.volume = (DrawUtil.volume == 0 ? 100 : 0);
      if (DrawUtil.volume == 0)
        DrawUtil.stopSound();
      if (previousScene == 2)
        DrawUtil.playSound(menuExit);
      else {
        DrawUtil.playSound(menuExit);
      }

    }

    graphics.setColor(13369335);

    graphics.drawString(DrawUtil.volume == 0 ? GameController.soundOffLabel : GameController.soundLabel, 88, 101, 17);

    drawFlashEffect(graphics);
  }

  /**
   * Cursor-move sound; openSecondMenu plays the confirm sound.
   */
  public void openFirstMenu() {
    DrawUtil.playSound(menuStart);
  }

  public void openSecondMenu() {
    DrawUtil.playSound(menuExit);
  }

  /**
   * Two-tab collection list. Up and down move the cursor within a five-row window, left or right
   * switch tab and restart the window; owned entries show icon and name, unowned ones a
   * placeholder label, and the cursor entry's description scrolls along the bottom.
   */
  private void drawItemList(Graphics graphics) {
    switch (DrawUtil.pressedKey) {
    case -7:
      beginFadeOut();
    }

    if (((this.curtainOpening) && (this.curtainDone)) || (!this.curtainOpening))
    {
      DrawUtil.fillScreen(13677);
    }

    if ((this.curtainOpening) && (this.curtainDone)) {
      graphics.drawImage(smallImages.getImage(17), 44 * (this.listTab == 0 ? 1 : 3), 0, 17);

      for (int tab = 0; tab < 2; tab++)
      {
        SpriteDraw.drawRegion(smallImages.getImage(18), 44 * (tab == 0 ? 1 : 3), 1, tab * 27, tab == this.listTab ? 0 : 13, 27, 13, 17);
      }

    }

    int panelHeight = 170;
    drawCurtain(graphics, panelHeight, 15, 19315, 105);
    if ((!this.curtainOpening) && (this.curtainDone)) {
      requestScene(previousScene);
    }
    if ((!this.curtainOpening) || (!this.curtainDone)) {
      return;
    }
    switch (DrawUtil.pressedKey)
    {
    case -1:
    case 50:
      // Moving above listTop pulls the window up with the cursor, and moving below the fifth
      // visible row pushes it down, e.g. cursor 5 with listTop 0 gives listTop 1. Either move
      // restarts the description marquee.
      this.listCursor = DrawUtil.prevIndex(this.listCursor, this.listSizeMax, false);
      if (this.listTop > this.listCursor) {
        this.listTop = this.listCursor;
      }
      this.marqueeOffsetA = 0;
      break;
    case -2:
    case 56:
      this.listCursor = DrawUtil.nextIndex(this.listCursor, this.listSizeMax, false);
      if (this.listTop + 5 - 1 < this.listCursor) {
        this.listTop = (this.listCursor - 5 + 1);
      }
      this.marqueeOffsetA = 0;
      break;
    case -4:
    case -3:
    case 52:
    case 54:
      // A tab switch restarts window and cursor at 0 and takes the list length from the new tab's
      // count.
      this.listTab = DrawUtil.prevIndex(this.listTab, 2, true);
      this.listTop = 0;
      this.listCursor = 0;
      this.listSizeMax = (this.listTab == 0 ? this.itemCount : this.secondItemCount);

      this.marqueeOffsetA = 0;
    }

    graphics.drawImage(smallImages.getImage(26), 0, 220 - (220 - panelHeight) / 2 - 8, 32 | 4);

    graphics.drawImage(smallImages.getImage(32), 92, 220 - (220 - panelHeight) / 2 - 10, 32 | 4);

    // Completion of the active tab: owned entries times 100 over the tab's size, drawn through
    // drawNumber; 7 owned of 20 gives 35.
    int total = this.listTab == 0 ? this.itemCount : this.secondItemCount;
    int owned = 0;
    if (this.listTab == 0) {
      for (int i = 0; i < this.itemOwned.length; i++) {
        if (this.itemOwned[i])
          owned++;
      }
    }
    if (this.listTab == 1) {
      for (int i = 0; i < this.secondItemOwned.length; i++) {
        if (this.secondItemOwned[i])
          owned++;
      }
    }
    drawNumber(owned * 100 / total, 132, 220 - (220 - panelHeight) / 2 - 20);

    // Here top is (220 - 170 - 5) / 2 + 5 = 27, so the track is (105 - 27 - 13) * 2 = 130 pixels;
    // with 20 entries the thumb is 5 * 130 / 20 = 32 pixels, and at listTop 3 it sits 3 * 130 / 20
    // = 19 pixels down.
    int top = (220 - panelHeight - 5) / 2 + 5;

    int barX = 166;
    int barLength = (105 - top - 13) * 2;
    graphics.setColor(44767);
    graphics.drawRect(barX, top + 12, 5, barLength);
    smallImages.getImage(0); DrawUtil.graphics.drawImage(smallImages.image, barX, top, 0);
    smallImages.getImage(1); DrawUtil.graphics.drawImage(smallImages.image, barX, top + 12 + barLength + 3, 0);

    graphics.setColor(1703860);
    graphics.fillRect(barX + 1, top + 12 + this.listTop * barLength / this.listSizeMax, 4, 5 * barLength / this.listSizeMax);

    int rowY = 30;
    int iconX = 7;
    // Rows are 27 pixels apart from y 30; the cursor row gets a 126 by 22 highlight, and its name
    // scrolls through drawMarquee when wider than 126 pixels.
    for (int index = this.listTop;
      (index < this.listSizeMax) && (index < this.listTop + 5); index++) {
      if (index == this.listCursor) {
        graphics.setColor(1929890);
        graphics.fillRect(35, rowY + 4 - 2, 126, 22);
      }
      graphics.drawImage(smallImages.getImage(11 + this.listTab), iconX, rowY + 2, 20);

      if ((this.listTab == 0 && !this.itemOwned[index]) || (this.listTab == 1 && !this.secondItemOwned[index]))
      {
        graphics.setColor(13500157);

        graphics.drawString(GameController.unknownLabel, 40, rowY + 4 + 0, 20);
      }
      else
      {
        // First-list icons start at MapObject.icons index 20; second-list icons start at 0.
        graphics.drawImage(MapObject.icons.getImage((this.listTab == 1 ? 0 : 20) + index), iconX + 11, rowY + 11 + 2, 3);

        graphics.setColor(13500157);
        if (index == this.listCursor) {
          drawMarquee(graphics, this.listTab == 0 ? this.itemNames[index] : this.secondItemNames[index], 35, rowY + 4 - 2, 126, 22, 1);
        }
        else
        {
          graphics.drawString(this.listTab == 0 ? this.itemNames[index] : this.secondItemNames[index], 40, rowY + 4 + 0, 20);
        }
      }

      rowY += 27;
    }

    graphics.setColor(13500157);
    // The bottom line uses the marquee counter that key presses reset, so a new description always
    // starts from the right edge.
    if ((this.listTab == 0 && !this.itemOwned[this.listCursor]) || (this.listTab == 1 && !this.secondItemOwned[this.listCursor]))
    {
      drawMarqueeAlt(graphics, this.listTab == 0 ? GameController.unownedItemLabel : GameController.unownedCardLabel, 0, 192, 176, 28, 0);
    }
    else
    {
      drawMarqueeAlt(graphics, this.listTab == 0 ? this.itemDescs[this.listCursor] : this.secondItemDescs[this.listCursor], 0, 192, 176, 28, 0);
    }

    drawFlashEffect(graphics);
  }

  /**
   * Draws a percentage with glyphs from image 28: each digit is a 6 by 9 cell at x digit * 6,
   * advanced 8 pixels, followed by the sign cell at x 60. 42 draws cells 24 and 12, 100 is spelled
   * 1, 0, 0, and a value above 100 shows only the sign.
   */
  public void drawNumber(int value, int x, int y) {
    smallImages.getImage(28);
    if (value < 10) {
      DrawUtil.drawClipped(smallImages.image, x, y, value * 6, 0, 6, 9);

      x += 8;
    }
    else if (value < 100) {
      DrawUtil.drawClipped(smallImages.image, x, y, value / 10 * 6, 0, 6, 9);

      x += 8;
      DrawUtil.drawClipped(smallImages.image, x, y, value % 10 * 6, 0, 6, 9);

      x += 8;
    } else if (value == 100) {
      DrawUtil.drawClipped(smallImages.image, x, y, 6, 0, 6, 9);

      x += 8;
      DrawUtil.drawClipped(smallImages.image, x, y, 0, 0, 6, 9);

      x += 8;
      DrawUtil.drawClipped(smallImages.image, x, y, 0, 0, 6, 9);

      x += 8;
    }
    // percent sign
    DrawUtil.drawClipped(smallImages.image, x, y, 60, 0, 8, 9);
  }

  /**
   * Chapter result: lists the second-list items assigned to selectedSlot with the slot's
   * collection rate, and any of the confirm or -7 keys moves on.
   */
  private void drawResultScene(Graphics graphics) {
    if (((this.curtainOpening) && (this.curtainDone)) || (!this.curtainOpening))
    {
      DrawUtil.fillScreen(13677);
    }

    if ((this.curtainOpening) && (this.curtainDone)) {
      graphics.drawImage(smallImages.getImage(17), 88, 0, 17);

      graphics.drawImage(smallImages.getImage(19), 88, 5, 17);
    }

    int panelHeight = 160;
    drawCurtain(graphics, panelHeight, 9, 19315, 105);
    if ((!this.curtainOpening) || (!this.curtainDone)) {
      return;
    }
    graphics.drawImage(smallImages.getImage(26), 0, 220 - (220 - panelHeight) / 2 - 8, 32 | 4);

    switch (DrawUtil.pressedKey) {
    case -7:
    case -6:
    case -5:
    case 53:
      // Slot 5, or any raw chapter value of 5 or more, ends in the controller's menu instead of
      // another chapter.
      if (this.selectedSlot >= 5) {
        requestScene(12);
        this.gameState.gotoMenu();
        return;
      }
      // A normal run continues at currentSlot, which applySceneChange has just advanced; a replay
      // returns to level select.
      if (sellMode == 0) {
        this.gameState.enterChapter(false, currentSlot);
        requestScene(12);
        return;
      }
      requestScene(14);
      return;
    }

    addTouchArea(-6, 0, 0, 176, 220);

    int rowY = 30; int iconX = 17;
    int found = 0;
    // Only items whose itemSlotIndex equals the slot are listed, 27 pixels apart.
    for (int index = 0; index < this.secondItemCount; index++) {
      if (this.itemSlotIndex[index] != this.selectedSlot) {
        continue;
      }
      found += 1;
      graphics.drawImage(smallImages.getImage(12), iconX, rowY + 2, 20);

      graphics.drawImage(MapObject.icons.getImage(0 + index), iconX + 11, rowY + 11 + 2, 3);

      graphics.setColor(13500157);
      graphics.drawString(this.secondItemNames[index], 60, rowY + 4 + 0, 20);

      rowY += 27;
    }

    graphics.setColor(13500157);

    // The rate is found * 100 over the slot's capacity: two items in slot 1 (capacity 3) give 66%.
    String rateText = new StringBuffer().append(GameController.collectRateLabel).append(found * 100 / slotCapacity[this.selectedSlot]).append("%").toString();
    graphics.drawString(rateText, 88, 197, 17);
  }

  /**
   * Level select for replays: one row per filled slot showing chapter name and title, with the
   * cursor slot's collection percentage. Confirming sets sellMode 1, so the result scene saves
   * items only and comes back here, then enters the chosen chapter.
   */
  private void drawLevelSelect(Graphics graphics) {
    switch (DrawUtil.pressedKey) {
    case -7:
      beginFadeOut();
    }

    if (!this.curtainOpening && !this.curtainDone) {
    }
    if (this.curtainOpening && this.curtainDone) {
    }

    int filled = 0;
    for (int slot = 0; slot < 6; slot++) {
      if (this.slotFilled[slot]) {
        filled++;
      }
    }
    drawBackgroundBottom(graphics);
    // The panel grows 22 pixels per row plus three rows of margin: 2 filled slots give 110, so the
    // curtain opens 11 pixels a step to a half height of 55.
    int panelHeight = 22 * (filled + 3) - 0;
    drawCurtain(graphics, panelHeight, 15, 19315, 110);
    if ((!this.curtainOpening) && (this.curtainDone)) {
      // A finished closing curtain always returns to the submenu (scene 3), not to previousScene.
      requestScene(3);
    }
    if ((!this.curtainOpening) || (!this.curtainDone)) {
      return;
    }
    // With no chapter finished only a message and the corner hint appear, and the cursor and
    // confirm keys are ignored.
    if (filled == 0) {
      graphics.setColor(13500157);

      graphics.drawString(GameController.cannotExitMessage, 88, 101, 17);

      drawFlashEffect(graphics);
      return;
    }
    int chosen = -1;
    switch (DrawUtil.pressedKey)
    {
    case -1:
    case 50:
      this.levelCursor = DrawUtil.prevIndex(this.levelCursor, filled, false);
      break;
    case -2:
    case 56:
      this.levelCursor = DrawUtil.nextIndex(this.levelCursor, filled, false);
      break;
    case -6:
    case -5:
    case 53:
      chosen = this.levelCursor;
    }

    // The row index is passed as the slot because the rows list slots from 0 upwards.
    if (chosen >= 0) {
      sellMode = 1;

      this.gameState.enterChapter(false, this.levelCursor);

      requestScene(12);
    }
    // Rows are centred: with 2 rows the first starts at (220 - 44) / 2 - 15 = 73, then 24 pixels
    // apart.
    int rowY = (220 - 22 * filled) / 2 - 15;
    for (int row = 0; row < filled; row++) {
      if (row == this.levelCursor) {
        graphics.setColor(1929890);
        graphics.fillRect(this.valueColumnX - 5, rowY, 176 - this.valueColumnX - 10, 24);

        graphics.setColor(13500157);

        graphics.drawString(GameController.chapterNames[row], this.nameColumnX, rowY + 3 + 0, 20);

        drawMarqueeAlt(graphics, GameController.chapterTitles[row], this.valueColumnX - 5, rowY, 176 - this.valueColumnX - 10, 24, 1);
      }
      else {
        graphics.setColor(13500157);

        graphics.drawString(GameController.chapterNames[row], this.nameColumnX, rowY + 3 + 0, 20);

        graphics.drawString(GameController.chapterTitles[row], this.valueColumnX, rowY + 3 + 0, 20);
      }

      rowY += 24;
    }

    graphics.drawImage(smallImages.getImage(26), 0, 220 - (220 - panelHeight) / 2 - 8, 32 | 4);

    // Counts owned second-list items whose slotOf entry is the cursor slot; 3 of slot 0's 4 give
    // 75.
    int capacity = slotCapacity[this.levelCursor];
    int owned = 0;
    for (int i = 0; i < this.secondItemOwned.length; i++) {
      if (this.secondItemOwned[i] && (slotOf[i] == this.levelCursor)) owned++;
    }
    int percent = owned * 100 / capacity;
    graphics.drawImage(smallImages.getImage(32), 92, 220 - (220 - panelHeight) / 2 - 10, 32 | 4);

    drawNumber(percent, 132, 220 - (220 - panelHeight) / 2 - 20);

    drawFlashEffect(graphics);
  }

  public int textWidth(String text) {
    return DrawUtil.font.stringWidth(text);
  }

  /**
   * Text that fits is placed statically, 5 pixels in or centred; wider text is clipped to the box
   * and slides left 4 pixels per call from the right edge, restarting once it has moved textWidth
   * + width pixels. A 200-pixel text in a 126-pixel box restarts after 82 calls, when 328 exceeds
   * 326. The (height - 18) / 2 offset centres an 18-pixel line.
   */
  public void drawMarquee(Graphics graphics, String text, int x, int y, int width, int height, int leftAligned) {
    if (textWidth(text) <= width) {
      if (leftAligned == 1)
        graphics.drawString(text, x + 5, y + (height - 18) / 2 + 0, 20);
      else {
        graphics.drawString(text, x + width / 2, y + (height - 18) / 2 + 0, 17);
      }

      return;
    }
    graphics.setClip(x, y, width, height);
    graphics.drawString(text, x + width - this.marqueeOffsetB * 4, y + (height - 18) / 2 + 0, 20);

    this.marqueeOffsetB += 1;
    if (this.marqueeOffsetB * 4 > textWidth(text) + width)
      this.marqueeOffsetB = 0;
    // Restores the full-screen clip for later drawing.
    graphics.setClip(0, 0, 176, 220);
  }

  /**
   * Same as drawMarquee but with its own counter, so a list name and a description can scroll at
   * once without disturbing each other.
   */
  public void drawMarqueeAlt(Graphics graphics, String text, int x, int y, int width, int height, int leftAligned) {
    if (textWidth(text) <= width) {
      if (leftAligned == 1)
        graphics.drawString(text, x + 5, y + (height - 18) / 2 + 0, 20);
      else {
        graphics.drawString(text, x + width / 2, y + (height - 18) / 2 + 0, 17);
      }

      return;
    }
    graphics.setClip(x, y, width, height);
    graphics.drawString(text, x + width - this.marqueeOffsetA * 4, y + (height - 18) / 2 + 0, 20);

    this.marqueeOffsetA += 1;
    if (this.marqueeOffsetA * 4 > textWidth(text) + width)
      this.marqueeOffsetA = 0;
    graphics.setClip(0, 0, 176, 220);
  }

  public void resetMenuCursor() {
    this.menuCursor = 0;
    this.blinkTimer = 0;
    this.menuTop = 0;
  }

  /**
   * Title menu. Keys are handled before the curtain test, so a choice made while the band is still
   * moving counts. When the closing wipe ends, pendingMenu decides: 1000, 1001 and 1002 open a
   * yes/no dialog, any other value is a scene id.
   */
  private void drawTitleMenu(Graphics graphics)
  {
    drawBackgroundBottom(graphics);
    updateTitleMenu();
    if (this.curtainOpening || !this.curtainDone) {
      // Mode 4 wipe 98 wide and 132 high centred at y 134, growing 13 pixels per frame to a half
      // height of 66; it is skipped once fully closed.
      drawWipeTransition(graphics, 98, 132, 0, 1929890, 134, 4);
    }

    if ((!this.curtainOpening) && (this.curtainDone)) {
      // showDialog restarts the curtain opening, so this branch fires only on the frame the close
      // completes.
      if (this.pendingMenu == 1000)
        showDialog(GameController.confirmExitMessage, false);
      else if (this.pendingMenu == 1001)
        showDialog("部分机型在连接QQ游戏中心会退出游戏，确定进入？", true);
      else if (this.pendingMenu == 1002)
        showDialog(new StringBuffer().append("退出游戏后访问").append(STA.midlet.getAppProperty("GameCenterUrl")).toString(), true);

      else requestScene(this.pendingMenu);

    }

    if ((!this.curtainDone) || (!this.curtainOpening)) {
      return;
    }
    Image labelImage = rawImages.getImage(14);

    // Rows start at y 78, 20 pixels apart; the selection bar alternates between two frames every
    // four frames as blinkTimer counts 0 to 7.
    int rowY = 78;
    for (int row = this.menuTop;
      (row < this.menuTop + 6) && (row < 6); row++)
    {
      if (row == this.menuCursor) {
        SpriteDraw.drawRegion(smallImages.getImage(13), 88, rowY - 2, this.blinkTimer / 4 == 0 ? 0 : 99, 0, 99, 18, 17);
      }

      // each 4-bit nibble selects the label row in the menu sheet
      SpriteDraw.drawRegion(labelImage, 88, rowY, row == this.menuCursor ? 64 : 0, (8874835 >> (row << 2) & 0xF) * 13, 64, 13, 17);

      addTouchArea(4097 + row, 39, rowY - 3, 98, 20);

      rowY += 20;
    }

    this.blinkTimer += 1;
    this.blinkTimer %= 8;

    drawBlinkArrow(graphics);
  }

  /**
   * While a dialog is up only its keys count: -7 closes it, confirm with choice 0 goes on (1001
   * and 1002 to the exit scene 18, otherwise to the recommend page), and choice 1 just closes it.
   * Otherwise the cursor moves over six rows and confirm picks one.
   */
  private void updateTitleMenu()
  {
    if (this.dialogVisible) {
      if (this.pendingMenu == 1001) {
        switch (DrawUtil.pressedKey) {
        case -7:
          hideDialog();
          break;
        case -6:
        case -5:
        case 53:
          hideDialog();
          if (this.dialogChoice == 0)
            requestScene(18);
          else {
            hideDialog();
          }
        }
      }
      else if (this.pendingMenu == 1002) {
        switch (DrawUtil.pressedKey) {
        case -7:
          hideDialog();
          break;
        case -6:
        case -5:
        case 53:
          hideDialog();
          if (this.dialogChoice == 0) {
            requestScene(18);

            this.returnFlag = true;
            hideMenu();
          }
          else {
            hideDialog();
          }
        }
      }
      else {
        switch (DrawUtil.pressedKey) {
        case -7:
          hideDialog();
          break;
        case -6:
        case -5:
        case 53:
          hideDialog();
          if (this.dialogChoice == 0) {
            requestScene(17);

            // With returnFlag set, the recommend page's -7 key ends the MIDlet instead of
            // returning to this menu.
            this.returnFlag = true;
            hideMenu();
          }
          else {
            hideDialog();
          }
        }
      }

      return;
    }
    int selected = -1;
    switch (DrawUtil.pressedKey) {
    case -7:
      // -7 on the menu itself heads for the recommend page with returnFlag cleared, so backing out
      // of it returns here.
      this.pendingMenu = 17;
      this.returnFlag = false;
      beginFadeOut();
    }

    switch (DrawUtil.pressedKey)
    {
    case -1:
    case 50:
      {
        int oldCursor = this.menuCursor;
        this.menuCursor = DrawUtil.prevIndex(this.menuCursor, 6, false);
        if (this.menuTop > this.menuCursor) {
          this.menuTop = this.menuCursor;
        }
        // The sound plays only when prevIndex actually moved the cursor.
        if (this.menuCursor != oldCursor)
          openFirstMenu();
      }
      break;
    case -2:
    case 56:
      {
        int oldCursor = this.menuCursor;
        this.menuCursor = DrawUtil.nextIndex(this.menuCursor, 6, false);

        if (this.menuTop + 6 - 1 < this.menuCursor) {
          this.menuTop = (this.menuCursor - 6 + 1);
        }
        if (this.menuCursor != oldCursor)
          openFirstMenu();
      }
      break;
    case -6:
    case -5:
    case 53:
      openSecondMenu();
      selected = this.menuCursor;
    }

    // Rows map to pendingMenu 3, 10, 1001 or 1002, 4, 11 and 1000; the value takes effect once the
    // closing wipe finishes.
    switch (selected) {
    case 0:
      this.pendingMenu = 3;
      beginFadeOut();
      break;
    case 1:
      this.pendingMenu = 10;
      beginFadeOut();
      break;
    case 2:
      // AppConfig.started chooses which of the two leave-the-game prompts follows.
      if (AppConfig.started) {
        this.pendingMenu = 1002;
        beginFadeOut();
      }
      else {
        this.pendingMenu = 1001;
        beginFadeOut();
      }
      break;
    case 3:
      this.pendingMenu = 4;
      beginFadeOut();
      break;
    case 4:
      this.pendingMenu = 11;
      beginFadeOut();
      break;
    case 5:
      this.pendingMenu = 1000;
      beginFadeOut();
    }
  }

  /**
   * Submenu. hasBonusSlot selects a four-row layout shifted 10 pixels down with a shorter wipe
   * (122, so 12-pixel steps to 61) instead of five rows. Unlike the title menu, keys are read only
   * once the curtain is fully open.
   */
  private void drawSubMenu(Graphics graphics)
  {
    drawBackgroundBottom(graphics);

    drawWipeTransition(graphics, 98, 132 - (this.hasBonusSlot ? 10 : 0), 0, 1929890, 134, 4);

    // pendingMenu 1000 here opens the new-game prompt as a dialog instead of changing scene.
    if ((!this.curtainOpening) && (this.curtainDone)) {
      if (this.pendingMenu == 1000) {
        showDialog(GameController.startTutorialLabel, true);
      }
      else {
        requestScene(this.pendingMenu);
      }
    }
    if ((!this.curtainDone) || (!this.curtainOpening)) {
      return;
    }
    updateSubMenu();

    Image labelImage = rawImages.getImage(14);

    int rowY = 78 + (this.hasBonusSlot ? 10 : 0);
    for (int row = 0; row < 5 - (this.hasBonusSlot ? 1 : 0); row++)
    {
      if (row == this.menuCursor) {
        SpriteDraw.drawRegion(smallImages.getImage(13), 88, rowY - 2, this.blinkTimer / 4 == 0 ? 0 : 99, 0, 99, 18, 17);
      }

      SpriteDraw.drawRegion(labelImage, 88, rowY, row == this.menuCursor ? 64 : 0, ((this.hasBonusSlot ? 37890 : 606241) >> (row << 2) & 0xF) * 13, 64, 13, 17);

      addTouchArea(4097 + row, 39, rowY - 3, 98, 20);

      rowY += 20;
    }

    this.blinkTimer += 1;
    this.blinkTimer %= 8;

    drawFlashEffect(DrawUtil.graphics);
  }

  /**
   * The new-game prompt's confirm starts a fresh game with either answer: choice 0 clears flags 50
   * to 60 and sets bonusEnabled, choice 1 sets 50 to 57, clears 58 to 60 and clears bonusEnabled.
   */
  private void updateSubMenu()
  {
    if (this.dialogVisible) {
      switch (DrawUtil.pressedKey) {
      case -6:
      case -5:
      case 53:
        openSecondMenu();

        hideDialog();

        this.gameState.clearPicState();

        this.gameState.enterChapter(true, -1);

        if (this.dialogChoice == 0) {
          lockAllAchievements();
          bonusEnabled = true;
        }
        else {
          unlockAllAchievements();
          bonusEnabled = false;
        }

        requestScene(12);

        break;
      case -7:
        hideDialog(); break;
      }

      return;
    }
    int selected = -1;
    switch (DrawUtil.pressedKey) {
    case -7:
      this.pendingMenu = 2;
      beginFadeOut();
    }

    switch (DrawUtil.pressedKey)
    {
    case -1:
    case 50:
      {
        int oldCursor = this.menuCursor;
        this.menuCursor = DrawUtil.prevIndex(this.menuCursor, 5 - (this.hasBonusSlot ? 1 : 0), false);

        if (this.menuCursor != oldCursor)
          openFirstMenu();
      }
      break;
    case -2:
    case 56:
      {
        int oldCursor = this.menuCursor;
        this.menuCursor = DrawUtil.nextIndex(this.menuCursor, 5 - (this.hasBonusSlot ? 1 : 0), false);

        if (this.menuCursor != oldCursor)
          openFirstMenu();
      }
      break;
    case -6:
    case -5:
    case 53:
      openSecondMenu();
      selected = this.menuCursor;
    }

    // Four-row layout: new-game prompt, level select, collection list, title. Five-row layout:
    // continue at currentSlot, new-game prompt, level select, collection list, title; row 4 exists
    // only in the five-row layout.
    switch (selected)
    {
    case 0:
      if (this.hasBonusSlot) {
        sellMode = 0;

        this.pendingMenu = 1000;
        beginFadeOut();
      }
      else {
        sellMode = 0;

        // Continue enters the saved slot directly, without a closing wipe.
        this.gameState.enterChapter(false, (currentSlot));
        requestScene(12);
      }
      break;
    case 1:
      if (this.hasBonusSlot) {
        this.pendingMenu = 14;
        beginFadeOut();
      }
      else {
        sellMode = 0;
        showDialog(GameController.startTutorialLabel, true);
      }
      break;
    case 2:
      if (this.hasBonusSlot) {
        this.pendingMenu = 13;
        beginFadeOut();
      }
      else {
        requestScene(14);
      }
      break;
    case 3:
      if (this.hasBonusSlot) {
        this.pendingMenu = 2;
        beginFadeOut();
      }
      else {
        requestScene(13);
      }
      break;
    case 4:
      if (this.hasBonusSlot)
        return;
      requestScene(2);
    }
  }

  /**
   * Fills a full-width band of twice curtainHeight around centerY with decorated edges, then moves
   * curtainHeight by height / 10 toward height / 2 or toward 0. curtainDone is cleared on entry
   * and set only when a bound is hit, so it describes this call alone. The low nibble of edgeMask
   * chooses top-edge corners, the next nibble bottom-edge corners.
   */
  public void drawCurtain(Graphics graphics, int height, int edgeMask, int color, int centerY)
  {
    this.curtainDone = false;

    graphics.setColor(color);

    graphics.fillRect(0, centerY - this.curtainHeight, 176, this.curtainHeight * 2);

    drawHorizontalEdge(graphics, centerY - this.curtainHeight, false, edgeMask & 0xF);
    drawHorizontalEdge(graphics, centerY + this.curtainHeight, true, edgeMask >> 4 & 0xF);

    // Integer step: height 106 moves 10 pixels a frame, passes the half height 53 at 60 and is
    // clamped, so opening takes six frames.
    this.curtainHeight += (this.curtainOpening ? 1 : -1) * height / 10;

    if (this.curtainHeight > height / 2) {
      this.curtainDone = true;
      this.curtainHeight = (height / 2);
    }
    // Closing ends when the height reaches 0 or less; the band drawn that frame still used the
    // previous height.
    if (this.curtainHeight <= 0) {
      this.curtainDone = true;
      this.curtainHeight = 0;
    }
  }

  /**
   * Mode 1 wipe 250 high, so it grows 25 pixels a frame to 125; when fully closed it hands control
   * back through gameState.returnFromMenu(2). Its six labels come from image 14 at x 44, 20 pixels
   * apart from y 102.
   */
  public void drawInGameMenu(Graphics graphics)
  {
    switch (DrawUtil.pressedKey) {
    case -7:
      beginFadeOut();
    }

    drawWipeTransition(graphics, 88, 250, 24, 1929890, 220, 1);
    if ((!this.curtainOpening) && (this.curtainDone)) {
      this.gameState.returnFromMenu(2);
    }
    if ((!this.curtainOpening) || (!this.curtainDone)) {
      return;
    }
    rawImages.getImage(14);
    int rowY = 102;
    for (int row = 0; row < 6; row++) {
      if (row == this.menuCursor) {
      }
      SpriteDraw.drawRegion(rawImages.image, 44, rowY, row == this.menuCursor ? 64 : 0, (9852065 >> (row << 2) & 0xF) * 13, 64, 13, 17);
      rowY += 20;
    }

    this.blinkTimer += 1;
    this.blinkTimer %= 8;
  }

  /**
   * Four wipe styles on the shared curtain state: mode 1 grows width and height together from the
   * left edge, mode 2 is a left-aligned band of fixed width with top, bottom and right edges, mode
   * 3 has only the top and right edges, and mode 4 is a horizontally centred band whose close runs
   * on to -20 before it reports done.
   */
  public void drawWipeTransition(Graphics graphics, int width, int height, int edgeMask, int color, int centerY, int mode)
  {
    if (mode == 1) {
      this.curtainDone = false;
      graphics.setColor(color);
      // Width 88, height 250 and curtainHeight 50 give a rectangle 88 * 100 / 250 = 35 pixels wide
      // and 100 high.
      graphics.fillRect(0, centerY - this.curtainHeight, width * this.curtainHeight * 2 / height, this.curtainHeight * 2);
      drawEdgeSegment(graphics, 0, centerY - this.curtainHeight, width * this.curtainHeight * 2 / height, true, edgeMask & 0xF);
      drawEdgeSegment(graphics, 0, centerY - 2, width * this.curtainHeight * 2 / height, false, edgeMask >> 4 & 0xF);
      this.curtainHeight += (this.curtainOpening ? 1 : -1) * height / 10;
      if (this.curtainHeight > height / 2) {
        this.curtainDone = true;
        this.curtainHeight = height / 2;
      }
      if (this.curtainHeight <= 0) {
        this.curtainDone = true;
        this.curtainHeight = 0;
      }
      // Side edges are added only on frames where the band is fully open.
      if (this.curtainDone && this.curtainHeight > 0) {
        drawVerticalEdge(graphics, width, centerY - this.curtainHeight + 2, this.curtainHeight * 2);
        drawVerticalEdge(graphics, 2, centerY - this.curtainHeight + 2, this.curtainHeight * 2);
      }
    } else if (mode == 2) {
      this.curtainDone = false;
      graphics.setColor(color);
      graphics.fillRect(0, centerY - this.curtainHeight, width, this.curtainHeight * 2);
      drawEdgeSegment(graphics, 0, centerY - this.curtainHeight, width, false, edgeMask & 0xF);
      drawEdgeSegment(graphics, 0, centerY + this.curtainHeight, width, true, edgeMask >> 4 & 0xF);
      drawVerticalEdge(graphics, width, centerY - this.curtainHeight + 2, this.curtainHeight * 2);
      this.curtainHeight += (this.curtainOpening ? 1 : -1) * height / 10;
      if (this.curtainHeight > height / 2) {
        this.curtainDone = true;
        this.curtainHeight = height / 2;
      }
      if (this.curtainHeight <= 0) {
        this.curtainDone = true;
        this.curtainHeight = 0;
      }
    } else if (mode == 3) {
      this.curtainDone = false;
      graphics.setColor(color);
      graphics.fillRect(0, centerY - this.curtainHeight, width, this.curtainHeight * 2);
      drawEdgeSegment(graphics, 0, centerY - this.curtainHeight, width, true, edgeMask & 0xF);
      drawVerticalEdge(graphics, width, centerY - this.curtainHeight + 2, this.curtainHeight * 2);
      this.curtainHeight += (this.curtainOpening ? 1 : -1) * height / 10;
      if (this.curtainHeight > height / 2) {
        this.curtainDone = true;
        this.curtainHeight = height / 2;
      }
      if (this.curtainHeight <= 0) {
        this.curtainDone = true;
        this.curtainHeight = 0;
      }
    } else if (mode == 4) {
      this.curtainDone = false;
      graphics.setColor(color);
      graphics.fillRect((176 - width) / 2, centerY - this.curtainHeight, width, this.curtainHeight * 2);
      if (this.curtainHeight > 0) {
        drawEdgeSegment(graphics, (176 - width) / 2, centerY - this.curtainHeight, width, false, edgeMask & 0xF);
        drawEdgeSegment(graphics, (176 - width) / 2, centerY + this.curtainHeight, width, true, edgeMask >> 4 & 0xF);
      }
      this.curtainHeight += (this.curtainOpening ? 1 : -1) * height / 10;
      // Reaching the half height also counts: a dialog's curtain (half 53) shares curtainHeight,
      // and 53 + 13 lands exactly on the play menu's 66, which must still report done.
      if (this.curtainHeight >= height / 2) {
        this.curtainDone = true;
        this.curtainHeight = height / 2;
      }
      // From 66 in steps of 13 the height goes 53, 40, 27, 14, 1, -12, -25, so closing takes seven
      // frames; with a negative height fillRect draws nothing and the edges are skipped.
      if (this.curtainHeight <= -20) {
        this.curtainDone = true;
        this.curtainHeight = 0;
      }
    }
  }

  /**
   * Static band of the given height centred at y 110 with drawCurtain's edge decoration but no
   * animation.
   */
  public void drawTabBand(Graphics graphics, int height, int edgeMask) {
    graphics.setColor(19315);

    graphics.fillRect(0, 110 - height / 2, 176, height);

    drawHorizontalEdge(graphics, 110 - height / 2, false, edgeMask & 0xF);
    drawHorizontalEdge(graphics, 110 + height / 2, true, edgeMask >> 4 & 0xF);
  }

  /**
   * Restarts the shared curtain opening from 0; beginFadeOut keeps the current height and reverses
   * direction, so a screen closes from wherever it stands.
   */
  public void beginFadeIn() {
    this.curtainDone = false;
    this.curtainOpening = true;
    this.curtainHeight = 0;
  }

  public void beginFadeOut() {
    this.curtainDone = false;
    this.curtainOpening = false;
  }

  /**
   * Two one-pixel vertical lines, at x and x - 1, in two colours.
   */
  private void drawVerticalEdge(Graphics graphics, int x, int y, int length)
  {
    graphics.setColor(27631);
    graphics.drawLine(x, y, x, y + length);

    graphics.setColor(49391);
    graphics.drawLine(--x, y, x, y + length);
  }

  /**
   * Edge of a given length from x: three one-pixel lines stepping inward (down for a top edge, up
   * for a bottom edge), plus a corner piece from image 33 for each set bit of cornerMask, bit 0 at
   * the left end, bit 1 just left of the middle, bit 2 at the middle and bit 3 at the right end.
   * Bottom edges use the other transform and place the piece below the last line instead of above
   * it.
   */
  private void drawEdgeSegment(Graphics graphics, int x, int y, int length, boolean bottom, int cornerMask)
  {
    int step = bottom ? -1 : 1;

    graphics.setColor(27631);
    graphics.drawLine(x, y, x + length, y);

    y += step; graphics.setColor(49391);
    graphics.drawLine(x, y, x + length, y);

    y += step; graphics.setColor(131078);
    graphics.drawLine(x, y, x + length, y);

    smallImages.getImage(33);
    int cornerWidth = smallImages.image.getWidth();
    int cornerHeight = smallImages.image.getHeight();
    for (int corner = 0; corner < 4; corner++) {
      if ((cornerMask >> corner & 0x1) <= 0)
        continue;
      int cornerX = 0; int transform = 0;
      switch (corner) {
      case 0:
        cornerX = 0;
        transform = (bottom ? 1 : 0);
        break;
      case 1:
        cornerX = length / 2 - cornerWidth;
        transform = (bottom ? 3 : 2);
        break;
      case 2:
        cornerX = length / 2;
        transform = (bottom ? 1 : 0);
        break;
      case 3:
        cornerX = length - cornerWidth;
        transform = (bottom ? 3 : 2);
      }

      DrawUtil.drawFlipped(smallImages.image, cornerX, bottom ? y + 1 : y - cornerHeight, transform);
    }
  }

  /**
   * Full-width version of drawEdgeSegment from 0 to 176, with the middle pieces beside x 88.
   */
  private void drawHorizontalEdge(Graphics graphics, int y, boolean bottom, int cornerMask)
  {
    int step = bottom ? -1 : 1;

    graphics.setColor(27631);
    graphics.drawLine(0, y, 176, y);

    y += step; graphics.setColor(49391);
    graphics.drawLine(0, y, 176, y);

    y += step; graphics.setColor(131078);
    graphics.drawLine(0, y, 176, y);

    smallImages.getImage(33);
    int cornerWidth = smallImages.image.getWidth();
    int cornerHeight = smallImages.image.getHeight();
    for (int corner = 0; corner < 4; corner++) {
      if ((cornerMask >> corner & 0x1) <= 0)
        continue;
      int cornerX = 0; int transform = 0;
      switch (corner) {
      case 0:
        cornerX = 0;
        transform = (bottom ? 1 : 0);
        break;
      case 1:
        cornerX = 88 - cornerWidth;
        transform = (bottom ? 3 : 2);
        break;
      case 2:
        cornerX = 88;
        transform = (bottom ? 1 : 0);
        break;
      case 3:
        cornerX = 176 - cornerWidth;
        transform = (bottom ? 3 : 2);
      }

      DrawUtil.drawFlipped(smallImages.image, cornerX, bottom ? y + 1 : y - cornerHeight, transform);
    }
  }

  /**
   * Sound question: -7 starts with volume 0, the confirm keys with 100, and either way the tile
   * fade (scene 1) follows. The icon is loaded once from entry 4 of the load archive and kept.
   */
  private void drawSoundScene(Graphics graphics)
  {
    DrawUtil.fillScreen(0);
    switch (DrawUtil.pressedKey) {
    case -7:
      DrawUtil.volume = 0;
      requestScene(1);

      break;
    case -6:
    case -5:
    case 53:
      DrawUtil.volume = 100;

      requestScene(1);
    }

    if (this.soundIcon == null)
      try {
        BinFile loadSheet = new BinFile("load", 5, 0);
        loadSheet.closeStream();
        this.soundIcon = loadSheet.getImage(4);
      }
      catch (Exception e) {
        Log.log(new StringBuffer().append("err @ create sound pic : ").append(e.getMessage()).toString());
      }

    graphics.drawImage(this.soundIcon, 88, 110, 32 | 1);

    graphics.setColor(16777215);

    graphics.drawString(GameController.soundOnLabel, 88, 115, 17);

    drawLeftHint(GameController.yesLabel, 16777215);

    drawRightHint(GameController.noLabel, 16777215);
  }

  /**
   * Loading bar: a 120-pixel track at x (176 - 120) >> 1 = 28 and y 130, filled to animTimer
   * percent clamped to 1..100; animTimer 40 fills 48 pixels.
   */
  private void drawProgressBar(Graphics graphics) {
    if (this.backdropImage == null) {
    }
    DrawUtil.fillScreen(0);

    DrawUtil.graphics.setColor(16777215);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    int barTop = 78;

    // Wraps frameCounter modulo 8; this is the counter updateLoadTimer checks for even frames.
    frameCounter += 1;
    frameCounter %= 8;

    int barWidth = 120;
    DrawUtil.graphics.setColor(11119275);

    DrawUtil.graphics.fillRect(176 - barWidth >> 1, barTop + 63 - 11, barWidth, 10);

    DrawUtil.graphics.setColor(15266553);

    DrawUtil.graphics.drawRect((176 - barWidth >> 1) - 1, barTop + 63 - 12, barWidth + 2, 12);

    DrawUtil.graphics.setColor(29116);

    int progress = this.animTimer;
    if (progress <= 0)
      progress = 1;
    if (progress > 100)
      progress = 100;
    DrawUtil.graphics.fillRect(176 - barWidth >> 1, barTop + 63 - 11, barWidth * progress / 100, 10);
  }

  /**
   * Blinking arrow at the bottom-right of the title menu: bannerTick cycles 0 to 3 and the arrow
   * moves down 0, 1, 4 and 5 pixels in turn.
   */
  private void drawBlinkArrow(Graphics graphics)
  {
    this.bannerTick += 1;
    this.bannerTick &= 3;

    graphics.drawImage(moreGameImages.getImage(6), 166, 216 + (this.bannerTick < 2 ? 0 : 2) + this.bannerTick, 40);
  }

  /**
   * Builds both collection lists from archive entries 21 and 31, one "name|description" line per
   * entry, with ownership read from keys 1 and 561 by index; every itemSlotIndex entry starts at
   * -1. A line without '|' makes substring throw, the empty catch leaves the remaining entries
   * unfilled, and loadSaveState still runs.
   */
  public void loadItemTables()
  {
    try
    {
      this.textTable = new LineText(rawImages.openEntry(21));
      rawImages.closeStream();
      this.itemCount = this.textTable.lineCount;
      this.itemNames = new String[this.itemCount];
      this.itemDescs = new String[this.itemCount];
      this.itemOwned = new boolean[this.itemCount];
      for (int i = 0; i < this.itemCount; i++) {
        this.itemOwned[i] = (DrawUtil.readRecord(1, i) == 1);
      }

      String line = "";
      for (int i = 0; i < this.itemCount; i++) {
        line = textTable.getLine(i);
        itemNames[i] = line.substring(0, line.indexOf("|"));
        itemDescs[i] = line.substring(line.indexOf("|") + 1);
      }

      this.textTable.clear();
      this.textTable = null;

      this.textTable = new LineText(rawImages.openEntry(31));
      rawImages.closeStream();
      this.secondItemCount = this.textTable.lineCount;
      this.secondItemNames = new String[this.secondItemCount];
      this.secondItemDescs = new String[this.secondItemCount];
      this.secondItemOwned = new boolean[this.secondItemCount];
      this.itemSlotIndex = new int[this.secondItemCount];
      for (int i = 0; i < this.secondItemCount; i++) {
        this.secondItemOwned[i] = (DrawUtil.readRecord(561, i) == 1);
        this.itemSlotIndex[i] = -1;
      }
      for (int i = 0; i < this.secondItemCount; i++) {
        line = textTable.getLine(i);
        secondItemNames[i] = line.substring(0, line.indexOf("|"));
        secondItemDescs[i] = line.substring(line.indexOf("|") + 1);
      }
      this.textTable.clear();
      this.textTable = null;
      System.gc(); } catch (Exception e) {
    }
    // Reads the ownership flags again together with slot progress, currentSlot and the saved
    // counters.
    loadSaveState();
  }

  /**
   * Saves only the two ownership lists and commits; replays use it so slot progress stays
   * unchanged.
   */
  public void saveItemTables() {
    for (int i = 0; i < this.itemCount; i++)
      DrawUtil.writeRecord(this.itemOwned[i] ? 1 : 0, 1, i);
    for (int i = 0; i < this.secondItemCount; i++)
      DrawUtil.writeRecord(this.secondItemOwned[i] ? 1 : 0, 561, i);
    DrawUtil.commitRecords();
  }

  /**
   * Saves both ownership lists, the six slot flags, currentSlot, a key 881 flag that is 1 once
   * currentSlot is above 0, the counters and flags 53 and 55, then commits. hasBonusSlot is
   * updated to match, so the submenu layout follows the new currentSlot immediately.
   */
  public void saveAllState() {
    for (int i = 0; i < this.itemCount; i++)
      DrawUtil.writeRecord(this.itemOwned[i] ? 1 : 0, 1, i);
    for (int i = 0; i < this.secondItemCount; i++)
      DrawUtil.writeRecord(this.secondItemOwned[i] ? 1 : 0, 561, i);
    for (int i = 0; i < 6; i++)
      DrawUtil.writeRecord(this.slotFilled[i] ? 1 : 0, 897, i);
    DrawUtil.writeRecord(currentSlot, 993, 0);
    if (currentSlot > 0) {
      DrawUtil.writeRecord(1, 881, 0);

      this.hasBonusSlot = false;
    } else {
      DrawUtil.writeRecord(0, 881, 0);

      this.hasBonusSlot = true;
    }
    DrawUtil.writeRecord(renyimenCount, 1041, 0);
    Log.log("renyimen_save", renyimenCount);
    DrawUtil.writeRecord(bonusEnabled ? 1 : 0, 1121, 0);

    DrawUtil.writeRecord(Flags.values[53], 1137, 0);
    DrawUtil.writeRecord(Flags.values[55], 1153, 0);
    DrawUtil.commitRecords();
  }

  /**
   * Zeroes the single-value records but leaves ownership and slot flags; with key 881 at 0 the
   * next load sets hasBonusSlot.
   */
  public void clearSaveState() {
    DrawUtil.writeRecord(0, 993, 0);
    DrawUtil.writeRecord(0, 881, 0);
    DrawUtil.writeRecord(0, 1041, 0);
    DrawUtil.writeRecord(0, 1121, 0);
    DrawUtil.writeRecord(0, 1137, 0);
    DrawUtil.writeRecord(0, 1153, 0);
    DrawUtil.commitRecords();
  }

  /**
   * Reads back what saveAllState writes; hasBonusSlot is true when key 881 holds 0.
   */
  private void loadSaveState() {
    for (int i = 0; i < this.itemCount; i++)
      this.itemOwned[i] = DrawUtil.readRecord(1, i) == 1;
    for (int i = 0; i < this.secondItemCount; i++)
      this.secondItemOwned[i] = DrawUtil.readRecord(561, i) == 1;
    for (int i = 0; i < 6; i++)
      this.slotFilled[i] = DrawUtil.readRecord(897, i) == 1;
    currentSlot = DrawUtil.readRecord(993, 0);
    this.hasBonusSlot = DrawUtil.readRecord(881, 0) == 0;
    renyimenCount = DrawUtil.readRecord(1041, 0);
    bonusEnabled = DrawUtil.readRecord(1121, 0) == 1;
    Flags.values[53] = DrawUtil.readRecord(1137, 0);
    Flags.values[55] = DrawUtil.readRecord(1153, 0);
  }

  /**
   * Sets flags 50 to 60 to 1, after which lockExtraAchievements clears 58 to 60 again, so only 50
   * to 57 end at 1.
   */
  public void unlockAllAchievements() {
    Flags.values[50] = 1;
    Flags.values[52] = 1;
    Flags.values[56] = 1;
    Flags.values[51] = 1;
    Flags.values[54] = 1;
    Flags.values[55] = 1;
    Flags.values[57] = 1;
    Flags.values[53] = 1;
    Flags.values[58] = 1;
    Flags.values[59] = 1;
    Flags.values[60] = 1;

    lockExtraAchievements();
  }

  /**
   * Clears flags 50 to 60; the closing call clears the last three once more.
   */
  public void lockAllAchievements() {
    Flags.values[50] = 0;
    Flags.values[53] = 0;
    Flags.values[52] = 0;
    Flags.values[56] = 0;
    Flags.values[51] = 0;
    Flags.values[54] = 0;
    Flags.values[55] = 0;
    Flags.values[57] = 0;

    Flags.values[58] = 0;
    Flags.values[59] = 0;
    Flags.values[60] = 0;

    lockExtraAchievements();
  }

  public void lockExtraAchievements() {
    Flags.values[58] = 0;
    Flags.values[59] = 0;
    Flags.values[60] = 0;
  }

  /**
   * Forgets the screen areas that addTouchArea mapped to keys. This build takes no touch input, so
   * there is nothing to forget.
   */
  public static void clearTouchAreas()
  {
  }

  /**
   * Maps a screen area to a key code for touch input, which this build does not take.
   */
  public static void addTouchArea(int key, int x, int y, int width, int height)
  {
  }

  public void onResume()
  {
  }

  /**
   * Value the payment pages pass to textBox.paint after x 10. Below 10 lines it is (12 -
   * lineCount) / 3 * 18, so 4 lines give 8 / 3 = 2, hence 36, and 9 lines give 18; at 10 or more
   * lines it is 5. The first branch also writes smsTextHeight itself.
   */
  private static int computeScrollRange(int lineCount)
  {
    if (12 - lineCount > 2) {
      smsTextHeight = (12 - lineCount) / 3 * 18;
      return smsTextHeight;
    }
    return 5;
  }

  /**
   * Platform setup at the end of loading, in this order: the text box (a failure is logged), saved
   * payment state, which needs gameState, the SMS gateway, and the recommend page's archives.
   */
  public void initPlatform()
  {
    Log.log("initSMS begin");
    try {
      this.textBox = new GameCanvas();
    } catch (Exception e) {
      e.printStackTrace();
      Log.log("cant creat text！！！");
    }
    Log.log("initQQ step 1");
    restoreState();
    Log.log("initQQ step 2");
    initSmsGateway();
    Log.log("initSMS end");
    initRecommend();
    Log.log("initQQ end");
  }

  /**
   * Creates the gateway once through SmsServiceFactory with argument 3 and initialises it with the
   * MIDlet; later calls reuse it.
   */
  public void initSmsGateway() {
    if (this.smsService == null) {
      this.smsService = SmsServiceFactory.create(this, 3);
      this.smsService.init(STA.midlet);
    }
  }

  public void restoreState()
  {
    loadSmsState();
  }

  /**
   * Lays out offer 0's text. Gateway type 0 uses the stored text, appending how many messages were
   * already sent once that count is above 0; other types get a single-message wording. The layout
   * is 156 wide and two text lines shorter than the screen.
   */
  private void showSmsIntroPage0() {
    this.textBox.setColor(16777215);

    if (this.smsService.getType() == 0) {
      this.textBox.setText(smsSentCount == 0 ? this.smsIntroTexts[0] : this.smsIntroTexts[0].concat(new StringBuffer().append("已发送").append(smsSentCount).append("条。").toString()));
    }
    else {
      this.textBox.setText("神奇的哆啦道具对上神通广大的西游妖怪究竟孰强孰弱，大雄能否成功救出唐僧师徒，后续游戏即将揭晓答案，请先进行正版验证，转为完整版游戏，只需支付信息费4元，需发送1条短信，4元/条（不含通信费）。");
    }

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
    Log.log(new StringBuffer().append("setSmsIntroIndex0 === ").append(this.textBox.getLine(0)).toString());
  }

  private void showSmsIntroPage1() {
    this.textBox.setColor(16777215);

    this.textBox.setText(this.smsIntroTexts[1]);

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
    Log.log(new StringBuffer().append("setSmsIntroIndex1 === ").append(this.textBox.getLine(0)).toString());
  }

  private void showSmsIntroPage2() {
    this.textBox.setColor(16777215);

    this.textBox.setText(this.smsIntroTexts[2]);

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
    Log.log(new StringBuffer().append("setSmsIntroIndex0 === ").append(this.textBox.getLine(0)).toString());
  }

  private void noopSmsIntroPage()
  {
  }

  private void showSmsSending() {
    this.textBox.setColor(16777215);

    this.textBox.setText("信息发送中，请稍等");

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
  }

  private void showSmsSentOnce() {
    this.textBox.setColor(16777215);

    this.textBox.setText("已成功发送一条，还需发送一条短信,是否继续发送？");

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
  }

  private void showSmsFailed() {
    this.textBox.setColor(16777215);

    this.textBox.setText("信息发送失败，是否重新发送？");

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
  }

  private void showSmsSuccessPage0() {
    this.textBox.setColor(16777215);

    this.textBox.setText(smsResultTexts[0]);

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
  }

  private void showSmsSuccessPage1() {
    this.textBox.setColor(16777215);

    this.textBox.setText(smsResultTexts[1]);

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
  }

  private void showSmsSuccessPage2() {
    this.textBox.setColor(16777215);

    this.textBox.setText(smsResultTexts[2]);

    this.textBox.layout(156, 220 - 2 * DrawUtil.lineHeight);

    smsTextHeight = computeScrollRange(this.textBox.lineCount);
    // This offer's success also sets the controller's coin count to 99, which saveSmsState then
    // stores under key 1060.
    this.gameState.coins = 99;
  }

  private void showSmsSuccessPage3() {
  }

  /**
   * Confirm page: the offer text, a back label, and the confirm label once the text has been read
   * to the end; drawSmsConfirm2 and drawSmsConfirm3 draw the same page for offers 1 and 2.
   */
  private void drawSmsConfirm() {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);
    // the confirm key appears once the whole text has been scrolled into view
    if (this.textBox.topLine + this.textBox.viewHeight / DrawUtil.lineHeight >= this.textBox.lineCount) {
      okButtonShown = true;
    }
    if (okButtonShown) {
      DrawUtil.graphics.drawString("确定", 5, 215, 36);
    }

    DrawUtil.graphics.drawString("返回", 171, 215, 40);
  }

  private void drawSmsConfirm2() {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);
    if (this.textBox.topLine + this.textBox.viewHeight / DrawUtil.lineHeight >= this.textBox.lineCount) {
      okButtonShown = true;
    }
    if (okButtonShown) {
      DrawUtil.graphics.drawString("确定", 5, 215, 36);
    }

    DrawUtil.graphics.drawString("返回", 171, 215, 40);
  }

  private void drawSmsConfirm3() {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);
    if (this.textBox.topLine + this.textBox.viewHeight / DrawUtil.lineHeight >= this.textBox.lineCount) {
      okButtonShown = true;
    }
    if (okButtonShown) {
      DrawUtil.graphics.drawString("确定", 5, 215, 36);
    }

    DrawUtil.graphics.drawString("返回", 171, 215, 40);
  }

  private void noopSmsPage()
  {
  }

  /**
   * Sending page: shows the waiting text and, when AppConfig.started or paused is set, polls
   * SmsSender2.result, passing 0 on as failure and 1 as success through onSmsSendResult; other
   * values keep waiting.
   */
  private void drawSmsRetryChoice()
  {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);

    if ((AppConfig.started != true) && (AppConfig.paused != true)) {
      return;
    }
    if (SmsSender2.result == 0)
      onSmsSendResult(-1);
    else if (SmsSender2.result == 1)
      onSmsSendResult(1);
  }

  /**
   * Page after the first of two messages: confirm sends the next one, back leaves.
   */
  private void drawSmsOk()
  {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);

    DrawUtil.graphics.drawString("确定", 5, 215, 36);

    DrawUtil.graphics.drawString("返回", 171, 215, 40);
  }

  /**
   * Failure page: retry the send or go back to the offer's confirm page.
   */
  private void drawSmsRetry()
  {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);

    DrawUtil.graphics.drawString("重试", 5, 215, 36);

    DrawUtil.graphics.drawString("返回", 171, 215, 40);
  }

  /**
   * Success pages show only a confirm label; handleSmsKey takes -6 there to leave.
   */
  private void drawSmsOkOnly()
  {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);

    DrawUtil.graphics.drawString("确定", 5, 215, 36);
  }

  private void drawSmsOkOnly2()
  {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);

    DrawUtil.graphics.drawString("确定", 5, 215, 36);
  }

  private void drawSmsOkOnly3()
  {
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(0, 0, 176, 220);

    this.textBox.paint(10, smsTextHeight, null);

    DrawUtil.graphics.drawString("确定", 5, 215, 36);
  }

  private void noopSmsPage2()
  {
  }

  private void noopSmsPage3()
  {
  }

  public void hideMenu() {
    DrawUtil.stopSound();
  }

  /**
   * Stores the payment state as single bytes under keys 1169 to 1233 and the coin count under
   * 1060, commits, then reads everything back so the static fields match what was stored after the
   * byte casts.
   */
  public void saveSmsState() {
    DrawUtil.writeByteRecord((byte) activatedMain, 1169);

    DrawUtil.writeByteRecord((byte) smsSentCount, 1185);

    DrawUtil.writeByteRecord((byte) activatedThird, 1201);

    DrawUtil.writeByteRecord((byte) activatedFourth, 1217);

    DrawUtil.writeByteRecord((byte) signalStrength, 1233);

    DrawUtil.writeRecord(this.gameState.coins, 1060, 0);

    Log.log(new StringBuffer().append("write gmain.renyimenCount=").append(this.gameState.coins).toString());
    DrawUtil.commitRecords();

    loadSmsState();
  }

  /**
   * Needs gameState, since the coin count is written into it.
   */
  public void loadSmsState()
  {
    activatedMain = DrawUtil.readByteRecord(1169);
    smsSentCount = DrawUtil.readByteRecord(1185);
    activatedThird = DrawUtil.readByteRecord(1201);
    activatedFourth = DrawUtil.readByteRecord(1217);
    signalStrength = DrawUtil.readByteRecord(1233);

    this.gameState.coins = DrawUtil.readRecord(1060, 0);

    Log.log(new StringBuffer().append("read gmain.renyimenCount=").append(this.gameState.coins).toString());
    Log.log(new StringBuffer().append("readActived  ").append(activatedMain).append(",").append(smsSentCount).append(",").append(activatedThird).append(",").append(activatedFourth).append("iSignal=").append(signalStrength).append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!").toString());
  }

  /**
   * Payment entry point: records offer and state and requests scene 16, whose setup calls
   * handleSmsAction with them.
   */
  public void queueSmsAction(byte action, byte index)
  {
    smsAction = action;
    smsIndex = index;
    queueScene(16);
  }

  /**
   * Moves the payment screen to a state and prepares its text. Action 0 resets okButtonShown so
   * confirm waits until the new text is read, 1 starts the send, 2 saves the partial count, and 4
   * marks the offer bought (offers 0, 1 and 2 set activatedMain, activatedThird and
   * activatedFourth) and saves.
   */
  public void handleSmsAction(byte action, byte index)
  {
    smsAction = action;
    switch (smsAction) {
    case 0:
      smsIndex = index;
      okButtonShown = false;
      hideMenu();
      switch (smsIndex) {
      case 0:
        showSmsIntroPage0();
        break;
      case 1:
        showSmsIntroPage1();
        break;
      case 2:
        showSmsIntroPage2();
        break;
      case 3:
        noopSmsIntroPage();
      }
      break;
    case 1:
      dispatchSmsSend();
      // The send starts before the waiting text is laid out; DrawUtil stays suspended until
      // onSmsSendResult.
      showSmsSending();
      break;
    case 2:
      showSmsSentOnce();
      saveSmsState();
      break;
    case 3:
      showSmsFailed();
      break;
    case 4:
      System.out.println(new StringBuffer().append("here is smsStatus_Success  smsIndex==").append(smsIndex).toString());
      switch (smsIndex) {
      case 0:
        showSmsSuccessPage0();
        activatedMain = 1;
        break;
      case 1:
        showSmsSuccessPage1();
        activatedThird = 1;
        break;
      case 2:
        showSmsSuccessPage2();
        activatedFourth = 1;
        break;
      case 3:
        showSmsSuccessPage3();
      }
      saveSmsState();
      noopSmsPage3();
    }
  }

  /**
   * Per-frame payment scene: keys first, then the page for smsAction and smsIndex.
   */
  public void drawSmsStatus()
  {
    handleSmsKey(DrawUtil.pressedKey, okButtonShown);
    switch (smsAction) {
    case 0:
      switch (smsIndex) {
      case 0:
        drawSmsConfirm();
        break;
      case 1:
        drawSmsConfirm2();
        break;
      case 2:
        drawSmsConfirm3();
        break;
      case 3:
        noopSmsPage();
      }
      break;
    case 1:
      drawSmsRetryChoice();
      break;
    case 2:
      drawSmsOk();
      break;
    case 3:
      drawSmsRetry();
      break;
    case 4:
      switch (smsIndex) {
      case 0:
        drawSmsOkOnly();
        break;
      case 1:
        drawSmsOkOnly2();
        break;
      case 2:
        drawSmsOkOnly3();
        break;
      case 3:
        noopSmsPage2();
      }
    }
  }

  /**
   * Key handling per payment state; the key is consumed at the end. On the confirm and partial
   * pages -6 sends only when confirmEnabled, and -7 leaves: offer 0 returns to gameplay with the
   * player placed at (46, 453), other offers to the previous scene. The failure page's -7 goes
   * back to the confirm page, and keys are ignored while sending.
   */
  public void handleSmsKey(int key, boolean confirmEnabled)
  {
    switch (smsAction) {
    case 0:
      switch (key) {
      case -6:
        if (confirmEnabled) {
          System.out.println("into sending");
          handleSmsAction((byte) 1, smsIndex);
        }
        break;
      case -7:
        switch (smsIndex) {
        case 0:
          queueScene(12);
          this.gameState.player.x = 46; this.gameState.player.y = 453;
          break;
        default:
          queueScene(previousScene);
        }
        break;
      }
      break;
    case 1:
      switch (key) {
      default:
        break;
      }

      break;
    case 2:
      switch (key) {
      case -6:
        if (confirmEnabled)
          handleSmsAction((byte) 1, smsIndex);
        break;
      case -7:
        switch (smsIndex) {
        case 0:
          queueScene(12);
          this.gameState.player.x = 46; this.gameState.player.y = 453;
          break;
        default:
          queueScene(previousScene);
        }
        break;
      }
      break;
    case 3:
      switch (key) {
      case -6:
        if (confirmEnabled)
          handleSmsAction((byte) 1, smsIndex);
        break;
      case -7:
        handleSmsAction((byte) 0, smsIndex);
      }
      break;
    // Success page: -6 goes to gameplay for offer 0 and to the previous scene for the others.
    case 4:
      switch (key) {
      case -6:
        switch (smsIndex) {
        case 0:
          queueScene(12);
          break;
        case 1:
        case 2:
        case 3:
          queueScene(previousScene);
        }
        break;
      }
      break;
    }

    DrawUtil.pressedKey = 268435455;
  }

  /**
   * Sends the current offer's message. Gateway type 0 sends a built code (offers 0 to 2 use
   * matching code pairs, offer 3 a different pair) and type 1 a fixed text. When AppConfig.started
   * or paused is set the message goes through SmsSender2 and the sending page polls the result;
   * otherwise the gateway object sends it itself.
   */
  public void dispatchSmsSend()
  {
    DrawUtil.setActive(false);
    switch (smsIndex) {
    case 0:
      if (this.smsService.getType() == 0) {
        if ((AppConfig.started == true) || (AppConfig.paused == true)) {
          SmsGateway gateway = (SmsGateway) this.smsService;
          String[] message = SmsGateway.buildMessage(2, "01", "01");
          SmsSender2.send(message[0], message[1]);
        }
        else {
          this.smsService.sendCode(2, "01", "01");
        }
      }
      else if (this.smsService.getType() == 1) {
        if ((AppConfig.started == true) || (AppConfig.paused == true))
        {
          SmsSender2.send("<SMS_SERVICE_NUMBER>", "YX,<APP_ID>,1,<SIGN_1>,<CHANNEL_ID>");
        }
        else
          this.smsService.sendMessage("<SMS_SERVICE_NUMBER>", "YX,<APP_ID>,1,<SIGN_1>,<CHANNEL_ID>");
      }
      break;
    case 1:
      if (this.smsService.getType() == 0) {
        if ((AppConfig.started == true) || (AppConfig.paused == true)) {
          SmsGateway gateway = (SmsGateway) this.smsService;
          String[] message = SmsGateway.buildMessage(2, "02", "02");
          SmsSender2.send(message[0], message[1]);
        }
        else {
          this.smsService.sendCode(2, "02", "02");
        }
      }
      else if (this.smsService.getType() == 1) {
        if ((AppConfig.started == true) || (AppConfig.paused == true))
        {
          SmsSender2.send("<SMS_SERVICE_NUMBER>", "YX,<APP_ID>,2,<SIGN_2>,<CHANNEL_ID>");
        }
        else
          this.smsService.sendMessage("<SMS_SERVICE_NUMBER>", "YX,<APP_ID>,2,<SIGN_2>,<CHANNEL_ID>");
      }
      break;
    case 2:
      if (this.smsService.getType() == 0) {
        if ((AppConfig.started == true) || (AppConfig.paused == true)) {
          SmsGateway gateway = (SmsGateway) this.smsService;
          String[] message = SmsGateway.buildMessage(2, "03", "03");
          SmsSender2.send(message[0], message[1]);
        }
        else {
          this.smsService.sendCode(2, "03", "03");
        }
      }
      else if (this.smsService.getType() == 1) {
        if ((AppConfig.started == true) || (AppConfig.paused == true))
        {
          SmsSender2.send("<SMS_SERVICE_NUMBER>", "YX,<APP_ID>,3,<SIGN_3>,<CHANNEL_ID>");
        }
        else
          this.smsService.sendMessage("<SMS_SERVICE_NUMBER>", "YX,<APP_ID>,3,<SIGN_3>,<CHANNEL_ID>");
      }
      break;
    case 3:
      if (this.smsService.getType() == 0) {
        if ((AppConfig.started == true) || (AppConfig.paused == true)) {
          SmsGateway gateway = (SmsGateway) this.smsService;
          String[] message = SmsGateway.buildMessage(2, "10", "04");
          SmsSender2.send(message[0], message[1]);
        }
        else {
          this.smsService.sendCode(2, "10", "04");
        }
      }
      else if (this.smsService.getType() == 1) {
        if ((AppConfig.started == true) || (AppConfig.paused == true))
        {
          SmsSender2.send("<SMS_SERVICE_NUMBER>", "YX,<APP_ID_2>,4,<SIGN_4>,<CHANNEL_ID>");
        }
        else
          this.smsService.sendMessage("<SMS_SERVICE_NUMBER>", "YX,<APP_ID_2>,4,<SIGN_4>,<CHANNEL_ID>");
      }
      break;
    }
  }

  /**
   * Handles a send result: re-enables DrawUtil, shows the failure page on -1, and on 1 either
   * counts toward offer 0's two messages on gateway type 0 or goes straight to success.
   */
  public void onSmsSendResult(int result)
  {
    DrawUtil.setActive(true);
    switch (result) {
    case -1:
      System.out.println("SmsSendEnd :::::SMS_RESULT_FAILED");
      handleSmsAction((byte) 3, smsIndex);

      break;
    case 1:
      System.out.println("SmsSendEnd :::::SMS_RESULT_SUCCESS");
      // the full version needs two messages on this gateway
      if ((smsIndex == 0) && (this.smsService.getType() == 0)) {
        // The first success raises smsSentCount to 1 and shows the continue page; the second
        // raises it to 2 and completes the purchase.
        smsSentCount += 1;
        if (smsSentCount < 2)
          handleSmsAction((byte) 2, smsIndex);
        else
          handleSmsAction((byte) 4, smsIndex);
      }
      else {
        handleSmsAction((byte) 4, smsIndex);
      }
    }
  }

  /**
   * Draws the width by height region at srcX, srcY of an image by clipping to the region's screen
   * rectangle and drawing the whole image shifted by the source offset. Anchor bits follow
   * Graphics: RIGHT (8) or HCENTER (1) move left by the width or half of it, BOTTOM (32) or
   * VCENTER (2) move up by the height or half; anchor 20 draws at x, y unchanged. The clip is then
   * reset to the full screen.
   */
  public static void drawImageAligned(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor)
  {
    int left = x;
    int top = y;

    if ((anchor & 0x8) == 8) {
      left -= width;
    }
    if ((anchor & 0x20) == 32) {
      top -= height;
    }
    if ((anchor & 0x1) == 1) {
      left -= (width >> 1);
    }
    if ((anchor & 0x2) == 2) {
      top -= (height >> 1);
    }
    graphics.setClip(left, top, width, height);

    graphics.drawImage(image, left - srcX, top - srcY, 20);

    graphics.setClip(0, 0, 176, 220);
  }

  public void queueScene(int scene)
  {
    requestScene(scene);
  }

  /**
   * Clips to the strip, draws the image at bannerX and moves it 2 pixels left on frames where
   * bannerTick is 0, one frame in four; once the image has fully left on the left it restarts at x
   * 176.
   */
  public void drawScrollingImage(Graphics graphics, Image image, int x, int y, int width) {
    graphics.setClip(x, y, width, image.getHeight());

    graphics.setColor(16777215);

    graphics.drawImage(image, this.bannerX, y, 20);

    if (this.bannerTick == 0)
      this.bannerX -= 2;
    if (this.bannerX < -image.getWidth())
      this.bannerX = 176;
    graphics.setClip(0, 0, 176, 220);
  }

  /**
   * Loads the recommend page's archives, the larger one only if its static field is still null,
   * and restarts the banner at page 1 with the strip at x 142.
   */
  protected void initRecommend() {
    Log.log("here is init REC  ==============init_GameRecommend()111111111111111111111111111");
    try
    {
      qqImages = new BinFile("qq", 1, 1);
      qqImages.closeStream();
    } catch (Exception e) {
      e.printStackTrace();
      Log.log("load binqq file");
    }

    Log.log("here is init REC  ==============init_GameRecommend()222222222222222222222222222222");
    try
    {
      if (moreGameImages == null) {
        moreGameImages = new BinFile("moregame", 20, 20);
        moreGameImages.closeStream();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    Log.log("here is init REC  ==============init_GameRecommend()3333333333333333333333333333");
    this.bannerIndex = 1;
    this.bannerWait = 0;
    this.bannerX = 142;

    Log.log("here is init REC  ==============init_GameRecommend()444444444444444444444444444444444444");
  }

  /**
   * Draws the arrows beside the preview: image 1 on the left and the same image turned 180 degrees
   * (transform 3) on the right, each nudged 5 pixels outward when bannerShift marks it, plus the
   * two halves of image 0 five pixels further out.
   */
  protected void drawRecommendBanner(Graphics graphics, int leftX, int rightX, int y, int leftAnchor, int rightAnchor)
  {
    graphics.drawImage(moreGameImages.getImage(1), leftX - (bannerShift == 1 ? 5 : 0), y, leftAnchor);

    graphics.drawRegion(moreGameImages.getImage(1), 0, 0, moreGameImages.getImage(1).getWidth(), moreGameImages.getImage(1).getHeight(), 3, rightX + (bannerShift == 2 ? 5 : 0), y, rightAnchor);

    graphics.drawRegion(moreGameImages.getImage(0), 0, 0, moreGameImages.getImage(0).getWidth() / 2, moreGameImages.getImage(0).getHeight(), 0, leftX - (bannerShift == 1 ? 5 : 0) - 5, y, leftAnchor);

    graphics.drawRegion(moreGameImages.getImage(0), moreGameImages.getImage(0).getWidth() / 2, 0, moreGameImages.getImage(0).getWidth() / 2, moreGameImages.getImage(0).getHeight(), 0, rightX + (bannerShift == 2 ? 5 : 0) + 5, y, rightAnchor);
  }

  /**
   * Draws text with a one-pixel outline at the four orthogonal offsets, skipped when shadowColor
   * equals color, as both calls on the recommend page pass.
   */
  public static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor, int color, int shadowColor)
  {
    if (shadowColor != color) {
      graphics.setColor(shadowColor);

      graphics.drawString(text, x - 1, y, anchor);

      graphics.drawString(text, x + 1, y, anchor);

      graphics.drawString(text, x, y - 1, anchor);

      graphics.drawString(text, x, y + 1, anchor);
    }
    graphics.setColor(color);

    graphics.drawString(text, x, y, anchor);
  }

  private void resetBannerState()
  {
  }

  /**
   * Recommend page for three other games, one page per bannerIndex 1 to 3. Each frame draws the
   * frame pictures, the scrolling title, a slide-in picture, a blinking footer, the page title and
   * three text lines; above 160 pixels of height it also reveals the preview with the tile grid
   * and runs a trail of points round it that turns the page after each lap. Keys then change page,
   * open the download prompt or leave.
   */
  protected void drawRecommendPage(Graphics graphics, int width, int height)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    graphics.drawImage(moreGameImages.getImage(3), 0, 0, 20);

    graphics.drawImage(moreGameImages.getImage(2), 0, height, 32 | 4);

    // The side pictures appear only on screens at least 320 high.
    if (height >= 320) {
      graphics.drawImage(moreGameImages.getImage(5), width - 1, height - moreGameImages.getImage(2).getHeight(), 32 | 8);

      graphics.drawRegion(moreGameImages.getImage(5), 0, 0, moreGameImages.getImage(5).getWidth(), moreGameImages.getImage(5).getHeight(), 2, 1, height - moreGameImages.getImage(2).getHeight(), 32 | 4);

      graphics.drawImage(moreGameImages.getImage(11), 1, 22, 1 | 0x10);

      graphics.drawImage(moreGameImages.getImage(11), width - 1, 22, 8 | 0x10);
    }

    drawScrollingImage(graphics, moreGameImages.getImage(19), 0, 5, width);

    // bannerWait counts to 20 and stops: the picture sits at three positions for waits below 5,
    // below 10 and above, after which image 16 shows except at counts 12 and 15, a two-frame
    // blink.
    if (this.bannerWait < 20)
      this.bannerWait += 1;
    if (this.bannerWait < 5) {
      graphics.drawImage(moreGameImages.getImage(15), 19, -49, 20);
    }
    else if (this.bannerWait < 10) {
      graphics.drawImage(moreGameImages.getImage(15), 4, -34, 20);
    }
    else
    {
      graphics.drawImage(moreGameImages.getImage(15), -16, -14, 20);

      if ((this.bannerWait != 12) && (this.bannerWait != 15)) {
        graphics.drawImage(moreGameImages.getImage(16), 3, 3, 20);

        graphics.drawImage(moreGameImages.getImage(16), 3, 3, 20);
      }

    }

    // bannerTick cycles 0 to 3; the footer strip shows its upper half at 0 and 1 and its lower
    // half at 2 and 3.
    this.bannerTick += 1;
    this.bannerTick &= 3;
    graphics.drawRegion(moreGameImages.getImage(8), 0, this.bannerTick < 2 ? 0 : moreGameImages.getImage(8).getHeight() / 2, moreGameImages.getImage(8).getWidth(), moreGameImages.getImage(8).getHeight() / 2, 0, 0, height, 32 | 4);

    if (height > 160) {
      graphics.drawImage(moreGameImages.getImage(7), 1 + (this.bannerTick < 2 ? 0 : 2), height - 7, 32 | 4);

      graphics.drawImage(moreGameImages.getImage(9), 21, height - 6 + (this.bannerTick < 2 ? 0 : 2), 32 | 4);
    }
    else
    {
      graphics.drawImage(moreGameImages.getImage(9), 2, height - 6 + (this.bannerTick < 2 ? 0 : 2), 32 | 4);
    }

    graphics.drawRegion(moreGameImages.getImage(17), this.returnFlag ? moreGameImages.getImage(17).getWidth() / 2 : 0, 0, moreGameImages.getImage(17).getWidth() / 2, moreGameImages.getImage(17).getHeight(), 0, width - 4, height - 4, 32 | 8);

    int textY = 27;

    drawShadowText(graphics, this.bannerIndex == 1 ? "哆啦A梦-道具大作战" : this.bannerIndex == 2 ? "黄金矿工2" : this.bannerIndex == 3 ? "蜡笔小新-动感超人篇" : "", width / 2, textY, 17, 10066329, 10066329);

    textY += 18 + 5;
    Image preview = null;

    if (height > 160) {
      int previewX = width / 2;
      preview = moreGameImages.getImage(12 + this.bannerIndex - 1);
      graphics.drawImage(preview, previewX, textY, 17);

      graphics.setColor(0);
      // Same tile grid as updateFade, clipped to a 156 by 170 area at (10, 10) and offset to the
      // preview, uncovering it as introStep grows by 2 per frame, or 1 on screens wider than 208.
      DrawUtil.graphics.setClip(10, 10, 156, 170);
      for (int col = 0; col < 9; col++)
        for (int row = 0; row < 11; row++) {
          int cellWidth = col + row + 22 - introStep + 3;
          int cellHeight = col + row + 22 - introStep + 3;
          if ((cellWidth < 0) || (cellHeight < 0)) {
            continue;
          }
          if (cellWidth > 22)
            cellWidth = 22;
          if (cellHeight > 22)
            cellHeight = 22;

          graphics.fillRect((width - preview.getWidth()) / 2 + col * 22 + (22 - cellWidth >> 1), textY + row * 22 + (22 - cellHeight >> 1), cellWidth, cellHeight);
        }

      DrawUtil.graphics.setClip(0, 0, 176, 220);
      if (width > 208)
        introStep += 1;
      else {
        introStep += 2;
      }

      // a short trail of points runs around the preview frame
      if (this.stripPoints == null) {
        // Built on the first tall frame: 16 points, all at the preview's top-left, 3 pixels
        // outside it, heading down.
        this.stripPoints = new int[16][2];
        this.stripDx = 0;
        this.stripDy = 2;
        this.stripLeft = ((width - preview.getWidth()) / 2 - 3);
        this.stripTop = (textY - 3);
        this.stripRight = ((width + preview.getWidth()) / 2);

        this.stripBottom = (textY + preview.getHeight());
        for (int point = 0; point < this.stripPoints.length; point++) {
          this.stripPoints[point][0] = ((width - preview.getWidth()) / 2 - 3);

          this.stripPoints[point][1] = (textY - 3);
        }
      }
      // Up to three 2-pixel moves per frame, none while the prompt is open. The head turns at each
      // corner within 10 pixels of it: down the left side, right along the bottom, up the right
      // side, left along the top.
      for (int pass = 0; (pass < 3) && (!recommendOpen); pass++)
      {
        if ((this.stripPoints[0][0] < this.stripLeft + 2) && (this.stripPoints[0][1] < this.stripTop + 10))
        {
          this.stripDx = 0;
          this.stripDy = 2;
        } else if ((this.stripPoints[0][1] <= this.stripTop) && (this.stripPoints[0][0] < this.stripRight + 10))
        {
          this.stripDx = (-2);
          this.stripDy = 0;
        }

        if ((this.stripPoints[0][0] >= this.stripRight) && (this.stripPoints[0][1] > this.stripBottom - 10))
        {
          this.stripDx = 0;
          this.stripDy = (-2);
        } else if ((this.stripPoints[0][1] >= this.stripBottom) && (this.stripPoints[0][0] > this.stripLeft - 10))
        {
          this.stripDx = 2;
          this.stripDy = 0;
        }

        // The head moves first and the other points copy their predecessors from the back, so the
        // trail follows the head's path.
        stripPoints[0][0] += stripDx;
        stripPoints[0][1] += stripDy;
        for (int point = this.stripPoints.length - 1; point >= 1; point--) {
          this.stripPoints[point][0] = this.stripPoints[(point - 1)][0];
          this.stripPoints[point][1] = this.stripPoints[(point - 1)][1];
        }

        // The finished part of the border is filled according to where the trail's last point is:
        // part of the left side, then left and bottom, then left, bottom and part of the right,
        // then all of those plus part of the top.
        int last = this.stripPoints.length - 1;
        if (this.stripPoints[last][0] == this.stripLeft) {
          graphics.setColor(16737843);
          graphics.fillRect(this.stripLeft, this.stripTop, 2, this.stripPoints[last][1] - this.stripTop);
        }
        else if (this.stripPoints[last][1] == this.stripBottom + 1) {
          graphics.setColor(16737843);
          graphics.fillRect(this.stripLeft, this.stripTop, 2, this.stripBottom + 1 - this.stripTop);

          graphics.fillRect(this.stripLeft, this.stripBottom + 1, this.stripPoints[last][0] - this.stripLeft, 2);
        }
        else if (this.stripPoints[last][0] == this.stripRight + 1) {
          graphics.setColor(16737843);
          graphics.fillRect(this.stripLeft, this.stripTop, 2, this.stripBottom + 1 - this.stripTop);

          graphics.fillRect(this.stripLeft, this.stripBottom + 1, this.stripRight + 3 - this.stripLeft, 2);

          graphics.fillRect(this.stripRight + 1, this.stripPoints[last][1], 2, this.stripBottom + 1 - this.stripPoints[last][1]);

        }
        else if (this.stripPoints[last][1] == this.stripTop) {
          graphics.setColor(16737843);
          graphics.fillRect(this.stripLeft, this.stripTop, 2, this.stripBottom + 1 - this.stripTop);

          graphics.fillRect(this.stripLeft, this.stripBottom + 1, this.stripRight + 3 - this.stripLeft, 2);

          graphics.fillRect(this.stripRight + 1, this.stripTop, 2, this.stripBottom + 1 - this.stripTop);

          graphics.fillRect(this.stripPoints[last][0], this.stripTop, this.stripRight + 3 - this.stripPoints[last][0], 2);
        }

        // The trail colour changes once every two points from head to tail.
        for (int point = 0; point < this.stripPoints.length; point++) {
          graphics.setColor(16737843 + (this.stripPoints.length - point) / 2 * 4864);

          graphics.fillRect(this.stripPoints[point][0], this.stripPoints[point][1], 2, 2);
        }

        // For the first 18 pixels after the head passes the top-left corner, a double outline
        // flashes around the preview.
        if ((this.stripPoints[0][0] >= this.stripLeft + 2) && (this.stripPoints[0][0] <= this.stripLeft + 20) && (this.stripPoints[0][1] < this.stripTop + 10))
        {
          graphics.setColor(16777215);
          graphics.drawRect((width - preview.getWidth()) / 2 - 2, textY - 2, preview.getWidth() + 1 + 2, preview.getHeight() + 1 + 2);
          graphics.drawRect((width - preview.getWidth()) / 2 - 3, textY - 3, preview.getWidth() + 5, preview.getHeight() + 5);
        }
        // When the head sits exactly 2 pixels right of the left side near the top, a lap is
        // complete: the next page is shown and its reveal restarts.
        if ((this.stripPoints[0][0] != this.stripLeft + 2) || (this.stripPoints[0][1] >= this.stripTop + 10)) {
          continue;
        }
        this.bannerIndex = (this.bannerIndex == 3 ? 1 : this.bannerIndex + 1);
        introStep = 0;
      }
      // Page indicator: three 17 by 8 boxes 18 pixels apart along the frame's bottom, the current
      // one marked, each numbered with a 4 by 5 glyph from image 10 at x page * 4.
      graphics.setColor(16777215);
      graphics.fillRect(this.stripLeft + 2, this.stripBottom - 10, 56, 10);

      Image digitImage = moreGameImages.getImage(10);
      for (int page = 0; page < 3; page++) {
        if (this.bannerIndex - 1 == page)
          graphics.setColor(16711680);
        else {
          graphics.setColor(3355443);
        }

        graphics.fillRect(this.stripLeft + page * 18 + 4, this.stripBottom - 9, 17, 8);

        if (this.bannerIndex - 1 == page) {
          graphics.drawImage(moreGameImages.getImage(18), this.stripLeft + page * 18 + 10, this.stripBottom - 9, 32 | 4);
        }

        drawImageAligned(graphics, digitImage, this.stripLeft + page * 18 + 10, this.stripBottom - 7, page * 4, 0, 4, 5, 20); }

      graphics.setColor(16777215);
      graphics.drawRect((width - preview.getWidth()) / 2 - 1, textY - 1, preview.getWidth() + 1, preview.getHeight() + 1);

      graphics.drawRect((width - preview.getWidth()) / 2 - 4, textY - 4, preview.getWidth() + 7, preview.getHeight() + 7);

      drawRecommendBanner(graphics, (width - preview.getWidth()) / 2 - 5, (width + preview.getWidth()) / 2 + 5, textY + preview.getHeight() / 2, 10, 6);

      textY += moreGameImages.getImage(12).getHeight() + (height >= 220 ? 15 : 5);
    }
    else
    {
      // Short screens: three 4 by 5 glyphs near the bottom centre; the left one is taken at x 4 *
      // (bannerIndex - 1).
      int digitX = width >> 1;
      int digitY = height - 30 - 2;
      graphics.drawRegion(moreGameImages.getImage(10), 20, 0, 4, 5, 0, digitX, digitY, 1 | 0x20);

      digitX = (width >> 1) + 8;
      digitY = height - 30 - 2;
      graphics.drawRegion(moreGameImages.getImage(10), 8, 0, 4, 5, 0, digitX, digitY, 1 | 0x20);

      digitX = (width >> 1) - 8;
      digitY = height - 30 - 2;
      graphics.drawRegion(moreGameImages.getImage(10), 4 * (this.bannerIndex - 1), 0, 4, 5, 0, digitX, digitY, 1 | 0x20);

      drawRecommendBanner(graphics, (width - 15) / 2 - 20, (width + 15) / 2 + 20, height - 35, 10, 6);
    }

    for (int line = 0; line < 3; line++) {
      drawShadowText(graphics, this.bannerTexts[(this.bannerIndex - 1)][line], width / 2, textY, 17, 16777215, 16777215);

      textY += 18 + (height > 220 ? 5 : 2);
    }

    // While the prompt is open it takes all keys and the page keys below are skipped.
    if (recommendOpen) {
      drawRecommendDialog();
      return;
    }
    // The arrow nudge lasts one frame; it is cleared before the keys may set it again.
    bannerShift = 0;
    switch (DrawUtil.pressedKey) {
    case -7:
      // returnFlag is set when the title menu sent the player here to quit, so leaving ends the
      // MIDlet; otherwise it returns to the title and frees this page's image cache.
      if (this.returnFlag)
        STA.midlet.notifyDestroyed();
      else {
        requestScene(2);

        moreGameImages.resetCache();
      }
      break;
    case -6:
      recommendOpen = true;
      break;
    case -5:
    case 53:
      recommendOpen = true;
      break;
    case -3:
    case 52:
      // Page changes wrap between 1 and 3; on tall screens they also put the trail head back at
      // the top-left heading down and restart the reveal.
      this.bannerIndex = (this.bannerIndex == 1 ? 3 : this.bannerIndex - 1);
      bannerShift = 1;

      if (height > 160) {
        this.stripPoints[0][0] = ((width - preview.getWidth()) / 2 - 3);

        this.stripPoints[0][1] = this.stripTop;
        this.stripDx = 0; this.stripDy = 2;
        introStep = 0;
      }
      break;
    case -4:
    case 54:
      this.bannerIndex = (this.bannerIndex == 3 ? 1 : this.bannerIndex + 1);
      bannerShift = 2;

      if (height > 160) {
        this.stripPoints[0][0] = ((width - preview.getWidth()) / 2 - 3);

        this.stripPoints[0][1] = this.stripTop;
        this.stripDx = 0; this.stripDy = 2;
        introStep = 0;
      }
    }
  }

  /**
   * Download prompt: left and right pick yes or no, -7 closes, and confirm with yes opens the
   * application property "Tj" + page + "Url" through STA.openUrl with returnFlag. Codes 7550 and
   * 7551 open the link or close the box without consulting the choice.
   */
  private void drawRecommendDialog()
  {
    if (!recommendOpen)
      return;
    DrawUtil.graphics.setColor(0);

    DrawUtil.graphics.fillRect(24, 64, 128, 92);

    DrawUtil.graphics.setColor(16777215);

    DrawUtil.graphics.drawRect(24, 64, 128, 92);

    DrawUtil.graphics.drawString("继续下载游戏", 88, 74, 17);

    DrawUtil.graphics.drawString("会退出本游戏", 88, 92, 17);

    DrawUtil.graphics.drawString("是否继续？", 88, 110, 17);

    if (recommendYes) {
      DrawUtil.graphics.setColor(16711680);
      DrawUtil.graphics.drawString("是", 48, 128, 24);
      DrawUtil.graphics.setColor(16777215);

      DrawUtil.graphics.drawString("否", 128, 128, 20);
    }
    else
    {
      DrawUtil.graphics.setColor(16777215);

      DrawUtil.graphics.drawString("是", 48, 128, 24);
      DrawUtil.graphics.setColor(16711680);

      DrawUtil.graphics.drawString("否", 128, 128, 20);
    }

    switch (DrawUtil.pressedKey) {
    case -7:
      recommendOpen = false;
      break;
    case -6:
      if (recommendYes)
      {
        resetBannerState();
        STA.openUrl(STA.midlet.getAppProperty(new StringBuffer().append("Tj").append(this.bannerIndex).append("Url").toString()), this.returnFlag);

        recommendOpen = false;
      }
      else {
        recommendOpen = false;
      }
      break;
    case -5:
    case 53:
      if (recommendYes)
      {
        resetBannerState();
        STA.openUrl(STA.midlet.getAppProperty(new StringBuffer().append("Tj").append(this.bannerIndex).append("Url").toString()), this.returnFlag);

        recommendOpen = false;
      }
      else {
        recommendOpen = false;
      }
      break;
    case -3:
    case 52:
      recommendYes = true;
      break;
    case -4:
    case 54:
      recommendYes = false;
      break;
    case 7550:
      resetBannerState();
      STA.openUrl(STA.midlet.getAppProperty(new StringBuffer().append("Tj").append(this.bannerIndex).append("Url").toString()), this.returnFlag);

      recommendOpen = false;
      break;
    case 7551:
      recommendOpen = false;
    }
  }

  private boolean isExitBlocked()
  {
    return false;
  }

  private boolean isSamsungDevice()
  {
    return "sonyericsson".equals("Samsung");
  }

  /**
   * Tries to open the game-centre address from the application properties, then sets exitingFlag
   * and destroys the MIDlet. In some branches destruction waits on canExit; if the MIDlet stays
   * alive, exitingFlag stays false and scene 18 shows its return prompt.
   */
  private void exitGameSafely()
  {
    this.exitingFlag = false;
    if (isExitBlocked()) {
      try {
        openGameCenterUrl();
      }
      catch (Exception e) {
      }
      this.exitingFlag = true;
      STA.midlet.notifyDestroyed();
      return;
    }
    if (isSamsungDevice()) {
      try {
        openGameCenterUrl();
      }
      catch (Exception e) {
      }
      if (this.canExit) {
        this.exitingFlag = true;
        STA.midlet.notifyDestroyed();
      }
      return;
    }
    if ("sonyericsson".equals("sonyericsson")) {
      try {
        openGameCenterUrl();
      }
      catch (Exception e) {
        if (this.canExit) {
          this.exitingFlag = true;
          STA.midlet.notifyDestroyed();
        }
        return;
      }
      this.exitingFlag = true;
      STA.midlet.notifyDestroyed();
      return;
    }
    try {
      openGameCenterUrl();
    }
    catch (Exception e) {
    }
    this.exitingFlag = true;
    STA.midlet.notifyDestroyed();
  }

  /**
   * Passes the GameCenterUrl property to platformRequest; any exception goes to the caller.
   */
  private void openGameCenterUrl() throws Exception
  {
    STA.midlet.platformRequest(STA.midlet.getAppProperty("GameCenterUrl"));
  }
}
