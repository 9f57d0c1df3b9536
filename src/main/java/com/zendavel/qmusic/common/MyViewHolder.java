/*
 * Plain holder of one list row's checkbox, image, path and position.
 */
package com.zendavel.qmusic.common;

import android.widget.CheckBox;
import android.widget.ImageView;

public class MyViewHolder {

	public CheckBox cBox;
	public ImageView image;
	public String path;
	public int position;

}
