package com.zendavel.qdk.qtshttpapi.musicstation;

import android.text.TextUtils;

/**
 * The rules that pick songs for a smart playlist or an advanced search: where the songs lie
 * ("default" the shared library, "private" the private collection, "qsync" the sync folder, "all",
 * or "tunein" for radio), text that title, artist, album and genre must contain, a year or year
 * range and a rating, each with an operator "=", ">" or "<". Text starts as "".
 */
public class SmartPlaylistConfig {
    private String mPlaylistName = "";
    private String mFolder = "";
    private String mTitleFilter = "";
    private String mArtistFilter = "";
    private String mAlbumFilter = "";
    private String mGenreFilter = "";
    private String mYearOperator = "";
    private String mYearFilter = "";
    private String mRatingOperator = "";
    private String mRatingFilter = "";

    /**
     * The name a new smart playlist gets.
     */
    public String getPlaylistName() {
        return mPlaylistName;
    }

    public void setPlaylistName(String playlistName) {
        mPlaylistName = playlistName;
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public String getTitleFilter() {
        return mTitleFilter;
    }

    public void setTitleFilter(String titleFilter) {
        mTitleFilter = titleFilter;
    }

    public String getArtistFilter() {
        return mArtistFilter;
    }

    public void setArtistFilter(String artistFilter) {
        mArtistFilter = artistFilter;
    }

    public String getAlbumFilter() {
        return mAlbumFilter;
    }

    public void setAlbumFilter(String albumFilter) {
        mAlbumFilter = albumFilter;
    }

    public String getGenreFilter() {
        return mGenreFilter;
    }

    public void setGenreFilter(String genreFilter) {
        mGenreFilter = genreFilter;
    }

    public String getYearOperator() {
        return mYearOperator;
    }

    public void setYearOperator(String yearOperator) {
        mYearOperator = yearOperator;
    }

    /**
     * One year, or "from,to" for a range.
     */
    public String getYearFilter() {
        return mYearFilter;
    }

    public void setYearFilter(String year) {
        mYearFilter = year;
    }

    public void setYearFilter(String fromYear, String toYear) {
        mYearFilter = fromYear + "," + toYear;
    }

    public String getRatingOperator() {
        return mRatingOperator;
    }

    public void setRatingOperator(String ratingOperator) {
        mRatingOperator = ratingOperator;
    }

    public String getRatingFilter() {
        return mRatingFilter;
    }

    public void setRatingFilter(String rating) {
        mRatingFilter = rating;
    }

    /**
     * True when no text, year or rating rule is set (the source folder alone is no criterion).
     */
    public boolean isCriteriaEmpty() {
        return TextUtils.isEmpty(mTitleFilter) && TextUtils.isEmpty(mArtistFilter) && TextUtils.isEmpty(mAlbumFilter)
                && TextUtils.isEmpty(mGenreFilter) && TextUtils.isEmpty(mYearFilter) && TextUtils.isEmpty(mRatingFilter);
    }
}
