package com.zendavel.qmusic.common;

import android.content.Context;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;

/**
 * Converts the sort choices to and from the ints of the sorting dialog and of the stored
 * preferences. A direction is 0 (ascending) or 1 (descending). A sort type is the row index in
 * the page's sorting dialog; each page kind has its own rows, in the order of its
 * "..._sorting_type_name_lists" array:
 * <ul>
 * <li>songs (music_sorting_type_name_lists): title, artist, album, album artist, genre, year,
 * duration, rating, file type, file name</li>
 * <li>my favourites (music_sorting_type_name_lists_2): title, artist, album, album artist, genre,
 * year, duration, file type</li>
 * <li>albums: album, album artist, year; artists: artist; genres: genre; playlists: title</li>
 * <li>radio and favourite radio: title; share links: title, expiry date</li>
 * </ul>
 */
public class SortValueConverter {

    private static final MusicSortingType[] MUSIC_TYPES = {
            MusicSortingType.TITLE, MusicSortingType.ARTIST, MusicSortingType.ALBUM, MusicSortingType.ALBUM_ARTIST,
            MusicSortingType.GENRE, MusicSortingType.YEAR, MusicSortingType.DURATION, MusicSortingType.RATING,
            MusicSortingType.FILE_TYPE, MusicSortingType.FILE_NAME};
    private static final MusicSortingType[] MY_FAVORITE_TYPES = {
            MusicSortingType.TITLE, MusicSortingType.ARTIST, MusicSortingType.ALBUM, MusicSortingType.ALBUM_ARTIST,
            MusicSortingType.GENRE, MusicSortingType.YEAR, MusicSortingType.DURATION, MusicSortingType.FILE_TYPE};
    private static final MusicSortingType[] ALBUM_TYPES = {
            MusicSortingType.ALBUM, MusicSortingType.ALBUM_ARTIST, MusicSortingType.YEAR};
    private static final MusicSortingType[] ARTIST_TYPES = {MusicSortingType.ARTIST};
    private static final MusicSortingType[] GENRE_TYPES = {MusicSortingType.GENRE};
    private static final MusicSortingType[] TITLE_TYPES = {MusicSortingType.TITLE};
    private static final MusicSortingType[] SHARE_CENTER_TYPES = {MusicSortingType.TITLE, MusicSortingType.EXPIRE};

    public static int cvtSortDirectionToInt(SortingDirection direction) {
        return (direction == SortingDirection.DESC) ? 1 : 0;
    }

    public static SortingDirection cvtSortDirectionIntToEmunValue(int direction) {
        return (direction == 1) ? SortingDirection.DESC : SortingDirection.ASC;
    }

    /**
     * The dialog row of the sort type on the page, or -1 when the page has no row for it (e.g.
     * DEFAULT).
     */
    public static int cvtMusicSortingTypeToInt(MusicSortingType type, FragmentCase fragmentCase) {
        MusicSortingType[] types = getSortingTypes(fragmentCase);
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The sort type of a dialog row on the page; a row out of range gives the page's first row.
     */
    public static MusicSortingType cvtSortTypeIntToMusicSortingType(Context context, int sortType, FragmentCase fragmentCase) {
        MusicSortingType[] types = getSortingTypes(fragmentCase);
        if (sortType < 0 || sortType >= types.length) {
            return types[0];
        }
        return types[sortType];
    }

    private static MusicSortingType[] getSortingTypes(FragmentCase fragmentCase) {
        if (fragmentCase == null) {
            return MUSIC_TYPES;
        }
        switch (fragmentCase) {
            case HOME_ALBUM:
            case HOME_ARTIST_SPECIFIC_ALBUM:
            case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
            case LOCAL_ALBUM:
                return ALBUM_TYPES;
            case HOME_ARTIST:
            case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
            case LOCAL_ARTIST:
                return ARTIST_TYPES;
            case HOME_GENRE:
            case LOCAL_GENRE:
                return GENRE_TYPES;
            case PLAYLIST:
            case SMART_PLAYLIST:
            case LOCAL_PLAYLIST:
            case TUNEIN:
            case MY_FAVORITE_RADIO:
            case ADVANCED_SEARCH_TUNEIN_RESULT:
                return TITLE_TYPES;
            case SHARE_CENTER:
                return SHARE_CENTER_TYPES;
            case MY_FAVORITE:
                return MY_FAVORITE_TYPES;
            default:
                return MUSIC_TYPES;
        }
    }
}
