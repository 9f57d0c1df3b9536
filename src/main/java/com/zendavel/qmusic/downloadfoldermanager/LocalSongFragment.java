/*
 * Shows songs from local storage as one page type of the base local-file list: the constructor
 * sets the page case, and the overrides supply the song loader, sorting resources and multi-select
 * menu that the base class asks for. A tap on a non-folder item waits for storage permission and
 * checks the player's output mode. If both pass, it turns the loaded list into a now-playing list
 * that starts from the tapped position and begins playback with the mini player shown. The detail
 * view built here gets five buttons, and one click listener maps their ids to play, queue,
 * playlist, rename or delete actions.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.view.View;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

public class LocalSongFragment extends BaseLocalFileFragment {
    /**
     * The page case set here is LOCAL_SONG, which the search screen's Callback maps to its third
     * tab when updating item counts.
     */
    public LocalSongFragment() {
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_SONG;
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry clickedItem, int position) {
        // All work happens inside the permission callback, so nothing is played when permission is
        // denied.
        CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isGranted) {
                if(isGranted) {
                    DebugLog.log("clickedItem.getName(): " + clickedItem.getName());
                    // Rows whose type is "Folder" are ignored, so only file rows start playback.
                    if(!clickedItem.getType().equals("Folder")) {
                        // Local playback is only allowed for output modes 0 and 4
                        if((mPlayerManager.getOutputMode() != 0) &&
                           (mPlayerManager.getOutputMode() != 4)) {
                            actionInhibitToastMessage();
                            return;
                        }
                        ArrayList<QCL_AudioEntry> songList = createNowPlayingList(mFileList);
                        // The tapped position goes to getFileListToNowPlaying rather than to
                        // playbackFileList, which is then given 0.
                        ArrayList<QCL_AudioEntry> playList = CommonResource.getFileListToNowPlaying(songList, position);
                        mPlayerManager.playbackFileList(mActivity, playList, 0, null, true);
                        mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String path) {
        // Any non-null keyword, even an empty one, selects the filtered overload; a null keyword
        // lists every song under the path.
        if(mSearchKeyword != null) {
            return mAudioFileManager.getSongList(path, mSearchKeyword, mSortType, mSortDirection);
        } else {
            return mAudioFileManager.getSongList(path, mSortType, mSortDirection);
        }
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // Does no work and always reports false.
        return false;
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        // isSupportDragDrop is inherited state; when set, the default order is used, otherwise
        // songs sort by file name.
        if(isSupportDragDrop) {
            return QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        }
        return QtsMusicStationDefineValue.MusicSortingType.FILE_NAME;
    }

    @Override
    protected int getSortingTypeNamesId() {
        return R.array.music_sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId() {
        return R.array.music_sorting_type_value_lists;
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_file_multi_select_menu;
    }

    /**
     * Each detail button's tag holds the Integer id it was added with in createDetailFragment.
     * fileList holds a single copy of the detail item and is the target for queue, delete and
     * playlist actions.
     */
    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int btnId = (Integer)view.getTag();
            final ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
            fileList.add(new QCL_AudioEntry(mDetailSelectedFileItem));
            // Id 14 opens the playlist chooser without the storage permission check that every
            // other id goes through.
            if(btnId == 14) {
                openChoicePlaylistFragment(fileList);
            } else {
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean isGranted) {
                        if(isGranted) {
                            switch(btnId) {
                                case 0:
                                    // Unlike the other cases, play uses the whole mFileList from
                                    // mDetailSelectedFileItemPosition, not the single-item
                                    // fileList.
                                    ArrayList<QCL_AudioEntry> songList = CommonResource.getFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);
                                    doPlayAudioList(songList);
                                    break;
                                case 1:
                                    doAddToNowPlaying(fileList);
                                    break;
                                case 7:
                                    // Without download-folder permission, the button id is
                                    // recorded in mBtnId and the dialog is not shown from here.
                                    if(!CommonResource.hasDownloadFolderPermission(LocalSongFragment.this, mActivity)) {
                                        mBtnId = 7;
                                        return;
                                    }
                                    showRenameFileDialog(true);
                                    break;
                                case 8:
                                    if(!CommonResource.hasDownloadFolderPermission(LocalSongFragment.this, mActivity)) {
                                        // The delete case also keeps its target list in
                                        // mDeleteFileList alongside the pending id.
                                        mDeleteFileList = fileList;
                                        mBtnId = 8;
                                        return;
                                    }
                                    showDeleteFileDialog(fileList);
                                    break;
                            }
                        }
                    }
                });
            }
        }
    };

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry selectedFileItem) {
        // The detail fragment is given a copy of mDetailSelectedFileItem, not the selectedFileItem
        // parameter. Its buttons are added in the order 0, 1, 14, 7, 8, matching the ids handled
        // by onDetailClickEvent.
        DetailFragment detailFragment = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickEvent);
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(14);
        detailFragment.addButton(7);
        detailFragment.addButton(8);
        return detailFragment;
    }
}
