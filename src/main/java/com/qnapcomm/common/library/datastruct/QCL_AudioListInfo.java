package com.qnapcomm.common.library.datastruct;

import java.util.ArrayList;

/**
 * One page of a music list from the NAS: the entries plus the paging numbers. For a keyword
 * search it also carries the per-category totals (songs, albums, artists).
 */
public class QCL_AudioListInfo {

    private ArrayList<QCL_AudioEntry> mAudioEntryList = new ArrayList<QCL_AudioEntry>();
    private int mTotalCounts = 0;
    private int mCurPage = 0;
    private int mPageSize = 0;
    private int mAdvTxtKeySearchSongsTotalCounts = 0;
    private int mAdvTxtKeySearchAlbumTotalCounts = 0;
    private int mAdvTxtKeySearchArtistTotalCounts = 0;

    public QCL_AudioListInfo() {
    }

    /**
     * Empties the list and resets every count.
     */
    public void clear() {
        mAudioEntryList.clear();
        mTotalCounts = 0;
        mCurPage = 0;
        mPageSize = 0;
        mAdvTxtKeySearchSongsTotalCounts = 0;
        mAdvTxtKeySearchAlbumTotalCounts = 0;
        mAdvTxtKeySearchArtistTotalCounts = 0;
    }

    /**
     * Never null: an empty list until entries are set or added.
     */
    public ArrayList<QCL_AudioEntry> getAudioEntryList() {
        return mAudioEntryList;
    }

    /**
     * A null list is stored as an empty one.
     */
    public void setAudioEntryList(ArrayList<QCL_AudioEntry> audioEntryList) {
        mAudioEntryList = (audioEntryList != null) ? audioEntryList : new ArrayList<QCL_AudioEntry>();
    }

    public int getTotalCounts() {
        return mTotalCounts;
    }

    public void setTotalCounts(int totalCounts) {
        mTotalCounts = totalCounts;
    }

    public int getCurPage() {
        return mCurPage;
    }

    public void setCurPage(int curPage) {
        mCurPage = curPage;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public int getAdvTxtKeySearchSongsTotalCounts() {
        return mAdvTxtKeySearchSongsTotalCounts;
    }

    public void setAdvTxtKeySearchSongsTotalCounts(int count) {
        mAdvTxtKeySearchSongsTotalCounts = count;
    }

    public int getAdvTxtKeySearchAlbumTotalCounts() {
        return mAdvTxtKeySearchAlbumTotalCounts;
    }

    public void setAdvTxtKeySearchAlbumTotalCounts(int count) {
        mAdvTxtKeySearchAlbumTotalCounts = count;
    }

    public int getAdvTxtKeySearchArtistTotalCounts() {
        return mAdvTxtKeySearchArtistTotalCounts;
    }

    public void setAdvTxtKeySearchArtistTotalCounts(int count) {
        mAdvTxtKeySearchArtistTotalCounts = count;
    }
}
