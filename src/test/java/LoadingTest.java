import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped resources: loading runs to its end, a font draws its cells, both image layouts decode. */
public class LoadingTest {
    /** Loads behind the check and stops once `loaded` is set (stage 68, which follows, is not tested here). */
    @BeforeClass
    public static void load() throws Exception {
        reset();
        MIDlet m = Emulator.start(TryMidlet.class);
        Emulator.waitFor("loading ends", () -> GameScreen.loaded);
        ((Robotech) m).quit();
    }

    @AfterClass
    public static void reset() {
        Robotech.launchCount = 0;
        GameScreen.startupStep = 0;
        GameScreen.loaded = false;
        GameScreen.gamePaused = false; // set when the screen was hidden
    }

    @Test
    public void loadingBuildsFontsStringsAndTracks() throws Exception {
        for (int i = 0; i < 4; i++) {
            assertTrue("font " + i, GameScreen.fonts[i] != null && GameScreen.fonts[i].loaded);
        }
        assertEquals(419, TextCanvas.strings.length);
        assertEquals("GAME OVER", GameScreen.font.getString(15));
        assertEquals("ABC2", GameScreen.fonts[2].getString(411));
        Field f = SoundPlayer.class.getDeclaredField("sounds");
        f.setAccessible(true);
        byte[][] sounds = (byte[][]) f.get(GameScreen.soundPlayer);
        for (int i = 0; i < 8; i++) {
            assertEquals("track " + i, "MThd", new String(sounds[i], 0, 4));
        }
        assertTrue("a track loads again", GameScreen.soundPlayer.loadSound(0, 0));
    }

    @Test
    public void stringCoversTheCellsOfItsWidth() {
        TextCanvas font = GameScreen.font; // robotechTiny: white 6x8 cells, 1 pixel apart
        int w = font.getStringWidth(411);  // "ABC2"
        assertEquals(4 * 6 + 3, w);
        Image image = Image.createImage(40, 10);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 10);
        font.drawText(g, 0, 0, 411, 0);
        int[] rgb = new int[400];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 10);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 40; x++) {
                boolean glyph = x < w && y < 8 && x % 7 < 6;
                assertEquals(x + "," + y, glyph ? 0xffffff : 0, rgb[y * 40 + x] & 0xffffff);
            }
        }
    }

    @Test
    public void bothPixelLayoutsDecodeToTheirSizes() throws Exception {
        int[][] cases = {{306, 1, 192, 16}, {44, 0, 12, 12}}; // id, packed, width, height (makeres IMAGES)
        for (int[] c : cases) {
            DataInputStream in = new DataInputStream(LoadingTest.class.getResourceAsStream("/res.inf"));
            in.skip(2 + 8 * c[0]);
            assertEquals("layout of " + c[0], c[1], in.readInt() >> 8 & 15);
            GameScreen.imageCache[c[0]] = null;
            Image image = GameScreen.decodeImage(c[0]);
            assertEquals("width of " + c[0], c[2], image.getWidth());
            assertEquals("height of " + c[0], c[3], image.getHeight());
        }
    }

    @Test
    public void clippedImageDrawsOnlyInsideTheClip() {
        Image src = Image.createImage(30, 4);
        Graphics s = src.getGraphics();
        s.setColor(0xff0000);
        s.fillRect(0, 0, 30, 4);
        Image image = Image.createImage(40, 4);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 4);
        g.setClip(10, 0, 10, 4);
        assertTrue(GameScreen.drawClippedImage(g, src, 5, 0, 30, 4, 0, 0)); // past both edges
        int[] rgb = new int[40];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 1);
        for (int x = 0; x < 40; x++) {
            assertEquals("x " + x, x >= 10 && x < 20 ? 0xff0000 : 0, rgb[x] & 0xffffff);
        }
    }
}
