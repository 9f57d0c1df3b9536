package com.qnapcomm.base.ui.widget.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Passes item clicks on to a listener, dropping a click that comes within half a second of the
 * one before, so that a double tap opens an item once.
 */
public class QBU_OnItemSingleClickListener implements AdapterView.OnItemClickListener {
    private static final long MIN_CLICK_INTERVAL_MS = 500;
    private final AdapterView.OnItemClickListener mListener;
    private long mLastClickTime = 0;

    public QBU_OnItemSingleClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        mLastClickTime = now;
        if (mListener != null) {
            mListener.onItemClick(parent, view, position, id);
        }
    }
}
