/*
 * Sends debug output to the Android log behind one process-wide switch, and times named steps
 * between a start call and an end call.
 */
package com.qnapcomm.debugtools;

import android.content.Context;
import android.util.Log;

/**
 * The app's debug log: messages go to Android's log while it is enabled; errors always do.
 */
public class DebugLog {
    private static final String TAG = "QMusic";
    private static volatile boolean sEnable = true;
    /**
     * Start times keyed by the message text, in a concurrent map so calls from several threads can
     * share it.
     */
    private static final java.util.Map<String, Long> sLoginStart = new java.util.concurrent.ConcurrentHashMap<>();

    public static void setEnable(Context context, boolean enable) {
        sEnable = enable;
    }

    public static boolean getEnable() {
        return sEnable;
    }

    public static void log(String message) {
        if (sEnable)
            Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable e) {
        if (sEnable)
            Log.d(TAG, String.valueOf(e), e);
    }

    public static void logE(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logLoginTimeStart(String message) {
        sLoginStart.put(message, System.currentTimeMillis());
        log(message + " start");
    }

    public static void logLoginTimeEnd(String message) {
        // remove pairs each start with one end; an end without a start, or a second end, logs with
        // no duration.
        Long start = sLoginStart.remove(message);
        log(message + (start == null ? " end" : " end in " + (System.currentTimeMillis() - start) + " ms"));
    }

    public static void close() {
        sLoginStart.clear();
    }
}
