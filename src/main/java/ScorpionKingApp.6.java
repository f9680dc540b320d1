import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet whose run loop drives everything from canvas.screenState. The screens are 0 and 4
 * (splash), 1 (title), 2 (menus, chosen by difficulty), 3 (gameplay) and 5 (level transitions,
 * chosen by animMode). Each outer pass handles screen 3 once, then stays in whichever other screen
 * loop matches until the state changes.
 */
public class ScorpionKingApp extends MIDlet implements Runnable {
    public static int scrollY;
    static boolean isPaused;
    private static int fallCounter;

    static TileMapRenderer renderer;

    String[][] dialogLines;
    /**
     * Starts at -1 and is set to 0 when level 5 starts.
     */
    static int arrowDirection = -1;
    static int energy = 100;

    /* ================================================================ */
    /*  FIELDS                                                          */
    /* ================================================================ */

    // ---- MIDlet lifecycle ----

    public ScorpionKingCanvas canvas;           // rendering & input canvas
    private long frameStartTime;                // timestamp of current frame

    // ---- game state ----

    byte level;                                 // current level (0,1,2,...)
    int healthPoints;
    private int lives;
    public static byte difficulty = 0;          // current menu screen
    private int bonusState;

    // ---- transition / animation state ----

    byte animFrame;                             // next transition mode
    private static int dirtyFlag = 0;

    // ---- player state ----

    static int animMode;                        // current mode of the active screen
    static int attackTimer;                     // mode to resume after the pause menu, -1 = none

    public int playerX;
    public int playerY;

    private int[][] animFrames;

    public short[][] objects;                   // level entity list [index][property]

    private byte facing;                        // player facing direction
    byte attackMode;

    public int score;

    private int menuMax;                        // highest level reached

    // ---- menu / UI state ----

    static byte menuCursor = 0;                 // current menu selection index
    private int controlsOption;                 // current level + 1
    TextField nameField;                        // name entry for high scores

    // ---- string arrays ----

    String[] menuItems;
    String[][] optionLabels;                    // menu strings  [menu][item]
    String[][] dialogText;
    static String[] menuMessage;                // strings of the current menu
    String[] textLines;

    // ---- other state ----

    public static short cursorX2;
    short storedShort;
    int storedInt;
    private byte[] byteData;
    short baseValue = 62;
    int counterValue;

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

                // In screen 3, mode 0 is live play and modes 1 to 4 idle with 100 ms waits. Any
                // other value, such as -1 from menu 22, does nothing here.
                switch (animMode) {

                    /* --- running: update, open the pause menu on Start --- */
                    case 0:
                        update();
                        if (!isPaused && !isStartPressed()) break;

                        // optionLabels is loaded on demand before its pause-menu strings at index
                        // 3 are read.
                        if (optionLabels == null) loadTexts(0);
                        // Start is cleared before the pause menu opens because Start in that menu
                        // (difficulty 9) resumes play. Left set, the same press would close the
                        // menu on its first pass.
                        canvas.keyStates[14] = false;
                        canvas.screenState = 2;
                        difficulty = 9;
                        menuMessage = optionLabels[3];
                        menuCursor = 0;
                        isPaused = false;
                        break;

                    /* --- waiting: open the pause menu when paused --- */
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // These modes never check Start; only isPaused opens the pause menu from
                        // here.
                        waitFrame(100);
                        if (isPaused) {
                            canvas.screenState = 2;
                            difficulty = 9;
                            menuMessage = optionLabels[3];
                            menuCursor = 0;
                            // Remembers the mode being waited in so the pause menu resumes into
                            // it. Resuming sets attackTimer back to -1.
                            attackTimer = animMode;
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
                    // This loop never advances progress itself; it only polls every 10 ms until
                    // progress exceeds 200.
                    waitFrame(10);
                } else {
                    try {
                        // The old image is released and the heap collected before the next one
                        // loads, so two splash images are not held at once. If createImage throws,
                        // the exception is swallowed, the state stays 0 and the load repeats on
                        // the next pass with logo left null.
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
                // progress counts passes of this loop, each followed by waitFrame(1); at 100 the
                // title images load. A failed load leaves the state at 4, and since progress stays
                // at or above 100, the load is retried on every following pass.
                canvas.progress++;
                // After 100 frames, swap to title screen (screen 1)
                if (canvas.progress >= 100) {
                    try {
                        ScorpionKingCanvas.logo = null;
                        System.gc();
                        ScorpionKingCanvas.logo = Image.createImage("/titlescreen.png");
                        ScorpionKingCanvas.background = Image.createImage("/font.png");
                        ScorpionKingCanvas.icon = Image.createImage("/font1.png");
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

                        // Always go to Main Menu (difficulty = 0)
                        difficulty = 0;

                        System.gc();
                        // optionLabels must be loaded by this point. If it is null, the exception
                        // is swallowed and the state stays 1, so this step repeats on the next
                        // pass.
                        menuMessage = optionLabels[difficulty];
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
                runPhase();
            }
        }
    }

    /**
     * Menu loop — handles navigation and selection for the menu
     * screen selected by difficulty.
     */
    private final void runPhase() {
        // Each pass acts on at most one menu input, then waits through waitFrame(100).
        frameStartTime = System.currentTimeMillis();

        switch (difficulty) {

            /* --------------------------------------------------------
             * MAIN MENU (difficulty 0)
             * Select confirms the item under the cursor.
             * -------------------------------------------------------- */
            case 0:
                switch (menuCursor) {

                    case 0:
                        if (isSelectPressed()) {
                            // Keys 13 and 8 are cleared together whenever a Select or Menu press
                            // is acted on, so the screen just opened does not act on the same
                            // press.
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;

                            // With no saved game the player goes straight to level select.
                            // Otherwise the Continue/Restart menu opens, and its strings sit at
                            // optionLabels[2], not at its screen number.
                            if (hasSavedGame() < 1) {
                                difficulty = 1;
                                menuMessage = optionLabels[difficulty];
                            } else {
                                // Go to Continue/Restart sub-menu
                                difficulty = 21;
                                menuMessage = optionLabels[2];
                            }
                            menuCursor = 0;
                        }
                        break;

                    case 1:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;
                            loadTexts(0);
                            difficulty = 2;
                            menuCursor = 0;
                        }
                        break;

                    case 2:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;
                            difficulty = 16;
                            menuCursor = 0;
                        }
                        break;

                    case 3:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;
                            difficulty = 20;
                            menuCursor = 0;
                        }
                        break;

                    case 4:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;
                            loadTexts(0);
                            difficulty = 8;
                            menuCursor = 0;
                        }
                        break;

                    case 5:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;
                            difficulty = 18;
                            menuCursor = 0;
                        }
                        break;
                }
                break;

            /* --------------------------------------------------------
             * LEVEL SELECT (difficulty 1)
             *   Select -> Enter level
             *   Start  -> Back to Main Menu
             * -------------------------------------------------------- */
            case 1:
                if (isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;
                    // The cursor index becomes the level number, so this menu's item order must
                    // match level numbering. animFrame 3 makes transition mode 0 pass through mode
                    // 3 before play, except for levels 0 and 3, which use mode 1.
                    level = menuCursor;
                    resetClock();
                    canvas.screenState = 5;
                    animFrame = 3;
                    animMode = 0;
                    lives = 0;
                } else if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 0;
                    menuMessage = optionLabels[difficulty];
                    menuCursor = 0;
                }
                break;

            /* --------------------------------------------------------
             * (difficulty 2)
             * Returns to Main Menu on Start.
             * -------------------------------------------------------- */
            case 2:
                if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 0;
                    menuMessage = optionLabels[difficulty];
                    // Screens returning to the Main Menu put the cursor back on the item that
                    // opened them: 1 here, 4 from screen 8, 2 from high scores, 3 from erase and 5
                    // from quit.
                    menuCursor = 1;
                }
                break;

            /* --------------------------------------------------------
             * (difficulty 8)
             * Returns to Main Menu on Start.
             * -------------------------------------------------------- */
            case 8:
                if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 0;
                    menuMessage = optionLabels[difficulty];
                    menuCursor = 4;
                }
                break;

            /* --------------------------------------------------------
             * PAUSE MENU (difficulty 9)
             * Options shown:
             *   0 = Resume Game
             *   1 = Screen 17
             *   2 = Quit to Main Menu (difficulty 19 confirmation)
             * Start = Resume game
             * -------------------------------------------------------- */
            case 9:
                switch (menuCursor) {

                    case 0:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;
                            canvas.keyStates[14] = false;

                            // Resume gameplay
                            canvas.screenState = 3;
                            // attackTimer holds the mode to return to, or -1 when the pause came
                            // from live play. It is reset to -1 below so a later pause from play
                            // does not reuse it.
                            if (attackTimer != -1) {
                                animMode = attackTimer;
                            } else {
                                animMode = 0;
                            }
                            isPaused = false;

                            if (animMode == 0 && attackMode == 0) {
                                if (cursorX2 > 0) {}
                            } else {
                                // Anything other than live play with attackMode 0 asks the canvas
                                // for screen 5 on resume.
                                canvas.showScreen(5);
                            }
                            attackTimer = -1;
                        }
                        break;

                    case 1:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;
                            difficulty = 17;
                            menuCursor = 0;
                        }
                        break;

                    case 2:
                        if (isSelectPressed()) {
                            canvas.keyStates[13] = false;
                            canvas.keyStates[8] = false;
                            difficulty = 19;
                            menuCursor = 0;
                        }
                        break;
                }

                if (isStartPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;
                    // Start is cleared before returning to screen 3, where case 0 would otherwise
                    // see it and reopen this menu at once.
                    canvas.keyStates[14] = false;

                    // Resume gameplay
                    canvas.screenState = 3;
                    if (attackTimer != -1) {
                        animMode = attackTimer;
                    } else {
                        animMode = 0;
                    }
                    isPaused = false;
                    attackTimer = -1;
                }
                break;

            /* --------------------------------------------------------
             * NAME ENTRY (difficulty 12)
             * Select/Start stores the entered name and shows the
             * high scores.
             * -------------------------------------------------------- */
            case 12:
                if (isSelectPressed() || isStartPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;
                    canvas.keyStates[14] = false;

                    loadTexts(0);
                    difficulty = 16;
                    menuCursor = 0;
                    // The name is read from nameField before the canvas is made current again, and
                    // saveSettings runs after the name is stored.
                    saveHighScoreName(nameField.getString());
                    saveSettings();
                    // Makes the canvas the current displayable again so drawing and key input
                    // return to it after name entry.
                    Display.getDisplay(this).setCurrent(canvas);
                    canvas.showScreen(2);
                }
                break;

            /* --------------------------------------------------------
             * (difficulty 13)
             * Select/Menu re-enters the current level.
             * Start ends the game and checks the high score table.
             * -------------------------------------------------------- */
            case 13:
                if (isMenuPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;

                    // The dialog arrays are dropped and the heap collected before the level is
                    // reloaded, so the old text is not held while the new level is built.
                    dialogText = (String[][]) null;
                    dialogLines = (String[][]) null;
                    System.gc();

                    // Pause to wait for next frame to settle
                    isPaused = true;
                    waitFrame(1);

                    // Re-enter the level
                    enterLevel(level, false, true);

                    isPaused = false;
                    // Incremented once per retry from this menu, before saveSavepoint runs.
                    bonusState++;
                    saveSavepoint();

                    canvas.screenState = 3;
                    animMode = 0;

                    renderer.spriteCount = 0;
                    // With attackMode nonzero the camera target moves down by score; e.g. playerY
                    // 88 and score 16 scroll to y 104. Both values are cast to short, so they must
                    // stay within -32768..32767.
                    renderer.scrollTo((short) playerX,
                            (short) (playerY + (attackMode == 0 ? 0 : score)));

                } else if (isStartPressed()) {
                    // Check if this score qualifies for the high score table

                    isPaused = false;
                    canvas.keyStates[14] = false;

                    dialogText = (String[][]) null;
                    dialogLines = (String[][]) null;
                    System.gc();
                    buildResultLines();

                    // buildResultLines runs first; findHighScoreSlot then decides between name
                    // entry (difficulty 12) and the Main Menu.
                    if (findHighScoreSlot()) {
                        showNameEntry();
                        difficulty = 12;
                    } else {
                        difficulty = 0;
                        menuMessage = optionLabels[difficulty];
                        menuCursor = 0;
                    }
                }
                break;

            /* --------------------------------------------------------
             * CONTINUE / RESTART MENU (difficulty 21)
             * Options:
             *   0 = Continue from last saved level
             *   1 = Restart (difficulty 23 confirmation)
             * -------------------------------------------------------- */
            case 21:
                if (isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;

                    if (menuCursor != 0) {
                        // Restart
                        difficulty = 23;
                    } else {
                        // Continue
                        canvas.removeCommands(2);
                        // isPaused stays true across the reload and is cleared only after
                        // enterLevel returns.
                        isPaused = true;
                        waitFrame(1);

                        // controlsOption is stored as level + 1 when a level starts (transition
                        // mode 4), so this restores the last started level; e.g. 3 gives level 2.
                        // A value of 0 would give level -1.
                        level = (byte) (controlsOption - 1);
                        enterLevel(level, false, true);

                        isPaused = false;
                        // Same camera rule as the retry path in menu 13.
                        renderer.scrollTo((short) playerX,
                                (short) (playerY + (attackMode == 0 ? 0 : score)));
                        saveSavepoint();
                        canvas.screenState = 3;
                        animMode = 0;
                    }
                    menuCursor = 0;

                } else if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 0;
                    menuMessage = optionLabels[difficulty];
                    menuCursor = 0;
                }
                break;

            /* --------------------------------------------------------
             * RESTART CONFIRMATION (difficulty 23)
             * Select = delete the save and open level select
             * Start  = cancel
             * -------------------------------------------------------- */
            case 23:
                if (isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;

                    difficulty = 1;
                    menuMessage = optionLabels[difficulty];
                    try {
                        // Deletes the whole save store. Any exception, such as when no store
                        // exists, is ignored, so level select opens either way.
                        RecordStore.deleteRecordStore("savepointslot");
                    } catch (Exception e) {
                    }
                    System.gc();

                } else if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 21;
                    menuMessage = optionLabels[2];
                }
                break;

            /* --------------------------------------------------------
             * (difficulty 17)
             * Start returns to the pause menu.
             * -------------------------------------------------------- */
            case 17:
                if (isStartPressed()) {
                    animFrame = 0;
                    // The cursor returns to pause item 1, the entry that opened this screen. Start
                    // is cleared because the pause menu reads Start as resume.
                    menuCursor = 1;
                    canvas.keyStates[13] = false;
                    canvas.keyStates[14] = false;
                    difficulty = 9;
                    menuMessage = optionLabels[3];
                }
                break;

            /* --------------------------------------------------------
             * QUIT TO MAIN MENU CONFIRMATION (difficulty 19)
             * Select/Menu = Yes, back to Main Menu
             * Start       = No, back to the pause menu
             * -------------------------------------------------------- */
            case 19:
                if (isMenuPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;
                    difficulty = 0;
                    menuCursor = 0;
                    menuMessage = optionLabels[difficulty];
                    menuCursor = 0;
                    try {
                        ScorpionKingCanvas.logo = null;
                        // The Main Menu uses /title.png, not the /titlescreen.png of the title
                        // screen. If the load fails, logo stays null.
                        ScorpionKingCanvas.logo = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                } else if (isStartPressed()) {
                    // Start is cleared because the pause menu reads it as resume; the cursor
                    // returns to the Quit item.
                    canvas.keyStates[14] = false;
                    canvas.screenState = 2;
                    difficulty = 9;
                    menuMessage = optionLabels[3];
                    menuCursor = 2;
                }
                break;

            /* --------------------------------------------------------
             * ERASE HIGH SCORES CONFIRMATION (difficulty 20)
             * Select/Menu = reset the high scores.
             * Start = cancel (back to Main Menu).
             * -------------------------------------------------------- */
            case 20:
                if (isMenuPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;

                    resetHighScores();
                    difficulty = 16;
                    menuCursor = 0;

                } else if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 0;
                    menuCursor = 3;
                    menuMessage = optionLabels[difficulty];
                }
                break;

            /* --------------------------------------------------------
             * QUIT APP CONFIRMATION (difficulty 18)
             * Select/Menu = yes, quit MIDlet.
             * Start = cancel (back to Main Menu).
             * -------------------------------------------------------- */
            case 18:
                if (isMenuPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;

                    // notifyDestroyed does not call destroyApp, so nothing beyond what is already
                    // saved gets written.
                    notifyDestroyed();

                } else if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 0;
                    menuMessage = optionLabels[difficulty];
                    menuCursor = 5;
                    try {
                        ScorpionKingCanvas.logo = null;
                        ScorpionKingCanvas.logo = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                }
                break;

            /* --------------------------------------------------------
             * HIGH SCORES VIEW (difficulty 16)
             * Start = return to Main Menu (cursor -> item 2).
             * -------------------------------------------------------- */
            case 16:
                if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 0;
                    menuMessage = optionLabels[difficulty];
                    menuCursor = 2;
                }
                break;

            /* --------------------------------------------------------
             * (difficulty 15)
             * Select picks the level under the cursor.
             * Start returns to Main Menu.
             * -------------------------------------------------------- */
            case 15:
                if (isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;
                    // Only sets level; the screen and transition state are unchanged.
                    level = menuCursor;
                } else if (isStartPressed()) {
                    canvas.keyStates[14] = false;
                    difficulty = 0;
                    menuMessage = optionLabels[difficulty];
                    menuCursor = 0;
                }
                break;

            case 22:
                if (isSelectPressed()) {
                    canvas.screenState = 2;
                    loadTexts(0);
                    difficulty = 13;
                    menuCursor = 0;
                    isPaused = false;
                    // -1 matches no case in the gameplay or transition switches, so neither
                    // advances while menu 13 is open.
                    animMode = -1;
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;
                }
                break;
        }

        waitFrame(100);
    }

    /**
     * Transition screen loop — handles level intro and level changes.
     * animMode values:
     *   0 = Load the level
     *   1, 2, 3 = Wait for Select/Menu
     *   4 = Place the player and start play
     *   5 = After a level: advance to the next one or to mode 6
     *   6 = Next level, or results / name entry after the last one
     *   51 = Wait for Select/Menu, then mode 6
     */
    private final void runTransition() {
        frameStartTime = System.currentTimeMillis();

        switch (animMode) {

            /* --------------------------------------------------------
             * MODE 0 — LOAD LEVEL
             * -------------------------------------------------------- */
            case 0:

                waitFrame(1);
                enterLevel(level, true, true);
                menuCursor = 0;

                animMode = 4;                        // default: start level directly
                // Levels 0 and 3 wait for two presses (modes 1 then 3) before play. animFrame is
                // set to 6 or 2 for that wait and cleared to 0 by the first press.
                if (level == 0 || level == 3) {
                    animMode = 1;
                    if (level != 0) {
                        animFrame = 2;
                    } else {
                        animFrame = 6;
                    }
                } else {
                    // Levels other than 0 and 3 take their next mode from animFrame, so whoever
                    // starts mode 0 must first set animFrame to a valid mode. Level select and
                    // mode 5 set 3, which waits once in mode 3 before play. A value of 0 here
                    // would send the loop back to mode 0 and reload the level on every pass.
                    animMode = animFrame;
                    animFrame = 0;
                }
                break;

            /* --------------------------------------------------------
             * MODES 1-2 — wait for Select/Menu, then mode 3
             * -------------------------------------------------------- */
            case 1:
            case 2:
                try {
                    if (isMenuPressed() || isSelectPressed()) {
                        animFrame = 0;
                        menuCursor = 0;
                        animMode = 3;
                        canvas.keyStates[13] = false;
                    }
                } catch (Exception e) {}
                break;

            /* --------------------------------------------------------
             * MODE 3 — wait for Select/Menu, then mode 4
             * -------------------------------------------------------- */
            case 3:
                if (isMenuPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    menuCursor = 0;
                    animMode = 4;
                }
                break;

            /* --------------------------------------------------------
             * MODE 4 — ENTER LEVEL: place the player and start play
             * -------------------------------------------------------- */
            case 4:

                // attackMode stays 1 for levels 3 to 5 and becomes 0 for levels 0 to 2. A level
                // above 5 matches no case and keeps the previous player position.
                attackMode = 1;
                switch (level) {

                    case 0:
                    case 1:
                    case 2:
                        facing = 0;
                        attackMode = 0;

                        scrollY = 49;
                        // Half the screen height; e.g. 208 gives 104.
                        scrollY = ScorpionKingCanvas.screenHeight >> 1;
                        cursorX2 = 0;
                        // Levels 0 to 2 start at properties 4 and 5 of entity 0, so enterLevel
                        // must have filled objects first. Levels 3 to 5 use fixed positions.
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
                        healthPoints = 0;
                        break;
                }

                saveSavepoint();
                // controlsOption is one more than the level just started, so 0 means none yet.
                // menuMax keeps the highest level index started; e.g. starting level 2 with
                // menuMax 1 raises it to 2.
                controlsOption = level + 1;
                if (menuMax < controlsOption - 1) {
                    menuMax = controlsOption - 1;
                }

                // Called only after controlsOption and menuMax are updated, so those updates are
                // in place when it runs.
                saveSettings();

                canvas.screenState = 3;
                System.gc();

                renderer.scrollTo(playerX, playerY);

                if (level >= 0) {
                    animMode = 0;
                }

                renderer.scrollTo(playerX, playerY);
                animMode = 0;
                canvas.screenState = 3;
                isPaused = false;
                // Clears Start so the gameplay loop does not read a stale press as a request for
                // the pause menu on its first pass.
                canvas.keyStates[14] = false;
                break;

            /* --------------------------------------------------------
             * MODE 5 — LEVEL COMPLETE
             * Select/Menu advances to mode 6 or to the next level.
             * -------------------------------------------------------- */
            case 5:
                if (isMenuPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    // Levels 0 and 1 advance straight to the next level. Level 2 goes through mode
                    // 6, which then moves on to level 3.
                    if (level >= 2) {
                        animMode = 6;
                    } else {
                        level++;
                        animMode = 0;
                        animFrame = 3;
                    }
                }
                break;

            /* --------------------------------------------------------
             * MODE 6 — NEXT LEVEL OR RESULTS
             * After the last level, shows name entry or the Main Menu.
             * -------------------------------------------------------- */
            case 6:
                if (isMenuPressed() || isSelectPressed()) {
                    menuCursor = 0;
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;

                    // Text arrays and menuItems are released and the heap collected before the
                    // next level or the results are built.
                    dialogText = (String[][]) null;
                    dialogLines = (String[][]) null;
                    menuItems = null;
                    System.gc();

                    // Levels run 0 to 5, and finishing level 5 leads to the results. Levels 4 and
                    // 5 get animFrame 3 so mode 0 waits in mode 3; mode 0 itself routes level 3 to
                    // mode 1.
                    if (level < 5) {
                        // Advance to next level
                        level++;
                        switch (level) {
                            case 4:
                            case 5:
                                animFrame = 3;
                                break;
                        }
                        animMode = 0;

                    } else {
                        // Last level done — results
                        try {
                            // An exception here is swallowed and leaves the transition in mode 6,
                            // so the next press repeats the results step.
                            buildResultLines();
                            if (findHighScoreSlot()) {
                                showNameEntry();
                                canvas.screenState = 2;
                                difficulty = 12;
                            } else {
                                loadTexts(0);
                                difficulty = 0;
                                menuMessage = optionLabels[difficulty];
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
                if (isMenuPressed() || isSelectPressed()) {
                    canvas.keyStates[13] = false;
                    canvas.keyStates[8] = false;
                    animMode = 6;
                }
                break;
        }

        waitFrame(100);
    }
}
