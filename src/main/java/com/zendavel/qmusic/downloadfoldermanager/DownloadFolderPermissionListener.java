package com.zendavel.qmusic.downloadfoldermanager;

/**
 * Told the outcome of the download-folder permission request: the granted folder, or an empty
 * string (or null) when none was granted.
 */
public interface DownloadFolderPermissionListener {
    void afterGetDownloadPermission(String downloadFolderPath);
}
