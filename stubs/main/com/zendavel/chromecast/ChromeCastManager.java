// Stand-in for the project's Google Cast sender library (com.zendavel.chromecast), built on Play services Cast (CastContext), which needs Play services and a Cast device on the network.
package com.zendavel.chromecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A Cast sender with one simulated Cast device. The cast button (the menu item given to
 * addMediaRouterButton) connects to that device and, pressed again, disconnects. The device's
 * player keeps the state a receiver would report: the media loaded (setPlayMediaContent, then
 * loadMedia), the player state, the position, which runs on while playing, and the volume. Events
 * go to the cast listener on the main thread.
 * <p>
 * Player states: 1 idle, 2 playing, 3 paused, 4 buffering, 5 finished. Times are milliseconds,
 * volume is 0 to 100. The device plays the audio types a Cast receiver plays (audio/mpeg,
 * audio/mp4, audio/aac, audio/wav, audio/webm); another type fails to load.
 */
public class ChromeCastManager {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_FINISHED = 5;

    private static final String DEVICE_NAME = "Cast device (stand-in)";
    private static final String[] PLAYABLE_TYPES = {"audio/mpeg", "audio/mp3", "audio/mp4", "audio/aac", "audio/wav", "audio/x-wav", "audio/webm"};
    private static final long REFRESH_INTERVAL_MS = 1000;

    private static ChromeCastManager sInstance = null;

    private final String mApplicationId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext = null;
    private MediaCastListenerImpl mListener = null;
    private MenuItem mRouteButton = null;

    private boolean mConnected = false;
    private boolean mUiVisible = true;
    private boolean mReportFailures = true;

    private CastMediaItem mMedia = null;
    private int mContentType = 0;
    private long mDuration = 0;
    private long mPosition = 0;
    private int mPlayerState = PLAYER_STATE_IDLE;
    private double mVolume = 50;
    private int mMediaGeneration = 0;
    private boolean mRefreshing = false;

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTick();
        }
    };

    private ChromeCastManager(Context context, String applicationId) {
        mContext = context;
        mApplicationId = applicationId;
    }

    public static synchronized ChromeCastManager initialize(Context context, String applicationId) {
        if (sInstance == null) {
            sInstance = new ChromeCastManager(context, applicationId);
        }
        return sInstance;
    }

    public static synchronized void deInitialize() {
        if (sInstance != null) {
            sInstance.disconnect();
            sInstance = null;
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void clearContext() {
        mContext = null;
    }

    /**
     * false: failed requests are no longer reported to the listener.
     */
    public void updateFailControl(boolean reportFailures) {
        mReportFailures = reportFailures;
    }

    /**
     * The cast button shows only while the cast UI is visible.
     */
    public void onUiVisibilityChanged(boolean visible) {
        mUiVisible = visible;
        if (mRouteButton != null) {
            mRouteButton.setVisible(visible);
        }
    }

    /**
     * Makes the menu item with this id the cast button and returns it (null when the menu has no
     * such item).
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuItemId) {
        MenuItem item = menu.findItem(menuItemId);
        mRouteButton = item;
        if (item != null) {
            item.setVisible(mUiVisible);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (mConnected) {
                        disconnect();
                    } else {
                        connect();
                    }
                    return true;
                }
            });
        }
        return item;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getConnectDeviceName() {
        return mConnected ? DEVICE_NAME : "";
    }

    public void disconnect() {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        cancelRefreshTimer();
        clearMediaState();
        if (mListener != null) {
            mListener.onDeviceDisconnected();
        }
    }

    public void setCastListener(MediaCastListenerImpl listener) {
        mListener = listener;
    }

    /**
     * contentType 0: a URL the device fetches; 1: a file of the phone.
     */
    public void setPlayMediaContent(CastMediaItem item, int contentType) {
        mMedia = item;
        mContentType = contentType;
    }

    public void setMediaDuration(long duration) {
        mDuration = Math.max(0, duration);
    }

    /**
     * Loads the media set with setPlayMediaContent at position, playing when autoplay, else
     * paused there.
     */
    public void loadMedia(boolean autoplay, int position) {
        if (!mConnected) {
            fail("No Cast device is connected", 6);
            return;
        }
        if (mMedia == null || mMedia.getFileUrl() == null || mMedia.getFileUrl().isEmpty()) {
            fail("Nothing to load", 0);
            return;
        }
        if (mContentType == 1 && !mMedia.getFileUrl().startsWith("http")) {
            // content type 1 is a file of the phone: the device can only load what it can fetch
            fail("The Cast device cannot read a file of the phone", 0);
            return;
        }
        if (!isPlayableType(mMedia.getMimeType())) {
            fail("The Cast device cannot play " + mMedia.getMimeType(), 0);
            return;
        }
        mMediaGeneration++;
        mPosition = Math.max(0, position);
        if (mDuration > 0 && mPosition > mDuration) {
            mPosition = mDuration;
        }
        mPlayerState = autoplay ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED;
        if (mListener != null) {
            mListener.onRemoteMediaPlayerMetadataUpdated(2);
            mListener.updateMediaStatus(mPlayerState);
        }
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public void play() {
        if (!checkMedia()) {
            return;
        }
        mPlayerState = PLAYER_STATE_PLAYING;
        if (mListener != null) {
            mListener.updateMediaStatus(mPlayerState);
        }
    }

    public void pause() {
        if (!checkMedia()) {
            return;
        }
        mPlayerState = PLAYER_STATE_PAUSED;
        if (mListener != null) {
            mListener.updateMediaStatus(mPlayerState);
        }
    }

    public void stop() {
        if (!checkMedia()) {
            return;
        }
        mPlayerState = PLAYER_STATE_IDLE;
        mPosition = 0;
        if (mListener != null) {
            mListener.updateMediaStatus(mPlayerState);
        }
    }

    public void seek(int position) {
        if (!checkMedia()) {
            return;
        }
        mPosition = Math.max(0, position);
        if (mDuration > 0 && mPosition > mDuration) {
            mPosition = mDuration;
        }
        if (mListener != null) {
            mListener.updateSeekbar((int) mPosition, (int) mDuration);
        }
    }

    /**
     * Jumps to the end and leaves the media finished, without moving on.
     */
    public void seekToEnd() {
        if (mMedia == null) {
            return;
        }
        mPosition = mDuration;
        mPlayerState = PLAYER_STATE_FINISHED;
        if (mListener != null) {
            mListener.updateSeekbar((int) mPosition, (int) mDuration);
            mListener.updateMediaStatus(mPlayerState);
        }
    }

    /**
     * Forgets the loaded media; the player goes idle.
     */
    public void clearMediaState() {
        cancelRefreshTimer();
        boolean hadMedia = mMedia != null;
        mMedia = null;
        mDuration = 0;
        mPosition = 0;
        mPlayerState = PLAYER_STATE_IDLE;
        if (hadMedia && mListener != null) {
            mListener.onRemoteMediaPlayerMetadataUpdated(1);
        }
    }

    public void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(100, volume));
        if (mListener != null) {
            mListener.onVolumeChanged(mVolume);
        }
    }

    public double getDeviceVolume() {
        return mVolume;
    }

    /**
     * Reports position and state every second; while playing the position runs on, and at the
     * end of the media the player finishes unless the listener loaded other media meanwhile.
     */
    public void startRefreshTimer() {
        if (!mRefreshing) {
            mRefreshing = true;
            mMainHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
        }
    }

    public void cancelRefreshTimer() {
        mRefreshing = false;
        mMainHandler.removeCallbacks(mRefreshRunnable);
    }

    private void connect() {
        mConnected = true;
        mPlayerState = PLAYER_STATE_IDLE;
        if (mListener != null) {
            mListener.onDeviceConnected(null);
            mListener.onRemoteMediaInvoke();
        }
    }

    private void refreshTick() {
        if (!mRefreshing || !mConnected || mMedia == null) {
            mRefreshing = false;
            return;
        }
        if (mPlayerState == PLAYER_STATE_PLAYING) {
            mPosition += REFRESH_INTERVAL_MS;
            if (mDuration > 0 && mPosition > mDuration) {
                mPosition = mDuration;
            }
        }
        int generation = mMediaGeneration;
        if (mListener != null) {
            mListener.updateSeekbar((int) mPosition, (int) mDuration);
            mListener.updateMediaStatus(mPlayerState);
        }
        if (mPlayerState == PLAYER_STATE_PLAYING && mDuration > 0 && mPosition >= mDuration
                && generation == mMediaGeneration) {
            // nothing new was loaded at the end: the media is finished
            mPlayerState = PLAYER_STATE_FINISHED;
            mRefreshing = false;
            if (mListener != null) {
                mListener.updateMediaStatus(mPlayerState);
                mListener.onRemoteMediaPlayerStatusUpdated(mPlayerState);
            }
            return;
        }
        if (mRefreshing) {
            mMainHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
        }
    }

    private boolean checkMedia() {
        if (!mConnected) {
            fail("No Cast device is connected", 6);
            return false;
        }
        if (mMedia == null) {
            fail("No media is loaded", 1);
            return false;
        }
        return true;
    }

    private void fail(String message, int operation) {
        if (mReportFailures && mListener != null) {
            mListener.onFailed(message, -1, operation);
        }
    }

    private static boolean isPlayableType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        for (String type : PLAYABLE_TYPES) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }
}
