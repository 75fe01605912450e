package unnamed;

/**
 * Stand-in for the SMS billing SDK's direct sender. It sends nothing: send marks the result
 * pending (-1) and a moment later failed (0), never paid (1).
 */
public class SmsSender2 {

    public static int result = -1;

    public static void send(String to, String text) {
        result = -1;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                result = 0;
            }
        }).start();
    }
}
