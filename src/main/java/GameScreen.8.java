import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * A KeyCanvas which has multiple game states
 * - menu system
 * - game system
 */
public class GameScreen extends KeyCanvas implements Runnable
{
	// Internal screen size
	static int screenWidth = 240;
	static int screenHeight = 320;

	public static MIDlet midlet;
	public static GameScreen instance;
	public static Thread gameThread;
	public static int canvasWidth, canvasHeight;

	// Miscellanious variables

	public static boolean menuActive, paused, muted2;
	public static String getMoreUrl, buyFullUrl;
	public static boolean running = true;
	public static boolean needsRedraw, dialogOpen;
	public static boolean gameOver = false;
	public static SoundPlayer menu;
	public static TextCanvas[] fonts;
	private boolean busy;
	public static boolean infiniteLives = false;

	int exitCountdown;

	public static boolean fastMode = false;
	static int selectedItem = -1;
	public static StringBuffer[] highScoreNames = new StringBuffer[3];
	public static int[] counters = new int[3];
	public static boolean gameOver2 = false, debugMode3 = false;
	public static int actionId;
	static int coins;
	public static boolean animating;
	public static int inputMode;

	public static Image[] images2 = new Image[401];
	public static int lastCharIndex = -1;
	public static StringBuffer[] inputBuffers = new StringBuffer[4];

	// Visual variables
	public static int offsetX = 0, offsetY = 0;
	public static int viewWidth = canvasWidth, viewHeight = canvasHeight;

	static int gameState;
	static short[] flags;
	static short[][] levelTable;
	static byte[][] layerOneCache, layerTwoCache;
	static int difficulty2 = 0;
	public static int currentLevel = 0;
	public static int[] flags2 = new int[92];
	private static boolean cutsceneActive = false;
	static boolean loadingDone = false;
	private static int fillColor, rectX, rectY, rectW, rectH;

	// MENU/TEXT BOX variables
	// A menu is an 8-short header followed by 5 shorts per item
	static short[] commandData;
	/**
	 * Raw menus are loaded from /menu.bin on first use and cached per index. Raw rows are 7 shorts
	 * wide: the 5 kept shorts, then a flags2 index (-1 means none) and the value that flag must
	 * hold.
	 */
	static short[][] commandTable = new short[28][];
	static int cursor, frameDelay;
	private static int[] pathX = new int[8],
			pathY = new int[8], pathLen = new int[8];
	private static int lastBonus2 = -1, lastSlotB = -1, lastSlotC = -1,
			blinkTimer, clipX2, clipY2, clipW, clipH, clipMode;
	private static int headerCount = 0;
	public static int fontIndexA = 0, fontIndexB = 0;
	private static int textColor;
	private static int blinkDelay = 6;
	private static StringBuffer menuHeader = new StringBuffer();

	/**
	 * Scratch buffer for the compacted menu: 8 header shorts plus at most 20 five-short items (8 +
	 * 20 * 5 = 108). Every showMenu call overwrites it, and commandData points at it.
	 */
	static final short[] audioTable = new short[108];
	static boolean pendingDraw = false;
	public static boolean confirmOpen;
	private static int lastBonus;
	static boolean cameraLocked = false;
	public static int cursorWidth = 6;
	public static int padding = 2;

	public static void showMenu(int menuIndex)
	{

		headerCount = 0;
		pendingDraw = false;
		requestImages(levelTable[0]);
		flags2[37] = (actionId > 0) ? 1 : 0;
		if (menuIndex == -1)
		{
			// go back to game!
			if (currentLevel == -1)
			{
				setViewport(700, 3500, 8600, 5000, 4);
				fontIndexA = 1;
				if (menuActive && !gameOver2)
				{
					showMenu(16);
				}
				else if (running)
				{
					running = false;
					if (menuActive && menu != null)
					{
						menu.stop();
						selectedItem = 6;
						menu.playLooped(6);
					}
					showMenu(15);
				}
				else if (cameraLocked)
				{
					cameraLocked = false;
					showMenu(commandData[0]);
				}
				else
				{
					showMenu(0);
				}
				setState(1);
			}
			else
			{
				setState(-1);
			}
			return;
		}
		// Read the old menu id before audioTable is rewritten, because commandData is that same
		// array.
		short prevFirst = -1;
		if (commandData != null)
		{
			prevFirst = commandData[0];
		}
		if (commandTable[menuIndex] == null)
		{
			commandTable[menuIndex] = EffectManager.getEntryShorts(
					"/menu.bin", menuIndex);
		}

		if (menuIndex == 0 || menuIndex == 23)
		{
			loadData();
			if (menuActive)
			{
				if (selectedItem != 6)
				{
					if (menu != null)
					{
						selectedItem = 6;
						menu.playLooped(6);
					}
				}
			}
		}

		System.arraycopy(commandTable[menuIndex], 0, audioTable, 0, 8);
		// The item count is rebuilt from zero below. The loop bound reads the raw count from
		// commandTable instead.
		audioTable[7] = 0;
		int srcPos = 8, dstPos = 8;

		for (int row = 0; row < commandTable[menuIndex][7]; row++)
		{
			int entry = 8 + row * 7;
			short flag = commandTable[menuIndex][entry + 5];
			short target = commandTable[menuIndex][entry + 0];

			// Items whose flag does not hold the wanted value are skipped
			if (flag != -1 && flags2[flag] != commandTable[menuIndex][entry + 6])
			{
				srcPos += 7;
			}
			else
			{
				// Only copy the first 5 shorts of each 7-short item
				System.arraycopy(commandTable[menuIndex], srcPos, audioTable,
						dstPos, 5);

				// Rows whose fifth short is non-zero are fixed header rows. They stay on screen
				// and the list scrolls beneath them.
				headerCount += commandTable[menuIndex][entry + 4] != 0 ? 1 : 0;
				dstPos += 5;
				srcPos += 7;
				audioTable[7]++;
			}
		}
		commandData = audioTable;
		// Cursor and scroll reset only when a different menu opens. Values left by popState are
		// used once and then cleared; otherwise the cursor takes the header default and the scroll
		// starts at headerCount.
		if (commandData[0] != prevFirst)
		{

			short count = commandData[7];
			int visible = (count < textColor ? count : textColor);
			cursor = (lastBonus2 != -1 ? lastBonus2 : (int) commandData[5]);
			frameDelay = (lastSlotB != -1 ? lastSlotB : 0 + headerCount);
			lastBonus2 = -1;
			lastSlotB = -1;
		}

		// Rows of kind 1 cannot be selected. This loop needs at least one row of another kind or
		// it never stops.
		while (commandData[8 + cursor * 5 + 0] == 1)
		{
			moveCursor(2);
		}

		needsRedraw = true;
		dialogOpen = true;

		// Visible row count is the list height minus the title bar and both scroll arrows, divided
		// by the row height. For example, clipH 200, padding 2, title line 14, arrows 8 and 8, row
		// 12 + 2 gives (200 - 4 - 14 - 16) / 14 = 11 rows.
		int lineH = fonts[fontIndexA].lineHeight + (clipMode << 1);
		int listHeight = clipH - (padding << 1)
				- (commandData[2] == -1 ? 0 : 1) * lineH;
		textColor = (listHeight - images2[1].getHeight() - images2[2].getHeight())
				/ (fonts[fontIndexB].lineHeight + clipMode);
		if (commandData[1] == 2)
		{
			for (int idx = 0; idx < commandData[7] - 1; idx++)
			{
				short imageId = commandData[8 + 5 * (idx + 1) + 1];
				TextCanvas.imageIds[idx] = imageId;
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
			showTextBox(clipX2, clipY2 + lineH, clipW, listHeight,
					commandData[9], fonts[fontIndexB]);
		}
		KeyCanvas.setSoftKey(commandData[3], 0);
		KeyCanvas.setSoftKey(commandData[4], 1);
	}

	public static void handleInput()
	{
		// An open confirm prompt swallows this frame's input whatever key was pressed.
		if (confirmOpen)
		{
			if (gameState == 0 && flags[7] == 0
					&& KeyCanvas.getSoftKey(1) == 49)
			{
				lastSlotC = -1;
				showMenu(19);
			}
			if (menuActive && menu != null)
			{
				menu.stop();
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
			if (inputMode == 1 && KeyCanvas.isPressed(131088) != 0)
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
				int cmdBase = 8 + cursor * 5;
				if (commandData[cmdBase + 2] != -1)
				{
					blinkTimer = blinkDelay;
				}
			}
		}
		else
		{
			int cmdBase = 8 + cursor * 5;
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
				&& (commandData[8 + cursor * 5 + 0] != 2 || KeyCanvas
						.isPressed(4096) == 0))
		{
			int cmdBase = 8 + cursor * 5;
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
				int cmdBase = 8 + cursor * 5;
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
			else if (lastSlotC >= 0)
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
				gameOver = false;
				loadingDone = true;
				if (cutsceneActive)
				{
					showTextBox(rectX, rectY, rectW, rectH, fillColor,
							fonts[0]);
				}
				if (menuActive && menu != null)
				{
					menu.playLooped(selectedItem);
				}
				setState(0);
			}
		}
	}

	private static void moveCursor(int dir)
	{
		// cursor indexes items and frameDelay is the first scrolled item shown. After the header
		// rows, visible - headerCount scrolled rows fit on screen. Directions 4 and 8 change
		// nothing but force a redraw.
		short count = commandData[7];
		int visible = (count < textColor ? count : textColor);
		int cmdBase, pad = 0;
		switch (dir)
		{
			case 1 :
				do
				{
					cursor--;
					if (cursor < headerCount)
					{
						cursor = count - 1;
						if (cursor >= visible)
						{
							// Wrapping to the bottom scrolls so the last item fills the last slot.
							// With count 10, visible 5 and one header row, cursor 9 gives
							// frameDelay 9 - 4 + 1 = 6, so rows 6 to 9 show below the header.
							frameDelay = cursor - (visible - 1) + headerCount;
						}
					}
					else if (cursor < frameDelay)
					{
						frameDelay--;
					}
					cmdBase = 8 + cursor * 5;
				}
				while (commandData[cmdBase + 0] == 1 || cursor < headerCount);
				break;
			case 2 :
				do
				{
					cursor++;
					if (cursor >= count)
					{
						// Wrapping to the top lands on the first row after the header rows, with
						// scrolling reset.
						cursor = headerCount;
						frameDelay = cursor;
					}
					if (cursor >= frameDelay + visible - headerCount)
					{
						frameDelay++;
					}
					cmdBase = 8 + cursor * 5;
				}
				while (commandData[cmdBase + 0] == 1 || cursor < headerCount);
				break;
		}
		dialogOpen = true;
		needsRedraw = true;
	}

	private static void pushState(int id)
	{
		// The history holds 8 entries and lastSlotC is the top index, with -1 meaning empty. Each
		// entry stores the current menu id, cursor and scroll; the id argument is not used.
		lastSlotC++;
		pathX[lastSlotC] = commandData[0];
		pathY[lastSlotC] = cursor;
		pathLen[lastSlotC] = frameDelay;
	}

	private static int popState()
	{
		// An empty history returns -1. showMenu(-1) then takes the leave-the-menu branch, so
		// "back" from a root menu returns to play.
		int id = -1;
		if (lastSlotC >= 0)
		{
			id = pathX[lastSlotC];
			lastBonus2 = pathY[lastSlotC];
			lastSlotB = pathLen[lastSlotC];
			lastSlotC--;
		}
		return id;
	}

	private static void executeAction()
	{
		int cmdBase = 8 + cursor * 5;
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
				if (lastSlotC >= 0)
				{
					showMenu(popState());
				}
				return;
			case 4 :
				gameOver = false;
				loadingDone = true;
				if (cutsceneActive)
				{
					showTextBox(rectX, rectY, rectW, rectH, fillColor,
							fonts[0]);
				}
				if (menuActive && menu != null)
				{
					menu.setEnabled(flags2[43] == 1);
					menu.playLooped(selectedItem);
				}
				lastSlotC = -1;
				commandData = null;
				setState(0);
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
				gameOver = false;
				loadingDone = true;
				setDifficulty(arg);
				resetLevel();
				pushState(commandData[0]);
				if (flags2[41] == 1)
				{
					showMenu(20);
					break;
				}
				// Without flags2[41] set, a new game continues as case 9 starting with arg 0.
				arg = 0;
				// fall through
			case 9 :
				flags2[31] = 1;
				releaseImages(levelTable[1]);
				flags2[36] = arg;
				currentLevel = 0;
				lastSlotC = -1;
				commandData = null;
				if (menuActive && menu != null)
				{
					selectedItem = -1;
					menu.stop();
				}
				setState(-1);
				break;
			case 10 :
			case 13 :
			{
				if (arg == 0)
				{
					// turn music off
					if (menuActive && menu != null)
					{
						menu.stop();
						menu.setEnabled(false);
					}
					flags2[43] = 0;
				}
				else if (arg == 1)
				{
					// turn music on
					flags2[43] = 1;
					if (menuActive && menu != null)
					{
						menu.stop();
						menu.setEnabled(true);
						if (commandData[0] == 0)
						{
							selectedItem = 6;
							menu.playLooped(6);
						}
						else if (commandData[0] == 19)
						{
							menu.playOnce(7);
						}
					}
				}

				gameOver2 = true;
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
				debugMode3 = true;
				showMenu(popState());
				return;
			case 12 :
				gameOver = false;
				loadingDone = true;
				lastSlotC = -1;
				currentLevel = -1;
				releaseImagesExcept(levelTable[0]);
				layerOneCache = null;
				layerTwoCache = null;
				setState(1);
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

				gameOver = false;
				loadingDone = true;
				// Entry saved high score, show highscores

				lastSlotC = -1;
				int slot = insertScore(flags2[16]);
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
				lastBonus = arg;
				flags2[72] = 0;
				flags2[73] = 0;
				flags2[74] = 0;
				flags2[75] = 0;
				flags2[76] = 0;
				// Sets one of flags2[72..76] for each entry of offsets[lastBonus], up to five.
				if (FrameOffsets.offsets[lastBonus].length > 0)
				{
					flags2[72] = 1;
				}
				if (FrameOffsets.offsets[lastBonus].length > 1)
				{
					flags2[73] = 1;
				}
				if (FrameOffsets.offsets[lastBonus].length > 2)
				{
					flags2[74] = 1;
				}
				if (FrameOffsets.offsets[lastBonus].length > 3)
				{
					flags2[75] = 1;
				}
				if (FrameOffsets.offsets[lastBonus].length > 4)
				{
					flags2[76] = 1;
				}

				pushState(commandData[0]);
				showMenu(2);
				return;
			case 19 :
				flags2[31] = 1;
				gameOver = false;
				loadingDone = true;
				setDifficulty(0);
				resetLevel();
				releaseImages(levelTable[1]);
				flags2[36] = 0;

				currentLevel = FrameOffsets.offsets[lastBonus][arg];
				lastSlotC = -1;
				setState(-1);
				return;
			case 20 :
				resetLevel();
				flags2[31] = 1;
				loadData();
				currentLevel = actionId;

				setDifficulty(difficulty2);
				if (flags2[15] < 0)
				{
					resetLevel();
					actionId = currentLevel;
				}
				else
				{
					flags2[16] = coins;
				}

				releaseImages(levelTable[1]);
				lastSlotC = -1;
				commandData = null;
				if (menuActive && menu != null)
				{
					selectedItem = -1;
					menu.stop();
				}
				setState(-1);
				break;
			case 21 :
				cameraLocked = true;
				flags2[31] = 0;
				setDifficulty(0);
				resetLevel();
				releaseImages(levelTable[1]);
				flags2[36] = 0;
				currentLevel = arg;
				if (menuActive && menu != null)
				{
					menu.stop();
				}
				setState(-1);
				exitGame();
				break;
			case 22 :
			{
				initDefaults();
				saveData();
				if (lastSlotC >= 0)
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
			if (score > counters[k])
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
				counters[k] = counters[k - 1];

				highScoreNames[k].setLength(0);
				highScoreNames[k].append(highScoreNames[k - 1].toString());
			}
			counters[pos] = score;

			// flags2[16] is cleared only when the score made the table.
			flags2[16] = 0;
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

		int textTop = clipY2 + padding;
		short count = commandData[7];
		int selH = fonts[fontIndexA].lineHeight + (clipMode << 1);
		int lineH = fonts[fontIndexB].lineHeight + clipMode;
		int visible = (count < textColor ? count : textColor);
		if (commandData[1] == 2)
		{
			visible = textColor;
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
				int strW = fonts[fontIndexB].getStringWidth(commandData[9]);
				fonts[fontIndexB].drawText(graphics, offsetX
						+ (viewWidth - strW >> 1),
						offsetY + viewHeight - (lineH << 1) + (clipMode >> 1),
						commandData[9], 0);
				return;
			}

			int listH = (padding << 1)
					+ (commandData[2] == -1 ? 0 : 1) * selH + clipMode
					+ lineH * visible + images2[1].getHeight()
					+ images2[2].getHeight() + clipMode;
			graphics.setClip(clipX2, clipY2, clipW, listH);
			if (images2[276] != null)
			{
				for (int tx = clipX2; tx < clipX2 + clipW; tx += images2[276]
						.getWidth())
				{
					for (int ty = clipY2; ty < clipY2 + listH; ty += images2[276]
							.getHeight())
					{
						graphics.drawImage(images2[276], tx, ty,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				graphics.setColor(0x99FF);
				graphics.fillRect(clipX2, clipY2, clipW - 1, listH - 1);
			}

			// Draw the menu title
			if (commandData[2] != -1)
			{
				// Draw the title of the menu as a bar
				graphics.setColor(0xCC);
				graphics.fillRect(clipX2, textTop, clipW, selH);
				int strW = fonts[fontIndexA].getStringWidth(commandData[2]);
				int x6 = clipX2 + (clipW >> 1) - (strW >> 1);
				fonts[fontIndexA].drawText(graphics, x6, textTop + clipMode,
						commandData[2], 0);
				textTop += selH;
			}

			int rowY = textTop + (clipMode >> 1);
			if (commandData[1] == 2)
			{
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.setColor(0x80);
				graphics.fillRect(clipX2, clipY2 + selH, clipW, listH - selH);
				drawTextBox(graphics);
			}
			else if (commandData[1] == 4)
			{
				// High score table
				for (int scoreIdx = 0; scoreIdx < 3; scoreIdx++)
				{
					int value = counters[scoreIdx];
					menuHeader.setLength(0);
					menuHeader.append(scoreIdx + 1);
					int nameX = clipX2
							+ fonts[fontIndexB].measureWidth(menuHeader) + 8;

					fonts[fontIndexB].drawBuffer(graphics, clipX2 + 4,
							rowY + (clipMode >> 1), menuHeader, 0);

					fonts[fontIndexB].drawBuffer(graphics, clipX2 + nameX - 10,
							rowY + (clipMode >> 1), highScoreNames[scoreIdx], 0);
					menuHeader.setLength(0);
					menuHeader.append(value);
					int valueX = clipX2 + clipW
							- fonts[fontIndexB].measureWidth(menuHeader) - 4
							+ 20;
					fonts[fontIndexB].drawBuffer(graphics, valueX,
							rowY + (clipMode >> 1), menuHeader, 0);
					rowY += fonts[fontIndexB].lineHeight + clipMode;
				}
			}
			else
			{
				graphics.setColor((blinkTimer & 1) == 0 ? 0x33CC : 0x99FF);
				graphics.fillRect(clipX2,
						rowY + (headerCount + cursor - frameDelay) * lineH,
						clipW, lineH);
				graphics.setColor(0x99FF);
				graphics.drawRect(clipX2,
						rowY + (headerCount + cursor - frameDelay) * lineH,
						clipW, lineH - 1);
				// Draw the arrows on both sides of the selected row
				int arrowL = clipX2 + (padding << 1);
				// Image 152 holds both arrows side by side. Each side is clipped to half its
				// width. The right arrow is drawn shifted left by half the width so that only its
				// right half shows.
				int arrowY = rowY
						+ (headerCount + cursor - frameDelay) * lineH
						+ (lineH - images2[152].getHeight() >> 1);

				graphics.setClip(arrowL, arrowY, images2[152].getWidth() >> 1,
						images2[152].getHeight());
				graphics.drawImage(images2[152], arrowL, arrowY,
						Graphics.TOP | Graphics.LEFT);

				int arrowR = clipX2 + clipW
						- (images2[152].getWidth() >> 1)
						- (padding << 1);
				graphics.setClip(arrowR, arrowY, images2[152].getWidth() >> 1,
						images2[152].getHeight());
				graphics.drawImage(images2[152],
						arrowR - (images2[152].getWidth() >> 1),
						arrowY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(clipX2, clipY2, clipW, clipH);

				// Header rows are drawn first, then the scrolled items
				for (int row2 = headerCount > 0 ? 0 : frameDelay; row2 < count
						&& row2 < frameDelay + visible - headerCount; row2++)
				{
					int cmdIdx = 8 + row2 * 5;
					if (commandData[cmdIdx + 0] == 1)
					{
						graphics.setColor(0xCC);
						graphics.fillRect(clipX2, rowY, clipW, lineH);
					}
					// Draw text entries
					if (commandData[cmdIdx + 0] == 2)
					{
						int bufW = fonts[fontIndexB]
								.measureWidth(inputBuffers[commandData[cmdIdx + 1]]);
						int textX = clipX2 + (clipW >> 1) - (bufW >> 1);

						fonts[fontIndexB].drawBuffer(graphics, textX,
								rowY + (clipMode >> 1),
								inputBuffers[commandData[cmdIdx + 1]], 0);
						if (cursor == row2)
						{
							graphics.setColor(0xFFFFFF);
							graphics.fillRect(textX + bufW + padding,
									rowY + (clipMode >> 1), cursorWidth,
									fonts[fontIndexB].lineHeight);
						}
					}
					else
					{
						int strW = fonts[fontIndexB]
								.getStringWidth(commandData[cmdIdx + 1]);
						int textX = clipX2 + (clipW >> 1) - (strW >> 1);
						fonts[fontIndexB].drawText(graphics, textX,
								rowY + (clipMode >> 1),
								commandData[cmdIdx + 1], 0);
					}
					rowY += fonts[fontIndexB].lineHeight + clipMode;
					if (headerCount > 0 && row2 == headerCount - 1)
					{
						// After the last header row, the loop jumps to frameDelay so that
						// scrolled-off items are skipped.
						row2 = frameDelay - 1;
					}
				}
				// Items are hidden above the scrolled view.
				if (frameDelay > headerCount)
				{
					graphics.drawImage(images2[2], clipX2
							+ (clipW - images2[2].getWidth() >> 1),
							clipY2 + listH
							- (images2[2].getHeight() << 1)
							- padding - (clipMode >> 1),
							Graphics.TOP | Graphics.LEFT);
				}

				// Items remain below the last visible row.
				if (count > frameDelay + visible - headerCount)
				{
					graphics.drawImage(images2[1], clipX2
							+ (clipW - images2[1].getWidth() >> 1),
							clipY2 + listH
							- images2[1].getHeight() - padding
							- (clipMode >> 1),
							Graphics.TOP | Graphics.LEFT);
				}
			}

			graphics.setClip(0, 0, canvasWidth, canvasHeight);

			graphics.setColor(0x99FF);
			graphics.drawRect(clipX2, clipY2, clipW - 1, listH - 1);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(clipX2 + 1, clipY2 + 1, clipW - 3, listH - 3);
			// draw corners
			if (images2[341] != null && images2[342] != null)
			{
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.drawImage(images2[341], clipX2, clipY2
						- images2[341].getHeight(),
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images2[342], clipX2 + clipW
						- images2[342].getWidth(), clipY2 + listH,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void paintTitle(Graphics graphics)
	{
		if (needsRedraw)
		{
			Image title = images2[46];
			if (title != null)
			{
				// Center the title
				graphics.drawImage(title, offsetX
						+ (viewWidth - title.getWidth() >> 1), offsetY,
						Graphics.TOP | Graphics.LEFT);
				int textY = offsetY + title.getHeight();
				int textW = fonts[fontIndexA].getStringWidth(18);
				fonts[fontIndexA].drawText(graphics, offsetX
						+ (viewWidth - textW >> 1), textY, 18, 0);
				// The logo sits one and a half text lines below the subtitle.
				int imageY = textY
						+ (fonts[fontIndexA].lineHeight + (fonts[fontIndexA].lineHeight >> 1));
				Image logo = images2[0];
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
}
