package com.zendavel.qmusic.common;

/**
 * Holds the one sleep timer the player screens and the player service share.
 */
public class SleepManagerSingleton {

    private static SleepManager mSleepManager = null;

    public static synchronized SleepManager getSleepManager() {
        if (mSleepManager == null) {
            mSleepManager = new SleepManager();
        }
        return mSleepManager;
    }
}
