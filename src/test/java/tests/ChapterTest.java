package tests;

import static org.junit.Assert.assertEquals;
import org.junit.After;
import org.junit.Test;

/** With the data set, a new game opens every screen on the way and chapter 0's opening plays. */
public class ChapterTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  static Object hero() throws Exception { return Phone.get(Phone.get(Phone.get(Phone.current(), "game"), "gameState"), "player"); }

  static int heroX() throws Exception { return ((Integer) Phone.get(hero(), "x")).intValue(); }

  @Test public void playsChapter0Opening() throws Exception {
    Phone.toChapter0();
    assertEquals(352, heroX());
    assertEquals(96, ((Integer) Phone.get(hero(), "y")).intValue());
    // the hero is painted over the map: the pixel at its middle differs from the map 40 px beside it
    Phone.Cond shown = () -> {
      int sx = heroX() - Phone.getInt("unnamed.Level", "cameraX"), sy = 96 - 22 - Phone.getInt("unnamed.Level", "cameraY");
      return sx >= 40 && sx < 136 && Phone.pixel(sx, sy) != Phone.pixel(sx + 40, sy) && Phone.pixel(sx, sy) != Phone.pixel(sx - 40, sy);
    };
    Phone.waitFor("hero on screen", 5000, shown);
    Phone.hold(Phone.RIGHT, 1000);
    Phone.waitFor("hero walked right", 5000, () -> heroX() > 352);
    int x = heroX();
    Phone.hold(Phone.LEFT, 1500);
    Phone.waitFor("hero walked left", 5000, () -> heroX() < x);
    assertEquals("stands on the floor", 96, ((Integer) Phone.get(hero(), "y")).intValue());
    Phone.waitFor("camera follows the hero", 5000, shown);
  }
}
