package com.zendavel.qmusic.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists of strings in shared preferences: under a key, the item count ("key_size") and
 * each item in order ("key_0", "key_1", ...).
 */
public class SharedPrefsStrListUtil {

    private static final String PREFS_NAME = "qmusic_str_list_preferences";

    /**
     * The stored list, or an empty list when nothing is stored under the key. The list may be
     * changed by the caller.
     */
    public static List<String> getStrListValue(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        int size = prefs.getInt(key + "_size", 0);
        List<String> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String value = prefs.getString(key + "_" + i, null);
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Replaces the list stored under the key.
     */
    public static void putStrListValue(Context context, String key, List<String> list) {
        removeStrList(context, key);
        if (list == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key + "_size", list.size());
        for (int i = 0; i < list.size(); i++) {
            editor.putString(key + "_" + i, list.get(i));
        }
        editor.apply();
    }

    public static void removeStrList(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        int size = prefs.getInt(key + "_size", 0);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < size; i++) {
            editor.remove(key + "_" + i);
        }
        editor.remove(key + "_size");
        editor.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
