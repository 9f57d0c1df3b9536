package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * A share folder of the NAS that can become a source folder of the music library: its name and
 * its path in the encoded form the service takes back when the folder is chosen.
 */
public class ShareFolderInfo {
    private final String mName;
    private final String mEncodePath;

    ShareFolderInfo(String name, String encodePath) {
        mName = name;
        mEncodePath = encodePath;
    }

    public String getName() {
        return mName;
    }

    public String getEncodePath() {
        return mEncodePath;
    }
}
