package com.qnapcomm.base.wrapper.qid;

import android.os.Bundle;
import android.view.MenuItem;

import com.qnapcomm.base.ui.activity.qid.QBU_QidDetailFragment;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The page of one signed-in cloud ID (extra "ACCOUNT_INFO"; "QID_DETAIL_STYLE" picks the look):
 * it shows {@link QBU_QidDetailFragment}, whose sign-out finishes the page with RESULT_OK and the
 * extras "ACCOUNT_INFO" and "KEEP_LOGOUT_DEVICE"; the caller does the sign-out. Leaving the page
 * finishes with RESULT_CANCELED.
 */
public class QBW_QidDetailActivity extends QBU_Toolbar {

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            replaceFragmentToMainContainer(new QBU_QidDetailFragment());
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
