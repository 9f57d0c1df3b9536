package com.zendavel.qdk.qtshttp.system.appcenter;

/**
 * The app-center state of one package of the NAS. The caller sets the type (2 = the music
 * station, 10 = the multimedia console); QtsHttpSystem.getQPKGStatus fills in the rest.
 * Status: -1 none (not installed, nothing in progress), 0 queued, 1 downloading, 2 downloaded,
 * 3 installing, 4 install not finished, 5 installed. A percent of -1 means unknown.
 */
public class SYSAppCenterQPKGEntry {

    private int mQpkgType = 0;
    private int mQpkgStatus = -1;
    private boolean mInstalled = false;
    private boolean mEnabled = false;
    private int mQpkgDownloadPercent = -1;
    private int mQpkgInstallPercent = -1;

    public SYSAppCenterQPKGEntry() {
    }

    public int getQpkgType() {
        return mQpkgType;
    }

    public void setQpkgType(int qpkgType) {
        mQpkgType = qpkgType;
    }

    public int getQpkgStatus() {
        return mQpkgStatus;
    }

    public void setQpkgStatus(int qpkgStatus) {
        mQpkgStatus = qpkgStatus;
    }

    public boolean isInstalled() {
        return mInstalled;
    }

    public void setInstalled(boolean installed) {
        mInstalled = installed;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getQpkgDownloadPercent() {
        return mQpkgDownloadPercent;
    }

    public void setQpkgDownloadPercent(int qpkgDownloadPercent) {
        mQpkgDownloadPercent = qpkgDownloadPercent;
    }

    public int getQpkgInstallPercent() {
        return mQpkgInstallPercent;
    }

    public void setQpkgInstallPercent(int qpkgInstallPercent) {
        mQpkgInstallPercent = qpkgInstallPercent;
    }
}
