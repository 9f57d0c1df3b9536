package com.zendavel.qmusic.mediacenter.cachefile;

import android.content.Context;

import com.zendavel.qmusic.common.CommonResource;
import com.qnapcomm.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/**
 * One-shot thread that downloads a file described by a map into the cache directory, skipping the
 * download when the file is already cached.
 */
public class CacheFileThread extends Thread{

	private static final String TAG = "CacheFileThread2";
	
	private HashMap<String, Object> mCacheFile = null;
	private Context mContext = null;
	private File mDestFile = null;
	private long totalFileLengthBytes = 0;  
	private String mCacheFilePath = "";
	
	public CacheFileThread(Context context, HashMap<String, Object> cacheFile){
		this.mContext = context;
		this.mCacheFile = cacheFile;
		this.mDestFile = null;
	}
	
	@Override
	public void run() {
		if(!isExist(this.mCacheFile)) {
			if(cacheFile(this.mCacheFile) == true) {
				DebugLog.log("Cache file result: success");
			} else {
				DebugLog.log("Cache file result: failed");
			}
		}
	}

	/**
	 * Succeeds when the download produced a file in the cache.
	 */
	public boolean cacheFile(HashMap<String, Object> cacheFile) {
		boolean result = false;
		
		File file = downloadFilefromServer(this.mCacheFile);
		if(file != null) {
			result = true;
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Cache name for audio is LinkID-SongID.Extension (for example "a1", "7", "mp3" gives
	 * "a1-7.mp3"); any other type uses LinkID alone. Records the found path, or "" when missing.
	 */
	public boolean isExist(HashMap<String, Object> cacheFile) {
		boolean result = false;
		File destFile = null;
		if (CommonResource.isAudioType(cacheFile.get("FileType").toString())) {
			destFile = new File(CommonResource.getAvailableCacheDir(), cacheFile.get("LinkID").toString() + '-' + cacheFile.get("SongID").toString() + '.' + cacheFile.get("Extension"));
		} else {
			destFile = new File(CommonResource.getAvailableCacheDir(), cacheFile.get("LinkID").toString());
		}
		
		DebugLog.log("Cache file: " + cacheFile.get("FileName"));
		if(destFile != null && destFile.exists()) {
			DebugLog.log("Cache file exist");
			this.mCacheFilePath = destFile.getPath();
			result = true;
		} else {
			DebugLog.log("Cache file does not exist");
			this.mCacheFilePath = "";
			result = false;
		}
		return result;
	}
	
	/**
	 * Fetches the URL under "Path" and returns the cache file, or null on a size mismatch or I/O
	 * error.
	 */
	public File downloadFilefromServer(HashMap<String, Object> downloadFile) {
		File tmpDestFile = null;
		
		try {
			URL mediaurl = new URL(downloadFile.get("Path").toString());
			URLConnection cn = mediaurl.openConnection();
			cn.connect();
			// getContentLength() returns -1 when the length is unknown. A temp file never has that
			// length, so such responses are never cached.
			totalFileLengthBytes = cn.getContentLength();
			InputStream stream = cn.getInputStream();
			if (stream == null) {
				DebugLog.logE("Unable to create InputStream for mediaUrl: " + downloadFile.get("Path").toString());
			}
						
			//Download to a temp file first, since the download may be interrupted
			File downloadingTmpMediaFile = File.createTempFile("downloadingTmpMedia", ".dat");
			FileOutputStream downloadingOutputStream = new FileOutputStream(downloadingTmpMediaFile);

			final byte buf[] = new byte[16384];
			int totalBytesRead = 0, incrementalBytesRead = 0;
			do {
				int numread = stream.read(buf);
				// read() returns -1 at end of stream, which ends the copy.
				if (numread <= 0) {
					break;
				}
				downloadingOutputStream.write(buf, 0, numread);
				totalBytesRead += numread;
				incrementalBytesRead += numread;
				
			} while (true);
			
			downloadingOutputStream.flush();
			downloadingOutputStream.close();
			stream.close();
			
			//move the downloaded file into the cache only when it is complete
			if(downloadingTmpMediaFile.length() == totalFileLengthBytes) {
			
				if (CommonResource.isAudioType(downloadFile.get("FileType").toString())) {
					this.mDestFile = new File(CommonResource.getAvailableCacheDir(), downloadFile.get("LinkID").toString() + '-' + downloadFile.get("SongID").toString() + '.' + downloadFile.get("Extension"));
				} else {
					this.mDestFile = new File(CommonResource.getAvailableCacheDir(), downloadFile.get("LinkID").toString());
				}
				
				FileUtils.moveFile(downloadingTmpMediaFile, this.mDestFile);
				
			} else {
				if(downloadingTmpMediaFile.exists())
					downloadingTmpMediaFile.delete();
				
				if(this.mDestFile != null && this.mDestFile.exists())
					this.mDestFile.delete();
				
				tmpDestFile = null;
			}
			
			tmpDestFile = this.mDestFile;
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (MalformedURLException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}

		return tmpDestFile;
	}
	
	/**
	 * Returns an existing cache path or null. For audio, missing keys become empty name parts, and
	 * any exception counts as not cached.
	 */
	public static String getCacheFilePath(Context context, HashMap<String, Object> file) {
		File destFile = null;
		
		try{
			if (CommonResource.isAudioType(file.get("FileType").toString())) {
				String linkID = "";
				String songID = "";
				String extension = "";
				if(file!=null){
					if(file.get("LinkID")!=null){
						linkID = file.get("LinkID").toString();
					}
					if(file.get("SongID")!=null){
						songID = file.get("SongID").toString();
					}
					if(file.get("Extension")!=null){
						extension = file.get("Extension").toString();
					}
					
				}
				destFile = new File(CommonResource.getAvailableCacheDir(), linkID + '-' + songID + '.' + extension);
			} else {
				destFile = new File(CommonResource.getAvailableCacheDir(), file.get("LinkID").toString());
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
		
		
		
		if(destFile != null && destFile.exists()) {
			return destFile.getPath();
		} else {
			return null;
		}
	}
}
