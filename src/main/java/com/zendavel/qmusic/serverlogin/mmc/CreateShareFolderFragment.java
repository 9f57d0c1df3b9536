/*
 * Lets the user create a new share folder on a Music Station server and lists the disk volumes or
 * pools it can go on. init must run first: it creates the command controller and resolves the API
 * object that every other method checks or uses. getDiskVolumeList calls the API on the calling
 * thread. createShareFolder calls it on a new thread and reports the outcome through the inherited
 * close-page handler. cancel aborts whatever request the shared controller is running.
 */
package com.zendavel.qmusic.serverlogin.mmc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.base.ui.activity.mmc.QBU_CreateShareFolderFragment;
import com.qnapcomm.base.ui.activity.mmc.QBU_UserHomeFolderVolumePoolItem;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_Server;

import java.util.List;

public class CreateShareFolderFragment  extends QBU_CreateShareFolderFragment {
    /**
     * Server read from the launching intent's "server" extra, used only when no shared API object
     * exists.
     */
    private QCL_Server currentServer = null;
    private MusicStationAPI mMusicStationAPI = null;
    /**
     * One controller shared by all requests; each call resets it first, so state from an earlier
     * or cancelled request does not carry over.
     */
    private QBW_CommandResultController mCommandResultController = null;

    @Override
    protected void cancel() {
        if(mCommandResultController!=null) {
            mCommandResultController.cancel();
        }
    }

    @Override
    protected String getUplpadFileDisplayInfo() {
        return getResources().getString(R.string.str_music);
    }

    @Override
    protected boolean createShareFolder(final String folderName, final QBU_UserHomeFolderVolumePoolItem volume) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                // A missing API or an empty name skips the request and leaves result false, so the
                // page still gets a failure message.
                if(mMusicStationAPI!=null&&!TextUtils.isEmpty(folderName)){
                    try {
                        mCommandResultController.reset();
                        // The location id depends on the item kind: a volume sends volumeValue and
                        // a pool sends poolID, with isVolume passed alongside so the server can
                        // tell them apart.
                        result = mMusicStationAPI.createShareFolder(folderName, volume.isVolume(), volume.isVolume()?volume.volumeValue:volume.poolID, mCommandResultController);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Posted even after an exception; what is 1 on success and 0 on failure.
                Message msg = Message.obtain();
                msg.what = result?1:0;
                mclosePageHandler.sendMessage(msg);
            }
        }).start();
        return false;
    }

    @Override
    protected List<QBU_UserHomeFolderVolumePoolItem> getDiskVolumeList() {
        List<QBU_UserHomeFolderVolumePoolItem> diskVolumeList = null;
        if(mMusicStationAPI == null){
            return diskVolumeList;
        }
        try {
            mCommandResultController.reset();
            diskVolumeList = mMusicStationAPI.getDiskVolumeList(mCommandResultController);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return diskVolumeList;
    }

    @Override
    protected CreateShareFolderStyle getCreateShareFolderStyle() {
        return CreateShareFolderStyle.STYLE_2;
    }

    @Override
    protected boolean init(ViewGroup container) {
        mCommandResultController = new QBW_CommandResultController();
        Bundle argument = getArguments();
        // Arguments are expected to hold the launching Intent under the key "Intent"; both a null
        // Bundle and a missing Intent leave currentServer null.
        Intent intent =  argument==null?null:(Intent)argument.getParcelable("Intent");
        if(intent!=null){
            currentServer = intent.getParcelableExtra("server");
        }

        // Prefers the shared API instance and builds one for currentServer only if none exists.
        if(mMusicStationAPI == null)
            mMusicStationAPI = CommonResource.getMusicStationAPI();

        if(mMusicStationAPI == null)
            mMusicStationAPI = CommonResource.getMusicStationAPIByServer(getActivity(),currentServer);
        return super.init(container);
    }
}
