/*
 * Keeps one shared object that turns media-button handling by the headset receiver on or off for
 * the whole app. init must run first. turnOnOffHeadsetControl then caches the audio service and
 * the receiver's component name on first use, registers or unregisters the receiver for media
 * buttons, and enables or disables that receiver component to match.
 */
package com.zendavel.qmusic.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.zendavel.qmusic.audioplayer.MediaButtonIntentReceiver;
import com.qnapcomm.debugtools.DebugLog;

public class HeadsetControlManager {

    private static HeadsetControlManager mThis = null;
    private AudioManager mAudioManager = null;
    private ComponentName mHeadsetRemoteControlResponder = null;
    private Context mContext = null;

    /**
     * Synchronized so that two threads calling it at once cannot create two instances.
     */
    public static synchronized HeadsetControlManager getSingletonObject() {
        if (mThis == null) {
            mThis = new HeadsetControlManager();
        }
        return mThis;
    }

    public void init(Context c) {
        // Only the application context is stored, so the singleton does not hold on to an
        // Activity.
        mContext = c.getApplicationContext();
    }

    public boolean turnOnOffHeadsetControl(boolean isOn) {
        if (mContext == null) {
            DebugLog.log("Headset control manager is not init");
            // Returns false without touching the audio service or the component state when init
            // has not been called.
            return false;
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mHeadsetRemoteControlResponder == null) {
            mHeadsetRemoteControlResponder = new ComponentName(mContext.getPackageName(), MediaButtonIntentReceiver.class.getName());
        }
        int enableState = 0;
        if (isOn == true) {
            mAudioManager.registerMediaButtonEventReceiver(mHeadsetRemoteControlResponder);
            enableState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        else {
            mAudioManager.unregisterMediaButtonEventReceiver(mHeadsetRemoteControlResponder);
            enableState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        PackageManager pm = mContext.getPackageManager();
        // DONT_KILL_APP lets the enabled state change without the system stopping the app.
        pm.setComponentEnabledSetting(mHeadsetRemoteControlResponder, enableState, PackageManager.DONT_KILL_APP);
        return true;
    }
}
