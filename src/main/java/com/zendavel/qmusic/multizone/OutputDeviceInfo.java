/*
 * Holds the ID, type, name and adapter ID strings for one audio render output device, plus a
 * connected flag, as a plain mutable bean whose setters store values as given, with no checks.
 */
package com.zendavel.qmusic.multizone;

/**
 * Both fields start as empty strings, so the getters return null only after a setter is passed
 * null.
 */
public class OutputDeviceInfo {
	/**
	 * The fields have no access modifier, so other classes in this package can read or overwrite
	 * them directly, bypassing the setters.
	 */
	String renderDeviceID = "";
	String renderDeviceType = "";
	String renderDeviceName = "";
	String renderAdapterID = "";
	/**
	 * Starts as false until setConnected is called.
	 */
	boolean connected = false;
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
	public String getRenderDeviceName() {
		return renderDeviceName;
	}
	public void setRenderDeviceName(String renderDeviceName) {
		this.renderDeviceName = renderDeviceName;
	}
	public String getRenderAdapterID() {
		return renderAdapterID;
	}
	public void setRenderAdapterID(String renderAdapterID) {
		this.renderAdapterID = renderAdapterID;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
