import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ScorpionKingApp extends MIDlet implements Runnable {

	private static int mapWidth;
	public int playerX;
	public int playerY;
	public static int scrollX, scrollY;
	short state;
	private byte facing;
	byte level;
	private int menuTarget = -1;
	public static int score2 = 0;
	private static int enemy_fire = 0;

	// horizontal offset of the player on a grabbed ledge
	private static int ledgeOffset;

	static TileMapRenderer tileMap;
	public ScorpionKingCanvas sk;

	public byte sprites[][];
	// per animation frame: index of its first sprite part
	private byte[] enemyPartStart;
	// sprite parts: frame, tile, layer, x, y
	private byte[][] enemyParts;
	private byte[] playerPartStart;
	private byte[][] playerParts;

	public short[][] items;
	public short[][] enemies;

	int enemyCount1;
	int maxEnemies;

	public static int gameState = 0;
	byte action;
	public int scrollRow;
	static int splHit = 100;
	private int frameCounter;
	byte rnum;
	byte stage;

	static String[] highScoreNames = { "Blaze", "Comet", "Delta", "Ember", "Frost" };
	static int[] highScores = { 5000, 4000, 3000, 2000, 1000 };

	private int wd;
	private int cpm;
	TextField tf2;
	int id;
	private int lives;
	private int levelScore;
	private int seconds;
	private int minutes;
	public String time;
	private int nov;
	private int na;
	private int witems;
	byte ef = 1;

	static String[] menuItems;
	public static byte menuType = 0;
	static byte menuIndex = 0;

	String[][] legends;
	String[] tutorial;
	String[] credits;
	String[][] whatsNext;
	String[] miscmsg;

	// first tile index of the sprite parts
	short partTileBase = 29;
	short enemyTileBase = 62;

	// whether an item (type 0) or an enemy touches one of the player's current sprite parts
	private final byte touchesPlayerParts(int type, int index) {
		// Facing values 0 and 1 give dir 1, values 2 and 3 give dir -1, so part offsets are
		// mirrored when the player faces the other way.
		int dir = 1 - (facing >> 1);
		int x1, y1, w1, h1;

		if (type == 0) // COLLECTIBLES
		{
			short tile = items[index][4];
			int tileW = tileMap.getTileWidth(tile);
			int tileH = tileMap.getTileHeight(tile);
			x1 = items[index][1] - tileW / 2;
			y1 = items[index][2] - tileH / 2;
			w1 = tileW;
			h1 = tileH;
		} else // ENEMY
		{
			// Field 3 is added as an absolute value, and the 16 by 36 box is centred 8 pixels
			// either side of that point.
			x1 = enemies[index][1] + Math.abs(enemies[index][3]) - 8;
			y1 = enemies[index][2] + enemies[index][4] - 16;
			w1 = 16;
			h1 = 36;
		}

		// Walks the parts from this frame's first part while they still belong to frame state and
		// sit on layers 0 to 2, so parts must be stored grouped and in frame order.
		for (int part = playerPartStart[state]; part < playerParts.length && playerParts[part][2] <= 2
				&& playerParts[part][0] == state; part++) {
			int partW = tileMap.getTileWidth((short) (partTileBase + playerParts[part][1] - 1));
			int partH = tileMap.getTileHeight((short) (partTileBase + playerParts[part][1] - 1));
			// The part's x is measured from 12 pixels left of the player and flipped by dir; a
			// part at x 20 lands 8 pixels right of the player, or 8 left when mirrored.
			int partX = scrollX + playerX + dir * (-12 + playerParts[part][3]) - partW / 2;
			int partY = scrollY + playerY + playerParts[part][4] - 10 - partH / 2;

			// Strict comparisons, so boxes that only share an edge do not count as touching.
			if (x1 + w1 > partX && partX + partW > x1 && y1 + h1 > partY && partY + partH > y1)
				return 1;
		}
		return 0;
	}

	// whether the given rectangle touches one of the player's current sprite parts
	private final byte rectTouchesPlayerParts(short x, short y, short width, short height) {
		int dir = 1 - (facing >> 1);

		for (int part = playerPartStart[state]; part < playerParts.length && playerParts[part][2] <= 2
				&& playerParts[part][0] == state; part++) {
			int partW = tileMap.getTileWidth((short) (partTileBase + playerParts[part][1] - 1));
			int partH = tileMap.getTileHeight((short) (partTileBase + playerParts[part][1] - 1));
			int partX = scrollX + playerX + dir * (-12 + playerParts[part][3]) - partW / 2;
			int partY = scrollY + playerY + playerParts[part][4] - 10 - partH / 2;

			if (x + width > partX && partX + partW > x && y + height > partY && partY + partH > y)
				return 1;
		}
		return 0;
	}

	// whether one of the enemy's current sprite parts touches the player
	private final byte hitsObstacle(int enemyIndex) {
		// Level 5 uses enemy frames from 0; other levels use the frames 11 further on, and the
		// start index wraps at 21 entries.
		int levelOffset = (level == 5 ? 0 : 11), spriteDirection = 1 - (enemies[enemyIndex][9] >> 1);

		int spriteId = enemies[enemyIndex][8];
		if (level != 5)
			spriteId = enemies[enemyIndex][8] + 11;
		int part = enemyPartStart[spriteId % 21];

		int partW, partH;

		int distHorizE;
		int distVertE;

		int distHorizMe = scrollX + playerX - 11;
		// In game states 2 and 3 the player's box starts 18 pixels lower and is 20 high instead of
		// 40.
		int distVertMe = scrollY + playerY - 18 + ((gameState == 2 || gameState == 3) ? 18 : 0);

		int heightMe = ((gameState == 2 || gameState == 3) ? 20 : 40);

		for (; part < enemyParts.length && enemyParts[part][0] == enemies[enemyIndex][8] + levelOffset
				&& enemyParts[part][2] <= 2; part++) {
			partW = tileMap.getTileWidth((short) (partTileBase + enemyParts[part][1] - 1));
			partH = tileMap.getTileHeight((short) (partTileBase + enemyParts[part][1] - 1));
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
	private final int intersectsRegion(int i, int j, int x, int y, int width, int height) {
		// Any exception, such as an index outside the item or enemy tables, counts as no overlap.
		try {
			int k;
			int h1, w1, x1, y1;

			if (i == 0) // COLLECTIBLES
			{
				short type = items[j][4];
				int tileW = tileMap.getTileWidth(type);
				int tileH = tileMap.getTileHeight(type);
				x1 = items[j][1] - tileW / 2;
				y1 = items[j][2] - tileH / 2;
				w1 = tileW;
				h1 = tileH;
			} else if (i == 1) // ENEMY
			{
				if (action == 1) {
					x1 = enemies[j][1] + Math.abs(enemies[j][3]) - 10;
					y1 = enemies[j][2] + enemies[j][4] - 16;
					w1 = 20;
					h1 = 36;
				} else {
					// The left offset depends on field 9, so the box shifts by 2 pixels between
					// the two directions.
					k = enemies[j][9] == 0 ? 8 : 10;

					x1 = enemies[j][1] + Math.abs(enemies[j][3]) - k;
					y1 = enemies[j][2] + enemies[j][4] - 16;
					w1 = 16;
					h1 = 24;
				}
			} else // PLAYER
			{
				x1 = scrollX + playerX - 11;
				y1 = scrollY + playerY - 16 + ((gameState == 2 || gameState == 3) ? 18 : 0);
				w1 = 22;
				h1 = ((gameState == 2 || gameState == 3) ? 20 : 40);
			}

			if ((x1 + w1 > x) && ((x + width) > x1) && (y1 + h1 > y) && ((y + height) > y1))
				return 1;
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	// whether an item (type 0) or an enemy overlaps the player
	private final int overlapsPlayer(int i, int j) {
		int p;
		int q;
		int k;
		int h1, w1, x1, y1;

		if (i == 0) // COLLECTIBLES
		{
			short type = items[j][4];
			int tileW = tileMap.getTileWidth(type);
			int tileH = tileMap.getTileHeight(type);
			x1 = items[j][1] - tileW / 2;
			y1 = items[j][2] - tileH / 2;
			w1 = tileW;
			h1 = tileH;
		} else // ENEMIES
		{
			x1 = enemies[j][1] + Math.abs(enemies[j][3]) - 12;
			y1 = enemies[j][2] + enemies[j][4] - 16;
			w1 = 24;
			h1 = 36;
		}
		p = scrollX + playerX - 11;
		q = scrollY + playerY - 16 + ((gameState == 2 || gameState == 3) ? 18 : 0);
		k = ((gameState == 2 || gameState == 3) ? 20 : 40);

		if ((x1 + w1 > p) && ((p + 22) > x1) && (y1 + h1 > q) && ((q + k) > y1))
			return 1;
		return 0;
	}

	// checks whether an item, an enemy or the player intersects the given rect
	private final int rectOverlaps(short i, short j, short x, short y, short width, short height) {
		int h1, w1, x1, y1;

		if (i == 0) // COLLECTIBLES
		{
			short type = items[j][4];
			int tileW = tileMap.getTileWidth(type);
			int tileH = tileMap.getTileHeight(type);
			x1 = items[j][1] - tileW / 2;
			y1 = items[j][2] - tileH / 2;
			w1 = tileW;
			h1 = tileH;
		} else if (i == 1) // ENEMY
		{
			x1 = enemies[j][1] + Math.abs(enemies[j][3]) - (enemies[j][9] == 0 ? 8 : 10);
			y1 = enemies[j][2] + enemies[j][4] - 8;
			w1 = 14;
			h1 = 24;
		} else // PLAYER
		{
			x1 = scrollX + playerX - 11;
			y1 = scrollY + playerY - 12 + ((gameState == 2 || gameState == 3) ? 18 : 0);
			w1 = 22;
			h1 = ((gameState == 2 || gameState == 3) ? 20 : 40);
		}

		if ((x1 + w1 > x) && ((x + width) > x1) && (y1 + h1 > y) && ((y + height) > y1))
			return 1;
		return 0;
	}

	// whether the given rect touches the player
	private final byte touchesPlayer(short x, short y, short w, short h) {
		short p, q, k;
		p = (short) (scrollX + playerX - 11);
		q = (short) (scrollY + playerY - 18 + ((gameState == 2 || gameState == 3) ? 18 : 0));
		k = (short) ((gameState == 2 || gameState == 3) ? 20 : 40);

		if ((p + 22 > x && x + w > p && q + k > y && y + h > q))
			return 1;
		return 0;
	}

	private final int rectsIntersect(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2) {
		if ((x2 + w2 > x1 && x1 + w1 > x2 && y2 + h2 > y1 && y1 + h1 > y2))
			return 1;
		return 0;
	}

	// looks for a ledge (tiles 25 or 10) in front of the player and grabs it
	private final int findSpawnPoint(int from, int to) {
		int dir = 1 - (facing >> 1);

		// Probes every 4 pixels ahead from from to to, and at each step every 4 pixels upward up
		// to 24.
		for (int i = from; i <= to; i = i + 4) {
			for (int j = 0; j <= 24; j = j + 4) {
				short tile1 = getTileAt((byte) (dir * i), (byte) -j);
				short tile2 = getTileAt((byte) (dir * (16 + i)), (byte) (-j + 16));

				// A ledge needs the same tile at the probe point and 16 pixels further ahead and
				// 16 lower.
				if (tile1 == 25 && tile2 == 25 || tile1 == 10 && tile2 == 10) {
					// Cell index in 8-pixel tiles, row-major with mapWidth cells per row.
					int cell = (scrollY + playerY + j) / 8 * mapWidth + (scrollX + playerX + dir * i) / 8;
					// Pixel x of the cell's left side relative to the player; a cell starting at
					// 96 with the player at 90 gives 6.
					int edge = cell % mapWidth * 8 - scrollX - playerX;
					ledgeOffset = (byte) (dir * (dir > 0 ? edge + 12 : -(edge - 4)));
					// Snaps to the 8-pixel grid and then adds 12; playerY 37 with j 4 gives 32 +
					// 12 = 44.
					playerY = (short) ((((playerY - j) >> 3) << 3) + 12);
					score2 = 0;
					// Game state 20 is entered with its first animation step; state is taken from
					// the sprites table for that step.
					gameState = 20;
					state = (short) sprites[gameState][score2];
					return 1;
				}
			}
		}
		return 0;
	}

	final void freeMenuText() {
		legends = (String[][]) null;
		tutorial = null;
		credits = null;
		System.gc();
	}

	public final void drawSoftKeys(Graphics gg, String left, String right) {
		drawText(gg, left, 3, ScorpionKingCanvas.screenHeight - 5, 30, 1);
		// The right label is right-aligned 3 pixels from the edge at 4 pixels per character.
		drawText(gg, right, ScorpionKingCanvas.screenWidth - 3 - 4 * right.length(),
				ScorpionKingCanvas.screenHeight - 5, 30, 1);
	}

	// loads all text tables from the "/mt" resource; mode 1 drops the menu-only tables
	final void loadTexts(int mode) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mt"));

			// The resource is read in this fixed order, each table led by a count byte followed by
			// that many UTF strings.
			legends = new String[stream.readByte()][];
			for (int i = 0; i < legends.length; i++) {
				legends[i] = new String[stream.readByte()];
				for (int j = 0; j < legends[i].length; j++) {
					legends[i][j] = stream.readUTF();
				}
			}

			tutorial = new String[stream.readByte()];
			for (int i = 0; i < tutorial.length; i++) {
				tutorial[i] = stream.readUTF();
			}

			credits = new String[stream.readByte()];
			for (int i = 0; i < credits.length; i++) {
				credits[i] = stream.readUTF();
			}

			miscmsg = new String[stream.readByte()];
			for (int i = 0; i < miscmsg.length; i++) {
				miscmsg[i] = stream.readUTF();
			}

			whatsNext = new String[stream.readByte()][];
			for (int i = 0; i < whatsNext.length; i++) {
				whatsNext[i] = new String[stream.readByte()];
				for (int j = 0; j < whatsNext[i].length; j++) {
					whatsNext[i][j] = stream.readUTF();
				}
			}

			// Tutorial and credits still have to be read to reach the later tables, and are then
			// dropped.
			if (mode == 1) {
				tutorial = null;
				credits = null;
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
			drawText(gg, menuItems[i], ScorpionKingCanvas.screenWidth / 2, 30 + i * 10, 17,
					1 + (menuIndex == i ? 0 : 1));
		}

		if (isLeftPressed()) {
			sk.keys[1] = false;
			menuIndex--;
			if (menuIndex < 0) {
				// In menu type 1 the wrap limit is wd, not the number of entries.
				menuIndex = (byte) (menuType == 1 ? wd : menuItems.length - 1);
			}
		} else if (isJumpPressed()) {
			sk.keys[6] = false;
			menuIndex++;
			if (menuIndex > (menuType == 1 ? wd : menuItems.length - 1)) {
				menuIndex = 0;
			}
		}
	}

	// draws text with the 4x6 bitmap font; alignment 17 centres it on the screen
	protected final void drawText(Graphics gg, String s, int x, int y, int alignment, int font) {
		// Order matters: the accented letter at position j is drawn with the glyph for 'a' + j,
		// since every other letter is uppercased first.
		char[] chars = { 'ä', 'ü', 'ö', 'ß', 'é', 'î', 'ê', 'ì', 'è', 'à', 'û', 'ù', 'ô', 'ï', 'ç', 'â', 'ò', '¿', '¡',
				'í', 'á', 'ó' };

		int len = s.length();
		char c;

		char[] arr;

		// Moves the text up 2 pixels from the given y.
		y -= 2;

		if (alignment == 17)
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

				// The font image has 13 glyphs per row in 4 by 6 cells starting at code 32; 'A'
				// (65) is index 33, column 7 and row 2, so the image is shifted 28 left and 12 up
				// under the clip.
				if (font == 1)
					gg.drawImage(ScorpionKingCanvas.background, x + i * 4 - ((c - 32) % 13) * 4, y - ((c - 32) / 13) * 6,
							20);
				else if (font == 2)
					gg.drawImage(ScorpionKingCanvas.icon, x + i * 4 - ((c - 32) % 13) * 4, y - ((c - 32) / 13) * 6, 20);
			}
		}
		// Restores the full-screen clip so later drawing is not cut to the last glyph.
		gg.setClip(0, 0, ScorpionKingCanvas.screenWidth, ScorpionKingCanvas.screenHeight);
	}

	public final void drawScrollText(Graphics g, String s[], int x, int y, int maxRows, int alignment) {
		short offset = 0;
		short startY = (short) y;

		short fontHeight = 8;
		short centerX, baseY;

		centerX = (short) (sk.getWidth() / 2);
		baseY = (short) (sk.getHeight() - 10);

		short w;

		try {
			sk.clearBackground(g);

			// menuIndex is the first visible row; at most maxRows rows of 8 pixels are drawn.
			for (int row = menuIndex; row < s.length && offset < fontHeight * maxRows; row++, offset += fontHeight) {
				drawText(g, s[row], x, startY + offset, alignment, 1);
			}

			g.setColor(0, 153, 0);

			if (menuIndex > 0) // UP
			{
				for (w = 5; w >= 0; w--)
					g.drawLine(centerX - w - 5, baseY + w - 6, centerX + w - 5, baseY + w - 6);
			}

			if ((menuIndex + maxRows) < s.length) // DOWN
			{
				for (w = 5; w >= 0; w--)
					g.drawLine(centerX - w + 5, baseY - w, centerX + w + 5, baseY - w);
			}

			if (isLeftPressed()) {
				if (menuIndex > 0)
					menuIndex--;
			} else if (isJumpPressed()) {
				if ((menuIndex + maxRows) < s.length)
					menuIndex++;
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

		centerX = (short) (sk.getWidth() / 2);
		baseY = (short) (sk.getHeight() - 10);

		short w;

		try {
			sk.clearBackground(g);
			drawText(g, title, 20, 10, 17, 1);

			for (int row = menuIndex; row < s.length && offset < fontHeight * maxRows; row++, offset += fontHeight) {
				drawText(g, s[row], x, startY + offset, alignment, 2);
			}

			g.setColor(0, 153, 0);

			if (menuIndex > 0) // UP
			{
				for (w = 5; w >= 0; w--)
					g.drawLine(centerX - w - 5, baseY + w - 6, centerX + w - 5, baseY + w - 6);
			}

			if ((menuIndex + maxRows) < s.length) // DOWN
			{
				for (w = 5; w >= 0; w--)
					g.drawLine(centerX - w + 5, baseY - w, centerX + w + 5, baseY - w);
			}

			if (isLeftPressed()) {
				if (menuIndex > 0)
					menuIndex--;
			} else if (isJumpPressed()) {
				if ((menuIndex + maxRows) < s.length)
					menuIndex++;
			}
		} catch (Exception e) {
		}
	}

	private final String[] buildResultLines() {
		String[] result = new String[] { "KILLS : ", "", "ITEMS PICKED : ", "", "HEALTH BONUS : ", "", "RETRIES : ",
				"", "MISSION TIME : ", "", "TIME BONUS : ", "", "LEVEL BONUS : ", "", "LEVEL SCORE : ", "",
				"TOTAL SCORE : ", "" };

		result[1] = "" + na;
		result[3] = "" + witems;
		result[5] = "" + splHit;
		result[7] = "" + nov;
		result[9] = time;

		// time bonus: seconds left of 500
		int rt = 500 - (60 * minutes + seconds);

		if (rt < 0)
			rt = 0;

		result[11] = "" + rt;

		int LEVEL_BONUS = 500;
		result[13] = "" + LEVEL_BONUS;

		// 4 kills, 10 items, 80 health and 1 retry give 200 + 100 + 80 - 50 + rt + 500.
		levelScore = (na * 50) + (witems * 10) + splHit - (nov * 50) + rt + LEVEL_BONUS;
		result[15] = "" + levelScore;
		// lives holds the running total score shown as the total.
		lives += levelScore;
		result[17] = "" + lives;

		return result;
	}

	public final void drawHighScores(Graphics g) {
		int y = 35;

		sk.clearBackground(g);
		drawText(g, "High Scores", 20, 15, 17, 1);

		for (int i = 0; i < highScoreNames.length; i++) {
			drawText(g, highScoreNames[i], 30, y, 20, 2); // NAME

			drawText(g, "" + (highScores[i]), 80, y, 20, 2); // SCORE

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

		// Persists the defaults at once.
		saveSettings();
	}

	// shifts lower scores down and remembers the slot for the new score
	private final boolean makeRoomForHighScore() {
		byte i = 0;

		for (; i < 5; i++) {
			// A zero total never enters the table, and a tie ranks below the existing entry.
			if (highScores[i] < lives && lives != 0) {
				// Shifting down from the bottom drops the last entry.
				for (byte j = 4; j > i; j--) {
					highScores[j] = highScores[j - 1];
					highScoreNames[j] = highScoreNames[j - 1];
				}

				// storeHighScore writes into this slot, so this has to run first.
				id = i;
				return true;
			}
		}

		return false;
	}

	// add the new score to array:
	private final void storeHighScore(String name) {
		highScoreNames[id] = name;
		highScores[id] = lives;
	}

	public final void showNameEntry() {
		Form f = new Form("    High Score    ");
		f.append("Please Enter Name");
		tf2 = new TextField("", "", 5, TextField.ANY);

		f.append(tf2);

		sk.removeCommands(2);
		sk.setRightCommandOn("Save", f);

		Display.getDisplay(this).setCurrent(f);
	}

	public final void saveSettings() {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// Record layout: five name and score pairs, then ef, wd and cpm as single bytes;
			// loadSettings reads the same order.
			for (byte i = 0; i < 5; i++) {
				dos.writeUTF(highScoreNames[i]);
				dos.writeInt(highScores[i]);
			}

			dos.writeByte(ef);
			dos.writeByte(wd);
			dos.writeByte(cpm);
			dos.flush();

			byte[] b = baos.toByteArray();

			RecordStore r;

			r = RecordStore.openRecordStore("settingData", true);

			// Only one record is kept; the first record added gets id 1.
			if (r.getNumRecords() == 0) {
				r.addRecord(b, 0, b.length);
			} else
				r.setRecord(1, b, 0, b.length);

			r.closeRecordStore();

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
					// The record's bytes are already in memory, so the store can be closed before
					// parsing.
					r.closeRecordStore();

					for (byte i = 0; i < 5; i++) {
						highScoreNames[i] = dis.readUTF();
						highScores[i] = dis.readInt();
					}

					ef = dis.readByte();
					wd = dis.readByte();
					cpm = dis.readByte();

					dis.close();
					bais.close();
				}
			} else
				ef = 1;
		} catch (Exception Ex) {
		}
	}

	final int getSavedSlotCount() {
		RecordStore r = null;
		int cont = 0;

		try {
			// false means the store is not created; if it does not exist the call throws and the
			// count stays 0.
			r = RecordStore.openRecordStore("savepointslot", false);
			cont = r.getNumRecords();
			r.closeRecordStore();

			System.gc();
		} catch (Exception re) {
		}

		return cont;
	}

}
