/*
 * Runs the game as a MIDlet that shows one GameCanvas, built with the MIDlet itself, whenever
 * started; exit clears the display before telling the platform it is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private GameCanvas canvas = new GameCanvas(this);
    private boolean firstRun = true;

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public void pauseApp() {
    }

    public void startApp() {
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);

        if (firstRun) {
            firstRun = false;
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
