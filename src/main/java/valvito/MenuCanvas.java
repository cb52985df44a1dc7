/*
 * Drives the menu as a state machine over a 128x128 area: splash, title, main menu, then options,
 * instructions, records and level select screens. Three java.util.Timer fields pace the flow: the
 * splash task shows the title after 4 seconds, the switch task opens the main menu one second
 * later, and the blink task ticks every 100 ms to animate the selection. paint reads state, tick
 * and fontStyle to draw the current screen, while keyPressed moves the cursor indices, changes
 * state and calls into the midlet and its settings. A key press on the splash or title skips ahead
 * through the same showTitle and showMainMenu steps the timers use.
 */
package valvito;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class  MenuCanvas extends FullCanvas {
	private PicFlipMIDlet midlet = null;
	private Image photo;
        private Image logo;
        /**
         * Package-visible so SplashTask and SwitchTask can check them before acting.
         */
        Timer splashTimer, switchTimer;
        private Timer blinkTimer;
	private GameFont font = null;
	public int state; // 0 splash, 1 title, 2 main menu, 3 options, 4 instructions, 5 records, 6 level select
	private Image title;
	private Image background;
	/**
	 * menuBase is the lowest reachable main-menu index: 1 hides CONTINUE, 0 shows it. optionIndex
	 * moves over 0-3 and levelIndex over 0-4.
	 */
	private int menuIndex, menuBase, optionIndex,  levelIndex, canvasWidth, canvasHeight, scaledWidth, scaledHeight;
        /**
         * Written by BlinkTask: tick counts 100 ms blinks, and fontStyle is the font colour row
         * used for highlighted text.
         */
        int tick, fontStyle;
        private boolean scaled;
    
        
	public MenuCanvas(PicFlipMIDlet midlet, GameFont ft) {
		splashTimer = null;
                switchTimer = null;
                blinkTimer = null;
                logo = null;
		background = null;
		title = null;
		photo = null;
        	state = 0; // Splash
		menuIndex = 1; 
		menuBase = 1;
		optionIndex = 0;
		levelIndex = 0;
                tick = 0;
                fontStyle = 0;
                scaled = false;

		this.midlet = midlet;
		this.font = ft;
                // Any width other than 128 switches to scaled mode, which keeps a fixed 128x128
                // layout; only the width is tested, so a 128-wide but taller screen is drawn
                // unscaled.
                canvasWidth = getWidth();
                canvasHeight =  getHeight();
                if(canvasWidth != 128){
                    scaledWidth = 128;
                    scaledHeight = 128;
                    scaled = true;
                }
                else{
                    scaledWidth = canvasWidth;
                    scaledHeight = canvasHeight;
                }
                
		try {
                    logo = Image.createImage("/AIM_logo.png");
		} catch (IOException ex) {
                    System.out.println("!!!MenuScreen "+ex);
                    ex.printStackTrace();
		}
                // Starts the 4-second countdown that replaces the splash with the title.
                startSplash();
	}

	/**
	 * A failure ends the try, so the failing image and those after it stay null, which
	 * drawBackground skips. hideNotify releases these images and showNotify calls this again.
	 */
	public void loadImages() {
		try {
			background =  Image.createImage("/bg1.png");
			title =  Image.createImage("/title.png");
			photo = Image.createImage("/photo.png");

		} catch (IOException ex) {
			System.out.println("!!!MenuScreen "+ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Sets both so the menu opens on its new lowest entry; m = 0 makes CONTINUE selectable and
	 * selected.
	 */
	public void setMenuBase(int m) {
		menuBase = m;
		menuIndex = m;

	}

	/**
	 * Converts a 1-based level to the 0-based cursor: level 3 gives 2, and anything above 5 is
	 * held at 4, the last row.
	 */
	public void setLevel(int l) {
		levelIndex = l -1;
		if(l > 5) levelIndex = 4;

	}

	// Draw the current screen
	public void paint(  Graphics g) {
	try {
                // On a larger screen the 128x128 area is centred: a 176x208 canvas is filled
                // black, then drawing is shifted by (24, 40).
                if(scaled){
                    g.setColor(0,0,0);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.translate((canvasWidth-scaledWidth)/2, (canvasHeight-scaledHeight)/2);
                }
		switch (state) {

                    case 0: // Splash
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 128);
                        if(logo != null)
                            g.drawImage(logo, 0, 0, Graphics.TOP|Graphics.LEFT);
                        break;
                    case 1: // Title
                        drawBackground(g, background, title, photo);
                        break;

                    case 2: // Main Menu
			drawBackground(g, background, title, photo);

			// scaledWidth is 128 in both modes, so the entry line sits at y 108.
			int y = scaledWidth-20;
                        switch (menuIndex) {
                                case 0:
                                    font.drawCenteredText(g, fontStyle, y, "CONTINUE");
                                    break;
                                case 1:
                                    font.drawCenteredText(g, fontStyle, y,   "NEW GAME");

                                    break;
                                case 2:
                                    font.drawCenteredText(g, fontStyle, y,  "OPTION");

                                    break;
                                case 3:
                                     font.drawCenteredText(g, fontStyle, y,  "INSTRUCTION");

                                    break;
                                case 4:
                                    font.drawCenteredText(g, fontStyle, y,  "RECORD");

                                    break;
                                case 5:
                                    font.drawCenteredText(g, fontStyle, y,  "EXIT");

                                    break;
                        }

    							
                        // Arrows show while tick % 4 is 0 or 1, so at 100 ms per tick they are on
                        // for 200 ms and off for 200 ms; they sit at x 19 and 107 around the
                        // entry.
                        if (tick % 4 < 2) { // Slow Strobe Effect
                            font.drawText(g, 0, (scaledWidth / 2) - 45, y, ">");
                            font.drawText(g, 0, (scaledWidth/ 2) + 43, y, "<");
                        }
			break;
                    case 3: // Settings
                        drawBackground(g, background, null, photo);
			// After the clip is reopened to the full area, the fill uses this ARGB colour over the
			// background; option rows sit at y 30-60, 10 pixels apart.
			DirectUtils.getDirectGraphics(g).setARGBColor(0x66fe26d8);
			g.setClip(0, 0, 128, 128);
			g.fillRect(0, 0, 128, 128);
			font.drawCenteredText(g, fontStyle, 5, "OPTION");
			font.drawText(g, 4, 25, 30, "SOUND:");
			if(midlet.settings.musicEnabled)
				font.drawText(g, 3, 100, 30, "ON");
			else
				font.drawText(g, 2, 100, 30, "OFF");
			font.drawText(g, 4, 25, 40, "VIBRATION:");
			if(midlet.settings.vibrationEnabled)
				font.drawText(g, 3, 100, 40, "ON");
			else
				font.drawText(g, 2, 100, 40, "OFF");
			font.drawText(g, 4, 25, 50, "BLACKLIGHT:");
			if(midlet.settings.backlightEnabled)
				font.drawText(g, 3, 100, 50, "ON");
			else
				font.drawText(g, 2, 100, 50, "OFF");
			font.drawText(g, 4, 25, 60, "TIME OUT:");
			if(midlet.settings.timeOutEnabled)
				font.drawText(g, 3, 100, 60, "ON");
			else
				font.drawText(g, 2, 100, 60, "OFF");

			// The cursor follows optionIndex onto rows 30, 40, 50 and 60.
			if (tick % 4 < 2)
				font.drawText(g, 0, 15, 30 + (10*optionIndex), ">");

                        font.drawText(g, fontStyle, 1, 120, "back");
                        break;

                    case 4: // Help
                        drawBackground(g, background, null, null);
			DirectUtils.getDirectGraphics(g).setARGBColor(0x66fe26d8);
			g.setClip(0, 0, 128, 128);
			g.fillRect(0, 0, 128, 128);

			font.drawCenteredText(g, fontStyle, 5, "INSTRUCTION");
			y = 17;
			font.drawCenteredText(g, 3, y,      "use fallow key");
			font.drawCenteredText(g, 3, y+9,    "to play game.");
			font.drawCenteredText(g, 0, y+23,   "keyleft /num2: left");
			font.drawCenteredText(g, 0, y+32,   "keyright/num6: righ");
			font.drawCenteredText(g, 0, y+41,   "keyup/num5:  select");
			font.drawCenteredText(g, 3, y+53,  "try to clear");
			font.drawCenteredText(g, 3, y+62,  "the picture");
			font.drawCenteredText(g, 3, y+71,  "by flipping.");
			font.drawCenteredText(g, 3, y+80,  "Have fun.");
			font.drawCenteredText(g, 3, y+89,  "....Thank you....");

                        font.drawText(g, fontStyle, 1, 120, "back");
                        break;
                    case 5: // High Score
                        drawBackground(g, background, null, null);
			DirectUtils.getDirectGraphics(g).setARGBColor(0x66fe26d8);
			g.setClip(0, 0, 128, 128);
			g.fillRect(0, 0, 128, 128);


			y = 5;
			font.drawCenteredText(g, 4, y, "TOP LEVEL");
			y += 40;
			font.drawCenteredText(g, 4, y, "MINIMUM PRESS");
			y += 40;
			font.drawCenteredText(g, 4, y, "MINIMUM TIME");

			// y is 85 here, so each value lands 20 pixels under its heading, at 25, 65 and 105.
			font.drawCenteredText(g, 0, y-60, midlet.settings.topLevel+"");
			font.drawCenteredText(g, 0, y-20, midlet.settings.fewestPresses+"");
				font.drawCenteredText(g, 0, y+20, midlet.settings.bestTimeText+"");
                        font.drawText(g, fontStyle, 1, 120, "back");
                        break;
                        
                    case 6: // Level Select
                        drawBackground(g, background, null, null);
                                                g.setClip(0, 0, 128, 128);
			font.drawCenteredText(g, fontStyle, 5, "SELECT LEVEL");
			 y = 44;
			font.drawText(g, 0, 20, y,   "LEVEL 1 easy");
			font.drawText(g, 0, 20, y+10, "LEVEL 2 normol");
			font.drawText(g, 0, 20, y+20, "LEVEL 3 medium");
			font.drawText(g, 0, 20, y+30, "LEVEL 4 hard");
			font.drawText(g, 0, 20, y+40, "LEVEL 5 expert");

			if (tick % 4 < 2) {
				 // Cursor rows match the level lines, 44 to 84 in steps of 10.
				 font.drawText(g, 0, 10, y+(levelIndex*10), ">");
			}
                     font.drawText(g, fontStyle, 1, 120, "back");
                     break;

		}
	} catch (Exception ex) {
		System.out.println("!!!MenuScreen paini"+ex);
		ex.printStackTrace();
	}	
	}


	/**
	 * Splash and title states consume any key to advance; otherwise each number key or its paired
	 * negative device code acts only in the states that use it, and exceptions are logged rather
	 * than thrown.
	 */
	public void keyPressed(int keyCode) {
        try {
		if(state == 0) {
                    showTitle();
		}
		else if(state == 1) {
                    showMainMenu();
		}
		else if(keyCode == KEY_NUM6 || keyCode == -4) {
			// State = 2 Main Menu
			if(state == 2) {
				// Right wraps 5 back to menuBase, so with menuBase 1 EXIT goes to NEW GAME; left,
				// below, wraps menuBase round to 5.
				menuIndex = (menuIndex == 5)? menuBase: menuIndex+1;
			}

		}
		else if(keyCode == KEY_NUM4 || keyCode == -3) {
			// State = 2 Main Menu
			if(state == 2)
				menuIndex = (menuIndex == menuBase )? 5: menuIndex-1;
		}
		else if(keyCode == KEY_NUM2 || keyCode == -1) {
			// Option Screen
			if(state == 3)
				optionIndex = (optionIndex == 0)? 3: optionIndex-1;
			else if(state == 6)
                            levelIndex = (levelIndex == 0)? 4: levelIndex-1;
		}
		else if(keyCode == KEY_NUM8  || keyCode == -2) {
                        // Up and down wrap optionIndex within 0-3 and levelIndex within 0-4,
                        // matching the cursor rows drawn in paint.
                        if(state == 3)
                            optionIndex = (optionIndex == 3)? 0: optionIndex+1;
                        else if(state == 6)
                            levelIndex = (levelIndex == 4)? 0: levelIndex+1;  
		}

		else if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == 8) {
			// Select
			if(state == 2) {
				// CONTINUE hands control to the midlet's game, and RECORD reloads settings first
				// so the records screen shows stored values.
				switch(menuIndex) {
				case 0: // Continue
					midlet.showGame();
					break;
				case 1: // Start Game
					state = 6; // Level Select
					break;
				case 2: // Options
					state = 3;
					break;
				case 3: // Instructions
					state = 4;
					break;
				case 4: // Records
					midlet.settings.reloadSettings();
					state = 5;
					break;
				case 5: // Exit
                                        midlet.exitApp();
					break;
				case 6: // Level Select
					state = 6;
					break;
				}
			}
			else if(state == 3) { // Option Screen
				// Each option flips its flag through the settings setter; sound also passes a
				// value on to the effects player.
				switch(optionIndex) {
				case 0: // Sound
					midlet.settings.setMusicEnabled(!midlet.settings.musicEnabled);
					midlet.effects.setMusic(!midlet.settings.musicEnabled);
					break;
				case 1: // Vibration
					midlet.settings.setVibrationEnabled(!midlet.settings.vibrationEnabled);
					break;
				case 2: // Backlight
					midlet.settings.setBacklightEnabled(!midlet.settings.backlightEnabled);
					break;
				case 3: // Time out
					midlet.settings.setTimeOutEnabled(!midlet.settings.timeOutEnabled);
					break;
				}
			}
			else if(state == 6) { // From Menu Level Select
                            // Set level to play
                            midlet.settings.currentLevel = levelIndex+1;
                            // currentLevel stores the 1-based level before the midlet starts it,
                            // so cursor 0 starts level 1.
                            midlet.startNewGame(levelIndex + 1);
                            System.out.println("Start Level "+  (levelIndex+1));
			}
		}
		else if(keyCode == -7 || keyCode == -6) {
			// Back to the main menu
                            state  = 2;
                            // Either soft key returns to the main menu from any state past the
                            // title and reselects its lowest entry.
                            menuIndex = menuBase;
		}
                
        } catch (Exception ex) {
            System.out.println("!!!MenuScreen"+ex);
            ex.printStackTrace();
        }

	}

	/**
	 * Clips each draw so one image yields several pieces; null images are skipped, letting
	 * sub-screens leave out the title or photo.
	 */
	private void drawBackground( Graphics g, Image back, Image titleImg, Image photo)  {
 		if(back != null)
			g.drawImage(back, 0,0, Graphics.TOP | Graphics.LEFT);

		if(titleImg != null) {
			// The title's left 97 columns appear at (15, 5); the second clip shows the image
			// right-aligned at x 113, so only its rightmost 59 columns appear at y 30.
			g.setClip(15,5,97, 22);
			g.drawImage(titleImg, 15,5,Graphics.TOP | Graphics.LEFT);

			g.setClip(54,30,59, 22);
			g.drawImage(titleImg, 113,30,Graphics.TOP | Graphics.RIGHT);
		}
		if(photo != null) {                     
			// The photo becomes three staggered 46-pixel-wide slices: offsets 5, -6 and -17 place
			// image columns 0, 46 and 92 at x 5, 40 and 75, each 10 pixels lower.
			g.setClip(5,50,46, 46);
			g.drawImage(photo, 5,50,Graphics.TOP | Graphics.LEFT);

			g.setClip(40,60,46, 46);
			g.drawImage(photo, -6,60,Graphics.TOP | Graphics.LEFT);

			g.setClip(75,70,44, 46);
			g.drawImage(photo, -17,70,Graphics.TOP | Graphics.LEFT);
		}
	}
        
        void showTitle(){
            // Reached from a key press or SplashTask; cancelling the splash timer stops a pending
            // splash task, and dropping the logo lets its memory be reclaimed before the menu
            // images load.
            splashTimer.cancel();
            logo = null;
            System.gc();
            
            loadImages();
            startSwitch();
            state = 1;
            repaint();
        }
        
        void showMainMenu(){
            // Reached from a key press or SwitchTask; the blink timer started here repaints at
            // once and then every 100 ms, so no explicit repaint is needed.
            switchTimer.cancel();
            state = 2;
            startBlink();
        }

	protected void showNotify() {
            // A menu hidden past the splash gets its images back, and past the title its blink.
            if(state > 0 && background == null)
                loadImages();
            if(state > 1)
                startBlink();
            // Each time the menu is shown, the lights flash and the main song restarts.
            midlet.effects.flashLights();
            midlet.effects.setMusic(true);
            midlet.effects.playMainSong();
	}

	/**
	 * Releases the menu images and stops the blink; showNotify starts both again.
	 */
	protected void hideNotify() {
            // The null check covers a hide before the main menu ever started blinking.
            if(blinkTimer != null)
                blinkTimer.cancel();
			// Release our image resources
            background = null;
            title = null;
            photo = null;
            System.gc();

	}

        /**
         * A java.util.Timer cannot schedule tasks once cancelled, so each start method cancels the
         * old timer and makes a fresh one.
         */
        void startSplash() {
            if(splashTimer != null)
                splashTimer.cancel(); // Cancel current timer
            
            // make a new timer
            splashTimer = new Timer();
            SplashTask splashTask = new SplashTask(this);
            splashTimer.schedule(splashTask, 4000);
        }
        
        public void startBlink() {
            if(blinkTimer != null)
                blinkTimer.cancel(); // Cancel current timer

            // make a new timer 
            blinkTimer = new Timer();
            BlinkTask blinkTask = new BlinkTask(this);
            // Starts at once and repeats every 100 ms, the tick period the blink tests in paint
            // rely on.
            blinkTimer.schedule(blinkTask, 0, 100);
        }
        
        void startSwitch() {
            if(switchTimer != null)
                switchTimer.cancel(); // Cancel current timer

            // make a new timer
            switchTimer = new Timer();
            SwitchTask switchTask = new SwitchTask(this);
            // One-shot: the title stays for 1 second before SwitchTask opens the main menu.
            switchTimer.schedule(switchTask, 1000);
        }
}
