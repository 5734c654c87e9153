import java.io.IOException;

import javax.microedition.lcdui.Image;

// Class required to implement the game screen.
public class GameScreen extends KeyCanvas implements Runnable
{
	//************************************************************************
	// Members.
	//************************************************************************

	static int DRAWABLE_TILE_HEIGHT = 320;

	public static GameScreen instance;

	public static int canvasWidth;
	public static int canvasHeight;

	public static boolean appPaused;
	public static boolean needsRedraw;
	boolean hasStore;

	public static boolean inputLocked2 = false;

	public static boolean gamePaused;
	public static boolean gameOver2 = false;
	public static boolean debugMode3 = false;

	public static int actionId;
	static int coins;

	// Image control:
	// Keep of track of loaded images.
	public static Image[] images2 = new Image[401];
	public static boolean[] imageLoaded = new boolean[401];
	// Amount of loaded images.
	public static int loadedCount = 0;

	// Background HUD parameters.
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * These statics are read through instance, which Java resolves by class, so a null instance
	 * does not throw. Until load phase 3 recomputes them, they hold the defaults present at class
	 * initialisation.
	 */
	public static int viewWidth = instance.canvasWidth;
	public static int viewHeight = instance.canvasHeight;
	public static int bottomY = instance.offsetY;
	public static int heightCopy = instance.canvasHeight;
	public static int boundWidth = instance.heightCopy - instance.bottomY;
	public static int hudLeft = instance.offsetX;
	public static int bottomBound = instance.canvasWidth;
	public static int hudWidth = instance.bottomBound - instance.hudLeft;

	// Vertical margins used to keep the player inside the play area.
	private static int cameraX;
	private static int cameraY;

	public static int fatigueCounter = 0;

	public static boolean skipIntro = false;

	static int scrollPause;

	int clipX;
	int clipY;
	int tileCols;
	int tileRows;

	// Current level header, read from /maps.bin.
	static short[] flags;
	int layerIndex;
	byte[][] backLayer;
	private static int layerOneScroll;
	private static int backCol = 0; // Pixel offset inside the current background tile row.
	private static int backRow = 0; // Row of the scrolling tile map background.
	private static int layerOneSpeed = 0; // Scrolling speed of the background.
	private byte[] layerOneScript;
	private int bufferOffset;
	private static byte[] columnBuffer; // Ids of the actors spawned by the background script.
	byte[][] frameData;
	private static int frameSize;
	private static int animPhase = 0; // Pixel offset inside the current animated layer tile row.
	private static int animRow = 0; // Row of the animated layer.
	private static int animSpeed = 0; // Scrolling speed of the animated layer background.
	private boolean frontOnTop;
	private byte[] layerTwoScript;
	private int layerTwoIndex; // Read position in the animated layer script.
	private static byte[] layerTwoActors; // Ids of the actors spawned by the animated layer script.
	byte[] bgScript; // Spawn script read while the level scrolls.
	private static int bgIndex; // Index to read the spawn script.
	private static int bgScroll; // Scroll counter of the spawn script.
	public static int bgSpeed; // Speed used to advance the spawn script.

	static int actionLock;

	static short[][] levelTable;
	static byte[][] layerOneCache;
	static byte[][] layerTwoCache;
	static Sprite player;
	static Sprite pendingActorA;
	static Sprite pendingActorB;
	static int playerSpeed = 4;

	static int maxHealth;
	static Sprite boss;
	static int actorCount;
	static int level;

	static boolean hasPendingA;
	static boolean hasPendingB;

	public static int currentLevel = 0;

	// Sprite pool.
	static Sprite[] actors = null;

	static byte[] actorGrid = new byte[960];
	static int[] rowFlags = new int[12];

	// Control values for various uses.
	public static int[] flags2 = new int[92];

	// Current step of the loading process.
	private static int loadPhase;
	private static boolean autoRepeat = false;
	public static boolean debugMode = false;
	private static boolean cutsceneActive = false;
	private static boolean allowWrites = true;
	public static boolean entitiesEnabled = true;
	public static Sprite focusEntity;
	public static boolean fireHeld = false;

	// Sprite types spawned as shots, indexed by flags2[27] and flags2[11].
	static final int[][] animTable = {{28,29,30},{101,103,105},{34,35,36}};

	static int hudHeight = 11;

	static boolean muted = false;

	public static boolean statsDirty = false;

	// Sprite pool indices.
	private static int actorPoolHead = 0;
	private static int actorPoolTail = 0;
	private static byte[] actorPoolIndex;

	private static int loadStatus = 0;

	static boolean audioReady;

	static int gameMode = 1;

	// Set while a load step runs.
	static boolean inRender = false;

	public static int fontIndexA = 0;

	/**
	 * Each call runs exactly one load phase and advances loadPhase, so loading is spread over many
	 * calls. Phase 0 must run before phase 4, because phase 0 still sees the previous level's
	 * header in flags.
	 */
	private void loadStep()
	{
		// Mark the load step as running.
		inRender = true;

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

				audioReady = false;
				muted = false;

				inputLocked2 = false;

				KeyCanvas.clearSoftKeys();

				// Cancel if the vector is empty.
				if(actors != null)
				{
					// Release all Sprites.
					for(int i1 = 0; i1 < actors.length; i1++) GameScreen.releaseActor(actors[i1]);
				}

				// Load the level table on first use, else release the previous level's extra images.
				if(levelTable == null)
				{
					// Request resources from all the levels.
					levelTable = new short[9][];
					// Nine entries are read from /load.bin. Any flags[4] used as an index into
					// levelTable must be in 0..8.
					for (int i1 = 0; i1 < levelTable.length; i1++) levelTable[i1] = EffectManager.getEntryShorts("/load.bin", i1);
				}
				else
				{
					// flags still holds the header of the level being left here, because it is
					// only replaced in phase 4. That lets its extra image set be released.
					if(flags[4] != -1) releaseImages(levelTable[flags[4]]);
				}

				// Request image sets 5 and 2.
				requestImages(levelTable[5]);
				requestImages(levelTable[2]);

				loadPhase++;
			break;

			case 1:
				// Create the first layer cache.
				if(layerOneCache == null) layerOneCache = new byte[257][];
				loadPhase++;
			break;

			case 2:
				// Create the second layer cache.
				if(layerTwoCache == null) layerTwoCache = new byte[280][];
				loadPhase++;
			break;

			case 3:
				// Initialise vertical margins.
				cameraX = 5*instance.canvasHeight/100;
				// This is 5% of the canvas height, negated. For a canvas height of 320, cameraX is
				// 16 and cameraY is -16. The player may then stop 16 px below the top edge and go
				// 16 px past the bottom edge.
				cameraY = -5*instance.canvasHeight/100;

				// If any of the four HUD images is missing, they are loaded and the method returns
				// without advancing loadPhase, so phase 3 runs again on the next call.
				if((images2[307] == null) || (images2[306] == null) ||
					(images2[308] == null) || (images2[67] == null))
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
						images2[307] = Image.createImage("/hud_left.png");
						images2[308] = Image.createImage("/hud_right.png");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				// Calculate the screen dimensions.
				GameScreen.viewWidth = (images2[307].getWidth() + images2[306].getWidth()
					+ images2[308].getWidth());
				GameScreen.viewHeight = (images2[307].getHeight() + images2[67].getHeight());

				// Set new values.
				GameScreen.offsetX = (instance.canvasWidth - viewWidth) >> 1;
				// This centres the three-part HUD on the canvas. For example, a canvas width of
				// 240 and viewWidth of 200 give offsetX 20. The play area spans from hudLeft to
				// bottomBound, which is exactly the width of the centre image 306.
				GameScreen.offsetY = (instance.canvasHeight - viewHeight) >> 1;

				// The vertical play band runs from bottomY (below image 306) to heightCopy (the
				// bottom of image 307). boundWidth is its height.
				GameScreen.bottomY = offsetY + images2[306].getHeight();
				GameScreen.heightCopy = offsetY + images2[307].getHeight();
				GameScreen.boundWidth = heightCopy - bottomY;

				GameScreen.hudLeft = offsetX + images2[307].getWidth();
				GameScreen.bottomBound = hudLeft + images2[306].getWidth();
				GameScreen.hudWidth = bottomBound - hudLeft;

				flags2[0] = GameScreen.offsetX;
				flags2[1] = GameScreen.offsetY;
				flags2[4] = GameScreen.viewWidth;
				flags2[5] = GameScreen.viewHeight;
				flags2[3] = GameScreen.hudLeft - GameScreen.offsetX;
				flags2[6] = GameScreen.hudLeft;
				flags2[7] = GameScreen.hudWidth;
				flags2[8] = GameScreen.bottomY;
				flags2[9] = GameScreen.boundWidth;

				// Calculates the screen size of the map at the same time.
				clipX = GameScreen.hudWidth+64;
				clipY = GameScreen.boundWidth+128;

				// Size in tiles.
				tileCols = (clipX >> 5);
				tileRows = (clipY >> 5);

				loadPhase++;
			break;

			case 4:
				// Initialise control flags.
				flags2[29] = 0;
				flags2[28] = 0;

				// Initialise misc variables.
				actorCount = 0;
				level = 0;

				boss = null;
				flags2[89] = 0;

				allowWrites = true;

				gameMode = 1;

				autoRepeat = false;

				focusEntity = null;

				fireHeld = false;

				entitiesEnabled = true;

				clearSlots();
				for(int i1 = 0; i1 < EffectManager.maxGroups; i1++) EffectManager.active[i1] = false;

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
						for(int i1 = 0; i1 < actors.length; i1++)
						{
							// Build new Sprite.
							actors[i1] = new Sprite();

							// Dispose sprite.
							actors[i1].flags &= ~0x10;

							// Add sprite to the pool.
							actorPoolIndex[i1] = (byte) i1;
						}
					}

					// Start level information.
					flags = null;

					// Read the level header.
					flags = EffectManager.getEntryShorts("/maps.bin", currentLevel);

					// Game data is saved before the rest of the level header is applied.
					if(flags[14] == 1)
					{
						GameScreen.actionId = GameScreen.currentLevel;
						GameScreen.coins = flags2[16];
						// Save the game data.
						saveData();
					}

					layerIndex = flags[0];
					TextCanvas.setTempNumber(5, flags[15]);
					TextCanvas.setTempNumber(7, flags[16]);
					flags2[2] = flags[16];
					flags2[46] = 0;

					if(layerIndex != -1)
					{
						// The layer image is marked loaded and counted here, without loading it in
						// this step.
						imageLoaded[layerIndex] = true;
						loadedCount++;
					}

					// Load the map data of the background.
					backLayer = null;
					// The maximum scroll is the map height in pixels minus the visible height. For
					// example, 20 rows and boundWidth 256 give 640 - 256 = 384. Scrolling counts
					// down from there.
					if(flags[1] != -1)
					{
						// Load map vector.
						backLayer = loadByteTable("/maps.bin", flags[1]);

						// Calcular el desplazamiento vertical máximo.
						layerOneScroll = (backLayer.length << 5) - boundWidth;
						// Obtener la velocidad de scroll vertical de la capa.
						layerOneSpeed = flags[8];
						layerOneScript = null;

						// Does the background has script?
						if(flags[9] != -1)
						{
							// Load script.
							layerOneScript = EffectManager.getEntryBytes("/maps.bin", flags[9]);

							// Position the script data beginning.
							GameScreen.loadScript(layerOneScript, 0);

							bufferOffset = 0;
							columnBuffer = new byte[16];

							// Delete contents of the buffer.
							for (int i1 = 0; i1 < 16; i1++) columnBuffer[i1] = -1;
						}
					}
					else
					{
						// Is the special effect for this area set?
						if(flags[17] != -1)
						{
							EffectManager.setupGroup(0, flags[17], canvasWidth / 2, 0, 2, canvasWidth);

							// Use the special effect.
							EffectManager.active[0] = true;
						}
					}

					// Load the map data of the animated layer.
					frameData = null;
					if(flags[2] != -1)
					{
						// Load map vector.
						frameData = loadByteTable("/maps.bin", flags[2]);

						// Calcular el desplazamiento vertical máximo.
						frameSize = (frameData.length << 5) - boundWidth;

						// Obtener la velocidad de scroll vertical de la capa animada.
						animSpeed = flags[10];
						frontOnTop = flags[13] == 1;

						// Does the layer has script?
						layerTwoScript = null;
						if(flags[11] != -1)
						{
							// Load script.
							layerTwoScript = EffectManager.getEntryBytes("/maps.bin", flags[11]);

							// Position the script data beginning.
							GameScreen.loadScript(layerTwoScript, 0);

							// Initialise loop controls.
							layerTwoIndex = 0;
							layerTwoActors = new byte[16];

							// Delete contents of the buffer.
							for (int i1 = 0; i1 < 16; i1++) layerTwoActors[i1] = -1;
						}
					}

					bgScript = null;
					// Load script.
					bgScript = EffectManager.getEntryBytes("/maps.bin", flags[3]);

					// Position the script data beginning.
					GameScreen.loadScript(bgScript, 0);

					bgIndex = 0;
					bgScroll = ((bgScript[bgIndex] & 0xff) * 32) - boundWidth;

					// Minimum value.
					if(bgScroll < 0) bgScroll = 32;

					bgSpeed = flags[12];

					// Does the level use an extra image set?
					if(flags[4] != -1)
					{
						// Yes, load image data.
						requestImages(levelTable[flags[4]]);
					}

					debugMode = (flags[6] == 0);

					skipIntro = (flags[7] == 1);
				}

				loadPhase++;
			break;

			case 5:
				if(actors != null)
				{
					for(int i1 = 0; i1 < actors.length; i1++)
					{
						// Dispose sprite.
						actors[i1].flags &= ~0x10;
					}
				}

				// Clear grid.
				for(int i1 = 0; i1 < 12; i1++)
				{
					// Clear row flags.
					rowFlags[i1] = 0;

					// Clear grid row.
					for (int i2 = 0; i2 < 80; i2++) actorGrid[i1*80+i2] = -1;
				}
				// actorGrid is 12 rows of 80 cells (960 in total). -1 marks an empty cell.
				player = null;
				flags2[69] = 0;

				EffectManager.releaseAll();

				loadPhase++;
			break;

			case 6:
				// Is this the main menu?
				if(currentLevel == -1)
				{
					setViewport(700,3500,8600,5000,4);

					GameScreen.fontIndexA = 1;
					// Show menu.
					GameScreen.showMenu(-1);

					GameScreen.setState(1);
				}
				else
				{
					GameScreen.setState(0);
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
		inRender = false;
	}

	private void updateLayers()
	{
		int rowA;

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
			final int prevBackRow = backRow;
			backRow = (layerOneScroll >> 5);

			// Has it any scripted extras?
			if(layerOneScript != null)
			{
				// Tracked actors move down by the layer speed every frame so they stay fixed to
				// the map. posY, dispY and prevY are kept equal.
				for(int i1 = 0; i1 < columnBuffer.length; i1++)
				{
					if(columnBuffer[i1] != -1)
					{
						// Control if the sprite is still alive.
						if(( actors[columnBuffer[i1]].flags & 0x10) != 0)
						{
							// Update extras position.
							actors[columnBuffer[i1]].posY += layerOneSpeed;
							actors[columnBuffer[i1]].dispY = (short) (actors[columnBuffer[i1]].posY);
							actors[columnBuffer[i1]].prevY = (short) (actors[columnBuffer[i1]].posY);

							actors[columnBuffer[i1]].extra=0;
						}
					}
				}

				// Script entries are row, column and type. An entry is consumed once the scroll
				// row drops to its row, so entries must be ordered by descending row.
				while((bufferOffset < layerOneScript.length) && (backRow <= (layerOneScript[bufferOffset])))
				{
					// Get information from the script.
					rowA = layerOneScript[bufferOffset++] & 0x00ff;
					final int colA = layerOneScript[bufferOffset++] & 0x00ff;
					int typeA = layerOneScript[bufferOffset++] & 0x00ff;

					// Are we using word messages?
					if((typeA & 0x80) != 0)
					{
						// When the high bit of the type byte is set, the type spans two bytes and
						// holds 15 bits. For example, 0x81 0x05 gives type 0x105.
						typeA = ((typeA & 0x7f) << 8) | (layerOneScript[bufferOffset++] & 0x00ff);
					}

					// Entries are still consumed outside game mode 1 or during a cutscene. They
					// are skipped, not delayed.
					if((gameMode == 1) && (cutsceneActive == false))
					{
						// Is this message the end.
						if(typeA == 1)
						{
							clearActors(layerOneScript, bufferOffset);
							GameScreen.loadScript(layerOneScript, bufferOffset);
						}
						else
						{
							final Sprite extraA = spawnSprite(null,null,typeA,0,0);
							if(extraA != null)
							{
								// Fill scroller array.
								for(int i1 = 0; i1 < columnBuffer.length; i1++)
								{
									// A slot is reused when it is empty or its actor's 0x10 flag
									// is cleared. If all 16 slots are taken, the new actor is
									// spawned but does not scroll with the layer.
									if((columnBuffer[i1] == -1) || ((actors[columnBuffer[i1]].flags & 0x10) == 0))
									{
										columnBuffer[i1] = extraA.id;
										break;
									}
								}

								// Set sprite position.
								extraA.posX = hudLeft + (colA << 5)+extraA.offX;
								// This places the actor at its tile's screen position: row * 32
								// pixels from the map top, shifted by the current scroll, relative
								// to bottomY.
								extraA.posY = bottomY - ((layerOneScroll - (rowA << 5)))+extraA.offY;
							}
						}
					}
				}
			}
		}

		// Animated layer.
		if(frameData != null)
		{
			// Update animated background scroll position.
			frameSize -= (flags2[13] == 0 ? animSpeed : animSpeed >> 1);
			// The animated layer and its tracked actors scroll at half speed while flags2[13] is
			// nonzero. The same amount must be used in both places or the actors drift off the
			// map.
			if(frameSize < 0)
			{
				// Update new Scrolling.
				frameSize = ((frameData.length << 5) - (hudHeight << 5)) + frameSize;

				// Start again the script loop.
				layerTwoIndex = 0;
			}

			animPhase = (frameSize & 0x001f);
			animRow = (frameSize >> 5);

			// Has it any scripted actors?
			if(layerTwoScript != null)
			{
				// Control if the sprite is still alive.
				for(int i1 = 0; i1 < layerTwoActors.length; i1++)
				{
					if((layerTwoActors[i1] != -1) && ((actors[layerTwoActors[i1]].flags & 0x10) != 0))
					{
						// Update actors position.
						actors[layerTwoActors[i1]].posY += flags2[13] == 0 ? animSpeed : animSpeed >> 1;
						actors[layerTwoActors[i1]].dispY = (short) (actors[layerTwoActors[i1]].posY);
						actors[layerTwoActors[i1]].prevY = (short) (actors[layerTwoActors[i1]].posY);

						actors[layerTwoActors[i1]].extra = 0;
					}
				}

				while((layerTwoIndex < layerTwoScript.length) && (animRow <= (layerTwoScript[layerTwoIndex])))
				{
					// Get information from the script.
					rowA = layerTwoScript[layerTwoIndex++] & 0x00ff;
					final int colA = layerTwoScript[layerTwoIndex++] & 0x00ff;
					int typeA = layerTwoScript[layerTwoIndex++] & 0x00ff;

					// Are we using word messages?
					if((typeA & 0x80) != 0)
					{
						typeA = ((typeA & 0x7f) << 8) | (layerTwoScript[layerTwoIndex++] & 0x00ff);
					}

					if((gameMode == 1) && (cutsceneActive == false))
					{
						// Is this message the end.
						if(typeA == 1)
						{
							clearActors(layerTwoScript, layerTwoIndex);
							GameScreen.loadScript(layerTwoScript, layerTwoIndex);
						}
						else
						{
							final Sprite extraA = spawnSprite(null,null,typeA,2,0);
							if(extraA != null)
							{
								// Fill scroller array.
								for(int i1 = 0; i1 < layerTwoActors.length; i1++)
								{
									if((layerTwoActors[i1] == -1) || ((actors[layerTwoActors[i1]].flags & 0x10) == 0))
									{
										layerTwoActors[i1] = extraA.id;
										break;
									}
								}

								// Set sprite position.
								extraA.posX = hudLeft + (colA << 5)+extraA.offX;
								extraA.posY = bottomY - ((frameSize - (rowA << 5)))+extraA.offY;
							}
						}
					}
				}
			}
		}

		// Read the spawn script, if enabled.
		if((scrollPause == 0) && (gameMode == 1) && (cutsceneActive == false) && (actionLock <= 0))
		{
			// Unlike the layers, this script handles at most one entry per call, and it uses 16 px
			// columns.
			bgScroll -= bgSpeed;
			rowA = bgScroll >> 5;

			// Check if the script has ended.
			if(bgIndex >= bgScript.length) return;

			// bgScroll keeps decreasing even after the script has ended.
			if((bgScript[bgIndex] & 0xff) > rowA)
			{
				// Get information from the script.
				final int aux = 0;
				rowA = bgScript[bgIndex++] & 0x00ff;
				final int colA = bgScript[bgIndex++] & 0x00ff;
				int typeA = bgScript[bgIndex++] & 0x00ff;
				// colB counts the bytes this entry used (3, or 4 for a two-byte type). If the
				// spawn fails while loadStatus is 2, the index is rewound by that amount and the
				// same entry is retried on the next call.
				int colB = 3;

				// Are we using word messages?
				if((typeA & 0x80) != 0)
				{
					typeA = ((typeA & 0x7f) << 8) | (bgScript[bgIndex++] & 0x00ff);
					colB = 4;
				}

				// Is this message the ending?
				if(typeA == 1)
				{
					clearActors(bgScript, bgIndex);
					// Read the next events.
					GameScreen.loadScript(bgScript, bgIndex);
				}
				else
				{
					final Sprite extraA = spawnSprite(null,null,typeA,3,0);
					if(extraA != null)
					{
						// This is the player?
						if(typeA == 0)
						{
							// Set the player.
							GameScreen.player = extraA;

							// Type 0 makes the spawned sprite the player. maxHealth is taken from
							// its speed after setSprite.
							extraA.setSprite(playerSpeed);
							extraA.setAnimFrame(0);

							maxHealth = player.speed;

							if(skipIntro == false)
							{
								KeyCanvas.setSoftKey(49, 1);
								needsRedraw = true;
							}
						}

						// Set sprite position.
						extraA.posX = offsetX + ((colA << 4));
						// The sprite starts with its bottom edge on bottomY.
						extraA.posY = bottomY - extraA.height;
					}
					// Was the sprite not spawned?
					else if (loadStatus == 2)
					{
						// Rewind index, to re-use the next info.
						bgIndex -= (colB);
					}
				}
			}
		}
	}

	private void updatePlayer2()
	{
		// rowA is used as a flag. It is set when no horizontal key is held and is cleared again by
		// the keys that choose their own frame, so the idle frame is used only when nothing else
		// was set.
		int rowA = 0;

		// Sprite state bit 4.
		boolean flyingA = (player.flags & 4) != 0;

		// Frames 7 and 6 only drift down.
		if (player.frameNo==7&&!flyingA)
		{
			// Frames 6 and 7 are set when the form changes. Until the mask 4 state bit is set,
			// input is ignored and the player only moves down 1 or 2 px per call.
			player.posY+=1;
			return;
		}

		if (player.frameNo==6&&!flyingA)
		{
			player.posY+=2;
			return;
		}

		// Move left.
		if(((KeyCanvas.isHeld(4) != 0) && fireHeld == false))
		{
			if(flags2[13] == 0)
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
				else if (flyingA)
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
				else if (flyingA)
					player.setAnimFrame(10);
			}
		}
		// Move right.
		else if(((KeyCanvas.isHeld(8) != 0) && fireHeld == false))
		{
			if(flags2[13] == 0)
			{
				player.posX+=8;
				if (player.frameNo!=3)
					if (player.frameNo==4)
						; // do nothing
					else
						player.setAnimFrame(3);
				else if (flyingA)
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
				else if (flyingA)
					player.setAnimFrame(12);
			}
		}
		else rowA = 1;

		// Move up.
		if(((KeyCanvas.isHeld(1) != 0) && fireHeld == false))
		{
			if(flags2[13] == 0)
			{
				// In form 1, moving up does not clear rowA, so the idle frame 8 is shown while
				// rising.
				rowA = 0;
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
				if(flags2[13] == 1)
				{
					player.posY+=10;
					rowA=0;
					if (player.frameNo!=0x0d)
						if (player.frameNo==0x0e)
							; // do nothing
						else
							player.setAnimFrame(13);
					else if (flyingA)
						player.setAnimFrame(14);
				}
				else
				{
					player.posY+=8;
				}
			}
		}

		// No movement animation set: use the idle one.
		if(rowA != 0)
		{
			if(flags2[13] == 0)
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
			if(player.posX < hudLeft) player.posX = hudLeft;
			else if((player.posX + player.offX + player.width) > bottomBound) player.posX = (bottomBound - player.offX - player.width);

			rowA = bottomY+cameraX;
			if(player.posY < rowA) player.posY = (bottomY+cameraX);
			else if((player.posY + player.offY + player.height) > heightCopy - cameraY)
				player.posY = (heightCopy-cameraY-player.offY) - player.height;
		}

		// Attack with the player.
		if(((KeyCanvas.isPressed(131072) != 0) && fireHeld == false && flags2[12] > 0 && flags2[28] == 0) ||
				muted == true)
		{
			// New shot.
			final Sprite newSprite = spawnSprite(null,player,animTable[flags2[27]][flags2[11]],2,0);
			// flags2[27] and flags2[11] must each be in 0..2 for animTable. muted forces a shot
			// regardless of keys or ammo, and it is cleared only once a shot is spawned.
			if(newSprite != null)
			{
				flags2[12]--;

				// Update HUD.
				statsDirty = true;

				muted = false;
			}
		}

		// Form 1 is left automatically when flags2[18] reaches 0. Otherwise the key toggles the
		// form, which needs flags2[18] > 0.
		if(fireHeld == false && cutsceneActive == false &&
			(((KeyCanvas.isPressed(16) != 0) && flags2[18] > 0) ||
			(flags2[13] == 1 && flags2[18] == 0)))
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
			flags2[13] = flags2[13] == 1 ? 0 : 1;
			// Frame 6 is set on entering form 1 and frame 7 on returning to form 0, which starts
			// the drift handled at the top of this method.
			if(flags2[13] == 1)
			{
				player.setAnimFrame(6);
			}
			else
			{
				player.setAnimFrame(7);
			}
		}
	}
}
