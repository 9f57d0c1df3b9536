package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetViewHolder;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.qnapcomm.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class CommonListGridFragment extends QBU_BaseFragment {
    private TextView mNumberofFiles = null;
    private LinearLayout mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;
    /**
     * Static, so the display mode is shared by every instance of every subclass. A change made in
     * one page carries over to the next page that calls viewTypeChanged. 0 picks the layouts
     * registered with second argument 0 (grid), and 1 picks those registered with 1 (list).
     */
    protected static int mDisplayMode = 0;
    protected QBU_FolderView mFileListGridView = null;
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView = null;
    protected QBU_BottomSheetDialogFragment mBottomSheetDetailDialogFragment = null;
    private int mSongGroupId = 0;
    private int mAlbumGroupId = 0;
    private int mArtistGroupId = 0;
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    /**
     * Pages are counted from 1. Each request asks for up to mPageSize (250) entries.
     */
    protected int mCurrentPage = 1;
    protected int mPageSize = 250;

    private int mSelectCount = 0;
    private String mlastQueryKeyword = "";
    private String mlastQueryType = "";
    private ActionMode.Callback mFragmentActionModeCallback = null;
    /**
     * Maps list position to selected flag. It is rebuilt by initSelectedMap whenever the list
     * changes.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<>();

    protected Activity mActivity = null;
    protected View mRootView = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;

    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected int mFileCount = 0;
    private QBU_DisplayConfig mHeaderConfig = new QBU_DisplayConfig(false, false);
    protected String mAdvancedTextSearchKeyword = "";

    public static class BottomSheetDataHolder extends QBU_BottomSheetViewHolder{
        public BottomSheetDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public BottomSheetDataHolder createNewHolder(View view) {
            return new BottomSheetDataHolder(view);
        }

        @Override
        public void extraDataBind(Object obj) {
            super.extraDataBind(obj);
            // The action icon is hidden on every row of this sheet.
            getActionIconImageView().setVisibility(View.GONE);
            // Both branches set the separator's visibility so a reused holder does not keep it
            // from an earlier item. Only the advanced search menu item shows a separator, with a 5
            // dp margin.
            if(obj instanceof MenuItem) {
                if (((MenuItem) obj).getItemId() == R.id.action_advance_search ){
                    getSeparateLineTextView().setVisibility(View.VISIBLE);
                    CommonResource.setMargins(getSeparateLineTextView(), View.NO_ID, CommonResource.convertDpToPx(5, itemView.getContext()), View.NO_ID, View.NO_ID );
                }else{
                    getSeparateLineTextView().setVisibility(View.GONE);
                }
            }else{
                getSeparateLineTextView().setVisibility(View.GONE);
            }
        }
    }

    public static class HeaderDataHolder extends QBU_BaseViewHolder{
        public HeaderDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object o) {
            super.extraDataBind(o);
            // The bound object must be a String, the header title. Any other type throws
            // ClassCastException.
            mTittle.setText((String) o);
        }
    }

    /**
     * Both fields start as DEFAULT and ASC, which is what a drag-and-drop page always gets.
     */
    public class SortSetting{
        public QtsMusicStationDefineValue.MusicSortingType type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        public QtsMusicStationDefineValue.SortingDirection direction = QtsMusicStationDefineValue.SortingDirection.ASC;
    }

    /**
     * Each page case offers its own action set. The same action keeps the same itemId across cases
     * (8 delete, 18 add to favorite radio), and the click listener dispatches on that id. Other
     * cases return without showing a sheet.
     */
    private void showDetailBottomSheetDialog(QCL_AudioEntry audioEntry){
        ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> arrayList = new ArrayList<>();
        QBU_BottomSheetDialogFragment.QBU_BottomSheetItem item;
        // itemId holds the action code of each bottom sheet entry
        switch (mFragmentPageCase){
            case NOW_PLAYING:
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.str_remove_from_now_playing),null, audioEntry);
                item.itemId = 9;
                arrayList.add(item);
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.add_to_my_fav_radio),null, audioEntry);
                item.itemId = 18;
                arrayList.add(item);
                break;
            case MY_FAVORITE_RADIO:
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.delete),null, audioEntry);
                item.itemId = 8;
                arrayList.add(item);
                break;
            case TUNEIN:
            case ADVANCED_SEARCH_TUNEIN_RESULT:
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.add_to_my_fav_radio),null, audioEntry);
                item.itemId = 18;
                arrayList.add(item);
                break;
            case SHARE_CENTER:
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.re_share),null, audioEntry);
                item.itemId = 19;
                arrayList.add(item);
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.delete),null, audioEntry);
                item.itemId = 8;
                arrayList.add(item);
                break;
            default:
                return;
        }
        mBottomSheetDetailDialogFragment = QBU_BottomSheetDialogFragment.newInstance(arrayList, mBottomSheetDetailItemClickListener, 0, BottomSheetDataHolder.class);
        mBottomSheetDetailDialogFragment.show(getParentFragmentManager(), "");
    }

    /**
     * Selection is keyed by list position, not by entry. With keepSelect, position i keeps its old
     * flag even if a different entry now sits there. Old positions past the new size are dropped,
     * and new ones start unselected. A null list leaves the map empty.
     */
    private void initSelectedMap(boolean keepSelect) {
        Map<Integer, Boolean> lastSeletedMap = null;
        if (keepSelect) {
            // Copy first, because mIsSelected is cleared just below and the old flags would
            // otherwise be lost.
            lastSeletedMap = new HashMap<Integer, Boolean>(mIsSelected);
        } else {
            // The count is reset only when flags are discarded. When keepSelect is true it is left
            // as it was.
            mSelectCount = 0;
        }
        mIsSelected.clear();
        boolean select;
        if (mFileList != null) {
            for (int i = 0; i < mFileList.size(); i++) {
                if (lastSeletedMap != null && lastSeletedMap.containsKey(i)) {
                    select = lastSeletedMap.get(i);
                } else {
                    select = false;
                }
                mIsSelected.put(i, select);
            }
        }
    }

    /**
     * The album, artist, genre and playlist overview pages get no download status updates. Every
     * other page registers the callback.
     */
    private void initDownloadStatusCallback() {
        switch (mFragmentPageCase) {
            case HOME_ALBUM:
            case HOME_ARTIST:
            case HOME_GENRE:
            case PLAYLIST:
                break;
            default:
                DownloadStatusManager.getInstance().addCallback(mDownloadStatusCallback);
                break;
        }
    }

    protected void initUI(){
        LinearLayout numberOfFilesLayout = mRootView.findViewById(R.id.fileNumbersLayout);
        // This case uses the header grid list view and returns early, so mFileListGridView stays
        // null on this path.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT){
            mFileHeaderGridListView = mRootView.findViewById(R.id.qbu_flgv_recyclerview);
            if(mFileHeaderGridListView != null){
                mFileHeaderGridListView.prepare();
                // Layout pairs must be registered before the view-mode mappings that take their
                // tags. Those mapping tags are then needed by addHeaderGroup.
                int fileGridLayoutTag = mFileHeaderGridListView.registerLayoutPair(HeaderFileDataHolder.class, R.layout.common_list_file_item);
                int headerLayoutTag = mFileHeaderGridListView.registerLayoutPair(HeaderDataHolder.class, R.layout.widget_header_item);
                int headLayoutLayoutMappingTag = mFileHeaderGridListView.registerViewModeLayoutMapping(headerLayoutTag, headerLayoutTag);
                int fileGridLayoutMappingTag = mFileHeaderGridListView.registerViewModeLayoutMapping(fileGridLayoutTag, fileGridLayoutTag);
                HeaderFileDataHolder.setHighlight(mAdvancedTextSearchKeyword);
                // Group ids come back in add order (songs, album, artist). They are kept so
                // results can later be placed under the right header. All three groups share one
                // mHeaderConfig.
                mSongGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_songs), headLayoutLayoutMappingTag, fileGridLayoutMappingTag, mHeaderConfig, getResources().getString(R.string.str_songs));
                mAlbumGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_album), headLayoutLayoutMappingTag, fileGridLayoutMappingTag, mHeaderConfig, getResources().getString(R.string.str_album));
                mArtistGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_artist), headLayoutLayoutMappingTag, fileGridLayoutMappingTag, mHeaderConfig, getResources().getString(R.string.str_artist));
                mFileHeaderGridListView.setDisPlayMode(1);
            }
            if (numberOfFilesLayout != null) {
                numberOfFilesLayout .setVisibility(View.GONE);
            }
            return;
        }
        if (numberOfFilesLayout != null) {
            if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_SEARCH_RESULT) {
                numberOfFilesLayout.setVisibility(View.VISIBLE);
            } else {
                numberOfFilesLayout.setVisibility(View.GONE);
            }
        }
        mFileListGridView = mRootView.findViewById(R.id.qbu_flgv_recyclerview);
        // Fast scrolling is enabled on every list page except the plain advanced text search page.
        if(mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH)
            mFileListGridView.setFastScrollMode(true, 0);

        // The column count depends on orientation, so it is recomputed each time initUI runs.
        mFileListGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity,getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
        mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        SharedPreferences preferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        // The default is 0 when nothing has been stored yet.
        mDisplayMode = preferences.getInt("is_list_view_in_folder_view", 0);

        // Album detail and share center are forced into mode 1 through displayFilesByViewType
        // rather than viewTypeChanged. This leaves the stored preference and the static
        // mDisplayMode as they were.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL || mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER){
            if(mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER){
                mFileListGridView.setShowDividers(false);
            }
            displayFilesByViewType(1);
        }else{
            viewTypeChanged(mDisplayMode);
        }

        if(mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER){
            // Share center rows use their own list layout and holder. Every other page uses the
            // common file row.
            mFileListGridView.registerCustomViewType(1, 1, R.layout.share_link_list_item, ShareLinkExtraDataHolder.class);
        }else{
            mFileListGridView.registerCustomViewType(1, 1, R.layout.common_list_file_item, FileExtraDataHolder.class);
        }
        mFileListGridView.registerCustomViewType(1, 0, R.layout.common_grid_file_item, GridFileExtraDataHolder.class);
        // A folder holder is registered only for pages that can show folders. Elsewhere no view
        // type handles folder items.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER || mFragmentPageCase == CommonDefineValue.FragmentCase.TUNEIN){
            mFileListGridView.registerCustomViewType(0, 0, R.layout.common_grid_folder_item, FolderHolder.class);
        }

        // This is a static setter, so the page case applies to all FileExtraDataHolder instances.
        // It must be set before rows are bound.
        FileExtraDataHolder.setFragmentCase(mFragmentPageCase);
        updateHolderHighlight();
        initSpecificDetailHeaderUI();
        initPathViewComponents();
    }

    private void initSpecificDetailHeaderUI(){
        // The header is filled only when a specific item was given. If any of the portrait views
        // is missing, nothing is filled.
        if(mSpecificDetailFileItem!=null){
            LinearLayout specificDetailLayout = (LinearLayout) mRootView.findViewById(R.id.view_DetailSpecificList);
            LinearLayout specificDetailLandscapeLayout = (LinearLayout) mRootView.findViewById(R.id.view_DetailSpecificList_landscape);
            ImageView detailImage = (ImageView) mRootView.findViewById(R.id.view_SpecificCover);
            TextView infoType = (TextView) mRootView.findViewById(R.id.view_specific_type);
            TextView infoName = (TextView) mRootView.findViewById(R.id.view_specific_name);
            TextView infoNumbers = (TextView) mRootView.findViewById(R.id.view_specific_info);

            TextView detailInfoTypeLandscape = (TextView) mRootView.findViewById(R.id.view_specific_type_landscape);
            TextView detailInfoNameLandscape = (TextView) mRootView.findViewById(R.id.view_specific_name_landscape);
            TextView detailInfoNumbersLandscape = (TextView) mRootView.findViewById(R.id.view_specific_info_landscape);
            if(detailImage == null || infoType == null || infoName == null || infoNumbers == null){
                return;
            }
            switch(mFragmentPageCase){
                case HOME_ALBUM_SPECIFIC_DETAIL:
                    infoType.setText(R.string.str_album);
                    detailInfoTypeLandscape.setText(R.string.str_album);
                    break;
                case HOME_ARTIST_SPECIFIC_DETAIL:
                    infoType.setText(R.string.str_artist);
                    detailInfoTypeLandscape.setText(R.string.str_artist);
                    break;
                case HOME_GENRE_SPECIFIC_DETAIL:
                    infoType.setText(R.string.str_genre);
                    detailInfoTypeLandscape.setText(R.string.str_genre);
                    break;
                case PLAYLIST_SPECIFIC_DETAIL:
                    infoType.setText(R.string.playlist);
                    detailInfoTypeLandscape.setText(R.string.playlist);
                    break;
                case SMART_PLAYLIST_SPECIFIC_DETAIL:
                    infoType.setText(R.string.smart_playlist);
                    detailInfoTypeLandscape.setText(R.string.smart_playlist);
                    break;
                default:
                    break;
            }
            CommonResource.displayImage(mActivity, mSpecificDetailFileItem, detailImage, false, 3);
            StringBuilder sbInfoName = new StringBuilder();
            String name = "";
            // An empty title falls back to the entry name. The result then goes through
            // cvtEmptyString, so an empty name is still converted before it is shown.
            if( mSpecificDetailFileItem.getTitle().equals("") ) {
                name = mSpecificDetailFileItem.getName();
            } else {
                name = mSpecificDetailFileItem.getTitle();
            }
            name =  StringUtil.cvtEmptyString(mActivity, name);
            sbInfoName.append(name);
            infoName.setText(sbInfoName);
            detailInfoNameLandscape.setText(sbInfoName);

            StringBuilder sbInfoNumbers = new StringBuilder();
            // This is true whenever mFileList is non-null, since size is never negative. Only a
            // null list shows "--".
            boolean hasData = (mFileList != null && mFileList.size() >= 0);
            // The number comes from mFileCount, not from the list size. For example, mFileCount 12
            // gives "12 " followed by the tracks string.
            sbInfoNumbers.append(hasData ? Integer.toString(mFileCount) : "--").append(" ").append(mActivity.getResources().getString(R.string.tracks));
            infoNumbers.setText(sbInfoNumbers);
            detailInfoNumbersLandscape.setText(sbInfoNumbers);

            // Only a phone in portrait forces the portrait header visible and hides the landscape
            // one. Otherwise both keep their layout-defined visibility.
            if(!QCL_AndroidDevice.isTablet(mActivity) && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                specificDetailLayout.setVisibility(View.VISIBLE);
                specificDetailLandscapeLayout.setVisibility(View.GONE);
            }

            // Only the album detail header gets its left padding replaced. Top, right and bottom
            // keep their current values.
            if(specificDetailLayout!=null && mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL ){
                specificDetailLayout.setPadding((int)CommonResource.convertDpToPixel((getResources().getDimension(R.dimen.preference_item_padding_side)), getContext()),
                        specificDetailLayout.getPaddingTop(),
                        specificDetailLayout.getPaddingRight(),
                        specificDetailLayout.getPaddingBottom());
            }
        }
    }

    /**
     * Off the main thread this returns without doing anything. The update is dropped, not posted,
     * so callers on worker threads must switch threads first.
     */
    private void refreshSpecificDetailUI(){
        if(Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if(mSpecificDetailFileItem!=null){
            switch(mFragmentPageCase){
                case HOME_ALBUM_SPECIFIC_DETAIL:
                case HOME_ARTIST_SPECIFIC_DETAIL:
                case HOME_GENRE_SPECIFIC_DETAIL:
                case PLAYLIST_SPECIFIC_DETAIL:
                case SMART_PLAYLIST_SPECIFIC_DETAIL:
                {
                    TextView oriDetailInfoName = (TextView) mRootView.findViewById(R.id.view_specific_name);
                    TextView oriDetailInfoNameLandscape = (TextView) mRootView.findViewById(R.id.view_specific_name_landscape);
                    TextView oriDetailInfoNumbers = (TextView) mRootView.findViewById(R.id.view_specific_info);
                    TextView oriDetailInfoNumbersLandscape = (TextView) mRootView.findViewById(R.id.view_specific_info_landscape);

                    StringBuilder sbInfoName = new StringBuilder();
                    String name = "";
                    if( mSpecificDetailFileItem.getTitle().equals("") ) {
                        name = mSpecificDetailFileItem.getName();
                    } else {
                        name = mSpecificDetailFileItem.getTitle();
                    }
                    name =  StringUtil.cvtEmptyString(mActivity, name);
                    sbInfoName.append(name);
                    oriDetailInfoName.setText(sbInfoName);
                    oriDetailInfoNameLandscape.setText(sbInfoName);

                    StringBuilder sbInfoNumbers = new StringBuilder();
                    boolean hasData = (mFileList != null && mFileList.size() >= 0);
                    sbInfoNumbers.append(hasData ? Integer.toString(mFileCount) : "--").append(" ").append(mActivity.getResources().getString(R.string.tracks));
                    oriDetailInfoNumbers.setText(sbInfoNumbers);
                    oriDetailInfoNumbersLandscape.setText(sbInfoNumbers);

                    ImageView detailImage = (ImageView) mRootView.findViewById(R.id.view_SpecificCover);
                    CommonResource.displayImage(mActivity, mSpecificDetailFileItem, detailImage, false, 3);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Sort settings are stored per page under keys built from the enum name, e.g.
     * "SortTypePref-fragment-case:PLAYLIST". When nothing is stored, the defaults are ascending
     * order and getDefaultSortingType.
     */
    protected SortSetting getSortSettingByPage(CommonDefineValue.FragmentCase fragmentCase){
        SortSetting rtn = new SortSetting();
        SharedPreferences preferences = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        int sortDirection = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
        int sortType = SortValueConverter.cvtMusicSortingTypeToInt(getDefaultSortingType(), fragmentCase);

        // A negative value from the converter is clamped to 0 before being used as the fallback.
        if(sortType <0)
            sortType = 0;
        sortDirection = preferences.getInt("SortOrderPref-fragment-case:" + fragmentCase, sortDirection);
        sortType = preferences.getInt("SortTypePref-fragment-case:" + fragmentCase, sortType);

        rtn.direction = SortValueConverter.cvtSortDirectionIntToEmunValue(sortDirection);
        rtn.type = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, sortType, fragmentCase);

        // pages with drag and drop always keep the default order
        if(isEnableDragDrop()) {
            rtn.type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
            rtn.direction = QtsMusicStationDefineValue.SortingDirection.ASC;
        }
        return rtn;
    }

    private boolean isEnableDragDrop(){
        // Only these two pages allow drag and drop, so their stored sort choice is ignored.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL || mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL ){
            return true;
        } else {
            return false;
        }
    }

    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType(){
        return QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    }

    /**
     * The keyword and type are kept in fields so the same query can be issued again for another
     * page. Paging uses mCurrentPage and mPageSize.
     */
    protected void doSearchFileList(String keyword, String advancedSearchType) {
        mlastQueryKeyword = keyword;
        mlastQueryType = advancedSearchType;

        doSearchFileListOperation(keyword, advancedSearchType, mCurrentPage, mPageSize);
    }
    /**
     * Stores the mode under the same key initUI reads. commit() writes synchronously, so the value
     * is on disk before the display switches.
     */
    protected void viewTypeChanged(int viewMode){
        mDisplayMode = viewMode;
        SharedPreferences preferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("is_list_view_in_folder_view", mDisplayMode);
        editor.commit();

        displayFilesByViewType(mDisplayMode);
    }

    protected void displayFilesByViewType(int viewMode){
        mFileListGridView.setDisPlayMode(viewMode);
        if(mRootView != null){
            // Share center always gets the grid background, whatever the mode.
            if(viewMode == 0 || mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER){
                mRootView.setBackgroundColor(getResources().getColor(R.color.grid_mode_background_color));
            }else{
                mRootView.setBackgroundColor(getResources().getColor(R.color.general_background_color));
            }
        }
        // Rebuilds the options menu so items that depend on the display mode match the new mode.
        mActivity.invalidateOptionsMenu();
    }

    protected void setFragmentActionModeCallback(ActionMode.Callback callback){
        mFragmentActionModeCallback = callback;
    }

    /**
     * Delegates to the four-argument overload with true as the last argument.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> fileEntryList, int fileCount, boolean updateData){
        setFileList(fileEntryList, fileCount, updateData, true);
    }
}
