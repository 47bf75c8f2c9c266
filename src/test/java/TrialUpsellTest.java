/*
 * Boots from jad/upsell.jad and checks that the menu carries the extra entry texts[89] in second
 * place. It watches that entry's blink counter advance, then chooses the entry and expects the
 * MIDlet to end after handing on exactly one URL.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialUpsellTest {
    /** jad/upsell.jad: the blinking extra entry hands its URL to the platform and ends the MIDlet. */
    @Test
    public void upsellEntryBlinksAndHandsItsUrlToThePlatform() throws Exception {
        MainCanvas canvas = Emu.boot("jad/upsell.jad");
        Emu.firstStartToMenu(canvas, false);
        String[] t = MainCanvas.texts;
        assertArrayEquals(new String[] {t[8], t[89], t[14], t[9], t[10], t[11], t[7]}, Emu.options(canvas));
        // The two waits together see textBlinkTick go from below 7 to 7 or more, so the counter is
        // proven to advance while the menu shows.
        Emu.waitFor(() -> Emu.num(canvas, "textBlinkTick") < 7);
        Emu.waitFor(() -> Emu.num(canvas, "textBlinkTick") >= 7);
        Emu.choose(canvas, t[89]);
        Emu.waitFor(() -> Emu.destroyed);
        assertEquals("[http://localhost/more-games]", Emu.requests.toString());
    }
}
