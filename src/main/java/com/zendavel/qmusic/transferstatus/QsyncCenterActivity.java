/*
 * Shows the auto-upload transfer list and lets the user run bulk actions on its tasks. The
 * activity binds to QsyncService when its frame is built and unbinds in onDestroy; while the
 * binding is live it tells the service not to show its notification. Between onResume and onPause
 * it builds a fresh list adapter from the service's upload list and registers a progress listener
 * with TransferStatusUtil, whose callbacks refresh the total text, the options menu and the list.
 * Bulk actions come from the options menu or a choice dialog; each asks for confirmation and then
 * calls a static QsyncService operation on a new thread.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

public class QsyncCenterActivity extends BaseActionBarActivity {

    private ListView mListView = null;
    /**
     * Recreated on every onResume from the service's current upload list; onPause stops its
     * progress updates.
     */
    private QsyncTransferListItemAdapter mAdapter = null;
    /**
     * Non-null only while the binding is live: null before the connection arrives and after a
     * disconnect, so every use checks it first.
     */
    private QsyncService mQsyncService = null;
    private TextView mTextViewTotal = null;

    /**
     * Receives the binder once bindService connects. Calling showNotification(false) here covers
     * the first bind; onResume makes the same call when the activity returns while already bound.
     */
    private ServiceConnection mQsyncServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder service) {
            mQsyncService = ((QsyncService.MyBinder) service).getService();
            if (mQsyncService != null) {
                mQsyncService.showNotification(false);
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mQsyncService = null;
        }
    };

    /**
     * Created in a field initializer, so it runs on the thread that builds the activity. Each
     * message rebuilds the total text, then invalidates the options menu so onPrepareOptionsMenu
     * checks the count again.
     */
    private Handler mUpdateTotalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mTextViewTotal != null) {
                // The text is the task label, then the comma string, then the count, so a count of
                // "4" ends the text with 4.
                String totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + TransferStatusUtil.getAutoPhotoUploadTotalCount();
                mTextViewTotal.setText(totalInfo);
            }
            ActivityCompat.invalidateOptionsMenu(QsyncCenterActivity.this);
        }
    };

    private boolean mStopUpdateProgress = false;
    /**
     * Registered with TransferStatusUtil by startUpdateProgress and removed by stopUpdateProgress,
     * so callbacks arrive only between onResume and onPause.
     */
    private OnAutoPhotoUploadListener mOnAutoPhotoUploadListener = new OnAutoPhotoUploadListener() {
        @Override
        public void onAutoPhotoUpload(final int total, final int completed,
                                      final int incomplete) {
            // The total text and menu are updated through the handler, and the list through
            // runOnUiThread, so every view change happens on the UI thread whatever thread calls
            // back.
            mUpdateTotalHandler.sendEmptyMessage(0);
            final int taskTotal = total;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the total drops to 0, the adapter gets an empty list instead of keeping
                    // its old rows; otherwise it is only told to redraw from the list it holds.
                    if(taskTotal == 0){
                        mAdapter.setViewList(new ArrayList<QsyncUploadTask>());
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Handles a back click by passing KEYCODE_BACK with a null event to onKeyDown; if that throws
     * NullPointerException, the activity finishes directly.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                QsyncCenterActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException n) {
                QsyncCenterActivity.this.finish();
            }
        }
    };

    /**
     * Opens the bulk-action choice dialog; any exception is logged and the activity finishes.
     */
    private View.OnClickListener actionMenuEvent = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            try {
                showActionMenu();
            } catch (Exception e) {
                DebugLog.log(e);
                QsyncCenterActivity.this.finish();
            }
        }
    };

    /**
     * Attached to the list in onResume, where setItemsCanFocus(true) is also set, so the selected
     * row can take focus.
     */
    AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Move the focus from the previously focused row to the selected one
            if (parent.getFocusedChild() != null) {
                parent.getFocusedChild().setFocusable(false);
            }
            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }

        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Binds through the application context with BIND_AUTO_CREATE, so the service is created if it
     * is not already running; the caller only logs the result.
     */
    private boolean doBindService() {
        Intent serviceIntent = new Intent(this, QsyncService.class);
        boolean bindSuccess = getApplicationContext().bindService(serviceIntent, mQsyncServiceConnection, Context.BIND_AUTO_CREATE);
        return bindSuccess;
    }

    /**
     * Unbinds through the application context, the same context used to bind. Setting the
     * connection to null makes a second call do nothing instead of unbinding twice.
     */
    private void doUnbindService() {
        if (mQsyncServiceConnection != null) {
            getApplicationContext().unbindService(mQsyncServiceConnection);
            mQsyncServiceConnection = null;
        }
    }

    protected boolean processBackPressed() {
        return false;
    }

    protected int getIdMainContentLayout() {
        return R.layout.activity_qsync_center;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mListView = (ListView) findViewById(R.id.listView_commonlist);
        if (mListView != null) {

        }
        mTextViewTotal = (TextView) findViewById(R.id.textView_Total);
        boolean bindSuccess = doBindService();
        DebugLog.log("bindSuccess: " + bindSuccess);

        setActionBarDisplayHomeAsUpEnabled(true);
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.str_auto_upload_status);
        }
        return true;
    }

    /**
     * The binding lasts for the whole life of the activity, from initMainFrameControl to here, not
     * just while it is in front.
     */
    protected void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        stopUpdateProgress();
        if (mAdapter != null) {
            mAdapter.stopUpdateProgress();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mListView != null) {
            mAdapter = new QsyncTransferListItemAdapter(this, QsyncService.getUploadList(), 1);
            if (mAdapter != null) {
                mAdapter.startUpdateProgress();
                mListView.setAdapter(mAdapter);
                mListView.setOnItemSelectedListener(serverListOnItemSelected);
                mListView.setItemsCanFocus(true);
            }
        }
        startUpdateProgress();
        if (mQsyncService != null) {
            mQsyncService.showNotification(false);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.qsync_center_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows every item only when the count is non-null and not "0": "5" shows them all, while "0"
     * or null hides them all. The handler invalidates the menu on each progress change, so this
     * runs again.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isVisible = false;
        String total = TransferStatusUtil.getAutoPhotoUploadTotalCount();
        if (total != null && !"0".equals(total)) {
            isVisible = true;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each bulk action item opens its confirmation dialog and reports the event as handled; any
     * other id goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_start_all_incomplete:
                // The Force3G confirmation is chosen only when a network is available, the
                // connection type is not 2 and wifi_only is set; every other case gets the plain
                // start-all confirmation. showActionMenu repeats this choice, so the two must stay
                // in step.
                if (QBW_NetworkUtil.isAvailable() && QBW_NetworkUtil.getConnectiveType() != 2) {
                    SharedPreferences prefs = getSharedPreferences("qmusic_preferences", MODE_PRIVATE);
                    boolean checked = prefs.getBoolean("wifi_only", false);
                    if (checked) {
                        showStartAllForce3GConfirm();
                    } else {
                        showStartAllConfirmDB();
                    }
                } else {
                    showStartAllConfirmDB();
                }
                break;
            case R.id.action_overwrite_all_skipped:
                showOverwriteAllSkippedConfirmDB();
                break;
            case R.id.action_stop_all:
                showStopAllConfirmDB();
                break;
            case R.id.action_remove_all:
                showRemoveAllConfirmDB();
                break;
            case R.id.action_remove_completed:
                showRemoveCompleteConfirmDB();
                break;
            case R.id.action_scan_and_upload_new_photo_now:
                showRescanConfirmDB();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Registers the shared listener and sends one message at once, so the total and the menu are
     * correct before the first progress callback.
     */
    public void startUpdateProgress() {
        TransferStatusUtil.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener, true);
        mUpdateTotalHandler.sendEmptyMessage(0);
    }

    /**
     * Unregisters the listener; onPause calls this.
     */
    public void stopUpdateProgress() {
        TransferStatusUtil.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener, false);
    }

    /**
     * Confirms, then starts all incomplete tasks. The OK handler starts a new thread so the
     * service call does not run on the UI thread; the try block only catches failures to create or
     * start that thread, not failures inside the service call. Cancel does nothing beyond the
     * dialog's own dismissal.
     */
    protected void showStartAllConfirmDB() {
        AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        startalldialog.setTitle(R.string.str_start_all_incomplete);
        startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
        startalldialog.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.startAllIncompleteTasks();
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        startalldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        startalldialog.show();
    }

    /**
     * Same flow as showStartAllConfirmDB but with the use-3G message and
     * startAllIncompleteTasksForce3G; it opens when wifi_only is set and the connection type is
     * not 2.
     */
    protected void showStartAllForce3GConfirm() {
        AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        startalldialog.setTitle(R.string.str_start_all_incomplete);
        startalldialog.setMessage(R.string.str_dialog_message_use_3G);
        startalldialog.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.startAllIncompleteTasksForce3G();
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        startalldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        startalldialog.show();
    }

    /**
     * Confirms, then calls QsyncService.startAllOverwriteSkippedTasks on a new thread, with the
     * same error handling as the other confirmations.
     */
    protected void showOverwriteAllSkippedConfirmDB() {
        AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(this);
        overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
        overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
        overwriteAlldialog.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.startAllOverwriteSkippedTasks();
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        overwriteAlldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        overwriteAlldialog.show();
    }

    /**
     * Confirms, then calls QsyncService.stopAllTasks on a new thread.
     */
    protected void showStopAllConfirmDB() {
        AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(this);
        StopAlldialog.setTitle(R.string.str_stop_all);
        StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        StopAlldialog.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.stopAllTasks();
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        StopAlldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        StopAlldialog.show();
    }

    /**
     * Confirms, then calls QsyncService.removeAllTasks on a new thread.
     */
    protected void showRemoveAllConfirmDB() {
        AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(this);
        RemoveAlldialog.setTitle(R.string.str_remove_all);
        RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
        RemoveAlldialog.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.removeAllTasks();
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        RemoveAlldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        RemoveAlldialog.show();
    }

    /**
     * Confirms, then calls QsyncService.removeAllCompletedTasks on a new thread.
     */
    protected void showRemoveCompleteConfirmDB() {
        AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
        RemoveCompletedialog.setTitle(R.string.str_remove_completed);
        RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
        RemoveCompletedialog.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.removeAllCompletedTasks();
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        RemoveCompletedialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        RemoveCompletedialog.show();
    }

    /**
     * Confirms a rescan for new photos, then restarts QsyncService from a new thread, using the
     * activity as the context. The activity's own binding stays in place.
     */
    protected void showRescanConfirmDB() {
        AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
        RemoveCompletedialog.setTitle(R.string.str_scan_and_upload_new_photo_now);
        RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_scan_and_upload_new_photo_now);
        RemoveCompletedialog.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    // Restart the service so it rescans for new media
                                    Intent serviceIntent = new Intent(QsyncCenterActivity.this, QsyncService.class);
                                    // stopService comes first so that startService is the last
                                    // request; in the reverse order the last request would be a
                                    // stop.
                                    stopService(serviceIntent);
                                    startService(serviceIntent);
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        RemoveCompletedialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        RemoveCompletedialog.show();
    }

    /**
     * Builds and shows the choice dialog only on the main thread; on any other thread it returns
     * without showing anything.
     */
    private void showActionMenu() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The order of these labels sets the index passed to the click handler, so it must
            // match cases 0 to 5 below.
            CharSequence[] choiceItems = (CharSequence[]) new CharSequence[]{
                    getResources().getString(R.string.str_start_all_incomplete),
                    getResources().getString(R.string.str_overwrite_all_skipped),
                    getResources().getString(R.string.str_stop_all),
                    getResources().getString(R.string.str_remove_all),
                    getResources().getString(R.string.str_remove_completed),
                    getResources().getString(R.string.str_scan_and_upload_new_photo_now)
            };

            AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
            choiceDialog.setItems(choiceItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int item) {
                    // Dismisses the choice list before opening the chosen confirmation dialog.
                    dialogInterface.dismiss();
                    switch (item) {
                        case 0:
                            // Same choice as in onOptionsItemSelected: after the Force3G dialog
                            // opens, return skips the plain start-all dialog, and every other path
                            // falls through to it.
                            if (QBW_NetworkUtil.isAvailable() && QBW_NetworkUtil.getConnectiveType() != 2) {
                                SharedPreferences prefs = getSharedPreferences("qmusic_preferences", MODE_PRIVATE);
                                boolean checked = prefs.getBoolean("wifi_only", false);
                                if (checked) {
                                    showStartAllForce3GConfirm();
                                    return;
                                }
                            }
                            showStartAllConfirmDB();
                            break;
                        case 1:
                            showOverwriteAllSkippedConfirmDB();
                            break;
                        case 2:
                            showStopAllConfirmDB();
                            break;
                        case 3:
                            showRemoveAllConfirmDB();
                            break;
                        case 4:
                            showRemoveCompleteConfirmDB();
                            break;
                        case 5:
                            showRescanConfirmDB();
                            break;
                    }
                }
            });

            AlertDialog alertDlg = choiceDialog.create();
            alertDlg.show();
        }
    }

}
