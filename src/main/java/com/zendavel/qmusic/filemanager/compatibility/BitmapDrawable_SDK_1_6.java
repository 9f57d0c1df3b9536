/*
 * Keeps the BitmapDrawable(Resources, Bitmap) constructor in its own class, so a platform lacking
 * it fails as a catchable VerifyError here rather than in callers.
 */
package com.zendavel.qmusic.filemanager.compatibility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawable_SDK_1_6 {
	public static android.graphics.drawable.BitmapDrawable getNewBitmapDrawable(Resources resources,Bitmap bitmap){
		BitmapDrawable b = new BitmapDrawable(resources,bitmap);
		return b;
	}
}
