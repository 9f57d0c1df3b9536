/*
 * Drives playback on a remote renderer, chosen by a render ID and device type, by sending play,
 * pause, stop, seek, repeat, volume and playlist requests through MusicStationAPI, while mirroring
 * the renderer's state locally. Public player methods go through operationCommand, which starts a
 * short worker thread per request; each transport worker posts pause-on and pause-off messages to
 * a main-thread Handler so the status poller stops and restarts around the remote call. Two
 * polling loops, started via initStatus, fetch the renderer's playback status and playlist about
 * once a second on helper threads, and at most one fetch of each kind is outstanding at a time.
 * Their results update the shared mPlaylist, mPlaybackStatus and current file and are reported to
 * the listener as integer codes. Getters read this cached state and fall back to locally tracked
 * position and volume when fresh status is missing or a request is in flight.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.qtshttpapi.musicstation.DmcPlayerStatus;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class DmcController implements MusicPlayerInterface {
    /**
     * App type a status must carry before checkCurrentPlayingFile maps its track number onto
     * mPlaylist and before the poller reports status 1.
     */
    private static final String MUSIC_STATION = "MusicStation";
    /**
     * Compared case-insensitively with the status player state; only this value counts as playing
     * in isPlaying, getCurrentPosition and the local one-second advance.
     */
    private static final String PLAYBACK_STATUS_ACTION_PLAY = "PLAY";
    private static final String PLAYBACK_STATUS_ACTION_PAUSE = "PAUSE";
    private static final String PLAYBACK_STATUS_ACTIONSTOP = "STOP";

    /**
     * Repeat values sent to the renderer; switchToDmcRepeatMode maps the player's 0/1/2 onto these
     * and switchToPlayerRepeatMode maps them back.
     */
    private static final int DMC_LOOP_NONE = 1;
    private static final int DMC_LOOP_ALL = 2;
    private static final int DMC_LOOP_SINGLE = 3;

    /**
     * Message codes for updatePlaybackStatusHandler; the pause codes pause a poller by setting its
     * pause flag and stopping its thread, and unpause by clearing the flag and starting a thread
     * again.
     */
    private static final int UPDATE_STATUS_START = 0;
    private static final int UPDATE_STATUS_STOP = 1;
    private static final int UPDATE_PLAYBACKSTATUS_PAUSE_ON = 2;
    private static final int UPDATE_PLAYBACKSTATUS_PAUSE_OFF = 3;
    private static final int UPDATE_PLAYLISTSTATUS_PAUSE_ON = 4;
    private static final int UPDATE_PLAYLISTSTATUS_PAUSE_OFF = 5;

    /**
     * Entry treated as the current track; next, previous, addPlaylistItems and deletePlaylistItems
     * find it with ==, so it must be the same map object held in mPlaylist for those lookups to
     * succeed.
     */
    private HashMap<String, Object> mCurrentPlaybackFile = null;
    private AudioPlayerStatusListener mPlayerStatusListener = null;
    private AudioErrorListener mPlayerErrorListener = null;
    /**
     * Shared playlist, replaced only by clear-and-addAll so the object never changes; it is also
     * the monitor for the playlist locks, and getPlaylist hands out this same list.
     */
    private ArrayList<HashMap<String, Object>> mPlaylist = new ArrayList<HashMap<String, Object>>();
    private Context mContext = null;

    private MusicStationAPI mMusicStationAPI = null;

    /**
     * Last status read from the renderer; the poller replaces it on success and otherwise advances
     * its current time locally by one second per tick while it says PLAY.
     */
    private DmcPlayerStatus mPlaybackStatus = null;

    /**
     * Last code given to updatePlayerStatus; the listener hears only when this changes.
     */
    private int mPlayerStatus = 0;
    /**
     * Player repeat mode as used by next and previous: 1 repeats the current entry, 2 wraps around
     * the ends, anything else stops at an end.
     */
    private int mCurrentLoopStatus = 0;
    /**
     * A value of 1 makes next and previous pick a random entry.
     */
    private int mCurrentShuffleStatus = 0;
    /**
     * Renderer's 1-based track number as last seen; -1 after reset so the first status always
     * counts as a track change.
     */
    private int mCurrTrack = -1;
    /**
     * Volume 0 to 100 sent with every dmcPlay call and used as the fallback in getCurrentVolume.
     */
    private int mVolume = 50;
    /**
     * Start offset passed to dmcPlay and the position reported when the renderer is not playing.
     */
    private int mLastPlayedTime = 0; // second
    /**
     * Millisecond position stored by play(file, seekPos) and read once by OPERATION_PLAY_SEEK,
     * which sets it back to -1.
     */
    private int mPlayThenSeekPos = -1;

    /**
     * Play, play-with-seek, pause and stop share this worker; starting a new one interrupts the
     * previous thread and drops its reference without joining it, so the old remote call may still
     * finish.
     */
    private Thread mOperationThread = null;
    private Thread mOperationRepeatThread = null;
    /**
     * Shared by seek and setVolume, so either request replaces the other's reference;
     * getCurrentVolume treats a live thread here as a volume change in flight.
     */
    private Thread mOperationSeekThread = null;
    private Thread mOperationPlaylistChangeThread = null;
    /**
     * Volatile because the poll loop compares itself with this field each pass and exits once it
     * has been cleared or replaced.
     */
    private volatile Thread mUpdatePlaybackStatusThread = null;
    private Thread mUpdatePlaylistThread = null;

    /**
     * Each is true when no fetch of its kind is outstanding; the loops start a new fetch only
     * while true, which keeps one request per kind in flight.
     */
    private boolean mGetPlaybackStatusFinish = true;
    private boolean mGetPlaylistFinish = true;
    /**
     * Stop flags end the polling loops; pause flags make fetched results be dropped or skipped
     * while a local change is being sent.
     */
    private boolean mStopUpdatePlaybackStatus = false;
    private boolean mStopUpdatePlaylist = false;
    private boolean mPauseUpdatePlaybackStatus = false;
    private boolean mPauseUpdatePlaylistStatus = false;
    /**
     * True while a repeat change is in flight, so getRepeatMode keeps the local value instead of
     * reading an older one from the renderer.
     */
    private boolean mSetRepeatModeProcessing = false;
    /**
     * Each becomes true once, on the first successful playlist or status fetch, and sends a
     * one-time status code; reset sets both back to false, and the status poller waits for the
     * playlist flag.
     */
    private boolean mNowPlayingListReady = false;
    private boolean mPlayerStatusReady = false;

    /**
     * Target renderer; the playlist poller snapshots it per request and drops a result if it
     * changed meanwhile.
     */
    private String mRenderID = "";
    private String mDeviceType = "";

    private static final int OPERATION_PLAY = 0;
    private static final int OPERATION_PAUSE = 1;
    private static final int OPERATION_STOP = 2;
    private static final int OPERATION_SET_REPEAT_MODE = 3;
    private static final int OPERATION_SEEK = 4;
    private static final int OPERATION_CHANGE_PLAYLIST = 5;
    private static final int OPERATION_SET_VOLUME = 6;
    private static final int OPERATION_PLAY_SEEK = 7;

    /**
     * Only sets up the API client; polling does not begin until initStatus is called.
     */
    public DmcController(Context context, String renderID, String deviceType) {
        mContext = context;
        mRenderID = renderID;
        mDeviceType = deviceType;
        mMusicStationAPI = new MusicStationAPI(mContext);
        DebugLog.log("[DmcController] construct DmcController");
    }

    /**
     * Switches the target renderer without restarting the pollers; the next request of each kind
     * uses the new ID.
     */
    public void setDeviceInfo(String renderID, String deviceType){
        mRenderID = renderID;
        mDeviceType = deviceType;
    }

    public String getRenderID(){
        return mRenderID;
    }
    public String getDeviceType(){
        return mDeviceType;
    }

    /**
     * Converts "h:m:s" to seconds, e.g. "1:02:03" gives 3600 + 120 + 3 = 3723; text without a
     * colon or with other than three parts, such as "2:30", gives 0, and a non-numeric part throws
     * NumberFormatException.
     */
    private int parseTimeToSec(String time) {
        int hour;
        int min;
        int sec;
        int totalSec = 0;
        if (time.contains(":")) {
            String[] splitTime = time.split(":");
            if (splitTime.length == 3) {
                hour = Integer.parseInt(splitTime[0]);
                min = Integer.parseInt(splitTime[1]);
                sec = Integer.parseInt(splitTime[2]);
                DebugLog.log("[DmcController] parseTimeToSec time = " + time + " hour = " + hour + " min = " + min + " sec = " + sec);
                totalSec = hour*60*60 + min*60 + sec;
            }
        }
        return  totalSec;
    }

    /**
     * Builds "h:m:s" without zero padding, e.g. 3723 gives "1:2:3", which parseTimeToSec reads
     * back as 3723.
     */
    private String parseSecToTime(int time) {
        String hms;
        int currentHours = (time / 60) / 60;
        int currentMinutes = (time / 60) % 60;
        int currentSeconds= time % 60;
        hms = ""+currentHours+":"+currentMinutes+":"+currentSeconds;
        DebugLog.log("[DmcController] parseSecToTime time = " + time + " hms = " + hms);
        return hms;
    }

    /**
     * Maps the renderer's 1-based track number onto an mPlaylist entry and makes it the current
     * file; it does nothing while playback polling is paused or the status is null.
     */
    private void checkCurrentPlayingFile(DmcPlayerStatus playbackStatus) {
        // Holding the list lock keeps the size checks and get calls consistent with concurrent
        // clear-and-addAll replacements.
        synchronized (mPlaylist) {
            if (mPlaylist != null && mPlaylist.size() > 0) {
                if (!mPauseUpdatePlaybackStatus && playbackStatus != null) {
                    int currTrack = 1;
                    boolean isFileChange = false;
                    // Only a matching app type has its track number used; any other status makes
                    // the first entry current without touching mCurrTrack.
                    if (playbackStatus.getAppType().equalsIgnoreCase(MUSIC_STATION)) {
                        // A missing, empty, zero or negative track becomes 1, so e.g. "0" selects
                        // the first entry.
                        if (playbackStatus.getCurrTrack() != null && !playbackStatus.getCurrTrack().equals("")) {
                            currTrack = Integer.parseInt(playbackStatus.getCurrTrack());
                            if (currTrack <= 0)
                                currTrack = 1;
                        }
                        // Compared before mCurrTrack is overwritten, so status 8 is sent once per
                        // track change.
                        if (currTrack != mCurrTrack)
                            isFileChange = true;

                        // A track past the end falls back to the first entry; e.g. with five
                        // entries track 3 selects index 2 and track 7 selects index 0.
                        if (currTrack > mPlaylist.size())
                            mCurrentPlaybackFile = mPlaylist.get(0);
                        else if (currTrack > 0)
                            mCurrentPlaybackFile = mPlaylist.get(currTrack - 1);
                        else
                            mCurrentPlaybackFile = mPlaylist.get(0);

                        // Every entry must carry FileName, since toString on a missing value
                        // throws and the exception surfaces in the status fetch thread's catch.
                        String fileName = mCurrentPlaybackFile.get("FileName").toString();
                        DebugLog.log("[DmcController] checkCurrentPlayingFile() mCurrentPlaybackFile != null, file name = " + fileName);
                        mCurrTrack = currTrack;
                        if(isFileChange)
                            updatePlayerStatus(8);
                        DebugLog.log("[DmcController] checkCurrentPlayingFile() mCurrentPlaybackFile != null " + mCurrentPlaybackFile);
                    } else {
                        mCurrentPlaybackFile = mPlaylist.get(0);
                    }
                }
            } else {
                // An empty list clears the current file, so getters and next/previous see no
                // current track.
                mCurrentPlaybackFile = null;
                DebugLog.log("[DmcController] checkCurrentPlayingFile() mCurrentPlaybackFile = null");
            }
        }
    }

    /**
     * Compares a fetched playlist with mPlaylist, first by size and then by LinkID at each
     * position, and copies it into mPlaylist when they differ; e.g. old [A,B] and new [A,C] differ
     * at index 1.
     */
    private void checkPlaylist(ArrayList<HashMap<String, Object>> playlist) {
        // Locking on this serializes the comparison with addPlaylistItems, deletePlaylistItems and
        // clearPlaylist, which also lock on this.
        synchronized(this) {
            // While a local playlist change is uploading, a fetched list may be older than it, so
            // the result is ignored.
            if (mPauseUpdatePlaylistStatus)
                return;
            ArrayList<HashMap<String, Object>> previousPlaylist = mPlaylist;
            boolean playlistChanged = false;
            if (playlist.size() != previousPlaylist.size()) {
                playlistChanged = true;
                DebugLog.log("[DmcController] checkPlaylist: playlist.size() = " + playlist.size() + " previousPlaylist.size(): " + previousPlaylist.size());
            } else {
                for (int i = 0; i < playlist.size(); ++i) {
                    HashMap<String, Object> newFileItem = playlist.get(i);
                    HashMap<String, Object> oldFileItem = previousPlaylist.get(i);
                    String newFileLinkID = (String) newFileItem.get("LinkID");
                    String oldFileLinkID = (String) oldFileItem.get("LinkID");
                    // A position where either entry lacks LinkID is treated as unchanged.
                    if (newFileLinkID != null && oldFileLinkID != null) {
                        DebugLog.log("[DmcController] checkPlaylist: newFileLinkID = " + newFileLinkID + " oldFileLinkID = " + oldFileLinkID);
                        String newFileName = (String) newFileItem.get("FileName");
                        String oldFileName = (String) oldFileItem.get("FileName");
                        DebugLog.log("[DmcController] checkPlaylist: newFileName = " + newFileName + " oldFileName = " + oldFileName);
                        if (newFileLinkID.compareTo(oldFileLinkID) != 0) {
                            playlistChanged = true;
                            break;
                        }
                    }
                }
            }
            DebugLog.log("[DmcController] checkPlaylist: playlistChanged = " + playlistChanged + " playlist.size(): " + playlist.size());
            synchronized (mPlaylist) {
                // Contents are replaced in place so holders of the getPlaylist reference see the
                // new list; the listener gets code 65536.
                if (playlistChanged) {
                    mPlaylist.clear();
                    mPlaylist.addAll(playlist);
                    notifyChange(65536);
                }

                // The first accepted fetch marks the list ready, which lets the playback poller
                // begin requesting status.
                if(mNowPlayingListReady == false) {
                    mNowPlayingListReady = true;
                    updatePlayerStatus(11);
                }
            }
        }
    }

    /**
     * Forwards a change code to the listener when one is set.
     */
    private void notifyChange(int what) {
        if (mPlayerStatusListener != null) {
            mPlayerStatusListener.notifyChange(what);
        }
    }

    /**
     * Always stores the code but notifies only on a change; it is often called from worker and
     * poller threads, so the listener may run off the main thread.
     */
    private void updatePlayerStatus(int status) {
        boolean statusChange = false;
        if (mPlayerStatus != status) {
            statusChange = true;
        }
        mPlayerStatus = status;
        if (mPlayerStatusListener != null && statusChange)
            mPlayerStatusListener.onPlayerStatusChanged(mPlayerStatus);
    }

    /**
     * Start both polling loops together; stopUpdateStatus below stops both.
     */
    private void startUpdateStatus(){
        startUpdatePlaybackStatus();
        startUpdatePlaylistStatus();
    }

    private void stopUpdateStatus(){
        stopUpdatePlaybackStatus();
        stopUpdatePlaylistStatus();
    }

    /**
     * The stop flag is cleared first so the new loop does not exit at once; a still-live thread is
     * reused rather than doubled.
     */
    private void startUpdatePlaybackStatus() {
        mStopUpdatePlaybackStatus = false;
        if (mUpdatePlaybackStatusThread == null || !mUpdatePlaybackStatusThread.isAlive()) {
            mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
            mUpdatePlaybackStatusThread.start();
        }
    }

    /**
     * Interrupting wakes the loop from its sleep; clearing the field makes that old loop exit at
     * its next identity check.
     */
    private void stopUpdatePlaybackStatus() {
        mStopUpdatePlaybackStatus = true;
        if (mUpdatePlaybackStatusThread != null) {
            mUpdatePlaybackStatusThread.interrupt();
            mUpdatePlaybackStatusThread = null;
        }
    }

    /**
     * Clears the stop flag and starts a playlist loop unless one is alive.
     */
    private void startUpdatePlaylistStatus() {
        mStopUpdatePlaylist = false;
        if (mUpdatePlaylistThread == null || !mUpdatePlaylistThread.isAlive()) {
            mUpdatePlaylistThread = new Thread(updatePlaylistRunnable);
            mUpdatePlaylistThread.start();
        }
    }

    /**
     * Sets the stop flag and interrupts the loop so it leaves its sleep and checks the flag.
     */
    private void stopUpdatePlaylistStatus() {
        mStopUpdatePlaylist = true;
        if (mUpdatePlaylistThread != null) {
            mUpdatePlaylistThread.interrupt();
            mUpdatePlaylistThread = null;
        }
    }

    /**
     * Picks a uniformly random index in [0, size) for shuffle; an empty playlist makes
     * Random.nextInt throw IllegalArgumentException.
     */
    private int getRandomIndex() {
        Random r = new Random();
        int randomIndex = r.nextInt(mPlaylist.size());
        int currentAudioIndex = 0;
        for (int i = 0; i < mPlaylist.size(); i++) {
            if (mCurrentPlaybackFile == mPlaylist.get(i)) {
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

    /**
     * Returns a copy of mPlaylist with list inserted in order at position clamped to [0, size];
     * mPlaylist itself is untouched. E.g. with four entries, position 2 puts the new items before
     * the old third entry and Integer.MAX_VALUE appends them.
     */
    private ArrayList<HashMap<String, Object>> addToPlayList(ArrayList<HashMap<String, Object>> list, int position) {
        ArrayList<HashMap<String, Object>> newPlaylist = new ArrayList<HashMap<String, Object>>();
        newPlaylist.addAll(mPlaylist);
        int addlen = list.size();
        int playListLen = 0;
        if (position < 0) {
            position = 0;
            playListLen = 0;
        } else if(newPlaylist != null) {
            playListLen = newPlaylist.size();
        }

        if (playListLen + addlen > newPlaylist.size()) {
            newPlaylist.ensureCapacity(playListLen + addlen);
        }

        if (position > playListLen) {
            position = playListLen;
        }

        for (int i = 0; i < addlen; i++) {
            // Each added item is passed through CommonResource.fillRemainAudioInfo before it is
            // inserted.
            CommonResource.fillRemainAudioInfo(list.get(i));
            newPlaylist.add(position + i, list.get(i));
        }
        return newPlaylist;
    }

    /**
     * Dispatches a request to its execution method and always returns 0; data must be a map for
     * play, a list for playlist changes, and a value whose toString parses as an int for repeat,
     * seek and volume.
     */
    private int operationCommand(int operation, Object data) {
        switch (operation) {
            case OPERATION_PLAY:
                // Set synchronously, before the worker runs, so a status fetch finishing in
                // between cannot change the current file under the new play request.
                mPauseUpdatePlaybackStatus = true;
                execution_play((HashMap<String, Object>) data);
                break;
            case OPERATION_PAUSE:
                execution_pause();
                break;
            case OPERATION_STOP:
                execution_stop();
                break;
            case OPERATION_SET_REPEAT_MODE:
                execution_repeat(Integer.valueOf(data.toString()));
                break;
            case OPERATION_SEEK:
                execution_seek(Integer.valueOf(data.toString()));
                break;
            case OPERATION_CHANGE_PLAYLIST:
                execution_changePlaylist((ArrayList<HashMap<String, Object>>) data);
                break;
            case OPERATION_SET_VOLUME:
                execution_setVolume(Integer.valueOf(data.toString()));
                break;
            case OPERATION_PLAY_SEEK:
                // The stashed seek position is used once and then cleared to -1.
                execution_play_seek((HashMap<String, Object>) data, mPlayThenSeekPos);
                mPlayThenSeekPos = -1;
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * A non-null file starts from 0; null resumes mCurrentPlaybackFile at mLastPlayedTime. The
     * status goes 4 (file) or 9 (resume) before, 5 after the call, then 1 on retCode 0 and 3
     * otherwise.
     */
    private int execution_play(final HashMap<String, Object> playFile) {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        if(playFile != null)
            updatePlayerStatus(4);
        else
            updatePlayerStatus(9);
        mOperationThread = new Thread(new Runnable() {
            public void run() {
                if (mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);

                // On resume, audio_playtime in milliseconds is compared with the offset in seconds
                // times 1000; e.g. offset 200 with playtime "180000" gives 200000 >= 180000, so
                // playback restarts at 0.
                if(playFile != null)
                    mLastPlayedTime = 0;
                else if (mCurrentPlaybackFile != null) {
                    if ( mLastPlayedTime * 1000 >= Integer.parseInt((String) mCurrentPlaybackFile.get("audio_playtime")))
                        mLastPlayedTime = 0;
                }

                DebugLog.log("execution_play: volume: " + mVolume);
                int retCode = -1;
                if (mMusicStationAPI != null) {
                    int repeatMode = switchToDmcRepeatMode(mCurrentLoopStatus);
                    // With no file given and none current, retCode stays -1 and the status ends as
                    // 3.
                    if (playFile != null || mCurrentPlaybackFile != null) {
                        if(playFile != null) {
                            mCurrentPlaybackFile = playFile;
                            DebugLog.log("execution_play mCurrentMusicRemoteFile: linkID: " + mCurrentPlaybackFile.get("LinkID"));
                        }
                        String linkID = (String) mCurrentPlaybackFile.get("LinkID");
                        retCode = mMusicStationAPI.dmcPlay(mRenderID, linkID, repeatMode, mLastPlayedTime, mVolume);
                    }
                }

                updatePlayerStatus(5);

                if (retCode == 0) {
                    updatePlayerStatus(1);
                } else {
                    updatePlayerStatus(3);
                }

                // Polling restarts only after a one-second delay, so the first status read follows
                // the play request by at least that long.
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACKSTATUS_PAUSE_OFF, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Like execution_play, but a given file starts at seekPos in whole seconds, e.g. 95500 ms
     * gives 95; with a null file the seek position is ignored and mLastPlayedTime is kept.
     */
    private int execution_play_seek(final HashMap<String, Object> playFile, final int seekPos) {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            public void run() {
                if (mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);

                // Unlike execution_play, the 4 or 9 status is sent from the worker thread.
                if(playFile != null) {
                    updatePlayerStatus(4);
                    mLastPlayedTime = seekPos/1000;
                }
                else
                    updatePlayerStatus(9);

                DebugLog.log("execution_play: volume: " + mVolume);
                int retCode = -1;
                if (mMusicStationAPI != null) {
                    int repeatMode = switchToDmcRepeatMode(mCurrentLoopStatus);
                    if (playFile != null || mCurrentPlaybackFile != null) {
                        if(playFile != null) {
                            mCurrentPlaybackFile = playFile;
                            DebugLog.log("execution_play mCurrentMusicRemoteFile: linkID: " + mCurrentPlaybackFile.get("LinkID"));
                        }
                        String linkID = (String) mCurrentPlaybackFile.get("LinkID");
                        retCode = mMusicStationAPI.dmcPlay(mRenderID, linkID, repeatMode, mLastPlayedTime, mVolume);
                    }
                }

                updatePlayerStatus(5);

                if (retCode == 0) {
                    updatePlayerStatus(1);
                } else {
                    updatePlayerStatus(3);
                }

                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACKSTATUS_PAUSE_OFF, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }


    /**
     * Sends pause to the renderer between status 9 and 5; the result of dmcPause is not checked,
     * and the next status poll sets the final state.
     */
    private int execution_pause() {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            public void run() {
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
                updatePlayerStatus(9);
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcPause(mRenderID);
                }
                updatePlayerStatus(5);
                // Polling resumes immediately here, without the delay used after play.
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Same shape as pause, sending stop to the renderer instead.
     */
    private int execution_stop() {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            public void run() {
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
                updatePlayerStatus(9);
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcStop(mRenderID);
                }
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Runs on its own thread so it does not cancel a transport command; the processing flag guards
     * getRepeatMode for the call's duration.
     */
    private int execution_repeat(final int repeatMode) {
        if (mOperationRepeatThread != null) {
            mOperationRepeatThread.interrupt();
            mOperationRepeatThread = null;
        }
        mOperationRepeatThread = new Thread(new Runnable() {
            public void run() {
                mSetRepeatModeProcessing = true;

                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcRepeatMode(mRenderID, switchToDmcRepeatMode(repeatMode));
                }

                mSetRepeatModeProcessing = false;
            }
        });
        mOperationRepeatThread.start();
        return 0;
    }

    /**
     * pos is in whole seconds as converted by seek; pollers are paused around the request as for
     * pause.
     */
    private int execution_seek(final int pos) {
        if (mOperationSeekThread != null) {
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }
        mOperationSeekThread = new Thread(new Runnable() {
            public void run() {
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
                updatePlayerStatus(9);
                if (mMusicStationAPI != null) {
                    mMusicStationAPI.dmcSeek(mRenderID, pos);
                }
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationSeekThread.start();
        return 0;
    }

    /**
     * Replaces local contents at once under the list lock, then uploads a copy on a worker thread
     * while playlist polling is paused.
     */
    private int execution_changePlaylist(final ArrayList<HashMap<String, Object>> playlist) {
        if (mOperationPlaylistChangeThread != null) {
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }
        DebugLog.log("execution_changePlaylist");
        // Set synchronously so a playlist fetch returning before the worker starts is dropped by
        // checkPlaylist.
        mPauseUpdatePlaylistStatus = true;
        // When called from clearPlaylist, playlist is mPlaylist itself and already empty, so it
        // stays empty.
        synchronized (mPlaylist) {
            mPlaylist.clear();
            mPlaylist.addAll(playlist);
        }
        mOperationPlaylistChangeThread = new Thread(new Runnable() {
            public void run() {
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYLISTSTATUS_PAUSE_ON);

                if (mMusicStationAPI != null) {
                    ArrayList<HashMap<String, Object>> tmpPlaylist = new ArrayList<HashMap<String, Object>>();
                    tmpPlaylist.addAll(playlist);
                    int retCode = mMusicStationAPI.setDmcPlaylist(mRenderID, tmpPlaylist);
                    // Listeners hear 65536 only on a successful upload; the local list is kept
                    // even when the upload fails.
                    if (retCode == 0)
                        notifyChange(65536);
                }
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYLISTSTATUS_PAUSE_OFF);
            }
        });

        mOperationPlaylistChangeThread.start();
        return 0;
    }

    /**
     * Sends the volume on the thread shared with seek; no player status is reported and polling is
     * not paused.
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
     * Player mode 1 maps to single-track loop, 2 to loop all, and any other value to no loop.
     */
    private int switchToDmcRepeatMode(int repeatMode) {
        int afterSwitchRepeatMode = DMC_LOOP_NONE;
        switch (repeatMode) {
            case 1:
                afterSwitchRepeatMode = DMC_LOOP_SINGLE;
                break;
            case 2:
                afterSwitchRepeatMode = DMC_LOOP_ALL;
                break;
            default:
                afterSwitchRepeatMode = DMC_LOOP_NONE;
                break;
        }
        return afterSwitchRepeatMode;
    }

    /**
     * Inverse of switchToDmcRepeatMode; unknown renderer values map to 0.
     */
    private int switchToPlayerRepeatMode(int repeatMode) {
        int playerRepeatMode = 0;
        switch (repeatMode) {
            case DMC_LOOP_ALL:
                playerRepeatMode = 2;
                break;
            case DMC_LOOP_SINGLE:
                playerRepeatMode = 1;
                break;
            default:
                playerRepeatMode = 0;
                break;
        }
        return playerRepeatMode;
    }

    /**
     * Created with the no-argument constructor, so it binds to the creating thread's Looper;
     * messages are acted on only when that Looper is the main one, which keeps all poller thread
     * starts and stops on one thread.
     */
    private Handler updatePlaybackStatusHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case UPDATE_STATUS_START:
                        startUpdateStatus();
                        break;

                    case UPDATE_STATUS_STOP:
                        stopUpdateStatus();
                        break;

                    case UPDATE_PLAYBACKSTATUS_PAUSE_ON:
                        mPauseUpdatePlaybackStatus = true;
                        stopUpdatePlaybackStatus();
                        break;

                    case UPDATE_PLAYBACKSTATUS_PAUSE_OFF:
                        mPauseUpdatePlaybackStatus = false;
                        startUpdatePlaybackStatus();
                        break;

                    case UPDATE_PLAYLISTSTATUS_PAUSE_ON:
                        mPauseUpdatePlaylistStatus = true;
                        stopUpdatePlaylistStatus();
                        break;

                    case UPDATE_PLAYLISTSTATUS_PAUSE_OFF:
                        mPauseUpdatePlaylistStatus = false;
                        startUpdatePlaylistStatus();

                        break;
                }
            }
        }
    };

    /**
     * Each second, while not stopped, paused or waiting for the playlist, starts a status fetch if
     * none is pending, or otherwise advances the cached time locally.
     */
    private Runnable updatePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            Thread updatePlaybackStatusThread = null;
            mGetPlaybackStatusFinish = true;

            // Exits once this thread is no longer the registered poller, so a replaced loop ends
            // even if the stop flag was reset meanwhile.
            while (!mStopUpdatePlaybackStatus && Thread.currentThread() == mUpdatePlaybackStatusThread) {
                if (mMusicStationAPI != null) {
                    if (!mPauseUpdatePlaybackStatus) {
                        if(mNowPlayingListReady) {
                            if (mGetPlaybackStatusFinish) {
                                mGetPlaybackStatusFinish = false;
                                updatePlaybackStatusThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            DmcPlayerStatus playbackStatus = new DmcPlayerStatus();
                                            int result = mMusicStationAPI.getDmcPlaybackStatus(mRenderID, playbackStatus);
                                            if (result == 0) {
                                                // A pause that begins during the request drops its
                                                // result; checkCurrentPlayingFile then runs with the
                                                // previous status and itself returns early while
                                                // paused.
                                                if (!mPauseUpdatePlaybackStatus)
                                                    mPlaybackStatus = playbackStatus;
                                                checkCurrentPlayingFile(mPlaybackStatus);

                                                if (!mPlayerStatusReady) {
                                                    mPlayerStatusReady = true;
                                                    updatePlayerStatus(12);
                                                }

                                                // Status 1 needs PLAY and the matching app type;
                                                // otherwise a non-empty playlist gives 2 and an
                                                // empty one 0.
                                                if (mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase(PLAYBACK_STATUS_ACTION_PLAY) &&
                                                        mPlaybackStatus.getAppType().equalsIgnoreCase(MUSIC_STATION))
                                                    updatePlayerStatus(1);
                                                else if (mPlaylist != null && mPlaylist.size() > 0)
                                                    updatePlayerStatus(2);
                                                else
                                                    updatePlayerStatus(0);

                                                if(mPlaybackStatus != null) {
                                                    DebugLog.log("[DmcController] PlaybackStatus: current time: " + mPlaybackStatus.getCurrTime() +
                                                            ", player status: " + mPlaybackStatus.getPlayerState());
                                                }
                                            } else {
                                                DebugLog.log("PlaybackStatus: error");
                                                if (mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase(PLAYBACK_STATUS_ACTION_PLAY)) {
                                                    int currentLastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime()) + 1;
                                                    int totalTime = parseTimeToSec(mPlaybackStatus.getTotalTime());
                                                    // E.g. current "0:04:00" with total "0:04:00" gives
                                                    // 241, clamped to 240, so the time stops at the end.
                                                    if (currentLastPlayedTime > totalTime) {
                                                        currentLastPlayedTime = totalTime;
                                                    }

                                                    /* No status from the renderer: advance the last known position by one second. */
                                                    mPlaybackStatus.setCurrTime(parseSecToTime(currentLastPlayedTime));
                                                }
                                            }
                                        } catch (Exception e){
                                            DebugLog.log(e);
                                        }
                                        mGetPlaybackStatusFinish = true;
                                    }
                                });
                                updatePlaybackStatusThread.start();
                            } else {
                                /* Previous request still running: advance the last known position by one second. */
                                DebugLog.log("[DmcController] get player status not finish");
                                if (mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase(PLAYBACK_STATUS_ACTION_PLAY)) {
                                    int currentLastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime()) + 1;
                                    DebugLog.log("[DmcController] get player status not finish currentLastPlayedTime = " + currentLastPlayedTime + " mPlaybackStatus.getCurrTime() " + mPlaybackStatus.getCurrTime());
                                    int totalTime = parseTimeToSec(mPlaybackStatus.getTotalTime());
                                    // Clamping keeps the estimate within the track; a missing or
                                    // malformed total parses as 0 and pins the time at 0.
                                    if (currentLastPlayedTime > totalTime) {
                                        currentLastPlayedTime = totalTime;
                                    }
                                    DebugLog.log("[DmcController] get player status not finish setCurrTime parseSecToTime = " + parseSecToTime(currentLastPlayedTime));
                                    mPlaybackStatus.setCurrTime(parseSecToTime(currentLastPlayedTime));
                                }
                            }
                        } else {
                            DebugLog.log("[DmcController] updatePlaybackStatusRunnable but get now playing list not finish ");
                        }
                    } else {
                        // While paused the cached state reads STOP, so isPlaying is false and
                        // getCurrentPosition reports mLastPlayedTime.
                        DebugLog.log("[DmcController] Pause UpdatePlaybackStatus");
                        if (mPlaybackStatus != null) {
                            mPlaybackStatus.setPlayerState(PLAYBACK_STATUS_ACTIONSTOP);
                        }
                        if (updatePlaybackStatusThread != null) {
                            updatePlaybackStatusThread.interrupt();
                        }
                        // Reset so the first tick after unpausing starts a new fetch instead of
                        // waiting for the interrupted one.
                        mGetPlaybackStatusFinish = true;
                    }
                }
                try {
                    // Interrupting the thread ends this sleep early and the loop rechecks its exit
                    // conditions.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    DebugLog.log(ex);
                }
            }
            // On exit the last fetch thread is interrupted, and a paused exit leaves the cached
            // state as STOP.
            if (updatePlaybackStatusThread != null)
                updatePlaybackStatusThread.interrupt();

            if (mPauseUpdatePlaybackStatus)
                if (mPlaybackStatus != null)
                    mPlaybackStatus.setPlayerState(PLAYBACK_STATUS_ACTIONSTOP);
        }
    };

    /**
     * Polls the renderer's playlist about once a second with at most one fetch in flight; it ends
     * only when mStopUpdatePlaylist is set.
     */
    private Runnable updatePlaylistRunnable = new Runnable() {
        @Override
        public void run() {
            Thread updatePlaylistThread = null;
            mGetPlaylistFinish = true;

            while (!mStopUpdatePlaylist) {
                if (mMusicStationAPI != null && mGetPlaylistFinish) {
                    mGetPlaylistFinish = false;
                    // Snapshotting the ID lets a result fetched for a previous renderer be
                    // recognised and dropped.
                    final String currentRenderID = mRenderID;
                    updatePlaylistThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<HashMap<String, Object>> playlist = new ArrayList<HashMap<String, Object>>();
                            int result = mMusicStationAPI.getDmcPlaylist(currentRenderID, mDeviceType, playlist);
                            // The result is used only if the fetch succeeded, no upload or stop
                            // happened meanwhile and the renderer is unchanged.
                            if (result == 0 && !mPauseUpdatePlaylistStatus && !mStopUpdatePlaylist && currentRenderID.equals(mRenderID))
                                checkPlaylist(playlist);

                            mGetPlaylistFinish = true;
                        }
                    });

                    updatePlaylistThread.start();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    DebugLog.log(ex);
                }
            }
            if (updatePlaylistThread != null)
                updatePlaylistThread.interrupt();
        }
    };

    /**
     * Posts the start message, so polling begins only when the handler runs on the main looper.
     */
    public void initStatus() {
        updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_STATUS_START);
    }
    /**
     * Posts a stop for the pollers, then resets local state, which also stops them directly.
     */
    public void deinitStatus() {
        updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_STATUS_STOP);
        reset();
    }
    @Override
    public void play() {
        operationCommand(OPERATION_PLAY, null);
    }

    @Override
    public void play(HashMap<String, Object> fileItem) {
        operationCommand(OPERATION_PLAY, fileItem);
    }

    @Override
    public void play(HashMap<String, Object> fileItem, int seekPos) {
        mPlayThenSeekPos = seekPos;
        operationCommand(OPERATION_PLAY_SEEK, fileItem);
    }

    @Override
    public void pause() {
        operationCommand(OPERATION_PAUSE, null);
    }

    @Override
    public void stop() {
        operationCommand(OPERATION_STOP, null);
    }

    /**
     * Finds the current entry by reference; without a break the last match wins, and when none
     * matches the index stays 0. Repeat 1 replays that entry, shuffle picks randomly, otherwise
     * the previous entry is used, and at index 0 it stops unless repeat is 2, which wraps; e.g.
     * five entries at index 0 with repeat 2 gives index 4.
     */
    @Override
    public void previous() {
        int currentAudioIndex = 0;
        // find position of currently playing music file
        for (int i = 0; i < mPlaylist.size(); i++) {
            if (mCurrentPlaybackFile == mPlaylist.get(i)) {
                currentAudioIndex = i;
            }
        }

        if(mPlaylist.size() > 0 && currentAudioIndex == mPlaylist.size())
            DebugLog.log("cannot find correct index");

        DebugLog.log("Current Audio Index: " + currentAudioIndex);
        if(mCurrentPlaybackFile != null && mCurrentPlaybackFile.get("Title") != null) {
            DebugLog.log("Current Audio File: " + mCurrentPlaybackFile.get("Title").toString());
            DebugLog.log("Audio List Size: " + mPlaylist.size());
        }

        HashMap<String, Object> previousFile;
        if (mCurrentLoopStatus == 1) {
            previousFile = mPlaylist.get(currentAudioIndex);
        } else if (mCurrentShuffleStatus == 1) {
            previousFile = mPlaylist.get(getRandomIndex());
        } else if (currentAudioIndex - 1 >= 0) {
            previousFile = mPlaylist.get(currentAudioIndex - 1);
        } else if (mCurrentLoopStatus != 2) {
            // Stops through execution_stop directly, with the same effect as OPERATION_STOP.
            execution_stop();
            return;
        } else {
            previousFile = mPlaylist.get(mPlaylist.size() - 1);
        }

        if(previousFile != null)
            DebugLog.log("Previous Audio File: " + previousFile.get("FileName").toString());

        operationCommand(OPERATION_PLAY, previousFile);
    }

    /**
     * Finds the current entry by reference, stopping at the first match and using 0 when none
     * matches; an empty list stops playback. Repeat 1 replays it, shuffle picks randomly,
     * otherwise the next entry plays, and at the last entry it stops unless repeat is 2; e.g. five
     * entries at index 4 with repeat 2 gives index 0.
     */
    @Override
    public void next() {
        int currentAudioIndex = 0;
        // find position of currently playing music file
        for (int i = 0; i < mPlaylist.size(); i++) {
            if (mCurrentPlaybackFile == mPlaylist.get(i)) {
                currentAudioIndex = i;
                break;
            }
        }

        if(mPlaylist.size() > 0 && currentAudioIndex == mPlaylist.size())
            DebugLog.log("cannot find correct index");

        DebugLog.log("Current Audio Index: " + currentAudioIndex);
        if(mCurrentPlaybackFile != null && mCurrentPlaybackFile.get("Title") != null) {
            DebugLog.log("Current Audio File: " + mCurrentPlaybackFile.get("Title").toString());
            DebugLog.log("Audio List Size: " + mPlaylist.size());
        }

        HashMap<String, Object> nextFile;
        if (mPlaylist.size() == 0) {
            execution_stop();
            return;
        }
        if (mCurrentLoopStatus == 1) {
            nextFile = mPlaylist.get(currentAudioIndex);
        } else if (mCurrentShuffleStatus == 1) {
            nextFile = mPlaylist.get(getRandomIndex());
        } else if (currentAudioIndex < mPlaylist.size() - 1) {
            nextFile = mPlaylist.get(currentAudioIndex + 1);
        } else if (mCurrentLoopStatus != 2) {
            execution_stop();
            return;
        } else {
            nextFile = mPlaylist.get(0);
        }

        if(nextFile != null)
            DebugLog.log("Next Audio File: " + nextFile.get("FileName").toString());

        // The chosen file goes through OPERATION_PLAY, so status polling pauses before the worker
        // starts.
        operationCommand(OPERATION_PLAY, nextFile);
    }

    @Override
    public void reset() {
        DebugLog.log("[DmcController] reset()");
        mCurrentLoopStatus = 0;

        mCurrTrack = -1;
        mVolume = 50;
        mNowPlayingListReady = false;
        mPlayerStatusReady = false;
        mCurrentPlaybackFile = null;
        mPlaylist.clear();
        updatePlayerStatus(0);
        stopUpdateStatus();
    }

    @Override
    public void release() {
        stopUpdateStatus();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        mSetRepeatModeProcessing = true;
        mCurrentLoopStatus = repeatMode;
        operationCommand(OPERATION_SET_REPEAT_MODE, mCurrentLoopStatus);
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        mCurrentShuffleStatus = shuffleMode;
    }

    @Override
    public void setPlayerStatusListener(AudioPlayerStatusListener listener) {
        mPlayerStatusListener = listener;
    }

    @Override
    public void setErrorListener(AudioErrorListener listener) {
        mPlayerErrorListener = listener;
    }

    @Override
    public void setVolume(int value){
        if (value > 100)
            value = 100;
        else if (value < 0)
            value = 0;
        DebugLog.log("setVolume: " + value);
        mVolume = value;
        operationCommand(OPERATION_SET_VOLUME, value);
     }

    @Override
    public void clearPlaylist() {
        synchronized(this) {
            DebugLog.log("[DmcController] clearPlaylist() mCurrentPlaybackFile = null");
            mPlaylist.clear();
            mCurrentPlaybackFile = null;
            mLastPlayedTime = 0;
            operationCommand(OPERATION_CHANGE_PLAYLIST, mPlaylist);
        }
    }

    @Override
    public int seek(int pos) {
        int seconds = 0;
        if(pos > 0)
            seconds = pos/1000;
        updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
        mLastPlayedTime = seconds;
        operationCommand(OPERATION_SEEK, seconds);
        return 0;
    }

    @Override
    public int getPlayerStatus(){
        return mPlayerStatus;
    }

    @Override
    public int getRepeatMode(){
        if (!mSetRepeatModeProcessing && mPlaybackStatus != null && mPlaybackStatus.getRepeatMode() != null && !mPlaybackStatus.getRepeatMode().equals("")) {
            mCurrentLoopStatus = switchToPlayerRepeatMode(Integer.parseInt(mPlaybackStatus.getRepeatMode()));
        }

        return mCurrentLoopStatus;
    }

    @Override
    public int getShuffleMode(){
        return mCurrentShuffleStatus;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (mPlaybackStatus != null && mPlaylist.size() > 0) {
            duration = parseTimeToSec(mPlaybackStatus.getTotalTime());
        }

        return duration*1000;
    }

    @Override
    public int getCurrentPosition() {
        int currentPosition;
        if (mPlaybackStatus != null) {
             if (mPlaybackStatus.getPlayerState().equalsIgnoreCase(PLAYBACK_STATUS_ACTION_PLAY)) {
                DebugLog.log("[DmcController] getCurrentPosition() mPlaybackStatus.getCurrTime() = " + mPlaybackStatus.getCurrTime());
                currentPosition = parseTimeToSec(mPlaybackStatus.getCurrTime());
                mLastPlayedTime = currentPosition;
            } else {
                currentPosition = mLastPlayedTime;
            }
        } else {
            currentPosition = mLastPlayedTime;
        }
        DebugLog.log("[DmcController] getCurrentPosition() currentPosition = " + currentPosition);
        return currentPosition*1000;
    }

    @Override
    public int getMaxVolume(){
        return 100;
    }

    @Override
    public int getCurrentVolume(){
        int currentVolume = 0;
        if ((mOperationSeekThread != null && !mOperationSeekThread.isAlive()) || mOperationSeekThread == null) {
            if (mPlaybackStatus != null) {
                if (mPlaybackStatus.getVolume() != null && !mPlaybackStatus.getVolume().equals("")) {
                    currentVolume = Integer.parseInt(mPlaybackStatus.getVolume());
                    mVolume = currentVolume;
                }
            } else {
                currentVolume = mVolume;
            }
        } else {
            currentVolume = mVolume;
        }
        DebugLog.log("getCurrentVolume: " + currentVolume + " mVolume: " + mVolume);
        return currentVolume;
    }

    @Override
    public HashMap<String, Object> getCurrentPlaybackFile() {
        if(mCurrentPlaybackFile != null)
            DebugLog.log("getCurrentPlaybackFile: linkID: " + mCurrentPlaybackFile.get("LinkID"));
        return mCurrentPlaybackFile;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getPlaylist() {
        DebugLog.log("getPlaylist(): " + mPlaylist.size());
        synchronized(mPlaylist) {
            return mPlaylist;
        }
    }

    @Override
    public void changeAudioListData(int position, HashMap<String, Object> itemData){
        if(mPlaylist != null)
            mPlaylist.set(position, itemData);
    };

    @Override
    public void addPlaylistItems(ArrayList<HashMap<String, Object>> list, int action) {
        synchronized(this) {
            ArrayList<HashMap<String, Object>> newPlaylist = null;
            if (action == 1) {
                int playPos = -1;
                if (mPlaylist != null) {
                    if (mCurrentPlaybackFile != null) {
                        for (int i = 0; i < mPlaylist.size(); i++) {
                            if (mCurrentPlaybackFile == mPlaylist.get(i)) {
                                playPos = i;
                                break;
                            }
                        }
                    }

                    if (playPos + 1 < mPlaylist.size()) {
                        newPlaylist = addToPlayList(list, playPos + 1);
                    } else if (mPlaylist.size() == 0) {
                        newPlaylist = addToPlayList(list, 0);
                    } else {
                        newPlaylist = addToPlayList(list, Integer.MAX_VALUE);
                    }
                }
            } else if (action == 0) {
                newPlaylist = addToPlayList(list, 0);
            } else {
                newPlaylist = addToPlayList(list, Integer.MAX_VALUE);
            }
            operationCommand(OPERATION_CHANGE_PLAYLIST, newPlaylist);
        }
    }

    @Override
    public void deletePlaylistItems(ArrayList<HashMap<String, Object>> list) {
        synchronized (this) {
            ArrayList<HashMap<String, Object>> newPlaylist = new ArrayList<HashMap<String, Object>>();
            newPlaylist.addAll(mPlaylist);
            int playNextItemIndex = -1;
            if (list != null && list.size() > 0) {
                for (HashMap<String, Object> item : list) {
                    for (int i = newPlaylist.size() - 1; i >= 0; i--) {
                        if (item == newPlaylist.get(i)) {
                            newPlaylist.remove(i);
                            if (item == mCurrentPlaybackFile) {
                                playNextItemIndex = i;
                            }
                        }
                    }
                }

                if (playNextItemIndex >= 0) {
                    HashMap<String, Object> playNextItem = null;
                    if (playNextItemIndex < newPlaylist.size()) {
                        playNextItem = newPlaylist.get(playNextItemIndex);
                    } else if (playNextItemIndex >= newPlaylist.size() && newPlaylist.size() > 0) {
                        playNextItem = newPlaylist.get(0);
                    }

                    if (playNextItem != null)
                        execution_play(playNextItem);
                    else
                        execution_stop();
                }
                operationCommand(OPERATION_CHANGE_PLAYLIST, newPlaylist);
            }
        }
    }

    @Override
    public boolean isPlaying(){
        if(mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase(PLAYBACK_STATUS_ACTION_PLAY))
            return true;
        else
            return false;
    }

    @Override
    public boolean isNowPlayinglistReady(){
        return mNowPlayingListReady;
    }

    @Override
    public boolean isPlayerStatusReady() {
        return mPlayerStatusReady;
    }
}
