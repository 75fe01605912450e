package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The SMS pages (scene 16), reached as a player does at the trial's end. */
public class SmsTest {
  static final String MAIN = "unnamed.GameMain";

  @After public void tearDown() throws Exception { Phone.stop(); }

  static int action() throws Exception { return ((Byte) Phone.get(MAIN, "smsAction")).intValue(); }

  static int pos(Object actor, String f) throws Exception { return ((Integer) Phone.get(actor, f)).intValue(); }

  static int area() throws Exception { return ((Integer) Phone.get(Phone.get("unnamed.Level", "map"), "focusIndex")).intValue(); }

  /** Holds a key until c holds, then releases it. */
  static void walk(int key, String what, Phone.Cond c) throws Exception {
    Phone.display().keyPressed(key);
    try { Phone.waitFor(what, 60000, c); } finally { Phone.display().keyReleased(key); }
  }

  /**
   * New game (no tutorial), then chapter 0: right to the ladder at x 640, down it, left (dropping into
   * area 3) to the ladder at x 64..95, down it into map 4; past x 125 there the full-version offer opens.
   * The stand-in never pays: sending fails, retry fails again, back returns to the offer and back again to
   * the game, left of the gate in map 4; walking on past it brings the offer back.
   */
  @Test public void offerSendFailRetryBack() throws Exception {
    Phone.toChapter0(false);
    Object player = Phone.get(Phone.get(MenuTest.game(), "gameState"), "player");
    Phone.waitFor("at the ladder", 40000, () -> { Phone.hold(Phone.RIGHT, 300); return pos(player, "x") >= 640; });
    Phone.waitFor("down the ladder", 40000, () -> { Phone.hold(Phone.DOWN, 500); return pos(player, "y") >= 224; });
    walk(Phone.LEFT, "at the ladder to map 4", () -> pos(player, "y") == 352 && pos(player, "x") <= 88);
    Phone.waitFor("down into map 4", 40000, () -> { Phone.hold(Phone.DOWN, 500); return pos(player, "y") >= 480; });
    assertEquals(4, area());
    walk(Phone.RIGHT, "offer", () -> Phone.scene() == 16);
    assertEquals(0, action());
    assertEquals(0, ((Byte) Phone.get(MAIN, "smsIndex")).intValue());
    Object box = Phone.get(MenuTest.game(), "textBox");
    // first run: the never-written counter record reads 0, so the offer tells of no message sent yet
    assertEquals(((String[]) Phone.get(MenuTest.game(), "smsIntroTexts"))[0], Phone.get(box, "text"));
    Phone.waitFor("OK shown", 5000, () -> (Boolean) Phone.get(MAIN, "okButtonShown"));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("sending", 5000, () -> action() == 1);
    Phone.waitFor("failed", 10000, () -> action() == 3);
    Phone.press(Phone.LEFT_SOFT);               // retry
    Phone.waitFor("sending again", 5000, () -> action() == 1);
    Phone.waitFor("failed again", 10000, () -> action() == 3);
    assertTrue((Boolean) Phone.get("unnamed.DrawUtil", "active"));
    assertEquals(0, Phone.getInt(MAIN, "activatedMain"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("offer again", 5000, () -> action() == 0);
    assertEquals(16, Phone.scene());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(12, 5000);
    assertEquals(46, pos(player, "x"));
    Thread.sleep(1000);
    assertEquals(12, Phone.scene());            // moved off the gate: no new offer
    assertEquals("back in map 4", 4, area());
    assertTrue("left of the gate", pos(player, "x") <= 125);
    walk(Phone.RIGHT, "offer on the way on", () -> Phone.scene() == 16);
    assertEquals(4, area());
  }
}
