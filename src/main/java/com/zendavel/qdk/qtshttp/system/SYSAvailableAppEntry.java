package com.zendavel.qdk.qtshttp.system;

/**
 * One app the NAS's app center offers for installing.
 */
public class SYSAvailableAppEntry {

    private final String mQpkgName;
    private final String mLocation;
    private final int mInstallToVolumeSelectable;

    SYSAvailableAppEntry(String qpkgName, String location, int installToVolumeSelectable) {
        mQpkgName = qpkgName;
        mLocation = location;
        mInstallToVolumeSelectable = installToVolumeSelectable;
    }

    /**
     * The app's internal package name (e.g. "MusicStation").
     */
    public String getQpkgName() {
        return mQpkgName;
    }

    /**
     * Where the app center fetches the package from; handed back when installing it.
     */
    String getLocation() {
        return mLocation;
    }

    /**
     * 1 or 3: the user may choose the volume the app is installed to; other values: the NAS
     * chooses.
     */
    public int getInstallToVolumeSelectable() {
        return mInstallToVolumeSelectable;
    }
}
