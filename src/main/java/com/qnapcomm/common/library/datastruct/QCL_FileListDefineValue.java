/*
 * Builds fixed lookup tables from file extension to MIME type, one per media kind plus archives.
 * Each table is filled once in a static initializer when the class loads, then published as a
 * read-only view. No extension appears in more than one table, so checking them in turn gives at
 * most one kind for a file.
 */
package com.qnapcomm.common.library.datastruct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Known file extensions per media kind. Each map goes from a lower-case extension without the
 * dot (e.g. "mp3") to its MIME type, so a lookup that returns null means "not of this kind".
 */
public class QCL_FileListDefineValue {

    /**
     * Each final field gets its value exactly once in the static block below; reading one before
     * that block finishes is not possible from outside the class.
     */
    public static final Map<String, String> PHOTO_TYPE_LIST;
    public static final Map<String, String> AUDIO_TYPE_LIST;
    public static final Map<String, String> VIDEO_TYPE_LIST;
    public static final Map<String, String> SUBTITLE_TYPE_LIST;

    static {
        // The map is filled here and then wrapped, so the public field exposes only a read-only
        // view, and no other code can reach the mutable map behind it.
        HashMap<String, String> photo = new HashMap<String, String>();
        photo.put("jpg", "image/jpeg");
        photo.put("jpeg", "image/jpeg");
        photo.put("png", "image/png");
        photo.put("gif", "image/gif");
        photo.put("bmp", "image/bmp");
        photo.put("tif", "image/tiff");
        photo.put("tiff", "image/tiff");
        photo.put("webp", "image/webp");
        photo.put("heic", "image/heic");
        // Calling put or remove on the wrapped map throws UnsupportedOperationException, so a new
        // extension has to be added here.
        PHOTO_TYPE_LIST = Collections.unmodifiableMap(photo);

        HashMap<String, String> audio = new HashMap<String, String>();
        audio.put("mp3", "audio/mpeg");
        audio.put("m4a", "audio/mp4");
        audio.put("aac", "audio/aac");
        audio.put("wav", "audio/x-wav");
        audio.put("flac", "audio/flac");
        audio.put("ogg", "audio/ogg");
        // Several keys may share one MIME type, as "ogg" and "oga" do here, so a MIME type cannot
        // be mapped back to a single extension.
        audio.put("oga", "audio/ogg");
        audio.put("wma", "audio/x-ms-wma");
        audio.put("aif", "audio/x-aiff");
        audio.put("aiff", "audio/x-aiff");
        audio.put("ape", "audio/ape");
        audio.put("mid", "audio/midi");
        audio.put("midi", "audio/midi");
        audio.put("opus", "audio/opus");
        AUDIO_TYPE_LIST = Collections.unmodifiableMap(audio);

        HashMap<String, String> video = new HashMap<String, String>();
        video.put("mp4", "video/mp4");
        video.put("m4v", "video/mp4");
        video.put("mov", "video/quicktime");
        video.put("avi", "video/x-msvideo");
        video.put("mkv", "video/x-matroska");
        video.put("wmv", "video/x-ms-wmv");
        video.put("flv", "video/x-flv");
        video.put("3gp", "video/3gpp");
        video.put("mpg", "video/mpeg");
        video.put("mpeg", "video/mpeg");
        video.put("ts", "video/mp2t");
        video.put("webm", "video/webm");
        VIDEO_TYPE_LIST = Collections.unmodifiableMap(video);

        HashMap<String, String> subtitle = new HashMap<String, String>();
        subtitle.put("srt", "application/x-subrip");
        subtitle.put("ass", "text/x-ssa");
        subtitle.put("ssa", "text/x-ssa");
        subtitle.put("sub", "text/plain");
        subtitle.put("smi", "application/smil");
        subtitle.put("vtt", "text/vtt");
        SUBTITLE_TYPE_LIST = Collections.unmodifiableMap(subtitle);
    }

    /** Archive extensions (lower case) and their MIME types. */
    public static final Map<String, String> ARCHIVE_TYPE_LIST;
    static {
        HashMap<String, String> archive = new HashMap<String, String>();
        archive.put("zip", "application/zip");
        archive.put("rar", "application/x-rar-compressed");
        archive.put("7z", "application/x-7z-compressed");
        archive.put("tar", "application/x-tar");
        archive.put("gz", "application/gzip");
        archive.put("tgz", "application/gzip");
        ARCHIVE_TYPE_LIST = Collections.unmodifiableMap(archive);
    }
}
