/*
 * Hosts ListFolderFragment as the folder-list content and sets a custom toolbar layout before the
 * base action bar setup runs.
 */
package com.zendavel.qmusic.serverlogin.mmc;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.mmc.QBU_ListFolderActivity;

public class ListFolderActivity extends QBU_ListFolderActivity {

    @Override
    protected Fragment getFileListFragment() {
        return new ListFolderFragment();
    }

    @Override
    protected boolean initCustomActionBar() {
        // Set before calling the base method so that the layout is already in place when that
        // method runs.
        setToolbarDefaultLayout(new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark));
        return super.initCustomActionBar();
    }
}
