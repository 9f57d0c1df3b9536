/*
 * Shows the caller's items as a vertical list inside a bottom sheet. newInstance stores the items,
 * listener, row layout and holder class on a new fragment. onCreateView then attaches ItemAdapter,
 * which builds one holder per row and binds each item to it. A tap on a row closes the sheet first
 * and then calls the listener.
 */
package com.qnapcomm.base.ui.activity.fragment.bottomsheet;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zendavel.qmusic.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet listing items (title, icon, attached object). A tap closes the sheet and tells
 * the listener the item's id, icon, row view, position and attached object. Rows are bound by a
 * holder class of the caller's choice.
 */
public class QBU_BottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * A row of the sheet; itemId is the caller's code for it.
     */
    public static class QBU_BottomSheetItem {
        public String title;
        public Drawable icon;
        public Object attachedObj;
        /**
         * Stays 0 unless the caller sets it after construction, because the constructor does not
         * take it.
         */
        public int itemId = 0;

        public QBU_BottomSheetItem(String title, Drawable icon, Object attached) {
            this.title = title;
            this.icon = icon;
            this.attachedObj = attached;
        }
    }

    public interface OnItemClickListener {
        void onItemClickListener(int itemId, Drawable icon, View view, int position, Object attached);
    }

    /**
     * Starts empty, so a null list passed to newInstance shows a sheet with no rows.
     */
    private List<QBU_BottomSheetItem> mItems = new ArrayList<>();
    private OnItemClickListener mListener = null;
    private int mItemLayoutId = 0;
    private Class<? extends QBU_BottomSheetViewHolder> mHolderClass = QBU_BottomSheetViewHolder.class;

    /**
     * A sheet of these items; itemLayoutId 0 uses the plain row layout, whose ids the holder
     * looks up.
     */
    public static QBU_BottomSheetDialogFragment newInstance(List<QBU_BottomSheetItem> items, OnItemClickListener listener, int itemLayoutId, Class<? extends QBU_BottomSheetViewHolder> holderClass) {
        QBU_BottomSheetDialogFragment fragment = new QBU_BottomSheetDialogFragment();
        if (items != null) {
            // The list is copied, so adding to or removing from the caller's list later does not
            // change the rows.
            fragment.mItems = new ArrayList<>(items);
        }
        fragment.mListener = listener;
        fragment.mItemLayoutId = itemLayoutId;
        // A null class keeps the default holder class.
        if (holderClass != null) {
            fragment.mHolderClass = holderClass;
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.qbu_bottom_sheet_dialog, container, false);
        RecyclerView list = root.findViewById(R.id.qbu_bottom_sheet_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new ItemAdapter());
        return root;
    }

    private class ItemAdapter extends RecyclerView.Adapter<QBU_BottomSheetViewHolder> {
        /**
         * The first holder, built by reflection. Every later holder is asked of it through
         * createNewHolder.
         */
        private QBU_BottomSheetViewHolder mFirstHolder = null;

        @Override
        public QBU_BottomSheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 0 means the built-in row layout. Any other id must hold the views the holder class
            // looks up.
            int layoutId = mItemLayoutId != 0 ? mItemLayoutId : R.layout.qbu_bottom_sheet_item;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            if (mFirstHolder == null) {
                try {
                    // getDeclaredConstructor finds a (View) constructor of any access, and
                    // setAccessible lets a non-public one be called. A missing constructor, or one
                    // that throws, becomes an IllegalStateException naming the class.
                    Constructor<? extends QBU_BottomSheetViewHolder> constructor = mHolderClass.getDeclaredConstructor(View.class);
                    constructor.setAccessible(true);
                    mFirstHolder = constructor.newInstance(view);
                } catch (Exception e) {
                    throw new IllegalStateException(mHolderClass.getName() + " needs a (View) constructor", e);
                }
                return mFirstHolder;
            }
            // The result is cast to the sheet's holder type, so an object of any other type fails
            // here with a ClassCastException.
            return (QBU_BottomSheetViewHolder) mFirstHolder.createNewHolder(view);
        }

        @Override
        public void onBindViewHolder(QBU_BottomSheetViewHolder holder, int position) {
            final QBU_BottomSheetItem item = mItems.get(position);
            // The title and icon are bound first, then the attached object, so an extraDataBind
            // override sees the row already filled.
            holder.bindItem(item);
            holder.extraDataBind(item.attachedObj);
            // The listener is set again on each bind, so it holds the item now shown in this
            // recycled row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // indexOf finds the item by identity, since the item class keeps Object's
                    // equals.
                    int index = mItems.indexOf(item);
                    // The sheet closes before the listener runs. Allowing state loss lets a tap
                    // that comes after the state is saved still close it.
                    dismissAllowingStateLoss();
                    if (mListener != null) {
                        mListener.onItemClickListener(item.itemId, item.icon, view, index, item.attachedObj);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
