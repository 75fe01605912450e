package unnamed;

/**
 * The load thread's body: one GameMain.runLoadStep, then stopLoadThread. Only stopLoadThread
 * marks loading done, so it runs in a finally: modes 2 and 3 pass exceptions through, and
 * without it the loading would wait forever.
 */
public class ShutdownTask implements Runnable {

    private GameMain game;

    public ShutdownTask(GameMain game) {
        this.game = game;
    }

    public void run() {
        try {
            this.game.runLoadStep();
        } finally {
            GameMain.stopLoadThread();
        }
    }
}
