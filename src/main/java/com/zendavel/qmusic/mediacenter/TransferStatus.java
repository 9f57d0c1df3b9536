/*
 * Shows the download tasks held by the download service in a list. The user can clear finished
 * tasks, or switch to an edit mode to select items and delete them. The service is bound in
 * onCreate and unbound in onDestroy. The list is rebuilt when the service connects and on each
 * resume, but only once a service instance is held. mEditModeTurnOn drives the title bar's left
 * button (back or select-all), which bottom bar is visible, and the adapter's mode, and the back
 * key leaves edit mode before it closes the screen. At creation, a notice dialog appears when
 * Wi-Fi-only is configured and the network is up without Wi-Fi.
 */
package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.serverlogin.LoginServerInfo;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class TransferStatus extends Activity {
	private static final String TAG = "TransferStatus";
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_WIFI_ONLY_DESCRIPTOR = 0;

	private DownloadListItemAdapter mAdapter = null;
	private DownloadService mDownloadService = null;
	private CommonResource.DownloadServiceToken mDownloadServiceToken = null;
	
	private ListView mListView = null;
	private TitleBar mTitlebar = null;
	private boolean mEditModeTurnOn = false;
	private RelativeLayout mRelativeLayoutClearTask = null;
	private RelativeLayout mRelativeLayoutDelete = null;
	private ImageButton mImageBtnClearCompletedTask = null;
	private ImageButton mImageBtnDelete = null;
	
	private boolean mSelectAll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_transfer_status);
		
		// bind to DownloadService to get its instance
		mDownloadServiceToken = CommonResource.bindToDownloadService(this, mDownloadServiceConnection);
		
		mListView = (ListView) findViewById(R.id.listView_mainmenu_commonlist);
		
		mTitlebar = (TitleBar) findViewById(R.id.include_title_bar);
		mTitlebar.setTitle(R.string.str_transfer_status);
		mTitlebar.setLeftBtnVisibility(View.VISIBLE);
		mTitlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
		mTitlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
		mTitlebar.setRightBtnVisibility(View.VISIBLE);
		mTitlebar.setRightBtnImg(this, R.drawable.navi_ico_edit);
		mTitlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());
		
		mRelativeLayoutClearTask = (RelativeLayout) findViewById(R.id.relativeLayout_ClearTask);
		mRelativeLayoutDelete = (RelativeLayout) findViewById(R.id.relativeLayout_Delete);
		// Outside edit mode the delete bar is hidden and only the clear-task bar shows.
		mRelativeLayoutDelete.setVisibility(View.GONE);
		mImageBtnClearCompletedTask = (ImageButton) findViewById(R.id.imageButton_ClearCompletedTask);
		mImageBtnClearCompletedTask.setOnClickListener(new ImageBtnClearCompletedTaskOnClickListener());
		mImageBtnDelete = (ImageButton) findViewById(R.id.imageButton_Delete);
		mImageBtnDelete.setOnClickListener(new ImageBtnDeleteOnClickListener());
		
		// The dialog appears only when a network is available but it is not Wi-Fi; with no network
		// at all, nothing is shown.
		if(QCL_NetworkCheck.isNetworkAvailable(TransferStatus.this)&&SystemConfig.WIFI_ONLY){
	        if(!QCL_NetworkCheck.hasWifi(TransferStatus.this)){
				showDialog(DIALOG_WIFI_ONLY_DESCRIPTOR);
	        }
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the binding made in onCreate through its token.
		CommonResource.unbindFromDownloadService(mDownloadServiceToken);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Before the service connects this does nothing, and onServiceConnected builds the first
		// view; later resumes rebuild it from the service's current list.
		showCurrentView();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		// Back is always consumed: in edit mode it leaves edit mode, otherwise it finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mEditModeTurnOn)
				finish();
			else
				changeEditModeStatus();
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * Builds a fresh adapter over the service's current download list and copies the current edit
	 * mode into it.
	 */
	private void showCurrentView() {
		if (mDownloadService != null) {
			ArrayList<HashMap<String, Object>> downloadList = mDownloadService.getDownloadFileList();
			mAdapter = new DownloadListItemAdapter(this, downloadList, mDownloadService);
			mAdapter.setEditModeTurnOn(mEditModeTurnOn);
			mListView.setAdapter(mAdapter);
		}
	}
	
	private void changeEditModeStatus() {
		mEditModeTurnOn = !mEditModeTurnOn;
		// mAdapter exists only after the service has connected; showCurrentView applies the mode then.
		if (mAdapter != null)
			mAdapter.setEditModeTurnOn(mEditModeTurnOn);
		if (mEditModeTurnOn) {
			mTitlebar.setLeftBtnImg(this, R.drawable.navi_ico_select_all_off);
			mRelativeLayoutClearTask.setVisibility(View.GONE);
			mRelativeLayoutDelete.setVisibility(View.VISIBLE);
		} else {
			mTitlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
			mRelativeLayoutDelete.setVisibility(View.GONE);
			mRelativeLayoutClearTask.setVisibility(View.VISIBLE);
			// Leaving edit mode resets select-all, so the next entry starts with it off, matching
			// the off icon set when entering.
			mSelectAll = false;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    DebugLog.log("onCreateDialog(int id) = "+id);
	    
	    Dialog dialog;
	    switch(id) {
	    	case DIALOG_WIFI_ONLY_DESCRIPTOR:
	    	{
	    		ContentValues loginserverinfo = LoginServerInfo.readLoginServerInfo(this);
	    		// The server name from the stored login info fills the message's placeholder.
	    		builder.setMessage(getResources().getString(R.string.str_you_have_set_to_wifi_only, (String)loginserverinfo.get("name")))
	    		       .setCancelable(false)
	    		       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int id) {
	    		                // Cancelling only dismisses the notice; nothing else changes.
	    		                dialog.cancel();
	    		           }
	    		       });
	    		dialog = builder.create();
	    		break;
	    	}
	    	default:
	    		// Ids other than the Wi-Fi notice produce no dialog.
	    		dialog = null;
	    }
	    
	    return dialog;
	}
	
	
	/**
	 * Applies only in edit mode, where the left button is select-all; outside edit mode it stays
	 * the back button.
	 */
	public void setTitleBarLeftBtnImage(int resourceId) {
		if (mTitlebar != null && mEditModeTurnOn) {
			mTitlebar.setLeftBtnImg(this, resourceId);
			mTitlebar.setLeftBtnVisibility(View.VISIBLE);
		}
	}
	
	public void setSelectAll(boolean selectAll) {
		// Stores the flag only; the title bar icon is left unchanged.
		mSelectAll = selectAll;
	}
	
	private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the bound service to return a DownloadServiceBinder from onBind.
			mDownloadService = ((DownloadService.DownloadServiceBinder)service).getService();
			showCurrentView();
			// The listener is registered after the view is built; its notifyChange has no cases,
			// so every status change is ignored.
			mDownloadService.setOnStatusChangeListener(new DownloadOnStatusChangeListener());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the reference cleared, showCurrentView and the clear-task button skip the
			// service.
			mDownloadService = null;
		}
		
	};
	
	class DownloadOnStatusChangeListener implements DownloadService.DownloadStatusListener {

		@Override
		public void notifyChange(int what) {
			switch (what) {
				default:
					break;
			}
		}
		
	}
	
	class ImageBtnClearCompletedTaskOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mDownloadService != null) {
				// The service drops its finished tasks first, then the adapter reloads its list
				// and the view redraws.
				mDownloadService.clearCompletedTask();
			}
			if (mAdapter != null) {
				mAdapter.updateDownloadList();
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	class ImageBtnDeleteOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mAdapter != null) {
				// iterate backwards so removals don't shift the remaining indices
				for (int i = mAdapter.getCount() - 1 ; i >= 0 ; i--) {
					// Position i in the adapter is used as index i in the service's list; with
					// three rows and rows 0 and 2 selected, row 2 is deleted first, so row 0 still
					// points to the first item.
					if (mAdapter.getSelectedItem().get(i)) {
						mDownloadService.deleteDownloadItem(mDownloadService.getDownloadFileList().get(i), i);
					}
				}
				mAdapter.updateDownloadList();
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	class TitlebarLeftBtnOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!mEditModeTurnOn) {
				finish();
			} else {
				// Each press in edit mode flips select-all, and the icon is then set to match the
				// new state.
				mSelectAll = !mSelectAll;
				if (mAdapter != null) {
					mAdapter.setSelectAll(mSelectAll);
					if (mSelectAll) {
						mTitlebar.setLeftBtnImg(TransferStatus.this, R.drawable.navi_ico_select_all_on);
					} else {
						mTitlebar.setLeftBtnImg(TransferStatus.this, R.drawable.navi_ico_select_all_off);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	class TitlebarRightBtnOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Toggles edit mode; the same path is used by the back key when edit mode is on.
			changeEditModeStatus();
		}
		
	}

}
