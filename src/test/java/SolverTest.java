import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SolverTest extends GameDriver {
    // rows as the editor saves them: bit j + 1 is column j

    @Test
    public void linesAloneSolveAPlus() {
        // 62 sets bits 1–5, which is columns 0–4; 8 sets bit 3, which is column 2.
        assertTrue(PuzzleGame.solveDrawing(new short[] { 8, 8, 62, 8, 8 }));
    }

    @Test
    public void aDiagonalHasTwoSolutions() {
        // Rows 2 and 4 give columns 0 and 1. Both diagonals share these clues.
        assertFalse(PuzzleGame.solveDrawing(new short[] { 2, 4 }));
    }

    @Test
    public void probingSettlesWhatLinesLeaveOpen() {
        // #.#. / .#.# / ...# / .##. : every line stalls, one assumed cell leads to a contradiction
        assertTrue(PuzzleGame.solveDrawing(new short[] { 10, 20, 16, 12 }));
    }
}
