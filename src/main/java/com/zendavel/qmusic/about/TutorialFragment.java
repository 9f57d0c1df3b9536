package com.zendavel.qmusic.about;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tutorial's first-launch record. TutorialWithCommActivity marks the app as launched before
 * ("second_launch" = 1 in "qmusic_preferences") as soon as the tutorial has been shown once.
 */
public class TutorialFragment {

    /**
     * True until the tutorial has been shown once.
     */
    public static boolean isFirstLaunchApp(Context context) {
        SharedPreferences sp = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        return sp.getInt("second_launch", 0) != 1;
    }
}
