/*
 * Plays stage starts, clears, saves and restarts through one GameHost shared by the class. Tests
 * that need a later stage write record 1 of the store "action" with GameHost.save and enter it by
 * continueGame, the player's way; the record holds a stage index, so 3 is stage 4 and 7 is stage
 * 8, the last. Restarts are watched as screenState going to 2, the stage title, then back to 3 for
 * play, after which the stage, the hero's cell and the three lives show where play resumed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {
    static GameHost h;

    @BeforeClass
    public static void startPhone() throws Exception {
        h = GameHost.start();
    }

    @Test
    public void newGameShowsTheTitleThenStageOneWithTheHud() {
        h.toMainMenu();
        // With a save, continue is entry 0 and new game moves to 1.
        h.menuTo(h.b("hasSave") ? 1 : 0);
        h.key(GameHost.SELECT);
        boolean[] title = new boolean[1];
        // The title shows only while screenState is 2, so each poll in that window paints the
        // screen and scans a 28 by 12 box at mid-screen for white.
        h.await("stage 1", () -> {
            if (h.i("screenState") == 2) {
                // "第1关", in white, mid-screen
                Image shown = h.screen();
                for (int x = 74; x < 102; x++) {
                    for (int y = 98; y < 110; y++) {
                        title[0] |= GameHost.rgb(shown, x, y) == 0xffffff;
                    }
                }
            }
            return h.i("screenState") == 3;
        });
        assertTrue("the stage title was shown", title[0]);
        assertEquals(0, h.i("stageNo"));
        assertEquals("2,11+0", h.cell());
        assertEquals(3, h.i("life"));
        Image shown = h.screen();
        // The HUD is drawn over the scene: (25, 2) falls on the life bar and (168, 8) on the alert
        // icon, grey while no alert is raised.
        assertEquals("life bar", 0xed135a, GameHost.rgb(shown, 25, 2));
        assertEquals("alert icon", 0x787878, GameHost.rgb(shown, 168, 8));
    }

    /** Stage 1 from its start to its goal, meeting each of its elements on the way. */
    @Test
    public void stageOneIsPlayedThroughAndStageTwoIsSaved() throws Exception {
        // newGame picks new game whether or not a save exists, so the route below always begins at
        // stage 1's start, 2,11+0.
        h.newGame();
        h.tap(GameHost.DOWN);                                  // under the low roof: crawl
        h.walkTo(5, 0);
        h.tap(GameHost.UP);                                    // stand
        h.tap(GameHost.UP);                                    // step up onto the block
        h.walkTo(6, 8);
        h.tap(GameHost.RIGHT);                                 // drop
        h.walkTo(8, 0);
        h.tap(GameHost.UP);                                    // grab the ledge
        h.tap(GameHost.UP);                                    // and climb
        h.walkTo(13, 0);
        h.tap(GameHost.UP);                                    // reach for the bar
        // While hanging, each right tap moves half a cell along the bar; column 20 is where the
        // route lets go.
        while (h.i("playerCol") < 20) {
            h.tap(GameHost.RIGHT);
        }
        h.tap(GameHost.DOWN);                                  // drop from it
        h.walkTo(24, 0);
        h.tap(GameHost.UP);                                    // jump the gap
        h.walkTo(30, 0);
        h.tap(GameHost.UP);                                    // jump the wide gap
        h.walkTo(37, 0);
        h.tap(GameHost.UP);                                    // jump to the ledge
        h.tap(GameHost.UP);
        h.walkTo(44, 8);
        h.tap(GameHost.RIGHT);                                 // drop
        h.walkTo(48, 0);
        while (h.i("playerRow") > 4) {
            h.tap(GameHost.UP);                                // climb the ladder
        }
        h.tap(GameHost.KEY_5);                                 // choke the guard
        h.walkTo(49, 8);
        h.tap(GameHost.UP);
        h.walkTo(50, 8);
        h.tap(GameHost.RIGHT);
        h.walkTo(55, 0);
        h.tap(GameHost.UP);                                    // hide from the turrets
        // Turret 1 is index 0 of turretFacing; the hero stays hidden until it faces 0 before
        // leaving cover.
        h.await("turret 1 to turn away", () -> ((byte[]) h.get("turretFacing"))[0] == 0, 20000);
        h.tap(GameHost.DOWN);
        h.walkTo(56, 8);
        h.tap(GameHost.UP);
        h.walkTo(57, 8);
        h.tap(GameHost.RIGHT);
        h.walkTo(60, 8);
        h.tap(GameHost.UP);
        h.walkTo(61, 8);
        h.tap(GameHost.RIGHT);                                 // onto the elevator control
        h.tap(GameHost.KEY_5);                                 // call the elevator
        // platformMoving turns false once the called elevator has stopped at the top of its track,
        // level with the control, so stepping right boards it.
        h.await("the elevator", () -> !h.b("platformMoving"));
        h.walkTo(62, 8);
        h.tap(GameHost.RIGHT);                                 // step on and ride down
        assertEquals("63,11+0", h.cell());
        h.walkTo(65, 0);
        h.tap(GameHost.UP);                                    // hide from the patrol
        // The patrol is enemy index 1 and walks to the right of the hiding place, so facing 1
        // turns its back on the hero and the shot below hits from behind.
        h.await("the patrol to turn away", () -> ((byte[]) h.get("enemyFacing"))[1] == 1, 20000);
        h.tap(GameHost.DOWN);
        h.tap(GameHost.KEY_5);                                 // shoot it in the back
        // The route goes on only once no alert is raised, so the walk past the patrol's range is
        // not met by fire.
        h.await("the alert to lapse", () -> !h.b("enemyAlerted"), 20000);
        h.walkTo(76, 0);
        h.tap(GameHost.KEY_9);
        h.tap(GameHost.KEY_5);                                 // set off the mines
        h.walkTo(83, 0);
        h.tap(GameHost.KEY_5);                                 // choke the guard
        h.walkTo(92, 0);                                       // the goal
        // Reaching the goal at column 92 loads the next stage, and the save written then holds
        // index 1, the stage to resume at.
        h.await("stage 2", () -> h.i("screenState") == 3 && h.i("stageNo") == 1);
        assertEquals(1, GameHost.savedStage());
    }

    @Test
    public void continueStartsTheSavedStage() throws Exception {
        GameHost.save(3);
        h.continueGame();
        assertEquals(3, h.i("stageNo"));
        // Stage 4 starts at 2,10+0, a row above stage 1's start.
        assertEquals("2,10+0", h.cell());
    }

    @Test
    public void clearingTheLastStageCongratulatesAndReturnsToTheMenu() throws Exception {
        GameHost.save(7);
        h.continueGame();
        assertEquals(7, h.i("stageNo"));
        // Holding right without a release keeps the hero running to the goal; a white pixel at (2,
        // 2) while still in play marks the congratulation screen.
        h.press(GameHost.RIGHT);                               // run to the goal
        h.await("恭喜！！ on white", () -> h.i("screenState") == 3 && GameHost.rgb(h.screen(), 2, 2) == 0xffffff);
        h.release(GameHost.RIGHT);
        h.await("the main menu", () -> h.i("screenState") == 1);
        // The store still holds 7 and continue is still offered, so continuing would start the
        // last stage again.
        assertTrue("continue is offered", h.b("hasSave"));
        assertEquals("no save is written after the last stage", 7, GameHost.savedStage());
    }

    @Test
    public void steppingOnAMineRestartsTheStageAtItsStart() throws Exception {
        GameHost.save(5);
        h.continueGame();
        // walkTo ends once the hero stands on 9,0; the restart that the mine sets off is watched
        // by the waits below.
        h.walkTo(9, 0);                                        // stage 6's mine
        h.await("the restart", () -> h.i("screenState") == 2);
        h.await("play again", () -> h.i("screenState") == 3);
        assertEquals(5, h.i("stageNo"));
        assertEquals("2,10+0", h.cell());
        assertEquals(3, h.i("life"));
    }

    @Test
    public void losingAllLivesRestartsWithThreeLives() {
        h.startAt(1, 56, 4);                                   // in a turret's beam, a life a tick
        // life is read on every poll because the restart sets it back to 3; least keeps the lowest
        // value seen.
        int[] least = {3};
        h.await("the restart", () -> {
            least[0] = Math.min(least[0], h.i("life"));
            return h.i("screenState") == 2;
        }, 10000);
        assertTrue("all lives lost", least[0] <= 0);
        h.await("play again", () -> h.i("screenState") == 3);
        assertEquals(3, h.i("life"));
        // startAt made 56,4 the checkpoint reached, so the restart puts the hero back in the beam.
        assertEquals("56,4+0", h.cell());
    }

    @Test
    public void aDeathRestartsAtTheLastCheckpointReached() {
        h.startAt(1, 73, 11);
        // Walking from 73 to 75 passes the checkpoint, so the restart comes back here rather than
        // to startAt's 73,11.
        h.walkTo(75, 0);                                       // the checkpoint before the mines
        h.tap(GameHost.UP);                                    // a jump that lands on a mine
        h.await("the restart", () -> h.i("screenState") == 2);
        h.await("play again", () -> h.i("screenState") == 3);
        assertEquals("75,11+0", h.cell());
        assertEquals(3, h.i("life"));
    }
}
