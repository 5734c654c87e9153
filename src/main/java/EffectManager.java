/*
 * Keeps three sets of shared static state: fading motion trails for up to 30 sprites, streaming
 * particle bands for sprites, and a four-slot cache of binary resources split into numbered
 * entries. A trail slot is claimed by addEntity. recordTrail then pushes a new head point once the
 * sprite moves far enough, tickTimers fades points step by step through the palette, and
 * drawTrails draws the segments still fading. Particle groups need init() first: it allocates the
 * arrays and loads the shared 13-int-per-type parameter table through getEntryInts. addGroup then
 * claims a group, setupGroup and setGroupOrigin lay out its band, and updateGroup and drawGroup
 * run each frame. The cache serves all loads, evicting the slot least seen in an eight-entry
 * recent-use list when all four are full.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class EffectManager {
/*--------------------------------- Trails ---------------------------------*/

    public static int maxEffects = 30;
    public static int pointsPerTrail = 24;
    public static int[] slotTypes = new int[maxEffects];
    /**
     * Per-slot trail points. Index 0 is the newest head and higher indices are older copies
     * shifted down by recordTrail.
     */
    public static int[][] trailX = new int[maxEffects][pointsPerTrail];
    public static int[][] trailY = new int[maxEffects][pointsPerTrail];
    /**
     * Index into palette for each point. 0 is the brightest step and the last index is fully
     * faded.
     */
    public static int[][] trailColorIndex = new int[maxEffects][pointsPerTrail];
    /**
     * Ticks left before the point's next fade step. A value of 0 means the point has stopped
     * fading and drawTrails skips it.
     */
    public static int[][] trailTimer = new int[maxEffects][pointsPerTrail];
    /**
     * Owner of each trail slot; null marks a free slot for addEntity.
     */
    public static Sprite[] entities = new Sprite[maxEffects];

    /**
     * Fade steps from a fresh head (index 0) down to the final grey (index 6), where tickTimers
     * stops advancing.
     */
    public static final int[] palette = {
        0xFFFFFF, 0xFFFFFF, 0xEEEEEE, 0xCCCCCC, 0x999999, 0x777777, 0x555555
    };

    // ticks per fade step, and the squared distance a sprite must move before a new trail point
    public static int fadeTicks = 2;
    public static int spawnDistanceSq = 9 * 9;

    /**
     * Takes the first free slot and stores its index in sprite.trailSlot. When all slots are
     * taken the sprite gets no trail and trailSlot is left unchanged.
     */
    public static void addEntity(Sprite sprite) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) continue;

            entities[i] = sprite;
            sprite.trailSlot = i;

            // start every point of the trail at the sprite's position.
            int[] lineX = trailX[i];
            int[] lineY = trailY[i];
            int[] lineColor = trailColorIndex[i];
            int[] timers = trailTimer[i];

            // Every point gets the last palette index and timer 0, so nothing is drawn until
            // recordTrail adds real points. These use posX/posY without offset or centring, unlike
            // recordTrail.
            for (int t = 0; t < pointsPerTrail; t++) {
                lineX[t] = sprite.posX;
                lineY[t] = sprite.posY;
                lineColor[t] = palette.length - 1;
                timers[t] = 0;
            }
            break;
        }
    }

    /**
     * idx is the slot stored in sprite.trailSlot, and entities[idx] must be non-null. Unlike
     * tickTimers and drawTrails, this method does not check flag 0x10.
     */
    public static void recordTrail(int idx) {
        Sprite sprite = entities[idx];

        int diffX = sprite.posX + sprite.offX + (sprite.width >> 1) - trailX[idx][0];
        int diffY = sprite.posY + sprite.offY + (sprite.height >> 1) - trailY[idx][0];
        // Movement is measured from the sprite's centre to the stored head. A move of 6 by 6
        // gives 72, below 81, so no point is added.
        if ((diffX * diffX + diffY * diffY) < spawnDistanceSq) return;

        int[] lineX = trailX[idx];
        int[] lineY = trailY[idx];
        int[] lineColor = trailColorIndex[idx];
        int[] timers = trailTimer[idx];

        // Moves every point one place older; the last point is dropped.
        for (int t = pointsPerTrail - 1; t > 0; t--) {
            lineX[t] = lineX[t - 1];
            lineY[t] = lineY[t - 1];
            lineColor[t] = lineColor[t - 1];
            timers[t] = timers[t - 1];
        }
        // shifted a second time, so the previous head takes up two points
        for (int t = pointsPerTrail - 1; t > 0; t--) {
            lineX[t] = lineX[t - 1];
            lineY[t] = lineY[t - 1];
            lineColor[t] = lineColor[t - 1];
            timers[t] = timers[t - 1];
        }

        // After both shifts the old head sits at indices 1 and 2, so with 24 points the trail
        // keeps the new head plus 11 older heads in pairs, plus one extra at index 23. Each pair
        // gives a zero-length segment between its two copies.
        lineX[0] = sprite.posX + sprite.offX + (sprite.width >> 1);
        lineY[0] = sprite.posY + sprite.offY + (sprite.height >> 1);
        // The new head starts bright, and its timer of fadeTicks starts its fading.
        lineColor[0] = 0;
        timers[0] = fadeTicks;
    }

    /**
     * Runs once per tick. With fadeTicks 2 a head moves up one colour step every 2 ticks, reaching
     * index 6 after 12 ticks. On tick 14 its timer hits 0 at the last index and it stays at 0, so
     * it is drawn for 14 ticks.
     */
    public static void tickTimers() {
        for (int i = 0; i < maxEffects; i++) {
            // Only sprites with flag bit 0x10 set fade; other trails keep their timers as they
            // are.
            if (entities[i] == null || (entities[i].flags & 0x10) == 0) {
                continue;
            }

            int[] timers = trailTimer[i];
            int[] lineColor = trailColorIndex[i];

            for (int t = 0; t < pointsPerTrail; t++) {
                if (timers[t] > 0) {
                    timers[t]--;

                    if (timers[t] <= 0) {
                        // Below the last step the point moves one shade darker and restarts its
                        // timer. At the last step the timer is pinned at 0, which ends drawing.
                        if (lineColor[t] < palette.length - 1) {
                            timers[t] = fadeTicks;
                            lineColor[t]++;
                        } else {
                            timers[t] = 0;
                            lineColor[t] = palette.length - 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same 0x10 flag test as tickTimers.
     */
    public static void drawTrails(Graphics g) {
        for (int i = 0; i < maxEffects; i++) {
            if (entities[i] == null || (entities[i].flags & 0x10) == 0) {
                continue;
            }

            int[] lineX = trailX[i];
            int[] lineY = trailY[i];
            int[] lineColor = trailColorIndex[i];
            int[] timers = trailTimer[i];

             // Stops one short of the end because each segment joins point t to point t+1. Colour
             // and visibility come from point t alone, so a segment may end on a point that has
             // already faded.
             for (int t = 0; t < pointsPerTrail - 1; t++) {
                if (timers[t] > 0) {
                    g.setColor(palette[lineColor[t]]);
                    g.drawLine(lineX[t], lineY[t], lineX[t + 1], lineY[t + 1]);
                }
            }
        }
    }
/*--------------------------------- Particles ------------------------------*/

    public static int maxGroups = 4;
    /**
     * Rows of 13 ints, one row per group type, read as offset 13 * type. Offsets 0 to 2 are fill
     * colours for the band (-1 skips), 3 and 4 the particle colours, 5 the lane spacing and
     * thickness bound, and 6 and 7 the length range. Offsets 8 and 9 are the random and base
     * speed, 10 the percent of the band width used, 11 the value getGroupRange returns, and 12 the
     * border width.
     */
    static int[] dataTable = null;
    public static int particlesPerGroup;
    /**
     * Every setupGroup reseeds the shared GameScreen.random with this, so a group type, mode and
     * size always lay out the same way. It also resets the sequence for other users of that
     * generator.
     */
    public static long randomSeed;

    /**
     * Particle positions are relative to originX/originY. drawGroup adds the origin, so moving the
     * origin carries every particle with it.
     */
    public static int[][] particleX;
    public static int[][] particleY;
    public static int[][] particleW;
    public static int[][] particleH;
    public static int[][] particleSpeed;
    public static int[][] particleColor;

    /**
     * Band thickness across the flow direction, copied from the sprite.
     */
    public static int[] groupSize;
    /**
     * Band rectangle in screen coordinates, rebuilt by setGroupOrigin whenever the origin moves.
     */
    public static int[] boundX;
    public static int[] boundY;
    public static int[] boundW;
    public static int[] boundH;
    public static int[] groupType;

    public static int[] originY;
    public static int[] originX;
    public static int[] groupMode;
    /**
     * True for modes 0 and 2, where the band runs up or down the screen.
     */
    public static boolean[] vertical;
    public static boolean[] active;

    /**
     * Sprite each group follows. null marks a free group, and addGroup never hands out group 0.
     */
    public static Sprite[] groupTargets;

    /**
     * Starts at index 1, so with maxGroups 4 at most three sprites get groups. When all are taken
     * the sprite's particleGroup is left unchanged.
     */
    public static void addGroup(Sprite sprite) {
        for (int i = 1; i < maxGroups; i++) {
            if (groupTargets[i] == null) {
                groupTargets[i] = sprite;
                sprite.particleGroup = i;
                // The sprite's groupType selects the table row, groupMode the mode (0 to 3) and
                // groupSize the band width.
                setupGroup(i, sprite.groupType, sprite.posX, sprite.posY, sprite.groupMode, sprite.groupSize);
                active[i] = true;
                break;
            }
        }
    }

    /**
     * Must run before addGroup or setupGroup. The table is loaded only once, but each call
     * reallocates every group array, dropping all groups and their sprites.
     */
    public static void init() {
        if (dataTable == null) dataTable = getEntryInts("/load.bin", 8);

        particlesPerGroup = 20;
        randomSeed = 216L;

        particleX = new int[maxGroups][];
        particleY = new int[maxGroups][];
        particleW = new int[maxGroups][];
        particleH = new int[maxGroups][];
        particleSpeed = new int[maxGroups][];
        particleColor = new int[maxGroups][];

        groupSize = new int[maxGroups];
        boundX = new int[maxGroups];
        boundY = new int[maxGroups];
        boundW = new int[maxGroups];
        boundH = new int[maxGroups];
        groupType = new int[maxGroups];
        originY = new int[maxGroups];
        originX = new int[maxGroups];
        groupMode = new int[maxGroups];
        vertical = new boolean[maxGroups];
        active = new boolean[maxGroups];
        groupTargets = new Sprite[maxGroups];

        for (int g = 0; g < maxGroups; g++) {
            particleX[g] = new int[particlesPerGroup];
            particleY[g] = new int[particlesPerGroup];
            particleW[g] = new int[particlesPerGroup];
            particleH[g] = new int[particlesPerGroup];
            particleSpeed[g] = new int[particlesPerGroup];
            particleColor[g] = new int[particlesPerGroup];
            active[g] = false;
            groupTargets[g] = null;
        }
    }

    /**
     * Stores groupMode and groupSize before calling setGroupOrigin, which reads both. The band
     * bounds it produces feed totalSize, so that order is required.
     */
    public static void setupGroup(int g, int type, int originXValue, int originYValue, int mode, int size) {
        groupType[g] = type;
        originX[g] = originXValue;
        originY[g] = originYValue;
        groupSize[g] = size;
        groupMode[g] = mode;

        for (int p = 0; p < particlesPerGroup; p++) {
            particleX[g][p] = 0;
            particleY[g][p] = 0;
            particleW[g][p] = 0;
            particleH[g][p] = 0;
            particleSpeed[g][p] = 0;
            particleColor[g][p] = 0;
        }

        setGroupOrigin(g, originXValue, originYValue);

        int base = 13 * groupType[g];

        int rows = 0;
        int cols = 0;
        // Across-band width times the table percentage. Example: groupSize 40 at 50 percent gives
        // 20.
        int totalSize = (vertical[g] ? boundW[g] : boundH[g]) * dataTable[base + 10] / 100;
        int spacing = dataTable[base + 5];

        // A spacing of 0 places no particles, leaving all of them at the zero size set above.
        // So does a band narrower than the spacing.
        if (spacing == 0 || totalSize < spacing) {
            rows = 0;
            cols = 0;
        } else {
            // Each pass tries a spacing. If more than 20 lanes fit, cols comes out 0 and spacing
            // widens. Example: totalSize 100, spacing 3 gives 33 lanes, then 25 at spacing 4, then
            // 20 lanes of 1 at spacing 5. spacing++ also runs on the final pass, so placement uses
            // one more than the spacing that sized the grid. Example: table spacing 4 gives rows 5
            // and cols 4, but lanes sit 5 apart.
            while (cols == 0) {
                rows = totalSize / spacing;
                cols = particlesPerGroup / rows;
                spacing++;
            }
        }

        int idx = 0;
        GameScreen.random.setSeed(randomSeed);

        // rows * cols never exceeds 20 because cols is 20 / rows, so any extra particles stay
        // zero-sized.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (idx >= particlesPerGroup) break;

                int rnd = Math.abs(GameScreen.random.nextInt());

                switch (groupMode[g]) {
                    case 0:
                    case 2:
                        // Lane r is offset across the band and centred on the origin. Example:
                        // groupSize 40 at spacing 5 puts lane 0 at -16 and lane 4 at 4.
                        particleX[g][idx] = 4 + r * spacing - (groupSize[g] >> 1);
                        particleY[g][idx] = (rnd % GameScreen.canvasHeight);
                        // Thickness is 1 to table spacing minus 1, and length runs from entry 6 up
                        // to entry 7 minus 1. So the table needs spacing above 1 and entry 7 above
                        // entry 6, since both are used as moduli.
                        particleW[g][idx] = 1 + Math.abs(GameScreen.random.nextInt() % (dataTable[base + 5] - 1));
                        particleH[g][idx] = dataTable[base + 6] + Math.abs(GameScreen.random.nextInt() % (dataTable[base + 7] - dataTable[base + 6]));
                        break;
                    case 1:
                    case 3:
                        particleX[g][idx] = (rnd % GameScreen.canvasWidth);
                        particleY[g][idx] = 4 + r * spacing - (groupSize[g] >> 1);
                        particleH[g][idx] = 1 + Math.abs(GameScreen.random.nextInt() % (dataTable[base + 5] - 1));
                        particleW[g][idx] = dataTable[base + 6] + Math.abs(GameScreen.random.nextInt() % (dataTable[base + 7] - dataTable[base + 6]));
                        break;
                    default:
                        break;
                }

                particleSpeed[g][idx] = dataTable[base + 9] + (rnd % dataTable[base + 8]);
                // About half the particles take each of the two colours.
                particleColor[g][idx] = ((rnd % 1000) > 500 ? dataTable[base + 3] : dataTable[base + 4]);

                idx++;
            }
        }
    }

    /**
     * Returns entry 11 of the group's table row; only its callers give it meaning.
     */
    public static int getGroupRange(int g) {
        return dataTable[13 * groupType[g] + 11];
    }

    /**
     * Call once per frame. The origin follows the target's centre, while addGroup first placed it
     * at the target's corner.
     */
    public static void updateGroup(int g) {
        if (groupTargets[g] != null) {
            // A change in groupSize rebuilds the group, restarting its particles from the fixed
            // seed. Otherwise only the origin follows the sprite's centre.
            if (groupTargets[g].groupSize != groupSize[g]) setupGroup(g, groupTargets[g].groupType, groupTargets[g].posX + (groupTargets[g].width >> 1), groupTargets[g].posY + (groupTargets[g].height >> 1), groupTargets[g].groupMode, groupTargets[g].groupSize);
            else setGroupOrigin(g, groupTargets[g].posX + (groupTargets[g].width >> 1), groupTargets[g].posY + (groupTargets[g].height >> 1));
        }

        for (int p = 0; p < particlesPerGroup; p++) {
            switch (groupMode[g]) {
                case 0:
                    // Mode 0 flows upward through a band that ends at the screen top (relative
                    // -boundH). Example: boundH 100, height 10, speed 8: a particle at -95 goes to
                    // -103 and then -111. -111 + 10 is below -100, so it restarts at the origin.
                    particleY[g][p] -= particleSpeed[g][p];

                    if (particleY[g][p] + particleH[g][p] < -boundH[g]) particleY[g][p] = 0;
                    break;
                case 1:
                    particleX[g][p] += particleSpeed[g][p];

                    // Mode 1 flows right and re-enters just left of the origin once past the
                    // band's far end.
                    if (particleX[g][p] > boundW[g]) particleX[g][p] = -particleW[g][p];
                    break;
                case 2:
                    particleY[g][p] += particleSpeed[g][p];

                    // Mode 2 flows down and re-enters just above the origin once past the screen
                    // bottom.
                    if (particleY[g][p] > boundH[g]) particleY[g][p] = -particleH[g][p];
                    break;
                case 3:
                    particleX[g][p] -= particleSpeed[g][p];

                    if (particleX[g][p] + particleW[g][p] < -boundW[g]) particleX[g][p] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the band from the origin to one screen edge, groupSize thick. Mode 0 reaches up, 1
     * right, 2 down and 3 left. Example: mode 1 at (50, 80), size 20, canvas width 240 gives a
     * band at (50, 70), 190 by 20.
     */
    public static void setGroupOrigin(int g, int x, int y) {
        originX[g] = x;
        originY[g] = y;

        switch (groupMode[g]) {
            case 0:
                boundX[g] = x - (groupSize[g] >> 1);
                boundY[g] = 0;
                boundW[g] = groupSize[g];
                boundH[g] = y;
                vertical[g] = true;
                break;
            case 1:
                boundX[g] = x;
                boundY[g] = y - (groupSize[g] >> 1);
                boundW[g] = GameScreen.canvasWidth - x;
                boundH[g] = groupSize[g];
                vertical[g] = false;
                break;
            case 2:
                boundX[g] = x - (groupSize[g] >> 1);
                boundY[g] = y;
                boundW[g] = groupSize[g];
                boundH[g] = GameScreen.canvasHeight - y;
                vertical[g] = true;
                break;
            case 3:
                boundX[g] = 0;
                boundY[g] = y - (groupSize[g] >> 1);
                boundW[g] = x;
                boundH[g] = groupSize[g];
                vertical[g] = false;
                break;
            default:
                break;
        }
    }

    /**
     * Draws up to three nested fills, each narrowed across the band. Example: a vertical band 40
     * wide with border 3 gives an outer fill of 40, a middle fill of 34 starting 3 in, and an
     * inner fill of 28 starting 6 in.
     */
    public static void drawGroup(int g, Graphics graphics) {
        int base = 13 * groupType[g];
        boolean axis = vertical[g];
        int borderWidth = dataTable[base + 12];

        if (GameScreen.debugMode) {
            graphics.setClip(GameScreen.offsetX, GameScreen.offsetY, GameScreen.viewWidth, GameScreen.viewHeight);
        } else {
            graphics.setClip(GameScreen.playLeft, GameScreen.playTop, GameScreen.playWidth, GameScreen.playHeight);
        }

        if (dataTable[base + 2] != -1) {
            graphics.setColor(dataTable[base + 2]);
            graphics.fillRect(boundX[g], boundY[g], boundW[g], boundH[g]);
        }

        if (dataTable[base + 1] != -1) {
            graphics.setColor(dataTable[base + 1]);
            graphics.fillRect(boundX[g] + (axis ? borderWidth : 0), boundY[g] + (axis ? 0 : borderWidth), boundW[g] - (axis ? borderWidth << 1 : 0), boundH[g] - (axis ? 0 : borderWidth << 1));
        }

        if (dataTable[base + 0] != -1) {
            graphics.setColor(dataTable[base + 0]);
            graphics.fillRect(boundX[g] + (axis ? borderWidth << 1 : 0), boundY[g] + (axis ? 0 : borderWidth << 1), boundW[g] - (axis ? borderWidth << 2 : 0), boundH[g] - (axis ? 0 : borderWidth << 2));
        }

        int clipX = boundX[g];
        if (clipX < GameScreen.playLeft) clipX = GameScreen.playLeft;

        int clipY = boundY[g];
        if (clipY < GameScreen.playTop) clipY = GameScreen.playTop;

        int clipW = boundW[g];
        if ((clipX + clipW) > GameScreen.playRight) clipW = GameScreen.playRight - clipX;

        int clipH = boundH[g];
        if ((clipY + clipH) > GameScreen.playBottom) clipH = GameScreen.playBottom - clipY;

        // Particles are clipped to the band, trimmed to the play area, so wrapped or off-band
        // particles stay hidden.
        graphics.setClip(clipX, clipY, clipW, clipH);
        for (int p = 0; p < particlesPerGroup; p++) {
            graphics.setColor(particleColor[g][p]);
            int px = particleX[g][p];
            int py = particleY[g][p];

            switch (groupMode[g]) {
                case 0:
                case 2:
                    px = originX[g] + particleX[g][p];
                    py = originY[g] + particleY[g][p];
                    break;
                case 1:
                case 3:
                    px = originX[g] + particleX[g][p];
                    py = originY[g] + particleY[g][p];
                    break;
                default:
                    break;
            }

            graphics.fillRect(px, py, particleW[g][p], particleH[g][p]);
        }

        // Puts back the same clip set at the start of the method.
        if (GameScreen.debugMode) {
            graphics.setClip(GameScreen.offsetX, GameScreen.offsetY, GameScreen.viewWidth, GameScreen.viewHeight);
        } else {
            graphics.setClip(GameScreen.playLeft, GameScreen.playTop, GameScreen.playWidth, GameScreen.playHeight);
        }
    }
/*--------------------------------- Binary ---------------------------------*/

    public static StringBuffer[] cachedNames;
    /**
     * Entry count of the file in each of the four slots.
     */
    public static int[] entryCounts;
    /**
     * Each stored offset is the file value minus the byte position it was read from (4 + 4 * i).
     */
    public static int[][] entryOffsets;
    /**
     * Entry bytes per slot. An entry of size 0 is given a one-byte array instead of null.
     */
    public static byte[][][] entryData;
    /**
     * Last eight slots touched, newest first. It starts all zeros, so slot 0 begins with a count
     * of 8.
     */
    public static int[] recentUse;
    public static int[] useCounts;

    /**
     * An empty name marks a free slot in findCached and loadResource.
     */
    public static void initCache() {
        cachedNames = new StringBuffer[4];
        entryCounts = new int[4];
        entryOffsets = new int[4][];
        entryData = new byte[4][][];
        recentUse = new int[8];
        useCounts = new int[4];

        for (int i = 0; i < 4; i++) {
            cachedNames[i] = new StringBuffer();
        }

        for (int i = 0; i < 8; i++) {
            recentUse[i] = 0;
        }
    }

    // return the slot index this resource is loaded into, or -1.
    private static int findCached(String filename) {
        for (int i = 0; i < 4; i++) {
            if (filename.compareTo(cachedNames[i].toString()) == 0) {
                return i;
            }
        }
        return -1;
    }

    // push this slot to the front of the recent-use list.
    private static void touchRecent(int slot) {
        for (int i = 7; i > 0; i--) {
            recentUse[i] = recentUse[i - 1];
        }
        recentUse[0] = slot;
    }

    /**
     * Returns the slot holding the file, or -1 if reading fails. A hit is recorded in recentUse,
     * but a fresh load is not.
     */
    public static int loadResource(String resourcePath) {
        if (cachedNames == null) initCache();

        int slot = findCached(resourcePath);
        if (slot != -1) {
            touchRecent(slot); // mark slot as recently used.
            return slot;
        }

        // select a slot. look for an empty one first.
        for (int i = 0; i < 4; i++) {
            if (cachedNames[i].length() == 0) {
                slot = i;
                break;
            }
        }

        // no empty slot. evict the slot used least often recently.
        if (slot == -1) {
            for (int i = 0; i < 4; i++) {
                useCounts[i] = 0;
            }

            // count how often each slot appears in the recent list.
            for ( int i = 0; i < 8; i++) {
                useCounts[recentUse[i]]++;
            }

            // Pick the minimum use=count slot
            int minCount = 8;
            // Uses <=, so among tied slots the highest index is evicted. Example: recent list
            // 2,2,1,0,2,1,0,0 gives counts 3,2,3,0, so slot 3 goes.
            for ( int i = 0; i < 4; i++) {
                if (useCounts[i] <= minCount) {
                    minCount = useCounts[i];
                    slot = i;
                }
            }

        }

        releaseSlot(slot);

        InputStream in = null;
        DataInputStream din = null;

        // The name is set before reading, so a failed read can clear it again through releaseSlot.
        cachedNames[slot].setLength(0);
        cachedNames[slot].append(resourcePath);

        try {
            in = GameScreen.midlet.getClass().getResourceAsStream(resourcePath);
            din = new DataInputStream(in);

            // File layout: a count, then count offsets, then for each entry a size followed by
            // that many bytes. DataInputStream reads these ints big-endian, while getEntryShorts
            // and getEntryInts decode entry contents little-endian.
            entryCounts[slot] = din.readInt();

            entryOffsets[slot] = new int[entryCounts[slot]];
            for (int i = 0; i < entryCounts[slot]; i++) {
                entryOffsets[slot][i] = din.readInt() - (4 + (i << 2));
            }

            entryData[slot] = new byte[entryCounts[slot]][];
            for (int i = 0; i < entryCounts[slot]; i++) {
                int size = din.readInt();

                if (size > 0) {
                    entryData[slot][i] = new byte[size];

                    int read = 1, offset = 0;
                    while ((offset < entryData[slot][i].length) && (read > 0)) {
                        // Reads through the raw stream, which stays in step with din because
                        // DataInputStream adds no buffering. The loop repeats because a single
                        // read may return fewer bytes.
                        read = in.read(entryData[slot][i], offset, entryData[slot][i].length - offset);
                        offset += read;
                    }
                } else {
                    entryData[slot][i] = new byte[1];
                }
            }
        } catch (Exception ex) {
            releaseSlot(slot);
            return -1;
        } finally {
            // Each close has its own try, so a failure closing one stream still lets the other
            // close.
            for (int i = 0; i < 2; i++) {
                try {
                    switch (i) {
                        case 0:
                            if (in != null) {
                                in.close();
                                in = null;
                            }
                            break;
                        case 1:
                            if (din != null) {
                                din.close();
                                din = null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception r) { }
            }
        }

        return slot;
    }

    //get the byte array of an asset index.
    public static byte[] getEntryBytes(String resourcePath, int index) {
        // Returns the cached array itself, so changes made by the caller alter the cache.
        int slot = loadResource(resourcePath);

        slot = findCached(resourcePath);
        if (entryData[slot][index] == null) return null;

        return entryData[slot][index];
    }

    //get the shorts array of an asset index, merging two bytes into a short.
    public static short[] getEntryShorts(String resourcePath, int index) {
        int slot = loadResource(resourcePath);

        slot = findCached(resourcePath);
        short[] shorts = new short[entryData[slot][index].length >> 1];

        for (int i = 0; i < shorts.length; i++) {
            // Little-endian pairs: bytes 0x34, 0x12 become 0x1234. An odd last byte is ignored.
            shorts[i] = (short) ((entryData[slot][index][i << 1] & 0xFF) |
            ((entryData[slot][index][(i << 1) + 1] & 0xFF) << 8));
        }

        return shorts;
    }

    //get the int array of an asset index, merging four bytes into a 32-bit int.
    public static int[] getEntryInts(String resourcePath, int index) {
        int slot = loadResource(resourcePath);

        slot = findCached(resourcePath);
        int[] ints = new int[entryData[slot][index].length >> 2];

        for (int i = 0; i < ints.length; i++) {
            // Little-endian groups of four: bytes 0x10, 0, 0, 0 become 16. One to three trailing
            // bytes are ignored, so a one-byte empty entry gives an empty array.
            ints[i] = (entryData[slot][index][i << 2] & 0xFF) |
            ((entryData[slot][index][(i << 2) + 1] & 0xFF) << 8) |
            ((entryData[slot][index][(i << 2) + 2] & 0xFF) << 16) |
            ((entryData[slot][index][(i << 2) + 3] & 0xFF) << 24);
        }

        return ints;
    }

    /**
     * Needs initCache to have run. The empty name makes the slot free for reuse, but entryCounts
     * keeps its old value.
     */
    public static void releaseSlot(int slot) {
        cachedNames[slot].setLength(0);
        entryOffsets[slot] = null;

        if (entryData[slot] != null) entryData[slot] = null;

        System.gc();
    }

    public static void unload(String resourcePath) {
        int slot = findCached(resourcePath);
        if (slot != -1) releaseSlot(slot);
    }

    public static void releaseAll() {
        for (int i = 0; i < 4; i++) releaseSlot(i);
    }
}
