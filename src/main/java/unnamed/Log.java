package unnamed;

/**
 * The debug print. Every form prints to the console while AppConfig.DEBUG is set.
 */
public class Log {

    public static void log(String message) {
        if (AppConfig.DEBUG) {
            System.out.println(message);
        }
    }

    public static void log(String tag, String message) {
        if (AppConfig.DEBUG) {
            System.out.println(tag + " " + message);
        }
    }

    public static void log(String tag, int value) {
        if (AppConfig.DEBUG) {
            System.out.println(tag + " " + value);
        }
    }
}
