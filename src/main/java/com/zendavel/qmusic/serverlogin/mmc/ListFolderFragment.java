/*
 * Lists the server's share folders and saves the user's selection as the Music Station MMC source
 * folders. init must run before the other methods because it sets up the command controller, host
 * activity and API object. Both network calls run on new threads. getShareFolderList fills the
 * inherited shareFolderList and then signals mUpdateListHandler, while setMMCContent reports
 * through mclosePageHandler with what 1 or 0. gotoCreateShareFolderPage opens
 * CreateShareFolderActivity and passes the same server along.
 */
package com.zendavel.qmusic.serverlogin.mmc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import com.zendavel.qdk.qtshttpapi.musicstation.ShareFolderInfo;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.base.ui.activity.mmc.QBU_ListFolderFragment;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ListFolderFragment extends QBU_ListFolderFragment {
    private QCL_Server currentServer = null;
    private Activity mActivity = null;
    private MusicStationAPI mMusicStationAPI = null;
    /**
     * Shared by both background requests and by cancel, which aborts the request currently
     * running.
     */
    private QBW_CommandResultController mCommandResultController = null;

    @Override
    protected boolean getShareFolderList() {
        // The update message is sent in every case. If the API is null or the fetch throws,
        // shareFolderList keeps its previous contents.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mMusicStationAPI != null) {
                    try {
                        mCommandResultController.reset();
                        ArrayList<ShareFolderInfo> tempList = mMusicStationAPI.getMMCShareFolder(mCommandResultController);
                        // The existing list is cleared and reused rather than replaced, so any
                        // other reference to it sees the new entries.
                        if(shareFolderList!=null){
                            shareFolderList.clear();
                        }else{
                            shareFolderList = new ArrayList<>();
                        }
                        if(tempList!=null&&tempList.size()>0){
                            for(ShareFolderInfo item : tempList){
                                // Each entry keeps its display name and its encoded path; the
                                // encoded path is what setMMCContent later sends to the server.
                                shareFolderList.add(new ShareFolder(item.getName(), item.getEncodePath()));
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mUpdateListHandler.sendEmptyMessage(0);
            }
        }).start();
        return true;
    }

    @Override
    protected ShareFolderStyle getShareFolderStyle() {
        return ShareFolderStyle.STYLE_2;
    }

    @Override
    protected boolean setMMCContent(final List<ShareFolder> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;

                // A null or empty selection sends nothing and reports failure (what 0).
                if(mMusicStationAPI!=null&&list!=null&&list.size()!=0){
                    try{
                        ArrayList<String> newSourceList = new ArrayList<>();
                        for(ShareFolder item : list){
                            newSourceList.add(item.path);
                        }

                        mCommandResultController.reset();
                        // Replaces the source list with only the paths of the selected folders, in
                        // list order.
                        result = mMusicStationAPI.setMMCStationSource(newSourceList, mCommandResultController);
                        if(result) {
                            // Related info is refreshed only after the source was set, and its own
                            // outcome does not change the reported result.
                            mMusicStationAPI.updateMMCRelatedInfo(mCommandResultController);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                DebugLog.log("0618 setMMCContent result: "+result);
                Message msg = Message.obtain();
                msg.what = result?1:0;
                mclosePageHandler.sendMessage(msg);
            }
        }).start();
        return true;
    }

    @Override
    protected boolean gotoCreateShareFolderPage() {
        try {
            Intent intent = new Intent();
            // The "server" key matches the extra that CreateShareFolderFragment.init reads.
            intent.putExtra("server", currentServer);
            intent.setClass(mActivity, CreateShareFolderActivity.class);
            startActivityForResult(intent, 1792);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void cancel() {
        if(mCommandResultController!=null) {
            mCommandResultController.cancel();
        }
    }

    @Override
    protected boolean init(ViewGroup container) {
        mCommandResultController = new QBW_CommandResultController();
        // Kept for gotoCreateShareFolderPage, which needs a Context to build its Intent.
        mActivity = getActivity();
        Bundle argument = getArguments();
        Intent intent =  argument==null?null:(Intent)argument.getParcelable("Intent");
        if(intent!=null){
            currentServer = intent.getParcelableExtra("server");
        }

        if(mMusicStationAPI == null)
            mMusicStationAPI = CommonResource.getMusicStationAPI();

        // Falls back to an API object built for the server from the intent when there is no shared
        // instance.
        if(mMusicStationAPI == null)
            mMusicStationAPI = CommonResource.getMusicStationAPIByServer(getActivity(),currentServer);
        return super.init(container);
    }

    @Override
    protected int getAppSelectNormalIcon() {
        return R.drawable.qbu_ic_select_off;
    }

    @Override
    protected int getAppSelectedIcon() {
        return R.drawable.qbu_ic_select_on;
    }

    @Override
    protected Drawable getFABBgDrawable() {
        return null;
    }

    @Override
    protected Drawable getFolderDrawable() {
        return null;
    }
}
