package com.qnapcomm.base.ui.widget.recycleview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmusic.R;

import java.lang.reflect.Constructor;

/**
 * The row holder of the QBU lists. A subclass is registered with a list by its class; the list
 * builds the first holder of that class through its (View) constructor and every later one
 * through {@link #createNewHolder(View)}. The list sets the row title into {@link #mTittle}
 * (the view with id qbu_base_item_title) and then calls {@link #extraDataBind(Object)} with the
 * row's data.
 */
public class QBU_BaseViewHolder extends RecyclerView.ViewHolder {
    protected TextView mTittle = null;

    public QBU_BaseViewHolder(View itemView) {
        super(itemView);
        View title = itemView.findViewById(R.id.qbu_base_item_title);
        if (title instanceof TextView) {
            mTittle = (TextView) title;
        }
    }

    /**
     * Makes a holder of the same class for a newly inflated row. The default builds it through
     * the class's (View) constructor.
     */
    public QBU_BaseViewHolder createNewHolder(View itemView) {
        try {
            Constructor<? extends QBU_BaseViewHolder> constructor = getClass().getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return constructor.newInstance(itemView);
        } catch (Exception e) {
            throw new IllegalStateException(getClass().getName() + " needs a (View) constructor", e);
        }
    }

    /**
     * Binds the row's data object after the title is set. The base holder shows only the title.
     */
    public void extraDataBind(Object object) {
    }
}
