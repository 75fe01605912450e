package tests;

import static org.junit.Assert.assertEquals;
import org.junit.After;
import org.junit.Test;

/** Started headless, the MIDlet passes loading, the sound prompt and the intro to the title menu. */
public class StartTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  @Test public void reachesTitleMenu() throws Exception {
    Phone.toTitle();
    assertEquals(2, Phone.scene());
    assertEquals(100, Phone.getInt("unnamed.DrawUtil", "volume"));
    Phone.waitFor("title menu painted", 5000, () -> Phone.colours() > 8); // it slides in over a few frames
  }
}
