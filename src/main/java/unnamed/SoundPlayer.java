/*
 * Sound player base whose shared instance is a NullSoundPlayer. loadSound fetches bytes through
 * the Callback set by setDataSource, wraps them with createSound and caches them as {Integer id,
 * sound} pairs, at most 30 in load order, and getSoundData finds them again for subclasses. While
 * playback is enabled, playSound stops the current id, loads the new one and calls onStart; the
 * hooks here are empty or return null or false, leaving playback to subclasses. setDataSource must
 * come before loading any uncached id.
 */
package unnamed;

import java.util.Vector;

public class SoundPlayer {
    private static int DEFAULT_VOLUME = 100;
    private static final SoundPlayer instance = new NullSoundPlayer();
    protected int volume;
    protected boolean muted;
    protected int currentId;
    protected int loops;
    private boolean playbackEnabled;
    private Vector loadedSounds;
    private Callback dataSource;

    public static final SoundPlayer getInstance() {
        return instance;
    }

    public final void setLoops(int loops) {
        this.loops = loops;
    }

    /**
     * Scales by DEFAULT_VOLUME out of 100 with integer division; with 100, a setting of 50 stores
     * 50 and getVolume returns it unchanged.
     */
    public void setVolume(int volume) {
        this.volume = DEFAULT_VOLUME * volume / 100;
    }

    public final int getVolume() {
        return this.volume * 100 / DEFAULT_VOLUME;
    }

    public void loadSound(int index) {
        if (findSoundIndex(index) != -1) {
            return;
        }
        // The current id counts as loaded and is not fetched again.
        if (currentId == index) {
            return;
        }
        byte[] data = dataSource.fetch(index);
        Object[] entry = new Object[]{new Integer(index), createSound(data)};

        // keep at most 30 sounds, dropping the oldest
        if (loadedSounds.size() == 30) {
            loadedSounds.removeElementAt(0);
        }

        loadedSounds.addElement(entry);
    }

    /**
     * Only acts while playbackEnabled is set; nothing here clears it, and the result of canPlay is
     * ignored.
     */
    public final void playSound(int id) {
        if (this.playbackEnabled) {
            canPlay();
            onStop(this.currentId);
            loadSound(id);
            onStart(id);
        }
    }

    public final void stopCurrent() {
        if (this.currentId == -1) {
            return;
        } else {
            onStop(this.currentId);
        }
    }

    public void onPause() {
    }

    public final void markDirty() {
        this.playbackEnabled = true;
    }

    public final void setDataSource(Callback callback) {
        this.dataSource = callback;
    }

    protected SoundPlayer() {
        this.volume = DEFAULT_VOLUME;
        this.muted = false;
        this.currentId = -1;
        this.loops = 1;
        this.playbackEnabled = true;
        this.loadedSounds = new Vector();
        this.dataSource = null;
    }

    protected Object createSound(byte[] buffer) {
        return null;
    }

    /**
     * Linear search by id; returns the position in load order or -1.
     */
    private int findSoundIndex(int id) {
        int size;
        if ((size = loadedSounds.size()) > 0) {
            for (int i = 0; i < size; ++i) {
                if (((Integer) ((Object[]) loadedSounds.elementAt(i))[0]).intValue() == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    protected boolean canPlay() {
        return false;
    }

    protected void onStart(int index) {
    }

    /**
     * Returns the object createSound made for index, or null when that id is not cached.
     */
    protected final Object getSoundData(int index) {
        int slot;
        if ((slot = findSoundIndex(index)) == -1) {
            // the message is built but not reported
            String message = "SDKSound Attempt to manipulate a sound which is not loaded - ID: " + index
                    + ". The request will be ignored. Please load the sound before attempting to start/stop it.";
            return null;
        }

        return ((Object[]) loadedSounds.elementAt(slot))[1];
    }

    protected void onStop(int id) {
    }
}
