package com.zendavel.qmusic.setting;

/**
 * The app's settings and screen facts while it runs. UILApplication.initSystemConfig fills them
 * from the preferences file "qmusic_preferences" when the first activity is created; the settings
 * page changes them together with the stored preference.
 */
public class SystemConfig {

    /**
     * Download folder size limits in MB, in the order of the folder size choices
     * (R.array.limit_droplist / limit_droplist_unit / limit_value); the last one is no limit.
     * The preference "folder_size" keeps the index into this table.
     */
    public static final int[] LIMIT_FOLDER_SIZE = {500, 1024, 2048, 5120, 10240, 20480, Integer.MAX_VALUE};

    /**
     * Sleep timer lengths in minutes, in the order of R.array.sleep_droplist. The preference
     * "sleep_time" keeps the index into this table.
     */
    public static final int[] SET_TIME = {15, 30, 45, 60, 90, 120};

    /** Window size in pixels and screen diagonal in inches, read from the first activity. */
    public static int WINDOW_WIDTH = 0;
    public static int WINDOW_HEIGHT = 0;
    public static double SCREEN_INCHES = 0;

    /** Log in to the first saved server with a remembered password when the login page opens. */
    public static boolean AUTO_LOGIN = false;
    /** Transfer only over Wi-Fi. */
    public static boolean WIFI_ONLY = false;
    /** Download the songs played from the NAS. */
    public static boolean AUTO_DOWNLOAD = false;
    /** The sleep timer is on; it stops playback after SLEEP_TIME minutes. */
    public static boolean SLEEP_MODE = false;
    public static int SLEEP_TIME = SET_TIME[0];
    /** Shaking the phone skips to the next song. */
    public static boolean MUSIC_SHAKER = false;
    /** Headset buttons control playback. */
    public static boolean HEADSET_CONTROL = true;
    /** Real-time transcoding of songs the phone cannot play. */
    public static boolean TURN_ON_RTT = true;
    /** Index of R.array.transcode_format_droplist: 0 mp3, 1 wav, 2 no transcoding. */
    public static int REALTIME_TRANSCODE_FORMAT = 0;
    /** Index of R.array.player_droplist, the player songs are played with. */
    public static int PLAYBACK_PLAYER = 0;
    /** Streams over https go through the app's local HTTP relay. */
    public static boolean LOCAL_HTTP_SERVER_ON = false;
    /** Index of R.array.theme_droplist: 0 follows the system, 1 light, 2 dark. */
    public static int THEME_MODE = 0;
    /** The left menu panel stays shown beside the content in landscape. */
    public static boolean PIN_THE_LEFT_PANEL = false;

    /** The download folder path, ending with "/". */
    public static String DOWNLOAD_FOLDER_PATH = "";
    /** The download folder size limit in MB (one of LIMIT_FOLDER_SIZE). */
    public static int FOLDER_LIMIT_SIZE = LIMIT_FOLDER_SIZE[0];

    /** Set when the main screen opens after a login: the saved server list is to be refreshed. */
    public static boolean UPDATE_SERVERLIST = false;

    /** Index of R.array.download_rule: what a download does when the file is already there. */
    public static int DOWNLOAD_WRITE_RULE = 0;
}
