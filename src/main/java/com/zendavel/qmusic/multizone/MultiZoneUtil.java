/*
 * Sets the multizone menu icon: the plain icon for modes 0 and 4, the "on" icon for any other
 * mode; a null item is ignored.
 */
package com.zendavel.qmusic.multizone;

import android.view.MenuItem;

import com.zendavel.qmusic.R;

public class MultiZoneUtil {
	public static void menuItemIconChange(MenuItem menuItem, int outputDeviceMode) {
		if(menuItem != null) {

			if(outputDeviceMode == 0 ||
					outputDeviceMode == 4){//local
				menuItem.setIcon(R.drawable.ic_icon_multizone);

			}else{
				menuItem.setIcon(R.drawable.qbu_ic_actionbar_multizone_on);
			}
		}
	}
}
