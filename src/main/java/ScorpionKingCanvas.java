/*
 * A full-screen canvas that paints whichever screen `screenState` selects and turns key and
 * command events into boolean flags in `keyStates`, which the app polls. `paint` branches on
 * `screenState`: 0 is a logo with a loading bar, 1 and 4 show the logo, 2 picks a menu sub-screen
 * by `ScorpionKingApp.menuScreen`, 3 draws the tile map plus overlays by `phase`, and 5 shows text
 * screens by `phase`. `keyPressed`, `keyReleased`, `keyRepeated`, `commandAction` and `hideNotify`
 * all write the same flag array. Index 13 is the left soft key and 14 the right, while the
 * direction flags sit at the `Canvas` game-action values. Static fields in `ScorpionKingApp`
 * (`phase`, `menuScreen`, `isPaused`, `shotCharge`) are read and changed here as shared state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScorpionKingCanvas extends FullCanvas implements CommandListener, Runnable
{
    /**
     * Owning app; paint delegates all menu, text and overlay drawing to its helpers and text
     * arrays.
     */
    private ScorpionKingApp app;

    /**
     * Draws the tile map on screen 3; replaceable through setRenderer.
     */
    private TileMapRenderer renderer;
    /**
     * Held-key flags, set on press and cleared on release. Indices: UP 1, LEFT 2, num0 3, RIGHT 5,
     * DOWN 6, FIRE 8, num7 9, num9 10, left soft 13, right soft 14.
     */
    public boolean[] keyStates;

    /**
     * Selects the screen paint draws (0 to 5); any other value draws nothing.
     */
    public byte screenState = 0;
    /**
     * Loading-bar counter: the constructor sets -1, run sets 0, and each screen-0 paint adds 1.
     */
    public int progress = 0;
    public static Image logo, fontImage, font1Image;

    /**
     * Cached once in the constructor and shared statically for all layout in paint.
     */
    public static int screenWidth, screenHeight;
	/**
	 * When false, paint returns before drawing anything.
	 */
	public boolean active;

    Command leftCommand;
    Command rightCommand;

                /**
                 * Fetched fresh from each paint's Graphics and handed to the tile renderer.
                 */
                DirectGraphics directGraphics;

    final void setRenderer(TileMapRenderer renderer)
    {
        this.renderer = renderer;
    }

    public ScorpionKingCanvas(ScorpionKingApp app, TileMapRenderer renderer) {

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();

	    this.app = app;
		this.renderer = renderer;

        // set key flags
        keyStates = new boolean[17];
        active = true;

        screenState = 0;
		progress = -1;

        // A failed load only prints a message and leaves logo as it was.
        try {
           logo = Image.createImage("/iglogo.png");
        } catch (Exception ex) {
			System.out.println("Problem with logo file");
        }
   }

    protected final void paint(Graphics g) {

     try {
        // Obtained before the active check, so it is refreshed even when nothing is drawn.
        directGraphics = DirectUtils.getDirectGraphics(g);

        if (!active) return;
        switch (screenState) {

            case 0:

                g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				// Clipping to the top 78 rows keeps the centred logo clear of the bar drawn at y
				// 86.
				g.setClip(0,0,screenWidth,78);
                // The logo is centred on the screen.
                g.drawImage(logo, (screenWidth / 2), (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0x00FF0000);
				// Width is progress/2 inside a 100-pixel outline, so progress 200 fills it, and
				// the starting -1 gives 0 by integer division.
				g.fillRect(12, 86, progress/2, 10);
				g.setColor(0x00FFFFFF);
				g.drawRect(12, 86, 100, 10);
				// The bar only advances as repaints occur, one step per screen-0 frame.
				progress++;
				break;

            case 1:

                g.setColor(126, 96, 64);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.drawImage(logo, (screenWidth / 2), (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                break;

			case 2:

                // menuScreen values without a case draw nothing here.
                switch (ScorpionKingApp.menuScreen)
                {
                    case 0:

					    app.drawMenu(g);
					    app.drawSoftKeys(g, "Select", "");

                        break;

                    case 1:

					    app.drawMenu(g);
					    app.drawSoftKeys(g, "Select", "Back");

                        break;

                        //Instructions
                    case 2:

					    app.drawTitledScrollText(g, app.helpTexts, "INSTRUCTIONS",  25, 25, 9, Graphics.TOP | Graphics.HCENTER);
					    app.drawSoftKeys(g, " ", "Back");

                        break;

                    case 7:

					    app.drawMenu(g);
					    app.drawSoftKeys(g, "Select", "Back");

                        break;

                    case 8:

					    app.drawTitledScrollText(g, app.aboutTexts,  "ABOUT",  0, 25, 9, Graphics.TOP | Graphics.HCENTER);
					    app.drawSoftKeys(g, " ", "Back");

                        break;

                    case 9:

					    app.drawMenu(g);
					    app.drawSoftKeys(g, "Select", " ");

                        break;
                    case 13:

                        // isPaused swaps the yes/no prompt for a loading message on the same menu
                        // screen.
                        if (!ScorpionKingApp.isPaused) {
    					    app.drawTitledScrollText(g, app.promptTexts[1],  "",  0, 25, 7, Graphics.TOP | Graphics.HCENTER);
    					    app.drawSoftKeys(g, "Yes", "No");

                        } else {
					        clearBackground(g);

						    app.drawText(g, "Loading...", screenWidth / 2, 64, Graphics.TOP | Graphics.HCENTER, 1);
                        }

                        break;

                        //HighScores
                    case 16:

					    app.drawHighScores(g);
					    app.drawSoftKeys(g, " ", "Back");

                        break;

                        //Intro Text
                    case 17:

					    app.drawTitledScrollText(g, app.dialogLines[app.textSection], "Mission Objective", 0, 40, 7, Graphics.TOP | Graphics.HCENTER);
					    app.drawSoftKeys(g, "", "Back");
                        break;

                    case 18:

					    app.drawScrollText(g, app.promptTexts[4], 0, 20, 7, Graphics.TOP | Graphics.HCENTER);
					    app.drawSoftKeys(g, "Yes", "No");

                        break;

                    case 19:

					    app.drawScrollText(g, app.promptTexts[2], 0, 20, 7, Graphics.TOP | Graphics.HCENTER);
					    app.drawSoftKeys(g, "Yes", "No");

                        break;

                    case 20:

					    app.drawScrollText(g, app.promptTexts[0], 0, 20, 7, Graphics.TOP | Graphics.HCENTER);
					    app.drawSoftKeys(g, "Yes", "No");

                        break;

                    case 21:

                        if (!ScorpionKingApp.isPaused) {
    					    app.drawMenu(g);
    					    app.drawSoftKeys(g, "Select", "Back");
    
                        } else {
					        clearBackground(g);

						    app.drawText(g, "Loading...", screenWidth / 2, 64, Graphics.TOP | Graphics.HCENTER, 1);
                        }

                        break;

                    case 22:

					    app.drawTitledScrollText(g, app.promptTexts[3],  "",  0, 25, 7, Graphics.TOP | Graphics.HCENTER);
					    app.drawSoftKeys(g, "Ok", "");

                        break;

                    case 23:

					    app.drawScrollText(g, app.promptTexts[5], 0, 20, 7, Graphics.TOP | Graphics.HCENTER);
					    app.drawSoftKeys(g, "Yes", "No");

                        break;
                 }

                break;

                case 3:

                    // The map goes first so every overlay below is drawn on top of it.
                    renderer.render(directGraphics, 0, 0);

                    switch (ScorpionKingApp.phase)
                    {
                        // Phases 1 to 4 share one layout with only an Ok soft key; keyPressed
                        // ignores every key during phase 2 on this screen.
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4:

							app.drawLines(g);
                            app.render(g);
						    app.drawSoftKeys(g, "Ok", "");
                            break;

                        // Phase 0 is active play: markers, lines, power and health bars, with the
                        // pause soft key on the right.
                        case 0:

							app.drawSoftKeys(g, " ", "Pause");

							app.findVisibleMarkers();
							app.drawMarkers(g);

							app.drawLines(g);
							app.drawPowerBar(g);
							app.drawHealthBar(g);

							// The alert meter is drawn only while level is below 3.
							if (app.level < 3)
							{
								g.setColor(0x00ff0000);
								// Bar width is alertLevel/10 inside a 40-pixel outline; alertLevel
								// of 400 fills it.
								g.fillRect(2, 2, (ScorpionKingApp.alertLevel / 10), 10);
								g.setColor(0x00ffffff);
								g.drawRect(2, 2, 40, 10);
								app.drawText(g, " ALERT ", 10, 6, 5, 1);
							}
                            break;
                    }

                    break;

                case 4:

					g.setColor(255, 255, 255);
					g.fillRect(0, 0, screenWidth, screenHeight);

					g.drawImage(logo,  (screenWidth / 2), (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 5:

                    // Phases 2 and 4 have no case here, so nothing is drawn for them on screen 5.
                    switch (ScorpionKingApp.phase)
                    {
                        case 0: 

						    clearBackground(g);
						    app.drawText(g, "Loading...", screenWidth / 2, 64, Graphics.TOP | Graphics.HCENTER, 1);
                            break;

                        case 1:

						    app.drawScrollText(g, app.dialogLines[app.textSection], 0, 20, 8, Graphics.TOP | Graphics.HCENTER);
						    app.drawSoftKeys(g, "Ok", "");
                            break;

                        case 3:

						    app.drawTitledScrollText(g, app.dialogLines[app.textSection],  "Mission Objective", 0, 40, 7, Graphics.TOP | Graphics.HCENTER);
						    app.drawSoftKeys(g, "ok", "");

                            break;

						case 5:

						    app.drawTitledScrollText(g, app.dialogLines[1],  "Mission Accomplished", 0, 40, 7, Graphics.TOP | Graphics.HCENTER);
						    app.drawSoftKeys(g, "ok", "");
                            break;

						case 6:

    						app.drawTitledScrollText(g, app.resultLines,  "Your Scores", 0, 24, 8, Graphics.TOP | Graphics.HCENTER);
					    	app.drawSoftKeys(g, "Ok", "");
							
                            break;
                    }

                    break;
             }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the whole screen with the dark colour used behind every "Loading..." message.
     */
    final void clearBackground(Graphics g)
    {
        g.setColor(0x002e1511);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Scans indices 15 down to 0 and returns at the first set flag; index 16 is not examined.
     */
    public final boolean anyKeyPressed()
    {
        int i = 16;

        // check all flags
        while (--i >= 0) {
            if (keyStates[i]) {
                return true;
            }
        }

        // none of the flags were set
        return false;
    }

    /**
     * Clears the same range anyKeyPressed reads, indices 15 down to 0.
     */
    final void clearKeys()
    {
        int i = 16;

        // clear all flags
        while (--i >= 0) {
            keyStates[i] = false;
        }
    }

    /**
     * Several key codes map to one flag, and a press only sets flags; clearing happens in
     * keyReleased, hideNotify or clearKeys.
     */
    protected final void keyPressed(int keyCode) {

        // While phase is 2 in game, all key presses are dropped.
        if (ScorpionKingApp.phase == 2 && screenState == 3) return;

        switch (keyCode)
        {
                //  right softkey
            case -7:

                // On menu 9 the right soft key is ignored, matching the blank right label paint
                // shows there, so that screen offers no Back.
                if (screenState != 2 || ScorpionKingApp.menuScreen != 9)
                    keyStates[14] = true;
                break;

                //  left softkey
            case -6:

                keyStates[13] = true;
                break;

                //  right
            case -4:
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:

                // Canvas.RIGHT is 5, so the flag lands at index 5 whichever of the three codes
                // arrived.
                keyStates[Canvas.RIGHT] = true;
                break;

                //  left
            case -3:
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:

                keyStates[Canvas.LEFT] = true;
                break;

                //  down
            case -2:
            case Canvas.DOWN:

                keyStates[Canvas.DOWN] = true;
                break;

                //  up
            case -1:
            case Canvas.UP:

                keyStates[Canvas.UP] = true;
                break;

                //  fire / select
            case Canvas.FIRE:

                keyStates[Canvas.FIRE] = true;
                break;

                //  n0
            case Canvas.KEY_NUM0:

                // Index 3 is free because no Canvas game action used as an index here equals 3 (UP
                // 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
                keyStates[3] = true;
                break;

                //  up (in game only)
            case Canvas.KEY_NUM2:

                if (screenState == 3) keyStates[Canvas.UP] = true;
                break;

                //  fire (in game only)
            case Canvas.KEY_NUM5:

                // Key 5 fires only in active play (screen 3, phase 0), so it cannot confirm menus.
                if (screenState == 3 && ScorpionKingApp.phase == 0)
                    keyStates[Canvas.FIRE] = true;
                break;

                //  n7
            case Canvas.KEY_NUM7:

                keyStates[9] = true;
                break;

                //  down (in game only)
            case Canvas.KEY_NUM8:

                if (screenState == 3) keyStates[Canvas.DOWN] = true;
                break;

                //  n9
            case Canvas.KEY_NUM9:

                keyStates[10] = true;
                break;

            case 255:

                // Code 255 sets the same flag as the right softkey, and is suppressed for menu 9
                // as that key is.
                if (screenState != 2 || ScorpionKingApp.menuScreen != 9)
                    keyStates[14] = true;
                break;
        }
    }

    /**
     * Unlike keyPressed, releasing 2, 8 or 5 clears UP, DOWN or FIRE in every state. This drops
     * the flag even if an arrow key still holds it.
     */
    protected final void keyReleased(int keyCode)
    {
        // The same gate as keyPressed; it also skips the shotCharge step at the end.
        if (ScorpionKingApp.phase == 2 && screenState == 3) return;

        switch (keyCode)
        {
                //  right softkey
            case -7:

                if (screenState != 2 || ScorpionKingApp.menuScreen != 9) {
                    keyStates[14] = false;
                }
                break;

                //  left softkey
            case -6:

                keyStates[13] = false;
                break;

                //  right
            case -4:
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:

                keyStates[Canvas.RIGHT] = false;
                break;

                //  left
            case -3:
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:

                keyStates[Canvas.LEFT] = false;
                break;

                //  down
            case -2:
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:

                keyStates[Canvas.DOWN] = false;
                break;

                //  up
            case -1:
            case Canvas.UP:
            case Canvas.KEY_NUM2:

                keyStates[Canvas.UP] = false;
                break;

                //  fire / select
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:

                keyStates[Canvas.FIRE] = false;
                break;

            case Canvas.KEY_NUM0:

                keyStates[3] = false;
                break;

            case Canvas.KEY_NUM7:

                keyStates[9] = false;
                break;

            case Canvas.KEY_NUM9:

                keyStates[10] = false;
                break;

            case 255:

                // Release of code 255 clears index 14 without the menu-9 check its press applies.
                keyStates[14] = false;
                break;
        }

        // Runs after every key release, whatever the key: a pending shotCharge of 1 to 19 moves
        // into effectFlag and is reset to 0, while 20 advances to 21.
        if ((ScorpionKingApp.shotCharge > 0) && (ScorpionKingApp.shotCharge < 20))
        {
			// Example: shotCharge 12 becomes effectFlag 12 and shotCharge 0; a value of 0, or 21
			// and above, is left as is.
			ScorpionKingApp.effectFlag = ScorpionKingApp.shotCharge;
			ScorpionKingApp.shotCharge = 0;
        } else {

			if (ScorpionKingApp.shotCharge == 20) ScorpionKingApp.shotCharge = 21;
		}
    }

    //  replaces the soft-key commands for the screen with given ID
    public final void showScreen(int screenID)
    {
        try {


        // Both old commands come off first so only the new right command stays on the canvas.
        removeCommands(2);

        // IDs 0, 3, 5 and 8 get an empty label; an ID with no case leaves the canvas with no
        // commands.
        switch (screenID) {
            case 0:
                setRightCommand("", 0);
                break;

            case 1:
                setRightCommand(app.commandLabels[2], 0);
                break;

            case 2:
                setRightCommand(app.commandLabels[2], 0);
                break;

            case 3:
               setRightCommand("", 0);
                break;

            case 4:
                setRightCommand(app.commandLabels[7], 0);
                break;

            case 5:
                setRightCommand("", 0);
                break;

            case 6:
                setRightCommand(app.commandLabels[1], 0);
                break;

            case 7:
                setRightCommand(app.commandLabels[6], 0);
                break;

            case 8:
                setRightCommand("", 0);
                break;
        }
        } catch (Exception ex) {
        }
    }

    /**
     * Commands raise the same flags as the physical soft keys, so the game loop cannot tell them
     * apart; nothing here clears them.
     */
    public final void commandAction(Command comm, Displayable screen)
    {
        if (comm == leftCommand) {
			keyStates[13] = true;
        } else {
            // The menu-9 suppression applied to the right soft key holds for the command too.
            if (comm == rightCommand && (screenState != 2 || ScorpionKingApp.menuScreen != 9)) {
				keyStates[14] = true;
            }
        }
    }

    /**
     * The old Command is only dropped from the field, not removed from the canvas, so callers
     * remove it first, as showScreen does. The listener is re-registered on every call.
     */
    public final void setRightCommand(String text, int priority)
    {
        rightCommand = null;
        rightCommand = new Command(text, Command.OK, priority);
        addCommand(rightCommand);
		this.setCommandListener(this);
    }

    /**
     * The command is placed on another Displayable but still reports to this canvas, so choosing
     * it sets flag 14 here.
     */
    public final void setRightCommandOn(String text, Displayable disp)
    {
        rightCommand = null;
        rightCommand = new Command(text, Command.OK, 0);
        disp.addCommand(rightCommand);
		disp.setCommandListener(this);
    }

    /**
     * Side 0 removes the left command, 1 the right, 2 both; any other value does nothing.
     */
    public final void removeCommands(int side)
    {
        switch (side) {
            case 0:
                this.removeCommand(leftCommand);
                break;
            case 1:
                this.removeCommand(rightCommand);
                break;
            case 2:
                this.removeCommand(leftCommand);
                this.removeCommand(rightCommand);
                break;
        }
    }

    protected final void keyRepeated(int keyCode)
    {
        // Repeats are ignored during phase 2 or while controlMode is 0; otherwise each repeat
        // counts as a fresh press.
        if (ScorpionKingApp.phase == 2 || app.controlMode == 0) return;

        keyPressed(keyCode);
    }

   	/**
   	 * Running this resets the loading bar to empty; the next screen-0 paint draws it at width 0.
   	 */
   	public final void run() {

		progress = 0;
	}

    /**
     * Leaving the screen mid-game stores phase in pendingPhase, drops all held keys so none stay
     * stuck, and marks the game paused.
     */
    protected final void hideNotify()
    {
        // Only the game screen records the phase and pauses; menu screens keep their flags when
        // hidden.
        if (screenState == 3)
        {
			ScorpionKingApp.pendingPhase = ScorpionKingApp.phase;
			clearKeys();
			ScorpionKingApp.isPaused = true;
        }
    }
}
