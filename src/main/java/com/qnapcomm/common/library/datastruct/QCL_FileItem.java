package com.qnapcomm.common.library.datastruct;

/**
 * One entry of a file list: a file or a folder on the NAS or on the device. Every text field
 * starts as "", so getters never return null until a setter stores one.
 */
public class QCL_FileItem {

    private String mName = "";
    private String mExtention = "";
    private String mPath = "";
    private String mTime = "";
    private String mSize = "";
    private String mType = "";
    private boolean mLocalFile = false;
    private boolean mHasSubFolder = false;

    public QCL_FileItem() {
    }

    /**
     * @param name         file name, e.g. "song.mp3"
     * @param extention    extension without the dot, e.g. "mp3"
     * @param path         folder that holds the file
     * @param time         modified time as text
     * @param hasSubFolder true for a folder entry
     * @param size         size in bytes as a decimal string
     */
    public QCL_FileItem(String name, String extention, String path, String time, boolean hasSubFolder, String size) {
        mName = name;
        mExtention = extention;
        mPath = path;
        mTime = time;
        mHasSubFolder = hasSubFolder;
        mSize = size;
    }

    /**
     * Copies every field of another item.
     */
    public QCL_FileItem(QCL_FileItem item) {
        if (item != null) {
            mName = item.mName;
            mExtention = item.mExtention;
            mPath = item.mPath;
            mTime = item.mTime;
            mSize = item.mSize;
            mType = item.mType;
            mLocalFile = item.mLocalFile;
            mHasSubFolder = item.mHasSubFolder;
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getExtention() {
        return mExtention;
    }

    public void setExtention(String extention) {
        mExtention = extention;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    /**
     * Size in bytes as a decimal string; "" when unknown.
     */
    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        mSize = size;
    }

    /**
     * The entry kind, e.g. "Folder", "QSyncFolder", "folder", "audio", "video".
     */
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * True for a file stored on this device rather than on the NAS.
     */
    public boolean isLocalFile() {
        return mLocalFile;
    }

    public void setLocalFile(boolean localFile) {
        mLocalFile = localFile;
    }

    public void setHasSubFolder(boolean hasSubFolder) {
        mHasSubFolder = hasSubFolder;
    }
}
