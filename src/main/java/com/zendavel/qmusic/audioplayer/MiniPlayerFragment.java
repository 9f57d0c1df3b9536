/*
 * Shows a compact player bar for the shared AudioPlayerManager, with a thumbnail, title and artist
 * lines, transport buttons, a close button, a playback progress bar and a loading spinner.
 * onCreateView resolves the server, binds the views, gets the manager, registers a status listener
 * and an EventBus subscriber, and hooks the shared sleep timer. Player status codes from the
 * manager drive which buttons are visible or enabled, whether the bar is shown, and when the text,
 * thumbnail and progress are refreshed. Most view updates are posted through runOnUiThread or a
 * Handler, so callers on any thread can trigger them. onDestroyView removes the listener and
 * subscriber and clears the manager reference, which turns most refresh methods into no-ops.
 */
package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.nowplaying.NowPlayingFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_MessageEvent;
import com.qnapcomm.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MiniPlayerFragment extends Fragment {

    private View mRootView = null;

    private View mPlayerPlay = null;
    private View mPlayerPause = null;
    private View mPlayerPrevious = null;
    private View mPlayerNext = null;

    private View mPlayerClose = null;
    private ImageView mPlayerThumbnail = null;
    private TextView mMainInfo = null;
    private TextView mSlaveInfo = null;
    private Activity mActivity = null;
    private ProgressBar mThumbnailLoading = null;
    private ProgressBar mCurrentPlaybackPos = null;
    private ProgressBar mLoadingProgress = null;
    /**
     * Set in onCreateView and cleared in onDestroyView; most methods check it for null first and
     * skip their work when it is missing.
     */
    private AudioPlayerManager mPlayerManager = null;
    private AudioPlayerManager.MiniPlayerViewCallback mMiniPlayerViewCallback = null;
    /**
     * Stays null when the activity intent has no "server" extra and the activity is not the main
     * navigation drawer; it is then passed on as null to the manager and to the player activity.
     */
    private QCL_Server mServer = null;

    private SleepManager mSleepManager = null;

    /**
     * Last entry whose thumbnail was displayed; the thumbnail handler compares it by reference to
     * decide whether to reload the image.
     */
    private QCL_AudioEntry mCurrentPlaybackFile = null;

    /**
     * Used only by setPlayerCtrlBtnStatus, and only in output mode 4.
     */
    private Handler mLoadingHandler = null;

    //The view pause status
    private boolean mViewIsPauseState = false;

    //To get the device will be connected status
    private boolean mDeviceConnecting = false;


    /**
     * Use onEvent method to listen QCL_MessageEvent, and do refresh UI job
     *
     * @param messageEvent messageEvent
     */
    public void onEvent(QCL_MessageEvent messageEvent) {
        // Only messages with what == 8 are acted on; changeMusicInfo posts its work to the UI
        // thread, so the thread that posts the event does not matter.
        if (messageEvent != null) {
            Message msg = messageEvent.message;
            switch (msg.what) {
                case 8:
                    changeMusicInfo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Use the keyDownEvent method to listen all the event through this Fragment.
     *
     * @param keyCode keyCode
     * @param event   event
     * @return boolean
     */
    public boolean keyDownEvent(int keyCode, KeyEvent event) {
        // Returns false, meaning the key was not handled, whenever no manager is held, for example
        // after onDestroyView.
        if (mPlayerManager != null) {
            return mPlayerManager.keyDownEvent(keyCode, event);
        } else {
            return false;
        }

    }

    /**
     * One listener serves every clickable view and dispatches on the view id; it is attached in
     * initUI.
     */
    private View.OnClickListener onClickEvent = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mini_player_play:
                    mPlayerManager.play();
                    break;
                case R.id.mini_player_pause:
                    mPlayerManager.pause();
                    break;
                case R.id.mini_player_previous:
                    mPlayerManager.previous();
                    break;
                case R.id.mini_player_next:
                    mPlayerManager.next();
                    break;
                case R.id.mini_player_close:
                    close(false);
                    if (mPlayerManager != null) {
                        mPlayerManager.clearNowPlayingList();
                    }
                    break;
                // The thumbnail, both text lines and the loading spinner all open the full player
                // screen.
                case R.id.view_mini_player_thumbnail:
                case R.id.view_main_info:
                case R.id.view_slave_info:
                case R.id.loadingProgress:
                    startPlayerActivity();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_mini_player, container, false);
        if (mRootView == null)
            return null;

        mActivity = getActivity();

        // An explicit "server" extra on the intent takes priority over the server held by the main
        // drawer activity.
        if (mActivity.getIntent().hasExtra("server")) {
            mServer = mActivity.getIntent().getParcelableExtra("server");
        } else {
            if (mActivity instanceof MainNavigationDrawerActivity) {
                MainNavigationDrawerActivity parentActivity = (MainNavigationDrawerActivity) mActivity;
                mServer = parentActivity.getServer();
            }
        }


        // Views are bound before the status listener is registered, so callbacks that touch the
        // buttons or spinner find them already looked up.
        initUI();

        // The same manager instance gets the listener, this root view and this fragment, so its
        // callbacks and view updates return here.
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
        mPlayerManager.setOnPlayerStatusChangeListener(playerStatusChangeListener);
        mPlayerManager.setMiniPlayerView(mActivity, mRootView, this);


        // The shared sleep timer pauses through sleepHandlerMessage; it outlives this view.
        mSleepManager = SleepManagerSingleton.getSleepManager();
        mSleepManager.create(mActivity.getApplicationContext(), sleepHandlerMessage);

        // The dialog handler is created once per view and later receives only the what codes 1 and
        // 2.
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, "", false, null);

        // Registered last, after mPlayerManager is set, because onEvent reads the manager through
        // changeMusicInfo.
        EventBus.getDefault().register(this);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinding the views also resets the progress bar to 0 and hides the spinner; onResume
        // then restores both from the manager.
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered again on every resume, while onDestroyView is the only place
        // it is removed.
        if (mPlayerManager != null) {
            mPlayerManager.setOnPlayerStatusChangeListener(playerStatusChangeListener);
        }

        // The flag is cleared before setPlayerCtrlBtnStatus runs below, so messages to the loading
        // dialog are allowed again.
        mViewIsPauseState = false;
        updatePlaybackProgressPos();
        // Only queues the thumbnail check; it runs after onResume returns, once the handler's
        // looper reaches it.
        mChangeThumbnailHandler.sendEmptyMessage(0);
        changeMusicInfo();

        setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
    }

    @Override
    public void onPause() {
        super.onPause();
        // While this flag is set, setPlayerCtrlBtnStatus still updates the buttons but sends
        // nothing to the loading dialog handler.
        mViewIsPauseState = true;
    }


    @Override
    public void onDestroyView() {
        if (mPlayerManager != null) {
            mPlayerManager.removePlayerStatusChangeListener(playerStatusChangeListener);
        }

        // From here on changeMusicInfo, the thumbnail handler, updatePlaybackProgressPos and the
        // listener's notifyChange branch do nothing; the sleep timer is not touched.
        mPlayerManager = null;

        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }


    /**
     * The callback is told each time showMiniPlayer or hideMiniPlayer runs.
     */
    public void setOnVisibilityListener(AudioPlayerManager.MiniPlayerViewCallback listener) {
        mMiniPlayerViewCallback = listener;
    }


    /**
     * init mini player status
     */
    public void initMiniPlayerStatus() {
        if (mPlayerManager != null) {
            int playerStatus = mPlayerManager.getPlayerStatus();

            // Stopped-like statuses 0 and 3 show the bar only when the now playing list still has
            // entries; 1 and 2 always show it. Any other status leaves the visibility as it was.
            switch (playerStatus) {
                case 0:
                case 3:
                    ArrayList<QCL_AudioEntry> nowPlayingList = mPlayerManager.getNowPlayingList();

                    //means re-enter player, don't clean data, need check data
                    if (nowPlayingList != null && nowPlayingList.size() > 0) {
                        showMiniPlayer();
                    }
                    break;
                case 1:
                case 2:
                    showMiniPlayer();
                    break;
            }

            // Buttons, text and thumbnail are refreshed for every status, even when the bar stays
            // hidden.
            setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
            changeMusicInfo();
            mChangeThumbnailHandler.sendEmptyMessage(0);
        }
    }

    public void hideMiniPlayer() {
        if (mActivity != null) {
            // The visibility change is posted to the UI thread; it runs at once only when this is
            // already the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mRootView.setVisibility(View.GONE);
                }
            });
        }

        // The callback runs on the caller's thread, so when called from another thread it can fire
        // before the view is actually hidden.
        if (mMiniPlayerViewCallback != null) {
            mMiniPlayerViewCallback.isMiniPlayerHide();
        }
    }

    public void showMiniPlayer() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mRootView.setVisibility(View.VISIBLE);
                }
            });
        }

        if (mMiniPlayerViewCallback != null) {
            mMiniPlayerViewCallback.isMiniPlayerShow();
        }

        // Showing the bar also refreshes the thumbnail and text, because they may be stale after a
        // period of being hidden.
        mChangeThumbnailHandler.sendEmptyMessage(0);
        changeMusicInfo();
    }

    /**
     * check when the mini player should be show/hide
     */
    public void checkMiniPlayerShowHide() {
        // Visibility follows the list alone. For example, a list of 3 entries shows the bar
        // whatever the player status, while a null or empty list, or a missing manager, hides it.
        if (mPlayerManager != null && mPlayerManager.getNowPlayingList() != null && mPlayerManager.getNowPlayingList().size() > 0) {
            showMiniPlayer();
        } else {
            hideMiniPlayer();
        }
    }

    public void close(boolean animate) {
        if (mPlayerManager != null) {
            // The list is saved before stop and clear so the saved copy is the one being closed.
            mPlayerManager.saveNowPlayingList(true);
            mPlayerManager.stop(0);
            mPlayerManager.clearNowPlayingList(0);
        }
        //Let the now playing page refresh its UI immediately
        if (mActivity instanceof MainNavigationDrawerActivity) {
            MainNavigationDrawerActivity parentActivity = (MainNavigationDrawerActivity) mActivity;
            Fragment fragment = parentActivity.getVisibleFragmentFromMainContainer();
            if (fragment instanceof NowPlayingFragment) {
                NowPlayingFragment nowPlayingFragment = (NowPlayingFragment) fragment;
                nowPlayingFragment.forceRefreshUI();
            }
        }

        hideMiniPlayer();
    }


    /**
     * Created on the thread that constructs the fragment and uses that thread's looper; every
     * message, whatever its what value, triggers the same thumbnail check, and returning true
     * marks it handled.
     */
    private final Handler mChangeThumbnailHandler = new Handler(message -> {
        if (mActivity != null) {
            if (mPlayerManager != null) {
                try {
                    // Reference comparison: the image is reloaded only when the manager returns a
                    // different entry object. The same object with changed fields is not reloaded,
                    // and a null entry is stored without any image call.
                    if (mCurrentPlaybackFile != mPlayerManager.getCurrentPlaybackFile()) {
                        mCurrentPlaybackFile = mPlayerManager.getCurrentPlaybackFile();
                        //show thumbnail
                        CommonResource.displayImage(getContext(), mCurrentPlaybackFile, mPlayerThumbnail, false, 1);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        return true;
    });


    /**
     * Safe to call more than once; each call looks the views up again, reattaches the shared click
     * listener and resets the progress and spinner state.
     */
    private void initUI() {
        mPlayerThumbnail = (ImageView) mRootView.findViewById(R.id.view_mini_player_thumbnail);
        mPlayerPrevious = mRootView.findViewById(R.id.mini_player_previous);
        mPlayerPlay = mRootView.findViewById(R.id.mini_player_play);
        mPlayerPause = mRootView.findViewById(R.id.mini_player_pause);
        mPlayerNext = mRootView.findViewById(R.id.mini_player_next);

        mPlayerClose = mRootView.findViewById(R.id.mini_player_close);
        mPlayerThumbnail.setOnClickListener(onClickEvent);
        mPlayerPrevious.setOnClickListener(onClickEvent);
        mPlayerPlay.setOnClickListener(onClickEvent);
        mPlayerPause.setOnClickListener(onClickEvent);
        mPlayerNext.setOnClickListener(onClickEvent);
        mPlayerClose.setOnClickListener(onClickEvent);

        mMainInfo = mRootView.findViewById(R.id.view_main_info);
        mSlaveInfo = mRootView.findViewById(R.id.view_slave_info);
        // Selected text views are needed for marquee scrolling when the layout sets it, so long
        // titles can scroll.
        mMainInfo.setSelected(true);
        mSlaveInfo.setSelected(true);
        mMainInfo.setOnClickListener(onClickEvent);
        mSlaveInfo.setOnClickListener(onClickEvent);

        mThumbnailLoading = (ProgressBar) mRootView.findViewById(R.id.player_thumbnail_loading);

        mCurrentPlaybackPos = (ProgressBar) mRootView.findViewById(R.id.mini_player_current_playback_pos);
        mCurrentPlaybackPos.setProgress(0);

        mLoadingProgress = mRootView.findViewById(R.id.loadingProgress);
        // The spinner starts hidden; setPlayerCtrlBtnStatus shows it while connecting or when the
        // status is 4.
        mLoadingProgress.setVisibility(View.GONE);
        mLoadingProgress.setOnClickListener(onClickEvent);
    }


    private void startPlayerActivity() {
        Intent intent = new Intent();
        intent.setClass(mActivity, AudioPlayerActivity.class);
        // Passes the server on so the full player works against the same server as this bar.
        intent.putExtra("server", mServer);
        startActivity(intent);
    }


    private void changeMusicInfo() {
        if (mActivity != null) {
            if (mPlayerManager != null) {
                try {
                    // Reads the manager on the UI thread itself, so the text matches the state at
                    // the moment it runs, not at the moment it was queued.
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                String titleName = mPlayerManager.getTitleName();

                                // The title goes through StringUtil.cvtEmptyString before display,
                                // so an empty title is not shown as given.
                                String toDisplay = StringUtil.cvtEmptyString(mActivity, titleName);
                                mMainInfo.setText(toDisplay);

                                QCL_AudioEntry mAudioEntry = mPlayerManager.getCurrentPlaybackFile();
                                // With no current entry, the artist line keeps whatever it last
                                // showed. A null file type throws inside the try and is only
                                // logged.
                                if (mAudioEntry != null) {
                                    String artistInfo = "";
                                    // Radio entries hide the artist line completely rather than
                                    // show an empty one.
                                    if (mAudioEntry.getFileType().equals("radio")) {
                                        mSlaveInfo.setVisibility(View.GONE);
                                    } else {
                                        mSlaveInfo.setVisibility(View.VISIBLE);
                                        artistInfo = mAudioEntry.getArtist();
                                        mSlaveInfo.setText(StringUtil.cvtEmptyString(mActivity, artistInfo));
                                    }
                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }

                        }
                    });
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
    }

    /**
     * Does two things: it sends what codes to the loading dialog handler, and on the UI thread it
     * sets the play, pause and spinner views from the status. Statuses not listed in either place
     * leave those views unchanged.
     */
    private void setPlayerCtrlBtnStatus(final int playerStatus) {
        if (mActivity == null) {
            return;
        } else {
            try {
                // Without a manager the output mode counts as 0, so the loading dialog branch is
                // skipped.
                int outputMode = mPlayerManager != null ? mPlayerManager.getOutputMode() : 0;
                // Only output mode 4 with a resumed view talks to the dialog: status 4 sends 1,
                // statuses 5, 1, 3, 0 and 2 send 2, and any other status sends nothing.
                if (outputMode == 4 && !mViewIsPauseState) {
                    if (playerStatus == 4) {
                        mLoadingHandler.sendEmptyMessage(1);
                    } else if (playerStatus == 5 || playerStatus == 1 ||
                            playerStatus == 3 || playerStatus == 0 ||
                            playerStatus == 2) {
                        mLoadingHandler.sendEmptyMessage(2);
                    }
                }

                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Statuses 5 and 1 show pause, 3, 0 and 2 show play. In both groups
                            // both buttons are enabled and next and previous are rechecked.
                            switch (playerStatus) {
                                case 5:
                                case 1:
                                    mPlayerPlay.setEnabled(true);
                                    mPlayerPause.setEnabled(true);
                                    mPlayerPlay.setVisibility(View.GONE);
                                    mPlayerPause.setVisibility(View.VISIBLE);
                                    checkPlayerButtonStatus();
                                    break;
                                case 3:
                                case 0:
                                case 2:
                                    mPlayerPlay.setEnabled(true);
                                    mPlayerPause.setEnabled(true);
                                    mPlayerPlay.setVisibility(View.VISIBLE);
                                    mPlayerPause.setVisibility(View.GONE);
                                    checkPlayerButtonStatus();
                                    break;
                                // Status 4 shows pause but disables both buttons, and leaves next
                                // and previous as they were.
                                case 4:
                                    mPlayerPlay.setEnabled(false);
                                    mPlayerPause.setEnabled(false);
                                    mPlayerPlay.setVisibility(View.GONE);
                                    mPlayerPause.setVisibility(View.VISIBLE);
                                    break;
                            }

                            // A pending connection wins over the status. For example, after status
                            // 21 sets mDeviceConnecting, any status keeps the spinner visible
                            // until 17, 22 or 23 clears the flag.
                            if (mDeviceConnecting) {
                                mLoadingProgress.setVisibility(View.VISIBLE);
                            } else if (playerStatus == 4) {
                                mLoadingProgress.setVisibility(View.VISIBLE);
                            } else if (playerStatus == 5 || playerStatus == 1 || playerStatus == 3 ||
                                    playerStatus == 0 || playerStatus == 2 ||
                                    playerStatus == 22 || playerStatus == 23 ||
                                    playerStatus == 13) {
                                mLoadingProgress.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }


    /**
     * Enables next and previous from the manager's hasNext and hasPrevious; both keep their old
     * state when no manager is held.
     */
    private void checkPlayerButtonStatus() {
        // Binds the views again if they were never looked up, so the enable calls below have
        // targets.
        if (mPlayerPrevious == null || mPlayerNext == null) {
            initUI();
        }

        try {
            // Usually called from inside a UI-thread runnable, where runOnUiThread runs this
            // immediately instead of queuing it.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mPlayerManager != null) {
                        mPlayerNext.setEnabled(mPlayerManager.hasNext());
                        mPlayerPrevious.setEnabled(mPlayerManager.hasPrevious());
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Sets the progress bar's range and position directly, without posting to the UI thread, so
     * callers need to be on that thread.
     */
    private void updatePlaybackProgressPos() {
        if (mPlayerManager == null)
            return;

        int currentPosition = 0;
        int duration = 0;

        // With no entries or no current file, both values stay 0 and the bar ends up with max 0
        // and progress 0.
        if (mPlayerManager.getNowPlayingList() != null && mPlayerManager.getNowPlayingList().size() > 0) {
            if (mPlayerManager.getCurrentPlaybackFile() != null) {
                currentPosition = mPlayerManager.getCurrentPosition();
                duration = mPlayerManager.getDuration();
                // An unknown duration becomes the pair -1/-1; for example position 0 with duration
                // 0 gives max 0 and progress 0, whereas position 30000 with duration 180000 sets
                // max 180000 and progress 30000.
                if (duration == 0 && currentPosition >= 0) {
                    currentPosition = -1;
                    duration = -1;
                }
            }
        }

        if (duration == -1 && currentPosition == -1) {
            mCurrentPlaybackPos.setMax(0);
            mCurrentPlaybackPos.setProgress(0);
        } else {
            mCurrentPlaybackPos.setMax(duration);
            mCurrentPlaybackPos.setProgress(currentPosition);
        }
    }

    /**
     * Only the position is zeroed; the max from the last updatePlaybackProgressPos is kept.
     */
    private void resetProgress() {
        if (mCurrentPlaybackPos != null) {
            mCurrentPlaybackPos.setProgress(0);
        }
    }

    /**
     * Handles the player status codes and list changes coming from the manager; every status ends
     * up in setPlayerCtrlBtnStatus.
     */
    private AudioPlayerStatusListener playerStatusChangeListener = new AudioPlayerStatusListener() {
        @Override
        public void onPlayerStatusChanged(int newStatus) {

            // Each case only refreshes parts of the bar, and the flags changed here are read by
            // setPlayerCtrlBtnStatus at the end, so they must be set before that call.
            switch (newStatus) {
                case 0:
                    resetProgress();
                    checkMiniPlayerShowHide();
                    break;
                case 3: {
                    updatePlaybackProgressPos();
                    changeMusicInfo();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    resetProgress();
                    checkMiniPlayerShowHide();
                    // mCurrentPlaybackFile is only refreshed when the thumbnail handler processes
                    // its message. The message queued just above may not have run yet, so this
                    // check reads the current entry from the manager instead.
                    QCL_AudioEntry currentFile = mPlayerManager != null ? mPlayerManager.getCurrentPlaybackFile() : null;
                    int outputMode = mPlayerManager != null ? mPlayerManager.getOutputMode() : 0;
                    //radio is only supported on output modes 0 and 4
                    if (currentFile != null && "radio".equals(currentFile.getFileType())
                            && outputMode != 0 && outputMode != 4) {
                        CommonResource.toastMessage(mActivity,
                                mActivity.getResources().getString(R.string.currently_not_support_this_music_format), 0);
                    }
                    break;
                }
                case 4:
                    updatePlaybackProgressPos();
                    changeMusicInfo();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    checkMiniPlayerShowHide();
                    break;
                case 8:
                    changeMusicInfo();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    updatePlaybackProgressPos();
                    break;
                case 11:
                    checkMiniPlayerShowHide();
                    updatePlaybackProgressPos();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    break;
                case 12:
                    changeMusicInfo();
                    mChangeThumbnailHandler.sendEmptyMessage(0);
                    updatePlaybackProgressPos();
                    break;
                case 13:
                    updatePlaybackProgressPos();
                    break;
                case 14:
                    hideMiniPlayer();
                    break;
                case 17:
                    // Clearing the flag here lets setPlayerCtrlBtnStatus(17) below leave the
                    // spinner alone instead of forcing it visible.
                    mDeviceConnecting = false;
                    //for player
                    if (!AudioPlayerActivity.isVisible()) {
                        CommonResource.showBluetoothConnectionFailedDialog(mActivity);
                    }
                    break;
                case 21:
                    // Status 21 itself is in neither spinner list, so the spinner becomes visible
                    // only through this flag.
                    mDeviceConnecting = true;
                    break;
                case 22:
                case 23:
                    mDeviceConnecting = false;
                    break;
                default:
                    break;
            }
            // Runs for every status, including ones with no case above, such as updates to buttons
            // and spinner for 22, 23 and 13.
            setPlayerCtrlBtnStatus(newStatus);
        }

        @Override
        public void notifyChange(int action) {
            // Only this one action code is handled; an empty list does not hide the bar here,
            // which is left to the status cases.
            if (action == 65536) {
                //Check play list is empty or not
                if (mPlayerManager != null && mPlayerManager.getNowPlayingList() != null && mPlayerManager.getNowPlayingList().size() > 0) {
                    showMiniPlayer();

                    checkPlayerButtonStatus();
                }
            }

        }
    };

    /**
     * Handed to the shared sleep manager in onCreateView; like the thumbnail handler, it is bound
     * to the looper of the thread that built the fragment.
     */
    private final Handler sleepHandlerMessage = new Handler(msg -> {
        //Pause playback
        if ((Looper.myLooper() == Looper.getMainLooper()) && msg.what == 1) {
            if (AudioPlayerManager.getInstance() != null) {
                // Goes through AudioPlayerManager.getInstance() rather than mPlayerManager, so the
                // timer can still pause playback after onDestroyView has cleared the field.
                AudioPlayerManager.getInstance().pause();
            }
        }
        return true;
    });
}
