/*
 * An Android settings screen that keeps the app's switches and choices in step with static
 * SystemConfig fields and the private "qmusic_preferences" store. Five toggle buttons each flip
 * one SystemConfig flag, commit it under its own key and swap the button's on/off drawable. Three
 * spinners hold the folder size limit, the sleep time and the rule for files that already exist.
 * onCreate wires the views and calls initStatus to show the current values, and each onResume
 * re-reads the download folder path. When that path has changed since the last resume, incomplete
 * download tasks are moved to it while processListener shows a progress dialog, and a new folder
 * size limit is checked for free space on a background thread.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.DebugToast;
import com.qnapcomm.base.ui.widget.dialog.QBU_MessageDialog;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.AlertDialogProcess;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.FailedReason;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;
import com.zendavel.qmusic.common.HeadsetControlManager;
import com.zendavel.qmusic.common.ItemProcessListenerInterface;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.filemanager.SdCardManagerActivity;
import com.zendavel.qmusic.transferstatus.DownloadManager;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.zendavel.qmusic.mediacenter.cachefile.CacheParse;
import com.zendavel.qmusic.serverlogin.LoginServerInfo;

import java.io.File;

public class SystemSetting extends Activity {
	public static final String ACTION_SYSTEMSETTING = "systemsetting";
	private TitleBar mTitlebar;
	private Button mBtnAutoLogin;
	private Button mBtnClearCache;
	private Button mBtnSleepMode;
	private Button mBtnWifiOnly;
	private Button mBtnMusicShaker;
	private Button mBtnHeadsetCtrl;
	private TextView mLocalFolderSize;
	/**
	 * Opened in onCreate; every toggle and spinner handler writes here and calls commit right
	 * away, and the static getFolderSize opens the same file by name.
	 */
	private SharedPreferences preferences;	
	private Spinner mLocalFolderSizeList ;
	private Spinner mSleepTimeList ;
	private Spinner mDownloadRuleList ;	
	/**
	 * Filled by showDownloadFolderSize with the default path when
	 * SystemConfig.DOWNLOAD_FOLDER_PATH is empty, otherwise with CommonResource.getDownloadPath.
	 */
	private String mCurrentDownloadFolderPath = "";
	private File mFileLocal = null;
	private SleepManager mSleepManager;
	private Button mBtnChangeDownloadFolderPath;
    /**
     * Path seen by the last updateDownloadFolderPathLayout call; it starts empty, so the first
     * resume only records the path and never moves tasks.
     */
    private String mPrevoiusDownloadFolderPath = "";
	/**
	 * Dialog id shared by the clear-cache listener's showDialog call and the switch in
	 * onCreateDialog.
	 */
	private final static int DIALOG_CLEAR_CACHES_SUCCESS = 1;
	/**
	 * Stays null when DownloadManager has no instance; it is passed through as-is when incomplete
	 * tasks are moved to a new folder.
	 */
	private DownloadService mService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_system_setting);
		// The sleep timer comes from the singleton, so the start and stop calls in
		// SleepModeOnClickListener act on that shared object.
		mSleepManager = SleepManagerSingleton.getSleepManager();
		preferences = getSharedPreferences("qmusic_preferences",
				Context.MODE_PRIVATE);			
		initTitleBar();
		mLocalFolderSize = (TextView) findViewById(R.id.textView_LocalFolderSize);
		
		
		mBtnWifiOnly =  (Button)findViewById( R.id.button_WifiOnly );
		mBtnWifiOnly.setOnClickListener( new WifiOnlyOnClickListener() );
		mBtnSleepMode = (Button) findViewById(R.id.button_SleepMode);
		mBtnSleepMode.setOnClickListener(new SleepModeOnClickListener());

		mBtnMusicShaker = (Button) findViewById(R.id.button_MusicShaker);
		mBtnMusicShaker.setOnClickListener(new MusicShakerOnClickListener());
		
		mBtnAutoLogin = (Button) findViewById(R.id.button_AutoLogin);
		mBtnAutoLogin.setOnClickListener(new AutoLoginOnClickListener());
		
		mBtnHeadsetCtrl = (Button) findViewById(R.id.button_HeadsetCtrl);
		mBtnHeadsetCtrl.setOnClickListener(new HeadsetCtrlOnClickListener());	
		
		// Must come after mLocalFolderSize is found above, because it writes the computed size
		// into that view.
		showDownloadFolderSize();
		mBtnClearCache = (Button) findViewById(R.id.button_ClearCache);
		mBtnClearCache.setOnClickListener( new BtnClearCacheOnClickListener() );	
	
		mLocalFolderSizeList = (Spinner) findViewById( R.id.Spinner_LimitSize );		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.limit_droplist, R.layout.widget_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLocalFolderSizeList.setAdapter( adapter );
		// The listener is attached before initStatus sets the stored position, so that initial
		// selection can also reach it, which saves the same index again and runs a free space
		// check.
		mLocalFolderSizeList.setOnItemSelectedListener( new LocalFolderSizeListOnItemSelectedListener());
		
		mSleepTimeList = (Spinner) findViewById( R.id.spinner_Settime );		
		ArrayAdapter<CharSequence> adapterForSleepTime = ArrayAdapter.createFromResource(this, R.array.sleep_droplist, R.layout.widget_spinner_item);
		adapterForSleepTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSleepTimeList.setAdapter( adapterForSleepTime );
		mSleepTimeList.setOnItemSelectedListener( new SleepTimeListOnItemSelectedListener());
		
		mDownloadRuleList = (Spinner) findViewById( R.id.spinner_SameFileForDownload );		
		ArrayAdapter<CharSequence> adapterForDownloadRule = ArrayAdapter.createFromResource(this, R.array.download_rule, R.layout.widget_spinner_item);
		adapterForDownloadRule.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDownloadRuleList.setAdapter( adapterForDownloadRule );
		mDownloadRuleList.setOnItemSelectedListener( new DownloadRuleListOnItemSelectedListener());
		
		mBtnChangeDownloadFolderPath = (Button)findViewById( R.id.button_ChangeDownloadFolderPath );		

		// Runs only after all three spinners and all five toggle buttons are found, since it calls
		// methods on each of them.
		initStatus();
		mService = (DownloadManager.getInstance() != null) ? DownloadManager.getInstance().getDownloadService() : null;
		
		// Built once here and reused by every processListener callback; the back key can cancel it
		// but a touch outside cannot.
		mProcessDialog = new ProgressDialog(this);
		mProcessDialog.setMessage( getString( R.string.str_loading ));
		mProcessDialog.setIndeterminate(true);
		mProcessDialog.setCancelable(true);
		mProcessDialog.setCanceledOnTouchOutside(false);	
	}
	
	/**
	 * Also runs on return from SdCardManagerActivity, which is how a newly chosen folder is picked
	 * up; any Exception or Error from the refresh is logged instead of ending the activity.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		
		try {
			updateDownloadFolderPathLayout();
		} catch (Exception e) {
			DebugLog.log(e);
		} catch (Error e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Only DIALOG_CLEAR_CACHES_SUCCESS builds a dialog; any other id returns null. The message is
	 * filled from the "name" entry of the stored login server info, and its confirm button just
	 * closes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch(id){
			case DIALOG_CLEAR_CACHES_SUCCESS:
				builder.setMessage(getResources().getString(R.string.str_clear_caches_success, (String)LoginServerInfo.readLoginServerInfo(this).get("name")))
						.setCancelable(false)
						.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
	                        }
	                    });
				dialog = builder.create();
				break;
		}
		return dialog;
	}

	/**
	 * The left button is hidden, and the right button gets the done text and a finish listener but
	 * is also set INVISIBLE here.
	 */
	private void initTitleBar() {
		mTitlebar = (TitleBar) findViewById(R.id.include_title_bar);
		mTitlebar.setTitle(R.string.str_settings);
		mTitlebar.setLeftBtnVisibility( View.INVISIBLE );
		mTitlebar.setRightBtnVisibility(View.INVISIBLE);
		mTitlebar.setRightBtnText(this, R.string.str_done);
		mTitlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());
	}
	
	/**
	 * Shows the current state: the folder limit index comes from CommonResource, the sleep index
	 * from "sleep_time" (0 if never saved) and the rule from SystemConfig.DOWNLOAD_WRITE_RULE. The
	 * sleep time spinner can only be clicked while sleep mode is on.
	 */
	private void initStatus(){
		
		int select = CommonResource.getDownloadFolderLimitedValue(this);
		mLocalFolderSizeList.setSelection(select);
		
		int selectTime = preferences.getInt("sleep_time", 0);
		mSleepTimeList.setSelection(selectTime); 

		int selectDownloadRule = SystemConfig.DOWNLOAD_WRITE_RULE;
		mDownloadRuleList.setSelection(selectDownloadRule);
		
		if( SystemConfig.WIFI_ONLY )
			mBtnWifiOnly.setBackgroundResource( R.drawable.plug_on);
		else
			mBtnWifiOnly.setBackgroundResource( R.drawable.plug_off);
		
		if( SystemConfig.SLEEP_MODE ){
			mBtnSleepMode.setBackgroundResource( R.drawable.plug_on);
			mSleepTimeList.setClickable(true);
		}else{
			mBtnSleepMode.setBackgroundResource( R.drawable.plug_off);
			mSleepTimeList.setClickable(false);
		}
		
		if( SystemConfig.MUSIC_SHAKER )
			mBtnMusicShaker.setBackgroundResource(R.drawable.plug_on);
		else
			mBtnMusicShaker.setBackgroundResource(R.drawable.plug_off);
		
		if( SystemConfig.AUTO_LOGIN )
			mBtnAutoLogin.setBackgroundResource(R.drawable.plug_on);
		else
			mBtnAutoLogin.setBackgroundResource(R.drawable.plug_off);
		
		if( SystemConfig.HEADSET_CONTROL )
			mBtnHeadsetCtrl.setBackgroundResource(R.drawable.plug_on);
		else
			mBtnHeadsetCtrl.setBackgroundResource(R.drawable.plug_off);
	}
	
	/**
	 * Deletes the cache and then shows the success dialog; the result of the delete is not checked
	 * before the dialog appears.
	 */
	class BtnClearCacheOnClickListener implements View.OnClickListener {		
		@Override		
		public void onClick(View v) {			
			CacheParse.deleteCache( SystemSetting.this );
			showDialog(DIALOG_CLEAR_CACHES_SUCCESS);
		}		
	}
	
	/**
	 * Shared toggle pattern: flip the static flag, commit the same value under its preference key,
	 * then show the matching drawable. The remaining toggles follow it and add their own side
	 * effects.
	 */
	class WifiOnlyOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if( SystemConfig.WIFI_ONLY ){
				SystemConfig.WIFI_ONLY = false;
				preferences.edit().putBoolean("wifi_only", false).commit();
				mBtnWifiOnly.setBackgroundResource(R.drawable.plug_off);
			}else{
				SystemConfig.WIFI_ONLY = true;
				preferences.edit().putBoolean("wifi_only", true).commit();
				mBtnWifiOnly.setBackgroundResource(R.drawable.plug_on);
			}			
		}
		
	}

	
	/**
	 * Turning sleep mode on starts the timer for SLEEP_TIME minutes in milliseconds (30 minutes
	 * gives 30*1000*60 = 1,800,000 ms). Turning it off stops the timer and makes the time spinner
	 * unclickable again.
	 */
	class SleepModeOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if( SystemConfig.SLEEP_MODE ){
				SystemConfig.SLEEP_MODE = false;
				preferences.edit().putBoolean("sleep_mode", false).commit();
				mBtnSleepMode.setBackgroundResource(R.drawable.plug_off);
				mSleepTimeList.setClickable(false);				
				mSleepManager.stop();
			}else{
				SystemConfig.SLEEP_MODE = true;
				preferences.edit().putBoolean("sleep_mode", true).commit();
				mBtnSleepMode.setBackgroundResource(R.drawable.plug_on);	
				mSleepTimeList.setClickable(true);
				mSleepManager.start(SystemConfig.SLEEP_TIME * 1000 * 60);
			}			
		}		
	}
	
	class MusicShakerOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if( SystemConfig.MUSIC_SHAKER ){
				SystemConfig.MUSIC_SHAKER = false;
				preferences.edit().putBoolean("music_shaker", false).commit();
				mBtnMusicShaker.setBackgroundResource(R.drawable.plug_off);
			}else{
				SystemConfig.MUSIC_SHAKER = true;
				preferences.edit().putBoolean("music_shaker", true).commit();
				mBtnMusicShaker.setBackgroundResource(R.drawable.plug_on);
			}		
		}	
	}
	
	class AutoLoginOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if( SystemConfig.AUTO_LOGIN ){
				SystemConfig.AUTO_LOGIN = false;
				preferences.edit().putBoolean("auto_login", false).commit();
				mBtnAutoLogin.setBackgroundResource(R.drawable.plug_off);
			}else{
				SystemConfig.AUTO_LOGIN = true;
				preferences.edit().putBoolean("auto_login", true).commit();
				mBtnAutoLogin.setBackgroundResource(R.drawable.plug_on);
			}			
		}	
	}
	
	/**
	 * Besides saving the flag, it turns headset control on or off in HeadsetControlManager right
	 * away.
	 */
	class HeadsetCtrlOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if( SystemConfig.HEADSET_CONTROL ){
				SystemConfig.HEADSET_CONTROL = false;
				preferences.edit().putBoolean("headset_control", false).commit();
				mBtnHeadsetCtrl.setBackgroundResource(R.drawable.plug_off);
				HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(false);
			}else{
				SystemConfig.HEADSET_CONTROL = true;
				preferences.edit().putBoolean("headset_control", true).commit();
				mBtnHeadsetCtrl.setBackgroundResource(R.drawable.plug_on);
				HeadsetControlManager.getSingletonObject().turnOnOffHeadsetControl(true);
			}			
		}	
	}
	
	/**
	 * Returns RESULT_OK to the caller and closes the screen.
	 */
	class TitlebarRightBtnOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			setResult( RESULT_OK );
			SystemSetting.this.finish();
		}
		
	}

	
	/**
	 * Sizes the current download folder's file list through QCL_File and shows it formatted; if
	 * the path or size lookup throws, the error is logged and the old text stays.
	 */
	private void showDownloadFolderSize(){
		if( SystemConfig.DOWNLOAD_FOLDER_PATH.equals("") ){
			mCurrentDownloadFolderPath = CommonResource.getDefaultDownloadPath(this);
		}else{
			mCurrentDownloadFolderPath = CommonResource.getDownloadPath(this);
		}
		
		mFileLocal = new File( mCurrentDownloadFolderPath );
		long fileSize = 0;
		try {
			fileSize = QCL_FileSizeConvert.getFileListSize( new QCL_File(this, mFileLocal.getPath()) );
			mLocalFolderSize.setText(QCL_FileSizeConvert.convertToStringRepresentation( fileSize ));
		}catch (Exception e) {
			DebugLog.log(e);
		}
	}	
	
	/**
	 * Every selection goes through checkDownloadFolderSelectedSize, which saves it and checks free
	 * space.
	 */
	class LocalFolderSizeListOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			checkDownloadFolderSelectedSize();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	}

	/**
	 * The position is stored as-is, and the minutes come from SET_TIME at the same index, so that
	 * array must follow the order of sleep_droplist. A timer that is already running is not
	 * restarted here; the new time is used the next time sleep mode is switched on.
	 */
	class SleepTimeListOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			SharedPreferences.Editor editer = preferences.edit();
			int selectTime = mSleepTimeList.getSelectedItemPosition();
			editer.putInt("sleep_time", selectTime ).commit();
			SystemConfig.SLEEP_TIME = SystemConfig.SET_TIME[selectTime];
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	}

	/**
	 * The spinner position is itself the rule value, so the order of download_rule entries decides
	 * what each value means.
	 */
	class DownloadRuleListOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			SharedPreferences.Editor editer = preferences.edit();
			int selectRule = mDownloadRuleList.getSelectedItemPosition();
			editer.putInt("download_rule", selectRule ).commit();
			SystemConfig.DOWNLOAD_WRITE_RULE = selectRule;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	}

	/**
	 * Shows the current download path and reacts to a change: if a non-empty earlier path differs
	 * from the current one, incomplete tasks are moved to the new path with the progress dialog.
	 * For example, a first resume on /a only records /a, and a later resume on /b moves tasks to
	 * /b. Then the size is refreshed and the button is rebound to either change or reset.
	 */
	private void updateDownloadFolderPathLayout()
	{
		String downloadFolderPath = CommonResource.getDownloadPath(this);
		((TextView)findViewById( R.id.textView_DownloadFolderPath ))
			.setText( downloadFolderPath );
		
		if( mPrevoiusDownloadFolderPath != null && !mPrevoiusDownloadFolderPath.equals("") 
			&& !downloadFolderPath.equals( mPrevoiusDownloadFolderPath ) )
		{
			AlertDialogProcess.changeAllIncompletedTaskDownloadPath(this, downloadFolderPath,
					null, mService, processListener, true);			
		}
		
		mPrevoiusDownloadFolderPath = downloadFolderPath;
		
		// Set before showDownloadFolderSize below, so that method reads a non-empty path and does
		// not fall back to the default.
		SystemConfig.DOWNLOAD_FOLDER_PATH = downloadFolderPath;
		
		// May cause system crash if file is null
		if( downloadFolderPath != null && !downloadFolderPath.equals("") )
		{
			File file = new File( downloadFolderPath );
			
			boolean canRead = file.canRead();
			boolean canWrite = QCL_StorageHelper.canWrite( this, file.getPath() );
	
			// Only a debug toast showing whether the folder can be read and written; nothing here
			// depends on those results.
			DebugToast.show(this, "Read: " + canRead + " Write: " + canWrite, Toast.LENGTH_LONG);
		}
		
		showDownloadFolderSize();
		
		if( mBtnChangeDownloadFolderPath != null )
		{
			// On the default path the button opens the folder picker activity; on a custom path it
			// offers to reset to the default after confirmation.
			if( CommonResource.isSetToDefaultDownloadPath(this) )
			{
				mBtnChangeDownloadFolderPath.setText( R.string.change );
				mBtnChangeDownloadFolderPath.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
						        intent.setClass(SystemSetting.this, SdCardManagerActivity.class);
						        intent.putExtra("MODE",6);
								startActivity(intent);
							}
						});
			}else{
				mBtnChangeDownloadFolderPath.setText( R.string.reset );
				mBtnChangeDownloadFolderPath.setOnClickListener(
						new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								showResetToDefaultDownloadFolderPathDialog();
							}
						});
			}
		}
	}

	/**
	 * On OK, the default path is committed under "download_folder_path" before
	 * updateDownloadFolderPathLayout re-reads the download path. That refresh sees the change and
	 * moves incomplete tasks, and the size limit is then checked again against the default folder.
	 */
	private void showResetToDefaultDownloadFolderPathDialog(){
		AlertDialog alertbox = new AlertDialog.Builder(this)
		.setCancelable(false)  		
		.setTitle(R.string.str_localFolder)
		.setMessage(getResources().getString(R.string.are_you_sure_to_remove_this_setting))			
		.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {		
				SharedPreferences.Editor editer = preferences.edit();
				editer.putString("download_folder_path", CommonResource.getDefaultDownloadPath(SystemSetting.this));
				editer.commit();
				
				updateDownloadFolderPathLayout();
				
				checkDownloadFolderSelectedSize();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {					
			}
		})
		.create();
		alertbox.show();
	}
	
    /**
     * Runs when the user confirms the out-of-space warning. It restores the limit index that was
     * in effect before the failing selection, and if that still has no room it chooses the next
     * larger index that does. For example, with prev 1, five limit_value entries, index 2 failing
     * and index 3 passing, the spinner goes to 3; if none pass, it goes to the last index, 4.
     */
    class OutOfSpaceClickPositiveButtonListener implements QBU_MessageDialog.onClickPositiveButtonListener {
        int previousSelection = 0;
        
        public OutOfSpaceClickPositiveButtonListener(int prev){
            previousSelection = prev;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Skips the restore when the spinner is gone or has no entries, which keeps the index
            // lookups below in range.
            if( mLocalFolderSizeList!=null && mLocalFolderSizeList.getCount()>0 ){
                SharedPreferences.Editor editer = preferences.edit();
                editer.putInt("folder_size", previousSelection);
                editer.commit();
                CommonResource.setDownloadFolderLimitedValue(SystemSetting.this, previousSelection);
                // The 0L means no extra bytes are added to the space check for the index being
                // tested.
                if(!CommonResource.checkDownloadFolderAvailableSizeFromIndex(SystemSetting.this, 0L, previousSelection)){
                    int idx = getResources().getStringArray(R.array.limit_value).length-1;
                    for(int i=previousSelection+1; i<getResources().getStringArray(R.array.limit_value).length; i++){
                        if(CommonResource.checkDownloadFolderAvailableSizeFromIndex(SystemSetting.this, 0L, i)){
                            idx = i;
                            break;
                        }                                        
                    }
                    // Setting the selection fires the spinner listener again, which saves this
                    // index and runs a new free space check.
                    mLocalFolderSizeList.setSelection(idx);
                }else{
                    mLocalFolderSizeList.setSelection(previousSelection);
                }
            }
        }
    }
    
    /**
     * Declared here but created and configured in onCreate before any download path change can
     * start work.
     */
    private ProgressDialog mProcessDialog = null;

    /**
     * Processing callbacks may come from other threads, so each one posts its dialog work to the
     * UI thread. Start shows the dialog only if it is not already showing, and complete, failed or
     * cancelled each dismiss it.
     */
    private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface() {

        @Override
        public void onProcessingStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mProcessDialog && false == mProcessDialog.isShowing()) {
                        mProcessDialog.show();
                    }
                }
            });
        }
        
        @Override
        public void onProcessingFailed(FailedReason reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mProcessDialog) {
                        mProcessDialog.dismiss();
                    }
                }
            });
        }
        
        @Override
        public void onProcessingComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mProcessDialog) {
                        mProcessDialog.dismiss();
                    }
                }
            });
        }
        
        @Override
        public void onProcessingCancelled() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mProcessDialog) {
                        mProcessDialog.dismiss();
                    }
                }
            });

        }
    };
	
	/**
	 * The space check runs off the UI thread, and the warning dialog is posted back to it. A
	 * result other than 1 leaves the new selection in place without any message.
	 */
	private void startCheckDownloadFolderAvailableSizeThread( final int previousSelection )
	{
    	new Thread( new Runnable()
    	{

			@Override
			public void run() {
				
				// 1 means the download folder is out of space
				if( CommonResource.checkDownloadFolderAvailableSize(SystemSetting.this, 0L) == 1 )
				{
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							QBU_MessageDialog.show(SystemSetting.this, R.string.warning, R.string.out_of_space, 
									R.string.confirm, new OutOfSpaceClickPositiveButtonListener( previousSelection ));
						}});
				}
				
			}
    		
    	}).start();

	}
	
	/**
	 * The previous limit is read before the new one is saved, so the background check can offer to
	 * go back to the value that was in effect before this selection. The new index is committed,
	 * passed to CommonResource and turned into SystemConfig.FOLDER_LIMIT_SIZE before the check
	 * starts.
	 */
	private void checkDownloadFolderSelectedSize()
	{

        SharedPreferences.Editor editer = preferences.edit();
        int prev = CommonResource.getDownloadFolderLimitedValue(this);
        int select = mLocalFolderSizeList.getSelectedItemPosition();
        editer.putInt("folder_size", select).commit();
        CommonResource.setDownloadFolderLimitedValue(this, select);
                
        SystemConfig.FOLDER_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[select];
        
        startCheckDownloadFolderAvailableSizeThread( prev );
	}
	
	/**
	 * Static helper that needs no open screen. Only type 0 reads the saved "folder_size"; any
	 * other type uses index 0. It also sets SystemConfig.FOLDER_LIMIT_SIZE from the same index and
	 * returns that entry's label from limit_droplist, so the index must be valid for both arrays.
	 */
	public static String getFolderSize(Context context, int type){
		int currentInt = 0;			
		SharedPreferences prefs = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
						  										
		switch(type){
			case 0:
				currentInt = prefs.getInt("folder_size", 0);				
				break;
		}				
		String[] folderSize = context.getResources().getStringArray(R.array.limit_droplist);
		SystemConfig.FOLDER_LIMIT_SIZE = SystemConfig.LIMIT_FOLDER_SIZE[currentInt];
		return folderSize[currentInt];
	}
	
}
