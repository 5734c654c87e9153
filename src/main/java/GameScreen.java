import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class GameScreen extends KeyCanvas implements Runnable
{
	//************************************************************************
	// Members.
	//************************************************************************
	/////GRAPHICS
	// Splash images
	Image[] images = new Image[2];
	// Internal screen size
	/**
	 * Fixed splash-screen size; only the two splash logos are centred on it, everything else uses
	 * the view and HUD bounds.
	 */
	static int defaultWidth = 240;
	/** The screen height. */
	static int defaultHeight = 320;
	// //////////////RUNTIME OBJECTS
	static int splashIndex = -1;
	static int tickCounter;
	/** The MIDlet instance reference. */
	public static MIDlet midlet;
	/** Shared instance of the GameScreen. */
	public static GameScreen instance;
	public static Thread gameThread;
	/** Screen width used for clipping and clearing. */
	public static int canvasWidth;
	/** Screen height used for clipping and clearing. */
	public static int canvasHeight;
	public static boolean cheatsEnabled;
	// Miscellaneous variables
	public static boolean soundEnabled;
	public static boolean soundDefault;
	public static boolean vibrationEnabled;
	public static boolean vibrationDefault;
	public static boolean networkingEnabled;
	public static String supportText;
	public static String getMoreLabel;
	public static String appVersion;
	public static String getMoreUrl;
	public static String buyFullUrl;
	public static String buyFullLabel;
	public static String defaultLanguage;
	public static boolean running = true;
	/** Flag indicating the game needs to redraw the screen. */
	public static boolean needsRedraw;
	public static boolean clearPending;
	public static boolean gamePaused = false;
	public static boolean hidden = false;
	public static SoundPlayer soundPlayer;
	/** Raster font used for the loading text. */
	// Fonts
	public static TextCanvas font;
	public static TextCanvas bigFont;
	public static TextCanvas numFont;
	public static TextCanvas smallNumFont;
	public static TextCanvas[] fonts;
	public static Random random = new Random();
	private boolean enteringCheat;
	private int typedNumber;
	public static boolean showMemory = false;
	public static boolean debugMode = false;
	public static boolean debugMode2 = false;
	private static StringBuffer memoryText = new StringBuffer();
	public static boolean showFps = false;
	private long lastFpsTime;
	private int frameCount;
	public static int fps;
	private int lastFps;
	private static StringBuffer fpsText = new StringBuffer();
	private static StringBuffer tempText = new StringBuffer();
	// GAME OBJECT
	boolean exitPending;
	int exitCountdown;
	public static boolean saveFailed = false;
	public static boolean quietSaveErrors = false;
	public static GameScreen currentScreen = null;
	public static int fontCount = 4;
	public static int menuSelection;
	public static int skippedPaints = 0;
	static int loopedTrack = -1;
	int savedSoftKeyLeft = -1;
	int savedSoftKeyRight = -1;
	public static int startupStep = 0;
	public static boolean loaded = false;
	public static boolean skipRequested = false;
	/** High score names: array of 3 StringBuffers. */
	public static StringBuffer[] highScoreNames = new StringBuffer[3];
	/** High score values array. */
	public static int[] scoreTable = new int[3];
	/** Whether a saved record was found on load. */
	public static boolean hasStore;
	public static boolean soundChosen = false;
	public static boolean textWaiting = false;
	public static int savedLevel;
	public static boolean textFinished = false;
	public static int textSpeed = 1;
	public static StringBuffer textBuffer = new StringBuffer();
	static int savedScore;
	/** Record ID returned by the last addRecord call. */
	public static int recordId = -1;
	/** Page layout of the current text box; entry 0 holds the page count. */
	private static int[] pageOffsets;
	/** String index shown in the text box. */
	private static int textIndex;
	public static boolean animating;
	/** Text offset of the current page. */
	private static int pageStart;
	/** Number of lines per page. */
	private static int linesPerPage;
	/** Current page index. */
	private static int pageIndex;
	/** 1 when the last page is shown, else 0. */
	public static int onLastPage;
	/** Margin in pixels for text box padding. */
	public static int margin = 4;
	/** Text box X position (left edge + margin). */
	public static int textX;
	/** Text box Y position. */
	public static int textY;
	/** Text box width (adjusted for scroll arrow). */
	public static int textWidth;
	/** Text box height (adjusted for margins). */
	public static int textHeight;
	/** The current text canvas used for pager rendering. */
	public static TextCanvas textFont;
	/** Next image slot to check during preloading. */
	public static int preloadSlot;
	/** Whether images are currently being preloaded. */
	public static boolean loading = false;
	/** Set when preloading has finished. */
	public static boolean preloadDone = false;
	static char openTag = '<';
	static char closeTag = '>';
	/** Loading animation progress (0-6). */
	static int loadingFrame = 0;
	static String loadingLabel = "LOADING";
	/** StringBuffer used for the loading text. */
	static StringBuffer loadingText = new StringBuffer();
	/** Image table loaded from /res.inf (maps image ID to packed info). */
	private static int[] imageTable;
	/** Image cache array, indexed by image ID (0-400). */
	// Image control:
	// Keep of track of loaded images.
	public static Image[] imageCache = new Image[401];
	/** Image load flags: true = needs loading on next preload pass. */
	public static boolean[] imageRequested = new boolean[401];
	/** Cached palette data from /res.pal0. */
	public static byte[][] palettes = null;
	/** Counter of images pending a preload pass. */
	// Amount of loaded images.
	public static int pendingImages = 0;
	/** CRC32 lookup table. */
	static int[] crcTable = buildCrcTable();

	/** PNG signature and IHDR chunk template, and the IEND chunk. */
	private static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
			8, 3, 0, 0, 0 };
	private static byte[] pngFooterBytes = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	static byte[] scratchBuffer = new byte[1024];
	public static int lastCharIndex = -1;
	public static long lastCharTime = 0L;
	public static int activeSlot = -1;
	public static int maxInputLength = 8;
	public static int rowCount = 2;
	public static int charRepeatTimer = -1;
	static int charRepeatDelay = 10;
	public static StringBuffer[] inputBuffers = new StringBuffer[4];
	private static byte[] writeBuffer;
	private static int writePos;
	private static byte[] readBuffer;
	private static int byteCursor;
	private static StringBuffer logBuffer = new StringBuffer();
	// Background HUD parameters.
	// Visual variables
	// ////////////////VIEW BOUNDS
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * These statics are read through instance, which Java resolves by class, so a null instance
	 * does not throw. Until load phase 3 recomputes them, they hold the defaults present at class
	 * initialisation.
	 */
	/**
	 * Static fields initialise in textual order, so this copies canvasWidth while it is still 0.
	 */
	/**
	 * viewWidth copies canvasWidth once, at class initialization, and later changes to canvasWidth
	 * do not reach it. instance is not dereferenced because the field is static.
	 */
	/**
	 * These fields copy canvasWidth and canvasHeight once, at class initialization, while those
	 * are still 0; later changes to canvasWidth do not reach them, so they stay 0 until assigned
	 * directly.
	 */
	public static int viewWidth = canvasWidth;
	public static int viewHeight = canvasHeight;
	public static int playTop = offsetY;
	public static int playBottom = canvasHeight;
	/**
	 * playBottom minus playTop: the clip height passed with playWidth throughout.
	 */
	public static int playHeight = playBottom - playTop;
	public static int playLeft = offsetX;
	public static int playRight = canvasWidth;
	public static int playWidth = playRight - playLeft;
	// Vertical margins used to keep the player inside the play area.
	private static int topMargin;
	private static int bottomMargin;
	public static int fatigueCounter = 0;
	public static boolean skipIntro = false;
	public static int tileSize = 15;
	int mapOffsetX = 0;
	static int gameState;
	int clipX;
	int clipY;
	int tileCols;
	int tileRows;
	// Current level header, read from /maps.bin.
	static short[] levelHeader;
	int layerIndex;
	byte[][] backLayer;
	private static int layerOneScroll;
	private static int backCol = 0;
	// Pixel offset inside the current background tile row.
	private static int backRow = 0;
	// Row of the scrolling tile map background.
	private static int layerOneSpeed = 0;
	// Scrolling speed of the background.
	private byte[] layerOneScript;
	private int bufferOffset;
	private static byte[] layerOneActors;
	// Ids of the actors spawned by the background script.
	byte[][] frontLayer;
	private static int frameSize;
	private static int frontCol = 0;
	// Pixel offset inside the current animated layer tile row.
	private static int frontRow = 0;
	// Row of the animated layer.
	private static int layerTwoSpeed = 0;
	// Scrolling speed of the animated layer background.
	private boolean frontOnTop;

	static final int STATE_MENU = 1;
	static final int STATE_PLAYING = 0;
	static final int STATE_GAME_OVER = 3;
	static final int ATTR_ACTIVE = 16;
	static final int ATTR_SHOWN = 32;
	static final int WORLD_WIDTH = 80;
	static final int WORLD_HEIGHT = 12;
	static final int FLAG_COUNT = 92;
	private byte[] layerTwoScript;
	private int layerTwoIndex;
	// Read position in the animated layer script.
	private static byte[] layerTwoActors;
	// Ids of the actors spawned by the animated layer script.
	byte[] bgScript;
	// Spawn script read while the level scrolls.
	private static int bgIndex;
	// Index to read the spawn script.
	private static int bgScroll;
	// Scroll counter of the spawn script.
	public static int bgSpeed;
	static int gameSpeed = 30;
	// Speed used to advance the spawn script.
	static int actionLock;
	static short[][] levelTable;
	static byte[][] objectCache;
	static byte[][] scriptCache;
	static Sprite player;
	// Entity
	static Sprite pendingActorA;
	static Sprite pendingActorB;
	static int defaultCharge = 10;
	static int powerUpTicks;
	static int powerUpCycles;
	static int difficulty = 1;
	static int invulnTimer;
	static int playerSprite = 4;
	static int pendingSpriteA = 12;
	/** Difficulty level index. */
	static int difficultyLevel = 0;
	static int maxHealth;
	static Sprite comboPopup;
	static int comboHits;
	static int comboTimer;
	static int comboPoints;
	static boolean hasPendingA;
	static boolean hasPendingB;
	/** Shared StringBuffer for building resource names. */
	// Hud Data
	private static StringBuffer debugText = new StringBuffer();
	public static int currentLevel = 0;
	// Sprite pool.
	static Sprite[] actors = null;
	/**
	 * 12 rows of 80 cells, indexed 80 * row + cell, with one rowLastCell entry per row.
	 */
	/**
	 * One byte per cell, WORLD_HEIGHT layers of WORLD_WIDTH columns (960 cells), holding an index
	 * into actors or -1 for empty; a byte index limits usable actors to 0..127.
	 */
	static byte[] actorGrid = new byte[WORLD_WIDTH * WORLD_HEIGHT];
	static int[] rowLastCell = new int[WORLD_HEIGHT];
	private static int blinkPhase;
	private static int blinkHalfPeriod = 6;
	static int gameOverTimer;
	/** State values (92 entries). */
	// Control values for various uses.
	public static int[] gameFlags = new int[FLAG_COUNT];
	private static GameScreen current;
	// Current step of the loading process.
	private static int loadPhase;
	private static boolean inputLocked;
	private static int clearColor;
	private static boolean autoRepeat = false;
	// Flow control
	private static boolean splashVisible = false;
	private static int splashImage;
	public static boolean hudHidden = false;
	private static boolean cutsceneActive = false;
	private static boolean showPlayerBeam = false;
	private static boolean allowWrites = true;
	public static boolean entitiesEnabled = true;
	public static Sprite focusEntity;
	public static boolean fireHeld = false;
	public static boolean godMode = false;
	public static boolean showDamageStats = false;
	public static int lastDamageDealt;
	public static int lastDamageTaken;
	static final int[] primaryShotTypes = { 12, 13, 14, 15, 16 };
	static final int[] primaryIcons = { 153, 317, 318, 319, 320 };
	// Sprite types spawned as shots, indexed by gameFlags[27] and gameFlags[11].
	static final int[][] secondaryShotTypes = { { 28, 29, 30 }, { 101, 103, 105 }, { 34, 35, 36 } };
	static final int[] secondaryIcons = { 321, 322, 323 };
	static boolean skipLayerUpdate = false;
	static int hudHeight = 11;
	static boolean forceShot = false;
	public static boolean statsDirty = false;
	public static boolean fatigueDirty = false;
	// Sprite pool indices.
	private static int actorPoolHead = 0;
	private static int actorPoolTail = 0;
	private static byte[] actorPoolIndex;
	private static int loadStatus = 0;
	static boolean respawnPending;
	static byte[] friendlyActors = new byte[36];
	static byte[] hostileActors = new byte[36];
	static byte[] bulletSlots = new byte[36];
	private static int fillColor;
	private static int rectX;
	private static int rectY;
	private static int rectW;
	private static int rectH;
	public static int coins = 0;
	public static int coinsEarned = 0;
	public static int[] operandStack = new int[20];
	// Operand type bits (top three bits of a 16-bit expression token)
	private static int opTypeMask = 57344;
	/**
	 * A token whose top three bits match none of these four types is a literal. For example,
	 * 0x0005 pushes 5 and 0x1FFE pushes -2.
	 */
	private static int opTypeArith = 57344;
	private static int opTypeVar = 32768;
	private static int opTypeFlag = 16384;
	private static int opTypeConst = 49152;
	static int gameMode = 1;
	static int letterboxTop = 0;
	static int letterboxSide = 0;
	static int letterboxSideTarget;
	static int letterboxTopTarget;
	// Set while a load step runs.
	static boolean commandRunning = false;
	static int commandDelay = 30;
	private static boolean[] commandDone = new boolean[257];
	// MENU/TEXT BOX variables
	// A menu is an 8-short header followed by 5 shorts per item
	static short[] commandData;
	/**
	 * Raw menus are loaded from /menu.bin on first use and cached per index. Raw rows are 7 shorts
	 * wide: the 5 kept shorts, then a gameFlags index (-1 means none) and the value that flag must
	 * hold.
	 */
	static short[][] commandTable = new short[28][];
	static int commandIndex;
	static int menuScroll;
	private static int[] historyMenu = new int[8];
	private static int[] historyCursor = new int[8];
	private static int[] historyScroll = new int[8];
	private static int restoredCursor = -1;
	private static int restoredScroll = -1;
	private static int historyTop = -1;
	private static int blinkTimer;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int rowPadding;
	private static int headerCount = 0;
	public static int titleFontIndex = 0;
	public static int itemFontIndex = 0;
	private static int boxLines;
	private static int blinkDelay = 6;
	private static StringBuffer boxText = new StringBuffer();
	/**
	 * Scratch buffer for the compacted menu: 8 header shorts plus at most 20 five-short items (8 +
	 * 20 * 5 = 108). Every showMenu call overwrites it, and commandData points at it.
	 */
	static final short[] menuBuffer = new short[108];
	static boolean pendingDraw = false;
	public static boolean confirmOpen;
	private static int levelGroup;
	static boolean commandSkipped = false;
	public static int boxInset = 6;
	public static int padding = 2;

	public GameScreen(@SuppressWarnings("hiding") MIDlet midlet)
	{
		GameScreen.midlet = midlet;
		instance = this;
		try
		{
			// getAppProperty returns null for a missing property, and parseInt throws
			// NumberFormatException on null or non-numeric text, so both cases fall back to
			// 240x320.
			canvasWidth = Integer.parseInt(midlet.getAppProperty("screenWidth"));
		}
		catch(NumberFormatException e)
		{
			canvasWidth = 240;
		}
		try
		{
			canvasHeight = Integer.parseInt(midlet.getAppProperty("screenHeight"));
		}
		catch(NumberFormatException e)
		{
			canvasHeight = 320;
		}
		appVersion = midlet.getAppProperty("MIDlet-Version");
		String s = midlet.getAppProperty("MIDlet-Cheats-En");
		// compareTo is case-sensitive, so this is on only for exactly "true". An absent property
		// means off.
		cheatsEnabled = s != null && s.compareTo("true") == 0;
		s = midlet.getAppProperty("MIDlet-Sound-En");
		// Defaults to on: only the exact value "false" turns it off.
		soundEnabled = s == null || s.compareTo("false") != 0;
		if(!soundEnabled)
		{
			// Any value other than 1 keeps showNotify from enabling the sound player.
			gameFlags[43] = 2;
		}
		s = midlet.getAppProperty("MIDlet-Sound-Def");
		soundDefault = s == null || s.compareTo("false") != 0;
		s = midlet.getAppProperty("MIDlet-Vibration-En");
		vibrationEnabled = s != null && s.compareTo("true") == 0;
		s = midlet.getAppProperty("MIDlet-Vibration-Def");
		vibrationDefault = s != null && s.compareTo("true") == 0;
		s = midlet.getAppProperty("MIDlet-Networking-En");
		networkingEnabled = s != null && s.compareTo("true") == 0;
		supportText = midlet.getAppProperty("MIDlet-Support");
		if(supportText != null)
		{
			supportText = supportText.toUpperCase();
		}
		getMoreLabel = midlet.getAppProperty("MIDlet-Get-More-Label");
		if(getMoreLabel != null)
		{
			getMoreLabel = getMoreLabel.toUpperCase();
		}
		getMoreUrl = midlet.getAppProperty("MIDlet-Get-More-URL");
		// Set to 1 only when both the label and the URL are present.
		gameFlags[70] = getMoreLabel != null && getMoreUrl != null ? 1 : 0;
		buyFullLabel = midlet.getAppProperty("MIDlet-BuyFull-MenuLabel");
		if(buyFullLabel != null)
		{
			buyFullLabel = buyFullLabel.toUpperCase();
		}
		buyFullUrl = midlet.getAppProperty("MIDlet-BuyFull-URL");
		// Set to 1 only when both the label and the URL are present.
		gameFlags[90] = buyFullLabel != null && buyFullUrl != null ? 1 : 0;
		defaultLanguage = midlet.getAppProperty("MIDlet-Language-Def");
		// Any value at all, even an empty one, turns the swap on.
		softKeysSwapped = midlet.getAppProperty("SOFTKEY_SWAP") != null;
		tickCounter = 70;
		for(int i = 0; i < 3; i++)
		{
			highScoreNames[i] = new StringBuffer();
		}
		// The array is static, so a second construction would otherwise keep the flags left by an
		// earlier instance.
		for(int i = 0; i < imageRequested.length; i++)
		{
			imageRequested[i] = false;
		}
		TextCanvas.initBuffers();
		gameFlags[38] = 0;
		currentScreen = this;
		init();

		// Loading stops at the first logo that fails
		try
		{
			for (int i = 0; i < images.length; i++)
			{
				images[i] = Image.createImage("/logo_"+i+".png");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void startThread()
	{
		// Synchronized with stopThread. At most one game thread is started until stopThread clears
		// the field.
		if(gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public synchronized void stopThread()
	{
		if(soundEnabled && soundPlayer != null)
		{
			soundPlayer.stop();
			soundPlayer.setEnabled(false);
		}
		gameThread = null;
		System.gc();
	}

	/**
	 * Main loop with a 70 ms frame budget: the update and paint time is subtracted and the rest is
	 * slept. For example, 50 ms of work sleeps 20 ms, and 90 ms of work still sleeps 2 ms.
	 */
	public void run()
	{
		try
		{
			// The loop ends once stopThread clears gameThread, but only at the top of a frame, so
			// the current frame still finishes.
			while(gameThread == Thread.currentThread())
			{
				long startTime = TextCanvas.getTime();
				updateGame();
				long frameTime = TextCanvas.getTime() - startTime;
				if(skippedPaints == 0)
				{
					repaint();
					serviceRepaints();
				}
				long renderTime = TextCanvas.getTime() - startTime;
				// renderTime counts from startTime, so it covers the update as well as the paint.
				long sleepTime = 70 - renderTime;
				// Skip one repaint after a slow update
				if(gameState == STATE_PLAYING && frameTime > 160 && skippedPaints < 1)
				{
					// skippedPaints is capped at 1, so at most one repaint in a row is skipped. The
					// next frame resets it to 0 and paints again.
					skippedPaints++;
				}
				else
				{
					skippedPaints = 0;
				}
				// The sleep is never shorter than 2 ms, which yields the CPU even when a frame
				// overruns its budget.
				int sleep = Math.max(2, (int)sleepTime);
				if(sleep > 0)
				{
					try
					{
						Thread.sleep(sleep);
					}
					catch(Throwable t)
					{
					}
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	protected void hideNotify()
	{
		if(soundEnabled && soundPlayer != null)
		{
			soundPlayer.stop();
			soundPlayer.setEnabled(false);
		}
		// Setting hidden makes updateGame return at once until showNotify clears it.
		gamePaused = true;
		hidden = true;
		confirmOpen = true;
		restoredCursor = -1;
		needsRedraw = true;
	}

	protected void showNotify()
	{
		hidden = false;
		needsRedraw = true;
		// Makes the next paint clear the whole canvas to black once.
		clearPending = true;
		// Clears key state so keys held while the screen was hidden do not carry over.
		resetKeys();
		if(currentLevel == 67 && gameState == STATE_PLAYING)
		{
			// Guards against overwriting the saved soft keys when the screen is shown again while
			// already showing soft key 61.
			if(getSoftKey(0) != 61)
			{
				savedSoftKeyLeft = getSoftKey(0);
				savedSoftKeyRight = getSoftKey(1);
				setSoftKey(61, 0);
				setSoftKey(-1, 1);
			}
			gamePaused = true;
		}
		else
		{
			// && binds tighter than ||, so this is three alternatives: soft key 49, or soft key 45
			// with either command check.
			gamePaused = getSoftKey(1) == 49 || getSoftKey(1) == 45 && commandData != null && commandData[0] == 19
					|| getSoftKey(1) == 45 && historyTop >= 0 && commandTable[historyMenu[0]][0] == 19;
		}
		// Only when gamePaused stays false is one layer update skipped and looped music resumed.
		if(!gamePaused)
		{
			skipLayerUpdate = true;
			confirmOpen = false;
		}
		if(soundEnabled && soundPlayer != null)
		{
			soundPlayer.setEnabled(gameFlags[43] == 1);
			if(!gamePaused)
			{
				soundPlayer.playLooped(loopedTrack);
			}
		}
	}

	protected void paint(Graphics g)
	{
		// A one-time black clear of the whole canvas after the screen is shown again or a dialog
		// is requested.
		if(clearPending && loadingFrame == 0)
		{
			g.setColor(0);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			clearPending = false;
			needsRedraw = true;
		}
		// While images are loading, the loading bar replaces the normal screen.
		if(pendingImages > 0)
		{
			drawLoadingBar(g, pendingImages, 1);
		}
		else if(currentScreen != null)
		{
			currentScreen.renderFrame(g);
			if(!loading)
			{
				drawSoftKeys(g);
			}
		}
		// Debug overlays are drawn last, so they sit on top of the frame.
		if(showFps)
		{
			drawFps(g);
		}
		if(showMemory)
		{
			drawMemory(g);
		}
		needsRedraw = false;
	}

	/**
	 * Counts updates in windows of just over a second. The update that closes a window is not
	 * counted. At the 70 ms budget a full-speed run reports about 14.
	 */
	private void updateFps()
	{
		if(TextCanvas.getTime() - lastFpsTime > 1000)
		{
			lastFpsTime = TextCanvas.getTime();
			fps = frameCount;
			frameCount = 0;
		}
		else
		{
			frameCount++;
		}
	}

	private void drawFps(Graphics g)
	{
		// The text is rebuilt only when the value changes, so steady frames append nothing.
		if(lastFps != fps)
		{
			lastFps = fps;
			fpsText.setLength(0);
			fpsText.append(fps);
		}
		// The clip is reset to the full canvas because renderFrame may leave it narrowed.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		int w = font.measureWidth(fpsText);
		g.setColor(0);
		g.fillRect(0, 0, w, font.lineHeight);
		font.drawBuffer(g, 0, 0, fpsText, 0);
	}
	
	/**
	 * Right-aligned at the top: the first line is total minus free memory, the second is free
	 * memory.
	 */
	public static void drawMemory(Graphics g) 
	{
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		memoryText.setLength(0);
		memoryText.append((int)(totalMemory - freeMemory));
		int w = font.measureWidth(memoryText);
		g.setColor(0);
		g.fillRect(canvasWidth - w, 0, w, font.lineHeight);
		font.drawBuffer(g, canvasWidth - w, 0, memoryText, 0);
		memoryText.setLength(0);
		memoryText.append((int)freeMemory);
		w = font.measureWidth(memoryText);
		g.fillRect(canvasWidth - w, font.lineHeight, w, font.lineHeight);
		font.drawBuffer(g, canvasWidth - w, font.lineHeight, memoryText, 0);
	}

	private void handleCheatCodes()
	{
		// Debug cheats: a four-digit code typed after the trigger key
		if(isPressed(128) != 0)
		{
			enteringCheat = true;
			typedNumber = 0;
		}
		else if(enteringCheat && isPressed(130880) != 0)
		{
			typedNumber = typedNumber * 10 + pollDigit();
			// The code is taken once it reaches 1000, which is four digits unless it starts with
			// 0. For example, 2,0,0,4 gives 2, 20, 200 and then 2004. Entry ends here even for
			// unknown codes.
			if(typedNumber >= 1000)
			{
				enteringCheat = false;
				switch(typedNumber)
				{
					case 2003:
					{
						debugMode2 = !debugMode2;
						break;
					}
					case 2004:
					{
						debugMode = !debugMode;
						break;
					}
					case 2005:
					{
						showFps = !showFps;
						break;
					}
					case 2006:
					{
						showMemory = !showMemory;
						break;
					}
					case 2007:
					{
						System.gc();
						break;
					}
					case 2008:
					{
						hasPendingA = false;
						hasPendingB = false;
						powerUpTicks = 0;
						powerUpCycles = 0;
						currentLevel = levelHeader[5];
						setState(-1);
						break;
					}
					case 2010:
					{
						gameFlags[10]++;
						statsDirty = true;
						break;
					}
					case 2011:
					{
						gameFlags[12]++;
						statsDirty = true;
						break;
					}
					case 2012:
					{
						gameFlags[11]++;
						statsDirty = true;
						break;
					}
					case 2013:
					{
						gameFlags[18] += 10;
						fatigueDirty = true;
						break;
					}
					case 2014:
					{
						gameFlags[32] = 1;
						statsDirty = true;
						break;
					}
					case 2015:
					{
						entitiesEnabled = !entitiesEnabled;
						break;
					}
					case 2016:
					{
						gameFlags[27]++;
						// Cycles through 0, 1 and 2.
						if(gameFlags[27] >= 3)
						{
							gameFlags[27] = 0;
						}
						statsDirty = true;
						break;
					}
					case 2017:
					{
						gameFlags[33] = 1;
						statsDirty = true;
						break;
					}
					case 2018:
					{
						damageSprite(player, 10);
						break;
					}
					case 2019:
					{
						gameFlags[34] = 1;
						statsDirty = true;
						break;
					}
					case 2020:
					{
						gameFlags[18] = 100;
						fatigueDirty = true;
						break;
					}
					case 2021:
					{
						gameFlags[15]++;
						statsDirty = true;
						break;
					}
					case 2025:
					{
						showDamageStats = !showDamageStats;
						break;
					}
					case 2088:
					{
						Sprite s = spawnSprite(null, null, 45, 3, 0);
						// Spawned at the horizontal middle of the view, resting on playTop.
						s.posX = offsetX + (viewWidth >> 1);
						s.posY = playTop - s.height;
						break;
					}
					case 2098:
					{
						Sprite s = spawnSprite(null, null, 256, 3, 0);
						s.posX = offsetX + (viewWidth >> 1);
						s.posY = playTop - s.height;
						break;
					}
					case 2666:
					{
						for(int i = 0; i < actors.length; i++)
						{
							// Only actors with both flag bits set are hit, and never the player or
							// anything whose parent is the player.
							if((actors[i].flags & ATTR_ACTIVE) != 0 && (actors[i].flags & 0x400) != 0)
							{
								if(actors[i] != player && actors[i].parent != player)
								{
									damageSprite(actors[i], 10000000);
								}
							}
						}
						break;
					}
					case 2777:
					{
						godMode = !godMode;
						break;
					}
					case 2888:
					{
						comboPoints = 5;
						comboHits = 9999;
						flushCombo();
						break;
					}
					case 3001:
					{
						gameFlags[39] = gameFlags[39] == 1 ? 0 : 1;
						showMenu(commandData[0]);
						break;
					}
					case 3002:
					{
						gameFlags[40] = gameFlags[40] == 1 ? 0 : 1;
						showMenu(commandData[0]);
						break;
					}
					case 3003:
					{
						gameFlags[41] = gameFlags[41] == 1 ? 0 : 1;
						showMenu(commandData[0]);
						break;
					}
					case 3004:
					{
						gameFlags[77] = 1;
						gameFlags[78] = 1;
						gameFlags[79] = 1;
						gameFlags[80] = 1;
						gameFlags[81] = 1;
						gameFlags[82] = 1;
						gameFlags[83] = 1;
						// Stored at once, so that the loadData of the next main menu does not take the
						// unlocks back.
						saveData();
						showMenu(commandData[0]);
						break;
					}
					case 3005:
					{
						gameFlags[38] = gameFlags[38] == 1 ? 0 : 1;
						showMenu(commandData[0]);
						break;
					}
					case 4001:
						break;
					case 4002:
						break;
					case 4003:
						break;
					case 4004:
					{
						gameFlags[16] = scoreTable[0] + 1;
						setState(STATE_GAME_OVER);
						break;
					}
					case 4005:
						break;
					default:
						break;
				}
			}
		}
	}

	public static void exitGame()
	{
		if(soundPlayer != null)
		{
			soundPlayer.stop();
		}
		((Robotech) midlet).quit();
	}

	public void updateGame()
	{
		if(hidden)
		{
			return;
		}
		// Each update runs at most one loading step, keyed on startupStep. Values without a case
		// do nothing. loaded turns true on the eleventh call, and nothing below runs until then.
		if(!loaded)
		{
			// Loading is spread over several frames, one step per frame
			switch(startupStep)
			{
				case 0:
				{
					if(soundEnabled)
					{
						// A player with a single sound is built first. Step 3 replaces it with one
						// holding all nine.
						soundPlayer = new SoundPlayer();
						soundPlayer.setCapacity(9);
						soundPlayer.loadSound(4, 4);
						soundPlayer.setEnabled(true);
						soundPlayer.prepare(4, 100);
						soundPlayer.setEnabled(false);
					}

					resetHighScores();
					break;
				}

				case 3:
				{
					if(soundEnabled)
					{
						soundPlayer = new SoundPlayer();
						soundPlayer.setCapacity(9);
						for(int i = 0; i < 9; i++)
						{
								soundPlayer.loadSound(i, i);
						}
					}
					break;
				}

				case 5:
				{
					// The array size follows fontCount, and step 7 fills indexes 0 to 3.
					fonts = new TextCanvas[fontCount];
					TextCanvas.initBuffers();
					font = new TextCanvas(231, "/robotechTiny.font", false);
					break;
				}

				case 6:
				{
					// Needs the font created in the previous step. Step 7 then copies from this
					// font, so the order of 5, 6 and 7 matters.
					font.loadStrings("/en.dat", 4);
					break;
				}

				case 7:
				{
					bigFont = new TextCanvas(45, "/robotechBig.font", true);
					bigFont.copyFromAndSelect(font, 5);
					numFont = new TextCanvas(47, "/robotechNums.font", false);
					numFont.copyFromAndSelect(font, 7);
					smallNumFont = new TextCanvas(48, "/robotechNums.font", false);
					smallNumFont.copyFromAndSelect(font, 7);
					fonts[0] = bigFont;
					fonts[1] = bigFont;
					fonts[2] = numFont;
					fonts[3] = smallNumFont;
					TextCanvas.setTempText(1, appVersion);
					TextCanvas.setTempText(2, getMoreLabel);
					TextCanvas.setTempText(8, buyFullLabel);
					TextCanvas.setTempText(9, supportText);
					for(int i = 0; i < inputBuffers.length; i++)
					{
						inputBuffers[i] = new StringBuffer();
					}
					break;
				}

				case 10:
				{
					loaded=true;
					break;
				}
			}
			startupStep++;
			return;
		}
		flushKeys();
		// Once exitPending is set, input and updates stop and the countdown drops once per frame. For
		// example, a countdown of 3 exits on the fourth frame.
		if(exitPending)
		{
			exitCountdown--;
			if(exitCountdown < 0)
			{
				System.out.println("2");
				exitGame();
			}
			return;
		}
		if(cheatsEnabled)
		{
			handleCheatCodes();
		}
		// Images keep loading each frame. When loading ends without preloadDone the game exits.
		if(pendingImages > 0)
		{
			preloadImages();
			if(!loading)
			{
				if(!preloadDone)
				{
					exitGame();
				}
				clearPending = true;
				needsRedraw = true;
				if(pendingDraw)
				{
					// Title row height is the font line height plus 2*rowPadding, and the text box
					// gets the rest. For example, lineHeight 10, rowPadding 1, padding 2, menuHeight
					// 100 and a title give lineH=12 and listHeight=100-4-12=84. A commandData[2] of -1
					// means no title row.
					int lineH = fonts[titleFontIndex].lineHeight + (rowPadding << 1);
					int lines = commandData[2] == -1 ? 0 : 1;
					int listHeight = menuHeight - (padding << 1) - lines * lineH;
					if(commandData[1] == 2)
					{
						showTextBox(menuX, menuY + lineH, menuWidth, listHeight, commandData[9], fonts[itemFontIndex]);
					}
					pendingDraw = false;
				}
			}
		}
		else
		{
			if(currentScreen != null)
			{
				// With soft key 47 showing, a press of mask 0x40000 clears the soft keys and locks
				// input before the screen updates.
				if(isPressed(0x40000) != 0 && getSoftKey(1) == 47)
				{
					skipRequested = true;
					clearSoftKeys();
					needsRedraw = true;
				}
				currentScreen.update();
			}
		}
		// Only reached once loading is complete, so loading frames are not counted.
		updateFps();
	}

    /**
     * Write the save data to RMS record "save.dat".
     *
     * @return the writeRecord result, or 0 when saving is disabled
     */
    public static int saveData() {
        // When gameFlags[90] is 1, nothing is written and 0 is returned, which is the same value as a
        // successful write.
        if (gameFlags[90] == 1) {
            return 0;
        }

        ByteArrayOutputStream os = null;
        DataOutputStream dos = null;
        int result = 0;
        try {
            os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);

            // The field order and widths here must match loadData exactly, because the record
            // holds no tags or version. writeByte keeps only the low 8 bits, and loadData reads
            // them back signed, so values from 128 to 255 return as negative numbers.
            dos.writeByte(soundChosen ? 1 : 0);
            dos.writeInt(gameFlags[43]);
            dos.writeInt(GameScreen.savedLevel);
            dos.writeInt(gameFlags[36]);
            dos.writeInt(GameScreen.savedScore);
            dos.writeInt(gameFlags[15]);
            dos.writeInt(gameFlags[18]);
            dos.writeInt(gameFlags[10]);
            dos.writeInt(gameFlags[11]);
            dos.writeInt(gameFlags[12]);
            dos.writeInt(GameScreen.difficultyLevel);

            dos.writeByte(gameFlags[39]);
            dos.writeByte(gameFlags[40]);
            dos.writeByte(gameFlags[41]);
            dos.writeByte(gameFlags[77]);
            dos.writeByte(gameFlags[78]);
            dos.writeByte(gameFlags[79]);
            dos.writeByte(gameFlags[80]);

            dos.writeByte(gameFlags[81]);
            dos.writeByte(gameFlags[82]);
            dos.writeByte(gameFlags[83]);

            for (int i = 0; i < 3; i++) {
                dos.writeInt(scoreTable[i]);
            }

            for (int i = 0; i < 3; i++) {
                dos.writeUTF(highScoreNames[i].toString());
            }
            result = writeRecord("save.dat",os);
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                if (os != null) os.close();
                os = null;
            } catch (IOException ignored) {}
            try {
                if (dos != null) dos.close();
                dos = null;
            } catch (IOException ignored) {}
        }
        return result;
    }


    /**
     * Load save data from RMS record "save.dat".
     * When no record exists, resets to defaults.
     */
    public static void loadData() {
        ByteArrayInputStream openRecordStream = null;
        DataInputStream is = null;
        try {
            openRecordStream = openRecordStream("save.dat");
            hasStore = openRecordStream != null;
            // hasStore reports whether the record exists even when gameFlags[90] blocks loading, so
            // it can be true while defaults are applied.
            if (hasStore && gameFlags[90] != 1) {
                is = new DataInputStream(openRecordStream);

                soundChosen = is.readByte() == 1;
                gameFlags[43] = is.readInt();
                if (soundEnabled && soundPlayer != null) {
                    soundPlayer.setEnabled(gameFlags[43] == 1);
                }
                savedLevel = is.readInt();
                gameFlags[36] = is.readInt();
                savedScore = is.readInt();
                gameFlags[15] = is.readInt();
                gameFlags[18] = is.readInt();
                gameFlags[10] = is.readInt();
                gameFlags[11] = is.readInt();
                gameFlags[12] = is.readInt();
                setDifficulty(is.readInt());

                gameFlags[39] = is.readByte();
                gameFlags[40] = is.readByte();
                gameFlags[41] = is.readByte();
                gameFlags[77] = is.readByte();
                gameFlags[78] = is.readByte();
                gameFlags[79] = is.readByte();
                gameFlags[80] = is.readByte();

                gameFlags[81] = is.readByte();
                gameFlags[82] = is.readByte();
                gameFlags[83] = is.readByte();

                for (int i = 0; i < 3; i++) {
                    scoreTable[i] = is.readInt();
                }

                for (int i = 0; i < 3; i++) {
                    // Each name slot must already hold a StringBuffer, because the array is
                    // created with null elements.
                    highScoreNames[i].setLength(0);
                    highScoreNames[i].append(is.readUTF());
                    System.out.println("loading name:  "+highScoreNames[i].toString());
                }
            } else {
                textSpeed = 0;
                resetProgress();

                gameFlags[39] = 0;
                gameFlags[40] = 0;
                gameFlags[41] = 0;
                gameFlags[77] = 0;
                gameFlags[78] = 0;
                gameFlags[79] = 0;
                gameFlags[80] = 0;
                gameFlags[81] = 0;
                gameFlags[82] = 0;
                gameFlags[83] = 0;
            }
        } catch (IOException e) {
            // ignore load errors
        } finally {
            try {
                if (openRecordStream != null) openRecordStream.close();
                openRecordStream = null;
            } catch (IOException ignored) {}
            try {
                if (is != null) is.close();
                is = null;
            } catch (IOException ignored) {}
        }
    }

    /**
     * Load and parse a byte table from a resource entry.
     *
     * The entry format:
     *   byte[0] = columns count
     *   byte[1] = rows count
     *   byte[2..] = row-major data
     *
     * Returns the parsed [rows][cols] byte array.
     *
     * @param resourceName  Resource name
     * @param idx           Entry index
     * @return byte[rows][cols] parsed data, or null if the entry is missing
     */
    public static byte[][] loadByteTable(String resourceName, int idx) {
        byte[] rawData = EffectManager.getEntryBytes(resourceName, idx);
        if (rawData == null) {
            return null;
        }

        // Both size bytes are read unsigned, so each dimension is from 0 to 255, and the entry
        // must hold at least 2 + rows * cols bytes. For example, 3 columns and 2 rows need 8
        // bytes.
        int cols = rawData[0] & 0xFF;
        int rows = rawData[1] & 0xFF;
        byte[][] result = new byte[rows][cols];

        int pos = 2;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                result[row][col] = rawData[pos];
                pos++;
            }
        }

        return result;
    }

    /**
     * Open a record from RMS and return as an input stream.
     * Returns null if the record doesn't exist or on error.
     *
     * @param storeName  Record store name
     * @return ByteArrayInputStream wrapping record 1 data, or null
     */
    public static ByteArrayInputStream openRecordStream(String storeName) {
        RecordStore store = null;
        try {
            // Open or create the record store
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
            // ignore - store could not be opened
        }
        ByteArrayInputStream result = null;
        boolean found = false;
        try {
            // If the store could not be opened, store is null, and the resulting exception is
            // absorbed here, so the method returns null.
            result = new ByteArrayInputStream(store.getRecord(1));
        } catch (Throwable e) {
            // ignore - record missing or store not open
        } finally {
            try {
                if (store != null) store.closeRecordStore();
                if (result != null) found = true;
            } catch (Throwable ignored) {}
        }

        if (found) {
            return result;
        }
        return null;
    }

    /**
     * Write a ByteArrayOutputStream to an RMS record store.
     * Creates the record if it doesn't exist.
     *
     * @param storeName  Record store name
     * @param os         Stream containing data to write
     * @return non-zero on failure, zero on success
     */
    public static int writeRecord(String storeName, ByteArrayOutputStream os) {
        int error = 0;
        RecordStore store = null;
        try {
            // Open or create the record store
            store = RecordStore.openRecordStore(storeName, true);
            // Only record 1 is used. On a store with no record 1, setRecord throws
            // InvalidRecordIDException, and the data is added instead.
            store.setRecord(1, os.toByteArray(), 0, os.size());
        } catch (InvalidRecordIDException notFound) {
            try {
                recordId = store.addRecord(os.toByteArray(), 0, os.size());
                // An add on a fresh store is expected to receive ID 1. Any other ID means the
                // record would not be found by openRecordStream, so it counts as failure -1.
                if (recordId != 1) {
                    error = -1;
                }
            } catch (RecordStoreFullException storeFull) {
                error = -3;
            } catch (Throwable ignored) {
                error = -2;
            }
        } catch (RecordStoreFullException storeFull) {
            error = -3;
        } catch (Throwable ignored) {
            error = -1;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Throwable ignored) {}
        }
        os = null;
        System.gc();
        // Any failure (-1 general, -2 add failed, -3 store full) sets soft key 1 and
        // saveFailed, unless quietSaveErrors is set.
        if (error != 0 && !quietSaveErrors) {
            KeyCanvas.setSoftKey(1,0);
            saveFailed = true;
        }
        return error;
    }

    /**
     * Reset the high score table to its default values.
     */
    public static void resetHighScores() {
        // Index 0 holds the highest score, and the table descends from there.
        scoreTable[2] = 50000;
        scoreTable[1] = 60000;
        scoreTable[0] = 90000;

        for (int i = 0; i < 3; i++) {
            highScoreNames[i].setLength(0);
        }
        highScoreNames[0].append("ALDEN");
        highScoreNames[1].append("BRYCE");
        highScoreNames[2].append("CORIN");
    }

    /**
     * Draw a sub-region of an image onto the graphics context,
     * respecting the current clip rectangle.
     *
     * Algorithm:
     *   1. Save current clip
     *   2. Clamp dest rect against current clip
     *   3. Adjust source origin for clipped pixels
     *   4. Set clip to dest rect, draw image at offset position
     *   5. Restore original clip
     *
     * @return true if something was drawn, false if rect was fully clipped
     */
    public static boolean drawClippedImage(Graphics g, Image src,
                                           int destX, int destY, int srcW, int srcH,
                                           int srcX, int srcY) {
        // Save current clip state
        int clipOriginalX = g.getClipX();
        int clipOriginalY = g.getClipY();
        int clipOriginalWidth = g.getClipWidth();
        int clipOriginalHeight = g.getClipHeight();
        int clipOrigEndX = clipOriginalX + clipOriginalWidth;
        int clipOrigEndY = clipOriginalY + clipOriginalHeight;

        // Destination start
        int destStartX = destX;
        int destStartY = destY;

        // Clamp destination end to clip
        int destEndX = destStartX + srcW;
        if (destEndX > clipOrigEndX) destEndX = clipOrigEndX;
        int clampedW = destEndX - destStartX;

        int destEndY = destStartY + srcH;
        if (destEndY > clipOrigEndY) destEndY = clipOrigEndY;
        int clampedH = destEndY - destStartY;

        // Source start
        int srcStartX = srcX;
        int srcStartY = srcY;

        // Check if fully clipped
        if (destStartX + srcW < clipOriginalX ||
            destStartX > clipOrigEndX ||
            destStartY + srcH < clipOriginalY ||
            destStartY > clipOrigEndY) {
            // A rectangle entirely outside the clip leaves the clip untouched and draws nothing.
            return false;
        }

        // Adjust for left/top clip overhang
        if (destStartX < clipOriginalX) {
            int overhang = clipOriginalX - destStartX;
            clampedW -= overhang;
            srcStartX += overhang;
            destStartX = clipOriginalX;
        }
        if (destStartY < clipOriginalY) {
            int overhang = clipOriginalY - destStartY;
            clampedH -= overhang;
            srcStartY += overhang;
            destStartY = clipOriginalY;
        }

        // Apply temporary clip and draw
        g.setClip(destStartX, destStartY, clampedW, clampedH);
        // Shifting the image origin left and up by the source offset puts source pixel (srcStartX,
        // srcStartY) at the destination start, while the temporary clip hides everything outside
        // the clamped rectangle. For example, with the clip starting at 0, destX -10, srcW 30 and
        // srcX 50, the overhang is 10, so source x 60 lands at screen x 0 and 20 columns stay
        // visible. Anchor 20 is TOP | LEFT.
        g.drawImage(src, destStartX - srcStartX, destStartY - srcStartY, 20);
        // Restore original clip
        g.setClip(clipOriginalX, clipOriginalY,
            clipOrigEndX - clipOriginalX, clipOrigEndY - clipOriginalY);
        return true;
    }

    /**
     * Show a text box (alternate wrapper for openTextBox with animate=false).
     */
    public static void showTextBox(int x, int y, int width, int height,
                                   int stringIndex, TextCanvas canvas) {
        openTextBox(false, x, y, width, height, stringIndex, canvas);
    }

    /**
     * Open and configure a text box for display.
     *
     * @param animate     true to disable paging back and the scroll arrows
     * @param x           box X position
     * @param y           box Y position
     * @param width       box width
     * @param height      box height
     * @param stringIndex string table index for pager
     * @param canvas      pager canvas
     */
    public static void openTextBox(boolean animate, int x, int y,
                                   int width, int height,
                                   int stringIndex, TextCanvas canvas) {
        // A null canvas clears the current pager, which hides the box: drawTextBox and turnPage
        // both return early until another box is opened.
        if (canvas == null) {
            textFont = canvas;
            return;
        }
        animating = animate;
        textIndex = stringIndex;
        pageStart = 0;
        pageIndex = 0;
        textFont = canvas;
        textX = x + margin;
        // The scroll arrow image in slot 1 must already be loaded, because its width is taken off
        // the text width here.
        textWidth = width - (margin << 1) - imageCache[1].getWidth();
        textHeight = height - (margin << 1);
        // Lines per page is the inner height divided by the line height; for example, (100 - 8) /
        // 12 = 7.
        linesPerPage = (height - (margin * 2)) / textFont.lineHeight;
        textY = y;
        TextCanvas.maxLines = linesPerPage;
        pageOffsets = textFont.layoutString(true, textIndex,
            textWidth, linesPerPage, 0);
        if (textFont.singleLine) {
            int totalLines = TextCanvas.countLines(
                TextCanvas.strings[textIndex], textWidth);
            // This is a ceiling division, so 15 lines at 7 per page make 3 pages. It replaces the
            // page count that layoutString produced.
            int fullPages = totalLines / linesPerPage;
            if (totalLines % linesPerPage != 0) fullPages++;
            pageOffsets[0] = fullPages;
            System.out.println("textBoxOffsets[RasterFont.NUMPAGES_INDEX]: "+pageOffsets[0]);
        }
        // A box with a single page (or none) starts on its last page, so no down arrow is shown.
        if (pageOffsets[0] <= 1) {
            onLastPage = 1;
        } else {
            onLastPage = 0;
        }
        needsRedraw = true;
    }

    /**
     * Advance to the next or previous page in the text box.
     *
     * @param direction 0 = next page (or done), 1 = previous page
     */
    public static void turnPage(int direction) {
        if (textFont == null) return;
        TextCanvas.maxLines = linesPerPage;
        if (direction == 0 && onLastPage != 1) {
            needsRedraw = true;
            pageIndex++;
            if (!textFont.singleLine) {
                // pageOffsets keeps the page count in entry 0, and page p starts at entry 1 + 2p,
                // so page 2 reads entry 5. In single-line mode the offset is never read, and
                // pageStart keeps its value.
                pageStart = pageOffsets[1 + pageIndex * 2];
            }
            // onLastPage 1 marks the last page, so once it is set, further "next" requests do
            // nothing. With 3 pages, moving to page 2 (pageIndex 2) sets it because 3 <= 3.
            if (pageOffsets[0] <= pageIndex + 1) {
                onLastPage = 1;
            } else {
                onLastPage = 0;
            }
        } else if (direction == 1 && pageIndex > 0 && !animating) {
            needsRedraw = true;
            pageIndex--;
            onLastPage = 0;
            if (!textFont.singleLine) {
                pageStart = pageOffsets[1 + pageIndex * 2];
            }
        }
    }

    /**
     * Draw the configured text box with scroll arrows.
     */
    public static void drawTextBox(Graphics g) {
        if (textFont == null) return;

        TextCanvas.maxLines = linesPerPage;
        g.setClip(0, 0, canvasWidth, canvasHeight);

        // Draw current page text
        textFont.drawStringIndex(g, textX,
            textY + margin, textWidth, textIndex,
            pageStart, pageIndex);

        // Draw scroll indicators if not animating
        if (!animating) {
            // Down arrow (more pages below)
            if (onLastPage != 1 && imageCache[1] != null) {
                // The down arrow sits at the right of the text, one page height below the box top.
                g.drawImage(imageCache[1],
                    textX + textWidth,
                    textY + textFont.lineHeight * linesPerPage, 20);
            }
            // Up arrow (pages above)
            if (pageIndex > 0 && imageCache[2] != null) {
                g.drawImage(imageCache[2],
                    textX + textWidth,
                    textY + margin, 20);
            }
        }
    }

    /**
     * Mark images for preloading.
     *
     * @param imageIds  Array of image IDs to preload
     */
    public static void requestImages(short[] imageIds) {
        // If all requested images are already loaded, nothing to do
        if (imagesLoaded(imageIds)) {
            return;
        }

        for (int i = 0; i < imageIds.length; i++) {
            // Only slots not already marked raise pendingImages, so requesting the same ID twice
            // does not inflate the pending count.
            if (!imageRequested[imageIds[i]]) {
                pendingImages++;
            }
            imageRequested[imageIds[i]] = true;
        }
        preloadDone = false;
        // The scan restarts from slot 0, and preloadDone is cleared until preloadImages drains
        // pendingImages.
        preloadSlot = 0;
        clearPending = true;
    }

    /**
     * Check if all specified images are loaded.
     *
     * @return true if all images are loaded (non-null)
     */
    public static boolean imagesLoaded(short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Every ID must lie from 0 to 400. An empty list counts as fully loaded.
            if (imageCache[ids[i]] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Release specified images from the image cache.
     */
    public static void releaseImages(short[] imageIds) {
        for (int i = 0; i < imageIds.length; i++) {
            imageCache[imageIds[i]] = null;
        }
        System.gc();
    }

    /**
     * Release all images EXCEPT those in the given list.
     */
    public static void releaseImagesExcept(short[] keepIds) {
        // Every slot whose ID is not listed is cleared, which includes slots 1 and 2 used for the
        // text box arrows.
        for (int imgId = imageCache.length - 1; imgId >= 0; imgId--) {
            boolean shouldKeep = false;
            for (int k = 0; k < keepIds.length; k++) {
                if (keepIds[k] == imgId) {
                    shouldKeep = true;
                    break;
                }
            }
            if (!shouldKeep) {
                imageCache[imgId] = null;
            }
        }
        System.gc();
    }

    /**
     * Preload requested images for up to 500 ms per call.
     * When all images are loaded, sets preloadDone = true and resets state.
     */
    public static void preloadImages() {
        loading = true;
        try {
            long yieldStartTime = System.currentTimeMillis();

            // Walk the slots from preloadSlot, loading the ones marked for loading
            while (true) {
                // Slots are scanned cyclically from preloadSlot. A marked slot is decremented from
                // pendingImages even when its image was already present, because requestImages
                // counts each newly marked slot once.
                if (imageRequested[preloadSlot]) {
                    if (imageCache[preloadSlot] == null) {
                        imageCache[preloadSlot] = loadImage(preloadSlot);
                    }
                    imageRequested[preloadSlot] = false;
                    pendingImages--;
                }

                preloadSlot++;
                // The index wraps at 401, so a later call resumes where this one stopped.
                if (preloadSlot >= imageRequested.length) {
                    preloadSlot = 0;
                }

                // If no more images to load, finish
                if (pendingImages <= 0) {
                    loading = false;
                    preloadDone = true;
                    loadingFrame = 0;
                    return;
                }

                // Yield if 500 ms (0.5 s) have elapsed since batch start
                if (System.currentTimeMillis() > yieldStartTime + 500L) {
                    break;
                }
            }
        } catch (Throwable e) {
            // Any failure ends loading without setting preloadDone. Slots still marked and
            // pendingImages are left as they were.
            loading = false;
            preloadDone = false;
        }
    }

    /**
     * Draw the loading screen.
     */
    public static void drawLoading(Graphics g) {
        drawLoadingBar(g, imageCache.length, preloadSlot);
    }

    /**
     * Draw the animated "<<<加载中>>>" loading text on a black screen.
     * The item counts are not used.
     *
     * @param g         Graphics context
     */
    public static void drawLoadingBar(Graphics g, int total, int progress) {
        int separator = 160;

        // Center vertically by default
        int textY = font == null ? 0 :
            canvasHeight - font.lineHeight >> 1;

        // The separator character depends on whether the raster font has a charset. Without one,
        // the system font path uses 32.
        if (font == null || font.charset == null) {
            separator = 32;
        }

        loadingText.setLength(0);
        // loadingFrame arrows are placed on each side of the text: from 0 up to 6 per side.
        for (int dot = 0; dot < loadingFrame; dot++) {
            loadingText.append("<");
        }

        loadingText.append((char) separator);
        loadingText.append('加');
        loadingText.append('载');
        loadingText.append('中');
        loadingText.append((char) separator);

        for (int dot = 0; dot < loadingFrame; dot++) {
            loadingText.append(">");
        }

        g.setColor(0);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        if (font == null || font.charset == null) {
            Font systemFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(systemFont);
            g.setColor(16777215);
            String textStr = loadingText.toString();
            int textX = canvasWidth - systemFont.stringWidth(textStr) >> 1;
            int y = canvasHeight - systemFont.getHeight() >> 1;
            g.drawString(textStr, textX, y, 20);
        } else {
            int centerX = canvasWidth >> 1;
            font.setAlign(1);
            font.drawBuffer(g, centerX, textY, loadingText, 0);
            font.restoreAlign();
        }

        // Advance animation: 0→6 then reset
        loadingFrame++;
        // The cycle has seven frames, 0 to 6, and then it restarts with no arrows.
        if (loadingFrame > 6) {
            loadingFrame = 0;
        }
    }

    /**
     * Load an image by ID, returning a valid Image even on error.
     * Wraps decodeImage in try/catch - returns 1x1 image on failure.
     *
     * @param imageId  Image ID (0-400)
     * @return The loaded image or a 1x1 fallback
     */
    public static Image loadImage(int imageId) {
        // A cached image is returned unchanged, so the override for ID 46 only applies on the
        // first load.
        if (imageCache[imageId] != null) {
            return imageCache[imageId];
        }

        Image result;
        try {
            // Callers never receive null; any decode failure yields a blank 1x1 image, and that
            // fallback is not stored in the cache.
            result = decodeImage(imageId);
        } catch (Throwable e) {
            // Fallback: 1x1 blank image
            result = Image.createImage(1, 1);
        }

        // Special override: image ID 46 loads from /robotech_logo.png if available
        try {
            // Image 46 is replaced by a separate PNG when that resource exists. If the PNG is
            // missing, the IOException leaves the decoded image (or the 1x1 fallback) in place.
            if (imageId == 46) {
                result = Image.createImage("/robotech_logo.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Decode an image from the packed resource system.
     *
     * The /res.inf table contains 2 ints per image:
     *   int[0] = packed: 10-bit pack number (bits 22-31), 10-bit palette
     *            index (bits 12-21) and three 4-bit fields (bits 8, 4, 0)
     *   int[1] = dimensions: (width << 16) | height
     *
     * The pack number divided by 16 selects the /res.imgN file, the
     * remainder selects the entry in it. Palettes come from /res.pal0.
     */
    public static Image decodeImage(int imageId) {
        try {
            // Check already loaded
            if (imageCache[imageId] != null) {
                return imageCache[imageId];
            }

            // Lazy-load image table from /res.inf
            if (imageTable == null) {
                DataInputStream is = null;
                try {
                    is = new DataInputStream(
                        midlet.getClass().getResourceAsStream("/res.inf"));
                    // The file starts with an unsigned image count, and each image takes two ints,
                    // so 401 images make a table of 802 ints.
                    int tableSize = is.readUnsignedShort() * 2;
                    imageTable = new int[tableSize];
                    for (int k = 0; k < tableSize; k++) {
                        imageTable[k] = is.readInt();
                    }
                } catch (IOException e) {
                    System.gc();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        is = null;
                    } catch (IOException ignored) {}
                }
            }

            // Parse packed index
            int packInfo = imageTable[imageId << 1];
            // Bits 22-31 give the pack number; for example, pack 37 reads entry 37 % 16 = 5 of
            // /res.img2 (37 / 16 = 2).
            int packId = 0x3FF & (packInfo >> 22);       // 10-bit pack ID
            int palOffset = 0x3FF & (packInfo >> 12);    // 10-bit palette offset
            int packedMode = 0xF & (packInfo >> 8);        // 4-bit flag
            int rawMode = 0xF & (packInfo >> 4);        // 4-bit flag

            // Parse dimensions
            int dimInfo = imageTable[(imageId << 1) + 1];
            int width = 0xFFFF & (dimInfo >> 16);
            int height = 0xFFFF & dimInfo;

            // Parse palette data from /res.pal0
            // The palette set is loaded once and kept for every later decode.
            if (palettes == null) {
                int resIdx = EffectManager.loadResource("/res.pal0");
                palettes = EffectManager.entryData[resIdx];
            }

            byte[] palData = palettes[palOffset];
            // Palette entries take three bytes each, so a 48-byte palette holds 16 colours.
            int colorCount = palData.length / 3;

            // Load image data from resource
            debugText.setLength(0);
            debugText.append("/res.img");
            debugText.append(packId / 16);
            byte[] imageData = EffectManager.getEntryBytes(
                debugText.toString(), packId % 16);

            // Decode raw pixel data
            Image loadedImage = createPngImage(width, height, imageData,
                palData, rawMode == 1, packedMode == 1);

            // A null result is turned into an exception so that loadImage falls back to its blank
            // image.
            if (loadedImage == null) {
                throw new Exception();
            }

            imageData = null;
            imageCache[imageId] = loadedImage;

            return loadedImage;
        } catch (Throwable undeclared) {
            // Rethrow unchanged, checked exceptions included
            throw rethrow(undeclared);
        }
    }

    /**
     * Throws t unchanged, checked exceptions included, from a method that declares none. The
     * return type only lets callers write "throw rethrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Build CRC32 lookup table.
     */
    private static int[] buildCrcTable() {
        int[] crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 8; --bit >= 0; ) {
                if ((crc & 1) != 0) {
                    // This is the reflected CRC-32 polynomial: each byte value is shifted right
                    // eight times, XORing the polynomial whenever the low bit is 1.
                    crc = 0xEDB88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[i] = crc;
        }
        return crcTable;
    }

    /**
     * CRC32 computation using the CRC32 lookup table.
     *
     * @param data   Bytes to checksum
     * @param offset Start offset
     * @param length Number of bytes
     * @return CRC32 value (polynomial EDB88320)
     */
    static int crc32(byte[] data, int offset, int length) {
        // The register starts at all ones and is inverted at the end, the usual CRC-32 convention.
        // The ASCII bytes "123456789" give 0xCBF43926.
        int crc = -1;
        while (--length >= 0) {
            // Masking with 0xFF makes sign-extended negative bytes index the table within 0 to
            // 255.
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        }
        // ANDing with ~0 keeps every bit, so this is just the inverted register.
        return ~crc & ~0;
    }

	/**
	 * Builds a palette PNG in memory and decodes it with Image.createImage. Returns null if
	 * decoding throws. Uses the static write cursor, so init() must have set current first, and no
	 * other write sequence may be in progress.
	 */
	static Image createPngImage(int width, int height, byte[] pixels, byte[] palette, boolean raw, boolean packed) {
		Image image = null;
		int transparentCount = 0;
		// Fixed overhead is 80 plus 13 for tRNS, which is 93 bytes: 33 for signature and IHDR, 12
		// for PLTE, 13 for tRNS, 23 for IDAT with the zlib bytes, and 12 for IEND. A 16x16 image
		// with a 48-byte palette needs 48 + 272 + 93 = 413 bytes.
		int size = palette.length + (width + 1) * height + 80;
		if (transparentCount > -1)
			size += 13 + transparentCount;
		byte[] png = new byte[size];
		for (int n = 0; n < pngHeader.length; n++)
			png[n] = pngHeader[n];
		// IHDR: width, height and its CRC
		current.setWriteBuffer(png, 16);
		current.writeInt(width);
		current.setWriteBuffer(png, 20);
		current.writeInt(height);
		current.setWriteBuffer(png, 29);
		// The CRC covers bytes 12 to 28, which is the type plus 13 data bytes. It is written at 12
		// + 17 = 29, and the cursor is left there for the next chunk.
		current.writeInt(current.crc32(png, 12, 17));
		// PLTE chunk
		current.writeInt(palette.length);
		// chunkStart is taken after the length is written, because the CRC covers the type and
		// data but not the length.
		int chunkStart = current.getWritePos();
		current.writeInt(1347179589);
		for (int n = 0; n < palette.length; n++)
			current.writeByte(palette[n]);
		current.writeInt(current.crc32(png, chunkStart, current.getWritePos() - chunkStart));
		if (transparentCount > -1) {
			// tRNS chunk
			current.writeInt(transparentCount + 1);
			chunkStart = current.getWritePos();
			current.writeInt(1951551059);
			for (int n = 0; n < transparentCount; n++)
				current.writeByte(255);
			current.writeByte(0);
			current.writeInt(current.crc32(png, chunkStart, current.getWritePos() - chunkStart));
		}
		// Each scanline is one filter byte plus width pixels. A stored deflate block holds at most
		// 65535 bytes, so (width + 1) * height must stay within that.
		int count = (width + 1) * height;
		// Raw data is copied without the 11 zlib and Adler-32 bytes. It must still fit in the
		// space reserved above.
		if (raw) {
			count = pixels.length;
			current.writeInt(count);
		} else
			current.writeInt(count + 11);
		// IDAT chunk
		chunkStart = current.getWritePos();
		current.writeInt(1229209940);
		if (!raw) {
			// zlib header followed by a single stored deflate block
			current.writeByte(120);
			current.writeByte(218);
			current.writeByte(1);
			current.writeByte(count & 0xFF);
			current.writeByte(count >>> 8 & 0xFF);
			// The cursor is two past LEN's low byte, so pos-2 is that byte. It is written inverted
			// as the first byte of NLEN.
			current.writeByte(png[(current.getWritePos() - 2)] ^ 0xFFFFFFFF);
			// The cursor has moved by one, so pos-2 is now LEN's high byte, which gives the second
			// byte of NLEN.
			current.writeByte(png[(current.getWritePos() - 2)] ^ 0xFFFFFFFF);
		}
		int dataStart = current.getWritePos();
		if (raw) {
			for (int n = 0; n < pixels.length; n++)
				current.writeByte(pixels[n]);
		} else {
			int src = 0;
			// Pixels are numbered continuously across rows, not per row. highNibble tracks whether
			// src is even, so an odd width starts the next row mid-byte.
			boolean highNibble = true;
			for (int row = 0; row < height; row++) {
				// filter type "none" for each scanline
				current.writeByte(0);
				for (int col = 0; col < width; col++) {
					int value;
					if (packed) {
						value = (highNibble ? pixels[(src >> 1)] >> 4 : pixels[(src >> 1)]) & 0xF;
						highNibble = !highNibble;
					} else {
						value = pixels[src];
					}
					src++;
					current.writeByte(value);
				}
			}
			// Adler-32 checksum of the uncompressed data
			int sum1 = 1;
			int sum2 = 0;
			// The sums are taken over the count bytes just written, which include the filter
			// bytes. Reducing each step keeps both sums below 65521, so they never overflow int.
			for (int n = 0; n < count; n++) {
				sum1 += (png[(dataStart + n)] & 0xFF);
				sum2 += sum1;
				sum1 %= 65521;
				sum2 %= 65521;
			}
			// Stored big-endian after the block, as zlib requires.
			current.writeInt(sum2 << 16 | sum1);
		}
		current.writeInt(current.crc32(png, chunkStart, current.getWritePos() - chunkStart));
		for (int n = 0; n < pngFooterBytes.length; n++)
			current.writeByte(pngFooterBytes[n]);
		// Drops the reference to png. Any writeByte or writeInt before the next setWriteBuffer
		// will fail.
		current.resetBuffers();
		try {
			image = Image.createImage(png, 0, png.length);
		} catch (Throwable e) {
		}
		png = null;
		System.gc();
		return image;
	}

	/**
	 * Multi-tap text entry. Pressing the same key again while the repeat window is open cycles the
	 * last character instead of appending a new one.
	 */
	public static void handleTextInput(StringBuffer sb) {
		int digit = -1;
		boolean repeat = false;
		if (isPressed(4194304) != 0) {
			// Deletes one character. An empty buffer is left as it is.
			sb.setLength(sb.length() >= 1 ? sb.length() - 1 : sb.length());
			lastCharIndex = -1;
			needsRedraw = true;
		}
		if (isPressed(8388608) != 0)
			lastCharIndex = -1;
		digit = pollDigit();
		if (digit != -1) {
			needsRedraw = true;
			if (rowCount != 1) {
				if (digit == lastCharIndex)
					repeat = true;
				// Starts the repeat window of charRepeatDelay ticks. States 6 and 9 count it down,
				// and at expiry they clear lastCharIndex, so the next press appends a new
				// character.
				charRepeatTimer = charRepeatDelay;
				lastCharTime = System.currentTimeMillis();
				lastCharIndex = digit;
			}
			appendCharFromTable(sb, digit, repeat);
		}
	}

	public static void appendCharFromTable(StringBuffer sb, int digit, boolean repeat) {
		String text;
		// With two rows the key selects string 409 + digit. Otherwise it selects digit - 15. The
		// string must not be empty, or charAt throws.
		if (rowCount == 2)
			text = font.getString(394 + 15 + digit);
		else
			text = font.getString(digit - 15);
		if (rowCount == 1)
			activeSlot = text.length() - 1;
		else if (repeat) {
			activeSlot += 1;
			if (activeSlot >= text.length())
				activeSlot = 0;
		} else
			activeSlot = 0;
		char c = text.charAt(activeSlot);
		// A repeated press overwrites the last character. A new character is appended only while
		// the buffer holds fewer than maxInputLength characters.
		if (repeat && sb.length() >= 1)
			sb.setCharAt(sb.length() - 1, c);
		else if (sb.length() < maxInputLength) {
			sb.append(c);
		} else {
			// The buffer is full, so the repeat chain is dropped.
			lastCharIndex = -1;
		}
	}

	public static void setWriteBuffer(byte[] buffer, int position) {
		writeBuffer = buffer;
		writePos = position;
	}

	public static void setReadBuffer(byte[] buffer, int position) {
		readBuffer = buffer;
		byteCursor = position;
	}

	public static int getWritePos() {
		return writePos;
	}

	/**
	 * The write and read helpers below are big-endian and check no bounds. Running past the array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static void writeByte(int value) {
		writeBuffer[(writePos++)] = (byte) value;
	}

	public static int readUnsignedByte() {
		return readBuffer[(byteCursor++)] & 0xFF;
	}

	public static int readUnsignedShort() {
		return (readBuffer[(byteCursor++)] & 0xFF) << 8
				| readBuffer[(byteCursor++)] & 0xFF;
	}

	public static void writeInt(int value) {
		writeBuffer[(writePos++)] = (byte) (value >>> 24);
		writeBuffer[(writePos++)] = (byte) (value >>> 16);
		writeBuffer[(writePos++)] = (byte) (value >>> 8);
		writeBuffer[(writePos++)] = (byte) value;
	}

	public static int readInt() {
		return (readBuffer[(byteCursor++)] & 0xFF) << 24
				| (readBuffer[(byteCursor++)] & 0xFF) << 16
				| (readBuffer[(byteCursor++)] & 0xFF) << 8
				| readBuffer[(byteCursor++)] & 0xFF;
	}

	public static int getReadPos() {
		return byteCursor;
	}

	public static void resetBuffers() {
		writeBuffer = null;
		writePos = 0;
	}

	public void init() {
		// The static initializers ran while canvasWidth and canvasHeight were still 0, so the view
		// and HUD bounds are recomputed here.
		viewWidth = canvasWidth;
		viewHeight = canvasHeight;
		playBottom = canvasHeight;
		playHeight = playBottom - playTop;
		playRight = canvasWidth;
		playWidth = playRight - playLeft;
		current = this;
		setState(-1);
		gameFlags[0] = offsetX;
		gameFlags[1] = offsetY;
		gameFlags[4] = viewWidth;
		gameFlags[5] = viewHeight;
		gameFlags[23] = 1;
		gameFlags[69] = 0;
		gameFlags[54] = 0;
		gameFlags[85] = 8;
		// The pool index starts as the identity 0..79, with head and tail both at 0.
		actorPoolIndex = new byte[80];
		actorPoolHead = 0;
		actorPoolTail = 0;
		for (int i = 0; i < 80; i++)
			actorPoolIndex[i] = (byte) i;
		EffectManager.init();
		fatigueCounter = 0;
		// Set after setState(-1), so it overrides anything that state change does.
		currentLevel = 68;
	}

	/**
	 * Levels outside 0..2 only record the level. Speeds and flags keep their previous values.
	 */
	public static void setDifficulty(int level) {
		gameFlags[68] = level;
		difficultyLevel = level;
		switch (level) {
		case 0:
			playerSprite = 2;
			pendingSpriteA = 10;
			gameFlags[27] = 0;
			gameFlags[24] = 0;
			gameFlags[25] = 4;
			break;
		case 1:
			playerSprite = 3;
			pendingSpriteA = 11;
			gameFlags[27] = 1;
			gameFlags[24] = 1;
			gameFlags[25] = 4;
			break;
		case 2:
			playerSprite = 4;
			pendingSpriteA = 12;
			gameFlags[27] = 2;
			gameFlags[24] = 2;
			gameFlags[25] = 4;
		}
	}

	public static void setState(int newState) {
		System.out.println("newState: " + newState);
		gamePaused = false;
		// Every state change forces the next update to redraw and skip updateLayers for one tick.
		skipLayerUpdate = true;
		gameState = newState;
		needsRedraw = true;
		switch (gameState) {
		case -1:
			loadPhase = 0;
			inputLocked = true;
			clearSoftKeys();
			gameFlags[84] = 0;
			needsRedraw = true;
			clearColor = 0;
			if ((soundEnabled) && (soundPlayer != null)) {
				soundPlayer.stop();
				loopedTrack = -1;
			}
			break;
		case STATE_GAME_OVER:
			clearSoftKeys();
			currentLevel = -1;
			loopedTrack = -1;
			if ((soundEnabled) && (soundPlayer != null))
				soundPlayer.playOnce(4);
			blinkPhase = blinkHalfPeriod;
			gameOverTimer = 40;
			break;
		case STATE_PLAYING:
			clearPending = true;
			break;
		case 9:
			showMenu(22);
			break;

		}
	}

	public void update() {
		if (gameState == -1) {
			loadStep();
			return;
		}
		// While gamePaused is set, the normal update is skipped entirely. Only a key, or the state 0
		// dialog path, clears it.
		if (gamePaused) {
			if ((gameState == STATE_PLAYING) && (levelHeader[7] == 0))
				handleInput();
			else if (currentLevel == 67) {
				if (isPressed(131088) != 0) {
					setSoftKey(savedSoftKeyLeft, 0);
					setSoftKey(savedSoftKeyRight, 1);
					gamePaused = false;
					skipLayerUpdate = true;
					confirmOpen = false;
					if ((soundEnabled) && (soundPlayer != null)) {
						soundPlayer.setEnabled(gameFlags[43] == 1);
						if (!gamePaused)
							soundPlayer.playLooped(loopedTrack);
					}
				}
			} else {
				gamePaused = false;
				skipLayerUpdate = true;
			}
			return;
		}
		if (gameState != STATE_MENU)
			if (skipLayerUpdate) {
				needsRedraw = true;
				skipLayerUpdate = false;
			} else
				updateLayers();
		switch (gameState) {
		case STATE_PLAYING:
			if ((isPressed(262144) != 0) && (getSoftKey(1) == 49)
					&& (!skipIntro)) {
				gamePaused = true;
				confirmOpen = true;
				restoredCursor = -1;
				if (cutsceneActive)
					showTextBox(0, 0, 0, 0, 0, null);
				return;
			}
			for (int i = 0; i < actors.length; i++) {
				// An actor is updated only if 0x10 is set. It must also have 0x8 set, or have
				// 0x100 clear and be unfocused-eligible: no focus entity, the focus entity itself,
				// or flagged 0x80.
				if ((actors[i].flags & ATTR_ACTIVE) == 0)
					continue;
				if (((actors[i].flags & 0x8) == 0)
						&& (((actors[i].flags & 0x100) != 0)
								|| !((focusEntity == null) || (focusEntity == actors[i]) || ((actors[i].flags & 0x80) != 0))))
					continue;
				updateSprite(actors[i]);
			}
			if (entitiesEnabled)
				checkCollisions();
			if (actionLock > 0)
				actionLock--;
			if (comboTimer > 0) {
				comboTimer--;
				if (comboTimer == 0)
					flushCombo();
			}
			if ((respawnPending) && (player.activeChain != 3)) {
				spawnSprite(player, null, 0, 3, 0);
				player.setSprite(playerSprite);
				invulnTimer = (2 * fps);
				player.setAnimFrame(0);
				player.health = maxHealth;
				if (gameFlags[46] != 1)
					bgScroll += bgSpeed * gameSpeed;
				statsDirty = true;
				respawnPending = false;
				allowWrites = true;
			}
			updatePlayer();
			if (player != null) {
				// chainScripts holds 13 entries per chain. A -1 at the current position triggers
				// handlePlayerInput.
				if ((player.chainScripts[(13 * player.activeChain + player.chainEntry[player.activeChain])] == -1)
						&& (!cutsceneActive))
					handlePlayerInput();
				if (hasPendingA) {
					if (pendingActorA.frameNo != player.frameNo)
						pendingActorA.setAnimFrame(player.frameNo);
					// Centres the attached sprite horizontally and places it three quarters down
					// the player's clip height. For example, player width 24 and attached width 8
					// gives +8.
					pendingActorA.posX = (player.posX + (player.width - pendingActorA.width >> 1));
					pendingActorA.posY = (player.posY + (3 * player.clipH >> 2));
				}
				if (hasPendingB) {
					pendingActorB.posX = player.posX;
					pendingActorB.posY = player.posY;
				}
				if ((allowWrites) && (!cutsceneActive)
						&& (gameFlags[21] <= 0))
					spawnSprite(null, player, primaryShotTypes[gameFlags[10]], 2, 0);
			}
			if (invulnTimer > 0)
				invulnTimer--;
			// powerUpTicks runs down. Each time it reaches 0, one cycle is used and the count reloads
			// from fps. When no cycles are left, the normal sprites are restored.
			if ((powerUpCycles <= 0) && (powerUpTicks <= 0))
				break;
			powerUpTicks -= 1;
			if (powerUpTicks == 0) {
				if (powerUpCycles > 0) {
					powerUpCycles -= 1;
					powerUpTicks = fps;
				} else {
					player.setSprite(playerSprite);
					if (hasPendingA) {
						pendingActorA.setSprite(pendingSpriteA);
						pendingActorA.setAnimFrame(pendingActorA.frameNo);
					}
					player.setAnimFrame(player.frameNo);
				}
			}
			break;
		case STATE_MENU:
			handleInput();
			break;
		case STATE_GAME_OVER:
			gameOverTimer -= 1;
			if (gameOverTimer < 0)
				if (gameFlags[90] == 1) {
					currentLevel = 85;
					releaseImagesExcept(levelTable[0]);
					setState(-1);
				} else if (gameFlags[16] > scoreTable[2])
					setState(9);
				else {
					setState(6);
					showMenu(4);
				}
			for (int i = 0; i < actors.length; i++) {
				if ((actors[i].flags & ATTR_ACTIVE) == 0)
					continue;
				if (((actors[i].flags & 0x8) == 0)
						&& (((actors[i].flags & 0x100) != 0)
								|| !((focusEntity == null) || (focusEntity == actors[i]) || ((actors[i].flags & 0x80) != 0))))
					continue;
				updateSprite(actors[i]);
			}
			break;
		case 9:
		case 6:
			if (charRepeatTimer >= 0) {
				charRepeatTimer--;
				if (charRepeatTimer < 0)
					lastCharIndex = -1;
			}
			for (int i = 0; i < actors.length; i++) {
				if ((actors[i].flags & ATTR_ACTIVE) == 0)
					continue;
				if (((actors[i].flags & 0x8) == 0)
						&& (((actors[i].flags & 0x100) != 0)
								|| !((focusEntity == null) || (focusEntity == actors[i])
										|| ((actors[i].flags & 0x80) != 0))))
					continue;
				updateSprite(actors[i]);
			}
			handleInput();
			needsRedraw = true;
		}
		updateTransition();
		if (cutsceneActive) {
			if (onLastPage == 1) {
				if (isPressed(131088) != 0) {
					cutsceneActive = false;
					if (gameFlags[29] == 1)
						comboPopup.setAttribute(3, 0);
				}
			} else if (isPressed(131088) != 0) {
				turnPage(0);
				for (int i = 0; i < actors.length; i++) {
					Sprite sprite = actors[i];
					if ((sprite.flags & ATTR_ACTIVE) == 0)
						continue;
					short frame = sprite.chainScripts[(sprite.activeChain
							* 13 + sprite.chainEntry[sprite.activeChain])];
					if ((frame == 119) || (frame == 120)) {
						// Clears bit 0x1000.
						sprite.flags &= -4097;
						sprite.paramC = 60;
					}
				}
			}
		}
		EffectManager.tickTimers();
		for (int i = 0; i < EffectManager.maxGroups; i++) {
			if (!EffectManager.active[i])
				continue;
			EffectManager.updateGroup(i);
		}
		// Cycles through 5 down to -5 and then back to 6, a 12-tick period.
		blinkPhase -= 1;
		if (blinkPhase <= -blinkHalfPeriod)
			blinkPhase = blinkHalfPeriod;
	}

	public static void resetProgress() {
		savedLevel = -1;
		gameFlags[10] = 0;
		gameFlags[11] = 0;
		gameFlags[12] = 0;
		gameFlags[26] = 3;
		gameFlags[15] = 3;
		// Must follow the assignment above so the displayed number matches gameFlags[15].
		TextCanvas.setTempNumber(6, gameFlags[15]);
		gameFlags[16] = 0;
		gameFlags[18] = 0;
		gameFlags[13] = 0;
	}

	/**
	 * Each call runs exactly one load phase and advances loadPhase, so loading is spread over many
	 * calls. Phase 0 must run before phase 4, because phase 0 still sees the previous level's
	 * header in flags.
	 */
	private void loadStep()
	{
		// Mark the load step as running.
		commandRunning = true;

		// Repaint the screen.
		instance.repaint();
		// The repaint is flushed before the phase work starts, so the screen shows progress before
		// a slow step.
		instance.serviceRepaints();

		switch(loadPhase)
		{
			case 0:
				// Release all Sprites, if there was a previous array.
				player = null;
				pendingActorA = null;
				hasPendingA = false;
				pendingActorB = null;
				hasPendingB = false;

				respawnPending = false;
				forceShot = false;

				skipRequested = false;

				KeyCanvas.clearSoftKeys();

				// Cancel if the vector is empty.
				if(actors != null)
				{
					// Release all Sprites.
					for(int i = 0; i < actors.length; i++) GameScreen.releaseActor(actors[i]);
				}

				// Load the level table on first use, else release the previous level's extra images.
				if(levelTable == null)
				{
					// Request resources from all the levels.
					levelTable = new short[9][];
					// Nine entries are read from /load.bin. Any levelHeader[4] used as an index into
					// levelTable must be in 0..8.
					for (int i = 0; i < levelTable.length; i++) levelTable[i] = EffectManager.getEntryShorts("/load.bin", i);
				}
				else
				{
					// flags still holds the header of the level being left here, because it is
					// only replaced in phase 4. That lets its extra image set be released.
					if(levelHeader[4] != -1) releaseImages(levelTable[levelHeader[4]]);
				}

				// Request image sets 5 and 2.
				requestImages(levelTable[5]);
				requestImages(levelTable[2]);

				loadPhase++;
			break;

			case 1:
				// Create the first layer cache.
				if(objectCache == null) objectCache = new byte[257][];
				loadPhase++;
			break;

			case 2:
				// Create the second layer cache.
				if(scriptCache == null) scriptCache = new byte[280][];
				loadPhase++;
			break;

			case 3:
				// Initialise vertical margins.
				topMargin = 5*instance.canvasHeight/100;
				// This is 5% of the canvas height, negated. For a canvas height of 320, topMargin is
				// 16 and bottomMargin is -16. The player may then stop 16 px below the top edge and go
				// 16 px past the bottom edge.
				bottomMargin = -5*instance.canvasHeight/100;

				// If any of the four HUD images is missing, they are loaded and the method returns
				// without advancing loadPhase, so phase 3 runs again on the next call.
				if((imageCache[307] == null) || (imageCache[306] == null) ||
					(imageCache[308] == null) || (imageCache[67] == null))
				{
					loadImage(307);
					loadImage(306);
					loadImage(308);
					loadImage(67);
					return;
				}
				else
				{
					try
					{
						// Reload the HUD side images.
						imageCache[307] = Image.createImage("/hud_left.png");
						imageCache[308] = Image.createImage("/hud_right.png");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				// Calculate the screen dimensions.
				GameScreen.viewWidth = (imageCache[307].getWidth() + imageCache[306].getWidth()
					+ imageCache[308].getWidth());
				GameScreen.viewHeight = (imageCache[307].getHeight() + imageCache[67].getHeight());

				// Set new values.
				GameScreen.offsetX = (instance.canvasWidth - viewWidth) >> 1;
				// This centres the three-part HUD on the canvas. For example, a canvas width of
				// 240 and viewWidth of 200 give offsetX 20. The play area spans from playLeft to
				// playRight, which is exactly the width of the centre image 306.
				GameScreen.offsetY = (instance.canvasHeight - viewHeight) >> 1;

				// The vertical play band runs from playTop (below image 306) to playBottom (the
				// bottom of image 307). playHeight is its height.
				GameScreen.playTop = offsetY + imageCache[306].getHeight();
				GameScreen.playBottom = offsetY + imageCache[307].getHeight();
				GameScreen.playHeight = playBottom - playTop;

				GameScreen.playLeft = offsetX + imageCache[307].getWidth();
				GameScreen.playRight = playLeft + imageCache[306].getWidth();
				GameScreen.playWidth = playRight - playLeft;

				gameFlags[0] = GameScreen.offsetX;
				gameFlags[1] = GameScreen.offsetY;
				gameFlags[4] = GameScreen.viewWidth;
				gameFlags[5] = GameScreen.viewHeight;
				gameFlags[3] = GameScreen.playLeft - GameScreen.offsetX;
				gameFlags[6] = GameScreen.playLeft;
				gameFlags[7] = GameScreen.playWidth;
				gameFlags[8] = GameScreen.playTop;
				gameFlags[9] = GameScreen.playHeight;

				// Calculates the screen size of the map at the same time.
				clipX = GameScreen.playWidth+64;
				clipY = GameScreen.playHeight+128;

				// Size in tiles.
				tileCols = (clipX >> 5);
				tileRows = (clipY >> 5);

				loadPhase++;
			break;

			case 4:
				// Initialise control flags.
				gameFlags[29] = 0;
				gameFlags[28] = 0;

				// Initialise misc variables.
				comboHits = 0;
				comboPoints = 0;

				comboPopup = null;
				gameFlags[89] = 0;

				allowWrites = true;

				gameMode = 1;

				autoRepeat = false;

				focusEntity = null;

				fireHeld = false;

				entitiesEnabled = true;

				clearSlots();
				for(int i = 0; i < EffectManager.maxGroups; i++) EffectManager.active[i] = false;

				// Is there some level to load?
				if(currentLevel == -1)
				{
					// Load main menu images.
					requestImages(levelTable[0]);
				}
				else
				{
					if(currentLevel == 70)
					{
						releaseImagesExcept(levelTable[0]);
					}

					// Create Sprite vector, if needed.
					if(actors == null)
					{
						// Initialise the pooling system.
						Sprite.spriteCount = 0;
						// The pool is created once, with 80 sprites, and is reused across levels.
						// The indices 0..79 fit in a byte. A cleared 0x10 flag marks a sprite as
						// free.
						actors = new Sprite[80];
						actorPoolIndex = new byte[actors.length];
						actorPoolTail = 0;
						actorPoolHead = 0;

						// Fill vector.
						for(int i = 0; i < actors.length; i++)
						{
							// Build new Sprite.
							actors[i] = new Sprite();

							// Dispose sprite.
							actors[i].flags &= ~ATTR_ACTIVE;

							// Add sprite to the pool.
							actorPoolIndex[i] = (byte) i;
						}
					}

					// Start level information.
					levelHeader = null;

					// Read the level header.
					levelHeader = EffectManager.getEntryShorts("/maps.bin", currentLevel);

					// Game data is saved before the rest of the level header is applied.
					if(levelHeader[14] == 1)
					{
						GameScreen.savedLevel = GameScreen.currentLevel;
						GameScreen.savedScore = gameFlags[16];
						// Save the game data.
						saveData();
					}

					layerIndex = levelHeader[0];
					TextCanvas.setTempNumber(5, levelHeader[15]);
					TextCanvas.setTempNumber(7, levelHeader[16]);
					gameFlags[2] = levelHeader[16];
					gameFlags[46] = 0;

					if(layerIndex != -1)
					{
						// The layer image is marked loaded and counted here, without loading it in
						// this step.
						imageRequested[layerIndex] = true;
						pendingImages++;
					}

					// Load the map data of the background.
					backLayer = null;
					// The maximum scroll is the map height in pixels minus the visible height. For
					// example, 20 rows and playHeight 256 give 640 - 256 = 384. Scrolling counts
					// down from there.
					if(levelHeader[1] != -1)
					{
						// Load map vector.
						backLayer = loadByteTable("/maps.bin", levelHeader[1]);

						// Calcular el desplazamiento vertical máximo.
						layerOneScroll = (backLayer.length << 5) - playHeight;
						// Obtener la velocidad de scroll vertical de la capa.
						layerOneSpeed = levelHeader[8];
						layerOneScript = null;

						// Does the background has script?
						if(levelHeader[9] != -1)
						{
							// Load script.
							layerOneScript = EffectManager.getEntryBytes("/maps.bin", levelHeader[9]);

							// Position the script data beginning.
							GameScreen.loadScript(layerOneScript, 0);

							bufferOffset = 0;
							layerOneActors = new byte[16];

							// Delete contents of the buffer.
							for (int i = 0; i < 16; i++) layerOneActors[i] = -1;
						}
					}
					else
					{
						// Is the special effect for this area set?
						if(levelHeader[17] != -1)
						{
							EffectManager.setupGroup(0, levelHeader[17], canvasWidth / 2, 0, 2, canvasWidth);

							// Use the special effect.
							EffectManager.active[0] = true;
						}
					}

					// Load the map data of the animated layer.
					frontLayer = null;
					if(levelHeader[2] != -1)
					{
						// Load map vector.
						frontLayer = loadByteTable("/maps.bin", levelHeader[2]);

						// Calcular el desplazamiento vertical máximo.
						frameSize = (frontLayer.length << 5) - playHeight;

						// Obtener la velocidad de scroll vertical de la capa animada.
						layerTwoSpeed = levelHeader[10];
						frontOnTop = levelHeader[13] == 1;

						// Does the layer has script?
						layerTwoScript = null;
						if(levelHeader[11] != -1)
						{
							// Load script.
							layerTwoScript = EffectManager.getEntryBytes("/maps.bin", levelHeader[11]);

							// Position the script data beginning.
							GameScreen.loadScript(layerTwoScript, 0);

							// Initialise loop controls.
							layerTwoIndex = 0;
							layerTwoActors = new byte[16];

							// Delete contents of the buffer.
							for (int i = 0; i < 16; i++) layerTwoActors[i] = -1;
						}
					}

					bgScript = null;
					// Load script.
					bgScript = EffectManager.getEntryBytes("/maps.bin", levelHeader[3]);

					// Position the script data beginning.
					GameScreen.loadScript(bgScript, 0);

					bgIndex = 0;
					bgScroll = ((bgScript[bgIndex] & 0xff) * 32) - playHeight;

					// Minimum value.
					if(bgScroll < 0) bgScroll = 32;

					bgSpeed = levelHeader[12];

					// Does the level use an extra image set?
					if(levelHeader[4] != -1)
					{
						// Yes, load image data.
						requestImages(levelTable[levelHeader[4]]);
					}

					hudHidden = (levelHeader[6] == 0);

					skipIntro = (levelHeader[7] == 1);
				}

				loadPhase++;
			break;

			case 5:
				if(actors != null)
				{
					for(int i = 0; i < actors.length; i++)
					{
						// Dispose sprite.
						actors[i].flags &= ~ATTR_ACTIVE;
					}
				}

				// Clear grid.
				for(int i = 0; i < WORLD_HEIGHT; i++)
				{
					// Clear row flags.
					rowLastCell[i] = 0;

					// Clear grid row.
					for (int j = 0; j < WORLD_WIDTH; j++) actorGrid[i*WORLD_WIDTH+j] = -1;
				}
				// actorGrid is 12 rows of 80 cells (960 in total). -1 marks an empty cell.
				player = null;
				gameFlags[69] = 0;

				EffectManager.releaseAll();

				loadPhase++;
			break;

			case 6:
				// The loading screens of these phases advanced loadingFrame, and paint clears the
				// screen for a new menu or stage only while it is 0.
				loadingFrame = 0;
				// Is this the main menu?
				if(currentLevel == -1)
				{
					setViewport(700,3500,8600,5000,4);

					GameScreen.titleFontIndex = 1;
					// Show menu.
					GameScreen.showMenu(-1);

					GameScreen.setState(STATE_MENU);
				}
				else
				{
					GameScreen.setState(STATE_PLAYING);
				}

				// Increase load process index.
				loadPhase++;
			break;

			default:
				// Once loading is past phase 6, further calls only advance the counter.
				loadPhase++;
			break;
		}

		// Indicate the load step end.
		commandRunning = false;
	}

	private void updateLayers()
	{
		int row;

		// Is this level using a background layer?
		if(backLayer != null)
		{
			// Yes. Update background scroll position.
			layerOneScroll -= layerOneSpeed;
			// On underflow, the layer wraps to (rows - hudHeight) * 32 and the overshoot is
			// carried over. For example, 20 rows with scroll -3 give 640 - 352 - 3 = 285. The
			// script is also rewound so its entries fire again.
			if(layerOneScroll < 0)
			{
				// Update new Scrolling.
				layerOneScroll = ((backLayer.length << 5) - (hudHeight << 5)) + layerOneScroll;

				// Start again the extras control loop.
				bufferOffset = 0;
			}

			// The low 5 bits give the pixel offset inside a 32 px tile, and the rest gives the
			// tile row.
			backCol = layerOneScroll & 0x001f;
			backRow = (layerOneScroll >> 5);

			// Has it any scripted extras?
			if(layerOneScript != null)
			{
				// Tracked actors move down by the layer speed every frame so they stay fixed to
				// the map. posY, startY and targetY are kept equal.
				for(int i = 0; i < layerOneActors.length; i++)
				{
					if(layerOneActors[i] != -1)
					{
						// Control if the sprite is still alive.
						if(( actors[layerOneActors[i]].flags & ATTR_ACTIVE) != 0)
						{
							// Update extras position.
							actors[layerOneActors[i]].posY += layerOneSpeed;
							actors[layerOneActors[i]].startY = (short) (actors[layerOneActors[i]].posY);
							actors[layerOneActors[i]].targetY = (short) (actors[layerOneActors[i]].posY);

							actors[layerOneActors[i]].moveTicks=0;
						}
					}
				}

				// Script entries are row, column and type. An entry is consumed once the scroll
				// row drops to its row, so entries must be ordered by descending row.
				while((bufferOffset < layerOneScript.length) && (backRow <= (layerOneScript[bufferOffset] & 0x00ff)))
				{
					// Get information from the script.
					row = layerOneScript[bufferOffset++] & 0x00ff;
					final int col = layerOneScript[bufferOffset++] & 0x00ff;
					int type = layerOneScript[bufferOffset++] & 0x00ff;

					// Are we using word messages?
					if((type & 0x80) != 0)
					{
						// When the high bit of the type byte is set, the type spans two bytes and
						// holds 15 bits. For example, 0x81 0x05 gives type 0x105.
						type = ((type & 0x7f) << 8) | (layerOneScript[bufferOffset++] & 0x00ff);
					}

					// Entries are still consumed outside game mode 1 or during a cutscene. They
					// are skipped, not delayed.
					if((gameMode == 1) && (cutsceneActive == false))
					{
						// Is this message the end.
						if(type == 1)
						{
							clearActors(layerOneScript, bufferOffset);
							GameScreen.loadScript(layerOneScript, bufferOffset);
						}
						else
						{
							final Sprite spawned = spawnSprite(null,null,type,0,0);
							if(spawned != null)
							{
								// Fill scroller array.
								for(int i = 0; i < layerOneActors.length; i++)
								{
									// A slot is reused when it is empty or its actor's 0x10 flag
									// is cleared. If all 16 slots are taken, the new actor is
									// spawned but does not scroll with the layer.
									if((layerOneActors[i] == -1) || ((actors[layerOneActors[i]].flags & ATTR_ACTIVE) == 0))
									{
										layerOneActors[i] = spawned.id;
										break;
									}
								}

								// Set sprite position.
								spawned.posX = playLeft + (col << 5)+spawned.offX;
								// This places the actor at its tile's screen position: row * 32
								// pixels from the map top, shifted by the current scroll, relative
								// to playTop.
								spawned.posY = playTop - ((layerOneScroll - (row << 5)))+spawned.offY;
							}
						}
					}
				}
			}
		}

		// Animated layer.
		if(frontLayer != null)
		{
			// Update animated background scroll position.
			frameSize -= (gameFlags[13] == 0 ? layerTwoSpeed : layerTwoSpeed >> 1);
			// The animated layer and its tracked actors scroll at half speed while gameFlags[13] is
			// nonzero. The same amount must be used in both places or the actors drift off the
			// map.
			if(frameSize < 0)
			{
				// Update new Scrolling.
				frameSize = ((frontLayer.length << 5) - (hudHeight << 5)) + frameSize;

				// Start again the script loop.
				layerTwoIndex = 0;
			}

			frontCol = (frameSize & 0x001f);
			frontRow = (frameSize >> 5);

			// Has it any scripted actors?
			if(layerTwoScript != null)
			{
				// Control if the sprite is still alive.
				for(int i = 0; i < layerTwoActors.length; i++)
				{
					if((layerTwoActors[i] != -1) && ((actors[layerTwoActors[i]].flags & ATTR_ACTIVE) != 0))
					{
						// Update actors position.
						actors[layerTwoActors[i]].posY += gameFlags[13] == 0 ? layerTwoSpeed : layerTwoSpeed >> 1;
						actors[layerTwoActors[i]].startY = (short) (actors[layerTwoActors[i]].posY);
						actors[layerTwoActors[i]].targetY = (short) (actors[layerTwoActors[i]].posY);

						actors[layerTwoActors[i]].moveTicks = 0;
					}
				}

				while((layerTwoIndex < layerTwoScript.length) && (frontRow <= (layerTwoScript[layerTwoIndex] & 0x00ff)))
				{
					// Get information from the script.
					row = layerTwoScript[layerTwoIndex++] & 0x00ff;
					final int col = layerTwoScript[layerTwoIndex++] & 0x00ff;
					int type = layerTwoScript[layerTwoIndex++] & 0x00ff;

					// Are we using word messages?
					if((type & 0x80) != 0)
					{
						type = ((type & 0x7f) << 8) | (layerTwoScript[layerTwoIndex++] & 0x00ff);
					}

					if((gameMode == 1) && (cutsceneActive == false))
					{
						// Is this message the end.
						if(type == 1)
						{
							clearActors(layerTwoScript, layerTwoIndex);
							GameScreen.loadScript(layerTwoScript, layerTwoIndex);
						}
						else
						{
							final Sprite spawned = spawnSprite(null,null,type,2,0);
							if(spawned != null)
							{
								// Fill scroller array.
								for(int i = 0; i < layerTwoActors.length; i++)
								{
									if((layerTwoActors[i] == -1) || ((actors[layerTwoActors[i]].flags & ATTR_ACTIVE) == 0))
									{
										layerTwoActors[i] = spawned.id;
										break;
									}
								}

								// Set sprite position.
								spawned.posX = playLeft + (col << 5)+spawned.offX;
								spawned.posY = playTop - ((frameSize - (row << 5)))+spawned.offY;
							}
						}
					}
				}
			}
		}

		// Read the spawn script, if enabled.
		if((gameState == STATE_PLAYING) && (gameMode == 1) && (cutsceneActive == false) && (actionLock <= 0))
		{
			// Unlike the layers, this script handles at most one entry per call, and it uses 16 px
			// columns.
			bgScroll -= bgSpeed;
			row = bgScroll >> 5;

			// Check if the script has ended.
			if(bgIndex >= bgScript.length) return;

			// bgScroll keeps decreasing even after the script has ended.
			if((bgScript[bgIndex] & 0xff) > row)
			{
				// Get information from the script.
				row = bgScript[bgIndex++] & 0x00ff;
				final int col = bgScript[bgIndex++] & 0x00ff;
				int type = bgScript[bgIndex++] & 0x00ff;
				// entryLength counts the bytes this entry used (3, or 4 for a two-byte type). If the
				// spawn fails while loadStatus is 2, the index is rewound by that amount and the
				// same entry is retried on the next call.
				int entryLength = 3;

				// Are we using word messages?
				if((type & 0x80) != 0)
				{
					type = ((type & 0x7f) << 8) | (bgScript[bgIndex++] & 0x00ff);
					entryLength = 4;
				}

				// Is this message the ending?
				if(type == 1)
				{
					clearActors(bgScript, bgIndex);
					// Read the next events.
					GameScreen.loadScript(bgScript, bgIndex);
				}
				else
				{
					final Sprite spawned = spawnSprite(null,null,type,3,0);
					if(spawned != null)
					{
						// This is the player?
						if(type == 0)
						{
							// Set the player.
							GameScreen.player = spawned;

							// Type 0 makes the spawned sprite the player. maxHealth is taken from
							// its health after setSprite.
							spawned.setSprite(playerSprite);
							spawned.setAnimFrame(0);

							maxHealth = player.health;

							if(skipIntro == false)
							{
								KeyCanvas.setSoftKey(49, 1);
								needsRedraw = true;
							}
						}

						// Set sprite position.
						spawned.posX = offsetX + ((col << 4));
						// The sprite starts with its bottom edge on playTop.
						spawned.posY = playTop - spawned.height;
					}
					// Was the sprite not spawned?
					else if (loadStatus == 2)
					{
						// Rewind index, to re-use the next info.
						bgIndex -= (entryLength);
					}
				}
			}
		}
	}

	private void handlePlayerInput()
	{
		// idle is used as a flag. It is set when no horizontal key is held and is cleared again by
		// the keys that choose their own frame, so the idle frame is used only when nothing else
		// was set.
		int idle = 0;

		// Sprite state bit 4.
		boolean animStopped = (player.flags & 4) != 0;

		// Frames 7 and 6 only drift down.
		if (player.frameNo==7&&!animStopped)
		{
			// Frames 6 and 7 are set when the form changes. Until the mask 4 state bit is set,
			// input is ignored and the player only moves down 1 or 2 px per call.
			player.posY+=1;
			return;
		}

		if (player.frameNo==6&&!animStopped)
		{
			player.posY+=2;
			return;
		}

		// Move left.
		if(((KeyCanvas.isHeld(4) != 0) && fireHeld == false))
		{
			if(gameFlags[13] == 0)
			{
				player.posX-=8;
				// In form 0 steps are 8 px, and in form 1 they are 10 px with frames 8..14. The
				// first press selects the walking frame. Once that frame is shown and the state
				// bit is set, it advances to the next frame, which is then kept.
				if (player.frameNo!=1)
					if (player.frameNo==2)
						; // do nothing
					else
						player.setAnimFrame(1);
				else if (animStopped)
					player.setAnimFrame(2);
			}
			else
			{
				player.posX-=10;

				if (player.frameNo!=9)
					if (player.frameNo==10)
						; // do nothing
					else
						player.setAnimFrame(9);
				else if (animStopped)
					player.setAnimFrame(10);
			}
		}
		// Move right.
		else if(((KeyCanvas.isHeld(8) != 0) && fireHeld == false))
		{
			if(gameFlags[13] == 0)
			{
				player.posX+=8;
				if (player.frameNo!=3)
					if (player.frameNo==4)
						; // do nothing
					else
						player.setAnimFrame(3);
				else if (animStopped)
					player.setAnimFrame(4);
			}
			else
			{
				player.posX+=10;

				if (player.frameNo!=0x0b)
					if (player.frameNo==0x0c)
						; // do nothing
					else
						player.setAnimFrame(11);
				else if (animStopped)
					player.setAnimFrame(12);
			}
		}
		else idle = 1;

		// Move up.
		if(((KeyCanvas.isHeld(1) != 0) && fireHeld == false))
		{
			if(gameFlags[13] == 0)
			{
				// In form 1, moving up does not clear idle, so the idle frame 8 is shown while
				// rising.
				idle = 0;
				player.posY-=8;
				if (player.frameNo!=5)
					player.setAnimFrame(5);
			}
			else
			{
				player.posY-=10;
			}
		}
		else
		{
			// Move down.
			if(((KeyCanvas.isHeld(2) != 0) && fireHeld == false))
			{
				if(gameFlags[13] == 1)
				{
					player.posY+=10;
					idle=0;
					if (player.frameNo!=0x0d)
						if (player.frameNo==0x0e)
							; // do nothing
						else
							player.setAnimFrame(13);
					else if (animStopped)
						player.setAnimFrame(14);
				}
				else
				{
					player.posY+=8;
				}
			}
		}

		// No movement animation set: use the idle one.
		if(idle != 0)
		{
			if(gameFlags[13] == 0)
			{
				if (player.frameNo!=0)
					player.setAnimFrame(0);
			}
			else
			{
				if (player.frameNo!=8)
					player.setAnimFrame(8);
			}
		}

		// The clamp is skipped while fireHeld is set.
		if (fireHeld==false)
		{
			// Avoid going offscreen.
			if(player.posX < playLeft) player.posX = playLeft;
			else if((player.posX + player.offX + player.width) > playRight) player.posX = (playRight - player.offX - player.width);

			if(player.posY < playTop+topMargin) player.posY = (playTop+topMargin);
			else if((player.posY + player.offY + player.height) > playBottom - bottomMargin)
				player.posY = (playBottom-bottomMargin-player.offY) - player.height;
		}

		// Attack with the player.
		if(((KeyCanvas.isPressed(131072) != 0) && fireHeld == false && gameFlags[12] > 0 && gameFlags[28] == 0) ||
				forceShot == true)
		{
			// New shot.
			final Sprite newSprite = spawnSprite(null,player,secondaryShotTypes[gameFlags[27]][gameFlags[11]],2,0);
			// gameFlags[27] and gameFlags[11] must each be in 0..2 for secondaryShotTypes. forceShot
			// forces a shot regardless of keys or ammo, and it is cleared only once a shot is spawned.
			if(newSprite != null)
			{
				gameFlags[12]--;

				// Update HUD.
				statsDirty = true;

				forceShot = false;
			}
		}

		// Form 1 is left automatically when gameFlags[18] reaches 0. Otherwise the key toggles the
		// form, which needs gameFlags[18] > 0.
		if(fireHeld == false && cutsceneActive == false &&
			(((KeyCanvas.isPressed(16) != 0) && gameFlags[18] > 0) ||
			(gameFlags[13] == 1 && gameFlags[18] == 0)))
		{
			fatigueCounter = 0;

			// Kill pending enemies.
			if(hasPendingA == true)
			{
				// Clear flag.
				hasPendingA = false;

				// Kill enemy.
				damageSprite(pendingActorA,10000000);
				// Pending actors are finished off with a very large damage value before the form
				// changes.
				pendingActorA = null;

				// Update HUD.
				statsDirty = true;
			}
			if(hasPendingB == true)
			{
				// Clear flag.
				hasPendingB = false;

				// Kill enemy.
				damageSprite(pendingActorB,10000000);
				pendingActorB = null;

				// Update HUD.
				statsDirty = true;
			}

			// Change form.
			gameFlags[13] = gameFlags[13] == 1 ? 0 : 1;
			// Frame 6 is set on entering form 1 and frame 7 on returning to form 0, which starts
			// the drift handled at the top of this method.
			if(gameFlags[13] == 1)
			{
				player.setAnimFrame(6);
			}
			else
			{
				player.setAnimFrame(7);
			}
		}
	}

	private static Sprite spawnSprite(Sprite existing, Sprite parent,
			int spawnType, int gridRow, int mode)
	{
		loadStatus = 0;

		Sprite actor = existing;
		
		if (actor == null)
		{
			// reuse the next recycled actor from the pool ring
			if (actorPoolIndex[actorPoolTail] != -1)
			{
				// actorPoolIndex is an 80-entry ring of free actor ids. Spawning takes from the
				// tail, failed spawns return at the head, and -1 marks an empty slot.
				actor = actors[actorPoolIndex[actorPoolTail]];
				actorPoolIndex[actorPoolTail] = -1;
				actorPoolTail++;
				if (actorPoolTail >= 80)
					actorPoolTail = 0;
			}
		}

		if (actor == null)
		{
			// Pool exhausted, so null is returned. For a player-owned spawn with a cached
			// template, byte 10 of the template equal to 1 reports status 1 instead of 2.
			loadStatus = 2;

			if (spawnType >= 0 && spawnType < objectCache.length
					&& objectCache[spawnType] != null
					&& objectCache[spawnType].length != 1 && parent == player)
			{
				setReadBuffer(objectCache[spawnType], 10);

				if ((readUnsignedByte()) == 1)
					loadStatus = 1;
			}

			return null;
		}

		actor.gridRow = -1;
		actor.gridCell = -1;

		// BEGIN: Register sprite
		{
			int found = 0;

			int start = rowLastCell[gridRow];

			int i = start + 1;
			if (i >= WORLD_WIDTH)
				i = 0;

			while (i != start) {
				if (i >= WORLD_WIDTH)
					i = 0; // wrap around

				// already tried all
				if (start == i)
					break;

				// A cell is free if it is empty or its occupant has lost flag 0x10. The search
				// starts after rowLastCell[gridRow] and wraps at 80, and never examines the start cell.
				if (actorGrid[WORLD_WIDTH * gridRow + i] != -1
						&& (actors[actorGrid[WORLD_WIDTH * gridRow + i]].flags & ATTR_ACTIVE) != 0) {
					i++;
					continue;
				}

				// set next cell
				rowLastCell[gridRow] = i;

				actorGrid[WORLD_WIDTH * gridRow + i] = actor.id;

				actor.gridRow = gridRow;
				actor.gridCell = i;

				found = 1;
				break;
			}

			if (found == 0) {
				actor.flags &= ~ATTR_ACTIVE;

				// no free cell -> abort registration.
				actorPoolIndex[actorPoolHead++] = actor.id;
				if (actorPoolHead >= 80)
					actorPoolHead = 0;

				return null;
			}
		}
		// END: Register sprite

		actor.flags = 4;
		actor.flags |= ATTR_ACTIVE;
		actor.flags |= ATTR_SHOWN;

		actor.mode = 0;
		actor.waitTicks = 0;
		actor.moveTicks = 0;
		actor.fontIndex = 0;
		actor.width = 0;
		actor.height = 0;
		actor.paramA = 0;
		actor.paramB = 0;
		actor.paramC = 0;

		actor.pendingPos = -1;

		// Children in slots are released first so a reused actor keeps no old children.
		for (int ip = 0; ip < actor.slots.length; ip++) {
			if (actor.slots[ip] != -1)
				releaseActor(actors[actor.slots[ip]]);

			actor.slots[ip] = -1;
		}

		for (int ip = 0; ip < 4; ip++)
			actor.links[ip] = (actor.links[ip] & ~0xff00) | 0xff00;

		for (int ip = 0; ip < 4; ip++)
			actor.links[ip] = (actor.links[ip] & ~0xff) | 0xff;

		actor.parent = parent;

		if (mode == 0) {
			// load from template file

			boolean rejected = false;

			// An entry of length 1 marks an unusable template. Both that and a failed load return
			// the actor to the pool with loadStatus 1.
			if (objectCache[spawnType] == null) {
				objectCache[spawnType] = EffectManager.getEntryBytes("/objects.bin", spawnType);

				if (objectCache[spawnType] == null) {
					loadStatus = 1;
					actor.flags &= ~ATTR_ACTIVE;
					rejected = true;
				} else if (objectCache[spawnType].length == 1) {
					loadStatus = 1;
					actor.flags &= ~ATTR_ACTIVE;
					rejected = true;
				}
			} else {
				if (objectCache[spawnType].length == 1) {
					loadStatus = 1;
					actor.flags &= ~ATTR_ACTIVE;
					rejected = true;
				}
			}

			if (rejected) {
				actorPoolIndex[actorPoolHead++] = actor.id;
				if (actorPoolHead >= 80)
					actorPoolHead = 0;

				return null;
			}

			// read the whole template into the loader object
			setReadBuffer(objectCache[spawnType], 0);

			// The template is read in this order: health (2 bytes), damage, four clip bytes,
			// behaviour bits, scoreValue (2), sprite (2), textIndex (2), then four frame chains.
			// damageSprite subtracts from health.
			actor.health = readUnsignedShort();

			actor.damage = readUnsignedByte();

			actor.clipDX = readUnsignedByte();
			actor.clipDY = readUnsignedByte();

			actor.clipW = (short) readUnsignedByte();
			actor.clipH = (short) readUnsignedByte();

			int behaviorType = readUnsignedByte();

			if ((behaviorType & 0x1) != 0)
				actor.flags |= 0x200;

			if ((behaviorType & 0x2) != 0)
				actor.flags |= 0x400;

			if ((behaviorType & 0x4) != 0)
				actor.flags |= 8;

			// gameFlags[36] doubles a starting health below 50 for actors without flag 8, so 30
			// becomes 60. The same flag quadruples damage to the player.
			if( gameFlags[36] == 1 && (actor.flags & 8) == 0 )
				if(actor.health < 50)
					actor.health *= 2;

			actor.scoreValue = readUnsignedShort();

			actor.setSprite(readUnsignedShort());

			actor.textIndex = (short) readUnsignedShort();

			int indx = 0, count = 0;

			for (int chain = 0; chain < 4; chain++) {
				// read frames count

				count = readUnsignedByte();

				for (indx = 0; indx < count; indx++) {
					actor.chainScripts[chain * 13 + indx] = (short) readUnsignedShort();
				}

				// Each chain has 13 slots. A shorter chain ends with -1, while a full one has no
				// terminator.
				if (indx < 13)
					actor.chainScripts[chain * 13 + indx] = -1;

				actor.chainEntry[chain] = 0;
				actor.chainProgress[chain] = 0;
			}

			actor.activeChain = 1;
			actor.setAnimFrame(0);

		} else {
			actor.flags &= ~0x400;

			actor.clipDX = actor.clipDY = actor.clipW = actor.clipH = 0;

			for (int ip = 0; ip < 4; ip++) {
				actor.chainScripts[ip * 13] = -1;
				actor.chainEntry[ip] = 0;
				actor.chainProgress[ip] = 0;
			}

			actor.flags &= ~0x200;

			if (mode == 1) {
				actor.setSprite(spawnType);
				actor.setAnimFrame(0);
			}

			else if (mode == 2) {
				// transition
				actor.spriteIndex = -1;

				actor.textIndex = spawnType;
				actor.mode = 1;

				actor.width = (short) viewWidth;
				actor.height = 10;
				actor.clipW = 0;
			} else if (mode == 3) {
				actor.spriteIndex = -1;

				actor.mode = 2;
			}
		}

		actor.moveSpeed = 1;
		actor.flags |= 0x40;

		if (parent != null) {
			// Centres the child on the parent: parent at 100 with width 20 and child width 4 gives
			// 108. Start and previous positions match, so no move is replayed from an old spot.
			actor.posX = actor.parent.posX + (actor.parent.width >> 1) - (actor.width >> 1);
			actor.posY = actor.parent.posY + (actor.parent.height >> 1) - (actor.height >> 1);
			actor.startX = (short) actor.posX;
			actor.startY = (short) actor.posY;
			actor.targetX = (short) actor.posX;
			actor.targetY = (short) actor.posY;

			// Ownership is flattened one level, so checks like parent == player still match for
			// spawns made by the player's children.
			actor.parent = parent.parent == null ? parent : parent.parent;
		}

		if ((actor.flags & 0x200) != 0 && spawnType != 0) {
			// automatic registration by sprite type
			byte list[];

			// Player-owned flag 8 actors go to friendlyActors, other flag 8 actors to hostileActors, and
			// the rest to bulletSlots. If the list is full, the actor stays unlisted.
			if ((actor.flags & 8) != 0) {
				if (actor.parent != player)
					list = hostileActors;
				else
					list = friendlyActors;
			} else
				list = bulletSlots;

			for (byte v = 0; v < list.length; v++)
				if (list[v] == -1) {
					list[v] = actor.id;
					actor.groupId = v;
					break;
				}
		}

		return actor;
	}

	public static void damageSprite(Sprite sprite, int damage)
	{
		// it's a cheat !!!
		if (godMode)
			if (sprite == player)
				return;

		if( sprite == player )
			if( gameFlags[36] == 1 )
				damage *= 4;

		if (sprite == player
				&& (invulnTimer > 0 || powerUpTicks > 0 || actionLock > 0))
			return;

		// trigger player protection and defense
		if (damage > 0) {

			// A pending actor takes the hit instead of the player, A before B. Any hit sets
			// invulnTimer, which blocks player damage while positive.
			if (sprite == player && hasPendingA) {
				damageSprite(pendingActorA, damage);
				invulnTimer = difficulty * fps;

				statsDirty = true;
				return;
			} else if (sprite == player && hasPendingB) {
				damageSprite(pendingActorB, damage);
				invulnTimer = difficulty * fps;

				statsDirty = true;
				return;
			} else if (sprite == player)
				invulnTimer = difficulty * fps;
		}

		// compute health loss for player
		if (sprite == player
				&& gameFlags[13] == 1) {

			// With gameFlags[13] set, the player takes 80% rounded down: 7 becomes 5, and 1 becomes 0
			// without marking stats dirty.
			lastDamageTaken = (damage * 80) / 100;
			sprite.health -= lastDamageTaken;

			if (lastDamageTaken != 0)
				statsDirty = true;
		} else {
			if (sprite == player) {
				lastDamageTaken = damage;

				if (damage == 0)
					return;

				// mark changes in the interface to draw
				statsDirty = true;

			} else
				lastDamageDealt = damage;

			sprite.health -= damage;
		}

		// kill
		if (sprite.health <= 0) {
			// kill def
			if (sprite == pendingActorA) {
				hasPendingA = false;
				pendingActorA = null;

				statsDirty = true;
			}

			if (sprite == pendingActorB) {
				hasPendingB = false;
				pendingActorB = null;

				statsDirty = true;
			}

			sprite.activeChain = 3;
			sprite.chainEntry[3] = 0;
			sprite.chainProgress[3] = 0;
			sprite.waitTicks = 0;

			runActorScript(sprite);

			if (sprite != player) {
				// add score

				if (sprite.parent != player
						&& (sprite.flags & 8) == 0)
					addScore(sprite.scoreValue);

				if (sprite.chainScripts[3
						* 13
						+ sprite.chainEntry[3]] == -1) {
				}

				sprite.flags &= ~0x400;
			} else {
				// gameFlags[15] counts lives. Going below 0 saves and switches to state 3.
				gameFlags[15]--;
				statsDirty = true;

				// mark changes in the interface to draw
				TextCanvas.setTempNumber(6, gameFlags[15]);

				if (gameFlags[15] < 0) {
					saveData();
					setState(STATE_GAME_OVER);
				} else {
					respawnPending = true;
				}
			}
		} else {
			// A survivor starts its hit chain only if no chain is running.
			if (sprite.activeChain != 0)
				return;

			sprite.activeChain = 2;
			sprite.chainEntry[2] = 0;
			sprite.chainProgress[2] = 0;
			runActorScript(sprite);
		}
	}
	
	public void updateSprite(Sprite sprite)
	{
		// Stops counting at -1, which ends the interpolation below.
		if (sprite.waitTicks >= 0)
			sprite.waitTicks--;

		runActorScript(sprite);
		sprite.update();

		if (sprite.particleGroup != -1)
			EffectManager.updateGroup(sprite.particleGroup);

		// early links
		for (int i = 0; i < 4; i++) {
			// Each link packs a minimum distance in bits 24-31, a maximum in bits 16-23 and a
			// target actor index in bits 0-7. A low byte of 255 means the link is unused. The
			// limits are read as signed bytes, so values above 127 turn negative.
			if (((sprite.links[i] >> 0) & 0xFF) != 255) {
				// constraints
				byte minC = (byte) ((sprite.links[i] >> 24) & 0xFF);
				byte maxC = (byte) ((sprite.links[i] >> 16) & 0xFF);

				// get distance
				byte linked = (byte) ((sprite.links[i] >> 0) & 0xFF);

				int dx = (actors[linked].posX + (actors[linked].width >> 1))
						- (sprite.posX + (sprite.width >> 1));
				int dy = (actors[linked].posY + (actors[linked].height >> 1))
						- (sprite.posY + (sprite.height >> 1));

				int dist = approxMagnitude(dx, dy);

				if (dist < minC) {
					// they're too close

					if (dist == 0)
						dist = 1;

					int ddx = ((dist - minC) >> 1) * dx / dist;
					int ddy = ((dist - minC) >> 1) * dy / dist;

					sprite.posX += ddx;
					sprite.posY += ddy;

				} else if (dist > maxC) {
					// they are too far

					int ddx = ((dist - maxC) >> 1) * dx / dist;
					// Half the excess distance is closed along the line between centres. Example:
					// dist 40, maxC 30, dx 40, dy 0 gives posX + 5.
					int ddy = ((dist - maxC) >> 1) * dy / dist;

					sprite.posX += ddx;
					sprite.posY += ddy;
				}
			}
		}

		if (sprite.waitTicks >= 0)
			// animation
			if (sprite.moveTicks > 0) {
				// targetX holds the target and startX the start (see setMoveTarget), so as waitTicks
				// counts down to 0 the sprite slides onto the target. Example: start 0, target 30,
				// moveTicks 3: waitTicks 1 gives 30 + 1 * (0 - 30) / 3 = 20, and waitTicks 0 gives 30.
				sprite.posX = sprite.targetX
						+ sprite.waitTicks
						* (sprite.startX - sprite.targetX)
						/ sprite.moveTicks;

				sprite.posY = sprite.targetY
						+ sprite.waitTicks
						* (sprite.startY - sprite.targetY)
						/ sprite.moveTicks;
			}

		// tail
		if (sprite.trailSlot != -1)
			EffectManager.recordTrail(sprite.trailSlot);

		// tail anim
		if (sprite.particleGroup != -1)
			EffectManager.updateGroup(sprite.particleGroup);

		// delete if out of bounds
		if (sprite.posX < offsetX - (viewWidth >> 1)
				|| sprite.posX > offsetX + viewWidth + (playWidth >> 1)
				|| sprite.posY < offsetY - (viewHeight >> 1)
				|| sprite.posY > offsetY + viewHeight + (playHeight >> 1))
			releaseActor(sprite);
	}

	// --------------------------------------------------------------------------
	// -- COLLISION
	// --------------------------------------------------------------------------

	public void checkCollisions()
	{

		Sprite sa;
		Sprite sb;
		
		// -*- NPC bullets vs PLAYER ----------------------------------------
		
		if( TextCanvas.verifyText1() )
			return;
		
		if (player != null) {
			if (invulnTimer <= 0)
				for (int ni = 0; ni < hostileActors.length; ni++) {
					if (bulletSlots[ni] == -1)
						continue;

					sb = actors[bulletSlots[ni]];

					// Only actors with flag 0x400 collide. Behaviour bit 2 sets it, and a kill
					// clears it.
					if ((sb.flags & 0x400) == 0)
						continue;

					if (collides(player, sb))
						damageSprite(player, sb.damage);
				}

			// collision with enemy
			for (int ni = 0; ni < hostileActors.length; ni++) {
				if (hostileActors[ni] == -1)
					continue;

				sb = actors[hostileActors[ni]];

				if ((sb.flags & 0x400) == 0)
					continue;

				if (collides(player, sb)) {
					if (invulnTimer <= 0)
						damageSprite(player, sb.damage);
					// Contact damage is each side's damage applied to the other.
					damageSprite(sb, player.damage);
				}
			}
		}

		// detect friend -> enemy
		for (int ni = 0; ni < friendlyActors.length; ni++) {
			if (friendlyActors[ni] == -1)
				continue;

			// friend
			sa = actors[friendlyActors[ni]];

			sa.flags |= 0x10000;

			if ((sa.flags & 0x400) != 0) {
				for (int ei = 0; ei < bulletSlots.length; ei++) {
					if (bulletSlots[ei] == -1)
						continue;

					// enemy shot
					sb = actors[bulletSlots[ei]];

					if (sb.health <= 0)
						continue;

					if ((sb.flags & 0x400) == 0)
						continue;

					if (collides(sa, sb)) {
						damageSprite(sa, sb.damage);
						damageSprite(sb, 1);
					}
				}
			}

			sa.flags &= ~0x10000;
		}
	}

	public boolean collides(Sprite a, Sprite b)
	{

		if( TextCanvas.verifyText0() )
			return false;

		// Only the sign bit is masked off, so a negative difference becomes a huge number and
		// fails the test. With a.clipW added, this accepts -a.clipW <= a.x - b.x <= b.clipW.
		// Example: a at 10, b at 14, both clipW 5: 10 - 14 + 5 = 1, within 10, so they overlap.
		int xdiff = a.posX + a.clipDX - (b.posX + b.clipDX) + a.clipW;
		xdiff &= 0x7fffffff;
		int ydiff = a.posY + a.clipDY - (b.posY + b.clipDY) + a.clipH;
		ydiff &= 0x7fffffff;

		int cx = a.clipW + b.clipW;
		int cy = a.clipH + b.clipH;

		return xdiff <= cx && ydiff <= cy;
	}

	public static void setMoveTarget(Sprite scriptActor,
			Sprite sprite, int moveX, int moveY, boolean absolute)
	{
		// With absolute the offset is from the camera origin, otherwise from the sprite's position.
		// targetX/targetY take the target and startX/startY the start.
		sprite.targetX = (short) (absolute ? offsetX + moveX : sprite.posX
				+ moveX);
		sprite.targetY = (short) (absolute ? offsetY + moveY : sprite.posY
				+ moveY);

		sprite.startX = (short) sprite.posX;
		sprite.startY = (short) sprite.posY;

		// compute interpolation
		int dist = approxMagnitude(sprite.targetX - sprite.startX,
				sprite.targetY - sprite.startY);

		// slow speed
		int sp = sprite.moveSpeed;
		if (gameFlags[13] == 1) {
			if (scriptActor.scoreValue > 0)
				sp = sprite.moveSpeed >> 1;
		}

		// The floor of 1 also keeps the division below from dividing by zero.
		if (sp <= 0)
			sp = 1;

			// Frames for the move are distance over speed, so 30 pixels at moveSpeed 10 gives
			// moveTicks 3 and waitTicks 2. A result of 1 or less becomes a single step that lands on
			// the target next frame.
			sprite.moveTicks = (short) (dist / sp);

			sprite.waitTicks = (short) (sprite.moveTicks - 1);

			if (sprite.waitTicks <= 0) {
				sprite.moveTicks = 1;
				sprite.waitTicks = 1;
			}
	}

    /**
     * Runs an actor's current script chain from its saved position until it has to wait, stops, or
     * its chain ends. Operands come from one shared reader in the order each opcode expects, so
     * every case must consume all of them.
     */
    public static void runActorScript(Sprite actor) {
        // A pendingPos value becomes the current chain's resume position and ends the cutscene.
        // Nothing else runs on this call.
        if (skipRequested && actor.pendingPos != -1) {
            skipRequested = false;
            actor.chainProgress[actor.activeChain] = (short) actor.pendingPos;
            actor.pendingPos = -1;
            cutsceneActive = false;
            if (gameFlags[29] == 1) {
                comboPopup.flags |= ATTR_SHOWN;
            }
            return;
        } else if (cutsceneActive && (actor.flags & 0x40) != 0) {
            return;
        }
        // chainScripts holds 13 script ids per chain, ended by -1. For example, activeChain 1 with
        // chainEntry[1] 4 reads index 17. An empty current entry drops the actor back to chain 0
        // for the next call.
        if (actor.chainScripts[actor.activeChain * 13 + actor.chainEntry[actor.activeChain]] == -1) {
            actor.activeChain = 0;
            return;
        }
        // With gameFlags[30] set, holding key 16 clears the wait so the script runs on this call.
        if (gameFlags[30] == 1 && KeyCanvas.isHeld(16) != 0) {
            actor.waitTicks = 0;
        }
        // run script commands until the actor has to wait or its chain stops
        while ((actor.flags & 0x1000) == 0 && (actor.waitTicks <= 0 || actor.activeChain == 2)) {
            short scriptId = actor.chainScripts[actor.activeChain * 13 + actor.chainEntry[actor.activeChain]];
            if (scriptId == -1) {
                return;
            }
            // Scripts are loaded on first use and stay cached by id. scriptId must be within the
            // bounds of scriptCache.
            if (scriptCache[scriptId] == null) {
                System.out.println(new StringBuffer().append("Loading script = ").append(scriptId).toString());
                scriptCache[scriptId] = EffectManager.getEntryBytes("/scripts.bin", scriptId);
            }
            boolean chainAdvanced = false;
            setReadBuffer(scriptCache[scriptId], actor.chainProgress[actor.activeChain]);
            int opcode = readUnsignedByte();

            opcodeSwitch:
            switch (opcode) {
                case 0x47: { // if the condition holds: jump chain to operand
                    int target = readUnsignedShort();
                    int condType = readUnsignedByte();
                    int left = interpretOps(actor);
                    int right = interpretOps(actor);
                    boolean condMet = false;
                    // A condition type above 5 leaves condMet false, so the command never jumps.
                    switch (condType) {
                        case 0: condMet = (left == right);  break;
                        case 1: condMet = (left <  right); break;
                        case 2: condMet = (left <= right); break;
                        case 3: condMet = (left >  right); break;
                        case 4: condMet = (left >= right); break;
                        case 5: condMet = (left != right); break;
                    }
                    if (condMet) {
                        actor.chainProgress[actor.activeChain] = (short) target;
                        chainAdvanced = true; // skip post-script advancing
                    }
                    break;
                }
                case 0x45: { // set engine state by field ID
                    int field = readUnsignedByte();
                    // Field and value are always consumed, so an unknown field still leaves the
                    // reader at the next command.
                    int value = readInt();
                    System.out.println(new StringBuffer().append("field: ").append(field).toString());

                    switch (field) {
                        case 0x00: // set write-enable flag
                            allowWrites = (value != 0);
                            // Most fields leave through break opcodeSwitch, which skips the shared
                            // tail after this switch.
                            break opcodeSwitch;
                        case 0x02: // gameplay mode change
                            // A value of 1 selects mode 2. Any other value selects mode 3.
                            if (value == 1) {
                                if (gameFlags[29] == 1) { comboPopup.setAttribute(3, 0); }
                                gameMode = 2;
                                if (!skipIntro) {
                                    setSoftKey(46, 0);
                                }
                                setSoftKey(47, 1);
                                break opcodeSwitch;
                            }
                            gameMode = 3;
                            gameFlags[49] = 0;
                            setSoftKey(-1, 0);
                            if (levelHeader[14] == 1) {
                                if (player != null) {
                                    setSoftKey(49, 1);
                                    break opcodeSwitch;
                                }
                                setSoftKey(-1, 1);
                                break opcodeSwitch;
                            }
                            setSoftKey(-1, 1);
                            break opcodeSwitch;
                        case 0x05:
                            clearColor = value;
                            break opcodeSwitch;
                        case 0x06: // set auto-repeat
                            autoRepeat = (value == 1);
                            needsRedraw = true;
                            break opcodeSwitch;
                        case 0x07:
                            showPlayerBeam = (value == 1);
                            break opcodeSwitch;
                        case 0x08: // set action lock
                            if (allowWrites) {
                                actionLock = value;
                            }
                            break opcodeSwitch;
                        case 0x0a: // add sprite to global actor registry
                            EffectManager.addEntity(actor);
                            break opcodeSwitch;
                        case 0x0b: // enable / disable global entity effect processing
                            entitiesEnabled = (value == 1);
                            break opcodeSwitch;
                        case 0x0c: // show / hide the HUD
                            hudHidden = (value == 1);
                            break opcodeSwitch;
                        case 0x0d: // reset level state
                            hasPendingA = false;
                            hasPendingB = false;
                            powerUpTicks = 0;
                            powerUpCycles = 0;
                            currentLevel = levelHeader[5];
                            // Level 85 replaces levelHeader[5] whenever gameFlags[90] is 1, unless
                            // levelHeader[5] is -1.
                            if (currentLevel != -1 && gameFlags[90] == 1) {
                                currentLevel = 85;
                            }
                            releaseImagesExcept(levelTable[0]);
                            setState(-1);
                            break opcodeSwitch;
                        case 0x0e: { // add a slot's actor (or self) to entity group list
                            Sprite target = actor;
                            // A value of -1 means the actor itself. Any other value names one of
                            // this actor's slots.
                            if (value != -1 && actor.slots[value] == -1) {
                                break opcodeSwitch;
                            }
                            if (value != -1) {
                                target = actors[actor.slots[value]];
                            }
                            EffectManager.addGroup(target);
                            break opcodeSwitch;
                        }
                        case 0x0f: // set background-layer scroll speed
                            bgSpeed = (value == 0) ? 0 : levelHeader[12];
                            break opcodeSwitch;
                        case 0x10: // attach / detach the sprite's parent group
                            if (value == 1) {
                                if (actor.parent != null) {
                                    actor.parent.groupType   = actor.groupType;
                                    actor.parent.groupMode   = actor.groupMode;
                                    actor.parent.groupSize = actor.groupSize;
                                    EffectManager.addGroup(actor.parent);
                                }
                            } else if (actor.parent != null && actor.parent.particleGroup != -1) {
                                EffectManager.groupTargets[actor.parent.particleGroup] = null;
                                EffectManager.active[actor.parent.particleGroup] = false;
                                actor.parent.particleGroup = -1;
                            }
                            break opcodeSwitch;
                        case 0x11: // set or clear global tracking focus on this actor
                            focusEntity = (value == 1) ? actor : null;
                            break opcodeSwitch;
                        case 0x12: // enable / disable open-fire flag
                            // fireHeld is set when value is 0, the reverse of the neighbouring
                            // flags.
                            fireHeld = (value == 0);
                            break opcodeSwitch;
                        case 0x13: // play a looped track
                            if (soundEnabled && soundPlayer != null) {
                                loopedTrack = value;
                                soundPlayer.playLooped(value);
                            }
                            break opcodeSwitch;
                        case 0x14: { // remove a sprite's effect group from the active list
                            Sprite target = actor;
                            // An empty slot ends the command without change.
                            if (value != -1 && actor.slots[value] == -1) {
                                break opcodeSwitch;
                            }
                            if (value != -1) {
                                target = actors[actor.slots[value]];
                            }
                            if (target == null || target.particleGroup == -1) {
                                break opcodeSwitch;
                            }
                            EffectManager.groupTargets[target.particleGroup] = null;
                            EffectManager.active[target.particleGroup] = false;
                            target.particleGroup = -1;
                            break opcodeSwitch;
                        }
                        case 0x15:
                            if (levelHeader[14] == 1) {
                                saveData();
                            }
                            break opcodeSwitch;
                        case 0x16: // play a track once
                            if (soundEnabled && soundPlayer != null) {
                                loopedTrack = -1;
                                soundPlayer.playOnce(value);
                            }
                            break opcodeSwitch;
                        case 0x17: // resume the looped track
                            if (soundEnabled && soundPlayer != null) {
                                // Level 67 always restarts track 6, and tracks 1 and 5 are resumed
                                // as they were. In any other state the value is stored but track 0
                                // plays.
                                if (currentLevel == 67) {
                                    loopedTrack = 6;
                                    soundPlayer.playLooped(6);
                                }
                                else if (loopedTrack == 1 || loopedTrack == 5) {
                                    soundPlayer.playLooped(loopedTrack);
                                } else {
                                    loopedTrack = value;
                                    soundPlayer.playLooped(0);
                                }
                            }
                            break opcodeSwitch;
                        case 0x18: // toggle visibility of pending actors, handled below
                            break;
                        case 0x19:
                            if (value != 0) {
                                exitGame();
                            }
                            break opcodeSwitch;
                        case 0x1a: // kill all active non-player sprites
                            if (value != 0) {
                                for (int k = 0; k < actors.length; k++) {
                                    // Only actors with both flags 0x10 and 0x400 are hit. The
                                    // player and actors whose parent is the player are spared.
                                    // Every entry of actors must be non-null here.
                                    if ((actors[k].flags & ATTR_ACTIVE) != 0 && (actors[k].flags & 0x400) != 0
                                            && actors[k] != player && actors[k].parent != player) {
                                        damageSprite(actors[k], 10000000);
                                    }
                                }
                            }
                            break opcodeSwitch;
                        case 0x1b:
                            statsDirty = true;
                            break opcodeSwitch;
                        case 0x1c:
                            fatigueDirty = true;
                            break opcodeSwitch;
                        case 0x1d: { // release pending actors, then restore this script's read position
                            // The read position is saved before the damage calls and restored
                            // after them, so the rest of this command is read from this script
                            // even if those calls move the shared reader.
                            int resumePos = getReadPos();
                            if (hasPendingA) {
                                hasPendingA = false;
                                // The same 10000000 damage is used for every forced removal in
                                // this method.
                                damageSprite(pendingActorA, 10000000);
                                pendingActorA = null;
                            }
                            if (hasPendingB) {
                                hasPendingB = false;
                                damageSprite(pendingActorB, 10000000);
                                pendingActorB = null;
                            }
                            setReadBuffer(scriptCache[scriptId], resumePos);
                            break;
                        }
                        case 0x1e:
                            if (gameFlags[16] > scoreTable[2]) {
                                setState(9);
                                break opcodeSwitch;
                            }
                            setState(6);
                            showMenu(4);
                            break opcodeSwitch;
                        case 0x1f: {
                            savedLevel = value;
                            saveData();
                            break opcodeSwitch;
                        }
                        case 0x20:
                            layerOneSpeed = 0;
                            layerTwoSpeed = 0;
                            break opcodeSwitch;
                        default:
                            break opcodeSwitch;
                    }

                    // only fields 0x18 and 0x1d reach this point
                    if (field == 0x18 && hasPendingA) {
                        // Attribute 3 is set to 1 when flag 0x20 is clear and to 0 when it is set.
                        pendingActorA.setAttribute(3, (pendingActorA.flags & ATTR_SHOWN) == 0 ? 1 : 0);
                    }
                    if (field == 0x18 && hasPendingB) {
                        pendingActorB.setAttribute(3, (pendingActorB.flags & ATTR_SHOWN) == 0 ? 1 : 0);
                    }
                    // For both fields the value is also compared with gameFlags[13]. A change sets
                    // gameFlags[86] to 10, restarts fatigueCounter and switches the player between
                    // frames 6 and 7, so player must be non-null whenever the value differs.
                    gameFlags[86] = 0;
                    if (value != gameFlags[13]) {
                        gameFlags[86] = 10;
                        fatigueCounter = 0;
                        gameFlags[13] = (value == 1) ? 1 : 0;
                        if (gameFlags[13] == 1) {
                            player.setAnimFrame(6);
                        } else {
                            player.setAnimFrame(7);
                        }
                    }
                    break;
                }
                case 0x52: { // write into the engine's flag array
                    int key = readUnsignedByte();
                    int val  = interpretOps(actor);
                    // key comes from one byte, but gameFlags has 92 entries, so scripts must use keys
                    // 0 to 91.
                    gameFlags[key] = val;
                    break;
                }
                case 0x67: { // read an actor attribute into an engine flag
                    int objSlot = readUnsignedByte();
                    Sprite getTarget = actor;
                    if (objSlot != 255) {
                        byte slot = actor.slots[objSlot];
                        getTarget = (slot == -1) ? null : actors[slot];
                    }
                    int attrId  = readUnsignedByte();
                    int destVar = readUnsignedByte();
                    // Operands are read before the null check, so the reader stays aligned with
                    // the next command even when the slot is empty.
                    if (getTarget == null) { break; }
                    int val = getTarget.getAttribute(attrId);
                    gameFlags[destVar] = val;
                    break;
                }
                case 0x72: { // point a slot at this actor
                    int slotId = readUnsignedByte();
                    if (slotId != 255) {
                        actor.slots[slotId] = actor.id;
                    }
                    break;
                }
                case 0x53: { // write an attribute on a target actor
                    int objSlot = readUnsignedByte();
                    Sprite setTarget = actor;
                    if (objSlot != 255) {
                        byte slot = actor.slots[objSlot];
                        setTarget = (slot == -1) ? null : actors[slot];
                    }
                    int attrId = readUnsignedByte();
                    int attrValue = interpretOps(actor);
                    // As with 0x67, every operand is consumed before an empty slot skips the
                    // write.
                    if (setTarget == null) { break; }
                    setTarget.setAttribute(attrId, attrValue);
                    if (attrId == 0x15 && setTarget == actor) {
                        // Returning skips saving the read position, so the next call starts again
                        // at this same command.
                        return; // stop processing this actor
                    }
                    break;
                }
                case 0x56: { // release (destroy) the actor in a slot
                    int objSlot = readUnsignedByte();
                    Sprite killTarget = (objSlot == 255) ? actor
                            : (actor.slots[objSlot] < 0 ? null : actors[actor.slots[objSlot]]);
                    if (killTarget != null) {
                        releaseActor(killTarget);
                    }
                    if (objSlot != 255) {
                        actor.slots[objSlot] = -1;
                    }
                    // The script's own actor was released, so nothing more runs for it and its
                    // position is not saved.
                    if (actor == killTarget) { return; }
                    break;
                }
                case 0x5A: { // spawn an actor relative to this one (or at an absolute position)
                    int spawnMode = readUnsignedByte();
                    int spawnType = readUnsignedShort();
                    int storeSlot = readUnsignedByte();
                    boolean pauseInCutscene = readUnsignedByte() == 1;
                    int gridRow = readUnsignedByte();
                    // Slot 254 spawns at absolute coordinates with no owner and stores nothing.
                    // 255 stores nothing either. Any other value records the new actor's id in
                    // that slot.
                    boolean absolute = storeSlot == 254;
                    int offX = interpretOps(actor);
                    int offY = interpretOps(actor);
                    int ignoresFocus = readUnsignedByte();
                    Sprite owner = absolute ? null : actor;
                    // The position after this command's operands is saved and restored around
                    // spawnSprite, so the reader points back into this script whatever the spawn
                    // call reads.
                    int resumePos = getReadPos();
                    Sprite spawned = spawnSprite(null, owner, spawnType, gridRow, spawnMode);
                    setReadBuffer(scriptCache[scriptId], resumePos);
                    if (spawned == null) {
                        if (loadStatus != 1 && actor.activeChain != 2) {
                            actor.waitTicks = 1;
                        }
                        if (loadStatus == 1) {
                            break;
                        }
                        // Returning before the read position is saved leaves chainProgress at this
                        // spawn command, so the spawn is tried again on a later call. Setting
                        // waitTicks to 1 makes the actor wait first, except on chain 2, which ignores
                        // the wait counter. With loadStatus 1 the command is given up and the
                        // script moves on.
                        return;
                    }
                    if (spawned != null) {
                        // The offsets place the sprite's center. For example, actor posX 100, offX
                        // 8 and width 16 give posX 100.
                        spawned.posX = (absolute ? 0 : actor.posX) + offX - (spawned.width >> 1);
                        spawned.posY = (absolute ? 0 : actor.posY) + offY - (spawned.height >> 1);
                        spawned.startX = spawned.targetX = (short) spawned.posX;
                        spawned.startY = spawned.targetY = (short) spawned.posY;
                        spawned.moveTicks = 0;
                        spawned.waitTicks = 0;
                        spawned.flags = (short) (pauseInCutscene ? spawned.flags | 0x40 : spawned.flags & ~0x40);
                        if (ignoresFocus == 1) {
                            spawned.flags |= 0x80;
                        }
                    }
                    spawned.containerId = -1;
                    if (storeSlot != 255 && storeSlot != 254) {
                        // The actor previously held in the slot loses its containerId, so only the
                        // current occupant points back at this owner.
                        if (actor.slots[storeSlot] != -1) {
                            actors[actor.slots[storeSlot]].containerId = -1;
                        }
                        actor.slots[storeSlot] = spawned.id;
                        spawned.containerId = actor.id;
                    }
                    break;
                }
                case 0x4D: { // configure motion on an actor and its group members
                    int objSlot = readUnsignedByte();
                    Sprite motionTarget = (objSlot == 0xff) ? actor :
                            (actor.slots[objSlot] == -1 ? null : actors[actor.slots[objSlot]]);
                    boolean absolute = readUnsignedByte() == 1;
                    int moveX = interpretOps(actor);
                    int moveY = interpretOps(actor);
                    if (motionTarget == null) {
                        break;
                    }
                    setMoveTarget(actor, motionTarget, moveX, moveY, absolute);
                    if ((motionTarget.flags & 0x2000) != 0) {
                        // With flag 0x2000, the same motion goes to every actor held in the
                        // target's slots.
                        for (int i = 0; i < motionTarget.slots.length; i++) {
                            if (motionTarget.slots[i] != -1) {
                                setMoveTarget(actor, actors[motionTarget.slots[i]], moveX, moveY, absolute);
                            }
                        }
                    }
                    break;
                }
                case 0x49: {
                    splashImage = readUnsignedShort();
                    splashVisible = readUnsignedByte() == 1;
                    splashIndex++;
                    break;
                }
                case 0x4C: { // link two actors
                    int slotA = readUnsignedByte();
                    Sprite actorA = slotA == 255 ? actor : actor.slots[slotA] < 0 ? null : actors[actor.slots[slotA]];
                    int slotB = readUnsignedByte();
                    Sprite actorB = slotB == 255 ? actor : actor.slots[slotB] < 0 ? null : actors[actor.slots[slotB]];
                    byte minDist = (byte) interpretOps(actor);
                    byte maxDist = (byte) interpretOps(actor);
                    if (actorB != null && actorA != null && actorB != actorA) {
                        // Only A's first free entry is used. With all four taken, nothing is
                        // linked.
                        for (int i = 0; i < 4; i++) {
                            if (((actorA.links[i] >> 0) & 255) == 255) {
                                // Each link packs four bytes: bits 0–7 hold the linked-to actor's
                                // id, bits 8–15 the id of an actor linking here, bits 16–23
                                // maxDist and bits 24–31 minDist. A 255 in the low byte marks
                                // a free entry. Example: a free link 0xFFFFFFFF with B id 3,
                                // maxDist 2 and minDist 1 becomes 0xFFFFFF03, then 0xFF02FF03,
                                // then 0x0102FF03.
                                actorA.links[i] = (actorA.links[i] & ~(255 << 0)) | (actorB.id << 0);
                                actorA.links[i] = (actorA.links[i] & ~(255 << 16)) | (maxDist << 16);
                                actorA.links[i] = (actorA.links[i] & 0xffffff) | (minDist << 24);
                                for (int j = 0; j < 4; j++) {
                                    // B records A in its first entry whose second byte is 255. If
                                    // B has no such entry, A's link is still written.
                                    if (((actorB.links[j] >> 8) & 255) == 255) {
                                        actorB.links[j] = (actorB.links[j] & ~(255 << 8)) | (actorA.id << 8);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case 0x6C:
                    readUnsignedShort();
                    // The operand is read and discarded, so the next command starts at the right
                    // byte.
                    break;
                case 0x70: {
                    // The count, its bytes and one expression are consumed without effect, keeping
                    // the reader aligned.
                    int count = readUnsignedByte();
                    for (int i = 0; i < count; i++) {
                        readUnsignedByte();
                    }
                    interpretOps(actor);
                    break;
                }
                case 0x57: { // reset an actor's previous/display position and timers
                    int objSlot = readUnsignedByte();
                    Sprite resetTarget = objSlot == 0xff ? actor : actor.slots[objSlot] < 0 ? null : actors[actor.slots[objSlot]];
                    int timer = interpretOps(actor);
                    if (resetTarget == null) {
                        break;
                    }
                    resetTarget.targetX = (short) resetTarget.posX;
                    resetTarget.targetY = (short) resetTarget.posY;
                    resetTarget.startX = (short) resetTarget.posX;
                    resetTarget.startY = (short) resetTarget.posY;
                    // waitTicks is also the wait counter, so the reset target is held while it stays
                    // positive.
                    resetTarget.waitTicks = resetTarget.moveTicks = (short) timer;
                    break;
                }
                case 0x78: { // point a slot at the player
                    int slotId = readUnsignedByte();
                    if (slotId != 255 && player != null) {
                        actor.slots[slotId] = player.id;
                    }
                    break;
                }
                case 0x44: { // show a text box; 4095 selects the default bounds
                    fillColor = readUnsignedShort();
                    // For a 240 by 320 view the defaults are x 24, y 260, w 192 and h 44.
                    int defaultX = viewWidth * 10 / 100;
                    int defaultY = viewHeight - 40 - 20;
                    int defaultW = viewWidth * 80 / 100;
                    int defaultH = 44;
                    rectX = interpretOps(actor);
                    rectY = interpretOps(actor);
                    rectW = interpretOps(actor);
                    rectH = interpretOps(actor);
                    // A value of 4095 in any operand selects that default. The other operands keep
                    // the script's value.
                    rectX = rectX == 4095 ? defaultX : rectX;
                    rectY = rectY == 4095 ? defaultY : rectY;
                    rectW = rectW == 4095 ? defaultW : rectW;
                    rectH = rectH == 4095 ? defaultH : rectH;
                    openTextBox(true, offsetX + rectX, offsetY + rectY, rectW, rectH, fillColor, fonts[0]);
                    cutsceneActive = true;
                    if (gameFlags[29] == 1) {
                        comboPopup.setAttribute(3, 0);
                    }
                    // Setting waitTicks to 1 ends this run once the box is shown, so the actor waits,
                    // except on chain 2.
                    actor.waitTicks = 1;
                    break;
                }
                default:
                    break;
            }
            if (chainAdvanced) {
                continue;
            }
            // chainProgress is a short, so positions above 32767 wrap.
            actor.chainProgress[actor.activeChain] = (short) getReadPos();

            if (actor.chainProgress[actor.activeChain] < scriptCache[scriptId].length) {
                continue;
            }
            // When a script's bytes are used up, the chain moves on to its next script. The
            // exception is chain 0 with flag 0x800, which repeats the same script.
            if ((actor.flags & 0x800) == 0 || actor.activeChain != 0) {
                actor.chainEntry[actor.activeChain]++;
            }
            actor.chainProgress[actor.activeChain] = 0;
            // Past the thirteenth entry, or at a -1 entry, the actor returns to chain 0 and starts
            // from its first script.
            if (actor.chainEntry[actor.activeChain] >= 13 || actor.chainScripts[actor.activeChain * 13 + actor.chainEntry[actor.activeChain]] == -1) {
                actor.chainEntry[actor.activeChain] = 0;
                actor.activeChain = 0;
            }
            if ((actor.flags & 0x1000) != 0) {
                break;
            }
        }
    }

    public void updatePlayer() {
        if (gameMode == 0 && getSoftKey(1) != 47) {
            if (!skipIntro) {
                setSoftKey(46, 0);
            }
            setSoftKey(47, 1);
        }
        if (player != null) {
            if (gameMode == 1 && getSoftKey(0) != 50 && !skipIntro) {
                setSoftKey(50, 0);
                if (player != null) {
                    setSoftKey(49, 1);
                } else {
                    setSoftKey(-1, 1);
                }
                needsRedraw = true;
            }

            if (gameFlags[17] != 0) {
                statsDirty = true;
            }
            // A pending health change in gameFlags[17] is applied once, then cleared. Only an upper
            // bound of maxHealth is enforced here.
            player.health += gameFlags[17];
            gameFlags[17] = 0;

            if (player.health > maxHealth) {
                player.health = maxHealth;
            }

            // gameFlags[19] and gameFlags[20] hold the player's centre for script use.
            gameFlags[19] = player.posX + player.offX + (player.width >> 1);
            gameFlags[20] = player.posY + player.offY + (player.height >> 1);

            if (gameFlags[10] < gameFlags[24]) {
                gameFlags[10] = gameFlags[24];
            }
            if (gameFlags[10] > gameFlags[25]) {
                gameFlags[10] = gameFlags[25];
            }
            if (gameFlags[12] > gameFlags[26]) {
                gameFlags[12] = gameFlags[26];
            }

            if (gameFlags[15] > 5) {
                gameFlags[15] = 5;
            }
            if (gameFlags[11] > 2) {
                gameFlags[11] = 2;
            }

            // gameFlags[21] decays by 1 per update, or by 2 while gameFlags[13] is set, and can
            // therefore step past 0 to -1.
            if (gameFlags[21] > 0) {
                if (gameFlags[13] == 0) {
                    gameFlags[21]--;
                } else {
                    gameFlags[21] -= 2;
                }
            }
            if (gameFlags[13] == 1) {
                fatigueCounter++;
                // Every fifth update in that state drains 2 from gameFlags[18], but not outside
                // normal play, while fire is held, or during a cutscene. The counter restarts
                // either way.
                if (fatigueCounter == 5) {
                    if (gameMode == 1 && !fireHeld && !cutsceneActive) {
                        fatigueCounter = 0;
                        gameFlags[18] -= 2;
                        fatigueDirty = true;

                        if (gameFlags[18] < 0) {
                            gameFlags[18] = 0;
                        }
                    } else {
                        fatigueCounter = 0;
                    }
                }
            }

            if (gameFlags[18] > 100) {
                gameFlags[18] = 100;
            }

            if (gameFlags[32] == 1) {
                gameFlags[32] = 0;
                powerUpCycles = defaultCharge;
                powerUpTicks = fps;

                player.setSprite(6);
                player.setAnimFrame(player.frameNo);

                if (hasPendingA) {
                    pendingActorA.setSprite(13);
                    pendingActorA.setAnimFrame(pendingActorA.frameNo);
                }
            }
            if (gameFlags[33] == 1 && gameFlags[13] == 0) {
                if (hasPendingA) {
                    gameFlags[33] = 0;
                } else {
                    // If the spawn fails, gameFlags[33] stays set so the spawn is retried on the next
                    // update.
                    pendingActorA = spawnSprite(null, player, 62, 4, 0);
                    if (pendingActorA != null) {
                        gameFlags[33] = 0;

                        if (powerUpCycles == 0 && powerUpTicks == 0) {
                            pendingActorA.setSprite(pendingSpriteA);
                        } else {
                            pendingActorA.setSprite(13);
                        }

                        pendingActorA.setAnimFrame(player.frameNo);
                        hasPendingA = true;
                    }
                }
            }
            if (gameFlags[34] == 1 && gameFlags[13] == 1) {
                if (hasPendingB) {
                    gameFlags[34] = 0;
                } else {
                    pendingActorB = spawnSprite(null, player, 64, 3, 0);
                    if (pendingActorB != null) {
                        gameFlags[34] = 0;

                        pendingActorB.setAnimFrame(0);
                        hasPendingB = true;
                    }
                }
            }
        }
    }

    public static void clearSlots() {
        // -1 marks a free slot in all three group tables.
        for (int i = 0; i < 36; ++i) {
            friendlyActors[i] = -1;
            hostileActors[i] = -1;
            bulletSlots[i] = -1;
        }
    }

    private static void addScore(int amount) {
        // The x5 multiplier applies only when gameFlags[36] is 1.
        if (gameFlags[36] == 1) {
            amount *= 5;
        }

        // When the combo timer has run out, the previous chain is paid out before this hit starts
        // a new one.
        if (comboTimer <= 0) {
            flushCombo();
        }

        ++comboHits;
        // Each hit resets the combo window to 10.
        comboTimer = 10;
        comboPoints += amount;
        gameFlags[16] += amount;

        statsDirty = true;
    }

    public static void flushCombo() {
        if (!cutsceneActive && gameFlags[30] == 0) {
            // A chain pays a bonus only above 5 hits. For example, 6 hits totalling 60 points add
            // 60*6 = 360.
            if (comboHits > 5) {
                int points = comboPoints * comboHits;
                gameFlags[16] += points;
                statsDirty = true;

                // gameFlags[29] allows only one combo popup at a time, and it is set only if the
                // popup sprite was actually spawned.
                if (gameFlags[29] == 0) {
                    TextCanvas.setTempNumber(3, comboHits);
                    TextCanvas.setTempNumber(4, points);
                    gameFlags[22] = numFont.measureWidth(TextCanvas.getTemp(3));
                    comboPopup = spawnSprite(null, null, 26, 7, 0);
                    if (comboPopup != null) {
                        comboPopup.posX = 0;
                        comboPopup.posY = 0;
                        // The previous and display positions are set equal to the new position so
                        // the popup does not slide in from a stale spot.
                        comboPopup.startX = comboPopup.targetX = (short) comboPopup.posX;
                        comboPopup.startY = comboPopup.targetY = (short) comboPopup.posY;
                        comboPopup.moveTicks = 0;
                        comboPopup.waitTicks = 0;
                    }
                    if (comboPopup != null) {
                        gameFlags[29] = 1;
                    }
                }
            }

            // The chain is reset only when the bonus was evaluated. During a cutscene, or while
            // gameFlags[30] is set, the chain carries over.
            comboHits = 0;
            comboPoints = 0;
            return;
        }
    }

    // Fast approximation of sqrt(x*x + y*y) in fixed point (181/256 ~ 1/sqrt(2), 266/256 ~ 1.04).
    public static int approxMagnitude(int x, int y) {
        int scaleA = 181;
        int scaleB = 266;

        int absX = x > 0 ? x : -x;
        int absY = y > 0 ? y : -y;
        int maxAbs = absX > absY ? absX : absY;
        int approx = (scaleA * (absX + absY)) >> 8;

        return (scaleB * (maxAbs > approx ? maxAbs : approx)) >> 8;
    }

    // Evaluates a postfix expression read from the current script buffer and returns its value.
    public static int interpretOps(Sprite e) {
        // Each token is two bytes, big-endian, and the count byte allows at most 255 of them. The
        // operand stack lives in operandStack, so an expression may never hold more than 20 values
        // at once.
        int count = readUnsignedByte();

        int top = 0;
        for (int i = 0; i < count; i++) {
            int op = ((readBuffer[byteCursor++] & 0xFF) << 8) | (readBuffer[byteCursor++] & 0xFF);

            // Arithmetic pops the right operand first, then the left. An unknown operator still
            // consumes both operands and pushes 0.
            if ((op & opTypeMask) == opTypeArith) {
                int rhs = operandStack[--top];
                int lhs = operandStack[--top];
                int result = 0;

                switch (op & 0xff) {
                    case 37: // '%'
                        // Modulo or division by zero yields 0 instead of throwing, so a script
                        // expression can never abort the frame.
                        result = (rhs == 0) ? 0 : lhs % rhs;
                        break;
                    case 42: // '*'
                        result = lhs * rhs;
                        break;
                    case 43: // '+'
                        result = lhs + rhs;
                        break;
                    case 45: // '-'
                        result = lhs - rhs;
                        break;
                    case 47: // '/'
                        result = (rhs == 0) ? 0 : lhs / rhs;
                        break;
                    default:
                        break;
                }

                operandStack[top++] = result;
            } else if ((op & opTypeMask) == opTypeVar) {
                int sub = op & 0xff;

                if (sub == 0) {
                    // Masking to the low 15 bits keeps the random operand in 0..32767, so it is
                    // never negative.
                    operandStack[top++] = random.nextInt() & 0x7fff;
                } else if (sub == 1) {
                    operandStack[top++] = e.paramA;
                } else if (sub == 2) {
                    operandStack[top++] = e.paramB;
                } else if (sub == 3) {
                    operandStack[top++] = e.paramC;
                } else if (sub == 16) {
                    // Positions are pushed relative to the view origin, so scripts see screen
                    // coordinates rather than world coordinates.
                    operandStack[top++] = e.posX - offsetX;
                } else if (sub == 32) {
                    operandStack[top++] = e.posY - offsetY;
                } else if (sub == 64) {
                    operandStack[top++] = e.width;
                } else if (sub == 128) {
                    operandStack[top++] = e.height;
                } else {
                    operandStack[top++] = 0;
                }
            } else if ((op & opTypeMask) == opTypeFlag) {
                // The low 12 bits index gameFlags, which has only 92 entries, so a script must keep
                // flag numbers below 92.
                operandStack[top++] = gameFlags[op & 0xfff];
            } else if ((op & opTypeMask) == opTypeConst) {
                operandStack[top++] = op & 0xfff;
            } else {
                // 13-bit signed literal
                operandStack[top++] = ((op & 0x1000) != 0) ? (op | 0xfffff000) : op;
            }
        }

        // The result is the bottom stack slot, which a well-formed expression leaves holding its
        // single final value.
        return operandStack[0];
    }

    private static void drawLetterbox(Graphics g) {
        // Bars are drawn only outside normal play. The side bars are shortened by two top heights
        // so they do not overlap the top and bottom bars.
        if (gameMode != 1 && letterboxTop > 0) {
            g.setColor(0);
            g.setClip(offsetX, offsetY, viewWidth, viewHeight);

            g.fillRect(offsetX, offsetY, viewWidth, letterboxTop);

            g.fillRect(offsetX, offsetY + letterboxTop, letterboxSide, viewHeight - (letterboxTop << 1));

            g.fillRect((offsetX + viewWidth) - letterboxSide, offsetY + letterboxTop, letterboxSide, viewHeight - (letterboxTop << 1));

            g.fillRect(offsetX, (offsetY + viewHeight) - letterboxTop, viewWidth, letterboxTop);
        }
    }

    private static void updateTransition() {
        int panelW = gameFlags[48];
        int panelH = gameFlags[47];

        // A negative panel width means full width, which centres to a side bar of 0.
        if (panelW > playWidth) {
            panelW = playWidth;
        } else if (panelW < 0) {
            panelW = viewWidth;
        }

        switch (gameMode) {
            case 2: {
                // The bars move 8 pixels per update toward a centred panel and stop exactly on
                // target. For example, a 240-wide view with a 160-wide panel targets side bars of
                // 40.
                letterboxSideTarget = (viewWidth - panelW) >> 1;
                letterboxTopTarget = (viewHeight - panelH) >> 1;

                // gameFlags[49] set to 1 skips the animation and snaps the bars to the target.
                if (gameFlags[49] == 1) {
                    letterboxSide = letterboxSideTarget;
                    letterboxTop = letterboxTopTarget;
                    gameMode = 0;
                    needsRedraw = true;
                    break;
                }

                if (letterboxTopTarget < letterboxTop) {
                    letterboxTop -= 8;
                    if (letterboxTop <= letterboxTopTarget) {
                        letterboxTop = letterboxTopTarget;
                    }
                } else {
                    letterboxTop += 8;
                    if (letterboxTop >= letterboxTopTarget) {
                        letterboxTop = letterboxTopTarget;
                    }
                }
                if (letterboxSideTarget < letterboxSide) {
                    letterboxSide -= 8;
                    if (letterboxSide <= letterboxSideTarget) {
                        letterboxSide = letterboxSideTarget;
                    }
                } else {
                    letterboxSide += 8;
                    if (letterboxSide >= letterboxSideTarget) {
                        letterboxSide = letterboxSideTarget;
                    }
                }
                if (letterboxSide == letterboxSideTarget && letterboxTop == letterboxTopTarget) {
                    gameMode = 0;
                }

                needsRedraw = true;
                break;
            }
            case 3: {
                // Closing shrinks both bars by 8 per update and returns to normal play once both
                // reach 0.
                letterboxSide -= 8;
                letterboxTop -= 8;

                if (gameFlags[49] == 1) {
                    letterboxSide = 0;
                    letterboxTop = 0;
                }

                if (letterboxSide <= 0) {
                    letterboxSide = 0;
                }

                if (letterboxTop <= 0) {
                    letterboxTop = 0;
                }

                if (letterboxSide <= 0 && letterboxTop <= 0) {
                    gameMode = 1;
                }

                needsRedraw = true;
                break;
            }
            default:
                break;
        }
    }

    public static void releaseActor(Sprite e) {
        if (e == null) {
            return;
        }
        // Bit 0x10 marks an actor as in use. It is cleared before any recursive release, so actors
        // that refer to each other stop at this early return instead of looping forever.
        if ((e.flags & ATTR_ACTIVE) == 0) {
            return;
        }

        if (e.containerId != -1) {
            Sprite container = actors[e.containerId];
            for (int i = 0; i < container.slots.length; i++) {
                if (container.slots[i] == e.id) {
                    container.slots[i] = -1;
                }
            }
            e.containerId = -1;
        }

        e.flags &= ~ATTR_ACTIVE;
        // Freed ids go into an 80-entry ring, and the head wraps to 0 after slot 79.
        actorPoolIndex[actorPoolHead++] = e.id;
        if (actorPoolHead >= 80) {
            actorPoolHead = 0;
        }

        e.waitTicks = 0;

        // The player never gives up a group slot. Otherwise the slot table is chosen by flag 8 and
        // by whether the parent is the player.
        if (e != player && (e.flags & 0x200) != 0) {
            byte[] slotTable;
            if ((e.flags & 8) != 0) {
                if (e.parent != player) {
                    slotTable = hostileActors;
                } else {
                    slotTable = friendlyActors;
                }
            } else {
                slotTable = bulletSlots;
            }

            if (e.groupId != -1) {
                slotTable[e.groupId] = -1;
                e.groupId = -1;
            }
        }

        if (e.trailSlot != -1) {
            EffectManager.entities[e.trailSlot] = null;
            e.trailSlot = -1;
        }
        if (e.particleGroup != -1) {
            EffectManager.groupTargets[e.particleGroup] = null;
            EffectManager.active[e.particleGroup] = false;
            e.particleGroup = -1;
        }

        if (layerOneActors != null) {
            for (int i = 0; i < layerOneActors.length; i++) {
                // Only the first matching column entry is cleared, because an actor occupies at
                // most one position there.
                if (layerOneActors[i] != -1 && e == actors[layerOneActors[i]]) {
                    layerOneActors[i] = -1;
                    break;
                }
            }
        }

        if (layerTwoActors != null) {
            for (int i = 0; i < layerTwoActors.length; i++) {
                if (layerTwoActors[i] != -1 && e == actors[layerTwoActors[i]]) {
                    layerTwoActors[i] = -1;
                    break;
                }
            }
        }

        // Children are released recursively, except the player and a self-reference. Every slot is
        // reset to -1 either way.
        for (int i = 0; i < e.slots.length; i++) {
            if (e.slots[i] != -1) {
                if (player == null || e.slots[i] != player.id) {
                    if (e.id != e.slots[i]) {
                        releaseActor(actors[e.slots[i]]);
                    }
                }

                e.slots[i] = -1;
            }
        }

        if (e.gridRow >= 0 && e.gridCell >= 0) {
            // actorGrid has 12 rows of 80, indexed by row * 80 + cell. For example, row 2,
            // cell 5 maps to entry 165.
            actorGrid[WORLD_WIDTH * e.gridRow + e.gridCell] = -1;
        }

        e.gridRow = -1;
        e.gridCell = -1;
        for (int i = 0; i < 4; i++) {
            // Each link packs actor indices into its low byte and second byte, and 0xFF in a byte
            // means no link.
            e.links[i] = (e.links[i] & 0xFFFFFF00) | 0x00FF;
        }

        for (int i = 0; i < 4; i++) {
            if (((e.links[i] >> 8) & 0xFF) != 0xFF) {
                Sprite other = actors[(byte) ((e.links[i] >> 8) & 0xFF)];

                for (int j = 0; j < 4; j++) {
                    byte tag = (byte) ((e.links[i] >> 8) & 0xFF);
                    // This side of the link is cleared before the partner is released, so the
                    // partner's own release cannot follow it back here.
                    e.links[i] = (e.links[i] & 0xFFFF00FF) | 0xFF00;

                    boolean clearLink = false;
                    if (((other.links[j] >> 0) & 0xFF) != 0xFF) {
                        if (actors[(byte) ((other.links[j] >> 0) & 0xFF)].id == tag) {
                            other.links[j] = (other.links[j] & 0xFFFFFF00) | 0x00FF;
                            clearLink = true;
                        }
                    } else {
                        clearLink = true;
                    }
                    if (clearLink) {
                        releaseActor(other);
                    }
                }
            }
        }

        e.moveTicks = 0;
    }

    public static void drawSoftKey(Graphics g, boolean isB, int op) {
        g.setClip(0, 0, canvasWidth, canvasHeight);

        int imgIndex;
        switch (op) {
            case 0x2d:
            case 0x33:
            case 53:
                imgIndex = 0x14d;
                break;
            case 0x2e:
            case 0x3d:
                imgIndex = 0x150;
                break;
            case 0x2f:
                imgIndex = 0x14e;
                break;
            case 0x30:
                imgIndex = 0x14c;
                break;
            case 0x31:
                imgIndex = 0x14f;
                break;
            case 0x32:
            case 0x34:
                imgIndex = 0x151;
                break;
            // An unknown op draws nothing. Anchor 20 is TOP|LEFT.
            default:
                return;
        }

        int y;
        int x;

        if (!isB) {
            int frameX = offsetX + viewWidth - imageCache[0x152].getWidth();
            y = offsetY + viewHeight - imageCache[0x152].getHeight();

            g.drawImage(imageCache[0x153], frameX, y, 20);

            x = offsetX + viewWidth - imageCache[imgIndex].getWidth();
        } else {
            x = offsetX;

            y = offsetY + viewHeight - imageCache[0x152].getHeight();

            g.drawImage(imageCache[0x152], x, y, 20);
        }

        g.drawImage(imageCache[imgIndex], x, y, 20);
    }

    private static void loadScript(byte[] data, int offset) {
        for (int i = 0; i < commandDone.length; i++) {
            commandDone[i] = false;
        }

        int needsPlayer = 0;
        int pos = offset;
        while (pos < data.length) {
            // Each entry is 3 bytes with the script id in the third. When the high bit is set,
            // its low seven bits form the id's high part and the next byte its low part, as the
            // spawn scripts read it, and pos moves one extra byte.
            int scriptId = data[pos + 2] & 0xFF;

            // Two-byte script id
            if ((scriptId & 0x80) != 0) {
                scriptId = (((scriptId & 0x7f) << 8) | (data[++pos + 2] & 0xFF));
            }

            // Id 1 ends the list. Id 0 only records that player scripts are needed, and they are
            // loaded after the loop.
            if (scriptId == 1) {
                break;
            }

            if (scriptId == 0) {
                needsPlayer = 1;
            } else {
                if (!commandDone[scriptId]) {
                    preloadScript(scriptId);
                }
            }

            pos += 3;
        }

        if ((needsPlayer != 0 && !commandDone[0]) || player != null) {
            preloadScript(0);
            // This temporary sprite is spawned, given its sprite sets, and released. Its fields
            // are still used afterwards to set up the player animation and the cursor index.
            Sprite e = spawnSprite(null, null, 0, 0, 0);
            e.setSprite(pendingSpriteA);
            e.setSprite(13);
            releaseActor(e);

            // The loop bound is the number of rows, which equals the length of every row.
            // gameFlags[27] selects the row and must stay within 0..2.
            for (int i = 0; i < secondaryShotTypes.length; i++) {
                preloadScript(secondaryShotTypes[gameFlags[27]][i]);
            }

            e.setSprite(playerSprite);
            e.setAnimFrame(0);

            menuSelection = e.id;
        }

        EffectManager.unload("/scripts.bin");
    }

    private void clearActors(byte[] data, int offset) {
        // Every active actor except the player is released before the sprite store is emptied.
        for (int i = 0; i < actors.length; i++) {
            if ((actors[i].flags & ATTR_ACTIVE) != 0) {
                if (actors[i] != player) {
                    releaseActor(actors[i]);
                }
            }
        }

        Sprite.releaseAll();
    }

    private static final void preloadScript(int scriptId) {
        walkScript(scriptId, 0);
    }

    // Walks a script's command stream to preload every script it references (up to depth 4).
    private static final void walkScript(int scriptId, int depth) {
        // keyDown serves as the visited set of script ids. It is marked before the depth check, so
        // a script reached beyond depth 4 is never walked on any later path either.
        if (commandDone[scriptId]) {
            return;
        }
        commandDone[scriptId] = true;
        commandRunning = true;

        if (depth > 4) {
            commandRunning = false;
            return;
        }

        // A repaint is forced every 31 calls so the screen keeps updating during a long preload.
        commandDelay--;
        if (commandDelay < 0) {
            commandDelay = 30;
            instance.repaint();
            instance.serviceRepaints();
        }

        Sprite e = spawnSprite(null, null, scriptId, 0, 0);
        if (e == null) {
            commandRunning = false;
            return;
        }

        for (int i = 0; i < 4; i++) {
            // chainScripts holds 4 rows of 13 script entry ids, and -1 ends a row early.
            for (int j = 0; j < 13 && e.chainScripts[i * 13 + j] != -1; j++) {
                short entryId = e.chainScripts[i * 13 + j];
                int offset = 0;
                do {
                    if (scriptCache[entryId] == null) {
                        scriptCache[entryId] = EffectManager.getEntryBytes("/scripts.bin", entryId);
                    }
                    setReadBuffer(scriptCache[entryId], offset);

                    // Operands are read only to move the cursor past them. Expressions go through
                    // interpretOps for the same reason, since their length is known only by
                    // reading their token count.
                    switch (readUnsignedByte()) {
                        case 68: {
                            readUnsignedShort();
                            interpretOps(e);
                            interpretOps(e);
                            interpretOps(e);
                            interpretOps(e);
                            break;
                        }
                        case 69: {
                            readUnsignedByte();
                            readInt();
                            break;
                        }
                        case 71: {
                            readUnsignedShort();
                            readUnsignedByte();
                            interpretOps(e);
                            interpretOps(e);
                            break;
                        }
                        case 73: {
                            readUnsignedShort();
                            readUnsignedByte();
                            break;
                        }
                        case 76: {
                            readUnsignedByte();
                            readUnsignedByte();
                            interpretOps(e);
                            interpretOps(e);
                            break;
                        }
                        case 77: {
                            readUnsignedByte();
                            readUnsignedByte();
                            interpretOps(e);
                            interpretOps(e);
                            break;
                        }
                        case 82: {
                            readUnsignedByte();
                            interpretOps(e);
                            break;
                        }
                        case 83: {
                            readUnsignedByte();
                            readUnsignedByte();
                            interpretOps(e);
                            break;
                        }
                        case 86:
                        case 114:
                        case 120: {
                            readUnsignedByte();
                            break;
                        }
                        case 87: {
                            readUnsignedByte();
                            interpretOps(e);
                            break;
                        }
                        case 90: {
                            int ind = readUnsignedByte();
                            int targetId = readUnsignedShort();
                            readUnsignedByte();
                            readUnsignedByte();
                            readUnsignedByte();
                            interpretOps(e);
                            interpretOps(e);
                            readUnsignedByte();
                            // Recursion replaces the shared read buffer, so the cursor is saved
                            // here and restored after the call. Without this, the walk would
                            // continue inside the wrong entry.
                            int pos = getReadPos();
                            // Only an indicator of 0 makes this command's target part of the
                            // preload.
                            if (ind == 0 && !commandDone[targetId]) {
                                walkScript(targetId, depth + 1);
                            }
                            setReadBuffer(scriptCache[entryId], pos);
                            break;
                        }
                        case 103: {
                            readUnsignedByte();
                            readUnsignedByte();
                            readUnsignedByte();
                            break;
                        }
                        case 108: {
                            int targetId = readUnsignedShort();
                            int pos = getReadPos();

                            walkScript(targetId, depth + 1);

                            setReadBuffer(scriptCache[entryId], pos);
                            break;
                        }
                        case 112: {
                            int count = readUnsignedByte();
                            for (int k = 0; k < count; k++) {
                                readUnsignedByte();
                            }
                            interpretOps(e);
                            break;
                        }
                        // This command ends the whole script walk, not just the current entry.
                        case 115:
                            releaseActor(e);
                            commandRunning = false;
                            return;
                        default:
                            break;
                    }
                    offset = getReadPos();
                } while (offset < scriptCache[entryId].length);
            }
        }
        releaseActor(e);
        commandRunning = false;
    }

    public static void setViewport(int x, int y, int w, int h, int mode) {
        // Inputs are in hundredths of a percent of the view, 0..10000. For example, x = 5000 with
        // a 240-pixel view gives offsetX + 120.
        menuX = offsetX + ((x * viewWidth) / 10000);
        menuY = offsetY + ((y * viewHeight) / 10000);
        menuWidth = (w * viewWidth) / 10000;
        menuHeight = (h * viewHeight) / 10000;
        rowPadding = 4;
        loadData();
    }

	public static void showMenu(int menuIndex)
	{

		headerCount = 0;
		pendingDraw = false;
		requestImages(levelTable[0]);
		gameFlags[37] = (savedLevel > 0) ? 1 : 0;
		if (menuIndex == -1)
		{
			// go back to game!
			if (currentLevel == -1)
			{
				setViewport(700, 3500, 8600, 5000, 4);
				titleFontIndex = 1;
				if (soundEnabled && !soundChosen)
				{
					showMenu(16);
				}
				else if (running)
				{
					running = false;
					if (soundEnabled && soundPlayer != null)
					{
						soundPlayer.stop();
						loopedTrack = 6;
						soundPlayer.playLooped(6);
					}
					showMenu(15);
				}
				else if (commandSkipped)
				{
					commandSkipped = false;
					showMenu(commandData[0]);
				}
				else
				{
					showMenu(0);
				}
				setState(STATE_MENU);
			}
			else
			{
				setState(-1);
			}
			return;
		}
		// Read the old menu id before audioTable is rewritten, because commandData is that same
		// array.
		short prevMenuId = -1;
		if (commandData != null)
		{
			prevMenuId = commandData[0];
		}
		if (commandTable[menuIndex] == null)
		{
			commandTable[menuIndex] = EffectManager.getEntryShorts(
					"/menu.bin", menuIndex);
		}

		if (menuIndex == 0 || menuIndex == 23)
		{
			loadData();
			if (soundEnabled)
			{
				if (loopedTrack != 6)
				{
					if (soundPlayer != null)
					{
						loopedTrack = 6;
						soundPlayer.playLooped(6);
					}
				}
			}
		}

		System.arraycopy(commandTable[menuIndex], 0, menuBuffer, 0, 8);
		// The item count is rebuilt from zero below. The loop bound reads the raw count from
		// commandTable instead.
		menuBuffer[7] = 0;
		int srcPos = 8, dstPos = 8;

		for (int row = 0; row < commandTable[menuIndex][7]; row++)
		{
			int entry = 8 + row * 7;
			short flag = commandTable[menuIndex][entry + 5];

			// Items whose flag does not hold the wanted value are skipped
			if (flag != -1 && gameFlags[flag] != commandTable[menuIndex][entry + 6])
			{
				srcPos += 7;
			}
			else
			{
				// Only copy the first 5 shorts of each 7-short item
				System.arraycopy(commandTable[menuIndex], srcPos, menuBuffer,
						dstPos, 5);

				// Rows whose fifth short is non-zero are fixed header rows. They stay on screen
				// and the list scrolls beneath them.
				headerCount += commandTable[menuIndex][entry + 4] != 0 ? 1 : 0;
				dstPos += 5;
				srcPos += 7;
				menuBuffer[7]++;
			}
		}
		commandData = menuBuffer;
		// Cursor and scroll reset only when a different menu opens. Values left by popState are
		// used once and then cleared; otherwise the cursor takes the header default and the scroll
		// starts at headerCount.
		if (commandData[0] != prevMenuId)
		{

			commandIndex = (restoredCursor != -1 ? restoredCursor : commandData[5]);
			menuScroll = (restoredScroll != -1 ? restoredScroll : headerCount);
			restoredCursor = -1;
			restoredScroll = -1;
		}

		// Rows of kind 1 cannot be selected. This loop needs at least one row of another kind or
		// it never stops.
		while (commandData[8 + commandIndex * 5 + 0] == 1)
		{
			moveCursor(2);
		}

		needsRedraw = true;
		clearPending = true;

		// Visible row count is the list height minus the title bar and both scroll arrows, divided
		// by the row height. For example, menuHeight 200, padding 2, title line 14, arrows 8 and 8, row
		// 12 + 2 gives (200 - 4 - 14 - 16) / 14 = 11 rows.
		int lineH = fonts[titleFontIndex].lineHeight + (rowPadding << 1);
		int listHeight = menuHeight - (padding << 1)
				- (commandData[2] == -1 ? 0 : 1) * lineH;
		boxLines = (listHeight - imageCache[1].getHeight() - imageCache[2].getHeight())
				/ (fonts[itemFontIndex].lineHeight + rowPadding);
		if (commandData[1] == 2)
		{
			for (int idx = 0; idx < commandData[7] - 1; idx++)
			{
				TextCanvas.imageIds[idx] = commandData[8 + 5 * (idx + 1) + 1];
			}
		}
		// When the menu's image set is not loaded yet, it is requested and drawing is deferred
		// through pendingDraw.
		if (commandData[6] != -1 && !imagesLoaded(levelTable[commandData[6]]))
		{
			pendingDraw = true;
			requestImages(levelTable[commandData[6]]);
			if (commandData[1] == 2)
			{
			}
		}
		else if (commandData[1] == 2)
		{
			showTextBox(menuX, menuY + lineH, menuWidth, listHeight,
					commandData[9], fonts[itemFontIndex]);
		}
		KeyCanvas.setSoftKey(commandData[3], 0);
		KeyCanvas.setSoftKey(commandData[4], 1);
	}

	public static void handleInput()
	{
		// An open confirm prompt swallows this frame's input whatever key was pressed.
		if (confirmOpen)
		{
			if (gameState == STATE_PLAYING && levelHeader[7] == 0
					&& KeyCanvas.getSoftKey(1) == 49)
			{
				historyTop = -1;
				showMenu(19);
			}
			if (soundEnabled && soundPlayer != null)
			{
				soundPlayer.stop();
			}
			confirmOpen = false;
			return;
		}
		if (commandData == null)
		{
			return;
		}
		// After a selection the row flashes for blinkTimer frames and input is ignored. The action
		// runs when the count reaches zero.
		if (blinkTimer > 0)
		{
			blinkTimer--;
			needsRedraw = true;
			if (blinkTimer == 0)
			{
				executeAction();
			}
			return;
		}

		if (commandData[1] == 2)
		{
			if (onLastPage == 1 && KeyCanvas.isPressed(131088) != 0)
			{
				executeAction();
			}
			if (KeyCanvas.isPressed(1) != 0)
			{
				turnPage(1);
			}
			else if (KeyCanvas.isPressed(2) != 0)
			{
				turnPage(0);
			}
		}
		else if (commandData[1] == 0)
		{
			if (KeyCanvas.isPressed(-1) != 0)
			{
				int cmdBase = 8 + commandIndex * 5;
				if (commandData[cmdBase + 2] != -1)
				{
					blinkTimer = blinkDelay;
				}
			}
		}
		else
		{
			int cmdBase = 8 + commandIndex * 5;
			// Handle text-entry box
			if (commandData[cmdBase + 0] == 2)
			{
				handleTextInput(inputBuffers[commandData[cmdBase + 1]]);
				if (KeyCanvas.isPressed(1048576) != 0)
				{
					moveCursor(1);
				}
				else if (KeyCanvas.isPressed(2097152) != 0)
				{
					moveCursor(2);
				}
			}
			else if (KeyCanvas.isPressed(1) != 0)
			{
				moveCursor(1);
			}
			else if (KeyCanvas.isPressed(2) != 0)
			{
				moveCursor(2);
			}
			else if (KeyCanvas.isPressed(4) != 0)
			{
				moveCursor(4);
			}
			else if (KeyCanvas.isPressed(8) != 0)
			{
				moveCursor(8);
			}
		}

		// if a menu option is selected
		if (KeyCanvas.isPressed(131088) != 0
				&& (commandData[8 + commandIndex * 5 + 0] != 2 || KeyCanvas
						.isPressed(4096) == 0))
		{
			int cmdBase = 8 + commandIndex * 5;
			if (commandData[cmdBase + 2] != -1)
			{
				// The high score table (type 4) acts on the next frame with no flashing.
				if (commandData[1] == 4)
				{
					blinkTimer = 1;
				}
				else
				{
					blinkTimer = blinkDelay;
				}
			}
		}
		if (KeyCanvas.isPressed(262144) != 0
				&& KeyCanvas.getSoftKey(1) != -1)
		{
			// Soft key 1 acts by its value: 53 deletes the last typed character, and 52 opens menu
			// 13 with a way back. Otherwise it goes back through the history, then to menu 11 on
			// the title screen, and resumes play in a level.
			if (KeyCanvas.getSoftKey(1) == 53)
			{
				int cmdBase = 8 + commandIndex * 5;
				StringBuffer buffer = inputBuffers[commandData[cmdBase + 1]];
				if (buffer.length() >= 1)
				{
					buffer.setLength(buffer.length() - 1);
				}
				lastCharIndex = -1;
				needsRedraw = true;
			}
			else if (KeyCanvas.getSoftKey(1) == 52)
			{
				pushState(commandData[0]);
				showMenu(13);
			}
			else if (historyTop >= 0)
			{
				showMenu(popState());
			}
			else if (currentLevel == -1)
			{
				pushState(commandData[0]);
				showMenu(11);
			}
			else
			{
				// resume
				gamePaused = false;
				skipLayerUpdate = true;
				if (cutsceneActive)
				{
					showTextBox(rectX, rectY, rectW, rectH, fillColor,
							fonts[0]);
				}
				if (soundEnabled && soundPlayer != null)
				{
					soundPlayer.playLooped(loopedTrack);
				}
				setState(STATE_PLAYING);
			}
		}
	}

	private static void moveCursor(int dir)
	{
		// commandIndex indexes items and menuScroll is the first scrolled item shown. After the header
		// rows, visible - headerCount scrolled rows fit on screen. Directions 4 and 8 change
		// nothing but force a redraw.
		short count = commandData[7];
		int visible = (count < boxLines ? count : boxLines);
		int cmdBase;
		switch (dir)
		{
			case 1 :
				do
				{
					commandIndex--;
					if (commandIndex < headerCount)
					{
						commandIndex = count - 1;
						if (commandIndex >= visible)
						{
							// Wrapping to the bottom scrolls so the last item fills the last slot.
							// With count 10, visible 5 and one header row, cursor 9 gives
							// menuScroll 9 - 4 + 1 = 6, so rows 6 to 9 show below the header.
							menuScroll = commandIndex - (visible - 1) + headerCount;
						}
					}
					else if (commandIndex < menuScroll)
					{
						menuScroll--;
					}
					cmdBase = 8 + commandIndex * 5;
				}
				while (commandData[cmdBase + 0] == 1 || commandIndex < headerCount);
				break;
			case 2 :
				do
				{
					commandIndex++;
					if (commandIndex >= count)
					{
						// Wrapping to the top lands on the first row after the header rows, with
						// scrolling reset.
						commandIndex = headerCount;
						menuScroll = commandIndex;
					}
					if (commandIndex >= menuScroll + visible - headerCount)
					{
						menuScroll++;
					}
					cmdBase = 8 + commandIndex * 5;
				}
				while (commandData[cmdBase + 0] == 1 || commandIndex < headerCount);
				break;
		}
		clearPending = true;
		needsRedraw = true;
	}

	private static void pushState(int id)
	{
		// The history holds 8 entries and historyTop is the top index, with -1 meaning empty. Each
		// entry stores the current menu id, cursor and scroll; the id argument is not used.
		historyTop++;
		historyMenu[historyTop] = commandData[0];
		historyCursor[historyTop] = commandIndex;
		historyScroll[historyTop] = menuScroll;
	}

	private static int popState()
	{
		// An empty history returns -1. showMenu(-1) then takes the leave-the-menu branch, so
		// "back" from a root menu returns to play.
		int id = -1;
		if (historyTop >= 0)
		{
			id = historyMenu[historyTop];
			restoredCursor = historyCursor[historyTop];
			restoredScroll = historyScroll[historyTop];
			historyTop--;
		}
		return id;
	}

	private static void executeAction()
	{
		int cmdBase = 8 + commandIndex * 5;
		short id = commandData[cmdBase + 2];
		short arg = commandData[cmdBase + 3];

		switch (id)
		{
			case 1 :
				pushState(commandData[0]);
				showMenu(arg);
				return;
			case 2 :
				showMenu(arg);
				return;
			case 3 :
				if (historyTop >= 0)
				{
					showMenu(popState());
				}
				return;
			case 4 :
				gamePaused = false;
				skipLayerUpdate = true;
				if (cutsceneActive)
				{
					showTextBox(rectX, rectY, rectW, rectH, fillColor,
							fonts[0]);
				}
				if (soundEnabled && soundPlayer != null)
				{
					soundPlayer.setEnabled(gameFlags[43] == 1);
					soundPlayer.playLooped(loopedTrack);
				}
				historyTop = -1;
				commandData = null;
				setState(STATE_PLAYING);
				break;
			case 5 :
				System.out.println("1");
				exitGame();
				return;
			case 6 :
			{
				int result;
				if (arg == 0)
				{
					result = KeyCanvas.openUrl(getMoreUrl);
				}
				else
				{
					result = KeyCanvas.openUrl(buyFullUrl);
				}
				if (result == 2)
				{
					pushState(commandData[0]);
					showMenu(11);
				}
				else
				{
					showMenu(popState());
				}
				return;
			}
			case 7 :
				break;
			case 15 :
				gamePaused = false;
				skipLayerUpdate = true;
				setDifficulty(arg);
				resetProgress();
				pushState(commandData[0]);
				if (gameFlags[41] == 1)
				{
					showMenu(20);
					break;
				}
				// Without gameFlags[41] set, a new game continues as case 9 starting with arg 0.
				arg = 0;
				// fall through
			case 9 :
				gameFlags[31] = 1;
				releaseImages(levelTable[1]);
				gameFlags[36] = arg;
				currentLevel = 0;
				historyTop = -1;
				commandData = null;
				if (soundEnabled && soundPlayer != null)
				{
					loopedTrack = -1;
					soundPlayer.stop();
				}
				setState(-1);
				break;
			case 10 :
			case 13 :
			{
				if (arg == 0)
				{
					// turn music off
					if (soundEnabled && soundPlayer != null)
					{
						soundPlayer.stop();
						soundPlayer.setEnabled(false);
					}
					gameFlags[43] = 0;
				}
				else if (arg == 1)
				{
					// turn music on
					gameFlags[43] = 1;
					if (soundEnabled && soundPlayer != null)
					{
						soundPlayer.stop();
						soundPlayer.setEnabled(true);
						if (commandData[0] == 0)
						{
							loopedTrack = 6;
							soundPlayer.playLooped(6);
						}
						else if (commandData[0] == 19)
						{
							soundPlayer.playOnce(7);
						}
					}
				}

				soundChosen = true;
				saveData();

				// Action 10 leaves the menu. Action 13 redraws the current menu so the new sound
				// setting shows.
				if (id == 10)
				{
					showMenu(-1);
					break;
				}
				showMenu(commandData[0]);
				break;
			}
			case 11 :
				textWaiting = true;
				showMenu(popState());
				return;
			case 12 :
				gamePaused = false;
				skipLayerUpdate = true;
				historyTop = -1;
				currentLevel = -1;
				releaseImagesExcept(levelTable[0]);
				objectCache = null;
				scriptCache = null;
				setState(STATE_MENU);
				showMenu(0);
				break;
			case 14 :
			{
				// An empty name is filled with "AAA" and the player stays on the entry row instead
				// of saving.
				if (inputBuffers[commandData[cmdBase + 1]].length() == 0)
				{
					for (int k = 0; k < 3; k++)
					{
						inputBuffers[commandData[cmdBase + 1]].append('A');
					}
					break;
				}

				gamePaused = false;
				skipLayerUpdate = true;
				// Entry saved high score, show highscores

				historyTop = -1;
				int slot = insertScore(gameFlags[16]);
				if (slot >= 0)
				{
					highScoreNames[slot].setLength(0);
					highScoreNames[slot].append(inputBuffers[commandData[cmdBase + 1]]
							.toString());
				}
				saveData();
				setState(6);
				showMenu(4);
				break;
			}
			case 18 :
				levelGroup = arg;
				gameFlags[72] = 0;
				gameFlags[73] = 0;
				gameFlags[74] = 0;
				gameFlags[75] = 0;
				gameFlags[76] = 0;
				// Sets one of gameFlags[72..76] for each entry of FrameOffsets.levels[levelGroup], up to
				// five.
				if (FrameOffsets.levels[levelGroup].length > 0)
				{
					gameFlags[72] = 1;
				}
				if (FrameOffsets.levels[levelGroup].length > 1)
				{
					gameFlags[73] = 1;
				}
				if (FrameOffsets.levels[levelGroup].length > 2)
				{
					gameFlags[74] = 1;
				}
				if (FrameOffsets.levels[levelGroup].length > 3)
				{
					gameFlags[75] = 1;
				}
				if (FrameOffsets.levels[levelGroup].length > 4)
				{
					gameFlags[76] = 1;
				}

				pushState(commandData[0]);
				showMenu(2);
				return;
			case 19 :
				gameFlags[31] = 1;
				gamePaused = false;
				skipLayerUpdate = true;
				setDifficulty(0);
				resetProgress();
				releaseImages(levelTable[1]);
				gameFlags[36] = 0;

				currentLevel = FrameOffsets.levels[levelGroup][arg];
				historyTop = -1;
				setState(-1);
				return;
			case 20 :
				resetProgress();
				gameFlags[31] = 1;
				loadData();
				currentLevel = savedLevel;

				setDifficulty(difficultyLevel);
				if (gameFlags[15] < 0)
				{
					resetProgress();
					savedLevel = currentLevel;
				}
				else
				{
					gameFlags[16] = savedScore;
				}

				releaseImages(levelTable[1]);
				historyTop = -1;
				commandData = null;
				if (soundEnabled && soundPlayer != null)
				{
					loopedTrack = -1;
					soundPlayer.stop();
				}
				setState(-1);
				break;
			case 21 :
				commandSkipped = true;
				gameFlags[31] = 0;
				setDifficulty(0);
				resetProgress();
				releaseImages(levelTable[1]);
				gameFlags[36] = 0;
				currentLevel = arg;
				if (soundEnabled && soundPlayer != null)
				{
					soundPlayer.stop();
				}
				setState(-1);
				break;
			case 22 :
			{
				resetHighScores();
				saveData();
				if (historyTop >= 0)
				{
					showMenu(popState());
				}
				break;
			}
			default :
				return;
		}
	}

	public static int insertScore(int score)
	{
		int pos = 3;
		// Scanning from the bottom, the last hit is the highest rank the score beats. Ties do not
		// displace: with {500, 300, 100}, a score of 300 gives slot 2 and the result is {500, 300,
		// 300}.
		for (int k = 2; k >= 0; k--)
		{
			if (score > scoreTable[k])
			{
				pos = k;
			}
		}
		if (pos <= 2)
		{
			// Lower entries shift down one place and the third is dropped. Names are copied by
			// content, because the StringBuffers stay fixed per slot.
			for (int k = 2; k > pos; k--)
			{
				scoreTable[k] = scoreTable[k - 1];

				highScoreNames[k].setLength(0);
				highScoreNames[k].append(highScoreNames[k - 1].toString());
			}
			scoreTable[pos] = score;

			// gameFlags[16] is cleared only when the score made the table.
			gameFlags[16] = 0;
			return pos;
		}
		return -1;
	}

	public static void paintMenu(Graphics graphics)
	{
		if (commandData == null)
		{
			return;
		}

		int textTop = menuY + padding;
		short count = commandData[7];
		int titleH = fonts[titleFontIndex].lineHeight + (rowPadding << 1);
		int lineH = fonts[itemFontIndex].lineHeight + rowPadding;
		int visible = (count < boxLines ? count : boxLines);
		if (commandData[1] == 2)
		{
			visible = boxLines;
		}

		if (needsRedraw)
		{
			if (commandData[1] == 0)
			{
				// Odd and even blinkTimer values alternate the colour, so the selected row flashes
				// during the countdown.
				graphics.setColor((blinkTimer & 1) == 0 ? 0x33CC : 0x99FF);
				graphics.fillRect(offsetX, offsetY + viewHeight
						- (lineH << 1), viewWidth, lineH);
				graphics.setColor(0x99FF);
				graphics.drawRect(offsetX, offsetY + viewHeight
						- (lineH << 1), viewWidth - 1, lineH - 1);
				int strW = fonts[itemFontIndex].getStringWidth(commandData[9]);
				fonts[itemFontIndex].drawText(graphics, offsetX
						+ (viewWidth - strW >> 1),
						offsetY + viewHeight - (lineH << 1) + (rowPadding >> 1),
						commandData[9], 0);
				return;
			}

			int listH = (padding << 1)
					+ (commandData[2] == -1 ? 0 : 1) * titleH + rowPadding
					+ lineH * visible + imageCache[1].getHeight()
					+ imageCache[2].getHeight() + rowPadding;
			graphics.setClip(menuX, menuY, menuWidth, listH);
			if (imageCache[276] != null)
			{
				for (int tx = menuX; tx < menuX + menuWidth; tx += imageCache[276]
						.getWidth())
				{
					for (int ty = menuY; ty < menuY + listH; ty += imageCache[276]
							.getHeight())
					{
						graphics.drawImage(imageCache[276], tx, ty,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				graphics.setColor(0x99FF);
				graphics.fillRect(menuX, menuY, menuWidth - 1, listH - 1);
			}

			// Draw the menu title
			if (commandData[2] != -1)
			{
				// Draw the title of the menu as a bar
				graphics.setColor(0xCC);
				graphics.fillRect(menuX, textTop, menuWidth, titleH);
				int strW = fonts[titleFontIndex].getStringWidth(commandData[2]);
				int titleX = menuX + (menuWidth >> 1) - (strW >> 1);
				fonts[titleFontIndex].drawText(graphics, titleX, textTop + rowPadding,
						commandData[2], 0);
				textTop += titleH;
			}

			int rowY = textTop + (rowPadding >> 1);
			if (commandData[1] == 2)
			{
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.setColor(0x80);
				graphics.fillRect(menuX, menuY + titleH, menuWidth, listH - titleH);
				drawTextBox(graphics);
			}
			else if (commandData[1] == 4)
			{
				// High score table
				for (int scoreIdx = 0; scoreIdx < 3; scoreIdx++)
				{
					int value = scoreTable[scoreIdx];
					boxText.setLength(0);
					boxText.append(scoreIdx + 1);
					int nameX = menuX
							+ fonts[itemFontIndex].measureWidth(boxText) + 8;

					fonts[itemFontIndex].drawBuffer(graphics, menuX + 4,
							rowY + (rowPadding >> 1), boxText, 0);

					fonts[itemFontIndex].drawBuffer(graphics, menuX + nameX - 10,
							rowY + (rowPadding >> 1), highScoreNames[scoreIdx], 0);
					boxText.setLength(0);
					boxText.append(value);
					int valueX = menuX + menuWidth
							- fonts[itemFontIndex].measureWidth(boxText) - 4
							+ 20;
					fonts[itemFontIndex].drawBuffer(graphics, valueX,
							rowY + (rowPadding >> 1), boxText, 0);
					rowY += fonts[itemFontIndex].lineHeight + rowPadding;
				}
			}
			else
			{
				graphics.setColor((blinkTimer & 1) == 0 ? 0x33CC : 0x99FF);
				graphics.fillRect(menuX,
						rowY + (headerCount + commandIndex - menuScroll) * lineH,
						menuWidth, lineH);
				graphics.setColor(0x99FF);
				graphics.drawRect(menuX,
						rowY + (headerCount + commandIndex - menuScroll) * lineH,
						menuWidth, lineH - 1);
				// Draw the arrows on both sides of the selected row
				int arrowL = menuX + (padding << 1);
				// Image 152 holds both arrows side by side. Each side is clipped to half its
				// width. The right arrow is drawn shifted left by half the width so that only its
				// right half shows.
				int arrowY = rowY
						+ (headerCount + commandIndex - menuScroll) * lineH
						+ (lineH - imageCache[152].getHeight() >> 1);

				graphics.setClip(arrowL, arrowY, imageCache[152].getWidth() >> 1,
						imageCache[152].getHeight());
				graphics.drawImage(imageCache[152], arrowL, arrowY,
						Graphics.TOP | Graphics.LEFT);

				int arrowR = menuX + menuWidth
						- (imageCache[152].getWidth() >> 1)
						- (padding << 1);
				graphics.setClip(arrowR, arrowY, imageCache[152].getWidth() >> 1,
						imageCache[152].getHeight());
				graphics.drawImage(imageCache[152],
						arrowR - (imageCache[152].getWidth() >> 1),
						arrowY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(menuX, menuY, menuWidth, menuHeight);

				// Header rows are drawn first, then the scrolled items
				for (int row = headerCount > 0 ? 0 : menuScroll; row < count
						&& row < menuScroll + visible - headerCount; row++)
				{
					int cmdIdx = 8 + row * 5;
					if (commandData[cmdIdx + 0] == 1)
					{
						graphics.setColor(0xCC);
						graphics.fillRect(menuX, rowY, menuWidth, lineH);
					}
					// Draw text entries
					if (commandData[cmdIdx + 0] == 2)
					{
						int bufW = fonts[itemFontIndex]
								.measureWidth(inputBuffers[commandData[cmdIdx + 1]]);
						int textX = menuX + (menuWidth >> 1) - (bufW >> 1);

						fonts[itemFontIndex].drawBuffer(graphics, textX,
								rowY + (rowPadding >> 1),
								inputBuffers[commandData[cmdIdx + 1]], 0);
						if (commandIndex == row)
						{
							graphics.setColor(0xFFFFFF);
							graphics.fillRect(textX + bufW + padding,
									rowY + (rowPadding >> 1), boxInset,
									fonts[itemFontIndex].lineHeight);
						}
					}
					else
					{
						int strW = fonts[itemFontIndex]
								.getStringWidth(commandData[cmdIdx + 1]);
						int textX = menuX + (menuWidth >> 1) - (strW >> 1);
						fonts[itemFontIndex].drawText(graphics, textX,
								rowY + (rowPadding >> 1),
								commandData[cmdIdx + 1], 0);
					}
					rowY += fonts[itemFontIndex].lineHeight + rowPadding;
					if (headerCount > 0 && row == headerCount - 1)
					{
						// After the last header row, the loop jumps to menuScroll so that
						// scrolled-off items are skipped.
						row = menuScroll - 1;
					}
				}
				// Items are hidden above the scrolled view.
				if (menuScroll > headerCount)
				{
					graphics.drawImage(imageCache[2], menuX
							+ (menuWidth - imageCache[2].getWidth() >> 1),
							menuY + listH
							- (imageCache[2].getHeight() << 1)
							- padding - (rowPadding >> 1),
							Graphics.TOP | Graphics.LEFT);
				}

				// Items remain below the last visible row.
				if (count > menuScroll + visible - headerCount)
				{
					graphics.drawImage(imageCache[1], menuX
							+ (menuWidth - imageCache[1].getWidth() >> 1),
							menuY + listH
							- imageCache[1].getHeight() - padding
							- (rowPadding >> 1),
							Graphics.TOP | Graphics.LEFT);
				}
			}

			graphics.setClip(0, 0, canvasWidth, canvasHeight);

			graphics.setColor(0x99FF);
			graphics.drawRect(menuX, menuY, menuWidth - 1, listH - 1);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(menuX + 1, menuY + 1, menuWidth - 3, listH - 3);
			// draw corners
			if (imageCache[341] != null && imageCache[342] != null)
			{
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.drawImage(imageCache[341], menuX, menuY
						- imageCache[341].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(imageCache[342], menuX + menuWidth
						- imageCache[342].getWidth(), menuY + listH,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void paintTitle(Graphics graphics)
	{
		if (needsRedraw)
		{
			Image title = imageCache[46];
			if (title != null)
			{
				// Center the title
				graphics.drawImage(title, offsetX
						+ (viewWidth - title.getWidth() >> 1), offsetY,
						Graphics.TOP | Graphics.LEFT);
				int textY = offsetY + title.getHeight();
				int textW = fonts[titleFontIndex].getStringWidth(18);
				fonts[titleFontIndex].drawText(graphics, offsetX
						+ (viewWidth - textW >> 1), textY, 18, 0);
				// The logo sits one and a half text lines below the subtitle.
				int imageY = textY
						+ (fonts[titleFontIndex].lineHeight + (fonts[titleFontIndex].lineHeight >> 1));
				Image logo = imageCache[0];
				graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
				graphics.drawImage(logo, offsetX
						+ (viewWidth - logo.getWidth() >> 1), imageY,
						Graphics.TOP | Graphics.LEFT);
				if (commandData[1] == 0)
				{
				}
			}
			else
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			}
		}
	}

	/**
	 * Paints one frame back to front: background layer, layer 0 actors, effect groups, splash,
	 * actor layers 1 to 9 with the front layer at 5, HUD, layers 10 and 11, then overlays and
	 * menus.
	 */
	public void renderFrame(Graphics g) {
		if (!loaded) {
			drawLoading(g);
		}

		// Only commandRunning stops the frame here; an unloaded game draws the loading screen and still
		// continues.
		if (commandRunning) {
			drawLoading(g);
			return;
		}

		switch (gameState) {
		case -1:
			return;
		case STATE_MENU:
			paintTitle(g);
			paintMenu(g);
			return;

		}
		
		// After game over the scene is repainted only while needsRedraw is set.
		if (gamePaused == true && needsRedraw==false) {
			return;
		}

		//Fixed grid
		if (!autoRepeat && gameFlags[84] != 0) {
			g.setClip(playLeft, playTop, playWidth, playHeight);
			if (backLayer != null)
				drawLayer(g, backLayer, playLeft, playTop,
						playRight, playBottom, backRow, backCol);
			// drawLayer leaves the clip on the last tile it drew, so the HUD-area clip is restored
			// before anything else.
			g.setClip(playLeft, playTop, playWidth, playHeight);
			if (backLayer == null
					&& EffectManager.active[0] != true) {
				g.setColor(0);
				g.fillRect(playLeft, playTop, playRight, playBottom);
			}
			if (EffectManager.active[0]
					&& EffectManager.getGroupRange(0) == 0)
				EffectManager.drawGroup(0, g);

			// Draw background actor elements
			int idx = rowLastCell[0];
			// Walks all WORLD_WIDTH columns once, downward with wrap-around, stopping at start+1:
			// a start of 5 visits 5..0 then 79..6. A start of 79 gives end 0 and visits 79..0.
			int end = idx + 1;
			end = end >= WORLD_WIDTH ? 0 : end;
			do {
				if (idx < 0)
					idx = WORLD_WIDTH - 1;

				if (actorGrid[idx] != -1) {
					Sprite actor = actors[actorGrid[idx]];
					// An actor is drawn only when both the collidable and visible bits (16 | 32)
					// are set.
					if ((actor.flags & (ATTR_SHOWN | ATTR_ACTIVE)) == (ATTR_SHOWN | ATTR_ACTIVE))
						actor.draw(g);
				}

				if (idx == end)
					break;
				idx--;
			} while (true);
			// Without frontOnTop the front layer goes under every actor; with it, it is drawn
			// between layers 4 and 5 below.
			if (frontLayer != null && !frontOnTop)
				drawLayer(g, frontLayer, playLeft, playTop,
						playRight, playBottom, frontRow, frontCol);
		} else {
			g.setClip(offsetX, offsetY, viewWidth, viewHeight);
			g.setColor(clearColor);
			g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
		}
		
		// With gameFlags[84] clear the frame is just the solid clearColor fill.
		if (gameFlags[84] == 0)
			return;

		// Groups in range 0
		int slot;
		// Starts at 1 because group 0 at range 0 was already drawn under the background actors.
		for (slot = 1; slot < EffectManager.maxGroups; slot++) {
			if (EffectManager.active[slot] == true
					&& EffectManager.getGroupRange(slot) == 0) {
				EffectManager.drawGroup(slot, g);
			}
		}
		if (splashVisible) {
			g.setClip(offsetX, offsetY, viewWidth, viewHeight);

			// Each splash logo shows only for its exact splashImage value and splashIndex pair;
			// any other value draws imageCache[splashImage] centred in the HUD area.
			if (splashImage == 230 && splashIndex == 0) {
				/* splash logos */
				g.setColor(0xffffff);
				g.fillRect(0, 0, defaultWidth, defaultHeight);
				g.drawImage(images[0], (defaultWidth - images[0].getWidth()) / 2, (defaultHeight - images[0]
						.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
			} else if (splashImage == 340 && splashIndex == 1) {
				/* splash logos */
				g.setColor(0xffffff);
				g.fillRect(0, 0, defaultWidth, defaultHeight);
				g.drawImage(images[1], (defaultWidth - images[1].getWidth()) / 2, (defaultHeight - images[1]
						.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
			} else {
				// Release the splash logos once they are no longer shown
				if (images[0] != null && images[1] != null)
					images[0] = images[1] = null;
				g.drawImage(imageCache[splashImage], playLeft + 
						((playWidth - imageCache[splashImage].getWidth()) >> 1), playTop + ((playHeight - imageCache[splashImage].getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
			}
		}

		// Draw entities from background to foreground layer
		g.setClip(playLeft, playTop, playWidth, playHeight);
		// Draw trails
		EffectManager.drawTrails(g);
		g.setClip(playLeft, playTop, playWidth, playHeight);
		// Draw sorted actors in layers 1 to 9
		for (int layer = 1; layer < WORLD_HEIGHT - 2; layer++) {
			// Interleave map frame draw
			if (frontLayer != null && frontOnTop && layer == 5) {
				// Drawn before layer 5's actors, so actors in layers 5 to 9 cover the front layer.
				drawLayer(g, frontLayer, playLeft, playTop, playRight,
						playBottom, frontRow, frontCol);
				g.setClip(playLeft, playTop, playWidth, playHeight);
			}

			for (slot = 0; slot < EffectManager.maxGroups; slot++) {
				if (EffectManager.active[slot] == true
						&& EffectManager.getGroupRange(slot) == layer) {
					EffectManager.drawGroup(slot, g);
				}
			}
			g.setClip(playLeft, playTop, playWidth, playHeight);
			int idx = rowLastCell[layer];
			int end = idx + 1;
			end = end >= WORLD_WIDTH ? 0 : end;
			do {
				if (idx < 0)
					idx = WORLD_WIDTH - 1;
				// Row-major lookup: layer 3, column 7 gives 3 * 80 + 7 = 247.
				int target = (layer * WORLD_WIDTH) + idx;
				if (actorGrid[target] != -1) {
					Sprite actor = actors[actorGrid[target]];
					// When bit 0 of invulnTimer is set, the player and pendingActorA are hidden.
					if (((actor != player && actor != pendingActorA) || ((invulnTimer & 1) != 1))
							&& (actor.flags & (ATTR_SHOWN | ATTR_ACTIVE)) == (ATTR_SHOWN | ATTR_ACTIVE)) {
						if (showPlayerBeam && actor == player && player != null) {
							// Light column below the player
							int px = player.posX
									+ (player.width >> 1);
							g.setClip(playLeft, playTop, playWidth, playHeight);
							g.setColor(0x00b4ff);
							// Three nested columns 13, 9 and 5 pixels wide, all centred on px,
							// starting 8 pixels above the player's bottom edge; their height runs
							// past the bottom and is cut by the clip.
							g.fillRect(px - 6, player.posY + player.height
									- 8, 13, playBottom - player.posY);
							g.setColor(0xb8f2ff);
							g.fillRect(px - 4, player.posY + player.height
									- 8, 9, playBottom - player.posY);
							g.setColor(0x00ffffff);
							g.fillRect(px - 2, player.posY + player.height
									- 8, 5, playBottom - player.posY);
						}
						actor.draw(g);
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
		if (!autoRepeat && !hudHidden)
			drawHud(g);

		// Draw layers 10 and 11 last
		for (int lt = 10; lt < WORLD_HEIGHT; lt++)
			for (int rt = 0; rt < WORLD_WIDTH; rt++) {
				// Layers 10 and 11 are scanned in plain column order, not the wrapped order used
				// for lower layers.
				int target = (lt * WORLD_WIDTH) + rt;
				if (actorGrid[target] != -1) {
					Sprite actor = actors[actorGrid[target]];
					if (((actor != player && actor != pendingActorA) || ((invulnTimer & 1) != 1))
							&& (actor.flags & (ATTR_SHOWN | ATTR_ACTIVE)) == (ATTR_SHOWN | ATTR_ACTIVE))
						actor.draw(g);
				}
			}

		if (gameState == STATE_PLAYING && player != null && actionLock > 0) {
			if (blinkPhase > 0) {
				g.setClip(playLeft, playTop, playWidth, playHeight);
				int textW = bigFont.getStringWidth(16);
				bigFont.drawText(g, playLeft + ((playWidth - textW) >> 1), playTop + ((playHeight - bigFont.lineHeight) >> 1), 16, 0);
			}
		}

		drawLetterbox(g);

		if (cutsceneActive) {
			drawTextBox(g);
		}

		if (gameState == STATE_GAME_OVER) {
			if (blinkPhase > 0) {
				g.setClip(playLeft, playTop, playWidth, playHeight);
				int textW = bigFont.getStringWidth(15);
				// Shift binds looser than minus, so this is (canvasWidth - textW) >> 1: a 240
				// wide canvas and a 100 wide string give 70, centred on the whole canvas.
				bigFont.drawText(g, canvasWidth - textW >> 1, canvasHeight - bigFont.lineHeight >> 1, 15, 0);
			}
		}

		if (gameState == 9 || gameState == 6) {
			paintMenu(g);
		}

		if (gamePaused && gameState == STATE_PLAYING && levelHeader[7] == 0) {
			paintMenu(g);
		}
	}

	// SCROLLABLE GRIDS
	/**
	 * Draws a grid of 32x32 tiles from the current tile strip, clipped to the given area.
	 */
	private void drawLayer(Graphics g, byte[][] grid, int x, int y, int right,
			int bottom, int row, int pixelOffset) {
		Image tileStrip = imageCache[layerIndex];
		int pX = x;
		// Here pixelOffset is a vertical pixel scroll and row the first tile row: y 0 and
		// pixelOffset 10 start the first row at -10.
		int pY = (y - pixelOffset);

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
							if (pX + 32 > right) {
								dw = right - pX;
							}
							// Clip bottom
							if (pY + 32 > bottom) {
								dh = bottom - pY;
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
								g.drawImage(tileStrip, dx - sx, dy - sy,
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
					g.drawImage(imageCache[307], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(imageCache[306], offsetX + imageCache[307].getWidth(), offsetY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(imageCache[308], playRight, offsetY, Graphics.TOP | Graphics.LEFT);
					statsDirty = true;
					fatigueDirty = true;
				}


				int hpBarX = offsetX + imageCache[67].getWidth();
				int hpBarEnd = hpBarX + imageCache[304].getWidth();
				int hpBarY = offsetY + imageCache[307].getHeight();

				
				if (statsDirty) {
					int hp = 0;
					int barColor = 65280;//green
					if (player != null) {
						// Bar width scales health to the bar image width: health 40 of maxHealth 100
						// on an 80 pixel bar gives 32; maxHealth 0 throws.
						hp = (player.health * imageCache[304].getWidth()) / maxHealth;
						if (player.health < maxHealth >> 1)
							barColor = 16776960;//yellow
						if (player.health < maxHealth >> 2)
							barColor = 16711680;//red
					}
					
					g.setColor(13260);
					g.fillRect(hpBarX, hpBarY + imageCache[67].getHeight() - 10, imageCache[304].getWidth(), 10);
					g.setColor(barColor);
					g.fillRect(hpBarX, hpBarY + imageCache[67].getHeight() - 10, hp, 10);
					// pendingActorA takes precedence over B; its grey bar is drawn over the
					// player's.
					if (hasPendingA) {
						g.setColor(0xcccccc);
						hp = (pendingActorA.health * imageCache[304].getWidth()) / maxHealth;
						g.fillRect(hpBarX, hpBarY + imageCache[67].getHeight() - 10, hp, 10);
					} else if (hasPendingB) {
						g.setColor(0xcccccc);
						hp = (pendingActorB.health * imageCache[304].getWidth()) / maxHealth;
						g.fillRect(hpBarX, hpBarY + imageCache[67].getHeight() - 10, hp, 10);
					}
				}
				if (fatigueDirty) {
					// Vertical gauge filled by percent
					int gaugeY = offsetY + imageCache[308].getHeight() + imageCache[310].getHeight();
					// gameFlags[18] is read as a percent and the gauge fills from the bottom: 40 on a
					// 50 pixel gauge fills 20.
					int staH = (imageCache[311].getHeight() * gameFlags[18]) / 100;
					g.setColor(0x33cc);
					g.fillRect(playRight + imageCache[308].getWidth() - imageCache[310].getWidth(), gaugeY, imageCache[311].getWidth(), imageCache[311].getHeight());
					g.setColor(65280);
					g.fillRect(playRight + imageCache[308].getWidth() - imageCache[310].getWidth(), gaugeY + (imageCache[311].getHeight()) - staH, imageCache[311].getWidth(), staH);
				}

				if (statsDirty) {
					g.drawImage(imageCache[67], offsetX, hpBarY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(imageCache[304], hpBarX, hpBarY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(imageCache[305], hpBarEnd, hpBarY, Graphics.TOP | Graphics.LEFT);
				}

				// Right hand edge art HUD UI

				g.drawImage(imageCache[309], offsetX + imageCache[307].getWidth(), offsetY + imageCache[306].getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(imageCache[310], playRight + imageCache[308].getWidth() - imageCache[310].getWidth(),
						offsetY + imageCache[308].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(imageCache[311], playRight + imageCache[308].getWidth() - imageCache[311].getWidth(),
						offsetY + imageCache[308].getHeight() + imageCache[310].getHeight(),
						Graphics.TOP | Graphics.LEFT);


				if (statsDirty) {
					int headingY = offsetY + imageCache[307].getHeight() + imageCache[67].getHeight() - 10 - font.lineHeight;
					if (player != null) {
						debugText.setLength(0);
						debugText.append('X');
						// Negative counts show as 0.
						debugText.append(gameFlags[15] > 0 ? gameFlags[15] : 0);
						font.drawBuffer(g,
										offsetX + imageCache[67].getWidth() + 14,
										headingY,
										debugText,
										0);
						debugText.setLength(0);
						debugText.append(gameFlags[16]);
						int stringWidth = font.measureWidth(debugText);
						font.drawBuffer(g,
										offsetX + imageCache[67].getWidth() + imageCache[304].getWidth() - stringWidth,
										headingY,
										debugText,
										0);
					}
				// Primary Item Select
					g.drawImage(imageCache[primaryIcons[gameFlags[10]]],
							offsetX + viewWidth
								- imageCache[primaryIcons[gameFlags[10]]].getWidth()
								- 17,
							offsetY + imageCache[307].getHeight() + 15,
							Graphics.TOP | Graphics.LEFT);

				// Secondary Item Select
					g.drawImage(imageCache[secondaryIcons[gameFlags[11]]],
							offsetX + 17,
							offsetY + imageCache[307].getHeight() + 15,
							Graphics.TOP | Graphics.LEFT);
				// Bombs
					for (int bomb = 0; bomb < gameFlags[12]; bomb++) {
						// Anchor 0 is treated as TOP | LEFT by the MIDP graphics API.
						g.drawImage(imageCache[44], offsetX + bomb * imageCache[44].getWidth() + 15, offsetY + imageCache[307].getHeight(), 0);
					}
				}
				// Gauges and stats redraw only on frames where these are set again.
				statsDirty = false;
				fatigueDirty = false;

				if (godMode) {
					debugText.setLength(0);
					debugText.append("GOD MODE");
					font.drawBuffer(g, playRight - font.measureWidth(debugText), playTop, debugText, 0);
				}

				// Progress bar
				if (gameFlags[89] != 0) {
					g.setClip(0, 0, canvasWidth, canvasHeight);
					int barWidth = playWidth >> 2;
					// Fills gameFlags[87] / gameFlags[88] of a quarter of the HUD width: 240 gives 60,
					// and 5 of 20 gives 15 pixels; gameFlags[88] 0 throws.
					int fillWidth = (gameFlags[87] * barWidth) / gameFlags[88];
					g.setColor(0x00ffffff);
					// The white outline offset by one pixel sits under the black one as a shadow.
					g.drawRect(playLeft + 1, playTop + 1, barWidth, 4);
					g.setColor(0x00ee0000);
					g.fillRect(playLeft, playTop, fillWidth, 4);
					g.setColor(0x00000000);
					g.drawRect(playLeft, playTop, barWidth, 4);
				}

				if (showDamageStats) {
					debugText.setLength(0);
					debugText.append("LPD: ");
					debugText.append(lastDamageDealt);
					font.drawBuffer(g, playRight - font.measureWidth(debugText), playTop + font.lineHeight, debugText, 0);
					debugText.setLength(0);
					debugText.append("LED: ");
					debugText.append(lastDamageTaken);
					font.drawBuffer(g, playRight - font.measureWidth(debugText), playTop + font.lineHeight * 2, debugText, 0);
				}
	}

}
