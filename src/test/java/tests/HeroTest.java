package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

/** The heroes in chapter 0 walk, jump, climb, use things, attack, switch places, get hurt, are healed by a door, die. */
public class HeroTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  static Object game() throws Exception { return Phone.get(Phone.get(Phone.current(), "game"), "gameState"); }
  static Object hero() throws Exception { return Phone.get(game(), "player"); }
  static int hero(String field) throws Exception { return ((Integer) Phone.get(hero(), field)).intValue(); }
  static int menuMode() throws Exception { return Phone.getInt("unnamed.GameController", "frameCounter"); }

  static void set(Object obj, String field, Object value) throws Exception {
    for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass())
      try {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(obj instanceof Class ? null : obj, value);
        return;
      } catch (NoSuchFieldException e) { }
    throw new NoSuchFieldException(field);
  }

  /** Chapter 0 without the tutorial: the hero stands at 352, 96. */
  static void toChapter0() throws Exception {
    Phone.toChapter0(false);
    assertEquals(352, hero("x"));
    assertEquals(96, hero("y"));
  }

  /** Closes the HUD pages (dialogs) that are up. */
  static void closePages() throws Exception {
    Phone.waitFor("pages closed", 20000, () -> { if (menuMode() != 0) Phone.press(Phone.FIRE); return menuMode() == 0; });
  }

  /** Holds left or right until the hero's x reaches x. */
  static void walkTo(int key, int x) throws Exception {
    Phone.display().keyPressed(key);
    try { Phone.waitFor("hero at x " + x, 30000, () -> key == Phone.RIGHT ? hero("x") >= x : hero("x") <= x); }
    finally { Phone.display().keyReleased(key); }
    Phone.waitFor("hero stops", 5000, () -> hero("mode") != 1);
  }

  /**
   * Puts the hero's feet at x, y of an area far from the start (no short key path leads there) and
   * asks for the terrain check that a step asks for; the game's checkTerrain then loads the area
   * and runs its setupStage.
   */
  static void placeHero(int area, int x, int y) throws Exception {
    Object h = hero();
    set(h, "x", x);
    set(h, "y", y);
    set(Class.forName("unnamed.Level", true, Phone.loader), "pendingRefresh", true);
    Phone.waitFor("area " + area, 10000, () -> ((Integer) Phone.get(Phone.get("unnamed.Level", "map"), "focusIndex")) == area);
    closePages();
  }

  /** From chapter c (0 or 1) to the next: the hero is put before the exit of the last area and walks into it. */
  static void nextChapter(int c) throws Exception {
    if (c == 0) placeHero(9, 140, 736); else placeHero(9, 400, 608); // area 9; its exit cell is column 5
    Phone.display().keyPressed(Phone.RIGHT);
    try { Phone.waitFor("result page", 20000, () -> Phone.scene() == 15); }
    finally { Phone.display().keyReleased(Phone.RIGHT); }
    Phone.waitFor("result page open", 10000, () -> (Boolean) Phone.get(Phone.get(Phone.current(), "game"), "curtainDone"));
    Phone.press(Phone.FIRE);                                      // goes on to the next chapter
    Phone.waitFor("chapter " + (c + 1), 30000, () -> Phone.getInt("unnamed.GameController", "chapter") == c + 1);
    Phone.waitFor("opening book", 60000, () -> Phone.getInt("unnamed.GameController", "currentStage") == 2 && menuMode() == 1);
    closePages();
  }

  @Test public void walksJumpsAndClimbs() throws Exception {
    toChapter0();
    Object frames = Phone.get(hero(), "sprite");                 // data0, packed with a shift of k = 3
    assertEquals("the hero's frame decodes", 24, frames.getClass().getMethod("getFrameWidth").invoke(frames));
    Phone.display().keyPressed(Phone.RIGHT);
    Phone.waitFor("walking", 5000, () -> hero("mode") == 1 && hero("x") > 352);
    Phone.display().keyReleased(Phone.RIGHT);
    Phone.waitFor("standing", 5000, () -> hero("mode") == 2);

    Phone.press(51);                                            // '3': jump to the right
    Phone.waitFor("in the air", 5000, () -> hero("mode") == 4 && hero("y") < 96 - 20);
    Phone.waitFor("landed", 5000, () -> hero("mode") == 2);
    assertEquals(96, hero("y"));

    walkTo(Phone.RIGHT, 652);                                   // the ladder from area 1 down to area 2
    Phone.display().keyPressed(Phone.DOWN);
    Phone.waitFor("climbed down", 10000, () -> hero("mode") == 3 && hero("y") >= 200);
    Phone.display().keyReleased(Phone.DOWN);
    Phone.display().keyPressed(Phone.UP);
    Phone.waitFor("climbed up", 10000, () -> hero("y") == 96);
    Phone.display().keyReleased(Phone.UP);
    walkTo(Phone.LEFT, 600);                                    // back on the floor of area 1
  }

  @Test public void usesThingsAndAttacks() throws Exception {
    toChapter0();
    walkTo(Phone.LEFT, 112);                                    // the switch of area 0
    Phone.press(Phone.FIRE);
    Phone.waitFor("pulls the switch", 5000, () -> hero("mode") == 9);
    int element = ((Integer) Phone.get(game(), "eventCode")) >> 16;
    Phone.waitFor("lever page", 5000, () -> menuMode() != 0);
    closePages();
    assertEquals(2, hero("mode"));
    Object map = Phone.get("unnamed.Level", "map");
    assertEquals(1, map.getClass().getMethod("getFrameIndexAt", int.class).invoke(map, element)); // switched on

    // Weapons lie in chests of later areas; give the hero the first one (item 3) as collecting it
    // does (collectItem sets itemSlot).
    set(game(), "itemSlot", 3);
    walkTo(Phone.RIGHT, 200);
    Phone.press(Phone.FIRE);
    Phone.waitFor("throws", 5000, () -> hero("mode") == 18);
    int[] kinds = (int[]) Phone.get(game(), "hpValues"), xs = (int[]) Phone.get(game(), "laneX");
    int slot = 0;
    while (kinds[slot] != 0) slot++;
    int from = xs[slot], s = slot;
    Phone.waitFor("the shot flies to the right", 5000, () -> kinds[s] != 0 || xs[s] > from + 20);
    Phone.waitFor("back to standing", 5000, () -> hero("mode") == 2);
  }

  @Test public void getsHurtAndDies() throws Exception {
    toChapter0();
    placeHero(9, 150, 736);                                     // the guardian's hall, area 9
    Phone.waitFor("guardian", 5000, () -> EnemyTest.enemy(0) != null);
    Phone.waitFor("hit", 30000, () -> hero("hp") < 10);
    int hp = hero("hp");
    Object h = hero();
    assertTrue((Boolean) h.getClass().getMethod("isInvincible").invoke(h));
    Thread.sleep(300);                                          // a few ticks of contact, all inside the invincible frames
    assertEquals(hp, hero("hp"));
    Phone.waitFor("dead", 120000, () -> hero("hp") <= 0);
    Phone.waitFor("failure dialog", 10000, () -> menuMode() == 12);
  }

  static int doors() throws Exception { return ((Integer) Phone.get(game(), "coins")).intValue(); }

  /** Right soft key while playing: the ally choice (stage 8) opens. */
  static void openChoice() throws Exception {
    Phone.waitFor("playing", 10000, () -> GameFlowTest.stage() == 2 && menuMode() == 0);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("ally choice", 10000, () -> GameFlowTest.stage() == 8 && GameFlowTest.curtainOpen());
  }

  // Chapter 0, area 1: the anywhere door's chest stands at x 672..703, before the trial gate.
  @Test public void anywhereDoorHealsAndIsOfferedWhenNoneIsLeft() throws Exception {
    toChapter0();
    walkTo(Phone.RIGHT, 680);
    Phone.press(Phone.FIRE);
    Phone.waitFor("door picked up", 10000, () -> doors() == 1);
    assertEquals("the HUD shows doors from now on", 1, Phone.getInt("unnamed.GameMain", "signalStrength"));
    Phone.waitFor("door icon on the HUD", 5000, () -> GameFlowTest.showsIcon(44, 126, 205));

    openChoice();                                               // full health: the door is given back
    Phone.press(Phone.FIRE);
    Phone.waitFor("refused", 5000, () -> Phone.get("unnamed.GameController", "lowCountMsg").equals(Phone.get(game(), "message")));
    assertEquals(1, doors());
    Phone.press(Phone.RIGHT_SOFT);
    set(hero(), "hp", 4);
    openChoice();                                               // hurt: the door heals
    Phone.press(Phone.FIRE);
    Phone.waitFor("healed", 10000, () -> hero("hp") == 10 && GameFlowTest.stage() == 2);
    assertEquals(0, doors());

    Phone.press(Phone.RIGHT_SOFT);                              // none left: the purchase prompt
    Phone.waitFor("purchase prompt", 10000, () -> menuMode() == 12 && GameFlowTest.curtainOpen());
    Phone.press(Phone.FIRE);
    Phone.waitScene(16, 10000);
    assertEquals("the doors' offer", 2, ((Number) Phone.get("unnamed.GameMain", "smsIndex")).intValue());
    Phone.waitFor("OK shown", 5000, () -> (Boolean) Phone.get("unnamed.GameMain", "okButtonShown"));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("sending fails unpaid", 15000, () -> SmsTest.action() == 3);
    assertEquals(0, doors());
  }

  @Test public void switchPlaces() throws Exception {
    toChapter0();
    Object[] actors = (Object[]) Phone.get(game(), "actors");
    assertTrue(hero() == actors[0]);
    nextChapter(0);
    assertTrue(hero() == actors[1]);                            // chapter 1 is the other hero's
    assertEquals("AnimatedSprite", hero().getClass().getSimpleName());
    assertEquals(false, Phone.get(actors[0], "active"));
    assertEquals(352, hero("x"));
    Phone.display().keyPressed(Phone.LEFT);
    Phone.waitFor("the other hero walks", 5000, () -> hero("mode") == 1 && hero("x") < 352);
    Phone.display().keyReleased(Phone.LEFT);
    Phone.waitFor("and stands", 5000, () -> hero("mode") == 2);
  }
}
