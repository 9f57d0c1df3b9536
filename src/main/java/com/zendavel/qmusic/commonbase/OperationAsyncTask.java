/*
 * Runs one music-server or now-playing operation off the UI thread, chosen by the action code
 * passed to execute. The constructor fills a map from action code to small runner objects;
 * doInBackground looks up the first code and invokes its runner, which calls one private method.
 * That method reads its inputs from the OperationTaskParam, calls MusicStationAPI or the download
 * and player managers, and writes into the shared taskFileList and taskResult, which are returned
 * to onPostExecute for the callback. From onPreExecute until onPostExecute or onCancelled the task
 * is registered on the default EventBus, and a message with code 2 sets the cancel flag that the
 * download loop checks.
 */
package com.zendavel.qmusic.commonbase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.util.QCL_HelperUtil;
import com.qnapcomm.common.library.util.QCL_MessageEvent;
import com.qnapcomm.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An AsyncTask instance can be executed only once, so each instance carries out exactly one action
 * code, and its result object is built up across the background call and then delivered on the UI
 * thread.
 */
public class OperationAsyncTask extends AsyncTask<OperationTaskDefineValue.ActionCode, Integer, OperationTaskResult> {

    private static final String TAG = "OperationAsyncTask - ";

    /**
     * Filled once by prepareOperationMap. Several codes share a runner type: both advanced text
     * search codes run the same search, and GET_SHARE_CENTER_DETAIL reuses the playlist detail
     * fetch. A code with no entry makes get return null, so the invoke call throws and
     * doInBackground logs the exception.
     */
    private HashMap<OperationTaskDefineValue.ActionCode, doOperationTask> operationMap = new HashMap<>();

    private OperationTaskCallback operationTaskCallback = null;
    private Context context = null;
    private QCL_Server server = null;
    private MusicStationAPI musicStationAPI = null;
    /**
     * Source of every input the operations read; sortingFiles also reorders its file list in place
     * and hands that same list back as the task's output.
     */
    private OperationTaskParam param = null;

    /**
     * Output list shared by the list-fetching operations, which pass it to the API to be filled;
     * getRandomList's two worker threads both write into it.
     */
    private QCL_AudioListInfo taskFileList = new QCL_AudioListInfo();
    /**
     * Collects actionCode, actionResult and, for some operations, resultData; doInBackground
     * attaches taskFileList to it and returns this same object.
     */
    private OperationTaskResult taskResult = new OperationTaskResult();
    private DownloadManager downloadManager = null;
    private AudioPlayerManager playerManager = null;

    /**
     * Set only from onEvent and read only by the addToDownload loop; nothing here resets it to
     * false, so once set it stays set for this task.
     */
    private boolean cancel = false;

    /**
     * Must run on the thread that will call execute, since the AsyncTask callbacks use it. The
     * managers are initialized with the same context and server as the API, so every operation
     * talks to one server.
     */
    public OperationAsyncTask(OperationTaskInitInfo operationInitInfo, OperationTaskParam operationParam, OperationTaskCallback callback) {
        this.context = operationInitInfo.getContext();
        this.server = operationInitInfo.getServer();
        this.musicStationAPI = operationInitInfo.getMusicStationAPI();
        this.param = operationParam;
        this.operationTaskCallback = callback;

        // addToDownload repeats this initialization if the field is still null when it runs.
        downloadManager = DownloadManager.initialize(context, server);
        playerManager = AudioPlayerManager.initialize(context, server);
        prepareOperationMap();
    }

    /**
     * Runs on the UI thread before doInBackground. Registering here means cancel events posted
     * while the background work is running reach onEvent.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (operationTaskCallback != null) {
            operationTaskCallback.onPreparing();
        }
        // Registration must be undone on both completion paths, which is why onPostExecute and
        // onCancelled each unregister.
        EventBus.getDefault().register(this);
    }

    /**
     * Called with the object doInBackground returned, so the callback sees the list, action code
     * and codes written during the operation.
     */
    @Override
    protected void onPostExecute(OperationTaskResult result) {
        super.onPostExecute(result);
        if (operationTaskCallback != null) {
            operationTaskCallback.onCompleted(result);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called instead of onPostExecute when the AsyncTask itself is cancelled; that cancellation is
     * separate from the cancel field, which only onEvent sets.
     */
    @Override
    protected void onCancelled() {
        if (operationTaskCallback != null) {
            operationTaskCallback.onCancelled();
        }
        EventBus.getDefault().unregister(this);
        super.onCancelled();
    }

    /**
     * Only the first argument is used. The action code is stored before dispatch so the callback
     * can tell which request the result belongs to even when the operation throws; an empty
     * argument array throws at the first index and is caught below.
     */
    @Override
    protected OperationTaskResult doInBackground(OperationTaskDefineValue.ActionCode... OperationParams) {
        try {
            taskResult.actionCode = OperationParams[0];
            // A null code or NONE runs nothing and returns the result with the current, possibly
            // empty, list attached.
            if (OperationParams[0] != null && OperationParams[0] != OperationTaskDefineValue.ActionCode.NONE) {
                operationMap.get(OperationParams[0]).invoke();
            } else {
                DebugLog.log("Shall not happen! OperationParams[0] is null!");
            }
            // Skipped when the operation throws, in which case audioListInfo keeps whatever value
            // the result object already had.
            taskResult.audioListInfo = taskFileList;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return taskResult;
    }

    /**
     * Invoked by EventBus for each posted QCL_MessageEvent while registered, including the code 8
     * events this class posts itself, which fall through to the default case.
     */
    public void onEvent(QCL_MessageEvent event) {
        if (event == null) {
            return;
        }
        // Only code 2 is handled; any other code is ignored.
        switch (event.message.what) {
            case 2:
                QCL_Server checkServer = null;
                if (event.message.obj != null) {
                    checkServer = (QCL_Server) event.message.obj;
                }
                // Cancel when the event concerns this server or no server is given
                if (checkServer != null) {
                    // An event naming a different server leaves the flag unchanged, so one
                    // server's cancel does not stop tasks working against another.
                    if (checkServer.equals(server)) {
                        cancel = true;
                    }
                } else {
                    cancel = true;
                }
                DebugLog.log(TAG + "onEvent() cancel: " + cancel + " checkServer: " + checkServer);
                break;
            default:
                break;
        }
    }

    /**
     * Each runner is an inner class, so invoking it calls a method of this task with access to its
     * fields and param.
     */
    private void prepareOperationMap() {
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_RANDOM_LIST, new GetRandomList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST, new GetRandomSongList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_RANDOM_PLAYLIST_SONGS, new GetRandomPlaylistSongs());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST, new GetMusicList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST, new GetDetailList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_PLAYLIST, new GetPlaylist());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL, new GetPlaylistDetail());
        operationMap.put(OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST, new DeletePlaylist());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE, new AddToMyFavorite());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADD_TO_DOWNLOAD, new AddToDownload(false));
        operationMap.put(OperationTaskDefineValue.ActionCode.ADD_TO_AUTO_DOWNLOAD, new AddToDownload(true));
        operationMap.put(OperationTaskDefineValue.ActionCode.SEARCH_FILE_LIST, new SearchFileList());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADVANCED_SEARCH_FILE_LIST, new AdvancedSearchFileList());
        operationMap.put(OperationTaskDefineValue.ActionCode.SAVE_DETAIL_INFO, new SaveDetailInfo());
        operationMap.put(OperationTaskDefineValue.ActionCode.FILE_OPERATION, new FileOperation());
        operationMap.put(OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS, new RemovePlaylistSongs());
        operationMap.put(OperationTaskDefineValue.ActionCode.INTERNAL_SORTING_FILE, new SortingFiles());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_NOW_PLAYING_LIST, new GetNowPlayingList());
        operationMap.put(OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_FILE_LIST, new GetAdvancedTextSearchList());
        // Shares the runner with the previous code; which page is fetched comes from the param's
        // page size and current page.
        operationMap.put(OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_MORE_FILE_LIST, new GetAdvancedTextSearchList());
        operationMap.put(OperationTaskDefineValue.ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER, new setSongOrderInPlayList());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_LYRIC, new GetLyric());
        operationMap.put(OperationTaskDefineValue.ActionCode.REMOVE_MY_FAVORITE_RADIO, new RemoveMyFavoriteRadio());
        operationMap.put(OperationTaskDefineValue.ActionCode.CREATE_SHARE_LINK, new CreateShareLink());
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_SHARE_CENTER, new GetShareCenter());
        // Reuses the playlist detail fetch, so share center details are loaded with
        // getSpecificPlaylist for the param's link ID.
        operationMap.put(OperationTaskDefineValue.ActionCode.GET_SHARE_CENTER_DETAIL, new GetPlaylistDetail());
    }

    /**
     * Splits the page between two parallel requests: mode 2 gets the floor of half the page and
     * mode 1 the rest, e.g. a page size of 25 asks for 12 and 13. The result code is 0 only if the
     * combined list is non-empty; the API return codes themselves are not used for the outcome.
     */
    private void getRandomList() {
        int resultCode = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            // The first latch orders the two writes to taskFileList, replace before append; the
            // second releases the calling thread once the append is done.
            final CountDownLatch insertAlbumListFinishSignal = new CountDownLatch(1);
            final CountDownLatch insertAllListFinishSignal = new CountDownLatch(1);
            final int getFileListTotalSize = param.getPageSize();
            // Half of the page is taken from the album list, the rest from the whole list
            Runnable getAlbumListThread = new Runnable() {
                @Override
                public void run() {
                    QCL_AudioListInfo albumList = new QCL_AudioListInfo();
                    int result = musicStationAPI.getRandomList(albumList, 2, getFileListTotalSize / 2);
                    // One retry on -1; the retry's return value is not read, and only whether
                    // albumList ended up with entries matters.
                    if (result == -1) {
                        musicStationAPI.getRandomList(albumList, 2, getFileListTotalSize / 2);
                    }
                    // An empty or failed album request leaves the cleared taskFileList in place,
                    // and the other thread then appends onto it.
                    if (albumList.getAudioEntryList() != null && albumList.getAudioEntryList().size() > 0) {
                        taskFileList.setAudioEntryList(albumList.getAudioEntryList());
                    }
                    // Counted down on every path through run, so the other thread's wait ends even
                    // when this request returns nothing.
                    insertAlbumListFinishSignal.countDown();
                }
            };

            final Runnable getAllListThread = new Runnable() {
                @Override
                public void run() {
                    QCL_AudioListInfo allList = new QCL_AudioListInfo();

                    int result = musicStationAPI.getRandomList(allList, 1, getFileListTotalSize - getFileListTotalSize / 2);
                    if (result == -1) {
                        musicStationAPI.getRandomList(allList, 1, getFileListTotalSize - getFileListTotalSize / 2);
                    }

                    try {
                        // Waiting here keeps the append from running before the album thread has
                        // replaced the list, which would otherwise discard the appended entries;
                        // album entries therefore come first.
                        insertAlbumListFinishSignal.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (allList.getAudioEntryList() != null && allList.getAudioEntryList().size() > 0) {
                        taskFileList.getAudioEntryList().addAll(allList.getAudioEntryList());
                    }

                    insertAllListFinishSignal.countDown();
                }
            };

            // Cleared before either thread starts so entries from an earlier fill cannot mix with
            // the new ones.
            taskFileList.clear();
            ExecutorService executorService = Executors.newFixedThreadPool(2);
            executorService.execute(getAlbumListThread);
            executorService.execute(getAllListThread);
            try {
                // Because the appending thread itself waits for the album thread, passing this
                // wait means both requests have finished.
                insertAllListFinishSignal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (taskFileList.getAudioEntryList().size() > 0) {
                resultCode = 0;
            }
            // The pool's threads are done by this point, so shutting down only stops the pool from
            // taking further work.
            executorService.shutdown();
        }
        taskResult.actionResult = resultCode;
    }

    /**
     * Mode 4 with the full page size; on -1 the request is repeated once and the second code
     * becomes the result.
     */
    private void getRandomSongList() {
        int resultCode = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            resultCode = musicStationAPI.getRandomList(taskFileList, 4, param.getPageSize());
            if (resultCode == -1) {
                resultCode = musicStationAPI.getRandomList(taskFileList, 4, param.getPageSize());
            }
        }
        taskResult.actionResult = resultCode;
    }

    /**
     * Retried once on -1; the retry's code is the final result.
     */
    private void getRandomPlaylistSongs() {
        int resultCode = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            resultCode = musicStationAPI.getRandomPlayistSongs(taskFileList);
            if (resultCode == -1) {
                resultCode = musicStationAPI.getRandomPlayistSongs(taskFileList);
            }
        }
        taskResult.actionResult = resultCode;
    }

    /**
     * Paged fetch with the param's list mode, page and sorting, retried once on -1. The playback
     * refresh runs whatever the code, but returns at once when the list is empty.
     */
    private void getMusicList() {
        int resultCode = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            resultCode = musicStationAPI.getMusicList(taskFileList, param.getListTypeMode(), param.getPageSize(),
                    param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
            if (resultCode == -1) {
                resultCode = musicStationAPI.getMusicList(taskFileList, param.getListTypeMode(), param.getPageSize(),
                        param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
            }
            checkCurrentPlaybackFileInfoUpdate(taskFileList);
        }
        taskResult.actionResult = resultCode;
    }

    /**
     * Makes up to eleven attempts, i from 0 to 10, stopping at the first result of 0. The
     * condition reduces to a non-empty keyword together with canAdvTextSearchAllRange; in that
     * case the text search writes taskResult.actionResult, which is copied back, otherwise the
     * list for the param's link ID is fetched.
     */
    private void getSpecificList() {
        int resultCode = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            for (int i = 0; i <= 10; i++) {
                if (!TextUtils.isEmpty(param.getQueryKeyword())
                        && (TextUtils.isEmpty(param.getQueryKeyword()) || musicStationAPI.canAdvTextSearchAllRange())) {
                    getAdvancedTextSearchList();
                    resultCode = taskResult.actionResult;
                } else {
                    resultCode = musicStationAPI.getSpecificList(taskFileList, param.getLinkID(), param.getListTypeMode(), param.getPageSize(),
                            param.getCurrentPage(), param.getSortingType(), param.getSortingDirection(), param.getChildListType());
                }
                DebugLog.log(TAG + "result = " + resultCode);
                if (i == 10 || resultCode == 0) {
                    break;
                }
            }
            // Lets a change to the song now playing, if it appears in the fetched list, reach the
            // player's copy.
            checkCurrentPlaybackFileInfoUpdate(taskFileList);
        }
        taskResult.actionResult = resultCode;
    }

    /**
     * List mode 9 is requested only when canPublicPlaylistManager is true; otherwise no call is
     * made and the result stays -1. Every other mode is fetched directly, with one retry on -1.
     */
    private void getPlayList() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            if ((param.getListTypeMode() == 9)) {
                if (musicStationAPI.canPublicPlaylistManager()) {
                    result = musicStationAPI.getPlaylist(taskFileList, param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
                    if (result == -1) {
                        result = musicStationAPI.getPlaylist(taskFileList, param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
                    }
                }
            } else {
                result = musicStationAPI.getPlaylist(taskFileList, param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
                if (result == -1) {
                    result = musicStationAPI.getPlaylist(taskFileList, param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
                }
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * The fixed true argument is passed on every call. This method serves both GET_PLAYLIST_DETAIL
     * and GET_SHARE_CENTER_DETAIL.
     */
    private void getPlayListDetail() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            result = musicStationAPI.getSpecificPlaylist(taskFileList, param.getLinkID(), param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), true, param.getSortingType(), param.getSortingDirection());
            if (result == -1) {
                result = musicStationAPI.getSpecificPlaylist(taskFileList, param.getLinkID(), param.getListTypeMode(), param.getPageSize(), param.getCurrentPage(), true, param.getSortingType(), param.getSortingDirection());
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Sends the param's file item list, in its current order, for the playlist identified by the
     * link ID; there is no retry.
     */
    private void setSongOrderInPlaylist() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            result = musicStationAPI.changeSongOrderInPlaylist(param.getLinkID(), param.getFileItemList());
        }
        taskResult.actionResult = result;
    }

    /**
     * Fetches the favorites list into taskFileList with the param's sorting, repeating once on -1.
     */
    private void getFavoriteList() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            result = musicStationAPI.getMyFavorite(taskFileList, param.getSortingType(), param.getSortingDirection());
            if (result == -1) {
                result = musicStationAPI.getMyFavorite(taskFileList, param.getSortingType(), param.getSortingDirection());
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Each selected item's link ID is used as the playlist name with one shared list mode. The
     * result holds only the last playlist's code, and an empty selection leaves -1.
     */
    private void deletePlaylist() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            for (QCL_AudioEntry fileItem : param.getFileItemList()) {
                String playListName = fileItem.getLinkID();
                int listTypeMode = param.getListTypeMode();
                result = musicStationAPI.removePlaylist(playListName, listTypeMode);
                if (result == -1) {
                    result = musicStationAPI.removePlaylist(playListName, listTypeMode);
                }
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Radio entries go through addMyFavoriteRadio and other entries through addMyFavorite with a
     * one-song list. Entries with a null file type are skipped, and the result is the code of the
     * last entry attempted, or -1 if none was.
     */
    private void addToMyFavorite() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            for (QCL_AudioEntry fileItem : param.getFileItemList()) {
                ArrayList<String> songIdList = new ArrayList<>();
                String fileType = fileItem.getFileType();
                if (fileType != null) {
                    if (fileType.equals("radio")) {
                        result = musicStationAPI.addMyFavoriteRadio(fileItem);
                        if (result == -1) {
                            result = musicStationAPI.addMyFavoriteRadio(fileItem);
                        }
                    } else {
                        songIdList.add(fileItem.getSongID());
                        result = musicStationAPI.addMyFavorite(songIdList);
                        if (result == -1) {
                            result = musicStationAPI.addMyFavorite(songIdList);
                        }
                    }
                }
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Queues each non-radio, non-local entry with the download manager and reports 0 whenever the
     * manager exists, even if the list was empty or the loop stopped early on cancel.
     */
    private void addToDownload(boolean autoDownload) {
        int result = -1;
        String title;
        String songLinkID;
        boolean isLocalFile;
        checkMusicStationAPI();
        if (downloadManager == null) {
            downloadManager = DownloadManager.initialize(context, server);
        }
        if (downloadManager != null) {
            for (QCL_AudioEntry fileItem : param.getFileItemList()) {
                // Holds the entry's file type, which is compared with "radio" below.
                title = fileItem.getFileType();
                String extension = fileItem.getExtention();
                songLinkID = fileItem.getLinkID();
                isLocalFile = fileItem.isLocalFile();
                // Checked at the top of each pass, so the entry being queued completes and only
                // later entries are dropped.
                if (cancel) {
                    break;
                }
                if (title == null || !title.equals("radio")) {
                    if (!isLocalFile) {
                        // In auto mode, before each entry the manager is called with 3 to remove
                        // recent auto-download items and then told to stop its auto-download
                        // items.
                        if (autoDownload) {
                            downloadManager.removeAutoDownloadingItemsWithinSec(3);
                            downloadManager.stopAutioDownloadItems();
                        }
                        // Drops any queued item with the same link ID, so adding a song again
                        // replaces its earlier entry instead of duplicating it.
                        downloadManager.removeSameLinkIdItem(fileItem.getLinkID(), autoDownload);

                        // When the entry has no size text, the size is fetched from the server by
                        // extension and link ID and stored as a decimal string before queuing.
                        if (fileItem.getFileSize().equals("")) {
                            fileItem.setSize(Integer.toString(musicStationAPI.getFileSizeFromServer(extension, songLinkID)));
                        }
                        downloadManager.addDownloadItem(server, fileItem, autoDownload, param.getLocalPlaylistTitle());
                    }
                }
            }
            result = 0;
        }
        taskResult.actionResult = result;
    }

    /**
     * Repeated once unless the first call returns 0 or -9; any other code, not only -1, triggers
     * the retry, and the retry's code is final.
     */
    private void searchFileList() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            result = musicStationAPI.getSearchSongList(taskFileList, param.getSearchingFragmentCase(), param.getPageSize(),
                    param.getCurrentPage(), param.getSortingType(), param.getSortingDirection(), param.getQueryKeyword(), param.getQueryType());

            if (result == -9 || result == 0) {
                //do nothing
            } else {
                result = musicStationAPI.getSearchSongList(taskFileList, param.getSearchingFragmentCase(), param.getPageSize(),
                        param.getCurrentPage(), param.getSortingType(), param.getSortingDirection(), param.getQueryKeyword(), param.getQueryType());

            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Single request driven by the smart playlist config plus the usual page and sorting values;
     * there is no retry.
     */
    private void advancedSearchFileList() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            result = musicStationAPI.getAdvancedSearchList(taskFileList,
                    param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection(),
                    param.getSmartPlaylistConfig());
        }
        taskResult.actionResult = result;
    }

    /**
     * For each entry: saves its tag info, then updates rating and favorite. Servers at firmware
     * 4.0.0 or later take both through changeRating; older ones get the favorite set by add or
     * remove. Each call is repeated once unless it returns 0 or -9, and the result is the last
     * call's code.
     */
    private void saveDetailInfo() {
        int result = -1;
        checkMusicStationAPI();
        String fileType;
        if (musicStationAPI != null) {
            for (QCL_AudioEntry fileItem : param.getFileItemList()) {
                String songID = fileItem.getSongID();
                String rating = fileItem.getRating();
                String favorite = fileItem.getFavorite();
                result = musicStationAPI.saveID3Info(fileItem);
                if (result == -9 || result == 0) {
                    //do nothing
                } else {
                    result = musicStationAPI.saveID3Info(fileItem);
                }
                // checkNasFwVersion is compared with 0, so a server reporting exactly 4.0.0 takes
                // the changeRating path.
                if (musicStationAPI.checkNasFwVersion("4.0.0") >= 0) {
                    result = musicStationAPI.changeRating(songID, rating, favorite);
                    if (result == -9 || result == 0) {
                        //do nothing
                    } else {
                        result = musicStationAPI.changeRating(songID, rating, favorite);
                    }
                } else {
                    ArrayList<String> songIdList = new ArrayList<>();
                    fileType = fileItem.getFileType();
                    if (fileType != null && fileType.equals("radio")) {
                        // This continue also skips the playback refresh at the end of the loop, so
                        // radio entries on older servers do not update the now-playing item.
                        continue;
                    }
                    songIdList.add(songID);
                    if (favorite != null) {
                        // A favorite of "" or "0" removes the song from favorites, any other text
                        // adds it, and a null favorite changes nothing.
                        if (favorite.equals("") || favorite.equals("0")) {
                            result = musicStationAPI.removeMyFavorite(songIdList);
                            if (result == -9 || result == 0) {
                                //do nothing
                            } else {
                                result = musicStationAPI.removeMyFavorite(songIdList);
                            }
                        } else {
                            result = musicStationAPI.addMyFavorite(songIdList);
                            if (result == -9 || result == 0) {
                                //do nothing
                            } else {
                                result = musicStationAPI.addMyFavorite(songIdList);
                            }
                        }
                    }
                }

                // Keeps the player's current item in step when the edited song is the one playing.
                checkCurrentPlaybackFileInfoUpdate(fileItem);
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Sends one request for all selected songs. IDs are joined with commas, e.g. "a", "b", "c"
     * become "a,b,c"; a retry follows unless the code is 0 or -9.
     */
    private void fileOperation() {
        int result = -1;
        checkMusicStationAPI();
        StringBuilder queryString;
        if (musicStationAPI != null && param.getFileItemList() != null) {
            queryString = new StringBuilder();
            for (int i = 0; i < param.getFileItemList().size(); i++) {
                QCL_AudioEntry fileItem = param.getFileItemList().get(i);
                String songId = fileItem.getSongID();
                if (i > 0) {
                    songId = "," + songId;
                }
                queryString.append(songId);
            }
            result = musicStationAPI.fileOperation(param.getFileOperationMode(), queryString.toString());
            if (result == -9 || result == 0) {
                //do nothing
            } else {
                result = musicStationAPI.fileOperation(param.getFileOperationMode(), queryString.toString());
            }
        }
        // Mode 1 followed by success also strips every selected entry from the now-playing list.
        if (param.getFileOperationMode() == 1 && result == 0) {
            if (playerManager != null) {
                ArrayList<QCL_AudioEntry> itemList = playerManager.getNowPlayingList();
                for (QCL_AudioEntry item : param.getFileItemList()) {
                    // The condition reads the list fetched before any deletion, so the loop ends
                    // once deletions have removed every occurrence of the entry from that list.
                    while (itemList.contains(item)) {
                        ArrayList<QCL_AudioEntry> deleteList = new ArrayList<>();
                        deleteList.add(item);
                        playerManager.deleteNowPlayingListItems(deleteList, null);
                    }
                }
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * The link ID names the playlist and the file item list gives the songs; one retry unless 0 or
     * -9.
     */
    private void removePlaylistSongs() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            result = musicStationAPI.removePlaylistSongs(param.getLinkID(), param.getFileItemList());
            if (result == -9 || result == 0) {
                //do nothing
            } else {
                result = musicStationAPI.removePlaylistSongs(param.getLinkID(), param.getFileItemList());
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Sorts the param's list locally, with no server call. Lists of zero or one entry, or a null
     * list, leave taskFileList and actionResult untouched; otherwise the list is published with
     * the param's total count and a result of 0.
     */
    private void sortingFiles() {
        ArrayList<QCL_AudioEntry> fileItems = param.getFileItemList();
        if (fileItems != null && fileItems.size() > 1) {
            final QtsMusicStationDefineValue.MusicSortingType compareType = param.getSortingType();
            final QtsMusicStationDefineValue.SortingDirection compareDirection = param.getSortingDirection();

            try {
                Collections.sort(fileItems, new Comparator<QCL_AudioEntry>() {
                    @Override
                    public int compare(QCL_AudioEntry qclAudioEntry, QCL_AudioEntry qclAudioEntry1) {
                        int sortingResult = 0;
                        try {
                            boolean qclAudioEntryIsFolder = false;
                            // Entries of type folder, tuneinmenu or tuneinlink rank as folders.
                            if (qclAudioEntry.getType().equals("folder")
                                    || qclAudioEntry.getType().equals("tuneinmenu")
                                    || qclAudioEntry.getType().equals("tuneinlink")) {
                                qclAudioEntryIsFolder = true;
                            }

                            boolean qclAudioEntry1IsFolder = false;
                            if (qclAudioEntry1.getType().equals("folder")
                                    || qclAudioEntry1.getType().equals("tuneinmenu")
                                    || qclAudioEntry1.getType().equals("tuneinlink")) {
                                qclAudioEntry1IsFolder = true;
                            }

                            // Folders are always placed before files
                            if (qclAudioEntryIsFolder == qclAudioEntry1IsFolder) {
                                // Text fields use String.compareTo, which is case-sensitive;
                                // duration, disc, track, year, rating and expiration use
                                // QCL_HelperUtil.compareString. Any other sorting type leaves 0,
                                // so those entries keep their relative order.
                                switch (compareType) {
                                    case TITLE:
                                        sortingResult = qclAudioEntry.getTitle().compareTo(qclAudioEntry1.getTitle());
                                        break;
                                    case ALBUM:
                                        sortingResult = qclAudioEntry.getAlbum().compareTo(qclAudioEntry1.getAlbum());
                                        break;
                                    case ARTIST:
                                        sortingResult = qclAudioEntry.getArtist().compareTo(qclAudioEntry1.getArtist());
                                        break;
                                    case ALBUM_ARTIST:
                                        sortingResult = qclAudioEntry.getAlbumArtist().compareTo(qclAudioEntry1.getAlbumArtist());
                                        break;
                                    case DURATION:
                                        sortingResult = QCL_HelperUtil.compareString(qclAudioEntry.getAudioPlayTime(), qclAudioEntry1.getAudioPlayTime());
                                        break;
                                    case GENRE:
                                        sortingResult = qclAudioEntry.getGenre().compareTo(qclAudioEntry1.getGenre());
                                        break;
                                    case DISC:
                                        sortingResult = QCL_HelperUtil.compareString(qclAudioEntry.getDisc(), qclAudioEntry1.getDisc());
                                        break;
                                    case TRACK:
                                        sortingResult = QCL_HelperUtil.compareString(qclAudioEntry.getTrackNumber(), qclAudioEntry1.getTrackNumber());
                                        break;
                                    case YEAR:
                                        sortingResult = QCL_HelperUtil.compareString(qclAudioEntry.getYear(), qclAudioEntry1.getYear());
                                        break;
                                    case FILE_TYPE:
                                        sortingResult = qclAudioEntry.getExtension().compareTo(qclAudioEntry1.getExtension());
                                        break;
                                    case RATING:
                                        sortingResult = QCL_HelperUtil.compareString(qclAudioEntry.getRating(), qclAudioEntry1.getRating());
                                        break;
                                    case FILE_NAME:
                                        sortingResult = qclAudioEntry.getFileName().compareTo(qclAudioEntry1.getFileName());
                                        break;
                                    case EXPIRE:
                                        sortingResult = QCL_HelperUtil.compareString(qclAudioEntry.getExpiration(), qclAudioEntry1.getExpiration());
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Entries of different kinds are ordered by kind alone, before any
                                // field is compared.
                                sortingResult = qclAudioEntryIsFolder ? -1 : 1;
                            }

                            // The flip is applied after the folder rule too, so under any
                            // direction other than ASC folders end up after files.
                            if (compareDirection != QtsMusicStationDefineValue.SortingDirection.ASC) {
                                sortingResult = sortingResult * -1;
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        return sortingResult;
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
            taskFileList.setAudioEntryList(fileItems);
            taskFileList.setTotalCounts(param.getFileListCounts());
            taskResult.actionResult = 0;
        }
    }

    /**
     * Looks for the shared instance first and creates one only when none exists; the outcome is
     * cached in the field, so later calls do nothing. Callers still test for null afterwards.
     */
    private void checkMusicStationAPI() {
        if (musicStationAPI == null) {
            musicStationAPI = CommonResource.getMusicStationAPI();
            if (musicStationAPI == null) {
                musicStationAPI = CommonResource.createMusicStationAPI(context, server);
            }
        }
    }

    /**
     * Refreshes the player's now-playing list against the server and returns it as a single page.
     * actionResult is set to 0 on every path, including when the server could not be reached.
     */
    private void getNowPlayingList() {
        checkMusicStationAPI();
        ArrayList<QCL_AudioEntry> nowPlayingList = null;
        QCL_AudioEntry currentPlaybackFile = null;
        if (playerManager != null) {
            nowPlayingList = playerManager.getNowPlayingList();
            currentPlaybackFile = playerManager.getCurrentPlaybackFile();
        }
        ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<>();
        int result = -1;
        if (musicStationAPI != null && nowPlayingList != null && nowPlayingList.size() > 0) {
            // One request for the whole list, repeated once on -1; every other code leaves the
            // list unfiltered below.
            result = musicStationAPI.getSongsInfo(nowPlayingList, fileItemList);
            if (result == -1) {
                result = musicStationAPI.getSongsInfo(nowPlayingList, fileItemList);
            }
        }
        // Runs only when the server answered 0 with at least one entry; otherwise the player's
        // list is returned as it was.
        if (result == 0 && nowPlayingList != null && nowPlayingList.size() > 0 && fileItemList.size() > 0) {
            HashMap<String, QCL_AudioEntry> fileItemHashMap = new HashMap<>();
            for (QCL_AudioEntry infoItem : fileItemList) {
                // Indexes the server info by song ID so each now-playing entry is matched in one
                // lookup.
                fileItemHashMap.put(infoItem.getSongID(), infoItem);
            }
            // Walking from the end means remove(i) only shifts entries already visited; with three
            // entries, removing index 2 and then 1 leaves index 0 still to check.
            for (int i = nowPlayingList.size() - 1; i > -1; i--) {
                QCL_AudioEntry fileItem = fileItemHashMap.get(nowPlayingList.get(i).getSongID());
                // Local entries are kept only if the file still exists on the device.
                if (nowPlayingList.get(i).isLocalFile()) {
                    QCL_AudioEntry audioEntry = nowPlayingList.get(i);
                    QCL_File localFile = FileListManagerUtil.getFile(context, audioEntry.getPath(), audioEntry.getName());
                    if (localFile == null || !localFile.exists()) {
                        nowPlayingList.remove(i);
                    }
                } else if (!"radio".equals(nowPlayingList.get(i).getFileType())) {
                    if (fileItem != null) {
                        nowPlayingList.get(i).audioEntry(fileItem);
                        // The current song being matched posts message code 8, once for each
                        // matching entry in the list.
                        if (currentPlaybackFile != null && currentPlaybackFile.getSongID().equals(fileItem.getSongID())) {
                            QCL_MessageEvent messageEvent = new QCL_MessageEvent();
                            messageEvent.message = new Message();
                            messageEvent.message.what = 8;
                            EventBus.getDefault().post(messageEvent);
                        }
                    } else {
                        nowPlayingList.remove(i);
                    }
                }
            }
        }
        // The whole list is one page: with 12 entries the total and page size are both 12 and the
        // current page is 1; a null list gives 0 for both.
        taskFileList.setAudioEntryList(nowPlayingList);
        taskFileList.setTotalCounts(nowPlayingList != null ? nowPlayingList.size() : 0);
        taskFileList.setCurPage(1);
        taskFileList.setPageSize(nowPlayingList != null ? nowPlayingList.size() : 0);
        taskResult.actionResult = 0;
    }

    /**
     * Used directly for both text search codes and from getSpecificList, which reads back the
     * actionResult written here; there is no retry.
     */
    private void getAdvancedTextSearchList() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            result = musicStationAPI.getAdvancedTextSearchList(taskFileList, param.getQueryKeyword(), param.getAlbumID(),
                    param.getArtistID(), param.getAdvancedTextSearchType(), param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
        }
        taskResult.actionResult = result;
    }

    /**
     * Finds the first entry whose song ID matches the current playback file, fetches that song's
     * info, and copies twelve fields onto the current playback object before posting message code
     * 8. The search stops at that first match even when no info comes back.
     */
    private void checkCurrentPlaybackFileInfoUpdate(QCL_AudioListInfo listInfo) {
        if (listInfo != null && listInfo.getAudioEntryList().size() > 0) {
            checkMusicStationAPI();
            QCL_AudioEntry currentPlaybackFile = null;
            if (playerManager != null) {
                currentPlaybackFile = playerManager.getCurrentPlaybackFile();
            }
            if (currentPlaybackFile != null) {
                for (QCL_AudioEntry listItem : listInfo.getAudioEntryList()) {
                    if (listItem.getSongID().equals(currentPlaybackFile.getSongID())) {
                        ArrayList<QCL_AudioEntry> infoList = new ArrayList<>();
                        ArrayList<QCL_AudioEntry> currentFileList = new ArrayList<>();
                        currentFileList.add(listItem);
                        // Repeated once on -1; whether the fields are copied depends only on
                        // infoList being non-empty.
                        int result = musicStationAPI.getSongsInfo(currentFileList, infoList);
                        if (result == -1) {
                            musicStationAPI.getSongsInfo(currentFileList, infoList);
                        }
                        if (infoList.size() > 0) {
                            QCL_AudioEntry infoItem = infoList.get(0);
                            currentPlaybackFile.setAirplayPath(infoItem.getAirplayPath());
                            currentPlaybackFile.setAlbum(infoItem.getAlbum());
                            currentPlaybackFile.setAlbumArtist(infoItem.getAlbumArtist());
                            currentPlaybackFile.setArtist(infoItem.getArtist());
                            currentPlaybackFile.setDisc(infoItem.getDisc());
                            currentPlaybackFile.setFileName(infoItem.getFileName());
                            currentPlaybackFile.setFavorite(infoItem.getFavorite());
                            currentPlaybackFile.setGenre(infoItem.getGenre());
                            currentPlaybackFile.setRating(infoItem.getRating());
                            currentPlaybackFile.setTrackNumber(infoItem.getTrackNumber());
                            currentPlaybackFile.setTitle(infoItem.getTitle());
                            currentPlaybackFile.setYear(infoItem.getYear());
                            QCL_MessageEvent messageEvent = new QCL_MessageEvent();
                            messageEvent.message = new Message();
                            messageEvent.message.what = 8;
                            EventBus.getDefault().post(messageEvent);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Single-entry form used after each save in saveDetailInfo: when the saved song is the one
     * playing, the same twelve fields are refreshed from the server and message code 8 is posted.
     */
    private void checkCurrentPlaybackFileInfoUpdate(QCL_AudioEntry listItem) {
        if (listItem != null) {
            checkMusicStationAPI();
            QCL_AudioEntry currentPlaybackFile = null;
            if (playerManager != null) {
                currentPlaybackFile = playerManager.getCurrentPlaybackFile();
            }
            if (currentPlaybackFile != null) {
                if (listItem.getSongID().equals(currentPlaybackFile.getSongID())) {
                    ArrayList<QCL_AudioEntry> infoList = new ArrayList<>();
                    ArrayList<QCL_AudioEntry> currentFileList = new ArrayList<>();
                    currentFileList.add(listItem);
                    int result = musicStationAPI.getSongsInfo(currentFileList, infoList);
                    if (result == -1) {
                        musicStationAPI.getSongsInfo(currentFileList, infoList);
                    }
                    if (infoList.size() > 0) {
                        QCL_AudioEntry infoItem = infoList.get(0);
                        currentPlaybackFile.setAirplayPath(infoItem.getAirplayPath());
                        currentPlaybackFile.setAlbum(infoItem.getAlbum());
                        currentPlaybackFile.setAlbumArtist(infoItem.getAlbumArtist());
                        currentPlaybackFile.setArtist(infoItem.getArtist());
                        currentPlaybackFile.setDisc(infoItem.getDisc());
                        currentPlaybackFile.setFileName(infoItem.getFileName());
                        currentPlaybackFile.setFavorite(infoItem.getFavorite());
                        currentPlaybackFile.setGenre(infoItem.getGenre());
                        currentPlaybackFile.setRating(infoItem.getRating());
                        currentPlaybackFile.setTrackNumber(infoItem.getTrackNumber());
                        currentPlaybackFile.setTitle(infoItem.getTitle());
                        currentPlaybackFile.setYear(infoItem.getYear());
                        QCL_MessageEvent messageEvent = new QCL_MessageEvent();
                        messageEvent.message = new Message();
                        messageEvent.message.what = 8;
                        EventBus.getDefault().post(messageEvent);
                    }
                }
            }
        }
    }

    /**
     * Uses only the first selected entry's song ID and has no retry; resultData stays empty unless
     * at least one lyric string comes back.
     */
    private void getLyric() {
        int result = -1;
        checkMusicStationAPI();
        taskResult.resultData = "";
        if (musicStationAPI != null && param.getFileItemList() != null && param.getFileItemList().size() > 0) {
            String songID = param.getFileItemList().get(0).getSongID();
            ArrayList<String> resultLyricArray = new ArrayList<>();
            result = musicStationAPI.getLyric(songID, resultLyricArray);
            if (resultLyricArray.size() > 0) {
                taskResult.resultData = resultLyricArray.get(0);
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * One request per entry, each with a one-element list of its playlist ID; the result reflects
     * only the last entry.
     */
    private void removeMyFavoriteRadio() {
        int result = -1;
        checkMusicStationAPI();
        taskResult.resultData = "";
        if (musicStationAPI != null && param.getFileItemList() != null && param.getFileItemList().size() > 0) {
            for (QCL_AudioEntry fileItem : param.getFileItemList()) {
                ArrayList<String> linkList = new ArrayList<>();
                linkList.add(fileItem.getPlId());
                result = musicStationAPI.removeMyFavoriteRadio(linkList);
                if (result == -1) {
                    result = musicStationAPI.removeMyFavoriteRadio(linkList);
                }
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Needs both a share link config and a non-empty selection; all entries go in one request,
     * retried once on -1, and only the first returned link is kept in resultData.
     */
    private void createShareLink() {
        int result = -1;
        checkMusicStationAPI();
        taskResult.resultData = "";
        if (musicStationAPI != null && param.getShareLinkConfig() != null &&
                param.getFileItemList() != null && param.getFileItemList().size() > 0) {
            ArrayList<String> outLinkList = new ArrayList<>();
            result = musicStationAPI.addShareLink(param.getShareLinkConfig(), param.getFileItemList(), outLinkList);
            if (result == -1) {
                result = musicStationAPI.addShareLink(param.getShareLinkConfig(), param.getFileItemList(), outLinkList);
            }
            if (outLinkList.size() > 0) {
                taskResult.resultData = outLinkList.get(0);
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * Paged fetch of share links into taskFileList using the param's page and sorting, retried
     * once on -1.
     */
    private void getShareCenter() {
        int result = -1;
        checkMusicStationAPI();
        if (musicStationAPI != null) {
            result = musicStationAPI.getShareLinkList(taskFileList, param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
            if (result == -1) {
                result = musicStationAPI.getShareLinkList(taskFileList, param.getPageSize(), param.getCurrentPage(), param.getSortingType(), param.getSortingDirection());
            }
        }
        taskResult.actionResult = result;
    }

    /**
     * The single method takes no arguments and returns nothing, so a runner works entirely through
     * the enclosing task's param and result fields.
     */
    interface doOperationTask {
        public void invoke();
    }

    private class GetRandomList implements doOperationTask {
        @Override
        public void invoke() {
            getRandomList();
        }
    }

    private class GetRandomSongList implements doOperationTask {
        @Override
        public void invoke() {
            getRandomSongList();
        }
    }

    private class GetRandomPlaylistSongs implements doOperationTask {
        @Override
        public void invoke() {
            getRandomPlaylistSongs();
        }
    }

    private class GetMusicList implements doOperationTask {
        @Override
        public void invoke() {
            getMusicList();
        }
    }

    /**
     * This runner calls getSpecificList for GET_DETAIL_LIST.
     */
    private class GetDetailList implements doOperationTask {
        @Override
        public void invoke() {
            getSpecificList();
        }
    }

    private class GetPlaylist implements doOperationTask {
        @Override
        public void invoke() {
            getPlayList();
        }
    }

    private class GetPlaylistDetail implements doOperationTask {
        @Override
        public void invoke() {
            getPlayListDetail();
        }
    }

    private class DeletePlaylist implements doOperationTask {
        @Override
        public void invoke() {
            deletePlaylist();
        }
    }

    private class AddToMyFavorite implements doOperationTask {
        @Override
        public void invoke() {
            addToMyFavorite();
        }
    }

    /**
     * The flag is fixed when the runner is built, so the map holds two instances, one for manual
     * and one for automatic downloads.
     */
    private class AddToDownload implements doOperationTask {
        boolean isAutoDownload = false;

        public AddToDownload(boolean isAutoDownload) {
            this.isAutoDownload = isAutoDownload;
        }

        @Override
        public void invoke() {
            addToDownload(isAutoDownload);
        }
    }

    private class SearchFileList implements doOperationTask {
        @Override
        public void invoke() {
            searchFileList();
        }
    }

    private class AdvancedSearchFileList implements doOperationTask {
        @Override
        public void invoke() {
            advancedSearchFileList();
        }
    }

    private class SaveDetailInfo implements doOperationTask {
        @Override
        public void invoke() {
            saveDetailInfo();
        }
    }

    private class FileOperation implements doOperationTask {
        @Override
        public void invoke() {
            fileOperation();
        }
    }

    private class RemovePlaylistSongs implements doOperationTask {
        @Override
        public void invoke() {
            removePlaylistSongs();
        }
    }

    private class SortingFiles implements doOperationTask {
        @Override
        public void invoke() {
            sortingFiles();
        }
    }

    private class GetNowPlayingList implements doOperationTask {
        @Override
        public void invoke() {
            getNowPlayingList();
        }
    }

    /**
     * Registered for both ADVANCED_TEXT_SEARCH_FILE_LIST and ADVANCED_TEXT_SEARCH_MORE_FILE_LIST.
     */
    private class GetAdvancedTextSearchList implements doOperationTask {
        @Override
        public void invoke() {
            getAdvancedTextSearchList();
        }
    }

    private class setSongOrderInPlayList implements doOperationTask {
        @Override
        public void invoke() {
            setSongOrderInPlaylist();
        }
    }

    private class GetLyric implements doOperationTask {
        @Override
        public void invoke() {
            getLyric();
        }
    }

    private class RemoveMyFavoriteRadio implements doOperationTask {
        @Override
        public void invoke() {
            removeMyFavoriteRadio();
        }
    }

    private class CreateShareLink implements doOperationTask {
        @Override
        public void invoke() {
            createShareLink();
        }
    }

    private class GetShareCenter implements doOperationTask {
        @Override
        public void invoke() {
            getShareCenter();
        }
    }
}
