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
            int score = GameScreen.flags2[16];
            GameScreen.damageSprite(e, 1);
            assertEquals(2, e.speed);
            GameScreen.damageSprite(e, 5);
            assertEquals("death chain", 3, e.chainCount);
            assertEquals("no longer collidable", 0, e.flags & 0x400);
            assertEquals(score + 700, GameScreen.flags2[16]);
            Sprite p = GameScreen.player;
            int hp = p.speed;
            GameScreen.menuLength = GameScreen.actorFilter = 0;
            GameScreen.flags2[13] = 1;
            GameScreen.damageSprite(p, 10);
            assertEquals("form 1 takes 80%", hp - 8, p.speed);
            GameScreen.damageSprite(p, 10);
            assertEquals("then a while of no damage", hp - 8, p.speed);
            int lives = GameScreen.flags2[15];
            GameScreen.flags2[13] = 0;
            GameScreen.actorFilter = 0;
            GameScreen.damageSprite(p, p.speed);
            assertEquals(lives - 1, GameScreen.flags2[15]);
            assertTrue("respawn pending", GameScreen.audioReady);
            return null;
        });
        Emulator.waitFor("respawned", () -> !GameScreen.audioReady && Play.controlled());
    }

    @Test
    public void comboBonusPaysHitsTimesPointsAfterMoreThanFiveHits() throws Exception {
        final int score = Play.held(() -> {
            GameScreen.credits = 0;
            GameScreen.flushCombo();
            int s = GameScreen.flags2[16];
            for (int i = 0; i < 6; i++) {
                GameScreen.damageSprite(Play.spawn(40, 30 + 20 * i, 60), 9);
            }
            return s;
        });
        Emulator.waitFor("bonus and popup", () -> GameScreen.flags2[16] == score + 1800 + 1800 * 6 && GameScreen.flags2[29] == 1);
        Emulator.waitFor("popup gone", () -> GameScreen.flags2[29] == 0);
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
}
