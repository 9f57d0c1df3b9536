/*
 * Shows the details of one audio entry: the entry is handed over through a static field before the
 * activity starts, given to a DetailInfoFragment placed in the container, and its title or file
 * name becomes the action bar title.
 */
package com.zendavel.qmusic.detailinfo;

import android.os.Bundle;
import android.view.KeyEvent;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

public class DetailInfoActivity extends BaseActionBarActivity {
    /**
     * Shared by every instance, so setDetailInfoItem must run before onCreate; otherwise the
     * fragment gets null and the title stays empty.
     */
    private static QCL_AudioEntry mFileItem = null;
    
    public static void setDetailInfoItem(QCL_AudioEntry fileItem) {
        mFileItem = fileItem;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_info);
        
        DetailInfoFragment fragment = new DetailInfoFragment();
        fragment.setFileItem(mFileItem);
        getSupportFragmentManager().beginTransaction().replace(R.id.detail_info_container, fragment).commit();

        //set actionbar title
        String title = "";
        // A null item leaves the title "". An entry whose title is "" falls back to its file name,
        // and an entry titled "Song" shows "Song".
        if (mFileItem != null && !mFileItem.getTitle().equals(""))
            title = mFileItem.getTitle();
        else if (mFileItem != null)
            title = mFileItem.getFileName();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(title);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
