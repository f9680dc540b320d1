/*
 * Drives the main menu to its last item, item 5, and checks the exit question, menu 18. F2 answers
 * No and returns to menu 0 with the highlight still on 5. F1 answers Yes and ends the MIDlet,
 * which shows as MicroEmulator no longer reporting it as current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first: No goes back to the menu, Yes ends the MIDlet. */
public class ExitTest
{
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        GameHarness game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        // Five DOWN presses move the highlight from item 0 to item 5.
        for (int i = 0; i < 5; i++)
            game.press(-2);
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 18, 2000));
        game.press(-7);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 0, 2000));
        assertEquals(5, ScorpionKingApp.menuCursor);

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 18, 2000));
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != game.app, 5000));
    }
}
