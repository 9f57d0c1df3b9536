package com.zendavel.qmusic.common;

/**
 * Result codes sent to the watch with a list ("watch_key_request_result_code").
 */
public class WatchDefineValue {
    /** The list is sent. */
    public static final int Error_None = 0;
    /** There is nothing to send. */
    public static final int Error_NoContent = 1;
    /** The phone app is not logged in to a NAS. */
    public static final int Error_NeedLoginQmuisc = 2;
}
