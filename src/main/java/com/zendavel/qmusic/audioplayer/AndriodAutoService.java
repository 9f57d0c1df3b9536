/*
 * Serves a browsable media tree to Android Auto clients from a Music Station server.
 * onLoadChildren answers the root synchronously with five fixed category folders. Every other node
 * is fetched in the background by an OperationAsyncTask, after first signing in to the first saved
 * server when no shared session exists yet. The resulting songs or playlists come back through
 * GetListTaskCallback, which turns them into media items and sends them exactly once. The media ID
 * of each folder encodes which list to fetch, and playlist IDs carry the playlist link ID as a
 * suffix.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.qnapcomm.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract MediaBrowserServiceCompat base; each Result handed to onLoadChildren is detached and
 * later answered from a background task's completion.
 */
public abstract class AndriodAutoService extends MediaBrowserServiceCompat {

    private static final String MEDIA_ID_ROOT = "QMUSIC_ANDROID_AUTO_ROOT";
    private static final String MEDIA_ID_RANDOM_100 = "QMUSIC_ANDROID_AUTO_RANDOM_100";
    private static final String MEDIA_ID_FREQUELTLY_PLAY = "QMUSIC_ANDROID_AUTO_FREQUENTLY_PLAY";
    private static final String MEDIA_ID_RECENTLY_ADD = "QMUSIC_ANDROID_AUTO_RECENTLY_ADD";
    /**
     * Also used as the prefix for concrete playlist IDs, so a playlist with link ID "42" gets
     * media ID "QMUSIC_ANDROID_AUTO_42". Every other ID here starts with this same text, which is
     * why exact matches are tested before prefix matches.
     */
    private static final String MEDIA_ID_PLAYLIST = "QMUSIC_ANDROID_AUTO_";
    private static final String MEDIA_ID_SMART_PLAYLIST = "QMUSIC_ANDROID_AUTO_SMART_PLAYLIST";

    /**
     * Holds the API whose session supplies the server for list requests; loadChildList
     * dereferences it, so it must be set before that call.
     */
    protected MusicStationAPI mMusicStationAPI = null;
    /**
     * Only the most recent list request is kept; starting a new one cancels the previous one.
     */
    protected OperationAsyncTask mOperationTask = null;

    private QBW_NASLoginHandler mNasLoginHandler = null;
    private boolean mCancelLogin = false;

    /**
     * Every client gets the same root ID with no extras, so browsing always starts at the category
     * list built by loadRootList.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching lets the result be sent after this method returns, which the child path needs
        // because its list arrives from a background task; without it, returning before sendResult
        // is rejected by the framework.
        result.detach();
        if(MEDIA_ID_ROOT.equals(parentId)){
            loadRootList(result);
        }else{
            MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();
            // With no shared API or no session yet, the request is queued behind a background
            // login, and that task continues to loadChildList on success.
            if(musicStationAPI == null || musicStationAPI.getSession() == null){
                (new LoginFirstServerTask(parentId, result)).execute();
            }else{
                // Reuses the app-wide API so its existing session supplies the server for the
                // request.
                mMusicStationAPI = musicStationAPI;
                loadChildList(parentId, result);
            }
        }
    }

    /**
     * Builds the five top-level category folders. Each one is browsable, so selecting it calls
     * onLoadChildren again with that folder's media ID.
     */
    private void loadRootList(Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Masking keeps only the night-mode bits of uiMode, so light or dark icon variants (_w or
        // _b) follow the current system theme.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightMode;
        if(uiMode == Configuration.UI_MODE_NIGHT_YES) {
            isNightMode = true;
        }else{
            isNightMode = false;
        }
        List<MediaBrowserCompat.MediaItem> mediaItemList = new ArrayList<>();
        // The array order is the order in which the folders are shown.
        String[] mediaIdArray = {AndriodAutoService.MEDIA_ID_RANDOM_100, AndriodAutoService.MEDIA_ID_FREQUELTLY_PLAY, AndriodAutoService.MEDIA_ID_RECENTLY_ADD, AndriodAutoService.MEDIA_ID_PLAYLIST,AndriodAutoService.MEDIA_ID_SMART_PLAYLIST};
        for(int i = 0; i < mediaIdArray.length; i++){
            String titleStr = "";
            int iconId = -1;
            Bitmap albumIcon;

            switch (mediaIdArray[i]){
                case AndriodAutoService.MEDIA_ID_RANDOM_100:
                    if(isNightMode) {
                        iconId = R.drawable.ic_shuffle_w;
                    }else{
                        iconId = R.drawable.ic_shuffle_b;
                    }
                    titleStr = getResources().getString(R.string.str_get_random_song);
                    break;
                case AndriodAutoService.MEDIA_ID_FREQUELTLY_PLAY:
                    if(isNightMode) {
                        iconId = R.drawable.ic_frequentely_play_w;
                    }else{
                        iconId = R.drawable.ic_frequentely_play_b;
                    }
                    titleStr = getResources().getString(R.string.frequentely_play);
                    break;
                case AndriodAutoService.MEDIA_ID_RECENTLY_ADD:
                    if(isNightMode) {
                        iconId = R.drawable.ic_recently_imported_w;
                    }else{
                        iconId = R.drawable.ic_recently_imported_b;
                    }
                    titleStr = getResources().getString(R.string.str_recently_added);
                    break;
                case AndriodAutoService.MEDIA_ID_PLAYLIST:
                    if(isNightMode) {
                        iconId = R.drawable.ic_playlist_w;
                    }else{
                        iconId = R.drawable.ic_playlist_b;
                    }
                    titleStr = getResources().getString(R.string.playlist);
                    break;
                case AndriodAutoService.MEDIA_ID_SMART_PLAYLIST:
                    if(isNightMode) {
                        iconId = R.drawable.ic_smart_playlist_w;
                    }else{
                        iconId = R.drawable.ic_smart_playlist_b;
                    }
                    titleStr = getResources().getString(R.string.smart_playlist);
                    break;
            }
            // Each icon is decoded to a bitmap and embedded in the description, rather than being
            // passed as a URI.
            albumIcon = BitmapFactory.decodeResource(getResources(), iconId);

            MediaDescriptionCompat media = new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaIdArray[i])
                    .setTitle(titleStr)
                    .setIconBitmap(albumIcon)
                    .build();

            mediaItemList.add(new MediaBrowserCompat.MediaItem(media, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItemList);
    }

    /**
     * Translates a media ID into an action code, a page case and a list type mode, adds the saved
     * sort settings and any paging or link ID, and then runs the fetch. Its result reaches the
     * client through GetListTaskCallback.
     */
    private void loadChildList(String id, Result<List<MediaBrowserCompat.MediaItem>> result) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST;
        CommonDefineValue.FragmentCase pageCase = CommonDefineValue.FragmentCase.NONE;
        // Zero means that no list type mode or sorting is added to the request; only the random
        // list keeps it at 0.
        int musicStationTypeMode = 0;

        switch (id){
            case AndriodAutoService.MEDIA_ID_RANDOM_100:
                actionCode = OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST;
                break;
            case AndriodAutoService.MEDIA_ID_FREQUELTLY_PLAY:
                pageCase = CommonDefineValue.FragmentCase.FREQUENTELY_PLAY;
                musicStationTypeMode = 12;
                break;
            case AndriodAutoService.MEDIA_ID_RECENTLY_ADD:
                pageCase = CommonDefineValue.FragmentCase.RECENTLY_ADDED;
                musicStationTypeMode = 6;
                break;
            case AndriodAutoService.MEDIA_ID_PLAYLIST:
                pageCase = CommonDefineValue.FragmentCase.PLAYLIST;
                musicStationTypeMode = 10;
                actionCode = OperationTaskDefineValue.ActionCode.GET_PLAYLIST;
                break;
            case AndriodAutoService.MEDIA_ID_SMART_PLAYLIST:
                pageCase = CommonDefineValue.FragmentCase.SMART_PLAYLIST;
                musicStationTypeMode = 11;
                actionCode = OperationTaskDefineValue.ActionCode.GET_PLAYLIST;
                break;
            // Any ID without an exact match is treated as a specific playlist. The smart prefix is
            // tested first, because every smart ID also begins with the plain playlist prefix.
            default:
                if(id.startsWith(AndriodAutoService.MEDIA_ID_SMART_PLAYLIST)){
                    // The prefix text contains only letters and underscores, so the regex
                    // replacement acts as a literal strip. For example,
                    // "QMUSIC_ANDROID_AUTO_SMART_PLAYLIST7" becomes the link ID "7".
                    id = id.replaceFirst(AndriodAutoService.MEDIA_ID_SMART_PLAYLIST,"");
                    pageCase =  CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL;
                }else{
                    // Example: "QMUSIC_ANDROID_AUTO_42" leaves the link ID "42" for setLinkID
                    // below.
                    id = id.replaceFirst(AndriodAutoService.MEDIA_ID_PLAYLIST,"");
                    pageCase =  CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL;
                }
                musicStationTypeMode = 10;
                actionCode = OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL;
                break;
        }

        OperationTaskParam.Builder builder = new OperationTaskParam.Builder();
        // The sort preferences are stored per page case, so each category keeps its own order.
        // When nothing is saved, ascending order with the case's default sorting type is used.
        if(musicStationTypeMode != 0){
            SharedPreferences preferences = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
            int defaultSortOrderInt = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
            int defaultSortTypeInt = SortValueConverter.cvtMusicSortingTypeToInt(QtsMusicStationDefineValue.MusicSortingType.DEFAULT,pageCase);
            // The key joins a fixed label, "-fragment-case:" and the page case's string form. It
            // has to match the keys written elsewhere, or the saved sorting will be ignored.
            int sortOrderInt = preferences.getInt("SortOrderPref" + "-fragment-case:" + pageCase, defaultSortOrderInt);
            int sortTypeInt = preferences.getInt("SortTypePref" + "-fragment-case:" + pageCase, defaultSortTypeInt);
            QtsMusicStationDefineValue.SortingDirection sortingDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(sortOrderInt);
            QtsMusicStationDefineValue.MusicSortingType musicSortingType = SortValueConverter.cvtSortTypeIntToMusicSortingType(this, sortTypeInt, pageCase);

            builder.setListTypeMode(musicStationTypeMode).setSortingType(musicSortingType).setSortingDirection(sortingDirection);
        }

        // Only specific-playlist requests carry the stripped link ID; the random list instead asks
        // for the first page of 100 songs.
        if(actionCode == OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL){
            builder.setLinkID(id);
        }else if(actionCode == OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST){
            builder.setPageSize(100).setCurrentPage(1);
        }

        //Set up task init info
        OperationTaskParam mOperationTaskParam = builder.build();
        // The server comes from the current session, which onLoadChildren or the login task made
        // available beforehand.
        OperationTaskInitInfo initInfo = new OperationTaskInitInfo(this,  mMusicStationAPI.getSession().getServer());
        // Cancelling the earlier task makes its callback's onCancelled answer that earlier request
        // with null, so no client request is left waiting.
        if (mOperationTask != null) {
            mOperationTask.cancel(true);
        }
        //Execute task (Get data from server)
        mOperationTask = new OperationAsyncTask(initInfo,  mOperationTaskParam, new GetListTaskCallback(result,pageCase));
        mOperationTask.execute(actionCode);
    }

    /**
     * Runs the login off the main thread, then resumes the pending browse request on the main
     * thread in onPostExecute. It carries along the parent ID and the detached result it must
     * answer.
     */
    private class LoginFirstServerTask extends AsyncTask<Void, Void, QCL_Session> {
        QBW_CommandResultController ctx = new QBW_CommandResultController();
        private MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult = null;
        private String parentId = MEDIA_ID_ROOT;

        public LoginFirstServerTask(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result){
            this.parentId = parentId;
            androidAutoResult = result;
        }

        /**
         * Returns the new session, or null when no saved server qualifies or the login fails. On
         * success it publishes the server, the session and the API through CommonResource for
         * later requests.
         */
        @Override
        protected QCL_Session doInBackground(Void... params) {
            DebugLog.log("Android Auto - loginFirstServer()");
            QCL_Server server = getFirstServer();
            if (server == null){
                return null;
            }

            // The shared API is cleared before the new login, so other code can't use a half-built
            // one while it runs.
            CommonResource.setMusicStationAPI(null);
            mMusicStationAPI = new MusicStationAPI(AndriodAutoService.this, server);
            server.cleanAlreadyConnectList();
            server.cleanConnectList();
            QBW_SessionManager sessionManager = QBW_SessionManager.getSingletonObject();
            // The session manager is a singleton and is set up only once. Whichever API first
            // initialises it becomes its authentication API, with redirects enabled.
            if (!sessionManager.isInited()) {
                QBW_SessionManagerConfiguration cfg = (new QBW_SessionManagerConfiguration.Builder(AndriodAutoService.this)).setAuthenticationAPI(mMusicStationAPI).setSupportRedirect(true).build();
                sessionManager.init(cfg);
            }
            QCL_Session session = sessionManager.acquireSession(server, ctx);
            // A session counts as valid only when it exists, has a non-empty SID and the error
            // code is 0.
            if (session == null || session.getSid().isEmpty() || ctx.getErrorCode() != 0) {
                return null;
            }

            // Stores a copy of the session built from the acquired one, not the same object.
            CommonResource.setSessionInfo(new QCL_Session(session));
            QBW_ServerController serverController = new QBW_ServerController(AndriodAutoService.this);
            serverController.updateServer(session.getServer().getUniqueID(), session.getServer());
            String nasAppVersion = session.getNASAppVersion();
            // Records the NAS app version on the session's server before that server is published
            // through setServerInfo.
            session.getServer().setMusicStationAppVersion(nasAppVersion);
            AuthLoginResultInfo authLoginResultInfo = (AuthLoginResultInfo)session.getExtraInfo("AuthLoginResultInfo");
            mMusicStationAPI.updateAuthLoginResultInfo(authLoginResultInfo);
            CommonResource.setServerInfo(session.getServer());
            // The API is published last, after the session, server and auth info are in place, so
            // onLoadChildren sees it only when it is ready to use.
            CommonResource.setMusicStationAPI(mMusicStationAPI);
            return session;
        }

        @Override
        protected void onPostExecute(QCL_Session qclSession) {
            super.onPostExecute(qclSession);
            if(qclSession != null) {
                loadChildList(parentId, androidAutoResult);
            }else{
                // Sending null answers the detached request, so the client is not left waiting
                // after a failed login.
                androidAutoResult.sendResult(null);
            }
        }

        /**
         * Only the first stored server is tried. It is accepted only if its remember-password flag
         * is not "0" and its username is non-empty, because an automatic login needs saved
         * credentials.
         */
        private QCL_Server getFirstServer() {
            DebugLog.log("Android Auto - getFirstServer()");
            try {
                QBW_ServerController serverController = new QBW_ServerController(AndriodAutoService.this);
                ArrayList<QCL_Server> serverList = serverController.getServerList(false);
                QCL_Server server = null;
                if (serverList != null && serverList.size() > 0) {
                    server = serverList.get(0);
                }

                // Any exception while reading the server list falls through to null, the same as
                // having no usable server.
                if (server != null && !server.getDoRememberPassword().equals("0") && !server.getUsername().isEmpty()) {
                    return server;
                }
            } catch (Exception e) {
                // No usable server; treated as no login
            }
            return null;
        }
    }

    /**
     * Turns a finished list task into media items for the detached result of one browse request.
     * Playlists become browsable folders and songs become playable items.
     */
    private class GetListTaskCallback implements OperationTaskCallback {

        private MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> androidAutoResult = null;
        private CommonDefineValue.FragmentCase pageCase = CommonDefineValue.FragmentCase.NONE;
        /**
         * Guards against a second sendResult on the same Result, which the framework rejects; both
         * onCompleted and onCancelled reach sendResultOnce.
         */
        private boolean mResultSent = false;

        public GetListTaskCallback( @NonNull Result<List<MediaBrowserCompat.MediaItem>> result, CommonDefineValue.FragmentCase pageCase){
            androidAutoResult = result;
            this.pageCase = pageCase;
        }

        @Override
        public void onPreparing() {

        }

        @Override
        public void onCompleted(OperationTaskResult operationTaskResult) {
            int resultCode = operationTaskResult.getActionResult();
            // A result code of 0 means success; any other code answers with null.
            if (resultCode == 0 ){
                List<MediaBrowserCompat.MediaItem> mediaItemList = new ArrayList<>();
                ArrayList<QCL_AudioEntry> showingList = operationTaskResult.getAudioListInfo().getAudioEntryList();
                // An empty or missing entry list still sends an empty list rather than null.
                if(showingList != null && showingList.size() > 0) {
                    // The fetched entries are stored before the items are built, so playable item
                    // IDs can refer to positions in this stored list.
                    MediaSessionHelper.getInstance().setLastShowingList(showingList);
                    int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                    boolean isNightMode;
                    if(uiMode == Configuration.UI_MODE_NIGHT_YES) {
                        isNightMode = true;
                    }else{
                        isNightMode = false;
                    }
                    Bitmap albumIcon;
                    String mediaIDPreFix;

                    OperationTaskDefineValue.ActionCode actionCode = operationTaskResult.getActionCode();
                    // The task's action code, not the page case, decides between folders and
                    // songs. The icon below is used only for folder items.
                    boolean isPlaylist = actionCode == OperationTaskDefineValue.ActionCode.GET_PLAYLIST;
                    int iconId = -1;
                    // Smart playlist folders get the smart prefix in their media IDs, so a later
                    // onLoadChildren strips it and opens them as smart playlist details.
                    if (pageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST) {
                        if (isNightMode) {
                            iconId = R.drawable.ic_smart_playlist_w;
                        } else {
                            iconId = R.drawable.ic_smart_playlist_b;
                        }
                        mediaIDPreFix = AndriodAutoService.MEDIA_ID_SMART_PLAYLIST;
                    } else {
                        if (isNightMode) {
                            iconId = R.drawable.ic_playlist_w;
                        } else {
                            iconId = R.drawable.ic_playlist_b;
                        }
                        mediaIDPreFix = AndriodAutoService.MEDIA_ID_PLAYLIST;
                    }
                    albumIcon = BitmapFactory.decodeResource(getResources(), iconId);

                    for (int i = 0; i < showingList.size(); i++) {
                        QCL_AudioEntry audioEntry = showingList.get(i);
                        String titleStr = "";
                        // The item title is the entry's title, then its name, then the localised
                        // unknown string when both are empty.
                        if (audioEntry.getTitle().isEmpty()) {
                            titleStr = audioEntry.getName();
                        } else {
                            titleStr = audioEntry.getTitle();
                        }

                        if (titleStr.isEmpty()) {
                            titleStr = getResources().getString(R.string.str_unknown);
                        }

                        // A folder's media ID is the prefix plus the entry's link ID. For example,
                        // link ID "42" under plain playlists becomes "QMUSIC_ANDROID_AUTO_42",
                        // which loadChildList later turns back into "42".
                        if (isPlaylist) {
                            MediaDescriptionCompat media = new MediaDescriptionCompat.Builder()
                                    .setMediaId(mediaIDPreFix + audioEntry.getLinkID())
                                    .setTitle(titleStr)
                                    .setIconBitmap(albumIcon)
                                    .build();
                            mediaItemList.add(new MediaBrowserCompat.MediaItem(media, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                        } else {
                            // Songs refer to their cover by URI and not by a decoded bitmap, with
                            // isOnline set to true.
                            Uri thumbnailUri = generateCoverUri(AndriodAutoService.this.getApplicationContext(), audioEntry, true);
                            MediaDescriptionCompat media = new MediaDescriptionCompat.Builder()
                                    .setMediaId(Integer.toString(i))
                                    .setTitle(titleStr)
                                    .setSubtitle(audioEntry.getArtist())
                                    .setIconUri(thumbnailUri)
                                    .build();
                            // A playable song's media ID is its index in showingList as a string,
                            // for example "0" for the first entry.
                            mediaItemList.add(new MediaBrowserCompat.MediaItem(media, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                        }
                    }
                }
                // Even a successful but empty fetch is answered, so the client's pending load
                // always ends.
                sendResultOnce(mediaItemList);
            }else {
                sendResultOnce(null);
            }
        }

        @Override
        public void onCancelled() {
            sendResultOnce(null);
        }

        /**
         * Sends the list only the first time, so a late cancel after completion, or the reverse,
         * has no effect.
         */
        private void sendResultOnce(List<MediaBrowserCompat.MediaItem> mediaItemList) {
            if (!mResultSent) {
                mResultSent = true;
                androidAutoResult.sendResult(mediaItemList);
            }
        }

        /**
         * Returns the cover URL from CommonResource parsed as a URI, or a resource URI for the
         * bundled song icon.
         */
        private Uri generateCoverUri(Context context, QCL_AudioEntry audioEntry, boolean isOnline){
            String uri_title = CommonResource.generateCoverUrl(context,audioEntry,isOnline);
            Uri coverImageUri = null;
            // An empty URL, or one that starts with "image/", falls back to the packaged song
            // icon.
            if(uri_title.isEmpty() || uri_title.startsWith("image/")) {
                // Fall back to the bundled default song icon
                Resources resources = context.getResources();
                int defaultResID = R.drawable.ic_song;
                coverImageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(defaultResID) + '/' + resources.getResourceTypeName(defaultResID) + '/' + resources.getResourceEntryName(defaultResID));
            }else{
                coverImageUri = Uri.parse(uri_title);
            }
            return coverImageUri;
        }
    }
}
