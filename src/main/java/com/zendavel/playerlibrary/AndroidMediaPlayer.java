/*
 * Holds one platform player for the wrapper's whole life and forwards to it. A caller sets a
 * source, calls prepareAsync, waits for the prepared callback, and only then starts, pauses or
 * seeks. reset() returns the same player to idle for the next track, and release() ends it for
 * good. Only the transport calls and the getters catch IllegalStateException. setDataSource,
 * setAudioStreamType, prepareAsync, reset and release let the platform's exceptions reach the
 * caller.
 */
package com.zendavel.playerlibrary;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The player on the platform's own decoders: each call goes to an android.media.MediaPlayer, and
 * its callbacks are handed on with this wrapper as the player. A call made in a state the
 * platform player refuses (it throws IllegalStateException) is dropped, and the getters then
 * answer 0 or false, so a track being torn down on one thread never crashes another.
 */
public class AndroidMediaPlayer implements IMediaPlayer {

    /**
     * Created with the wrapper and never replaced, so after release() this object cannot play
     * again and a new one must be made.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();

    @Override
    public void setDataSource(String path) throws IOException {
        if (path != null && path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        mPlayer.setDataSource(path);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        mPlayer.setDataSource(fd);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void prepareAsync() {
        // Returns at once; playback may begin only after the prepared callback, and errors in
        // preparing come through the error listener.
        mPlayer.prepareAsync();
    }

    @Override
    public void start() {
        try {
            mPlayer.start();
        } catch (IllegalStateException e) {
            // not prepared or released
        }
    }

    @Override
    public void pause() {
        try {
            mPlayer.pause();
        } catch (IllegalStateException e) {
            // not started
        }
    }

    @Override
    public void stop() {
        try {
            mPlayer.stop();
        } catch (IllegalStateException e) {
            // never prepared
        }
    }

    @Override
    public void reset() {
        mPlayer.reset();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        try {
            // A released or errored player answers false here instead of throwing.
            return mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void seekTo(int msec) {
        try {
            mPlayer.seekTo(msec);
        } catch (IllegalStateException e) {
            // not prepared yet
        }
    }

    @Override
    public int getDuration() {
        try {
            // 0 also stands for "not yet known" when the player is not prepared.
            return mPlayer.getDuration();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        try {
            return mPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        try {
            mPlayer.setLooping(looping);
        } catch (IllegalStateException e) {
            // released
        }
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // A null listener clears the platform callback. Otherwise the wrapper, not the inner
        // MediaPlayer, is passed on, so QMediaPlayerFactory.getPlayerType can tell which engine
        // reported.
        mPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(AndroidMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(AndroidMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mPlayer.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener's answer goes back to the platform: false makes it call the
                // completion listener after the error.
                return listener.onError(AndroidMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The boolean is returned to the platform unchanged.
                return listener.onInfo(AndroidMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(AndroidMediaPlayer.this, percent);
            }
        });
    }
}
