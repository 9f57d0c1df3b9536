/*
 * Creates a BitmapDrawable, trying the Resources-taking constructor first and falling back to the
 * bitmap-only one when that attempt throws VerifyError.
 */
package com.zendavel.qmusic.filemanager.compatibility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawable_Compatible {
	/**
	 * Static and cleared after the first VerifyError, so every later call goes straight to the
	 * fallback.
	 */
	private static boolean use_SDK_1_6 = true;
	
	public static android.graphics.drawable.BitmapDrawable getNewBitmapDrawable(Resources resources,Bitmap bitmap){
		BitmapDrawable b;
		if(use_SDK_1_6){
			try {
				b = BitmapDrawable_SDK_1_6.getNewBitmapDrawable(resources, bitmap);
			} catch (VerifyError e) {
				use_SDK_1_6 = false;
				b = new BitmapDrawable(bitmap);
			}
		}else{
			b = new BitmapDrawable(bitmap);
		}
		return b;
	}
}
