/*
 * Walks the tutorial on its 5 by 5 board. It fills the middle column and row, makes a wrong fill
 * that is undone and sends the tutorial back, crosses the empty cells, fills the last four, and
 * leaves through the in-game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TutorialTest extends GameDriver {
    static void advanceTo(int step) {
        // Presses FIRE at most 20 times, then asserts, so a missed step fails instead of looping.
        for (int i = 0; i < 20 && PuzzleScreen.tutorialStep != step; ++i) {
            press(FIRE);
        }
        assertEquals(step, PuzzleScreen.tutorialStep);
    }

    @Test
    public void walksThroughTheStepsAndUndoesAWrongCell() {
        choose("Tutorial");
        waitFor("tutorial", () -> PuzzleScreen.screenMode == 8);
        assertSame(PuzzleGame.messageMenu, PuzzleGame.currentMenu);
        assertEquals(PuzzleGame.texts[126].substring(0, 8), PuzzleGame.messageMenu.items[0].substring(0, 8));

        advanceTo(4);
        for (int row = 0; row < 5; ++row) {
            fill(2, row);
        }
        waitFor("step 5", () -> PuzzleScreen.tutorialStep == 5);
        advanceTo(6);
        fill(0, 2);
        fill(1, 2);
        fill(3, 2);
        fill(4, 2);
        waitFor("step 7", () -> PuzzleScreen.tutorialStep == 7);

        advanceTo(9);
        fill(0, 0);
        // The wrong fill jumps to step 20 and the cell goes back to unknown. FIRE then returns to
        // step 8.
        waitFor("try again", () -> PuzzleScreen.tutorialStep == 20);
        assertEquals(0, PuzzleScreen.cellState[0][0]);
        press(FIRE);
        waitFor("step 8 again", () -> PuzzleScreen.tutorialStep == 8);
        advanceTo(9);
        // The twelve column and row pairs outside the picture, each crossed.
        int[][] empty = { { 0, 0 }, { 1, 0 }, { 3, 0 }, { 4, 0 }, { 0, 1 }, { 4, 1 }, { 0, 3 }, { 1, 3 }, { 3, 3 }, { 4, 3 }, { 0, 4 }, { 4, 4 } };
        for (int i = 0; i < empty.length; ++i) {
            cross(empty[i][0], empty[i][1]);
        }
        waitFor("step 10", () -> PuzzleScreen.tutorialStep == 10);

        advanceTo(12);
        fill(1, 1);
        fill(1, 4);
        fill(3, 1);
        fill(3, 4);
        waitFor("step 13", () -> PuzzleScreen.tutorialStep == 13);
        advanceTo(14);
        assertSame(PuzzleGame.puzzleMenu, PuzzleGame.currentMenu);
        choose("Main menu");
        waitFor("main menu", () -> PuzzleGame.state == 40);
    }
}
