package com.qnapcomm.base.ui.activity.passcode;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: true while at least one of its activities is
 * started. {@link #init(Application)} registers it with the application.
 */
public class QBU_ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    private static QBU_ForegroundCallbacks sInstance = null;

    private int mStartedCount = 0;

    /**
     * Registers the tracker with the application once and returns it.
     */
    public static synchronized QBU_ForegroundCallbacks init(Application application) {
        if (sInstance == null) {
            sInstance = new QBU_ForegroundCallbacks();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    /**
     * The tracker; before init it is one that has seen no activity.
     */
    public static synchronized QBU_ForegroundCallbacks get() {
        if (sInstance == null) {
            return new QBU_ForegroundCallbacks();
        }
        return sInstance;
    }

    public synchronized boolean isForeground() {
        return mStartedCount > 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mStartedCount++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        if (mStartedCount > 0) {
            mStartedCount--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
