package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_DomainIPList;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base for list and grid pages that share selection, delete, share-link and playlist actions; most
 * actions build an OperationTaskParam and run it as mOperationTask, reporting to
 * mOperationTaskCallback.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment {

    protected AudioPlayerManager mPlayerManager = null;
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    protected QCL_AudioEntry mSpecificDetailFileItem = null;

    protected ActionMode mActionMode = null;

    /**
     * Selection flags keyed by position in mFileList; the multi-delete scan reads keys 0 to
     * size-1, so every position below the map's size needs an entry.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
    protected Activity mActivity = null;

    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;

    private void doSaveToPlaylist(ArrayList<QCL_AudioEntry> list) {
        // Nothing to save without items or a player manager.
        if (null == list || list.size() == 0 || null == mPlayerManager) {
            return;
        }
        // Work on a copy so that local radio files are not removed from the caller's list
        final ArrayList<QCL_AudioEntry> saveList = new ArrayList<>(list);
        // When local radio files were stripped, warn first. If nothing is left the warning is all;
        // otherwise adding waits for OK.
        if (CommonResource.checkAndRemoveLocalRadioFile(saveList)) {
            String title = mActivity.getString(R.string.warning);
            String message = mActivity.getString(R.string.skip_local_radio_file);
            if (saveList.isEmpty()) {
                QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
            } else {
                QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (saveList != null && saveList.size() > 0) {
                            mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
                        }
                    }
                }, null, null, true, false);
            }
        } else {
            if (saveList.size() > 0) {
                mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
            }
        }
    }

    private void doRecoveryFileOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
        OperationTaskParam param = new OperationTaskParam.Builder().setFileOperationMode(2).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doMoveToPrivateCollectionOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        // Mark the private collection page for refresh before the move starts, since its contents
        // change.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
        OperationTaskParam param = new OperationTaskParam.Builder().setFileOperationMode(4).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doMoveToPublicAreaOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        // Moving out to the public area marks HOME_SONGS for refresh.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
        OperationTaskParam param = new OperationTaskParam.Builder().setFileOperationMode(5).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doRemovePlaylistSongsOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS;
        // Without a detail item the playlist link ID is sent as an empty string, not null.
        String mPLId = "";
        if (mSpecificDetailFileItem != null) {
            mPLId = mSpecificDetailFileItem.getLinkID();
        }
        OperationTaskParam param = new OperationTaskParam.Builder().setLinkID(mPLId).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doDeleteOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.NONE;
        int listTypeMode = 0;
        int fileOperationMode = 3;

        // Case labels are ordinals of CommonDefineValue.FragmentCase
        switch (mFragmentPageCase.ordinal()) {
            // Reordering or inserting FragmentCase constants silently moves pages between these
            // branches.
            case 1:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 17:
            case 18:
            case 19:
            case 21:
            case 24:
            case 33:
            case 34:
                // These pages delete with mode 1 and mark TRASH_CAN for refresh.
                action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
                fileOperationMode = 1;
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.TRASH_CAN, true);
                break;
            // This page keeps the defaults: fileOperationMode 3 and listTypeMode 0.
            case 20:
                action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
                break;
            // Radio favourites use their own removal path; no operation task is started here.
            case 38:
                removeMyFavoriteRadioOperation(audioEntryList);
                return;
            case 13:
                action = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                listTypeMode = 10;
                fileOperationMode = 0;
                // Unless checkAPPVersionSupport returns 1, the type follows the first entry only:
                // public value "1" gives 9, anything else 8. An empty list keeps 10. Every entry
                // is assumed to share the first one's public value.
                if (CommonResource.checkAPPVersionSupport(mActivity, 0) != 1 && audioEntryList.size() > 0) {
                    listTypeMode = audioEntryList.get(0).getPublicValue().equals("1") ? 9 : 8;
                }
                break;
            case 14:
            case 40:
                action = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                listTypeMode = 10;
                fileOperationMode = 0;
                break;
            // The NowPlaying list is edited locally: a null list clears it entirely, then the list
            // is reloaded. Without a player manager nothing happens.
            case 10:
                if (mPlayerManager != null) {
                    if (audioEntryList != null) {
                        mPlayerManager.deleteNowPlayingListItems(audioEntryList, resultHandler);
                    } else {
                        mPlayerManager.clearNowPlayingList();
                    }
                    // Refresh the NowPlaying list
                    doGetNowPlayingListOperation();
                }
                return;
            // Pages without a delete action return without starting a task.
            default:
                return;
        }

        OperationTaskParam param = new OperationTaskParam.Builder().setListTypeMode(listTypeMode).setFileOperationMode(fileOperationMode).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);

    }

    private void doGetAdvancedTextSearchMoreListOperation(QCL_AudioEntry albumArtistFileItem, QtsMusicStationDefineValue.AdvancedTextSearchType type, String keyword, int curPage, int pageSize,
                                                          QtsMusicStationDefineValue.MusicSortingType musicSortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        // Only one of album ID and artist ID is filled, chosen by type; any other type, or a null
        // item, sends both empty.
        String mAlbumId = "";
        String mArtistId = "";
        if (albumArtistFileItem != null) {
            if (type == QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL) {
                mAlbumId = albumArtistFileItem.getLinkID();
            } else if (type == QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL) {
                mArtistId = albumArtistFileItem.getLinkID();
            }
        }
        OperationTaskParam param = new OperationTaskParam.Builder().setCurrentPage(curPage).setArtistID(mArtistId).setAlbumID(mAlbumId).setPageSize(pageSize).setSortingType(musicSortingType).setSortingDirection(sortingDirection).setQueryKeyword(keyword).setAdvancedTextSearchType(type).build();
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_MORE_FILE_LIST;
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doCreateShareLink(ArrayList<QCL_AudioEntry> selectedAudioList) {
        if (selectedAudioList != null && !selectedAudioList.isEmpty() && mPlayerManager != null) {
            mPlayerManager.addToShareLink(mActivity, selectedAudioList, resultHandler);
        }
    }

    private void doCreateShareLink() {
        // The action mode ends only after a non-empty selection was handed over, so an empty
        // selection leaves multi-select open.
        ArrayList<QCL_AudioEntry> selectedAudioList = getCheckedItemList();
        if (selectedAudioList.size() > 0) {
            doCreateShareLink(selectedAudioList);
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    private void doReShare(QCL_AudioEntry reShareAudioEntry) {
        // Only entries that already hold a link ID can be re-shared.
        if (reShareAudioEntry != null && reShareAudioEntry.getLinkID() != null && !reShareAudioEntry.getLinkID().isEmpty()) {
            String content = getShareNowContent(reShareAudioEntry);
            CommonResource.shareNow(mActivity, content);
        }

    }

    /**
     * Builds the share text: a heading, then one URL per reachable address, each group closed by a
     * dashed line. Every URL has the form
     * "<http|https>://<host>:<port>/musicstation/share.php?pl_id=<link ID>". Returns "" for a null
     * entry, a type other than "sharelink", or a missing link ID.
     */
    private String getShareNowContent(QCL_AudioEntry selectedShareAudioEntry) {
        String shareNowContent = "";
        if (null == selectedShareAudioEntry) {
            return shareNowContent;
        }
        if (!selectedShareAudioEntry.getFileType().equals("sharelink")) {
            return shareNowContent;
        }
        if (selectedShareAudioEntry.getLinkID() == null || selectedShareAudioEntry.getLinkID().isEmpty()) {
            return shareNowContent;
        }

        String createContent = getResources().getString(R.string.create_share_now_content);
        String plID = selectedShareAudioEntry.getLinkID();
        // Only an SSL value of "1" selects https and the SSL ports; any other value gives http and
        // the plain ports.
        boolean isSSL = selectedShareAudioEntry.getSsl().equals("1") ? true : false;
        String httpProtocol = isSSL ? "https" : "http";
        shareNowContent = createContent + "\n\n";
        QCL_DomainIPList qclDomainIPList = CommonResource.getDomainList();
        if (qclDomainIPList.getMyCloudNas() != null && !qclDomainIPList.getMyCloudNas().isEmpty()) {
            // Hosts under .myqnapcloud.cn or .alpha-myqnapcloud.cn are left out, here and in the
            // DDNS loop.
            if (!qclDomainIPList.getMyCloudNas().contains(".myqnapcloud.cn") && !qclDomainIPList.getMyCloudNas().contains(".alpha-myqnapcloud.cn")) {
                String getMyCloudNas = String.format("%s://%s:%s/musicstation/share.php?pl_id=%s",
                        httpProtocol,
                        qclDomainIPList.getMyCloudNas(),
                        isSSL ? qclDomainIPList.getExternalPortSsl() : qclDomainIPList.getExternalPort(),
                        plID);
                shareNowContent += getMyCloudNas + "\n-------------\n\n";
            }
        }
        // DDNS URLs go one per line and share a single closing divider.
        if (qclDomainIPList.getDdnsList() != null && !qclDomainIPList.getDdnsList().isEmpty()) {
            Iterator<String> ddnsListIterator = qclDomainIPList.getDdnsList().iterator();
            while (ddnsListIterator.hasNext()) {
                String ddns = ddnsListIterator.next();
                if (ddns.contains(".myqnapcloud.cn") || ddns.contains(".alpha-myqnapcloud.cn")) {
                    continue;
                }
                String strDDNS = String.format("%s://%s:%s/musicstation/share.php?pl_id=%s",
                        httpProtocol,
                        ddns,
                        isSSL ? qclDomainIPList.getExternalPortSsl() : qclDomainIPList.getExternalPort(),
                        plID);
                shareNowContent += strDDNS + "\n";
            }
            shareNowContent += "\n-------------\n\n";
        }
        if (qclDomainIPList.getExtIP() != null && !qclDomainIPList.getExtIP().isEmpty()) {
            String extIP = String.format("%s://%s:%s/musicstation/share.php?pl_id=%s",
                    httpProtocol,
                    qclDomainIPList.getExtIP(),
                    isSSL ? qclDomainIPList.getExternalPortSsl() : qclDomainIPList.getExternalPort(),
                    plID);
            shareNowContent += extIP + "\n-------------\n\n";
        }
        // LAN addresses use the inner ports rather than the external ones, under a same-network
        // heading.
        if (qclDomainIPList.getLanIPs() != null && !qclDomainIPList.getLanIPs().isEmpty()) {
            shareNowContent += getResources().getString(R.string.str_sharelink_same_local_network) + "\n\n";
            Iterator<String> lanIPIterator = qclDomainIPList.getLanIPs().iterator();
            while (lanIPIterator.hasNext()) {
                String lanIP = lanIPIterator.next();
                String extIP = String.format("%s://%s:%s/musicstation/share.php?pl_id=%s",
                        httpProtocol,
                        lanIP,
                        isSSL ? qclDomainIPList.getInnerPortSsl() : qclDomainIPList.getInnerPort(),
                        plID);
                shareNowContent += extIP + "\n";
            }
            shareNowContent += "-------------\n\n";
        }
        return shareNowContent;
    }


    /**
     * Lets downloads go into a new local playlist or be appended to the existing oriTitle one;
     * Cancel still downloads, outside any playlist.
     */
    protected void showDuplicateLocalPlaylistDialog(final ArrayList<QCL_AudioEntry> audioEntryList, final String oriTitle) {
        View customView = getLayoutInflater().inflate(R.layout.widget_duplicate_local_playlist, null);
        final EditText renameEt = customView.findViewById(R.id.et_local_playlist_rename);
        final RadioGroup radioGroup = (RadioGroup) customView.findViewById(R.id.radio_group_duplicate_local_playlist);

        // Create shows the name field and keyboard; append hides both. INVISIBLE keeps the field's
        // space so the dialog does not resize.
        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (i) {
                        case R.id.radio_local_playlist_create: {
                            renameEt.setVisibility(View.VISIBLE);
                            renameEt.requestFocus();
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(renameEt, 0);
                            break;
                        }
                        case R.id.radio_local_playlist_append: {
                            QCL_ScreenUtil.hideSoftInput(mActivity, renameEt.getWindowToken());
                            renameEt.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                }
            });
        }

        QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                .setTitle(mActivity.getString(R.string.local_playlist_exist))
                .setMessage(mActivity.getString(R.string.local_playlist_exist_message, StringUtil.cvtEmptyString(mActivity, oriTitle)))
                .setCustomView(customView)
                .setPositiveBtnStringResId(R.string.ok).setNegativeBtnStringResId(R.string.cancel)
                .setShowPositiveBtn(true).setShowNegativeBtn(true)
                .setCancelable(false)
                .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                    @Override
                    public void onShowDialog(final Dialog dialog) {
                        AlertDialog aDialog = (AlertDialog) dialog;
                        final Button btnPositive = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        final Button btnNegative = aDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        // The positive button's listener is replaced after showing, so a rejected
                        // name keeps the dialog open instead of it closing on click.
                        btnPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With no radio button checked, OK does nothing.
                                switch (radioGroup.getCheckedRadioButtonId()) {
                                    case R.id.radio_local_playlist_create: {
                                        String playlistRename = renameEt.getText().toString();
                                        DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mActivity);
                                        String downloadPath = FileListManagerUtil.getDownloadPath(mActivity);
                                        // The download folder must exist before the playlist is
                                        // created in it.
                                        FileListManagerUtil.ensureDownloadFolderExist(mActivity);
                                        // An empty or already used name only shows a toast; the
                                        // dialog stays open.
                                        if (playlistRename.isEmpty()) {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_playlist_is_empty), Toast.LENGTH_SHORT);
                                        } else if (downloadedAudioDatabaseManager.hasPlaylistItem(downloadPath, playlistRename)) {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.local_playlist_exist), Toast.LENGTH_LONG);
                                        } else {
                                            // The download is queued before the creation result is
                                            // checked; the dialog closes only if creation
                                            // succeeded.
                                            boolean isSuccessCreate = downloadedAudioDatabaseManager.createPlaylistItems(downloadPath, playlistRename, -1);
                                            mPlayerManager.addToDownload(mActivity, audioEntryList, null, true, true, playlistRename);
                                            if (isSuccessCreate) {
                                                dialog.dismiss();
                                            }
                                        }
                                        break;
                                    }
                                    case R.id.radio_local_playlist_append: {
                                        mPlayerManager.addToDownload(mActivity, audioEntryList, null, true, true, oriTitle);
                                        dialog.dismiss();
                                        break;
                                    }
                                }
                            }
                        });

                        btnNegative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel still starts the download, with no playlist name.
                                FileListManagerUtil.ensureDownloadFolderExist(mActivity);
                                mPlayerManager.addToDownload(mActivity, audioEntryList, null, true);
                                dialog.dismiss();
                            }
                        });

                        renameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                // Keyboard Done acts as OK and goes through the same checks.
                                if (i == EditorInfo.IME_ACTION_DONE) {
                                    if (btnPositive != null) {
                                        btnPositive.performClick();
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                });
    }

    /**
     * Confirms deletion of one item, then wraps it in a one-element list for doDeleteOperation.
     */
    private void showDeleteFileDialog(final QCL_AudioEntry fileItem) {
        QBU_DialogManagerV2.showAlertDialog3(mActivity,
                getString(R.string.delete),
                getString(R.string.really_delete, fileItem.getName()),
                android.R.drawable.ic_dialog_alert, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<QCL_AudioEntry>();
                        fileItemList.add(fileItem);
                        doDeleteOperation(fileItemList);
                    }
                }, null, null, true, true);
    }

    /**
     * Counts selected rows. On playlist pages a single selected playlist owned by another user
     * blocks the whole delete.
     */
    private void showDeleteMultiFileDialog() {
        int checkCount = 0;
        boolean hasPermission = true;
        String permissionDeniedFiles = "";
        for (int i = 0; i < mIsSelected.size(); i++) {
            if (mIsSelected.get(i)) {
                checkCount++;
                if ((mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST) || (mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST)) {
                    String userID = CommonResource.getUserID();
                    String ownerName = CommonResource.getUserName();
                    QCL_AudioEntry fileItem = (QCL_AudioEntry) mFileList.get(i);
                    String owner = fileItem.getOwner();
                    // Another user's playlist: owner non-empty and different from the user ID
                    // (case ignored), unless the user name is exactly "admin". A null or empty
                    // owner counts as the user's own.
                    if (owner != null && !owner.equals("") && !owner.equalsIgnoreCase(userID) && (ownerName == null || !ownerName.equals("admin"))) {
                        if (permissionDeniedFiles.equals("")) {
                            // Names are joined as " a, b" and shown in parentheses after the
                            // message.
                            permissionDeniedFiles = permissionDeniedFiles + " " + fileItem.getFileName();
                        } else {
                            permissionDeniedFiles = permissionDeniedFiles + ", " + fileItem.getFileName();
                        }
                        hasPermission = false;
                    }
                }
            }
        }
        // No selection, no dialog.
        if (checkCount == 0) {
            return;
        }
        if (!hasPermission) {
            String title = mActivity.getResources().getString(R.string.warning);
            String message = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
            if (!permissionDeniedFiles.equals("")) {
                message = message + "\n(" + permissionDeniedFiles + " " + ")";
            }
            QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
            return;
        }


        final String deleteItemName;
        // One row: the message names the first selected item. Several rows: it shows the count,
        // e.g. "3".
        if (checkCount == 1) {
            int position = 0;
            for (int i = 0; i < mIsSelected.size(); i++) {
                if (mIsSelected.get(i)) {
                    position = i;
                    break;
                }
            }
            deleteItemName = getString(R.string.really_delete, ((QCL_FileItem) mFileList.get(position)).getName());
        } else {
            deleteItemName = getString(R.string.really_delete_multiselect, Integer.toString(checkCount));
        }
        QBU_DialogManagerV2.showAlertDialog3(mActivity,
                getString(R.string.delete),
                deleteItemName,
                android.R.drawable.ic_dialog_alert, true,
                (dialogInterface, i) -> deleteMultiFile(mIsSelected, mFileList),
                null, null, true, true);
    }

}
