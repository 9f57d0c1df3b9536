// Stand-in for the event listener of the project's Google Cast sender library (com.zendavel.chromecast), built on Play services Cast, which needs Play services to run.
package com.zendavel.chromecast;

import com.google.android.gms.cast.CastDevice;

/**
 * The events of a cast session and its remote player. Every method does nothing here; a
 * listener overrides the ones it wants. Player states are those of ChromeCastManager
 * (1 idle, 2 playing, 3 paused, 4 buffering, 5 finished); times are milliseconds.
 */
public class MediaCastListenerImpl {

    /** The receiver is up and waits for media: playback may move to it. */
    public void onRemoteMediaInvoke() {
    }

    /** A device was connected; the stand-in has no Play services device object and gives null. */
    public void onDeviceConnected(CastDevice device) {
    }

    public void onDeviceDisconnected() {
    }

    /**
     * A request failed. operation: 0 loading media, 1 a player command (play, pause, seek, stop,
     * volume), 6 no device connected.
     */
    public void onFailed(String message, int statusCode, int operation) {
    }

    /** Sent every second while the refresh timer runs. */
    public void updateSeekbar(int currentTime, int duration) {
    }

    public void updateMediaStatus(int playerState) {
    }

    /** Volume 0 to 100. */
    public void onVolumeChanged(double volume) {
    }

    /** status 2: media loaded; 1: media cleared. */
    public void onRemoteMediaPlayerMetadataUpdated(int status) {
    }

    public void onRemoteMediaPlayerStatusUpdated(int playerState) {
    }
}
