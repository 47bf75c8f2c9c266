/*
 * Plays one MIDI track at a time from resource bytes preloaded by loadAll. play records the
 * request and calls run directly. run uses the track priorities to decide whether to replace the
 * current player, then builds, prefetches and starts a new one. currentTrack holds the pending
 * request and loadedTrack the track whose player started. The static playingTrack holds the last
 * track realized, or -1 after a request with no data.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable, PlayerListener {
    private byte[][] songData;
    private int currentTrack = -1;
    private int loadedTrack = -1;
    private Player player;
    /**
     * Index is the track id; a null or empty name gets no data, so play ignores that id.
     */
    private static String[] TRACK_NAMES = {
        "Title", null, "SND_POINT_TALLY", "SND_YOU_ADVANCE__WIN_MEDAL", "SND_YOU_FAILED_TO_ADVANCE__FAILED_TO_MEDAL",
        "SND_DISC_SELECT_GREEN", "SND_1_2_3_GO", "SND_LAP_SIGNAL_FLASHES"
    };
    
    /**
     * Priority per track id, compared in run: track 0 has 0 and every other track 10.
     */
    private static int[] TRACK_PRIORITIES = {
        0, 10, 10, 10, 10,
        10, 10, 10
    };
    
    private static int playingTrack = -1;

    /**
     * Must run before play or run, which index songData; each name loads from name + ".mid", and a
     * failed read leaves that slot null.
     */
    final void loadAll() {
        songData = new byte[TRACK_NAMES.length][];
        int i = TRACK_NAMES.length;
        while (true) {
            i--;
            if (i >= 0) {
                if (!(TRACK_NAMES[i] == null || TRACK_NAMES[i].length() == 0)) {
                    songData[i] = ResourceUtils.readResourceBytes(new StringBuffer().append(TRACK_NAMES[i]).append(".mid").toString());
                }
            } else {
                return;
            }
        }
    }

    public final void play(int id) {
        if (id < 0) {
            return;
        }
        // Asking again for the track that is already started does nothing, so it is not restarted.
        if (playingTrack == id && player != null && player.getState() == Player.STARTED) {
            return;
        }
        if (id == -1 || songData[id] == null) {
            playingTrack = -1;
            return;
        }
        currentTrack = id;
        run();
    }

    public final void stopPlayback() {
        try {
            currentTrack = -1;
            loadedTrack = -1;
            if (player != null) {
                closePlayer(player);
                player = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as stopPlayback: both clear the pending and loaded tracks and release the player,
     * leaving playingTrack unchanged.
     */
    public final void stopAndReset() {
        try {
            currentTrack = -1;
            loadedTrack = -1;
            if (player != null) {
                closePlayer(player);
                player = null;
            }
        } catch (Exception e) {
        }
    }

    private static void closePlayer(Player p) {
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable th) {
            }
            try {
                p.close();
            } catch (Throwable th2) {
            }
        }
    }

    public final void run() {
        if (currentTrack >= 0) {
            if (songData[currentTrack] != null) {
                // With no started track the bar is -1, so any track qualifies.
                int currentPriority = loadedTrack >= 0 ? TRACK_PRIORITIES[loadedTrack] : -1;
                // A new track replaces the player when none exists, when its priority is at least
                // the loaded one's, or when switching between track 0 and another track; with the
                // table as given, every request passes one of these tests.
                if (player == null || TRACK_PRIORITIES[currentTrack] >= currentPriority || ((loadedTrack == 0 && currentTrack > 0) || (loadedTrack > 0 && currentTrack == 0))) {
                    try {
                        boolean ok = true;
                        if (player != null) {
                            closePlayer(player);
                            ResourceUtils.sleep(50);
                            player = null;
                        }
                        try {
                            player = Manager.createPlayer(new ByteArrayInputStream(songData[currentTrack]), "audio/midi");
                            player.realize();
                            // playingTrack is set once realize succeeds, before prefetch and start
                            // are known to work.
                            playingTrack = currentTrack;
                        } catch (Exception e) {
                            ok = false;
                            player = null;
                        }
                        try {
                            // If createPlayer failed, player is null here, so this call throws and
                            // the catch ends the attempt.
                            player.prefetch();
                            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                            if (vc != null) {
                                vc.setLevel(50);
                            }
                        } catch (Exception e2) {
                            ok = false;
                            closePlayer(player);
                            player = null;
                        }
                        // Only a player that reached PREFETCHED is started; any other state drops
                        // it.
                        if (ok && player.getState() != Player.PREFETCHED) {
                            ok = false;
                            closePlayer(player);
                            player = null;
                        }
                        if (ok) {
                            player.addPlayerListener(this);
                            try {
                                player.start();
                            } catch (Exception e3) {
                                ok = false;
                                closePlayer(player);
                                player = null;
                            }
                            if (ok) {
                                // loadedTrack changes only after start succeeds, so a failed
                                // attempt keeps the previous value.
                                loadedTrack = currentTrack;
                            }
                        }
                    } catch (Exception e4) {
                    }
                }
            }
            // The request is cleared whatever the outcome, so another run does nothing until play
            // sets a track.
            currentTrack = -1;
        }
    }

    /**
     * Only endOfMedia acts, closing and dropping the current player so a later play of the same id
     * starts afresh; stopped, closed and all other events are ignored.
     */
    public final void playerUpdate(Player p, String event, Object data) {

        if (!event.equals("stopped")) {
            if (!event.equals("closed")) {

                if (event.equals("endOfMedia") && player != null) {

                    closePlayer(player);
                    player = null;
                }

                return;
            }
        }

    }
}
