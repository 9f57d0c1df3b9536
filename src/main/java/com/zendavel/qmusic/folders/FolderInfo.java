/*
 * Holds the state of a folder page as plain fields with getters and setters, without logic of its
 * own: the folder's name and entry, the loaded entries, paging, sort, total count and scroll
 * position. The defaults describe an unloaded first page: page 1, page size 0, no list, default
 * sort, ascending, total 0. The page size can be set but has no getter here.
 */
package com.zendavel.qmusic.folders;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * What a folder page showed before the user opened a sub folder: its name, the folder entry, the
 * loaded entries with their paging and sorting, the total count and the scroll position. Going
 * back restores the page from it without asking the server again.
 */
public class FolderInfo {
    /**
     * Empty rather than null until set.
     */
    private String mCurrentFolderName = "";
    private QCL_AudioEntry mCurrentFolderItem = null;
    /**
     * Page numbers start at 1 here.
     */
    private int mCurrentPage = 1;
    private int mPageSize = 0;
    /**
     * Null means no entries were kept. The setter stores the caller's list itself, so later
     * changes to that list show here too.
     */
    private ArrayList<QCL_AudioEntry> mFileList = null;
    private int mResumePosition = 0;
    /**
     * DEFAULT with ASC is the sort a new, unsaved page reports.
     */
    private QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    private QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    /**
     * Stays 0 until setTotalSize is called and is not derived from mFileList.
     */
    private int mTotalSize = 0;

    public String getCurrentFolderName() {
        return mCurrentFolderName;
    }

    public void setCurrentFolderName(String currentFolderName) {
        mCurrentFolderName = currentFolderName;
    }

    public QCL_AudioEntry getCurrentFolderItem() {
        return mCurrentFolderItem;
    }

    public void setCurrentFolderItem(QCL_AudioEntry currentFolderItem) {
        mCurrentFolderItem = currentFolderItem;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public ArrayList<QCL_AudioEntry> getFileList() {
        return mFileList;
    }

    public void setFileList(ArrayList<QCL_AudioEntry> fileList) {
        mFileList = fileList;
    }

    public int getResumePosition() {
        return mResumePosition;
    }

    public void setResumePosition(int resumePosition) {
        mResumePosition = resumePosition;
    }

    public QtsMusicStationDefineValue.MusicSortingType getSortType() {
        return mSortType;
    }

    public void setSortType(QtsMusicStationDefineValue.MusicSortingType sortType) {
        mSortType = sortType;
    }

    public QtsMusicStationDefineValue.SortingDirection getSortDirection() {
        return mSortDirection;
    }

    public void setSortDirection(QtsMusicStationDefineValue.SortingDirection sortDirection) {
        mSortDirection = sortDirection;
    }

    public int getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(int totalSize) {
        mTotalSize = totalSize;
    }
}
