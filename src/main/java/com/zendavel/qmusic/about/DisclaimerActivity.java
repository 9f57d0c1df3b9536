/*
 * Shows the disclaimer layout as a static page with up navigation and a title, and hides the media
 * route menu item if the menu has one.
 */
package com.zendavel.qmusic.about;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

public class DisclaimerActivity extends BaseActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_disclaimer);

        // The base class may leave mActionBar null, so action bar setup is skipped in that case.
        if(mActionBar!=null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.aboutDisclaimer);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if(item!=null) {
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
