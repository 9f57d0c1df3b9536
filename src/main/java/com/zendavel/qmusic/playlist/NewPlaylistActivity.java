/*
 * Collects a name and sharing options for a new playlist and asks the music station API to create
 * it with the songs handed in beforehand through setInfo. A server capability check in onCreate
 * picks one of two modes. The mode decides the name length limit, which settings panel is shown,
 * the playlist type number, and whether a PlaylistConfig is filled with edit, share, public and
 * expiry values. When no existing playlists were supplied, a background thread loads them so the
 * save handler can reject duplicate names in the older mode, and the save handler waits for that
 * thread by re-posting itself. Creation runs on a worker thread and reports back through
 * mMessageProgress, which closes the activity with RESULT_OK on success or shows a toast.
 */
package com.zendavel.qmusic.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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

import com.zendavel.qdk.qtshttpapi.musicstation.PlaylistConfig;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.base.ui.widget.dialog.QBU_DialogManager;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NewPlaylistActivity extends BaseActionBarActivity{
	
    
    /**
     * These lists are static so setInfo can fill them before the activity exists. They outlive
     * each instance, and onCreate, getPlayList and the save handler all read them.
     */
    private static ArrayList<String> mLinkIdList 		= null;
    private static ArrayList<QCL_AudioEntry> mPlaylist 		= null;
    private static ArrayList<QCL_AudioEntry> mArrayFileData = null;
    
    private CheckBox mCheckBoxPersonal						= null;
    private CheckBox mCheckBoxShared						= null;
    private CheckBox mCheckBoxShareWithNASUsers 			= null;//New Playlist
    private CheckBox mCheckBoxShareWithThePublic 			= null;//New Playlist
    
    private RadioButton mRadioButtonAlwaysValid				= null;//New Playlist
    private RadioButton mRadioButtonExpireUntil				= null;//New Playlist
    private RadioButton mRadioButtonOnlyCreatorAdmin		= null;//New Playlist
    
    private RelativeLayout  mComponentLoading				= null;
    private RelativeLayout  mNewPlaylistActivityRoot		= null;
    
    private LinearLayout mLinearLayoutPlaylistSetting		= null;
    private LinearLayout mLinearLayoutPlaylistSetting2		= null;
    private LinearLayout mLinearLayoutExpirationSetting 	= null;
    
    private EditText mEditTextInputName						= null;
    private TextView mTextViewPlaylistCreateNote			= null;//New Playlist
    private ImageButton mImageBtnSave						= null;
    
    private Activity mActivity								= this;
    private MusicStationAPI mMusicStationAPI				= null;
    
    /**
     * Fills mPlaylist off the UI thread. The save listener polls isAlive on it and waits until it
     * ends before checking names.
     */
    private Thread mGetPlaylistThread						= null;
    private DatePicker mExpireDatePicker					= null;//New Playlist
    private TimePicker mExpireTimePicker					= null;//New Playlist
    private RadioGroup mRadioGroupShareWithNASUsersSetting 	= null;//New Playlist
    
    /**
     * Created once with the activity, so the expiry pickers start at the moment the screen opened,
     * not the moment a share box is ticked.
     */
    private Calendar mCalendar 								= new GregorianCalendar();
    
    private AudioPlayerManager mPlayerManager				= null;
    
    private Handler mLoadingHandler 						= null;

    private QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
	private QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
	
	/**
	 * Set once in onCreate before initPlaylistSettingUI runs. Nearly every later branch, from
	 * layout and name length to type numbers and validation, reads it.
	 */
	private boolean mUsingNewVersionPlaylist 				= false;//New Playlist
    
    /**
     * Values the save worker thread posts to mMessageProgress. 0 means the API returned 0, 1 means
     * any other result, and 2 means the song count limit of the older mode was exceeded.
     */
    private static final int MESSAGE_NEWPLAYLIST_SUCCESS 						= 0;
    private static final int MESSAGE_NEWPLAYLIST_FAILED 						= 1;
    private static final int MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER 	= 2;
    
    /**
     * Ids passed to showDialog and turned into alerts by onCreateDialog.
     */
    private static final int DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE 				= 1;
    private static final int DIALOG_PLAYLISTNAME_ISEMPTY 							= 2;
    private static final int DIALOG_PLAYLISTNAME_SAME_AS_OTHER 						= 3;
    private static final int DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER			= 4;
    
	/**
	 * Call before starting the activity. A non-null playlist skips the background fetch, and the
	 * list objects are kept by reference. A null song list becomes an empty list, so the save
	 * thread can always call size() on it.
	 */
	public static void setInfo(ArrayList<String> songIDList, ArrayList<QCL_AudioEntry> playlist, ArrayList<QCL_AudioEntry> addToPlaylistfileItems){
		
		mPlaylist = playlist;
		mLinkIdList = songIDList;
		if(addToPlaylistfileItems != null){
			mArrayFileData = addToPlaylistfileItems;
		}else{
			mArrayFileData = new ArrayList<QCL_AudioEntry>();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_playlist);
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mSelServer);
        String loadingMsg = getResources().getString(R.string.loading);
        // Messages sent to this handler drive the waiting dialog: 1 shows it and 2 dismisses it,
        // as the comments at each send say.
        mLoadingHandler = QBU_DialogManager.getWaitingDialogHandler(mActivity, loadingMsg, false ,new LoadingHandlerKeyBackListener());
        mNewPlaylistActivityRoot = (RelativeLayout)findViewById(R.id.relativeLayout_AddNewPlaylist); 
        
        //New Playlist
         if( 1 == CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) ){
        	 mUsingNewVersionPlaylist = true;
         }
        initPlaylistSettingUI();
        
        mEditTextInputName = (EditText)findViewById(R.id.editText_InputName); 
        mEditTextInputName.setImeOptions(EditorInfo.IME_ACTION_DONE);//set "Done" key on IME
        if(mUsingNewVersionPlaylist){
        	 // LengthFilter cuts typed or pasted text beyond the limit, so names are at most 255
        	 // characters in the newer mode and 24 in the older one.
        	 final int PLAYLIST_NAME_MAX_LENGTH = 255;
             mEditTextInputName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(PLAYLIST_NAME_MAX_LENGTH)});
        }else{
        	final int PLAYLIST_NAME_MAX_LENGTH = 24;
            mEditTextInputName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(PLAYLIST_NAME_MAX_LENGTH)});
        }
        mImageBtnSave = (ImageButton)findViewById(R.id.imageButton_Save); 
        mImageBtnSave.setOnClickListener(new ImageBtnSaveOnClickListener());
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if(mActionBar!= null) {
        	mActionBar.setTitle(R.string.str_new_playlist);
        }
        // The background fetch runs only when no list is present. Because the field is static, a
        // list left by an earlier setInfo call also counts as present.
        if (mPlaylist == null) {
			mGetPlaylistThread = new Thread(new Runnable() {
				public void run() {
					
					getPlayList();
				}
			});
			mGetPlaylistThread.start();
		}
        
    }
    
    
    
	@Override
	protected void onPause() {
		
		super.onPause();
	}



	@Override
	protected void onDestroy() {

		// Asks a still running fetch to stop once the activity goes away.
		if(mGetPlaylistThread!= null && mGetPlaylistThread.isAlive() == true){
			mGetPlaylistThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Save shows the waiting dialog before validating, so it is dismissed here before any
    	// alert appears.
    	mLoadingHandler.sendEmptyMessage(2);// <= for ProgressDialog dismiss.
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		// Each case builds a non-cancelable alert whose only button just closes it. Any other id
		// falls through and returns null.
		switch(id) {
	    	case DIALOG_PLAYLISTNAME_INCLUDE_WHITESPACE:
	    		builder = new AlertDialog.Builder(this);
	    		builder.setMessage(R.string.str_playlist_include_whitespace)
	    		       .setCancelable(false)
	    		       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {//Ok
	    		           public void onClick(DialogInterface dialog, int id) {
	    		           }
	    		       });
				  dialog = builder.create();
	    		break;
	    	case DIALOG_PLAYLISTNAME_ISEMPTY:
	    		builder = new AlertDialog.Builder(this);
	    		builder.setMessage(R.string.str_playlist_is_empty)
	    		       .setCancelable(false)
	    		       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {//Ok
	    		           public void onClick(DialogInterface dialog, int id) {
	    		           }
	    		       });
				  dialog = builder.create();
	    		break;
	    	case DIALOG_PLAYLISTNAME_SAME_AS_OTHER:
	    		builder = new AlertDialog.Builder(this);
	    		builder.setMessage(R.string.str_playlist_name_has_existed)
	    		       .setCancelable(false)
	    		       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {//Ok
	    		           public void onClick(DialogInterface dialog, int id) {
	    		           }
	    		       });
				  dialog = builder.create();
	    		break;
	    	case DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER:
	    		builder = new AlertDialog.Builder(this);
	    		builder.setMessage(R.string.str_invalid_name)
	    		       .setCancelable(false)
	    		       .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int id) {
	    		           }
	    		       });
				  dialog = builder.create();
	    		break;
		}
		return dialog;
    }
  
    /**
     * Runs on mGetPlaylistThread. It reuses or creates mPlaylist and empties it first, so repeated
     * runs don't pile up entries.
     */
    private void getPlayList(){
		QCL_AudioListInfo 	audioDataParser= new QCL_AudioListInfo();//Array Playlist
		ArrayList<QCL_AudioEntry> playlist;
		
		if (mPlaylist != null) {
			mPlaylist.clear();
		} else {
			mPlaylist = new ArrayList<QCL_AudioEntry>();
		}
		
		if (mMusicStationAPI != null) {
			//New Playlist
			  //[New version]
			  if(mUsingNewVersionPlaylist){
				  	// Type 10 fetches the single list used in the newer mode. The older mode below
				  	// fetches type 8 (private) and then type 9 (public) and appends both.
				  	mMusicStationAPI.getPlaylist(audioDataParser, 10, 
							0, 0, mSortType, mSortDirection);
					playlist = audioDataParser.getAudioEntryList();
					// A null or empty result leaves mPlaylist empty. The duplicate-name check on
					// save then finds nothing to match.
					if ((playlist != null) && (playlist.size() > 0)) {
						mPlaylist.addAll(mPlaylist.size(), playlist);
					}
			  }else{
				  	//[Old version] private playlist
					mMusicStationAPI.getPlaylist(audioDataParser,
							8,
							0, 0, mSortType,
							mSortDirection);
					playlist = audioDataParser.getAudioEntryList();
					if ((playlist != null) && (playlist.size() > 0)) {
						mPlaylist.addAll(mPlaylist.size(), playlist);
					}
					// The same parser object is reused for the public request, after clear() runs
					// on it.
					audioDataParser.clear();
					//[Old version] public playlist
					mMusicStationAPI.getPlaylist(audioDataParser,
							9,
							0, 0, mSortType,
							mSortDirection);
					playlist = audioDataParser.getAudioEntryList();
					if ((playlist != null) && (playlist.size() > 0)) {
						mPlaylist.addAll(mPlaylist.size(), playlist);
					}
			  }//end of old version
		}
	}
	
	/**
	 * Shows the settings panel for the active mode, hides the other one, and wires the listeners
	 * for the controls of that mode only. The controls of the other mode stay null.
	 */
	private void initPlaylistSettingUI(){
		  mTextViewPlaylistCreateNote = (TextView)findViewById(R.id.textView_CreatePlaylistNote); 
		  mLinearLayoutPlaylistSetting =  (LinearLayout)findViewById(R.id.include_playlist_setting);
		  mLinearLayoutPlaylistSetting2 = (LinearLayout)findViewById(R.id.include_playlist_setting2);
		  
		  if(mUsingNewVersionPlaylist){
			  	mTextViewPlaylistCreateNote.setVisibility(View.VISIBLE);
			  	mLinearLayoutPlaylistSetting.setVisibility(View.GONE);
			  	mLinearLayoutPlaylistSetting2.setVisibility(View.VISIBLE);
			  	//Share with NAS users
			  	mCheckBoxShareWithNASUsers = (CheckBox)findViewById(R.id.checkBox_ShareWithNASUsers); 
			  	mCheckBoxShareWithNASUsers.setOnCheckedChangeListener(new CheckBoxShareWithNASUsersOnCheckedChangeListener());
			  	//Share with the public
			  	mCheckBoxShareWithThePublic = (CheckBox)findViewById(R.id.checkBox_ShareWithThePublic); 
			  	mCheckBoxShareWithThePublic.setOnCheckedChangeListener(new CheckBoxShareWithThePublicOnCheckedChangeListener());
			  	
			  	// The expiry panel starts hidden. The two share checkbox listeners show it when
			  	// either box is ticked.
			  	mLinearLayoutExpirationSetting = (LinearLayout)findViewById(R.id.linearLayout_ExpirationSetting);
			  	mLinearLayoutExpirationSetting.setVisibility(View.GONE);
			  	
			  	//Expiration Setting
			  	mExpireDatePicker = (DatePicker)findViewById(R.id.datePicker_ExpireDate); 
			  	mExpireTimePicker = (TimePicker)findViewById(R.id.timePicker_ExpireTime); 
				
			  	//Always Valid
			    mRadioButtonAlwaysValid = (RadioButton)findViewById(R.id.radioButton_AlwaysValid); 
			    mRadioButtonAlwaysValid.setOnClickListener(new AlwaysValidOnClickListener());
			    // Matches the picker state to the radio button's state in the layout, so the
			    // pickers can be edited only while AlwaysValid is unchecked.
			    if(mRadioButtonAlwaysValid != null ){
			    	 if(mRadioButtonAlwaysValid.isChecked()){
			    		 mExpireDatePicker.setEnabled(false);
			    		 mExpireTimePicker.setEnabled(false);
			    	 }else{
			    		 mExpireDatePicker.setEnabled(true);
			    		 mExpireTimePicker.setEnabled(true);
			    	 }
			    }
			    //Expire until
			    mRadioButtonExpireUntil = (RadioButton)findViewById(R.id.radioButton_ValidUntil); 
			    mRadioButtonExpireUntil.setOnClickListener(new ExpireUntilOnClickListener());
			    //OnlyCreatorAdmin
			    mRadioButtonOnlyCreatorAdmin = (RadioButton)findViewById(R.id.radio_OnlyCreatorAdmin);
			  
			    //Disable shareWithNASUsers setting default
			    mRadioGroupShareWithNASUsersSetting = (RadioGroup)findViewById(R.id.radioGroup_ShareWithNASUsersSetting);
			    // The cast assumes every child of this group is a RadioButton. The group stays
			    // disabled until the NAS-users checkbox listener enables it.
			    for(int i=0;i<mRadioGroupShareWithNASUsersSetting.getChildCount();i++){
			    	((RadioButton) mRadioGroupShareWithNASUsersSetting.getChildAt(i)).setEnabled(false);
			    }

		  }else{
			  	
			  	mTextViewPlaylistCreateNote.setVisibility(View.GONE);
			  	mLinearLayoutPlaylistSetting.setVisibility(View.VISIBLE);
			  	mLinearLayoutPlaylistSetting2.setVisibility(View.GONE);
			  	
				  //[Old version] Personal
				  mCheckBoxPersonal = (CheckBox)findViewById(R.id.checkBox_Personal); 
				  mCheckBoxPersonal.setOnCheckedChangeListener(new CheckBoxPersonalOnCheckedChangeListener());
				  //[Old version] Shared
				  mCheckBoxShared = (CheckBox)findViewById(R.id.checkBox_Shared); 
				  mCheckBoxShared.setOnCheckedChangeListener(new CheckBoxSharedOnCheckedChangeListener());
				  
				  // When public playlists are not allowed, Shared is hidden and made unclickable.
				  // The Personal listener reads isClickable to tell that case apart.
				  if(!mMusicStationAPI.canPublicPlaylistManager()){
					  mCheckBoxShared.setClickable(false);
					  mCheckBoxShared.setVisibility(View.GONE);
				  }else{
					  mCheckBoxShared.setClickable(true);
					  mCheckBoxShared.setVisibility(View.VISIBLE);
				  }
				  // Checking Personal fires its listener, which unchecks Shared, so the screen
				  // starts in private mode.
				  mCheckBoxPersonal.setChecked(true); 
		  }
	}
	/**
	 * Resets both pickers to mCalendar each time a share box is ticked. Values picked earlier are
	 * lost if the boxes are toggled. DatePicker takes the zero-based month that Calendar.MONTH
	 * returns.
	 */
	private void initExpireDateAndTime(){
		
		if(mExpireDatePicker != null && mExpireTimePicker != null){

			  if(mExpireDatePicker != null){
				  
				  mExpireDatePicker.init(mCalendar.get(Calendar.YEAR), 
						  	 mCalendar.get(Calendar.MONTH), 
						  	 mCalendar.get(Calendar.DAY_OF_MONTH), 
						  	 new DatePicker.OnDateChangedListener() {
						  		@Override
						  		public void onDateChanged(DatePicker view, int year, int month, int day) {
								DebugLog.log("year: "+year+", month: "+month+", day: "+day);
								
							}
				  		});
			  }
			  
			  if(mExpireTimePicker != null){
				  // A 24-hour picker matches the HH pattern used when the expiry string is built
				  // on save.
				  mExpireTimePicker.setIs24HourView(true);
				  mExpireTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
				  mExpireTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
				  mExpireTimePicker.setOnTimeChangedListener(new ExpireTimeCheckerOnTimeChangedListener(mExpireDatePicker,mCalendar));
			  }
		}
			  
	}
	
	//SetOnCheckedChangeListener start
	class CheckBoxPersonalOnCheckedChangeListener implements CheckBox.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Personal and Shared act as an exclusive pair. Unchecking one checks the other, so
			// exactly one stays checked. setChecked does not fire again when the state is
			// unchanged, so the two listeners stop after one round trip. While Shared is hidden
			// (the server allows no public playlists), Personal stays checked.
			if(isChecked==true) {
				mCheckBoxShared.setChecked(false);
			}
			else if(mCheckBoxShared.isClickable()) {
				mCheckBoxShared.setChecked(true);
			}
			else {
				mCheckBoxPersonal.setChecked(true);
			}
		}	
		
	}
	
	/**
	 * Mirror of the Personal listener. Unchecking Shared re-checks Personal, so exactly one of the
	 * two stays checked.
	 */
	class CheckBoxSharedOnCheckedChangeListener implements CheckBox.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if(isChecked==true) {
				mCheckBoxPersonal.setChecked(false);
			}
			else {
				mCheckBoxPersonal.setChecked(true);
			}
		}	
		
	}
	/**
	 * Ticking shows the expiry panel and reloads the pickers. Unticking hides the panel only when
	 * the public box is also unticked, because either box alone keeps it visible. setChecked with
	 * an unchanged state does not fire this listener again.
	 */
	class CheckBoxShareWithNASUsersOnCheckedChangeListener implements CheckBox.OnCheckedChangeListener{
	  
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			//New Playlist
			if(isChecked)
				{
				mCheckBoxShareWithNASUsers.setChecked(true);
				mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
				initExpireDateAndTime();
				}
			else {
				mCheckBoxShareWithNASUsers.setChecked(false);
				//Hide the expiration setting unless "Shared with the public" is still checked
				if(mCheckBoxShareWithThePublic != null 
						&& 
						!mCheckBoxShareWithThePublic.isChecked())
					{
					mLinearLayoutExpirationSetting.setVisibility(View.GONE);
					}
				}
			// The edit-permission radio buttons can be used only while sharing with NAS users is
			// ticked.
			for(int i=0;i<mRadioGroupShareWithNASUsersSetting.getChildCount();i++){
		    	((RadioButton) mRadioGroupShareWithNASUsersSetting.getChildAt(i)).setEnabled(isChecked);
		    }
		}
	}
	
	/**
	 * Same panel rule as the NAS-users listener, but without the radio group, which belongs only
	 * to NAS sharing.
	 */
	class CheckBoxShareWithThePublicOnCheckedChangeListener implements CheckBox.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			//New Playlist
			if(isChecked)
			{
			mCheckBoxShareWithThePublic.setChecked(true);
			//Show the expiration setting when check "Shared with the public" option
			mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
			initExpireDateAndTime();
			}
			else {
				//Hide the expiration setting unless "Share with NAS users" is still checked
				mCheckBoxShareWithThePublic.setChecked(false);
				if(mCheckBoxShareWithNASUsers != null && 
				   !mCheckBoxShareWithNASUsers.isChecked())
				{
				mLinearLayoutExpirationSetting.setVisibility(View.GONE);
				}
			}
			
		}
	}
// SetOnCheckedChangeListener end
	
//OnClickListener start	
	class AlwaysValidOnClickListener implements android.view.View.OnClickListener{
		/**
		 * Keeps AlwaysValid and ExpireUntil exclusive by unchecking the other one by hand, and
		 * locks the pickers since no expiry will be sent.
		 */
		@Override
		public void onClick(View v) {
			//New Playlist
			mRadioButtonExpireUntil.setChecked(false);
			mExpireDatePicker.setEnabled(false);
			mExpireTimePicker.setEnabled(false);
		}
		
	}
	
	/**
	 * The opposite of AlwaysValid: it unlocks the pickers so the expiry time they show is used on
	 * save.
	 */
	class ExpireUntilOnClickListener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			//New Playlist
			mRadioButtonAlwaysValid.setChecked(false);
			mExpireDatePicker.setEnabled(true);
			mExpireTimePicker.setEnabled(true);
		}
	}
	
	/**
	 * Leaves without creating anything, returning RESULT_CANCELED to the caller.
	 */
	class TitlebarLeftBtnOnClickListener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			
            setResult(RESULT_CANCELED);
            finish();			
		}
		
	}
	// OnClickListener end	
	
	// OnTimeChangedListener start
	class ExpireTimeCheckerOnTimeChangedListener implements TimePicker.OnTimeChangedListener{
		 private Calendar 		calendar 	 = null;
		 private DatePicker 	expireDatePicker = null;
		
		/**
		 * Keeps the picker and calendar it is given. onTimeChanged only logs the new time, and the
		 * expiry is read from the pickers at save time.
		 */
		public ExpireTimeCheckerOnTimeChangedListener(DatePicker datePicker, Calendar calendar){
			expireDatePicker = datePicker;
			this.calendar = calendar;
		}
		@Override
	    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	        
			DebugLog.log("hourOfDay: "+hourOfDay+", minute: "+minute);
		}
	};
// OnTimeChangedListener end
	
	class ImageBtnSaveOnClickListener implements android.view.View.OnClickListener{
		@Override
	    public void onClick(final View v) {
			
			QCL_ScreenUtil.hideSoftInput(mActivity,mEditTextInputName.getWindowToken());
			// The waiting dialog goes up before validation. Every path either dismisses it or
			// keeps it up for a retry or the network call.
			mLoadingHandler.sendEmptyMessage(1);//show progress dialog
			
			String text = "";//New playlist name
			// Text holding only spaces trims to "", so a name like "   " ends up in the empty-name
			// alert.
			if(mEditTextInputName != null && String.valueOf(mEditTextInputName.getText()).length() > 0){
				text = String.valueOf(mEditTextInputName.getText()).trim();
			}
			// text is still "" here when the field is missing, empty or only spaces.
			if(text.equals("")) {
				/*Empty*/
				showDialog(DIALOG_PLAYLISTNAME_ISEMPTY);
				mLoadingHandler.sendEmptyMessage(2);//dismiss progress dialog
			}else{
					text = text.trim();//remove white space before and after
					boolean isSamePlaylistName = false;
					// Type number sent to the API: 10 in the newer mode, and in the older mode 8
					// or 9 depending on whether Personal is checked.
					int playlistType = 0;
					if(mUsingNewVersionPlaylist){
						playlistType = 10;
					}else{
						if(mCheckBoxPersonal.isChecked() == true){
							playlistType = 8;//private playlist
						}else{
							playlistType = 9;//public playlist
						}
				    }
					//Check Thread getPlaylist() is finished or not: while it runs, the tap is taken
					//again a second later, the UI thread free
					if(mGetPlaylistThread != null && mGetPlaylistThread.isAlive()){
						// Reruns this same onClick on the same view after 1000 ms, again and again
						// until the fetch ends or the activity is finishing. The waiting dialog
						// stays up meanwhile.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(!isFinishing())
									onClick(v);
							}
						}, 1000);
						return;
					}
					// Duplicate names count only in the older mode, ignore case, and only against
					// playlists of the same visibility. For example, with a private "Rock"
					// present, a new private "rock" is rejected but a public "rock" is accepted.
					if(mPlaylist != null && mUsingNewVersionPlaylist == false){//Old version use
						for ( int i = 0; i < mPlaylist.size(); i++) {
							String existPlaylistName = mPlaylist.get(i).getFileName();
							String isPublic = mPlaylist.get(i).getPublicValue();
							if (existPlaylistName.equalsIgnoreCase(text) &&
									/*Check PublicValue same with PublicType or not*/ 
									( (playlistType == 9 && isPublic.equals("1"))//public type
										|| (playlistType == 8 && isPublic.equals("0")) ) //private type
							  ) {
								isSamePlaylistName = true;
								break;
							}
						}
					}
					// Dismissed before any alert below. The create branch shows the dialog again
					// for the network call.
					mLoadingHandler.sendEmptyMessage(2);//dismiss progress dialog
					if(isSamePlaylistName == true){
						/*Same with other playlist*/
						showDialog(DIALOG_PLAYLISTNAME_SAME_AS_OTHER);
					}else if(mUsingNewVersionPlaylist == false && !CommonResource.validateFileName(text)){
						showDialog(DIALOG_PLAYLISTNAME_CONTAIN_INVALID_CHARACTER);
					}else{
						
						mLoadingHandler.sendEmptyMessage(1);//show progress dialog
						//NewPlaylist
						final int playlistTypeTmp = playlistType;
						final PlaylistConfig playlistConfig = new PlaylistConfig();//[New version]
						playlistConfig.setPlaylistName(text);
						//OnlyCreatorAdmin
						if(mUsingNewVersionPlaylist){
							// Without the radio button, editing defaults to "1", the creator-only
							// setting.
							String editBy = "";
							if(mRadioButtonOnlyCreatorAdmin != null){
								if(mRadioButtonOnlyCreatorAdmin.isChecked()){
									editBy = "1";//1 means only creator admin can edit and share this playlist
								}else{
									editBy = "0";//0 lets other members modify and share this playlist
								}
							}else{
								editBy = "1";
							}
							//Share with NAS user
							String shareWithNASUsers = "";
							if(mCheckBoxShareWithNASUsers != null){
								if(mCheckBoxShareWithNASUsers.isChecked()){
									shareWithNASUsers = "1";//1 means share this playlist with the selected users.
								}else{
									shareWithNASUsers = "0";//Don't share this playlist
								}
							}else{
									shareWithNASUsers = "0";
							}
							//Shared with the public
							String sharedWithThePublic = "";
							if(mCheckBoxShareWithThePublic != null){
								if(mCheckBoxShareWithThePublic.isChecked()){
									sharedWithThePublic = "1";//1 means open this playlist to the public.
								}else{
									sharedWithThePublic = "0";//0 means keep this playlist private.
								}
							}else{
								sharedWithThePublic = "0";
							}
							playlistConfig.setEditBy(editBy);
							playlistConfig.setShare(shareWithNASUsers);
							playlistConfig.setOpened(sharedWithThePublic);
							//Expiration setting
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
							// java.util.Date counts years from 1900, hence the subtraction, and
							// the value is read in local time. For example, hour 9 and minute 5
							// format as "09:05", and the ":59" added below puts the expiry at the
							// end of that minute.
							Date setupDate = new Date(mExpireDatePicker.getYear()-1900,
												  mExpireDatePicker.getMonth(), 
											      mExpireDatePicker.getDayOfMonth(), 
												  mExpireTimePicker.getCurrentHour(), 
												  mExpireTimePicker.getCurrentMinute());
							String strDateFormat = sdf.format(setupDate);
							strDateFormat += ":59";//59secs
							// The expiry is set only when ExpireUntil is checked. The formatted
							// string is built even when it goes unused.
							if(mRadioButtonExpireUntil != null){
								if(mRadioButtonExpireUntil.isChecked()){
									playlistConfig.setExpire(strDateFormat);
								}
							}
						}
					
					
						(new Thread(new Runnable() {
							// Runs off the UI thread, so results reach the UI only through
							// mMessageProgress.
							public void run() {
							 	if (mMusicStationAPI != null) {
							 		//Old version playlists hold at most 600 songs
							 		if(mUsingNewVersionPlaylist == false && mArrayFileData.size() > 600){
							 			mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER);
							 		}else{
							 			final int result = mMusicStationAPI.addNewPlaylist(playlistTypeTmp,mArrayFileData,playlistConfig);
								 		// A return value of 0 means success, and any other value
								 		// is reported as a plain failure.
								 		if(result == 0){
											mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_SUCCESS); 
										}else{
											mMessageProgress.sendEmptyMessage(MESSAGE_NEWPLAYLIST_FAILED);
										}
									}	
								}
							}
						})).start();
						
					}
			}
		}
	}
	
	//Handler for receiving message and threads
    private Handler mMessageProgress = new Handler() {
		// Only messages handled on the main looper are processed. The waiting dialog is dismissed
		// for every outcome. Success finishes with RESULT_OK, and both failures leave the user on
		// the screen to try again.
		public void handleMessage(Message paramMessage) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				mLoadingHandler.sendEmptyMessage(2);//dismiss progress dialog
				if( mComponentLoading != null){
					DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
	    			mNewPlaylistActivityRoot.removeView(mComponentLoading);
	    		}
				switch (paramMessage.what) {
				
				case MESSAGE_NEWPLAYLIST_SUCCESS: {
					setResult(RESULT_OK);
	                finish();
					break;
				}
				case MESSAGE_NEWPLAYLIST_FAILED: {
	                
					Toast.makeText(mActivity, R.string.str_failed, Toast.LENGTH_SHORT).show();
	                
					break;
				}	
				case MESSAGE_NEWPLAYLIST_FAILED_FILE_OUTOF_MAX_NUMBER: {
	                
					Toast.makeText(mActivity, R.string.the_maximum_number_of_songs_in_a_playlist, Toast.LENGTH_SHORT).show();
	                
					break;
				}	
				}
			}
		}
    };//end of Handler mMessageProgress
    
    
    /**
     * Returning false leaves every key, back included, to the dialog's own handling.
     */
    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {
    	@Override
    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			 return false;
    	}
    }
}
