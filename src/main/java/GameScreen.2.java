import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class GameScreen extends KeyCanvas implements Runnable {

    /** Two-slot image array. */
    Image[] images = new Image[2];

    /** Screen width in pixels. */
    static int SCREEN_WIDTH = 240;

    /** Screen height in pixels. */
    static int SCREEN_HEIGHT = 320;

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

    public static boolean muted2;

    /** Flag indicating the game needs to redraw the screen. */
    public static boolean needsRedraw;

    public static boolean dialogOpen;

    /** Raster font used for the loading text. */
    public static TextCanvas font;

    public static boolean infiniteLives = false;

    public static boolean isRunningScript = false;

    public static boolean fastMode = false;

    /** High score names: array of 3 StringBuffers. */
    public static StringBuffer[] highScoreNames = new StringBuffer[3];

    /** High score values array. */
    public static int[] counters = new int[3];

    /** Whether a saved record was found on load. */
    public static boolean hasStore;

    public static boolean debugMode3 = false;

    public static int actionId;

    public static int level2 = 1;

    static int coins;

    /** Record ID returned by the last addRecord call. */
    public static int focusIndex = -1;

    /** Page layout of the current text box; entry 0 holds the page count. */
    private static int[] pageOffsets;

    /** String index shown in the text box. */
    private static int levelCache;

    public static boolean animating;

    /** Text offset of the current page. */
    private static int cursorX;

    /** Number of lines per page. */
    private static int cursorY;

    /** Current page index. */
    private static int cursorW;

    /** 1 when the last page is shown, else 0. */
    public static int inputMode;

    /** Margin in pixels for text box padding. */
    public static int margin = 4;

    /** Text box X position (left edge + margin). */
    public static int baseX;

    /** Text box Y position. */
    public static int boxY;

    /** Text box width (adjusted for scroll arrow). */
    public static int boxWidth;

    /** Text box height (adjusted for margins). */
    public static int boxHeight;

    /** The current text canvas used for pager rendering. */
    public static TextCanvas currentPager;

    /** Next image slot to check during preloading. */
    public static int bonusCount;

    /** Whether images are currently being preloaded. */
    public static boolean loading = false;

    /** Set when preloading has finished. */
    public static boolean gameOverFlag = false;

    /** Loading animation progress (0-6). */
    static int introPhase = 0;

    /** StringBuffer used for the loading text. */
    static StringBuffer loadingText = new StringBuffer();

    /** Image table loaded from /res.inf (maps image ID to packed info). */
    private static int[] imageTable;

    /** Image cache array, indexed by image ID (0-400). */
    public static Image[] images2 = new Image[401];

    /** Image load flags: true = needs loading on next preload pass. */
    public static boolean[] imageLoaded = new boolean[401];

    /** Cached palette data from /res.pal0. */
    public static byte[][] levelData = (byte[][]) null;

    /** Counter of images pending a preload pass. */
    public static int loadedCount = 0;

    /** CRC32 lookup table. */
    static int[] crcTable = buildCrcTable();

    /** Difficulty level index. */
    static int difficulty2 = 0;

    /** Shared StringBuffer for building resource names. */
    private static StringBuffer debugText = new StringBuffer();

    /** State values (92 entries). */
    public static int[] flags2 = new int[92];

    /**
     * Write the save data to RMS record "save.dat".
     *
     * @return the writeRecord result, or 0 when saving is disabled
     */
    public static int saveData() {
        // When flags2[90] is 1, nothing is written and 0 is returned, which is the same value as a
        // successful write.
        if (flags2[90] == 1) {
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
            dos.writeByte(debugMode3 ? 1 : 0);
            dos.writeInt(GameScreen.level2);
            dos.writeInt(GameScreen.actionId);
            dos.writeInt(flags2[36]);
            dos.writeInt(GameScreen.coins);
            dos.writeInt(flags2[15]);
            dos.writeInt(flags2[18]);
            dos.writeInt(flags2[10]);
            dos.writeInt(flags2[11]);
            dos.writeInt(flags2[12]);
            dos.writeInt(GameScreen.difficulty2);

            dos.writeByte(flags2[39]);
            dos.writeByte(flags2[40]);
            dos.writeByte(flags2[41]);
            dos.writeByte(flags2[77]);
            dos.writeByte(flags2[78]);
            dos.writeByte(flags2[79]);
            dos.writeByte(flags2[80]);

            dos.writeByte(flags2[81]);
            dos.writeByte(flags2[82]);
            dos.writeByte(flags2[83]);

            for (int i = 0; i < 3; i++) {
                dos.writeInt(counters[i]);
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
            // hasStore reports whether the record exists even when flags2[90] blocks loading, so
            // it can be true while defaults are applied.
            if (hasStore && flags2[90] != 1) {
                is = new DataInputStream(openRecordStream);

                debugMode3 = is.readByte() == 1;
                level2 = is.readInt();
                actionId = is.readInt();
                flags2[36] = is.readInt();
                coins = is.readInt();
                flags2[15] = is.readInt();
                flags2[18] = is.readInt();
                flags2[10] = is.readInt();
                flags2[11] = is.readInt();
                flags2[12] = is.readInt();
                setDifficulty(is.readInt());

                flags2[39] = is.readByte();
                flags2[40] = is.readByte();
                flags2[41] = is.readByte();
                flags2[77] = is.readByte();
                flags2[78] = is.readByte();
                flags2[79] = is.readByte();
                flags2[80] = is.readByte();

                flags2[81] = is.readByte();
                flags2[82] = is.readByte();
                flags2[83] = is.readByte();

                for (int i = 0; i < 3; i++) {
                    counters[i] = is.readInt();
                }

                for (int i = 0; i < 3; i++) {
                    // Each name slot must already hold a StringBuffer, because the array is
                    // created with null elements.
                    highScoreNames[i].setLength(0);
                    highScoreNames[i].append(is.readUTF());
                    System.out.println("loading name:  "+highScoreNames[i].toString());
                }
            } else {
                level2 = 0;
                resetLevel();

                flags2[39] = 0;
                flags2[40] = 0;
                flags2[41] = 0;
                flags2[77] = 0;
                flags2[78] = 0;
                flags2[79] = 0;
                flags2[80] = 0;
                flags2[81] = 0;
                flags2[82] = 0;
                flags2[83] = 0;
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
        Object nullTable = null;

        byte[] rawData = EffectManager.getEntryBytes(resourceName, idx);
        if (rawData == null) {
            return (byte[][]) nullTable;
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

        nullTable = null;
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
                focusIndex = store.addRecord(os.toByteArray(), 0, os.size());
                // An add on a fresh store is expected to receive ID 1. Any other ID means the
                // record would not be found by openRecordStream, so it counts as failure -1.
                if (focusIndex != 1) {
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
        // isRunningScript, unless fastMode is set.
        if (error != 0 && !fastMode) {
            KeyCanvas.setSoftKey(1,0);
            isRunningScript = true;
        }
        return error;
    }

    /**
     * Reset the high score table to its default values.
     */
    public static void initDefaults() {
        // Index 0 holds the highest score, and the table descends from there.
        counters[2] = 50000;
        counters[1] = 60000;
        counters[0] = 90000;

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
            clampedW = srcW - overhang;
            srcStartX += overhang;
            destStartX = clipOriginalX;
        }
        if (destStartY < clipOriginalY) {
            int overhang = clipOriginalY - destStartY;
            clampedH = srcH - overhang;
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
            currentPager = canvas;
            return;
        }
        animating = animate;
        levelCache = stringIndex;
        cursorX = 0;
        cursorW = 0;
        currentPager = canvas;
        baseX = x + margin;
        // The scroll arrow image in slot 1 must already be loaded, because its width is taken off
        // the text width here.
        boxWidth = width - (margin << 1) - images2[1].getWidth();
        boxHeight = height - (margin << 1);
        // Lines per page is the inner height divided by the line height; for example, (100 - 8) /
        // 12 = 7.
        cursorY = (height - (margin * 2)) / currentPager.lineHeight;
        boxY = y;
        TextCanvas.maxLines = cursorY;
        pageOffsets = currentPager.layoutString(true, levelCache,
            boxWidth, cursorY, 0);
        if (currentPager.singleLine) {
            int totalLines = TextCanvas.countLines(
                TextCanvas.strings[levelCache], boxWidth);
            // This is a ceiling division, so 15 lines at 7 per page make 3 pages. It replaces the
            // page count that layoutString produced.
            int fullPages = totalLines / cursorY;
            if (totalLines % cursorY != 0) fullPages++;
            pageOffsets[0] = fullPages;
            System.out.println("textBoxOffsets[RasterFont.NUMPAGES_INDEX]: "+pageOffsets[0]);
        }
        // A box with a single page (or none) starts on its last page, so no down arrow is shown.
        if (pageOffsets[0] <= 1) {
            inputMode = 1;
        } else {
            inputMode = 0;
        }
        needsRedraw = true;
    }

    /**
     * Advance to the next or previous page in the text box.
     *
     * @param direction 0 = next page (or done), 1 = previous page
     */
    public static void turnPage(int direction) {
        if (currentPager == null) return;
        TextCanvas.maxLines = cursorY;
        if (direction == 0 && inputMode != 1) {
            needsRedraw = true;
            cursorW++;
            if (!currentPager.singleLine) {
                // pageOffsets keeps the page count in entry 0, and page p starts at entry 1 + 2p,
                // so page 2 reads entry 5. In single-line mode the offset is never read, and
                // cursorX keeps its value.
                cursorX = pageOffsets[1 + cursorW * 2];
            }
            // inputMode 1 marks the last page, so once it is set, further "next" requests do
            // nothing. With 3 pages, moving to page 2 (cursorW 2) sets it because 3 <= 3.
            if (pageOffsets[0] <= cursorW + 1) {
                inputMode = 1;
            } else {
                inputMode = 0;
            }
        } else if (direction == 1 && cursorW > 0 && !animating) {
            needsRedraw = true;
            cursorW--;
            inputMode = 0;
            if (!currentPager.singleLine) {
                cursorX = pageOffsets[1 + cursorW * 2];
            }
        }
    }

    /**
     * Draw the configured text box with scroll arrows.
     */
    public static void drawTextBox(Graphics g) {
        if (currentPager == null) return;

        TextCanvas.maxLines = cursorY;
        g.setClip(0, 0, canvasWidth, canvasHeight);

        // Draw current page text
        currentPager.drawStringIndex(g, baseX,
            boxY + margin, boxWidth, levelCache,
            cursorX, cursorW);

        // Draw scroll indicators if not animating
        if (!animating) {
            // Down arrow (more pages below)
            if (inputMode != 1 && images2[1] != null) {
                // The down arrow sits at the right of the text, one page height below the box top.
                g.drawImage(images2[1],
                    baseX + boxWidth,
                    boxY + currentPager.lineHeight * cursorY, 20);
            }
            // Up arrow (pages above)
            if (cursorW > 0 && images2[2] != null) {
                g.drawImage(images2[2],
                    baseX + boxWidth,
                    boxY + margin, 20);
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
            // Only slots not already marked raise loadedCount, so requesting the same ID twice
            // does not inflate the pending count.
            if (!imageLoaded[imageIds[i]]) {
                loadedCount++;
            }
            imageLoaded[imageIds[i]] = true;
        }
        gameOverFlag = false;
        // The scan restarts from slot 0, and gameOverFlag is cleared until preloadImages drains
        // loadedCount.
        bonusCount = 0;
        dialogOpen = true;
    }

    /**
     * Check if all specified images are loaded.
     *
     * @return true if all images are loaded (non-null)
     */
    public static boolean imagesLoaded(short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Every ID must lie from 0 to 400. An empty list counts as fully loaded.
            if (images2[ids[i]] == null) {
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
            images2[imageIds[i]] = null;
        }
        System.gc();
    }

    /**
     * Release all images EXCEPT those in the given list.
     */
    public static void releaseImagesExcept(short[] keepIds) {
        // Every slot whose ID is not listed is cleared, which includes slots 1 and 2 used for the
        // text box arrows.
        for (int imgId = images2.length - 1; imgId >= 0; imgId--) {
            boolean shouldKeep = false;
            for (int k = 0; k < keepIds.length; k++) {
                if (keepIds[k] == imgId) {
                    shouldKeep = true;
                    break;
                }
            }
            if (!shouldKeep) {
                images2[imgId] = null;
            }
        }
        System.gc();
    }

    /**
     * Preload requested images for up to 500 ms per call.
     * When all images are loaded, sets gameOverFlag = true and resets state.
     */
    public static void preloadImages() {
        loading = true;
        try {
            long yieldStartTime = System.currentTimeMillis();

            // Walk the slots from bonusCount, loading the ones marked for loading
            while (true) {
                boolean loaded = false;
                // Slots are scanned cyclically from bonusCount. A marked slot is decremented from
                // loadedCount even when its image was already present, because requestImages
                // counts each newly marked slot once.
                if (imageLoaded[bonusCount]) {
                    if (images2[bonusCount] == null) {
                        loaded = true;
                        images2[bonusCount] = loadImage(bonusCount);
                    }
                    imageLoaded[bonusCount] = false;
                    loadedCount--;
                }

                bonusCount++;
                // The index wraps at 401, so a later call resumes where this one stopped.
                if (bonusCount >= imageLoaded.length) {
                    bonusCount = 0;
                }

                // If no more images to load, finish
                if (loadedCount <= 0) {
                    loading = false;
                    gameOverFlag = true;
                    introPhase = 0;
                    return;
                }

                // Yield if 500 ms (0.5 s) have elapsed since batch start
                if (System.currentTimeMillis() > yieldStartTime + 500L) {
                    break;
                }
            }
        } catch (Throwable e) {
            // Any failure ends loading without setting gameOverFlag. Slots still marked and
            // loadedCount are left as they were.
            loading = false;
            gameOverFlag = false;
        }
    }

    /**
     * Draw the loading screen.
     */
    public static void drawLoading(Graphics g) {
        drawLoadingBar(g, images2.length, bonusCount);
    }

    /**
     * Draw the animated "<<<加载中>>>" loading text on a black screen.
     * The item counts are not used.
     *
     * @param g         Graphics context
     */
    public static void drawLoadingBar(Graphics g, int total, int progress) {
        int wordSpacing = 160;

        // Center vertically by default
        int textY = font == null ? 0 :
            canvasHeight - font.lineHeight >> 1;

        // The separator character depends on whether the raster font has a charset. Without one,
        // the system font path uses 32.
        if (font == null || font.charset == null) {
            wordSpacing = 32;
        }

        loadingText.setLength(0);
        // introPhase arrows are placed on each side of the text: from 0 up to 6 per side.
        for (int dot = 0; dot < introPhase; dot++) {
            loadingText.append("<");
        }

        loadingText.append((char) wordSpacing);
        loadingText.append('加');
        loadingText.append('载');
        loadingText.append('中');
        loadingText.append((char) wordSpacing);

        for (int dot = 0; dot < introPhase; dot++) {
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
        introPhase++;
        // The cycle has seven frames, 0 to 6, and then it restarts with no arrows.
        if (introPhase > 6) {
            introPhase = 0;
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
        Object nullImage = null;
        // A cached image is returned unchanged, so the override for ID 46 only applies on the
        // first load.
        if (images2[imageId] != null) {
            return images2[imageId];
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
            if (images2[imageId] != null) {
                return images2[imageId];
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
            int rawIndex = 0xF & (packInfo >> 8);        // 4-bit flag
            int flipBits = 0xF & (packInfo >> 4);        // 4-bit flag
            int transformBit = 0xF & packInfo;            // 4-bit field

            // Parse dimensions
            int dimInfo = imageTable[(imageId << 1) + 1];
            int width = 0xFFFF & (dimInfo >> 16);
            int height = 0xFFFF & dimInfo;

            // Parse palette data from /res.pal0
            Object nullPalette = null;
            // The palette set is loaded once and kept for every later decode.
            if (levelData == null) {
                int resIdx = EffectManager.loadResource("/res.pal0");
                levelData = EffectManager.entryData[resIdx];
            }

            byte[] palData = levelData[palOffset];
            // Palette entries take three bytes each, so a 48-byte palette holds 16 colours.
            int flags = palData.length / 3;
            Object nullFlags = null;

            // Load image data from resource
            debugText.setLength(0);
            debugText.append("/res.img");
            debugText.append(packId / 16);
            byte[] imageData = EffectManager.getEntryBytes(
                debugText.toString(), packId % 16);

            // Decode raw pixel data
            Image loadedImage = createPngImage(width, height, imageData,
                palData, flipBits == 1, rawIndex == 1);

            // A null result is turned into an exception so that loadImage falls back to its blank
            // image.
            if (loadedImage == null) {
                throw new Exception();
            }

            imageData = null;
            imageData = null;
            images2[imageId] = loadedImage;

            return loadedImage;
        } catch (Throwable undeclared) {
            // Rethrow unchanged, checked exceptions included
            throw rethrow(undeclared);
        }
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
}
