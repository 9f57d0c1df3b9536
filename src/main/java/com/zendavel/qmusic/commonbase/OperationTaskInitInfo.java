package com.zendavel.qmusic.commonbase;

import android.content.Context;

import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * What an OperationAsyncTask works with: a context, the NAS and the music-service API for that
 * NAS, taken when the info is made.
 */
public class OperationTaskInitInfo {

    private final Context mContext;
    private final QCL_Server mServer;
    private final MusicStationAPI mMusicStationAPI;

    public OperationTaskInitInfo(Context context, QCL_Server server) {
        mContext = context;
        mServer = server;
        MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();
        // The app-wide API serves its own NAS; another NAS gets the API kept for it.
        if (musicStationAPI != null && server != null && context != null
                && musicStationAPI.getServer() != null && !server.equals(musicStationAPI.getServer())) {
            musicStationAPI = CommonResource.getMusicStationAPIByServer(context, server);
        }
        mMusicStationAPI = musicStationAPI;
    }

    public Context getContext() {
        return mContext;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    /**
     * The API for the server, or null when none is made yet (the task then uses or makes the
     * app-wide one).
     */
    public MusicStationAPI getMusicStationAPI() {
        return mMusicStationAPI;
    }
}
