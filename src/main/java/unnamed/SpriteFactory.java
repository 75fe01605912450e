package unnamed;

/**
 * Creates the heroes and enemies with their frame sheets. Sheet n is the group file "data" + n:
 * 0 and 1 for the heroes, 2 to 7 for the enemy kinds. A sheet is opened once and shared by every
 * sprite of its kind.
 */
public class SpriteFactory {
    private static GroupCache[] sheets = new GroupCache[8];

    private static GroupCache sheet(int n) {
        if (sheets[n] == null) {
            sheets[n] = new GroupCache("data" + n, 20);
        }
        return sheets[n];
    }

    /**
     * 0 gives the CharacterSprite, 1 the AnimatedSprite.
     */
    public static Actor createActor(int index) {
        Actor actor;
        if (index == 0) {
            actor = new CharacterSprite();
        } else {
            actor = new AnimatedSprite();
        }
        actor.sprite = sheet(index);
        return actor;
    }

    /**
     * Kind 5 is the ScriptPlayer boss; kinds 2, 3, 4, 6 and 7 are AltScriptPlayers.
     */
    public static Enemy create(int kind) {
        Enemy enemy;
        if (kind == 5) {
            enemy = new ScriptPlayer();
        } else {
            enemy = new AltScriptPlayer(kind);
        }
        enemy.sprite = sheet(kind);
        return enemy;
    }
}
