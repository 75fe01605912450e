package unnamed;

/**
 * The game's flag values, indices 1..60. init allocates them all 0; loadSaveState then restores
 * [53] and [55] from the records.
 */
public class Flags {

    public static int[] values;

    public static void init() {
        values = new int[64];
    }
}
