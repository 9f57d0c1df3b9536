/*
 * Shows the upload task list kept by the upload service that TransferStatusUtil holds, and offers
 * bulk start, stop, overwrite and remove actions on it. initMainFrameControl starts the service if
 * none exists yet. onResume then binds an adapter to the service's upload list and registers
 * mOnUploadListener, and onPause unregisters it. Each upload event refreshes the total label and
 * the menu through mUpdateTotalHandler, and refreshes the list on the UI thread. The adapter is
 * built there if the service was not ready at resume. Bulk actions always pass through a
 * confirmation dialog whose OK button calls the service on a new background thread.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

public class UploadCenterActivity extends BaseActionBarActivity
{
	private ListView mListView = null;
	private TransferListItemAdapter mAdapter = null;
	private UploadService mUploadService = null;
	private TextView mTextViewTotal = null;
	
	/**
	 * Passes a null KeyEvent to onKeyDown. If that key handling dereferences the event and throws
	 * NullPointerException, the screen is finished directly instead.
	 */
	private View.OnClickListener backEvent = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{	
			try {
				UploadCenterActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
			catch (NullPointerException ex) {
				UploadCenterActivity.this.finish();
			}
		}
	};
	
	/**
	 * Any exception raised while building or showing the action menu is logged and ends the
	 * activity rather than propagating.
	 */
	private View.OnClickListener actionMenuEvent = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{	
			try 
			{
				showActionMenu();
			}
			catch (Exception ex) 
			{
				DebugLog.log(ex);
				UploadCenterActivity.this.finish();
			}
		}
	};
	
	/**
	 * No Looper is given, so the handler binds to the thread that constructs the activity,
	 * normally the main thread, and this callback may touch views. The message content is ignored:
	 * every message rebuilds the total label and invalidates the options menu, so
	 * onPrepareOptionsMenu re-checks item visibility.
	 */
	private Handler mUpdateTotalHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) 
        {
        	if (mTextViewTotal != null)
        	{
        		// The label is the task-total text, then the comma string, then the count string,
        		// so a count of "3" ends the label with "3".
        		String total = getString(R.string.str_total_task) + getString(R.string.comma) +
        		TransferStatusUtil.getUploadTotalCount();
            	mTextViewTotal.setText(total);
        	}
        	ActivityCompat.invalidateOptionsMenu(UploadCenterActivity.this);
        	
        	// Returning true marks the message as handled.
        	return true;
        }
    });
	
	private boolean mStopUpdateProgress = false;
	/**
	 * onUpload may arrive off the main thread. Label and menu updates go through the handler, and
	 * adapter work is posted with runOnUiThread.
	 */
	private OnUploadListener mOnUploadListener = new OnUploadListener() {
		
		@Override
		public void onUpload(final int taskTotal, final int process, final int fail, final int skipped) {
			
			mUpdateTotalHandler.sendEmptyMessage(0);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The adapter can still be null when onResume ran before the service
						// existed. The first event after the service appears builds it here, with
						// the same list type 1 and progress rule as onResume.
						if (mAdapter == null)
						{
							// The service this screen started connects after onResume; its list is
							// shown once it is there.
							mUploadService = TransferStatusUtil.getUploadService();
							// If the service or list view is still missing, this event is dropped,
							// and a later event tries again.
							if (mUploadService == null || mListView == null)
								return;
							mAdapter = new TransferListItemAdapter(UploadCenterActivity.this, mUploadService.getUploadList(), 1, mSelServer);
							if (mUploadService.isWorking())
								mAdapter.startUpdateProgress();
							mListView.setAdapter(mAdapter);
						}
						// A zero task total swaps in an empty view list so rows from removed tasks
						// stop showing.
						if (taskTotal == 0)
						{
							mAdapter.setViewList(new ArrayList<>());
						}
						mAdapter.notifyDataSetChanged();
						
					}
				});
				
		}
	};
	
	@Override
	protected int getIdMainContentLayout() {
		
		return R.layout.activity_upload_center;
		
	}

	@Override
	protected boolean initMainFrameControl(final Bundle savedInstanceState) {
		
		super.initMainFrameControl(savedInstanceState);
		
		mListView = (ListView)findViewById(R.id.listView_commonlist);
		
		// Only starts the service here. The list is bound later, in onResume or in the first
		// upload event once the service is available.
		mUploadService = TransferStatusUtil.getUploadService();
		if (mUploadService == null)
		{
			TransferStatusUtil.startUploadService(mContext);
		}
		
		mTextViewTotal = (TextView)findViewById(R.id.textView_Total);
		
		setActionBarDisplayHomeAsUpEnabled(true);
		if (mActionBar != null)
		{
			mActionBar.setTitle(R.string.upload_center);
		}	
		return true;
	}

	@Override
	protected boolean processBackPressed() {
		
		return false;
	}
	
	@Override
	protected void onPause() {
		
		// Progress updates in the adapter and the upload listener are both stopped before the
		// activity leaves the foreground. onResume registers them again.
		if(mAdapter!=null)
			mAdapter.stopUpdateProgress();
		stopUpdateProgress();
    	
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		// The service may have been started in initMainFrameControl and only become available now,
		// so it is looked up again.
		if (mUploadService == null)
		{
			DebugLog.log("mUploadService == null");
			mUploadService = TransferStatusUtil.getUploadService();
		}
		
		// A fresh adapter is built on every resume, so the list reflects the service's current
		// upload list. The adapter animates progress only while the service reports it is working.
		if (mUploadService != null && mListView != null)
		{
			// list type 1: upload list
			mAdapter = new TransferListItemAdapter(UploadCenterActivity.this, 
					                                                       mUploadService.getUploadList(), 
					                                                       1,
					                                                       mSelServer);
			
			if (mUploadService.isWorking()) 
			{
				mAdapter.startUpdateProgress();
			}
			else 
			{
				mAdapter.stopUpdateProgress();
			}
			mListView.setOnItemSelectedListener(serverListOnItemSelected);
			// Lets rows take focus so serverListOnItemSelected can move focus onto the selected
			// row.
			mListView.setItemsCanFocus(true);
			mListView.setAdapter(mAdapter);
			if (mUploadService != null)
			{
				// Position 1 is selected whenever the upload list holds at least one task.
				if (mUploadService.getUploadList().size() > 0) 
					mListView.setSelection(1);
			}
		}
		
		// Registers the listener and sends one message at once, so the total and menu are correct
		// before any upload event arrives.
		startUpdateProgress();
		super.onResume();
	}
	
	/**
	 * On key navigation, focus moves from the row that had it to the newly selected row: the old
	 * child stops being focusable and the new view requests focus.
	 */
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
			DebugLog.log("serverListOnItemSelected - view tag: "+ view.getTag() + " position: "+ position);

			if(parent.getFocusedChild()!=null){
				parent.getFocusedChild().setFocusable(false);
			}
			
			if(view !=null){
				view.setFocusable(true);
				view.requestFocus();
			}

		}
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	
	@Override
	protected void onDestroy() {
	
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upload_center_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Every menu item is hidden when the total is null or "0" and shown otherwise. For
		// example, "0" hides all items and "5" shows all items. Because the handler invalidates
		// the menu on each upload event, this runs again as tasks come and go.
		boolean isShow = true;
		
		String total = TransferStatusUtil.getUploadTotalCount();
    	if (total == null 
    			|| "0".equals(total))
    		isShow = false;
    	
		for (int i = 0; i < menu.size(); i++) {
		    MenuItem menuItem = menu.getItem(i);
		    menuItem.setVisible(isShow);		    
		}
		return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.action_start_all_incomplete:
			// The force-3G dialog is chosen only when the network check passes, the connection
			// type value is 3, and the "wifi_only" preference is true. Every other case gets the
			// plain start-all dialog. showActionMenu applies the same rule.
			if (CommonResource.checkNetworkAvailable(mContext, mSelServer) && 
					QBW_NetworkUtil.getConnectiveType() == 3)
			{
				SharedPreferences preferences = getSharedPreferences("qmusic_preferences", 0);
				boolean isWifiOnly = preferences.getBoolean("wifi_only", false);
				if(isWifiOnly)
					showStartAllForce3GConfirm();
				else
					showStartAllConfirmDB();
			}
			else
				showStartAllConfirmDB();
			break;
		case R.id.action_stop_all:
			showStopAllConfirmDB();
			break;
		case R.id.action_remove_completed:
			showRemoveCompleteConfirmDB();
			break;
		case R.id.action_remove_all:
			showRemoveAllConfirmDB();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Builder theme 0 falls back to the default dialog theme when rounded UI is not supported.
	 */
	protected void showStartAllConfirmDB()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
		builder.setTitle(R.string.str_start_all_incomplete);
		builder.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					// The service call runs on its own thread to keep the main thread free.
					// mUploadService is read when the thread runs, and the call is skipped if it
					// is null then.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if (mUploadService != null)
								mUploadService.startAllIncompletedTasks();
						}
					}).start();
				}
				catch(Exception ex)
				{
					DebugLog.log(ex);
				}
			}
		});
		// Cancel has no action of its own; the dialog just closes.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * Same flow as showStartAllConfirmDB, but OK calls the service's force-3G start and shows the
	 * 3G message text.
	 */
	protected void showStartAllForce3GConfirm()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
		builder.setTitle(R.string.str_start_all_incomplete);
		builder.setMessage(R.string.str_dialog_message_use_3G);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if (mUploadService != null)
								mUploadService.startAllIncompletedTasksForce3G();
						}
					}).start();
				}
				catch(Exception ex)
				{
					DebugLog.log(ex);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * Reachable only from showActionMenu; onOptionsItemSelected has no case for overwriting
	 * skipped tasks.
	 */
	protected void showOverwriteAllSkippedConfirmDB()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
		builder.setTitle(R.string.str_overwrite_all_skipped);
		builder.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if (mUploadService != null)
								mUploadService.startAllOverwriteSkippedTasks();
						}
					}).start();
				}
				catch(Exception ex)
				{
					DebugLog.log(ex);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * OK stops every task through the service on a background thread.
	 */
	protected void showStopAllConfirmDB()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
		builder.setTitle(R.string.str_stop_all);
		builder.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if (mUploadService != null)
								mUploadService.stopAllTasks();
						}
					}).start();
				}
				catch(Exception ex)
				{
					DebugLog.log(ex);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * OK removes all tasks through the service on a background thread. The resulting events with a
	 * zero total empty the list view.
	 */
	protected void showRemoveAllConfirmDB()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
		builder.setTitle(R.string.str_remove_all);
		builder.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if (mUploadService != null)
								mUploadService.removeAllTasks();
						}
					}).start();
				}
				catch(Exception ex)
				{
					DebugLog.log(ex);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * OK removes only completed tasks, again on a background thread.
	 */
	protected void showRemoveCompleteConfirmDB()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
		builder.setTitle(R.string.str_remove_completed);
		builder.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				try
				{
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (mUploadService != null)
								mUploadService.removeAllCompletedTasks();
						}
					}).start();
				}
				catch(Exception ex)
				{
					DebugLog.log(ex);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	 
	/**
	 * Does nothing when called off the main thread, since dialogs must be shown from the UI
	 * thread.
	 */
	private void showActionMenu()
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// The array order defines the indices the switch below relies on: start 0, overwrite
			// 1, stop 2, remove all 3, remove completed 4. Reordering the items requires
			// renumbering the cases.
			CharSequence[] items = {
	        		getResources().getString(R.string.str_start_all_incomplete),
	        		getResources().getString(R.string.str_overwrite_all_skipped),
	        		getResources().getString(R.string.str_stop_all),
	        		getResources().getString(R.string.str_remove_all),
	        		getResources().getString(R.string.str_remove_completed)};
	    	
			AlertDialog.Builder builder = new AlertDialog.Builder(this, QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// The list dialog is dismissed before the chosen confirmation dialog opens, so
	            	// only one dialog is on screen.
	            	dialog.dismiss();
	            	
	                switch(which)
	                {
		            	case 0:
		            	{
		            		//start all incomplete
		            		if (CommonResource.checkNetworkAvailable(mContext, mSelServer) && 
		            				QBW_NetworkUtil.getConnectiveType() == 3)
		            		{
		            			
		            			SharedPreferences preferences = getSharedPreferences("qmusic_preferences", 0);
		            			boolean isWifiOnly = preferences.getBoolean("wifi_only", false);
		            			if(isWifiOnly) 
		            				showStartAllForce3GConfirm();
		            			else
		            				showStartAllConfirmDB();
		            		}
		            		else
		            			showStartAllConfirmDB();
		            		break;
		            	}
		            	case 1:
		            	{
		            		showOverwriteAllSkippedConfirmDB();
		            		break;
		            	}
		            	case 2:
		            	{
		            		//stop all
		            		showStopAllConfirmDB();
		                	break;
		            	}
		            	case 3:
		            	{
		            		showRemoveAllConfirmDB();
		            		break;
		            	}
		            	case 4:
		                {
		            		showRemoveCompleteConfirmDB();
		                	break;
		                }
	            	
	                	default:
	                		break;
	                }
	              }
	         });
	        AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Passing true registers mOnUploadListener with TransferStatusUtil. The immediate message
	 * refreshes the total label and menu without waiting for an upload event.
	 */
	public void startUpdateProgress()
	{
		TransferStatusUtil.setOnUploadListener(mOnUploadListener, true);
		mUpdateTotalHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Passing false unregisters the listener, so events stop reaching this activity while it is
	 * paused.
	 */
	public void stopUpdateProgress()
	{
		TransferStatusUtil.setOnUploadListener(mOnUploadListener, false);
	}

}
