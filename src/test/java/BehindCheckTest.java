import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Behind the splash check: GameScreen is created and shown, and its thread takes loading steps. */
public class BehindCheckTest {
    @Test
    public void gameScreenStartsLoading() throws Exception {
        final MIDlet m = Emulator.start(TryMidlet.class);
        Emulator.waitFor("GameScreen shown", () -> GameScreen.instance != null && Emulator.current(m) == GameScreen.instance);
        assertTrue("game thread running", GameScreen.gameThread.isAlive());
        Emulator.waitFor("loading steps 0 to 3 taken", () -> GameScreen.startupStep > 3);
        ((Robotech) m).quit();
    }
}
