/*
 * Logs any uncaught exception, then hands it to the default handler that was installed when this
 * object was built, but only when the crash happens on the main thread.
 */
package com.zendavel.qmusic.common;

import android.os.Looper;

import com.qnapcomm.debugtools.DebugLog;

public class CustomDefaultUncaughtHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    public CustomDefaultUncaughtHandler() {
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException( Thread t, Throwable e ) {
        System.out.println("You crashed thread " + t.getName());
        System.out.println("Exception was: " + e);
        DebugLog.log(e);
        e.printStackTrace();
        // On other threads the earlier handler is not called, so only the logging above happens.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    }
}
