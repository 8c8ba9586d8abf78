package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI tune at a time through MMAPI. The volume (0 to 100) and the mute flag are kept
 * here, so they hold even when no tune is loaded or no sound device plays; a tune that cannot
 * load or play is reported, not thrown.
 */
public final class SoundPlayer {

    private static Player player;
    private static int loopCount = 1;
    private static int volume = 100;
    private static boolean muted;

    /** Loads the tune at path, replacing the current one; null only unloads. */
    public static void load(String path) {
        if (player != null) {
            player.close();
            player = null;
        }
        if (path == null) {
            return;
        }
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            applyVolume();
        }
        catch (Throwable ex) {
            player = null;
            GameContext.getInstance().reportError(ex, new StringBuffer("SoundPlayer.load(").append(path).append(")").toString(), 1);
        }
    }

    public static void play() {
        if (player == null) {
            return;
        }
        try {
            player.start();
        }
        catch (Throwable ex) {
            GameContext.getInstance().reportError(ex, "SoundPlayer.play()", 1);
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        }
        catch (Throwable ex) {
            GameContext.getInstance().reportError(ex, "SoundPlayer.stop()", 1);
        }
    }

    /** Applies to the tunes loaded after this call; -1 loops for ever. */
    public static void setLoopCount(int count) {
        loopCount = count;
    }

    public static void setVolume(int level) {
        volume = Math.max(0, Math.min(100, level));
        applyVolume();
    }

    public static int getVolume() {
        return volume;
    }

    public static void setMuted(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public static boolean isMuted() {
        return muted;
    }

    private static void applyVolume() {
        VolumeControl control = player == null ? null : (VolumeControl)player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
            control.setMute(muted);
        }
    }
}
