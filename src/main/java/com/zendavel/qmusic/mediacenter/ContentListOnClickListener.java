/*
 * Click callback for content lists: actionNotify passes a row's data map with its position and
 * bitmap, and getListType returns an int list type.
 */
package com.zendavel.qmusic.mediacenter;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface ContentListOnClickListener {

	public static class ContentInfo {
		public int position;
		public Bitmap bitmap;
	}

	public abstract void actionNotify(HashMap<String, Object> info, ContentInfo contentInfo);
	public int getListType();
}
