// Stand-in for the VLC player engine (a native libVLC build that is not part of this project).
package com.zendavel.playerlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;

/**
 * The app hands this engine the formats the platform cannot decode. There is no VLC library
 * here, so it takes the data source and, when asked to prepare, reports through the error
 * listener (on the main thread) that it cannot play it: what 1 (unknown error), extra -1010
 * (unsupported), the same codes android.media.MediaPlayer uses. It never plays, so it is never
 * playing and has no position or duration.
 */
public class VlcMediaPlayer implements IMediaPlayer {

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mDataSource = null;
    private boolean mReleased = false;
    private OnErrorListener mOnErrorListener = null;

    public VlcMediaPlayer(Context context) {
    }

    @Override
    public void setDataSource(String path) {
        mDataSource = path;
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        mDataSource = String.valueOf(fd);
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void prepareAsync() {
        if (mReleased || mDataSource == null) {
            throw new IllegalStateException("no data source");
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased && mOnErrorListener != null) {
                    mOnErrorListener.onError(VlcMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
                }
            }
        });
    }

    @Override
    public void start() {
        // nothing was prepared, so there is nothing to start
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
        mDataSource = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        reset();
        mReleased = true;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void seekTo(int msec) {
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void setLooping(boolean looping) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // never prepared
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        // never completes
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }
}
