import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The four events played from the main menu through MainCanvas's run loop, keys fed through the
 * emulator, and the rules their results rest on.
 */
public class EventsTest {
    private static MainCanvas c;
    private static int held;

    @BeforeClass
    public static void boot() throws Exception {
        c = Emu.boot(null);
        Emu.firstStartToMenu(c, false);
    }

    @Before
    public void toMainMenu() throws Exception {
        if (!Emu.showing(c, 3) || !Emu.options(c)[0].equals(MainCanvas.texts[8])) {
            c = Emu.restart();
            Emu.skipSplashes(c);
        }
    }

    @Test
    public void sprintIsPlayedToARankedScoreThatIsSaved() throws Exception {
        playsToASavedScoreAndTheNextRound("Sprint", 1);
    }

    @Test
    public void hurdlesArePlayedToARankedScoreThatIsSaved() throws Exception {
        playsToASavedScoreAndTheNextRound("Hurdles", 3);
    }

    @Test
    public void longJumpIsPlayedToARankedScoreThatIsSaved() throws Exception {
        playsToASavedScoreAndTheNextRound("Long Jump", 2);
    }

    @Test
    public void discusIsPlayedToARankedScoreThatIsSaved() throws Exception {
        playsToASavedScoreAndTheNextRound("Discus", 0);
    }

    @Test
    public void javelinIsPlayedToARankedScoreThatIsSaved() throws Exception {
        playsToASavedScoreAndTheNextRound("Javelin", 4);
    }

    /** Plays the event well with the first athlete; after a restart the score heads its table and the event is in its semi-final. */
    private static void playsToASavedScoreAndTheNextRound(String event, int slot) throws Exception {
        start(event);
        playWell();
        if (num("mode") < 2) {
            // a race grades each of its run markers, and its tally watched to the end comes to what skipping it gives
            assertEquals(Emu.<int[]>get(AthleticsScene.class, "runSpotPositions").length, num("spotsPassed"));
            assertEquals(num("maxBaseScore"), num("baseScore"));
        }
        int score = c.score;
        assertTrue(score > 0 && Emu.num(c, "selectedSlotRank") < 3);
        assertEquals(MainCanvas.texts[68], Emu.get(c, "headerText"));
        c = Emu.restart();
        Emu.skipSplashes(c);
        assertEquals(score, Emu.<int[]>get(c, "slotHighScores")[slot << 2]);
        Emu.choose(c, "Play");
        Emu.waitForScreen(c, 13);
        Emu.choose(c, event);
        Emu.waitForScreen(c, 15);
        Emu.key(c, Emu.FIRE);
        Emu.waitForScreen(c, 11);
        assertEquals(1, AthleticsScene.tier);
    }

    @Test
    public void runSpotsAreGradedByDistanceAndRunningPastTheBoardIsAFoul() throws Exception {
        start("Long Jump");
        Emu.key(c, Emu.FIRE);
        pressAt(4000 - 150);
        assertEquals(2, spotGrade());
        pressAt(8000 + 450);
        assertEquals(1, spotGrade());
        Emu.waitFor(() -> num("spotsPassed") == 3);
        assertEquals(0, spotGrade());
        Emu.waitFor(() -> num("phase") == 7 && num("fallFrame") >= 8);
        Emu.key(c, Emu.FIRE);
        assertEquals("XXXXX", AthleticsScene.attemptScores[0]);
    }

    @Test
    public void pausingOrHidingKeepsTheAttemptRunning() throws Exception {
        start("Javelin");
        Emu.key(c, Emu.FIRE);
        Emu.waitFor(() -> num("runnerX") > 8000);
        Emu.key(c, Emu.RIGHT_SOFT);
        resumesWhereItStopped();
        c.hideNotify();
        Emu.sleep(3200);
        c.showNotify();
        resumesWhereItStopped();
        quitToMainMenu();
    }

    @Test
    public void aHurdleJumpAfterAJavelinFlightKeepsItsForwardSpeed() throws Exception {
        start("Javelin");
        playUntil(() -> num("phase") == 3 && num("accelX") != 0);
        quitToMainMenu();
        hold(0);
        start("Hurdles");
        final int[] launch = {0};
        playUntil(() -> {
            if (num("phase") != 3) return launch[0] != 0;
            if (launch[0] == 0) launch[0] = num("velX");
            assertEquals(launch[0], num("velX"));
            return false;
        });
    }

    /** Pauses the running event and quits it, confirmed, to the main menu. */
    private static void quitToMainMenu() throws Exception {
        Emu.key(c, Emu.RIGHT_SOFT);
        waitForPauseMenu();
        Emu.choose(c, MainCanvas.texts[17]);
        Emu.waitFor(() -> Emu.options(c)[0].equals(MainCanvas.texts[1]));
        Emu.choose(c, MainCanvas.texts[1]);
        Emu.waitFor(() -> Emu.options(c)[0].equals(MainCanvas.texts[8]));
    }

    private static void resumesWhereItStopped() throws Exception {
        waitForPauseMenu();
        int x = num("runnerX");
        Emu.sleep(300);
        assertEquals(x, num("runnerX"));
        Emu.choose(c, MainCanvas.texts[13]);
        Emu.waitFor(() -> num("runnerX") > x);
        assertTrue(num("runnerX") < x + 2000 && num("attempt") == 0 && num("phase") == 0);
    }

    private static void waitForPauseMenu() throws Exception {
        Emu.waitFor(() -> Emu.showing(c, 3) && Emu.options(c)[0].equals(MainCanvas.texts[13]));
    }

    @Test
    public void aFirstGameThatDoesNotQualifyLeavesTheTableEmptyAfterARestart() throws Exception {
        Emu.clearStore();
        c = Emu.restart();
        Emu.firstStartToMenu(c, false);
        start("Hurdles");
        for (int i = 0; i < 2; i++) {
            Emu.key(c, Emu.FIRE);
            Emu.waitFor(() -> num("countdown") <= 3000);
            Emu.key(c, Emu.FIRE);
        }
        Emu.key(c, Emu.FIRE);
        Emu.waitForScreen(c, 18);
        assertEquals(MainCanvas.texts[71], Emu.get(c, "headerText"));
        c = Emu.restart();
        Emu.skipSplashes(c);
        for (int i = 0; i < 20; i++) {
            assertEquals(15 << 24, Emu.<int[]>get(c, "slotHighScores")[i]);
        }
    }

    @Test
    public void highScoresKeepEachAthletesBestInOrderAboveTheEmptyRows() throws Exception {
        Method record = MainCanvas.class.getDeclaredMethod("tryRecordScore", int.class);
        record.setAccessible(true);
        int[] rows = Emu.get(c, "slotHighScores");
        java.util.Arrays.fill(rows, 4, 8, 15 << 24);
        Emu.set(c, "selectedSlot", 1);
        int[][] plays = {{2, 500}, {1, 700}, {2, 400}, {2, 800}, {3, 600}};
        for (int[] play : plays) {
            AthleticsScene.character = play[0];
            assertEquals(play[1] != 400, record.invoke(c, play[1]));
        }
        AthleticsScene.character = 0;
        assertEquals(2 << 24 | 800, rows[4]);
        assertEquals(1 << 24 | 700, rows[5]);
        assertEquals(3 << 24 | 600, rows[6]);
        assertEquals(15 << 24, rows[7]);
    }

    /** From the main menu: the event, the first athlete, its targets, and the event's first frame. */
    private static void start(String event) throws Exception {
        Emu.choose(c, "Play");
        Emu.waitForScreen(c, 13);
        Emu.choose(c, event);
        Emu.waitForScreen(c, 15);
        Emu.key(c, Emu.FIRE);
        Emu.waitForScreen(c, 11);
        Emu.key(c, Emu.FIRE);
        Emu.waitForScreen(c, 5);
    }

    /**
     * Hits each run spot, takes off at each board, glides, bounces and boosts in the first attempt, fouls the
     * later ones at once, and goes on through each tally, up to the results page.
     */
    private static void playWell() throws Exception {
        playUntil(() -> Emu.showing(c, 18));
        hold(0);
    }

    /** Plays as playWell does until the check holds; a key held then stays held. */
    private static void playUntil(Emu.Check done) throws Exception {
        int[] markers = Emu.get(AthleticsScene.class, "runSpotPositions");
        int[] hurdles = Emu.get(AthleticsScene.class, "hurdlePositions");
        long end = System.currentTimeMillis() + 240000L;
        while (!done.ok()) {
            assertTrue(System.currentTimeMillis() < end);
            int mode = num("mode"), phase = num("phase"), landed = mode == 2 ? 5 : 4;
            int x = num("runnerX") + num("halfWidthScaled"), spot = num("spotsPassed");
            int spotX = mode < 2 ? (spot < markers.length ? markers[spot] : -1) : spot >= 0 && spot < 6 ? 4000 + 4000 * spot : -1;
            boolean first = num("attempt") == 0, running = mode < 2 ? phase == 2 : phase == 0 && is("started");
            hold(first && phase == (mode == 2 ? 2 : 3) && mode > 1 && num("energy") > 0 && !is("lowAltitude")
                    ? (mode == 4 ? Emu.UP : Emu.FIRE) : 0);
            if (mode < 2 ? phase == 0 && !is("countdownActive") || phase == 1 : mode == 3 ? phase == 0 : !is("started")) {
                Emu.key(c, Emu.FIRE);
            } else if (running && spotX >= 0 && Math.abs(x - spotX) < 150) {
                Emu.key(c, Emu.FIRE);
            } else if (first && running && num("spotType") == 3 && Math.abs(x - (mode == 1 ? hurdles[num("spotIndex")] - 2150 : 32000)) < 250) {
                Emu.key(c, Emu.UP);
            } else if (mode == 2 && phase == 3 && num("runnerY") > -200 && !is("jumpUsed") && num("jumpCount") < 3) {
                Emu.key(c, Emu.UP);
            } else if (first && mode == 3 && phase == 1 && !is("powerPending") && num("powerMeter") > num("maxPower") * 95 / 100) {
                Emu.key(c, Emu.FIRE);
            } else if (phase == landed || phase == landed + 1 && is("resultShown") || phase == (mode == 2 ? 7 : 6)) {
                Emu.key(c, Emu.FIRE);
            }
            Emu.sleep(2);
        }
    }

    private static void pressAt(int spotX) throws Exception {
        Emu.waitFor(() -> num("runnerX") + num("halfWidthScaled") >= spotX);
        int spot = num("spotsPassed");
        Emu.key(c, Emu.FIRE);
        Emu.waitFor(() -> num("spotsPassed") > spot);
    }

    private static int spotGrade() throws Exception {
        return Emu.<int[][]>get(AthleticsScene.class, "spotStates")[0][0];
    }

    private static int num(String name) throws Exception {
        return Emu.num(AthleticsScene.class, name);
    }

    private static boolean is(String name) throws Exception {
        return Emu.<Boolean>get(AthleticsScene.class, name);
    }

    private static void hold(int code) throws Exception {
        if (code != held) {
            if (held != 0) Emu.release(c, held);
            if (code != 0) Emu.press(c, code);
            held = code;
        }
    }
}
