package com.zendavel.qmusic.filemanager;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * One entry of a folder listing: its name, an info line, an icon, the time it was last changed,
 * whether it is a folder, its absolute path, and whether it is selected in multi-select mode.
 */
public class IconifiedText {
	private String mText;
	private String mInfo;
	private Drawable mIcon;
	private Date mDate;
	private boolean mIsDirectory;
	private String mAbsolutePath;
	private boolean mSelected = false;

	public IconifiedText(String text, String info, Drawable icon, Date date, boolean isDirectory, String absolutePath) {
		mText = text;
		mInfo = info;
		mIcon = icon;
		mDate = date;
		mIsDirectory = isDirectory;
		mAbsolutePath = absolutePath;
	}

	public String getText() {
		return mText;
	}

	public String getInfo() {
		return mInfo;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public Date getDate() {
		return mDate;
	}

	public boolean isDirectory() {
		return mIsDirectory;
	}

	public String getAbsolutePath() {
		return mAbsolutePath;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}
}
