/*
 * String keys for the per-track HashMap records that the list row and its adapter read and write.
 * The values are kept as strings, so flags are compared as text: IsLocal against "true", FileType
 * against "radio" and favorite against "1".
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

public interface AudioInfo {
	public static final String IS_LOCAL				 = "IsLocal";
	public static final String IS_FROM_CACHE		 = "IsFromCache";
	public static final String FILE_NAME			 = "FileName";
	public static final String FILE_TYPE			 = "FileType";
	public static final String PATH					 = "Path";
	public static final String ROOT_PATH			 = "RootPath";
	public static final String ALBUM				 = "Album";
	public static final String TITLE				 = "Title";
	public static final String ARTIST				 = "Artist";
	public static final String GENRE				 = "Genre";	
	public static final String TRACK_NUMBER			 = "Tracknumber";
	public static final String YEAR					 = "Year";
	public static final String IMAGE_PATH            = "ImagePath";
	public static final String EXTENSION             = "Extension";
	/**
	 * Holds "1" when the track is a favorite; the adapter writes "0" or "1" after commands 8 and
	 * 3.
	 */
	public static final String FAVORITE				 = "favorite";
	public static final String SONG_ID				 = "SongID";
	public static final String LINK_ID				 = "LinkID";
	public static final String AUDIO_PLAYTIME		 = "audio_playtime";
	public static final String IS_DIRECTORY		     = "IsDirectory";
}
