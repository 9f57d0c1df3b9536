package com.zendavel.qmusic.common;

/**
 * App-wide flags set at run time.
 */
public class Constants {
    /**
     * Whether the server login page has been shown at least once. CommonResource.initServerLogin
     * reads it from "qmusic_preferences" and then sets it to true.
     */
    public static boolean HAS_SERVERLOGIN_PAGE = false;
}
