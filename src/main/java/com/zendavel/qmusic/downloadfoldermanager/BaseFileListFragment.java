/*
 * Backs the download-folder file lists that are shown in a QBU_FolderView. It holds the loaded
 * entries in mFileList, the tick state of each position in mIsSelected, and the current display
 * mode. Display-mode and sort choices are saved in the "filelist_manager_preferences" store. A
 * changed sort re-sorts mFileList through FileListManagerUtil and then rebuilds the view with
 * updateFileListGridViewDate. onCreate must run before the preference, menu and drawer methods,
 * because it sets mActivity, and a subclass must set mFileListGridView before any display or
 * rebuild call. Detail commands leave as a broadcast that only this app's receivers get.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseFileListFragment extends QBU_BaseFragment {
    /**
     * Command codes 0 to 15 for the file detail actions. They travel as the "FileDetailCommand"
     * extra and as the command argument of doFileDetailCommand.
     */
    public static final int FILE_DETAIL_CMD_OPEN = 0;
    public static final int FILE_DETAIL_CMD_SHARE_LINK = 1;
    public static final int FILE_DETAIL_CMD_SHARE_FILE = 2;
    public static final int FILE_DETAIL_CMD_DOWNLOAD = 3;
    public static final int FILE_DETAIL_CMD_OPEN_IN = 4;
    public static final int FILE_DETAIL_CMD_RENAME = 5;
    public static final int FILE_DETAIL_CMD_COPY = 6;
    public static final int FILE_DETAIL_CMD_MOVE = 7;
    public static final int FILE_DETAIL_CMD_DELETE = 8;
    public static final int FILE_DETAIL_CMD_STREAM_IN = 9;
    public static final int FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE = 10;
    public static final int FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE = 11;
    public static final int FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY = 12;
    public static final int FILE_DETAIL_CMD_FROM_NAS_TO_DLNA = 13;
    public static final int FILE_DETAIL_CMD_ZIP = 14;
    public static final int FILE_DETAIL_CMD_UNZIP = 15;

    /**
     * Key under which the display-mode int is saved in "filelist_manager_preferences".
     */
    protected static final String PREFERENCE_DISPLAY_MODE = "is_list_view_in_folder_view";
    protected Activity mActivity = null;
    protected int mDisplayMode = 0;
    protected QBU_FolderView mFileListGridView = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    /**
     * Tick state keyed by index in mFileList. An index with no entry is shown unticked.
     */
    protected Map<Integer, Boolean> mIsSelected = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every method below reads the activity from here, so they all need onCreate to have run
        // first.
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    /**
     * Saves the mode and then applies it. commit() writes synchronously, so the stored value is
     * current before the view switches.
     */
    protected void viewTypeChanged(int mDisplayMode) {
        this.mDisplayMode = mDisplayMode;
        SharedPreferences crtPreference = mActivity.getSharedPreferences("filelist_manager_preferences", 0);
        SharedPreferences.Editor crtEditor = crtPreference.edit();
        crtEditor.putInt(PREFERENCE_DISPLAY_MODE, mDisplayMode);
        crtEditor.commit();
        displayFilesByViewType(mDisplayMode);
    }

    /**
     * Only changes the view and does not save the mode. The options menu is invalidated so it gets
     * rebuilt for the new mode.
     */
    protected void displayFilesByViewType(int mDisplayMode) {
        mFileListGridView.setDisPlayMode(mDisplayMode);
        mActivity.invalidateOptionsMenu();
    }

    protected void showSortingOptionMenu() {
        String[] arraySortingType = getResources().getStringArray(R.array.sorting_type_name_lists);
        // Type and direction default to 0 when nothing has been saved yet.
        int compareType = mActivity.getSharedPreferences("filelist_manager_preferences", 0).getInt("file_list_sorting_type", 0);
        int compareDirection = mActivity.getSharedPreferences("filelist_manager_preferences", 0).getInt("file_list_sorting_direction", 0);
        QBU_DialogManagerV2.showSortingDialog(mActivity, arraySortingType, compareType, compareDirection, new QBU_SortingDialogOnClickListener() {
            @Override
            public void onDirectionButtonClick(String fullType, int sortingType, int sortingDirection) {
                // The type and direction read when the dialog opened are passed along as the
                // values the new choice is compared with.
                sortingTypeChanged(compareType, compareDirection, sortingType, sortingDirection);
            }
        });
    }

    protected void sortingTypeChanged(int compareType, int compareDirection, int sortingType, int sortingDirection) {
        // Nothing is saved or re-sorted unless the choice differs from the stored one. For
        // example, stored type 1 and direction 0 against a picked type 1 and direction 1 differ in
        // direction, so both values are written and the list is sorted again.
        if ((compareType != sortingType) || (compareDirection != sortingDirection)) {
            SharedPreferences crtPreference = mActivity.getSharedPreferences("filelist_manager_preferences",  0);
            SharedPreferences.Editor crtEditor = crtPreference.edit();
            crtEditor.putInt("file_list_sorting_type", sortingType);
            crtEditor.putInt("file_list_sorting_direction", sortingDirection);
            crtEditor.commit();
            // With no list loaded yet, only the preferences change.
            if (mFileList != null) {
                FileListManagerUtil.sortingFile(mActivity, mFileList);
                updateFileListGridViewDate(mFileList);
            }
        }
    }

    /**
     * Rebuilds the view from scratch: it drops all items, adds one item per entry and then
     * notifies. The argument is only checked for null, and the items are read from mFileList.
     */
    protected void updateFileListGridViewDate(ArrayList<QCL_AudioEntry> file_list) {
        if ( file_list == null) {
            return;
        }

        mFileListGridView.dropItemList();
        for (int i = 0; i < mFileList.size(); i++) {
            QCL_AudioEntry temp_entry = mFileList.get(i);

            // Folders (view type 0) are added with their raw name and no tick box. Every other
            // entry has its name passed through cvtEmptyString and gets its tick state from
            // mIsSelected at the same index i.
            int atype = changeFileTypeToViewType(temp_entry.getType());
            if (atype == 0) {
                mFileListGridView.addItem(atype, temp_entry.getName(), false, false, temp_entry);
            } else  {
                String file_name = StringUtil.cvtEmptyString(mActivity, temp_entry.getName());
                boolean isTicked = false;
                if(mIsSelected != null && mIsSelected.containsKey(i)){
                    isTicked = mIsSelected.get(i);
                }
                mFileListGridView.addItem(atype, file_name, true, true, temp_entry, isTicked);
            }

        }
        mFileListGridView.notifyDataSetChanged();
    }

    /**
     * The base version only closes the right drawer. The cast throws ClassCastException if the
     * host is not a BaseActionBarActivity.
     */
    protected void doFileDetailCommand(boolean checkResult, int command,int position) {
        ((BaseActionBarActivity)mActivity).openRightDrawer(false);
    }

    /**
     * Exactly "folder" maps to 0 and any other type maps to 1. A null type throws
     * NullPointerException.
     */
    protected int changeFileTypeToViewType(String type) {
        if (type.equals("folder")) {
            return 0;
        }else {
            return 1;
        }
    }

    /**
     * Sends the detail command picked in the file details drawer for the row at position as a
     * broadcast ("FileDetailCommandBroadcastAction", the command under "FileDetailCommand") inside
     * this app.
     */
    public static void sendFileDetailCommandBroadcast(android.content.Context context, boolean isFolder, int position, int command) {
        android.content.Intent intent = new android.content.Intent("FileDetailCommandBroadcastAction");
        intent.setPackage(context.getPackageName());
        intent.putExtra("FileDetailCommand", command);
        intent.putExtra("isFolder", isFolder);
        intent.putExtra("position", position);
        context.sendBroadcast(intent);
    }
}
