package com.qnapcomm.common.library.sdcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.qnapcomm.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage Access Framework helpers: the device's storages, the document-tree picker, keeping a
 * granted tree and turning a tree URI back into a folder path.
 */
public class QCL_SAFFunc {

    private static final String PRIMARY_VOLUME_ID = "primary";
    private static final String APP_FOLDER_MARK = "/Android/data/";

    /**
     * The mounted storages, built-in storage first. Each root is found from the app's own folder
     * on that storage ("<root>/Android/data/<package>/files"). An unmounted storage is left out.
     */
    public static List<QCL_StorageInfo> getStorageInfo(Context context) {
        List<QCL_StorageInfo> storageList = new ArrayList<QCL_StorageInfo>();
        if (context == null) {
            return storageList;
        }
        File[] appDirs = context.getExternalFilesDirs(null);
        for (int i = 0; i < appDirs.length; i++) {
            File appDir = appDirs[i];
            if (appDir == null) {
                continue;
            }
            String path = appDir.getAbsolutePath();
            int markIndex = path.indexOf(APP_FOLDER_MARK);
            String root = (markIndex > 0) ? path.substring(0, markIndex) : path;

            boolean primary = (i == 0);
            String volumeId = null;
            StorageVolume volume = getStorageVolume(context, appDir);
            if (volume != null) {
                primary = volume.isPrimary();
                volumeId = volume.getUuid();
            }
            if (primary) {
                volumeId = PRIMARY_VOLUME_ID;
            } else if (volumeId == null) {
                volumeId = new File(root).getName();
            }
            storageList.add(new QCL_StorageInfo(primary ? QCL_StorageInfo.StorageType.InternalSD
                    : QCL_StorageInfo.StorageType.ExternalSD, root, volumeId));
        }
        return storageList;
    }

    /**
     * Opens the system folder picker; the picked tree comes back to the activity's
     * onActivityResult with requestCode.
     */
    public static void chooseDocumentFolderForPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            DebugLog.log(e);
        }
    }

    /**
     * The folder path of a document URI, e.g. tree "primary:Music/Rock" gives
     * "<built-in storage>/Music/Rock". isTreeUri tells whether uri is a picked tree or a single
     * document. Returns "" for a URI that names no storage document.
     */
    public static String getAbsolutePath(Context context, Uri uri, boolean isTreeUri) {
        if (context == null || uri == null) {
            return "";
        }
        String documentId;
        try {
            documentId = isTreeUri ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            DebugLog.log(e);
            return "";
        }
        if (documentId == null) {
            return "";
        }
        int colonIndex = documentId.indexOf(':');
        String volumeId = (colonIndex >= 0) ? documentId.substring(0, colonIndex) : documentId;
        String relativePath = (colonIndex >= 0) ? documentId.substring(colonIndex + 1) : "";

        String root = null;
        for (QCL_StorageInfo info : getStorageInfo(context)) {
            if (volumeId.equalsIgnoreCase(info.mUUID)) {
                root = info.mAbsolutePath;
                break;
            }
        }
        if (root == null) {
            if (PRIMARY_VOLUME_ID.equalsIgnoreCase(volumeId)) {
                root = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                root = "/storage/" + volumeId;
            }
        }
        return relativePath.isEmpty() ? root : root + "/" + relativePath;
    }

    /**
     * Keeps the read and write grant of a picked tree across restarts.
     */
    public static void setDocumentFolderPermission(Activity activity, Uri treeUri) {
        if (activity == null || treeUri == null) {
            return;
        }
        try {
            activity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            DebugLog.log(e);
        }
    }

    private static StorageVolume getStorageVolume(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            return (storageManager != null) ? storageManager.getStorageVolume(file) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
