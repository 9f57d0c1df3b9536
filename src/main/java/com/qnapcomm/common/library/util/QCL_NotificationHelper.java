package com.qnapcomm.common.library.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.qnapcomm.debugtools.DebugLog;

/**
 * Notification permission and channel state, and the way to the system's notification settings.
 */
public class QCL_NotificationHelper {

    /**
     * True when the user allows this app's notifications.
     */
    public static boolean isNotificationPermissionEnable(Context context) {
        if (context == null) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True when the app's notifications are allowed and the channel is not turned off. A channel
     * not created yet (and any channel before Android 8) follows the app setting, as it will be
     * created with the default importance.
     */
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (!isNotificationPermissionEnable(context)) {
            return false;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null || channelId == null) {
            return true;
        }
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Opens the system page of this app's notification settings.
     */
    public static void gotoNotificationSettingPage(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
