/*
 * Gathers fixed labels for audio output devices as public string constants: device kinds, group
 * headings, and mode, protocol and status names. The class has no methods or mutable state, so
 * callers read these values directly as compile-time constants.
 */
package com.zendavel.qmusic.multizone;

public class DeviceOutputDefineValue {
    /**
     * Device type labels; all six values differ, so an equals check on one of them tells the kinds
     * apart.
     */
    public static final String DEFINE_DEVICE_TYPE_MACHINE = "The machine device";
    public static final String DEFINE_DEVICE_TYPE_NAS_AIRPLAY = "Nas Airplay device";
    public static final String DEFINE_DEVICE_TYPE_NAS_DLNA = "Nas dlna device";
    public static final String DEFINE_DEVICE_TYPE_NAS_BLUETOOTH = "Nas bluetooth device";
    public static final String DEFINE_DEVICE_TYPE_NAS_CHROMECAST = "Nas chromecast device";
    public static final String DEFINE_DEVICE_TYPE_NAS_AUDIO_OUTOUT = "Nas audio output device";

    /**
     * Group header labels; the Bluetooth header holds the same text as DEFINE_BLUETOOTH, so
     * comparing strings alone cannot show which of the two constants a value came from.
     */
    public static final String DEFINE_GROUP_HEADER_SELECTED_OUTPUT_DEVICE = "Selected output device";
    public static final String DEFINE_GROUP_HEADER_DLNA_AIRPLAY = "DLNA&Airplay";
    public static final String DEFINE_GROUP_HEADER_NAS_AUDIO_OUTPUT = "NAS Audio Output";
    public static final String DEFINE_GROUP_HEADER_NAS_BLUETOOTH = "Bluetooth";

    /**
     * Mode, protocol and status labels, including the text used when a device is not found.
     */
    public static final String DEFINE_STREAMING_MODE = "Streaming mode";
    public static final String DEFINE_AIRPLAY = "Airplay";
    public static final String DEFINE_NAS_AUDIO_OUTPUT = "Music remote";
    public static final String DEFINE_DEVICE_NOT_FOUND = "Device not found";
    public static final String DEFINE_DLNA = "DLNA";
    public static final String DEFINE_BLUETOOTH = "Bluetooth";
    public static final String DEFINE_CHROMECAST = "Chromecast";
}
