/*
 * Presets the radio group from the region stored by QCL_RegionUtil, and saves every change through
 * it right away. Leaving by the Up button or by back only finishes the page.
 */
package com.qnapcomm.base.ui.activity.startupwizard.region;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.common.library.startupwizard.QCL_RegionUtil;
import com.zendavel.qmusic.R;

/**
 * Lets the user pick the service region, global or China. A new pick is kept at once and the
 * page ends with RESULT_OK; leaving without a change ends it with RESULT_CANCELED.
 */
public class QBU_RegionSettingActivity extends QBU_Toolbar {

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_region_setting;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarDisplayHomeAsUpEnabled(true);
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.qbu_region);
        }
        RadioGroup regions = findViewById(R.id.qbu_region_group);
        // The preset is made before the listener is set, so setting the starting choice neither
        // saves nor reports RESULT_OK.
        regions.check(QCL_RegionUtil.isInChina(this) ? R.id.qbu_region_china : R.id.qbu_region_global);
        regions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                QCL_RegionUtil.setInChina(QBU_RegionSettingActivity.this, checkedId == R.id.qbu_region_china);
                // The page stays open, so the user can change the pick again. Switching back to
                // the first region still reports RESULT_OK.
                setResult(Activity.RESULT_OK);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() keeps any result set earlier by a pick; with no pick the caller gets the
            // default RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
