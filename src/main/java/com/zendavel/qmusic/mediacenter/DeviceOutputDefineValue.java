/*
 * Fixed strings that the adapter compares with equals against device names and group header
 * titles, so case and spacing must match exactly; the NAS value is also matched against device
 * types, ignoring case.
 */
package com.zendavel.qmusic.mediacenter;

public class DeviceOutputDefineValue {

	public static final String DEFINE_STREAMING_MODE = "Streaming mode";
 
	public static final String DEFINE_NAS_AUDIO_OUTPUT = "NAS Audio Output";
	
	public static final String DEFINE_DEVICE_NOT_FOUND = "Device not found";

	public static final String DEFINE_GROUP_HEADER_SELECTED_OUTPUT_DEVICE = "Selected output device";

	public static final String DEFINE_GROUP_HEADER_DLNA_AIRPLAY = "DLNA&Airplay";

	public static final String DEFINE_AIRPLAY="Airplay";
	
	public static final String DEFINE_DLNA="DLNA";
}
