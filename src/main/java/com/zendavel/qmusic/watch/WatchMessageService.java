/*
 * Listens for messages from the watch and makes sure the phone's audio player service is running
 * when asked. Only the wake-up path is acted on. On that path, it scans the running services for
 * AudioPlayerService by class name and starts the service when no match is found. The lifecycle
 * overrides only log and defer to the base listener service.
 */
package com.zendavel.qmusic.watch;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;

public class WatchMessageService extends WearableListenerService {
    private final static String TAG = "WatchMessageService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, " onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, " onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {


        // Any other message path falls through the switch with no action.
        switch (messageEvent.getPath()) {
            case "/wake_up_qmusic_audio_play_service":
            {
                Log.i(TAG, " onMessage :"+messageEvent.getPath());
                // check audio play service alive
                if(!checkAudioService()){
                    Log.i(TAG, " try start audioPlayService");
                    // Started with a plain explicit intent carrying no extras.
                    Intent service = new Intent(this, AudioPlayerService.class);
                    startService(service);
                }
                break;
            }
        }

    }

    /**
     * Returns true on the first running service whose class name equals AudioPlayerService's, and
     * false when none match; on newer Android versions getRunningServices reports only the
     * caller's own services, which still includes this app's player service.
     */
    boolean checkAudioService() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
