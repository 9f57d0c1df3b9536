package com.zendavel.qmusic.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.qnapcomm.debugtools.DebugLog;

/**
 * Pauses playback when the audio is about to come out of the speaker (headphones unplugged, a
 * Bluetooth headset gone). The player service registers it while it runs and gets the pause as a
 * command.
 */
public class AudioNoisyEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            DebugLog.log("AudioNoisyEventReceiver: audio becoming noisy, pause");
            Intent command = new Intent(context, AudioPlayerService.class);
            command.putExtra(AudioPlayerService.CMD_NAME, AudioPlayerService.CMD_PAUSE);
            context.startService(command);
        }
    }
}
