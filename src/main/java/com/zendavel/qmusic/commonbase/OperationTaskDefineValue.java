/*
 * Shared constants for operation tasks: codes for the phase a callback reports, codes for the
 * result, and the ActionCode enum naming which operation produced a result.
 */
package com.zendavel.qmusic.commonbase;

public class OperationTaskDefineValue {
    /**
     * Callback phases: preparing 0, completed 1, cancelled 2.
     */
    public static final int CALLBACK_PREPARING = 0;
    public static final int CALLBACK_COMPLETED = 1;
    public static final int CALLBACK_CANCELLED = 2;

    /**
     * Result codes reuse the numbers 0 and 1, so they must be read apart from the callback phases.
     */
    public static final int SUCCESS = 0;
    public static final int PERMISSION_DENIED = 1;

    /**
     * OperationTaskResult starts with NONE until an action code is set.
     */
    public enum ActionCode{
        NONE,
        GET_RANDOM_LIST,
        GET_RANDOM_SONG_LIST,
        GET_RANDOM_PLAYLIST_SONGS,
        GET_MUSIC_LIST,
        GET_DETAIL_LIST,
        GET_PLAYLIST,
        GET_PLAYLIST_DETAIL,
        DELETE_PLAYLIST,
        ADD_TO_MY_FAVORITE,
        ADD_TO_DOWNLOAD,
        ADD_TO_AUTO_DOWNLOAD,
        SEARCH_FILE_LIST,
        ADVANCED_SEARCH_FILE_LIST,
        SAVE_DETAIL_INFO,
        FILE_OPERATION,
        REMOVE_PLAYLIST_SONGS,
        INTERNAL_SORTING_FILE,
        GET_NOW_PLAYING_LIST,
        ADVANCED_TEXT_SEARCH_FILE_LIST,
        ADVANCED_TEXT_SEARCH_MORE_FILE_LIST,
        SET_PLAYLIST_DETAIL_NEW_ORDER,
        GET_LYRIC,
        CREATE_SHARE_LINK,
        REMOVE_MY_FAVORITE_RADIO,
        GET_SHARE_CENTER,
        GET_SHARE_CENTER_DETAIL,
    }

    /**
     * Equals the ordinal of ActionCode.GET_RANDOM_LIST, which is 1 because NONE comes first at 0.
     */
    public static final int ACTION_CODE_GET_RANDOM_LIST = 1;
}
