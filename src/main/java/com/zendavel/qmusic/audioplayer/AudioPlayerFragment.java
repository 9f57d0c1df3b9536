/*
 * Drives a now-playing screen: cover art with a blurred background, title and artist, rating, a
 * detail panel, lyrics, transport and volume controls, and a list of the now-playing queue with
 * multi-select actions. Player state comes from the shared AudioPlayerManager through
 * mAudioPlayerStatusListener, which only posts message codes; playbackStatusHandler and mHandler
 * then refresh the views on the main thread. The queue reloads in a fixed order:
 * doGetOperationTask first saves the pending fast rating, then an OperationAsyncTask fetches the
 * list, and mOperationTaskCallback hands it to setFileList. mFileList, mIsSelected, mSelectCount
 * and mActionMode are shared by the list, the action mode and the menu code, and must stay
 * index-aligned. The host activity must implement PlayerCallbackInterface and FragmentCallback,
 * onCreate must run before init(ViewGroup), and deinit undoes the registrations made in onCreate
 * and init.
 */
package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lauzy.freedom.library.Lrc;
import com.lauzy.freedom.library.LrcView;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qmusic.GlideApp;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.OnSwipeTouchListener;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.commonbase.IconUtil;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.multizone.MultiZoneManager;
import com.zendavel.qmusic.multizone.MultiZoneUtil;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.DownloadTask;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.qnapcomm.base.ui.widget.recycleview.QBU_RecycleView;
import com.qnapcomm.base.ui.widget.recycleview.gridlsitview.QBU_GridListView;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.glidelib.ssl.ServerUrlWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnTouchListener only so it can act as the touch listener of mPanelLayout. In
 * cover mode with no lyrics, that listener consumes every touch on the panel.
 */
public class AudioPlayerFragment extends AudioPlayerBaseFragment implements View.OnTouchListener {
	private static final String TAG = "AudioPlayerFragment - ";
	/**
	 * Message codes for mHandler. They share one numbering space with the UPDATE_* codes below, so
	 * any new code must not reuse 1 to 8.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int SURFACE_SIZE = 3;
	private static final int FADE_OUT_INFO = 4;
    private static final int SEEK_TIME_PROGRESS = 5;
	private static final int OVERLAY_TIMEOUT = 8000;
	/**
	 * A timeout of zero makes showOverlay cancel any pending FADE_OUT, so the overlay stays until
	 * it is hidden explicitly.
	 */
	private static final int OVERLAY_INFINITE = 0;
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_VOLUME = 1;
	private static final int TOUCH_BRIGHTNESS = 2;
	private static final int TOUCH_SEEK = 3;
	private static final int UPDATE_PLAYER_STATUS_BUTTON = 6;
	private static final int UPDATE_LIST_ITEM = 7;
    private static final int UPDATE_SINGLE_LIST_ITEM = 8;
    private View mVolumeCtrl = null;
    private LinearLayout mOverlayProgress = null;
	private TextView mNumberofFiles = null;
	private TextView mTextViewCurrentPosition = null;
	private TextView mTextViewAudioDuration = null;
	private TextView mInfo = null;
	private TextView mTitle = null;
    private TextView mSongTitle = null;
    private TextView mArtistTitle = null;
    private TextView mSongTitleLandscape = null;
    private TextView mArtistTitleLandscape = null;
    private TextView mDeviceNameTextView = null;
	private RelativeLayout mNoticeTextViewLayout = null;
    private RelativeLayout mPanelLayout = null;
    private FrameLayout mDisplayPanelLayout = null;
    private LinearLayout mPanelOverlay = null;
	private SeekBar mSeekTimeBar = null;
	private SeekBar mVolumnSeekbar = null;
    private ImageView mBackgroundBlurImageView = null;
	private Dialog mPlayerStatusProgressDialog = null;
    private RelativeLayout mRatingInfoLayout = null;
    private RelativeLayout mRatingInfoLayoutLandscape = null;
    private RatingBar mRatingBar = null;
    private RatingBar mRatingBarLandscape = null;

	//for current detail area
    private LinearLayout mCurrPlayDetailLayout = null;
	private LinearLayout mCurrPlayDetailLayoutLandscape = null;
    private LinearLayout mAudioCoverLayout = null;
	private LinearLayout mAudioCoverLayoutLandscape = null;
	private RelativeLayout mTimelineLayout = null;
	//for portrait
	private ImageView mDetailImageView = null;
	private ImageView mDetailCloseImageView = null;
	private RelativeLayout mDetailCloseLayout = null;
    private RelativeLayout mDetailCloseLayoutLandscape = null;
	private View mDetailRootView = null;
	private TextView mDetailTitle = null;
	private TextView mDetailArtist = null;
	private TextView mDetailAlbum = null;
	private TextView mDetailAlbumArtist = null;
	private TextView mDetailYear = null;
	private TextView mDetailGenre = null;
	private TextView mDetailDisc = null;
	private TextView mDetailTrack = null;
	private TextView mDetailFileType = null;
	private TextView mDetailDuration = null;
	private TextView mDetailPath = null;
	//for landscape
	private ImageView mDetailImageViewLandscape = null;
	private ImageView mDetailCloseImageViewLandscape = null;
	private View mDetailRootViewLandscape = null;
	private View mDetailLeftSpaceLandscape = null;
	private View mDetailRightSpaceLandscape = null;
	private TextView mDetailTitleLandscape = null;
	private TextView mDetailArtistLandscape = null;
	private TextView mDetailAlbumLandscape = null;
	private TextView mDetailAlbumArtistLandscape = null;
	private TextView mDetailYearLandscape = null;
	private TextView mDetailGenreLandscape = null;
	private TextView mDetailDiscLandscape = null;
	private TextView mDetailTrackLandscape = null;
	private TextView mDetailFileTypeLandscape = null;
	private TextView mDetailDurationLandscape = null;
	private TextView mDetailPathLandscape = null;


	//for lyric area
	private LrcView mLrcView = null;
	private RelativeLayout mNoLyricLayout = null;
	private ScrollView mNoLyricScrollView = null;
	private TextView mNoDynamicLyricTextView = null;


	/**
	 * Static, so every fragment instance and every NowPlayingExtraDataHolder shares one value. Row
	 * binding writes it when the row for the current playback file is drawn, and
	 * notifyCurrentPlayingItemChange compares a new position against it.
	 */
	private static int mCurrentPlayingIndex = 0;

	/**
	 * Set by the first full init(). Later calls to init(ViewGroup) see true and only rebind the
	 * new views to the state already held.
	 */
	private boolean mInit = false;
	private boolean mShowingOverlay = false;
	private boolean mChromecastConnected = false;
	private boolean mDeviceConnecting = false;
    /**
     * True only when the queue is non-empty and every entry is a local file. updateListItem then
     * reads the queue from the player manager instead of running the remote list task.
     */
    private boolean mIsAllDownloadFile = false;
	/**
	 * Total count reported with the list, which can be larger than mFileList.size(). The two are
	 * shown as "size/total" by setNumberOfFilesText.
	 */
	private int mFileCount = 0;
	/**
	 * Number of checked rows while the action mode is open. It changes only when an entry in
	 * mIsSelected flips, and it is reset by initSelectedMap(false).
	 */
	private int mSelectCount = 0;

	/**
	 * Set only here to TOUCH_NONE. The TOUCH_* constants are not read anywhere else in the code
	 * shown.
	 */
	private int mTouchAction = TOUCH_NONE;

	/**
	 * Position in the list of the row whose info button was tapped last. It is passed to
	 * notifyCurrentPlayingItemChange when that row is played from the detail page.
	 */
	private int mDetailSelectedFileItemPosition = 0;

    private ImageButton mImageButtonPlay = null;
    private ImageButton mImageButtonPause = null;
    private ImageButton mImageButtonPrevious = null;
    private ImageButton mImageButtonNext = null;
    private ImageButton mImageButtonShuffle = null;
    private ImageButton mImageButtonVolume = null;
    private ImageButton mImageButtonLoop = null;
	private ImageView mVolumeImg = null;

	private ImageView mAudioCover = null;
	private ImageView mAudioCoverLandscape = null;

	private AudioPlayerManager mPlayerManager = null;
	private ActionMode mActionMode = null;
	private QCL_AudioEntry mCurrentFile = null;
	/**
	 * Link ID of the entry whose cover and blurred background were loaded last. setAudioCover
	 * skips reloading while it matches; clearing it forces a reload onto freshly inflated views.
	 */
	private String mCoverLinkId = "";
	/**
	 * Glide request for the current blurred background. setAudioCover clears it before starting a
	 * new one, so a slow earlier image cannot replace the newer one.
	 */
	private FutureTarget<Bitmap> mBackgroundBlurTarget = null;

	private AudioManager mAudioManager = null;
	private AlertDialog mVolumeDialog = null;
    /**
     * Host activity cast in onAttach. Overlay code uses it without null checks, so it must stay
     * set while views exist.
     */
    private PlayerCallbackInterface mPlayerCallback = null;

	private QCL_Server mServer = null;
	private QCL_AudioEntry mDetailSelectedFileItem = null;
	private Menu mMenu = null;

	private MultiZoneManager mMultiZoneManager = null;
    private ChromeCastManager mCastManager = null;
    private FragmentCallback mFragmentCallback = null;
    private OperationTaskInitInfo mTaskInitInfo = null;
    private OperationAsyncTask mOperationTask = null;

	//for QBU
	protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
	protected QBU_BottomSheetDialogFragment mBottomSheetDetailDialogFragment;
	/**
	 * Maps list position to a checked flag. The keys must run 0 to size-1 in step with mFileList,
	 * because getCheckedItemList walks them by index and reads mFileList at the same index.
	 */
	private Map<Integer, Boolean> mIsSelected = new HashMap<>();
	/**
	 * Holds the list of a download that was blocked by a missing download-folder permission.
	 * onActivityResult downloads it again once a folder path comes back.
	 */
	private ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();
	/**
	 * Set in onPause and cleared in onResume, so the queue reloads when returning to the screen
	 * but not on the first resume after init.
	 */
	private boolean isEnterPause = false;

	/**
	 * Link ID of the entry whose lyrics were requested last. getLyric compares against it to skip
	 * refetching in repeat modes.
	 */
	private String mCurrLyricLinkId = "";

	/**
	 * Last value given to setCurrentPosition, in the same units as the seek bar.
	 * setLrcPositionHandler reads it when its message is handled, so a burst of messages all use
	 * the newest position.
	 */
	private int mCurrPos = 0;


	/**
	 * Each bottom-sheet item carries its MenuItem as the tag. The fragment's own handler gets the
	 * first try, and the activity gets the item only when doOptionsItemSelected returns false.
	 */
	private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = (position, icon, itemView, index, tag) -> {
		MenuItem item = (MenuItem) tag;
		if (!doOptionsItemSelected(item)) {
			mActivity.onOptionsItemSelected(item);
		}
	};

	/**
	 * The indexes follow the order in which showDetailBottomSheetDialog adds its items: 0 removes
	 * the radio entry from the queue, and 1 adds it to the favourite radio list. Non-radio tags
	 * are ignored.
	 */
	private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetDetailItemClickListener = (position, icon, itemView, index, tag) -> {
		if (tag instanceof QCL_AudioEntry) {
			QCL_AudioEntry fileItem = (QCL_AudioEntry)tag;
			if (fileItem.getFileType().equals("radio")) {
				if (index == 0) {
					doDelete(fileItem);
				} else if (index == 1) {
					ArrayList<QCL_AudioEntry> tempFileList = new ArrayList<>();
					tempFileList.add(fileItem);
					doAddToMyFavoriteRadioOperation(tempFileList);
				}
			}
		}
	};

	/**
	 * Runs only on the main thread, and only while both the lyric view and its layout are visible.
	 * Otherwise the position update is dropped; the next setCurrentPosition sends a new one.
	 */
	private final Handler setLrcPositionHandler = new Handler(msg -> {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (mLrcView != null && mLrcView.getVisibility() == View.VISIBLE && mLrcLayout != null && mLrcLayout.getVisibility() == View.VISIBLE) {
				mLrcView.updateTime(mCurrPos);
				DebugLog.log("setCurrentPosition lrc:" + mCurrPos);
			}
		}
		return true;
	});

	/**
	 * Keeps the progress dialog instance that the dialog manager creates, so
	 * setPlayerCtrlBtnStatus can dismiss it when a later status arrives.
	 */
	private final QBU_DialogBuilderBase.OnDialogInstCallback mPlayerStatusProgressCallback = dialog -> mPlayerStatusProgressDialog = dialog;

	/**
	 * Listener for the blurred-background request, which is started with submit(), so both
	 * callbacks move their view work onto the UI thread. Each returns false, so Glide still
	 * performs its normal handling after the listener.
	 */
	private final RequestListener<Bitmap> mBackgroundBlurListener = new RequestListener<Bitmap>() {
		@Override
		public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
			// On failure, draws the filtered type icon of the current playback file into a bitmap
			// and blurs that instead. Any exception is only logged.
			try {
				if (mActivity != null) {
					mActivity.runOnUiThread(() -> {
						Bitmap temp = QCL_ScreenUtil.getBitmapWithSVGDrawable(mActivity, IconUtil.getIconFilterDrawableResId(mPlayerManager.getCurrentPlaybackFile(), 4));
						CommonResource.setBlurBackgroundWithSvg(mActivity, temp, mBackgroundBlurImageView);
					});
				}
			} catch (Exception ex) {
				DebugLog.log(ex);
			}
			return false;
		}

		@Override
		public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
			if (mActivity != null) {
				mActivity.runOnUiThread(() -> {
					try {
						// The top-left pixel decides the blur path: a value of 0 sends the bitmap
						// through the same path used for the icon fallback, and any other value
						// uses the plain photo blur.
						int pixel = resource.getPixel(0, 0);
						DebugLog.log("pixels[0]: " + pixel);
						if (pixel == 0) { // transparent top-left pixel
							CommonResource.setBlurBackgroundWithSvg(mActivity, resource, mBackgroundBlurImageView);
						} else {
							CommonResource.setBlurBackground(resource, mBackgroundBlurImageView);
						}
						DebugLog.log("bitmap.getWidth(): " + resource.getWidth() + " || bitmap.getHeight(): " + resource.getHeight());
						DebugLog.log("view.getWidth(): " + mBackgroundBlurImageView.getWidth() + " || view.getHeight(): " + mBackgroundBlurImageView.getHeight());
					} catch (Exception ex) {
						DebugLog.log(ex);
					}
				});
			}
			return false;
		}
	};

	/**
	 * Sets up everything that outlives the views: the server taken from the host activity (null if
	 * it is not a BaseActionBarActivity), the shared player manager and its two listeners, the
	 * multi-zone and cast managers, and the operation-task context. deinit removes the listeners
	 * registered here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		if (mActivity instanceof BaseActionBarActivity) {
			mServer = ((BaseActionBarActivity) mActivity).getServer();
		}

		// The screen starts in cover mode; the list mode is entered through the view-mode menu
		// item.
		mListViewType = false;

		mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
		mPlayerManager.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
		mPlayerManager.setOnAudioErrorListener(mAudioErrorListener);

		// If the audio service is not bound yet, the queue reload waits for the connection. The
		// listener removes itself on the first connect, so the reload runs once.
		if (!mPlayerManager.hasAudioService()) {
			mPlayerManager.setAudioServiceConnectionListener(new AudioPlayerManager.AudioServiceConnectionListener() {
				@Override
				public void onServiceConnect() {
					mPlayerManager.removeAudioServiceConnectionListener();
					updateListItem();
				}

				@Override
				public void onServiceDisconnect() {
				}
			});
		}

		mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

		// multiZoneResultHandler receives multi-zone results until deinit releases it.
		mMultiZoneManager = MultiZoneManager.getInstance(mActivity, multiZoneResultHandler);
        // The cast manager can be null. Each use below checks for that first.
        mCastManager = UILApplication.getCastManager(mActivity.getApplicationContext(), false);
		if (mCastManager != null) {
		    mCastManager.updateFailControl(true);
        }

        // Context shared by every OperationAsyncTask this fragment starts: the list, lyric,
        // favourite and detail-save tasks.
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);

		setHasOptionsMenu(true);
	}

	/**
	 * Transparent toolbar with a dark navigation icon, so the toolbar sits over the cover art.
	 */
	@Override
	public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
		return new QBU_Base.ToolbarDefaultLayout(true, R.color.qbu_color_transparent, R.drawable.ic_icon_nav_menu_dark);
	}

	/**
	 * The action bar is overlaid on the content here. Detail, share, playlist and output-device
	 * actions turn the overlay off, which is why onFragmentResume turns it on again.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mActivity instanceof BaseActionBarActivity) {
			((BaseActionBarActivity) mActivity).enableActionBarOverlay2(true);
		}
	}

    @Override
	public void onFragmentResume() {
		super.onFragmentResume();
		if (mActivity instanceof BaseActionBarActivity) {
			((BaseActionBarActivity) mActivity).enableActionBarOverlay2(true);
			((QBU_Base) mActivity).setActionBarDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Refreshes cover, details, titles, radio layout and button state from the player manager,
	 * since playback may have moved on while the screen was hidden. Any exception is logged so a
	 * partly built view cannot stop the resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		DebugLog.log("onResume");
		try {
			setAudioCover();
			setDetailInfo();
			updateTitleInfo();
			updateRadioPlayerLayout();
			if (mPlayerManager != null) {
				setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
			}

			if (isEnterPause) {
				isEnterPause = false;
				updateListItem();
			}
		} catch (Exception ex) {
			DebugLog.log(ex);
		}
	}

	/**
	 * Marks the pause for onResume and pushes any pending fast rating to the server through the
	 * player manager.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isEnterPause = true;
		updateFastRating();
	}

	/**
	 * Called whenever a new root view is inflated. The first call runs the full init(); later
	 * calls find the new views, clear mCoverLinkId so the cover reloads, and reuse the cached
	 * mFileList and mFileCount. Both paths reset the selection and register the download-status
	 * callback that deinit removes. Always returns false.
	 */
	@Override
	protected boolean init(ViewGroup rootView) {
		mRootView = rootView;
		if (!mInit) {
			init();
		} else {
			mCoverLinkId = "";
			initUI();
			initDetailUI();
			setFileList(mFileList, mFileCount, false);
			initListener();
			updateTitleInfo();
		}
		initSelectedMap(false);
		initDownloadStatusCallback();
		return false;
	}

	/**
	 * Undoes onCreate and init: releases the multi-zone handler, removes the player listeners,
	 * cancels the latest operation task, and empties all three handler queues so no delayed
	 * message runs after teardown. It then closes the action mode and removes the download
	 * callback.
	 */
	@Override
	protected void deinit() {
		if (mMultiZoneManager != null) {
			mMultiZoneManager.release(multiZoneResultHandler);
		}
		if (mPlayerManager != null) {
			mPlayerManager.removePlayerStatusChangeListener(mAudioPlayerStatusListener);
			mPlayerManager.removeAudioErrorListener(mAudioErrorListener);
		}
		if (mOperationTask != null) {
			mOperationTask.cancel(true);
		}
		resultHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		playbackStatusHandler.removeCallbacksAndMessages(null);
        if (mActionMode != null) {
            mActionMode.finish();
        }
        DownloadStatusManager.getInstance().removeCallback(mDownloadStatusCallback);
	}

	@Override
	public String getActionBarTitleString() {
		return mActivity.getString(R.string.str_now_playing);
	}

	/**
	 * Re-lays out the list or cover area for the new orientation. An empty queue brings the notice
	 * back, because the relayout can make the list and cover layouts visible again.
	 */
	@Override
	protected void doConfigurationChanged(Configuration newConfig) {
		displayFilesByViewType(newConfig);
		if (mFileList == null || mFileList.size() <= 0) {
			initNoFileNoticeView(true);
		}

		updateTitleInfo();
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.audio_player_menu, menu);
	}

	/**
	 * Rebuilt on every menu invalidation, except during action mode, which has its own menu.
	 * Visibility depends on the file count, whether the current file is radio, and list versus
	 * cover mode. Every item still visible afterwards, except media route, output device and more,
	 * is moved into a new bottom sheet and hidden from the toolbar.
	 */
	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
        if (mActivity == null || mActionMode != null) {
            return;
        }

		mMenu = menu;
		// The output-device item stays only when the multi-zone manager allows it and
		// QCL_BoxServerUtil.isTASDevice() is false; its icon then reflects the current output
		// mode.
		if (mMultiZoneManager.isCanShowDeviceOutputMenu() && !QCL_BoxServerUtil.isTASDevice()) {
            outputModeIconChange(mMultiZoneManager.getRenderDeviceOutputMode());
		} else {
		    // hide device output menu
			mMenu.findItem(R.id.action_select_output_device).setVisible(false);
		}

        ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> actionMenuItems = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++){
			MenuItem item = menu.getItem(i);
			// Items that are already hidden are skipped entirely, both for the visibility rules
			// and for the bottom sheet.
			if (!item.isVisible()) {
				continue;
			}

			switch (item.getItemId()) {
				case R.id.action_add_to_my_favorite_radio:
					if (isRadioType()) {
						item.setVisible(mFileCount > 0);
					} else {
						item.setVisible(false);
					}
					break;
				case R.id.action_create_share:
				case R.id.action_download:
					if (isRadioType()) {
						item.setVisible(false);
					} else {
						item.setVisible(mFileCount > 0);
					}
					break;
				case R.id.action_add_to_playlist:
				case R.id.action_delete:
				case R.id.action_multi_select:
				case R.id.action_refresh:
					item.setVisible(mListViewType && mFileCount > 0);
					break;
				case R.id.action_remove_from_now_playing:
					item.setVisible(!mListViewType && mFileCount > 0);
					break;
				case R.id.action_view_mode:
					item.setVisible(mFileCount > 0);
					if (mListViewType) {
						item.setIcon(R.drawable.qbu_ic_actionbar_view_module);
					} else {
						item.setIcon(R.drawable.qbu_ic_actionbar_view_list);
					}
					break;
				case R.id.action_custom_more:
				    item.setVisible(mFileCount > 0);
				    break;
				default:
					break;
			}

			// move the remaining visible items into the bottom sheet
			if (item.isVisible() && item.getItemId() != R.id.media_route_menu_item
					&& item.getItemId() != R.id.action_select_output_device && item.getItemId() != R.id.action_custom_more) {
				actionMenuItems.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item));
				if (item.getItemId() != R.id.action_custom_more) {
					item.setVisible(false);
				}
			}
		}
		// Replaces the sheet built on the previous prepare. The more item opens it.
		mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(actionMenuItems, mBottomSheetOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
	}

	/**
	 * Returns true for every handled item, and false for unknown items and for multi-select during
	 * an active action mode, so the bottom-sheet listener can pass the item on to the activity.
	 * fileItem is the current playback file and may be null.
	 */
	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		QCL_AudioEntry fileItem = null;
		if (mPlayerManager != null) {
			fileItem = mPlayerManager.getCurrentPlaybackFile();
		}
		switch (item.getItemId()) {
			case R.id.action_add_to_playlist: {
					doSaveToPlaylist();
				}
				return true;
			case R.id.action_add_to_my_favorite_radio: {
					ArrayList<QCL_AudioEntry> tempFileList = new ArrayList<>();
					tempFileList.add(fileItem);
					doAddToMyFavoriteRadioOperation(tempFileList);
				}
				return true;
			case R.id.action_create_share:
				doCreateShareLink(fileItem);
				return true;
			case R.id.action_delete:
				{
					// Confirming this dialog passes null to doDeleteOperation, which clears the
					// whole queue rather than removing selected rows.
					String message = getResources().getString(R.string.str_delete_nowplayinglist);
					QBU_DialogManagerV2.showAlertDialog(mActivity, message, android.R.drawable.ic_dialog_alert, (dialog, which) -> doDeleteOperation(null), null);
				}
				return true;
			case R.id.action_download:
				if (mPlayerManager != null) {
					// List mode downloads the whole queue. Cover mode downloads only the current
					// file, and only when it is not a radio entry.
					if (mListViewType) {
						doDownloadMultiFile(mPlayerManager.getNowPlayingList());
					} else if (fileItem != null && !isRadioType()) {
						doDownload(fileItem);
					}
				}
				return true;
			case R.id.action_multi_select:
				if (mActionMode != null) {
					break;
				} else {
					// Opens the action mode the same way a long press does. pickModeEvent accepts
					// the null item and skips its folder check.
					pickModeEvent.onItemLongClick(-1, null); //QBU RecycleView's event.
				}
				return true;
			case R.id.action_refresh:
				enterRefreshEvent.onClick(null);
				return true;
			case R.id.action_remove_from_now_playing:
				if (mPlayerManager != null && fileItem != null) {
					doDelete(fileItem);
				}
				return true;
			case R.id.action_select_output_device:
				// The toolbar view of the output-device item is passed as the anchor for the
				// multi-zone switch.
				deviceOutputDeviceOnClickListener.onClick(mActivity.findViewById(R.id.action_select_output_device));
				return true;
			case R.id.action_view_mode:
				viewTypeChanged(!mListViewType);
				return true;
			case R.id.action_custom_more:
			    if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
					mBottomSheetDialogFragment.show(getFragmentManager(), "");
				}
				return true;
			default:
				return false;
		}
		return false;
	}

    /**
     * Back first closes an open action mode and reports it consumed; otherwise the host handles
     * back.
     */
    @Override
    public boolean processBackPressed() {
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }

	/**
	 * Fails fast when the host lacks either callback interface, because later code calls both
	 * without null checks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof PlayerCallbackInterface)) {
			throw new ClassCastException(activity.toString() + " must implement PlayerCallbackInterface");
		}
		mPlayerCallback = (PlayerCallbackInterface) activity;
		try {
			mFragmentCallback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
		}
	}

	/**
	 * In cover mode with no lyrics shown, every touch on the panel is consumed and only logged, so
	 * it does not reach the views beneath. In list or lyric mode it returns false and the touch
	 * passes through.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (mListViewType != false || mIsShowLyric != false ) {
			return false;
		}

		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			DebugLog.log(TAG + "ACTION_DOWN");
			break;
		case MotionEvent.ACTION_MOVE:
			DebugLog.log(TAG + "ACTION_MOVE");
			break;
		case MotionEvent.ACTION_UP:
			DebugLog.log(TAG + "ACTION_UP");
			break;
		}
		return true;
	}

    /**
     * Request code 102 returns from the download-folder permission flow. A non-empty folder path
     * retries the download saved in mDownloadFileList; other request codes are ignored.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 102:
                CommonResource.downloadFolderPermissionActivityResult(mActivity, getActivity(), new DownloadFolderPermissionListener() {
                    @Override
                    public void afterGetDownloadPermission(String folderPath) {
                        if(folderPath != null && !folderPath.isEmpty()) {
                            doDownloadMultiFile(mDownloadFileList);
                        }
                    }
                }, requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Lets the permission UI re-lay itself out for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, AudioPlayerFragment.this, newConfig);
    }

    /**
     * Called from row binding with the player manager's current audio index.
     */
    public static void setCurrentPlayingIndex(int index) {
		mCurrentPlayingIndex = index;
    }

	//////////////////////////////////////////////////////////////////
	//Public method
	//////////////////////////////////////////////////////////////////
	//Show Multi Zone menu Icon
	public void outputModeIconChange(int isChange) {
		// No-op until doPrepareOptionsMenu has stored the menu.
		if (mMenu != null) {
            MenuItem selectDeviceMenuItem = mMenu.findItem(R.id.action_select_output_device);
			MultiZoneUtil.menuItemIconChange(selectDeviceMenuItem, isChange);
		}
	}

	//Key-down events forwarded from the hosting activity.
	public boolean keyDownEvent(int keyCode, KeyEvent msg) {
		// During action mode the menu key is swallowed. All other keys go to the player manager,
		// and false comes back only when there is no manager.
		if (keyCode == KeyEvent.KEYCODE_MENU && mActionMode != null) {
			return true;
		}
		if (mPlayerManager != null) {
			return mPlayerManager.keyDownEvent(keyCode, msg);
		}
		return false;
	}

    //////////////////////////////////////////////////////////////////
    //Protected method
    //////////////////////////////////////////////////////////////////
	protected void showRemoteDeviceName(boolean isChromeCast) {
		// The output device's render name, or an empty name if no device info exists, is formatted
		// into the remote-device label. The label is updated only when the player's output mode is
		// non-zero.
		String renderDeviceName = "";
		if (mMultiZoneManager != null && mMultiZoneManager.getOutputDeviceInfo() != null) {
			renderDeviceName = mMultiZoneManager.getOutputDeviceInfo().getRenderDeviceName();
		}
		String remoteDeviceName = mActivity.getResources().getString(R.string.remote_device_name, renderDeviceName);
		int outputMode = 0;
		if (mPlayerManager != null) {
			outputMode = mPlayerManager.getOutputMode();
		}
		if(outputMode != 0){
			showMultizoneDeviceName(isChromeCast, remoteDeviceName);
		}
	}

	/**
	 * Uses the connected cast device name, or a fixed default label when that name is empty.
	 * Nothing happens without a cast manager.
	 */
	protected void showChromecastDeviceName(boolean isChromeCast) {
		if (mCastManager != null) {
			String strDeviceName = mCastManager.getConnectDeviceName().length() > 0 ? mCastManager.getConnectDeviceName() : "Chromecast";
			String remoteDeviceName = mActivity.getResources().getString(R.string.remote_device_name, strDeviceName);
			showMultizoneDeviceName(isChromeCast, remoteDeviceName);
		}
	}

    //////////////////////////////////////////////////////////////////
    //Private method
    //////////////////////////////////////////////////////////////////
	private void init() {
		// Full first-time setup. The volume dialog must exist before initPlayerCtrl, because
		// setPlayerCtrlBtnStatus calls initVolumeBar for status 4. The manager's cached queue is
		// shown at once through setFileList while updateListItem fetches a fresh copy.
		mInit = true;

		initUI();
		initDetailUI();
		initListener();
		initVolumeCtrl();
		initPlayerCtrl();
		if (mPlayerManager != null) {
			checkIsAllDownloadFile(mPlayerManager.getNowPlayingList());
		}
		updateListItem();
		seekTimeProgressUpdate();
		if (mPlayerManager != null) {
			ArrayList<QCL_AudioEntry> fileList = mPlayerManager.getNowPlayingList();
            if (fileList == null) {
                fileList = new ArrayList<>();
            }
			setFileList(fileList, fileList.size(), false);
		}
		getLyric();

		// Only looks up a View-taking constructor on NowPlayingExtraDataHolder; a missing one is
		// printed and init carries on.
		try {
			NowPlayingExtraDataHolder.class.getDeclaredConstructor(new Class<?>[]{View.class});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds and wires the cover, list, title, rating and overlay views. Swiping down on either
	 * cover goes back, the panel overlay swallows all touches, and both rating bars share one
	 * listener. The list is registered with custom view type 1 backed by
	 * NowPlayingExtraDataHolder.
	 */
	private void initUI() {
		mFileListView = mRootView.findViewById(R.id.player_now_playing_recyclerview);
		initLyricUI();

		mAudioCoverLayoutRoot = mRootView.findViewById(R.id.player_audio_cover_layout_root);
		mAudioCoverLayoutLandscapeRoot = mRootView.findViewById(R.id.player_audio_cover_layout_landscape_root);

		mAudioCoverLayout = mRootView.findViewById(R.id.player_audio_cover_layout);
		mAudioCoverLayoutLandscape = mRootView.findViewById(R.id.player_audio_cover_layout_landscape);

		mAudioCover = mRootView.findViewById(R.id.imageView_AudioCover);
		mAudioCover.setOnTouchListener(onSwipeTouchListener);
		mAudioCoverLandscape = mRootView.findViewById(R.id.imageView_AudioCover_landscape);
		mAudioCoverLandscape.setOnTouchListener(onSwipeTouchListener);

		mCurrPlayDetailLayout = mRootView.findViewById(R.id.player_curr_detail_layout);
		mCurrPlayDetailLayoutLandscape = mRootView.findViewById(R.id.player_curr_detail_layout_landscape);

		mNowPlayingListLayout = mRootView.findViewById(R.id.player_now_playing_list_layout);
		mBackgroundBlurImageView  = mRootView.findViewById(R.id.bg_blur_img);
		initEmptyActionBarHeight();
		displayFilesByViewType(mActivity.getResources().getConfiguration());
        displayLyricMode(mActivity.getResources().getConfiguration(), mIsShowLyric);

		mNumberofFiles = mRootView.findViewById(R.id.FileNumbers);
		mNoticeTextViewLayout = mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        mPanelLayout = mRootView.findViewById(R.id.panelLayout);
        mPanelLayout.setOnTouchListener(this);
        mDisplayPanelLayout = mRootView.findViewById(R.id.displayPanelLayout);
        mPanelOverlay = mRootView.findViewById(R.id.panel_overlay);
        mPanelOverlay.setOnTouchListener(panelOverlayTouchEvent);
        mOverlayProgress = mRootView.findViewById(R.id.progress_overlay);
        mSongTitle = mRootView.findViewById(R.id.player_song_title);
        mArtistTitle = mRootView.findViewById(R.id.player_artist_title);
        mSongTitleLandscape = mRootView.findViewById(R.id.player_song_title_landscape);
        mArtistTitleLandscape = mRootView.findViewById(R.id.player_artist_title_landscape);
        mTimelineLayout = mRootView.findViewById(R.id.timeline_overlay);
        mInfo = mRootView.findViewById(R.id.player_overlay_info);
        mRatingBar = mRootView.findViewById(R.id.rating_bar);
		mRatingBarLandscape = mRootView.findViewById(R.id.rating_bar_land);
		mRatingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);
		mRatingBarLandscape.setOnRatingBarChangeListener(onRatingBarChangeListener);
		mRatingInfoLayout = mRootView.findViewById(R.id.rating_info_layout);
		mRatingInfoLayoutLandscape = mRootView.findViewById(R.id.rating_info_layout_landscape);

        mFileListView.prepare();
		mFileListView.setDisPlayMode(1);
		mFileListView.registerCustomViewType(1, R.layout.element_nowplaying_list_item, NowPlayingExtraDataHolder.class);
	}

	/**
	 * Portrait and landscape detail panels use the same child IDs inside different include roots,
	 * so each lookup is scoped to its own root. The info and close buttons are null-checked
	 * because a layout may lack them. The rating row inside each panel is hidden.
	 */
	private void initDetailUI() {
		//popup-close-button of detail
		mDetailImageView = mRootView.findViewById(R.id.imageView_Info);
        if (mDetailImageView != null) {
            mDetailImageView.setOnClickListener(onPlayerDetailClickListener);
        }
		mDetailCloseLayout = mRootView.findViewById(R.id.close_detail_layout);
		mDetailCloseImageView = mRootView.findViewById(R.id.imageView_Info_close);
        if (mDetailCloseImageView != null) {
            mDetailCloseImageView.setOnClickListener(onPlayerDetailClickListener);
        }
		//for portrait
		mDetailRootView = mRootView.findViewById(R.id.include_detail_layout);
		mDetailTitle = mDetailRootView.findViewById(R.id.detail_info_title);
        mDetailArtist = mDetailRootView.findViewById(R.id.detail_info_artist);
        mDetailAlbum = mDetailRootView.findViewById(R.id.detail_info_album);
        mDetailAlbumArtist = mDetailRootView.findViewById(R.id.detail_info_album_artist);
        mDetailYear = mDetailRootView.findViewById(R.id.detail_info_year);
        mDetailGenre = mDetailRootView.findViewById(R.id.detail_info_genre);
        mDetailDisc = mDetailRootView.findViewById(R.id.detail_info_disc);
        mDetailTrack = mDetailRootView.findViewById(R.id.detail_info_track);
        mDetailFileType = mDetailRootView.findViewById(R.id.detail_info_file_type);
        mDetailDuration = mDetailRootView.findViewById(R.id.detail_info_duration);
        mDetailPath = mDetailRootView.findViewById(R.id.detail_info_path);
        View layoutRating = mDetailRootView.findViewById(R.id.rating_layout);
		layoutRating.setVisibility(View.GONE);
		//for landscape
		mDetailImageViewLandscape = mRootView.findViewById(R.id.imageView_Info_landscape);
        if (mDetailImageViewLandscape != null) {
            mDetailImageViewLandscape.setOnClickListener(onPlayerDetailClickListener);
        }
        mDetailCloseLayoutLandscape = mRootView.findViewById(R.id.close_detail_layout_landscape);
        mDetailCloseImageViewLandscape = mRootView.findViewById(R.id.imageView_Info_close_landscape);
        if (mDetailCloseImageViewLandscape != null) {
            mDetailCloseImageViewLandscape.setOnClickListener(onPlayerDetailClickListener);
        }
        mDetailRootViewLandscape = mRootView.findViewById(R.id.include_detail_layout_landscape);
        mDetailLeftSpaceLandscape = mRootView.findViewById(R.id.left_space_textView_landscape);
        mDetailRightSpaceLandscape = mRootView.findViewById(R.id.right_space_textView_landscape);
        mDetailTitleLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_title);
        mDetailArtistLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_artist);
        mDetailAlbumLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_album);
        mDetailAlbumArtistLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_album_artist);
        mDetailYearLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_year);
        mDetailGenreLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_genre);
        mDetailDiscLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_disc);
        mDetailTrackLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_track);
        mDetailFileTypeLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_file_type);
        mDetailDurationLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_duration);
        mDetailPathLandscape = mDetailRootViewLandscape.findViewById(R.id.detail_info_path);
        View layoutRatingLandscape = mDetailRootViewLandscape.findViewById(R.id.rating_layout);
		layoutRatingLandscape.setVisibility(View.GONE);
	}

	/**
	 * The indicator of the lyric view is turned off. The title, landscape title and close images
	 * share onLyricClickListener, so each one toggles lyric mode.
	 */
	private void initLyricUI() {
		mLrcLayout = mRootView.findViewById(R.id.lrc_layout);
		mLrcView = mRootView.findViewById(R.id.lrc_view);
		mLrcView.setEnableShowIndicator(false);
		mNoLyricLayout = mRootView.findViewById(R.id.no_lyric_layout);
		mNoLyricScrollView = mRootView.findViewById(R.id.no_lyric_scroll_view);
		mNoDynamicLyricTextView = mRootView.findViewById(R.id.no_dynamic_lrc_textView);

		ImageView lyricTitleImg = mRootView.findViewById(R.id.imageView_Lyric);
		ImageView lyricTitleImgLandSpace = mRootView.findViewById(R.id.imageView_Lyric_landscape);
		ImageView lyricCloseImg = mRootView.findViewById(R.id.imageView_Lyric_close);
        lyricTitleImg.setOnClickListener(onLyricClickListener);
        lyricTitleImgLandSpace.setOnClickListener(onLyricClickListener);
        lyricCloseImg.setOnClickListener(onLyricClickListener);
	}

	/**
	 * Every transport button shares playerCtrlEvent, which switches on the view ID. Shuffle, loop
	 * and play or pause icons are set from the manager's current state right away.
	 */
	private void initPlayerCtrl() {
		mImageButtonPlay = mRootView.findViewById(R.id.player_overlay_play);
        mImageButtonPlay.setOnClickListener(playerCtrlEvent);
		mImageButtonPause = mRootView.findViewById(R.id.player_overlay_pause);
        mImageButtonPause.setOnClickListener(playerCtrlEvent);
        mImageButtonPrevious = mRootView.findViewById(R.id.player_overlay_previous);
        mImageButtonPrevious.setOnClickListener(playerCtrlEvent);
        mImageButtonNext = mRootView.findViewById(R.id.player_overlay_next);
        mImageButtonNext.setOnClickListener(playerCtrlEvent);
        mImageButtonShuffle = mRootView.findViewById(R.id.player_overlay_shuffle);
        mImageButtonShuffle.setOnClickListener(playerCtrlEvent);
		setShuffleButton();
		mImageButtonLoop = mRootView.findViewById(R.id.player_overlay_loop);
        mImageButtonLoop.setOnClickListener(playerCtrlEvent);
		setLoopStatusButton();
		mImageButtonVolume = mRootView.findViewById(R.id.player_volume_setting);
		mImageButtonVolume.setOnClickListener(playerCtrlEvent);

		mSeekTimeBar = mRootView.findViewById(R.id.player_overlay_seekbar);
		mSeekTimeBar.setOnSeekBarChangeListener(seekBarChangeEvent);
		checkSeekbarEnableDisable(true);

		mTextViewCurrentPosition = mRootView.findViewById(R.id.player_overlay_time);
		mTextViewAudioDuration = mRootView.findViewById(R.id.player_overlay_length);

		setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
	}

	/**
	 * Builds the volume dialog used for non-local output. It uses the rounded dialog theme when
	 * the device supports it, or theme 0 otherwise, and a tap outside closes it.
	 */
	private void initVolumeCtrl() {
		mVolumeCtrl = getActivity().getLayoutInflater().inflate(R.layout.element_player_volume_ctrl, null);
		mVolumeImg = mVolumeCtrl.findViewById(R.id.volume_img);
        int themeId = QCL_AndroidDevice.isSupportUiRounded()? R.style.qbu_round_corners_dialog : 0;
		mVolumeDialog = new AlertDialog.Builder(getActivity(), themeId)
														.setView(mVolumeCtrl)
														.create();
		mVolumeDialog.setCanceledOnTouchOutside(true);
		mVolumeDialog.setOwnerActivity(getActivity());
		initVolumeBar();
	}

    /**
     * Reads the current and maximum volume from the player manager, or from the system music
     * stream when there is no manager. The bar's listener sees fromUser false for these
     * programmatic sets, so it only updates the mute icon.
     */
    private void initVolumeBar() {
        int currVolume = 0;
        int maxVolume = 0;
        if (mPlayerManager != null) {
            currVolume = mPlayerManager.getCurrentVolume();
            maxVolume = mPlayerManager.getMaxVolume();
        } else {
            currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        mVolumnSeekbar = (SeekBar) mVolumeCtrl.findViewById(R.id.volumeSeekBar);
		mVolumnSeekbar.setOnSeekBarChangeListener(volumnChangeEvent);
		// the range first, else a volume above the old range is cut to it
		mVolumnSeekbar.setMax(maxVolume);
		mVolumnSeekbar.setProgress(currVolume);
		checkVolumeMute(currVolume);

        // Output modes 6 and 3 show the volume but disable dragging the bar.
        if (mPlayerManager != null && (mPlayerManager.getOutputMode() == 6 || mPlayerManager.getOutputMode() == 3)) {
            mVolumeCtrl.findViewById(R.id.volumeSeekBar).setEnabled(false);
        }
    }

    /**
     * Wires the list callbacks: tap plays, long press enters multi-select, image loading fills
     * each row's thumbnail, select toggles mIsSelected, and the info button opens details.
     */
    private void initListener() {
		mFileListView.setOnItemClickListener(singleEvent);
		mFileListView.setOnItemLongClickListener(pickModeEvent);

		mFileListView.setOnImageLoadingListener((position, holder, item) -> {
			QCL_AudioEntry fileItem = (QCL_AudioEntry) item;
			CommonResource.displayImage(mActivity, fileItem, holder, false, 1);
		});

		// Folders cannot be checked. mSelectCount changes only when a flag actually flips:
		// position 2 going from false to true raises it from 0 to 1, and a second true for the
		// same position leaves it at 1.
		mFileListView.setOnItemSelectListener((position, select, item) -> {
			QCL_AudioEntry fileItem = (QCL_AudioEntry) item;
			if (fileItem.getType().equals("folder")) {
				CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
				return;
			}

			if (mIsSelected.get(position) && !select) {
				mSelectCount--;
			} else if (!mIsSelected.get(position) && select) {
				mSelectCount++;
			}
			mIsSelected.put(position, select);
			selectCountChanged(mSelectCount);
		});

		// Radio entries get the small bottom sheet. Other entries get a DetailFragment whose
		// button numbers match the cases in onDetailClickListener; buttons 3 and 4 are added only
		// for remote entries. The action-bar overlay is turned off while the detail page is shown.
		mFileListView.setOnItemInfoClickListener((position, view, item) -> {
			QCL_AudioEntry fileItem = (QCL_AudioEntry) item;
			mDetailSelectedFileItem = fileItem;
			mDetailSelectedFileItemPosition = position;
			if (mDetailSelectedFileItem != null) {
				if (mDetailSelectedFileItem.getFileType().equals("radio")) {
					showDetailBottomSheetDialog(mDetailSelectedFileItem);
				} else {
					if (mFragmentCallback != null) {
						DetailFragment detailFragment = new DetailFragment(mServer, mDetailSelectedFileItem, onDetailClickListener);
						detailFragment.addButton(0);

						if (!mDetailSelectedFileItem.isLocalFile()) {
							detailFragment.addButton(3);
							detailFragment.addButton(4);
						}
						detailFragment.addButton(9);
						mFragmentCallback.onDetailClicked(detailFragment);

						if (mActivity instanceof BaseActionBarActivity) {
						    ((BaseActionBarActivity) mActivity).enableActionBarOverlay2(false);
                        }
					}
				}
			}
		});
	}

	/**
	 * Both items carry the entry as their tag. Their order fixes the indexes read by
	 * mBottomSheetDetailItemClickListener: remove is 0 and favourite is 1.
	 */
	private void showDetailBottomSheetDialog(QCL_AudioEntry fileItem) {
		ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> itemList = new ArrayList<>();
		String removeTitle = getResources().getString(R.string.str_remove_from_now_playing);
		String addToMyFavRadioTitle = getResources().getString(R.string.add_to_my_fav_radio);

		QBU_BottomSheetDialogFragment.QBU_BottomSheetItem bottomSheetItem_remove = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(removeTitle, null, fileItem);
		itemList.add(bottomSheetItem_remove);

		QBU_BottomSheetDialogFragment.QBU_BottomSheetItem bottomSheetAddToMyFavRadio = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(addToMyFavRadioTitle, null, fileItem);
		itemList.add(bottomSheetAddToMyFavRadio);

		mBottomSheetDetailDialogFragment = QBU_BottomSheetDialogFragment.newInstance(itemList, mBottomSheetDetailItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
		mBottomSheetDetailDialogFragment.show(getParentFragmentManager(), "");
	}

	/**
	 * With append, each flag is copied for indexes that existed before and new indexes start
	 * false, while mSelectCount is left alone. For example, three rows with index 1 checked plus
	 * two appended rows give {0:f, 1:t, 2:f, 3:f, 4:f}. Without append, every flag and the count
	 * are reset.
	 */
	private void initSelectedMap(boolean append) {
		if (append) {
			HashMap<Integer, Boolean> backup = new HashMap<>(mIsSelected);
			mIsSelected.clear();
			if (mFileList != null) {
				for (int i = 0; i < mFileList.size(); i++) {
					boolean isSelected = false;
					if (backup != null && backup.containsKey(i)) {
						isSelected = backup.get(i);
					}
					mIsSelected.put(i, isSelected);
				}
			}
		} else {
			mSelectCount = 0;
			mIsSelected.clear();
			if (mFileList != null) {
				for (int i = 0; i < mFileList.size(); i++) {
					mIsSelected.put(i, false);
				}
			}
		}
	}

	/**
	 * Registers the download-status callback with the shared manager; deinit removes it.
	 */
	private void initDownloadStatusCallback() {
		DownloadStatusManager downloadStatusManager = DownloadStatusManager.getInstance();
		downloadStatusManager.addCallback(mDownloadStatusCallback);
	}


	/**
	 * A volume of 0 or below shows the muted icon; anything higher shows the volume-up icon.
	 */
	private void checkVolumeMute(int volume) {
		if (volume <= 0) {
			mVolumeImg.setBackgroundResource(R.drawable.ic_icon_volume_off);
		} else {
			mVolumeImg.setBackgroundResource(R.drawable.ic_icon_volume_up);
		}
	}

	/**
	 * Re-reads the volume before each showing, because the output may have changed it since the
	 * dialog was last open.
	 */
	private void updateVolumeCtrl() {
		if (mVolumeDialog != null) {
			initVolumeBar();
			mVolumeDialog.show();
		}
	}

	//////////////////////////////////////////////////////////////////
	//Private method for QBU view
	//////////////////////////////////////////////////////////////////
	private void selectCountChanged(final int count) {
		// No-op outside action mode. The update is posted to the main looper, sets the title to
		// the count (or no title at zero), and invalidates the action mode so onPrepareActionMode
		// rebuilds item visibility and the bottom sheet.
		if (null == mActionMode) {
			return;
		}

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				mSelectCount = count;
				mActionMode.setTitle(mSelectCount > 0 ? String.valueOf(mSelectCount) : null);
				mActionMode.invalidate();
			}
		});
	}

	//////////////////////////////////////////////////////////////////
	//Private method for multi-select operation
	//////////////////////////////////////////////////////////////////
	private void processDownloadMultiFile() {
		// Acts only when at least one row is checked, and closes the action mode after handing the
		// list off. The next two methods follow the same pattern for playlist and share.
		ArrayList<QCL_AudioEntry> fileList = getCheckedItemList();
		if (fileList.size() > 0) {
			doDownloadMultiFile(fileList);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	private void processSaveToPlaylistMultiFile() {
		ArrayList<QCL_AudioEntry> fileList = getCheckedItemList();
		if (fileList.size() > 0) {
			doSaveToPlaylist(fileList);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	private void processCreateShareMultiFile() {
		ArrayList<QCL_AudioEntry> fileList = getCheckedItemList();
		if (fileList.size() > 0) {
			doCreateShareLink(fileList);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	/**
	 * The message names the file when one row is checked and gives the count otherwise. Nothing is
	 * removed until the dialog is confirmed.
	 */
	private void showRemoveMultiFileFromNowPlayingDialog() {
		final ArrayList<QCL_AudioEntry> fileList = getCheckedItemList();
		if (fileList.size() <= 0) {
			return;
		}
		String message = fileList.size() == 1
				? getString(R.string.really_delete, fileList.get(0).getName())
				: getString(R.string.really_delete_multiselect, fileList.size());
		QBU_DialogManagerV2.showAlertDialog(mActivity, message, android.R.drawable.ic_dialog_alert, (dialog, which) -> deleteMultiFile(fileList), null);
	}

	/**
	 * Removes the checked rows from the queue, then closes the action mode, which clears the
	 * selection.
	 */
	private void deleteMultiFile(ArrayList<QCL_AudioEntry> fileItemList) {
		if (fileItemList != null && fileItemList.size() > 0) {
			doDeleteOperation(fileItemList);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	//private method for SeekBar and Overlay
	//////////////////////////////////////////////////////////////////
	private void checkSeekbarEnableDisable(boolean isEnable) {
		// A player that cannot seek always gets a disabled bar, whatever is requested. The request
		// itself only decides for players that can seek.
		if (mSeekTimeBar != null) {
			boolean enable = isEnable;
			// Disable seek bar if player can not seek
			if (mPlayerManager != null && !mPlayerManager.canSeek()) {
				enable = false;
			}
			mSeekTimeBar.setEnabled(enable);
		}
	}

	/**
	 * Runs only while the overlay is showing: fades out the progress overlay, hides the action bar
	 * through the host callback, dims the system bars, dismisses the volume dialog and clears the
	 * showing flag.
	 */
	private void hideOverlay() {
        if (getActivity() == null) {
            return;
        }

	    if (mShowingOverlay) {
            mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mOverlayProgress.setVisibility(View.INVISIBLE);
            mPlayerCallback.hideActionBar(true);
            ((QBU_Toolbar) getActivity()).fullscreenOnSystemBarDimmedMode(true);
            mVolumeDialog.dismiss();
			showActionBar(false);
            mShowingOverlay = false;
        }
	}

    /**
     * Uses the support action bar for AppCompat hosts and the framework action bar otherwise.
     */
    private void showActionBar(boolean bflag) {
        if (mActivity instanceof AppCompatActivity) {
            if (bflag) {
                ((AppCompatActivity) mActivity).getSupportActionBar().show();
            } else {
                ((AppCompatActivity) mActivity).getSupportActionBar().hide();
            }
        } else {
            if (bflag) {
                mActivity.getActionBar().show();
            } else {
                mActivity.getActionBar().hide();
            }
        }
    }

	private void showOverlay() {
		showOverlay(OVERLAY_INFINITE);
	}

	/**
	 * The timeout is in milliseconds. Each call undims the system bars; only the first call after
	 * hiding shows the overlay and action bar. A non-zero timeout replaces any pending FADE_OUT,
	 * so showOverlay(8000) hides the overlay 8 seconds after the latest call.
	 */
	private void showOverlay(int timeout) {
	    if (getActivity() == null) {
	        return;
        }

		if (getActivity() instanceof QBU_Toolbar) {
			((QBU_Toolbar)getActivity()).fullscreenOnSystemBarDimmedMode(false);
		}

		if (!mShowingOverlay) {
            mShowingOverlay = true;
			mPlayerCallback.hideActionBar(false);
			mOverlayProgress.setVisibility(View.VISIBLE);
            showActionBar(true);
		}

		Message msg = mHandler.obtainMessage(FADE_OUT);
		if (timeout != OVERLAY_INFINITE) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		} else {
			mHandler.removeMessages(FADE_OUT);
		}
	}

	/**
	 * Adds or clears the window's full-screen flag.
	 */
	private void hidingStatusBar(boolean hide) {
	    if (getActivity() == null) {
	        return;
        }

		if(hide){
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
	}

	/**
	 * The fade animation plays only if the info text is visible; the text is hidden either way.
	 */
	private void fadeOutInfo() {
	    if (getActivity() == null) {
	        return;
        }

		if(mInfo.getVisibility() == View.VISIBLE){
			mInfo.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		}
		mInfo.setVisibility(View.INVISIBLE);
	}

    /**
     * Sends a single progress refresh when the player status is 1 or 2, and a list-ready check
     * (11) when the queue is ready. Nothing here repeats on a timer.
     */
    private void seekTimeProgressUpdate() {
        if (mPlayerManager != null) {
            if (mPlayerManager.getPlayerStatus() == 1
                    || mPlayerManager.getPlayerStatus() == 2) {
                mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
            }

            if (mPlayerManager.isNowPlayinglistReady()) {
                playbackStatusHandler.sendEmptyMessage(11);
            }
        }
    }

    /**
     * A negative duration sets the bar's maximum to 100 and passes the negative value to the
     * duration text. A right margin sized for the duration is applied.
     */
    private void setAudioDuration(int duration) {
		if(mSeekTimeBar != null){
            mSeekTimeBar.setMax(duration > -1 ? duration : 100);
            setSeekBarMargin(duration, false, true);
        }
		if(mTextViewAudioDuration != null){
            mTextViewAudioDuration.setText(CommonResource.getTransformAudioDuration(Integer.toString(duration)));
        }
	}

	/**
	 * A negative position shows 0 on the bar, but the raw value is still stored in mCurrPos and
	 * shown as text. Each call also queues a lyric position update.
	 */
	private void setCurrentPosition(int position) {
		if(mSeekTimeBar != null){
            mSeekTimeBar.setProgress(position > -1 ? position : 0);
            setSeekBarMargin(position, true, false);
        }
		mCurrPos = position;
		setLrcPositionHandler.sendEmptyMessage(0);
		if(mTextViewCurrentPosition != null){
            mTextViewCurrentPosition.setText(CommonResource.getTransformAudioDuration(Integer.toString(position)));
        }
	}

	/**
	 * The margin gives room for the thumb: 25 dp normally, and 40 dp once the value reaches one
	 * hour, 3,600,000 ms. For example, 3,599,999 gives 25 dp and 3,600,000 gives 40 dp. Only the
	 * requested side gets a size; the others are passed as -1.
	 */
	private void setSeekBarMargin(int currPos, boolean setLeftMargin, boolean setRightMargin) {
		int thumbWidth = 25;
		if (currPos >= 3600 * 1000) {
			thumbWidth = 40;
		}

		CommonResource.setMargins(mSeekTimeBar,
				setLeftMargin ? CommonResource.convertDpToPx(thumbWidth, mActivity) : -1, -1,
				setRightMargin ? CommonResource.convertDpToPx(thumbWidth, mActivity) : -1, -1);
	}

	/**
	 * Adds an hour field when the track is an hour or longer but the position is not. For duration
	 * 4,000,000 and position 90,000, 4,000,000/1000/3600 = 1 and 90,000/1000/3600 = 0, so "00:" is
	 * prepended.
	 */
	private void setCurrentPosition(int position, int duration) {
		mSeekTimeBar.setProgress(position > -1 ? position : 0);
		String timeStr = CommonResource.getTransformAudioDuration(Integer.toString(position));
		if (duration / 1000 / 3600 > 0 && position / 1000 / 3600 == 0) {
			timeStr = "00:" + timeStr;
		}
		mTextViewCurrentPosition.setText(timeStr);
	}

	//for UI
	private void setPlayerCtrlBtnStatus(int status) {
		// Maps a player status code onto button enablement, play or pause visibility, the seek bar
		// and the progress dialog. Status 4 disables both buttons, resets time and duration to -1,
		// and shows the dialog; 21 also shows it; 22, 23, 0, 1, 2, 3 and 5 dismiss it. Next and
		// previous are re-checked for every code. Exceptions are logged, so a call before the
		// buttons exist does nothing.
		mActivity = getActivity();
		try {
			if (status == 4) {
				mImageButtonPause.setEnabled(false);
				mImageButtonPlay.setEnabled(false);
				checkSeekbarEnableDisable(false);
				mImageButtonPlay.setVisibility(View.GONE);
				mImageButtonPause.setVisibility(View.VISIBLE);
				initVolumeBar();
			} else if (status == 1 || status == 5) {
				mImageButtonPlay.setEnabled(true);
				mImageButtonPause.setEnabled(true);
				checkSeekbarEnableDisable(true);
				mImageButtonPlay.setVisibility(View.GONE);
				mImageButtonPause.setVisibility(View.VISIBLE);
			} else if (status == 2) {
				mImageButtonPause.setEnabled(true);
				mImageButtonPlay.setEnabled(true);
				mImageButtonPlay.setVisibility(View.VISIBLE);
				mImageButtonPause.setVisibility(View.GONE);
			} else if (status == 3 || status == 0) {
				mImageButtonPlay.setEnabled(true);
				mImageButtonPause.setEnabled(true);
				checkSeekbarEnableDisable(false);
				mImageButtonPlay.setVisibility(View.VISIBLE);
				mImageButtonPause.setVisibility(View.GONE);
			} else if (status == 9){
                checkSeekbarEnableDisable(false);
            }
			checkPlayerButtonStatus();
			if (status == 21) {
				QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, mPlayerStatusProgressCallback);
			} else if (status == 22 || status == 23) {
				if (mPlayerStatusProgressDialog != null && mPlayerStatusProgressDialog.isShowing()) {
					mPlayerStatusProgressDialog.dismiss();
				}
			} else {
				if (status == 4) {
					setCurrentPosition(-1);
					setAudioDuration(-1);
					QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, mPlayerStatusProgressCallback);
				}
				if (status == 0 || status == 1 || status == 2 || status == 3 || status == 5) {
					if (mPlayerStatusProgressDialog != null && mPlayerStatusProgressDialog.isShowing()) {
						mPlayerStatusProgressDialog.dismiss();
					}
				}
			}
		} catch (Exception ex) {
			DebugLog.log(ex);
		}
	}

	/**
	 * Showing the notice hides the list and both cover roots but still refreshes the cover. Hiding
	 * it lets displayFilesByViewType decide which layout returns.
	 */
	private void initNoFileNoticeView(boolean show) {
		TextView noFileTextView = mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
		noFileTextView.setText(R.string.there_is_no_music_in_now_playing);

		if (show) {
			mNowPlayingListLayout.setVisibility(View.GONE);
			mAudioCoverLayoutRoot.setVisibility(View.GONE);
			mAudioCoverLayoutLandscapeRoot.setVisibility(View.GONE);
			setAudioCover();
			mNoticeTextViewLayout.setVisibility(View.VISIBLE);
		} else {
			displayFilesByViewType(mActivity.getResources().getConfiguration());
			mNoticeTextViewLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Duration comes from the current entry's play-time string, with an empty string read as 0.
	 * The bar's progress is set to 0 twice, once through setCurrentPosition and once directly.
	 */
	private void resetProgress() {
		setCurrentPosition(0);
		if (mPlayerManager != null && mPlayerManager.getCurrentPlaybackFile() != null) {
			String durationStr = mPlayerManager.getCurrentPlaybackFile().getAudioPlayTime();
			int duration = durationStr.equals("") ? 0 : Integer.parseInt(durationStr);
			setAudioDuration(duration);
		} else {
			setAudioDuration(0);
		}
		if (mSeekTimeBar != null) {
			mSeekTimeBar.setProgress(0);
		}
	}

    //for control button
    private void setLoopStatusButton() {
		// Repeat modes 0, 1 and 2 each have an icon; any other value leaves the icon as it was.
		// Next and previous are re-checked afterwards.
		int loopMode = 0;
		if (mPlayerManager != null) {
			loopMode = mPlayerManager.getRepeatMode();
			switch (loopMode) {
				case 1:
					mImageButtonLoop.setBackgroundResource(R.drawable.ic_icon_mc_loopsingle);
					break;
				case 2:
					mImageButtonLoop.setBackgroundResource(R.drawable.ic_icon_mc_loop_on);
					break;
				case 0:
					mImageButtonLoop.setBackgroundResource(R.drawable.ic_icon_mc_loop_off);
					break;
				default:
					break;
			}
			checkPlayerButtonStatus();
		}
	}

    /**
     * Cycles the repeat mode through (mode + 1) % 3, so 0 goes to 1, 1 to 2, and 2 back to 0, and
     * then redraws the icon.
     */
    private void changeLoopStatus() {
		if (mPlayerManager != null) {
			int loopMode = mPlayerManager.getRepeatMode();
			loopMode = (loopMode + 1) % 3;
			switch (loopMode) {
				case 1:
					mPlayerManager.setRepeatMode(1);
					break;
				case 2:
					mPlayerManager.setRepeatMode(2);
					break;
				case 0:
					mPlayerManager.setRepeatMode(0);
					break;
				default:
					break;
			}
			setLoopStatusButton();
		}
	}

	/**
	 * Shuffle mode 1 shows the shuffle icon and 0 the sequence icon; other values leave it
	 * unchanged.
	 */
	private void setShuffleButton() {
		int shuffleMode = 0;
		if (mPlayerManager != null) {
			shuffleMode = mPlayerManager.getShuffleMode();
			switch (shuffleMode) {
				case 1:
					mImageButtonShuffle.setBackgroundResource(R.drawable.ic_icon_mc_shuffle);
					break;
				case 0:
					mImageButtonShuffle.setBackgroundResource(R.drawable.ic_icon_mc_sequence);
					break;
				default:
					break;
			}
			checkPlayerButtonStatus();
		}
	}

    /**
     * Toggles shuffle through (mode + 1) % 2, redraws the icon, and reloads the queue.
     */
    private void changeShuffleStatus() {
		if (mPlayerManager != null) {
			int shuffleMode = mPlayerManager.getShuffleMode();
			shuffleMode = (shuffleMode + 1) % 2;
			switch (shuffleMode) {
				case 1:
					mPlayerManager.setShuffleMode(1);
					break;
				case 0:
					mPlayerManager.setShuffleMode(0);
					break;
				default:
					break;
			}
			setShuffleButton();
            updateListItem();
		}
	}

	/**
	 * Next and previous are enabled only when the manager reports a track in that direction.
	 */
	private void checkPlayerButtonStatus() {
		if (mPlayerManager != null) {
			mImageButtonNext.setEnabled(mPlayerManager.hasNext());
			mImageButtonPrevious.setEnabled(mPlayerManager.hasPrevious());
		}
	}

	/**
	 * Ignored once the fragment is detached. With append, media is added to the current list;
	 * otherwise mFileList becomes media itself, or an empty list when media is null. Count, notice
	 * and selection updates run only on the main thread. The all-local check and list redraw run
	 * only for non-null media.
	 */
	private void setFileList(ArrayList<QCL_AudioEntry> media, int count, boolean append) {
		if (!isAdded()) {
			return;
		}
		if (append && mFileList != null) {
			mFileList.addAll(media);
		} else {
			mFileList = media;
		}
        if (mFileList == null) {
            mFileList = new ArrayList<>();
        }
		mFileCount = count;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setNumberOfFilesText(mFileList != null ? mFileList.size() : 0, mFileCount, false);

            if (mActionMode == null) {
                updateActionbarStatus();
            }

			if (media != null && media.size() > 0) {
				initNoFileNoticeView(false);
				// A fresh non-empty list rebuilds mIsSelected so its keys match the new indexes.
				initSelectedMap(append);
			} else {
				initNoFileNoticeView(true);
			}
		}
		if (media != null) {
            checkIsAllDownloadFile(mFileList);
	        updateFileListView();
        }
	}

	/**
	 * Produces "shown/total items", for example "20/57 items"; the loading flag replaces the whole
	 * text with the loading string.
	 */
	private void setNumberOfFilesText(int count, int totalCount, boolean isLoading) {
		String text = "";
        text += count + "/" + totalCount + " " + mActivity.getResources().getString(R.string.items);
        if (isLoading) {
        	text = mActivity.getResources().getString(R.string.str_loading);
        }
		mNumberofFiles.setText(text);
	}

	/**
	 * Redraws the list only on the main thread, and only once a list exists.
	 */
	public void updateFileListLayout() {
		if (Looper.myLooper() == Looper.getMainLooper() && mFileList != null) {
			updateFileListView();
		}
	}

	private void updateActionbarStatus() {
		updateActionbarIcon();
	}

	/**
	 * An all-local queue is taken straight from the player manager; otherwise the list comes from
	 * the rating-then-list task chain. Either way, a ready queue also triggers the list-ready
	 * handling (11).
	 */
	private void updateListItem() {
		if (!mIsAllDownloadFile) {
			doGetOperationTask();
		} else {
			if (mPlayerManager != null) {
				setFileList(mPlayerManager.getNowPlayingList(), mPlayerManager.getNowPlayingList().size(), false);
			} else {
				doGetOperationTask();
			}
		}

		if (mPlayerManager.isNowPlayinglistReady()) {
			DebugLog.log("EmptyListCheck - onUpdateListItem");
			playbackStatusHandler.sendEmptyMessage(11);
		}
	}

	/**
	 * Volume steps apply only in output mode 0; other modes are left unchanged.
	 */
	private void audioVolumeUp() {
		int outputMode = 0;
		if (mPlayerManager != null) {
			outputMode = mPlayerManager.getOutputMode();
		}
		if (outputMode == 0) {
			mPlayerManager.volumeUp();
		}
	}

	private void audioVolumeDown() {
		int outputMode = 0;
		if (mPlayerManager != null) {
			outputMode = mPlayerManager.getOutputMode();
		}
		if (outputMode == 0) {
			mPlayerManager.volumeDown();
		}
	}

	/**
	 * The artist line falls back to the album, then to an empty string: artist "" with album
	 * "Live" shows "Live". Nothing changes when the fragment is detached or nothing is playing.
	 */
	private void updateTitleInfo() {
		if (!isAdded()) {
			return;
		}

		QCL_AudioEntry audioFileItem = mPlayerManager.getCurrentPlaybackFile();
        if (audioFileItem == null) {
            return;
        }
        String title = StringUtil.getAudioTitle(audioFileItem);
        String artist = audioFileItem.getArtist();
        String album = audioFileItem.getAlbum();
        if (artist == null || artist.equals("")) {
            if (album == null || album.equals("")) {
                artist = "";
            } else {
                artist = album;
            }
        }

        if (mSongTitle != null) {
			mSongTitle.setText(title);
		}
		if (mArtistTitle != null) {
			mArtistTitle.setText(artist);
		}
		if (mSongTitleLandscape != null) {
			mSongTitleLandscape.setText(title);
		}
		if (mArtistTitleLandscape != null) {
			mArtistTitleLandscape.setText(artist);
		}
	}

	/**
	 * Shows or hides both the portrait and the landscape rating bar together.
	 */
	private void showRatingBar(boolean oneline) {
        if (mRatingBar == null || mRatingBarLandscape == null) {
			return;
		}
		mRatingBar.setVisibility(oneline ? View.VISIBLE : View.GONE);
        mRatingBarLandscape.setVisibility(oneline ? View.VISIBLE : View.GONE);
	}

	private void updateRatingBar(float rating) {
		if (mRatingBar != null) {
			mRatingBar.setRating(rating);
		}
		if (mRatingBarLandscape != null) {
			mRatingBarLandscape.setRating(rating);
		}
	}

	private void updateFastRating() {
		updateFastRating(null);
	}

	/**
	 * Hands any pending fast rating to the player manager; a non-null callback lets the caller
	 * continue once that task ends.
	 */
	private void updateFastRating(OperationTaskCallback taskCallback) {
		if (mPlayerManager != null) {
			mPlayerManager.updateFastRating(taskCallback);
		}
	}

	/**
	 * Clears the current lyrics and shows the loading text as the lyric view's empty content until
	 * updateLyric arrives.
	 */
	private void resetLyric() {
		if (mLrcView != null) {
			showNoLyric(false, "");
			mLrcView.setLrcData(CommonResource.parseLrcFromStr(""));
			mLrcView.setEmptyContent(getString(R.string.str_loading));
		}
	}

	/**
	 * Three outcomes: text that parses into timed lines scrolls in the lyric view; non-empty text
	 * with no timed lines is shown as static text; null or empty text shows the no-lyrics message.
	 */
	private void updateLyric(String lyricText) {
		if (mLrcView != null) {
			if (!TextUtils.isEmpty(lyricText)) {
				List<Lrc> lyricList = CommonResource.parseLrcFromStr(lyricText);
				if (!lyricList.isEmpty()) {
					showNoLyric(false, "");
					mLrcView.setLrcData(lyricList);
				} else {
					showNoLyric(true, lyricText);
				}
			} else {
				showNoLyric(true, "");
			}
		}
	}

	/**
	 * Switches between the lyric view and the no-lyric layout. An empty string centres the
	 * no-lyrics message; other text is pinned to the top and the scroll view is reset to its
	 * start.
	 */
	private void showNoLyric(boolean isShowNoLyric, String strNoLyrics) {
		if (mNoLyricLayout != null && mLrcView != null) {
			mNoLyricLayout.setVisibility(isShowNoLyric ? View.VISIBLE : View.GONE);
			mLrcView.setVisibility(isShowNoLyric ? View.GONE : View.VISIBLE);

			if (isShowNoLyric && mNoDynamicLyricTextView != null && mNoLyricScrollView != null) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mNoDynamicLyricTextView.getLayoutParams();
				if (TextUtils.isEmpty(strNoLyrics)) {
					mNoDynamicLyricTextView.setText(mActivity.getResources().getString(R.string.no_lyrics));
					layoutParams.gravity = Gravity.CENTER;
				} else {
					mNoDynamicLyricTextView.setText(strNoLyrics);
					layoutParams.gravity = Gravity.TOP;
					mNoLyricScrollView.scrollTo(0, 0);
				}
				mNoDynamicLyricTextView.setLayoutParams(layoutParams);
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	//Private method for bottom-sheet-operation
	//////////////////////////////////////////////////////////////////
	private void doDelete(QCL_AudioEntry entry) {
		// A null entry clears the whole queue rather than removing one row.
		ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
		if (entry != null) {
			fileList.add(entry);
			doDeleteOperation(fileList);
		} else {
			doDeleteOperation(null);
		}
	}

	/**
	 * Wraps the single item in a list; nothing happens without a player manager.
	 */
	private void doCreateShareLink(QCL_AudioEntry item) {
		if (mPlayerManager != null) {
			ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
			fileList.add(item);
			doCreateShareLink(fileList);
		}
	}

	/**
	 * The overlay is turned off after handing the list to the player manager, which runs the share
	 * flow.
	 */
	private void doCreateShareLink(ArrayList<QCL_AudioEntry> fileList) {
		if (mPlayerManager != null) {
			mPlayerManager.addToShareLink(mActivity, fileList, null);
		}
		if (mActivity instanceof BaseActionBarActivity) {
			((BaseActionBarActivity) mActivity).enableActionBarOverlay2(false);
        }
	}

	private void doDownload(QCL_AudioEntry item) {
		if (mPlayerManager != null && item != null){
			ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
			fileList.add(item);
			doDownloadMultiFile(fileList);
		}
	}

	/**
	 * Without download-folder permission the list is kept for onActivityResult and nothing is
	 * downloaded now. Otherwise the folder is ensured and the storage permission is checked
	 * asynchronously. Inside the grant, the list is copied so that dropping local radio entries
	 * leaves the caller's list intact.
	 */
	private void doDownloadMultiFile(final ArrayList<QCL_AudioEntry> fileList) {
    	if (fileList == null || fileList.size() == 0) {
    		return;
		}
        if (!CommonResource.hasDownloadFolderPermission(this, mActivity)) {
        	mDownloadFileList = fileList;
        	return;
		}
        FileListManagerUtil.ensureDownloadFolderExist(mActivity);
        CommonResource.checkStoragePermission(mActivity, isGranted -> {
                if (isGranted && mPlayerManager != null) {
					int notifyTransferNotifyId = CommonResource.cvtStringToId(mActivity.getPackageName() + "transfer_summary_id");
					CommonResource.checkPushNotifyPermission(mActivity, true, null);
					CommonResource.initChannel(mActivity, notifyTransferNotifyId, R.string.str_music_player_channel);
					ArrayList<QCL_AudioEntry> tempList = new ArrayList<>(fileList);
					// When local radio entries were dropped, a warning is shown. If nothing
					// remains, only the warning appears; otherwise the download starts when the
					// dialog's confirm button is pressed.
					if (CommonResource.checkAndRemoveLocalRadioFile(tempList)) {
						String warningStr = getString(R.string.warning);
						String skipRadioMsg = mActivity.getString(R.string.skip_local_radio_file);
						if (tempList.isEmpty()) {
							QBU_DialogManagerV2.showAlertDialog3(mActivity, warningStr, skipRadioMsg, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
							return;
						} else {
							QBU_DialogManagerV2.showAlertDialog3(mActivity, warningStr, skipRadioMsg, android.R.drawable.ic_dialog_alert, true, (dialog, which) -> {
								if (tempList.size() > 0) {
									mPlayerManager.addToDownload(mActivity, tempList, resultHandler, true);
								}
							}, null, null, true, false);
						}
					} else {
						if (tempList.size() > 0) {
							mPlayerManager.addToDownload(mActivity, tempList, resultHandler, true);
						}
					}
				}
            });
	}

	/**
	 * A null list clears the queue and refreshes progress at once. Otherwise the given rows are
	 * removed, with errors reported to resultHandler. In both cases the list reloads and the
	 * action bar updates.
	 */
	private void doDeleteOperation(ArrayList<QCL_AudioEntry> fileList) {
		if (mPlayerManager != null) {
			if (fileList != null) {
				mPlayerManager.deleteNowPlayingListItems(fileList, resultHandler);
			} else {
				mPlayerManager.clearNowPlayingList();
				mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
			}
			updateListItem();
			updateActionbarStatus();
		}
	}

	// Saves the pending fast rating first, then reloads the now playing list.
	private void doGetOperationTask() {
		// The list task starts only from onCompleted, so a cancelled rating task leaves the list
		// as it was.
		OperationTaskCallback taskCallback = new OperationTaskCallback() {
			@Override
			public void onPreparing() {
			}
			@Override
			public void onCompleted(OperationTaskResult result) {
				doGetNowPlayingListOperation();
			}
			@Override
			public void onCancelled() {
			}
		};
		updateFastRating(taskCallback);
	}

	/**
	 * Each task replaces mOperationTask, and deinit cancels only the latest one.
	 */
	private void doGetNowPlayingListOperation() {
		OperationTaskParam initParam = new OperationTaskParam.Builder()
				.build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, initParam, mOperationTaskCallback);
		mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_NOW_PLAYING_LIST);
	}

	/**
	 * Copies the whole queue before saving it to a playlist.
	 */
	private void doSaveToPlaylist() {
		if (mPlayerManager != null) {
			ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
			fileList.addAll(mPlayerManager.getNowPlayingList());
			doSaveToPlaylist(fileList);
		}
	}

	/**
	 * Works on a copy, like doDownloadMultiFile. Local radio entries are dropped with a warning,
	 * and the remaining entries are added only after the dialog is confirmed. The overlay is
	 * turned off once the add is requested.
	 */
	private void doSaveToPlaylist(ArrayList<QCL_AudioEntry> fileList) {
		if (mPlayerManager != null && fileList != null) {
		    final ArrayList<QCL_AudioEntry> tempList = new ArrayList<>(fileList);
			if (CommonResource.checkAndRemoveLocalRadioFile(tempList)) {
				String warningStr = mActivity.getString(R.string.warning);
				String skipRadioMsg = mActivity.getString(R.string.skip_local_radio_file);
				if (tempList.isEmpty()) {
					QBU_DialogManagerV2.showAlertDialog3(mActivity, warningStr, skipRadioMsg, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
					return;
				} else {
					QBU_DialogManagerV2.showAlertDialog3(mActivity, warningStr, skipRadioMsg, android.R.drawable.ic_dialog_alert, true, (dialog, which) -> {
						if (tempList != null && tempList.size() > 0) {
							mPlayerManager.addToPlaylist(mActivity, tempList, resultHandler, true);
						}
						if (mActivity instanceof BaseActionBarActivity) {
							((BaseActionBarActivity) mActivity).enableActionBarOverlay2(false);
						}
					}, null, null, true, false);
				}
			} else {
				if (tempList.size() > 0) {
					mPlayerManager.addToPlaylist(mActivity, tempList, resultHandler, true);
					if (mActivity instanceof BaseActionBarActivity) {
						((BaseActionBarActivity) mActivity).enableActionBarOverlay2(false);
					}
				}
			}
		}
	}

	/**
	 * Runs the save-detail task with no callback, so its result is not used here.
	 */
	private void doSaveInfoOperation(QCL_AudioEntry fileItem) {
		DebugLog.log("doSaveInfoOperation()");
		if (fileItem != null) {
			ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
			fileList.add(fileItem);
			OperationTaskParam initParam = new OperationTaskParam.Builder().setFileItemList(fileList).build();
			mOperationTask = new OperationAsyncTask(mTaskInitInfo, initParam, null);
			mOperationTask.execute(OperationTaskDefineValue.ActionCode.SAVE_DETAIL_INFO);
		}
	}

	/**
	 * Results are ignored once the fragment is detached. Only a zero action result applies data: a
	 * list with entries and a positive total replaces the queue, otherwise the queue is cleared;
	 * lyrics go to updateLyric; the favourite add shows a success toast. A failed lyric fetch
	 * shows the no-lyrics message.
	 */
	private final OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
		@Override
		public void onPreparing() {
		}
		@Override
		public void onCompleted(OperationTaskResult result) {
			if (!isAdded()) {
				return;
			}
			if (result.getActionResult() == 0) {
				if (result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_NOW_PLAYING_LIST) {
					QCL_AudioListInfo audioListInfo = result.getAudioListInfo();
					if (audioListInfo.getAudioEntryList().size() > 0 && audioListInfo.getTotalCounts() > 0) {
						setFileList(audioListInfo.getAudioEntryList(), audioListInfo.getTotalCounts(), false);
					} else {
						setFileList(null, 0, false);
					}
					updateTitleInfo();
				} else if (result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_LYRIC) {
					updateLyric((String) result.getResultData());
				} else if (result.getActionCode() == OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE) {
					CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.str_message_succeeded), Toast.LENGTH_SHORT);
				}
			} else {
				if (result.getActionCode() == OperationTaskDefineValue.ActionCode.GET_LYRIC) {
					updateLyric(null);
				}
			}
		}
		@Override
		public void onCancelled() {
		}
	};

	/**
	 * Always returns an empty string; the lyric text arrives later through mOperationTaskCallback.
	 * A null entry starts no task.
	 */
	private String doGetLyricOperation(QCL_AudioEntry fileItem) {
		DebugLog.log("doGetLyricOperation()");
		if (fileItem != null) {
			ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
			fileList.add(fileItem);
			OperationTaskParam initParam = new OperationTaskParam.Builder()
					.setFileItemList(fileList)
					.build();
			mOperationTask = new OperationAsyncTask(mTaskInitInfo, initParam, mOperationTaskCallback);
			mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_LYRIC);
			return "";
		}
		return "";
	}

	/**
	 * The favourite radio page is flagged for refresh before the task starts, whether or not the
	 * task succeeds.
	 */
	private void doAddToMyFavoriteRadioOperation(ArrayList<QCL_AudioEntry> fileList) {
		CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.MY_FAVORITE_RADIO, true);
		OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE;
		OperationTaskParam param = new OperationTaskParam.Builder().setFileItemList(fileList).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
		mOperationTask.execute(actionCode);
	}


	/**
	 * Cover views are looked up again if missing. Reloading happens only when the current entry's
	 * link ID differs from mCoverLinkId. The blurred background loads from the generated cover URL
	 * through Glide, keeping decoded resources on disk and allowing the memory cache. An empty
	 * URL, or one containing "imagepath=image/", uses the blurred type icon instead.
	 */
	private void setAudioCover() {
		mActivity = getActivity();
		if (mAudioCover == null) {
			mAudioCover = mRootView.findViewById(R.id.imageView_AudioCover);
		}
		if (mAudioCoverLandscape == null) {
			mAudioCoverLandscape = mRootView.findViewById(R.id.imageView_AudioCover_landscape);
		}
		if (mPlayerManager != null) {
			QCL_AudioEntry audioFileItem = mPlayerManager.getCurrentPlaybackFile();
			if (audioFileItem != null && (mCoverLinkId.isEmpty() || !mCoverLinkId.equals(audioFileItem.getLinkID()))) {
				CommonResource.displayImage(mActivity, audioFileItem, mAudioCover, true, 5);
				CommonResource.displayImage(mActivity, audioFileItem, mAudioCoverLandscape, true, 5);
				if (mBackgroundBlurImageView != null) {
					String imagePathUri = CommonResource.generateCoverUrl(mActivity, audioFileItem, true);
					DebugLog.log("imagePathUri: " + imagePathUri);
					if (imagePathUri != null && !imagePathUri.equals("") && !imagePathUri.contains("imagepath=image/")) {
						ServerUrlWrapper wrapper = new ServerUrlWrapper(imagePathUri, imagePathUri, "", null);
						if (mBackgroundBlurTarget != null) {
							GlideApp.with(mBackgroundBlurImageView.getContext()).clear(mBackgroundBlurTarget);
						}
						mBackgroundBlurTarget = GlideApp.with(mBackgroundBlurImageView.getContext())
								.asBitmap()
								.load(wrapper)
								.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
								.skipMemoryCache(false)
								.listener(mBackgroundBlurListener)
								.submit();
					} else if (mActivity != null) {
						mActivity.runOnUiThread(() -> {
							Bitmap temp = QCL_ScreenUtil.getBitmapWithSVGDrawable(mActivity, IconUtil.getIconFilterDrawableResId(audioFileItem, 4));
							CommonResource.setBlurBackgroundWithSvg(mActivity, temp, mBackgroundBlurImageView);
						});
					}
				}
				// Stored even when no background view exists, so the covers are not reloaded for
				// the same entry.
				mCoverLinkId = audioFileItem.getLinkID();
			}
		}
	}

	/**
	 * In repeat modes 1 and 2, the same track's lyrics are not fetched again. Local files use
	 * their embedded lyric text; remote files start a lyric task.
	 */
	private void getLyric() {
		if (mPlayerManager != null) {
			QCL_AudioEntry currPlayFileItem = mPlayerManager.getCurrentPlaybackFile();
			if (currPlayFileItem == null) {
				return;
			}

			if ((mPlayerManager.getRepeatMode() == 1 || mPlayerManager.getRepeatMode() == 2) && mCurrLyricLinkId.equals(currPlayFileItem.getLinkID())) {
				return;
			}

			mCurrLyricLinkId = currPlayFileItem.getLinkID();
			resetLyric();
			if (currPlayFileItem.isLocalFile()) {
				updateLyric(currPlayFileItem.getLyric());
			} else {
				doGetLyricOperation(mPlayerManager.getCurrentPlaybackFile());
			}
		}
	}

	/**
	 * Sizes the placeholder under the overlaid toolbar to the status bar height plus the action
	 * bar size: with values 63 and 147, the placeholder becomes 210 high.
	 */
	private void initEmptyActionBarHeight() {
		View emptyActionBarView = mRootView.findViewById(R.id.empty_action_bar);
		if (mActivity instanceof QBU_Toolbar && emptyActionBarView != null) {
			int statusBarHeight = QCL_ScreenUtil.getStatusBarHeight(mActivity);
			float actionBarSize = ((QBU_Toolbar) mActivity).getAttrActionBarSize();
			float totalHeight = statusBarHeight + actionBarSize;
			RelativeLayout.LayoutParams emptyActionBarLayout = (RelativeLayout.LayoutParams) emptyActionBarView.getLayoutParams();
			emptyActionBarLayout.height = (int) totalHeight;
			emptyActionBarView.setLayoutParams(emptyActionBarLayout);
		}
	}

	/**
	 * The name is set only when non-empty. The label shows only for the cast case and is hidden in
	 * list mode.
	 */
	private void showMultizoneDeviceName(boolean isChromeCast, String outputDeviceName) {
		if (mDeviceNameTextView == null) {
			mDeviceNameTextView = mRootView.findViewById(R.id.textView_remoteDeviceName);
		}
		if (mDeviceNameTextView != null) {
			if (outputDeviceName != null && !outputDeviceName.equals("")) {
				mDeviceNameTextView.setText(outputDeviceName);
			}

			if (!isChromeCast || mListViewType) {
				mDeviceNameTextView.setVisibility(View.GONE);
			} else {
				mDeviceNameTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Walks indexes 0 to map size - 1 and reads mFileList at each checked index, so the map must
	 * never hold more keys than the list has rows.
	 */
	private ArrayList<QCL_AudioEntry> getCheckedItemList() {
		ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
		for (int i = 0; i < mIsSelected.size(); i++) {
			boolean isSelected = mIsSelected.get(i);
			if (isSelected) {
				fileList.add(mFileList.get(i));
			}
		}

		return fileList;
	}

	/**
	 * Redraws the whole list only when the new position differs from the index recorded during the
	 * last row binding.
	 */
	private void notifyCurrentPlayingItemChange(int position) {
	    if (mCurrentPlayingIndex != position && mFileListView != null) {
            mFileListView.notifyDataSetChanged();
        }
	}

	private void notifyPlaylistDataSetChanged() {
		if (mFileListView != null) {
			mFileListView.notifyDataSetChanged();
		}
	}

	/**
	 * Fills both detail panels with "-" for empty fields; year, disc and track also treat "0" as
	 * empty. Duration uses the play time, or the entry's duration when that is empty. Remote
	 * entries show the rating: the fast rating unless it is -1, else the stored rating, so fast
	 * rating -1 with stored "4" shows 4.0.
	 */
	private void setDetailInfo() {
		QCL_AudioEntry fileItem = null;
		if (mPlayerManager != null) {
			fileItem = mPlayerManager.getCurrentPlaybackFile();
		}

		if (fileItem == null) {
			return;
        }

        String artist = fileItem.getArtist();
		// update detail info
		mDetailTitle.setText( fileItem.getTitle() != null && !fileItem.getTitle().equals("") ? fileItem.getTitle() : "-");
		mDetailArtist.setText( artist != null && !artist.equals("") ? artist : "-");
		mDetailAlbum.setText( fileItem.getAlbum() != null && !fileItem.getAlbum().equals("") ? fileItem.getAlbum() : "-");
		mDetailAlbumArtist.setText( fileItem.getAlbumArtist() != null && !fileItem.getAlbumArtist().equals("") ? fileItem.getAlbumArtist() : "-");
		mDetailYear.setText( fileItem.getYear() != null && !fileItem.getYear().equals("") && !fileItem.getYear().equals("0") ? fileItem.getYear() : "-");
		mDetailGenre.setText( fileItem.getGenre() != null && !fileItem.getGenre().equals("") ? fileItem.getGenre() : "-");
		mDetailDisc.setText( fileItem.getDisc() != null && !fileItem.getDisc().equals("") && !fileItem.getDisc().equals("0") ? fileItem.getDisc() : "-");
		mDetailTrack.setText( fileItem.getTrackNumber() != null && !fileItem.getTrackNumber().equals("") && !fileItem.getTrackNumber().equals("0") ? fileItem.getTrackNumber() : "-");
		mDetailFileType.setText( fileItem.getExtension() != null && !fileItem.getExtension().equals("") ? fileItem.getExtension() : "-");
		String duration = fileItem.getAudioPlayTime() != null && !fileItem.getAudioPlayTime().equals("") ? fileItem.getAudioPlayTime() : fileItem.getDuration();
		mDetailDuration.setText( CommonResource.getTransformAudioDuration(duration ));
		mDetailPath.setText( fileItem.getFilePath() != null && !fileItem.getFilePath().equals("") ? fileItem.getFilePath() : "-");
		if (!fileItem.isLocalFile()){
			showRatingBar(true);
			float defaultRating = Float.parseFloat(fileItem.getRating() != null && !fileItem.getRating().equals("") ? fileItem.getRating() : "0");
			float currentSongRating = fileItem.getFastRating() != -1 ? fileItem.getFastRating() : defaultRating;
			updateRatingBar(currentSongRating);
		}else{
			showRatingBar(false);
		}

		mDetailTitleLandscape.setText( fileItem.getTitle() != null && !fileItem.getTitle().equals("") ? fileItem.getTitle(): "-");
		mDetailArtistLandscape.setText( artist != null && !artist.equals("") ? artist: "-");
		mDetailAlbumLandscape.setText( fileItem.getAlbum() != null && !fileItem.getAlbum().equals("") ? fileItem.getAlbum(): "-");
		mDetailAlbumArtistLandscape.setText( fileItem.getAlbumArtist() != null && !fileItem.getAlbumArtist().equals("") ? fileItem.getAlbumArtist(): "-");
		mDetailYearLandscape.setText( fileItem.getYear() != null && !fileItem.getYear().equals("") && !fileItem.getYear().equals("0") ? fileItem.getYear(): "-");
		mDetailGenreLandscape.setText( fileItem.getGenre() != null && !fileItem.getGenre().equals("") ? fileItem.getGenre(): "-");
		mDetailDiscLandscape.setText( fileItem.getDisc() != null && !fileItem.getDisc().equals("") && !fileItem.getDisc().equals("0") ? fileItem.getDisc(): "-");
		mDetailTrackLandscape.setText( fileItem.getTrackNumber() != null && !fileItem.getTrackNumber().equals("") && !fileItem.getTrackNumber().equals("0") ? fileItem.getTrackNumber(): "-");
		mDetailFileTypeLandscape.setText( fileItem.getExtension() != null && !fileItem.getExtension().equals("") ? fileItem.getExtension(): "-");
		mDetailDurationLandscape.setText( CommonResource.getTransformAudioDuration(duration ));
		mDetailPathLandscape.setText( fileItem.getFilePath() != null && !fileItem.getFilePath().equals("") ? fileItem.getFilePath(): "-");
	}

	/**
	 * For radio, the detail and lyric modes are forced off, and the timeline, loop and shuffle are
	 * hidden. The rating row shows only for non-radio entries outside detail mode.
	 */
	private void updateRadioPlayerLayout() {
		if (isRadioType()) {
			mIsShowCurrDetail = false;
			detailModeChanged(false);
			viewLyricChanged(false);
			displayLyricMode(mActivity.getResources().getConfiguration(), false);
		}
		mRatingInfoLayout.setVisibility(!isRadioType() && !mIsShowCurrDetail ? View.VISIBLE : View.GONE);
		mRatingInfoLayoutLandscape.setVisibility(!isRadioType() && !mIsShowCurrDetail ? View.VISIBLE : View.GONE);
		mTimelineLayout.setVisibility(isRadioType() ? View.GONE : View.VISIBLE);
		mImageButtonLoop.setVisibility(isRadioType() ? View.GONE : View.VISIBLE);
		mImageButtonShuffle.setVisibility(isRadioType() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Toggles select-all. If every non-folder row is already checked, all flags are cleared and
	 * the count ends at 0; otherwise every non-folder row is checked. For example, three files
	 * with two checked become three checked with a count of 3.
	 */
	private void onSelectAllButtonClcik() {
		if (mFileList == null || mFileList.size() <= 0) {
			return;
		}

		mSelectCount = 0;
		boolean noSelectableItem = true;
		int count = mFileList.size();
		for (int i = 0; i < count; i++) {
			QCL_AudioEntry fileItem = mFileList.get(i);
			if (mIsSelected.get(i) == false && !fileItem.getFileType().equals("folder")) {
				noSelectableItem = false;
			}
		}

		if (noSelectableItem) {
			mFileListView.selectAll(false);
			for (int i = 0; i < count; i++) {
				mIsSelected.put(i, false);
			}
		} else {
			mFileListView.selectAll(true);
			for (int i = 0; i < count; i++) {
				QCL_AudioEntry fileItem = mFileList.get(i);
				if(fileItem.getFileType().equals("folder")) {
					continue;
				}
				mIsSelected.put(i, true);
				mSelectCount++;
			}
		}
		selectCountChanged(mSelectCount);
	}

    /**
     * An empty or null list counts as not all local, and the first remote entry ends the scan.
     */
    private void checkIsAllDownloadFile(ArrayList<QCL_AudioEntry> fileList) {
        if (fileList == null || fileList.isEmpty()) {
        	mIsAllDownloadFile = false;
        	return;
		}

		mIsAllDownloadFile = true;
		for (int i = 0; i < fileList.size(); i++) {
			if (!fileList.get(i).isLocalFile()) {
				mIsAllDownloadFile = false;
				return;
			}
		}
	}

	/**
	 * Swaps the cover area for the detail panel in both orientations, and back. Layout weights
	 * follow: the portrait close layout uses 1.0 in detail and 0.5 otherwise; the landscape
	 * spacers use 2.0 and 1.0 in detail and 3.5 each otherwise.
	 */
	private void detailModeChanged(boolean inDetail) {
		mAudioCoverLayout.setVisibility(inDetail ? View.GONE : View.VISIBLE);
		mDetailCloseLayout.setVisibility(inDetail ? View.VISIBLE : View.INVISIBLE);
		mDetailRootView.setVisibility(inDetail ? View.VISIBLE : View.GONE);
		mCurrPlayDetailLayout.setVisibility(inDetail ? View.VISIBLE : View.GONE);
        mSongTitle.setVisibility(inDetail ? View.GONE : View.VISIBLE);
        mArtistTitle.setVisibility(inDetail ? View.GONE : View.VISIBLE);
		mRatingInfoLayout.setVisibility(inDetail ? View.GONE : View.VISIBLE);
        //set layout weight
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDetailCloseLayout.getLayoutParams();
        params.weight = inDetail ? 1.0f : 0.5f;
        mDetailCloseLayout.setLayoutParams(params);

		mAudioCoverLayoutLandscape.setVisibility(inDetail ? View.GONE : View.VISIBLE);
		mDetailCloseLayoutLandscape.setVisibility(inDetail ? View.VISIBLE : View.INVISIBLE);
		mDetailRootViewLandscape.setVisibility(inDetail ? View.VISIBLE : View.GONE);
		mCurrPlayDetailLayoutLandscape.setVisibility(inDetail ? View.VISIBLE : View.GONE);
        mSongTitleLandscape.setVisibility(inDetail ? View.GONE : View.VISIBLE);
        mArtistTitleLandscape.setVisibility(inDetail ? View.GONE : View.VISIBLE);
		mRatingInfoLayoutLandscape.setVisibility(inDetail ? View.GONE : View.VISIBLE);
		//set layout weight
		LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) mDetailLeftSpaceLandscape.getLayoutParams();
		paramsLeft.weight = inDetail ? 2.0f : 3.5f;
		mDetailLeftSpaceLandscape.setLayoutParams(paramsLeft);

		LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) mDetailRightSpaceLandscape.getLayoutParams();
		paramsRight.weight = inDetail ? 1.0f : 3.5f;
		mDetailRightSpaceLandscape.setLayoutParams(paramsRight);
	}

	/**
	 * True only when the current playback file exists and its file type is "radio".
	 */
	private boolean isRadioType() {
		QCL_AudioEntry tempFileItem = null;
		if (mPlayerManager != null) {
			tempFileItem = mPlayerManager.getCurrentPlaybackFile();
		}
		if (tempFileItem != null) {
			String fileType = tempFileItem.getFileType();
			if (fileType != null && fileType.equals("radio")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getActionBarSubtitleString() {
		return null;
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.fragment_player;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return true;
	}


	//////////////////////////////////////////////////////////////////
	//Private Listener
	//////////////////////////////////////////////////////////////////
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		// Callback for the multi-select action mode started by pickModeEvent. This listener sends
		// each bottom-sheet pick back through onActionItemClicked, using the MenuItem carried as
		// its tag.
		private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetActionModeOnItemClickListener = (position, icon, itemView, index, tag) -> onActionItemClicked(mActionMode, (MenuItem) tag);

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.audio_player_multi_select_menu, menu);
			return true;
		}

		// Runs on every invalidate from selectCountChanged. Playlist and share need at least one
		// checked row and no radio among them; download, remove and more need any checked row.
		// Visible items after the first, except more, move into a new bottom sheet and are hidden
		// from the bar.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			boolean isRadioFileSelected = false;
			ArrayList<QCL_AudioEntry> tempFileList =  getCheckedItemList();
			for (QCL_AudioEntry fileItem : tempFileList) {
				if (fileItem.getFileType().equals("radio")) {
					isRadioFileSelected = true;
					break;
				}
			}

			ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> actionMenuItems = new ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem>();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				switch (item.getItemId()) {
					case R.id.action_add_to_playlist:
					case R.id.action_create_share: {
							item.setVisible(mIsSelected.containsValue(true) && !isRadioFileSelected);
						}
						break;
					case R.id.action_download:
					case R.id.action_remove_from_now_playing:
					case R.id.action_custom_more: {
						    item.setVisible(mIsSelected.containsValue(true));
				        }
				        break;
					default:
						break;
				}

				// only the first menu item stays an icon, the rest go into the bottom sheet
				if (i >= 1 && item.isVisible() && item.getItemId() != R.id.action_custom_more) {
					actionMenuItems.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item));
					if (item.getItemId() != R.id.action_custom_more) {
						item.setVisible(false);
					}
				}
			}
			mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(actionMenuItems, mBottomSheetActionModeOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
			return true;
		}

		// Each action works on the rows returned by getCheckedItemList. Select-all toggles, and
		// more opens the sheet built in onPrepareActionMode.
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_download: {
						processDownloadMultiFile();
					}
					return true;
				case R.id.action_add_to_playlist: {
						processSaveToPlaylistMultiFile();
					}
					return true;
				case R.id.action_create_share: {
						processCreateShareMultiFile();
					}
					return true;
				case R.id.action_remove_from_now_playing:
					showRemoveMultiFileFromNowPlayingDialog();
					return true;
				case R.id.action_select_all:
					onSelectAllButtonClcik();
					return true;
				case R.id.action_custom_more:
					if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
						mBottomSheetDialogFragment.show(getFragmentManager(), "");
					}
				default:
					break;
			}
			return false;
		}

		// Callbacks for a mode that is no longer current are ignored. Otherwise the selection
		// resets, the list leaves selection and drag mode, the toolbar returns, and the options
		// menu is rebuilt.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (mActionMode != mode) {
				return;
			}
			initSelectedMap(false);
			mFileListView.setActionMode(false);
			mFileListView.enableTouchDrag(false);
			mActionMode = null;
			((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.VISIBLE);
			mActivity.invalidateOptionsMenu();
		}
	};

	/**
	 * Handles messages only on the main looper. SEEK_TIME_PROGRESS is a one-shot refresh that also
	 * redraws the loop and shuffle icons. A duration of 0 with a non-negative position clears both
	 * times and disables seeking. A negative duration falls back to the entry's play time, and the
	 * position is capped at the duration: 181,200 against 180,000 shows 180,000.
	 */
	private final Handler mHandler = new Handler(msg -> {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			switch (msg.what) {
				case FADE_OUT:
					hideOverlay();
					break;
				case FADE_OUT_INFO:
					fadeOutInfo();
					break;
				case SEEK_TIME_PROGRESS:
					if (mPlayerManager != null) {
						int duration = mPlayerManager.getDuration();
						int currPos = mPlayerManager.getCurrentPosition();
						if (duration == 0 && currPos >= 0) {
							setAudioDuration(-1);
							setCurrentPosition(-1);
							checkSeekbarEnableDisable(false);
						} else {
							if (duration <= 0) {
								if (mPlayerManager != null && mPlayerManager.getCurrentPlaybackFile() != null) {
									String durationText = mPlayerManager.getCurrentPlaybackFile().getAudioPlayTime();
									duration = durationText.equals("") ? 0 : Integer.parseInt(durationText);
								}
							}
							currPos = currPos > duration ? duration : currPos;
							setAudioDuration(duration);
							setCurrentPosition(currPos);
							checkSeekbarEnableDisable(true);
						}
						setLoopStatusButton();
						setShuffleButton();
					}
					break;
				case UPDATE_PLAYER_STATUS_BUTTON:
					setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
					break;
				case UPDATE_LIST_ITEM:
					this.updateListItem();
					break;
				// arg1 carries the list position found by mDownloadStatusCallback; -1 means no row
				// matched.
				case UPDATE_SINGLE_LIST_ITEM:
					int position = msg.arg1;
					if (position != -1 && mFileListView != null) {
						mFileListView.notifyItemChanged(position);
					}
					break;
				default:
					break;
			}
		}
		return true;
	});

	/**
	 * Receives results of the download, playlist and delete requests started here, and shows a
	 * toast for codes 26 and 27. Other codes are ignored, as are messages handled off the main
	 * looper.
	 */
	private final Handler resultHandler = new Handler(msg -> {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return true;
		}

		switch (msg.what) {
			case 26: {
                CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_error_selection), Toast.LENGTH_SHORT);
                break;
            }
			case 27:
				CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_you_have_set_to_wifi_only), Toast.LENGTH_SHORT);
				break;
            default:
                break;
		}
		return true;
	});

	/**
	 * Handles player status codes posted by mAudioPlayerStatusListener, plus 11 for the list-ready
	 * check. After each code except 13, the title line refreshes. Case 12 falls into 13, so both
	 * end with a progress refresh.
	 */
	private final Handler playbackStatusHandler = new Handler(msg -> {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return true;
		}
		switch (msg.what) {
			case 3: {
				refreshUI();
				setPlayerCtrlBtnStatus(3);
				resetProgress();
				int outputMode = 0;
				if(mPlayerManager != null){
					outputMode = mPlayerManager.getOutputMode();
				}

				// A radio entry played on an output other than modes 0 and 4 brings up the
				// unsupported-format toast.
				if(mCurrentFile != null && mCurrentFile.getFileType().equals("radio") && outputMode != 0 && outputMode != 4){
					CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.currently_not_support_this_music_format), Toast.LENGTH_SHORT);
				}
				break;
			}
			case 1:
				setPlayerCtrlBtnStatus(1);
				notifyPlaylistDataSetChanged();
				break;
			case 2:
				setPlayerCtrlBtnStatus(2);
				notifyPlaylistDataSetChanged();
				break;
			case 4:
				setPlayerCtrlBtnStatus(msg.what);
				setAudioCover();
				setDetailInfo();
				updateRadioPlayerLayout();
				// The playing row is redrawn only when the manager's index differs from the last
				// one recorded.
				notifyCurrentPlayingItemChange(mPlayerManager.getCurrentAudioIndex());
				break;
			case 9:
				setPlayerCtrlBtnStatus(9);
				break;
			case 5:
				setPlayerCtrlBtnStatus(5);
				mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
				break;
			case 11: {
				ArrayList<QCL_AudioEntry> list = mPlayerManager.getNowPlayingList();
				// A non-null, non-empty queue hides the no-file notice; otherwise the notice is
				// shown.
				if (list != null && (list == null || list.size() != 0)) {
					initNoFileNoticeView(false);
					mPlayerManager.isPlayerStatusReady();
				} else {
					initNoFileNoticeView(true);
				}

				updateActionbarStatus();
				mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
				break;
			}
			case 12:
				setAudioCover();
				setDetailInfo();
				updateRadioPlayerLayout();
				setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
			case 13:
				mHandler.sendEmptyMessage(SEEK_TIME_PROGRESS);
				break;
			case 8:
				setAudioCover();
				setDetailInfo();
				updateRadioPlayerLayout();
				getLyric();
				notifyCurrentPlayingItemChange(mPlayerManager.getCurrentAudioIndex());
                break;
			// Code 21 marks an output device as connecting, 22 and 23 clear that mark, and 17
			// clears it and shows the Bluetooth connection failure dialog.
			case 21:
				mDeviceConnecting = true;
				setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
				break;
			case 22:
			case 23:
				mDeviceConnecting = false;
				break;
			case 17:
				mDeviceConnecting = false;
				CommonResource.showBluetoothConnectionFailedDialog(mActivity);
				break;
			// Any other code resets the buttons to status 0 and clears progress.
			default:
				setPlayerCtrlBtnStatus(0);
				resetProgress();
		}
		if (msg.what != 13) {
			updateTitleInfo();
		}
		return true;
	});

	/**
	 * For any key on the dialog it is attached to, resets the buttons to status 3 and returns
	 * false, so the key still goes through normal handling.
	 */
	private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {
		public LoadingHandlerKeyBackListener() {
		}
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			setPlayerCtrlBtnStatus(3);
			return false;
		}
	}

	/**
	 * Forwards each status as a message code instead of touching views, so the handler does the
	 * view work. notifyChange code 65536 reloads the list, runs the list-ready check when the
	 * queue is ready, and refreshes the buttons.
	 */
	private final AudioPlayerStatusListener mAudioPlayerStatusListener = new AudioPlayerStatusListener() {
		@Override
		public void onPlayerStatusChanged(int status) {
			playbackStatusHandler.sendEmptyMessage(status);
		}
		@Override
		public void notifyChange(int what) {
			if (what == 65536) {
				mHandler.sendEmptyMessage(UPDATE_LIST_ITEM);
				if (mPlayerManager.isNowPlayinglistReady()) {
					playbackStatusHandler.sendEmptyMessage(11);
				}
				mHandler.sendEmptyMessage(UPDATE_PLAYER_STATUS_BUTTON);
			}
		}
	};

	/**
	 * Error -1 shows the no-network toast. Every error is reported as handled.
	 */
	private final AudioErrorListener mAudioErrorListener = (what, extra) -> {
		if (what == -1) {
			CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_noNetwork), Toast.LENGTH_SHORT);
		}
		return true;
	};

	/**
	 * Opens the multi-zone device switcher anchored on the tapped view, then turns the overlay
	 * off.
	 */
	private final View.OnClickListener deviceOutputDeviceOnClickListener = view -> {
		mMultiZoneManager.switchMultizoneFragment(view);
		if (mActivity instanceof BaseActionBarActivity) {
			((BaseActionBarActivity) mActivity).enableActionBarOverlay2(false);
		}
	};

	/**
	 * The view tag holds the button number. 0 plays the selected row, 3 downloads it, 4 saves it
	 * to a playlist, 9 removes it from the queue, and 17 shares it.
	 */
	protected View.OnClickListener onDetailClickListener = view -> {
		int id = (Integer) view.getTag();
		switch (id) {
			case 0: {
				mCurrentFile = mDetailSelectedFileItem;
				mPlayerManager.playbackFileFromNowPlayingList(mCurrentFile, null);
				notifyCurrentPlayingItemChange(mDetailSelectedFileItemPosition);
			}
			break;
			case 3:
				doDownload(mDetailSelectedFileItem);
				break;
			case 4: {
				ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
				fileList.add(mDetailSelectedFileItem);
				doSaveToPlaylist(fileList);
			}
			break;
			case 9:
				doDelete(mDetailSelectedFileItem);
				break;
			case 17: {
				doCreateShareLink(mDetailSelectedFileItem);
			}
			break;
			default:
				break;
		}
	};

	/**
	 * Toggles the detail panel and applies it to both orientations.
	 */
	private final View.OnClickListener onPlayerDetailClickListener = view -> {
		mIsShowCurrDetail = !mIsShowCurrDetail;
		detailModeChanged(mIsShowCurrDetail);
	};

	/**
	 * Toggles lyric mode and re-lays out for the current orientation.
	 */
	private final View.OnClickListener onLyricClickListener = view -> {
		viewLyricChanged(!mIsShowLyric);
		displayLyricMode(mActivity.getResources().getConfiguration(), mIsShowLyric);
	};

	private final OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(mActivity) {
		@Override
		public void onSwipeBottom() {
			mActivity.onBackPressed();
		}
	};

	/**
	 * Consumes every touch so nothing beneath the panel overlay reacts.
	 */
	private final View.OnTouchListener panelOverlayTouchEvent = (view, event) -> (true);

	/**
	 * Volume up and down keys are consumed and routed to audioVolumeUp or audioVolumeDown, which
	 * change the volume only in output mode 0; all other keys pass through.
	 */
	private final DialogInterface.OnKeyListener volumeSeekBarKeyListener = (dialog, keyCode, event) -> {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioVolumeUp();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioVolumeDown();
				return true;
			default:
				return false;
		}
	};

	/**
	 * Resets the selection first; a long press on a folder does nothing. The null item sent by the
	 * multi-select menu item starts the mode. The toolbar is hidden while the action mode is open.
	 */
	protected QBU_RecycleView.OnItemLongClickListener pickModeEvent = new QBU_RecycleView.OnItemLongClickListener() {
		@Override
		public void onItemLongClick(int position, Object item) {
			initSelectedMap(false);
			QCL_AudioEntry tempItem = (QCL_AudioEntry) item;
			if (tempItem != null && tempItem.getFileType().equals("folder")) {
				return;
			}

			mFileListView.setActionMode(true);
			mFileListView.enableTouchDrag(true);
			mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
			((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.GONE);
		}
	};

	/**
	 * Ignores positions outside either the adapter or mFileList. A pending fast rating is saved
	 * before the new track plays, then lyrics load and the playing row is redrawn.
	 */
	private final QBU_RecycleView.OnItemClickListener singleEvent = (position, item) -> {
		if ( position < 0 ||
				mFileListView.getAdapter() == null ||
				position >= mFileListView.getAdapter().getItemCount() ||
				mFileList == null ||
				mFileList.size() < 1 ||
				position >= mFileList.size()) {
			return;
		}

		QCL_AudioEntry fileItem = mFileList.get(position);
		if (fileItem != null ) {
			updateFastRating();
			DebugLog.log("fileItem.getName(): " + fileItem.getName());
			mCurrentFile = fileItem;
			mPlayerManager.playbackFileFromNowPlayingList(mCurrentFile, null);
			getLyric();
			notifyCurrentPlayingItemChange(position);
		}
	};

	private final View.OnClickListener enterRefreshEvent = v -> {
		doGetOperationTask();
	};

	/**
	 * The volume button opens this fragment's dialog for non-local output. Local output asks the
	 * system to show its own volume panel with ADJUST_SAME, so the level does not change.
	 */
	private final View.OnClickListener playerCtrlEvent = v -> {
		switch (v.getId()) {
			case R.id.player_overlay_play:
				mPlayerManager.play();
				break;
			case R.id.player_overlay_pause:
				mPlayerManager.pause();
				break;
			case R.id.player_overlay_previous:
				mPlayerManager.previous();
				break;
			case R.id.player_overlay_next:
				mPlayerManager.next();
				break;
			case R.id.player_overlay_shuffle:
				changeShuffleStatus();
				break;
			case R.id.player_overlay_loop:
				changeLoopStatus();
				break;
			case R.id.player_volume_setting:
				if (mPlayerManager.getOutputMode() != 0) {
					updateVolumeCtrl();
				} else {
					//local output uses the system volume UI
					AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				}
				break;
			default:
				break;
		}
	};

	/**
	 * Seeks only when the thumb is released, so dragging does not send a seek for each step.
	 */
	private final SeekBar.OnSeekBarChangeListener seekBarChangeEvent = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mPlayerManager != null) {
				mPlayerManager.seek(seekBar.getProgress());
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	private final SeekBar.OnSeekBarChangeListener volumnChangeEvent = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			DebugLog.log("VolumeBarChange: " + progress);
			// Only the user's moves are sent: the bar is also set (and cut to its range) to show
			// the output's volume, which must not go back to the output.
			if (!fromUser) {
				checkVolumeMute(progress);
				return;
			}
			if (mPlayerManager != null) {
				mPlayerManager.setVolume(progress);
			} else {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			checkVolumeMute(progress);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Only user changes are stored, as the entry's fast rating; it is sent later through
	 * updateFastRating. The other bar is updated to match.
	 */
	private final RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = (RatingBar ratingBar, float rating, boolean fromUser) -> {
		if (fromUser) {
			if (mPlayerManager != null && mPlayerManager.getCurrentPlaybackFile() != null) {
				mPlayerManager.getCurrentPlaybackFile().setFastRating(rating);
				updateRatingBar(rating);
			}
		}
	};

	/**
	 * Matches the changed file by link ID, copies its transfer status into mFileList, and posts
	 * the row position to mHandler so only that row is redrawn on the main thread. Exceptions are
	 * printed and ignored.
	 */
	protected DownloadStatusManager.Callback mDownloadStatusCallback = new DownloadStatusManager.Callback() {
		@Override
		public void onDownloadStatusUpdated(DownloadTask downloadTask, TaskResult result, QCL_AudioEntry fileItem) {
			try {
				int changedItemPosition = -1;
				for (int i = 0; i < mFileList.size(); i++) {
					if (mFileList.get(i).getLinkID().equals(fileItem.getLinkID())) {
						mFileList.get(i).setTransferStatus(fileItem.getTransferStatus());
						changedItemPosition = i;
						break;
					}
				}
				if (changedItemPosition != -1) {
					Message msg = new Message();
					msg.what = UPDATE_SINGLE_LIST_ITEM;
					msg.arg1 = changedItemPosition;
					mHandler.sendMessage(msg);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		@Override
		public void onAllDownloadStatusUpdated() {
			for (QCL_AudioEntry fileItem : mFileList) {
				fileItem.setTransferStatus(0);
			}
			mHandler.sendEmptyMessage(UPDATE_LIST_ITEM);
		}
	};

	/**
	 * Multi-zone results on the main looper: 7 resets the player display, 6 updates the action
	 * bar, and 5 reloads the list.
	 */
	private final Handler multiZoneResultHandler = new Handler(msg -> {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return true;
		}
		switch (msg.what) {
			case 7:
				playerInitDefaultInfo();
				break;
			case 6:
				this.updateActionbarStatus();
				break;
			case 5:
				this.updateListItem();
				break;
		}
		return true;
	});

	//////////////////////////////////////////////////////////////////
	//Public method
	//////////////////////////////////////////////////////////////////
	public void playerInitDefaultInfo(){
		// Clears the time and duration to -1 and reloads the list. The buttons are set to status 0
		// and then to the player's real status, so the real status is what remains.
		setCurrentPosition(-1);
		setAudioDuration(-1);
		if(mPlayerManager != null){
			refreshUI();
		}
		setPlayerCtrlBtnStatus(0);
		setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
		updateActionbarStatus();
	}

	/**
	 * Same as updateListItem; kept public for callers outside this fragment.
	 */
	public void refreshUI() {
		updateListItem();
	}

	public MultiZoneManager getMultiZoneManager(){
		return mMultiZoneManager;
	}

	/**
	 * List row holder for the queue. It hides the thumbnail area, shortens the title and extra
	 * text with an ellipsis, shows download status, and animates a now-playing icon on the current
	 * file's row.
	 */
	public static class NowPlayingExtraDataHolder extends QBU_GraphViewHolder {

		private ImageView nowplayingIcon = null;
		private TextView fileExtraData = null;
		private AudioPlayerManager playerManager = null;
        private String downloadPath = "";
        /**
         * Read once per holder in the constructor, so a folder that becomes available later is
         * seen only by newly created holders.
         */
        private boolean isDownloadFolderAvailable = true;
        /**
         * Frame counter for the now-playing animation, kept within 0 to 3 by updateNowPlayingIcon.
         */
        private int mNowPlayingNum = 0;
        /**
         * True while the animation loop is scheduled, so a rebind does not start a second loop.
         */
        private boolean mIsChangingPlayingIcon = false;

        // Refresh the nowplaying icon.
        private final Handler mUpdateNowPlayingHandler = new Handler(new Handler.Callback() {
            // Draws the next frame and re-posts itself every 400 ms. A new Message has what 0,
            // which is why removeMessages(0) stops the loop.
            @Override
            public boolean handleMessage(Message msg) {
                updateNowPlayingIcon(false);
                Message newMsg = new Message();
                mUpdateNowPlayingHandler.sendMessageDelayed(newMsg, 400);
                return true;
            }
        });

		/**
		 * Hides the thumbnail layout, removes the left padding of the description, zeroes the left
		 * margin of the right icon area, and reads the player manager and download-folder state.
		 */
		public NowPlayingExtraDataHolder(View rootView) {
			super(rootView);
			nowplayingIcon = (ImageView) rootView.findViewById(R.id.view_currentItemPlaying);
			fileExtraData = (TextView)rootView.findViewById(R.id.qbu_base_item_media_extra_info);
			if( fileExtraData != null ){
				fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
			}
			if( mTittle != null ){
				mTittle.setEllipsize(TextUtils.TruncateAt.END);
			}
			View imgLayout =  rootView.findViewById(R.id.qbu_base_file_item_img_layout);
			View itemDesLayout = rootView.findViewById(R.id.qbu_base_file_item_description_layout);
			View itemDesRightIconlayout = rootView.findViewById(R.id.item_description_layout);

			if( imgLayout != null){
				imgLayout.setVisibility(View.GONE);
			}
			if( itemDesLayout != null ){
				itemDesLayout.setPadding(0, itemDesLayout.getPaddingTop(), itemDesLayout.getPaddingRight(), itemDesLayout.getPaddingBottom());
			}
			if( itemDesRightIconlayout != null ){
				CommonResource.setMargins(itemDesRightIconlayout, 0, -1, -1, -1);
			}
			playerManager = AudioPlayerManager.getInstance();
            downloadPath = FileListManagerUtil.getDownloadPath(rootView.getContext());
            isDownloadFolderAvailable = FileListManagerUtil.checkDownloadFolderAvailable(rootView.getContext());
		}

		@Override
		public QBU_BaseViewHolder createNewHolder(View rootView) {
			return new NowPlayingExtraDataHolder(rootView);
		}
		@Override
		public void extraDataBind(Object item) {
			if (item instanceof QCL_AudioEntry){
				QCL_AudioEntry fileItem = (QCL_AudioEntry) item;
				if (mTittle != null){
					if (fileItem.getFileType().equals("folder")) {
						mTittle.setText(fileItem.getFileName());
					} else {
						String title = fileItem.getTitle().equals("") ? fileItem.getName() : fileItem.getTitle();
						title = StringUtil.cvtEmptyString(mTittle.getContext(), title);
						mTittle.setText(title);
					}
				}
                if (fileExtraData != null) {
					if (fileItem.getFileType().equals("radio")) {
						fileExtraData.setVisibility(View.GONE);
					} else{
						fileExtraData.setVisibility(View.VISIBLE);
						fileExtraData.setText(CommonResource.getSlaveInfo(this.itemView.getContext(), fileItem));
						if (!fileItem.getFileType().equals("folder")) {
							TransferStatusUtil.updateTextViewDownloadStatus(isDownloadFolderAvailable, downloadPath, fileExtraData, fileItem);
						}
					}

				}
				if(nowplayingIcon != null && playerManager != null){
					if(fileItem != null && fileItem.equals(playerManager.getCurrentPlaybackFile())){
						AudioPlayerFragment.setCurrentPlayingIndex(playerManager.getCurrentAudioIndex());
						nowplayingIcon.setVisibility(View.VISIBLE);
						if (!mIsChangingPlayingIcon && playerManager.getPlayerStatus() != 2) {
						    Message msg = Message.obtain();
                            mUpdateNowPlayingHandler.sendMessage(msg);
                            mIsChangingPlayingIcon = true;
                        }
                        if (playerManager.getPlayerStatus() == 2) {
                            mUpdateNowPlayingHandler.removeMessages(0);
                            updateNowPlayingIcon(true);
                            mIsChangingPlayingIcon = false;
                        }
					} else {
						nowplayingIcon.setVisibility(View.INVISIBLE);
						mUpdateNowPlayingHandler.removeMessages(0);
						mIsChangingPlayingIcon = false;
					}
				}
			}
		}

        /**
         * true shows the static queue icon. false shows frame 0 to 3 and then advances the
         * counter: counter 3 shows the fourth frame and becomes 4, and the next call resets it to
         * 0 and shows the first frame.
         */
        private void updateNowPlayingIcon(boolean isPlaying) {
		    if (nowplayingIcon != null) {
		        if (isPlaying) {
                    nowplayingIcon.setImageResource(R.drawable.ic_icon_queue_now);
                } else {
		            if (mNowPlayingNum > 3) {
		                mNowPlayingNum = 0;
                    }
                    switch (mNowPlayingNum) {
                        case 1:
                            nowplayingIcon.setImageResource(R.drawable.ic_nowplaying_02);
                            break;
                        case 2:
                            nowplayingIcon.setImageResource(R.drawable.ic_nowplaying_03);
                            break;
                        case 3:
                            nowplayingIcon.setImageResource(R.drawable.ic_nowplaying_04);
                            break;
                        case 0:
                        default:
                            nowplayingIcon.setImageResource(R.drawable.ic_nowplaying_01);
                    }
		            mNowPlayingNum++;
                }
            }
        }
	}
}
