/*
 * Edits an existing playlist using the new-playlist screen: it fills in the current name, hides
 * the creation note, and saves under the same link ID. The save runs on a worker thread, and its
 * result goes to a handler that closes the progress dialog. On success it marks the playlist page
 * for refresh and goes back; on failure it shows a toast. mPlaylistInfo must be set before init,
 * or the page closes itself.
 */
package com.zendavel.qmusic.playlist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;

public class EditPlaylistFragment extends NewPlaylistFragment {
    /**
     * Values of msg.what that the worker thread sends to mMessageProgress.
     */
    private final int MESSAGE_SAVEPLAYLIST_SUCCESS = 0;
    private final int MESSAGE_SAVEPLAYLIST_FAILED = 1;

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.playlist_settings);
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        // Without playlist info there is nothing to edit, so the page goes back and returns false
        // without running the base setup.
        if (mPlaylistInfo != null) {
            boolean ret = super.init(viewGroup);
            mPlaylistNameET.setText(mPlaylistInfo.getFileName());
            return ret;
        }
        getActivity().onBackPressed();
        return false;
    }

    @Override
    protected void initPlaylistSettingUI(View contentView) {
        super.initPlaylistSettingUI(contentView);
        // The lookup is null-checked, so a layout without this note view is accepted.
        TextView noteFolderFromLocalTV = (TextView)contentView.findViewById(R.id.tv_playlist_create_note);
        if (noteFolderFromLocalTV != null) {
            noteFolderFromLocalTV.setVisibility(View.GONE);
        }
    }

    @Override
    protected void doSavePlaylistSetting(String playlistName) {
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        final PlaylistConfig config = new PlaylistConfig();
        setupPlaylistConfig(config, playlistName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The shared API is fetched lazily on the worker thread; if it is still null, the
                // failure message is sent.
                if(mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                if(mMusicStationAPI != null) {
                    // A return of 0 maps to success and any other value to failure; 10 is passed
                    // through unchanged.
                    int result = mMusicStationAPI.savePlaylist(10, mPlaylistInfo.getLinkID(), config) == 0 ? MESSAGE_SAVEPLAYLIST_SUCCESS : MESSAGE_SAVEPLAYLIST_FAILED;
                    mMessageProgress.sendEmptyMessage(result);
                } else {
                    mMessageProgress.sendEmptyMessage(MESSAGE_SAVEPLAYLIST_FAILED);
                }
            }
        }).start();
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the fragment. Messages are
     * acted on only when handled on the main looper, and all of them are reported as handled.
     */
    private Handler mMessageProgress = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                QBU_DialogMgr.getInstance().closeDialog();
                switch (msg.what) {
                    case MESSAGE_SAVEPLAYLIST_SUCCESS:
                        // The playlist page reloads when it shows again.
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PLAYLIST, true);
                        if(mActivity != null) {
                            mActivity.onBackPressed();
                        }
                        break;
                    case MESSAGE_SAVEPLAYLIST_FAILED:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_failed), Toast.LENGTH_SHORT);
                        break;
                }
            }
            return true;
        }
    });
}
