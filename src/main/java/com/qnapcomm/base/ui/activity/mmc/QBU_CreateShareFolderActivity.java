package com.qnapcomm.base.ui.activity.mmc;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The page making a new NAS shared folder. It shows the subclass's
 * create-folder fragment, which gets this activity's intent as its "Intent" argument.
 */
public abstract class QBU_CreateShareFolderActivity extends QBU_Toolbar {

    /**
     * The create-folder fragment, usually a {@link QBU_CreateShareFolderFragment}.
     */
    protected abstract Fragment getCreateFolderFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Fragment fragment = getCreateFolderFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("Intent", getIntent());
            fragment.setArguments(arguments);
            replaceFragmentToMainContainer(fragment);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
