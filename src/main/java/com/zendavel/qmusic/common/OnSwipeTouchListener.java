package com.zendavel.qmusic.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that tells a downward swipe (fling) on its view. Subclasses override
 * onSwipeBottom. Touches are consumed so the fling can be seen.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private Context mContext = null;
    private GestureDetector mGestureDetector = null;

    /**
     * The context may be null (e.g. a field set up before its fragment is attached); the view's
     * context is used then.
     */
    public OnSwipeTouchListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(mContext != null ? mContext : view.getContext(), new GestureListener());
        }
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // A mostly vertical, long and fast enough downward move.
            if (Math.abs(diffY) > Math.abs(diffX) && diffY > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                onSwipeBottom();
                return true;
            }
            return false;
        }
    }
}
