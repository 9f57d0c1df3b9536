/*
 * Searches the network for NAS devices and lists them so one can be added. reScan resets the
 * screen to a progress view, tears down any earlier search, empties the found list and runs
 * searchServer on a new thread. The search controller sends found lists to
 * updateServerListHandler, which keeps the latest non-empty one and copies it into the adapter's
 * rows, while runnables posted on mHandler after a delay show the not-found view if nothing came.
 * Tapping a row or the manual-add button opens EditServerActivity for a result, and a saved server
 * closes this screen with that result passed on. Leaving opens the login screen unless that screen
 * started this one.
 */
package com.zendavel.qmusic.serverlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.common.controller.SearchController;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.about.AboutActivity;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

import java.util.ArrayList;

public class SearchNasActivity extends BaseActionBarActivity {
	/**
	 * The running screen: set at the end of onCreate and cleared in onDestroy, null otherwise.
	 */
	public static SearchNasActivity mInstance = null;

	/**
	 * The message codes mProgressDialog handles, to show or hide the progress layout.
	 */
	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISMISS = 2;

	/** for ServerSearch and Jump to EditServerActivity **/
	public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
	public static final int REQUESTCODE_ADDSERVERMANUALLY = 1;
	public static final int RESULT_JUMP_TO_ADDMANUALLY = 2;

	private Handler mHandler = new Handler();
	/**
	 * The latest found servers, replaced by each non-empty list the controller sends; a row tap
	 * reads it by position, and it is the lock when copied or cleared.
	 */
	private ArrayList<QCL_Server> mServerList = null;
	private SearchController mSearchController;
	/**
	 * Passed to the controller and picks the timeout path in searchServer: 3 waits 10 seconds for
	 * results, any other value reads the list after 3 seconds.
	 */
	private int mSearchMethod = 3;

	private FrameLayout mBtnAddNasManually;
	private ListView mListViewAutoSearchedServer;
	/**
	 * The list the adapter shows; it is cleared and refilled in place so the adapter keeps the
	 * same list object.
	 */
	private ArrayList<QCL_Server> mArrayServerData = null;
	private AutoScanServerListAdapter mServerListAdapter = null;
	private RelativeLayout mProgressLayout;
	private LinearLayout mServerNotFoundView;
	private Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_search);

		mProgressLayout = (RelativeLayout) findViewById(R.id.progressLayout);

		View spacingView = findViewById(R.id.manualAddServerButton);
		spacingView.setOnClickListener(new BtnServerAddManuallyListener());

		mListViewAutoSearchedServer = (ListView) findViewById(R.id.listView_commonlist);
		mServerNotFoundView = (LinearLayout)findViewById(R.id.linearLayout_ServerNotFound);
		mServerNotFoundView.setVisibility(View.GONE);
		
		TextView empty = new TextView(this);
		empty.setOnClickListener(null);
		empty.setText(" ");
		
		if (mActionBar != null)
			mActionBar.setTitle(R.string.str_add_nas);
		// Needs the views found above, since reScan sets their visibility first.
		reScan();

		mInstance = this;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		int id = item.getItemId();
		
		switch (id) {
			// Opens the login screen (unless that screen opened this one) and then also runs the
			// default handling, whose return value is used.
			case android.R.id.home:
				startServerLoginActivity();
				// falls through to the default handling
			default:
				result = super.onOptionsItemSelected(item);
				break;
				
			case R.id.action_inforamtion:
				Intent aboutIntent = new Intent();
				aboutIntent.setClass(this, AboutActivity.class);
				startActivity(aboutIntent);
				break;
				
			case R.id.action_refresh:
				reScan();
				break;
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.server_search_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem castIcon = menu.findItem(R.id.media_route_menu_item);
		
		if (castIcon != null)
			castIcon.setVisible(false);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
		
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		if(mSearchController != null)
			mSearchController.destroy();

		mInstance = null;
		super.onDestroy();
	}

	/**
	 * Runs on the thread reScan starts. It makes a fresh controller, hooks updateServerListHandler
	 * for found lists, starts the search and then schedules a timeout check on mHandler. Any
	 * failure posts the not-found check at once and stops the controller.
	 */
	public void searchServer() throws Exception {
		try {
			mSearchController = new SearchController(this, mSearchMethod);

			mSearchController.setUpdateUIHandler(updateServerListHandler);
			mSearchController.start();
			mSearchController.search();

			if (mSearchMethod == 3) {
				// With method 3 the rows come through the handler; this only shows "not found" if
				// no list arrived within 10000 ms.
				mHandler.postDelayed(waitResultRunnable, 10000);
			} else {
				mHandler.postDelayed(foundServerRunnable, 3000);
			}
		} catch (Exception e) {
			DebugLog.log(e);
			mHandler.post(waitResultRunnable);
			if (mSearchController != null) {
				mSearchController.stop();
			}
		}
	}

	/**
	 * Messages are acted on only when handled on the main looper, so the layout changes happen on
	 * the UI thread.
	 */
	private Handler mProgressDialog=new Handler(){
        public void handleMessage(Message msg){
            if(Looper.myLooper()==Looper.getMainLooper()){
                switch (msg.what){
                    case PROGRESS_DIALOG_SHOW:
                    	if (mProgressLayout != null) {
                    		mProgressLayout.setVisibility(View.VISIBLE);
                    	}
                        break;
                        
                    case PROGRESS_DIALOG_DISMISS:
                    	if (mProgressLayout != null) {
                    		mProgressLayout.setVisibility(View.GONE);
                    	}
                        break;
                }
            }
        }
    };

    /**
     * Does nothing once servers were found; otherwise swaps the progress view for the not-found
     * view and stops the search.
     */
    private Runnable waitResultRunnable = new Runnable() {
		@Override
		public void run() {
			if (mServerList == null || mServerList.isEmpty()) {
				mListViewAutoSearchedServer.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
				mServerNotFoundView.setVisibility(View.VISIBLE);

				if (mSearchController != null)
					mSearchController.stop();
			}
		}
	};

    /**
     * Reads the list straight from the controller when the 3-second delay ends and stops the
     * search; a non-empty list is shown as rows, else the not-found view appears.
     */
    private Runnable foundServerRunnable = new Runnable() {
		@Override
		public void run() {
			mServerList = mSearchController.getServerList();
			mListViewAutoSearchedServer.setVisibility(View.GONE);
			mProgressLayout.setVisibility(View.GONE);
			if (mSearchController != null)
				mSearchController.stop();
			if (mServerList != null && mServerList.size() > 0)
				updateServerListView();
			else
				mServerNotFoundView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * msg.obj carries the controller's found list. A null or empty list leaves the previous one in
	 * place, so an empty update does not wipe rows already shown. With servers, the progress and
	 * not-found views are hidden and the rows refreshed.
	 */
	private Handler updateServerListHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg != null){
				@SuppressWarnings("unchecked")
				ArrayList<QCL_Server> tempServerList= (ArrayList<QCL_Server>)msg.obj;
				if(tempServerList != null && tempServerList.size() > 0){
					if(mServerList != null)
						mServerList.clear();
					mServerList = tempServerList;
				}
			}

			if (mServerList != null && mServerList.size() > 0) {
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				mServerNotFoundView.setVisibility(View.GONE);
				mListViewAutoSearchedServer.setVisibility(View.VISIBLE);
				updateServerListView();
			}
		};
	};

	/**
	 * Copies the found servers into the adapter's list under the lock of mServerList. The first
	 * call makes the adapter, with clickServerItemHandler taking taps; later calls only notify it.
	 */
	private void updateServerListView(){
		if(mArrayServerData == null){
			mArrayServerData = new ArrayList<QCL_Server>();
		}else{
			mArrayServerData.clear();
		}
		// Both callers check that mServerList is non-null and non-empty first; synchronizing on
		// null would throw.
		synchronized(mServerList){
			mArrayServerData.addAll(mServerList);
		}

		if(mServerListAdapter == null){
			mServerListAdapter = new AutoScanServerListAdapter(this, mArrayServerData);
			mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
			mListViewAutoSearchedServer.setAdapter(mServerListAdapter);
			mListViewAutoSearchedServer
					.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}else{
			mServerListAdapter.notifyDataSetChanged();
		}
	}
	
	class BtnServerAddManuallyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Typing a server in: no server given, "log in now" checked, and focus 0, which is
			// FOCUS_NONE.
			Intent intent = EditServerActivity.createIntent(mContext, null, true, 0);
			intent.setAction("addservermanually");
			startActivityForResult(intent, REQUESTCODE_ADDSERVERMANUALLY);
		}
		
	}

	/**
	 * Starts a search from scratch: only the progress view shows, the earlier controller is
	 * stopped, reset and destroyed, a pending not-found check and queued what-0 list messages are
	 * dropped, and the list is emptied. The search itself runs on a new thread so the UI thread is
	 * not blocked.
	 */
	private void reScan(){
		mListViewAutoSearchedServer.setVisibility(View.GONE);
		mServerNotFoundView.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);

		if(mSearchController != null){
			mSearchController.stop();
			mSearchController.reset();
			mSearchController.destroy();
		}
		if(mHandler != null){
			mHandler.removeCallbacks(waitResultRunnable);
		}
		if(updateServerListHandler != null)
			updateServerListHandler.removeMessages(0);
		if(mServerList != null && mServerList.size() > 0){
			synchronized(mServerList){
				mServerList.clear();
			}
		}

		Thread ServerSearchThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					searchServer();
				} catch (Exception e) {
					DebugLog.log(e);
					mHandler.post(waitResultRunnable);
				}
			}
        });

        ServerSearchThread.start();
	}

	/**
	 * arg1 carries the position of the tapped row.
	 */
	private Handler clickServerItemHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int position = msg.arg1;
			listItemClickProcess(position);
		};
	};

	private boolean listItemClickProcess(int position){

		QCL_Server tempServer = mServerList.get(position);

		// The found device goes to the form with "log in now" checked and no field focused.
		Intent intent = EditServerActivity.createIntent(mContext, tempServer, true, 0);
		intent.setAction("addserverfromserversearch");
		startActivityForResult(intent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result (0) keeps this screen open. Result 100 and RESULT_OK are passed on to
		// the caller, and the screen closes; opened without a caller (from the tutorial), it
		// closes onto the login screen.
		if ((requestCode == REQUESTCODE_ADDSERVERFROMSERVERSEARCH ||
				requestCode == REQUESTCODE_ADDSERVERMANUALLY) && resultCode != 0){
			if (resultCode == 100) {
				setResult(100);
				startServerLoginActivity();
				finish();
			} else if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				startServerLoginActivity();
				finish();
			}
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key release hides the progress layout first; back then opens the login screen
		// (unless this screen was opened for a result) and finishes, and other keys get the
		// default handling.
		mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			startServerLoginActivity();
			finish();
			break;
			
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		
		return result;
	}
	
	private void startServerLoginActivity() {
		// Opened by the login screen (for a result), closing this screen goes back to it.
		if (getCallingActivity() != null)
			return;
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setClass(mActivity, ServerLoginActivity.class);
		
		startActivity(intent);
	}
}
