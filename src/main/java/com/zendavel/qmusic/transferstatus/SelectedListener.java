/*
 * Callback notified when a transfer list item is selected.
 */
package com.zendavel.qmusic.transferstatus;

public interface SelectedListener {
	public void notifyItemSelected(TransferListItem item);
}
