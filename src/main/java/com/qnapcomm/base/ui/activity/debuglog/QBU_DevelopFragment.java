/*
 * Shows a developer page whose two switches mirror and change the global switches of DebugLog and
 * DebugToast, plus a customer portal button. In init each switch takes the current global state,
 * then gets a listener that writes every later toggle back. The portal button is shown only if
 * enableCustomerPortal ran before the view was built, because its visibility is decided once, in
 * init. The page adds no menu, leaves back presses to the activity and titles the toolbar from a
 * string resource.
 */
package com.qnapcomm.base.ui.activity.debuglog;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.DebugToast;
import com.zendavel.qmusic.R;

/**
 * The developer page: switches for the debug log and the debug toasts, and, once a customer
 * portal is given, a button that opens it.
 */
public class QBU_DevelopFragment extends QBU_BaseFragment {

    public interface OnCustomerPortal {
        void onCustomerPortal();
    }

    /**
     * Null hides the portal button; it is read once in init for the button's visibility and again
     * on each click.
     */
    private OnCustomerPortal mCustomerPortal = null;

    /**
     * Shows the customer portal button, which calls this.
     */
    public void enableCustomerPortal(OnCustomerPortal customerPortal) {
        mCustomerPortal = customerPortal;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_develop_fragment;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        SwitchCompat debugLog = rootView.findViewById(R.id.qbu_develop_debug_log);
        // The checked state is set before the listener is attached, so this first value does not
        // call DebugLog.setEnable.
        debugLog.setChecked(DebugLog.getEnable());
        debugLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                DebugLog.setEnable(button.getContext(), isChecked);
            }
        });

        SwitchCompat debugToast = rootView.findViewById(R.id.qbu_develop_debug_toast);
        debugToast.setChecked(DebugToast.getEnable());
        debugToast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                DebugToast.setEnable(isChecked);
            }
        });

        View customerPortal = rootView.findViewById(R.id.qbu_develop_customer_portal);
        // Decided only here: calling enableCustomerPortal after the view exists leaves the button
        // hidden until the view is created again.
        customerPortal.setVisibility(mCustomerPortal != null ? View.VISIBLE : View.GONE);
        customerPortal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is attached even when the button is hidden, so it checks for a
                // callback at click time.
                if (mCustomerPortal != null) {
                    mCustomerPortal.onCustomerPortal();
                }
            }
        });
        // QBU_BaseFragment.onCreateView does not use this result.
        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        // onCreate passes this to setHasOptionsMenu, so the empty menu hooks below take no part in
        // the menu.
        return false;
    }

    @Override
    public boolean processBackPressed() {
        // False lets the back press go on to the activity.
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_developer);
    }

    @Override
    public String getActionBarSubtitleString() {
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
