package com.qnapcomm.common.library.sdcard;

import android.net.Uri;

/**
 * A folder access the user granted through the document-tree picker: the granted tree URI and
 * the folder it stands for.
 */
public class QCL_ExternalStoragePermissionInfo {

    public final Uri mTreeUri;
    public final String mAbsolutePath;

    public QCL_ExternalStoragePermissionInfo(Uri treeUri, String absolutePath) {
        mTreeUri = treeUri;
        mAbsolutePath = absolutePath;
    }
}
