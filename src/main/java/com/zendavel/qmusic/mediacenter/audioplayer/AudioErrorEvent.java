/*
 * Integer event codes for audio errors: zero means OK, and each failure kind has its own negative
 * value.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

public interface AudioErrorEvent {
	public static final int EVENT_OK				=  0;
    public static final int EVENT_NO_NETWORK		= -1; 
    public static final int EVENT_EXCEPTION			= -2; 
    public static final int EVENT_INTERRUPT			= -3; 
    public static final int EVENT_USB_DEVICE_ERROR  = -4;
}
