/*
 * Base class for the UI tests. Before each test class it launches the MIDlet headless, waits for
 * the main menu and fetches the PuzzleGame canvas. Before each test it returns to the main menu.
 * Keys go straight to the canvas's keyPressed and keyReleased. The helpers read the game's static
 * menu, focus and cell fields to choose their next key, so tests act on shared static state and
 * depend on the order of their steps.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet headless in this class loader and presses keys on its canvas.
 */
public class GameDriver {
    static final int FIRE = Canvas.KEY_NUM5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static PuzzleGame game;

    @BeforeClass
    public static void start() {
        // Record stores are kept in memory and the system class loader is used, so the PuzzleGame
        // statics read here are the running game's own.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "GameMidlet" });
        waitFor("main menu", () -> PuzzleGame.state == 40 && PuzzleGame.currentMenu != null);
        try {
            // The game field is private, so it is read by reflection; any failure aborts the class
            // setup.
            java.lang.reflect.Field field = GameMidlet.class.getDeclaredField("game");
            field.setAccessible(true);
            game = (PuzzleGame) field.get(GameMidlet.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 20 ms for up to eight seconds. The timeout message carries screenMode and
        // state to show where the game stopped.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenMode " + PuzzleScreen.screenMode + ", state " + PuzzleGame.state + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            hold(keyCode, 120);
        }
    }

    static void hold(int keyCode, long ms) {
        game.keyPressed(keyCode);
        sleep(ms);
        game.keyReleased(keyCode);
        sleep(70);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); ++i) {
            // A char widens to its code, and MIDP's KEY_NUM0 to KEY_NUM9 equal the digit
            // characters' codes. So "066666" presses 0, then 6 five times.
            press(digits.charAt(i));
        }
    }

    /** Picks item n of the current menu, counting from its first item. */
    static void choose(int n) {
        MenuItem menu = PuzzleGame.currentMenu;
        // Moves one item at a time, down with 8 or up with 2. The currentMenu check stops early if
        // a press opened another menu.
        while (PuzzleGame.currentMenu == menu && menu.selectedIndex != n) {
            press(menu.selectedIndex < n ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
        press(FIRE);
    }

    static void choose(String label) {
        String[] items = PuzzleGame.currentMenu.items;
        for (int i = 0; i < items.length; ++i) {
            // Prefix match: the first item starting with label wins, so items whose text changes
            // can be chosen by their start.
            if (items[i].startsWith(label)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError(label + " is not in the menu");
    }

    @Before
    public void toMainMenu() {
        PuzzleGame.runMenuAction(3);
        waitFor("main menu", () -> PuzzleGame.state == 40);
    }

    /** From the main menu, opens puzzle n of pack p and answers the roulette question with no. */
    static void openPuzzle(int pack, int n) {
        choose("Play");
        waitFor("pack list", () -> PuzzleGame.currentMenu != null && PuzzleGame.currentMenu.index == 30);
        choose(pack);
        waitFor("puzzle choice", () -> PuzzleScreen.screenMode == 14);
        while (PuzzleScreen.selectedIndex != n) {
            press(Canvas.KEY_NUM6);
        }
        press(FIRE);
        waitFor("roulette question", () -> PuzzleScreen.screenMode == 6);
        press(RIGHT_SOFT);
        waitFor("play", () -> PuzzleScreen.screenMode == 2);
    }

    static int lives() throws Exception {
        // The private static moves field is what the tests treat as the lives count.
        java.lang.reflect.Field moves = PuzzleScreen.class.getDeclaredField("moves");
        moves.setAccessible(true);
        return moves.getInt(null);
    }

    static int col() {
        return PuzzleScreen.focusX / PuzzleScreen.cellWidth;
    }

    static int row() {
        return PuzzleScreen.focusY / PuzzleScreen.cellHeight;
    }

    static void moveTo(int col, int row) {
        while (col() != col || row() != row) {
            // The column is settled first with 6 or 4, then the row with 8 or 2, re-reading the
            // focus after each press. Going from (2, 2) to (4, 0) presses 6, 6, 2, 2.
            press(col() < col ? Canvas.KEY_NUM6 : col() > col ? Canvas.KEY_NUM4 : row() < row ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
    }

    static void fill(int col, int row) {
        moveTo(col, row);
        hold(Canvas.KEY_POUND, 200);
    }

    static void cross(int col, int row) {
        moveTo(col, row);
        // a cross needs FIRE held over two frames
        hold(FIRE, 250);
    }

    /** The puzzle's rows as bit masks (bit i = column i), read from its resource. */
    static int[] rows(int resourceId) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(PuzzleGame.loadResource(resourceId)));
            // Resource layout: a short count, then one short per row.
            int[] rows = new int[in.readShort()];
            for (int i = 0; i < rows.length; ++i) {
                rows[i] = in.readShort();
            }
            return rows;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Fills (or, when wanted is false, tries to fill) the cells of the puzzle's picture, row by row. */
    static void fillCells(int resourceId, boolean wanted, int limit) {
        int[] rows = rows(resourceId);
        for (int row = 0; row < rows.length; ++row) {
            for (int i = 0; i < rows.length && limit > 0; ++i) {
                // Snake order: even rows run left to right and odd rows right to left. In a
                // five-wide puzzle, row 1 visits columns 4, 3, 2, 1 and 0. The row count doubles
                // as the width.
                int col = row % 2 == 0 ? i : rows.length - 1 - i;
                // Only unknown cells are touched. With wanted false, these are the cells outside
                // the picture, each a wrong fill.
                if (((rows[row] >> col & 1) == 1) == wanted && PuzzleScreen.cellState[col][row] == 0) {
                    fill(col, row);
                    --limit;
                }
            }
        }
    }
}
