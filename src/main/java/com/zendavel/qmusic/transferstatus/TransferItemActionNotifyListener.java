/*
 * Callback for a row action, given its command, position and list item.
 */
package com.zendavel.qmusic.transferstatus;

public interface TransferItemActionNotifyListener {

	public void actionExecuted(int command, int position, TransferListItem item);
}
