/*
 * Boots the emulator once with a descriptor that enables a trial of 2 seconds and a purchase URL,
 * then brings it to the menu. The two cases share that one canvas, and NAME_ASCENDING keeps them
 * in order. Case a_ checks the trial info text. Case b_ then keys through to play, lets the time
 * run out and presses the buy key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A trial build limited by time (Glu-Demo-* and ms-demoDuration); the cases run in name order on one start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTimeTest {
    /**
     * Set once in start and never reset, so b_ begins from whatever state a_ leaves behind.
     */
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // The ms-demoDuration of 2 is what a_ expects to read back as "2 seconds".
        canvas = Emu.bootWith("Glu-Demo-Enabled: true\nGlu-Demo-Url: http://localhost/buy\nms-demoDuration: 2\n");
        Emu.firstStartToMenu(canvas, false);
    }

    @Test
    public void a_menuShowsBuyAndPlayTrialWhoseInfoPageGivesTheDuration() throws Exception {
        assertEquals("Trial version: 2 seconds of play.", Emu.trialInfoPage(canvas));
    }

    @Test
    public void b_usedUpTimeEndsTheEventOnTheTrialOverPageWhoseBuyKeyHandsOnTheUrl() throws Exception {
        Emu.key(canvas, Emu.RIGHT_SOFT);
        Emu.waitForScreen(canvas, 13);
        Emu.key(canvas, Emu.FIRE);
        Emu.waitForScreen(canvas, 15);
        Emu.key(canvas, Emu.FIRE);
        Emu.waitForScreen(canvas, 11);
        Emu.key(canvas, Emu.FIRE);
        Emu.waitForScreen(canvas, 5);
        // Polls until headerText holds texts[93] while screen 8 shows, which happens only once the
        // 2 seconds are used up.
        Emu.waitFor(() -> MainCanvas.texts[93].equals(Emu.get(canvas, "headerText")) && Emu.showing(canvas, 8));
        assertTrue(Emu.requests.isEmpty());
        Emu.key(canvas, Emu.RIGHT_SOFT);
        // Handing on the URL ends the MIDlet, so the request list is read only after destroyed is
        // set.
        Emu.waitFor(() -> Emu.destroyed);
        assertEquals("[http://localhost/buy]", Emu.requests.toString());
    }
}
