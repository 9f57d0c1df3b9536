package org.talraren.filemanager.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File name extension to MIME type, as read from res/xml/mimetypes.xml by MimeTypeParser.
 */
public class MimeTypes {

    /** What getMimeType gives for a name whose extension is not known. */
    public static final String UNSUPPORTED = "unsupported";

    private final Map<String, String> mMimeTypes = new HashMap<>();

    /**
     * Adds one mapping; the extension is taken without its leading "." and in lower case.
     */
    void put(String extension, String mimeType) {
        mMimeTypes.put(normalize(extension), mimeType);
    }

    /**
     * The MIME type of a file name by its extension (case ignored), e.g. "Song.MP3" gives
     * "audio/mpeg"; "unsupported" when the name has no known extension.
     */
    public String getMimeType(String fileName) {
        if (fileName == null) {
            return UNSUPPORTED;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return UNSUPPORTED;
        }
        String mimeType = mMimeTypes.get(normalize(fileName.substring(dot + 1)));
        return (mimeType != null) ? mimeType : UNSUPPORTED;
    }

    private static String normalize(String extension) {
        String ext = extension.trim().toLowerCase(Locale.US);
        return ext.startsWith(".") ? ext.substring(1) : ext;
    }
}
