/*
 * Records, for each page of the app, whether that page needs a refresh. Code that changes data
 * calls setRefreshFlag with a PAGE_ constant, and the page later calls getRefreshFlag. Passing
 * true there reads the flag and clears it in one step, so one request causes one refresh; resetAll
 * clears every flag. Unknown page values, including PAGE_NONE, are ignored by the setter and read
 * as false.
 */
package com.zendavel.qmusic.common;

public class PageRefreshInfo {
    /**
     * Page ids run from 0x00 to 0x12 with no gaps. PAGE_NONE has no flag, and each of the other 18
     * ids maps to exactly one boolean field below.
     */
    public static final int PAGE_NONE = 0x00;
    public static final int PAGE_HOME_SONGS = 0x01;
    public static final int PAGE_HOME_ARTIST = 0x02;
    public static final int PAGE_HOME_ALBUM = 0x03;
    public static final int PAGE_HOME_GENRE = 0x04;
    public static final int PAGE_NOW_PLAYING = 0x05;
    public static final int PAGE_FOLDERS = 0x06;
    public static final int PAGE_PRIVATE_COLLECTION = 0x07;
    public static final int PAGE_QSYNC = 0x08;
    public static final int PAGE_PLAYLIST = 0x09;
    public static final int PAGE_SMART_PLAYLIST = 0x0A;
    public static final int PAGE_MY_FAVORITE = 0x0B;
    public static final int PAGE_RECENTLY_ADDED = 0x0C;
    public static final int PAGE_FREQUENTELY_PLAY = 0x0D;
    public static final int PAGE_TRASH_CAN = 0x0E;
    public static final int PAGE_HOME_ARTIST_SPECIFIC_ALBUM = 0x0F;
    public static final int PAGE_SMART_PLAYLIST_SPECIFIC_DETAIL = 0x10;
    public static final int PAGE_SHARE_CENTER = 0x11;
    public static final int PAGE_MY_FAVORITE_RADIO = 0x12;

    /**
     * One flag per page, all false at start. The field order keeps the home pages together and
     * does not follow the id order, so match ids to fields by the switch cases, not by position.
     */
    private boolean homeSongs = false;
    private boolean homeArtist = false;
    private boolean homeAlbum = false;
    private boolean homeGenre = false;
    private boolean homeArtistSpecificAlbum = false;
    private boolean nowPlaying = false;
    private boolean folders = false;
    private boolean privateCollection = false;
    private boolean qsync = false;
    private boolean playlist = false;
    private boolean smartPlaylist = false;
    private boolean myFavorite = false;
    private boolean recentlyAdded = false;
    private boolean frequentelyPlay = false;
    private boolean trashCan = false;
    private boolean smartPlaylistSpecificDetail = false;
    private boolean shareCenter = false;
    private boolean myFavoriteRadio = false;

    /**
     * Sets or clears the flag for one page; passing false cancels a pending refresh. Adding a page
     * needs a constant, a field, a case here, a case in getRefreshFlag and a line in resetAll.
     */
    public void setRefreshFlag(int pageCase, boolean isRefresh) {
        switch (pageCase) {
            case PAGE_HOME_SONGS:
                homeSongs = isRefresh;
                break;
            case PAGE_HOME_ARTIST:
                homeArtist = isRefresh;
                break;
            case PAGE_HOME_ALBUM:
                homeAlbum = isRefresh;
                break;
            case PAGE_HOME_GENRE:
                homeGenre = isRefresh;
                break;
            case PAGE_NOW_PLAYING:
                nowPlaying = isRefresh;
                break;
            case PAGE_FOLDERS:
                folders = isRefresh;
                break;
            case PAGE_PRIVATE_COLLECTION:
                privateCollection = isRefresh;
                break;
            case PAGE_QSYNC:
                qsync = isRefresh;
                break;
            case PAGE_PLAYLIST:
                playlist = isRefresh;
                break;
            case PAGE_SMART_PLAYLIST:
                smartPlaylist = isRefresh;
                break;
            case PAGE_MY_FAVORITE:
                myFavorite = isRefresh;
                break;
            case PAGE_RECENTLY_ADDED:
                recentlyAdded = isRefresh;
                break;
            case PAGE_FREQUENTELY_PLAY:
                frequentelyPlay = isRefresh;
                break;
            case PAGE_TRASH_CAN:
                trashCan = isRefresh;
                break;
            // The artist-specific album page is 0x0F and follows the 0x0E trash can case, even
            // though its field sits with the home flags.
            case PAGE_HOME_ARTIST_SPECIFIC_ALBUM:
                homeArtistSpecificAlbum = isRefresh;
                break;
            case PAGE_SMART_PLAYLIST_SPECIFIC_DETAIL:
                smartPlaylistSpecificDetail = isRefresh;
                break;
            case PAGE_SHARE_CENTER:
                shareCenter = isRefresh;
                break;
            case PAGE_MY_FAVORITE_RADIO:
                myFavoriteRadio = isRefresh;
                break;
            // PAGE_NONE and any value above 0x12 fall through to here and change nothing.
            default:
                break;
        }
    }

    /**
     * Returns the current flag for the page. When isResetFlag is true the flag is set to false
     * after it is read, so a second call with true returns false until setRefreshFlag sets it
     * again. With isResetFlag false the flag is only read.
     */
    public boolean getRefreshFlag(int pageCase, boolean isResetFlag) {
        switch (pageCase) {
            case PAGE_HOME_SONGS:
                // value is declared in this first case, but Java scopes it to the whole switch
                // block, so later cases assign and reuse it. Moving or deleting this case would
                // break them.
                boolean value = homeSongs;
                if (isResetFlag == true) {
                    homeSongs = false;
                }
                return value;
            case PAGE_HOME_ARTIST:
                value = homeArtist;
                if (isResetFlag == true) {
                    homeArtist = false;
                }
                return value;
            case PAGE_HOME_ALBUM:
                value = homeAlbum;
                if (isResetFlag == true) {
                    homeAlbum = false;
                }
                return value;
            case PAGE_HOME_GENRE:
                value = homeGenre;
                if (isResetFlag == true) {
                    homeGenre = false;
                }
                return value;
            case PAGE_NOW_PLAYING:
                value = nowPlaying;
                if (isResetFlag == true) {
                    nowPlaying = false;
                }
                return value;
            case PAGE_FOLDERS:
                value = folders;
                if (isResetFlag == true) {
                    folders = false;
                }
                return value;
            case PAGE_PRIVATE_COLLECTION:
                value = privateCollection;
                if (isResetFlag == true) {
                    privateCollection = false;
                }
                return value;
            case PAGE_QSYNC:
                value = qsync;
                if (isResetFlag == true) {
                    qsync = false;
                }
                return value;
            case PAGE_PLAYLIST:
                value = playlist;
                if (isResetFlag == true) {
                    playlist = false;
                }
                return value;
            case PAGE_SMART_PLAYLIST:
                value = smartPlaylist;
                if (isResetFlag == true) {
                    smartPlaylist = false;
                }
                return value;
            case PAGE_MY_FAVORITE:
                value = myFavorite;
                if (isResetFlag == true) {
                    myFavorite = false;
                }
                return value;
            case PAGE_RECENTLY_ADDED:
                value = recentlyAdded;
                if (isResetFlag == true) {
                    recentlyAdded = false;
                }
                return value;
            case PAGE_FREQUENTELY_PLAY:
                value = frequentelyPlay;
                if (isResetFlag == true) {
                    frequentelyPlay = false;
                }
                return value;
            case PAGE_TRASH_CAN:
                value = trashCan;
                if (isResetFlag == true) {
                    trashCan = false;
                }
                return value;
            // Every case follows the same read-then-optionally-clear steps and returns before the
            // next case, so there is no fall-through between pages.
            case PAGE_HOME_ARTIST_SPECIFIC_ALBUM:
                value = homeArtistSpecificAlbum;
                if (isResetFlag == true) {
                    homeArtistSpecificAlbum = false;
                }
                return value;
            case PAGE_SMART_PLAYLIST_SPECIFIC_DETAIL:
                value = smartPlaylistSpecificDetail;
                if (isResetFlag == true) {
                    smartPlaylistSpecificDetail = false;
                }
                return value;
            case PAGE_SHARE_CENTER:
                value = shareCenter;
                if (isResetFlag == true) {
                    shareCenter = false;
                }
                return value;
            case PAGE_MY_FAVORITE_RADIO:
                value = myFavoriteRadio;
                if (isResetFlag == true) {
                    myFavoriteRadio = false;
                }
                return value;
            default:
                break;
        }
        // Ids without a flag report false, the same as a page with no pending refresh.
        return false;
    }

    /**
     * Same effect as calling setRefreshFlag(id, false) for every id from 0x01 to 0x12, done in one
     * call.
     */
    public void resetAll() {
        homeSongs =  false;
        homeArtist = false;
        homeAlbum = false;
        homeGenre = false;
        homeArtistSpecificAlbum = false;
        nowPlaying = false;
        folders = false;
        privateCollection = false;
        qsync = false;
        playlist = false;
        smartPlaylist = false;
        myFavorite = false;
        recentlyAdded = false;
        frequentelyPlay = false;
        trashCan = false;
        smartPlaylistSpecificDetail = false;
        shareCenter = false;
        // This is the last of the 18 flags; a new flag field needs its own line here, or its value
        // survives resetAll.
        myFavoriteRadio = false;
    }
}
