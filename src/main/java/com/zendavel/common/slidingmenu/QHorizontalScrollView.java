package com.zendavel.common.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * A horizontal strip of full-height pages (the older main screen: side menu, then body) that only
 * the code scrolls (scrollTo); the user's drags are not taken. Its one child is the ViewGroup
 * (a horizontal LinearLayout) the pages are put in by initViews.
 */
public class QHorizontalScrollView extends HorizontalScrollView {

    /**
     * Sizes the pages once the strip is laid out.
     */
    public interface SizeCallback {
        /** Called first, when the strip has its size. */
        void onGlobalLayout();

        /** Puts the width and height of page idx into dims[0] and dims[1]; w, h: the strip's size. */
        void getViewSize(int idx, int w, int h, int[] dims);
    }

    public QHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public QHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Puts children in the strip, sized by sizeCallback at the first layout, and then shows the
     * page scrollToViewIdx.
     */
    public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
        final ViewGroup parent = (ViewGroup) getChildAt(0);
        for (View child : children) {
            child.setVisibility(View.INVISIBLE);
            parent.addView(child);
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sizeCallback.onGlobalLayout();
                parent.removeViewsInLayout(0, children.length);
                int w = getMeasuredWidth();
                int h = getMeasuredHeight();
                int[] dims = new int[2];
                int scrollToViewPos = 0;
                for (int i = 0; i < children.length; i++) {
                    sizeCallback.getViewSize(i, w, h, dims);
                    children[i].setVisibility(View.VISIBLE);
                    parent.addView(children[i], dims[0], dims[1]);
                    if (i < scrollToViewIdx) {
                        scrollToViewPos += dims[0];
                    }
                }
                final int left = scrollToViewPos;
                post(new Runnable() {
                    @Override
                    public void run() {
                        scrollTo(left, 0);
                    }
                });
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
