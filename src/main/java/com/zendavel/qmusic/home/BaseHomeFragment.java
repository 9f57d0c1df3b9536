/*
 * Base for home-page lists whose entries, such as albums or artists, each stand for a group of
 * audio files. Play, queue, download, share and playlist actions first fetch each entry's detail
 * list through an OperationAsyncTask, then act on the files it returns. A detail-page button tap
 * goes through mInfoButtonClickListener to doGetSpecificDetailOperation, which runs one
 * asynchronous query with callbacks. A multi-select action goes through the action-mode callback
 * to doGetMultiSpecificDetailOperation, which queries each checked entry in turn on a worker
 * thread and merges the results. Both paths end in doAction, and subclasses supply the list type
 * mode and sort setting that every query uses.
 */
package com.zendavel.qmusic.home;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.AdvancedTextSearchType;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue.ActionCode;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public abstract class BaseHomeFragment extends CommonListGridFragment
{
    /**
     * Handles the buttons of the DetailFragment built in createDetailFragment, reading the action
     * ID from each clicked view's tag. Only the listed IDs start a detail query for the entry
     * whose detail is open; any other ID is ignored.
     */
    protected View.OnClickListener mInfoButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int actionID = (int) view.getTag();
            // Detail buttons: 0 play, 1 add to now playing, 3 download, 4 add to playlist, 17 share
            switch (actionID) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 17:
                    break;

                default:
                    return;
            }
            doGetSpecificDetailOperation(mDetailSelectedFileItem, actionID);
        }
    };

    @Override
    protected boolean init(ViewGroup viewGroup) {
        super.init(viewGroup);

        // Home lists hide the path view that the shared layout contains.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);

        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.base_home_menu, menu);
        checkVersionForSearchInMenu(menu);
    }

    public BaseHomeFragment() {
        // mActionModeCallback is a field initializer that runs before this constructor body, so a
        // non-null callback is registered.
        setFragmentActionModeCallback(mActionModeCallback);
    }

    /**
     * Both values feed every detail query built below: the list type mode, and the sort type and
     * direction.
     */
    protected abstract int getListTypeMode();
    protected abstract SortSetting getDetailSortSetting();

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.home_multi_select_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            final int actionID = item.getItemId();
            switch (actionID)
            {
                case R.id.action_add_to_now_playing_list:
                case R.id.action_playing_now:
                case R.id.action_create_share:
                case R.id.action_add_to_playlist:
                {
                    final ArrayList<QCL_AudioEntry> finalItems = getCheckedItemList();
                    // An empty selection does nothing and leaves action mode open.
                    if (finalItems.isEmpty()) {
                        return true;
                    }
                    doGetMultiSpecificDetailOperation(finalItems, actionID);
                    // Action mode closes as soon as the worker thread starts, while the queries
                    // continue in the background.
                    if (mActionMode != null)
                        mActionMode.finish();
                    return true;
                }
                case R.id.action_download:
                {
                    final ArrayList<QCL_AudioEntry> finalItems = getCheckedItemList();
                    if (finalItems.isEmpty()) {
                        return true;
                    }

                    // Download first needs storage permission. The queries run only when the check
                    // reports success and a player manager exists, and action mode is finished
                    // below without waiting for that result.
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {

                        @Override
                        public void checkPermissionStatus(boolean checkResult) {
                            if(checkResult) {
                                if(mPlayerManager != null) {
                                    doGetMultiSpecificDetailOperation(finalItems, actionID);
                                }
                            }
                        }
                    });

                    if (mActionMode != null) {
                        mActionMode.finish();
                    }

                    return true;
                }

                default:
                    break;
            }
            // Any other item goes to the base callback's handling.
            return super.onActionItemClicked(mode, item);
        }
    };

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry)
    {
        // The detail page gets buttons 0, 1, 3 and 4, and their clicks come back to
        // mInfoButtonClickListener.
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, fileEntry, mInfoButtonClickListener);
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(3);
        detailFragment.addButton(4);

        mFragmentCallback.onDetailClicked(detailFragment);
    }

    /**
     * Runs on its own thread because it blocks on task.get() for one entry after another. The
     * progress dialog is shown from that thread and closed in finally on every exit path. Results
     * are joined in selection order, and doAction runs once on the UI thread with the combined
     * list. Example: three checked albums whose converted lists hold 10, 8 and 12 entries give a
     * single 30-entry list for one play or download call.
     */
    private void doGetMultiSpecificDetailOperation(final ArrayList<QCL_AudioEntry> items, final int actionID)
    {
        Thread taskThread = new Thread() {
            @Override
            public void run()
            {
                super.run();

                try {
                    QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                    final ArrayList<QCL_AudioEntry> listToNowPlaying = new ArrayList<>();

                    for (int i = 0; i < items.size(); i++) {
                        SortSetting detailSortSetting = getDetailSortSetting();
                        String linkID = "";
                        String albumID = "";
                        String artistID = "";
                        // With no keyword these defaults hold: the album-detail search type, with
                        // only linkID filled in.
                        AdvancedTextSearchType advancedTextSearchType = AdvancedTextSearchType.ALBUM_DETAIL;

                        QCL_AudioEntry item = items.get(i);

                        if (item != null) {
                            linkID = item.getLinkID();
                        }

                        // With a keyword, the entry's file type picks the search type and which ID
                        // field gets the link ID. Types other than album or artist keep the
                        // defaults, with both ID fields empty.
                        if(!TextUtils.isEmpty(mAdvancedTextSearchKeyword) && item != null) {
                            String type = item.getFileType().toLowerCase(Locale.ROOT);

                            if (type.equals("album")) {
                                advancedTextSearchType = AdvancedTextSearchType.ALBUM_DETAIL;
                                albumID = item.getLinkID();
                            } else if (type.equals("artist")) {
                                advancedTextSearchType = AdvancedTextSearchType.ARTIST_DETAIL_SONGS;
                                artistID = item.getLinkID();
                            }
                        }

                        OperationTaskParam param = new OperationTaskParam.Builder()
                                .setListTypeMode(getListTypeMode())
                                .setSortingType(detailSortSetting.type)
                                .setSortingDirection(detailSortSetting.direction)
                                .setLinkID(linkID)
                                .setAlbumID(albumID)
                                .setArtistID(artistID)
                                .setAdvancedTextSearchType(advancedTextSearchType)
                                .setQueryKeyword(mAdvancedTextSearchKeyword)
                                .build();
                        OperationAsyncTask task = new OperationAsyncTask(mTaskInitInfo, param, null);
                        // Each loop pass replaces mOperationTask with the query now in progress.
                        mOperationTask = task;
                        task.execute(ActionCode.GET_DETAIL_LIST);
                        // get blocks this worker until the task finishes. An interrupted,
                        // cancelled or failed task throws, which ends the whole loop and skips
                        // doAction.
                        OperationTaskResult result = task.get();

                        final QCL_AudioListInfo detailListInfo = result.getAudioListInfo();
                        if (detailListInfo != null) {
                            listToNowPlaying.addAll(CommonResource.getFileListToNowPlaying(detailListInfo.getAudioEntryList(), 0));
                        }
                    }

                    // doAction is skipped when nothing was collected, or when the activity is null
                    // or finishing.
                    if (!listToNowPlaying.isEmpty() && mActivity != null && !mActivity.isFinishing()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doAction(actionID, listToNowPlaying);
                            }
                        });
                    }

                } catch ( InterruptedException | ExecutionException | CancellationException e) {
                    // Task interrupted or cancelled: nothing to do.
                } finally {
                    QBU_DialogMgr.getInstance().closeDialog();
                }
            }
        };

        taskThread.start();
    }

    /**
     * Builds the same parameters as the multi-select path for one entry, but runs the task
     * asynchronously. The progress dialog is shown in onPreparing and closed on either completion
     * or cancellation.
     */
    private void doGetSpecificDetailOperation(QCL_AudioEntry item, final int actionID)
    {
        SortSetting detailSortSetting = getDetailSortSetting();
        String linkID = "";
        String albumID = "";
        String artistID = "";
        AdvancedTextSearchType advancedTextSearchType = AdvancedTextSearchType.ALBUM_DETAIL;

        if (item != null) {
            linkID = item.getLinkID();
        }

        if(!TextUtils.isEmpty(mAdvancedTextSearchKeyword) && item != null) {
            String type = item.getFileType().toLowerCase(Locale.ROOT);

            if (type.equals("album")) {
                advancedTextSearchType = AdvancedTextSearchType.ALBUM_DETAIL;
                albumID = item.getLinkID();
            } else if (type.equals("artist")) {
                advancedTextSearchType = AdvancedTextSearchType.ARTIST_DETAIL_SONGS;
                artistID = item.getLinkID();
            }
        }

        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(getListTypeMode())
                .setSortingType(detailSortSetting.type)
                .setSortingDirection(detailSortSetting.direction)
                .setLinkID(linkID)
                .setAlbumID(albumID)
                .setArtistID(artistID)
                .setAdvancedTextSearchType(advancedTextSearchType)
                .setQueryKeyword(mAdvancedTextSearchKeyword)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, new OperationTaskCallback()
        {
            @Override
            public void onPreparing()
            {
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            }

            @Override
            public void onCompleted(OperationTaskResult result)
            {
                QBU_DialogMgr.getInstance().closeDialog();

                QCL_AudioListInfo detailListInfo = result.getAudioListInfo();

                // A null list info means no action, and the dialog has already been closed above.
                if (detailListInfo != null) {
                    ArrayList<QCL_AudioEntry> listToNowPlaying = CommonResource.getFileListToNowPlaying(detailListInfo.getAudioEntryList(),0);
                    doAction(actionID, listToNowPlaying);
                }
            }

            @Override
            public void onCancelled()
            {
                QBU_DialogMgr.getInstance().closeDialog();
            }
        });
        mOperationTask.execute(ActionCode.GET_DETAIL_LIST);
    }

    /**
     * Each case pairs a multi-select menu item ID with the numeric detail-button ID, so both paths
     * share one dispatch. An unknown ID does nothing.
     */
    protected void doAction(int actionID, ArrayList<QCL_AudioEntry> items) {
        switch (actionID) {
            case R.id.action_playing_now:
            case 0:
                // For specific detail.
                if (mPlayerManager != null) {
                    // Playback starts at index 0 of the list, and then the mini player is made
                    // visible.
                    mPlayerManager.playbackFileList(mActivity, items, 0, null, true);
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                }
                break;

            case R.id.action_create_share:
            case 17: {
                mPlayerManager.addToShareLink(mActivity, items, null);
            }
            break;

            case R.id.action_download:
            case 3: {
                doDownload(items);
            }
            break;

            case R.id.action_add_to_now_playing_list:
            case 1: {
                if (mPlayerManager != null) {
                    mPlayerManager.addToNowPlayingList(mActivity, items,null, true);
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
                }
            }
            break;

            case R.id.action_add_to_playlist:
            case 4: {
                if (mPlayerManager != null) {
                    mPlayerManager.addToPlaylist(mActivity, items, null, true);
                }
            }
            break;

            default:
                break;
        }
    }
}
