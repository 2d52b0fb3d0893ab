import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shots, enemies and hazards in stage 1, keys in through the canvas as the phone delivers them. */
public class CombatTest {
    static GameHost h;

    // stage 1's enemies, mines, elevator and turrets, in the order loadStage reads them
    static final int GUARD = 0, PATROL = 1, GUARD_1 = 2;
    static final int TURRET_1 = 0;

    @BeforeClass
    public static void startPhone() throws Exception {
        h = GameHost.start();
    }

    static int rgb(int x, int y) {
        return GameHost.rgb(h.screen(), x, y);
    }

    /** Waits for n more ticks of the enemy thread, counted by turret 1 while it is on screen. */
    static void turretTicks(int n) {
        for (int i = 0; i < n; i++) {
            int timer = h.at("turretTimer", TURRET_1);
            h.await("a tick", () -> h.at("turretTimer", TURRET_1) != timer, 5000);
        }
    }

    /** Waits for n more ticks of the enemy thread, counted by the alert's timer while no alert is raised. */
    static void quietTicks(int n) {
        for (int i = 0; i < n; i++) {
            int timer = h.i("alertTimer");
            h.await("a tick", () -> h.i("alertTimer") != timer, 5000);
        }
    }

    @Test
    public void aLevelShotKillsTheEnemyItReaches() {
        h.startAt(1, 67, 11);                                  // behind the patrol, its range in view
        h.tap(GameHost.KEY_5);
        assertEquals("level aim", 7, h.i("playerState"));
        assertNotNull("the gun clip", ((SoundPlayer) h.get("soundPlayer")).data);
        assertEquals("shot dead", 9, h.at("enemyState", PATROL));
        assertEquals("and down", 8, h.at("enemyFrame", PATROL));
    }

    @Test
    public void aimAtTheCornersChangeTheAngleAndShootAlongTheLine() {
        h.startAt(1, 80, 11);                                  // behind the kind-1 guard
        int[][] keys = {{GameHost.KEY_3, 12, 1, 70}, {GameHost.KEY_1, 11, 0, 70}, {GameHost.KEY_7, 13, 0, -90},
            {GameHost.KEY_9, 14, 1, -90}};
        for (int[] k : keys) {
            h.tap(k[0]);
            assertEquals("standing, key " + (char) k[0], k[1], h.i("playerState"));
            assertEquals(k[2], h.i("facingDir"));
            assertEquals(k[3], h.i("angle"));
        }
        h.tap(GameHost.LEFT);                                  // turning ends the aim
        h.tap(GameHost.DOWN);                                  // crouch
        for (int[] k : keys) {
            h.tap(k[0]);
            assertEquals("crouched, key " + (char) k[0], k[1] + 4, h.i("playerState"));
            assertEquals(k[2], h.i("facingDir"));
        }
        h.tap(GameHost.UP);
        assertEquals(-80, h.i("angle"));
        h.tap(GameHost.KEY_3);
        assertTrue("the aim line is drawn", h.b("hasLine"));
        assertEquals(0xff0000, rgb((h.i("bulletX") + h.i("bulletEndX")) / 2, (h.i("bulletY") + h.i("bulletEndY")) / 2));
        h.tap(GameHost.KEY_5);
        assertEquals("aimed high, the shot passes over the guard", 2, h.at("enemyState", GUARD_1));
        for (int n = 0; n < 7; n++) {
            h.tap(GameHost.DOWN);
        }
        assertEquals(0, h.i("angle"));
        h.tap(GameHost.KEY_5);
        assertEquals("aimed level, it hits", 9, h.at("enemyState", GUARD_1));
    }

    @Test
    public void chokeTheEnemyAhead() {
        h.startAt(1, 48, 11);
        while (h.i("playerRow") > 4) {
            h.tap(GameHost.UP);
        }
        h.tap(GameHost.KEY_5);                                 // the guard stands in the next cell
        assertEquals(9, h.at("enemyState", GUARD));
        assertEquals(8, h.at("enemyFrame", GUARD));
        assertEquals(-1, h.i("chokedEnemy"));
        assertEquals("48,4+0", h.cell());
    }

    /** Hidden at the foot of the elevator, the hero watches the patrol walk its range unseen. */
    @Test
    public void thePatrolWalksItsRangeAndDoesNotSeeAHiddenHero() {
        h.startAt(1, 65, 11);
        h.tap(GameHost.UP);
        int[] reach = {70, 70};
        h.await("the patrol to turn at its right end and walk back", () -> {
            int col = h.at("enemyCol", PATROL);
            reach[0] = Math.min(reach[0], col);
            reach[1] = Math.max(reach[1], col);
            return h.at("enemyFacing", PATROL) == 0 && col < reach[1];
        }, 20000);
        assertEquals("its right end", 72, reach[1]);
        assertTrue(reach[0] >= 68);
        quietTicks(2);
        assertFalse("facing the hidden hero, it sees nothing", h.b("enemyAlerted"));
        assertEquals(3, h.i("life"));
    }

    @Test
    public void aSeenHeroRaisesTheAlertIsShotAndTheAlertLapsesOnceHeHides() {
        h.startAt(1, 74, 11);                                  // in front of the patrol
        boolean[] blinked = new boolean[1];
        h.await("a hit", () -> {
            blinked[0] |= h.b("enemyAlerted") && rgb(168, 8) == 0xff2828;
            return h.i("life") < 3;
        }, 10000);
        assertTrue("the alert icon blinks", blinked[0]);
        h.await("the flinch", () -> h.i("pendingAction") == 33);
        h.walkTo(65, 0);
        h.tap(GameHost.UP);                                    // hide
        int timer = h.i("alertTimer");
        h.await("a shot fired before he hid to land", () -> h.i("alertTimer") != timer, 5000);
        int life = h.i("life");
        h.await("the alert to lapse", () -> !h.b("enemyAlerted"), 20000);
        assertEquals(life, h.i("life"));
    }

    @Test
    public void shootingAMineSetsOffTheRowAndTheWayIsClear() {
        h.startAt(1, 76, 11);
        h.tap(GameHost.KEY_9);
        h.tap(GameHost.KEY_5);
        for (int n = 0; n < 3; n++) {
            assertEquals("mine " + n, 9, h.at("mineState", n));
        }
        h.walkTo(80, 0);
        assertEquals(3, h.i("screenState"));
        assertEquals(2, h.i("playerState"));
    }

    @Test
    public void aTurretsBeamCostsALifeATickAndTheTurretTurns() {
        h.startAt(1, 56, 4);                                   // in turret 1's beam
        h.await("a hit", () -> h.i("life") < 3, 5000);
        assertTrue(h.b("enemyAlerted"));
        h.tap(GameHost.UP);                                    // onto the block, out of the beam
        int life = h.i("life");
        h.await("turret 1 to turn", () -> h.at("turretFacing", TURRET_1) == 0, 15000);
        assertEquals(life, h.i("life"));
    }

    /** Hidden in turret 1's beam, facing right, the hero is out of its reach. */
    @Test
    public void aHiddenHeroIsOutOfATurretsReach() {
        h.startAt(1, 55, 4);
        h.tap(GameHost.UP);
        turretTicks(2);                                        // a hit taken before hiding has landed
        int life = h.i("life");
        turretTicks(2);
        assertEquals(1, h.at("turretFacing", TURRET_1));
        assertEquals(life, h.i("life"));
    }

    @Test
    public void theElevatorComesWhenCalledAndCarriesTheHero() {
        h.startAt(1, 62, 4);                                   // on the control
        h.tap(GameHost.KEY_5);
        h.await("the elevator", () -> !h.b("platformMoving"));
        assertEquals("at the top of its track; " + h.state(), h.at("platformTop", 0), h.at("platformY", 0));
        h.tap(GameHost.RIGHT);
        h.tap(GameHost.RIGHT);
        assertEquals("ridden down", "63,11+0", h.cell());
        assertEquals(h.at("platformBottom", 0), h.at("platformY", 0));
    }
}
