/*
 * Plays one MIDI track at a time from a resource. play() closes any current player, then creates
 * and prefetches a new one at the stored volume and records its track and repeat count. release()
 * then starts it. stop() closes the player and resets currentTrack to -1.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private GameScreen canvas;
    Player player;
    int currentTrack = -1;
    // Replays left; -1 loops forever.
    int repeats;
    int volume;
    // Resource of each track; 9 is the menu music.
    final String[] trackIds = new String[10];

    SoundPlayer(GameScreen canvas) {
        this.canvas = canvas;
        trackIds[9] = "/sound/9.mid";
    }

    // Prepares the track; run starts it through release().
    boolean play(int track, String id, boolean loop) {
        // Closing first keeps at most one player open.
        stop();
        try {
            player = Manager.createPlayer(canvas.getClass().getResourceAsStream(id), "audio/midi");
            // Prefetching here leaves release() only the start.
            player.prefetch();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            currentTrack = track;
            repeats = loop ? -1 : 1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure currentTrack stays at the -1 set by stop().
            player = null;
            return false;
        }
    }

    void release() {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        currentTrack = -1;
    }
}
