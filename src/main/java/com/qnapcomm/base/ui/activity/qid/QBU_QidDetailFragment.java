/*
 * Reads the signed-in account name and an optional style from the host activity's intent when the
 * view is set up, shows the name beside a keep-device check box that starts checked, and on a
 * sign-out click hands the account and the box's state back to the caller. The other base-fragment
 * hooks do nothing, show no options menu and leave back presses to the activity.
 */
package com.qnapcomm.base.ui.activity.qid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.zendavel.qmusic.R;

/**
 * The page of a signed-in cloud ID (the activity's "ACCOUNT_INFO" extra). Signing out ends the
 * page with RESULT_OK and the extras ACCOUNT_INFO and KEEP_LOGOUT_DEVICE (whether the account's
 * NAS entries are kept). The "QID_DETAIL_STYLE" extra picks the look.
 */
public class QBU_QidDetailFragment extends QBU_BaseFragment {

    public enum QidDetailStyle {
        STYLE_2
    }

    /**
     * Stays "" when the intent has no ACCOUNT_INFO, so neither the text view nor the sign-out
     * result ever gets null.
     */
    private String mAccount = "";

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_qid_detail_fragment;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached; then both extras are skipped and
        // the defaults stay.
        Intent intent = activity != null ? activity.getIntent() : null;
        // The null check keeps the default when the extra is absent.
        if (intent != null && intent.getStringExtra("ACCOUNT_INFO") != null) {
            mAccount = intent.getStringExtra("ACCOUNT_INFO");
        }
        // Enum serialization keeps constants unique, so == matches a STYLE_2 extra. A missing or
        // different value keeps the card background from the layout.
        if (intent != null && intent.getSerializableExtra("QID_DETAIL_STYLE") == QidDetailStyle.STYLE_2) {
            rootView.findViewById(R.id.qbu_qid_detail_card).setBackgroundResource(R.drawable.qbu_rounded_card_background);
        }

        TextView account = rootView.findViewById(R.id.qbu_qid_detail_account);
        account.setText(mAccount);
        final CheckBox keepDevice = rootView.findViewById(R.id.qbu_qid_detail_keep_device);
        // Checked by default, so signing out keeps the account's NAS entries unless the user
        // unchecks it.
        keepDevice.setChecked(true);
        rootView.findViewById(R.id.qbu_qid_detail_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is looked up at click time, so a click after the fragment is detached
                // does nothing.
                Activity host = getActivity();
                if (host == null) {
                    return;
                }
                Intent result = new Intent();
                result.putExtra("ACCOUNT_INFO", mAccount);
                result.putExtra("KEEP_LOGOUT_DEVICE", keepDevice.isChecked());
                // The result is set before finish() so the caller's onActivityResult receives
                // these extras.
                host.setResult(Activity.RESULT_OK, result);
                host.finish();
            }
        });
        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        // Under QBU_Toolbar, false lets the activity's own back handling run next.
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_qid_account);
    }

    @Override
    public String getActionBarSubtitleString() {
        // Null clears any subtitle left on the toolbar by an earlier fragment.
        return null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }
}
