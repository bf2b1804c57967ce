/*
 * A full-screen GameCanvas that also serves as a static hub. It holds the screen size and the font
 * tables, passes numbered music and platform actions to PuzzleGame, vibrates when sound effects
 * are on and turns key codes into bit flags. Visibility changes drive the pause state: hiding sets
 * both pauseRequested and paused, while showing clears only paused, so a pending pause request
 * remains. TextRenderer reads the font tables in pairs, keyed by font id, mode or image index.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    
    public static boolean customFonts;
    
    public static final Font[] fonts = new Font[] {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
	};
    
    /**
     * Top and bottom padding for each system font id, read as [id*2] and [id*2+1].
     */
    public static final int[] fontOffsets = new int[] { 2, 2, 2, 2, 2, 2 };
	/**
	 * Pairs per font image index: [i*2] is the glyph sheet resource and [i*2+1] is its descriptor.
	 */
	public static final int[] fontResourceIds = new int[] { 65615, 65614, 65615, 65614, 65615, 65614, 65615, 65614, 65617, 65616, 65617, 65616 };
	/**
	 * Per text mode: -1 draws nothing and measures with the default font, 0 allows custom glyphs
	 * when customFonts is on, and any other value uses system fonts.
	 */
	public static int[] fontModes = new int[] { 0, 0, 0, 0, 0, 0 };
	/**
	 * Pairs per mode: the font image index, then a palette resource id or -1 to keep the sheet's
	 * own palette.
	 */
	public static final int[] fontKeys = new int[] { 0, -1, 0, -1, 0, -1, 0, -1, 4, -1, 5, 65618 };
	/**
	 * Pairs per mode: the index into fonts, then a colour used when drawing with that font, or -1
	 * to keep the current colour.
	 */
	public static final int[] fontConfig = new int[] { 0, 16777215, 0, 16777215, 0, 16777215, 0, 16777215, 0, 16777215, 0, 16777215 };
    
    public GameScreen() {
        // Passing false keeps key events flowing to the key callbacks.
        super(false);
        this.setFullScreenMode(true);
    }

    public static int runAction(int actionId) {
    	return runIntAction(actionId, 0);
    }
        
    /**
     * Action 2 returns 1 only when ensureMusicPlaying returns true; every other action, and any
     * unknown id, returns 0.
     */
    public static int runIntAction(int actionId, int p0) {
    	switch (actionId) {
    	case 0:
    		PuzzleGame.loadMusic();
    		break;
		
    	case 2:
    		if (PuzzleGame.ensureMusicPlaying()) {
    			return 1;
    		}
    		
    		break;
    		
    	case 1:
    		PuzzleGame.stopMusic();
    		break;
    		
    	case 3:
    		PuzzleGame.stopMusic();
    		// The current music is stopped before p0 starts.
    		PuzzleGame.playMusic(p0);
    		break;
    	}
    	
    	return 0;
    }
    
    public static int runStringAction(int actionId, String arg) throws Exception {
    	switch (actionId) {
		case 0:
			PuzzleGame.midlet.platformRequest(arg);
			break;
			
		case 1:
			// Any argument other than exactly "1" turns custom fonts off.
			customFonts = arg.equals("1");
			break;
		}
    	
    	return 0;
    }
    
    public static void vibrate(int intervalMilliSeconds) {
        if(PuzzleGame.sfxEnabled) {
            Display.getDisplay(GameMidlet.instance).vibrate(intervalMilliSeconds);
        }
    }
    
    public void hideNotify() {
        PuzzleGame.pauseRequested = true;
        PuzzleGame.paused = true;
    }

    public void showNotify() {
        PuzzleGame.paused = false;
    }
    
    // Maps a key code to the game's key bit; -6 and -7 are the soft keys.
    public final int keyToBit(int keyCode) {
        // Numeric keys are tested before game actions, so a digit's own bit wins; digits 2, 8, 4,
        // 6 and 5 give the same bits as up, down, left, right and fire.
        if (keyCode == KEY_NUM5) {
            return 16;
        } else if (keyCode == KEY_NUM0) {
            return 32;
        } else if (keyCode == -6) {
            // mirrorLayout swaps the bits of the two soft keys.
            return PuzzleGame.mirrorLayout
                ? 128
                : 64;
        } else if (keyCode == -7) {
            return PuzzleGame.mirrorLayout
                ? 64
                : 128;
        } else if (keyCode == KEY_NUM2) {
            return 1;
        } else if (keyCode == KEY_NUM8) {
            return 2;
        } else if (keyCode == KEY_NUM4) {
            return 4;
        } else if (keyCode == KEY_NUM6) {
            return 8;
        } else if (keyCode == KEY_NUM1) {
            return 256;
        } else if (keyCode == KEY_NUM3) {
            return 512;
        } else if (keyCode == KEY_NUM7) {
            return 1024;
        } else if (keyCode == KEY_NUM9) {
            return 2048;
        } else if (keyCode == KEY_STAR) {
            return 4096;
        } else if (keyCode == KEY_POUND) {
            return 16384;
        }
        
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }

        // Any key not matched above gets this single catch-all bit.
        return 8192;
    }
}
