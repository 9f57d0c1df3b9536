package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.folders.FoldersUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderViewListener;
import com.qnapcomm.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class CommonListGridFragment extends QBU_BaseFragment {
    protected QBU_FolderView mFileListGridView = null;
    private boolean mGetMoreEncounterError = false;
    protected boolean mGetMoreData = false;
    protected AudioPlayerManager mPlayerManager = null;
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    protected ActionMode mActionMode = null;
    /**
     * Paging is 1-based. Each request asks for mPageSize entries, so page 2 covers entries 251 to
     * 500.
     */
    protected int mCurrentPage = 1;
    protected int mPageSize = 250;
    private ActionMode.Callback mFragmentActionModeCallback = null;
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<>();
    protected Activity mActivity = null;
    protected FragmentCallback mFragmentCallback = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected int mFileCount = 0;
    protected String mAdvancedTextSearchKeyword = "";


    private final QBU_FolderViewListener.OnItemClickListener singleEvent = (position, obj) -> {
        // The position must be valid for both the adapter and mFileList, because the two counts
        // can differ.
        if (position < 0 || mFileListGridView.getAdapter() == null || position >= mFileListGridView.getAdapter().getItemCount()) {
            return false;
        }

        if (this.mFileList == null || this.mFileList.size() < 1 || position >= this.mFileList.size()) {
            return false;
        }
        QCL_AudioEntry fileItem = this.mFileList.get(position);
        if (fileItem == null) {
            return false;
        }

        ArrayList<QCL_AudioEntry> fileList = null;
        // Drag mode is switched off before any click is handled, whatever the page case.
        enableDragDragMode(false);
        boolean isActionAdd = true;
        switch (mFragmentPageCase) {
            case SHARE_CENTER:
            case HOME_ALBUM:
            case HOME_ARTIST:
            case HOME_GENRE:
            case PLAYLIST:
            case SMART_PLAYLIST:
            case HOME_ARTIST_SPECIFIC_ALBUM:
            case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
            case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                mFragmentCallback.onFileItemClicked(fileItem, mFragmentPageCase, mAdvancedTextSearchKeyword);
                isActionAdd = false;
                break;
            case NOW_PLAYING:
                checkPermissionStatusBeforePlay(isRefresh -> mPlayerManager.playbackFileFromNowPlayingList(fileItem, null));
                break;
            case HOME_SONGS:
            case ADVANCED_TEXT_SEARCH_MORE_SONGS: {
                // Playback starts at index 0 of the list built around the clicked position.
                fileList = CommonResource.getLimitFileListToNowPlaying(this.mFileList, position);
                ArrayList<QCL_AudioEntry> limitPlayList = fileList;
                checkPermissionStatusBeforePlay(isRefresh -> mPlayerManager.playbackFileList(mActivity, limitPlayList, 0, null, true));
                break;
            }
            case HOME_ARTIST_SPECIFIC_DETAIL:
            case HOME_ALBUM_SPECIFIC_DETAIL:
            case HOME_GENRE_SPECIFIC_DETAIL:
            case PLAYLIST_SPECIFIC_DETAIL:
            case SMART_PLAYLIST_SPECIFIC_DETAIL:
            case PRIVATE_COLLECTION:
            case QSYNC:
            case ADVANCED_SEARCH_RESULT:
            case RECENTLY_ADDED:
            case FREQUENTELY_PLAY:
            case MY_FAVORITE:
            case SEARCH: {
                fileList = CommonResource.getFileListToNowPlaying(this.mFileList, position);
                ArrayList<QCL_AudioEntry> detailPlayList = fileList;
                checkPermissionStatusBeforePlay(isRefresh -> mPlayerManager.playbackFileList(mActivity, detailPlayList, 0, null, true));
                break;
            }
            case FOLDER:
                if (fileItem.getFileType().equals("folder")) {
                    // The saved-state list may run one entry ahead of the path list. The extra
                    // entry is dropped first, so each saved FolderInfo lines up with one path
                    // level before the pair is pushed.
                    if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()) {
                        mLinkedCurrentFolderInfoList.removeLast();
                    }
                    // Snapshot of the listing being left: its page, sort, entries, scroll position
                    // and total count. The level can then be rebuilt without refetching.
                    FolderInfo folderInfo = new FolderInfo();
                    if (mLinkedCurrentFolderPath.size() > 0) {
                        folderInfo.setCurrentFolderName(mLinkedCurrentFolderPath.getLast());
                    }
                    folderInfo.setCurrentFolderItem(new QCL_AudioEntry(FoldersUtil.getCurrentFolderItem()));
                    folderInfo.setCurrentPage(mCurrentPage);
                    folderInfo.setPageSize(mPageSize);
                    folderInfo.setFileList(this.mFileList);
                    folderInfo.setResumePosition(mFileListGridView.getFirstVisibleItemPosition());
                    folderInfo.setSortType(mSortType);
                    folderInfo.setSortDirection(mSortDirection);
                    folderInfo.setTotalSize(mFileCount);
                    mLinkedCurrentFolderInfoList.add(folderInfo);
                    // The new folder starts paging from page 1 with no pending load-more. This
                    // happens only after the old values are saved above.
                    mCurrentPage = 1;
                    mGetMoreData = false;
                    mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                    FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    FoldersUtil.setCurrentFolderItem(new QCL_AudioEntry(fileItem));
                    mSpecificDetailFileItem = fileItem;

                    // Entries with these link IDs reload through the general task instead of the
                    // detail-list query.
                    if (fileItem.getLinkID().equals("link_qsync") || fileItem.getLinkID().equals("link_private_collection")) {
                        doGetOperationTask(false);
                    } else {
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, this.mSortType, this.mSortDirection);
                    }
                    isActionAdd = false;
                } else {
                    ArrayList<QCL_AudioEntry> tmpList = this.mFileList;
                    fileList = CommonResource.getFileListToNowPlaying(tmpList, tmpList.size(), position, true);
                    ArrayList<QCL_AudioEntry> folderPlayList = fileList;
                    checkPermissionStatusBeforePlay(isRefresh -> {
                        // The play list may differ from the shown list, so find the clicked entry's index in it
                        if (folderPlayList != null && mFileList != null && (folderPlayList.size() != mFileList.size())) {
                            // Stays 0 when the position is outside mFileList or no link ID
                            // matches. The first match by link ID wins.
                            int playIndex = 0;
                            if (position < mFileList.size()) {
                                QCL_AudioEntry targetFileEntry = mFileList.get(position);
                                for (int index = 0; index < folderPlayList.size(); index++) {
                                    QCL_AudioEntry fileEntryItem = folderPlayList.get(index);
                                    if (targetFileEntry.getLinkID().equals(fileEntryItem.getLinkID())) {
                                        playIndex = index;
                                        break;
                                    }
                                }
                            }
                            mPlayerManager.playbackFileList(mActivity, folderPlayList, playIndex, null, true);
                        } else {
                            // When both lists have the same size, playback starts at index 0 of
                            // the play list.
                            mPlayerManager.playbackFileList(mActivity, folderPlayList, 0, null, true);
                        }
                    });
                }
                break;
            case TUNEIN:
            case ADVANCED_SEARCH_TUNEIN_RESULT:
            case MY_FAVORITE_RADIO:
                if (fileItem.getFileType().equals("radio")) {
                    // A radio entry needs both a URL and a link ID. Otherwise only a toast is
                    // shown and the mini player stays hidden.
                    if (TextUtils.isEmpty(fileItem.getUrl()) || TextUtils.isEmpty(fileItem.getLinkID())) {
                        CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.error_file_does_not_exists), Toast.LENGTH_SHORT);
                        isActionAdd = false;
                    } else {
                        fileList = new ArrayList<>();
                        fileList.add(fileItem);
                        mPlayerManager.playbackFileList(mActivity, fileList, 0, null, true);
                    }
                } else {
                    // Same descent as in FOLDER. Every non-radio entry in these cases is treated
                    // as a container to open.
                    if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()) {
                        mLinkedCurrentFolderInfoList.removeLast();
                    }
                    FolderInfo folderInfo = new FolderInfo();
                    if (mLinkedCurrentFolderPath.size() > 0) {
                        folderInfo.setCurrentFolderName(mLinkedCurrentFolderPath.getLast());
                    }
                    folderInfo.setCurrentFolderItem(new QCL_AudioEntry(FoldersUtil.getCurrentFolderItem()));
                    folderInfo.setCurrentPage(mCurrentPage);
                    folderInfo.setPageSize(mPageSize);
                    folderInfo.setFileList(this.mFileList);
                    folderInfo.setResumePosition(mFileListGridView.getFirstVisibleItemPosition());
                    folderInfo.setSortType(mSortType);
                    folderInfo.setSortDirection(mSortDirection);
                    folderInfo.setTotalSize(mFileCount);
                    mLinkedCurrentFolderInfoList.add(folderInfo);
                    mCurrentPage = 1;
                    mGetMoreData = false;
                    mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                    FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    FoldersUtil.setCurrentFolderItem(new QCL_AudioEntry(fileItem));
                    mSpecificDetailFileItem = fileItem;

                    if (fileItem.getLinkID().equals("link_qsync") || fileItem.getLinkID().equals("link_private_collection")) {
                        doGetOperationTask(false);
                    } else {
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 19, mCurrentPage, mPageSize, this.mSortType, this.mSortDirection);
                    }
                    isActionAdd = false;
                }
                break;
            default:
                isActionAdd = false;
                break;
        }
        // The mini player appears only when this handler built a non-empty list. Navigation,
        // errors and NOW_PLAYING (which builds no list) leave it unchanged.
        if (isActionAdd && fileList != null && fileList.size() > 0) {
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        }
        // Every path returns false, including the early bounds rejections.
        return false;
    };
    protected QBU_FolderViewListener.OnItemLongClickListener pickModeEvent = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position, Object obj) {
            // The selection map is reset before the pressed item is checked, so even a rejected
            // long press clears earlier selections.
            initSelectedMap(false);
            QCL_AudioEntry fileItem = (QCL_AudioEntry) obj;
            // Folders and TuneIn links or menus cannot join a selection. A long press on one only
            // shows a toast and never enters action mode.
            if (fileItem != null && (fileItem.getFileType().equals("folder") || fileItem.getFileType().equals("tuneinlink") || fileItem.getFileType().equals("tuneinmenu"))) {
                CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
                return;
            }
            mFileListGridView.setActionMode(true);
            mFileListGridView.enableTouchDrag(true);
            // A fragment-supplied callback takes priority; otherwise a default ActionModeCallback
            // is used.
            ActionMode.Callback fragAcModeCallback = (mFragmentActionModeCallback != null)
                    ? mFragmentActionModeCallback
                    : new ActionModeCallback();
            // This requires the host activity to be an AppCompatActivity and mActivity to be a
            // QBU_Toolbar; either cast throws otherwise. The toolbar is hidden while the action
            // mode bar is shown.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(fragAcModeCallback);
            ((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.GONE);
        }
    };
    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The error flag is cleared first, so a manual refresh lets load-more run again.
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            // The -1 values clear any stored selection position.
            setAdapterViewSelection(-1, -1);
        }
    };
    protected QBU_HeaderGridListViewV2.OnHeaderClickListener headerClickListener = new QBU_HeaderGridListViewV2.OnHeaderClickListener() {
        @Override
        public void onHeaderClick(int position, Object obj) {
            final String headerString = (String) obj;
            // Header clicks act only inside MainNavigationDrawerActivity and are ignored
            // elsewhere.
            if (mActivity instanceof MainNavigationDrawerActivity) {
                ((MainNavigationDrawerActivity) mActivity).switchTextSearchMoreFragment(headerString, mAdvancedTextSearchKeyword);
            }
        }
    };
}
