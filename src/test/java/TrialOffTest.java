import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TrialOffTest {
    /** Without the trial and upsell properties the main menu has none of their entries. */
    @Test
    public void withoutThePropertiesTheMenuHasNoTrialOrUpsellEntries() throws Exception {
        MainCanvas canvas = Emu.boot(null);
        TrialTimeTest.toMenu(canvas);
        String[] t = MainCanvas.texts;
        assertArrayEquals(new String[] {t[8], t[14], t[9], t[10], t[11], t[7]}, Emu.options(canvas));
    }
}
