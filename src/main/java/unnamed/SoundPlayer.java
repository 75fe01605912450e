package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound, the resource "/" + name, played through MMAPI by DrawUtil.playMusic and playSound.
 * The player is created on first play and reused; a MIDI file (starting "MThd") is played as
 * audio/midi, anything else as audio/x-wav. Media errors are swallowed: a sound that
 * cannot play stays silent.
 */
public class SoundPlayer {

    private String path;
    private Player player;

    public SoundPlayer(String name) {
        this.path = "/" + name;
    }

    /**
     * Starts from the beginning; loopCount -1 loops until stop.
     */
    void play(int loopCount) {
        try {
            if (this.player == null) {
                InputStream in = getClass().getResourceAsStream(this.path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    out.write(chunk, 0, n);
                }
                in.close();
                byte[] data = out.toByteArray();
                boolean midi = data.length >= 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd';
                this.player = Manager.createPlayer(new ByteArrayInputStream(data), midi ? "audio/midi" : "audio/x-wav");
            } else {
                this.player.stop();
                this.player.setMediaTime(0);
            }
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (Exception e) {
            Log.log("sound err " + this.path, e.toString());
        }
    }

    void stop() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        } catch (Exception e) {
        }
    }
}
