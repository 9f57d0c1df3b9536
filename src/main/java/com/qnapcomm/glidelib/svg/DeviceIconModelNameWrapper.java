package com.qnapcomm.glidelib.svg;

import java.util.Map;

/**
 * A device icon, as a Glide model: the device's model name (lower case, as the icons are named)
 * and the request headers to send when the icon is fetched. Two wrappers of the same model name
 * are the same image.
 */
public class DeviceIconModelNameWrapper {

    private final String mModelName;
    private final Map<String, String> mHeaders;

    public DeviceIconModelNameWrapper(String modelName, Map<String, String> headers) {
        mModelName = (modelName != null) ? modelName : "";
        mHeaders = headers;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeviceIconModelNameWrapper
                && mModelName.equals(((DeviceIconModelNameWrapper) other).mModelName);
    }

    @Override
    public int hashCode() {
        return mModelName.hashCode();
    }

    @Override
    public String toString() {
        return mModelName;
    }
}
