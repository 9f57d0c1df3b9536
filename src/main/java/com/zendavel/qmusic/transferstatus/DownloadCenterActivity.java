/*
 * Shows the download task list for the selected server with live counts and transfer rate, and
 * offers menu actions to start, stop or remove tasks in bulk. On resume the list is rebuilt
 * through mUpdateUiHandler, which is posted at once if the download service is alive, or else from
 * the ServiceConnection callback once it binds. That rebuild registers mOnDownloadListener, whose
 * callbacks refresh the total label, the options menu and the adapter data. A separate summary
 * path registers mOnDownloadTransferListener after a delay and throttles summary refreshes through
 * summaryInfoHandler. onPause unregisters both paths and clears their pending messages.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.AlertDialogProcess;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.FailedReason;
import com.zendavel.qmusic.common.ItemProcessListenerInterface;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Relies on fields inherited from BaseActionBarActivity (mSelServer, mActionBar, mContext,
 * mActivity, mBottomSheetDialogFragment, mBottomSheetOnItemClickListener); they are used here but
 * not assigned.
 */
public class DownloadCenterActivity extends BaseActionBarActivity {


    private ListView                        mListView = null;
    /**
     * Replaced with a new instance every time mUpdateUiHandler runs, so holding a reference to it
     * across resumes is not reliable.
     */
    private TransferListItemAdapter         mAdapter = null;
    private TextView                        mTextViewTotal = null;
    /**
     * Created once in initMainFrameControl; only mProcessListener shows and dismisses it, while a
     * task download path change is in progress.
     */
    private ProgressDialog                  mProcessDialog = null;
    private DownloadManager mDownloadManager     = null;
    /**
     * Cached service reference. It can stay null until the service is bound, so readers fetch it
     * again lazily.
     */
    private DownloadService mDownloadService     = null;
    /**
     * Ignores both arguments and only schedules a refresh. If a refresh is already pending, the
     * callback is dropped, so a burst of callbacks at 0, 100 and 200 ms yields one refresh at 250
     * ms.
     */
    private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener() {
        @Override
        public void onDownloadTransfer(int listType, float transferRate) {
            DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
            if(summaryInfoHandler.hasMessages(MSG_ID_REFRESH_TRANSFER_INFO))return;
            summaryInfoHandler.sendEmptyMessageDelayed(MSG_ID_REFRESH_TRANSFER_INFO,250);
        }
    };

    /**
     * What codes handled by summaryInfoHandler; registering always leads into a refresh.
     */
    private static final int MSG_ID_REGISTER_LISTENER           = 0x00;
    private static final int MSG_ID_REFRESH_TRANSFER_INFO       = 0x01;
    /**
     * Built during field initialisation on the activity's construction thread, so its messages run
     * on that looper and may touch views even when the transfer listener fires from another
     * thread.
     */
    private Handler summaryInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_ID_REGISTER_LISTENER:
                    registerProcessListener(true);
                    // falls through: refresh right after registering

                case MSG_ID_REFRESH_TRANSFER_INFO:
                    refreshDownloadStatus();
                    break;
            }
            // Drops queued copies of the message just handled, so duplicates queued before it ran
            // cause no extra refresh. After a register that falls through, only register messages
            // are removed.
            summaryInfoHandler.removeMessages(msg.what);
            return true;
        }
    });

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        DebugLog.log("onCreate() called");
        super.initMainFrameControl(savedInstanceState);

        mListView = (ListView) findViewById(R.id.listView_commonlist);
        if (mListView != null) {
            mListView.setDivider(null);
        }
        mTextViewTotal = (TextView) findViewById(R.id.textView_Total);

        mTextViewIncompleteCount_Download = (TextView)findViewById(R.id.textView_IncompleteCount);
        mTextViewTransferRate_Download = (TextView)findViewById(R.id.textView_TransferRate);
        mDownloadManager = DownloadManager.initialize(this, mSelServer);

        mProcessDialog = new ProgressDialog(this);
        mProcessDialog.setMessage(getString(R.string.loading));
        mProcessDialog.setIndeterminate(true);
        // Back can cancel the loading dialog, but a touch outside it cannot.
        mProcessDialog.setCancelable(true);
        mProcessDialog.setCanceledOnTouchOutside(false);

        setActionBarDisplayHomeAsUpEnabled(true);
        if(mActionBar != null){
            mActionBar.setTitle(R.string.qbu_background_task);
        }
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_download_center;
    }


    @Override
    protected void onPause() {
        DebugLog.log("onPause() called");
        DebugLog.log("mService.setDownloadCenterActivityOn(false)");
        if (mAdapter != null) {
            mAdapter.stopUpdateProgress();
        }
        stopUpdateProgress();
        startProcessSummaryInfo(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mDownloadManager != null && mDownloadManager.isServiceAlive()) {
            mUpdateUiHandler.sendEmptyMessage(0);
        } else {
            mDownloadManager = DownloadManager.initialize(mContext,
                    mSelServer,
                    new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            mUpdateUiHandler.sendEmptyMessage(0);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    });
        }
        QBW_NetworkUtil.updateNetworkInfo(mContext);
        startProcessSummaryInfo(true);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        DebugLog.log("onDestroy() called");
        super.onDestroy();
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download_center_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The total is a string, so an empty queue is detected by comparing it to "0", not by a
        // numeric test.
        String downloadCountString = mDownloadManager.getDownloadTotalCount();
        boolean hasDownloadItem = true;
        if(downloadCountString == null || "0".equals(downloadCountString)){
            hasDownloadItem = false;
        }

        ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> bottomSheetItems = new ArrayList<>();
        for(int i=0;i<menu.size();i++){
            MenuItem item = menu.getItem(i);
            if(item.getItemId() != R.id.media_route_menu_item){
                item.setVisible(hasDownloadItem);
            }
            if(item.isVisible()){
                if(item.getItemId() != R.id.media_route_menu_item && item.getItemId() != R.id.action_select_output_device && item.getItemId() != R.id.action_custom_more ) {
                    bottomSheetItems.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item));
                    if(item.getItemId() != R.id.action_custom_more ) {
                        item.setVisible(false);
                    }
                }
            }
        }
        // A new bottom sheet fragment is built on every prepare, so it always reflects the item
        // visibility computed just above.
        mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetItems
                                                                                , mBottomSheetOnItemClickListener
                                                                                , 0
                                                                                , CommonListGridFragment.BottomSheetDataHolder.class);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_start_all_incomplete:
            {
                // Nothing happens if storage permission is denied. Otherwise: with no usable
                // network, or a connection that is not type 3, the plain confirm is shown. On type
                // 3 with wifi_only true, the mobile data warning is shown instead. On type 3 with
                // wifi_only false, the plain confirm is shown.
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean isPermissionAllowed) {
                        if(isPermissionAllowed){
                            // connective type 3: mobile data connection
                            if (!CommonResource.checkNetworkAvailable(mContext, mSelServer)
                                    || QBW_NetworkUtil.getConnectiveType() != 3) {
                                showStartAllConfirmDB();
                                return;
                            }
                            // Mode 0 is Context.MODE_PRIVATE; wifi_only defaults to false when it
                            // was never saved.
                            boolean wifiOnly = getSharedPreferences("qmusic_preferences", 0).getBoolean("wifi_only", false);
                            if (wifiOnly) {
                                showStartAllForce3GConfirm();
                            }
                            else {
                                showStartAllConfirmDB();
                            }
                        }
                    }
                });
                return true;
            }
            case R.id.action_stop_all:
            {
                showStopAllConfirmDB();
                return true;
            }
            case R.id.action_remove_all:
            {
                showRemoveAllConfirmDB();
                return true;
            }
            case R.id.action_remove_completed:
            {
                showRemoveCompleteConfirmDB();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A theme id of 0 makes AlertDialog.Builder use the default dialog theme. On OK, work moves to
     * a new thread: if any task's destination differs from the current download folder, the
     * incomplete tasks are re-pointed through AlertDialogProcess, with progress reported to
     * mProcessListener. Otherwise all incomplete tasks are started directly.
     */
    protected void showStartAllConfirmDB() {
        int roundedStyleID = 0;
        if(QCL_AndroidDevice.isSupportUiRounded()) {
            roundedStyleID = R.style.qbu_round_corners_dialog;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, roundedStyleID);
        dlg.setTitle(R.string.str_start_all_incomplete);
        dlg.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
        dlg.setPositiveButton(R.string.str_ok,    new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
                // The catch only covers creating and starting the thread; exceptions thrown inside
                // run() are not caught here.
                try {
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            if(mDownloadManager != null){
                                if(isDownloadFolderPathChanged()){
                                    AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mContext,
                                                                                            FileListManagerUtil.getDownloadPath(mContext),
                                                                                            mSelServer,
                                                                                            mDownloadManager.getDownloadService(),
                                                                                            mProcessListener,
                                                                                            true);
                                }
                                else{
                                    mDownloadManager.startAllIncompleteTasks();
                                }
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        // Empty handler: the button only dismisses the dialog.
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
            }
        });
        dlg.show();
    }

    /**
     * Only list type 0 builds a folder string. It rejoins the split segments with a trailing "/",
     * so "/sdcard/Music" and "/sdcard/Music/" both become "/sdcard/Music/". Other types leave the
     * string empty and are skipped. It returns true on the first mismatch with
     * FileListManagerUtil.getDownloadPath, so that path must end in "/" to match.
     */
    private boolean isDownloadFolderPathChanged(){
        if(mDownloadManager != null){
            ArrayList<QCL_AudioEntry> taskList = mDownloadManager.getDownloadList();
            String downloadFolderPath = FileListManagerUtil.getDownloadPath(this);
            // Null entries are skipped, and an empty list yields false.
            for(QCL_AudioEntry audioEntry: taskList){
                if(audioEntry != null){
                    String[] pathSplit = audioEntry.getDownloadDestPath().split("/");
                    String folderPath = "";
                    if(audioEntry.getListType() == 0){
                        for(int i=0; i<pathSplit.length; i++){
                            folderPath += pathSplit[i] + "/";
                        }
                    }
                    folderPath = folderPath.trim();
                    if(!folderPath.equals("")) {
                        if(!downloadFolderPath.equals(folderPath)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starting launches the service if no instance exists yet, then queues the delayed register.
     * Stopping unregisters at once and clears both message kinds, so a register queued just before
     * pause cannot re-attach the listener afterwards.
     */
    private void startProcessSummaryInfo(boolean start){
        // Only the stop branch uses this array.
        int msgIds[] = {MSG_ID_REGISTER_LISTENER, MSG_ID_REFRESH_TRANSFER_INFO};
        if(start){
            mDownloadService = mDownloadManager.getDownloadService();
            if(mDownloadService == null){
                mDownloadManager.startDownloadService(this);
            }
            // Registration is delayed 500 ms, giving a service started just above time to come up.
            // If mDownloadService is still null here, refreshDownloadStatus fetches it again once
            // the service is bound.
            summaryInfoHandler.sendEmptyMessageDelayed(MSG_ID_REGISTER_LISTENER,500);
        }
        else{
            registerProcessListener(false);
            for(int isMsgId : msgIds){
                summaryInfoHandler.removeMessages(isMsgId);
            }
        }
    }

    /**
     * Both branches pass the same listener instance, so the manager can match it when removing it.
     */
    private void registerProcessListener(boolean register){
        if(register){
            if(mDownloadManager != null) {
                mDownloadManager.setOnDownloadTransferListener(mOnDownloadTransferListener, true);
            }
        }
        else{
            if(mDownloadManager != null) {
                mDownloadManager.setOnDownloadTransferListener(mOnDownloadTransferListener, false);
            }
        }
    }

    /**
     * Builds the label as the total-task string, the comma string, then the count; "5" gives that
     * label, separator, "5". It then invalidates the menu so that item visibility and the bottom
     * sheet follow the new total.
     */
    private Handler mUpdateTotalHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mTextViewTotal != null) {
                String totalText = getString(R.string.str_total_task) + getString(R.string.comma)
                        + mDownloadManager.getDownloadTotalCount();
                mTextViewTotal.setText(totalText);
            }
            ActivityCompat.invalidateOptionsMenu(DownloadCenterActivity.this);
            return true;
        }
    });
    /**
     * Assigned in initMainFrameControl and written only by refreshDownloadStatus.
     */
    private TextView mTextViewIncompleteCount_Download;
    private TextView mTextViewTransferRate_Download;

    /**
     * Fetches the service again if the earlier lookup returned null. It does nothing while either
     * the service or its summary is null, leaving the previous text on screen.
     */
    private void refreshDownloadStatus(){
        if(mDownloadService == null && mDownloadManager != null){
            mDownloadService = mDownloadManager.getDownloadService();
        }
        if(mDownloadService != null){
            SummaryInfo downloadSummary = mDownloadService.getDownloadStatusInfo();
            if(downloadSummary != null){
                mTextViewIncompleteCount_Download.setText(downloadSummary.getIncompleteCount());
                mTextViewTransferRate_Download.setText(downloadSummary.getTransferRate());
            }
        }
    }

    /**
     * Shown only on mobile data with wifi_only set. OK starts incomplete tasks through the force
     * variant on a background thread, and this path does not run the download-folder check that
     * showStartAllConfirmDB does.
     */
    protected void showStartAllForce3GConfirm() {
        int roundedStyleID = 0;
        if(QCL_AndroidDevice.isSupportUiRounded()) {
            roundedStyleID = R.style.qbu_round_corners_dialog;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, roundedStyleID);
        dlg.setTitle(R.string.str_start_all_incomplete);
        dlg.setMessage(R.string.str_dialog_message_use_3G);
        dlg.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
                try {
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            if(mDownloadManager != null) {
                                mDownloadManager.startAllIncompletedTasksForce3G();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
            }
        });
        dlg.show();
    }

    /**
     * Confirms, then stops every task on a background thread so the manager call does not block
     * the UI thread.
     */
    protected void showStopAllConfirmDB() {
        int roundedStyleID = 0;
        if(QCL_AndroidDevice.isSupportUiRounded()) {
            roundedStyleID = R.style.qbu_round_corners_dialog;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, roundedStyleID);
        dlg.setTitle(R.string.str_stop_all);
        dlg.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        dlg.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
                try {
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            if(mDownloadManager != null) {
                                mDownloadManager.stopAllTasks();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
            }
        });
        dlg.show();
    }

    /**
     * Confirms, then removes every task, whatever its state, on a background thread.
     */
    protected void showRemoveAllConfirmDB() {
        int roundedStyleID = 0;
        if(QCL_AndroidDevice.isSupportUiRounded()) {
            roundedStyleID = R.style.qbu_round_corners_dialog;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, roundedStyleID);
        dlg.setTitle(R.string.str_remove_all);
        dlg.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
        dlg.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
                try {
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            if(mDownloadManager != null) {
                                mDownloadManager.removeAllTasks();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
            }
        });
        dlg.show();
    }

    /**
     * Confirms, then removes only completed tasks on a background thread; the null negative
     * listener simply dismisses.
     */
    protected void showRemoveCompleteConfirmDB() {
        int roundedStyleID = 0;
        if(QCL_AndroidDevice.isSupportUiRounded()) {
            roundedStyleID = R.style.qbu_round_corners_dialog;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, roundedStyleID);
        dlg.setTitle(R.string.str_remove_completed);
        dlg.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
        dlg.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sumthin) {
                try {
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            if(mDownloadManager != null) {
                                mDownloadManager.removeAllCompletedTasks();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        dlg.setNegativeButton(R.string.cancel, null);
        dlg.show();
    }

    /**
     * All four arguments are ignored. Each callback refreshes the total through its handler and
     * rebuilds the adapter data on the UI thread, because the callback thread is not assumed to be
     * the main one.
     */
    private OnDownloadListener mOnDownloadListener = new OnDownloadListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onDownload(int downloadPosition, int progress, int progressInt, int status) {
            mUpdateTotalHandler.sendEmptyMessage(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        // Clearing first means that if the service is gone, the list shows empty
                        // instead of keeping stale entries.
                        mAdapter.setViewList(new ArrayList<QCL_AudioEntry>());
                        if(mDownloadManager != null && mDownloadManager.getDownloadService() != null) {
                            mAdapter.setViewList(mDownloadManager.getDownloadService().getDownloadList());
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Posts a total refresh at once, so the label and menu are correct before the first download
     * callback arrives.
     */
    public void startUpdateProgress() {

        mDownloadManager.setOnDownloadListener(mOnDownloadListener, true);
        mUpdateTotalHandler.sendEmptyMessage(0);
    }

    public void stopUpdateProgress() {
        mDownloadManager.setOnDownloadListener(mOnDownloadListener, false);
    }

    /**
     * Receives progress from the download-path change started in showStartAllConfirmDB. Every
     * callback marshals to the UI thread because that work runs on a background thread.
     */
    private ItemProcessListenerInterface mProcessListener = new ItemProcessListenerInterface() {

        @Override
        public void onProcessingStarted() {
            DownloadCenterActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The isShowing check keeps a repeated start callback from showing the dialog
                    // twice.
                    if(mProcessDialog != null && !mProcessDialog.isShowing()){
                        mProcessDialog.show();
                    }
                }
            });
        }

        @Override
        public void onProcessingFailed(FailedReason reason) {
            DownloadCenterActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(mProcessDialog != null){
                        mProcessDialog.dismiss();
                    }
                }
            });

        }

        @Override
        public void onProcessingComplete() {
            DownloadCenterActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(mProcessDialog != null){
                        mProcessDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onProcessingCancelled() {
            DownloadCenterActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(mProcessDialog != null){
                        mProcessDialog.dismiss();
                    }
                    // After a cancelled path change, tasks are still started, keeping their old
                    // destinations, and this call runs on the UI thread.
                    if(mDownloadManager != null){
                        mDownloadManager.startAllIncompleteTasks();
                    }
                }
            });
        }
    };

    /**
     * Each message builds a new adapter over the manager's current list with list type 2, and sets
     * its progress updates to match whether the service is working. startUpdateProgress is then
     * called even when the adapter step was skipped.
     */
    private Handler mUpdateUiHandler = new Handler(new Handler.Callback() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {

            if(mDownloadManager != null && mListView != null){
                mAdapter = new TransferListItemAdapter(mActivity,
                        mDownloadManager.getDownloadList(),
                        2,
                        mSelServer);

                if (mAdapter != null) {
                    if (mDownloadManager.isServiceWorking()) {
                        mAdapter.startUpdateProgress();
                    } else {
                        mAdapter.stopUpdateProgress();
                    }
                    mListView.setAdapter(mAdapter);
                }
            }
            startUpdateProgress();
            return true;
        }
    });

    @Override
    protected void showChromecastDeviceName(boolean isShow) {

    }
}
