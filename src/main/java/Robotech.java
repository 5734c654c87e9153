import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Robotech extends MIDlet {
    static GameScreen gameScreen = null;
    private Display display;
    public static int launchCount = 0;

    /**
     * The first call runs the intro TextCanvas. Every later call, such as a resume after pauseApp,
     * goes to the game screen. launchCount is static, so it is shared by all instances.
     */
    public void startApp() {
        if (launchCount == 0) {
            TextCanvas textCanvas = new TextCanvas(this, 0, 0, 0);
            textCanvas.start2();
            launchCount++;
        } else {
            showGameScreen();
        }
    }

    public void pauseApp() {
        // the game screen does not exist yet while the intro is running
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
    }

    /**
     * The game thread is stopped before the static reference is cleared and notifyDestroyed is
     * called.
     */
    public void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.stopThread();
            gameScreen = null;
            System.gc();
        }
        notifyDestroyed();
    }

    public void quit() {
        destroyApp(true);
    }

    public void bindDisplay() {
        display = Display.getDisplay(this);
    }

    /**
     * display must already be set by bindDisplay or initDisplay. While the game is paused the existing
     * screen is reused; otherwise a new one and its thread are created.
     */
    public void showGameScreen() {
        if (GameScreen.gamePaused) {
            gameScreen.showNotify();
        } else {
            gameScreen = new GameScreen(this);
            gameScreen.startThread();
        }
        display.setCurrent(gameScreen);
    }

    public void initDisplay() {
        bindDisplay();
    }

    public void resumeGame() {
        showGameScreen();
    }
}
