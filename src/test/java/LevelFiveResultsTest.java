import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The boss's death on level 5 shows the results ('Your Scores'); F1 then ends the game, and a total
 * that does not enter the high-score table goes to the main menu.
 */
public class LevelFiveResultsTest
{
    private static GameHarness game;

    /** Unlocks level 5 in the settings record the game reads (menuMax, the byte before the last). */
    private static void unlockLevels() throws Exception
    {
        game.app.saveSettings();
        RecordStore r = RecordStore.openRecordStore("settingData", false);
        byte[] b = r.getRecord(1);
        b[b.length - 2] = 5;
        r.setRecord(1, b, 0, b.length);
        r.closeRecordStore();
        game.app.loadSettings();
    }

    private static int field(String name) throws Exception
    {
        Field f = ScorpionKingApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(game.app)).intValue();
    }

    /** Walks up to the boss, faces it and strikes with 5 until done; false after 30 s. */
    private static boolean fight(BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            short[] boss = game.app.enemies[0];
            int dx = boss[1] + Math.abs(boss[3]) - game.app.playerX - ScorpionKingApp.scrollX;
            if (Math.abs(dx) > 36 || (dx < 0) != (field("facing") == 4))
            {
                game.press(dx < 0 ? -3 : -4);
                continue;
            }
            game.canvas.keyPressed(53);
            GameHarness.waitUntil(done, 250);
            game.canvas.keyReleased(53);
        }
        return true;
    }

    @Test
    public void totalOutsideTheTableGoesToTheMainMenu() throws Exception
    {
        game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        unlockLevels();
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.difficulty == 1, 2000));
        game.press(-1);
        assertEquals(5, ScorpionKingApp.menuCursor);
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.animMode == 3, 10000));
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 3 && ScorpionKingApp.animMode == 0, 5000));
        assertEquals(6, game.app.enemies[0][0]);

        assertTrue(fight(() -> game.app.enemies[0][7] == 8));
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
