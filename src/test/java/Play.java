import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

/**
 * Play from test code: a new game behind the check, keys through the emulator, the game loop held
 * while a test sets up state, private members by reflection.
 */
class Play {
    static MIDlet m;

    /** A new game at stage 0 as the menus start it; returns once the player flies under control. */
    static void start(int difficulty) throws Exception {
        if (GameScreen.actors != null) {
            for (int i = 0; i < GameScreen.actors.length; i++) {
                GameScreen.actors[i].flags = 0; // a new screen's pool starts full
            }
        }
        GameScreen.gamePaused = GameScreen.hidden = GameScreen.godMode = false;
        GameScreen.pendingImages = 0; // as the new screen clears every image request
        set("cutsceneActive", Boolean.FALSE);
        Robotech.launchCount = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    t.join(10000); // a game loop left by a quit ends at its next frame
                }
            }
        }
        m = Emulator.start(TryMidlet.class);
        newGame(0, difficulty);
        Emulator.waitFor("player under control", () -> GameScreen.gameState == GameScreen.STATE_PLAYING && controlled());
    }

    static boolean controlled() {
        Sprite p = GameScreen.player;
        return p != null && p.chainScripts[13 * p.activeChain + p.chainEntry[p.activeChain]] == -1;
    }

    static void key(int code, int ms) throws Exception {
        Emulator.display(m).keyPressed(code);
        Thread.sleep(ms);
        Emulator.display(m).keyReleased(code);
        Thread.sleep(150);
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            key(c, 100);
        }
    }

    /** Runs c with the game loop stopped after its current frame, then starts the loop again. */
    static <T> T held(Callable<T> c) throws Exception {
        Thread t = GameScreen.gameThread;
        GameScreen.gameThread = null;
        t.join(5000);
        try {
            return c.call();
        } finally {
            GameScreen.instance.startThread();
        }
    }

    /** Spawns an object as a stage script does, at (x, y). */
    static Sprite spawn(int object, int x, int y) throws Exception {
        Method s = GameScreen.class.getDeclaredMethod("spawnSprite",
                new Class[] {Sprite.class, Sprite.class, int.class, int.class, int.class});
        s.setAccessible(true);
        Sprite a = (Sprite) s.invoke(null, new Object[] {null, null, object, 3, 0});
        a.posX = a.targetX = a.startX = (short) x;
        a.posY = a.targetY = a.startY = (short) y;
        return a;
    }

    /** The first live actor showing this sprite, or null. */
    static Sprite find(int sprite) {
        for (int i = 0; i < GameScreen.actors.length; i++) {
            if ((GameScreen.actors[i].flags & 0x10) != 0 && GameScreen.actors[i].spriteIndex == sprite) {
                return GameScreen.actors[i];
            }
        }
        return null;
    }

    static Object get(String name) throws Exception {
        return field(name).get(GameScreen.instance);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(GameScreen.instance, value);
    }

    /** Runs one of GameScreen's own steps that takes no arguments. */
    static void call(String name) throws Exception {
        Method c = GameScreen.class.getDeclaredMethod(name);
        c.setAccessible(true);
        c.invoke(GameScreen.instance);
    }

    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void end() throws Exception {
        Thread t = GameScreen.gameThread;
        ((Robotech) m).quit();
        if (t != null) {
            t.join(5000);
        }
    }

    /**
     * Sets up what the main menu's new game sets up (executeAction 15 with this difficulty, then 9),
     * with the menus' box as the main menu leaves it, while the first load has not reached the stage.
     */
    static void newGame(int stage, int difficulty) {
        GameScreen.setViewport(700, 3500, 8600, 5000, 4);
        GameScreen.setDifficulty(difficulty);
        GameScreen.resetProgress();
        GameScreen.gameFlags[31] = 1;
        GameScreen.gameFlags[36] = 0;
        GameScreen.currentLevel = stage;
    }
}
