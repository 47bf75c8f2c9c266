import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, options, help, about, high-score tables, exit and saved settings, driven by keys. */
public class MenuTest {
    private static final String[] MAIN_MENU = {"Play", "High Scores", "Options", "Help", "About", "Exit"};
    private static MainCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        Emu.bootWith("MIDlet-Version: 2.5.1\n");
    }

    /** A first start on an empty store, up to the main menu. */
    private static void freshStart(boolean sound) throws Exception {
        Emu.full = false;
        Emu.clearStore();
        canvas = Emu.restart();
        Emu.firstStartToMenu(canvas, sound);
    }

    @Test
    public void firstStartAsksLanguageThenSoundAndALaterStartKeepsTheLanguage() throws Exception {
        Emu.clearStore();
        canvas = Emu.restart();
        Emu.waitForScreen(canvas, 3);
        assertArrayEquals(new String[] {"English", "Français", "Deutsch", "Italiano", "Español", "Русский"}, Emu.options(canvas));
        Emu.choose(canvas, "Deutsch");
        Emu.waitFor(() -> "Ton?".equals(MainCanvas.texts[18]));
        assertArrayEquals(new String[] {"An", "Aus"}, Emu.options(canvas));
        Emu.choose(canvas, "Aus");
        Emu.skipSplashes(canvas);
        assertEquals("Spielen", Emu.options(canvas)[0]);

        canvas = Emu.restart();
        Emu.waitFor(() -> Emu.showing(canvas, 4));
        assertFalse(Emu.showing(canvas, 3));
        Emu.skipSplashes(canvas);
        assertEquals("Spielen", Emu.options(canvas)[0]);
        assertFalse((Boolean) Emu.get(canvas, "soundEnabled"));
    }

    @Test
    public void mainMenuMovesChoosesAndGoesBack() throws Exception {
        freshStart(false);
        assertArrayEquals("no trial or upsell entries without their JAD properties", MAIN_MENU, Emu.options(canvas));
        Emu.key(canvas, Emu.DOWN);
        assertEquals(1, Emu.num(canvas, "selectedOption"));
        Emu.key(canvas, Emu.UP);
        Emu.key(canvas, Emu.UP);
        assertEquals(5, Emu.num(canvas, "selectedOption"));
        Emu.key(canvas, Emu.UP);
        Emu.key(canvas, Emu.UP);
        Emu.key(canvas, Emu.UP);
        Emu.key(canvas, Emu.RIGHT_SOFT);
        Emu.waitFor(() -> "Sound: Off".equals(Emu.options(canvas)[0]));
        Emu.key(canvas, Emu.LEFT_SOFT);
        Emu.waitFor(() -> Emu.options(canvas).length == MAIN_MENU.length);
        assertArrayEquals(MAIN_MENU, Emu.options(canvas));
    }

    @Test
    public void soundAndVibrationToggleTakeEffectAndAreRestored() throws Exception {
        freshStart(true);
        MidiPlayer music = canvas.soundPlayer;
        Emu.waitFor(() -> Emu.get(music, "player") != null);
        Emu.choose(canvas, "Options");
        Emu.choose(canvas, "Sound: On");
        Emu.waitFor(() -> "Sound: Off".equals(Emu.options(canvas)[0]));
        assertNull("sound off stops the music", Emu.get(music, "player"));
        Emu.choose(canvas, "Vibration: On");
        Emu.waitFor(() -> "Vibration: Off".equals(Emu.options(canvas)[1]));
        Emu.key(canvas, Emu.LEFT_SOFT);
        Emu.waitForScreen(canvas, 14);

        canvas = Emu.restart();
        Emu.skipSplashes(canvas);
        Emu.choose(canvas, "Options");
        Emu.waitFor(() -> Emu.options(canvas).length == 4);
        assertEquals("Sound: Off", Emu.options(canvas)[0]);
        assertEquals("Vibration: Off", Emu.options(canvas)[1]);
    }

    @Test
    public void aShortSettingsRecordKeepsTheDefaults() throws Exception {
        Emu.clearStore();
        RecordStore store = RecordStore.openRecordStore("sog", true);
        store.addRecord(new byte[] {4}, 0, 1);
        store.closeRecordStore();
        canvas = Emu.restart();
        Emu.skipSplashes(canvas);
        assertEquals("Gioca", Emu.options(canvas)[0]);
        assertTrue((Boolean) Emu.get(canvas, "soundEnabled"));
        assertTrue((Boolean) Emu.get(canvas, "vibrationEnabled"));
    }

    @Test
    public void switchingTheLanguageReloadsEveryText() throws Exception {
        freshStart(false);
        Emu.choose(canvas, "Options");
        Emu.choose(canvas, "Language");
        Emu.choose(canvas, "Español");
        Emu.waitFor(() -> "Idioma".equals(Emu.options(canvas)[2]));
        assertEquals("Jugar", MainCanvas.texts[8]);
        assertEquals(MainCanvas.texts[19] + MainCanvas.texts[5], Emu.options(canvas)[0]);
        Emu.key(canvas, Emu.LEFT_SOFT);
        Emu.waitFor(() -> "Jugar".equals(Emu.options(canvas)[0]));
    }

    @Test
    public void resetHighScoresAsksFirstThenEmptiesTheTables() throws Exception {
        freshStart(false);
        int[] scores = Emu.get(canvas, "slotHighScores");
        scores[4] = 2 << 24 | 700;
        Emu.choose(canvas, "Options");
        Emu.choose(canvas, "Reset Scores");
        Emu.waitFor(() -> MainCanvas.texts[48].equals(Emu.get(canvas, "headerText")));
        Emu.choose(canvas, "No");
        Emu.waitFor(() -> Emu.options(canvas).length == 4);
        assertEquals(2 << 24 | 700, scores[4]);
        Emu.choose(canvas, "Reset Scores");
        Emu.waitFor(() -> MainCanvas.texts[48].equals(Emu.get(canvas, "headerText")));
        Emu.choose(canvas, "Yes");
        Emu.waitFor(() -> Emu.options(canvas).length == 4);
        for (int i = 0; i < scores.length; i++) {
            assertEquals(15 << 24, scores[i]);
        }
        RecordStore store = RecordStore.openRecordStore("sog", false);
        assertEquals(15, store.getRecord(2)[16]);
        store.closeRecordStore();
    }

    @Test
    public void helpPagesScrollWithinTheirLimits() throws Exception {
        freshStart(false);
        Emu.choose(canvas, "Help");
        assertArrayEquals(new String[] {"Discus", "Sprint", "Long Jump", "Hurdles", "Javelin", "Controls", "Scoring"}, Emu.options(canvas));
        Emu.choose(canvas, "Long Jump");
        Emu.waitForScreen(canvas, 8);
        assertEquals(MainCanvas.texts[74], Emu.get(canvas, "headerText"));
        Emu.key(canvas, Emu.UP);
        assertEquals(50, Emu.num(canvas, "scrollY"));
        int last = 50;
        for (int i = 0; i < 30; i++) {
            Emu.key(canvas, Emu.DOWN);
            int now = Emu.num(canvas, "scrollY");
            if (now == last) break;
            last = now;
        }
        assertTrue("the page scrolled", last < 50);
        assertEquals(Emu.num(canvas, "scrollMin"), last);
        Emu.key(canvas, Emu.UP);
        assertTrue(Emu.num(canvas, "scrollY") > last);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        freshStart(false);
        Emu.choose(canvas, "About");
        Emu.waitForScreen(canvas, 8);
        String about = Emu.get(canvas, "headerText");
        assertTrue(about, about.contains("2.5.1"));
        assertFalse(about.contains("@"));
    }

    @Test
    public void highScoresShowOneTablePerEvent() throws Exception {
        freshStart(false);
        Emu.choose(canvas, "High Scores");
        assertArrayEquals(new String[] {"Discus", "Sprint", "Long Jump", "Hurdles", "Javelin"}, Emu.options(canvas));
        Emu.choose(canvas, "Long Jump");
        Emu.waitFor(() -> Emu.showing(canvas, 10) && (short) canvas.pendingScreens[1] == 2);
        Emu.key(canvas, Emu.RIGHT);
        Emu.waitFor(() -> Emu.showing(canvas, 10) && (short) canvas.pendingScreens[1] == 3);
        Emu.key(canvas, Emu.LEFT_SOFT);
        Emu.waitFor(() -> Emu.options(canvas).length == 5);
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        freshStart(false);
        Emu.choose(canvas, "Exit");
        Emu.waitFor(() -> MainCanvas.texts[0].equals(Emu.get(canvas, "headerText")));
        Emu.choose(canvas, "No");
        Emu.waitFor(() -> Emu.options(canvas).length == MAIN_MENU.length);
        assertFalse(Emu.destroyed);
        Emu.choose(canvas, "Exit");
        Emu.waitFor(() -> MainCanvas.texts[0].equals(Emu.get(canvas, "headerText")));
        Emu.choose(canvas, "Yes");
        Emu.waitFor(() -> Emu.destroyed);
    }

    @Test
    public void aFullStoreShowsItsDialogOnceAndItsChoicesWork() throws Exception {
        freshStart(false);
        Emu.full = true;
        Emu.choose(canvas, "Options");
        Emu.choose(canvas, "Sound: Off");
        Emu.key(canvas, Emu.LEFT_SOFT);
        Emu.waitFor(() -> MainCanvas.texts[88].equals(Emu.get(canvas, "headerText")));
        Emu.choose(canvas, "Continue");
        Emu.waitFor(() -> Emu.options(canvas).length == MAIN_MENU.length);
        Emu.choose(canvas, "Options");
        Emu.key(canvas, Emu.LEFT_SOFT);
        Emu.waitFor(() -> Emu.options(canvas).length == MAIN_MENU.length);
        Emu.sleep(300);
        assertFalse("shown once", MainCanvas.texts[88].equals(Emu.get(canvas, "headerText")));

        canvas = Emu.restart();
        Emu.skipSplashes(canvas);
        Emu.choose(canvas, "Options");
        Emu.key(canvas, Emu.LEFT_SOFT);
        Emu.waitFor(() -> MainCanvas.texts[88].equals(Emu.get(canvas, "headerText")));
        Emu.choose(canvas, "Exit");
        Emu.waitFor(() -> Emu.destroyed);
    }

    @Test
    public void screenQueueEntriesAreAddedFoundAndRemovedByType() {
        int[] queue = new int[3];
        MainCanvas.addEntry(queue, 5, 7);
        MainCanvas.addEntry(queue, 6, -1);
        assertEquals(MainCanvas.packEntry(5, 7), queue[0]);
        assertEquals(0xFFFF, queue[1] & 0xFFFF);
        assertTrue(MainCanvas.hasEntryType(queue, 6));
        assertTrue(MainCanvas.removeEntry(queue, 5));
        assertFalse(MainCanvas.hasEntryType(queue, 5));
        assertFalse(MainCanvas.removeEntry(queue, 5));
        MainCanvas.addEntry(queue, 8, 0);
        assertEquals(8, queue[0] >> 16);
    }
}
