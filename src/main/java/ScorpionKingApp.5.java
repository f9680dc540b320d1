import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class ScorpionKingApp extends MIDlet implements Runnable {

	private final Random random = new Random(System.currentTimeMillis());
	public GameCanvas canvas;
	public int score;
	public int playerX;
	public int playerY;
	public static int scrollY;
	public int blockFlag;
	private int heldIndex = -1;
	private int activeTarget = -1;
	static int energy = 100;
	int healthPoints;
	private int lastX;
	public static int score2 = 0;
	public static int cursorX;
	public static short cursorX2;
	public static byte alertCount;
	String message;
	public short[][] markers;
	String[] menuItems;
	private int itemCount;

	public short[][] enemies;
	public short[][] objects;
	private static int mapColumns;
	byte level;
	private byte facing;
	byte controlMode;

	private static int fallCounter;
	public static int scrollX;
	static int animMode;
	private int frameInterval = 1000;
	private byte attackMode = 1;
	private byte[][][] animTable2;
	byte activeIds2[] = new byte[15];
	int activeCount2;

	short elementFrameCount = 62;
	public static int gameState = 0;

	static Renderer renderer;

	/**
	 * Advances and draws every active object once per call. Each objects row holds the type in
	 * [0], world x and y in [1] and [2], and a state in [3]. Other slots vary by type. An object
	 * is retired by moving it to -1000 or by giving it a type no case handles. Any exception ends
	 * the whole pass silently, so the later objects in activeIds2 are skipped for this frame.
	 */
	final void updateObjects() {
		int rectA = 0;
		int rectB = 0;
		int rectC = 0;
		int h = 0;
		// Facing 0 gives 1 and facing 4 gives 1 - 2 = -1. Case 53 uses it to place its released
		// object 12 px to one side.
		short dir = (short)(1 - (facing >> 1));
		int i = 0;
		try {
			int j = 0;
			for (int slot = 0; slot < activeCount2; slot++) {
				byte objIndex = activeIds2[slot];
				short[] sprite = objects[objIndex];
				switch (sprite[0]) {
				case 2: // '\002'
					switch (sprite[3]) {
					case 0: // '\0'
						// Fires only while gameState is one of the listed values. Setting state 1
						// makes the check run once.
						if (hitsTile(sprite[1], sprite[2], (short) 4, (short) Math.abs(sprite[4] - sprite[2])) == 1 && (gameState == 13 || gameState == 14 || gameState == 15 || gameState == 22 || gameState == 26 || gameState == 16 || gameState == 17 || gameState == 18)) {
							objects[sprite[5]][3] = 1;
							sprite[4] = (short) (sprite[2] + 24);
							sprite[3] = 1;
						}
						break;
					default:
						break;
					}
					addLine(sprite[1] - renderer.viewX + 4, sprite[2] - renderer.viewY, sprite[1] - renderer.viewX + 4, sprite[4] - renderer.viewY, 7771551);
					addLine(sprite[1] - renderer.viewX - 1 + 4, sprite[2] - renderer.viewY, sprite[1] - renderer.viewX - 1 + 4, sprite[4] - renderer.viewY, 7771551);
					break;

				case 3: // '\003'
					switch (sprite[3]) {
					case 0: // '\0'
						sprite[4] = 97;
						break;
					case 1: // '\001'
						// The hit box spans the four tiles drawn below: 24 px plus one tile width,
						// ending at the top of the row.
						if (touchesPlayer((short) (sprite[1] - renderer.getTileWidth(sprite[4])), (short) (sprite[2] - renderer.getTileHeight(sprite[4])), (short) (24 + renderer.getTileWidth(sprite[4])), (short) renderer.getTileHeight(sprite[4])) == 1 && gameState != 33 && blockFlag == 0) {
							takeDamage(100, false);
						}
						// While the tile is below 99 the timer is reset to 15 every frame. Since
						// 15 % 5 == 0, the tile advances each frame, e.g. 97, 98, 99. Only then
						// does the timer run down, stopping at -1.
						if (sprite[4] < 99) {
							sprite[5] = 15; //fire timer
						}
						if (sprite[5] % 5 == 0 && sprite[4] < 99) {
							sprite[4]++;
						}
						if (sprite[5] >= 0) { //fire timer tick
							sprite[5]--;
						}
						break;

					case 2: // '\002'
						sprite[5]--;
						if (sprite[5] < 0) {
							sprite[4]++;
							sprite[3] = 3;
							sprite[5] = 20;
						}
						break;

					case 3: // '\003'
						if (touchesPlayer((short)(sprite[1] - renderer.getTileWidth(sprite[4])), (short)(sprite[2] - renderer.getTileHeight(sprite[4]))
								, (short)(24 + renderer.getTileWidth(sprite[4])), (short)renderer.getTileHeight(sprite[4])) == 1)
						{
							if (gameState != 4)
							{
								if (blockFlag == 0)
									takeDamage(100, false); //take damage
							}
						} else { //if not touching player
							// Away from the player the timer counts down. At -1 the object rests
							// in state 2 with tile 97 for about 40 frames, then returns to state 3
							// with tile 98 and 20 frames.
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
					// State 3 falls into default here, which only breaks.
					default:
						break;
					}
					renderer.addSprite(sprite[1], (short) ((sprite[2] - 2)), sprite[4], 2, (byte) 0);
					renderer.addSprite((short) ((sprite[1] + 8)), (short) (sprite[2] - 2), sprite[4], 2, (byte) 0);
					renderer.addSprite((short) ((sprite[1] + 16)), (short) (sprite[2] - 2), sprite[4], 2, (byte) 0);
					renderer.addSprite((short) ((sprite[1] + 24)), (short) (sprite[2] - 2), sprite[4], 2, (byte) 0);
					break;

				case 4: // '\004'
					// Damage applies only on levels 3 to 5.
					if (level > 0 &&  intersectsRegion(2, 0, sprite[1] - renderer.getTileWidth(sprite[4]) / 2,
							sprite[2] - renderer.getTileHeight(sprite[4]) / 2, renderer.getTileWidth(sprite[4]), renderer.getTileHeight(sprite[4])) == 1
							&& gameState != 4 && blockFlag == 0 && level > 2 && level < 6) {
						takeDamage(10, true);
					}
					if (sprite[3] == 0) {
						sprite[4] = 106;
					} else if (sprite[3] == 3) {
						sprite[4] = 107;
					}
					// This is a six-step cycle: tile 106 shows for steps 0-2 and 107 for steps
					// 3-5.
					sprite[3]++;
					if (sprite[3] == 6) {
						sprite[3] = 0;
					}
					renderer.addSprite((short) (sprite[1] + 4), (short) (sprite[2] + 4), sprite[4], 2, (byte) 0);
					break;

				case 0: // '\0'
					switch (sprite[3]) {
					case 0: // '\0'
						if (hitsTile(sprite[1], sprite[2], (short) 6, (short) Math.abs(sprite[4] - sprite[2])) == 1 && activeTarget >= 0 && (gameState == 13 || gameState == 14 || gameState == 15 || gameState == 22 || gameState == 26 || gameState == 16 || gameState == 17 || gameState == 18)) {
							objects[sprite[5]][3] = 1;
							sprite[3] = 1;
						}
						break;
					case 1: // '\001'
						// After the hit frame the object stays parked off screen.
						sprite[1] = -1000;
						break;
					default:
						break;
					}
					addLine(sprite[1] - renderer.viewX + 3, sprite[2] - renderer.viewY - 4, sprite[1] - renderer.viewX + 3, sprite[4] - renderer.viewY, 0xbda242);
					addLine(sprite[1] - renderer.viewX + 4, sprite[2] - renderer.viewY - 4, sprite[1] - renderer.viewX + 4, sprite[4] - renderer.viewY, 0xbda242);
					break;

				case 7: // '\007'
					{
						int rectX = 0;
						int rectW = 16;
						// On levels 3 and 6 the trigger widens to a 100 px box starting 50 px left
						// of x. Elsewhere it is 16 px wide, starting at x.
						if (level == 3 || (level == 6)) {
							rectX = 50;
							rectW = 100;
						}
						if (intersectsRegion(2, 0, sprite[1] - rectX, sprite[2], rectW, 16) == 1 && (level != 0 || controlMode != 2) && controlMode != 0 && gameState != 38) {
							// State 38 can be entered only from states 0 to 3. On level 6 the
							// player's world position is stored in markers[2].
							if (gameState == 0 || gameState == 1 || gameState == 2 || gameState == 3) {
								gameState = 38;
								score2 = 0;
								attackMode = 2;
								if (level == 6) {
									markers[2][1] = (short) (playerX + scrollX);
									markers[2][2] = (short) (playerY + scrollY);
								}
							}
						}
						break;
					}

				case 9: // '\t'
					switch (sprite[3]) {
					case 0: // '\0'
						{
							short tileId = sprite[4];
							int tileW = renderer.getTileWidth(tileId);
							int tileH = renderer.getTileHeight(tileId);
							if (intersectsRegion(2, 0, sprite[1] - tileW / 2, sprite[2] - tileH / 2, tileW, tileH + 32) == 1) {
								// claim the first free chain element slot
								for (int chainSlot = 23; chainSlot < objects.length; chainSlot++) {
									// A type-57 row with a state below -1 counts as free, and
									// setting -1 claims it. If no row is free, the object stays in
									// state 0 and tries again next frame.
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
							renderer.addSprite(sprite[1], (short) (sprite[2] + 4), (short) (sprite[4] + sprite[5]), 2, (byte) 0);
							// Toggling bit 0 alternates between tile sprite[4] and sprite[4] + 1
							// each frame.
							sprite[5] ^= 1;
							break;
						}
					case 1: // '\001'
						renderer.addSprite(sprite[1], (short) (sprite[2] + 4), sprite[4], 2, (byte) 0);
						break;
					case 2: // '\002'
						// At 0 the linked object is triggered. The decrement below then leaves
						// sprite[5] at -1 when state 3 begins.
						if (sprite[5] == 0) { 
							objects[sprite[6]][3] = 1;
							sprite[3] = 3;

						} else if (sprite[5] > 0) {
							if (sprite[5] % 2 == 0) {
								renderer.addSprite(sprite[1], (short) (sprite[2] + 16), (short) 108, 2, (byte) 0);
							} else {
								// Odd counts draw tile 108 with transform 4 instead of 0, so the
								// two alternate frame by frame.
								renderer.addSprite(sprite[1], (short) (sprite[2] + 16), (short) 108, 2, (byte) 4);
							}
						}
						sprite[5]--;
						break;
					case 3: // '\003'
						// The count goes from -1 up to 1, so state 4 starts on the third frame.
						if (sprite[5] > 0) {
							sprite[3] = 4;
						} else {
							sprite[5]++;
						}
						break;
					case 4: // '\004'
						// Rows below 38 hand the player to row objIndex + 1, which must exist.
						// From row 38 on, the level ends with the result screen.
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
							menuItems = buildResultLines(); 
							ScorpionKingApp.animMode = 6;
						}
						break;
					default:
						break;
					}
					break;

				case 11: // '\013'
					// sprite[3] toggles every frame, so the overlay shows on alternate frames
					// only. It also needs the player within half a screen horizontally, facing the
					// object, and less than 56 px below it.
					if (sprite[3] == 1) {
						if (Math.abs(scrollX + playerX - sprite[1]) < GameCanvas.screenWidth / 2) {
							if ((scrollX + playerX < sprite[1] && facing == 0) || (scrollX + playerX > sprite[1] && facing == 4)) {
								if (scrollY + playerY > sprite[2] && (scrollY + playerY - sprite[2]) < 56) {
									if (gameState == 0 || gameState == 1) {
										renderer.addSprite((short) (scrollX + playerX), (short) (scrollY + playerY - 20), (short) 123, 2, (byte) facing);
									}
								}
							}
						}
					}
					sprite[3] ^= 1;
					break;

				case 12: // '\f'
					if (cursorX2 != 400 && controlMode == 1 && intersectsRegion(2, 0, sprite[1], sprite[2], 80, 20) == 1) {
						renderer.addSprite((short) (scrollX + playerX), (short) (scrollY + playerY - 40), sprite[3], 2, (byte) sprite[4]);
					}
					break;

				case 13: // '\r'
					if (attackMode == 1 && hitsTile(sprite[1], sprite[2], (short) 6, (short) Math.abs(sprite[4] - sprite[2])) == 1
							&& (gameState == 13 || gameState == 14 || gameState == 15 || gameState == 22 || gameState == 26 || gameState == 16 || gameState == 17 || gameState == 18)
							&& objects[sprite[6]][0] == 50) {
						// Rows 3 to 5 get type -1, which no case handles, so they stop updating
						// and drawing.
						objects[3][0] = -1;
						objects[4][0] = -1;
						objects[5][0] = -1;
						objects[sprite[6]][3] = 1;
					}
					addLine(sprite[1] - renderer.viewX + 4, sprite[2] - renderer.viewY, sprite[4] - renderer.viewX + 4, sprite[5] - renderer.viewY, 0xbda242);
					addLine(sprite[1] - renderer.viewX - 1 + 4, sprite[2] - renderer.viewY + 1, sprite[4] - renderer.viewX - 1 + 4, sprite[5] - renderer.viewY + 1, 0xbda242);
					break;

				case 14: // '\016'
					{
						int playerBoxX = scrollX + playerX - 16;
						// In gameState 2 or 3 the player box is 20 px high and shifted down 18.
						// Otherwise it is 40 px high.
						int playerBoxY = scrollY + playerY - 16 + (gameState != 2 && gameState != 3 ? 0 : 18);
						int playerBoxOffset = 0;
						int playerBoxH = gameState != 2 && gameState != 3 ? 40 : 20;
						short tileId = sprite[4];
						int tileW = renderer.getTileWidth(tileId);
						int tileH = renderer.getTileHeight(tileId);
						int chainBoxX = sprite[1] - tileW;
						int chainBoxY = sprite[2] + sprite[6] - tileH / 2;
						int chainBoxW = tileW * 2;
						int chainBoxH = tileH;
						// sprite[6] is the chain's extension, sprite[5] its step per frame, sprite[7] a timer
						renderer.addSprite(sprite[1], (short) (sprite[2] + sprite[6] - 4), sprite[4], 2, (byte) 0);
						switch (sprite[3]) {
						case 0: // '\0'
							// The idle delay falls by 2 per frame. After that the chain extends 4
							// px per frame, with a 10-frame hold.
							sprite[7] -= 2;
							if (sprite[7] <= 0) {
								sprite[5] = 4;
								sprite[3] = 1;
								sprite[7] = 10;
							}
							break;

						case 1: // '\001'
							if (rectsIntersect((short) playerBoxX, (short) playerBoxY, (short) 32, (short) playerBoxH, (short) chainBoxX, (short) chainBoxY, (short) chainBoxW, (short) chainBoxH) == 1) {
								if ((playerBoxX < sprite[1] && facing == 0) || (playerBoxX > sprite[1] && facing == 4)) {
									// heldIndex points at this row only while the boxes overlap
									// and the player faces the chain. It is cleared on any other
									// frame and when the chain fully retracts.
									heldIndex = objIndex;
								} else if (heldIndex == objIndex) {
									heldIndex = -1;
								}
							} else if (heldIndex == objIndex) {
								heldIndex = -1;
							}
							if (blockFlag == 0 && intersectsRegion(2, 0, (short) (sprite[1] - tileW / 2 + 4), (short) (sprite[2] + sprite[6] - tileH / 2), 8, (short) tileH / 2) == 1 && (gameState == 2 || gameState == 16 || gameState == 17)) {
								takeDamage(100, false);
							}
							// Past tileH + 8 the chain stops and holds for sprite[7] frames. The
							// effect is queued only on the first stopped frame, because sprite[5]
							// is zeroed right after. The chain then retracts 1 px per frame.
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
								if (heldIndex == objIndex) {
									heldIndex = -1;
								}
								sprite[3] = 0;
								// Masking keeps the value non-negative, so the delay is 25 to 49.
								// At 2 per frame that is 13 to 25 idle frames.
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
						renderer.addSprite(sprite[1], (short) (sprite[2] - 4), (short) (sprite[4] + 1), 2, (byte) 0);
						break;
					}

				// The position of default among the cases does not change which case matches.
				default:
					break;
				
					
				case 17: // '\021'
					switch (sprite[3]) {
					case 0:
						{
							int rectAl = 0;
							int rectBl = 0;
							// The savepoint fires once, then is parked off screen so it cannot
							// trigger again.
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
				
				
				case 16: // '\020'
				case 59: // ';'
					switch (sprite[3]) {
					case 1: // '\001'
						if (overlapsPlayer(0, objIndex) == 1 && controlMode == 1) {
							// Energy pickups are taken only below full energy. At 100 they stay in
							// place.
							if (sprite[0] == 59 && energy < 100) { 
								energy = 100;
								sprite[1] = -1000;
								sprite[2] = -1000;
								sprite[3] = 2;
							} else if (sprite[0] == 16) {
								frameInterval += 10;
								sprite[1] = -1000;
								sprite[2] = -1000;
								healthPoints = 1;
								cursorX = 0;
								message = "10";
							}
							itemCount++;
						}
						renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, (byte) 0);
						break;
					default:
						break;
					}
					break;

				case 18: // '\022'
					switch (sprite[3]) {
					case 1: // '\001'
						playerX = objects[sprite[5]][1] - 40;
						playerY = objects[sprite[5]][2] - 40;
						objects[sprite[5]][3] = 2;
						objects[sprite[5]][5] = 2;
						controlMode = -1;
						animMode = 0;
						// Type -1000 matches no case, so the object is inert from now on.
						sprite[0] = -1000;
						sprite[1] = -1000;
						sprite[2] = -1000;
						renderer.scrollTo(playerX, playerY);
						break;

					default:
						break;
					}
					break;

				case 50: // '2'
					switch (sprite[3]) {
					case 1: // '\001'
						{
							int offsetY = 0;
							int offsetY2 = 0;
							if (objects[sprite[5]][0] == 51 && objects[sprite[5]][3] == 0) {
								objects[sprite[5]][3] = 1;
							}
							// Tile 7 or any tile above 16 below the object lets it fall 8 px per
							// frame. The saved 3x3 block is written back once, guarded by the sign
							// of sprite[6].
							if (getObjectTile(0, 8, objIndex) == 7 || getObjectTile(0, 8, objIndex) > 16) {
								if (sprite[6] >= 0) {
									// State 37 records that the player was in 2, 16, 17 or 37.
									// State -1 later maps 37 back to 2 and 36 back to 0.
									if (gameState == 37 || gameState == 2 || gameState == 16 || gameState == 17) {
										gameState = 37;
									} else {
										gameState = 36;
									}
									// write the saved 3x3 tile block back into the map
									int tileIndex = 0;
									for (int row = 0; row < 3; row++) {
										for (int col = 0; col < 3; col++) {
											// The index is row * mapColumns + column on the 8 px
											// grid around the object. For example, x=80, y=40
											// covers rows 4-6 and columns 9-11. sprite[6..14] hold
											// the nine saved tiles row by row.
											renderer.mapTiles[(sprite[2] - 8 + row * 8) / 8 * mapColumns + (sprite[1] - 8 + col * 8) / 8] = sprite[6 + tileIndex];
											tileIndex++;
										}
									}
									// Negating marks the block as restored. A saved tile of 0
									// stays 0 when negated, so the restore would run again.
									objects[objIndex][6] = (short) (-objects[objIndex][6]);
									renderer.drawClipped((short) (sprite[1] - 8), (short) (sprite[2] - 8), 24, 24);
								} else {
									sprite[2] += 8;
								}
							} else {
								if (objects[sprite[5]][0] == 58) {
									objects[sprite[5]][3] = 1;
									objects[sprite[5]][5] = 1;
								}
								// Otherwise the object stops and fills its 3x3 block with tile 7.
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

					case -1: // '\377'
						if (gameState == 37 || gameState == 36) {
							gameState = gameState != 37 ? 0 : 2;
							score2 = 0;
						}
						break;

					default:
						break;
					}
					renderer.addSprite((short) (sprite[1] + 4), (short) (sprite[2] + 4), sprite[4], 2, (byte) 0);
					break;

				case 51: // '3'
					if (level > 2) {
						updateEnemy(sprite, objIndex);
					}
					break;

				case 52: // '4'
					{
						short layer_ = sprite[2];
						if (sprite[3] != 2) {
							int segment = 0;
							// Draws the column by stepping up 4 px at a time until the tile 8 px
							// above is 19. sprite[2] is restored afterwards, so drawing moves
							// nothing.
							while (getObjectTile(0, -8, objIndex) != 19) {
								renderer.addSprite((short) (sprite[1] + renderer.getTileWidth(sprite[4]) + 2), sprite[2], sprite[4], 2, (byte) 0);
								sprite[2] -= 4;
							}
						}
						sprite[2] = layer_;
						switch (sprite[3]) {
						case 1: // '\001'
							if (objects[sprite[5]][3] == 0) {
								objects[sprite[5]][3] = 1;
								if (gameState == 10 || gameState == 18) {
									gameState = 12;
								}
							} else if (getObjectTile(0, -8, objIndex) != 19) {
								// One step up: restore the three saved tiles of this row, move up
								// 8 px, save the row above into sprite[6..8], and stamp 10, 16, 10
								// over it. In gameState 12 the player rides up with it.
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] - 8) / 8] = sprite[6];
								renderer.mapTiles[sprite[2] / 8 * mapColumns + sprite[1] / 8] = sprite[7];
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] + 8) / 8] = sprite[8];
								sprite[2] -= 8;
								if (gameState == 12) {
									playerY -= 8;
								}
								sprite[6] = renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] - 8) / 8];
								sprite[7] = renderer.mapTiles[sprite[2] / 8 * mapColumns + sprite[1] / 8];
								sprite[8] = renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] + 8) / 8];
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] - 8) / 8] = 10;
								renderer.mapTiles[sprite[2] / 8 * mapColumns + sprite[1] / 8] = 16;
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] + 8) / 8] = 10;
								renderer.drawClipped((short) (sprite[1] - 8), sprite[2], 24, 16);
							} else if (gameState == 12) {
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] - 8) / 8] = 10;
								renderer.mapTiles[sprite[2] / 8 * mapColumns + sprite[1] / 8] = 16;
								renderer.mapTiles[sprite[2] / 8 * mapColumns + (sprite[1] + 8) / 8] = 10;
								renderer.drawClipped((short) (sprite[1] - 8), sprite[2], 24, 8);
								sprite[1] = -1000;
								sprite[3] = 2;
								playerY -= 8;
								gameState = 10;
							}
							break;
						default:
							break;
						}
						break;
					}

				case 53: // '5'
					// Errors here are caught locally, so the remaining objects still update.
					try {
						switch (sprite[3]) {
						case 0: // '\0'
							if (isBlockedAt(0, objIndex) == 1 && (gameState == 13 || gameState == 14 || gameState == 15 || gameState == 16 || gameState == 17)) {
								sprite[3] = 1;
							}
							break;

						case 1: // '\001'
							// Moves 4 px right per frame while its tile advances up to 86.
							if (sprite[4] < 86) {
								sprite[4]++;
								sprite[1] += 4;
							} else {
								if (controlMode == 0) {
									destroyOverlapping((short) 0, objIndex);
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
						renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, (byte) 0);
					} catch (Exception e) {
					}
					break;

				case 54: // '6'
					{
						int l_ = Math.abs(sprite[1] - (playerX + scrollX));
						int j_2 = 0;
						// While animMode is non-zero the object is only drawn, frozen in place.
						if (animMode != 0) {
							renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, (byte) sprite[5]);
						} else {
							if (isBlockedAt(0, objIndex) == 1 && (gameState == 13 || gameState == 14 || gameState == 15 || gameState == 16 || gameState == 17)) {
								enqueueSprite(7, 77, sprite[1], sprite[2], 78, sprite[5]);
								sprite[1] = -1000;
							} else if (touchesPlayer((short) (sprite[1] - (sprite[5] == 0 ? 1 : 1) * renderer.getTileWidth(sprite[4]) / 2), (short) (sprite[2] - renderer.getTileHeight(sprite[4]) / 2), (short) renderer.getTileWidth(sprite[4]), (short) renderer.getTileHeight(sprite[4])) == 1) {
								sprite[4] = (short) (sprite[4] != 76 ? 76 : 75);
								sprite[5] = (short) (sprite[5] != 0 ? (scrollX + playerX >= sprite[1] ? 4 : 0) : scrollX + playerX >= sprite[1] ? 4 : 0);
								if (gameState != 4 && blockFlag == 0) {
									takeDamage(10, false);
								}
							} else {
								sprite[4] = (short) (sprite[4] != 74 ? 74 : 75);
								switch (sprite[3]) {
								default:
									break;

								case 0: // '\0'
									// sprite[5] 0 faces left and 4 faces right. The probes look 16
									// px left or 8 px right. It keeps walking while the tile ahead
									// 12 px up reads 16 or more and the one 8 px down reads below
									// 16; otherwise it turns. A chase starts when the player is
									// within 32 px on the side it faces.
									if (getObjectTile(sprite[5] == 0 ? -16 : 8, -12, objIndex) >= 16 && getObjectTile(sprite[5] == 0 ? -16 : 8, 8, objIndex) < 16) {
										if (l_ < 32 && sprite[5] == (playerX + scrollX < sprite[1] ? 0 : 4)) {
											sprite[5] = (short) (playerX + scrollX < sprite[1] ? 0 : 4);
											sprite[3] = 1;
										}
									} else {
										sprite[5] ^= 4;
									}
									// (1 - (sprite[5] >> 1)) * 2 gives 2 for facing 0 and -2 for
									// facing 4, so x moves by -2 or +2.
									sprite[1] -= (short) ((1 - (sprite[5] >> 1)) * 2);
									break;

								case 1: // '\001'
									if (getObjectTile(sprite[5] == 0 ? -16 : 8, -8, objIndex) >= 16 && getObjectTile(sprite[5] == 0 ? -16 : 8, 8, objIndex) < 16) {
										if (l_ > 8) {
											sprite[5] = (short) (playerX + scrollX < sprite[1] ? 0 : 4);
										}
										sprite[1] -= (short) ((1 - (sprite[5] >> 1)) * 2);
										break;
									}
									// When blocked, it waits out sprite[6] if close to or facing
									// the player, then turns and patrols again with a 20-frame
									// wait. Otherwise it just turns.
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

				case 57: // '9'
					switch (sprite[3]) {
					case 1: // '\001'
						if (controlMode == 1 && intersectsRegion(2, 0, sprite[1] - 30, sprite[2] - renderer.getTileHeight(sprite[4]) / 2, 60, renderer.getTileHeight(sprite[4])) == 1) {
							takeDamage(100, false);
						}
						for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
							// Enemies already in state 8 are skipped, so each is handled once. Any
							// that leave state 2 decrement alertCount.
							if (enemies[enemyIndex][7] == 8 || intersectsRegion(1, enemyIndex, sprite[1] - 40, sprite[2] - renderer.getTileHeight(sprite[4]) / 2, 80, renderer.getTileHeight(sprite[4])) != 1) {
								continue;
							}
							if (enemies[enemyIndex][7] == 2) {
								alertCount--;
							}
							enemies[enemyIndex][7] = 8;
							enemies[enemyIndex][12] = 0;
							enemies[enemyIndex][13] = 0;
							enemies[enemyIndex][8] = (short) animTable2[enemies[enemyIndex][0]][enemies[enemyIndex][7]][0];
						}
						enqueueSprite(10, 103, sprite[1], sprite[2], 106, sprite[5]);
						sprite[1] = -1000;
						break;

					case -1: // '\377'
					case 0: // '\0'
						renderer.addSprite(sprite[1], sprite[2], sprite[4], 2, (byte) 0);
						break;

					default:
						break;
					}
					break;

				case 58: // ':'
					switch (sprite[3]) {
					default:
						break;

					case 0: // '\0'
						// Pressed by the player or by the box around enemies[0].
						if (overlapsPlayer(0, objIndex) == 1 || intersectsRegion(0, objIndex, enemies[0][1] + Math.abs(enemies[0][3]) - 12, enemies[0][2] + enemies[0][4] - 16, 24, 36) == 1) {
							sprite[3] = 1;
						}
						break;

					case 1: // '\001'
						// Acts once per press: a type-3 target toggles, and a type-18 target is
						// moved here and triggered.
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

					case 2: // '\002'
						// A non-zero sprite[5] keeps it pressed for good. Otherwise it releases
						// when nothing stands on it, toggling a type-3 target back.
						if (sprite[5] == 0 && overlapsPlayer(0, objIndex) == 0 && intersectsRegion(0, objIndex, enemies[0][1] + Math.abs(enemies[0][3]) - 12, enemies[0][2] + enemies[0][4] - 16, 24, 36) == 0) {
							if (objects[sprite[6]][0] == 3) {
								objects[sprite[6]][3] ^= 1;
							}
							sprite[4] = 68;
							sprite[3] = 0;
						}
						break;
					}
					renderer.addSprite(sprite[1], (short) (sprite[2] + 4), sprite[4], 2, (byte) 0);
					break;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

}
