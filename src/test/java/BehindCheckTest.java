import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Behind the splash check: GameScreen is created and shown, its thread runs its loading steps. */
public class BehindCheckTest {
    @Test
    public void gameScreenLoads() throws Exception {
        MIDlet m = Emulator.start(TryMidlet.class);
        Emulator.waitFor("GameScreen shown", () -> GameScreen.instance != null && Emulator.current(m) == GameScreen.instance);
        assertTrue(GameScreen.gameThread.isAlive());
        Emulator.waitFor("loading steps", () -> GameScreen.frameCounter2 > 3);
        assertSame(GameScreen.instance, Emulator.current(m));
    }
}
