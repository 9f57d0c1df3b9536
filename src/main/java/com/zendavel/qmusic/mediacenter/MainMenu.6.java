package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.slidingmenu.QHorizontalScrollView;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerStatusListener;

public class MainMenu extends Activity{

	private View menuBody;
	private View menuList;
	private QHorizontalScrollView scrollView;
	private TitleBar titlebar;
	private Handler handler = new Handler();
	private MusicStationAPI mMusicStationAPI = null;
	private Server mServer = null;

	//Home page
	private ImageButton imageButtonRandom101;
	private ImageButton imageButtonMyFavorite;
	private ImageButton imageButtonRandomList;
	private ImageButton imageButtonRecentlyUploaded;
	private ImageButton imageButtonPlayCtrl;
	private ImageView imageViewCurrentPlayAlbumThumb;
	private TextView textViewAlbumType = null;
	private ImageView imageViewPlayCtrlMyFavorite;
	private RelativeLayout mMainMenuPlayCtrl;
	private Button mButtonLogout;
	private SlideThumbnailGallery mSlideThumbGallery;

	private ProgressBar progressBar = null;
	private ProgressBar progressBar_Loading = null;
	private ProgressBar mSlideThumbnailLoadingBar = null;

	private TextView textViewPlayCtrlAlbum = null;
	private TextView textViewPlayCtrlArtist = null;
	private TextView textViewPlayCtrlDuration = null;

	private ImageLoader mImageLoader;

	private boolean mEditModeTurnOn = false;
	private boolean isLoadMoreDataLoading = false;
	private boolean isLoadMoreFolderLoading = false;
	private boolean mOutputDeviceChangeResetAudioThumb = false;

	private Thread getMoreMusicDataThread = null;
	private Thread getMoreFoldersThread = null;
	private Thread getMusicListThread = null;
	private Thread mUpdateProgressThread = null;

	/**
	 * RGB_565 uses 2 bytes per pixel with no alpha. IN_SAMPLE_INT decodes at an integer downscale
	 * factor.
	 */
	private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();

	/**
	 * Only request code 1 with RESULT_OK reloads the personal play list. The load runs 500 ms
	 * after message 1 is posted to ProgressDialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		if(requestCode == 1)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				ProgressDialog.sendEmptyMessage(1);
				handler.postDelayed(getPersonalPlayListRunnable, 500);
			}
		}
	}

	/**
	 * Swaps each home tile's icon to its pressed image on touch down and back on up or move.
	 * Returning false leaves the event unconsumed, so the click listeners set in initContent still
	 * fire.
	 */
	private void setButtonsOnTouchListener()
	{
		ImageButton imgBtnRandom101 = (ImageButton) menuBody.findViewById(R.id.imageButton_random101);
		imgBtnRandom101.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) menuBody.findViewById(R.id.imageView_RandomSong)).setImageResource(R.drawable.home_ico_101_pressed);
					break;
				// Any move restores the normal icon, so the pressed look lasts only while the
				// finger is still.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((ImageView) menuBody.findViewById(R.id.imageView_RandomSong)).setImageResource(R.drawable.home_ico_101);
					break;
				}
				return false;
			}
		});

		ImageButton imgBtnMyFavorite = (ImageButton) menuBody.findViewById(R.id.imageButton_myfavorite);
		imgBtnMyFavorite.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) menuBody.findViewById(R.id.imageView_MyFavorite)).setImageResource(R.drawable.home_ico_favorite_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((ImageView) menuBody.findViewById(R.id.imageView_MyFavorite)).setImageResource(R.drawable.home_ico_favorite);
					break;
				}
				return false;
			}
		});

		ImageButton imgBtnRandomList = (ImageButton) menuBody.findViewById(R.id.imageButton_randomlist);
		imgBtnRandomList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) menuBody.findViewById(R.id.imageView_RandomList)).setImageResource(R.drawable.home_ico_random_list_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((ImageView) menuBody.findViewById(R.id.imageView_RandomList)).setImageResource(R.drawable.home_ico_random_list);
					break;
				}
				return false;
			}
		});

		ImageButton imgBtnRecentlyUploaded = (ImageButton) menuBody.findViewById(R.id.imageButton_recentlyUploaded);
		imgBtnRecentlyUploaded.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) menuBody.findViewById(R.id.imageView_Recently)).setImageResource(R.drawable.home_ico_recently_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((ImageView) menuBody.findViewById(R.id.imageView_Recently)).setImageResource(R.drawable.home_ico_recently);
					break;
				}
				return false;
			}
		});
	}

	private AudioPlayerService mAudioPlayerService = null;

	/**
	 * Only the status code is passed on, as the message's what value. The UI change happens in
	 * playbackStatusHandler, not in this callback.
	 */
	private AudioPlayerStatusListener mAudioPlayerStatusListener = new AudioPlayerStatusListener() {

		@Override
		public void onPlayerStatusChanged(int mediaPlayerStatus) {
			playbackStatusHandler.sendEmptyMessage(mediaPlayerStatus);
		}

		@Override
		public void notifyChange(int audioInfoMode) {
		}

	};

	/**
	 * Uses the NAS cover of the current file when the service has one. Otherwise it shows the
	 * local default thumbnail.
	 */
	private void setCurrentSongAudioCover()
	{
		if (mAudioPlayerService != null && mAudioPlayerService.getCurrentFile() != null)
		{
			// Remote file on NAS
			DebugLog.log("setRemoteAudioCoverAsync().execute()");

			// The loader caches in memory and on disc under a key derived from the current file.
			String strImageLink =  mMusicStationAPI.getImagePathUri((String) mAudioPlayerService.getCurrentFile().get("ImagePath"), false);
			mImageLoader.displayImage(strImageLink ,
					CommonResource.getCahceFileNameImageThumbSha256(mAudioPlayerService.getCurrentFile(), false),
					imageViewCurrentPlayAlbumThumb, mImageOptions, mLoadImageListener);

		}
		else
		{
			DebugLog.log("setLocalAudioCover()");
			setLocalAudioCover();
		}
	}


	/**
	 * Shows the default song thumbnail as the current cover.
	 */
	private void setLocalAudioCover()
	{

		Drawable pic = getResources().getDrawable(R.drawable.thumbnail_view_song);
		imageViewCurrentPlayAlbumThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageViewCurrentPlayAlbumThumb.setImageDrawable(pic);
	}

	/**
	 * Keeps at most one progress thread. A new one starts only if none exists or the previous one
	 * has ended.
	 */
	private void startPlayProgressUpdate()
	{
		if (mUpdateProgressThread == null || mUpdateProgressThread.isAlive() == false)
		{
			mUpdateProgressThread = new Thread(updateProgressRunnable);
			mUpdateProgressThread.start();
		}
	}

	/**
	 * Fills the play control from the service, or from placeholders when there is no service. It
	 * always ends by refreshing the cover, starting progress updates, leaving edit mode and
	 * syncing the output device UI.
	 */
	protected void init()
	{
		if (mAudioPlayerService != null)
		{
			// An empty title falls back to the file name. If both are empty, the next check shows
			// the title placeholder.
			textViewPlayCtrlAlbum.setText(
					(mAudioPlayerService.getTitleName().equals("")) ?
							mAudioPlayerService.getFileName():
								mAudioPlayerService.getTitleName());
			textViewPlayCtrlArtist.setText(mAudioPlayerService.getArtistName());
			if (textViewPlayCtrlAlbum.getText().equals(""))
			{
				textViewPlayCtrlAlbum.setText(R.string.str_title);
			}

			if (textViewPlayCtrlArtist.getText().equals(""))
			{
				// The artist shows "unknown" only when a real title is shown. With the title
				// placeholder, it shows the artist placeholder instead.
				if (!textViewPlayCtrlAlbum.getText().equals(getString(R.string.str_title)))
				{
					textViewPlayCtrlArtist.setText(R.string.str_unknown);
				}
				else
				{
					textViewPlayCtrlArtist.setText(R.string.str_artist);
				}

			}

			DebugLog.log("init()audio duration: " + mAudioPlayerService.getDuration());

			mAudioPlayerService.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
			mAudioPlayerService.setOnAudioErrorListener(mAudioErrorListener);

			// status 1: playing
			if (mAudioPlayerService.getCurrentPlayerStatus() == 1)
			{
				imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause);
			}
			else
			{
				imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
			}

			if (mAudioPlayerService.isFavorite())
			{
				imageViewPlayCtrlMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre_pressed);
			}
			else
			{
				imageViewPlayCtrlMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre);
			}

			if (mAudioPlayerService.getCurrentFile() == null)
			{
				textViewPlayCtrlDuration.setText("00:00");
				progressBar.setProgress(0);
			}

		}
		else
		{
			textViewPlayCtrlAlbum.setText(getResources().getString(R.string.str_title));
			textViewPlayCtrlArtist.setText(getResources().getString(R.string.str_artist));
			textViewPlayCtrlDuration.setText("00:00");
			progressBar.setProgress(0);
			imageViewPlayCtrlMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre);
		}

		setCurrentSongAudioCover();

		startPlayProgressUpdate();

		reSet();
		CommonResource.checkDeviceOutputPopupWindow(MainMenu.this);
		outputModeIconChange(CommonResource.getRenderDeviceOutputMode());
	}



	public void playerInitDefaultInfo()
	{
		textViewPlayCtrlAlbum.setText(getResources().getString(R.string.str_title));
		textViewPlayCtrlArtist.setText(getResources().getString(R.string.str_artist));

		textViewPlayCtrlDuration.setText("00:00");
		progressBar.setProgress(0);
		imageViewPlayCtrlMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre);
		setLocalAudioCover();

		if (mAudioPlayerService != null)
		{
			progressBar_Loading.setVisibility(View.VISIBLE);

			// output mode 0: no external output device
			if (mAudioPlayerService.getOutputMode() != 0)
			{
				mAudioPlayerService.reset();
				mOutputDeviceChangeResetAudioThumb = true;
			}
			else
			{
				init();
			}

		}
	}

	/**
	 * Clears the play control to placeholders, resets the service if present and shows the loading
	 * bar. The play button stays disabled after this.
	 */
	private void resetAudioController()
	{
		textViewPlayCtrlAlbum.setText(getResources().getString(R.string.str_title));
		textViewPlayCtrlArtist.setText(getResources().getString(R.string.str_artist));
		textViewPlayCtrlDuration.setText("00:00");
		progressBar.setProgress(0);

		setLocalAudioCover();

		if (mAudioPlayerService != null)
		{
			mAudioPlayerService.reset();
		}

		if (progressBar_Loading != null)
		{
			if (!progressBar_Loading.isShown())
			{
				progressBar_Loading.setVisibility(View.VISIBLE);
			}
		}

		// This method never re-enables the button.
		imageButtonPlayCtrl.setEnabled(false);
	}



	/**
	 * Always leaves edit mode and updates the UI to match.
	 */
	private void reSet()
	{
		mEditModeTurnOn = false;
		editModeStatusChange(mEditModeTurnOn);
	}

	/**
	 * Interrupts each loader thread and waits up to 10 × 100 ms for it to end, so the caller can
	 * block for about 3 s in total. The loading flags are cleared even when a thread outlives the
	 * wait.
	 */
	private void stopAction()
	{
		int i;
		if(getMoreFoldersThread!=null)
		{
			getMoreFoldersThread.interrupt();
			for(i=0;i<10;i++)
			{
				if(getMoreFoldersThread.isAlive()==false)
				{
					DebugLog.log("Thread.isAlive() == false");
					break;
				}
				DebugLog.log("Thread.isAlive() == true, i = "+i);
				try{
					Thread.sleep(100);
				}catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
		}
		isLoadMoreFolderLoading=false;

		if(getMoreMusicDataThread!=null)
		{
			getMoreMusicDataThread.interrupt();
			for(i=0;i<10;i++)
			{
				if(getMoreMusicDataThread.isAlive()==false)
				{
					DebugLog.log("Thread.isAlive() == false");
					break;
				}
				DebugLog.log("Thread.isAlive() == true, i = "+i);
				try{
					Thread.sleep(100);
				}catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
		}
		isLoadMoreDataLoading=false;

		if(getMusicListThread!=null)
		{
			getMusicListThread.interrupt();
			for(i=0;i<10;i++)
			{
				if(getMusicListThread.isAlive()==false)
				{
					DebugLog.log("Thread.isAlive() == false");
					break;
				}
				DebugLog.log("Thread.isAlive() == true, i = "+i);
				try{
					Thread.sleep(100);
				}catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
		}
	}

	/**
	 * currentPosition is in milliseconds, the same unit as getDuration(), which becomes the bar's
	 * max. For example, 125000 gives 2 min 5 s and shows "02:05". Minutes are not capped, so 100
	 * minutes or more shows three digits.
	 */
	private void setCurrentPosition(int currentPosition)
	{
		int currentMinutes = (currentPosition / 1000) / 60;
		int currentSeconds = (currentPosition / 1000) % 60;

		progressBar.setProgress(currentPosition);
		progressBar.setMax(mAudioPlayerService.getDuration());

		textViewPlayCtrlDuration.setText(((currentMinutes > 9) ?
				(currentMinutes):
					("0" + currentMinutes)) + ":" +
					((currentSeconds > 9) ?
							(currentSeconds):
								("0" + currentSeconds)));
	}

	private void initTitleBar()
	{
		titlebar = (TitleBar) menuBody.findViewById(R.id.include_title_bar);
		titlebar.setTitleIMG(R.drawable.navi_logo);
		titlebar.setLeftBtnVisibility(View.VISIBLE);
		titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
		titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));
		// Sets the right button for the current output mode before its click listener is attached.
		checkTitleBarRightBtnAudioOutputMode();
		titlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());
	}

	private void initContent()
	{
		//Home page 101
		imageButtonRandom101 = (ImageButton) menuBody.findViewById(R.id.imageButton_random101);
		imageButtonRandom101.setOnClickListener( new ImageButtonRandomSongOnClickListener());
		//Home page myfavorite
		imageButtonMyFavorite = (ImageButton) menuBody.findViewById(R.id.imageButton_myfavorite);
		imageButtonMyFavorite.setOnClickListener( new ImageButtonMyFavoriteOnClickListener());
		//Home page randomlist
		imageButtonRandomList = (ImageButton) menuBody.findViewById(R.id.imageButton_randomlist);
		imageButtonRandomList.setOnClickListener( new ImageButtonRandomListOnClickListener());
		//Home page recently uploaded
		imageButtonRecentlyUploaded = (ImageButton) menuBody.findViewById(R.id.imageButton_recentlyUploaded);
		imageButtonRecentlyUploaded.setOnClickListener( new ImageButtonRecentlyUploadedOnClickListener());

		setButtonsOnTouchListener();

		textViewAlbumType = (TextView) menuBody.findViewById(R.id.textView_AlbumType);
		// 100 of 255 is about 39% opacity for the album type label's background.
		textViewAlbumType.getBackground().setAlpha(100);

		//SlideThumbnailGallery on land page
		mSlideThumbGallery =
				(SlideThumbnailGallery) menuBody
				.findViewById(R.id.include_SlideThumbnail);
		mSlideThumbGallery
		.setOnItemClickListener(new SlideThumbnailGalleryOnItemClickListener());
		mSlideThumbnailLoadingBar =
				(ProgressBar) menuBody
				.findViewById(R.id.progressBar_SlideThumbnailLoading);
		mSlideThumbnailLoadingBar.setVisibility(View.GONE);

		//Logout
		mButtonLogout = (Button) menuList
				.findViewById(R.id.button_logout);
		mButtonLogout.setOnClickListener(new LogoutButtonOnClickListener());
		((TextView)menuList.findViewById(R.id.textView_MainMenuServerName)).setSelected(true);
		((TextView)menuList.findViewById(R.id.textView_MainMenuServerName)).setText((mServer!=null)?mServer.getName():"");

		// The slide gallery's list is requested 50 ms later on the handler, after the views above
		// are set up.
		handler.postDelayed(getRandomListRunnable, 50);
	}

	Runnable getRandomListRunnable = new Runnable() {
		@Override
		public void run() {

			// Shows the gallery loading bar before the request starts.
			mSlideThumbnailLoadingBar.setVisibility(View.VISIBLE);
			getRandomList();
		}
	};

	Runnable getPersonalPlayListRunnable = new Runnable() {
		@Override
		public void run() {
			getPersonalPlayList();
		}
	};

	class ImageButtonRandomSongOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Each home tile passes its own list code to getAudioList: 1 random song, 2
			// favourites, 3 random list, 4 recently uploaded.
			getAudioList(1);
		}

	}

	class ImageButtonMyFavoriteOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {

			getAudioList(2);
		}

	}

	class ImageButtonRandomListOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			getAudioList(3);
		}

	}

	class ImageButtonRecentlyUploadedOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			getAudioList(4);
		}

	}

	private void initPlayCtrl()
	{
		imageViewCurrentPlayAlbumThumb = (ImageView) menuBody.findViewById(R.id.imageView_CurrentAlbumImage);
		imageViewCurrentPlayAlbumThumb.setOnClickListener(new ImageViewCurrentPlayAlbumOnClickListener());

		progressBar = (ProgressBar) menuBody.findViewById(R.id.progressBar_currentPlayPos);
		progressBar.setProgress(0);

		textViewPlayCtrlAlbum = (TextView) menuBody.findViewById(R.id.textView_Album);
		// Selected so the album text can marquee when it is too long.
		textViewPlayCtrlAlbum.setSelected(true);

		textViewPlayCtrlArtist = (TextView) menuBody.findViewById(R.id.textView_Artist);
		textViewPlayCtrlDuration = (TextView) menuBody.findViewById(R.id.textView_Duration);


		imageButtonPlayCtrl = (ImageButton) menuBody.findViewById(R.id.imageButton_playcontrol);
		imageButtonPlayCtrl.setOnTouchListener(playCtrlEvent);


		imageViewPlayCtrlMyFavorite = (ImageView) menuBody.findViewById(R.id.imageView_MyFavorite_Playctrl);
		mMainMenuPlayCtrl = (RelativeLayout) menuBody.findViewById(R.id.relativeLayout_MainMenu_PlayCtrl);
		progressBar_Loading = (ProgressBar) menuBody.findViewById(R.id.progressBar_Loading);
		progressBar_Loading.setVisibility(View.GONE);

		// The overlay view opens the same handler as the album thumbnail, so taps on the current
		// song info also reach it.
		mOverCurrentInfoView = menuBody.findViewById(R.id.view_OverCurrentInfo);
		mOverCurrentInfoView.setOnClickListener(new ImageViewCurrentPlayAlbumOnClickListener());
	}

	class LogoutButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0) {

			// Ask before leaving while downloads are still running
			if(mDownloadService!=null && mDownloadService.getUncompletedTaskCount() > 0)
				MainMenu.this.showDialog(8);
			else
				exitMainMenuActivity();
			return;
		}
	}

	class TitlebarLeftBtnOnClickListener implements View.OnClickListener{

		HorizontalScrollView scrollView;
		View menulist;
		boolean menuOut = false;
		public TitlebarLeftBtnOnClickListener(HorizontalScrollView scrollView, View menulist){
			this.scrollView = scrollView;
			this.menulist = menulist;
		}

		@Override
		public void onClick(View v) {
			// The open or closed state comes from mMenuOut, not from this listener's own menuOut
			// field.
			if (!mMenuOut)
			{
				openSideBar();
			}
			else
			{
				closeSideBar();
			}

		}
	}

	class TitlebarRightBtnOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// On the home page this button opens the output device dropdown, shifted 30 px left.
			// On other pages it toggles edit mode.
			if (mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_homepage)
			{
				CommonResource.deviceOutputPopupWindowsShowAsDropDown(v, -30, 0);
			}
			else
			{
				mEditModeTurnOn = (mEditModeTurnOn)?false:true;
				editModeStatusChange(mEditModeTurnOn);
			}

		}

	}
}
