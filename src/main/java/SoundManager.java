/*
 * Plays MIDI and WAV resources from numbered slots, tracking one slot as the current effect and
 * one as the current music, and stores the sound and vibration switches in the "GameEffect" record
 * store. The constructor must run first, because loading needs the instance and the arrays it
 * allocates. A play request only records the slot, loop flag and type in static fields and starts
 * a thread. That thread's run stops everything, releases the previous players, loads and
 * prefetches the requested one and starts it. The busy flag makes any request that arrives before
 * the thread finishes be dropped rather than queued.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    /**
     * Indexed by slot number; a slot is loaded from "/<index>.mid" or "/<index>.wav" when it is
     * first played or after it has been closed.
     */
    private static Player[] players;
    private static int musicIndex = -1;
    private static int effectIndex = -1;
    /**
     * Type last requested for each slot, 0 or 1, which stopSlot uses to decide whether the slot is
     * the current effect or the current music.
     */
    private static byte[] slotTypes;
    private static int pendingIndex = -1;
    private static boolean pendingLoop = false;
    private static byte pendingType = -1;
    /**
     * Set when a playback thread is started and cleared at the end of run; it is volatile so
     * callers see the value written by the worker thread.
     */
    private static volatile boolean busy = false;
    private static SoundManager instance;
    private static Display display;

    protected SoundManager(short count, Display display) {
        players = new Player[count];
        SoundManager.display = display;
        slotTypes = new byte[count];
        SoundManager.loadSettings();
        SoundManager.instance = this;
    }

    public static final void loadPlayer(int index) {
        SoundManager.loadPlayer(index, (byte) 0);
    }

    /**
     * Type 0 loads a MIDI file and type 1 a WAV file named after the slot; any other type or a
     * failed load leaves the slot as it was.
     */
    public static final void loadPlayer(int index, byte type) {
        try {
            switch (type) {
                case 0: {
                    SoundManager.players[index] = Manager.createPlayer(SoundManager.instance.getClass().getResourceAsStream("/" + index + ".mid"), "audio/midi");
                    break;
                }
                case 1: {
                    SoundManager.players[index] = Manager.createPlayer(SoundManager.instance.getClass().getResourceAsStream("/" + index + ".wav"), "audio/x-wav");
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    private static void stopPlayer(Player player) throws Exception {
        if (player != null && player.getState() != Player.CLOSED) {
            player.stop();
        }
    }

    private static void deallocatePlayer(Player player) throws Exception {
        if (player != null && player.getState() != Player.CLOSED) {
            player.deallocate();
        }
    }

    /**
     * Always plays as type 0.
     */
    public static final synchronized void play(int index, boolean loop) {
        if (SoundManager.soundEnabled) {
            SoundManager.startPlayback(index, loop, (byte) 0);
        }
    }

    public static final synchronized void startPlayback(int index, boolean loop, byte type) {
        if (SoundManager.soundEnabled) {
            try {
                // Only one request is handled at a time; a second request while the thread is
                // running is ignored, not queued.
                if (SoundManager.busy) {
                    return;
                }
                SoundManager.busy = true;
                SoundManager.pendingLoop = loop;
                SoundManager.pendingIndex = index;
                SoundManager.pendingType = type;
                new Thread(SoundManager.instance).start();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Stops the slot only if it is the one currently recorded for its type, then clears that
     * record; the player is not deallocated here.
     */
    public static final synchronized void stopSlot(int index) {
        try {
            switch (SoundManager.slotTypes[index]) {
                case 0: {
                    if (SoundManager.effectIndex == index) {
                        SoundManager.stopPlayer(SoundManager.players[SoundManager.effectIndex]);
                        SoundManager.effectIndex = -1;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (SoundManager.musicIndex == index) {
                        SoundManager.stopPlayer(SoundManager.players[SoundManager.musicIndex]);
                        SoundManager.musicIndex = -1;
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    public static final void stopAll() {
        for (int i = 0; i < SoundManager.players.length; ++i) {
            if (SoundManager.players[i] != null) {
                SoundManager.stopSlot(i);
            }
        }
    }

    public static final void vibrate() {
        if (SoundManager.vibrationEnabled) {
            try {
                SoundManager.display.vibrate(500);
            }
            catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Record 1 holds the sound switch and record 2 the vibration switch; on the first run both are
     * created as 1, matching the fields' default of true.
     */
    private static void loadSettings() {
        if (Storage.exists("GameEffect")) {
            byte[] soundBuf = Storage.read("GameEffect", 1);
            byte[] vibBuf = Storage.read("GameEffect", 2);
            SoundManager.setSoundEnabled(soundBuf[0] != 0);
            SoundManager.setVibrationEnabled(vibBuf[0] != 0);
        } else {
            Storage.create("GameEffect");
            Storage.append("GameEffect", new byte[]{1});
            Storage.append("GameEffect", new byte[]{1});
        }
    }

    public static final boolean isSoundEnabled() {
        return SoundManager.soundEnabled;
    }

    /**
     * The value is saved before it takes effect; turning sound off also stops every loaded slot.
     */
    public static final void setSoundEnabled(boolean soundEnabled) {
        Storage.write("GameEffect", 1, new byte[]{(byte) (soundEnabled ? 1 : 0)});
        SoundManager.soundEnabled = soundEnabled;
        if (!soundEnabled) {
            SoundManager.stopAll();
        }
    }

    public static final boolean isVibrationEnabled() {
        return SoundManager.vibrationEnabled;
    }

    public static final void setVibrationEnabled(boolean vibrationEnabled) {
        Storage.write("GameEffect", 2, new byte[]{(byte) (vibrationEnabled ? 1 : 0)});
        SoundManager.vibrationEnabled = vibrationEnabled;
    }

    public final synchronized void run() {
        try {
            // Everything playing is stopped first, so the new clip never overlaps another.
            SoundManager.stopAll();
            switch (SoundManager.pendingType) {
                case 0: {
                    // A type 0 request frees both current players and clears the music record,
                    // then records the requested slot as the effect; type 1 below does the
                    // reverse.
                    if (SoundManager.musicIndex != -1) {
                        SoundManager.stopPlayer(SoundManager.players[SoundManager.musicIndex]);
                        SoundManager.deallocatePlayer(SoundManager.players[SoundManager.musicIndex]);
                        SoundManager.musicIndex = -1;
                    }
                    if (SoundManager.effectIndex != -1) {
                        SoundManager.stopPlayer(SoundManager.players[SoundManager.effectIndex]);
                        SoundManager.deallocatePlayer(SoundManager.players[SoundManager.effectIndex]);
                    }
                    SoundManager.effectIndex = SoundManager.pendingIndex;
                    break;
                }
                case 1: {
                    if (SoundManager.musicIndex != -1) {
                        SoundManager.stopPlayer(SoundManager.players[SoundManager.musicIndex]);
                        SoundManager.deallocatePlayer(SoundManager.players[SoundManager.musicIndex]);
                    }
                    if (SoundManager.effectIndex != -1) {
                        SoundManager.stopPlayer(SoundManager.players[SoundManager.effectIndex]);
                        SoundManager.deallocatePlayer(SoundManager.players[SoundManager.effectIndex]);
                        SoundManager.effectIndex = -1;
                    }
                    SoundManager.musicIndex = SoundManager.pendingIndex;
                    break;
                }
            }
            // Only a missing or closed player is reloaded; deallocate above does not close a
            // player, so it can be reused without reloading.
            if (SoundManager.players[SoundManager.pendingIndex] == null || SoundManager.players[SoundManager.pendingIndex].getState() == Player.CLOSED) {
                SoundManager.loadPlayer(SoundManager.pendingIndex, SoundManager.pendingType);
            }
            if (SoundManager.players[SoundManager.pendingIndex] != null) {
                if (SoundManager.players[SoundManager.pendingIndex].getState() != Player.PREFETCHED) {
                    SoundManager.players[SoundManager.pendingIndex].prefetch();
                }
                // A loop count of -1 repeats without end, and 1 plays once.
                if (SoundManager.pendingLoop) {
                    SoundManager.players[SoundManager.pendingIndex].setLoopCount(-1);
                } else {
                    SoundManager.players[SoundManager.pendingIndex].setLoopCount(1);
                }
                SoundManager.players[SoundManager.pendingIndex].start();
            }
        }
        catch (Exception ex) {}
        // The type is recorded even if playback failed, and busy is cleared only here, after all
        // the work, so the next request can start.
        SoundManager.slotTypes[SoundManager.pendingIndex] = SoundManager.pendingType;
        SoundManager.busy = false;
    }
}
