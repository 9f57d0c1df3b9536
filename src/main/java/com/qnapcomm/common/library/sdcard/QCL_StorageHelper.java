package com.qnapcomm.common.library.sdcard;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Small checks on folders of the device storage.
 */
public class QCL_StorageHelper {

    /**
     * The app's cache folder: the one on the shared storage when it can be used, else the one in
     * the app's private storage.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null || !(cacheDir.isDirectory() || cacheDir.mkdirs())) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    /**
     * Whether the app can write into path. A folder is tried by creating and removing a small
     * file in it; a file by its write flag. A path the app cannot write directly still counts
     * when the user granted write access to a document tree holding it. A missing path gives
     * false.
     */
    public static boolean canWrite(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File target = new File(path);
        boolean writable = false;
        if (target.isDirectory()) {
            try {
                File probe = File.createTempFile("qcl_write_test", ".tmp", target);
                probe.delete();
                writable = true;
            } catch (IOException | SecurityException e) {
                writable = false;
            }
        } else if (target.exists()) {
            writable = target.canWrite();
        }
        if (!writable && target.exists() && context != null) {
            writable = new QCL_File(context, path).getPermissionInfo() != null;
        }
        return writable;
    }

    /**
     * Whether path is rootPath itself or lies below it, e.g. "/a/b/c/" below "/a/b". The
     * comparison is by whole folder names, so "/a/bc" is not below "/a/b".
     */
    public static boolean isHasSubPath(String path, String rootPath) {
        if (path == null || rootPath == null || rootPath.isEmpty()) {
            return false;
        }
        String folder = path.endsWith("/") ? path : path + "/";
        String root = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        return folder.startsWith(root);
    }

    /** Root folders of the mounted storages, as found by the last determineStorageOptions. */
    public static String[] mPaths;

    /**
     * Fills mPaths with the root folders of the mounted storages (QCL_SAFFunc.getStorageInfo),
     * built-in storage first.
     */
    public static void determineStorageOptions(Context context) {
        java.util.List<QCL_StorageInfo> storages = QCL_SAFFunc.getStorageInfo(context);
        String[] paths = new String[storages.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = storages.get(i).mAbsolutePath;
        }
        mPaths = paths;
    }
}
