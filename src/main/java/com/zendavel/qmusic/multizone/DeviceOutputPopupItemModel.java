/*
 * Holds one row of the output-device list: either a group header with a title and a searching
 * flag, or a content row wrapping a device model with selected and on-air flags. The header
 * constructor sets type to TYPE_HEADER and isHeader to true. The content constructor sets
 * TYPE_CONTENT and leaves isHeader false, so content rows keep the default title and header rows
 * keep a null model. The setters change type and isHeader separately, so the two can be made to
 * disagree.
 */
package com.zendavel.qmusic.multizone;

public class DeviceOutputPopupItemModel {
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_CONTENT = 1;
	
	/**
	 * Set only for content rows; the click listener casts it to QCL_BaseMultizoneInfo.
	 */
	private Object model = null;
	
	private String groupHeaderTitle = "";
	
	private boolean isSearching = false;
	
	private boolean isHeader = false;
	
	private boolean isSelected = false;
	
	private boolean isOnAir = false;
	
	private int type = TYPE_HEADER;
	
	public DeviceOutputPopupItemModel(String headerTitle, boolean isSearching) {
		this.groupHeaderTitle = headerTitle;
		this.isSearching = isSearching;
		this.isHeader = true;
		this.type = TYPE_HEADER;
	}
	
	public DeviceOutputPopupItemModel(Object model, boolean isSelected,boolean isOnAir) {
		this.model = model;
		this.isSelected = isSelected;
		this.type = TYPE_CONTENT;
		this.isOnAir = isOnAir;
	}


	public String getGroupHeaderTitle() {
		return groupHeaderTitle;
	}

	public void setGroupHeaderTitle(String groupHeaderTitle) {
		this.groupHeaderTitle = groupHeaderTitle;
	}

	public boolean isSearching() {
		return isSearching;
	}

	public void setSearching(boolean isSearching) {
		this.isSearching = isSearching;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getModel() {
		return model;
	}

	public void setModel(Object model) {
		this.model = model;
	}

	public boolean isOnAir() {
		return isOnAir;
	}

	public void setOnAir(boolean isOnAir) {
		this.isOnAir = isOnAir;
	}

}
