import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends KeyCanvas implements Runnable {
    static int screenHeight = 320;
    static int tickCounter;
    public static MIDlet midlet;
    public static GameScreen instance;
    public static int canvasWidth;
    public static int canvasHeight;
    public static boolean inGame;
    public static boolean paused;
    public static boolean musicOn;
    public static String saveName;
    public static String statusText;
    public static boolean needsRedraw;
    public static boolean dialogOpen;
    public static SoundPlayer menu;
    public static TextCanvas hud;
    public static Random random = new Random();
    public static boolean bonusActive = false;
    public static int speed;
    boolean dirty;
    public static boolean muted = false;
    public static int cursorIndex;
    public static int idleFrames = 0;
    static int selectedItem = -1;
    int cursorX2 = -1;
    public static boolean isRunningScript = false;
    public static Image[] images2 = new Image[401];
    private static byte[] readBuffer;
    private static int byteCursor;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int viewWidth = canvasWidth;
    public static int viewHeight = canvasHeight;
    public static int boundSpan = bottomBound - hudLeft;
    public static int fatigueCounter = 0;
    public static boolean skipIntro = false;
    private static byte[] columnBuffer;
    private static byte[] layerTwoActors;
    static byte[][] layerTwoCache;
    static Sprite player;
    static Sprite pendingActorA;
    static Sprite pendingActorB;
    static int defaultCharge = 10;
    static int countA;
    static int bombCount;
    static int playerSpeed = 4;
    static int bulletSpeed = 12;
    static int maxHealth;
    static Sprite boss;
    static int actorCount;
    static int credits;
    static int level;
    static boolean hasPendingA;
    static boolean hasPendingB;
    static Sprite[] actors = null;
    static byte[] actorGrid = new byte[960];
    public static int[] flags2 = new int[92];
    private static GameScreen current;
    private static boolean cutsceneActive = false;
    public static boolean fireHeld = false;
    static final int[][] animTable = {{28, 29, 30}, {101, 103, 105}, {34, 35, 36}};
    public static boolean statsDirty = false;
    public static boolean fatigued = false;
    private static int actorPoolHead = 0;
    private static byte[] actorPoolIndex;
    static byte[] charWidths = new byte[36];
    static byte[] charHeights = new byte[36];
    static byte[] bulletSlots = new byte[36];
    public static int[] highScores = new int[20];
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
    static int lastDirX;
    static int lastDirY;
    static boolean inRender = false;
    static int maxTiles = 30;
    private static boolean[] keyDown = new boolean[257];
    private static int clipX2;
    private static int clipY2;
    private static int clipW;
    private static int clipH;
    private static int clipMode;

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

            if (flags2[17] != 0) {
                statsDirty = true;
            }
            // A pending health change in flags2[17] is applied once, then cleared. Only an upper
            // bound of maxHealth is enforced here.
            player.speed += flags2[17];
            flags2[17] = 0;

            if (player.speed > maxHealth) {
                player.speed = maxHealth;
            }

            // flags2[19] and flags2[20] hold the player's centre for script use.
            flags2[19] = player.posX + player.offX + (player.width >> 1);
            flags2[20] = player.posY + player.offY + (player.height >> 1);

            if (flags2[10] < flags2[24]) {
                flags2[10] = flags2[24];
            }
            if (flags2[10] > flags2[25]) {
                flags2[10] = flags2[25];
            }
            if (flags2[12] > flags2[26]) {
                flags2[12] = flags2[26];
            }

            if (flags2[15] > 5) {
                flags2[15] = 5;
            }
            if (flags2[11] > 2) {
                flags2[11] = 2;
            }

            // flags2[21] decays by 1 per update, or by 2 while flags2[13] is set, and can
            // therefore step past 0 to -1.
            if (flags2[21] > 0) {
                if (flags2[13] == 0) {
                    flags2[21]--;
                } else {
                    flags2[21] -= 2;
                }
            }
            if (flags2[13] == 1) {
                fatigueCounter++;
                // Every fifth update in that state drains 2 from flags2[18], but not outside
                // normal play, while fire is held, or during a cutscene. The counter restarts
                // either way.
                if (fatigueCounter == 5) {
                    if (gameMode == 1 && !fireHeld && !cutsceneActive) {
                        fatigueCounter = 0;
                        flags2[18] -= 2;
                        fatigued = true;

                        if (flags2[18] < 0) {
                            flags2[18] = 0;
                        }
                    } else {
                        fatigueCounter = 0;
                    }
                }
            }

            if (flags2[18] > 100) {
                flags2[18] = 100;
            }

            if (flags2[32] == 1) {
                flags2[32] = 0;
                bombCount = defaultCharge;
                countA = speed;

                player.setSprite(6);
                player.setAnimFrame(player.frameNo);

                if (hasPendingA) {
                    pendingActorA.setSprite(13);
                    pendingActorA.setAnimFrame(pendingActorA.frameNo);
                }
            }
            if (flags2[33] == 1 && flags2[13] == 0) {
                if (hasPendingA) {
                    flags2[33] = 0;
                } else {
                    // If the spawn fails, flags2[33] stays set so the spawn is retried on the next
                    // update.
                    pendingActorA = spawnSprite(null, player, 62, 4, 0);
                    if (pendingActorA != null) {
                        flags2[33] = 0;

                        if (bombCount == 0 && countA == 0) {
                            pendingActorA.setSprite(bulletSpeed);
                        } else {
                            pendingActorA.setSprite(13);
                        }

                        pendingActorA.setAnimFrame(player.frameNo);
                        hasPendingA = true;
                    }
                }
            }
            if (flags2[34] == 1 && flags2[13] == 1) {
                if (hasPendingB) {
                    flags2[34] = 0;
                } else {
                    pendingActorB = spawnSprite(null, player, 64, 3, 0);
                    if (pendingActorB != null) {
                        flags2[34] = 0;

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
            charWidths[i] = -1;
            charHeights[i] = -1;
            bulletSlots[i] = -1;
        }
    }

    private static void addScore(int amount) {
        // The x5 multiplier applies only when flags2[36] is 1.
        if (flags2[36] == 1) {
            amount *= 5;
        }

        // When the combo timer has run out, the previous chain is paid out before this hit starts
        // a new one.
        if (credits <= 0) {
            flushCombo();
        }

        ++actorCount;
        // Each hit resets the combo window to 10.
        credits = 10;
        level += amount;
        flags2[16] += amount;

        statsDirty = true;
    }

    public static void flushCombo() {
        if (!cutsceneActive && flags2[30] == 0) {
            // A chain pays a bonus only above 5 hits. For example, 6 hits totalling 60 points add
            // 60*6 = 360.
            if (actorCount > 5) {
                int points = level * actorCount;
                flags2[16] += points;
                statsDirty = true;

                // flags2[29] allows only one combo popup at a time, and it is set only if the
                // popup sprite was actually spawned.
                if (flags2[29] == 0) {
                    TextCanvas.setTempNumber(3, actorCount);
                    TextCanvas.setTempNumber(4, points);
                    flags2[22] = hud.measureWidth(TextCanvas.getTemp(3));
                    boss = spawnSprite(null, null, 26, 7, 0);
                    if (boss != null) {
                        boss.posX = 0;
                        boss.posY = 0;
                        // The previous and display positions are set equal to the new position so
                        // the popup does not slide in from a stale spot.
                        boss.dispX = boss.prevX = (short) boss.posX;
                        boss.dispY = boss.prevY = (short) boss.posY;
                        boss.extra = 0;
                        boss.dirty = 0;
                    }
                    if (boss != null) {
                        flags2[29] = 1;
                    }
                }
            }

            // The chain is reset only when the bonus was evaluated. During a cutscene, or while
            // flags2[30] is set, the chain carries over.
            actorCount = 0;
            level = 0;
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
        // operand stack lives in highScores, so an expression may never hold more than 20 values
        // at once.
        int count = readUnsignedByte();

        int top = 0;
        for (int i = 0; i < count; i++) {
            int op = ((readBuffer[byteCursor++] & 0xFF) << 8) | (readBuffer[byteCursor++] & 0xFF);

            // Arithmetic pops the right operand first, then the left. An unknown operator still
            // consumes both operands and pushes 0.
            if ((op & opTypeMask) == opTypeArith) {
                int rhs = highScores[--top];
                int lhs = highScores[--top];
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

                highScores[top++] = result;
            } else if ((op & opTypeMask) == opTypeVar) {
                int sub = op & 0xff;

                if (sub == 0) {
                    // Masking to the low 15 bits keeps the random operand in 0..32767, so it is
                    // never negative.
                    int rnd = random.nextInt() & 0x7fff;
                    highScores[top++] = rnd;
                } else if (sub == 1) {
                    highScores[top++] = e.idleFrames;
                } else if (sub == 2) {
                    highScores[top++] = e.selectedItem;
                } else if (sub == 3) {
                    highScores[top++] = e.cursorX2;
                } else if (sub == 16) {
                    // Positions are pushed relative to the view origin, so scripts see screen
                    // coordinates rather than world coordinates.
                    highScores[top++] = e.posX - offsetX;
                } else if (sub == 32) {
                    highScores[top++] = e.posY - offsetY;
                } else if (sub == 64) {
                    highScores[top++] = e.width;
                } else if (sub == 128) {
                    highScores[top++] = e.height;
                } else {
                    highScores[top++] = 0;
                }
            } else if ((op & opTypeMask) == opTypeFlag) {
                // The low 12 bits index flags2, which has only 92 entries, so a script must keep
                // flag numbers below 92.
                highScores[top++] = flags2[op & 0xfff];
            } else if ((op & opTypeMask) == opTypeConst) {
                highScores[top++] = op & 0xfff;
            } else {
                // 13-bit signed literal
                int signed = ((op & 0x1000) != 0) ? (op | 0xfffff000) : op;
                highScores[top++] = signed;
            }
        }

        // The result is the bottom stack slot, which a well-formed expression leaves holding its
        // single final value.
        return highScores[0];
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
        int panelW = flags2[48];
        int panelH = flags2[47];

        // A negative panel width means full width, which centres to a side bar of 0.
        if (panelW > boundSpan) {
            panelW = boundSpan;
        } else if (panelW < 0) {
            panelW = viewWidth;
        }

        switch (gameMode) {
            case 2: {
                // The bars move 8 pixels per update toward a centred panel and stop exactly on
                // target. For example, a 240-wide view with a 160-wide panel targets side bars of
                // 40.
                lastDirX = (viewWidth - panelW) >> 1;
                lastDirY = (viewHeight - panelH) >> 1;

                // flags2[49] set to 1 skips the animation and snaps the bars to the target.
                if (flags2[49] == 1) {
                    letterboxSide = lastDirX;
                    letterboxTop = lastDirY;
                    gameMode = 0;
                    needsRedraw = true;
                    break;
                }

                if (lastDirY == 0) {
                    needsRedraw = true;
                    break;
                }

                if (lastDirY < letterboxTop) {
                    letterboxTop -= 8;
                    if (letterboxTop <= lastDirY) {
                        letterboxTop = lastDirY;
                    }
                } else {
                    letterboxTop += 8;
                    if (letterboxTop >= lastDirY) {
                        letterboxTop = lastDirY;
                    }
                }
                if (lastDirX < letterboxSide) {
                    letterboxSide -= 8;
                    if (letterboxSide <= lastDirX) {
                        letterboxSide = lastDirX;
                    }
                } else {
                    letterboxSide += 8;
                    if (letterboxSide >= lastDirX) {
                        letterboxSide = lastDirX;
                    }
                }
                if (letterboxSide == lastDirX && letterboxTop == lastDirY) {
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

                if (flags2[49] == 1) {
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
        if ((e.flags & 0x10) == 0) {
            return;
        }

        if (e.tag != -1) {
            Sprite container = actors[e.tag];
            for (int i = 0; i < container.slots.length; i++) {
                if (container.slots[i] == e.id) {
                    container.slots[i] = -1;
                }
            }
            e.tag = -1;
        }

        e.flags &= ~0x10;
        // Freed ids go into an 80-entry ring, and the head wraps to 0 after slot 79.
        actorPoolIndex[actorPoolHead++] = e.id;
        if (actorPoolHead >= 80) {
            actorPoolHead = 0;
        }

        e.dirty = 0;

        // The player never gives up a group slot. Otherwise the slot table is chosen by flag 8 and
        // by whether the parent is the player.
        if (e != player && (e.flags & 0x200) != 0) {
            byte[] arrType;
            if ((e.flags & 8) != 0) {
                if (e.parent != player) {
                    arrType = charHeights;
                } else {
                    arrType = charWidths;
                }
            } else {
                arrType = bulletSlots;
            }

            if (e.groupId != -1) {
                arrType[e.groupId] = -1;
                e.groupId = -1;
            }
        }

        if (e.rangeStart != -1) {
            EffectManager.entities[e.rangeStart] = null;
            e.rangeStart = -1;
        }
        if (e.rangeEnd != -1) {
            EffectManager.groupTargets[e.rangeEnd] = null;
            EffectManager.active[e.rangeEnd] = false;
            e.rangeEnd = -1;
        }

        if (columnBuffer != null) {
            for (int i = 0; i < columnBuffer.length; i++) {
                // Only the first matching column entry is cleared, because an actor occupies at
                // most one position there.
                if (columnBuffer[i] != -1 && e == actors[columnBuffer[i]]) {
                    columnBuffer[i] = -1;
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

        if (e.lastSprite >= 0 && e.lastFrame >= 0) {
            // actorGrid has 12 rows of 80, indexed by sprite * 80 + frame. For example, sprite 2,
            // frame 5 maps to entry 165.
            actorGrid[80 * e.lastSprite + e.lastFrame] = -1;
        }

        e.lastSprite = -1;
        e.lastFrame = -1;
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

        e.extra = 0;
    }

    public static void drawHud(Graphics g, boolean isB, int op) {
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
            int frameX = offsetX + viewWidth - images2[0x152].getWidth();
            y = offsetY + viewHeight - images2[0x152].getHeight();

            g.drawImage(images2[0x153], frameX, y, 20);

            x = offsetX + viewWidth - images2[imgIndex].getWidth();
        } else {
            x = offsetX;

            y = offsetY + viewHeight - images2[0x152].getHeight();

            g.drawImage(images2[0x152], x, y, 20);
        }

        g.drawImage(images2[imgIndex], x, y, 20);
    }

    private static void loadScript(byte[] data, int offset) {
        for (int i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
        }

        int needsPlayer = 0;
        int pos = offset;
        while (pos < data.length) {
            // Each entry is 3 bytes with the script id in the third. When the high bit is set,
            // bits 4 to 6 form the id's high part and the next byte its low part, and pos moves
            // one extra byte.
            int op = data[pos + 2] & 0xFF;

            // Two-byte script id
            if ((op & 0x80) != 0) {
                op = (((op & 0x70) << 8) | (data[++pos + 2] & 0xFF));
            }

            // Id 1 ends the list. Id 0 only records that player scripts are needed, and they are
            // loaded after the loop.
            if (op == 1) {
                break;
            }

            if (op == 0) {
                needsPlayer = 1;
            } else {
                if (!keyDown[op]) {
                    runScriptFrom(op);
                }
            }

            pos += 3;
        }

        if ((needsPlayer != 0 && !keyDown[0]) || player != null) {
            runScriptFrom(0);
            // This temporary sprite is spawned, given its sprite sets, and released. Its fields
            // are still used afterwards to set up the player animation and the cursor index.
            Sprite e = spawnSprite(null, null, 0, 0, 0);
            e.setSprite(bulletSpeed);
            e.setSprite(13);
            releaseActor(e);

            // The loop bound is the number of rows, which equals the length of every row.
            // flags2[27] selects the row and must stay within 0..2.
            for (int i = 0; i < animTable.length; i++) {
                runScriptFrom(animTable[flags2[27]][i]);
            }

            e.setSprite(playerSpeed);
            e.setAnimFrame(0);

            cursorIndex = e.objectId;
        }

        EffectManager.unload("/scripts.bin");
    }

    private void clearActors(byte[] data, int offset) {
        // Every active actor except the player is released before the sprite store is emptied.
        for (int i = 0; i < actors.length; i++) {
            if ((actors[i].flags & 0x10) != 0) {
                if (actors[i] != player) {
                    releaseActor(actors[i]);
                }
            }
        }

        Sprite.releaseAll();
    }

    private static final void runScriptFrom(int scriptId) {
        executeScript(scriptId, 0);
    }

    // Walks a script's command stream to preload every script it references (up to depth 4).
    private static final void executeScript(int scriptId, int depth) {
        // keyDown serves as the visited set of script ids. It is marked before the depth check, so
        // a script reached beyond depth 4 is never walked on any later path either.
        if (keyDown[scriptId]) {
            return;
        }
        keyDown[scriptId] = true;
        inRender = true;

        if (depth > 4) {
            inRender = false;
            return;
        }

        // A repaint is forced every 31 calls so the screen keeps updating during a long preload.
        maxTiles--;
        if (maxTiles < 0) {
            maxTiles = 30;
            ((Canvas) instance).repaint();
            ((Canvas) instance).serviceRepaints();
        }

        Sprite e = spawnSprite(null, null, scriptId, 0, 0);
        if (e == null) {
            inRender = false;
            return;
        }

        for (int i = 0; i < 4; i++) {
            // frameData holds 4 rows of 13 script entry ids, and -1 ends a row early.
            for (int j = 0; j < 13 && e.frameData[i * 13 + j] != -1; j++) {
                short jmpId = e.frameData[i * 13 + j];
                int offset = 0;
                do {
                    if (layerTwoCache[jmpId] == null) {
                        layerTwoCache[jmpId] = EffectManager.getEntryBytes("/scripts.bin", jmpId);
                    }
                    setReadBuffer(layerTwoCache[jmpId], offset);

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
                            int pos2 = getReadPos();
                            // Only an indicator of 0 makes this command's target part of the
                            // preload.
                            if (ind == 0 && !keyDown[targetId]) {
                                executeScript(targetId, depth + 1);
                            }
                            setReadBuffer(layerTwoCache[jmpId], pos2);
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

                            executeScript(targetId, depth + 1);

                            setReadBuffer(layerTwoCache[jmpId], pos);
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
                            inRender = false;
                            return;
                        default:
                            break;
                    }
                    offset = getReadPos();
                } while (offset < layerTwoCache[jmpId].length);
            }
        }
        releaseActor(e);
        inRender = false;
    }

    public static void setViewport(int x, int y, int w, int h, int mode) {
        // Inputs are in hundredths of a percent of the view, 0..10000. For example, x = 5000 with
        // a 240-pixel view gives offsetX + 120.
        clipX2 = offsetX + ((x * viewWidth) / 10000);
        clipY2 = offsetY + ((y * viewHeight) / 10000);
        clipW = (w * viewWidth) / 10000;
        clipH = (h * viewHeight) / 10000;
        clipMode = 4;
        loadData();
    }
}
