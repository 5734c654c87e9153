import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, called on a running game with its loop held. */
public class PlayRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.start(0);
        GameScreen.entitiesEnabled = false; // no collisions: only the calls below hurt anyone
    }

    @AfterClass
    public static void end() throws Exception {
        Play.end();
    }

    @Test
    public void collidesTestsBoxesEdgesIncluded() {
        Sprite a = box(10, 10);
        assertTrue(GameScreen.instance.collides(a, box(15, 15)));
        assertTrue(GameScreen.instance.collides(a, box(5, 5)));
        assertFalse(GameScreen.instance.collides(a, box(16, 10)));
        assertFalse(GameScreen.instance.collides(a, box(10, 4)));
    }

    static Sprite box(int x, int y) {
        Sprite s = new Sprite();
        s.posX = x;
        s.posY = y;
        s.clipW = s.clipH = 5;
        return s;
    }

    @Test
    public void damageHurtsThenKillsForScoreAndThePlayerLosesALife() throws Exception {
        Play.held(() -> {
            Sprite e = Play.spawn(41, 100, 100);
            int score = GameScreen.gameFlags[16];
            GameScreen.damageSprite(e, 1);
            assertEquals(2, e.health);
            GameScreen.damageSprite(e, 5);
            assertEquals("death chain", 3, e.activeChain);
            assertEquals("no longer collidable", 0, e.flags & 0x400);
            assertEquals(score + 700, GameScreen.gameFlags[16]);
            Sprite p = GameScreen.player;
            int hp = p.health;
            GameScreen.actionLock = GameScreen.invulnTimer = 0;
            GameScreen.gameFlags[13] = 1;
            GameScreen.damageSprite(p, 10);
            assertEquals("form 1 takes 80%", hp - 8, p.health);
            GameScreen.damageSprite(p, 10);
            assertEquals("then a while of no damage", hp - 8, p.health);
            int lives = GameScreen.gameFlags[15];
            GameScreen.gameFlags[13] = 0;
            GameScreen.invulnTimer = 0;
            GameScreen.damageSprite(p, p.health);
            assertEquals(lives - 1, GameScreen.gameFlags[15]);
            assertTrue("respawn pending", GameScreen.respawnPending);
            return null;
        });
        Emulator.waitFor("respawned", () -> !GameScreen.respawnPending && Play.controlled());
    }

    @Test
    public void comboBonusPaysHitsTimesPointsAfterMoreThanFiveHits() throws Exception {
        final int score = Play.held(() -> {
            GameScreen.comboTimer = 0;
            GameScreen.flushCombo();
            int s = GameScreen.gameFlags[16];
            for (int i = 0; i < 6; i++) {
                GameScreen.damageSprite(Play.spawn(40, 30 + 20 * i, 60), 9);
            }
            return s;
        });
        Emulator.waitFor("bonus and popup", () -> GameScreen.gameFlags[16] == score + 1800 + 1800 * 6 && GameScreen.gameFlags[29] == 1);
        Emulator.waitFor("popup gone", () -> GameScreen.gameFlags[29] == 0);
    }

    @Test
    public void insertScoreRanksAndKeepsTiesBelow() {
        GameScreen.scoreTable = new int[] {500, 300, 100};
        for (int i = 0; i < 3; i++) {
            GameScreen.highScoreNames[i].setLength(0);
            GameScreen.highScoreNames[i].append("ABC".charAt(i));
        }
        assertEquals(2, GameScreen.insertScore(300));
        assertEquals(0, GameScreen.insertScore(600));
        assertEquals(-1, GameScreen.insertScore(300));
        assertEquals(600, GameScreen.scoreTable[0]);
        assertEquals(500, GameScreen.scoreTable[1]);
        assertEquals(300, GameScreen.scoreTable[2]);
        assertEquals("A", GameScreen.highScoreNames[1].toString());
        assertEquals("B", GameScreen.highScoreNames[2].toString());
    }

    @Test
    public void multiTapCyclesAKeysLettersUpToEight() {
        StringBuffer sb = new StringBuffer();
        GameScreen.appendCharFromTable(sb, 7, false);
        StringBuffer seen = new StringBuffer(sb.toString());
        for (int i = 0; i < 5; i++) {
            GameScreen.appendCharFromTable(sb, 7, true);
            seen.append(sb);
        }
        assertEquals("PQRS7P", seen.toString());
        for (int i = 0; i < 9; i++) {
            GameScreen.appendCharFromTable(sb, 2, false);
        }
        assertEquals("PAAAAAAA", sb.toString());
    }

    @Test
    public void restartingTheLoopLeavesOneLoop() throws Exception {
        Thread old = GameScreen.gameThread;
        GameScreen.instance.stopThread();
        GameScreen.instance.startThread();
        old.join(2000);
        assertFalse("the stopped loop ended", old.isAlive());
    }

    @Test
    public void linkedActorsKeepTheirMinimumDistance() throws Exception {
        Play.held(() -> {
            Sprite a = Play.spawn(40, 100, 100);
            Sprite b = Play.spawn(40, 104, 100);
            a.flags |= 0x1000; // its script stopped: only the link moves it
            a.waitTicks = -1;
            a.links[0] = 20 << 24 | 100 << 16 | 0xff00 | b.id;
            GameScreen.instance.updateSprite(a);
            assertTrue("pushed away from b: " + a.posX, a.posX < 100);
            GameScreen.releaseActor(a);
            GameScreen.releaseActor(b);
            return null;
        });
    }

    @Test
    public void movingAGroupLeaderMovesItsMembersByTheSameStep() throws Exception {
        Play.held(() -> {
            Sprite leader = Play.spawn(40, 100, 100);
            Sprite member = Play.spawn(40, 50, 60);
            leader.flags |= 0x2000;
            leader.slots[0] = member.id;
            leader.setAttribute(4, leader.getAttribute(4) + 10);
            leader.setAttribute(5, leader.getAttribute(5) + 7);
            assertEquals(60, member.posX);
            assertEquals(67, member.posY);
            GameScreen.releaseActor(leader);
            return null;
        });
    }

    @Test
    public void scriptCommandsOnAnEmptySlotChangeNothing() throws Exception {
        Play.held(() -> {
            Sprite a = Play.spawn(40, 100, 100);
            GameScreen.scriptCache[279] = new byte[] {0x45, 0x0e, 0, 0, 0, 0, // group of slot 0
                    0x57, 0, 1, 0, 5, // wait on slot 0
                    0x57, (byte) 0xff, 1, 0, 30}; // wait on self
            a.chainScripts = new short[52];
            java.util.Arrays.fill(a.chainScripts, (short) -1);
            a.chainScripts[0] = 279;
            a.activeChain = 0;
            a.chainEntry[0] = a.chainProgress[0] = 0;
            a.waitTicks = 0;
            a.flags &= ~0x1000;
            GameScreen.runActorScript(a);
            assertEquals("waits on itself", 30, a.waitTicks);
            assertEquals("no group", -1, a.particleGroup);
            GameScreen.scriptCache[279] = null;
            GameScreen.releaseActor(a);
            return null;
        });
    }

    @Test
    public void stageScriptRowsPastTheSignedByteRangeStillFire() throws Exception {
        Play.held(() -> {
            Object script = Play.get("layerOneScript");
            Object layer = Play.get("backLayer");
            Object offset = Play.get("bufferOffset");
            Object scroll = Play.get("layerOneScroll");
            Play.set("layerOneScript", new byte[] {(byte) 200, 3, 40});
            Play.set("backLayer", new byte[300][]);
            Play.set("bufferOffset", 0);
            Play.set("layerOneScroll", 150 << 5);
            Play.call("updateLayers");
            assertEquals("row 200 reached from row 150", 3, Play.get("bufferOffset"));
            Play.set("layerOneScript", script);
            Play.set("backLayer", layer);
            Play.set("bufferOffset", offset);
            Play.set("layerOneScroll", scroll);
            return null;
        });
    }

    @Test
    public void openingBarsReachAPanelAsTallAsTheView() throws Exception {
        Play.held(() -> {
            int[] saved = {GameScreen.gameFlags[47], GameScreen.gameFlags[48], GameScreen.gameFlags[49]};
            GameScreen.gameFlags[47] = GameScreen.viewHeight;
            GameScreen.gameFlags[48] = 160;
            GameScreen.gameFlags[49] = 0;
            GameScreen.gameMode = 2;
            for (int i = 0; i < 20; i++) {
                Play.call("updateTransition");
            }
            assertEquals("opened", 0, GameScreen.gameMode);
            assertEquals((GameScreen.viewWidth - 160) / 2, GameScreen.letterboxSide);
            GameScreen.gameMode = 1;
            GameScreen.letterboxSide = GameScreen.letterboxTop = 0;
            System.arraycopy(saved, 0, GameScreen.gameFlags, 47, 3);
            return null;
        });
    }

    @Test
    public void trailsGrowOnlyWithMovementAndANarrowBandHasNoParticles() throws Exception {
        Play.held(() -> {
            Sprite s = box(100, 100);
            s.width = s.height = 40;
            s.flags = 0x10;
            EffectManager.addEntity(s);
            s.posX += 50;
            EffectManager.recordTrail(s.trailSlot);
            EffectManager.recordTrail(s.trailSlot);
            assertEquals("one point for a move, none for staying", 0, EffectManager.trailTimer[s.trailSlot][2]);
            EffectManager.entities[s.trailSlot] = null;
            EffectManager.setupGroup(3, 0, 50, 50, 0, 0);
            assertEquals(0, EffectManager.particleW[3][0]);
            return null;
        });
    }
}
