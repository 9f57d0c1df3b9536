package com.zendavel.playerlibrary;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Makes the player engines and knows which audio formats each one plays. The Android engine
 * (android.media.MediaPlayer) plays the formats the platform decodes; the VLC engine is for the
 * formats the platform cannot decode. Extensions are compared without case and without a leading
 * dot; an empty extension (a stream such as a radio station names none) is not refused, the
 * engine decides when it reads the data.
 */
public class QMediaPlayerFactory {

    public static final int MEDIAPLAYER_TYPE_ANDROID = 1;
    public static final int MEDIAPLAYER_TYPE_VLC = 2;

    /**
     * For checkAPPSupportFormat: a format some engine of the app plays.
     */
    public static final int SUPPORT_FORMAT_TYPE_ALL = 0;
    /**
     * For checkAPPSupportFormat: a format the server can transcode in real time for the app.
     */
    public static final int SUPPORT_FORMAT_TYPE_TRANSCODE = 1;

    private static final Set<String> ANDROID_FORMATS = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "mp4", "aac", "wav", "ogg", "oga", "opus", "flac", "mid", "midi", "amr", "3gp", "mka", "webm"));

    private static final Set<String> VLC_FORMATS = new HashSet<>(Arrays.asList(
            "ape", "wma", "aif", "aiff", "aifc", "dsf", "dff", "ra", "rm", "ac3", "dts", "mpc", "wv", "tta", "flv"));

    private static final Set<String> TRANSCODE_FORMATS = new HashSet<>(Arrays.asList(
            "flac", "ape", "wav", "aif", "aiff", "wma", "ogg", "m4a", "aac", "dsf", "dff", "ra", "rm", "ac3", "dts", "wv"));

    /**
     * A new engine of the given type; any other type gives the Android engine.
     */
    public static IMediaPlayer getMediaPlayer(Context context, int type) {
        if (type == MEDIAPLAYER_TYPE_VLC) {
            return new VlcMediaPlayer(context);
        }
        return new AndroidMediaPlayer();
    }

    public static int getPlayerType(IMediaPlayer player) {
        return (player instanceof VlcMediaPlayer) ? MEDIAPLAYER_TYPE_VLC : MEDIAPLAYER_TYPE_ANDROID;
    }

    /**
     * Whether the engine of the given type is the one for this format: the Android engine for
     * what the platform decodes, the VLC engine for the rest the app plays.
     */
    public static boolean checkSupportFormat(int playerType, String extension) {
        String ext = normalize(extension);
        if (playerType == MEDIAPLAYER_TYPE_VLC) {
            return VLC_FORMATS.contains(ext);
        }
        return ext.isEmpty() || ANDROID_FORMATS.contains(ext);
    }

    /**
     * SUPPORT_FORMAT_TYPE_ALL: some engine of the app plays the format. SUPPORT_FORMAT_TYPE_TRANSCODE:
     * the server's real-time transcoding takes it.
     */
    public static boolean checkAPPSupportFormat(int supportType, String extension) {
        String ext = normalize(extension);
        if (ext.isEmpty()) {
            return true;
        }
        if (supportType == SUPPORT_FORMAT_TYPE_TRANSCODE) {
            return TRANSCODE_FORMATS.contains(ext);
        }
        return ANDROID_FORMATS.contains(ext) || VLC_FORMATS.contains(ext);
    }

    private static String normalize(String extension) {
        if (extension == null) {
            return "";
        }
        String ext = extension.trim().toLowerCase(Locale.US);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return ext;
    }
}
