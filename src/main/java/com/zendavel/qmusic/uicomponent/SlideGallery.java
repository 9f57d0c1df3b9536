/*
 * Extends Gallery with a switch, set through setScrollDisable, that turns off its swipe gestures.
 * While the switch is on, onFling and onScroll report the gesture as handled without calling the
 * base Gallery, so the strip stays where it is.
 */
package com.zendavel.qmusic.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlideGallery extends Gallery {

	/**
	 * This starts as false, so the gallery scrolls normally until setScrollDisable(true) is
	 * called.
	 */
	private boolean disableScroll = false;

	public SlideGallery(Context context)
	{
		super(context);

	}
	
	public SlideGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}	
	
	public SlideGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (this.isInEditMode()) {
			return;
		}
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Returning true marks the fling as consumed, which stops the base Gallery from moving to
		// another item.
		if(disableScroll){
			return true;
		} else {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		
	}
		
	public void setScrollDisable(boolean disableScroll){
		this.disableScroll = disableScroll;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		// Drag scrolling is swallowed the same way as flings, so no partial movement happens while
		// the switch is on.
		if(disableScroll){
			return true;
		} else{
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

}
