/*
 * Checks saving mid-puzzle and resuming. Board, lives and elapsed time come back once through
 * Continue. The clock pauses while the in-game menu is open, Restart clears the board, and hiding
 * the canvas brings up the in-game menu on return.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends GameDriver {
    static int[][] copy(int[][] cells) {
        int[][] result = new int[cells.length][];
        for (int i = 0; i < cells.length; ++i) {
            // Each column array is cloned, so later moves cannot change the snapshot.
            result[i] = cells[i].clone();
        }
        return result;
    }

    @Test
    public void savedGameContinuesWithTheSameBoardOnce() throws Exception {
        openPuzzle(1, 7);
        fill(4, 0);
        fill(0, 0);
        cross(9, 9);
        int[][] board = copy(PuzzleScreen.cellState);
        int lives = lives();
        // Waits over a second so that the saved elapsed time is measurable.
        sleep(1200);
        press(RIGHT_SOFT);
        choose("Save and quit");
        waitFor("main menu", () -> PuzzleGame.state == 40);
        long elapsed = PuzzleScreen.savedElapsed;
        assertTrue(elapsed >= 1000);

        // what a restart reads back: the flag, then the game
        PuzzleScreen.restorePending = false;
        PuzzleScreen.savedFilledMask = null;
        PuzzleGame.loadProgress(1);
        assertTrue(PuzzleScreen.restorePending);
        toMainMenu();
        assertEquals("Continue", PuzzleGame.currentMenu.items[0]);
        choose("Continue");
        waitFor("play", () -> PuzzleGame.state == 15 && PuzzleScreen.screenMode == 2);
        for (int col = 0; col < board.length; ++col) {
            assertArrayEquals(board[col], PuzzleScreen.cellState[col]);
        }
        assertEquals(lives, lives());
        long now = System.currentTimeMillis() - PuzzleScreen.levelStartTime;
        // The clock resumes from the saved time, within a second of it.
        assertTrue(now >= elapsed && now < elapsed + 1000);

        toMainMenu();
        // Continue is gone after one use.
        assertEquals("Play", PuzzleGame.currentMenu.items[0]);
    }

    @Test
    public void clockStandsStillInTheMenuAndRestartClearsTheBoard() {
        openPuzzle(1, 7);
        fill(4, 0);
        press(RIGHT_SOFT);
        assertSame(PuzzleGame.puzzleMenu, PuzzleGame.currentMenu);
        long before = System.currentTimeMillis() - PuzzleScreen.levelStartTime;
        sleep(1500);
        long after = System.currentTimeMillis() - PuzzleScreen.levelStartTime;
        // Less than 300 ms of the 1500 passed on the level clock, so it stands still while the
        // menu is open.
        assertTrue(after - before < 300);

        choose("Restart");
        waitFor("roulette question", () -> PuzzleScreen.screenMode == 6);
        // Restart brings back the roulette question with the filled cell (4, 0) cleared.
        assertEquals(0, PuzzleScreen.cellState[4][0]);
    }

    @Test
    public void hidingTheGameOpensTheMenu() {
        openPuzzle(1, 7);
        game.hideNotify();
        sleep(200);
        // No menu is shown while hidden; showNotify then opens the in-game menu.
        assertNull(PuzzleGame.currentMenu);
        game.showNotify();
        waitFor("in-game menu", () -> PuzzleGame.currentMenu == PuzzleGame.puzzleMenu);
    }
}
