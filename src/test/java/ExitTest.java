/*
 * Checks that choosing Exit on the main menu clears PuzzleGame.running.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest extends GameDriver {
    @Test
    public void exitStopsTheGame() {
        choose("Exit");
        assertFalse(PuzzleGame.running);
    }
}
