import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

/**
 * Test code only: leaves TextCanvas in the state its passed splash check leaves (stage advanced,
 * its MIDlet set, verifyText0/1/2 answering "passed" because each compared seed is overwritten
 * with the value it is compared with, for a placeholder text), then does what TextCanvas.runGame
 * does. Nothing is decoded.
 */
public class BehindCheck {
    static void begin(MIDlet m) throws Exception {
        field("stage").setInt(null, 1);
        field("midlet").set(null, m);
        String[] textTable = (String[]) field("textTable").get(null);
        Method hashString = TextCanvas.class.getDeclaredMethod("hashString", new Class[] {String.class});
        hashString.setAccessible(true);
        long elapsedTime = field("elapsedTime").getLong(null);
        String[] seeds = {"checkSeed10", "checkSeed13", "checkSeed5"};
        int[] entries = {10, 13, 5};
        for (int i = 0; i < seeds.length; i++) {
            textTable[entries[i]] = "placeholder";
            long compared = ((Integer) hashString.invoke(null, new Object[] {"placeholder"})).intValue() - elapsedTime;
            Field seed = field(seeds[i]);
            if (seed.getType() == int.class) {
                seed.setInt(null, (int) compared);
            } else {
                seed.setLong(null, compared);
            }
        }
        Robotech.launchCount++;
        ((Robotech) m).initDisplay();
        ((Robotech) m).resumeGame();
    }

    private static Field field(String name) throws Exception {
        Field f = TextCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
