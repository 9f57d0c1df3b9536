/*
 * Reads one folder's entries on its own thread and sends a DirectoryContents to the handler given
 * at construction. Each entry is handled in listing order. A ".nomedia" name sets the flag, and
 * unwritable entries are dropped when writeableOnly is set. The storage root folder goes to
 * listSdCard and other folders to listDir. Files go to listFile when all files are shown or their
 * extension is an audio one. Folders and files are then sorted by name, ignoring case.
 */
package com.zendavel.qmusic.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import com.qnapcomm.common.library.datastruct.QCL_FileListDefineValue;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.filemanager.util.MessageDef;

import org.talraren.filemanager.util.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lists one folder on a background thread and posts the result to the screen's handler as
 * MessageDef.MESSAGE_SHOW_DIRECTORY_CONTENTS with a DirectoryContents. Setting cancel before the
 * scan ends drops the result.
 */
public class DirectoryScanner extends Thread {
	private File mDirectory;
	private Context mContext;
	private Handler mHandler;
	private MimeTypes mMimeTypes;
	private String mSdCardPath;
	private boolean mWriteableOnly;
	/** true lists every file; false only the audio files (by extension). */
	private boolean mShowAllFiles;
	private ResourceId mResourceId;

	/**
	 * Volatile, so a value written by another thread is seen by the loop in run.
	 */
	public volatile boolean cancel = false;

	public DirectoryScanner(File directory, Context context, Handler handler, MimeTypes mimeTypes, String sdCardPath,
			boolean writeableOnly, boolean showAllFiles, ResourceId resourceId) {
		super("Directory Scanner");
		mDirectory = directory;
		mContext = context;
		mHandler = handler;
		mMimeTypes = mimeTypes;
		mSdCardPath = sdCardPath;
		mWriteableOnly = writeableOnly;
		mShowAllFiles = showAllFiles;
		mResourceId = resourceId;
	}

	@Override
	public void run() {
		DebugLog.log("DirectoryScanner scanning " + mDirectory.getAbsolutePath());
		List<IconifiedText> listDir = new ArrayList<IconifiedText>();
		List<IconifiedText> listFile = new ArrayList<IconifiedText>();
		List<IconifiedText> listSdCard = new ArrayList<IconifiedText>();
		boolean noMedia = false;

		// A resource id of 0 yields a null icon, as getIcon shows.
		Drawable sdCardIcon = getIcon(mResourceId.iconSDCard);
		Drawable folderIcon = getIcon(mResourceId.iconFolder);
		Drawable fileIcon = getIcon(mResourceId.iconFile);
		// A null or empty path means no folder is treated as the storage root.
		File sdCard = (mSdCardPath != null && mSdCardPath.length() > 0) ? new File(mSdCardPath) : null;

		// listFiles returns null when the folder cannot be read or is not a folder, and then empty
		// lists are posted.
		File[] files = mDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (cancel) {
					DebugLog.log("DirectoryScanner cancelled");
					return;
				}
				if (file.getName().equalsIgnoreCase(".nomedia")) {
					// The flag is set before the writable check, so an unwritable ".nomedia" still
					// counts, and the file itself is still listed when all files are shown.
					noMedia = true;
				}
				if (mWriteableOnly && !file.canWrite()) {
					continue;
				}
				Date date = new Date(file.lastModified());
				if (file.isDirectory()) {
					// The storage root itself, when listed from its parent, goes first with its own
					// icon.
					if (sdCard != null && file.getAbsolutePath().equals(sdCard.getAbsolutePath())) {
						listSdCard.add(new IconifiedText(file.getName(), "", sdCardIcon, date, true, file.getAbsolutePath()));
					} else {
						listDir.add(new IconifiedText(file.getName(), "", folderIcon, date, true, file.getAbsolutePath()));
					}
				} else if (mShowAllFiles || isAudioFile(file.getName())) {
					// The info line is the file's size, formatted as readable text for the
					// context.
					String info = Formatter.formatFileSize(mContext, file.length());
					listFile.add(new IconifiedText(file.getName(), info, fileIcon, date, false, file.getAbsolutePath()));
				}
			}
		}

		// Only listDir and listFile are sorted, so listSdCard keeps listing order.
		Comparator<IconifiedText> byName = new Comparator<IconifiedText>() {
			public int compare(IconifiedText lhs, IconifiedText rhs) {
				return lhs.getText().compareToIgnoreCase(rhs.getText());
			}
		};
		Collections.sort(listDir, byName);
		Collections.sort(listFile, byName);

		// A cancel that arrives during sorting still drops the result, and no message is sent.
		if (cancel) {
			DebugLog.log("DirectoryScanner cancelled");
			return;
		}
		DirectoryContents contents = new DirectoryContents();
		contents.listDir = listDir;
		contents.listFile = listFile;
		contents.listSdCard = listSdCard;
		contents.noMedia = noMedia;

		Message msg = mHandler.obtainMessage(MessageDef.MESSAGE_SHOW_DIRECTORY_CONTENTS);
		msg.obj = contents;
		msg.sendToTarget();
	}

	private Drawable getIcon(int resId) {
		return (resId != 0) ? mContext.getResources().getDrawable(resId, mContext.getTheme()) : null;
	}

	private boolean isAudioFile(String name) {
		int dot = name.lastIndexOf('.');
		// A dot at the start, as in ".nomedia", or at the end, as in "song.", means no extension.
		// For "track.MP3", the dot is at index 5 and the key looked up is "mp3".
		if (dot <= 0 || dot >= name.length() - 1) {
			return false;
		}
		return QCL_FileListDefineValue.AUDIO_TYPE_LIST.containsKey(name.substring(dot + 1).toLowerCase());
	}
}
