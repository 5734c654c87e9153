/*
 * Drives whole play sessions of GameScreen through the emulator and checks the results. Each test
 * starts a game with Play.start, steers it with key presses or by editing GameScreen's static
 * fields, then polls with Emulator.waitFor until the game loop reaches the expected condition.
 * Edits are wrapped in Play.held, whose lambda result is handed back to the test, as paint's pixel
 * array shows. Since GameScreen keeps its state in static fields, end stops the game after each
 * case. The helpers paint, menu, loseLastLife and cheat are shared between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Play, each case from a new game behind the check, driven by keys through the emulator. */
public class PlayTest {
    @After
    public void end() throws Exception {
        // JUnit runs this after each test, failed ones included, so the next case starts from
        // Play.start again.
        Play.end();
    }

    @Test
    public void stagesScrollAndBringEnemiesThatMoveAndShoot() throws Exception {
        Play.start(0);
        // Read before any waiting; the assert near the end of stage 0 expects this offset to have
        // fallen.
        int scroll = (Integer) Play.get("layerOneScroll");
        Emulator.waitFor("a drone", () -> Play.find(20) != null);
        // Kept final so the lambda below can read it; the same drone must reach a larger posY.
        final Sprite drone = Play.find(20);
        final int y = drone.posY;
        Emulator.waitFor("the drone flies down", () -> drone.posY > y);
        Emulator.waitFor("an enemy shot", () -> Play.find(22) != null);
        Emulator.waitFor("a swooper", () -> Play.find(21) != null);
        Emulator.waitFor("a pick-up", () -> Play.find(26) != null);
        Emulator.waitFor("a crater on the map", () -> Play.find(8) != null);
        assertTrue("the map scrolls", (Integer) Play.get("layerOneScroll") < scroll);
        // Stage 1 is reached by setting currentLevel and calling setState(-1) rather than by
        // playing stage 0 through.
        Play.held(() -> {
            GameScreen.currentLevel = 1;
            GameScreen.setState(-1);
            return null;
        });
        Emulator.waitFor("stage 1", () -> GameScreen.currentLevel == 1 && GameScreen.gameState == GameScreen.STATE_PLAYING
                && Play.controlled());
        // Stage 1 has no back layer, so its scrolling is measured through frameSize instead.
        assertNull(GameScreen.instance.backLayer);
        scroll = (Integer) Play.get("frameSize");
        Emulator.waitFor("a turret on the front layer", () -> Play.find(23) != null);
        assertTrue("the front layer scrolls", (Integer) Play.get("frameSize") < scroll);
    }

    @Test
    public void playerFliesFiresUsesTheSpecialWeaponChangesFormAndGetsWingmen() throws Exception {
        Play.start(2);
        Sprite p = GameScreen.player;
        assertEquals("the third pilot", 4, p.spriteIndex);
        int x = p.posX;
        int y = p.posY;
        // The second argument is how long the key is held in milliseconds; negative codes are the
        // emulator's direction and soft keys, characters are keypad digits.
        Play.key(-3, 300);
        assertTrue("left", p.posX < x);
        x = p.posX;
        Play.key('6', 300);
        assertTrue("right", p.posX > x);
        Play.key('2', 300);
        assertTrue("up", p.posY < y);
        Play.key(-2, 1500);
        // Held down long enough to reach the limit, where posY + height == playBottom + 16; a
        // 16-pixel-high ship rests at posY == playBottom.
        assertEquals("held inside the play area", GameScreen.playBottom + 16 - p.height, p.posY);
        Emulator.waitFor("auto-fire from weapon level 2 (object 14)", () -> Play.find(16) != null);
        // With two charges set, one use of the special weapon must leave exactly 1.
        GameScreen.gameFlags[12] = 2;
        Play.key(-6, 100);
        Emulator.waitFor("special weapon", () -> GameScreen.gameFlags[12] == 1 && Play.find(19) != null);
        // Energy 50 and flag 34 are set before '5'; the checks then expect form 1 with wingman B
        // and energy falling by more than 4.
        GameScreen.gameFlags[18] = 50;
        GameScreen.gameFlags[34] = 1;
        Play.key('5', 100);
        Emulator.waitFor("form 1 with wingman B", () -> GameScreen.gameFlags[13] == 1 && GameScreen.hasPendingB);
        Emulator.waitFor("energy drains", () -> GameScreen.gameFlags[18] < 46);
        GameScreen.gameFlags[33] = 1;
        Play.key(-5, 100);
        Emulator.waitFor("form 0 with wingman A", () -> GameScreen.gameFlags[13] == 0 && !GameScreen.hasPendingB
                && GameScreen.hasPendingA && GameScreen.pendingActorA.spriteIndex == 12);
    }

    @Test
    public void shotsKillEnemiesAndEnemyShotsCostHealthThenALife() throws Exception {
        Play.start(0);
        // Left alone, the player's auto-fire must down an enemy and raise score flag 16.
        Emulator.waitFor("an enemy shot down, score", () -> GameScreen.gameFlags[16] > 0);
        // Damage is applied only once actionLock is back to 0.
        Emulator.waitFor("ready", () -> GameScreen.actionLock == 0);
        final Sprite p = GameScreen.player;
        final int hp = p.health;
        final int lives = GameScreen.gameFlags[15];
        Play.held(() -> {
            // invulnTimer is cleared so the hit counts; object 50 is placed 8 pixels into the ship
            // so it hits at once, and each hit is expected to cost 8 health.
            GameScreen.invulnTimer = 0;
            return Play.spawn(50, p.posX + 8, p.posY + 8);
        });
        Emulator.waitFor("hit", () -> p.health == hp - 8);
        Play.held(() -> {
            GameScreen.invulnTimer = 0;
            // With health 1 the next 8-point hit is fatal, so a life is lost instead.
            p.health = 1;
            return Play.spawn(50, p.posX + 8, p.posY + 8);
        });
        Emulator.waitFor("a life lost", () -> GameScreen.gameFlags[15] == lives - 1);
        Emulator.waitFor("respawned", () -> p.health == GameScreen.maxHealth && Play.controlled());
    }

    @Test
    public void hudShowsHealthLivesScoreItemsBombsEnergyAndProgress() throws Exception {
        Play.start(0);
        // Every HUD value is set and the frame painted in one held call, whose result is the pixel
        // array.
        int[] px = Play.held(() -> {
            GameScreen.player.health = 40;
            GameScreen.gameFlags[10] = 2;
            GameScreen.gameFlags[11] = 1;
            GameScreen.gameFlags[12] = 2;
            GameScreen.gameFlags[18] = 50;
            GameScreen.gameFlags[87] = 18;
            return paint();
        });
        // Each row is x, y and the expected 0xRRGGBB at that pixel of the 240x320 frame.
        int[][] expected = {{41, 315, 0xffff00}, {140, 315, 0x33cc}, {55, 305, 0xffffff}, {197, 305, 0xffffff},
            {210, 295, 0xff8040}, {20, 295, 0x40ffc0}, {16, 280, 0xff8000}, {28, 280, 0xff8000}, {40, 280, 0x304070},
            {220, 270, 0x00ff00}, {220, 120, 0x33cc}, {30, 18, 0xee0000}};
        for (int[] e : expected) {
            // Pixels are row-major with stride 240, so (41,315) is index 315*240+41 = 75641; the
            // alpha byte is masked off.
            assertEquals(e[0] + "," + e[1], e[2], px[e[1] * 240 + e[0]] & 0xffffff);
        }
        // With progress flag 87 at 18 of 36, pixel (50,18) must not show the red that (30,18)
        // does.
        assertTrue("progress 18 of 36", (px[18 * 240 + 50] & 0xffffff) != 0xee0000);
    }

    /**
     * Renders one frame off-screen: needsRedraw is set so paint draws, then the image's ARGB
     * pixels are copied into a 240*320 array.
     */
    static int[] paint() {
        Image img = Image.createImage(240, 320);
        GameScreen.needsRedraw = true;
        GameScreen.instance.paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    @Test
    public void pauseMenuResumesAndSwitchesSoundAndHidingPauses() throws Exception {
        Play.start(0);
        Play.key(-7, 100);
        Emulator.waitFor("pause menu", () -> menu(19) && GameScreen.gamePaused);
        int scroll = (Integer) Play.get("layerOneScroll");
        final int sound = GameScreen.gameFlags[43];
        // Down then fire; the test expects this to flip flag 43 between 0 and 1.
        Play.keys(-2, -5);
        Emulator.waitFor("sound switched", () -> GameScreen.gameFlags[43] == 1 - sound);
        // layerOneScroll must not move while the menu is open.
        assertEquals("paused", scroll, Play.get("layerOneScroll"));
        Play.keys(-1, -5);
        Emulator.waitFor("resumed", () -> !GameScreen.gamePaused && KeyCanvas.getSoftKey(1) == 49);
        // Showing another Displayable hides the canvas; coming back must open the pause menu, not
        // resume play.
        Emulator.display(Play.m).setCurrent(new Form("another screen"));
        Emulator.waitFor("hidden", () -> GameScreen.hidden);
        Emulator.display(Play.m).setCurrent(GameScreen.instance);
        Emulator.waitFor("paused again", () -> menu(19) && GameScreen.gamePaused);
        Play.key(-7, 100);
        Emulator.waitFor("resumed by the soft key", () -> !GameScreen.gamePaused && !GameScreen.hidden
                && GameScreen.gameState == GameScreen.STATE_PLAYING);
    }

    /**
     * True when the shown command list starts with the given menu id; commandData may be null,
     * which counts as no match.
     */
    static boolean menu(int id) {
        short[] shown = GameScreen.commandData;
        return shown != null && shown[0] == id;
    }

    @Test
    public void stageEndLoadsTheNextStageWhichSavesItself() throws Exception {
        Play.start(0);
        // Score 1234 is set and object 6 spawned at (0,16); the test expects this to finish the
        // stage, load stage 1 and save.
        Play.held(() -> {
            GameScreen.gameFlags[16] = 1234;
            return Play.spawn(6, 0, 16);
        });
        Emulator.waitFor("stage 1 (it saves)", () -> {
            short[] header = GameScreen.levelHeader;
            // header[14] is expected to hold 1 once stage 1 is loaded.
            return header != null && header[14] == 1 && GameScreen.gameState == GameScreen.STATE_PLAYING;
        });
        Play.held(() -> {
            // savedLevel is cleared before loadData, so the asserts show both values came back
            // from the saved record.
            GameScreen.savedLevel = -1;
            GameScreen.loadData();
            return null;
        });
        assertEquals("continue resumes at stage 1", 1, GameScreen.savedLevel);
        assertEquals(1234, GameScreen.savedScore);
    }

    /** Loses the last life with this score; returns once game over is over. */
    static void loseLastLife(final int score) throws Exception {
        // Waits until the player is controllable, then sets lives to 0 and health to 1 and spawns
        // the same fatal hit used in the damage test.
        Emulator.waitFor("ready", () -> GameScreen.actionLock == 0 && Play.controlled());
        Play.held(() -> {
            // The table is reset, so the given score alone decides whether a name is asked for:
            // 100 is not, 70000 is.
            GameScreen.resetHighScores();
            GameScreen.gameFlags[15] = 0;
            GameScreen.gameFlags[16] = score;
            GameScreen.invulnTimer = 0;
            GameScreen.player.health = 1;
            return Play.spawn(50, GameScreen.player.posX + 8, GameScreen.player.posY + 8);
        });
        // Both waits are needed: the first sees game over begin, the second returns only once the
        // state has moved on.
        Emulator.waitFor("game over", () -> GameScreen.gameState == GameScreen.STATE_GAME_OVER);
        Emulator.waitFor("game over ends", () -> GameScreen.gameState != GameScreen.STATE_GAME_OVER);
    }

    @Test
    public void gameOverShowsTheTable() throws Exception {
        Play.start(0);
        loseLastLife(100);
        // A non-table score leads to state 6 with menu 4, the table.
        assertEquals(6, GameScreen.gameState);
        assertEquals(4, GameScreen.commandData[0]);
    }

    @Test
    public void gameOverWithATableScoreTakesANameByMultiTap() throws Exception {
        // The name buffer is static and outlives a test, so it is emptied before the game starts.
        GameScreen.inputBuffers[0].setLength(0);
        Play.start(0);
        loseLastLife(70000);
        // A table score leads to state 9, name entry.
        assertEquals(9, GameScreen.gameState);
        Play.key(-5, 100);
        Emulator.waitFor("an empty name becomes AAA", () -> "AAA".equals(GameScreen.inputBuffers[0].toString()));
        // Three right soft presses clear AAA; '2','2' cycles to B, '3' and '4' each start a new
        // letter, and left removes the last, leaving BD.
        Play.keys(-7, -7, -7, '2', '2', '3', '4', -3);
        assertEquals("BD", GameScreen.inputBuffers[0].toString());
        Play.key(-5, 100);
        Emulator.waitFor("the table", () -> GameScreen.gameState == 6 && menu(4));
        // With the table reset, the new entry lands in slot 1.
        assertEquals("BD", GameScreen.highScoreNames[1].toString());
        assertEquals(70000, GameScreen.scoreTable[1]);
    }

    @Test
    public void trialStageEndAndGameOverLeadToTheOfferWithoutSaving() throws Exception {
        Play.start(0);
        Play.held(() -> {
            // Flag 90 selects the trial path; any save record is deleted first so the final null
            // check proves nothing was written.
            GameScreen.gameFlags[90] = 1;
            if (GameScreen.openRecordStream("save.dat") != null) {
                RecordStore.deleteRecordStore("save.dat");
            }
            return Play.spawn(6, 0, 16);
        });
        Emulator.waitFor("stage 85 offers the full game", () -> GameScreen.currentLevel == 85 && GameScreen.gameState == GameScreen.STATE_PLAYING
                && (Boolean) Play.get("cutsceneActive"));
        Play.held(() -> {
            // A fresh game with the cutscene cleared, so game over can be reached from play.
            Play.newGame(0, 0);
            Play.set("cutsceneActive", Boolean.FALSE);
            GameScreen.setState(-1);
            return null;
        });
        loseLastLife(100);
        Emulator.waitFor("stage 85 again", () -> GameScreen.currentLevel == 85 && GameScreen.gameState == GameScreen.STATE_PLAYING
                && (Boolean) Play.get("cutsceneActive"));
        assertNull("nothing saved", GameScreen.openRecordStream("save.dat"));
    }

    @Test
    public void cheatCodesAndOverlays() throws Exception {
        Play.start(0);
        // Lets '#' followed by four digits be read as a code.
        GameScreen.cheatsEnabled = true;
        GameScreen.entitiesEnabled = false; // nothing shot down or picked up while the codes count
        cheat('2', '0', '8', '8'); // before the stage brings a swooper
        // Code 2088 spawns a swooper at offsetX + 120.
        Emulator.waitFor("object 45", () -> Play.find(21) != null && Play.find(21).posX == GameScreen.offsetX + 120);
        int weapon = GameScreen.gameFlags[10];
        int lives = GameScreen.gameFlags[15];
        cheat('2', '0', '1', '0');
        cheat('2', '0', '2', '1');
        cheat('2', '7', '7', '7');
        // Codes 2010, 2021 and 2777 each raise weapon level and lives by one and set godMode.
        assertTrue("god mode", GameScreen.godMode);
        assertEquals(weapon + 1, GameScreen.gameFlags[10]);
        assertEquals(lives + 1, GameScreen.gameFlags[15]);
        cheat('2', '0', '9', '8');
        Emulator.waitFor("object 256", () -> Play.find(31) != null);
        // 2005 and 2006 switch on the FPS and memory overlays, checked at (1,1) and (238,1), index
        // 240 + x.
        cheat('2', '0', '0', '5');
        cheat('2', '0', '0', '6');
        int[] px = Play.held(() -> paint());
        assertEquals("FPS", 0xffffff, px[240 + 1] & 0xffffff);
        assertEquals("memory", 0xffffff, px[240 + 238] & 0xffffff);
        cheat('2', '0', '0', '5');
        cheat('2', '0', '0', '6');
        // Entering each code again switches its overlay off.
        assertTrue(!GameScreen.showFps && !GameScreen.showMemory);
    }

    /**
     * Each code is '#' held for 100 ms, then the digits.
     */
    static void cheat(int... digits) throws Exception {
        Play.key('#', 100);
        Play.keys(digits);
    }
}
