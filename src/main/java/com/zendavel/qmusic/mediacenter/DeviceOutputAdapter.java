/*
 * Builds the rows of an output-device list from DeviceOutputPopupItemModel items. Header rows show
 * a localized group title with either a refresh button or a searching spinner. Target rows show
 * the device's localized name, a selected mark and a type icon. Click handlers pass the adapter's
 * live item list, plus the row's position or header title, to the one
 * DeviceOutputItemClickListener set through setItemClickListener. changeItems refills that same
 * list in place, so handlers created earlier see the new contents.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.common.qtshttpapi.musicstation.RenderDeviceInfo;
import com.zendavel.qmusic.R;

import java.util.ArrayList;

public class DeviceOutputAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<DeviceOutputPopupItemModel> mItems = new ArrayList<DeviceOutputPopupItemModel>();
	private boolean isChangingItems = false;
	private DeviceOutputItemClickListener mListener = null;
	private boolean playlistToIconShow = false;

	/**
	 * Copies the items. playlistToIconShow is false only when the context's class name contains
	 * the MainMenu class name, and true for every other context.
	 */
	public DeviceOutputAdapter(Context context, ArrayList<DeviceOutputPopupItemModel> arrayItems) {
		this.mContext = context;
		this.mItems.addAll(arrayItems);
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (context.getClass().toString().contains("com.zendavel.qmusic.mediacenter.MainMenu")) {
			playlistToIconShow = false;
		}
		else {
			playlistToIconShow = true;
		}
	}

	/**
	 * Clears and refills the existing list instead of replacing it, which keeps the reference that
	 * click handlers hold; the caller still has to call notifyDataSetChanged for the view to
	 * redraw.
	 */
	public void changeItems(ArrayList<DeviceOutputPopupItemModel> arrayItems) {
		isChangingItems = true;
		this.mItems.clear();
		this.mItems.addAll(arrayItems);
		isChangingItems = false;
	}

	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		if (mItems != null) {
			return mItems.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// Each call inflates a fresh layout and does not reuse the passed-in view, so header and
		// target layouts never get swapped; a null item returns the passed-in view unchanged.
		final DeviceOutputPopupItemModel i = mItems.get(position);

		if (null != i) {
			if (i.isHeader()) {
				v = mInflater.inflate(R.layout.widget_listitem_deviceoutput_header, null);
				v.setOnClickListener(null);
				v.setLongClickable(false);
				TextView headerTitleView = (TextView) v.findViewById(R.id.textView_DeviceOutputListHeader);
				String headerTitle = "";
				// A title other than the two known constants leaves the header text empty.
				if (i.getGroupHeaderTitle().equals(DeviceOutputDefineValue.DEFINE_GROUP_HEADER_SELECTED_OUTPUT_DEVICE)) {
					headerTitle = mContext.getString(R.string.select_output_device);
				}
				else if (i.getGroupHeaderTitle().equals(DeviceOutputDefineValue.DEFINE_GROUP_HEADER_DLNA_AIRPLAY)) {
					headerTitle = mContext.getString(R.string.dlna_airplay);
				}
				headerTitleView.setText(headerTitle);
				headerTitleView.setTextColor(0xff505050);
				ImageButton btnRefreshView = (ImageButton) v.findViewById(R.id.imageButton_DeviceOutputListHeaderRefresh);
				// The refresh handler passes the raw group title, not the localized text, to
				// refreshAction.
				btnRefreshView.setOnClickListener(new BtnRefreshOnClickListener(mItems, i.getGroupHeaderTitle(), position));
				ProgressBar progressView = (ProgressBar) v.findViewById(R.id.progressBar_DeviceOutputListHeaderSearching);
				// While searching, the refresh button is hidden but keeps its space (INVISIBLE),
				// and the spinner shows in its place.
				if ((i.isSearching())) {
					btnRefreshView.setVisibility(View.INVISIBLE);
					progressView.setVisibility(View.VISIBLE);
				}
				else {
					btnRefreshView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.INVISIBLE);
				}
			}
			else {
				v = mInflater.inflate(R.layout.widget_listitem_deviceoutput_target, null);
				
				v.setOnClickListener(new OutputItemOnClickListener(mItems, position));
				v.setLongClickable(false);
				
				RenderDeviceInfo model = (RenderDeviceInfo) i.getModel();
				TextView deviceNameView = (TextView) v.findViewById(R.id.textView_DeviceOutputDeviceName);
				String deviceName = model.getDeviceName();
				// Known placeholder names are swapped for localized strings; any other name is
				// shown as it is.
				if (deviceName.equals(DeviceOutputDefineValue.DEFINE_STREAMING_MODE)) {
					deviceName = mContext.getString(R.string.streaming_mode);
				}
				else if (deviceName.equals(DeviceOutputDefineValue.DEFINE_NAS_AUDIO_OUTPUT)) {
					deviceName = mContext.getString(R.string.nas_audio_output);
				}
				else if (deviceName.equals(DeviceOutputDefineValue.DEFINE_DEVICE_NOT_FOUND)) {
					deviceName = mContext.getString(R.string.device_not_found);
				}
				deviceNameView.setText(deviceName);
				deviceNameView.setTextColor(0xff323437);
				ImageView selectedView = (ImageView) v.findViewById(R.id.imageView_DeviceOutputSelected);
				if (i.isSelected()) {
					selectedView.setVisibility(View.VISIBLE);
				}
				else {
					selectedView.setVisibility(View.INVISIBLE);
				}
				ImageView deviceIconView = (ImageView) v.findViewById(R.id.imageView_DeviceOutputDeviceIcon);
				setDeviceIcon(deviceIconView, model.getDeviceType(), i.isSelected());
				// Tests the raw model name, because deviceName may already hold the localized
				// text.
				if(model.getDeviceName().equals(DeviceOutputDefineValue.DEFINE_DEVICE_NOT_FOUND)){
					deviceIconView.setVisibility(View.INVISIBLE);
				}else{
					deviceIconView.setVisibility(View.VISIBLE);
				}
			}
		}

		return v;
	}

	/**
	 * A null type leaves the view as it was, including its selected state.
	 */
	private void setDeviceIcon(ImageView v, String deviceStr, boolean isSelected) {
		if (deviceStr != null) {
			if(isSelected){
				v.setSelected(true);
			}else{
				v.setSelected(false);
			}
			// Matching ignores case, so "airplay" or "dlna" also match. The NAS constant is
			// matched too, and any other type, Streaming included, gets the streaming icon.
			if(deviceStr.equalsIgnoreCase(Device.DLNA.toString())){
				v.setImageResource(R.drawable.icon_dlna_effect);
			}else if(deviceStr.equalsIgnoreCase(Device.AirPlay.toString())){
				v.setImageResource(R.drawable.icon_qairplay_effect);
			}else if(deviceStr.equalsIgnoreCase(DeviceOutputDefineValue.DEFINE_NAS_AUDIO_OUTPUT)){
				v.setImageResource(R.drawable.icon_nas_output_effect);
			}else{
				v.setImageResource(R.drawable.icon_streaming_effect);
			}			
		}
	}
	
	private enum Device{
		DLNA, AirPlay, NASOutput, Streaming
	}
		

	public void setItemClickListener(DeviceOutputItemClickListener listener) {
		this.mListener = listener;
	}

	/**
	 * Captures the list reference and the header title when the row is drawn.
	 */
	class BtnRefreshOnClickListener implements View.OnClickListener {
		private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
		private String title = "";
		private int position = 0;

		public BtnRefreshOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, String title, int position) {
			this.popupItems = items;
			this.title = title;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.refreshAction(v, popupItems, title);
			}
		}
	}
	
	/**
	 * Passes the bound position and the live list to itemSelectAction; the position is fixed when
	 * the row is drawn.
	 */
	class OutputItemOnClickListener implements View.OnClickListener {
		private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
		private int position = 0;

		public OutputItemOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int position) {
			this.popupItems = items;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.itemSelectAction(v, popupItems, position);
			}
		}
	}
	
	/**
	 * Built like the item handler, but forwards to playlistOutputToAction.
	 */
	class BtnPlaylistOutputToOnClickListener implements View.OnClickListener {
		private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
		private int position = 0;

		public BtnPlaylistOutputToOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int position) {
			this.popupItems = items;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.playlistOutputToAction(v, popupItems, position);
			}
		}
	}

}
