package com.qnapcomm.base.ui.activity.mmc;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The page choosing the NAS shared folders the music service uses. It shows the subclass's
 * folder list fragment, which gets this activity's intent as its "Intent" argument.
 */
public abstract class QBU_ListFolderActivity extends QBU_Toolbar {

    /**
     * The folder list fragment, usually a {@link QBU_ListFolderFragment}.
     */
    protected abstract Fragment getFileListFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Fragment fragment = getFileListFragment();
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
