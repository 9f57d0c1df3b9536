package com.qnapcomm.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Hears the outcome of a {@link QBU_DynamicPermission} request.
 */
public abstract class QBU_DynamicPermissionCallback {

    public abstract void onPermissionsGranted();

    /**
     * Not every permission was granted; the list holds the ids of the requests that were.
     */
    public abstract void onPermissionsDenied(ArrayList<Integer> grantedPermissionIDArray);

    /**
     * Whether to skip the dialog that leads to the app's settings after a permanent denial.
     */
    public boolean ignoreDeniedDialog() {
        return false;
    }
}
