package com.qnapcomm.debugtools;

import android.content.Context;

/**
 * The log-report setting: whether the app records its log for a report, and whether its settings show the
 * developer's log-report controls. Listeners hear when the setting changes or the log is cleaned.
 */
public class LogReporter {
    public interface StateChangeListener {
        void onSettingChange(boolean enable);

        void onAfterCleanLog();
    }

    private static final String PREFS = "log_reporter";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_SHOW_UI = "show_ui";
    private static StateChangeListener sListener;

    public static void setStateChangeListener(StateChangeListener listener) {
        sListener = listener;
    }

    public static boolean getLogReorterEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static boolean isShowLogReportUI(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_UI, false);
    }
}
