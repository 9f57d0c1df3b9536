/*
 * Keeps three lists. shareFolderList is filled by the subclass; mShownFolders is the copy that
 * showFolderList takes and FolderAdapter binds; mSelectedPaths holds the chosen folders' paths,
 * which row taps toggle. Loading runs in init and again after any RESULT_OK. The subclass's update
 * message copies the list, drops choices whose path is gone and refreshes the rows. Apply sends
 * the chosen shown folders, in list order, to setMMCContent, and mclosePageHandler then closes the
 * page or reports the failure.
 */
package com.qnapcomm.base.ui.activity.mmc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.zendavel.qmusic.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the NAS shared folders so the user picks the ones the music service uses.
 * The subclass loads the folders into {@link #shareFolderList} (then sends any message to
 * {@link #mUpdateListHandler}), saves the chosen ones in {@link #setMMCContent(List)} (then sends
 * what = 1 for success or 0 for failure to {@link #mclosePageHandler}) and opens the page that
 * makes a new shared folder; when that page ends with RESULT_OK the list is loaded again.
 */
public abstract class QBU_ListFolderFragment extends QBU_BaseFragment {

    /**
     * STYLE_2 is the only value. It lets the subclass's select marks draw the rows; any other
     * style, null included, uses the built-in marks.
     */
    public enum ShareFolderStyle {
        STYLE_2
    }

    /**
     * A shared folder: its name and its path on the NAS.
     */
    public static class ShareFolder {
        public String name;
        public String path;

        public ShareFolder(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Read only by showFolderList, on the main looper, which treats null as empty and copies the
     * list before the adapter sees it.
     */
    protected List<ShareFolder> shareFolderList = new ArrayList<>();

    /**
     * Any message shows {@link #shareFolderList} again.
     */
    protected Handler mUpdateListHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so the subclass may send from any thread; the message's
            // content is ignored.
            showFolderList();
        }
    };

    /**
     * what = 1: the choice was saved, the page closes with RESULT_OK; otherwise it stays and
     * says the save failed.
     */
    protected Handler mclosePageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = getActivity();
            // The message is dropped when the fragment has left its activity.
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                showProgress(false);
                Toast.makeText(activity, R.string.qbu_operation_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Choices are kept by path, not by position, so they survive reloads and reordering while the
     * path is still listed. Folders that share a path are chosen together.
     */
    private final Set<String> mSelectedPaths = new HashSet<>();
    private final List<ShareFolder> mShownFolders = new ArrayList<>();
    private final FolderAdapter mAdapter = new FolderAdapter();
    private View mProgress = null;
    private TextView mEmptyView = null;
    private ShareFolderStyle mStyle = null;

    /**
     * Starts loading the folders into shareFolderList.
     */
    protected abstract boolean getShareFolderList();

    protected abstract ShareFolderStyle getShareFolderStyle();

    /**
     * Starts saving the chosen folders.
     */
    protected abstract boolean setMMCContent(List<ShareFolder> list);

    /**
     * Opens the page that makes a new shared folder, for a result.
     */
    protected abstract boolean gotoCreateShareFolderPage();

    /**
     * Stops the work under way.
     */
    protected abstract void cancel();

    /**
     * The mark of a folder not chosen.
     */
    protected abstract int getAppSelectNormalIcon();

    /**
     * The mark of a chosen folder.
     */
    protected abstract int getAppSelectedIcon();

    /**
     * The background of the create-folder button; null keeps the plain one.
     */
    protected abstract Drawable getFABBgDrawable();

    /**
     * The folder icon; null keeps the plain one.
     */
    protected abstract Drawable getFolderDrawable();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_list_folder_fragment;
    }

    @Override
    protected boolean init(ViewGroup container) {
        mStyle = getShareFolderStyle();
        mProgress = container.findViewById(R.id.qbu_list_folder_progress);
        mEmptyView = container.findViewById(R.id.qbu_list_folder_empty);

        RecyclerView listView = container.findViewById(R.id.qbu_list_folder_list);
        listView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        listView.setAdapter(mAdapter);

        View createButton = container.findViewById(R.id.qbu_list_folder_create);
        Drawable fabBackground = getFABBgDrawable();
        // A null drawable keeps the button's layout background.
        if (fabBackground != null) {
            createButton.setBackground(fabBackground);
        }
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoCreateShareFolderPage();
            }
        });

        container.findViewById(R.id.qbu_list_folder_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySelection();
            }
        });

        // Loading starts after the list and buttons are set up.
        loadFolderList();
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
        cancel();
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_select_music_folders);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code reloads on RESULT_OK. Choices whose paths remain are kept, and a newly
        // made folder appears unchosen.
        if (resultCode == Activity.RESULT_OK) {
            loadFolderList();
        }
    }

    private void loadFolderList() {
        showProgress(true);
        // False hides the progress again and reports the failure at once, leaving the shown list
        // unchanged.
        if (!getShareFolderList()) {
            showProgress(false);
            Toast.makeText(getActivity(), R.string.qbu_operation_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void applySelection() {
        List<ShareFolder> chosen = new ArrayList<>();
        // Walks mShownFolders rather than the selection, so folders go in list order and unlisted
        // paths are left out. Example: shown A:/a, B:/b, C:/c with chosen {/c, /a} gives [A, C].
        for (ShareFolder folder : mShownFolders) {
            if (mSelectedPaths.contains(folder.path)) {
                chosen.add(folder);
            }
        }
        // With nothing chosen, nothing is sent to the subclass and the progress stays hidden.
        if (chosen.isEmpty()) {
            Toast.makeText(getActivity(), R.string.qbu_select_at_least_one_folder, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(true);
        // False means the save did not start. The failure goes through the same handler as a later
        // one, which hides the progress and shows the Toast.
        if (!setMMCContent(chosen)) {
            mclosePageHandler.sendEmptyMessage(0);
        }
    }

    private void showFolderList() {
        showProgress(false);
        // The copy means later changes to shareFolderList reach the rows only at the next update
        // message.
        mShownFolders.clear();
        if (shareFolderList != null) {
            mShownFolders.addAll(shareFolderList);
        }
        Set<String> shownPaths = new HashSet<>();
        for (ShareFolder folder : mShownFolders) {
            shownPaths.add(folder.path);
        }
        // Drops choices whose paths are no longer listed. Example: chosen {/Music, /Old} with a
        // new list of /Music and /New leaves {/Music}.
        mSelectedPaths.retainAll(shownPaths);
        // The whole list is refreshed, since the copy may differ in every row.
        mAdapter.notifyDataSetChanged();
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mShownFolders.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void showProgress(boolean show) {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.qbu_list_folder_item, parent, false);
            // A plain holder; each bind looks up the row's views again.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ShareFolder folder = mShownFolders.get(position);
            TextView name = holder.itemView.findViewById(R.id.qbu_list_folder_item_name);
            name.setText(folder.name);

            ImageView icon = holder.itemView.findViewById(R.id.qbu_list_folder_item_icon);
            // Asked for each bound row; null gives the built-in folder icon.
            Drawable folderDrawable = getFolderDrawable();
            if (folderDrawable != null) {
                icon.setImageDrawable(folderDrawable);
            } else {
                icon.setImageResource(R.drawable.qbu_ic_list_folder);
            }

            ImageView select = holder.itemView.findViewById(R.id.qbu_list_folder_item_select);
            boolean selected = mSelectedPaths.contains(folder.path);
            int selectIcon = 0;
            // Subclass marks are used only with STYLE_2, and only when the returned id is
            // non-zero. Otherwise the built-in on/off marks are shown. Example: STYLE_2 with
            // getAppSelectedIcon returning 0 shows the built-in on mark for a chosen row.
            if (mStyle == ShareFolderStyle.STYLE_2) {
                selectIcon = selected ? getAppSelectedIcon() : getAppSelectNormalIcon();
            }
            if (selectIcon != 0) {
                select.setImageResource(selectIcon);
            } else {
                select.setImageResource(selected ? R.drawable.qbu_ic_select_on : R.drawable.qbu_ic_select_off);
            }
            // Selected state lets the row's state-based drawables follow the choice as well.
            holder.itemView.setSelected(selected);

            // The listener is set on each bind, so it holds the folder now shown in this recycled
            // row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remove returns false when the path was not chosen, so one tap toggles:
                    // chosen becomes unchosen, and the other way round.
                    if (!mSelectedPaths.remove(folder.path)) {
                        mSelectedPaths.add(folder.path);
                    }
                    // getAdapterPosition gives the row's current position, which can differ from
                    // the position it was bound at once the list has changed.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mShownFolders.size();
        }
    }
}
