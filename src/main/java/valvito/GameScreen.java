/*
 * Runs one level of a picture-flip puzzle on a full-screen canvas. A square grid of level+1 by
 * level+1 cells, each 0 or 1, covers a picture, and cells holding 1 are painted blue. Pressing
 * select toggles the whole row and column under the cursor. A 100 ms timer calls tick and then
 * repaint: tick advances the clock, ends a flip after 17 ticks, detects a clear or a time-out,
 * saves the score, and then starts the next level or opens the menu. keyPressed and tick mostly
 * set flags such as redraw, moving, timeDirty, levelCleared and timeUp, which paint reads to
 * choose between a full and a partial redraw.
 */
package valvito;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends FullCanvas {

    static final int statusCode = 2;
    /**
     * Side of the board area in pixels before it is rounded down to a multiple of the cell count;
     * the board is drawn at offset 14 in the 128-pixel view.
     */
    static final int boardSize = 100;
    private Image backgroundImage = null;
    private int cellHeight = 0;
    private int cellWidth = 0;
    /**
     * Set when the screen width is not 128; paint then blacks out the screen and centers a 128 by
     * 128 view.
     */
    private boolean scaled = false;
    private int viewHeight = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private int viewWidth = 0;
    private int tickCount = 0;
    private int pressCount = 0;
    private int elapsedSeconds = 0;
    private Image cursorImage = null;
    /**
     * True for the 17 ticks after a press, while the flipped cross blinks; keys are ignored then.
     */
    private boolean moving = false;
    /**
     * Requests a full repaint; paint clears it after drawing everything.
     */
    private boolean redraw = true;
    /**
     * Set by tick once a second so that paint can redraw just the timer area.
     */
    private boolean timeDirty = false;
    private int cursorCol = 0;
    private int cursorRow = 0;
    private int moveTicks = 0;
    private Timer timer = null;
    private int boardPixels = 0;
    private int pictureIndex = 1;
    private boolean levelCleared = false;
    private boolean paused = false;
    private boolean timeUp = false;
    private int level = 0;
    /**
     * Indexed [row][col]; 1 marks a cell still covering the picture, 0 a cleared one.
     */
    private int[][] board;
    private PicFlipMIDlet midlet = null;
    private Image pictureImage = null;
    /**
     * Level whose picture is loaded; -1 forces paint to load one.
     */
    int loadedLevel = -1;
    private int cursorX = 0;
    private int cursorY = 0;
    private Random random = null;
    private boolean recorded = false;
    /**
     * Ticks counted since the level was cleared.
     */
    private int winTicks;

    public GameScreen(PicFlipMIDlet midlet) {
        this.midlet = midlet;
        random = new Random();
        loadImages();
        initLevel();
        startTimer();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();

        // Any width other than 128 gets a fixed 128 by 128 view, which paint centers with
        // translate.
        if (screenWidth != 128) {
            viewWidth = 128;
            viewHeight = 128;
            scaled = true;
        } else {
            viewWidth = screenWidth;
            viewHeight = screenHeight;
        }
    }

    private boolean isWinDelayOver(int ticks) {
        // The result depends only on winTicks. The first tick after a clear saves the score with
        // winTicks at 1, and the level changes on the tick where winTicks reaches 5.
        return winTicks >= 5;
    }

    /**
     * The limit is five ticks past the time limit, so "Time Over" blinks for about half a second
     * before the menu opens. Example: ticksPerLevel 200 at level 2 times out at tick 400 and
     * switches after tick 405.
     */
    private boolean isOverLimit(int ticks) {
        return ticks > midlet.settings.ticksPerLevel * level + 5;
    }

    private boolean isBoardCleared(int[][] board) {
        // Returns false at the first 1 found; the board is square, so board[0].length for rows and
        // board.length for columns cover every cell.
        for (int row = 0; row < board[0].length; ++row) {
            for (int col = 0; col < board.length; ++col) {
                if (board[row][col] == 1) {
                    return false;
                }
            }
        }
        System.out.println("level " + level + " >------> photo is isCleared");
        return true;
    }

    /**
     * The limit applies only while timeOutEnabled is set; otherwise a level never times out. With
     * 200 ticks per level, level 3 allows 600 ticks, or 60 s.
     */
    private boolean isTimeUp(int ticks) {
        if (midlet.settings.timeOutEnabled) {
            return ticks >= midlet.settings.ticksPerLevel * level;
        }
        return false;
    }

    /**
     * A level beyond the stored top level saves level, presses and seconds together.
     */
    private void saveProgress(int level, int pressCount, int elapsedSeconds) {
        // Ranks a result by higher level, then fewer presses, then shorter time. The comparison
        // uses the in-memory settings fields, which the static save calls do not change;
        // reloadSettings refreshes them from the store.
        if (level > midlet.settings.topLevel) {
            GameSettings.saveTopLevel(level);
            GameSettings.saveFewestPresses(pressCount);
            GameSettings.saveBestTime(elapsedSeconds);
        } else if (level == midlet.settings.topLevel && pressCount < midlet.settings.fewestPresses) {
            GameSettings.saveFewestPresses(pressCount);
            GameSettings.saveBestTime(elapsedSeconds);
        } else if (level == midlet.settings.topLevel && pressCount == midlet.settings.fewestPresses && elapsedSeconds < midlet.settings.bestTime) {
            GameSettings.saveBestTime(elapsedSeconds);
        }
    }

    private void resumeTimer() {
        paused = false;
        startTimer();
    }

    public void drawBackground(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawLevelUp(Graphics graphics) {
        midlet.textRenderer.drawCenteredText(graphics, 0, 60, "LEVEL UP");
    }

    public void drawPressCount(Graphics graphics) {
        midlet.textRenderer.drawText(graphics, 0, 2, 118, "Press " + pressCount);
    }

    public void drawCursor(Graphics graphics) {
        // Green crosshair: one line across the board through cursorY and one down through cursorX,
        // with the cursor image drawn 4 px up and left of that point.
        graphics.setColor(65280);
        graphics.drawLine(14, cursorY, 14 + boardPixels, cursorY);
        graphics.drawLine(cursorX, 14, cursorX, 14 + boardPixels);
        graphics.drawImage(cursorImage, cursorX - 4, cursorY - 4, Graphics.LEFT | Graphics.TOP);
    }

    public void drawCrossHighlight(Graphics graphics, int color, int[][] board) {
        graphics.setColor(color);
        for (int row = 0; row < board[0].length; ++row) {
            for (int col = 0; col < board.length; ++col) {
                // Fills every cell in the cursor's row or column, the cells the last press
                // flipped.
                if (row == cursorRow || col == cursorCol) {
                    graphics.fillRect(14 + cellWidth * col, 14 + cellHeight * row, cellWidth, cellHeight);
                }
            }
        }
    }

    public void drawLevelLabel(Graphics graphics) {
        midlet.textRenderer.drawText(graphics, 0, 80, 3, "LV " + level);
    }

    public void drawFilledCells(Graphics graphics, int color, int[][] board) {
        graphics.setColor(color);
        for (int row = 0; row < board[0].length; ++row) {
            for (int col = 0; col < board.length; ++col) {
                if (board[row][col] == 1) {
                    graphics.fillRect(14 + cellWidth * col, 14 + cellHeight * row, cellWidth, cellHeight);
                }
            }
        }
    }

    public void drawTimer(Graphics graphics) {
        String best = "";
        // Shows elapsed seconds as m:ss; for example, 65 becomes 1:05.
        int minutes = elapsedSeconds / 60;
        int seconds = elapsedSeconds % 60;
        best = minutes + ":";
        if (seconds < 10) {
            best += "0" + seconds;
        } else {
            best += seconds;
        }
        midlet.textRenderer.drawText(graphics, 0, 2, 3, "Time " + best);
    }

    public void drawTimeOver(Graphics graphics) {
        midlet.textRenderer.drawCenteredText(graphics, 0, 60, "Time Over");
    }

    private int[][] toggleCross(int[][] board) {
        int r;
        // Toggles column cursorCol in every row, then row cursorRow in every other column.
        // Skipping cursorCol keeps the center cell, already flipped, from flipping back. On a 3 by
        // 3 board with the cursor at row 0, column 1, cells (0,0), (0,1), (0,2), (1,1) and (2,1)
        // change.
        for (r = 0; r < board[0].length; ++r) {
            board[r][cursorCol] = board[r][cursorCol] == 1 ? 0 : 1;
        }
        for (r = 0; r < board.length; ++r) {
            if (r == cursorCol) {
                continue;
            }
            board[cursorRow][r] = board[cursorRow][r] == 1 ? 0 : 1;
        }
        return board;
    }

    /**
     * Images are dropped while hidden. showNotify restores the background, and paint reloads the
     * picture when it is null.
     */
    protected void hideNotify() {
        timer.cancel();
        pictureImage = null;
        backgroundImage = null;
        System.gc();
    }

    /**
     * Resets the per-level counters and builds the board for settings.currentLevel, so a caller
     * must set currentLevel first, as tick does before the next level.
     */
    void initLevel() {
        tickCount = 0;
        elapsedSeconds = 0;
        pressCount = 0;
        winTicks= 0;
        redraw = true;
        levelCleared = false;
        paused = false;
        timeUp = false;
        recorded = false;
        level = midlet.settings.currentLevel;
        // At level 2 the grid is 3 by 3, and 100 / 3 = 33 gives a 99 px board with 33 px cells; at
        // level 1 the board is 100 px with 50 px cells.
        boardPixels = boardSize / (level + 1) * (level + 1);
        cellWidth = boardPixels / (level + 1);
        cellHeight = cellWidth;

        board = new int[level + 1][level + 1];
        // shuffleBoard also leaves cursorRow and cursorCol on the last cross it toggled, so the
        // cursor starts there and its pixel position below is derived from them.
        board = shuffleBoard(board);

        cursorX = 14 + cellWidth / 2 + cursorCol * cellWidth;
        cursorY = 14 + cellHeight / 2 + cursorRow * cellHeight;
    }

    public void keyPressed(int keyCode) {
        try {
            // Input is dropped for the whole flip animation, cursor moves included.
            if (moving) {
                return;
            }
            // Each direction moves one cell, clamped to 0..level. The pixel position changes only
            // when the cell index does, which keeps the two in step.
            switch (keyCode) {
                case Canvas.KEY_NUM6:
                case -4: {
                    cursorX = cursorCol == level ? cursorX : cursorX + cellWidth;
                    cursorCol = cursorCol == level ? level : cursorCol + 1;
                    break;
                }
                case Canvas.KEY_NUM4:
                case -3: {
                    cursorX = cursorCol == 0 ? cursorX : cursorX - cellWidth;
                    cursorCol = cursorCol == 0 ? 0 : cursorCol - 1;
                    break;
                }
                case Canvas.KEY_NUM8:
                case -2: {
                    cursorY = cursorRow == level ? cursorY : cursorY + cellHeight;
                    cursorRow = cursorRow == level ? level : cursorRow + 1;
                    break;
                }
                case Canvas.KEY_NUM2:
                case -1: {
                    cursorY = cursorRow == 0 ? cursorY : cursorY - cellHeight;
                    cursorRow = cursorRow == 0 ? 0 : cursorRow - 1;
                    break;
                }
                case Canvas.KEY_NUM5:
                case 8:
                case -5: {
                    // A press after a clear or a time-out does nothing, so the board and the press
                    // count stay as recorded.
                    if (levelCleared || timeUp) {
                        break;
                    }
                    // The board flips at once; moving only drives the blink and the clear check
                    // that tick runs 17 ticks later.
                    board = toggleCross(board);
                    moving = true;
                    ++pressCount;
                    break;
                }
                case -6:
                case -7: {
                    if (levelCleared || timeUp) {
                        break;
                    }
                    // Leaves the game for the menu in state 2; hideNotify then cancels the timer.
                    midlet.openScreen(2, 0);
                    break;
                }
            }
            // Set after every key, even one that changed nothing, so each key causes a full
            // repaint.
            redraw = true;
        } catch (Exception e) {
            System.out.println("!!!GameScreen" + e);
            e.printStackTrace();
        }
    }

    /**
     * A failed load is only logged and leaves that image null; drawBackground then skips the
     * background.
     */
    void loadImages() {
        try {
            cursorImage = Image.createImage("/cursor.png");
            backgroundImage = Image.createImage("/bg2.png");
        } catch (Exception e) {
            System.out.println("!!!GameScreen loadImg " + e);
            e.printStackTrace();
        }
        System.gc();
    }

    public void paint(Graphics g) {
        boolean redrawn = false;
        try {
            // The picture loads once per level. Its number comes from the shuffled order at entry
            // level - 1, going round the order again from level 6 on.
            if (level != loadedLevel) {
                pictureIndex = midlet.shuffledOrder[(level - 1) % midlet.shuffledOrder.length];
                pictureImage = Image.createImage("/p" + pictureIndex + ".png");
                loadedLevel = level;
            }
            // The whole view is redrawn on request, and on every paint after a clear or a
            // time-out, so the blinking text is always drawn over a fresh board.
            if (redraw || levelCleared || timeUp) {
                if (scaled) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The same translation is applied in the other branch, so both branches draw
                    // at the same origin.
                    g.translate((screenWidth - viewWidth) / 2, (screenHeight - viewHeight) / 2);
                }

                drawBackground(g);
                redrawn = true;
                drawTimer(g);
                // The timer has just been drawn, so the separate timer update below is skipped.
                timeDirty = false;
                drawPressCount(g);
                drawLevelLabel(g);
                if (pictureImage == null) {
                    pictureImage = Image.createImage("/p" + pictureIndex + ".png");
                }
                if (pictureImage != null) {
                    // Any part of the picture beyond the board square is clipped away.
                    g.setClip(14, 14, boardPixels, boardPixels);
                    g.drawImage(pictureImage, 14, 14, Graphics.LEFT | Graphics.TOP);
                }
                drawFilledCells(g, 255, board);
                if (!levelCleared && !timeUp) {
                    drawCursor(g);
                }
                redraw = false;
            } else if (scaled) {
                g.translate((screenWidth - viewWidth) / 2, (screenHeight - viewHeight) / 2);
            }
            if (timeDirty) {
                if (!redrawn) {
                    // Only the 64 by 12 px timer area at the top left gets fresh background before
                    // the new time is drawn, and the clip is then widened to 256 by 256.
                    g.setClip(0, 0, 64, 12);
                    drawBackground(g);
                    g.setClip(0, 0, 256, 256);
                }
                drawTimer(g);
                timeDirty = false;
            }
            if (moving) {
                drawFilledCells(g, 255, board);
                // tickCount % 4 changes its half every two ticks, so the cross blinks white and
                // red every 200 ms; the end text below uses the same blink.
                if (tickCount % 4 < 2) {
                    drawCrossHighlight(g, 16777215, board);
                } else {
                    drawCrossHighlight(g, 16711680, board);
                }
            }
            if (tickCount % 4 < 2) {
                if (levelCleared) {
                    drawLevelUp(g);
                } else if (timeUp) {
                    drawTimeOver(g);
                }
            }
        } catch (Throwable e) {
            System.out.println("!!!GameScreen paint " + e);
            e.printStackTrace();
        }
    }

    private void pauseGame() {
        paused = true;
        stopTimer();
    }

    private int[][] shuffleBoard(int[][] board) {
        // Five crosses at random cells, so pressing the same cells again always clears the board,
        // and two picks of one cell cancel out.
        for (int shuffle = 0; shuffle < 5; ++shuffle) {
            // nextInt() % (level + 1) lies in -level..level, and Math.abs maps it into 0..level.
            cursorCol = Math.abs(random.nextInt() % (level + 1));
            cursorRow = Math.abs(random.nextInt() % (level + 1));

            board = toggleCross(board);
        }

        return board;
    }

    /**
     * Reloads images dropped by hideNotify, forces a full redraw and restarts the timer before
     * starting the lights and the game song.
     */
    protected void showNotify() {
        if (backgroundImage == null) {
            loadImages();
        }
        redraw = true;

        startTimer();
        midlet.effects.flashLights();
        midlet.effects.playGameSong();
    }

    public void startTimer() {

        // Cancelling the old timer first keeps a single tick task running.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();

        // game tick every 100 ms
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
                repaint();
            }
        }, 0, 100);
    }

    void stopTimer() {
        timer.cancel();
    }

    final void tick() {
        // Wraps to 0 instead of overflowing.
        tickCount = tickCount == Integer.MAX_VALUE ? 0 : tickCount + 1;

        // While playing, the clock runs: one second is counted every 10 ticks, and a flip
        // animation ends after 17 ticks, or 1.7 s, with the clear check.
        if (!timeUp && !levelCleared) {
            if (!timeUp && isTimeUp(tickCount)) {
                timeUp = true;
                System.out.println("Time over");
            }

            if (tickCount % 10 == 0) {
                timeDirty = true;
                ++elapsedSeconds;
            }

            if (moving) {
                ++moveTicks;
                if (moveTicks >= 17) {
                    moveTicks = 0;
                    levelCleared = isBoardCleared(board);
                    redraw = true;
                    moving = false;
                }
            }
        } else if (levelCleared) {
            // The first cleared tick saves the score. Later ones wait for the win delay, then
            // increment currentLevel before initLevel reads it and run the new level on a new
            // timer.
            winTicks = winTicks == Integer.MAX_VALUE ? 0 : winTicks + 1;
            if (!recorded) {
                // check to save the score or not
                saveProgress(level, pressCount, elapsedSeconds);
                System.out.println("check to record");
                recorded = true;
            } else if (isWinDelayOver(tickCount)) {
                stopTimer();
                ++midlet.settings.currentLevel;
                loadImages();
                initLevel();
                startTimer();
            }
        } else if (timeUp && isOverLimit(tickCount)) {
            stopTimer();
            // The failed level is written back so that the menu, opened in state 6, receives it
            // through setLevel.
            midlet.settings.currentLevel = level;
            midlet.openScreen(6, 1);
        }
    }
}
