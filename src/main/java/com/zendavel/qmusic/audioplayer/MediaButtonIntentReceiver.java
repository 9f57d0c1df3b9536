package com.zendavel.qmusic.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.qnapcomm.debugtools.DebugLog;

/**
 * Turns media button presses (headset, Bluetooth car kit, lock screen controls sent through the
 * media session) into player service commands. Only the press of a key acts, not its release or
 * auto-repeat: the headset button and play/pause toggle, play, pause, stop, next and previous
 * keys do what they say. Other keys and other intents are left alone.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        String command = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = AudioPlayerService.CMD_TOGGLE_PLAY_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = AudioPlayerService.CMD_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = AudioPlayerService.CMD_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = AudioPlayerService.CMD_STOP;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = AudioPlayerService.CMD_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = AudioPlayerService.CMD_PREVIOUS;
                break;
            default:
                break;
        }
        if (command != null) {
            DebugLog.log("MediaButtonIntentReceiver: " + command);
            Intent serviceIntent = new Intent(context, AudioPlayerService.class);
            serviceIntent.putExtra(AudioPlayerService.CMD_NAME, command);
            context.startService(serviceIntent);
        }
    }
}
