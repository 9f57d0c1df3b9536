/*
 * Controls playback on a remote renderer, named by mRenderID and mDeviceType, by sending commands
 * through the shared MusicStationAPI and keeping a local copy of the renderer's state. Public
 * calls such as play, seek or changePlaylistAndPlay go through operationCommand to an execution_
 * method. That method updates local fields at once and then sends the remote request on a worker
 * thread. Two pollers keep the local copy in step: a timer task fetches the renderer's playlist
 * each second into mAudioList, and a loop thread fetches playback status each second into
 * mPlaybackStatus, but only after the first playlist has arrived. Commands pause polling first and
 * resume it through messages on updatePlaybackStatusHandler, so a poll started earlier cannot
 * overwrite what the command just set. Status codes reach the listener through updatePlayerStatus,
 * which reports a code only when it differs from the previous one.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DmcController extends BasePlayerController {
    private AudioPlayerStatusListener mPlayerStatusListener = null;
    private AudioErrorListener mPlayerErrorListener = null;
    private Context mContext = null;
    private MusicStationAPI mMusicStationAPI = null;
    /**
     * Latest playback status from the renderer. The poller replaces it whole, while seek and the
     * one-second extrapolation edit its time and state in place between polls.
     */
    private QCL_DmcPlayerStatus mPlaybackStatus = null;
    private Handler mHandlerCallback = null;
    /**
     * Last code passed to updatePlayerStatus; each new code is compared with it so the listener
     * hears only changes. The poller's paused branch also reads it, and code 9 keeps the cached
     * state from being forced to STOP.
     */
    private int mPlayerStatus = 0;
    /**
     * 1-based track number last reported by the renderer, or -1 until one is seen; reset sets it
     * back to -1.
     */
    private int mCurrTrack = -1;
    /**
     * Volume on the 0–100 scale that setVolume accepts; 50 until a value is set or read from a
     * polled status.
     */
    private int mVolume = 50;
    /**
     * Playback position in whole seconds. It is reported instead of the polled time while polling
     * is paused, and it is the resume point for the play-now-playing requests.
     */
    private int mLastPlayedTime = 0;
    /**
     * One-shot start position in milliseconds for commands 7 and 8. operationCommand reads it and
     * sets it back to -1, so -1 means no seek: -1 / 1000 is 0 under integer division.
     */
    private int mPlayThenSeekPos = -1;
    /**
     * Consecutive failed status requests while the renderer was not in PLAY; any successful
     * request resets it to 0.
     */
    private int mFailedCount = 0;

    /**
     * Worker for play, pause, stop, previous, next and jump. Each new command interrupts the
     * previous worker and replaces it.
     */
    private Thread mOperationThread = null;
    private Thread mOperationRepeatThread = null;
    /**
     * Shared by seek and volume requests, so either one interrupts a pending worker of the other.
     * getCurrentVolume checks whether it is alive before trusting the polled volume.
     */
    private Thread mOperationSeekThread = null;
    /**
     * Worker for playlist uploads; deinitStatus and each new playlist change interrupt it, which
     * also ends the wait loop in execution_changePlaylistAndPlay.
     */
    private Thread mOperationPlaylistChangeThread = null;
    private Thread mUpdatePlaybackStatusThread = null;
    private Thread mUpdatePlaylistThread = null;
    /**
     * Created here, then cancelled and nulled by stopUpdatePlaylistStatus.
     * startUpdatePlaylistStatus builds a new one because a cancelled java.util.Timer rejects new
     * tasks.
     */
    private Timer mTimer = new Timer();
    private UpdataPlaylistTimerTask mUpdatePlaylistTimerTask = null;
    /**
     * True when no status request is in flight. The poller starts a request only when it is true,
     * and the request thread sets it back to true when it finishes on any path.
     */
    private boolean mGetPlaybackStatusFinish = true;
    private boolean mStopUpdatePlaybackStatus = false;
    private boolean mStopUpdatePlaylist = false;
    /**
     * Set while a command is being carried out. The poller sends no requests,
     * checkCurrentPlayingFile does nothing, and getCurrentPosition reports mLastPlayedTime instead
     * of the polled time.
     */
    private boolean mPauseUpdatePlaybackStatus = false;
    private boolean mPauseUpdatePlaylistStatus = false;
    /**
     * Set while a play-mode change is being sent, so switchPlayModeToRepeatShuffleMode does not
     * replace the local loop and shuffle status with the renderer's older value.
     */
    private boolean mSetRepeatShuffleModeProcessing = false;
    /**
     * Set by checkPlaylist after the first successful playlist fetch. The status poller sends no
     * requests until it is set, and reset clears it.
     */
    private boolean mNowPlayingListReady = false;
    /**
     * Set on the first successful status fetch, at which point codes 12 and 22 are reported; reset
     * clears it.
     */
    private boolean mPlayerStatusReady = false;

    private String mRenderID = "";
    private String mDeviceType = "";

    /**
     * Only stores the target renderer and fetches the shared services; no polling starts until
     * initStatus is called.
     */
    public DmcController(Context context, String renderID, String deviceType) {
        mContext = context;
        mRenderID = renderID;
        mDeviceType = deviceType;
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        mAudioPlayerService = AudioPlayerService.getInstance();
        DebugLog.log("construct DmcController");
    }

    /**
     * Switches the target renderer without restarting polling. The playlist task drops any fetch
     * that was made for the previous render ID.
     */
    public void setDeviceInfo(String renderID, String deviceType) {
        this.mRenderID = renderID;
        this.mDeviceType = deviceType;
    }

    public String getRenderID() {
        return mRenderID;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    /**
     * Converts an H:M:S string to seconds: "01:02:03" gives 3600 + 120 + 3 = 3723. A string
     * without exactly three colon-separated parts gives 0, as does a non-numeric part. A null
     * string also gives 0, because its NullPointerException is caught.
     */
    private int parseTimeToSec(String time) {
        int value = 0;

        try {
            if (time.contains(":")) {
                String[] hms = time.split(":");
                if (hms.length == 3) {
                    int h = Integer.parseInt(hms[0]);
                    int m = Integer.parseInt(hms[1]);
                    int s = Integer.parseInt(hms[2]);
                    DebugLog.log("parseTimeToSec time = " + time + " hour = " + h + " min = " + m + " sec = " + s);
                    value = h * 3600 + m * 60 + s;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return value;
    }

    /**
     * Reverses parseTimeToSec without zero padding: 3723 gives m = 62, h = 1, s = 3, so "1:2:3",
     * and parseTimeToSec reads that back as 3723.
     */
    private String parseSecToTime(int time) {
        int m = time / 60;
        int h = m / 60;
        int s = time % 60;
        String hms = h + ":" + (m % 60) + ":" + s;
        DebugLog.log("parseSecToTime time = " + time + " hms = " + hms);
        return hms;
    }

    /**
     * Maps the renderer's 1-based current track onto mAudioList and sets mCurrentAudioFile to
     * match. It does nothing while playback polling is paused or no status is known, and with an
     * empty list it clears the current file.
     */
    private void checkCurrentPlayingFile(QCL_DmcPlayerStatus playerStatus) {
        boolean isPlayingChange = false;

        synchronized (mAudioList) {
            if (mAudioList != null && mAudioList.size() > 0) {
                if (mPauseUpdatePlaybackStatus == false && playerStatus != null) {
                    // The track number is used only for the expected app type. Any other app type
                    // falls to the else branch, which pins the first entry.
                    if (playerStatus.getAppType().equalsIgnoreCase("MusicStation")) {
                        int currTrack = -1;
                        if (playerStatus.getCurrTrack() != null && playerStatus.getCurrTrack().equals("") == false) {
                            currTrack = Integer.parseInt(playerStatus.getCurrTrack());
                        }
                        // A missing, empty or non-positive track number is treated as track 1.
                        if (currTrack <= 0) {
                            currTrack = 1;
                        }
                        int previousTrack = mCurrTrack;
                        if (currTrack != previousTrack) {
                            isPlayingChange = true;
                        }

                        // Example with five entries: track 3 selects index 2. Track 7 is out of
                        // range and selects index 0, but mCurrTrack still records 7.
                        if (currTrack > mAudioList.size()) {
                            mCurrentAudioFile = mAudioList.get(0);
                        } else if (currTrack > 0) {
                            mCurrentAudioFile = mAudioList.get(currTrack - 1);
                        } else {
                            mCurrentAudioFile = mAudioList.get(0);
                        }

                        DebugLog.log("checkCurrentPlayingFile() mCurrentAudioFile != null, file name = " + mCurrentAudioFile.getFileName());
                        mCurrTrack = currTrack;

                        // Code 8 is reported only when the track number moved, so repeated polls
                        // on the same track send nothing.
                        if (isPlayingChange) {
                            updatePlayerStatus(8);

                            // rate the track that was playing before the change
                            if (mAudioPlayerService != null) {
                                // Skips the initial -1 and any previous track beyond the current
                                // list, which can happen after the list shrank.
                                if (previousTrack > 0) {
                                    if ((previousTrack - 1) < mAudioList.size()) {
                                        mAudioPlayerService.updateFastRating(mAudioList.get(previousTrack - 1));
                                    }
                                }
                            }
                        }

                        DebugLog.log("checkCurrentPlayingFile() mCurrentAudioFile != null " + mCurrentAudioFile);
                    } else {
                        // Resets to the first entry only when the current file differs from it by
                        // link ID, so the listener gets code 8 once rather than on every poll.
                        if (mCurrentAudioFile == null || mCurrentAudioFile.getLinkID().equals(mAudioList.get(0).getLinkID()) == false) {
                            mCurrentAudioFile = mAudioList.get(0);
                            updatePlayerStatus(8);
                        }
                    }
                }
            } else {
                mCurrentAudioFile = null;
                DebugLog.log("checkCurrentPlayingFile() mCurrentAudioFile = null");
            }
        }
    }

    /**
     * Compares a freshly fetched playlist with mAudioList position by position using link IDs, and
     * replaces the local copy only when they differ. A pair where either link ID is null counts as
     * equal. A difference in size counts as a change without any per-entry check.
     */
    private void checkPlaylist(ArrayList<QCL_AudioEntry> playlist) {
        synchronized (this) {
            boolean playlistChanged = false;
            ArrayList<QCL_AudioEntry> previousPlaylist = mAudioList.getCurrentPlaylist();

            if (playlist.size() == previousPlaylist.size()) {
                QCL_AudioEntry audioFile = null;
                QCL_AudioEntry previousAudioFile = null;

                for (int i = 0; i < playlist.size(); i++) {
                    audioFile = playlist.get(i);
                    previousAudioFile = previousPlaylist.get(i);

                    String newLinkID = audioFile.getLinkID();
                    String previousLinkID = previousAudioFile.getLinkID();
                    if (newLinkID != null && previousLinkID != null) {
                        String newFileName = audioFile.getFileName();
                        String previousFileName = previousAudioFile.getFileName();

                        if (newLinkID.compareTo(previousLinkID) != 0) {
                            playlistChanged = true;
                            break;
                        }
                    }
                }
            } else {
                playlistChanged = true;
                DebugLog.log("checkPlaylist: playlist.size() = " + playlist.size() + " previousPlaylist.size(): " + previousPlaylist.size());
            }

            DebugLog.log("checkPlaylist: playlistChanged = " + playlistChanged + " playlist.size(): " + playlist.size());
            // The replacement happens under the list lock and only if playlist polling has not
            // been stopped meanwhile, so a stop issued during the fetch discards the result. The
            // current file is then resolved again against the new list.
            synchronized (mAudioList) {
                if (mStopUpdatePlaylist == false) {
                    if (playlistChanged) {
                        mAudioList.clear();
                        mAudioList.addAll(playlist);
                        notifyChange(65536);
                        checkCurrentPlayingFile(mPlaybackStatus);
                    }

                    // The first pass here marks the list ready and reports code 11, whether or not
                    // the list changed. This is what lets the status poller begin sending
                    // requests.
                    if (mNowPlayingListReady == false) {
                        mNowPlayingListReady = true;
                        updatePlayerStatus(11);
                    }
                }
            }
        }
    }

    private void notifyChange(int action) {
        if (mPlayerStatusListener != null) {
            mPlayerStatusListener.notifyChange(action);
        }
    }

    /**
     * Stores the code and notifies the listener only if the code differs from the last one:
     * calling with 1 twice gives one callback. The code is stored even with no listener, so
     * getPlayerStatus stays current. Worker threads, the poller and caller threads all call this.
     */
    private void updatePlayerStatus(int statusCode) {
        boolean notify = false;

        if (mPlayerStatus != statusCode) {
            notify = true;
        }

        mPlayerStatus = statusCode;

        if (mPlayerStatusListener != null) {
            if (notify) {
                mPlayerStatusListener.onPlayerStatusChanged(statusCode);
            }
        }
    }

    private void startUpdateStatus() {
        startUpdatePlaybackStatus();
        startUpdatePlaylistStatus();
    }

    /**
     * Stops both pollers; handler message 1, reset, release and deinitStatus use it.
     */
    private void stopUpdateStatus() {
        stopUpdatePlaybackStatus();
        stopUpdatePlaylistStatus();
    }

    /**
     * Reuses the thread object only while the field is still set. stopUpdatePlaybackStatus nulls
     * it, so a restart builds a new Thread, since a Thread that has run cannot be started again.
     */
    private void startUpdatePlaybackStatus() {
        mStopUpdatePlaybackStatus = false;
        if (mUpdatePlaybackStatusThread == null) {
            mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
        }

        // Prevents a second start of the same thread when this is called while the poller is
        // already running.
        if (mUpdatePlaybackStatusThread.isAlive() == false) {
            mUpdatePlaybackStatusThread.start();
        }
    }

    /**
     * Built without an explicit Looper, so it handles messages on the thread that created this
     * controller, and it acts only when that thread is the main one. Worker threads post codes 2–5
     * here, so pollers are started and stopped from one thread only.
     */
    private Handler updatePlaybackStatusHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (message.what) {
                    case 0:
                        startUpdateStatus();
                        break;
                    case 1:
                        stopUpdateStatus();
                        break;
                    // Codes 2–5 also set the pause flags, which the poller,
                    // checkCurrentPlayingFile and getCurrentPosition read while polling is off.
                    case 2:
                        mPauseUpdatePlaybackStatus = true;
                        stopUpdatePlaybackStatus();
                        break;
                    case 3:
                        mPauseUpdatePlaybackStatus = false;
                        startUpdatePlaybackStatus();
                        break;
                    case 4:
                        mPauseUpdatePlaylistStatus = true;
                        stopUpdatePlaylistStatus();
                        break;
                    case 5:
                        mPauseUpdatePlaylistStatus = false;
                        startUpdatePlaylistStatus();
                        break;
                    default:
                        break;
                }
            }

            return true;
        }
    });

    /**
     * Sets the stop flag and then interrupts the thread, which wakes the poller from its
     * one-second sleep. The loop breaks on that interrupt and interrupts any request thread it
     * started.
     */
    private void stopUpdatePlaybackStatus() {
        mStopUpdatePlaybackStatus = true;
        if (mUpdatePlaybackStatusThread != null) {
            mUpdatePlaybackStatusThread.interrupt();
            mUpdatePlaybackStatusThread = null;
        }
    }

    /**
     * Schedules a single task at a fixed one-second rate with no initial delay; a call while a
     * task exists does nothing.
     */
    private void startUpdatePlaylistStatus() {
        mStopUpdatePlaylist = false;
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // scheduleAtFixedRate throws if the timer or task was already cancelled. The exception is
        // logged and playlist polling stays off.
        try {
            if (mUpdatePlaylistTimerTask == null) {
                mUpdatePlaylistTimerTask = new UpdataPlaylistTimerTask();
                mTimer.scheduleAtFixedRate(mUpdatePlaylistTimerTask, 0L, 1000L);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Nulls both the task and the timer so the next start creates fresh ones, because a cancelled
     * TimerTask cannot be scheduled again.
     */
    private void stopUpdatePlaylistStatus() {
        mStopUpdatePlaylist = true;

        if (mUpdatePlaylistTimerTask != null) {
            mUpdatePlaylistTimerTask.cancel();
            mUpdatePlaylistTimerTask = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Status poller: wakes each second and, when not paused and the playlist is ready, starts at
     * most one request thread at a time. If a request has not returned within the second, the next
     * tick advances the cached time locally instead of queuing another request.
     */
    private Runnable updatePlaybackStatusRunnable = new Runnable() {
        public void run() {
            Thread getPlaybackStatusThread = null;
            // Starts as true so the first tick can send a request.
            mGetPlaybackStatusFinish = true;
            while (mStopUpdatePlaybackStatus == false) {
                if (mMusicStationAPI != null) {
                    if (mPauseUpdatePlaybackStatus == false) {
                        if (mNowPlayingListReady) {
                            if (mGetPlaybackStatusFinish) {
                                mGetPlaybackStatusFinish = false;
                                getPlaybackStatusThread = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            QCL_DmcPlayerStatus playerStatus = new QCL_DmcPlayerStatus();
                                            int ret = mMusicStationAPI.getDmcPlaybackStatus(mRenderID, playerStatus);
                                            if (ret == 0) {
                                                mFailedCount = 0;
                                                // A command that paused polling while this request
                                                // was out takes precedence: the fetched status is
                                                // dropped, though the existing one is still checked
                                                // against the list.
                                                if (mPauseUpdatePlaybackStatus == false) {
                                                    mPlaybackStatus = playerStatus;
                                                }
                                                checkCurrentPlayingFile(mPlaybackStatus);

                                                // Codes 12 and 22 are sent one after the other, and
                                                // only on the first success after reset.
                                                if (mPlayerStatusReady == false) {
                                                    mPlayerStatusReady = true;
                                                    updatePlayerStatus(12);
                                                    updatePlayerStatus(22);
                                                }

                                                // Code 1 needs both the PLAY state and the expected
                                                // app type. Otherwise a non-empty list gives code 2
                                                // and an empty one gives code 0.
                                                if (mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY") && mPlaybackStatus.getAppType().equalsIgnoreCase("MusicStation")) {
                                                    updatePlayerStatus(1);
                                                } else if (mAudioList != null && mAudioList.size() > 0) {
                                                    // A stopped renderer at position zero or with no
                                                    // time also clears the saved resume point, so a
                                                    // later resume starts from the beginning.
                                                    if (mPlaybackStatus.getPlayerState().equalsIgnoreCase("STOP") && (mPlaybackStatus.getCurrTime().equals("00:00:00") || mPlaybackStatus.getCurrTime().equals(""))) {
                                                        mLastPlayedTime = 0;
                                                    }
                                                    updatePlayerStatus(2);
                                                } else {
                                                    updatePlayerStatus(0);
                                                }

                                                if (mPlaybackStatus != null) {
                                                    DebugLog.log("PlaybackStatus: current time: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                                                }
                                            } else {
                                                // while playing, advance the known position locally when the status request fails
                                                int currentLastPlayedTime;
                                                int duration ;
                                                DebugLog.log("PlaybackStatus: error");
                                                // Example: currTime "0:1:29" with total "0:3:00"
                                                // becomes 90 s, written back as "0:1:30". Once the
                                                // total is reached the time stops advancing.
                                                if ((mPlaybackStatus != null) && (mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY"))){
                                                        currentLastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime()) + 1;
                                                        duration = parseTimeToSec(mPlaybackStatus.getTotalTime());
                                                        if (currentLastPlayedTime > duration) {
                                                            currentLastPlayedTime = duration;
                                                        }
                                                        mPlaybackStatus.setCurrTime(parseSecToTime(currentLastPlayedTime));
                                                } else {
                                                    // mFailedCount is tested before it is incremented,
                                                    // so the 17th consecutive failure reports 23 and
                                                    // then 0 and stops the poller. Stopping interrupts
                                                    // this loop's own sleep.
                                                    if (mFailedCount > 15) {
                                                        updatePlayerStatus(23);
                                                        updatePlayerStatus(0);
                                                        stopUpdatePlaybackStatus();
                                                    }
                                                    mFailedCount++;
                                                }
                                            }
                                        } catch (Exception e) {
                                            DebugLog.log(e);
                                        }

                                        // Runs after success, failure and caught exceptions alike,
                                        // so a failed request never blocks later ones.
                                        mGetPlaybackStatusFinish = true;
                                    }
                                });
                                getPlaybackStatusThread.start();
                            } else {
                                DebugLog.log("get player status not finish");
                                // while playing, advance the known position locally until the pending request returns
                                int currentLastPlayedTime;
                                int duration ;
                                if ((mPlaybackStatus != null) && (mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY"))){
                                    currentLastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime()) + 1;
                                    DebugLog.log("get player status not finish currentLastPlayedTime = " + currentLastPlayedTime+" mPlaybackStatus.getCurrTime() "+mPlaybackStatus.getCurrTime());
                                    duration = parseTimeToSec(mPlaybackStatus.getTotalTime());
                                    if (currentLastPlayedTime > duration) {
                                        currentLastPlayedTime = duration;
                                    }
                                    DebugLog.log("get player status not finish setCurrTime parseSecToTime = " + parseSecToTime(currentLastPlayedTime));
                                    mPlaybackStatus.setCurrTime(parseSecToTime(currentLastPlayedTime));
                                }
                            }
                        } else {
                            DebugLog.log("updatePlaybackStatusRunnable but get now playing list not finish ");
                        }
                    } else {
                        // While paused, the cached state is forced to STOP unless the last
                        // reported code is 9, which pause, stop, seek and resume-play set. Any
                        // request still out is interrupted and the in-flight flag is cleared, so
                        // the first tick after the pause sends a fresh request.
                        DebugLog.log("Pause UpdatePlaybackStatus");
                        int playerState = mPlayerStatus;
                        if (mPlaybackStatus != null && playerState != 9) {
                            mPlaybackStatus.setPlayerState("STOP");
                        }

                        if (getPlaybackStatusThread != null) {
                            getPlaybackStatusThread.interrupt();
                        }

                        mGetPlaybackStatusFinish = true;
                    }
                }

                // An interrupt from stopUpdatePlaybackStatus ends the loop here. This holds even
                // if a quick restart has already set the stop flag back to false, because sleep
                // throws whenever the interrupt flag is set.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                    break;
                }
            }

            if (getPlaybackStatusThread != null) {
                getPlaybackStatusThread.interrupt();
            }

            // When the loop ended because of a pause, the cached state is left at STOP, so
            // isPlaying reports false until the next successful poll.
            if (mPauseUpdatePlaybackStatus && mPlaybackStatus != null) {
                mPlaybackStatus.setPlayerState("STOP");
            }
        }
    };

    /**
     * Each run fetches the playlist for the render ID captured at its start. The result goes to
     * checkPlaylist only if that ID is unchanged and polling was neither paused nor stopped during
     * the request. A failed fetch returns non-zero and is ignored until the next tick.
     */
    private class UpdataPlaylistTimerTask extends TimerTask {
        private UpdataPlaylistTimerTask() {
        }

        public void run() {
            if (mStopUpdatePlaylist == false && mMusicStationAPI != null) {
                String renderID = mRenderID;
                ArrayList newPlaylist = new ArrayList<QCL_AudioEntry>();
                int ret = mMusicStationAPI.getDmcPlaylist(renderID, mDeviceType, newPlaylist);
                if (ret == 0) {
                    if (mPauseUpdatePlaylistStatus == false && mStopUpdatePlaylist == false && renderID.equals(mRenderID)) {
                        checkPlaylist(newPlaylist);
                    }
                }
            }
        }
    }

    /**
     * Returns a copy of the current playlist with arrfile inserted at pos; mAudioList itself is
     * not changed. A negative pos inserts at the head, and a pos past the end is clamped to the
     * size, so Integer.MAX_VALUE appends. Example: [A,B,C,D] with pos 2 and [x,y] gives
     * [A,B,x,y,C,D].
     */
    private ArrayList<QCL_AudioEntry> addToPlayList(ArrayList<QCL_AudioEntry> arrfile, int pos) {
        ArrayList<QCL_AudioEntry> newPlayList = new ArrayList<QCL_AudioEntry>();
        newPlayList.addAll(mAudioList.getCurrentPlaylist());

        int filesCount = arrfile.size();
        int insertAt = 0;
        if (pos < 0) {
            pos = 0;
            insertAt = 0;
        } else {
            insertAt = newPlayList.size();
        }

        // Only reserves capacity; the list size stays the same until the inserts below.
        int newPlaylistSize = insertAt + filesCount;
        if (newPlaylistSize > newPlayList.size()) {
            newPlayList.ensureCapacity(newPlaylistSize);
        }

        if (pos > insertAt) {
            pos = insertAt;
        }

        for (int i = 0; i < filesCount; ++i) {
            newPlayList.add(pos + i, arrfile.get(i));
        }

        return newPlayList;
    }

    private int operationCommand(int command, Object extraData) {
        return operationCommand(command, extraData, (Object) null);
    }

    /**
     * Sends a numeric command to its execution_ method. The result is always 0, because each of
     * those methods returns 0 once its worker has started. A null extraData for seek, playlist,
     * volume or jump returns 0 and does nothing.
     */
    private int operationCommand(int command, Object extraData, Object extraData2) {
        switch (command) {
            case 0:
                QCL_AudioEntry audio = (QCL_AudioEntry) extraData;
                return this.execution_play(audio);
            case 1:
                return this.execution_pause();
            case 2:
                return this.execution_stop();
            case 3:
                // Commands 3 and 13 ignore extraData and send the mode that getPlayMode builds
                // from the current loop and shuffle status.
                return this.execution_repeat_shuffle_mode(this.getPlayMode());
            case 4:
                if (extraData == null) {
                    return 0;
                } else {
                    // extraData is in seconds here, and an empty string becomes 0. A non-numeric
                    // string makes Integer.valueOf throw NumberFormatException to the caller.
                    String time = extraData.toString();
                    if (time == null || time.equals("")) {
                        time = "0";
                    }
                    return this.execution_seek(Integer.valueOf(time).intValue());
                }
            case 5:
                if (extraData == null) {
                    return 0;
                } else {
                    return this.execution_changePlaylist((ArrayList) extraData);
                }
            case 6:
                if (extraData == null) {
                    return 0;
                } else {
                    String vol = extraData.toString();
                    if (vol == null || vol.equals("")) {
                        vol = "50";
                    }
                    return this.execution_setVolume(Integer.valueOf(vol).intValue());
                }
            case 7:
                audio = (QCL_AudioEntry) extraData;
                // Copies the pending start position into a local and resets the field to -1 before
                // the worker runs, so the position is used by one command only.
                int mPlayThenSeekPos = this.mPlayThenSeekPos;
                this.mPlayThenSeekPos = -1;
                return this.execution_play_seek(audio, mPlayThenSeekPos);
            case 8:
                mPlayThenSeekPos = this.mPlayThenSeekPos;
                this.mPlayThenSeekPos = -1;
                return this.execution_changePlaylistAndPlay((ArrayList) extraData, (QCL_AudioEntry) extraData2, mPlayThenSeekPos);
            case 9:
                // Command 9 sets the pause flag before the call; execution_play_now_playing sets
                // it again through updatePlaybackStatusPauseOn.
                mPauseUpdatePlaybackStatus = true;
                audio = (QCL_AudioEntry) extraData;
                return this.execution_play_now_playing(audio);

            case 10:
                return this.execution_previous();
            case 11:
                return this.execution_next();
            case 12:
                if (extraData == null) {
                    return 0;
                } else {
                    String order = extraData.toString();
                    return this.execution_jump(Integer.valueOf(order).intValue());
                }
            case 13:
                return this.execution_repeat_shuffle_mode(this.getPlayMode());
            default:
                return 0;
        }
    }


    /**
     * With an entry, moves the renderer to that entry's index in mAudioList and reports code 4.
     * Without one, resumes the current file and reports 9. Polling is paused for the whole command
     * and resumed one second after the request returns, through handler message 3.
     */
    private int execution_play(QCL_AudioEntry audio) {
        // Interrupting only flags the previous worker. A remote call already in progress still
        // finishes and still reports its own codes.
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();

        if (audio != null) {
            mCurrentAudioFile = audio;
            mLastPlayedTime = 0;
            updatePlayerStatus(4);
        } else {
            if (mCurrentAudioFile != null) {
                int audioDuration;
                String tmp = mCurrentAudioFile.getAudioPlayTime();
                // The entry's play time is compared with mLastPlayedTime times 1000, so the saved
                // position is dropped once it reaches the end. Example: 200 s saved and a play
                // time of 180000 gives 200000 ≥ 180000, so playback restarts at 0. An empty play
                // time counts as 0 and always resets the position.
                if (tmp.equals("")) {
                    tmp = "0";
                }
                audioDuration = Integer.parseInt(tmp);
                if ((mLastPlayedTime * 1000) >= audioDuration) {
                    mLastPlayedTime = 0;
                }
            }
            updatePlayerStatus(9);
        }

        mOperationThread = new Thread(new Runnable() {

            public void run() {
                int status = -1;

                if (mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                DebugLog.log("execution_play: volume: " + mVolume);
                // With no entry given and no current file, no request is sent and status stays -1,
                // so code 3 follows.
                if (mMusicStationAPI != null && (audio != null || mCurrentAudioFile != null)) {
                    DebugLog.log("execution_play linkID: " + mCurrentAudioFile.getLinkID());
                    String linkID = mCurrentAudioFile.getLinkID();

                    if (audio != null) {
                        int trackOrder = 0;
                        // The jump index is 0 when the list is empty.
                        if (mAudioList != null && mAudioList.size() > 0) {
                            trackOrder = mAudioList.indexOf(audio);
                        }

                        status = mMusicStationAPI.dmcJump(mRenderID, trackOrder);
                    } else {
                        if (isAlsaDeviceType(mDeviceType)) {
                            status = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, mAudioList.size());
                        } else {
                            status = mMusicStationAPI.dmcPlay(mRenderID);
                        }
                    }
                }

                // Code 5 is reported first, then 1 on success or 3 on failure. All of them reach
                // the listener because they differ from the code before.
                updatePlayerStatus(5);

                if (status == 0) {
                    updatePlayerStatus(1);
                } else {
                    updatePlayerStatus(3);
                }

                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000L);
            }

        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Works like execution_play, but always reloads the current file through dmcPlayNowPlaying
     * with the whole list length. It then seeks to mLastPlayedTime seconds if that is positive, so
     * playback resumes where it left off.
     */
    private int execution_play_now_playing(QCL_AudioEntry audio) {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();

        if (audio != null) {
            mCurrentAudioFile = audio;
            mLastPlayedTime = 0;
            updatePlayerStatus(4);
        } else {
            if (mCurrentAudioFile != null) {
                int audioDuration;
                String tmp = mCurrentAudioFile.getAudioPlayTime();
                if (tmp.equals("")) {
                    tmp = "0";
                }
                audioDuration = Integer.parseInt(tmp);
                if ((mLastPlayedTime * 1000) >= audioDuration) {
                    mLastPlayedTime = 0;
                }
            }
            updatePlayerStatus(9);
        }

        mOperationThread = new Thread(new Runnable() {

            public void run() {
                int status = -1;

                if (mPlaybackStatus != null) {
                    DebugLog.log("execution_play_now_playing: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                DebugLog.log("execution_play_now_playing: volume: " + mVolume);
                if (mMusicStationAPI != null && (audio != null || mCurrentAudioFile != null)) {
                    DebugLog.log("execution_play_now_playing linkID: " + mCurrentAudioFile.getLinkID());
                    String linkID = mCurrentAudioFile.getLinkID();
                    status = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, mAudioList.size());

                    if (mLastPlayedTime > 0) {
                        mMusicStationAPI.dmcSeek(mRenderID, mLastPlayedTime);
                    }
                }

                updatePlayerStatus(5);

                if (status == 0) {
                    updatePlayerStatus(1);
                } else {
                    updatePlayerStatus(3);
                }

                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000L);
            }

        });
        mOperationThread.start();

        return 0;
    }

    /**
     * seek is in milliseconds and is truncated to whole seconds: 95500 gives 95. Without an entry,
     * the existing mLastPlayedTime is kept and used as the seek target instead.
     */
    private int execution_play_seek(QCL_AudioEntry audio, int seek) {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();

        if (audio != null) {
            mCurrentAudioFile = audio;
            mLastPlayedTime = seek / 1000;
            updatePlayerStatus(4);
        } else {
            updatePlayerStatus(9);
        }

        mOperationThread = new Thread(new Runnable() {

            public void run() {
                int status = -1;

                if (mPlaybackStatus != null) {
                    DebugLog.log("execution_play_seek: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                DebugLog.log("execution_play_seek: volume: " + mVolume);
                if (mMusicStationAPI != null && (audio != null || mCurrentAudioFile != null)) {
                    DebugLog.log("execution_play_seek linkID: " + mCurrentAudioFile.getLinkID());
                    String linkID = mCurrentAudioFile.getLinkID();
                    status = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, mAudioList.size());

                    if (mLastPlayedTime > 0) {
                        mMusicStationAPI.dmcSeek(mRenderID, mLastPlayedTime);
                    }
                }

                updatePlayerStatus(5);

                if (status == 0) {
                    updatePlayerStatus(1);
                } else {
                    updatePlayerStatus(3);
                }

                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000L);
            }

        });
        mOperationThread.start();

        return 0;
    }


    /**
     * Reports code 9 at once and resumes polling with no delay once the request returns. Device
     * types that isAlsaDeviceType accepts are sent stop instead of pause.
     */
    private int execution_pause() {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);

        mOperationThread = new Thread(new Runnable() {

            public void run() {
                if (mMusicStationAPI != null) {
                    if (isAlsaDeviceType(mDeviceType)) {
                        mMusicStationAPI.dmcStop(mRenderID);
                    } else {
                        mMusicStationAPI.dmcPause(mRenderID);
                    }
                }

                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }

        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Same sequence as pause, but always sends stop: code 9 first, then code 5, then an immediate
     * resume of polling.
     */
    private int execution_stop() {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);

        mOperationThread = new Thread(new Runnable() {

            public void run() {
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcStop(mRenderID);
                }

                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }

        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Reports code 4 first and lets the renderer pick the previous track; the next status poll
     * then updates the current file from the reported track.
     */
    private int execution_previous() {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(4);

        mOperationThread = new Thread(new Runnable() {

            public void run() {
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcPrevious(mRenderID);
                }

                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }

        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Same as execution_previous but for the next track; the current file follows from the next
     * poll, not from local state.
     */
    private int execution_next() {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(4);

        mOperationThread = new Thread(new Runnable() {

            public void run() {
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcNext(mRenderID);
                }

                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }

        });
        mOperationThread.start();

        return 0;
    }

    /**
     * order is the 0-based playlist index, as previous() computes it with indexOf.
     */
    private int execution_jump(final int order) {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(4);

        mOperationThread = new Thread(new Runnable() {

            public void run() {
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcJump(mRenderID, order);
                }

                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }

        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Sends a numeric repeat mode produced by switchToDmcRepeatMode, and holds the processing flag
     * while the request runs.
     */
    private int execution_repeat(final int repeatMode) {
        if (mOperationRepeatThread != null) {
            mOperationRepeatThread.interrupt();
            mOperationRepeatThread = null;
        }

        mOperationRepeatThread = new Thread(new Runnable() {

            public void run() {
                mSetRepeatShuffleModeProcessing = true;
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcRepeatMode(mRenderID, switchToDmcRepeatMode(repeatMode));
                }

                mSetRepeatShuffleModeProcessing = false;
            }

        });
        mOperationRepeatThread.start();

        return 0;
    }

    /**
     * Sends the combined loop and shuffle play mode. While the flag is set,
     * switchPlayModeToRepeatShuffleMode leaves the local status alone.
     */
    private int execution_repeat_shuffle_mode(final QtsMusicStationDefineValue.PlayMode playmode) {
        if (mOperationRepeatThread != null) {
            mOperationRepeatThread.interrupt();
            mOperationRepeatThread = null;
        }

        mOperationRepeatThread = new Thread(new Runnable() {

            public void run() {
                mSetRepeatShuffleModeProcessing = true;
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcPlayMode(mRenderID, playmode);
                }

                mSetRepeatShuffleModeProcessing = false;
            }

        });
        mOperationRepeatThread.start();

        return 0;
    }

    /**
     * pos is in seconds. This shares mOperationSeekThread with execution_setVolume, so a volume
     * change sent right after a seek interrupts this worker.
     */
    private int execution_seek(final int pos) {
        if (mOperationSeekThread != null) {
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);

        mOperationSeekThread = new Thread(new Runnable() {

            public void run() {
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcSeek(mRenderID, pos);
                }

                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000L);
            }

        });
        mOperationSeekThread.start();

        return 0;
    }

    /**
     * Replaces the local list and uploads it to the renderer without starting playback. A
     * successful upload notifies the listener with the same action code that checkPlaylist uses.
     */
    private int execution_changePlaylist(final ArrayList<QCL_AudioEntry> playlist) {
        if (mOperationPlaylistChangeThread != null) {
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }

        DebugLog.log("execution_changePlaylist");
        updatePlaylistStatusPauseOn();
        // The local list is replaced before the upload so readers see the new order at once.
        // Playlist polling was paused first so a poll cannot bring back the old list.
        synchronized (mAudioList) {
            mAudioList.clear();
            mAudioList.addAll(playlist);
        }

        mOperationPlaylistChangeThread = new Thread(new Runnable() {

            public void run() {
                if (mMusicStationAPI != null) {
                    ArrayList<QCL_AudioEntry> newPlaylist = new ArrayList<QCL_AudioEntry>();
                    newPlaylist.addAll(playlist);
                    // An empty list stops the renderer before the upload.
                    if (newPlaylist.isEmpty()) {
                        mMusicStationAPI.dmcStop(mRenderID);
                    }
                    int ret = mMusicStationAPI.setDmcPlaylist(mRenderID, newPlaylist);
                    if (ret == 0) {
                        notifyChange(65536);
                    }
                }

                // A non-empty list resumes playlist polling one second later. An empty list
                // instead pauses status polling through message 2, and playlist polling stays
                // paused.
                if (playlist != null && playlist.isEmpty() == false) {
                    updatePlaybackStatusHandler.sendEmptyMessageDelayed(5, 1000L);
                } else {
                    updatePlaybackStatusHandler.sendEmptyMessage(2);
                }
            }

        });
        mOperationPlaylistChangeThread.start();

        return 0;
    }

    /**
     * Replaces the playlist and starts selectedAudio on the renderer at seekTime milliseconds.
     * Both pollers are paused first and resumed one second after the worker finishes. The local
     * list and current file change at once, while the upload, wait and play run on the worker.
     */
    private int execution_changePlaylistAndPlay(final ArrayList<QCL_AudioEntry> playlist, QCL_AudioEntry selectedAudio, int seekTime) {
        if (mOperationPlaylistChangeThread != null) {
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlaylistStatusPauseOn();

        synchronized (mAudioList) {
            mAudioList.clear();
            mAudioList.addAll(playlist);
        }

        // Shuffle status 1 rebuilds the random order around selectedAudio before playback starts.
        if (mCurrentShuffleStatus == 1) {
            resetRandomAudioList(selectedAudio);
        }

        if (selectedAudio != null) {
            mCurrentAudioFile = selectedAudio;
            mLastPlayedTime = seekTime / 1000;
            updatePlayerStatus(4);
        } else {
            updatePlayerStatus(9);
        }

        mOperationPlaylistChangeThread = new Thread(new Runnable() {

            public void run() {
                int status_playlist = -1;
                int status_play = -1;
                ArrayList<QCL_AudioEntry> newPlaylist = new ArrayList<QCL_AudioEntry>();
                newPlaylist.addAll(playlist);

                QCL_AudioEntry audio = selectedAudio;
                // Without a selection, the current file is played if the new list has entries;
                // otherwise nothing is played.
                if (audio == null) {
                    if (newPlaylist.size() > 0) {
                        audio = mCurrentAudioFile;
                    } else {
                        audio = null;
                    }
                }

                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcStop(mRenderID);
                    status_playlist = mMusicStationAPI.setDmcPlaylist(mRenderID, newPlaylist);
                    // Retry setting playlist for once
                    if (status_playlist == -1){
                        status_playlist = mMusicStationAPI.setDmcPlaylist(mRenderID, newPlaylist);
                    }
                    if (status_playlist == 0) {
                        notifyChange(65536);

                        if (newPlaylist.size() > 0) {
                            // wait until the renderer reports the new playlist, at most 10 tries
                            try {
                                int retryTime = 0;
                                QCL_DmcPlayerStatus playerStatus = new QCL_DmcPlayerStatus();
                                // The polls run one after another with no delay. An interrupt from
                                // a newer playlist change ends the wait and also skips the play
                                // request below.
                                while (Thread.currentThread().isInterrupted() == false) {
                                    int ret = mMusicStationAPI.getDmcPlaybackStatus(mRenderID, playerStatus);
                                    if (ret == 0) {
                                        if (playerStatus.getAppType().equalsIgnoreCase("MusicStation")) {
                                            if (playerStatus.getTotalTracks() != null && playerStatus.getTotalTracks().equals("") == false) {
                                                int totalTracks = Integer.parseInt(playerStatus.getTotalTracks());
                                                if (totalTracks == newPlaylist.size()) {
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    ++retryTime;
                                    if (retryTime >= 10) {
                                        break;
                                    }

                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        } else {
                            // A successful upload of an empty list clears the current file.
                            mCurrentAudioFile = null;
                        }
                    }
                }

                DebugLog.log("execution_changePlaylistAndPlay: volume: " + mVolume);
                if (mMusicStationAPI != null && status_playlist == 0 && newPlaylist.size() > 0 && audio != null && Thread.currentThread().isInterrupted() == false) {
                    DebugLog.log("execution_changePlaylistAndPlay linkID: " + audio.getLinkID());
                    String linkID = audio.getLinkID();
                    status_play = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, newPlaylist.size());
                    if (status_play == -1){
                        status_play = mMusicStationAPI.dmcPlayNowPlaying(mRenderID, linkID, getPlayMode(), 0, newPlaylist.size());
                    }
                    // The seek is sent only after a successful play. mLastPlayedTime holds
                    // seekTime / 1000 from above, so 43000 ms gives a 43 s seek.
                    if (status_play == 0 && mLastPlayedTime > 0) {
                        mMusicStationAPI.dmcSeek(mRenderID, mLastPlayedTime);
                    }
                    // A radio entry is reported as a failure, code 3, when isRadioSupport is
                    // false, even if the renderer accepted the play.
                    if (audio.getFileType().equals("radio")) {
                        if (isRadioSupport() == false) {
                            status_play = -1;
                        }
                    }
                } else {
                    // When play is skipped, the upload result sets the status, so a successful
                    // upload of an empty list reports code 1.
                    status_play = status_playlist;
                }

                // Both pollers are resumed one second later on every path, whether the upload and
                // play succeeded or not.
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(5, 1000L);
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000L);

                updatePlayerStatus(5);

                if (status_play == 0) {
                    updatePlayerStatus(1);
                } else {
                    updatePlayerStatus(3);
                }
            }

        });
        mOperationPlaylistChangeThread.start();

        return 0;
    }

    /**
     * Uses the seek worker field, so it interrupts any pending seek worker. No status code is
     * reported for a volume change.
     */
    private int execution_setVolume(final int volume) {
        if (mOperationSeekThread != null) {
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }

        mOperationSeekThread = new Thread(new Runnable() {

            public void run() {
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcVolume(mRenderID, volume);
                }

            }

        });
        mOperationSeekThread.start();

        return 0;
    }

    /**
     * Combines the two status values. Shuffle status 0 picks from NORMAL, REPEAT_ONE and REPEAT
     * for loop status 0, 1 and 2; any other shuffle value picks the SHUFFLE counterparts. An
     * unknown loop status falls back to NORMAL or SHUFFLE.
     */
    private QtsMusicStationDefineValue.PlayMode getPlayMode() {
        QtsMusicStationDefineValue.PlayMode playmode = QtsMusicStationDefineValue.PlayMode.NORMAL;
        if (mCurrentShuffleStatus == 0) {
            switch (mCurrentLoopStatus) {
                case 0:
                    playmode = QtsMusicStationDefineValue.PlayMode.NORMAL;
                    break;
                case 1:
                    playmode = QtsMusicStationDefineValue.PlayMode.REPEAT_ONE;
                    break;
                case 2:
                    playmode = QtsMusicStationDefineValue.PlayMode.REPEAT;
                    break;
                default:
                    playmode = QtsMusicStationDefineValue.PlayMode.NORMAL;
            }
        } else {
            switch (mCurrentLoopStatus) {
                case 0:
                    playmode = QtsMusicStationDefineValue.PlayMode.SHUFFLE;
                    break;
                case 1:
                    playmode = QtsMusicStationDefineValue.PlayMode.SHUFFLE_REPEAT_ONE;
                    break;
                case 2:
                    playmode = QtsMusicStationDefineValue.PlayMode.SHUFFLE_REPEAT;
                    break;
                default:
                    playmode = QtsMusicStationDefineValue.PlayMode.SHUFFLE;
            }
        }

        return playmode;
    }

    /**
     * Starts both pollers through handler message 0, so they start only when this controller's
     * handler runs on the main looper. It then reports code 21 and posts message 6 to the callback
     * handler if one is set.
     */
    public void initStatus() {
        updatePlaybackStatusHandler.sendEmptyMessage(0);
        updatePlayerStatus(21);
        if (mHandlerCallback != null) {
            Message msg = Message.obtain();
            msg.what = 6;
            mHandlerCallback.sendMessage(msg);
        }
    }

    /**
     * Stops polling both through the handler and directly, clears local state through reset, and
     * interrupts any playlist upload still running. It then posts message 7 to the callback
     * handler.
     */
    public void deinitStatus() {
        updatePlaybackStatusHandler.sendEmptyMessage(1);
        reset();

        if (mOperationPlaylistChangeThread != null) {
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }

        stopUpdateStatus();

        if (mHandlerCallback != null) {
            Message msg = Message.obtain();
            msg.what = 7;
            mHandlerCallback.sendMessage(msg);
        }
    }

    public void play() {
        operationCommand(0, (Object) null);
    }

    public void play(QCL_AudioEntry audio) {
        operationCommand(0, audio);
    }

    /**
     * time is a start position in milliseconds, which command 7 reads once.
     */
    public void play(QCL_AudioEntry audio, int time) {
        mPlayThenSeekPos = time;
        operationCommand(7, audio);
    }

    public void pause() {
        operationCommand(1, (Object) null);
    }

    public void stop() {
        operationCommand(2, (Object) null);
    }

    /**
     * In shuffle mode the renderer picks the previous track itself, and the returned entry only
     * shows that one exists. Otherwise the entry becomes current at position 0 and the renderer
     * jumps to its index. With no previous entry, code 3 is reported only if nothing is playing.
     */
    public void previous() {
        QCL_AudioEntry audio = getPreviousFile();
        if (audio != null) {
            DebugLog.log("Previous Audio File: " + audio.getFileName());
            if (mCurrentShuffleStatus == 1) {
                operationCommand(10, audio);
            } else {
                mCurrentAudioFile = audio;
                mLastPlayedTime = 0;
                operationCommand(12, mAudioList.indexOf(audio));
            }
        } else {
            if (isPlaying() == false) {
                updatePlayerStatus(3);
            }
        }

    }

    public void next() {
        next(true);
    }

    /**
     * In shuffle mode the renderer advances on its own. Otherwise play(audio) jumps to the entry's
     * index and resets the position. With no next entry, code 3 is reported only if nothing is
     * playing.
     */
    private void next(boolean sendToUI) {
        QCL_AudioEntry audio = getNextFile(sendToUI);
        if (audio != null) {
            DebugLog.log("Next Audio File: " + audio.getFileName());
            if (mCurrentShuffleStatus == 1) {
                operationCommand(11, audio);
            } else {
                play(audio);
            }
        } else {
            if (isPlaying() == false) {
                updatePlayerStatus(3);
            }
        }
    }

    public void connectDevice(String deviceIP, String port) {
    }

    public void disconnectDevice(String deviceIP, String port) {
    }

    /**
     * Sets loop and shuffle status to 0, clears the list and current file, reports code 0 and
     * stops both pollers. The two ready flags are cleared too, so after a restart no status is
     * requested until a playlist arrives again.
     */
    public void reset() {
        DebugLog.log("[DmcController] reset()");
        mCurrentLoopStatus = 0;
        mCurrTrack = -1;
        mVolume = 50;
        mNowPlayingListReady = false;
        mPlayerStatusReady = false;
        mCurrentAudioFile = null;
        mCurrentShuffleStatus = 0;
        mAudioList.clear();
        updatePlayerStatus(0);
        stopUpdateStatus();
    }

    public void release() {
        stopUpdateStatus();
    }

    /**
     * The processing flag is set before the worker starts, so a poll in between cannot overwrite
     * the new mode; the worker clears the flag when the request returns.
     */
    public void setRepeatMode(int mode) {
        mSetRepeatShuffleModeProcessing = true;
        super.setRepeatMode(mode);
        operationCommand(3, mCurrentLoopStatus);
    }

    /**
     * Stores the mode as shuffle status and sends the combined play mode; the value passed to
     * command 13 is not read.
     */
    public void setShuffleMode(int mode) {
        mSetRepeatShuffleModeProcessing = true;
        mCurrentShuffleStatus = mode;
        operationCommand(13, mCurrentShuffleStatus);
    }

    public void setPlayerStatusListener(AudioPlayerStatusListener listener) {
        mPlayerStatusListener = listener;
    }

    public void setErrorListener(AudioErrorListener listener) {
        mPlayerErrorListener = listener;
    }

    /**
     * Values outside 0–100 become 0, so 120 and -5 both give 0. The value is stored before the
     * request so getCurrentVolume can return it while the worker runs.
     */
    public void setVolume(int v) {
        if (v > 100 || v < 0) {
            v = 0;
        }

        DebugLog.log("setVolume: " + v);
        mVolume = v;
        operationCommand(6, v);
    }

    public void volumeDown() {
    }

    public void volumeUp() {
    }

    /**
     * Clears the local list and then uploads an empty list, which makes execution_changePlaylist
     * stop the renderer and pause status polling.
     */
    public void clearPlaylist() {
        synchronized (this) {
            DebugLog.log("clearPlaylist()");
            mAudioList.clear();
            mCurrentAudioFile = null;
            mLastPlayedTime = 0;
            operationCommand(5, new ArrayList());
        }
    }

    /**
     * position is in milliseconds. It is truncated to seconds, and zero or negative values give 0:
     * 90500 gives 90. The cached status time is set at once, so the position reads correctly
     * before the renderer confirms it.
     */
    public int seek(int position) {
        int time = 0;
        if (position > 0) {
            time = position / 1000;
        }

        updatePlaybackStatusPauseOn();
        mLastPlayedTime = time;
        if (mPlaybackStatus != null) {
            mPlaybackStatus.setCurrTime(parseSecToTime(time));
        }

        operationCommand(4, time);
        return 0;
    }

    public int getPlayerStatus() {
        return mPlayerStatus;
    }

    /**
     * Reads the renderer's total time in seconds and returns milliseconds, so "0:3:00" gives
     * 180000. It returns 0 when there is no status or the list is empty.
     */
    public int getDuration() {
        int duration = 0;

        if (mPlaybackStatus != null) {
            if (mAudioList.size() > 0) {
                duration = parseTimeToSec(mPlaybackStatus.getTotalTime());
            }
        }

        return duration * 1000;
    }

    /**
     * Returns milliseconds. While paused it uses the saved mLastPlayedTime. Otherwise a PLAY or
     * PAUSE state parses the polled time and saves it: "0:1:30" gives 90, returned as 90000. Any
     * other state returns the saved value.
     */
    public int getCurrentPosition() {
        int currentPosition = 0;

        if (mPauseUpdatePlaybackStatus) {
            currentPosition = mLastPlayedTime;
        } else {
            if (mPlaybackStatus != null && (mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY") || mPlaybackStatus.getPlayerState().equalsIgnoreCase("PAUSE"))) {
                DebugLog.log("getCurrentPosition() mPlaybackStatus.getCurrTime() = " + mPlaybackStatus.getCurrTime());
                currentPosition = parseTimeToSec(mPlaybackStatus.getCurrTime());
                mLastPlayedTime = currentPosition;
            } else {
                currentPosition = mLastPlayedTime;
            }

            DebugLog.log("getCurrentPosition() currentPosition = " + currentPosition);
        }

        return currentPosition * 1000;
    }

    /**
     * While a volume or seek worker is alive, the locally set mVolume is returned. Otherwise the
     * polled volume replaces it. An empty polled value returns 0 and leaves mVolume unchanged.
     */
    public int getCurrentVolume() {
        int volume = mVolume;

        if ((mOperationSeekThread != null && mOperationSeekThread.isAlive() == false) || mOperationSeekThread == null) {
            if (mPlaybackStatus != null) {
                if (mPlaybackStatus.getVolume() != null && mPlaybackStatus.getVolume().equals("") == false) {
                    volume = Integer.parseInt(mPlaybackStatus.getVolume());
                    mVolume = volume;
                } else {
                    volume = 0;
                }
            }
        }

        DebugLog.log("getCurrentVolume: " + volume + " mVolume: " + mVolume);
        return volume;
    }

    /**
     * Falls back to the first playlist entry when no current file is set, and returns null only
     * when the list is empty.
     */
    public QCL_AudioEntry getCurrentPlaybackFile() {
        QCL_AudioEntry audio = mCurrentAudioFile;

        if (audio == null) {
            if (mAudioList.size() > 0) {
                audio = mAudioList.get(0);
            }
        }

        if (audio != null) {
            DebugLog.log("getCurrentPlaybackFile: linkID: " + audio.getLinkID());
        }

        return audio;
    }

    /**
     * Creates an empty list the first time if none exists, so callers always get a list.
     */
    public ArrayList<QCL_AudioEntry> getPlaylist() {
        if (mAudioList == null) {
            mAudioList = new AudioPlayList();
        }

        return mAudioList.getCurrentPlaylist();
    }

    /**
     * Changes only the local entry; nothing is sent to the renderer.
     */
    public void changeAudioListData(int idx, QCL_AudioEntry audio) {
        if (mAudioList != null) {
            mAudioList.set(idx, audio);
        }
    }

    /**
     * where 1 inserts after the current file, 0 inserts at the head, and any other value appends.
     * The combined list is then uploaded as a playlist change without restarting playback.
     * Example: [A,B,C] with B current and where 1 gives [A,B,x,C].
     */
    public void addPlaylistItems(ArrayList<QCL_AudioEntry> audioList, int where) {
        ArrayList<QCL_AudioEntry> newPlaylist = null;
        synchronized (this) {
            if (where == 1) {
                if (mAudioList != null) {
                    int pos = -1;
                    // The current file is found by reference. If it is not found, pos stays -1 and
                    // the items go to the head of a non-empty list.
                    if (mCurrentAudioFile != null) {
                        for (int i = 0; i < mAudioList.size(); ++i) {
                            QCL_AudioEntry audio = mAudioList.get(i);
                            if (mCurrentAudioFile == audio) {
                                pos = i;
                                break;
                            }
                        }
                    }

                    // When the current file is last, pos + 1 equals the size, so the items are
                    // appended.
                    if (pos + 1 < mAudioList.size()) {
                        newPlaylist = addToPlayList(audioList, pos + 1);
                    } else {
                        if (mAudioList.size() == 0) {
                            newPlaylist = addToPlayList(audioList, 0);
                        } else {
                            newPlaylist = addToPlayList(audioList, 2147483647);
                        }
                    }
                }
            } else if (where == 0) {
                newPlaylist = addToPlayList(audioList, 0);
            } else {
                newPlaylist = addToPlayList(audioList, 2147483647);
            }

            // With where 1 and no list, newPlaylist is null and command 5 does nothing.
            operationCommand(5, newPlaylist);
        }
    }

    /**
     * Removes each given entry by reference, scanning from the end so the last matching occurrence
     * is removed. It then uploads what remains and decides what should play next.
     */
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> audioList) {
        synchronized (this) {
            ArrayList<QCL_AudioEntry> newPlaylist = new ArrayList();
            newPlaylist.addAll(mAudioList.getCurrentPlaylist());

            if (audioList != null && audioList.size() > 0) {
                Iterator<QCL_AudioEntry> iterator = audioList.iterator();

                int currentPlayingAudioPosition = -1;
                QCL_AudioEntry audio;
                while (iterator.hasNext()) {
                    audio = iterator.next();

                    for (int i = newPlaylist.size() - 1; i >= 0; --i) {
                        QCL_AudioEntry tmp = newPlaylist.get(i);
                        if (audio == tmp) {
                            newPlaylist.remove(i);
                            // Records the index of the removed current file; entries removed later
                            // before that index shift it down by one.
                            if (audio == mCurrentAudioFile) {
                                currentPlayingAudioPosition = i;
                            } else if (i < currentPlayingAudioPosition) {
                                currentPlayingAudioPosition--;
                            }
                            break;
                        }
                    }
                }

                // If the current file was removed, the entry that moved into its place plays next,
                // wrapping to the first entry when it was last. Deleting C from [A,B,C] while C
                // plays starts A.
                if (currentPlayingAudioPosition >= 0) {
                    audio = null;
                    if (currentPlayingAudioPosition < newPlaylist.size()) {
                        audio = newPlaylist.get(currentPlayingAudioPosition);
                    } else if (currentPlayingAudioPosition >= newPlaylist.size() && newPlaylist.size() > 0) {
                        audio = newPlaylist.get(0);
                    }
                    if (audio != null) {
                        operationCommand(8, newPlaylist, audio);
                    } else {
                        clearPlaylist();
                    }
                } else if (newPlaylist.size() == 0 )
                {
                    mCurrentAudioFile = null;
                    mLastPlayedTime = 0;
                    mPlayThenSeekPos = -1;
                    clearPlaylist();
                } 
                else {
                    // When the current file stays, the list is reloaded and playback resumes one
                    // second past the saved position. For example, 42 s gives 43000 ms, which
                    // command 8 turns back into a 43 s seek.
                    mPlayThenSeekPos = (mLastPlayedTime + 1) * 1000;
                    operationCommand(8, newPlaylist, mCurrentAudioFile);
                }
            }
        }
    }

    /**
     * Reads the last polled or locally set state, so it can lag the renderer by up to one poll.
     */
    public boolean isPlaying() {
        return mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY");
    }

    public boolean isNowPlayinglistReady() {
        return mNowPlayingListReady;
    }

    public boolean isPlayerStatusReady() {
        return mPlayerStatusReady;
    }

    public void setHandlerCallback(Handler handler) {
        mHandlerCallback = handler;
    }

    /**
     * Fetches the shared API again; later requests use the new instance.
     */
    public void initController() {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    /**
     * seekTime is in milliseconds, and command 8 reads it once.
     */
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> audioList, QCL_AudioEntry selectedFile, int seekTime) {
        synchronized (this) {
            mPlayThenSeekPos = seekTime;
            operationCommand(8, audioList, selectedFile);
        }
    }

    private boolean isAlsaDeviceType(String deviceType) {
        boolean alsaDeviceType = false;
        if (deviceType != null) {
            if (deviceType.equals("") == false) {
                if (deviceType.equals("")) {
                    alsaDeviceType = true;
                } else {
                    alsaDeviceType = false;
                }
            }
        }

        return alsaDeviceType;
    }

    /**
     * Only execution_changePlaylistAndPlay calls this, to decide whether a radio entry counts as
     * played.
     */
    private boolean isRadioSupport() {
        boolean isRadioSupport = false;
        if (mDeviceType == null) {
            isRadioSupport = true;
        } else {
            if (mDeviceType.equals("")) {
                isRadioSupport = true;
            } else {
                if (mDeviceType.equals("") == false) {
                    if (mDeviceType.equals("Nas bluetooth device")) {
                        isRadioSupport = true;
                    } else {
                        isRadioSupport = false;
                    }
                } else {
                    isRadioSupport = true;
                }
            }
        }

        return isRadioSupport;
    }

    /**
     * Unlike handler messages 2–5, these helpers act directly on the calling thread, whichever
     * thread that is.
     */
    private void updatePlaybackStatusPauseOn() {
        mPauseUpdatePlaybackStatus = true;
        stopUpdatePlaybackStatus();
    }

    private void updatePlaybackStatusPauseOff() {
        mPauseUpdatePlaybackStatus = false;
        startUpdatePlaybackStatus();
    }

    private void updatePlaylistStatusPauseOn() {
        mPauseUpdatePlaylistStatus = true;
        stopUpdatePlaylistStatus();
    }

    private void updatePlaylistStatusPauseOff() {
        mPauseUpdatePlaylistStatus = false;
        startUpdatePlaylistStatus();
    }

    /**
     * Maps the renderer's play-mode string back to loop and shuffle status, the reverse of
     * getPlayMode. An unknown or empty string leaves both unchanged, and nothing changes while a
     * mode change is being sent.
     */
    private void switchPlayModeToRepeatShuffleMode() {
        if (mSetRepeatShuffleModeProcessing == false && mPlaybackStatus != null) {
            if (mPlaybackStatus.getPlayMode() != null && mPlaybackStatus.getPlayMode().equals("") == false) {
                String playMode = mPlaybackStatus.getPlayMode();
                if (playMode.equalsIgnoreCase("NORMAL")) {
                    mCurrentLoopStatus = 0;
                    mCurrentShuffleStatus = 0;
                } else if (playMode.equalsIgnoreCase("SHUFFLE")) {
                    mCurrentLoopStatus = 0;
                    mCurrentShuffleStatus = 1;
                } else if (playMode.equalsIgnoreCase("REPEAT")) {
                    mCurrentLoopStatus = 2;
                    mCurrentShuffleStatus = 0;
                } else if (playMode.equalsIgnoreCase("REPEAT_ONE")) {
                    mCurrentLoopStatus = 1;
                    mCurrentShuffleStatus = 0;
                } else if (playMode.equalsIgnoreCase("SHUFFLE_REPEAT")) {
                    mCurrentLoopStatus = 2;
                    mCurrentShuffleStatus = 1;
                } else if (playMode.equalsIgnoreCase("SHUFFLE_REPEAT_ONE")) {
                    mCurrentLoopStatus = 1;
                    mCurrentShuffleStatus = 1;
                }
            }

        }
    }

    /**
     * Maps loop status 0, 1 and 2 to 1, 3 and 2; any other value gives 1.
     */
    private int switchToDmcRepeatMode(int mode) {
        byte repeatMode = 1;
        switch (mode) {
            case 0:
                repeatMode = 1;
                break;
            case 1:
                repeatMode = 3;
                break;
            case 2:
                repeatMode = 2;
                break;
        }

        return repeatMode;
    }

    @Override
    public boolean canSeek() {
        return true;
    }
    
    /**
     * Matches the 0–100 range that setVolume accepts.
     */
    @Override
    public int getMaxVolume() {
    	return 100;
    }

    @Override
    public void setPauseAfterPlayOnce(Boolean pauseAfterPlayOnce) {
    }
}
