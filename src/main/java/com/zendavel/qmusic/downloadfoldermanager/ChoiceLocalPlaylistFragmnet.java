/*
 * Turns the local playlist list into a picker for adding songs. The caller hands over the songs
 * with setSaveList. Tapping a playlist appends those songs to it, leaves the screen and shows a
 * toast, while tapping the "button" entry opens the playlist dialog instead. Long presses are
 * switched off, and rows are listed as plain items without tick boxes.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.view.ViewGroup;
import android.widget.Toast;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.StringUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

public class ChoiceLocalPlaylistFragmnet extends LocalPlaylistFragment {
    private ArrayList<QCL_AudioEntry> mSavingList = null;

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_select_a_local_playlist);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        boolean lReturn = super.init(rootView);
        // Clears any long-click listener that the parent init set, so rows offer no long-press
        // actions here.
        mFileListGridView.setOnItemLongClickListener(null);
        return lReturn;
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry item, int pos) {
        if (!item.getType().equals("button")) {
            // setSaveList must be called before a row is tapped; without it the tap is only
            // logged.
            if (mSavingList != null) {
                String targetName = item.getName();
                mAudioFileManager.createPlaylistItems(mDownloadFolderPath, targetName, mSavingList);
                mActivity.onBackPressed();
                CommonResource.toastMessage(mActivity, mActivity.getString(R.string.add_to_playlist), Toast.LENGTH_SHORT);
            } else {
                DebugLog.log("mSavingList is null");
            }
        } else {
            // The "button" row opens the playlist dialog, called with null.
            showPlaylistSettingDialog(null);
        }
    }

    @Override
    protected void updateFileListGridViewDate(ArrayList<QCL_AudioEntry> file_list) {
        if ( file_list == null) {
            return;
        }

        mFileListGridView.dropItemList();
        for (int i = 0; i < mFileList.size(); i++) {
            QCL_AudioEntry temp_entry = mFileList.get(i);

            // Every row uses view type 1 with both check flags off. "button" rows keep their raw
            // name, and the other rows have their name passed through cvtEmptyString.
            switch(temp_entry.getType()) {
                case "button":

                    mFileListGridView.addItem(1, temp_entry.getName(), false, false, temp_entry);
                    break;
                default:
                    String file_name = StringUtil.cvtEmptyString(mActivity, temp_entry.getName());
                    mFileListGridView.addItem(1, file_name, false, false, temp_entry, false);
                    break;
            }
        }
        mFileListGridView.notifyDataSetChanged();
    }

    @Override
    public void updateMediaList(boolean fromNetwork) {
        super.updateMediaList(fromNetwork);
        // After reloading its own list, this asks the hosting DownloadFolderManagerActivity to
        // refresh its local playlist fragment as well.
        if (mActivity instanceof DownloadFolderManagerActivity) {
            ((DownloadFolderManagerActivity) mActivity).refreshLocalPlaylistFragment();
        }
    }

    public void setSaveList(ArrayList<QCL_AudioEntry> items) {
        mSavingList = items;
    }
}
