import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map levels 0 to 2, played in a row with keys: level select starts level 0, shooting the guard
 * completes levels 0 and 1, the rope on level 2 drops the platform and level 3 follows.
 * Each test goes on from where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapLevelsTest
{
    private static GameHarness game;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception
    {
        game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
    }

    /**
     * Waits for the transition page phase, then F1 passes it. The frame that opens a page may
     * still clear the keys after it, so the press comes a little later.
     */
    private static void passPage(int phase) throws Exception
    {
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.phase == phase, 10000));
        Thread.sleep(300);
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.phase != phase, 2000));
    }

    /** Passes the transition page phase that shows dialogLines[lines]. */
    private static void passPage(int phase, int lines) throws Exception
    {
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.phase == phase, 10000));
        assertEquals(lines, game.app.textSection);
        passPage(phase);
    }

    private static void waitForPlay() throws Exception
    {
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 3 && ScorpionKingApp.phase == 0, 10000));
    }

    /** On level 0 or 1: the cursor goes down onto the guard below it and 5 fires. */
    private static void shootTheGuard() throws Exception
    {
        short[] guard = game.app.enemies[0];
        assertTrue(game.hold(-2, () -> game.app.playerY >= 64));
        // On level 0 touching the guard opens a dialog (phase 1) that holds the game some 6 s.
        Thread.sleep(300);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.phase == 0, 20000));
        game.press(53);
        assertTrue(GameHarness.waitUntil(() -> guard[7] == 8 || guard[7] == 9, 2000));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.deadEnemyCount == 1, 2000));
    }

    @Test
    public void a_levelSelectStartsTheChosenLevel() throws Exception
    {
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 1, 2000));
        // Nothing reached yet: level 0 is the only level offered, DOWN stays on it.
        game.press(-2);
        assertTrue(GameHarness.waitUntil(() -> !game.canvas.keyStates[Canvas.DOWN], 2000));
        assertEquals(0, ScorpionKingApp.menuCursor);

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5, 2000));
        assertEquals(0, game.app.level);
        passPage(1, 6);
        passPage(3, 0);
        waitForPlay();
        assertEquals(0, game.app.level);
    }

    @Test
    public void b_shootingLevel0sGuardStartsLevel1() throws Exception
    {
        shootTheGuard();
        passPage(5);
        assertEquals(1, game.app.level);
        passPage(3, 0);
        waitForPlay();
        assertEquals(1, game.app.level);
    }

    @Test
    public void c_level2sRopeDropsThePlatform() throws Exception
    {
        shootTheGuard();
        passPage(5);
        passPage(3, 0);
        waitForPlay();
        assertEquals(2, game.app.level);

        short[] platform = game.app.objects[1];
        int top = platform[2];
        // The cursor starts on the rope that holds the platform over the guard.
        game.press(53);
        assertTrue(GameHarness.waitUntil(() -> platform[2] > top, 2000));
        assertEquals(-1000, game.app.objects[2][1]);
        passPage(5);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.phase == 6, 2000));
        assertTrue(game.app.resultLines.length > 0);
        passPage(6);
        assertTrue(GameHarness.waitUntil(() -> game.app.level == 3, 2000));
        passPage(1, 2);
    }
}
