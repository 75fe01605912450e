package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen 176 x 220 canvas and the frame loop. Each frame latches the key pressed since
 * the last frame into pressedKey, applies a pending scene change and paints the scene through
 * GameMain.paintScene into an off-screen image, which paint then shows. 268435455 means no key.
 * While paused (the canvas was hidden while active) only the paused page is drawn, and the left
 * soft key goes on. Also holds the shared drawing helpers, the sound calls and the save records.
 */
public class DrawUtil extends Canvas implements Runnable {

    public static Graphics graphics;
    public static Font font;
    public static int lineHeight;
    /**
     * The key pressed this frame, seen in exactly one frame; 268435455 means none.
     */
    public static int pressedKey = 268435455;
    /**
     * The key held down now; 268435455 means none.
     */
    public static int heldKey = 268435455;
    /**
     * 0 or 100; 0 means muted.
     */
    public static int volume = 0;

    private static Random rand = new Random();
    private static boolean active = true;
    private static boolean paused = false;
    private static SoundPlayer music;
    private static SoundPlayer effect;
    /**
     * One save: int slots addressed as base + index (and byte records by address), kept in memory
     * and written to the record store only by commitRecords. A slot never written reads 0.
     */
    private static int[] records;
    private static final int RECORD_SLOTS = 1280;
    private static final String RECORD_STORE = "save";

    private GameMain game;
    private Image buffer;
    private int latchedKey = 268435455;

    public DrawUtil() {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // GameMain lays text out in 18-px lines (dialogs, computeScrollRange).
        lineHeight = 18;
        this.buffer = Image.createImage(176, 220);
        loadRecords();
        this.game = new GameMain(this);
        // Nothing else requests a first scene; 9 is the loading bar.
        GameMain.requestScene(9);
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            synchronized (this) {
                pressedKey = this.latchedKey;
                this.latchedKey = 268435455;
            }
            graphics = this.buffer.getGraphics();
            graphics.setFont(font);
            try {
                if (paused) {
                    if (pressedKey == -6) {
                        paused = false;
                    }
                    GameMain.drawPausedMenu();
                } else {
                    this.game.applySceneChange();
                    this.game.paintScene(graphics);
                }
            } catch (Exception e) {
                Log.log("frame err", e.toString());
                e.printStackTrace();
            }
            pressedKey = 268435455;
            repaint();
            serviceRepaints();
            long wait = 80 - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                // The emulator interrupts the MIDlet's threads when it is destroyed.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            this.latchedKey = keyCode;
        }
        heldKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        if (heldKey == keyCode) {
            heldKey = 268435455;
        }
    }

    /**
     * Public so that STA.pauseApp can pause the same way. Nothing pauses while inactive (an SMS
     * prompt or the browser is in front).
     */
    public void hideNotify() {
        if (active) {
            paused = true;
            stopSound();
        }
    }

    public static void setActive(boolean on) {
        active = on;
    }

    // ---- drawing --------------------------------------------------------------------------

    public static void fillScreen(int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Draws the w x h cut at (srcX, srcY) of the image with its top-left at (x, y). The cut is
     * clamped to the image first.
     */
    public static void drawClipped(Image image, int x, int y, int srcX, int srcY, int w, int h) {
        if (srcX < 0) {
            x -= srcX;
            w += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            y -= srcY;
            h += srcY;
            srcY = 0;
        }
        if (srcX + w > image.getWidth()) {
            w = image.getWidth() - srcX;
        }
        if (srcY + h > image.getHeight()) {
            h = image.getHeight() - srcY;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the whole image with its top-left at (x, y), transformed by a Sprite.TRANS_* value.
     */
    public static void drawFlipped(Image image, int x, int y, int transform) {
        SpriteDraw.drawImage(image, x, y, transform);
    }

    /**
     * Draws the image mirrored left to right, placed by the anchor.
     */
    public static void drawMirrored(Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, anchorX(x, image.getWidth(), anchor), anchorY(y, image.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the image placed by the anchor. Missing horizontal or vertical bits count as LEFT or
     * TOP, so anchor 2 is VCENTER | LEFT.
     */
    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, anchorX(x, image.getWidth(), anchor), anchorY(y, image.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    private static int anchorX(int x, int width, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width >> 1);
        }
        return x;
    }

    private static int anchorY(int y, int height, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        return y;
    }

    // ---- cursors and numbers ----------------------------------------------------------------

    /**
     * One step forward in 0..n-1: clamped at n-1, or wrapped to 0 when wrap is set.
     */
    public static int nextIndex(int index, int n, boolean wrap) {
        if (index + 1 < n) {
            return index + 1;
        }
        return wrap ? 0 : n - 1;
    }

    /**
     * One step back in 0..n-1: clamped at 0, or wrapped to n-1 when wrap is set.
     */
    public static int prevIndex(int index, int n, boolean wrap) {
        if (index - 1 >= 0) {
            return index - 1;
        }
        return wrap ? n - 1 : 0;
    }

    /**
     * A random number from a to b, both included.
     */
    public static int random(int a, int b) {
        return a + (rand.nextInt() >>> 1) % (b - a + 1);
    }

    // ---- sound ------------------------------------------------------------------------------

    /**
     * Players are created when first played, so nothing is prepared here.
     */
    public static void prepareSounds() {
    }

    /**
     * Loops the player until stopSound; nothing plays at volume 0.
     */
    public static void playMusic(SoundPlayer player) {
        if (volume == 0) {
            return;
        }
        if (music != null) {
            music.stop();
        }
        music = player;
        music.play(-1);
    }

    /**
     * Plays the player once; nothing plays at volume 0.
     */
    public static void playSound(SoundPlayer player) {
        if (volume == 0) {
            return;
        }
        if (effect != null && effect != player) {
            effect.stop();
        }
        effect = player;
        effect.play(1);
    }

    public static void stopSound() {
        if (music != null) {
            music.stop();
            music = null;
        }
        if (effect != null) {
            effect.stop();
            effect = null;
        }
    }

    // ---- records ----------------------------------------------------------------------------

    private static void loadRecords() {
        records = new int[RECORD_SLOTS];
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < RECORD_SLOTS; i++) {
                    records[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.log("read records err", e.toString());
        }
    }

    public static int readRecord(int base, int index) {
        return records[base + index];
    }

    public static void writeRecord(int value, int base, int index) {
        records[base + index] = value;
    }

    public static int readByteRecord(int address) {
        return records[address];
    }

    public static void writeByteRecord(byte value, int address) {
        records[address] = value;
    }

    /**
     * Writes every slot to the record store as one record.
     */
    public static void commitRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < RECORD_SLOTS; i++) {
                out.writeInt(records[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Log.log("write records err", e.toString());
        }
    }
}
