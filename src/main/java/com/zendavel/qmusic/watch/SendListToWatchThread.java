/*
 * Packs a list of audio entries into a data map for the watch and publishes it through the
 * inherited run(). For a success code, it flattens the entries into six parallel string lists plus
 * an entry count. Each list is filled in the same loop order, so index i in every list describes
 * the same entry. For any other code, only the result code is written. The path passed in serves
 * as both the item path and the asset path for oversized payloads.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.zendavel.qmusic.common.WatchDefineValue;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class SendListToWatchThread extends DataItemGeneratorThread {
    private String path = null;
    /**
     * The three-argument constructor sets this to Error_None; the four-argument form overwrites it
     * after delegating.
     */
    private int errorCode = -1;
    private ArrayList<QCL_AudioEntry> audioList = null;
    public SendListToWatchThread(Context context, String path, ArrayList<QCL_AudioEntry> list){
        super(context);
        this.path = path;
        errorCode = WatchDefineValue.Error_None;
        this.audioList = list;
    }

    public SendListToWatchThread(Context context, String path, int errorCode, ArrayList<QCL_AudioEntry> list){
        this(context, path, list);
        this.errorCode = errorCode;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    protected PutDataMapRequest initDataMap() {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        DataMap dataMap = request.getDataMap();
        if(errorCode== WatchDefineValue.Error_None) {
            // audioList must be non-null on this branch, since its size is read here and it is
            // iterated below.
            ArrayList<String> linkIDList = new ArrayList<>(audioList.size());
            ArrayList<String> titleList = new ArrayList<>(audioList.size());
            ArrayList<String> artistList = new ArrayList<>(audioList.size());
            ArrayList<String> albumList = new ArrayList<>(audioList.size());
            ArrayList<String> durationList = new ArrayList<>();
            ArrayList<String> audioTypeList = new ArrayList<>(audioList.size());
            for (QCL_AudioEntry audioEntry : audioList) {
                linkIDList.add(audioEntry.getLinkID());
                albumList.add(audioEntry.getAlbum());
                durationList.add(audioEntry.getAudioPlayTime());
                audioTypeList.add(audioEntry.getType());
                artistList.add(audioEntry.getArtist());
                String title = audioEntry.getTitle();
                // A null or empty title falls back to the file name, so the watch still has a
                // label to show.
                if(title==null || title.isEmpty())
                {
                    title = audioEntry.getFileName();
                }
                titleList.add(title);
            }
            dataMap.putInt("watch_key_size", audioList.size());
            dataMap.putStringArrayList("watch_key_link_id", linkIDList);
            dataMap.putStringArrayList("watch_key_title", titleList);
            dataMap.putStringArrayList("watch_key_list_artist", artistList);
            dataMap.putStringArrayList("watch_key_album", albumList);
            dataMap.putStringArrayList("watch_key_duration", durationList);
            dataMap.putStringArrayList("watch_key_audio_type", audioTypeList);
        }

        // Written for every code, so the watch can tell success from a failure such as
        // Error_NoContent that carries no lists.
        dataMap.putInt("watch_key_request_result_code", errorCode);
        return request;
    }
}
