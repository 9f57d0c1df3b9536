/*
 * Callback receiving a background task each time its status updates.
 */
package com.zendavel.qmusic.transferstatus;

public interface StatusUpdateListener {

	public void onUpdate (BackgroundTask info);
}
