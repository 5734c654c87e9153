/**
 * Starts the game behind the splash check (BehindCheck), for trying it in the emulator window.
 * With the environment variable TRY_STAGE set to a stage number, a new game starts there at once.
 */
public class TryMidlet extends Robotech {
    public void startApp() {
        if (launchCount > 0) {
            super.startApp();
            return;
        }
        try {
            BehindCheck.begin(this);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        if (System.getenv("TRY_STAGE") != null) {
            newGame(Integer.parseInt(System.getenv("TRY_STAGE")), 0);
        }
    }

    /**
     * Sets up what the main menu's new game sets up (executeAction 15 with this difficulty, then 9),
     * with the menus' box as the main menu leaves it, while the first load has not reached the stage.
     */
    static void newGame(int stage, int difficulty) {
        GameScreen.setViewport(700, 3500, 8600, 5000, 4);
        GameScreen.setDifficulty(difficulty);
        GameScreen.resetLevel();
        GameScreen.flags2[31] = 1;
        GameScreen.flags2[36] = 0;
        GameScreen.currentLevel = stage;
    }
}
