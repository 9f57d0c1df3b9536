package com.zendavel.playerlibrary;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * One audio player engine as the app drives it: the life cycle of android.media.MediaPlayer
 * (idle, data source set, prepareAsync, prepared, started/paused, stopped, reset, released), with
 * callbacks that hand back this player. Positions and durations are milliseconds.
 */
public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    /**
     * Returns true when the error was handled; false lets the player report completion as well.
     */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /**
     * percent is how much of the stream is buffered, 0 to 100.
     */
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    /**
     * A local path, a "file://" URI or an http(s) URL.
     */
    void setDataSource(String path) throws IOException;

    /**
     * An open file; the caller keeps it open until the player is reset.
     */
    void setDataSource(FileDescriptor fd) throws IOException;

    /**
     * One of the AudioManager.STREAM_ values.
     */
    void setAudioStreamType(int streamType);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    /**
     * Back to idle: a new data source may be set.
     */
    void reset();

    /**
     * Frees the engine; the player cannot be used afterwards.
     */
    void release();

    boolean isPlaying();

    void seekTo(int msec);

    int getDuration();

    int getCurrentPosition();

    void setLooping(boolean looping);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
}
