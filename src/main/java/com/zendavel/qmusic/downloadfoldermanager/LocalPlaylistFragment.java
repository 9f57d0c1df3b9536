/*
 * Shows the playlists kept in the download folder and lets the user create, rename, delete, play
 * or queue them. Outside a search, the loaded list starts with a synthetic entry of type "button".
 * Tapping that entry opens the name dialog in create mode, while tapping any other row opens a
 * LocalPlaylistDetailFragment. Playlists are addressed by name: the detail sheet uses an entry's
 * name, while multi-select and action-mode delete use its title. Both paths pass those names to
 * the audio file manager for songs, renames and deletes. After a create, rename or delete,
 * updateMediaList(false) reloads the list.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

public class LocalPlaylistFragment extends BaseLocalFileFragment {
    public LocalPlaylistFragment() {
        super();
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_PLAYLIST;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String path) {
        // The path argument is not used. Both branches read from mDownloadFolderPath, and sorting
        // uses the current sort type as well as direction.
        if (mSearchKeyword != null) {
            return mAudioFileManager.getPlaylistList(mDownloadFolderPath, mSearchKeyword, mSortType, mSortDirection);
        } else {
            // The first entry acts as the "create playlist" button
            QCL_AudioEntry button = new QCL_AudioEntry();
            String buttonTitle = mActivity.getString(R.string.create_a_local_playlist);
            button.setTitle(buttonTitle);
            button.setName(buttonTitle);
            // The "button" type is what onSingleItemClicked checks to tell this row from a real
            // playlist.
            button.setType("button");
            ArrayList<QCL_AudioEntry> playList = new ArrayList<>();
            playList.add(button);
            playList.addAll(mAudioFileManager.getPlaylistList(mDownloadFolderPath, null, mSortType, mSortDirection));
            return playList;
        }
    }

    @Override
    protected void onSingleItemClicked(QCL_AudioEntry audioFile, int clickedItemPosition) {
        // getType is compared directly, so every row in the list needs a non-null type.
        if (audioFile.getType().equals("button")) {
            showPlaylistSettingDialog(null);
        } else {
            if (mActivity instanceof DownloadFolderManagerActivity) {
                LocalPlaylistDetailFragment localPlaylistDetailFragment = new LocalPlaylistDetailFragment();
                localPlaylistDetailFragment.setTargetPlaylist(audioFile);
                ((DownloadFolderManagerActivity) mActivity).addFragmentToMainContainer(localPlaylistDetailFragment, true);
            }
        }
    }

    @Override
    protected boolean canEdit(int listCount) {
        // Edit shows when at least one real playlist row exists. Outside a search, one row is
        // the create entry, so two or more rows are needed.
        return mSearchKeyword != null ? listCount > 0 : listCount > 1;
    }

    @Override
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType() {
        return QtsMusicStationDefineValue.MusicSortingType.TITLE;
    }

    @Override
    protected DetailFragment createDetailFragment(QCL_AudioEntry audioFile) {
        // The sheet is built from mDetailSelectedFileItem, not the audioFile argument. Ids 0, 1, 2
        // and 8 select play, add to now playing, the rename dialog and the delete confirmation in
        // onDetailClickEvent.
        DetailFragment detailFragment = new DetailFragment(null, mFragmentPageCase, new QCL_AudioEntry(mDetailSelectedFileItem), onDetailClickEvent);
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(2);
        detailFragment.addButton(8);
        return detailFragment;
    }

    @Override
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> multiSelectedList, ArrayList<QCL_AudioEntry> desAudioList) {
        // The base call leaves the selected playlist rows in desAudioList. They move into
        // multiSelectedList, and desAudioList is rebuilt from each playlist's songs, looked up by
        // title. Two playlists of 3 and 4 songs give 7 entries.
        super.loadMultiSelectedList(multiSelectedList, desAudioList);
        multiSelectedList.clear();
        multiSelectedList.addAll(desAudioList);
        desAudioList.clear();
        for (int i = 0; i < multiSelectedList.size(); i++) {
            QCL_AudioEntry item = multiSelectedList.get(i);
            ArrayList<QCL_AudioEntry> resultList = mAudioFileManager.getSongListFromPlaylistByDefault(mDownloadFolderPath, item.getTitle());
            desAudioList.addAll(resultList);
        }
    }

    @Override
    protected boolean onActionModeItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            ArrayList<String> deleteList = new ArrayList<>();
            // mIsSelected and mFileList are walked by the same index. The loop stops at whichever
            // list is shorter, so a selection array longer than the loaded list never indexes past
            // its end.
            for (int i = 0; i < mIsSelected.size(); i++) {
                if (i >= mFileList.size()) {
                    break;
                }

                boolean isSelected = mIsSelected.get(i);
                if (isSelected) {
                    QCL_AudioEntry entry = mFileList.get(i);
                    // Playlists are deleted by title, so only names are collected here.
                    deleteList.add(entry.getTitle());
                }
            }
            // The item is reported as handled even when nothing was selected, because the dialog
            // method then simply returns.
            showDeletePlaylistDialog(deleteList);
            return true;
        } else {
            return super.onActionModeItemClicked(mode, item);
        }
    }

    protected void showDeletePlaylistDialog(final ArrayList<String> deleteList) {
        // Nothing is shown for a null or empty list, so no confirmation appears with nothing to
        // delete.
        if (deleteList == null || deleteList.isEmpty()) {
            return;
        }

        String dialogTitle = mActivity.getString(R.string.delete);
        String message = "";

        // A single playlist is named in the message, with an empty name converted for display by
        // StringUtil.cvtEmptyString. Several are described by count, so 3 selected rows give a
        // message built with 3.
        if (deleteList.size() == 1) {
            String oriPlaylistName = deleteList.get(0);
            message = mActivity.getString(R.string.really_delete, StringUtil.cvtEmptyString(mActivity, oriPlaylistName));
        } else {
            message = mActivity.getString(R.string.really_delete_multiselect, deleteList.size());
        }

        QBU_DialogManagerV2.showAlertDialog3(mActivity, dialogTitle, message,
                android.R.drawable.ic_dialog_alert, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only confirming deletes. The list is then reloaded and action mode ends,
                        // so stale selection flags are dropped with the removed rows.
                        mAudioFileManager.deletePlaylist(mDownloadFolderPath, deleteList);
                        updateMediaList(false);
                        finishActionMode();
                    }
                },
                null,
                null,
                true, true);
    }

    /**
     * A null name opens the dialog in create mode. A non-null name switches the title to playlist
     * settings, pre-fills the field and places the cursor at its end, which turns the same dialog
     * into a rename.
     */
    protected void showPlaylistSettingDialog(final String oriPlaylistName) {
        String dialogTitle = mActivity.getString(R.string.create_a_local_playlist);
        final EditText playlistNameEt = new EditText(mActivity);
        playlistNameEt.setHint(R.string.title);
        playlistNameEt.setHintTextColor(getResources().getColor(R.color.color_text_secondary_effect));
        playlistNameEt.setInputType(InputType.TYPE_CLASS_TEXT);
        playlistNameEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        playlistNameEt.setTextColor(getResources().getColor(R.color.general_text_color));
        CommonResource.setCursorColor(playlistNameEt, mActivity.getResources().getColor(R.color.general_text_color));
        playlistNameEt.getBackground().setColorFilter(getResources().getColor(R.color.general_text_color), PorterDuff.Mode.SRC_ATOP);

        if (oriPlaylistName != null) {
            dialogTitle = mActivity.getString(R.string.playlist_settings);
            playlistNameEt.setText(oriPlaylistName);
            playlistNameEt.setSelection(oriPlaylistName.length());
        }
        try {

            QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                    .setTitle(dialogTitle)
                    .setCustomView(playlistNameEt)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(R.string.ok)
                    .setPositiveBtnClickListener(null)
                    .setNegativeBtnStringResId(R.string.cancel)
                    .setShowPositiveBtn(true)
                    .setShowNegativeBtn(true)
                    .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {

                        @Override
                        public void onShowDialog(@NonNull final Dialog dialog) {
                            Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String playlistName = playlistNameEt.getText().toString();
                                    // An empty name shows a toast and leaves the dialog open for
                                    // another try.
                                    if (playlistName.isEmpty()) {
                                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_playlist_is_empty), Toast.LENGTH_SHORT);
                                        return;
                                    }

                                    // Renaming to the unchanged name just closes the dialog. In
                                    // create mode the original name is null, so this check never
                                    // matches.
                                    if (playlistName.equals(oriPlaylistName)) {
                                        dialog.dismiss();
                                        return;
                                    }

                                    boolean result;
                                    if (oriPlaylistName == null) {
                                        // Create mode and rename mode both report success as a
                                        // boolean. False leads to the already-exists toast below,
                                        // and the dialog stays open.
                                        result = mAudioFileManager.createPlaylistItems(mDownloadFolderPath, playlistName, -1);
                                    } else {
                                        result = mAudioFileManager.renamePlaylistItem(mDownloadFolderPath, oriPlaylistName, playlistName);
                                    }
                                    if (result) {
                                        updateMediaList(false);
                                        dialog.dismiss();
                                    } else {
                                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.local_playlist_exist), 0);
                                    }

                                }
                            });

                            // The keyboard is requested 200 ms later so the field's dialog has
                            // time to appear before showSoftInput is called.
                            playlistNameEt.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(playlistNameEt, 0);
                                }
                            }, 200);

                            playlistNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    // The keyboard's Done action clicks the positive button, so it
                                    // goes through the same empty, unchanged and failure checks as
                                    // tapping OK.
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        if (positiveButton != null) {
                                            positiveButton.performClick();
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            // Any exception while building or showing the dialog is only logged, so in that case
            // no dialog appears.
            DebugLog.log(e);
        }

    }

    @Override
    protected boolean changeSongOrderInBackground() {
        return false;
    }

    protected View.OnClickListener onDetailClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int btnId = (int) v.getTag();
            // The detail actions address the playlist by its name, which is fetched once and
            // shared by every case.
            final String playlistTitle = mDetailSelectedFileItem.getName();

            switch (btnId) {
                case 0:
                    // Playing and queueing load the playlist's songs only after permission is
                    // granted, so a denial reads nothing from the folder.
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean isPermissionAllowed) {
                            if (isPermissionAllowed) {
                                ArrayList<QCL_AudioEntry> audioList = mAudioFileManager.getSongListFromPlaylistByDefault(mDownloadFolderPath, playlistTitle);
                                doPlayAudioList(audioList);
                            }
                        }
                    });
                    break;

                case 1:
                    CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                        @Override
                        public void checkPermissionStatus(boolean isPermissionAllowed) {
                            if (isPermissionAllowed) {
                                ArrayList<QCL_AudioEntry> audioList = mAudioFileManager.getSongListFromPlaylistByDefault(mDownloadFolderPath, playlistTitle);
                                doAddToNowPlaying(audioList);
                            }
                        }
                    });
                    break;

                case 14:
                    // Choosing a playlist loads the songs directly, with no permission check.
                    ArrayList<QCL_AudioEntry> audioList1 = mAudioFileManager.getSongListFromPlaylistByDefault(mDownloadFolderPath, playlistTitle);
                    openChoicePlaylistFragment(audioList1);
                    break;

                case 2:
                    // Passing the current name opens the dialog in rename mode.
                    showPlaylistSettingDialog(playlistTitle);
                    break;

                case 8:
                    // A single-name list reuses the same confirmation and delete path as
                    // action-mode delete.
                    ArrayList<String> deleteList = new ArrayList<>();
                    deleteList.add(playlistTitle);
                    showDeletePlaylistDialog(deleteList);
                    break;
            }
        }
    };

    @Override
    protected int getActionModeMenuId() {
        return R.menu.filelist_manager_multi_select_menu;
    }

    @Override
    protected int getSortingTypeNamesId() {
        return R.array.playlist_sorting_type_name_lists;
    }

    @Override
    protected int getSortingTypeValuesId() {
        return R.array.playlist_sorting_type_value_lists;
    }
}
