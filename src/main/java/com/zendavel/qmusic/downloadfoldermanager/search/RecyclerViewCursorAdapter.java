package com.zendavel.qmusic.downloadfoldermanager.search;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a cursor: row n is bound with the cursor moved to n.
 * Subclasses set mCursor and notify the view themselves.
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Cursor mCursor = null;

    /**
     * Binds the holder to the row the cursor is on.
     */
    public abstract void onBindViewHolder(@NonNull VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Cursor cursor = getItem(position);
        if (cursor != null) {
            onBindViewHolder(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        if (mCursor == null || mCursor.isClosed()) {
            return 0;
        }
        return mCursor.getCount();
    }

    /**
     * The cursor moved to the row, or null when there is no such row.
     */
    public Cursor getItem(int position) {
        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)) {
            return mCursor;
        }
        return null;
    }

    public Cursor getCursor() {
        return mCursor;
    }
}
