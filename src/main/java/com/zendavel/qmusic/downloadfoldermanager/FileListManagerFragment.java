package com.zendavel.qmusic.downloadfoldermanager;

import android.view.View;

/**
 * The download folder page of the main screen's menu: the local library tabs of
 * DownloadFolderFragment shown inside the main activity.
 */
public class FileListManagerFragment extends DownloadFolderFragment {

    /**
     * Whether the page was opened inside a NAS session (from the main screen after a login).
     */
    private boolean mIsEnterNas = false;

    public void setEnterNas(boolean isEnterNas) {
        mIsEnterNas = isEnterNas;
    }

    /**
     * Row holder of the page's list mode; the same as the local pages' list rows.
     */
    public static class FileExtraDataHolder extends BaseLocalFileFragment.FileExtraDataHolder {
        public FileExtraDataHolder(View itemView) {
            super(itemView);
        }
    }
}
