package com.zendavel.qmusic.search;

/**
 * One row of the keyword search history: the row id in the history table and the keyword.
 */
public class AdvancedSearchKeywordItem {
    private int mId = -1;
    private String mKeyword = "";

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }
}
