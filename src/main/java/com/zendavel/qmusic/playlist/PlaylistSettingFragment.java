package com.zendavel.qmusic.playlist;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;

/**
 * Base of the playlist forms (new and edit, playlist and smart playlist): a name field, the
 * settings the subclass adds, and a done item in the toolbar. Done refuses an empty name or one
 * longer than the name limit with a message; otherwise the subclass saves.
 */
public abstract class PlaylistSettingFragment extends QBU_BaseFragment {
    protected static final int PLAYLIST_NAME_MAX_LENGTH = 255;

    protected Activity mActivity = null;
    protected MusicStationAPI mMusicStationAPI = null;
    /**
     * The playlist being edited; null when a new one is made.
     */
    protected QCL_AudioEntry mPlaylistInfo = null;
    protected EditText mPlaylistNameET = null;

    public void setInfo(QCL_AudioEntry playlistInfo) {
        mPlaylistInfo = playlistInfo;
    }

    /**
     * Looks up the settings views in the form's layout and fills them.
     */
    protected abstract void initPlaylistSettingUI(View contentView);

    /**
     * Saves the playlist under the checked name.
     */
    protected abstract void doSavePlaylistSetting(String playlistName);

    /**
     * The longest name the server takes.
     */
    protected int getPlaylistNameMaxLength() {
        return PLAYLIST_NAME_MAX_LENGTH;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mActivity = getActivity();
        if (mMusicStationAPI == null) {
            mMusicStationAPI = CommonResource.getMusicStationAPI();
        }
        mPlaylistNameET = (EditText) rootView.findViewById(R.id.et_playlist_name);
        mPlaylistNameET.setImeOptions(EditorInfo.IME_ACTION_DONE);
        initPlaylistSettingUI(rootView);
        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public boolean processBackPressed() {
        if (mPlaylistNameET != null) {
            QCL_ScreenUtil.hideSoftInput(mActivity, mPlaylistNameET.getWindowToken());
        }
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.str_new_playlist);
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlist_setting_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            onDoneClicked();
            return true;
        }
        return false;
    }

    /**
     * Leading and trailing spaces are dropped before the name is checked and saved.
     */
    private void onDoneClicked() {
        QCL_ScreenUtil.hideSoftInput(mActivity, mPlaylistNameET.getWindowToken());
        String playlistName = mPlaylistNameET.getText().toString().trim();
        if (playlistName.isEmpty()) {
            showNameMessage(R.string.str_playlist_is_empty);
        } else if (playlistName.length() > getPlaylistNameMaxLength()) {
            showNameMessage(R.string.str_invalid_name);
        } else {
            doSavePlaylistSetting(playlistName);
        }
    }

    protected void showNameMessage(int messageId) {
        QBU_DialogManagerV2.showAlertDialog3(mActivity, getString(R.string.warning), getString(messageId),
                android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
    }
}
