/*
 * Selects main menu entry 3 with a press sent straight to the display and no release, then waits
 * until MIDletBridge holds no context for the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** "退出" ends the MIDlet: the phone destroys it. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHost h = GameHost.start();
        h.menuTo(3);
        MIDletBridge.getMIDletAccess(h.midlet).getDisplayAccess().keyPressed(GameHost.SELECT);
        h.await("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(h.midlet) == null);
    }
}
