package com.zendavel.qmusic.audioplayer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

/**
 * The full player page (AudioPlayerFragment), opened from the mini player and the playback
 * notification with the "server" extra. A song's details and the output list open over the player
 * and back returns to it.
 */
public class AudioPlayerActivity extends BaseActionBarActivity implements PlayerCallbackInterface, FragmentCallback {

    private static boolean sVisible = false;

    private AudioPlayerFragment mAudioPlayerFragment = null;

    /**
     * Whether the player page is the page the user sees.
     */
    public static boolean isVisible() {
        return sVisible;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mMultiZoneManager = MultiZoneManager.getInstance(this, null);
        if (savedInstanceState == null) {
            mAudioPlayerFragment = new AudioPlayerFragment();
            replaceFragmentToMainContainer(mAudioPlayerFragment);
        } else {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AudioPlayerFragment) {
                    mAudioPlayerFragment = (AudioPlayerFragment) fragment;
                }
            }
        }
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sVisible = true;
        updateMultiZoneConnectionStatus();
    }

    @Override
    protected void onPause() {
        sVisible = false;
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mAudioPlayerFragment != null && mAudioPlayerFragment.isAdded() && mAudioPlayerFragment.keyDownEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back one page: from a detail or the output list to the player, from the player
        // out of this activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // "More" opens the sheet of the player page's own items: the fragment gets it next
        if (item.getItemId() == R.id.action_custom_more) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    //======================================================================================
    // PlayerCallbackInterface
    //======================================================================================

    @Override
    public void hideActionBar(boolean hide) {
        if (mActionBar == null) {
            return;
        }
        if (hide) {
            mActionBar.hide();
        } else {
            mActionBar.show();
        }
    }

    //======================================================================================
    // FragmentCallback
    //======================================================================================

    /**
     * The player page opens no album, artist or folder pages.
     */
    @Override
    public void onFileItemClicked(QCL_AudioEntry entry, CommonDefineValue.FragmentCase fragmentCase, String keyword) {
        DebugLog.log("AudioPlayerActivity: no page for " + fragmentCase);
    }

    @Override
    public void onDetailClicked(Fragment fragment) {
        if (fragment instanceof DetailFragment) {
            addFragmentToMainContainer(fragment, true);
        }
    }

    @Override
    public void refreshVisiableFrament() {
        if (mAudioPlayerFragment != null && mAudioPlayerFragment.isAdded()) {
            mAudioPlayerFragment.refreshUI();
        }
    }

    @Override
    public void refreshVisiableListView() {
        if (mAudioPlayerFragment != null && mAudioPlayerFragment.isAdded()) {
            mAudioPlayerFragment.updateFileListLayout();
        }
    }

    @Override
    public void refreshTargetItem(QCL_AudioEntry entry) {
        refreshVisiableFrament();
    }
}
