import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The start as a phone runs it: the ad slip, then a key starts the splash check, which ends the
 * MIDlet because the publisher's /_bb is not shipped.
 */
public class StartTest {
    @Test
    public void adSlipThenSplashCheckEndsTheMidlet() throws Exception {
        Robotech.launchCount = 0; // a first start, whichever test ran before in this JVM
        final MIDlet m = Emulator.start(ExtendTorpedoMidlet.class);
        final DisplayAccess display = Emulator.display(m);
        Emulator.waitFor("ad slip", () -> display.getCurrent() instanceof AdvertTorpedoLi);
        display.keyPressed(-5);
        Emulator.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(m) == null);
        assertEquals("Robotech.startApp did not get past the splash", 0, Robotech.launchCount);
    }

    @Test
    public void adSlipPausedAndResumedStillGoesOnToTheSplashCheck() throws Exception {
        Robotech.launchCount = 0;
        final MIDlet m = Emulator.start(ExtendTorpedoMidlet.class);
        final DisplayAccess display = Emulator.display(m);
        Emulator.waitFor("ad slip", () -> display.getCurrent() instanceof AdvertTorpedoLi);
        MIDletBridge.getMIDletAccess(m).pauseApp();
        MIDletBridge.getMIDletAccess(m).startApp();
        display.keyPressed(-5);
        Emulator.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(m) == null);
    }
}
