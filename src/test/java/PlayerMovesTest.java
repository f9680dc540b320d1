import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's moves on level 4, in order along the level: crouching at the start, the wall and
 * the climb at the block (x 160..191, top y 72), the fall off its far edge, then the swing to the
 * grab tile (x 256, y 64). The floor top is y 112, so a standing player is at y 96.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerMovesTest
{
    private static GameHarness game;

    @BeforeClass
    public static void startLevelFour() throws Exception
    {
        game = GameHarness.start();
        assertTrue(GameHarness.waitUntil(() -> game.canvas.screenState == 2, 20000));
        game.unlockLevels();
        game.startLevel(4);
        assertEquals(64, x());
        assertEquals(96, y());
    }

    /** The player's world x and y. */
    private static int x()
    {
        return game.app.playerX + ScorpionKingApp.scrollX;
    }

    private static int y()
    {
        return game.app.playerY + ScorpionKingApp.scrollY;
    }

    @Test
    public void aDownCrouchesAndUpStandsUp() throws Exception
    {
        assertTrue(game.hold(-2, () -> ScorpionKingApp.playerState == 2));
        Thread.sleep(300);
        assertEquals(2, ScorpionKingApp.playerState);
        assertTrue(game.hold(-1, () -> ScorpionKingApp.playerState == 0));
        assertEquals(64, x());
    }

    @Test
    public void bRightStopsAtTheBlock() throws Exception
    {
        // The 8 px steps stop 8 px before the block's side at x 160.
        assertTrue(game.hold(-4, () -> x() == 152));
        game.canvas.keyPressed(-4);
        Thread.sleep(500);
        game.canvas.keyReleased(-4);
        assertEquals(152, x());
        assertEquals(96, y());
    }

    @Test
    public void cUpClimbsOntoTheBlock() throws Exception
    {
        assertTrue(game.hold(-1, () -> ScorpionKingApp.playerState == 6));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.playerState == 0, 2000));
        assertEquals(180, x());
        assertEquals(56, y());
        Thread.sleep(300);
        assertEquals(0, ScorpionKingApp.playerState);
        assertEquals(56, y());
    }

    @Test
    public void dWalkingOffTheEdgeFallsAndLands() throws Exception
    {
        assertTrue(game.hold(-4, () -> ScorpionKingApp.playerState == 8));
        assertTrue(x() > 191);
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.playerState == 0, 2000));
        assertEquals(96, y());
    }

    @Test
    public void eNineSwingsToTheGrabTileAndLandsBeyondIt() throws Exception
    {
        int start = x();
        assertTrue(game.hold(57, () -> ScorpionKingApp.playerState == 28));
        assertTrue(GameHarness.waitUntil(() -> ScorpionKingApp.playerState == 0, 3000));
        assertTrue(x() > 263 && x() > start + 60);
        assertEquals(96, y());
    }
}
