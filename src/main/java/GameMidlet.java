/*
 * MIDlet lifecycle hooks: they create the PuzzleGame and publish the instance for static access,
 * request a pause when the system pauses the app, and on destroy save record 0 and clear
 * PuzzleGame.running.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point.
 */
public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private PuzzleGame game;

    public GameMidlet() {
        instance = this;
        this.game = new PuzzleGame(this);
    }

    public void startApp() {
    }

    public void pauseApp() {
        if (game != null) {
            PuzzleGame.pauseRequested = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        PuzzleGame.saveGameRecord(0);
        PuzzleGame.running = false;
    }
}
