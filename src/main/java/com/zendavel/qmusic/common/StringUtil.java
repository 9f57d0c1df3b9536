package com.zendavel.qmusic.common;

import android.content.Context;
import android.content.res.Configuration;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

import java.util.Locale;

/**
 * Display strings: names that may be empty, song titles and strings of a fixed language.
 */
public class StringUtil {

    /**
     * The text itself, or the "unknown" word when it is null or blank.
     */
    public static String cvtEmptyString(Context context, String text) {
        if (isEmpty(text)) {
            return context.getString(R.string.str_unknown);
        }
        return text;
    }

    /**
     * Like cvtEmptyString(context, text), with the "unknown" word of the page's kind: unknown
     * artist on artist pages, unknown album on album pages, unknown genre on genre pages.
     */
    public static String cvtEmptyString(Context context, String text, CommonDefineValue.FragmentCase fragmentCase) {
        if (!isEmpty(text)) {
            return text;
        }
        if (fragmentCase != null) {
            switch (fragmentCase) {
                case HOME_ARTIST:
                case LOCAL_ARTIST:
                case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                    return context.getString(R.string.unknown_artist);
                case HOME_ALBUM:
                case HOME_ARTIST_SPECIFIC_ALBUM:
                case LOCAL_ALBUM:
                case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
                    return context.getString(R.string.unknown_album);
                case HOME_GENRE:
                case LOCAL_GENRE:
                    return context.getString(R.string.unknown_genre);
                default:
                    break;
            }
        }
        return context.getString(R.string.str_unknown);
    }

    /**
     * Like cvtEmptyString(context, text), with the "unknown" word of the entry's file type
     * ("artist", "album" or "genre").
     */
    public static String cvtEmptyString(Context context, String text, String fileType) {
        if (!isEmpty(text)) {
            return text;
        }
        if (CommonDefineValue.ARTIST_TYPE.equals(fileType)) {
            return context.getString(R.string.unknown_artist);
        } else if (CommonDefineValue.ALBUM_TYPE.equals(fileType)) {
            return context.getString(R.string.unknown_album);
        } else if (CommonDefineValue.GENRE_TYPE.equals(fileType)) {
            return context.getString(R.string.unknown_genre);
        }
        return context.getString(R.string.str_unknown);
    }

    /**
     * The song's title, or its file name when the title is empty; "" for no entry.
     */
    public static String getAudioTitle(QCL_AudioEntry audioEntry) {
        if (audioEntry == null) {
            return "";
        }
        String title = audioEntry.getTitle();
        if (isEmpty(title)) {
            title = audioEntry.getName();
        }
        return (title != null) ? title : "";
    }

    /**
     * The folder path ending with "/"; null or "" gives "".
     */
    public static String formatDir(String folderPath) {
        return QBW_ChooseFolderWithPermission.formatDir(folderPath);
    }

    /**
     * The string resource in the given language (e.g. "en"), whatever the device language is.
     * Falls back to the device language if the resources cannot be had in that language.
     */
    public static String getStringByLocal(Context context, int resId, String language) {
        try {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(new Locale(language));
            return context.createConfigurationContext(configuration).getResources().getString(resId);
        } catch (Exception e) {
            DebugLog.log(e);
            return context.getString(resId);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
