/*
 * Turns a permission id into the platform permissions it needs, keeps only those not yet granted,
 * and then reports success at once, shows a rationale dialog first, or sends the system request.
 * request() stores the id in mPendingId, and onRequestPermissionsResult() acts only on results
 * carrying that id, so the activity must forward its results there. A denial always reaches the
 * callback with an empty list. When the system will no longer ask, a dialog leading to the app's
 * settings comes before that callback.
 */
package com.qnapcomm.base.ui.widget.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.zendavel.qmusic.R;

import java.util.ArrayList;

/**
 * Asks for runtime permissions by id through ActivityCompat and tells the callback the outcome.
 * Ids: 200 storage (read, and write before Android 10), 220 notifications (Android 13+),
 * 230 audio files (Android 13+). A permission the platform does not ask for counts as granted.
 * The request code is the id; the activity hands its results to
 * {@link #onRequestPermissionsResult(int, String[], int[])}.
 * After a denial that the system will no longer ask about, a dialog offers the app's settings,
 * unless the callback ignores it.
 */
public class QBU_DynamicPermission {
    private static final int PERMISSION_STORAGE = 200;
    private static final int PERMISSION_NOTIFICATION = 220;
    private static final int PERMISSION_AUDIO = 230;

    private final Activity mActivity;
    private final QBU_DynamicPermissionCallback mCallback;
    /**
     * -1 means no request is outstanding. Only one request is tracked, so a second request
     * replaces the first, and the first request's results are then ignored.
     */
    private int mPendingId = -1;

    public QBU_DynamicPermission(Activity activity, QBU_DynamicPermissionCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void checkPermission(int permissionId) {
        checkPermission(permissionId, null, null, null);
    }

    /**
     * Asks for the permissions of the id, plus extraPermission when not empty. When the system
     * wants a reason shown first and a rationale message is given, a dialog with it comes before
     * the request.
     */
    public void checkPermission(final int permissionId, String extraPermission, String rationaleTitle, String rationaleMessage) {
        // Each call gets a fresh list, so adding the extra permission changes nothing shared. An
        // unknown id gives an empty list; with no extra permission nothing is missing, and the
        // callback hears granted at once.
        ArrayList<String> permissions = permissionsOf(permissionId);
        if (!TextUtils.isEmpty(extraPermission) && !permissions.contains(extraPermission)) {
            permissions.add(extraPermission);
        }
        final ArrayList<String> missing = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // One missing permission that wants a reason is enough to show the rationale
                // dialog for the whole request.
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
            }
        }
        if (missing.isEmpty()) {
            if (mCallback != null) {
                mCallback.onPermissionsGranted();
            }
            return;
        }
        // When a reason is wanted but no message is given, the request goes out with no dialog.
        if (showRationale && !TextUtils.isEmpty(rationaleMessage)) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.qbu_round_corners_dialog)
                    .setTitle(rationaleTitle)
                    .setMessage(rationaleMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (d, which) -> request(permissionId, missing))
                    .setNegativeButton(android.R.string.cancel, (d, which) -> {
                        // Cancel counts as a denial without any system request, so mPendingId is
                        // left as it was.
                        if (mCallback != null) {
                            mCallback.onPermissionsDenied(new ArrayList<>());
                        }
                    })
                    .create();
            dialog.show();
            QBU_DialogMgr.getInstance().addDialog(dialog, QBU_DialogDef.MessageDialog);
            return;
        }
        request(permissionId, missing);
    }

    /**
     * The activity's permission results; results of other requests are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For example, results for code 230 while 200 is pending are dropped, and so is any result
        // before a request, while the id is -1.
        if (requestCode != mPendingId) {
            return;
        }
        // Cleared before any callback runs, so a callback may start a new request.
        mPendingId = -1;
        // A null or empty result, as from a cancelled request, counts as not granted and never
        // sets permanentlyDenied, so no settings dialog follows.
        boolean granted = grantResults != null && grantResults.length > 0;
        boolean permanentlyDenied = false;
        for (int i = 0; grantResults != null && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // A denied permission for which the system no longer wants a reason shown is taken
                // as denied for good. The length check guards against a permissions array shorter
                // than the results.
                if (i < permissions.length && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                    permanentlyDenied = true;
                }
            }
        }
        if (granted) {
            if (mCallback != null) {
                mCallback.onPermissionsGranted();
            }
            return;
        }
        // The settings dialog is shown before the denied callback runs.
        if (permanentlyDenied && (mCallback == null || !mCallback.ignoreDeniedDialog())) {
            showDeniedDialog();
        }
        if (mCallback != null) {
            mCallback.onPermissionsDenied(new ArrayList<>());
        }
    }

    private void request(int permissionId, ArrayList<String> permissions) {
        // The id is stored before the request so that the result, which comes later, can be
        // matched.
        mPendingId = permissionId;
        ActivityCompat.requestPermissions(mActivity, permissions.toArray(new String[0]), permissionId);
    }

    private void showDeniedDialog() {
        // No dialog is shown for an activity that is finishing.
        if (mActivity.isFinishing()) {
            return;
        }
        String appName = mActivity.getString(mActivity.getApplicationInfo().labelRes);
        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.qbu_round_corners_dialog)
                .setTitle(R.string.qbu_permission_denied_direct_to_setting_title)
                .setMessage(mActivity.getString(R.string.qbu_permission_rationale, appName))
                .setPositiveButton(R.string.qbu_widget_settings, (d, which) -> {
                    // Opens the system details screen of this app's package, where the user can
                    // grant the permission by hand.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", mActivity.getPackageName(), null));
                    mActivity.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        QBU_DialogMgr.getInstance().addDialog(dialog, QBU_DialogDef.MessageDialog);
    }

    private static ArrayList<String> permissionsOf(int permissionId) {
        ArrayList<String> permissions = new ArrayList<>();
        switch (permissionId) {
            case PERMISSION_STORAGE:
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                // Write access is asked for only below Android 10.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                // Below Android 13 the list stays empty, so the request counts as granted without
                // asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                break;
            case PERMISSION_AUDIO:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                }
                break;
            default:
                break;
        }
        return permissions;
    }
}
