/*
 * Serves a media browse tree to Android Auto, with a fixed root menu of five categories whose
 * children come either from a Music Station server or from the local download folder. Server lists
 * are fetched by an OperationAsyncTask and turned into MediaItems by GetListTaskCallback. Offline
 * songs are scanned by GetOfflineSongsTask, and LoginFirstServerTask or CheckSessionThread log in
 * to the first stored server when a session is needed. The fields mMusicStationAPI, mFirstServer,
 * the playlist cache and the per-parent task map are shared between the browse callbacks and these
 * background helpers. onGetRoot prepares the player manager and API before any onLoadChildren
 * call, and every onLoadChildren branch answers its detached Result later from a callback.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses inherit the whole browse tree; the shown code overrides onGetRoot and onLoadChildren
 * and leaves onCreate and onDestroy as plain pass-throughs.
 */
public abstract class AndroidAutoService extends MediaBrowserServiceCompat{
    /**
     * Caps how many server entries become MediaItems in one response; for example 450 entries
     * yield 300 items. The offline list has no such cap.
     */
    private static final int MAX_DESCRIPTION_ITEM_SIZE = 300;

    /**
     * The root id returned by onGetRoot; the five ids below are its children, and any other
     * parentId reaching loadChildList is treated as a playlist link ID.
     */
    protected static final String MEDIA_ID_ROOT = "QMUSIC_ANDROID_AUTO_ROOT";
    protected static final String MEDIA_ID_RANDOM_100 = "QMUSIC_ANDROID_AUTO_RANDOM_100";
    protected static final String MEDIA_ID_FREQUELTLY_PLAY = "QMUSIC_ANDROID_AUTO_FREQUENTLY_PLAY";
    protected static final String MEDIA_ID_RECENTLY_ADD = "QMUSIC_ANDROID_AUTO_RECENTLY_ADD";
    protected static final String MEDIA_ID_PLAYLIST = "QMUSIC_ANDROID_AUTO_PLAYLIST";
    protected static final String MEDIA_ID_OFFLINE_SONG = "QMUSIC_ANDROID_AUTO_OFFLINE_SONG";
    /**
     * Extras key that each playable item carries, holding the same parent id under which its full
     * audio list is stored with setAndroidAutoAudioListMap.
     */
    public static final String BUNDLE_KEY_PARENT_ID = "PARENT_ID";

    /**
     * Replaced in onGetRoot, onLoadChildren, CheckSessionThread and LoginFirstServerTask, so
     * background threads as well as the main thread write it.
     */
    protected MusicStationAPI mMusicStationAPI = null;
    protected OperationAsyncTask mOperationTask = null;
    /**
     * Set on every onGetRoot call and read by CheckSessionThread; it stays null when no server is
     * stored.
     */
    private QCL_Server mFirstServer = null;
    /**
     * Holds the latest task per parent id so that a repeated request for the same parent cancels
     * the earlier one before a new one starts.
     */
    private final HashMap<String, OperationAsyncTask> mOperationAsyncTaskMap = new HashMap<String, OperationAsyncTask>();

    /**
     * Cached playlist-level items, filled only after a GET_PLAYLIST load and cleared whenever the
     * root is loaded, so returning to the root forces a fresh playlist fetch.
     */
    private List<MediaBrowserCompat.MediaItem> mMediaItemList;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 @Nullable Bundle rootHints) {

        // Creates the player manager singleton, with null as its second argument, only when no
        // instance exists yet.
        if(AudioPlayerManager.getInstance() == null){
            AudioPlayerManager.initialize(this, null);
        }

        //mFirstServer 可能 null，曾寫保護
        if ((mFirstServer = CommonResource.getFirstServer(this)) != null) {
            //有可能在一次的連線練習中，就換server了
            if (mMusicStationAPI == null || !mMusicStationAPI.getServer().getUniqueID().equalsIgnoreCase(mFirstServer.getUniqueID())) {
                // A new API is built when there is none yet or when the first server's unique ID
                // differs, compared case-insensitively, from the server the current API was built
                // for.
                mMusicStationAPI = new MusicStationAPI(this, mFirstServer);
            }

            // 開一條 thread，在背景跑預先使否進行登入，以判斷session是否有被清掉
            if (QCL_NetworkCheck.networkIsAvailable(this)){
                // The thread's outcome goes to CommonResource and does not change the root
                // returned below; without network no check is started.
                new CheckSessionThread().start();
            }
        }

        // The same root is returned whether or not a server is stored, so browsing always starts
        // from the five categories.
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching lets sendResult be called after this method returns, from the async tasks and
        // callbacks each branch below hands the Result to.
        result.detach();

        if (MEDIA_ID_ROOT.equals(parentId)) {
            // Clearing the playlist cache here is what makes the playlist category reload from the
            // server after the user goes back to the root.
            mMediaItemList = null;
            loadRootList(result);
        } else {
        /* 由於有可能第一次啟動程式時，MusicStationAPI還沒成立，所以改在onLoadChildren做
           這裡也好處理login有錯誤要回傳錯誤
         */
            MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();

            // Offline songs need no server session, so this id is checked before the API and
            // session check.
            if (parentId.equals(MEDIA_ID_OFFLINE_SONG)) {
                loadOfflineSongList(result);
            } else if(musicStationAPI==null || musicStationAPI.getSession()==null){ // unusual case, so we login a server and then load remote song list
                // With no shared API or no session, the task logs in first and then continues with
                // loadOnlineChildList for the same parentId and Result.
                LoginFirstServerTask task = new LoginFirstServerTask(parentId, result);
                task.execute();
            } else { //正常狀況
                // Adopts the shared API so that the list load and the cover URL building in the
                // callback use the same session.
                mMusicStationAPI = musicStationAPI;
                loadOnlineChildList(parentId, result);
            }
        }
    }

    /**
     * Builds the five browsable categories synchronously and sends them at once, in the fixed
     * order of the mediaIds array.
     */
    private void loadRootList(Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
        String mediaIds[] = {MEDIA_ID_RANDOM_100, MEDIA_ID_FREQUELTLY_PLAY, MEDIA_ID_RECENTLY_ADD, MEDIA_ID_PLAYLIST, MEDIA_ID_OFFLINE_SONG};

        for (int idx = 0; idx < mediaIds.length; idx++) {
            // Each of the five ids matches a case below, so these empty and -1 defaults are
            // overwritten on every pass.
            String title = "";
            int iconResId = -1;
            switch (mediaIds[idx]) {
                case MEDIA_ID_RANDOM_100:
                    title = getResources().getString(R.string.str_random_100);
                    iconResId = R.drawable.ic_shuffle_w;
                    break;
                case MEDIA_ID_FREQUELTLY_PLAY:
                    title = getResources().getString(R.string.frequentely_play);
                    iconResId = R.drawable.ic_frequentely_play_w;
                    break;
                case MEDIA_ID_RECENTLY_ADD:
                    title = getResources().getString(R.string.str_recently_added);
                    iconResId = R.drawable.ic_recently_imported_w;
                    break;
                case MEDIA_ID_PLAYLIST:
                    title = getResources().getString(R.string.playlist);
                    iconResId = R.drawable.ic_playlist_w;
                    break;
                case MEDIA_ID_OFFLINE_SONG:
                    title = getResources().getString(R.string.offline_songs);
                    iconResId = R.drawable.ic_offline_songs_w;
                    break;
            }

            // The icon resource is decoded again for every item on every root load; nothing is
            // cached.
            MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaIds[idx])
                    .setTitle(title)
                    .setIconBitmap(BitmapFactory.decodeResource(getResources(), iconResId))
                    .build();
            // FLAG_BROWSABLE makes the client call onLoadChildren with this category id when the
            // item is opened.
            mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
    }

    private void loadOnlineChildList(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        /* loadChildList會每次new Session AsyncTask
           然而當每次當app在背景時，Android會一直onLoadChildren，加上loadChildList每次會在背景長出長出新的thread，
           就會長出一棵惱人的速度增長thread樹，所以這裡針對playlist另做保護
         */
        if (parentId.equals(MEDIA_ID_PLAYLIST) && mMediaItemList != null && !mMediaItemList.isEmpty()) {
            // A repeated playlist request is answered from the cache without starting another
            // task.
            result.sendResult(mMediaItemList);
        } else {
            //有網路的時候，只需要向Server取資料，沒有網路就什麼都不做(不傳回任何東西)，也不能不callback，必需callback一下，android auto/google map才不知道
            GetListTaskCallback callback = new GetListTaskCallback(result, parentId);
            loadChildList(parentId, mMusicStationAPI, callback);
        }
    }

    /**
     * Delegates with -1 as maxSize.
     */
    protected void loadChildList(String parentId, MusicStationAPI api, OperationTaskCallback callback) {
        loadChildList(parentId, api, callback, -1);
    }

    /**
     * Maps parentId to a list mode, fragment case, action code and default sort, reads the saved
     * sort settings, builds the task parameters, cancels any running task for the same parent,
     * then starts a new OperationAsyncTask.
     */
    protected void loadChildList(String parentId, MusicStationAPI api, OperationTaskCallback callback, int maxSize) {
        FragmentCase caseIdx = FragmentCase.NONE;

        // Every case of the switch below assigns its own subCase, so the initial 1 is not used for
        // any shown parentId.
        int subCase = 1;
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST;
        MusicSortingType defaultSortingType = MusicSortingType.DEFAULT;

        // Random 100 uses GET_RANDOM_SONG_LIST with caseIdx NONE; frequently played and recently
        // added keep GET_MUSIC_LIST; the playlist category uses GET_PLAYLIST with TITLE as default
        // sort; any other id is handled as a playlist link with GET_PLAYLIST_DETAIL.
        switch (parentId) {
            case MEDIA_ID_RANDOM_100:
                subCase = 0;
                actionCode = OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST;
                break;
            case MEDIA_ID_FREQUELTLY_PLAY:
                subCase = 12;
                caseIdx = FragmentCase.FREQUENTELY_PLAY;
                break;
            case MEDIA_ID_RECENTLY_ADD:
                subCase = 6;
                caseIdx = FragmentCase.RECENTLY_ADDED;
                break;
            case MEDIA_ID_PLAYLIST:
                subCase = 18;
                caseIdx = FragmentCase.PLAYLIST;
                actionCode = OperationTaskDefineValue.ActionCode.GET_PLAYLIST;
                defaultSortingType = MusicSortingType.TITLE;
                break;
            default: //這裡很危險，require是playlist CHILD list action
                subCase = 10;
                caseIdx = FragmentCase.PLAYLIST_SPECIFIC_DETAIL;
                actionCode = OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL;
                break;
        }

        OperationTaskParam param;
        // field setting as necessary
        OperationTaskParam.Builder builder = new OperationTaskParam.Builder();
        // Only the random list (subCase 0) is built without a list mode or sort settings.
        if (subCase != 0) {
            // Sort settings are stored per fragment case, under keys made from a fixed prefix plus
            // caseIdx.toString().
            SharedPreferences pf = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
            // Without a saved value the direction falls back to ascending and the type to
            // defaultSortingType converted for this fragment case.
            int defaultSortingDirection = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
            int defaultSortType = SortValueConverter.cvtMusicSortingTypeToInt(defaultSortingType, caseIdx);

            int sortDirection = pf.getInt("SortOrderPref-fragment-case:" + caseIdx.toString(), defaultSortingDirection);
            int sortType = pf.getInt("SortTypePref-fragment-case:" + caseIdx.toString(), defaultSortType);

            // The stored ints are converted back to the enum values the builder expects.
            QtsMusicStationDefineValue.SortingDirection sortingDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(sortDirection);
            MusicSortingType musicSortingType = SortValueConverter.cvtSortTypeIntToMusicSortingType(this, sortType, caseIdx);

            builder.setListTypeMode(subCase)
                    .setSortingType(musicSortingType)
                    .setSortingDirection(sortingDirection);
        }

        // fields specifically for certain condition
        if (actionCode == OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL) {
            // GET_PLAYLIST_DETAIL uses LinkID
            builder.setLinkID(parentId);
        } else {
            // Random 100, frequently played and recently added get page 1 with 100 entries; the
            // playlist category and playlist details are built without paging.
            if ((actionCode == OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST || actionCode == OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST)
                    && caseIdx!= FragmentCase.PLAYLIST) {
                builder.setPageSize(100)
                        .setCurrentPage(1);
            }
        }

        // cancel the previous task for the same parent id
        if (mOperationAsyncTaskMap.containsKey(parentId)) {
            mOperationAsyncTaskMap.get(parentId).cancel(true);
            mOperationAsyncTaskMap.remove(parentId);
        }

        param = builder.build();
        // start audio list mOperationTask
        OperationTaskInitInfo initInfo = new OperationTaskInitInfo(this, api.getSession().getServer());
        OperationAsyncTask task = new OperationAsyncTask(initInfo, param, callback);
        // The task is registered before it runs so that a later request for the same parent can
        // find and cancel it.
        mOperationAsyncTaskMap.put(parentId, task);
        task.execute(actionCode);
    }

    private void loadOfflineSongList(Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Without storage permission the client gets an error item naming the denied permission
        // instead of a song list.
        if (CommonResource.hasStoragePermission(getApplicationContext())) {
            GetOfflineSongsTask task = new GetOfflineSongsTask(result);
            task.execute();
        } else {
            // The rationale string is formatted with the app's label as its argument.
            String message = String.format(getApplicationContext().getString(R.string.qbu_permission_rationale), getApplicationContext().getString(getApplicationContext().getApplicationContext().getApplicationInfo().labelRes));
            sendErrorResult(result, getApplicationContext().getString(R.string.qbu_permission_denied_direct_to_setting_title), message);
        }
    }

    /**
     * Sends a one-item list whose only entry shows the error title with media id "-1", and puts
     * the message into the session playback state as an error.
     */
    private void sendErrorResult(Result<List<MediaBrowserCompat.MediaItem>> result, String title, String message) {
        MediaSessionHelper mediaSessionHelper = MediaSessionHelper.getInstance();
        int playbackState = PlaybackStateCompat.STATE_NONE;
        if (mediaSessionHelper.getPlaybackState() != null) {
            playbackState = mediaSessionHelper.getPlaybackState().getState();
        }

        // The error state is written only when nothing is playing or paused, so ongoing playback
        // keeps its state.
        if (playbackState != PlaybackStateCompat.STATE_PLAYING && playbackState != PlaybackStateCompat.STATE_PAUSED) {
            PlaybackStateCompat playbackStateCompat = mediaSessionHelper.makePlayStateWithError(message);
            mediaSessionHelper.updatePlayerState(playbackStateCompat);
        }

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId("-1")
                .setTitle(title);

        mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        result.sendResult(mediaItems);
    }

    /**
     * Turns a finished list task into MediaItems for the detached Result: browsable playlist
     * entries for GET_PLAYLIST, playable songs for every other action.
     */
    private class GetListTaskCallback implements OperationTaskCallback{
        private final Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult;
        private final String parentId;

        public GetListTaskCallback(Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult, String parentId){
            this.androidAutoResult = androidAutoResult;
            this.parentId = parentId;
        }

        @Override
        public void onPreparing() {}

        @Override
        public void onCompleted(OperationTaskResult taskResult) {
            // Action result 0 builds the list, -1 sends an error item with the random-song failure
            // text, -7 sends nothing, and any other value sends null.
            if (taskResult.getActionResult() == 0) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
                ArrayList<QCL_AudioEntry> audioEntryList = taskResult.getAudioListInfo().getAudioEntryList();

                // A null or empty entry list skips the loop, so an empty list is sent at the end.
                if (audioEntryList != null && !audioEntryList.isEmpty()) {
                    if (!parentId.equals(MEDIA_ID_PLAYLIST)) {
                        // The full list, not just the first 300, is stored under parentId, and
                        // each playable item's media id below is its index in this list.
                        MediaSessionHelper.getInstance().setAndroidAutoAudioListMap(parentId, audioEntryList);
                    }
                    // Playlist entries become browsable items whose media id is the link ID;
                    // opening one reaches the default case of loadChildList and loads that
                    // playlist's details.
                    boolean playlistOperation = taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.GET_PLAYLIST;

                    // The three fallback icons are decoded once per completed task and shared by
                    // all items.
                    Bitmap playlistBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_playlist_w);
                    Bitmap smartlistBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_smart_playlist_w);
                    Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_song_androidauto);

                    //通常list 的 item title跟 subtitle，都來自QCL_AudioEntry的getTitle & getArtist
                    boolean isSSL = false;
                    // Any failure while reading the session's server leaves isSSL false, so covers
                    // are then built without the transfer server.
                    try {
                        isSSL = mMusicStationAPI.getSession().getServer().isSSL();
                    } catch (Exception e) {
                    }

                    // The server ID is needed only for SSL cover URLs and otherwise stays empty.
                    String serverID = "";
                    if (isSSL && mMusicStationAPI != null) {
                        serverID = mMusicStationAPI.getServerId();
                    }

                    int size = Math.min(audioEntryList.size(), MAX_DESCRIPTION_ITEM_SIZE);
                    for (int i = 0; i < size; i++) {
                        QCL_AudioEntry audioEntry = audioEntryList.get(i);

                        Uri serverIconUri = null;
                        String title = audioEntry.getTitle();
                        // An empty title falls back to the entry name, and cvtEmptyString then
                        // handles a name that is still empty.
                        if (title.isEmpty()) {
                            title = audioEntry.getName();
                        }
                        title = StringUtil.cvtEmptyString(getApplicationContext(), title);

                        if (playlistOperation) {
                            Bitmap defaultIconBitmap = playlistBitmap;
                            // Smart playlists, with file type "smartlist", get their own icon; all
                            // other playlist entries get the plain playlist icon.
                            if (audioEntry.getFileType().equals("smartlist")) {
                                defaultIconBitmap = smartlistBitmap;
                            }

                            // for playlist. maybe we don't need to show cover image
                            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                                    .setMediaId(audioEntry.getLinkID())
                                    .setTitle(title)
                                    .setIconBitmap(defaultIconBitmap);

                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                            mediaItems.add(item);
                        } else {
                            // A null URI means no cover source, and the item then shows the
                            // default song bitmap instead of an icon URI.
                            serverIconUri = generateCoverUri(getApplicationContext(), audioEntry, true, isSSL, serverID);

                            Bundle extras = new Bundle();
                            // One Bundle per item carries parentId, so a played item can be
                            // matched to the list stored under that id.
                            extras.putString(BUNDLE_KEY_PARENT_ID, parentId);

                            MediaDescriptionCompat.Builder builder = null;
                            if (serverIconUri != null) {
                                builder = new MediaDescriptionCompat.Builder()
                                        .setMediaId(Integer.toString(i))
                                        .setTitle(title)
                                        .setSubtitle(audioEntry.getArtist())
                                        .setIconUri(serverIconUri)
                                        .setExtras(extras);
                            } else {
                                builder = new MediaDescriptionCompat.Builder()
                                        .setMediaId(Integer.toString(i))
                                        .setTitle(title)
                                        .setSubtitle(audioEntry.getArtist())
                                        .setIconBitmap(defaultBitmap)
                                        .setExtras(extras);
                            }
                            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                            mediaItems.add(item);
                        }
                    }

                    // Only the playlist-level list is cached, which is what the early return in
                    // loadOnlineChildList serves.
                    if (playlistOperation) {
                        // cache playlist
                        mMediaItemList = mediaItems;
                    }
                }
                androidAutoResult.sendResult(mediaItems);
            } else if (taskResult.getActionResult() == -1) {
                String title = getApplicationContext().getString(R.string.str_get_random_song_failed);
                sendErrorResult(androidAutoResult, title, title);
            } else if (taskResult.getActionResult() == -7) {
            } else {
                androidAutoResult.sendResult(null);
            }
        }

        @Override
        public void onCancelled() {
        }

        /**
         * Returns null when the cover URL is empty or starts with "image/"; over SSL the URL is
         * routed through the transfer HTTP server with a local cache path, otherwise it is parsed
         * directly.
         */
        private Uri generateCoverUri(Context androidContext, QCL_AudioEntry entry, boolean isSmall, boolean isSsl, String serverID) {
            String url = CommonResource.generateCoverUrl(androidContext, entry, isSmall);
            if (url.isEmpty() || url.startsWith("image/")) {
                // 無處可來
                return null;
            } else {
                if (isSsl) { // over ssl
                    String cacheFileName = getCacheFileName(androidContext, entry);
                    String generatedUrl = CommonResource.getUrlFromTransferHttpServer(androidContext, url, cacheFileName, serverID);
                    return Uri.parse(generatedUrl);
                } else {
                    return Uri.parse(url);
                }
            }
        }

        /**
         * Builds the cache path as the cache directory, a separator and the SHA-256 based file
         * name for this entry.
         */
        private String getCacheFileName(Context androidContext, QCL_AudioEntry entry) {
            String folderName = QCL_StorageHelper.getCacheDirectory(androidContext).getPath();
            String fileName = CommonResource.getCahceFileNameSha256(entry);

            String completePath = folderName + File.separator + fileName;
            return completePath;
        }
    }
    /**
     * Scans the download folder on a background thread, keeps only audio files, then on the main
     * thread turns them into playable items with artwork and sends them.
     */
    private class GetOfflineSongsTask extends AsyncTask<Void, Void, ArrayList<QCL_AudioEntry>> {
        private final Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult;

        public GetOfflineSongsTask(Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult) {
            this.androidAutoResult = androidAutoResult;
        }

        @Override
        protected ArrayList<QCL_AudioEntry> doInBackground(Void... voids) {
            ArrayList<QCL_AudioEntry> AudioEntryList = null;
            try {

                String Path = FileListManagerUtil.getDownloadPath(AndroidAutoService.this);
                // Removes a single trailing slash, for example "/sdcard/Music/" becomes
                // "/sdcard/Music".
                if(Path.length()>0&&Path.charAt(Path.length()-1)=='/'){
                    Path = Path.substring(0, Path.length() - 1);
                }
                AudioEntryList = FileListManagerUtil.getFileListInFolder(Path, AndroidAutoService.this, null, false);


                // Sorting happens before filtering, so the kept audio entries stay in the sorted
                // order.
                FileListManagerUtil.sortingFile(AndroidAutoService.this, AudioEntryList);
                if(AudioEntryList!=null) {
                    Iterator<QCL_AudioEntry> qcl_audioEntryIterator = AudioEntryList.iterator();
                    QCL_AudioEntry qcl_audioEntry = null;
                    while (qcl_audioEntryIterator.hasNext()){
                        qcl_audioEntry = qcl_audioEntryIterator.next();
                        // Hidden folders whose names start with "." are removed, and so is every
                        // other entry whose type is not "audio", so only audio entries remain.
                        if(qcl_audioEntry.getType().equals("Folder")&&qcl_audioEntry.getName().substring(0, 1).equals(".")){
                            qcl_audioEntryIterator.remove();
                        }
                        else{
                            if(!qcl_audioEntry.getType().equals("audio")){
                                qcl_audioEntryIterator.remove();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception during the scan makes the task return null, which onPostExecute
                // answers with a null result.
                DebugLog.log(e.toString());
                return null;
            }

            return AudioEntryList;
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_AudioEntry> audioEntries) {
            super.onPostExecute(audioEntries);

            MediaSessionHelper mediaSessionHelper = MediaSessionHelper.getInstance();
            // The playback state is reset to the default when there is none, or when it has error
            // code 1 while neither playing nor paused.
            if(mediaSessionHelper.getPlaybackState()==null||(mediaSessionHelper.getPlaybackState().getErrorCode()== 1&&mediaSessionHelper.getPlaybackState().getState()!=PlaybackStateCompat.STATE_PLAYING&&mediaSessionHelper.getPlaybackState().getState()!=PlaybackStateCompat.STATE_PAUSED)){
                PlaybackStateCompat playbackStateCompat = mediaSessionHelper.makePlayStateWithDefault();
                mediaSessionHelper.updatePlayerState(playbackStateCompat);
            }

            if(audioEntries!=null && !audioEntries.isEmpty()) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();

                int size = audioEntries.size();
                QCL_AudioEntry audioEntry;
                Bitmap bitmap;

                Context context = AndroidAutoService.this;
                // A single retriever is reused for every file and released once after the loop.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_song_androidauto);

                DownloadedAudioDatabaseManager DAM = new DownloadedAudioDatabaseManager(context);
                // The list is stored under the offline-song id so each item's index media id and
                // parent extra point back into it.
                MediaSessionHelper.getInstance().setAndroidAutoAudioListMap("QMUSIC_ANDROID_AUTO_OFFLINE_SONG", audioEntries) ;
                // All offline items share this one extras Bundle, since they all carry the same
                // parent id.
                Bundle extras = new Bundle();
                extras.putString(BUNDLE_KEY_PARENT_ID, "QMUSIC_ANDROID_AUTO_OFFLINE_SONG");

                for (int i = 0; i < size; i++) {
                    audioEntry = audioEntries.get(i);
                    String title = audioEntry.getTitle();
                    if (title.isEmpty()) {
                        title = audioEntry.getName();
                    }
                    title = StringUtil.cvtEmptyString(getApplicationContext(), title);

                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                            .setMediaId(Integer.toString(i))
                            .setTitle(title)
                            .setSubtitle(audioEntry.getArtist())
                            .setExtras(extras);

                    // Artwork is taken from the download database first, then from the file's
                    // embedded picture, and finally the default song icon.
                    bitmap = DAM.getImageBitmap(audioEntry);
                    if (bitmap == null) {
                        try {
                            // The file path is built from the entry's path and name; a read
                            // failure is logged and leaves the bitmap null.
                            retriever.setDataSource(audioEntry.getPath() + "/" + audioEntry.getName());
                            byte[] imageData = retriever.getEmbeddedPicture();
                            if (imageData != null) {
                                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            }
                        } catch (Exception e) {
                            DebugLog.log(e.toString());
                        }
                    }
                    if (bitmap != null) {
                        builder.setIconBitmap(bitmap);
                    } else {
                        builder.setIconBitmap(defaultBitmap);
                    }

                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    mediaItems.add(item);
                }
                try {
                    // Release errors are only logged, so the list is still sent.
                    retriever.release();
                } catch (Exception e) {
                    DebugLog.log(e.toString());
                }
                androidAutoResult.sendResult(mediaItems);
            } else {
                // A failed scan or an empty folder sends null rather than an empty list.
                androidAutoResult.sendResult(null);
            }
        }
    }

    /**
     * Acquires a session for mFirstServer off the main thread and, on success, stores a session
     * copy, the updated server and the refreshed API in CommonResource; it sends no browse result.
     */
    private class CheckSessionThread extends Thread {
        @Override
        public void run() {
            try {
                QBW_CommandResultController ctx = new QBW_CommandResultController();
                QBW_SessionManager smgr;
                //mFirstServer 可能 null，曾寫保護
                if (mFirstServer != null) {
                    if (mMusicStationAPI == null) { //初次進入onGetRoot的時候需要初始化MusicStationAPI
                        mMusicStationAPI = new MusicStationAPI(AndroidAutoService.this, mFirstServer);
                    }
                    // Both connection lists of the server are cleared before a new session is
                    // acquired.
                    mFirstServer.cleanAlreadyConnectList();
                    mFirstServer.cleanConnectList();
                    smgr = QBW_SessionManager.getSingletonObject();
                    // The session manager is configured only once, with this service's API as
                    // authentication API and redirect support; if it is already set up, the
                    // earlier configuration stays.
                    if (smgr.isInited() == false) {
                        QBW_SessionManagerConfiguration.Builder cfgBuilder = new QBW_SessionManagerConfiguration.Builder(AndroidAutoService.this);
                        cfgBuilder.setAuthenticationAPI(mMusicStationAPI)
                                .setSupportRedirect(true);
                        smgr.init(cfgBuilder.build());
                    }

                    QCL_Session session = smgr.acquireSession(mFirstServer, ctx);
                    // A session counts as valid only when it is non-null, has a non-empty SID and
                    // the controller reports error code 0.
                    if (session != null && session.getSid().isEmpty()==false && ctx.getErrorCode() == 0) {
                        CommonResource.setSessionInfo(new QCL_Session(session));
                        QBW_ServerController ServerMgrController = new QBW_ServerController(AndroidAutoService.this);
                        ServerMgrController.updateServer(session.getServer().getUniqueID(), session.getServer());

                        // The login result is read from the session extras under the key
                        // "AuthLoginResultInfo" and passed to the API.
                        AuthLoginResultInfo authLoginResultInfo = (AuthLoginResultInfo) session.getExtraInfo("AuthLoginResultInfo");
                        mMusicStationAPI.updateAuthLoginResultInfo(authLoginResultInfo);
                        CommonResource.setServerInfo(session.getServer());
                        CommonResource.setMusicStationAPI(mMusicStationAPI);
                    }
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Logs in to the first stored server for a request that arrived without a usable session, then
     * either continues that request or answers it with a login-failed error item.
     */
    private class LoginFirstServerTask extends AsyncTask<Void, Void, QCL_Session> {
        QBW_CommandResultController ctx = new QBW_CommandResultController();
        private QCL_Server firstServer = null;
        private Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult;
        private String parentId;

        public LoginFirstServerTask(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
            this.parentId = parentId;
            androidAutoResult = result;
        }

        @Override
        protected QCL_Session doInBackground(Void... voids) {
            // Logs only the entry into the login.
            DebugLog.log("Android Auto - loginFirstServer()");
            firstServer = CommonResource.getFirstServer(AndroidAutoService.this);
            // With no stored server the task returns null, and onPostExecute sends the
            // login-failed item.
            if (firstServer == null) {
                return null;
            }

            try {
                QBW_SessionManager smgr;
                // The shared API is cleared first, so a failed login leaves none and the next
                // onLoadChildren tries the login again.
                CommonResource.setMusicStationAPI(null);
                mMusicStationAPI = new MusicStationAPI(AndroidAutoService.this, firstServer);
                firstServer.cleanAlreadyConnectList();
                firstServer.cleanConnectList();
                smgr = QBW_SessionManager.getSingletonObject();
                if (smgr.isInited() == false) {
                    QBW_SessionManagerConfiguration.Builder cfgBuilder = new QBW_SessionManagerConfiguration.Builder(AndroidAutoService.this);
                    cfgBuilder.setAuthenticationAPI(mMusicStationAPI)
                            .setSupportRedirect(true);
                    smgr.init(cfgBuilder.build());
                }

                QCL_Session session = smgr.acquireSession(firstServer, ctx);
                // The same success test as in CheckSessionThread: a non-null session, a non-empty
                // SID and error code 0.
                if (session != null && session.getSid().isEmpty()==false && ctx.getErrorCode() == 0) {
                    CommonResource.setSessionInfo(new QCL_Session(session));
                    QBW_ServerController ServerMgrController = new QBW_ServerController(AndroidAutoService.this);
                    ServerMgrController.updateServer(session.getServer().getUniqueID(), session.getServer());

                    AuthLoginResultInfo authLoginResultInfo = (AuthLoginResultInfo) session.getExtraInfo("AuthLoginResultInfo");
                    mMusicStationAPI.updateAuthLoginResultInfo(authLoginResultInfo);
                    // Unlike CheckSessionThread, the session is also set on the API, which
                    // loadChildList needs because it reads the server from api.getSession().
                    mMusicStationAPI.setSession(session);
                    CommonResource.setServerInfo(session.getServer());
                    CommonResource.setMusicStationAPI(mMusicStationAPI);
                    return session;
                }
            } catch (Exception e) {
                DebugLog.log(e);
                return null;
            }

            // Reached when acquireSession returns without a valid session and without throwing.
            return null;
        }

        @Override
        protected void onPostExecute(QCL_Session session) {
            super.onPostExecute(session);
            // On success the original parentId and Result are handed on, so the client still
            // receives exactly the list it asked for.
            if (session != null && session.getSid().isEmpty()==false) {
                loadOnlineChildList(parentId, androidAutoResult);
            } else {
                // The login-failed text is used as both the item title and the playback error
                // message.
                String title = getApplicationContext().getString(R.string.login_failed);
                sendErrorResult(androidAutoResult, title, title);
            }
        }
    }
}
