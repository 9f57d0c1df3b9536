/*
 * Turns a list of header and device entries into rows for a device output popup. getView inflates
 * a header row, with a localized group title and either a refresh button or a spinning progress
 * icon, or a device row with name, selection mark, type icon and, for paired NAS Bluetooth
 * devices, a disconnect button. The click listeners capture the adapter's own item list and a row
 * position, and at click time forward to the DeviceOutputItemClickListener given to
 * setItemClickListener. While no listener is set, clicks do nothing.
 */
package com.zendavel.qmusic.multizone;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.qnapcomm.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceOutputAdapter extends BaseAdapter {
	/**
	 * Holds the adapter's own list. The constructor and changeItems copy element references into
	 * it, so later edits to the caller's CopyOnWriteArrayList show up only after changeItems.
	 */
	private ArrayList <DeviceOutputPopupItemModel> mItems = new ArrayList <DeviceOutputPopupItemModel>();
	private LayoutInflater mInflater;
	private Context mContext;
	private boolean isChangingItems = false;

	private DeviceOutputItemClickListener mListener = null;
	private boolean playlistToIconShow = false;
	
	private String hostIp = "";
	private String hostPort = "";
	
	public DeviceOutputAdapter(Context context, CopyOnWriteArrayList<DeviceOutputPopupItemModel> items) {
		super();
		this.mContext = context;
		mItems.addAll(items);		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Clears and refills the same list object instead of assigning a new one, so click listeners
	 * built earlier, which hold mItems, see the new contents at their captured positions.
	 */
	public void changeItems(CopyOnWriteArrayList<DeviceOutputPopupItemModel> items) {
		isChangingItems = true;
		mItems.clear();
		mItems.addAll(items);
		isChangingItems = false;
	}
	
	public void setServerInfo(String ip, String port){
		hostIp = ip;
		hostPort = port;
	}
	
	@Override
	public int getCount() {
		if (mItems != null) {
			return mItems.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (mItems != null) {
			return mItems.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position is the id, so ids do not follow an item across changeItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceOutputPopupItemModel itemData = mItems.get(position);
		if (itemData != null) {
			View view = convertView;
			if (itemData.isHeader()) {
				// A new header layout is inflated on every call rather than reusing convertView.
				view = mInflater.inflate(R.layout.widget_listitem_deviceoutput_header, null);
				view.setOnClickListener(null);
				view.setLongClickable(false);

				//Set Title
				TextView title = (TextView) view.findViewById(R.id.textView_DeviceOutputListHeader);
				String strHeaderTitle = "";
				// Group titles arrive as fixed English keys and are mapped to localized strings.
				// An unrecognized key leaves the title empty.
				if (itemData.getGroupHeaderTitle().equals("Selected output device")) {
					strHeaderTitle = mContext.getString(R.string.select_output_device);
				} else if (itemData.getGroupHeaderTitle().equals("DLNA&Airplay")) {
					strHeaderTitle = mContext.getString(R.string.network_media_players);
				} else if (itemData.getGroupHeaderTitle().equals("Bluetooth")) {
					strHeaderTitle = mContext.getString(R.string.bluetooth);
				} else if (itemData.getGroupHeaderTitle().equals("NAS Audio Output")) {
					strHeaderTitle = mContext.getString(R.string.nas_audio_output);
				}
				title.setText(strHeaderTitle);

				//Refresh button
				ImageButton imageButtonRefresh = (ImageButton) view.findViewById(R.id.imageButton_DeviceOutputListHeaderRefresh);
				// The refresh callback gets the raw English group key, not the localized text
				// shown in the title.
				imageButtonRefresh.setOnClickListener(new BtnRefreshOnClickListener(mItems, itemData.getGroupHeaderTitle(), position));

				//Searching
				ImageView imageViewSearching = (ImageView) view.findViewById(R.id.progressBar_DeviceOutputListHeaderSearching);
				// Each header gets its own animated drawable. When the group is searching, the
				// refresh button is hidden and the spinner runs; otherwise the reverse. INVISIBLE
				// keeps both views' space, so the header does not shift.
				AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(view.getContext(), R.drawable.qbu_svg_ic_progress);
				imageViewSearching.setImageDrawable(avd);
				Animatable mAnimatable = (Animatable) imageViewSearching.getDrawable();
				if (itemData.isSearching()) {
					imageButtonRefresh.setVisibility(View.INVISIBLE);
					imageViewSearching.setVisibility(View.VISIBLE);
					mAnimatable.start();
				} else {
					imageButtonRefresh.setVisibility(View.VISIBLE);
					imageViewSearching.setVisibility(View.INVISIBLE);
					mAnimatable.stop();
				}
			} else {
				// Decides whether the row keeps its click listener and icon. "Device not found"
				// and the TAS case below clear it.
				boolean isValidDevice = true;
				view = mInflater.inflate(R.layout.widget_listitem_deviceoutput_target, null);
				view.setOnClickListener(new OutputItemOnClickListener(mItems, position));
				view.setLongClickable(false);
				QCL_BaseMultizoneInfo baseMultizoneInfo = (QCL_BaseMultizoneInfo) itemData.getModel();

				
				//Get Device Name 
				String strDeviceName = baseMultizoneInfo.getBaseDeviceName();
				// Known placeholder names are replaced with display text. Any other name is shown
				// as given unless the TAS check marks it invalid.
				if (strDeviceName.equals("Streaming mode")) {
					strDeviceName = mContext.getString(R.string.streaming_mode);
				} else if (strDeviceName.equals("Music remote")) {
					strDeviceName = "Set";
				} else if (strDeviceName.equals("Device not found")) {
					strDeviceName = mContext.getString(R.string.device_not_found);
					isValidDevice = false;
				} else {
					// The position > 0 guard avoids reading index -1. The check applies only to
					// the device directly after the "NAS Audio Output" header.
					if (position > 0) {
						DeviceOutputPopupItemModel lastItem = mItems.get(position - 1);
						if (lastItem.isHeader() && lastItem.getGroupHeaderTitle().equals("NAS Audio Output")) {
							// the first NAS audio output is unavailable when the server is a TAS model
							MusicStationAPI api = CommonResource.getMusicStationAPI();
							// Starts as empty so that with no API or no server the lowercase "tas"
							// check fails and the row stays valid. For a model name like "XTAS1",
							// lowercasing gives "xtas1", which contains "tas" and marks the row
							// invalid.
							String mtModeName = "";
							if (api != null && api.getServer() != null) {
								mtModeName = api.getServer().getModelName();
							}
							if (mtModeName.toLowerCase().contains("tas")) {
								isValidDevice = false;
							}
						}
					}
				}

				// Invalid rows show the not-found text and lose their click listener, so
				// itemSelectAction is never called for them.
				if (!isValidDevice){
					strDeviceName = mContext.getString(R.string.device_not_found);
					view.setOnClickListener(null);
				}

				TextView deviceName = (TextView) view.findViewById(R.id.textView_DeviceOutputDeviceName);
				deviceName.setText(strDeviceName);
				deviceName.setTextColor(view.getResources().getColor(R.color.specific_song_list_title_primary_text_color));

				//Selected Item
				ImageView selectedItem  = (ImageView) view.findViewById(R.id.imageView_DeviceOutputSelected);
				// INVISIBLE rather than GONE keeps the device name aligned whether or not the row
				// is selected.
				if (itemData.isSelected()) { 
					selectedItem.setVisibility(View.VISIBLE);
				} else {
					selectedItem.setVisibility(View.INVISIBLE);
				}

				//Device Icon
				ImageView icon = (ImageView) view.findViewById(R.id.imageView_DeviceOutputDeviceIcon);
				if (isValidDevice) {
					icon.setVisibility(View.VISIBLE);
					setDeviceIcon(icon, baseMultizoneInfo.getBaseDeviceType(), itemData.isSelected());
				} else {
					icon.setVisibility(View.INVISIBLE);
				}

				//Playlist to button, used as disconnect button for paired NAS bluetooth devices
				ImageButton playlistTo = (ImageButton) view.findViewById(R.id.imageButton_DeviceOutputPlaylistTo);
				// The playlist button is reused as the disconnect button. It is shown only for
				// paired NAS Bluetooth devices in valid rows and is hidden with no listener
				// otherwise.
				if (playlistTo != null){
					if (baseMultizoneInfo.getBaseDeviceType().equals("Nas bluetooth device") ) {

						boolean isPaired = false;
						if ((baseMultizoneInfo instanceof QCL_BluetoothDeviceInfo)) {
							QCL_BluetoothDeviceInfo deviceInfo  = (QCL_BluetoothDeviceInfo) baseMultizoneInfo;
							// Only a paired value equal to "Yes", ignoring case, counts as paired.
							// Null, empty or any other text leaves the device unpaired and the
							// button hidden.
							if (deviceInfo.getPaired() != null && !deviceInfo.getPaired().equals("") ) {
								String pair = deviceInfo.getPaired();
								if (pair.equalsIgnoreCase("Yes")) isPaired = true;
							}
						}

						if (!isValidDevice || isPaired == false) {
							playlistTo.setOnClickListener(null);
							playlistTo.setVisibility(View.GONE);
						} else {
							playlistTo.setOnClickListener(new BtnDisconnectOnClickListener(mItems, position));							
							playlistTo.setVisibility(View.VISIBLE);
							// Redraws the icon with the paired Bluetooth variant, replacing the
							// plain one set a few lines above.
							setDeviceIcon(icon, baseMultizoneInfo.getBaseDeviceType(), itemData.isSelected(), true);
						}
					} else {
						playlistTo.setOnClickListener(null);
						playlistTo.setVisibility(View.GONE);
					}
				}
			}
			return view;
		}

		// Reached only when the item at this position is null. The view passed in is returned
		// unchanged, possibly null.
		return convertView;
	}

	
	private void setDeviceIcon(ImageView view, String type, boolean isCurrent) {
		setDeviceIcon(view, type, isCurrent, false);
	}
	
	/**
	 * A null type leaves the view untouched. Otherwise the selected flag mirrors the current
	 * device, and the type is matched ignoring case. Any unmatched type, for example "Streaming
	 * mode", falls back to the streaming icon.
	 */
	private void setDeviceIcon(ImageView view, String type, boolean isCurrent, boolean showPairIcon) {
		if(type != null){
			if (isCurrent) {
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}

			if (type.equalsIgnoreCase("Nas dlna device")) {
				view.setImageResource(R.drawable.icon_dlna_effect);
			} else if (type.equalsIgnoreCase("Nas Airplay device")) {
				view.setImageResource(R.drawable.icon_airplay_effect);
			} else if (type.equalsIgnoreCase("Nas alsa hdmi device")) {
				view.setImageResource(R.drawable.icon_hdmi_effect);
			} else if (type.equalsIgnoreCase("Nas chromecast device")) {
				view.setImageResource(R.drawable.icon_chromecast_effect);
			} else if (type.equalsIgnoreCase("Nas audio output device") ||
					type.equalsIgnoreCase("Nas alsa analog device") ||
					type.equalsIgnoreCase("Nas analog device")) {
				view.setImageResource(R.drawable.icon_nas_output_effect);
			} else if (type.equalsIgnoreCase("Nas usb device") || type.equalsIgnoreCase("Nas alsa usb device")) {
				view.setImageResource(R.drawable.icon_nas_usb_effect);
			} else if (type.equalsIgnoreCase("Nas bluetooth device")) {
				// The paired variant is chosen only when a caller passes showPairIcon, which
				// getView does for paired Bluetooth rows.
				if (showPairIcon) {
					view.setImageResource(R.drawable.icon_nas_bluetooth_pair_effect);
				} else {
					view.setImageResource(R.drawable.icon_nas_bluetooth_effect);
				}
			} else {
				view.setImageResource(R.drawable.icon_streaming_effect);
			}
		}
	}	

	/**
	 * Sets the listener for item select, refresh, disconnect and playlist output actions.
	 * 
	 * @param listener the listener to notify
	 */
	public void setItemClickListener(DeviceOutputItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Like the other listeners here, it reads mListener when clicked rather than when built, so a
	 * listener set after the rows exist still gets the click.
	 */
	class BtnDisconnectOnClickListener implements View.OnClickListener {		
		private ArrayList<DeviceOutputPopupItemModel> popupItems;	
		private int position;				
		public BtnDisconnectOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int pos) {
			this.popupItems = items;	
			this.position = pos;	
		}
		@Override
		public void onClick(View view) {
			if (mListener != null) {
				// Passes the adapter's live list and the row position so the handler can look up
				// the device to disconnect.
				mListener.disconnectAction(view, popupItems, position);
			}
		}
	}
	
	class OutputItemOnClickListener implements View.OnClickListener {
		private ArrayList<DeviceOutputPopupItemModel> popupItems;
		private int position;
				
		public OutputItemOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int pos) {
			this.popupItems = items;
			this.position = pos;			
		}

		@Override
		public void onClick(View view) {
			if (mListener != null) {				
				// The position is the one captured when the row was built. If changeItems runs
				// later, it indexes the refilled list.
				mListener.itemSelectAction(view, popupItems, position);
			}
		}
	}
	
	class BtnRefreshOnClickListener implements View.OnClickListener {
		
		private ArrayList <DeviceOutputPopupItemModel> popupItems;
		private String title;
		private int position;
		
		public BtnRefreshOnClickListener(ArrayList <DeviceOutputPopupItemModel> items, String header, int pos) {
			this.popupItems = items;
			this.title = header;
			this.position = pos;			
		}

		@Override
		public void onClick(View view) {
			if (mListener != null) {
				// Only the group key is forwarded. The handler finds the group's rows from the
				// list itself.
				mListener.refreshAction(view, popupItems, title);
			}
		}
	}
	
	class BtnPlaylistOutputToOnClickListener implements View.OnClickListener {
		
		private ArrayList <DeviceOutputPopupItemModel> popupItems;	
		private int position;
		
				
		public BtnPlaylistOutputToOnClickListener(ArrayList <DeviceOutputPopupItemModel> items, int pos) {
			this.popupItems = items;	
			this.position = pos;	
		}

		@Override
		public void onClick(View view) {
			if (mListener != null) {				
				// Forwards the captured list and row position to playlistOutputToAction, in the
				// same way as the select and disconnect listeners.
				mListener.playlistOutputToAction(view, popupItems, position);
			}
		}
	}
}
