/** Starts the game behind the splash check (BehindCheck), for trying it in the emulator window. */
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
    }
}
