import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ScorpionKingApp extends MIDlet implements Runnable {
  /** Number of tile columns in the current map. */
  private static int mapColumns;
  private static int savedValue;
  public int playerX;
  public int playerY;
  public static int scrollX;
  public static int scrollY;

  private byte facing;
  byte level;
  static int animMode;
  static boolean isPaused;
  private int heldIndex = -1;
  private int lastIndex = -1;
  private int activeTarget = -1;

  private static byte effectFlag;
  public static int score2 = 0;

  private static int fallCounter;

  private long frameStartTime;
  public static int boxWidth, boxHeight;

  Thread gameThread;
  private Thread gameThread2;
  static TileMapRenderer renderer;
  public ScorpionKingCanvas canvas;
  public short[][] objects;
  public short[][] enemies; // enemies

  byte[] activeIds = new byte[6];
  int activeCount;

  private int[][] spawnTable;
  private byte[] keyBuffer;
  private int menuIndex;
  private int lastInputCode;

  private int[][] animFrames;
  private byte[] effectFreeList;
  private int effectAllocIndex;
  private int effectReleaseIndex;

  byte[] activeIds2 = new byte[15];
  int activeCount2;

  byte[][] enemyStats = {
    {1, 92, 40, 3},
    {2, 89, 40, 3},
    {3, 83, 40, 3},
    {4, 82, 40, 3},
    {5, 78, 48, 3},
    {6, 77, 54, 3},
    {7, 70, 60, 3},
    {8, 60, 65, 3}
  };

  private int[][] lines;
  private int lineCount;
  public static int gameState = 0;

  byte attackMode;
  public int score;
  public int blockFlag;
  public static byte attackType;
  private int lastY;
  byte enemyIndex;
  byte animFrame;
  /** Number of enemies currently alerted. */
  public static byte alertCount;
  static int[] highScores = {5000, 4000, 3000, 2000, 1000};
  public String clockText;
  private byte[][][] animTable2;
  private boolean soundOn;
  static String[] texts;
  public static byte difficulty = 0;
  private int animTimer;
  String[] messages;
  short elementFrameCount = 62;
  int bonusState;

  // Sprite slots are recycled through a ring of free indices.
  private final void resetSpriteQueue() {
    spawnTable = new int[8][6];
    lines = new int[20][5];
    keyBuffer = new byte[8];
    menuIndex = 0;
    lastInputCode = 0;
    for (int i = 0; i < 8; i++) keyBuffer[i] = (byte) i;
  }

  /**
   * Allocation and release counters only grow, and "& 7" maps them onto the 8-slot ring. A slot is
   * handed out only while fewer than 8 are live, so when the ring is full the request is dropped
   * silently.
   */
  private final void enqueueSprite(
      int type, int data1, int data2, int data3, int data4, int data5) {
    if (menuIndex < lastInputCode + 8) {
      int[] e = spawnTable[keyBuffer[menuIndex++ & 7]];
      e[0] = type;
      e[1] = data1;
      e[2] = data2;
      e[3] = data3;
      e[4] = data4;
      e[5] = data5;
    }
  }

  private final void releaseSprite(int idx) {
    spawnTable[idx][0] = 0;
    keyBuffer[lastInputCode++ & 7] = (byte) idx;
  }

  private final void updateSprites() {
    for (int i = 0; i < 8; i++) {
      int[] sp = spawnTable[i];
      switch (sp[0]) {
        case 4:
          sp[3] -= 8;
          if (sp[1] > 121) {
            releaseSprite(i);
            break;
          }
          // Contact with a 50x50 box centred on the sprite sets gameState 5, checked once per
          // state change. Every enemy below state 8 is forced into state 8, and those leaving
          // state 2 are taken off alertCount.
          if (gameState != 5)
            if (touchesPlayer((short) (sp[2] - 25), (short) (sp[3] - 25), (short) 50, (short) 50) == 1) {
              gameState = 5;
              score2 = 0;
            }
          for (int c = 0; c < enemies.length; c++)
            if (enemies[c][7] < 8) {
              if (enemies[c][7] == 2) alertCount--;
              enemies[c][7] = 8;
              enemies[c][12] = 0;
              enemies[c][8] = (short) animTable2[enemies[c][0]][enemies[c][7]][0];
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
          sp[3] -= sp[5];
          sp[2] += sp[5] / 2;
          break;
        case 6:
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
          if (sp[1] >= sp[4]) releaseSprite(i);
          else {
            renderer.addSprite((short) sp[2], (short) sp[3], sp[1], 2, (byte) sp[5]);
            sp[1]++;
          }
          break;
        case 9:
          // This case uses ">" where 7 and 8 use ">=", so frame sp[4] is also drawn.
          if (sp[1] > sp[4]) releaseSprite(i);
          else {
            renderer.addSprite((short) sp[2], (short) sp[3], sp[1], 2, 0);
            sp[1]++;
          }
          break;
        case 10:
          if (sp[1] >= sp[4]) {
            releaseSprite(i);
            // bonusState goes to -1 only when this sprite finishes.
            bonusState = -1;
          } else {
            renderer.addSprite((short) sp[2], (short) sp[3], sp[1], 2, 0);
            sp[1]++;
          }
          break;
      }
    }
  }

  private final void resetEffectQueue() {
    animFrames = new int[8][8];
    effectFreeList = new byte[8];
    effectAllocIndex = 0;
    effectReleaseIndex = 0;
    for (int i = 0; i < 8; i++) effectFreeList[i] = (byte) i;
  }

  private final void addEffect(int type, int arg2, int arg3, int arg4, int arg5, int arg6) {
    // Same ring as the sprite queue: at most 8 live effects, and an add is dropped when all are in
    // use.
    if (effectAllocIndex < effectReleaseIndex + 8) {
      effectFlag = 1;
      int[] e = animFrames[effectFreeList[effectAllocIndex++ & 7]];
      e[0] = type;
      e[1] = arg2;
      e[2] = arg3;
      e[3] = arg4;
      e[4] = arg5;
      e[5] = arg6;
      e[6] = 0;
    }
  }

  private final void clearActiveEffects() {
    int arg0 = 0;
    int arg1 = 0;
    int arg2 = 0;
    int arg3 = 0;
    for (int i = 0; i < animFrames.length; i++) {
      int[] e = animFrames[i];
      if (e[0] != 0) releaseEffect(i, 0);
    }
  }

  final void drawPowerBar(Graphics g) {
    if (attackType > 0 && level > 2) {
      // The bar sits 20 pixels ahead when facing right and 40 pixels behind otherwise. It is 20
      // wide, and the filled part is attackType pixels wide.
      int flip = 1 - (facing >> 1);
      int offset = flip > 0 ? 20 : -40;
      // The clip is reset so the bar isn't cut by an earlier tile clip.
      g.setClip(0, 0, ScorpionKingCanvas.CW, ScorpionKingCanvas.CH);
      g.setColor(0, 0, 0);
      g.fillRect(scrollX + playerX - renderer.viewX + offset, playerY + scrollY - renderer.viewY, 20, 4);
      g.setColor(0, 135, 225);
      g.fillRect(scrollX + playerX - renderer.viewX + offset, playerY + scrollY - renderer.viewY, attackType, 4);
      g.setColor(0, 255, 0);
      g.drawRect(scrollX + playerX - renderer.viewX + offset, playerY + scrollY - renderer.viewY, 20, 4);
    }
  }

  private final void addLine(int x0, int y0, int x1, int y1, int color) {
    // Only 20 line slots exist; adding more overflows the array and the line is silently lost.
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

  final void drawLines(Graphics g) {
    for (int i = 0; i < lineCount; i++) {
      g.setColor(lines[i][4]);
      g.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3]);
    }
  }

  private final void updateEnemies2() {
    int ex = 0;
    int ey = 0;
    int ew = 0;
    int eh = 0;
    for (int i = 0; i < animFrames.length; i++) {
      int[] e = animFrames[i];
      if (e[0] == 0) continue;
      if (attackMode == 0) {
        if (e[6] < enemyStats.length - 1) {
          if (e[6] < 4) effectFlag = 1;
          else effectFlag = 0;
          // Column 0 holds the sprite frame plus one; columns 1 and 2 are the offsets from the
          // effect origin.
          byte info = enemyStats[e[6]][0];
          ex = e[2] + enemyStats[e[6]][1];
          ey = e[3] + enemyStats[e[6]][2];
          renderer.addSprite((short) ex, (short) ey, (short) info - 1, 5, 0);
          e[6]++;
          // Returning here ends the whole pass, not just this slot. With 8 rows, hit tests only
          // run after rows 5 and 6 are drawn, once e[6] reaches 6. At e[6] == 7 the effect is
          // released and row 7 is never drawn.
          if (e[6] < enemyStats.length - 2) return;
          ex -= 8;
          ey -= 8;
          ew = 4;
          eh = 4;
        } else {
          releaseEffect(i, 0);
          effectFlag = 0;
        }
      } else {
        if (e[1] == 0) e[2] += e[4];
        else e[2] -= e[4];
        // 1 - (d >> 1) gives +1 for direction 0 and -1 for direction 4. Tiles 0, 8 and 16 pixels
        // behind the head are probed, and any id below 16 counts as solid.
        int dir = 1 - (e[1] >> 1);
        for (int j = 0; j <= 16; j += 8) {
          int tile = getTileAtPoint(e[2] + dir * -j, e[3]);
          if (tile < 16) { releaseEffect(i, 1); return; }
        }
        ex = e[2];
        ey = e[3];
        ew = renderer.getTileWidth((short) 49);
        eh = renderer.getTileHeight((short) 49);
        renderer.addSprite((short) ex, (short) ey, 49, 4, (byte) e[1]);
        if (intersectsRegion(2, 0, ex - ew / 2, ey, ew, eh) == 1) {
          if (gameState != 4 && blockFlag == 0) takeDamage(10, true);
          releaseEffect(i, 0);
          return;
        }
        // Drop the projectile once it leaves the visible area
        if (ex < renderer.viewX + scrollX - (ScorpionKingCanvas.CW >> 1) || ex > renderer.viewX + scrollX + (ScorpionKingCanvas.CW >> 1) || ey < playerY + scrollY - (boxHeight << 3) - score || ey > playerY + scrollY + (boxHeight << 3) + score) {
          releaseEffect(i, 0);
        }
      }
      enemyIndex = 0;
      while (enemyIndex < activeCount) {
        byte j = activeIds[enemyIndex];
        short[] en = enemies[j];
        if (intersectsRegion(1, j, ex - ew / 2, ey, ew, eh) == 1 && en[7] == 5 && e[0] != 2) {
          releaseEffect(i, 1);
          enemyIndex++;
          continue;
        }
        if (en[7] == 9 || en[7] == 8 || gameState == 4 || intersectsRegion(1, j, ex - ew / 2, ey, ew, eh) != 1) {
          if (attackMode != 0 || en[7] == 9 || en[7] == 8 || en[7] == 5 || gameState == 4) { enemyIndex++; continue; }
          int px = en[1] + Math.abs(en[3]);
          int flip = 0;
          int enemyX = 0;
          int dist = 0;
          // A miss that lands on the side an enemy faces (x below it while en[9] is 4, above it
          // while en[9] is 0) and within 40 pixels alerts that enemy. alertCount follows every
          // switch into state 2.
          if ((ex < px && en[9] == 4 || ex > px && en[9] == 0) && intersectsRegion(1, j, ex - 40, ey, ew + 80, eh) == 1 && en[7] != 2 && en[7] != 8 && en[7] != 9) {
            en[7] = 2;
            alertCount++;
            en[13] = 0;
            en[12] = 0;
            en[8] = (short) animTable2[en[0]][en[7]][0];
            if (animFrame == 1 && objects[6][3] == -1) { objects[6][1] = (short) (playerX + scrollX); objects[6][2] = (short) (playerY + scrollY); objects[6][3] = 0; }
          }
          enemyIndex++; continue;
        }
        // Type 2 effects kill enemy types 1, 4 and 5 at once and take 10 from the rest. Other
        // effects take 5 unless the enemy is in state 5.
        if (e[0] == 2) {
          if (en[0] == 4 || en[0] == 5 || en[0] == 1) en[10] = 0;
          else en[10] -= 10;
        } else if (en[7] != 5) en[10] -= 5;
        if (en[10] <= 0) {
          if (level <= 2 && en[7] == 2) alertCount--;
          en[7] = 8; en[13] = 1;
        } else en[7] = 7;
        // Type 2 effects keep flying after a hit, except against enemy types 6 and 7.
        if (e[0] != 2 || en[0] == 7 || en[0] == 6) releaseEffect(i, 0);
        en[12] = 0; en[13] = 0; en[8] = (short) animTable2[en[0]][en[7]][0];
        // Only the first enemy hit is handled, and object checks are skipped for this frame.
        return;
      }
      for (int k = 0; k < activeCount2; k++) {
        byte j = activeIds2[k];
        short[] p = objects[j];
        switch (p[0]) {
          case 2:
            // Moving an object to x = -1000 is how it is removed here and in case 54.
            if (rectsIntersect((short) (ex - ew / 2), (short) (ey - eh / 2), (short) ew, (short) eh, p[1], (short) (p[2] - eh / 2), (short) 12, (short) Math.abs(p[4] - p[2])) == 1) { objects[p[5]][3] = 1; if (level == 2) p[1] = -1000; else p[4] = (short) (ey - eh / 2); releaseEffect(i, 0); }
            break;
          case 50:
            if (intersectsRegion(0, j, ex - ew / 2, ey - eh / 2 - 4, ew, eh) == 1) releaseEffect(i, 1);
            break;
          case 13:
            if (rectsIntersect((short) (ex - 4), (short) (ey - eh / 2), (short) 8, (short) 8, (short) (p[1] + 4), p[2], (short) Math.abs(p[4] - p[1] + 4), (short) Math.abs(p[5] - p[2])) == 1) {
              objects[p[6]][3] = 1;
              if (objects[p[6]][0] == 50) { objects[3][0] = -1; objects[4][0] = -1; objects[5][0] = -1; }
              else if (objects[p[6]][0] == 51) p[5] = (short) ey;
              releaseEffect(i, 0);
            }
            break;
          case 54:
            if (p[3] >= 0 && intersectsRegion(0, j, ex - ew / 2, ey, ew, eh) == 1) { enqueueSprite(7, 77, p[1], p[2], 78, p[5]); p[1] = -1000; releaseEffect(i, 0); }
            break;
          case 53:
            int adj = level < 3 ? eh / 2 : 0;
            if (p[3] >= 0 && intersectsRegion(0, j, ex - ew / 2, ey + adj, ew, eh + 4) == 1) { p[3] = 1; releaseEffect(i, 0); }
            break;
          case 57:
            if (intersectsRegion(0, j, ex - ew / 2, ey, ew, eh + 5) == 1) { if (p[3] != -1) p[3] = 1; releaseEffect(i, 0); }
            break;
        }
      }
    }
  }

  private final void releaseEffect(int idx, int flag) {
    animFrames[idx][0] = 0;
    effectFreeList[effectReleaseIndex++ & 7] = (byte) idx;
    // The puff sprite reads position and direction from the slot, so it must be queued before the
    // fields below are cleared. It starts at frame 65, ends at 67 and is drawn 4 pixels back along
    // the travel direction.
    if (flag == 1)
      enqueueSprite(6, 65, animFrames[idx][2] - 4 * (1 - (animFrames[idx][1] >> 1)), animFrames[idx][3] + 8, 67, animFrames[idx][1]);
    animFrames[idx][1] = 0; animFrames[idx][2] = 0; animFrames[idx][3] = 0;
    animFrames[idx][4] = 0; animFrames[idx][5] = 0; animFrames[idx][6] = 0;
  }

  public ScorpionKingApp() {
    gameThread = new Thread(this);
    initData(1);
    // Until the next line runs, the canvas gets whatever renderer holds, which is null on first
    // launch. setRenderer must follow so the canvas draws with the new instance.
    canvas = new ScorpionKingCanvas(this, renderer);
    renderer = new TileMapRenderer();
    canvas.setRenderer(renderer);
    renderer.releaseBuffers();
    renderer.allocateBuffers(16, 16);
    // Screen size in 8-pixel tiles; for example, CW 176 gives 22.
    boxWidth = ScorpionKingCanvas.CW >> 3;
    boxHeight = ScorpionKingCanvas.CH >> 3;
    Display.getDisplay(this).setCurrent(canvas);
    gameThread2 = new Thread(canvas);
    gameThread2.start();
  }

  private static final byte[] readBytes(DataInputStream in, int count) throws IOException {
    byte[] buf = new byte[count];
    in.readFully(buf);
    return buf;
  }

  public final byte[] loadResource(String name, int rows) {
    byte[] bms = null;
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
      // Exactly rows bytes are read. A shorter resource throws EOFException, and null is returned.
      bms = readBytes(in, rows);
      in.close();
    } catch (IOException ex) {}
    return bms;
  }

  private static final short[] readShorts(DataInputStream in, int count) throws IOException {
    short[] buf = new short[count];
    for (int i = 0; i < count; i++) buf[i] = in.readShort();
    return buf;
  }

  protected final void startApp() throws MIDletStateChangeException {
    // startApp runs again after a pause, and starting the same Thread twice throws
    // IllegalThreadStateException, so soundOn guards the single start.
    if (!soundOn) gameThread.start();
    soundOn = true;
  }

  protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

  protected final void pauseApp() {}

  private final boolean isLeftPressed() { return canvas.keyStates[1]; }

  private final boolean isFirePressed() { return canvas.keyStates[5]; }

  private final boolean isJumpPressed() { return canvas.keyStates[6]; }

  private final boolean isUpPressed() { return canvas.keyStates[2]; }

  private final boolean isSelectPressed() {
    // On screen state 3 only key 8 selects; elsewhere key 13 selects too.
    if (canvas.screenState == 3) return canvas.keyStates[8];
    return (canvas.keyStates[8] || canvas.keyStates[13]) ? true : false;
  }

  private final boolean isMenuPressed() { return canvas.keyStates[13]; }

  private final boolean isStartPressed() { return canvas.keyStates[14]; }

  private final boolean isDownPressed() { return canvas.keyStates[3]; }

  private final boolean isRightPressed() { return canvas.keyStates[4]; }

  private final boolean isAttackPressed() { return canvas.keyStates[7]; }

  private final boolean isPausePressed() { return canvas.keyStates[10]; }

  private final void waitFrame(int frameMs) {
    canvas.repaint();
    canvas.serviceRepaints();
    // serviceRepaints blocks until the paint is done. The busy-wait then pads the frame to frameMs
    // counted from frameStartTime.
    while ((System.currentTimeMillis() - frameStartTime) < (long) frameMs)
      Thread.yield();
  }

  private final int tryClimbStep() {
    if (level <= 2) return 0;
    int dir = 1 - (facing >> 1);
    for (int j = 0; j <= 16; j += 4) {
      int x = 0;
      short tile = getTileAt((byte) (dir * j), (byte) -16);
      short tileBehind = getTileAt((byte) (dir * (j - 3 * 8)), (byte) -16);
      // A climb needs a solid tile other than 7 ahead at head height and no solid tile 24 pixels
      // behind. The player is then aligned to the ledge edge, and Y is rounded down to a multiple
      // of 8 (45 becomes 40).
      if (tile == 7 || tile >= 16 || tileBehind < 16) continue;
      // Align the player to the edge of the ledge tile
      int pos = (scrollY + playerY + 16) / 8 * ScorpionKingApp.mapColumns +
                (scrollX + playerX + (dir * j + (facing << 1))) / 8;
      x = pos % ScorpionKingApp.mapColumns * 8 - scrollX - playerX;
      playerX += (byte) (dir * (dir > 0 ? x - 8 : -(x + 8)));
      playerY = (short) (playerY >> 3 << 3);
      fallCounter = 0;
      return 1;
    }
    return 0;
  }

  private final int isOnGround(int firstOffset, int y) {
    int x = 0;
    x = getTileAt((byte) ((1 - (facing >> 1)) * (firstOffset + (facing << 1))), (byte) y);
    return (x == 16 || x == 10) ? 1 : 0;
  }

  private final int snapToFloor() {
    if (attackMode == 0) return 0;
    int x = 0;
    for (int i = -2; i <= 2; i += 2) {
      x = getTileAt((byte) i, (byte) 22);
      // Tiles 10 and 25 are passable here, as they are in hasHeadroom and isEnemyWallAhead.
      if (x < 16 && x != 25 && x != 10) {
        playerY = playerY >> 3 << 3;
        return 1;
      }
    }
    if (activeTarget >= 0) return 1;
    return 0;
  }

  private final int hasHeadroom(int offsetY) {
    if (attackMode == 0) return 0;
    // When something is held and animMode is 0, the way counts as blocked without probing.
    if (heldIndex <= -1 && lastIndex <= -1 || animMode != 0) {
      int dir = 1 - (facing >> 1);
      int x = 0;
      // States 2 and 3 probe only rows 0 and 8; other states probe rows -14, -6, 2 and 10.
      int maxY = (gameState != 2 && gameState != 3) ? 14 : 10;
      int j = (gameState != 2 && gameState != 3) ? -14 : 0;
      int range = offsetY + ((facing == 0) ? 4 : 0);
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

  private final int overlapsPlayer(int obsX, int obsY, int width, int height) {
    short px = (short) (scrollX + playerX - 11);
    short py = (short) (scrollY + playerY + 20);
    int x = 0;
    // Only the single row at playerY + 20 is tested vertically, with strict bounds. Horizontally
    // the player spans 22 pixels centred on X.
    return (px + 22 > obsX && obsX + width > px && py > obsY && py < obsY + height) ? 1 : 0;
  }

  private final int hasCeilingAbove() {
    if (level <= 2) return 0;
    int x = getTileAt((byte) ((1 - (facing >> 1)) * -8), (byte) 12);
    return (x < 16) ? 1 : 0;
  }

  private final int isCeilingBlocked() {
    int x = 0;
    int dir = 1 - (facing >> 1);
    for (int j = 8; j <= 16; j += 8) {
      x = getTileAt((byte) (dir * j), (byte) -32);
      if (x < 16) return 1;
    }
    return 0;
  }

  private final int isGroundAhead() {
    try {
      int x = 0;
      int y = (gameState == 2) ? -16 : -20;
      int i = 0;
      x = getTileAt((byte) 0, (byte) y);
      // Tile 19 counts as blocking here, besides solid ids.
      return (x == 19 || x < 16) ? 1 : 0;
    } catch (Exception e) {
      return 0;
    }
  }

  private final short getTileAt(byte ox, byte oy) {
    // Tiles are 8 pixels, so the index is row * mapColumns + column. For example, point (20, 35)
    // with 100 columns gives 4 * 100 + 2 = 402. The top bit of each entry is masked off. There is
    // no bounds catch, so probing outside the map throws.
    return (short) (renderer.mapTiles[
      (playerY + scrollY + oy) / 8 * ScorpionKingApp.mapColumns +
      (playerX + scrollX + ox) / 8] & 0x7FFF);
  }

  private final int isEnemyBlockedAhead(int enemyIdx, int dist) {
    if (getEnemyTile((enemies[enemyIdx][9] == 0 ? dist : -dist) * 16, 20, enemyIdx) < 16)
      return 1;
    return 0;
  }

  private final int isEnemyBlockedBelow(int enemyIdx) {
    if (getEnemyTile((1 - (enemies[enemyIdx][9] >> 1)) * 8, 20, enemyIdx) < 16) return 1;
    return 0;
  }

  private final int getEnemyTile(int ox, int oy, int enemyIdx) {
    try {
      int x = 0;
      // Out-of-map probes return 0. Since ids below 16 are solid, the map edge acts as a wall.
      return x = renderer.mapTiles[
        (enemies[enemyIdx][2] + Math.abs(enemies[enemyIdx][4]) + oy) / 8 *
        ScorpionKingApp.mapColumns +
        (ox + enemies[enemyIdx][1] + Math.abs(enemies[enemyIdx][3])) / 8] & 0x7FFF;
    } catch (Exception e) {
      return 0;
    }
  }

  private final int getTileAtPoint(int x, int y) {
    int tx = 0;
    tx = (short) (renderer.mapTiles[
      y / 8 * ScorpionKingApp.mapColumns + x / 8] & 0x7FFF);
    return tx;
  }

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

  private final int isEnemyWallAhead(int enemyIdx, int dist) {
    int signedDist = enemies[enemyIdx][9] == 0 ? dist : -dist;
    int x = 0;
    for (int j = 0; j < 24; j += 8) {
      x = getEnemyTile(16 * signedDist, -j, enemyIdx);
      if (x < 16 && x != 10 && x != 25) return 1;
    }
    return 0;
  }

}
