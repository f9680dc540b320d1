import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The boss on level 5 blocks now and then when struck at; its death shows the results ('Your
 * Scores'); F1 then ends the game, and a total that does not enter the high-score table goes to the
 * main menu.
 */
public class LevelFiveResultsTest
{
    @Test
    public void totalOutsideTheTableGoesToTheMainMenu() throws Exception
    {
        GameHarness game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        game.unlockLevels();
        game.startLevel(5);
        assertEquals(6, game.app.enemies[0][0]);

        // Close to the player and struck at, the boss blocks now and then (state 5); facing away
        // from it, the sword misses, so the boss lives on for the fight.
        short[] boss = game.app.enemies[0];
        assertTrue(game.hold(-4, () -> boss[1] + Math.abs(boss[3]) - game.app.playerX - ScorpionKingApp.scrollX < 40));
        game.press(-3);
        assertTrue(game.hold(53, () -> boss[7] == 5));

        assertTrue(game.fight(() -> boss[7] == 8));
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.phase == 6, 5000));
        assertEquals("1", game.app.resultLines[1]);

        // Earlier players fill the table above this total.
        Arrays.fill(ScorpionKingApp.highScores, 1000000);
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2 && ScorpionKingApp.menuScreen == 0, 3000));
        assertEquals(0, ScorpionKingApp.menuCursor);
        assertEquals(1000000, ScorpionKingApp.highScores[4]);
    }
}
