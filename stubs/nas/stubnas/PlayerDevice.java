package stubnas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.ToLongFunction;

/**
 * A simulated player the NAS drives: one of its own audio outputs (music remote), a renderer on
 * the network (DLNA, AirPlay, its HDMI output) or a Bluetooth speaker. It keeps a queue of link
 * IDs, the track playing and where in it, the play state, volume, repeat (1 none, 2 the queue,
 * 3 the track) and shuffle, and for a speaker whether it is paired and connected. Time runs by the
 * clock: while playing, the position grows and a track that ends gives way to the next one.
 */
class PlayerDevice {
    static final String KIND_REMOTE = "remote";
    static final String KIND_DMC = "dmc";
    static final String KIND_BLUETOOTH = "bluetooth";

    static final String PLAY = "PLAY";
    static final String PAUSE = "PAUSE";
    static final String STOP = "STOP";

    final String id;
    final String name;
    final String type;
    final String kind;
    final List<String> queue = new ArrayList<>();
    int index;
    String state = STOP;
    int volume = 50;
    int repeat = 1;
    boolean shuffle;
    boolean paired;
    boolean connected;
    /** For a speaker: whether it is switched on and near the NAS; one that is not can't be paired or connected. */
    boolean inReach = true;
    String action = "";
    String filePath = "";
    private long mPositionMs;
    private long mSince;
    private final Random mRandom = new Random();

    PlayerDevice(String id, String name, String type, String kind) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.kind = kind;
    }

    /**
     * Brings the position up to now: each track that ended while playing makes way for the next
     * (or the same, repeating one; the queue stops after its last track unless it repeats).
     * A track with no length (a radio station) plays on.
     */
    void tick(ToLongFunction<String> durationMs) {
        long now = System.currentTimeMillis();
        while (PLAY.equals(state) && index < queue.size()) {
            long length = durationMs.applyAsLong(queue.get(index));
            long position = mPositionMs + now - mSince;
            if (length <= 0 || position < length) {
                return;
            }
            long endedAt = mSince + length - mPositionMs;
            if (repeat != 3 && !shuffle && index + 1 >= queue.size() && repeat != 2) {
                state = STOP;
                mPositionMs = 0;
                return;
            }
            if (repeat != 3) {
                step(1);
            }
            mPositionMs = 0;
            mSince = endedAt;
        }
    }

    /** The link ID playing (or to play), "" with an empty queue. */
    String current() {
        return (index >= 0 && index < queue.size()) ? queue.get(index) : "";
    }

    /** The link ID that comes after the current one, "" at the end without repeat. */
    String next() {
        if (queue.isEmpty()) {
            return "";
        }
        if (repeat == 3) {
            return current();
        }
        return (index + 1 < queue.size()) ? queue.get(index + 1) : (repeat == 2 ? queue.get(0) : "");
    }

    long positionMs() {
        return PLAY.equals(state) ? mPositionMs + System.currentTimeMillis() - mSince : mPositionMs;
    }

    /** Plays the queue's track at index from this point. */
    void play(int index, long fromMs) {
        if (index < 0 || index >= queue.size()) {
            return;
        }
        this.index = index;
        mPositionMs = Math.max(0, fromMs);
        mSince = System.currentTimeMillis();
        state = PLAY;
    }

    /** Goes on from the position where it was paused (or from the start when stopped). */
    void resume() {
        if (!PLAY.equals(state) && !queue.isEmpty()) {
            play(Math.min(index, queue.size() - 1), mPositionMs);
        }
    }

    void pause() {
        if (PLAY.equals(state)) {
            mPositionMs = positionMs();
            state = PAUSE;
        }
    }

    void stop() {
        state = STOP;
        mPositionMs = 0;
    }

    void seek(long positionMs) {
        mPositionMs = Math.max(0, positionMs);
        mSince = System.currentTimeMillis();
    }

    /**
     * Moves by steps tracks (forward or back; a random one when shuffling), wrapping round the
     * queue, and keeps the play state.
     */
    void step(int steps) {
        if (queue.isEmpty()) {
            return;
        }
        if (shuffle && queue.size() > 1) {
            int other = mRandom.nextInt(queue.size() - 1);
            index = (other >= index) ? other + 1 : other;
        } else {
            index = Math.floorMod(index + steps, queue.size());
        }
        mPositionMs = 0;
        mSince = System.currentTimeMillis();
    }

    /** Puts a new queue in; playing stops. */
    void setQueue(List<String> linkIds) {
        queue.clear();
        queue.addAll(linkIds);
        index = 0;
        stop();
    }

    /** The play mode's name: NORMAL, SHUFFLE, REPEAT, REPEAT_ONE, SHUFFLE_REPEAT, SHUFFLE_REPEAT_ONE. */
    String playMode() {
        String mode = (repeat == 2) ? "REPEAT" : (repeat == 3 ? "REPEAT_ONE" : "");
        if (shuffle) {
            return mode.isEmpty() ? "SHUFFLE" : "SHUFFLE_" + mode;
        }
        return mode.isEmpty() ? "NORMAL" : mode;
    }

    void setPlayMode(String mode) {
        String value = (mode != null) ? mode : "NORMAL";
        shuffle = value.startsWith("SHUFFLE");
        repeat = value.endsWith("REPEAT_ONE") ? 3 : (value.endsWith("REPEAT") ? 2 : 1);
    }
}
