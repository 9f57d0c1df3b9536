package com.qnapcomm.common.library.sdcard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.qnapcomm.debugtools.DebugLog;

import java.io.File;

/**
 * Makes the Uri to hand to another app in an intent.
 */
public class QCL_Uri {

    /**
     * A web or content address is parsed as it is. A local file ("/..." or "file://...") is
     * shared through the app's FileProvider ("<package>.fileprovider") and intent gets the read
     * grant; without such a provider the plain file Uri is returned.
     */
    public static Uri parse(String uriString, Context context, Intent intent) {
        if (uriString == null) {
            return Uri.EMPTY;
        }
        String path = null;
        if (uriString.startsWith("/")) {
            path = uriString;
        } else if (uriString.startsWith("file://")) {
            path = Uri.parse(uriString).getPath();
        }
        if (path == null || context == null) {
            return Uri.parse(uriString);
        }
        File file = new File(path);
        String authority = context.getPackageName() + ".fileprovider";
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            return Uri.fromFile(file);
        }
        try {
            Uri contentUri = FileProvider.getUriForFile(context, authority, file);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return contentUri;
        } catch (IllegalArgumentException e) {
            // The file lies outside the folders the provider shares.
            DebugLog.log(e);
            return Uri.fromFile(file);
        }
    }
}
