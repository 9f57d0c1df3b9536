package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * Values the music service's requests take: how a list is sorted, which part of a keyword search
 * is asked for, and how a player on the NAS walks its queue.
 */
public class QtsMusicStationDefineValue {

    /**
     * The field a list is sorted by. DEFAULT leaves the order to the service (title for songs,
     * name for albums and artists, the stored order for playlists).
     */
    public enum MusicSortingType {
        DEFAULT, TITLE, ALBUM, ARTIST, GENRE, TRACK, FILE_TYPE, FILE_NAME, YEAR, RATING, DURATION, DISC, ALBUM_ARTIST, EXPIRE
    }

    public enum SortingDirection {
        ASC, DESC
    }

    /**
     * KEYWORD asks for the grouped first result (a few songs, albums and artists with the count of
     * each); SONGS, ALBUM and ARTIST page through one group; ALBUM_DETAIL lists an album's songs,
     * ARTIST_DETAIL an artist's albums and ARTIST_DETAIL_SONGS an artist's songs, each within the
     * keyword's results.
     */
    public enum AdvancedTextSearchType {
        KEYWORD, SONGS, ALBUM, ARTIST, ALBUM_DETAIL, ARTIST_DETAIL, ARTIST_DETAIL_SONGS
    }

    /**
     * How a player on the NAS goes on after a track: in order, shuffled, repeating the queue or
     * one track, or shuffled and repeating.
     */
    public enum PlayMode {
        NORMAL, SHUFFLE, REPEAT, REPEAT_ONE, SHUFFLE_REPEAT, SHUFFLE_REPEAT_ONE
    }
}
