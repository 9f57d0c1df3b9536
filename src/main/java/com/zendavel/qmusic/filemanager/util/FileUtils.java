package com.zendavel.qmusic.filemanager.util;

import android.net.Uri;

import java.io.File;

/**
 * File and URI helpers of the local folder screens.
 */
public class FileUtils {

	/**
	 * The file a "file:" URI names; null for a null URI or another scheme.
	 */
	public static File getFile(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
			return new File(uri.getPath());
		}
		return null;
	}

	public static File getFile(File curdir, String file) {
		return new File(curdir, file);
	}

	public static File getFile(String curdir, String file) {
		return new File(curdir, file);
	}

	/**
	 * A folder is returned as it is; for a file, the folder holding it.
	 */
	public static File getPathWithoutFilename(File file) {
		if (file == null) {
			return null;
		}
		if (file.isDirectory()) {
			return file;
		}
		File parent = file.getParentFile();
		return (parent != null) ? parent : file;
	}

	public static Uri getUri(File file) {
		if (file == null) {
			return null;
		}
		return Uri.fromFile(file);
	}

	/**
	 * The extension with its dot, e.g. ".mp3" for "song.mp3"; "" when the name has no dot.
	 */
	public static String getExtension(String name) {
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		return (dot >= 0) ? name.substring(dot) : "";
	}
}
