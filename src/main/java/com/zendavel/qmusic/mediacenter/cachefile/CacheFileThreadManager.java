/*
 * Starts a separate CacheFileThread for each cache request, and gets a cached file's path from
 * CacheFileThread using the context given at construction.
 */
package com.zendavel.qmusic.mediacenter.cachefile;

import android.content.Context;

import java.util.HashMap;

public class CacheFileThreadManager {
	
	private Context mContext = null;
	
	public CacheFileThreadManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Each call starts its own thread, and nothing here limits how many run at once.
	 */
	public void cacheFile(Context context, HashMap<String, Object> cacheFile){
		CacheFileThread cacheFileThread = new CacheFileThread(context,cacheFile);
		cacheFileThread.start();
	}

	public String getCacheFileURL(HashMap<String, Object> fileItem) {
		return CacheFileThread.getCacheFilePath(mContext, fileItem);
	}
}
