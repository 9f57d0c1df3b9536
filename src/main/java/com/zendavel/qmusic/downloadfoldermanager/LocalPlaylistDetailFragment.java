package com.zendavel.qmusic.downloadfoldermanager;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.StringUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The songs of one local playlist, opened from the "Local playlist" tab. It works like the song
 * tab, keeps the playlist's own order (custom order by dragging, stored in the playlist) and can
 * take songs out of the playlist.
 */
public class LocalPlaylistDetailFragment extends LocalSongFragment {

    private QCL_AudioEntry mTargetPlaylist = null;

    public LocalPlaylistDetailFragment() {
        super();
        // Set before onCreate, where the sort order is chosen.
        isSupportDragDrop = true;
    }

    public void setTargetPlaylist(QCL_AudioEntry playlist) {
        mTargetPlaylist = playlist;
    }

    private String getPlaylistTitle() {
        return mTargetPlaylist != null ? mTargetPlaylist.getTitle() : "";
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String path) {
        if (mTargetPlaylist == null) {
            return new ArrayList<>();
        }
        return mAudioFileManager.getSongListFromPlaylist(path, getPlaylistTitle(), mSortType, mSortDirection);
    }

    @Override
    public String getActionBarTitleString() {
        return StringUtil.cvtEmptyString(mActivity, getPlaylistTitle());
    }

    /**
     * Stores the dragged order (each song's order is its new index) on a worker thread.
     */
    @Override
    protected boolean changeSongOrderInBackground() {
        if (mFileList == null || mTargetPlaylist == null) {
            return false;
        }
        final String playlistTitle = getPlaylistTitle();
        final ArrayList<QCL_AudioEntry> songs = new ArrayList<>(mFileList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAudioFileManager.changeSongOrderInPlaylist(playlistTitle, songs);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }).start();
        return true;
    }

    @Override
    protected int getActionModeMenuId() {
        return R.menu.local_playlist_detail_multi_select_menu;
    }

    @Override
    protected boolean onActionModeItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.action_remove_from_the_playlist) {
            return super.onActionModeItemClicked(mode, item);
        }
        ArrayList<QCL_AudioEntry> groupList = new ArrayList<>();
        ArrayList<QCL_AudioEntry> selectedSongs = new ArrayList<>();
        loadMultiSelectedList(groupList, selectedSongs);
        if (!selectedSongs.isEmpty()) {
            // In the playlist's own order the shown orders are renumbered from 0, while the
            // removal matches the stored ones; storing the shown numbering first makes them equal.
            if (mSortType == QtsMusicStationDefineValue.MusicSortingType.DEFAULT) {
                mAudioFileManager.changeSongOrderInPlaylist(getPlaylistTitle(), mFileList);
            }
            mAudioFileManager.removePlaylistItems(getPlaylistTitle(), selectedSongs);
            updateMediaList(false);
            if (mActivity instanceof DownloadFolderManagerActivity) {
                ((DownloadFolderManagerActivity) mActivity).refreshLocalPlaylistFragment();
            }
        }
        finishActionMode();
        return true;
    }
}
