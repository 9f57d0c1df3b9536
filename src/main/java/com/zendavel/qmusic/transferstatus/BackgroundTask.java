package com.zendavel.qmusic.transferstatus;

/**
 * One piece of work the app runs in the background, as the background task list shows it: a
 * transfer's file name, its kind (download, upload, auto upload), its status word and its
 * progress in percent (below 0 when it has none).
 */
public class BackgroundTask {

    private final String mName;
    private final int mKindResId;
    private final int mStatusResId;
    private final int mProgress;

    public BackgroundTask(String name, int kindResId, int statusResId, int progress) {
        mName = name != null ? name : "";
        mKindResId = kindResId;
        mStatusResId = statusResId;
        mProgress = progress;
    }

    public String getName() {
        return mName;
    }

    public int getKindResId() {
        return mKindResId;
    }

    public int getStatusResId() {
        return mStatusResId;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * The drawer that fills a list row with this task.
     */
    public BackgroundTaskItemDrawer getItemDrawer() {
        return new BackgroundTaskItemDrawer(this);
    }

    /**
     * Two tasks are equal when every shown value is; the manager tells changes by this.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BackgroundTask)) {
            return false;
        }
        BackgroundTask other = (BackgroundTask) obj;
        return mName.equals(other.mName) && mKindResId == other.mKindResId
                && mStatusResId == other.mStatusResId && mProgress == other.mProgress;
    }

    @Override
    public int hashCode() {
        return ((mName.hashCode() * 31 + mKindResId) * 31 + mStatusResId) * 31 + mProgress;
    }
}
