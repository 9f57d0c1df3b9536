/*
 * Queues file downloads and runs them one at a time on a single-thread pool, reporting progress
 * and state to one bound listener. A client binds, gets the service through DownloadServiceBinder,
 * registers a DownloadStatusListener, and passes lists of file-info maps to enqueue. Each map
 * becomes a DownloadTask and a bookkeeping entry in mDownloadTaskList that holds the task, its
 * status, the file item and the destination path. The worker checks disk space, the destination
 * folder, the network and write access. It then keeps an existing file, moves a cached copy or
 * fetches the file from the server, retries on failure, and records the file in a local database
 * on success. Entries are matched to file items by object reference, so callers must pass back the
 * same maps they enqueued.
 */
package com.zendavel.qmusic.mediacenter;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.qtshttpapi.util.PercentageListener;
import com.zendavel.common.sqldatabase.FileInfoListDatabaseManager;
import com.zendavel.common.util.StorageHelper;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.ToastErrorMessage;
import com.zendavel.qmusic.serverlogin.LoginServerInfo;
import com.zendavel.qmusic.setting.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;

public class DownloadService extends Service{
	/**
	 * Upper bound on counted retries per task; attempts made while the network is down or the
	 * connection type is not accepted do not raise retryTime.
	 */
	private static final int RETRY_TIMES = 100;
	
	/**
	 * Values stored under TASKLIST_STATUS: WAITING on enqueue and before each retry, DOWNLOADING
	 * once the folder is writable, then COMPLETED or FAILED; a failed disk-space check also
	 * records FAILED.
	 */
	public static final int DOWNLOADTASK_STATUS_WAITING 		= 1;
	public static final int DOWNLOADTASK_STATUS_DOWNLOADING		= 2;
	public static final int DOWNLOADTASK_STATUS_COMPLETED		= 3;
	public static final int DOWNLOADTASK_STATUS_CANCEL			= 4;
	public static final int DOWNLOADTASK_STATUS_FAILED			= -1;
	public static final int DOWNLOADTASK_STATUS_DISKSPACENOTENOUGH = -2;
	
	/**
	 * Codes sent to the listener; they carry no file or index, so a listener reads per-file state
	 * back through getDownloadListStatus or getDownloadItemStatus.
	 */
	public static final int NOTIFY_STATUS_CHANGE_TO_WAITING 	= 1;
	public static final int NOTIFY_STATUS_CHANGE_TO_DOWNLOADING	= 2;
	public static final int NOTIFY_STATUS_CHANGE_TO_COMPLETED	= 3;
	public static final int NOTIFY_STATUS_CHANGE_TO_FAILED	 	= -1;
	public static final int NOTIFY_QUEUE_CHANGED				= 0x1000;
	
	/**
	 * Keys of each bookkeeping map held in mDownloadTaskList.
	 */
	private static final String TASKLIST_TASK = "task";
	private static final String TASKLIST_STATUS = "status";
	private static final String TASKLIST_FILEITEM = "fileItem";
	private static final String TASKLIST_DOWNLOAD_PATH = "download_path";
	
	/**
	 * Compared with SystemConfig.DOWNLOAD_WRITE_RULE in run; only SKIP_EXISTING is tested, so any
	 * other value overwrites the destination.
	 */
	private static final int DOWNLOAD_RULE_OVERWRITE = 0 ;//fuer SystemConfig.DOWNLOAD_WRITE_RULE
	private static final int DOWNLOAD_RULE_SKIP_EXISTING = 1;//fuer SystemConfig.DOWNLOAD_WRITE_RULE

	/**
	 * With one worker, downloads run in submission order, so mCurrentDownloadFile and
	 * mPercentageProgress always describe the single running task.
	 */
	private static final int THREAD_POOL_SIZE = 1;

	/**
	 * Positions in this list are the indexes callers pass to deleteDownloadItem and
	 * getDownloadItemStatus; an entry is added before its task is submitted, so the worker's
	 * status updates can find it.
	 */
	private ArrayList<HashMap<String,Object>> mDownloadTaskList = new ArrayList<HashMap<String,Object>>();	
	private DownloadStatusListener mDownloadStatusListener = null;
	
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	
	private final IBinder mBinder = new DownloadServiceBinder();
	
	/**
	 * Set by the worker at the start of each attempt; stop compares against it to decide whether
	 * to abort the in-flight server transfer.
	 */
	private HashMap<String,Object> mCurrentDownloadFile;
	private MusicStationAPI mMusicStationAPI = null;
	
	/**
	 * Written by DownloadServerPercentageListener during a server fetch and reset to 0 at the
	 * start of every attempt.
	 */
	private int mPercentageProgress = 0;
	
	/**
	 * Destination used only by tasks whose own downloadPath is empty; replaced by
	 * changeAllIncompletedTaskDownloadPath.
	 */
	private String mDownloadFolderPath = SystemConfig.DOWNLOAD_FOLDER_PATH;
	/**
	 * Folder last checked with StorageHelper.canWrite, with the result kept in
	 * mDownloadFolderPathCanWrite, so the check is repeated only when the destination changes.
	 */
	private String mPreviousDownloadFolderPath ="";
	private boolean mDownloadFolderPathCanWrite = true;

	private LinkedList<HashMap<String,Object>> mDownloadTaskListLinked = new LinkedList<HashMap<String, Object>>();
	

 	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Tasks and stop both call this client, so it must exist before any download is enqueued.
		mMusicStationAPI = new MusicStationAPI(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		// Flags every task cancelled and aborts the current transfer before shutdownNow interrupts
		// the worker and drops queued tasks.
		for(int i = 0 ; i < mDownloadTaskList.size() ; i++) {
			((DownloadTask)mDownloadTaskList.get(i).get(TASKLIST_TASK)).stop((HashMap<String,Object>)mDownloadTaskList.get(i).get(TASKLIST_FILEITEM));
		}
		mThreadPool.shutdownNow();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	/**
	 * Locks on the service, the same monitor as the synchronized queue methods; a null or empty
	 * list leaves the queue unchanged and sends no notification.
	 */
	public void enqueue(ArrayList<HashMap<String,Object>> downloadList, int action) {

		synchronized(this){
			if(downloadList!=null && downloadList.size()>0){
				enqueueDownloadList(downloadList);
				notifyChange(NOTIFY_QUEUE_CHANGED);
			}			
		}			
	}
	
	public void setOnStatusChangeListener(DownloadStatusListener listener) {
		this.mDownloadStatusListener = listener;
	}
	
	/**
	 * Returns 0 both when the first entry is current and when no entry matches the running file
	 * item.
	 */
	public int getCurrentFileIndex() {
		int currentIndex = 0;
		
		for(int i = 0 ; i < mDownloadTaskList.size() ; i++) {
			HashMap<String,Object> fileItem = (HashMap<String,Object>)mDownloadTaskList.get(i).get(TASKLIST_FILEITEM);
			
			if(fileItem == mCurrentDownloadFile) {
				currentIndex = i;
				break;
			}
		}
		
		return currentIndex;
	}
	
	/**
	 * New list of the same file-item map objects, in queue order.
	 */
	public ArrayList<HashMap<String,Object>> getDownloadFileList() {
		ArrayList<HashMap<String,Object>> itemList = new ArrayList<HashMap<String,Object>>();
		
		for(int i = 0 ; i < mDownloadTaskList.size() ; i++) {
			HashMap<String,Object> fileItem = (HashMap<String,Object>)mDownloadTaskList.get(i).get(TASKLIST_FILEITEM);
			
			itemList.add(fileItem);
		}

		return itemList;
	}
	
	/**
	 * Stays 0 for files that were skipped or moved from the cache, since only the server fetch
	 * reports progress.
	 */
	public int getPercentageInfo() {
		return mPercentageProgress;
	}
	
	public synchronized void clearAllDownloadList() {
		// Cancelling first lets a running task leave its retry loop and aborts the current
		// transfer before the pool is replaced.
		for(int i = 0 ; i < mDownloadTaskList.size() ; i++) {
			DownloadTask currentTask = (DownloadTask)mDownloadTaskList.get(i).get(TASKLIST_TASK);
			currentTask.stop((HashMap<String,Object>)mDownloadTaskList.get(i).get(TASKLIST_FILEITEM));	
		}
		// After shutdownNow the pool drops queued tasks, and a replacement pool takes later downloads.
		mThreadPool.shutdownNow();
		mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		mDownloadTaskList.clear();
		notifyChange(NOTIFY_QUEUE_CHANGED);			
	}
	
	/**
	 * Acts only if the entry at position holds this exact fileItem; a stale position that points
	 * at another item removes nothing and sends no notification.
	 */
	public synchronized void deleteDownloadItem(HashMap<String,Object> fileItem, int position) {
		DebugLog.log("positiondeleteDownloadItem: pos = "+position);
		HashMap<String,Object> pedningItem =  (HashMap<String,Object>)mDownloadTaskList.get(position).get(TASKLIST_FILEITEM); 
		if(pedningItem !=null && pedningItem == fileItem){
			DownloadTask downloadTaskItem = (DownloadTask)mDownloadTaskList.get(position).get(TASKLIST_TASK);
			if(downloadTaskItem !=null){
				downloadTaskItem.stop(fileItem);
				// ThreadPoolExecutor.remove drops the task only while it is still queued; a
				// running task ends through the cancel flag set by stop.
				mThreadPool.remove(downloadTaskItem);
				if((Integer)mDownloadTaskList.get(position).get(TASKLIST_STATUS)!=DOWNLOADTASK_STATUS_COMPLETED){
					Integer status = (Integer)mDownloadTaskList.get(position).get(TASKLIST_STATUS);
				}
				mDownloadTaskList.remove(position);
			}
			notifyChange(NOTIFY_QUEUE_CHANGED);
		}		
	}
	
	public synchronized void clearCompletedTask()
	{
		if(mDownloadTaskList != null)
		{
			// Walks backwards so removing index i does not shift entries still to be visited;
			// statuses [3,3,1] become [1]. Only bookkeeping is removed, because completed tasks
			// are no longer in the pool.
			for(int i = mDownloadTaskList.size()-1; i >= 0; i--){
				if((Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS) == DOWNLOADTASK_STATUS_COMPLETED){
					mDownloadTaskList.remove(i);
				}
			}
			notifyChange(NOTIFY_QUEUE_CHANGED);
		}
	}
	
	/**
	 * Counts only WAITING entries; DOWNLOADING and FAILED ones are not included.
	 */
	public int getUncompletedTaskCount()
	{
		int unCompletedCount = 0;
		if(mDownloadTaskList != null)
		{
			for(int i = 0; i < mDownloadTaskList.size(); i++)
			{
				if((Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS) == DOWNLOADTASK_STATUS_WAITING){
					unCompletedCount++;
				}
			}
		}
		return unCompletedCount;
	}
	
	/**
	 * Counts WAITING plus FAILED entries; isWorking is based on this count.
	 */
	public int getFailedAndWaitingTaskCount()
	{
		int unCompletedCount = 0;
		if(mDownloadTaskList != null)
		{
			for(int i = 0; i < mDownloadTaskList.size(); i++){
				if((Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS) == DOWNLOADTASK_STATUS_WAITING || (Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS) == DOWNLOADTASK_STATUS_FAILED){
					unCompletedCount++;
				}
			}
		}
		return unCompletedCount;
	}
	
	public ArrayList<Integer> getDownloadListStatus()
	{
		ArrayList<Integer> downloadListStatus = new ArrayList<Integer>();
		if(mDownloadTaskList != null)
		{			
			for(int i=0;i<mDownloadTaskList.size();i++){		
				downloadListStatus.add((Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS));
			}
		}
		return downloadListStatus;
	}
	
	/**
	 * A position outside the list throws IndexOutOfBoundsException.
	 */
	public int getDownloadItemStatus(int position){		
		return (Integer)mDownloadTaskList.get(position).get(TASKLIST_STATUS);		
	}
	
	public boolean IsAllListDownloadCompleted(){		
		// Based on the pool rather than on the status list, so finished or failed entries do not
		// count; getActiveCount is an approximate figure.
		int taskCount = mThreadPool.getActiveCount()+ mThreadPool.getQueue().size();
		DebugLog.log("IsAllListDownloadCompletedmThreadPool.getActiveCount() = "+ mThreadPool.getActiveCount());
		DebugLog.log("IsAllListDownloadCompletedmThreadPool.getQueue().size() = "+ mThreadPool.getQueue().size());
		// completed when there are no running and no queued tasks
		return (mThreadPool.getActiveCount()+ mThreadPool.getQueue().size())>0?false:true;
	}
	
	/**
	 * Runs the callback on the calling thread, which is the worker thread for every per-file
	 * status change.
	 */
	private void notifyChange(int status) {
		if(mDownloadStatusListener!=null){
			mDownloadStatusListener.notifyChange(status);
		}		
	}
	
	private void enqueueDownloadList(ArrayList<HashMap<String,Object>> downloadList) {
		if(downloadList != null && downloadList.size() > 0){
			if(mDownloadTaskList == null) {
				mDownloadTaskList = new ArrayList<HashMap<String,Object>>();
			}
			if(mDownloadTaskList != null){
				for(int i = 0 ; i < downloadList.size() ; i++) {
					// Each task gets the configured folder fixed at enqueue time, so later changes
					// to mDownloadFolderPath do not reach it until
					// changeAllIncompletedTaskDownloadPath resets its path.
					DownloadTask downloadTask = new DownloadTask(downloadList.get(i), SystemConfig.DOWNLOAD_FOLDER_PATH);
					
					HashMap<String,Object> downloadTaskHashMap = new HashMap<String,Object>();
					downloadTaskHashMap.put(TASKLIST_TASK, downloadTask);
					downloadTaskHashMap.put(TASKLIST_STATUS, DOWNLOADTASK_STATUS_WAITING);
					downloadTaskHashMap.put(TASKLIST_FILEITEM, downloadList.get(i));
					downloadTaskHashMap.put(TASKLIST_DOWNLOAD_PATH, SystemConfig.DOWNLOAD_FOLDER_PATH);
					mDownloadTaskList.add(downloadTaskHashMap);	
			
					mThreadPool.execute(downloadTask);
				}
			}
		}		
	}
	
	/**
	 * Finds the entry by reference equality; an item that is no longer in the list, for example
	 * one deleted while it ran, is ignored.
	 */
	private synchronized void updateDownloadTaskStatus(HashMap<String,Object> fileItem, int status) {
		int position = -1;
		
		for(int i = 0 ; i < mDownloadTaskList.size() ; i++) {
			HashMap<String,Object> fileItemTask = (HashMap<String,Object>)mDownloadTaskList.get(i).get(TASKLIST_FILEITEM);
			
			if(fileItemTask ==  fileItem) {
				position = i;
				break;
			}
		}
		
		if(position > -1) {
			int currentStatus = (Integer)mDownloadTaskList.get(position).get(TASKLIST_STATUS);
			if(currentStatus != status) {
				mDownloadTaskList.get(position).put(TASKLIST_STATUS, status);	
			}
		}	
	}
	
	private void writeFileInfoIntoDB(HashMap<String,Object> fileInfo) {
		ContentValues values = new ContentValues();
		
		// server_id comes from the stored login info, so every row is tied to the server that is
		// currently logged in.
		values.put("server_id", (String) LoginServerInfo.readLoginServerInfo(this).get("id"));		
		values.put("FileName",(String) fileInfo.get("FileName"));
		values.put("FileType",(String) fileInfo.get("FileType"));
		values.put("Extension",(String) fileInfo.get("Extension"));
		values.put("LinkID",(String) fileInfo.get("LinkID"));
		values.put("SongID",(String) fileInfo.get("SongID"));
		values.put("ImagePath",(String) fileInfo.get("ImagePath"));
		values.put("audio_playtime",(String) fileInfo.get("audio_playtime"));
		values.put("Title",(String) fileInfo.get("Title"));
		values.put("Artist",(String) fileInfo.get("Artist"));
		values.put("Album",(String) fileInfo.get("Album"));
		values.put("Tracknumber",(String) fileInfo.get("Tracknumber"));
		values.put("Genre",(String) fileInfo.get("Genre"));
		values.put("Year",(String) fileInfo.get("Year"));
		values.put("favorite",(String) fileInfo.get("favorite"));

		FileInfoListDatabaseManager sqliteFilelist = new FileInfoListDatabaseManager(this , "qmusic_db", null, 2);
		// Upsert keyed on FileName: no matching row inserts, otherwise the existing row is
		// updated; a null cursor writes nothing, but the database is still closed.
		Cursor cursor = sqliteFilelist.queryByFileName((String) fileInfo.get("FileName"));
		
		if(cursor!=null) {
			cursor.moveToFirst();
			int num = cursor.getCount();
			if (num == 0){
				sqliteFilelist.insert(values);
			}
			else {
				sqliteFilelist.update(values, (String) fileInfo.get("FileName"));
			}
			cursor.close();
		}
				
		sqliteFilelist.close();
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test. With base /sdcard/Music/, the
	 * name "../x.mp3" resolves to /sdcard/x.mp3 and is rejected. The trailing separator stops a
	 * sibling such as /sdcard/Music2 from matching, and an IOException counts as outside.
	 */
	private boolean isInsideFolder(String folderPath, File file) {
		try {
			String base = new File(folderPath, ".").getCanonicalPath();
			if(!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			DebugLog.log(e);
			return false;
		}
	}
	
	/**
	 * True while any entry is waiting or has failed.
	 */
	public synchronized boolean isWorking(){
		return getFailedAndWaitingTaskCount()>0?true:false;
	}

	/**
	 * With downloadContinue false, only the default folder changes. Otherwise each task is pulled
	 * from the queue, a downloading one is stopped, and every entry that is not completed is reset
	 * to WAITING with the new path and resubmitted. An exception stops the loop and leaves the
	 * later entries as they were.
	 */
	public synchronized void changeAllIncompletedTaskDownloadPath(String downloadPath, boolean downloadContinue){
 		mDownloadFolderPath = downloadPath;
 		
 		if(downloadContinue ==false || mDownloadTaskList == null){
 			return;
 		}
 		try{
 			for(int i = 0; i < mDownloadTaskList.size(); i++){
	 			DownloadTask downloadTask = (DownloadTask)mDownloadTaskList.get(i).get(TASKLIST_TASK);
	 			if((Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS) == DOWNLOADTASK_STATUS_DOWNLOADING)
	 				downloadTask.stop((HashMap<String,Object>)mDownloadTaskList.get(i).get(TASKLIST_FILEITEM));	 
	 			
	 			mThreadPool.remove(downloadTask);
				if((Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS) == DOWNLOADTASK_STATUS_FAILED || (Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS) == DOWNLOADTASK_STATUS_DOWNLOADING || (Integer)mDownloadTaskList.get(i).get(TASKLIST_STATUS) == DOWNLOADTASK_STATUS_WAITING){					
					mDownloadTaskList.get(i).put(TASKLIST_STATUS, DOWNLOADTASK_STATUS_WAITING);
					mDownloadTaskList.get(i).put(TASKLIST_DOWNLOAD_PATH, mDownloadFolderPath);
					downloadTask.setDownloadPath(mDownloadFolderPath);
					mThreadPool.execute(downloadTask);
				}
	 		}
 		}catch(Exception e){
 			DebugLog.log(e);
 		}
		
	}
	
	public interface DownloadStatusListener {
		public void notifyChange(int status);
	}

	class DownloadServerPercentageListener implements PercentageListener {

		@Override
		public void notifyProgress(int percent) {
			mPercentageProgress = percent;
		}
		
	}
	
	public class DownloadServiceBinder extends Binder {
		public DownloadService getService() {
            return DownloadService.this;
        }
    }
	
	public class DownloadTask implements Runnable {
		private HashMap<String,Object> downloadFile;
		private boolean cancel = false;
		private String downloadPath = "";

		public DownloadTask(HashMap<String,Object> downloadFile) {
			this.downloadFile = downloadFile;
		}
		public DownloadTask(HashMap<String,Object> downloadFile, String downloadPath) {
			this.downloadFile = downloadFile;
			this.downloadPath = downloadPath;
		}

		public void run() {
            boolean retry = false;
            int retryTime = 0;
			// Clearing the flag lets a task that was stopped and resubmitted run again; a stop
			// that arrives after this point still ends the loop at the next check.
			cancel = false;
		    do{
		    	if(!this.cancel){
		    		mCurrentDownloadFile = downloadFile;
		    		mPercentageProgress = 0;
		    		
		    		// A disk-space failure ends the task without retry and shows a toast through
		    		// downloadTaskHandler, because run is on a worker thread.
		    		if(CommonResource.checkDiskSpaceAvailable(this.downloadFile)==false){
	            		updateDownloadTaskStatus(this.downloadFile, DOWNLOADTASK_STATUS_FAILED);
	            		notifyChange(NOTIFY_STATUS_CHANGE_TO_FAILED);
	    				Message msg = Message.obtain();
	                    msg.obj=R.string.str_disk_space_not_enough;
	                    DownloadService.this.downloadTaskHandler.sendMessage(msg);	    					
	    				return;	    			
	            	}
		    		
		    		String ext = (String)downloadFile.get("Extension");
		    		String linkID = (String)downloadFile.get("LinkID");
		    		String fileName = (String)downloadFile.get("FileName");
		    		File destFile;

		    		// An empty FileName is replaced by a timestamp name built from the pattern
		    		// plus the extension.
		    		if(fileName.equals("")){
		    			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss");
			    		Date curDate = new Date(System.currentTimeMillis());
			    		String strCurDate = formatter.format(curDate);
		    			fileName = strCurDate + "." + ext;
		    		}
		    		String destPath = mDownloadFolderPath;
		    		// A per-task path set at enqueue time or by
		    		// changeAllIncompletedTaskDownloadPath overrides the service-wide folder.
		    		if(!downloadPath.equals("")){
		    			destPath = downloadPath;
		    		}
		    		destFile = new File(destPath, fileName);
		    		// A file name that resolves outside destPath fails at once, without a retry.
		    		if(!isInsideFolder(destPath, destFile)){
		    			notifyChange(NOTIFY_STATUS_CHANGE_TO_FAILED);
		    			updateDownloadTaskStatus(this.downloadFile, DOWNLOADTASK_STATUS_FAILED);
		    			return;
		    		}
		    		int result = -1;
		    		if(NetworkCheck.networkIsAvailable(DownloadService.this)){
			    		// When WIFI_ONLY is set and the connection type is 3, the attempt sleeps 3
			    		// s instead of downloading; result stays -1, so the retry branch runs.
			    		if((SystemConfig.WIFI_ONLY) && NetworkCheck.getConnectiveType() == 3 ){
			    			Message msg = Message.obtain();
			                msg.obj=R.string.str_wifi_only_descriptor;
			                
				    		try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								DebugLog.log(e);
							}
			    		}
			    		else{
			    			
			    			// The canWrite result is reused while consecutive tasks write to the
			    			// same folder.
			    			if(destPath.equals(mPreviousDownloadFolderPath)==false){
			    				mDownloadFolderPathCanWrite = StorageHelper.canWrite(destPath);
			    				mPreviousDownloadFolderPath =destPath;
			    			}
			    				
			    			if(mDownloadFolderPathCanWrite){
			    				updateDownloadTaskStatus(this.downloadFile, DOWNLOADTASK_STATUS_DOWNLOADING);
					    		// A skipped existing file counts as success (result 0), so it is
					    		// still marked COMPLETED and written to the database.
					    		if(SystemConfig.DOWNLOAD_WRITE_RULE==DOWNLOAD_RULE_SKIP_EXISTING && destFile.exists()){
					    			result = 0;
					    			DebugLog.log("Dowload write rule = SKIP");
					    		}else{
					    			
					    			String cacheDestPath = StorageHelper.getCacheDirectory(getApplicationContext()).getPath();
					    			// A cached copy found under the name from
					    			// getCahceFileNameSha256 replaces the destination instead of
					    			// being downloaded again; if the move throws, result stays -1
					    			// and the attempt is retried.
					    			String cacheFileName = CommonResource.getCahceFileNameSha256(downloadFile);
		
					    			File cacheDestFile = new File(cacheDestPath, cacheFileName);
					    			if(cacheDestFile.exists()){//move from cache
					    				try {
					    					if(destFile.exists())
					    						destFile.delete();
											FileUtils.moveFile (cacheDestFile, destFile);
											result = 0;											
										} catch (IOException e) {
											DebugLog.log(e);
										}
					    				
					    			}else{
					    				result = mMusicStationAPI.getFileFromServer(destFile, ext, linkID, new DownloadServerPercentageListener());
					    			}
					    		}
	
					    		DebugLog.log("Dowload service result = " + result+" dest file: "+destFile.getAbsolutePath());
			    			}			    			
			    			else {
			    				// destination folder is not writable
			    				result = -16;
			    			}
			    		}
		    		}
		    		else{
		    			// When no network is available, the attempt waits 3 s and result stays -1,
		    			// which takes the retry branch.
		    			try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							DebugLog.log(e);
						}		    		
		    		}

		    		// Worked case: with result -1, the network up and WIFI_ONLY off, retryTime
		    		// goes 0→1, the entry returns to WAITING and the loop repeats. After 100
		    		// counted retries, a nonzero result falls to the final else and is marked
		    		// FAILED. Code -16 fails at once. While the network stays down, retryTime does
		    		// not grow, so the task keeps looping every 3 s until it is cancelled.
		    		if(result != 0 && retryTime < RETRY_TIMES){
		    			if(result == -16){
		    				notifyChange(NOTIFY_STATUS_CHANGE_TO_FAILED);
		    				updateDownloadTaskStatus(this.downloadFile, DOWNLOADTASK_STATUS_FAILED);
		    				retry = false;
		    			}else{
		    				retry = true;
						    notifyChange(NOTIFY_STATUS_CHANGE_TO_WAITING);
							updateDownloadTaskStatus(this.downloadFile, DOWNLOADTASK_STATUS_WAITING);
							if(NetworkCheck.networkIsAvailable(DownloadService.this)){
								if(!SystemConfig.WIFI_ONLY || (SystemConfig.WIFI_ONLY && NetworkCheck.getConnectiveType() == 2 )){
									retryTime++;
								}										
							}
		    			}
		    		}
		    		else if(result == 0){
		    			retry = false;
					    notifyChange(NOTIFY_STATUS_CHANGE_TO_COMPLETED);
						updateDownloadTaskStatus(this.downloadFile, DOWNLOADTASK_STATUS_COMPLETED);
						// The database row is written only on success, and that includes skipped
						// and cache-moved files.
						writeFileInfoIntoDB(downloadFile);
		    		}
		    		else{
		    			notifyChange(NOTIFY_STATUS_CHANGE_TO_FAILED);
		    			updateDownloadTaskStatus(this.downloadFile, DOWNLOADTASK_STATUS_FAILED);
		    			retry = false;
		    		}
		    	}
		    	else
		    		retry = false;
		    }
		    while(retry);
		}
		
		/**
		 * Sets the flag checked at the top of each loop pass; the server transfer is aborted only
		 * when the passed item is the one currently running.
		 */
		public void stop(HashMap<String,Object> downloadFile) {
			cancel = true;
			
			if(mCurrentDownloadFile == downloadFile) {
				mMusicStationAPI.cancelGetFileFromServer();
			}
		}
		
		public void setDownloadPath(String downloadPath) {
			this.downloadPath = downloadPath;
		}
	}
	/**
	 * A Handler created during service construction is bound to the main thread's looper, so
	 * toasts requested by worker messages run on the UI thread; msg.obj carries a string resource
	 * id.
	 */
	private Handler downloadTaskHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
                if( msg == null || msg.obj == null) {
                        return;
                }
                
                DebugLog.log("downloadTaskHandler.handleMessage()");                
            	int resourceID = (Integer)msg.obj;               
            	ToastErrorMessage.makeText(DownloadService.this, resourceID, Toast.LENGTH_SHORT);  
                                
        }};
}
