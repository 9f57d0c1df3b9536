package com.zendavel.qdk.qtshttpapi.musicstation;

import org.json.JSONObject;

/**
 * What the music service reports about a sign-in: the status ("1" signed in), the session ID, the
 * user and whether they are an administrator, the service's versions, the NAS's firmware, model
 * and CUID, and a "1"/"0" flag for each feature the user may use. Every getter gives "" for a
 * value the service did not send.
 */
public class AuthLoginResultInfo {
    private final JSONObject mInfo;

    AuthLoginResultInfo(JSONObject info) {
        mInfo = (info != null) ? info : new JSONObject();
    }

    public String getStatus() {
        return mInfo.optString("status");
    }

    public String getSid() {
        return mInfo.optString("sid");
    }

    public String getUserId() {
        return mInfo.optString("userId");
    }

    public String getIsAdmin() {
        return mInfo.optString("isAdmin");
    }

    /**
     * Version of the music service, e.g. "5.3.0".
     */
    public String getAppVersion() {
        return mInfo.optString("appVersion");
    }

    /**
     * Version of its request set, e.g. "2.1".
     */
    public String getApiVersion() {
        return mInfo.optString("apiVersion");
    }

    public String getBuiltinFirmwareVersion() {
        return mInfo.optString("builtinFirmwareVersion");
    }

    public String getSystemModelName() {
        return mInfo.optString("systemModelName");
    }

    public String getDisplayModelName() {
        return mInfo.optString("displayModelName");
    }

    public String getCuid() {
        return mInfo.optString("cuid");
    }

    /**
     * "1" when the users' home folders (private collections) are on.
     */
    public String getHomes() {
        return mInfo.optString("homes");
    }

    public String getQsync() {
        return mInfo.optString("qsync");
    }

    /**
     * "1" when deleted songs go to the trash can.
     */
    public String getRecycle() {
        return mInfo.optString("recycle");
    }

    /**
     * A number above 0 when the user may make share folders (and so set up the source folders).
     */
    public String getCreateShareFolder() {
        return mInfo.optString("createShareFolder");
    }

    public String getBluetooth() {
        return mInfo.optString("bluetooth");
    }

    public String getDlna() {
        return mInfo.optString("dlna");
    }

    public String getId3TagEditor() {
        return mInfo.optString("id3TagEditor");
    }

    public String getInternetRadio() {
        return mInfo.optString("internetRadio");
    }

    /**
     * "1" when the user may play on the NAS's own audio outputs.
     */
    public String getLocalPlayback() {
        return mInfo.optString("localPlayback");
    }

    public String getPlaylistManager() {
        return mInfo.optString("playlistManager");
    }

    /**
     * "1" when the media-streaming add-on is installed and licensed.
     */
    public String getQdmsEnable() {
        return mInfo.optString("qdmsEnable");
    }
}
