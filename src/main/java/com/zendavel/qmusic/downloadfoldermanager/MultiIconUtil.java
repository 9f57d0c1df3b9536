/*
 * Picks the icon of a file row: the song thumbnail for audio and the undefined-file icon for
 * anything else. The overloads decide "audio" differently: by the extension having a non-empty
 * entry in AUDIO_TYPE_LIST, by the item's type being "audio", by "mp3" alone for the large icon,
 * or by a type string that contains "audio".
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qmusic.R;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.common.library.datastruct.QCL_FileListDefineValue;

public class MultiIconUtil {

    public static Drawable iconfilter(String extension, Context context) {
        if (QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extension) != null && QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extension).length() > 0) {
            return context.getResources().getDrawable(R.drawable.thumbnail_view_song);
        } else {
            return context.getResources().getDrawable(R.drawable.icon_file_undefined);
        }
    }

    public static int iconLargefilter(QCL_FileItem fileItem) {
        String extension = fileItem.getExtention().toLowerCase();
        // For the large icon, "mp3" is the only extension that counts. A non-audio item named
        // "a.flac" gets the undefined large icon, while iconfilter(QCL_FileItem) would give it the
        // song thumbnail if AUDIO_TYPE_LIST maps "flac".
        if (!fileItem.getType().equals("audio") && !extension.equals("mp3")) {
            return R.drawable.icon_filebig_undefined;
        } else {
            return R.drawable.thumbnail_view_song_large;
        }
    }

    public static int iconfilter(QCL_FileItem fileItem) {
        String extension = fileItem.getExtention().toLowerCase();
        if (!fileItem.getType().equals("audio") && (QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extension) == null || QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extension).length() <= 0)) {
            return R.drawable.icon_file_undefined;
        } else {
            return R.drawable.thumbnail_view_song;
        }
    }

    public static int iconfilter(String type) {
        if (type.contains("audio")) {
            return R.drawable.thumbnail_view_song;
        } else {
            return R.drawable.icon_file_undefined;
        }
    }
}
