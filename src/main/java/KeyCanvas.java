import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that turns key and pointer events into bit masks. Events only collect bits;
 * flushKeys turns them into pressed and held masks.
 */
public abstract class KeyCanvas extends Canvas {
	public static boolean softKeysSwapped = false;
	private static int softKeyLeft = -1;
	private static int softKeyRight = -1;
	private static int keyState;
	private static int heldKeys;
	private static int pressedKeys;
	private static int releasedKeys;

	public KeyCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * keyState is cleared, so pressedKeys holds only keys that went down since the previous flush.
	 * A key pressed and released between two flushes shows as pressed but never as held.
	 */
	public static final void flushKeys() {
		pressedKeys = keyState;

		heldKeys = (heldKeys | keyState) & ~releasedKeys;
		releasedKeys = 0;

		keyState = 0;
	}

	public static final int isHeld(int keys) {
		return heldKeys & keys;
	}

	public static final int isPressed(int keys) {
		return pressedKeys & keys;
	}

	/**
	 * Fixed coordinates: taps below y 290 with x under 70 or over 170 become soft keys -6 and -7.
	 * Taps between are ignored.
	 */
	public void pointerPressed(int x, int y) {
		// taps at the bottom corners act as soft keys
		if (y > 290) {
			if (x < 70) {
				keyPressed(-6);
			} else if (x > 170) {
				keyPressed(-7);
			}
		}

	}

	public void pointerReleased(int x, int y) {
		if (y > 290) {
			if (x < 70) {
				keyReleased(-6);
			} else if (x > 170) {
				keyReleased(-7);
			}
		}

	}

	/**
	 * Keypad digits are matched before getGameAction, so they never reach the game-action bits.
	 * Digits 2, 4, 5, 6 and 8 also set the low direction or fire bit shared with the game actions;
	 * game actions add their own high bit.
	 */
	protected void keyPressed(int keyCode) {
		switch (keyCode) {
		// Soft buttons
		case -6:
		// softKeysSwapped swaps which soft-key bit each physical soft key sets.
		case 6:
			if (softKeysSwapped) {
				keyState |= 0x40000;
			} else {
				keyState |= 0x20000;
			}
			return;

		case -7:
		case 7:
			if (softKeysSwapped) {
				keyState |= 0x20000;
			} else {
				keyState |= 0x40000;
			}
			return;

			// Game keys
		case '2':
			keyState |= 0x201;
			return;

		case '4':
			keyState |= 0x000804;
			return;

		case '5':
			keyState |= 0x001010;
			return;

		case '6':
			keyState |= 0x002008;
			return;

		case '8':
			keyState |= 0x008002;
			return;

		case '1':
			keyState |= 0x0100;
			return;

		case '3':
			keyState |= 0x0400;
			return;

		case '7':
			keyState |= 0x4000;
			return;

		case '9':
			keyState |= 0x10000;
			return;

		case '*':
			keyState |= 0x20;
			return;

		case '0':
			keyState |= 0x40;
			return;

		case '#':
			keyState |= 0x80;
			return;
		}

		switch (getGameAction(keyCode)) {
		case Canvas.FIRE:
			keyState |= 0x10000010;
			return;

		case Canvas.LEFT:
			keyState |= 0x400004;
			return;

		case Canvas.RIGHT:
			keyState |= 0x800008;
			return;

		case Canvas.DOWN:
			keyState |= 0x200002;
			return;

		case Canvas.UP:
			keyState |= 0x100001;
			return;

		default:
			return;
		}
	}

	protected void keyReleased(int keyCode) {

		// Soft buttons
		switch (keyCode) {
		case -6:
		case 6:
			if (softKeysSwapped) {
				releasedKeys |= 0x40000;
			} else {
				releasedKeys |= 0x20000;
			}
			return;

		case -7:
		case 7:
			if (softKeysSwapped) {
				releasedKeys |= 0x20000;
			} else {
				releasedKeys |= 0x40000;
			}
			return;

			// Game keys
		case '2':
			releasedKeys |= 0x201;
			return;

		case '4':
			releasedKeys |= 0x000804;
			return;

		case '5':
			releasedKeys |= 0x001010;
			return;

		case '6':
			releasedKeys |= 0x002008;
			return;

		case '8':
			releasedKeys |= 0x008002;
			return;

		case '1':
			releasedKeys |= 0x0100;
			return;

		case '3':
			releasedKeys |= 0x0400;
			return;

		case '7':
			releasedKeys |= 0x4000;
			return;

		case '9':
			releasedKeys |= 0x10000;
			return;

		case '*':
			releasedKeys |= 0x20;
			return;

		case '0':
			releasedKeys |= 0x40;
			return;

		case '#':
			releasedKeys |= 0x80;
			return;
		}

		switch (getGameAction(keyCode)) {
		case Canvas.FIRE:
			releasedKeys |= 0x10000010;
			return;

		case Canvas.LEFT:
			releasedKeys |= 0x400004;
			return;

		case Canvas.RIGHT:
			releasedKeys |= 0x800008;
			return;

		case Canvas.DOWN:
			releasedKeys |= 0x200002;
			return;

		case Canvas.UP:
			releasedKeys |= 0x100001;
			return;

		default:
			return;
		}
	}

	public static void resetKeys() {
		keyState = 0;
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Digit n from 1 to 9 uses bit 0x100 << (n - 1), and 0 uses 0x40. '5' sets 0x1010, which
	 * includes 4096, so 5 is returned. Lower digits win when several are pressed, and -1 means
	 * none.
	 */
	public static final int pollDigit() {
		if (KeyCanvas.isPressed(256) != 0)
			return 1;
		if (KeyCanvas.isPressed(512) != 0)
			return 2;
		if (KeyCanvas.isPressed(1024) != 0)
			return 3;
		if (KeyCanvas.isPressed(2048) != 0)
			return 4;
		if (KeyCanvas.isPressed(4096) != 0)
			return 5;
		if (KeyCanvas.isPressed(8192) != 0)
			return 6;
		if (KeyCanvas.isPressed(16384) != 0)
			return 7;
		if (KeyCanvas.isPressed(32768) != 0)
			return 8;
		if (KeyCanvas.isPressed(65536) != 0)
			return 9;
		if (KeyCanvas.isPressed(64) != 0)
			return 0;

		return -1;
	}

	/**
	 * -2 is stored as -1, meaning no label. Side 0 is left and 1 is right unless softKeysSwapped swaps
	 * them. Other sides are ignored.
	 */
	public static void setSoftKey(int type, int side) {
		if (type == -2)
			type = -1;
		if (softKeysSwapped == false && side == 0 || softKeysSwapped && side == 1) {
			softKeyLeft = type;
		} else if (softKeysSwapped == false && side == 1 || softKeysSwapped && side == 0) {
			softKeyRight = type;
		}
	}

	public static void drawSoftKeys(Graphics g) {
		// The clip is reset to the whole canvas first, since earlier drawing may leave a narrower
		// one.
		g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
		if (softKeyLeft != -1)
			GameScreen.drawSoftKey(g, true, softKeyLeft);
		if (softKeyRight != -1)
			GameScreen.drawSoftKey(g, false, softKeyRight);
	}

	public static void clearSoftKeys() {
		softKeyLeft = -1;
		softKeyRight = -1;
	}

	public static int getSoftKey(int side) {
		if (softKeysSwapped == false && side == 0 || softKeysSwapped && side == 1) {
			return softKeyLeft;
		} else if (softKeysSwapped == false && side == 1 || softKeysSwapped && side == 0) {
			return softKeyRight;
		}
		return -1;
	}

	public static int openUrl(String url) {
		// platformRequest returns true when the MIDlet must exit before the request is handled. So
		// 2 means that, 1 means handled without exiting, and 0 means failed.
		try {
			if (GameScreen.midlet.platformRequest(url))
				return 2;
			else
				return 1;
		} catch (ConnectionNotFoundException e) {
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}
}
