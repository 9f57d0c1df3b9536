/*
 * Lists the audio files of one folder, after first bringing the database in line with what is on
 * disk, and handles playing, queuing, renaming and deleting them. The sort choice lives in
 * mExtSortType and mExtSortDirection. It is read from and saved to the
 * "filelist_manager_preferences" SharedPreferences, and the two converters below turn it into SQL
 * ordering text for every query. Detail-panel buttons created in createDetailFragment are routed
 * through onDetailClickEvent by their integer tag. All of them except add-to-playlist first pass a
 * storage permission check.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.SharedPreferences;
import android.view.View;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExternalSongFragment extends BaseLocalFileFragment{

    public ExternalSongFragment() {
        // The page case is passed on to every DetailFragment built in createDetailFragment.
        mFragmentPageCase = CommonDefineValue.FragmentCase.EXTERNAL_SONG;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String folderPath) {
        // The sort strings are computed once and used by both the search query and the full
        // listing query.
        String sortTypeStr = cvtSortTypeToColumnName(mExtSortType);
        String sortDirStr = cvtSortDirectionToColumnName(mExtSortDirection);

        // A search only queries the database; the disk is not rescanned and no rows are added or
        // deleted.
        if (mSearchKeyword != null){
            return mAudioFileManager.getExternalSongList(folderPath, mSearchKeyword, sortTypeStr, sortDirStr);
        }
        else{
            // Three sources are compared: files found on disk, database song rows, and external
            // rows fetched with the user's sort.
            boolean deleteSong =false;
            ArrayList<QCL_AudioEntry> audioList = FileListManagerUtil.getAudioListInFolder(folderPath, getContext(), false);
            ArrayList<QCL_AudioEntry> songList = mAudioFileManager.getSongList(folderPath, QtsMusicStationDefineValue.MusicSortingType.TITLE, QtsMusicStationDefineValue.SortingDirection.ASC);
            ArrayList<QCL_AudioEntry> extList = mAudioFileManager.getExternalSongList(folderPath, null, sortTypeStr, sortDirStr);

            // Null results are treated as empty lists, so the loops below run zero times instead
            // of failing.
            if (audioList == null){
                audioList = new ArrayList<>();
            }
            if (songList == null){
                songList = new ArrayList<>();
            }
            if (extList == null){
                extList = new ArrayList<>();
            }

            // Both maps are keyed by file name only, so two entries with the same name collapse
            // into one. Only the last index is kept.
            Map<String, Integer> audioListMap = new HashMap<>(); // <FileName, index>
            Map<String, Integer> songTotalMap = new HashMap<>(); // <FileName, index>
            for(int j=0; j<audioList.size(); j++){
                String filePath = audioList.get(j).getFileName();
                audioListMap.put(filePath,j);
            }

            for(int j=0; j<songList.size(); j++){
                String filePath = songList.get(j).getFileName();
                songTotalMap.put(filePath,j);
            }

            // External rows are added to the same map as song rows; songTotalMap's index values
            // are never read later, only its keys.
            for(int j=0; j<extList.size(); j++){
                String filePath = extList.get(j).getFileName();
                songTotalMap.put(filePath,j);
            }

            // deleteMap is a snapshot taken before any removal, so the second loop still sees
            // every database name. Example: disk {a,b} and database {b,c} leave songTotalMap {c},
            // which is deleted, and audioListMap {a}, which is written.
            Map<String,Integer> deleteMap = new HashMap<>(songTotalMap);
            for(String filePath:audioListMap.keySet()){
                if(songTotalMap.get(filePath) != null){
                    songTotalMap.remove(filePath);  //existed
                }
            }

            for(String filePath:deleteMap.keySet()){
                if(audioListMap.get(filePath) != null){
                    audioListMap.remove(filePath);  //existed
                }
            }

            if (!songTotalMap.isEmpty()){
                for(String filePath:songTotalMap.keySet()){
                    //Hidden files are not removed from the database
                    if(!filePath.startsWith(".")){
                        // deleteSong records whether at least one row was actually removed, since
                        // hidden names may be skipped.
                        mAudioFileManager.deleteSongByFileName(folderPath,filePath);
                        deleteSong = true;
                    }
                }
                // The visible fragment is refreshed only when a row was deleted and a callback is
                // attached.
                if(deleteSong && mFragmentCallback!=null)
                    mFragmentCallback.refreshVisiableFrament();
            }

            // HashMap order is unspecified, so newSongList has no set order; the final query below
            // sorts the result.
            ArrayList<QCL_AudioEntry> newSongList = new ArrayList<>();
            for(Map.Entry<String, Integer> entry:audioListMap.entrySet()){
                newSongList.add(audioList.get(entry.getValue()));
            }

            for(QCL_AudioEntry audio :newSongList){
                // Each file that is on disk but not in the database is written as a new external
                // entry, with an empty first argument.
                mAudioFileManager.writeAudioInfoForExternal("", audio);
            }

            // Re-querying returns the reconciled rows in the user's chosen order instead of the
            // scan order.
            return mAudioFileManager.getExternalSongList(folderPath, null, sortTypeStr, sortDirStr);
        }
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry audioEntry, int position) {
        int outputMode = mPlayerManager.getOutputMode();
        // Output modes other than 0 and 4 block playback from a click and show a toast instead.
        if ((outputMode != 0) && (outputMode != 4)) {
            actionInhibitToastMessage();
            return;
        }

        ArrayList<QCL_AudioEntry> nowPlayingList = CommonResource.getFileListToNowPlaying(createNowPlayingList(mFileList),position);
        mPlayerManager.playbackFileList(mActivity, nowPlayingList,
                0,
                null, true );
        mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        return QtsMusicStationDefineValue.MusicSortingType.FILE_NAME;
    }

    @Override
    protected void sortingTypeChanged(int previousSortType, int previousSortDirection, int newSortType, int newSortDirection) {
        // Picking the same type and direction again does nothing: no preference write and no
        // reload.
        if (previousSortType != newSortType || previousSortDirection != newSortDirection) {
            mExtSortType = newSortType;
            mExtSortDirection = newSortDirection;

            //Save preference
            SharedPreferences preferences = mActivity.getSharedPreferences("filelist_manager_preferences", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("file_list_sorting_type", mExtSortType);
            editor.putInt("file_list_sorting_direction", mExtSortDirection);
            // commit writes synchronously, so the saved values are on disk before the list
            // reloads.
            editor.commit();

            // The reload is skipped while no list has been loaded yet.
            if(mFileList!=null) {
                updateMediaList(true);
                updateFileListGridViewDate(mFileList);
            }
        }
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_file_multi_select_menu;
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry audioEntry) {
        // The selected item is copied, and the button ids added below match the cases handled in
        // onDetailClickEvent.
        DetailFragment detailFragment = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickEvent);

        // play, add to now playing, add to playlist, rename, delete
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(14);
        detailFragment.addButton(7);
        detailFragment.addButton(8);
        return detailFragment;
    }

    @Override
    protected void initSortTypeDirection() {
        SharedPreferences preferences = mActivity.getSharedPreferences("filelist_manager_preferences", 0);
        // With no saved values both default to 0, which the converters turn into FileName COLLATE
        // NOCASE ASC.
        mExtSortType = preferences.getInt("file_list_sorting_type", 0);
        mExtSortDirection = preferences.getInt("file_list_sorting_direction", 0);
    }

    @Override
    protected void showSortingOptionMenu() {
        String[] sortName = mActivity.getResources().getStringArray(getSortingTypeNamesId());
        int[] sortValues = mActivity.getResources().getIntArray(getSortingTypeValuesId());
        // The dialog is shown only when both resource arrays resolve. The callback passes the
        // current fields as the previous values, so an unchanged choice is ignored.
        if(sortName !=null && sortValues!=null) {
            QBU_DialogManagerV2.showSortingDialog(mActivity, sortName, mExtSortType, mExtSortDirection, new QBU_SortingDialogOnClickListener() {
                @Override
                public void onDirectionButtonClick(String sortTypeName, int newSortType, int newSortDirection) {
                    sortingTypeChanged(mExtSortType, mExtSortDirection, newSortType, newSortDirection);
                }
            });
        }
    }

    /**
     * Maps a sort type to ORDER BY text. Example: 2 gives CAST(FileSize AS INTEGER), so sizes sort
     * numerically rather than as text. Any value other than 1, 2 or 3 falls back to file name.
     */
    protected String cvtSortTypeToColumnName(int sortType) {
        switch (sortType){
            case 3:
                return "Extension COLLATE NOCASE";
            case 2:
                return "CAST(FileSize AS INTEGER)";
            case 1:
                return "time_used";
            default:
                return "FileName COLLATE NOCASE";
        }
    }

    protected String cvtSortDirectionToColumnName(int sortDirection) {
        // Only 0 means ascending; every other value yields DESC.
        return ((sortDirection == 0)? "ASC" : "DESC");
    }

    @Override
    protected int getSortingTypeNamesId(){
        return R.array.sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId(){
        return R.array.sorting_type_value_lists;
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        return false;
    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each clicked view's tag must hold an Integer; a null tag throws NullPointerException
            // here.
            int btnId = ((Integer) view.getTag()).intValue();

            // add to playlist
            if (btnId == 14) {
                // Adding to a playlist is handled before, and without, the storage permission
                // check.
                ArrayList<QCL_AudioEntry> selectFileList = new ArrayList<QCL_AudioEntry>();
                selectFileList.add(new QCL_AudioEntry(mDetailSelectedFileItem));
                openChoicePlaylistFragment(selectFileList);
                return;
            }

            final int buttonId = btnId;
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean status) {
                    // If permission is denied, nothing happens.
                    if(status) {
                        ArrayList<QCL_AudioEntry> selectFileList = new ArrayList<QCL_AudioEntry>();
                        selectFileList.add(new QCL_AudioEntry(mDetailSelectedFileItem));
                        switch (buttonId) {
                            case 1: // add to now playing
                                doAddToNowPlaying(selectFileList);
                                break;
                            case 0: // play
                                // Play builds the queue from the whole mFileList starting at the
                                // selected position, not from the single copied entry.
                                ArrayList<QCL_AudioEntry> nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList,mDetailSelectedFileItemPosition);
                                doPlayAudioList( nowPlayingList );
                                break;
                            case 7: // rename
                                if (!CommonResource.hasDownloadFolderPermission(ExternalSongFragment.this, mActivity)) {
                                    // Without download-folder permission, the button id is kept in
                                    // mBtnId and the dialog is not shown.
                                    mBtnId = 7;
                                    return;
                                }
                                showRenameFileDialog(true);
                                break;
                            case 8: // delete
                                if (!CommonResource.hasDownloadFolderPermission(ExternalSongFragment.this, mActivity)) {
                                    // For delete, the selected list is also kept in
                                    // mDeleteFileList alongside the button id.
                                    mDeleteFileList = selectFileList;
                                    mBtnId = 8;
                                    return;
                                }
                                showDeleteFileDialog(selectFileList);
                                break;
                        }
                    }
                }
            });
        }
    };
}
