package com.zendavel.qmusic.transferstatus;

/**
 * Download queue summary for the status screens: the incomplete count and the transfer rate, as
 * display strings. The total, completed and failed counts are taken in the same order as the
 * service reports them; the screens show only the incomplete count and the rate.
 */
public class SummaryInfo {

    private final String mIncompleteCount;
    private final String mTransferRate;

    public SummaryInfo(String totalCount, String completedCount, String failedCount, String incompleteCount, String transferRate) {
        mIncompleteCount = incompleteCount;
        mTransferRate = transferRate;
    }

    public String getIncompleteCount() {
        return mIncompleteCount;
    }

    public String getTransferRate() {
        return mTransferRate;
    }
}
