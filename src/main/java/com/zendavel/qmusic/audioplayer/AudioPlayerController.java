/*
 * Drives local and remote audio playback for a playlist through two media-player backends: an
 * Android player and a VLC player, picked per track by file extension and by transcoding settings.
 * A public call such as play, next or seek reaches one of the private playback overloads. That
 * overload checks the format and posts playRunnable with a short delay. playRunnable starts an
 * AudioMediaPlayerThread, which resolves where the audio comes from (a downloaded copy, a
 * box-device local path, a server stream URL or a local path), sets the data source and calls
 * prepareAsync. The player callbacks post runnables back to mAudioPlayerHandler, which start
 * playback, apply a pending seek, or move on after completion or an error. Every status change
 * goes through updatePlayerStatus to the registered listener.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.zendavel.playerlibrary.IMediaPlayer;
import com.zendavel.playerlibrary.QMediaPlayerFactory;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.DownloadTask;
import com.zendavel.qmusic.transferstatus.DownloadedFile;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.DebugToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Playlist state (mAudioList, mCurrentAudioFile, loop and shuffle flags) is inherited from
 * BasePlayerController. This class adds the player objects, the worker thread and the status
 * bookkeeping.
 */
public class AudioPlayerController extends BasePlayerController {
    /**
     * The player chosen for the current track. It is one of the entries of mPlayerList and is
     * reassigned by each worker.
     */
    private IMediaPlayer mMediaPlayer = null;
    /**
     * Holds the Android player first and the VLC player second. Lookups subtract one from the
     * factory's type constant to index it. The worker also locks this list so that only one worker
     * sets up a player at a time.
     */
    private ArrayList<IMediaPlayer> mPlayerList = new ArrayList<>();
    /**
     * The worker for the track being set up or played. Its presence decides whether playback() can
     * simply resume the paused player.
     */
    private AudioMediaPlayerThread mCurrentAudioMediaPlayerThread = null;
    private AudioPlayerStatusListener mAudioPlayerStatusListener = null;
    private AudioErrorListener mAudioPlayerErrorListener = null;

    /**
     * Created without a looper argument, so it runs its runnables on the thread that built the
     * controller. Every player callback hops to that thread through this handler.
     */
    private final Handler mAudioPlayerHandler = new Handler();

    /**
     * The last value passed to updatePlayerStatus. stopMediaPlayer, getDuration and
     * getCurrentPosition branch on it.
     */
    private int mAudioPlayerStatus = 0;
    /**
     * Milliseconds to seek to once playback has started. -1 means no seek is pending;
     * startPlayRunnable consumes the value and resets it to -1.
     */
    private int mPlayThenSeekPos = -1;
    /**
     * Seconds from which a transcoded stream was requested, sent as the ss parameter.
     * getCurrentPosition adds it back so the reported position covers the whole track.
     */
    private int mSeekOffsetSec = 0;

    private Context mContext = null;
    private AudioManager mAudioManager = null;

    private MusicStationAPI mMusicStationAPI = null;

    /**
     * Gates errorHandlingRunnable. Each worker sets it true when it starts. Interrupting a worker
     * or reaching the end of the list in exceptionHandle clears it, so a late error from an
     * abandoned player does not skip a track.
     */
    private boolean mPlayNextAfterException = true;
    private boolean mNowPlayingListReady = true;
    private boolean mPlayerStatusReady = true;

    /**
     * True while the current source is a real-time transcoded server stream. In that mode the
     * duration comes from metadata and seeking may restart the stream.
     */
    private boolean mIsRRT = false;
    /**
     * Set by the worker from the server app version compared with 5.0.0. Together with mIsRRT, it
     * makes seeks restart the stream at an offset instead of calling seekTo.
     */
    private boolean mIsMS500 = false;
    /**
     * One-shot request, consumed in startPlayRunnable, to pause right after the next start.
     * replayVlc sets it when playback was not running, so the track is loaded at a position
     * without being heard.
     */
    private boolean mPauseAfterPlayOnce = false;

    /**
     * What codes sent to mHandler mean: 0 makes it skip the track after a toast, and the others
     * only show a short debug label for the chosen decoder or transcode target.
     */
    private static final int MESSAGE_UNSUPPORT_FORMAT = 0;
    private static final int MESSAGE_DECODER_ANDROIDSDK = 1;
    private static final int MESSAGE_DECODER_VLCLIB = 2;
    private static final int MESSAGE_DECODER_OTHER_APP = 3;
    private static final int MESSAGE_TRANSCODE_TO_MP3 = 11;
    private static final int MESSAGE_TRANSCODE_TO_WAV = 12;
    private static final int MESSAGE_TRANSCODE_TO_FLV = 13;

    private DownloadedAudioDatabaseManager mDownloadAudioManager = null;

    public AudioPlayerController(Context contex) {
        mContext = contex;

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        mDownloadAudioManager = new DownloadedAudioDatabaseManager(mContext);
        mAudioPlayerService = AudioPlayerService.getInstance();
    }

    /**
     * Records the status before notifying, so a listener that calls getPlayerStatus inside the
     * callback already sees the new value.
     */
    private void updatePlayerStatus(int playbackState) {
        this.mAudioPlayerStatus = playbackState;
        if (mAudioPlayerStatusListener != null) {
            mAudioPlayerStatusListener.onPlayerStatusChanged(playbackState);
        }
    }

    /**
     * Called when a track fails to open or start. The current index is found by reference identity
     * and defaults to 0 when the entry is not in the list. For example, with 3 entries and the
     * failing one at index 2, it stops, clears the current file and reports error -2. At index 0
     * or 1 it advances with next(true).
     */
    private void exceptionHandle() {
        DebugLog.log("exceptionHandle()");
        int currentIndex = 0;
        for (int i = 0; i < mAudioList.size(); i++) {
            if (mCurrentAudioFile == mAudioList.get(i)) {
                currentIndex = i;
                break;
            }
        }
        // The last entry has nowhere to go. Clearing mPlayNextAfterException keeps later error
        // callbacks from retrying.
        if (currentIndex < mAudioList.size() - 1) {
            next(true);
        } else {
            stopMediaPlayer();
            mCurrentAudioFile = null;
            mPlayNextAfterException = false;
            if (mAudioPlayerErrorListener != null) {
                mAudioPlayerErrorListener.onAudioError(-2, 0);
            }
            updatePlayerStatus(0);
        }
    }

    /**
     * Resumes the existing player without reloading the source. Status 1 is reported even if the
     * player was already playing.
     */
    private synchronized void playMediaPlayer() {
        DebugLog.log("mantis 0048968 - playMediaPlayer called !");
        if (mMediaPlayer != null) {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
            updatePlayerStatus(1);
        }
    }

    /**
     * Status 2 is reported whenever a player exists, even when it was not playing. playback()
     * reads that value to decide whether to resume instead of restarting.
     */
    private synchronized void pauseMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            updatePlayerStatus(2);
        }
    }

    /**
     * Walks every backend in mPlayerList, reusing mMediaPlayer as the loop variable, so both the
     * Android and the VLC player are stopped and released, not only the selected one. The next
     * worker then finds mMediaPlayer null and builds a fresh pair.
     */
    private synchronized void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mPlayerList.size() > 0) {
                for (int i = 0; i < mPlayerList.size(); i++) {
                    mMediaPlayer = mPlayerList.get(i);
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                }
            }
            mMediaPlayer = null;

            updatePlayerStatus(0);
        }
    }

    /**
     * Pauses first, then calls stop only when the recorded status is neither 3 (set here) nor 0
     * (set on release or reset), so the player is not stopped twice. Status 3 is reported even
     * when there is no player.
     */
    private synchronized void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                if (mAudioPlayerStatus != 3 && mAudioPlayerStatus != 0) {
                    mMediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                DebugLog.log(e);
            }
        }
        updatePlayerStatus(3);
    }

    /**
     * If a worker exists and the status is the paused value 2, it resumes in place. Otherwise it
     * reloads the current file from the start.
     */
    private void playback() {
        if (mCurrentAudioMediaPlayerThread != null && mAudioPlayerStatus == 2) {
            playMediaPlayer();
        } else {
            if (mCurrentAudioFile != null) {
                playback(mCurrentAudioFile);
            }
        }
    }

    /**
     * play the current file from the given offset
     * unit: sec
     *
     * @param offsetSec
     */
    private void playback(int offsetSec) {
        // The offset travels as seekOffsetSec with no post-start seek (-1). The worker sends it to
        // the server as the ss parameter for a transcoded stream, or turns it into a millisecond
        // seek for a local file.
        if (mCurrentAudioFile != null) {
            playback(mCurrentAudioFile, -1, offsetSec);
        }
    }

    private void playback(QCL_AudioEntry playbackEntry) {
        playback(playbackEntry, -1, 0);
    }

    private void playback(QCL_AudioEntry playbackEntry, int startSeekMS) {
        playback(playbackEntry, startSeekMS, 0);
    }

    /**
     * Only validates and schedules: the source is opened later, on a worker started by
     * playRunnable. Exceptions are logged and swallowed, so callers get no failure signal.
     */
    private void playback(QCL_AudioEntry playbackEntry, int startSeekMS, int seekOffsetSec) {
        try {
            if (playbackEntry != null) {
                DebugLog.log("mantis 0048968 - playback called !");

                // The previous worker is interrupted and its player stopped and reset before the
                // current entry changes. Otherwise the old worker could keep preparing a source
                // for a track that is no longer current.
                if (mCurrentAudioMediaPlayerThread != null) {
                    interruptAudioPlayerThread();
                }
                mCurrentAudioFile = playbackEntry;

                // Dropping pending play and next posts makes rapid calls collapse. For example,
                // three skips within 300 ms leave only the last playRunnable, so only one worker
                // starts.
                mAudioPlayerHandler.removeCallbacks(playRunnable);
                mAudioPlayerHandler.removeCallbacks(nextRunnable);
                updatePlayerStatus(4);
                String fileType = "";
                if (mCurrentAudioFile != null) {
                    fileType = mCurrentAudioFile.getExtension();
                }

                // A format the app cannot play at all is rejected before a worker is made.
                // mHandler then toasts and schedules a skip to the next track after one second.
                if (!QMediaPlayerFactory.checkAPPSupportFormat(QMediaPlayerFactory.SUPPORT_FORMAT_TYPE_ALL, fileType)) {
                    mHandler.sendEmptyMessage(MESSAGE_UNSUPPORT_FORMAT);
                    updatePlayerStatus(3);
                    return;
                }
                // For a track that will be transcoded in real time, the extension must also be in
                // the transcode-capable set.
                if (isSupportRTT(playbackEntry)) {
                    if (!QMediaPlayerFactory.checkAPPSupportFormat(QMediaPlayerFactory.SUPPORT_FORMAT_TYPE_TRANSCODE, fileType)) {
                        mHandler.sendEmptyMessage(MESSAGE_UNSUPPORT_FORMAT);
                        updatePlayerStatus(3);
                        return;
                    }
                }

                // Both values are kept in fields rather than passed on, because the worker and
                // startPlayRunnable read them later, on other threads.
                mPlayThenSeekPos = startSeekMS;
                mSeekOffsetSec = seekOffsetSec;

                // The 300 ms delay is the debounce window described above. The actual start
                // happens in playRunnable.
                mAudioPlayerHandler.postDelayed(playRunnable, 300);

            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Clears every runnable that belongs to a worker's lifecycle. playRunnable calls this before
     * replacing a worker, so callbacks from the old one cannot change the status of the new one.
     */
    private void removeAllCallbacks() {
        if (mAudioPlayerHandler != null) {
            mAudioPlayerHandler.removeCallbacks(playRunnable);
            mAudioPlayerHandler.removeCallbacks(errorHandlingRunnable);
            mAudioPlayerHandler.removeCallbacks(deactivateRunnable);
            mAudioPlayerHandler.removeCallbacks(activateRunnable);
            mAudioPlayerHandler.removeCallbacks(startPlayRunnable);
            mAudioPlayerHandler.removeCallbacks(noNetworkHandlingRunnable);
        }
    }

    /**
     * Resetting the player returns it to an idle state so the next worker can set a new data
     * source on it. The worker's interrupt also closes its file stream and clears
     * mPlayNextAfterException.
     */
    private void interruptAudioPlayerThread() {
        if (mMediaPlayer != null) {
            stopMediaPlayer();
            mMediaPlayer.reset();
        }
        if (mCurrentAudioMediaPlayerThread != null) {
            mCurrentAudioMediaPlayerThread.interrupt();
        }
    }

    /**
     * auto marks an automatic advance (completion or error) rather than a user request, and
     * decides what happens at the end of the list.
     */
    private void next(boolean auto) {
        next(auto, true);
    }

    /**
     * getNextFile is defined in the base controller. directPlay is false only for
     * completion-driven advances. When nothing follows, an automatic advance stops the player,
     * while a user skip only reports status 3 if the player exists and is idle.
     */
    private void next(boolean auto, boolean directPlay) {
        QCL_AudioEntry pItem = getNextFile(directPlay);
        if (pItem != null) {
            DebugLog.log("Next Audio File: " + pItem.getFileName());
            play(pItem);
            updatePlayerStatus(8);
        } else {
            if (auto) {
                stopMediaPlayer();
            } else {
                if (mMediaPlayer != null) {
                    if (!mMediaPlayer.isPlaying()) {
                        updatePlayerStatus(3);
                    }
                }
            }
        }
    }

    /**
     * Built without a looper argument, so it is bound to the constructing thread's looper. The
     * myLooper check means messages are acted on only when that thread is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final android.os.Message msg) {
            // Toasts must be shown from the main thread. On any other thread the message is
            // silently ignored.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                String str = "";

                switch (msg.what) {
                    case MESSAGE_UNSUPPORT_FORMAT:
                        if (mContext != null) {
                            CommonResource.toastMessage((Context) mContext,
                                    mContext.getString(R.string.currently_not_support_this_music_format), Toast.LENGTH_SHORT);
                            DebugLog.log(mContext.getString(R.string.currently_not_support_this_music_format));
                        }
                        // After the unsupported-format toast, nextRunnable moves to the next track
                        // one second later. A new playback call removes that post if it comes
                        // first.
                        mAudioPlayerHandler.postDelayed(nextRunnable, 1000);
                        break;
                    case MESSAGE_DECODER_ANDROIDSDK:
                        str = "Decoder android sdk";
                        break;
                    case MESSAGE_DECODER_VLCLIB:
                        str = "Decoder vlc lib";
                        break;
                    case MESSAGE_DECODER_OTHER_APP:
                        str = "Decoder other APP";
                        break;
                    case MESSAGE_TRANSCODE_TO_MP3:
                        str = "Transcode to MP3";
                        break;
                    case MESSAGE_TRANSCODE_TO_WAV:
                        str = "Transcode to WAV";
                        break;
                    case MESSAGE_TRANSCODE_TO_FLV:
                        str = "Transcode to FLV";
                        break;

                }
                // Only the decoder and transcode codes set str, so the unsupported-format case
                // shows just its own toast.
                if (mContext != null && !str.isEmpty()) {
                    DebugToast.show(mContext, str, Toast.LENGTH_SHORT);
                    DebugLog.log(str);
                }
            }
        }
    };


    private IMediaPlayer.OnInfoListener audioInfoEvent = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            return false;
        }
    };
    /**
     * Errors are handed to errorHandlingRunnable on mAudioPlayerHandler, so exceptionHandle runs
     * on that thread and only while mPlayNextAfterException is set.
     */
    private IMediaPlayer.OnErrorListener audioErrorEvent = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int error, int extra) {
            DebugLog.logE("onError" + Integer.toString(error) + " " + Integer.toString(extra));
            // The call returns true after posting the error runnable.
            mAudioPlayerHandler.post(errorHandlingRunnable);
            return true;
        }
    };

    /**
     * activateRunnable is posted before startPlayRunnable, so the status from activation is
     * reported before the start sets status 1.
     */
    private IMediaPlayer.OnPreparedListener audioPreparedEvent = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mAudioPlayerHandler.post(activateRunnable);
            mAudioPlayerHandler.post(startPlayRunnable);
            DebugLog.log("audioPreparedEvent ");
        }
    };

    /**
     * On natural completion the end-of-track poll message is dropped, the rating of the finished
     * track is updated, and the list advances without the directPlay flag.
     */
    private IMediaPlayer.OnCompletionListener audioPlayCompletedEvent = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            DebugLog.log("audioPlayCompletedEvent");

            // getCurrentPosition may already have queued a delayed end-of-track advance. Removing
            // it here keeps one completion from advancing twice.
            checkPlayEndHandler.removeMessages(0);

            if (mAudioPlayerService != null) {
                // The entry is captured now because next() changes mCurrentAudioFile before the
                // posted runnable runs.
                final QCL_AudioEntry audioFile = mCurrentAudioFile;
                mAudioPlayerHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mAudioPlayerService != null)
                                {
                                    mAudioPlayerService.updateFastRating(audioFile);
                                }
                            }
                        });
            }
            next(true, false);
        }
    };

    /**
     * Fallback for an end of track that the player never reports: getCurrentPosition queues
     * message 0 once the position passes the duration, and this callback advances. It removes any
     * further queued copies because each position poll past the end can add one.
     */
    private Handler checkPlayEndHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            DebugLog.log("checkPlayEndHandler next()");
            next(true, false);
            checkPlayEndHandler.removeMessages(0);
            return true;
        }
    });

    /**
     * Logs buffering progress below 100 percent only, so a fully buffered stream stays quiet.
     */
    private IMediaPlayer.OnBufferingUpdateListener audioBufferingUpdateEvent = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (percent != 100) {
                DebugLog.log("Buffering " + percent + "%");
            }
        }
    };

    /**
     * One worker per track start. It resolves the source, picks and configures a backend, and
     * begins async preparation. Its results come back through the player callbacks.
     */
    public class AudioMediaPlayerThread extends Thread {

        /**
         * Kept so that interrupt and the exception path can close it. The Android player receives
         * only the descriptor taken from this stream.
         */
        FileInputStream fs = null;
        private QCL_AudioEntry currentAudioFile;

        public AudioMediaPlayerThread(QCL_AudioEntry currentAudioFile) {
            this.currentAudioFile = currentAudioFile;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // One worker at a time picks and sets up the shared player: a skip's worker waits
            // until the one before it is done.
            synchronized (mPlayerList) {
                play();
            }
        }

        /**
         * Releases every shared backend, not only this worker's, through releaseMediaPlayer.
         */
        public void destroy() {
            releaseMediaPlayer();
        }

        /**
         * Clearing mPlayNextAfterException before interrupting means an error from this abandoned
         * setup posts errorHandlingRunnable but does not trigger a skip.
         */
        @Override
        public void interrupt() {
            mPlayNextAfterException = false;
            DebugLog.log("AudioMediaPlayerThread interrupt()");

            closeFS();
            super.interrupt();
        }

        private void closeFS() {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Source priority is: a downloaded copy, then for remote http entries a box-device path or
         * a server play URL, and otherwise the entry's own path. When a network stream is needed
         * but no network is available, it pauses and reports error -1 through
         * noNetworkHandlingRunnable instead of preparing.
         */
        private void play() {
            if (currentAudioFile != null && !currentAudioFile.equals("")) {
                CommonResource.checkHeadsetControlOnOff();
                DebugLog.log("play() " + currentAudioFile.getFileName());
                mPlayNextAfterException = true;
                String realPath = "";
                String inputPath = currentAudioFile.getPath();
                String NasIP = "";
                // The server API object is fetched again on every play, so a change of signed-in
                // server since construction is picked up.
                mMusicStationAPI = CommonResource.getMusicStationAPI();
                if (mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
                    // The app-version flag is recomputed here for each track and feeds canSeek and
                    // the restart-at-offset seek path.
                    mIsMS500 = CommonResource.compareNASFWversion("5.0.0", mMusicStationAPI.getSession().getNASAppVersion()) >= 0;
                    NasIP = mMusicStationAPI.getServerId();
                }

                DownloadStatusManager.getInstance().addCallback(mDownloadStatusCallback);
                /////////////////////////
                // if the file was downloaded, play the local file.
                // otherwise play the audio from the NAS.
                /////////////////////
                boolean resOfLocalPlay = false;

                // resOfLocalPlay starts as the entry's local flag. The box-device branch below can
                // turn it on for a remote entry that maps to a local path.
                if (currentAudioFile.isLocalFile()) {
                    resOfLocalPlay = true;
                } else {
                    resOfLocalPlay = false;
                }
                // A downloaded copy wins over every other source. Its path is used as realPath,
                // and the later branch treats it like a local file.
                QCL_File downloadedFile = getDownloadedFile(currentAudioFile);
                if (downloadedFile != null) {
                    realPath = downloadedFile.getPath();

                } else if (!resOfLocalPlay && inputPath.contains("http")) {
                    QCL_Server server = null;
                    if (mMusicStationAPI != null) {
                        server = mMusicStationAPI.getServer();
                    }
                    String filePath = currentAudioFile.getFilePath();
                    String songRealPath = currentAudioFile.getRealPath();
                    DebugLog.log("realPath = " + songRealPath);
                    // On a box device, an auto-mode remote server maps the track to a path on
                    // local storage. It uses the song's real path first, then the file path under
                    // the local root, adding a leading slash if missing.
                    if (server != null && QCL_BoxServerUtil.isTASDevice()) {
                        // For example, a file path of music/a.flac becomes the local root followed
                        // by /music/a.flac, and the entry is then played as local.
                        if (server.isTVRemoteByAuto()) {
                            if (songRealPath != null && !songRealPath.equals("")) {
                                realPath = QCL_BoxServerUtil.getTasLocalRealTransferPath(server, songRealPath, false);
                            } else if (filePath != null && !filePath.equals("")) {
                                String localPath = filePath;
                                if (!localPath.startsWith("/")) {
                                    localPath = "/" + localPath;
                                }
                                localPath = QCL_BoxServerUtil.getTASLocalPath() + localPath;
                                realPath = localPath;
                            } else {
                                realPath = "";
                            }
                            resOfLocalPlay = true;
                        } else {
                            // Same box device but not in auto mode: the track is streamed from the
                            // server's play URL.
                            realPath = mMusicStationAPI.getPlayURL(currentAudioFile);
                        }
                    } else {
                        // Off box devices, a network check comes before asking for the play URL.
                        // Without a network, the player is reset and the worker ends here, before
                        // any backend is chosen.
                        if (CommonResource.checkNetworkAvailable(mContext, server)) {
                            realPath = mMusicStationAPI.getPlayURL(currentAudioFile);
                        } else {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.reset();
                            }
                            // Posted rather than run directly so that the pause and the status
                            // change happen on the handler thread.
                            mAudioPlayerHandler.post(noNetworkHandlingRunnable);
                            return;
                        }
                    }

                } else {
                    realPath = getFileURL(currentAudioFile);
                }
                String newPlayUrl = "";
                try {
                    // Status 4 is reported from the handler thread while the source is being
                    // prepared.
                    mAudioPlayerHandler.post(deactivateRunnable);

                    // Both backends are created once and then reused. Later tracks only reset the
                    // previously selected player before a new data source is set.
                    if (mMediaPlayer == null) {
                        mPlayerList.clear();
                        mPlayerList.add(QMediaPlayerFactory.getMediaPlayer(mContext, QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID));
                        mPlayerList.add(QMediaPlayerFactory.getMediaPlayer(mContext, QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC));
                    } else {
                        mMediaPlayer.reset();
                    }

                    // The VLC backend is preferred whenever it supports the extension. The
                    // transcoding branch below may override this choice.
                    String mFileType = currentAudioFile.getExtension();
                    if (QMediaPlayerFactory.checkSupportFormat(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC, mFileType)) {
                        mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC - 1);
                        mHandler.sendEmptyMessage(MESSAGE_DECODER_VLCLIB);
                    } else {
                        mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID - 1);
                        mHandler.sendEmptyMessage(MESSAGE_DECODER_ANDROIDSDK);
                    }

                    //to get next audioEntry
                    QCL_AudioEntry nextAudioEntry = null;
                    // The next entry is found by reference identity. Its presence later decides,
                    // for untranscoded remote tracks, whether to stream or to look for a
                    // downloaded copy.
                    for (int i = 0; i < mAudioList.size(); i++) {
                        if (currentAudioFile == mAudioList.get(i)) {
                            if (i + 1 < mAudioList.size()) {
                                nextAudioEntry = mAudioList.get(i + 1);
                            }
                            break;
                        }
                    }

                    // This branch covers remote tracks without a downloaded copy. Local and
                    // downloaded sources go to the else branch, which always opens a file path.
                    if (!resOfLocalPlay && downloadedFile == null) {
                        if (isSupportRTT(currentAudioFile)) {
                            // When the play URL already carries the from=gphone marker, the
                            // transcode parameter replaces the marker. Otherwise it is appended to
                            // the URL.
                            boolean isFromgphone = realPath.contains("&from=gphone");
                            if (isFromgphone) {
                                // When the firmware comparisons fall between 4.1.2 and 4.2.0, mp3
                                // transcoding on the Android player is forced, whatever the
                                // configured format.
                                if (mMusicStationAPI != null && (CommonResource.compareNASFWversion("4.1.2", mMusicStationAPI.getSession().getFirmwareVersion()) >= 0
                                        && CommonResource.compareNASFWversion("4.2.0", mMusicStationAPI.getSession().getFirmwareVersion()) < 0)) {
                                    mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_MP3);
                                    realPath = realPath.replace("&from=gphone", "&tt=mp3");
                                    mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID - 1);
                                    mHandler.sendEmptyMessage(MESSAGE_DECODER_ANDROIDSDK);
                                } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
                                    mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_MP3);
                                    realPath = realPath.replace("&from=gphone", "&tt=mp3");
                                } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
                                    mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_WAV);
                                    realPath = realPath.replace("&from=gphone", "&tt=wav");
                                } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 2) {
                                    mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_FLV);
                                    realPath = realPath.replace("&from=gphone", "");
                                    mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC - 1);
                                    mHandler.sendEmptyMessage(MESSAGE_DECODER_VLCLIB);
                                }
                            } else {
                                if (mMusicStationAPI != null && (CommonResource.compareNASFWversion("4.1.2", mMusicStationAPI.getSession().getFirmwareVersion()) >= 0
                                        && CommonResource.compareNASFWversion("4.2.0", mMusicStationAPI.getSession().getFirmwareVersion()) < 0)) {
                                    mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_MP3);
                                    realPath += ("&tt=mp3");
                                    mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID - 1);
                                    mHandler.sendEmptyMessage(MESSAGE_DECODER_ANDROIDSDK);
                                } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
                                    mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_MP3);
                                    realPath += ("&tt=mp3");
                                } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
                                    mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_WAV);
                                    realPath += ("&tt=wav");
                                } else if (SystemConfig.REALTIME_TRANSCODE_FORMAT == 2) {
                                    mHandler.sendEmptyMessage(MESSAGE_TRANSCODE_TO_FLV);
                                    realPath = "" + realPath;
                                    mMediaPlayer = mPlayerList.get(QMediaPlayerFactory.MEDIAPLAYER_TYPE_VLC - 1);
                                    mHandler.sendEmptyMessage(MESSAGE_DECODER_VLCLIB);
                                }
                            }

                            // Checked again because a copy may have finished downloading since the
                            // start of this method. A zero-length file is not treated as a
                            // downloaded copy.
                            QCL_File rttDownloadedFile = getDownloadedFile(currentAudioFile);
                            if (rttDownloadedFile != null && rttDownloadedFile.length() > 0) {
                                //play the local downloaded file
                                if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID) {
                                    fs = new FileInputStream(rttDownloadedFile);
                                    mMediaPlayer.setDataSource(fs.getFD());
                                } else {
                                    String playlocalData = "file://" + rttDownloadedFile;
                                    mMediaPlayer.setDataSource(playlocalData);
                                }
                                mIsRRT = false;
                            } else {
                                //play the Nas file.
                                if (!currentAudioFile.getFileType().equals("radio")) {
                                    // Radio entries get no ss parameter. Other tracks request the
                                    // stream from mSeekOffsetSec seconds, for example &ss=90 to
                                    // begin 90 seconds in.
                                    realPath = realPath + "&ss=" + mSeekOffsetSec;
                                }
                                // https URLs are passed to
                                // CommonResource.getUrlFromTransferHttpServer with the server id,
                                // and the URL it returns is played. Other URLs are used unchanged.
                                if (realPath.startsWith("https:")) {
                                    newPlayUrl = CommonResource.getUrlFromTransferHttpServer(mContext, realPath, NasIP);
                                } else {
                                    newPlayUrl = realPath;
                                }

                                mMediaPlayer.setDataSource(newPlayUrl);
                                mIsRRT = true;
                            }
                            DebugLog.log("AudioMediaPlayerThread newPlayUrl: " + newPlayUrl);

                        } else {
                            // Untranscoded remote track: it streams directly when another entry
                            // follows and the device is not a box device. Otherwise it prefers an
                            // existing downloaded copy and streams only without one.
                            if (null != nextAudioEntry && !QCL_BoxServerUtil.isTASDevice()) {
                                if (realPath.startsWith("https:")) {
                                    newPlayUrl = CommonResource.getUrlFromTransferHttpServer(mContext, realPath, NasIP);
                                } else {
                                    newPlayUrl = realPath;
                                }
                                mMediaPlayer.setDataSource(newPlayUrl);
                            } else {
                                QCL_File localDownloadedFile = getDownloadedFile(currentAudioFile);
                                if (localDownloadedFile != null && localDownloadedFile.exists()) {
                                    //File exist, play the local file.
                                    if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID) {
                                        fs = new FileInputStream(localDownloadedFile);
                                        mMediaPlayer.setDataSource(fs.getFD());
                                    } else {
                                        String playlocalData = "file://" + localDownloadedFile.getPath();
                                        mMediaPlayer.setDataSource(playlocalData);
                                    }
                                } else {
                                    if (realPath.startsWith("https:")) {
                                        newPlayUrl = CommonResource.getUrlFromTransferHttpServer(mContext, realPath, NasIP);
                                    } else {
                                        newPlayUrl = realPath;
                                    }
                                    mMediaPlayer.setDataSource(newPlayUrl);
                                }
                            }
                            DebugLog.log("AudioMediaPlayerThread MEDIAPLAYER_TYPE:" + Integer.toString(QMediaPlayerFactory.getPlayerType(mMediaPlayer)));
                            DebugLog.log("AudioMediaPlayerThread newPlayUrl: " + newPlayUrl);
                            mIsRRT = false;
                        }

                        DebugLog.log("AudioMediaPlayerThread playUrl: " + realPath);
                    } else {
                        //play the local file.
                        if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID) {
                            QCL_File file = new QCL_File(mContext, realPath);
                            fs = new FileInputStream(file);
                            mMediaPlayer.setDataSource(fs.getFD());
                        } else {
                            String playUrl = "file://" + realPath;
                            mMediaPlayer.setDataSource(playUrl);
                        }
                        // A local file cannot be requested from an offset, so the stored offset
                        // becomes a post-start seek. For example, 125 seconds becomes
                        // mPlayThenSeekPos 125000, and the offset is zeroed so getCurrentPosition
                        // does not add it again.
                        if (mSeekOffsetSec > 0) {
                            mPlayThenSeekPos = mSeekOffsetSec * 1000;
                            mSeekOffsetSec = 0;
                        }
                        mIsRRT = false;
                        mIsMS500 = false;
                    }
                    // Listeners are attached on every track because the selected backend may
                    // differ from the previous track's.
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setOnCompletionListener(audioPlayCompletedEvent);
                    mMediaPlayer.setOnPreparedListener(audioPreparedEvent);
                    mMediaPlayer.setOnInfoListener(audioInfoEvent);
                    mMediaPlayer.setOnErrorListener(audioErrorEvent);
                    mMediaPlayer.setOnBufferingUpdateListener(audioBufferingUpdateEvent);

                    // Preparation finishes asynchronously. audioPreparedEvent then posts the
                    // start.
                    mMediaPlayer.prepareAsync();
                    DebugLog.log("AudioMediaPlayerThread prepareAsync: ");
                    // Looping is enabled only for loop status 1. setRepeatMode applies the same
                    // rule to a player that is already loaded.
                    mMediaPlayer.setLooping(mCurrentLoopStatus == 1);
                } catch (Exception e) {
                    DebugLog.log(e);
                    DebugLog.logE("AudioMediaPlayerThread Exception play audio");
                    mAudioPlayerHandler.post(errorHandlingRunnable);
                    closeFS();
                }

                // With auto-download on, a streamed remote track that has no downloaded copy is
                // queued for download.
                if (SystemConfig.AUTO_DOWNLOAD && downloadedFile == null && !resOfLocalPlay && inputPath.contains("http")) {
                    ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
                    audioEntryList.add(currentAudioFile);

                    OperationTaskInitInfo initInfo = new OperationTaskInitInfo(mContext, mMusicStationAPI.getServer());
                    OperationTaskParam params = new OperationTaskParam.Builder()
                            .setFileItemList(audioEntryList)
                            .build();
                    new OperationAsyncTask(initInfo, params, null).execute(OperationTaskDefineValue.ActionCode.ADD_TO_AUTO_DOWNLOAD);
                } else if (SystemConfig.AUTO_DOWNLOAD && downloadedFile != null) {
                    //notify Download status
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.setAutoDownload(true);
                    TaskResult taskResult = new TaskResult();
                    taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                    mDownloadStatusCallback.onDownloadStatusUpdated(downloadTask, taskResult, currentAudioFile);
                }
            }
        }
    }

    /**
     * Returns the path unchanged when it already ends with the extension (given with or without a
     * dot). Otherwise it joins path and file name: "/music" + "a b.flac" gives "/music/a b.flac".
     */
    private String getFileURL(QCL_AudioEntry item) {
        String ret = "";
        String path = "";
        String slash = "";
        String file = "";

        if (item != null) {
            String ext = item.getExtension();
            if (ext.contains(".")) {
                if (item.getPath().endsWith(ext)) {
                    return item.getPath();
                }
            } else {
                if (item.getPath().endsWith("." + ext)) {
                    return item.getPath();
                }
            }

            path = item.getPath();
            if (!path.endsWith("/"))
                slash = "/";
            file = item.getFileName();
            ret = path + slash + file;
        }

        return ret;
    }

    /**
     * A negative position stops playback. A position past the end wraps to the first entry: with 4
     * entries, position 4 plays index 0.
     */
    private void playItem(int position) {
        if (mAudioList.size() > 0) {
            if (position >= 0) {
                if (position >= mAudioList.size())
                    position = 0;
                QCL_AudioEntry item = mAudioList.get(position);
                playback(item);
            } else {
                stopMediaPlayer();
            }
        } else {
            stopMediaPlayer();
        }
    }

    /**
     * Negative positions insert at the front. Others are clamped to the list size, so
     * Integer.MAX_VALUE means append: with 5 entries, nPos MAX_VALUE becomes 5.
     */
    private void addToPlayList(ArrayList<QCL_AudioEntry> playlist, int nPos) {
        int Dest = 0;
        int nSize = playlist.size();
        if (nPos < 0) {
            nPos = 0;
        } else if (mAudioList != null) {
            Dest = mAudioList.size();
        }
        // Creates the list if needed and grows capacity for the combined size before the insert.
        ensurePlayListCapacity(nSize + Dest);
        if (nPos > Dest) {
            nPos = Dest;
        }
        mAudioList.addAll(nPos, playlist);
    }

    /**
     * Lazily creates the playlist. Callers may pass a count below the current size, in which case
     * nothing changes.
     */
    private void ensurePlayListCapacity(int nMinCount) {
        if (mAudioList == null) {
            mAudioList = new AudioPlayList();
        }
        if (nMinCount > mAudioList.size()) {
            mAudioList.ensureCapacity(nMinCount);
        }
    }

    /**
     * Forwards a playlist change code to the status listener. Code 65536 is sent after bulk list
     * changes.
     */
    private void notifyChange(int nchangeStatus) {
        if (mAudioPlayerStatusListener != null) {
            mAudioPlayerStatusListener.notifyChange(nchangeStatus);
        }
    }

    /**
     * Runs on mAudioPlayerHandler after a player error or a failed setup. It is ignored once the
     * worker that caused it has been interrupted.
     */
    Runnable errorHandlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayNextAfterException)
                exceptionHandle();
        }
    };

    /**
     * Posted by the worker while the source is prepared, and removed by removeAllCallbacks when a
     * newer worker takes over.
     */
    Runnable deactivateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayerStatus(4);
        }
    };

    Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayerStatus(5);
        }
    };

    /**
     * Runs after preparation. It reports status 1, starts the player, applies a one-shot pause,
     * and performs any pending seek on a separate thread so the handler thread is not blocked.
     */
    Runnable startPlayRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayerStatus(1);

            if (mMediaPlayer != null) {
                if (!mMediaPlayer.isPlaying()) {
                    try {
                        DebugLog.log("mediaplayer: start");
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        DebugLog.logE("mediaplayer: start() error");
                        DebugLog.log(e);
                        exceptionHandle();
                    }
                }
                // Captured in a local before the seek thread starts, so that thread uses the mode
                // that held at start time.
                boolean rttSeekWhenMS = mIsRRT && mIsMS500;
                if (mPauseAfterPlayOnce && (!rttSeekWhenMS || mPlayThenSeekPos == -1)) {
                    mPauseAfterPlayOnce = false;
                    pause();
                }
                // When an offset restart is pending, the one-shot pause is kept for the restarted
                // stream. That stream's own startPlayRunnable then sees no pending seek and
                // pauses.
                if (mPlayThenSeekPos != -1) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                int msec = mPlayThenSeekPos;
                                // The target is clamped to between 0 and the duration. For
                                // example, -10 becomes 0, and 400000 with a duration of 300000
                                // becomes 300000.
                                msec = Math.max(msec, 0);
                                msec = Math.min(msec, getDuration());
                                mPlayThenSeekPos = -1;
                                if (rttSeekWhenMS) {
                                    playback(msec / 1000);
                                } else {
                                    // Retries seek up to 20 times, 50 ms apart, until the reported
                                    // position reaches the target. It stops early if seek reports
                                    // -1 because seeking is not allowed.
                                    for (int i = 20; getCurrentPosition() < msec && i > 0; i--) {
                                        if (seek(msec) == -1)
                                            break;
                                        sleep(50);
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (mAudioPlayerStatusListener != null) {
                                mAudioPlayerStatusListener.onPlayerStatusChanged(12);
                            }
                        }
                    }.start();
                }
            } else {
                updatePlayerStatus(0);
                DebugLog.log("Media player: null and do nothing");
            }

        }
    };

    /**
     * Runs when no network is available for a stream. The worker reference is cleared so the next
     * playback() starts a new worker rather than resuming.
     */
    Runnable noNetworkHandlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            mCurrentAudioMediaPlayerThread = null;
            updatePlayerStatus(2);

            if (mAudioPlayerErrorListener != null) {
                mAudioPlayerErrorListener.onAudioError(-1, 0);
            }
        }
    };

    /**
     * Replaces any earlier worker, clearing its pending runnables first, and then starts a new one
     * for the current entry. When no entry is current, it falls back to the first playlist entry.
     */
    Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentAudioMediaPlayerThread != null) {
                removeAllCallbacks();
                mCurrentAudioMediaPlayerThread = null;
            }

            if (mCurrentAudioFile != null) {
                mCurrentAudioMediaPlayerThread = new AudioMediaPlayerThread(mCurrentAudioFile);
            } else {
                if (mAudioList != null && mAudioList.size() > 0) {
                    mCurrentAudioFile = mAudioList.get(0);
                    mCurrentAudioMediaPlayerThread = new AudioMediaPlayerThread(mCurrentAudioFile);
                }
            }
            if (mCurrentAudioMediaPlayerThread != null) {
                mCurrentAudioMediaPlayerThread.start();
            }
        }
    };

    /**
     * Posted with a delay after an unsupported-format toast so the list advances automatically.
     */
    Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            next(true);
        }
    };

    /**
     * Watches download results for the current track. When its auto-download leaves transfer
     * statuses 4, 11 and 5, the following track is queued for auto-download ahead of time.
     */
    private DownloadStatusManager.Callback mDownloadStatusCallback = new DownloadStatusManager.Callback() {

        @Override
        public void onDownloadStatusUpdated(final DownloadTask downloadTask, TaskResult taskResult, QCL_AudioEntry item) {
            if (mCurrentAudioFile != null) {
                if (mCurrentAudioFile.getLinkID().equals(item.getLinkID())) { // The current track change status
                    if (downloadTask != null && downloadTask.isAutoDownload() &&
                            item.getTransferStatus() != 4 &&
                            item.getTransferStatus() != 11 &&
                            item.getTransferStatus() != 5) {
                        // Auto-downloading track has status changed to other status.
                        int curPos = mAudioList.indexOf(mCurrentAudioFile);
                        int nextPos = -1;
                        // The following position depends on loop status 2 or 0. For example, with
                        // 4 entries and the current at index 3, loop status 2 wraps to 0, loop
                        // status 0 gives none, and any other loop status queues nothing.
                        if (mCurrentLoopStatus == 2) {
                            nextPos = (curPos + 1) % mAudioList.size();
                        } else if (mCurrentLoopStatus == 0) {
                            int temp = curPos + 1;
                            if (temp < mAudioList.size()) {
                                nextPos = temp;
                            }
                        }

                        // A one-entry list under loop status 2 wraps to itself. That case is
                        // skipped so the current track is not queued again.
                        if (nextPos != -1 && nextPos != curPos) {
                            QCL_AudioEntry nextSong = mAudioList.get(nextPos);
                            String downloadFolder = FileListManagerUtil.getDownloadPath(mContext);
                            FileListManagerUtil.ensureDownloadFolderExist(mContext);
                            DownloadedFile dlFile = null;
                            if(mDownloadAudioManager != null &&
                                    mMusicStationAPI != null && mMusicStationAPI.getServer() != null &&
                                    nextSong != null && !nextSong.getSongID().isEmpty())
                            {
                                dlFile = mDownloadAudioManager.getDownloadedFile(mContext, downloadFolder, mMusicStationAPI.getServer(), nextSong);
                            }
                            // Same conditions as the worker's own auto-download: not yet
                            // downloaded, not local, and an http path. The transfer status is
                            // reset to 0 before the entry is queued.
                            if (SystemConfig.AUTO_DOWNLOAD && dlFile == null && !nextSong.isLocalFile() && nextSong.getPath().contains("http")) {
                                ArrayList<QCL_AudioEntry> audioEntryList = new ArrayList<>();
                                nextSong.setTransferStatus(0);
                                audioEntryList.add(nextSong);

                                OperationTaskInitInfo initInfo = new OperationTaskInitInfo(mContext, mMusicStationAPI.getServer());
                                OperationTaskParam params = new OperationTaskParam.Builder()
                                        .setFileItemList(audioEntryList)
                                        .build();
                                new OperationAsyncTask(initInfo, params, null).execute(OperationTaskDefineValue.ActionCode.ADD_TO_AUTO_DOWNLOAD);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onAllDownloadStatusUpdated() {

        }
    };

    /**
     * Returns a downloaded copy only when the download manager, the server API, the server, the
     * entry and a song id are all present and storage permission is granted. Otherwise it returns
     * null.
     */
    private QCL_File getDownloadedFile(QCL_AudioEntry item) {
        if (mDownloadAudioManager != null && mMusicStationAPI != null &&
                mMusicStationAPI.getServer() != null && item != null && !item.getSongID().isEmpty()) {
            // Without storage permission the track is treated as not downloaded, so it is
            // streamed.
            if (!CommonResource.hasStoragePermission(mContext)) {
                return null;
            }
            String downloadFolder = FileListManagerUtil.getDownloadPath(mContext);
            return mDownloadAudioManager.getDownloadedFile(mContext, downloadFolder, mMusicStationAPI.getServer(), item);
        }
        return null;
    }

    @Override
    public void initController() {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    @Override
    public void deinitStatus() {

    }

    @Override
    public void connectDevice(String deviceName, String deviceAddress) {

    }

    @Override
    public void play() {
        playback();
    }

    @Override
    public void play(QCL_AudioEntry item) {
        playback(item);
    }

    @Override
    public void play(QCL_AudioEntry item, int msec) {
        playback(item, msec);
    }

    @Override
    public void pause() {
        pauseMediaPlayer();
    }

    @Override
    public void stop() {
        stopMediaPlayer();
    }

    @Override
    public void previous() {
        // getPreviousFile comes from the base controller. With no previous entry, only an idle
        // existing player gets status 3.
        QCL_AudioEntry item = getPreviousFile();

        if (item != null) {
            DebugLog.log("Previous Audio File: " + item.getFileName());
            play(item);
            updatePlayerStatus(8);
        } else {
            // A player that is still playing is left untouched when there is no previous entry.
            if (mMediaPlayer != null) {
                if (!mMediaPlayer.isPlaying()) {
                    this.updatePlayerStatus(3);
                }
            }
        }
    }

    @Override
    public void next() {
        next(false);
    }

    /**
     * Stops playback, empties the playlist and interrupts the worker, but keeps the player
     * objects. release() also frees them.
     */
    @Override
    public void reset() {
        stopMediaPlayer();
        mCurrentAudioFile = null;
        clearPlaylist();
        updatePlayerStatus(0);
    }

    /**
     * The reset comes first so the playlist and worker are cleared before the backends are
     * released.
     */
    @Override
    public void release() {
        reset();
        releaseMediaPlayer();
    }

    @Override
    public void setRepeatMode(int mode) {
        // The base class records the mode first. The looping flag is then derived from
        // mCurrentLoopStatus, so it takes effect on the loaded track without restarting it.
        super.setRepeatMode(mode);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(mCurrentLoopStatus == 1);
        }
    }

    @Override
    public void setPlayerStatusListener(AudioPlayerStatusListener l) {
        this.mAudioPlayerStatusListener = l;
    }

    @Override
    public void setErrorListener(AudioErrorListener l) {
        this.mAudioPlayerErrorListener = l;
    }

    @Override
    public int getPlayerStatus() {
        return mAudioPlayerStatus;
    }

    @Override
    public QCL_AudioEntry getCurrentPlaybackFile() {
        // With no current entry, the first playlist entry becomes current as a side effect.
        if (mCurrentAudioFile == null && mAudioList.size() > 0) {
            mCurrentAudioFile = mAudioList.get(0);
        }
        return mCurrentAudioFile;
    }

    @Override
    public void clearPlaylist() {
        if (mAudioList != null) {
            mAudioList.clear();
            mCurrentAudioFile = null;
        }
        // The worker is interrupted even when the list was null, so no track set up before the
        // clear can start afterwards.
        interruptAudioPlayerThread();
    }

    /**
     * Returns -1 when seeking is not allowed. A restart at an offset returns 0. Otherwise it
     * returns the clamped position passed to seekTo.
     */
    @Override
    public int seek(int msec) {
        int newPos = -1;
        if (canSeek() == false)
            return newPos;

        if (mIsRRT && mIsMS500) {
            // real-time transcoding restarts the stream at the new offset
            playback(msec / 1000);
        } else if (mMediaPlayer != null) {
            // For example, -500 becomes 0, and 400000 with a duration of 300000 becomes 300000.
            newPos = msec < 0 ? 0 : msec;
            int duration = getDuration();
            newPos = newPos > duration ? duration : newPos;
            mMediaPlayer.seekTo(newPos);
            return newPos;
        }
        return 0;
    }

    @Override
    public void addPlaylistItems(ArrayList<QCL_AudioEntry> playlist, int mode) {
        synchronized (this) {
            // Mode 1 inserts right after the current entry (found by identity), mode 0 inserts at
            // the front, and any other mode appends. For example, with 5 entries and the current
            // at index 2, mode 1 inserts at index 3.
            if (mode == 1) {
                if (mAudioList != null) {
                    int nCur = -1;
                    if (mCurrentAudioFile != null) {
                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (mCurrentAudioFile == mAudioList.get(i)) {
                                nCur = i;
                                break;
                            }
                        }
                    }
                    // With no current entry, nCur goes from -1 to 0, so mode 1 then inserts at the
                    // front.
                    nCur++;
                    if (nCur < mAudioList.size()) {
                        addToPlayList(playlist, nCur);
                    } else {
                        // When the current entry is last, the insertion index equals the size, and
                        // the items are appended through the MAX_VALUE clamp.
                        addToPlayList(playlist, mAudioList.size() == 0 ? 0 : Integer.MAX_VALUE);
                    }
                }
            } else {
                if (mode == 0) {
                    addToPlayList(playlist, 0);
                } else {
                    addToPlayList(playlist, Integer.MAX_VALUE);
                }
            }

            this.notifyChange(65536);

            // After the first items are added to an empty player, the first entry becomes current
            // and status 3 is reported, ready for play().
            if (mCurrentAudioFile == null) {
                mCurrentAudioFile = mAudioList.get(0);
                updatePlayerStatus(3);
            }
        }
    }

    /**
     * Removes each requested item, matching by reference or by equal non-empty file path. If the
     * current track was removed, playback moves to whatever entry now sits at its old index.
     */
    @Override
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> playList) {
        synchronized (this) {
            int nCurPos = -1;
            if (playList != null && playList.size() > 0) {
                QCL_AudioEntry videoItem = null;
                Iterator<QCL_AudioEntry> iter = playList.iterator();
                String tempFilePath;
                while (iter.hasNext()) {
                    videoItem = iter.next();
                    tempFilePath = videoItem.getFilePath();
                    // The scan runs from the end so removals do not shift indices still to be
                    // visited. An identity match stops the scan for this item, while a path match
                    // keeps scanning and can remove several entries.
                    for (int i = mAudioList.size() - 1; i >= 0; i--) {
                        if (videoItem == mAudioList.get(i)) {
                            mAudioList.remove(i);
                            if ((videoItem == mCurrentAudioFile)) {
                                nCurPos = i;
                            } else if (i < nCurPos) {
                                nCurPos--;
                            }
                            break;
                        } else {
                            // Items built separately but pointing to the same file count as the
                            // same track, as long as the path is not empty.
                            if (!tempFilePath.isEmpty() && tempFilePath.equals(mAudioList.get(i).getFilePath())) {
                                mAudioList.remove(i);
                                if (!tempFilePath.isEmpty() && mCurrentAudioFile != null && tempFilePath.equals(mCurrentAudioFile.getFilePath())) {
                                    nCurPos = i;
                                } else if (i < nCurPos) {
                                    nCurPos--;
                                }
                            }
                        }
                    }
                }
            }
            // An empty list also clears the current entry and interrupts the worker before any
            // replay is tried.
            if (mAudioList.size() == 0) {
                clearPlaylist();
            }
            // For example, in [A, B, C] with B current, deleting B leaves nCurPos 1 and plays C.
            // Deleting C while C is current gives 2, which playItem wraps to A.
            if (nCurPos > -1) {
                playItem(nCurPos);
            }
        }
    }

    @Override
    public ArrayList<QCL_AudioEntry> getPlaylist() {
        // After initStatus, the first playlist read marks the status as ready again and sends
        // status 12 to the listener once.
        if (!mPlayerStatusReady) {
            mPlayerStatusReady = true;

            if (mAudioPlayerStatusListener != null) {
                mAudioPlayerStatusListener.onPlayerStatusChanged(12);
            }
        }

        if (mAudioList == null) {
            mAudioList = new AudioPlayList();
        }
        return mAudioList.getCurrentPlaylist();
    }


    /**
     * A transcoded stream takes its length only from the entry's play-time metadata, with an empty
     * value read as 0. In other modes the metadata is used when present, falling back to the
     * player's duration while it is playing or in status 1 or 2.
     */
    @Override
    public int getDuration() {
        int duration = 0;
        String durationStr = "0";

        // The transcoded branch has no try block, so a parse failure propagates to the caller.
        if (mIsRRT) {
            if (mCurrentAudioFile != null) {
                durationStr = mCurrentAudioFile.getAudioPlayTime();
            }
            if (durationStr != null) {
                durationStr = durationStr.equals("") ? "0" : durationStr;
                duration = Integer.parseInt(durationStr);
            }
        } else {
            try {
                if (mCurrentAudioFile != null) {
                    durationStr = mCurrentAudioFile.getAudioPlayTime();
                }
                if (durationStr != null) {
                    durationStr = durationStr.equals("") ? "0" : durationStr;
                    duration = Integer.parseInt(durationStr);
                }

                // Metadata that is missing or 0 falls back to the player, which is only queried
                // while it is playing or in status 1 or 2, and yields 0 otherwise.
                if (durationStr == null || durationStr.equals("0")) {
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying() || mAudioPlayerStatus == 2 || mAudioPlayerStatus == 1) {
                            duration = mMediaPlayer.getDuration();
                        } else {
                            duration = 0;
                        }
                    } else {
                        duration = 0;
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        return duration;
    }

    /**
     * Reports the player position plus the stream's start offset. For example, a stream requested
     * from 90 seconds with the player at 5000 ms gives 95000. Reaching the duration also arms the
     * end-of-track fallback.
     */
    @Override
    public int getCurrentPosition() {
        int position = 0;
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying() || mAudioPlayerStatus == 2 || mAudioPlayerStatus == 1) {
                    // The player is queried only while it is playing or in status 1 or 2. In other
                    // states the position is 0.
                    position = mMediaPlayer.getCurrentPosition() + mSeekOffsetSec * 1000;
                } else {
                    position = 0;
                }

                int dur = getDuration();
                // Each poll at or past the end queues an advance for one second later. Completion
                // removes it, and if completion never arrives, checkPlayEndHandler advances.
                if (dur > 0 && position >= dur) {
                    checkPlayEndHandler.sendEmptyMessageDelayed(0, 1000);
                }
            } else {
                position = 0;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return position;
    }

    @Override
    public void changeAudioListData(int position, QCL_AudioEntry item) {
        if (mAudioList != null)
            mAudioList.set(position, item);
    }

    @Override
    public void setVolume(int iVolume) {
        // Values are clamped to the range 0 to the stream maximum before they are applied. No
        // flags are passed, so no volume panel is shown.
        int iDefaultVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (iVolume > iDefaultVol) {
            iVolume = iDefaultVol;
        } else if (iVolume < 0) {
            iVolume = 0;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iVolume, 0);
    }

    @Override
    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isNowPlayinglistReady() {
        return mNowPlayingListReady;
    }

    @Override
    public boolean isPlayerStatusReady() {
        return mPlayerStatusReady;
    }

    @Override
    public void initStatus() {
        mPlayerStatusReady = false;
    }

    /**
     * Seeking is refused only for a transcoded stream when the 5.0.0 app-version flag is off.
     * Local and untranscoded sources can always seek.
     */
    @Override
    public boolean canSeek() {
        return !mIsRRT || mIsMS500;
    }

    @Override
    public void setHandlerCallback(Handler handler) {

    }

    /**
     * Decides whether a remote track will be transcoded in real time. It requires the RTT setting,
     * app-side support for the configured format, a server that passes the firmware checks, and an
     * extension other than mp3 or flv.
     */
    public boolean isSupportRTT(QCL_AudioEntry entry)
    {
        if(entry == null)
            return false;

        if(entry.isLocalFile())
            return false;

        // the session of the server signed in now (the one kept may be of a server left since)
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        boolean isTurnOnRTT = SystemConfig.TURN_ON_RTT;
        int rttFormat = SystemConfig.REALTIME_TRANSCODE_FORMAT;
        // Maps the configured format to a support code: format 0 gives 3, format 1 gives 5, and
        // any other value gives 4.
        int supportType = rttFormat == 0 ? 3 : (rttFormat == 1 ? 5 : 4);
        boolean canRTT = CommonResource.checkAPPVersionSupport(supportType, mMusicStationAPI) == 1 ? true : false;

        int compare = 0;
        // When there is no API object, compare stays 0. canRTTNAS is still false because it also
        // requires a non-null API.
        if(mMusicStationAPI != null)
        {
            compare = CommonResource.compareNASFWversion("4.1.2", mMusicStationAPI.getSession().getFirmwareVersion());
        }
        // The server qualifies when the 4.1.2 comparison is non-negative. Within the range below
        // 4.2.0, it qualifies only when the platform info equals 2.
        boolean canRTTNAS = (mMusicStationAPI != null && compare >= 0) ? true : false;
        if(canRTTNAS)
        {
            compare = CommonResource.compareNASFWversion("4.1.2", mMusicStationAPI.getSession().getFirmwareVersion());
            if(compare >= 0)
            {
                compare = CommonResource.compareNASFWversion("4.2.0", mMusicStationAPI.getSession().getFirmwareVersion());
                if(compare < 0)
                {
                    if(mMusicStationAPI != null)
                    {
                        if(mMusicStationAPI.getPlatformInfo() != 2)
                        {
                            canRTTNAS = false;
                        }
                    }
                }
            }
        }

        String extensionStr = entry.getExtension();
        // mp3 and flv entries are never transcoded, whatever their case. They are streamed as they
        // are.
        if(extensionStr != null && (extensionStr.equalsIgnoreCase("mp3") || extensionStr.equalsIgnoreCase("flv")))
            return false;

        return isTurnOnRTT && canRTT && canRTTNAS && canRTTNAS;
    }

    /**
     * Replaces the whole playlist, notifies listeners, reshuffles around the chosen item when
     * shuffle status is 1, and starts that item.
     */
    @Override
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> playlist, QCL_AudioEntry item, int seekMsec) {
        synchronized (this) {
            if (mAudioList == null) {
                mAudioList = new AudioPlayList();
            }
            // The list is cleared in place rather than replaced, so holders of this list object
            // see the new contents.
            mAudioList.clear();
            mAudioList.addAll(playlist);

            this.notifyChange(65536);

            // Reshuffling comes before playback so that the shuffle order is built around the item
            // about to play.
            if (mCurrentShuffleStatus == 1)
                resetRandomAudioList(item);

            // 0 is the start of the track, not a seek to do after it starts (-1)
            playback(item, seekMsec > 0 ? seekMsec : -1);
        }
    }

    /**
     * Raises the level by one step, capped at the maximum. The ADJUST_SAME call that follows
     * changes nothing but, with FLAG_SHOW_UI, shows the system volume panel.
     */
    @Override
    public void volumeUp() {
        if (mAudioManager == null)
            return;
        int iVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int iDefaultVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        iVolume = ((iVolume + 1) > iDefaultVol) ? iDefaultVol : (iVolume + 1);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iVolume, 0);
        // Applies no further change and only shows the system volume panel, because
        // setStreamVolume was called without flags.
        mAudioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME,
                AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void volumeDown() {
        if (mAudioManager == null)
            return;
        int iVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int iDefaultVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        iVolume = ((iVolume - 1) < 0) ? 0 : (iVolume - 1);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iVolume, 0);
        mAudioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME,
                AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void setPauseAfterPlayOnce(Boolean b) {
        this.mPauseAfterPlayOnce = b;
    }

    /**
     * Reloads a track at a position and keeps the previous play state. A playing track is paused
     * first, and an idle one gets a one-shot pause so startPlayRunnable pauses it right after
     * starting.
     */
    public void replayVlc(boolean wasPlaying, QCL_AudioEntry item, int pos) {
        DebugLog.log("mantis 0048968 - replayVlc() called !");

        DebugLog.log("mantis 0048968 - isPlaying :" + wasPlaying);
        if (wasPlaying) {
            pause();
        } else {
            // This flag is consumed in startPlayRunnable. That is why the reload ends up paused at
            // the position instead of playing audibly.
            mPauseAfterPlayOnce = true;
        }

        play(item, pos);
    }

    @Override
    public void disconnectDevice(String deviceName, String deviceAddress) {

    }

}
