package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import org.junit.After;
import org.junit.Test;

/** The Hud's event pages: chapter openings, tutorial hints, story events and books. */
public class HudTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  static Object game() throws Exception { return Phone.get(Phone.get(Phone.current(), "game"), "gameState"); }

  static int gameInt(String field) throws Exception { return ((Number) Phone.get(game(), field)).intValue(); }

  static int mode() throws Exception { return gameInt("frameCounter"); }

  static boolean playing() throws Exception {
    return gameInt("currentStage") == 2 && mode() == 0 && !((Boolean) Phone.get(game(), "hasPending"));
  }

  static Object actor(int i) throws Exception { return ((Object[]) Phone.get(game(), "actors"))[i]; }

  static int x() throws Exception { return ((Integer) Phone.get(Phone.get(game(), "player"), "x")).intValue(); }

  /** Walks left until x is reached (the hero walks only while the game has control). */
  static void walkLeftTo(int x) throws Exception {
    Phone.display().keyPressed(Phone.LEFT);
    try { Phone.waitFor("walked to " + x, 20000, () -> x() <= x); } finally { Phone.display().keyReleased(Phone.LEFT); }
    Thread.sleep(300);
  }

  /** Closes a dialog or book with FIRE until the player has control again. */
  static void close() throws Exception {
    for (int i = 0; i < 20 && !playing(); i++) {
      Phone.press(Phone.FIRE);
      try { Phone.waitFor("control back", 1000, HudTest::playing); } catch (AssertionError notYet) { }
    }
    Phone.waitFor("control back", 1, HudTest::playing);
  }

  /** The opening page of each chapter opens its book, places its hero at (352, 96) and hands it the keys. */
  @Test public void openingPagesPlaceTheHero() throws Exception {
    Phone.toChapter0();
    int[] chapters = { 0, 1, 2, 3, 4, 5, 102, 103 };
    int[] books = { 1, 2, 3, 4, 5, 6, 7, 8 };
    for (int i = 0; i < chapters.length; i++) {
      int ch = chapters[i], hero = ch % 2;
      if (ch > 0) {
        // Reaching chapter n by keys means playing chapters 0..n-1 through: the chapter change (the Hud's
        // setChapter step, GameController.setChapter, after the hero has moved) is called by reflection.
        Object g = game();
        g.getClass().getMethod("setChapter", int.class).invoke(g, ch);
        Phone.waitFor("chapter " + ch + " loads", 20000, () -> gameInt("currentStage") == 1);
        Phone.waitFor("chapter " + ch + " opening book", 60000, () -> gameInt("currentStage") == 2 && mode() == 1);
        assertEquals("book of chapter " + ch, books[i], gameInt("bookIndex"));
        close();
      }
      assertSame("hero of chapter " + ch, actor(hero), Phone.get(game(), "player"));
      assertFalse("the other hero is stopped", (Boolean) Phone.get(actor(1 - hero), "active"));
      assertEquals(352, x());
      assertEquals(96, ((Integer) Phone.get(actor(hero), "y")).intValue());
      Phone.hold(Phone.RIGHT, 600);
      Phone.waitFor("hero of chapter " + ch + " walks", 5000, () -> x() > 352);
    }
  }

  /** The chest of chapter 0's first area gives the first item; its tutorial hint shows only with the tutorial on. */
  @Test public void tutorialHintShowsOnlyWhenOn() throws Exception {
    for (int on = 1; on >= 0; on--) {
      Phone.toChapter0(on == 1);
      walkLeftTo(56);                                        // the chest is element 0 at x 32..63
      Phone.press(Phone.FIRE);
      Phone.waitFor("item given", 20000, () -> ((boolean[]) Phone.get(Phone.get(game(), "assets"), "itemOwned"))[0]);
      Phone.waitFor("chest turn over", 20000, () -> mode() != 2);
      String hint = "You found an item. Open the item menu to see what it does.";
      if (on == 1) {
        Phone.waitFor("tutorial hint", 5000, () -> mode() == 7);
        assertEquals(hint, Phone.get(game(), "currentText"));
        close();
      } else {
        Phone.waitFor("hint page ended", 5000, () -> ((Integer) Phone.get(Phone.get(game(), "hud"), "page")) == 171 && playing());
        assertNotEquals("no hint with the tutorial off", hint, Phone.get(game(), "currentText"));
      }
      Phone.stop();
    }
  }

  /** The lever's page readies item 0 (markDone): FIRE with it in hand uses it, frees its slot and opens page 177. */
  @Test public void leverPageReadiesItem0ForUse() throws Exception {
    Phone.toChapter0(false);
    walkLeftTo(116);                                         // the lever
    Phone.press(Phone.FIRE);
    Phone.waitFor("lever dialog", 10000, () -> mode() == 7);
    close();
    walkLeftTo(56);                                          // the chest with item 0
    Phone.press(Phone.FIRE);
    int[] slots = (int[]) Phone.get(game(), "counts");
    Phone.waitFor("item 0 in a slot", 10000, () -> slots[0] == 0);
    Phone.waitFor("control back", 10000, HudTest::playing);
    Object hero = Phone.get(game(), "player");
    Phone.press(Phone.FIRE);
    Phone.waitFor("item 0 used", 5000, () -> ((Integer) Phone.get(hero, "mode")) == 12);
    Phone.waitFor("page 177", 10000, () -> "A hidden passage opens.".equals(Phone.get(game(), "currentText")));
    assertEquals("the slot is free", -1, slots[0]);
    close();
  }

  /** A story event (the switch's page) shows its dialog and returns the keys to the player. */
  @Test public void storyEventShowsAndReturnsControl() throws Exception {
    Phone.toChapter0(false);
    walkLeftTo(116);                                         // the switch is element 1 at x 96..127
    Phone.press(Phone.FIRE);
    Phone.waitFor("event dialog", 10000, () -> mode() == 7);
    assertEquals("The lever clicks into place.", Phone.get(game(), "currentText"));
    close();
    int x = x();
    Phone.hold(Phone.RIGHT, 600);
    Phone.waitFor("hero walks again", 5000, () -> x() > x);
  }
}
