package com.zendavel.qmusic.filemanager;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of a folder listing, each shown by an IconifiedTextView. The listeners given here are set on
 * every row; a row's play menu ("more" button) is offered only for the files that have an entry in
 * the list set with setItemListArray, and only when an action listener was given.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	private Context mContext;
	private IconifiedTextView.ActionNotifyListener mActionNotifyListener;
	private IconifiedTextView.SlaveMenuVisibleListener mSlaveMenuVisibleListener;
	private IconifiedTextView.ListItemOnClickListener mListItemOnClickListener;

	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
	private ArrayList<HashMap<String, Object>> mItemListArray = new ArrayList<HashMap<String, Object>>();
	private boolean mCheckBoxEnabled = false;
	private boolean mEditModeTurnOn = false;

	public IconifiedTextListAdapter(Context context, IconifiedTextView.ActionNotifyListener actionNotifyListener,
			IconifiedTextView.SlaveMenuVisibleListener slaveMenuVisibleListener,
			IconifiedTextView.ListItemOnClickListener listItemOnClickListener) {
		mContext = context;
		mActionNotifyListener = actionNotifyListener;
		mSlaveMenuVisibleListener = slaveMenuVisibleListener;
		mListItemOnClickListener = listItemOnClickListener;
	}

	public void setListItems(List<IconifiedText> items) {
		mItems = items;
	}

	/**
	 * Same as setListItems(items); the typed-text filter is the list view's business.
	 */
	public void setListItems(List<IconifiedText> items, boolean hasTextFilter) {
		setListItems(items);
	}

	/**
	 * The file rows (HashMaps with "FileName") a row hands to its play menu through setData.
	 */
	public void setItemListArray(ArrayList<HashMap<String, Object>> itemListArray) {
		mItemListArray = (itemListArray != null) ? itemListArray : new ArrayList<HashMap<String, Object>>();
		notifyDataSetChanged();
	}

	public void enableCheckBox(boolean enable) {
		mCheckBoxEnabled = enable;
		notifyDataSetChanged();
	}

	public void setEditModeTurnOn(boolean turnOn) {
		mEditModeTurnOn = turnOn;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		IconifiedText item = mItems.get(position);
		IconifiedTextView view;
		if (convertView instanceof IconifiedTextView) {
			view = (IconifiedTextView) convertView;
		} else {
			view = new IconifiedTextView(mContext, item);
			view.setActionNotifyListener(mActionNotifyListener);
			view.setSlaveMenuVisibleListener(mSlaveMenuVisibleListener);
			view.setListItemOnClickListener(mListItemOnClickListener);
		}
		view.setPosition(position);
		view.setName(item.getText());
		view.setInfo(item.getInfo());
		view.setIcon(item.getIcon());
		view.setTime((item.getDate() != null) ? DateFormat.getDateFormat(mContext).format(item.getDate()) + " "
				+ DateFormat.getTimeFormat(mContext).format(item.getDate()) : "");
		view.setCheckBoxVisible(mCheckBoxEnabled);
		view.setChecked(item.isSelected());
		view.setEditMode(mEditModeTurnOn);

		HashMap<String, Object> data = null;
		if (!item.isDirectory()) {
			for (HashMap<String, Object> fileItem : mItemListArray) {
				if (item.getText().equals(fileItem.get("FileName"))) {
					data = fileItem;
					break;
				}
			}
		}
		view.setData(data);
		boolean playable = (data != null && mActionNotifyListener != null && !mEditModeTurnOn);
		view.setImageMoreButtonVisibility(playable);
		if (!playable) {
			view.setSlaveMenuVisibility(false);
		}
		return view;
	}

	/**
	 * Drops the rows and listeners; the screens call it from onDestroy.
	 */
	@Override
	public void finalize() throws Throwable {
		mItems = new ArrayList<IconifiedText>();
		mItemListArray = new ArrayList<HashMap<String, Object>>();
		mActionNotifyListener = null;
		mSlaveMenuVisibleListener = null;
		mListItemOnClickListener = null;
		super.finalize();
	}
}
