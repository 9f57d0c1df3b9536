/*
 * Dismisses the transfer summary notification when this receiver gets a broadcast, cancelling it
 * by an id derived from the package name plus a fixed suffix.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qmusic.common.CommonResource;
import com.qnapcomm.debugtools.DebugLog;

//this class is for cancelling the transfer summary notification
public class NotificationIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.log("onReceive start");
		if(context != null) {
			// The key must match the one the notification was posted with; cvtStringToId turns it
			// into the int id that cancel expects.
			String notifyID = context.getPackageName() + "transfer_summary_id";
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(CommonResource.cvtStringToId(notifyID));
		}
	}

}
