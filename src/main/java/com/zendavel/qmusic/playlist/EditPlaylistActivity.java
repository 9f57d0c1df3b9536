/*
 * Lets the user change an existing playlist's name, sharing with NAS users or the public, who may
 * edit it, and an optional expiry time. A caller hands over the playlist entry through the static
 * setInfo before this activity starts, and onCreate finishes at once if no entry was set.
 * initPlaylistSettingUI fills the form from the entry's string fields. Saving validates the name,
 * builds a PlaylistConfig, rewrites the shared entry in place and calls savePlaylist on a worker
 * thread. Two main-thread handlers add or remove a touch-blocking loading overlay and act on the
 * save result.
 */
package com.zendavel.qmusic.playlist;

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
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditPlaylistActivity extends BaseActionBarActivity {
	private static final String		TAG							= "EditPlaylistActivity - ";
	/**
	 * Dialog ids built by onCreateDialog; the save listener in this class only ever raises the
	 * empty-name one through showDialog.
	 */
	private static final int		DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE = 1;
	private static final int		DIALOG_PLAYLISTNAME_ISEMPTY	= 2;
	private static final int		DIALOG_PLAYLISTNAME_SAME_AS_OTHER = 3;
	private static final int		DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER = 4;
	/**
	 * Static, so it outlives any one instance; save writes the new values into this same object,
	 * so whoever passed it to setInfo sees them without reloading.
	 */
	private static QCL_AudioEntry		mPlaylistInfo				= null;
	private CheckBox				mCheckBoxShareWithNASUsers	= null;
	private CheckBox				mCheckBoxShareWithThePublic	= null;
	private EditText				mEditTextInputName			= null;
	private ImageButton				mImageBtnSave				= null;
	private MusicStationAPI			mMusicStationAPI			= null;
	private RelativeLayout			mComponentLoading 			= null;
	private RelativeLayout			mNewPlaylistActivityRoot 	= null;
	private TextView				mTextViewPlaylistCreateNote = null;
	private TextView				mTextViewExpired = null;
	private LinearLayout			mLinearLayoutPlaylistSetting = null;
	private LinearLayout			mLinearLayoutPlaylistSetting2 = null;
	private LinearLayout			mLinearLayoutExpirationSetting = null;
	private DatePicker				mExpireDatePicker			= null;
	private TimePicker				mExpireTimePicker			= null;
	private RadioButton				mRadioButtonAlwaysValid		= null;
	private RadioButton				mRadioButtonExpireUntil		= null;
	private RadioButton				mRadioButtonOnlyCreatorAdmin = null;
	private RadioButton				mRadioButtonCanEditByEveryone = null;
	private RadioGroup				mRadioGroupShareWithNASUsersSetting = null;
	
	/**
	 * Starts at the time the activity is created and is overwritten only when the entry carries an
	 * expiry, so without one the pickers open at the current date and time.
	 */
	private Calendar				mCalendar					= new GregorianCalendar();
	
	/**
	 * Link id read from the entry; it names the playlist to update in savePlaylist.
	 */
	private String 					mPlaylistID					= "";
	
	/**
	 * What values for mProgressDialog; they overlap the MESSAGE_SAVEPLAYLIST values, but each set
	 * goes to its own handler, so they never meet.
	 */
	private static final int PROGRESS_DIALOG_SHOW      = 1;
	private static final int PROGRESS_DIALOG_DISMISS   = 2;

	
	private static final int 		MESSAGE_SAVEPLAYLIST_SUCCESS = 0;
	private static final int 		MESSAGE_SAVEPLAYLIST_FAILED  = 1;
	
	/**
	 * Must be called before the activity is started, because onCreate reads this field and
	 * finishes when it is null.
	 */
	public static void setInfo( QCL_AudioEntry fileItem ){
		mPlaylistInfo = fileItem;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_playlist);
		
		mMusicStationAPI = CommonResource.getMusicStationAPI();
		
		getIntent();
		
		// finish() does not return, so the action bar setup below still runs when no entry was
		// given.
		if( mPlaylistInfo != null ){
			mNewPlaylistActivityRoot = (RelativeLayout) findViewById(R.id.relativeLayout_AddNewPlaylist);
			mEditTextInputName = (EditText)findViewById(R.id.editText_InputName);
			mEditTextInputName.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mEditTextInputName.setText(mPlaylistInfo.getFileName());

			initPlaylistSettingUI();
			
			mImageBtnSave = (ImageButton)findViewById(R.id.imageButton_Save);
			mImageBtnSave.setOnClickListener(new ImageBtnSaveOnClickListener());
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	//不自動啟動鍵盤
		}else{
			finish();
		}
		
		if( mActionBar != null ){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.playlist_settings);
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
	public void onBackPressed() {
		super.onBackPressed();
		
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Queues removal of the loading overlay so an alert never sits behind the view that
		// swallows touches.
		mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
		Dialog dialog;
		switch (id) {
			case DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE:
				AlertDialog.Builder builderIncludeWhitespace = new AlertDialog.Builder(this);
				builderIncludeWhitespace.setMessage(R.string.str_playlist_include_whitespace)
									.setCancelable(false)
									.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
										// The buttons do nothing beyond the default dismiss; with
										// setCancelable(false) this button is the only way to
										// close each alert.
										public void onClick(DialogInterface dialog, int id) {
										}
									});
				dialog = builderIncludeWhitespace.create();
				break;
			case DIALOG_PLAYLISTNAME_ISEMPTY:
				AlertDialog.Builder builderIsEmpty = new AlertDialog.Builder(this);
				builderIsEmpty.setMessage(R.string.str_playlist_is_empty)
									.setCancelable(false)
									.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
				dialog = builderIsEmpty.create();
				break;
			case DIALOG_PLAYLISTNAME_SAME_AS_OTHER:
				AlertDialog.Builder builderSameAsOther = new AlertDialog.Builder(this);
				builderSameAsOther.setMessage(R.string.str_playlist_name_has_existed)
									.setCancelable(false)
									.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
				dialog = builderSameAsOther.create();
				break;
			case DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER:
				AlertDialog.Builder builderContainInvalidCharacter = new AlertDialog.Builder(this);
				builderContainInvalidCharacter.setMessage(R.string.str_invalid_name)
									.setCancelable(false)
									.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
				dialog = builderContainInvalidCharacter.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper;
	 * messages are acted on only there because they touch views.
	 */
	private Handler mProgressDialog = new Handler() {
		@Override public void handleMessage(Message msg){
			if( Looper.myLooper() == Looper.getMainLooper() ){
				switch(msg.what){
					case PROGRESS_DIALOG_SHOW:
						// A view can have only one parent, so any overlay still attached is
						// removed before being added again; the save path sends DISMISS then SHOW,
						// and this guard also covers two SHOWs in a row.
						if (mComponentLoading != null)
							mNewPlaylistActivityRoot.removeView(mComponentLoading);
						
						if( mComponentLoading == null ) {
							DebugLog.log("ProgressDialog componentLoading == null new inflater");
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							mComponentLoading = (RelativeLayout) inflater.inflate(R.layout.component_loading, null, false);
							
							// Consuming every touch keeps the form beneath from being used while
							// the save runs.
							mComponentLoading.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return true;
								}
							});
						}
							
						DebugLog.log("ProgressDialog PROGRESS_DIALOG_SHOW");
						mNewPlaylistActivityRoot.addView(mComponentLoading, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						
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
	 * Receives the worker thread's result. The overlay is removed first in both outcomes, then
	 * success returns RESULT_OK and closes, while failure keeps the form open with its values so
	 * the user can retry.
	 */
	private Handler mMessageProgress = new Handler() {
		@Override public void handleMessage(Message msg){
			if( Looper.myLooper() == Looper.getMainLooper() ){
				if (mComponentLoading != null) {
					DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
					mNewPlaylistActivityRoot.removeView(mComponentLoading);
				}
				
				switch( msg.what ){					
					case MESSAGE_SAVEPLAYLIST_SUCCESS:
						EditPlaylistActivity.this.setResult(RESULT_OK);
						EditPlaylistActivity.this.finish();
						break;
					
					case MESSAGE_SAVEPLAYLIST_FAILED:
						Toast.makeText(mActivity, R.string.str_failed, Toast.LENGTH_SHORT).show();;
						break;
				}
			}
		}
	};
	
	/**
	 * Needs mPlaylistInfo to be non-null. It hides the create-note text and the first settings
	 * block and shows the second, then turns the entry's string fields into widget states.
	 */
	private void initPlaylistSettingUI(){
		mTextViewPlaylistCreateNote = (TextView)findViewById(R.id.textView_CreatePlaylistNote);
		mTextViewExpired 			= (TextView)findViewById(R.id.textView_Expired);
		mTextViewExpired.setVisibility(View.GONE);
		mLinearLayoutPlaylistSetting = (LinearLayout)findViewById(R.id.include_playlist_setting);
		mLinearLayoutPlaylistSetting2= (LinearLayout)findViewById(R.id.include_playlist_setting2);
		mTextViewPlaylistCreateNote.setVisibility(View.GONE);
		mLinearLayoutPlaylistSetting.setVisibility(View.GONE);
		mLinearLayoutPlaylistSetting2.setVisibility(View.VISIBLE);
		
		mCheckBoxShareWithNASUsers = (CheckBox)findViewById(R.id.checkBox_ShareWithNASUsers);
		mCheckBoxShareWithNASUsers.setOnCheckedChangeListener(new CheckBoxShareWithNASUsersOnCheckedChangeListener());
		
		mCheckBoxShareWithThePublic = (CheckBox)findViewById(R.id.checkBox_ShareWithThePublic);
		mCheckBoxShareWithThePublic.setOnCheckedChangeListener(new CheckBoxShareWithThePublicOnCheckedChangeListener());
		
		mLinearLayoutExpirationSetting = (LinearLayout)findViewById(R.id.linearLayout_ExpirationSetting);
		mLinearLayoutExpirationSetting.setVisibility(View.GONE);
		
		mExpireDatePicker = (DatePicker)findViewById(R.id.datePicker_ExpireDate);
		mExpireTimePicker = (TimePicker)findViewById(R.id.timePicker_ExpireTime);
		
		mRadioButtonAlwaysValid = (RadioButton)findViewById(R.id.radioButton_AlwaysValid);
		mRadioButtonAlwaysValid.setOnClickListener(new AlwaysValidOnClickListener());
		mRadioButtonExpireUntil = (RadioButton)findViewById(R.id.radioButton_ValidUntil);
		mRadioButtonExpireUntil.setOnClickListener(new ExpireUntilOnClickListener());
		
		mRadioButtonOnlyCreatorAdmin = (RadioButton)findViewById(R.id.radio_OnlyCreatorAdmin);
		mRadioButtonCanEditByEveryone = (RadioButton)findViewById(R.id.radio_Anyone);
		
		mRadioGroupShareWithNASUsersSetting = (RadioGroup)findViewById(R.id.radioGroup_ShareWithNASUsersSetting);
		// The edit-permission radios start disabled; only the NAS-users checkbox listener enables
		// them.
		for( int i = 0; i < mRadioGroupShareWithNASUsersSetting.getChildCount(); i++ ){
			((RadioButton)mRadioGroupShareWithNASUsersSetting.getChildAt(i)).setEnabled(false);
		}
		
		mPlaylistID = mPlaylistInfo.getLinkID();
		
		String expiration = mPlaylistInfo.getExpiration();
		String isExpired  = mPlaylistInfo.getIsExpired();
		String shared     = mPlaylistInfo.getShared();
		String publicValue= mPlaylistInfo.getPublicValue();
		String editbyo    = mPlaylistInfo.getEditbyo();
		
		// Expiration is taken as seconds since the epoch, and "0" or "" means no expiry; for
		// example "1000" becomes 1,000,000 ms in mCalendar before the pickers are loaded from it.
		if(expiration != null && expiration.equals("0") == false && expiration.equals("") == false){
			mCalendar.setTimeInMillis(Long.parseLong(expiration) * 1000);
			initExpireDateAndTime();
			mRadioButtonAlwaysValid.setChecked(false);
			mRadioButtonExpireUntil.setChecked(true);
		}
			
		// Unless the expiry branch above unchecked it, the always-valid radio keeps its layout
		// state, and the pickers are editable only when it is not checked.
		if(mRadioButtonAlwaysValid != null) {
			if(mRadioButtonAlwaysValid.isChecked()==true){
				mExpireDatePicker.setEnabled(false);
				mExpireTimePicker.setEnabled(false);
			}else{
				mExpireDatePicker.setEnabled(true);
				mExpireTimePicker.setEnabled(true);
			}
		}
		
		// Checking a box here fires its listener, which again shows the expiry section and reloads
		// the pickers from mCalendar; for NAS users it also enables the edit-permission radios.
		if(shared.equals("true") || publicValue.equals("true")) {
			
			mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
			
			if(shared.equals("true") ){
				mCheckBoxShareWithNASUsers.setChecked(true);
			}
			
			if(publicValue.equals("true") ){
				mCheckBoxShareWithThePublic.setChecked(true);
			}
		}
		
		// "0" means anyone may edit, matching the save path, which writes "0" when only-creator is
		// not checked; any other value leaves the layout default.
		if(editbyo.equals("0") == true) {
			mRadioButtonCanEditByEveryone.setChecked(true);
		}
		
		// "1" is the only value that shows the expired label; save writes this flag as "1" or "0".
		if(isExpired.equals("1"))
			mTextViewExpired.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The expiry section stays visible while either share box is checked and is hidden only when
	 * both are clear. Checking reloads the pickers from mCalendar, which picker edits never
	 * update, so any date already picked is replaced. The edit-permission radios are enabled
	 * exactly while this box is checked.
	 */
	class CheckBoxShareWithNASUsersOnCheckedChangeListener implements OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(isChecked==true){
				mCheckBoxShareWithNASUsers.setChecked(true);				
				mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
				
				initExpireDateAndTime();
			}else{
				mCheckBoxShareWithNASUsers.setChecked(false);
				if(mCheckBoxShareWithThePublic!= null){
					if(mCheckBoxShareWithThePublic.isChecked()==false)
						mLinearLayoutExpirationSetting.setVisibility(View.GONE);
				}
			}
			
			for( int i = 0; i < mRadioGroupShareWithNASUsersSetting.getChildCount(); i++ ){
				((RadioButton)mRadioGroupShareWithNASUsersSetting.getChildAt(i)).setEnabled(isChecked);
			}
		}
		
	}

	/**
	 * Same visibility rule as the NAS-users listener, but this box leaves the edit-permission
	 * radios alone.
	 */
	class CheckBoxShareWithThePublicOnCheckedChangeListener implements OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(isChecked==true){
				mCheckBoxShareWithThePublic.setChecked(true);				
				mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
				
				initExpireDateAndTime();
			}else{
				mCheckBoxShareWithThePublic.setChecked(false);
				if(mCheckBoxShareWithNASUsers!=null)
					if(mCheckBoxShareWithNASUsers.isChecked()==false)
						mLinearLayoutExpirationSetting.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Loads both pickers from mCalendar. The date and time listeners only log, so picker edits
	 * never reach mCalendar; save reads the values straight from the pickers.
	 */
	private void initExpireDateAndTime(){
		if(mExpireDatePicker!=null && mExpireTimePicker!=null){
			if(mExpireDatePicker!=null)
				mExpireDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener(){
				
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					DebugLog.log("year: "+year+", month: "+monthOfYear+", day: "+dayOfMonth);
				}
			});
			if(mExpireTimePicker!=null){
				mExpireTimePicker.setIs24HourView(true);
				// HOUR_OF_DAY gives 0–23, which fits the 24-hour view set just above.
				mExpireTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
				mExpireTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
				mExpireTimePicker.setOnTimeChangedListener(new ExpireTimeCheckerOnTimeChangedListener(mExpireDatePicker,mCalendar));
			}
		}
	}
	
	/**
	 * Holds the date picker and calendar it is given, but onTimeChanged only logs the new hour and
	 * minute.
	 */
	class ExpireTimeCheckerOnTimeChangedListener implements TimePicker.OnTimeChangedListener{
		private DatePicker expireDatePicker = null;
		private Calendar calendar = null;
		public ExpireTimeCheckerOnTimeChangedListener(DatePicker datePicker,Calendar calendar){
			expireDatePicker = datePicker;
			this.calendar = calendar;
		}
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			DebugLog.log("hourOfDay: "+hourOfDay + ", minute: "+minute);
		}
	}
	
	/**
	 * The two expiry radios are kept exclusive by hand: each click unchecks the other one and
	 * turns picker editing off here or on in its twin.
	 */
	class AlwaysValidOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			mRadioButtonExpireUntil.setChecked(false);
			mExpireDatePicker.setEnabled(false);
			mExpireTimePicker.setEnabled(false);
		}
	}
	
	class ExpireUntilOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			mRadioButtonAlwaysValid.setChecked(false);
			mExpireDatePicker.setEnabled(true);
			mExpireTimePicker.setEnabled(true);
		}
	}
	
	/**
	 * Main save flow: check the name, read the form into both the request config and the local
	 * entry, then save off the main thread.
	 */
	class ImageBtnSaveOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			QCL_ScreenUtil.hideSoftInput(mActivity, mEditTextInputName.getWindowToken());
			// The overlay is shown before validation, so the empty-name path removes it
			// again before showing its dialog.
			mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
			
			String playlistName = "";
			// Length is checked before trimming, so a name made only of spaces, such as "   ",
			// becomes "" after trim and ends in the empty-name dialog.
			if( mEditTextInputName != null && String.valueOf(mEditTextInputName.getText()).length() > 0 )
				playlistName = String.valueOf(mEditTextInputName.getText()).trim();
			
			if( playlistName.equals("") ){
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				showDialog(DIALOG_PLAYLISTNAME_ISEMPTY);
			}else{			
				// The name is trimmed before the empty check, and only the trimmed form is saved
				// and sent.
				playlistName = playlistName.trim();
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
				
				final PlaylistConfig playlistConfig = new PlaylistConfig();
				playlistConfig.setPlaylistName(playlistName);
				
				String editByo;
				// "1" limits editing to the creator or admin and "0" lets anyone edit; "1" is also
				// the fallback when the radio is absent.
				if( mRadioButtonOnlyCreatorAdmin !=null ){
					if(mRadioButtonOnlyCreatorAdmin.isChecked() == true){
						editByo = "1";
					}
					else{
						editByo = "0";
					}
				}
				else{
					editByo = "1";
				}
				
				// Shares go to the server as "1"/"0" but are kept on the entry as "true"/"false",
				// the form initPlaylistSettingUI compares against.
				String shareWithNASUsers;
				if( mCheckBoxShareWithNASUsers!=null )
					if(mCheckBoxShareWithNASUsers.isChecked()==true)
						shareWithNASUsers = "1";
					else
						shareWithNASUsers = "0";
				else
					shareWithNASUsers = "0";
				
				String shareWithPublic;
				if( mCheckBoxShareWithThePublic!=null )
					if(mCheckBoxShareWithThePublic.isChecked()==true)
						shareWithPublic = "1";
					else
						shareWithPublic = "0";
				else
					shareWithPublic = "0";
				
				playlistConfig.setEditBy(editByo);
				playlistConfig.setShare(shareWithNASUsers);
				playlistConfig.setOpened(shareWithPublic);
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				// This Date constructor counts years from 1900 and months from 0, which matches
				// DatePicker's 0-based month, so picker year Y goes in as Y - 1900; it reads the
				// fields in the default time zone.
				Date setupDate = new Date(mExpireDatePicker.getYear() - 1900, mExpireDatePicker.getMonth(), mExpireDatePicker.getDayOfMonth(), mExpireTimePicker.getCurrentHour(), mExpireTimePicker.getCurrentMinute());
				String strDateFormat = dateFormat.format(setupDate);
				// Appending ":59" sets the expiry at the last second of the chosen minute, for
				// example "…14:30" becomes "…14:30:59".
				strDateFormat = strDateFormat + ":59";
				// The expiry string is sent only when "valid until" is chosen. Otherwise the local
				// copy is stored as never expiring.
				boolean expireUntil = mRadioButtonExpireUntil!=null && mRadioButtonExpireUntil.isChecked()==true;
				if( expireUntil )
					playlistConfig.setExpire(strDateFormat);
				
				mPlaylistInfo.setFileName(playlistName);
				mPlaylistInfo.setTitle(playlistName);
				mPlaylistInfo.setEditbyo(editByo);
				mPlaylistInfo.setShared(shareWithNASUsers.equals("1")?"true":"false");
				mPlaylistInfo.setPublicValue(shareWithPublic.equals("1")?"true":"false");
				// getTime() is in ms, so dividing by 1000 gives seconds, and the + 59 matches the
				// ":59" sent to the server; this is the seconds form that initPlaylistSettingUI
				// parses back.
				long expiration = setupDate.getTime()/1000 + 59;
				mPlaylistInfo.setExpiration(expireUntil ? String.valueOf(expiration) : "0");
				
				// Compared with the start of the chosen minute, so picking the current minute
				// already marks the entry expired locally.
				if(expireUntil && System.currentTimeMillis()>setupDate.getTime())
					mPlaylistInfo.setIsExpired("1");
				else
					mPlaylistInfo.setIsExpired("0");
								
				// The network call runs off the main thread and reports only through
				// mMessageProgress, whose handler does all view work on the main looper.
				Thread playlistSavingThread = new Thread( new Runnable(){
					@Override
					public void run() {
						// The API is fetched again here in case it was still null when onCreate
						// ran.
						if(mMusicStationAPI==null)
							mMusicStationAPI = CommonResource.getMusicStationAPI();
						
						if( mMusicStationAPI != null ){
							// A return value of 0 is the only one treated as success; any other
							// value, and a missing API object, both lead to the failure toast.
							int result = mMusicStationAPI.savePlaylist(10, mPlaylistID, playlistConfig);
							if( result == 0 ){
								mMessageProgress.sendEmptyMessage( MESSAGE_SAVEPLAYLIST_SUCCESS );
							}else{
								mMessageProgress.sendEmptyMessage( MESSAGE_SAVEPLAYLIST_FAILED );
							}
						}else{
							mMessageProgress.sendEmptyMessage( MESSAGE_SAVEPLAYLIST_FAILED );
						}
					}
					
				});
				playlistSavingThread.start();				
			}
		}
	}
	
	/**
	 * Leaves without saving: sets RESULT_CANCELED, then finishes, leaving the shared entry
	 * unchanged.
	 */
	class TitlebarLeftBtnOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			EditPlaylistActivity.this.setResult(RESULT_CANCELED);
			EditPlaylistActivity.this.finish();
		}
	}
}
