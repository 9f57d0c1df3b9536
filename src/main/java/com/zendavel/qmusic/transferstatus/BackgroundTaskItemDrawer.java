package com.zendavel.qmusic.transferstatus;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qmusic.R;

/**
 * Fills a background task row (layout element_background_task_list_item) with its task: the
 * name, "kind: status", and the progress bar (hidden when the task has no progress).
 */
public class BackgroundTaskItemDrawer {

    private final BackgroundTask mTask;
    private Context mContext = null;
    private View mView = null;

    public BackgroundTaskItemDrawer(BackgroundTask task) {
        mTask = task;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setView(View view) {
        mView = view;
    }

    /**
     * Returns the row given to setView, filled.
     */
    public View draw() {
        TextView name = (TextView) mView.findViewById(R.id.textView_BackgroundTaskName);
        TextView status = (TextView) mView.findViewById(R.id.textView_BackgroundTaskStatus);
        ProgressBar progress = (ProgressBar) mView.findViewById(R.id.progressBar_BackgroundTask);
        name.setText(mTask.getName());
        status.setText(mContext.getString(mTask.getKindResId()) + mContext.getString(R.string.comma) + mContext.getString(mTask.getStatusResId()));
        if (mTask.getProgress() < 0) {
            progress.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(mTask.getProgress());
        }
        return mView;
    }
}
