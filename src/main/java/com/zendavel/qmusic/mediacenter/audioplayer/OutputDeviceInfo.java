package com.zendavel.qmusic.mediacenter.audioplayer;

/**
 * Both fields start as empty strings, so the getters return null only after a setter is passed
 * null.
 */
public class OutputDeviceInfo {
	String renderDeviceID = "";
	String renderDeviceType = "";
	public String getRenderDeviceID() {
		return renderDeviceID;
	}
	public void setRenderDeviceID(String renderDeviceID) {
		this.renderDeviceID = renderDeviceID;
	}
	public String getRenderDeviceType() {
		return renderDeviceType;
	}
	public void setRenderDeviceType(String renderDeviceType) {
		this.renderDeviceType = renderDeviceType;
	}
}
