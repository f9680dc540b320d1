/*
 * Starts the MIDlet and waits up to 20 s for screen state 2. It then checks that main menu 0 has
 * six labels, starting with "New Game", and that DOWN (-2) and UP (-1) move the highlight between
 * items 0 and 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the splash screens and the title pass and the main menu shows its six items. */
public class MainMenuTest
{
    @Test
    public void startsToTheMainMenuAndMovesItsHighlight() throws Exception
    {
        GameHarness game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        assertEquals(0, ScorpionKingApp.menuScreen);
        assertEquals(6, game.app.optionLabels[0].length);
        assertEquals("New Game", game.app.optionLabels[0][0]);
        assertEquals(0, ScorpionKingApp.menuCursor);
        game.press(-2);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuCursor == 1, 2000));
        game.press(-1);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuCursor == 0, 2000));
    }
}
