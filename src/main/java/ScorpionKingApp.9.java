import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ScorpionKingApp extends MIDlet implements Runnable {
    public static int gameState = 0;
    public int playerX;
    public int playerY;
    public static int screenX;
    public static int screenY;
    private static int mapColumns;
    private static int mapRows;
    short actionState;
    private byte facing;
    byte attackMode;
    private byte attackMode2 = 1;
    public int blockFlag;
    private static int dirtyFlag = 0;
    private int heldIndex = -1;
    private int lastIndex = -1;
    private int activeTarget = -1;
    private int attackerIndex = -1;
    private int fadeStep;
    private int targetStep;
    int healthPoints;
    public int score;
    static byte effectFlag;
    public static int score2 = 0;
    static int energy = 100;
    public static byte cursorState;
    public static byte alertCount;
    public static short cursorX2;
    private static int fallCounter;
    static int attackTimer;
    public String clockText;
    private int lives;
    private int seconds;
    private int minutes;
    private long lastClockMillis;
    private int hiScoreIndex;
    private int actionCount;
    private int itemCount;
    static boolean toggled;
    byte selection;
    static TileMapRenderer renderer;

    /**
     * Reads fields in exactly the order saveSavepoint writes them, so both methods must change
     * together. The lists are cleared first, so any failure, including a missing store, leaves
     * them null; the exception is swallowed.
     */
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

                // Record 1 is the only record, because saveSavepoint adds it once and then
                // overwrites it.
                if ((state = recordStore.getRecord(1)) != null) {
                    byteArrayInputStream = new ByteArrayInputStream(state);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    // Written as int but narrowed to short here, so positions must stay within the
                    // short range.
                    playerX = (short) dataInputStream.readInt();
                    playerY = (short) dataInputStream.readInt();
                    // Written with writeByte, so only the low 8 bits come back, as a signed value.
                    screenX = (byte) dataInputStream.readByte();
                    screenY = (byte) dataInputStream.readByte();
                    facing = dataInputStream.readByte();
                    level = dataInputStream.readByte();
                    attackMode = dataInputStream.readByte();
                    attackMode2 = dataInputStream.readByte();

                    fadeStep = dataInputStream.readInt();
                    lives = dataInputStream.readInt();
                    seconds = dataInputStream.readInt();
                    minutes = dataInputStream.readInt();
                    hiScoreIndex = dataInputStream.readInt();
                    actionCount = dataInputStream.readInt();
                    itemCount = dataInputStream.readInt();
                    score = dataInputStream.readInt();

                    // Counts and row lengths travel as signed bytes, so each must stay within 0 to
                    // 127.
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
                            // Field 6 is kept negated in the record while the block is stored, so
                            // it is flipped positive only for the copy and negated again after it.
                            objects[i][6] = (short) -objects[i][6];
                            byte b = 0;

                            for (int j = 0; j < 3; j++) {
                                for (int k = 0; k < 3; k++) {
                                    // Restores the 3x3 block held in fields 6 to 14, row by row,
                                    // one tile up and left of (field 1, field 15) in pixels.
                                    // Example: x 40, y 24, 64 columns gives first index 2*64 + 4 =
                                    // 132.
                                    renderer.mapTiles[(objects[i][15] - 8 + j * 8) / 8 * mapColumns + (objects[i][1] - 8 + k * 8) / 8] = (short) objects[i][6 + b++];
                                }
                            }

                            objects[i][6] = (short) -objects[i][6];
                            renderer.drawClipped((short) (objects[i][1] - 8), (short) (objects[i][15] - 8), 24, 16);

                            for (int j = 0; j < 3; j++) {
                                for (int k = 0; k < 3; k++) {
                                    // The target block, one tile up and left of (field 1, field
                                    // 2), is filled with tile 1.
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

    /**
     * The record layout must match loadSavepoint field for field. The lists are saved in pixel
     * units, so loading them needs no shift.
     */
    public final void saveSavepoint() {
        ByteArrayOutputStream outBuffer = null;
        DataOutputStream outStream = null;

        try {
            outBuffer = new ByteArrayOutputStream();
            outStream = new DataOutputStream(outBuffer);
            outStream.writeInt(playerX);
            outStream.writeInt(playerY);
            outStream.writeByte(screenX);
            outStream.writeByte(screenY);
            outStream.writeByte(facing);
            outStream.writeByte(level);
            outStream.writeByte(attackMode);
            outStream.writeByte(attackMode2);
            outStream.writeInt(fadeStep);
            outStream.writeInt(lives);
            outStream.writeInt(seconds);
            outStream.writeInt(minutes);
            outStream.writeInt(hiScoreIndex);
            outStream.writeInt(actionCount);
            outStream.writeInt(itemCount);
            outStream.writeInt(score);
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
            // Creates the store on first save; later saves overwrite record 1 in place.
            RecordStore recordStore = RecordStore.openRecordStore("savepointslot", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(state, 0, state.length);
            } else {
                recordStore.setRecord(1, state, 0, state.length);
            }

            recordStore.closeRecordStore();
            outStream.close();
            outBuffer.close();
            System.gc();
            // Settings are saved after the savepoint record, as a separate step.
            saveSettings();
            System.gc();
        } catch (Exception exception) {
        }
    }

    final void updateClock() {
        // Adds at most one second per call, however long since the last tick. After resetClock
        // sets lastClockMillis to 0, the first call ticks at once.
        if (((System.currentTimeMillis() - lastClockMillis) / 1000L) >= 1L) {
            lastClockMillis = System.currentTimeMillis();
            seconds++;

            // Seconds only ever rise by one, so this fires exactly at 60.
            if (seconds % 60 == 0) {
                seconds = 0;
                minutes++;
            }
        }

        StringBuffer stringBuffer = new StringBuffer();

        // Zero-pads to two digits, e.g. 3 min 7 s gives "03:07". From 100 minutes on, three digits
        // are shown.
        if (minutes < 10) {
            stringBuffer.append(Integer.toString(0));
        }

        stringBuffer.append(Integer.toString(minutes));
        stringBuffer.append(":");

        if (seconds < 10) {
            stringBuffer.append(Integer.toString(0));
        }

        stringBuffer.append(Integer.toString(seconds));
        clockText = stringBuffer.toString();
    }

    /**
     * Returns the level stream positioned just after the map tiles, so the caller can read the
     * object, enemy and marker lists next. On failure it may return null or a partly read stream.
     */
    final DataInputStream loadLevel(int levelIndex) {
        // The level resource is named by the decimal index, e.g. "/3".
        String levelPath = (new StringBuffer()).append("").append(levelIndex).toString();
        DataInputStream levelStream = null;
        renderer.pixelTileData = null;
        renderer.mapTiles = null;
        renderer.palettes = null;
        hintText = null;
        System.gc();

        try {
            renderer.simpleTileData = new byte[0];
            renderer.palettes = new short[6][];
            // "/pal" holds two 256-entry palettes, the first for levels 0 to 2 and the second for
            // 3 to 5, then five 16-entry palettes. Both cases read both large palettes so the
            // small ones start at the same offset.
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
            levelStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/").append(levelPath).toString()));
            renderer.mapTiles = null;
            System.gc();
            // The header bytes are powers of two: 6 and 5 give 64 x 32 tiles, 512 x 256 pixels at
            // 8 pixels per tile.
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

    /**
     * loadFull reads from the stream that only loadMapData opens, so loadFull needs loadMapData.
     * Without loadFull, state comes from the savepoint.
     */
    final void enterLevel(int levelIndex, boolean loadFull, boolean loadMapData) {
        clearTexts();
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
                            // Fields 1 and 2 are stored in tiles and turned into pixels here, e.g.
                            // 5 becomes 40.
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
                        // Enemy fields 1 to 6 are all tile units converted to pixels.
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
                System.gc();
            }

            System.gc();

            // Level 0 to 2 state with attackMode 0 is reset to its start values; in every other
            // case the target, attacker and game state are cleared instead.
            if (attackMode == 0 && level < 3) {
                attackMode2 = 2;
                cursorX2 = 0;
                alertCount = 0;
                cursorState = 0;
                effectFlag = 0;

            } else {
                lastIndex = heldIndex = -1;
                attackerIndex = -1;
                activeTarget = -1;
                score2 = 0;
                gameState = 0;
                actionState = 0;
            }

            blockFlag = 0;
            energy = 100;
            attackTimer = 0;
            bonusState = -1;
            System.gc();

        } catch (Exception exception) {
        }
    }

    /**
     * Sprite slots run player frames from 0 to tileBase, weapons for frameOffset slots, enemies
     * for enemyFrameCount slots, then elements. With the defaults that is 29 + 23 + 11 + 62 = 125
     * slots.
     */
    final void loadSprites(int levelIndex) {
        renderer.tileInfo = null;
        System.gc();

        int spriteCount = tileBase + enemyFrameCount + elementFrameCount + frameOffset;
        try {
            renderer.tileInfo = new byte[spriteCount][];
            DataInputStream stream = null;

            if (level <= 2) {
                stream = new DataInputStream(this.getClass().getResourceAsStream("/fps"));
                // Levels up to 2 fill only the first 13 player slots.
                readSpriteFrames(0, 13, stream);
            } else {
                stream = new DataInputStream(this.getClass().getResourceAsStream("/sk"));
                readSpriteFrames(0, tileBase, stream);
            }

            stream.close();
            System.gc();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/weapons"));
            readSpriteFrames(tileBase, frameOffset, stream);
            stream.close();
            System.gc();

            stream = new DataInputStream(this.getClass().getResourceAsStream("/enemy"));

            // Both enemy reads go into the same slots. On any level but 5 the first 11 frames are
            // overwritten by the next set, so level 5 shows the first set and other levels the
            // second.
            if (levelIndex != 5) {
                readSpriteFrames(tileBase + frameOffset, 11, stream);
            }

            readSpriteFrames(tileBase + frameOffset, enemyFrameCount, stream);
            stream.close();
            System.gc();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/element"));
            readSpriteFrames(tileBase + frameOffset + enemyFrameCount, elementFrameCount, stream);
            stream.close();
            System.gc();

        } catch (Exception exception) {
        }
    }

    /**
     * Each frame holds a 3-byte header (depth, width, height) followed by its data. Depth 1 uses
     * w*h + 2 data bytes; any other depth uses (w*h + 5) / 2. Example 4 x 3: 17 bytes with 14
     * read, or 11 bytes with 8 read.
     */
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

                // The header is stored in place so the renderer can read the dimensions from the
                // frame itself.
                renderer.tileInfo[i][0] = (byte) depth;
                renderer.tileInfo[i][1] = (byte) width;
                renderer.tileInfo[i][2] = (byte) height;
            }
        } catch (Exception exception) {
        }
    }

    final void initLevelState() {
        if (level < 3) {
            attackMode2 = 2;
            cursorX2 = 0;
            alertCount = 0;
            cursorState = 0;
            effectFlag = 0;
        } else {
            attackMode2 = 1;
        }

        energy = 100;

        // The clock is kept across levels 1 and 2 and reset only at level 0 and from level 3 on.
        if (level == 0 || level > 2) {
            resetClock();
        }

        healthPoints = 0;
        // Starts the screen position at the centre of the canvas.
        screenX = ScorpionKingCanvas.screenWidth >> 1;
        screenY = ScorpionKingCanvas.screenHeight >> 1;
    }

    final void resetClock() {
        seconds = 0;
        minutes = 0;
        lastClockMillis = 0L;
        hiScoreIndex = 0;
        actionCount = 0;
        itemCount = 0;
    }

    /**
     * "/lt" holds two tables of the same shape: level count, then per level a section count, per
     * section a line count, then UTF strings. Other levels are still read, to keep the stream
     * position, and only levelIndex is kept. An index past the last level leaves both arrays null.
     */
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
     * "/sword" is read in a fixed order: animTable, animTable2, enemyData, tileIndex, frameParts,
     * elementData. Every count is a signed byte.
     */
    final void loadGameData() {
        try {
            int i = 0;
            this.loadSettings();
            DataInputStream stream = null;
            stream = new DataInputStream(this.getClass().getResourceAsStream("/sword"));
            this.animTable = new byte[stream.readByte()][];

            for (i = 0; i < this.animTable.length; i++) {
                this.animTable[i] = new byte[stream.readByte()];

                for (int j = 0; j < this.animTable[i].length; j++) {
                    this.animTable[i][j] = stream.readByte();
                }
            }

            this.animTable2 = new byte[stream.readByte()][][];

            for (i = 0; i < this.animTable2.length; i++) {
                this.animTable2[i] = new byte[stream.readByte()][];

                for (int j = 0; j < this.animTable2[i].length; j++) {
                    this.animTable2[i][j] = new byte[stream.readByte()];

                    for (int k = 0; k < this.animTable2[i][j].length; k++) {
                        this.animTable2[i][j][k] = stream.readByte();
                    }
                }
            }

            this.enemyData = new byte[stream.readByte()][];

            for (i = 0; i < this.enemyData.length; i++) {
                this.enemyData[i] = new byte[stream.readByte()];

                for (int j = 0; j < this.enemyData[i].length; j++) {
                    this.enemyData[i][j] = stream.readByte();
                }
            }

            this.tileIndex = new byte[stream.readByte()];

            for (i = 0; i < this.tileIndex.length; i++) {
                this.tileIndex[i] = stream.readByte();
            }

            // Moves the loading bar once the larger tables are in.
            this.canvas.progress = 80;
            this.frameParts = new byte[stream.readByte()][];

            for (i = 0; i < this.frameParts.length; i++) {
                this.frameParts[i] = new byte[stream.readByte()];

                for (int j = 0; j < this.frameParts[i].length; j++) {
                    this.frameParts[i][j] = stream.readByte();
                }
            }

            this.elementData = new byte[stream.readByte()];

            for (i = 0; i < this.elementData.length; i++) {
                this.elementData[i] = stream.readByte();
            }

            stream.close();
            this.resetEffectQueue();
            this.resetSpriteQueue();
        } catch (Exception exception) {
        }
    }

    /**
     * These four sizes set the sprite slot ranges used by loadSprites, so changing one moves every
     * later range.
     */
    short tileBase = 29;
    short frameOffset = 23;
    short enemyFrameCount = 11;
    short elementFrameCount = 62;
    public ScorpionKingCanvas canvas;
    public byte[][] animTable;
    private byte[] tileIndex;
    private byte[][] enemyData;
    private byte[] elementData;
    private byte[][] frameParts;
    public short[][] objects;
    public short[][] markers;
    public short[][] enemies;
    String[][] dialogText;
    String[][] dialogLines;
    byte level;
    int bonusState;

    private byte[][][] animTable2;

    private int[][] pairTable;

    static String[] hintText;

}
