/*
 * Lists the artists found in the download folder, filtered by the search keyword and ordered by
 * the current sort direction, and turns chosen artist rows into song lists. Tapping a row opens a
 * LocalArtistDetailFragment in DownloadFolderManagerActivity's main container. The detail sheet
 * and multi-select both expand artist rows into songs through getSongList, matching on the artist
 * field. Every detail action except playlist choice waits on the storage-permission callback.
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

import java.util.ArrayList;

public class LocalArtistFragment extends BaseLocalFileFragment {
    public LocalArtistFragment() {
        super();
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_ARTIST;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String path) {
        return mAudioFileManager.getArtistList(path, mSearchKeyword, mSortDirection, true);
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry audioFile, int clickedItemPosition) {
        // Only DownloadFolderManagerActivity provides the main container, so under any other host
        // activity a tap does nothing.
        if (mActivity instanceof DownloadFolderManagerActivity) {
            LocalArtistDetailFragment localArtistDetailFragment = new LocalArtistDetailFragment();
            localArtistDetailFragment.setTargetArtist(audioFile);
            ((DownloadFolderManagerActivity) mActivity).addFragmentToMainContainer(localArtistDetailFragment, true);
        }
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        return QtsMusicStationDefineValue.MusicSortingType.ARTIST;
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry audioFile) {
        // The sheet is built from mDetailSelectedFileItem rather than the audioFile argument. Each
        // button id added below matches a case in onDetailClickEvent: 0 plays, 1 adds to now
        // playing, 14 picks a playlist and 8 deletes.
        DetailFragment detailFragment = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickEvent);
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(14);
        detailFragment.addButton(8);
        return detailFragment;
    }

    @Override
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> multiSelectedList, ArrayList<QCL_AudioEntry> desAudioList) {
        // After the base call, desAudioList is treated as holding the selected artist rows. They
        // replace multiSelectedList's contents, and desAudioList is refilled with each artist's
        // songs in the current sort. For example, two artists with 3 and 5 songs leave 2 entries
        // in multiSelectedList and 8 in desAudioList.
        super.loadMultiSelectedList(multiSelectedList, desAudioList);
        multiSelectedList.clear();
        multiSelectedList.addAll(desAudioList);
        desAudioList.clear();
        for (int i = 0; i < multiSelectedList.size(); i++) {
            QCL_AudioEntry item = multiSelectedList.get(i);
            ArrayList<QCL_AudioEntry> resultList = mAudioFileManager.getSongList(mDownloadFolderPath, null, item.getArtist(), null, mSortType, mSortDirection);
            desAudioList.addAll(resultList);
        }
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        return false;
    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag on each detail button must be an Integer id, or this cast throws. The songs
            // are fetched once before branching, so every case acts on the same list.
            final int btnId = (int) v.getTag();
            final ArrayList<QCL_AudioEntry> audioList = mAudioFileManager.getSongList(mDownloadFolderPath, null, mDetailSelectedFileItem.getArtist(), null, mSortType, mSortDirection);

            if (btnId == 14) {
                openChoicePlaylistFragment(audioList);
            } else {
                // Play, queue and delete run only inside this callback, and only when it reports
                // permission granted. A denied result does nothing.
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean isPermissionAllowed) {
                        if (isPermissionAllowed) {
                            switch (btnId) {
                                case 0:
                                    doPlayAudioList(audioList);
                                    break;

                                case 1:
                                    doAddToNowPlaying(audioList);
                                    break;

                                case 8:
                                    // Without download-folder permission, the songs and button id
                                    // are kept in mDeleteFileList and mBtnId, and nothing is
                                    // deleted.
                                    if (!CommonResource.hasDownloadFolderPermission(LocalArtistFragment.this, mActivity)) {
                                        mDeleteFileList = audioList;
                                        mBtnId = 8;
                                        return;
                                    }
                                    doDeleteGroupList(audioList);
                                    break;
                            }
                        }
                    }
                });
            }
        }
    };

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_file_multi_select_menu;
    }

    @Override
    protected int getSortingTypeNamesId() {
        return R.array.artist_sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId() {
        return R.array.artist_sorting_type_value_lists;
    }
}
