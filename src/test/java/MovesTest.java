/*
 * Checks the hero's moves in stage 1, each test placing the hero with startAt at a chosen cell and
 * driving single actions with tap or a run with hold. Positions are read from cell() as
 * "col,row+subX", where a cell is 16 pixels wide and a walk tap moves half a cell. playerState
 * names the pose: 1 crouched, 2 standing, 3 hanging from the bar, 4 holding a ledge, 5 climbing, 6
 * hidden, 10 running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero's moves in stage 1, keys in through the canvas as the phone delivers them. */
public class MovesTest {
    static GameHost h;

    @BeforeClass
    public static void startPhone() throws Exception {
        h = GameHost.start();
    }

    @Test
    public void walkRunStopAndTurn() {
        h.startAt(1, 9, 9);
        h.tap(GameHost.RIGHT);
        assertEquals("a press walks half a cell", "9,9+8", h.cell());
        h.hold(GameHost.RIGHT, () -> h.i("playerState") == 10);
        assertEquals("released, the run stops", 2, h.i("playerState"));
        // Position in pixels is column times 16 plus subX; from 9,9+8 that is 152, so the run must
        // reach at least 176, three half-cell steps on.
        int x = h.i("playerCol") * 16 + h.i("subX");
        assertTrue("the run covers a cell a step", x >= 9 * 16 + 8 + 24);
        // The first press against the hero's facing only turns him; the position is unchanged
        // until the second press moves him 8 pixels back.
        h.tap(GameHost.LEFT);
        assertEquals("the other way turns first", 0, h.i("facingDir"));
        assertEquals(x, h.i("playerCol") * 16 + h.i("subX"));
        h.tap(GameHost.LEFT);
        assertEquals(x - 8, h.i("playerCol") * 16 + h.i("subX"));
    }

    @Test
    public void crouchCrawlAndStandUpOnlyWhereThereIsRoom() {
        h.startAt(1, 2, 11);
        // From 2,11+0 the first tap reaches 2,11+8 and the second is refused by the low roof
        // ahead.
        h.tap(GameHost.RIGHT);
        h.tap(GameHost.RIGHT);
        assertEquals("the low roof stops a standing hero", "2,11+8", h.cell());
        h.tap(GameHost.DOWN);
        assertEquals(1, h.i("playerState"));
        // walkTo taps left or right by comparing pixel positions, so while crouched each tap is a
        // crawl step that keeps state 1.
        h.walkTo(3, 8);
        assertEquals("crawling", 1, h.i("playerState"));
        h.tap(GameHost.UP);
        assertEquals("no standing up under the roof", 1, h.i("playerState"));
        // Column 5 is clear of the roof, so here the same up press stands the hero.
        h.walkTo(5, 0);
        h.tap(GameHost.UP);
        assertEquals(2, h.i("playerState"));
    }

    @Test
    public void climbTheLadderUpAndDown() {
        h.startAt(1, 48, 11);
        h.tap(GameHost.UP);
        assertEquals(5, h.i("playerState"));
        // The state check ends the loop if the climb stops early; the cell check below then
        // reports where.
        while (h.i("playerRow") > 4 && h.i("playerState") == 5) {
            h.tap(GameHost.UP);
        }
        assertEquals("on the ladder's top", "48,4+0", h.cell());
        assertEquals(2, h.i("playerState"));
        // From the ladder's top the first down crouches and the second, from that crouch, starts
        // the climb down.
        h.tap(GameHost.DOWN);
        h.tap(GameHost.DOWN);
        assertEquals("climbing down from a crouch", 5, h.i("playerState"));
        while (h.i("playerState") == 5) {
            h.tap(GameHost.DOWN);
        }
        assertEquals("48,11+0", h.cell());
        assertEquals(2, h.i("playerState"));
    }

    @Test
    public void hangFromTheBarMoveAlongAndDrop() {
        h.startAt(1, 14, 9);
        h.tap(GameHost.UP);
        assertEquals("up under the bar", "14,8+0", h.cell());
        assertEquals(3, h.i("playerState"));
        h.tap(GameHost.DOWN);
        assertEquals("14,9+0", h.cell());
        h.walkTo(13, 0);
        // From 13,0 a right tap reaches 13,8, facing right, and from there up reaches diagonally
        // to the bar at 14,8.
        h.tap(GameHost.RIGHT);
        h.tap(GameHost.UP);
        assertEquals("reaching diagonally", "14,8+0", h.cell());
        // Two half-cell taps move one whole column along the bar.
        h.tap(GameHost.RIGHT);
        h.tap(GameHost.RIGHT);
        assertEquals("along the bar", "15,8+0", h.cell());
        assertEquals(3, h.i("playerState"));
        h.tap(GameHost.DOWN);
        assertEquals("dropped into the pit", "15,11+0", h.cell());
        assertEquals(2, h.i("playerState"));
        // The drop from row 8 to row 11, three rows, costs no life.
        assertEquals(3, h.i("life"));
    }

    @Test
    public void grabALedgeStepUpAndHopAtAHighWall() {
        h.startAt(1, 8, 11);
        h.tap(GameHost.UP);
        assertEquals("holding the ledge", 4, h.i("playerState"));
        // From the ledge the climb ends one column on and two rows up, 8,11 to 9,9.
        h.tap(GameHost.UP);
        assertEquals("on top of it", "9,9+0", h.cell());
        h.startAt(1, 5, 11);
        h.tap(GameHost.UP);
        assertEquals("stepped up onto the block", "6,10+0", h.cell());
        h.startAt(1, 1, 11);
        // After the left tap the hero stays on 1,11+0, and up plays action 5 there instead of a
        // climb.
        h.tap(GameHost.LEFT);
        h.tap(GameHost.UP);
        assertEquals("a hop", 5, h.i("pendingAction"));
        assertEquals("1,11+0", h.cell());
    }

    @Test
    public void jumpAGapToLandVaultOrCatchALedge() {
        h.startAt(1, 24, 9);
        // Each start column sits before a different gap, so the same single up tap gives a
        // landing, a vault over two cells or a catch of the higher ledge.
        h.tap(GameHost.UP);
        assertEquals("landed across one gap", "26,9+0", h.cell());
        h.startAt(1, 30, 9);
        h.tap(GameHost.UP);
        assertEquals("vaulted across two", "33,9+0", h.cell());
        h.startAt(1, 37, 9);
        h.tap(GameHost.UP);
        assertEquals("caught the higher ledge", 4, h.i("playerState"));
        assertEquals("39,9+8", h.cell());
    }

    /** Against the left wall: the jump drops back down, in left-facing frames only. */
    @Test
    public void jumpThenDropFacingLeft() {
        h.startAt(1, 2, 11);
        h.tap(GameHost.LEFT);
        h.tap(GameHost.UP);
        assertEquals(8, h.i("pendingAction"));
        assertEquals("1,11+0", h.cell());
        // frameIds holds frameCount valid entries; each must be 67 or more, and the failure
        // message names a lower id as a right-facing frame.
        byte[] frames = (byte[]) h.get("frameIds");
        for (int n = 0; n < h.i("frameCount"); n++) {
            assertTrue("frame " + n + " is " + frames[n] + ", a right-facing one", frames[n] >= 67);
        }
    }

    @Test
    public void dropOffAnEdgeAndAFallOfFourRowsCostsALife() {
        h.startAt(1, 44, 8);
        // The first tap walks to 44,8+8 and the second steps off the edge, landing on row 11.
        h.tap(GameHost.RIGHT);
        h.tap(GameHost.RIGHT);
        assertEquals("three rows down", "45,11+0", h.cell());
        assertEquals(3, h.i("life"));
        // The elevator has not been called, so the shaft beside the control at 62,4 is open;
        // falling from row 4 to row 11 costs one life.
        h.startAt(1, 62, 4);
        h.tap(GameHost.RIGHT);
        h.tap(GameHost.RIGHT);                                 // into the empty elevator shaft
        assertEquals("seven rows down", 2, h.i("life"));
    }

    @Test
    public void hideAndLeave() {
        h.startAt(1, 65, 11);
        // Up at 65,11 hides the hero, and down brings him out on the same cell.
        h.tap(GameHost.UP);
        assertEquals(6, h.i("playerState"));
        h.tap(GameHost.DOWN);
        assertEquals(2, h.i("playerState"));
        assertEquals("65,11+0", h.cell());
    }
}
