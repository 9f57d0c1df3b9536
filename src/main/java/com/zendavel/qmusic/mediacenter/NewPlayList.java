/*
 * An Android screen that names and creates a new playlist on a music server from the items
 * returned by CommonResource.getAddToPlaylistItems(), then hands RESULT_OK back to its caller.
 * onCreate asks CommonResource which playlist version the server supports and builds one of two
 * settings panels. Older servers get personal/shared boxes and a 24-character name limit; newer
 * ones get share-with-users, public and expiry controls and a 255-character limit. If the caller
 * passed no list of existing playlists, a background thread fetches one for the duplicate-name
 * check. The save listener validates the name, waits for that thread, then runs addNewPlaylist on
 * a worker thread whose outcome returns through mMessageProgress, while mProgressDialog shows and
 * hides a touch-blocking loading overlay.
 */
package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.uicomponent.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class NewPlayList extends Activity {	
	/**
	 * Result codes sent by the save worker thread to mMessageProgress: success closes the screen,
	 * the two failures only show a toast and leave the screen open for another try.
	 */
	private static final int MESSAGE_NEWPLAYLIST_SUCCESS					= 0;
	private static final int MESSAGE_NEWPLAYLIST_FAILED						= 1;
	private static final int MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER = 2;
	/**
	 * Codes for mProgressDialog that add or remove the loading overlay on the activity root.
	 */
	private static final int PROGRESS_DIALOG_SHOW 							= 1;
	private static final int PROGRESS_DIALOG_DISMISS 						= 2;	
	
	/**
	 * Ids given to showDialog and built in onCreateDialog; each dialog shows one message with a
	 * confirm button that only closes it.
	 */
	private static final int DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE 			= 1;
	private static final int DIALOG_PLAYLISTNAME_ISEMPTY						= 2;
	private static final int DIALOG_PLAYLISTNAME_SAME_AS_OTHER				= 3;
	private static final int DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER	 	= 4;
		
	private RelativeLayout mNewPlaylistActivityRoot					= null;
	private RelativeLayout mComponentLoading 						= null;
	private EditText mEditTextInputName 							= null;
	private CheckBox mCheckBoxPersonal 								= null;
	private CheckBox mCheckBoxShared 								= null;
	private CheckBox mCheckBoxShareWithNASUsers						= null;
	private CheckBox mCheckBoxShareWithThePublic					= null;
	private ImageButton mImageBtnSave 								= null;
	private ImageButton mImageBtnCancel 							= null;	
	private MusicStationAPI mMusicStationAPI 						= null;
	private ArrayList<String> mLinkIdList 							= null;
	/**
	 * Existing playlists, either passed in by the caller or filled by getPlayList on a background
	 * thread; the save listener reads the "FileName" and "Public" values of each row to spot
	 * duplicate names.
	 */
	private ArrayList<HashMap<String, Object>> mPlaylist 			= null;
	/**
	 * Songs to put into the new playlist; on older servers more than 600 of them are refused
	 * before any request is sent.
	 */
	private ArrayList<HashMap<String, Object>>	mArrayFileData			= null;
	/**
	 * Set only when the caller gave no playlist list; the save listener polls isAlive() on it
	 * before checking for duplicate names.
	 */
	private Thread mGetPlaylistThread 								= null;
	private TitleBar mTitleBar										= null;
	private TextView mTextViewPlaylistCreateNote					= null;
	private LinearLayout mLinearLayoutPlaylistSetting				= null;
	private LinearLayout mLinearLayoutPlaylistSetting2				= null;
	private LinearLayout mLinearLayoutExpirationSetting				= null;
	private DatePicker mExpireDatePicker							= null;
	private TimePicker mExpireTimePicker							= null;
	private RadioButton mRadioButtonAlwaysValid						= null;
	private RadioButton mRadioButtonExpireUntil						= null;
	private RadioButton mRadioButtonOnlyCreatorAdmin				= null;
	private RadioGroup mRadioGroupShareWithNASUsersSetting			= null;
	/**
	 * Built when the activity is constructed, so the expiry pickers always start at that moment,
	 * not at the time a sharing box is ticked.
	 */
	private Calendar mCalendar 										= new GregorianCalendar();
	/**
	 * True only when checkAPPVersionSupport returns 1; it picks the settings panel, the name
	 * length limit, playlist type 10, and whether the duplicate-name and file-name checks run.
	 */
	private boolean mUsingNewVersionPlaylist						= false;
	/**
	 * Run on UI thread
	 * Shows/hides the loading overlay
	 * Example Usage: mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW)
	 */
	private Handler mProgressDialog	= new Handler()
	{
		@Override
        public void handleMessage(Message msg)
        {   
			// Messages are acted on only on the main looper, because the views changed here belong
			// to the UI thread.
			if(Looper.myLooper() == Looper.getMainLooper())
			{   	
				switch (msg.what)
				{
				case PROGRESS_DIALOG_SHOW:
					
					// Removing first means a second SHOW, such as one from a save retry, never
					// adds the same view twice; addView throws when the child already has a
					// parent.
					if(mComponentLoading != null)
					{
						mNewPlaylistActivityRoot.removeView(mComponentLoading);
					}
					
					// The overlay is inflated once and reused for every later SHOW.
					if(mComponentLoading == null)
					{	
						DebugLog.log("ProgressDialog componentLoading == null new inflater");		
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Inflated without a parent; the MATCH_PARENT sizes passed to addView
						// below make it cover the whole root.
						mComponentLoading = (RelativeLayout)inflater.inflate(R.layout.component_loading, null, false);
						mComponentLoading.setOnTouchListener(new View.OnTouchListener() {						
							@Override
							public boolean onTouch(View v, MotionEvent event) {						
								// consume touches so the views below stay blocked
								return true;
							}
						});
					}
					DebugLog.log("ProgressDialog PROGRESS_DIALOG_SHOW");
					mNewPlaylistActivityRoot.addView( mComponentLoading,
										    		LayoutParams.MATCH_PARENT, 
										    		LayoutParams.MATCH_PARENT);
					break;
				
				case PROGRESS_DIALOG_DISMISS:
				{
					// A DISMISS with no overlay attached does nothing, so callers may send it
					// freely.
					if(mComponentLoading != null)
					{	
						DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
						mNewPlaylistActivityRoot.removeView(mComponentLoading);
					}
				}
										
					break;
				}			
			}
		}
	};
	
	/**
	 * Run on UI thread
	 * Hides the loading overlay and reports the result of creating the playlist
	 * Example Usage: mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_SUCCESS)
	 */
	private Handler mMessageProgress = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
        {  
			if(Looper.myLooper() == Looper.getMainLooper())
			{			
				// The overlay comes off before the result is handled, so after a failure toast the
				// screen is usable again.
				if(mComponentLoading != null)
				{	
					DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
					mNewPlaylistActivityRoot.removeView(mComponentLoading);
				}
				
				switch (msg.what)
	            {
				case MESSAGE_NEWPLAYLIST_SUCCESS:
					// The caller learns of the new playlist through RESULT_OK in its
					// onActivityResult.
					setResult(Activity.RESULT_OK);
					finish();				
					break;
					
				case MESSAGE_NEWPLAYLIST_FAILED:
	   				Toast.makeText(NewPlayList.this, R.string.str_failed, Toast.LENGTH_SHORT).show();
					break;
					
				// Sent only for older servers when the song list holds more than 600 items.
				case MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER:
	   				Toast.makeText(NewPlayList.this, R.string.the_maximum_number_of_songs_in_a_playlist, Toast.LENGTH_SHORT).show();
					break;														
	            }
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.layout_add_to_newplaylist);
		mMusicStationAPI	=	new MusicStationAPI(getApplicationContext());
		initTitleBar();
		
		Intent intent = getIntent();    
		// Unchecked casts of the intent extras; a missing "Playlist" extra leaves mPlaylist null,
		// which starts the fetch below.
		mLinkIdList = (ArrayList<String>) intent.getSerializableExtra("SongIdList");
		mPlaylist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("Playlist");
		mArrayFileData = CommonResource.getAddToPlaylistItems();
		mNewPlaylistActivityRoot = (RelativeLayout)this.findViewById( R.id.relativeLayout_AddNewPlaylist );
		
		
		// Argument 0 selects the playlist feature check; only a result of 1 switches to the newer
		// playlist settings.
		int versionPlaylistSupported = CommonResource.checkAPPVersionSupport(0, mMusicStationAPI);
		if(versionPlaylistSupported == 1)
		{
			mUsingNewVersionPlaylist = true;
		}
		
		// Must come after the version check above, since it reads mUsingNewVersionPlaylist to
		// choose which panel to build.
		initPlaylistSettingUI();
		
		mEditTextInputName = (EditText) findViewById(R.id.editText_InputName);
		mEditTextInputName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Name length cap: 255 characters for newer servers, 24 for older ones, applied as the
		// user types.
		if(mUsingNewVersionPlaylist)
		{
			mEditTextInputName.setFilters(new InputFilter[] { new InputFilter.LengthFilter( 255 ) });
		}
		else
		{
			mEditTextInputName.setFilters(new InputFilter[] { new InputFilter.LengthFilter( 24 ) });
		}
		
		mImageBtnSave = (ImageButton) findViewById(R.id.imageButton_Save);
		mImageBtnSave.setOnClickListener(new ImageBtnSaveOnClickListener());
		
		mImageBtnCancel = (ImageButton) findViewById(R.id.imageButton_Cancel);
        mImageBtnCancel.setOnClickListener(new ImageBtnCancelOnClickListener());
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The fetch thread is started only when no list came in, and the UI thread carries on
		// without waiting for it.
		if(mPlaylist == null)
		{
			mGetPlaylistThread = new Thread(new Runnable() {					
				@Override
				public void run() {					
					getPlayList();
				}
			});
			mGetPlaylistThread.start();
		}
		
	}		
	
	@Override
    protected void onPause()
    {
		super.onPause();		
    }
	
	@Override
    protected void onDestroy()
    {		
		// Asks a still-running fetch thread to stop once the screen is going away.
		if(mGetPlaylistThread != null && mGetPlaylistThread.isAlive())
		{
			mGetPlaylistThread.interrupt();
		}
		
        super.onDestroy();
    }
	
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;		
		AlertDialog.Builder builder;
		// Clears the loading overlay when a dialog is built; showDialog builds each id only once
		// and reuses it, so this runs only on the first showing of each id.
		mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		
		switch(id) {
		case DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE:											
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.str_playlist_include_whitespace)
				.setCancelable(false)				.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int id) {			
				}
			});
			dialog = builder.create();
            break;	
		case DIALOG_PLAYLISTNAME_ISEMPTY:											
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.str_playlist_is_empty)
				.setCancelable(false)				.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int id) {			
				}
			});
			dialog = builder.create();
            break;	
		case DIALOG_PLAYLISTNAME_SAME_AS_OTHER:											
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.str_playlist_name_has_existed)
				.setCancelable(false)				.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int id) {			
				}
			});
			dialog = builder.create();
            break;		
		case DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER:											
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.str_invalid_name)
				.setCancelable(false).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int id) {			
				}
				});
			dialog = builder.create();
            break;
		// An unknown id yields null, and no dialog is shown.
		default:
			dialog = null;
		}
		return dialog;
	}
			
	//TitleBarLeftBtnOnClickListener
	class TitlebarLeftBtnOnClickListener implements android.view.View.OnClickListener
	{
		/**
		 * The title bar back button ends the screen the same way as the cancel button does.
		 */
		public void onClick(View v) 
		{						
			setResult(RESULT_CANCELED);
			finish();
		}	
	}	
	
	private void initTitleBar()
    {
		mTitleBar = (TitleBar) findViewById( R.id.include_title_bar );	
        mTitleBar.setTitle(R.string.str_new_playlist);	
        mTitleBar.setLeftBtnVisibility(View.VISIBLE);
        mTitleBar.setLeftBtnImg(this, R.drawable.navi_ico_back);
        mTitleBar.setLeftBtnOnClickListener( new TitlebarLeftBtnOnClickListener() );   	
    }
	
	/**
	 * Runs on mGetPlaylistThread and fills mPlaylist in place: newer servers list type 10 only,
	 * while older ones list personal (8) then shared (9) playlists and join the results.
	 */
	private void getPlayList() {
		ArrayList<HashMap<String, Object>> tmp =  new ArrayList<HashMap<String, Object>>();
		
		// onCreate has already made the API object, so this only covers a null one.
		if(mMusicStationAPI == null) {
			mMusicStationAPI = new MusicStationAPI(this);
		}
		
		if(mPlaylist == null) {
			mPlaylist = new ArrayList<HashMap<String, Object>>();
		}
		
		// Starts from an empty list, so nothing from the caller or an earlier fetch remains.
		mPlaylist.clear();
		
		if(mMusicStationAPI != null)
		{
			if(mUsingNewVersionPlaylist)
			{
				mMusicStationAPI.getPlaylist(tmp,10,0,0);

	        	if(tmp.size() >0)
	    			mPlaylist.addAll(mPlaylist.size(), tmp);
			}
			else
			{
				// 8: personal playlists, 9: shared playlists
				mMusicStationAPI.getPlaylist(tmp,8,0,0);
	        	
	        	if(tmp.size() >0)
	    			mPlaylist.addAll(mPlaylist.size(), tmp);
	        				  
	            // tmp still holds the personal rows already copied; without the clear they would
	            // be added a second time after the shared rows.
	            tmp.clear();
	            mMusicStationAPI.getPlaylist(tmp,9,0,0);
	            
	            if(tmp.size() >0)
	    			mPlaylist.addAll(mPlaylist.size(), tmp);
			}
        }		
	}
	
	/**
	 * Shows one of the two settings panels and wires only its controls; the other panel's fields
	 * stay null, which is why later code null-checks the newer panel's controls.
	 */
	private void initPlaylistSettingUI()
	{
		mTextViewPlaylistCreateNote		= (TextView)findViewById(R.id.textView_CreatePlaylistNote); 
		mLinearLayoutPlaylistSetting	= (LinearLayout)findViewById(R.id.include_playlist_setting); 
		mLinearLayoutPlaylistSetting2	= (LinearLayout)findViewById(R.id.include_playlist_setting2); 
		
		if(mUsingNewVersionPlaylist)
		{
			mTextViewPlaylistCreateNote.setVisibility(View.VISIBLE);
			mLinearLayoutPlaylistSetting.setVisibility(View.GONE);
			mLinearLayoutPlaylistSetting2.setVisibility(View.VISIBLE);
			
			mCheckBoxShareWithNASUsers = (CheckBox)findViewById(R.id.checkBox_ShareWithNASUsers);
			mCheckBoxShareWithNASUsers.setOnCheckedChangeListener(new CheckBoxShareWithNASUsersOnCheckedChangeListener());
			
			mCheckBoxShareWithThePublic = (CheckBox)findViewById(R.id.checkBox_ShareWithThePublic);
			mCheckBoxShareWithThePublic.setOnCheckedChangeListener(new CheckBoxShareWithThePublicOnCheckedChangeListener());
			
			mLinearLayoutExpirationSetting = (LinearLayout)findViewById(R.id.linearLayout_ExpirationSetting);
			// The expiry section stays hidden until one of the two sharing boxes is ticked.
			mLinearLayoutExpirationSetting.setVisibility(View.GONE);
			
			mExpireDatePicker = (DatePicker)findViewById(R.id.datePicker_ExpireDate);
			mExpireTimePicker = (TimePicker)findViewById(R.id.timePicker_ExpireTime);
			
			mRadioButtonAlwaysValid = (RadioButton)findViewById(R.id.radioButton_AlwaysValid);
			mRadioButtonAlwaysValid.setOnClickListener(new AlwaysValidOnClickListener());
			if(mRadioButtonAlwaysValid != null)	
			{
				// The date and time pickers take input only while "always valid" is not selected.
				if(mRadioButtonAlwaysValid.isChecked())
				{
					mExpireDatePicker.setEnabled(false);
					mExpireTimePicker.setEnabled(false);
				}
				else
				{
					mExpireDatePicker.setEnabled(true);
					mExpireTimePicker.setEnabled(true);
				}
			}
			
			mRadioButtonExpireUntil	= (RadioButton)findViewById(R.id.radioButton_ValidUntil);
			mRadioButtonExpireUntil.setOnClickListener(new ExpireUntilOnClickListener());
			
			mRadioButtonOnlyCreatorAdmin = (RadioButton)findViewById(R.id.radio_OnlyCreatorAdmin);
			
			mRadioGroupShareWithNASUsersSetting = (RadioGroup)findViewById(R.id.radioGroup_ShareWithNASUsersSetting);
			// The NAS-user permission radios stay disabled until sharing with NAS users is ticked.
			for(int i=0; i<mRadioGroupShareWithNASUsersSetting.getChildCount(); i++)
			{	
				RadioButton childButton = (RadioButton)mRadioGroupShareWithNASUsersSetting.getChildAt(i);
				childButton.setEnabled(false);				
			}	
		}
		else
		{
			mTextViewPlaylistCreateNote.setVisibility(View.GONE);
			mLinearLayoutPlaylistSetting.setVisibility(View.VISIBLE);
			mLinearLayoutPlaylistSetting2.setVisibility(View.GONE);
			
			mCheckBoxPersonal = (CheckBox) findViewById(R.id.checkBox_Personal);
			mCheckBoxPersonal.setOnCheckedChangeListener(new CheckBoxPersonalOnCheckedChangeListener());
			
			mCheckBoxShared = (CheckBox) findViewById(R.id.checkBox_Shared);
			mCheckBoxShared.setOnCheckedChangeListener( new CheckBoxSharedOnCheckedChangeListener() );
			// Older servers: Shared is hidden and made non-clickable when public playlists can't
			// be managed; the Personal listener uses that clickability to keep Personal ticked.
			if(mMusicStationAPI.canPublicPlaylistManager() == false)
			{
				mCheckBoxShared.setClickable(false);
				mCheckBoxShared.setVisibility(View.GONE);
			}
			else
			{
				mCheckBoxShared.setClickable(true);	
				mCheckBoxShared.setVisibility(View.VISIBLE);
			}
			
			// Ticking Personal fires its listener, which unticks Shared, so the two boxes start as
			// exact opposites.
			mCheckBoxPersonal.setChecked(true);
		}
	}
	
	class CheckBoxShareWithNASUsersOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ticking either sharing box shows the expiry section and resets the pickers to
			// mCalendar, discarding any date picked before.
			if (isChecked)
			{
				// Setting a box to the state it already has fires no new change event, so this
				// call does not recurse.
				mCheckBoxShareWithNASUsers.setChecked(true);
				mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
				NewPlayList.this.initExpireDateAndTime();
			}
			else
			{
				mCheckBoxShareWithNASUsers.setChecked(false);
				// The expiry section is hidden only when neither sharing box is ticked: with
				// Public ticked, unticking NAS users keeps it visible.
				if(mCheckBoxShareWithThePublic != null)
				{
					if(!mCheckBoxShareWithThePublic.isChecked())
						mLinearLayoutExpirationSetting.setVisibility(View.GONE);
				}
			}
			
			// The permission radios are enabled or disabled together to follow this box.
			for(int i=0; i<mRadioGroupShareWithNASUsersSetting.getChildCount(); i++)
			{	
				RadioButton childButton = (RadioButton)mRadioGroupShareWithNASUsersSetting.getChildAt(i);
				childButton.setEnabled(isChecked);				
			}	
		}
	}
	
	/**
	 * Works like the NAS-users listener, but has no permission radios of its own to switch.
	 */
	class CheckBoxShareWithThePublicOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
			{
				mCheckBoxShareWithThePublic.setChecked(true);
				mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
				NewPlayList.this.initExpireDateAndTime();
			}				
			else
			{
				mCheckBoxShareWithThePublic.setChecked(false);
				
				if(mCheckBoxShareWithNASUsers != null)
				{
					if(!mCheckBoxShareWithNASUsers.isChecked())
						mLinearLayoutExpirationSetting.setVisibility(View.GONE);
				}
			}			
		}
	}
	
	/**
	 * Personal and Shared are kept as exact opposites. Setting the other box fires its listener,
	 * which sets this box to the state it already has. CompoundButton does not notify when the
	 * state is unchanged, so the chain stops there. While Shared is hidden (the server allows no
	 * public playlists), Personal stays checked.
	 */
	class CheckBoxPersonalOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				mCheckBoxShared.setChecked(false);
			else if (mCheckBoxShared.isClickable())
				mCheckBoxShared.setChecked(true);
			else
				mCheckBoxPersonal.setChecked(true);
		}
	}
	
	/**
	 * Mirror of the Personal listener: each change of Shared sets Personal to the opposite state.
	 */
	class CheckBoxSharedOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				mCheckBoxPersonal.setChecked(false);
			else
				mCheckBoxPersonal.setChecked(true);
		}
	}
	
	/**
	 * Resets both expiry pickers to mCalendar; it does nothing when either picker is absent, as on
	 * the older panel.
	 */
	private void initExpireDateAndTime()
	{
		if(mExpireDatePicker == null || mExpireTimePicker== null)
			return;
		
		if(mExpireDatePicker != null)
		{
			// DatePicker months count from 0 like Calendar.MONTH, so the values pass across
			// unchanged.
			mExpireDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						public void onDateChanged(DatePicker view, int year, int month, int day)
						{
							DebugLog.log("year: "+year +", month: " +month+", day: " +day);
						}
					});
		}
		
		if(mExpireTimePicker != null)
		{
			mExpireTimePicker.setIs24HourView(true);
			mExpireTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
			mExpireTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
			// The time listener only logs the chosen time; it does not limit what the user can
			// pick.
			mExpireTimePicker.setOnTimeChangedListener(new ExpireTimeCheckerOnTimeChangedListener(mExpireDatePicker,mCalendar));			
		}
	}
	
	class ImageBtnSaveOnClickListener implements Button.OnClickListener{		
		public void onClick(final View v) {
			//hide keyboard
			QCL_ScreenUtil.hideSoftInput(NewPlayList.this, mEditTextInputName.getWindowToken());	
			// The overlay goes up at once, and each branch below either takes it down or hands
			// that to the result handler.
			mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
			String playlistName = "";
			
			// The test uses trimmed text, so a name of only spaces, such as "   ", counts as
			// empty.
			if(((mEditTextInputName != null) && String.valueOf(mEditTextInputName.getText()).trim().length() > 0))
				playlistName = String.valueOf(mEditTextInputName.getText());
			
			if(playlistName.equals("")){
				showDialog(DIALOG_PLAYLISTNAME_ISEMPTY);
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			}
			else
			{	
				// The emptiness check above uses the trimmed text, so the trimmed name is never
				// empty.
				playlistName = playlistName.trim(); //remove white spaces on both sides.
				boolean isSamePlaylistName 		= false;
				int playlistTypeTmp;
				// 10: new version playlist, 8: personal, 9: shared
				if(mUsingNewVersionPlaylist)
				{
					// Type codes sent to addNewPlaylist: 10 for newer servers, otherwise 8
					// (personal) or 9 (shared) from the Personal box.
					playlistTypeTmp = 10;
				}
				else
				{
					if (mCheckBoxPersonal.isChecked())
						playlistTypeTmp = 8;
					else
						playlistTypeTmp = 9;	
				}
				final int playlistType = playlistTypeTmp;
				
				// Waits for the background playlist fetch to finish so the duplicate-name check
				// below sees the full list: while it runs, the tap is taken again a second later,
				// the overlay shown and the UI thread free.
				if(mGetPlaylistThread != null && mGetPlaylistThread.isAlive()){		                   
					// Each retry reads the name field again and sends SHOW again; the overlay's
					// remove-then-add keeps it a single view, and isFinishing stops retries after
					// the screen closes.
					v.postDelayed(new Runnable() {
						public void run() {
							if(!isFinishing())
								onClick(v);
						}
					}, 1000);
					return;
				}
				
				// Only older servers get the duplicate check. Names are compared ignoring case,
				// and only against playlists with the same visibility: a personal "Rock" (Public
				// "0") blocks a new personal "rock", but not a shared one.
				if(mPlaylist != null && !mUsingNewVersionPlaylist)
				{
					for(int i=0; i<mPlaylist.size(); i++)						
					{				
						String existPlaylistName = (String) mPlaylist.get(i).get("FileName");						
						String isPublic = (String) mPlaylist.get(i).get("Public");	
												
						if(existPlaylistName.equalsIgnoreCase(playlistName))						
						{							
							if((playlistType == 9 && isPublic.equals("1")) || 
									playlistType == 8 && isPublic.equals("0")) 
							{									
								isSamePlaylistName = true;	
								break;
							}
						}
					}
				}				
				
				// Taken down before any error dialog; the success path puts it back up before
				// starting the request.
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				
				if(isSamePlaylistName)
				{					
					showDialog(DIALOG_PLAYLISTNAME_SAME_AS_OTHER);
				}
				else if(!mUsingNewVersionPlaylist && !CommonResource.validateFileName(playlistName))
				{
					showDialog(DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER);
				}
				else
				{	
					mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
					final PlaylistConfig playlistConfig =new PlaylistConfig();
					playlistConfig.setPlaylistName(playlistName);
					if(mUsingNewVersionPlaylist)
					{
						// "1"/"0" flags sent to the server; these defaults apply when a control is
						// absent.
						String editByo = "1";
						String shareWithNASUsers = "0";
						String showToThePublic = "0";
						
						if(mRadioButtonOnlyCreatorAdmin != null)
						{
							if(mRadioButtonOnlyCreatorAdmin.isChecked())
								editByo = "1";
							else
								editByo = "0";
						}
						
						if(mCheckBoxShareWithNASUsers != null)
						{
							if(mCheckBoxShareWithNASUsers.isChecked())
								shareWithNASUsers = "1";
							else
								shareWithNASUsers = "0";
						}
						
						if(mCheckBoxShareWithThePublic != null)
						{
							if(mCheckBoxShareWithThePublic.isChecked())
								showToThePublic = "1";
							else
								showToThePublic = "0";
						}
						
						playlistConfig.setEditBy(editByo);
						playlistConfig.setShare(shareWithNASUsers);
						playlistConfig.setOpened(showToThePublic);
						
						SimpleDateFormat simpleDateFormat 	= new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// The deprecated Date constructor counts years from 1900, hence the
						// subtraction; its months count from 0 like the picker's. The pickers are
						// read even while disabled.
						Date setupDate = new Date(mExpireDatePicker.getYear()-1900, mExpireDatePicker.getMonth(), mExpireDatePicker.getDayOfMonth(), mExpireTimePicker.getCurrentHour(), mExpireTimePicker.getCurrentMinute());
						String strDateFormat= simpleDateFormat.format(setupDate);
						// Appending ":59" gives a value like "yyyy/MM/dd HH:mm:59", so the expiry
						// falls at the last second of the chosen minute.
						strDateFormat += ":59";
						// An expiry is sent only when "valid until" is selected; otherwise the
						// config carries none.
						if(mRadioButtonExpireUntil != null && mRadioButtonExpireUntil.isChecked())
						{
							playlistConfig.setExpire(strDateFormat);
						}
					}
					
					// The server request runs off the UI thread, and every outcome comes back as a
					// message to mMessageProgress, which also removes the overlay.
					new Thread(new Runnable(){					
						@Override
						public void run() {
				
							if(mMusicStationAPI == null)
							{
								mMusicStationAPI = new MusicStationAPI(NewPlayList.this);
							}
							if(mMusicStationAPI != null)
							{
								// The 600-item cap applies only to older servers; newer ones send
								// any number of items.
								if((!mUsingNewVersionPlaylist && mArrayFileData.size() > 600)){
									mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER);
								}
								else{
									int nReturnState = mMusicStationAPI.addNewPlaylist(playlistType, CommonResource.rowsToAudioEntryList(mArrayFileData), playlistConfig);
									// A return of 0 counts as success, and any other value as
									// failure.
									if(nReturnState == 0)
										mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_SUCCESS);
									else
										mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_FAILED);
	
								}
							}
						
						}
					}).start();
				}
			}
		}		
	}	
	
	/**
	 * The two expiry radios clear each other by hand and set whether the pickers accept input.
	 */
	class ExpireUntilOnClickListener implements Button.OnClickListener{		
		public void onClick(View v) {			
			mRadioButtonAlwaysValid.setChecked(false);
			mExpireDatePicker.setEnabled(true);
			mExpireTimePicker.setEnabled(true);
		}		
	}
	
	class AlwaysValidOnClickListener implements Button.OnClickListener{		
		public void onClick(View v) {			
			mRadioButtonExpireUntil.setChecked(false);
			mExpireDatePicker.setEnabled(false);
			mExpireTimePicker.setEnabled(false);
		}		
	}
	
	class ImageBtnCancelOnClickListener implements Button.OnClickListener{		
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();			
		}		
	}
	
	/**
	 * Holds the date picker and calendar it is given, but onTimeChanged only logs the new hour and
	 * minute.
	 */
	class ExpireTimeCheckerOnTimeChangedListener implements TimePicker.OnTimeChangedListener {
		private DatePicker expireDatePicker;
		private Calendar calendar;
		
		public ExpireTimeCheckerOnTimeChangedListener(DatePicker datePicker, Calendar calendar)
		{
			this.expireDatePicker = datePicker;
			this.calendar	= calendar;
		}

		public void onTimeChanged(TimePicker view, int hourOfDay, int minute){
			
			DebugLog.log("hourOfDay: "+hourOfDay +", minute: " +minute);
		}
	}
}
