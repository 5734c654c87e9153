import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends KeyCanvas implements Runnable
{

	Image[] images = new Image[2];
	static int defaultWidth = 240;
	static int defaultHeight = 320;
	static int frameCounter = -1;
	static int tickCounter;
	public static MIDlet midlet;
	public static GameScreen instance;
	public static Thread gameThread;
	public static int canvasWidth;
	public static int canvasHeight;
	public static boolean cheatsEnabled;
	public static boolean menuActive;
	public static boolean paused;
	public static boolean musicOn;
	public static boolean inGame;
	public static boolean muted2;
	public static String saveName;
	public static String dataPath;
	public static String language;
	public static String getMoreUrl;
	public static String buyFullUrl;
	public static String buyFullLabel;
	public static String statusText2;
	public static boolean running = true;
	public static boolean needsRedraw;
	public static boolean dialogOpen;
	public static boolean gameOver = false;
	public static boolean hidden = false;
	public static SoundPlayer menu;
	public static TextCanvas font;
	public static TextCanvas bigFont;
	public static TextCanvas hud;
	public static TextCanvas smallNumFont;
	public static TextCanvas[] fonts;
	public static Random random = new Random();
	private boolean busy;
	private int typedNumber;
	public static boolean pendingAction = false;
	public static boolean debugMode = false;
	public static boolean debugMode2 = false;
	private static StringBuffer memoryText = new StringBuffer();
	public static boolean bonusActive = false;
	private long lastFpsTime;
	private int frameCount;
	public static int speed;
	private int lastFps;
	private static StringBuffer scoreText = new StringBuffer();
	private static StringBuffer tempText = new StringBuffer();
	boolean dirty;
	int exitCountdown;
	public static boolean isRunningScript = false;
	public static boolean fastMode = false;
	public static GameScreen currentScreen = null;
	public static int maxLives = 4;
	public static int menuSelection;
	public static int idleFrames = 0;
	static int selectedItem = -1;
	int cursorX2 = -1;
	int cursorY2 = -1;
	public static int frameCounter2 = 0;
	public static boolean loaded = false;
	public static boolean inputLocked2 = false;
	public static StringBuffer[] highScoreNames = new StringBuffer[3];
	public static int[] scoreTable = new int[3];
	public static boolean textBoxOpen;
	public static boolean textScrolling = false;
	public static boolean textWaiting = false;
	public static int textLength;
	public static boolean textFinished = false;
	public static int textSpeed = 1;
	public static StringBuffer textBuffer = new StringBuffer();
	static int textPos;
	public static int textLine = -1;
	private static int[] lineStarts;
	private static int lineCount;
	public static boolean wrapEnabled;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	public static int boxHeight;
	public static int lineSpacing = 4;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static TextCanvas textFont;
	public static int scrollOffset;
	public static boolean loading = false;
	public static boolean gameOverFlag = false;
	static char openTag = '<';
	static char closeTag = '>';
	static int introPhase = 0;
	static String loadingLabel = "LOADING";
	static StringBuffer loadingText = new StringBuffer();
	private static int[] imageTable;
	public static Image[] images2 = new Image[401];
	public static boolean[] imageLoaded = new boolean[401];
	public static byte[][] levelData = (byte[][]) null;
	public static int loadedCount = 0;
	static int[] crcTable = createCrcTable();

	/** PNG signature and IHDR chunk template, and the IEND chunk. */
	private static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
			8, 3, 0, 0, 0 };
	private static byte[] pngFooterBytes = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	static byte[] scratchBuffer = new byte[1024];
	public static int lastCharIndex = -1;
	public static long lastCharTime = 0L;
	public static int activeSlot = -1;
	public static int columnCount = 8;
	public static int rowCount = 2;
	public static int charRepeatTimer = -1;
	static int charRepeatDelay = 10;
	public static StringBuffer[] inputBuffers = new StringBuffer[4];
	private static byte[] saveBuffer;
	private static int pendingBytes;
	private static byte[] readBuffer;
	private static int byteCursor;
	private static StringBuffer logBuffer = new StringBuffer();
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int viewWidth = canvasWidth;
	public static int viewHeight = canvasHeight;
	public static int bottomY = offsetY;
	public static int heightCopy = canvasHeight;
	public static int boundWidth = heightCopy - bottomY;
	public static int hudLeft = offsetX;
	public static int bottomBound = canvasWidth;
	public static int hudWidth = bottomBound - hudLeft;
	private static int cameraX;
	private static int cameraY;
	public static int fatigueCounter = 0;
	public static boolean skipIntro = false;
	public static int tileSize = 15;
	int mapOffsetX = 0;
	static int gameState;
	int clipX;
	int clipY;
	int tileCols;
	int tileRows;
	static short[] flags;
	int layerIndex;
	byte[][] backLayer;
	private static int layerOneScroll;
	private static int backCol = 0;
	private static int backRow = 0;
	private static int layerOneSpeed = 0;
	private byte[] layerOneScript;
	private int bufferOffset;
	private static byte[] columnBuffer;
	byte[][] frameData;
	private static int frameSize;
	private static int animSpeed = 0;
	private static int animPhase = 0;
	private static int animTimer = 0;
	private boolean frontOnTop;
	private byte[] layerTwoScript;
	private int layerTwoIndex;
	private static byte[] layerTwoActors;
	byte[] bgScript;
	private static int bgIndex;
	private static int bgScroll;
	public static int bgSpeed;
	static int gameSpeed = 30;
	static int menuLength;
	static short[][] levelTable;
	static byte[][] layerOneCache;
	static byte[][] layerTwoCache;
	static Sprite player;
	static Sprite pendingActorA;
	static Sprite pendingActorB;
	static int defaultCharge = 10;
	static int countA;
	static int bombCount;
	static int difficulty = 1;
	static int actorFilter;
	static int playerSpeed = 4;
	static int bulletSpeed = 12;
	static int difficulty2 = 0;
	static int maxHealth;
	static Sprite boss;
	static int actorCount;
	static int credits;
	static int level;
	static boolean hasPendingA;
	static boolean hasPendingB;
	private static StringBuffer debugText = new StringBuffer();
	public static int currentLevel = 0;
	static Sprite[] actors = null;
	static byte[] actorGrid = new byte[960];
	static int[] rowFlags = new int[12];
	private static int bossHealth;
	private static int gameScroll = 6;
	static int nextMode;
	public static int[] flags2 = new int[92];
	private static GameScreen current;
	private static int lastHit;
	private static boolean inputLocked;
	private static int clearColor;
	private static boolean autoRepeat = false;
	private static boolean secondFlag = false;
	private static int randomSeed;
	public static boolean saveGame = false;
	private static boolean cutsceneActive = false;
	private static boolean pauseRequested = false;
	private static boolean allowWrites = true;
	public static boolean entitiesEnabled = true;
	public static Sprite focusEntity;
	public static boolean fireHeld = false;
	public static boolean godMode = false;
	public static boolean infiniteAmmo = false;
	public static int focusX;
	public static int focusY;
	static final int[] bonusFrames = { 12, 13, 14, 15, 16 };
	static final int[] keyCodesB = { 153, 317, 318, 319, 320 };
	static final int[][] animTable = { { 28, 29, 30 }, { 101, 103, 105 }, { 34, 35, 36 } };
	static final int[] keyCodesC = { 321, 322, 323 };
	static boolean loadingDone = false;
	static int hudHeight = 11;
	static boolean muted = false;
	public static boolean statsDirty = false;
	public static boolean fatigued = false;
	private static int actorPoolHead = 0;
	private static int actorPoolTail = 0;
	private static byte[] actorPoolIndex;
	private static int loadStatus = 0;
	static boolean audioReady;
	static byte[] charWidths = new byte[36];
	static byte[] charHeights = new byte[36];
	static byte[] bulletSlots = new byte[36];
	private static int fillColor;
	private static int rectX;
	private static int rectY;
	private static int rectW;
	private static int rectH;
	public static int coins = 0;
	public static int coinsEarned = 0;
	public static int[] highScores = new int[20];
	private static int keyMaskLeft = 57344;
	private static int arithTag = 57344;
	private static int keyMaskUp = 32768;
	private static int keyMaskDown = 16384;
	private static int constTag = 49152;
	static int cursorIndex = 1;
	static int cursorRow = 0;
	static int cursorCol = 0;
	static int scrollX;
	static int scrollY;
	static boolean commandRunning = false;
	static int commandDelay = 30;
	private static boolean[] commandDone = new boolean[257];
	static short[] commandData;
	static short[][] commandTable = new short[28][];
	static int commandIndex;
	static int commandCount;
	private static int[] pathX = new int[8];
	private static int[] pathY = new int[8];
	private static int[] pathStep = new int[8];
	private static int lastBonus2 = -1;
	private static int lastSlotB = -1;
	private static int lastSlotC = -1;
	private static int pathLength;
	private static int clipX2;
	private static int clipY2;
	private static int clipW;
	private static int clipH;
	private static int clipMode;
	private static int boxScroll = 0;
	public static int fontIndexA = 0;
	public static int fontIndexB = 0;
	private static int boxLines;
	private static int boxMargin = 6;
	private static StringBuffer boxText = new StringBuffer();
	static final short[] commandStack = new short[108];
	static boolean pendingDraw = false;
	public static boolean confirmOpen;
	private static int resumeState;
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
		language = midlet.getAppProperty("MIDlet-Version");
		String s = midlet.getAppProperty("MIDlet-Cheats-En");
		// compareTo is case-sensitive, so this is on only for exactly "true". An absent property
		// means off.
		cheatsEnabled = s != null && s.compareTo("true") == 0;
		s = midlet.getAppProperty("MIDlet-Sound-En");
		// Defaults to on: only the exact value "false" turns it off.
		menuActive = s == null || s.compareTo("false") != 0;
		if(!menuActive)
		{
			// Any value other than 1 keeps showNotify from enabling the sound player.
			flags2[43] = 2;
		}
		s = midlet.getAppProperty("MIDlet-Sound-Def");
		paused = s == null || s.compareTo("false") != 0;
		s = midlet.getAppProperty("MIDlet-Vibration-En");
		musicOn = s != null && s.compareTo("true") == 0;
		s = midlet.getAppProperty("MIDlet-Vibration-Def");
		inGame = s != null && s.compareTo("true") == 0;
		s = midlet.getAppProperty("MIDlet-Networking-En");
		muted2 = s != null && s.compareTo("true") == 0;
		saveName = midlet.getAppProperty("MIDlet-Support");
		if(saveName != null)
		{
			saveName = saveName.toUpperCase();
		}
		dataPath = midlet.getAppProperty("MIDlet-Get-More-Label");
		if(dataPath != null)
		{
			dataPath = dataPath.toUpperCase();
		}
		getMoreUrl = midlet.getAppProperty("MIDlet-Get-More-URL");
		// Set to 1 only when both the label and the URL are present.
		flags2[70] = dataPath != null && getMoreUrl != null ? 1 : 0;
		buyFullLabel = midlet.getAppProperty("MIDlet-BuyFull-MenuLabel");
		if(buyFullLabel != null)
		{
			buyFullLabel = buyFullLabel.toUpperCase();
		}
		buyFullUrl = midlet.getAppProperty("MIDlet-BuyFull-URL");
		// Set to 1 only when both the label and the URL are present.
		flags2[90] = buyFullLabel != null && buyFullUrl != null ? 1 : 0;
		statusText2 = midlet.getAppProperty("MIDlet-Language-Def");
		// Any value at all, even an empty one, turns the swap on.
		leftHanded = midlet.getAppProperty("SOFTKEY_SWAP") != null;
		tickCounter = 70;
		for(int i = 0; i < 3; i++)
		{
			highScoreNames[i] = new StringBuffer();
		}
		// The array is static, so a second construction would otherwise keep the flags left by an
		// earlier instance.
		for(int i = 0; i < imageLoaded.length; i++)
		{
			imageLoaded[i] = false;
		}
		TextCanvas.initBuffers();
		flags2[38] = 0;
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
		if(menuActive && menu != null)
		{
			menu.stop();
			menu.setEnabled(false);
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
			while(gameThread != null)
			{
				long startTime = 0;
				long frameTime = 0;
				long renderTime = 0;
				long sleepTime = 0;
				startTime = TextCanvas.getTime();
				updateGame();
				frameTime = TextCanvas.getTime() - startTime;
				if(idleFrames == 0)
				{
					repaint();
					serviceRepaints();
				}
				renderTime = TextCanvas.getTime() - startTime;
				// renderTime counts from startTime, so it covers the update as well as the paint.
				sleepTime = 70 - renderTime;
				// Skip one repaint after a slow update
				if(gameState == 0 && frameTime > 160 && idleFrames < 1)
				{
					// idleFrames is capped at 1, so at most one repaint in a row is skipped. The
					// next frame resets it to 0 and paints again.
					idleFrames++;
				}
				else
				{
					idleFrames = 0;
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
		if(menuActive && menu != null)
		{
			menu.stop();
			menu.setEnabled(false);
		}
		// Setting hidden makes updateGame return at once until showNotify clears it.
		gameOver = true;
		hidden = true;
		confirmOpen = true;
		lastBonus2 = -1;
		needsRedraw = true;
	}

	protected void showNotify()
	{
		hidden = false;
		needsRedraw = true;
		// Makes the next paint clear the whole canvas to black once.
		dialogOpen = true;
		// Clears key state so keys held while the screen was hidden do not carry over.
		resetKeys();
		if(currentLevel == 67 && gameState == 0)
		{
			// Guards against overwriting the saved soft keys when the screen is shown again while
			// already showing soft key 61.
			if(getSoftKey(0) != 61)
			{
				cursorX2 = getSoftKey(0);
				cursorY2 = getSoftKey(1);
				setSoftKey(61, 0);
				setSoftKey(-1, 1);
			}
			gameOver = true;
		}
		else
		{
			// && binds tighter than ||, so this is three alternatives: soft key 49, or soft key 45
			// with either command check.
			gameOver = getSoftKey(1) == 49 || getSoftKey(1) == 45 && commandData != null && commandData[0] == 19
					|| getSoftKey(1) == 45 && lastSlotC >= 0 && commandTable[pathX[0]][0] == 19;
		}
		// Only when gameOver stays false is loading marked done and looped music resumed.
		if(!gameOver)
		{
			loadingDone = true;
			confirmOpen = false;
		}
		if(menuActive && menu != null)
		{
			menu.setEnabled(flags2[43] == 1);
			if(!gameOver)
			{
				menu.playLooped(selectedItem);
			}
		}
	}

	protected void paint(Graphics g)
	{
		// A one-time black clear of the whole canvas after the screen is shown again or a dialog
		// is requested.
		if(dialogOpen && introPhase == 0)
		{
			g.setColor(0);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			dialogOpen = false;
			needsRedraw = true;
		}
		// While images are loading, the loading bar replaces the normal screen.
		if(loadedCount > 0)
		{
			drawLoadingBar(g, loadedCount, 1);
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
		if(bonusActive)
		{
			drawScore(g);
		}
		if(pendingAction)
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
			speed = frameCount;
			frameCount = 0;
		}
		else
		{
			frameCount++;
		}
	}

	private void drawScore(Graphics g)
	{
		// The text is rebuilt only when the value changes, so steady frames append nothing.
		if(lastFps != speed)
		{
			lastFps = speed;
			scoreText.setLength(0);
			scoreText.append(speed);
		}
		// The clip is reset to the full canvas because renderFrame may leave it narrowed.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		int w = font.measureWidth(scoreText);
		g.setColor(0);
		g.fillRect(0, 0, w, font.lineHeight);
		font.drawBuffer(g, 0, 0, scoreText, 0);
	}
	
	/**
	 * Right-aligned at the top: the first line is total minus free memory, the second is free
	 * memory.
	 */
	public static void drawMemory(Graphics g) 
	{
		long memoryFree = Runtime.getRuntime().totalMemory();
		long memoryTotal = Runtime.getRuntime().freeMemory();
		memoryText.setLength(0);
		memoryText.append((int)(memoryFree - memoryTotal));
		int w2 = font.measureWidth(memoryText);
		g.setColor(0);
		g.fillRect(canvasWidth - w2, 0, w2, font.lineHeight);
		font.drawBuffer(g, canvasWidth - w2, 0, memoryText, 0);
		memoryText.setLength(0);
		memoryText.append((int)memoryTotal);
		w2 = font.measureWidth(memoryText);
		g.fillRect(canvasWidth - w2, font.lineHeight, w2, font.lineHeight);
		font.drawBuffer(g, canvasWidth - w2, font.lineHeight, memoryText, 0);
	}

	private void handleKeyInput()
	{
		// Debug cheats: a four-digit code typed after the trigger key
		if(isPressed(128) != 0)
		{
			busy = true;
			typedNumber = 0;
		}
		else if(busy && isPressed(130880) != 0)
		{
			typedNumber = typedNumber * 10 + pollDirection();
			// The code is taken once it reaches 1000, which is four digits unless it starts with
			// 0. For example, 2,0,0,4 gives 2, 20, 200 and then 2004. Entry ends here even for
			// unknown codes.
			if(typedNumber >= 1000)
			{
				busy = false;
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
						bonusActive = !bonusActive;
						break;
					}
					case 2006:
					{
						pendingAction = !pendingAction;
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
						countA = 0;
						bombCount = 0;
						currentLevel = flags[5];
						startLevel(-1);
						break;
					}
					case 2010:
					{
						flags2[10]++;
						statsDirty = true;
						break;
					}
					case 2011:
					{
						flags2[12]++;
						statsDirty = true;
						break;
					}
					case 2012:
					{
						flags2[11]++;
						statsDirty = true;
						break;
					}
					case 2013:
					{
						flags2[18] += 10;
						fatigued = true;
						break;
					}
					case 2014:
					{
						flags2[32] = 1;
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
						flags2[27]++;
						// Cycles through 0, 1 and 2.
						if(flags2[27] >= 3)
						{
							flags2[27] = 0;
						}
						statsDirty = true;
						break;
					}
					case 2017:
					{
						flags2[33] = 1;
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
						flags2[34] = 1;
						statsDirty = true;
						break;
					}
					case 2020:
					{
						flags2[18] = 100;
						fatigued = true;
						break;
					}
					case 2021:
					{
						flags2[15]++;
						statsDirty = true;
						break;
					}
					case 2025:
					{
						infiniteAmmo = !infiniteAmmo;
						break;
					}
					case 2088:
					{
						Sprite s = spawnSprite(null, null, 45, 3, 0);
						// Spawned at the horizontal middle of the view, resting on bottomY.
						s.posX = offsetX + (viewWidth >> 1);
						s.posY = bottomY - s.height;
						break;
					}
					case 2098:
					{
						Sprite s = spawnSprite(null, null, 256, 3, 0);
						s.posX = offsetX + (viewWidth >> 1);
						s.posY = bottomY - s.height;
						break;
					}
					case 2666:
					{
						for(int i = 0; i < actors.length; i++)
						{
							// Only actors with both flag bits set are hit, and never the player or
							// anything whose parent is the player.
							if((actors[i].flags & 0x10) != 0 && (actors[i].flags & 0x400) != 0)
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
						level = 5;
						actorCount = 9999;
						flushCombo();
						break;
					}
					case 3001:
					{
						flags2[39] = flags2[39] == 1 ? 0 : 1;
						executeCommand(commandData[0]);
						break;
					}
					case 3002:
					{
						flags2[40] = flags2[40] == 1 ? 0 : 1;
						executeCommand(commandData[0]);
						break;
					}
					case 3003:
					{
						flags2[41] = flags2[41] == 1 ? 0 : 1;
						executeCommand(commandData[0]);
						break;
					}
					case 3004:
					{
						flags2[77] = 1;
						flags2[78] = 1;
						flags2[79] = 1;
						flags2[80] = 1;
						flags2[81] = 1;
						flags2[82] = 1;
						flags2[83] = 1;
						refreshUnlocks();
						executeCommand(commandData[0]);
						break;
					}
					case 3005:
					{
						flags2[38] = flags2[38] == 1 ? 0 : 1;
						executeCommand(commandData[0]);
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
						flags2[16] = scoreTable[0] + 1;
						startLevel(3);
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
		if(menu != null)
		{
			menu.stop();
		}
		((Robotech) midlet).quit();
	}

	public void updateGame()
	{
		if(hidden)
		{
			return;
		}
		// Each update runs at most one loading step, keyed on frameCounter2. Values without a case
		// do nothing. loaded turns true on the eleventh call, and nothing below runs until then.
		if(!loaded)
		{
			// Loading is spread over several frames, one step per frame
			switch(frameCounter2)
			{
				case 0:
				{
					if(menuActive)
					{
						// A player with a single sound is built first. Step 3 replaces it with one
						// holding all nine.
						menu = new SoundPlayer();
						menu.setCapacity(9);
						menu.loadSound(4, 4);
						menu.setEnabled(true);
						menu.prepare(4, 100);
						menu.setEnabled(false);
					}

					initDefaults();
					break;
				}

				case 3:
				{
					if(menuActive)
					{
						menu = new SoundPlayer();
						menu.setCapacity(9);
						for(int i = 0; i < 9; i++)
						{
								menu.loadSound(i, i);
						}
					}
					break;
				}

				case 5:
				{
					// The array size follows maxLives, and step 7 fills indexes 0 to 3.
					fonts = new TextCanvas[maxLives];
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
					hud = new TextCanvas(47, "/robotechNums.font", false);
					hud.copyFromAndSelect(font, 7);
					smallNumFont = new TextCanvas(48, "/robotechNums.font", false);
					smallNumFont.copyFromAndSelect(font, 7);
					fonts[0] = bigFont;
					fonts[1] = bigFont;
					fonts[2] = hud;
					fonts[3] = smallNumFont;
					TextCanvas.setTempText(1, language);
					TextCanvas.setTempText(2, dataPath);
					TextCanvas.setTempText(8, buyFullLabel);
					TextCanvas.setTempText(9, saveName);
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
			frameCounter2++;
			return;
		}
		pollKeys();
		// Once dirty is set, input and updates stop and the countdown drops once per frame. For
		// example, a countdown of 3 exits on the fourth frame.
		if(dirty)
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
			handleKeyInput();
		}
		// Images keep loading each frame. When loading ends without gameOverFlag the game exits.
		if(loadedCount > 0)
		{
			preloadImages();
			if(!loading)
			{
				if(!gameOverFlag)
				{
					exitGame();
				}
				dialogOpen = true;
				needsRedraw = true;
				if(pendingDraw)
				{
					// Title row height is the font line height plus 2*clipMode, and the text box
					// gets the rest. For example, lineHeight 10, clipMode 1, padding 2, clipH 100
					// and a title give h=12 and fh=100-4-12=84. A commandData[2] of -1 means no
					// title row.
					int h = fonts[fontIndexA].lineHeight + (clipMode << 1);
					int lines = commandData[2] == -1 ? 0 : 1;
					int fh = clipH - (padding << 1) - lines * h;
					if(commandData[1] == 2)
					{
						showTextBox(clipX2, clipY2 + h, clipW, fh, commandData[9], fonts[fontIndexB]);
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
					inputLocked2 = true;
					clearSoftKeys();
					needsRedraw = true;
				}
				currentScreen.update();
			}
		}
		// Only reached once loading is complete, so loading frames are not counted.
		updateFps();
	}

}
