package com.qnapcomm.debugtools;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts meant for developers: shown only while enabled (the app enables them in debuggable builds).
 */
public class DebugToast {
    private static volatile boolean sEnable = false;

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    public static boolean getEnable() {
        return sEnable;
    }

    public static void show(Context context, String message, int duration) {
        if (sEnable && context != null)
            Toast.makeText(context, message, duration).show();
    }
}
