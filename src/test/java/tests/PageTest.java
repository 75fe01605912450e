package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** The two text pages (scenes 4 and 11) and the item list (scene 13). */
public class PageTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  static Object game() throws Exception { return MenuTest.game(); }

  static int gameInt(String field) throws Exception { return MenuTest.gameInt(field); }

  static Image sheetImage(String cls, String sheet, int i) throws Exception {
    Object bin = Phone.get(cls, sheet);
    Method m = bin.getClass().getMethod("getImage", int.class);
    return (Image) m.invoke(bin, i);
  }

  /** True if every opaque pixel of the w x h cut at srcX of img is on the screen at (x, y). */
  static boolean shows(int[] screen, Image img, int srcX, int w, int x, int y) {
    int[] px = new int[w * img.getHeight()];
    img.getRGB(px, 0, w, srcX, 0, w, img.getHeight());
    for (int j = 0; j < img.getHeight(); j++)
      for (int i = 0; i < w; i++)
        if ((px[j * w + i] >>> 24) != 0 && screen[(y + j) * 176 + x + i] != (px[j * w + i] & 0xFFFFFF)) return false;
    return true;
  }

  /** Whether the item list shows value% with drawNumber's glyphs (small image 28) at (132, 175). */
  static boolean showsPercent(int value) throws Exception {
    Image digits = sheetImage("unnamed.GameMain", "smallImages", 28);
    int[] s = Phone.screen();
    String text = String.valueOf(value);
    int x = 132;
    for (int i = 0; i < text.length(); i++, x += 8)
      if (!shows(s, digits, (text.charAt(i) - '0') * 6, 6, x, 175)) return false;
    return shows(s, digits, 60, 8, x, 175);
  }

  /** The item icon of list row `row` (rows 27 px apart from y 30) is drawn centred at (18, y + 13). */
  static boolean showsIcon(int row, int icon) throws Exception {
    return GameFlowTest.showsIcon(icon, 18, 30 + 27 * row + 13);
  }

  /** Holds key down until c holds (the key stays held a little longer, then is released). */
  static void holdUntil(int key, String msg, Phone.Cond c) throws Exception {
    Phone.display().keyPressed(key);
    try { Phone.waitFor(msg, 10000, c); Thread.sleep(300); } finally { Phone.display().keyReleased(key); }
  }

  /** Pixels in the page's text colour (13369335). */
  static int textPixels() {
    int n = 0;
    for (int p : Phone.screen()) if (p == 13369335) n++;
    return n;
  }

  /** The text lines' part of the screen (left of the scroll bar, above the bottom bar). */
  static int[] textArea() {
    int[] s = Phone.screen(), a = new int[160 * 160];
    for (int y = 0; y < 160; y++) System.arraycopy(s, (y + 20) * 176, a, y * 160, 160);
    return a;
  }

  /** Scene 4 (title row 3) and scene 11 (row 4) show their text and scroll it with the held keys. */
  @Test public void textPagesScroll() throws Exception {
    Phone.toTitle();
    for (int row = 3; row <= 4; row++) {
      MenuTest.select(row);
      int scene = row == 3 ? 4 : 11;
      Phone.waitScene(scene, 10000);
      Phone.waitFor("page open", 10000, () -> MenuTest.gameBool("curtainDone") && Phone.colours() > 3);
      int lines = gameInt("textCount");
      assertTrue("text longer than the 8 shown lines: " + lines, lines > 8);
      Phone.waitFor("text shown", 5000, () -> textPixels() > 100);
      int[] top = textArea();
      holdUntil(Phone.DOWN, "scrolled to the end", () -> gameInt("scrollOffset") == lines - 8);
      assertEquals("held on past the end, it stays there", lines - 8, gameInt("scrollOffset"));
      Phone.waitFor("other lines shown", 5000, () -> !java.util.Arrays.equals(top, textArea()));
      holdUntil(Phone.UP, "scrolled to the top", () -> gameInt("scrollOffset") == 0);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitScene(2, 10000);
    }
  }

  /**
   * Item list from the sub menu: both tabs, owned and unowned entries, the collection percentage.
   * Owned entries come from pickups in the game (GameController sets GameMain.itemOwned[i] /
   * secondItemOwned[i]); no key path reaches a pickup from the menus quickly, so the test sets
   * those flags by reflection, as a pickup does.
   */
  @Test public void itemListTabs() throws Exception {
    Phone.toTitle();
    Object owned = Phone.get(game(), "itemOwned"), owned2 = Phone.get(game(), "secondItemOwned");
    int items = Array.getLength(owned), treasures = Array.getLength(owned2);
    assertTrue(items > 0 && treasures > 5);
    for (int i = 0; i < 3; i++) Array.setBoolean(owned, i, true);
    Array.setBoolean(owned2, 5, true);
    Phone.press(Phone.FIRE);                    // title row 0: sub menu
    Phone.waitScene(3, 10000);
    Phone.waitFor("sub menu open", 10000, () -> MenuTest.gameBool("curtainDone"));
    MenuTest.step(Phone.DOWN, "menuCursor");
    MenuTest.step(Phone.DOWN, "menuCursor");    // no progress yet: new game, level select, item list, back
    Phone.press(Phone.FIRE);
    Phone.waitScene(13, 10000);
    Phone.waitFor("items tab", 10000, () -> MenuTest.gameBool("curtainDone") && showsPercent(300 / items));
    assertEquals(0, gameInt("listTab"));
    assertEquals(items, gameInt("listSizeMax"));
    assertTrue("owned row 0 shows its icon", showsIcon(0, 20));
    assertTrue("unowned row 3 shows no icon", !showsIcon(3, 23));
    MenuTest.step(Phone.RIGHT, "listTab");
    Phone.waitFor("treasures tab", 5000, () -> gameInt("listTab") == 1 && showsPercent(100 / treasures));
    assertEquals(treasures, gameInt("listSizeMax"));
    for (int i = 0; i < 5; i++) MenuTest.step(Phone.DOWN, "listCursor");
    Phone.waitFor("cursor on treasure 5", 5000, () -> gameInt("listCursor") == 5 && gameInt("listTop") == 1);
    Phone.waitFor("owned treasure 5 (row 4 of the view) shows its icon", 5000, () -> showsIcon(4, 5));
    assertTrue(!showsIcon(0, 1));
    MenuTest.step(Phone.LEFT, "listTab");
    Phone.waitFor("items tab again", 5000, () -> gameInt("listTab") == 0 && gameInt("listCursor") == 0);
    for (int i = 0; i < items; i++) Array.setBoolean(owned, i, true);
    Phone.waitFor("all items: 100%", 5000, () -> showsPercent(100));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitScene(3, 10000);
  }
}
