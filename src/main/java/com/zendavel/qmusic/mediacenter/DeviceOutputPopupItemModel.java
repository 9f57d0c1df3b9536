/*
 * Holds one row of the output-device popup. A row is either a group header, with a title and a
 * searching flag, or a content row that wraps a device object with selected and on-air flags. The
 * constructor chosen sets isHeader and type together, and the setters can change any field
 * afterwards.
 */
package com.zendavel.qmusic.mediacenter;

public class DeviceOutputPopupItemModel {
		public static final int TYPE_HEADER = 0;
	    public static final int TYPE_CONTENT = 1;
	      
	    private String groupHeaderTitle = "";
	    private boolean isSearching = false;
	    private boolean isHeader = false;
	    private boolean isSelected = false;
	    private boolean isOnAir = false;
	    private int type = TYPE_HEADER;
	    /**
	     * Stays null for header rows; the popup's click listener casts it to RenderDeviceInfo for
	     * content rows.
	     */
	    private Object model = null;
	    
	    public DeviceOutputPopupItemModel(String title, boolean searching){
	    	this.groupHeaderTitle = title;
	    	this.isSearching = searching;
	    	this.isHeader = true;
	    	this.type = TYPE_HEADER;
	    }
	    
	    /**
	     * Content rows keep isHeader false and an empty title, so header matching by title never
	     * picks them.
	     */
	    public DeviceOutputPopupItemModel(Object model, boolean selected, boolean isOnAir){
	    	this.model = model;
	    	this.isSelected = selected;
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
