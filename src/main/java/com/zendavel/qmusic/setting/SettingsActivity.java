package com.zendavel.qmusic.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

/**
 * The settings page: hosts SettingsFragment in its main container (the developer page goes over
 * it). Results of pages the fragment opens through this activity (the storage folder picker) are
 * handed to the fragment.
 */
public class SettingsActivity extends BaseActionBarActivity {

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_settings);
        }
        // After a re-creation the fragment manager brings the page back by itself.
        if (savedInstanceState == null) {
            replaceFragmentToMainContainer(new SettingsFragment());
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // The settings page has no player controls.
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_select_output_device);
        if (item != null) {
            item.setVisible(false);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the developer page first, like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests the fragment made itself come back to it already (their code carries the
        // fragment's index in the high bits); those made through this activity are passed on.
        if ((requestCode >> 16) == 0) {
            Fragment fragment = getVisibleFragmentFromMainContainer();
            if (fragment instanceof SettingsFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
