package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.setting.SystemConfig;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Base fragment for the list and grid pages. It turns the current fragment case into one paged
 * OperationAsyncTask, and it handles sorting, download, favorite radio and playback actions.
 * mOperationTask always holds the task started most recently.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment {
    protected boolean mGetMoreData = false;
    protected AudioPlayerManager mPlayerManager = null;
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    protected int mCurrentPage = 1;
    /**
     * Items per request. The local-sort check in doSortingFileOperation also compares against this
     * value.
     */
    protected int mPageSize = 250;
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<FolderInfo>();
    protected Activity mActivity = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
    protected int mFileCount = 0;
    protected ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();
    /**
     * -1 means nothing is waiting. 0 is set while a play request waits for download folder
     * permission.
     */
    private int mAskDownloadPermissionAction = -1;
    private PermissionCallback mPlayPermissionCallback = null;
    protected String mAdvancedTextSearchKeyword = "";

    /**
     * This method will determine what type of operation task need to do,
     * based on current page fragment case, and create an android AsyncTask
     * to do relative operation, for example, get music list, and execute it.
     * Nothing is started while a previous task is still running.
     *
     * @param getMoreData: set true to get next page of list, set false to get first page of list
     */
    protected void doGetOperationTask(boolean getMoreData) {
        // A task that is PENDING or FINISHED does not block a new one, but a RUNNING one does.
        // When the request is skipped, mCurrentPage is left as it was, so a dropped get-more call
        // does not skip a page.
        if (mOperationTask == null || mOperationTask.getStatus()
                != AsyncTask.Status.RUNNING) {
            DebugLog.log("doGetOperationTask getMoreData = " + getMoreData);
            mGetMoreData = getMoreData;
            // The page number is changed before the request is built, so the task gets the page
            // being asked for. After page 1 is loaded, a get-more call sends page 2. A refresh
            // always goes back to 1.
            if (!getMoreData) {
                mCurrentPage = 1;
            } else {
                mCurrentPage++;
            }
            // Cases that only set listTypeMode fall through to the shared doGetMusicListOperation
            // call after the switch. Cases that start their own task must clear defaultRun, or a
            // second task would be started.
            int listTypeMode = 0;
            boolean defaultRun = true;
            QCL_AudioEntry audioEntry;
            switch (mFragmentPageCase) {
                case HOME_ARTIST:
                    listTypeMode = 1;
                    break;
                case HOME_ALBUM:
                    listTypeMode = 2;
                    break;
                case HOME_GENRE:
                    listTypeMode = 3;
                    break;
                case HOME_SONGS:
                    listTypeMode = 4;
                    break;
                case RECENTLY_ADDED:
                    listTypeMode = 6;
                    break;
                case MY_FAVORITE:
                    listTypeMode = 7;
                    break;
                case FOLDER:
                    defaultRun = false;
                    // An empty folder stack means the root, which is listed with mode 5. Inside a
                    // folder, the link id of mSpecificDetailFileItem picks the request.
                    // "link_qsync" gives mode 16 and "link_private_collection" gives mode 17.
                    // Anything else gets a detail list of that item with mode 5.
                    if (mLinkedCurrentFolderInfoList.size() == 0)
                        doGetMusicListOperation(5, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    else {
                        audioEntry = mSpecificDetailFileItem;
                        if (audioEntry != null && audioEntry.getLinkID().equals("link_qsync")) {
                            doGetMusicListOperation(16, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        } else {
                            if (mSpecificDetailFileItem != null && mSpecificDetailFileItem.getLinkID().equals("link_private_collection"))
                                doGetMusicListOperation(17, mCurrentPage, mPageSize, mSortType, mSortDirection);
                            else
                                doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        }
                    }
                    break;
                case FREQUENTELY_PLAY:
                    listTypeMode = 12;
                    break;
                case TRASH_CAN:
                    listTypeMode = 13;
                    break;
                case PRIVATE_COLLECTION:
                    listTypeMode = 14;
                    break;
                case QSYNC:
                    listTypeMode = 15;
                    break;
                case HOME_ALBUM_SPECIFIC_DETAIL:
                    defaultRun = false;
                    // TextUtils.isEmpty treats both null and "" as no keyword. With a keyword, the
                    // album detail is fetched through the advanced search, scoped to this album
                    // item.
                    if (TextUtils.isEmpty(mAdvancedTextSearchKeyword)) {
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 2, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    } else {
                        doGetAdvancedTextSearchMoreListOperation(mSpecificDetailFileItem, QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    }
                    break;
                case HOME_ARTIST_SPECIFIC_ALBUM:
                    defaultRun = false;
                    if (TextUtils.isEmpty(mAdvancedTextSearchKeyword)) {
                        // This is the only call that passes child list type 1. Every other detail
                        // request gets 0 from the shorter overload.
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 1, mCurrentPage, mPageSize, mSortType, mSortDirection, 1);
                    } else {
                        doGetAdvancedTextSearchMoreListOperation(mSpecificDetailFileItem, QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    }
                    break;
                case HOME_ARTIST_SPECIFIC_DETAIL:
                    defaultRun = false;
                    doGetMusicDetailListOperation(mSpecificDetailFileItem, 1, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case HOME_GENRE_SPECIFIC_DETAIL:
                    defaultRun = false;
                    doGetMusicDetailListOperation(mSpecificDetailFileItem, 3, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case PLAYLIST:
                case SMART_PLAYLIST:
                    defaultRun = false;
                    doGetPlaylistOperation(mFragmentPageCase, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case PLAYLIST_SPECIFIC_DETAIL:
                case SMART_PLAYLIST_SPECIFIC_DETAIL:
                    defaultRun = false;
                    doGetPlaylistSpecificDetailOperation(mSpecificDetailFileItem, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case MY_FAVORITE_RADIO:
                    listTypeMode = 20;
                    break;
                case TUNEIN:
                    // TuneIn follows the same layout as FOLDER. The root goes through the shared
                    // path with mode 19, and the nested levels use mode 19 for the detail list.
                    if (mLinkedCurrentFolderInfoList.size() == 0) {
                        listTypeMode = 19;
                    } else {
                        defaultRun = false;
                        audioEntry = mSpecificDetailFileItem;
                        if (audioEntry != null && audioEntry.getLinkID().equals("link_qsync"))
                            doGetMusicListOperation(16, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        else {
                            if (mSpecificDetailFileItem != null && mSpecificDetailFileItem.getLinkID().equals("link_private_collection"))
                                doGetMusicListOperation(17, mCurrentPage, mPageSize, mSortType, mSortDirection);
                            else
                                doGetMusicDetailListOperation(mSpecificDetailFileItem, 19, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        }
                    }
                    break;
                case ADVANCED_TEXT_SEARCH_MORE_SONGS:
                case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
                case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                    defaultRun = false;
                    // The initial SONGS value only makes the variable definitely assigned. The if
                    // chain below covers all three cases that reach it.
                    QtsMusicStationDefineValue.AdvancedTextSearchType searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.SONGS;
                    if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS) {
                        searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.SONGS;
                    } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM) {
                        searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM;
                    } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
                        searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST;
                    }
                    // A null item means the search is not scoped to any album or artist.
                    doGetAdvancedTextSearchMoreListOperation(null, searchType, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case SHARE_CENTER:
                    defaultRun = false;
                    doGetShareCenterOperation(mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case SHARE_CENTER_SPECIFIC_DETAIL:
                    defaultRun = false;
                    doGetShareCenterSpecificDetailOperation(mSpecificDetailFileItem, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case NOW_PLAYING:
                    defaultRun = false;
                    // The now playing list takes no page or sort values. mCurrentPage is still
                    // changed above even so.
                    doGetNowPlayingListOperation();
                    break;
                // An unknown or NONE case starts no task at all.
                default:
                    defaultRun = false;
                    break;
            }
            if (defaultRun)
                doGetMusicListOperation(listTypeMode, mCurrentPage, mPageSize, mSortType, mSortDirection);
        }
    }

    /**
     * Create an android AsyncTask to get music detail list and execute it,
     * with the default child list type.
     *
     * @param audioEntry        : item whose link id is used, may be null
     * @param getListMode       : get list type, ex: album, artist, folder...
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetMusicDetailListOperation(QCL_AudioEntry audioEntry, int getListMode, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        doGetMusicDetailListOperation(audioEntry, getListMode, currentPageNumber, pageSize, sortingType, sortingDirection, 0);
    }

    private void doGetMusicDetailListOperation(QCL_AudioEntry audioEntry, int getListMode, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection, int childListType) {
        // With no item, an empty link id is sent instead of null.
        String linkId = "";
        if (audioEntry != null) {
            linkId = audioEntry.getLinkID();
        }
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(getListMode)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setLinkID(linkId)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .setChildListType(childListType)
                .build();
        // The helpers do not check for a running task. They replace the mOperationTask reference,
        // so only the newest task can be queried or checked afterwards.
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST);
    }

    /**
     * Create an android AsyncTask to get music list and execute it
     *
     * @param getListMode       : get list type, ex: album, artist, folder...
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetMusicListOperation(int getListMode, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(getListMode)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST);
    }

    /**
     * Create an android AsyncTask to get current playing list and execute it
     */
    private void doGetNowPlayingListOperation() {

        OperationTaskParam param = new OperationTaskParam.Builder()
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_NOW_PLAYING_LIST);
    }

    /**
     * Create an android AsyncTask to get playlist list and execute it
     *
     * @param fragmentsDefine  : define type of playlist: playlist or smart playlist
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : playlist list sorting type
     * @param sortingDirection  : playlist list sorting direction
     */
    private void doGetPlaylistOperation(CommonDefineValue.FragmentCase fragmentsDefine, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {

        // Mode 10 is a normal playlist and mode 11 is a smart playlist. Only SMART_PLAYLIST
        // switches to 11.
        int getListMode = 10;

        if (fragmentsDefine == CommonDefineValue.FragmentCase.SMART_PLAYLIST)
            getListMode = 11;

        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(getListMode)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST);
    }

    /**
     * Create an android AsyncTask to get playlist detail list and list type by its link id,
     * and execute it
     *
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetPlaylistSpecificDetailOperation(QCL_AudioEntry audioEntry, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        // Mode 10 is kept when there is no item, or when the version check returns 1.
        int listTypeMode = 10;
        String linkID = "";

        if (audioEntry != null) {
            linkID = audioEntry.getLinkID();
            // the list type depends on the public value only when the app version check does not return 1
            if (CommonResource.checkAPPVersionSupport(mActivity, 0) != 1) {
                // A public value of exactly "1" selects mode 9, and any other value selects 8.
                if (audioEntry.getPublicValue().equals("1"))
                    listTypeMode = 9;
                else
                    listTypeMode = 8;
            }
        }

        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(listTypeMode)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setLinkID(linkID)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL);
    }

    /**
     * Create an android AsyncTask to set playlist detail list new order and execute it
     *
     * @param audioEntry  playlist item data
     * @param updateItemList ArrayList of music item which need to change order
     */
    private void doSetPlaylistSpecificDetailNewOrderOperation(QCL_AudioEntry audioEntry, ArrayList<QCL_AudioEntry> updateItemList) {
        // Unlike the other helpers, this one has no null check. audioEntry must be non-null.
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setLinkID(audioEntry.getLinkID())
                .setFileItemList(updateItemList)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER);
    }

    /**
     * Create an android AsyncTask to search qts server file
     * and execute it.
     *
     * @param queryKeyword       : keyword to search
     * @param queryType          : search type
     * @param currentPageNumber   : page number of current page
     * @param pageSize            : page item amount
     */
    private void doSearchFileListOperation(String queryKeyword, String queryType, int currentPageNumber, int pageSize) {
        // mPreviousFragmentCase is sent along so the task knows which page the search was started
        // from.
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.SEARCH_FILE_LIST;
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setQueryKeyword(queryKeyword)
                .setQueryType(queryType)
                .setSearchingFragmentCase(mPreviousFragmentCase)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    /**
     * Create an android AsyncTask to get the file list in share center
     * and execute it.
     *
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetShareCenterOperation(int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.GET_SHARE_CENTER;

        OperationTaskParam param = new OperationTaskParam.Builder()
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    /**
     * Create an android AsyncTask to get  the file list which is under one folder in share center
     * and execute it.
     *
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetShareCenterSpecificDetailOperation(QCL_AudioEntry audioEntry, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.GET_SHARE_CENTER_DETAIL;

        String linkId = "";
        if (audioEntry != null) {
            linkId = audioEntry.getLinkID();
        }
        // Share center folder contents always use list type mode 21.
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(21)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setLinkID(linkId)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    private void doSortingFileOperation() {
        // When the whole list is already held, it is sorted in memory. That is the case when it is
        // shorter than one page, or when its size equals mFileCount. Otherwise, page 1 is fetched
        // again with the new sort. With a page size of 250, 120 loaded items are sorted locally.
        // 250 loaded items out of 600 trigger a new request. A null list does nothing.
        if (mFileList != null && (mFileList.size() < mPageSize || mFileList.size() == mFileCount)) {
            internalSorting();
        } else if (mFileList != null) {
            doGetOperationTask(false);
        }
    }

    protected void doDownload(final ArrayList<QCL_AudioEntry> localDownloadFileList) {
        // A null or empty selection returns before any permission check or dialog.
        if (localDownloadFileList == null || localDownloadFileList.size() == 0)
            return;
        // Without download folder permission, the selection is kept in mDownloadFileList instead
        // of being downloaded now.
        if (CommonResource.hasDownloadFolderPermission(this, mActivity)) {
            FileListManagerUtil.ensureDownloadFolderExist(getContext());
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean storagePermissionStatus) {
                    if (storagePermissionStatus) {
                        if (mPlayerManager != null) {
                            // The notification id is looked up from the package name followed by
                            // "transfer_summary_id". The channel is set up before any download is
                            // queued.
                            int notify_id = CommonResource.cvtStringToId(mActivity.getPackageName() + "transfer_summary_id"); //string to resource id
                            CommonResource.initChannel(mActivity, notify_id, R.string.channel_name_completed_downloads);
                            // The download works on a copy, so removing local radio files does not
                            // change the caller's list.
                            final ArrayList<QCL_AudioEntry> tmpDownloadFileList = new ArrayList<>(localDownloadFileList);
                            // When local radio files were removed, a warning is shown first. If
                            // nothing is left, the dialog has no action. Otherwise, the remaining
                            // items are queued from the dialog's click listener, so nothing
                            // downloads until the dialog is answered.
                            if (CommonResource.checkAndRemoveLocalRadioFile(tmpDownloadFileList)) {
                                String title = mActivity.getString(R.string.warning);
                                String message = mActivity.getString(R.string.skip_local_radio_file);
                                if (tmpDownloadFileList.isEmpty()) {
                                    QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
                                } else {
                                    QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    if (tmpDownloadFileList.size() > 0) {
                                                        mPlayerManager.addToDownload(mActivity, tmpDownloadFileList, resultHandler, true);
                                                    }
                                                }
                                            }, null,
                                            null, true, false);
                                }
                            } else if (tmpDownloadFileList.size() > 0) {
                                mPlayerManager.addToDownload(mActivity, tmpDownloadFileList, resultHandler, true);
                            }
                        }
                    }
                }
            });
        } else {
            mDownloadFileList = localDownloadFileList;
        }
    }

    private void doAddToMyFavoriteRadioOperation(ArrayList<QCL_AudioEntry> selectedItemList) {
        // The refresh flag for the favorite radio page is set before the task starts, whatever the
        // task's outcome.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.MY_FAVORITE_RADIO, true);
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE;
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setFileItemList(selectedItemList)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    private void removeMyFavoriteRadioOperation(ArrayList<QCL_AudioEntry> selectedItemList) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.REMOVE_MY_FAVORITE_RADIO;
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setFileItemList(selectedItemList)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    /**
     * This method will determine to check download folder path and memory permission before playing if need.
     */
    protected void checkPermissionStatusBeforePlay(PermissionCallback permissionCallback) {
        // With auto download off, the callback gets true at once and no permission is asked for.
        if (SystemConfig.AUTO_DOWNLOAD) {
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean storagePermissionStatus) {
                    if (storagePermissionStatus) {
                        // When download folder permission is missing, the caller's callback is
                        // stored and not called here. The play action waits, and
                        // mAskDownloadPermissionAction 0 marks it.
                        if (!CommonResource.hasDownloadFolderPermission(CommonListGridFragment.this, mActivity, mChooseFolderCallback)) {
                            mPlayPermissionCallback = permissionCallback;
                            mAskDownloadPermissionAction = 0;
                            return;
                        }
                        int notify_id = CommonResource.cvtStringToId(mActivity.getPackageName() + "transfer_summary_id"); //string to resource id
                        CommonResource.initChannel(mActivity, notify_id, R.string.channel_name_completed_downloads);
                    } else {
                        // Denied storage permission turns auto download off. The callback still
                        // runs, with false.
                        CommonResource.resetAutoDownload(mActivity);
                    }

                    if (permissionCallback != null) {
                        permissionCallback.checkPermissionStatus(storagePermissionStatus);
                    }
                }
            });
        } else if (permissionCallback != null) {
            permissionCallback.checkPermissionStatus(true);
        }
    }

    private void doPlayingNow(ArrayList<QCL_AudioEntry> selectedItemList, int startDataIndex) {
        if (mPlayerManager != null) {
            // The callback ignores the permission flag. Playback starts once the check answers,
            // whether storage permission was granted or not.
            checkPermissionStatusBeforePlay(new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean storagePermissionStatus) {
                    mPlayerManager.playbackFileList(mActivity, selectedItemList, startDataIndex, null, true);
                }
            });
            // The mini player is shown right away for a non-empty selection, even while playback
            // still waits on the permission callback.
            if (selectedItemList != null && selectedItemList.size() > 0) {
                mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            }
        }
    }

    private void doAddToNowPlayingList(ArrayList<QCL_AudioEntry> selectedItemList) {
        if (mPlayerManager != null) {
            // New entry objects are built from each selected item, so the now playing list does
            // not hold the caller's instances. selectedItemList must not be null.
            ArrayList<QCL_AudioEntry> selectedItemDeepCopyList = new ArrayList<QCL_AudioEntry>();
            for (int selectedIndex = 0; selectedIndex < selectedItemList.size(); selectedIndex++) {
                selectedItemDeepCopyList.add(new QCL_AudioEntry(selectedItemList.get(selectedIndex)));
            }
            mPlayerManager.addToNowPlayingList(mActivity, selectedItemDeepCopyList, null, true);
            // The mini player is shown only when at least one item was added.
            if (selectedItemDeepCopyList.size() > 0) {
                mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            }
        }

    }

}
