package com.qnapcomm.base.ui.widget.notification;

import android.content.Context;
import android.widget.RemoteViews;

import com.zendavel.qmusic.R;

import java.util.ArrayList;

/**
 * The body of the transfer summary notification: a title and one line that counts the finished
 * downloads, uploads and failed transfers.
 */
public class QBU_RemoteView_TransferStatus extends RemoteViews {

    public QBU_RemoteView_TransferStatus(Context context, int downloadedCount, int uploadedCount, int failedCount) {
        super(context.getPackageName(), R.layout.qbu_widget_remote_view_transfer_status);
        setTextViewText(R.id.qbu_widget_transfer_status_title, context.getString(R.string.qbu_widget_transfer_status));
        setTextViewText(R.id.qbu_widget_transfer_status_message,
                getTransferStatusMessageString(context, downloadedCount, uploadedCount, failedCount));
    }

    /**
     * For example "3 files downloaded, 1 failed"; a count of 0 is left out, so all three at 0
     * give "".
     */
    public static String getTransferStatusMessageString(Context context, int downloadedCount, int uploadedCount, int failedCount) {
        ArrayList<String> parts = new ArrayList<>();
        if (downloadedCount > 0) {
            parts.add(context.getResources().getQuantityString(R.plurals.qbu_widget_files_downloaded, downloadedCount, downloadedCount));
        }
        if (uploadedCount > 0) {
            parts.add(context.getResources().getQuantityString(R.plurals.qbu_widget_files_uploaded, uploadedCount, uploadedCount));
        }
        if (failedCount > 0) {
            parts.add(context.getResources().getQuantityString(R.plurals.qbu_widget_files_failed, failedCount, failedCount));
        }
        return String.join(", ", parts);
    }
}
