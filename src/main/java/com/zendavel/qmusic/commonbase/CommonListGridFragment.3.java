package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.DownloadTask;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class CommonListGridFragment extends QBU_BaseFragment {
    private boolean mGetMoreEncounterError = false;
    private boolean mInit = false;
    protected boolean mGetMoreData = false;
    protected QCL_Server mServer = null;
    protected AudioPlayerManager mPlayerManager = null;
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    protected OperationTaskCallback mFragmentOperationTaskCallback = null;
    protected ActionMode mActionMode = null;
    protected int mCurrentPage = 1;

    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();

    protected Activity mActivity = null;
    protected View mRootView = null;

    protected int mDetailSelectedFileItemPosition = 0;
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;

    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected int mFileCount = 0;
    private int mAdvTextSearchSongCount = 0;
    private int mAdvTextSearchAlbumCount = 0;
    private int mAdvTextSearchArtistCount = 0;

    private Map<String, Integer> mAdvTextSearchResultUiMap = new HashMap<>();

    protected String mAdvancedTextSearchKeyword = "";

    protected boolean mAfterDragDrop = false;

    public class SortSetting{
        public QtsMusicStationDefineValue.MusicSortingType type  = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        public QtsMusicStationDefineValue.SortingDirection direction = QtsMusicStationDefineValue.SortingDirection.ASC;
    }

    protected OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() {
            // No blocking progress dialog while loading more or right after a drag and drop. The
            // drag flag is cleared on every call, so it skips only one dialog.
            if (!mGetMoreData && !mAfterDragDrop) {
                QBU_DialogMgr.getInstance().closeDialog();
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            }
            mAfterDragDrop = false;

            if(mFragmentOperationTaskCallback!=null){
                mFragmentOperationTaskCallback.onPreparing();
            }

        }

        @Override
        public void onCompleted(OperationTaskResult taskResult) {
            // If the fragment is detached, only the dialog is closed; no list update runs and the
            // page callback is not told.
            if(!CommonListGridFragment.this.isAdded()) {
                QBU_DialogMgr.getInstance().closeDialog();
                return;
            }

            // These actions change data rather than fetch it, so their results never rebuild the
            // list; the ones in the switch below send handler messages instead.
            boolean needReloadList = !(taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.FILE_OPERATION ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.REMOVE_MY_FAVORITE_RADIO);
            if (taskResult.getActionResult() == 0) {
                if (needReloadList) {
                    QCL_AudioListInfo listInfo = taskResult.getAudioListInfo();
                    if (listInfo == null) {
                    } else {
                        int resposeCurPage = listInfo.getCurPage();

                        // True only while loading more and when the server answered with the page
                        // the fragment asked for.
                        boolean isGetDataPage = mGetMoreData && (mCurrentPage == resposeCurPage);
                        boolean isAppend = true;
                        // Only the now-playing result is passed with append off; every other
                        // action appends.
                        switch(taskResult.getActionCode()) {
                            case GET_NOW_PLAYING_LIST:
                                isAppend  = false;
                                break;
                            default:
                                isAppend = true;
                                break;
                        }

                        // A response without a valid page number or page size is treated as no
                        // data. When a later page was requested, the counter steps back (e.g. 3 to
                        // 2) so the next load asks for the same page again, and the current list
                        // and count are redrawn as they were.
                        if (resposeCurPage <= 0 || listInfo.getPageSize() <= 0) {
                            if (mCurrentPage > 1) {
                                mCurrentPage--;
                                if(mGetMoreData) {
                                    mGetMoreEncounterError = true;
                                }
                                setFileList(mFileList, mFileCount, false);
                            } else {
                                // Only this first-page branch copies the advanced text search
                                // counts from the result.
                                if (listInfo.getTotalCounts() > 0) {
                                    mAdvTextSearchSongCount = listInfo.getAdvTxtKeySearchSongsTotalCounts();
                                    mAdvTextSearchAlbumCount = listInfo.getAdvTxtKeySearchAlbumTotalCounts();
                                    mAdvTextSearchArtistCount = listInfo.getAdvTxtKeySearchArtistTotalCounts();
                                    setFileList(listInfo.getAudioEntryList(), listInfo.getTotalCounts(), false);
                                } else {
                                    setFileList(null, 0, false);
                                    initPathViewComponents();
                                }
                            }
                        } else {
                            // On the folder page, a path holding only the root entry seeded in
                            // onCreate means the top level, so the home and Qsync entries are
                            // adjusted there and nowhere else.
                            if(taskResult.getActionCode()==OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST && (mFragmentPageCase==CommonDefineValue.FragmentCase.FOLDER && mLinkedCurrentFolderPath.size()==1)){
                                //Add home and QsyncFolder
                                ArrayList<QCL_AudioEntry> defaultFolderList = addDefaultFolders(listInfo.getAudioEntryList());
                                // The server total is shifted by how much the list changed, e.g.
                                // 50 total, 20 entries on the page, "home" removed and Qsync
                                // appended gives 20 entries and stays 50. The subtraction uses the
                                // original list, since addDefaultFolders works on a copy.
                                int totoalCount = (listInfo.getTotalCounts()+defaultFolderList.size()-listInfo.getAudioEntryList().size());
                                setFileList(defaultFolderList, totoalCount, isGetDataPage,isAppend);
                            }else {
                                // An empty page or a zero total is handled like the invalid-page
                                // case above.
                                if (listInfo.getAudioEntryList().size() > 0 && listInfo.getTotalCounts() > 0) {
                                    setFileList(listInfo.getAudioEntryList(), listInfo.getTotalCounts(), isGetDataPage, isAppend);
                                } else {
                                    if (mCurrentPage > 1) {
                                        mCurrentPage--;
                                        if (mGetMoreData) {
                                            mGetMoreEncounterError = true;
                                        }
                                        setFileList(mFileList, mFileCount, false);
                                    } else {
                                        setFileList(null, 0, false);
                                    }
                                }
                            }
                            initPathViewComponents();
                        }
                    }
                }

                QBU_DialogMgr.getInstance().closeDialog();

                switch (taskResult.getActionCode()) {
                    case GET_PLAYLIST_DETAIL:
                    case GET_DETAIL_LIST:
                    case ADVANCED_TEXT_SEARCH_MORE_FILE_LIST:
                        refreshSpecificDetailUI();
                        break;
                    case DELETE_PLAYLIST:
                    case REMOVE_PLAYLIST_SONGS:
                    case REMOVE_MY_FAVORITE_RADIO:
                        mHandler.sendEmptyMessage(1);
                        break;
                    case FILE_OPERATION:
                        mHandler.sendEmptyMessage(2);
                        break;
                }

            } else {
                // On failure the list is cleared and the page is flagged, so the next onStart runs
                // a full refresh.
                if (needReloadList) {
                    setFileList(null, 0, false);
                    CommonResource.setPageRefreshFlag(mFragmentPageCase, true);
                }

                QBU_DialogMgr.getInstance().closeDialog();

            }
            if(mFragmentOperationTaskCallback!=null){
                mFragmentOperationTaskCallback.onCompleted(taskResult);
            }
        }

        @Override
        public void onCancelled() {
            QBU_DialogMgr.getInstance().closeDialog();
            if(mFragmentOperationTaskCallback!=null){
                mFragmentOperationTaskCallback.onCancelled();
            }
        }

        // Returns a new list, but its entries are the same objects as in sourceList, so renaming
        // here also renames them in the server result. With no server, sourceList is returned
        // unchanged.
        private ArrayList<QCL_AudioEntry> addDefaultFolders(ArrayList<QCL_AudioEntry> sourceList){
            if(mServer==null) return sourceList;
            ArrayList<QCL_AudioEntry> defaultFolderList = new ArrayList<>(sourceList);

            boolean hasHome = false;
            boolean hasQsync = false;
            for (Iterator<QCL_AudioEntry> iterator = defaultFolderList.iterator(); iterator.hasNext(); ) {
                QCL_AudioEntry defaultItem = iterator.next();
                // Matching is on the raw server names; an entry already renamed to the localized
                // string will not match again.
                if(defaultItem.getName().equals("home")){
                    if(mServer.isUserHome()) {
                        defaultItem.setName(mActivity.getString(R.string.private_collection));
                        defaultItem.setFileName(mActivity.getString(R.string.private_collection));
                        hasHome = true;
                    }else{
                        iterator.remove();
                    }

                }else if(defaultItem.getName().equals("Qsync")){
                    if(mServer.isQsyncFolderEnable()) {
                        defaultItem.setName(mActivity.getString(R.string.qsync));
                        defaultItem.setFileName(mActivity.getString(R.string.qsync));
                        hasQsync = true;
                    }else{
                        iterator.remove();
                    }

                }
            }
            // Folders the server left out but the account allows are appended at the end with
            // fixed link IDs.
            if(!hasHome && mServer.isUserHome()) {
                QCL_AudioEntry home = new QCL_AudioEntry();
                home.setName(mActivity.getString(R.string.private_collection));
                home.setType("folder");
                home.setLinkID("link_private_collection");
                defaultFolderList.add(home);
            }

            if(!hasQsync && mServer.isQsyncFolderEnable()) {
                QCL_AudioEntry qsync = new QCL_AudioEntry();
                qsync.setName(mActivity.getString(R.string.qsync));
                qsync.setType("folder");
                qsync.setLinkID("link_qsync");
                defaultFolderList.add(qsync);
            }

            return defaultFolderList;
        }
    };

    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A manual refresh clears the load-more error flag before reloading.
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);
        }
    };

    protected View.OnClickListener onDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be an Integer; a missing tag fails on unboxing.
            int itemId = (Integer)v.getTag();

            // The permission result is used only by the remove-from-playlist action.
            boolean isGranted = true;
            //Only playlist detail pages restrict item operations
            if(mFragmentPageCase!=CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL && mFragmentPageCase!=CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL){

            }else{
                isGranted = getPlaylistDetailItemOperationPermission();
            }

            ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
            // Every single-item action acts on the one selected item wrapped in a list.
            fileList.add(mDetailSelectedFileItem);

            // The view tag holds the id of the detail action button
            switch (itemId) {
                case 0:
                    // On the now-playing page, playback starts from the existing queue instead of
                    // building a new one.
                    if(mFragmentPageCase==CommonDefineValue.FragmentCase.NOW_PLAYING){
                        mPlayerManager.playbackFileFromNowPlayingList(mDetailSelectedFileItem,null);
                        break;
                    }
                    ArrayList<QCL_AudioEntry> displayFileList = null;
                    // The home songs page builds a limited queue; other pages build it from the
                    // whole list starting at the selected position.
                    if(mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_SONGS){
                        displayFileList = CommonResource.getLimitFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);
                    }else {
                        displayFileList = CommonResource.getFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);
                    }
                    doPlayingNow(displayFileList, 0);
                    break;
                case 3:
                    doDownload(fileList);
                    break;
                case 17:
                    doCreateShareLink(fileList);
                    break;
                case 1:
                    doAddToNowPlayingList(fileList);
                    break;
                case 4:
                    doSaveToPlaylist(fileList);
                    break;
                case 13:
                    if(isGranted) {
                        doRemovePlaylistSongsOperation(fileList);
                    }else{
                        String alertTitle = mActivity.getResources().getString(R.string.warning);
                        String alertMsg = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                        QBU_DialogManagerV2.showAlertDialog3(mActivity, alertTitle, alertMsg, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
                    }
                    break;
                case 10:
                    doMoveToPublicAreaOperation(fileList);
                    break;
                case 11:
                    doMoveToPrivateCollectionOperation(fileList);
                    break;
                case 8:
                    showDeleteFileDialog(mDetailSelectedFileItem);
                    break;
                case 9:
                    doDeleteOperation(fileList);
                    break;
                case 12:
                    doRecoveryFileOperation(fileList);
                    break;

            }
        }
    };

    protected DialogInterface.OnKeyListener mOnLoadingDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The back key is consumed so that it goes through processBackPressed instead of just
            // closing the loading dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                processBackPressed();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The server comes from the intent extra "server" first, then from the drawer activity,
        // and otherwise stays null. The task info and the player manager are built with whatever
        // was found.
        if (mActivity.getIntent().hasExtra("server")) {
            mServer = mActivity.getIntent().getParcelableExtra("server");
        } else {
            if (mActivity instanceof MainNavigationDrawerActivity) {
                mServer = ((MainNavigationDrawerActivity) mActivity).getServer();
            }
        }
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);

        // Seeds the root path entry once; the check at the folder page depends on size 1 meaning
        // root.
        if(mLinkedCurrentFolderPath.size()==0){
            mLinkedCurrentFolderPath.add("");
        }

        // Sort settings come from the page case, so mFragmentPageCase must already be set when
        // onCreate runs; otherwise the NONE settings are used.
        SortSetting setting = getSortSettingByPage(mFragmentPageCase);
        mSortDirection =  setting.direction;
        mSortType =  setting.type;
        DebugLog.log("onCreate mSortType: " + mSortType);
        DebugLog.log("onCreate mSortDirection: " + mSortDirection);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHolderHighlight();

        refreshSpecificDetailUI();
    }

    private void updateHolderHighlight(){
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS
                || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM
                || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
            FileExtraDataHolder.setHighlight(mAdvancedTextSearchKeyword);
            GridFileExtraDataHolder.setHighlight(mAdvancedTextSearchKeyword);
        } else {
            FileExtraDataHolder.setHighlight("");
            GridFileExtraDataHolder.setHighlight("");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // A page flagged after a failed load reloads here as if the user had tapped refresh.
        if (CommonResource.getPageRefreshFlag(mFragmentPageCase, true)) {
            enterRefreshEvent.onClick(null);
        }
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        if(rootView==null)
            return false;
        mRootView = rootView;
        View pathView = mRootView.findViewById(R.id.view_Path);
        if (pathView != null) {
            pathView.setVisibility(View.GONE);
        }

        // When the fragment was set up before, the new view is filled from the cached list and
        // count without a new request.
        if(!mInit){
            init();
        }else{
            initUI();
            setFileList(mFileList, mFileCount, false);
            initListener();
        }

        initSelectedMap(false);
        // Registered on every init and removed in deinit, so each init needs a matching deinit.
        initDownloadStatusCallback();

        return true;
    }

    @Override
    protected void deinit() {
        // A task still running is cancelled so its callback does not reach a torn-down view.
        if (mOperationTask != null) {
            mOperationTask.cancel(true);
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
        DownloadStatusManager.getInstance().removeCallback(mDownloadStatusCallback);
    }

    @Override
    public String getActionBarTitleString() {
        return "FileList GridView";
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    protected DownloadStatusManager.Callback mDownloadStatusCallback = new DownloadStatusManager.Callback() {
        @Override
        public void onDownloadStatusUpdated(DownloadTask task, TaskResult result,QCL_AudioEntry file) {
            try {
                int indexSelectedList = -1;
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT){
                    // Search results are found through the link-ID-to-position map. An ID missing
                    // from it throws on unboxing, the catch below handles it, and no message is
                    // sent. The entry's transfer status is not copied on this path.
                    indexSelectedList = mAdvTextSearchResultUiMap.get(file.getLinkID());
                }else {
                    if (mFileList != null) {
                        for (int i = 0; i < mFileList.size(); i++) {
                            if (mFileList.get(i).getLinkID().equals(file.getLinkID())) {
                                indexSelectedList = i;
                                mFileList.get(i).setTransferStatus(file.getTransferStatus());
                                break;
                            }
                        }
                    }
                }

                // The handler gets what 3 with the list position in arg1.
                if(indexSelectedList!=-1){
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = indexSelectedList;
                    mHandler.sendMessage(msg);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

        }

        @Override
        public void onAllDownloadStatusUpdated() {
            // Nothing happens before a list is loaded. After that, every entry's status is reset
            // to 0 and what 4 is sent.
            if(mFileList!=null) {
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
                    HeaderFileDataHolder.updateDownloadPath(mActivity);
                }else{
                    FileExtraDataHolder.updateDownloadPath(mActivity);
                }
                for (QCL_AudioEntry folder : mFileList) {
                    folder.setTransferStatus(0);
                }
                mHandler.sendEmptyMessage(4);
            }

        }
    };
}
