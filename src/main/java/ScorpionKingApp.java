import java.util.Random;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Main MIDlet of the game. This part holds the fields and two methods: one that puts enemies
// lying inside a region around a source into state 2, and one that collects the enemies near
// the visible screen area.
public class ScorpionKingApp extends MIDlet implements Runnable {
   private static int mapColumns;
   private static int mapRows;
   public int playerX;
   public int playerY;
   public static int scrollX;
   public static int scrollY;
   short actionState;
   private byte facing;
   byte level;
   static int animMode;
   static int pendingPhase;
   static boolean isPaused;
   private int heldIndex = -1;
   private int lastIndex = -1;
   private int activeTarget = -1;
   int healthPoints;
   static byte effectFlag;
   public static int score2 = 0;
   private static int dirtyFlag = 0;
   public static int cursorX;
   private static int damageAccum;
   private long frameStartTime;
   public static int boxWidth;
   public static int boxHeight;
   String message;
   Thread gameThread;
   private Thread gameThread2;
   static TileMapRenderer renderer;
   public ScorpionKingCanvas canvas;
   public byte[][] animTable;
   private byte[] tileIndex;
   private byte[][] enemyData;
   private byte[] elementData;
   private byte[][] frameParts;
   public short[][] objects;
   public short[][] markers;
   public short[][] enemies;
   byte[] activeIds = new byte[6];
   byte[] scoreDigits = new byte[5];
   int bestLevel;
   int activeCount;
   private int[][] spawnTable;
   private byte[] keyBuffer;
   private int menuIndex;
   private int lastInputCode;
   private int[][] tileGrid;
   private byte[] effectFreeList;
   private int effectAllocIndex;
   private int effectReleaseIndex;
   byte[] activeIds2 = new byte[15];
   String[][] dialogLines;
   String[][] dialogText;
   String[] menuItems;
   int activeCount2;
   byte[][] enemyStats = new byte[][]{{1, 92, 40, 3}, {2, 89, 40, 3}, {3, 83, 40, 3}, {4, 82, 40, 3}, {5, 78, 48, 3}, {6, 77, 54, 3}, {7, 70, 60, 3}, {8, 60, 65, 3}};
   private int[][] hitBoxes;
   private int lineCount;
   public static int gameState = 0;
   public static int extraLives = 0;
   byte attackMode;
   private final Random random = new Random(System.currentTimeMillis());
   public int score;
   public int blockFlag;
   public static byte attackType;
   static int energy = 100;
   private byte attackMode2 = 1;
   private int knockbackX;
   private int knockbackTimer;
   private int lastX;
   private int lastY;
   public static byte screenMode;
   byte enemyIndex;
   byte animFrame;
   public static short cursorX2;
   public static byte alertCount;
   public static byte cursorState;
   private int attackerIndex = -1;
   private int hitTimer = 0;
   private int jumpTimer = 0;
   private int bestTime = Integer.MAX_VALUE;
   static int arrowDirection = -1;
   static String[] highScoreNames = new String[]{"Ember", "Flint", "Sable", "Quill", "Rowan"};
   static int[] highScores = new int[]{5000, 4000, 3000, 2000, 1000};
   private int menuMax;
   private int controlsOption;
   TextField nameField;
   int insertIndex;
   private int lives;
   private int fadeStep;
   private int seconds;
   private int minutes;
   private long lastClockMillis;
   public String clockText;
   private int hiScoreIndex;
   private int actionCount;
   private int itemCount;
   private int frameInterval = 1000;
   byte cameraMode = 1;
   private byte[][][] animTable2;
   private boolean soundOn;
   static String[] hintText;
   public static byte difficulty = 0;
   static byte menuCursor = 0;
   private int dialogIndex;
   private int animTimer;
   String[][] optionLabels;
   String[] helpTexts;
   String[] messages;
   String[][] messageTexts;
   String[] creditTexts;
   short tileBase = 29;
   short frameOffset = 23;
   short enemyFrameCount = 11;
   short elementFrameCount = 62;
   int ticks;

   /**
    * Puts every other enemy whose box around its point overlaps the source's region into state 2
    * and counts each one in alertCount.
    */
   private final void destroyOverlapping(short origin, int sourceIndex) {
      // attackMode is rechecked on every pass, so the sweep stops as soon as it becomes non-zero.
      for(int index = 0; this.attackMode == 0 && index < this.enemies.length; ++index) {
         // Enemies already in state 2 are skipped, so one enemy adds to alertCount only once;
         // states 8 and 9 are left untouched. The box is 200 wide and 40 high: with [1]=300,
         // [3]=-20, [2]=100, [4]=30 it spans x 220..420 and y 114..154.
         if (index != sourceIndex && this.enemies[index][7] != 8 && this.enemies[index][7] != 2 && this.enemies[index][7] != 9 && this.intersectsRegion(origin, sourceIndex, this.enemies[index][1] + Math.abs(this.enemies[index][3]) - 100, this.enemies[index][2] + this.enemies[index][4] - 16, 200, 40) == 1) {
            this.enemies[index][7] = 2;
            ++alertCount;
            this.enemies[index][3] = 16;
            this.enemies[index][12] = 0;
            // The state must be set before this lookup, because [8] takes the first frame of the
            // animation for the new state.
            this.enemies[index][8] = (short)this.animTable2[this.enemies[index][0]][this.enemies[index][7]][0];
         }
      }

   }

   final void collectVisibleSprites() {
      // Reset first so the list is rebuilt from scratch each call.
      this.activeCount = 0;

      try {
         for(int index = 0; index < this.enemies.length; ++index) {
            short[] enemy;
            // Keeps enemies within boxWidth*8 across and boxHeight*8 + boxHeight/8 up or down of
            // the view point. boxWidth=20 gives ±160 and boxHeight=16 gives ±130. State 9 is never
            // listed.
            if ((enemy = this.enemies[index])[1] + Math.abs(enemy[3]) >= this.playerX + scrollX - (boxWidth << 3) && enemy[1] + Math.abs(enemy[3]) <= this.playerX + scrollX + (boxWidth << 3) && enemy[2] + enemy[4] >= this.playerY + scrollY - (boxHeight << 3) - (boxHeight >> 3) && enemy[2] + enemy[4] <= this.playerY + scrollY + (boxHeight << 3) + (boxHeight >> 3) && enemy[7] != 9) {
               // activeIds holds 6 entries. A seventh store throws before the count rises, so
               // activeCount stops at 6 and the remaining enemies are left out.
               this.activeIds[this.activeCount] = (byte)index;
               ++this.activeCount;
            }
         }

      } catch (Exception ignored) {
      }
   }

}
