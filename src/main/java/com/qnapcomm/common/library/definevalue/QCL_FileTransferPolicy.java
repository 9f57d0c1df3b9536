package com.qnapcomm.common.library.definevalue;

/**
 * Rules for file transfers. The overwrite rules are stored as numbers in the task tables, so their
 * values must stay as they are.
 */
public class QCL_FileTransferPolicy {

    /** Replace a file that already exists at the destination. */
    public static final int OVERWRITE_RULE_OVERWRITE = 0;
    /** Leave an existing file alone and skip the transfer. */
    public static final int OVERWRITE_RULE_SKIP_EXISTING = 1;
    /** Keep the existing file and give the new one another name. */
    public static final int OVERWRITE_RULE_RENAME_EXISTING = 2;

    /**
     * Waits, in seconds, between automatic retries of failed transfers. Each retry moves one step
     * further, and the last step repeats.
     */
    public static final int[] THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS = {30, 60, 120, 300, 600};
}
