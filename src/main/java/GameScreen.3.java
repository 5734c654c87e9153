import javax.microedition.lcdui.Image;

public class GameScreen extends KeyCanvas implements Runnable {
	static int screenWidth = 240;
	static int frameCounter = -1;
	static int tickCounter;
	public static int canvasWidth;
	public static int canvasHeight;
	public static boolean menuActive;
	public static boolean musicOn;
	public static boolean inGame;
	public static boolean muted2;
	public static String dataPath;
	public static String statusText2;
	public static boolean needsRedraw;
	public static boolean dialogOpen;
	public static boolean gameOver = false;
	public static boolean hidden = false;
	public static SoundPlayer menu;
	public static TextCanvas font;
	public static boolean pendingAction = false;
	public static boolean infiniteLives = false;
	public static boolean debugMode2 = false;
	public static boolean bonusActive = false;
	public static int speed;
	public static boolean isRunningScript = false;
	public static boolean fastMode = false;
	static int selectedItem = -1;
	int cursorX2 = -1;
	int cursorY2 = -1;
	public static int[] counters = new int[3];
	public static boolean hasStore;
	public static boolean gameOver2 = false;
	public static boolean debugMode3 = false;
	public static int actionId;
	public static boolean buttonHeld = false;
	public static int inputMode;
	private static byte[] pngHeader = new byte[] { (byte) 137, (byte) 80,
			(byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10,
			(byte) 0, (byte) 0, (byte) 0, (byte) 13, (byte) 73, (byte) 72,
			(byte) 68, (byte) 82, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 3,
			(byte) 0, (byte) 0, (byte) 0 };
	private static byte[] pngFooterBytes = new byte[] { (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68,
			(byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82 };
	public static int lastCharIndex = -1;
	public static long lastCharTime = 0L;
	public static int activeSlot = -1;
	public static int columnCount = 8;
	public static int rowCount = 2;
	public static int charRepeatTimer = -1;
	static int charRepeatDelay = 10;
	private static byte[] saveBuffer;
	private static int pendingBytes;
	private static byte[] readBuffer;
	private static int byteCursor;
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
	public static int fatigueCounter = 0;
	public static boolean skipIntro = false;
	static int gameState;
	static short[] flags;
	private static int bgScroll;
	public static int bgSpeed;
	static int menuLength = 30;
	static int actionLock;
	static short[][] levelTable;
	static Sprite player;
	static Sprite pendingActorA;
	static Sprite pendingActorB;
	static int countA;
	static int bombCount;
	static int actorFilter;
	static int playerSpeed = 4;
	static int bulletSpeed = 12;
	static int difficulty2 = 0;
	static int maxHealth;
	static Sprite boss;
	static int credits;
	static boolean hasPendingA;
	static boolean hasPendingB;
	public static int currentLevel = 0;
	static Sprite[] actors = null;
	private static int bossHealth;
	private static int lineHeight = 6;
	static int introTimer;
	public static int[] flags2 = new int[92];
	private static GameScreen current;
	private static int lastHit;
	private static boolean inputLocked;
	private static int clearColor;
	private static boolean cutsceneActive = false;
	private static boolean allowWrites = true;
	public static boolean entitiesEnabled = true;
	public static Sprite focusEntity;
	static final int[] bonusFrames = { 12, 13, 14, 15, 16 };
	static boolean loadingDone = false;
	public static boolean statsDirty = false;
	private static int actorPoolHead = 0;
	private static int actorPoolTail = 0;
	private static byte[] actorPoolIndex;
	static boolean audioReady;
	private static int lastBonus2 = -1;
	public static boolean confirmOpen;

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
			current.writeByte((byte) (count & 0xFF));
			current.writeByte((byte) (count >>> 8 & 0xFF));
			// The cursor is two past LEN's low byte, so pos-2 is that byte. It is written inverted
			// as the first byte of NLEN.
			current.writeByte((byte) (png[(current.getWritePos() - 2)] ^ 0xFFFFFFFF));
			// The cursor has moved by one, so pos-2 is now LEN's high byte, which gives the second
			// byte of NLEN.
			current.writeByte((byte) (png[(current.getWritePos() - 2)] ^ 0xFFFFFFFF));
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
					current.writeByte((byte) value);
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
		int i = -1;
		boolean j = false;
		if (isPressed(4194304) != 0) {
			// Deletes one character. An empty buffer is left as it is.
			sb.setLength(sb.length() >= 1 ? sb.length() - 1 : sb.length());
			lastCharIndex = -1;
			needsRedraw = true;
		}
		if (isPressed(8388608) != 0)
			lastCharIndex = -1;
		i = pollDirection();
		if (i != -1) {
			needsRedraw = true;
			if (rowCount != 1) {
				if (i == lastCharIndex)
					j = true;
				// Starts the repeat window of charRepeatDelay ticks. States 6 and 9 count it down,
				// and at expiry they clear lastCharIndex, so the next press appends a new
				// character.
				charRepeatTimer = charRepeatDelay;
				lastCharTime = System.currentTimeMillis();
				lastCharIndex = i;
			}
			appendCharFromTable(sb, i, j);
		}
	}

	public static void appendCharFromTable(StringBuffer sb, int idx, boolean append) {
		String text;
		// With two rows the key selects string 409 + idx. Otherwise it selects idx - 15. The
		// string must not be empty, or charAt throws.
		if (rowCount == 2)
			text = font.getString(394 + 15 + idx);
		else
			text = font.getString(idx - 15);
		if (rowCount == 1)
			activeSlot = text.length() - 1;
		else if (append) {
			activeSlot += 1;
			if (activeSlot >= text.length())
				activeSlot = 0;
		} else
			activeSlot = 0;
		char c = text.charAt(activeSlot);
		// A repeated press overwrites the last character. A new character is appended only while
		// the buffer holds fewer than columnCount characters.
		if (append && sb.length() >= 1)
			sb.setCharAt(sb.length() - 1, c);
		else if (sb.length() < columnCount) {
			sb.append(c);
		} else {
			// The buffer is full, so the repeat chain is dropped.
			lastCharIndex = -1;
		}
	}

	public static void setWriteBuffer(byte[] buffer, int position) {
		saveBuffer = buffer;
		pendingBytes = position;
	}

	public static void setReadBuffer(byte[] buffer, int position) {
		readBuffer = buffer;
		byteCursor = position;
	}

	public static int getWritePos() {
		return pendingBytes;
	}

	/**
	 * The write and read helpers below are big-endian and check no bounds. Running past the array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static void writeByte(int value) {
		saveBuffer[(pendingBytes++)] = (byte) value;
	}

	public static int readUnsignedByte() {
		return readBuffer[(byteCursor++)] & 0xFF;
	}

	public static int readUnsignedShort() {
		return (readBuffer[(byteCursor++)] & 0xFF) << 8
				| readBuffer[(byteCursor++)] & 0xFF;
	}

	public static void writeInt(int value) {
		saveBuffer[(pendingBytes++)] = (byte) (value >>> 24);
		saveBuffer[(pendingBytes++)] = (byte) (value >>> 16);
		saveBuffer[(pendingBytes++)] = (byte) (value >>> 8);
		saveBuffer[(pendingBytes++)] = (byte) value;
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
		saveBuffer = null;
		pendingBytes = 0;
	}

	public void init() {
		// The static initializers ran while canvasWidth and canvasHeight were still 0, so the view
		// and HUD bounds are recomputed here.
		viewWidth = canvasWidth;
		viewHeight = canvasHeight;
		heightCopy = canvasHeight;
		boundWidth = heightCopy - bottomY;
		bottomBound = canvasWidth;
		hudWidth = bottomBound - hudLeft;
		current = this;
		setState(-1);
		flags2[0] = offsetX;
		flags2[1] = offsetY;
		flags2[4] = viewWidth;
		flags2[5] = viewHeight;
		flags2[23] = 1;
		flags2[69] = 0;
		flags2[54] = 0;
		flags2[85] = 8;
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
		flags2[68] = level;
		difficulty2 = level;
		switch (level) {
		case 0:
			playerSpeed = 2;
			bulletSpeed = 10;
			flags2[27] = 0;
			flags2[24] = 0;
			flags2[25] = 4;
			break;
		case 1:
			playerSpeed = 3;
			bulletSpeed = 11;
			flags2[27] = 1;
			flags2[24] = 1;
			flags2[25] = 4;
			break;
		case 2:
			playerSpeed = 4;
			bulletSpeed = 12;
			flags2[27] = 2;
			flags2[24] = 2;
			flags2[25] = 4;
		}
	}

	public static void setState(int newState) {
		System.out.println("newState: " + newState);
		gameOver = false;
		// Every state change forces the next update to redraw and skip updateLayers for one tick.
		loadingDone = true;
		gameState = newState;
		needsRedraw = true;
		switch (gameState) {
		case -1:
			lastHit = 0;
			inputLocked = true;
			clearSoftKeys();
			flags2[84] = 0;
			needsRedraw = true;
			clearColor = 0;
			if ((menuActive) && (menu != null)) {
				menu.stop();
				selectedItem = -1;
			}
			break;
		case 3:
			clearSoftKeys();
			currentLevel = -1;
			selectedItem = -1;
			if ((menuActive) && (menu != null))
				menu.playOnce(4);
			bossHealth = lineHeight;
			introTimer = 40;
			break;
		case 0:
			dialogOpen = true;
			break;
		case 9:
			showMenu(22);
			break;

		}
	}

	public void update() {
		if (gameState == -1) {
			loadStage();
			return;
		}
		// While gameOver is set, the normal update is skipped entirely. Only a key, or the state 0
		// dialog path, clears it.
		if (gameOver) {
			if ((gameState == 0) && (flags[7] == 0))
				handleInput();
			else if (currentLevel == 67) {
				if (isPressed(131088) != 0) {
					setSoftKey(cursorX2, 0);
					setSoftKey(cursorY2, 1);
					gameOver = false;
					loadingDone = true;
					confirmOpen = false;
					if ((menuActive) && (menu != null)) {
						menu.setEnabled(flags2[43] == 1);
						if (!gameOver)
							menu.playLooped(selectedItem);
					}
				}
			} else {
				gameOver = false;
				loadingDone = true;
			}
			return;
		}
		if (gameState != 1)
			if (loadingDone) {
				needsRedraw = true;
				loadingDone = false;
			} else
				updateLayers();
		switch (gameState) {
		case 0:
			if ((isPressed(262144) != 0) && (getSoftKey(1) == 49)
					&& (!skipIntro)) {
				gameOver = true;
				confirmOpen = true;
				lastBonus2 = -1;
				if (cutsceneActive)
					showTextBox(0, 0, 0, 0, 0, null);
				return;
			}
			for (int i = 0; i < actors.length; i++) {
				// An actor is updated only if 0x10 is set. It must also have 0x8 set, or have
				// 0x100 clear and be unfocused-eligible: no focus entity, the focus entity itself,
				// or flagged 0x80.
				if ((actors[i].flags & 0x10) == 0)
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
			if (credits > 0) {
				credits--;
				if (credits == 0)
					flushCombo();
			}
			if ((audioReady) && (player.chainCount != 3)) {
				spawnSprite(player, null, 0, 3, 0);
				player.setSprite(playerSpeed);
				actorFilter = (2 * speed);
				player.setAnimFrame(0);
				player.speed = maxHealth;
				if (flags2[46] != 1)
					bgScroll += bgSpeed * menuLength;
				statsDirty = true;
				audioReady = false;
				allowWrites = true;
			}
			updatePlayer();
			if (player != null) {
				// frameData holds 13 entries per chain. A -1 at the current position triggers
				// updatePlayer2.
				if ((player.frameData[(13 * player.chainCount + player.chainSpeed[player.chainCount])] == -1)
						&& (!cutsceneActive))
					updatePlayer2();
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
						&& (flags2[21] <= 0))
					spawnSprite(null, player, bonusFrames[flags2[10]], 2, 0);
			}
			if (actorFilter > 0)
				actorFilter--;
			// countA runs down. Each time it reaches 0, one bomb is used and the count reloads
			// from speed. When no bombs are left, the normal sprites are restored.
			if ((bombCount <= 0) && (countA <= 0))
				break;
			countA -= 1;
			if (countA == 0) {
				if (bombCount > 0) {
					bombCount -= 1;
					countA = speed;
				} else {
					player.setSprite(playerSpeed);
					if (hasPendingA) {
						pendingActorA.setSprite(bulletSpeed);
						pendingActorA.setAnimFrame(pendingActorA.frameNo);
					}
					player.setAnimFrame(player.frameNo);
				}
			}
			break;
		case 1:
			handleInput();
			break;
		case 3:
			introTimer -= 1;
			if (introTimer < 0)
				if (flags2[90] == 1) {
					currentLevel = 85;
					releaseImagesExcept(levelTable[0]);
					setState(-1);
				} else if (flags2[16] > counters[2])
					setState(9);
				else {
					setState(6);
					showMenu(4);
				}
			for (int i = 0; i < actors.length; i++) {
				if ((actors[i].flags & 0x10) == 0)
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
				if ((actors[i].flags & 0x10) == 0)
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
			if (inputMode == 1) {
				if (isPressed(131088) != 0) {
					cutsceneActive = false;
					if (flags2[29] == 1)
						boss.setAttribute(3, 0);
				}
			} else if (isPressed(131088) != 0) {
				turnPage(0);
				for (int i = 0; i < actors.length; i++) {
					Sprite sprite = actors[i];
					if ((sprite.flags & 0x10) == 0)
						continue;
					short frame = sprite.frameData[(sprite.chainCount
							* 13 + sprite.chainSpeed[sprite.chainCount])];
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
		bossHealth -= 1;
		if (bossHealth <= -lineHeight)
			bossHealth = lineHeight;
	}

	public static void resetLevel() {
		actionId = -1;
		flags2[10] = 0;
		flags2[11] = 0;
		flags2[12] = 0;
		flags2[26] = 3;
		flags2[15] = 3;
		// Must follow the assignment above so the displayed number matches flags2[15].
		TextCanvas.setTempNumber(6, flags2[15]);
		flags2[16] = 0;
		flags2[18] = 0;
		flags2[13] = 0;
	}

}
