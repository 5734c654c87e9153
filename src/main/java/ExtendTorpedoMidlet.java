import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Runs Robotech behind an extra screen, advSlip, which may be shown before the game. originCanvas
 * remembers the screen to return to.
 */
public class ExtendTorpedoMidlet extends Robotech {
    AdvertTorpedoLi advSlip;
    Displayable originCanvas;

    public ExtendTorpedoMidlet() {
        advSlip = AdvertTorpedoLi.Instance(this);
        originCanvas = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {
        Displayable currentCanvas = Display.getDisplay(this).getCurrent();
        // Once advSlip itself has been recorded as the origin, later calls skip it and start the
        // game directly.
        if (originCanvas == advSlip) {
            super.startApp();
            return;
        }
        if (currentCanvas != null && currentCanvas != advSlip && originCanvas == null) {
            originCanvas = currentCanvas;
        }
        if (advSlip.isStartScreen()) {
            Display.getDisplay(this).setCurrent(advSlip);
        } else {
            super.startApp();
        }
    }

    public void startOriginApp() {
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            while (originCanvas == advSlip) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        // If setCurrent did not bring the origin screen up, the game is started instead.
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
