/*
 * Declares one file-private string constant, visible only within this file.
 */
package com.zendavel.media.vlc.util

private const val TAG = "VLC/VlcCrashHandler"
