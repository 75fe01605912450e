package tests;

import static org.junit.Assert.assertEquals;
import org.junit.After;
import org.junit.Test;

/** The enemies and the guardian move, attack, get hit and die; the partners' skills act on them. */
public class EnemyTest {
  @After public void tearDown() throws Exception { Phone.stop(); }

  static Object enemy(int slot) throws Exception { return ((Object[]) Phone.get(HeroTest.game(), "enemies"))[slot]; }
  static int enemy(int slot, String field) throws Exception { return ((Integer) Phone.get(enemy(slot), field)).intValue(); }

  @Test public void guardianMovesAttacksIsHitAndDies() throws Exception {
    HeroTest.toChapter0();
    HeroTest.placeHero(9, 150, 736);                            // area 9, the guardian's hall
    Phone.waitFor("guardian", 5000, () -> enemy(0) != null);
    assertEquals(3, enemy(0, "kind"));
    int x0 = enemy(0, "x");
    Phone.waitFor("guardian walks", 30000, () -> enemy(0, "x") > x0 + 10);
    Phone.waitFor("guardian on the hero's floor", 5000, () -> enemy(0, "y") == HeroTest.hero("y")); // it starts 20 px up
    Phone.waitFor("guardian attacks", 60000, () -> enemy(0, "mode") == 107 || enemy(0, "mode") == 109);
    Phone.waitFor("and ends its attack", 10000, () -> enemy(0, "mode") != 107 && enemy(0, "mode") != 109);
    HeroTest.set(HeroTest.game(), "itemSlot", 3);               // a weapon, as in HeroTest.usesThingsAndAttacks
    shootAt(5);
    Phone.waitFor("guardian gone", 10000, () -> (Boolean) Phone.get(enemy(0), "finished"));
    assertEquals(0, enemy(0, "hp"));
  }

  /** Throws at enemy 0 (the hero holds a weapon) until its hp drops below hp. */
  static void shootAt(int hp) throws Exception {
    Phone.waitFor("enemy 0 hit", 60000, () -> {
      if (HeroTest.hero("mode") == 2) {                          // face it (a step) and throw
        Phone.press(HeroTest.hero("x") > enemy(0, "x") ? 52 : 54);
        Phone.press(Phone.FIRE);
      }
      return enemy(0, "hp") < hp;
    });
  }

  @Test public void inChapter2TheSkillDrivesAnEnemyAwayAndTheBossDies() throws Exception {
    HeroTest.toChapter0();
    HeroTest.nextChapter(0);
    HeroTest.nextChapter(1);
    HeroTest.placeHero(2, 600, 224);                            // area 2: an enemy waits at 697
    Phone.waitFor("enemy 1", 5000, () -> enemy(1) != null);
    // A shot only stuns this kind (2): it ends on the enemy, which keeps its hp.
    Object game = HeroTest.game();
    HeroTest.set(game, "itemSlot", 3);                         // a weapon, as in HeroTest.usesThingsAndAttacks
    int[] durations = (int[]) Phone.get(game, "durations"), xs = (int[]) Phone.get(game, "laneX");
    Phone.waitFor("a shot ends on enemy 1", 30000, () -> {
      if (HeroTest.hero("mode") == 2) {
        Phone.press(HeroTest.hero("x") > enemy(1, "x") ? 52 : 54);
        Phone.press(Phone.FIRE);
      }
      for (int i = 0; i < 10; i++) if (durations[i] == 2 && Math.abs(xs[i] - enemy(1, "x")) <= 30) return true;
      return false;
    });
    assertEquals(5, enemy(1, "hp"));
    assertEquals(false, Phone.get(enemy(1), "finished"));
    HeroTest.set(game, "itemSlot", -1);
    // The skill (item 8) comes with the story of chapter 2; put it in the first item slot, ready,
    // as collecting and readying it do.
    ((int[]) Phone.get(game, "counts"))[0] = 8;
    ((boolean[]) Phone.get(game, "enabledFlags"))[8] = true;
    ((boolean[]) Phone.get(game, "doneFlags"))[8] = true;
    Phone.waitFor("standing", 5000, () -> HeroTest.hero("mode") == 2);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the hero calls", 5000, () -> HeroTest.hero("mode") == 49);
    Phone.waitFor("enemy 1 flees", 10000, () -> enemy(1, "mode") == 110);
    Phone.waitFor("enemy 1 gone", 30000, () -> (Boolean) Phone.get(enemy(1), "finished"));
    Phone.waitFor("the hero takes over again", 10000, () -> HeroTest.hero("mode") == 2);

    HeroTest.placeHero(8, 690, 832);                            // area 8: the boss's hall
    Phone.waitFor("boss", 5000, () -> enemy(0) != null);
    assertEquals("ScriptPlayer", enemy(0).getClass().getSimpleName());
    Phone.waitFor("boss walks", 30000, () -> enemy(0, "mode") == 103);
    Phone.waitFor("boss on its floor", 5000, () -> enemy(0, "y") == 832); // it starts at 810
    Phone.waitFor("boss attacks", 60000, () -> enemy(0, "mode") == 107 || enemy(0, "mode") == 109);
    HeroTest.set(game, "itemSlot", 3);
    shootAt(40);
    assertEquals(35, enemy(0, "hp"));                           // a shot takes 5 of its 40
    shootAt(5);
    Phone.waitFor("boss gone", 10000, () -> (Boolean) Phone.get(enemy(0), "finished"));
  }
}
