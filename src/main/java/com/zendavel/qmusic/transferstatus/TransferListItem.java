/*
 * Holds the widgets of one transfer-list row, which the caller fills through setters after
 * inflation. onFinishInflate must run first, because every setter writes into a view that it looks
 * up. setData stores the entry and its position, and both are read back when a button is pressed:
 * the position is sent with the command, and the entry is reached through getData. The caller
 * picks the visible buttons directly with showActions, and the bar's visibility comes from the
 * value passed to setProgress.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

/**
 * One row of the transfer list (layout element_transfer_list_item): file name, server and sizes,
 * status, progress, and the stop, start and remove buttons. A button press is reported to the
 * action listener with the row's position.
 */
public class TransferListItem extends LinearLayout {

    /**
     * Command codes sent with actionExecuted. One listener serves all three buttons and switches
     * on the code.
     */
    public static final int ACTION_STOP = 0;
    public static final int ACTION_START = 1;
    public static final int ACTION_REMOVE = 2;

    private TextView mTextFileName;
    private TextView mTextInfo;
    private TextView mTextStatus;
    private ProgressBar mProgressBar;
    private View mButtonStop;
    private View mButtonStart;
    private View mButtonRemove;

    /**
     * mPosition is -1 until setData runs. The single listener receives every button's command, and
     * while it is null the presses do nothing.
     */
    private QCL_AudioEntry mData = null;
    private int mPosition = -1;
    private TransferItemActionNotifyListener mActionNotifyListener = null;

    public TransferListItem(Context context) {
        super(context);
    }

    public TransferListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTextFileName = (TextView) findViewById(R.id.textView_TransferFileName);
        mTextInfo = (TextView) findViewById(R.id.textView_TransferInfo);
        mTextStatus = (TextView) findViewById(R.id.textView_TransferStatus);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_Transfer);
        mButtonStop = findViewById(R.id.button_TransferStop);
        mButtonStart = findViewById(R.id.button_TransferStart);
        mButtonRemove = findViewById(R.id.button_TransferRemove);

        // Each lambda reads mActionNotifyListener at click time, so a listener that is set or
        // replaced after inflation is the one used.
        mButtonStop.setOnClickListener(v -> notifyAction(ACTION_STOP));
        mButtonStart.setOnClickListener(v -> notifyAction(ACTION_START));
        mButtonRemove.setOnClickListener(v -> notifyAction(ACTION_REMOVE));
    }

    /**
     * Passes this row along so the receiver can call getData on it.
     */
    private void notifyAction(int command) {
        if (mActionNotifyListener != null) {
            mActionNotifyListener.actionExecuted(command, mPosition, this);
        }
    }

    /**
     * Rows are recycled, so this must run on every bind; otherwise a click would report the
     * previous entry and position.
     */
    public void setData(QCL_AudioEntry data, int position) {
        mData = data;
        mPosition = position;
    }

    public QCL_AudioEntry getData() {
        return mData;
    }

    public void setTransferItemActionNotifyListener(TransferItemActionNotifyListener listener) {
        mActionNotifyListener = listener;
    }

    public void setFileName(String fileName) {
        mTextFileName.setText(fileName);
    }

    public void setInfo(String info) {
        mTextInfo.setText(info);
    }

    public void setTextStatus(int stringResId) {
        mTextStatus.setText(stringResId);
    }

    /**
     * percentage below 0 hides the bar.
     */
    public void setProgress(int percentage) {
        // For example, -1 hides the bar, 0 shows an empty bar, and 40 shows it at 40.
        if (percentage < 0) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(percentage);
        }
    }

    /**
     * Which buttons the row offers; the remove button shows whenever actions are on.
     */
    public void showActions(boolean canStop, boolean canStart, boolean canRemove) {
        // A button that is hidden is gone and takes no space, so the buttons still showing close
        // up.
        mButtonStop.setVisibility(canStop ? View.VISIBLE : View.GONE);
        mButtonStart.setVisibility(canStart ? View.VISIBLE : View.GONE);
        mButtonRemove.setVisibility(canRemove ? View.VISIBLE : View.GONE);
    }
}
