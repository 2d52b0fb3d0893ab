/*
 * Drives the menus through one GameHost shared by every test in the class, so each test first
 * brings the game to a known screen with toMainMenu, open, startAt or newGame. Screens are told
 * apart by screenState: 1 main menu, 3 play, 4 in-game menu, 5 settings, 6 help. Pixels come from
 * GameHost.screen, which paints the canvas under its lock. Sound is checked by whether
 * SoundPlayer's data field holds a clip after a shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, settings, help and the in-game menu, keys in as the phone delivers them. */
public class MenuTest {
    static GameHost h;

    @BeforeClass
    public static void startPhone() throws Exception {
        h = GameHost.start();
    }

    /**
     * Colour as 0xRRGGBB; each call paints the whole canvas again into a new image.
     */
    static int shown(int x, int y) {
        return GameHost.rgb(h.screen(), x, y);
    }

    static SoundPlayer sound() {
        return (SoundPlayer) h.get("soundPlayer");
    }

    /** From the main menu, the entry "设置" or "帮助" (n = 2, 3 with continue offered). */
    static void open(int entry) {
        h.toMainMenu();
        // With a save, continue is entry 0 and pushes the rest down by one, so settings is 2 and
        // help 3; without a save they are 1 and 2.
        h.menuTo(h.b("hasSave") ? entry : entry - 1);
        h.key(GameHost.SELECT);
    }

    @Test
    public void theMainMenuWrapsAndOffersContinueOnlyWithASave() throws Exception {
        h.toMainMenu();
        // Holds only while nothing has been written to this JVM's record store; the save below
        // makes every later main menu offer continue.
        assertFalse("no save yet", h.b("hasSave"));
        h.menuTo(3);                                           // 开始游戏 设置 帮助 退出
        // Four entries without a save, so one press down from entry 3 wraps to 0.
        h.key(GameHost.DOWN);
        assertEquals("wrapped to the top", 0, h.i("menuCursor"));
        h.key(GameHost.UP);
        assertEquals("and to the bottom", 3, h.i("menuCursor"));
        // Stage index 1 is stage 2, which the stageNo check after continueGame expects.
        GameHost.save(1);
        h.continueGame();                                      // 继续游戏 开始游戏 设置 帮助 退出
        assertEquals(1, h.i("stageNo"));
        h.toMainMenu();
        // With continue offered there are five entries, so the wrap now happens from entry 4.
        h.menuTo(4);
        h.key(GameHost.DOWN);
        assertEquals(0, h.i("menuCursor"));
    }

    @Test
    public void soundOffHandsNoClipToTheSoundAndReturnGoesBackWhereItCameFrom() {
        open(2);
        assertEquals(5, h.i("screenState"));
        // Settings opens with its cursor on the sound toggle, so this select turns the sound off.
        h.key(GameHost.SELECT);
        assertFalse("关", sound().getEnabled());
        h.key(GameHost.DOWN);
        h.key(GameHost.SELECT);                                // 返回
        assertEquals("back to the main menu", 1, h.i("screenState"));
        h.startAt(1, 20, 9);
        // Clears any clip left from earlier play, so a non-null value afterwards can only come
        // from this shot.
        sound().data = null;
        h.tap(GameHost.KEY_5);
        assertNull("no clip with the sound off", sound().data);
        h.key(GameHost.SOFT_LEFT);
        h.menuTo(1);
        h.key(GameHost.SELECT);                                // 设置 from the in-game menu
        // Settings opened from play also starts on the toggle; this select turns the sound back
        // on.
        h.key(GameHost.SELECT);
        assertTrue("开", sound().getEnabled());
        h.key(GameHost.DOWN);
        h.key(GameHost.SELECT);
        assertEquals("back to the in-game menu", 4, h.i("screenState"));
        h.menuTo(0);
        h.key(GameHost.SELECT);                                // 继续游戏
        h.tap(GameHost.KEY_5);
        assertNotNull("the gun clip", sound().data);
    }

    @Test
    public void helpTurnsItsFivePagesAndTheRightSoftKeyReturns() {
        open(3);
        assertEquals(6, h.i("screenState"));
        int arrow = 0xc4df9b;
        // Help opens on page 0, so nothing is drawn in the arrow's colour at the up arrow's spot.
        assertTrue("no up arrow on the first page", shown(88, 31) != arrow);
        assertEquals("a down arrow", arrow, shown(88, 189));
        // Unlike the main menu, the pages do not wrap: up on page 0 stays on 0.
        h.key(GameHost.UP);
        assertEquals(0, h.i("menuCursor"));
        h.key(GameHost.DOWN);
        assertEquals("the second page shows the elevator control", 0x00c8c8, shown(75, 127));
        // Six presses down from page 0 in all would pass the end, yet the cursor stops at 4, the
        // last of the five pages.
        for (int n = 0; n < 5; n++) {
            h.key(GameHost.DOWN);
        }
        assertEquals("the last page", 4, h.i("menuCursor"));
        assertEquals(arrow, shown(88, 31));
        assertTrue("no down arrow on the last page", shown(88, 189) != arrow);
        h.key(GameHost.SOFT_RIGHT);
        assertEquals(1, h.i("screenState"));
    }

    @Test
    public void theLeftSoftKeyPausesPlayUnderTheInGameMenu() {
        h.newGame();
        h.key(GameHost.SOFT_LEFT);
        assertEquals(4, h.i("screenState"));
        assertFalse("the enemies stop", h.b("gameRunning"));
        // Pixel (38, 180) lies inside cell 2,11, where stage 1 puts the hero, at offset (6, 4); it
        // keeps its colour under the menu.
        assertEquals("the scene stays behind the menu", 0x1e78ff, shown(2 * 16 + 6, 11 * 16 + 4));
        h.menuTo(2);
        h.key(GameHost.SELECT);                                // 帮助
        assertEquals(6, h.i("screenState"));
        assertEquals("over the scene", 0x1e78ff, shown(2 * 16 + 6, 11 * 16 + 4));
        h.key(GameHost.SOFT_RIGHT);
        assertEquals("back to the in-game menu", 4, h.i("screenState"));
        h.menuTo(0);
        h.key(GameHost.SELECT);                                // 继续游戏
        assertEquals(3, h.i("screenState"));
        assertTrue(h.b("gameRunning"));
        h.tap(GameHost.RIGHT);
        // One tap from the start cell 2,11+0 walks half a cell, 8 pixels, so play resumed where it
        // paused.
        assertEquals("play goes on", "2,11+8", h.cell());
        // Another displayable taking the screen, as a call would, hides the canvas; the game moves
        // to the in-game menu on its own.
        Display.getDisplay(h.midlet).setCurrent(new Form("call"));
        h.await("the pause", () -> h.i("screenState") == 4);
        assertFalse(h.b("gameRunning"));
        Display.getDisplay(h.midlet).setCurrent(h.canvas);
        h.menuTo(3);
        h.key(GameHost.SELECT);                                // 返回主菜单
        assertEquals(1, h.i("screenState"));
        // The same hide and show at the main menu; each sync waits until the device has delivered
        // the change before the check.
        Display.getDisplay(h.midlet).setCurrent(new Form("call"));
        h.sync();
        Display.getDisplay(h.midlet).setCurrent(h.canvas);
        h.sync();
        assertEquals("a call takes no menu entry", 1, h.i("screenState"));
    }
}
