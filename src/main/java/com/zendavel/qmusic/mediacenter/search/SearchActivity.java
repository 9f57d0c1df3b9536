/*
 * Lets the user type a keyword, pick a filter mode (all, album, artist or name) and list the
 * matching songs from MusicStationAPI, then play them or act on them. doSearch starts a worker
 * thread, and the worker posts its results back to the main thread. There they are copied into
 * mSearchList and shown through messages to mUIInfoUpdataHandler, which redraws the list or the
 * count and then always asks mProgressDialog to close. mProgressDialog shows or closes one reused
 * progress dialog and unlocks the keyword field when it closes. Tapping a result plays it and
 * queues the songs around it for now playing, while the item menu routes actions to
 * CommonResource, whose outcome codes come back to resultHandler.
 */
package com.zendavel.qmusic.mediacenter.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.mediacenter.ContentListOnClickListener;
import com.zendavel.qmusic.mediacenter.ItemSlaveMenuBtnActionNotifyListener;
import com.zendavel.qmusic.mediacenter.MainMenuContentInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends Activity{
	/**
	 * Message codes for mProgressDialog; they share values with the UIUPDATE_ codes but go to a
	 * different handler, so they never mix.
	 */
	private static final int PROGRESS_DIALOG_SHOW			= 1;
	private static final int PROGRESS_DIALOG_DISMISS		= 2;
	
	/**
	 * Message codes for mUIInfoUpdataHandler.
	 */
	private static final int UIUPDATE_SEARCHLIST			= 1;
	private static final int UIUPDATE_COUNTINFO				= 2;
	private static final int UIUPDATE_DATACHANGE			= 3;
	
	/**
	 * Latest worker started by doSearch; a finished worker applies its results only if it is still
	 * this thread, so a newer search replaces an older one.
	 */
	private Thread mGetSearchListThread=null; 
	/**
	 * Set to the result count each time a search is applied, and used by actionPlaybackAudio to
	 * choose which rows to queue after a tapped one.
	 */
	private int	mTotalConuts = 0;
	private MusicStationAPI mMusicStationAPI = null;
	private MainMenuContentInterface mCurrentViewContentInterface;
	
	/**
	 * Current search results, changed only on the main thread and passed to the list view on each
	 * UIUPDATE_SEARCHLIST.
	 */
	private ArrayList<HashMap<String, Object>>mSearchList = new ArrayList<HashMap<String, Object>>();
	
	private ClickHandler mClickListener = null;
	private TitleBar mTitlebar;
	private LinearLayout mSearchbar = null;
	private LinearLayout mSearchFilter = null;
	private Button mBtnClear = null;

	
	private Button mBtnFileterAll = null;
	private Button mBtnFileterAlbum = null;
	private Button mBtnFileterArtist = null;
	private Button mBtnFileterName = null;
	private EditText mEditKeyword = null;
	
	/**
	 * Filter sent with each query; the shown code only ever sets it to the four literals used in
	 * ClickHandler.
	 */
	private String mSearchMode = "all";
	private ImageView mImageMark = null;
	
	private ProgressDialog mProg = null;
	
	/**
	 * Filled by actionPlaybackAudio and read later, when addToNowPlayingRunnable runs.
	 */
	private ArrayList<HashMap<String, Object>> mAddToNowPlayingList = new ArrayList<HashMap<String, Object>>();
	

	private TextView mNumberOfFiles = null;
	/**
	 * Created on the main thread along with the activity, so runnables posted here touch the
	 * filter buttons on the UI thread.
	 */
	private Handler mHandler = new Handler();
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search);
        
        initTitleBar();
        
		mClickListener = new ClickHandler();
        initUI();  
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret=true;
		// Back works in layers: a showing progress dialog first stops the search, then an open
		// filter panel is hidden, and only after that is the list view released and the activity
		// closed as cancelled.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if(mProg!=null && mProg.isShowing()){
				stopSearch();
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			}else{
				if(mSearchFilter.isShown()){
					mSearchFilter.setVisibility(View.INVISIBLE);
					mImageMark.setVisibility(View.INVISIBLE);	
				}else{
					if(mCurrentViewContentInterface != null){
						// Lets the current list view release what it holds before the activity
						// ends; UIUPDATE_SEARCHLIST does the same before it swaps views.
						mCurrentViewContentInterface.contentInterfaceFinalize();
					}
					setResult(RESULT_CANCELED);
					finish();
				}					
			}
			break;
		default:
			ret = super.onKeyUp(keyCode, event);
			break;			
		}
		return ret;
	}
	
	private void initTitleBar() {
		mTitlebar = (TitleBar)findViewById(R.id.include_title_bar);
		mTitlebar.setTitleIMG(R.drawable.navi_logo);
		mTitlebar.setLeftBtnVisibility(View.VISIBLE);
		mTitlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
		mTitlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
	}
	
	class TitlebarLeftBtnOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Closes at once as cancelled, whatever dialog or panel is showing.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private void initUI(){
		mSearchbar = (LinearLayout) findViewById(R.id.linearLayout_SearchBar);
		mSearchFilter = (LinearLayout) findViewById(R.id.linearLayout_SearchFilter);
		mBtnClear = (Button) findViewById(R.id.btn_SearchTextClear);
		mBtnClear.setOnClickListener(mClickListener);
		mBtnClear.bringToFront();
		// The clear button starts detached from the search bar; the text watcher below adds it
		// back only while the field holds text.
		mSearchbar.removeView(mBtnClear);
		
		mImageMark = (ImageView) findViewById(R.id.imageView_ImgMask);
		mImageMark.setOnClickListener(mClickListener);
		mBtnFileterAll	= (Button) findViewById(R.id.btn_SearchAll);
		mBtnFileterAlbum = (Button) findViewById(R.id.btn_SearchAlbum);
		mBtnFileterArtist = (Button) findViewById(R.id.btn_SearchArtist);
		mBtnFileterName = (Button) findViewById(R.id.btn_SearchName);
		mBtnFileterAll.setOnClickListener(mClickListener);
		mBtnFileterAlbum.setOnClickListener(mClickListener);
		mBtnFileterArtist.setOnClickListener(mClickListener);
		mBtnFileterName.setOnClickListener(mClickListener);
		mBtnFileterAll.setPressed(true);	//default
		// The filter panel starts open, so a mode can be picked before the first search.
		mSearchFilter.setVisibility(View.VISIBLE);
		
		mEditKeyword = (EditText) findViewById(R.id.editText_Keyword);
		mEditKeyword.bringToFront();
		mEditKeyword.setOnClickListener(mClickListener);
		mEditKeyword.setOnEditorActionListener(new OnEditorActionListener() {				
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;
			    // The keyboard's search key starts a search with the current mode; other editor
			    // actions are left unhandled.
			    if(actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	checkSearchInput() ;
			        handled = true;
			    }
			    return handled;
			}
		});						
		mEditKeyword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()==0){
					mSearchbar.removeView(mBtnClear);
				}else{
					// addView throws on a view that already has a parent, so the button is added
					// only when it is not already in the bar.
					if(mSearchbar.findViewById(R.id.btn_SearchTextClear)==null){
						mSearchbar.addView(mBtnClear);
					}					
				}
				mSearchbar.forceLayout();
			}
		});
		
		// Shows the first count line from the still empty list, i.e. 0 followed by the songs
		// string; like every message here it also sends a dismiss, which unlocks the keyword
		// field.
		mUIInfoUpdataHandler.sendEmptyMessage(UIUPDATE_COUNTINFO);
	}
	
	/**
	 * One listener for the clear button, the keyword field and the four filter buttons, told apart
	 * by comparing the view against each field.
	 */
	private class ClickHandler implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v == mBtnClear){
				String keyWord = mEditKeyword.getText().toString();
				
				if(!keyWord.isEmpty()){
					mEditKeyword.setText("");
				}
				
			}else if(v == mEditKeyword){	
				DebugLog.log("===get input===");
				// Tapping the field reopens the filter panel and its mask, and marks the button
				// for the current mode as pressed.
				mSearchFilter.setVisibility(View.VISIBLE);
				mImageMark.setVisibility(View.VISIBLE);
				mBtnFileterAll.setPressed(mSearchMode=="all");
				mBtnFileterAlbum.setPressed(mSearchMode=="album");
				mBtnFileterArtist.setPressed(mSearchMode=="artist");
				mBtnFileterName.setPressed(mSearchMode=="name");					
			}else if(v== mBtnFileterAll || v== mBtnFileterAlbum ||v == mBtnFileterArtist
					||v==mBtnFileterName){
				if(v== mBtnFileterAll){
					mSearchMode="all";	
					DebugLog.log("===afterTextChanged SEARCH_ALL");
				}else if(v== mBtnFileterAlbum){
					mSearchMode="album";
					DebugLog.log("===afterTextChanged SEARCH_ALBUM");
				}else if(v== mBtnFileterArtist){
					mSearchMode="artist";
					DebugLog.log("===afterTextChanged SEARCH_ARTIST");
				}else{
					mSearchMode="name";
					DebugLog.log("===afterTextChanged SEARCH_NAME");
				}
				// Marks the buttons again from a later main-thread message, after the click that
				// changed the mode has been handled.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mBtnFileterAll.setPressed(mSearchMode=="all");
						mBtnFileterAlbum.setPressed(mSearchMode=="album");
						mBtnFileterArtist.setPressed(mSearchMode=="artist");
						mBtnFileterName.setPressed(mSearchMode=="name");						
					}
				});
				
				// Choosing a filter reruns the search at once if the field holds a keyword, or
				// shows the keyword prompt if it is empty.
				checkSearchInput();
			}
		}
	}
	
	/**
	 * Returns false and shows a prompt for an empty keyword; otherwise it locks input and starts
	 * the search, and the lock is lifted by the PROGRESS_DIALOG_DISMISS sent after results are
	 * shown or the dialog closes.
	 */
	private boolean checkSearchInput(){
		boolean ret = true;
		String keyWord = mEditKeyword.getText().toString();
		if(keyWord!=null && !keyWord.isEmpty()){
			lockButtons(true);
			mSearchFilter.setVisibility(View.INVISIBLE);
			mImageMark.setVisibility(View.INVISIBLE);
			doSearch(keyWord);
		}else{
			Toast.makeText(SearchActivity.this,getString(R.string.please_enter_a_keyword_for_searching), Toast.LENGTH_SHORT).show();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Only the clear button and the keyword field are locked; the filter buttons stay usable.
	 */
	private void lockButtons(boolean locked){
		mBtnClear.setEnabled(!locked);
		mEditKeyword.setEnabled(!locked);
	}
	
	/**
	 * The result list is cleared before the worker starts, so the old results vanish at once. The
	 * worker's results replace it later on the main thread.
	 */
	private void doSearch(String keyword){
		hideSoftInput();
		mSearchFilter.setVisibility(View.INVISIBLE);
		mImageMark.setVisibility(View.INVISIBLE);
		mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);	
		mSearchList.clear();
		// Replacing this reference makes the results of any older worker be ignored when they
		// arrive.
		mGetSearchListThread = new Thread(new LoadFile(keyword));
		mGetSearchListThread.start();
	}
	
	/**
	 * Worker body: runs the query on its own thread, then hands the results to the main thread.
	 */
	private class LoadFile implements Runnable{
		private String keyword = "";
		private boolean loadMore = false;
		
		public LoadFile(String keyword){
			this.keyword = keyword;
		}
		
		public LoadFile(String keyword, boolean loadMore){
			this(keyword);
			this.loadMore = loadMore;
		}

		@Override
		public void run() {
			final Thread self = Thread.currentThread();
			// Results collect in a local list, so the shared mSearchList is only touched on the
			// main thread.
			final ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
			// mSearchMode is read when the worker runs, so the mode in force at that moment is the
			// one queried.
			getSearchList(this.keyword, mSearchMode, result);
			
			mUIInfoUpdataHandler.post(new Runnable() {
				@Override
				public void run() {
					// Drops results from a search that a later doSearch has replaced.
					if(self != mGetSearchListThread){
						return;
					}
					mSearchList.clear();
					mSearchList.addAll(result);
					mTotalConuts = mSearchList.size();
					
					// The list is redrawn first and the count second; each of the two messages
					// also dismisses the progress dialog.
					mUIInfoUpdataHandler.sendEmptyMessage(UIUPDATE_SEARCHLIST);
					mUIInfoUpdataHandler.sendEmptyMessage(UIUPDATE_COUNTINFO);
				}
			});				
		}
	}
	
	/**
	 * Returns -3 if any argument is null, otherwise the API's code; songs the API put into the
	 * local list are appended to searchList whatever the code is.
	 */
	private int getSearchList(String queryKeyword,String srcSearchMode, ArrayList<HashMap<String, Object>> searchList){
		int re = -3;
		
		if(searchList==null || queryKeyword==null || srcSearchMode==null){
			return re;
		}
		re=-1;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();		    	
		
		// The API object is created on first use, on the worker thread, and kept for later
		// searches.
		if(mMusicStationAPI == null){
			mMusicStationAPI = new MusicStationAPI(SearchActivity.this);
		}		
		if(mMusicStationAPI != null){			
			re = mMusicStationAPI.getSearchSongList(list,queryKeyword, srcSearchMode);			
			// retry once unless the result is success (0) or -9
			if( re!=-9 && re!=0){
				// The second attempt writes into the same local list as the first, so anything the
				// first attempt added stays in it.
				re=mMusicStationAPI.getSearchSongList(list,queryKeyword, srcSearchMode);
			}
		}
		if(list.size()>0){
			searchList.addAll(list);
		}	
		return re;
	}
	
	/**
	 * Main-thread UI updater for the result list, the count line and data-change notices.
	 */
	private Handler mUIInfoUpdataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A no-argument Handler binds to the looper of the thread that creates it, which here
			// is the main thread, since it is built with the activity.
			if (Looper.myLooper() == Looper.getMainLooper()){
				switch(msg.what){
				case UIUPDATE_SEARCHLIST:
					if(mCurrentViewContentInterface != null){
						mCurrentViewContentInterface.contentInterfaceFinalize();
					}
					// The list view is looked up in the layout each time and given the results
					// plus listeners for row taps and item menus.
					mCurrentViewContentInterface = (MainMenuContentInterface)findViewById(R.id.include_SearchList);
					// 4 is only stored by SearchListOnClickListener and returned by its
					// getListType.
					mCurrentViewContentInterface.update(SearchActivity.this, mSearchList, new SearchListOnClickListener(4), new ItemSlaveMenuButtonOnClickListener());
					break;
				case UIUPDATE_COUNTINFO:				
					if(mNumberOfFiles == null){
						mNumberOfFiles = (TextView)findViewById(R.id.textView_SearchCountInfo);
						// A white background at alpha 50 out of 255 gives a faint tint behind the
						// count.
						mNumberOfFiles.setBackgroundColor(Color.WHITE);						
						mNumberOfFiles.getBackground().setAlpha(50);
					}
					String textResult;
					textResult = String.valueOf(mSearchList.size()) + " " + getString(R.string.str_songs);
					mNumberOfFiles.setText(textResult);
					break;
				case UIUPDATE_DATACHANGE:
					if(mCurrentViewContentInterface != null){
						mCurrentViewContentInterface.notifyDataSetChange();
					}
					break;
				}
				// Every message, whatever its code, ends by dismissing the progress dialog, which
				// also unlocks the keyword field.
				mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			}
		}    	
	};	
	
	/**
	 * Owns the single ProgressDialog: SHOW dismisses any showing copy and shows it again, and
	 * DISMISS closes it and unlocks input.
	 */
	private Handler mProgressDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()){				
				switch(msg.what){
					case PROGRESS_DIALOG_SHOW:
						if( mProg!=null ){
							 mProg.dismiss();
						}
						 // Built only once; later SHOW messages reuse this dialog and its dismiss
						 // listener.
						 if( mProg==null ){
							 String strText = getString( R.string.str_loading );
							 mProg = new ProgressDialog( SearchActivity.this );							
							 mProg.setMessage( strText );
							 mProg.setCanceledOnTouchOutside( false );
							 // Back can cancel the dialog, which fires the dismiss listener below.
							 mProg.setCancelable( true );
							 mProg.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// A dismissal from a message or from the user also interrupts
									// a running worker and sends another DISMISS, so input gets
									// unlocked.
									stopSearch();
									mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
								}
							 });
						 }			 
						 
						 mProg.show();
						 break;
					case PROGRESS_DIALOG_DISMISS:
						if( mProg!=null ){
							 mProg.dismiss();
						}
						 
						 lockButtons(false);
						 
						 break;
				}
			}
		}    	
	};
	
	/**
	 * The thread reference is kept, so results that still arrive from this worker pass the check
	 * in LoadFile and are shown.
	 */
	private void stopSearch(){
		if( mGetSearchListThread != null && mGetSearchListThread.isAlive() ){
			mGetSearchListThread.interrupt();
		}	
	}
	
	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		// The keyboard is hidden only while the input method is taking text, using the search
		// bar's window token.
		if(imm.isAcceptingText()){ 
			DebugLog.log("Software Keyboard was shown"); 
			imm.hideSoftInputFromWindow(mSearchbar.getWindowToken(), 0);
		} else { 
			DebugLog.log("Software Keyboard was not shown");
		}
	}
	
	/**
	 * Passes a tap on a result row to actionPlaybackAudio; the list type is only stored and
	 * returned.
	 */
	class SearchListOnClickListener implements ContentListOnClickListener{
		int listType = 4;
		
		public SearchListOnClickListener(int listType){
			this.listType = listType;
		}
		
		public void actionNotify(HashMap<String, Object> itemData, ContentInfo contentInfo) {
			actionPlaybackAudio(itemData, contentInfo);
        }
        public int getListType(){
        	return listType;
        }
	}
	
	/**
	 * Posted by actionPlaybackAudio after playback of the tapped song is requested; it adds the
	 * gathered songs, if there are any.
	 */
	Runnable addToNowPlayingRunnable = new Runnable(){
		@Override
		public void run() {
			if(mAddToNowPlayingList != null && mAddToNowPlayingList.size() > 0){
				CommonResource.addSongListToNowPlaying(SearchActivity.this, mAddToNowPlayingList, resultHandler, false);
			}
		}
	};
	
	/**
	 * Receives outcome codes from the CommonResource calls: 26 shows the selection-error text, 27
	 * the Wi-Fi-only text, and other codes are ignored.
	 */
	private Handler resultHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()){
				switch(msg.what){
				case 26:
					Toast.makeText(getApplicationContext(), R.string.str_error_selection,Toast.LENGTH_SHORT).show();
					return;
				case 27:
				  	Toast.makeText(getApplicationContext(), R.string.str_you_have_set_to_wifi_only, Toast.LENGTH_SHORT).show();
				  	return;
				}
			}
        }
    };
	
	/**
	 * Plays the tapped song, then gathers up to 50 other non-folder rows to queue after it,
	 * wrapping to the start of the list when too few rows follow.
	 */
	private void actionPlaybackAudio(HashMap<String, Object> itemData, ContentListOnClickListener.ContentInfo contentInfo){
		// Cancels a queue step still waiting from an earlier tap and empties its list before
		// refilling it, since the runnable reads the list only when it runs.
		mUIInfoUpdataHandler.removeCallbacks(addToNowPlayingRunnable);
		mAddToNowPlayingList.clear(); 
		CommonResource.playbackCurrentAudio(SearchActivity.this, itemData, resultHandler);
		int listSize = 50;
		// At least 50 rows from the tap onward: rows position+1 through position+49 are taken, so
		// tapping row 10 of 100 queues rows 11 to 59.
		if(contentInfo.position + listSize <= mTotalConuts){
			if(contentInfo.position + listSize <= mSearchList.size()){
				for(int i=contentInfo.position+1; i<contentInfo.position+listSize; i++){
					if(!((String)mSearchList.get(i).get("FileType")).equalsIgnoreCase("folder")){
						mAddToNowPlayingList.add(mSearchList.get(i));
					}
				}
			} else {
				// Fewer rows follow than the window needs, so shortageSize rows are taken from the
				// top, but only once every result is loaded.
				int shortageSize = listSize - (mSearchList.size() - contentInfo.position);
				for(int i=contentInfo.position+1; i<mSearchList.size(); i++){
					if(!((String)mSearchList.get(i).get("FileType")).equalsIgnoreCase("folder")){
						mAddToNowPlayingList.add(mSearchList.get(i));
					}
				}
				if(mSearchList.size() >= mTotalConuts){
					for(int i=0; i<shortageSize; i++){
						if(!((String)mSearchList.get(i).get("FileType")).equalsIgnoreCase("folder")){
							mAddToNowPlayingList.add(mSearchList.get(i));
						}
					}
				}
			}
		} else {
			// The window passes the end. With more than 51 rows, a tap on row 20 of 60 takes rows
			// 21 to 59 and then 50-(60-20)=10 top rows, 0 to 9. With fewer rows, a tap on row 5 of
			// 30 takes rows 6 to 29 and then rows 0 to 4.
			int shortageSize = contentInfo.position;
			if(mSearchList.size()-1 > listSize){
				shortageSize = listSize - (mSearchList.size() - contentInfo.position);
			}
			for(int i=contentInfo.position+1; i<mSearchList.size(); i++){
				if(!((String)mSearchList.get(i).get("FileType")).equalsIgnoreCase("folder")){
					mAddToNowPlayingList.add(mSearchList.get(i));
				}
			}
			for(int i=0; i<shortageSize; i++){
				if(!((String)mSearchList.get(i).get("FileType")).equalsIgnoreCase("folder")){
					mAddToNowPlayingList.add(mSearchList.get(i));
				}
			}
		}
		// Queuing runs as a later main-thread message, after playback of the tapped song has been
		// requested.
		mUIInfoUpdataHandler.post(addToNowPlayingRunnable);
	}
	
	/**
	 * Handles item-menu choices: ITEM_ codes act on the single row, while DIR_ codes act on the
	 * song list stored under ArraySongList in the row's data.
	 */
	class ItemSlaveMenuButtonOnClickListener implements ItemSlaveMenuBtnActionNotifyListener{
		static final int ITEM_ACTION_PLAY_CURRENT_AUDIO			= 1;
		static final int ITEM_ACTION_ADD_TO_NOW_PLAYING			= 2;
		static final int ITEM_ACTION_ADD_TO_MYFAVORITE 			= 3;
		static final int ITEM_ACTION_ADD_TO_DOWNLOAD   			= 4;
		static final int ITEM_ACTION_ADD_TO_PLAYLIST		 	= 5;
		static final int ITEM_ACTION_REMOVE_MYFAVORITE			= 8;
		
		static final int DIR_ACTION_ADD_TO_PLAYLIST		 		= 9;
		static final int DIR_ACTION_ADD_TO_NOW_PLAYING 			= 10;
		static final int DIR_ACTION_ADD_TO_MYFAVORITE  			= 11;
		static final int DIR_ACTION_ADD_TO_DOWNLOAD			    = 12;
		static final int DIR_ACTION_REMOVE_MYFAVORITE			= 13;
		
		public void actionExecuted(int menuItemTitle, int position, HashMap<String, Object> itemData) {
   			// Shows the dialog first; once the action call returns, the list is told its data
   			// changed and the dialog is dismissed, both as queued messages.
   			mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
   			
   			switch(menuItemTitle){                                                  
   				case ITEM_ACTION_REMOVE_MYFAVORITE:
					ArrayList<HashMap<String, Object>> arrayListData = new ArrayList<HashMap<String, Object>>();
					arrayListData.add(itemData);
					CommonResource.removeFromMyFavorite(SearchActivity.this, arrayListData, resultHandler);
   					break;
					case ITEM_ACTION_PLAY_CURRENT_AUDIO:
						ContentListOnClickListener.ContentInfo contentInfo = new ContentListOnClickListener.ContentInfo();
						contentInfo.position = position;
						actionPlaybackAudio(itemData, contentInfo);
						break;
					case ITEM_ACTION_ADD_TO_NOW_PLAYING:
						arrayListData = new ArrayList<HashMap<String, Object>>();
						arrayListData.add(itemData);
						CommonResource.addSongListToNowPlaying(SearchActivity.this, arrayListData, resultHandler);							
						break;
					case ITEM_ACTION_ADD_TO_MYFAVORITE:
						arrayListData = new ArrayList<HashMap<String, Object>>();							
						arrayListData.add(itemData);
						boolean isMyFavorite ;
						// The add-to-favorite entry toggles: a row whose favorite value is "1" is
						// removed from favorites instead.
						if(((String)itemData.get("favorite")).equals("1"))
							isMyFavorite = true;
						else
							isMyFavorite = false;
						;
						if(!isMyFavorite){
							CommonResource.addToMyFavorite(SearchActivity.this, arrayListData, resultHandler);
						}else{
							CommonResource.removeFromMyFavorite(SearchActivity.this, arrayListData, resultHandler);
						}
						break;
					case ITEM_ACTION_ADD_TO_DOWNLOAD:
						arrayListData = new ArrayList<HashMap<String, Object>>();							
						arrayListData.add(itemData);
						CommonResource.addToDownload(SearchActivity.this, arrayListData, resultHandler);
						break;
					case ITEM_ACTION_ADD_TO_PLAYLIST:
						arrayListData = new ArrayList<HashMap<String, Object>>();							
						arrayListData.add(itemData);
						CommonResource.addToPlaylist(SearchActivity.this, arrayListData, resultHandler);
						break;
					case DIR_ACTION_ADD_TO_PLAYLIST:
						arrayListData = new ArrayList<HashMap<String, Object>>();
						arrayListData.addAll((ArrayList<HashMap<String, Object>>)itemData.get("ArraySongList"));
						CommonResource.addToPlaylist(SearchActivity.this, arrayListData, resultHandler);
						break;
					case DIR_ACTION_ADD_TO_NOW_PLAYING:
						arrayListData = new ArrayList<HashMap<String, Object>>();
						arrayListData.addAll((ArrayList<HashMap<String, Object>>)itemData.get("ArraySongList"));
						CommonResource.addSongListToNowPlaying(SearchActivity.this, arrayListData, resultHandler);							
						break;
					case DIR_ACTION_ADD_TO_MYFAVORITE:
						arrayListData = new ArrayList<HashMap<String, Object>>();
						arrayListData.addAll((ArrayList<HashMap<String, Object>>)itemData.get("ArraySongList"));
						CommonResource.addToMyFavorite(SearchActivity.this, arrayListData, resultHandler);
						break;
					case DIR_ACTION_ADD_TO_DOWNLOAD:
						arrayListData = new ArrayList<HashMap<String, Object>>();
						arrayListData.addAll((ArrayList<HashMap<String, Object>>)itemData.get("ArraySongList"));
						CommonResource.addToDownload(SearchActivity.this, arrayListData, resultHandler);
						break;
					case DIR_ACTION_REMOVE_MYFAVORITE:
						arrayListData = new ArrayList<HashMap<String, Object>>();
						arrayListData.addAll((ArrayList<HashMap<String, Object>>)itemData.get("ArraySongList"));
						CommonResource.removeFromMyFavorite(SearchActivity.this, arrayListData, resultHandler);
						break;
				}
   			
   			mUIInfoUpdataHandler.sendEmptyMessage(UIUPDATE_DATACHANGE);	
   			mProgressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);		   			
   		}
	}		
}
