package com.qnapcomm.common.library.sdcard;

import android.content.Context;
import android.content.UriPermission;
import android.text.TextUtils;

import java.io.File;

/**
 * A file of the device storage that also knows whether the app may use it: directly, or through
 * a document tree the user granted.
 */
public class QCL_File extends File {

    private final transient Context mContext;

    public QCL_File(Context context, String path) {
        super(path);
        mContext = (context != null) ? context.getApplicationContext() : null;
    }

    public QCL_File(Context context, String parent, String child) {
        super(parent, child);
        mContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * 1 when the file or folder is there and the app can use it (a folder: read and write), 0
     * when it is not there yet but can be made (its nearest existing folder is writable), -1
     * when the app has no permission for it. A granted document tree holding it counts as
     * permission.
     */
    public int existsAndPermission() {
        int status;
        if (exists()) {
            boolean usable = isDirectory() ? (canRead() && canWrite()) : canRead();
            status = usable ? 1 : -1;
        } else {
            File parent = getAbsoluteFile().getParentFile();
            while (parent != null && !parent.exists()) {
                parent = parent.getParentFile();
            }
            status = (parent != null && parent.canWrite()) ? 0 : -1;
        }
        if (status == -1 && getPermissionInfo() != null) {
            status = exists() ? 1 : 0;
        }
        return status;
    }

    /**
     * True when the file lies on a removable storage outside the app's own folder there, where
     * writing needs a document tree granted by the user.
     */
    public boolean shouldGetPermission() {
        if (mContext == null) {
            return false;
        }
        String path = getAbsolutePath();
        for (File appDir : mContext.getExternalFilesDirs(null)) {
            if (appDir != null && appDir.getParentFile() != null
                    && QCL_StorageHelper.isHasSubPath(path, appDir.getParentFile().getAbsolutePath())) {
                return false;
            }
        }
        for (QCL_StorageInfo info : QCL_SAFFunc.getStorageInfo(mContext)) {
            if (info.mStorageType == QCL_StorageInfo.StorageType.ExternalSD
                    && QCL_StorageHelper.isHasSubPath(path, info.mAbsolutePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The kept document-tree write grant that holds this file, or null when there is none.
     */
    public QCL_ExternalStoragePermissionInfo getPermissionInfo() {
        if (mContext == null) {
            return null;
        }
        String path = getAbsolutePath();
        for (UriPermission permission : mContext.getContentResolver().getPersistedUriPermissions()) {
            if (!permission.isWritePermission()) {
                continue;
            }
            String root = QCL_SAFFunc.getAbsolutePath(mContext, permission.getUri(), true);
            if (!TextUtils.isEmpty(root) && QCL_StorageHelper.isHasSubPath(path, root)) {
                return new QCL_ExternalStoragePermissionInfo(permission.getUri(), root);
            }
        }
        return null;
    }
}
