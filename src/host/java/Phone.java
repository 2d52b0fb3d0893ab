import org.microemu.device.ui.EventDispatcher;

/**
 * The start command's launcher: MicroEmulator's window (org.microemu.app.Main) running the MIDlet
 * Main, with the emulator's paint rate capped at a phone's. The game paces its moves by
 * serviceRepaints, and an uncapped desktop paints a frame in about a millisecond, which would run
 * the hero across the screen in a key press.
 */
public class Phone {

    public static void main(String[] args) {
        EventDispatcher.maxFps = 20;
        org.microemu.app.Main.main(new String[] {"--appclassloader", "system", "Main"});
    }
}
