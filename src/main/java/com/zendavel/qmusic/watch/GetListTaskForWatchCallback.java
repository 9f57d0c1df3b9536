/*
 * Handles the result of a list fetch requested by the watch and relays the outcome. On success, a
 * GET_PLAYLIST result is published as a list data item on the playlist collection path, with an
 * error code saying whether any entries came back. Any other action code replaces the phone's
 * playlist with the fetched entries, starts the first one, and messages the watch with the request
 * id. An empty result for such an action instead asks the watch to show an empty-playlist message.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.WatchDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public class GetListTaskForWatchCallback implements OperationTaskCallback {
    private Context mAppContext = null;
    /**
     * Sent back to the watch as the message body once playback starts, so the watch can match the
     * reply to the request it made.
     */
    private int requestId = 0;
    public GetListTaskForWatchCallback(Context context, int requestId)
    {
        mAppContext = context;
        this.requestId = requestId;
    }
    @Override
    public void onPreparing() {

    }

    @Override
    public void onCompleted(OperationTaskResult result) {
        if(result.getActionResult()== 0)
        {
            ArrayList<QCL_AudioEntry> audioEntryList = result.getAudioListInfo().getAudioEntryList();
            // Only GET_PLAYLIST is sent to the watch as a list; every other action code is handled
            // as play-now.
            boolean copyingPlaylist = (result.getActionCode()== OperationTaskDefineValue.ActionCode.GET_PLAYLIST)?true:false;

            if(audioEntryList!=null && audioEntryList.size()>0) {
                if(copyingPlaylist) {
                    new SendListToWatchThread(mAppContext, "/music_play_list_collection_path", WatchDefineValue.Error_None, audioEntryList).start();
                }else
                {
                    AudioPlayerManager audioPlayerManager = AudioPlayerManager.getInstance();
                    if(audioPlayerManager!=null){
                        // Starts playback at index 0, the first fetched entry.
                        audioPlayerManager.changePlaylistAndPlay(null, audioEntryList,audioEntryList.get(0),0,null,false);
                    }
                    new SendMessageThread(mAppContext, "/phone_get_msg_with_request_id", Integer.toString(requestId)).start();
                }
            }else
            {
                if(copyingPlaylist){
                    // The list may be null or empty here; SendListToWatchThread reads it only for
                    // Error_None, so with this code the watch receives just the result code.
                    new SendListToWatchThread(mAppContext, "/music_play_list_collection_path", WatchDefineValue.Error_NoContent, audioEntryList).start();
                }else
                {
                    new SendMessageThread(mAppContext, "/show_message", "watch_play_empty_playlist").start();
                }
            }
        }else if(result.getActionResult()== -1)
        {
            mAppContext.getString(R.string.str_get_random_song_failed);
        }
    }

    @Override
    public void onCancelled() {

    }

}
