package com.zendavel.qdk.qtshttpapi.musicstation;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;

import java.util.Locale;

/**
 * Turns the sort choices into the words the music service takes in its "sort" and "dir"
 * parameters.
 */
public class QtsMusicStationUtil {

    /**
     * The field name in lower case without "_", e.g. ALBUM_ARTIST gives "albumartist"; null and
     * DEFAULT give "" (the service's own order).
     */
    public static String transferMusicSortTypeIntToString(MusicSortingType type) {
        if (type == null || type == MusicSortingType.DEFAULT) {
            return "";
        }
        return type.name().replace("_", "").toLowerCase(Locale.US);
    }

    /**
     * "ASC" or "DESC"; null gives "ASC".
     */
    public static String transferSortDirectionIntToString(SortingDirection direction) {
        return direction == SortingDirection.DESC ? "DESC" : "ASC";
    }
}
