/*
 * Stores a Context given at construction and exposes nothing else.
 */
package com.zendavel.qmusic.common;

import android.content.Context;

public class FileInfoController {
	
	private Context context;
	
	public FileInfoController(Context context){
		this.context = context;
		
	}
}
