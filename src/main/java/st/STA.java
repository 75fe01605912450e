package st;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DrawUtil;
import unnamed.Log;

/**
 * The MIDlet, the program's start. startApp sets midlet and shows the one DrawUtil canvas, which
 * runs the game; pauseApp pauses it like hiding the canvas does.
 */
public class STA extends MIDlet {

    public static MIDlet midlet;
    private DrawUtil canvas;

    protected void startApp() {
        midlet = this;
        if (this.canvas == null) {
            this.canvas = new DrawUtil();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        DrawUtil.stopSound();
    }

    /**
     * Hands url to the platform (a browser or portal; failures are logged and ignored), then
     * quits when quitAfter is set.
     */
    public static void openUrl(String url, boolean quitAfter) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            Log.log("openUrl err", e.toString());
        }
        if (quitAfter) {
            midlet.notifyDestroyed();
        }
    }
}
