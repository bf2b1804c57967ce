/*
 * Runs a picture puzzle game on a MIDP canvas. The constructor loads texts, saved records, fonts
 * and sprites and builds the fixed menus, then starts a thread whose loop takes the frame's key
 * presses, updates either the menu or the puzzle screen, paints, and sleeps 50 ms. Key events from
 * the UI thread collect in keysArrived under a lock on the class, and each frame moves them into
 * keysPressed, which consumeKey drains bit by bit. A menu's first action plus its cursor gives the
 * action number that runMenuAction dispatches. Settings, progress and custom puzzles persist as
 * one record per store, and solveDrawing checks whether a drawing follows from its clues.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static; the one instance, kept in game, is used for the canvas graphics and
 * for flushGraphics outside the loop.
 */
public class PuzzleGame extends GameScreen implements Runnable {
    // Smallest and largest cell size per level type, preview pixels per cell, cell size of the final picture
    public static final int[] zoomStepValues = { 7, 18, 11, 17, 17, 23, 7, 18 };
    public static final int[] hintCellSizeTable = { 2, 3, 5, 2 };
    public static final int[] zoomTargetTable = { 5, 7, 14, 5 };
    // Menu background, box, border and selection colours
    public static final int[] paletteColors = { 0xE8E0C8, 0xFFFFFF, 0x000000, 0xFFD040 };

    /**
     * Digit sequences compared with the end of the typed digits by consumeCheat, where n picks the
     * sequence.
     */
    private static final String[] CHEATS = { "0000", "0101" };
    /**
     * Milliseconds since the latest press of any key after which isKeyRepeat reports a held key as
     * repeating.
     */
    private static final int REPEAT_DELAY = 300;

    public static GameMidlet midlet;
    /**
     * The run loop ends once this is false.
     */
    public static boolean running = true;
    /**
     * While true the loop neither updates nor paints but keeps sleeping, so key presses wait in
     * keysArrived.
     */
    public static boolean paused;
    /**
     * Handled by the next unpaused frame, which may open the in-game menu before running
     * runAction(2).
     */
    public static boolean pauseRequested;
    public static boolean sfxEnabled = true;
    /**
     * True only when the application property Mirror-Layout is exactly "1".
     */
    public static boolean mirrorLayout;
    public static boolean confirmPending;
    public static boolean levelModified;
    public static boolean boardFromGame;
    /**
     * Defaults to 15; loading a custom puzzle record sets it to that puzzle's row count.
     */
    public static int boardSize = 15;
    /**
     * 0 while playing a pack, 1 while playing one's own puzzle and 2 in the editor, which makes
     * openPuzzleMenu show editorMenu.
     */
    public static int menuMode;
    /**
     * Chooses where actions 5 and 6 return: 0 closes the menu, any other value shows mainMenu.
     */
    public static int menuTarget;
    /**
     * 40 is the menu screen; any other value, such as 15 or 100, routes frames to the puzzle
     * screen.
     */
    public static int state;
    public static String[] texts;
    public static Sprite[] hudSprites;
    /**
     * A pool of 150 Effect objects, built once and handed out round-robin by nextIndex.
     */
    public static Effect[] particles = new Effect[150];
    public static MenuItem currentMenu;
    public static MenuItem messageMenu;
    public static MenuItem confirmMenu;
    public static MenuItem puzzleMenu;

    // The solver's board: grid[row][col] >> 2 is 0 unknown, 1 filled, 2 empty
    public static int gridSize;
    public static int[][] grid;
    /**
     * One solver line per row and per column, rebuilt from the drawing's rows by each solveDrawing
     * call.
     */
    public static SolverLine[] rowLines;
    public static SolverLine[] columnLines;
    /**
     * propagate clears this before each pass and repeats passes until a whole pass leaves it
     * false.
     */
    public static boolean dirty;

    private static PuzzleGame game;
    private static Graphics graphics;
    private static PuzzleScreen screen;
    private static Sprite titleBar;
    private static MenuItem mainMenu;
    private static MenuItem editorMenu;
    /**
     * Seven realized MIDI players, one per track; a slot stays null when its track failed to load.
     */
    private static Player[] players = new Player[7];
    /**
     * The track last chosen by playMusic, set even with sound off so that stopMusic and
     * ensureMusicPlaying refer to it.
     */
    private static Player music;
    private static Random random = new Random();
    /**
     * Last index returned by nextIndex, so the first call returns 1.
     */
    private static int particleIndex;
    /**
     * The custom-puzzle slot, 0 to 9, last chosen in the slot menu; the editor and player use it.
     */
    private static int slot;
    /**
     * Bitmask of keys now down, written by the UI thread without the lock.
     */
    private static int keysHeld;
    /**
     * The presses this frame may consume; run fills it once per frame.
     */
    private static int keysPressed;
    /**
     * Presses that arrived since the last frame; both threads touch it only while holding the
     * class lock.
     */
    private static int keysArrived;
    /**
     * Time of the latest press of any key, shared by all keys.
     */
    private static long keyDownTime;
    /**
     * The last eight digit characters typed at most, checked by consumeCheat.
     */
    private static StringBuffer typed = new StringBuffer();
    /**
     * Position of the text box for type 3 menus; one static pair, so the last type 3 menu created
     * decides it.
     */
    private static int textBoxX;
    private static int textBoxY;

    public PuzzleGame(GameMidlet midlet) {
        PuzzleGame.midlet = midlet;
        game = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        graphics = getGraphics();
        try {
            // one line per text; no width limit, so only the line breaks split it
            texts = wrapText(new String(loadResource(65536), "UTF-8"), Integer.MAX_VALUE, 0);
        } catch (Exception e) {
            debugLog(true, "texts: " + e);
        }
        // Record 0 restores the sound setting before anything can play.
        loadProgress(0);
        try {
            // Any failure here, a missing property included, is ignored and the built-in fonts
            // stay.
            runStringAction(1, midlet.getAppProperty("Custom-Fonts"));
        } catch (Exception e) {
        }
        mirrorLayout = "1".equals(midlet.getAppProperty("Mirror-Layout"));
        TextRenderer.loadFonts();
        // Glyphs are loaded for font modes 0 to 5.
        for (int mode = 0; mode < 6; ++mode) {
            TextRenderer.loadGlyphs(mode);
        }
        for (int i = 0; i < particles.length; ++i) {
            particles[i] = new Effect();
        }
        hudSprites = new Sprite(65582).splitByWidth(7);
        Sprite side = new Sprite(65583);
        PuzzleScreen.frameSideTiles = new Sprite[] { side, new Sprite(side, 1) };
        PuzzleScreen.frameTopTiles = new Sprite(65584).splitByWidth(2);
        Sprite[] corners = new Sprite(65585).splitByWidth(2);
        PuzzleScreen.frameCornerTiles = new Sprite[] { corners[0], new Sprite(corners[0], 1), corners[1], new Sprite(corners[1], 1) };
        PuzzleScreen.frameLabelTiles = new Sprite(65586).splitByWidth(2);
        titleBar = new Sprite(65600);
        screen = new PuzzleScreen(this);
        // Record 1 tells whether a saved game exists; showMainMenu reads it to decide whether
        // Continue is offered.
        loadProgress(1);
        runAction(0);
        // With first action 0, the two items run actions 0 (close) and 1 (restart).
        confirmMenu = newMenu(texts[34], new String[] { texts[14], texts[33] }, 0);
        // Items run actions 0 to 3: resume, restart, save and quit, quit without saving.
        puzzleMenu = newMenu(texts[55], new String[] { texts[8], texts[9], texts[10], texts[11] }, 0);
        // Items run actions 20 to 22: resume, save and tell the result, leave the editor.
        editorMenu = newMenu(texts[95], new String[] { texts[8], texts[12], texts[13] }, 20);
        showMainMenu();
        Display.getDisplay(midlet).setCurrent(this);
        // The loop thread starts last, after every field it reads has been set.
        new Thread(this).start();
    }

    /**
     * The game loop; it sleeps a fixed 50 ms after each frame, so a frame lasts 50 ms plus its
     * work.
     */
    public void run() {
        while (running) {
            if (!paused) {
                // each press is seen by one frame's update only: the first that runs after it arrived
                synchronized (PuzzleGame.class) {
                    // The swap holds the lock that keyPressed takes, so no press is lost between
                    // the read and the reset.
                    keysPressed = keysArrived;
                    keysArrived = 0;
                }
                if (pauseRequested) {
                    pauseRequested = false;
                    int mode = PuzzleScreen.screenMode;
                    // The menu opens only during play (screen modes 2 or 8) and only when no menu,
                    // or just the message menu, is up.
                    if (state != 40 && (mode == 2 || mode == 8) && (currentMenu == null || currentMenu == messageMenu)) {
                        openPuzzleMenu();
                    }
                    runAction(2);
                }
                // Update and paint test state separately, so an action that sets state 40 during
                // update makes this same frame paint the menu.
                if (state == 40) {
                    updateMenuInput();
                } else {
                    updatePuzzle();
                }
                if (state == 40) {
                    paintBackground(graphics);
                    paintMenu(graphics);
                } else {
                    PuzzleScreen.paint(graphics);
                    // Screen mode 14 draws the puzzle choice over what PuzzleScreen painted.
                    if (PuzzleScreen.screenMode == 14) {
                        paintPuzzleChoice(graphics);
                    }
                    // The message menu is not painted by this loop, and the puzzle screen shows
                    // under any other menu.
                    if (currentMenu != null && currentMenu != messageMenu) {
                        paintMenu(graphics);
                    }
                }
                flushGraphics();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Feeds input either to a covering menu or to the puzzle; with the message or confirm menu up,
     * the puzzle still updates and its clock runs.
     */
    private void updatePuzzle() {
        int mode = PuzzleScreen.screenMode;
        if (currentMenu != null && currentMenu != messageMenu && currentMenu != confirmMenu) {
            // the clock stands still while a menu covers the puzzle
            long now = System.currentTimeMillis();
            // Shifting the start by the time since the last frame keeps end minus start fixed:
            // start 1000, end 5000, now 5050 gives start 1050, end 5050, still 4000 ms.
            PuzzleScreen.levelStartTime += now - PuzzleScreen.levelEndTime;
            PuzzleScreen.levelEndTime = now;
            updateMenuInput();
            return;
        }
        // In screen mode 6 the choose bits (16 or 64) go on to mode 7 and stamp lastPressTime,
        // while back (128) returns to mode 2 and restarts the clock from now.
        if (mode == 6) {
            if (consumeKey(16) || consumeKey(64)) {
                PuzzleScreen.screenMode = 7;
                PuzzleScreen.lastPressTime = System.currentTimeMillis();
                currentMenu = null;
            } else if (consumeKey(128)) {
                PuzzleScreen.screenMode = 2;
                PuzzleScreen.levelStartTime = System.currentTimeMillis();
                currentMenu = null;
            }
        } else if (consumeKey(128)) {
            if (mode == 2 || mode == 8) {
                openPuzzleMenu();
                return;
            }
            if (mode == 12 || mode == 14) {
                showPackMenu();
                return;
            }
        }
        screen.update();
    }

    private static void openPuzzleMenu() {
        // presses that the puzzle only reads as held (FIRE, #) must not choose an item
        clearKeys();
        // Stamping the end time lets updatePuzzle hold the clock from this moment while the menu
        // is open.
        PuzzleScreen.levelEndTime = System.currentTimeMillis();
        showMenu(menuMode == 2 ? editorMenu : puzzleMenu);
        // These menus are built once and reused, so the cursor is reset on every opening.
        currentMenu.selectedIndex = 0;
    }

    // Enters the state just set: the puzzle choice of the current pack, or the list of one's own puzzles
    public static void loadLevel() {
        // Progress and statistics (record 3) are written before the new pack is entered.
        saveProgress(3);
        // Index 17 holds one's own puzzles; for the packs, levelTable[index * 2] is the pack's
        // kind, and kind 3 gives screen mode 11, every other kind 13.
        if (PuzzleScreen.levelIndex == 17) {
            showSlotMenu();
        } else {
            PuzzleScreen.screenMode = PuzzleScreen.levelTable[PuzzleScreen.levelIndex * 2] == 3 ? 11 : 13;
        }
    }

    // This edition is the trial: while this is true PuzzleScreen locks puzzles and offers the upgrade
    public static boolean isFullVersion() {
        return true;
    }

    /**
     * Caches whether every puzzle is solved; loadProgress calls it after reading record 3.
     */
    public static void checkProgress() {
        PuzzleScreen.allSolved = PuzzleScreen.isAllSolved();
    }

    // A menu item's action is its menu's first action plus the item's index: 0-3 the in-game menu,
    // 4-6 the upgrade offer, 10-16 the main menu, 20-24 the editor, 30-46 the packs, 50-62 my puzzles
    public static void runMenuAction(int action) {
        switch (action) {
            // Action 0 closes the in-game menu and action 20 the editor's, returning to the board.
            case 0:
            case 20:
                currentMenu = null;
                break;
            case 1:
                currentMenu = null;
                PuzzleScreen.restartLevel();
                break;
            case 2:
                // Action 2 stores the running puzzle before the main menu; action 3 leaves without
                // storing.
                PuzzleScreen.saveState();
                showMainMenu();
                break;
            case 3:
                showMainMenu();
                break;
            case 4:
                // The offer's two items run actions 5 and 6.
                showMenu(newMenu(texts[49], new String[] { texts[50], texts[51] }, 5));
                break;
            case 5:
                // Action 5 runs the upgrade property's action and then falls into action 6, which
                // closes the offer.
                try {
                    runStringAction(0, midlet.getAppProperty("Upgrade-URL"));
                } catch (Exception e) {
                    debugLog(true, "upgrade: " + e);
                }
                // fall through
            case 6:
                currentMenu = menuTarget == 0 ? null : mainMenu;
                break;
            // Continue: the kind's thumbnails are dropped before the saved game is restored in the
            // play state.
            case 10:
                menuMode = 0;
                currentMenu = null;
                // the thumbnails are loaded anew for the level's own kind
                PuzzleScreen.cellTiles = null;
                state = 15;
                PuzzleScreen.restoreState();
                break;
            case 11:
                showPackMenu();
                break;
            case 12:
                menuMode = 0;
                currentMenu = null;
                // Plays one fixed level from a resource in pack mode.
                PuzzleScreen.loadLevel(65785);
                state = 15;
                break;
            case 13:
                showSlotMenu();
                break;
            case 14:
                // The statistics list is wrapped into an info menu whose choose or back key
                // returns to the main menu.
                showInfo(texts[4], texts[36] + PuzzleScreen.startedLevels + "\n" + texts[37] + PuzzleScreen.solvedLevels + "\n"
                        + texts[38] + PuzzleScreen.abandonedLevels + "\n" + texts[39] + PuzzleScreen.totalMistakes + "\n"
                        + texts[40] + PuzzleScreen.formatElapsed(PuzzleScreen.totalTimeMs), mainMenu);
                break;
            case 15:
                // The new setting is written at once, and the main menu is rebuilt so its item
                // switches between texts 5 and 6.
                sfxEnabled = !sfxEnabled;
                saveGameRecord(0);
                if (sfxEnabled) {
                    playMusic(0);
                } else {
                    stopMusic();
                }
                showMainMenu();
                break;
            case 16:
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            // Action 21 saves and reports; 23 saves without a report and leaves; 24 leaves without
            // saving.
            case 21:
                saveDrawing(true);
                break;
            case 22:
                // Unsaved changes bring up a question whose items run 23 and 24 and whose back key
                // returns to the editor menu.
                if (levelModified) {
                    MenuItem question = newMenu(texts[45], new String[] { texts[14], texts[33] }, 23);
                    question.parent = editorMenu;
                    showMenu(question);
                } else {
                    showSlotMenu();
                }
                break;
            case 23:
                saveDrawing(false);
                showSlotMenu();
                break;
            case 24:
                showSlotMenu();
                break;
            case 60:
            case 61:
                // Action 60 plays the slot's puzzle and 61 opens it in the editor; both start it
                // from the stored slot.
                menuMode = action == 60 ? 1 : 2;
                boardFromGame = true;
                currentMenu = null;
                PuzzleScreen.startGame((byte) slot);
                break;
            case 62:
                // Action 62 starts a new 15 by 15 drawing in the slot, in editor mode and state
                // 100.
                menuMode = 2;
                boardFromGame = false;
                boardSize = 15;
                currentMenu = null;
                PuzzleScreen.selectLevel(17, slot);
                PuzzleScreen.fillAllCells();
                state = 100;
                break;
            default:
                // Actions 30 to 46 pick packs 0 to 16; the own-puzzles entry, index 17, is reached
                // only through the slot menu.
                if (action >= 30 && action < 47) {
                    PuzzleScreen.levelIndex = action - 30;
                    PuzzleScreen.cellTiles = null;
                    menuMode = 0;
                    currentMenu = null;
                    state = 15;
                    loadLevel();
                } else if (action >= 50 && action < 60) {
                    slot = action - 50;
                    boolean used = PuzzleScreen.isBitSet(PuzzleScreen.levelProgress[17], slot);
                    MenuItem choice = used ? newMenu(texts[41] + (slot + 1), new String[] { texts[1], texts[44], texts[43] }, 60)
                            : newMenu(texts[42], new String[] { texts[43] }, 62);
                    choice.parent = currentMenu;
                    showMenu(choice);
                }
                break;
        }
    }

    // Saves the editor's drawing; refuses an empty board, and tells whether logic alone solves it
    private static void saveDrawing(boolean tell) {
        if (PuzzleScreen.isBoardEmpty()) {
            if (tell) {
                showInfo(texts[95], texts[46], editorMenu);
            }
            return;
        }
        PuzzleScreen.startEditor((byte) slot);
        if (tell) {
            showInfo(texts[95], texts[solveDrawing(PuzzleScreen.savedFilled) ? 47 : 48], editorMenu);
        }
    }

    private static void showMainMenu() {
        state = 40;
        menuMode = 0;
        // Continue is there only while a saved game exists; action numbers stay the same
        int first = PuzzleScreen.restorePending ? 0 : 1;
        String[] items = new String[7 - first];
        for (int i = first; i < 7; ++i) {
            // Items 0 to 4 take texts 0 to 4, item 5 the sound text (5 on, 6 off) and item 6 text
            // 7. Without a saved game first is 1, giving six items with first action 11, so the
            // top item still runs action 11.
            items[i - first] = texts[i < 5 ? i : (i == 5 ? (sfxEnabled ? 5 : 6) : 7)];
        }
        mainMenu = newMenu(texts[56], items, 10 + first);
        showMenu(mainMenu);
        runIntAction(3, 0);
    }

    /**
     * Lists the 17 packs, marking each completed one with " *"; the cursor is clamped to 0..16, so
     * coming from own puzzles (17) it rests on the last pack.
     */
    private static void showPackMenu() {
        state = 40;
        String[] items = new String[17];
        for (int i = 0; i < 17; ++i) {
            items[i] = texts[15 + i] + (PuzzleScreen.isLevelComplete(i) ? " *" : "");
        }
        MenuItem packs = newMenu(texts[1], items, 30);
        packs.parent = mainMenu;
        packs.selectedIndex = Math.max(0, Math.min(PuzzleScreen.levelIndex, 16));
        showMenu(packs);
    }

    /**
     * Lists ten slots from the used bits in levelProgress[17], with the cursor on the slot last
     * chosen.
     */
    private static void showSlotMenu() {
        state = 40;
        menuMode = 0;
        String[] items = new String[10];
        for (int n = 0; n < 10; ++n) {
            items[n] = PuzzleScreen.isBitSet(PuzzleScreen.levelProgress[17], n) ? texts[41] + (n + 1) : texts[42];
        }
        MenuItem slots = newMenu(texts[3], items, 50);
        slots.parent = mainMenu;
        slots.selectedIndex = slot;
        showMenu(slots);
    }

    private static void showInfo(String label, String text, MenuItem parent) {
        // The text is wrapped to screenWidth - 24 in font mode 3; info menus are disabled, so
        // choose and back both return to parent.
        MenuItem info = newMenuFull(label, text, null, null, 0, 0, screenWidth - 24, true, 0);
        info.parent = parent;
        showMenu(info);
    }

    /**
     * The menu's index field holds its first action number, to which updateMenuInput adds the
     * cursor.
     */
    private static MenuItem newMenu(String label, String[] items, int firstAction) {
        MenuItem menu = newMenuFull(label, null, items, null, 0, 0, 0, false, 0);
        menu.index = firstAction;
        return menu;
    }

    // A text is wrapped into the items; an info menu only shows its items; a type 3 text box is drawn at x, y
    public static MenuItem newMenuFull(String label, String text, String[] items, String[] hints, int x, int y, int width, boolean info, int type) {
        if (text != null) {
            // A given text replaces the items with its wrapped lines.
            items = wrapText(text, width, 3);
        }
        if (type == 3) {
            textBoxX = x;
            textBoxY = y;
        }
        MenuItem menu = new MenuItem(label, items, type);
        menu.hints = hints;
        // Disabled menus draw no highlight, and choosing in them goes back instead of running an
        // action.
        menu.enabled = !info;
        return menu;
    }

    public static void showMenu(MenuItem menu) {
        currentMenu = menu;
    }

    /**
     * Moves the cursor, scrolls text boxes, runs actions or goes back, one consumed key per frame
     * at most.
     */
    public final void updateMenuInput() {
        MenuItem menu = currentMenu;
        // a text box scrolls until its last two lines show
        int last = menu.type == 3 ? menu.size() - 2 : menu.size() - 1;
        if (consumeKey(1)) {
            if (menu.selectedIndex > 0) {
                --menu.selectedIndex;
            } else if (menu.type != 3) {
                menu.selectedIndex = last;
            }
        } else if (consumeKey(2)) {
            if (menu.selectedIndex < last) {
                ++menu.selectedIndex;
            } else if (menu.type != 3) {
                menu.selectedIndex = 0;
            }
        } else if (consumeKey(16) || consumeKey(64)) {
            // In a text box a choose key scrolls down one line and never leaves the box.
            if (menu.type == 3) {
                if (menu.selectedIndex < last) {
                    ++menu.selectedIndex;
                }
            } else if (!menu.enabled) {
                showMenu(menu.parent);
            } else {
                runMenuAction(menu.index + menu.selectedIndex);
                // the key that chose stays held a while; the next screen must not read it
                clearAllKeys();
            }
        } else if (consumeKey(128) && menu.parent != null) {
            showMenu(menu.parent);
        }
    }

    /**
     * A text box draws only two lines from the cursor at its stored position; lists draw a
     * bordered box centred on the screen.
     */
    public static void paintMenu(Graphics g) {
        MenuItem menu = currentMenu;
        int lineHeight = TextRenderer.lineHeight[3];
        g.setClip(0, 0, screenWidth, screenHeight);
        if (menu.type == 3) {
            for (int i = 0; i < 2 && menu.selectedIndex + i < menu.size(); ++i) {
                TextRenderer.drawString(3, g, menu.items[menu.selectedIndex + i], textBoxX + 5, textBoxY + (lineHeight >> 1) + i * lineHeight,
                        Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
        // One row is kept for the label. With screen height 320 and line height 20, (296 / 20) - 1
        // gives at most 13 rows; a 20-item list with the cursor on 15 starts at item 3, so the
        // cursor sits on the bottom row.
        int rows = Math.min(menu.size(), (screenHeight - 24) / lineHeight - 1);
        int first = Math.max(0, menu.selectedIndex - rows + 1);
        int width = screenWidth - 16;
        // For 13 rows the box is 14 * 20 + 8 = 288 pixels high and starts at y 16.
        int height = (rows + 1) * lineHeight + 8;
        int y = (screenHeight - height) >> 1;
        g.setColor(paletteColors[1]);
        g.fillRect(8, y, width, height);
        g.setColor(paletteColors[2]);
        g.drawRect(8, y, width, height);
        TextRenderer.drawString(0, g, menu.label, screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < rows; ++i) {
            int itemY = y + 4 + (i + 1) * lineHeight;
            if (menu.enabled && first + i == menu.selectedIndex) {
                g.setColor(paletteColors[3]);
                g.fillRect(10, itemY, width - 3, lineHeight);
            }
            TextRenderer.drawString(3, g, menu.items[first + i], screenWidth >> 1, itemY + 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static void paintBackground(Graphics g) {
        // The clip is reset so the fill covers the whole screen, whatever clip earlier drawing
        // left.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(paletteColors[0]);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // A loading screen, shown at once from inside long loads
    public static void showStatusText() {
        // It paints and flushes from the calling thread at once, without waiting for the loop's
        // next frame.
        paintBackground(graphics);
        titleBar.draw(graphics, 0, 0);
        TextRenderer.drawString(3, graphics, PuzzleScreen.statusText, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        game.flushGraphics();
    }

    // The choice of a pack's ten puzzles (screenMode 14), which PuzzleScreen leaves to the game
    private static void paintPuzzleChoice(Graphics g) {
        int level = PuzzleScreen.levelIndex;
        int n = PuzzleScreen.selectedIndex;
        int centerX = screenWidth >> 1;
        int lineHeight = TextRenderer.lineHeight[3];
        paintBackground(g);
        titleBar.draw(g, 0, 0);
        TextRenderer.drawString(0, g, PuzzleScreen.statusText, centerX, -1, Graphics.HCENTER | Graphics.TOP);
        TextRenderer.drawString(3, g, "< " + (n + 1) + " / 10 >", centerX, 30, Graphics.HCENTER | Graphics.TOP);
        // A set bit n in the pack's progress marks a solved puzzle, which shows its thumbnail and
        // best time and moves; otherwise text 54 stands in its place.
        if (PuzzleScreen.isBitSet(PuzzleScreen.levelProgress[level], n)) {
            // Thumbnails are grouped ten per kind: for levelTable[level * 2 + 1] equal to 2 and n
            // equal to 4, the tile is 24.
            Sprite tile = PuzzleScreen.cellTiles[PuzzleScreen.levelTable[level * 2 + 1] * 10 + n];
            int tileX = centerX - (tile.width >> 1);
            // The frame surrounds the tile by 4 pixels, and the figures start 16 pixels below the
            // tile's bottom edge.
            PuzzleScreen.drawFrame(g, tileX - 4, 60, tile.width + 8, tile.height + 8, 0xFFFFFF);
            tile.draw(g, tileX, 64);
            int y = 80 + tile.height;
            TextRenderer.drawString(3, g, "@ " + PuzzleScreen.formatElapsed(PuzzleScreen.bestTimes[level * 10 + n]), centerX, y, Graphics.HCENTER | Graphics.TOP);
            TextRenderer.drawString(3, g, "$ " + PuzzleScreen.bestMoves[level * 10 + n], centerX, y + lineHeight, Graphics.HCENTER | Graphics.TOP);
        } else {
            TextRenderer.drawString(3, g, texts[54], centerX, 70, Graphics.HCENTER | Graphics.TOP);
        }
        if (confirmPending) {
            String[] lines = wrapText(texts[52], screenWidth - 24, 3);
            // The box is one line taller than the wrapped text and ends 8 pixels above the
            // screen's bottom; two lines of height 20 on a 320-pixel screen put its top at 252.
            int top = screenHeight - (lines.length + 1) * lineHeight - 8;
            g.setColor(paletteColors[1]);
            g.fillRect(8, top, screenWidth - 16, (lines.length + 1) * lineHeight);
            g.setColor(paletteColors[2]);
            g.drawRect(8, top, screenWidth - 16, (lines.length + 1) * lineHeight);
            for (int i = 0; i < lines.length; ++i) {
                TextRenderer.drawString(3, g, lines[i], centerX, top + (lineHeight >> 1) + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public static void loadMenuSprites() {
        // Both sprites load together once; the null footer tile marks that neither is loaded yet.
        if (PuzzleScreen.footerTile == null) {
            PuzzleScreen.footerTile = new Sprite(65592);
            PuzzleScreen.footerIconTiles = new Sprite(65593).splitByWidth(5);
        }
    }

    // Splits at line breaks, then between words so that each line fits the width in that font mode
    public static String[] wrapText(String text, int width, int mode) {
        Vector lines = new Vector();
        int start = 0;
        // Segments end at each line break; a text ending in a line break, or an empty text, yields
        // a final empty line.
        do {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int pos = start;
            do {
                int space = text.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(pos, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // The first word of a line is always taken, so a word wider than the width stands
                // alone on an overlong line.
                if (line.length() > 0 && TextRenderer.stringWidth(mode, joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // When the word ran to the segment's end, pos passes end and the segment is done.
                pos = space + 1;
            } while (pos <= end);
            lines.addElement(line);
            start = end + 1;
        } while (start <= text.length());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Resources are read from the /r/ folder by number, 1 KB at a time; any failure, a missing
     * resource included, returns null.
     */
    public static byte[] loadResource(int id) {
        try {
            InputStream in = PuzzleGame.class.getResourceAsStream("/r/" + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // Fills the polygon as a fan of triangles from its first point
    public static void fillPolygons(Graphics g, int[] xs, int dx, int[] ys, int dy) {
        // Fewer than three points draw nothing, and dx and dy shift every point.
        for (int i = 1; i + 1 < xs.length; ++i) {
            g.fillTriangle(xs[0] + dx, ys[0] + dy, xs[i] + dx, ys[i] + dy, xs[i + 1] + dx, ys[i + 1] + dy);
        }
    }

    // Swaps the PNG's PLTE chunk for the given whole chunk (length, type, data and CRC)
    public static byte[] replacePaletteChunk(byte[] png, byte[] chunk) {
        // Chunks start after the 8-byte PNG signature; each spans length + 12 bytes (length, type,
        // data and CRC).
        int pos = 8;
        while (pos + 8 <= png.length) {
            int length = (png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16 | (png[pos + 2] & 0xFF) << 8 | (png[pos + 3] & 0xFF);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // For a PLTE with 48 data bytes at offset 33, the old chunk covers 60 bytes and
                // rest counts the bytes after it, which follow the new chunk.
                int rest = png.length - pos - length - 12;
                byte[] result = new byte[pos + chunk.length + rest];
                System.arraycopy(png, 0, result, 0, pos);
                System.arraycopy(chunk, 0, result, pos, chunk.length);
                System.arraycopy(png, pos + length + 12, result, pos + chunk.length, rest);
                return result;
            }
            pos += length + 12;
        }
        // A PNG without a PLTE chunk comes back unchanged.
        return png;
    }

    public static int randomInt(int bound) {
        // The bound must be positive, since Random.nextInt rejects zero or less.
        return random.nextInt(bound);
    }

    public static int nextIndex() {
        // The index wraps from 149 back to 0, so the oldest effect is reused first.
        particleIndex = (particleIndex + 1) % particles.length;
        return particleIndex;
    }

    public static void debugLog(boolean important, String message) {
        // Only important messages reach standard output; all others are dropped.
        if (important) {
            System.out.println(message);
        }
    }

    /**
     * Runs on the UI event thread: a press sets its bit in both the held and arrived masks and
     * restarts the repeat timer.
     */
    protected void keyPressed(int keyCode) {
        int bit = keyToBit(keyCode);
        keysHeld |= bit;
        synchronized (PuzzleGame.class) {
            keysArrived |= bit;
        }
        keyDownTime = System.currentTimeMillis();
        // KEY_NUM0 to KEY_NUM9 are the character codes of '0' to '9', so the cast appends the
        // digit itself; only the last eight are kept.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            typed.append((char) keyCode);
            if (typed.length() > 8) {
                typed.deleteCharAt(0);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        keysHeld &= ~keyToBit(keyCode);
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // the emulator reports the release of a shifted * or # as its digit key
            keysHeld &= ~(4096 | 16384);
        }
    }

    /**
     * Each press bit answers true once per frame and is then cleared; keys only held do not count.
     */
    public static boolean consumeKey(int bit) {
        if ((keysPressed & bit) != 0) {
            keysPressed &= ~bit;
            return true;
        }
        return false;
    }

    public static boolean isKeyHeld(int bits) {
        return (keysHeld & bits) != 0;
    }

    public static boolean isKeyRepeat(int bit) {
        // keyDownTime is shared, so a press of any other key restarts the 300 ms delay.
        return isKeyHeld(bit) && System.currentTimeMillis() - keyDownTime > REPEAT_DELAY;
    }

    /**
     * Reports whether any press is pending and drops them all.
     */
    public static boolean consumeAnyKey() {
        boolean any = keysPressed != 0;
        keysPressed = 0;
        return any;
    }

    public static void clearKeys() {
        // Also forgets the typed digits, so no cheat sequence can finish across the cut.
        keysPressed = 0;
        typed.setLength(0);
    }

    public static void clearAllKeys() {
        clearKeys();
        // A key still physically down no longer counts as held until it is pressed again.
        keysHeld = 0;
    }

    public static boolean consumeCheat(int n) {
        // A match clears the digits, so one sequence triggers once.
        if (typed.toString().endsWith(CHEATS[n])) {
            typed.setLength(0);
            return true;
        }
        return false;
    }

    public static void loadMusic() {
        for (int i = 0; i < players.length; ++i) {
            try {
                // Tracks are read from consecutive resources and realized up front; a failure
                // leaves that player null, and playMusic then stays silent for it.
                players[i] = Manager.createPlayer(new ByteArrayInputStream(loadResource(65601 + i)), "audio/midi");
                players[i].realize();
            } catch (Exception e) {
                players[i] = null;
            }
        }
    }

    public static void playMusic(int track) {
        music = players[track];
        if (sfxEnabled && music != null) {
            try {
                // Tracks 0 to 4 loop forever (-1); tracks 5 and 6 play once. Each start rewinds to
                // the beginning.
                music.setLoopCount(track < 5 ? -1 : 1);
                music.setMediaTime(0);
                music.start();
            } catch (Exception e) {
                debugLog(true, "music: " + e);
            }
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                // Errors from stopping are ignored.
                music.stop();
            } catch (Exception e) {
            }
        }
    }

    // After a pause: starts the current track again when it stopped
    public static boolean ensureMusicPlaying() {
        // Returns true only when it actually restarted the player.
        if (sfxEnabled && music != null && music.getState() != Player.STARTED) {
            try {
                music.start();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static void saveGameRecord(int n) {
        saveProgress(n);
    }

    // Records: 0 settings, 1 saved-game flag, 2 saved game, 3 progress and statistics, 4 + n custom puzzle n
    public static void saveProgress(int n) {
        try {
            // The data is built in memory first, and the field order of each case must match
            // loadProgress exactly.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (n) {
                case 0:
                    out.writeBoolean(sfxEnabled);
                    break;
                case 1:
                    out.writeBoolean(PuzzleScreen.restorePending);
                    break;
                case 2:
                    out.writeLong(PuzzleScreen.savedElapsed);
                    out.writeInt(PuzzleScreen.savedMoves);
                    out.writeInt(PuzzleScreen.savedLevelIndex);
                    out.writeInt(PuzzleScreen.savedLevelVariant);
                    writeShorts(out, PuzzleScreen.savedFilledMask);
                    writeShorts(out, PuzzleScreen.savedMarkedMask);
                    break;
                case 3:
                    writeShorts(out, PuzzleScreen.levelProgress);
                    for (int i = 0; i < PuzzleScreen.bestTimes.length; ++i) {
                        out.writeInt(PuzzleScreen.bestTimes[i]);
                        out.writeInt(PuzzleScreen.bestMoves[i]);
                    }
                    out.writeInt(PuzzleScreen.startedLevels);
                    out.writeInt(PuzzleScreen.solvedLevels);
                    out.writeInt(PuzzleScreen.abandonedLevels);
                    out.writeInt(PuzzleScreen.totalMistakes);
                    out.writeLong(PuzzleScreen.totalTimeMs);
                    break;
                default:
                    writeShorts(out, PuzzleScreen.savedFilled);
                    break;
            }
            byte[] data = bytes.toByteArray();
            // Each store, named record plus n, holds one record with id 1: it is added when the
            // store is empty and overwritten after that.
            RecordStore store = RecordStore.openRecordStore("record" + n, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A failed write is only logged, and the earlier record stays.
            debugLog(true, "saveProgress " + n + ": " + e);
        }
    }

    // A missing record leaves the defaults
    public static void loadProgress(int n) {
        try {
            // Opening with create set never fails for a missing store; an empty store leaves the
            // defaults.
            RecordStore store = RecordStore.openRecordStore("record" + n, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            switch (n) {
                case 0:
                    sfxEnabled = in.readBoolean();
                    break;
                case 1:
                    PuzzleScreen.restorePending = in.readBoolean();
                    break;
                case 2:
                    PuzzleScreen.savedElapsed = in.readLong();
                    PuzzleScreen.savedMoves = in.readInt();
                    PuzzleScreen.savedLevelIndex = in.readInt();
                    PuzzleScreen.savedLevelVariant = in.readInt();
                    PuzzleScreen.savedFilledMask = readShorts(in);
                    PuzzleScreen.savedMarkedMask = readShorts(in);
                    break;
                case 3:
                    // The progress array is replaced by the stored one, while times and moves fill
                    // the existing arrays up to their own length.
                    PuzzleScreen.levelProgress = readShorts(in);
                    for (int i = 0; i < PuzzleScreen.bestTimes.length; ++i) {
                        PuzzleScreen.bestTimes[i] = in.readInt();
                        PuzzleScreen.bestMoves[i] = in.readInt();
                    }
                    PuzzleScreen.startedLevels = in.readInt();
                    PuzzleScreen.solvedLevels = in.readInt();
                    PuzzleScreen.abandonedLevels = in.readInt();
                    PuzzleScreen.totalMistakes = in.readInt();
                    PuzzleScreen.totalTimeMs = in.readLong();
                    checkProgress();
                    break;
                default:
                    PuzzleScreen.savedFilled = readShorts(in);
                    // Custom puzzles are square, so the row count sets the board size.
                    boardSize = PuzzleScreen.savedFilled.length;
                    break;
            }
        } catch (Exception e) {
            // A failure part way through leaves the fields read before it already changed.
            debugLog(true, "loadProgress " + n + ": " + e);
        }
    }

    /**
     * Writes the count as a short, then each value big-endian as DataOutputStream does.
     */
    private static void writeShorts(DataOutputStream out, short[] values) throws Exception {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }
    }

    private static short[] readShorts(DataInputStream in) throws Exception {
        // The count is read back as a signed short, matching writeShorts.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    // Whether the drawing's clues lead to it by line logic and by trying single cells, without guessing
    public static boolean solveDrawing(short[] rows) {
        // The board is square, with as many columns as rows, and each line's clues come from the
        // drawing's rows.
        gridSize = rows.length;
        grid = new int[gridSize][gridSize];
        rowLines = new SolverLine[gridSize];
        columnLines = new SolverLine[gridSize];
        for (int i = 0; i < gridSize; ++i) {
            rowLines[i] = new SolverLine(true, i, rows);
            columnLines[i] = new SolverLine(false, i, rows);
        }
        try {
            // Clues alone are applied first; an exception thrown by any line means a contradiction
            // and gives false.
            propagate();
            CellCursor cells = new CellCursor(0);
            while (cells.hasNext) {
                int[] cell = cells.next();
                int col = cell[0];
                int row = cell[1];
                // Cells already decided, by the start or by earlier trials, are skipped.
                if (grid[row][col] >> 2 != 0) {
                    continue;
                }
                // assume the pass's value; a contradiction proves the other one
                int[][] saved = new int[gridSize][];
                for (int i = 0; i < gridSize; ++i) {
                    saved[i] = new int[gridSize];
                    System.arraycopy(grid[i], 0, saved[i], 0, gridSize);
                    rowLines[i].push();
                    columnLines[i].push();
                }
                boolean contradiction = false;
                try {
                    // Values are 1 or 2, so 3 - value swaps them: assuming 1 (filled) and failing
                    // sets 2 (empty), and the reverse.
                    grid[row][col] = cell[3] << 2;
                    propagate();
                } catch (Exception e) {
                    contradiction = true;
                }
                // The board and lines are restored after every trial; a trial that ends without
                // contradiction proves nothing and is thrown away.
                grid = saved;
                for (int i = 0; i < gridSize; ++i) {
                    rowLines[i].pop();
                    columnLines[i].pop();
                }
                if (contradiction) {
                    // The opposite value is applied to the restored board; if that contradicts as
                    // well, the exception reaches the outer catch and the result is false.
                    grid[row][col] = (3 - cell[3]) << 2;
                    propagate();
                }
            }
        } catch (Exception e) {
            debugLog(true, e.getMessage());
            return false;
        }
        for (int row = 0; row < gridSize; ++row) {
            for (int col = 0; col < gridSize; ++col) {
                // Any cell still unknown means the clues do not decide the picture this way, so
                // the answer is false.
                if (grid[row][col] >> 2 == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Solves every line the cursor yields, pass after pass, until a pass changes nothing;
     * exceptions from solve pass to the caller as contradictions.
     */
    private static void propagate() throws Exception {
        do {
            dirty = false;
            LineCursor lines = new LineCursor();
            while (lines.hasNext()) {
                lines.next().solve();
            }
        } while (dirty);
    }
}
