package com.zendavel.qmusic.mediacenter.cachefile;

import android.content.Context;

import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.qnapcomm.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's cached files (cached songs, cover images, the image loader's cache): their total size
 * and their removal. They live in the app's cache folders, the one on the shared storage and the
 * one in the private storage.
 */
public class CacheParse {

    /**
     * Total size in bytes of every file in the cache folders.
     */
    public static long getCacheSize(Context context) {
        long size = 0;
        for (File folder : getCacheFolders(context)) {
            size += getSize(folder);
        }
        return size;
    }

    /**
     * Deletes everything inside the cache folders; the folders themselves stay.
     */
    public static void deleteCache(Context context) {
        for (File folder : getCacheFolders(context)) {
            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
    }

    private static ArrayList<File> getCacheFolders(Context context) {
        ArrayList<File> folders = new ArrayList<>();
        File sharedCache = QCL_StorageHelper.getCacheDirectory(context);
        if (sharedCache != null) {
            folders.add(sharedCache);
        }
        File privateCache = context.getCacheDir();
        if (privateCache != null && !privateCache.equals(sharedCache)) {
            folders.add(privateCache);
        }
        return folders;
    }

    private static long getSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        if (!file.delete()) {
            DebugLog.log("Cannot delete cache file: " + file.getPath());
        }
    }
}
