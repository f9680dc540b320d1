import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Platform play (attackMode 1) on level 3, in order: walking and the wall, death and the retry
 * question, a sword kill, then the exit to level 4. The exit comes after a retry, so it also needs
 * the level's strings that the retry loads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformLevelsTest
{
    private static GameHarness game;

    @BeforeClass
    public static void startLevelThree() throws Exception
    {
        game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        unlockLevels();
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.difficulty == 1, 2000));
        while (ScorpionKingApp.menuCursor != 3)
            game.press(-2);
        game.press(-6);
        for (int mode : new int[] { 1, 3 })
        {
            assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.animMode == mode, 10000));
            game.press(-6);
        }
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 3 && ScorpionKingApp.animMode == 0, 5000));
        assertEquals(3, game.app.level);
        assertEquals(1, game.app.attackMode);
    }

    /**
     * The level select offers the levels up to menuMax, which the game reads from its settings
     * record: the game writes the record, menuMax (the byte before the last) is raised to 5 and the
     * game reads it back, as it does at start.
     */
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

    /** The player's world x. */
    private static int x()
    {
        return game.app.playerX + ScorpionKingApp.scrollX;
    }

    private static short[] guard()
    {
        return game.app.enemies[0];
    }

    /** Holds the key until the condition holds (at most 10 s). */
    private static boolean hold(int keyCode, BooleanSupplier until) throws Exception
    {
        game.canvas.keyPressed(keyCode);
        boolean done = GameHarness.waitUntil(until, 10000);
        game.canvas.keyReleased(keyCode);
        return done;
    }

    /** Walks up to the guard, faces it and strikes with 5 until done; false after 20 s. */
    private static boolean fight(BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            int dx = guard()[1] + Math.abs(guard()[3]) - x();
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
    public void aWalksLeftTurnsWalksRightAndStopsAtTheWall() throws Exception
    {
        int start = x();
        assertEquals(4, field("facing"));
        assertTrue(hold(-3, () -> x() <= start - 16));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.gameState == 0, 1000));
        int stopped = x();

        game.press(-4);
        assertEquals(0, field("facing"));
        assertEquals(stopped, x());

        // Solid columns 62-63 start at x 496: the 8 px steps stop 12 px before them, at 487.
        assertTrue(hold(-4, () -> x() == 487));
        game.canvas.keyPressed(-4);
        Thread.sleep(500);
        game.canvas.keyReleased(-4);
        assertEquals(487, x());
    }

    @Test
    public void bEnemyHitsKillThePlayerThenTheRetryQuestion() throws Exception
    {
        game.press(-3);
        assertTrue(hold(-3, () -> Math.abs(guard()[1] + Math.abs(guard()[3]) - x()) < 60));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.energy < 100, 15000));
        // The death animation (state 5 or 33, energy pinned at 0) ends in menu 13.
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2 && ScorpionKingApp.difficulty == 13, 30000));
        assertTrue(ScorpionKingApp.gameState == 5 || ScorpionKingApp.gameState == 33);
        assertEquals(0, ScorpionKingApp.energy);

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 3 && ScorpionKingApp.animMode == 0, 5000));
        assertEquals(100, ScorpionKingApp.energy);
        assertEquals(1, field("hiScoreIndex"));
    }

    @Test
    public void cTwoSwordHitsHurtThenKillTheGuard() throws Exception
    {
        assertTrue(fight(() -> guard()[10] < 10));
        assertEquals(5, guard()[10]);
        assertNotEquals(8, guard()[7]);
        assertEquals(0, field("actionCount"));

        assertTrue(fight(() -> guard()[7] == 8));
        assertTrue(GameHarness.waitUntil(() -> guard()[1] == -1000, 5000));
        assertEquals(1, field("actionCount"));
    }

    @Test
    public void dTheExitStartsLevelFour() throws Exception
    {
        if (field("facing") != 4)
            game.press(-3);
        assertTrue(hold(-3, () -> game.canvas.screenState == 5));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.animMode == 5, 3000));
        assertEquals(3, game.app.level);

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.animMode == 6, 2000));
        assertEquals("1", game.app.menuItems[1]);

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.animMode == 3, 5000));
        assertEquals(4, game.app.level);
        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 3 && ScorpionKingApp.animMode == 0, 5000));
        assertEquals(64, x());
    }
}
