package com.zendavel.qmusic.filemanager;

import java.util.List;

/**
 * Result of one folder scan, handed to the screen with message 500: the storage entries, the
 * folders and the files, each already sorted, and whether the folder holds a ".nomedia" file.
 */
public class DirectoryContents {
	public List<IconifiedText> listDir;
	public List<IconifiedText> listFile;
	public List<IconifiedText> listSdCard;
	public boolean noMedia;
}
