/*
 * Asks the user to confirm moving every unfinished download task to a new download folder, and on
 * confirmation runs the move on a new background thread. Start, completion, failure and
 * cancellation are reported through the optional listener. Nothing is shown and no listener is
 * called when the download service is null or is not working.
 */
package com.zendavel.qmusic.common;

import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.qnapcomm.debugtools.DebugLog;

public class AlertDialogProcess {

    public static void changeAllIncompletedTaskDownloadPath(final Context context, final String downloadFolderPath, QCL_Server server, final DownloadService downloadService, final ItemProcessListenerInterface listener, final boolean downloadContinue) {
        // Only a busy service triggers the dialog; with an idle service the path change is not
        // applied here at all.
        if (downloadService != null && downloadService.isWorking()) {
            String message = context.getString(R.string.download_status_has_download_task_message);
            // A folder without write permission does not block the change; it only appends a note
            // to the warning text.
            if (!QCL_StorageHelper.canWrite(context, downloadFolderPath)) {
                message = message + " (" + context.getString(R.string.note_download_folder_path_does_not_have_write_permission) + ")";
            }
            QBU_DialogManagerV2.showMessageDialog3(context, context.getString(R.string.warning), message, false, "", null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The listener calls inside run() happen on the background thread, not
                            // on the thread that showed the dialog. The catch only sees errors
                            // from creating or starting the thread, and reports those as an
                            // UNKNOWN failure.
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onProcessingStarted();
                                        }
                                        // downloadContinue is passed to the service unchanged,
                                        // together with the new folder.
                                        if (downloadService != null) {
                                            downloadService.changeAllIncompletedTaskDownloadPath(downloadFolderPath, downloadContinue);
                                        }
                                        if (listener != null) {
                                            listener.onProcessingComplete();
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                                DebugLog.log(e);
                                if (listener != null) {
                                    listener.onProcessingFailed(new FailedReason(FailedReason.FailedType.UNKNOWN, e));
                                }
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling only dismisses the dialog and notifies the listener; no
                            // task is moved.
                            if (listener != null) {
                                listener.onProcessingCancelled();
                            }
                        }
                    });
        }
    }

}
