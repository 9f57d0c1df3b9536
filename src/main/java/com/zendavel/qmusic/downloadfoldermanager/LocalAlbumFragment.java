/*
 * Shows the albums found among the downloaded songs and turns each album choice into that album's
 * song list. The background load asks the audio file manager for the album list of the path,
 * narrowed by the search keyword and sorted by the current sort. A tap pushes a
 * LocalAlbumDetailFragment for the tapped album. The detail buttons and multi-select both expand
 * an album into its songs through getAlbumSongs before they play, queue, add to a playlist or
 * delete. changeSongOrderInBackground writes nothing and returns false.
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

/**
 * "Album" tab of the download folder: the albums of the downloaded songs. Tapping an album opens
 * its songs; selecting albums acts on all their songs.
 */
public class LocalAlbumFragment extends BaseLocalFileFragment {
    public LocalAlbumFragment() {
        super();
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_ALBUM;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String path) {
        return mAudioFileManager.getAlbumList(path, null, mSearchKeyword, mSortType, mSortDirection, true);
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry audioFile, int clickedItemPosition) {
        // The song page goes into DownloadFolderManagerActivity's main container.
        if (mActivity instanceof DownloadFolderManagerActivity) {
            // The detail page keeps the tapped entry as its target, and its own load filters songs
            // by that entry's album name. Outside DownloadFolderManagerActivity a tap does
            // nothing.
            LocalAlbumDetailFragment localAlbumDetailFragment = new LocalAlbumDetailFragment();
            localAlbumDetailFragment.setTargetAlbum(audioFile);
            ((DownloadFolderManagerActivity) mActivity).addFragmentToMainContainer(localAlbumDetailFragment, true);
        }
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        // Albums are sorted by album until the user picks another sorting type.
        return QtsMusicStationDefineValue.MusicSortingType.ALBUM;
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry audioFile) {
        // The page is built from a new entry made from mDetailSelectedFileItem, not from the
        // audioFile argument. The click listener below also reads mDetailSelectedFileItem, so the
        // page and its buttons act on the same album.
        DetailFragment detailFragment = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickEvent);
        // play, add to now playing, add to local playlist, delete: the cases of onDetailClickEvent
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(14);
        detailFragment.addButton(8);
        return detailFragment;
    }

    /**
     * The selected albums are replaced by their songs.
     */
    @Override
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> multiSelectedList, ArrayList<QCL_AudioEntry> desAudioList) {
        // After the base call, the entries in desAudioList are copied into multiSelectedList,
        // replacing what was there. desAudioList is then refilled with the songs of each of those
        // albums. For example, two albums with 3 and 5 tracks leave 2 entries in multiSelectedList
        // and 8 songs in desAudioList.
        super.loadMultiSelectedList(multiSelectedList, desAudioList);
        multiSelectedList.clear();
        multiSelectedList.addAll(desAudioList);
        // The clear must come after the copy above, or the album entries would be lost before
        // their songs are looked up.
        desAudioList.clear();
        for (QCL_AudioEntry item : multiSelectedList) {
            // Songs are appended album by album in the order of multiSelectedList, with track
            // order inside each album.
            desAudioList.addAll(getAlbumSongs(item));
        }
    }

    private ArrayList<QCL_AudioEntry> getAlbumSongs(QCL_AudioEntry album) {
        // Always reads from mDownloadFolderPath and ignores the user's sort: songs come by track
        // number, ascending, matched on the album name only.
        return mAudioFileManager.getSongList(mDownloadFolderPath, album.getAlbum(), null, null,
                QtsMusicStationDefineValue.MusicSortingType.TRACK, QtsMusicStationDefineValue.SortingDirection.ASC);
    }

    @Override
    protected boolean changeSongOrderInBackground() {
        // No order is written for albums, and the result is always false.
        return false;
    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's tag is read as the int id that the branches below match.
            final int btnId = (int) v.getTag();
            // The album's songs are fetched once, before any permission check, and the storage
            // callback below captures them.
            final ArrayList<QCL_AudioEntry> audioList = getAlbumSongs(mDetailSelectedFileItem);

            // Adding to a playlist goes ahead without the storage permission check, while the
            // other buttons wait for its answer.
            if (btnId == 14) {
                openChoicePlaylistFragment(audioList);
            } else {
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean isPermissionAllowed) {
                        // If the permission is refused, no action is taken.
                        if (isPermissionAllowed) {
                            // An id other than 0, 1 or 8 falls through and does nothing.
                            switch (btnId) {
                                case 0:
                                    doPlayAudioList(audioList);
                                    break;
                                case 1:
                                    doAddToNowPlaying(audioList);
                                    break;
                                case 8:
                                    // Without download folder access the delete waits for the
                                    // permission answer (onActivityResult).
                                    if (!CommonResource.hasDownloadFolderPermission(LocalAlbumFragment.this, mActivity)) {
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
        return R.array.album_sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId() {
        return R.array.album_sorting_type_value_lists;
    }
}
