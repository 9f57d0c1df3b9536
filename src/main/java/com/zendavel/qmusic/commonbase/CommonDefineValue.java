/*
 * Shared constants for the music screens: string tags for library item and link types, two layout
 * and list-size numbers, and enums naming the fragment screens and the command kinds.
 */
package com.zendavel.qmusic.commonbase;

public class CommonDefineValue {
    public static final int SPEC_SONG_LIST_PADDING_START = 30;
    public static final int DEFAULT_NOW_PLAYING_LIST_SIZE = 100;
    /**
     * String tags naming the kind of an item, covering playlists, smart playlists, library
     * entries, folders, radio, share links, buttons and TuneIn links and menus.
     */
    public static final String PLAYLIST_TYPE = "playlist";
    public static final String SMART_PLAYLIST_TYPE = "smartlist";
    public static final String GENRE_TYPE = "genre";
    public static final String ARTIST_TYPE = "artist";
    public static final String ALBUM_TYPE = "album";
    public static final String AUDIO_TYPE = "audio";
    public static final String FOLDER_TYPE = "folder";
    public static final String RADIO_TYPE = "radio";
    public static final String MUSIC_TYPE = "music";
    public static final String SHARE_LINK_TYPE = "sharelink";
    public static final String BUTTON_TYPE = "button";
    public static final String TUNEIN_LINK_TYPE = "tuneinlink";
    public static final String TUNEIN_MENU_TYPE = "tuneinmenu";
    /**
     * Tags for the Qsync and private collection links.
     */
    public static final String LINK_QSYNC = "link_qsync";
    public static final String LINK_PRIVATE_COLLECTION = "link_private_collection";

    /**
     * One value per kind of screen a fragment can show: home library views and their detail pages,
     * folders, playlists, search, local and external music, TuneIn and the share center. NONE
     * comes first, so its ordinal is 0.
     */
    public enum FragmentCase {
        NONE,
        HOME_SONGS,
        HOME_ALBUM,
        HOME_ARTIST,
        HOME_GENRE,
        HOME_ALBUM_SPECIFIC_DETAIL,
        HOME_ARTIST_SPECIFIC_DETAIL,
        HOME_ARTIST_SPECIFIC_ALBUM,
        HOME_GENRE_SPECIFIC_DETAIL,
        FOLDER,
        NOW_PLAYING,
        PRIVATE_COLLECTION,
        QSYNC,
        PLAYLIST,
        SMART_PLAYLIST,
        PLAYLIST_SPECIFIC_DETAIL,
        SMART_PLAYLIST_SPECIFIC_DETAIL,
        MY_FAVORITE,
        RECENTLY_ADDED,
        FREQUENTELY_PLAY,
        TRASH_CAN,
        SEARCH,
        DOWNLOAD_FOLDER,
        SAVE_PLAYLIST,
        ADVANCED_SEARCH_RESULT,
        LOCAL_SONG,
        LOCAL_ALBUM,
        LOCAL_ALBUM_DETAIL,
        LOCAL_ARTIST,
        LOCAL_GENRE,
        LOCAL_PLAYLIST,
        EXTERNAL_SONG,
        ADVANCED_TEXT_SEARCH,
        ADVANCED_TEXT_SEARCH_RESULT,
        ADVANCED_TEXT_SEARCH_MORE_SONGS,
        ADVANCED_TEXT_SEARCH_MORE_ALBUM,
        ADVANCED_TEXT_SEARCH_MORE_ARTIST,
        TUNEIN,
        MY_FAVORITE_RADIO,
        ADVANCED_SEARCH_TUNEIN_RESULT,
        SHARE_CENTER,
        SHARE_CENTER_SPECIFIC_DETAIL
    }

    /**
     * Kind of command to run: get, set, add or delete.
     */
    public enum CommandType {
        GET,
        SET,
        ADD,
        DELETE
    }
}
