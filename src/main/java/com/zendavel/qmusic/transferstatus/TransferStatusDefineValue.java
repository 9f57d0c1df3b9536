/*
 * Constants shared by the transfer code: the name of a preferences file, its keys and default
 * values, and suffixes that TransferStatusUtil appends to the package name to make notification
 * and channel ids.
 */
package com.zendavel.qmusic.transferstatus;

public class TransferStatusDefineValue {
    public static final boolean TRANSFER_PREFERENCES_WIFI_ONLY_DEFAULT_VALUE = false;
    public static final String TRANSFER_PREFERENCES_NAME = "transfer_preferences";
    public static final String TRANSFER_PREFERENCES_WIFI_ONLY = "wifi_only";
    public static final String TRANSFER_PREFERENCES_UPLOAD_RULE = "upload_rule";
    public static final String NOTIFICATION_TRANSFER_SUMMARY_ID = "transfer_summary_id";
    public static final String NOTIFICATION_UPLOAD_SERVICE_ID = "upload_service_id";
    public static final String NOTIFICATION_DOWNLOAD_SERVICE_ID = "download_service_id";
    /**
     * TransferStatusUtil uses this for the download-failure notification id. The spelling is part
     * of the string the id is made from, so changing it changes the id.
     */
    public static final String NOTIFICATION_QUATA_LIMIT_ID = "quata_limit_id";

    public static final String NOTIFICATION_AUTO_UPLOAD_SERVICE_ID = "auto_upload_service_id";

    public static final int TRANSFER_PREFERENCES_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME_DEFAULT_VALUE = 0;
}
