package tests;

import static org.junit.Assert.assertEquals;
import org.junit.After;
import org.junit.Test;

/** Issue 2: started headless, the MIDlet passes loading, the sound prompt and the intro to the title menu. */
public class StartTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  @Test public void reachesTitleMenu() throws Exception {
    Phone.start();
    Phone.waitScene(7, 60000);            // loading bar (9) -> sound prompt
    Phone.press(Phone.LEFT_SOFT);         // sound on
    Phone.waitScene(0, 20000);            // fade (1) -> intro
    // the intro takes a key only from its "press a key" step on and then plays out (< 2 s) to the title
    // menu; so tap, and tap again only if no title came, lest a tap land on the menu
    for (int i = 0; i < 10 && Phone.scene() != 2; i++) {
      Phone.press(Phone.FIRE);
      try { Phone.waitScene(2, 4000); } catch (AssertionError notYet) { }
    }
    assertEquals(2, Phone.scene());
    assertEquals(100, Phone.getInt("unnamed.DrawUtil", "volume"));
    Phone.waitFor("title menu painted", 5000, () -> Phone.colours() > 8); // it slides in over a few frames
  }
}
