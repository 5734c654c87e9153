import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends BaseCanvas implements Runnable {
	/////GRAPHICS
	// Splash images
	Image[] images = new Image[2];
	/**
	 * Fixed splash-screen size; only the two splash logos are centred on it, everything else uses
	 * the view and HUD bounds.
	 */
	static int screenWidth = 240;
	static int screenHeight = 320;

	// //////////////RUNTIME OBJECTS
	static int frameCounter = -1;
	public static Game instance;
	public static int canvasWidth;
	public static int canvasHeight;
	public static boolean muted;
	public static String dataPath;
	public static boolean needsRedraw;
	public static boolean repainted;
	public static boolean gameOver = false;

	// Fonts
	public static BitmapFont font;
	public static BitmapFont bigFont;

	// GAME OBJECT
	boolean dirty;
	public static boolean ready = false;
	public static boolean loaded = false;
	public static Image[] images2 = new Image[401];

	// ////////////////VIEW BOUNDS
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * These fields copy canvasWidth and canvasHeight once, at class initialization, while those
	 * are still 0; later changes to canvasWidth do not reach them, so they stay 0 until assigned
	 * directly.
	 */
	public static int viewWidth = canvasWidth;
	public static int viewHeight = canvasHeight;
	public static int hudTop = offsetY;
	public static int heightCopy = canvasHeight;
	/**
	 * Despite its name this is a vertical extent: heightCopy minus hudTop. It is the clip height
	 * passed with hudWidth throughout.
	 */
	public static int boundWidth = heightCopy - hudTop;
	public static int hudLeft = offsetX;
	public static int bottomBound = canvasWidth;
	public static int hudWidth = bottomBound - hudLeft;

	static int gameState;

	int tileCols, tileRows;
	static short[] flags;

	int layerIndex;

	byte[][] backLayer;
	private static int backCol = 0, backRow = 0;
	byte[][] frameData;
	private static int animSpeed=0, animPhase=0;
	private boolean frontOnTop;

	static final int MENU_TITLE = 1;
	static final int STATE_PLAYING = 0;
	static final int STATE_CUTSCENE = 3;
	static final int ATTR_VISIBLE = 16;
	static final int ATTR_COLLIDABLE = 32;
	static final int WORLD_WIDTH = 80;
	static final int WORLD_HEIGHT = 12;
	static final int FLAG_COUNT = 92;

	static int actionLock;
	static Actor player;
	// Entity
	static Actor pendingActorA;
	static Actor pendingActorB;
	static int actorFilter;
	static int maxHealth;
	static boolean hasPendingA;
	static boolean hasPendingB;
	// Hud Data
	private static StringBuffer debugText = new StringBuffer();
	static Actor[] actors = null;
	/**
	 * One byte per cell, WORLD_HEIGHT layers of WORLD_WIDTH columns (960 cells), holding an index
	 * into actors or -1 for empty; a byte index limits usable actors to 0..127.
	 */
	static byte[] actorGrid = new byte[WORLD_WIDTH * WORLD_HEIGHT];
	static int[] rowFlags = new int[WORLD_HEIGHT];
	private static int bossHealth;

	public static int[] flags2 = new int[FLAG_COUNT];
	private static int clearColor;
	private static boolean autoRepeat = false;
	// Flow control
	private static boolean secondFlag = false;
	private static int splashImage;
	public static boolean debugMode = false;

	private static boolean cutsceneActive = false;
	private static boolean pauseRequested = false;

	public static boolean godMode = false;
	public static boolean infiniteAmmo = false;
	public static int debugLpd;
	public static int damageDealt;

	static final int[] keyCodesB = { 153, 317, 318, 319, 320 };
	static final int[] keyCodesC = { 321, 322, 323 };

	public static boolean statsDirty = false;
	public static boolean fatigued = false;
	static boolean inRender = false;

	/**
	 * Paints one frame back to front: background layer, layer 0 actors, effect groups, splash,
	 * actor layers 1 to 9 with the front layer at 5, HUD, layers 10 and 11, then overlays and
	 * menus.
	 */
	public void renderFrame(Graphics g) {
		if (!loaded) {
			drawLoading(g);
		}

		// Only inRender stops the frame here; an unloaded game draws the loading screen and still
		// continues.
		if (inRender) {
			drawLoading(g);
			return;
		}

		switch (gameState) {
		case -1:
			return;
		case MENU_TITLE:
			paintTitle(g);
			paintMenu(g);
			return;

		}
		
		// After game over the scene is repainted only while needsRedraw is set.
		if (gameOver == true && needsRedraw==false) {
			return;
		}

		//Fixed grid
		if (!autoRepeat && flags2[84] != 0) {
			g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
			if (backLayer != null)
				drawLayer(g, backLayer, hudLeft, hudTop,
						bottomBound, heightCopy, backRow, backCol);
			// drawLayer leaves the clip on the last tile it drew, so the HUD-area clip is restored
			// before anything else.
			g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
			if (backLayer == null
					&& EffectLayers.active[0] != true) {
				g.setColor(0);
				g.fillRect(hudLeft, hudTop, bottomBound, heightCopy);
			}
			if (EffectLayers.active[0]
					&& EffectLayers.getGroupRange(0) == 0)
				EffectLayers.drawGroup(0, g);

			// Draw background actor elements
			int idx = rowFlags[0];
			// Walks all WORLD_WIDTH columns once, downward with wrap-around, stopping at start+1:
			// a start of 5 visits 5..0 then 79..6. A start of 79 gives end 0 and visits 79..0.
			int end = idx + 1;
			end = end >= WORLD_WIDTH ? 0 : end;
			do {
				if (idx < 0)
					idx = WORLD_WIDTH - 1;

				if (actorGrid[idx] != -1) {
					Actor lb = actors[actorGrid[idx]];
					// An actor is drawn only when both the collidable and visible bits (16 | 32)
					// are set.
					if ((lb.flags & (ATTR_COLLIDABLE | ATTR_VISIBLE)) == (ATTR_COLLIDABLE | ATTR_VISIBLE))
						lb.draw(g);
				}

				if (idx == end)
					break;
				idx--;
			} while (true);
			// Without frontOnTop the front layer goes under every actor; with it, it is drawn
			// between layers 4 and 5 below.
			if (frameData != null && !frontOnTop)
				drawLayer(g, frameData, hudLeft, hudTop,
						bottomBound, heightCopy, animPhase, animSpeed);
		} else {
			g.setClip(offsetX, offsetY, viewWidth, viewHeight);
			g.setColor(clearColor);
			g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
		}
		
		// With flags2[84] clear the frame is just the solid clearColor fill.
		if (flags2[84] == 0)
			return;

		// Groups in range 0
		int slot;
		// Starts at 1 because group 0 at range 0 was already drawn under the background actors.
		for (slot = 1; slot < EffectLayers.maxGroups; slot++) {
			if (EffectLayers.active[slot] == true
					&& EffectLayers.getGroupRange(slot) == 0) {
				EffectLayers.drawGroup(slot, g);
			}
		}
		if (secondFlag) {
			g.setClip(offsetX, offsetY, viewWidth, viewHeight);

			// Each splash logo shows only for its exact splashImage value and frameCounter pair;
			// any other value draws images2[splashImage] centred in the HUD area.
			if (splashImage == 230 && frameCounter == 0) {
				/* splash logos */
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(images[0], (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0]
						.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
			} else if (splashImage == 340 && frameCounter == 1) {
				/* splash logos */
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(images[1], (screenWidth - images[1].getWidth()) / 2, (screenHeight - images[1]
						.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
			} else {
				// Release the splash logos once they are no longer shown
				if (images[0] != null && images[1] != null)
					images[0] = images[1] = null;
				g.drawImage(images2[splashImage], hudLeft + 
						((hudWidth - images2[splashImage].getWidth()) >> 1), hudTop + ((boundWidth - images2[splashImage].getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
			}
		}

		// Draw entities from background to foreground layer
		g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
		// Draw trails
		EffectLayers.drawTrails(g);
		g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
		// Draw sorted actors in layers 1 to 9
		for (int layer = 1; layer < WORLD_HEIGHT - 2; layer++) {
			// Interleave map frame draw
			if (frameData != null && frontOnTop && layer == 5) {
				// Drawn before layer 5's actors, so actors in layers 5 to 9 cover the front layer.
				drawLayer(g, frameData, hudLeft, hudTop, bottomBound,
						heightCopy, animPhase, animSpeed);
				g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
			}

			for (slot = 0; slot < EffectLayers.maxGroups; slot++) {
				if (EffectLayers.active[slot] == true
						&& EffectLayers.getGroupRange(slot) == layer) {
					EffectLayers.drawGroup(slot, g);
				}
			}
			g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
			int idx = rowFlags[layer];
			int end = idx + 1;
			end = end >= WORLD_WIDTH ? 0 : end;
			do {
				if (idx < 0)
					idx = WORLD_WIDTH - 1;
				// Row-major lookup: layer 3, column 7 gives 3 * 80 + 7 = 247.
				int target = (layer * WORLD_WIDTH) + idx;
				if (actorGrid[target] != -1) {
					Actor lb = actors[actorGrid[target]];
					// When bit 0 of actorFilter is set, the player and pendingActorA are hidden.
					if (((lb != player && lb != pendingActorA) || ((actorFilter & 1) != 1))
							&& (lb.flags & (ATTR_COLLIDABLE | ATTR_VISIBLE)) == (ATTR_COLLIDABLE | ATTR_VISIBLE)) {
						if (pauseRequested && lb == player && player != null) {
							// Light column below the player
							int px = player.posX
									+ (player.width >> 1);
							g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
							g.setColor(0x00b4ff);
							// Three nested columns 13, 9 and 5 pixels wide, all centred on px,
							// starting 8 pixels above the player's bottom edge; their height runs
							// past the bottom and is cut by the clip.
							g.fillRect(px - 6, player.posY + player.height
									- 8, 13, heightCopy - player.posY);
							g.setColor(0xb8f2ff);
							g.fillRect(px - 4, player.posY + player.height
									- 8, 9, heightCopy - player.posY);
							g.setColor(0x00ffffff);
							g.fillRect(px - 2, player.posY + player.height
									- 8, 5, heightCopy - player.posY);
						}
						lb.draw(g);
					}
				}

				if (idx == end) {
					break;
				}
				idx--;
			} while (true);
		}

		// The HUD is painted after layers 1 to 9 but before layers 10 and 11, which therefore
		// cover it.
		if (!autoRepeat && !debugMode)
			drawHud(g);

		// Draw layers 10 and 11 last
		for (int lt = 10; lt < WORLD_HEIGHT; lt++)
			for (int rt = 0; rt < WORLD_WIDTH; rt++) {
				// Layers 10 and 11 are scanned in plain column order, not the wrapped order used
				// for lower layers.
				int target = (lt * WORLD_WIDTH) + rt;
				if (actorGrid[target] != -1) {
					Actor lb = actors[actorGrid[target]];
					if (((lb != player && lb != pendingActorA) || ((actorFilter & 1) != 1))
							&& (lb.flags & (ATTR_COLLIDABLE | ATTR_VISIBLE)) == (ATTR_COLLIDABLE | ATTR_VISIBLE))
						lb.draw(g);
				}
			}

		if (gameState == STATE_PLAYING && player != null && actionLock > 0) {
			if (bossHealth > 0) {
				g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
				int wLetter = bigFont.getStringWidth(16);
				bigFont.drawText(g, hudLeft + ((hudWidth - wLetter) >> 1), (hudTop + (boundWidth - bigFont.lineHeight)) >> 1, 16, 0);
			}
		}

		drawLetterbox(g);

		if (cutsceneActive) {
			drawTextBox(g);
		}

		if (gameState == STATE_CUTSCENE) {
			if (bossHealth > 0) {
				g.setClip(hudLeft, hudTop, hudWidth, boundWidth);
				int wLetter = bigFont.getStringWidth(15);
				// Shift binds looser than minus, so this is (canvasWidth - wLetter) >> 1: a 240
				// wide canvas and a 100 wide string give 70, centred on the whole canvas.
				bigFont.drawText(g, canvasWidth - wLetter >> 1, canvasHeight - bigFont.lineHeight >> 1, 15, 0);
			}
		}

		if (gameState == 9 || gameState == 6) {
			paintMenu(g);
		}

		if (gameOver && gameState == STATE_PLAYING && flags[7] == 0) {
			paintMenu(g);
		}
	}

	// SCROLLABLE GRIDS
	/**
	 * Draws a grid of 32x32 tiles from the current tile strip, clipped to the given area.
	 */
	private void drawLayer(Graphics g, byte[][] grid, int x, int y, int w,
			int h, int row, int col) {
		Image _image = images2[layerIndex];
		int pX = x;
		// Here col is a vertical pixel scroll and row the first tile row: y 0 and col 10 start the
		// first row at -10.
		int pY = (y - col);

		for (int rows = 0; rows < tileRows; rows++) {
			if ((row + rows) < grid.length)
				for (int cols = 0; cols < tileCols; cols++) {
					// Every row is assumed as wide as grid[0].
					if (cols < grid[0].length) {
						// Read from grid
						int blockId = grid[row + rows][cols] & 0xff;
						if (blockId != 0) {
							// Tiles are stacked vertically in the strip
							int sy = (blockId >> 0) << 5;
							int sx = (blockId & 0) << 5;
							int dx = pX;
							int dy = pY;
							int dw = 32;
							int dh = 32;
							// Clip right
							if (pX + 32 > w) {
								dw = w - pX;
							}
							// Clip bottom
							if (pY + 32 > h) {
								dh = h - pY;
							}
							// Clip left
							if (dx < x) {
								dx = x;
								dw = 32 - (x - pX);
								sx = sx + (x - pX);
							}
							//clipped top
							if (dy < y) {
								dy = y;
								dh = 32 - (y - pY);
								sy = sy + (y - pY);
							}
							// A tile lying wholly past the right or bottom edge yields a negative
							// size and is skipped.
							if (dw >= 0 && dh >= 0) {
								g.setClip(dx, dy, dw, dh);
								// Offsetting the whole strip by the source position lets the clip
								// window show just that tile.
								g.drawImage(_image, dx - sx, dy - sy,
										Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					pX += 32;
				}
			pX = x;
			pY += 32;
		}
	}

	/**
	 * Draws the HUD.
	 */
	public void drawHud(Graphics g) {
		if (gameState == -1)
			return;
				g.setClip(offsetX, offsetY, viewWidth, viewHeight);
				// One time only
				if (needsRedraw) {
					// A full redraw repaints the frame art and forces both gauges to repaint
					// below.
					g.drawImage(images2[307], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(images2[306], offsetX + images2[307].getWidth(), offsetY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(images2[308], bottomBound, offsetY, Graphics.TOP | Graphics.LEFT);
					statsDirty = true;
					fatigued = true;
				}


				int hpBarX = offsetX + images2[67].getWidth();
				int hpBarEnd = hpBarX + images2[304].getWidth();
				int HUD_BACKGROUND = offsetY + images2[307].getHeight();

				
				if (statsDirty) {
					int hp = 0;
					int sha = 65280;//green
					if (player != null) {
						// Bar width scales speed to the bar image width: speed 40 of maxHealth 100
						// on an 80 pixel bar gives 32; maxHealth 0 throws.
						hp = (player.speed * images2[304].getWidth()) / maxHealth;
						if (player.speed < maxHealth >> 1)
							sha = 16776960;//yellow
						if (player.speed < maxHealth >> 2)
							sha = 16711680;//red
					}
					
					g.setColor(13260);
					g.fillRect(hpBarX, HUD_BACKGROUND + images2[67].getHeight() - 10, images2[304].getWidth(), 10);
					g.setColor(sha);
					g.fillRect(hpBarX, HUD_BACKGROUND + images2[67].getHeight() - 10, hp, 10);
					// pendingActorA takes precedence over B; its grey bar is drawn over the
					// player's.
					if (hasPendingA) {
						g.setColor(0xcccccc);
						hp = (pendingActorA.speed * images2[304].getWidth()) / maxHealth;
						g.fillRect(hpBarX, HUD_BACKGROUND + images2[67].getHeight() - 10, hp, 10);
					} else if (hasPendingB) {
						g.setColor(0xcccccc);
						hp = (pendingActorB.speed * images2[304].getWidth()) / maxHealth;
						g.fillRect(hpBarX, HUD_BACKGROUND + images2[67].getHeight() - 10, hp, 10);
					}
				}
				if (fatigued) {
					// Vertical gauge filled by percent
					int fatigueRate = flags2[18];
					int sha = 65280;
					int y2 = offsetY + images2[308].getHeight() + images2[310].getHeight();
					// flags2[18] is read as a percent and the gauge fills from the bottom: 40 on a
					// 50 pixel gauge fills 20.
					int staH = (images2[311].getHeight() * fatigueRate) / 100;
					g.setColor(0x33cc);
					g.fillRect(bottomBound + images2[308].getWidth() - images2[310].getWidth(), y2, images2[311].getWidth(), images2[311].getHeight());
					g.setColor(sha);
					g.fillRect(bottomBound + images2[308].getWidth() - images2[310].getWidth(), y2 + (images2[311].getHeight()) - staH, images2[311].getWidth(), staH);
				}

				if (statsDirty) {
					g.drawImage(images2[67], offsetX, HUD_BACKGROUND, Graphics.TOP | Graphics.LEFT);
					g.drawImage(images2[304], hpBarX, HUD_BACKGROUND, Graphics.TOP | Graphics.LEFT);
					g.drawImage(images2[305], hpBarEnd, HUD_BACKGROUND, Graphics.TOP | Graphics.LEFT);
				}

				// Right hand edge art HUD UI

				g.drawImage(images2[309], offsetX + images2[307].getWidth(), offsetY + images2[306].getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(images2[310], bottomBound + images2[308].getWidth() - images2[310].getWidth(),
						offsetY + images2[308].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(images2[311], bottomBound + images2[308].getWidth() - images2[311].getWidth(),
						offsetY + images2[308].getHeight() + images2[310].getHeight(),
						Graphics.TOP | Graphics.LEFT);


				if (statsDirty) {
					int headingY = offsetY + images2[307].getHeight() + images2[67].getHeight() - 10 - font.lineHeight;
					if (player != null) {
						debugText.setLength(0);
						debugText.append('X');
						// Negative counts show as 0.
						debugText.append(flags2[15] > 0 ? flags2[15] : 0);
						font.drawBuffer(g,
										offsetX + images2[67].getWidth() + 14,
										headingY,
										debugText,
										0);
						debugText.setLength(0);
						debugText.append(flags2[16]);
						int stringWidth = font.measureWidth(debugText);
						font.drawBuffer(g,
										offsetX + images2[67].getWidth() + images2[304].getWidth() - stringWidth,
										headingY,
										debugText,
										0);
					}
				// Primary Item Select
					g.drawImage(images2[keyCodesB[flags2[10]]],
							offsetX + viewWidth
								- images2[keyCodesB[flags2[10]]].getWidth()
								- 17,
							offsetY + images2[307].getHeight() + 15,
							Graphics.TOP | Graphics.LEFT);

				// Secondary Item Select
					g.drawImage(images2[keyCodesC[flags2[11]]],
							offsetX + 17,
							offsetY + images2[307].getHeight() + 15,
							Graphics.TOP | Graphics.LEFT);
				// Bombs
					for (int bomb = 0; bomb < flags2[12]; bomb++) {
						// Anchor 0 is treated as TOP | LEFT by the MIDP graphics API.
						g.drawImage(images2[44], offsetX + bomb * images2[44].getWidth() + 15, offsetY + images2[307].getHeight(), 0);
					}
				}
				// Gauges and stats redraw only on frames where these are set again.
				statsDirty = false;
				fatigued = false;

				if (godMode) {
					debugText.setLength(0);
					debugText.append("GOD MODE");
					font.drawBuffer(g, bottomBound - font.measureWidth(debugText), hudTop, debugText, 0);
				}

				// Progress bar
				if (flags2[89] != 0) {
					g.setClip(0, 0, canvasWidth, canvasHeight);
					int bossMax = hudWidth >> 2;
					// Fills flags2[87] / flags2[88] of a quarter of the HUD width: 240 gives 60,
					// and 5 of 20 gives 15 pixels; flags2[88] 0 throws.
					int pX = (flags2[87] * bossMax) / flags2[88];
					g.setColor(0x00ffffff);
					// The white outline offset by one pixel sits under the black one as a shadow.
					g.drawRect(hudLeft + 1, hudTop + 1, bossMax, 4);
					g.setColor(0x00ee0000);
					g.fillRect(hudLeft, hudTop, pX, 4);
					g.setColor(0x00000000);
					g.drawRect(hudLeft, hudTop, bossMax, 4);
				}

				if (infiniteAmmo) {
					debugText.setLength(0);
					debugText.append("LPD: ");
					debugText.append(debugLpd);
					font.drawBuffer(g, bottomBound - font.measureWidth(debugText), hudTop + font.lineHeight, debugText, 0);
					debugText.setLength(0);
					debugText.append("LED: ");
					debugText.append(damageDealt);
					font.drawBuffer(g, bottomBound - font.measureWidth(debugText), hudTop + font.lineHeight * 2, debugText, 0);
				}
	}
}
