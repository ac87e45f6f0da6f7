import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Audio player for several sound formats */
public final class SoundPlayer implements PlayerListener, Runnable {

    private int capacity;
    private boolean muted;

    /** Currently played sound */
    private Player player;

    /** Index to currently played sound in list of supported sounds */
    private int currentIndex = -1;

    /** Types of available sounds */
    private int[] typeIndices;

    /** List of file names that are supported */
    private String[] sourceNames;

    private Thread playerThread;
    private int pendingIndex = -1;
    private int loopCount = 1;
    private int volume = -1;

    /** MIME types of supported files */
    private static final String[] mimeTypes = {

        "audio/midi",
        "audio/amr",
        "audio/mpeg",
        "audio/x-wav",
        "audio/x-mmf"

    };

    /** File extensions of supported files */
    private static final String[] fileExtensions = {

        ".mid",
        ".amr",
        ".mp3",
        ".wav",
        ".mmf"

    };

    /** Internal routine to allocate list of available sounds */
    private final void allocateSlots(int n) {

        sourceNames = new String[n];
        typeIndices = new int[n];

    }

    /** Internal routine to start playback */
    public final void run() {

        // Captured before loading, because startPlayback may overwrite pendingIndex while this
        // thread runs.
        int index = pendingIndex;

        if (player == null) {
            try {

                // An unrecognized extension has type -1, which makes this throw; it is caught
                // below and the player stays null.
                player = Manager.createPlayer(GraphicsHelper.openResource(sourceNames[index]),
                    mimeTypes[typeIndices[index]]);
                // Failures to realize or prefetch are ignored and the player is kept.
                try {
                    player.realize();
                    player.prefetch();
                } catch (Exception e) { }

                try { player.setLoopCount(loopCount); }
                catch (Exception e) { }

                currentIndex = index;
            } catch (Exception e2) { }
        }

        synchronized (this) {
            // Cleared first so the startPlayback call below creates or starts a player instead of
            // queuing again.
            playerThread = null;

            /* Start the sound last asked for while loading, none after a stop */
            if (pendingIndex >= 0 && (player != null || pendingIndex != index)) startPlayback(pendingIndex, loopCount);
        }

   }

    /** Dummy implementation */
    public final void playerUpdate(Player pl, String event, Object o) { }

    /**
     * Adds a sound to the list
     * @param fileName File name of sound
     * @return Index of sound or -1 in case of errors
     */
    private final int addSource(String fileName) {

        int i, k = 0;

        /* Look for next free slot */
        for (i = 0; i < capacity && sourceNames[i] != null; i++);

        if (i == capacity) return -1;
        // Extension matching is case-sensitive; an unknown extension stores type -1.
        for (k = 0; k < fileExtensions.length && !fileName.endsWith(fileExtensions[k]); k++);

        if (k == fileExtensions.length) typeIndices[i] = -1;
        else typeIndices[i] = k;

        sourceNames[i] = fileName;

        return i;

    }

    /**
     * Removes a sound from the list
     * @param index Index of sound to remove
     */
    private final void clearSource(int index) {

        if (sourceNames[index] == null) return;

        sourceNames[index] = null;
        typeIndices[index] = -1;

        // Forces the next start to create a new player instead of restarting the current one.
        currentIndex = -1;

    }

    /**
     * Starts to play a sound
     * @param index Index of sound to play
     * @param loop Number of repeats
     */
    private synchronized final void startPlayback(int index, int loop) {

        if (sourceNames[index] == null) { return; }

        // A loop count of -1 makes the MMAPI player repeat indefinitely.
        if (loop == 0) { loop = -1; }

        /* A sound is loading: play this one when it is done */
        if (playerThread != null) {
            pendingIndex = index;
            loopCount = loop;
            return;
        }

        try {
            // A different sound needs a new player, created on the load thread; the same sound is
            // rewound and restarted.
            if (player == null || currentIndex != index) {
                if (player != null) {
                    try { player.stop(); } catch (Exception e) { }
                    try { player.deallocate(); } catch (Exception e) { }
                    try { player.close(); } catch (Exception e) { }

                    player = null;
                }

                if (playerThread == null) {
                    playerThread = new Thread(this);
                    pendingIndex = index;
                    loopCount = loop;
                    playerThread.start();
                }
                return;
            }

            try { player.stop(); } catch (Exception e) { }
            try { player.setMediaTime(0); } catch (Exception e) { }
            try { player.setLoopCount(loop); } catch (Exception e) { }

            applyVolume();

            player.start();

            applyVolume();

            currentIndex = index;

        } catch (Exception e) { }

    }

    /** Stops playback */
    private synchronized final void stopPlayback() {

        // Cancels a start pending on a running load. The player stays allocated, so replaying the
        // same sound needs no reload.
        pendingIndex = -1;
        if (player == null) return;

        try { player.stop(); } catch (Exception e) { }
        loopCount = 1;
    }

    /** Internal routine to adjust volume of sounds */
    private final void applyVolume() {

        try {

            VolumeControl vc;

            // A negative volume means none was set; the player keeps its own level.
            if (player == null || volume < 0) return;

            vc = (VolumeControl)player.getControl("VolumeControl");

            if (vc != null) vc.setLevel(volume);

        } catch (Exception e) { }
    }

    /**
     * Create a new sound-player
     * @param sz Number of supported sounds
     */

    public SoundPlayer(int sz) throws IllegalArgumentException {

        // At least one slot is required.
        if (sz <= 0) throw new IllegalArgumentException("0");

        allocateSlots(sz);

        capacity = sz;

    }

    /**
     * Adds a sound to the list of supported sounds
     * @param fileName Sound file
     * @return Index of supported sound or -1
     */
    public final int registerSource(String fileName) { return addSource(fileName); }

    /**
     * Starts to play sound, if enabled
     * @param index Index of sound
     * @param loop Number of repeats
     */
    public final void playIfUnmuted(int index, int loop) {
        if (!muted) { startPlayback(index, loop); }
    }

    /** Terminates any currently played sound */
    public final void stopAll() { stopPlayback(); }

    /**
     * Removes a sound from the list of supported sounds
     * @param index Index of sound, or all sounds, if negative
     */
    public final void removeSource(int index) {
        if (index < 0) {
            for (int k = 0; k < capacity; k++) {
                clearSource(k);
            }
        }
        else { clearSource(index); }
    }

    /**
     * Sets the playback volume
     * @param vol Volume ( 0 .. 100 )
     */
    public synchronized final void setVolume(int vol) {
        volume = vol;
        applyVolume();
    }

    /**
     * Turns sound-playback on/off
     * @param mute True, to turn sound-playback off
     */
    public final void setMuted(boolean mute) {

        // Unmuting does not resume a stopped sound.
        if (mute) { stopPlayback(); }

        muted = mute;

    }

}
