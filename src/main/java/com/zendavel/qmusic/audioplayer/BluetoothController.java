/*
 * Drives playback on a Bluetooth speaker attached to a music server by turning player-controller
 * calls into MusicStationAPI requests. Each command first updates local state on the caller's
 * thread. It then runs its network request on a worker thread, interrupting the previous worker of
 * the same kind, and reports progress as numeric statuses to the AudioPlayerStatusListener. Two
 * pollers mirror the device: a Timer task fetches the playlist every second, and a thread fetches
 * playback status every second once the first playlist has arrived. Commands pause these pollers
 * while they run and resume them through updatePlaybackStatusHandler, usually one second after the
 * request.
 */
package com.zendavel.qmusic.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Use MusicStation API to control bluetooth
 */
public class BluetoothController extends BasePlayerController {

    private static final String TAG = "BluetoothController - ";

    /**
     * Receives every status change from updatePlayerStatus and every event from notifyChange;
     * while it is null both drop their notifications.
     */
    private AudioPlayerStatusListener mPlayerStatusListener = null;
    private AudioErrorListener mPlayerErrorListener = null;     //No use

    private Context mContext = null;
    private MusicStationAPI mMusicStationAPI = null;

    /**
     * Last device state fetched by the playback poller, null until the first successful fetch.
     * Other methods also write its position and playing flag between fetches.
     */
    private QCL_BluetoothDeviceInfo mPlaybackStatus = null;
    /**
     * Host handler that receives message 6 after a pairing succeeds and message 7 after the
     * current device is removed.
     */
    private Handler mHandlerCallback = null;

    /**
     * Last value passed to updatePlayerStatus; only changes to it are forwarded to the listener.
     */
    private int mPlayerStatus = 0;

    /**
     * Volume 0..100, sent with every play request and by execution_setVolume; setVolume turns
     * out-of-range input into 0.
     */
    private int mVolume = 50;
    /**
     * Playback position in whole seconds; play, seek and resume send it to the device, and
     * getCurrentPosition scales it to milliseconds.
     */
    private int mLastPlayedTime = 0;
    /**
     * Start position in milliseconds for the next command 7 or 8; operationCommand resets it to -1
     * after passing it on.
     */
    private int mPlayThenSeekPos = -1;

    /**
     * One worker slot per kind of command, and starting a command interrupts and drops the
     * previous worker in its slot. Play, pause, stop, pairing, removal and history share
     * mOperationThread; repeat and shuffle share mOperationRepeatThread; seek and volume share
     * mOperationSeekThread.
     */
    private Thread mOperationThread = null;
    private Thread mOperationRepeatThread = null;
    private Thread mOperationSeekThread = null;
    private Thread mOperationPlaylistChangeThread = null;

    /**
     * Playback poller running updatePlaybackStatusRunnable; a new one is started only when this is
     * null or no longer alive.
     */
    private Thread mUpdatePlaybackStatusThread = null;
    /**
     * Runs the playlist poller. stopUpdatePlaylistStatus cancels and nulls it because a cancelled
     * Timer cannot schedule again, and startUpdatePlaylistStatus then creates a new one.
     */
    private Timer mTimer = new Timer();
    private UpdataPlaylistTimerTask mUpdatePlaylistTimerTask = null;


    /**
     * True when no status fetch is in flight; the poller starts a fetch thread only then, and
     * otherwise extrapolates the position.
     */
    private boolean mGetPlaybackStatusFinish = true;
    /**
     * Loop conditions for the two pollers, set by the stop methods and cleared by the start
     * methods.
     */
    private boolean mStopUpdatePlaybackStatus = false;
    private boolean mStopUpdatePlaylist = false;
    /**
     * Set while a command is in progress. The playback poller then neither fetches nor stores
     * status, checkCurrentPlayingFile leaves the current entry alone, and getCurrentPosition
     * reports mLastPlayedTime.
     */
    private boolean mPauseUpdatePlaybackStatus = false;
    /**
     * Set while a playlist change is in progress, so the timer task does not replace the local
     * list with the device's older one.
     */
    private boolean mPauseUpdatePlaylistStatus = false;
    /**
     * Set while a repeat or shuffle change is pending, so getRepeatMode and getShuffleMode keep
     * the local value instead of reading the device status.
     */
    private boolean mSetRepeatShuffleModeProcessing = false;

    /**
     * Becomes true on the first playlist received by checkPlaylist, and the playback poller
     * fetches nothing before that; reset clears it.
     */
    private boolean mNowPlayingListReady = false;
    /**
     * Becomes true on the first successful status fetch, which also reports statuses 12 and 22.
     */
    private boolean mPlayerStatusReady = false;
    /**
     * The empty string means no device is chosen; setDeviceInfo compares new IDs against these to
     * choose between pairing and reconnecting.
     */
    private String mAdapterID = "";
    private String mDeviceID = "";

    /**
     * Field initializers, including updatePlaybackStatusHandler and updatePlaybackStatusRunnable
     * further down, run before this body. The workers started from setDeviceInfo can therefore
     * already post to the handler.
     */
    public BluetoothController(Context context, String adapterID, String deviceID){
        this.mContext = context;
        // the API first: setDeviceInfo starts the pairing or connection that uses it
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        setDeviceInfo(adapterID, deviceID);
    }

    /**
     * Chooses the device action from the IDs. A non-null pair equal to the stored one looks up the
     * history and reconnects. Otherwise non-null values replace the stored ones, and when both are
     * given, an empty adapter ID with a device ID starts pairing while two non-empty IDs look up
     * the history. Example with stored "" and "": ("", "X") pairs X, ("A", "X") twice reconnects
     * on the second call, and (null, "X") only stores X.
     */
    public void setDeviceInfo(String adapterID, String deviceID){
        if(adapterID != null && mAdapterID.equals(adapterID)
                && deviceID != null && mDeviceID.equals(deviceID)){
            execution_device_history_and_connection();
        }else {
            if (adapterID != null) {
                mAdapterID = adapterID;
            }
            if (deviceID != null) {
                mDeviceID = deviceID;
            }
            if (adapterID != null && deviceID != null) {
                if (adapterID.equals("") && !deviceID.equals("")) {
                    execution_device_pair_connection(adapterID, deviceID);
                } else if (!adapterID.equals("") && !deviceID.equals("")) {
                    execution_device_history_and_connection();
                }
            }
        }
    }

    public String getAdapterID(){
        return mAdapterID;
    }

    public String getDeviceID(){
        return mDeviceID;
    }

    //check that exist currently playing audio file
    private void checkCurrentPlayingFile(QCL_BluetoothDeviceInfo deviceInfo) {
        // Makes mCurrentAudioFile follow the device's source path, matched against link IDs, and
        // reports status 8 whenever the entry changes. A path that matches nothing keeps the
        // current entry, or picks the first entry when there is none. A null or empty path selects
        // the first entry, and an empty list clears the current entry.
        String currentPlayingFileLinkId = "";
        // Locks on the base class's list so that checkPlaylist on the Timer thread and the command
        // paths cannot swap its contents during the scan.
        synchronized (mAudioList){
            if(mAudioList != null && mAudioList.size() >0) {
                if (!mPauseUpdatePlaybackStatus && deviceInfo != null) {
                    currentPlayingFileLinkId = deviceInfo.getSourcePath();
                    if (currentPlayingFileLinkId != null && !currentPlayingFileLinkId.equals("")) {
                        ArrayList<QCL_AudioEntry> audioArrayList = mAudioList.getCurrentPlaylist();
                        for (QCL_AudioEntry mAudioEntry : audioArrayList) {
                            if (currentPlayingFileLinkId.equals(mAudioEntry.getLinkID())) {
                                // Compared by link ID, so an equal entry from a refreshed list
                                // does not count as a change and the older object is kept.
                                if (mCurrentAudioFile == null || !mCurrentAudioFile.getLinkID().equals(mAudioEntry.getLinkID())) {
                                    mCurrentAudioFile = mAudioEntry;
                                    updatePlayerStatus(8);
                                }
                                break;
                            }
                        }
                        if (mCurrentAudioFile == null) {
                            mCurrentAudioFile = mAudioList.get(0);
                            updatePlayerStatus(8);
                        }
                    } else {
                        if (mAudioList != null && (mCurrentAudioFile == null || !mCurrentAudioFile.getLinkID().equals(mAudioList.get(0).getLinkID()))) {
                            mCurrentAudioFile = mAudioList.get(0);
                            updatePlayerStatus(8);
                        }
                    }
                }
            }else{
                mCurrentAudioFile = null;
                DebugLog.log("checkCurrentPlayingFile() mCurrentAudioFile = null");
            }
        }
    }

    //check the music list is changed or not
    private void checkPlaylist(ArrayList<QCL_AudioEntry> newPlaylist){

        // Runs on the Timer thread. The lists differ when their sizes differ or any position holds
        // a different link ID, and positions where either ID is null are skipped. Example: old
        // [a,b,c] and new [a,c,b] differ at index 1, while old [a,null] and new [a,x] count as
        // equal.
        synchronized (this) {
            ArrayList<QCL_AudioEntry> oldPlaylist = mAudioList.getCurrentPlaylist();

            //assume music list not change
            boolean playlistChanged = false;

            //check whether the musiclist size is changed or not
            if (newPlaylist.size() != oldPlaylist.size()) {
                playlistChanged = true;
                DebugLog.log("checkPlaylist: playlist.size() = " + newPlaylist.size() + " previousPlaylist.size(): " + oldPlaylist.size());
            } else {
                for (int i = 0; i < newPlaylist.size(); i++) {

                    QCL_AudioEntry newAudio = newPlaylist.get(i);
                    QCL_AudioEntry oldAudio = oldPlaylist.get(i);

                    String newFileLinkID = newAudio.getLinkID();
                    String oldFileLinkID = oldAudio.getLinkID();
                    if (newFileLinkID == null || oldFileLinkID == null) {
                        continue;
                    }

                    DebugLog.log("checkPlaylist: newFileLinkID = " + newFileLinkID + " oldFileLinkID = " + oldFileLinkID);
                    DebugLog.log("checkPlaylist: newFileName = " + newAudio.getFileName() + " oldFileName = " + oldAudio.getFileName());

                    if (newFileLinkID.compareTo(oldFileLinkID) != 0) {
                        playlistChanged = true;
                        break;
                    }
                }
            }
            DebugLog.log("checkPlaylist: playlistChanged = " + playlistChanged + " playlist.size(): " + newPlaylist.size());

            // Only a real change replaces mAudioList and fires event 65536, so an unchanged device
            // list fetched every second causes no listener traffic.
            synchronized (mAudioList) {
                //if music list is changed then notify system update playlist
                if (playlistChanged) {
                    mAudioList.clear();
                    mAudioList.addAll(newPlaylist);
                    notifyChange(65536);
                }
                //mark the now playing list as ready the first time it is received
                if (!mNowPlayingListReady) {
                    mNowPlayingListReady = true;
                    // Reported once per reset; from then on the playback poller starts fetching
                    // device status.
                    updatePlayerStatus(11);
                }
            }
        }
    }

    private void notifyChange(int event){
        if(mPlayerStatusListener != null){
            mPlayerStatusListener.notifyChange(event);
        }
    }

    /**
     * Stores the status and notifies only when it differs from the previous one. After a play, the
     * sequence 5 then 1 sends two notifications, while a repeated 1 from the poller sends none. It
     * is called from the caller's thread, worker threads and the poller without a lock.
     */
    private void updatePlayerStatus(int status){

        boolean notifyFlag = false;

        if(mPlayerStatus != status) {
            notifyFlag = true;
        }
        mPlayerStatus = status;
        if (mPlayerStatusListener != null && notifyFlag) {
            mPlayerStatusListener.onPlayerStatusChanged(status);
        }
    }

    private void startUpdateStatus(){

        startUpdatePlaybackStatus();
        startUpdatePlaylistStatus();
    }

    private void stopUpdateStatus(){

        stopUpdatePlaybackStatus();
        stopUpdatePlaylistStatus();
    }

    /**
     * Clears the stop flag before the liveness check, so a poller that is still alive keeps
     * looping instead of exiting; only a missing or finished poller is replaced.
     */
    private void startUpdatePlaybackStatus(){

        mStopUpdatePlaybackStatus = false;

        if(mUpdatePlaybackStatusThread == null || !mUpdatePlaybackStatusThread.isAlive()){
            mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
            mUpdatePlaybackStatusThread.start();
        }
    }

    /**
     * Drops the reference after interrupting, so the next start creates a new thread even if the
     * old one has not exited yet. The old thread ends at its next sleep or loop check.
     */
    private void stopUpdatePlaybackStatus(){

        mStopUpdatePlaybackStatus = true;

        if(mUpdatePlaybackStatusThread != null){
            mUpdatePlaybackStatusThread.interrupt();
            mUpdatePlaybackStatusThread = null;
        }
    }

    //use UpdataPlaylistTimerTask every second to get playlist
    private void startUpdatePlaylistStatus(){

        mStopUpdatePlaylist = false;

        // A cancelled Timer rejects new tasks, so a fresh Timer is made after each stop.
        if(mTimer == null){
            mTimer = new Timer();
        }
        try {
            // A TimerTask can be scheduled only once, so a new task is created after each stop,
            // and repeated starts do nothing while one is scheduled. A delay of 0 fetches at once
            // and then every 1000 ms.
            if (mUpdatePlaylistTimerTask == null) {
                mUpdatePlaylistTimerTask = new UpdataPlaylistTimerTask();
                mTimer.scheduleAtFixedRate(mUpdatePlaylistTimerTask, 0, 1000);
            }
        }catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Cancels both the task and the Timer. A fetch that is already running still finishes, but the
     * stop flag keeps it from applying its result.
     */
    private void stopUpdatePlaylistStatus(){

        mStopUpdatePlaylist = true;

        if(mUpdatePlaylistTimerTask != null){
            mUpdatePlaylistTimerTask.cancel();
            mUpdatePlaylistTimerTask = null;
        }
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer's thread once a second. The device ID is copied before the request and
     * compared after it, so a playlist fetched for a device that was replaced meanwhile is
     * dropped. So is one that arrives after a pause or stop began, or one with a non-zero result
     * code.
     */
    private class UpdataPlaylistTimerTask extends TimerTask {

        @Override
        public void run() {

            if(!mStopUpdatePlaylist && mMusicStationAPI != null) {
                try {
                    String currentDeviceID = mDeviceID;
                    ArrayList<QCL_AudioEntry> playlist = new ArrayList<>();
                    int playlistResultCode = mMusicStationAPI.getBluetoothPlaylist(currentDeviceID, playlist);
                    if (playlistResultCode == 0 && !mPauseUpdatePlaylistStatus
                            && !mStopUpdatePlaylist && currentDeviceID.equals(mDeviceID)) {
                        checkPlaylist(playlist);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
    }

    /**
     * Returns a uniform index in 0..size-1 from a new Random; with an empty list, nextInt throws
     * IllegalArgumentException.
     */
    private int getRandomIndex(){
        Random random = new Random();
        int index = random.nextInt(mAudioList.size());

        for(int i = 0 ;i<mAudioList.size();i++){
            if(mCurrentAudioFile == mAudioList.get(i)){
                break;
            }
        }
        DebugLog.log("Random index: "+index);
        return index;
    }

    /**
     * Builds a new list from the current playlist with list inserted at index, leaving mAudioList
     * itself unchanged. A negative index inserts at the front, and an index past the end appends.
     * Example: current [a,b,c] with list [x,y] and index 1 gives [a,x,y,b,c], and index
     * Integer.MAX_VALUE gives [a,b,c,x,y].
     */
    private ArrayList<QCL_AudioEntry> addToPlayList(ArrayList<QCL_AudioEntry> list, int index){

        ArrayList<QCL_AudioEntry> playlist = new ArrayList<>();
        playlist.addAll(mAudioList.getCurrentPlaylist());
        int listSize = list.size();

        int playlistMaxIndex = 0;

        if(index < 0){
            playlistMaxIndex = 0;
            index = 0;
        }else{
            playlistMaxIndex = playlist.size();
        }

        int minCapacityRequired = playlistMaxIndex + listSize;
        if(minCapacityRequired > playlist.size()){
            playlist.ensureCapacity(minCapacityRequired);
        }

        if(index > playlistMaxIndex){
            index = playlistMaxIndex;
        }

        for(int i = 0 ;i< listSize ;i++){
            playlist.add(index+i, list.get(i));
        }

        return playlist;
    }

    private int operationCommand(int command, Object value){
        return operationCommand(command, value ,null);
    }

    /**
     * Dispatches a command code to its execution_ method and returns that method's code, which is
     * 0 for each of them because the work runs on a worker thread. Unknown codes, and null values
     * for codes 3, 13, 4, 5 and 6, do nothing and also return 0. Numeric values pass through
     * toString and Integer.valueOf, so a non-numeric string throws NumberFormatException on the
     * caller's thread.
     */
    private int operationCommand(int command, Object value, Object value2){
        int errorReason = 0;
        String boxid = "0";
        String tempValue = "";

        switch (command){
            case 0:     //play
                mPauseUpdatePlaybackStatus = true;
                errorReason = execution_play((QCL_AudioEntry)value);
                break;
            case 1:     //pause
                errorReason = execution_pause();
                break;
            case 2:     //stop
                errorReason = execution_stop();
                break;
            case 3:     //repeat
                if(value != null) {
                    tempValue = value.toString();
                    // Empty text falls back to boxid, "0", for repeat, shuffle and seek, and to
                    // "50" for volume.
                    if(tempValue == null || tempValue.equals("")){
                        tempValue = boxid;
                    }
                    errorReason = execution_repeat(Integer.valueOf(tempValue));
                }
                break;
            case 13:    //shuffle
                if(value != null) {
                    tempValue = value.toString();
                    if(tempValue == null || tempValue.equals("")){
                        tempValue = boxid;
                    }
                    errorReason = execution_shuffle(Integer.valueOf(tempValue));
                }
                break;
            case 4:     //seek
                if(value != null) {
                    tempValue = value.toString();
                    if(tempValue == null || tempValue.equals("")){
                        tempValue = boxid;
                    }
                    errorReason = execution_seek(Integer.valueOf(tempValue));
                }
                break;
            case 5:     //change playlist
                if(value == null){
                    break;
                }
                errorReason = execution_changePlaylist((ArrayList<QCL_AudioEntry>)value);
                break;
            case 6:     //set volume
                if(value == null){
                    break;
                }
                tempValue = value.toString();
                if(tempValue == null || tempValue.equals("")){
                    tempValue = "50";
                }
                errorReason = execution_setVolume(Integer.valueOf(tempValue));
                break;
            case 7:     //play and seek
                errorReason = execution_play_seek((QCL_AudioEntry)value, mPlayThenSeekPos);
                // The position was already passed by value to execution_play_seek, so resetting it
                // here does not affect the worker.
                mPlayThenSeekPos = -1;
                break;
            case 8:     //change playlist, play and seek
                errorReason = execution_changePlaylistAndPlay((ArrayList<QCL_AudioEntry>)value,(QCL_AudioEntry)value2,mPlayThenSeekPos);
                mPlayThenSeekPos = -1;
                break;
            default:
                break;
        }
        return errorReason;
    }

    ///////////////////////////////////operation//////////////////////////////////////////////////

    private int execution_play(QCL_AudioEntry file){

        // Starts the file from 0 or, with a null file, resumes mCurrentAudioFile from
        // mLastPlayedTime. Playback polling is paused first, and the request runs on
        // mOperationThread.
        if(mOperationThread != null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();

        if(file != null){
            mLastPlayedTime = 0;
            mCurrentAudioFile = file;
            updatePlayerStatus(4);
        }else{
            if(mCurrentAudioFile != null) {
                // A resume at or past the end restarts from 0. With a play time of "240000" and
                // mLastPlayedTime 240, 240*1000 >= 240000 gives 0. An empty play time counts as 0,
                // so a resume from any non-negative position restarts at 0.
                if ((mLastPlayedTime * 1000) >= Integer.parseInt(mCurrentAudioFile.getAudioPlayTime().equals("") ? "0" : mCurrentAudioFile.getAudioPlayTime())) {
                    mLastPlayedTime = 0;
                }
            }
            updatePlayerStatus(9);
        }

        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                int isPlaying = -1;

                if(mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", player status is playing: " + mPlaybackStatus.getPlaying());
                }

                if(mMusicStationAPI != null) {

                    // Repeat mode, volume and shuffle are read when the worker runs, so a change
                    // made before then is sent with this request.
                    int repeatMode = switchToBluetoothRepeatMode(mCurrentLoopStatus);

                    if (file != null || mCurrentAudioFile != null) {

                        DebugLog.log("execution_play mCurrentMusicRemoteFile: linkID: " + mCurrentAudioFile.getLinkID());
                        String sourcePath = mCurrentAudioFile.getLinkID();

                        isPlaying = mMusicStationAPI.setBluetoothPlay(mAdapterID, mDeviceID, sourcePath, repeatMode, mLastPlayedTime, mVolume, mCurrentShuffleStatus);
                    }
                }

                // Status 5 is always reported first, then 1 for a 0 result or 3 otherwise. The
                // result is also 3 when there is no API and no request is made.
                updatePlayerStatus(5);
                if(isPlaying == 0) {
                    updatePlayerStatus(1);
                }else{
                    updatePlayerStatus(3);
                }

                // Polling resumes one second later through the handler, which restarts the poller
                // on its looper thread.
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF, 1000);
            }
        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Works like execution_play, but a given file starts at newTime converted from milliseconds to
     * whole seconds; for example, 95500 becomes 95. With a null file, newTime is ignored and the
     * current file resumes from mLastPlayedTime without the end-of-track restart check.
     */
    private int execution_play_seek(QCL_AudioEntry file, int newTime){
        if(mOperationThread != null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();

        if(file != null ){
            mCurrentAudioFile = file;
            mLastPlayedTime = (int)(newTime/1000);
            updatePlayerStatus(4);
        }else{
            updatePlayerStatus(9);
        }

        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                int isPlaying = -1;

                if(mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", player status is playing: " + mPlaybackStatus.getPlaying());
                }

                if(mMusicStationAPI != null) {
                    int repeatMode = switchToBluetoothRepeatMode(mCurrentLoopStatus);

                    if (file != null || mCurrentAudioFile != null) {
                        DebugLog.log("execution_play file name: " + mCurrentAudioFile.getFileName());
                        String sourcePath = mCurrentAudioFile.getLinkID();
                        isPlaying = mMusicStationAPI.setBluetoothPlay(mAdapterID, mDeviceID, sourcePath, repeatMode, mLastPlayedTime, mVolume, mCurrentShuffleStatus);
                    }
                }

                updatePlayerStatus(5);
                if(isPlaying == 0) {
                    updatePlayerStatus(1);
                }else{
                    updatePlayerStatus(3);
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF, 1000);
            }
        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Pausing is a stop on the device. The worker first copies the device's last reported position
     * into mLastPlayedTime when the device says it is playing, so a later play() resumes there.
     * Polling resumes right after the stop request instead of one second later.
     */
    private int execution_pause(){

        if(mOperationThread != null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);

        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getLastPlayedTime() + ", player status is playing: " + mPlaybackStatus.getPlaying());

                    if(mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes") && mPlaybackStatus.getLastPlayedTime() != null && !mPlaybackStatus.getLastPlayedTime().equals("")){
                        mLastPlayedTime = Integer.parseInt(mPlaybackStatus.getLastPlayedTime());
                    }
                }

                if (mMusicStationAPI != null) {
                    mMusicStationAPI.setBluetoothStop(mAdapterID, mDeviceID);
                }

                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF);
            }
        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Same flow as execution_pause but without saving the position, so mLastPlayedTime keeps its
     * earlier value.
     */
    private int execution_stop(){
        if(mOperationThread != null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);

        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (mMusicStationAPI != null) {
                    mMusicStationAPI.setBluetoothStop(mAdapterID, mDeviceID);
                }

                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF);
            }
        });
        mOperationThread.start();

        return 0;
    }

    /**
     * Sends the mapped repeat mode on mOperationRepeatThread, which it shares with
     * execution_shuffle, so either one interrupts the other's pending worker. The processing flag,
     * already raised by setRepeatMode, stays up until the request returns so that the getters keep
     * the local mode.
     */
    private int execution_repeat(final int repeatStatus){

        if(mOperationRepeatThread != null){
            mOperationRepeatThread.interrupt();
            mOperationRepeatThread = null;
        }

        mOperationRepeatThread = new Thread(new Runnable(){
            @Override
            public void run() {

                mSetRepeatShuffleModeProcessing = true;
                if(mMusicStationAPI != null){
                    mMusicStationAPI.setBluetoothRepeatMode(mAdapterID, mDeviceID, switchToBluetoothRepeatMode(repeatStatus));
                }
                mSetRepeatShuffleModeProcessing = false;
            }
        });
        mOperationRepeatThread.start();

        return 0;
    }

    /**
     * Sends mCurrentShuffleStatus, which setShuffleMode stores just before this call, using the
     * same worker slot and flag handling as execution_repeat.
     */
    private int execution_shuffle(final int shuffleStatus){

        if(mOperationRepeatThread != null){
            mOperationRepeatThread.interrupt();
            mOperationRepeatThread = null;
        }

        mOperationRepeatThread = new Thread(new Runnable(){
            @Override
            public void run() {

                mSetRepeatShuffleModeProcessing = true;
                if(mMusicStationAPI != null){
                    mMusicStationAPI.setBluetoothShuffleMode(mAdapterID, mDeviceID, mCurrentShuffleStatus);
                }
                mSetRepeatShuffleModeProcessing = false;
            }
        });
        mOperationRepeatThread.start();

        return 0;
    }

    /**
     * Seeks by replaying mCurrentAudioFile from mLastPlayedTime, which seek() sets before this
     * runs. With no current file, no request is made and the status ends at 3. Runs on
     * mOperationSeekThread, which it shares with execution_setVolume.
     */
    private int execution_seek(int time){

        if(mOperationSeekThread != null){
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(9);

        mOperationSeekThread = new Thread(new Runnable() {
            @Override
            public void run() {

                int isPlaying = -1;

                if (mMusicStationAPI != null) {
                    int repeatMode = switchToBluetoothRepeatMode(mCurrentLoopStatus);

                    if (mCurrentAudioFile != null) {
                        DebugLog.log("execution_play file name: " + mCurrentAudioFile.getFileName());
                        String sourcePath = mCurrentAudioFile.getLinkID();
                        isPlaying =mMusicStationAPI.setBluetoothPlay(mAdapterID, mDeviceID, sourcePath, repeatMode, mLastPlayedTime, mVolume, mCurrentShuffleStatus);
                    }
                }

                updatePlayerStatus(5);
                if(isPlaying == 0) {
                    updatePlayerStatus(1);
                }else{
                    updatePlayerStatus(3);
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF, 1000);
            }
        });
        mOperationSeekThread.start();

        return 0;
    }

    /**
     * Replaces the local list at once, then uploads a copy to the device on
     * mOperationPlaylistChangeThread. Playlist polling stays paused meanwhile so the timer does
     * not restore the device's previous list, and it resumes through the handler when the worker
     * ends. A successful upload fires event 65536, and an empty list also sends a stop, which
     * fires event 3 when it succeeds.
     */
    private int execution_changePlaylist(final ArrayList<QCL_AudioEntry> playlist){

        if(mOperationPlaylistChangeThread != null){
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }

        DebugLog.log("execution_changePlaylist");

        updatePlaylistStatusPauseOn();

        synchronized (mAudioList){
            mAudioList.clear();
            mAudioList.addAll(playlist);
        }

        mOperationPlaylistChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (mMusicStationAPI != null) {
                    int result = -1;
                    ArrayList<QCL_AudioEntry> newPlaylist = new ArrayList<QCL_AudioEntry>();
                    newPlaylist.addAll(playlist);
                    result = mMusicStationAPI.setBluetoothPlaylist(newPlaylist, mDeviceID);
                    if(result == 0){
                        notifyChange(65536);
                    }
                    if (newPlaylist.isEmpty()) {
                        result = mMusicStationAPI.setBluetoothStop(mAdapterID, mDeviceID);
                        if(result == 0){
                            notifyChange(3);
                        }
                    }
                }
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYLIST_STATUS_CONTROL_PAUSE_OFF);
            }
        });
        mOperationPlaylistChangeThread.start();

        return 0;
    }

    /**
     * Combines execution_changePlaylist and execution_play_seek in one worker. Both pollers are
     * paused, the list and current file change locally, the playlist is uploaded, and then the
     * file plays from newTime in whole seconds. The playlist poller resumes as soon as the worker
     * ends, and the playback poller one second later. With a null file, the current file resumes
     * from mLastPlayedTime.
     */
    private int execution_changePlaylistAndPlay(final ArrayList<QCL_AudioEntry> playlist, final QCL_AudioEntry file, final int newTime){

        if(mOperationPlaylistChangeThread != null){
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlaylistStatusPauseOn();

        synchronized (mAudioList){
            mAudioList.clear();
            mAudioList.addAll(playlist);
        }

        if(file != null){
            mCurrentAudioFile = file;
            mLastPlayedTime = (int)(newTime/1000);
            updatePlayerStatus(4);
        }else{
            updatePlayerStatus(9);
        }

        mOperationPlaylistChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                //First update playlist
                if (mMusicStationAPI != null) {
                    int result = -1;
                    ArrayList<QCL_AudioEntry> newPlaylist = new ArrayList<QCL_AudioEntry>();
                    newPlaylist.addAll(playlist);
                    result = mMusicStationAPI.setBluetoothPlaylist(newPlaylist, mDeviceID);
                    if(result == 0){
                        notifyChange(65536);
                    }
                }
                //Second play selected audio file
                int isPlaying = -1;

                if (mMusicStationAPI != null) {
                    int repeatMode = switchToBluetoothRepeatMode(mCurrentLoopStatus);

                    if (file != null || mCurrentAudioFile != null) {

                        DebugLog.log("execution_changePlaylistAndPlay file name: " + mCurrentAudioFile.getFileName());
                        DebugLog.log("execution_changePlaylistAndPlay  Last Played Time: " + mLastPlayedTime);
                        String sourcePath = mCurrentAudioFile.getLinkID();
                        isPlaying = mMusicStationAPI.setBluetoothPlay(mAdapterID, mDeviceID, sourcePath, repeatMode, mLastPlayedTime, mVolume, mCurrentShuffleStatus);
                    }
                }

                updatePlayerStatus(5);
                if(isPlaying == 0) {
                    updatePlayerStatus(1);
                }else{
                    updatePlayerStatus(3);
                }

                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYLIST_STATUS_CONTROL_PAUSE_OFF);
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF, 1000);
            }
        });
        mOperationPlaylistChangeThread.start();

        return 0;
    }

    /**
     * Sends mVolume, which setVolume assigns before calling this. getCurrentVolume keeps returning
     * mVolume while this slot's worker is alive.
     */
    private int execution_setVolume(final int volume){

        if(mOperationSeekThread != null){
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }

        mOperationSeekThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (mMusicStationAPI != null) {
                    mMusicStationAPI.setBluetoothVolume(mAdapterID, mDeviceID, mVolume);
                }
            }
        });
        mOperationSeekThread.start();

        return 0;
    }

    /**
     * Pairs and connects through the API, reporting status 15 and then 16 on success or 17 on
     * failure. On success, the adapter ID, device ID and volume come from the device reply, and
     * the host handler gets message 6. The reply also fills in the empty adapter ID that
     * setDeviceInfo passes for a new device. A missing or empty volume becomes 0.
     */
    private int execution_device_pair_connection(final String adapterID, final String deviceID) {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(15);

        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int errorcode = -1;
                if (mMusicStationAPI != null) {
                    QCL_BluetoothDeviceInfo deviceinfo = new QCL_BluetoothDeviceInfo();
                    errorcode = mMusicStationAPI.bluetoothPairConnectDevice(adapterID, deviceID, deviceinfo);
                    if (errorcode == 0 && deviceinfo.getPaired().equals("Yes")) {
                        updatePlayerStatus(16);
                        mAdapterID = deviceinfo.getAdapterId();
                        mDeviceID = deviceinfo.getDeviceID();
                        mVolume = (deviceinfo.getVolume() != null && !deviceinfo.getVolume().equals("")) ? Integer.valueOf(deviceinfo.getVolume()) : 0;
                        if (mHandlerCallback != null) {
                            Message msg = Message.obtain();
                            msg.what = 6;   //device connected
                            mHandlerCallback.sendMessage(msg);
                        }
                        updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF, 1000);
                        return;
                    }
                }
                // Cleared only while the IDs still name the requested device, so a device chosen
                // in the meantime survives a failed pairing.
                if(mDeviceID.equals(deviceID) && mAdapterID.equals(adapterID)) {
                    updatePlayerStatus(17);
                    mDeviceID = "";
                    mAdapterID = "";
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Removes the pairing, reporting status 19 and then 18 on success for the current device or 20
     * on failure. Success clears the IDs and, through clearPlaylist, the local list and position,
     * and sends message 7 to the host handler. Success for a device other than the current one
     * changes nothing here.
     */
    private int execution_device_remove(final String adapterID, final String deviceID) {
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();
        updatePlayerStatus(19);

        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (mMusicStationAPI != null) {
                    int errorcode = mMusicStationAPI.bluetoothRemoveDevice(adapterID, deviceID);
                    // Only while the IDs still name the removed device, so that a newer
                    // setDeviceInfo (another speaker chosen meanwhile) is not undone.
                    if (errorcode == 0 && mDeviceID.equals(deviceID)) {
                        mAdapterID = "";
                        mDeviceID = "";
                        updatePlayerStatus(18);
                        clearPlaylist();
                        if (mHandlerCallback != null) {
                            Message msg = Message.obtain();
                            msg.what = 7;   //device removed
                            mHandlerCallback.sendMessage(msg);
                        }
                    } else if (errorcode != 0) {
                        updatePlayerStatus(20);
                    }
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Looks up the device history. For the first entry on mAdapterID with mDeviceID, it connects
     * mDeviceID when that entry is paired but not connected. No status code is reported here.
     */
    private int execution_device_history_and_connection() {
        // Polling stays paused during the lookup and resumes one second after it, whether or not a
        // connection was attempted.
        if (mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        updatePlaybackStatusPauseOn();

        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int errorcode = -1;
                if (mMusicStationAPI != null) {
                    ArrayList<QCL_BluetoothDeviceInfo> Devicehistory = new ArrayList<QCL_BluetoothDeviceInfo>();
                    errorcode = mMusicStationAPI.getBluetoothDeviceHistory(Devicehistory);
                    if (errorcode == 0 && Devicehistory.size() >0) {
                        for (QCL_BluetoothDeviceInfo deviceinfo : Devicehistory) {
                            if (deviceinfo != null && deviceinfo.getAdapterId().equals(mAdapterID)
                                    && mDeviceID.equals(deviceinfo.getDeviceID())) {
                                if (deviceinfo.getConnected().equalsIgnoreCase("No") && deviceinfo.getPaired().equalsIgnoreCase("Yes")) {
                                    errorcode = mMusicStationAPI.setBluetoothConnectDevice(mAdapterID, mDeviceID);
                                }
                                break;
                            }
                        }
                    }
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF, 1000);
            }
        });
        mOperationThread.start();

        return 0;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void updatePlaybackStatusPauseOn(){
        // The pause flag is set before the stop, so a fetch still in flight sees it and does not
        // store the status it fetched.
        mPauseUpdatePlaybackStatus = true;
        stopUpdatePlaybackStatus();
    }

    /**
     * Does what the handler's PAUSE_OFF case does, but on the calling thread.
     */
    private void updatePlaybackStatusPauseOff(){
        mPauseUpdatePlaybackStatus = false;
        startUpdatePlaybackStatus();
    }

    /**
     * Together with the flag, this keeps a playlist fetch that is already running from applying
     * its result.
     */
    private void updatePlaylistStatusPauseOn(){
        mPauseUpdatePlaylistStatus = true;
        stopUpdatePlaylistStatus();
    }

    private void updatePlaylistStatusPauseOff(){
        mPauseUpdatePlaylistStatus = false;
        startUpdatePlaylistStatus();
    }

    //player repeat mode (0 off, 1 all, 2 one) -> bluetooth repeat mode (1 off, 2 one, 3 all)
    private int switchToBluetoothRepeatMode(int status){
        // Any other value, including 0, maps to 1. Round trips: 0→1→0, 1→3→1, 2→2→2.
        int BluetoothRepeatMode = 1;
        switch(status){
            case 1:
                BluetoothRepeatMode = 3;
                break;
            case 2:
                BluetoothRepeatMode = 2;
                break;
            default:
                BluetoothRepeatMode = 1;
                break;
        }
        return BluetoothRepeatMode;
    }

    //bluetooth repeat mode (1 off, 2 one, 3 all) -> player repeat mode (0 off, 1 all, 2 one)
    private int switchToPlayerRepeatMode(int status){
        // Unknown device modes, like 0 or 4, become 0, the same as device mode 1.
        int playerRepeatMode = 0;
        switch(status){
            case 1:
                playerRepeatMode = 0;
                break;
            case 2:
                playerRepeatMode = 2;
                break;
            case 3:
                playerRepeatMode = 1;
                break;
            default:
                playerRepeatMode = 0;
                break;
        }
        return playerRepeatMode;
    }

    /**
     * Play the target audio file
     */
    @Override
    public void play(){
        // A null file makes execution_play resume mCurrentAudioFile from mLastPlayedTime,
        // restarting at 0 when that is at or past the end.
        operationCommand(0, null);
    }

    /**
     * Play the target audio file
     * @param file
     */
    @Override
    public void play(QCL_AudioEntry file){
        // Starts the file from the beginning; a null file resumes the way play() does.
        operationCommand(0, file);
    }

    /**
     * Play the target audio file
     * @param file
     * @param newTime
     */
    @Override
    public void play(QCL_AudioEntry file, int newTime){
        // newTime is in milliseconds and waits in mPlayThenSeekPos for command 7, which converts
        // it to seconds and resets it.
        mPlayThenSeekPos = newTime;
        operationCommand(7, file);
    }

    /**
     * Pause the playback
     */
    @Override
    public void pause(){
        // Carried out as a device stop with the position saved, through execution_pause.
        operationCommand(1, null);
    }

    /**
     * Stop the playback
     */
    @Override
    public void stop(){
        operationCommand(2, null);
    }

    /**
     * Play the previous file of the playlist
     */
    @Override
    public void previous(){
        // A null result from getPreviousFile is passed through, which makes execution_play resume
        // the current file instead.
        QCL_AudioEntry playFile = getPreviousFile();
        if(playFile != null) {
            DebugLog.log("Previous Audio File: " + playFile.getFileName());
        }
        operationCommand(0, playFile);
    }

    /**
     * Play the next file of the playlist
     */
    @Override
    public void next(){
        // A null result from getNextFile is passed through as in previous(), so the current file
        // resumes.
        QCL_AudioEntry playFile = getNextFile(true);
        if(playFile != null) {
            DebugLog.log("Next Audio File: " + playFile.getFileName());
        }
        operationCommand(0, playFile);
    }

    /**
     * Reset the player controller settings
     */
    @Override
    public void reset(){
        // Clears playback state and stops both pollers directly on the calling thread. Because
        // mNowPlayingListReady is cleared, a later start fetches no playback status until a
        // playlist arrives again.
        DebugLog.log("reset()");
        mCurrentLoopStatus = 0;
        mVolume = 50;
        mNowPlayingListReady = false;
        mPlayerStatusReady = false;
        mCurrentAudioFile = null;
        mAudioList.clear();
        updatePlayerStatus(0);
        stopUpdateStatus();
    }

    /**
     * Release the player controller resource
     */
    @Override
    public void release(){
        // Only stops the pollers; the device IDs, the local list and the position are kept.
        stopUpdateStatus();
    }

    /**
     * Set playback repeat mode
     * @param mode
     */
    @Override
    public void setRepeatMode(int mode) {
        // The flag goes up before the base class updates the mode, so a getRepeatMode in between
        // does not overwrite it with the device's old value. The worker lowers the flag when the
        // request returns.
        mSetRepeatShuffleModeProcessing = true;
        super.setRepeatMode(mode);
        operationCommand(3, mCurrentLoopStatus);
    }

    /**
     * Set playback shuffle mode
     * @param mode
     */
    @Override
    public void setShuffleMode(int mode) {
        // Stored locally before the request, so getShuffleMode returns this value while the flag
        // is up.
        mSetRepeatShuffleModeProcessing = true;
        mCurrentShuffleStatus = mode;
        operationCommand(13, mCurrentShuffleStatus);
    }

    /**
     * Set volume up
     */
    @Override
    public void volumeUp(){
        //Don't use
    }

    /**
     * Set volume down
     */
    @Override
    public void volumeDown(){
        //Don't use
    }

    /**
     * Set pause after play once
     * @param flag
     */
    @Override
    public void setPauseAfterPlayOnce(Boolean flag){
        //Don't use
    }

    /**
     * Set audio player status listener. Listen to player status and act accordingly.
     * @param listener
     */
    @Override
    public void setPlayerStatusListener(AudioPlayerStatusListener listener){
        this.mPlayerStatusListener = listener;
    }

    /**
     * Set audio player error listener. Listen to player error and act accordingly.
     * @param listener
     */
    @Override
    public void setErrorListener(AudioErrorListener listener) {
        this.mPlayerErrorListener = listener;
    }

    /**
     * Set the volume
     * @param volume range: 0~100
     */
    @Override
    public void setVolume(int volume){

        // Out-of-range values become 0 instead of being clamped: 150 and -5 both give 0, while 100
        // stays 100.
        if(volume > 100 || volume < 0){
            volume = 0;
        }
        mVolume = volume;

        operationCommand(6, Integer.valueOf(String.valueOf(mVolume)));
    }

    /**
     * Set handler callback.
     * @param mainHandler
     */
    @Override
    public void setHandlerCallback(Handler mainHandler){
        this.mHandlerCallback = mainHandler;
    }

    /**
     * Delete the playlist audio entries
     */
    @Override
    public void clearPlaylist() {
        // Clears the list and position under the lock on this, then sends the empty list through
        // command 5, whose worker also sends a stop because the list is empty.
        synchronized (this){

            DebugLog.log("[DmcController] clearPlaylist() mCurrentAudioFile = null");
            mAudioList.clear();
            mCurrentAudioFile = null;
            mLastPlayedTime = 0;

            operationCommand(5, mAudioList.getCurrentPlaylist());
        }
    }

    /**
     * Seek user-input media position.
     * @param time
     * @return
     */
    @Override
    public int seek(int time){
        // Converts milliseconds to whole seconds, so 90500 gives 90, and zero or negative input
        // becomes 0. The position goes into mLastPlayedTime and the cached status before the
        // request, so getCurrentPosition reports the target while polling is paused. Always
        // returns 0.
        int jumpTime = 0;

        if(time > 0) {
            jumpTime = (int) (time/1000);
        }

        updatePlaybackStatusPauseOn();
        mLastPlayedTime = jumpTime;
        if(mPlaybackStatus != null) {
            mPlaybackStatus.setLastPlayedTime(Integer.toString(mLastPlayedTime));
        }
        operationCommand(4, mLastPlayedTime);

        return 0;
    }

    /**
     * Get current player controller status.
     * @return
     */
    @Override
    public int getPlayerStatus() {
        return mPlayerStatus;
    }

    /**
     * Get repeat mode
     * @return
     */
    @Override
    public int getRepeatMode(){
        // Refreshes mCurrentLoopStatus from the last device status unless a repeat or shuffle
        // change is pending; a non-numeric mode throws NumberFormatException here.
        if(!mSetRepeatShuffleModeProcessing) {
            if (mPlaybackStatus != null && mPlaybackStatus.getRepeatMode() != null && !mPlaybackStatus.getRepeatMode().equals("")) {
                mCurrentLoopStatus = switchToPlayerRepeatMode(Integer.parseInt(mPlaybackStatus.getRepeatMode()));
            }
        }

        return super.getRepeatMode();
    }

    /**
     * Get shuffle mode
     * @return
     */
    @Override
    public int getShuffleMode() {
        // The device value is taken as it is, without the mapping that repeat modes need.
        if(!mSetRepeatShuffleModeProcessing) {
            if (mPlaybackStatus != null && mPlaybackStatus.getShuffleMode() != null && !mPlaybackStatus.getShuffleMode().equals("")) {
                mCurrentShuffleStatus = Integer.parseInt(mPlaybackStatus.getShuffleMode());
            }
        }
        return super.getShuffleMode();
    }

    /**
     * Check if the player controller support seek function.
     * @return
     */
    @Override
    public boolean canSeek() {
        return true;
    }

    /**
     * Get media duration.
     * @return
     */
    @Override
    public int getDuration() {
        // Returns the current entry's play time, or the first entry's when none is current, parsed
        // with empty text as 0; an empty list gives 0. The value is in milliseconds, the same unit
        // as getCurrentPosition, as the *1000 and /1000 conversions against it elsewhere show.
        int playingEntry = 0;
        if(mAudioList.size()>0){
            if(mCurrentAudioFile != null){
                String playingTime = mCurrentAudioFile.getAudioPlayTime();
                playingEntry = Integer.parseInt(playingTime.equals("") ? "0" : playingTime);
            }else{
                String playingTime = mAudioList.get(0).getAudioPlayTime();
                playingEntry = Integer.parseInt(playingTime.equals("") ? "0" : playingTime);
            }
        }
        return playingEntry;
    }

    /**
     * Get the current position of the playback
     * @return
     */
    @Override
    public int getCurrentPosition() {

        // While polling is paused, the local position is used, so a pending play or seek shows its
        // target. Otherwise a playing device's reported seconds are used and cached, and a device
        // that is not playing gives the cached value. The result is in milliseconds: "42" gives
        // 42000. A parse failure is logged and returns 0.
        int currentPlayingTime = 0;

        if(mPauseUpdatePlaybackStatus){
            currentPlayingTime = mLastPlayedTime;
        }else {
            try {
                if (mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes")) {

                    DebugLog.log("getCurrentPosition() current time = " + mPlaybackStatus.getLastPlayedTime());

                    String currentTime = mPlaybackStatus.getLastPlayedTime().equals("") ? "0" : mPlaybackStatus.getLastPlayedTime();
                    currentPlayingTime = Integer.parseInt(currentTime);
                    mLastPlayedTime = currentPlayingTime;
                } else {
                    currentPlayingTime = mLastPlayedTime;
                }
                DebugLog.log("getCurrentPosition() currentPosition = " + currentPlayingTime);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return currentPlayingTime*1000;
    }

    /**
     * Get media max volume. The highest volume response you can get from getCurrentVolume().
     * @return
     */
    @Override
    public int getMaxVolume() {
        return 100;
    }

    /**
     * Get current volume set after calling setVolume().
     * @return
     */
    @Override
    public int getCurrentVolume(){
        // While the shared seek/volume worker is alive, the local mVolume is returned, so a
        // pending volume change is not undone by the device's older value. Otherwise the device's
        // volume is copied into mVolume. With no status yet, mVolume is returned, and a status
        // without a volume gives 0.
        int currentVolume = 0;

        // Parsed as (a && b) || c: true when the worker is null or no longer alive.
        if(mOperationSeekThread != null && !mOperationSeekThread.isAlive() || mOperationSeekThread == null) {
            if (mPlaybackStatus != null) {
                if (mPlaybackStatus.getVolume() != null && !mPlaybackStatus.getVolume().equals("")) {
                    mVolume = Integer.parseInt(mPlaybackStatus.getVolume());
                    currentVolume = mVolume;
                }

            } else {
                currentVolume = mVolume;
            }
        }else{
            currentVolume = mVolume;
        }
        return currentVolume;
    }

    /**
     * Get current playing file.
     * @return
     */
    @Override
    public QCL_AudioEntry getCurrentPlaybackFile() {
        QCL_AudioEntry playEntry = null;

        playEntry = mCurrentAudioFile;
        // Falls back to the first entry without storing it as current.
        if(mCurrentAudioFile == null && mAudioList.size() > 0){
            playEntry = mAudioList.get(0);
        }

        return playEntry;
    }

    /**
     * Get current playlist.
     * @return
     */
    @Override
    public ArrayList<QCL_AudioEntry> getPlaylist() {
        // Creates an empty AudioPlayList when there is none, so callers always get a list.
        if(mAudioList == null){
            mAudioList = new AudioPlayList();
        }
        return mAudioList.getCurrentPlaylist();
    }

    /**
     * Change the audio player's playlist's QCL_AudioEntry data.
     * @param index
     * @param newEntry
     */
    @Override
    public void changeAudioListData(int index, QCL_AudioEntry newEntry){
        if(mAudioList != null) {
            mAudioList.set(index, newEntry);
        }
    }

    /**
     * Add the music files to player list.
     * @param list
     * @param pos
     */
    @Override
    public void addPlaylistItems(ArrayList<QCL_AudioEntry> list, int pos){

        // Builds the new list with addToPlayList and uploads it through command 5. Position 1
        // inserts after the current entry, 0 inserts at the front, and any other value appends at
        // the end. The current entry is found by identity, not by link ID.
        synchronized (this) {
            ArrayList<QCL_AudioEntry> newPlaylist = null;

            if (pos == 1) {         //play next
                if (mAudioList != null) {

                    int addIndex = -1;

                    if(mCurrentAudioFile != null){
                        for(int i = 0 ;i< mAudioList.size();i++){
                            if(mCurrentAudioFile == mAudioList.get(i)){
                                addIndex = i;
                                break;
                            }
                        }
                    }

                    // This is the index after the current entry; with no current entry, or one not
                    // in the list, -1 becomes 0 and the items go to the front. Example: in [a,b,c]
                    // with b current, the index is 2, so the items land before c; with c current,
                    // the index equals the size and they are appended.
                    addIndex++;

                    if(addIndex < mAudioList.size()) {
                        newPlaylist = addToPlayList(list, addIndex);
                    } else {
                        // addToPlayList clamps Integer.MAX_VALUE to the end, and 0 covers the
                        // empty list.
                        int addToArrayIndex = mAudioList.size() == 0? 0: Integer.MAX_VALUE;
                        newPlaylist = addToPlayList(list, addToArrayIndex);
                    }
                }
            } else if (pos == 0) {  //play first

                newPlaylist = addToPlayList(list, 0);
            } else {

                newPlaylist = addToPlayList(list, Integer.MAX_VALUE);
            }

            // newPlaylist stays null only when mAudioList is null with position 1, and command 5
            // then does nothing.
            operationCommand(5, newPlaylist);
        }
    }

    /**
     * Delete the music files from player list.
     * @param list
     */
    @Override
    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> list){

        // Removes each listed entry, by identity, from a copy of the playlist, taking its last
        // matching position, and then uploads the copy. If the current entry is removed, playback
        // moves to the entry that took its place. It wraps to the first entry when the removed one
        // was last, and stops when nothing remains. A null or empty list changes nothing.
        synchronized (this) {
            ArrayList<QCL_AudioEntry> newPlaylist = new ArrayList<QCL_AudioEntry>();

            newPlaylist.addAll(mAudioList.getCurrentPlaylist());

            if (list != null && list.size() > 0) {
                QCL_AudioEntry deleteFile = null;
                int currentPlayIndex = -1;
                for (QCL_AudioEntry audioEntry : list) {
                    for (int i = newPlaylist.size() - 1; i >= 0; i--) {
                        if (audioEntry == newPlaylist.get(i)) {
                            newPlaylist.remove(i);
                            // currentPlayIndex now names the entry that followed the current one,
                            // and later removals before it shift it down. Example: [a,b,c,d] with
                            // b current, deleting b then a: removing b at 1 sets the index to 1,
                            // leaving [a,c,d]; removing a at 0 lowers it to 0, leaving [c,d], so c
                            // plays.
                            if (audioEntry == mCurrentAudioFile) {
                                currentPlayIndex = i;
                            } else if (i < currentPlayIndex) {
                                currentPlayIndex--;
                            }
                            break;
                        }
                    }
                }
                if (currentPlayIndex >= 0) {
                    deleteFile = null;

                    if (currentPlayIndex < newPlaylist.size()) {
                        deleteFile = newPlaylist.get(currentPlayIndex);
                    } else if (currentPlayIndex >= newPlaylist.size() && newPlaylist.size() > 0) {
                        deleteFile = newPlaylist.get(0);
                    }
                    if (deleteFile != null) {
                        // Play or stop starts before the playlist upload below, and each runs on
                        // its own worker.
                        execution_play(deleteFile);
                    } else {
                        execution_stop();
                    }
                }
                operationCommand(5, newPlaylist);
            }
        }
    }

    /**
     * Check if the controller is playing.
     * @return
     */
    @Override
    public boolean isPlaying(){
        // Reads only the cached device status, which the playback poller sets to "No" when it ends
        // while paused.
        if(mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Check if the now playing list is ready.
     * @return
     */
    @Override
    public boolean isNowPlayinglistReady(){
        return mNowPlayingListReady;
    }

    /**
     * Get player controller's status ready status.
     * True -> Ready
     * False -> Noting.
     * @return
     */
    @Override
    public boolean isPlayerStatusReady(){
        return mPlayerStatusReady;
    }

    /**
     * Start updating the player controller status.
     */
    @Override
    public void initStatus(){
        // Starting goes through the handler so the pollers start on its looper thread; status 21
        // is reported right away, before they run.
        updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACK_STATUS_CONTROL_START_UPDATE);
        updatePlayerStatus(21);
    }

    /**
     * Stop updating the player controller status and set controller settings to default.
     */
    @Override
    public void deinitStatus(){
        // reset stops the pollers at once; the queued stop message repeats that later on the
        // handler's thread.
        updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACK_STATUS_CONTROL_STOP_UPDATE);
        reset();
    }

    /**
     * Initial controller data.
     */
    @Override
    public void initController() {
        // Fetches the API again, replacing the one taken in the constructor.
        mMusicStationAPI = CommonResource.getMusicStationAPI();
    }

    /**
     * connect device
     * @param AdapterID
     * @param DeviceID
     */
    @Override
    public void connectDevice(String AdapterID, String DeviceID){
        execution_device_pair_connection(AdapterID, DeviceID);
    }


    /**
     * disconnect device
     * @param AdapterID
     * @param DeviceID
     */
    @Override
    public void disconnectDevice(String AdapterID, String DeviceID){
        execution_device_remove(AdapterID, DeviceID);
    }

    /**
     * changePlaylistAndPlay
     * @param playList
     * @param file
     * @param playThenSeekPos
     */
    @Override
    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> playList, QCL_AudioEntry file, int playThenSeekPos) {
        // The lock on this keeps the seek position from being set and consumed while
        // addPlaylistItems, deletePlaylistItems or clearPlaylist hold it; command 8 passes it in
        // milliseconds and resets it to -1.
        synchronized (this){
            mPlayThenSeekPos = playThenSeekPos;
            operationCommand(8, playList , file);
        }
    }

    /**
     * Loops once a second until it is stopped or interrupted. On each tick with an API, no pause
     * and a first playlist received, it starts one fetch thread if the previous fetch has
     * finished. Otherwise it advances the cached position by one second so the shown time keeps
     * moving. While paused, it marks the cached status as not playing, unless the status is 9, and
     * abandons the fetch.
     */
    private Runnable updatePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {

            Thread getDeviceStatusThread = null;
            // Reset at start, so a fetch left unfinished by an earlier poller does not block this
            // one.
            mGetPlaybackStatusFinish = true;

            while(!mStopUpdatePlaybackStatus){

                if(mMusicStationAPI != null) {
                    if (!mPauseUpdatePlaybackStatus) {

                        if(mNowPlayingListReady) {
                            if (mGetPlaybackStatusFinish) {
                                mGetPlaybackStatusFinish = false;

                                getDeviceStatusThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            QCL_BluetoothDeviceInfo deviceinfo = new QCL_BluetoothDeviceInfo();
                                            // The IDs are read at request time, so a device change
                                            // is picked up by the next fetch.
                                            int resultcode = mMusicStationAPI.getBluetoothDeviceStatus(mAdapterID, mDeviceID, deviceinfo);

                                            if(resultcode == 0){
                                                // A pause that began during the request discards the
                                                // result, and the older cached status stays.
                                                if(!mPauseUpdatePlaybackStatus) {
                                                    mPlaybackStatus = deviceinfo;
                                                }

                                                // While polling is paused, checkCurrentPlayingFile
                                                // leaves the current entry alone unless the list is
                                                // empty.
                                                checkCurrentPlayingFile(mPlaybackStatus);

                                                if(!mPlayerStatusReady){
                                                    mPlayerStatusReady = true;
                                                    updatePlayerStatus(12);
                                                    updatePlayerStatus(22);
                                                }

                                                // Status 1 while the device plays; otherwise 2 with
                                                // a non-empty list, and 0 without one.
                                                if(mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes")){
                                                    updatePlayerStatus(1);
                                                }else{
                                                    int status = 0;
                                                    if(mAudioList != null && mAudioList.size() > 0){
                                                        status = 2;
                                                    }
                                                    updatePlayerStatus(status);
                                                }
                                                if(mPlaybackStatus != null) {
                                                    DebugLog.log("PlaybackStatus: current time: " + mPlaybackStatus.getLastPlayedTime() + ", playing: " + mPlaybackStatus.getPlaying());
                                                }
                                            }else{
                                                DebugLog.log("PlaybackStatus: error");
                                                if(mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes")) {
                                                    // A failed fetch uses the same one-second
                                                    // extrapolation as the busy-fetch branch below.
                                                    int tempCurrentTime = Integer.parseInt((mPlaybackStatus.getLastPlayedTime() != null && !mPlaybackStatus.getLastPlayedTime().equals(""))? mPlaybackStatus.getLastPlayedTime():"0") + 1;
                                                    int tempContentDuration = 0;
                                                    if(mCurrentAudioFile != null && mCurrentAudioFile.getAudioPlayTime() != null && !mCurrentAudioFile.getAudioPlayTime().equals("")) {
                                                        tempContentDuration = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime())/1000;
                                                    }
                                                    if(tempCurrentTime>tempContentDuration){
                                                        tempCurrentTime = tempContentDuration;
                                                    }
                                                    mPlaybackStatus.setLastPlayedTime(Integer.toString(tempCurrentTime));
                                                }
                                            }
                                        }catch (Exception e){
                                            DebugLog.log(e);
                                        }
                                        // Set after every outcome, exceptions included, so the
                                        // next tick can fetch again.
                                        mGetPlaybackStatusFinish = true;
                                    }
                                });
                                getDeviceStatusThread.start();
                            } else {

                                // Extrapolates one second, capped at the play time in seconds.
                                // Example: a last value of "59" with a play time of "60000" gives
                                // 60, and the next tick stays at 60. With no known play time, the
                                // cap is 0.
                                DebugLog.log("get player status not finish");
                                if(mPlaybackStatus != null && mPlaybackStatus.getPlaying().equalsIgnoreCase("Yes")) {
                                    int tempCurrentTime = Integer.parseInt((mPlaybackStatus.getLastPlayedTime() != null && !mPlaybackStatus.getLastPlayedTime().equals(""))? mPlaybackStatus.getLastPlayedTime():"0") + 1;
                                    int tempContentDuration = 0;
                                    if(mCurrentAudioFile != null && mCurrentAudioFile.getAudioPlayTime() != null && !mCurrentAudioFile.getAudioPlayTime().equals("")) {
                                        tempContentDuration = Integer.parseInt(mCurrentAudioFile.getAudioPlayTime()) / 1000;
                                    }
                                    if (tempCurrentTime > tempContentDuration) {
                                        tempCurrentTime = tempContentDuration;
                                    }
                                    DebugLog.log("get player status not finish setLastPlayedTime time = " + tempCurrentTime);
                                    mPlaybackStatus.setLastPlayedTime(Integer.toString(tempCurrentTime));
                                }

                            }
                        }else{
                            DebugLog.log("updatePlaybackStatusRunnable but get now playing list not finish ");
                        }
                    } else {
                        DebugLog.log("Pause UpdatePlaybackStatus");
                        // Status 9 is the one execution_pause, execution_stop, execution_seek and
                        // a resuming play set before their request; it keeps the cached playing
                        // flag here.
                        if(mPlaybackStatus != null && mPlayerStatus != 9) {
                            mPlaybackStatus.setPlaying("No");
                        }
                        if (getDeviceStatusThread != null) {
                            getDeviceStatusThread.interrupt();
                        }
                        // Cleared so that a fetch cut off by the pause does not block the first
                        // fetch after it.
                        mGetPlaybackStatusFinish = true;
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                    // An interrupt during the sleep ends this loop without touching the shared
                    // stop flag, which a newer poller may rely on.
                    break;
                }
            }
            // On exit, the last fetch thread is interrupted, and if the exit came during a pause,
            // the cached status shows not playing.
            if(getDeviceStatusThread != null){
                getDeviceStatusThread.interrupt();
            }
            if(mPauseUpdatePlaybackStatus && mPlaybackStatus != null) {
                mPlaybackStatus.setPlaying("No");
            }
        }
    };

    /**
     * Message codes for updatePlaybackStatusHandler. Commands in this class pause the pollers
     * through direct calls and post only START_UPDATE, STOP_UPDATE and the two PAUSE_OFF codes.
     */
    private final static int UPDATE_PLAYBACK_STATUS_CONTROL_START_UPDATE = 0;
    private final static int UPDATE_PLAYBACK_STATUS_CONTROL_STOP_UPDATE = 1;
    private final static int UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_ON = 2;
    private final static int UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF = 3;
    private final static int UPDATE_PLAYLIST_STATUS_CONTROL_PAUSE_ON = 4;
    private final static int UPDATE_PLAYLIST_STATUS_CONTROL_PAUSE_OFF = 5;

    /**
     * Created by a field initializer with the looper of the constructing thread, which therefore
     * needs a Looper. It acts only when that looper is the main one, so workers restart the
     * pollers by posting here instead of starting threads themselves. Messages arriving on any
     * other looper are consumed and ignored.
     */
    private Handler updatePlaybackStatusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case UPDATE_PLAYBACK_STATUS_CONTROL_START_UPDATE:
                        startUpdateStatus();
                        break;
                    case UPDATE_PLAYBACK_STATUS_CONTROL_STOP_UPDATE:
                        stopUpdateStatus();
                        break;
                    case UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_ON:
                        mPauseUpdatePlaybackStatus = true;
                        stopUpdatePlaybackStatus();
                        break;
                    case UPDATE_PLAYBACK_STATUS_CONTROL_PAUSE_OFF:
                        mPauseUpdatePlaybackStatus = false;
                        startUpdatePlaybackStatus();
                        break;
                    case UPDATE_PLAYLIST_STATUS_CONTROL_PAUSE_ON:
                        mPauseUpdatePlaylistStatus = true;
                        stopUpdatePlaylistStatus();
                        break;
                    case UPDATE_PLAYLIST_STATUS_CONTROL_PAUSE_OFF:
                        mPauseUpdatePlaylistStatus = false;
                        startUpdatePlaylistStatus();
                        break;
                }
            }
            return true;
        }
    });
}
