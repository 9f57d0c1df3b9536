/*
 * Publishes a snapshot of the phone's playback state to the watch as one data item at the playback
 * status path. The constructor captures the state, index, next and previous availability, volume
 * range and level, position, and the current audio entry. initDataMap() writes these into the map
 * when the inherited run() executes on the worker thread. Entry-specific keys are written only
 * when an entry is present, and the index only when it is not -1.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.StringUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

public class UpdateWatchPlayStatusThread extends DataItemGeneratorThread {
    /**
     * -1 means there is no current index and keeps the index key out of the map.
     */
    private int crtAudioIndex = -1;
    private int crtState = -1;
    private QCL_AudioEntry crtAudio = null;

    private boolean hasNext = false;
    private boolean hasPrevious = false;
    private int volume = 0;
    private int minVolume = 0;
    /**
     * Defaults describe a 0 to 100 range, but the constructor replaces both bounds with the
     * caller's values.
     */
    private int maxVolume = 100;
    private long currentPosition = 0;
    public UpdateWatchPlayStatusThread(Context context, int state, int audioIndex, boolean hasNext, boolean hasPrevious, int currentVolume, int minVolume, int maxVolume,long currentPosition, QCL_AudioEntry audio)
    {
        super(context);
        crtState = state;
        crtAudioIndex = audioIndex;
        this.hasNext = hasNext;
        this.hasPrevious = hasPrevious;
        volume = currentVolume;
        this.minVolume = minVolume;
        this.maxVolume = maxVolume;
        crtAudio = audio;
        this.currentPosition = currentPosition;
    }



    /** A status too large for one item goes as an asset at the status path. */
    @Override
    public String getPath() {
        return "/music_playback_status";
    }

    @Override
    protected PutDataMapRequest initDataMap() {
        PutDataMapRequest request = PutDataMapRequest.create("/music_playback_status");

        DataMap dataMap = request.getDataMap();

        dataMap.putInt("watch_key_current_play_status", crtState);

        // Title and cover URL are derived here, but they are stored below only when an entry
        // exists.
        String audioTitle = StringUtil.getAudioTitle(crtAudio);
        String coverUrl = CommonResource.generateCoverUrl(mAppContext, crtAudio, false);

        // Example: an index of 3 writes watch_key_current_audio_index as 3, while -1 leaves the
        // key absent.
        if(crtAudioIndex != -1)
            dataMap.putInt("watch_key_current_audio_index", crtAudioIndex);
        if(crtAudio!=null)
        {
            dataMap.putString("watch_key_title", audioTitle);
            dataMap.putString("watch_key_current_audio_image_url", coverUrl);
            dataMap.putString("watch_key_artist", crtAudio.getArtist());
            dataMap.putString("watch_key_duration", crtAudio.getAudioPlayTime());
            dataMap.putString("watch_key_duration", crtAudio.getAudioPlayTime());
        }
        // Navigation flags, volume range and level, and position are written on every update,
        // whether or not an audio entry exists.
        dataMap.putBoolean("watch_has_next_audio", hasNext);
        dataMap.putBoolean("watch_has_previous_audio", hasPrevious);
        dataMap.putInt("watch_key_volume_min", minVolume);
        dataMap.putInt("watch_key_volume_max", maxVolume);
        dataMap.putInt("watch_key_volume_current", volume);
        dataMap.putLong("watch_key_current_position", currentPosition);
        return request;
    }
}
