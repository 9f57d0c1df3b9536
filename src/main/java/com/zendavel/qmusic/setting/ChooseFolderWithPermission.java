/*
 * Checks that a folder the user picks on local or SD storage can be written, and asks for Storage
 * Access Framework permission when it cannot. gotoChooseFolderSyncDirectory opens the folder
 * dialog, adds a trailing slash to the result and, depending on the Android version and the
 * storage checks, either calls the callback or starts a permission flow.
 * showChooseDocumentFolderForPermission explains the request, stores the folder in the activity's
 * intent and launches the system picker with request code 100. The host's activity result must
 * then be passed to shouldSetDocumentFolderPermission, which keeps the granted tree only for that
 * code.
 */
package com.zendavel.qmusic.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.common.library.sdcard.QCL_ExternalStoragePermissionInfo;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.sdcard.QCL_SAFFunc;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.qnapcomm.common.library.sdcard.QCL_StorageInfo;
import com.qnapcomm.debugtools.DebugLog;

import java.util.List;

public class ChooseFolderWithPermission {

    /**
     * Holds the caller's callback only while onChooseFolder runs, and every return path in that
     * method sets it back to null.
     */
    private static IChooseFolderCallback mChooseFolderCallback;

    public static void gotoChooseFolderSyncDirectory(final Activity activity,final Fragment fragment,String path, String rootPath, final IChooseFolderCallback chooseFolderCallback) {
        ChooseSDCardSubFolderDialog.show(activity, path, rootPath, new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
            @Override
            public void onChooseFolder(String folderPath) {
                // Assumes a non-empty path, because charAt(length - 1) on an empty string throws.
                // For example, "/storage/emulated/0/Music" becomes "/storage/emulated/0/Music/".
                if (!(folderPath.charAt(folderPath.length() - 1) == '/')) {
                    folderPath += "/";
                }
                mChooseFolderCallback = chooseFolderCallback;
                QCL_File tempFile = new QCL_File(activity, folderPath);
                // Only applies from Android 11 (API 30) on: a folder under internal shared storage
                // whose existsAndPermission returns -1 is sent to the fragment-based permission
                // chooser instead of the callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    List<QCL_StorageInfo> qsoList;
                    qsoList = QCL_SAFFunc.getStorageInfo(activity);
                    if (qsoList != null && qsoList.size() > 0) {
                        for (QCL_StorageInfo qso : qsoList) {
                            if (qso.mStorageType.equals(QCL_StorageInfo.StorageType.InternalSD) && QCL_StorageHelper.isHasSubPath(folderPath, qso.mAbsolutePath)) {
                                int protectFile = tempFile.existsAndPermission();
                                if (protectFile == -1) {
                                    QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(fragment, folderPath);
                                    mChooseFolderCallback = null;
                                    return;
                                }
                            }
                        }
                    }else{
                        // When no storage list is available the selection is dropped after a
                        // toast, and the callback is not called.
                        CommonResource.toastMessage(activity,activity.getString(R.string.other_path_note),Toast.LENGTH_LONG);
                        mChooseFolderCallback = null;
                        return;
                    }
                }
                boolean internal = tempFile.shouldGetPermission();
                QCL_ExternalStoragePermissionInfo permissionInfo = tempFile.getPermissionInfo();
                // A path that needs permission and has none stored starts the document-folder
                // permission flow. In every other case the slash-terminated path goes straight to
                // the callback.
                if (internal && permissionInfo == null) {
                    ChooseFolderWithPermission.showChooseDocumentFolderForPermission(activity, folderPath);
                } else {
                    if (chooseFolderCallback != null) {
                        chooseFolderCallback.onChooseFolderResult(folderPath);
                    }
                }
                mChooseFolderCallback = null;

            }
        });
    }

    public static void showChooseDocumentFolderForPermission(final Activity activity,final String folderPath) {
        String msg = folderPath;
        List<QCL_StorageInfo> qsoList = QCL_SAFFunc.getStorageInfo(activity);
        if(qsoList!=null&&qsoList.size()>0){
            for(QCL_StorageInfo qso : qsoList) {
                // The first storage whose root contains the folder decides the message, which is
                // filled with the path, that storage's UUID and the app name. If none matches, the
                // message is just the raw path.
                if (QCL_StorageHelper.isHasSubPath(folderPath, qso.mAbsolutePath)) {
                    msg = String.format(activity.getResources().getString(R.string.choose_sdcard_permission_message),folderPath , qso.mUUID, activity.getResources().getString(R.string.app_name));
                    break;
                }
            }

            QBU_DialogManagerV2.showMessageImageDialog(activity,
                    activity.getResources().getString(R.string.app_name),
                    msg,
                    activity.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int REQUEST_CODE_FOR_DIR = 100;
                            Intent intent = activity.getIntent();
                            // The folder is stored on the activity's own intent so it is still
                            // there when the picker result comes back.
                            intent.putExtra("permission_check_folder", folderPath);
                            activity.setIntent(intent);
                            // Request code 100 must match the value checked in
                            // shouldSetDocumentFolderPermission, or the granted folder is ignored.
                            QCL_SAFFunc.chooseDocumentFolderForPermission(activity, REQUEST_CODE_FOR_DIR);
                        }
                    },
                    activity.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonResource.toastMessage(activity,activity.getString(R.string.setting_incomplete),Toast.LENGTH_LONG);
                        }
                    }
            );
        }else{
            CommonResource.toastMessage(activity,activity.getString(R.string.other_path_note),Toast.LENGTH_LONG);
        }
    }

    /**
     * Meant to be called from the host's activity result. Only a successful result for request
     * code 100 is handled, and data is then expected to be non-null with a tree Uri.
     */
    public static void shouldSetDocumentFolderPermission(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            DebugLog.log("selectedDir" + ", requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
            Uri uriTree = data.getData();
            DebugLog.log( "selectedDir:" + QCL_SAFFunc.getAbsolutePath(activity,uriTree,true));
            QCL_SAFFunc.setDocumentFolderPermission(activity, uriTree);
        }
    }

    /**
     * Receives the chosen folder path, which always ends with "/".
     */
    public interface IChooseFolderCallback{
        void onChooseFolderResult(String folderPath);
    }
}
