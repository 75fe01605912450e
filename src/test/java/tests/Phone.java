package tests;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet st.STA in MicroEmulator headless inside this JVM. The game's classes are loaded by
 * MicroEmulator's MIDlet class loader (needed for "".getClass().getResourceAsStream), so tests reach them
 * by reflection through {@link #loader}, never by name at compile time.
 */
public class Phone {
  public static final int NONE = 268435455, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
      LEFT_SOFT = -6, RIGHT_SOFT = -7;
  public static ClassLoader loader;

  public interface Cond { boolean ok() throws Exception; }

  /** Starts st.STA with in-memory records and the app properties of the given JAD; returns once startApp ran. */
  public static void start(String jad) {
    Headless.main(new String[] { "--propertiesjad", jad, "st.STA" }); // main itself adds "--rms memory"
    Object m = MIDletBridge.getCurrentMIDlet();
    if (m == null || !m.getClass().getName().equals("st.STA")) throw new AssertionError("st.STA did not start: " + m);
    loader = m.getClass().getClassLoader();
  }

  /** Starts with the JAD named by -Dphone.jad, else the first *.jad under src/main. */
  public static void start() throws Exception {
    String jad = System.getProperty("phone.jad");
    if (jad == null)
      jad = java.nio.file.Files.walk(java.nio.file.Paths.get("src/main")).map(String::valueOf)
          .filter(p -> p.endsWith(".jad")).findFirst().orElse("none.jad");
    start(jad);
  }

  /** Destroys the MIDlet; MicroEmulator then interrupts its threads (which ends the frame loop). */
  public static void stop() throws Exception {
    if (loader == null) return;
    MIDletThread.graceTerminationPeriod = 100;
    MIDletBridge.getMIDletAccess().destroyApp(true);
    MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
    loader = null;
  }

  static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

  /** Presses and releases a key, as the game sees a key tap (latched until its next frame). */
  public static void press(int key) throws Exception {
    DisplayAccess d = display();               // kept: the key may quit the game before its release
    d.keyPressed(key);
    Thread.sleep(150);
    d.keyReleased(key);
    Thread.sleep(150);
  }

  /** Holds a key down for ms milliseconds (for moves that read the held key). */
  public static void hold(int key, long ms) throws Exception {
    DisplayAccess d = display();
    d.keyPressed(key);
    Thread.sleep(ms);
    d.keyReleased(key);
  }

  /** Waits until c holds; fails with msg after timeoutMs. */
  public static void waitFor(String msg, long timeoutMs, Cond c) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!c.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + msg);
      Thread.sleep(20);
    }
  }

  /** Static field of a game class, e.g. get("unnamed.GameMain", "currentScene"). */
  public static Object get(String cls, String field) throws Exception {
    Field f = Class.forName(cls, true, loader).getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  /** Field of a game object (found in its class or a superclass). */
  public static Object get(Object obj, String field) throws Exception {
    for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
      try {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(obj);
      } catch (NoSuchFieldException e) { }
    throw new NoSuchFieldException(field);
  }

  public static int getInt(String cls, String field) throws Exception { return ((Integer) get(cls, field)).intValue(); }

  public static int scene() throws Exception { return getInt("unnamed.GameMain", "currentScene"); }

  public static void waitScene(int scene, long timeoutMs) throws Exception {
    waitFor("scene " + scene, timeoutMs, () -> scene() == scene);
  }

  /** Starts the game, turns the sound on and passes the intro: returns on the title menu (scene 2). */
  public static void toTitle() throws Exception {
    start();
    waitScene(7, 60000);            // loading bar (9) -> sound prompt
    press(LEFT_SOFT);               // sound on
    waitScene(0, 20000);            // fade (1) -> intro
    // the intro takes a key only from its "press a key" step on and then plays out (< 2 s) to the title
    // menu; so tap, and tap again only if no title came, lest a tap land on the menu
    for (int i = 0; i < 10 && scene() != 2; i++) {
      press(FIRE);
      try { waitScene(2, 4000); } catch (AssertionError notYet) { }
    }
    waitScene(2, 1);
  }

  /** The current Displayable (the game canvas once started). */
  public static Object current() { return display().getCurrent(); }

  /** Last painted screen as 0xRRGGBB, row by row (w*h); null before the first paint. */
  public static int[] screen() {
    Image img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    if (img == null) return null;
    int w = img.getWidth(), h = img.getHeight();
    int[] px = new int[w * h];
    img.getRGB(px, 0, w, 0, 0, w, h);
    for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
    return px;
  }

  /** Number of distinct colours on the screen (1 for a blank screen, 0 before the first paint). */
  public static int colours() {
    java.util.Set<Integer> set = new java.util.HashSet<Integer>();
    int[] s = screen();
    for (int i = 0; s != null && i < s.length; i++) set.add(s[i]);
    return set.size();
  }

  public static int pixel(int x, int y) { int[] s = screen(); return s[y * 176 + x]; }

  public static void toChapter0() throws Exception { toChapter0(true); }

  /** From start to a new game's chapter 0 (tutorial on or off), past its opening book: the hero takes keys. */
  public static void toChapter0(boolean tutorial) throws Exception {
    toTitle();
    Object game = get(current(), "game");
    Cond open = () -> (Boolean) get(game, "curtainDone") && (Boolean) get(game, "curtainOpening");
    waitFor("title menu open", 10000, open);
    press(FIRE);                                              // play
    waitScene(3, 10000);
    waitFor("sub menu open", 10000, open);
    press(FIRE);                                              // new game: the tutorial prompt
    waitFor("tutorial prompt", 10000, () -> (Boolean) get(game, "dialogVisible") && open.ok());
    if (!tutorial) press(RIGHT);                              // "no"
    press(FIRE);
    waitFor("opening text", 10000, () -> scene() == 12 && getInt("unnamed.GameController", "currentStage") == 4);
    press(RIGHT_SOFT);                                        // fast-forwards the text
    waitFor("chapter 0 opening book", 60000, () -> getInt("unnamed.GameController", "currentStage") == 2
        && ((Number) get("unnamed.GameController", "frameCounter")).intValue() == 1);
    for (int i = 0; i < 20 && ((Number) get("unnamed.GameController", "frameCounter")).intValue() != 0; i++)
      press(FIRE);                                            // leafs through the book to its end
    waitFor("hero playable", 10000, () -> !(Boolean) get(get(game, "gameState"), "hasPending")
        && ((Number) get("unnamed.GameController", "frameCounter")).intValue() == 0);
  }
}
