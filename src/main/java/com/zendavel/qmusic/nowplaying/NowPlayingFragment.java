/*
 * Shows the audio player's now-playing list inside the shared list/grid page, with the path bar
 * hidden and its own options and multi-select menus. Between onStart and onStop it keeps a status
 * listener registered with the AudioPlayerManager. Each status callback is posted to the UI
 * thread, where it closes or shows a progress dialog, or reloads the list through
 * enterRefreshEvent. onResume also reloads through that handler, so the list is rebuilt whenever
 * the page comes back to the foreground.
 */
package com.zendavel.qmusic.nowplaying;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.AudioPlayerStatusListener;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

public class NowPlayingFragment extends CommonListGridFragment {
    private final static String TAG = "NowPlayingFragment - ";

    private AudioPlayerManager mPlayerManager = null;

    public NowPlayingFragment() {
        init(CommonDefineValue.FragmentCase.NOW_PLAYING);
        // mActionModeCallback is a field initializer, and Java runs those before the constructor
        // body, so the callback passed here is already non-null.
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        super.init(viewGroup);
        // The base layout's path bar is hidden on this page; returning true reports that setup
        // succeeded.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_now_playing);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.now_playing_menu, menu);
        checkVersionForSearchInMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The manager is fetched again on every start with the current activity and server, and
        // the listener is attached right after so that onStop can detach the same instance.
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
        mPlayerManager.setOnPlayerStatusChangeListener(playerStatusChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh handler is called directly with a null view instead of waiting for a click,
        // so the list reloads on every resume.
        enterRefreshEvent.onClick(null);
    }

    @Override
    public void onStop() {
        // The check covers an onStop that arrives without onStart having set the manager.
        if (mPlayerManager != null) {
            mPlayerManager.removePlayerStatusChangeListener(playerStatusChangeListener);
        }
        super.onStop();
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry) {
        // Buttons 0 and 9 are always added, while 3 and 4 are added only for entries that are not
        // local files; they are added in this order before the page is handed to the fragment
        // callback.
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, entry, onDetailClickListener);
        detailFragment.addButton(0);
        if (!entry.isLocalFile()) {
            detailFragment.addButton(3);
            detailFragment.addButton(4);
        }
        detailFragment.addButton(9);

        mFragmentCallback.onDetailClicked(detailFragment);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    private AudioPlayerStatusListener playerStatusChangeListener = new AudioPlayerStatusListener() {

        @Override
        public void onPlayerStatusChanged(final int status) {
            try {
                // Status callbacks may arrive off the main thread, so the UI work is posted. If
                // mActivity is null the call throws, and the catch only logs it.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        DebugLog.log(TAG + "status: " + status);
                        switch (status) {
                            // These statuses do nothing but close any open dialog.
                            case 0:
                            case 1:
                            case 2:
                            case 5:
                            case 22:
                            case 23:
                                QBU_DialogMgr.getInstance().closeDialog();
                                break;
                            case 3:
                                ArrayList<QCL_AudioEntry> entryList;
                                // For status 3 the list is force-refreshed only when there is no
                                // manager or its now-playing list is null or empty; a non-empty
                                // list just has its dialog closed.
                                if (mPlayerManager == null) {
                                    forceRefreshUI();
                                } else {
                                    entryList = mPlayerManager.getNowPlayingList();
                                    if (entryList == null || entryList.isEmpty()) {
                                        forceRefreshUI();
                                    }
                                }
                                QBU_DialogMgr.getInstance().closeDialog();
                                break;
                            case 21:
                                // Status 21 opens the progress dialog that the statuses above
                                // later close.
                                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        @Override
        public void notifyChange(int status) {
            switch (status) {
                // Only 65536 triggers a reload, posted to the UI thread; every other value is
                // ignored.
                case 65536:
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            enterRefreshEvent.onClick(null);
                        }
                    });
                default:
                    break;
            }
        }
    };

    /**
     * Only action-mode creation is overridden here, to load the multi-select menu; the other
     * callbacks come from ActionModeCallback.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.now_playing_multi_select_menu, menu);
            return true;
        }
    };
}
