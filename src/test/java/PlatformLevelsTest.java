/*
 * Plays level 3 in four tests that JUnit runs in name order on one shared MIDlet, each going on
 * from where the previous test left the player. The setup raises the stored highest level so that
 * level select offers level 3. Positions are checked in world coordinates, and the weapon, facing
 * and retry count carry from one test into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;



import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Platform play (controlMode 1) on level 3, in order: walking and the wall, death and the retry
 * question, a crossbow bolt and a sword kill, then the exit to level 4. The exit comes after a
 * retry, so it also needs the level's strings that the retry loads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformLevelsTest
{
    private static GameHarness game;

    @BeforeClass
    public static void startLevelThree() throws Exception
    {
        game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        game.unlockLevels();
        game.startLevel(3);
        assertEquals(3, game.app.level);
        // Every move below relies on controlMode 1.
        assertEquals(1, game.app.controlMode);
    }

    /** The player's world x. */
    private static int x()
    {
        // playerX is a screen position and scrollX the view's offset, so their sum is the world x;
        // for example, playerX 40 with scrollX 447 gives 487.
        return game.app.playerX + ScorpionKingApp.scrollX;
    }

    private static short[] guard()
    {
        // Index 1 of the guard's array is its x, which moves to -1000 once it is gone. Index 3 is
        // a signed offset added as an absolute value, index 7 its state (8 once struck down), and
        // index 10 drops when it is hurt.
        return game.app.enemies[0];
    }

    @Test
    public void aWalksLeftTurnsWalksRightAndStopsAtTheWall() throws Exception
    {
        int start = x();
        assertEquals(4, game.field("facing"));
        // After the walk the player must settle back to state 0 before its x is taken as the
        // stopping point.
        assertTrue(game.hold(-3, () -> x() <= start - 16));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.playerState == 0, 1000));
        int stopped = x();

        // Facing left, a single RIGHT press only turns the player: facing becomes 0 and x stays
        // where it stopped.
        game.press(-4);
        assertEquals(0, game.field("facing"));
        assertEquals(stopped, x());

        // Solid columns 62-63 start at x 496: the 8 px steps stop 12 px before them, at 487.
        assertTrue(game.hold(-4, () -> x() == 487));
        // RIGHT is held 500 ms more, some five frames, and x must stay 487, so the wall blocks
        // every further step.
        game.canvas.keyPressed(-4);
        Thread.sleep(500);
        game.canvas.keyReleased(-4);
        assertEquals(487, x());
    }

    @Test
    public void bEnemyHitsKillThePlayerThenTheRetryQuestion() throws Exception
    {
        game.press(-3);
        // The first LEFT press turns the player, who faces right after the wall test; holding LEFT
        // then closes in until the guard is within 60 px.
        assertTrue(game.hold(-3, () -> Math.abs(guard()[1] + Math.abs(guard()[3]) - x()) < 60));
        // Energy below 100 shows that the guard's hits land; the death sequence then gets up to 30
        // s.
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.energy < 100, 15000));
        // The death animation (state 5 or 33, energy pinned at 0) ends in menu 13.
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2 && ScorpionKingApp.menuScreen == 13, 30000));
        assertTrue(ScorpionKingApp.playerState == 5 || ScorpionKingApp.playerState == 33);
        assertEquals(0, ScorpionKingApp.energy);

        // F1 at menu 13 retries: play resumes with energy back at 100 and retryCount at 1.
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 3 && ScorpionKingApp.phase == 0, 5000));
        assertEquals(100, ScorpionKingApp.energy);
        assertEquals(1, game.field("retryCount"));
    }

    @Test
    public void cABoltHurtsThenTheSwordKillsTheGuard() throws Exception
    {
        // Key code 48 switches the weapon: this press gives 2, the crossbow, and the second press
        // below gives 1, the sword.
        game.press(48);
        assertEquals(2, game.field("weapon"));
        if (game.field("facing") != 4)
            game.press(-3);
        // The player stands to the right of the guard, so x minus the guard's x must fall to 120
        // or less.
        assertTrue(game.hold(-3, () -> x() - guard()[1] - Math.abs(guard()[3]) <= 120));
        game.press(53);
        // The bolt lowers index 10 below 10 but leaves the guard alive (state not 8) and not yet
        // in killCount.
        assertTrue(GameHarness.waitUntil(() -> guard()[10] < 10, 5000));
        assertNotEquals(8, guard()[7]);
        assertEquals(0, game.field("killCount"));

        game.press(48);
        assertEquals(1, game.field("weapon"));
        // fight strikes with the sword until state 8; the guard's x then becomes -1000 and
        // killCount reaches 1.
        assertTrue(game.fight(() -> guard()[7] == 8));
        assertTrue(GameHarness.waitUntil(() -> guard()[1] == -1000, 5000));
        assertEquals(1, game.field("killCount"));
    }

    @Test
    public void dTheExitStartsLevelFour() throws Exception
    {
        if (game.field("facing") != 4)
            game.press(-3);
        // Holding LEFT walks to the exit; screen state 5 is the transition page that the finished
        // level opens, with phase 5 following.
        assertTrue(game.hold(-3, () -> game.canvas.screenState == 5));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.phase == 5, 3000));
        assertEquals(3, game.app.level);

        // F1 passes phase 5 to the results page, phase 6, where resultLines[1] must read "1".
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.phase == 6, 2000));
        assertEquals("1", game.app.resultLines[1]);

        // Another F1 loads level 4 and shows its phase 3 page, and a last F1 starts play at world
        // x 64, the start position PlayerMovesTest also checks.
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.phase == 3, 5000));
        assertEquals(4, game.app.level);
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 3 && ScorpionKingApp.phase == 0, 5000));
        assertEquals(64, x());
    }
}
