/*
 * Shows the background task list kept by the shared BackgroundTaskManager, with a running total
 * under it. The adapter is filled once during setup, and the activity registers itself as the
 * manager's status listener while it is resumed. Each onUpdate callback posts one runnable that
 * fetches the list again, hands it to the adapter and rewrites the total. onResume starts the
 * status updates and onPause stops them, so refreshes happen only while the screen is in the
 * foreground.
 */
package com.zendavel.qmusic.transferstatus;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

import java.util.ArrayList;

public class BackgroundTaskListActivity extends BaseActionBarActivity implements StatusUpdateListener {
	private ListView mListView 							= null;
	private BackgroundTaskListItemAdapter mAdapter 		= null;
	private ArrayList<BackgroundTask> mTaskList			= null;
	private BackgroundTaskManager mBackgroundTaskManager;
	private TextView mTextViewTotal						= null;
	private Handler mMainThreadHandler 					= new Handler();
    
    /**
     * Up/back click handler that routes through onKeyDown with a null KeyEvent. If that path
     * throws NullPointerException on the missing event, it falls back to closing the activity
     * directly.
     */
    private View.OnClickListener backEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
	    	try
	    	{
	            onKeyDown(KeyEvent.KEYCODE_BACK, null);
	    	}
	    	catch(NullPointerException e)
	    	{
	    		finish();
	    	}
		}     	
    };

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_background_task_list;
	}

	@Override
	protected boolean processBackPressed() {
		return false;
	}

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);
		
		mListView = (ListView)findViewById(R.id.listView_commonlist);
		mTextViewTotal	= (TextView)findViewById(R.id.textView_Total);
		
		// The task list and total both come from the singleton, so this screen and the rest of the
		// app read the same task state.
		mBackgroundTaskManager = BackgroundTaskManager.getInstance();
		mTaskList = mBackgroundTaskManager.getTaskList();
		mAdapter = new BackgroundTaskListItemAdapter(this, mTaskList);
		mListView.setAdapter(mAdapter);
		
		// The label is the total-task string, then the comma resource, then the count. With 3
		// tasks it ends in "3".
		String totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + String.valueOf(mBackgroundTaskManager.getTotalTaskCount());
		mTextViewTotal.setText(totalInfo);
		
		setActionBarDisplayHomeAsUpEnabled(true);
		if(null!=mActionBar)
		{
			mActionBar.setTitle(R.string.str_background_task);
		}

		return true;
	}
	
    @Override
    protected void onResume(){
        super.onResume();
        
        // The listener is registered before updates start, so the first status change already
        // reaches this activity.
        mBackgroundTaskManager.setStatusUpdateListener(this, true);
        mBackgroundTaskManager.startUpdateStatus();
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        
        // This undoes onResume in the same order. Callbacks stop reaching the paused activity, and
        // the manager's updating stops.
        mBackgroundTaskManager.setStatusUpdateListener(this, false);
        mBackgroundTaskManager.stopUpdateStatus();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onUpdate(BackgroundTask task){
    	// The same runnable instance is posted for every callback and the task argument is
    	// ignored. The refresh runs on the thread that created the Handler, the activity's thread,
    	// whichever thread calls onUpdate.
    	mMainThreadHandler.post(updateUiTaskListRunnable);
    }
    
    private Runnable updateUiTaskListRunnable = new Runnable(){
    	@Override
		public void run() {
    		// The adapter copies the list in setData, so it must be re-fed and notified here.
    		// Otherwise changes in the manager's list would not show.
    		mTaskList = mBackgroundTaskManager.getTaskList();
			mAdapter.setData(mTaskList);
			mAdapter.notifyDataSetChanged();
			
			String totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + String.valueOf(mBackgroundTaskManager.getTotalTaskCount());
			mTextViewTotal.setText(totalInfo);
		}
    };
}
