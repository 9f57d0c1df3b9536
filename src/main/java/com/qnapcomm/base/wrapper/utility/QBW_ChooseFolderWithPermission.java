package com.qnapcomm.base.wrapper.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.common.library.sdcard.QCL_SAFFunc;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

/**
 * Getting write access to the download folder on Android 11 and later: a step dialog tells the
 * user which folder to grant, then the system folder picker opens. The picked tree comes back to
 * the host's onActivityResult with request code 102; the host checks it with
 * {@link #isPermissionChooseTargetFolder(String)}, keeps the grant with
 * {@link #shouldSetDocumentFolderPermission} and takes the folder with
 * {@link #setAsDownloadFolderPath}. Declining in the dialog is reported to the callback set with
 * {@link #setChooseFolderCallback} with an empty folder.
 */
public class QBW_ChooseFolderWithPermission {

    private static final int REQUEST_CODE_DOWNLOAD_FOLDER_PERMISSION = 102;
    private static final String PREFERENCES_NAME = "qmusic_preferences";
    private static final String KEY_DOWNLOAD_FOLDER_PATH = "download_folder_path";

    /**
     * Hears the end of a folder request that ends in the dialog: folderPath is "" when the user
     * declined (or no folder picker could be opened); listener is the click listener of the
     * dialog button that was tapped (null when none was).
     */
    public interface IChooseFolderCallback {
        void onChooseFolderResult(String folderPath, View.OnClickListener listener);
    }

    private static IChooseFolderCallback mChooseFolderCallback = null;
    private static String mPermissionChooseFolder = "";

    /**
     * The callback for the next folder requests.
     */
    public static void setChooseFolderCallback(IChooseFolderCallback callback) {
        mChooseFolderCallback = callback;
    }

    /**
     * Asks the user to grant the folder. host is the Fragment or Activity whose onActivityResult
     * gets the picked tree; any other host asks nothing.
     */
    public static void showChooseDownloadFolderForPermission(final Object host, String folderPath) {
        Context context = null;
        if (host instanceof Fragment) {
            context = ((Fragment) host).getActivity();
        } else if (host instanceof Activity) {
            context = (Activity) host;
        }
        if (context == null) {
            return;
        }
        mPermissionChooseFolder = formatDir(folderPath);
        final IChooseFolderCallback callback = mChooseFolderCallback;

        QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.DialogSteps.class)
                .setTitle(context.getString(R.string.qbw_download_folder_permission_title))
                .setMessage(context.getString(R.string.qbw_download_folder_permission_steps, mPermissionChooseFolder))
                .setShowNegativeBtn(true)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositiveBtnClickListener((dialog, which) -> openFolderPicker(host, callback))
                .showAndGetDialog(dialog -> {
                    View negativeButton = dialog.findViewById(android.R.id.button2);
                    if (negativeButton != null) {
                        negativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                if (callback != null) {
                                    callback.onChooseFolderResult("", this);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The folder the last request asked for, ending with "/".
     */
    public static String getPermissionChooseFolder() {
        return mPermissionChooseFolder;
    }

    /**
     * Whether the picked folder is the one the last request asked for.
     */
    public static boolean isPermissionChooseTargetFolder(String folderPath) {
        String folder = formatDir(folderPath);
        return !folder.isEmpty() && folder.equals(mPermissionChooseFolder);
    }

    /**
     * The folder path ending with "/", e.g. "/a/b" gives "/a/b/"; null or "" gives "".
     */
    public static String formatDir(String folderPath) {
        if (folderPath == null || folderPath.isEmpty()) {
            return "";
        }
        return folderPath.endsWith("/") ? folderPath : folderPath + "/";
    }

    /**
     * Makes the folder the app's download folder.
     */
    public static void setAsDownloadFolderPath(Context context, String folderPath) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_DOWNLOAD_FOLDER_PATH, formatDir(folderPath))
                .apply();
    }

    /**
     * Keeps the grant of the tree the picker returned, when this is a successful answer to the
     * folder request.
     */
    public static void shouldSetDocumentFolderPermission(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_DOWNLOAD_FOLDER_PERMISSION && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            QCL_SAFFunc.setDocumentFolderPermission(activity, data.getData());
        }
    }

    private static void openFolderPicker(Object host, IChooseFolderCallback callback) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_FOLDER_PERMISSION);
            } else {
                ((Activity) host).startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_FOLDER_PERMISSION);
            }
        } catch (ActivityNotFoundException | IllegalStateException e) {
            DebugLog.log(e);
            if (callback != null) {
                callback.onChooseFolderResult("", null);
            }
        }
    }
}
