import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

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
    @Test
    public void totalInTheTableAsksForANameAndStoresIt() throws Exception
    {
        GameHarness game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        game.unlockLevels();
        game.startLevel(5);

        assertTrue(game.fight(() -> game.app.enemies[0][7] == 8));
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 5 && ScorpionKingApp.phase == 6, 5000));
        String total = game.app.resultLines[17];

        game.press(-6);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 12, 3000));
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.app).getDisplayAccess();
        Form form = (Form) display.getCurrent();
        assertEquals(game.app.nameField, form.get(1));
        Command save = ((CommandUI) display.getCurrentUI().getCommandsUI().get(0)).getCommand();
        assertEquals("Save", save.getLabel());

        // On the phone the softkey under "Save" picks the Form's command: commandAction is that path.
        game.app.nameField.setString("Ana");
        display.commandAction(save, form);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.menuScreen == 16, 2000));
        assertEquals(game.canvas, display.getCurrent());
        int slot = Arrays.asList(ScorpionKingApp.highScoreNames).indexOf("Ana");
        assertTrue(slot >= 0);
        assertEquals(total, "" + ScorpionKingApp.highScores[slot]); // the total 'Your Scores' showed
        ScorpionKingApp.highScoreNames[slot] = "";
        game.app.loadSettings();
        assertEquals("Ana", ScorpionKingApp.highScoreNames[slot]);
    }
}
