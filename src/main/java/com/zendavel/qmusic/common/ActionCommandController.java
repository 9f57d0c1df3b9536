/*
 * Holds a thread-safe cancel flag that a running action polls with isCancelled; cancel sets it and
 * resetCancel clears it for reuse.
 */
package com.zendavel.qmusic.common;

import java.util.concurrent.atomic.AtomicBoolean;

/****************************************************************************/
// Purpose 		: Cancellation flag for a running action
/****************************************************************************/

public class ActionCommandController {
	
	private AtomicBoolean cancel = new AtomicBoolean(false);
	
	public boolean isCancelled(){
		return cancel.get();
	}
	
	public void cancel(){
		cancel.set(true);
	}
	
	public void resetCancel(){
		cancel.set(false);
	}

}
