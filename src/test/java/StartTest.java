import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksForTheLanguageWithTheEnglishStrings() throws Exception {
        MainCanvas canvas = Emu.boot(null);
        Emu.waitForScreen(canvas, 3);
        assertEquals("English", Emu.options(canvas)[0]);
        assertEquals(6, Emu.options(canvas).length);
        assertEquals("Language", MainCanvas.texts[57]);
        assertTrue(Emu.showing(canvas, 9));
    }
}
