import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    /** The phone starts the MIDlet: the intro shows its pictures, then the main menu comes up. */
    @Test
    public void introThenMainMenu() throws Exception {
        GameHost host = GameHost.launch();
        boolean[] sawIntro = new boolean[1];
        host.await("the main menu", () -> {
            // the intro's first picture, /monternet.png, is drawn at (28, 48)
            sawIntro[0] |= GameHost.rgb(host.screen(), 60, 80) == 0x285ac8;
            return host.i("screenState") == 1;
        });
        assertTrue("the intro was shown", sawIntro[0]);
        assertEquals(0, host.i("menuCursor"));
        assertTrue("the title picture is loaded", ((Image[]) host.get("menuIcons"))[2] != null);
    }
}
