import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The boss on level 5 blocks some sword strikes; its death shows the results ('Your Scores'); F1
 * then ends the game, and a total that does not enter the high-score table goes to the main menu.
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

        // The boss blocks some sword strikes (state 5) before it falls.
        boolean[] blocked = new boolean[1];
        assertTrue(game.fight(() -> {
            blocked[0] |= game.app.enemies[0][7] == 5;
            return game.app.enemies[0][7] == 8;
        }));
        assertTrue(blocked[0]);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.animMode == 6, 5000));
        assertEquals("1", game.app.menuItems[1]);

        // Earlier players fill the table above this total.
        Arrays.fill(ScorpionKingApp.highScores, 1000000);
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2 && ScorpionKingApp.difficulty == 0, 3000));
        assertEquals(0, ScorpionKingApp.menuCursor);
        assertEquals(1000000, ScorpionKingApp.highScores[4]);
    }
}
