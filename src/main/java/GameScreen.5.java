import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends KeyCanvas implements Runnable
{
	Image           images[]   = new Image[2];

	/** The screen width. */
	static int       screenWidth  = 240;

	/** The screen height. */
	static int       screenHeight = 320;

	static int frameCounter = 0xffffffff;

	static int frameCounter2;

	public static MIDlet midlet;
	
	public static GameScreen instance;

	public static Thread           gameThread;

	public static int     canvasWidth;
	
	public static int     canvasHeight;
	
	public static boolean debugMode3;
	
	public static  boolean       menuActive;
	
	public static  boolean       musicOn;
	
	public static  boolean       inGame;
	
	public static boolean       muted2;
	
	public static String        saveName;
	
	public static String        dataPath;
	
	public static String        language;
	
	public static String        statusText2;
	
	public static boolean running        = true;

	public static boolean needsRedraw;
	
	public static TextCanvas bigFont;
	
	public static boolean       debugMode2    = false;

	public static int     speed;

	boolean         debugMode;

	int             t;
	
	public static boolean isRunningScript2 = false;

	public static int     maxLives = 4;

	public static int     cursorIndex;

	public static int     idleFrames = 0;

	static int     selectedItem = -1;

	int             dx         = -1;

	int             dy         = -1;

	public static int     tickCount = 0;

	public static boolean needsInitialization;

	public static boolean hasStore       = false;

	public static boolean gameOver2   = false;

	public static  int                     boxY;
	
	public static  int                     offsetX        = 0;
	
	public static  int                     offsetY        = 0;
	
	/**
	 * Static fields initialise in textual order, so this copies canvasWidth while it is still 0.
	 */
	public static  int                     viewWidth      = canvasWidth;
	
	public static  int                     viewHeight     = canvasHeight;
	
	public static int                     boundWidth     = heightCopy -
			bottomY;
	
	public static int                     hudSpan        = bottomBound -
			hudLeft;
	
	static int                            actionLock;
	
	static byte [] []                   layerOneCache;

	static Sprite                player;

	static Sprite                pendingActorA,
			pendingActorB;

	static int                   countA,
			difficulty                        = 1;
	
	static int                   actorFilter;
	
	static boolean               hasPendingA,
			hasPendingB;
	
	static Sprite []               actors                         = null;

	/**
	 * 12 rows of 80 cells, indexed 80 * row + cell, with one rowFlags entry per row.
	 */
	static byte []                      actorGrid                         = new byte [960];
	
	static int []                       rowFlags                          = new int [12];
	
	public static int []                  flags2                         = new int [92];

	private static GameScreen current;
	
	public static boolean     godMode        = false;

	public static  int                     debugLpd;
	
	public static  int                     damageDealt;
	
	public static boolean         statsDirty     = false;
	
	private static int                     actorPoolHead  = 0;
	
	private static int                     actorPoolTail  = 0;
	
	private static byte []      actorPoolIndex;

	private static int                     loadStatus     = 0;
	
	static boolean                 audioReady;

	static byte []              charWidths    = new byte [36];
	static byte []              charHeights   = new byte [36];
	static byte []              bulletSlots   = new byte [36];

	private static Sprite spawnSprite(Sprite pending, Sprite parent,
			int arg0, int rc, int mode)
	{
		loadStatus = 0;

		Sprite actor = pending;
		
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

			if (arg0 >= 0 && arg0 < layerOneCache.length
					&& layerOneCache[arg0] != null
					&& layerOneCache[arg0].length != 1 && parent == player)
			{
				setReadBuffer(layerOneCache[arg0], 10);

				if ((readUnsignedByte()) == 1)
					loadStatus = 1;
			}

			return null;
		}

		actor.lastSprite = -1;
		actor.lastFrame = -1;

		// BEGIN: Register sprite
		{
			int found = 0;

			int start = rowFlags[rc];

			int i = start + 1;
			if (i >= 80)
				i = 0;

			while (i != start) {
				if (i >= 80)
					i = 0; // wrap around

				// already tried all
				if (start == i)
					break;

				// A cell is free if it is empty or its occupant has lost flag 0x10. The search
				// starts after rowFlags[rc] and wraps at 80, and never examines the start cell.
				if (actorGrid[80 * rc + i] != -1
						&& (actors[actorGrid[80 * rc + i]].flags & 0x10) != 0) {
					i++;
					continue;
				}

				// set next cell
				rowFlags[rc] = i;

				actorGrid[80 * rc + i] = actor.id;

				actor.lastSprite = rc;
				actor.lastFrame = i;

				found = 1;
				break;
			}

			if (found == 0) {
				actor.flags &= ~0x10;

				// no free cell -> abort registration.
				actorPoolIndex[actorPoolHead++] = actor.id;
				if (actorPoolHead >= 80)
					actorPoolHead = 0;

				return null;
			}
		}
		// END: Register sprite

		actor.flags = 4;
		actor.flags |= 0x10;
		actor.flags |= 0x20;

		actor.mode = 0;
		actor.dirty = 0;
		actor.extra = 0;
		actor.owner = 0;
		actor.width = 0;
		actor.height = 0;
		actor.paramA = 0;
		actor.paramB = 0;
		actor.paramC = 0;

		actor.layer = -1;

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

			boolean mr = false;

			// An entry of length 1 marks an unusable template. Both that and a failed load return
			// the actor to the pool with loadStatus 1.
			if (layerOneCache[arg0] == null) {
				layerOneCache[arg0] = EffectManager.getEntryBytes("/objects.bin", arg0);

				if (layerOneCache[arg0] == null) {
					loadStatus = 1;
					actor.flags &= ~0x10;
					mr = true;
				} else if (layerOneCache[arg0].length == 1) {
					loadStatus = 1;
					actor.flags &= ~0x10;
					mr = true;
				}
			} else {
				if (layerOneCache[arg0].length == 1) {
					loadStatus = 1;
					actor.flags &= ~0x10;
					mr = true;
				}
			}

			if (mr) {
				actorPoolIndex[actorPoolHead++] = actor.id;
				if (actorPoolHead >= 80)
					actorPoolHead = 0;

				return null;
			}

			// read the whole template into the loader object
			setReadBuffer(layerOneCache[arg0], 0);

			// The template is read in this order: speed (2 bytes), parentIdx, four clip bytes,
			// behaviour bits, timerValue (2), sprite (2), frameSel (2), then four frame chains.
			// speed doubles as hit points, since damageSprite subtracts from it.
			actor.speed = readUnsignedShort();

			actor.parentIdx = readUnsignedByte();

			actor.clipDX = (short) readUnsignedByte();
			actor.clipDY = (short) readUnsignedByte();

			actor.clipW = (short) readUnsignedByte();
			actor.clipH = (short) readUnsignedByte();

			short behaviorType = (short) readUnsignedByte();

			if ((behaviorType & 0x1) != 0)
				actor.flags |= 0x200;

			if ((behaviorType & 0x2) != 0)
				actor.flags |= 0x400;

			if ((behaviorType & 0x4) != 0)
				actor.flags |= 8;

			// flags2[36] doubles a starting speed below 50 for actors without flag 8, so 30
			// becomes 60. The same flag quadruples damage to the player.
			if( flags2[36] == 1 && (actor.flags & 8) == 0 )
				if(actor.speed < 50)
					actor.speed *= 2;

			actor.timerValue = readUnsignedShort();

			actor.setSprite(readUnsignedShort());

			actor.frameSel = (short) readUnsignedShort();

			int indx = 0, count = 0;

			for (int e = 0; e < 4; e++) {
				// read frames count

				count = readUnsignedByte();

				for (indx = 0; indx < count; indx++) {
					actor.frameData[e * 13 + indx] = (short) readUnsignedShort();
				}

				// Each chain has 13 slots. A shorter chain ends with -1, while a full one has no
				// terminator.
				if (indx < 13)
					actor.frameData[e * 13 + indx] = -1;

				actor.chainSpeed[e] = 0;
				actor.chainProgress[e] = 0;
			}

			actor.chainCount = 1;
			actor.setAnimFrame(0);

		} else {
			actor.flags &= ~0x400;

			actor.clipDX = actor.clipDY = actor.clipW = actor.clipH = 0;

			for (int ip = 0; ip < 4; ip++) {
				actor.frameData[ip * 13] = -1;
				actor.chainSpeed[ip] = 0;
				actor.chainProgress[ip] = 0;
			}

			actor.flags &= ~0x200;

			if (mode == 1) {
				actor.setSprite(arg0);
				actor.setAnimFrame(0);
			}

			else if (mode == 2) {
				// transition
				actor.spriteIndex = -1;

				actor.frameSel = arg0;
				actor.mode = 1;

				actor.width = (short) viewWidth;
				actor.height = 10;
				actor.clipW = 0;
			} else if (mode == 3) {
				actor.spriteIndex = -1;

				actor.mode = 2;
			}
		}

		actor.value = 1;
		actor.flags |= 0x40;

		if (parent != null) {
			// Centres the child on the parent: parent at 100 with width 20 and child width 4 gives
			// 108. Start and previous positions match, so no move is replayed from an old spot.
			actor.posX = actor.parent.posX + (actor.parent.width >> 1) - (actor.width >> 1);
			actor.posY = actor.parent.posY + (actor.parent.height >> 1) - (actor.height >> 1);
			actor.dispX = (short) actor.posX;
			actor.dispY = (short) actor.posY;
			actor.prevX = (short) actor.posX;
			actor.prevY = (short) actor.posY;

			// Ownership is flattened one level, so checks like parent == player still match for
			// spawns made by the player's children.
			actor.parent = parent.parent == null ? parent : parent.parent;
		}

		if ((actor.flags & 0x200) != 0 && arg0 != 0) {
			// automatic registration by sprite type
			byte list[];

			// Player-owned flag 8 actors go to charWidths, other flag 8 actors to charHeights, and
			// the rest to bulletSlots. If the list is full, the actor stays unlisted.
			if ((actor.flags & 8) != 0) {
				if (actor.parent != player)
					list = charHeights;
				else
					list = charWidths;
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

	public static void damageSprite(Sprite sprite, int healthCount)
	{
		// it's a cheat !!!
		if (godMode)
			if (sprite == player)
				return;

		if( sprite == player )
			if( flags2[36] == 1 )
				healthCount *= 4;

		if (sprite == player
				&& (actorFilter > 0 || countA > 0 || actionLock > 0))
			return;

		// trigger player protection and defense
		if (healthCount > 0) {

			// A pending actor takes the hit instead of the player, A before B. Any hit sets
			// actorFilter, which blocks player damage while positive.
			if (sprite == player && hasPendingA) {
				damageSprite(pendingActorA, healthCount);
				actorFilter = difficulty * speed;

				statsDirty = true;
				return;
			} else if (sprite == player && hasPendingB) {
				damageSprite(pendingActorB, healthCount);
				actorFilter = difficulty * speed;

				statsDirty = true;
				return;
			} else if (sprite == player)
				actorFilter = difficulty * speed;
		}

		// compute health loss for player
		if (sprite == player
				&& flags2[13] == 1) {

			// With flags2[13] set, the player takes 80% rounded down: 7 becomes 5, and 1 becomes 0
			// without marking stats dirty.
			damageDealt = (healthCount * 80) / 100;
			sprite.speed -= damageDealt;

			if (damageDealt != 0)
				statsDirty = true;
		} else {
			if (sprite == player) {
				damageDealt = healthCount;

				if (healthCount == 0)
					return;

				// mark changes in the interface to draw
				statsDirty = true;

			} else
				debugLpd = healthCount;

			sprite.speed -= healthCount;
		}

		// kill
		if (sprite.speed <= 0) {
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

			sprite.chainCount = 3;
			sprite.chainSpeed[3] = 0;
			sprite.chainProgress[3] = 0;
			sprite.dirty = 0;

			runActorScript(sprite);

			if (sprite != player) {
				// add score

				if (sprite.parent != player
						&& (sprite.flags & 8) == 0)
					addScore(sprite.timerValue);

				if (sprite.frameData[3
						* 13
						+ sprite.chainSpeed[3]] == -1) {
				}

				sprite.flags &= ~0x400;
			} else {
				// flags2[15] counts lives. Going below 0 saves and switches to state 3.
				flags2[15]--;
				statsDirty = true;

				// mark changes in the interface to draw
				TextCanvas.setTempNumber(6, flags2[15]);

				if (flags2[15] < 0) {
					saveData();
					setState(3);
				} else {
					audioReady = true;
				}
			}
		} else {
			// A survivor starts its hit chain only if no chain is running.
			if (sprite.chainCount != 0)
				return;

			sprite.chainCount = 2;
			sprite.chainSpeed[2] = 0;
			sprite.chainProgress[2] = 0;
			runActorScript(sprite);
		}
	}
	
	public void updateSprite(Sprite sprite)
	{
		// Stops counting at -1, which ends the interpolation below.
		if (sprite.dirty >= 0)
			sprite.dirty--;

		runActorScript(sprite);
		sprite.update();

		if (sprite.rangeEnd != -1)
			EffectManager.updateGroup(sprite.rangeEnd);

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
				byte lX = (byte) ((sprite.links[i] >> 0) & 0xFF);

				int dx = (actors[lX].posX + (actors[lX].width >> 1))
						- (sprite.posX + (sprite.width >> 1));
				int dy = (actors[lX].posY + (actors[lX].height >> 1))
						- (sprite.posY + (sprite.height >> 1));

				int dist = approxMagnitude(dx, dy);

				if (dist < minC) {
					// they're too close

					if (dist == 0)
						dist = 1;

					int ddx = ((dist - minC) >> 1) * dx / dist;
					int ddy = ((dist - minC) >> 1) * dy / dist;

					sprite.posX -= ddx;
					sprite.posY -= ddy;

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

		if (sprite.dirty >= 0)
			// animation
			if (sprite.extra > 0) {
				// prevX holds the target and dispX the start (see setMoveTarget), so as dirty
				// counts down to 0 the sprite slides onto the target. Example: start 0, target 30,
				// extra 3: dirty 1 gives 30 + 1 * (0 - 30) / 3 = 20, and dirty 0 gives 30.
				sprite.posX = sprite.prevX
						+ sprite.dirty
						* (sprite.dispX - sprite.prevX)
						/ sprite.extra;

				sprite.posY = sprite.prevY
						+ sprite.dirty
						* (sprite.dispY - sprite.prevY)
						/ sprite.extra;
			}

		// tail
		if (sprite.rangeStart != -1)
			EffectManager.recordTrail(sprite.rangeStart);

		// tail anim
		if (sprite.rangeEnd != -1)
			EffectManager.updateGroup(sprite.rangeEnd);

		// delete if out of bounds
		if (sprite.posX < offsetX - (viewWidth >> 1)
				|| sprite.posX > offsetX + viewWidth + (hudSpan >> 1)
				|| sprite.posY < offsetY - (viewHeight >> 1)
				|| sprite.posY > offsetY + viewHeight + (boundWidth >> 1))
			releaseActor(sprite);
	}

	// --------------------------------------------------------------------------
	// -- COLLISION
	// --------------------------------------------------------------------------

	public void checkCollisions()
	{
		final Sprite sCache[] = null;

		Sprite sa;
		Sprite sb;
		
		// -*- NPC bullets vs PLAYER ----------------------------------------
		
		if( TextCanvas.verifyText1() )
			return;
		
		if (player != null) {
			if (actorFilter <= 0)
				for (int ni = 0; ni < charHeights.length; ni++) {
					if (bulletSlots[ni] == -1)
						continue;

					sb = actors[bulletSlots[ni]];

					// Only actors with flag 0x400 collide. Behaviour bit 2 sets it, and a kill
					// clears it.
					if ((sb.flags & 0x400) == 0)
						continue;

					if (collides(player, sb))
						damageSprite(player, sb.parentIdx);
				}

			// collision with enemy
			for (int ni = 0; ni < charHeights.length; ni++) {
				if (charHeights[ni] == -1)
					continue;

				sb = actors[charHeights[ni]];

				if ((sb.flags & 0x400) == 0)
					continue;

				if (collides(player, sb)) {
					if (actorFilter <= 0)
						damageSprite(player, sb.parentIdx);
					// Contact damage is each side's parentIdx applied to the other.
					damageSprite(sb, player.parentIdx);
				}
			}
		}

		// detect friend -> enemy
		for (int ni = 0; ni < charWidths.length; ni++) {
			if (charWidths[ni] == -1)
				continue;

			// friend
			sa = actors[charWidths[ni]];

			sa.flags |= 0x10000;

			if ((sa.flags & 0x400) != 0) {
				for (int ei = 0; ei < bulletSlots.length; ei++) {
					if (bulletSlots[ei] == -1)
						continue;

					// enemy shot
					sb = actors[bulletSlots[ei]];

					if (sb.speed <= 0)
						continue;

					if ((sb.flags & 0x400) == 0)
						continue;

					if (collides(sa, sb)) {
						damageSprite(sa, sb.parentIdx);
						damageSprite(sb, 1);
					}
				}
			}

			sa.flags &= ~0x10000;
		}
	}

	public boolean collides(Sprite a, Sprite b)
	{
		Sprite sCache[] = null;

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

	public static void setMoveTarget(Sprite state,
			Sprite sprite, int dispX, int dispY, boolean inverse)
	{
		// With inverse the offset is from the camera origin, otherwise from the sprite's position.
		// prevX/prevY take the target and dispX/dispY the start.
		sprite.prevX = (short) (inverse ? offsetX + dispX : sprite.posX
				+ dispX);
		sprite.prevY = (short) (inverse ? offsetY + dispY : sprite.posY
				+ dispY);

		sprite.dispX = (short) sprite.posX;
		sprite.dispY = (short) sprite.posY;

		// compute interpolation
		int dist = approxMagnitude(sprite.prevX - sprite.dispX,
				sprite.prevY - sprite.dispY);

		// slow speed
		int sp = sprite.value;
		if (flags2[13] == 1) {
			if (state.timerValue > 0)
				sp = sprite.value >> 1;
		}

		// The floor of 1 also keeps the division below from dividing by zero.
		if (sp <= 0)
			sp = 1;

			// Frames for the move are distance over speed, so 30 pixels at value 10 gives extra 3
			// and dirty 2. A result of 1 or less becomes a single step that lands on the target
			// next frame.
			sprite.extra = (short) (dist / sp);

			sprite.dirty = (short) (sprite.extra - 1);

			if (sprite.dirty <= 0) {
				sprite.extra = 1;
				sprite.dirty = 1;
			}
	}
}
