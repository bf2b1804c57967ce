/*
 * Plays puzzles through the real UI: the pack list and the mosaic screen, solving with its saved
 * progress and records, the puzzle-choice cursor, the roulette reveal, and running out of lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameDriver {
    @Test
    public void startsOnTheMainMenuAndListsThePacks() {
        assertEquals("Play", PuzzleGame.currentMenu.items[0]);
        choose("Play");
        waitFor("pack list", () -> PuzzleGame.currentMenu.index == 30);
        // The list has 17 packs. Pack 4 opens the mosaic screen, and the right soft key backs out
        // to the list.
        assertEquals(17, PuzzleGame.currentMenu.size());
        assertEquals("First steps", PuzzleGame.currentMenu.items[0]);
        choose(4);
        waitFor("mosaic", () -> PuzzleScreen.screenMode == 12);
        press(RIGHT_SOFT);
        waitFor("pack list again", () -> PuzzleGame.state == 40 && PuzzleGame.currentMenu.index == 30);
    }

    @Test
    public void solvingMarksThePuzzleAndKeepsIt() {
        int solvedBefore = PuzzleScreen.solvedLevels;
        openPuzzle(2, 2);
        // 225 only caps the fills; fillCells stops once the picture's cells are filled.
        fillCells(65631, true, 225);
        waitFor("result", () -> PuzzleScreen.screenMode == 4);
        assertTrue(PuzzleScreen.isBitSet(PuzzleScreen.levelProgress[2], 2));
        press(FIRE);
        waitFor("puzzle choice", () -> PuzzleScreen.screenMode == 14);

        // Wiping progress and reloading record 3 shows that both the solved bit and the solved
        // count were stored.
        PuzzleScreen.levelProgress = new short[18];
        PuzzleGame.loadProgress(3);
        assertTrue(PuzzleScreen.isBitSet(PuzzleScreen.levelProgress[2], 2));
        assertEquals(solvedBefore + 1, PuzzleScreen.solvedLevels);

        // solved again, slower than the best held: the record stays
        PuzzleScreen.bestTimes[22] = 1000;
        PuzzleScreen.bestMoves[22] = 5;
        toMainMenu();
        openPuzzle(2, 2);
        fillCells(65631, true, 225);
        waitFor("result", () -> PuzzleScreen.screenMode == 4);
        assertEquals(1000, PuzzleScreen.bestTimes[22]);
        assertEquals(5, PuzzleScreen.bestMoves[22]);

        toMainMenu();
        choose("Statistics");
        // The statistics count every solve, the repeat included, so the total is two more.
        assertEquals("Solved: " + (solvedBefore + 2), PuzzleGame.currentMenu.items[1]);
    }

    @Test
    public void aKeyUnusedInThePuzzleChoiceDoesNotMoveTheCursor() {
        choose("Play");
        choose(0);
        waitFor("puzzle choice", () -> PuzzleScreen.screenMode == 14);
        // The 1 key has no use in the puzzle choice. The focus still at (2, 2) in play shows the
        // press was not carried into play either.
        press('1');
        press(FIRE);
        waitFor("roulette question", () -> PuzzleScreen.screenMode == 6);
        press(RIGHT_SOFT);
        waitFor("play", () -> PuzzleScreen.screenMode == 2);
        sleep(200);
        assertEquals(2, col());
        assertEquals(2, row());
    }

    @Test
    public void rouletteRevealsALineForTwoLives() throws Exception {
        choose("Play");
        choose(0);
        waitFor("puzzle choice", () -> PuzzleScreen.screenMode == 14);
        press(FIRE);
        waitFor("roulette question", () -> PuzzleScreen.screenMode == 6);
        // The left soft key accepts the roulette. FIRE is then pressed until the screen leaves
        // mode 7, at most 100 times.
        press(LEFT_SOFT);
        waitFor("roulette", () -> PuzzleScreen.screenMode == 7);
        for (int i = 0; i < 100 && PuzzleScreen.screenMode == 7; ++i) {
            press(FIRE);
        }
        assertEquals(2, PuzzleScreen.screenMode);
        assertEquals(7, lives());
        int known = 0;
        // Counts the settled cells of the first pack's 5 by 5 board after the reveal.
        for (int col = 0; col < 5; ++col) {
            for (int row = 0; row < 5; ++row) {
                known += PuzzleScreen.cellState[col][row] != 0 ? 1 : 0;
            }
        }
        assertTrue(known >= 9);
    }

    @Test
    public void wrongFillsCostLivesUntilTheRetryScreen() {
        int abandonedBefore = PuzzleScreen.abandonedLevels;
        openPuzzle(1, 7);
        // eight lives: seven wrong cells leave the puzzle going, the eighth ends it
        fillCells(65626, false, 7);
        assertEquals(2, PuzzleScreen.screenMode);
        fillCells(65626, false, 1);
        waitFor("retry screen", () -> PuzzleScreen.screenMode == 5);
        // Ending this way adds one to abandonedLevels.
        assertEquals(abandonedBefore + 1, PuzzleScreen.abandonedLevels);
        press(FIRE);
        waitFor("puzzle choice", () -> PuzzleScreen.screenMode == 14);
    }
}
