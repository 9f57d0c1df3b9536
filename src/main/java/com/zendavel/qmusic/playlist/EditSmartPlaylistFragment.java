/*
 * Edits an existing smart playlist on top of the new-smart-playlist screen. The base UI is built
 * first, and then the stored filter fields are turned back into its state: source index, text
 * filters, year operator and bounds, and rating operator and value. Each of these is applied
 * through the base helpers. Saving follows the same worker-thread and handler pattern as plain
 * playlists, under the playlist's link ID. On success the smart playlist page is flagged for
 * refresh; on failure a toast is shown.
 */
package com.zendavel.qmusic.playlist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;

public class EditSmartPlaylistFragment extends NewSmartPlaylistFragment {
    private final int MESSAGE_SAVEPLAYLIST_SUCCESS = 0;
    private final int MESSAGE_SAVEPLAYLIST_FAILED = 1;

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.playlist_settings);
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        // Without playlist info there is nothing to edit, so the page goes back and returns false.
        if (mPlaylistInfo != null) {
            boolean ret = super.init(viewGroup);
            mPlaylistNameET.setText(mPlaylistInfo.getFileName());
            // The soft keyboard is hidden after the name is filled in, so the edit screen opens
            // without it.
            QCL_ScreenUtil.hideSoftInput(mActivity, mPlaylistNameET.getWindowToken());
            return ret;
        }
        getActivity().onBackPressed();
        return false;
    }

    @Override
    protected void initPlaylistSettingUI(View contentView) {
        super.initPlaylistSettingUI(contentView);
        if (mPlaylistInfo != null) {
            String tmpStr = mPlaylistInfo.getFilterFolder();
            // Folder names map to source indexes 0 to 3, which select the label from
            // SOURCE_STRING_ID_LIST; an unrecognized name leaves mSelSourceIndex unchanged.
            if (tmpStr.equals("default")) {
                mSelSourceIndex = 0;
            } else if (tmpStr.equals("private")) {
                mSelSourceIndex = 1;
            } else if (tmpStr.equals("qsync")) {
                mSelSourceIndex = 2;
            } else if (tmpStr.equals("all")) {
                mSelSourceIndex = 3;
            }
            mSourceTV.setText(mActivity.getString(SOURCE_STRING_ID_LIST[mSelSourceIndex]));

            mTitleET.setText(mPlaylistInfo.getFilterTitle());
            mArtistET.setText(mPlaylistInfo.getFilterArtist());
            mAlbumET.setText(mPlaylistInfo.getFilterAlbum());
            mGenreET.setText(mPlaylistInfo.getFilterGenre());

            tmpStr = mPlaylistInfo.getFilterYear();
            // An empty year string means there is no year filter, so the year controls keep their
            // defaults.
            if (!tmpStr.isEmpty()) {
                // A comma marks a range: "1990,1999" gives mFirstYear 1990, mSecondYear 1999 and
                // spinner index 4, and the stored operator is not read. If the first number fails
                // to parse, the second is not tried.
                if (tmpStr.contains(",")) {
                    String[] tmpValues = tmpStr.split(",");
                    try {
                        mFirstYear = Integer.parseInt(tmpValues[0]);
                        mSecondYear = Integer.parseInt(tmpValues[1]);
                    } catch (NumberFormatException e) {
                        DebugLog.log("NumberFormatException - " + tmpStr);
                    }
                    mSelYearSpinnerIndex = 4;
                } else {
                    // A single year uses the operator: "2005" with ">" gives index 1, "<" gives 2
                    // and "=" gives 3. Any other operator keeps the previous index.
                    try {
                        mFirstYear = Integer.parseInt(tmpStr);
                    } catch (NumberFormatException e) {
                        DebugLog.log("NumberFormatException - " + tmpStr);
                    }
                    tmpStr = mPlaylistInfo.getFilterYearOperator();
                    if (tmpStr.equals("=")) {
                        mSelYearSpinnerIndex = 3;
                    } else if (tmpStr.equals(">")) {
                        mSelYearSpinnerIndex = 1;
                    } else if (tmpStr.equals("<")) {
                        mSelYearSpinnerIndex = 2;
                    }
                }
                // The chosen spinner index and both years are applied together, so the year UI
                // matches the parsed filter.
                doSelectYearOperator(mSelYearSpinnerIndex, mFirstYear, mSecondYear);
            }

            tmpStr = mPlaylistInfo.getFilterRating();
            if (!tmpStr.isEmpty()) {
                // A rating that fails to parse stays 0. The int cast below truncates, so "3.5"
                // becomes 3.
                float tmpRatingValue = 0f;
                try {
                    tmpRatingValue = Float.parseFloat(tmpStr);
                } catch (NumberFormatException e) {
                    DebugLog.log("NumberFormatException - " + tmpStr);
                }
                tmpStr = mPlaylistInfo.getFilterRatingOperator();
                // The rating operators map to the same indexes as the year operators: ">" 1, "<"
                // 2, "=" 3.
                if (tmpStr.equals("=")) {
                    mSelRatingSpinnerIndex = 3;
                } else if (tmpStr.equals(">")) {
                    mSelRatingSpinnerIndex = 1;
                } else if (tmpStr.equals("<")) {
                    mSelRatingSpinnerIndex = 2;
                }
                doSelectRating(mSelRatingSpinnerIndex, (int)tmpRatingValue);
            }
        }
    }

    @Override
    protected void doSavePlaylistSetting(String playlistName) {
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        final SmartPlaylistConfig config = new SmartPlaylistConfig();
        setupSmartPlaylistConfig(config, playlistName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }

                if (mMusicStationAPI != null) {
                    // A return of 0 maps to success and any other value to failure.
                    int result = mMusicStationAPI.saveSmartPlaylist(mPlaylistInfo.getLinkID(), config) == 0 ? MESSAGE_SAVEPLAYLIST_SUCCESS : MESSAGE_SAVEPLAYLIST_FAILED;
                    mMessageProgress.sendEmptyMessage(result);
                } else {
                    mMessageProgress.sendEmptyMessage(MESSAGE_SAVEPLAYLIST_FAILED);
                }
            }
        }).start();
    }

    /**
     * Same pattern as the plain playlist editor: bound to the creating thread's looper, acting
     * only on the main looper, and closing the dialog before handling the result.
     */
    private Handler mMessageProgress = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                QBU_DialogMgr.getInstance().closeDialog();
                switch (msg.what) {
                    case MESSAGE_SAVEPLAYLIST_SUCCESS:
                        // The flag is set before leaving so the smart playlist page reloads when it
                        // is shown again.
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.SMART_PLAYLIST, true);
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
