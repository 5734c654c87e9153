import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start-up stage 68 and the menus of menu.bin, driven by keys through the emulator (Return -5,
 * arrows -1/-2, soft keys -6/-7), in one run of the game. The first test needs a fresh JVM: the
 * logos show on the first run of stage 68 only.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static MIDlet m;

    static void start() throws Exception {
        Robotech.launchCount = 0;
        m = Emulator.start(TryMidlet.class);
        Emulator.waitFor("menus", () -> GameScreen.gameState == GameScreen.STATE_MENU && GameScreen.commandData != null);
    }

    /** Waits for the menus to start loading this stage. */
    static void loadsStage(final int stage) throws Exception {
        Emulator.waitFor("stage " + stage + " loads", () -> GameScreen.gameState == -1 && GameScreen.currentLevel == stage);
    }

    /** Has the loader load the menus instead of the stage (the stages are not part of these tests). */
    static void backToMenus() throws Exception {
        GameScreen.currentLevel = -1;
        waitMenu(0);
    }

    /** Presses and releases a key; the game reads keys once a frame (70 ms). */
    static void press(int key) throws Exception {
        Emulator.display(m).keyPressed(key);
        Emulator.display(m).keyReleased(key);
        Thread.sleep(210);
    }

    static int row(int field) {
        return GameScreen.commandData[8 + GameScreen.commandIndex * 5 + field];
    }

    /** Moves the cursor down to the row with this action and argument. */
    static void moveTo(int action, int arg) throws Exception {
        for (int i = 0; row(2) != action || row(3) != arg; i++) {
            assertTrue("row with action " + action + " " + arg, i < 12);
            press(-2);
        }
    }

    static void pick(int action, int arg) throws Exception {
        moveTo(action, arg);
        press(-5);
    }

    static void waitMenu(final int id) throws Exception {
        Emulator.waitFor("menu " + id, () -> GameScreen.gameState == GameScreen.STATE_MENU && GameScreen.commandData[0] == id);
    }

    /** Back to the main menu (starting the game when this test runs alone). */
    static void mainMenu() throws Exception {
        if (m == null) start();
        while (GameScreen.commandData[0] != 0) {
            final int id = GameScreen.commandData[0];
            press(id == 16 ? -5 : id == 15 ? '1' : -7);
            Emulator.waitFor("left menu " + id, () -> GameScreen.commandData[0] != id);
        }
    }

    /** Shows the main menu again, so that its rows are filtered by the flags as they are now. */
    static void showMainAgain() throws Exception {
        pick(1, 5);
        waitMenu(5);
        press(-7);
        waitMenu(0);
    }

    static void stage0Plays() throws Exception {
        Emulator.waitFor("stage 0 plays", () -> GameScreen.currentLevel == 0 && GameScreen.gameState == GameScreen.STATE_PLAYING
                && GameScreen.player != null);
    }

    /** From play, through the pause menu and its confirmation, back to the main menu. */
    static void quitThroughThePauseMenu() throws Exception {
        press(-7);
        Emulator.waitFor("paused", () -> GameScreen.commandData[0] == 19);
        pick(1, 12);
        Emulator.waitFor("to the main menu?", () -> GameScreen.commandData[0] == 12);
        pick(12, 0);
        waitMenu(0);
    }

    @Test
    public void a1_startUpShowsBothLogosThenThePromptTheTitleAndTheMainMenu() throws Exception {
        Robotech.launchCount = 0;
        m = Emulator.start(TryMidlet.class);
        Emulator.waitFor("logo 230", () -> GameScreen.currentLevel == 68 && GameScreen.splashIndex == 0);
        Emulator.waitFor("logo_0.png painted", () -> Emulator.pixel(120, 160) == 0xc04040);
        Emulator.waitFor("logo_1.png painted", () -> Emulator.pixel(120, 160) == 0x4040c0);
        assertEquals(0xffffff, Emulator.pixel(10, 10));
        waitMenu(16);
        pick(10, 1);
        waitMenu(15);
        assertEquals("sound on", 1, GameScreen.gameFlags[43]);
        assertEquals("music track", 6, GameScreen.loopedTrack);
        press('1');
        waitMenu(0);
    }

    @Test
    public void a2_menusMoveSelectAndGoBackWithTheSoftKeys() throws Exception {
        mainMenu();
        moveTo(1, 5);
        int cursor = GameScreen.commandIndex;
        press(-6);
        assertEquals("the row blinks first", 0, GameScreen.commandData[0]);
        waitMenu(5);
        assertEquals(48, KeyCanvas.getSoftKey(0));
        assertEquals(45, KeyCanvas.getSoftKey(1));
        press(-7);
        waitMenu(0);
        assertEquals(cursor, GameScreen.commandIndex);
        press('5');
        waitMenu(5);
    }

    @Test
    public void a3_soundChoiceIsSavedAndReloaded() throws Exception {
        mainMenu();
        for (int on = 0; on < 2; on++) {
            pick(13, on);
            final int off = 1 - on;
            Emulator.waitFor("saved, the other sound row shown", () -> row(2) == 13 && row(3) == off);
            assertEquals(on == 1, GameScreen.soundPlayer.enabled);
            GameScreen.gameFlags[43] = off;
            GameScreen.loadData();
            assertEquals(on, GameScreen.gameFlags[43]);
            assertEquals(on == 1, GameScreen.soundPlayer.enabled);
        }
        assertEquals(6, GameScreen.loopedTrack);
    }

    @Test
    public void a4_helpAndAboutPagesTurnWithTheArrows() throws Exception {
        mainMenu();
        pick(1, 5);
        waitMenu(5);
        pick(1, 6);
        waitMenu(6);
        assertEquals("more pages", 0, GameScreen.onLastPage);
        press(-2);
        assertEquals("last page", 1, GameScreen.onLastPage);
        press(-1);
        assertEquals(0, GameScreen.onLastPage);
        press(-7);
        waitMenu(5);
        press(-7);
        waitMenu(0);
        pick(1, 9);
        waitMenu(9);
        assertEquals(2, GameScreen.commandData[1]);
        assertEquals(3, GameScreen.commandData[9]);
    }

    @Test
    public void a5_highScoreTableShowsTheSavedScoresAndResets() throws Exception {
        mainMenu();
        GameScreen.scoreTable[0] = 123456;
        GameScreen.saveData();
        GameScreen.scoreTable[0] = 0;
        showMainAgain();
        pick(1, 4);
        waitMenu(4);
        assertEquals(123456, GameScreen.scoreTable[0]);
        press(-7);
        waitMenu(13);
        pick(22, 0);
        waitMenu(4);
        GameScreen.loadData();
        assertEquals(90000, GameScreen.scoreTable[0]);
        press(-5);
        waitMenu(0);
    }

    @Test
    public void a6_rowsShowOnlyWhenTheirFlagHoldsTheirValue() throws Exception {
        mainMenu();
        GameScreen.gameFlags[77] = 1;
        pick(1, 3);
        waitMenu(3);
        assertEquals("chapter 1, and 2 by gameFlags[77]", 2, GameScreen.commandData[7]);
        pick(18, 1);
        waitMenu(2);
        assertEquals("the 4 stages of FrameOffsets row 1", 4, GameScreen.commandData[7]);
    }

    @Test
    public void a7_cursorWrapsPastTheHeaderRowAndScrolls() throws Exception {
        mainMenu();
        int count = GameScreen.commandData[7];
        while (GameScreen.commandIndex != 1) press(-1);
        press(-1);
        assertEquals("last row", count - 1, GameScreen.commandIndex);
        assertTrue("scrolled under the header", GameScreen.menuScroll > 1);
        press(-2);
        assertEquals("first row under the header", 1, GameScreen.commandIndex);
        assertEquals(1, GameScreen.menuScroll);
    }

    @Test
    public void a8_saveRecordRoundTrip() throws Exception {
        mainMenu();
        GameScreen.savedLevel = 12;
        GameScreen.gameFlags[80] = 1;
        GameScreen.highScoreNames[1].setLength(0);
        GameScreen.highScoreNames[1].append("ZED");
        GameScreen.saveData();
        GameScreen.savedLevel = 0;
        GameScreen.gameFlags[80] = 0;
        GameScreen.highScoreNames[1].setLength(0);
        GameScreen.loadData();
        assertEquals(12, GameScreen.savedLevel);
        assertEquals(1, GameScreen.gameFlags[80]);
        assertEquals("ZED", GameScreen.highScoreNames[1].toString());
    }

    @Test
    public void b1_getMoreAndBuyFullRequestTheirUrls() throws Exception {
        mainMenu();
        GameScreen.getMoreUrl = "http://more";
        GameScreen.buyFullUrl = "http://full";
        GameScreen.gameFlags[70] = GameScreen.gameFlags[90] = 1;
        showMainAgain();
        pick(6, 1);
        Emulator.waitFor("buy full", () -> "http://full".equals(Emulator.requestedUrl));
        waitMenu(0);
        Emulator.requestExits = true;
        pick(6, 0);
        waitMenu(11);
        assertEquals("http://more", Emulator.requestedUrl);
        Emulator.requestExits = false;
        GameScreen.gameFlags[70] = GameScreen.gameFlags[90] = 0;
        press(-7);
        waitMenu(0);
    }

    @Test
    public void b2_leftHandedSoftKeysAndTouchCorners() throws Exception {
        mainMenu();
        KeyCanvas.softKeysSwapped = true;
        moveTo(1, 5);
        press(-7);
        waitMenu(5);
        press(-6);
        waitMenu(0);
        KeyCanvas.softKeysSwapped = false;
        moveTo(1, 5);
        Emulator.display(m).pointerPressed(20, 300);
        Emulator.display(m).pointerReleased(20, 300);
        waitMenu(5);
        Emulator.display(m).pointerPressed(220, 300);
        Emulator.display(m).pointerReleased(220, 300);
        waitMenu(0);
    }

    @Test
    public void c1_levelSelectStartsAStage() throws Exception {
        mainMenu();
        pick(1, 3);
        waitMenu(3);
        pick(18, 0);
        waitMenu(2);
        pick(19, 2);
        loadsStage(6);
        backToMenus();
    }

    @Test
    public void c2_continueLoadsTheSavedStage() throws Exception {
        mainMenu();
        GameScreen.savedLevel = 4;
        GameScreen.saveData();
        showMainAgain();
        pick(20, 0);
        loadsStage(4);
        backToMenus();
    }

    @Test
    public void c3_newGameWithEachDifficultyPlaysStage0() throws Exception {
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            mainMenu();
            pick(1, 1);
            waitMenu(1);
            pick(15, difficulty);
            stage0Plays();
            assertEquals(difficulty, GameScreen.gameFlags[27]);
            quitThroughThePauseMenu();
        }
    }

    @Test
    public void c3a_aStageRowPlaysItsStageAndComesBack() throws Exception {
        mainMenu();
        moveTo(1, 3);
        short[] data = GameScreen.commandData;
        int at = 8 + GameScreen.commandIndex * 5;
        data[at + 2] = 21; // a row as menu.bin may hold: action 21, stage 0
        data[at + 3] = 0;
        press(-5);
        stage0Plays();
        data[at + 2] = 1;
        data[at + 3] = 3;
        quitThroughThePauseMenu();
    }

    @Test
    public void c4_exitThroughItsConfirmationEndsTheMidlet() throws Exception {
        mainMenu();
        pick(1, 11);
        waitMenu(11);
        pick(5, 0);
        Emulator.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(m) == null);
        m = null;
    }
}
