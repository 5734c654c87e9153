/*
 * Plays in-memory sounds one at a time through a single Java ME media Player. loadSound reads raw
 * bytes from a resource path into a numbered slot and tags the slot with a format code taken from
 * the path's extension. play stops the current sound and lets prepare build and prefetch a Player
 * from that slot's bytes, reusing it when the slot is already current, then sets looping and
 * starts it. release tears down the shared Player and cached volume control. setCapacity must run
 * before loadSound, since there are no slots until it does.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener
{
    private VolumeControl volumeControl = null;
    private Player player = null;

    public boolean playing = false;
    public boolean enabled = false;

    public int currentIndex = -1;

    // Per-sound format: 0 = MIDI, 1 = WAV, 2 = AMR
    private byte[] soundTypes = null;
    private byte[][] sounds = null;
    private int slotCount = 0;

    private int defaultVolume = 60;

    public static final String[] soundPaths = MidiTracks.tracks;

    public SoundPlayer()
    {
        volumeControl = null;
        player = null;
        playing = false;
        enabled = false;
        currentIndex = -1;
        soundTypes = null;
        sounds = null;
        slotCount = 0;
    }

    /**
     * Builds new arrays and copies the first slotCount entries across, then clears the rest; e.g.
     * growing from 3 to 5 keeps slots 0 to 2 and leaves slots 3 and 4 empty with type 0.
     */
    public void setCapacity(int capacity) 
    {
        byte[][] oldSounds = sounds;
        byte[] oldTypes = soundTypes;

        sounds = new byte[capacity][];
        soundTypes = new byte[capacity];

        if (oldSounds != null) {
            for (int i = 0; i < slotCount; i++) {
                sounds[i] = oldSounds[i];
                soundTypes[i] = oldTypes[i];
            }
        }

        for (int i = slotCount; i < capacity; i++) {
            sounds[i] = null;
            soundTypes[i] = 0;
        }

        // slotCount counts slots, not loaded sounds; loadSound rejects any index at or past it.
        slotCount = capacity;
    }

    public void setEnabled(boolean enabled) 
    {
        if (!enabled) {
            // release runs while the flag may still be true, because stop inside it does nothing
            // once disabled.
            release();
        }
        this.enabled = enabled;
    }

    /**
     * State errors from deallocate or close are ignored. Resetting currentIndex to -1 makes the
     * next prepare build a fresh player.
     */
    public void release()
    {
        stop();
        volumeControl = null;
        currentIndex = -1;
        playing = false;
        if (player != null) {
            try {
                player.deallocate();
                player.close();
            }
            catch (IllegalStateException x) {
            }
            player = null;
        }
    }

    /**
     * Returns false for an index past the slot count, a path with no dot, or unreadable data. An
     * extension other than amr, wav or mid keeps the slot's previous type code.
     */
    public boolean loadSound(int index, int track) 
    {
        if (index >= slotCount) {
            return false;
        }
        // track picks the resource path, while index picks the slot that receives the data.
        String path = soundPaths[track];

        // The extension is everything after the first dot, so "x.wav" gives "wav" and type 1,
        // while "a.b.mid" gives "b.mid" and matches no format.
        int dot = path.indexOf('.');
        String ext = path.substring(dot+1);

        if (dot != -1) {
            byte[] data = readResource(path);
            if (data == null) {
                return false;
            }
            sounds[index] = data;

            if (ext.compareTo("amr") == 0) {
                soundTypes[index] = 2;
            }
            else if (ext.compareTo("wav") == 0) {
                soundTypes[index] = 1;
            }
            else if (ext.compareTo("mid") == 0) {
                soundTypes[index] = 0;
            }
        }
        return dot != -1;
    }

    public void prepare(int index, int volume)
    {
        if (!enabled) return;
        if (sounds[index] == null) return;

        // Replaying the current slot reuses its already prefetched player.
        if (currentIndex == index) return;

        String format = null;
        switch (soundTypes[index]) {
            case 0:
                 format = "audio/midi";
                 break;
            case 1:
                 format = "audio/x-wav";
                 break;
            case 2:
                 format = "audio/amr";
                 break;

         }

        // The old player is released before the new one is created, so only one player exists at a
        // time.
        release();

        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), format);
            player.addPlayerListener(this);
        
            // realize then prefetch leaves the player in PREFETCHED, the only state in which play
            // will start it.
            player.realize();
            player.prefetch();
        
            // Set only after prefetch succeeds; on any failure release leaves it at -1 and player
            // null.
            currentIndex = index;
            setVolume(volume);
        }
        catch (IOException ex) {
            release();
        }
        catch (MediaException ex) {
            release();
        }
        catch (IllegalStateException ex) {
            release();
        }

    }

    public void play(int index, int volume, boolean loop)
    {
        if (!enabled) return;
        if (index < 0) return;
        if (sounds[index] == null) return;

        stop();

        // If prepare failed, player is null, and the resulting exception is caught below and
        // releases.
        prepare(index, volume);

        try {
            if ((player.getState() != Player.STARTED) && (player.getState() != Player.CLOSED)) {
                // A loop count of 1 plays once and -1 repeats without end.
                if (loop == false) {
                    player.setLoopCount(1);
                }
                else {
                    player.setLoopCount(-1);
                }
            }
            if ((player.getState() == Player.PREFETCHED) && (player.getState() != Player.CLOSED)) {
                player.start();
                playing = true; 
            }
        }
        catch (Exception ex) {
            release();
        }
    }

    /**
     * The control is looked up once per player and cached until release clears it. If the player
     * offers no VolumeControl, the level stays unchanged.
     */
    private void setVolume(int volume)
    {
        if (player == null) return;
        if (volumeControl == null) {
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
        }
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    public void playOnce(int index)
    {
        play(index, defaultVolume, false);
    }

    public void playLooped(int index)
    {
        play(index, defaultVolume, true);
    }

    /**
     * Calls stop repeatedly until the player reports PREFETCHED. playing is cleared only when the
     * player was STARTED.
     */
    public void stop()
    {
        if (!enabled) return;
        if (playing == false) return;
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) { 
                    if (player.getState() != Player.CLOSED) {
                        while (player.getState() != Player.PREFETCHED) {
                            player.stop();
                        }
                    }
                    playing = false; 
                }
            }
        }
        catch (IllegalStateException ex) {
            release();
        }
        catch (MediaException ex) {
            release();
        }
    }

    public void playerUpdate(Player player, String event, Object data)
    {
        // Reacts only to the ERROR event, compared by reference to the constant, by releasing the
        // player.
        if (event == PlayerListener.ERROR) {
            release();
        }
    }

    /**
     * Copies the stream one byte at a time into a growing buffer. Any exception while opening or
     * reading yields null. Both streams are closed and a garbage collection is requested either
     * way.
     */
    private byte[] readResource(String name)
    {
        byte[] data = null;

        ByteArrayOutputStream byteOutputStream = null;
        InputStream in = null;
        try {
            in = TextCanvas.openResource(getClass(), name);
            byteOutputStream = new ByteArrayOutputStream();
            int b = in.read();
            while (b >= 0) {
                byteOutputStream.write(b);
                b = in.read();
            }
            data = byteOutputStream.toByteArray();
        }
        catch (Exception ex) {
            data = null;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
                if (byteOutputStream != null) {
                    byteOutputStream.close();
                    byteOutputStream = null;
                }
                System.gc();
            }
            catch (IOException ignore) {
            }
        }
        return data;
    }

}
