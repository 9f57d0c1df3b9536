package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.multizone.OutputDeviceInfo;
import com.zendavel.qmusic.playlist.NewPlaylistFragment;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.sharelink.CreateShareLinkFragment;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The screens' way to the player. It binds AudioPlayerService (starting it, so playback goes on
 * when the screens are gone) and hands the calls on to it; until the service is bound, queries
 * answer "nothing playing" and commands wait and run once it is bound. It also carries out the
 * list actions the screens offer on songs: play a list, add to the now playing list, download,
 * add to a server playlist and create a share link, and keeps the mini players of the activities.
 * <p>
 * Result codes sent to the handlers the actions are given are those of CommonResource:
 * ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY (26) when there is nothing to act on,
 * ACTION_RESULT_ERROR_SET_TO_WIFI_ONLY (27) when downloads wait for Wi-Fi,
 * ACTION_RESULT_ERROR_OUT_OF_SPACE_OR_NO_AVAILABLE_STORAGE (28) when the download folder cannot be
 * used, and the ADD_TO_..._SUCCESS / _FAILED codes. With showMessage the user also gets a toast.
 */
public class AudioPlayerManager {
    private static final String TAG = "AudioPlayerManager - ";
    // the playlists songs can be added to (list mode 10), not the smart ones
    private static final int PLAYLIST_TYPE_LIST = 10;
    private static final int OLD_PLAYLIST_MAX_SONGS = 600;

    /**
     * Told when the mini player of an activity shows or hides.
     */
    public interface MiniPlayerViewCallback {
        void isMiniPlayerShow();

        void isMiniPlayerHide();
    }

    public interface AudioServiceConnectionListener {
        void onServiceConnect();

        void onServiceDisconnect();
    }

    private static AudioPlayerManager sInstance = null;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private QCL_Server mServer = null;
    private AudioPlayerService mService = null;
    private boolean mBinding = false;
    private AudioServiceConnectionListener mConnectionListener = null;
    private Handler mHandlerCallback = null;
    private Context mPlayerContext = null;
    private boolean mChromecastConnected = false;
    /**
     * The server whose kept queue was put back (or looked for) in this run of the app.
     */
    private String mRestoredServerId = null;

    private final Set<AudioPlayerStatusListener> mStatusListeners = new HashSet<>();
    private final Set<AudioErrorListener> mErrorListeners = new HashSet<>();
    private final ArrayList<Runnable> mPendingCommands = new ArrayList<>();
    private final Map<Activity, MiniPlayerFragment> mMiniPlayers = new WeakHashMap<>();
    private final Map<Activity, View> mMiniPlayerViews = new WeakHashMap<>();

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mBinding = false;
            if (!(binder instanceof AudioPlayerService.ServiceBinder)) {
                DebugLog.log(TAG + "bound to something that is not the player service");
                return;
            }
            mService = ((AudioPlayerService.ServiceBinder) binder).getService();
            synchronized (mStatusListeners) {
                for (AudioPlayerStatusListener listener : mStatusListeners) {
                    mService.setOnPlayerStatusChangeListener(listener);
                }
            }
            synchronized (mErrorListeners) {
                for (AudioErrorListener listener : mErrorListeners) {
                    mService.setOnAudioErrorListener(listener);
                }
            }
            if (mHandlerCallback != null) {
                mService.setHandlerCallback(mHandlerCallback);
            }
            if (mPlayerContext != null) {
                mService.setContext(mPlayerContext);
            }
            ArrayList<Runnable> pending;
            synchronized (mPendingCommands) {
                pending = new ArrayList<>(mPendingCommands);
                mPendingCommands.clear();
            }
            for (Runnable command : pending) {
                command.run();
            }
            restoreNowPlayingList();
            if (mConnectionListener != null) {
                mConnectionListener.onServiceConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBinding = false;
            if (mConnectionListener != null) {
                mConnectionListener.onServiceDisconnect();
            }
        }
    };

    private final Handler mSleepHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 1: the sleep time is up
            if (msg.what == 1) {
                pause();
            }
            return true;
        }
    });

    private AudioPlayerManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The manager, made on first use and bound to the player service; server (when not null)
     * becomes the server the actions work on.
     */
    public static synchronized AudioPlayerManager initialize(Context context, QCL_Server server) {
        if (sInstance == null) {
            sInstance = new AudioPlayerManager(context);
        }
        if (server != null) {
            sInstance.mServer = server;
        }
        sInstance.bindService();
        sInstance.restoreNowPlayingList();
        return sInstance;
    }

    /**
     * The manager, or null before the first initialize.
     */
    public static synchronized AudioPlayerManager getInstance() {
        return sInstance;
    }

    //======================================================================================
    // Service
    //======================================================================================

    public boolean hasAudioService() {
        return mService != null;
    }

    public void setAudioServiceConnectionListener(AudioServiceConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void removeAudioServiceConnectionListener() {
        mConnectionListener = null;
    }

    /**
     * Controller messages (cast connected, remote device started, ...) go to this handler.
     */
    public void setHandlerCallback(Handler handler) {
        mHandlerCallback = handler;
        if (mService != null) {
            mService.setHandlerCallback(handler);
        }
    }

    public void setContext(Context context) {
        mPlayerContext = context;
        if (mService != null) {
            mService.setContext(context);
        }
    }

    public void setOnPlayerStatusChangeListener(AudioPlayerStatusListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mStatusListeners) {
            mStatusListeners.add(listener);
        }
        if (mService != null) {
            mService.setOnPlayerStatusChangeListener(listener);
        }
    }

    public void removePlayerStatusChangeListener(AudioPlayerStatusListener listener) {
        synchronized (mStatusListeners) {
            mStatusListeners.remove(listener);
        }
        if (mService != null) {
            mService.removePlayerStatusChangeListener(listener);
        }
    }

    public void setOnAudioErrorListener(AudioErrorListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mErrorListeners) {
            mErrorListeners.add(listener);
        }
        if (mService != null) {
            mService.setOnAudioErrorListener(listener);
        }
    }

    public void removeAudioErrorListener(AudioErrorListener listener) {
        synchronized (mErrorListeners) {
            mErrorListeners.remove(listener);
        }
        if (mService != null) {
            mService.removeAudioErrorListener(listener);
        }
    }

    //======================================================================================
    // Transport
    //======================================================================================

    public void play() {
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.play();
            }
        });
    }

    public void pause() {
        if (mService != null) {
            mService.pause();
        }
    }

    public void next() {
        if (mService != null) {
            mService.playNext();
        }
    }

    public void previous() {
        if (mService != null) {
            mService.playPrevious();
        }
    }

    /**
     * Stops the controller of the given output mode.
     */
    public void stop(int outputMode) {
        if (mService != null) {
            mService.stop(outputMode);
        }
    }

    /**
     * Resets the controller of the given output mode: stopped, with an empty queue.
     */
    public void reset(int outputMode) {
        if (mService != null) {
            mService.reset(outputMode);
        }
    }

    /**
     * msec from the start of the track; -1 when seeking is not possible.
     */
    public int seek(int msec) {
        return mService != null ? mService.seek(msec) : -1;
    }

    public boolean canSeek() {
        return mService != null && mService.canSeek();
    }

    public boolean isPlaying() {
        return mService != null && mService.isPlaying();
    }

    //======================================================================================
    // State
    //======================================================================================

    /**
     * The queue itself (changes to it change the queue); empty while the service is not bound.
     */
    public ArrayList<QCL_AudioEntry> getNowPlayingList() {
        return mService != null ? mService.getQueue() : new ArrayList<QCL_AudioEntry>();
    }

    public QCL_AudioEntry getCurrentPlaybackFile() {
        return mService != null ? mService.getCurrentFile() : null;
    }

    public int getCurrentAudioIndex() {
        return mService != null ? mService.getCurrentAudioIndex() : -1;
    }

    public int getCurrentPosition() {
        return mService != null ? mService.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mService != null ? mService.getDuration() : 0;
    }

    public String getTitleName() {
        return mService != null ? mService.getTitleName() : "";
    }

    public int getOutputMode() {
        return mService != null ? mService.getOutputMode() : AudioPlayerService.OUTPUTMODE_STREAMING;
    }

    public int getPlayerStatus() {
        return mService != null ? mService.getCurrentPlayerStatus() : 0;
    }

    public boolean hasNext() {
        return mService != null && mService.hasNext();
    }

    public boolean hasPrevious() {
        return mService != null && mService.hasPrevious();
    }

    public boolean isNowPlayinglistReady() {
        return mService != null && mService.isNowPlayinglistReady();
    }

    public boolean isPlayerStatusReady() {
        return mService != null && mService.isPlayerStatusReady();
    }

    public int getRepeatMode() {
        return mService != null ? mService.getRepeatMode() : 0;
    }

    public void setRepeatMode(int repeatMode) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
    }

    public int getShuffleMode() {
        return mService != null ? mService.getShuffleMode() : 0;
    }

    public void setShuffleMode(int shuffleMode) {
        if (mService != null) {
            mService.setShuffleMode(shuffleMode);
        }
    }

    public int getCurrentVolume() {
        return mService != null ? mService.getCurrentVolume() : 0;
    }

    public int getMaxVolume() {
        return mService != null ? mService.getMaxVolume() : 0;
    }

    public void setVolume(int volume) {
        if (mService != null) {
            mService.setVolume(volume);
        }
    }

    public void volumeUp() {
        if (mService != null) {
            mService.volumeUp();
        }
    }

    public void volumeDown() {
        if (mService != null) {
            mService.volumeDown();
        }
    }

    /**
     * Volume keys change the volume of a remote output (this phone's volume is the system's);
     * returns true when the key was used.
     */
    public boolean keyDownEvent(int keyCode, KeyEvent event) {
        if (mService == null || getOutputMode() == AudioPlayerService.OUTPUTMODE_STREAMING) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mService.volumeUp();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mService.volumeDown();
            return true;
        }
        return false;
    }

    //======================================================================================
    // Queue
    //======================================================================================

    /**
     * Plays list from entry (the first entry when null), starting position milliseconds into it.
     */
    public void changePlaylistAndPlay(Activity activity, ArrayList<QCL_AudioEntry> list, QCL_AudioEntry entry, final int position, Handler handler, boolean showMessage) {
        if (list == null || list.isEmpty()) {
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY);
            return;
        }
        final ArrayList<QCL_AudioEntry> queue = new ArrayList<>(list);
        final QCL_AudioEntry first = entry != null ? entry : queue.get(0);
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.changePlaylistAndPlay(queue, first, position);
            }
        });
    }

    /**
     * Plays list from its entry at index. On an output of the NAS the phone's own files are left
     * out (they cannot be played there).
     */
    public void playbackFileList(Activity activity, ArrayList<QCL_AudioEntry> list, int index, Handler handler, boolean showMessage) {
        ArrayList<QCL_AudioEntry> queue = list != null ? new ArrayList<>(list) : new ArrayList<QCL_AudioEntry>();
        QCL_AudioEntry start = (index >= 0 && index < queue.size()) ? queue.get(index) : null;
        if (removeLocalFilesForRemoteOutput(activity, queue, showMessage) && !queue.contains(start)) {
            start = null;
        }
        changePlaylistAndPlay(activity, queue, start, 0, handler, showMessage);
    }

    /**
     * Plays entry, which is in the queue.
     */
    public void playbackFileFromNowPlayingList(final QCL_AudioEntry entry, Handler handler) {
        if (entry == null) {
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY);
            return;
        }
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.play(entry);
            }
        });
    }

    /**
     * Adds list at the end of the queue.
     */
    public void addToNowPlayingList(Activity activity, ArrayList<QCL_AudioEntry> list, Handler handler, boolean showMessage) {
        final ArrayList<QCL_AudioEntry> entries = list != null ? new ArrayList<>(list) : new ArrayList<QCL_AudioEntry>();
        removeLocalFilesForRemoteOutput(activity, entries, showMessage);
        if (entries.isEmpty()) {
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY);
            return;
        }
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.enqueue(entries, MusicPlayerInterface.ENQUEUE_POSITION_LAST);
            }
        });
        sendResult(handler, CommonResource.ACTION_RESULT_ADD_TO_NOW_PLAYING_LIST_SUCCESS);
        if (showMessage) {
            toast(activity, R.string.str_message_succeeded);
        }
    }

    public void deleteNowPlayingListItems(ArrayList<QCL_AudioEntry> list, Handler handler) {
        if (list == null || list.isEmpty()) {
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY);
            return;
        }
        if (mService != null) {
            mService.deletePlaylistItems(new ArrayList<>(list));
        }
    }

    public void clearNowPlayingList() {
        if (mService != null) {
            mService.clearPlaylist();
        }
    }

    /**
     * Empties the queue of the controller of the given output mode.
     */
    public void clearNowPlayingList(int outputMode) {
        if (mService != null) {
            mService.clearPlaylist(outputMode);
        }
    }

    /**
     * save true keeps the queue of the current server for later; false forgets the kept one.
     */
    public void saveNowPlayingList(boolean save) {
        if (mService != null) {
            mService.doSaveNowPlayingList(save);
        }
    }

    /**
     * Sends a pending quick rating of the current song to the server; callback gets the result,
     * or null at once when there is no current song.
     */
    public void updateFastRating(OperationTaskCallback callback) {
        if (mService == null || mService.getCurrentFile() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        mService.updateFastRating(callback);
    }

    /**
     * A task that loads the current song again at the position it has then (playing or paused
     * as it was), for when the server session was renewed and stream URLs changed.
     */
    public Runnable createReplayVlcRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mService != null && mService.getCurrentFile() != null) {
                            mService.replayVlc(mService.isPlaying(), mService.getCurrentFile(), mService.getCurrentPosition());
                        }
                    }
                });
            }
        };
    }

    //======================================================================================
    // Outputs
    //======================================================================================

    public void switchOutputMode(final int outputMode, OutputDeviceInfo outputDeviceInfo) {
        final OutputDeviceInfo info = outputDeviceInfo != null ? outputDeviceInfo : new OutputDeviceInfo();
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.switchOutputMode(outputMode, info);
            }
        });
    }

    public void disconnectDevice(int outputMode, OutputDeviceInfo outputDeviceInfo) {
        if (mService != null) {
            mService.disconnectDevice(outputMode, outputDeviceInfo != null ? outputDeviceInfo : new OutputDeviceInfo());
        }
    }

    /**
     * Whether casting from this phone can be offered now (not on a TAS device, and only while
     * playing on this phone or already casting).
     */
    public boolean canEnableChromecastFunction() {
        if (mService != null) {
            return mService.canEnableChromecastFunction();
        }
        return !QCL_BoxServerUtil.isTASDevice();
    }

    public boolean isChromecastConnected() {
        return mChromecastConnected;
    }

    public void setChromecastConnected(boolean connected) {
        mChromecastConnected = connected;
    }

    /**
     * Moves playback between this phone and the cast device: toChromecast true casts the queue
     * from where it is, false brings it back to this phone. The queue, song, position and
     * whether it was paused go along.
     */
    public void localStreamingPlaybackAndChromecastSwitch(boolean toChromecast) {
        if (mService == null) {
            return;
        }
        int targetMode = toChromecast ? AudioPlayerService.OUTPUTMODE_CHROMECAST : AudioPlayerService.OUTPUTMODE_STREAMING;
        int currentMode = mService.getOutputMode();
        if (currentMode == targetMode) {
            return;
        }
        if (toChromecast && !mService.canEnableChromecastFunction()) {
            return;
        }
        ArrayList<QCL_AudioEntry> queue = new ArrayList<>(mService.getQueue());
        QCL_AudioEntry current = mService.getCurrentFile();
        int position = mService.getCurrentPosition();
        boolean wasPlaying = mService.isPlaying();

        mService.stop(currentMode);
        mService.clearPlaylist(currentMode);
        mService.switchOutputMode(targetMode, new OutputDeviceInfo());
        MultiZoneManager multiZoneManager = MultiZoneManager.getInstance();
        if (multiZoneManager != null) {
            if (toChromecast) {
                multiZoneManager.setRenderDeviceOutputMode(targetMode);
            } else {
                multiZoneManager.resetOutputModeToStreaming();
            }
            multiZoneManager.sendEmptyMessage(6);
        }
        if (!queue.isEmpty()) {
            if (current == null || !queue.contains(current)) {
                current = queue.get(0);
                position = 0;
            }
            if (!wasPlaying) {
                mService.setPauseAfterPlayOnce(true);
            }
            mService.changePlaylistAndPlay(queue, current, Math.max(0, position));
        }
    }

    //======================================================================================
    // Sleep timer
    //======================================================================================

    /**
     * (Re)starts the sleep timer for SystemConfig.SLEEP_TIME minutes when something plays; else
     * the player service starts it with the next song.
     */
    public void setSleepModeStart() {
        SleepManager sleepManager = SleepManagerSingleton.getSleepManager();
        sleepManager.create(mContext, mSleepHandler);
        if (isPlaying()) {
            sleepManager.start(SystemConfig.SLEEP_TIME * 60L * 1000L);
        }
    }

    public void setSleepModeStop() {
        SleepManagerSingleton.getSleepManager().destroy();
    }

    //======================================================================================
    // Mini players
    //======================================================================================

    /**
     * The mini player of activity: its root view and fragment.
     */
    public void setMiniPlayerView(Activity activity, View view, MiniPlayerFragment fragment) {
        if (activity == null) {
            return;
        }
        mMiniPlayers.put(activity, fragment);
        mMiniPlayerViews.put(activity, view);
    }

    public void removeMiniPlayerView(Activity activity) {
        mMiniPlayers.remove(activity);
        mMiniPlayerViews.remove(activity);
    }

    /**
     * Shows (View.VISIBLE) or hides the mini player of activity.
     */
    public void setMiniPlayerVisibility(Activity activity, int visibility) {
        MiniPlayerFragment fragment = mMiniPlayers.get(activity);
        if (fragment != null) {
            if (visibility == View.VISIBLE) {
                fragment.showMiniPlayer();
            } else {
                fragment.hideMiniPlayer();
            }
            return;
        }
        View view = mMiniPlayerViews.get(activity);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    //======================================================================================
    // Song actions
    //======================================================================================

    public void addToDownload(Activity activity, ArrayList<QCL_AudioEntry> list, Handler handler, boolean showMessage) {
        addToDownload(activity, list, handler, showMessage, false, null);
    }

    /**
     * Queues the songs for download; with toLocalPlaylist the downloaded songs also go into the
     * local playlist named localPlaylistTitle. Radio stations and files of the phone are skipped
     * by the download task.
     */
    public void addToDownload(final Activity activity, ArrayList<QCL_AudioEntry> list, final Handler handler, final boolean showMessage,
                              boolean toLocalPlaylist, String localPlaylistTitle) {
        if (list == null || list.isEmpty()) {
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY);
            return;
        }
        Context context = activity != null ? activity : mContext;
        if (!FileListManagerUtil.checkDownloadFolderAvailable(context)) {
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_OUT_OF_SPACE_OR_NO_AVAILABLE_STORAGE);
            if (showMessage) {
                toast(activity, R.string.no_available_storage);
            }
            return;
        }
        if (SystemConfig.WIFI_ONLY && !isOnWifi()) {
            // queued all the same: the downloads start once Wi-Fi is back
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_SET_TO_WIFI_ONLY);
        }
        QCL_Server server = getServer();
        if (server == null) {
            sendResult(handler, CommonResource.ACTION_RESULT_ADD_TO_DOWNLOAD_FAILED);
            return;
        }
        OperationTaskParam.Builder builder = new OperationTaskParam.Builder().setFileItemList(new ArrayList<>(list));
        if (toLocalPlaylist && localPlaylistTitle != null) {
            builder.setLocalPlaylistTitle(localPlaylistTitle);
        }
        new OperationAsyncTask(new OperationTaskInitInfo(context, server), builder.build(), new OperationTaskCallback() {
            @Override
            public void onPreparing() {
            }

            @Override
            public void onCompleted(OperationTaskResult result) {
                boolean success = result != null && result.getActionResult() == 0;
                sendResult(handler, success ? CommonResource.ACTION_RESULT_ADD_TO_DOWNLOAD_SUCCESS : CommonResource.ACTION_RESULT_ADD_TO_DOWNLOAD_FAILED);
                if (showMessage) {
                    toast(activity, success ? R.string.str_message_succeeded : R.string.str_failed);
                }
            }

            @Override
            public void onCancelled() {
            }
        }).execute(OperationTaskDefineValue.ActionCode.ADD_TO_DOWNLOAD);
    }

    /**
     * Lets the user pick one of the server's playlists, or a new one, for the songs: a list of
     * the playlists read from the server, headed by "new playlist", which opens the new playlist
     * page with the songs.
     */
    public void addToPlaylist(final Activity activity, ArrayList<QCL_AudioEntry> list, final Handler handler, final boolean showMessage) {
        if (list == null || list.isEmpty()) {
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY);
            return;
        }
        QCL_Server server = getServer();
        if (activity == null || server == null) {
            sendResult(handler, CommonResource.ACTION_RESULT_ADD_TO_PLAYLIST_FAILED);
            return;
        }
        final ArrayList<QCL_AudioEntry> songs = new ArrayList<>(list);
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(PLAYLIST_TYPE_LIST)
                .setSortingType(QtsMusicStationDefineValue.MusicSortingType.DEFAULT)
                .setSortingDirection(QtsMusicStationDefineValue.SortingDirection.ASC)
                .build();
        new OperationAsyncTask(new OperationTaskInitInfo(activity, server), param, new OperationTaskCallback() {
            @Override
            public void onPreparing() {
            }

            @Override
            public void onCompleted(OperationTaskResult result) {
                ArrayList<QCL_AudioEntry> playlists = new ArrayList<>();
                if (result != null && result.getActionResult() == 0 && result.getAudioListInfo() != null
                        && result.getAudioListInfo().getAudioEntryList() != null) {
                    playlists.addAll(result.getAudioListInfo().getAudioEntryList());
                }
                showPlaylistChoice(activity, playlists, songs, handler, showMessage);
            }

            @Override
            public void onCancelled() {
            }
        }).execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST);
    }

    /**
     * Opens the page that makes a share link for the songs.
     */
    public void addToShareLink(Activity activity, ArrayList<QCL_AudioEntry> list, Handler handler) {
        if (list == null || list.isEmpty()) {
            sendResult(handler, CommonResource.ACTION_RESULT_ERROR_SELECTION_FILE_EMPTY);
            return;
        }
        if (!(activity instanceof QBU_Toolbar)) {
            sendResult(handler, CommonResource.ACTION_RESULT_SHARE_PLAYLIST_FAILED);
            return;
        }
        CreateShareLinkFragment fragment = new CreateShareLinkFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("server", getServer());
        fragment.setArguments(arguments);
        fragment.setInfo(new ArrayList<>(list));
        ((QBU_Toolbar) activity).replaceFragmentToMainContainer(fragment, true);
    }

    //======================================================================================
    // Private
    //======================================================================================

    private void bindService() {
        if (mService != null || mBinding) {
            return;
        }
        Intent intent = new Intent(mContext, AudioPlayerService.class);
        try {
            // started as well as bound, so playback goes on when no screen is bound
            mContext.startService(intent);
        } catch (IllegalStateException e) {
            // not allowed from the background; binding alone starts it
            DebugLog.log(TAG + "startService: " + e);
        }
        mBinding = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs command now when the service is bound, else once it is.
     */
    private void runWithService(Runnable command) {
        if (mService != null) {
            command.run();
            return;
        }
        synchronized (mPendingCommands) {
            mPendingCommands.add(command);
        }
        bindService();
    }

    /**
     * Puts back the queue AudioPlayerService.doSaveNowPlayingList kept for the current server,
     * once a run and only while the player's queue is empty: the songs are read again from the
     * server (the phone's own files from their folder), and the kept song is loaded at the kept
     * position, paused. Songs gone since are left out.
     */
    private void restoreNowPlayingList() {
        // the server signed in to, whose queue the service keeps (as doSaveNowPlayingList takes it)
        final MusicStationAPI api = CommonResource.getMusicStationAPI();
        final QCL_Server server = api != null && api.getSession() != null ? api.getServer() : null;
        if (mService == null || server == null || server.getUniqueID().equals(mRestoredServerId) || !mService.getQueue().isEmpty()) {
            return;
        }
        mRestoredServerId = server.getUniqueID();
        SharedPreferences settings = mContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        final String saved = settings.getString("now_playing_list_" + server.getUniqueID(), "");
        final int index = settings.getInt("now_playing_song_index_" + server.getUniqueID(), 0);
        final int position = settings.getInt("now_playing_song_position_" + server.getUniqueID(), 0);
        if (saved.isEmpty()) {
            return;
        }
        new Thread("RestoreNowPlayingList") {
            @Override
            public void run() {
                // saved entries: "folder/file name" of the phone's files, the song ID of the server's
                String[] items = saved.split(",");
                ArrayList<String> songIds = new ArrayList<>();
                for (String item : items) {
                    if (!item.startsWith("/")) {
                        songIds.add(item);
                    }
                }
                ArrayList<QCL_AudioEntry> songs = new ArrayList<>();
                if (!songIds.isEmpty()) {
                    api.getSongsInfo(songIds.toArray(new String[0]), songs);
                }
                final ArrayList<QCL_AudioEntry> queue = new ArrayList<>();
                QCL_AudioEntry current = null;
                for (int i = 0; i < items.length; i++) {
                    QCL_AudioEntry entry = null;
                    if (items[i].startsWith("/")) {
                        int slash = items[i].lastIndexOf('/');
                        ArrayList<QCL_AudioEntry> files = FileListManagerUtil.getAudioListInFolder(items[i].substring(0, slash), mContext, false);
                        for (int j = 0; files != null && j < files.size() && entry == null; j++) {
                            if (files.get(j).getFileName().equals(items[i].substring(slash + 1))) {
                                entry = files.get(j);
                            }
                        }
                    } else {
                        for (int j = 0; j < songs.size() && entry == null; j++) {
                            if (songs.get(j).getSongID().equals(items[i])) {
                                entry = songs.get(j);
                            }
                        }
                    }
                    if (entry != null) {
                        queue.add(entry);
                        if (i == index) {
                            current = entry;
                        }
                    }
                }
                final QCL_AudioEntry start = current;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mService == null || queue.isEmpty() || !mService.getQueue().isEmpty()) {
                            return;
                        }
                        mService.setPauseAfterPlayOnce(true);
                        mService.changePlaylistAndPlay(queue, start != null ? start : queue.get(0), start != null ? Math.max(0, position) : 0);
                    }
                });
            }
        }.start();
    }

    private QCL_Server getServer() {
        if (mServer != null) {
            return mServer;
        }
        MusicStationAPI api = CommonResource.getMusicStationAPI();
        return api != null ? api.getServer() : null;
    }

    /**
     * On an output of the NAS (not this phone, not the cast device) the phone's own files are
     * taken out of entries; returns whether any were.
     */
    private boolean removeLocalFilesForRemoteOutput(Activity activity, ArrayList<QCL_AudioEntry> entries, boolean showMessage) {
        int mode = getOutputMode();
        if (mode == AudioPlayerService.OUTPUTMODE_STREAMING || mode == AudioPlayerService.OUTPUTMODE_CHROMECAST) {
            return false;
        }
        boolean removed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).isLocalFile()) {
                entries.remove(i);
                removed = true;
            }
        }
        if (removed && showMessage) {
            toast(activity, R.string.music_files_in_the_download_foler_cannot_be_played_using_multizone);
        }
        return removed;
    }

    private void showPlaylistChoice(final Activity activity, final ArrayList<QCL_AudioEntry> playlists, final ArrayList<QCL_AudioEntry> songs,
                                    final Handler handler, final boolean showMessage) {
        if (activity.isFinishing()) {
            return;
        }
        String[] names = new String[playlists.size() + 1];
        names[0] = activity.getString(R.string.str_new_playlist);
        for (int i = 0; i < playlists.size(); i++) {
            names[i + 1] = playlists.get(i).getFileName();
        }
        CommonResource.showCustomSingleChoiseDialog(activity, activity.getString(R.string.str_select_a_playlist), names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    if (activity instanceof QBU_Toolbar) {
                        NewPlaylistFragment fragment = new NewPlaylistFragment();
                        fragment.setInfo(playlists, songs);
                        ((QBU_Toolbar) activity).replaceFragmentToMainContainer(fragment, true);
                    }
                } else if (which > 0 && which <= playlists.size()) {
                    addSongsToPlaylist(activity, playlists.get(which - 1), songs, handler, showMessage);
                }
            }
        });
    }

    /**
     * Adds the songs on a worker thread. Servers without the current playlist version take at
     * most 600 songs in a playlist; the server answers -15 when a playlist would hold too many.
     */
    private void addSongsToPlaylist(final Activity activity, final QCL_AudioEntry playlist, final ArrayList<QCL_AudioEntry> songs,
                                    final Handler handler, final boolean showMessage) {
        new Thread("AddToPlaylist") {
            @Override
            public void run() {
                MusicStationAPI api = CommonResource.getMusicStationAPI();
                int messageId;
                int resultCode;
                if (api == null) {
                    messageId = R.string.str_failed;
                    resultCode = CommonResource.ACTION_RESULT_ADD_TO_PLAYLIST_FAILED;
                } else {
                    int type = "1".equals(playlist.getPublicValue()) ? 9 : 8;
                    if (CommonResource.checkAPPVersionSupport(0, api) == 1) {
                        type = 10;
                    }
                    int result;
                    if (type != 10 && songs.size() > OLD_PLAYLIST_MAX_SONGS) {
                        result = -15;
                    } else {
                        result = api.addPlaylist(playlist.getFileName(), type, playlist.getLinkID(), songs);
                    }
                    if (result == 0) {
                        messageId = R.string.str_message_succeeded;
                        resultCode = CommonResource.ACTION_RESULT_ADD_TO_PLAYLIST_SUCCESS;
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PLAYLIST, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL, true);
                    } else {
                        messageId = result == -15 ? R.string.the_maximum_number_of_songs_in_a_playlist : R.string.str_failed;
                        resultCode = CommonResource.ACTION_RESULT_ADD_TO_PLAYLIST_FAILED;
                    }
                }
                sendResult(handler, resultCode);
                if (showMessage) {
                    toast(activity, messageId);
                }
            }
        }.start();
    }

    private boolean isOnWifi() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static void sendResult(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    private void toast(Activity activity, int messageId) {
        Context context = activity != null ? activity : mContext;
        CommonResource.toastMessage(context, context.getString(messageId), Toast.LENGTH_SHORT);
    }

    /**
     * The address the player service plays this entry from; "" while the service is not bound.
     */
    public String getPlayUrl(QCL_AudioEntry fileItem) {
        return mService != null ? mService.getPlayUrl(fileItem) : "";
    }

    /**
     * The bound player service (for the older screens, which call it directly); null while it is
     * not bound.
     */
    public AudioPlayerService getAudioService() {
        return mService;
    }
}
