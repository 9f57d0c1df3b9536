/*
 * Integer message codes 500 to 502 used within the file manager.
 */
package com.zendavel.qmusic.filemanager.util;

public class MessageDef {
	public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;
	public static final int MESSAGE_SET_PROGRESS = 501;
	
	public static final int MESSAGE_ICON_CHANGED = 502;
}
