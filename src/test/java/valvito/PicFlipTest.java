/*
 * Drives the MIDlet through a headless emulator and checks its menus, options, stored records and
 * puzzle rules by calling keyPressed directly and reading private state by reflection. Before each
 * test, start() launches the emulator and waits until the menu canvas is showing. After each test,
 * stopGameTimer stops any game screen's timer. toMainMenu and startLevel walk the numbered menu
 * states that the tests assert, and waitFor polls for changes that land after a delay.
 */
package valvito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet as the phone does, with no window and an empty record store, and
 * plays it with the Nokia key codes.
 */
public class PicFlipTest {

    /**
     * Negative codes are passed unchanged to keyPressed by keys(); SOFT leads back from
     * sub-screens and pauses a running game, as the tests below show.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
    private PicFlipMIDlet midlet;
    private MenuCanvas menu;

    @Before
    public void start() throws Exception {
        // The MIDlet is loaded through the system class loader, the same one that loaded this
        // test, so the cast to PicFlipMIDlet on the next line matches the test's own class.
        Headless.main(new String[] {"--appclassloader", "system", "valvito.PicFlipMIDlet"});
        midlet = (PicFlipMIDlet) MIDletBridge.getCurrentMIDlet();
        // menuScreen is set some time after launch, so this waits up to 5 s for it to exist and be
        // the current screen.
        waitFor(() -> midlet.menuScreen != null && current() == midlet.menuScreen, 5000);
        menu = midlet.menuScreen;
    }

    @After
    public void stopGameTimer() {
        // gameScreen stays null when a test never started a level.
        if (midlet.gameScreen != null) {
            midlet.gameScreen.stopTimer();
        }
    }

    @Test
    public void startShowsSplashTitleThenBlinkingMainMenu() throws Exception {
        long begin = System.currentTimeMillis();
        // State 0 holds for at least 3.5 s before state 1, then state 2 follows; a tick that keeps
        // rising shows the menu still animating, and sound state 0 means music plays on an empty
        // store.
        assertEquals(0, menu.state);
        waitFor(() -> menu.state == 1, 6000);
        assertTrue(System.currentTimeMillis() - begin >= 3500);
        waitFor(() -> menu.state == 2, 2000);
        int tick = menu.tick;
        waitFor(() -> menu.tick > tick + 2, 2000);
        assertEquals(0, soundState());
    }

    @Test
    public void mainMenuGoesRoundItsEntries() throws Exception {
        toMainMenu();
        // menuIndex starts at 1, since the first RIGHT gives 2, and wraps from 5 back to 1; LEFT
        // from 1 wraps to 5.
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            keys(menu, RIGHT);
            seen[i] = intField(menu, "menuIndex");
        }
        assertArrayEquals(new int[] {2, 3, 4, 5, 1}, seen);
        keys(menu, LEFT);
        assertEquals(5, intField(menu, "menuIndex"));
        popUpAndBack(menu, "background");
        int tick = menu.tick;
        waitFor(() -> menu.tick > tick + 2, 2000);
    }

    @Test
    public void levelSelectWrapsGoesBackAndStartsTheChosenLevel() throws Exception {
        toMainMenu();
        keys(menu, FIRE);
        assertEquals(6, menu.state);
        // The level list opens on index 0 and has five entries, so UP wraps to 4 and DOWN wraps
        // back to 0.
        keys(menu, UP);
        assertEquals(4, intField(menu, "levelIndex"));
        keys(menu, DOWN);
        assertEquals(0, intField(menu, "levelIndex"));
        keys(menu, SOFT);
        assertEquals(2, menu.state);
        // FIRE, DOWN, FIRE picks index 1, which is level 2, with a 3 by 3 board; the side is the
        // level plus one (2 for level 1, 6 for level 5, 7 for level 6).
        keys(menu, FIRE, DOWN, FIRE);
        waitFor(() -> midlet.gameScreen != null && current() == midlet.gameScreen, 3000);
        assertEquals(2, intField(midlet.gameScreen, "level"));
        assertEquals(3, board().length);
    }

    @Test
    public void clearedBoardSavesRecordAndStartsBiggerLevel() throws Exception {
        // High seeds (99 presses, 999 s) make sure the cleared level beats the stored records.
        GameSettings.saveFewestPresses(99);
        GameSettings.saveBestTime(999);
        GameScreen game = startLevel(1);
        int[][] b = board();
        int presses = 0;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                // On an even board the cross presses that clear it are fixed by the board itself.
                if ((b[row][0] + b[row][1] + b[0][col] + b[1][col] + b[row][col]) % 2 == 1) {
                    // The sum counts the pressed cell three times, so it is odd exactly when its
                    // three-cell cross holds an odd number of ones; for example, with only (0,0)
                    // set, (0,0), (0,1) and (1,0) are pressed, flipping (0,0) three times and
                    // every other cell twice.
                    moveCursor(game, row, col);
                    keys(game, FIRE);
                    presses++;
                    // A FIRE sent while moving is true is ignored, so each press waits for the
                    // flip to finish.
                    waitFor(() -> !flag(game, "moving"), 3000);
                }
            }
        }
        assertTrue(flag(game, "levelCleared"));
        int seconds = intField(game, "elapsedSeconds");
        // These keys do not add to pressCount; they leave the menu in level select while level 2
        // loads with a 3 by 3 board.
        keys(game, FIRE, SOFT);
        assertEquals(presses, intField(game, "pressCount"));
        assertEquals(6, menu.state);
        waitFor(() -> intField(game, "level") == 2, 3000);
        assertEquals(3, board().length);
        assertEquals(presses, GameSettings.loadFewestPresses());
        assertEquals(seconds, GameSettings.loadBestTime());
        // Saving records leaves the options as they were.
        assertTrue(GameSettings.loadMusicEnabled() && GameSettings.loadVibrationEnabled()
                && GameSettings.loadBacklightEnabled() && GameSettings.loadTimeOutEnabled());
    }

    @Test
    public void timeOutOpensLevelSelectOnThatLevel() throws Exception {
        long begin = System.currentTimeMillis();
        startLevel(1);
        // With TIME OUT on by default, level 1 ends after at least 20 s and opens level select on
        // index 0, with currentLevel still 1.
        waitFor(() -> current() == menu, 30000);
        assertTrue(System.currentTimeMillis() - begin >= 20000);
        assertEquals(6, menu.state);
        assertEquals(0, intField(menu, "levelIndex"));
        assertEquals(1, midlet.settings.currentLevel);
    }

    @Test
    public void pauseAndContinueKeepBoardClockAndPresses() throws Exception {
        GameScreen game = startLevel(5);
        // The press makes the board differ from its start, so the comparison after resuming proves
        // the state was kept and not rebuilt.
        int cell = uncoveredCell();
        moveCursor(game, cell / 6, cell % 6);
        keys(game, FIRE);
        waitFor(() -> !flag(game, "moving"), 3000);
        int[][] before = copy(board());
        keys(game, SOFT);
        waitFor(() -> current() == menu, 3000);
        // A paused game returns to the main menu with menuIndex 0, unlike the 1 seen on the fresh
        // main menu.
        assertEquals(2, menu.state);
        assertEquals(0, intField(menu, "menuIndex"));
        // The 300 ms lets any tick already under way land before the clock is read; it must then
        // stay still for 1.5 s while paused.
        Thread.sleep(300);
        int seconds = intField(game, "elapsedSeconds");
        Thread.sleep(1500);
        assertEquals(seconds, intField(game, "elapsedSeconds"));
        keys(menu, FIRE);
        waitFor(() -> current() == game, 3000);
        assertEquals(1, intField(game, "pressCount"));
        assertTrue(Arrays.deepEquals(before, board()));
        // After resuming, the clock moves again and the picture image is loaded.
        waitFor(() -> intField(game, "elapsedSeconds") > seconds && field(game, "pictureImage") != null, 3000);
        popUpAndBack(game, "backgroundImage");
    }

    @Test
    public void optionsToggleAndAreKeptInTheStore() throws Exception {
        toMainMenu();
        keys(menu, RIGHT, FIRE);
        assertEquals(3, menu.state);
        keys(menu, FIRE);
        assertFalse(midlet.settings.musicEnabled);
        assertEquals(1, soundState());
        // Only the SOUND slot changed on the empty store.
        GameSettings kept = new GameSettings();
        assertFalse(kept.musicEnabled);
        assertTrue(kept.vibrationEnabled && kept.backlightEnabled && kept.timeOutEnabled);
        // After only the SOUND slot was written, the three records still read 1.
        assertEquals(1, GameSettings.loadTopLevel());
        assertEquals(1, GameSettings.loadFewestPresses());
        assertEquals(1, GameSettings.loadBestTime());
        keys(menu, FIRE);
        assertEquals(0, soundState());
        // UP from option 0 wraps to 3, so there are four options; toggling 3, 2 and 1 leaves music
        // on and the other three off in the store.
        keys(menu, UP);
        assertEquals(3, intField(menu, "optionIndex"));
        keys(menu, FIRE, UP, FIRE, UP, FIRE);
        kept = new GameSettings();
        assertTrue(kept.musicEnabled);
        assertFalse(kept.vibrationEnabled || kept.backlightEnabled || kept.timeOutEnabled);
        keys(menu, SOFT);
        assertEquals(2, menu.state);
        // With TIME OUT off a level never times out.
        GameScreen game = startLevel(1);
        // isTimeUp is called by reflection with a large argument and still returns false.
        assertFalse((Boolean) call(game, "isTimeUp", 100000));
    }

    @Test
    public void instructionsShowAndSoftKeyGoesBack() throws Exception {
        toMainMenu();
        keys(menu, RIGHT, RIGHT, FIRE);
        assertEquals(4, menu.state);
        keys(menu, SOFT);
        assertEquals(2, menu.state);
    }

    @Test
    public void recordsAreReadFromTheStore() throws Exception {
        GameSettings.saveTopLevel(3);
        GameSettings.saveFewestPresses(7);
        GameSettings.saveBestTime(125);
        toMainMenu();
        // From menuIndex 1, two LEFT presses reach 4, the records screen (state 5).
        keys(menu, LEFT, LEFT, FIRE);
        assertEquals(5, menu.state);
        assertEquals(3, midlet.settings.topLevel);
        assertEquals(7, midlet.settings.fewestPresses);
        // 125 s is shown as 2 minutes and 5 seconds, with the seconds padded to two digits.
        assertEquals("2:05", midlet.settings.bestTimeText);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMainMenu();
        // LEFT wraps from 1 to 5, the exit entry; afterwards the bridge no longer returns this
        // MIDlet.
        keys(menu, LEFT, FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pressFlipsCrossOnceUntilBlinkEndsAndTwiceRestores() throws Exception {
        GameScreen game = startLevel(5);
        // Six LEFT and UP pairs reach (0,0) from any cursor on the 6 by 6 board only if the cursor
        // stops at the edges; the same holds for (5,5).
        for (int i = 0; i < 6; i++) {
            keys(game, LEFT, UP);
        }
        assertEquals(0, intField(game, "cursorCol"));
        assertEquals(0, intField(game, "cursorRow"));
        for (int i = 0; i < 6; i++) {
            keys(game, RIGHT, DOWN);
        }
        assertEquals(5, intField(game, "cursorCol"));
        assertEquals(5, intField(game, "cursorRow"));
        int cell = uncoveredCell();
        moveCursor(game, cell / 6, cell % 6);
        int[][] before = copy(board());
        // The second FIRE comes while the first flip is still moving, so it is ignored and the
        // cross flips only once.
        keys(game, FIRE, FIRE);
        assertEquals(1, intField(game, "pressCount"));
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                // The cross is the cursor's whole row and column: every cell in it changed and no
                // other cell did.
                boolean inCross = row == cell / 6 || col == cell % 6;
                assertEquals(inCross, before[row][col] != board()[row][col]);
            }
        }
        waitFor(() -> !flag(game, "moving"), 3000);
        // Pressing the same cell again flips the same cross back to the snapshot.
        keys(game, FIRE);
        assertTrue(Arrays.deepEquals(before, board()));
    }

    @Test
    public void saveProgressKeepsTopLevelThenFewestPressesThenShortestTime() throws Exception {
        GameScreen game = startLevel(1);
        // Arguments are level, presses and seconds, compared with these in-memory records; the
        // store is not compared, and it still reads 1 until a save happens.
        midlet.settings.topLevel = 2;
        midlet.settings.fewestPresses = 10;
        midlet.settings.bestTime = 50;
        // A lower level, more presses, or equal presses with a longer time each store nothing.
        call(game, "saveProgress", 1, 1, 1);
        call(game, "saveProgress", 2, 12, 10);
        call(game, "saveProgress", 2, 10, 60);
        assertEquals(1, GameSettings.loadFewestPresses());
        assertEquals(1, GameSettings.loadBestTime());
        // Equal presses with a shorter time write only the time.
        call(game, "saveProgress", 2, 10, 40);
        assertEquals(1, GameSettings.loadFewestPresses());
        assertEquals(40, GameSettings.loadBestTime());
        // Fewer presses write both values even with a longer time, while the top level, still 2,
        // is not written.
        call(game, "saveProgress", 2, 8, 70);
        assertEquals(8, GameSettings.loadFewestPresses());
        assertEquals(70, GameSettings.loadBestTime());
        assertEquals(1, GameSettings.loadTopLevel());
        // A higher level writes all three values, whatever the presses and time.
        call(game, "saveProgress", 3, 20, 90);
        assertEquals(3, GameSettings.loadTopLevel());
        assertEquals(20, GameSettings.loadFewestPresses());
        assertEquals(90, GameSettings.loadBestTime());
    }

    @Test
    public void levelsAboveFiveGoRoundTheShuffledPictures() throws Exception {
        // The order is a permutation of 1 to 5; asking for 0 gives null.
        byte[] order = midlet.createShuffledOrder(5);
        Arrays.sort(order);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, order);
        assertNull(midlet.createShuffledOrder(0));
        toMainMenu();
        midlet.settings.currentLevel = 6;
        midlet.startNewGame(6);
        GameScreen six = midlet.gameScreen;
        waitFor(() -> intField(six, "loadedLevel") == 6 && field(six, "pictureImage") != null, 3000);
        // Level 6 has a 7 by 7 board.
        assertEquals(7, board().length);
    }

    private void toMainMenu() {
        // FIRE twice skips the splash and title screens.
        keys(menu, FIRE, FIRE);
        assertEquals(2, menu.state);
    }

    private GameScreen startLevel(int level) throws Exception {
        // Level select is assumed to open on index 0, and each DOWN moves one level further.
        if (menu.state != 2) {
            toMainMenu();
        }
        keys(menu, FIRE);
        for (int i = 1; i < level; i++) {
            keys(menu, DOWN);
        }
        keys(menu, FIRE);
        waitFor(() -> midlet.gameScreen != null && current() == midlet.gameScreen, 3000);
        return midlet.gameScreen;
    }

    /**
     * A press on an uncovered cell cannot clear the board. Five crosses always leave one on the
     * 6 by 6 board of level 5.
     */
    private int uncoveredCell() {
        int cell = 0;
        // Scans row by row for the first cell that is not 1; cell 7, for example, is row 1, column
        // 1.
        while (board()[cell / 6][cell % 6] == 1) {
            cell++;
        }
        return cell;
    }

    /**
     * A phone popup, such as a call, hides the canvas and drops the image; closing it shows the
     * canvas again with the image back.
     */
    private void popUpAndBack(Canvas canvas, String image) throws InterruptedException {
        // Showing a Form replaces the canvas, and the test waits for the named image field to be
        // cleared.
        midlet.showScreen(new Form("call"));
        waitFor(() -> field(canvas, image) == null, 2000);
        midlet.showScreen(canvas);
        waitFor(() -> current() == canvas && field(canvas, image) != null, 2000);
    }

    private void moveCursor(GameScreen game, int row, int col) {
        // Rows are settled before columns, and the cursor is read again after each key.
        while (intField(game, "cursorRow") != row) {
            keys(game, intField(game, "cursorRow") < row ? DOWN : UP);
        }
        while (intField(game, "cursorCol") != col) {
            keys(game, intField(game, "cursorCol") < col ? RIGHT : LEFT);
        }
    }

    private static void keys(Canvas canvas, int... codes) {
        for (int code : codes) {
            // Canvas declares keyPressed protected, so it is called through these subclasses, on
            // the test thread and in order; any other canvas type fails the GameScreen cast.
            if (canvas instanceof MenuCanvas) {
                ((MenuCanvas) canvas).keyPressed(code);
            } else {
                ((GameScreen) canvas).keyPressed(code);
            }
        }
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private int soundState() {
        // The stub player reports 0 while it plays and 1 once it is stopped.
        return ((com.nokia.mid.sound.Sound) field(midlet.effects, "player")).getState();
    }

    private int[][] board() {
        // This is the game screen's own array, so later flips show up in it; copy() takes a
        // snapshot.
        return (int[][]) field(midlet.gameScreen, "board");
    }

    private static int[][] copy(int[][] board) {
        // Each row is cloned; cloning only the outer array would share rows with the live board.
        int[][] c = new int[board.length][];
        for (int i = 0; i < board.length; i++) {
            c[i] = board[i].clone();
        }
        return c;
    }

    private static int intField(Object o, String name) {
        return (Integer) field(o, name);
    }

    private static boolean flag(Object o, String name) {
        return (Boolean) field(o, name);
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not inherited
            // ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static Object call(Object o, String name, int... args) throws Exception {
        // Takes the first declared method with the given name, whatever its parameters are.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Each int is boxed to Integer, which invoke unboxes for int parameters.
                    values[i] = args[i];
                }
                return m.invoke(o, values);
            }
        }
        throw new AssertionError(name);
    }

    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a condition that becomes true on the
        // last poll still passes; polling is every 20 ms.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
