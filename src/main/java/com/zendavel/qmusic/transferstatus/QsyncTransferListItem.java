/*
 * Keeps the widgets of one auto-upload row and the values that make up its target and size texts.
 * onFinishInflate must run before any setter, because every setter writes into a view that it
 * looks up. The target text is rebuilt from the stored server name and path whenever either one
 * changes. The size text is rebuilt from the stored transferred size, total size and speed
 * whenever any of the three changes. A button click goes through notifyAction to the listener set
 * for that button, and carries the position saved by setData.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;

/**
 * One row of the auto-upload list (layout element_transfer_qsync_list_item): thumbnail, file
 * name, server and destination folder, start time, status, sizes with speed, progress, and the
 * stop, start, retry and remove buttons. The show*Status methods pick which buttons and whether
 * the progress bar show; a button press is reported to its listener with the row's position.
 */
public class QsyncTransferListItem extends LinearLayout {

    /**
     * Command codes passed to actionExecuted. Each button sends its own code, so one listener
     * object can serve several buttons by switching on the code.
     */
    public static final int ACTION_REMOVE = 0;
    public static final int ACTION_PAUSE = 1;
    public static final int ACTION_PLAY = 2;
    public static final int ACTION_RETRY = 3;

    /**
     * These stay null until onFinishInflate looks them up, so every setter below needs the row to
     * have been inflated from the layout first.
     */
    private ImageView mItemImageView;
    private TextView mTextFileName;
    private TextView mTextTarget;
    private TextView mTextStartTime;
    private TextView mTextStatus;
    private TextView mTextSize;
    private ProgressBar mProgressBar;
    private View mButtonPause;
    private View mButtonPlay;
    private View mButtonRetry;
    private View mButtonRemove;

    /**
     * mPosition stays -1 until setData runs, so a click before that reports -1. The name and path
     * start as empty strings, never null, so showTarget can call isEmpty on them.
     */
    private QsyncUploadTask mData = null;
    private int mPosition = -1;
    private String mNasName = "";
    private String mTargetPath = "";
    /**
     * Kept so that showSize can rebuild the whole size text when only one of the three values
     * changes.
     */
    private long mTransferedSize = 0;
    private long mTotalSize = 0;
    private float mAverageSpeed = 0;

    /**
     * Each button has its own listener. While a listener is null, pressing its button does
     * nothing.
     */
    private QsyncTransferItemActionNotifyListener mRemoveListener = null;
    private QsyncTransferItemActionNotifyListener mPauseListener = null;
    private QsyncTransferItemActionNotifyListener mPlayListener = null;
    private QsyncTransferItemActionNotifyListener mRetryListener = null;

    public QsyncTransferListItem(Context context) {
        super(context);
    }

    public QsyncTransferListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QsyncTransferListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The click lambdas read the listener fields when clicked, not when wired, so listeners set
     * after inflation still take effect.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mItemImageView = (ImageView) findViewById(R.id.imageView_QsyncThumbnail);
        mTextFileName = (TextView) findViewById(R.id.textView_QsyncFileName);
        mTextTarget = (TextView) findViewById(R.id.textView_QsyncTarget);
        mTextStartTime = (TextView) findViewById(R.id.textView_QsyncStartTime);
        mTextStatus = (TextView) findViewById(R.id.textView_QsyncStatus);
        mTextSize = (TextView) findViewById(R.id.textView_QsyncSize);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_Qsync);
        mButtonPause = findViewById(R.id.button_QsyncStop);
        mButtonPlay = findViewById(R.id.button_QsyncStart);
        mButtonRetry = findViewById(R.id.button_QsyncRetry);
        mButtonRemove = findViewById(R.id.button_QsyncRemove);

        mButtonRemove.setOnClickListener(v -> notifyAction(mRemoveListener, ACTION_REMOVE));
        mButtonPause.setOnClickListener(v -> notifyAction(mPauseListener, ACTION_PAUSE));
        mButtonPlay.setOnClickListener(v -> notifyAction(mPlayListener, ACTION_PLAY));
        mButtonRetry.setOnClickListener(v -> notifyAction(mRetryListener, ACTION_RETRY));
    }

    /**
     * The receiver gets this row as well as the position, so it can read the task back through
     * getData.
     */
    private void notifyAction(QsyncTransferItemActionNotifyListener listener, int command) {
        if (listener != null) {
            listener.actionExecuted(command, mPosition, this);
        }
    }

    /**
     * status is the list's mode value as the adapter keeps it; the row's own state comes from the
     * show*Status calls.
     */
    public void setData(QsyncUploadTask data, int position, int status) {
        mData = data;
        mPosition = position;
    }

    public QsyncUploadTask getData() {
        return mData;
    }

    public ImageView getItemImageView() {
        return mItemImageView;
    }

    /**
     * Shows the name part of the local file path.
     */
    public void setFileName(String filePath) {
        // Falls back to the whole path when the name part comes back null or empty, so the row
        // never shows a blank name.
        String name = TransferStatusUtil.getFileName(filePath);
        mTextFileName.setText(name == null || name.isEmpty() ? filePath : name);
    }

    public void setNasName(String nasName) {
        // A null name is stored as an empty string so that showTarget can test it.
        mNasName = nasName != null ? nasName : "";
        showTarget();
    }

    public void setTextTargetPath(String targetPath) {
        mTargetPath = targetPath != null ? targetPath : "";
        showTarget();
    }

    private void showTarget() {
        // For example, server "NAS1" and path "/Photos" show "NAS1: /Photos". With no server name,
        // only "/Photos" shows.
        mTextTarget.setText(mNasName.isEmpty() ? mTargetPath : mNasName + ": " + mTargetPath);
    }

    public void setTextStartTime(String startTime) {
        mTextStartTime.setText(startTime);
    }

    public void setTextStatus(int stringResId) {
        mTextStatus.setText(stringResId);
    }

    public void setProgress(int percentage) {
        mProgressBar.setProgress(percentage);
    }

    public void setTextTransferedSize(long transferedSize) {
        mTransferedSize = transferedSize;
        showSize();
    }

    /**
     * A size below 0 (the file is gone) shows as 0.
     */
    public void setTextTotalSize(long totalSize) {
        mTotalSize = Math.max(totalSize, 0);
        showSize();
    }

    public void setAverageSpeed(float averageSpeed) {
        mAverageSpeed = averageSpeed;
        showSize();
    }

    /**
     * The speed is appended only while the progress bar is visible and the speed is above 0. The
     * bar's visibility is set by showState, which does not call this method. After a show*Status
     * call, the speed part therefore changes only when one of the three size setters runs again.
     */
    private void showSize() {
        StringBuilder size = new StringBuilder()
                .append(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), mTransferedSize))
                .append(" / ")
                .append(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), mTotalSize));
        if (mProgressBar.getVisibility() == View.VISIBLE && mAverageSpeed > 0) {
            // The float speed is cut down to whole bytes per second before formatting, so 1536.7
            // becomes 1536.
            size.append("  ").append(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), (long) mAverageSpeed)).append("/s");
        }
        mTextSize.setText(size.toString());
    }

    public void setTransferItemRemoveActionNotifyListener(QsyncTransferItemActionNotifyListener listener) {
        mRemoveListener = listener;
    }

    public void setTransferItemPauseActionNotifyListener(QsyncTransferItemActionNotifyListener listener) {
        mPauseListener = listener;
    }

    public void setTransferItemPlayActionNotifyListener(QsyncTransferItemActionNotifyListener listener) {
        mPlayListener = listener;
    }

    public void setTransferItemRetryActionNotifyListener(QsyncTransferItemActionNotifyListener listener) {
        mRetryListener = listener;
    }

    /**
     * The remove button shows in every state. The bar and the other three buttons follow the
     * flags.
     */
    private void showState(boolean showProgress, boolean canPause, boolean canPlay, boolean canRetry) {
        mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        mButtonPause.setVisibility(canPause ? View.VISIBLE : View.GONE);
        mButtonPlay.setVisibility(canPlay ? View.VISIBLE : View.GONE);
        mButtonRetry.setVisibility(canRetry ? View.VISIBLE : View.GONE);
        mButtonRemove.setVisibility(View.VISIBLE);
    }

    /**
     * Waiting: stop (pause) and remove, with no bar.
     */
    public void showWaitingStatus() {
        showState(false, true, false, false);
    }

    /**
     * Transferring is the only state that shows the bar, and so the only one whose size text can
     * carry a speed.
     */
    public void showTransferringStatus() {
        showState(true, true, false, false);
    }

    /**
     * Success leaves only remove.
     */
    public void showTransferSuccessStatus() {
        showState(false, false, false, false);
    }

    /**
     * A plain failure offers retry.
     */
    public void showTransferFailedStatus() {
        showState(false, false, false, true);
    }

    /**
     * This state, skipped and stopped all offer start (play) instead of retry.
     */
    public void showTransferFailedWifiOnlyStatus() {
        showState(false, false, true, false);
    }

    public void showTransferSkippedStatus() {
        showState(false, false, true, false);
    }

    public void showTransferStoppedStatus() {
        showState(false, false, true, false);
    }
}
