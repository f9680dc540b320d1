import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * The boss's death on level 5 shows the results ('Your Scores'); F1 then ends the game, and a total
 * that enters the high-score table asks for a name in a Form whose Save command stores it.
 */
public class HighScoreEntryTest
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
    public void totalInTheTableAsksForANameAndStoresIt() throws Exception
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

        assertTrue(fight(() -> game.app.enemies[0][7] == 8));
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.animMode == 6, 5000));
        String total = game.app.menuItems[17];

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.difficulty == 12, 3000));
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.app).getDisplayAccess();
        Form form = (Form) display.getCurrent();
        assertEquals(game.app.nameField, form.get(1));
        Command save = ((CommandUI) display.getCurrentUI().getCommandsUI().get(0)).getCommand();
        assertEquals("Save", save.getLabel());

        // On the phone the softkey under "Save" picks the Form's command: commandAction is that path.
        game.app.nameField.setString("Ana");
        display.commandAction(save, form);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.difficulty == 16, 2000));
        assertEquals(game.canvas, display.getCurrent());
        int slot = Arrays.asList(ScorpionKingApp.highScoreNames).indexOf("Ana");
        assertTrue(slot >= 0);
        assertEquals(total, "" + ScorpionKingApp.highScores[slot]); // the total 'Your Scores' showed
        ScorpionKingApp.highScoreNames[slot] = "";
        game.app.loadSettings();
        assertEquals("Ana", ScorpionKingApp.highScoreNames[slot]);
    }
}
