package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * The settings of a new share link. Text starts as "", the flags as "0".
 */
public class ShareLinkConfig {
    private String mPlaylistName = "";
    private String mExpire = "";
    private String mPassword = "";
    private String mAllowDownload = "0";
    private String mSsl = "0";

    public String getPlaylistName() {
        return mPlaylistName;
    }

    public void setPlaylistName(String playlistName) {
        mPlaylistName = playlistName;
    }

    /**
     * "+N days", a date "yyyy/M/d H:m", or "" for always valid.
     */
    public String getExpire() {
        return mExpire;
    }

    public void setExpire(String expire) {
        mExpire = expire;
    }

    /**
     * "" for a link without password.
     */
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getAllowDownload() {
        return mAllowDownload;
    }

    public void setAllowDownload(String allowDownload) {
        mAllowDownload = allowDownload;
    }

    /**
     * "1" when the link is to be given out as https.
     */
    public String getSsl() {
        return mSsl;
    }

    public void setSsl(String ssl) {
        mSsl = ssl;
    }
}
