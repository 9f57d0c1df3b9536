/*
 * Edits an existing playlist's name, sharing flags, edit permission and expiration, starting from
 * a map passed in the intent under "PlaylistInfo". onCreate fills the form through
 * initPlaylistSettingUI, and the save button checks the name, builds a PlaylistConfig from the
 * widgets and calls savePlaylist on a background thread. Two main-thread handlers share one
 * touch-blocking overlay: mProgressDialog adds or removes it, and mMessageProgress removes it and
 * then either finishes with RESULT_OK or shows a failure toast. The share checkboxes show or hide
 * the expiration section, and the two validity radio buttons enable or disable the date and time
 * pickers.
 */
package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.uicomponent.TitleBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class EditPlaylist extends Activity {

	private CheckBox mCheckBoxShareWithNASUsers = null;
	private CheckBox mCheckBoxShareWithThePublic = null;
	private EditText mEditTextInputName = null;
	private ImageButton mImageBtnSave = null;
	private ImageButton mImageBtnCancel = null;
	private MusicStationAPI mMusicStationAPI = null;
	private TitleBar mTitleBar = null;
	/**
	 * Keys read from it are FileName, LinkID, expiration, isExpired, shared, Public and editbyo,
	 * and each value is cast to String.
	 */
	private HashMap<String, Object> mPlaylistInfo = null;
	/**
	 * Full-screen loading overlay, inflated on first use and then reused; it is attached to and
	 * detached from mNewPlaylistActivityRoot by both handlers.
	 */
	private RelativeLayout mComponentLoading = null;
	private RelativeLayout mNewPlaylistActivityRoot = null;
	private TextView mTextViewPlaylistCreateNote = null;
	private TextView mTextViewExpired = null;
	private LinearLayout mLinearLayoutPlaylistSetting = null;
	private LinearLayout mLinearLayoutPlaylistSetting2 = null;
	private LinearLayout mLinearLayoutExpirationSetting = null;
	private DatePicker mExpireDatePicker = null;
	private TimePicker mExpireTimePicker = null;
	private RadioButton mRadioButtonAlwaysValid = null;
	private RadioButton mRadioButtonExpireUntil = null;
	private RadioButton mRadioButtonOnlyCreatorAdmin = null;
	private RadioButton mRadioButtonCanEditByEveryone = null;
	private RadioGroup mRadioGroupShareWithNASUsersSetting = null;
	/**
	 * Starts at the current time and is overwritten only when the playlist has a non-zero
	 * expiration; initExpireDateAndTime copies it into the pickers.
	 */
	private Calendar mCalendar = new GregorianCalendar();
	/**
	 * Filled from the "LinkID" entry and sent as the playlist identifier to savePlaylist.
	 */
	private String mPlaylistID = "";
	
	// For Dialog
	private static final int DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE = 1;
	private static final int DIALOG_PLAYLISTNAME_ISEMPTY = 2;
	private static final int DIALOG_PLAYLISTNAME_SAME_AS_OTHER = 3;
	private static final int DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER = 4;
	
	/**
	 * Message codes for mProgressDialog; they share values with the dialog ids but go to a
	 * different switch.
	 */
	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISMISS = 2;

	//For Message
	private static final int MESSAGE_SAVEPLAYLIST_SUCCESS = 0;
	/**
	 * Codes for mMessageProgress: savePlaylist returning 0 maps to success, and any other value
	 * maps to failure.
	 */
	private static final int MESSAGE_SAVEPLAYLIST_FAILED = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_add_to_newplaylist);
		
		mMusicStationAPI = new MusicStationAPI(getApplicationContext());
		
		initTitleBar();

		// Without this extra the activity finishes at once with no result set, so the caller sees
		// RESULT_CANCELED.
		mPlaylistInfo = (HashMap<String, Object>) getIntent().getSerializableExtra("PlaylistInfo");
		if(mPlaylistInfo != null){
			mNewPlaylistActivityRoot = (RelativeLayout) this.findViewById(R.id.relativeLayout_AddNewPlaylist);
			mEditTextInputName = (EditText) this.findViewById(R.id.editText_InputName);
			mEditTextInputName.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mEditTextInputName.setText((String)mPlaylistInfo.get("FileName"));
			initPlaylistSettingUI();
			
			mImageBtnSave = (ImageButton) this.findViewById(R.id.imageButton_Save);
			mImageBtnSave.setOnClickListener(new ImageBtnSaveOnClickListener());
			
			mImageBtnCancel = (ImageButton) this.findViewById(R.id.imageButton_Cancel);
			mImageBtnCancel.setOnClickListener(new ImageBtnCancelOnClickListener());
			
			//Hide virtual softkey when activity is onCreate.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}else{
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Clears the loading overlay before any alert is built, so the screen does not stay
		// blocked after the alert is closed.
		mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
        // Each known id builds a non-cancelable alert whose only button closes it; an unknown id
        // yields null.
        switch(id) {
            case DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.str_playlist_include_whitespace)
                       .setCancelable(false)
                       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           }
                       });
                dialog = builder.create();
                break;
            case DIALOG_PLAYLISTNAME_ISEMPTY:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setMessage(R.string.str_playlist_is_empty)
                       .setCancelable(false)
                       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           }
                       });
                dialog = builder2.create();
                break;
            case DIALOG_PLAYLISTNAME_SAME_AS_OTHER:
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setMessage(R.string.str_playlist_name_has_existed)
                       .setCancelable(false)
                       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           }
                       });
                dialog = builder3.create();
                break;
            case DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER:
                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                builder4.setMessage(R.string.str_invalid_name)
                       .setCancelable(false)
                       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           }
                       });
                dialog = builder4.create();
                break;                
            default:
            	dialog = null;
                break;
        }
        return dialog;
	}
	
	private void initTitleBar(){
		mTitleBar = (TitleBar)findViewById(R.id.include_title_bar);
		mTitleBar.setTitle(R.string.playlist_settings);
		mTitleBar.setLeftBtnVisibility(View.VISIBLE);
		mTitleBar.setLeftBtnImg(this, R.drawable.navi_ico_back);
		mTitleBar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
	}
	
	/**
	 * Must run after mPlaylistInfo is set. The checkbox listeners are attached before the stored
	 * flags are applied, so the setChecked calls further down also run those listeners.
	 */
	private void initPlaylistSettingUI(){
		mTextViewPlaylistCreateNote = (TextView) this.findViewById(R.id.textView_CreatePlaylistNote);
		mTextViewExpired = (TextView) this.findViewById(R.id.textView_Expired);
		mTextViewExpired.setVisibility(View.GONE);
		mLinearLayoutPlaylistSetting = (LinearLayout) this.findViewById(R.id.include_playlist_setting);
		mLinearLayoutPlaylistSetting2 = (LinearLayout) this.findViewById(R.id.include_playlist_setting2);
		
		//Hide Create message and sharing setting.
		mTextViewPlaylistCreateNote.setVisibility(View.GONE);
		mLinearLayoutPlaylistSetting.setVisibility(View.GONE);
		mLinearLayoutPlaylistSetting2.setVisibility(View.VISIBLE);
		
		mCheckBoxShareWithNASUsers = (CheckBox) this.findViewById(R.id.checkBox_ShareWithNASUsers);
		mCheckBoxShareWithNASUsers.setOnCheckedChangeListener(new CheckBoxShareWithNASUsersOnCheckedChangeListener());
		
		mCheckBoxShareWithThePublic = (CheckBox) this.findViewById(R.id.checkBox_ShareWithThePublic); 
		mCheckBoxShareWithThePublic.setOnCheckedChangeListener(new CheckBoxShareWithThePublicOnCheckedChangeListener());
		
		mLinearLayoutExpirationSetting = (LinearLayout) this.findViewById(R.id.linearLayout_ExpirationSetting);
		mLinearLayoutExpirationSetting.setVisibility(View.GONE);
		
		mExpireDatePicker = (DatePicker) this.findViewById(R.id.datePicker_ExpireDate);
		
		mExpireTimePicker = (TimePicker) this.findViewById(R.id.timePicker_ExpireTime);
		
		mRadioButtonAlwaysValid = (RadioButton) this.findViewById(R.id.radioButton_AlwaysValid);
		mRadioButtonAlwaysValid.setOnClickListener(new AlwaysValidOnClickListener());
		
		mRadioButtonExpireUntil = (RadioButton) this.findViewById(R.id.radioButton_ValidUntil);
		mRadioButtonExpireUntil.setOnClickListener(new ExpireUntilOnClickListener());
		
		mRadioButtonOnlyCreatorAdmin = (RadioButton) this.findViewById(R.id.radio_OnlyCreatorAdmin);
		
		mRadioButtonCanEditByEveryone = (RadioButton) this.findViewById(R.id.radio_Anyone);
		
		mRadioGroupShareWithNASUsersSetting = (RadioGroup) this.findViewById(R.id.radioGroup_ShareWithNASUsersSetting);
		// The edit-permission choices start disabled; only checking the NAS-users box enables
		// them.
		for(int i=0;i<mRadioGroupShareWithNASUsersSetting.getChildCount(); i++){
			((RadioButton)mRadioGroupShareWithNASUsersSetting.getChildAt(i)).setEnabled(false);
		}
		
		mPlaylistID = (String)mPlaylistInfo.get("LinkID");
		String expiration = (String)mPlaylistInfo.get("expiration");
		String isExpired = (String)mPlaylistInfo.get("isExpired");
		String shared = (String)mPlaylistInfo.get("shared");
		String Public = (String)mPlaylistInfo.get("Public");
		String editbyo = (String)mPlaylistInfo.get("editbyo");
		
		// The value is in seconds, and both "0" and a missing key mean "always valid"; for example
		// "3600" becomes 3,600,000 ms in mCalendar.
		if(expiration != null && !expiration.equals("0")){
			mCalendar.setTimeInMillis(Long.parseLong(expiration)*1000);
			initExpireDateAndTime();
			mRadioButtonAlwaysValid.setChecked(false);
			mRadioButtonExpireUntil.setChecked(true);
		}

		// Picker state follows whichever validity radio button is checked at this point, which is
		// Expire Until if the block above ran.
		if(mRadioButtonAlwaysValid != null){
			if(mRadioButtonAlwaysValid.isChecked()){
				mExpireDatePicker.setEnabled(false);
				mExpireTimePicker.setEnabled(false);
			}
			else{
				mExpireDatePicker.setEnabled(true);
				mExpireTimePicker.setEnabled(true);
			}
		}
		
		// The shared and Public values are compared with "true" and must be present, since equals
		// is called on them directly.
		if(shared.equals("true") || Public.equals("true")){
			mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
			
			// Each setChecked here runs the matching listener, which also loads mCalendar into the
			// pickers and, for NAS sharing, enables the edit-permission radio buttons.
			if(shared.equals("true")){
				mCheckBoxShareWithNASUsers.setChecked(true);
			}
			if(Public.equals("true")){
				mCheckBoxShareWithThePublic.setChecked(true);
			}
		}
		
		// "0" selects the everyone-can-edit option; any other value leaves the layout's default
		// selection. The key must be present.
		if(editbyo.equals("0")){
			mRadioButtonCanEditByEveryone.setChecked(true);
		}
		
		// Only the exact string "1" shows the expired note, and the key must be present.
		if(isExpired.equals("1")){
			mTextViewExpired.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Copies mCalendar into both pickers in 24-hour view. The attached listeners only log and
	 * never write back to mCalendar, so each call, such as re-checking a share box, resets the
	 * pickers and discards the user's edits.
	 */
	private void initExpireDateAndTime(){
		if(mExpireDatePicker != null && mExpireTimePicker != null)	{	
			if(mExpireDatePicker != null){
				mExpireDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener()
				{
	
					@Override
					public void onDateChanged(DatePicker view, int year, int month,
							int day) {
						DebugLog.log("year: " + year + ", month: " + month + ", day: " + day);
					}
	
				});
			}
			
			if(mExpireTimePicker != null){
				mExpireTimePicker.setIs24HourView(true);
				// HOUR_OF_DAY ranges from 0 to 23, which matches the 24-hour view set above.
				mExpireTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
				mExpireTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));		
				mExpireTimePicker.setOnTimeChangedListener(new ExpireTimeCheckerOnTimeChangedListener(mExpireDatePicker, mCalendar));
			}
		}
	}
	
	/**
	 * The title-bar back button ends the screen as cancelled and saves nothing.
	 */
	class TitlebarLeftBtnOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	class ImageBtnSaveOnClickListener implements OnClickListener {
		
		/**
		 * Save flow: hide the keyboard, block the screen, reject an empty name, then copy the
		 * widget states into a PlaylistConfig and save it on a worker thread whose result goes to
		 * mMessageProgress.
		 */
		public void onClick(View v) {
			// The overlay is shown before validation; it is removed again before a dialog is
			// raised.
			QCL_ScreenUtil.hideSoftInput(EditPlaylist.this, mEditTextInputName.getWindowToken());
			
			mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
			
			String playlistName = "";
			// The emptiness check uses the trimmed text; the name itself is trimmed in the non-empty
			// branch.
			if ((mEditTextInputName != null) && (String.valueOf(mEditTextInputName.getText()).trim().length() > 0)) {
				playlistName = String.valueOf(mEditTextInputName.getText());
			}
			
			// An empty or whitespace-only name stays "" and shows the empty-name alert.
			if(playlistName.equals("")){
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				showDialog(DIALOG_PLAYLISTNAME_ISEMPTY);
			}
			else{
				playlistName = playlistName.trim();
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				
				// Re-adding the overlay is allowed because the SHOW case removes any attached
				// instance before it adds the view again.
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
				
				final PlaylistConfig playlistConfig = new PlaylistConfig();
				playlistConfig.setPlaylistName(playlistName);
	
				// "1" means only the creator or an admin may edit and "0" means anyone may edit;
				// this matches how editbyo is read back in initPlaylistSettingUI.
				String editBy = "";
				if(mRadioButtonOnlyCreatorAdmin != null){
					if(mRadioButtonOnlyCreatorAdmin.isChecked()){
						editBy = "1";
					}
					else{
						editBy = "0";
					}
				}
				else{
					editBy = "1";
				}
				
				// Outgoing flags use "1"/"0", while the incoming map uses "true" for the same
				// settings.
				String isShared = "";
				if(mCheckBoxShareWithNASUsers != null){
					if(mCheckBoxShareWithNASUsers.isChecked()){
						isShared = "1";
					}
					else{
						isShared = "0";
					}
				}
				else{
					isShared = "0";
				}

				String isPublic = "";
				if(mCheckBoxShareWithThePublic != null){
					if(mCheckBoxShareWithThePublic.isChecked()){
						isPublic = "1";
					}
					else{
						isPublic = "0";
					}
				}
				else{
					isPublic = "0";
				}

				playlistConfig.setEditBy(editBy);
				playlistConfig.setShare(isShared);
				// The public-sharing flag goes to setOpened.
				playlistConfig.setOpened(isPublic);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				// The deprecated Date constructor takes the year minus 1900 and a month from 0 to
				// 11, the same range DatePicker reports, and it uses local time. For example,
				// picker year Y becomes Y - 1900.
				Date setupDate = new Date(mExpireDatePicker.getYear() - 1900, mExpireDatePicker.getMonth(), mExpireDatePicker.getDayOfMonth(), mExpireTimePicker.getCurrentHour(), mExpireTimePicker.getCurrentMinute());
				String strDateFormat = sdf.format(setupDate);		
				// Adds seconds to the minute-precision string, so a time of hour 9, minute 5 ends
				// in "09:05:59".
				strDateFormat = strDateFormat + ":" + "59";		
				
				// With Always Valid selected, setExpire is not called and the formatted string is
				// ignored.
				if(mRadioButtonExpireUntil != null && mRadioButtonExpireUntil.isChecked()){	
					playlistConfig.setExpire(strDateFormat);
				}
				
				// The network call runs off the UI thread, and its outcome is posted to
				// mMessageProgress, which was created with the activity on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						// Rebuilt from the activity if the field has been cleared; onCreate
						// normally sets it.
						if(mMusicStationAPI == null)
							mMusicStationAPI = new MusicStationAPI(EditPlaylist.this);
						
						if(mMusicStationAPI!= null){
							int result = mMusicStationAPI.savePlaylist(10, mPlaylistID, playlistConfig);
							// Only a return value of 0 counts as success.
							if(result == 0){
								mMessageProgress.sendEmptyMessage(MESSAGE_SAVEPLAYLIST_SUCCESS);
							}
							else{
								mMessageProgress.sendEmptyMessage(MESSAGE_SAVEPLAYLIST_FAILED);
							}
						}	
					}
				}).start();
			}
		}
	}
	
	/**
	 * Closes without saving and reports RESULT_CANCELED, the same as the title-bar back button.
	 */
	class ImageBtnCancelOnClickListener implements OnClickListener {
		
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Checking the box shows the expiration section and reloads the pickers. Unchecking hides the
	 * section only when NAS sharing is also off. Calling setChecked with the state the box already
	 * has does not run the listener again.
	 */
	class CheckBoxShareWithThePublicOnCheckedChangeListener implements  OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
            	mCheckBoxShareWithThePublic.setChecked(true);
            	mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
            	initExpireDateAndTime();
            }
            else{
            	mCheckBoxShareWithThePublic.setChecked(false);
            	if(mCheckBoxShareWithNASUsers != null && !mCheckBoxShareWithNASUsers.isChecked()){
            		mLinearLayoutExpirationSetting.setVisibility(View.GONE);
            	}
            }
        }
	}
	
	/**
	 * Works like the public-sharing listener, and in addition makes the edit-permission radio
	 * buttons follow this box's state.
	 */
	class  CheckBoxShareWithNASUsersOnCheckedChangeListener implements  OnCheckedChangeListener{
	
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        if(isChecked){
	        	mCheckBoxShareWithNASUsers.setChecked(true);
	        	mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
	        	initExpireDateAndTime();
	        }
	        else{
	        	mCheckBoxShareWithNASUsers.setChecked(false);
	        	if(mCheckBoxShareWithThePublic != null && !mCheckBoxShareWithThePublic.isChecked()){
	        		mLinearLayoutExpirationSetting.setVisibility(View.GONE);
	        	}
	        }
	    	
	    	// Runs whether the box was checked or unchecked, so the permission choices are usable
	    	// only while NAS sharing is on.
	    	for(int i=0;i<mRadioGroupShareWithNASUsersSetting.getChildCount(); i++){
	    		((RadioButton)mRadioGroupShareWithNASUsersSetting.getChildAt(i)).setEnabled(isChecked);
	    	}
	    }
	    
	}
	
	/**
	 * The two validity radio buttons are cleared by hand rather than relying on a group, and
	 * choosing Always Valid locks both pickers.
	 */
	class AlwaysValidOnClickListener implements OnClickListener{

        @Override
        public void onClick(View v) {
        	mRadioButtonExpireUntil.setChecked(false);
        	mExpireDatePicker.setEnabled(false);
        	mExpireTimePicker.setEnabled(false);
        }
	}
	
	/**
	 * Choosing Expire Until unchecks Always Valid and unlocks both pickers so a date and time can
	 * be picked.
	 */
	class ExpireUntilOnClickListener implements OnClickListener{

        @Override
        public void onClick(View v) {
        	mRadioButtonAlwaysValid.setChecked(false);
        	mExpireDatePicker.setEnabled(true);
        	mExpireTimePicker.setEnabled(true);
        }
	}
	
	/**
	 * Keeps the date picker and calendar it is given but only logs time changes, so the calendar
	 * is not updated from the picker.
	 */
	class ExpireTimeCheckerOnTimeChangedListener implements OnTimeChangedListener
	{

		private DatePicker expireDatePicker;
		private Calendar calendar;

		public ExpireTimeCheckerOnTimeChangedListener(DatePicker datePicker, Calendar calendar)
		{
			expireDatePicker = datePicker;
			this.calendar = calendar;
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			DebugLog.log("hourOfDay: " + hourOfDay + ", minute: " + minute);
		}

	}
	
	/**
	 * Acts only when running on the main looper. SHOW inflates the overlay once, makes it swallow
	 * every touch, and removes it before adding it so the view never gets a second parent. DISMISS
	 * detaches it if it exists.
	 */
	private Handler mProgressDialog = new Handler() {

		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what)
				{
				case PROGRESS_DIALOG_SHOW:
					if (mComponentLoading != null) {
						mNewPlaylistActivityRoot.removeView(mComponentLoading);
					}
					if (mComponentLoading == null) {
						DebugLog.log("ProgressDialog componentLoading == null new inflater");
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						mComponentLoading = (RelativeLayout) inflater.inflate(R.layout.component_loading, null, false);
						mComponentLoading.setOnTouchListener(new OnTouchListener() {
		
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;
							}
		
						});
					}
					
					DebugLog.log("ProgressDialog PROGRESS_DIALOG_SHOW");
					mNewPlaylistActivityRoot.addView(mComponentLoading, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					break;
				case PROGRESS_DIALOG_DISMISS:
					if (mComponentLoading != null) {
						DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
						mNewPlaylistActivityRoot.removeView(mComponentLoading);
					}
					break;
				}
			}
		}

	};
	
	/**
	 * Always removes the overlay first, then handles the save outcome.
	 */
	private Handler  mMessageProgress = new Handler() {

		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if (mComponentLoading != null) {
					DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
					mNewPlaylistActivityRoot.removeView(mComponentLoading);
				}
				switch (msg.what) {
				case MESSAGE_SAVEPLAYLIST_SUCCESS:
					// Reports success to the caller and closes the editor.
					setResult(RESULT_OK);
					finish();
					break;
				case MESSAGE_SAVEPLAYLIST_FAILED:
					// On failure the activity stays open with the user's edits, so the user can
					// try again.
					Toast.makeText(EditPlaylist.this, R.string.str_failed, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};
}
