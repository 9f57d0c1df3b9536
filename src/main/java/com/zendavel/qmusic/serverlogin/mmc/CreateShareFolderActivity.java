/*
 * Supplies the create-folder screen with CreateShareFolderFragment as its content fragment.
 */
package com.zendavel.qmusic.serverlogin.mmc;

import androidx.fragment.app.Fragment;

import com.qnapcomm.base.ui.activity.mmc.QBU_CreateShareFolderActivity;

public class CreateShareFolderActivity extends QBU_CreateShareFolderActivity {

    @Override
    protected Fragment getCreateFolderFragment() {
        return new CreateShareFolderFragment();
    }
}
