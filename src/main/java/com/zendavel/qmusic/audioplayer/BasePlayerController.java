package com.zendavel.qmusic.audioplayer;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * What every output controller shares: the queue, the current entry, the repeat and shuffle
 * modes, and the choice of the next and previous entry that follows from them.
 * <p>
 * Repeat: LOOP_NONE stops at the end of the queue, LOOP_ALL wraps round, LOOP_SINGLE repeats the
 * current entry when a track ends by itself (a skip the user asks for still moves on, and wraps).
 * Shuffle: with SHUFFLE_ON the entries are played in a random order that holds each queue entry
 * once; entries added to the queue later are put at random places after the current one, removed
 * ones leave it. Entries are matched by identity, as the controllers do, and else by link id.
 */
public abstract class BasePlayerController implements MusicPlayerInterface {

    protected AudioPlayList mAudioList = new AudioPlayList();
    protected QCL_AudioEntry mCurrentAudioFile = null;
    protected int mCurrentShuffleStatus = SHUFFLE_OFF;
    protected int mCurrentLoopStatus = LOOP_NONE;
    /**
     * The playback service, for saving a quick rating when a track ends.
     */
    protected AudioPlayerService mAudioPlayerService = null;

    private ArrayList<QCL_AudioEntry> mRandomAudioList = new ArrayList<>();
    private final Random mRandom = new Random();

    /**
     * The entry after the current one. userAction is true for a skip the user asked for and false
     * when a track ended by itself. Null when there is none: an empty queue, or the end of the
     * queue with repeat off. Wrapping round a shuffled queue draws a new random order.
     */
    protected QCL_AudioEntry getNextFile(boolean userAction) {
        return pickNext(userAction, true);
    }

    /**
     * The entry before the current one; with repeat on, the first entry wraps to the last. Null
     * when there is none.
     */
    protected QCL_AudioEntry getPreviousFile() {
        ArrayList<QCL_AudioEntry> order = getPlayOrder();
        if (order.isEmpty()) {
            return null;
        }
        int index = indexOf(order, mCurrentAudioFile);
        if (index - 1 >= 0) {
            return order.get(index - 1);
        }
        if (mCurrentLoopStatus != LOOP_NONE) {
            return order.get(order.size() - 1);
        }
        return null;
    }

    /**
     * Draws a new random order of the queue that starts with first (null: no fixed start).
     */
    protected void resetRandomAudioList(QCL_AudioEntry first) {
        synchronized (mAudioList) {
            ArrayList<QCL_AudioEntry> order = new ArrayList<>(mAudioList);
            Collections.shuffle(order, mRandom);
            int index = indexOf(order, first);
            if (index > 0) {
                order.add(0, order.remove(index));
            }
            mRandomAudioList = order;
        }
    }

    @Override
    public boolean hasNext() {
        return pickNext(true, false) != null;
    }

    @Override
    public boolean hasPrevious() {
        return getPreviousFile() != null;
    }

    @Override
    public void setRepeatMode(int loopMode) {
        mCurrentLoopStatus = loopMode;
    }

    @Override
    public int getRepeatMode() {
        return mCurrentLoopStatus;
    }

    /**
     * Turning shuffle on draws a random order that starts with the current entry.
     */
    @Override
    public void setShuffleMode(int shuffleMode) {
        mCurrentShuffleStatus = shuffleMode;
        if (shuffleMode == SHUFFLE_ON) {
            resetRandomAudioList(mCurrentAudioFile);
        }
    }

    @Override
    public int getShuffleMode() {
        return mCurrentShuffleStatus;
    }

    private QCL_AudioEntry pickNext(boolean userAction, boolean reshuffleOnWrap) {
        ArrayList<QCL_AudioEntry> order = getPlayOrder();
        if (order.isEmpty()) {
            return null;
        }
        int index = indexOf(order, mCurrentAudioFile);
        if (!userAction && mCurrentLoopStatus == LOOP_SINGLE && index >= 0) {
            return order.get(index);
        }
        if (index + 1 < order.size()) {
            return order.get(index + 1);
        }
        if (mCurrentLoopStatus == LOOP_NONE) {
            return null;
        }
        if (mCurrentShuffleStatus == SHUFFLE_ON && reshuffleOnWrap) {
            resetRandomAudioList(null);
            synchronized (mAudioList) {
                return mRandomAudioList.isEmpty() ? null : mRandomAudioList.get(0);
            }
        }
        return order.get(0);
    }

    /**
     * A copy of the order entries are played in: the queue, or the random order in step with it.
     */
    private ArrayList<QCL_AudioEntry> getPlayOrder() {
        synchronized (mAudioList) {
            if (mCurrentShuffleStatus != SHUFFLE_ON) {
                return new ArrayList<>(mAudioList);
            }
            // Queue entries not yet in the order, by sameEntry key; the order takes the queue's own
            // objects.
            Map<Object, ArrayDeque<QCL_AudioEntry>> remaining = new HashMap<>();
            for (QCL_AudioEntry entry : mAudioList) {
                remaining.computeIfAbsent(sameEntry(entry), key -> new ArrayDeque<>()).add(entry);
            }
            ArrayList<QCL_AudioEntry> order = new ArrayList<>();
            for (QCL_AudioEntry entry : mRandomAudioList) {
                ArrayDeque<QCL_AudioEntry> same = remaining.get(sameEntry(entry));
                if (same != null && !same.isEmpty()) {
                    order.add(same.poll());
                }
            }
            int start = indexOf(order, mCurrentAudioFile) + 1;
            for (QCL_AudioEntry entry : mAudioList) {
                ArrayDeque<QCL_AudioEntry> same = remaining.get(sameEntry(entry));
                if (!same.isEmpty()) {
                    order.add(start + mRandom.nextInt(order.size() - start + 1), same.poll());
                }
            }
            mRandomAudioList = order;
            return new ArrayList<>(order);
        }
    }

    /**
     * What tells one queue entry: its link id (a remote queue is read back from the device as new
     * objects), or else the entry itself.
     */
    private static Object sameEntry(QCL_AudioEntry entry) {
        String linkId = entry.getLinkID();
        return linkId != null && !linkId.isEmpty() ? linkId : entry;
    }

    private static int indexOf(ArrayList<QCL_AudioEntry> list, QCL_AudioEntry entry) {
        if (entry == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == entry) {
                return i;
            }
        }
        // A remote queue is read back from the device as new objects: the same link id is the
        // same entry.
        String linkId = entry.getLinkID();
        if (linkId != null && !linkId.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (linkId.equals(list.get(i).getLinkID())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
