/*
 * Mutable holder of three icon resource ids, each zero until set.
 */
package com.zendavel.qmusic.filemanager;

public class ResourceId {
	public int iconSDCard = 0;
	public int iconFolder = 0;
	public int iconFile = 0;
	
	
}
