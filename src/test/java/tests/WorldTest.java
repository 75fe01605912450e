package tests;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

/** The world (Level and its map): maps, camera, terrain, ladders, chests, switches, exit, enemies. */
public class WorldTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  static Object game() throws Exception { return Phone.get(Phone.get(Phone.current(), "game"), "gameState"); }
  static Object hero() throws Exception { return Phone.get(game(), "player"); }
  static int x() throws Exception { return ((Integer) Phone.get(hero(), "x")).intValue(); }
  static int y() throws Exception { return ((Integer) Phone.get(hero(), "y")).intValue(); }
  static int level(String f) throws Exception { return Phone.getInt("unnamed.Level", f); }
  static Object map() throws Exception { return Phone.get("unnamed.Level", "map"); }
  static int area() throws Exception { return ((Integer) Phone.get(map(), "focusIndex")).intValue(); }
  static int chapter() throws Exception { return Phone.getInt("unnamed.GameController", "chapter"); }

  static void set(Object o, String field, int v) throws Exception {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
      try { Field f = c.getDeclaredField(field); f.setAccessible(true); f.setInt(o, v); return; }
      catch (NoSuchFieldException e) { }
    throw new NoSuchFieldException(field);
  }

  static Object call(Object o, String name, int... args) throws Exception {
    for (java.lang.reflect.Method m : o.getClass().getMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        Object[] a = new Object[args.length];
        for (int i = 0; i < a.length; i++) a[i] = args[i];
        return m.invoke(o, a);
      }
    throw new NoSuchMethodException(name);
  }

  /** An int[] field of the focused area's group, e.g. "states" (SpriteGroup2.getFrameIndexAt). */
  static int[] focused(String field) throws Exception {
    Object m = map();
    Object group = ((Object[]) Phone.get(m, "frames"))[((Integer) Phone.get(m, "focusedGroup")).intValue()];
    return (int[]) Phone.get(group, field);
  }

  static int state(int n) throws Exception { return focused("states")[n]; }

  /** Puts the hero at x, y as a step does (Level.move asks for the terrain check). */
  static void place(int x, int y) throws Exception {
    set(hero(), "x", x);
    set(hero(), "y", y);
    Field f = Class.forName("unnamed.Level", true, Phone.loader).getDeclaredField("pendingRefresh");
    f.setBoolean(null, true);
  }

  /** True once the chapter is playable: stage 2, no page or book open, the hero standing. */
  static boolean playing() throws Exception {
    Object g = game();
    return ((Integer) Phone.get(g, "currentStage")).intValue() == 2 && !((Boolean) Phone.get(g, "hasPending"))
        && ((Integer) Phone.get(g, "frameCounter")).intValue() == 0;
  }

  /** Closes pages and books with FIRE until the chapter is playable. */
  static void play() throws Exception {
    for (int i = 0; i < 20 && !playing(); i++) {
      Phone.press(Phone.FIRE);
      try { Phone.waitFor("playing", 1500, WorldTest::playing); } catch (AssertionError notYet) { }
    }
    Phone.waitFor("playing", 1, WorldTest::playing);
  }

  /** Holds a key until c holds (or the time is up), then releases it and lets a frame pass. */
  static void holdUntil(int key, long ms, Phone.Cond c) throws Exception {
    Phone.display().keyPressed(key);
    try { Phone.waitFor("held key", ms, c); } catch (AssertionError e) { }
    Phone.display().keyReleased(key);
    Thread.sleep(300);
  }

  /** Waits until the hero's x stops changing while the key is held. */
  static int walkToStop(int key) throws Exception {
    Phone.display().keyPressed(key);
    int last = -1;
    for (int i = 0; i < 100 && x() != last; i++) { last = x(); Thread.sleep(700); }
    Phone.display().keyReleased(key);
    Thread.sleep(300);
    return x();
  }

  /** The map drawn under the hero: the floor row below the feet differs from the air above the head. */
  static void assertMapDrawn(String what) throws Exception {
    int sx = Math.max(0, Math.min(175, x() - level("cameraX") + 20)), sy = y() - level("cameraY");
    Phone.waitFor(what + ": floor drawn below the hero", 5000,
        () -> Phone.colours() > 4 && Phone.pixel(sx, sy + 16) != Phone.pixel(sx, sy - 70));
  }

  // Chapter 0 by keys; the others are reached only by finishing the one before (the exit test takes that path)
  // or, for 102 and 103 (the side path), by a story event, so this calls the controller's setChapter, as they do.
  @Test public void everyChapterMapLoadsAndDraws() throws Exception {
    Phone.toChapter0(false);
    int[] chapters = { 0, 1, 2, 3, 4, 5, 102, 103 }, roots = { 10, 11, 11, 9, 10, 8, 10, 11 };
    for (int i = 0; i < chapters.length; i++) {
      final int ch = chapters[i], root = roots[i];
      if (ch > 0) {
        Object before = map();
        call(game(), "setChapter", ch);
        Phone.waitFor("chapter " + ch + " loaded", 60000, () -> chapter() == ch && map() != null && map() != before
            && ((Integer) Phone.get(game(), "currentStage")).intValue() == 2
            && ((Integer) Phone.get(map(), "groupIndex")).intValue() == root);
        play();
      }
      assertEquals("hero on the floor of chapter " + ch, 96, y());
      assertMapDrawn("chapter " + ch);
      if (ch == 2) {                                  // 11 areas: the visited list tells area 0 from area 10
        Object m = map();
        m.getClass().getMethod("setLabel", String.class).invoke(m, "");
        call(m, "selectItem", 10);
        call(m, "selectItem", 0);
        assertEquals("10,0,", m.getClass().getMethod("getLabel").invoke(m));
      }
    }
  }

  @Test public void floorAndWallsStopTheHeroAndTheCameraFollows() throws Exception {
    Phone.toChapter0(false);
    int x0 = x();
    holdUntil(Phone.LEFT, 40000, () -> x() <= x0 - 60);
    assertEquals("the floor holds the walking hero", 96, y());
    assertEquals("camera centred on the hero", x() - 88, level("cameraX"));
    int stop = walkToStop(Phone.LEFT);
    assertEquals("the world's edge stops the hero (half his width inside)", 12, stop);
    assertEquals("camera held at its left bound", 0, level("cameraX"));
    assertEquals(96, y());
  }

  // With the rule path no other test takes: stepping off a ledge the hero falls (state 7, 13 px a tick) and lands
  // with his feet snapped onto the floor top.
  @Test public void laddersAreClimbed() throws Exception {
    Phone.toChapter0(false);
    // chapter 0: area 1's floor (top 96) has a ladder at world column 20 (x 640..671) down to area 2 (floor top 224)
    holdUntil(Phone.RIGHT, 40000, () -> x() >= 648);
    assertTrue("at the ladder " + x(), x() >= 648 && x() < 664);
    holdUntil(Phone.DOWN, 40000, () -> y() >= 224);
    assertEquals("climbed down to the floor below", 224, y());
    assertEquals("area below focused", 2, area());
    holdUntil(Phone.UP, 40000, () -> y() <= 96);
    assertEquals("climbed back up", 96, y());
    assertEquals(1, area());
    holdUntil(Phone.DOWN, 40000, () -> y() >= 224);
    // area 2's left edge (x 512) drops into area 3 (floor top 352)
    boolean[] fell = { false };
    holdUntil(Phone.LEFT, 40000, () -> { fell[0] |= ((Integer) Phone.get(hero(), "mode")).intValue() == 7; return y() > 224; });
    Phone.waitFor("landed", 10000, () -> ((Integer) Phone.get(hero(), "mode")).intValue() == 2);
    assertTrue("fell off the ledge", fell[0]);
    assertEquals("feet on the floor top below", 352, y());
    assertEquals(3, area());
  }

  @Test public void switchTogglesAndChestGivesItsItem() throws Exception {
    Phone.toChapter0(false);
    // area 0: chest = element 0 at x 32..63, switch = element 1 at x 96..127
    holdUntil(Phone.LEFT, 40000, () -> x() <= 116);
    assertEquals(0, state(1));
    Phone.press(Phone.FIRE);
    Phone.waitFor("switch toggled", 10000, () -> state(1) == 1);
    play();
    holdUntil(Phone.LEFT, 40000, () -> x() <= 56);
    boolean[] owned = (boolean[]) Phone.get(Phone.get(game(), "assets"), "itemOwned");
    assertFalse(owned[0]);
    Phone.press(Phone.FIRE);
    Phone.waitFor("chest opened", 10000, () -> state(0) == 1);
    Phone.waitFor("item given", 10000, () -> owned[0]);
    // a tile change of the event pages: element 1 gets image 17 with transform 2, in bits 12-14 where drawing reads it
    call(game(), "fillTileRect", 1, 0, 17, 2);
    assertEquals(17 | 2 << 12, focused("tileIds")[1] & 0x7FFF);
  }

  // Placing the hero by reflection next to the exit of chapter 0 (the far end of a long walk); from there the
  // game's own code runs.
  @Test public void theExitEndsTheChapter() throws Exception {
    Phone.toChapter0(false);
    place(120, 736);
    Phone.waitFor("exit area focused", 10000, () -> area() == 9);
    play();
    holdUntil(Phone.RIGHT, 40000, () -> Phone.scene() == 15);   // the result page
    Phone.waitFor("result page open", 10000, () -> (Boolean) Phone.get(Phone.get(Phone.current(), "game"), "curtainDone"));
    Phone.press(Phone.FIRE);                                      // goes on to the next chapter
    Phone.waitFor("chapter 1", 30000, () -> chapter() == 1);
    assertEquals("the exit ends chapter 0", 1, chapter());
    Phone.waitFor("chapter 1 map", 60000, () -> map() != null && ((Integer) Phone.get(map(), "groupIndex")).intValue() == 11
        && ((Integer) Phone.get(game(), "currentStage")).intValue() == 2);
    play();
    assertMapDrawn("chapter 1");
  }

  // Placing the hero by reflection in chapter 0's area 7 (floor top 736), where setupStage spawns enemies
  // above the floor at x 515.
  @Test public void enemiesWalkTheTerrain() throws Exception {
    Phone.toChapter0(false);
    place(740, 736);
    Phone.waitFor("area 7 focused", 10000, () -> area() == 7);
    play();
    Phone.waitFor("enemy spawned", 10000, () -> ((Object[]) Phone.get(game(), "enemies"))[1] != null);
    Object e = ((Object[]) Phone.get(game(), "enemies"))[1];
    int ex = ((Integer) Phone.get(e, "x")).intValue();
    Phone.waitFor("enemy walks", 20000, () -> ((Integer) Phone.get(e, "x")).intValue() != ex);
    for (int i = 0; i < 25; i++) {
      Thread.sleep(200);
      int x = ((Integer) Phone.get(e, "x")).intValue(), y = ((Integer) Phone.get(e, "y")).intValue();
      assertTrue("enemy inside the joined areas 9, 8 and 7: " + x, x > 0 && x < 768);
      assertTrue("enemy above the floor, at most a cell high: " + y, y <= 736 && y > 704);
    }
  }
}
