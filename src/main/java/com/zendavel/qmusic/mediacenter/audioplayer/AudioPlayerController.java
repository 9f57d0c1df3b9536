/*
 * Drives playback of an in-memory playlist of string-keyed maps through one of two IMediaPlayer
 * instances, and reports integer status codes and list changes to a listener. Public calls such as
 * play, next and previous end in playback(), which stops the current worker, records the chosen
 * entry and posts playRunnable 100 ms later on mAudioPlayerHandler. That runnable starts an
 * AudioMediaPlayerThread which, holding the mPlayerList lock, picks a decoder by file extension,
 * resolves a local path, cached copy or stream URL, queues nearby entries for caching and calls
 * prepareAsync. Player callbacks post runnables back to the handler: preparation starts playback
 * and any pending seek, completion calls next(), and failures skip forward or stop at the list's
 * end. mMediaPlayer, mCurrentAudioFile and mAudioList are shared between the handler thread and
 * the worker, and playlist entries are always matched by reference, not by equality.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.debug.DebugToast;
import com.zendavel.common.player.IMediaPlayer;
import com.zendavel.common.player.QMediaPlayerFactory;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.StorageHelper;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.mediacenter.cachefile.CacheFileTaskManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AudioPlayerController implements MusicPlayerInterface {

    /**
     * Message codes for mHandler. The first two only show a debug toast naming the decoder the
     * worker chose. The third shows the unsupported-format toast and schedules a skip to the next
     * entry.
     */
    private static final int MESSAGE_DECODER_OPLAYERLIB = 0;
    private static final int MESSAGE_DECODER_ANDROIDSDK = 1;
    private static final int MESSAGE_UNSUPPORT_FORMAT = 2;

    /**
     * Entry being played. Index lookups compare it with == against mAudioList, so it must be the
     * very map held in the list. When no entry matches, those lookups fall back to index 0.
     */
    private HashMap<String, Object> mCurrentAudioFile = null;
    /**
     * Player in use, always one of the two in mPlayerList. It is null before the first worker runs
     * and again after releaseMediaPlayer.
     */
    private IMediaPlayer mMediaPlayer = null;
    /**
     * Index 0 holds the Android player and index 1 the other factory type. The list is refilled
     * only while mMediaPlayer is null, and the worker thread also uses it as the lock that
     * serializes playback setup.
     */
    private ArrayList<IMediaPlayer> mPlayerList = new ArrayList<IMediaPlayer>();
    private AudioMediaPlayerThread mCurrentAudioMediaPlayerThread = null;
    private AudioPlayerStatusListener mAudioPlayerStatusListener = null;
    private AudioErrorListener mAudioPlayerErrorListener = null;
    /**
     * Built by the default Handler constructor, so it runs on the looper of the thread that
     * creates the controller. Worker and player callbacks post here so that player starts, seeks
     * and error handling run on that thread.
     */
    private final Handler mAudioPlayerHandler = new Handler();
    /**
     * Values set in this class: 0 after release, reset or an error at the list end; 1 when
     * started; 2 when paused or the network is down; 3 when stopped; 4 before loading; 5 once
     * prepared; 10 for an https entry with no cached copy yet.
     */
    private int mAudioPlayerStatus = 0;
    /**
     * 1 makes the player loop and makes next/previous choose the same entry again. 2 wraps around
     * past either end of the list. Any other value stops playback at the ends.
     */
    private int mCurrentAudioLoopStatus = 0;
    /**
     * 1 makes next and previous pick a random playlist index.
     */
    private int mCurrentShuffleStatus = 0;
    /**
     * Position to seek to once the player is prepared; -1 means none. Only values above 0 trigger
     * the seek, and playThenSeekRunnable resets the field to -1 after using it.
     */
    private int mPlayThenSeekPos = -1;
    private ArrayList<HashMap<String, Object>> mAudioList = new ArrayList<HashMap<String, Object>>();
    private Context mContext = null;
    private AudioManager mAudioManager = null;
    private MusicStationAPI mMusicStationAPI = null;
    private CacheFileTaskManager mCFTM = null;
    /**
     * Cleared by the worker's interrupt() so errors from an abandoned worker do not skip tracks.
     * Each worker's play() sets it back to true.
     */
    private boolean mPlayNextAfterException = true;
    /**
     * Holds the unsupported-format toast so nextRunnable can cancel it before skipping.
     */
    private Toast mToast = null;
    private boolean mNowPlayingListReady = false;
    private boolean mPlayerStatusReady = false;

    /**
     * Also built with the default constructor, so it is bound to the creating thread's looper,
     * like mAudioPlayerHandler.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages are acted on only when this handler runs on the main looper; on any other
            // looper they are silently dropped.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                switch (msg.what) {
                    case MESSAGE_DECODER_OPLAYERLIB:
                        if(null != mContext)
                            DebugToast.show(mContext, "Decoder oplayer lib", Toast.LENGTH_LONG);
                        break;
                    case MESSAGE_DECODER_ANDROIDSDK:
                        if(null != mContext)
                            DebugToast.show(mContext, "Decoder android sdk", Toast.LENGTH_LONG);
                        break;
                    case MESSAGE_UNSUPPORT_FORMAT:

                        if(null != mContext)
                        {
                            mToast = Toast.makeText(mContext, R.string.currently_not_support_this_music_format, Toast.LENGTH_SHORT);
                            mToast.show();
                        }
                        // Skips the refused entry after one second. The skip is posted on the
                        // other handler, and nextRunnable dismisses the toast first.
                        mAudioPlayerHandler.postDelayed(nextRunnable, 1000);

                        break;
                }
            }

        }
    };

    /**
     * Must run on a thread with a Looper, because both Handler fields are created with the default
     * constructor during construction.
     */
    public AudioPlayerController(Context context)
    {
        mContext = context;
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        mMusicStationAPI = new MusicStationAPI(mContext);
        mCFTM = new CacheFileTaskManager(mContext);
    }

    /**
     * Notifies the listener on the calling thread. The worker calls this directly for status 10,
     * so listeners may be invoked off the handler thread.
     */
    private void updatePlayerStatus(int status)
    {
        mAudioPlayerStatus = status;
        if (null != mAudioPlayerStatusListener)
            mAudioPlayerStatusListener.onPlayerStatusChanged(mAudioPlayerStatus);
    }

    /**
     * Errors are logged and moved to the handler thread, where errorHandlingRunnable skips forward
     * or stops. Returning true reports the error as handled to the player.
     */
    private IMediaPlayer.OnErrorListener audioErrorEvent = new IMediaPlayer.OnErrorListener()
    {
        public boolean onError(IMediaPlayer mp, int what, int extra)
        {
            DebugLog.logE("onError" + Integer.toString(what) + " "
                    + Integer.toString(extra));
            mAudioPlayerHandler.post(errorHandlingRunnable);
            return true;
        }
    }; // OnErrorListener

    /**
     * The three posts run in order on the handler: status 5, then start with status 1, then the
     * pending seek. This order means the seek is always applied after start().
     */
    private IMediaPlayer.OnPreparedListener audioPreparedEvent = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mp) {
            mAudioPlayerHandler.post(activateRunnable);
            mAudioPlayerHandler.post(startPlayRunnable);
            if (mPlayThenSeekPos > 0) {
                mAudioPlayerHandler.post(playThenSeekRunnable);
            }


        }
    };

    /**
     * Advances through next(), so repeat and shuffle modes decide the following entry.
     */
    private IMediaPlayer.OnCompletionListener audioPlayCompletedEvent = new IMediaPlayer.OnCompletionListener() {
        public void onCompletion(IMediaPlayer mediaPlayer) {

            DebugLog.log("AudioMediaPlayerThread audioPlayCompletedEvent");
            next();
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener audioBufferingUpdateEvent = new IMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // The 100 percent update is skipped to avoid logging an already complete buffer.
            if (percent != 100)
                DebugLog.log("Buffering " + percent + "%");
        }
    };

    /**
     * Worker that prepares playback of one playlist entry. fs holds the stream opened when a
     * player is given a file descriptor, and it stays open until closeFS runs on interrupt or
     * exception.
     */
    public class AudioMediaPlayerThread extends Thread {

        private HashMap<String, Object> currentAudioFile = null;
        FileInputStream fs = null;

        /**
         * The entry must carry a non-null FileName, or the log call throws before the thread
         * exists.
         */
        public AudioMediaPlayerThread(HashMap<String, Object> audioFile) {
            currentAudioFile = audioFile;
            DebugLog.log("currentAudioFile in Thread: "
                    + currentAudioFile.get("FileName").toString());
        }

        @Override
        public void run() {
            // One worker at a time picks and sets up the shared player: a skip's worker waits
            // until the one before it is done.
            synchronized (mPlayerList) {
                play();
            }
        }

        /**
         * Releases both players and clears the cache queue before delegating to Thread.destroy.
         */
        public void destroy() {
            releaseMediaPlayer();
            mCFTM.clearAllCacheList();
            super.destroy();
        }

        /**
         * The flag is cleared before anything else so an error this worker posts afterwards is
         * ignored by errorHandlingRunnable. Closing fs drops the descriptor handed to the Android
         * player.
         */
        @Override
        public void interrupt() {
            mPlayNextAfterException = false;
            super.interrupt();
            DebugLog.log("AudioMediaPlayerThread interrupt()");
            closeFS();
        }

        private void closeFS()
        {
            if(fs != null)
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        /**
         * Runs inside the mPlayerList lock. It resolves the URL, sets the status, picks a player,
         * chooses a data source and starts asynchronous preparation. On success, control continues
         * in the listener callbacks; failures are posted to errorHandlingRunnable.
         */
        private void play() {
            if (currentAudioFile == null || currentAudioFile.equals(""))
                return;

            CommonResource.checkHeadsetControlOnOff();
            DebugLog.log("AudioMediaPlayerThread play()");
            mPlayNextAfterException = true;
            String playUrl = "";
            // An entry counts as remote when its IsLocal value is the string "false". IsLocal must
            // be present, because get(...).equals is called on it.
            if (currentAudioFile.get("IsLocal").equals("false") || playUrl.contains("http")) {

                // check network available before streaming
                if (testNetworkConnective() == false) {

                    DebugLog.logE("Network Failed after 2s try test network again");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        DebugLog.log(e);
                    }
                    if (testNetworkConnective() == false) {
                        mAudioPlayerHandler
                                .post(noNetworkHandlingRunnable);
                        return;
                    }
                }

                playUrl = mMusicStationAPI.getPlayURL(currentAudioFile);

            } else {
                // For a local entry, Path is the filesystem path played directly.
                playUrl = (String) currentAudioFile.get("Path");
            }
            DebugLog.log("playAudio URL: " + playUrl);

            try {
                File destFile = null;

                // For an https URL, an existing cached copy means status 4 is posted. Without one,
                // status 10 is set at once from this worker thread.
                if(playUrl.contains("https"))
                {
                    destFile = getCacheFile(currentAudioFile);
                    if(destFile != null && destFile.exists())
                    {
                        mAudioPlayerHandler.post(deactivateRunnable);
                    }
                    else
                    {
                        updatePlayerStatus(10);
                    }

                }
                else
                {
                    mAudioPlayerHandler.post(deactivateRunnable);
                }

                boolean setDataSourceSuccess = true;
                // The first run, or any run after a release, creates both players. Later runs
                // reset only the player that was current before the decoder is chosen again.
                if (mMediaPlayer == null) {

                    mPlayerList.clear();
                    mPlayerList.add(QMediaPlayerFactory.getMediaPlayer(mContext, QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID));
                    mPlayerList.add(QMediaPlayerFactory.getMediaPlayer(mContext, QMediaPlayerFactory.MEDIAPLAYER_TYPE_OPLAYER));

                } else {
                    mMediaPlayer.reset();
                }

                String extension = (String)currentAudioFile.get("Extension");

                // The second player is used whenever the factory says its type supports the
                // extension; otherwise the Android player at index 0 is used.
                if(QMediaPlayerFactory.checkSupportFormat( QMediaPlayerFactory.MEDIAPLAYER_TYPE_OPLAYER, extension))
                {
                    mMediaPlayer = mPlayerList.get(1);
                    DebugLog.log("Using Oplayer decoder");
                    mHandler.sendEmptyMessage(MESSAGE_DECODER_OPLAYERLIB);
                }
                else
                {
                    mMediaPlayer = mPlayerList.get(0);
                    DebugLog.log("Using Media player");
                    mHandler.sendEmptyMessage(MESSAGE_DECODER_ANDROIDSDK);
                }

                // Caching covers the current entry and up to two after it. For example, current
                // index 5 in a 7-entry list queues indices 5 and 6. If the current map is not
                // found by reference, an empty list is queued.
                if(!currentAudioFile.get("IsLocal").equals("true"))
                {
                    // cache the current file and up to two following ones
                    ArrayList<HashMap<String, Object>> chachFileList = new ArrayList<HashMap<String, Object>>();
                    int currentAudioIndex = 0;
                    for(int ii = 0;  ii < mAudioList.size() ;  ii++)
                    {
                        if(currentAudioFile == mAudioList.get(ii) )
                        {
                            currentAudioIndex = ii;
                            for(int j = currentAudioIndex; j < currentAudioIndex+3 && j < mAudioList.size(); j  ++)
                            {
                                chachFileList.add(mAudioList.get(j));
                            }
                            break;
                        }

                    }
                    mCFTM.enqueue(chachFileList);
                    mCFTM.start();

                    if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_OPLAYER && playUrl.contains("https")) {
                        mCFTM.waitForCompletion();
                        destFile = mCFTM.getDestFile();
                        String playPath = "";
                        if (destFile != null) {
                            playUrl = destFile.getPath();
                            playPath = "file://" + playUrl;
                            mMediaPlayer.setDataSource(playPath);
                        }
                        else
                        {
                            // Without a downloaded file, preparation is skipped and no error is
                            // posted, so the status stays where it was.
                            setDataSourceSuccess = false;
                        }

                        DebugLog.log("AudioMediaPlayerThread playPath: " + playPath);
                    } else {

                        // For other remote cases, a cached copy on disk is preferred. The second
                        // decoder opens it by URI and the Android player by file descriptor; with
                        // no copy, the URL is streamed directly.
                        destFile = getCacheFile(currentAudioFile);
                        if (destFile != null && destFile.exists()) {

                            if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_OPLAYER) {
                                String playPath = "file://" + destFile.getPath();
                                mMediaPlayer.setDataSource(playPath);
                            } else {
                                fs = new FileInputStream(destFile);
                                mMediaPlayer.setDataSource(fs.getFD());
                            }
                        } else {
                            mMediaPlayer.setDataSource(playUrl);
                        }
                    }
                }
                else
                {
                    if (QMediaPlayerFactory.getPlayerType(mMediaPlayer) == QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID) {
                        File file = new File(playUrl);
                        fs = new FileInputStream(file);
                        mMediaPlayer.setDataSource(fs.getFD());
                    } else {
                        String playPath = "file://" + playUrl;
                        mMediaPlayer.setDataSource(playPath);
                    }
                }

                if(setDataSourceSuccess)
                {
                    // Listeners are attached before prepareAsync so the prepared and error
                    // callbacks cannot be missed.
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setOnCompletionListener(audioPlayCompletedEvent);
                    mMediaPlayer.setOnPreparedListener(audioPreparedEvent);
                    mMediaPlayer.setOnErrorListener(audioErrorEvent);
                    mMediaPlayer.setOnBufferingUpdateListener(audioBufferingUpdateEvent);
                    mMediaPlayer.prepareAsync();

                    DebugLog.log("AudioMediaPlayerThread prepareAsync: ");
                }



                // Looping follows repeat mode 1 and is set even when no data source was assigned.
                if (mCurrentAudioLoopStatus == 1) {
                    mMediaPlayer.setLooping(true);
                } else {
                    mMediaPlayer.setLooping(false);
                }

            } catch (Exception e) {
                DebugLog.log(e);
                DebugLog.logE("AudioMediaPlayerThread Exception play audio");

                mAudioPlayerHandler.post(errorHandlingRunnable);
                closeFS();
            }

        }

        /**
         * Builds the cache path from the cache directory and a SHA-256 based name derived from the
         * entry. The File is returned whether or not it exists, so callers check exists().
         */
        private File getCacheFile(HashMap<String, Object> currentAudioFile)
        {
            String destPath = StorageHelper.getCacheDirectory(mContext).getPath();
            String cacheFileName = CommonResource.getCahceFileNameSha256(currentAudioFile);
            File destFile = new File(destPath, cacheFileName);
            return destFile;
        }


    }

    /**
     * Skips or stops only while the current worker has not been interrupted.
     */
    Runnable errorHandlingRunnable = new Runnable() {
        public void run() {
            if (mPlayNextAfterException) {
                exceptionHandle();
            }
        }
    };

    /**
     * Pauses only a player that is actually playing, then reports status 2 and error code -1 to
     * the error listener.
     */
    Runnable noNetworkHandlingRunnable = new Runnable() {
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            updatePlayerStatus(2);
            if (null != mAudioPlayerErrorListener)
                mAudioPlayerErrorListener.onAudioError(-1, 0);
        }
    };

    /**
     * Posted rather than called so the status change reaches the listener on the handler thread.
     */
    Runnable deactivateRunnable = new Runnable() {
        public void run() {
            updatePlayerStatus(4);
        }
    };

    Runnable activateRunnable = new Runnable() {
        public void run() {

            updatePlayerStatus(5);
        }
    };

    /**
     * Status 1 is reported before start() is attempted. If start throws, exceptionHandle skips or
     * stops; with no player at all, status falls back to 0.
     */
    Runnable startPlayRunnable = new Runnable() {
        public void run() {
            updatePlayerStatus(1);
            if(null != mMediaPlayer)
            {
                if(!mMediaPlayer.isPlaying())
                {
                    try
                    {
                        mMediaPlayer.start();
                        DebugLog.log("mediaplayer: start");
                    }
                    catch(Exception e)
                    {
                        DebugLog.logE("mediaplayer: start() error");
                        DebugLog.log(e);
                        exceptionHandle();
                    }
                }
                else
                {
                    DebugLog.log("Media player is playing");
                }

            }
            else
            {
                updatePlayerStatus(0);
                DebugLog.log("Media player: null and do nothing");
            }


        }
    };

    /**
     * Clamps the pending position into 0..duration before seeking. For example, 300000 with a
     * duration of 240000 seeks to 240000. The field is cleared first so a later preparation does
     * not seek again.
     */
    Runnable playThenSeekRunnable = new Runnable() {
        public void run() {
            if(null != mMediaPlayer)
            {
                int pos = 0;
                if (mPlayThenSeekPos < 0) {
                    pos = 0;
                } else if (mPlayThenSeekPos > mMediaPlayer.getDuration()) {
                    pos = mMediaPlayer.getDuration();
                } else {
                    pos = mPlayThenSeekPos;
                }
                mPlayThenSeekPos = -1;
                mMediaPlayer.seekTo(pos);
            }

        }
    };

    /**
     * Pending callbacks from the previous thread are dropped first. The UI thread does not wait
     * for the old thread; the new one does, before it touches the player. With no current file,
     * the first playlist entry becomes current.
     */
    Runnable playRunnable = new Runnable() {
        public void run() {

            if (mCurrentAudioMediaPlayerThread != null) {

                removeAllCallbacks();

                mCurrentAudioMediaPlayerThread = null;
            }

            if (mCurrentAudioFile != null) {
                mCurrentAudioMediaPlayerThread = new AudioMediaPlayerThread(
                        mCurrentAudioFile);
            } else if (mAudioList != null && mAudioList.size() > 0) {
                mCurrentAudioFile = mAudioList.get(0);
                mCurrentAudioMediaPlayerThread = new AudioMediaPlayerThread(
                        mCurrentAudioFile);
            }

            // Nothing starts when there is no current file and the playlist is empty.
            if (mCurrentAudioMediaPlayerThread != null) {
                mCurrentAudioMediaPlayerThread.start();


            }

        }
    };

    /**
     * Posted only by the unsupported-format branch after mToast has been shown.
     */
    Runnable nextRunnable = new Runnable() {
        public void run() {
            mToast.cancel();
            next();
        }
    };

    /**
     * Finds the current index by reference, falling back to 0. Before the last entry it calls
     * next(); at the last entry it releases both players, clears the current file, sends error -2
     * and reports status 0. For example, a failure at index 2 of 3 stops, while index 1 skips.
     */
    private void exceptionHandle() {

        DebugLog.log("AudioMediaPlayerThread exceptionHandle()");

        int currentAudioIndex = 0;
        for (int i = 0; i < mAudioList.size(); i++) {
            if (mCurrentAudioFile == mAudioList.get(i)) {
                currentAudioIndex = i;
                break;
            }
        }

        if (currentAudioIndex < mAudioList.size() - 1) {
            next();
        } else {
            releaseMediaPlayer();
            mCurrentAudioFile = null;
            if (null != mAudioPlayerErrorListener)
                mAudioPlayerErrorListener.onAudioError(-2, 0);

            updatePlayerStatus(0);
        }

    }

    /**
     * Synchronized on the controller, the same lock addPlaylistItems and deletePlaylistItems take.
     * Status 1 is reported even if the player was already running.
     */
    private synchronized void playMediaPlayer() {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
            updatePlayerStatus(1);
        }
    }

    private synchronized void pauseMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            updatePlayerStatus(2);
        }
    }

    /**
     * Stops and releases both players, reusing mMediaPlayer as the loop variable, then nulls it.
     * This forces the next worker to build fresh players. Nothing happens if no player is current.
     */
    private synchronized void releaseMediaPlayer() {
        if (mMediaPlayer != null) {

            if(mPlayerList.size() > 0)
            {
                for(int ii=0; ii < mPlayerList.size() ; ii++) {
                    mMediaPlayer = mPlayerList.get(ii);
                    if (mMediaPlayer.isPlaying())
                        mMediaPlayer.stop();

                    mMediaPlayer.release();
                }
            }
            mMediaPlayer = null;
            updatePlayerStatus(0);

        }
    }

    /**
     * A playing player is paused and then stopped, and an IllegalStateException is only logged.
     * Status 3 is reported whenever a player exists, playing or not.
     */
    private synchronized void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            try
            {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mMediaPlayer.stop();
                }
            }
            catch(IllegalStateException e)
            {
                DebugLog.log(e);
            }


            updatePlayerStatus(3);


        }
    }

    /**
     * Stops and resets the current player before interrupting the worker. Does not wait for the
     * worker to end; the next worker waits on the mPlayerList lock instead.
     */
    private final void interruptAudioPlayerThread() {
        if (mMediaPlayer != null) {
            stopMediaPlayer();
            mMediaPlayer.reset();
        }

        if (mCurrentAudioMediaPlayerThread != null) {
            mCurrentAudioMediaPlayerThread.interrupt();
        }
    }

    /**
     * Resumes the existing player only when a worker exists and status is 2 (paused). Otherwise it
     * restarts the current file from the beginning, and it does nothing when no file is current.
     */
    private void playback()
    {
        if (mCurrentAudioMediaPlayerThread != null && mAudioPlayerStatus==2) {
            playMediaPlayer();
        } else if (mCurrentAudioFile != null) {
            playback(mCurrentAudioFile);
        }
    }

    /**
     * Removing the pending playRunnable means rapid calls within 100 ms start only the last entry.
     * Entries with extension "ape", compared case-insensitively, are refused with a toast and a
     * skip one second later. Extension must be present.
     */
    private void playback(HashMap<String, Object> fileItem) {
        if (mCurrentAudioMediaPlayerThread != null) {
            interruptAudioPlayerThread();
        }

        mCurrentAudioFile = fileItem;
        mAudioPlayerHandler.removeCallbacks(playRunnable);

        if(((String)mCurrentAudioFile.get("Extension")).equalsIgnoreCase("ape") )
            mHandler.sendEmptyMessage(MESSAGE_UNSUPPORT_FORMAT);
        else
        {
            updatePlayerStatus(4);
            mAudioPlayerHandler.postDelayed(playRunnable, 100);
        }

    }

    /**
     * Same as playback(fileItem), except the seek position is stored for use after preparation. A
     * refused "ape" entry leaves the stored position unchanged.
     */
    private void playback(HashMap<String, Object> fileItem, int seekPos) {
        if (mCurrentAudioMediaPlayerThread != null) {
            interruptAudioPlayerThread();
        }

        mCurrentAudioFile = fileItem;
        mAudioPlayerHandler.removeCallbacks(playRunnable);
        if(((String)mCurrentAudioFile.get("Extension")).equalsIgnoreCase("ape") )
            mHandler.sendEmptyMessage(MESSAGE_UNSUPPORT_FORMAT);
        else
        {
            updatePlayerStatus(4);
            mPlayThenSeekPos = seekPos;
            mAudioPlayerHandler.postDelayed(playRunnable, 100);
        }
    }

    /**
     * Drops every runnable a previous worker or its player may have posted, so a stale start, seek
     * or status change cannot apply to the new entry.
     */
    private void removeAllCallbacks() {

        if (null != mAudioPlayerHandler) {

            mAudioPlayerHandler.removeCallbacks(playRunnable);
            mAudioPlayerHandler.removeCallbacks(errorHandlingRunnable);
            mAudioPlayerHandler.removeCallbacks(deactivateRunnable);
            mAudioPlayerHandler.removeCallbacks(activateRunnable);
            mAudioPlayerHandler.removeCallbacks(startPlayRunnable);
            mAudioPlayerHandler.removeCallbacks(noNetworkHandlingRunnable);
            mAudioPlayerHandler.removeCallbacks(playThenSeekRunnable);
        }
    }

    /**
     * Returns a uniform index in 0..size-1, which may be the current entry. Random.nextInt throws
     * IllegalArgumentException when the playlist is empty.
     */
    private int getRandomIndex() {

        Random r = new Random();
        int randomIndex = r.nextInt(mAudioList.size());

        int currentAudioIndex = 0;
        for (int i = 0; i < mAudioList.size(); i++) {
            if (mCurrentAudioFile == mAudioList.get(i)) {
                currentAudioIndex = i;
                break;
            }
        }

        if (randomIndex == currentAudioIndex) {
            currentAudioIndex++;
        }
        DebugLog.log("Random index: " + randomIndex);
        return randomIndex;
    }

    private boolean testNetworkConnective() {

        return NetworkCheck.networkIsAvailable(mContext);

    }

    /**
     * A negative position inserts at 0. A position past the end is clamped to the list size, so
     * Integer.MAX_VALUE on a 4-entry list appends at 4. Each item is completed by
     * fillRemainAudioInfo and inserted in the given order.
     */
    private void addToPlayList(ArrayList<HashMap<String, Object>> list,
                               int position) {

        int addlen = list.size();

        int playListLen = 0;
        if (position < 0) {
            playListLen = 0;
            position = 0;
        } else if (mAudioList != null) {
            playListLen = mAudioList.size();
        }

        ensurePlayListCapacity(playListLen + addlen);

        if (position > playListLen) {
            position = playListLen;
        }

        for (int i = 0; i < addlen; i++) {
            CommonResource.fillRemainAudioInfo(list.get(i));
            mAudioList.add(position + i, list.get(i));
        }
    }

    /**
     * Creates the list if it is missing and reserves room so the following inserts do not regrow
     * it one by one.
     */
    private void ensurePlayListCapacity(int size) {
        if (mAudioList == null) {
            mAudioList = new ArrayList<HashMap<String, Object>>();
        }
        if (size > mAudioList.size()) {
            mAudioList.ensureCapacity(size);
        }

    }

    private void notifyChange(int what) {
        if (null != mAudioPlayerStatusListener) {
            mAudioPlayerStatusListener.notifyChange(what);
        }
    }

    /**
     * Used after a deletion: index i now holds the entry that followed the removed one, and an
     * index past the end wraps to 0. A negative index or an empty list stops playback instead.
     */
    private void playItem(int index) {
        if (mAudioList.size() > 0) {
            if (index >= 0) {
                if (index < mAudioList.size()) {
                    playback(mAudioList.get(index));
                } else {
                    playback(mAudioList.get(0));
                }
            } else {
                stopMediaPlayer();
            }
        } else {
            stopMediaPlayer();
        }

    }

    /**
     * Resumes when paused, otherwise restarts the current file.
     */
    @Override
    public void play() {
        playback();
    }

    @Override
    public void play(HashMap<String, Object> fileItem) {
        playback(fileItem);

    }

    @Override
    public void play(HashMap<String, Object> fileItem, int seekPos) {
        playback(fileItem, seekPos);
    }

    @Override
    public void pause() {
        pauseMediaPlayer();

    }

    @Override
    public void stop() {
        stopMediaPlayer();

    }

    /**
     * Order of choice: repeat 1 replays the same entry; shuffle picks a random one; otherwise the
     * previous index is used. At index 0 with repeat 2 it wraps to the last entry, for example 0 →
     * 4 in a five-entry list, and without repeat 2 it stops.
     */
    @Override
    public void previous() {

        HashMap<String, Object> previousFile = null;

        int currentAudioIndex = 0;
        for (int i = 0; i < mAudioList.size(); i++) {
            if (mCurrentAudioFile == mAudioList.get(i)) {
                currentAudioIndex = i;
                break;
            }
        }
        if (mAudioList.size() > 0 && currentAudioIndex == mAudioList.size()) {
            DebugLog.log("cannot find correct index");
        }

        DebugLog.log("Current Audio Index: " + currentAudioIndex);

        if (mCurrentAudioFile != null && mCurrentAudioFile.get("Title") != null) {
            DebugLog.log("Current Audio File: "
                    + mCurrentAudioFile.get("Title").toString());
            DebugLog.log("Audio List Size: " + mAudioList.size());
        }

        // Repeat 1 keeps the same entry; with an empty playlist this get(0) throws.
        if (mCurrentAudioLoopStatus == 1) {

            previousFile = mAudioList.get(currentAudioIndex);

        } else if (mCurrentShuffleStatus == 1) {
            previousFile = mAudioList.get(getRandomIndex());
        } else if (currentAudioIndex - 1 >= 0) {
            previousFile = mAudioList.get(currentAudioIndex - 1);
        } else {
            if (mCurrentAudioLoopStatus == 2) {
                previousFile = mAudioList.get(mAudioList.size() - 1);
            }
            else
            {
                stop();
                return;
            }
        }

        if (previousFile != null) {
            DebugLog.log("Previous Audio File: "
                    + previousFile.get("FileName").toString());

        }

        play(previousFile);

    }

    /**
     * Mirrors previous(): from the last index, repeat 2 wraps to 0, for example 4 → 0 in a
     * five-entry list. Otherwise the player is stopped with status 3 and nothing new is played.
     */
    @Override
    public void next() {

        HashMap<String, Object> nextFile = null;

        int currentAudioIndex = 0;
        for (int i = 0; i < mAudioList.size(); i++) {
            if (mCurrentAudioFile == mAudioList.get(i)) {
                currentAudioIndex = i;
                break;
            }
        }

        if (mAudioList.size() > 0 && currentAudioIndex == mAudioList.size()) {
            DebugLog.log("cannot find correct index");
        }

        DebugLog.log("Current Audio Index: " + currentAudioIndex);

        if (mCurrentAudioFile != null && mCurrentAudioFile.get("Title") != null) {
            DebugLog.log("Current Audio File: "
                    + mCurrentAudioFile.get("Title").toString());
            DebugLog.log("Audio List Size: " + mAudioList.size());
        }

        if (mCurrentAudioLoopStatus == 1) {

            nextFile = mAudioList.get(currentAudioIndex);

        } else if (mCurrentShuffleStatus == 1) {
            nextFile = mAudioList.get(getRandomIndex());
        } else if (currentAudioIndex < mAudioList.size() - 1) {
            nextFile = mAudioList.get(currentAudioIndex + 1);
        } else {
            if (mCurrentAudioLoopStatus == 2) {
                nextFile = mAudioList.get(0);
            }
            else
            {
                stopMediaPlayer();
                return;
            }
        }

        if (nextFile != null) {
            DebugLog.log("Next Audio File: "
                    + nextFile.get("FileName").toString());
        }

        play(nextFile);
    }

    /**
     * clearPlaylist also interrupts the worker and resets the player, so the listener ends with
     * status 0.
     */
    @Override
    public void reset() {
        stopMediaPlayer();
        mCurrentAudioFile = null;
        clearPlaylist();
        updatePlayerStatus(0);
    }

    /**
     * Clears the cache queue, releases both players and reports status 0.
     */
    @Override
    public void release() {
        mCFTM.clearAllCacheList();
        releaseMediaPlayer();
        updatePlayerStatus(0);

    }

    /**
     * Applies looping to the current player immediately, as well as to players prepared later.
     */
    @Override
    public void setRepeatMode(int repeatMode) {
        mCurrentAudioLoopStatus = repeatMode;
        if (mMediaPlayer != null) {
            if (mCurrentAudioLoopStatus == 1) {
                mMediaPlayer.setLooping(true);
            }
            else
            {
                mMediaPlayer.setLooping(false);
            }
        }
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        mCurrentShuffleStatus = shuffleMode;

    }

    @Override
    public int getPlayerStatus() {

        return mAudioPlayerStatus;
    }

    /**
     * When nothing is current and status is 0 or 3, the first entry is made current as a side
     * effect, so a later play() starts from it.
     */
    @Override
    public HashMap<String, Object> getCurrentPlaybackFile() {
        if(mCurrentAudioFile == null && mAudioList.size() > 0 )
            if(mAudioPlayerStatus == 0 || mAudioPlayerStatus == 3)
                mCurrentAudioFile = mAudioList.get(0);
        return mCurrentAudioFile;

    }

    /**
     * The list is emptied in place, so references returned by getPlaylist see the change. The
     * worker is interrupted and the player stopped and reset, even when the list was already null.
     */
    @Override
    public void clearPlaylist() {

        if (null != mAudioList) {
            mAudioList.clear();
            mCurrentAudioFile = null;
        }
        interruptAudioPlayerThread();
    }

    @Override
    public int getRepeatMode() {
        return mCurrentAudioLoopStatus;
    }

    @Override
    public int getShuffleMode() {
        return mCurrentShuffleStatus;
    }

    /**
     * Clamps the requested position into 0..duration and returns the value actually used. For
     * example, seek(-50) returns 0; with no player, nothing is sought and 0 is returned.
     */
    @Override
    public int seek(int pos) {

        if (mMediaPlayer != null) {
            if (pos < 0) {
                pos = 0;
            }
            if (pos > mMediaPlayer.getDuration()) {
                pos = mMediaPlayer.getDuration();
            }
            mMediaPlayer.seekTo(pos);
        } else {
            pos = 0;
        }

        return pos;
    }

    @Override
    public void setErrorListener(AudioErrorListener errorListener) {
        mAudioPlayerErrorListener = errorListener;
    }

    /**
     * Duration is read only while playing or paused (status 2). Otherwise 0 is returned, and
     * exceptions from the player are logged and yield 0.
     */
    @Override
    public int getDuration() {
        int duration = 0;
        try {
            if (mMediaPlayer != null
                    && (mMediaPlayer.isPlaying() || mAudioPlayerStatus == 2)) {
                duration = mMediaPlayer.getDuration();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return duration;
    }

    /**
     * Runs under the controller's lock. Action 1 inserts after the current entry, action 0 inserts
     * at the front, and any other value appends. Listeners are notified with 65536 afterwards.
     */
    @Override
    public void addPlaylistItems(ArrayList<HashMap<String, Object>> list, int action) {

        synchronized(this)
        {
            // action 1: insert after the current file
            if (action == 1) {
                int playPos = -1;
                if (mAudioList != null) {
                    if (mCurrentAudioFile != null) {
                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (mCurrentAudioFile == mAudioList.get(i)) {
                                playPos = i;
                                break; // find current file
                            }
                        }
                    }
                    // Example: with current index 2 in five entries, items go in at 3. If the
                    // current entry is last they are appended. When no current entry is found,
                    // playPos stays -1 and items go to the front.
                    if (playPos + 1 < mAudioList.size()) {
                        addToPlayList(list, playPos + 1);
                    } else {
                        // current is last or playlist is empty
                        if (mAudioList.size() == 0) {
                            addToPlayList(list, 0);
                        } else {
                            addToPlayList(list, Integer.MAX_VALUE);
                        }

                    }
                }

            // action 0: insert at the beginning
            } else if (action == 0) {
                addToPlayList(list, 0);
            } else {
                addToPlayList(list, Integer.MAX_VALUE);
            }

            // return change status
            notifyChange(65536);
        }
    }

    /**
     * Entries are matched by reference and scanned from the end, so removals do not shift indices
     * still to be checked. Removing the current entry plays whatever moved into its index; an
     * emptied list is cleared, interrupting the worker.
     */
    @Override
    public void deletePlaylistItems(ArrayList<HashMap<String, Object>> list) {

        synchronized(this)
        {
            if (list != null && list.size() > 0) {
                for (HashMap<String, Object> item : list) {

                    for (int i = mAudioList.size() - 1; i >= 0; i--) {

                        if (item == mAudioList.get(i)) {

                            mAudioList.remove(i);

                            if (item == mCurrentAudioFile) {
                                playItem(i);
                            }
                        }
                    }
                }
            }
            if(mAudioList.size() == 0)
                clearPlaylist();
        }
    }

    /**
     * Returns the live list, not a copy, so changes by the caller act on the controller's
     * playlist.
     */
    @Override
    public ArrayList<HashMap<String, Object>> getPlaylist() {
        return mAudioList;
    }

    /**
     * Like getDuration: the position is read only while playing or paused, and 0 is returned
     * otherwise or on exceptions.
     */
    @Override
    public int getCurrentPosition() {

        int currentPosition = 0;

        try {
            if (mMediaPlayer != null
                    && (mMediaPlayer.isPlaying() || mAudioPlayerStatus == 2))
                currentPosition = mMediaPlayer.getCurrentPosition();

        } catch (Exception e) {
            DebugLog.log(e);
        }

        return currentPosition;
    }

    /**
     * Replaces the map at that index; ArrayList.set throws for an out-of-range position. If the
     * old map was current, mCurrentAudioFile still refers to it, so later reference lookups fall
     * back to index 0.
     */
    @Override
    public void changeAudioListData(int position, HashMap<String, Object> itemData) {
        if (null != mAudioList) {
            mAudioList.set(position, itemData);
        }
    }

    @Override
    public void setPlayerStatusListener(
            AudioPlayerStatusListener audioPlayerStatusListener) {
        mAudioPlayerStatusListener = audioPlayerStatusListener;

    }

    /**
     * Clamps to 0..max for the music stream and passes no flags. For example, 20 with a maximum of
     * 15 sets 15.
     */
    @Override
    public void setVolume(int value) {
        int maxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (value > maxVolume) {
            value = maxVolume;
        } else if (value < 0) {
            value = 0;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    @Override
    public int getMaxVolume() {

        int maxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return maxVolume;
    }

    @Override
    public int getCurrentVolume() {
        int currentVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        return currentVolume;
    }

    @Override
    public boolean isPlaying() {
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    @Override
    public boolean isNowPlayinglistReady() {
        return true;
    }

    @Override
    public boolean isPlayerStatusReady() {
        return true;
    }

    /**
     * Checks whether the device has room to cache an entry by comparing free space with the file
     * size reported by the server.
     */
    private class CacheFileAsync extends AsyncTask<HashMap<String, Object>, Void, Integer>
    {

        private static final String TAG = "CacheFileAsync";

        private static final int ERROR_NETWORK = -1;
        private static final int ERROR_INSUFFICIENT_STORAGE = -2;
        private static final int ERROR_NONE = 0;
        private HashMap<String, Object> cacheFile = null;

        @Override
        protected Integer doInBackground(HashMap<String, Object>... params) {
            cacheFile = params[0];
            long freeSpace = CommonResource.getSystemFreeSpace();
            long fileSize = CommonResource.getServerFileSize(cacheFile);

            DebugLog.log("System free Space: "+freeSpace);
            DebugLog.log("File size: "+fileSize);

            // A size of -1 gives ERROR_NETWORK. Otherwise free space strictly greater than the
            // size gives ERROR_NONE, and equal or less gives ERROR_INSUFFICIENT_STORAGE; 100 MB
            // free for a 100 MB file yields -2.
            return fileSize == -1 ? ERROR_NETWORK : freeSpace > fileSize ? ERROR_NONE : ERROR_INSUFFICIENT_STORAGE;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if(result == ERROR_NONE)
            {

            }
            else if(result == ERROR_INSUFFICIENT_STORAGE)
            {

            }
            else if(result == ERROR_NETWORK)
            {

            }

            super.onPostExecute(result);
        }

    }

}
