/*
 * Holds the arguments for one operation task, filled in through the nested Builder and read back
 * through getters only. Each Builder setter stores one value and returns the same Builder, so
 * calls can be chained. build() hands the Builder to the private constructor, which copies each
 * field across. Fields that are never set keep the Builder's defaults: empty strings, zero ints,
 * null for the playlist title, item list and configs, DEFAULT/ASC sorting and FragmentCase.NONE.
 * Calling build() again gives a new object with the Builder's current values.
 */
package com.zendavel.qmusic.commonbase;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.ShareLinkConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * Has no setters, so its fields change only in the constructor.
 */
public class OperationTaskParam {
    /**
     * Strings start empty rather than null, except localPlaylistTitle.
     */
    private String renderID = "";
    private String artistID = "";
    private String queryKeyword = "";
    private String queryType = "";
    private String linkID = "";
    /**
     * The only string field left null by default, so callers of getLocalPlaylistTitle must allow
     * null.
     */
    private String localPlaylistTitle = null;
    private String albumID = "";
    /**
     * Paging values start at 0; nothing here checks that they are positive.
     */
    private int pageSize = 0;
    private int currentPage = 0;
    private int fileListCounts = 0;
    private int listTypeMode = 0;
    private int fileOperationMode = 0;
    private int childListType = 0;

    /**
     * Sorting starts as DEFAULT in ASC order unless the Builder sets other values.
     */
    private QtsMusicStationDefineValue.MusicSortingType sortingType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    private QtsMusicStationDefineValue.SortingDirection sortingDirection = QtsMusicStationDefineValue.SortingDirection.ASC;

    private ArrayList<QCL_AudioEntry> fileItemList = null;

    private CommonDefineValue.FragmentCase searchingFragmentCase = CommonDefineValue.FragmentCase.NONE;

    private SmartPlaylistConfig smartPlaylistConfig = null;

    /**
     * This KEYWORD default is always replaced in the constructor by the Builder's searchType.
     */
    private QtsMusicStationDefineValue.AdvancedTextSearchType searchType =
            QtsMusicStationDefineValue.AdvancedTextSearchType.KEYWORD;

    private ShareLinkConfig shareLinkConfig = null;

    /**
     * The only constructor, reachable only through Builder.build(), so every instance comes from a
     * Builder.
     */
    private OperationTaskParam(Builder builder){
        renderID = builder.renderID;
        artistID = builder.artistID;
        queryKeyword = builder.queryKeyword;
        queryType = builder.queryType;
        linkID = builder.linkID;
        childListType = builder.childListType;
        localPlaylistTitle = builder.localPlaylistTitle;
        albumID = builder.albumID;
        pageSize = builder.pageSize;
        currentPage = builder.currentPage;
        fileListCounts = builder.fileListCounts;
        listTypeMode = builder.listTypeMode;
        fileOperationMode = builder.fileOperationMode;
        sortingType = builder.sortingType;
        sortingDirection = builder.sortingDirection;
        // Stores the Builder's list reference, not a copy; later changes to that list show through
        // getFileItemList.
        fileItemList = builder.fileItemList;
        searchingFragmentCase = builder.searchingFragmentCase;
        smartPlaylistConfig = builder.smartPlaylistConfig;
        // The Builder's searchType has no initializer, so this is null unless
        // setAdvancedTextSearchType was called.
        searchType = builder.searchType;
        shareLinkConfig = builder.shareLinkConfig;
    }

    public String getRenderID() {
        return renderID;
    }

    public String getArtistID() {
        return artistID;
    }

    public String getQueryKeyword() {
        return queryKeyword;
    }

    public String getQueryType() {
        return queryType;
    }

    public String getLinkID() {
        return linkID;
    }

    public String getLocalPlaylistTitle() {
        return localPlaylistTitle;
    }

    public String getAlbumID() {
        return albumID;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getFileListCounts() {
        return fileListCounts;
    }

    public int getListTypeMode() {
        return listTypeMode;
    }

    public int getFileOperationMode() {
        return fileOperationMode;
    }

    public QtsMusicStationDefineValue.MusicSortingType getSortingType() {
        return sortingType;
    }

    public QtsMusicStationDefineValue.SortingDirection getSortingDirection() {
        return sortingDirection;
    }

    /**
     * Returns the stored list itself, or null if none was set.
     */
    public ArrayList<QCL_AudioEntry> getFileItemList() {
        return fileItemList;
    }

    public CommonDefineValue.FragmentCase getSearchingFragmentCase() {
        return searchingFragmentCase;
    }

    public int getChildListType() {
        return childListType;
    }

    public SmartPlaylistConfig getSmartPlaylistConfig() {
        return smartPlaylistConfig;
    }

    /**
     * Returns null when the Builder never set a search type.
     */
    public QtsMusicStationDefineValue.AdvancedTextSearchType getAdvancedTextSearchType() {
        return searchType;
    }

    public ShareLinkConfig getShareLinkConfig() {
        return shareLinkConfig;
    }

    /**
     * Fluent builder; each setter sets one field and returns this, and none of them check for null
     * or range.
     */
    public static class Builder{
        private String renderID = "";
        private String artistID = "";
        private String queryKeyword = "";
        private String queryType = "";
        private String linkID = "";
        private String localPlaylistTitle = null;
        private String albumID = "";
        private int pageSize = 0;
        private int currentPage = 0;
        private int fileListCounts = 0;
        private int listTypeMode = 0;
        private int fileOperationMode = 0;
        private int childListType = 0;

        private ArrayList<QCL_AudioEntry> fileItemList = null;
        private QtsMusicStationDefineValue.MusicSortingType sortingType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        private QtsMusicStationDefineValue.SortingDirection sortingDirection = QtsMusicStationDefineValue.SortingDirection.ASC;

        private CommonDefineValue.FragmentCase searchingFragmentCase = CommonDefineValue.FragmentCase.NONE;

        private SmartPlaylistConfig smartPlaylistConfig = null;
        /**
         * Unlike the other Builder fields it has no default, so it stays null until
         * setAdvancedTextSearchType is called.
         */
        private QtsMusicStationDefineValue.AdvancedTextSearchType searchType;

        private ShareLinkConfig shareLinkConfig = null;
        /**
         * Stores the value as given, so passing null replaces the empty default.
         */
        public Builder setRenderID(String renderID){
            this.renderID = renderID;
            return this;
        }

        public Builder setArtistID(String inID){
            artistID = inID;
            return this;
        }

        public Builder setQueryKeyword(String inQuery){
            queryKeyword = inQuery;
            return this;
        }

        public Builder setQueryType(String inType){
            queryType = inType;
            return this;
        }

        public Builder setLinkID(String inLinkID){
            linkID = inLinkID;
            return this;
        }

        public Builder setLocalPlaylistTitle(String inTitle){
            localPlaylistTitle = inTitle;
            return this;
        }

        public Builder setAlbumID(String inID){
            albumID = inID;
            return this;
        }

        public Builder setPageSize(int inPageSize){
            pageSize = inPageSize;
            return this;
        }

        public Builder setCurrentPage(int inCurrentPage){
            currentPage = inCurrentPage;
            return this;
        }

        /**
         * Annotated so the compiler does not warn; it sets fileListCounts like any other setter.
         */
        @SuppressWarnings("unused")
        public Builder setFileListCounts(int inCounts){
            fileListCounts = inCounts;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setListTypeMode(int inListTypeMode){
            listTypeMode = inListTypeMode;
            return this;
        }

        /**
         * Keeps the caller's list by reference; build() passes that same reference on to the
         * result.
         */
        public Builder setFileItemList(ArrayList<QCL_AudioEntry> inList){
            fileItemList = inList;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setSortingType(QtsMusicStationDefineValue.MusicSortingType type){
            sortingType = type;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setSortingDirection(QtsMusicStationDefineValue.SortingDirection direction){
            sortingDirection = direction;
            return this;
        }

        public Builder setFileOperationMode(int inOperationMode){
            fileOperationMode = inOperationMode;
            return this;
        }

        public Builder setSearchingFragmentCase(CommonDefineValue.FragmentCase fragmentCase){
            searchingFragmentCase = fragmentCase;
            return this;
        }

        public Builder setChildListType(int inChildListType){
            childListType = inChildListType;
            return this;
        }

        /**
         * Sets smartPlaylistConfig; the method name differs from the field but both mean the same
         * config.
         */
        public Builder setSmartListConfig(SmartPlaylistConfig smartlistConfig){
            smartPlaylistConfig = smartlistConfig;
            return this;
        }

        public Builder setAdvancedTextSearchType(QtsMusicStationDefineValue.AdvancedTextSearchType searchType){
            this.searchType = searchType;
            return this;
        }

        public Builder setShareLinkConfig(ShareLinkConfig shareLinkConfig){
            this.shareLinkConfig = shareLinkConfig;
            return this;
        }

        /**
         * Copies the current Builder values into a new OperationTaskParam; the Builder stays
         * usable afterward.
         */
        public OperationTaskParam build(){
            return new OperationTaskParam(this);
        }
    }
}
