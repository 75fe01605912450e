package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title menu and its entries, options, the text pages, the recommend page and exit. */
public class MenuTest {
  static final String MAIN = "unnamed.GameMain";

  @After public void tearDown() throws Exception { Phone.stop(); }

  static Object game() throws Exception { return Phone.get(Phone.current(), "game"); }

  static int gameInt(String field) throws Exception { return ((Integer) Phone.get(game(), field)).intValue(); }

  static boolean gameBool(String field) throws Exception { return ((Boolean) Phone.get(game(), field)).booleanValue(); }

  /** Presses key and waits until the cursor field leaves its value (so no tap is lost to a slow frame). */
  static void step(int key, String field) throws Exception {
    int old = gameInt(field);
    Phone.press(key);
    Phone.waitFor(field + " moved", 5000, () -> gameInt(field) != old);
  }

  /** Moves the title cursor to row and selects it. */
  static void select(int row) throws Exception {
    moveTo(row);
    Phone.press(Phone.FIRE);
  }

  static void moveTo(int row) throws Exception {
    while (gameInt("menuCursor") != row) step(gameInt("menuCursor") < row ? Phone.DOWN : Phone.UP, "menuCursor");
  }

  static void waitDialog() throws Exception {
    Phone.waitFor("dialog open", 10000, () -> gameBool("dialogVisible") && gameBool("curtainDone"));
  }

  /** URLs the MIDlet hands to the platform: headless MicroEmulator reports each as an info message. */
  static List<String> urls() {
    final List<String> urls = new ArrayList<String>();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t) {
        String s = title + " " + text;
        int i = s.indexOf("http");
        if (s.contains("handle the following URL")) synchronized (urls) { urls.add(s.substring(i).trim()); }
      }
    });
    return urls;
  }

  static boolean quit() {
    Object m = MIDletBridge.getCurrentMIDlet();
    return m == null || !m.getClass().getName().equals("st.STA");
  }

  /** Each title entry opens its page or dialog, and back leads to the title again. */
  @Test public void titleMenuEntries() throws Exception {
    Phone.toTitle();
    int[] scenes = { 3, 10, -1, 4, 11 };
    for (int row = 0; row < 5; row++) {
      if (row == 2) continue;
      select(row);
      Phone.waitScene(scenes[row], 10000);
      Phone.waitFor("page open", 10000, () -> gameBool("curtainDone"));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitScene(2, 10000);
    }
    // entry 2: the game-centre question (default yes); no keeps the title
    select(2);
    waitDialog();
    assertEquals(1001, gameInt("pendingMenu"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("dialog closed", 5000, () -> !gameBool("dialogVisible"));
    // entry 5: "exit?" (default no); choosing no keeps the title
    select(5);
    waitDialog();
    assertEquals(1000, gameInt("pendingMenu"));
    assertEquals(1, gameInt("dialogChoice"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("dialog closed", 5000, () -> !gameBool("dialogVisible"));
    assertEquals(2, Phone.scene());
    // the right soft key opens the recommend page, whose back returns to the title
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(17, 10000);
    assertFalse(gameBool("returnFlag"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(2, 10000);
    assertFalse(quit());
  }

  /** Options: the toggle keys switch the sound off and on again; back returns to the title. */
  @Test public void optionsSound() throws Exception {
    Phone.toTitle();
    select(1);
    Phone.waitScene(10, 10000);
    Phone.waitFor("options open", 10000, () -> gameBool("curtainDone"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("sound off", 5000, () -> Phone.getInt("unnamed.DrawUtil", "volume") == 0);
    assertEquals(null, Phone.get("unnamed.DrawUtil", "effect"));
    Phone.press(Phone.RIGHT);
    Phone.waitFor("sound on", 5000, () -> Phone.getInt("unnamed.DrawUtil", "volume") == 100);
    Phone.waitFor("toggle sound plays", 5000, () -> Phone.get("unnamed.DrawUtil", "effect") == Phone.get(game(), "menuExit"));
    Phone.press(Phone.LEFT);
    Phone.waitFor("sound off", 5000, () -> Phone.getInt("unnamed.DrawUtil", "volume") == 0);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(2, 10000);
    assertEquals(0, Phone.getInt("unnamed.DrawUtil", "volume"));
  }

  /** Recommend page: three games with left/right, the download question, STA.openUrl, and back. */
  @Test public void recommendPage() throws Exception {
    List<String> urls = urls();
    Phone.toTitle();
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(17, 10000);
    assertEquals(1, gameInt("bannerIndex"));
    step(Phone.RIGHT, "bannerIndex");
    assertEquals(2, gameInt("bannerIndex"));
    step(Phone.LEFT, "bannerIndex");
    step(Phone.LEFT, "bannerIndex");
    assertEquals("left from the first game wraps to the third", 3, gameInt("bannerIndex"));
    // the download question: no closes it, yes hands the game's TjNUrl to the platform and stays (not from exit)
    Phone.press(Phone.FIRE);
    Phone.waitFor("question", 5000, () -> (Boolean) Phone.get(MAIN, "recommendOpen"));
    Phone.press(Phone.RIGHT);
    Phone.waitFor("no chosen", 5000, () -> !(Boolean) Phone.get(MAIN, "recommendYes"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("question closed", 5000, () -> !(Boolean) Phone.get(MAIN, "recommendOpen"));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("question", 5000, () -> (Boolean) Phone.get(MAIN, "recommendOpen"));
    Phone.press(Phone.LEFT);
    Phone.waitFor("yes chosen", 5000, () -> (Boolean) Phone.get(MAIN, "recommendYes"));
    // the page also moves on by itself after each lap of its frame trail (stopped while asking)
    int shown = gameInt("bannerIndex");
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("url requested", 5000, () -> urls.contains("http://localhost/game" + shown));
    assertEquals(1, urls.size());
    assertEquals(17, Phone.scene());
    assertFalse(quit());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(2, 10000);
    // reached from exit (title row 5, yes), back quits the game
    select(5);
    waitDialog();
    step(Phone.LEFT, "dialogChoice");
    Phone.press(Phone.FIRE);
    Phone.waitScene(17, 10000);
    assertTrue(gameBool("returnFlag"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("quit", 5000, MenuTest::quit);
  }

  /** Exit through the game centre: title row 2, yes: GameCenterUrl goes to the platform and the game quits. */
  @Test public void exitThroughGameCentre() throws Exception {
    List<String> urls = urls();
    Phone.toTitle();
    select(2);
    waitDialog();
    assertEquals(0, gameInt("dialogChoice"));
    Phone.press(Phone.FIRE);
    Phone.waitFor("quit", 10000, MenuTest::quit);
    assertEquals(18, Phone.scene());
    assertEquals("[http://localhost/gamecenter]", urls.toString());
  }

  /** Reached from exit, a download also quits once the URL is handed over (STA.openUrl's quitAfter). */
  @Test public void downloadFromExitQuits() throws Exception {
    List<String> urls = urls();
    Phone.toTitle();
    select(5);
    waitDialog();
    step(Phone.RIGHT, "dialogChoice");         // the choice toggles: now yes
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitScene(17, 10000);
    Phone.press(Phone.FIRE);
    Phone.waitFor("question", 5000, () -> (Boolean) Phone.get(MAIN, "recommendOpen"));
    Phone.press(Phone.FIRE);                   // yes is preselected
    Phone.waitFor("quit", 10000, MenuTest::quit);
    assertEquals("[http://localhost/game1]", urls.toString());
  }

  /** The menu cursors stop at both ends (nextIndex/prevIndex without wrap), the item list's window follows. */
  @Test public void cursorsStopAtEnds() throws Exception {
    Phone.toTitle();
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    assertEquals(0, gameInt("menuCursor"));
    moveTo(5);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(5, gameInt("menuCursor"));
    select(0);
    Phone.waitScene(3, 10000);
    Phone.waitFor("sub menu open", 10000, () -> gameBool("curtainDone"));
    Phone.press(Phone.UP);
    assertEquals(0, gameInt("menuCursor"));
    step(Phone.DOWN, "menuCursor");
    step(Phone.DOWN, "menuCursor");
    Phone.press(Phone.FIRE);
    Phone.waitScene(13, 10000);
    Phone.waitFor("list open", 10000, () -> gameBool("curtainDone"));
    Phone.press(Phone.UP);
    assertEquals(0, gameInt("listCursor"));
    int n = gameInt("listSizeMax");
    while (gameInt("listCursor") < n - 1) step(Phone.DOWN, "listCursor");
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(n - 1, gameInt("listCursor"));
    assertEquals(n - 5, gameInt("listTop"));
    step(Phone.RIGHT, "listTab");              // a new tab starts at its top
    assertEquals(0, gameInt("listCursor"));
    assertEquals(0, gameInt("listTop"));
  }
}
