/*
 * Shows saved search suggestions from a content provider in a RecyclerView and lets the user pick
 * or delete an entry. updateHistoryCursor queries the provider's suggestion-query path and stores
 * the result as the base adapter's mCursor, closing the old cursor. Each bound row tags its item
 * view and delete icon with its cursor position. A tap on the row passes the cursor at that
 * position to the registered OnItemClickListener. A tap on the delete icon goes to
 * removeHistoryItem, which deletes the row through the suggestions path, reloads the history and
 * notifies the list.
 */
package com.zendavel.qmusic.downloadfoldermanager.search;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmusic.R;
import com.qnapcomm.debugtools.DebugLog;

public class SearchHistoryCursorAdapter extends RecyclerViewCursorAdapter<SearchHistoryCursorAdapter.HistoryViewHolder> implements View.OnClickListener {

    private final LayoutInflater mLayoutInflater;
    private final int MAX_HISTORY_NUM = 5;
    /**
     * Read URI: its last path segment picks the provider's suggestion-query route, while
     * HISTORY_URI below is used for deletes.
     */
    private final Uri QUERY_HISTORY_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.zendavel.qmusic.downloadfoldermanager.search.SearchHistoryProvider")
            .appendPath("search_suggest_query").build();
    private final Uri HISTORY_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.zendavel.qmusic.downloadfoldermanager.search.SearchHistoryProvider")
            .appendPath("suggestions").build();

    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    /**
     * One listener serves every row's delete icon, because the icon's tag carries the row position
     * set in bindData.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            // A tag equal to NO_POSITION is ignored rather than passed on as a row index.
            if(position != RecyclerView.NO_POSITION) {
                removeHistoryItem(position);
            }
        }
    };

    public SearchHistoryCursorAdapter(Context context){
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.widget_search_suggestion_item, parent, false);
        // Taps on the whole row go to this adapter's onClick, while the delete icon gets its own
        // listener in the view holder constructor.
        view.setOnClickListener(this);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, Cursor cursor) {
        holder.bindData(cursor);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    public interface OnItemClickListener {
        void onItemClicked(Cursor cursor);
    }

    public void setOnItemClickListener (OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    @Override
    public void onClick(View view) {
        if(mOnItemClickListener != null) {
            int position = (Integer)view.getTag();
            if(position != RecyclerView.NO_POSITION) {
                // The listener receives the Cursor that getItem returns for the tapped position.
                Cursor cursor = getItem(position);
                mOnItemClickListener.onItemClicked(cursor);
            }
        }
    }

    /**
     * Passes query as the only selection argument; removeHistoryItem passes an empty string. The
     * old cursor is closed only when the provider returned a different object, so a reused cursor
     * is not closed while still in use. Any exception is only logged, and the previous cursor
     * stays in place.
     */
    public void updateHistoryCursor(String query){
        String[] parameter = new String[] { query };
        try {
            Cursor cursor = mContext.getContentResolver().query(QUERY_HISTORY_URI, null , " ?", parameter, null);
            if (mCursor != null && mCursor != cursor) {
                mCursor.close();
            }
            mCursor = cursor;
        } catch (Exception e){
            DebugLog.log(e.toString());
        }
    }

    /**
     * Deletes the history row whose display1 column equals the text shown at position. The list is
     * reloaded and refreshed only when the provider reports at least one deleted row. Example:
     * with 5 rows, removing position 1 calls notifyItemRemoved(1). With 4 rows left it then calls
     * notifyItemRangeChanged(1, 3), so rows 1 to 3 rebind and get fresh position tags.
     */
    public void removeHistoryItem(int position) {

        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        String parameter = getSuggestFromCursor(cursor);
        String[] whereArgs = new String[] { parameter };

        int count = 0;

        try {
            count = mContext.getContentResolver().delete(HISTORY_URI, "display1=?", whereArgs );

            if(count > 0) {
                updateHistoryCursor("");
                notifyItemRemoved(position);
                int count1 = getItemCount();

                // If the removed row was the last one, position equals the new count and no later
                // rows need rebinding.
                if(position != count1) {
                    notifyItemRangeChanged(position, count1 - position);
                }
            }

        } catch (Exception e){
            DebugLog.log(e.toString());
        }
    }

    /**
     * Reads SUGGEST_COLUMN_TEXT_1 from the cursor's current row, so the caller must position the
     * cursor first. Returns an empty string when that column is missing.
     */
    public String getSuggestFromCursor(Cursor cursor){
        String suggest = "";
        int textIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        if(textIndex != -1){
            suggest = cursor.getString(textIndex);
        }
        return suggest;
    }


    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView textViewName;
        ImageView deleteIV;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            textViewName = (TextView) itemView.findViewById(R.id.tv_suggestion_item_title);
            deleteIV = (ImageView) itemView.findViewById(R.id.iv_delete_suggestion_icon);
            deleteIV.setOnClickListener(mOnClickListener);
        }

        public void bindData(Cursor cursor){
            textViewName.setText(getSuggestFromCursor(cursor));
            // The click listeners read both tags back as the adapter position.
            itemView.setTag(cursor.getPosition());
            deleteIV.setTag(cursor.getPosition());
        }
    }
}
