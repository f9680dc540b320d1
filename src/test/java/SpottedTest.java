import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** A missed shot near level 0's guard alerts it; once the ALERT bar is full the player is spotted. */
public class SpottedTest
{
    private static GameHarness game;

    /** Holds key until the condition holds (at most 10 s), then lets it go. */
    private static void hold(int key, BooleanSupplier until) throws Exception
    {
        game.canvas.keyPressed(key);
        boolean reached = GameHarness.waitUntil(until, 10000);
        game.canvas.keyReleased(key);
        assertTrue(reached);
    }

    /** Main menu item 0, level select item 0, then F1 through the intro and objective pages. */
    private static void startLevel0() throws Exception
    {
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.difficulty == 1, 2000));
        game.press(-6);
        for (int page : new int[] { 1, 3 })
        {
            assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.animMode == page, 10000));
            Thread.sleep(300);
            game.press(-6);
        }
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 3 && ScorpionKingApp.animMode == 0, 10000));
    }

    @Test
    public void anAlertedGuardLeadsToTheRetryQuestion() throws Exception
    {
        game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        startLevel0();

        // The guard stands below the cursor, facing right: aim some 35 px right of it and miss.
        short[] guard = game.app.enemies[0];
        hold(-4, () -> game.app.playerX >= 32);
        hold(-2, () -> game.app.playerY >= 72);
        game.press(53);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.alertCount > 0, 2000));
        assertEquals(2, guard[7]);

        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.cursorX2 > 0, 2000));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.difficulty == 22, 30000));
        assertEquals(2, game.canvas.screenState);
        assertTrue(ScorpionKingApp.cursorX2 > 400);

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.difficulty == 13, 2000));
        assertEquals(2, game.canvas.screenState);
    }
}
