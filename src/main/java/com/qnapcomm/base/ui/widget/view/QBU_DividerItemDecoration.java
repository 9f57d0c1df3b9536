/*
 * Makes room after each row in getItemOffsets and paints the drawable into that room in onDraw.
 * Both methods skip the last adapter position and any view with no position. Both size the line
 * through size(), so the gap and the painted strip match. With no drawable, nothing is reserved or
 * drawn.
 */
package com.qnapcomm.base.ui.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a drawable between the rows of a RecyclerView: under each row for a vertical list
 * (orientation 1), right of each column for a horizontal one (orientation 0). No line follows
 * the last row.
 */
public class QBU_DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int mOrientation;
    private final Drawable mDivider;
    private final Rect mBounds = new Rect();

    public QBU_DividerItemDecoration(Context context, int orientation, int dividerDrawableResId) {
        // Any value other than HORIZONTAL (0) falls back to VERTICAL, so 5 gives a vertical list.
        mOrientation = orientation == RecyclerView.HORIZONTAL ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
        mDivider = ContextCompat.getDrawable(context, dividerDrawableResId);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mDivider == null || isLast(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, size(true));
        } else {
            outRect.set(0, 0, size(false), 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        canvas.save();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            if (mOrientation == RecyclerView.VERTICAL) {
                // Adding the translation keeps the line with its row while an item animation moves
                // it.
                int bottom = mBounds.bottom + Math.round(child.getTranslationY());
                // The strip fills the last size(true) pixels of the decorated bounds, which is the
                // offset getItemOffsets reserved, and runs across the width inside the padding.
                mDivider.setBounds(parent.getPaddingLeft(), bottom - size(true), parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                int right = mBounds.right + Math.round(child.getTranslationX());
                mDivider.setBounds(right - size(false), parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(canvas);
        }
        canvas.restore();
    }

    private int size(boolean vertical) {
        int size = vertical ? mDivider.getIntrinsicHeight() : mDivider.getIntrinsicWidth();
        // A drawable with no intrinsic size reports -1, as a ColorDrawable does, and still gets a
        // 1-pixel line.
        return Math.max(size, 1);
    }

    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 5 items, positions 0 to 3 get a line and position 4 does not.
        return position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1;
    }
}
