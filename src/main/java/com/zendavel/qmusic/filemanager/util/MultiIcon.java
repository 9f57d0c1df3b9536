/*
 * Chooses a song thumbnail or an undefined-file icon, either by looking up the extension in
 * CommonResource.AUDIO_TYPE_LIST or by comparing the file type with CommonResource.AUDIO_TYPE.
 */
package com.zendavel.qmusic.filemanager.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.FileItem;

public class MultiIcon {
	public static Drawable iconfilter(String fileext, Context ct){
		Drawable iconfile;
		// Audio only if the extension maps to a non-empty string; the extension is looked up
		// exactly as given, without lowercasing.
		if(CommonResource.AUDIO_TYPE_LIST.get(fileext)!=null && CommonResource.AUDIO_TYPE_LIST.get(fileext).length()>0){
			iconfile = ct.getResources().getDrawable(R.drawable.thumbnail_view_song);
		}else{
			iconfile = ct.getResources().getDrawable(R.drawable.icon_file_undefined);
		}	
		return iconfile;
	}
	
	public static int iconLargefilter(FileItem item){ 
		int icon;

		String fileext=item.getExtension().toLowerCase();
		// Large variant checks "mp3" directly instead of consulting AUDIO_TYPE_LIST, so for
		// example "flac" gets the large song icon only through its file type.
		if(item.getFileType().equals(CommonResource.AUDIO_TYPE)||fileext.equals("mp3")){
			icon = R.drawable.thumbnail_view_song_large;
		}else{
			icon = R.drawable.icon_filebig_undefined;
		}	
		return icon;
	}
	
	public static int iconfilter(FileItem item){
		int iconfile;
		String fileext=item.getExtension();
		fileext=fileext.toLowerCase();
		// The extension is lowercased first, so "MP3" and "mp3" look up the same entry.
		if(item.getFileType().equals(CommonResource.AUDIO_TYPE)||(CommonResource.AUDIO_TYPE_LIST.get(fileext)!=null && CommonResource.AUDIO_TYPE_LIST.get(fileext).length()>0)){
			iconfile = R.drawable.thumbnail_view_song;
		}else{
			iconfile = R.drawable.icon_file_undefined;
		}	
		return iconfile;
	}
	
	public static int iconfilter(String filetype){
		int iconfile;
		// Substring match: any type string containing AUDIO_TYPE counts as audio.
		if(filetype.contains(CommonResource.AUDIO_TYPE)){
			iconfile = R.drawable.thumbnail_view_song;
		}else{
			iconfile = R.drawable.icon_file_undefined;
		}	
		return iconfile;	
	}
}
