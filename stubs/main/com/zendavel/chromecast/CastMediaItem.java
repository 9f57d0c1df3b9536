// Stand-in for the media description of the project's Google Cast sender library (com.zendavel.chromecast), built on Play services Cast, which needs Play services to run.
package com.zendavel.chromecast;

/**
 * What is cast: a title, the URL the receiver loads, its MIME type and a cover image URL.
 */
public class CastMediaItem {
    private String mTitle = "";
    private String mFileUrl = "";
    private String mMimeType = "";
    private String mImageUrl = "";

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public void setFileUrl(String fileUrl) {
        mFileUrl = fileUrl;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeaType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
