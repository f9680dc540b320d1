import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window and drives it with keys. The game keeps
 * its state in static fields, so start it once per JVM (Surefire runs each test class in its own).
 */
public final class GameHarness
{
    public final ScorpionKingApp app;
    public final ScorpionKingCanvas canvas;

    private GameHarness(ScorpionKingApp app)
    {
        this.app = app;
        this.canvas = app.canvas;
    }

    /** Starts the MIDlet on a thread and waits until MicroEmulator runs it. */
    public static GameHarness start() throws InterruptedException
    {
        Thread t = new Thread(() -> Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "128", "128", "ScorpionKingApp" }), "Headless");
        t.setDaemon(true);
        t.start();
        if (!waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof ScorpionKingApp, 10000))
            throw new IllegalStateException("MIDlet did not start");
        return new GameHarness((ScorpionKingApp) MIDletBridge.getCurrentMIDlet());
    }

    /** Holds a key for 250 ms: the game polls its key flags once per 100 ms frame. */
    public void press(int keyCode) throws InterruptedException
    {
        canvas.keyPressed(keyCode);
        Thread.sleep(250);
        canvas.keyReleased(keyCode);
    }

    /** Polls the condition every 20 ms; true once it holds, false after timeoutMillis. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis)
            throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }
    /** Holds a key until the condition holds (at most 10 s); true if it did. */
    public boolean hold(int keyCode, BooleanSupplier until) throws InterruptedException
    {
        canvas.keyPressed(keyCode);
        boolean done = waitUntil(until, 10000);
        canvas.keyReleased(keyCode);
        return done;
    }

    /** A private int, byte or short field of the game. */
    public int field(String name) throws Exception
    {
        Field f = ScorpionKingApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(app)).intValue();
    }

    /**
     * The level select offers the levels up to highestLevel, which the game reads from its
     * settings record: the game writes the record, highestLevel (the byte before the last) is
     * raised to 5 and the game reads it back, as it does at start.
     */
    public void unlockLevels() throws Exception
    {
        app.saveSettings();
        RecordStore r = RecordStore.openRecordStore("settingData", false);
        byte[] b = r.getRecord(1);
        b[b.length - 2] = 5;
        r.setRecord(1, b, 0, b.length);
        r.closeRecordStore();
        app.loadSettings();
    }

    /** From the main menu: level select, the level, F1 through its transition pages, until play. */
    public void startLevel(int level) throws Exception
    {
        press(-6);
        if (!waitUntil(() -> ScorpionKingApp.menuScreen == 1, 2000))
            throw new AssertionError("no level select");
        while (ScorpionKingApp.menuCursor != level)
            press(ScorpionKingApp.menuCursor < level ? -2 : -1);
        press(-6);
        passPages();
    }

    /**
     * F1 on each transition page (intro, objective, accomplished, scores) until play runs. The
     * frame that opens a page may still clear the keys after it, so each press comes a little later.
     */
    public void passPages() throws Exception
    {
        while (!playing())
        {
            if (!waitUntil(() -> playing() || canvas.screenState == 5 && ScorpionKingApp.phase != 0
                    && ScorpionKingApp.phase != 4, 10000))
                throw new AssertionError("no transition page");
            Thread.sleep(300);
            if (!playing())
                press(-6);
        }
    }

    /**
     * On level 0, from the start: goes round the guard so the cursor never touches it (its TARGET
     * dialog would hold the game and load the level's texts) and shoots it from below.
     */
    public void shootTheLevel0GuardFromBelow() throws Exception
    {
        if (!hold(-4, () -> app.playerX >= 32) || !hold(-2, () -> app.playerY >= 84) || !hold(-3, () -> app.playerX <= 0))
            throw new AssertionError("the cursor did not get below the guard");
        press(53);
    }

    /** Walks up to enemies[0], faces it and strikes with 5 until done; false after 30 s. */
    public boolean fight(BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            short[] enemy = app.enemies[0];
            int dx = enemy[1] + Math.abs(enemy[3]) - app.playerX - ScorpionKingApp.scrollX;
            if (Math.abs(dx) > 36 || (dx < 0) != (field("facing") == 4))
            {
                press(dx < 0 ? -3 : -4);
                continue;
            }
            canvas.keyPressed(53);
            waitUntil(done, 250);
            canvas.keyReleased(53);
        }
        return true;
    }

    /** True while a level is played (screen 3, no transition or message running). */
    public boolean playing()
    {
        return canvas.screenState == 3 && ScorpionKingApp.phase == 0;
    }

    /** Moves the highlight to item, selects it with F1 and waits for menu on screen 2. */
    public void pick(int item, int menu) throws Exception
    {
        while (ScorpionKingApp.menuCursor != item)
            press(ScorpionKingApp.menuCursor < item ? -2 : -1);
        press(-6);
        if (!waitUntil(() -> canvas.screenState == 2 && ScorpionKingApp.menuScreen == menu, 5000))
            throw new AssertionError("menu " + menu + " did not open");
    }
}
