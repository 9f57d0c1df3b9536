/*
 * Extends Gallery with a switch that blocks user swipes. After setScrollDisable(true), scroll and
 * fling gestures are consumed without moving the gallery. After setScrollDisable(false), they go
 * to the normal Gallery handling.
 */
package com.zendavel.qmusic.common.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlideGallery extends Gallery {
    private boolean disableScroll = false;

    public SlideGallery(Context context) {
        super(context);
    }

    public SlideGallery(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SlideGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }

    }

    /**
     * Returning true reports the fling as handled, so the gallery does not start its fling
     * animation.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(disableScroll)
        {
            return true;
        }
        else
        {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public void setScrollDisable(boolean b) {
        disableScroll = b;
        
    }
    
    /**
     * Returning true consumes the drag, so the items stay in place while scrolling is disabled.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
    {
        if( disableScroll )
        {
            return true;
        }
        else
        {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

}
