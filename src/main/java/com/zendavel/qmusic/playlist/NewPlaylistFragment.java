package com.zendavel.qmusic.playlist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Form for a new playlist: its name, whether it is shared with the NAS users and with the
 * public, until when the sharing is valid, and whether only the creator and the administrator or
 * anyone it is shared with may edit it. The given songs go into the new playlist.
 * Servers without the current playlist version know only personal (8) and shared (9) playlists:
 * there the form offers just the sharing box, names are at most 24 characters without the
 * characters a file name can't hold, must differ from the same kind's other playlists, and a
 * playlist holds at most 600 songs.
 */
public class NewPlaylistFragment extends PlaylistSettingFragment {
    private static final int OLD_PLAYLIST_NAME_MAX_LENGTH = 24;
    private static final int OLD_PLAYLIST_MAX_SONGS = 600;
    private static final int MESSAGE_NEWPLAYLIST_SUCCESS = 0;
    private static final int MESSAGE_NEWPLAYLIST_FAILED = 1;

    /**
     * The playlists that exist already, for the name check on older servers.
     */
    private ArrayList<QCL_AudioEntry> mPlaylistList = null;
    private ArrayList<QCL_AudioEntry> mSongList = new ArrayList<QCL_AudioEntry>();

    private CheckBox mShareWithNASUsersCB = null;
    private CheckBox mShareWithPublicCB = null;
    private LinearLayout mExpirationLayout = null;
    private RadioButton mAlwaysValidRB = null;
    private RadioButton mValidUntilRB = null;
    private DatePicker mExpireDatePicker = null;
    private TimePicker mExpireTimePicker = null;
    private RadioGroup mEditPermissionRG = null;
    private RadioButton mOnlyCreatorAdminRB = null;

    /**
     * @param playlistList the playlists that exist already, may be null
     * @param songList     the songs to put in the new playlist; null makes an empty playlist
     */
    public void setInfo(ArrayList<QCL_AudioEntry> playlistList, ArrayList<QCL_AudioEntry> songList) {
        mPlaylistList = playlistList;
        mSongList = (songList != null) ? songList : new ArrayList<QCL_AudioEntry>();
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_new_playlist;
    }

    @Override
    protected int getPlaylistNameMaxLength() {
        return isNewVersionPlaylist() ? PLAYLIST_NAME_MAX_LENGTH : OLD_PLAYLIST_NAME_MAX_LENGTH;
    }

    private boolean isNewVersionPlaylist() {
        return CommonResource.checkAPPVersionSupport(mActivity, 0) == 1;
    }

    @Override
    protected void initPlaylistSettingUI(View contentView) {
        TextView createNoteTV = (TextView) contentView.findViewById(R.id.tv_playlist_create_note);
        mShareWithNASUsersCB = (CheckBox) contentView.findViewById(R.id.cb_playlist_share_with_nas_users);
        mShareWithPublicCB = (CheckBox) contentView.findViewById(R.id.cb_playlist_share_with_public);
        mExpirationLayout = (LinearLayout) contentView.findViewById(R.id.layout_playlist_expiration);
        mAlwaysValidRB = (RadioButton) contentView.findViewById(R.id.rb_playlist_always_valid);
        mValidUntilRB = (RadioButton) contentView.findViewById(R.id.rb_playlist_valid_until);
        mExpireDatePicker = (DatePicker) contentView.findViewById(R.id.dp_playlist_expire_date);
        mExpireTimePicker = (TimePicker) contentView.findViewById(R.id.tp_playlist_expire_time);
        mEditPermissionRG = (RadioGroup) contentView.findViewById(R.id.rg_playlist_edit_permission);
        mOnlyCreatorAdminRB = (RadioButton) contentView.findViewById(R.id.rb_playlist_only_creator_admin);
        View publicLayout = contentView.findViewById(R.id.layout_playlist_share_with_public);
        View editPermissionLayout = contentView.findViewById(R.id.layout_playlist_edit_permission);

        // An edited playlist starts from its own sharing and edit rights.
        if (mPlaylistInfo != null) {
            mShareWithNASUsersCB.setChecked("1".equals(mPlaylistInfo.getPublicValue()));
            if ("0".equals(mPlaylistInfo.getEditbyo())) {
                mEditPermissionRG.check(R.id.rb_playlist_anyone);
            }
        }

        if (!isNewVersionPlaylist()) {
            // Older servers: the box picks a shared instead of a personal playlist.
            createNoteTV.setVisibility(View.GONE);
            publicLayout.setVisibility(View.GONE);
            mExpirationLayout.setVisibility(View.GONE);
            editPermissionLayout.setVisibility(View.GONE);
            return;
        }

        Calendar calendar = new GregorianCalendar();
        // An edited playlist shared until a time (seconds since 1970, "0" never) starts from it.
        long expiration = (mPlaylistInfo != null) ? parseLong(mPlaylistInfo.getExpiration()) : 0;
        if (expiration > 0) {
            calendar.setTimeInMillis(expiration * 1000);
            mValidUntilRB.setChecked(true);
        }
        mExpireDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        mExpireTimePicker.setIs24HourView(true);
        mExpireTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        mExpireTimePicker.setMinute(calendar.get(Calendar.MINUTE));

        CompoundButton.OnCheckedChangeListener shareListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateShareSettingUI();
            }
        };
        mShareWithNASUsersCB.setOnCheckedChangeListener(shareListener);
        mShareWithPublicCB.setOnCheckedChangeListener(shareListener);
        ((RadioGroup) contentView.findViewById(R.id.rg_playlist_expiration)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateShareSettingUI();
            }
        });
        updateShareSettingUI();
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The expiry shows while the playlist is shared in either way, and its date and time can be
     * set only with "valid until". Who may edit matters only when it is shared with NAS users.
     */
    private void updateShareSettingUI() {
        boolean shared = mShareWithNASUsersCB.isChecked() || mShareWithPublicCB.isChecked();
        mExpirationLayout.setVisibility(shared ? View.VISIBLE : View.GONE);
        boolean validUntil = mValidUntilRB.isChecked();
        mExpireDatePicker.setEnabled(validUntil);
        mExpireTimePicker.setEnabled(validUntil);
        for (int i = 0; i < mEditPermissionRG.getChildCount(); i++) {
            mEditPermissionRG.getChildAt(i).setEnabled(mShareWithNASUsersCB.isChecked());
        }
    }

    /**
     * Fills the config from the form: edit rights "1" only creator and administrator, "0" anyone;
     * share and opened "1" or "0"; the expiry, only for "valid until" on a shared playlist, as
     * "yyyy/MM/dd HH:mm:59" (the end of the chosen minute).
     */
    protected void setupPlaylistConfig(PlaylistConfig config, String playlistName) {
        config.setPlaylistName(playlistName);
        if (!isNewVersionPlaylist()) {
            return;
        }
        config.setEditBy(mOnlyCreatorAdminRB.isChecked() ? "1" : "0");
        config.setShare(mShareWithNASUsersCB.isChecked() ? "1" : "0");
        config.setOpened(mShareWithPublicCB.isChecked() ? "1" : "0");
        boolean shared = mShareWithNASUsersCB.isChecked() || mShareWithPublicCB.isChecked();
        if (shared && mValidUntilRB.isChecked()) {
            Calendar expire = new GregorianCalendar(mExpireDatePicker.getYear(), mExpireDatePicker.getMonth(),
                    mExpireDatePicker.getDayOfMonth(), mExpireTimePicker.getHour(), mExpireTimePicker.getMinute());
            config.setExpire(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(expire.getTime()) + ":59");
        }
    }

    /**
     * On older servers a personal and a shared playlist may have the same name, two of one kind
     * may not (names compared without case).
     */
    private boolean hasSamePlaylistName(String playlistName, int playlistType) {
        if (mPlaylistList == null) {
            return false;
        }
        String publicValue = (playlistType == 9) ? "1" : "0";
        for (QCL_AudioEntry playlist : mPlaylistList) {
            if (playlistName.equalsIgnoreCase(playlist.getFileName()) && publicValue.equals(playlist.getPublicValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void doSavePlaylistSetting(String playlistName) {
        final boolean newVersion = isNewVersionPlaylist();
        final int playlistType = newVersion ? 10 : (mShareWithNASUsersCB.isChecked() ? 9 : 8);
        if (!newVersion) {
            if (!CommonResource.validateFileName(playlistName)) {
                showNameMessage(R.string.str_invalid_name);
                return;
            }
            if (hasSamePlaylistName(playlistName, playlistType)) {
                showNameMessage(R.string.str_playlist_name_has_existed);
                return;
            }
            if (mSongList.size() > OLD_PLAYLIST_MAX_SONGS) {
                CommonResource.toastMessage(mActivity, mActivity.getString(R.string.the_maximum_number_of_songs_in_a_playlist), Toast.LENGTH_SHORT);
                return;
            }
        }
        final PlaylistConfig config = new PlaylistConfig();
        setupPlaylistConfig(config, playlistName);
        QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mMusicStationAPI == null) {
                    mMusicStationAPI = CommonResource.getMusicStationAPI();
                }
                int result = -1;
                if (mMusicStationAPI != null) {
                    result = mMusicStationAPI.addNewPlaylist(playlistType, mSongList, config);
                }
                mMessageProgress.sendEmptyMessage(result == 0 ? MESSAGE_NEWPLAYLIST_SUCCESS : MESSAGE_NEWPLAYLIST_FAILED);
            }
        }).start();
    }

    private Handler mMessageProgress = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            QBU_DialogMgr.getInstance().closeDialog();
            switch (msg.what) {
                case MESSAGE_NEWPLAYLIST_SUCCESS:
                    // The playlist page reloads when it shows again.
                    CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PLAYLIST, true);
                    if (mActivity != null) {
                        mActivity.onBackPressed();
                    }
                    break;
                case MESSAGE_NEWPLAYLIST_FAILED:
                    if (mActivity != null) {
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_failed), Toast.LENGTH_SHORT);
                    }
                    break;
            }
            return true;
        }
    });
}
