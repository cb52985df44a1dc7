/*
 * Creates the shared font, settings and sound effects, shows the menu at start-up and switches the
 * display between the menu canvas and the game canvas. startNewGame makes a new picture order and
 * a new GameScreen for each game. openScreen sets the menu's state, base and, for state 6, level
 * before showing it.
 */
package valvito;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PicFlipMIDlet extends MIDlet {

    public GameFont textRenderer = null;
    public SoundManager effects = null;
    public GameScreen gameScreen = null;
    public MenuCanvas menuScreen = null;
    byte[] shuffledOrder;
    public GameSettings settings = null;

    public PicFlipMIDlet() {
        textRenderer = new GameFont();
        settings = new GameSettings();
        effects = createEffects();
    }

    public void showGame() {
        gameScreen.loadImages();
        showScreen(gameScreen);
    }

    public void destroyApp(boolean unconditional) {
    }

    private SoundManager createEffects() {
        try {
            // The Nokia effects class is loaded by name only when both Nokia classes exist; if a
            // lookup, the creation or the cast fails, the plain SoundManager is used.
            Class.forName("com.nokia.mid.sound.Sound");
            Class.forName("com.nokia.mid.ui.DeviceControl");
            return (SoundManager) Class.forName("NokiaGameEffects").newInstance();
        } catch (Exception e) {
            // Nokia APIs not available: fall back to the default effects
        }
        return new SoundManager(settings);
    }

    void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    /**
     * Returns the numbers 1 to size in random order by a Fisher-Yates shuffle, or null for size 0
     * or less; size 5 can give, for example, {3, 1, 5, 2, 4}.
     */
    byte[] createShuffledOrder(int size) {
        if (size <= 0) {
            return null;
        }
        byte[] r = new byte[size];
        for (int index = 0; index < r.length; index++) {
            r[index] = (byte) (index + 1);
        }
        Random ran = new Random();
        int pos = 0;
        System.out.println("randOrder size=" + size);
        for (int i = r.length - 1; i > 0; i--) {
            // Math.abs of Integer.MIN_VALUE stays negative, so the remainder can be negative; the
            // sign check below folds it back into 0..i.
            pos = Math.abs(ran.nextInt()) % (i + 1);
            if (pos < 0) {
                pos = -pos;
            }
            //swop
            int swop = r[i];
            r[i] = r[pos];
            r[pos] = (byte) swop;
            System.out.println("r[" + i + "]=" + r[i]);
        }
        System.out.println("r[0]=" + r[0]);
        return r;
    }

    public void openScreen(int screen, int menuBase) {
        menuScreen.state = screen;
        // The level comes from settings.currentLevel, which GameScreen sets on a time-out.
        if (screen == 6) {
            menuScreen.setLevel(settings.currentLevel);
        }
        menuScreen.setMenuBase(menuBase);
        menuScreen.loadImages();
        menuScreen.startBlink();
        showScreen(menuScreen);
    }

    public void showScreen(Displayable s) {
        Display.getDisplay(this).setCurrent(s);
    }

    public void startApp() {
        menuScreen = new MenuCanvas(this, textRenderer);
        showScreen(menuScreen);
    }

    public void startNewGame(int selectedLevel) {
        // One picture number per level. GameScreen.paint reads entry level - 1 and goes round the
        // five again from level 6 on.
        shuffledOrder = createShuffledOrder(5);
        if (gameScreen != null) {
            // The old screen is dropped before the collector runs, so its images can be freed
            // before the new screen loads its own.
            gameScreen = null;
            System.gc();
        }
        gameScreen = new GameScreen(this);
        // Forces the first paint to load the picture for the current level.
        gameScreen.loadedLevel = -1;
        showScreen(gameScreen);
    }
}
