package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetViewHolder;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base for list and grid fragments: it holds the row holder types these lists use and the
 * action mode that drives multi-select.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment  {
    /**
     * Static, so one value is shared by every instance and read by FolderHolder: 0 gives the
     * compact row layout and any other value gives the taller one.
     */
    protected static int mDisplayMode;

    protected QBU_FolderView mFileListGridView = null;
    protected QCL_Server mServer = null;
    protected ActionMode mActionMode = null;

    private Map<Integer, Boolean> mIsSelected = new HashMap<>();
    protected Activity mActivity = null;
    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;

    public static class HeaderFileDataHolder extends QBU_GraphViewHolder
    {
        public TextView fileExtraData = null;
        /**
         * These static fields are shared by this holder and every subclass. Changing them affects
         * every row bound after the change, not rows already on screen.
         */
        protected static String downloadPath = "";
        protected static boolean isDownloadAvailable = true;
        protected static String highlightString = "";

        public HeaderFileDataHolder(View itemView) {
            super(itemView);
            fileExtraData = itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            if(mTittle != null) {
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }

            if(fileExtraData != null) {
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }
            // Each new holder refreshes the shared download path and availability, so rows bound
            // later use the current folder state.
            updateDownloadPath(itemView.getContext());
        }

        public void extraDataBind(Object obj)
        {
            if(obj instanceof QCL_AudioEntry)
            {
                QCL_AudioEntry entry = (QCL_AudioEntry)obj;
                if(mTittle != null)
                {
                    String tittle = entry.getTitle();
                    // An empty title is replaced only for "album" and "artist" entries. Other
                    // types show the empty title.
                    if(tittle.isEmpty())
                    {
                        if (entry.getFileType().equals("album")) {
                            tittle = itemView.getResources().getString(R.string.unknown_album);
                        }
                        else if(entry.getFileType().equals("artist"))
                        {
                            tittle = itemView.getResources().getString(R.string.unknown_artist);
                        }
                    }

                    updateText(mTittle, tittle);
                }
                if(fileExtraData != null)
                {
                    // An "artist" row hides the extra line. Any type not listed is handled the
                    // same way as "music".
                    switch (entry.getFileType())
                    {
                        case "album":
                            fileExtraData.setVisibility(View.VISIBLE);
                            // A null or empty album artist shows the unknown-artist text instead.
                            updateText(fileExtraData, entry.getAlbumArtist() != null && !entry.getAlbumArtist().equals("") ? entry.getAlbumArtist() : itemView.getResources().getString(R.string.unknown_artist));
                            break;
                        case "music":
                            fileExtraData.setVisibility(View.VISIBLE);
                            updateText(fileExtraData, CommonResource.getSlaveInfo(itemView.getContext(), entry));
                            // This runs after the info text is set and uses the shared path and
                            // availability captured by updateDownloadPath.
                            TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, entry);
                            break;
                        case "artist":
                            fileExtraData.setVisibility(View.GONE);
                            break;
                        default:
                            fileExtraData.setVisibility(View.VISIBLE);
                            updateText(fileExtraData, CommonResource.getSlaveInfo(itemView.getContext(), entry));
                            TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, entry);
                            break;
                    }

                }
            }
        }

        public void updateText(TextView textView, String value)
        {
            if(textView != null && value != null) {
                // Highlighting applies only when a non-empty highlight string is set. If it
                // throws, the TextView keeps whatever text it showed before.
                if(!TextUtils.isEmpty(highlightString) && !TextUtils.isEmpty(value)) {
                    try {
                        textView.setText(CommonResource.searchAllHighlight(itemView.getContext(), highlightString, value));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    textView.setText(value);
                }
            }
        }

        public static void updateDownloadPath(Context context) {
            downloadPath = FileListManagerUtil.getDownloadPath(context);
            isDownloadAvailable = FileListManagerUtil.checkDownloadFolderAvailable(context);
        }

        /**
         * Static, so the change reaches every holder at its next bind.
         */
        public static void setHighlight(String highlightString) {
            HeaderFileDataHolder.highlightString = highlightString;
        }
    }

    public static class ShareLinkExtraDataHolder extends QBU_FolderView.FileHolder
    {
        TextView amountTxtView = null;
        TextView expireTxtView = null;
        public ShareLinkExtraDataHolder(View itemView) {
            super(itemView);
            amountTxtView = (TextView)itemView.findViewById(R.id.tv_links_amount);
            expireTxtView = (TextView)itemView.findViewById(R.id.tv_links_expiry_date);
        }

        public void extraDataBind(Object obj)
        {
            // Background and margins are applied on every bind, whatever type obj is: 20 dp on the
            // sides and 7 dp at the top and bottom.
            itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.qbu_base_item_background_tint_shadow_corner));
            int outside_margin = CommonResource.convertDpToPx(20, itemView.getContext());
            int vertical_margin = CommonResource.convertDpToPx(7, itemView.getContext());
            CommonResource.setMargins(itemView, outside_margin, vertical_margin, outside_margin, vertical_margin);
            if(obj instanceof QCL_AudioEntry)
            {
                QCL_AudioEntry entry = (QCL_AudioEntry)obj;
                if(amountTxtView != null)
                {
                    amountTxtView.setText(itemView.getResources().getString(R.string.amount) + ": " + entry.getSongCount());
                }

                if(expireTxtView != null)
                {
                    if(entry.getExpiration() != null && !entry.getExpiration().isEmpty())
                    {
                        // "0" means the link never expires. Any other value is treated as seconds
                        // and multiplied by 1000 for milliseconds, e.g. "1700000000" becomes
                        // 1700000000000. A null or empty value leaves the expiry text unchanged.
                        if(entry.getExpiration().equals("0"))
                        {
                            expireTxtView.setText(itemView.getResources().getString(R.string.create_share_expire_date) + ": " + itemView.getResources().getString(R.string.always_valid));
                        }
                        else
                        {
                            String date = itemView.getResources().getString(R.string.create_share_expire_date) + ": ";
                            date += CommonResource.getDate(Long.parseLong(entry.getExpiration()) * 1000, "yyyy/MM/dd HH:mm:ss");

                            expireTxtView.setText(date);
                        }
                    }
                }
            }
        }
    }

    public static class HeaderDataHolder extends QBU_BaseViewHolder
    {
        public HeaderDataHolder(View itemView) {
            super(itemView);
        }

        public void extraDataBind(Object obj)
        {
            super.extraDataBind(obj);
            // obj must be a String here, or the cast fails.
            mTittle.setText((String)obj);
        }
    }

    public static class GridFileExtraDataHolder extends FileExtraDataHolder
    {
        public GridFileExtraDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View view) {
            return new CommonListGridFragment.GridFileExtraDataHolder(view);
        }

        @Override
        public void extraDataBind(Object obj) {
            if(obj instanceof QCL_AudioEntry) {
                QCL_AudioEntry entry = (QCL_AudioEntry) obj;
                if (mTittle != null) {
                    try {
                        if (!TextUtils.isEmpty(highlightString) && !TextUtils.isEmpty(mTittle.getText())) {
                            String title = mTittle.getText().toString();
                            updateText(mTittle, title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Extra padding around the graphic is applied on tablets and for "artist" entries
                // only.
                if(QCL_AndroidDevice.isTablet(itemView.getContext()) || entry.getFileType().equals("artist"))
                {
                    int padding = (int)itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    ((View)mItemGraph.getParent()).setPadding(padding, padding, padding, padding);
                }
                if (fileExtraData != null) {
                    if (entry.getFileType().equals("album")) {
                        fileExtraData.setVisibility(View.VISIBLE);
                        updateText(fileExtraData, entry.getAlbumArtist() != null && !entry.getAlbumArtist().equals("") ? entry.getAlbumArtist() : itemView.getResources().getString(R.string.unknown_artist));
                    } else if (entry.getFileType().equals("music")) {
                        fileExtraData.setVisibility(View.VISIBLE);
                        updateText(fileExtraData, CommonResource.getSlaveInfo(itemView.getContext(), entry));
                        TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, entry);
                    } else {
                        fileExtraData.setVisibility(View.GONE);
                    }
                }
            }
        }
    }            
    
    public static class FolderHolder extends QBU_FolderView.FolderHolder
    {
        public FolderHolder(View itemView) {
            super(itemView);
        }
        
        public void extraDataBind(Object obj)
        {
            super.extraDataBind(obj);
            Context context = itemView.getContext();
            if(obj instanceof QCL_AudioEntry)
            {
                QCL_AudioEntry audio = (QCL_AudioEntry)obj;
                // setPadding takes raw pixels, so the 20 and 10 used here do not scale with screen
                // density.
                if(CommonListGridFragment.mDisplayMode == 0)
                {
                    itemView.setMinimumHeight((int)CommonResource.getItemHeight(context, android.R.attr.listPreferredItemHeightSmall));
                    mItemGraph.setPadding(20, 20, 20, 20);
                    itemView.setPadding(10, itemView.getPaddingTop(), 10, itemView.getPaddingBottom());
                }
                else
                {
                    itemView.setMinimumHeight((int)CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeight));
                    // In the taller layout the icon is square, sized to the small preferred item
                    // height.
                    mItemGraph.getLayoutParams().height = (int)CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeightSmall);
                    mItemGraph.getLayoutParams().width = (int)CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeightSmall);
                    int padding_horizontal = (int)itemView.getContext().getResources().getDimension(R.dimen.preference_child_padding_side);
                    int padding = (int)itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    itemView.setPadding(padding_horizontal, itemView.getPaddingTop(), padding, itemView.getPaddingBottom());
                }

                // TuneIn link and menu rows get a 10 dp end margin on the icon. All other types
                // get 5 dp.
                if(!audio.getFileType().equals("tuneinlink") && !audio.getFileType().equals("tuneinmenu"))
                {
                    CommonResource.setMargins(mItemGraph, -1, -1, CommonResource.convertDpToPx(5, itemView.getContext()), -1);
                }
                else
                {
                    CommonResource.setMargins(mItemGraph, -1, -1, CommonResource.convertDpToPx(10, itemView.getContext()), -1);
                }
            }
        }
    }

    public static class AdvancedTextSearchExtraDataHolder extends QBU_FolderView.FileHolder
    {
        TextView fileExtraData = null;
        public AdvancedTextSearchExtraDataHolder(View itemView) {
            super(itemView);
            fileExtraData = (TextView)itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            if(fileExtraData != null) {
                fileExtraData.setVisibility(View.GONE);
            }

            if(mTittle != null) {
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }            

    public static class BottomSheetDataHolder extends QBU_BottomSheetViewHolder
    {
        public BottomSheetDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public BottomSheetDataHolder createNewHolder(View view) {
            return new BottomSheetDataHolder(view);
        }

        public void extraDataBind(Object obj)
        {
            super.extraDataBind(obj);
            // The action icon is always hidden. The separator line is shown only above the
            // advanced-search item, with a 5 dp top margin.
            getActionIconImageView().setVisibility(View.GONE);
            if(obj instanceof MenuItem) {
                MenuItem item = (MenuItem) obj;
                if (item.getItemId() == R.id.action_advance_search) {
                    getSeparateLineTextView().setVisibility(View.VISIBLE);
                    CommonResource.setMargins(getSeparateLineTextView(), -1, CommonResource.convertDpToPx(5, itemView.getContext()), -1, -1);
                } else {
                    getSeparateLineTextView().setVisibility(View.GONE);
                }
            } else {
                getSeparateLineTextView().setVisibility(View.GONE);
            }
        }
    }

    public class ActionModeCallback implements ActionMode.Callback
    {

        /**
         * Bottom-sheet taps are routed back into onActionItemClicked with the current mode, so
         * items moved into the sheet act like toolbar items. attachedObj is the MenuItem stored
         * when the sheet list is built.
         */
        private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetActionModeOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
            @Override
            public void onItemClickListener(int position, Drawable icon, View target, int viewType, Object attachedObj) {
                onActionItemClicked(mActionMode, (MenuItem) attachedObj);
            }
        };
        protected ActionModeCallback()
        {

        }
        // called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.filelist_manager_multi_select_menu, menu);

            return true;
        }
        
        // the following method is called each time 
        // the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The order of this array matters. The first item found in the menu stays in the bar,
            // and later visible ones are moved into the bottom sheet.
            int[] itemIds = {R.id.action_select_all,
                    R.id.action_playing_now,
                    R.id.action_add_to_now_playing_list,
                    R.id.action_download,
                    R.id.action_add_to_playlist,
                    R.id.action_delete,
                    R.id.action_remove_from_now_playing,
                    R.id.action_move_to_private_collection,
                    R.id.action_move_to_public_area,
                    R.id.action_recovery,
                    R.id.action_remove_from_the_playlist,
                    R.id.action_create_share,
                    R.id.action_custom_more};

            // If any checked entry is a radio, create-share is hidden.
            boolean hasRadio = false;
            ArrayList<QCL_AudioEntry> entryArrayList = getCheckedItemList();
            for(QCL_AudioEntry audioEntry: entryArrayList) {
                if(audioEntry.getFileType().equals("radio")) {
                    hasRadio = true;
                    break;
                }
            }

            int menuCount = 0;
            boolean isCustomMoreEnable = false;
            ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> bottomSheetItemArrayList = new ArrayList<>();
            for (int i = 0; i < itemIds.length; i++) {
                MenuItem item = menu.findItem(itemIds[i]);

                if(item != null) {
                    // Select-all keeps its inflated visibility. Every other item depends on the
                    // selection and server rules.
                    if(itemIds[i] != R.id.action_select_all) {
                        boolean needBeHide = false;

                        // With no server set, none of the hiding rules below apply.
                        if (mServer != null) {
                            boolean isInHomeZone = mServer.isUserHome();
                            boolean isRecycle = mServer.isRecycle();

                            // The move items are hidden outside the user's home zone and on the
                            // advanced-search more-songs page.
                            if (!isInHomeZone || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS) {
                                if (itemIds[i] == R.id.action_move_to_private_collection || itemIds[i] == R.id.action_move_to_public_area) {
                                    needBeHide = true;
                                }
                            }

                            // Delete and recovery are shown only in the recycle area.
                            if (!isRecycle) {
                                if (itemIds[i] == R.id.action_delete || itemIds[i] == R.id.action_recovery) {
                                    needBeHide = true;
                                }
                            }
                        }

                        if (needBeHide) {
                            item.setVisible(false);
                        } else {
                            // Visible only while at least one item is selected.
                            item.setVisible(mIsSelected.containsValue(true));
                        }

                        // Create-share is set after the general rule, so it also requires that no
                        // radio entry is checked.
                        if (itemIds[i] == R.id.action_create_share) {
                            item.setVisible((mIsSelected.containsValue(true) && !hasRadio));
                        }
                    }

                    if(itemIds[i] == R.id.action_custom_more)
                    {
                        isCustomMoreEnable = true;
                    }

                    // every visible item after the first one is moved into the bottom sheet
                    menuCount++;
                    // menuCount counts every item found in the menu, visible or not, so the
                    // cut-off depends on array position rather than on how many items are visible.
                    if (menuCount >= 2 && item.isVisible() && item.getItemId() != R.id.action_custom_more) {
                        bottomSheetItemArrayList.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item));
                        if (item.getItemId() != R.id.action_custom_more) {
                            item.setVisible(false);
                        }
                    }
                }
            }

            // When the menu has the custom-more item, a fresh sheet is built from the collected
            // items on every prepare. Otherwise the items hidden above are shown again so they
            // stay reachable in the bar.
            if(isCustomMoreEnable)
            {
                mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetItemArrayList, mBottomSheetActionModeOnItemClickListener, 0, BottomSheetDataHolder.class);
            }
            else
            {
                for(QBU_BottomSheetDialogFragment.QBU_BottomSheetItem item: bottomSheetItemArrayList)
                {
                    MenuItem menuItem = (MenuItem) item.attachedObj;
                    menuItem.setVisible(true);
                }
            }
            return true;
        }
        
        // called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) 
            {
                case R.id.action_add_to_now_playing_list:
                    addToNowPlayingListMultiFile();
                    break;
                case R.id.action_remove_from_now_playing:
                    removeNowPlayingListMultiFile();
                    break;
                case R.id.action_playing_now:
                    playingNowMultiFile();
                    break;
                case R.id.action_select_all:
                    onSelectAllButtonClick();
                    break;
                case R.id.action_add_to_playlist:
                    addToPlaylistMultiFile();
                    break;
                case R.id.action_move_to_public_area:
                    moveToPublicAreaMultiFile();
                    break;
                case R.id.action_move_to_private_collection:
                    moveToPrivateCollectionMultiFile();
                    break;
                case R.id.action_custom_more:
                    // The sheet is shown only when both it and a fragment manager exist. false is
                    // returned either way.
                    if(mBottomSheetDialogFragment != null && getFragmentManager() != null)
                    {
                        mBottomSheetDialogFragment.show(getFragmentManager(), "");
                    }
                    return false;
                case R.id.action_download:
                    downloadMultiFile();
                    break;
                case R.id.action_delete:
                    showDeleteMultiFileDialog();
                    break;
                case R.id.action_remove_from_the_playlist:
                    removePlaylistSongsMultiFile();
                    break;
                case R.id.action_recovery:
                    recoveryMultiFile();
                    break;
                case R.id.action_create_share:
                    doCreateShareLink();
                    break;
                default:
                    return false;
            }
            return true;
        }
        
        // called when the user exits the action mode
        public void onDestroyActionMode(ActionMode mode) {
            // Callbacks for a mode other than the current one are ignored, so a stale mode
            // finishing does not tear down a newer one.
            if(mActionMode != mode)
                return;
            
            // Selection, list action mode and dragging are cleared before the toolbar is restored.
            // mActivity must be a QBU_Toolbar, or the cast fails, and invalidateOptionsMenu
            // rebuilds the normal menu.
            initSelectedMap(false);
            mFileListGridView.setActionMode(false);
            mFileListGridView.enableTouchDrag(false);
            mActionMode = null;
            ((QBU_Toolbar)mActivity).getToolbar().setVisibility(View.VISIBLE);
            mActivity.invalidateOptionsMenu();
        }
    }

}
