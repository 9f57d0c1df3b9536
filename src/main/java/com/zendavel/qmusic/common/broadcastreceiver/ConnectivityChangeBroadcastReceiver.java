/*
 * Reacts to network connectivity broadcasts and debounces the reconnect and teardown work behind a
 * three-second timer. onReceive ignores the broadcast unless the app is in the foreground,
 * downloading or playing. Otherwise a worker thread reads the network state and restarts or stops
 * the local transfer HTTP server when privacy consent was given. It then cancels and restarts the
 * shared DelayConnectTimer with a connect or disconnect flag. When the timer finishes, a second
 * thread drops cloud sessions, re-checks the server session with an optional replay of streamed
 * audio, and resumes unfinished downloads.
 */
package com.zendavel.qmusic.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Parcelable;

import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.qnapcomm.base.ui.activity.passcode.QBU_ForegroundCallbacks;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.startupwizard.QCL_NewPrivacyUtil;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.debugtools.DebugLog;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Shared between broadcasts until the timer finishes; onFinish resets it to null, so the next
     * broadcast builds a fresh timer with both flags cleared.
     */
    private ConnectivityChangeBroadcastReceiver.DelayConnectTimer mDelayConnectTimer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent fromTheIntent = intent;
        final Context fromContext = context;
        boolean isDownloading=false;
        boolean isPlaying=false;
        if(DownloadManager.getInstance()!=null && DownloadManager.getInstance().isDownloading()) {
            isDownloading = true;
        }
        if(AudioPlayerManager.getInstance()!=null && AudioPlayerManager.getInstance().isPlaying()) {
            isPlaying = true;
        }
        // A broadcast that arrives while the app is off screen with nothing in flight is dropped,
        // so no session work happens when the app is idle.
        if(!QBU_ForegroundCallbacks.get().isForeground() && !isDownloading && !isPlaying) {
            return;
        }
        if(mDelayConnectTimer==null){
            // Duration and tick interval are both 3000 ms, so the timer only waits three seconds
            // and onTick has nothing to do.
            mDelayConnectTimer=new DelayConnectTimer(fromContext,3000,3000);

        }
        // The worker below keeps this timer: the field may turn null meanwhile, when the timer ends.
        final DelayConnectTimer delayConnectTimer = mDelayConnectTimer;

        Thread checkSession=new Thread() {
            @Override
            public void run() {
                super.run();
                DebugLog.log("ConnectivityChangeBroadcastReceiver()");
                // The extra is read under the key "networkInfo"; a missing value or one of another
                // type leaves isConnected false, and the code then treats the broadcast as a
                // disconnect.
                Parcelable parcelable = fromTheIntent.getParcelableExtra("networkInfo");
                boolean isConnected = false;
                NetworkInfo networkInfo = null;
                if(parcelable instanceof NetworkInfo) {
                    networkInfo = (NetworkInfo) parcelable;
                    if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                    }
                }
                if (QCL_NewPrivacyUtil.isUserAccept(fromContext)) {
                    QBW_NetworkUtil.updateNetworkInfo(fromContext);
                    // Connective type 1 is the case this code logs as disconnected, and the
                    // transfer server is stopped. In any other case the server is restarted, stop
                    // then start, only when its IP address has changed.
                    if (QBW_NetworkUtil.getConnectiveType() == 1) {
                        DebugLog.log("Network is disconnected");
                        CommonResource.startTransferHttpServer(fromContext, false, "");
                    } else if (CommonResource.isTransferHttpServerIPAddressChanged(fromContext)) {
                        CommonResource.startTransferHttpServer(fromContext, false, "");
                        CommonResource.startTransferHttpServer(fromContext, true, "");
                    }
                }
                // Cancelling before starting makes each new broadcast restart the three-second
                // wait, so a burst of changes leads to a single onFinish; it also interrupts any
                // session check still running.
                delayConnectTimer.interrupt();
                // The flags are only ever set to true on the same timer, so a disconnect followed
                // by a connect within one wait leaves both set, and onFinish tears down first and
                // then reconnects.
                if(isConnected){
                    // networkInfo is non-null here because isConnected only becomes true after the
                    // instanceof check.
                    delayConnectTimer.setNeedReconnect(true,networkInfo.getType());

                }else{
                    delayConnectTimer.setNeedDisconnect(true);
                }
                DebugLog.log("mDelayConnectTimer start");
                delayConnectTimer.start();
            }
        };
        checkSession.start();

    }

    private class DelayConnectTimer extends CountDownTimer {
        private Context mContext;
        private boolean mNeedDisconnect=false;
        private boolean mNeedReconnect=false;
        private int mConnectType=-1;

        public DelayConnectTimer(Context context, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mContext = context;
        }

        public void setNeedDisconnect(boolean needDisconnect){
            mNeedDisconnect=needDisconnect;
        }

        /**
         * Also stores the ConnectivityManager network type, which the Wi-Fi-only download rule in
         * onFinish reads; it stays -1 if no connect was seen.
         */
        public void setNeedReconnect(boolean needReconnect, int ConnectType){
            mNeedReconnect=needReconnect;
            mConnectType=ConnectType;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            // The teardown, the session check and the download restart run on a new thread rather
            // than inside the timer callback.
            Thread centreReconnect=new Thread(){
                @Override
                public void run() {
                    super.run();
                    DebugLog.log("mDelayConnectTimer onFinish");
                    // Teardown closes the prepared cloud connection, then removes all QUTK entries
                    // and all cloud sessions.
                    if(mNeedDisconnect){
                        CloudAPIController.getInstance().closePreparedConnection();
                        QBW_SessionManager.getSingletonObject().removeAllQUTK();
                        DebugLog.log("20230111 - removeAllTUTK in background!!");
                        CloudAPIController.getInstance().removeAllSession();
                        DebugLog.log("20230505 - QUTK released");
                        DebugLog.log("20230111 - TutckConnection released");
                    }
                    // A reconnect needs both the flag and a network that is available at the
                    // moment the timer ends.
                    if(mNeedReconnect && QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                        AudioPlayerManager audioPlayerManager=AudioPlayerManager.getInstance();
                        QCL_AudioEntry qclAudioEntry=null;
                        Runnable r = null;
                        if(audioPlayerManager!=null){
                            qclAudioEntry=audioPlayerManager.getCurrentPlaybackFile();
                            // Only a track that is not a local file gets a replay runnable, which
                            // is handed to the session check; otherwise null is passed.
                            if(qclAudioEntry!=null && !qclAudioEntry.isLocalFile()) {
                                r = audioPlayerManager.createReplayVlcRunnable();
                            }
                        }
                        MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();
                        if (musicStationAPI != null) {
                            musicStationAPI.checkSessionByLastThread(r,false);

                        }
                        // Example: with SystemConfig.WIFI_ONLY true and mConnectType TYPE_MOBILE,
                        // downloads are not resumed; with TYPE_WIFI, or with WIFI_ONLY false, they
                        // are.
                        if(!SystemConfig.WIFI_ONLY || mConnectType==ConnectivityManager.TYPE_WIFI) {
                            DownloadManager downloadManager = DownloadManager.getInstance();
                            // The incomplete count arrives as a string and is parsed, and tasks
                            // restart only when it is above zero.
                            if (downloadManager != null && Integer.parseInt(downloadManager.getDownloadIncompleteCount()) > 0) {
                                downloadManager.startAllIncompleteTasks();
                            }
                        }
                    }
                }
            };
            centreReconnect.start();
            // Clearing the outer field lets the next broadcast create a new timer, while a worker
            // that still holds this one keeps its own reference.
            mDelayConnectTimer=null;
        }
        /**
         * Stops any session check in progress, then cancels the countdown so onFinish does not
         * fire for the previous wait.
         */
        public void interrupt(){
            MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();
            if (musicStationAPI != null) {
                musicStationAPI.interruptCheckSessionThread();
            }
            cancel();
        }
    }
}
