package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qnapcomm.debugtools.DebugLog;

/**
 * The sleep timer. Once created with a handler, start(ms) counts down and then sends message 1
 * ("pause playback") to that handler. One timer runs at a time; stop() and destroy() cancel it.
 */
public class SleepManager {

    /** The message sent to the handler when the time is up. */
    private static final int MSG_SLEEP_TIME_UP = 1;

    private final Handler mTimerHandler = new Handler(Looper.getMainLooper());
    private Handler mTargetHandler = null;
    private boolean mRunning = false;

    private final Runnable mTimeUpRunnable = new Runnable() {
        @Override
        public void run() {
            mRunning = false;
            DebugLog.log("SleepManager: time is up");
            if (mTargetHandler != null) {
                mTargetHandler.sendEmptyMessage(MSG_SLEEP_TIME_UP);
            }
        }
    };

    /**
     * Sets the handler that gets the time-up message (on the main thread). A later create
     * replaces it.
     */
    public synchronized void create(Context context, Handler handler) {
        mTargetHandler = handler;
    }

    public synchronized boolean isCreated() {
        return mTargetHandler != null;
    }

    /**
     * Starts the countdown, replacing one that runs.
     */
    public synchronized void start(long delayMillis) {
        mTimerHandler.removeCallbacks(mTimeUpRunnable);
        mRunning = true;
        mTimerHandler.postDelayed(mTimeUpRunnable, Math.max(0, delayMillis));
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    /**
     * Cancels the countdown and forgets the handler.
     */
    public synchronized void destroy() {
        mTimerHandler.removeCallbacks(mTimeUpRunnable);
        mRunning = false;
        mTargetHandler = null;
    }

    /**
     * Cancels the countdown; the handler stays set for the next start.
     */
    public synchronized void stop() {
        mTimerHandler.removeCallbacks(mTimeUpRunnable);
        mRunning = false;
    }
}
