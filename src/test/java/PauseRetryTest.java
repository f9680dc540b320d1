import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu in play, and the retry question after being spotted on level 0. */
public class PauseRetryTest
{
    private static GameHarness game;

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception
    {
        game = GameHarness.start();
        waitFor(() -> game.canvas.screenState == 2 && ScorpionKingApp.menuScreen == 0, 20000);
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMillis) throws Exception
    {
        assertTrue(state(), GameHarness.waitUntil(condition, timeoutMillis));
    }

    private static String state()
    {
        return "screen " + game.canvas.screenState + " menu " + ScorpionKingApp.menuScreen + " mode "
                + ScorpionKingApp.phase + " level " + game.app.level + " at " + game.app.playerX + ","
                + game.app.playerY + " alert " + ScorpionKingApp.alertCount + " bar " + ScorpionKingApp.alertLevel;
    }

    /** Waits for menu screen 2 showing the given menu. */
    private static void menu(int menu) throws Exception
    {
        waitFor(() -> game.canvas.screenState == 2 && ScorpionKingApp.menuScreen == menu, 5000);
    }

    /** Pause menu item 0 (Resume) goes back to play. */
    private static void resume() throws Exception
    {
        while (ScorpionKingApp.menuCursor != 0)
            game.press(-1);
        game.press(-6);
        waitFor(game::playing, 3000);
    }

    /** From play or the main menu: starts level 0 afresh from level select and passes its intro. */
    private static void freshLevel0() throws Exception
    {
        if (game.playing())
        {
            game.press(-7);
            menu(9);
            game.pick(2, 19);
            game.press(-6);
            menu(0);
        }
        pick(0, 1, 21);
        if (ScorpionKingApp.menuScreen == 21)
        {
            game.pick(1, 23);
            game.press(-6);
            menu(1);
        }
        game.press(-6);
        game.passPages();
        assertEquals(0, game.app.level);
    }

    /** Like pick, for an item that opens one of two menus. */
    private static void pick(int item, int menu, int other) throws Exception
    {
        while (ScorpionKingApp.menuCursor != item)
            game.press(ScorpionKingApp.menuCursor < item ? -2 : -1);
        game.press(-6);
        waitFor(() -> ScorpionKingApp.menuScreen == menu || ScorpionKingApp.menuScreen == other, 5000);
    }

    /**
     * Misses next to the guard of level 0: the alert bar fills and menu 22 leads to menu 13. F1
     * closes the ALARM dialog sooner (the bar stands still while it shows).
     */
    private static void getSpotted() throws Exception
    {
        assertTrue(game.hold(-4, () -> game.app.playerX >= 34));
        assertTrue(game.hold(-2, () -> game.app.playerY >= 70));
        game.press(53);
        waitFor(() -> ScorpionKingApp.alertCount > 0, 3000);
        long end = System.currentTimeMillis() + 30000;
        while (game.canvas.screenState != 2)
        {
            assertTrue(state(), System.currentTimeMillis() < end);
            if (ScorpionKingApp.phase == 1)
                game.press(-6);
            Thread.sleep(20);
        }
        menu(22);
        Thread.sleep(300);
        game.press(-6);
        menu(13);
    }

    @Test
    public void pauseResumeReturnsToPlayWhereItWas() throws Exception
    {
        if (!game.playing())
            freshLevel0();
        assertTrue(game.hold(-1, () -> game.app.playerY <= 24));
        int x = game.app.playerX, y = game.app.playerY, level = game.app.level;
        game.press(-7);
        menu(9);
        assertEquals(0, ScorpionKingApp.menuCursor);
        game.press(-7); // F2 has no label in the pause menu and does nothing
        Thread.sleep(300);
        assertEquals(9, ScorpionKingApp.menuScreen);
        resume();
        assertEquals(x, game.app.playerX);
        assertEquals(y, game.app.playerY);
        assertEquals(level, game.app.level);
    }

    @Test
    public void pauseObjectiveShowsTheFirstDialogLines() throws Exception
    {
        if (!game.playing())
            freshLevel0();
        game.press(-7);
        menu(9);
        game.pick(1, 17);
        assertEquals(0, game.app.textSection);
        assertTrue(game.app.dialogLines[0].length > 0);
        game.press(-7);
        menu(9);
        assertEquals(1, ScorpionKingApp.menuCursor);
        resume();
    }

    @Test
    public void pauseQuitAsksFirst() throws Exception
    {
        if (!game.playing())
            freshLevel0();
        game.press(-7);
        menu(9);
        game.pick(2, 19);
        game.press(-7);
        menu(9);
        assertEquals(2, ScorpionKingApp.menuCursor);
        game.press(-6);
        menu(19);
        game.press(-6);
        menu(0);
    }

    /** No adds the level's score to the total; a total that makes the table opens name entry. */
    @Test
    public void retryNoWithAHighTotalOpensNameEntry() throws Exception
    {
        int[] scores = ScorpionKingApp.highScores.clone();
        try
        {
            freshLevel0();
            assertEquals(0, game.field("totalScore"));
            getSpotted();
            ScorpionKingApp.highScores[4] = 1;
            game.press(-7);
            menu(12);
            int total = game.field("totalScore");
            assertEquals(game.field("levelScore"), total);
            assertTrue(total > 1);
            game.press(-7); // the Form's Save command sets the same flag as F2
            menu(16);
            assertEquals(total, ScorpionKingApp.highScores[game.app.insertIndex]);
            game.press(-7);
            menu(0);
        }
        finally
        {
            System.arraycopy(scores, 0, ScorpionKingApp.highScores, 0, 5);
        }
    }

    /** No with a total below the table goes to the main menu, the score still counted. */
    @Test
    public void retryNoWithALowTotalGoesToTheMainMenu() throws Exception
    {
        int[] scores = ScorpionKingApp.highScores.clone();
        try
        {
            freshLevel0();
            assertEquals(0, game.field("totalScore"));
            getSpotted();
            java.util.Arrays.fill(ScorpionKingApp.highScores, Integer.MAX_VALUE);
            game.press(-7);
            menu(0);
            assertEquals(game.field("levelScore"), game.field("totalScore"));
            assertTrue(game.field("totalScore") > 0);
        }
        finally
        {
            System.arraycopy(scores, 0, ScorpionKingApp.highScores, 0, 5);
        }
    }

    /**
     * Retry restarts level 0 from its savepoint with its texts loaded, so shooting the guard
     * completes the level and level 1 follows (before, the level was loaded again).
     */
    @Test
    public void aLevelFinishedAfterARetryIsCompleted() throws Exception
    {
        freshLevel0();
        getSpotted();
        game.press(-6);
        waitFor(game::playing, 10000);
        assertEquals(0, game.app.level);
        assertEquals(0, ScorpionKingApp.alertCount);
        assertEquals(0, game.app.playerX);
        assertEquals(40, game.app.playerY);

        game.press(-7);
        menu(9);
        game.pick(1, 17);
        assertNotNull(game.app.dialogLines);
        assertTrue(game.app.dialogLines[0].length > 0);
        game.press(-7);
        menu(9);
        resume();

        game.shootTheLevel0GuardFromBelow();
        waitFor(() -> game.canvas.screenState == 5 && ScorpionKingApp.phase == 5, 8000);
        Thread.sleep(300);
        game.press(-6);
        waitFor(() -> game.app.level == 1 && game.canvas.screenState == 5 && ScorpionKingApp.phase == 3, 10000);
        Thread.sleep(300);
        game.press(-6);
        waitFor(game::playing, 5000);
    }
}
