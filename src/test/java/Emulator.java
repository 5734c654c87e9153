import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/** The emulator in this JVM without a window, as org.microemu.app.Headless sets it up (once). */
public class Emulator {
    private static Common common;
    private static EmulatorContext context;
    /** The last URL a MIDlet asked the platform to open, and what platformRequest answers. */
    static String requestedUrl;
    static boolean requestExits;

    static synchronized void setUp() {
        if (common != null) return;
        EmulatorContext ctx = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { requestedUrl = url; return requestExits; }
        };
        context = ctx;
        common = new Common(ctx);
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Creates and starts a MIDlet as Common.startMidlet does. */
    static MIDlet start(Class c) throws Exception {
        setUp();
        MIDletContext mc = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(mc);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        MIDlet m = (MIDlet) c.newInstance();
        mc.getMIDletAccess().startApp();
        MIDletBridge.setThreadMIDletContext(null);
        return m;
    }

    static DisplayAccess display(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    static Displayable current(MIDlet m) {
        return display(m).getCurrent();
    }

    /** The colour at (x, y) in the last frame painted on the display. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Polls for up to ten seconds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
