/*
 * Opens each screen reached from the main menu with GameHarness.pick, checks it, then leaves it
 * with F2. F2 must put the highlight back on the item that opened the screen. All tests share one
 * MIDlet started once for the class, and each test starts and ends on menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's screens: instructions, high scores, erase high scores, about. */
public class MenuScreensTest
{
    private static GameHarness game;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception
    {
        game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
    }

    /** F2 goes back to the main menu with the highlight on item. */
    private static void back(int item) throws Exception
    {
        game.press(-7);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 0, 2000));
        assertEquals(item, ScorpionKingApp.menuCursor);
    }

    /** The page scrolls while DOWN or UP is held (it is drawn once a frame). */
    private static void scrollsDownAndUp() throws Exception
    {
        game.press(-2);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuCursor > 0, 2000));
        // While a text page shows, menuCursor holds its scroll offset, so the scroll position is
        // read from it.
        int scrolled = ScorpionKingApp.menuCursor;
        game.press(-1);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuCursor < scrolled, 2000));
    }

    @Test
    public void instructionsScrollAndGoBack() throws Exception
    {
        game.pick(1, 2);
        assertTrue(game.app.helpTexts.length > 9);
        scrollsDownAndUp();
        back(1);
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception
    {
        game.pick(4, 8);
        assertTrue(game.app.aboutTexts.length > 9);
        scrollsDownAndUp();
        back(4);
    }

    @Test
    public void highScoresShowAndGoBack() throws Exception
    {
        game.pick(2, 16);
        back(2);
    }

    @Test
    public void eraseHighScoresAsksFirst() throws Exception
    {
        // A marker name in slot 0 shows whether the table was erased; F2 at the question must keep
        // it.
        ScorpionKingApp.highScoreNames[0] = "Zed";
        game.pick(3, 20);
        back(3);
        assertEquals("Zed", ScorpionKingApp.highScoreNames[0]);

        game.pick(3, 20);
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 16, 2000));
        // After F1 erases, the high-score table (menu 16) shows with slot 0 holding the name
        // Blaze. Going back from that table leaves the highlight on item 2, the high-scores item.
        assertEquals("Blaze", ScorpionKingApp.highScoreNames[0]);
        back(2);
    }
}
