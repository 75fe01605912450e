package tests;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The controller's flow: the play menu's new game (tutorial yes / no) and continue, the in-game menu,
 * game over and its revive, the result page at a chapter's end with its save and treasures, level select, pause
 * and the last chapter's end.
 */
public class GameFlowTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  static Object main() throws Exception { return Phone.get(Phone.current(), "game"); }
  static Object game() throws Exception { return Phone.get(main(), "gameState"); }
  static Object hero() throws Exception { return Phone.get(game(), "player"); }
  static int stage() throws Exception { return Phone.getInt("unnamed.GameController", "currentStage"); }
  static int chapter() throws Exception { return Phone.getInt("unnamed.GameController", "chapter"); }
  static int mode() throws Exception { return Phone.getInt("unnamed.GameController", "frameCounter"); }
  static int slot() throws Exception { return Phone.getInt("unnamed.GameMain", "currentSlot"); }
  static int flag(int i) throws Exception { return ((int[]) Phone.get("unnamed.Flags", "values"))[i]; }
  static int num(Object o, String f) throws Exception { return ((Integer) Phone.get(o, f)).intValue(); }
  static boolean is(Object o, String f) throws Exception { return ((Boolean) Phone.get(o, f)).booleanValue(); }
  static boolean curtainOpen() throws Exception { return is(main(), "curtainDone") && is(main(), "curtainOpening"); }
  static int record(int base, int index) throws Exception {
    return ((Integer) Class.forName("unnamed.DrawUtil", true, Phone.loader).getMethod("readRecord", int.class, int.class)
        .invoke(null, base, index)).intValue();
  }

  static void set(Object o, String field, Object v) throws Exception {
    for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
      try { Field f = c.getDeclaredField(field); f.setAccessible(true); f.set(o instanceof Class ? null : o, v); return; }
      catch (NoSuchFieldException e) { }
    throw new NoSuchFieldException(field);
  }

  /** The chapter takes keys: stage 2, no page, book or dialog running. */
  static boolean playing() throws Exception {
    return stage() == 2 && mode() == 0 && !is(game(), "hasPending") && is(game(), "actionLock");
  }

  /** From a chapter's start (opening text, loading, opening book) until the hero takes keys. */
  static void toPlaying() throws Exception {
    Phone.waitFor("chapter playable", 90000, () -> {
      if (stage() == 4) Phone.press(Phone.RIGHT_SOFT);      // fast-forwards the opening text
      else if (stage() == 2 && mode() == 1) Phone.press(Phone.FIRE); // leafs through the opening book
      return playing();
    });
  }

  /** Opens the in-game menu (left soft key), moves its cursor to row and confirms it. */
  static void menu(int row) throws Exception {
    Phone.waitFor("in-game menu open", 10000, () -> {
      if (playing()) Phone.press(Phone.LEFT_SOFT);
      return stage() == 19 && curtainOpen();
    });
    for (int c; (c = num(main(), "menuCursor")) != row; ) Phone.press(c < row ? Phone.DOWN : Phone.UP);
    Phone.press(Phone.FIRE);
  }

  /** In-game menu, return ("not saved, go back?") and yes: back to the play menu (scene 3), opened. */
  static void returnToPlayMenu() throws Exception {
    menu(5);
    Phone.waitFor("return prompt", 10000, () -> mode() == 12 && curtainOpen());
    Phone.press(Phone.FIRE);
    Phone.waitScene(3, 10000);
    Phone.waitFor("play menu open", 10000, GameFlowTest::curtainOpen);
  }

  /** Play menu: moves the cursor to row and confirms it. */
  static void pick(int row) throws Exception {
    for (int c; (c = num(main(), "menuCursor")) != row; ) Phone.press(c < row ? Phone.DOWN : Phone.UP);
    Phone.press(Phone.FIRE);
  }

  /**
   * Ends chapter 0 through its exit. The exit lies at the far end of a long walk, so the hero is placed by
   * reflection in the exit area (area 9); from there the player's key (right) and the game's own code run.
   */
  static void walkOutOfChapter0() throws Exception {
    set(hero(), "x", 120);
    set(hero(), "y", 736);
    Phone.display().keyPressed(Phone.RIGHT);
    try { Phone.waitFor("result page", 20000, () -> Phone.scene() == 15); }
    finally { Phone.display().keyReleased(Phone.RIGHT); }
    Phone.waitFor("result page open", 10000, GameFlowTest::curtainOpen);
  }

  @Test public void newGameAsksForTheTutorialAndStartsChapter0() throws Exception {
    Phone.toChapter0(true);                       // play, new game, tutorial: yes
    assertEquals(12, Phone.scene());
    assertEquals(0, chapter());
    assertTrue("tutorial on", (Boolean) Phone.get("unnamed.GameMain", "bonusEnabled"));
    assertEquals("tutorial hints unseen", 0, flag(50));
    assertEquals("the chapter's hero", 352, num(hero(), "x"));

    returnToPlayMenu();
    pick(0);                                      // new game again, tutorial: no
    Phone.waitFor("tutorial prompt", 10000, () -> is(main(), "dialogVisible") && curtainOpen());
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.waitFor("chapter 0 starts", 10000, () -> Phone.scene() == 12 && stage() == 4);
    assertFalse("tutorial off", (Boolean) Phone.get("unnamed.GameMain", "bonusEnabled"));
    for (int i = 50; i <= 57; i++) assertEquals("hint " + i + " marked seen", 1, flag(i));
    assertEquals(0, chapter());
  }

  @Test public void inGameMenuEntries() throws Exception {
    Phone.toChapter0();
    Phone.hold(Phone.RIGHT, 800);
    Phone.waitFor("hero moved", 5000, () -> num(hero(), "x") > 352);

    menu(0);                                      // resume
    Phone.waitFor("resumed", 10000, GameFlowTest::playing);

    int[] rows = { 2, 3, 4 }, scenes = { 13, 10, 4 }; // item list, options, help: back returns to the game
    for (int i = 0; i < rows.length; i++) {
      menu(rows[i]);
      Phone.waitScene(scenes[i], 10000);
      Phone.waitFor("page open", 10000, GameFlowTest::curtainOpen);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitScene(12, 10000);
    }

    menu(1);                                      // restart: "restart this level?" yes
    Phone.waitFor("restart prompt", 10000, () -> mode() == 12 && curtainOpen());
    Phone.press(Phone.FIRE);
    Phone.waitFor("chapter reloads", 10000, () -> stage() != 19 && stage() != 2);
    toPlaying();
    assertEquals(0, chapter());
    assertEquals("hero back at the chapter's start", 352, num(hero(), "x"));
  }

  // The hero's hp is set to 0 by reflection: dying by keys takes a long walk to the enemies and many hits.
  @Test public void gameOverOffersTheRevive() throws Exception {
    Phone.toChapter0();
    Object gameFailed = Phone.get("unnamed.GameController", "gameFailedMessage");
    set(hero(), "hp", 0);
    Phone.waitFor("revive prompt", 10000, () -> mode() == 12 && curtainOpen());
    assertEquals(gameFailed, Phone.get(game(), "currentText"));
    Phone.press(Phone.FIRE);                      // yes: unpaid game, the revive is free
    Phone.waitFor("revived", 10000, GameFlowTest::playing);
    assertEquals(10, num(hero(), "hp"));

    // Paid main game (test code only), revive pack not bought: yes opens the revive's SMS page
    set(Class.forName("unnamed.GameMain", true, Phone.loader), "activatedMain", 1);
    set(hero(), "hp", 0);
    Phone.waitFor("revive prompt", 10000, () -> mode() == 12 && curtainOpen());
    Phone.press(Phone.FIRE);
    Phone.waitScene(16, 10000);
    assertEquals("the revive offer", 1, ((Number) Phone.get(main(), "smsIndex")).intValue());
    Phone.press(Phone.RIGHT_SOFT);                // back to the game, the prompt still up
    Phone.waitScene(12, 10000);
    Phone.waitFor("revive prompt", 10000, () -> mode() == 12 && curtainOpen());
    Phone.press(Phone.RIGHT_SOFT);                // no: the lost page, then any key to the play menu
    Phone.waitFor("game lost", 20000, () -> stage() == 6);
    Phone.press(Phone.FIRE);
    Phone.waitScene(3, 10000);
  }

  @Test public void chapterEndShowsResultSavesPickupsAndContinueGoesOn() throws Exception {
    Phone.toChapter0(false);
    boolean[] owned = (boolean[]) Phone.get(main(), "itemOwned");
    assertFalse(owned[0]);
    Phone.display().keyPressed(Phone.LEFT);       // to area 0's chest (item 0), and open it
    try { Phone.waitFor("at the chest", 20000, () -> num(hero(), "x") <= 56); }
    finally { Phone.display().keyReleased(Phone.LEFT); }
    Thread.sleep(300);                            // the hero stops
    Phone.press(Phone.FIRE);
    Phone.waitFor("item picked up", 10000, () -> owned[0]);
    toPlaying();

    walkOutOfChapter0();
    assertTrue("chapter 0 finished", ((boolean[]) Phone.get(main(), "slotFilled"))[0]);
    assertEquals(1, slot());
    assertEquals("saved: next slot", 1, record(993, 0));
    assertEquals("saved: slot 0 finished", 1, record(897, 0));
    assertEquals("saved: item 0 owned", 1, record(1, 0));
    Phone.press(Phone.FIRE);                      // goes on to the next chapter
    Phone.waitFor("chapter 1", 30000, () -> Phone.scene() == 12 && chapter() == 1);
    toPlaying();

    returnToPlayMenu();                           // drops what is unsaved: reloads the save
    assertTrue("the picked-up item is kept", ((boolean[]) Phone.get(main(), "itemOwned"))[0]);
    pick(3);                                      // the item list (row 3 once there is progress)
    Phone.waitScene(13, 10000);
    Phone.waitFor("item list open", 10000, GameFlowTest::curtainOpen);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(3, 10000);
    Phone.waitFor("play menu open", 10000, GameFlowTest::curtainOpen);
    pick(0);                                      // continue (the first row once there is progress)
    Phone.waitFor("chapter 1 again", 30000, () -> Phone.scene() == 12 && chapter() == 1 && stage() == 2);
  }

  /** Whether the centre of icon i of MapObject.icons is on the screen at (x, y). */
  static boolean showsIcon(int i, int x, int y) throws Exception {
    javax.microedition.lcdui.Image img = PageTest.sheetImage("unnamed.MapObject", "icons", i);
    int[] px = new int[1];
    img.getRGB(px, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
    return Phone.pixel(x, y) == (px[0] & 0xFFFFFF);
  }

  // Chapter 0, area 1: treasure 0's chest stands at x 608..639.
  @Test public void aTreasureIsOwnedAndCountedOnTheResultPage() throws Exception {
    Phone.toChapter0(false);
    HeroTest.walkTo(Phone.RIGHT, 616);
    Phone.press(Phone.FIRE);
    boolean[] owned = (boolean[]) Phone.get(main(), "secondItemOwned");
    Phone.waitFor("treasure 0 picked up", 10000, () -> owned[0]);
    assertEquals("found in chapter 0", 0, ((int[]) Phone.get(main(), "itemSlotIndex"))[0]);
    toPlaying();

    menu(2);                                      // the item list, treasures tab: owned, with its icon
    Phone.waitScene(13, 10000);
    Phone.waitFor("item list open", 10000, GameFlowTest::curtainOpen);
    Phone.press(Phone.RIGHT);
    Phone.waitFor("treasure 0 shown", 5000, () -> num(main(), "listTab") == 1 && PageTest.showsIcon(0, 0));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(12, 10000);
    toPlaying();

    walkOutOfChapter0();                          // the result page lists it (one row of four: 25%)
    assertEquals(0, num(main(), "selectedSlot"));
    Phone.waitFor("treasure 0 listed", 5000, () -> showsIcon(0, 28, 43));
    assertFalse("one row only", showsIcon(0, 28, 70));
  }

  @Test public void levelSelectReplaysAFinishedChapter() throws Exception {
    Phone.toTitle();
    Phone.waitFor("title open", 10000, GameFlowTest::curtainOpen);
    Phone.press(Phone.FIRE);
    Phone.waitScene(3, 10000);
    Phone.waitFor("play menu open", 10000, GameFlowTest::curtainOpen);
    pick(1);                                      // level select with no finished chapter: a notice only
    Phone.waitScene(14, 10000);
    Phone.waitFor("level select open", 10000, GameFlowTest::curtainOpen);
    Phone.press(Phone.FIRE);
    Thread.sleep(500);
    assertEquals(14, Phone.scene());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(3, 10000);
    Phone.waitFor("play menu open", 10000, GameFlowTest::curtainOpen);

    pick(0);                                      // new game, tutorial: no
    Phone.waitFor("tutorial prompt", 10000, () -> is(main(), "dialogVisible") && curtainOpen());
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    toPlaying();
    walkOutOfChapter0();
    Phone.press(Phone.FIRE);
    Phone.waitFor("chapter 1", 30000, () -> Phone.scene() == 12 && chapter() == 1);
    toPlaying();
    returnToPlayMenu();
    pick(2);                                      // level select: chapter 0 listed
    Phone.waitScene(14, 10000);
    Phone.waitFor("level select open", 10000, GameFlowTest::curtainOpen);
    Phone.press(Phone.FIRE);
    Phone.waitFor("chapter 0 replayed", 30000, () -> Phone.scene() == 12 && chapter() == 0);
    assertEquals(1, Phone.getInt("unnamed.GameMain", "sellMode"));
    toPlaying();
    walkOutOfChapter0();
    assertEquals("a replay leaves the progress", 1, slot());
    Phone.press(Phone.FIRE);
    Phone.waitScene(14, 10000);                   // back to level select
  }

  // A new game over saved progress, played to chapter 0's end, marks chapter 0 finished, and no chapter not played.
  @Test public void newGameOverProgressMarksOnlyTheChapterPlayed() throws Exception {
    Phone.toChapter0(false);
    walkOutOfChapter0();
    Phone.press(Phone.FIRE);
    Phone.waitFor("chapter 1", 30000, () -> Phone.scene() == 12 && chapter() == 1);
    toPlaying();
    returnToPlayMenu();
    pick(1);                                      // new game (row 1 once there is progress), tutorial: no
    Phone.waitFor("tutorial prompt", 10000, () -> is(main(), "dialogVisible") && curtainOpen());
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    toPlaying();
    walkOutOfChapter0();
    boolean[] filled = (boolean[]) Phone.get(main(), "slotFilled");
    assertTrue(filled[0]);
    assertFalse("chapter 1 was not finished", filled[1]);
    assertEquals(1, slot());
  }

  // Paused (st.STA.pauseApp, or the canvas hidden) the frame loop draws only the paused page, black with white
  // text, until the left soft key: in the chapter by pauseApp, in the in-game menu by hideNotify.
  @Test public void pauseHoldsTheGameUntilTheLeftSoftKey() throws Exception {
    Phone.Cond paused = () -> (Boolean) Phone.get("unnamed.DrawUtil", "paused");
    Phone.Cond pausedPage = () -> Phone.pixel(0, 0) == 0 && Phone.pixel(175, 219) == 0 && Phone.colours() > 1
        && java.util.Arrays.stream(Phone.screen()).filter(c -> c == 0).count() > 176 * 220 * 9 / 10;
    Phone.toChapter0(false);
    assertFalse(pausedPage.ok());
    Phone.display().keyPressed(Phone.RIGHT);      // the hero walks
    Phone.waitFor("hero walks", 5000, () -> num(hero(), "x") > 352);
    MIDletBridge.getMIDletAccess().pauseApp();    // st.STA.pauseApp
    assertTrue("paused", paused.ok());
    Phone.waitFor("paused page", 5000, pausedPage);
    int x = num(hero(), "x");
    Thread.sleep(1000);                           // right still held
    assertEquals("the hero stops", x, num(hero(), "x"));
    Phone.display().keyReleased(Phone.RIGHT);
    MIDletBridge.getMIDletAccess().startApp();    // back in front (MicroEmulator hides and shows the canvas again)
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.hold(Phone.RIGHT, 600);
    assertTrue("other keys leave it paused", paused.ok());
    assertTrue(pausedPage.ok());
    assertEquals(x, num(hero(), "x"));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("resumed", 5000, () -> !paused.ok());
    Phone.waitFor("back in the chapter", 5000, GameFlowTest::playing);
    Phone.hold(Phone.RIGHT, 600);
    Phone.waitFor("the hero walks again", 5000, () -> num(hero(), "x") > x);

    Phone.waitFor("in-game menu open", 10000, () -> {
      if (playing()) Phone.press(Phone.LEFT_SOFT);
      return stage() == 19 && curtainOpen();
    });
    int cursor = num(main(), "menuCursor");
    Object canvas = Phone.current();
    canvas.getClass().getMethod("hideNotify").invoke(canvas); // the canvas hidden
    assertTrue("paused in the menu", paused.ok());
    Phone.waitFor("paused page", 5000, pausedPage);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue("other keys leave it paused", paused.ok());
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("resumed", 5000, () -> !paused.ok());
    Phone.waitFor("menu drawn again", 5000, () -> !pausedPage.ok());
    assertEquals("the menu still there", 19, stage());
    assertEquals("its cursor unmoved", cursor, num(main(), "menuCursor"));
    menu(0);                                      // resume
    Phone.waitFor("back in the chapter", 10000, GameFlowTest::playing);
  }

  // Chapter 5 is reached by the controller's setChapter (as WorldTest does) and its exit by placing the hero in
  // area 7 (x 384..767, floor top 960), left of the exit cell (column 5 of the area: x 544..575).
  @Test public void chapter5EndGoesBackToThePlayMenu() throws Exception {
    Phone.toChapter0(false);
    game().getClass().getMethod("setChapter", int.class).invoke(game(), 5);
    Phone.waitFor("chapter 5 opening book", 60000, () -> chapter() == 5 && stage() == 2 && mode() == 1);
    toPlaying();
    HeroTest.placeHero(7, 504, 960);
    Phone.display().keyPressed(Phone.RIGHT);
    try { Phone.waitFor("result page", 20000, () -> Phone.scene() == 15); }
    finally { Phone.display().keyReleased(Phone.RIGHT); }
    Phone.waitFor("result page open", 10000, GameFlowTest::curtainOpen);
    assertEquals(5, num(main(), "selectedSlot"));
    assertTrue("chapter 5 finished", ((boolean[]) Phone.get(main(), "slotFilled"))[5]);
    assertEquals("next slot held at 5", 5, slot());
    Phone.press(Phone.FIRE);                      // the last chapter: back to the play menu
    Phone.waitScene(3, 10000);
    Phone.waitFor("play menu open", 10000, GameFlowTest::curtainOpen);
    assertEquals("no other chapter started", 3, Phone.scene());
  }
}
