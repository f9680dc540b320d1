import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ScorpionKingApp extends MIDlet
  implements Runnable
{
  private static int mapRows;
  public int playerX;
  public int playerY;
  public static int scrollX;
  public static int scrollY;
  short playerFrame;
  // 0 = facing right, 4 = facing left
  private byte facing;
  byte level;
  static int eventState;
  static boolean levelActive;
  // index of the map platform the player is standing on, -1 if none
  private int ridingPlatform = -1;
  int messageFlag;
  static byte attackCooldown;
  public static int animFrame = 0;
  private static int frameDelay = 0;
  public static int auxCounter;
  private static int moveX;
  public static int screenCols;
  public static int screenRows;
  String message;
  private Thread gameThread;
  static TileMapRenderer renderer;
  public ScorpionKingCanvas canvas;
  public byte[][] animTable;
  public short[][] map;
  public short[][] markers;
  public short[][] objects;
  byte[] visibleMarkers = new byte[5];
  int visibleMarkerCount;
  int frameCounter;
  private byte[] dataBytes;
  private int currentIndex;
  byte[] visibleMapIds = new byte[15];
  String[][] hintTexts;
  String[][] dialogTexts;
  String[] endTexts;
  int visibleMapCount;
  public static int animState = 0;
  public static int savedAnimState = 0;
  byte playerMode;
  private final Random random = new Random(System.currentTimeMillis());
  public int verticalMargin;
  public int hitCount;
  public static byte shotType;
  static int health = 100;
  private byte groundFlag = 1;
  private int gripOffsetX;
  private int gripOffsetY;
  private int grabX;
  private int grabY;
  public static byte fallCounter;
  byte statusFlag;
  public static byte activeEnemyCount;
  private int delayCounter;
  public String infoText;
  private byte[][][] objectAnimTable;
  static String[] texts;
  public static byte menuState = 0;
  static byte menuSelection = 0;
  // box width / line index of the dialog being shown
  private int dialogLine;
  // box height / character position of the dialog being shown
  private int dialogPos;
  short stepLimit = 62;

  // Advances the player's animation state machine by one tick.
  private final void updatePlayerAnimation()
  {
    switch (animState)
    {
      case 0:
      case 2:
      case 23:
        // The frame advances once frameDelay reaches 10, so after the first cycle each idle frame
        // lasts 10 ticks.
        if (frameDelay == 10)
        {
          frameDelay = 0;
          animFrame++;
        }
        frameDelay++;
        if (animFrame >= animTable[animState].length)
        {
          animFrame = 0;
        }
        playerFrame = (short) animTable[animState][animFrame];
        break;
      case 1:
        // Walking stops when a wall is 12 pixels ahead or the key for the current direction is
        // released. The key test only applies while no event holds the game.
        if (eventState == 0 && (blockedAt(12) == 1 || !leftHeld() && facing == 4 || !rightHeld() && facing == 0))
        {
          animState = 0;
          animFrame = 0;
        }
        else
        {
          // facing is 0 or 4, so 1 - (facing >> 1) is +1 facing right and -1 facing left; here
          // that gives a step of +8 or -8 pixels.
          moveX = (1 - (facing >> 1)) * 8;
          // Walk frames advance every second tick.
          if (frameDelay > 0)
          {
            if (animFrame < animTable[animState].length - 1)
            {
              animFrame++;
            }
            else
            {
              animFrame = 0;
            }
            frameDelay = 0;
          }
          else
          {
            frameDelay++;
          }
        }
        playerFrame = (short) animTable[animState][animFrame];
        break;
      case 3:
        if (blockedAt(12) == 1)
        {
          animState = 2;
          animFrame = 0;
        }
        else
        {
          moveX = (1 - (facing >> 1)) * 8;
          if (animFrame < animTable[animState].length - 1)
          {
            animFrame++;
          }
          else
          {
            if (eventState == 0 && (!leftHeld() && facing == 4 || !rightHeld() && facing == 0))
            {
              animState = 2;
            }
            animFrame = 0;
          }
        }
        playerFrame = (short) animTable[animState][animFrame];
        break;
      case 4:
      case 35:
        animFrame++;
        if (shotType > 0)
        {
          shotType = 0;
        }
        if (animFrame < animTable[animState].length)
        {
          playerFrame = (short) animTable[animState][animFrame];
          break;
        }
        // A hit taken standing (4) recovers to standing, and a hit taken crouched (35) recovers to
        // crouching (2).
        animState = animState == 4 ? 0 : 2;
        animFrame = 0;
        break;
      case 5:
      case 33:
        animFrame++;
        // Health is pinned at 0 for the whole death animation.
        health = 0;
        if (animFrame < animTable[animState].length)
        {
          playerFrame = (short) animTable[animState][animFrame];
          break;
        }
        canvas.screenMode = 2;
        changeState(0);
        menuState = 13;
        menuSelection = 0;
        levelActive = false;
        eventState = -1;
        // The fire keys are cleared so a press held at death is not taken by the menu.
        canvas.keyStates[13] = false;
        canvas.keyStates[8] = false;
        break;
      case 6:
        if (ceilingBlocked() == 1)
        {
          animState = 8;
          animFrame = 0;
          playerFrame = 4;
        }
        else
        {
          switch (animFrame)
          {
            case 0:
              if (groundFlag != 1)
              {
                groundFlag = 1;
              }
              playerY -= 8;
              animFrame++;
              break;
            case 1:
              if (ledgeType() == 0)
              {
                animFrame++;
                break;
              }
              if (upPressed())
              {
                // The up key is consumed so one press moves only one step.
                canvas.keyStates[1] = false;
                if (ledgeType() == 1)
                {
                  animState = 9;
                  animFrame = 0;
                  playerY -= 6;
                  break;
                }
                animFrame++;
                break;
              }
              if (downPressed())
              {
                canvas.keyStates[6] = false;
                animState = 8;
                animFrame = 0;
              }
              break;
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
              animState = 0;
              animFrame = 0;
              break;
            default:
              break;
          }
        }
        playerFrame = (short) animTable[animState][animFrame];
        // Frames 0 and 1 step themselves. From frame 2 on, the climb advances by one each tick;
        // frame 1 waits for up, down or the end of the ledge.
        if (animFrame > 1)
        {
          animFrame++;
        }
        break;
      case 7:
        if (ledgeAt(0, -24) == 1 && animFrame < 2 && animState == 7)
        {
          // This snaps playerY down to the 8-pixel grid, e.g. 37 becomes 32, so the hang lines up
          // with the ledge tile.
          playerY = playerY >> 3 << 3;
          animState = 10;
          if (groundFlag != 1)
          {
            groundFlag = 1;
          }
          animFrame = 0;
          break;
        }
        if (ceilingBlocked() == 1)
        {
          animState = 8;
          animFrame = 0;
          break;
        }
        switch (animFrame)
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
            if (onGround() == 0)
            {
              playerY += 8;
              break;
            }
            animState = 0;
            animFrame = 0;
            break;
          case 6:
            if (onGround() == 0)
            {
              animState = 8;
              fallCounter = 0;
              animFrame = 0;
              break;
            }
            animState = 0;
            animFrame = 0;
            break;
          default:
            break;
        }
        // A wall 12 pixels ahead cancels the jump's horizontal move for this tick.
        if (blockedAt(12) == 1)
        {
          moveX = 0;
        }
        animFrame++;
        // A climbable surface found in the first frame of a jump turns the jump into a climb.
        if (climbableAhead() == 1 && animFrame < 2 && animState == 7)
        {
          canvas.keyStates[1] = false;
          animState = 6;
          animFrame = 0;
        }
        playerFrame = (short) animTable[animState][animFrame];
        break;
      case 8:
        switch (animFrame)
        {
          case 0:
          case 1:
            playerFrame = 4;
            animFrame++;
            break;
          case 2:
            playerFrame = 5;
            break;
          default:
            break;
        }
        if (onGround() == 1)
        {
          animState = 0;
          animFrame = 0;
          fallCounter = 0;
          playerFrame = (short) animTable[animState][animFrame];
        }
        else
        {
          // scroll the view first, then move the player once the view is at the map edge
          if (scrollY < screenRows << 2 && playerY + (screenRows << 3) < mapRows << 3)
          {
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
          fallCounter++;
        }
        if (horizontalInput() == 1)
        {
          // Steering in the air moves 4 pixels a tick, half the walking step.
          moveX = (byte) (facing == 0 ? 4 : -4);
        }
        break;
      case 9:
        animFrame++;
        if (ceilingBlocked() == 1)
        {
          animState = 8;
          animFrame = 0;
          playerFrame = 4;
          break;
        }
        if (animFrame > 1)
        {
          if (animFrame == 2)
          {
            // Frame 2 of this move turns the player around.
            facing = facing == 0 ? (byte) 4 : (byte) 0;
          }
          else if (climbableAhead() == 1)
          {
            animState = 6;
            animFrame = 1;
          }
          else if (animFrame < animTable[animState].length)
          {
            moveX += (1 - (facing >> 1)) * 8;
            playerY -= 6;
          }
          else
          {
            animState = onGround() == 0 ? 8 : 0;
            animFrame = 0;
          }
          playerFrame = (short) animTable[animState][animFrame];
        }
        break;
      case 10:
      case 12:
        playerFrame = (short) animTable[animState][0];
        if (animState == 10 && ledgeAt(0, -24) == 0)
        {
          animState = 8;
          animFrame = 0;
          fallCounter = 0;
        }
        break;
      case 11:
        if (animFrame < animTable[animState].length)
        {
          playerFrame = (short) animTable[animState][animFrame];
          moveX += (1 - (facing >> 1)) * 8;
        }
        else
        {
          animFrame = 0;
          animState = 10;
        }
        animFrame++;
        if (ledgeAt(8, -24) == 0)
        {
          animState = 8;
          animFrame = 0;
          fallCounter = 0;
          playerFrame = 4;
        }
        break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        if (animFrame < animTable[animState].length - 1)
        {
          animFrame++;
        }
        else
        {
          if (!firePressed())
          {
            // Releasing fire returns to standing after a standing attack (13-15) and to crouching
            // after a crouched one (16-17).
            animState = animState <= 15 ? 0 : 2;
          }
          else if (animState <= 15)
          {
            // The mask clears the sign bit so % gives 0..2 rather than a negative value. Holding
            // fire chains another random standing attack (13-15).
            animState = (byte) (13 + (random.nextInt() & 0x7fffffff) % 3);
          }
          else
          {
            // Crouched attacks chain between 16 and 17 the same way.
            animState = (byte) (16 + (random.nextInt() & 0x7fffffff) % 2);
          }
          animFrame = 0;
        }
        playerFrame = (short) animTable[animState][animFrame];
        break;
      case 18:
        if (animFrame < animTable[animState].length)
        {
          playerFrame = (short) animTable[animState][animFrame];
        }
        else
        {
          animFrame = 0;
          animState = 10;
        }
        animFrame++;
        break;
      case 19:
      case 25:
        if (playerMode == 0)
        {
          // In playerMode 0, fire spawns kind 1 at the player's position once, on frame 0, and
          // only when attackCooldown is 0.
          if (firePressed() && attackCooldown == 0 && animFrame == 0)
          {
            canvas.keyStates[8] = false;
            canvas.keyStates[13] = false;
            spawnEntity(1, 0, playerX, playerY, 0, 0);
            animFrame++;
          }
          break;
        }
        // While shotType holds anything but 0 or 21, the animation stays on frame 1.
        if (shotType != 0 && shotType != 21)
        {
          animFrame = 1;
        }
        else
        {
          animFrame++;
          if (animFrame == 2)
          {
            // From level 3 on, shotType 21 becomes the power shot (kind 2).
            if (shotType == 21 && level > 2)
            {
              shotType = 2;
              message = "power shot";
              auxCounter = 0;
              messageFlag = 1;
            }
            else
            {
              shotType = 1;
            }
            // The shot starts 16 pixels ahead in world coordinates, 2 pixels lower when crouched
            // (25) and 2 higher when standing.
            spawnEntity(shotType, facing, playerX + scrollX + (facing == 0 ? 16 : -16), playerY + scrollY + (animState == 25 ? 2 : -2), 10, 0);
            shotType = 0;
            // Object 0 of kind 6 switches to its state 5 when it faces a different way from the
            // player, unless it is already in state 8.
            if (objects[0][0] == 6 && facing != objects[0][9] && objects[0][7] != 8)
            {
              objects[0][13] = 0;
              objects[0][12] = 0;
              objects[0][7] = 5;
              objects[0][8] = (short) objectAnimTable[objects[0][0]][5][1];
            }
          }
        }
        if (animFrame < animTable[animState].length)
        {
          playerFrame = (short) animTable[animState][animFrame];
          break;
        }
        animFrame = 0;
        animState = animState == 19 ? 0 : 2;
        break;
      case 27:
        if (animFrame < animTable[animState].length)
        {
          playerFrame = (short) animTable[animState][animFrame];
        }
        else
        {
          animFrame = 0;
          animState = 10;
        }
        animFrame++;
        break;
      case 28:
        {
          int dir = 1 - (facing >> 1);
          if (animFrame == 0)
          {
            // Frame 23 is kept when the search finds no tile 16 or 12; a hit resets the frame to 0
            // and starts the grab.
            animFrame = 23;
            // look for a grabbable tile ahead of the player
            for (byte offsetX = 0; offsetX < 32; offsetX += 4)
            {
              byte offsetY = 0;
              while (offsetY <= 24)
              {
                short tile;
                if ((tile = tileAt((byte) (dir * (32 + offsetX)), (byte) (-24 - offsetY))) != 16 && tile != 12)
                {
                  offsetY += 4;
                  continue;
                }
                // Snapping to the 8-pixel grid and adding 4 aims at the tile's centre column.
                grabX = (short) ((dir * (32 + offsetX) + playerX + scrollX >> 3 << 3) + 4);
                grabY = (short) (-24 - offsetY + playerY + scrollY);
                // The stride is spread over frames 7-11 to cover about twice the distance. For
                // example, offsetX 0 gives 64 * 2 / 5 = 12 per frame, or 60 pixels in total.
                auxCounter = (32 + offsetX) * 2 / 5;
                animFrame = 0;
                groundFlag = 0;
                // When the grab ends on the ground, it returns to standing.
                savedAnimState = 0;
                break;
              }
            }
          }
          if (animFrame == 7)
          {
            groundFlag = 1;
          }
          switch (animFrame)
          {
            case 4:
            case 5:
              gripOffsetX = -(18 - animFrame) * dir;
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
              // If frames 13-15 end in the air, the move turns into a fall.
              if (onGround() == 0)
              {
                animState = 8;
                animFrame = 0;
                fallCounter = 0;
                break;
              }
              animState = savedAnimState;
              animFrame = 0;
              break;
            default:
              break;
          }
          if (animFrame > 6 && animFrame < 12)
          {
            playerX += dir * auxCounter;
            gripOffsetX = (short) (facing == 0 ? -4 : 7);
            gripOffsetY = 14;
          }
          if (animFrame < animTable[animState].length)
          {
            playerFrame = (short) animTable[animState][animFrame];
          }
          else
          {
            animFrame = 0;
            animState = 0;
          }
          animFrame++;
          break;
        }
      case 29:
        System.out.println("CLIMB_FALL");
        // In the first three frames, a wall to grab stops the fall, as long as health remains.
        if (health > 0 && animFrame <= 2 && canGrab(-16, 16) == 1)
        {
          break;
        }
        playerFrame = (short) animTable[animState][animFrame];
        switch (animFrame)
        {
          case 0:
          case 1:
            animFrame++;
            fallCounter++;
            break;
          case 2:
            fallCounter++;
            // The falling frames change after 8 and then 12 ticks of falling.
            if (fallCounter > 8)
            {
              animFrame++;
            }
            break;
          case 3:
            fallCounter++;
            if (fallCounter > 12)
            {
              animFrame++;
            }
            break;
          case 4:
            fallCounter++;
            break;
          default:
            break;
        }
        if (onGround() == 1)
        {
          // a long fall or a fall with no health left kills the player
          if (fallCounter < 12 && health > 0)
          {
            animState = 0;
          }
          else
          {
            animState = 33;
            hitCount++;
          }
          animFrame = 0;
          fallCounter = 0;
          break;
        }
        // This is the same scroll-first rule as the plain fall, measured with the canvas height in
        // pixels.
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
        playerFrame = 0;
        break;
      case 37:
        playerFrame = 6;
        break;
      case 38:
        if (animFrame < 2)
        {
          playerFrame = 20;
        }
        else
        {
          playerFrame = 21;
          if (animFrame > 7)
          {
            canvas.screenMode = 5;
            if (level > 1)
            {
              // End texts are loaded only after level 1. Event 5 is chosen when the level has more
              // than one hint row; otherwise event 6 is used.
              endTexts = loadEndTexts();
            }
            if (hintTexts[1].length > 1)
            {
              eventState = 5;
            }
            else
            {
              eventState = 6;
            }
          }
        }
        animFrame++;
        break;
      default:
        break;
    }
    // The horizontal step from the states above is applied only in playerMode 1 or 2 and only when
    // the path is clear. It is cleared every tick either way.
    if (playerMode == 1 || playerMode == 2)
    {
      if (blockedAt(moveX) == 0)
      {
        playerX += moveX;
      }
      moveX = 0;
    }
  }

  final void takeDamage(int amount, boolean knockback)
  {
    health -= amount;
    hitCount++;
    shotType = 0;
    // In states 20-22 and 29-32 a hit costs health but plays no hit animation; only reaching 0
    // health forces state 29.
    if (animState != 32 && animState != 20 && animState != 21 && animState != 22 && animState != 31 && animState != 30 && animState != 29)
    {
      if (health <= 0)
      {
        // Dying during the standing hit animation (4) plays death 5; otherwise death 33 plays.
        // Both end in menu 13.
        animState = animState == 4 ? 5 : 33;
        return;
      }
      if (knockback)
      {
        // crouching states recoil into the crouched hit animation
        if (animState == 25 || animState == 16 || animState == 17 || animState == 2 || animState == 3)
        {
          animState = 35;
        }
        else
        {
          animState = 4;
        }
        animFrame = 0;
        return;
      }
    }
    else if (health <= 0)
    {
      animState = 29;
      animFrame = 0;
    }
  }

  // Collects the markers lying within the screen area around the player.
  final void findVisibleMarkers()
  {
    visibleMarkerCount = 0;
    for (int i = 0; i < markers.length; i++)
    {
      short[] marker = markers[i];
      // The range is the screen span plus one eighth of it on each side. visibleMarkers has room
      // for 5, so no more than five markers may be in range at once.
      if (marker[1] >= playerX + scrollX - (screenCols << 3) - (screenCols >> 3) && marker[1] <= playerX + scrollX + (screenCols << 3) + (screenCols >> 3)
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
                if (collides(2, 0, marker[1], marker[2] - 16, 20, 16) == 1 && eventState == 0)
                {
                  animFrame = 0;
                  eventState = 1;
                  marker[3] = 1;
                  dialogLine = 0;
                  dialogPos = 0;
                  // Texts load only when either table is missing. This keeps already loaded texts
                  // for later markers.
                  if (dialogTexts != null && hintTexts != null)
                  {
                    continue;
                  }
                  dialogTexts = null;
                  hintTexts = null;
                  loadLevelTexts(level);
                }
                continue;
              case 1:
                // box opening
                if (dialogPos < 40)
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 1, ScorpionKingCanvas.screenWidth, dialogPos);
                  graphics.setColor(16777215);
                  graphics.drawRect(0, 1, ScorpionKingCanvas.screenWidth, dialogPos);
                  dialogPos += 2;
                  dialogLine += 8;
                  continue;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 1, ScorpionKingCanvas.screenWidth, 40);
                graphics.setColor(16777215);
                graphics.drawRect(0, 1, ScorpionKingCanvas.screenWidth, 40);
                marker[3] = 2;
                menuSelection = 0;
                dialogLine = 1;
                dialogPos = 0;
                continue;
              case 2:
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 1, ScorpionKingCanvas.screenWidth, 40);
                  graphics.setColor(16777215);
                  graphics.drawRect(0, 1, ScorpionKingCanvas.screenWidth, 40);
                  int lineIndex = 1;
                  // Row 0 always shows the title line [0]. Below it only the two most recent
                  // finished lines stay, so older lines scroll off.
                  if (dialogLine > 3)
                  {
                    lineIndex = dialogLine - 2;
                  }
                  drawText(graphics, dialogTexts[marker[4]][0], 8, 8, 20, 1);
                  int row;
                  for (row = 0; row < dialogLine - 1 && row < 2; row++)
                  {
                    drawText(graphics, dialogTexts[marker[4]][lineIndex], 25, 16 + 8 * row, 20, 1);
                    lineIndex++;
                  }
                  // One more character is shown each frame.
                  drawText(graphics, dialogTexts[marker[4]][dialogLine].substring(0, dialogPos), 25, 16 + 8 * row, 20, 1);
                  dialogPos++;
                  if (dialogPos > dialogTexts[marker[4]][dialogLine].length())
                  {
                    dialogLine++;
                    if (dialogLine >= dialogTexts[marker[4]].length)
                    {
                      // The finished page stays on screen for 6 frames, counted in marker[8],
                      // before the next text. After text marker[5] the box closes.
                      if (marker[8] > 5)
                      {
                        dialogPos = 0;
                        marker[8] = 0;
                        dialogLine = 1;
                        marker[4]++;
                        if (marker[4] > marker[5])
                        {
                          canvas.switchScreenMode(2);
                          marker[3] = 3;
                          dialogLine = ScorpionKingCanvas.screenWidth;
                          dialogPos = 30;
                        }
                      }
                      else
                      {
                        // hold the last line for a few frames
                        dialogPos--;
                        dialogLine--;
                        marker[8]++;
                      }
                    }
                    else
                    {
                      dialogPos = 0;
                    }
                  }
                  if (!skipPressed() && !firePressed())
                  {
                    continue;
                  }
                  canvas.keyStates[13] = false;
                  canvas.keyStates[8] = false;
                  marker[3] = 3;
                  // These are the starting width and height for the closing box. Closing then
                  // shrinks it by 8 and 2 a frame.
                  dialogLine = ScorpionKingCanvas.screenWidth;
                  dialogPos = 30;
                  continue;
                }
              case 3:
                // box closing
                if (dialogPos > 0)
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 1, dialogLine, dialogPos);
                  graphics.setColor(16777215);
                  graphics.drawRect(0, 1, dialogLine, dialogPos);
                  dialogPos -= 2;
                  dialogLine -= 8;
                  continue;
                }
                // Moving the marker to x -1000 keeps it out of later range checks, so it fires
                // once.
                marker[1] = -1000;
                // The end action is either moving map entry marker[7] to the player's position, or
                // negating that object's field [1].
                if (marker[6] == 0)
                {
                  map[marker[7]][1] = (short) (playerX + scrollX);
                  map[marker[7]][2] = (short) (playerY + scrollY);
                }
                else if (marker[6] == 1)
                {
                  objects[marker[7]][1] = (short) (objects[marker[7]][1] * -1);
                }
                eventState = 0;
                continue;
              default:
                continue;
            }
          case 10:
            switch (marker[3])
            {
              case 0:
                if (collides(2, 0, marker[1], marker[2], 20, 50) == 1 && playerMode == marker[5] && animState != 7)
                {
                  eventState = 3;
                  marker[3] = 1;
                  dialogLine = 0;
                  if (dialogTexts != null && hintTexts != null)
                  {
                    continue;
                  }
                  dialogTexts = null;
                  hintTexts = null;
                  loadLevelTexts(level);
                }
                continue;
              case 1:
                marker[3] = 2;
                dialogLine = 2;
                dialogPos = 0;
                continue;
              case 2:
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 1, ScorpionKingCanvas.screenWidth - 2, 30);
                  graphics.setColor(16777215);
                  graphics.drawRect(0, 1, ScorpionKingCanvas.screenWidth - 2, 30);
                  int lineIndex = 0;
                  if (dialogLine > 2)
                  {
                    lineIndex = dialogLine - 2;
                  }
                  int row = 0;
                  for (; row < dialogLine && row < 2 && lineIndex < hintTexts[marker[4]].length; lineIndex++, row++)
                  {
                    drawText(graphics, hintTexts[marker[4]][lineIndex], 5, 8 + 8 * row, 20, 1);
                  }
                  if (dialogLine < hintTexts[marker[4]].length)
                  {
                    drawText(graphics, hintTexts[marker[4]][dialogLine], 5, 8 + 8 * row, 20, 1);
                  }
                  // Each hint line stays for 26 frames before the next one.
                  if (dialogPos > 25)
                  {
                    dialogLine++;
                    dialogPos = 0;
                    if (dialogLine >= hintTexts[marker[4]].length)
                    {
                      marker[3] = 3;
                    }
                  }
                  else
                  {
                    dialogPos++;
                  }
                  if (!skipPressed() && !firePressed())
                  {
                    continue;
                  }
                  canvas.keyStates[13] = false;
                  canvas.keyStates[8] = false;
                  canvas.keyStates[14] = false;
                  marker[3] = 3;
                  dialogLine = 120;
                  dialogPos = 30;
                  continue;
                }
              case 3:
                canvas.switchScreenMode(2);
                marker[1] = -1000;
                marker[3] = -2;
                // On level 3 the last marker also moves map entry 30 to the player.
                if (level == 3 && markerId == markers.length - 1)
                {
                  map[30][1] = (short) (playerX + scrollX);
                  map[30][2] = (short) (playerY + scrollY);
                }
                eventState = 0;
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
    visibleMapCount = 0;
    for (int i = 0; i < map.length; i++)
    {
      short[] entry = map[i];
      // visibleMapIds holds 15 indices, so no more than 15 map entries may be in range at once.
      if (entry[1] >= playerX + scrollX - (screenCols << 3) && entry[1] <= playerX + scrollX + (screenCols << 3) && entry[2] >= playerY + scrollY - (screenRows << 3) - verticalMargin
          && entry[2] <= playerY + scrollY + (screenRows << 3) + verticalMargin)
      {
        visibleMapIds[visibleMapCount] = (byte) i;
        visibleMapCount++;
      }
    }
  }

  // Moves a falling platform, carries the player standing on it and crushes objects below it.
  final void updatePlatform(short[] platform, int index)
  {
    if (playerMode == -1)
    {
      return;
    }
    short width = (short) renderer.frameWidth(platform[4]);
    short height = (short) renderer.frameHeight(platform[4]);
    short left = (short) (platform[1] - width / 2);
    short top = (short) (platform[2] - height / 2);
    platform[5] = 0;
    // The player attaches to a platform only when airborne and not already riding one. Leaving its
    // top area detaches them.
    if (onGround() == 0 && ridingPlatform == -1 && standsOnArea(left, platform[2], width, 14) == 1)
    {
      ridingPlatform = index;
    }
    else if (ridingPlatform == index && standsOnArea(left, platform[2], width, 14) == 0)
    {
      ridingPlatform = -1;
    }
    platform[5] = (short) standsOnArea(left, platform[2], width, 14);
    switch (platform[3])
    {
      case 1:
        if (index == platform[6])
        {
          // The platform sinks 8 pixels a tick while the space below is wider than 8 pixels, or 16
          // from level 3 on. A rider sinks with it.
          if (platformClearance(0, 0, index) > (level > 2 ? 16 : 8))
          {
            platform[2] += 8;
            if (ridingPlatform == index)
            {
              playerY += 8;
              if (animState != 12)
              {
                // A rider in a crouched state (2, 16, 17 or 37) rides crouched as 37; any other
                // rider rides as 36.
                if (animState != 37 && animState != 2 && animState != 16 && animState != 17)
                {
                  animState = 36;
                }
                else
                {
                  animState = 37;
                }
              }
            }
          }
          else
          {
            // When the platform stops it rises 4 pixels. A rider is put back to standing or
            // crouching, with two particles at its edges.
            platform[2] -= 4;
            platform[3] = 2;
            if (animState != 12 && (animState == 37 || animState == 36))
            {
              animState = animState == 37 ? 2 : 0;
              animFrame = 0;
              spawnParticle(9, 79, platform[1] - renderer.frameWidth(platform[4]) / 2, platform[2] - 4, 80, 0);
              spawnParticle(9, 79, platform[1] + renderer.frameWidth(platform[4]) / 2, platform[2] - 4, 80, 0);
            }
          }
        }
        else if (platformClearance(0, 8, index) > (level > 2 ? 16 : 8))
        {
          platform[2] += map[platform[6]][2] < platform[2] ? 8 : 8;
        }
        else
        {
          platform[3] = 2;
        }
        // Objects under the falling platform switch to state 8. The != 8 test keeps
        // activeEnemyCount from being lowered twice for the same object.
        for (short objectIndex = 0; objectIndex < objects.length; objectIndex++)
        {
          if (collides(1, objectIndex, left, top, width, height) == 1 && objects[objectIndex][7] != 8)
          {
            if (objects[objectIndex][7] == 2)
            {
              activeEnemyCount--;
            }
            objects[objectIndex][7] = 8;
            objects[objectIndex][12] = 0;
            objects[objectIndex][13] = 0;
            objects[objectIndex][8] = (short) objectAnimTable[objects[objectIndex][0]][objects[objectIndex][7]][0];
          }
        }
        break;
      case 2:
        if (playerMode == 0)
        {
          resetPlatform((short) 0, index);
        }
        break;
      default:
        break;
    }
    renderer.drawFrame((short) (platform[1] + 4), (short) (platform[2] + 8), platform[4], 2, 0);
  }
}
