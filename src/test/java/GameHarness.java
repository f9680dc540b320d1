import java.util.function.BooleanSupplier;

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
}
