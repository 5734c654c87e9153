import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The start as a phone runs it: the ad slip, a key, the splash check, which ends the MIDlet without /_bb. */
public class StartTest {
    @Test
    public void adSlipThenSplashThenEnd() throws Exception {
        final MIDlet m = Emulator.start(ExtendTorpedoMidlet.class);
        final DisplayAccess display = Emulator.display(m);
        Emulator.waitFor("ad slip", () -> display.getCurrent() instanceof AdvertTorpedoLi);
        display.keyPressed(-5);
        Emulator.waitFor("splash", () -> display.getCurrent() instanceof TextCanvas);
        Emulator.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(m) == null);
    }
}
