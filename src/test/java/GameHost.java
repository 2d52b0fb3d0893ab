import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator inside this JVM, the way the phone starts it, and drives it
 * with key events delivered through the device's display, as a player's keys are.
 */
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, KEY_7 = 55, KEY_9 = 57;

    final MIDlet midlet;
    final GameCanvas canvas;
    private final Thread gameThread;

    private GameHost(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        Field field = midlet.getClass().getDeclaredField("canvas");
        field.setAccessible(true);
        this.canvas = (GameCanvas) field.get(midlet);
        Thread found = null;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    found = e.getKey();
                }
            }
        }
        this.gameThread = found;
    }

    /** Starts MicroEmulator (headless, in-memory record store) with the MIDlet Main. */
    static GameHost launch() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        return new GameHost(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and waits through the intro for the main menu. */
    static GameHost start() throws Exception {
        GameHost host = launch();
        host.await("the main menu", () -> host.i("screenState") == 1);
        return host;
    }

    /** From the main menu, "开始游戏": stage 1 from its start. */
    void newGame() {
        toMainMenu();
        menuTo(b("hasSave") ? 1 : 0);
        key(SELECT);
        await("stage 1", () -> i("screenState") == 3 && i("stageNo") == 0);
    }

    /**
     * Plays stage (1-8) from the cell (col, row), through the game's own restart at a checkpoint:
     * from the main menu, with that cell as the checkpoint reached.
     */
    void startAt(int stage, int col, int row) {
        toMainMenu();
        set("stageNo", (byte) (stage - 1));
        set("savedCol", (byte) col);
        set("savedRow", (byte) row);
        set("resumeFlag", true);
        set("screenState", (byte) 2);
        await("the stage", () -> i("screenState") == 3 && b("gameRunning"));
    }

    /** Back to the main menu the player's way: the in-game menu's "返回主菜单". */
    void toMainMenu() {
        await("a screen with a menu", () -> i("screenState") == 1 || i("screenState") == 3 && i("playerState") != 9
                && i("playerState") != 19);
        if (i("screenState") == 3) {
            awaitIdle();
            key(SOFT_LEFT);
            key(UP);
            key(SELECT);
        }
        await("the main menu", () -> i("screenState") == 1);
    }

    /** Walks (one tap a half cell) until the hero stands at column col, offset subX. */
    void walkTo(int col, int subX) {
        for (int taps = 0; i("playerCol") != col || i("subX") != subX; taps++) {
            if (taps > 80 || i("screenState") != 3) {
                throw new AssertionError("could not walk to " + col + "+" + subX + ", at " + cell());
            }
            tap(i("playerCol") * 16 + i("subX") < col * 16 + subX ? RIGHT : LEFT);
        }
    }

    /** Writes the save as the game does: record 1 of the store "action", the stage index. */
    static void save(int stageIndex) throws Exception {
        RecordStore store = RecordStore.openRecordStore("action", true);
        byte[] data = {(byte) stageIndex};
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, 1);
        }
        store.setRecord(1, data, 0, 1);
        store.closeRecordStore();
    }

    /** Record 1 of the store "action", or -1 when there is none. */
    static int savedStage() throws Exception {
        RecordStore store = RecordStore.openRecordStore("action", true);
        int stage = store.getNumRecords() == 0 ? -1 : store.getRecord(1)[0];
        store.closeRecordStore();
        return stage;
    }

    /** The player's way to a saved stage: back at the main menu, "继续游戏". */
    void continueGame() {
        if (i("screenState") == 1) {
            newGame(); // the menu offers continue once it has looked at the store again
        }
        toMainMenu();
        menuTo(0);
        key(SELECT);
        await("the saved stage", () -> i("screenState") == 3);
    }

    /** Moves a menu's cursor down to entry n. */
    void menuTo(int n) {
        for (int presses = 0; i("menuCursor") != n; presses++) {
            if (presses > 5) {
                throw new AssertionError("no menu entry " + n);
            }
            key(DOWN);
        }
    }

    /**
     * What the phone shows: the canvas painted as the device paints it, while no game thread is
     * halfway through drawing a frame (they draw under the canvas's lock).
     */
    Image screen() {
        Image image = Image.createImage(176, 208);
        synchronized (canvas) {
            canvas.paint(image.getGraphics());
        }
        return image;
    }

    /** A pixel's colour, 0xRRGGBB. */
    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /** The hero's cell and offset in it, as "col,row+subX". */
    String cell() {
        return i("playerCol") + "," + i("playerRow") + "+" + i("subX");
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) {
        display().keyPressed(key);
        sync();
    }

    void release(int key) {
        display().keyReleased(key);
        sync();
    }

    /** Waits until the device's event thread has delivered every event queued so far. */
    void sync() {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            synchronized (done) {
                ran[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** A menu key: pressed and released. */
    void key(int key) {
        press(key);
        release(key);
    }

    /**
     * One move in play: the key is released as soon as the game thread has begun the action, so
     * that exactly one action plays, then waits until the game is ready for the next key. A flinch
     * (action 33) that the enemy thread started meanwhile takes no key, so the key is tapped again.
     */
    void tap(int key) {
        boolean flinched;
        do {
            awaitIdle();
            synchronized (canvas) {
                press(key);
                await("the game thread to take the key", this::playing);
                flinched = i("pendingAction") == 33;
                release(key);
            }
            awaitIdle();
        } while (flinched);
    }

    /**
     * True while the game thread plays an action: it waits for the canvas's lock to draw a frame
     * (held by tap), or sleeps while an elevator it called starts.
     */
    private boolean playing() {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(gameThread.getId(), 8);
        LockInfo lock = info.getLockInfo();
        if (info.getThreadState() == Thread.State.BLOCKED) {
            return lock != null && lock.getIdentityHashCode() == System.identityHashCode(canvas);
        }
        for (StackTraceElement frame : info.getStackTrace()) {
            if (info.getThreadState() == Thread.State.TIMED_WAITING && frame.getMethodName().equals("applyAction")) {
                return true;
            }
        }
        return false;
    }

    /** Holds a key down while the game plays actions until done is true. */
    void hold(int key, BooleanSupplier done) {
        awaitIdle();
        press(key);
        await("the held key's moves", done);
        release(key);
        awaitIdle();
    }

    /** Waits until no key is held or queued and no action plays (inputPhase is false while one does). */
    void awaitIdle() {
        await("the game to take input", () -> i("screenState") != 3
                || !b("holdingKey") && !b("keyReleasedFlag") && i("pendingKey") == -1 && b("inputPhase")
                && i("flinchRequest") != 33);
    }

    void await(String what, BooleanSupplier condition) {
        await(what, condition, 15000);
    }

    void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; " + state());
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The game's state, for a failure's message. */
    String state() {
        StringBuilder text = new StringBuilder("screen " + i("screenState") + ", hero " + cell() + " state "
                + i("playerState") + ", key held " + b("holdingKey") + " released " + b("keyReleasedFlag") + " queued "
                + i("pendingKey") + " inputPhase " + b("inputPhase") + ", game thread " + gameThread.getState() + " at");
        for (StackTraceElement frame : gameThread.getStackTrace()) {
            text.append(' ').append(frame.getMethodName());
        }
        return text.toString();
    }

    Object get(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    /** Element n of a byte or int array field. */
    int at(String name, int n) {
        Object array = get(name);
        return array instanceof byte[] ? ((byte[]) array)[n] : ((int[]) array)[n];
    }
}
