package com.zendavel.qmusic.audioplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import com.zendavel.qmusic.R;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.recycleview.gridlsitview.QBU_GridListView;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * The view modes of the player page. The page shows either the cover view (the cover and the
 * song's title, in the portrait or the landscape arrangement as the screen is turned) or the list
 * view (the now playing list). In the cover view the lyrics can take the cover's place, and the
 * song's details can be opened (the subclass handles the details).
 */
public abstract class AudioPlayerBaseFragment extends QBU_BaseFragment {

    protected Activity mActivity = null;
    protected View mRootView = null;

    /**
     * true: the list view; false: the cover view.
     */
    protected boolean mListViewType = false;
    protected boolean mIsShowLyric = false;
    protected boolean mIsShowCurrDetail = false;

    protected QBU_GridListView mFileListView = null;
    /**
     * The entries the list view shows.
     */
    protected ArrayList<QCL_AudioEntry> mFileList = new ArrayList<>();

    protected View mAudioCoverLayoutRoot = null;
    protected View mAudioCoverLayoutLandscapeRoot = null;
    protected View mNowPlayingListLayout = null;
    protected View mLrcLayout = null;

    /**
     * Shows the list, or the cover arrangement for the orientation of newConfig.
     */
    protected void displayFilesByViewType(Configuration newConfig) {
        boolean landscape = newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (mNowPlayingListLayout != null) {
            mNowPlayingListLayout.setVisibility(mListViewType ? View.VISIBLE : View.GONE);
        }
        if (mAudioCoverLayoutRoot != null) {
            mAudioCoverLayoutRoot.setVisibility(!mListViewType && !landscape ? View.VISIBLE : View.GONE);
        }
        if (mAudioCoverLayoutLandscapeRoot != null) {
            mAudioCoverLayoutLandscapeRoot.setVisibility(!mListViewType && landscape ? View.VISIBLE : View.GONE);
        }
        displayLyricMode(newConfig, mIsShowLyric);
    }

    /**
     * In the cover view, showLyric puts the lyrics in the place of the cover; the list view
     * never shows them.
     */
    protected void displayLyricMode(Configuration newConfig, boolean showLyric) {
        boolean lyric = showLyric && !mListViewType;
        if (mLrcLayout != null) {
            mLrcLayout.setVisibility(lyric ? View.VISIBLE : View.GONE);
        }
        if (mRootView != null) {
            View cover = mRootView.findViewById(R.id.player_audio_cover_layout);
            View coverLandscape = mRootView.findViewById(R.id.player_audio_cover_layout_landscape);
            if (cover != null && !mIsShowCurrDetail) {
                cover.setVisibility(lyric ? View.INVISIBLE : View.VISIBLE);
            }
            if (coverLandscape != null && !mIsShowCurrDetail) {
                coverLandscape.setVisibility(lyric ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Changes between the list view (listType true) and the cover view.
     */
    protected void viewTypeChanged(boolean listType) {
        mListViewType = listType;
        if (mActivity != null) {
            displayFilesByViewType(mActivity.getResources().getConfiguration());
        }
        updateActionbarIcon();
        updateFileListView();
    }

    protected void viewLyricChanged(boolean showLyric) {
        mIsShowLyric = showLyric;
    }

    /**
     * The action bar items depend on the view, so the menu is built again.
     */
    protected void updateActionbarIcon() {
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Fills the list view with mFileList (rows of view type 1, checkable, with an info button).
     */
    protected void updateFileListView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFileListView();
                    }
                });
            }
            return;
        }
        if (mFileListView == null) {
            return;
        }
        mFileListView.dropItemList();
        if (mFileList != null) {
            for (QCL_AudioEntry entry : new ArrayList<>(mFileList)) {
                String title = entry.getTitle();
                if (title == null || title.isEmpty()) {
                    title = entry.getName();
                }
                mFileListView.addItem(1, title, true, true, entry);
            }
        }
        mFileListView.notifyDataSetChanged();
    }
}
