/*
 * Shows the user's playlists or smart playlists and runs actions on them: play, add to now
 * playing, download, share, edit and delete. A detail panel or the multi-select menu picks an
 * action; play, queue, download and share first fetch the playlist's tracks with a
 * GET_PLAYLIST_DETAIL task, then hand them to doAction or doDownload. Edit and delete first check
 * that the current user may change the playlist, and a finished delete posts a message to
 * mHandler, which refreshes the list on the main thread. When the download folder lacks
 * permission, the playlist and its tracks are kept in two fields until onActivityResult can resume
 * the download.
 */
package com.zendavel.qmusic.playlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Extends the shared list/grid page. The page case set through init decides the title, which
 * create item the menu keeps, and which edit screen opens.
 */
public class PlaylistFragment extends CommonListGridFragment {

    /**
     * The playlist whose download waits for folder permission. doDownload sets it and the
     * request-code 102 branch of onActivityResult reads it back.
     */
    private QCL_AudioEntry mDownloadSpecificFileItem;
    /**
     * Track list fetched for mDownloadSpecificFileItem, kept with it so a granted folder
     * permission can resume the download without fetching again.
     */
    private QCL_AudioListInfo mDownloadAudioListInfo;

    /**
     * Field initializers run before this body, so mActionModeCallback is already set here. The
     * page lists playlists unless setFragmentCase makes it the smart playlist page.
     */
    public PlaylistFragment() {
        init(CommonDefineValue.FragmentCase.PLAYLIST);
        setFragmentActionModeCallback(mActionModeCallback);
    }
    /**
     * Multi-select callback given to the base class in the constructor. It adds the playlist menu
     * and handles the share item itself.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.playlist_multi_select_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemID = item.getItemId();

            // Only the share item is handled here, and other menu items go to the base callback.
            // The id is passed on unchanged, so doAction must accept R.id.action_create_share as
            // well as the detail page's 17.
            if(itemID == R.id.action_create_share)
            {
                ArrayList<QCL_AudioEntry> checkedItemList = getCheckedItemList();
                // An empty selection fetches nothing, but the click still counts as handled and
                // the action mode stays open.
                if(!checkedItemList.isEmpty()) {
                    doGetMultiSpecificDetailOperation(checkedItemList, itemID);
                }
                return true;
            }else{
                return super.onActionItemClicked(mode, item);
            }
        }
    };

    @Override
    protected boolean init(ViewGroup containerView) {
        super.init(containerView);
        // Playlists have no folder path, so the shared layout's path bar is hidden after the base
        // class inflates it.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST){
            return getActivity().getString(R.string.smart_playlist);
        }else{
            return getActivity().getString(R.string.playlist);
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlist_menu, menu);
        // Keeps only the create item for this page's case. If the case were neither, both items
        // would stay.
        if (mFragmentPageCase== CommonDefineValue.FragmentCase.PLAYLIST)
            menu.removeItem(R.id.action_create_smart_playlist);
else if (mFragmentPageCase== CommonDefineValue.FragmentCase.SMART_PLAYLIST)
            menu.removeItem(R.id.action_create_playlist);

        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_create_playlist) {
            createPlaylist();
            return true;
        } else if (id == R.id.action_create_smart_playlist) {
            createSmartPlaylist();
            return true;
        }

        return super.doOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the refresh flag is set for this page case, the refresh listener runs on every
        // resume, so edits made on other screens appear when the user returns.
        boolean isRefresh = CommonResource.getPageRefreshFlag(mFragmentPageCase, true);
        if(isRefresh)
            enterRefreshEvent.onClick(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            // result of the download folder permission request
            case 102:

                // The listener receives the granted download path. Only a non-empty path resumes
                // the download saved by doDownload; otherwise the saved item stays and nothing
                // runs.
                CommonResource.downloadFolderPermissionActivityResult(this.getContext(), mActivity, new DownloadFolderPermissionListener(){

                    @Override
                    public void afterGetDownloadPermission(String downloadPath) {
                        if(downloadPath != null && !downloadPath.isEmpty())
                          doDownload(mDownloadSpecificFileItem,mDownloadAudioListInfo);

                    }
                }, requestCode, resultCode, data);
                break;
        }
    }

    private View.OnClickListener onPlaylistFileInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each detail button must carry an Integer tag equal to its case number, because the
            // cast unboxes it directly.
            int buttonCase= (Integer)v.getTag();
            switch(buttonCase)
            {
                case 0:  // play
                case 1:  // add to now playing
                case 3:  // add to download
                case 17: // create share link
                    // These four cases need the playlist's tracks first, so they go through a
                    // detail fetch that later routes to doAction or doDownload.
                    doGetPlaylistSpecificDetailOperation(mDetailSelectedFileItem, buttonCase);
                    break;
                case 8:  // delete
                    showDeleteFileDialog(mDetailSelectedFileItem);
                    break;
                case 2:  // edit playlist
                    startEditPlayListActivity(mDetailSelectedFileItem);
                    break;
            }
        }
    };

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileItem)
    {
        // Adds five buttons whose ids match the click listener's cases, then hands the panel to
        // the host through mFragmentCallback.
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, fileItem, onPlaylistFileInfoClickListener);

        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(2);
        detailFragment.addButton(3);
        detailFragment.addButton(8);
        mFragmentCallback.onDetailClicked(detailFragment);
    }

    /**
     * The Handler binds to the looper of the thread that creates the fragment. Messages handled
     * off the main thread are dropped, so a refresh only runs where views can be touched. Message
     * 1 comes from a finished delete.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() != Looper.getMainLooper())
                return true;

            switch(msg.what){
                case 1:
                    enterRefreshEvent.onClick(null);
                    break;
            }

            return true;
        }
    });

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Re-runs init with the new case. The title, menu and edit screen all read mFragmentPageCase,
     * so this switches the page between plain and smart playlists.
     */
    public void setFragmentCase(CommonDefineValue.FragmentCase caseInfo) {
        init(caseInfo);
    }

    private void startEditPlayListActivity(QCL_AudioEntry playlistEntry){

        try {
            String UserID = CommonResource.getUserID();
            String UserName = CommonResource.getUserName();
            String owner = playlistEntry.getOwner();
            Boolean validOwner = true;
            // Access is limited only when the playlist has an owner, that owner differs from the
            // user ID (ignoring case), and the user name is not exactly "admin". Example: owner
            // "bob", user ID "alice", name "alice" is limited, but ID "BOB" or name "admin" is
            // not.
            if (owner != null && !owner.equals("") && !owner.equalsIgnoreCase(UserID) && (UserName == null || !UserName.equals("admin")))
            {
                // another user's playlist is editable only when editbyo is "0"
                String editbyo = playlistEntry.getEditbyo();
                if(editbyo == null || !editbyo.equals("0"))
                {
                    validOwner = false;
                }
            }
            // A refused edit shows a warning and returns before any screen changes.
            if(!validOwner)
            {
                //show no permission
                String warningTitle = mActivity.getResources().getString(R.string.warning);
                String message = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                QBU_DialogManagerV2.showAlertDialog3(
                        mActivity,
                        warningTitle,
                        message,
                        android.R.drawable.ic_dialog_alert,
                        true, null, null, null, true,
                        false);
                return;
            }

            PlaylistSettingFragment nextFragment;
            // The edit screen must match the playlist kind shown, because smart playlists are
            // edited through their own fragment.
            if(mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST){
                nextFragment= new EditSmartPlaylistFragment();
            }else{
                nextFragment= new EditPlaylistFragment();
            }

            nextFragment.setInfo(playlistEntry);

            // Navigation happens only inside a QBU_Toolbar activity. In any other host the edit
            // screen is built but never shown.
            if (mActivity instanceof QBU_Toolbar) {
                ((QBU_Toolbar) mActivity).replaceFragmentToMainContainer(nextFragment, true);
            }
        } catch (Exception e) {
            // Any failure while checking or navigating is logged and dropped, so the user stays on
            // this page.
            DebugLog.log(e);
        }
    }


    private void doDeletePlaylist(QCL_AudioEntry playlistEntry){
        try {
            String UserID = CommonResource.getUserID();
            String UserName = CommonResource.getUserName();
            String owner = playlistEntry.getOwner();
            Boolean validOwner = true;
            // Unlike editing, deleting has no editbyo exception: another user's playlist can be
            // deleted only by "admin" or by its owner.
            if (owner != null && !owner.equals("") && !owner.equalsIgnoreCase(UserID) && (UserName == null || !UserName.equals("admin")))
            {
                validOwner = false;
            }
            if(!validOwner)
            {
                //show no permission
                String warningTitle = mActivity.getResources().getString(R.string.warning);
                String message = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                QBU_DialogManagerV2.showAlertDialog3(
                        mActivity,
                        warningTitle,
                        message,
                        android.R.drawable.ic_dialog_alert,
                        true, null, null, null, true,
                        false);
                return;
            }

            // The delete task takes a list, so the single playlist is wrapped in a one-element
            // list.
            ArrayList<QCL_AudioEntry> deleteData = new ArrayList<>();
            deleteData.add(playlistEntry);

            OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
            int listMode = 0;
            // The version check's result chooses the list mode. Only a result of exactly 1 uses
            // mode 10, and any other value falls back to 8 or 9 based on the playlist's public
            // value.
            int apiVersion = CommonResource.checkAPPVersionSupport(mActivity, 0);
            if(apiVersion != 1)
            {
                // older server: playlist (8) or shared playlist (9)
                listMode = 8;
                String PublicValue = playlistEntry.getPublicValue();
                if(PublicValue.equals("1"))
                {
                    listMode = 9;
                }
            }else
            {
                // playlist and smart playlist
                listMode = 10;
            }

            OperationTaskParam param = new OperationTaskParam.Builder()
                    .setListTypeMode(listMode)
                    .setFileItemList(deleteData)
                    .build();

            OperationTaskCallback operationCallback = new OperationTaskCallback() {
                @Override
                public void onPreparing() {
                    QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                }

                @Override
                public void onCompleted(OperationTaskResult result) {
                    QBU_DialogMgr.getInstance().closeDialog();
                    // Closes the progress dialog, then posts message 1 so mHandler reloads the
                    // list without the deleted playlist. A cancelled task skips the refresh.
                    mHandler.sendEmptyMessage(1);
                }

                @Override
                public void onCancelled() {
                    QBU_DialogMgr.getInstance().closeDialog();
                }
            };

            // The task is stored in the shared mOperationTask field, replacing any task stored
            // there before.
            mOperationTask = new OperationAsyncTask(
                    mTaskInitInfo,
                    param,
                    operationCallback
            );

            mOperationTask.execute(actionCode);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    private void doGetPlaylistSpecificDetailOperation(final QCL_AudioEntry fileItem, final int itemID) {
        // With no item, the empty link ID is still sent, and the task's result decides what
        // happens next.
        String linkID = "";
        if(fileItem != null)
        {
            linkID = fileItem.getLinkID();
        }

        OperationTaskParam.Builder paramBuilder = new OperationTaskParam.Builder()
                .setListTypeMode(10)
                .setLinkID(linkID);

        // no sorting needed when adding to download
        if(itemID != 3) {
            // Play, queue and share follow the sort chosen for the playlist detail page, so
            // playback order matches that page. Downloads are left unsorted.
            SortSetting sortInfo = getSortSettingByPage(CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL);
            paramBuilder.setSortingType(sortInfo.type)
                    .setSortingDirection(sortInfo.direction);
        }

        OperationTaskParam param = paramBuilder.build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, new OperationTaskCallback() {
            @Override
            public void onPreparing() {
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            }

            @Override
            public void onCompleted(OperationTaskResult result) {
                QBU_DialogMgr.getInstance().closeDialog();
                QCL_AudioListInfo audioListInfo = result.getAudioListInfo();
                // If no list comes back or there is no player manager, the dialog still closes and
                // nothing else happens.
                if (audioListInfo != null && mPlayerManager != null) {
                    ArrayList<QCL_AudioEntry> array = CommonResource.getFileListToNowPlaying(audioListInfo.getAudioEntryList(), 0);

                    // Download uses the raw entry list from audioListInfo rather than the array
                    // converted for now playing.
                    if (itemID == 3) {
                        doDownload(fileItem, audioListInfo);
                    } else {
                        doAction(itemID, array);
                    }
                }
            }

            @Override
            public void onCancelled() {
                QBU_DialogMgr.getInstance().closeDialog();
            }
        });
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL);
    }

    private void doGetMultiSpecificDetailOperation(final ArrayList<QCL_AudioEntry> items, final int actionID) {
        // Runs on a background thread because task.get() blocks until each fetch ends. Playlists
        // are fetched one after another and their tracks joined in selection order.
        Thread thread = new Thread() {
            public void run() {
                super.run();
                try {
                    QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                    final ArrayList<QCL_AudioEntry> specificFileItems = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        String linkID = items.get(i).getLinkID();

                        OperationTaskParam param = new OperationTaskParam.Builder()
                                .setListTypeMode(10)
                                .setLinkID(linkID)
                                .build();

                        // No callback is passed, so the loop's single progress dialog covers all
                        // fetches rather than one per task.
                        OperationAsyncTask task = new OperationAsyncTask(mTaskInitInfo, param, null);
                        // mOperationTask ends up pointing at the latest fetch, replacing any task
                        // stored there before.
                        mOperationTask = task;
                        task.execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL);
                        OperationTaskResult operationResult = task.get();
                        QCL_AudioListInfo audioListInfo = operationResult.getAudioListInfo();
                        if (audioListInfo != null) {
                            specificFileItems.addAll(CommonResource.getFileListToNowPlaying(audioListInfo.getAudioEntryList(),0));
                        }
                    }

                    // Acts only when at least one track was gathered and the activity is still
                    // alive. doAction runs on the UI thread because it drives the player and ends
                    // the action mode.
                    if(!specificFileItems.isEmpty() &&  mActivity != null && !mActivity.isFinishing()){
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                doAction(actionID,specificFileItems);
                            }
                        });
                    }
                }catch (InterruptedException | ExecutionException | CancellationException ex){
                    // detail request did not finish; nothing to act on
                } finally {
                    // Runs whether the batch finished or failed, so the progress dialog is always
                    // closed.
                    QBU_DialogMgr.getInstance().closeDialog();
                }
            }
        };
        thread.start();
    }

    /**
     * The same method serves the detail panel (cases 0, 1, 17) and the multi-select menu (the
     * share menu id). Any other value does nothing but still ends the action mode.
     */
    private void doAction(int buttonCase, ArrayList<QCL_AudioEntry> audioEntryList) {
        if (buttonCase == 0) {
            // play
            mPlayerManager.playbackFileList(mActivity, audioEntryList, 0, null, true);
            // The mini player is shown only when there is at least one track, so an empty playlist
            // starts nothing visible.
            if(audioEntryList != null && audioEntryList.size() > 0)
                mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        } else if (buttonCase == 1) {
            // add to now playing
            mPlayerManager.addToNowPlayingList(mActivity, audioEntryList, null, true);
            if(audioEntryList != null && audioEntryList.size() > 0)
                mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        } else if(buttonCase == 17 || buttonCase == R.id.action_create_share) {
            // create share link, from the detail page or the multi-select menu
            mPlayerManager.addToShareLink(mActivity, audioEntryList, null);
        }

        // Ends multi-select after every action so the checked items are cleared.
        if(mActionMode != null)
            mActionMode.finish();
    }

    private void doDownload(final QCL_AudioEntry fileItem, final QCL_AudioListInfo audioListInfo) {
        // Without download-folder permission, the playlist and its tracks are saved so the
        // request-code 102 result can call this method again.
        if(!CommonResource.hasDownloadFolderPermission(this, mActivity)){
            mDownloadSpecificFileItem = fileItem;
            mDownloadAudioListInfo = audioListInfo;
        }else{
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean hasPermission) {
                    if(hasPermission) {
                        // The playlist title names the local playlist. cvtEmptyString turns an
                        // empty title into a shown string, so this name is the duplicate key.
                        String playlistTitle = "";
                        if (mPlayerManager != null) {
                            playlistTitle = StringUtil.cvtEmptyString(mActivity, fileItem.getTitle());
                            DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mActivity);
                            String downloadStoragePath = FileListManagerUtil.getDownloadPath(mActivity);
                            FileListManagerUtil.ensureDownloadFolderExist(mActivity);
                            // A local playlist with the same title in the current download path
                            // triggers the duplicate dialog instead of a new record.
                            boolean hasPlaylistTitle = downloadedAudioDatabaseManager.hasPlaylistItem(downloadStoragePath, playlistTitle);
                            if (hasPlaylistTitle) {
                                showDuplicateLocalPlaylistDialog(audioListInfo.getAudioEntryList(), playlistTitle);
                            } else {
                                // Creates the local playlist record first, then queues the tracks
                                // under the same title so the downloads are filed into it.
                                downloadedAudioDatabaseManager.createPlaylistItems(downloadStoragePath, playlistTitle, -1);
                                mPlayerManager.addToDownload(mActivity, audioListInfo.getAudioEntryList(), null, true, true, playlistTitle);
                            }
                        }
                    }
                }
            });
        }
    }

    private void createPlaylist() {
        try {
            Bundle arguments = new Bundle();
            // Tells the new-playlist screen it was opened from the playlist page.
            arguments.putSerializable("last_page", CommonDefineValue.FragmentCase.PLAYLIST);
            NewPlaylistFragment nextFragment = new NewPlaylistFragment();
            // Passes the current list to the new-playlist screen, with null as the second
            // argument.
            nextFragment.setInfo(mFileList, null);
            nextFragment.setArguments(arguments);
            if (mActivity instanceof QBU_Toolbar) {
                ((QBU_Toolbar) mActivity).replaceFragmentToMainContainer(nextFragment, true);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void createSmartPlaylist() {
        try {
            // Smart playlists are built from rules, so no list or arguments are passed.
            NewSmartPlaylistFragment nextFragment = new NewSmartPlaylistFragment();
            if (mActivity instanceof QBU_Toolbar) {
                ((QBU_Toolbar) mActivity).replaceFragmentToMainContainer(nextFragment, true);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    private void showDeleteFileDialog(final QCL_AudioEntry fileItem) {

        // A null item shows no dialog, because the name below would otherwise be read from null.
        if(fileItem == null)
            return;

        Object[] object = new Object[1];
        // The playlist name becomes the single format argument of the really_delete message.
        object[0] = StringUtil.cvtEmptyString(mActivity,fileItem.getName());
        String confirmTitle = mActivity.getString(R.string.delete);
        String confirmMsg = mActivity.getString(R.string.really_delete, object);
        QBU_DialogManagerV2.showAlertDialog3(
                mActivity,
                confirmTitle,
                confirmMsg,
                android.R.drawable.ic_dialog_alert,
                true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming closes the dialog first. doDeletePlaylist then checks
                        // ownership again and may show a permission warning instead of deleting.
                        QBU_DialogMgr.getInstance().closeDialog();

                        doDeletePlaylist(fileItem);

                    }
                }, null, null, true,
                true);
    }
}
