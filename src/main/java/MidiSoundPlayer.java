/*
 * Plays short MIDI clips through the MIDP media API, with one player at a time. loadSounds reads
 * each named clip into memory, indexed by its position in the name table, and must run before
 * playTrack. playTrack builds a player from those bytes and hands it to a new thread, whose run
 * method prepares and starts it. The static playingIndex records which track that start succeeded
 * for, so a repeated request for the same track restarts the existing player instead of building
 * another.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiSoundPlayer implements Runnable, PlayerListener {

    private byte[][] soundData;
    private int currentIndex = -1;
    private Player player;

    /**
     * Static, so every instance shares it. A value of -1 means no start has been confirmed since
     * the last new player.
     */
    private static int playingIndex = -1;

    /**
     * A name's position in this table is the track id passed to playTrack, and soundData uses the
     * same indexes.
     */
    private static String[]	soundNames = {	"Title", 
            "SND_RING_COLLECTED", 
            "SND_POINT_TALLY", 
            "SND_YOU_ADVANCE__WIN_MEDAL", 
            "SND_YOU_FAILED_TO_ADVANCE__FAILED_TO_MEDAL", 
            "SND_DISC_SELECT_GREEN", 
            "SND_1_2_3_GO", 
            "SND_LAP_SIGNAL_FLASHES"};
    
    private static int[]	volumes = {0, 10, 10, 10, 10, 10, 10, 10};
    
    public MidiSoundPlayer() {
    }
    
    final void loadSounds() {
        soundData = new byte[soundNames.length][];        
        for (int i = soundNames.length; --i >= 0;) {
            // Null or empty names leave their slot null, which playTrack treats as a track with
            // nothing to play.
            if (soundNames[i] != null && soundNames[i].length() != 0) {
                soundData[i] = ResourceUtils.readResourceBytes((new StringBuffer()).append(soundNames[i]).append(".mid").toString());
            }
        }
    }
    
    public final synchronized void playTrack(int trackId) {
        if (trackId < 0) {
            return;
        }
        
        // The same track is already confirmed started, so it is restarted in place only if it has
        // stopped, and no second player is created.
        if (playingIndex == trackId && player != null) {
            if (player.getState() != Player.STARTED) {
                try {
                    player.stop();
                    player.start();
                } catch (Exception ex) {
                }
            }
            return;
        }
        
        if (trackId < 0 || soundData[trackId] == null) {
            return;
        }
        
        try {
            if (player != null) {
                // A clip that is still playing wins, and the new request is dropped rather than
                // interrupting it.
                if (player.getState() == Player.STARTED) {
                    return;
                }
                player.close();
                player = null;
            }
            
            currentIndex = trackId;
            // Cleared so the same-track shortcut above is not taken until run confirms that this
            // new player started.
            playingIndex = -1;
            
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[trackId]), "audio/midi");
            // Preparing and starting happen on this thread, so the caller returns without waiting
            // for playback to begin.
            new Thread(this).start();
        } catch (Exception ex) {
        }
    }
    
    public final synchronized void stopPlayback() {
        try {
            currentIndex = -1;
            if (player != null) {
                closePlayer(player);
                player = null;
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Takes the same steps as stopPlayback: it forgets the current track and closes the player,
     * leaving playingIndex unchanged.
     */
    public final synchronized void releasePlayer() {
        try {
            currentIndex = -1;
            if (player != null) {
                closePlayer(player);
                player = null;
            }
        } catch (Exception ex) {
        }
    }
    
    private static void closePlayer(Player pl) {
        if (pl != null) {
            try {
                // Stop and close are tried separately, so a failing stop still lets close run.
                pl.stop();
            } catch (Throwable ex) {
            }
            try {
                pl.close();
            } catch (Throwable ex) {
            }
        }
    }
    
    public final void run() {
        // The caller may close or replace the field meanwhile, so this thread keeps its own player.
        Player player = this.player;
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    try {
                        player.stop();
                    } catch (Exception ex) {
                    }
                    // Yields in a loop until the stop takes effect, before starting again below.
                    while (player.getState() == Player.STARTED) {
                        Thread.yield();
                    }
                } else if (player.getState() != Player.PREFETCHED) {
                    try {
                        player.realize();
                    } catch (Exception ex) {
                    }
                    try {
                        player.prefetch();
                    } catch (Exception ex) {
                    }
                }
    
                player.addPlayerListener(this);
                player.start();
                // Reached only if start() returned without throwing; counted only while this
                // player is still the current one.
                synchronized (this) {
                    if (player == this.player) {
                        playingIndex = currentIndex;
                    }
                }
            } catch (Exception ex) {
            }
        }
        
    }

    /**
     * Player events are ignored, so registering this listener does not change playback.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
    }
    
    
}
