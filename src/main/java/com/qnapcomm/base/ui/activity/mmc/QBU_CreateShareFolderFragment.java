/*
 * Builds the page for a new shared folder. init fills the note, finds the name field, volume
 * spinner and progress view, and wires the create button. loadVolumeList then reads the subclass's
 * volumes on a new thread and posts them back to the main thread for showVolumeList. create checks
 * the name and the chosen spinner row, shows the progress and passes the mVolumeList item at that
 * row to createShareFolder. A made folder reaches closePage either directly or through
 * mclosePageHandler, and both back and deinit call cancel.
 */
package com.qnapcomm.base.ui.activity.mmc;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.zendavel.qmusic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a new NAS shared folder: the user types its name and picks the volume or storage pool
 * it goes on. The subclass lists the volumes and pools ({@link #getDiskVolumeList()}, called off
 * the main thread) and makes the folder in {@link #createShareFolder}; true from it means done,
 * false means it sends what = 1 (made) or 0 (failed) to {@link #mclosePageHandler} later.
 * When the folder is made the page closes with RESULT_OK.
 */
public abstract class QBU_CreateShareFolderFragment extends QBU_BaseFragment {

    /**
     * STYLE_2 is the only value. With it, init gives the card a rounded background; any other
     * result, null included, keeps the layout's own background.
     */
    public enum CreateShareFolderStyle {
        STYLE_2
    }

    /**
     * what = 1: the folder was made, the page closes with RESULT_OK; otherwise it stays and says
     * the folder was not made.
     */
    protected Handler mclosePageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler runs on the main looper, so closing the page or showing the Toast
            // happens on the UI thread whichever thread sends the message.
            if (msg.what == 1) {
                closePage();
            } else {
                // Hides the progress that create showed, so the user can try again.
                showProgress(false);
                // The fragment may have left its activity by the time a late message arrives.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.qbu_operation_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Carries the loaded volume list from the loader thread back to the main thread.
     */
    private final Handler mVolumeListHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in step with the spinner: entry i is spinner row i, which create relies on when it
     * looks up the chosen row.
     */
    private final List<QBU_UserHomeFolderVolumePoolItem> mVolumeList = new ArrayList<>();
    private EditText mFolderName = null;
    private Spinner mVolumeSpinner = null;
    private View mProgress = null;
    private CreateShareFolderStyle mStyle = null;

    /**
     * Stops the work under way.
     */
    protected abstract void cancel();

    /**
     * The kind of files the new folder is for, shown in the page's note.
     */
    protected abstract String getUplpadFileDisplayInfo();

    /**
     * Makes the folder on the volume or pool.
     */
    protected abstract boolean createShareFolder(String folderName, QBU_UserHomeFolderVolumePoolItem volume);

    /**
     * The volumes and pools a folder can go on; null when they can't be read.
     */
    protected abstract List<QBU_UserHomeFolderVolumePoolItem> getDiskVolumeList();

    protected abstract CreateShareFolderStyle getCreateShareFolderStyle();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_create_share_folder_fragment;
    }

    @Override
    protected boolean init(ViewGroup container) {
        mStyle = getCreateShareFolderStyle();
        TextView note = container.findViewById(R.id.qbu_create_share_folder_note);
        // The note string is a format whose argument is the subclass's text for the file kind.
        note.setText(getString(R.string.qbu_create_share_folder_note, getUplpadFileDisplayInfo()));
        mFolderName = container.findViewById(R.id.qbu_create_share_folder_name);
        mVolumeSpinner = container.findViewById(R.id.qbu_create_share_folder_volume);
        mProgress = container.findViewById(R.id.qbu_create_share_folder_progress);
        if (mStyle == CreateShareFolderStyle.STYLE_2) {
            container.findViewById(R.id.qbu_create_share_folder_card).setBackgroundResource(R.drawable.qbu_rounded_card_background);
        }

        container.findViewById(R.id.qbu_create_share_folder_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create();
            }
        });

        // Loading starts last, after every view it fills has been found.
        loadVolumeList();
        return true;
    }

    @Override
    protected void deinit() {
        cancel();
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        // Back cancels any running work, just as leaving through deinit does.
        cancel();
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_create_share_folder);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    private void loadVolumeList() {
        showProgress(true);
        // A new thread runs for each call. Its result, null included, is always posted back, so
        // the views are touched only on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<QBU_UserHomeFolderVolumePoolItem> list = getDiskVolumeList();
                mVolumeListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showVolumeList(list);
                    }
                });
            }
        }).start();
    }

    private void showVolumeList(List<QBU_UserHomeFolderVolumePoolItem> list) {
        showProgress(false);
        // If the fragment left its activity while loading, the result is dropped.
        if (getActivity() == null || mVolumeSpinner == null) {
            return;
        }
        // The list is replaced, not appended to, so a repeated load does not duplicate rows; null
        // leaves it empty.
        mVolumeList.clear();
        if (list != null) {
            mVolumeList.addAll(list);
        }
        List<String> labels = new ArrayList<>();
        // The row of a volume marked default is preselected; if several are marked, the last one
        // wins, and with none marked, row 0 is used. Example: [pool with poolID 1, unlabeled
        // default volume 2] gives the pool string with 1, the volume string with 2, and index 1
        // selected.
        int defaultIndex = 0;
        for (int i = 0; i < mVolumeList.size(); i++) {
            QBU_UserHomeFolderVolumePoolItem item = mVolumeList.get(i);
            if (item.isVolume()) {
                // A null or empty label falls back to the numbered-volume string with volumeValue.
                labels.add(item.volumeLabel != null && !item.volumeLabel.isEmpty() ? item.volumeLabel : getString(R.string.qbu_volume_number, item.volumeValue));
                if (item.is_default_volume) {
                    defaultIndex = i;
                }
            } else {
                // Pool rows are named by poolID and never become the default row.
                labels.add(getString(R.string.qbu_storage_pool_number, item.poolID));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVolumeSpinner.setAdapter(adapter);
        // An empty list leaves the spinner empty, and create then refuses with the no-volume
        // message.
        if (!labels.isEmpty()) {
            mVolumeSpinner.setSelection(defaultIndex);
        }
    }

    private void create() {
        // Spaces around the name are trimmed, so a name made only of spaces counts as empty.
        String name = mFolderName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(getActivity(), R.string.qbu_enter_folder_name, Toast.LENGTH_SHORT).show();
            return;
        }
        int position = mVolumeSpinner.getSelectedItemPosition();
        // The position is -1 when the spinner is empty or nothing is chosen. The check also guards
        // a row beyond mVolumeList.
        if (position < 0 || position >= mVolumeList.size()) {
            Toast.makeText(getActivity(), R.string.qbu_no_volume, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(true);
        // This runs on the main thread from the button. True closes at once; false leaves the
        // progress shown until mclosePageHandler gets its message.
        if (createShareFolder(name, mVolumeList.get(position))) {
            closePage();
        }
    }

    private void closePage() {
        Activity activity = getActivity();
        if (activity != null) {
            // RESULT_OK is the result the folder list's onActivityResult answers by loading the
            // folders again.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    private void showProgress(boolean show) {
        // The null check keeps this harmless before init has found the view.
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
