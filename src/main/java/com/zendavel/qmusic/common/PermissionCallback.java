package com.zendavel.qmusic.common;

/**
 * The answer of a run-time permission check (storage, notifications, download folder).
 */
public interface PermissionCallback {

    void checkPermissionStatus(boolean isPermissionGranted);
}
