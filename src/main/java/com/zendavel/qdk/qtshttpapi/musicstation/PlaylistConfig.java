package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * The settings of a playlist as they are sent when one is created or saved. Text starts as "",
 * edit-by as "1".
 */
public class PlaylistConfig {
    private String mPlaylistName = "";
    private String mEditBy = "1";
    private String mShare = "0";
    private String mOpened = "0";
    private String mExpire = "";

    public String getPlaylistName() {
        return mPlaylistName;
    }

    public void setPlaylistName(String playlistName) {
        mPlaylistName = playlistName;
    }

    /**
     * "1": only the creator and administrators may edit it; "0": anyone it is shared with.
     */
    public String getEditBy() {
        return mEditBy;
    }

    public void setEditBy(String editBy) {
        mEditBy = editBy;
    }

    /**
     * "1" when the playlist is shared with the NAS's other users.
     */
    public String getShare() {
        return mShare;
    }

    public void setShare(String share) {
        mShare = share;
    }

    /**
     * "1" when the playlist is open to the public.
     */
    public String getOpened() {
        return mOpened;
    }

    public void setOpened(String opened) {
        mOpened = opened;
    }

    /**
     * When sharing ends, "yyyy/MM/dd HH:mm:ss"; "" for never.
     */
    public String getExpire() {
        return mExpire;
    }

    public void setExpire(String expire) {
        mExpire = expire;
    }
}
