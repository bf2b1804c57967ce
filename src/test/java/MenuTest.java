/*
 * Checks main-menu and puzzle-choice behaviour: the sound setting surviving a reload, trial
 * locking in the third pack, the upgrade offer after finishing, and the 0101 and 0000 digit codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameDriver {
    @Test
    public void soundOffIsKept() {
        choose("Sound: on");
        assertFalse(PuzzleGame.sfxEnabled);
        assertEquals("Sound: off", PuzzleGame.currentMenu.items[4]);
        // Setting the flag back and reloading record 0 proves the off setting was stored.
        PuzzleGame.sfxEnabled = true;
        PuzzleGame.loadProgress(0);
        assertFalse(PuzzleGame.sfxEnabled);
    }

    @Test
    public void trialLocksTheThirdPacksLastPuzzles() {
        choose("Play");
        choose(2);
        waitFor("puzzle choice", () -> PuzzleScreen.screenMode == 14);
        // The 0 leaves the selection alone, and each 6 moves one puzzle on, ending at index 5.
        type("066666");
        assertEquals(5, PuzzleScreen.selectedIndex);
        press(FIRE);
        // FIRE on a locked puzzle raises a confirmation instead of starting it, and 0 then
        // dismisses it.
        assertTrue(PuzzleGame.confirmPending);
        assertEquals(14, PuzzleScreen.screenMode);
        press('0');
        assertFalse(PuzzleGame.confirmPending);
    }

    @Test
    public void solvingTheFirstPacksOffersTheUpgrade() {
        // Progress is preset so that solving this one puzzle triggers the offer.
        PuzzleScreen.levelProgress[0] = 2046;
        PuzzleScreen.levelProgress[2] = 62;
        openPuzzle(0, 0);
        fillCells(65739, true, 25);
        waitFor("result", () -> PuzzleScreen.screenMode == 4);
        press(FIRE);
        waitFor("offer", () -> PuzzleGame.currentMenu != null);
        assertEquals(PuzzleGame.texts[49], PuzzleGame.currentMenu.label);
        choose("Later");
        assertNull(PuzzleGame.currentMenu);
        assertEquals(14, PuzzleScreen.screenMode);
    }

    @Test
    public void cheatOneMarksAPackAndCheatZeroIsWithheld() {
        choose("Play");
        choose(1);
        waitFor("puzzle choice", () -> PuzzleScreen.screenMode == 14);
        type("0101");
        assertTrue(PuzzleScreen.isLevelComplete(1));
        // Wiping progress and reloading record 3 shows the code's effect was saved.
        PuzzleScreen.levelProgress = new short[18];
        PuzzleGame.loadProgress(3);
        assertTrue(PuzzleScreen.isLevelComplete(1));

        press(FIRE);
        waitFor("roulette question", () -> PuzzleScreen.screenMode == 6);
        press(RIGHT_SOFT);
        // In play, the same kind of digit code does not solve the puzzle.
        type("0000");
        sleep(300);
        assertFalse(PuzzleScreen.solved);

        toMainMenu();
        choose("Play");
        choose(4);
        waitFor("mosaic", () -> PuzzleScreen.screenMode == 12);
        type("0101");
        assertTrue(PuzzleScreen.isLevelComplete(4));
    }
}
