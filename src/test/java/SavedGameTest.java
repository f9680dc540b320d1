/*
 * Checks that progress survives quitting: a one-time setup plays level 0 through to level 1, then
 * each test quits to the main menu and checks the continue, restart and saved-progress paths. All
 * tests share one static game, so each must end back in play on level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A saved game: level 0 is finished once, so level 1 has started (highestLevel 1,
 * lastLevelNumber 2, a savepoint of level 1's start). Every test leaves the game in play on level 1
 * again.
 */
public class SavedGameTest
{
    private static GameHarness game;

    @BeforeClass
    public static void finishLevel0() throws Exception
    {
        game = GameHarness.start();
        menu(0);
        game.pick(0, 1);
        game.press(-6);
        game.passPages();
        game.shootTheLevel0GuardFromBelow();
        // Shooting the guard ends level 0; passPages then clears the pages shown before level 1.
        waitFor(() -> game.canvas.screenState == 5, 8000);
        game.passPages();
        assertEquals(1, game.app.level);
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMillis) throws Exception
    {
        // The message is built from the current state, so a timeout reports where the game
        // stopped.
        assertTrue("screen " + game.canvas.screenState + " menu " + ScorpionKingApp.menuScreen + " mode "
                + ScorpionKingApp.phase + " level " + game.app.level,
                GameHarness.waitUntil(condition, timeoutMillis));
    }

    private static void menu(int menu) throws Exception
    {
        waitFor(() -> game.canvas.screenState == 2 && ScorpionKingApp.menuScreen == menu, 20000);
    }

    /** Pause, Quit, Yes. */
    private static void quitToMainMenu() throws Exception
    {
        game.press(-7);
        menu(9);
        game.pick(2, 19);
        game.press(-6);
        menu(0);
    }

    /** highestLevel and lastLevelNumber are private. */
    private static Field field(String name) throws Exception
    {
        Field f = ScorpionKingApp.class.getDeclaredField(name);
        // Without this, getInt and setInt on the private fields throw IllegalAccessException.
        f.setAccessible(true);
        return f;
    }

    @Test
    public void continueResumesTheLastLevelStarted() throws Exception
    {
        assertTrue(game.hold(-4, () -> game.app.playerX >= 16));
        quitToMainMenu();
        // With level reset to 0, the level 1 found after continuing can only come from the save.
        game.app.level = 0; // as after starting the MIDlet again
        game.pick(0, 21);
        game.press(-6);
        waitFor(game::playing, 10000);
        assertEquals(1, game.app.level);
        // Position (0, 40) is level 1's savepoint, not the playerX of at least 16 reached before
        // quitting.
        assertEquals(0, game.app.playerX);
        assertEquals(40, game.app.playerY);
        assertNotNull(game.app.dialogLines);
    }

    @Test
    public void restartAsksThenDeletesTheSave() throws Exception
    {
        quitToMainMenu();
        game.pick(0, 21);
        game.pick(1, 23);
        game.press(-7);
        menu(21);
        // Backing out with -7 must keep the save; only confirming with -6 deletes it.
        assertEquals(1, game.app.getSavedSlotCount());
        game.pick(1, 23);
        game.press(-6);
        menu(1);
        assertEquals(0, game.app.getSavedSlotCount());

        // After the save is gone, level 1 is started again from menu 1.
        game.press(-2);
        waitFor(() -> ScorpionKingApp.menuCursor == 1, 2000);
        game.press(-6);
        game.passPages();
    }

    @Test
    public void progressIsWrittenAndReadBack() throws Exception
    {
        field("highestLevel").setInt(game.app, 0);
        field("lastLevelNumber").setInt(game.app, 0);
        // Both fields were zeroed first, so reading back 1 and 2 proves loadSettings restores them
        // from storage.
        game.app.loadSettings();
        assertEquals(1, field("highestLevel").getInt(game.app));
        assertEquals(2, field("lastLevelNumber").getInt(game.app));

        quitToMainMenu();
        game.pick(0, 21);
        game.pick(1, 23);
        game.press(-6);
        menu(1);
        // Each cursor move is awaited before the next key, so no press is lost.
        game.press(-1);
        waitFor(() -> ScorpionKingApp.menuCursor == 1, 2000);
        game.press(-2);
        waitFor(() -> ScorpionKingApp.menuCursor == 0, 2000);
        game.press(-1);
        waitFor(() -> ScorpionKingApp.menuCursor == 1, 2000);
        game.press(-6);
        game.passPages();
        assertEquals(1, game.app.level);
    }
}
