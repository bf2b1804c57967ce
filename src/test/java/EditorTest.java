/*
 * Drives the puzzle editor end to end on the first slot of My puzzles. It tries saving an empty
 * drawing, draws a three-cell bar and saves it, then reopens it and quits without saving. Finally
 * it plays the saved puzzle to its result screen. cellState is indexed by column, then row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EditorTest extends GameDriver {
    static void openSlotMenu(String item) {
        choose("My puzzles");
        waitFor("slots", () -> PuzzleGame.currentMenu.index == 50);
        choose(0);
        choose(item);
    }

    static void editorMenu(String item) {
        press(RIGHT_SOFT);
        waitFor("editor menu", () -> PuzzleGame.currentMenu != null);
        choose(item);
    }

    @Test
    public void drawsSavesEditsAndPlaysOwnPuzzle() {
        openSlotMenu("New");
        waitFor("editor", () -> PuzzleGame.state == 100 && PuzzleScreen.screenMode == 2);
        assertEquals(2, PuzzleGame.menuMode);

        // With nothing drawn, the save reply is texts[46] rather than the saved message.
        editorMenu("Save puzzle");
        assertEquals(PuzzleGame.texts[46], PuzzleGame.currentMenu.items[0]);
        press(FIRE);
        choose("Resume");
        assertNull(PuzzleGame.currentMenu);

        // A horizontal bar over columns 6 to 8 of row 7.
        fill(7, 7);
        fill(6, 7);
        fill(8, 7);
        editorMenu("Save puzzle");
        assertTrue(PuzzleGame.currentMenu.items[0].startsWith("Saved. Logic alone finds"));
        press(FIRE);
        choose("Quit");
        waitFor("slots", () -> PuzzleGame.state == 40 && PuzzleGame.currentMenu.index == 50);
        assertEquals("Puzzle 1", PuzzleGame.currentMenu.items[0]);

        PuzzleScreen.savedFilled = null;
        press(RIGHT_SOFT);
        openSlotMenu("Edit");
        waitFor("editor", () -> PuzzleGame.state == 100 && PuzzleScreen.screenMode == 2);
        assertEquals(1, PuzzleScreen.cellState[6][7]);
        assertEquals(1, PuzzleScreen.cellState[7][7]);
        assertEquals(1, PuzzleScreen.cellState[8][7]);
        // (7, 8) is still unknown, so the editor reopened exactly the saved drawing.
        assertEquals(0, PuzzleScreen.cellState[7][8]);
        fill(7, 8);
        editorMenu("Quit");
        assertEquals(PuzzleGame.texts[45], PuzzleGame.currentMenu.label);
        // Answering No drops the extra cell (7, 8): below, the three bar cells alone solve the
        // puzzle.
        choose("No");
        waitFor("slots", () -> PuzzleGame.state == 40);

        press(RIGHT_SOFT);
        openSlotMenu("Play");
        waitFor("roulette question", () -> PuzzleScreen.screenMode == 6);
        // Declines the roulette.
        press(RIGHT_SOFT);
        fill(6, 7);
        fill(7, 7);
        assertFalse(PuzzleScreen.solved);
        fill(8, 7);
        waitFor("result", () -> PuzzleScreen.screenMode == 4);
        press(FIRE);
        waitFor("my puzzles again", () -> PuzzleGame.state == 40 && PuzzleGame.currentMenu.index == 50);
        // Leaving play puts menuMode back to 0.
        assertEquals(0, PuzzleGame.menuMode);
    }
}
