/*
 * Turns the entry list into header and item rows for a ListView, and keeps those rows moving while
 * a screen shows progress. setViewList keeps the non-null entries. getView picks a header or an
 * item layout from each entry's list type. bindItem fills item rows from the download service in
 * download mode, or from the upload service's task for a running entry in upload mode. When
 * neither gives a value, it falls back to the entry's own size and the screen's server.
 * startUpdateProgress and stopUpdateProgress drive a main-thread loop that redraws every second
 * and, in upload mode, fetches the list again first.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;

import java.util.ArrayList;

/**
 * Adapter of the transfer center lists. Entries come as the download service builds them; the
 * list type of each entry picks its row: 5 auto-download header, 4 auto-download item, 1
 * incomplete header, 0 manual item, 2 completed header, 3 completed item. The rows read progress
 * and speed from the download service or, in upload mode, from the upload service's running
 * task; in download mode their buttons stop, start or remove the item there.
 */
public class TransferListItemAdapter extends BaseAdapter {

    public static final int MODE_UPLOAD = 1;
    public static final int MODE_DOWNLOAD = 2;

    /**
     * There are two view types so that ListView only recycles item rows into item rows. Headers
     * are inflated fresh on every call anyway.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Rows are redrawn this often while progress updates run, in milliseconds.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final int mMode;
    private final QCL_Server mServer;
    private ArrayList<QCL_AudioEntry> mItemList = new ArrayList<>();

    /**
     * Bound to the main looper, so the runnable touches views on the UI thread whichever thread
     * starts the loop.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable checks this flag before posting itself again, so clearing it ends the loop even
     * while a run is under way.
     */
    private boolean mIsUpdatingProgress = false;

    private final Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // In upload mode the rows follow the upload service's list (tasks come and go there).
            if (mMode == MODE_UPLOAD && TransferStatusUtil.getUploadService() != null) {
                // setViewList replaces mItemList with a filtered copy, and the
                // notifyDataSetChanged below then redraws from that copy.
                setViewList(TransferStatusUtil.getUploadService().getUploadList());
            }
            notifyDataSetChanged();
            // The runnable posts itself again only while updates are on; otherwise this run is the
            // last.
            if (mIsUpdatingProgress) {
                mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * mode is MODE_UPLOAD or MODE_DOWNLOAD; server is the server of the screen.
     */
    public TransferListItemAdapter(Activity activity, ArrayList<QCL_AudioEntry> itemList, int mode, QCL_Server server) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mMode = mode;
        mServer = server;
        // Goes through setViewList so that the constructor's list is filtered and copied the same
        // way as later lists.
        setViewList(itemList);
    }

    /**
     * Replaces the shown entries (null entries are left out). Call notifyDataSetChanged after it.
     */
    public void setViewList(ArrayList<QCL_AudioEntry> itemList) {
        // A new list is built instead of filtering in place, so the caller's list is left
        // unchanged. For example, [a, null, b] becomes [a, b], and getCount then gives 2.
        ArrayList<QCL_AudioEntry> newList = new ArrayList<>();
        if (itemList != null) {
            for (QCL_AudioEntry item : itemList) {
                if (item != null) {
                    newList.add(item);
                }
            }
        }
        mItemList = newList;
    }

    /**
     * Redraws the rows every second so progress and speed move.
     */
    public void startUpdateProgress() {
        // The guard stops a second call from posting a second runnable, which would make the rows
        // redraw twice a second.
        if (!mIsUpdatingProgress) {
            mIsUpdatingProgress = true;
            mHandler.postDelayed(mUpdateProgressRunnable, PROGRESS_UPDATE_INTERVAL);
        }
    }

    public void stopUpdateProgress() {
        // Both steps are needed. removeCallbacks drops a pending post, and the cleared flag stops
        // a run that is already executing from posting itself again.
        mIsUpdatingProgress = false;
        mHandler.removeCallbacks(mUpdateProgressRunnable);
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(mItemList.get(position).getListType()) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    private static boolean isHeader(int listType) {
        // List types 1, 2 and 5 are headers (incomplete, completed, auto-download). Every other
        // type is drawn as an item row.
        return listType == 1 || listType == 2 || listType == 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QCL_AudioEntry item = mItemList.get(position);
        // Headers ignore convertView and are inflated on every call.
        if (isHeader(item.getListType())) {
            return getHeaderView(item.getListType(), parent);
        }
        TransferListItem listItem;
        // The instanceof check also covers a null convertView on the first draw.
        if (convertView instanceof TransferListItem) {
            listItem = (TransferListItem) convertView;
        } else {
            listItem = (TransferListItem) mInflater.inflate(R.layout.element_transfer_list_item, parent, false);
        }
        bindItem(listItem, item, position);
        return listItem;
    }

    /**
     * Header text: the label, the comma string, a space and the count of the section.
     */
    private View getHeaderView(int listType, ViewGroup parent) {
        // With no download service, every service count below stays 0.
        DownloadService downloadService = getDownloadService();
        View view;
        TextView textView;
        String prefix;
        int count;
        if (listType == 2) {
            view = mInflater.inflate(R.layout.element_listview_item_completed_summary_header, parent, false);
            textView = (TextView) view.findViewById(R.id.textView_CompletedSummary);
            prefix = mActivity.getString(R.string.str_completed_tasks);
            count = downloadService != null ? downloadService.getFileCompletedCount() : 0;
        } else if (listType == 5) {
            view = mInflater.inflate(R.layout.element_listview_item_auto_download_summary_header, parent, false);
            textView = (TextView) view.findViewById(R.id.textView_AutoDownloadSummary);
            // An empty prefix makes the auto-download header show only the number, with no label.
            prefix = "";
            count = downloadService != null ? downloadService.getFileIncompleteAutoDownloadCount() : 0;
        } else {
            view = mInflater.inflate(R.layout.element_listview_item_incomplete_summary_header, parent, false);
            textView = (TextView) view.findViewById(R.id.textView_IncompleteSummary);
            prefix = mActivity.getString(R.string.str_incomplete_tasks);
            count = downloadService != null ? downloadService.getFileIncompleteManualDownloadCount() : 0;
        }
        // In upload mode the rows are counted instead of using the service counts. The completed
        // header (type 2) counts type 3 rows, and every other header counts type 0 rows. For
        // example, rows of types [1, 0, 0, 2, 3] give an incomplete count of 2 and a completed
        // count of 1.
        if (mMode == MODE_UPLOAD) {
            // the upload sections count their own rows
            count = 0;
            for (QCL_AudioEntry item : mItemList) {
                if (item.getListType() == (listType == 2 ? 3 : 0)) {
                    count++;
                }
            }
        }
        // textView may be null if the inflated layout lacks that id; the header is then returned
        // with no count.
        if (textView != null) {
            if (prefix.isEmpty()) {
                textView.setText(Integer.toString(count));
            } else {
                // For example, the completed label, the comma string, a space, then 3.
                textView.setText(prefix + mActivity.getString(R.string.comma) + " " + count);
            }
        }
        return view;
    }

    private void bindItem(TransferListItem listItem, QCL_AudioEntry item, int position) {
        DownloadService downloadService = getDownloadService();
        int status = item.getTransferStatus();

        listItem.setData(item, position);
        // The destination file name is preferred, and an empty one falls back to the entry's name.
        listItem.setFileName(item.getDestFileName().isEmpty() ? item.getName() : item.getDestFileName());
        listItem.setTextStatus(getStatusStringId(status, mMode == MODE_UPLOAD));

        // These are the defaults used when no service supplies values. Progress -1 hides the bar,
        // and speed 0 leaves the speed out of the text.
        String serverName = null;
        long transferred = 0;
        long total = 0;
        int progress = -1;
        float speed = 0;
        if (mMode == MODE_DOWNLOAD && downloadService != null) {
            serverName = downloadService.getServerName(item);
            transferred = downloadService.getTransferedFileLengthInBytes(item);
            total = downloadService.getTotalFileLengthInBytes(item);
            // Progress and speed are read only for status 4 (downloading). A negative progress
            // from the service is raised to 0, so the bar shows empty instead of hidden.
            if (status == 4) {
                progress = Math.max(downloadService.getProgress(item), 0);
                speed = downloadService.getAverageSpeed(item);
            }
        } else if (mMode == MODE_UPLOAD && status == 1 && TransferStatusUtil.getUploadService() != null) {
            UploadTask uploadTask = TransferStatusUtil.getUploadService().getTask(item);
            if (uploadTask != null) {
                transferred = uploadTask.getTransferedFileLengthInBytes();
                total = uploadTask.getTotalFileLengthInBytes();
                progress = uploadTask.getProgress();
                speed = uploadTask.getAverageSpeed();
            }
        }
        if (serverName == null) {
            serverName = mServer != null ? mServer.getName() : "";
        }
        // When no service gave a positive total, the entry's size string is parsed, and a string
        // that does not parse gives 0. For example, "2048" gives 2048.
        if (total <= 0) {
            try {
                total = Long.parseLong(item.getSize());
            } catch (NumberFormatException e) {
                total = 0;
            }
        }
        // A completed row (status 2) always shows its full size, for example 2048 / 2048, whatever
        // the transferred count was.
        if (status == 2) {
            transferred = total;
        }

        // The text is the server name and two spaces (left out when the name is empty), then
        // transferred / total, then two spaces and the speed per second when the speed is above 0.
        StringBuilder info = new StringBuilder(serverName);
        if (info.length() > 0) {
            info.append("  ");
        }
        info.append(QCL_FileSizeConvert.convertToStringRepresentation(mActivity, transferred))
                .append(" / ")
                .append(QCL_FileSizeConvert.convertToStringRepresentation(mActivity, total));
        if (speed > 0) {
            info.append("  ").append(QCL_FileSizeConvert.convertToStringRepresentation(mActivity, (long) speed)).append("/s");
        }
        listItem.setInfo(info.toString());
        listItem.setProgress(progress);

        // Buttons appear only in download mode with a service. Stop shows for waiting (0) or
        // downloading (4). Start shows for any status that is neither of those nor 2 or 6. Remove
        // always shows. For example, status 3 gets start and remove.
        if (mMode == MODE_DOWNLOAD && downloadService != null) {
            boolean isRunningOrWaiting = (status == 0 || status == 4);
            boolean isDone = (status == 2 || status == 6);
            listItem.showActions(isRunningOrWaiting, !isRunningOrWaiting && !isDone, true);
            listItem.setTransferItemActionNotifyListener(mActionNotifyListener);
        } else {
            // Recycled rows may still hold the download listener, so it is cleared here along with
            // the buttons.
            listItem.showActions(false, false, false);
            listItem.setTransferItemActionNotifyListener(null);
        }
    }

    /**
     * The status words of the transfer statuses (also for the background tasks); 4 (download),
     * 1 (upload) and 10 (auto upload) are the running states. Any status not listed shows as waiting.
     */
    static int getStatusStringId(int status, boolean isUpload) {
        // The upload and download words differ only for statuses 1, 4, 10, 2 and 3. For example,
        // status 3 reads as failed waiting for retry in upload mode, and as failed in download
        // mode.
        switch (status) {
            case 1:
            case 4:
            case 10:
                return isUpload ? R.string.uploading : R.string.str_downloading;
            case 2:
                return isUpload ? R.string.uploaded : R.string.str_completed;
            case 3:
                return isUpload ? R.string.str_upload_failed_waiting_for_retry : R.string.str_failed;
            case 5:
                return R.string.str_stopped;
            case 6:
                return R.string.str_upload_skipped;
            case 7:
                return R.string.str_paused_wifi_only;
            case 9:
                return R.string.str_failed_authentication_failure;
            case 11:
                return R.string.error_file_does_not_exists;
            case 12:
                return R.string.str_failed_sslcertificate_failure;
            case 13:
                return R.string.str_out_of_space;
            case 17:
                return R.string.folder_does_not_exist;
            default:
                return R.string.str_waiting;
        }
    }

    private DownloadService getDownloadService() {
        // A missing manager or service gives null, and every caller treats that as having no
        // service.
        DownloadManager downloadManager = DownloadManager.getInstance();
        return downloadManager != null ? downloadManager.getDownloadService() : null;
    }

    /**
     * Stop and remove act at once. Start of an item paused by the wifi-only rule first asks to
     * use mobile data; start of an item that failed on the server's certificate first asks to
     * trust the connection.
     */
    private final TransferItemActionNotifyListener mActionNotifyListener = new TransferItemActionNotifyListener() {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            // The press is ignored when there is no service or the row has no entry.
            final DownloadService downloadService = getDownloadService();
            final QCL_AudioEntry fileItem = item.getData();
            if (downloadService == null || fileItem == null) {
                return;
            }
            switch (command) {
                case TransferListItem.ACTION_STOP:
                    downloadService.stopItem(fileItem);
                    break;
                case TransferListItem.ACTION_REMOVE:
                    downloadService.removeItem(fileItem);
                    break;
                case TransferListItem.ACTION_START:
                    // The task is looked up before a dialog is shown so that its flag can be set
                    // when the user confirms. If there is no task, status 7 or 12 falls through to
                    // a plain start.
                    final DownloadTask task = downloadService.getTask(fileItem);
                    if (fileItem.getTransferStatus() == 7 && task != null) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.str_dialog_message_use_3G)
                                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                    // The flag is set before startItem so that the restarted run
                                    // may use mobile data.
                                    task.setForce3GTransfer(true);
                                    downloadService.startItem(fileItem);
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else if (fileItem.getTransferStatus() == 12 && task != null) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.app_name)
                                .setMessage(mActivity.getString(R.string.cannot_confirm_if_this_connection_is_secure, mActivity.getString(R.string.app_name)))
                                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                    // The certificate pass is set before startItem so the
                                    // restarted run accepts the connection.
                                    task.setSSLCertificatePass(true);
                                    downloadService.startItem(fileItem);
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else {
                        downloadService.startItem(fileItem);
                    }
                    break;
            }
            // Redraws at once, without waiting for the timer. In the dialog branches this redraw
            // happens before the user answers, and the confirmed start is only seen on a later
            // redraw.
            notifyDataSetChanged();
        }
    };
}
