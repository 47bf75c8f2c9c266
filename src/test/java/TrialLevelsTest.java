import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A trial build limited by levels (jad/trial-levels.jad); the cases run in name order on one start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialLevelsTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emu.boot("jad/trial-levels.jad");
        Emu.firstStartToMenu(canvas, false);
    }

    @Test
    public void a_menuShowsBuyAndPlayTrialWhoseInfoPageGivesTheLevels() throws Exception {
        assertEquals("Trial version: 2 events available.", Emu.trialInfoPage(canvas));
    }

    @Test
    public void b_onlyDiscusHurdlesAndTheFirstCharacterOfTheDemoSheetStart() throws Exception {
        int[] pixel = new int[1];
        ((Image) Emu.get(Emu.get(canvas, "charactersSprite"), "image")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xD7CCC8, pixel[0] & 0xFFFFFF);
        Emu.key(canvas, Emu.RIGHT_SOFT);
        Emu.waitForScreen(canvas, 13);
        for (int slot = 0; slot < 5; slot++) {
            if (slot == 0 || slot == 3) {
                Emu.key(canvas, Emu.FIRE);
                Emu.waitForScreen(canvas, 15);
                Emu.key(canvas, Emu.RIGHT);
                Emu.key(canvas, Emu.FIRE);
                Emu.key(canvas, Emu.RIGHT_SOFT);
                assertTrue(Emu.showing(canvas, 15));
                Emu.key(canvas, Emu.LEFT);
                Emu.key(canvas, Emu.LEFT_SOFT);
                Emu.waitForScreen(canvas, 13);
            } else {
                Emu.key(canvas, Emu.FIRE);
                Emu.key(canvas, Emu.RIGHT_SOFT);
                assertTrue(Emu.showing(canvas, 13));
            }
            Emu.key(canvas, Emu.DOWN);
        }
    }

    @Test
    public void c_anEndedEventShowsTheTrialOverPageInsteadOfTheResult() throws Exception {
        Emu.key(canvas, Emu.FIRE);
        Emu.waitForScreen(canvas, 15);
        Emu.key(canvas, Emu.FIRE);
        Emu.waitForScreen(canvas, 11);
        Emu.key(canvas, Emu.FIRE);
        Emu.waitForScreen(canvas, 5);
        for (long end = System.currentTimeMillis() + 120000L; !Emu.showing(canvas, 8) && System.currentTimeMillis() < end; ) {
            Emu.key(canvas, Emu.FIRE);
            Emu.sleep(150);
        }
        assertEquals(MainCanvas.texts[93], Emu.get(canvas, "headerText"));
    }

    @Test
    public void d_buyHandsTheDemoUrlToThePlatformAndEnds() throws Exception {
        Emu.key(canvas, Emu.LEFT_SOFT);
        Emu.waitFor(() -> Emu.showing(canvas, 3));
        Emu.choose(canvas, MainCanvas.texts[99]);
        Emu.waitFor(() -> Emu.destroyed);
        assertEquals("[http://localhost/buy]", Emu.requests.toString());
    }
}
