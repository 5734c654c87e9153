import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas and game state held in static fields. runActorScript interprets each actor's bytecode
 * scripts against this state.
 */
public class GameScreen extends KeyCanvas implements Runnable {

    Image[] images = new Image[2];
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int frameCounter = -1;
    static int tickCounter;
    public static MIDlet midlet;
    public static GameScreen instance;
    public static Thread gameThread;
    public static int canvasWidth;
    public static int canvasHeight;
    public static boolean menuActive;
    public static boolean musicOn;
    public static boolean inGame;
    public static boolean muted2;
    public static String saveName;
    public static String dataPath;
    public static String language;
    public static String statusText2;

    public static boolean running = true;
    public static boolean needsRedraw;
    public static SoundPlayer menu;
    public static TextCanvas bigFont;
    public static TextCanvas[] fonts;
    boolean dirty;
    public static boolean isRunningScript =false;
    public static int cursorIndex;
    static int selectedItem = -1;
    public static boolean inputLocked2 = false;
    public static int[] counters = new int[3];
    public static int actionId;
    public static boolean buttonHeld = false;
    public static int focusIndex = -1;
    public static int inputMode;
    public static int margin = 4;
    public static int baseX;
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * viewWidth copies canvasWidth once, at class initialization, and later changes to canvasWidth
     * do not reach it. instance is not dereferenced because the field is static.
     */
    public static int viewWidth = instance.canvasWidth;
    public static int viewHeight = instance.canvasHeight;
    public static int fatigueCounter = 0;
    public static boolean skipIntro = false;
    static short[] flags;
    private static int layerOneSpeed = 0;
    private static int animTimer = 0;
    public static int bgSpeed;
    static int actionLock;
    static short[][] levelTable;
    static byte[][] layerTwoCache;
    static Sprite player;
    static Sprite pendingActorA;
    static Sprite pendingActorB;
    static int countA;
    static int bombCount;
    static Sprite boss;
    static boolean hasPendingA;
    static boolean hasPendingB;
    public static  int currentLevel = 0;
    static Sprite[] actors = null;
    public static int[] flags2 = new int[92];
    private static GameScreen current;
    private static int clearColor;
    private static boolean autoRepeat = false;
    private static boolean secondFlag = false;
    private static int randomSeed;
    public static boolean debugMode = false;
    private static boolean cutsceneActive = false;
    private static boolean pauseRequested = false;
    private static boolean allowWrites = true;
    public static boolean entitiesEnabled = true;
    public static Sprite focusEntity;
    public static boolean fireHeld = false;
    public static boolean statsDirty = false;
    public static boolean fatigued = false;
    private static int loadStatus = 0;
    private static int fillColor;
    private static int rectX;
    private static int rectY;
    private static int rectW;
    private static int rectH;
    static int gameMode = 1;

    /**
     * Runs an actor's current script chain from its saved position until it has to wait, stops, or
     * its chain ends. Operands come from one shared reader in the order each opcode expects, so
     * every case must consume all of them.
     */
    public static void runActorScript(Sprite actor) {
        // A pending layer value becomes the current chain's resume position and ends the cutscene.
        // Nothing else runs on this call.
        if (inputLocked2 && actor.layer != -1) {
            inputLocked2 = false;
            actor.chainProgress[actor.chainCount] = (short) actor.layer;
            actor.layer = -1;
            cutsceneActive = false;
            if (flags2[29] == 1) {
                boss.flags |= 0x20;
            }
            return;
        } else if (cutsceneActive && (actor.flags & 0x40) != 0) {
            return;
        }
        // frameData holds 13 script ids per chain, ended by -1. For example, chainCount 1 with
        // chainSpeed[1] 4 reads index 17. An empty current entry drops the actor back to chain 0
        // for the next call.
        if (actor.frameData[actor.chainCount * 13 + actor.chainSpeed[actor.chainCount]] == -1) {
            actor.chainCount = 0;
            return;
        }
        // With flags2[30] set, holding key 16 clears the wait so the script runs on this call.
        if (flags2[30] == 1 && KeyCanvas.isHeld(16) != 0) {
            actor.dirty = 0;
        }
        // run script commands until the actor has to wait or its chain stops
        while ((actor.flags & 0x1000) == 0 && (actor.dirty <= 0 || actor.chainCount == 2)) {
            short scriptId = actor.frameData[actor.chainCount * 13 + actor.chainSpeed[actor.chainCount]];
            if (scriptId == -1) {
                return;
            }
            // Scripts are loaded on first use and stay cached by id. scriptId must be within the
            // bounds of layerTwoCache.
            if (layerTwoCache[scriptId] == null) {
                System.out.println(new StringBuffer().append("Loading script = ").append(scriptId).toString());
                layerTwoCache[scriptId] = EffectManager.getEntryBytes("/scripts.bin", scriptId);
            }
            boolean chainAdvanced = false;
            setReadBuffer(layerTwoCache[scriptId], actor.chainProgress[actor.chainCount]);
            short prevPos = actor.chainProgress[actor.chainCount];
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
                        actor.chainProgress[actor.chainCount] = (short) target;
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
                                if (flags2[29] == 1) { boss.setAttribute(3, 0); }
                                gameMode = 2;
                                if (!skipIntro) {
                                    setSoftKey(46, 0);
                                }
                                setSoftKey(47, 1);
                                break opcodeSwitch;
                            }
                            gameMode = 3;
                            flags2[49] = 0;
                            setSoftKey(-1, 0);
                            if (flags[14] == 1) {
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
                            pauseRequested = (value == 1);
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
                        case 0x0c: // enable / disable debug mode
                            debugMode = (value == 1);
                            break opcodeSwitch;
                        case 0x0d: // reset level state
                            hasPendingA = false;
                            hasPendingB = false;
                            countA = 0;
                            bombCount = 0;
                            currentLevel = flags[5];
                            // Level 85 replaces flags[5] whenever flags2[90] is 1, unless flags[5]
                            // is -1.
                            if (currentLevel != -1 && flags2[90] == 1) {
                                currentLevel = 85;
                            }
                            releaseImagesExcept(levelTable[0]);
                            setState(-1);
                            break opcodeSwitch;
                        case 0x0e: { // add a slot's actor (or self) to entity group list
                            Sprite target = actor;
                            // A value of -1 means the actor itself. Any other value names one of
                            // this actor's slots.
                            if (value != -1) {
                                target = actors[actor.slots[value]];
                            }
                            EffectManager.addGroup(target);
                            break opcodeSwitch;
                        }
                        case 0x0f: // set background-layer scroll speed
                            bgSpeed = (value == 0) ? 0 : flags[12];
                            break opcodeSwitch;
                        case 0x10: // attach / detach the sprite's parent group
                            if (value == 1) {
                                if (actor.parent != null) {
                                    actor.parent.blend   = actor.blend;
                                    actor.parent.alpha   = actor.alpha;
                                    actor.parent.maxAlpha = actor.maxAlpha;
                                    EffectManager.addGroup(actor.parent);
                                }
                            } else if (actor.parent != null && actor.parent.rangeEnd != -1) {
                                EffectManager.groupTargets[actor.parent.rangeEnd] = null;
                                EffectManager.active[actor.parent.rangeEnd] = false;
                                actor.parent.rangeEnd = -1;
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
                            if (menuActive && menu != null) {
                                selectedItem = value;
                                menu.playLooped(value);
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
                            if (target == null || target.rangeEnd == -1) {
                                break opcodeSwitch;
                            }
                            EffectManager.groupTargets[target.rangeEnd] = null;
                            EffectManager.active[target.rangeEnd] = false;
                            target.rangeEnd = -1;
                            break opcodeSwitch;
                        }
                        case 0x15:
                            if (flags[14] == 1) {
                                saveData();
                            }
                            break opcodeSwitch;
                        case 0x16: // play a track once
                            if (menuActive && menu != null) {
                                selectedItem = -1;
                                menu.playOnce(value);
                            }
                            break opcodeSwitch;
                        case 0x17: // resume the looped track
                            if (menuActive && menu != null) {
                                // Level 67 always restarts track 6, and tracks 1 and 5 are resumed
                                // as they were. In any other state the value is stored but track 0
                                // plays.
                                if (currentLevel == 67) {
                                    selectedItem = 6;
                                    menu.playLooped(6);
                                }
                                else if (selectedItem == 1 || selectedItem == 5) {
                                    menu.playLooped(selectedItem);
                                } else {
                                    selectedItem = value;
                                    menu.playLooped(0);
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
                                    if ((actors[k].flags & 0x10) != 0 && (actors[k].flags & 0x400) != 0
                                            && actors[k] != player && actors[k].parent != player) {
                                        damageActor(actors[k], 10000000);
                                    }
                                }
                            }
                            break opcodeSwitch;
                        case 0x1b:
                            statsDirty = true;
                            break opcodeSwitch;
                        case 0x1c:
                            fatigued = true;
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
                                damageActor(pendingActorA, 10000000);
                                pendingActorA = null;
                            }
                            if (hasPendingB) {
                                hasPendingB = false;
                                damageActor(pendingActorB, 10000000);
                                pendingActorB = null;
                            }
                            setReadBuffer(layerTwoCache[scriptId], resumePos);
                            break;
                        }
                        case 0x1e:
                            if (flags2[16] > counters[2]) {
                                setState(9);
                                break opcodeSwitch;
                            }
                            setState(6);
                            setSubState(4);
                            break opcodeSwitch;
                        case 0x1f: {
                            actionId = value;
                            saveData();
                            break opcodeSwitch;
                        }
                        case 0x20:
                            layerOneSpeed = 0;
                            animTimer = 0;
                            break opcodeSwitch;
                        default:
                            break opcodeSwitch;
                    }

                    // only fields 0x18 and 0x1d reach this point
                    if (field == 0x18 && hasPendingA) {
                        // Attribute 3 is set to 1 when flag 0x20 is clear and to 0 when it is set.
                        pendingActorA.setAttribute(3, (pendingActorA.flags & 0x20) == 0 ? 1 : 0);
                    }
                    if (field == 0x18 && hasPendingB) {
                        pendingActorB.setAttribute(3, (pendingActorB.flags & 0x20) == 0 ? 1 : 0);
                    }
                    // For both fields the value is also compared with flags2[13]. A change sets
                    // flags2[86] to 10, restarts fatigueCounter and switches the player between
                    // frames 6 and 7, so player must be non-null whenever the value differs.
                    flags2[86] = 0;
                    if (value != flags2[13]) {
                        flags2[86] = 10;
                        fatigueCounter = 0;
                        flags2[13] = (value == 1) ? 1 : 0;
                        if (flags2[13] == 1) {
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
                    // key comes from one byte, but flags2 has 92 entries, so scripts must use keys
                    // 0 to 91.
                    flags2[key] = val;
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
                    flags2[destVar] = val;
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
                    int spawnArg = readUnsignedByte();
                    int spawnType = readUnsignedShort();
                    int storeSlot = readUnsignedByte();
                    boolean paused = readUnsignedByte() == 1;
                    int spawnParam = readUnsignedByte();
                    // Slot 254 spawns at absolute coordinates with no owner and stores nothing.
                    // 255 stores nothing either. Any other value records the new actor's id in
                    // that slot.
                    boolean absolute = storeSlot == 254;
                    int offX = interpretOps(actor);
                    int offY = interpretOps(actor);
                    int flagged = readUnsignedByte();
                    Sprite owner = absolute ? null : actor;
                    // The position after this command's operands is saved and restored around
                    // spawnSprite, so the reader points back into this script whatever the spawn
                    // call reads.
                    int resumePos = getReadPos();
                    Sprite spawned = spawnSprite(null, owner, spawnType, spawnParam, spawnArg);
                    setReadBuffer(layerTwoCache[scriptId], resumePos);
                    if (spawned == null) {
                        if (loadStatus != 1 && actor.chainCount != 2) {
                            actor.dirty = 1;
                        }
                        if (loadStatus == 1) {
                            break;
                        }
                        // Returning before the read position is saved leaves chainProgress at this
                        // spawn command, so the spawn is tried again on a later call. Setting
                        // dirty to 1 makes the actor wait first, except on chain 2, which ignores
                        // the wait counter. With loadStatus 1 the command is given up and the
                        // script moves on.
                        return;
                    }
                    if (spawned != null) {
                        // The offsets place the sprite's center. For example, actor posX 100, offX
                        // 8 and width 16 give posX 100.
                        spawned.posX = (absolute ? 0 : actor.posX) + offX - (spawned.width >> 1);
                        spawned.posY = (absolute ? 0 : actor.posY) + offY - (spawned.height >> 1);
                        spawned.dispX = spawned.prevX = (short) spawned.posX;
                        spawned.dispY = spawned.prevY = (short) spawned.posY;
                        spawned.extra = 0;
                        spawned.dirty = 0;
                        spawned.flags = (short) (paused ? spawned.flags | 0x40 : spawned.flags & ~0x40);
                        if (flagged == 1) {
                            spawned.flags |= 0x80;
                        }
                    }
                    spawned.tag = -1;
                    if (storeSlot != 255 && storeSlot != 254) {
                        // The actor previously held in the slot loses its tag, so only the current
                        // occupant points back at this owner.
                        if (actor.slots[storeSlot] != -1) {
                            actors[actor.slots[storeSlot]].tag = -1;
                        }
                        actor.slots[storeSlot] = spawned.id;
                        spawned.tag = actor.id;
                    }
                    break;
                }
                case 0x4D: { // configure motion on an actor and its group members
                    int objSlot = readUnsignedByte();
                    Sprite motionTarget = (objSlot == 0xff) ? actor :
                            (actor.slots[objSlot] == -1 ? null : actors[actor.slots[objSlot]]);
                    int spriteId = readUnsignedByte();
                    boolean spriteFlag = (spriteId == 1);
                    int velX = interpretOps(actor);
                    int velY = interpretOps(actor);
                    if (motionTarget == null) {
                        break;
                    }
                    setMoveTarget(actor, motionTarget, velX, velY, spriteFlag);
                    if ((motionTarget.flags & 0x2000) != 0) {
                        // With flag 0x2000, the same motion goes to every actor held in the
                        // target's slots.
                        for (int i = 0; i < motionTarget.slots.length; i++) {
                            if (motionTarget.slots[i] != -1) {
                                setMoveTarget(actor, actors[motionTarget.slots[i]], velX, velY, spriteFlag);
                            }
                        }
                    }
                    break;
                }
                case 0x49: {
                    randomSeed = readUnsignedShort();
                    secondFlag = readUnsignedByte() == 1;
                    frameCounter++;
                    break;
                }
                case 0x4C: { // link two actors
                    int arg1 = readUnsignedByte();
                    Sprite actorA = arg1 == 255 ? actor : actor.slots[arg1] < 0 ? null : actors[actor.slots[arg1]];
                    int arg2 = readUnsignedByte();
                    Sprite actorB = arg2 == 255 ? actor : actor.slots[arg2] < 0 ? null : actors[actor.slots[arg2]];
                    byte r = (byte) interpretOps(actor);
                    byte a = (byte) interpretOps(actor);
                    if (actorB != null && actorA != null && actorB != actorA) {
                        // Only A's first free entry is used. With all four taken, nothing is
                        // linked.
                        for (int r2 = 0; r2 < 4; r2++) {
                            if (((actorA.links[r2] >> 0) & 255) == 255) {
                                // Each link packs four bytes: bits 0–7 hold the linked-to actor's
                                // id, bits 8–15 the id of an actor linking here, bits 16–23 the
                                // value a and bits 24–31 the value r. A 255 in the low byte marks
                                // a free entry. Example: a free link 0xFFFFFFFF with B id 3, a 2
                                // and r 1 becomes 0xFFFFFF03, then 0xFF02FF03, then 0x0102FF03.
                                actorA.links[r2] = (actorA.links[r2] & ~(255 << 0)) | (actorB.id << 0);
                                actorA.links[r2] = (actorA.links[r2] & ~(255 << 16)) | (a << 16);
                                actorA.links[r2] = (actorA.links[r2] & 0xffffff) | (r << 24);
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
                    Sprite resetTarget = objSlot == 0xff ? actor : actors[actor.slots[objSlot]];
                    int timer = interpretOps(actor);
                    if (resetTarget == null) {
                        break;
                    }
                    resetTarget.prevX = (short) resetTarget.posX;
                    resetTarget.prevY = (short) resetTarget.posY;
                    resetTarget.dispX = (short) resetTarget.posX;
                    resetTarget.dispY = (short) resetTarget.posY;
                    // dirty is also the wait counter, so the reset target is held while it stays
                    // positive.
                    resetTarget.dirty = resetTarget.extra = (short) timer;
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
                    showTextBox(true, offsetX + rectX, offsetY + rectY, rectW, rectH, fillColor, fonts[0]);
                    cutsceneActive = true;
                    if (flags2[29] == 1) {
                        boss.setAttribute(3, 0);
                    }
                    // Setting dirty to 1 ends this run once the box is shown, so the actor waits,
                    // except on chain 2.
                    actor.dirty = 1;
                    break;
                }
                default:
                    break;
            }
            if (chainAdvanced) {
                continue;
            }
            // chainProgress is a short, so positions above 32767 wrap.
            actor.chainProgress[actor.chainCount] = (short) getReadPos();

            if (actor.chainProgress[actor.chainCount] < layerTwoCache[scriptId].length) {
                continue;
            }
            // When a script's bytes are used up, the chain moves on to its next script. The
            // exception is chain 0 with flag 0x800, which repeats the same script.
            if ((actor.flags & 0x800) == 0 || actor.chainCount != 0) {
                actor.chainSpeed[actor.chainCount]++;
            }
            actor.chainProgress[actor.chainCount] = 0;
            // Past the thirteenth entry, or at a -1 entry, the actor returns to chain 0 and starts
            // from its first script.
            if (actor.chainSpeed[actor.chainCount] >= 13 || actor.frameData[actor.chainCount * 13 + actor.chainSpeed[actor.chainCount]] == -1) {
                actor.chainSpeed[actor.chainCount] = 0;
                actor.chainCount = 0;
            }
            if ((actor.flags & 0x1000) != 0) {
                break;
            }
        }
    }
}
