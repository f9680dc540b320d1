/*
 * Runs the whole game on one thread: run() loops forever over canvas.screenState, stepping the
 * splash and title screens, the menus through runMenu, level transitions through runTransition and
 * play through update. Each play tick clears the renderer's sprite list, then advances pooled
 * sprites, visible map objects, enemies, the player state machine and pooled effects. All of these
 * read and write the shared short[][] tables objects, enemies and markers, whose columns have
 * fixed meanings. enterLevel loads frames, tiles, palettes and those tables from resources.
 * saveSavepoint and saveSettings write progress and high scores to record stores, which
 * loadSavepoint and loadSettings read back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

// Main MIDlet of the game and its game loop (run). The first two methods after the fields put
// enemies lying inside a region around a source into state 2, and collect the enemies near the
// visible screen area.
public class ScorpionKingApp extends MIDlet implements Runnable {
   /**
    * Map size in 8-pixel cells, set by loadLevel as 1 << n from the level stream. Every mapTiles
    * index in this class is (y / 8) * mapColumns + x / 8, so mapColumns is the row stride. For
    * example, with 64 columns the world point (100, 40) reads cell 5 * 64 + 12 = 332.
    */
   private static int mapColumns;
   /**
    * Bounds vertical movement: falls and map-mode scrolling compare positions against mapRows <<
    * 3, the map height in pixels.
    */
   private static int mapRows;
   /**
    * The collision and tile code takes the player's world position as playerX + scrollX, playerY +
    * scrollY. playerX and playerY alone are what moveView and scrollTo receive.
    */
   public int playerX;
   public int playerY;
   /**
    * Added to playerX and playerY to get world coordinates. initLevelState sets them to half the
    * screen size, falls raise scrollY by 8 per tick up to a limit, and saveSavepoint stores each
    * one as a single byte.
    */
   public static int scrollX;
   public static int scrollY;
   /**
    * Frame drawn for the player's body. It also indexes playerPartStart to find the parts overlaid
    * on that frame, so it must stay below playerPartStart.length.
    */
   short playerFrame;
   /**
    * Holds 0 or 4. Throughout the class, 1 - (facing >> 1) turns it into a sign, +1 for 0 and -1
    * for 4, which mirrors x offsets. It is also passed to addSprite as the flip value.
    */
   private byte facing;
   /**
    * Level index from 0 to 5. Levels 0 to 2 use the "/til1" tiles and start in controlMode 0;
    * levels 3 to 5 use "/til2" and controlMode 1.
    */
   byte level;
   /**
    * Mode number shared by two loops. In screen 3 it is 0 for live play or 1 to 4 for waiting; in
    * screen 5 it selects the step that runTransition performs. The death and caught screens set it
    * to -1.
    */
   static int phase;
   /**
    * Mode that the pause menu returns to, with -1 meaning live play. enterLevel sets it to 0.
    */
   static int pendingPhase;
   /**
    * Read by run() to open the pause menu from the waiting modes. runMenu sets it around its
    * enterLevel calls.
    */
   static boolean isPaused;
   /**
    * Rows of objects (a type 14 chain) and of enemies that currently stand in front of the player,
    * or -1. While either is set and phase is 0, isWallAhead reports a wall without probing tiles.
    */
   private int blockingChainIndex = -1;
   private int blockingEnemyIndex = -1;
   /**
    * Index of the objects row whose platform carries the player, or -1. snapToFloor counts the
    * player as standing while it is 0 or more.
    */
   private int ridingPlatform = -1;
   /**
    * Set to 1 while message is shown; update clears it after six ticks. In map mode it is reused
    * each tick as a 0/1 contact flag and subtracted from sprite 72 to pick the player marker.
    */
   int messageFlag;
   /**
    * Set to 1 by addEffect. updateEffects sets it to 0 once an impact reaches its fifth frame or
    * ends. Map mode spawns a new effect, and draws one HUD sprite, only while it is 0.
    */
   static byte effectFlag;
   /**
    * animStep is the position within playerAnimations[playerState]. animTicks is a sub-counter
    * that idle and walk states use to hold a frame for several ticks.
    */
   public static int animStep = 0;
   private static int animTicks = 0;
   /**
    * Reused for two counters: the message timer, which rises by 4 per tick until it passes 20, and
    * in state 28 the number of pixels the player is pulled per tick toward the grab point.
    */
   public static int cursorX;
   /**
    * Horizontal step that updatePlayerAnimation requests for this tick. It is applied at the end
    * of that method only when isWallAhead(moveX) reports no wall.
    */
   private static int moveX;
   /**
    * Start time of the current tick. waitFrame busy-waits until the given number of milliseconds
    * has passed since this time. update, runMenu and runTransition set it first.
    */
   private long frameStartTime;
   /**
    * Used for every visibility window: screenColumns << 3 and screenRows << 3 give the screen size
    * in pixels, rounded down to whole tiles, and << 2 gives half of it.
    */
   public static int screenColumns;
   public static int screenRows;
   String message;
   /**
    * gameThread runs run() and is started once by startApp. canvasThread runs the canvas and is
    * started in the constructor.
    */
   Thread gameThread;
   private Thread canvasThread;
   /**
    * Static, so every caller shares one renderer. It holds the tile map (mapTiles), the sprite
    * frames (tileInfo), the palettes and the per-frame sprite list that addSprite fills.
    */
   static TileMapRenderer renderer;
   public ScorpionKingCanvas canvas;
   /**
    * Frame lists per player state, read from "/sword". playerAnimations[playerState][animStep]
    * gives playerFrame.
    */
   public byte[][] playerAnimations;
   /**
    * Each enemyParts row holds [0] frame number, [1] tile number counted from 1 (added to
    * playerFrameCount - 1), [2] layer, [3] x offset (drawn at -12 + value, mirrored by facing) and
    * [4] y offset. enemyPartStart gives each frame's first row. playerParts and playerPartStart
    * use the same layout for the player.
    */
   private byte[] enemyPartStart;
   private byte[][] enemyParts;
   private byte[] playerPartStart;
   private byte[][] playerParts;
   /**
    * Map object rows: [0] type, [1] and [2] world x and y (stored in cells and shifted left by 3
    * when loaded), and [3] state. The other columns depend on the type, as the cases of
    * updateObjects show.
    */
   public short[][] objects;
   /**
    * Trigger rows read by drawMarkers: [0] type 6 or 10, [1] and [2] position, [3] dialog step,
    * [4] current text section, [5] last section or required controlMode, [6] and [7] what to
    * reveal when done, [8] hold counter. Moving [1] to -1000 takes a row out of every window.
    */
   public short[][] markers;
   /**
    * Enemy rows. Columns 1 to 6 are shifted left by 3 when loaded, so [5], the patrol limit, is in
    * pixels too. Besides the columns listed at updateEnemies, [10] is health, [11] an attack
    * threshold and [14] a linked enemy or the end step of an attack.
    */
   public short[][] enemies;
   /**
    * Holds six indices; collectVisibleEnemies stops adding once it is full.
    */
   byte[] visibleEnemyIds = new byte[6];
   /**
    * Holds five indices. findVisibleMarkers has no catch, so at most five markers may lie in range
    * at once.
    */
   byte[] visibleMarkers = new byte[5];
   int visibleMarkerCount;
   int visibleEnemyCount;
   /**
    * Eight pooled sprites of six ints each: [0] type (0 means free), [1] current tile, [2] and [3]
    * world position, [4] last tile, [5] flip or speed. spriteFreeList is a ring of free slot
    * numbers.
    */
   private int[][] spriteSlots;
   private byte[] spriteFreeList;
   /**
    * Running counters into spriteFreeList; & 7 wraps them. allocIndex - releaseIndex is the number
    * of slots in use, and enqueueSprite keeps it at 8 or below.
    */
   private int spriteAllocIndex;
   private int spriteReleaseIndex;
   /**
    * Eight pooled effects of eight ints each: [0] kind (0 means free), [1] direction 0 or 4, [2]
    * and [3] position, [4] speed, [5] an extra value, [6] frame counter. The free ring works like
    * the sprite ring.
    */
   private int[][] effects;
   private byte[] effectFreeList;
   private int effectAllocIndex;
   private int effectReleaseIndex;
   byte[] visibleObjectIds = new byte[15];
   String[][] dialogLines;
   String[][] dialogText;
   /**
    * Eighteen strings, alternating labels and values, built by buildResultLines for the results
    * screen.
    */
   String[] resultLines;
   int visibleObjectCount;
   /**
    * Impact animation rows: [0] is the tile number plus one, and [1] and [2] are the x and y added
    * to the effect position. In map mode updateEffects steps through the rows with effects[i][6].
    */
   byte[][] impactFrames = new byte[][]{{1, 92, 40, 3}, {2, 89, 40, 3}, {3, 83, 40, 3}, {4, 82, 40, 3}, {5, 78, 48, 3}, {6, 77, 54, 3}, {7, 70, 60, 3}, {8, 60, 65, 3}};
   /**
    * Up to 20 queued lines of [x0, y0, x1, y1, colour] in screen coordinates. lineCount is reset
    * at the start of update and render, and drawLines paints the queued lines.
    */
   private int[][] lines;
   private int lineCount;
   /**
    * Number of the player's current state. It indexes playerAnimations and is tested across the
    * class. stateBeforeGrab keeps 0 or 2 so that state 28 can return to it.
    */
   public static int playerState = 0;
   public static int stateBeforeGrab = 0;
   /**
    * 0 in map mode (levels 0 to 2 after transition mode 4) and 1 in play. Object type 18 sets -1,
    * which makes updatePlatform return at once. 2 is accepted wherever 1 allows player motion.
    */
   byte controlMode;
   /**
    * Seeded from the clock. (nextInt() & 0x7fffffff) % n yields 0 to n - 1. nextInt() & 5 keeps
    * bits 0 and 2 only, so it yields 0, 1, 4 or 5.
    */
   private final Random random = new Random(System.currentTimeMillis());
   /**
    * Camera offset added to playerY when controlMode is not 0. It ramps between 0 and 40 in steps
    * of 4 and also widens the vertical window of findVisibleMapObjects.
    */
   public int viewOffsetY;
   /**
    * 0 means the player can be hurt. takeDamage raises it from 0 to 1, and update then counts it
    * up to 5 and back to 0. The player is drawn only on even values, so it blinks while hurt.
    */
   public int hurtTimer;
   /**
    * Charge shown by drawPowerBar. It rises by 4 per tick while select is held in state 19 or 25.
    * updatePlayerAnimation then turns it into the effect kind, 1 or 2, for the shot.
    */
   public static byte shotCharge;
   /**
    * Player health, 100 at level start. takeDamage may take it below 0. drawHealthBar fills energy
    * / 4 pixels, so 100 fills the 25-pixel bar.
    */
   static int energy = 100;
   /**
    * 0 while grabbing in state 28, otherwise 1 or 2. It picks which player part layers are drawn.
    * Select with 1 starts a melee state (13 to 17), and with 2 a shot state (19 or 25).
    */
   private byte weapon = 1;
   /**
    * Endpoints of the line drawn during state 28: the player position less gripOffsetX and
    * gripOffsetY at one end, and the world point grabX, grabY found by the scan at the other.
    */
   private int gripOffsetX;
   private int gripOffsetY;
   private int grabX;
   private int grabY;
   /**
    * Ticks spent falling. In state 29, a landing at 12 or more is fatal.
    */
   public static byte fallTicks;
   /**
    * Loop index kept in a field and shared by updateEnemies, updateEffects and update; each of
    * those loops resets it to 0 before use.
    */
   byte enemyIndex;
   /**
    * Transition mode 0 reads it as the next mode for most levels. Enemy and effect code also tests
    * it for 1 before moving objects[6].
    */
   byte textSection;
   /**
    * alertCount rises when an enemy enters state 2 and falls on several paths that move one out of
    * it. alertLevel ramps up while alertCount is positive and opens menu 22 past 400.
    * deadEnemyCount ends a map-mode level when it equals enemies.length.
    */
   public static short alertLevel;
   public static byte alertCount;
   public static byte deadEnemyCount;
   /**
    * Enemy currently allowed to attack, or -1. Other enemies in range check it before they start
    * their own attack.
    */
   private int attackerIndex = -1;
   /**
    * Offset from the chosen enemy to the player, updated by updateNearestEnemy. nearestDistanceSq
    * is reset to Integer.MAX_VALUE after each call.
    */
   private int nearestDx = 0;
   private int nearestDy = 0;
   private int nearestDistanceSq = Integer.MAX_VALUE;
   /**
    * -1, or 0 to 3 for the side on which the tracked enemy lies (see updateNearestEnemy).
    */
   static int arrowDirection = -1;
   /**
    * Five entries, highest first, persisted by saveSettings. makeRoomForHighScore shifts them to
    * insert a new score.
    */
   static String[] highScoreNames = new String[]{"Ember", "Flint", "Sable", "Quill", "Rowan"};
   static int[] highScores = new int[]{5000, 4000, 3000, 2000, 1000};
   /**
    * highestLevel caps the level-select cursor. lastLevelNumber is the last started level plus
    * one, with 0 meaning none. saveSettings stores both as bytes.
    */
   private int highestLevel;
   private int lastLevelNumber;
   /**
    * Text box of the name-entry form. insertIndex is the high-score slot for the new name; update
    * also reuses it as 3 or 4 to remember which key entered state 31.
    */
   TextField nameField;
   int insertIndex;
   /**
    * levelScore is the last level's score and totalScore the running sum kept by buildResultLines.
    * The savepoint stores both.
    */
   private int totalScore;
   private int levelScore;
   /**
    * Mission time, advanced by updateClock once per second of wall time. A lastClockMillis of 0
    * makes the first call count a second at once.
    */
   private int seconds;
   private int minutes;
   private long lastClockMillis;
   public String clockText;
   /**
    * buildResultLines shows and scores these: each retry costs 50, each kill earns 50 and each
    * item 10.
    */
   private int retryCount;
   private int killCount;
   private int itemCount;
   /**
    * Raised by 10 for each type 16 pickup.
    */
   private int frameInterval = 1000;
   /**
    * Persisted by saveSettings. loadSettings sets it to 1 when no settings record exists.
    */
   byte cameraMode = 1;
   /**
    * Frame lists per enemy type and state; enemyAnimations[[0]][[7]][step] gives the enemy's frame
    * [8].
    */
   private byte[][][] enemyAnimations;
   /**
    * Guards the single start of gameThread in startApp.
    */
   private boolean threadStarted;
   /**
    * menuItems is the label list that drawMenu shows, menuScreen is the screen that runMenu
    * handles, and menuCursor is the highlighted row. In the scrolling text views menuCursor is
    * also the first visible row.
    */
   static String[] menuItems;
   public static byte menuScreen = 0;
   static byte menuCursor = 0;
   /**
    * Counters used by drawMarkers. While a box opens or closes they hold its size; while text
    * types they hold the line and character position.
    */
   private int dialogIndex;
   private int animTimer;
   /**
    * Text tables from "/mt". optionLabels holds menu label lists by menu number (3 is the pause
    * menu). freeMenuText releases optionLabels, helpTexts and aboutTexts.
    */
   String[][] optionLabels;
   String[] helpTexts;
   String[] aboutTexts;
   String[][] promptTexts;
   String[] commandLabels;
   /**
    * Sizes of the tile ranges in renderer.tileInfo, which run player, weapons, enemies, then
    * elements. Sums of these sizes locate each range.
    */
   short playerFrameCount = 29;
   short weaponFrameCount = 23;
   short enemyFrameCount = 11;
   short elementFrameCount = 62;
   /**
    * Set to -1 when a type 10 sprite ends, when a level is entered, and once while alertLevel
    * winds down from a tick value of 1.
    */
   int ticks;

   /**
    * Alerts every enemy whose 200x40 box (100 to each side of its drawn x, from 16 above its feet)
    * meets the source. origin picks whether sourceIndex names an objects row (0) or an enemies row
    * (1), as in intersectsRegion. Each alerted enemy adds one to alertCount, gets [3] = 16 and
    * starts the first frame of state 2. Enemies already in state 2, 8 or 9 are left alone, so none
    * is counted twice.
    */
   private final void alertNearbyEnemies(short origin, int sourceIndex) {
      // controlMode is rechecked on every pass, so the sweep stops as soon as it becomes non-zero.
      for(int index = 0; this.controlMode == 0 && index < this.enemies.length; ++index) {
         if (index != sourceIndex && this.enemies[index][7] != 8 && this.enemies[index][7] != 2 && this.enemies[index][7] != 9 && this.intersectsRegion(origin, sourceIndex, this.enemies[index][1] + Math.abs(this.enemies[index][3]) - 100, this.enemies[index][2] + this.enemies[index][4] - 16, 200, 40) == 1) {
            this.enemies[index][7] = 2;
            ++alertCount;
            this.enemies[index][3] = 16;
            this.enemies[index][12] = 0;
            this.enemies[index][8] = this.enemyAnimations[this.enemies[index][0]][this.enemies[index][7]][0];
         }
      }

   }

   /**
    * Rebuilds visibleEnemyIds in enemies order for the loops in updateEnemies, updateEffects and
    * update. It runs twice per map-mode tick.
    */
   final void collectVisibleEnemies() {
      this.visibleEnemyCount = 0;

      try {
         for(int index = 0; index < this.enemies.length; ++index) {
            short[] enemy;
            // Keeps enemies within screenColumns*8 across and screenRows*8 + screenRows/8 up or
            // down of the view point. screenColumns=20 gives ±160 and screenRows=16 gives ±130.
            // State 9 is never listed.
            if ((enemy = this.enemies[index])[1] + Math.abs(enemy[3]) >= this.playerX + scrollX - (screenColumns << 3) && enemy[1] + Math.abs(enemy[3]) <= this.playerX + scrollX + (screenColumns << 3) && enemy[2] + enemy[4] >= this.playerY + scrollY - (screenRows << 3) - (screenRows >> 3) && enemy[2] + enemy[4] <= this.playerY + scrollY + (screenRows << 3) + (screenRows >> 3) && enemy[7] != 9) {
               // visibleEnemyIds holds 6 entries. A seventh store throws before the count rises, so
               // visibleEnemyCount stops at 6 and the remaining enemies are left out.
               this.visibleEnemyIds[this.visibleEnemyCount] = (byte)index;
               ++this.visibleEnemyCount;
            }
         }

      } catch (Exception ignored) {
      }
   }

   /**
    * Returns 1 while the direction key of the current facing is held (LEFT with facing 4, RIGHT
    * with facing 0), else 0.
    */
   private final int horizontalInput() {
      return this.isLeftPressed() && this.facing == 4 || this.isRightPressed() && this.facing == 0 ? 1 : 0;
   }

    /**
     * Draws the active enemies and advances the behaviour state of each one.
     * Enemy rows: [0] type, [1]/[2] position, [3]/[4] offsets, [7] state,
     * [8] frame, [9] facing, [12] animation step, [13] timer.
     */
    private final void updateEnemies() {
        // The target is the player's box: 11 left of the world x, 12 above the world y and 32
        // high. In playerState 2 or 3 it starts 8 lower and is 24 high.
        short targetX = (short) (scrollX + playerX - 11);
        short targetY = (short) (scrollY + playerY - 12 + (playerState != 2 && playerState != 3 ? 0 : 8));
        short targetHeight = (short) (playerState != 2 && playerState != 3 ? 32 : 24);
        try {
            enemyIndex = 0;
            while (enemyIndex < visibleEnemyCount) {
                byte id = visibleEnemyIds[enemyIndex];
                short[] enemy;
                // [3] is an offset from [1] whose sign follows the walking direction, so the drawn
                // x is always [1] + |[3]|. enemyX and enemyY are the corner 12 left of and 16
                // above that point.
                short enemyX = (short) ((enemy = enemies[id])[1] + Math.abs(enemy[3]) - 12);
                short enemyY = (short) (enemy[2] + enemy[4] - 16);
                // dx and dy run from the enemy's corner to the player's corner. State 3 steers by
                // the sign of dx, and states 4, 6 and 7 compare |dx| with fixed reaches.
                int dx = targetX - enemyX;
                int dy = targetY - enemyY;
                // Dying enemies blink
                if ((enemy[13] & 1) == 0 && (enemy[7] == 8 || enemy[7] == 7) || enemy[7] != 8 && enemy[7] != 7) {
                    // The body tile is [8] + playerFrameCount + weaponFrameCount, which puts enemy
                    // frames after the player and weapon ranges. With the defaults, [8] = 3 draws
                    // tile 55.
                    renderer.addSprite((short) (enemy[1] + Math.abs(enemy[3])), (short) (enemy[2] + enemy[4] + 2),
                            enemy[8] + playerFrameCount + weaponFrameCount, 1, (byte) enemy[9]);
                    int frame = enemy[8];
                    if (level != 5) {
                        frame = enemy[8] + 11;
                    }
                    // enemyPartStart gives the first enemyParts row for a frame, and % 21 keeps the
                    // index within 0..20. For example, outside level 5, [8]=12 becomes frame 23
                    // and reads enemyPartStart[2].
                    int part = enemyPartStart[frame % 21];
                    // +1 when facing 0 and -1 when facing 4; it mirrors each part's x offset.
                    int direction = 1 - (enemy[9] >> 1);
                    // Overlay the parts that belong to the current frame
                    if (enemy[0] != 5 && enemy[0] != 2 && enemy[0] != 6 && enemy[0] != 7) {
                        // Rows of enemyParts must be grouped by frame number, with enemyPartStart
                        // pointing at each group's first row. The loop stops at the end of the
                        // table or at the first row of another frame.
                        for (; part < enemyParts.length && enemyParts[part][0] == frame; part++) {
                            if (enemyParts[part][2] >= 3) {
                                renderer.addSprite((short) (enemy[1] + Math.abs(enemy[3]) + direction * (-12 + enemyParts[part][3])),
                                        (short) (enemy[2] + enemy[4] - 8 + enemyParts[part][4]), playerFrameCount + enemyParts[part][1] - 1, 4,
                                        (byte) enemy[9]);
                            }
                        }
                    } else {
                        // Types 2, 5, 6 and 7 draw the leading parts of the frame with layer 2 or
                        // less, stopping at the first higher layer.
                        for (; enemyParts[part][2] <= 2 && enemyParts[part][0] == frame; part++) {
                            renderer.addSprite((short) (enemy[1] + Math.abs(enemy[3]) + direction * (-12 + enemyParts[part][3])),
                                    (short) (enemy[2] + enemy[4] - 8 + enemyParts[part][4]), playerFrameCount + enemyParts[part][1] - 1, 4,
                                    (byte) enemy[9]);
                        }
                    }
                }
                // (facing ^ enemy[9]) != 0 holds only when the two face different ways. The box is
                // the player's, widened 8 to the left and 38 wide. Within this loop only the same
                // id clears blockingEnemyIndex, so one enemy moving off does not drop another's
                // block.
                if (intersectsRegion(1, id, targetX - 8, targetY, 38, targetHeight) == 1 && (facing ^ enemy[9]) != 0
                        && enemy[7] != 8 && enemy[7] != 9) {
                    blockingEnemyIndex = id;
                } else if (blockingEnemyIndex == id) {
                    blockingEnemyIndex = -1;
                }
                // Behaviour by state [7]. Each branch may change [7]; most also restart [12] and
                // pick the first frame of the new state's list, so the next tick starts the new
                // animation from its first step.
                switch (enemy[7]) {
                    case 0:
                        enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                        switch (enemy[0]) {
                            case 2:
                            case 3:
                                // For types 2 and 3, an [11] of -3 or -1 keeps the enemy in state
                                // 0 for good, stepping its idle frames at random. Any other value
                                // also gives a 1 in 16 chance per tick to start patrolling in
                                // state 1.
                                switch (enemy[11]) {
                                    case -3:
                                        if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                            enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                            // (nextInt() & 0xf) == 0 holds for one value in
                                            // sixteen, so a frame advances on average every 16
                                            // ticks.
                                            if ((random.nextInt() & 0xf) == 0) {
                                                enemy[12]++;
                                            }
                                            break;
                                        }
                                        enemy[12] = 0;
                                        break;
                                    case -1:
                                        if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                            enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                            if ((random.nextInt() & 0xf) == 0) {
                                                enemy[12]++;
                                            }
                                            break;
                                        }
                                        enemy[12] = 0;
                                        break;
                                    default:
                                        if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                            enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                            if ((random.nextInt() & 0xf) == 0) {
                                                enemy[12]++;
                                            }
                                        } else {
                                            enemy[12] = 0;
                                        }
                                        if ((random.nextInt() & 0xf) == 0) {
                                            enemy[7] = 1;
                                            enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                        }
                                        break;
                                }
                                break;
                            case 4:
                            case 5:
                            case 7:
                                // Types 4, 5 and 7 wake when the player's box, widened 40 to the
                                // left and 102 wide, meets them. They enter state 3 facing against
                                // the player's facing, and [13] restarts.
                                if (intersectsRegion(1, id, targetX - 40, targetY, 102, targetHeight) == 1) {
                                    enemy[13] = 0;
                                    enemy[7] = 3;
                                    enemy[9] = (short) (facing ^ 4);
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                }
                                break;
                            case 6:
                                enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (enemy[0]) {
                            case 2:
                            case 3:
                                // Patrol with [5] = 40: [3] climbs 4 to 40 by 1 per tick, so the
                                // enemy walks right. At 40 it turns: -40 + 4 = -36, and climbing
                                // toward 0 shrinks |[3]|, so it walks back left. At 0 it turns
                                // again to 4. A 1 in 8 roll at each turn point sends it idle
                                // instead.
                                if (Math.abs(enemy[3]) < enemy[5] && Math.abs(enemy[3]) != 0) {
                                    enemy[3]++;
                                } else if ((random.nextInt() & 7) == 0) {
                                    enemy[7] = 0;
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                } else {
                                    enemy[9] = enemy[9] == 0 ? (short) 4 : (short) 0;
                                    enemy[3] = (short) -enemy[3];
                                    enemy[3] += 4;
                                }
                                // Steps through the state's frame list. When [12] reaches the list
                                // length it restarts at 0, and that tick keeps the frame already
                                // set.
                                if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                } else {
                                    enemy[12] = 0;
                                }
                                if (enemy[3] >= 0) {
                                    enemy[9] = 0;
                                    break;
                                }
                                enemy[9] = 4;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // Types 4 to 7 chase in state 3 once the player is in the same
                                // 102-wide box. Otherwise they walk 2 pixels per tick while no
                                // wall is ahead and a solid tile lies 8 ahead at foot level. At an
                                // edge or wall, a 0 to 99 roll in [13] sends them idle on 0 and
                                // turns them round otherwise.
                                if (intersectsRegion(1, id, targetX - 40, targetY, 102, targetHeight) == 1) {
                                    enemy[13] = 0;
                                    enemy[7] = 3;
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                    break;
                                }
                                if (isEnemyWallAhead(id, 1) != 1 && isEnemyBlockedBelow(id) != 0) {
                                    enemy[1] += 2 * (1 - (enemy[9] >> 1));
                                } else {
                                    enemy[13] = (short) ((random.nextInt() & 0x7fffffff) % 100);
                                    if (enemy[13] == 0) {
                                        enemy[7] = 0;
                                        enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                    } else {
                                        enemy[9] = enemy[9] == 0 ? (short) 4 : (short) 0;
                                    }
                                }
                                if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                enemy[12] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (enemy[0]) {
                            case 2:
                            case 3:
                                // Types 2 and 3 in state 2 loop their alert frames and pull the
                                // enemy named by [14] into state 2 as well; [14] must be a valid
                                // enemies index. They keep patrolling at 2 pixels per tick with
                                // the same turn rule as state 1.
                                if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                } else {
                                    enemy[12] = 0;
                                    // On level 0, markers[1][3] == -1 marks the counter as
                                    // unplaced. It is moved to the player's world position once,
                                    // and [3] is set to 0 so this does not repeat.
                                    if (level == 0 && markers[1][3] == -1) {
                                        markers[1][1] = (short) (playerX + scrollX);
                                        markers[1][2] = (short) (playerY + scrollY);
                                        markers[1][3] = 0;
                                    }
                                }
                                if (enemies[enemy[14]][7] != 2 && enemies[enemy[14]][7] != 8 && enemies[enemy[14]][7] != 9) {
                                    enemies[enemy[14]][7] = 2;
                                    alertCount++;
                                }
                                if (Math.abs(enemy[3]) < enemy[5] && Math.abs(enemy[3]) != 0) {
                                    enemy[3] += 2;
                                } else {
                                    enemy[3] = (short) -enemy[3];
                                    enemy[3] += 2;
                                }
                                if (enemy[3] >= 0) {
                                    enemy[9] = 0;
                                    break;
                                }
                                enemy[9] = 4;
                                break;
                            case 4:
                                // Type 4 turns toward the player and goes straight to state 3.
                                // Facing left, [3] takes -[5] and [1] drops by [5], so [1] + |[3]|
                                // stays at the old [1].
                                enemy[7] = 3;
                                enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                if (enemy[1] < -25 + scrollX + playerX + 13) {
                                    enemy[9] = 0;
                                    enemy[3] = 0;
                                } else {
                                    enemy[9] = 4;
                                    enemy[3] = (short) -enemy[5];
                                }
                                enemy[1] -= Math.abs(enemy[3]);
                                break;
                            case 5:
                            case 6:
                            case 7:
                                // Types 5 to 7, while the player is in the 102-wide box and not
                                // hurt, attack in state 4 once [12] has reached [11] and take the
                                // attacker slot. Until then they fold the offset and keep chasing.
                                if (hurtTimer == 0 && intersectsRegion(1, id, targetX - 40, targetY, 102, targetHeight) == 1) {
                                    if (enemy[12] >= enemy[11]) {
                                        attackerIndex = id;
                                        enemy[7] = 4;
                                        enemy[13] = 0;
                                        enemy[12] = 0;
                                        if (enemy[0] == 6) {
                                            // (r & 5) is 0, 1, 4 or 5, so % 3 * 5 gives 0, 5, 5 or
                                            // 10, and [12] = [14] / 5 starts the attack at step 0,
                                            // 1, 1 or 2.
                                            enemy[14] = (short) ((random.nextInt() & 5) % 3 * 5);
                                            enemy[12] = (short) (enemy[14] / 5);
                                        }
                                    } else {
                                        // Folding [3] into [1] keeps the drawn x in place while
                                        // [3] restarts from 0; the same pattern recurs below.
                                        enemy[1] += Math.abs(enemy[3]);
                                        enemy[3] = 0;
                                        enemy[7] = 3;
                                        enemy[12] = 0;
                                    }
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                    break;
                                }
                                // Out of range the enemy chases in state 3, facing the player.
                                // Facing right also zeroes [3]; facing left keeps it.
                                enemy[7] = 3;
                                enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                if (enemy[1] < targetX) {
                                    enemy[9] = 0;
                                    enemy[3] = 0;
                                    break;
                                }
                                enemy[9] = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (enemy[0]) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                {
                                    // Type 4 attacks from 30 pixels away, the others from 10. The
                                    // test box reaches that far on each side of the 22-wide player
                                    // box.
                                    short reach = (short) (enemy[0] == 4 ? 30 : 10);
                                    if (enemy[0] == 6 && intersectsRegion(1, id, targetX - 24, targetY, 70, targetHeight) == 1
                                            && (random.nextInt() & 5) % 3 == 2
                                            && (playerState != 8 || playerState != 9)
                                            && (playerState == 13 || playerState == 14 || playerState == 16 || playerState == 19
                                                    || playerState == 25)) {
                                        enemy[7] = 5;
                                        enemy[12] = 0;
                                    } else if (intersectsRegion(1, id, targetX - reach, targetY, 22 + reach * 2, targetHeight) == 1) {
                                        // [13] counts ticks within reach. When it reaches [11] and
                                        // another enemy holds the attacker slot, a type 4 holder
                                        // is pushed into state 6 and this enemy takes over.
                                        // Against any other holder, this enemy backs off into
                                        // state 6 if it overlaps the holder's 32x32 box.
                                        if (enemy[13] >= enemy[11]) {
                                            if (attackerIndex != -1 && attackerIndex != id) {
                                                if (enemies[attackerIndex][0] == 4) {
                                                    enemies[attackerIndex][7] = 6;
                                                    enemies[attackerIndex][12] = 0;
                                                    enemies[attackerIndex][13] = 0;
                                                    attackerIndex = id;
                                                    enemy[7] = 4;
                                                } else if (intersectsRegion(1, attackerIndex, enemy[1] + Math.abs(enemy[3]) - 16,
                                                        enemy[2] + Math.abs(enemy[4]), 32, 32) == 1) {
                                                    enemy[7] = 6;
                                                    enemy[12] = 0;
                                                    enemy[13] = 0;
                                                }
                                            } else {
                                                enemy[7] = 4;
                                                attackerIndex = id;
                                                enemy[12] = 0;
                                                // (r & 5) % 2 is 0 or 1, so [14] becomes 3 or 6; the
                                                // type 6 attack in state 4 ends at step [14] - 1.
                                                if (enemy[0] == 6) {
                                                    enemy[14] = (short) ((random.nextInt() & 5) % 2);
                                                    enemy[12] = (short) (enemy[14] * 3);
                                                    enemy[14] = (short) (enemy[14] == 0 ? 3 : 6);
                                                }
                                            }
                                            enemy[12] = 0;
                                            enemy[13] = 0;
                                        }
                                        // [13] is cleared when an attack starts, so [11] sets how
                                        // many ticks within reach pass between attacks.
                                        enemy[13]++;
                                        enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                    } else {
                                        if (attackerIndex != -1 && attackerIndex != id && intersectsRegion(1, attackerIndex,
                                                enemy[1] + Math.abs(enemy[3]) - 16, enemy[2] + Math.abs(enemy[4]), 32, 32) == 1) {
                                            enemy[7] = 6;
                                            enemy[12] = 0;
                                            enemy[13] = 0;
                                        } else if (isEnemyBlockedBelow(id) == 1 && isEnemyWallAhead(id, 1) == 0) {
                                            enemy[9] = (short) (enemyX < targetX ? 0 : 4);
                                            enemy[1] += dx > 0 ? 4 : -4;
                                        } else if (Math.abs(dy) > 20 || Math.abs(dx) > 50) {
                                            enemy[7] = 1;
                                            enemy[9] = enemy[9] == 0 ? (short) 4 : (short) 0;
                                        }
                                        enemy[14] = 0;
                                    }
                                    // Whatever happened above, the enemy ends the tick facing the
                                    // player.
                                    enemy[9] = (short) (enemyX < targetX ? 0 : 4);
                                    if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                        enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                        enemy[12]++;
                                        break;
                                    }
                                    enemy[12] = 0;
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (enemy[0]) {
                            case 4:
                                // Type 4 stores a roll in [13] each tick. Its shot leaves 16
                                // pixels ahead on the last frame of the attack list, so each
                                // attack fires once.
                                enemy[13] = (short) (random.nextInt() & 5);
                                if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                    if (enemy[12] == enemyAnimations[enemy[0]][enemy[7]].length - 1) {
                                        addEffect(1, enemy[9], enemy[1] + Math.abs(enemy[3]) + (1 - (enemy[9] >> 1)) * 16,
                                                enemy[2] + enemy[4] - 2, 10, 0);
                                    }
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                // After the attack, a player 30 pixels or closer with no wall
                                // behind the enemy makes it back off in state 6; otherwise it
                                // folds the offset and returns to state 3. The attacker slot is
                                // released either way.
                                if (Math.abs(dx) <= 30 && isEnemyWallAhead(id, -1) == 0) {
                                    enemy[12] = 0;
                                    enemy[7] = 6;
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[13] = 0;
                                } else {
                                    enemy[1] += Math.abs(enemy[3]);
                                    enemy[3] = 0;
                                    enemy[13] = 0;
                                    enemy[7] = 3;
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                    enemy[12] = 0;
                                }
                                if (attackerIndex == id) {
                                    attackerIndex = -1;
                                }
                                break;
                            case 5:
                            case 7:
                                enemy[13] = (short) (random.nextInt() & 5);
                                // Deals 10 damage on every state 4 frame in which the enemy hits
                                // the obstacle test. This requires hurtTimer to be 0 and the game
                                // state not to be 4 or 5.
                                if (hurtTimer == 0 && enemyPartsTouchPlayer(id) == 1 && playerState != 4 && playerState != 5) {
                                    takeDamage(10, true);
                                }
                                // Types 5 and 7 play the first four frames of their attack, one
                                // per tick. Then they fold the offset and return to state 2 with
                                // [12] and [13] cleared.
                                if (enemy[12] < 4) {
                                    if (enemy[0] != 5 && enemy[0] != 7) {
                                        if (enemy[0] == 6) {
                                            Math.abs(random.nextInt());
                                            enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                            break;
                                        }
                                        enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                        enemy[12]++;
                                        break;
                                    }
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                if (isEnemyWallAhead(id, 1) == 0 && enemy[13] <= 1 && enemy[0] == 6) {
                                    attackerIndex = -1;
                                    enemy[12] = 0;
                                    enemy[7] = 6;
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[13] = 0;
                                    break;
                                }
                                enemy[1] += Math.abs(enemy[3]);
                                enemy[3] = 0;
                                enemy[13] = 0;
                                enemy[7] = 2;
                                enemy[12] = 0;
                                enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                break;
                            case 6:
                                // Type 6 plays the attack up to step [14] - 1 and may hurt the
                                // player on each tick its parts touch.
                                enemy[13] = (short) (random.nextInt() & 5);
                                if (hurtTimer == 0 && enemyPartsTouchPlayer(id) == 1 && playerState != 4 && playerState != 5) {
                                    takeDamage(10, true);
                                }
                                if (enemy[12] < enemy[14] - 1) {
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                // (r & 5) > 2 holds for 4 or 5. Type 6 then backs off in state 6
                                // unless a wall is ahead; otherwise it returns to state 3.
                                if (isEnemyWallAhead(id, 1) == 0
                                        && ((random.nextInt() & 5) > 2 || intersectsRegion(1, id, targetX - 18, targetY, 58, targetHeight) == 1)) {
                                    attackerIndex = -1;
                                    enemy[7] = 6;
                                } else {
                                    enemy[7] = 3;
                                }
                                enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                enemy[12] = 0;
                                enemy[13] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        // State 5 plays its own list. Then the enemy steps 8 pixels forward after
                        // each run of that list, until the player comes within 20 pixels on either
                        // side, at which point it attacks with a random start step as in state 2.
                        if (enemy[12] < enemyAnimations[enemy[0]][5].length) {
                            enemy[8] = enemyAnimations[enemy[0]][5][enemy[12]];
                            enemy[12]++;
                            break;
                        }
                        enemy[12] = 0;
                        if (intersectsRegion(1, id, targetX - 20, targetY, 62, targetHeight) == 0) {
                            enemy[1] += (1 - (enemy[9] >> 1)) * 8;
                        } else {
                            enemy[7] = 4;
                            enemy[14] = (short) ((random.nextInt() & 5) % 3 * 5);
                            enemy[12] = (short) (enemy[14] / 5);
                        }
                        enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                        break;
                    case 6:
                        switch (enemy[0]) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                {
                                    // Backing off moves 4 pixels against the facing per tick, but
                                    // only while no wall is behind and a solid tile lies 16 behind
                                    // at foot level.
                                    if (isEnemyWallAhead(id, -1) == 0 && isEnemyBlockedAhead(id, -1) == 1) {
                                        enemy[1] -= 4 * (1 - (enemy[9] >> 1));
                                    }
                                    if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                        enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                        enemy[12]++;
                                        break;
                                    }
                                    enemy[12] = 0;
                                    // The enemy leaves the retreat only when it is farther than 30
                                    // pixels (type 4) or 15 pixels (other types) and no attacker
                                    // is set or it does not overlap the attacker's 32x32 box.
                                    int retreatDistance = enemy[0] == 4 ? 30 : 15;
                                    if (Math.abs(dx) > (short) retreatDistance && (attackerIndex == -1 || attackerIndex != id
                                            && intersectsRegion(1, attackerIndex, enemy[1] + Math.abs(enemy[3]) - 16,
                                                    enemy[2] + Math.abs(enemy[4]), 32, 32) != 1)) {
                                        if (enemy[0] != 6 && enemy[0] != 7 || (random.nextInt() & 5) >= 3) {
                                            enemy[1] += Math.abs(enemy[3]);
                                            enemy[3] = 0;
                                            enemy[7] = 3;
                                        } else {
                                            attackerIndex = id;
                                            enemy[7] = 4;
                                        }
                                        enemy[12] = 0;
                                        enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                        break;
                                    }
                                    if (isEnemyWallAhead(id, -1) == 0 && isEnemyBlockedAhead(id, -1) == 1) {
                                        enemy[1] -= 4 * (1 - (enemy[9] >> 1));
                                        break;
                                    }
                                    // Still close and unable to back off, the enemy attacks at
                                    // once. [11] = 1 lets later state-3 passes attack after a
                                    // single tick in reach.
                                    enemy[11] = 1;
                                    enemy[7] = 4;
                                    enemy[12] = 0;
                                    if (enemy[0] == 6) {
                                        enemy[14] = (short) ((random.nextInt() & 5) % 3 * 5);
                                        enemy[12] = (short) (enemy[14] / 5);
                                    }
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 7:
                        switch (enemy[0]) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // The hit state counts [12] through the list length without
                                // changing [8], so the frame chosen when the hit landed stays up.
                                if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                    enemy[12]++;
                                } else {
                                    if (enemy[0] != 6 && enemy[0] != 7 || (random.nextInt() & 5) != 3) {
                                        // roll is 0, 1, 4 or 5. A type 7 backs off into state 6 on
                                        // 0 or 1; other results fold the offset and return to
                                        // state 3.
                                        int roll = random.nextInt() & 5;
                                        if (intersectsRegion(1, id, targetX - 16, targetY, 54, targetHeight) == 1 && enemy[0] == 6 && roll == 3
                                                || enemy[0] == 7 && roll <= 3) {
                                            attackerIndex = -1;
                                            enemy[7] = 6;
                                        } else {
                                            enemy[1] += Math.abs(enemy[3]);
                                            enemy[7] = 3;
                                        }
                                    } else {
                                        enemy[7] = 4;
                                        if (enemy[0] == 6) {
                                            enemy[14] = (short) ((random.nextInt() & 5) % 3 * 5);
                                            enemy[12] = (short) (enemy[14] / 5);
                                        }
                                    }
                                    // Every exit clears [3], [12] and [13]; the increment below
                                    // then makes [13] start the new state at 1.
                                    enemy[3] = 0;
                                    enemy[12] = 0;
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                    enemy[13] = 0;
                                }
                                enemy[13]++;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        // killCount is incremented on every frame in state 8 while step [12] is
                        // still 0.
                        if (enemy[12] == 0) {
                            killCount++;
                        }
                        switch (enemy[0]) {
                            case 2:
                            case 3:
                                // deadEnemyCount counts each type 2 or 3 once, on its first
                                // state-8 tick; update ends a map-mode level when it equals
                                // enemies.length.
                                if (enemy[12] == 0) {
                                    deadEnemyCount++;
                                }
                                if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length - 1) {
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                } else {
                                    // After the death animation, the enemy alerts its neighbours
                                    // each tick. When textSection is 1 and objects[6][3] is 0, it
                                    // also moves objects[6] to the player. Once [13] passes 10,
                                    // [1] goes to -1000, which takes the enemy out of every
                                    // window.
                                    alertNearbyEnemies((short) 1, id);
                                    if (textSection == 1 && objects[6][3] == 0) {
                                        objects[6][1] = (short) (playerX + scrollX);
                                        objects[6][2] = (short) (playerY + scrollY);
                                    }
                                    if (enemy[13] <= 10) {
                                        enemy[13]++;
                                    } else {
                                        enemy[1] = -1000;
                                        enemy[13] = 12;
                                    }
                                }
                                enemy[13]++;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                if (attackerIndex == id) {
                                    attackerIndex = -1;
                                }
                                // Types 4 to 7 first fall 8 pixels per tick until ground lies 8
                                // ahead at foot level, then play the death list; the attacker slot
                                // is freed at once.
                                if (isEnemyBlockedBelow(id) == 0) {
                                    enemy[4] += 8;
                                    break;
                                }
                                if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                // [13] counts 15 ticks after the death animation before the enemy
                                // moves to x -1000. A type 7 then places markers[7] at the player,
                                // and a type 6 ends the level with results and mode 6.
                                if (enemy[13] >= 15) {
                                    enemy[1] = -1000;
                                    if (enemy[0] == 7) {
                                        markers[7][1] = (short) (playerX + scrollX);
                                        markers[7][2] = (short) (playerY + scrollY);
                                        break;
                                    }
                                    if (enemy[0] == 6) {
                                        playerState = 38;
                                        animStep = 0;
                                        weapon = 2;
                                        resultLines = buildResultLines();
                                        canvas.screenState = 5;
                                        phase = 6;
                                    }
                                    break;
                                }
                                enemy[13]++;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        enemy[1] = -1000;
                        break;
                    case 10:
                        switch (enemy[0]) {
                            case 4:
                            case 5:
                            case 7:
                                // State 10 falls 8 pixels per tick until ground is found. Having
                                // fallen more than 40 pixels, the enemy goes to state 9; otherwise
                                // [3] is folded into [1], [4] into [2], and it returns to state 2.
                                if (isEnemyBlockedBelow(id) == 0) {
                                    enemy[4] += 8;
                                } else if (enemy[4] > 40) {
                                    enemy[7] = 9;
                                } else {
                                    enemy[1] += Math.abs(enemy[3]);
                                    enemy[3] = 0;
                                    enemy[7] = 2;
                                    enemy[13] = 0;
                                    enemy[12] = 0;
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][0];
                                    enemy[2] += enemy[4];
                                    enemy[4] = 0;
                                }
                                if (enemy[12] < enemyAnimations[enemy[0]][enemy[7]].length) {
                                    enemy[8] = enemyAnimations[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                enemy[12] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                enemyIndex++;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

  // Sprite slots are recycled through a ring of free indices.
  private final void resetSpriteQueue() {
    // Also allocates the 20-line buffer that addLine fills; loadGameData calls this once the data
    // is read.
    spriteSlots = new int[8][6];
    lines = new int[20][5];
    spriteFreeList = new byte[8];
    spriteAllocIndex = 0;
    spriteReleaseIndex = 0;
    // The ring starts holding slots 0 to 7 in order.
    for (int i = 0; i < 8; i++) spriteFreeList[i] = (byte) i;
  }

  /**
   * Takes the next free slot from the ring. A ninth live sprite fails the test below and is
   * dropped without notice. For example, enqueueSprite(9, 79, x, y, 80, 0) plays tiles 79 and 80
   * at (x, y) and then frees the slot.
   */
  private final void enqueueSprite(
      int type, int data1, int data2, int data3, int data4, int data5) {
    if (spriteAllocIndex < spriteReleaseIndex + 8) {
      int[] e = spriteSlots[spriteFreeList[spriteAllocIndex++ & 7]];
      e[0] = type;
      e[1] = data1;
      e[2] = data2;
      e[3] = data3;
      e[4] = data4;
      e[5] = data5;
    }
  }

  /**
   * Type 0 marks the slot free, and the index goes back into the ring at the release position,
   * where a later enqueueSprite will reuse it.
   */
  private final void releaseSprite(int idx) {
    spriteSlots[idx][0] = 0;
    spriteFreeList[spriteReleaseIndex++ & 7] = (byte) idx;
  }

  /**
   * Runs every slot each tick. Free slots have type 0, which matches no case. Types 6 to 10 play
   * tiles sp[1] through sp[4] at sp[2], sp[3]; types 4 and 5 run a counter to a fixed limit.
   */
  private final void updateSprites() {
    for (int i = 0; i < 8; i++) {
      int[] sp = spriteSlots[i];
      switch (sp[0]) {
        case 4:
          // Type 4 rises 8 pixels per tick and lives until its counter passes 121.
          sp[3] -= 8;
          if (sp[1] > 121) {
            releaseSprite(i);
            break;
          }
          // Contact with a 50x50 box centred on the sprite sets playerState 5, checked once per
          // state change. Every enemy below state 8 is forced into state 8, and those leaving
          // state 2 are taken off alertCount.
          if (playerState != 5)
            if (touchesPlayer((short) (sp[2] - 25), (short) (sp[3] - 25), (short) 50, (short) 50) == 1) {
              playerState = 5;
              animStep = 0;
            }
          for (int c = 0; c < enemies.length; c++)
            if (enemies[c][7] < 8) {
              if (enemies[c][7] == 2) alertCount--;
              enemies[c][7] = 8;
              enemies[c][12] = 0;
              enemies[c][8] = enemyAnimations[enemies[c][0]][enemies[c][7]][0];
            }
          renderer.addSprite(objects[i][1], (short) (objects[i][2] + 8), objects[i][6], 4, 0);
          sp[1]++;
          break;
        case 5:
          sp[3] -= 8;
          if (sp[1] > 85) {
            releaseSprite(i);
            break;
          }
          renderer.addSprite(objects[i][1], (short) (objects[i][2] + 8), objects[i][6], 4, 0);
          sp[1]++;
          // Type 5 rises by 8 plus sp[5] pixels per tick and drifts right by sp[5] / 2.
          sp[3] -= sp[5];
          sp[2] += sp[5] / 2;
          break;
        case 6:
          // Type 6 draws tiles sp[1] to sp[4] - 1, moving 16 pixels against the direction in sp[5]
          // and 16 down each tick. The 65-to-67 splash from releaseEffect shows tiles 65 and 66.
          if (sp[1] >= sp[4]) releaseSprite(i);
          else {
            renderer.addSprite((short) sp[2], (short) sp[3], sp[1], 2, 0);
            sp[2] -= (1 - (sp[5] >> 1)) * 16;
            sp[3] += 16;
          }
          sp[1]++;
          break;
        case 7:
        case 8:
          // Types 7 and 8 show tiles sp[1] to sp[4] - 1 with flip sp[5]. For example, 77 to 78
          // shows only tile 77, for one tick.
          if (sp[1] >= sp[4]) releaseSprite(i);
          else {
            renderer.addSprite((short) sp[2], (short) sp[3], sp[1], 2, (byte) sp[5]);
            sp[1]++;
          }
          break;
        case 9:
          // Type 9 tests with >, so its last tile is shown too: 79 to 80 shows 79, then 80.
          if (sp[1] > sp[4]) releaseSprite(i);
          else {
            renderer.addSprite((short) sp[2], (short) sp[3], sp[1], 2, 0);
            sp[1]++;
          }
          break;
        case 10:
          // Type 10 from 103 to 106 shows 103, 104 and 105, then frees the slot.
          if (sp[1] >= sp[4]) {
            releaseSprite(i);
            // ticks goes to -1 only when this sprite finishes.
            ticks = -1;
          } else {
            renderer.addSprite((short) sp[2], (short) sp[3], sp[1], 2, 0);
            sp[1]++;
          }
          break;
      }
    }
  }

  /**
   * Same ring scheme as the sprite pool: eight effect slots, all free.
   */
  private final void resetEffectQueue() {
    effects = new int[8][8];
    effectFreeList = new byte[8];
    effectAllocIndex = 0;
    effectReleaseIndex = 0;
    for (int i = 0; i < 8; i++) effectFreeList[i] = (byte) i;
  }

  /**
   * Takes a free slot and clears its frame counter [6]; when all eight are busy the effect is
   * dropped. In map mode the position is playerX, playerY, and in play it is a world point 16
   * pixels ahead of the player.
   */
  private final void addEffect(int type, int direction, int x, int y, int speed, int arg6) {
    if (effectAllocIndex < effectReleaseIndex + 8) {
      effectFlag = 1;
      int[] e = effects[effectFreeList[effectAllocIndex++ & 7]];
      e[0] = type;
      e[1] = direction;
      e[2] = x;
      e[3] = y;
      e[4] = speed;
      e[5] = arg6;
      e[6] = 0;
    }
  }

  /**
   * Frees every active effect without a splash; update calls this when a map-mode level ends.
   */
  private final void clearActiveEffects() {
    for (int i = 0; i < effects.length; i++) {
      int[] e = effects[i];
      if (e[0] != 0) releaseEffect(i, 0);
    }
  }

  final void drawPowerBar(Graphics g) {
    if (shotCharge > 0 && level > 2) {
      // The bar sits 20 pixels ahead when facing right and 40 pixels behind otherwise. It is 20
      // wide, and the filled part is shotCharge pixels wide.
      int flip = 1 - (facing >> 1);
      int offset = flip > 0 ? 20 : -40;
      // Resets the clip to the whole screen so that no narrower clip left by earlier painting cuts
      // the bar.
      g.setClip(0, 0, ScorpionKingCanvas.screenWidth, ScorpionKingCanvas.screenHeight);
      g.setColor(0, 0, 0);
      // Positions are world coordinates minus renderer.viewX and viewY, which gives screen
      // coordinates.
      g.fillRect(scrollX + playerX - renderer.viewX + offset, playerY + scrollY - renderer.viewY, 20, 4);
      g.setColor(0, 135, 225);
      g.fillRect(scrollX + playerX - renderer.viewX + offset, playerY + scrollY - renderer.viewY, shotCharge, 4);
      g.setColor(0, 255, 0);
      g.drawRect(scrollX + playerX - renderer.viewX + offset, playerY + scrollY - renderer.viewY, 20, 4);
    }
  }

  /**
   * Once 20 lines are queued the index runs out of range, and the empty catch drops further lines
   * for this frame.
   */
  private final void addLine(int x0, int y0, int x1, int y1, int color) {
    try {
      lines[lineCount][0] = x0;
      lines[lineCount][1] = y0;
      lines[lineCount][2] = x1;
      lines[lineCount][3] = y1;
      lines[lineCount][4] = color;
      lineCount++;
    } catch (Exception e) {
    }
  }

  /**
   * Paints the lines queued by addLine this frame in their own colours.
   */
  final void drawLines(Graphics g) {
    for (int i = 0; i < lineCount; i++) {
      g.setColor(lines[i][4]);
      g.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3]);
    }
  }

  /**
   * Advances the pooled effects. In map mode an effect is an impact animation; in play it is a
   * projectile. Both stages then test the effect's box against visible enemies and visible
   * objects.
   */
  private final void updateEffects() {
    int ex = 0;
    int ey = 0;
    int ew = 0;
    int eh = 0;
    for (int i = 0; i < effects.length; i++) {
      int[] e = effects[i];
      if (e[0] == 0) continue;
      if (controlMode == 0) {
        // Map mode steps through impactFrames, drawing row e[6] at its offset. effectFlag stays 1
        // for the first four rows.
        if (e[6] < impactFrames.length - 1) {
          if (e[6] < 4) effectFlag = 1;
          else effectFlag = 0;
          byte info = impactFrames[e[6]][0];
          ex = e[2] + impactFrames[e[6]][1];
          ey = e[3] + impactFrames[e[6]][2];
          renderer.addSprite((short) ex, (short) ey, info - 1, 5, 0);
          e[6]++;
          // Returning here leaves the remaining effect slots for the next tick. With 8 rows, the
          // hit tests below run on the ticks that draw rows 5 and 6, and the effect is freed on
          // the tick after that.
          if (e[6] < impactFrames.length - 2) return;
          ex -= 8;
          ey -= 8;
          // The hit box is 4 by 4 pixels, placed 8 up and 8 left of the drawn point.
          ew = 4;
          eh = 4;
        } else {
          releaseEffect(i, 0);
          effectFlag = 0;
        }
      } else {
        // In play a projectile moves e[4] pixels per tick, rightward when e[1] is 0 and leftward
        // otherwise.
        if (e[1] == 0) e[2] += e[4];
        else e[2] -= e[4];
        int dir = 1 - (e[1] >> 1);
        for (int j = 0; j <= 16; j += 8) {
          // Tiles are checked at the tip and 8 and 16 pixels behind it. A solid tile (below 16)
          // frees the effect with a splash and ends the pass.
          int tile = getTileAtPoint(e[2] + dir * -j, e[3]);
          if (tile < 16) { releaseEffect(i, 1); return; }
        }
        ex = e[2];
        ey = e[3];
        // The box takes the size of tile 49, the projectile, which is drawn with the effect's
        // direction as flip.
        ew = renderer.getTileWidth((short) 49);
        eh = renderer.getTileHeight((short) 49);
        renderer.addSprite((short) ex, (short) ey, 49, 4, (byte) e[1]);
        // A projectile that touches the player deals 10 unless the player is in state 4 or still
        // hurt. It is freed either way.
        if (intersectsRegion(2, 0, ex - ew / 2, ey, ew, eh) == 1) {
          if (playerState != 4 && hurtTimer == 0) takeDamage(10, true);
          releaseEffect(i, 0);
          return;
        }
        // Drop the projectile once it leaves the visible area
        if (ex < renderer.viewX + scrollX - (ScorpionKingCanvas.screenWidth >> 1) || ex > renderer.viewX + scrollX + (ScorpionKingCanvas.screenWidth >> 1) || ey < playerY + scrollY - (screenRows << 3) - viewOffsetY || ey > playerY + scrollY + (screenRows << 3) + viewOffsetY) {
          releaseEffect(i, 0);
        }
      }
      enemyIndex = 0;
      while (enemyIndex < visibleEnemyCount) {
        byte j = visibleEnemyIds[enemyIndex];
        short[] en = enemies[j];
        // An enemy in state 5 stops any shot except the power shot, with a splash.
        if (intersectsRegion(1, j, ex - ew / 2, ey, ew, eh) == 1 && en[7] == 5 && e[0] != 2) {
          releaseEffect(i, 1);
          return;
        }
        if (en[7] == 9 || en[7] == 8 || playerState == 4 || intersectsRegion(1, j, ex - ew / 2, ey, ew, eh) != 1) {
          // Misses in play mode, and effects meeting removed or dying enemies, move on to the next
          // enemy.
          if (controlMode != 0 || en[7] == 9 || en[7] == 8 || en[7] == 5 || playerState == 4) { enemyIndex++; continue; }
          int px = en[1] + Math.abs(en[3]);
          // In map mode, a passing effect alerts an enemy that faces it within 40 pixels on either
          // side and adds to alertCount. With textSection 1, objects[6] moves to the player only
          // while its [3] is -1, and [3] is then set to 0.
          if ((ex < px && en[9] == 4 || ex > px && en[9] == 0) && intersectsRegion(1, j, ex - 40, ey, ew + 80, eh) == 1 && en[7] != 2 && en[7] != 8 && en[7] != 9) {
            en[7] = 2;
            alertCount++;
            en[13] = 0;
            en[12] = 0;
            en[8] = enemyAnimations[en[0]][en[7]][0];
            if (textSection == 1 && objects[6][3] == -1) { objects[6][1] = (short) (playerX + scrollX); objects[6][2] = (short) (playerY + scrollY); objects[6][3] = 0; }
          }
          enemyIndex++; continue;
        }
        // A power shot (kind 2) kills types 1, 4 and 5 outright and takes 10 from other types; a
        // normal shot takes 5. Health at 0 or below means state 8, otherwise the hit state 7.
        if (e[0] == 2) {
          if (en[0] == 4 || en[0] == 5 || en[0] == 1) en[10] = 0;
          else en[10] -= 10;
        } else if (en[7] != 5) en[10] -= 5;
        if (en[10] <= 0) {
          // On levels 0 to 2, an alerted enemy leaving state 2 is taken off alertCount.
          if (level <= 2 && en[7] == 2) alertCount--;
          en[7] = 8; en[13] = 1;
        } else en[7] = 7;
        // Power shots pass through every type except 6 and 7, so they can hit again on later
        // ticks.
        if (e[0] != 2 || en[0] == 7 || en[0] == 6) releaseEffect(i, 0);
        en[12] = 0; en[13] = 0; en[8] = enemyAnimations[en[0]][en[7]][0];
        // One enemy hit per call; the object tests below run only when no enemy was hit.
        return;
      }
      for (int k = 0; k < visibleObjectCount; k++) {
        byte j = visibleObjectIds[k];
        short[] p = objects[j];
        switch (p[0]) {
          case 2:
            // A hit on a type 2 strip (from [2] down to [4]) sets its linked object's state to 1.
            // On level 2 the strip is removed; otherwise its lower end moves up to the hit point.
            if (rectsIntersect((short) (ex - ew / 2), (short) (ey - eh / 2), (short) ew, (short) eh, p[1], (short) (p[2] - eh / 2), (short) 12, (short) Math.abs(p[4] - p[2])) == 1) { objects[p[5]][3] = 1; if (level == 2) p[1] = -1000; else p[4] = (short) (ey - eh / 2); releaseEffect(i, 0); }
            break;
          case 50:
            if (intersectsRegion(0, j, ex - ew / 2, ey - eh / 2 - 4, ew, eh) == 1) releaseEffect(i, 1);
            break;
          case 13:
            // A hit on a type 13 line triggers its linked object. A linked type 50 also retires
            // objects 3 to 5 by setting their type to -1, and a linked type 51 moves the line's
            // end [5] to the hit height.
            if (rectsIntersect((short) (ex - 4), (short) (ey - eh / 2), (short) 8, (short) 8, (short) (p[1] + 4), p[2], (short) Math.abs(p[4] - p[1] + 4), (short) Math.abs(p[5] - p[2])) == 1) {
              objects[p[6]][3] = 1;
              if (objects[p[6]][0] == 50) { objects[3][0] = -1; objects[4][0] = -1; objects[5][0] = -1; }
              else if (objects[p[6]][0] == 51) p[5] = (short) ey;
              releaseEffect(i, 0);
            }
            break;
          case 54:
            // A type 54 hit plays tiles 77 to 78 where it stood and removes it from view.
            if (p[3] >= 0 && intersectsRegion(0, j, ex - ew / 2, ey, ew, eh) == 1) { enqueueSprite(7, 77, p[1], p[2], 78, p[5]); p[1] = -1000; releaseEffect(i, 0); }
            break;
          case 53:
            // On levels below 3 the type 53 box is shifted down by half the effect height.
            int adj = level < 3 ? eh / 2 : 0;
            if (p[3] >= 0 && intersectsRegion(0, j, ex - ew / 2, ey + adj, ew, eh + 4) == 1) { p[3] = 1; releaseEffect(i, 0); }
            break;
          case 57:
            // Type 57 switches to its active state 1 unless it is still claimed at -1; either way
            // the effect is freed.
            if (intersectsRegion(0, j, ex - ew / 2, ey, ew, eh + 5) == 1) { if (p[3] != -1) p[3] = 1; releaseEffect(i, 0); }
            break;
        }
      }
    }
  }

  /**
   * Frees the effect slot back to the ring. flag 1 adds a splash sprite 4 pixels back against the
   * effect's direction and 8 lower.
   */
  private final void releaseEffect(int idx, int flag) {
    effects[idx][0] = 0;
    effectFreeList[effectReleaseIndex++ & 7] = (byte) idx;
    // The splash must read the effect's direction and position before the lines below zero them.
    if (flag == 1)
      enqueueSprite(6, 65, effects[idx][2] - 4 * (1 - (effects[idx][1] >> 1)), effects[idx][3] + 8, 67, effects[idx][1]);
    effects[idx][1] = 0; effects[idx][2] = 0; effects[idx][3] = 0;
    effects[idx][4] = 0; effects[idx][5] = 0; effects[idx][6] = 0;
  }

  /**
   * Builds the canvas and the renderer and makes the canvas the display. Game data is not loaded
   * here; run() loads it when the title screen is reached.
   */
  public ScorpionKingApp() {
    gameThread = new Thread(this);
    // Mode 1 loads every text table and then drops help and about.
    loadTexts(1);
    // On the first construction renderer is still null at this call; setRenderer below hands the
    // canvas the new instance.
    canvas = new ScorpionKingCanvas(this, renderer);
    renderer = new TileMapRenderer();
    canvas.setRenderer(renderer);
    renderer.releaseBuffers();
    renderer.allocateBuffers(16, 16);
    // Screen size in 8-pixel tiles; for example, screenWidth 176 gives 22.
    screenColumns = ScorpionKingCanvas.screenWidth >> 3;
    screenRows = ScorpionKingCanvas.screenHeight >> 3;
    // The canvas becomes the current display and its thread starts here; gameThread waits for
    // startApp.
    Display.getDisplay(this).setCurrent(canvas);
    canvasThread = new Thread(canvas);
    canvasThread.start();
  }

  /**
   * readFully throws EOFException when fewer than count bytes remain, so a short resource never
   * yields a partly filled array.
   */
  private static final byte[] readBytes(DataInputStream in, int count) throws IOException {
    byte[] buf = new byte[count];
    in.readFully(buf);
    return buf;
  }

  /**
   * Returns the first length bytes of a resource, or null when reading fails with an IOException.
   */
  public final byte[] loadResource(String name, int length) {
    byte[] bms = null;
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
      bms = readBytes(in, length);
      in.close();
    } catch (IOException ex) {}
    return bms;
  }

  /**
   * Reads count big-endian shorts, the order DataInputStream.readShort uses.
   */
  private static final short[] readShorts(DataInputStream in, int count) throws IOException {
    short[] buf = new short[count];
    for (int i = 0; i < count; i++) buf[i] = in.readShort();
    return buf;
  }

  protected final void startApp() throws MIDletStateChangeException {
    // startApp runs again after a pause, and starting the same Thread twice throws
    // IllegalThreadStateException, so threadStarted guards the single start.
    if (!threadStarted) gameThread.start();
    threadStarted = true;
  }

  protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

  protected final void pauseApp() {}

  /**
   * These helpers read canvas.keyStates: Canvas game-action constants for directions and fire, and
   * raw indices 3, 4, 7, 10, 13 and 14 for other actions. Callers clear an entry to consume a
   * press so that it acts only once.
   */
  private final boolean isUpPressed() { return canvas.keyStates[Canvas.UP]; }

  private final boolean isRightPressed() { return canvas.keyStates[Canvas.RIGHT]; }

  private final boolean isDownPressed() { return canvas.keyStates[Canvas.DOWN]; }

  private final boolean isLeftPressed() { return canvas.keyStates[Canvas.LEFT]; }

  private final boolean isSelectPressed() {
    // On screen state 3 only fire selects; elsewhere key 13 selects too.
    if (canvas.screenState == 3) return canvas.keyStates[Canvas.FIRE];
    return canvas.keyStates[Canvas.FIRE] || canvas.keyStates[13];
  }

  private final boolean isLeftSoftkeyPressed() { return canvas.keyStates[13]; }

  private final boolean isRightSoftkeyPressed() { return canvas.keyStates[14]; }

  private final boolean isSwitchWeaponPressed() { return canvas.keyStates[3]; }

  private final boolean isJumpLeftPressed() { return canvas.keyStates[4]; }

  private final boolean isJumpRightPressed() { return canvas.keyStates[7]; }

  private final boolean isGrabPressed() { return canvas.keyStates[10]; }

  /**
   * serviceRepaints blocks until the pending paint has run, so each frame is drawn before the
   * wait. The loop then yields until frameMs have passed since frameStartTime; with update's 100,
   * play runs at most ten ticks per second.
   */
  private final void waitFrame(int frameMs) {
    canvas.repaint();
    canvas.serviceRepaints();
    while ((System.currentTimeMillis() - frameStartTime) < frameMs)
      Thread.yield();
  }

  /**
   * Only on levels above 2. Probes points 0 to 16 pixels ahead in steps of 4, 16 above the
   * reference point. The first point whose tile is solid (below 16) but not 7, with the tile 24
   * pixels further back at that height open (16 or more), counts as a climbable edge.
   */
  private final int tryClimbStep() {
    if (level <= 2) return 0;
    int dir = 1 - (facing >> 1);
    for (int j = 0; j <= 16; j += 4) {
      int x = 0;
      short tile = getTileAt((byte) (dir * j), (byte) -16);
      short tileBehind = getTileAt((byte) (dir * (j - 3 * 8)), (byte) -16);
      if (tile == 7 || tile >= 16 || tileBehind < 16) continue;
      // Align the player to the edge of the ledge tile
      int pos = (scrollY + playerY + 16) / 8 * ScorpionKingApp.mapColumns +
                (scrollX + playerX + (dir * j + (facing << 1))) / 8;
      // pos is the cell of the probe point, and x is that cell's left edge relative to the
      // player's world x. Facing right with world x 100 and j = 8, the cell starts at 104, so x is
      // 4 and playerX moves by 4 - 8 = -4.
      x = pos % ScorpionKingApp.mapColumns * 8 - scrollX - playerX;
      playerX += (byte) (dir * (dir > 0 ? x - 8 : -(x + 8)));
      playerY = (short) (playerY >> 3 << 3);
      moveX = 0;
      return 1;
    }
    return 0;
  }

  /**
   * Returns 1 when the tile ahead at height y is 16 or 10. Facing left, the probe sits 8 pixels
   * further out, because facing << 1 adds 8 before the sign flips.
   */
  private final int isLedgeAt(int firstOffset, int y) {
    int x = 0;
    x = getTileAt((byte) ((1 - (facing >> 1)) * (firstOffset + (facing << 1))), (byte) y);
    return (x == 16 || x == 10) ? 1 : 0;
  }

  /**
   * Map mode never has a floor. In play, the player stands when any of three points 22 below, at x
   * - 2, x and x + 2, is solid (below 16, and not 10 or 25), or when ridingPlatform is set.
   */
  private final int snapToFloor() {
    if (controlMode == 0) return 0;
    int x = 0;
    for (int i = -2; i <= 2; i += 2) {
      x = getTileAt((byte) i, (byte) 22);
      // Tiles 10 and 25 are passable here, as they are in isWallAhead and isEnemyWallAhead.
      if (x < 16 && x != 25 && x != 10) {
        // Rounds playerY down to a multiple of 8; for example 93 becomes 88.
        playerY = playerY >> 3 << 3;
        return 1;
      }
    }
    if (ridingPlatform >= 0) return 1;
    return 0;
  }

  /**
   * Returns 1 when a solid tile (below 16, and not 10 or 25) lies within distance pixels ahead.
   * Standing, it probes the rows 14 above, 6 above, 2 below and 10 below the reference point; in
   * states 2 and 3 only the rows at 0 and 8 below.
   */
  private final int isWallAhead(int distance) {
    if (controlMode == 0) return 0;
    // When a chain or an enemy blocks the way and phase is 0, the way counts as blocked
    // without probing.
    if (blockingChainIndex <= -1 && blockingEnemyIndex <= -1 || phase != 0) {
      int dir = 1 - (facing >> 1);
      int x = 0;
      int maxY = (playerState != 2 && playerState != 3) ? 14 : 10;
      int j = (playerState != 2 && playerState != 3) ? -14 : 0;
      // Facing right adds 4 to the reach: isWallAhead(12) then probes x offsets 0, 4, 8 and 12.
      // Facing left it probes i = 0, 4 and 8 at offsets -(i + 8).
      int range = distance + ((facing == 0) ? 4 : 0);
      for (; j < maxY; j += 8) {
        for (int i = 0; i < range; i += 4) {
          x = getTileAt((byte) (dir * (i + (facing << 1))), (byte) j);
          if (x < 16 && x != 10 && x != 25) return 1;
        }
      }
      return 0;
    }
    return 1;
  }

  /**
   * The player counts as a 22-pixel-wide band at a single height, 20 below the world y. It
   * overlaps when the band crosses the rectangle horizontally and that height lies strictly
   * between obsY and obsY + height.
   */
  private final int overlapsPlayer(int obsX, int obsY, int width, int height) {
    short px = (short) (scrollX + playerX - 11);
    short py = (short) (scrollY + playerY + 20);
    return (px + 22 > obsX && obsX + width > px && py > obsY && py < obsY + height) ? 1 : 0;
  }

  /**
   * Only on levels above 2: returns 1 when the tile 8 pixels behind the player and 12 below the
   * reference point is solid.
   */
  private final int hasCeilingAbove() {
    if (level <= 2) return 0;
    int x = getTileAt((byte) ((1 - (facing >> 1)) * -8), (byte) 12);
    return (x < 16) ? 1 : 0;
  }

  /**
   * Returns 1 when a solid tile lies 8 or 16 pixels ahead at 32 above the reference point; jumps
   * and climbs then fall into state 8.
   */
  private final int isCeilingBlocked() {
    int x = 0;
    int dir = 1 - (facing >> 1);
    for (int j = 8; j <= 16; j += 8) {
      x = getTileAt((byte) (dir * j), (byte) -32);
      if (x < 16) return 1;
    }
    return 0;
  }

  /**
   * Probes straight up, 16 pixels in state 2 and 20 otherwise. Tile 19 blocks as well as solid
   * tiles, and a probe outside the map array returns 0 through the catch.
   */
  private final int isHeadBlocked() {
    try {
      int x = 0;
      int y = (playerState == 2) ? -16 : -20;
      x = getTileAt((byte) 0, (byte) y);
      return (x == 19 || x < 16) ? 1 : 0;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Offsets are bytes, so probes reach at most 127 pixels either way, and & 0x7FFF clears bit 15
   * of the stored tile. There is no bounds check: a point past the right edge lands in the next
   * row, and an index outside the array throws.
   */
  private final short getTileAt(byte ox, byte oy) {
    return (short) (renderer.mapTiles[
      (playerY + scrollY + oy) / 8 * ScorpionKingApp.mapColumns +
      (playerX + scrollX + ox) / 8] & 0x7FFF);
  }

  /**
   * Returns 1 when a solid tile lies dist * 16 pixels ahead in the enemy's facing, 20 below its
   * point.
   */
  private final int isEnemyBlockedAhead(int enemyIdx, int dist) {
    if (getEnemyTile((enemies[enemyIdx][9] == 0 ? dist : -dist) * 16, 20, enemyIdx) < 16)
      return 1;
    return 0;
  }

  /**
   * Returns 1 when a solid tile lies 8 pixels ahead in the enemy's facing and 20 below, which is
   * ground at the enemy's foot level.
   */
  private final int isEnemyBlockedBelow(int enemyIdx) {
    if (getEnemyTile((1 - (enemies[enemyIdx][9] >> 1)) * 8, 20, enemyIdx) < 16) return 1;
    return 0;
  }

  /**
   * Reads the tile at an offset from the enemy's drawn point. Points outside the map array return
   * 0 through the catch, and since callers treat tiles below 16 as solid, the map's outside counts
   * as solid for enemies.
   */
  private final int getEnemyTile(int ox, int oy, int enemyIdx) {
    try {
      return renderer.mapTiles[
        (enemies[enemyIdx][2] + Math.abs(enemies[enemyIdx][4]) + oy) / 8 *
        ScorpionKingApp.mapColumns +
        (ox + enemies[enemyIdx][1] + Math.abs(enemies[enemyIdx][3])) / 8] & 0x7FFF;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Reads the tile at a world point. The mask keeps the value non-negative; there is no catch, so
   * a bad index throws to the caller.
   */
  private final int getTileAtPoint(int x, int y) {
    return (short) (renderer.mapTiles[
      y / 8 * ScorpionKingApp.mapColumns + x / 8] & 0x7FFF);
  }

  /**
   * Reads the tile at an offset from an object's position; points outside the map array return 0.
   */
  private final short getObjectTile(int ox, int oy, int objIdx) {
    int x = 0;
    try {
      x = (short) (renderer.mapTiles[
        (objects[objIdx][2] + oy) / 8 * ScorpionKingApp.mapColumns +
        (objects[objIdx][1] + ox) / 8] & 0x7FFF);
    } catch (Exception e) {
      return 0;
    }
    return (short) x;
  }

  /**
   * Returns 1 when a solid tile (below 16, and not 10 or 25) lies dist * 16 pixels along the
   * facing, at the rows 0, 8 and 16 pixels above the enemy's point.
   */
  private final int isEnemyWallAhead(int enemyIdx, int dist) {
    int signedDist = enemies[enemyIdx][9] == 0 ? dist : -dist;
    int x = 0;
    for (int j = 0; j < 24; j += 8) {
      x = getEnemyTile(16 * signedDist, -j, enemyIdx);
      if (x < 16 && x != 10 && x != 25) return 1;
    }
    return 0;
  }

  // Advances the player's animation state machine by one tick.
  private final void updatePlayerAnimation()
  {
    switch (playerState)
    {
      case 0:
      case 2:
      case 23:
        // The frame advances once animTicks reaches 10, so after the first cycle each idle frame
        // lasts 10 ticks.
        if (animTicks == 10)
        {
          animTicks = 0;
          animStep++;
        }
        animTicks++;
        if (animStep >= playerAnimations[playerState].length)
        {
          animStep = 0;
        }
        playerFrame = playerAnimations[playerState][animStep];
        break;
      // Walking stops in phase 0 at a wall or when the key for the current facing is released.
      // Outside phase 0 it continues on its own.
      case 1:
        if (phase == 0 && (isWallAhead(12) == 1 || !isLeftPressed() && facing == 4 || !isRightPressed() && facing == 0))
        {
          playerState = 0;
          animStep = 0;
        }
        else
        {
          // Walking moves 8 pixels per tick through moveX, and the frame changes every second tick
          // as animTicks alternates between 0 and 1.
          moveX = (1 - (facing >> 1)) * 8;
          if (animTicks > 0)
          {
            if (animStep < playerAnimations[playerState].length - 1)
            {
              animStep++;
            }
            else
            {
              animStep = 0;
            }
            animTicks = 0;
          }
          else
          {
            animTicks++;
          }
        }
        playerFrame = playerAnimations[playerState][animStep];
        break;
      // Crouched walking moves 8 pixels per tick and changes frame every tick. Its key is checked
      // only when the list wraps, so a crouched step always finishes its list.
      case 3:
        if (isWallAhead(12) == 1)
        {
          playerState = 2;
          animStep = 0;
        }
        else
        {
          moveX = (1 - (facing >> 1)) * 8;
          if (animStep < playerAnimations[playerState].length - 1)
          {
            animStep++;
          }
          else
          {
            if (phase == 0 && (!isLeftPressed() && facing == 4 || !isRightPressed() && facing == 0))
            {
              playerState = 2;
            }
            animStep = 0;
          }
        }
        playerFrame = playerAnimations[playerState][animStep];
        break;
      case 4:
      case 35:
        // The recoil plays its list once and clears any charge, then returns to standing (from 4)
        // or crouching (from 35).
        animStep++;
        if (shotCharge > 0)
        {
          shotCharge = 0;
        }
        if (animStep < playerAnimations[playerState].length)
        {
          playerFrame = playerAnimations[playerState][animStep];
          break;
        }
        playerState = playerState == 4 ? 0 : 2;
        animStep = 0;
        break;
      case 5:
      case 33:
        animStep++;
        // Energy is pinned to 0 while the death animation plays. At the end play leaves for menu
        // 13 with phase -1.
        energy = 0;
        if (animStep < playerAnimations[playerState].length)
        {
          playerFrame = playerAnimations[playerState][animStep];
          break;
        }
        canvas.screenState = 2;
        loadTexts(0);
        menuScreen = 13;
        menuCursor = 0;
        isPaused = false;
        phase = -1;
        // Clearing the press keys stops menu 13 from taking a press held during the death
        // animation as a choice.
        canvas.keyStates[13] = false;
        canvas.keyStates[Canvas.FIRE] = false;
        break;
      case 6:
        // A blocked ceiling turns the climb into a fall at once.
        if (isCeilingBlocked() == 1)
        {
          playerState = 8;
          animStep = 0;
          playerFrame = 4;
        }
        else
        {
          // Step 0 lifts the player 8 pixels and restores weapon 1. Step 1 waits for input while
          // hasCeilingAbove finds its tile. From step 2 on, the increment at the end advances one
          // step per tick.
          switch (animStep)
          {
            case 0:
              if (weapon != 1)
              {
                weapon = 1;
              }
              playerY -= 8;
              animStep++;
              break;
            case 1:
              // With no such tile the climb continues at once. The end-of-case increment also runs
              // for steps above 1, so step 1 jumps straight to step 3 on that tick.
              if (hasCeilingAbove() == 0)
              {
                animStep++;
                break;
              }
              // Up, with the tile still present, starts state 9 six pixels higher; down drops into
              // state 8.
              if (isUpPressed())
              {
                canvas.keyStates[Canvas.UP] = false;
                if (hasCeilingAbove() == 1)
                {
                  playerState = 9;
                  animStep = 0;
                  playerY -= 6;
                  break;
                }
                animStep++;
                break;
              }
              if (isDownPressed())
              {
                canvas.keyStates[Canvas.DOWN] = false;
                playerState = 8;
                animStep = 0;
              }
              break;
            // Steps 3 to 6 lift the player 16, 16, 0 and 0 pixels and push forward 0, 6, 6 and 16;
            // step 7 ends the climb standing.
            case 3:
              playerY -= 16;
              break;
            case 4:
              moveX += (1 - (facing >> 1)) * 6;
              playerY -= 16;
              break;
            case 5:
              moveX += (1 - (facing >> 1)) * 6;
              break;
            case 6:
              moveX += (1 - (facing >> 1)) * 16;
              break;
            case 7:
              playerState = 0;
              animStep = 0;
              break;
            default:
              break;
          }
        }
        playerFrame = playerAnimations[playerState][animStep];
        if (animStep > 1)
        {
          animStep++;
        }
        break;
      case 7:
        // A ledge tile 24 above, seen on the first two steps, catches the jump and starts hanging
        // in state 10 with the height snapped to 8.
        if (isLedgeAt(0, -24) == 1 && animStep < 2 && playerState == 7)
        {
          playerY = playerY >> 3 << 3;
          playerState = 10;
          if (weapon != 1)
          {
            weapon = 1;
          }
          animStep = 0;
          break;
        }
        if (isCeilingBlocked() == 1)
        {
          playerState = 8;
          animStep = 0;
          break;
        }
        // The arc moves 8 pixels forward on steps 1 to 3 while rising 12, rising 8, then sinking
        // 4. Steps 4 and 5 sink 8 per tick until a floor is found, and step 6 lands or falls into
        // state 8.
        switch (animStep)
        {
          case 1:
            moveX = (1 - (facing >> 1)) * 8;
            playerY -= 12;
            break;
          case 2:
            moveX = (1 - (facing >> 1)) * 8;
            playerY -= 8;
            break;
          case 3:
            moveX = (1 - (facing >> 1)) * 8;
            playerY += 4;
            break;
          case 4:
          case 5:
            if (snapToFloor() == 0)
            {
              playerY += 8;
              break;
            }
            playerState = 0;
            animStep = 0;
            break;
          case 6:
            if (snapToFloor() == 0)
            {
              playerState = 8;
              fallTicks = 0;
              animStep = 0;
              break;
            }
            playerState = 0;
            animStep = 0;
            break;
          default:
            break;
        }
        if (isWallAhead(12) == 1)
        {
          moveX = 0;
        }
        animStep++;
        // A climbable edge found during the first step turns the jump into a climb.
        if (tryClimbStep() == 1 && animStep < 2 && playerState == 7)
        {
          canvas.keyStates[Canvas.UP] = false;
          playerState = 6;
          animStep = 0;
        }
        playerFrame = playerAnimations[playerState][animStep];
        break;
      case 8:
        // The fall shows frame 4 for two ticks, then frame 5 until landing.
        switch (animStep)
        {
          case 0:
          case 1:
            playerFrame = 4;
            animStep++;
            break;
          case 2:
            playerFrame = 5;
            break;
          default:
            break;
        }
        // Landing resets the fall counter and shows the first standing frame on the same tick.
        if (snapToFloor() == 1)
        {
          playerState = 0;
          animStep = 0;
          fallTicks = 0;
          playerFrame = playerAnimations[playerState][animStep];
        }
        else
        {
          // scroll the view first, then move the player once the view is at the map edge
          if (scrollY < screenRows << 2 && playerY + (screenRows << 3) < mapRows << 3)
          {
            // screenRows << 2 is half the screen height in pixels. The camera slides down to the
            // middle first, then the player moves, and near the map bottom the camera slides on.
            scrollY += 8;
          }
          else if (scrollY >= screenRows << 2 && playerY + (screenRows << 3) < mapRows << 3)
          {
            playerY += 8;
          }
          else if (scrollY < screenRows << 3 && playerY + (screenRows << 3) >= mapRows << 3)
          {
            scrollY += 8;
          }
          fallTicks++;
        }
        // While falling, holding the facing key drifts the player 4 pixels per tick.
        if (horizontalInput() == 1)
        {
          moveX = (byte) (facing == 0 ? 4 : -4);
        }
        break;
      case 9:
        // Unlike the climb, this state advances animStep on every tick.
        animStep++;
        if (isCeilingBlocked() == 1)
        {
          playerState = 8;
          animStep = 0;
          playerFrame = 4;
          break;
        }
        if (animStep > 1)
        {
          if (animStep == 2)
          {
            // Step 2 turns the player round. Later steps carry the player 8 forward and 6 up per
            // tick until a climb edge is found or the list ends, which lands or falls.
            facing = facing == 0 ? (byte) 4 : (byte) 0;
          }
          else if (tryClimbStep() == 1)
          {
            playerState = 6;
            animStep = 1;
          }
          else if (animStep < playerAnimations[playerState].length)
          {
            moveX += (1 - (facing >> 1)) * 8;
            playerY -= 6;
          }
          else
          {
            playerState = snapToFloor() == 0 ? 8 : 0;
            animStep = 0;
          }
          playerFrame = playerAnimations[playerState][animStep];
        }
        break;
      case 10:
      case 12:
        // Hanging shows the first frame of the state. State 10 drops into a fall when the ledge
        // tile 24 above disappears.
        playerFrame = playerAnimations[playerState][0];
        if (playerState == 10 && isLedgeAt(0, -24) == 0)
        {
          playerState = 8;
          animStep = 0;
          fallTicks = 0;
        }
        break;
      case 11:
        // The shimmy moves 8 pixels per step and returns to hanging after the list. It falls when
        // no ledge tile lies 8 pixels further ahead.
        if (animStep < playerAnimations[playerState].length)
        {
          playerFrame = playerAnimations[playerState][animStep];
          moveX += (1 - (facing >> 1)) * 8;
        }
        else
        {
          animStep = 0;
          playerState = 10;
        }
        animStep++;
        if (isLedgeAt(8, -24) == 0)
        {
          playerState = 8;
          animStep = 0;
          fallTicks = 0;
          playerFrame = 4;
        }
        break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        // Attack states play their list once. At the end, a held select chains a new random attack
        // of the same posture; otherwise the player returns to standing (from 13 to 15) or
        // crouching (from 16 and 17).
        if (animStep < playerAnimations[playerState].length - 1)
        {
          animStep++;
        }
        else
        {
          if (!isSelectPressed())
          {
            playerState = playerState <= 15 ? 0 : 2;
          }
          else if (playerState <= 15)
          {
            // 13 + 0..2 picks state 13, 14 or 15; crouched attacks pick 16 or 17 the same way.
            playerState = (byte) (13 + (random.nextInt() & 0x7fffffff) % 3);
          }
          else
          {
            playerState = (byte) (16 + (random.nextInt() & 0x7fffffff) % 2);
          }
          animStep = 0;
        }
        playerFrame = playerAnimations[playerState][animStep];
        break;
      case 18:
        if (animStep < playerAnimations[playerState].length)
        {
          playerFrame = playerAnimations[playerState][animStep];
        }
        else
        {
          animStep = 0;
          playerState = 10;
        }
        animStep++;
        break;
      case 19:
      case 25:
        if (controlMode == 0)
        {
          // In controlMode 0, fire spawns kind 1 at the player's position once, on frame 0, and
          // only when effectFlag is 0.
          if (isSelectPressed() && effectFlag == 0 && animStep == 0)
          {
            canvas.keyStates[Canvas.FIRE] = false;
            canvas.keyStates[13] = false;
            addEffect(1, 0, playerX, playerY, 0, 0);
            animStep++;
          }
          break;
        }
        // While shotCharge holds anything but 0 or 21, the animation stays on frame 1.
        if (shotCharge != 0 && shotCharge != 21)
        {
          animStep = 1;
        }
        else
        {
          animStep++;
          // The shot leaves on step 2, 16 pixels ahead at speed 10: 2 higher when standing and 2
          // lower in state 25.
          if (animStep == 2)
          {
            // From level 3 on, shotCharge 21 becomes the power shot (kind 2).
            if (shotCharge == 21 && level > 2)
            {
              shotCharge = 2;
              message = "power shot";
              cursorX = 0;
              messageFlag = 1;
            }
            else
            {
              shotCharge = 1;
            }
            addEffect(shotCharge, facing, playerX + scrollX + (facing == 0 ? 16 : -16), playerY + scrollY + (playerState == 25 ? 2 : -2), 10, 0);
            shotCharge = 0;
            // A type 6 in enemy row 0 that faces away from the player's facing answers each shot
            // by entering state 5 at its second frame.
            if (enemies[0][0] == 6 && facing != enemies[0][9] && enemies[0][7] != 8)
            {
              enemies[0][13] = 0;
              enemies[0][12] = 0;
              enemies[0][7] = 5;
              enemies[0][8] = enemyAnimations[enemies[0][0]][5][1];
            }
          }
        }
        if (animStep < playerAnimations[playerState].length)
        {
          playerFrame = playerAnimations[playerState][animStep];
          break;
        }
        animStep = 0;
        playerState = playerState == 19 ? 0 : 2;
        break;
      case 27:
        if (animStep < playerAnimations[playerState].length)
        {
          playerFrame = playerAnimations[playerState][animStep];
        }
        else
        {
          animStep = 0;
          playerState = 10;
        }
        animStep++;
        break;
      case 28:
        {
          int dir = 1 - (facing >> 1);
          if (animStep == 0)
          {
            // animStep 23 is the not-found marker. The break below leaves only the inner loop, so
            // later columns can overwrite the grab point and the farthest match is used. With no
            // match and a list of 23 frames or fewer, the length check below ends the state at
            // once.
            animStep = 23;
            // look for a grabbable tile ahead of the player
            for (byte offsetX = 0; offsetX < 32; offsetX += 4)
            {
              byte offsetY = 0;
              while (offsetY <= 24)
              {
                short tile;
                if ((tile = getTileAt((byte) (dir * (32 + offsetX)), (byte) (-24 - offsetY))) != 16 && tile != 12)
                {
                  offsetY += 4;
                  continue;
                }
                // The grab point is the centre of the tile column (x rounded down to 8, plus 4) at
                // the height where the tile was found.
                grabX = (short) ((dir * (32 + offsetX) + playerX + scrollX >> 3 << 3) + 4);
                grabY = (short) (-24 - offsetY + playerY + scrollY);
                // cursorX becomes the pull per tick: a tile found 40 pixels ahead gives 40 * 2 / 5
                // = 16 pixels per tick on steps 7 to 11.
                cursorX = (32 + offsetX) * 2 / 5;
                animStep = 0;
                weapon = 0;
                stateBeforeGrab = 0;
                break;
              }
            }
          }
          if (animStep == 7)
          {
            weapon = 1;
          }
          switch (animStep)
          {
            case 4:
            case 5:
              // Steps 4 to 12 move the grip end of the line. Steps 6 to 11 also shift the player
              // down 4, 4 and 8 and up 8 and 4, which leaves it 4 lower.
              gripOffsetX = -(18 - animStep) * dir;
              gripOffsetY = 14;
              break;
            case 6:
              playerY += 4;
              gripOffsetX = (short) (facing == 0 ? -4 : 7);
              gripOffsetY = 14;
              break;
            case 7:
              playerY += 4;
              break;
            case 8:
              playerY += 8;
              break;
            case 10:
              playerY -= 8;
              break;
            case 11:
              playerY -= 4;
              break;
            case 12:
              gripOffsetX = 27 * dir;
              gripOffsetY = 9;
              break;
            case 13:
            case 14:
            case 15:
              // Steps 13 to 15 return to the state the grab started from, or fall when no floor is
              // found.
              if (snapToFloor() == 0)
              {
                playerState = 8;
                animStep = 0;
                fallTicks = 0;
                break;
              }
              playerState = stateBeforeGrab;
              animStep = 0;
              break;
            default:
              break;
          }
          // During the pull the player moves cursorX pixels per tick toward the grab point.
          if (animStep > 6 && animStep < 12)
          {
            playerX += dir * cursorX;
            gripOffsetX = (short) (facing == 0 ? -4 : 7);
            gripOffsetY = 14;
          }
          if (animStep < playerAnimations[playerState].length)
          {
            playerFrame = playerAnimations[playerState][animStep];
          }
          else
          {
            animStep = 0;
            playerState = 0;
          }
          animStep++;
          break;
        }
      case 29:
        // While the player still has energy, the first three steps may catch a ledge with
        // grabLedge, which ends this fall.
        if (energy > 0 && animStep <= 2 && grabLedge(-16, 16) == 1)
        {
          break;
        }
        playerFrame = playerAnimations[playerState][animStep];
        switch (animStep)
        {
          // animStep moves on at fallTicks 1, 2, 9 and 13, so later frames show the longer the
          // fall lasts.
          case 0:
          case 1:
            animStep++;
            fallTicks++;
            break;
          case 2:
            fallTicks++;
            if (fallTicks > 8)
            {
              animStep++;
            }
            break;
          case 3:
            fallTicks++;
            if (fallTicks > 12)
            {
              animStep++;
            }
            break;
          case 4:
            fallTicks++;
            break;
          default:
            break;
        }
        if (snapToFloor() == 1)
        {
          // a long fall or a fall with no health left kills the player
          if (fallTicks < 12 && energy > 0)
          {
            playerState = 0;
          }
          else
          {
            playerState = 33;
            hurtTimer++;
          }
          animStep = 0;
          fallTicks = 0;
          break;
        }
        // Same camera-then-player rule as state 8, measured against screenHeight.
        if (scrollY < ScorpionKingCanvas.screenHeight / 2 && playerY + ScorpionKingCanvas.screenHeight < mapRows << 3)
        {
          scrollY += 8;
          break;
        }
        if (scrollY >= ScorpionKingCanvas.screenHeight / 2 && playerY + ScorpionKingCanvas.screenHeight < mapRows << 3)
        {
          playerY += 8;
          break;
        }
        if (scrollY < ScorpionKingCanvas.screenHeight && playerY + ScorpionKingCanvas.screenHeight >= mapRows << 3)
        {
          scrollY += 8;
        }
        break;
      case 36:
        // States 36 and 37 hold a fixed frame while a falling platform carries the player.
        playerFrame = 0;
        break;
      case 37:
        playerFrame = 6;
        break;
      case 38:
        // The exit shows frame 20 for two ticks, then frame 21. On the eighth tick it switches to
        // screen 5 with mode 5 when the second dialogLines section has more than one line, and
        // mode 6 otherwise.
        if (animStep < 2)
        {
          playerFrame = 20;
        }
        else
        {
          playerFrame = 21;
          if (animStep > 7)
          {
            canvas.screenState = 5;
            if (level > 1)
            {
              resultLines = buildResultLines();
            }
            if (dialogLines[1].length > 1)
            {
              phase = 5;
            }
            else
            {
              phase = 6;
            }
          }
        }
        animStep++;
        break;
      default:
        break;
    }
    // The horizontal step from the states above is applied only in controlMode 1 or 2 and only when
    // the path is clear. It is cleared every tick either way.
    if (controlMode == 1 || controlMode == 2)
    {
      if (isWallAhead(moveX) == 0)
      {
        playerX += moveX;
      }
      moveX = 0;
    }
  }

  /**
   * Example: with energy 15 and the player standing, takeDamage(10, true) leaves 5 and starts
   * recoil state 4. A second hit during the recoil leaves -5, and since the state is 4 the player
   * enters death state 5.
   */
  final void takeDamage(int amount, boolean knockback)
  {
    energy -= amount;
    hurtTimer++;
    shotCharge = 0;
    // States 20 to 22 and 29 to 32 ignore recoil. There a hit matters only when it empties energy,
    // which starts the state 29 fall.
    if (playerState != 32 && playerState != 20 && playerState != 21 && playerState != 22 && playerState != 31 && playerState != 30 && playerState != 29)
    {
      if (energy <= 0)
      {
        playerState = playerState == 4 ? 5 : 33;
        return;
      }
      // With knockback false, only energy and hurtTimer change and the player keeps the current
      // state.
      if (knockback)
      {
        // crouching states recoil into the crouched hit animation
        if (playerState == 25 || playerState == 16 || playerState == 17 || playerState == 2 || playerState == 3)
        {
          playerState = 35;
        }
        else
        {
          playerState = 4;
        }
        animStep = 0;
        return;
      }
    }
    else if (energy <= 0)
    {
      playerState = 29;
      animStep = 0;
    }
  }

  // Collects the markers lying within the screen area around the player.
  final void findVisibleMarkers()
  {
    // The window reaches screenColumns * 8 + screenColumns / 8 to each side; with 22 columns that
    // is 176 + 2 = 178 pixels.
    visibleMarkerCount = 0;
    for (int i = 0; i < markers.length; i++)
    {
      short[] marker = markers[i];
      if (marker[1] >= playerX + scrollX - (screenColumns << 3) - (screenColumns >> 3) && marker[1] <= playerX + scrollX + (screenColumns << 3) + (screenColumns >> 3)
          && marker[2] >= playerY + scrollY - (screenRows << 3) - (screenRows >> 3) && marker[2] <= playerY + scrollY + (screenRows << 3) + (screenRows >> 3))
      {
        visibleMarkers[visibleMarkerCount] = (byte) i;
        visibleMarkerCount++;
      }
    }
  }

  // Runs and draws the dialog boxes triggered by the visible markers.
  final void drawMarkers(Graphics graphics)
  {
    // Each visible marker runs its own small state machine in [3]. Type 6 opens a box, types the
    // text of sections [4] to [5] and closes; type 10 shows dialogLines on a timer. The trigger
    // sets phase to 1 or 3, which stops update in run() while the box is up.
    try
    {
      for (int i = 0; i < visibleMarkerCount; i++)
      {
        byte markerId = visibleMarkers[i];
        short[] marker = markers[markerId];
        switch (marker[0])
        {
          case 6:
            switch (marker[3])
            {
              case 0:
                // A type 6 fires when the player's box meets the 20x16 area just above the marker,
                // and only during live play.
                if (intersectsRegion(2, 0, marker[1], marker[2] - 16, 20, 16) == 1 && phase == 0)
                {
                  animStep = 0;
                  phase = 1;
                  marker[3] = 1;
                  dialogIndex = 0;
                  animTimer = 0;
                  // Strings are loaded only when either table is missing, which avoids rereading
                  // "/lt" for each marker.
                  if (dialogText != null && dialogLines != null)
                  {
                    continue;
                  }
                  dialogText = null;
                  dialogLines = null;
                  loadStrings(level);
                }
                continue;
              case 1:
                // box opening
                if (animTimer < 40)
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 1, ScorpionKingCanvas.screenWidth, animTimer);
                  graphics.setColor(16777215);
                  graphics.drawRect(0, 1, ScorpionKingCanvas.screenWidth, animTimer);
                  // The box grows 2 pixels per frame to 40 high, taking 20 frames, and spans the
                  // full screen width.
                  animTimer += 2;
                  dialogIndex += 8;
                  continue;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 1, ScorpionKingCanvas.screenWidth, 40);
                graphics.setColor(16777215);
                graphics.drawRect(0, 1, ScorpionKingCanvas.screenWidth, 40);
                marker[3] = 2;
                menuCursor = 0;
                dialogIndex = 1;
                animTimer = 0;
                continue;
              case 2:
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 1, ScorpionKingCanvas.screenWidth, 40);
                  graphics.setColor(16777215);
                  graphics.drawRect(0, 1, ScorpionKingCanvas.screenWidth, 40);
                  int lineIndex = 1;
                  if (dialogIndex > 3)
                  {
                    lineIndex = dialogIndex - 2;
                  }
                  drawText(graphics, dialogText[marker[4]][0], 8, 8, Graphics.TOP | Graphics.LEFT, 1);
                  int row;
                  for (row = 0; row < dialogIndex - 1 && row < 2; row++)
                  {
                    drawText(graphics, dialogText[marker[4]][lineIndex], 25, 16 + 8 * row, Graphics.TOP | Graphics.LEFT, 1);
                    lineIndex++;
                  }
                  // substring(0, animTimer) needs animTimer to be at most the line length. The
                  // check below moves on once animTimer passes the length, so the full line is
                  // drawn for one frame first.
                  drawText(graphics, dialogText[marker[4]][dialogIndex].substring(0, animTimer), 25, 16 + 8 * row, Graphics.TOP | Graphics.LEFT, 1);
                  animTimer++;
                  if (animTimer > dialogText[marker[4]][dialogIndex].length())
                  {
                    dialogIndex++;
                    if (dialogIndex >= dialogText[marker[4]].length)
                    {
                      // On the last line, animTimer and dialogIndex are stepped back so the
                      // finished line keeps being redrawn; marker[8] counts six such frames before
                      // the section ends.
                      if (marker[8] > 5)
                      {
                        animTimer = 0;
                        marker[8] = 0;
                        dialogIndex = 1;
                        marker[4]++;
                        if (marker[4] > marker[5])
                        {
                          canvas.showScreen(2);
                          marker[3] = 3;
                          dialogIndex = ScorpionKingCanvas.screenWidth;
                          animTimer = 30;
                        }
                      }
                      else
                      {
                        // hold the last line for a few frames
                        animTimer--;
                        dialogIndex--;
                        marker[8]++;
                      }
                    }
                    else
                    {
                      animTimer = 0;
                    }
                  }
                  if (!isLeftSoftkeyPressed() && !isSelectPressed())
                  {
                    continue;
                  }
                  canvas.keyStates[13] = false;
                  canvas.keyStates[Canvas.FIRE] = false;
                  marker[3] = 3;
                  dialogIndex = ScorpionKingCanvas.screenWidth;
                  animTimer = 30;
                  continue;
                }
              case 3:
                // box closing
                if (animTimer > 0)
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 1, dialogIndex, animTimer);
                  graphics.setColor(16777215);
                  graphics.drawRect(0, 1, dialogIndex, animTimer);
                  // Closing shrinks the box 2 pixels in height and 8 in width per frame from 30
                  // high, taking 15 frames.
                  animTimer -= 2;
                  dialogIndex -= 8;
                  continue;
                }
                // Done: the marker leaves view, [6] = 0 places object [7] at the player, and [6] =
                // 1 flips the sign of enemy [7]'s x. Live play resumes.
                marker[1] = -1000;
                if (marker[6] == 0)
                {
                  objects[marker[7]][1] = (short) (playerX + scrollX);
                  objects[marker[7]][2] = (short) (playerY + scrollY);
                }
                else if (marker[6] == 1)
                {
                  enemies[marker[7]][1] = (short) (enemies[marker[7]][1] * -1);
                }
                phase = 0;
                continue;
              default:
                continue;
            }
          case 10:
            switch (marker[3])
            {
              case 0:
                // A type 10 fires in a 20x50 area at the marker, only when controlMode equals [5]
                // and the player is not jumping in state 7.
                if (intersectsRegion(2, 0, marker[1], marker[2], 20, 50) == 1 && controlMode == marker[5] && playerState != 7)
                {
                  phase = 3;
                  marker[3] = 1;
                  dialogIndex = 0;
                  if (dialogText != null && dialogLines != null)
                  {
                    continue;
                  }
                  dialogText = null;
                  dialogLines = null;
                  loadStrings(level);
                }
                continue;
              case 1:
                marker[3] = 2;
                dialogIndex = 2;
                animTimer = 0;
                continue;
              case 2:
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 1, ScorpionKingCanvas.screenWidth - 2, 30);
                  graphics.setColor(16777215);
                  graphics.drawRect(0, 1, ScorpionKingCanvas.screenWidth - 2, 30);
                  int lineIndex = 0;
                  if (dialogIndex > 2)
                  {
                    lineIndex = dialogIndex - 2;
                  }
                  int row = 0;
                  for (; row < dialogIndex && row < 2 && lineIndex < dialogLines[marker[4]].length; lineIndex++, row++)
                  {
                    drawText(graphics, dialogLines[marker[4]][lineIndex], 5, 8 + 8 * row, Graphics.TOP | Graphics.LEFT, 1);
                  }
                  if (dialogIndex < dialogLines[marker[4]].length)
                  {
                    drawText(graphics, dialogLines[marker[4]][dialogIndex], 5, 8 + 8 * row, Graphics.TOP | Graphics.LEFT, 1);
                  }
                  if (animTimer > 25)
                  {
                    dialogIndex++;
                    animTimer = 0;
                    if (dialogIndex >= dialogLines[marker[4]].length)
                    {
                      marker[3] = 3;
                    }
                  }
                  else
                  {
                    animTimer++;
                  }
                  if (!isLeftSoftkeyPressed() && !isSelectPressed())
                  {
                    continue;
                  }
                  canvas.keyStates[13] = false;
                  canvas.keyStates[Canvas.FIRE] = false;
                  canvas.keyStates[14] = false;
                  marker[3] = 3;
                  dialogIndex = 120;
                  animTimer = 30;
                  continue;
                }
              case 3:
                // Closing is instant. [3] = -2 matches no case, so the marker stays inert.
                canvas.showScreen(2);
                marker[1] = -1000;
                marker[3] = -2;
                // On level 3, the last marker also places objects[30] at the player.
                if (level == 3 && markerId == markers.length - 1)
                {
                  objects[30][1] = (short) (playerX + scrollX);
                  objects[30][2] = (short) (playerY + scrollY);
                }
                phase = 0;
                continue;
              default:
                continue;
            }
          default:
            break;
        }
      }
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  // Collects the map entries lying within the screen area around the player.
  final void findVisibleMapObjects()
  {
    // Lists objects within screenColumns * 8 horizontally and screenRows * 8 + viewOffsetY
    // vertically of the player's world point, in objects order.
    visibleObjectCount = 0;
    for (int i = 0; i < objects.length; i++)
    {
      short[] entry = objects[i];
      // visibleObjectIds holds 15 indices, so no more than 15 map entries may be in range at once.
      if (entry[1] >= playerX + scrollX - (screenColumns << 3) && entry[1] <= playerX + scrollX + (screenColumns << 3) && entry[2] >= playerY + scrollY - (screenRows << 3) - viewOffsetY
          && entry[2] <= playerY + scrollY + (screenRows << 3) + viewOffsetY)
      {
        visibleObjectIds[visibleObjectCount] = (byte) i;
        visibleObjectCount++;
      }
    }
  }

  // Moves a falling platform, carries the player standing on it and crushes objects below it.
  final void updatePlatform(short[] platform, int index)
  {
    // Handles a falling platform row: [4] tile, [3] state (1 falling, 2 landed), [5] set each call
    // to whether the player stands on top, [6] index of the row whose own tile decides the fall.
    // The player rides it through ridingPlatform.
    if (controlMode == -1)
    {
      return;
    }
    short width = (short) renderer.getTileWidth(platform[4]);
    short height = (short) renderer.getTileHeight(platform[4]);
    short left = (short) (platform[1] - width / 2);
    short top = (short) (platform[2] - height / 2);
    platform[5] = 0;
    // Riding begins only while the player has no floor of their own and the player's band 20 below
    // the world y lies within the 14 pixels under the platform's y.
    if (snapToFloor() == 0 && ridingPlatform == -1 && overlapsPlayer(left, platform[2], width, 14) == 1)
    {
      ridingPlatform = index;
    }
    else if (ridingPlatform == index && overlapsPlayer(left, platform[2], width, 14) == 0)
    {
      ridingPlatform = -1;
    }
    platform[5] = (short) overlapsPlayer(left, platform[2], width, 14);
    switch (platform[3])
    {
      case 1:
        if (index == platform[6])
        {
          // The platform named by its own [6] falls 8 pixels per call while the tile at its point
          // is above 16 (levels above 2) or above 8. Other rows test 8 pixels lower. A carried
          // player moves down with it in state 36, or 37 when crouched.
          if (getObjectTile(0, 0, index) > (level > 2 ? 16 : 8))
          {
            platform[2] += 8;
            if (ridingPlatform == index)
            {
              playerY += 8;
              if (playerState != 12)
              {
                if (playerState != 37 && playerState != 2 && playerState != 16 && playerState != 17)
                {
                  playerState = 36;
                }
                else
                {
                  playerState = 37;
                }
              }
            }
          }
          else
          {
            // On landing, the platform rises 4 pixels and becomes state 2. A carried player
            // returns to standing or crouching, and two dust sprites (tiles 79 and 80) appear at
            // its ends.
            platform[2] -= 4;
            platform[3] = 2;
            if (playerState != 12 && (playerState == 37 || playerState == 36))
            {
              playerState = playerState == 37 ? 2 : 0;
              animStep = 0;
              enqueueSprite(9, 79, platform[1] - renderer.getTileWidth(platform[4]) / 2, platform[2] - 4, 80, 0);
              enqueueSprite(9, 79, platform[1] + renderer.getTileWidth(platform[4]) / 2, platform[2] - 4, 80, 0);
            }
          }
        }
        else if (getObjectTile(0, 8, index) > (level > 2 ? 16 : 8))
        {
          platform[2] += 8;
        }
        else
        {
          platform[3] = 2;
        }
        // Objects under the falling platform switch to state 8. The != 8 test keeps
        // alertCount from being lowered twice for the same object.
        for (short objectIndex = 0; objectIndex < enemies.length; objectIndex++)
        {
          if (intersectsRegion(1, objectIndex, left, top, width, height) == 1 && enemies[objectIndex][7] != 8)
          {
            if (enemies[objectIndex][7] == 2)
            {
              alertCount--;
            }
            enemies[objectIndex][7] = 8;
            enemies[objectIndex][12] = 0;
            enemies[objectIndex][13] = 0;
            enemies[objectIndex][8] = enemyAnimations[enemies[objectIndex][0]][enemies[objectIndex][7]][0];
          }
        }
        break;
      case 2:
        // A landed platform in map mode alerts the enemies around it every call.
        if (controlMode == 0)
        {
          alertNearbyEnemies((short) 0, index);
        }
        break;
      default:
        break;
    }
    // The platform is drawn last, 4 right and 8 down of its point.
    renderer.addSprite((short) (platform[1] + 4), (short) (platform[2] + 8), platform[4], 2, 0);
  }

	/**
	 * Advances and draws every active object once per call. Each objects row holds the type in
	 * [0], world x and y in [1] and [2], and a state in [3]. Other slots vary by type. An object
	 * is retired by moving it to -1000 or by giving it a type no case handles. Any exception ends
	 * the whole pass silently, so the later objects in visibleObjectIds are skipped for this frame.
	 */
	final void updateObjects() {
		// dir is +1 when facing right and -1 when facing left; type 53 uses it to place the object
		// it releases.
		short dir = (short)(1 - (facing >> 1));
		try {
			for (int slot = 0; slot < visibleObjectCount; slot++) {
				byte objIndex = visibleObjectIds[slot];
				short[] sprite = objects[objIndex];
				switch (sprite[0]) {
				case 2:
					switch (sprite[3]) {
					case 0:
						// Fires only while playerState is one of the listed values. Setting state 1
						// makes the check run once.
						if (rectTouchesPlayerParts(sprite[1], sprite[2], (short) 4, (short) Math.abs(sprite[4] - sprite[2])) == 1 && (playerState == 13 || playerState == 14 || playerState == 15 || playerState == 22 || playerState == 26 || playerState == 16 || playerState == 17 || playerState == 18)) {
							objects[sprite[5]][3] = 1;
							sprite[4] = (short) (sprite[2] + 24);
							sprite[3] = 1;
						}
						break;
					default:
						break;
					}
					// Both lines run in screen coordinates from [2] down to [4], one pixel apart.
					addLine(sprite[1] - renderer.viewX + 4, sprite[2] - renderer.viewY, sprite[1] - renderer.viewX + 4, sprite[4] - renderer.viewY, 7771551);
					addLine(sprite[1] - renderer.viewX - 1 + 4, sprite[2] - renderer.viewY, sprite[1] - renderer.viewX - 1 + 4, sprite[4] - renderer.viewY, 7771551);
					break;

				// Type 3 cycles tiles 97 to 99 on a timer in [5] and hurts the player for 100
				// while its harmful states touch them. A type 58 plate toggles its [3] with ^ 1.
				case 3:
					switch (sprite[3]) {
					case 0:
						sprite[4] = 97;
						break;
					case 1:
						// Hits only when hurtTimer is 0 and the player is not in death state 33.
						// The box runs from one tile width left of [1] to 24 pixels right of it.
						if (touchesPlayer((short) (sprite[1] - renderer.getTileWidth(sprite[4])), (short) (sprite[2] - renderer.getTileHeight(sprite[4])), (short) (24 + renderer.getTileWidth(sprite[4])), (short) renderer.getTileHeight(sprite[4])) == 1 && playerState != 33 && hurtTimer == 0) {
							takeDamage(100, false);
						}
						if (sprite[4] < 99) {
							sprite[5] = 15; //fire timer
						}
						// [5] is forced to 15 each tick while the tile is below 99, and 15 % 5 is
						// 0, so the tile climbs 97, 98, 99 one per tick. After that [5] counts
						// down with no effect.
						if (sprite[5] % 5 == 0 && sprite[4] < 99) {
							sprite[4]++;
						}
						if (sprite[5] >= 0) { //fire timer tick
							sprite[5]--;
						}
						break;

					// State 2 waits [5] ticks, then steps the tile and enters state 3 for up to 20
					// ticks.
					case 2:
						sprite[5]--;
						if (sprite[5] < 0) {
							sprite[4]++;
							sprite[3] = 3;
							sprite[5] = 20;
						}
						break;

					// In state 3, contact hurts for 100 unless the player is in state 4. Without
					// contact, [5] counts down, tile 99 is set on multiples of 5, and below 0 the
					// object returns to state 2 with 40 ticks and tile 97.
					case 3:
						if (touchesPlayer((short)(sprite[1] - renderer.getTileWidth(sprite[4])), (short)(sprite[2] - renderer.getTileHeight(sprite[4]))
								, (short)(24 + renderer.getTileWidth(sprite[4])), (short)renderer.getTileHeight(sprite[4])) == 1)
						{
							if (playerState != 4)
							{
								if (hurtTimer == 0)
									takeDamage(100, false); //take damage
							}
						} else { //if not touching player
							sprite[5]--;
							if (sprite[4] != 99)
							{ 
								if (sprite[5] % 5 == 0) {
									sprite[4] = 99;
								}
							}
							if (sprite[5] < 0) {
								sprite[3] = 2;
								sprite[5] = 40;
								sprite[4] = 97;
							}
						}
					default:
						break;
					}
					// Drawn as four tiles 8 pixels apart, 32 pixels wide in all.
					renderer.addSprite(sprite[1], (short) ((sprite[2] - 2)), sprite[4], 2, 0);
					renderer.addSprite((short) ((sprite[1] + 8)), (short) (sprite[2] - 2), sprite[4], 2, 0);
					renderer.addSprite((short) ((sprite[1] + 16)), (short) (sprite[2] - 2), sprite[4], 2, 0);
					renderer.addSprite((short) ((sprite[1] + 24)), (short) (sprite[2] - 2), sprite[4], 2, 0);
					break;

				case 4:
					// Hurts for 10 only on levels 3 to 5, and only when the player is not in state
					// 4 and not still hurt.
					if (level > 0 &&  intersectsRegion(2, 0, sprite[1] - renderer.getTileWidth(sprite[4]) / 2,
							sprite[2] - renderer.getTileHeight(sprite[4]) / 2, renderer.getTileWidth(sprite[4]), renderer.getTileHeight(sprite[4])) == 1
							&& playerState != 4 && hurtTimer == 0 && level > 2 && level < 6) {
						takeDamage(10, true);
					}
					// [3] counts 0 to 5 and wraps, so tile 106 shows for three ticks and tile 107
					// for three.
					if (sprite[3] == 0) {
						sprite[4] = 106;
					} else if (sprite[3] == 3) {
						sprite[4] = 107;
					}
					sprite[3]++;
					if (sprite[3] == 6) {
						sprite[3] = 0;
					}
					renderer.addSprite((short) (sprite[1] + 4), (short) (sprite[2] + 4), sprite[4], 2, 0);
					break;

				case 0:
					switch (sprite[3]) {
					case 0:
						// Like type 2, but only hit while the player rides a platform. The hit
						// triggers object [5], and the row leaves view on the next tick.
						if (rectTouchesPlayerParts(sprite[1], sprite[2], (short) 6, (short) Math.abs(sprite[4] - sprite[2])) == 1 && ridingPlatform >= 0 && (playerState == 13 || playerState == 14 || playerState == 15 || playerState == 22 || playerState == 26 || playerState == 16 || playerState == 17 || playerState == 18)) {
							objects[sprite[5]][3] = 1;
							sprite[3] = 1;
						}
						break;
					case 1:
						sprite[1] = -1000;
						break;
					default:
						break;
					}
					addLine(sprite[1] - renderer.viewX + 3, sprite[2] - renderer.viewY - 4, sprite[1] - renderer.viewX + 3, sprite[4] - renderer.viewY, 0xbda242);
					addLine(sprite[1] - renderer.viewX + 4, sprite[2] - renderer.viewY - 4, sprite[1] - renderer.viewX + 4, sprite[4] - renderer.viewY, 0xbda242);
					break;

				case 7:
					{
						// The exit box is 16 wide at [1], or 100 wide from 50 to the left on
						// levels 3 and 6. Standing or walking (states 0 to 3) inside it starts
						// exit state 38.
						int rectX = 0;
						int rectW = 16;
						if (level == 3 || (level == 6)) {
							rectX = 50;
							rectW = 100;
						}
						if (intersectsRegion(2, 0, sprite[1] - rectX, sprite[2], rectW, 16) == 1 && (level != 0 || controlMode != 2) && controlMode != 0 && playerState != 38) {
							if (playerState == 0 || playerState == 1 || playerState == 2 || playerState == 3) {
								playerState = 38;
								animStep = 0;
								weapon = 2;
								if (level == 6) {
									markers[2][1] = (short) (playerX + scrollX);
									markers[2][2] = (short) (playerY + scrollY);
								}
							}
						}
						break;
					}

				case 9:
					switch (sprite[3]) {
					case 0:
						{
							// Type 9 blinks between tiles [4] and [4] + 1 by toggling [5].
							short tileId = sprite[4];
							int tileW = renderer.getTileWidth(tileId);
							int tileH = renderer.getTileHeight(tileId);
							if (intersectsRegion(2, 0, sprite[1] - tileW / 2, sprite[2] - tileH / 2, tileW, tileH + 32) == 1) {
								// claim the first free chain element slot
								for (int chainSlot = 23; chainSlot < objects.length; chainSlot++) {
									// A free row is type 57 with a state below -1. Claiming it
									// moves it 24 below and sets state -1, which type 57 only
									// draws; [6] remembers the row.
									if (objects[chainSlot][0] == 57 && objects[chainSlot][3] < -1) {
										objects[chainSlot][1] = sprite[1];
										objects[chainSlot][2] = (short) (sprite[2] + 24);
										objects[chainSlot][3] = -1;
										sprite[3] = 1;
										sprite[6] = (short) chainSlot;
										break;
									}
								}
							}
							renderer.addSprite(sprite[1], (short) (sprite[2] + 4), (short) (sprite[4] + sprite[5]), 2, 0);
							sprite[5] ^= 1;
							break;
						}
					case 1:
						renderer.addSprite(sprite[1], (short) (sprite[2] + 4), sprite[4], 2, 0);
						break;
					case 2:
						// State 2 counts [5] down, drawing tile 108 with the flip changing every
						// tick. At 0 it sets the claimed row to state 1, which deals its damage.
						if (sprite[5] == 0) { 
							objects[sprite[6]][3] = 1;
							sprite[3] = 3;

						} else if (sprite[5] > 0) {
							if (sprite[5] % 2 == 0) {
								renderer.addSprite(sprite[1], (short) (sprite[2] + 16), 108, 2, 0);
							} else {
								renderer.addSprite(sprite[1], (short) (sprite[2] + 16), 108, 2, (byte) 4);
							}
						}
						sprite[5]--;
						break;
					case 3:
						// [5] leaves state 2 at -1 and counts up to 1, so state 3 waits three
						// ticks before state 4.
						if (sprite[5] > 0) {
							sprite[3] = 4;
						} else {
							sprite[5]++;
						}
						break;
					case 4:
						// Rows below 38 move the player 40 pixels up-left of the next row, set
						// that row's [3] and [5] to 2 and remove this row. Later rows end the
						// level with results.
						if (objIndex < 38) {
							playerX = objects[objIndex + 1][1] - 40;
							playerY = objects[objIndex + 1][2] - 40;
							objects[objIndex + 1][3] = 2;
							objects[objIndex + 1][5] = 2;
							sprite[1] = -1000;
							sprite[2] = -1000;
							renderer.scrollTo(playerX, playerY);
						} 
						 else { 
							canvas.screenState = 5;
							resultLines = buildResultLines(); 
							ScorpionKingApp.phase = 6;
						}
						break;
					default:
						break;
					}
					break;

				case 11:
					// [3] toggles each tick, so the hint shows every other tick. It needs the
					// player within half a screen, facing it, and below it by less than 56 pixels.
					if (sprite[3] == 1) {
						if (Math.abs(scrollX + playerX - sprite[1]) < ScorpionKingCanvas.screenWidth / 2) {
							if ((scrollX + playerX < sprite[1] && facing == 0) || (scrollX + playerX > sprite[1] && facing == 4)) {
								if (scrollY + playerY > sprite[2] && (scrollY + playerY - sprite[2]) < 56) {
									if (playerState == 0 || playerState == 1) {
										renderer.addSprite((short) (scrollX + playerX), (short) (scrollY + playerY - 20), 123, 2, facing);
									}
								}
							}
						}
					}
					sprite[3] ^= 1;
					break;

				case 12:
					// Shows tile [3] with flip [4], 40 above the player, while the player is in
					// the 80x20 area in play mode.
					if (alertLevel != 400 && controlMode == 1 && intersectsRegion(2, 0, sprite[1], sprite[2], 80, 20) == 1) {
						renderer.addSprite((short) (scrollX + playerX), (short) (scrollY + playerY - 40), sprite[3], 2, (byte) sprite[4]);
					}
					break;

				case 13:
					// The line runs from ([1], [2]) to ([4], [5]). A sword attack touching it,
					// with object [6] of type 50, retires objects 3 to 5 and starts object [6].
					if (weapon == 1 && rectTouchesPlayerParts(sprite[1], sprite[2], (short) 6, (short) Math.abs(sprite[4] - sprite[2])) == 1
							&& (playerState == 13 || playerState == 14 || playerState == 15 || playerState == 22 || playerState == 26 || playerState == 16 || playerState == 17 || playerState == 18)
							&& objects[sprite[6]][0] == 50) {
						objects[3][0] = -1;
						objects[4][0] = -1;
						objects[5][0] = -1;
						objects[sprite[6]][3] = 1;
					}
					addLine(sprite[1] - renderer.viewX + 4, sprite[2] - renderer.viewY, sprite[4] - renderer.viewX + 4, sprite[5] - renderer.viewY, 0xbda242);
					addLine(sprite[1] - renderer.viewX - 1 + 4, sprite[2] - renderer.viewY + 1, sprite[4] - renderer.viewX - 1 + 4, sprite[5] - renderer.viewY + 1, 0xbda242);
					break;

				case 14:
					{
						int playerBoxX = scrollX + playerX - 16;
						// In playerState 2 or 3 the player box is 20 px high and shifted down 18.
						// Otherwise it is 40 px high.
						int playerBoxY = scrollY + playerY - 16 + (playerState != 2 && playerState != 3 ? 0 : 18);
						int playerBoxH = playerState != 2 && playerState != 3 ? 40 : 20;
						short tileId = sprite[4];
						int tileW = renderer.getTileWidth(tileId);
						int tileH = renderer.getTileHeight(tileId);
						int chainBoxX = sprite[1] - tileW;
						int chainBoxY = sprite[2] + sprite[6] - tileH / 2;
						int chainBoxW = tileW * 2;
						int chainBoxH = tileH;
						// sprite[6] is the chain's extension, sprite[5] its step per frame, sprite[7] a timer
						renderer.addSprite(sprite[1], (short) (sprite[2] + sprite[6] - 4), sprite[4], 2, 0);
						switch (sprite[3]) {
						// [7] drops by 2 per tick, so a wait of 25 to 49 lasts 13 to 25 ticks.
						// Then the chain extends 4 pixels per tick.
						case 0:
							sprite[7] -= 2;
							if (sprite[7] <= 0) {
								sprite[5] = 4;
								sprite[3] = 1;
								sprite[7] = 10;
							}
							break;

						case 1:
							if (rectsIntersect((short) playerBoxX, (short) playerBoxY, (short) 32, (short) playerBoxH, (short) chainBoxX, (short) chainBoxY, (short) chainBoxW, (short) chainBoxH) == 1) {
								if ((playerBoxX < sprite[1] && facing == 0) || (playerBoxX > sprite[1] && facing == 4)) {
									// blockingChainIndex points at this row only while the boxes
									// overlap and the player faces the chain. It is cleared on any
									// other frame and when the chain fully retracts.
									blockingChainIndex = objIndex;
								} else if (blockingChainIndex == objIndex) {
									blockingChainIndex = -1;
								}
							} else if (blockingChainIndex == objIndex) {
								blockingChainIndex = -1;
							}
							if (hurtTimer == 0 && intersectsRegion(2, 0, (short) (sprite[1] - tileW / 2 + 4), (short) (sprite[2] + sprite[6] - tileH / 2), 8, (short) tileH / 2) == 1 && (playerState == 2 || playerState == 16 || playerState == 17)) {
								takeDamage(100, false);
							}
							// Past tileH + 8, the chain holds for [7] = 10 ticks with a dust
							// sprite on the first, then retracts 1 pixel per tick.
							if (sprite[6] > tileH + 8) {
								if (sprite[7] <= 0) {
									sprite[5] = -1;
								} else {
									sprite[7]--;
									if (sprite[5] != 0) {
										enqueueSprite(9, 79, sprite[1], sprite[2] + sprite[6], 80, 0);
									}
									sprite[5] = 0;
								}
							} else if (sprite[6] < 0) {
								if (blockingChainIndex == objIndex) {
									blockingChainIndex = -1;
								}
								sprite[3] = 0;
								// Fully retracted, it waits a random 25 to 49 in [7] before the
								// next cycle.
								sprite[7] = (short) (25 + (random.nextInt() & 0x7fffffff) % 25);
							}
							if (sprite[6] >= tileH) {
								addLine(sprite[1] - renderer.viewX, (sprite[2] + 5) - renderer.viewY, sprite[1] - renderer.viewX,
										(sprite[2] + sprite[6]) - 3 - renderer.viewY, 0xac2c0a);
								addLine((sprite[1] - 1) - renderer.viewX, (sprite[2] + 5) - renderer.viewY, (sprite[1] - 1) - renderer.viewX, (sprite[2] + sprite[6]) - 3 - renderer.viewY, 0xac2c0a);
							}
							sprite[6] += sprite[5];
							break;

						default:
							break;
						}
						renderer.addSprite(sprite[1], (short) (sprite[2] - 4), (short) (sprite[4] + 1), 2, 0);
						break;
					}

				default:
					break;
				
					
				case 17:
					switch (sprite[3]) {
					case 0:
						{
							// Touching the area saves the game once; the row then leaves view.
							if (intersectsRegion(2, 0, sprite[1] - 10, sprite[2] - 10, 20, 52) == 1) {
								saveSavepoint();
								sprite[1] =	-1000;
								sprite[2] =	-1000;
							}
							break;
						}
					
					default:
						break;
					}
					break;	
				
				
				case 16:
				case 59:
					switch (sprite[3]) {
					case 1:
						// Pickups count only in play mode, tested against the object's tile box.
						if (overlapsPlayer(0, objIndex) == 1 && controlMode == 1) {
							// Energy pickups are taken only below full energy. At 100 they stay in
							// place and are not counted.
							if (sprite[0] == 59 && energy < 100) { 
								energy = 100;
								sprite[1] = -1000;
								sprite[2] = -1000;
								sprite[3] = 2;
								itemCount++;
							} else if (sprite[0] == 16) {
								frameInterval += 10;
								sprite[1] = -1000;
								sprite[2] = -1000;
								messageFlag = 1;
								cursorX = 0;
								message = "10";
								itemCount++;
							}
						}
						renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, 0);
						break;
					default:
						break;
					}
					break;

				case 18:
					switch (sprite[3]) {
					case 1:
						// Teleports the player 40 pixels up-left of row [5] and sets that row's
						// [3] and [5] to 2. controlMode -1 stops platform updates.
						playerX = objects[sprite[5]][1] - 40;
						playerY = objects[sprite[5]][2] - 40;
						objects[sprite[5]][3] = 2;
						objects[sprite[5]][5] = 2;
						controlMode = -1;
						phase = 0;
						// Type -1000 matches no case, so the row does nothing from now on.
						sprite[0] = -1000;
						sprite[1] = -1000;
						sprite[2] = -1000;
						renderer.scrollTo(playerX, playerY);
						break;

					default:
						break;
					}
					break;

				case 50:
					switch (sprite[3]) {
					case 1:
						{
							// Type 50 moves as a block with its saved 3x3 tiles in [6] to [14].
							// While active it also starts a linked type 51 that is still idle.
							if (objects[sprite[5]][0] == 51 && objects[sprite[5]][3] == 0) {
								objects[sprite[5]][3] = 1;
							}
							// Tile 7 or a tile above 16 under the block counts as open.
							if (getObjectTile(0, 8, objIndex) == 7 || getObjectTile(0, 8, objIndex) > 16) {
								if (sprite[6] >= 0) {
									if (playerState == 37 || playerState == 2 || playerState == 16 || playerState == 17) {
										playerState = 37;
									} else {
										playerState = 36;
									}
									// write the saved 3x3 tile block back into the map
									int savedTile = 0;
									// The saved tiles are written back at the block's current cell
									// and the area is redrawn. The player is set to state 36 or
									// 37.
									for (int row = 0; row < 3; row++) {
										for (int col = 0; col < 3; col++) {
											renderer.mapTiles[(sprite[2] - 8 + row * 8) / 8 * mapColumns + (sprite[1] - 8 + col * 8) / 8] = sprite[6 + savedTile];
											savedTile++;
										}
									}
									// Negating [6] marks the tiles as written, so the next open
									// tick moves the block down 8 pixels instead.
									objects[objIndex][6] = (short) (-objects[objIndex][6]);
									renderer.drawClipped((short) (sprite[1] - 8), (short) (sprite[2] - 8), 24, 24);
								} else {
									sprite[2] += 8;
								}
							} else {
								// On solid ground, a linked type 58 is pressed for good. The
								// block's 3x3 area becomes tile 7 and the state becomes -1.
								if (objects[sprite[5]][0] == 58) {
									objects[sprite[5]][3] = 1;
									objects[sprite[5]][5] = 1;
								}
								sprite[3] = -1;
								for (int row = 0; row < 3; row++) {
									for (int col = 0; col < 3; col++) {
										renderer.mapTiles[(sprite[2] - 8 + row * 8) / 8 * mapColumns + (sprite[1] - 8 + col * 8) / 8] = 7;
									}
								}
								renderer.drawClipped((short) (sprite[1] - 8), (short) (sprite[2] - 8), 24, 24);
							}
							break;
						}

					case -1:
						// The landed block releases a player held in 36 or 37.
						if (playerState == 37 || playerState == 36) {
							playerState = playerState != 37 ? 0 : 2;
							animStep = 0;
						}
						break;

					default:
						break;
					}
					renderer.addSprite((short) (sprite[1] + 4), (short) (sprite[2] + 4), sprite[4], 2, 0);
					break;

				case 51:
					// Type 51 platforms move only on levels above 2; level 2 drives objects[1]
					// from update instead.
					if (level > 2) {
						updatePlatform(sprite, objIndex);
					}
					break;

				case 52:
					{
						// The shaft is drawn upward every 4 pixels until tile 19 lies 8 above; [2]
						// is then restored.
						short layer_ = sprite[2];
						if (sprite[3] != 2) {
							while (getObjectTile(0, -8, objIndex) != 19) {
								renderer.addSprite((short) (sprite[1] + renderer.getTileWidth(sprite[4]) + 2), sprite[2], sprite[4], 2, 0);
								sprite[2] -= 4;
							}
						}
						sprite[2] = layer_;
						switch (sprite[3]) {
						case 1:
							// The first trigger starts object [5] and grips a hanging player in
							// state 12. After that, each tick the lift restores the saved row,
							// moves up 8, saves the new row in [6] to [8] and stamps 10, 16, 10,
							// which isLedgeAt reads as ledge tiles.
							if (objects[sprite[5]][3] == 0) {
								objects[sprite[5]][3] = 1;
								if (playerState == 10 || playerState == 18) {
									playerState = 12;
								}
							} else if (getObjectTile(0, -8, objIndex) != 19) {
								// One step up: restore the three saved tiles of this row, move up
								// 8 px, save the row above into sprite[6..8], and stamp 10, 16, 10
								// over it. In playerState 12 the player rides up with it.
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] - 8) / 8] = sprite[6];
								renderer.mapTiles[sprite[2] / 8 * mapColumns + sprite[1] / 8] = sprite[7];
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] + 8) / 8] = sprite[8];
								sprite[2] -= 8;
								if (playerState == 12) {
									playerY -= 8;
								}
								sprite[6] = renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] - 8) / 8];
								sprite[7] = renderer.mapTiles[sprite[2] / 8 * mapColumns + sprite[1] / 8];
								sprite[8] = renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] + 8) / 8];
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] - 8) / 8] = 10;
								renderer.mapTiles[sprite[2] / 8 * mapColumns + sprite[1] / 8] = 16;
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] + 8) / 8] = 10;
								renderer.drawClipped((short) (sprite[1] - 8), sprite[2], 24, 16);
							} else if (playerState == 12) {
								// At the top the final row is stamped, the lift leaves view, and
								// the player is put back on the ledge in state 10.
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] - 8) / 8] = 10;
								renderer.mapTiles[sprite[2] / 8 * mapColumns + sprite[1] / 8] = 16;
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] + 8) / 8] = 10;
								renderer.drawClipped((short) (sprite[1] - 8), sprite[2], 24, 8);
								sprite[1] = -1000;
								sprite[3] = 2;
								playerY -= 8;
								playerState = 10;
							}
							break;
						default:
							break;
						}
						break;
					}

				case 53:
					try {
						switch (sprite[3]) {
						case 0:
							if (touchesPlayerParts(0, objIndex) == 1 && (playerState == 13 || playerState == 14 || playerState == 15 || playerState == 16 || playerState == 17)) {
								sprite[3] = 1;
							}
							break;

						case 1:
							// Tiles count up to 86 while the object slides 4 pixels per tick. Then
							// it alerts nearby enemies in map mode and releases object [5] 12
							// pixels ahead of the player's facing.
							if (sprite[4] < 86) {
								sprite[4]++;
								sprite[1] += 4;
							} else {
								if (controlMode == 0) {
									alertNearbyEnemies((short) 0, objIndex);
								}
								if (sprite[5] >= 0) {
									objects[sprite[5]][1] = (short) (sprite[1] + dir * 12);
									objects[sprite[5]][2] = sprite[2];
									objects[sprite[5]][3] = 1;
								}
								sprite[3] = -1;
							}
							break;

						default:
							break;
						}
						renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, 0);
					} catch (Exception e) {
					}
					break;

				case 54:
					{
						// l_ is the horizontal distance to the player, used for the 32-pixel
						// sighting and the 8-pixel closeness tests.
						int l_ = Math.abs(sprite[1] - (playerX + scrollX));
						// While phase is non-zero the object is only drawn, frozen in place.
						if (phase != 0) {
							renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, (byte) sprite[5]);
						} else {
							// A melee hit removes it and plays tiles 77 to 78 in its place.
							if (touchesPlayerParts(0, objIndex) == 1 && (playerState == 13 || playerState == 14 || playerState == 15 || playerState == 16 || playerState == 17)) {
								enqueueSprite(7, 77, sprite[1], sprite[2], 78, sprite[5]);
								sprite[1] = -1000;
							} else if (touchesPlayer((short) (sprite[1] - renderer.getTileWidth(sprite[4]) / 2), (short) (sprite[2] - renderer.getTileHeight(sprite[4]) / 2), (short) renderer.getTileWidth(sprite[4]), (short) renderer.getTileHeight(sprite[4])) == 1) {
								sprite[4] = (short) (sprite[4] != 76 ? 76 : 75);
								sprite[5] = (short) (scrollX + playerX >= sprite[1] ? 4 : 0);
								if (playerState != 4 && hurtTimer == 0) {
									takeDamage(10, false);
								}
							} else {
								sprite[4] = (short) (sprite[4] != 74 ? 74 : 75);
								switch (sprite[3]) {
								default:
									break;

								case 0:
									// While patrolling, it walks 2 pixels per tick while the tile
									// ahead at head height is open and the one at foot height is
									// solid. It starts chasing (state 1) when the player is within
									// 32 pixels in its direction and turns at edges.
									if (getObjectTile(sprite[5] == 0 ? -16 : 8, -12, objIndex) >= 16 && getObjectTile(sprite[5] == 0 ? -16 : 8, 8, objIndex) < 16) {
										if (l_ < 32 && sprite[5] == (playerX + scrollX < sprite[1] ? 0 : 4)) {
											sprite[5] = (short) (playerX + scrollX < sprite[1] ? 0 : 4);
											sprite[3] = 1;
										}
									} else {
										sprite[5] ^= 4;
									}
									sprite[1] -= (short) ((1 - (sprite[5] >> 1)) * 2);
									break;

								case 1:
									// While chasing it faces the player once farther than 8
									// pixels. When blocked, it returns to patrol after [6] counts
									// below 0, then waits 20 ticks.
									if (getObjectTile(sprite[5] == 0 ? -16 : 8, -8, objIndex) >= 16 && getObjectTile(sprite[5] == 0 ? -16 : 8, 8, objIndex) < 16) {
										if (l_ > 8) {
											sprite[5] = (short) (playerX + scrollX < sprite[1] ? 0 : 4);
										}
										sprite[1] -= (short) ((1 - (sprite[5] >> 1)) * 2);
										break;
									}
									if (l_ <= 8 || sprite[5] == (playerX + scrollX < sprite[1] ? 0 : 4)) {
										if (sprite[6] < 0) {
											sprite[3] = 0;
											sprite[6] = 20;
											sprite[5] ^= 4;
										}
									} else {
										sprite[5] ^= 4;
									}
									sprite[6]--;
									break;
								}
							}
							renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, (byte) sprite[5]);
						}
						break;
					}

				case 57:
					switch (sprite[3]) {
					case 1:
						// Active, it hurts a play-mode player within 30 pixels and puts every
						// enemy within 40 into state 8. Then it plays tiles 103 to 105 and leaves
						// view.
						if (controlMode == 1 && intersectsRegion(2, 0, sprite[1] - 30, sprite[2] - renderer.getTileHeight(sprite[4]) / 2, 60, renderer.getTileHeight(sprite[4])) == 1) {
							takeDamage(100, false);
						}
						for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
							if (enemies[enemyIndex][7] == 8 || intersectsRegion(1, enemyIndex, sprite[1] - 40, sprite[2] - renderer.getTileHeight(sprite[4]) / 2, 80, renderer.getTileHeight(sprite[4])) != 1) {
								continue;
							}
							if (enemies[enemyIndex][7] == 2) {
								alertCount--;
							}
							enemies[enemyIndex][7] = 8;
							enemies[enemyIndex][12] = 0;
							enemies[enemyIndex][13] = 0;
							enemies[enemyIndex][8] = enemyAnimations[enemies[enemyIndex][0]][enemies[enemyIndex][7]][0];
						}
						// The type 10 sprite sets ticks to -1 when it ends.
						enqueueSprite(10, 103, sprite[1], sprite[2], 106, sprite[5]);
						sprite[1] = -1000;
						break;

					case -1:
					case 0:
						renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, 0);
						break;

					default:
						break;
					}
					break;

				case 58:
					switch (sprite[3]) {
					default:
						break;

					case 0:
						// The plate is pressed by the player or by enemy row 0's box.
						if (overlapsPlayer(0, objIndex) == 1 || intersectsRegion(0, objIndex, enemies[0][1] + Math.abs(enemies[0][3]) - 12, enemies[0][2] + enemies[0][4] - 16, 24, 36) == 1) {
							sprite[3] = 1;
						}
						break;

					case 1:
						// Pressing toggles a linked type 3, or places a linked type 18 on the
						// plate and starts it; the plate shows tile 69.
						if (objects[sprite[6]][0] == 3) {
							objects[sprite[6]][3] ^= 1;
						} else if (objects[sprite[6]][0] == 18) {
							objects[sprite[6]][1] = sprite[1];
							objects[sprite[6]][2] = sprite[2];
							objects[sprite[6]][3] = 1;
						}
						sprite[4] = 69;
						sprite[3] = 2;
						break;

					case 2:
						// It releases when [5] is 0 and nothing stands on it, toggling a type 3
						// back and showing tile 68.
						if (sprite[5] == 0 && overlapsPlayer(0, objIndex) == 0 && intersectsRegion(0, objIndex, enemies[0][1] + Math.abs(enemies[0][3]) - 12, enemies[0][2] + enemies[0][4] - 16, 24, 36) == 0) {
							if (objects[sprite[6]][0] == 3) {
								objects[sprite[6]][3] ^= 1;
							}
							sprite[4] = 68;
							sprite[3] = 0;
						}
						break;
					}
					renderer.addSprite(sprite[1], (short) (sprite[2] + 4), sprite[4], 2, 0);
					break;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

    /* ================================================================ */
    /*  GAME LIFECYCLE                                                  */
    /* ================================================================ */

    public final void run() {
        /* ------------------------------------------------------------ */
        /*  OUTER LOOP — continuous game cycle                          */
        /* ------------------------------------------------------------ */
        while (true) {

            /* -------------------------------------------------------- */
            /*  SCREEN 3 — GAMEPLAY                                     */
            /* -------------------------------------------------------- */
            if (canvas.screenState == 3) {

                // Each pass handles one step of the gameplay screen. The loops below run their
                // screen until the screen number changes, then the outer loop dispatches again.
                switch (phase) {

                    /* --- running: update, open the pause menu on Start --- */
                    case 0:
                        // update() draws, advances one tick and waits for the frame, so case 0
                        // needs no waitFrame of its own.
                        update();
                        if (!isPaused && !isRightSoftkeyPressed()) break;

                        if (optionLabels == null) loadTexts(0);
                        // Back is cleared before the pause menu opens because Back in that menu
                        // (menuScreen 9) resumes play. Left set, the same press would close the
                        // menu on its first pass.
                        canvas.keyStates[14] = false;
                        canvas.screenState = 2;
                        menuScreen = 9;
                        menuItems = optionLabels[3];
                        menuCursor = 0;
                        isPaused = false;
                        break;

                    /* --- waiting: open the pause menu when paused --- */
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // These modes never check Back; only isPaused opens the pause menu from
                        // here.
                        waitFrame(100);
                        if (isPaused) {
                            canvas.screenState = 2;
                            menuScreen = 9;
                            menuItems = optionLabels[3];
                            menuCursor = 0;
                            // Remembers the mode being waited in so the pause menu resumes into
                            // it. Resuming sets pendingPhase back to -1.
                            pendingPhase = phase;
                            isPaused = false;
                        }
                        break;
                }
            }

            /* -------------------------------------------------------- */
            /*  SCREEN 5 — LEVEL TRANSITION                             */
            /* -------------------------------------------------------- */
            while (canvas.screenState == 5) {
                runTransition();
            }

            /* -------------------------------------------------------- */
            /*  SCREEN 0 — SPLASH SCREEN 1                              */
            /* -------------------------------------------------------- */
            while (canvas.screenState == 0) {
                // Once the splash counter passes 200, swap to screen 4
                if (canvas.progress <= 200) {
                    waitFrame(10);
                } else {
                    try {
                        ScorpionKingCanvas.logo = null;
                        System.gc();
                        ScorpionKingCanvas.logo = Image.createImage("/universal.png");
                        canvas.screenState = 4;
                        canvas.progress = 0;
                    } catch (Exception e) {}
                    waitFrame(10);
                }
            }

            /* -------------------------------------------------------- */
            /*  SCREEN 4 — SPLASH SCREEN 2                              */
            /* -------------------------------------------------------- */
            while (canvas.screenState == 4) {
                canvas.progress++;
                // After 100 frames, swap to title screen (screen 1)
                if (canvas.progress >= 100) {
                    try {
                        ScorpionKingCanvas.logo = null;
                        System.gc();
                        ScorpionKingCanvas.logo = Image.createImage("/titlescreen.png");
                        ScorpionKingCanvas.fontImage = Image.createImage("/font.png");
                        ScorpionKingCanvas.font1Image = Image.createImage("/font1.png");
                        canvas.screenState = 1;
                        canvas.progress = 0;
                        loadGameData();
                    } catch (Exception e) {}
                }
                waitFrame(1);
            }

            /* -------------------------------------------------------- */
            /*  SCREEN 1 — TITLE SCREEN                                 */
            /* -------------------------------------------------------- */
            while (canvas.screenState == 1) {
                canvas.progress++;
                // Any key skips, or auto-advances after 100 frames
                if (canvas.progress >= 100 || canvas.anyKeyPressed()) {
                    try {
                        ScorpionKingCanvas.logo = null;
                        System.gc();

                        // Always go to Main Menu (menuScreen = 0)
                        menuScreen = 0;

                        System.gc();
                        menuItems = optionLabels[menuScreen];
                        canvas.progress = 0;
                        canvas.screenState = 2;
                        canvas.progress = 0;
                        canvas.clearKeys();
                    } catch (Exception e) {}
                }
                waitFrame(10);
            }

            /* -------------------------------------------------------- */
            /*  SCREEN 2 — MENUS                                        */
            /* -------------------------------------------------------- */
            while (canvas.screenState == 2) {
                runMenu();
            }
        }
    }

    /**
     * Menu loop — handles navigation and selection for the menu
     * screen selected by menuScreen.
     */
    private final void runMenu() {
        frameStartTime = System.currentTimeMillis();

        switch (menuScreen) {

            /* --------------------------------------------------------
             * MAIN MENU (menuScreen 0)
             * Select confirms the item under the cursor.
             * -------------------------------------------------------- */
            case 0:
                switch (menuCursor) {

                    case 0:
                        if (isSelectPressed()) {
                            // Key 13 and fire are cleared together whenever a Select or Menu press
                            // is acted on, so the screen just opened does not act on the same
                            // press.
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;

                            if (getSavedSlotCount() < 1) {
                                menuScreen = 1;
                                menuItems = optionLabels[menuScreen];
                            } else {
                                // Go to Continue/Restart sub-menu
                                menuScreen = 21;
                                menuItems = optionLabels[2];
                            }
                            menuCursor = 0;
                        }
                        break;

                    case 1:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;
                            loadTexts(0);
                            menuScreen = 2;
                            menuCursor = 0;
                        }
                        break;

                    case 2:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;
                            menuScreen = 16;
                            menuCursor = 0;
                        }
                        break;

                    case 3:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;
                            menuScreen = 20;
                            menuCursor = 0;
                        }
                        break;

                    case 4:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;
                            loadTexts(0);
                            menuScreen = 8;
                            menuCursor = 0;
                        }
                        break;

                    case 5:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;
                            menuScreen = 18;
                            menuCursor = 0;
                        }
                        break;
                }
                break;

            /* --------------------------------------------------------
             * LEVEL SELECT (menuScreen 1)
             *   Select -> Enter level
             *   Back   -> Back to Main Menu
             * -------------------------------------------------------- */
            case 1:
                if (isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;
                    // The cursor index becomes the level number, so this menu's item order must
                    // match level numbering. textSection 3 makes transition mode 0 pass through
                    // mode 3 before play, except for levels 0 and 3, which use mode 1.
                    level = menuCursor;
                    resetClock();
                    canvas.screenState = 5;
                    textSection = 3;
                    phase = 0;
                    totalScore = 0;
                } else if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 0;
                    menuItems = optionLabels[menuScreen];
                    menuCursor = 0;
                }
                break;

            /* --------------------------------------------------------
             * (menuScreen 2)
             * Returns to Main Menu on Back.
             * -------------------------------------------------------- */
            case 2:
                if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 0;
                    menuItems = optionLabels[menuScreen];
                    menuCursor = 1;
                }
                break;

            /* --------------------------------------------------------
             * (menuScreen 8)
             * Returns to Main Menu on Back.
             * -------------------------------------------------------- */
            case 8:
                if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 0;
                    menuItems = optionLabels[menuScreen];
                    menuCursor = 4;
                }
                break;

            /* --------------------------------------------------------
             * PAUSE MENU (menuScreen 9)
             * Options shown:
             *   0 = Resume Game
             *   1 = Screen 17
             *   2 = Quit to Main Menu (menuScreen 19 confirmation)
             * Back = Resume game
             * -------------------------------------------------------- */
            case 9:
                switch (menuCursor) {

                    case 0:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;
                            canvas.keyStates[14] = false;

                            // Resume gameplay
                            canvas.screenState = 3;
                            // pendingPhase holds the mode to return to, or -1 when the pause came
                            // from live play. It is reset to -1 below so a later pause from play
                            // does not reuse it.
                            if (pendingPhase != -1) {
                                phase = pendingPhase;
                            } else {
                                phase = 0;
                            }
                            isPaused = false;

                            if (phase == 0 && controlMode == 0) {
                                if (alertLevel > 0) {}
                            } else {
                                // Anything other than live play with controlMode 0 asks the canvas
                                // for screen 5 on resume.
                                canvas.showScreen(5);
                            }
                            pendingPhase = -1;
                        }
                        break;

                    case 1:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;
                            menuScreen = 17;
                            menuCursor = 0;
                        }
                        break;

                    case 2:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[Canvas.FIRE] = false;
                            menuScreen = 19;
                            menuCursor = 0;
                        }
                        break;
                }

                if (isRightSoftkeyPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;
                    // Back is cleared before returning to screen 3, where case 0 would otherwise
                    // see it and reopen this menu at once.
                    canvas.keyStates[14] = false;

                    // Resume gameplay
                    canvas.screenState = 3;
                    if (pendingPhase != -1) {
                        phase = pendingPhase;
                    } else {
                        phase = 0;
                    }
                    isPaused = false;
                    pendingPhase = -1;
                }
                break;

            /* --------------------------------------------------------
             * NAME ENTRY (menuScreen 12)
             * Select/Back stores the entered name and shows the
             * high scores.
             * -------------------------------------------------------- */
            case 12:
                if (isSelectPressed() || isRightSoftkeyPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;
                    canvas.keyStates[14] = false;

                    loadTexts(0);
                    menuScreen = 16;
                    menuCursor = 0;
                    storeHighScore(nameField.getString());
                    saveSettings();
                    Display.getDisplay(this).setCurrent(canvas);
                    canvas.showScreen(2);
                }
                break;

            /* --------------------------------------------------------
             * (menuScreen 13)
             * Select/Menu re-enters the current level.
             * Back ends the game and checks the high score table.
             * -------------------------------------------------------- */
            case 13:
                if (isLeftSoftkeyPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;

                    dialogText = null;
                    dialogLines = null;
                    System.gc();

                    // Pause to wait for next frame to settle
                    isPaused = true;
                    waitFrame(1);

                    // Re-enter the level
                    enterLevel(level, false, true);

                    isPaused = false;
                    retryCount++;
                    saveSavepoint();

                    canvas.screenState = 3;
                    phase = 0;

                    renderer.spriteCount = 0;
                    // With controlMode nonzero the camera target moves down by viewOffsetY; e.g.
                    // playerY 88 and viewOffsetY 16 scroll to y 104. Both values are cast to short,
                    // so they must stay within -32768..32767.
                    renderer.scrollTo((short) playerX,
                            (short) (playerY + (controlMode == 0 ? 0 : viewOffsetY)));

                } else if (isRightSoftkeyPressed()) {
                    // Check if this score qualifies for the high score table

                    isPaused = false;
                    canvas.keyStates[14] = false;

                    dialogText = null;
                    dialogLines = null;
                    System.gc();
                    buildResultLines();

                    // buildResultLines runs first; makeRoomForHighScore then decides between name
                    // entry (menuScreen 12) and the Main Menu.
                    if (makeRoomForHighScore()) {
                        showNameEntry();
                        menuScreen = 12;
                    } else {
                        menuScreen = 0;
                        menuItems = optionLabels[menuScreen];
                        menuCursor = 0;
                    }
                }
                break;

            /* --------------------------------------------------------
             * CONTINUE / RESTART MENU (menuScreen 21)
             * Options:
             *   0 = Continue from last saved level
             *   1 = Restart (menuScreen 23 confirmation)
             * -------------------------------------------------------- */
            case 21:
                if (isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;

                    if (menuCursor != 0) {
                        // Restart
                        menuScreen = 23;
                    } else {
                        // Continue
                        canvas.removeCommands(2);
                        isPaused = true;
                        waitFrame(1);

                        // lastLevelNumber is stored as level + 1 when a level starts (transition
                        // mode 4), so this restores the last started level; e.g. 3 gives level 2.
                        // A value of 0 would give level -1.
                        level = (byte) (lastLevelNumber - 1);
                        enterLevel(level, false, true);

                        isPaused = false;
                        renderer.scrollTo((short) playerX,
                                (short) (playerY + (controlMode == 0 ? 0 : viewOffsetY)));
                        saveSavepoint();
                        canvas.screenState = 3;
                        phase = 0;
                    }
                    menuCursor = 0;

                } else if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 0;
                    menuItems = optionLabels[menuScreen];
                    menuCursor = 0;
                }
                break;

            /* --------------------------------------------------------
             * RESTART CONFIRMATION (menuScreen 23)
             * Select = delete the save and open level select
             * Back   = cancel
             * -------------------------------------------------------- */
            case 23:
                if (isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;

                    menuScreen = 1;
                    menuItems = optionLabels[menuScreen];
                    try {
                        RecordStore.deleteRecordStore("savepointslot");
                    } catch (Exception e) {
                    }
                    System.gc();

                } else if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 21;
                    menuItems = optionLabels[2];
                }
                break;

            /* --------------------------------------------------------
             * (menuScreen 17)
             * Back returns to the pause menu.
             * -------------------------------------------------------- */
            case 17:
                if (isRightSoftkeyPressed()) {
                    textSection = 0;
                    // The cursor returns to pause item 1, the entry that opened this screen. Back
                    // is cleared because the pause menu reads Back as resume.
                    menuCursor = 1;
                    canvas.keyStates[13] = false;
                    canvas.keyStates[14] = false;
                    menuScreen = 9;
                    menuItems = optionLabels[3];
                }
                break;

            /* --------------------------------------------------------
             * QUIT TO MAIN MENU CONFIRMATION (menuScreen 19)
             * Select/Menu = Yes, back to Main Menu
             * Back        = No, back to the pause menu
             * -------------------------------------------------------- */
            case 19:
                if (isLeftSoftkeyPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;
                    menuScreen = 0;
                    menuCursor = 0;
                    menuItems = optionLabels[menuScreen];
                    menuCursor = 0;
                    try {
                        ScorpionKingCanvas.logo = null;
                        ScorpionKingCanvas.logo = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                } else if (isRightSoftkeyPressed()) {
                    // Back is cleared because the pause menu reads it as resume; the cursor
                    // returns to the Quit item.
                    canvas.keyStates[14] = false;
                    canvas.screenState = 2;
                    menuScreen = 9;
                    menuItems = optionLabels[3];
                    menuCursor = 2;
                }
                break;

            /* --------------------------------------------------------
             * ERASE HIGH SCORES CONFIRMATION (menuScreen 20)
             * Select/Menu = reset the high scores.
             * Back = cancel (back to Main Menu).
             * -------------------------------------------------------- */
            case 20:
                if (isLeftSoftkeyPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;

                    resetHighScores();
                    menuScreen = 16;
                    menuCursor = 0;

                } else if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 0;
                    menuCursor = 3;
                    menuItems = optionLabels[menuScreen];
                }
                break;

            /* --------------------------------------------------------
             * QUIT APP CONFIRMATION (menuScreen 18)
             * Select/Menu = yes, quit MIDlet.
             * Back = cancel (back to Main Menu).
             * -------------------------------------------------------- */
            case 18:
                if (isLeftSoftkeyPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;

                    notifyDestroyed();

                } else if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 0;
                    menuItems = optionLabels[menuScreen];
                    menuCursor = 5;
                    try {
                        ScorpionKingCanvas.logo = null;
                        ScorpionKingCanvas.logo = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                }
                break;

            /* --------------------------------------------------------
             * HIGH SCORES VIEW (menuScreen 16)
             * Start = return to Main Menu (cursor -> item 2).
             * -------------------------------------------------------- */
            case 16:
                if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 0;
                    menuItems = optionLabels[menuScreen];
                    menuCursor = 2;
                }
                break;

            /* --------------------------------------------------------
             * (menuScreen 15)
             * Select picks the level under the cursor.
             * Back returns to Main Menu.
             * -------------------------------------------------------- */
            case 15:
                if (isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;
                    level = menuCursor;
                } else if (isRightSoftkeyPressed()) {
                    canvas.keyStates[14] = false;
                    menuScreen = 0;
                    menuItems = optionLabels[menuScreen];
                    menuCursor = 0;
                }
                break;

            case 22:
                if (isSelectPressed()) {
                    canvas.screenState = 2;
                    loadTexts(0);
                    menuScreen = 13;
                    menuCursor = 0;
                    isPaused = false;
                    phase = -1;
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;
                }
                break;
        }

        waitFrame(100);
    }

    /**
     * Transition screen loop — handles level intro and level changes.
     * phase values:
     *   0 = Load the level
     *   1, 2, 3 = Wait for Select/Menu
     *   4 = Place the player and start play
     *   5 = After a level: advance to the next one or to mode 6
     *   6 = Next level, or results / name entry after the last one
     *   51 = Wait for Select/Menu, then mode 6
     */
    private final void runTransition() {
        frameStartTime = System.currentTimeMillis();

        switch (phase) {

            /* --------------------------------------------------------
             * MODE 0 — LOAD LEVEL
             * -------------------------------------------------------- */
            case 0:

                waitFrame(1);
                enterLevel(level, true, true);
                menuCursor = 0;

                phase = 4;                        // default: start level directly
                // Levels 0 and 3 wait for two presses (modes 1 then 3) before play. textSection is
                // set to 6 or 2 for that wait and cleared to 0 by the first press.
                if (level == 0 || level == 3) {
                    phase = 1;
                    if (level != 0) {
                        textSection = 2;
                    } else {
                        textSection = 6;
                    }
                } else {
                    // Levels other than 0 and 3 take their next mode from textSection, so whoever
                    // starts mode 0 must first set textSection to a valid mode. Level select and
                    // mode 5 set 3, which waits once in mode 3 before play. A value of 0 here
                    // would send the loop back to mode 0 and reload the level on every pass.
                    phase = textSection;
                    textSection = 0;
                }
                break;

            /* --------------------------------------------------------
             * MODES 1-2 — wait for Select/Menu, then mode 3
             * -------------------------------------------------------- */
            case 1:
            case 2:
                try {
                    if (isLeftSoftkeyPressed() || isSelectPressed()) {
                        textSection = 0;
                        menuCursor = 0;
                        phase = 3;
                        canvas.keyStates[13] = false;
                    }
                } catch (Exception e) {}
                break;

            /* --------------------------------------------------------
             * MODE 3 — wait for Select/Menu, then mode 4
             * -------------------------------------------------------- */
            case 3:
                if (isLeftSoftkeyPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    menuCursor = 0;
                    phase = 4;
                }
                break;

            /* --------------------------------------------------------
             * MODE 4 — ENTER LEVEL: place the player and start play
             * -------------------------------------------------------- */
            case 4:

                // controlMode stays 1 for levels 3 to 5 and becomes 0 for levels 0 to 2. A level
                // above 5 matches no case and keeps the previous player position.
                controlMode = 1;
                switch (level) {

                    case 0:
                    case 1:
                    case 2:
                        facing = 0;
                        controlMode = 0;

                        scrollY = 49;
                        scrollY = ScorpionKingCanvas.screenHeight >> 1;
                        alertLevel = 0;
                        playerX = objects[0][4];
                        playerY = objects[0][5];
                        break;

                    case 3:
                        playerX = 415;
                        playerY = 24;
                        facing = 4;
                        break;

                    case 4:
                        playerX = 0;
                        playerY = 32;
                        facing = 0;
                        break;

                    case 5:
                        playerX = 32;
                        playerY = 88;
                        facing = 0;

                        arrowDirection = 0;
                        messageFlag = 0;
                        break;
                }

                saveSavepoint();
                // lastLevelNumber is one more than the level just started, so 0 means none yet.
                // highestLevel keeps the highest level index started; e.g. starting level 2 with
                // highestLevel 1 raises it to 2.
                lastLevelNumber = level + 1;
                if (highestLevel < lastLevelNumber - 1) {
                    highestLevel = lastLevelNumber - 1;
                }

                // Called only after lastLevelNumber and highestLevel are updated, so those updates
                // are in place when it runs.
                saveSettings();

                canvas.screenState = 3;
                System.gc();

                renderer.scrollTo(playerX, playerY);

                if (level >= 0) {
                    phase = 0;
                }

                renderer.scrollTo(playerX, playerY);
                phase = 0;
                canvas.screenState = 3;
                isPaused = false;
                // Clears Back so the gameplay loop does not read a stale press as a request for
                // the pause menu on its first pass.
                canvas.keyStates[14] = false;
                break;

            /* --------------------------------------------------------
             * MODE 5 — LEVEL COMPLETE
             * Select/Menu advances to mode 6 or to the next level.
             * -------------------------------------------------------- */
            case 5:
                if (isLeftSoftkeyPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    if (level >= 2) {
                        phase = 6;
                    } else {
                        level++;
                        phase = 0;
                        textSection = 3;
                    }
                }
                break;

            /* --------------------------------------------------------
             * MODE 6 — NEXT LEVEL OR RESULTS
             * After the last level, shows name entry or the Main Menu.
             * -------------------------------------------------------- */
            case 6:
                if (isLeftSoftkeyPressed() || isSelectPressed()) {
                    menuCursor = 0;
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;

                    // Text arrays and resultLines are released and the heap collected before the
                    // next level or the results are built.
                    dialogText = null;
                    dialogLines = null;
                    resultLines = null;
                    System.gc();

                    // Levels run 0 to 5, and finishing level 5 leads to the results. Levels 4 and 5
                    // get textSection 3 so mode 0 waits in mode 3; mode 0 itself routes level 3 to
                    // mode 1.
                    if (level < 5) {
                        // Advance to next level
                        level++;
                        switch (level) {
                            case 4:
                            case 5:
                                textSection = 3;
                                break;
                        }
                        phase = 0;

                    } else {
                        // Last level done — results
                        try {
                            if (makeRoomForHighScore()) {
                                showNameEntry();
                                canvas.screenState = 2;
                                menuScreen = 12;
                            } else {
                                loadTexts(0);
                                canvas.screenState = 2;
                                menuScreen = 0;
                                menuItems = optionLabels[menuScreen];
                                menuCursor = 0;
                            }
                        } catch (Exception e) {}
                    }
                }
                break;

            /* --------------------------------------------------------
             * MODE 51 — wait for Select/Menu, then mode 6
             * -------------------------------------------------------- */
            case 51:
                if (isLeftSoftkeyPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[Canvas.FIRE] = false;
                    phase = 6;
                }
                break;
        }

        waitFrame(100);
    }

    /**
     * One game tick. It rebuilds the sprite list, updates entities, applies input for map mode
     * (controlMode 0) or play (controlMode 1), then waits for the frame.
     */
    private final void update() {
        try {
            this.lineCount = 0;
            renderer.clearSprites();
            this.frameStartTime = System.currentTimeMillis();
            // While controlMode is not 0, the view is shifted down by viewOffsetY, which ramps up
            // to 40 while down is held in state 2.
            renderer.moveView((short) this.playerX, (short) (this.playerY + (this.controlMode == 0 ? 0 : this.viewOffsetY)));

            updateSprites();
            findVisibleMapObjects();
            collectVisibleEnemies();
            updateObjects();
            updateEnemies();

            if (this.level == 2) {
                updatePlatform(this.objects[1], 1);
            }
            // start falling when there is no floor under the player
            if ((this.controlMode == 1 || this.controlMode == 2) && snapToFloor() == 0
                    && (playerState == 4 || playerState == 1 || playerState == 3 || playerState == 0 || playerState == 2
                    || playerState == 13 || playerState == 14 || playerState == 15)) {
                // Falling resets animStep and fallTicks to 0 and shows playerFrame 4.
                playerState = 8;
                animStep = 0;
                fallTicks = 0;
                this.playerFrame = 4;
            }
            // damage the enemies hit by the player's attack
            if ((this.hurtTimer & 1) == 0 && this.controlMode == 1) {
                if (weapon == 1) {
                    byte id;
                    enemyIndex = 0;
                    while (enemyIndex < this.visibleEnemyCount) {
                        id = this.visibleEnemyIds[enemyIndex];
                        short[] enm = this.enemies[id];

                        if ((playerState == 13 || playerState == 14 || playerState == 15 || playerState == 22 || playerState == 26
                                || playerState == 16 || playerState == 17 || playerState == 18)
                                && touchesPlayerParts(1, id) == 1
                                && enm[9] != facing
                                && enm[12] > 0
                                && enm[7] != 5
                                && enm[7] != 7
                                && enm[7] != 4
                                && enm[7] != 8
                                && enm[7] != 11) {
                            enm[10] -= 5;
                            if (enm[10] <= 0) {
                                enm[7] = 8;
                            } else enm[7] = 7;
                            enm[12] = 0;
                            enm[13] = 0;
                            enm[8] = enemyAnimations[enm[0]][enm[7]][0];
                        }
                        enemyIndex++;
                    }
                }
            }
            // draw the player and the parts of the current frame
            if ((this.hurtTimer & 1) == 0 && this.controlMode == 1) {
                int direction = 1 - (this.facing >> 1);
                renderer.addSprite((short) (this.playerX + scrollX), (short) (this.playerY + scrollY),
                        this.playerFrame, 3, this.facing);

                if (this.weapon == 1 && playerState != 11) {
                    // Parts of the current action start at playerPartStart[playerFrame] and run
                    // while playerParts[part][0] still equals playerFrame. In mode 1 the layer test
                    // sits in the loop condition, so the first part with a layer above 2 ends the
                    // loop instead of being skipped.
                    for (int part = playerPartStart[this.playerFrame];
                            part < playerParts.length && playerParts[part][2] <= 2 && playerParts[part][0] == this.playerFrame;
                            part++) {
                        renderer.addSprite((short) (this.playerX + scrollX + direction * (-12 + playerParts[part][3])),
                                (short) (this.playerY + scrollY - 10 + playerParts[part][4]), this.playerFrameCount + playerParts[part][1] - 1,
                                4, this.facing);
                    }
                } else if (this.weapon == 2) {
                    for (int part = playerPartStart[this.playerFrame]; part < playerParts.length && playerParts[part][0] == this.playerFrame; part++) {
                        if (playerParts[part][2] > 2) {
                            renderer.addSprite((short) (this.playerX + scrollX + direction
                                    * (-12 + playerParts[part][3])), (short) (this.playerY + scrollY - 10
                                    + playerParts[part][4]), this.playerFrameCount + playerParts[part][1] - 1, 4, this.facing);
                        }
                    }
                } else if (this.weapon == 0) {
                    for (int part = playerPartStart[this.playerFrame]; part < playerParts.length && playerParts[part][0] == this.playerFrame; part++) {
                        // Layer 5 parts have bit 4 of facing toggled whenever animStep is odd, so
                        // they flip every other tick.
                        if (playerParts[part][2] == 5) {
                            renderer.addSprite((short) (this.playerX + scrollX
                                    + direction * (-12 + playerParts[part][3])), (short) (this.playerY + scrollY - 10
                                    + playerParts[part][4]), this.playerFrameCount + playerParts[part][1] - 1, 4, (byte) (
                                    this.facing ^ 4 * (animStep % 2)));
                        }
                    }
                }
                // During state 28, on animStep ticks 6 to 12, a 0xFFFF00 line joins the player
                // (less gripOffsetX and gripOffsetY) to grabX, grabY.
                if (playerState == 28 && animStep > 5 && animStep < 13) {
                    addLine(scrollX + this.playerX - renderer.viewX - gripOffsetX, this.playerY + scrollY - gripOffsetY - renderer.viewY,
                            this.grabX - renderer.viewX, this.grabY - renderer.viewY, 16776960);
                }
            }
            updateEffects();
            // Map mode. Here messageFlag is reused as a 0/1 contact flag, and the visible and
            // nearby lists are rebuilt before the contact tests below.
            if (this.level < 3 && this.controlMode == 0) {
                this.messageFlag = 0;
                collectVisibleEnemies();
                findVisibleMapObjects();

                byte id;
                for (this.enemyIndex = 0;
                        this.enemyIndex < this.visibleEnemyCount && this.messageFlag == 0; this.enemyIndex++) {
                    id = this.visibleEnemyIds[this.enemyIndex];
                    if (this.enemies[id][7] != 8 && this.enemies[id][7] != 9) {
                        this.messageFlag = rectOverlaps((short) 1, id, (short) (this.playerX + ScorpionKingApp.scrollX - 2),
                                (short) (this.playerY + ScorpionKingApp.scrollY - 2), (short) 2, (short) 2);
                    }
                    if (this.messageFlag == 1) {
                        // set checkpoint
                        switch (level) {
                            case 0:
                                if (this.markers[2][3] == 0) {
                                    this.markers[2][1] = (short) (this.playerX + ScorpionKingApp.scrollX);
                                    this.markers[2][2] = (short) (this.playerY + ScorpionKingApp.scrollY);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
                updateNearestEnemy();
                short[] obj;
                byte objectId;
                for (int slot = 0;
                        slot < this.visibleObjectCount && this.messageFlag == 0; slot++) {
                    objectId = this.visibleObjectIds[slot];
                    obj = this.objects[objectId];
                    switch (obj[0]) {
                        case 13:
                            if (rectsIntersect((short) (this.playerX + scrollX - 4), (short) (this.playerY + ScorpionKingApp.scrollY - 4),
                                    (short) 4, (short) 4, (short) (obj[1] + 4), obj[2],
                                    (short) Math.abs(obj[4] - obj[1]), (short) (Math.abs(obj[5] - obj[2]) + 4)) == 1) {
                                this.messageFlag = 1;
                            }

                            if (this.level == 2 && this.messageFlag == 1 && this.controlMode == 0 && this.markers[0][3] == 0) {
                                this.markers[0][1] = (short) (this.playerX + ScorpionKingApp.scrollX);
                                this.markers[0][2] = (short) (this.playerY + ScorpionKingApp.scrollY);
                            }
                            break;
                        case 53:
                        case 57:
                            if (obj[3] == 0) {
                                this.messageFlag = rectOverlaps((short) 0, objectId, (short) (this.playerX + ScorpionKingApp.scrollX - 2),
                                        (short) (this.playerY + ScorpionKingApp.scrollY - 2), (short) 2,
                                        (short) 2);
                            }
                            if (obj[0] == 53 && this.messageFlag == 1) {
                                if (this.level == 0 && this.controlMode == 0 && obj[6] >= 0) {
                                    this.markers[0][1] = (short) (this.playerX + ScorpionKingApp.scrollX);
                                    this.markers[0][2] = (short) (this.playerY + ScorpionKingApp.scrollY);
                                    this.markers[0][3] = 0;
                                    obj[6] = -1;
                                }
                            } else if (obj[0] == 57 && this.messageFlag == 1 && this.level == 1 && this.controlMode == 0 && this.markers[0][3] == 0) {
                                this.markers[0][1] = (short) (this.playerX + ScorpionKingApp.scrollX);
                                this.markers[0][2] = (short) (this.playerY + ScorpionKingApp.scrollY);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // move over the map, or drift in a loop when idle
                if (isDownPressed()) {
                    if (this.playerY + 128 < (mapRows << 3) + 32) {
                        this.playerY += 4;
                    }
                } else if (isUpPressed()) {
                    if (this.playerY > 0) {
                        this.playerY -= 4;
                    }
                } else if (isLeftPressed()) {
                    if (this.playerX > 0) {
                        this.playerX -= 4;
                    }
                } else if (isRightPressed()) {
                    if (this.playerX + 120 < mapColumns << 3) {
                        this.playerX += 4;
                    }
                } else if (isSelectPressed()) {
                    playerState = 19;
                    animStep = 0;
                } else if (this.messageFlag == 0 && !isUpPressed() && !isDownPressed() && !isLeftPressed() && !isRightPressed() && this.playerX > 0) {
                    this.canvas.progress++;
                    if (this.canvas.progress <= 10) {
                        this.playerX++;

                        if (this.canvas.progress <= 5) {
                            this.playerY--;
                        } else {
                            this.playerY++;
                        }
                    } else if (this.canvas.progress >= 10 && this.canvas.progress <= 20) {
                        this.playerX--;
                        if (this.canvas.progress <= 15) {
                            this.playerY++;
                        } else {
                            this.playerY--;
                        }
                    }
                    if (this.canvas.progress >= 21) {
                        this.canvas.progress = 0;
                    }
                }
                // While alertCount is positive, alertLevel climbs by 4 per tick. From 0 it reaches
                // 404 after 101 ticks, and the screen switch happens on the tick after that.
                if (alertCount > 0) {
                    if (alertLevel <= 400) {
                        alertLevel += 4;
                    } else {
                        this.canvas.screenState = 2;
                        menuScreen = 22;
                        menuCursor = 0;
                    }
                } else if (alertCount == 0 && alertLevel > 0) {
                    alertLevel -= 4;
                    // ticks 1 becomes -1 only while alertLevel is winding back toward 0.
                    if (alertCount == 0 && this.ticks == 1) {
                        this.ticks = -1;
                    }
                }
                // level finished: reset the state and save
                if (deadEnemyCount == this.enemies.length) {
                    if (alertLevel >= 0) {
                        alertLevel = -4;
                    } else if (alertLevel < -15) {
                        this.blockingEnemyIndex = -1;
                        this.blockingChainIndex = -1;
                        this.ridingPlatform = -1;
                        this.weapon = 1;
                        this.hurtTimer = 0;
                        playerState = 0;
                        animStep = 0;
                        this.playerX = this.objects[0][4];
                        this.playerY = this.objects[0][5];
                        ScorpionKingApp.scrollY = 64;
                        for (int n = 0; n < this.enemies.length; n++) {
                            if (n >= this.enemies.length - 1) {
                                this.enemies[n][1] = (short) -this.enemies[n][1];
                                this.enemies[n][7] = 3;
                                this.attackerIndex = this.enemies.length - 1;
                            }
                        }

                        this.canvas.screenState = 5;
                        if (this.level > 1) {
                            this.resultLines = buildResultLines();
                        }
                        if (this.dialogLines[1].length > 1) {
                            phase = 5;
                        } else {
                            phase = 6;
                        }
                        alertLevel = 0;
                        saveSavepoint();
                        clearActiveEffects();
                        this.canvas.clearKeys();

                    } else {
                        alertLevel--;
                    }
                }
                renderer.addSprite((short) (renderer.viewX + 116 + 8), (short) (renderer.viewY + 17), 7, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 114 + 8), (short) (renderer.viewY + 36), 8, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 106 + 10), (short) (renderer.viewY + 55), 9, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 103 + 16), (short) (renderer.viewY + 74), 10, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 98 + 20), (short) (renderer.viewY + 93), 11, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 96 + 12), (short) (renderer.viewY + 112), 12, 5, 0);

                renderer.addSprite((short) (this.playerX + ScorpionKingApp.scrollX), (short) (this.playerY + ScorpionKingApp.scrollY),
                        72 - this.messageFlag, 2, 0);
                if (effectFlag == 0) {
                    renderer.addSprite((short) (renderer.viewX + 98 + renderer.getTileWidth((short) 0) / 2),
                            (short) (renderer.viewY + 51 + renderer.getTileHeight((short) 0) / 2), 0, 5, 0);
                }
                // One effect per press: fire and key 13 are cleared and animStep leaves 0, so the
                // next tick fails this test.
                if (playerState == 19 && isSelectPressed() && effectFlag == 0
                        && animStep == 0) {
                    this.canvas.keyStates[Canvas.FIRE] = false;
                    this.canvas.keyStates[13] = false;
                    addEffect(1, 0, this.playerX, this.playerY, 0, 0);
                    animStep++;
                }
            }
            if (this.controlMode == 1) {
                if (isLeftPressed() && facing == 4 && playerState != 38 && (playerState == 0 || playerState == 2)) {
                    playerState = (playerState == 0) ? 1 : 3;
                } else if (phase == 0 && isLeftPressed() && this.facing == 0 && playerState != 38 && (playerState == 0 || playerState == 2)) {
                    // Turning only flips facing. The move itself begins on a later tick, once left
                    // is pressed while facing is 4.
                    this.canvas.keyStates[Canvas.LEFT] = false;
                    this.facing = 4;
                }
                if (isRightPressed() && this.facing == 0 && playerState != 38 && (playerState == 0 || playerState == 2)) {
                    playerState = (playerState == 0) ? 1 : 3;
                } else if (phase == 0 && isRightPressed() && playerState != 38
                        && this.facing == 4 && (playerState == 0 || playerState == 2)) {
                    this.canvas.keyStates[Canvas.RIGHT] = false;
                    this.facing = 0;
                }
                if (isLeftPressed() && this.facing == 4 && playerState == 10) {
                    playerState = 11;
                } else if (isLeftPressed() && this.facing == 0 && playerState == 10) {
                    playerState = 27;
                    this.facing = 4;
                } else if (isLeftPressed() && this.facing == 0 && playerState == 20) {
                    playerState = 21;
                    animStep = 0;
                } else if (isLeftPressed() && animStep > 0 && this.facing == 4 && playerState == 20) {
                    playerState = 32;
                    animStep = 0;
                } else if (isLeftPressed() && this.facing == 0 && playerState == 23) {
                    this.facing = 4;
                } else if (isLeftPressed() && this.facing == 4 && playerState == 23) {
                    playerState = 24;
                    animStep = 0;
                } else if (isLeftPressed() && playerState == 30) {
                    playerState = 31;
                    animStep = 0;
                    this.insertIndex = 4;
                } else if (this.insertIndex == 4 && this.facing == 0 && playerState == 31 && animStep == 1) {
                    playerState = 21;
                    this.insertIndex = 1;
                    animStep = 0;
                } else if (isLeftPressed() && this.facing == 4 && playerState == 31 && animStep == 1) {
                    playerState = 32;
                    animStep = 0;
                }

                if (isRightPressed() && this.facing == 0 && playerState == 10) {
                    playerState = 11;
                } else if (isRightPressed() && this.facing == 4 && playerState == 10) {
                    playerState = 27;
                    this.facing = 0;
                } else if (isRightPressed() && this.facing == 4 && playerState == 20) {
                    playerState = 21;
                    animStep = 0;
                } else if (isRightPressed() && this.facing == 4 && playerState == 23) {
                    this.facing = 0;
                } else if (isRightPressed() && animStep > 0 && this.facing == 0 && (playerState == 20 || playerState == 21)) {
                    playerState = 32;
                    animStep = 0;
                } else if (isRightPressed() && this.facing == 0 && playerState == 23) {
                    playerState = 24;
                    animStep = 0;
                } else if (isRightPressed() && playerState == 30) {
                    playerState = 31;
                    animStep = 0;
                    this.insertIndex = 3;
                } else if (this.insertIndex == 3 && this.facing == 4 && playerState == 31 && animStep == 1) {
                    playerState = 21;
                    this.insertIndex = 1;
                    animStep = 0;
                } else if (isRightPressed() && this.facing == 0 && playerState == 31 && animStep == 1) {
                    playerState = 32;
                    animStep = 0;
                }
                if (isDownPressed() && playerState == 10) {
                    playerState = 8;
                    fallTicks = 0;
                } else if (isDownPressed() && playerState == 0) {
                    playerState = 2;
                } else if (isDownPressed() && playerState == 20) {
                    playerState = 21;
                    animStep = 0;
                } else if (isDownPressed() && playerState == 30) {
                    playerState = 31;
                    animStep = 0;
                }

                // viewOffsetY rises by 4 per tick, from 0 to 40 in ten ticks, while down is held in
                // state 2. It falls back by 4 per tick once down is released.
                if (isDownPressed() && playerState == 2) {
                    if (this.viewOffsetY < 40) {
                        this.viewOffsetY += 4;
                    }
                } else if (!isDownPressed() && this.viewOffsetY > 0) {
                    this.viewOffsetY -= 4;
                }

                // Up in state 2 returns to state 0 only when isHeadBlocked reports 0.
                if (isHeadBlocked() == 0 && isUpPressed() && playerState == 2) {
                    playerState = 0;
                } else if (isUpPressed() && playerState == 20) {
                    playerState = 21;
                    animStep = 0;
                } else if (isUpPressed() && playerState == 30) {
                    playerState = 31;
                    animStep = 0;
                } else if (isUpPressed() && playerState == 0) {
                    playerState = 7;
                    animStep = 0;
                } else if (isSelectPressed()) {
                    if ((playerState == 0 || playerState == 2) && this.weapon == 1) {
                        // pick a random attack
                        if (playerState == 0) {
                            playerState = (byte) (13 + (this.random.nextInt() & 0x7FFFFFFF) % 3);
                        } else if (playerState == 2) {
                            playerState = (byte) (16 + (this.random.nextInt() & 0x7FFFFFFF) % 2);
                        }
                        animStep = 0;
                    } else if ((playerState == 0 || playerState == 2) && this.weapon == 2) {
                        playerState = playerState == 0 ? 19 : 25;
                        animStep = 0;
                    } else if ((playerState == 19) || playerState == 25) {
                        // shotCharge grows by 4 per tick while select is held in state 19 or 25.
                        // Starting from 0 it stops at 20.
                        if (ScorpionKingApp.shotCharge < 20) {
                            ScorpionKingApp.shotCharge += 4;
                        }
                    } else if (playerState == 20) {
                        playerState = 30;
                        animStep = 0;
                    } else if (playerState == 23) {
                        playerState = 26;
                        animStep = 0;
                    } else if (playerState == 10) {
                        playerState = 18;
                        animStep = 0;
                    } else if (playerState == 30 && animStep == 1) {
                        playerState = 22;
                        animStep = 0;
                    }

                }

                if (isGrabPressed() && (playerState == 0 || playerState == 2)) {
                    // stateBeforeGrab keeps the state, 0 or 2, that state 28 was entered from.
                    stateBeforeGrab = playerState;
                    playerState = 28;
                    animStep = 0;
                }
                if (this.controlMode != 0 && isSwitchWeaponPressed() && (playerState == 0 || playerState == 2 || playerState == 4)) {
                    // Clearing key 3 makes one press cycle weapon through 1, 2, 1.
                    this.canvas.keyStates[3] = false;
                    this.weapon++;
                    if (this.weapon > 2) {
                        this.weapon = 1;
                    }
                }
                // In state 0 this key sets facing 4 and enters state 7. In state 6, during animStep
                // 0 to 6 and while facing 4, it flips facing to 0 and enters state 9.
                if (isJumpLeftPressed()) {
                    this.canvas.keyStates[4] = false;
                    if (playerState == 0) {
                        this.facing = 4;
                        playerState = 7;

                    } else if (this.facing == 4 && playerState == 6 && animStep >= 0 && animStep <= 6) {
                        playerState = 9;
                        this.facing = (this.facing == 0) ? (byte) 4 : (byte) 0;

                        animStep = 0;
                    }
                }
                if (isJumpRightPressed()) {
                    this.canvas.keyStates[7] = false;
                    if (playerState == 0) {
                        this.facing = 0;
                        playerState = 7;

                    } else if (this.facing == 0 && playerState == 6 && animStep >= 0 && animStep <= 6) {
                        playerState = 9;
                        this.facing = (this.facing == 0) ? (byte) 4 : (byte) 0;
                        animStep = 0;
                    }
                }
                updatePlayerAnimation();
                // A nonzero hurtTimer advances once per tick from 1 to 5, and the tick after 5
                // resets it to 0. Any value outside 1..4, including a negative one, resets at
                // once.
                if (this.hurtTimer > 0 && this.hurtTimer <= 4) {
                    this.hurtTimer++;
                } else {
                    this.hurtTimer = 0;
                }
            }
            // keep the message on screen for a while, then clear it
            if (this.messageFlag == 1) {
                if (cursorX <= 20 && this.message != null) {
                    cursorX += 4;
                } else {
                    this.messageFlag = 0;
                    cursorX = 0;
                    this.message = null;
                }
            }
            updateClock();
            waitFrame(100);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    //////////////////////////////////////////////////////////////
    // Finds the nearest enemy and draws an arrow towards it when it is off screen
    private final void updateNearestEnemy() {
		for (int index = 0; index < enemies.length; index++) {
			// Skip enemies that are in state 8 or 9
			if (enemies[index][7] != 8 && enemies[index][7] != 9) {
				// Distance between the player and the enemy
				int dx = playerX + scrollX - enemies[index][1] - Math.abs(enemies[index][3]);
				int dy = playerY + scrollY - enemies[index][2];
				int distanceSq = dx * dx + dy * dy;

				// Take the enemy if it is in state 2 or at least as close as the current best
				if (enemies[index][7] == 2 || distanceSq <= nearestDistanceSq) {
					nearestDx = dx;
					nearestDy = dy;
					nearestDistanceSq = distanceSq;
				}
			}
		}

		// Determine the direction of the nearest enemy
		if (nearestDistanceSq >= 0 && nearestDistanceSq < Integer.MAX_VALUE) {
			int sum = nearestDx + nearestDy;
			int difference = nearestDx - nearestDy;
			if (sum < 0) {
				if (difference < 0) {
					arrowDirection = 0;
				} else {
					arrowDirection = 1;
				}
			} else {
				if (difference < 0) {
					arrowDirection = 3;
				} else {
					arrowDirection = 2;
				}
			}
		} else {
			// No nearest enemy
			arrowDirection = -1;
		}
		// Draw an arrow indicating the direction of the nearest enemy, if there is one
		if (arrowDirection != -1 && (Math.abs(nearestDx) > screenColumns << 2 || Math.abs(nearestDy) > screenRows << 2)) {
			int offsetX = 0;
			int offsetY = 0;
			int frame = 92;
			int flip = 0;
			if (arrowDirection == 0) {
				offsetY = screenRows;
				offsetX = (screenColumns << 2) + screenColumns + ((canvas.progress & 1) << 1);
			} else if (arrowDirection == 2) {
				offsetY = screenRows;
				offsetX = (screenColumns << 2) - screenColumns + ((canvas.progress & 1) << 1);
				flip = 4;
			} else if (arrowDirection == 1) {
				offsetX = screenColumns << 2;
				offsetY = screenRows + ((canvas.progress & 1) << 1);
				frame++;
			} else if (arrowDirection == 3) {
				offsetX = screenColumns << 2;
				offsetY = screenRows + ((canvas.progress & 1) << 1);
				frame += 2;
			}
			renderer.addSprite((short) (renderer.viewX + offsetX), (short) (renderer.viewY + offsetY), frame, 2, (byte) flip);
		}
		nearestDistanceSq = Integer.MAX_VALUE;
	}

    //////////////////////////////////////////////////////////////
    // The drawHealthBar method is used to draw the health bar on the screen
    final void drawHealthBar(Graphics graphics) {
		graphics.setColor(16711680);
		graphics.fillRect(ScorpionKingCanvas.screenWidth - 30, 5, energy / 4, 4);
		graphics.setColor(16777215);
		graphics.drawRect(ScorpionKingCanvas.screenWidth - 30, 5, 25, 4);
	}

    ////////////////////////////////////////////////////////////////
    // The render method is used to render the game on the screen
    public final void render(Graphics graphics) {
		// Initialize the line count
		lineCount = 0;
		// Clear the sprites
		renderer.clearSprites();
		// Move the view to the player's position
		renderer.moveView((short) playerX, (short) playerY);
		// Set the frame start time
		frameStartTime = System.currentTimeMillis();
		// The view set above ignores viewOffsetY, unlike the one set in update.
		findVisibleMapObjects();
		updateObjects();
		findVisibleMarkers();
		updateSprites();
		// Draw the enemies
		if (phase == 3 || phase == 4) {
			// The body tile is enemies[][8] + playerFrameCount + weaponFrameCount, which is 52 +
			// frame with the defaults. Parts use the same mirroring as the player.
			for (int enemy = 0; enemy < enemies.length; enemy++) {
				// Draw the enemy sprite
				renderer.addSprite((short) (enemies[enemy][1] + Math.abs(enemies[enemy][3])), (short) (enemies[enemy][2] + enemies[enemy][4] + 2), enemies[enemy][8] + playerFrameCount + weaponFrameCount, 1, (byte) enemies[enemy][9]);
				int frame = enemies[enemy][8];
				if (level != 5) {
					frame = enemies[enemy][8] + 11;
				}
				// Outside level 5, enemy frames are offset by 11 before indexing. enemyPartStart
				// wraps at 21 entries and gives the first part row for that frame.
				int partIndex = enemyPartStart[frame % 21];
				int direction = 1 - (enemies[enemy][9] >> 1);
				// Enemies of type 2, 5, 6 or 7 draw the parts that follow the frame's first entry
				if (enemies[enemy][0] == 5 || enemies[enemy][0] == 2 || enemies[enemy][0] == 6 || enemies[enemy][0] == 7) {
					for (; enemyParts[partIndex][2] <= 2 && enemyParts[partIndex][0] == frame; partIndex++) {
						renderer.addSprite((short) (enemies[enemy][1] + Math.abs(enemies[enemy][3]) + direction * (-12 + enemyParts[partIndex][3])), (short) (enemies[enemy][2] + enemies[enemy][4] - 8 + enemyParts[partIndex][4]), playerFrameCount + enemyParts[partIndex][1] - 1, 4, (byte) enemies[enemy][9]);
					}
				} else {
					// Other enemies draw the parts of layer 3 and above
					for (int part = partIndex + 1; part < enemyParts.length && enemyParts[part][0] == frame; part++) {
						if (enemyParts[part][2] >= 3) {
							renderer.addSprite((short) (enemies[enemy][1] + Math.abs(enemies[enemy][3]) + direction * (-12 + enemyParts[part][3])), (short) (enemies[enemy][2] + enemies[enemy][4] - 8 + enemyParts[part][4]), playerFrameCount + enemyParts[part][1] - 1, 4, (byte) enemies[enemy][9]);
						}
					}
				}
			}
		}
		if (level == 2) {
			updatePlatform(objects[1], 1);
		}
		if (controlMode > 0) {
			int direction = 1 - (facing >> 1);
			// Draw the player sprite
			renderer.addSprite((short) (playerX + scrollX), (short) (playerY + scrollY), playerFrame, 3, facing);
			if (weapon == 1 && playerState != 11 && playerState != 12) {
				for (int part = playerPartStart[playerFrame]; part < playerParts.length && playerParts[part][2] <= 2 && playerParts[part][0] == playerFrame; part++) {
					renderer.addSprite((short) (playerX + scrollX + direction * (-12 + playerParts[part][3])), (short) (playerY + scrollY - 10 + playerParts[part][4]), playerFrameCount + playerParts[part][1] - 1, 4, facing);
				}
			} else if (weapon == 2) {
				for (int part = playerPartStart[playerFrame]; part < playerParts.length && playerParts[part][0] == playerFrame; part++) {
					if (playerParts[part][2] > 2) {
						renderer.addSprite((short) (playerX + scrollX + direction * (-12 + playerParts[part][3])), (short) (playerY + scrollY - 10 + playerParts[part][4]), playerFrameCount + playerParts[part][1] - 1, 4, facing);
					}
				}
			} else if (weapon == 0) {
				for (int part = playerPartStart[playerFrame]; part < playerParts.length && playerParts[part][0] == playerFrame; part++) {
					renderer.addSprite((short) (playerX + scrollX + direction * (-12 + playerParts[part][3])), (short) (playerY + scrollY - 10 + playerParts[part][4]), playerFrameCount + playerParts[part][1] - 1, 4, facing);
				}
			}
		} else if (controlMode == 0) {
			renderer.addSprite((short) (renderer.viewX + 116 + 8), (short) (renderer.viewY + 17), 7, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 114 + 8), (short) (renderer.viewY + 36), 8, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 106 + 10), (short) (renderer.viewY + 55), 9, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 103 + 16), (short) (renderer.viewY + 74), 10, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 98 + 20), (short) (renderer.viewY + 93), 11, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 96 + 12), (short) (renderer.viewY + 112), 12, 5, 0);
			// Draw the player sprite
			renderer.addSprite((short) (playerX + scrollX), (short) (playerY + scrollY), 72 - messageFlag, 2, 0);
			if (effectFlag == 0) {
				renderer.addSprite((short) (renderer.viewX + 98 + renderer.getTileWidth((short) 0) / 2), (short) (renderer.viewY + 51 + renderer.getTileHeight((short) 0) / 2), 0, 5, 0);
			}
		}
		// Paint the triggers
		drawMarkers(graphics);
	}

	// whether an item (type 0) or an enemy touches one of the player's current sprite parts
	private final byte touchesPlayerParts(int type, int index) {
		int dir = 1 - (facing >> 1);
		int x1, y1, w1, h1;

		if (type == 0) // COLLECTIBLES
		{
			short tile = objects[index][4];
			int tileW = renderer.getTileWidth(tile);
			int tileH = renderer.getTileHeight(tile);
			x1 = objects[index][1] - tileW / 2;
			y1 = objects[index][2] - tileH / 2;
			w1 = tileW;
			h1 = tileH;
		} else // ENEMY
		{
			x1 = enemies[index][1] + Math.abs(enemies[index][3]) - 8;
			y1 = enemies[index][2] + enemies[index][4] - 16;
			w1 = 16;
			h1 = 36;
		}

		for (int part = playerPartStart[playerFrame]; part < playerParts.length && playerParts[part][2] <= 2
				&& playerParts[part][0] == playerFrame; part++) {
			int partW = renderer.getTileWidth((short) (playerFrameCount + playerParts[part][1] - 1));
			int partH = renderer.getTileHeight((short) (playerFrameCount + playerParts[part][1] - 1));
			int partX = scrollX + playerX + dir * (-12 + playerParts[part][3]) - partW / 2;
			int partY = scrollY + playerY + playerParts[part][4] - 10 - partH / 2;

			if (x1 + w1 > partX && partX + partW > x1 && y1 + h1 > partY && partY + partH > y1)
				return 1;
		}
		return 0;
	}

	// whether the given rectangle touches one of the player's current sprite parts
	private final byte rectTouchesPlayerParts(short x, short y, short width, short height) {
		int dir = 1 - (facing >> 1);

		for (int part = playerPartStart[playerFrame]; part < playerParts.length && playerParts[part][2] <= 2
				&& playerParts[part][0] == playerFrame; part++) {
			int partW = renderer.getTileWidth((short) (playerFrameCount + playerParts[part][1] - 1));
			int partH = renderer.getTileHeight((short) (playerFrameCount + playerParts[part][1] - 1));
			int partX = scrollX + playerX + dir * (-12 + playerParts[part][3]) - partW / 2;
			int partY = scrollY + playerY + playerParts[part][4] - 10 - partH / 2;

			if (x + width > partX && partX + partW > x && y + height > partY && partY + partH > y)
				return 1;
		}
		return 0;
	}

	// whether one of the enemy's current sprite parts touches the player
	private final byte enemyPartsTouchPlayer(int enemyIndex) {
		int levelOffset = (level == 5 ? 0 : 11), spriteDirection = 1 - (enemies[enemyIndex][9] >> 1);

		int spriteId = enemies[enemyIndex][8];
		if (level != 5)
			spriteId = enemies[enemyIndex][8] + 11;
		int part = enemyPartStart[spriteId % 21];

		int partW, partH;

		int distHorizE;
		int distVertE;

		int distHorizMe = scrollX + playerX - 11;
		int distVertMe = scrollY + playerY - 18 + ((playerState == 2 || playerState == 3) ? 18 : 0);

		int heightMe = ((playerState == 2 || playerState == 3) ? 20 : 40);

		for (; part < enemyParts.length && enemyParts[part][0] == enemies[enemyIndex][8] + levelOffset
				&& enemyParts[part][2] <= 2; part++) {
			partW = renderer.getTileWidth((short) (playerFrameCount + enemyParts[part][1] - 1));
			partH = renderer.getTileHeight((short) (playerFrameCount + enemyParts[part][1] - 1));
			distHorizE = enemies[enemyIndex][1] + Math.abs(enemies[enemyIndex][3])
					+ spriteDirection * (-12 + enemyParts[part][3]) - partW / 2;
			distVertE = enemies[enemyIndex][2] + enemies[enemyIndex][4] - 8 - partH / 2 + enemyParts[part][4];

			if ((distHorizMe + 22) > distHorizE && (distHorizE + partW) > distHorizMe
					&& (distVertMe + heightMe) > distVertE && (distVertE + partH) > distVertMe)
				return 1;
		}

		return 0;
	}

	// whether an item, an enemy or the player intersects the given region
	private final int intersectsRegion(int kind, int index, int x, int y, int width, int height) {
		try {
			int offsetX;
			int h1, w1, x1, y1;

			if (kind == 0) // COLLECTIBLES
			{
				short tile = objects[index][4];
				int tileW = renderer.getTileWidth(tile);
				int tileH = renderer.getTileHeight(tile);
				x1 = objects[index][1] - tileW / 2;
				y1 = objects[index][2] - tileH / 2;
				w1 = tileW;
				h1 = tileH;
			} else if (kind == 1) // ENEMY
			{
				if (controlMode == 1) {
					x1 = enemies[index][1] + Math.abs(enemies[index][3]) - 10;
					y1 = enemies[index][2] + enemies[index][4] - 16;
					w1 = 20;
					h1 = 36;
				} else {
					offsetX = enemies[index][9] == 0 ? 8 : 10;

					x1 = enemies[index][1] + Math.abs(enemies[index][3]) - offsetX;
					y1 = enemies[index][2] + enemies[index][4] - 16;
					w1 = 16;
					h1 = 24;
				}
			} else // PLAYER
			{
				x1 = scrollX + playerX - 11;
				y1 = scrollY + playerY - 16 + ((playerState == 2 || playerState == 3) ? 18 : 0);
				w1 = 22;
				h1 = ((playerState == 2 || playerState == 3) ? 20 : 40);
			}

			if ((x1 + w1 > x) && ((x + width) > x1) && (y1 + h1 > y) && ((y + height) > y1))
				return 1;
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	// whether an item (type 0) or an enemy overlaps the player
	private final int overlapsPlayer(int kind, int index) {
		int px;
		int py;
		int ph;
		int h1, w1, x1, y1;

		if (kind == 0) // COLLECTIBLES
		{
			short tile = objects[index][4];
			int tileW = renderer.getTileWidth(tile);
			int tileH = renderer.getTileHeight(tile);
			x1 = objects[index][1] - tileW / 2;
			y1 = objects[index][2] - tileH / 2;
			w1 = tileW;
			h1 = tileH;
		} else // ENEMIES
		{
			x1 = enemies[index][1] + Math.abs(enemies[index][3]) - 12;
			y1 = enemies[index][2] + enemies[index][4] - 16;
			w1 = 24;
			h1 = 36;
		}
		px = scrollX + playerX - 11;
		py = scrollY + playerY - 16 + ((playerState == 2 || playerState == 3) ? 18 : 0);
		ph = ((playerState == 2 || playerState == 3) ? 20 : 40);

		if ((x1 + w1 > px) && ((px + 22) > x1) && (y1 + h1 > py) && ((py + ph) > y1))
			return 1;
		return 0;
	}

	// checks whether an item, an enemy or the player intersects the given rect
	private final int rectOverlaps(short kind, short index, short x, short y, short width, short height) {
		int h1, w1, x1, y1;

		if (kind == 0) // COLLECTIBLES
		{
			short tile = objects[index][4];
			int tileW = renderer.getTileWidth(tile);
			int tileH = renderer.getTileHeight(tile);
			x1 = objects[index][1] - tileW / 2;
			y1 = objects[index][2] - tileH / 2;
			w1 = tileW;
			h1 = tileH;
		} else if (kind == 1) // ENEMY
		{
			x1 = enemies[index][1] + Math.abs(enemies[index][3]) - (enemies[index][9] == 0 ? 8 : 10);
			y1 = enemies[index][2] + enemies[index][4] - 8;
			w1 = 14;
			h1 = 24;
		} else // PLAYER
		{
			x1 = scrollX + playerX - 11;
			y1 = scrollY + playerY - 12 + ((playerState == 2 || playerState == 3) ? 18 : 0);
			w1 = 22;
			h1 = ((playerState == 2 || playerState == 3) ? 20 : 40);
		}

		if ((x1 + w1 > x) && ((x + width) > x1) && (y1 + h1 > y) && ((y + height) > y1))
			return 1;
		return 0;
	}

	// whether the given rect touches the player
	private final byte touchesPlayer(short x, short y, short w, short h) {
		short px, py, ph;
		px = (short) (scrollX + playerX - 11);
		py = (short) (scrollY + playerY - 18 + ((playerState == 2 || playerState == 3) ? 18 : 0));
		ph = (short) ((playerState == 2 || playerState == 3) ? 20 : 40);

		if ((px + 22 > x && x + w > px && py + ph > y && y + h > py))
			return 1;
		return 0;
	}

	private final int rectsIntersect(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2) {
		if ((x2 + w2 > x1 && x1 + w1 > x2 && y2 + h2 > y1 && y1 + h1 > y2))
			return 1;
		return 0;
	}

	// looks for a ledge (tiles 25 or 10) in front of the player and grabs it
	private final int grabLedge(int from, int to) {
		int dir = 1 - (facing >> 1);

		for (int i = from; i <= to; i = i + 4) {
			for (int j = 0; j <= 24; j = j + 4) {
				short tile1 = getTileAt((byte) (dir * i), (byte) -j);
				short tile2 = getTileAt((byte) (dir * (16 + i)), (byte) (-j + 16));

				if (tile1 == 25 && tile2 == 25 || tile1 == 10 && tile2 == 10) {
					// Cell index in 8-pixel tiles, row-major with mapColumns cells per row.
					int cell = (scrollY + playerY + j) / 8 * mapColumns + (scrollX + playerX + dir * i) / 8;
					int edge = cell % mapColumns * 8 - scrollX - playerX;
					moveX = (byte) (dir * (dir > 0 ? edge + 12 : -(edge - 4)));
					playerY = (short) ((((playerY - j) >> 3) << 3) + 12);
					animStep = 0;
					playerState = 20;
					playerFrame = playerAnimations[playerState][animStep];
					return 1;
				}
			}
		}
		return 0;
	}

	final void freeMenuText() {
		optionLabels = null;
		helpTexts = null;
		aboutTexts = null;
		System.gc();
	}

	public final void drawSoftKeys(Graphics gg, String left, String right) {
		drawText(gg, left, 3, ScorpionKingCanvas.screenHeight - 5, 30, 1);
		drawText(gg, right, ScorpionKingCanvas.screenWidth - 3 - 4 * right.length(),
				ScorpionKingCanvas.screenHeight - 5, 30, 1);
	}

	// loads all text tables from the "/mt" resource; mode 1 drops the menu-only tables
	final void loadTexts(int mode) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mt"));

			optionLabels = new String[stream.readByte()][];
			for (int i = 0; i < optionLabels.length; i++) {
				optionLabels[i] = new String[stream.readByte()];
				for (int j = 0; j < optionLabels[i].length; j++) {
					optionLabels[i][j] = stream.readUTF();
				}
			}

			helpTexts = new String[stream.readByte()];
			for (int i = 0; i < helpTexts.length; i++) {
				helpTexts[i] = stream.readUTF();
			}

			aboutTexts = new String[stream.readByte()];
			for (int i = 0; i < aboutTexts.length; i++) {
				aboutTexts[i] = stream.readUTF();
			}

			commandLabels = new String[stream.readByte()];
			for (int i = 0; i < commandLabels.length; i++) {
				commandLabels[i] = stream.readUTF();
			}

			promptTexts = new String[stream.readByte()][];
			for (int i = 0; i < promptTexts.length; i++) {
				promptTexts[i] = new String[stream.readByte()];
				for (int j = 0; j < promptTexts[i].length; j++) {
					promptTexts[i][j] = stream.readUTF();
				}
			}

			if (mode == 1) {
				helpTexts = null;
				aboutTexts = null;
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	public final void drawMenu(Graphics gg) {
		gg.setColor(3020049);
		gg.fillRect(0, 0, ScorpionKingCanvas.screenWidth, ScorpionKingCanvas.screenHeight);

		for (int i = 0; i < menuItems.length; i++) {
			drawText(gg, menuItems[i], ScorpionKingCanvas.screenWidth / 2, 30 + i * 10, Graphics.TOP | Graphics.HCENTER,
					1 + (menuCursor == i ? 0 : 1));
		}

		if (isUpPressed()) {
			canvas.keyStates[Canvas.UP] = false;
			menuCursor--;
			if (menuCursor < 0) {
				// In menu type 1 the wrap limit is highestLevel, not the number of entries.
				menuCursor = (byte) (menuScreen == 1 ? highestLevel : menuItems.length - 1);
			}
		} else if (isDownPressed()) {
			canvas.keyStates[Canvas.DOWN] = false;
			menuCursor++;
			if (menuCursor > (menuScreen == 1 ? highestLevel : menuItems.length - 1)) {
				menuCursor = 0;
			}
		}
	}

	// draws text with the 4x6 bitmap font; alignment TOP | HCENTER centres it on the screen
	protected final void drawText(Graphics gg, String s, int x, int y, int alignment, int font) {
		char[] chars = { 'ä', 'ü', 'ö', 'ß', 'é', 'î', 'ê', 'ì', 'è', 'à', 'û', 'ù', 'ô', 'ï', 'ç', 'â', 'ò', '¿', '¡',
				'í', 'á', 'ó' };

		int len = s.length();
		char c;

		char[] arr;

		y -= 2;

		if (alignment == (Graphics.TOP | Graphics.HCENTER))
			x = ScorpionKingCanvas.screenWidth / 2 - ((len * 4) >> 1);

		arr = s.toCharArray();

		for (int i = 0; i < len; i++) {
			c = Character.toUpperCase(arr[i]);

			// accented letters are stored in the font after the ASCII range
			if (c >= 'z') {
				for (int j = 0; j < chars.length; j++) {
					if (Character.toUpperCase(chars[j]) == c) {
						c = (char) ('a' + j);
						break;
					}
				}
			}

			if (c >= 32) {
				gg.setClip(x + i * 4, y, 4, 6);

				if (font == 1)
					gg.drawImage(ScorpionKingCanvas.fontImage, x + i * 4 - ((c - 32) % 13) * 4, y - ((c - 32) / 13) * 6,
							Graphics.TOP | Graphics.LEFT);
				else if (font == 2)
					gg.drawImage(ScorpionKingCanvas.font1Image, x + i * 4 - ((c - 32) % 13) * 4, y - ((c - 32) / 13) * 6, Graphics.TOP | Graphics.LEFT);
			}
		}
		gg.setClip(0, 0, ScorpionKingCanvas.screenWidth, ScorpionKingCanvas.screenHeight);
	}

	public final void drawScrollText(Graphics g, String s[], int x, int y, int maxRows, int alignment) {
		short offset = 0;
		short startY = (short) y;

		short fontHeight = 8;
		short centerX, baseY;

		centerX = (short) (canvas.getWidth() / 2);
		baseY = (short) (canvas.getHeight() - 10);

		short w;

		try {
			canvas.clearBackground(g);

			// menuCursor is the first visible row; at most maxRows rows of 8 pixels are drawn.
			for (int row = menuCursor; row < s.length && offset < fontHeight * maxRows; row++, offset += fontHeight) {
				drawText(g, s[row], x, startY + offset, alignment, 1);
			}

			g.setColor(0, 153, 0);

			if (menuCursor > 0) // UP
			{
				for (w = 5; w >= 0; w--)
					g.drawLine(centerX - w - 5, baseY + w - 6, centerX + w - 5, baseY + w - 6);
			}

			if ((menuCursor + maxRows) < s.length) // DOWN
			{
				for (w = 5; w >= 0; w--)
					g.drawLine(centerX - w + 5, baseY - w, centerX + w + 5, baseY - w);
			}

			if (isUpPressed()) {
				if (menuCursor > 0)
					menuCursor--;
			} else if (isDownPressed()) {
				if ((menuCursor + maxRows) < s.length)
					menuCursor++;
			}
		} catch (Exception e) {
		}
	}

	public final void drawTitledScrollText(Graphics g, String s[], String title, int x, int y, int maxRows,
			int alignment) {
		short offset = 0;
		short startY = (short) y;

		short fontHeight = 8;
		short centerX, baseY;

		centerX = (short) (canvas.getWidth() / 2);
		baseY = (short) (canvas.getHeight() - 10);

		short w;

		try {
			canvas.clearBackground(g);
			drawText(g, title, 20, 10, Graphics.TOP | Graphics.HCENTER, 1);

			for (int row = menuCursor; row < s.length && offset < fontHeight * maxRows; row++, offset += fontHeight) {
				drawText(g, s[row], x, startY + offset, alignment, 2);
			}

			g.setColor(0, 153, 0);

			if (menuCursor > 0) // UP
			{
				for (w = 5; w >= 0; w--)
					g.drawLine(centerX - w - 5, baseY + w - 6, centerX + w - 5, baseY + w - 6);
			}

			if ((menuCursor + maxRows) < s.length) // DOWN
			{
				for (w = 5; w >= 0; w--)
					g.drawLine(centerX - w + 5, baseY - w, centerX + w + 5, baseY - w);
			}

			if (isUpPressed()) {
				if (menuCursor > 0)
					menuCursor--;
			} else if (isDownPressed()) {
				if ((menuCursor + maxRows) < s.length)
					menuCursor++;
			}
		} catch (Exception e) {
		}
	}

	private final String[] buildResultLines() {
		String[] result = new String[] { "KILLS : ", "", "ITEMS PICKED : ", "", "HEALTH BONUS : ", "", "RETRIES : ",
				"", "MISSION TIME : ", "", "TIME BONUS : ", "", "LEVEL BONUS : ", "", "LEVEL SCORE : ", "",
				"TOTAL SCORE : ", "" };

		result[1] = "" + killCount;
		result[3] = "" + itemCount;
		result[5] = "" + energy;
		result[7] = "" + retryCount;
		result[9] = clockText;

		// time bonus: seconds left of 500
		int rt = 500 - (60 * minutes + seconds);

		if (rt < 0)
			rt = 0;

		result[11] = "" + rt;

		int LEVEL_BONUS = 500;
		result[13] = "" + LEVEL_BONUS;

		levelScore = (killCount * 50) + (itemCount * 10) + energy - (retryCount * 50) + rt + LEVEL_BONUS;
		result[15] = "" + levelScore;
		// totalScore keeps the running total across levels.
		totalScore += levelScore;
		result[17] = "" + totalScore;

		return result;
	}

	public final void drawHighScores(Graphics g) {
		int y = 35;

		canvas.clearBackground(g);
		drawText(g, "High Scores", 20, 15, Graphics.TOP | Graphics.HCENTER, 1);

		for (int i = 0; i < highScoreNames.length; i++) {
			drawText(g, highScoreNames[i], 30, y, Graphics.TOP | Graphics.LEFT, 2); // NAME

			drawText(g, "" + (highScores[i]), 80, y, Graphics.TOP | Graphics.LEFT, 2); // SCORE

			y = y + 12;
		}
	}

	private final void resetHighScores() {
		highScoreNames[0] = "Blaze";
		highScoreNames[1] = "Comet";
		highScoreNames[2] = "Delta";
		highScoreNames[3] = "Ember";
		highScoreNames[4] = "Frost";

		highScores[0] = 5000;
		highScores[1] = 4000;
		highScores[2] = 3000;
		highScores[3] = 2000;
		highScores[4] = 1000;

		saveSettings();
	}

	// shifts lower scores down and remembers the slot for the new score
	private final boolean makeRoomForHighScore() {
		byte i = 0;

		for (; i < 5; i++) {
			if (highScores[i] < totalScore && totalScore != 0) {
				for (byte j = 4; j > i; j--) {
					highScores[j] = highScores[j - 1];
					highScoreNames[j] = highScoreNames[j - 1];
				}

				insertIndex = i;
				return true;
			}
		}

		return false;
	}

	// add the new score to array:
	private final void storeHighScore(String name) {
		highScoreNames[insertIndex] = name;
		highScores[insertIndex] = totalScore;
	}

	public final void showNameEntry() {
		Form f = new Form("    High Score    ");
		f.append("Please Enter Name");
		nameField = new TextField("", "", 5, TextField.ANY);

		f.append(nameField);

		canvas.removeCommands(2);
		canvas.setRightCommandOn("Save", f);

		Display.getDisplay(this).setCurrent(f);
	}

	public final void saveSettings() {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// Record layout: five name and score pairs, then cameraMode, highestLevel and
			// lastLevelNumber as single bytes; loadSettings reads the same order.
			for (byte i = 0; i < 5; i++) {
				dos.writeUTF(highScoreNames[i]);
				dos.writeInt(highScores[i]);
			}

			dos.writeByte(cameraMode);
			dos.writeByte(highestLevel);
			dos.writeByte(lastLevelNumber);
			dos.flush();

			byte[] b = baos.toByteArray();

			RecordStore r;

			r = RecordStore.openRecordStore("settingData", true);

			try {
				if (r.getNumRecords() == 0) {
					r.addRecord(b, 0, b.length);
				} else
					r.setRecord(1, b, 0, b.length);
			} finally {
				r.closeRecordStore();
			}

			dos.close();
			baos.close();
		} catch (Exception Ex) {
		}
	}

	public final void loadSettings() {
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		RecordStore r;
		byte[] b = null;

		try {
			r = RecordStore.openRecordStore("settingData", true);

			if (r.getNumRecords() > 0) {
				b = r.getRecord(1);

				if (b != null) {
					bais = new ByteArrayInputStream(b);
					dis = new DataInputStream(bais);
					r.closeRecordStore();

					for (byte i = 0; i < 5; i++) {
						highScoreNames[i] = dis.readUTF();
						highScores[i] = dis.readInt();
					}

					cameraMode = dis.readByte();
					highestLevel = dis.readByte();
					lastLevelNumber = dis.readByte();

					dis.close();
					bais.close();
				}
			} else {
				cameraMode = 1;
				r.closeRecordStore();
			}
		} catch (Exception Ex) {
		}
	}

	final int getSavedSlotCount() {
		RecordStore r = null;
		int cont = 0;

		try {
			r = RecordStore.openRecordStore("savepointslot", false);
			cont = r.getNumRecords();
			r.closeRecordStore();

			System.gc();
		} catch (Exception re) {
		}

		return cont;
	}

    public final void loadSavepoint() {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;

        enemies = null;
        objects = null;
        markers = null;
        System.gc();

        try {
            RecordStore recordStore = RecordStore.openRecordStore("savepointslot", false);

            if (recordStore.getNumRecords() > 0) {
                byte[] state;

                if ((state = recordStore.getRecord(1)) != null) {
                    byteArrayInputStream = new ByteArrayInputStream(state);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    playerX = (short) dataInputStream.readInt();
                    playerY = (short) dataInputStream.readInt();
                    // Written with writeByte, so only the low 8 bits come back, read as 0 to 255.
                    scrollX = dataInputStream.readUnsignedByte();
                    scrollY = dataInputStream.readUnsignedByte();
                    facing = dataInputStream.readByte();
                    level = dataInputStream.readByte();
                    controlMode = dataInputStream.readByte();
                    weapon = dataInputStream.readByte();

                    levelScore = dataInputStream.readInt();
                    totalScore = dataInputStream.readInt();
                    seconds = dataInputStream.readInt();
                    minutes = dataInputStream.readInt();
                    retryCount = dataInputStream.readInt();
                    killCount = dataInputStream.readInt();
                    itemCount = dataInputStream.readInt();
                    viewOffsetY = dataInputStream.readInt();

                    enemies = new short[dataInputStream.readByte()][];

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i] = new short[dataInputStream.readByte()];

                        for (int j = 0; j < enemies[i].length; j++) {
                            enemies[i][j] = dataInputStream.readShort();
                        }
                    }

                    objects = new short[dataInputStream.readByte()][];

                    for (int i = 0; i < objects.length; i++) {
                        objects[i] = new short[dataInputStream.readByte()];

                        for (int j = 0; j < objects[i].length; j++) {
                            objects[i][j] = dataInputStream.readShort();
                        }

                        // type 50 objects: put their stored 3x3 tiles back into the map and fill the target area
                        if (objects[i][0] == 50 && objects[i][3] == -1) {
                            objects[i][6] = (short) -objects[i][6];
                            byte b = 0;

                            for (int j = 0; j < 3; j++) {
                                for (int k = 0; k < 3; k++) {
                                    renderer.mapTiles[(objects[i][15] - 8 + j * 8) / 8 * mapColumns + (objects[i][1] - 8 + k * 8) / 8] = objects[i][6 + b++];
                                }
                            }

                            objects[i][6] = (short) -objects[i][6];
                            renderer.drawClipped((short) (objects[i][1] - 8), (short) (objects[i][15] - 8), 24, 24);

                            for (int j = 0; j < 3; j++) {
                                for (int k = 0; k < 3; k++) {
                                    renderer.mapTiles[(objects[i][2] - 8 + j * 8) / 8 * mapColumns + (objects[i][1] - 8 + k * 8) / 8] = 1;
                                }
                            }

                            renderer.drawClipped((short) (objects[i][1] - 8), (short) (objects[i][2] - 8), 24, 24);
                        }
                    }

                    markers = new short[dataInputStream.readByte()][];

                    for (int i = 0; i < markers.length; i++) {
                        markers[i] = new short[dataInputStream.readByte()];

                        for (int j = 0; j < markers[i].length; j++) {
                            markers[i][j] = dataInputStream.readShort();
                        }
                    }

                    dataInputStream.close();
                    recordStore.closeRecordStore();
                    byteArrayInputStream.close();
                }

                System.gc();
            }
        } catch (Exception exception) {
        }
    }

    public final void saveSavepoint() {
        ByteArrayOutputStream outBuffer = null;
        DataOutputStream outStream = null;

        try {
            outBuffer = new ByteArrayOutputStream();
            outStream = new DataOutputStream(outBuffer);
            outStream.writeInt(playerX);
            outStream.writeInt(playerY);
            outStream.writeByte(scrollX);
            outStream.writeByte(scrollY);
            outStream.writeByte(facing);
            outStream.writeByte(level);
            outStream.writeByte(controlMode);
            outStream.writeByte(weapon);
            outStream.writeInt(levelScore);
            outStream.writeInt(totalScore);
            outStream.writeInt(seconds);
            outStream.writeInt(minutes);
            outStream.writeInt(retryCount);
            outStream.writeInt(killCount);
            outStream.writeInt(itemCount);
            outStream.writeInt(viewOffsetY);
            outStream.writeByte(enemies.length);

            for (int i = 0; i < enemies.length; i++) {
                outStream.writeByte(enemies[i].length);

                for (int j = 0; j < enemies[i].length; j++) {
                    outStream.writeShort(enemies[i][j]);
                }
            }

            outStream.writeByte(objects.length);

            for (int i = 0; i < objects.length; i++) {
                outStream.writeByte(objects[i].length);

                for (int j = 0; j < objects[i].length; j++) {
                    outStream.writeShort(objects[i][j]);
                }
            }

            outStream.writeByte(markers.length);

            for (int i = 0; i < markers.length; i++) {
                outStream.writeByte(markers[i].length);

                for (int j = 0; j < markers[i].length; j++) {
                    outStream.writeShort(markers[i][j]);
                }
            }

            outStream.flush();
            byte[] state = outBuffer.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("savepointslot", true);

            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(state, 0, state.length);
                } else {
                    recordStore.setRecord(1, state, 0, state.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
            outStream.close();
            outBuffer.close();
            System.gc();
            saveSettings();
            System.gc();
        } catch (Exception exception) {
        }
    }

    final void updateClock() {
        if (((System.currentTimeMillis() - lastClockMillis) / 1000L) >= 1L) {
            lastClockMillis = System.currentTimeMillis();
            seconds++;

            if (seconds % 60 == 0) {
                seconds = 0;
                minutes++;
            }
        }

        StringBuffer stringBuffer = new StringBuffer();

        if (minutes < 10) {
            stringBuffer.append("0");
        }

        stringBuffer.append(Integer.toString(minutes));
        stringBuffer.append(":");

        if (seconds < 10) {
            stringBuffer.append("0");
        }

        stringBuffer.append(Integer.toString(seconds));
        clockText = stringBuffer.toString();
    }

    final DataInputStream loadLevel(int levelIndex) {
        String levelPath = "" + levelIndex;
        DataInputStream levelStream = null;
        renderer.pixelTileData = null;
        renderer.mapTiles = null;
        renderer.palettes = null;
        menuItems = null;
        System.gc();

        try {
            renderer.simpleTileData = new byte[0];
            renderer.palettes = new short[6][];
            DataInputStream paletteStream = new DataInputStream(this.getClass().getResourceAsStream("/pal"));

            switch (levelIndex) {
            case 0:
            case 1:
            case 2:
                renderer.pixelTileData = loadResource("/til1", 6016);
                renderer.palettes[0] = readShorts(paletteStream, 256);
                readShorts(paletteStream, 256); // skip palette
                break;

            case 3:
            case 4:
            case 5:
                renderer.pixelTileData = loadResource("/til2", 6720);
                readShorts(paletteStream, 256); // skip palette
                renderer.palettes[0] = readShorts(paletteStream, 256);
                break;

            default:
                break;
            }

            System.gc();

            for (int j = 1; j < renderer.palettes.length; j++) {
                renderer.palettes[j] = readShorts(paletteStream, 16);
            }

            paletteStream.close();
            System.gc();
            levelStream = new DataInputStream(this.getClass().getResourceAsStream("/" + levelPath));
            renderer.mapTiles = null;
            System.gc();
            mapColumns = (short) (1 << levelStream.readUnsignedByte());
            mapRows = (short) (1 << levelStream.readUnsignedByte());
            renderer.mapCols = mapColumns;
            renderer.mapWidthPx = mapColumns << 3;
            renderer.mapHeightPx = mapRows << 3;
            renderer.mapTiles = new short[mapColumns * mapRows];

            for (int i = 0; i < renderer.mapTiles.length; i++) {
                renderer.mapTiles[i] = levelStream.readShort();
            }
        } catch (Exception exception) {
        }

        return levelStream;
    }

    final void enterLevel(int levelIndex, boolean loadFull, boolean loadMapData) {
        freeMenuText();
        DataInputStream levelStream = null;

        try {
            if (loadMapData) {
                loadSprites(levelIndex);
                System.gc();
                levelStream = loadLevel(levelIndex);
            }

            if (loadFull) {
                objects = null;
                enemies = null;
                System.gc();
                byte objCount = levelStream.readByte();
                objects = new short[objCount][];

                int i;
                byte i2;

                for (i = 0; i < objCount; i++) {
                    byte propCount;
                    objects[i] = new short[propCount = levelStream.readByte()];

                    for (i2 = 0; i2 < propCount; i2++) {
                        if (i2 != 1 && i2 != 2) {
                            objects[i][i2] = levelStream.readShort();
                        } else {
                            objects[i][i2] = (short) (levelStream.readShort() << 3);
                        }
                    }
                }

                byte enemyCount = levelStream.readByte();
                enemies = new short[enemyCount][];

                for (i = 0; i < enemyCount; i++) {
                    byte propCount;
                    enemies[i] = new short[propCount = levelStream.readByte()];

                    for (i2 = 0; i2 < propCount; i2++) {
                        if (i2 != 1 && i2 != 2 && i2 != 3 && i2 != 4 && i2 != 5 && i2 != 6) {
                            enemies[i][i2] = levelStream.readShort();
                        } else {
                            enemies[i][i2] = (short) (levelStream.readShort() << 3);
                        }
                    }
                }

                byte markerCount = levelStream.readByte();
                markers = new short[markerCount][];

                for (i = 0; i < markerCount; i++) {
                    byte propCount;
                    markers[i] = new short[propCount = levelStream.readByte()];

                    for (i2 = 0; i2 < propCount; i2++) {
                        if (i2 != 1 && i2 != 2) {
                            markers[i][i2] = levelStream.readShort();
                        } else {
                            markers[i][i2] = (short) (levelStream.readShort() << 3);
                        }
                    }
                }

                levelStream.close();
                initLevelState();
                ScorpionKingCanvas.logo = null;
                loadStrings(level);
                System.gc();
                System.gc();

            } else {
                loadSavepoint();
                loadStrings(level);
                System.gc();
            }

            System.gc();

            // Level 0 to 2 state with controlMode 0 is reset to its start values; in every other
            // case the target, attacker and game state are cleared instead.
            if (controlMode == 0 && level < 3) {
                weapon = 2;
                alertLevel = 0;
                alertCount = 0;
                deadEnemyCount = 0;
                effectFlag = 0;

            } else {
                blockingEnemyIndex = blockingChainIndex = -1;
                attackerIndex = -1;
                ridingPlatform = -1;
                animStep = 0;
                playerState = 0;
                playerFrame = 0;
            }

            hurtTimer = 0;
            energy = 100;
            pendingPhase = 0;
            ticks = -1;
            System.gc();

        } catch (Exception exception) {
        }
    }

    /**
     * Sprite slots run player frames from 0 to playerFrameCount, weapons for weaponFrameCount
     * slots, enemies for enemyFrameCount slots, then elements. With the defaults that is 29 + 23 +
     * 11 + 62 = 125 slots.
     */
    final void loadSprites(int levelIndex) {
        renderer.tileInfo = null;
        System.gc();

        int spriteCount = playerFrameCount + enemyFrameCount + elementFrameCount + weaponFrameCount;
        try {
            renderer.tileInfo = new byte[spriteCount][];
            DataInputStream stream = null;

            if (level <= 2) {
                stream = new DataInputStream(this.getClass().getResourceAsStream("/fps"));
                readSpriteFrames(0, 13, stream);
            } else {
                stream = new DataInputStream(this.getClass().getResourceAsStream("/sk"));
                readSpriteFrames(0, playerFrameCount, stream);
            }

            stream.close();
            System.gc();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/weapons"));
            readSpriteFrames(playerFrameCount, weaponFrameCount, stream);
            stream.close();
            System.gc();

            stream = new DataInputStream(this.getClass().getResourceAsStream("/enemy"));

            if (levelIndex != 5) {
                readSpriteFrames(playerFrameCount + weaponFrameCount, 11, stream);
            }

            readSpriteFrames(playerFrameCount + weaponFrameCount, enemyFrameCount, stream);
            stream.close();
            System.gc();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/element"));
            readSpriteFrames(playerFrameCount + weaponFrameCount + enemyFrameCount, elementFrameCount, stream);
            stream.close();
            System.gc();

        } catch (Exception exception) {
        }
    }

    final void readSpriteFrames(int startIndex, int count, DataInputStream stream) {
        try {
            int depth = 0;
            int width = 0;
            int height = 0;

            // each frame: depth, width, height, then the pixel data after a 3-byte header
            for (int i = startIndex; i < startIndex + count; i++) {
                depth = stream.readUnsignedByte();
                width = stream.readUnsignedByte();
                height = stream.readUnsignedByte();

                if (depth == 1) {
                    renderer.tileInfo[i] = new byte[width * height + 5];
                    stream.readFully(renderer.tileInfo[i], 3, width * height + 2);
                } else {
                    renderer.tileInfo[i] = new byte[width * height + 11 >> 1];
                    stream.readFully(renderer.tileInfo[i], 3, width * height + 5 >> 1);
                }

                renderer.tileInfo[i][0] = (byte) depth;
                renderer.tileInfo[i][1] = (byte) width;
                renderer.tileInfo[i][2] = (byte) height;
            }
        } catch (Exception exception) {
        }
    }

    final void initLevelState() {
        if (level < 3) {
            weapon = 2;
            alertLevel = 0;
            alertCount = 0;
            deadEnemyCount = 0;
            effectFlag = 0;
        } else {
            weapon = 1;
        }

        energy = 100;

        if (level == 0 || level > 2) {
            resetClock();
        }

        messageFlag = 0;
        scrollX = ScorpionKingCanvas.screenWidth >> 1;
        scrollY = ScorpionKingCanvas.screenHeight >> 1;
    }

    final void resetClock() {
        seconds = 0;
        minutes = 0;
        lastClockMillis = 0L;
        retryCount = 0;
        killCount = 0;
        itemCount = 0;
    }

    final void loadStrings(int levelIndex) {
        int i = 0;
        DataInputStream stream = null;
        dialogText = null;
        dialogLines = null;
        System.gc();

        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/lt"));
            byte levelCount = stream.readByte();

            for (i = 0; i < levelCount; i++) {
                byte sectionCount = stream.readByte();

                if (i == levelIndex) {
                    dialogText = new String[sectionCount][];
                }

                for (int j = 0; j < sectionCount; j++) {
                    byte lineCount = stream.readByte();

                    if (i == levelIndex) {
                        dialogText[j] = new String[lineCount];
                    }

                    for (int k = 0; k < lineCount; k++) {
                        if (i == levelIndex) {
                            dialogText[j][k] = stream.readUTF();
                        } else {
                            stream.readUTF();
                        }
                    }
                }
            }

            levelCount = stream.readByte();

            for (i = 0; i < levelCount; i++) {
                byte sectionCount = stream.readByte();

                if (i == levelIndex) {
                    dialogLines = new String[sectionCount][];
                }

                for (int j = 0; j < sectionCount; j++) {
                    byte lineCount = stream.readByte();

                    if (i == levelIndex) {
                        dialogLines[j] = new String[lineCount];
                    }

                    for (int k = 0; k < lineCount; k++) {
                        if (i == levelIndex) {
                            dialogLines[j][k] = stream.readUTF();
                        } else {
                            stream.readUTF();
                        }
                    }
                }
            }

            stream.close();
            System.gc();

        } catch (Exception exception) {
        }
    }

    /**
     * "/sword" is read in a fixed order: playerAnimations, enemyAnimations, enemyParts,
     * enemyPartStart, playerParts, playerPartStart. Every count is a signed byte.
     */
    final void loadGameData() {
        try {
            int i = 0;
            this.loadSettings();
            DataInputStream stream = null;
            stream = new DataInputStream(this.getClass().getResourceAsStream("/sword"));
            this.playerAnimations = new byte[stream.readByte()][];

            for (i = 0; i < this.playerAnimations.length; i++) {
                this.playerAnimations[i] = new byte[stream.readByte()];

                for (int j = 0; j < this.playerAnimations[i].length; j++) {
                    this.playerAnimations[i][j] = stream.readByte();
                }
            }

            this.enemyAnimations = new byte[stream.readByte()][][];

            for (i = 0; i < this.enemyAnimations.length; i++) {
                this.enemyAnimations[i] = new byte[stream.readByte()][];

                for (int j = 0; j < this.enemyAnimations[i].length; j++) {
                    this.enemyAnimations[i][j] = new byte[stream.readByte()];

                    for (int k = 0; k < this.enemyAnimations[i][j].length; k++) {
                        this.enemyAnimations[i][j][k] = stream.readByte();
                    }
                }
            }

            this.enemyParts = new byte[stream.readByte()][];

            for (i = 0; i < this.enemyParts.length; i++) {
                this.enemyParts[i] = new byte[stream.readByte()];

                for (int j = 0; j < this.enemyParts[i].length; j++) {
                    this.enemyParts[i][j] = stream.readByte();
                }
            }

            this.enemyPartStart = new byte[stream.readByte()];

            for (i = 0; i < this.enemyPartStart.length; i++) {
                this.enemyPartStart[i] = stream.readByte();
            }

            this.canvas.progress = 80;
            this.playerParts = new byte[stream.readByte()][];

            for (i = 0; i < this.playerParts.length; i++) {
                this.playerParts[i] = new byte[stream.readByte()];

                for (int j = 0; j < this.playerParts[i].length; j++) {
                    this.playerParts[i][j] = stream.readByte();
                }
            }

            this.playerPartStart = new byte[stream.readByte()];

            for (i = 0; i < this.playerPartStart.length; i++) {
                this.playerPartStart[i] = stream.readByte();
            }

            stream.close();
            this.resetEffectQueue();
            this.resetSpriteQueue();
        } catch (Exception exception) {
        }
    }

}
