import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class ScorpionKingApp extends MIDlet implements Runnable {
    public int playerX;
    public int playerY;
    public static int scrollX;
    public static int scrollY;
    private byte facing;
    byte level;
    static int animMode;
    /**
     * -1 means no enemy is remembered.
     */
    private int lastIndex = -1;
    public static int score2 = 0;
    private static int fallCounter;
    static TileMapRenderer renderer;
    public ScorpionKingCanvas canvas;
    private byte[] tileCounts;
    private byte[][] enemyData;
    public short[][] objects;
    public short[][] counters;
    public short[][] enemies;
    /**
     * Holds up to 6 indices into enemies; only the first activeCount entries are used.
     */
    byte[] activeIds = new byte[6];
    int activeCount;
    String[] menuItems;
    public static int gameState = 0;
    private final Random random = new Random(System.currentTimeMillis());
    public int score;
    public int blockFlag;
    static int energy = 100;
    private byte attackMode2 = 1;
    byte enemyIndex;
    byte animFrame;
    public static byte alertCount;
    public static byte cursorState;
    /**
     * -1 means no enemy holds the attacker slot.
     */
    private int attackerIndex = -1;
    private int actionCount;
    private byte[][][] animTable2;
    String[] messages;
    /**
     * tileBase + frameOffset = 52 is added to an enemy frame to get its body tile, so frame 3
     * draws tile 55.
     */
    short tileBase = 29;
    short frameOffset = 23;

    /**
     * Draws the active enemies and advances the behaviour state of each one.
     * Enemy rows: [0] type, [1]/[2] position, [3]/[4] offsets, [7] state,
     * [8] frame, [9] facing, [12] animation step, [13] timer.
     */
    private final void updateEnemies() {
        short targetX = (short) (scrollX + playerX - 11);
        short targetY = (short) (scrollY + playerY - 12 + (gameState != 2 && gameState != 3 ? 0 : 8));
        // In game states 2 and 3 the box top moves down 8 and its height drops from 32 to 24, so
        // the bottom edge stays at targetY + 20 in both cases. For example, with playerY + scrollY
        // = 100 the box spans 88..120 normally and 96..120 in those states.
        short targetHeight = (short) (gameState != 2 && gameState != 3 ? 32 : 24);
        try {
            enemyIndex = 0;
            while (enemyIndex < activeCount) {
                byte id = activeIds[enemyIndex];
                short[] enemy;
                short enemyX = (short) ((enemy = enemies[id])[1] + Math.abs(enemy[3]) - 12);
                short enemyY = (short) (enemy[2] + enemy[4] - 16);
                int dx = targetX - enemyX;
                int dy = targetY - enemyY;
                // Dying enemies blink
                if ((enemy[13] & 1) == 0 && (enemy[7] == 8 || enemy[7] == 7) || enemy[7] != 8 && enemy[7] != 7) {
                    renderer.addSprite((short) (enemy[1] + Math.abs(enemy[3])), (short) (enemy[2] + enemy[4] + 2),
                            enemy[8] + tileBase + frameOffset, 1, (byte) enemy[9]);
                    int frame = enemy[8];
                    if (level != 5) {
                        frame = enemy[8] + 11;
                    }
                    // tileCounts gives the first enemyData row for a frame, and % 21 keeps the
                    // index within 0..20. For example, outside level 5, [8]=12 becomes frame 23
                    // and reads tileCounts[2].
                    int part = tileCounts[frame % 21];
                    // Facing [9] holds 0 or 4, so this gives 1 for 0 and -1 for 4. Part offsets
                    // are multiplied by it to mirror them around the enemy's x.
                    int direction = 1 - (enemy[9] >> 1);
                    // Overlay the parts that belong to the current frame
                    if (enemy[0] != 5 && enemy[0] != 2 && enemy[0] != 6 && enemy[0] != 7) {
                        // Rows of enemyData must be grouped by frame number, with tileCounts
                        // pointing at each group's first row. The loop stops at the end of the
                        // table or at the first row of another frame.
                        for (; part < enemyData.length && enemyData[part][0] == frame; part++) {
                            if (enemyData[part][2] >= 3) {
                                renderer.addSprite((short) (enemy[1] + Math.abs(enemy[3]) + direction * (-12 + enemyData[part][3])),
                                        (short) (enemy[2] + enemy[4] - 8 + enemyData[part][4]), tileBase + enemyData[part][1] - 1, 4,
                                        (byte) enemy[9]);
                            }
                        }
                    } else {
                        for (; enemyData[part][2] <= 2 && enemyData[part][0] == frame; part++) {
                            renderer.addSprite((short) (enemy[1] + Math.abs(enemy[3]) + direction * (-12 + enemyData[part][3])),
                                    (short) (enemy[2] + enemy[4] - 8 + enemyData[part][4]), tileBase + enemyData[part][1] - 1, 4,
                                    (byte) enemy[9]);
                        }
                    }
                }
                // Remembers one enemy that is in a 38-wide box starting 8 px left of the target,
                // faces the other way from the player, and is not in state 8 or 9. Later enemies
                // in the same pass overwrite it. It is cleared only when that same enemy no longer
                // qualifies.
                if (intersectsRegion(1, id, targetX - 8, targetY, 38, targetHeight) == 1 && (facing ^ enemy[9]) != 0
                        && enemy[7] != 8 && enemy[7] != 9) {
                    lastIndex = id;
                } else if (lastIndex == id) {
                    lastIndex = -1;
                }
                switch (enemy[7]) {
                    case 0:
                        enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                        switch (enemy[0]) {
                            case 2:
                            case 3:
                                switch (enemy[11]) {
                                    case -3:
                                        if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                            enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                            // The idle animation advances one step with a 1 in 16
                                            // chance per frame. With [11] of -3 or -1 the enemy
                                            // never leaves idle.
                                            if ((random.nextInt() & 0xf) == 0) {
                                                enemy[12]++;
                                            }
                                            break;
                                        }
                                        enemy[12] = 0;
                                        break;
                                    case -1:
                                        if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                            enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                            if ((random.nextInt() & 0xf) == 0) {
                                                enemy[12]++;
                                            }
                                            break;
                                        }
                                        enemy[12] = 0;
                                        break;
                                    default:
                                        if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                            enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                            if ((random.nextInt() & 0xf) == 0) {
                                                enemy[12]++;
                                            }
                                        } else {
                                            enemy[12] = 0;
                                        }
                                        // Only the default [11] case can leave idle, switching to
                                        // patrol state 1 with a 1 in 16 chance per frame.
                                        if ((random.nextInt() & 0xf) == 0) {
                                            enemy[7] = 1;
                                            enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                        }
                                        break;
                                }
                                break;
                            case 4:
                            case 5:
                            case 7:
                                if (intersectsRegion(1, id, targetX - 40, targetY, 102, targetHeight) == 1) {
                                    enemy[1] = enemy[1];
                                    enemy[13] = 0;
                                    enemy[7] = 3;
                                    enemy[9] = (short) (facing ^ 4);
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                }
                                break;
                            case 6:
                                enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (enemy[0]) {
                            case 2:
                            case 3:
                                // Types 2 and 3 grow the offset by 1 per frame while it is
                                // non-zero and below the limit [5]. At the limit, or at 0, they go
                                // idle with a 1 in 8 chance or otherwise turn around.
                                if (Math.abs(enemy[3]) < enemy[5] && Math.abs(enemy[3]) != 0) {
                                    enemy[3]++;
                                } else if ((random.nextInt() & 7) == 0) {
                                    enemy[7] = 0;
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                } else {
                                    enemy[9] = enemy[9] == 0 ? (short) 4 : (short) 0;
                                    enemy[3] = (short) -enemy[3];
                                    enemy[3] += 4;
                                }
                                if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                } else {
                                    enemy[12] = 0;
                                }
                                // Facing is finally taken from the sign of [3]: non-negative faces
                                // 0, negative faces 4. This overrides the flip done a few lines
                                // above.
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
                                if (intersectsRegion(1, id, targetX - 40, targetY, 102, targetHeight) == 1) {
                                    enemy[1] = enemy[1];
                                    enemy[13] = 0;
                                    enemy[7] = 3;
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                    break;
                                }
                                // Types 4 to 7 walk 2 px per frame in their facing direction while
                                // no wall is ahead and there is ground below. Otherwise they draw
                                // 0..99, go idle on 0 (1 in 100) and turn around on anything else.
                                if (isEnemyWallAhead(id, 1) != 1 && isEnemyBlockedBelow(id) != 0) {
                                    enemy[1] += 2 * (1 - (enemy[9] >> 1));
                                } else {
                                    // Masking with 0x7fffffff clears the sign bit, so % 100 gives
                                    // 0..99 and never a negative value.
                                    enemy[13] = (short) ((random.nextInt() & 0x7fffffff) % 100);
                                    if (enemy[13] == 0) {
                                        enemy[7] = 0;
                                        enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                    } else {
                                        enemy[9] = enemy[9] == 0 ? (short) 4 : (short) 0;
                                    }
                                }
                                if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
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
                                if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                } else {
                                    enemy[12] = 0;
                                    // On level 0, counters[1][3] == -1 marks the counter as
                                    // unplaced. It is moved to the player's world position once,
                                    // and [3] is set to 0 so this does not repeat.
                                    if (level == 0 && counters[1][3] == -1) {
                                        counters[1][1] = (short) (playerX + scrollX);
                                        counters[1][2] = (short) (playerY + scrollY);
                                        counters[1][3] = 0;
                                    }
                                }
                                // [14] indexes a partner enemy. The partner is switched to state 2
                                // unless it is already in state 2, 8 or 9, and alertCount counts
                                // each such switch.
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
                                enemy[7] = 3;
                                enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                // -25 + 13 is -12, so this threshold is one pixel left of targetX
                                // (player world x - 11).
                                if (enemy[1] < -25 + scrollX + playerX + 13) {
                                    enemy[9] = 0;
                                    enemy[3] = 0;
                                } else {
                                    enemy[9] = 4;
                                    enemy[3] = (short) -enemy[5];
                                }
                                // Moving [1] back by |[3]| while setting [3] to 0 or -[5] keeps
                                // [1] + |[3]|, the drawn x, unchanged. For example, [1]=100 and
                                // [3]=0 become [1]=100-[5] and [3]=-[5], and the sum is still 100.
                                enemy[1] -= Math.abs(enemy[3]);
                                break;
                            case 5:
                            case 6:
                            case 7:
                                // The type 6 attack variant comes from (nextInt() & 5) % 3 * 5.
                                // The masked value is one of 0, 1, 4 or 5, so [14] becomes 0, 5, 5
                                // or 10 and the start step [12] = [14]/5 becomes 0, 1, 1 or 2.
                                if (blockFlag == 0 && intersectsRegion(1, id, targetX - 40, targetY, 102, targetHeight) == 1) {
                                    if (enemy[12] >= enemy[11]) {
                                        attackerIndex = id;
                                        enemy[7] = 4;
                                        enemy[13] = 0;
                                        enemy[12] = 0;
                                        if (enemy[0] == 6) {
                                            enemy[14] = (short) ((random.nextInt() & 5) % 3 * 5);
                                            enemy[12] = (short) (enemy[14] / 5);
                                        }
                                    } else {
                                        // Folds the offset into the position, so the drawn x [1] +
                                        // |[3]| stays the same while [3] returns to 0. The same
                                        // fold appears wherever [1] += |[3]| is followed by
                                        // clearing [3].
                                        enemy[1] += Math.abs(enemy[3]);
                                        enemy[3] = 0;
                                        enemy[7] = 3;
                                        enemy[12] = 0;
                                    }
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                    break;
                                }
                                enemy[7] = 3;
                                enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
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
                                    // The attack box is reach px left of the target and 22 +
                                    // 2*reach wide: 82 px for type 4 and 42 px for the others.
                                    short reach = (short) (enemy[0] == 4 ? 30 : 10);
                                    if (enemy[0] == 6 && intersectsRegion(1, id, targetX - 24, targetY, 70, targetHeight) == 1
                                            && (random.nextInt() & 5) % 3 == 3
                                            && (gameState != 8 || gameState != 9)
                                            && (gameState == 13 || gameState == 14 || gameState == 16 || gameState == 19
                                                    || gameState == 25)) {
                                        enemy[7] = 5;
                                        enemy[12] = 0;
                                    } else if (intersectsRegion(1, id, targetX - reach, targetY, 22 + reach * 2, targetHeight) == 1) {
                                        // attackerIndex lets only one enemy attack at a time. A
                                        // type 4 holder is pushed back to state 6 and replaced.
                                        // Any other holder that overlaps a 32x32 box at this enemy
                                        // makes this enemy retreat instead.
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
                                                if (enemy[0] == 6) {
                                                    // (nextInt() & 5) % 2 is 0 or 1. This sets start
                                                    // step 0 or 3 and attack length [14] of 3 or 6,
                                                    // which state 4 compares against [12].
                                                    enemy[14] = (short) ((random.nextInt() & 5) % 2);
                                                    enemy[12] = (short) (enemy[14] * 3);
                                                    enemy[14] = (short) (enemy[14] == 0 ? 3 : 6);
                                                }
                                            }
                                            enemy[12] = 0;
                                            enemy[13] = 0;
                                        }
                                        // [13] counts frames spent in range. An attack starts once
                                        // it reaches [11], and [13] is reset to 0 and then
                                        // incremented here, so it restarts at 1.
                                        enemy[13]++;
                                        enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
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
                                    // Every pass through state 3 ends facing the player, whatever
                                    // branch ran above.
                                    enemy[9] = (short) (enemyX < targetX ? 0 : 4);
                                    if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                        enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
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
                                // nextInt() & 5 yields only 0, 1, 4 or 5.
                                enemy[13] = (short) (random.nextInt() & 5);
                                if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                    // Type 4 spawns its effect once, on the last step of the
                                    // attack animation, 16 px in front of its facing side and 2 px
                                    // above its feet.
                                    if (enemy[12] == animTable2[enemy[0]][enemy[7]].length - 1) {
                                        addEffect(1, enemy[9], enemy[1] + Math.abs(enemy[3]) + (1 - (enemy[9] >> 1)) * 16,
                                                enemy[2] + enemy[4] - 2, 10, 0);
                                    }
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                // After an attack the enemy backs off only if the player is within
                                // 30 px and nothing blocks it from behind. Otherwise it folds its
                                // offset and approaches again. Either way it gives up the attacker
                                // slot.
                                if (Math.abs(dx) <= 30 && isEnemyWallAhead(id, -1) == 0) {
                                    enemy[12] = 0;
                                    enemy[7] = 6;
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[13] = 0;
                                } else {
                                    enemy[1] += Math.abs(enemy[3]);
                                    enemy[3] = 0;
                                    enemy[13] = 0;
                                    enemy[7] = 3;
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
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
                                // the obstacle test. This requires blockFlag to be 0 and the game
                                // state not to be 4 or 5.
                                if (blockFlag == 0 && hitsObstacle(id) == 1 && gameState != 4 && gameState != 5) {
                                    takeDamage(10, true);
                                }
                                if (enemy[12] < 4) {
                                    if (enemy[0] != 5 && enemy[0] != 7) {
                                        if (enemy[0] == 6) {
                                            Math.abs(random.nextInt());
                                            enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                            break;
                                        }
                                        enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                        enemy[12]++;
                                        break;
                                    }
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                if (isEnemyWallAhead(id, 1) == 0 && enemy[13] <= 1 && enemy[0] == 6) {
                                    attackerIndex = -1;
                                    enemy[12] = 0;
                                    enemy[7] = 6;
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[13] = 0;
                                    break;
                                }
                                enemy[1] += Math.abs(enemy[3]);
                                enemy[3] = 0;
                                enemy[13] = 0;
                                enemy[7] = 2;
                                enemy[12] = 0;
                                enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                break;
                            case 6:
                                enemy[13] = (short) (random.nextInt() & 5);
                                if (blockFlag == 0 && hitsObstacle(id) == 1 && gameState != 4 && gameState != 5) {
                                    takeDamage(10, true);
                                }
                                // A type 6 attack lasts until step [12] reaches [14] - 1, with
                                // [14] set when the attack began.
                                if (enemy[12] < enemy[14] - 1) {
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                // (nextInt() & 5) > 2 is true for 4 or 5, so it has a 1 in 2
                                // chance. Being within a 58-wide box of the player also sends the
                                // enemy into the retreat state and frees the attacker slot.
                                if (isEnemyWallAhead(id, 1) == 0
                                        && ((random.nextInt() & 5) > 2 || intersectsRegion(1, id, targetX - 18, targetY, 58, targetHeight) == 1)) {
                                    attackerIndex = -1;
                                    enemy[7] = 6;
                                } else {
                                    enemy[7] = 3;
                                }
                                enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                enemy[12] = 0;
                                enemy[13] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        if (enemy[12] < animTable2[enemy[0]][5].length) {
                            enemy[8] = (short) animTable2[enemy[0]][5][enemy[12]];
                            enemy[12]++;
                            break;
                        }
                        enemy[12] = 0;
                        if (intersectsRegion(1, id, targetX - 20, targetY, 62, targetHeight) == 0) {
                            enemy[1] += 1 - (enemy[9] >> 1) == 0 ? 8 : -8;
                        } else {
                            enemy[7] = 4;
                            enemy[14] = (short) ((random.nextInt() & 5) % 3 * 5);
                            enemy[12] = (short) (enemy[14] / 5);
                        }
                        enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                        break;
                    case 6:
                        switch (enemy[0]) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                {
                                    // Retreat moves 4 px against the facing direction only if no
                                    // wall is behind and there is ground behind.
                                    if (isEnemyWallAhead(id, -1) == 0 && isEnemyBlockedAhead(id, -1) == 1) {
                                        enemy[1] -= 4 * (1 - (enemy[9] >> 1));
                                    }
                                    if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                        enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                        enemy[12]++;
                                        break;
                                    }
                                    enemy[12] = 0;
                                    int retreatDistance = enemy[0] == 4 ? 30 : 15;
                                    // The enemy stops retreating once the player is more than 30
                                    // px (type 4) or 15 px away, provided no attacker holds the
                                    // slot or the holder is not next to this enemy.
                                    if (Math.abs(dx) > (short) retreatDistance && (attackerIndex == -1 || attackerIndex != id
                                            && intersectsRegion(1, attackerIndex, enemy[1] + Math.abs(enemy[3]) - 16,
                                                    enemy[2] + Math.abs(enemy[4]), 32, 32) != 1)) {
                                        // Types 6 and 7 resume approaching only on 4 or 5 from
                                        // nextInt() & 5; otherwise they take the attacker slot and
                                        // attack.
                                        if (enemy[0] != 6 && enemy[0] != 7 || (random.nextInt() & 5) >= 3) {
                                            enemy[1] += Math.abs(enemy[3]);
                                            enemy[3] = 0;
                                            enemy[7] = 3;
                                        } else {
                                            attackerIndex = id;
                                            enemy[7] = 4;
                                        }
                                        enemy[12] = 0;
                                        enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                        break;
                                    }
                                    if (isEnemyWallAhead(id, -1) == 0 && isEnemyBlockedAhead(id, -1) == 1) {
                                        enemy[1] -= 4 * (1 - (enemy[9] >> 1));
                                        break;
                                    }
                                    // Too close with no room to back off: [11] = 1 lets the next
                                    // approach attack after one frame in range.
                                    enemy[11] = 1;
                                    enemy[7] = 4;
                                    enemy[12] = 0;
                                    if (enemy[0] == 6) {
                                        enemy[14] = (short) ((random.nextInt() & 5) % 3 * 5);
                                        enemy[12] = (short) (enemy[14] / 5);
                                    }
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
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
                                // State 7 only counts steps and leaves the frame unchanged until
                                // the animation length is reached.
                                if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                    enemy[12]++;
                                } else {
                                    if (enemy[0] != 6 && enemy[0] != 7 || (random.nextInt() & 5) != 3) {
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
                                    // Every exit from state 7 clears the offset, step and timer
                                    // before the next state starts.
                                    enemy[3] = 0;
                                    enemy[12] = 0;
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                    enemy[13] = 0;
                                }
                                enemy[13]++;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        // actionCount is incremented on every frame in state 8 while step [12] is
                        // still 0.
                        if (enemy[12] == 0) {
                            actionCount++;
                        }
                        switch (enemy[0]) {
                            case 2:
                            case 3:
                                if (enemy[12] == 0) {
                                    cursorState++;
                                }
                                if (enemy[12] < animTable2[enemy[0]][enemy[7]].length - 1) {
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                } else {
                                    destroyOverlapping((short) 1, id);
                                    if (animFrame == 1 && objects[6][3] == 0) {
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
                                // Once the animation ends, [13] advances twice per frame, here and
                                // above. Past 10 the enemy is parked at x -1000 and [13] is pinned
                                // at 12.
                                enemy[13]++;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                if (attackerIndex == id) {
                                    attackerIndex = -1;
                                }
                                // A dying enemy of types 4 to 7 falls 8 px per frame until ground
                                // is found, and its death animation does not advance meanwhile.
                                if (isEnemyBlockedBelow(id) == 0) {
                                    enemy[4] += 8;
                                    break;
                                }
                                if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
                                    enemy[12]++;
                                    break;
                                }
                                // After the death animation, 15 more frames pass before the enemy
                                // is parked at x -1000.
                                if (enemy[13] >= 15) {
                                    enemy[1] = -1000;
                                    if (enemy[0] == 7) {
                                        counters[7][1] = (short) (playerX + scrollX);
                                        counters[7][2] = (short) (playerY + scrollY);
                                        break;
                                    }
                                    if (enemy[0] == 6) {
                                        // The death of a type 6 enemy moves the game to state 38
                                        // and the result screen.
                                        gameState = 38;
                                        score2 = 0;
                                        attackMode2 = 2;
                                        menuItems = buildResultLines();
                                        canvas.screenState = 5;
                                        animMode = 6;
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
                        // State 9 keeps the enemy parked at x -1000 on every frame.
                        enemy[1] = -1000;
                        break;
                    case 10:
                        switch (enemy[0]) {
                            case 4:
                            case 5:
                            case 7:
                                // State 10 falls 8 px per frame. Landing after more than 40 px of
                                // fall sends the enemy to state 9. A shorter fall folds [3] into
                                // [1] and [4] into [2], keeping the drawn position, and switches
                                // to state 2.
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
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][0];
                                    enemy[2] += enemy[4];
                                    enemy[4] = 0;
                                }
                                if (enemy[12] < animTable2[enemy[0]][enemy[7]].length) {
                                    enemy[8] = (short) animTable2[enemy[0]][enemy[7]][enemy[12]];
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
}
