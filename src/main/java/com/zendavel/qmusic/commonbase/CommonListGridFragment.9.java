package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class CommonListGridFragment extends QBU_BaseFragment {
    public class SortSetting {
        public QtsMusicStationDefineValue.MusicSortingType type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        public QtsMusicStationDefineValue.SortingDirection direction = QtsMusicStationDefineValue.SortingDirection.ASC;
    }
    protected QBU_FolderView mFileListGridView = null;

    protected OperationAsyncTask mOperationTask = null;

    protected OperationTaskInitInfo mTaskInitInfo = null;

    protected QCL_AudioEntry mSpecificDetailFileItem = null;

    protected ActionMode mActionMode = null;

    /**
     * The arguments are used only to reject empty input. The rows actually deleted come from the
     * fields, through getCheckedItemList.
     */
    private void deleteMultiFile(Map<Integer, Boolean> isSelected, ArrayList<QCL_AudioEntry> mFileList) {
        if((isSelected!=null)&&(isSelected.size() > 0) && (mFileList!=null)&&(mFileList.size() > 0)) {
            ArrayList<QCL_AudioEntry> deleteItemList = getCheckedItemList();
            if(deleteItemList.size() > 0) {
                doDeleteOperation(deleteItemList);
                // The action mode is closed only after an operation has been started, and only
                // when something was checked. With no rows checked it stays open.
                if(mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }
    }
    private void playingNowMultiFile(){
        ArrayList<QCL_AudioEntry> playItemList = getCheckedItemList();
        if(playItemList.size() > 0) {
            doPlayingNow(playItemList, 0);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }
    private void addToNowPlayingListMultiFile(){
        ArrayList<QCL_AudioEntry> addItemList = getCheckedItemList();
        if(addItemList.size() > 0) {
            doAddToNowPlayingList(addItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }
    private void downloadMultiFile(){
        ArrayList<QCL_AudioEntry> downloadItemList = getCheckedItemList();
        if(downloadItemList.size() > 0) {
            doDownload(downloadItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }
    private void addToPlaylistMultiFile(){
        ArrayList<QCL_AudioEntry> addToPlaylistItemList = getCheckedItemList();
        if(addToPlaylistItemList.size() > 0) {
            doSaveToPlaylist(addToPlaylistItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }
    private void recoveryMultiFile(){
        ArrayList<QCL_AudioEntry> addRecoveryItemList = getCheckedItemList();
        if(addRecoveryItemList.size() > 0) {
            doRecoveryFileOperation(addRecoveryItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }
    private void moveToPublicAreaMultiFile(){
        ArrayList<QCL_AudioEntry> moveToPublicAreaItemList = getCheckedItemList();
        if(moveToPublicAreaItemList.size() > 0) {
            doMoveToPublicAreaOperation(moveToPublicAreaItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }
    private void moveToPrivateCollectionMultiFile(){
        ArrayList<QCL_AudioEntry> moveToPrivateCollectionItemList = getCheckedItemList();
        if(moveToPrivateCollectionItemList.size() > 0) {
            doMoveToPrivateCollectionOperation(moveToPrivateCollectionItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }
    private void removePlaylistSongsMultiFile(){
        boolean bAdmin = true;
        ArrayList<QCL_AudioEntry> removeFromPlaylistItemList = getCheckedItemList();
        // The owner check applies only on a playlist's detail page. On every other page removal is
        // always allowed. On that page mSpecificDetailFileItem must be set.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL) {
            String tmpAccount = CommonResource.getUserID();
            String loginName = CommonResource.getUserName();
            String owner = mSpecificDetailFileItem.getOwner();
            boolean isCurrentUser = false;
            // A null or empty owner counts as the current user. The owner is compared to the user
            // ID ignoring case, while the login name must be exactly "admin".
            if (owner == null || owner.equals("") || owner.equalsIgnoreCase(tmpAccount)) {
                isCurrentUser = true;
            }
            bAdmin = isCurrentUser || (loginName != null && loginName.equals("admin")) ? true : false;
        }
        if(removeFromPlaylistItemList.size() > 0) {
            // When permission is denied, the warning is shown and the action mode stays open with
            // the selection intact. Nothing is shown if no row was checked.
            if(!bAdmin){
                String permissionTitle = mActivity.getResources().getString(R.string.warning);
                String permissionMsg = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                QBU_DialogManagerV2.showAlertDialog3(mActivity,permissionTitle,permissionMsg,android.R.drawable.ic_dialog_alert, true, null,null, null,true,false);
                return;
            }
            doRemovePlaylistSongsOperation(removeFromPlaylistItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Builds the list by position: index i in mIsSelected must be the same row as index i in
     * mFileList. It reads indexes 0 to mIsSelected.size()-1, so the map needs an entry for every
     * one of those indexes, or unboxing a missing value throws. It also must not hold more entries
     * than mFileList has rows. For example, entries {0:true, 1:false, 2:true} return rows 0 and 2.
     */
    protected ArrayList<QCL_AudioEntry> getCheckedItemList() {
        ArrayList<QCL_AudioEntry> checkedList = new ArrayList<>();
        for(int i=0;i<mIsSelected.size();i++){
            if(mIsSelected.get(i)){
                checkedList.add(mFileList.get(i));
            }
        }
        return checkedList;
    }

    private int mSelectCount = 0;
    /**
     * Keys are row positions in mFileList, not item identities. The map must be rebuilt whenever
     * the list is replaced or re-sorted.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<>();
    protected Activity mActivity = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;

    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;

    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected int mFileCount = 0;

    protected String mAdvancedTextSearchKeyword = "";
    protected abstract void createDetailFragment(QCL_Server qclServer, QCL_AudioEntry fileItem);

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * The advanced searches are offered only while no advanced text search keyword is active. When
     * the version check does not return 1, advanced search is hidden and the plain search item is
     * shown instead.
     */
    protected void checkVersionForSearchInMenu(Menu menu) {
        if (CommonResource.getMusicStationAPI().canAdvTextSearch()) {
            MenuItem advTextSearchMenuItem = menu.findItem(R.id.action_advance_text_search);
            if (advTextSearchMenuItem != null) {
                advTextSearchMenuItem.setVisible(TextUtils.isEmpty(mAdvancedTextSearchKeyword));
            }
        }

        MenuItem item = menu.findItem(R.id.action_advance_search);
        if (CommonResource.checkAPPVersionSupport(getContext(), 12) == 1) {


            if (item != null) {
                item.setVisible(TextUtils.isEmpty(mAdvancedTextSearchKeyword));
            }
        } else {
            MenuItem searchItem = menu.findItem(R.id.action_search);

            if (item != null) {
                item.setVisible(false);
            }
            if (searchItem != null) {
                searchItem.setVisible(true);
            }
        }
    }

    private void showMusicSortingOptionMenu() {
        String[] menuTexts = null;
        int[] menuValues = null;
        // Cases are FragmentCase ordinal values.
        switch (mFragmentPageCase.ordinal()) {
            case 2:
            case 7:
            case 35:
                menuTexts = mActivity.getResources().getStringArray(R.array.album_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.album_sorting_type_value_lists);
                break;
            case 3:
            case 36:
                menuTexts = mActivity.getResources().getStringArray(R.array.artist_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.artist_sorting_type_value_lists);
                break;
            case 13:
            case 14:
                menuTexts = mActivity.getResources().getStringArray(R.array.playlist_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.playlist_sorting_type_value_lists);
                break;
            case 4:
                menuTexts = mActivity.getResources().getStringArray(R.array.genre_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.genre_sorting_type_value_lists);
                break;
            case 37:
            case 39:
                menuTexts = mActivity.getResources().getStringArray(R.array.radio_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.radio_sorting_type_value_lists);
                break;
            case 38:
                menuTexts = mActivity.getResources().getStringArray(R.array.my_fav_radio_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.my_fav_radio_sorting_type_value_lists);
                break;
            case 40:
                menuTexts = mActivity.getResources().getStringArray(R.array.share_center_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.share_center_sorting_type_value_lists);
                break;
            default:
                if (mFragmentPageCase == CommonDefineValue.FragmentCase.MY_FAVORITE) {
                    menuTexts = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists_2);
                    menuValues = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists_2);
                } else {
                    menuTexts = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists);
                    menuValues = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists);
                }
                break;
        }
        if (menuTexts == null || menuValues == null) {
            return;
        }

        // Converts the current sort to the dialog's int form so the dialog opens with it
        // preselected.
        int activityContentSortingType = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
        int activityContentSortingDirection = SortValueConverter.cvtSortDirectionToInt(mSortDirection);

        QBU_DialogManagerV2.showSortingDialog(mActivity, menuTexts, activityContentSortingType,activityContentSortingDirection,
                new QBU_SortingDialogOnClickListener() {
                    @Override
                    public void onDirectionButtonClick(String sortTypeString, int sortType, int sortDirection) {
                        // Recomputes the current sort from the fields at click time rather than
                        // reusing the values from when the dialog opened. The comparison therefore
                        // reflects any change made while the dialog was showing.
                        int currentSortingTypeForActivity = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
                        int currentSortingDirectionForActivity = SortValueConverter.cvtSortDirectionToInt(mSortDirection);
                        musicSortingTypeChanged(currentSortingTypeForActivity, currentSortingDirectionForActivity, sortType, sortDirection);
                    }
                }, !isEnableDragDrop());
    }

    /**
     * Does nothing when both type and direction are unchanged, so picking the active option
     * neither saves nor re-sorts.
     */
    private void musicSortingTypeChanged(int currentSortingType, int currentSortingDirection, int newSortingType, int newSortingDirection) {
        if (currentSortingType != newSortingType || currentSortingDirection != newSortingDirection) {
            mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, newSortingType, mFragmentPageCase);
            mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(newSortingDirection);

            // Sort choices are saved only when drag-and-drop ordering is off. Otherwise the change
            // lasts only for this fragment instance.
            if (!isEnableDragDrop()) {
                SharedPreferences sortSettings = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sortSettings.edit();
                // Keys embed the fragment case's string form, so each page case keeps its own
                // saved sort. Renaming a case leaves its earlier saved values unread. The dialog's
                // raw ints are stored, not the enums.
                editor.putInt("SortTypePref-fragment-case:" + mFragmentPageCase, newSortingType);
                editor.putInt("SortOrderPref-fragment-case:" + mFragmentPageCase, newSortingDirection);
                // commit() writes synchronously, so the new values are on disk before the list is
                // re-sorted.
                editor.commit();
            }

            // The new sort is always kept in the fields. The list is re-sorted only when one is
            // loaded; a null list is sorted later with these values.
            if (mFileList != null) {
                doSortingFileOperation();
            }
        }
    }

    private void internalSorting() {
        OperationTaskDefineValue.ActionCode code = OperationTaskDefineValue.ActionCode.INTERNAL_SORTING_FILE;
        OperationTaskParam param = new OperationTaskParam.Builder().setSortingType(mSortType).setSortingDirection(mSortDirection).setFileItemList(mFileList).setFileListCounts(mFileCount).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(code);
    }
    /**
     * Acts as a toggle. If every selectable row is already checked, everything is cleared.
     * Otherwise every selectable row is checked. Rows of type folder, tuneinmenu and tuneinlink
     * are never selectable and never counted. For example, with 2 folders and 3 songs all checked
     * it clears, and the count is 0. If one song is unchecked, all 3 songs become checked and the
     * count is 3.
     */
    private void onSelectAllButtonClick(){
        int i;

        if (mFileList != null && mFileList.size() > 0) {
            boolean isAllSelected = true;
            QCL_AudioEntry fileItem = null;
            // The count is rebuilt from zero, so after a clear it stays 0 and selectCountChanged
            // reports 0.
            mSelectCount = 0;
            for (i = 0; i < mFileList.size(); i++) {
                fileItem = mFileList.get(i);

                // mIsSelected must hold an entry for every row index, or unboxing a missing value
                // throws here.
                if (!mIsSelected.get(i)
                        && !fileItem.getFileType().equals("folder")
                        && !fileItem.getFileType().equals("tuneinmenu")
                        && !fileItem.getFileType().equals("tuneinlink")) {
                    isAllSelected = false;
                }
            }

            if (isAllSelected) {
                mFileListGridView.selectAll(false);
                for (i = 0; i < mFileList.size(); i++) {
                    mIsSelected.put(i, false);
                }
            } else {
                mFileListGridView.selectAll(true);
                for (i = 0; i < mFileList.size(); i++) {
                    fileItem = mFileList.get(i);
                    if (!fileItem.getFileType().equals("folder")
                            && !fileItem.getFileType().equals("tuneinmenu")
                            && !fileItem.getFileType().equals("tuneinlink")) {
                        mIsSelected.put(i, true);
                        mSelectCount++;
                    }
                }
            }
            selectCountChanged(mSelectCount);
        }

    }

    /**
     * The static fields are shared by every holder of every list. Set them before holders are
     * created or bound, because each holder reads them rather than its own copy.
     */
    public static class FileExtraDataHolder extends QBU_FolderView.FileHolder {
        TextView fileExtraData = null;
        protected static String downloadPath = "";
        protected static String highlightString = "";
        protected static boolean isDownloadAvailable = true;
        protected static CommonDefineValue.FragmentCase fragmentPageCase = CommonDefineValue.FragmentCase.NONE;
        MusicStationAPI musicStationAPI = null;
        private View mImageLayout = null;
        private View mDescriptionLayout = null;

        public FileExtraDataHolder(View view) {
            super(view);
            fileExtraData = view.findViewById(R.id.qbu_base_item_media_extra_info);
            mImageLayout = view.findViewById(R.id.qbu_base_file_item_img_layout);
            mDescriptionLayout = view.findViewById(R.id.qbu_base_file_item_description_layout);
            if (fileExtraData != null) {
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (mTittle != null) {
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (mImageLayout != null && mDescriptionLayout != null) {
                // fragmentPageCase is read only here, at construction. Changing it later affects
                // only holders created afterwards, not recycled ones. On album detail pages the
                // image is hidden and the text gets 30 px of left padding instead of 0.
                if (fragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                    mImageLayout.setVisibility(View.GONE);
                    mDescriptionLayout.setPadding(30, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
                } else {
                    mImageLayout.setVisibility(View.VISIBLE);
                    mDescriptionLayout.setPadding(0, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
                }
            }
            musicStationAPI = CommonResource.getMusicStationAPI();
            // Each new holder refreshes the shared static download path and availability, which
            // changes them for all existing holders too.
            updateDownloadPath(view.getContext());
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View view) {
            return new FileExtraDataHolder(view);
        }

        @Override
        public void extraDataBind(Object holder) {
            // Items that are not QCL_AudioEntry leave the holder's views untouched.
            if (!(holder instanceof QCL_AudioEntry)) {
                return;
            }
            QCL_AudioEntry fileItem = (QCL_AudioEntry) holder;
            if (mTittle != null) {

                // Folders, radio and TuneIn rows show the file name. ".Qsync" in any letter case
                // is shown as "Qsync". An empty title is replaced only for album, artist and
                // genre; other types stay blank. getTitle() must be non-null for every type except
                // folder.
                if (fileItem.getFileType().equals("folder")) {
                    mTittle.setText(fileItem.getFileName());
                } else {
                    String title = fileItem.getTitle();
                    //For .Qsync
                    if (title.equalsIgnoreCase(".Qsync")) {
                        mTittle.setText("Qsync");
                    } else {
                        //For radio and TuneIn
                        if (fileItem.getFileType().equals("radio")
                                || fileItem.getFileType().equals("tuneinmenu")
                                || fileItem.getFileType().equals("tuneinlink")) {
                            mTittle.setText(fileItem.getFileName());
                        } else {
                            if (title.isEmpty()) {
                                if (fileItem.getFileType().equals("album")) {
                                    title = itemView.getResources().getString(R.string.unknown_album);
                                } else if (fileItem.getFileType().equals("artist")) {
                                    title = itemView.getResources().getString(R.string.unknown_artist);
                                } else if (fileItem.getFileType().equals("genre")) {
                                    title = itemView.getResources().getString(R.string.unknown_genre);
                                }
                            }
                            updateText(mTittle, title);
                        }
                    }
                }
            }

            if (fileExtraData != null) {
                // A null file type would throw here, since switching on a null String throws.
                switch (fileItem.getFileType()) {
                    case "album": {
                        String albumArtist = "";
                        fileExtraData.setVisibility(View.VISIBLE);
                        if (fileItem.getAlbumArtist() != null && !fileItem.getAlbumArtist().equals("")) {
                            albumArtist = fileItem.getAlbumArtist();
                        } else {
                            albumArtist = itemView.getResources().getString(R.string.unknown_artist);
                        }
                        updateText(fileExtraData, albumArtist);
                    }
                    break;
                    case "playlist":
                    case "smartlist":
                        // When the check returns 1, the shared/personal label is hidden. Otherwise
                        // publicValue must be non-null; "1" means shared, and any other value
                        // means personal.
                        if (CommonResource.checkAPPVersionSupport(0, musicStationAPI) == 1) {
                            fileExtraData.setVisibility(View.GONE);
                        } else {
                            String publicValue = fileItem.getPublicValue();
                            if (publicValue.equals("1")) {
                                fileExtraData.setText(R.string.str_shared_playlist);
                            } else {
                                fileExtraData.setText(R.string.str_personal_playlist);
                            }
                            fileExtraData.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "artist":
                    case "genre":
                    case "folder":
                    case "radio":
                        fileExtraData.setVisibility(View.GONE);
                        break;
                    // "music" and any unrecognised type show the secondary info line plus the
                    // download status.
                    case "music":
                    default:
                        fileExtraData.setVisibility(View.VISIBLE);
                        updateText(fileExtraData, CommonResource.getSlaveInfo(itemView.getContext(), fileItem));
                        TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, fileItem);
                        break;
                }
            }
        }
        /**
         * A null view or text is a no-op. Highlighting applies only when both the highlight and
         * the text are non-empty. If highlighting throws, the view keeps whatever it showed
         * before, which in a recycled holder is the previous row's text.
         */
        public void updateText(TextView textView, String text) {
            if (textView == null || text == null) {
                return;
            } else {
                if ((!TextUtils.isEmpty(highlightString) && !TextUtils.isEmpty(text))) {
                    try {
                        textView.setText(CommonResource.searchAllHighlight(itemView.getContext(), highlightString, text));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    textView.setText(text);
                }
            }
        }

        /**
         * Updates the shared static values, so every holder uses the new path and availability on
         * its next bind.
         */
        public static void updateDownloadPath(Context context) {
            downloadPath = FileListManagerUtil.getDownloadPath(context);
            isDownloadAvailable = FileListManagerUtil.checkDownloadFolderAvailable(context);
        }

        /**
         * Shared by all holders and applied on their next bind. A null or empty string turns
         * highlighting off.
         */
        public static void setHighlight(String highlightStr) {
            highlightString = highlightStr;
        }

        /**
         * Affects only holders constructed after this call.
         */
        public static void setFragmentCase(CommonDefineValue.FragmentCase fragmentCase) {
            fragmentPageCase = fragmentCase;
        }
    }
}
