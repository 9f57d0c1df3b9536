/*
 * Runs the music player as an Android service that keeps several playback controllers: local
 * streaming, NAS remote output, the DMC renderer, Chromecast and NAS Bluetooth. switchOutputMode
 * picks one as mPlayerCtrl, and every play, seek, queue and volume call goes to it. Each
 * controller reports status codes through its own listener, which forwards them only while
 * mOutputMode is in that controller's family. Forwarded codes reach registered UI listeners, the
 * media session, a paired watch and the foreground notification, which also drives audio focus,
 * wake lock and Wi-Fi lock. Commands also arrive as service intents, watch messages and
 * accelerometer shakes. onCreate must run first, since it builds the controllers, the media
 * session and the sleep timer.
 */
package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.HeadsetControlManager;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.common.WatchDefineValue;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.mediasession.MediaSessionHelper;
import com.zendavel.qmusic.multizone.OutputDeviceInfo;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.watch.DeleteDataItemThread;
import com.zendavel.qmusic.watch.GetListTaskForWatchCallback;
import com.zendavel.qmusic.watch.SendListToWatchThread;
import com.zendavel.qmusic.watch.SendMessageThread;
import com.zendavel.qmusic.watch.UpdateWatchPlayStatusThread;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Extends AndroidAutoService so it also answers media-browser binds, and receives raw
 * accelerometer samples through the legacy SensorListener interface for shake control.
 */
public class AudioPlayerService extends AndroidAutoService implements SensorListener {
    private static final String TAG = "AudioPlayerService";

    public static final String SERVICECMD = "com.zendavel.qmusic.mediacenter.audioplayer.servicecommand";
    /**
     * onStartCommand reads the command string from this extra and compares it with each CMD_ value
     * below; the ACTION_ values further down arrive as the intent action instead, and both
     * spellings lead to the same branch.
     */
    public static final String CMD_NAME = "command";
    public static final String CMD_TOGGLE_PLAY_PAUSE = "toggleplaypause";
    public static final String CMD_PAUSE = "pause";
    public static final String CMD_STOP = "stop";
    public static final String CMD_NEXT = "next";
    public static final String CMD_PREVIOUS = "previous";
    public static final String CMD_PLAY = "play";
    public static final String CMD_VOLUME_DOWN = "volume_down";
    public static final String CMD_VOLUME_UP = "volume_up";
    public static final String CMD_CLEAR_NOWPLAYING_LIST = "clear_nowplaying_list";

    /**
     * Intent actions that generatePendingIntentByAction attaches to the notification buttons;
     * onStartCommand treats each one like its CMD_ counterpart, so a button press and an explicit
     * command behave alike.
     */
    public static final String ACTION_CLEAR_NOWPLAYING_LIST = "com.zendavel.qmusic.audioplayer.clear_nowplaying_list";
    public static final String ACTION_NEXT = "com.zendavel.qmusic.audioplayer.next";
    public static final String ACTION_PLAY_PAUSE = "com.zendavel.qmusic.audioplayer.play_pause";
    public static final String ACTION_PREVIOUS = "com.zendavel.qmusic.audioplayer.previous";
    public static final String ACTION_STOP = "com.zendavel.qmusic.audioplayer.stop";

    /**
     * Output mode codes kept in mOutputMode. They fall into families, each served by one
     * controller: 0 is local streaming; 1, 10 and 11 use the NAS remote controller; 2, 3, 6, 7, 8
     * and 9 use the DMC controller; 4 uses the Chromecast controller; 5 uses the NAS Bluetooth
     * controller. Every per-mode switch in this class follows this grouping.
     */
    public static final int OUTPUTMODE_STREAMING = 0;
    public static final int OUTPUTMODE_NAS_AUDIO_OUTPUT = 1;
    public static final int OUTPUTMODE_DMC_DEVICE_DLNA = 2;
    public static final int OUTPUTMODE_DMC_DEVICE_AIRPLAY = 3;
    public static final int OUTPUTMODE_CHROMECAST = 4;
    public static final int OUTPUTMODE_NAS_BLUETOOTH = 5;
    public static final int OUTPUTMODE_NAS_CHROMECAST = 6;
    public static final int OUTPUTMODE_NAS_ALSA_HDMI = 7;
    public static final int OUTPUTMODE_NAS_ALSA_USB = 8;
    public static final int OUTPUTMODE_NAS_ALSA_ANALOG = 9;
    public static final int OUTPUTMODE_NAS_USB = 10;
    public static final int OUTPUTMODE_NAS_ANALOG = 11;

    /**
     * Serves both as the notification ID and, as text, as the notification channel ID; onCreate
     * replaces the starting 1 with a value derived from the package name before any notification
     * is built.
     */
    private static int mAudioNotificationID = 1;

    private boolean mResumeRequired = false;
    private SensorManager sensorMgr;
    /**
     * These sets are synchronized, but iterating them still needs the set's own lock. That is why
     * the loops below either hold synchronized(list) or copy the set first.
     */
    private Set<AudioPlayerStatusListener> mPlayerStatusListenerList = Collections.<AudioPlayerStatusListener>synchronizedSet(new HashSet<AudioPlayerStatusListener>());
    private Set<AudioErrorListener> mAudioErrorListenerList = Collections.<AudioErrorListener>synchronizedSet(new HashSet<AudioErrorListener>());
    /**
     * Minimum scaled change in acceleration that onSensorChanged counts as one shake.
     */
    private static final int SHAKE_THRESHOLD = 1500;
    /**
     * Time of the last accepted accelerometer sample. Starting at -1 makes the first interval
     * huge, so the first computed speed stays near zero and can't count as a shake.
     */
    private long lastUpdate = -1;

    /**
     * Axes of the latest accepted sample; last_x, last_y and last_z hold the previous one so
     * onSensorChanged can compare the two sums.
     */
    private float x;
    private float y;
    private float z;
    private float last_x;
    private float last_y;
    private float last_z;
    /**
     * Counts shakes; only every second one acts, and the count returns to 0 when it does.
     */
    private long mShakerCount = 0;
    /**
     * Set while a random-list fetch thread runs, so a further shake can't start a second fetch at
     * the same time.
     */
    private boolean mShakerThreadRunning = false;
    /**
     * True after startForeground; later notifications then go through NotificationManager.notify
     * on the same ID instead of starting the foreground again.
     */
    private boolean isForegroundStarted = false;
    /**
     * Tracks whether this service holds audio focus, so changeAudioFocus requests it only once and
     * abandons it only while held.
     */
    private boolean mHasAudioFocus = false;

    private static AudioPlayerService sInstance;
    private SleepManager mSleepManager = null;

    /**
     * Current output mode; each status listener compares it with its own family to decide whether
     * to forward.
     */
    private int mOutputMode = OUTPUTMODE_STREAMING;
    /**
     * Volume saved before ducking so that AUDIOFOCUS_GAIN can restore it; -1 means no volume has
     * been saved yet.
     */
    private int mCurrentVolume = -1;

    /**
     * One controller per output family. onCreate builds the local, remote and Chromecast ones; the
     * DMC and Bluetooth ones are built only when their mode is chosen or a device is connected.
     */
    private AudioPlayerController mAudioPlayerCtrl = null;
    private MusicRemoteController mMusicRemoteCtrl = null;
    private DmcController mDmcController = null;
    private ChromecastController mChromecastController = null;
    private BluetoothController mBluetoothController = null;
    /**
     * UI handler supplied through setHandlerCallback; serviceHandlerCallback passes controller
     * messages on to it.
     */
    private Handler mHandlerCallback = null;
    private Context mContext = null;
    /**
     * The controller that every generic call in this class goes through; only switchOutputMode
     * points it elsewhere.
     */
    private MusicPlayerInterface mPlayerCtrl = null;

    private AudioNoisyEventReceiver mAudioNoisyEventReceiver = null;
    /**
     * Partial wake lock and full Wi-Fi lock, held while playing. switchWakeLock and switchWifiLock
     * check isHeld before acquiring or releasing, so repeated calls never stack.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private WifiManager.WifiLock mWifiLock = null;

    private MediaButtonIntentReceiver mBtnReceiver = null;
    /**
     * Pending two-second recheck of the media session state; a newer status update interrupts it
     * and replaces it.
     */
    private Thread mCheckMediaSessionStatusThread = null;
    private Thread mUpdateWatchPlayStatusThread = null;

    private Handler mSaveNowPlayingListHandler = new Handler();
    private QCL_Server mServer = null;

    /**
     * Last cover loaded for the playing track. It is reused when the notification is rebuilt for
     * status codes that bring no new image.
     */
    private Bitmap mCurrCoverBitmap = null;

    /**
     * Status listener of the local and Chromecast controllers. The other controllers' listeners
     * call its onPlayerStatusChanged after their own forwarding, to reuse its notification and
     * media session handling.
     */
    private AudioPlayerStatusListener mAudioPlayerCtrlStatusListener = new AudioPlayerStatusListener() {

        // Codes handled here: 0 stopped, 1 started, 3 completed, and 8, which clears the cached
        // cover. Stopped or completed with an empty queue leaves the foreground, blanks the
        // session metadata and returns before any queue update. For every other code the queue is
        // pushed to the session and the watch, and the notification is rebuilt with the cached
        // cover.
        @Override
        public void onPlayerStatusChanged(int mediaPlayerStatus) {
            // Forwards only in streaming or Chromecast mode. When another controller's listener
            // calls in, the mode is outside these two, so that status does not reach the UI
            // listeners a second time.
            if(mOutputMode == OUTPUTMODE_STREAMING || mOutputMode ==OUTPUTMODE_CHROMECAST) { // Prevent from calling twice
                AudioPlayerService.this.doOnPlayerStatusChanged(mediaPlayerStatus);
            }

            if (mPlayerCtrl != null) {
                // 0: stopped, 3: completed
                if ((mediaPlayerStatus == 0  || mediaPlayerStatus == 3) && mPlayerCtrl.getPlaylist().size() <= 0) {
                    stoppingForground();
                    AudioPlayerService.this.updateRemoteMetaData(null, null);
                    return;
                } else if (mediaPlayerStatus == 1) {
                    final QCL_AudioEntry currentEntry = mPlayerCtrl.getCurrentPlaybackFile();
                    AudioPlayerService.this.updateRemoteMetaData(currentEntry, new MediaSessionHelper.UpdateImageCallback() {
                        @Override
                        public void onComplete(Bitmap bitmap) {
                            AudioPlayerService.this.mCurrCoverBitmap = bitmap;
                            AudioPlayerService.this.updateForegroundStatues(mediaPlayerStatus, bitmap);
                        }
                    });

                } else if (mediaPlayerStatus == 8) {
                    AudioPlayerService.this.mCurrCoverBitmap = null;
                }
                AudioPlayerService.this.updateRemoteQueue();
                AudioPlayerService.this.updateForegroundStatues(mediaPlayerStatus, AudioPlayerService.this.mCurrCoverBitmap);
            }
        }

        // Passes generic change codes, such as queue changes, to the UI listeners under the same
        // mode check.
        @Override
        public void notifyChange(int state) {
            if(mOutputMode == OUTPUTMODE_STREAMING || mOutputMode ==OUTPUTMODE_CHROMECAST) { // Prevent from calling twice
                AudioPlayerService.this.notifyPlayerStatusChange(state);
            }
        }
    };

    /**
     * Listener of the NAS remote controller. It forwards only in modes 1, 10 and 11, so a
     * controller left over from an earlier mode can't update the UI.
     */
    private AudioPlayerStatusListener mMusicRemoteCtrlStatusListener = new AudioPlayerStatusListener() {

        @Override
        public void onPlayerStatusChanged(int state) {
            if (mOutputMode != OUTPUTMODE_NAS_AUDIO_OUTPUT && mOutputMode != OUTPUTMODE_NAS_ANALOG && mOutputMode != OUTPUTMODE_NAS_USB) {
                return;
            }
            AudioPlayerService.this.doOnPlayerStatusChanged(state);
            AudioPlayerService.this.mAudioPlayerCtrlStatusListener.onPlayerStatusChanged(state);
        }

        @Override
        public void notifyChange(int state) {
            if (mOutputMode != OUTPUTMODE_NAS_AUDIO_OUTPUT && mOutputMode != OUTPUTMODE_NAS_ANALOG && mOutputMode != OUTPUTMODE_NAS_USB) {
                return;
            }
            AudioPlayerService.this.notifyPlayerStatusChange(state);
        }
    };

    /**
     * The single error listener, attached only to the active controller; switchOutputMode detaches
     * it from all the others.
     */
    private AudioErrorListener mAudioErrorListener = new AudioErrorListener() {

        @Override
        public boolean onAudioError(int what, int extra) {
            return AudioPlayerService.this.doOnAudioError(what, extra);
        }
    };

    /**
     * Listener of the DMC controller; it forwards only for the six DMC-family modes.
     */
    private AudioPlayerStatusListener mDmcCtrlStatusListener = new AudioPlayerStatusListener() {

        @Override
        public void onPlayerStatusChanged(int state) {
            if (mOutputMode != OUTPUTMODE_DMC_DEVICE_DLNA && mOutputMode != OUTPUTMODE_DMC_DEVICE_AIRPLAY
                    && mOutputMode != OUTPUTMODE_NAS_ALSA_ANALOG && mOutputMode != OUTPUTMODE_NAS_ALSA_USB && mOutputMode != OUTPUTMODE_NAS_ALSA_HDMI
                    && mOutputMode != OUTPUTMODE_NAS_CHROMECAST) {
                return;
            }
            AudioPlayerService.this.doOnPlayerStatusChanged(state);
            AudioPlayerService.this.mAudioPlayerCtrlStatusListener.onPlayerStatusChanged(state);
        }

        @Override
        public void notifyChange(int state) {
            if (mOutputMode != OUTPUTMODE_DMC_DEVICE_DLNA && mOutputMode != OUTPUTMODE_DMC_DEVICE_AIRPLAY
                    && mOutputMode != OUTPUTMODE_NAS_ALSA_ANALOG && mOutputMode != OUTPUTMODE_NAS_ALSA_USB && mOutputMode != OUTPUTMODE_NAS_ALSA_HDMI
                    && mOutputMode != OUTPUTMODE_NAS_CHROMECAST) {
                return;
            }
            AudioPlayerService.this.notifyPlayerStatusChange(state);
        }
    };

    /**
     * Listener of the NAS Bluetooth controller; it forwards only in OUTPUTMODE_NAS_BLUETOOTH.
     */
    private AudioPlayerStatusListener mBluetoothCtrlStatusListener = new AudioPlayerStatusListener() {

        @Override
        public void onPlayerStatusChanged(int state) {
            if (mOutputMode != OUTPUTMODE_NAS_BLUETOOTH) {
                return;
            }

            AudioPlayerService.this.doOnPlayerStatusChanged(state);
            AudioPlayerService.this.mAudioPlayerCtrlStatusListener.onPlayerStatusChanged(state);
        }

        @Override
        public void notifyChange(int state) {
            if (mOutputMode != OUTPUTMODE_NAS_BLUETOOTH) {
                return;
            }

            AudioPlayerService.this.notifyPlayerStatusChange(state);
        }
    };

    /**
     * The running service (set in onCreate, before the controllers that ask for it are built),
     * or null when none runs.
     */
    static synchronized AudioPlayerService getInstance(){
        return sInstance;
    }

    /**
     * Media browser clients, which bind with the MediaBrowserService action, get the base class's
     * binder. Every other bind gets ServiceBinder, through which in-process callers reach this
     * object directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Bound to the thread that builds the service, the main thread here. It carries the one-second
     * progress ticks.
     */
    private Handler  mHandler = new Handler();

    /**
     * Built once per service. On releases before Froyo the field stays null.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = QCL_AndroidVersion.isFroyoOrLater() ? createOnAudioFocusChangeListener() : null;

    /**
     * The order of steps matters. sInstance is set first. The controllers are built before
     * switchOutputMode picks streaming. The media session is initialised before its token is
     * handed to the browser base class.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The ID comes from the package name plus "audio", and the channel is created under it
        // here, before any notification exists.
        mAudioNotificationID = CommonResource.cvtStringToId(getApplication().getPackageName()+"audio");
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        CommonResource.initChannel(this, mAudioNotificationID, R.string.str_music_player_channel);

        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        // registerListener returns false when the device has no accelerometer; the listener is
        // then unregistered at once, and shake control never fires.
        boolean accelSupported = sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        if (!accelSupported) {
            // no accelerometer on this device
            sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        }

        mSleepManager = SleepManagerSingleton.getSleepManager();
        // Kept when a screen has already created the shared timer with its own handler.
        if(!mSleepManager.isCreated()) {
            // When this service creates the shared timer, it gives it mSleepHandlerMessage, whose
            // message 1 pauses playback.
            mSleepManager.create(this, mSleepHandlerMessage);
        }

        // Only these three controllers exist after onCreate; the DMC and Bluetooth ones appear
        // later.
        mAudioPlayerCtrl = new AudioPlayerController(getApplicationContext());
        mMusicRemoteCtrl = new MusicRemoteController(getApplicationContext());
        mChromecastController = new ChromecastController(getApplicationContext());

        // Starts in streaming mode. This points mPlayerCtrl at the local controller, attaches the
        // error listener and emits codes straight to doOnPlayerStatusChanged.
        switchOutputMode(OUTPUTMODE_STREAMING, new OutputDeviceInfo());
        if (mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
        }
        if (mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.setPlayerStatusListener(mMusicRemoteCtrlStatusListener);
        }
        if (mChromecastController != null) {
            mChromecastController.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
        }

        mPlayerCtrl = mAudioPlayerCtrl;

        // Reaches only the controllers built so far. The DMC and Bluetooth controllers get
        // serviceHandlerCallback when they are created.
        setInternalHandlerCallback();
        String serverId = "";
        if (mMusicStationAPI != null) {
            serverId = mMusicStationAPI.getServerId();
        }

        final String finalServerId = serverId;
        // Starts the transfer HTTP server off the main thread; onDestroy calls the same routine
        // with false to stop it.
        new Thread(){
            @Override
            public void run() {
                CommonResource.startTransferHttpServer(AudioPlayerService.this, true, finalServerId);
            }
        }.start();

        // Listens for ACTION_AUDIO_BECOMING_NOISY, sent for example when headphones are unplugged;
        // onDestroy unregisters the receiver.
        mAudioNoisyEventReceiver = new AudioNoisyEventReceiver();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mAudioNoisyEventReceiver, filter);

        // The locks are only created here; updateForegroundStatues acquires them while playing.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioPlayerService Wake lock for audio player");
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioPlayerService Wifi lock for audio player");

        HeadsetControlManager.getSingletonObject().init(this);
        // The session must exist before setSessionToken below and before any notification asks for
        // its token.
        MediaSessionHelper.getInstance().initializeSession(this, MediaButtonIntentReceiver.class);
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if (mMusicStationAPI != null && mMusicStationAPI.getServer() != null) {
            mServer = mMusicStationAPI.getServer();
        }
        MediaSessionHelper.getInstance().setUIActivity(AudioPlayerActivity.class, this, mServer);
        MediaSessionCompat mediaSessionCompat = MediaSessionHelper.getInstance().getMediaSession();
        // The token is handed to the media browser base class only when the session and its token
        // exist.
        if (mediaSessionCompat != null && mediaSessionCompat.getSessionToken() != null) {
            setSessionToken(mediaSessionCompat.getSessionToken());
        }

        // Starts clearing the watch data items on a worker thread. The watch message listener
        // added next is removed in onDestroy.
        new DeleteDataItemThread(this).start();
        Wearable.getMessageClient(this).addListener(mWatchMessageReceived);
    }

    /**
     * First stops the transfer server on a worker thread. Then, in place, it tears down progress
     * ticks, the sensor, the controllers, headset control, the sleep timer, the foreground state,
     * the media session, the noisy receiver and the watch listener. sInstance is cleared last,
     * just before the base class.
     */
    @Override
    public void onDestroy() {
        String serverId = "";
        if (mMusicStationAPI != null) {
            serverId = mMusicStationAPI.getServerId();
        }

        final String finalServerId = serverId;
        new Thread(){
            @Override
            public void run() {
                CommonResource.startTransferHttpServer(AudioPlayerService.this, false, finalServerId);
            }
        }.start();

        // Do delete in DeleteDataItemThread.
        Log.i(TAG, "onDestroy() call DeleteData");
        // Calls run(), not start(), so the data items are deleted on this thread before teardown
        // continues.
        new DeleteDataItemThread(this).run();
        // Stopping the ticks also emits one final code 13 to the listeners while they are still
        // registered.
        doUpdatePlayProgress(false);
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
            sensorMgr = null;
        }
        internalControllerRelease();
        HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(false);
        mSleepManager.destroy();
        stoppingForground();
        MediaSessionHelper.getInstance().release();
        unregisterReceiver(mAudioNoisyEventReceiver);
        Wearable.getMessageClient(this).removeListener(mWatchMessageReceived);
        sInstance = null;
        super.onDestroy();
    }

    /**
     * Handles commands from notification buttons and other startService callers. Next, previous
     * and every play-type command request audio focus and send message 2 to arm the sleep timer.
     * Pause, volume and unrecognised commands do neither. Nothing happens while mPlayerCtrl is
     * null. START_REDELIVER_INTENT asks the system to redeliver the last intent if the process is
     * killed, so a restart repeats that command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if(intent != null) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra(CMD_NAME);

            if(mPlayerCtrl != null) {
                if (CMD_NEXT.equals(cmd) || ACTION_NEXT.equals(action)) {
                    mPlayerCtrl.next();
                    changeAudioFocus(true);
                    mSleepHandlerMessage.sendEmptyMessage(2);
                } else if (CMD_PREVIOUS.equals(cmd) || ACTION_PREVIOUS.equals(action)) {
                    mPlayerCtrl.previous();
                    changeAudioFocus(true);
                    mSleepHandlerMessage.sendEmptyMessage(2);
                } else if (CMD_TOGGLE_PLAY_PAUSE.equals(cmd) || ACTION_PLAY_PAUSE.equals(action)) {
                    if (mPlayerCtrl.isPlaying()) {
                        mPlayerCtrl.pause();
                    } else {
                        mPlayerCtrl.play();
                        changeAudioFocus(true);
                        mSleepHandlerMessage.sendEmptyMessage(2);
                    }
                } else if (CMD_PAUSE.equals(cmd)) {
                    mPlayerCtrl.pause();
                } else if (CMD_PLAY.equals(cmd)) {
                    if (!mPlayerCtrl.isPlaying()) {
                        mPlayerCtrl.play();
                        changeAudioFocus(true);
                        mSleepHandlerMessage.sendEmptyMessage(2);
                    }
                } else if (CMD_STOP.equals(cmd) || ACTION_STOP.equals(action)) {
                    mPlayerCtrl.stop();
                    stoppingForground();
                } else if (CMD_CLEAR_NOWPLAYING_LIST.equals(cmd) || ACTION_CLEAR_NOWPLAYING_LIST.equals(action)) {
                    // The queue is saved to preferences before it is cleared. Then the mini player
                    // is hidden with code 14 and the foreground notification is removed.
                    doSaveNowPlayingList(true);
                    mPlayerCtrl.clearPlaylist();
                    hideMiniPlayer();
                    stoppingForground();

                } else if (CMD_VOLUME_DOWN.equals(cmd)) {
                    mPlayerCtrl.volumeDown();
                } else if (CMD_VOLUME_UP.equals(cmd)) {
                    mPlayerCtrl.volumeUp();
                }
            }
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Every controller is deinitialised and detached from the error listener, and remote mode is
     * turned off. Then only the target family's controller is wired up and becomes mPlayerCtrl. A
     * mode outside the constants leaves mPlayerCtrl on its previous controller, which is now
     * deinitialised. The method ends by emitting code 13 and then the new controller's status, so
     * listeners refresh.
     */
    public void switchOutputMode (int mode, OutputDeviceInfo outputDeviceInfo) {
        mOutputMode = mode;
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if (mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.deinitStatus();
            mAudioPlayerCtrl.setErrorListener(null);
        }
        if (mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.deinitStatus();
            mMusicRemoteCtrl.setErrorListener(null);
        }
        if (mMusicStationAPI != null) {
            mMusicStationAPI.setMusicRemoteMode(false);
        }


        if (mDmcController != null) {
            mDmcController.deinitStatus();
            mDmcController.setErrorListener(null);
            // The DMC controller is dropped on every switch, so a DMC-family mode always gets a
            // new controller built for the given device.
            mDmcController = null;
        }
        if (mChromecastController != null) {
            mChromecastController.deinitStatus();
            mChromecastController.setErrorListener(null);
        }

        // The Bluetooth controller is kept across switches; when reused, it is only pointed at the
        // new adapter and device.
        if (mBluetoothController != null) {
            mBluetoothController.deinitStatus();
            mBluetoothController.setErrorListener(null);
        }

        if(mode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null) {
                mAudioPlayerCtrl.setErrorListener(mAudioErrorListener);
                mAudioPlayerCtrl.initStatus();
                mPlayerCtrl = mAudioPlayerCtrl;
            }
        } else if(mode == OUTPUTMODE_NAS_AUDIO_OUTPUT || mode == OUTPUTMODE_NAS_ANALOG || mode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null) {
                // Mode 1 keeps the remote controller's previous device; only the analog and USB
                // variants pass in a render device.
                if(mode == OUTPUTMODE_NAS_ANALOG || mode == OUTPUTMODE_NAS_USB) {
                    mMusicRemoteCtrl.setDeviceInfo(outputDeviceInfo.getRenderDeviceID(), outputDeviceInfo.getRenderDeviceType());
                }
                mMusicRemoteCtrl.setErrorListener(mAudioErrorListener);
                mMusicRemoteCtrl.initStatus();
                mPlayerCtrl = mMusicRemoteCtrl;
            }
            // Remote mode on the API is turned on only for the NAS remote family; every other
            // switch leaves it off.
            if (mMusicStationAPI != null) {
                mMusicStationAPI.setMusicRemoteMode(true);
            }
        } else if(mode == OUTPUTMODE_DMC_DEVICE_DLNA || mode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                mode == OUTPUTMODE_NAS_ALSA_HDMI || mode == OUTPUTMODE_NAS_CHROMECAST || mode == OUTPUTMODE_NAS_ALSA_USB
                || mode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController == null) {
                mDmcController = new DmcController(this, outputDeviceInfo.getRenderDeviceID(), outputDeviceInfo.getRenderDeviceType());
            } else {
                mDmcController.setDeviceInfo(outputDeviceInfo.getRenderDeviceID(), outputDeviceInfo.getRenderDeviceType());
            }
            if (mDmcController != null) {
                mDmcController.setHandlerCallback(serviceHandlerCallback);
                mDmcController.setErrorListener(mAudioErrorListener);
                mDmcController.initStatus();
                mDmcController.setPlayerStatusListener(mDmcCtrlStatusListener);
                mPlayerCtrl = mDmcController;
            }
        } else if (mode == OUTPUTMODE_CHROMECAST) {
            if (mChromecastController != null) {
                mChromecastController.setErrorListener(mAudioErrorListener);
                mChromecastController.initStatus();
                mPlayerCtrl = mChromecastController;
            }
        } else if(mode == OUTPUTMODE_NAS_BLUETOOTH) {
            if(mBluetoothController == null) {
                mBluetoothController = new BluetoothController(getApplicationContext(), outputDeviceInfo.getRenderAdapterID(), outputDeviceInfo.getRenderDeviceID());
            } else {
                mBluetoothController.setDeviceInfo(outputDeviceInfo.getRenderAdapterID(), outputDeviceInfo.getRenderDeviceID());
            }

            if (mBluetoothController != null) {
                mBluetoothController.setHandlerCallback(serviceHandlerCallback);
                mBluetoothController.setErrorListener(mAudioErrorListener);
                mBluetoothController.initStatus();
                mBluetoothController.setPlayerStatusListener(mBluetoothCtrlStatusListener);
                mPlayerCtrl = mBluetoothController;
            }
        }

        doOnPlayerStatusChanged(13);
        doOnPlayerStatusChanged(getCurrentPlayerStatus());
    }

    public int getOutputMode() {
        return mOutputMode;
    }

    /**
     * Stops the active controller and gives up audio focus, whatever the mode.
     */
    public void stop() {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.stop();
        }
        changeAudioFocus(false);
        DebugLog.log("status: Stop");
    }

    public boolean isPlaying() {
        return mPlayerCtrl != null ? mPlayerCtrl.isPlaying() : false;
    }

    /**
     * Stops the controller of the given mode's family even when it isn't active; an unknown mode
     * only logs.
     */
    public void stop(int outputMode) {
        if(outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null) {
                mAudioPlayerCtrl.stop();
            }
        } else if(outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT || outputMode == OUTPUTMODE_NAS_ANALOG || outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null) {
                mMusicRemoteCtrl.stop();
            }
        } else if(outputMode == OUTPUTMODE_DMC_DEVICE_DLNA || outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY || outputMode == OUTPUTMODE_NAS_ALSA_ANALOG
                || outputMode == OUTPUTMODE_NAS_ALSA_USB || outputMode == OUTPUTMODE_NAS_ALSA_HDMI || outputMode == OUTPUTMODE_NAS_CHROMECAST) {
            if (mDmcController != null) {
                mDmcController.stop();
            }
        } else if (outputMode == OUTPUTMODE_CHROMECAST) {
            if(mChromecastController != null) {
                mChromecastController.stop();
            }
        } else if(outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if(mBluetoothController != null) {
                mBluetoothController.stop();
            }
        }
        DebugLog.log("status: Stop outputMode: " + outputMode);
    }

    /**
     * Applies shuffle, then pushes a new custom-action state built from no base state, the new
     * shuffle value and the current repeat mode, so the session's shuffle and repeat buttons
     * match.
     */
    public void setShuffleMode(int shuffle) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.setShuffleMode(shuffle);
            MediaSessionHelper mediaSessionHelper = MediaSessionHelper.getInstance();
            PlaybackStateCompat playbackStateCompat = mediaSessionHelper.makeCustomActionState(this, null, shuffle, getRepeatMode());
            mediaSessionHelper.updatePlayerState(playbackStateCompat);
        }
    }

    /**
     * Asks the local controller directly, ignoring the current output mode; pauseLocally below
     * does the same.
     */
    public boolean isPlayingLocally() {
        return mAudioPlayerCtrl != null ? mAudioPlayerCtrl.isPlaying() : false;
    }

    public void pauseLocally() {
        if(mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.pause();
        }
    }

    /**
     * Same pattern as setShuffleMode, pairing the new repeat value with the current shuffle mode.
     */
    public void setRepeatMode(int repeat) {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.setRepeatMode(repeat);
            MediaSessionHelper mediaSessionHelper = MediaSessionHelper.getInstance();
            PlaybackStateCompat playbackStateCompat = mediaSessionHelper.makeCustomActionState(this, null, getShuffleMode(), repeat);
            mediaSessionHelper.updatePlayerState(playbackStateCompat);
        }
    }

    /**
     * Null is ignored, and adding a listener already present changes nothing.
     */
    public void setOnPlayerStatusChangeListener(AudioPlayerStatusListener listener) {
        if (listener != null) {
            synchronized(mPlayerStatusListenerList){
                if(!mPlayerStatusListenerList.contains(listener)) {
                    mPlayerStatusListenerList.add(listener);
                }
            }
            DebugLog.log("AudioPlayerServiceSuccessfully added the new AudioPlayerStatusListener listener");
        }
    }

    public void removePlayerStatusChangeListener(AudioPlayerStatusListener listener) {
        synchronized(mPlayerStatusListenerList){
            if (listener != null) {
                mPlayerStatusListenerList.remove(listener);
            }
        }
    }

    /**
     * Null is ignored; the set keeps a single copy of a listener added twice.
     */
    public void setOnAudioErrorListener(AudioErrorListener listener) {
        if (listener != null) {
            synchronized(mAudioErrorListenerList){
                mAudioErrorListenerList.add(listener);
            }
            DebugLog.log("AudioPlayerServiceSuccessfully added the new Audio Error Listener");
        }
    }

    public void removeAudioErrorListener(AudioErrorListener listener) {
        synchronized(mAudioErrorListenerList){
            if (listener != null) {
                mAudioErrorListenerList.remove(listener);
            }
        }
    }

    /**
     * Returns the controller's result, or -1 when there is no controller. Afterwards it emits code
     * 13 so listeners refresh progress, then republishes the current status to the session and the
     * watch.
     */
    public int seek(int position) {
        int currentPos = -1;
        if(mPlayerCtrl != null) {
            currentPos = mPlayerCtrl.seek(position);
        }
        doOnPlayerStatusChanged(13);
        updateRemotePlaybackStatus(getCurrentPlayerStatus());
        return currentPos;
    }

    /**
     * Saves any pending quick rating for the track being left before moving on. The notification's
     * previous and next actions in onStartCommand skip this step.
     */
    public void playPrevious() {
        if (mPlayerCtrl != null) {
            updateFastRating();
            mPlayerCtrl.previous();
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    public void playNext() {
        if (mPlayerCtrl != null) {
            updateFastRating();
            mPlayerCtrl.next();
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    /**
     * Unlike play(QCL_AudioEntry), this passes a null entry through to the controller instead of
     * logging it.
     */
    public void playFile(QCL_AudioEntry fileItem) {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.play(fileItem);
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    public void play() {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.play();
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    public void pause() {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.pause();
        }
    }

    public boolean hasNext() {
        return mPlayerCtrl != null ? mPlayerCtrl.hasNext() : false;
    }

    public boolean hasPrevious() {
        return mPlayerCtrl != null ? mPlayerCtrl.hasPrevious() : false ;
    }

    public int getShuffleMode() {
        return mPlayerCtrl != null ? mPlayerCtrl.getShuffleMode() : 0;
    }

    public int getRepeatMode() {
        return mPlayerCtrl != null ? mPlayerCtrl.getRepeatMode() : 0;
    }

    public int getDuration() {
        return mPlayerCtrl != null ? mPlayerCtrl.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mPlayerCtrl != null ? mPlayerCtrl.getCurrentPosition() : 0;
    }

    /**
     * Returns 0, the stopped code, when there is no controller.
     */
    public int getCurrentPlayerStatus() {
        return mPlayerCtrl != null ? mPlayerCtrl.getPlayerStatus() : 0;
    }

    public String getAlbumName() {
        QCL_AudioEntry playingFileItem = getCurrentPlaybackFile();
        if(playingFileItem != null) {
            if (playingFileItem.getAlbum() != null) {
                return playingFileItem.getAlbum();
            }
        }
        return "";
    }

    public String getArtistName() {
        QCL_AudioEntry playingFileItem = getCurrentPlaybackFile();
        if(playingFileItem != null) {
            if (playingFileItem.getArtist() != null) {
                return playingFileItem.getArtist();
            }
        }
        return "";
    }

    public String getTitleName() {
        return StringUtil.getAudioTitle(getCurrentPlaybackFile());
    }

    public String getFileName() {
        QCL_AudioEntry playingFileItem = getCurrentPlaybackFile();
        if(playingFileItem != null) {
            if (playingFileItem.getFileName() != null) {
                return playingFileItem.getFileName();
            }
        }
        return "";
    }

    /**
     * True only when the favourite field is exactly "1"; null or any other value gives false.
     */
    public boolean isFavorite() {
        QCL_AudioEntry playingFileItem = getCurrentPlaybackFile();
        if(playingFileItem != null) {
            if (playingFileItem.getFavorite() != null) {
                return (playingFileItem.getFavorite().equals("1")? true : false);
            }
        }
        return false;
    }

    /**
     * Searches the queue linearly with equals() for the current entry. Example: queue [A, B, C]
     * with B playing gives 1. An empty queue, no controller, or an entry not in the queue gives
     * -1.
     */
    public int getCurrentAudioIndex() {
        ArrayList<QCL_AudioEntry> playlist = null;
        QCL_AudioEntry currFile = null;
        if(mPlayerCtrl != null) {
            playlist = mPlayerCtrl.getPlaylist();
            currFile = mPlayerCtrl.getCurrentPlaybackFile();
        }
        if (playlist != null && playlist.size() > 0 && currFile != null) {
            for(int i = 0;i < playlist.size();i++) {
                if(playlist.get(i).equals(currFile)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Clears the active queue, then deletes the watch data items for the playing list and playback
     * status on this thread.
     */
    public void clearPlaylist() {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.clearPlaylist();
        }
        new DeleteDataItemThread(this, "/music_playing_list_path", "/music_playback_status").run();
    }

    /**
     * Clears the queue of the given mode's family, active or not, and leaves the watch data alone.
     */
    public void clearPlaylist(int outputMode) {
        if(outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null) {
                mAudioPlayerCtrl.clearPlaylist();
            }
        } else if(outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT || outputMode == OUTPUTMODE_NAS_ANALOG || outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null) {
                mMusicRemoteCtrl.clearPlaylist();
            }
        } else if(outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController != null) {
                mDmcController.clearPlaylist();
            }
        } else if(outputMode == OUTPUTMODE_CHROMECAST) {
            if(mChromecastController != null) {
                mChromecastController.clearPlaylist();
            }
        } else if(outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if(mBluetoothController != null) {
                mBluetoothController.clearPlaylist();
            }
        }
    }

    public String getImagePath() {
        QCL_AudioEntry playingFileItem = getCurrentPlaybackFile();
        if(playingFileItem != null) {
            if (playingFileItem.getImagePath() != null) {
                return playingFileItem.getImagePath();
            }
        }
        return "";
    }

    public QCL_AudioEntry getCurrentFile() {
        return getCurrentPlaybackFile();
    }

    public void play(QCL_AudioEntry fileItem) {
        if(fileItem != null) {
            if(mPlayerCtrl != null) {
                mPlayerCtrl.play(fileItem);
                changeAudioFocus(true);
                mSleepHandlerMessage.sendEmptyMessage(2);
            }
        } else {
            DebugLog.log("play(): file item is null");
        }
    }

    public void play(QCL_AudioEntry fileItem, int position) {
        if(fileItem != null) {
            if(mPlayerCtrl != null) {
                mPlayerCtrl.play(fileItem, position);
                changeAudioFocus(true);
                mSleepHandlerMessage.sendEmptyMessage(2);
            }
        } else {
            DebugLog.log("play(): file item is null");
        }
    }

    /**
     * Every overload ends in the two-argument form; those without an entry use the one now
     * playing.
     */
    public void updateFastRating() {
        updateFastRating(getCurrentPlaybackFile());
    }
    public void updateFastRating(QCL_AudioEntry fileItem) {
        updateFastRating(fileItem, null);
    }
    public void updateFastRating(OperationTaskCallback deleteCallback) {
        updateFastRating(getCurrentPlaybackFile(), deleteCallback);
    }
    /**
     * A fastRating of -1 means no quick rating is pending. A null or empty rating counts as "0"
     * and otherwise must parse as a float. When a pending value differs from the rating, it
     * becomes the entry's rating, the pending value resets to -1 and a save task runs with
     * deleteCallback. Otherwise deleteCallback gets null at once. Example: rating "3" with
     * fastRating 3 calls back immediately, while fastRating 5 starts a save. A null entry never
     * calls back.
     */
    public void updateFastRating(QCL_AudioEntry fileItem, OperationTaskCallback deleteCallback) {
        if(fileItem != null) {
            String rating = "0";
            if(fileItem.getRating() != null && !fileItem.getRating().equals("")) {
                rating = fileItem.getRating();
            }
            float ratingFloat = Float.parseFloat(rating);
            if(fileItem.getFastRating() != -1 && fileItem.getFastRating() != ratingFloat) {
                DebugLog.log("AudioPlayerService-updateFastRating(): " + fileItem.getFastRating());
                fileItem.setRating(String.valueOf(fileItem.getFastRating()));
                fileItem.setFastRating(-1);
                doSaveInfoOperation(fileItem, deleteCallback);
            } else {
                if(deleteCallback != null) {
                    deleteCallback.onCompleted(null);
                }
            }
        }
    }

    /**
     * Re-reads the shared API on each call and gives false when it is absent.
     */
    public boolean isCloudlinkConnection() {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        boolean isCloudlink = false;
        if (mMusicStationAPI != null) {
            isCloudlink = mMusicStationAPI.isCloudlinkConnection();
        }
        return isCloudlink;
    }

    /**
     * Starts the detail-info save only when both an entry and a server exist; otherwise
     * deleteCallback is never invoked.
     */
    private void doSaveInfoOperation(QCL_AudioEntry fileItem, final OperationTaskCallback deleteCallback) {
        ArrayList<QCL_AudioEntry> files = null;

        DebugLog.log("doSaveInfoOperation()");
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if (mMusicStationAPI != null && mMusicStationAPI.getServer() != null) {
            mServer = mMusicStationAPI.getServer();
        }
        if (fileItem != null && mServer != null) {

            files = new ArrayList<QCL_AudioEntry>();
            // The save takes the entry as the user rated it: a list load may copy the server's
            // old info back onto the playing entry before the save task reads it.
            files.add(new QCL_AudioEntry(fileItem));

            OperationTaskParam operationTaskParam = new OperationTaskParam.Builder()
                .setFileItemList(files)
                .build();
            OperationTaskInitInfo initInfo = new OperationTaskInitInfo(this, mServer);
            mOperationTask = new OperationAsyncTask(initInfo, operationTaskParam, deleteCallback);
            mOperationTask.execute(OperationTaskDefineValue.ActionCode.SAVE_DETAIL_INFO);
        }
    }

    /**
     * With an entry, it builds the metadata, loads the image and records the last entry on the
     * main looper through a one-shot Handler; imageCallback gets the loaded cover. With null,
     * empty metadata is published at once on the caller's thread.
     */
    private void updateRemoteMetaData(final QCL_AudioEntry entry, final MediaSessionHelper.UpdateImageCallback imageCallback) {
        final MediaSessionHelper helper = MediaSessionHelper.getInstance();
        if (entry != null) {
            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    MediaMetadataCompat.Builder builder = helper.makeMetaDataBuilder(entry);
                    if(builder != null) {
                        helper.updateMetaData(builder.build());
                        helper.updateMetadataImage(getApplicationContext(), entry, builder, imageCallback);
                    }
                    helper.setLastAudioEntry(entry);
                    return true;
                }
            });
            handler.sendEmptyMessage(0);
        } else {
            MediaMetadataCompat.Builder builder = helper.makeMetaDataBuilder(null);
            helper.updateMetaData(builder.build());
        }
    }
    /**
     * Pushes the queue to the media session and, on a worker thread, to the watch under the
     * playing-list path.
     */
    private void updateRemoteQueue() {
        MediaSessionHelper helper = MediaSessionHelper.getInstance();
        helper.updateQueue(getApplicationContext(),getQueue());
        new SendListToWatchThread(getApplicationContext(), "/music_playing_list_path", getQueue()).start();
    }

    /**
     * Sets the controller volume, then tells the watch the new value; with no controller nothing
     * is sent.
     */
    public void setVolume(int vol) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.setVolume(vol);
            new SendMessageThread(AudioPlayerService.this, "/music_volume", Long.toString(vol)).start();
        }
    }

    /**
     * Any negative volume the controller reports is returned as 0.
     */
    public int getCurrentVolume() {
        int currVol = mPlayerCtrl != null ? mPlayerCtrl.getCurrentVolume() : 0;
        return currVol >= 0 ? currVol : 0;
    }

    public int getMaxVolume() {
        return mPlayerCtrl != null ? mPlayerCtrl.getMaxVolume() : 0;
    }

    public void setHandlerCallback(Handler handler) {
        mHandlerCallback = handler;
    }

    public void enqueue(ArrayList<QCL_AudioEntry> list, int action) {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.addPlaylistItems(list, action);
        }
    }

    public void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> list, QCL_AudioEntry file, int position) {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.changePlaylistAndPlay(list, file, position);
            changeAudioFocus(true);
            mSleepHandlerMessage.sendEmptyMessage(2);
        }
    }

    public void deletePlaylistItems(ArrayList<QCL_AudioEntry> selectedList) {
        if(selectedList != null && selectedList.size() > 0) {
            if(mPlayerCtrl != null) {
                mPlayerCtrl.deletePlaylistItems(selectedList);
            }
        }
        updateRemoteQueue();
    }

    /**
     * Returns whatever list the active controller gives, or a new empty list when none is active.
     */
    public ArrayList<QCL_AudioEntry> getQueue() {
        synchronized(this) {
            ArrayList<QCL_AudioEntry> playList = new ArrayList<QCL_AudioEntry>();
            if(mPlayerCtrl != null) {
                playList = mPlayerCtrl.getPlaylist();
            }
            return playList;
        }
    }

    private QCL_AudioEntry getCurrentPlaybackFile() {
        if(mPlayerCtrl != null) {
            return mPlayerCtrl.getCurrentPlaybackFile();
        }
        return null;
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    /**
     * Shake detection. Samples are accepted at most once every 150 ms. Speed is the change in
     * x+y+z between accepted samples, divided by the elapsed milliseconds, times 10000. Example: a
     * sum that moves by 30 over 160 ms gives 30/160*10000 = 1875, above 1500, so it counts. Every
     * second counted shake acts, but only while shaking is enabled and the local player is
     * playing: it skips to the next track, or with an empty queue it fetches a random list.
     */
    @Override
    public void onSensorChanged(int sensor, float[] values) {
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // only allow one update every 150ms.
            if ((curTime - lastUpdate) > 150) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                x = values[SensorManager.DATA_X];
                y = values[SensorManager.DATA_Y];
                z = values[SensorManager.DATA_Z];
                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
                if (speed > SHAKE_THRESHOLD) {
                    DebugLog.log("sensorshake detected w/ speed: " + speed);
                    mShakerCount++;
                    // mShakerCount resets only when a shake acts; with MUSIC_SHAKER off it keeps
                    // counting.
                    if(SystemConfig.MUSIC_SHAKER && (mShakerCount % 2 == 0)) {
                        mShakerCount = 0;
                        final ArrayList<QCL_AudioEntry> audioList = new ArrayList<QCL_AudioEntry>();
                        if (mAudioPlayerCtrl != null && mAudioPlayerCtrl.isPlaying()) {
                            audioList.addAll(mAudioPlayerCtrl.getPlaylist());
                            if (audioList.size() > 0) {
                                mAudioPlayerCtrl.next();
                            } else {
                                mMusicStationAPI = CommonResource.getMusicStationAPI();
                                if(mMusicStationAPI != null && !mShakerThreadRunning) {
                                    // A Handler built without a looper binds to the thread
                                    // delivering sensor events; the main-looper check lets it play
                                    // only when that is the main thread.
                                    final Handler mShakerHandler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if(Looper.myLooper() == Looper.getMainLooper()) {
                                                int audioIndex = msg.what;
                                                if(audioList.size() > 0) {
                                                    AudioPlayerService.this.play(audioList.get(0));
                                                    // queue changed
                                                    AudioPlayerService.this.notifyPlayerStatusChange(65536);
                                                    DebugLog.log("playAudio() and notifyChange(NOTIFY_QUEUE_CHANGED)");
                                                }
                                            }
                                        }
                                    };
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Up to three tries, with timeouts of 120000, 180000
                                            // and 240000 ms. A return value of 0 counts as
                                            // success: the list is added to the local queue,
                                            // playback of its first entry is requested and
                                            // retrying stops.
                                            int timeout = 120000;
                                            mShakerThreadRunning = true;
                                            DebugLog.log("mMusicStationAPI.getRandomList");
                                            for(int i=0;i<3;i++) {//tolerance 3 times
                                                if (mMusicStationAPI.getRandomList(audioList, 4, 20, timeout) == 0) {
                                                    // add random list to playlist
                                                    mAudioPlayerCtrl.addPlaylistItems(audioList, 2);
                                                    mShakerHandler.sendEmptyMessage(0);
                                                    break;
                                                }
                                                timeout += 60000;
                                            }
                                            mShakerThreadRunning = false;
                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                }
                // The previous values update for every accepted sample, shake or not.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }

    public void changeAudioListStatus(int changeType, QCL_AudioEntry fileItem) {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.changeAudioListData(changeType, fileItem);
        }
    }
    public void reset() {
        if (mPlayerCtrl != null) {
            mPlayerCtrl.reset();
        }
    }
    /**
     * Resets the controller of the given mode's family, active or not.
     */
    public void reset(int outputMode) {
        if(outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null) {
                mAudioPlayerCtrl.reset();
            }
        } else if(outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT || outputMode == OUTPUTMODE_NAS_ANALOG || outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null) {
                mMusicRemoteCtrl.reset();
            }
        } else if(outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST ||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController != null) {
                mDmcController.reset();
            }
        } else if(outputMode == OUTPUTMODE_CHROMECAST) {
            if (mChromecastController != null) {
                mChromecastController.reset();
            }
        } else if(outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if (mBluetoothController != null) {
                mBluetoothController.reset();
            }
        }
    }

    /**
     * Sets mOutputMode to streaming directly rather than through switchOutputMode, so listeners
     * and mPlayerCtrl stay as they were. Every controller built so far is reset.
     */
    public void resetAll() {
        mOutputMode = OUTPUTMODE_STREAMING;
        if (mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.reset();
        }
        if (mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.reset();
        }
        if (mDmcController != null) {
            mDmcController.reset();
        }

        if (mChromecastController != null) {
            mChromecastController.reset();
        }

        if (mBluetoothController != null) {
            mBluetoothController.reset();
        }
    }

    /**
     * Always goes to the local controller, whatever the output mode.
     */
    public void replayVlc(boolean isNotify, QCL_AudioEntry fileItem, int position) {
        if(mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.replayVlc(isNotify, fileItem, position);
        }
    }

    public boolean isNowPlayinglistReady() {
        if(mPlayerCtrl != null) {
            return mPlayerCtrl.isNowPlayinglistReady();
        }
        return false;
    }

    public boolean isPlayerStatusReady() {
        if(mPlayerCtrl != null) {
            return mPlayerCtrl.isPlayerStatusReady();
        }
        return false;
    }

    /**
     * Only an Activity context reaches the Chromecast controller. The stored context is also the
     * one playOfflineSongList checks storage permission with.
     */
    public void setContext(Context context) {
        mContext = context;

        if(mContext != null && mContext instanceof Activity) {
            if(mChromecastController != null) {
                mChromecastController.setContext(mContext);
            }
        }
    }

    /**
     * False whenever QCL_BoxServerUtil.isTASDevice() is true; otherwise true only in streaming or
     * Chromecast mode.
     */
    public boolean canEnableChromecastFunction() {
        boolean canEnable = false;
        if(QCL_BoxServerUtil.isTASDevice()) {
            canEnable = false;
        } else {
            if(mOutputMode == AudioPlayerService.OUTPUTMODE_STREAMING ||
                    mOutputMode == AudioPlayerService.OUTPUTMODE_CHROMECAST) {
                canEnable = true;
            }
        }
        return canEnable;
    }

    /**
     * Only the local controller in streaming mode can report real-time transcoding support; every
     * other mode gives false.
     */
    public boolean isRTTPlayback () {
        if (mOutputMode == OUTPUTMODE_STREAMING && mAudioPlayerCtrl != null) {
            return mAudioPlayerCtrl.isSupportRTT(mAudioPlayerCtrl.getCurrentPlaybackFile());
        }
        return false;
    }

    /**
     * Sends code 14 through the local listener. In streaming or Chromecast mode UI listeners see
     * it; in every mode the queue is pushed again and the notification is rebuilt.
     */
    public void hideMiniPlayer() {
        if (mAudioPlayerCtrlStatusListener != null) {
            mAudioPlayerCtrlStatusListener.onPlayerStatusChanged(14);
        }
    }

    public void initController() {
        if(mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.initController();
        }
        if(mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.initController();
        }
        if(mDmcController != null) {
            mDmcController.initController();
        }
        if(mChromecastController != null) {
            mChromecastController.initController();
        }
        if(mBluetoothController != null) {
            mBluetoothController.initController();
        }
    }

    /**
     * Local entries, and remote ones whose path lacks "http", get a file path; all others get the
     * API's play URL. When the local controller supports real-time transcoding for the entry,
     * SystemConfig.REALTIME_TRANSCODE_FORMAT picks the change: 0 gives "&tt=mp3", 1 gives
     * "&tt=wav", 2 gives nothing. That text replaces the "&from=gphone" marker when present and is
     * appended otherwise. Example: "...&from=gphone" with format 1 becomes "...&tt=wav". Without
     * an entry or the API the result is empty.
     */
    public String getPlayUrl(QCL_AudioEntry fileItem) {
        String url = "";
        if(fileItem != null) {
            mMusicStationAPI = CommonResource.getMusicStationAPI();
            if(mMusicStationAPI != null) {
                if(fileItem.isLocalFile() || !fileItem.getPath().contains("http")) {
                    url = getLocalFileURL(fileItem);
                } else {
                    url = mMusicStationAPI.getPlayURL(fileItem);
                }
                // realtime transcode format: 0 = mp3, 1 = wav, 2 = original
                if(mAudioPlayerCtrl.isSupportRTT(fileItem)) {
                    if(url.contains("&from=gphone")) {
                        if(SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
                            url = url.replace("&from=gphone", "&tt=mp3");
                        } else if(SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
                            url = url.replace("&from=gphone", "&tt=wav");
                        } else if(SystemConfig.REALTIME_TRANSCODE_FORMAT == 2) {
                            url = url.replace("&from=gphone", "");
                        }
                    } else {
                        if(SystemConfig.REALTIME_TRANSCODE_FORMAT == 0) {
                            url += "&tt=mp3";
                        } else if(SystemConfig.REALTIME_TRANSCODE_FORMAT == 1) {
                            url += "&tt=wav";
                        } else if(SystemConfig.REALTIME_TRANSCODE_FORMAT == 2) {
                            url += "";
                        }
                    }
                }
            }
        }
        return url;
    }

    /**
     * If the path already ends with the extension, given with or without its dot, it is returned
     * as is. Otherwise the path, a slash when missing, and the file name are joined. Example: path
     * "/sdcard/Music", extension "mp3" and name "a.mp3" give "/sdcard/Music/a.mp3". A null entry
     * gives an empty string.
     */
    private String getLocalFileURL(QCL_AudioEntry fileItem) {
        String url = "";
        String separator = "";
        String fileName = "";
        String path = "";
        if (fileItem != null) {
            if(fileItem.getExtension().contains(".")) {
                if (fileItem.getPath().endsWith(fileItem.getExtension())) { // just in case
                    return fileItem.getPath();
                }
            } else {
                if (fileItem.getPath().endsWith("." + fileItem.getExtension())) { // just in case
                    return fileItem.getPath();
                }
            }
            path = fileItem.getPath();
            if (!path.endsWith("/"))
                separator = "/";
            fileName = fileItem.getFileName();
        }
        url = path + separator + fileName;
        return url;
    }

    /**
     * Seeking counts as allowed when there is no controller.
     */
    public boolean canSeek() {
        if (mPlayerCtrl != null) {
            return mPlayerCtrl.canSeek();
        }
        return true;
    }

    /**
     * Connects the given family's controller; every family but Bluetooth passes empty IDs. For
     * Bluetooth the controller is built on demand, and the real adapter and device IDs are passed
     * only when the device type equals "Nas bluetooth device"; otherwise empty strings are passed.
     */
    public void connectDevice(int outputMode, OutputDeviceInfo outputDeviceInfo) {
        if(outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null) {
                mAudioPlayerCtrl.connectDevice("", "");
            }
        } else if(outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT || outputMode == OUTPUTMODE_NAS_ANALOG || outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null) {
                mMusicRemoteCtrl.connectDevice("", "");
            }
        } else if(outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG) {
            if (mDmcController != null) {
                mDmcController.connectDevice("", "");
            }
        } else if(outputMode == OUTPUTMODE_CHROMECAST) {
            if(mChromecastController != null) {
                mChromecastController.connectDevice("", "");
            }
        } else if(outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if(mBluetoothController == null) {
                mBluetoothController = new BluetoothController(getApplicationContext(), outputDeviceInfo.getRenderAdapterID(), outputDeviceInfo.getRenderDeviceID());
                mBluetoothController.setHandlerCallback(serviceHandlerCallback);
            }
            if(mBluetoothController != null) {
                String adapterID = "";
                String deviceID = "";
                if(outputDeviceInfo != null && "Nas bluetooth device".equals(outputDeviceInfo.getRenderDeviceType())) {
                    adapterID = outputDeviceInfo.getRenderAdapterID();
                    deviceID = outputDeviceInfo.getRenderDeviceID();
                }
                mBluetoothController.connectDevice(adapterID, deviceID);
            }
        }
    }

    /**
     * Mirror of connectDevice for disconnecting, with the same on-demand Bluetooth controller and
     * the same ID rule.
     */
    public void disconnectDevice(int outputMode, OutputDeviceInfo outputDeviceInfo) {
        if(outputMode == OUTPUTMODE_STREAMING) {
            if (mAudioPlayerCtrl != null) {
                mAudioPlayerCtrl.disconnectDevice("", "");
            }
        } else if(outputMode == OUTPUTMODE_NAS_AUDIO_OUTPUT || outputMode == OUTPUTMODE_NAS_ANALOG || outputMode == OUTPUTMODE_NAS_USB) {
            if (mMusicRemoteCtrl != null) {
                mMusicRemoteCtrl.disconnectDevice("", "");
            }
        } else if(outputMode == OUTPUTMODE_DMC_DEVICE_DLNA ||
                outputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY ||
                outputMode == OUTPUTMODE_NAS_ALSA_HDMI ||
                outputMode == OUTPUTMODE_NAS_CHROMECAST||
                outputMode == OUTPUTMODE_NAS_ALSA_USB ||
                outputMode == OUTPUTMODE_NAS_ALSA_ANALOG){
            if (mDmcController != null) {
                mDmcController.disconnectDevice("", "");
            }
        } else if(outputMode == OUTPUTMODE_CHROMECAST) {
            if(mChromecastController != null) {
                mChromecastController.disconnectDevice("", "");
            }
        } else if(outputMode == OUTPUTMODE_NAS_BLUETOOTH) {
            if(mBluetoothController == null) {
                mBluetoothController = new BluetoothController(getApplicationContext(), outputDeviceInfo.getRenderAdapterID(), outputDeviceInfo.getRenderDeviceID());
                mBluetoothController.setHandlerCallback(serviceHandlerCallback);
            }
            if(mBluetoothController != null) {
                String adapterID = "";
                String deviceID = "";
                if(outputDeviceInfo != null && "Nas bluetooth device".equals(outputDeviceInfo.getRenderDeviceType())) {
                    adapterID = outputDeviceInfo.getRenderAdapterID();
                    deviceID = outputDeviceInfo.getRenderDeviceID();
                }
                mBluetoothController.disconnectDevice(adapterID, deviceID);
            }
        }
    }


    /**
     * Every button uses request code 0. The PendingIntents stay distinct because their actions
     * differ, and FLAG_UPDATE_CURRENT keeps each one up to date.
     */
    private PendingIntent generatePendingIntentByAction(String action) {
        Intent intent = new Intent(AudioPlayerService.this, AudioPlayerService.class);
        intent.setAction(action);
        return PendingIntent.getService(AudioPlayerService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the player screen, carrying the current server as the "server" extra when the API has
     * one.
     */
    private PendingIntent getAudioPlayerPendingIntent() {
        Intent intent = new Intent(AudioPlayerService.this, AudioPlayerActivity.class);
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if(mMusicStationAPI != null && mMusicStationAPI.getServer() != null) {
            intent.putExtra("server", mMusicStationAPI.getServer());
        }
        return PendingIntent.getActivity(AudioPlayerService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns null when there is no controller, when the status is 0, when it is 3 with an empty
     * queue, or when building throws; the caller then leaves the foreground. Status 4 keeps the
     * notification but drops every button. Otherwise the buttons are previous, play or pause, next
     * and clear, with the first three in the compact view. The title falls back to the file name
     * when the title is empty.
     */
    private Notification initNotification(Bitmap bitmap) {
        try {
            Notification notification = null;
            int playStatus;
            if (mPlayerCtrl != null) {
                playStatus = mPlayerCtrl.getPlayerStatus();
                boolean isPlaylistEmpty = mPlayerCtrl.getPlaylist() == null || mPlayerCtrl.getPlaylist().size() <= 0;
                // 0: stopped, 3: completed
                if (playStatus == 0 || (playStatus == 3 && isPlaylistEmpty)) {
                    return null;
                }
            } else {
                return null;
            }
            PendingIntent pviewIntent = getAudioPlayerPendingIntent();
            PendingIntent prevIntent = generatePendingIntentByAction(ACTION_PREVIOUS);
            PendingIntent playIntent = generatePendingIntentByAction(ACTION_PLAY_PAUSE);
            PendingIntent nextIntent = generatePendingIntentByAction(ACTION_NEXT);
            PendingIntent cleanIntent = generatePendingIntentByAction(ACTION_CLEAR_NOWPLAYING_LIST);

            String titleStr = "";
            String contentStr = "";
            String fileNameStr = "";
            if(mPlayerCtrl.getCurrentPlaybackFile() != null) {
                if(mPlayerCtrl.getCurrentPlaybackFile().getTitle() != null) {
                    titleStr = mPlayerCtrl.getCurrentPlaybackFile().getTitle();
                }
                if (mPlayerCtrl.getCurrentPlaybackFile().getFileName() != null) {
                    fileNameStr = mPlayerCtrl.getCurrentPlaybackFile().getFileName();
                }
                if(mPlayerCtrl.getCurrentPlaybackFile().getArtist() != null) {
                    contentStr = mPlayerCtrl.getCurrentPlaybackFile().getArtist();
                }
            }

            boolean isStopped = playStatus == 4;
            boolean isPlaying = (playStatus == 1);
            Notification.Builder builder;
            // The channel ID is the notification ID as text, matching the channel created in
            // onCreate.
            builder = new Notification.Builder(this, Integer.toString(mAudioNotificationID));
            builder.setSmallIcon(R.drawable.ic_launcher_qmusic);

            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
            builder.setContentIntent(pviewIntent);
            builder.setOnlyAlertOnce(true);
            builder.setContentTitle(titleStr.isEmpty() ? fileNameStr : titleStr);
            builder.setContentText(contentStr);

            if (!isStopped) {
                builder.addAction(R.drawable.qbu_btn_notification_previous, "Previous", prevIntent);
                if (isPlaying) {
                    builder.addAction(R.drawable.qbu_btn_notification_pause, "Pause", playIntent);
                } else {
                    builder.addAction(R.drawable.qbu_btn_notification_play, "Play", playIntent);
                }
                builder.addAction(R.drawable.qbu_btn_notification_next, "Next", nextIntent);
                builder.addAction(R.drawable.qbu_btn_notification_delete, "Clear", cleanIntent);
            }

            // MediaStyle is applied only when a session token exists, linking the notification to
            // the session's controls.
            if (MediaSessionHelper.getInstance().getMediaSession() != null && MediaSessionHelper.getInstance().getMediaSession().getSessionToken() != null) {
                if (!isStopped) {
                    builder.setStyle(new Notification.MediaStyle()
                            .setMediaSession((MediaSession.Token) MediaSessionHelper.getInstance().getMediaSession().getSessionToken().getToken())
                            .setShowActionsInCompactView(0, 1, 2));
                } else {
                    builder.setStyle(new Notification.MediaStyle()
                            .setMediaSession((MediaSession.Token) MediaSessionHelper.getInstance().getMediaSession().getSessionToken().getToken()));
                }
            }
            notification = builder.build();
            return notification;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * The first valid notification starts the foreground; later ones update it in place by ID, and
     * a null one leaves the foreground. Status 1 takes audio focus and the wake lock. It also
     * takes the Wi-Fi lock for network entries on the local player, and always for other
     * controllers. Status 2 drops both locks but keeps focus and the notification.
     */
    private void updateForegroundStatues(int playStatus, Bitmap cover) {
        Notification notification = initNotification(cover);
        if (notification != null) {
            if (isForegroundStarted) {
                NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
                notificationManager.notify(mAudioNotificationID, notification);
            } else {
                startForeground(mAudioNotificationID, notification);
                isForegroundStarted = true;
            }
        } else {
            stoppingForground();
            return;
        }
        switch (playStatus) {
            case 1: { // started
                changeAudioFocus(true);
                switchWakeLock(true);
                if (mPlayerCtrl instanceof AudioPlayerController) {
                    updateWifiLockByEntry(mAudioPlayerCtrl.getCurrentPlaybackFile());
                } else {
                    switchWifiLock(true);
                }
                break;
            }
            case 2: { // paused
                switchWakeLock(false);
                switchWifiLock(false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes the notification and drops audio focus and both locks; each release checks its own
     * state, so a second call does nothing more.
     */
    private void stoppingForground() {
        stopForeground(true);
        isForegroundStarted = false;
        changeAudioFocus(false);
        switchWakeLock(false);
        switchWifiLock(false);
    }

    public void volumeUp() {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.volumeUp();
        }
    }

    public void volumeDown() {
        if(mPlayerCtrl != null) {
            mPlayerCtrl.volumeDown();
        }
    }

    /**
     * Only the local and Chromecast controllers receive this; for other controllers the call is
     * ignored.
     */
    public void setPauseAfterPlayOnce(boolean enable) {
        if((mPlayerCtrl instanceof AudioPlayerController) || (mPlayerCtrl instanceof ChromecastController)) {
            mPlayerCtrl.setPauseAfterPlayOnce(enable);
        }
    }

    /**
     * Starts or stops the one-second progress ticks by status, publishes the status to the session
     * and the watch, then calls a copy of the UI listener set outside the lock, so a listener may
     * add or remove itself. Example: code 0 first stops the ticks, which emits code 13, so
     * listeners see 13 before 0. Code 13 falls to the default branch, so it never recurses.
     */
    private void doOnPlayerStatusChanged(int state) {
        switch (state) {
            case 0: // stopped
                doUpdatePlayProgress(false);
                break;
            case 1: // started
                doUpdatePlayProgress(true);
                break;
            case 2: // paused
            case 3: // completed
                doUpdatePlayProgress(false);
                break;
            default:
                break;
        }
        updateRemotePlaybackStatus(state);
        ArrayList<AudioPlayerStatusListener> listeners;
        synchronized(mPlayerStatusListenerList){
            listeners = new ArrayList<AudioPlayerStatusListener>(mPlayerStatusListenerList);
        }
        for(AudioPlayerStatusListener tmpListener: listeners) {
            tmpListener.onPlayerStatusChanged(state);
        }
    }

    /**
     * Acquires with no timeout, so the lock stays held until a status 2 update or
     * stoppingForground releases it.
     */
    private void switchWakeLock(boolean enable) {
        if (enable && mWakeLock!=null && mWakeLock.isHeld() == false) {
            mWakeLock.acquire();
            DebugLog.log("AudioPlayerService - WakeLock on");
        } else if (enable == false && mWakeLock!=null && mWakeLock.isHeld()) {
            mWakeLock.release();
            DebugLog.log("AudioPlayerService - WakeLock off");
        }
    }

    /**
     * Only a non-local entry needs Wi-Fi; a null or local entry releases the lock.
     */
    private void updateWifiLockByEntry(QCL_AudioEntry entry) {
        if (entry != null && !entry.isLocalFile()) {
            switchWifiLock(true);
        } else {
            switchWifiLock(false);
        }
    }

    private void switchWifiLock(boolean enable) {
        if (mWifiLock == null) {
            DebugLog.log("WifiLock is null!!!");
            return;
        }

        if (enable && mWifiLock.isHeld() == false) {
            mWifiLock.acquire();
            DebugLog.log("AudioPlayerService - WifiLock on");
        } else if (enable == false && mWifiLock.isHeld()) {
            mWifiLock.release();
            DebugLog.log("AudioPlayerService - WifiLock off");
        }
    }

    /**
     * Maps a status code to a session state and a watch state: 0 to NONE and 0, 2 to PAUSED and 2,
     * 3 to STOPPED and 1, 1 to PLAYING and 3, while 5 and 13 set only watch state 3. A session
     * state publishes the position, queue index and shuffle and repeat actions, then schedules a
     * recheck. A watch state sends either the remaining time for code 13 or a full status update
     * from a new thread.
     */
    private void updateRemotePlaybackStatus(int playerStatus) {
        int lastPlayerState = -1;
        int lastWatchPlayState = -1;
        switch (playerStatus) {
            case 0: // stopped
                lastPlayerState = PlaybackStateCompat.STATE_NONE;
                lastWatchPlayState = 0;
                break;

            case 2: // paused
                lastPlayerState = PlaybackStateCompat.STATE_PAUSED;
                lastWatchPlayState = 2;
                break;

            case 3: // completed
                lastPlayerState = PlaybackStateCompat.STATE_STOPPED;
                lastWatchPlayState = 1;
                break;

            case 1: // started
                lastPlayerState = PlaybackStateCompat.STATE_PLAYING;
                lastWatchPlayState = 3;
                break;

            case 5:
            case 13: // progress update
                lastWatchPlayState = 3;
                break;

            default:
                break;
        }
        if (lastPlayerState != -1) {
            long lastPosition = mPlayerCtrl.getCurrentPosition();
            final int crtAudioIndex = getCurrentAudioIndex();

            MediaSessionHelper helper = MediaSessionHelper.getInstance();
            PlaybackStateCompat playbackStateCompat = helper.makePlayState(lastPlayerState, lastPosition, crtAudioIndex);
            playbackStateCompat = helper.makeCustomActionState(this, playbackStateCompat, getShuffleMode(), getRepeatMode());
            DebugLog.log("updateRemotePlaybackStatus playerState :" + lastPlayerState + ",position :" + playbackStateCompat.getPosition());
            helper.updatePlayerState(playbackStateCompat);
            if (mCheckMediaSessionStatusThread != null) {
                mCheckMediaSessionStatusThread.interrupt();
            }
            final int finalLastPlayerState = lastPlayerState;
            // Re-send the state if the media session has not picked it up after 2 seconds
            mCheckMediaSessionStatusThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(2000);
                        MediaSessionHelper helper = MediaSessionHelper.getInstance();
                        PlaybackStateCompat playbackState = helper.getPlaybackState();
                        if(playbackState != null && (playbackState.getPosition() < 3000 || playbackState.getState() != finalLastPlayerState)) {
                            PlaybackStateCompat playbackStateCompat = helper.makePlayState(finalLastPlayerState, mPlayerCtrl.getCurrentPosition(), crtAudioIndex);
                            playbackStateCompat = helper.makeCustomActionState(getApplicationContext(), playbackStateCompat, getShuffleMode(), getRepeatMode());
                            DebugLog.log("updateRemotePlaybackStatus again playerState :" + finalLastPlayerState + ",duration :" + playbackStateCompat.getPosition());
                            if (!this.isInterrupted()) {
                                helper.updatePlayerState(playbackStateCompat);
                            }
                        }
                        if (mCheckMediaSessionStatusThread == this) {
                            mCheckMediaSessionStatusThread = null;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            mCheckMediaSessionStatusThread.start();
        }

        if(lastWatchPlayState != -1) {
            try {
                final int crtAudioIndex = getCurrentAudioIndex();
                getTitleName();
                QCL_AudioEntry currentFile = getCurrentFile();
                if(mUpdateWatchPlayStatusThread != null) {
                    mUpdateWatchPlayStatusThread.interrupt();
                }
                // Code 13 sends only the remaining time. Example: duration 240000 ms and position
                // 60000 ms send "180000".
                if(playerStatus == 13) {
                    long progress = mPlayerCtrl.getDuration() - mPlayerCtrl.getCurrentPosition();
                    new SendMessageThread(AudioPlayerService.this, "/music_play_progress_path", Long.toString(progress)).start();
                } else {
                    mUpdateWatchPlayStatusThread = new UpdateWatchPlayStatusThread(getApplicationContext(), lastWatchPlayState, crtAudioIndex
                            , mPlayerCtrl.hasNext(), mPlayerCtrl.hasPrevious(), getCurrentVolume(), 0, getMaxVolume(), getCurrentPosition(), currentFile);
                    mUpdateWatchPlayStatusThread.start();
                    mUpdateWatchPlayStatusThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Iterates while holding the set's lock, so listeners must not add or remove themselves here.
     * An exception from one listener is logged and the rest still run.
     */
    private void notifyPlayerStatusChange(int action) {
        synchronized(mPlayerStatusListenerList){
            for(AudioPlayerStatusListener tmpListener: mPlayerStatusListenerList) {
                try {
                    tmpListener.notifyChange(action);
                } catch (Exception e) {
                    DebugLog.log("AudioPlayerServicenotifyChange(): Failed to inform" + e);
                }
            }
        }
    }

    /**
     * Every listener is called. The result is true when at least one returns true, and false when
     * none do or there are none.
     */
    private boolean doOnAudioError(int what, int extra) {
        boolean ret = false;
        for(AudioErrorListener tmpListener: mAudioErrorListenerList) {
            if(tmpListener.onAudioError(what, extra)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Works only with a known server, whose unique ID ends all three keys. Saving a non-empty
     * queue stores the comma-joined entries, the current index and the position; each entry is
     * path/filename for a local file and the song ID otherwise. An empty queue or save false
     * removes the keys. Example: a local "/m" "a.mp3" followed by song 42 gives "/m/a.mp3,42".
     * commit() writes synchronously.
     */
    public void doSaveNowPlayingList(boolean save) {
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        if (mMusicStationAPI != null && mMusicStationAPI.getServer() != null) {
            mServer = mMusicStationAPI.getServer();
        }
        if(mServer != null) {
            try {
                SharedPreferences setting = null;
                SharedPreferences.Editor editor = null;
                setting = getApplicationContext().getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE);
                editor = setting.edit();
                ArrayList<QCL_AudioEntry> list = getQueue();
                int index = getCurrentAudioIndex();
                int pos = getCurrentPosition();
                if(save && list != null && !list.isEmpty()) {
                    String playlistStr = "";
                    for (int i = 0; i < list.size(); i++) {
                        QCL_AudioEntry entry = list.get(i);
                        playlistStr += (entry.isLocalFile() ? (entry.getPath() + "/" + entry.getFileName()) : entry.getSongID()) + ",";
                    }
                    // Drops the trailing comma the loop leaves after the last entry.
                    if(playlistStr.endsWith(",")) {
                        playlistStr = playlistStr.substring(0, playlistStr.length()-1);
                    }
                    editor.putString("now_playing_list_" + mServer.getUniqueID(), playlistStr);
                    editor.putInt("now_playing_song_index_" + mServer.getUniqueID(), index);
                    editor.putInt("now_playing_song_position_" + mServer.getUniqueID(), pos);
                    DebugLog.log("doSaveNowPlayingList Save!");
                } else {
                    editor.remove("now_playing_list_" + mServer.getUniqueID());
                    editor.remove("now_playing_song_index_" + mServer.getUniqueID());
                    editor.remove("now_playing_song_position_" + mServer.getUniqueID());
                    DebugLog.log("doSaveNowPlayingList Reset!");
                }
                editor.commit();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Starting removes any pending tick before posting one a second later, so repeated starts
     * never multiply the ticks. Stopping cancels the tick and emits one last code 13.
     */
    private void doUpdatePlayProgress(boolean start) {
        if (start) {
            mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
            mHandler.postDelayed(mUpdatePlayProgressRunnable, 1000L);
        } else {
            mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
            doOnPlayerStatusChanged(13);
        }
    }

    /**
     * Message 1 pauses playback. Message 2 starts the timer only when sleep mode is on and the
     * timer isn't running, so skipping tracks doesn't restart it. SLEEP_TIME is in minutes: 30
     * gives 1800000 ms. Messages handled off the main looper are dropped.
     */
    private Handler mSleepHandlerMessage = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {

                    case 1: // pause song
                        pause();
                        break;

                    case 2: // change sleep status
                        //Avoid restart Sleep mode Runnable when user click next/previous song.
                        if (SystemConfig.SLEEP_MODE && !mSleepManager.isRunning()) {
                            mSleepManager.start(SystemConfig.SLEEP_TIME * 60 * 1000);
                        }
                        break;

                    default:
                        break;
                }
            }
            return true;
        }
    });

    /**
     * Emits code 13 every second while posted; only doUpdatePlayProgress starts or cancels it.
     */
    private Runnable mUpdatePlayProgressRunnable = new Runnable() {
        @Override
        public void run() {
            doOnPlayerStatusChanged(13);
            mHandler.postDelayed(mUpdatePlayProgressRunnable, 1000L);
        }
    };

    private void setInternalHandlerCallback() {
        if(mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.setHandlerCallback(serviceHandlerCallback);
        }
        if(mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.setHandlerCallback(serviceHandlerCallback);
        }
        if(mDmcController != null) {
            mDmcController.setHandlerCallback(serviceHandlerCallback);
        }
        if(mChromecastController != null) {
            mChromecastController.setHandlerCallback(serviceHandlerCallback);
        }
        if(mBluetoothController != null) {
            mBluetoothController.setHandlerCallback(serviceHandlerCallback);
        }
    }

    /**
     * Controller messages reach the UI handler only on the main looper and only once a handler is
     * set; otherwise they are dropped. Returning true marks them handled either way.
     */
    private Handler serviceHandlerCallback = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if(mHandlerCallback != null) {
                    mHandlerCallback.dispatchMessage(msg);
                }
            }
            return true;
        }
    });


    private void internalControllerRelease() {
        if(mAudioPlayerCtrl != null) {
            mAudioPlayerCtrl.release();
        }
        if(mMusicRemoteCtrl != null) {
            mMusicRemoteCtrl.release();
        }
        if(mDmcController != null) {
            mDmcController.release();
        }
        if(mChromecastController != null) {
            mChromecastController.release();
        }
        if(mBluetoothController != null) {
            mBluetoothController.release();
        }
    }

    /**
     * Focus is requested only in streaming mode and only when not already held, and the bgm_state
     * parameter is set alongside it. Release abandons focus whenever it is held, in any mode.
     */
    private void changeAudioFocus(boolean acquire) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if(am != null) {
            if(acquire) {
                if(!mHasAudioFocus && mOutputMode == AudioPlayerService.OUTPUTMODE_STREAMING) {
                    int result = am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        am.setParameters("bgm_state=true");
                        mHasAudioFocus = true;
                    }
                }
            } else {
                if(mHasAudioFocus) {
                    am.abandonAudioFocus(mAudioFocusListener);
                    am.setParameters("bgm_state=false");
                    mHasAudioFocus = false;
                }
            }
        }
    }

    private AudioManager.OnAudioFocusChangeListener createOnAudioFocusChangeListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            private boolean mLossTransientCanDuck = false;
            private boolean mLossTransient = false;

            // A transient loss pauses and is remembered, so the next gain resumes playback. A duck
            // loss lowers the volume to the floor of 30 percent, and the next gain restores it;
            // for example, volume 15 ducks to 4. A permanent loss releases focus and pauses with
            // no later resume. All of this acts on the local controller only.
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        DebugLog.log("AUDIOFOCUS_GAIN: " + mLossTransientCanDuck + ", " + mLossTransient);

                        // Restore volume
                        if (mLossTransientCanDuck) {
                            if (mCurrentVolume != -1 && mAudioPlayerCtrl != null) {
                                mAudioPlayerCtrl.setVolume(mCurrentVolume);
                            }
                            mLossTransientCanDuck = false;
                        }

                        // Resume playback
                        if (mLossTransient) {
                            mAudioPlayerCtrl.play();
                            mLossTransient = false;
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        DebugLog.log("AUDIOFOCUS_LOSS");
                        changeAudioFocus(false);
                        if (mAudioPlayerCtrl != null && mAudioPlayerCtrl.isPlaying()) {
                            mAudioPlayerCtrl.pause();
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        DebugLog.log("AUDIOFOCUS_LOSS_TRANSIENT");
                        // Pause playback
                        if (mAudioPlayerCtrl != null && mAudioPlayerCtrl.isPlaying()) {
                            mLossTransient = true;
                            mAudioPlayerCtrl.pause();
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        DebugLog.log("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        // Lower the volume
                        if (mAudioPlayerCtrl != null && mAudioPlayerCtrl.isPlaying()) {
                            mCurrentVolume = mAudioPlayerCtrl.getCurrentVolume();
                            int duckVolume = (int)Math.floor(mCurrentVolume * 0.3);
                            mAudioPlayerCtrl.setVolume(duckVolume);
                            mLossTransientCanDuck = true;
                        }
                        break;
                }

            }
        };
    }

    /**
     * Needs storage permission on the stored context. With it, the method plays the download
     * folder's audio from the first file, or tells the watch there is no content, and returns true
     * either way. Without it, it asks the watch to show a permission message and returns false.
     */
    private boolean playOfflineSongList() {
        if(CommonResource.hasStoragePermission(mContext)) {
            ArrayList<QCL_AudioEntry> fileList = FileListManagerUtil.getAudioListInFolder(FileListManagerUtil.getDownloadPath(this), this, false);
            if(fileList != null && !fileList.isEmpty()) {
                changePlaylistAndPlay(fileList, fileList.get(0), 0);
            } else {
                new SendListToWatchThread(getApplicationContext(), "/music_playing_list_path", WatchDefineValue.Error_NoContent, null).start();
            }
            return true;
        } else {
            new SendMessageThread(getApplicationContext(), "/show_message", "watch_no_permission").start();
            return false;
        }
    }

    /**
     * Dispatches watch messages by path, decoding payloads as strings in the platform charset.
     * Handled paths return early; any other path is logged as unknown.
     */
    private MessageClient.OnMessageReceivedListener mWatchMessageReceived = new MessageClient.OnMessageReceivedListener() {
        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            String linkID;
            byte[] bytes;
            String messagePath = messageEvent.getPath();
            switch (messagePath) {
                case "/update_playlist_collection":
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                    if (mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
                        loadOnlineChildList(messagePath, mMusicStationAPI, messageEvent.getRequestId());
                    } else {
                        new SendListToWatchThread(getApplicationContext(), "/music_play_list_collection_path", WatchDefineValue.Error_NeedLoginQmuisc, null).start();
                    }
                    return;
                // The payload is a playlist link ID, passed to loadOnlineChildList unchanged.
                case "/play_selected_playlist":
                    byte[] byteArray = messageEvent.getData();
                    linkID = new String(byteArray);
                    DebugLog.log("Wearable selected playlist linkId:" + linkID);
                    if (mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
                        loadOnlineChildList(linkID, mMusicStationAPI, messageEvent.getRequestId());
                    } else {
                        new SendMessageThread(AudioPlayerService.this, "/show_message", "watch_not_login").start();
                    }
                    return;
                // Control words other than the four below are ignored.
                case "/music_control":
                    bytes = messageEvent.getData();
                    linkID = new String(bytes);
                    switch(linkID) {
                        case "do_play":
                            play();
                            return;
                        case "do_pause":
                            pause();
                            return;
                        case "do_next":
                            playNext();
                            return;
                        case "do_previous":
                            playPrevious();
                            return;
                    }
                    return;
                case "/volume_control":
                    // A payload that isn't an integer is ignored silently.
                    try {
                        bytes = messageEvent.getData();
                        String volumeStr = new String(bytes);
                        int vol = Integer.parseInt(volumeStr);
                        setVolume(vol);
                    } catch (Exception e) {}
                    return;

                case "/music_play_default_playlist":
                    byte[] buffer = messageEvent.getData();
                    String defaultPlaylistId = new String(buffer);
                    DebugLog.log("Wearable message:" + defaultPlaylistId);
                    switch (defaultPlaylistId) {
                        case "default_playlist_downloaded_song":
                            // Only the downloaded-songs case replies with the request ID, and only
                            // when playOfflineSongList returned true.
                            if (!playOfflineSongList()) {
                                return;
                            } else {
                                new SendMessageThread(AudioPlayerService.this, "/phone_get_msg_with_request_id", Integer.toString(messageEvent.getRequestId())).start();
                            }
                            break;
                        case "default_playlist_frequently_play":
                        case "default_playlist_random_100":
                        case "default_playlist_recently_add":
                            mMusicStationAPI = CommonResource.getMusicStationAPI();
                            if (mMusicStationAPI != null && mMusicStationAPI.getSession() != null) {
                                loadOnlineChildList(defaultPlaylistId, mMusicStationAPI, messageEvent.getRequestId());
                            } else {
                                new SendMessageThread(AudioPlayerService.this, "/show_message", "watch_not_login").start();
                            }
                            return;
                    }
                    return;
                case "/update_volume":
                    new SendMessageThread(AudioPlayerService.this, "/music_volume", Integer.toString(mPlayerCtrl.getCurrentVolume())).start();
                    return;
                // The status is read on the listener's thread, then published from a new thread.
                case "/update_watch_play_status":
                    final int playerStatus = getCurrentPlayerStatus();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            updateRemotePlaybackStatus(playerStatus);
                        }
                    }.start();
                    return;
                case "/update_watch_playing_list":
                    Context context = getApplicationContext();
                    ArrayList<QCL_AudioEntry> playingListTmp = getQueue();
                    new SendListToWatchThread(context, "/music_playing_list_path", playingListTmp).start();
                    return;

                // The payload is a queue index. An index past the end of the queue skips playback,
                // but the watch is still told to open the player screen.
                case "/play_selected_audio":
                    byte[] selectedByteArray = messageEvent.getData();
                    String selectedMessageStr = new String(selectedByteArray);
                    try {
                        int selectedAudioIndex = Integer.parseInt(selectedMessageStr);
                        final ArrayList<QCL_AudioEntry> savedList = getQueue();
                        if (selectedAudioIndex < savedList.size()) {
                            QCL_AudioEntry playSelItem = savedList.get(selectedAudioIndex);
                            play(playSelItem);
                        }
                        Context context1 = AudioPlayerService.this.getApplicationContext();
                        new SendMessageThread(context1, "/start_player_activity", "").start();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return;
            }
            DebugLog.log("Unknown wearable message:" + messageEvent.toString());
        }
    };

    /**
     * Passes -1 as the request ID.
     */
    private void loadOnlineChildList(String linkId, final MusicStationAPI musicStationAPI) {
        loadOnlineChildList(linkId, musicStationAPI, -1);
    }

    /**
     * Refreshes the session first. The watch's default-playlist names and the collection path are
     * mapped to fixed link IDs; any other value passes through as a link ID. The loaded list goes
     * to a watch callback tied to requestId.
     */
    private void loadOnlineChildList(String linkId, final MusicStationAPI musicStationAPI, int requestId) {
        musicStationAPI.checkSession();
        switch (linkId) {
            case "default_playlist_frequently_play":
                linkId = "QMUSIC_ANDROID_AUTO_FREQUENTLY_PLAY";
                break;
            case "default_playlist_random_100":
                linkId = "QMUSIC_ANDROID_AUTO_RANDOM_100";
                break;
            case "default_playlist_recently_add":
                linkId = "QMUSIC_ANDROID_AUTO_RECENTLY_ADD";
                break;
            case "/update_playlist_collection":
                linkId = "QMUSIC_ANDROID_AUTO_PLAYLIST";
                break;
        }
        loadChildList(linkId, musicStationAPI, new GetListTaskForWatchCallback(getApplicationContext(), requestId), requestId);
    }
}
