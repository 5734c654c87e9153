import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A plain stand-in for the ad SDK's slip, which is not rebuilt here: only what ExtendTorpedoMidlet
 * calls. It is a full-screen Canvas shown at start; any key hands back to the MIDlet through
 * startOriginApp, the right soft key (-7) through destroyOriginApp.
 */
public class AdvertTorpedoLi extends Canvas {
    private ExtendTorpedoMidlet midlet;

    public static AdvertTorpedoLi Instance(MIDlet m) {
        AdvertTorpedoLi slip = new AdvertTorpedoLi();
        slip.midlet = (ExtendTorpedoMidlet) m;
        slip.setFullScreenMode(true);
        return slip;
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("Advert stand-in: press a key", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -7) {
            midlet.destroyOriginApp();
        } else {
            midlet.startOriginApp();
        }
    }
}
