package com.qnapcomm.common.library.datastruct.multizone;

/**
 * Playback state of an audio output of the NAS itself (remote playback), and the command sent to
 * it: action ("PLAY", "PAUSE", "STOP"...), source and file path, next song, volume, repeat mode and
 * times in seconds. The error code is "" after a status was read without error; it starts as "-1",
 * so a status that was never filled reads as an error.
 */
public class QCL_MusicRemotePlaybackStatus {

    private String mAction = "";
    private String mSourcePath = "";
    private String mFilePath = "";
    private String mNextMusic = "";
    private String mErrorCode = "-1";
    private boolean mPlaying = false;
    private boolean mSoundEnabled = true;
    private int mVolume = 50;
    private int mRepeatMode = 1;
    private int mLastPlayedTime = 0;
    private int mLastPausedTime = 0;
    private int mTotalTime = 0;

    public QCL_MusicRemotePlaybackStatus() {
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    public void setSourcePath(String sourcePath) {
        mSourcePath = sourcePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getNextMusic() {
        return mNextMusic;
    }

    public void setNextMusic(String nextMusic) {
        mNextMusic = nextMusic;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * Null is stored as "", meaning no error.
     */
    public void setErrorCode(String errorCode) {
        mErrorCode = (errorCode != null) ? errorCode : "";
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
    }

    /**
     * False when the NAS reports its sound output switched off.
     */
    public boolean isSoundEnabled() {
        return mSoundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        mSoundEnabled = soundEnabled;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        mRepeatMode = repeatMode;
    }

    public int getLastPlayedTime() {
        return mLastPlayedTime;
    }

    public void setLastPlayedTime(int lastPlayedTime) {
        mLastPlayedTime = lastPlayedTime;
    }

    public int getLastPausedTime() {
        return mLastPausedTime;
    }

    public void setLastPausedTime(int lastPausedTime) {
        mLastPausedTime = lastPausedTime;
    }

    public int getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(int totalTime) {
        mTotalTime = totalTime;
    }
}
