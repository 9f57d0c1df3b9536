/*
 * Drives playback on a remote device through the network API held in mMusicStationAPI, and mirrors
 * that device's state locally for a player screen. Each public player call goes to
 * operationCommand, which hands a numeric command to an execution_* method. That method first
 * updates local state and status codes, then makes the blocking remote call on a worker thread.
 * Two polling loops keep the mirror current: a thread that fetches playback status about once a
 * second, and a Timer task that fetches the remote playlist every second. Commands pause these
 * loops while they run and resume them by posting messages to updatePlaybackStatusHandler;
 * listeners hear of changes through updatePlayerStatus and notifyChange.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.multizone.QCL_MusicRemotePlaybackStatus;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicRemoteController extends BasePlayerController {
    private final static String TAG = "MusicRemoteController - ";
    private AudioPlayerStatusListener mPlayerStatusListener = null;
    private AudioErrorListener mPlayerErrorListener = null;
    private Handler 	mHandlerCallback = null;
    /**
     * Last status code passed to updatePlayerStatus, starting at 0; listeners are told only when a
     * new code differs from this one.
     */
    private int mPlayerStatus = 0;
    /**
     * Volume on a 0 to 100 scale, sent with every play request; getCurrentVolume overwrites it
     * with the remote value whenever no volume or seek worker is running.
     */
    private int mVolume = 50;
    /**
     * Local playback position in whole seconds; getCurrentPosition multiplies it by 1000, and it
     * is what callers see while polling is paused.
     */
    private int mLastPlayedTime = 0;
    /**
     * Start position in milliseconds for the next play-then-seek or change-and-play command, -1
     * when unset; commands 7 and 8 read it and then reset it to -1.
     */
    private int mPlayThenSeekPos = -1;
    private MusicStationAPI mMusicStationAPI = null;
    /**
     * Most recent status fetched from the device; null until the first successful poll, and set
     * back to null when sound is disabled or when the loop advances to a random track.
     */
    private QCL_MusicRemotePlaybackStatus mPlaybackStatus = null;
    /**
     * One worker slot per kind of operation: starting a new operation of the same kind interrupts
     * the thread left in the slot and replaces it.
     */
    private Thread      mOperationThread           = null;
    private Thread      mOperationRepeatThread     = null;
    /**
     * Shared by seek and volume changes, so each of them interrupts a pending worker of the other
     * kind.
     */
    private Thread      mOperationSeekThread       = null;
    private Thread      mOperationPlaylistChangeThread   = null;
    private Thread      mUpdatePlaybackStatusThread     = null;
    /**
     * Recreated by startUpdatePlaylistStatus when needed, because stopUpdatePlaylistStatus cancels
     * it and a cancelled java.util.Timer cannot schedule tasks again.
     */
    private Timer timer = new Timer();
    private UpdataPlaylistTimerTask mUpdatePlaylistTimerTask = null;

    /**
     * True when no status fetch is in flight; the poll loop starts a new fetch only when it is
     * true, and otherwise advances the cached position by one second itself.
     */
    private boolean     mGetPlaybackStatusFinish = true;
    private boolean     mStopUpdatePlaybackStatus = false;
    private boolean     mStopUpdatePlaylist = false;
    /**
     * Set while a command is in progress; the poll loop then skips fetching, and
     * getCurrentPosition returns mLastPlayedTime instead of the remote position.
     */
    private boolean     mPauseUpdatePlaybackStatus = false;
    private boolean     mPauseUpdatePlaylistStatus = false;
    /**
     * While true, getRepeatMode keeps the locally chosen loop mode instead of copying the possibly
     * older mode from mPlaybackStatus.
     */
    private boolean     mSetRepeatShuffleModeProcessing = false;
    /**
     * Set once by the first playlist poll and cleared by initStatus and reset; the status loop
     * does not fetch until it is true.
     */
    private boolean mNowPlayingListReady = false;
    private boolean mPlayerStatusReady = false;
    private String mDeviceID = "";
    private String mDeviceType = "";

    public MusicRemoteController(Context context)
    {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    /**
     * Built with the callback-only constructor, so it runs on the looper of the thread that
     * constructs the controller; workers post codes 0 to 5 here to start, stop, pause or resume
     * the two polling loops.
     */
    private Handler updatePlaybackStatusHandler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            // Messages take effect only when handled on the main looper; otherwise they are
            // dropped, though the method still reports them as consumed.
            if (Looper.myLooper() == Looper.getMainLooper()){

                switch (msg.what) {
                    // Code 0 starts both loops and code 1 stops both; 2 and 3 pause and resume
                    // status polling; 4 and 5 pause and resume playlist polling.
                    case 0: {
                        startUpdateStatus();
                        break;
                    }
                    case 1: {
                        stopUpdateStatus();
                        break;
                    }
                    case 2: {
                        mPauseUpdatePlaybackStatus = true;
                        stopUpdatePlaybackStatus();
                        break;
                    } case 3: {
                        mPauseUpdatePlaybackStatus = false;
                        startUpdatePlaybackStatus();
                        break;
                    } case 4: {
                        mPauseUpdatePlaylistStatus = true;
                        stopUpdatePlaylistStatus();
                        break;
                    } case 5: {
                        mPauseUpdatePlaylistStatus = false;
                        startUpdatePlaylistStatus();
                        break;
                    }
                    default:
                        break;
                }
            }
            return true;
        }});

    /**
     * Starts both loops; each start method returns early if its loop is already running, so
     * calling this twice is harmless.
     */
    private void startUpdateStatus() {
        startUpdatePlaybackStatus();
        startUpdatePlaylistStatus();
    }
    private void stopUpdateStatus()
    {
        stopUpdatePlaybackStatus();
        stopUpdatePlaylistStatus();
    }
    /**
     * The stop flag is cleared before the alive check, so a loop thread that is still running
     * keeps looping instead of exiting, and no second thread is started.
     */
    private void startUpdatePlaybackStatus()
    {
        mStopUpdatePlaybackStatus = false;
        if (mUpdatePlaybackStatusThread != null && mUpdatePlaybackStatusThread.isAlive())
            return;
        mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
        mUpdatePlaybackStatusThread.start();
    }
    private void stopUpdatePlaybackStatus()
    {
        // The interrupt wakes the loop from its one-second sleep; its catch block then also sets
        // the stop flag, so the loop ends promptly.
        mStopUpdatePlaybackStatus = true;
        if (mUpdatePlaybackStatusThread != null)
        {
            mUpdatePlaybackStatusThread.interrupt();
            mUpdatePlaybackStatusThread = null;
        }
    }

    /**
     * Each pass either starts a fetch on a short-lived thread or, if the previous fetch has not
     * returned, adds one second to the cached position so a progress display keeps moving between
     * replies.
     */
    private Runnable updatePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // Reset at the start so a fetch left unfinished by an earlier loop cannot block this
            // loop forever.
            mGetPlaybackStatusFinish = true;
            Thread mGetPlaybackStatusThread = null;
            while(!mStopUpdatePlaybackStatus)
            {
                if (mMusicStationAPI != null) {
                    if (!mPauseUpdatePlaybackStatus) {
                        // Waits for the first playlist poll, since checkCurrentPlayingFile matches
                        // the remote source path against entries in mAudioList.
                        if (mNowPlayingListReady) {
                            if (mGetPlaybackStatusFinish) {
                                mGetPlaybackStatusFinish = false;
                                mGetPlaybackStatusThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();
                                        mMusicStationAPI.getMusicRemotePlaybackStatus(playbackStatus, mDeviceID);
                                        // An empty error code marks a successful fetch; any other
                                        // code keeps the old status and extrapolates its position.
                                        if (playbackStatus.getErrorCode().equals("")) {
                                            // Sound disabled on the device: report error -4 to the
                                            // error listener, post code 1 to stop both loops, and
                                            // drop the cached status.
                                            if (mPlayerErrorListener != null && !playbackStatus.isSoundEnabled()){
                                                // sound disabled on the remote device
                                                mPlayerErrorListener.onAudioError(-4, 0);
                                                updatePlaybackStatusHandler.sendEmptyMessage(1);
                                                mPlaybackStatus = null;
                                            }else{
                                                // If a command paused polling while this fetch was
                                                // running, the fetched result is discarded and the
                                                // older cached status is used below.
                                                if (!mPauseUpdatePlaybackStatus)
                                                    mPlaybackStatus = playbackStatus;
                                                checkCurrentPlayingFile(mPlaybackStatus);
                                                // Codes 12 and 22 are sent only for the first
                                                // successful status after initStatus or reset.
                                                if (!mPlayerStatusReady) {
                                                    mPlayerStatusReady = true;
                                                    //status data ready, notify listener
                                                    updatePlayerStatus(12);
                                                    updatePlayerStatus(22);
                                                }
                                                // Code 1 when the device reports playing, 2 when it
                                                // is idle but the playlist has entries, else 0;
                                                // updatePlayerStatus suppresses repeats of the same
                                                // code.
                                                if (mPlaybackStatus != null && mPlaybackStatus.isPlaying()) {
                                                    updatePlayerStatus(1);
                                                } else if (mAudioList != null && mAudioList.size() > 0) {
                                                    updatePlayerStatus(2);
                                                } else
                                                    updatePlayerStatus(0);
                                            }
                                            if (mPlaybackStatus != null) {
                                                DebugLog.log("PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime()+", isPlaying: "+mPlaybackStatus.isPlaying());
                                            }

                                        } else {
                                            DebugLog.log("PlaybackStatus: error code: "+playbackStatus.getErrorCode());
                                            if (mPlaybackStatus != null && mPlaybackStatus.isPlaying()) {
                                                // One second per poll, capped at the track length:
                                                // position 179 of 180 becomes 180, and 180 stays
                                                // 180.
                                                int currentLastPlayedTime = mPlaybackStatus.getLastPlayedTime() + 1;
                                                if (currentLastPlayedTime > mPlaybackStatus.getTotalTime())
                                                    currentLastPlayedTime = mPlaybackStatus.getTotalTime();
                                                mPlaybackStatus.setLastPlayedTime(currentLastPlayedTime);
                                            }
                                        }
                                        // Lets the next pass of the loop start another fetch.
                                        mGetPlaybackStatusFinish = true;
                                    }
                                });
                                mGetPlaybackStatusThread.start();
                            } else {
                                DebugLog.log("[MusicRemoteController] get player status not finish");
                                // The same one-second extrapolation while a fetch is still
                                // pending.
                                if (mPlaybackStatus != null && mPlaybackStatus.isPlaying()) {
                                    int currentLastPlayedTime = mPlaybackStatus.getLastPlayedTime() + 1;
                                    DebugLog.log("[MusicRemoteController] get player status not finish currentLastPlayedTime = "+currentLastPlayedTime + " mPlaybackStatus.getLastPlayedTime() "+mPlaybackStatus.getLastPlayedTime());
                                    int totalTime = mPlaybackStatus.getTotalTime();
                                    if(totalTime==0) {
                                        // With no total from the device, the length comes from the
                                        // entry's play time divided by 1000: "215000" gives 215
                                        // seconds; if it stays 0, the position is not capped.
                                        if (mCurrentAudioFile!= null && !mCurrentAudioFile.getAudioPlayTime().isEmpty()) {
                                            totalTime = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()) / 1000;
                                        }
                                    }
                                    if (totalTime!=0 && currentLastPlayedTime > totalTime)
                                        currentLastPlayedTime = totalTime;
                                    DebugLog.log("[MusicRemoteController] get player status not finish setLastPlayedTime = "+currentLastPlayedTime);
                                    mPlaybackStatus.setLastPlayedTime(currentLastPlayedTime);
                                }
                            }
                            if (mPlaybackStatus != null) {
                                // End of track: the position equals a nonzero total and the
                                // playlist is not empty.
                                if (mPlaybackStatus.getTotalTime() != 0 && mPlaybackStatus.getLastPlayedTime() == mPlaybackStatus.getTotalTime() && mAudioList.size() > 0) {
                                    // Track reached its end: with shuffle on, play a random file
                                    mPauseUpdatePlaybackStatus = true;
                                    QCL_AudioEntry nextFile = null;
                                    // A random next file is chosen only when loop status is not 1
                                    // and shuffle is 1; in every other case no file is chosen and
                                    // polling resumes.
                                    if (mCurrentLoopStatus != 1 && mCurrentShuffleStatus == 1)
                                        nextFile = mAudioList.get(getRandomIndex());
                                    if (nextFile != null) {
                                        DebugLog.log("Next Audio File: " + nextFile.getFileName());
                                        // Routes through execution_play, which pauses polling and
                                        // then posts code 3 one second after the remote call to
                                        // resume it.
                                        operationCommand(0, nextFile);
                                        mPlaybackStatus = null;
                                    } else {
                                        mPauseUpdatePlaybackStatus = false;
                                    }
                                }
                            }
                        }else{
                            DebugLog.log("[MusicRemoteController] updatePlaybackStatusRunnable but get now playing list not finish ");
                        }
                    }else
                    {
                        // While paused, the cached status is marked not playing unless the current
                        // code is 9; any fetch in flight is interrupted and the finish flag is
                        // released.
                        if (mPlaybackStatus != null && mPlayerStatus != 9)
                            mPlaybackStatus.setPlaying(false);
                        if (mGetPlaybackStatusThread != null)
                            mGetPlaybackStatusThread.interrupt();
                        mGetPlaybackStatusFinish = true;

                    }
                }
                try {
                    // One-second cadence, which matches the one-second step used when the position
                    // is extrapolated.
                    Thread.sleep(1000);
                }catch (InterruptedException e)
                {
                    DebugLog.log(e);
                    // An interrupt, normally from stopUpdatePlaybackStatus, ends the loop.
                    mStopUpdatePlaybackStatus = true;
                }
            }
            if (mGetPlaybackStatusThread != null)
                mGetPlaybackStatusThread.interrupt();
            // On exit while paused, the cached status shows not playing, so isPlaying returns
            // false until a new status arrives.
            if (mPauseUpdatePlaybackStatus && mPlaybackStatus != null)
                mPlaybackStatus.setPlaying(false);
        }
    };


    /**
     * Schedules at most one task: the first run is immediate and later runs come every 1000 ms;
     * the stop flag is cleared first so a new task does not skip its work.
     */
    private void startUpdatePlaylistStatus()
    {
        mStopUpdatePlaylist = false;
        if (timer == null) {
            timer = new Timer();
        }
        // scheduleAtFixedRate throws IllegalStateException for a cancelled timer or an already
        // scheduled task; such failures are only logged.
        try {
            if (mUpdatePlaylistTimerTask == null) {
                mUpdatePlaylistTimerTask = new UpdataPlaylistTimerTask();

                timer.scheduleAtFixedRate(mUpdatePlaylistTimerTask,
                        0, 1000);
            }
        }catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    private void stopUpdatePlaylistStatus()
    {
        // Cancels both the task and the timer and sets them to null, so the next start builds a
        // fresh pair.
        mStopUpdatePlaylist = true;
        if (mUpdatePlaylistTimerTask != null)
        {
            mUpdatePlaylistTimerTask.cancel();
            mUpdatePlaylistTimerTask = null;
        }
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
    private int getRandomIndex()
    {
        Random rand = new Random();
        // Uniform over the whole playlist, so it can return the index of the file now playing; the
        // list must be non-empty, because nextInt rejects a bound of 0.
        int index = rand.nextInt(mAudioList.size());
        for (int i = 0; i < mAudioList.size(); i++)
        {
            if(mCurrentAudioFile == mAudioList.get(i))
            {
                break;
            }
        }

        DebugLog.log( "Random index: "+ index);
        return index;
    }

    /**
     * Builds a new list from a copy of the current playlist with items inserted; mAudioList itself
     * is not changed, and callers send the result through command 5.
     */
    private ArrayList<QCL_AudioEntry> addToPlayList(ArrayList<QCL_AudioEntry> items, int addIndex) {
        ArrayList<QCL_AudioEntry> tmp = new ArrayList<QCL_AudioEntry>();
        tmp.addAll(mAudioList.getCurrentPlaylist());
        final int SIZE = items.size();
        int start = addIndex;
        // A negative index inserts at the front; any other index sets start to the list size, so
        // the clamp below turns indexes past the end into an append.
        if (addIndex < 0) {
            start = 0;
            addIndex = 0;
        } else {
            start = tmp.size();
        }
        final int EXPANDEDSIZE = start + SIZE;
        if (EXPANDEDSIZE > tmp.size()) {
            tmp.ensureCapacity(EXPANDEDSIZE);
        }
        // Example with 5 entries: index 2 stays 2 and inserts there, while Integer.MAX_VALUE is
        // clamped to 5 and appends.
        if (addIndex > start) {
            addIndex = start;
        }
        for (int index = 0; index < SIZE; index++) {
            // Each item goes just after the one before it, so the items keep their order.
            tmp.add(addIndex + index, items.get(index));
        }

        return tmp;
    }

    /**
     * Matches the device's source path against entry link IDs to set mCurrentAudioFile, locking
     * the controller so it does not overlap playlist edits made under the same lock.
     */
    private void checkCurrentPlayingFile(QCL_MusicRemotePlaybackStatus playbackStatus) {
        synchronized (this) {
            //// Start: Check current file.
            if (mAudioList == null || mAudioList.size() <= 0) {
                DebugLog.log("checkCurrentPlayingFile mCurrentAudioFile: null");
                mCurrentAudioFile = null;
            } else if (!mPauseUpdatePlaybackStatus && playbackStatus != null) {
                boolean isCurrentChanged = false;
                String curLinkID = (String) playbackStatus.getSourcePath();
                // check current file
                if (mCurrentAudioFile != null) {
                    // A different link ID means the track changed; with no current file, any
                    // non-empty source path counts as a change.
                    if (curLinkID != null && mCurrentAudioFile.getLinkID().compareTo(curLinkID) != 0)
                        isCurrentChanged = true;
                } else {
                    if (mCurrentAudioFile == null && (curLinkID != null && !curLinkID.equals("")))
                        isCurrentChanged = true;
                }
                // No break, so if several entries share the link ID, the last one becomes current;
                // with no match, the previous current file is kept.
                for (int i = 0; i < mAudioList.size(); i++) {
                    String key = mAudioList.get(i).getLinkID();
                    if (key != null && curLinkID != null
                            && key.compareTo(curLinkID) == 0) {
                        mCurrentAudioFile = mAudioList.get(i);
                        DebugLog.log("checkCurrentPlayingFile mCurrentAudioFile: " + "linkID: "
                                + mCurrentAudioFile.getLinkID());
                        DebugLog.log("checkCurrentPlayingFile mCurrentAudioFile: " + "file path: "
                                + mCurrentAudioFile.getFilePath());

                    }
                }
                // With no current file even after matching, the first entry becomes current and is
                // reported as a change.
                if (mCurrentAudioFile == null) {
                    // if current file is null in audio list, set first file in it
                    // as current file.
                    mCurrentAudioFile = mAudioList.get(0);
                    isCurrentChanged = true;
                }
                // Notify current file is changed
                if (isCurrentChanged)
                    updatePlayerStatus(8);
                DebugLog.log("checkCurrentPlayingFile mCurrentAudioFile != null " + mCurrentAudioFile);
            }
        }
    }

    /**
     * Replaces the local playlist with the polled one when it differs, comparing link IDs position
     * by position; a different size counts as changed, and null link IDs count as equal.
     */
    private void checkPlaylist(ArrayList<QCL_AudioEntry> playlist) {
        synchronized (this) {
            boolean playlistChanged = false;
            ArrayList<QCL_AudioEntry> curList = mAudioList.getCurrentPlaylist();
            // Check playlist is changed or not
            if (playlist.size() == curList.size()) {
                for (int i = 0; i < playlist.size(); i++) {
                    QCL_AudioEntry file = playlist.get(i);
                    QCL_AudioEntry curFile = curList.get(i);
                    String key = file.getLinkID();
                    String curKey = curFile.getLinkID();
                    if ((key != null && curKey != null && (key.compareTo(curKey) != 0))) {
                        playlistChanged = true;
                        break;
                    }
                }
            } else {
                playlistChanged = true;
            }
            DebugLog.log("checkPlaylist: " + "playlistChanged = " + playlistChanged
                    + " playlist.size(): " + playlist.size());
            if (playlistChanged)
            {
                // The list contents are replaced in place, then listeners get code 65536, which
                // the change-playlist workers also send after a successful upload.
                mAudioList.clear();
                mAudioList.addAll(playlist);
                notifyChange(65536);
            }

            // Code 11 is sent only for the first poll after initStatus or reset, and it lets the
            // status loop start fetching.
            if (!mNowPlayingListReady){
                mNowPlayingListReady = true;
                //now playing list ready, notify listener
                updatePlayerStatus(11);
            }
        }
    }

    private int operationCommand(int command, Object data)
    {
        return operationCommand(command, data, null);
    }
    /**
     * Command codes: 0 play, 1 pause, 2 stop, 3 repeat, 4 seek, 5 replace playlist, 6 volume, 7
     * play then seek, 8 replace playlist and play; every path shown returns 0, because the
     * execution methods return 0.
     */
    private int operationCommand(int command, Object data, Object args)
    {
        int ret = 0;
        String strData ;
        switch (command)
        {
            case 0:
                // Polling is paused before play starts, so the status loop does not act on the old
                // track while the request is pending.
                mPauseUpdatePlaybackStatus = true;
                ret = execution_play((QCL_AudioEntry)data);
                break;
            case 1:
                ret = execution_pause();
                break;
            case 2:
                ret = execution_stop();
                break;
            case 3:
                // Null data makes commands 3 to 6 do nothing; an empty string falls back to "0",
                // or to "50" for volume, and a non-numeric string makes Integer.valueOf throw
                // NumberFormatException.
                if (data == null)
                    break;
                strData = data.toString();
                if (strData == null || strData.equals(""))
                    strData = "0";
                ret = execution_repeat(Integer.valueOf(strData));
                break;
            case 4:
                if (data == null)
                    break;
                strData = data.toString();
                if (strData == null || strData.equals(""))
                    strData = "0";
                ret = execution_seek(Integer.valueOf(strData));
                break;
            case 5:
                if (data == null)
                    break;
                ret = execution_changePlaylist((ArrayList<QCL_AudioEntry>)data);
                break;
            case 6:
                if (data == null)
                    break;
                strData = data.toString();
                if (strData == null || strData.equals(""))
                    strData = "50";
                ret = execution_setVolume(Integer.valueOf(strData));
                break;
            case 7:
                // The stored start position is used once and then reset, so a later plain play
                // does not seek.
                ret = execution_play_seek((QCL_AudioEntry )data, mPlayThenSeekPos);
                mPlayThenSeekPos = -1;
                break;
            case 8:
                ret = execution_changePlaylistAndPlay((ArrayList<QCL_AudioEntry> )data, (QCL_AudioEntry) args, mPlayThenSeekPos);
                mPlayThenSeekPos = -1;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Sets local state at once and sends the play request on mOperationThread; a null file resumes
     * the current file instead of switching.
     */
    private int execution_play(final QCL_AudioEntry playFile)
    {
        if (mOperationThread != null)
        {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        // Stops status polling now; the worker resumes it one second after the remote call
        // returns.
        updatePlaybackStatusPauseOn();
        if (playFile != null) {
            mCurrentAudioFile = playFile;
            mLastPlayedTime = 0;
            updatePlayerStatus(4);
        }else
        {
            // Resuming restarts from 0 once the position reaches the entry's length: 215 seconds
            // against "215000" gives 215000 >= 215000; an empty play time counts as 0, so it
            // always restarts.
            if (mCurrentAudioFile != null && mLastPlayedTime * 1000 >= Integer.parseInt((mCurrentAudioFile.getAudioPlayTime().equals("") ? "0" : mCurrentAudioFile.getAudioPlayTime())))
                mLastPlayedTime = 0;//if playing to end, then goto begin to play
            updatePlayerStatus(9);
        }
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker builds a full status request: playing, action "play", current volume
                // and position, sound on, mapped repeat mode, paused time 0, plus the file's link
                // ID, path and length.
                if (mPlaybackStatus != null) {
                    DebugLog.log("PAUSE_ON PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime()+", isPlaying: "+mPlaybackStatus.isPlaying());
                }
                int ret = -1;
                if (playFile != null)
                    mLastPlayedTime = 0;
                DebugLog.log( "execution_play volume: "+ mVolume);
                if ( mMusicStationAPI != null ) {
                    QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();
                    playbackStatus.setPlaying(true);
                    playbackStatus.setAction("play");
                    playbackStatus.setVolume(mVolume);
                    playbackStatus.setLastPlayedTime(mLastPlayedTime);
                    playbackStatus.setSoundEnabled(true);
                    playbackStatus.setRepeatMode(switchToMusicRemoteRepeatMode(mCurrentLoopStatus));
                    playbackStatus.setLastPausedTime(0);
                    if(playFile != null || mCurrentAudioFile != null)
                    {
                        if (playFile != null)
                        {
                            DebugLog.log( "execution_play mCurrentAudioFile: " + "linkID: " + mCurrentAudioFile.getLinkID());
                            if (playFile.getLinkID() != null)
                                playbackStatus.setSourcePath(  playFile.getLinkID());
                            if (playFile.getFilePath() != null)
                                playbackStatus.setFilePath( playFile.getFilePath());
                            // The entry's play time is sent as the total without scaling; null or
                            // empty sends 0.
                            playbackStatus.setTotalTime((playFile.getAudioPlayTime() != null && !playFile.getAudioPlayTime().equals("") ? Integer.parseInt(playFile.getAudioPlayTime()) : 0));
                            updatePlayerStatus(8);
                        }else
                        {
                            if (mCurrentAudioFile.getLinkID()!=null)
                                playbackStatus.setSourcePath( mCurrentAudioFile.getLinkID());
                            if (mCurrentAudioFile.getFilePath()!=null)
                                playbackStatus.setFilePath( mCurrentAudioFile.getFilePath());
                            playbackStatus.setTotalTime(( mCurrentAudioFile.getAudioPlayTime() != null && !mCurrentAudioFile.getAudioPlayTime().equals("")? Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()) : 0));
                        }
                        // Only a return of 0 counts as success below; anything else, including no
                        // call because no file is known, gives code 3.
                        ret = mMusicStationAPI.musicRemotePlay(playbackStatus,mDeviceID);
                    }
                }
                updatePlayerStatus(5);


                if (ret == 0) {
                    updatePlayerStatus(1);
                } else {

                    updatePlayerStatus(3);
                }
                if (mPlaybackStatus != null) {
                    DebugLog.log("PAUSE_OFF PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime()+", isPlaying: "+mPlaybackStatus.isPlaying());
                }
                // The one-second delay before code 3 resumes polling gives the device time to
                // apply the request, so the first status fetched reflects it.
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3,1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Like execution_play, but it starts at a given position in milliseconds, converted by integer
     * division: 90500 becomes 90, and the unset value -1 becomes 0.
     */
    private int execution_play_seek(final QCL_AudioEntry playFile, final int position)
    {
        if (mOperationThread != null)
        {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        updatePlaybackStatusPauseOn();
        if (playFile != null) {
            mCurrentAudioFile = playFile;
            mLastPlayedTime = position/1000;
            updatePlayerStatus(4);
        }else
            updatePlayerStatus(9);
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPlaybackStatus != null) {
                    DebugLog.log("PAUSE_ON PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime()+", isPlaying: "+mPlaybackStatus.isPlaying());
                }
                int ret = -1;
                DebugLog.log( "execution_play volume: "+ mVolume);
                if ( mMusicStationAPI != null ) {
                    QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();
                    playbackStatus.setPlaying(true);
                    playbackStatus.setAction("play");
                    playbackStatus.setVolume(mVolume);
                    playbackStatus.setLastPlayedTime(mLastPlayedTime);
                    playbackStatus.setSoundEnabled(true);
                    playbackStatus.setRepeatMode(switchToMusicRemoteRepeatMode(mCurrentLoopStatus));
                    playbackStatus.setLastPausedTime(0);
                    if(playFile != null || mCurrentAudioFile != null)
                    {
                        if (playFile != null)
                        {
                            DebugLog.log( "execution_play mCurrentAudioFile: " + "linkID: " + mCurrentAudioFile.getLinkID());
                            if (playFile.getLinkID() != null)
                                playbackStatus.setSourcePath(  playFile.getLinkID());
                            if (playFile.getFilePath() != null)
                                playbackStatus.setFilePath( playFile.getFilePath());
                            playbackStatus.setTotalTime((playFile.getAudioPlayTime() != null && !playFile.getAudioPlayTime().equals("") ? Integer.parseInt(playFile.getAudioPlayTime()) : 0));
                            updatePlayerStatus(8);
                        }else
                        {
                            if (mCurrentAudioFile.getLinkID()!=null)
                                playbackStatus.setSourcePath( mCurrentAudioFile.getLinkID());
                            if (mCurrentAudioFile.getFilePath()!=null)
                                playbackStatus.setFilePath( mCurrentAudioFile.getFilePath());
                            playbackStatus.setTotalTime(( mCurrentAudioFile.getAudioPlayTime() != null && !mCurrentAudioFile.getAudioPlayTime().equals("")? Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()) : 0));
                        }
                        ret = mMusicStationAPI.musicRemotePlay(playbackStatus,mDeviceID);
                    }
                }
                updatePlayerStatus(5);


                if (ret == 0) {
                    updatePlayerStatus(1);
                } else {

                    updatePlayerStatus(3);
                }
                if (mPlaybackStatus != null) {
                    DebugLog.log("PAUSE_OFF PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime()+", isPlaying: "+mPlaybackStatus.isPlaying());
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3,1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Sends the same remote stop request as execution_stop; code 9 is set at once, then code 5
     * once the call returns, and polling resumes with no delay.
     */
    private int execution_pause()
    {
        if (mOperationThread != null)
        {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if ( mMusicStationAPI != null )
                    mMusicStationAPI.musicRemoteStop(mDeviceID);
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Same sequence as execution_pause: code 9, a remote stop on the worker, code 5, then code 3
     * to resume polling.
     */
    private int execution_stop()
    {
        if (mOperationThread != null)
        {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if ( mMusicStationAPI != null )
                    mMusicStationAPI.musicRemoteStop(mDeviceID);
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Runs on its own worker slot, so it does not interrupt play or seek; the flag held during the
     * call keeps getRepeatMode from adopting the remote mode mid-change.
     */
    private int execution_repeat(final int repeatMode)
    {
        if (mOperationRepeatThread != null)
        {
            mOperationRepeatThread.interrupt();
            mOperationRepeatThread = null;
        }
        mOperationRepeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mSetRepeatShuffleModeProcessing = true;
                if ( mMusicStationAPI != null )
                    mMusicStationAPI.setMusicRemoteRepeatMode(switchToMusicRemoteRepeatMode(repeatMode),mDeviceID);
                mSetRepeatShuffleModeProcessing = false;
            }
        });
        mOperationRepeatThread.start();
        return 0;
    }

    /**
     * The position is in seconds; without a cached status, no request is sent and only status
     * codes 9 and 5 and the resume message follow.
     */
    private int execution_seek(final int pos)
    {
        if (mOperationSeekThread != null)
        {
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }
        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);
        mOperationSeekThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if ( mMusicStationAPI != null && mPlaybackStatus!=null) {
                    QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();
                    // Playing state, volume, sound and repeat mode are copied from the cached
                    // status, so a seek does not change them.
                    playbackStatus.setPlaying(mPlaybackStatus.isPlaying());
                    playbackStatus.setAction("play");
                    playbackStatus.setVolume(mPlaybackStatus.getVolume());
                    playbackStatus.setLastPlayedTime(pos);
                    playbackStatus.setSoundEnabled(mPlaybackStatus.isSoundEnabled());
                    playbackStatus.setRepeatMode(mPlaybackStatus.getRepeatMode());
                    playbackStatus.setLastPausedTime(0);
                    if(mCurrentAudioFile != null)
                    {
                        if (mCurrentAudioFile.getLinkID()!=null)
                            playbackStatus.setSourcePath( mCurrentAudioFile.getLinkID());
                        if (mCurrentAudioFile.getFilePath()!=null)
                            playbackStatus.setFilePath( mCurrentAudioFile.getFilePath());
                        playbackStatus.setTotalTime(( mCurrentAudioFile.getAudioPlayTime() != null && !mCurrentAudioFile.getAudioPlayTime().equals("") ? Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()) : 0));
                    }else
                    {
                        // With no current file, the source comes from the cached status instead.
                        playbackStatus.setSourcePath(  mPlaybackStatus.getSourcePath());
                        playbackStatus.setFilePath( mPlaybackStatus.getFilePath());
                        playbackStatus.setTotalTime(mPlaybackStatus.getTotalTime());
                    }
                    mMusicStationAPI.musicRemotePlay(playbackStatus,mDeviceID);
                }
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }
        });
        mOperationSeekThread.start();
        return 0;
    }

    /**
     * Replaces the local list at once and uploads a copy on a worker; playlist polling is paused
     * until code 5 so the poll cannot overwrite the new list with the old remote one.
     */
    private int execution_changePlaylist(final ArrayList<QCL_AudioEntry> playlist)
    {
        if (mOperationPlaylistChangeThread != null)
        {
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }
        updatePlaylistStatusPauseOn();
        // Locks the list object itself while replacing its contents.
        synchronized(mAudioList) {
            mAudioList.clear();
            mAudioList.addAll(playlist);
        }
        mOperationPlaylistChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if ( mMusicStationAPI != null )
                {
                    ArrayList<QCL_AudioEntry> playlistTmp = new ArrayList<>();
                    playlistTmp.addAll(playlist);
                    // An empty list first stops remote playback, which is how clearPlaylist also
                    // stops the device.
                    if (playlistTmp.isEmpty()){
                        mMusicStationAPI.musicRemoteStop(mDeviceID);
                    }
                    int ret = mMusicStationAPI.setMusicRemotePlaylist(playlistTmp);
                    if ( ret == 0 )
                        notifyChange(65536);// notify playlist changed
                }
                updatePlaybackStatusHandler.sendEmptyMessage(5);
            }
        });
        mOperationPlaylistChangeThread.start();
        return 0;
    }

    /**
     * Uploads the new playlist and then plays one file from a start position in milliseconds,
     * pausing both polling loops until the worker finishes.
     */
    private int execution_changePlaylistAndPlay(final ArrayList<QCL_AudioEntry> playlist, final QCL_AudioEntry playFile, final int position)
    {
        if (mOperationPlaylistChangeThread != null)
        {
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }
        updatePlaybackStatusPauseOn();
        updatePlaylistStatusPauseOn();
        synchronized(mAudioList) {
            mAudioList.clear();
            mAudioList.addAll(playlist);
        }
        if (playFile != null) {
            mCurrentAudioFile = playFile;
            mLastPlayedTime = position/1000;
            updatePlayerStatus(4);
        }else
            updatePlayerStatus(9);
        mOperationPlaylistChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if ( mMusicStationAPI != null )
                {
                    ArrayList<QCL_AudioEntry> playlistTmp = new ArrayList<>();
                    playlistTmp.addAll(playlist);
                    int ret = mMusicStationAPI.setMusicRemotePlaylist(playlistTmp);
                    if ( ret == 0 )
                        notifyChange(65536);// notify playlist changed
                }
                // The play request is sent whatever the playlist upload returned.
                int ret = -1;
                DebugLog.log( "execution_changePlaylistAndPlay volume: "+ mVolume);
                if ( mMusicStationAPI != null ) {
                    QCL_MusicRemotePlaybackStatus playbackStatus = new QCL_MusicRemotePlaybackStatus();
                    playbackStatus.setPlaying(true);
                    playbackStatus.setAction("play");
                    playbackStatus.setVolume(mVolume);
                    playbackStatus.setLastPlayedTime(mLastPlayedTime);
                    playbackStatus.setSoundEnabled(true);
                    playbackStatus.setRepeatMode(switchToMusicRemoteRepeatMode(mCurrentLoopStatus));
                    playbackStatus.setLastPausedTime(0);
                    if(playFile != null || mCurrentAudioFile != null)
                    {
                        if (playFile != null )
                        {
                            mCurrentAudioFile = playFile;
                            DebugLog.log( "execution_changePlaylistAndPlay mCurrentAudioFile: " + "linkID: " + mCurrentAudioFile.getLinkID());
                            if (playFile.getLinkID() != null)
                                playbackStatus.setSourcePath(  playFile.getLinkID());
                            if (playFile.getFilePath() != null)
                                playbackStatus.setFilePath( playFile.getFilePath());
                            playbackStatus.setTotalTime((playFile.getAudioPlayTime() != null && !playFile.getAudioPlayTime().equals("") ? Integer.parseInt(playFile.getAudioPlayTime()) : 0));
                            updatePlayerStatus(8);
                        }else
                        {
                            if (mCurrentAudioFile.getLinkID()!=null)
                                playbackStatus.setSourcePath( mCurrentAudioFile.getLinkID());
                            if (mCurrentAudioFile.getFilePath()!=null)
                                playbackStatus.setFilePath( mCurrentAudioFile.getFilePath());
                            playbackStatus.setTotalTime(( mCurrentAudioFile.getAudioPlayTime() != null && !mCurrentAudioFile.getAudioPlayTime().equals("")? Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()) : 0));
                        }
                        ret = mMusicStationAPI.musicRemotePlay(playbackStatus,mDeviceID);
                    }
                }
                updatePlayerStatus(5);


                if (ret == 0) {
                    updatePlayerStatus(1);
                } else {

                    updatePlayerStatus(3);
                }
                // Playlist polling resumes at once; status polling resumes one second later so the
                // play request can settle.
                updatePlaybackStatusHandler.sendEmptyMessage(5);
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3,1000);
            }
        });
        mOperationPlaylistChangeThread.start();


        return 0;
    }

    private int execution_setVolume(final int volume)
    {
        if (mOperationSeekThread != null)
        {
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }
        // Uses the seek slot, so getCurrentVolume keeps the local value while this call is still
        // running.
        mOperationSeekThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if ( mMusicStationAPI != null ) {
                    mMusicStationAPI.setMusicRemoteVolume(volume,mDeviceID);
                }
            }
        });
        mOperationSeekThread.start();
        return 0;
    }

    private void notifyChange(int command)
    {
        if (mPlayerStatusListener != null)
            mPlayerStatusListener.notifyChange(command);
    }
    /**
     * Returns the entry after index, wrapping to the first: with 3 entries, index 2 gives entry 0;
     * index -1 gives entry 0; index -2 or an empty list gives null.
     */
    private QCL_AudioEntry playNextItem(int index) {
        index++;
        if (mAudioList.size() > 0 && index >= 0) {
            if (index < mAudioList.size())
                return mAudioList.get(index);
            else
                return mAudioList.get(0);
        }
        return null;
    }
    /**
     * The code is always stored, but the listener hears it only when it differs, so the code 1
     * sent on each poll notifies once per change.
     */
    private void updatePlayerStatus(int status) {
        boolean isStatusPlayerChanged = false;
        if (mPlayerStatus != status) {
            isStatusPlayerChanged = true;
        }
        mPlayerStatus = status;
        if (mPlayerStatusListener != null && isStatusPlayerChanged) {
            mPlayerStatusListener.onPlayerStatusChanged(status);
        }
    }

    /**
     * Clears readiness so codes 11, 12 and 22 fire again, posts code 0 to start both loops on the
     * main looper, reports code 21 and sends message 6 to the callback handler.
     */
    @Override
    public void initStatus()
    {
        mNowPlayingListReady = false;
        mPlayerStatusReady = false;
        mCurrentAudioFile = null;
        updatePlaybackStatusHandler.sendEmptyMessage(0);
        updatePlayerStatus(21);
        if (mHandlerCallback != null) {
            Message msg = Message.obtain();
            msg.what = 6;
            mHandlerCallback.sendMessage(msg);
        }
    }

    @Override
    public void deinitStatus() {
        // Code 1 stops the loops on the main looper, while reset also stops them directly on the
        // calling thread; message 7 then goes to the callback handler.
        updatePlaybackStatusHandler.sendEmptyMessage(1);
        reset();
        if (mHandlerCallback != null) {
            Message msg = Message.obtain();
            msg.what = 7;
            mHandlerCallback.sendMessage(msg);
        }
    }

    @Override
    public void play() {
        operationCommand(0, null);
    }

    @Override
    public void play(QCL_AudioEntry file) {
        operationCommand(0, file);
    }

    @Override
    public void play(QCL_AudioEntry playFile, int position) {
        // Position is in milliseconds and is stored before dispatch, because command 7 reads it
        // from the field.
        mPlayThenSeekPos = position;
        operationCommand(7, playFile);
    }

    @Override
    public void pause() {
        operationCommand(1, null);
    }

    @Override
    public void stop() {
        operationCommand(2, null);
    }

    @Override
    public void previous() {
        QCL_AudioEntry previousFile = getPreviousFile();
        if (previousFile != null) {
            DebugLog.log("Previous Audio File: " + previousFile.getFileName());
        }
        // A null previous file still goes to play, which then resumes the current file.
        operationCommand(0, previousFile);
    }

    @Override
    public void next() {
        QCL_AudioEntry nextFile = getNextFile(true);
        if (nextFile != null) {
            DebugLog.log("Next Audio File: " + nextFile.getFileName());
        }
        // As with previous, a null next file resumes the current file.
        operationCommand(0, nextFile);
    }


    @Override
    public void reset() {
        // Stops both loops directly, then restores defaults: loop status 0, volume 50, no current
        // file and an empty playlist, and reports code 0.
        stopUpdateStatus();
        mCurrentLoopStatus = 0;
        mVolume = 50;
        mNowPlayingListReady = false;
        mPlayerStatusReady = false;
        mCurrentAudioFile = null;
        mAudioList.clear();
        updatePlayerStatus(0);
    }

    @Override
    public void release()
    {
        stopUpdateStatus();
    }

    @Override
    public void setRepeatMode(int mode)
    {
        // The flag is raised before the base class updates mCurrentLoopStatus; the repeat worker
        // clears it after the remote call.
        mSetRepeatShuffleModeProcessing = true;
        super.setRepeatMode(mode);
        operationCommand(3, mCurrentLoopStatus);
    }

    @Override
    public void setPlayerStatusListener(AudioPlayerStatusListener l) {
        mPlayerStatusListener = l;
    }

    @Override
    public void setErrorListener(AudioErrorListener l) {
        mPlayerErrorListener = l;
    }

    @Override
    public void clearPlaylist()
    {
        synchronized(this) {
            mAudioList.clear();
            mCurrentAudioFile = null;
            mLastPlayedTime = 0;
            // Sends the now empty list through command 5, whose worker stops remote playback
            // because the list is empty.
            operationCommand(5, mAudioList.getCurrentPlaylist());
        }
    }

    @Override
    public int seek(int mesc)
    {
        int seconds = 0;
        // Milliseconds to whole seconds, with 0 or a negative value treated as 0: 61999 becomes
        // 61.
        if (mesc > 0) {
            seconds = (int) (mesc / 1000);
        }
        updatePlaybackStatusPauseOn();
        mLastPlayedTime = seconds;
        // Updating the cached status now keeps the displayed position steady while the seek
        // request is pending.
        if (mPlaybackStatus!= null)
            mPlaybackStatus.setLastPlayedTime(mLastPlayedTime);
        operationCommand(4, seconds);
        return 0;
    }

    @Override
    public int getPlayerStatus() {
        return mPlayerStatus;
    }

    @Override
    public int getRepeatMode() {
        // Adopts the device's repeat mode, mapped to local values, except while a repeat change is
        // being sent.
        if (!mSetRepeatShuffleModeProcessing && mPlaybackStatus != null)
            mCurrentLoopStatus = switchToPlayerRepeatMode(mPlaybackStatus.getRepeatMode());
        return super.getRepeatMode();
    }

    @Override
    public int getShuffleMode()
    {
        return mCurrentShuffleStatus;
    }
    @Override
    public int getDuration()
    {
        // Returns milliseconds from the device total in seconds: 180 gives 180000; with no status
        // or an empty playlist, it returns 0.
        int duration = 0;
        if(mPlaybackStatus != null )
        {
            if(mAudioList.size() > 0) {
                duration = mPlaybackStatus.getTotalTime();
                if(duration==0) {
                    // When the device reports no total, the entry's play time is returned as
                    // parsed, without the multiplication by 1000.
                    if (mCurrentAudioFile!= null && !mCurrentAudioFile.getAudioPlayTime().isEmpty()) {
                        duration = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime());
                        DebugLog.log("getDuration() by audio entry: " + duration);
                        return duration;
                    }
                }
                DebugLog.log( "getDuration(): " + duration);
            }
        }
        return duration*1000;
    }

    @Override
    public int getCurrentPosition()
    {
        // Seconds times 1000: the device position is used and stored only when polling runs and
        // the device is playing; otherwise the local value is returned.
        int currentPosition = mLastPlayedTime;
        if (mPauseUpdatePlaybackStatus)
            currentPosition = mLastPlayedTime;
        else {
            if(mPlaybackStatus != null && mPlaybackStatus.isPlaying())
            {
                currentPosition = mPlaybackStatus.getLastPlayedTime();
                mLastPlayedTime = currentPosition;
            }else
                currentPosition = mLastPlayedTime;
            DebugLog.log("getCurrentPosition() currentPosition = "+currentPosition);
        }

        return currentPosition * 1000;
    }

    @Override
    public QCL_AudioEntry getCurrentPlaybackFile()
    {
        // Falls back to the first playlist entry without making it current.
        QCL_AudioEntry file = mCurrentAudioFile;
        if(mCurrentAudioFile == null )
        {
            if (mAudioList.size() > 0) {
                file = mAudioList.get(0);
            }
        }
        if (file != null)
            DebugLog.log("mCurrentAudioFile: " + "linkID: " + file.getLinkID());
        return file;
    }

    @Override
    public ArrayList<QCL_AudioEntry> getPlaylist()
    {
        // Creates an empty list on first use, so callers never receive null.
        if(mAudioList == null )
        {
            mAudioList = new AudioPlayList();
        }
        return mAudioList.getCurrentPlaylist();
    }

    @Override
    public void changeAudioListData(int index, QCL_AudioEntry newFile)
    {
        if(mAudioList != null ) {
            mAudioList.set(index, newFile);
        }
    }

    /**
     * Mode 1 inserts after the current file, mode 0 at the front, and any other mode at the end;
     * the result is uploaded through command 5.
     */
    @Override
    public void addPlaylistItems(ArrayList<QCL_AudioEntry> items, int mode) {
        synchronized(this) {
            ArrayList<QCL_AudioEntry> newPlaylist = null;
            if (mode == 1) {
                //add to play list next
                if (mAudioList != null) {
                    int index = -1;
                    // The current file is found by identity, not by link ID.
                    if (mCurrentAudioFile != null) {
                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (mCurrentAudioFile == mAudioList.get(i)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    // Current at 2 of 5 gives index 3; current last gives 5, which appends;
                    // current missing gives 0, which inserts at the front.
                    index++;
                    if (index < mAudioList.size())
                        newPlaylist = addToPlayList(items, index);
                    else if (mAudioList.size() == 0)
                        newPlaylist = addToPlayList(items, 0);
                    else
                        newPlaylist = addToPlayList(items, Integer.MAX_VALUE);
                }
            } else if (mode == 0)//add to play list first
                newPlaylist = addToPlayList(items, 0);
            else //add to play list last
                newPlaylist = addToPlayList(items, Integer.MAX_VALUE);
            operationCommand(5, newPlaylist);
        }
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    /**
     * Removes entries by identity, searching from the end, and tracks where the current file stood
     * so playback can move to the next entry.
     */
    @Override
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> items)
    {
        synchronized(this) {
            ArrayList<QCL_AudioEntry> newPlaylist = new ArrayList<QCL_AudioEntry>();
            newPlaylist.addAll(mAudioList.getCurrentPlaylist());
            if (items == null || items.size() <= 0)
                return;
            int secIndex = -1;
            for (QCL_AudioEntry fn : items) {
                for (int i = newPlaylist.size() - 1; i >= 0; i--) {
                    QCL_AudioEntry fn_search = newPlaylist.get(i);
                    if (fn == fn_search) {
                        // Example: in A B C D with C current, deleting C then A gives index 2,
                        // lowered to 1 when A goes; the remaining list is B D, so D plays.
                        newPlaylist.remove(i);
                        if (fn == mCurrentAudioFile)
                            secIndex = i;
                        else if (i < secIndex)
                            secIndex--;
                        break;
                    }
                }
            }
            if (secIndex >= 0) {
                //Current file was deleted: play the file now at its index, or the first one
                QCL_AudioEntry seconFile = null;
                // If the current file was last, playback wraps to the first remaining entry; if
                // nothing remains, playback stops.
                if (secIndex < newPlaylist.size())
                    seconFile = newPlaylist.get(secIndex);
                else if (secIndex >= newPlaylist.size() && newPlaylist.size() > 0)
                    seconFile = newPlaylist.get(0);
                if (seconFile != null)
                    execution_play(seconFile);
                else
                    execution_stop();
            }
            // The edited list is uploaded after the play or stop request has been issued.
            operationCommand(5, newPlaylist);
        }

    }

    @Override
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> items, QCL_AudioEntry playFile, int position)
    {
        synchronized(this)
        {
            // Position is in milliseconds; command 8 reads it from the field and then resets it.
            mPlayThenSeekPos = position;
            operationCommand(8, items, playFile);
        }
    }

    @Override
    public void setVolume(int volume) {
        // Any value outside 0 to 100 becomes 0, not the nearest bound: 120 gives 0.
        if (volume > 100 || volume < 0)
            volume = 0;
        DebugLog.log( "setVolume: "+ volume);
        mVolume = volume;
        operationCommand(6, volume);
    }
    @Override
    public int getCurrentVolume()
    {
        int volume = mVolume;
            // While a volume or seek worker is alive, the local value is kept so a just-set volume
            // is not replaced by an older remote one.
            if (mOperationSeekThread == null ||(mOperationSeekThread != null && !mOperationSeekThread.isAlive())) {
                if (mPlaybackStatus != null) {
                    volume = mPlaybackStatus.getVolume();
                    mVolume = volume;
                }
            }
        DebugLog.log( "getCurrentVolume: "+ volume);
        return volume;
    }
    @Override
    public boolean isPlaying() {
        if (mPlaybackStatus != null)
            return mPlaybackStatus.isPlaying() ;
        else
            return false;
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
    public void setHandlerCallback(Handler handler) {
        mHandlerCallback = handler;
    }

    @Override
    public void initController() {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    @Override
    public void setPauseAfterPlayOnce(Boolean enable) {

    }

    @Override
    public void volumeUp() {

    }

    @Override
    public void volumeDown() {

    }
    /**
     * Must be called before commands or polling; the ID is passed to every remote call shown
     * except the playlist upload.
     */
    public void setDeviceInfo(String deviceID, String deviceType)
    {
        mDeviceID = deviceID;
        mDeviceType = deviceType;
    }
    /**
     * Runs on the Timer thread; a remote playlist is applied only when the fetch returns 0 and
     * playlist polling is not paused.
     */
    private class UpdataPlaylistTimerTask extends TimerTask {

        @Override
        public void run() {
            if (!mStopUpdatePlaylist) {
                if (mMusicStationAPI != null) {
                    ArrayList<QCL_AudioEntry> list = new ArrayList<QCL_AudioEntry>();
                    if (mMusicStationAPI.getMusicRemotePlaylist(list,mDeviceID) == 0 && !mPauseUpdatePlaylistStatus) {
                        checkPlaylist(list);
                    }
                }
            }
        }

    }

    @Override
    public void connectDevice(String deviceID, String deviceType)
    {

    }

    @Override
    public void disconnectDevice(String deviceID, String deviceType)
    {

    }
    /**
     * The pause-on helpers set the pause flag and stop their loop; the pause-off helpers clear the
     * flag and restart it.
     */
    private void updatePlaybackStatusPauseOn()
    {
        mPauseUpdatePlaybackStatus = true;
        stopUpdatePlaybackStatus();
    }
    private void updatePlaybackStatusPauseOff()
    {
        mPauseUpdatePlaybackStatus = false;
        startUpdatePlaybackStatus();
    }
    private void updatePlaylistStatusPauseOn()
    {
        mPauseUpdatePlaylistStatus = true;
        stopUpdatePlaylistStatus();
    }
    private void updatePlaylistStatusPauseOff()
    {
        mPauseUpdatePlaylistStatus = false;
        startUpdatePlaylistStatus();
    }
    // player loop mode 1 -> remote mode 3, 2 -> 2, anything else -> 1
    private int switchToMusicRemoteRepeatMode(int localRepeatMode)
    {
        // Local mode 0 and any unlisted value map to remote mode 1.
        int status = 1;
        switch (localRepeatMode)
        {
            case 1:
                status = 3;
                break;
            case 2:
                status = 2;
                break;
        }
        return status;
    }
    // remote mode 3 -> player loop mode 1, 2 -> 2, anything else -> 0
    private int switchToPlayerRepeatMode(int musicRemoteRepeatMode)
    {
        int status = 0;
        switch (musicRemoteRepeatMode)
        {
            case 3:
                status = 1;
                break;
            case 2:
                status = 2;
                break;
        }
        return status;
    }
    @Override
    public int getMaxVolume()
    {
        // Matches the upper bound that setVolume accepts.
        return 100;
    }
}
