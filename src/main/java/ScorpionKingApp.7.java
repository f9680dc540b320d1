import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ScorpionKingApp extends MIDlet implements Runnable {
    public int playerX;
    public int playerY;
    public static int scrollX;
    public static int scrollY;
    short actionState;
    /**
     * Holds 0 or 4. The value is passed to addSprite as the flip and turns the part offset sign to
     * -1.
     */
    private byte facing;
    byte level;
    static int animMode;
    static byte effectFlag;
    int healthPoints;
    public static int cursorX;
    private long frameStartTime;
    public static int boxWidth;
    public static int boxHeight;
    String[][] dialogLines;
    String message;
    private Thread gameThread2;
    static TileMapRenderer renderer;
    public ScorpionKingCanvas canvas;
    public byte[][] animTable;
    byte attackMode;
    public int score;
    public int blockFlag;
    byte enemyIndex;
    private int attackerIndex = -1;
    private int hitTimer = 0;
    public static byte attackType;
    static int energy = 100;
    private byte[][][] animTable2;
    public static byte difficulty = 0;
    private byte attackMode2 = 1;
    private int menuIndex;
    private int controlsOption;
    private int knockbackX;
    private int knockbackTimer;
    private int lastX;
    private int lastY;
    private int effectReleaseIndex;
    private int fallScore;
    public static byte levelNumber;
    private byte[] tileIndex;
    private byte[] elementData;
    private byte[][] enemyData;
    public static byte cursorState;
    public static byte alertCount;
    public static short cursorx2;
    private byte[][] frameParts;
    public short[][] objects;
    public short[][] markers;
    public short[][] enemies;

    /**
     * activeIds holds up to 6 enemy indexes, of which only the first activeCount are read.
     * activeIds2 holds up to 15 object indexes.
     */
    byte[] activeIds = new byte[6];
    int activeCount;
    byte[] activeIds2 = new byte[15];
    int activeCount2;
    String[] menuItems;

    private static int mapColumns;
    private static int mapRows;
    public static int score2 = 0;
    private static int fallCounter;
    static byte scene = 0;

    public static int gameState = 0;
    public static int extraLives = 0;
    private int heldIndex = -1;
    private int lastIndex = -1;
    private int activeTarget = -1;
    private int lastInputCode;
    private byte[] recordBytes;
    private final Random random = new Random(System.currentTimeMillis());
    private int jumpTimer = 0;
    /**
     * Integer.MAX_VALUE means updateNearestEnemy has not chosen an enemy yet.
     */
    private int bestTime = Integer.MAX_VALUE;
    static int arrowDirection = -1;
    static int[] highScores = {5000, 4000, 3000, 2000, 1000};
    private int animTimer;
    int insertIndex;
    private int lineCount;
    /**
     * Part tile numbers start at 1, so part tile 1 maps to tile 29.
     */
    short tileBase = 29;
    short frameOffset = 23;
    short extraTileBase = 62;
    int bonusState;

    /**
     * One game tick. It rebuilds the sprite list, updates entities, applies input for map mode
     * (attackMode 0) or play (attackMode 1), then waits for the frame.
     */
    private final void update() {
        try {
            this.lineCount = 0;
            renderer.clearSprites();
            this.frameStartTime = System.currentTimeMillis();
            // While attackMode is not 0, the view is shifted down by score, which ramps up to 40
            // while jump is held in state 2.
            renderer.moveView((short) this.playerX, (short) (this.playerY + (this.attackMode == 0 ? 0 : this.score)));

            updateSprites();
            findNearbyHazards();
            collectVisibleSprites();
            updateObjects();
            updateEnemies();

            if (this.level == 2) {
                updateEnemy(this.objects[1], 1);
            }
            // start falling when there is no floor under the player
            if ((this.attackMode == 1 || this.attackMode == 2) && snapToFloor() == 0
                    && (gameState == 4 || gameState == 1 || gameState == 3 || gameState == 0 || gameState == 2
                    || gameState == 13 || gameState == 14 || gameState == 15)) {
                // Falling resets score2 and levelNumber to 0 and shows actionState 4.
                gameState = 8;
                score2 = 0;
                levelNumber = 0;
                this.actionState = 4;
            }
            // damage the enemies hit by the player's attack
            if ((this.blockFlag & 1) == 0 && this.attackMode == 1) {
                if (attackMode2 == 1) {
                    byte id;
                    enemyIndex = 0;
                    while (enemyIndex < this.activeCount) {
                        id = this.activeIds[enemyIndex];
                        short[] enm = this.enemies[id];

                        // The enemy must be in contact and facing differently from the player,
                        // enm[12] must be positive, and its state must not be 4, 5, 7, 8 or 11.
                        // The states set below and the zeroed enm[12] keep the same enemy from
                        // being hit again on the next tick.
                        if ((gameState == 13 || gameState == 14 || gameState == 15 || gameState == 22 || gameState == 26
                                || gameState == 16 || gameState == 17 || gameState == 18)
                                && isBlockedAt(1, id) == 1
                                && enm[9] != facing
                                && enm[12] > 0
                                && enm[7] != 5
                                && enm[7] != 7
                                && enm[7] != 4
                                && enm[7] != 8
                                && enm[7] != 11) {
                            // Each hit takes 5 from enm[10]. Starting at 12 it goes 7, 2, -3, so
                            // the first two hits give state 7 and the third gives state 8.
                            enm[10] -= 5;
                            if (enm[10] <= 0) {
                                enm[7] = 8;
                            } else enm[7] = 7;
                            enm[12] = 0;
                            enm[13] = 0;
                            // Restarts the animation at the first frame of the new state for this
                            // enemy type, enm[0].
                            enm[8] = (short) animTable2[enm[0]][enm[7]][0];
                        }
                        enemyIndex++;
                    }
                }
            }
            // draw the player and the parts of the current frame
            if ((this.blockFlag & 1) == 0 && this.attackMode == 1) {
                // Maps facing to a horizontal sign. Facing 0 gives 1 and facing 4 gives 1 - 2 =
                // -1, so a part with x offset 20 lands 8 pixels right of the player, or 8 pixels
                // left when mirrored.
                int direction = 1 - (this.facing >> 1);
                renderer.addSprite((short) (this.playerX + scrollX), (short) (this.playerY + scrollY
                        + (this.attackMode == 0 ? 0 : 0)), this.actionState, 3, this.facing);

                if (this.attackMode2 == 1 && gameState != 11) {
                    // Parts of the current action start at elementData[actionState] and run while
                    // frameParts[part][0] still equals actionState. In mode 1 the layer test sits
                    // in the loop condition, so the first part with a layer above 2 ends the loop
                    // instead of being skipped.
                    for (int part = elementData[this.actionState];
                            part < frameParts.length && frameParts[part][2] <= 2 && frameParts[part][0] == this.actionState;
                            part++) {
                        renderer.addSprite((short) (this.playerX + scrollX + direction * (-12 + frameParts[part][3])),
                                (short) (this.playerY + scrollY - 10 + frameParts[part][4]), this.tileBase + frameParts[part][1] - 1,
                                4, this.facing);
                    }
                } else if (this.attackMode2 == 2) {
                    for (int part = elementData[this.actionState]; part < frameParts.length && frameParts[part][0] == this.actionState; part++) {
                        if (frameParts[part][2] > 2) {
                            renderer.addSprite((short) (this.playerX + scrollX + direction
                                    * (-12 + frameParts[part][3])), (short) (this.playerY + scrollY - 10
                                    + frameParts[part][4]), this.tileBase + frameParts[part][1] - 1, 4, this.facing);
                        }
                    }
                } else if (this.attackMode2 == 0) {
                    for (int part = elementData[this.actionState]; part < frameParts.length && frameParts[part][0] == this.actionState; part++) {
                        // Layer 5 parts have bit 4 of facing toggled whenever score2 is odd, so
                        // they flip every other tick.
                        if (frameParts[part][2] == 5) {
                            renderer.addSprite((short) (this.playerX + scrollX
                                    + direction * (-12 + frameParts[part][3])), (short) (this.playerY + scrollY - 10
                                    + frameParts[part][4]), this.tileBase + frameParts[part][1] - 1, 4, (byte) (
                                    this.facing ^ 4 * (score2 % 2)));
                        }
                    }
                }
                // During state 28, on score2 ticks 6 to 12, a 0xFFFF00 line joins the player (less
                // knockbackX and knockbackTimer) to lastX, lastY.
                if (gameState == 28 && score2 > 5 && score2 < 13) {
                    addLine(scrollX + this.playerX - renderer.viewX - knockbackX, this.playerY + scrollY - knockbackTimer - renderer.viewY,
                            this.lastX - renderer.viewX, this.lastY - renderer.viewY, 16776960);
                }
            }
            updateEnemies2();
            // Map mode. Here healthPoints is reused as a 0/1 contact flag, and the visible and
            // nearby lists are rebuilt before the contact tests below.
            if (this.level < 3 && this.attackMode == 0) {
                this.healthPoints = 0;
                collectVisibleSprites();
                findNearbyHazards();

                byte id;
                // Stops at the first enemy in contact. Enemies in state 8 or 9 are never tested.
                for (this.enemyIndex = 0;
                        this.enemyIndex < this.activeCount && this.healthPoints == 0; this.enemyIndex++) {
                    id = this.activeIds[this.enemyIndex];
                    if (this.enemies[id][7] != 8 && this.enemies[id][7] != 9) {
                        this.healthPoints = rectOverlaps((short) 1, (short) id, (short) (this.playerX + ScorpionKingApp.scrollX - 2),
                                (short) (this.playerY + ScorpionKingApp.scrollY - 2), (short) 2, (short) 2);
                    }
                    if (this.healthPoints == 1) {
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
                        slot < this.activeCount2 && this.healthPoints == 0; slot++) {
                    objectId = this.activeIds2[slot];
                    obj = this.objects[objectId];
                    switch (obj[0]) {
                        case 13:
                            // Object 13 is tested with its box shifted 4 pixels right and made 4
                            // taller, against a 4 by 4 box placed 4 pixels up and left of the
                            // player.
                            if (rectsIntersect((short) (this.playerX + scrollX - 4), (short) (this.playerY + ScorpionKingApp.scrollY - 4),
                                    (short) 4, (short) 4, (short) (obj[1] + 4), obj[2],
                                    (short) Math.abs(obj[4] - obj[1]), (short) (Math.abs(obj[5] - obj[2]) + 4)) == 1) {
                                this.healthPoints = 1;
                            }

                            if (this.level == 2 && this.healthPoints == 1 && this.attackMode == 0 && this.markers[0][3] == 0) {
                                this.markers[0][1] = (short) (this.playerX + ScorpionKingApp.scrollX);
                                this.markers[0][2] = (short) (this.playerY + ScorpionKingApp.scrollY);
                            }
                            break;
                        case 53:
                        case 57:
                            if (obj[3] == 0) {
                                this.healthPoints = rectOverlaps((short) 0, (short) objectId, (short) (this.playerX + ScorpionKingApp.scrollX - 2),
                                        (short) (this.playerY + ScorpionKingApp.scrollY - 2), (short) 2,
                                        (short) 2);
                            }
                            if (obj[0] == 53 && this.healthPoints == 1) {
                                if (this.level == 0 && this.attackMode == 0 && obj[6] >= 0) {
                                    this.markers[0][1] = (short) (this.playerX + ScorpionKingApp.scrollX);
                                    this.markers[0][2] = (short) (this.playerY + ScorpionKingApp.scrollY);
                                    this.markers[0][3] = 0;
                                    // Setting obj[6] to -1 makes this object record the marker
                                    // only once.
                                    obj[6] = -1;
                                }
                            } else if (obj[0] == 57 && this.healthPoints == 1 && this.level == 1 && this.attackMode == 0 && this.markers[0][3] == 0) {
                                this.markers[0][1] = (short) (this.playerX + ScorpionKingApp.scrollX);
                                this.markers[0][2] = (short) (this.playerY + ScorpionKingApp.scrollY);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // move over the map, or drift in a loop when idle
                if (isJumpPressed()) {
                    if (this.playerY + 128 < (mapRows << 3) + 32) {
                        this.playerY += 4;
                    }
                } else if (isLeftPressed()) {
                    if (this.playerY > 0) {
                        this.playerY -= 4;
                    }
                } else if (isUpPressed()) {
                    if (this.playerX > 0) {
                        this.playerX -= 4;
                    }
                } else if (isFirePressed()) {
                    // playerX stops growing once playerX + 120 reaches mapColumns * 8.
                    if (this.playerX + 120 < mapColumns << 3) {
                        this.playerX += 4;
                    }
                } else if (isSelectPressed()) {
                    gameState = 19;
                    score2 = 0;
                } else if (this.healthPoints == 0 && !isLeftPressed() && !isJumpPressed() && !isUpPressed() && !isFirePressed() && this.playerX > 0) {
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
                // While alertCount is positive, cursorx2 climbs by 4 per tick. From 0 it reaches
                // 404 after 101 ticks, and the screen switch happens on the tick after that.
                if (alertCount > 0) {
                    if (cursorx2 <= 400) {
                        cursorx2 += 4;
                    } else {
                        this.canvas.screenState = 2;
                        difficulty = 22;
                        scene = 0;
                    }
                } else if (alertCount == 0 && cursorx2 > 0) {
                    cursorx2 -= 4;
                    // bonusState 1 becomes -1 only while cursorx2 is winding back toward 0.
                    if (alertCount == 0 && this.bonusState == 1) {
                        this.bonusState = -1;
                    }
                }
                // level finished: reset the state and save
                if (cursorState == this.enemies.length) {
                    if (cursorx2 >= 0) {
                        cursorx2 = -4;
                    } else if (cursorx2 < -15) {
                        this.lastIndex = -1;
                        this.heldIndex = -1;
                        this.activeTarget = -1;
                        this.attackMode2 = 1;
                        this.blockFlag = 0;
                        gameState = 0;
                        score2 = 0;
                        this.playerX = this.objects[0][4];
                        this.playerY = this.objects[0][5];
                        ScorpionKingApp.scrollY = 64;
                        // Only the last enemy changes: its x is negated, its state is set to 3 and
                        // attackerIndex points at it. With no enemies, nothing changes.
                        for (int n = 0; n < this.enemies.length; n++) {
                            if (n >= this.enemies.length - 1) {
                                this.enemies[n][1] = (short) -this.enemies[n][1];
                                this.enemies[n][7] = 3;
                                this.attackerIndex = this.enemies.length - 1;
                            }
                        }

                        this.canvas.screenState = 5;
                        if (this.level > 1) {
                            this.menuItems = buildResultLines();
                        }
                        if (this.dialogLines[1].length > 1) {
                            animMode = 5;
                        } else {
                            animMode = 6;
                        }
                        cursorx2 = 0;
                        saveSavepoint();
                        clearActiveEffects();
                        this.canvas.clearKeys();

                    } else {
                        cursorx2--;
                    }
                }
                renderer.addSprite((short) (renderer.viewX + 116 + 8), (short) (renderer.viewY + 17), 7, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 114 + 8), (short) (renderer.viewY + 36), 8, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 106 + 10), (short) (renderer.viewY + 55), 9, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 103 + 16), (short) (renderer.viewY + 74), 10, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 98 + 20), (short) (renderer.viewY + 93), 11, 5, 0);
                renderer.addSprite((short) (renderer.viewX + 96 + 12), (short) (renderer.viewY + 112), 12, 5, 0);

                renderer.addSprite((short) (this.playerX + ScorpionKingApp.scrollX), (short) (this.playerY + ScorpionKingApp.scrollY),
                        72 - this.healthPoints, 2, 0);
                if (effectFlag == 0) {
                    renderer.addSprite((short) (renderer.viewX + 98 + renderer.getTileWidth((short) 0) / 2),
                            (short) (renderer.viewY + 51 + renderer.getTileHeight((short) 0) / 2), 0, 5, 0);
                }
                // One effect per press: keys 8 and 13 are cleared and score2 leaves 0, so the next
                // tick fails this test.
                if (gameState == 19 && isSelectPressed() && effectFlag == 0
                        && score2 == 0) {
                    this.canvas.keyStates[8] = false;
                    this.canvas.keyStates[13] = false;
                    addEffect(1, 0, this.playerX, this.playerY, 0, 0);
                    score2++;
                }
            }
            if (this.attackMode == 1) {
                if (isUpPressed() && facing == 4 && gameState != 38 && (gameState == 0 || gameState == 2)) {
                    gameState = (gameState == 0) ? 1 : 3;
                } else if (animMode == 0 && isUpPressed() && this.facing == 0 && gameState != 38 && (gameState == 0 || gameState == 2)) {
                    // Turning only flips facing. The move itself begins on a later tick, once up
                    // is pressed while facing is 4.
                    this.canvas.keyStates[2] = false;
                    this.facing = 4;
                }
                if (isFirePressed() && this.facing == 0 && gameState != 38 && (gameState == 0 || gameState == 2)) {
                    gameState = (gameState == 0) ? 1 : 3;
                } else if (animMode == 0 && isFirePressed() && gameState != 38
                        && this.facing == 4 && (gameState == 0 || gameState == 2)) {
                    this.canvas.keyStates[5] = false;
                    this.facing = 0;
                }
                if (isUpPressed() && this.facing == 4 && gameState == 10) {
                    gameState = 11;
                } else if (isUpPressed() && this.facing == 0 && gameState == 10) {
                    gameState = 27;
                    this.facing = 4;
                } else if (isUpPressed() && this.facing == 0 && gameState == 20) {
                    gameState = 21;
                    score2 = 0;
                } else if (isUpPressed() && score2 > 0 && this.facing == 4 && gameState == 20) {
                    gameState = 32;
                    score2 = 0;
                } else if (isUpPressed() && this.facing == 0 && gameState == 23) {
                    this.facing = 4;
                } else if (isUpPressed() && this.facing == 4 && gameState == 23) {
                    gameState = 24;
                    score2 = 0;
                } else if (isUpPressed() && gameState == 30) {
                    gameState = 31;
                    score2 = 0;
                    this.insertIndex = 4;
                } else if (this.insertIndex == 4 && this.facing == 0 && gameState == 31 && score2 == 1) {
                    gameState = 21;
                    this.insertIndex = 1;
                    score2 = 0;
                } else if (isUpPressed() && this.facing == 4 && gameState == 31 && score2 == 1) {
                    gameState = 32;
                    score2 = 0;
                }

                if (isFirePressed() && this.facing == 0 && gameState == 10) {
                    gameState = 11;
                } else if (isFirePressed() && this.facing == 4 && gameState == 10) {
                    gameState = 27;
                    this.facing = 0;
                } else if (isFirePressed() && this.facing == 4 && gameState == 20) {
                    gameState = 21;
                    score2 = 0;
                } else if (isFirePressed() && this.facing == 4 && gameState == 23) {
                    this.facing = 0;
                } else if (isFirePressed() && score2 > 0 && this.facing == 0 && (gameState == 20 || gameState == 21)) {
                    gameState = 32;
                    score2 = 0;
                } else if (isFirePressed() && this.facing == 0 && gameState == 23) {
                    gameState = 24;
                    score2 = 0;
                } else if (isFirePressed() && gameState == 30) {
                    gameState = 31;
                    score2 = 0;
                    this.insertIndex = 3;
                } else if (this.insertIndex == 3 && this.facing == 4 && gameState == 31 && score2 == 1) {
                    gameState = 21;
                    this.insertIndex = 1;
                    score2 = 0;
                } else if (isFirePressed() && this.facing == 0 && gameState == 31 && score2 == 1) {
                    gameState = 32;
                    score2 = 0;
                }
                if (isJumpPressed() && gameState == 10) {
                    gameState = 8;
                    levelNumber = 0;
                } else if (isJumpPressed() && gameState == 0) {
                    gameState = 2;
                } else if (isJumpPressed() && gameState == 20) {
                    gameState = 21;
                    score2 = 0;
                } else if (isJumpPressed() && gameState == 30) {
                    gameState = 31;
                    score2 = 0;
                }

                // score rises by 4 per tick, from 0 to 40 in ten ticks, while jump is held in
                // state 2. It falls back by 4 per tick once jump is released.
                if (isJumpPressed() && gameState == 2) {
                    if (this.score < 40) {
                        this.score += 4;
                    }
                } else if (!isJumpPressed() && this.score > 0) {
                    this.score -= 4;
                }

                // Left in state 2 returns to state 0 only when isGroundAhead reports 0.
                if (isGroundAhead() == 0 && isLeftPressed() && gameState == 2) {
                    gameState = 0;
                } else if (isLeftPressed() && gameState == 20) {
                    gameState = 21;
                    score2 = 0;
                } else if (isLeftPressed() && gameState == 30) {
                    gameState = 31;
                    score2 = 0;
                } else if (isLeftPressed() && gameState == 0) {
                    gameState = 7;
                    score2 = 0;
                } else if (isSelectPressed()) {
                    if ((gameState == 0 || gameState == 2) && this.attackMode2 == 1) {
                        // pick a random attack
                        if (gameState == 0) {
                            // Masking off the sign bit keeps the remainder non-negative. A
                            // standing attack picks state 13, 14 or 15, and one from state 2 picks
                            // 16 or 17.
                            gameState = (byte) (13 + (this.random.nextInt() & 0x7FFFFFFF) % 3);
                        } else if (gameState == 2) {
                            gameState = (byte) (16 + (this.random.nextInt() & 0x7FFFFFFF) % 2);
                        }
                        score2 = 0;
                    } else if ((gameState == 0 || gameState == 2) && this.attackMode2 == 2) {
                        gameState = gameState == 0 ? 19 : 25;
                        score2 = 0;
                    } else if ((gameState == 19) || gameState == 25) {
                        // attackType grows by 4 per tick while select is held in state 19 or 25.
                        // Starting from 0 it stops at 20.
                        if (ScorpionKingApp.attackType < 20) {
                            ScorpionKingApp.attackType += 4;
                        }
                    } else if (gameState == 20) {
                        gameState = 30;
                        score2 = 0;
                    } else if (gameState == 23) {
                        gameState = 26;
                        score2 = 0;
                    } else if (gameState == 10) {
                        gameState = 18;
                        score2 = 0;
                    } else if (gameState == 30 && score2 == 1) {
                        gameState = 22;
                        score2 = 0;
                    }

                }

                if (isAttackPressed() && (gameState == 0 || gameState == 2)) {
                    // extraLives keeps the state, 0 or 2, that state 28 was entered from.
                    extraLives = gameState;
                    gameState = 28;
                    score2 = 0;
                }
                if (this.attackMode != 0 && isDownPressed() && (gameState == 0 || gameState == 2 || gameState == 4)) {
                    // Clearing key 3 makes one press cycle attackMode2 through 1, 2, 1.
                    this.canvas.keyStates[3] = false;
                    this.attackMode2++;
                    if (this.attackMode2 > 2) {
                        this.attackMode2 = 1;
                    }
                }
                // In state 0 this key sets facing 4 and enters state 7. In state 6, during score2
                // 0 to 6 and while facing 4, it flips facing to 0 and enters state 9.
                if (isPausePressed()) {
                    this.canvas.keyStates[4] = false;
                    if (gameState == 0) {
                        this.facing = 4;
                        gameState = 7;

                    } else if (this.facing == 4 && gameState == 6 && score2 >= 0 && score2 <= 6) {
                        gameState = 9;
                        this.facing = (this.facing == 0) ? (byte) 4 : (byte) 0;

                        score2 = 0;
                    }
                }
                if (isRightPressed()) {
                    this.canvas.keyStates[7] = false;
                    if (gameState == 0) {
                        this.facing = 0;
                        gameState = 7;

                    } else if (this.facing == 0 && gameState == 6 && score2 >= 0 && score2 <= 6) {
                        gameState = 9;
                        this.facing = (this.facing == 0) ? (byte) 4 : (byte) 0;
                        score2 = 0;
                    }
                }
                updatePlayerState();
                // A nonzero blockFlag advances once per tick from 1 to 5, and the tick after 5
                // resets it to 0. Any value outside 1..4, including a negative one, resets at
                // once.
                if (this.blockFlag > 0 && this.blockFlag <= 4) {
                    this.blockFlag++;
                } else {
                    this.blockFlag = 0;
                }
            }
            // keep the message on screen for a while, then clear it
            if (this.healthPoints == 1) {
                if (cursorX <= 20 && this.message != null) {
                    cursorX += 4;
                } else {
                    this.healthPoints = 0;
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
				// dx and dy are player minus enemy, so a negative dx means the enemy lies to the
				// right of the player.
				int dy = playerY + scrollY - enemies[index][2];
				int distanceSq = dx * dx + dy * dy;

				// Take the enemy if it is in state 2 or at least as close as the current best
				if (enemies[index][7] == 2 || distanceSq <= bestTime) {
					hitTimer = dx;
					jumpTimer = dy;
					bestTime = distanceSq;
				}
			}
		}

		// Determine the direction of the nearest enemy
		if (bestTime >= 0 && bestTime < Integer.MAX_VALUE) {
			// Sum and difference split the plane along the diagonals. dx = -30, dy = 10 gives sum
			// -20 and difference -40, so direction 0: the enemy is mainly to the right. Direction
			// 1 is mainly below, 2 mainly left and 3 mainly above.
			int sum = hitTimer + jumpTimer;
			int difference = hitTimer - jumpTimer;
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
		// Draw an arrow indicating the direction of the nearest enemy
		if (Math.abs(hitTimer) > boxWidth << 2 || Math.abs(jumpTimer) > boxHeight << 2) {
			int offsetX = 0;
			int offsetY = 0;
			int frame = 92;
			int flip = 0;
			if (arrowDirection == 0) {
				offsetY = boxHeight;
				// (progress & 1) << 1 moves the arrow 2 pixels on odd ticks. Right-hand arrows sit
				// at 5 box widths, left-hand ones at 3 box widths with flip 4.
				offsetX = (boxWidth << 2) + boxWidth + ((canvas.progress & 1) << 1);
			} else if (arrowDirection == 2) {
				offsetY = boxHeight;
				offsetX = (boxWidth << 2) - boxWidth + ((canvas.progress & 1) << 1);
				flip = 4;
			} else if (arrowDirection == 1) {
				offsetX = boxWidth << 2;
				offsetY = boxHeight + ((canvas.progress & 1) << 1);
				frame++;
			} else if (arrowDirection == 3) {
				offsetX = boxWidth << 2;
				offsetY = boxHeight + ((canvas.progress & 1) << 1);
				frame += 2;
			}
			renderer.addSprite((short) (renderer.viewX + offsetX), (short) (renderer.viewY + offsetY), frame, 2, (byte) flip);
		}
		// Reset so that the next call starts a fresh search.
		bestTime = Integer.MAX_VALUE;
	}

    //////////////////////////////////////////////////////////////
    // The drawHealthBar method is used to draw the health bar on the screen
    final void drawHealthBar(Graphics graphics) {
		graphics.setColor(16711680);
		// Full energy of 100 fills 25 pixels, the width of the outline. Each pixel of fill stands
		// for 4 points of energy.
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
		// The view set above ignores score, unlike the one set in update.
		findNearbyHazards();
		updateObjects();
		findVisibleSprites();
		updateSprites();
		// Draw the enemies
		if (animMode == 3 || animMode == 4) {
			// The body tile is enemies[][8] + tileBase + frameOffset, which is 52 + frame with the
			// defaults. Parts use the same mirroring as the player.
			for (int enemy = 0; enemy < enemies.length; enemy++) {
				// Draw the enemy sprite
				renderer.addSprite((short) (enemies[enemy][1] + Math.abs(enemies[enemy][3])), (short) (enemies[enemy][2] + enemies[enemy][4] + 2), enemies[enemy][8] + tileBase + frameOffset, 1, (byte) enemies[enemy][9]);
				int frame = enemies[enemy][8];
				if (level != 5) {
					frame = enemies[enemy][8] + 11;
				}
				// Outside level 5, enemy frames are offset by 11 before indexing. tileIndex wraps
				// at 21 entries and gives the first part row for that frame.
				int partIndex = tileIndex[frame % 21];
				int direction = 1 - (enemies[enemy][9] >> 1);
				// Enemies of type 2, 5, 6 or 7 draw the parts that follow the frame's first entry
				if (enemies[enemy][0] == 5 || enemies[enemy][0] == 2 || enemies[enemy][0] == 6 || enemies[enemy][0] == 7) {
					for (; enemyData[partIndex][2] <= 2 && enemyData[partIndex][0] == frame; partIndex++) {
						renderer.addSprite((short) (enemies[enemy][1] + Math.abs(enemies[enemy][3]) + direction * (-12 + enemyData[partIndex][3])), (short) (enemies[enemy][2] + enemies[enemy][4] - 8 + enemyData[partIndex][4]), tileBase + enemyData[partIndex][1] - 1, 4, (byte) enemies[enemy][9]);
					}
				} else {
					// Other enemies draw the parts of layer 3 and above
					for (int part = partIndex + 1; part < enemyData.length && enemyData[part][0] == frame; part++) {
						if (enemyData[part][2] >= 3) {
							renderer.addSprite((short) (enemies[enemy][1] + Math.abs(enemies[enemy][3]) + direction * (-12 + enemyData[part][3])), (short) (enemies[enemy][2] + enemies[enemy][4] - 8 + enemyData[part][4]), tileBase + enemyData[part][1] - 1, 4, (byte) enemies[enemy][9]);
						}
					}
				}
			}
		}
		if (level == 2) {
			updateEnemy(objects[1], 1);
		}
		if (attackMode > 0) {
			int direction = 1 - (facing >> 1);
			// Draw the player sprite
			renderer.addSprite((short) (playerX + scrollX), (short) (playerY + scrollY + (attackMode == 0 ? 0 : 0)), actionState, 3, facing);
			// Here state 12 also hides the parts, and mode 0 draws every part of the frame, where
			// update draws only layer 5.
			if (attackMode2 == 1 && gameState != 11 && gameState != 12) {
				for (int part = elementData[actionState]; part < frameParts.length && frameParts[part][2] <= 2 && frameParts[part][0] == actionState; part++) {
					renderer.addSprite((short) (playerX + scrollX + direction * (-12 + frameParts[part][3])), (short) (playerY + scrollY - 10 + frameParts[part][4]), tileBase + frameParts[part][1] - 1, 4, facing);
				}
			} else if (attackMode2 == 2) {
				for (int part = elementData[actionState]; part < frameParts.length && frameParts[part][0] == actionState; part++) {
					if (frameParts[part][2] > 2) {
						renderer.addSprite((short) (playerX + scrollX + direction * (-12 + frameParts[part][3])), (short) (playerY + scrollY - 10 + frameParts[part][4]), tileBase + frameParts[part][1] - 1, 4, facing);
					}
				}
			} else if (attackMode2 == 0) {
				for (int part = elementData[actionState]; part < frameParts.length && frameParts[part][0] == actionState; part++) {
					renderer.addSprite((short) (playerX + scrollX + direction * (-12 + frameParts[part][3])), (short) (playerY + scrollY - 10 + frameParts[part][4]), tileBase + frameParts[part][1] - 1, 4, facing);
				}
			}
		} else if (attackMode == 0) {
			renderer.addSprite((short) (renderer.viewX + 116 + 8), (short) (renderer.viewY + 17), 7, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 114 + 8), (short) (renderer.viewY + 36), 8, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 106 + 10), (short) (renderer.viewY + 55), 9, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 103 + 16), (short) (renderer.viewY + 74), 10, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 98 + 20), (short) (renderer.viewY + 93), 11, 5, 0);
			renderer.addSprite((short) (renderer.viewX + 96 + 12), (short) (renderer.viewY + 112), 12, 5, 0);
			// Draw the player sprite
			renderer.addSprite((short) (playerX + scrollX), (short) (playerY + scrollY), 72 - healthPoints, 2, 0);
			if (effectFlag == 0) {
				renderer.addSprite((short) (renderer.viewX + 98 + renderer.getTileWidth((short) 0) / 2), (short) (renderer.viewY + 51 + renderer.getTileHeight((short) 0) / 2), 0, 5, 0);
			}
		}
		// Paint the triggers
		paintTriggers(graphics);
	}
}
