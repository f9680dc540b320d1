import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A missed shot near level 0's guard alerts it; once the ALERT bar is full the player is spotted. */
public class SpottedTest
{
    @Test
    public void anAlertedGuardLeadsToTheRetryQuestion() throws Exception
    {
        GameHarness game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        game.startLevel(0);

        // The guard stands below the cursor, facing right: aim some 35 px right of it and miss.
        short[] guard = game.app.enemies[0];
        assertTrue(game.hold(-4, () -> game.app.playerX >= 32));
        assertTrue(game.hold(-2, () -> game.app.playerY >= 72));
        game.press(53);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.alertCount > 0, 2000));
        assertEquals(2, guard[7]);

        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.alertLevel > 0, 2000));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 22, 30000));
        assertEquals(2, game.canvas.screenState);
        assertTrue(ScorpionKingApp.alertLevel > 400);

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 13, 2000));
        assertEquals(2, game.canvas.screenState);
    }
}
