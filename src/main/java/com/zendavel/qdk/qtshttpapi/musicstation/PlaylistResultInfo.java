package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * What the music service answers when a playlist is created: its ID.
 */
public class PlaylistResultInfo {
    private final String mPlaylistID;

    PlaylistResultInfo(String playlistID) {
        mPlaylistID = playlistID;
    }

    public String getPlaylistID() {
        return mPlaylistID;
    }
}
