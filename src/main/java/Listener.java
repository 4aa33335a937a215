import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound manager: one MIDI player per sound, one sound playing at a time. Every failure of the
 * media API is ignored, so a device that cannot play still runs the game.
 */
public class Listener {
    private String[] files;
    private int[] starts;
    private int[] repeats;
    private Player[] players;
    private int loaded;
    private int current = -1;
    private boolean enabled;
    private boolean suspended;

    /** Remembers the sounds; the kinds are not used by this player. */
    void load(String[] files, int[] starts, int[] kinds, int[] repeats) {
        this.files = files;
        this.starts = starts;
        this.repeats = repeats;
        players = new Player[files.length];
        loaded = 0;
    }

    /** Prepares the next player and returns how many remain; a sound that fails stays silent. */
    int loadStep() {
        // loaded advances even when the player cannot be made, so the count that is returned
        // always reaches 0.
        int i = loaded++;
        try {
            // The sound files are looked up at the root of the class path.
            Player p = Manager.createPlayer(getClass().getResourceAsStream("/" + files[i]), "audio/midi");
            p.realize();
            p.prefetch();
            p.setLoopCount(repeats[i]);
            players[i] = p;
        } catch (Exception e) {
        }
        return files.length - loaded;
    }

    void play(int id, boolean b) {
        // Only one sound plays at a time, so the current one stops before another starts.
        stopAll();
        // current is set even while sound is off, so suspend and resume act on the last sound
        // asked for.
        current = id;
        suspended = false;
        if (enabled) {
            try {
                // MMAPI media time is in microseconds, so starts holds microsecond offsets.
                players[id].setMediaTime(starts[id]);
                players[id].start();
            } catch (Exception e) {
            }
        }
    }

    void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopAll();
        }
    }

    void stopAll() {
        try {
            // Before the first play, current is -1, and the failing index is ignored like any
            // other failure.
            players[current].stop();
        } catch (Exception e) {
        }
    }

    void reset() {
        stopAll();
        suspended = false;
    }

    void levelLoaded() {
        reset();
    }

    /** Stops the sound and remembers whether it was playing, for resume. */
    void suspend() {
        suspended = false;
        try {
            // This is read before stopping, so resume restarts only a sound that was really
            // playing.
            suspended = players[current].getState() == Player.STARTED;
            players[current].stop();
        } catch (Exception e) {
        }
    }

    /** Continues the sound that suspend stopped. */
    void resume() {
        if (suspended && enabled) {
            try {
                players[current].start();
            } catch (Exception e) {
            }
        }
        // This is cleared after every resume, so a second resume does nothing.
        suspended = false;
    }

    /** Per-frame tick: the players run by themselves, so there is nothing to do. */
    void update() {
    }
}
