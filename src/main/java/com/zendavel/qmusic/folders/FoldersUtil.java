package com.zendavel.qmusic.folders;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.LinkedList;

/**
 * The folder the folder page is in now, shared by the pages that walk folders: the path segments
 * from the root (the first one is the empty root) and the entry of the open folder, which is
 * null at the root.
 */
public class FoldersUtil {
    private static LinkedList<String> mCurrentFolderPath = new LinkedList<String>();
    private static QCL_AudioEntry mCurrentFolderItem = null;

    /**
     * Keeps a copy, so later changes to the caller's list do not change the stored path.
     */
    public static synchronized void setCurrentFolderPath(LinkedList<String> folderPath) {
        mCurrentFolderPath = (folderPath != null) ? new LinkedList<String>(folderPath) : new LinkedList<String>();
    }

    public static synchronized void setCurrentFolderItem(QCL_AudioEntry folderItem) {
        mCurrentFolderItem = folderItem;
    }

    public static synchronized QCL_AudioEntry getCurrentFolderItem() {
        return mCurrentFolderItem;
    }
}
