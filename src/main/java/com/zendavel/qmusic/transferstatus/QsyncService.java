/*
 * Keeps an auto-upload queue of camera photos and videos, fed from the device media store, and
 * offers static controls over that queue. On INIT, which onStartCommand posts to a private handler
 * thread, it loads the server from the server controller and queues media whose ids passed the
 * last saved id for each observed table. It then registers content observers that call
 * notifyImageVideoContentChanged for new items, and it may start a background scan of existing
 * DCIM media. Bulk queue actions from the static API are posted to a second status handler thread
 * so they run one at a time, or they run inline when that thread does not exist yet. Most state is
 * static and shared by the service instance, both handler threads and outside callers, and code
 * that walks mServerList locks it first. The latest media id for each table, and the pause,
 * Wi-Fi-only and overwrite choices, live in the qmusic_preferences SharedPreferences file.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.qnapcomm.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.definevalue.QCL_FileTransferPolicy;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class QsyncService extends Service implements ImageVideoContentUpdateListener {
	private static final String TAG = "QsyncService - ";
	public static final String SERVICE_NAME = "QsyncService";
		
	public static final int MEDIA_TYPE_IMAGE = 1;
	
	public static final Uri[] OBSERVED_IMAGE_URIS = {MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
	public static final Uri[] OBSERVED_VIDEO_URIS = {MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
	/**
	 * Holds four entries, two video tables followed by two image tables. The static block below
	 * fills it, which works because this field is declared, and so allocated, before that block
	 * runs.
	 */
	public static final Uri OBSERVED_MEDIA_URIS[] = new Uri[OBSERVED_IMAGE_URIS.length + OBSERVED_VIDEO_URIS.length]; // array concatenation
	
	/**
	 * The servers that media is uploaded to. INIT fills it with at most one entry, and DEINIT and
	 * actionRemoveTasksByServer empty it. Code that walks it locks on the list itself.
	 */
	private static ArrayList<QCL_Server> mServerList = new ArrayList<QCL_Server>();
	
	/**
	 * Created once during INIT when a server exists, and set back to null by DEINIT. The observers
	 * and the existing-media scan that add tasks are set up only after it exists.
	 */
	private static QsyncUploadTaskManager mCameraUploadManager = null;
	
	private static Context mAppContext = null;
	
	/**
	 * False while INIT or the existing-media scan is running. Both set it back to true when they
	 * end, even after an exception.
	 */
	private static boolean mIsReady = true;
	/**
	 * Number of DCIM images plus videos found by the last existing-media scan. It stays 0 until a
	 * scan runs.
	 */
	private static int mFakedMediaTotalCount = 0;
	
	/**
	 * Runs the INIT and DEINIT messages. It is static, so it outlives a single service instance
	 * and a later onCreate reuses it.
	 */
	private static HandlerThread mHandlerThread = null;
	private static Handler mHandler = null;
	/**
	 * Runs the STATUS_* actions one message at a time, in the order they were posted.
	 */
	private static HandlerThread mStatusHandlerThread = null;
	private static Handler mStatusHandler = null;
	private static final int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
	private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
	private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
	private static final int STATUS_STOP_ALL_TASKS = 3;
	private static final int STATUS_PAUSE_ALL_TASKS = 4;
	private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
	private static final int STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
	private static final int STATUS_REMOVE_ALL_TASKS = 7;
	private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
	private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = 9;
	private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 10;
	private static final int STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID = 11;
	private static final int STATUS_REMOVE_TASKS_BY_SERVER = 12;
	// guards the status actions against running while another one is in progress
	private static boolean mPrevoiusActionCompleted = true;
	
	/**
	 * Message codes for mHandler. They overlap the STATUS_* values without conflict because the
	 * two handlers are separate.
	 */
	public static final int INIT = 0;
	public static final int DEINIT = 1;
	
	/**
	 * Set in INIT's finally block and cleared in DEINIT's. While it is true, INIT returns right
	 * after repeating its tunnel and cloud-link setup.
	 */
	private static boolean mIsInited = false;
	
	// videos first, then images
	static {
		// Fills indexes 0 and 1 from the video tables and 2 and 3 from the image tables, so the
		// setup, catch-up and observer loops handle videos before images.
		int i = 0;
		int index = 0;
		
		for(i = 0; i < OBSERVED_VIDEO_URIS.length; i++) { OBSERVED_MEDIA_URIS[index++] = OBSERVED_VIDEO_URIS[i]; }
		for(i = 0; i < OBSERVED_IMAGE_URIS.length; i++) { OBSERVED_MEDIA_URIS[index++] = OBSERVED_IMAGE_URIS[i]; }
	}

	private final MyBinder mBinder = new MyBinder();
	
	private ContentResolver mContentResolver = null;
	
	/**
	 * Maps each server id to the thread scanning existing media for it. DEINIT interrupts that
	 * thread and stores null, so a later INIT may start a new scan.
	 */
	private HashMap<String, Thread> mAddExistingPhotoToDatabaseThreadHashMap = new HashMap<String, Thread>();
	/**
	 * Observers registered by INIT, kept so they can be unregistered before re-registering and
	 * again on DEINIT.
	 */
	private ArrayList<QsyncMediaTableObserver> mMediaObservers = new ArrayList<QsyncMediaTableObserver>();
	
	/**
	 * doUpdate is not used. Every call recomputes the counts, and any exception is logged instead
	 * of reaching the caller.
	 */
	public void showNotification(boolean doUpdate)
	{	
		try
		{
			showNotificationInfo();				
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}
	}
	
	public static boolean isReady() {
		return mIsReady;
	}

	/**
	 * Counts as working when the pause flag is 0 and the stored incomplete count, a decimal string
	 * written by showNotificationInfo, is above 0. Before onCreate has stored the application
	 * context, it returns false.
	 */
	public static boolean isWorking(){
		if(mAppContext != null) {
			int paused = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
			return paused == 0 && (TransferStatusUtil.getAutoPhotoUploadIncompleteCount()!=null && Integer.valueOf(TransferStatusUtil.getAutoPhotoUploadIncompleteCount()).intValue()>0);
		}
		else
			return false;
	}
	
	/**
	 * Only sets the shared pause flag, with a synchronous commit, and does nothing before the
	 * service has been created. Running tasks are not touched here, but new items found by the
	 * observers are saved as paused while the flag is 1.
	 */
	public static void pause() {
		if(mAppContext != null)
			mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("pause_photo_auto_upload", 1).commit();
	}
	
	/**
	 * Clears the pause flag. Tasks already saved as paused are not restarted here.
	 */
	public static void resume() {
		if(mAppContext != null)
			mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("pause_photo_auto_upload", 0).commit();
	}
	
	/**
	 * Counts the manager's task list, publishes the totals as strings, and then refreshes the
	 * system notification when uploads remain. Example: 10 tasks, 6 with status 2 and 1 with
	 * status 6, give total 10, success 7 and incomplete 3. A null list publishes 0, 0 and 0.
	 */
	public static void showNotificationInfo() {
		int fileItemTotalCount;
		int fileItemSuccessCount;
	    int fileItemIncompleteCount;
		ArrayList<QsyncUploadTask> uploadList = QsyncUploadTaskManager.getTaskList();
		int i;
		
		fileItemTotalCount = 0;
		fileItemSuccessCount = 0;
		fileItemIncompleteCount = 0;
		
		if(uploadList != null)
		{	
			fileItemTotalCount = uploadList.size();
			DebugLog.log(TAG+"fileItemTotalCount: "+fileItemTotalCount);
			
			for(i=0; i<fileItemTotalCount; i++)
			{
				// status 2 and 6 count as completed
				if(uploadList.get(i).getStatus() == 2 ||
                   uploadList.get(i).getStatus() == 6)
				{
					fileItemSuccessCount++;
				}
			}
			
			fileItemIncompleteCount = fileItemTotalCount - fileItemSuccessCount;
			DebugLog.log(TAG+"fileItemTotalCount: "+fileItemTotalCount+", fileItemSuccessCount: "+fileItemSuccessCount);
		}
		
		TransferStatusUtil.setAutoPhotoUploadInfo(Integer.toString(fileItemTotalCount), Integer.toString(fileItemSuccessCount), Integer.toString(fileItemIncompleteCount));
		
		if(mAppContext != null) {
			
			int paused = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
		
			// updateNotification ends up true exactly when at least one server is listed and the
			// pause flag is 0. The loop reads nothing from each server.
			boolean updateNotification = false;
			if (mServerList.size() > 0){
				synchronized(mServerList) {
				for(QCL_Server server:mServerList){
					if(paused==0) {
						updateNotification = true;
					}
				}
				}
			}
			
			// With no servers, a set pause flag or no incomplete tasks, the counts are still
			// stored but the notification is left as it is.
			if(updateNotification && fileItemIncompleteCount>0)
			{
				DebugLog.log(TAG+"updateNotification");
				TransferStatusUtil.updateNotification(mAppContext, false);
			}
		}
	}
	
	/**
	 * Takes the task out of the running set and the task list, wakes the upload thread so it sees
	 * the change, and then recomputes the published counts.
	 */
	public static void removeTask(QsyncUploadTask task) {
		QsyncUploadTaskManager.removeRunningTask(task);
		QsyncUploadTaskManager.removeTask(task);
		QsyncUploadTaskManager.notifyUploadManagerThread();			
		showNotificationInfo();
	}
	
	/**
	 * A null task is ignored. The task leaves the running set, gets status 5 and is saved as
	 * paused, all before the upload thread is woken.
	 */
	public static void stopTask(QsyncUploadTask task) {
		if(task != null) {
			QsyncUploadTaskManager.removeRunningTask(task);
			task.setStatus(5);
			QsyncUploadTaskManager.pauseTaskInDatabase(mAppContext, task);
			QsyncUploadTaskManager.notifyUploadManagerThread();
		}
	}
	
	/**
	 * A null task is ignored. retry() runs on the in-memory task before startTaskInDatabase saves
	 * it, and then the upload thread is woken and the counts are refreshed.
	 */
	public static void startTask(QsyncUploadTask task) {
		if(task != null) {
			task.retry();
			QsyncUploadTaskManager.startTaskInDatabase(mAppContext, task);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			showNotificationInfo();
		}
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		DebugLog.log(TAG+"onBind() called");
		return mBinder;
	}
	
	/**
	 * Every start posts INIT. Repeated starts do little because INIT returns early once mIsInited
	 * is set. START_STICKY asks the system to recreate the service after it is killed, which runs
	 * onCreate and this method again. The intent is never read, so a null intent does no harm.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log(TAG+"onStartCommand() called");
        if(mHandler != null && mHandlerThread != null) {
        	mHandler.sendEmptyMessage(INIT);
        }
        
        return START_STICKY;
    }
	
	@Override
	public void onStart(Intent intent, int startId) {
        DebugLog.log(TAG+"onStart() called");
        super.onStart(intent, startId);
    }

	/**
	 * Only the first instance stores the application context and builds the two handler threads,
	 * and later instances reuse them because they are static. onCreate runs before onStartCommand,
	 * so mHandler exists by the time INIT is posted.
	 */
	@Override
	public void onCreate() {		
		DebugLog.log(TAG+"onCreate() called");
		
		super.onCreate();
		
		if(mAppContext == null) {
			mAppContext = getApplicationContext();
		}
        
        if(mHandlerThread == null && mHandler == null) {
        	mHandlerThread = new HandlerThread("QsyncServiceHandlerThread");
        	mHandlerThread.start();
        
        	mHandler = new Handler(mHandlerThread.getLooper())
        	{

				@Override
				public void handleMessage(Message msg) {
					switch(msg.what) {
					case INIT:
						// The runnables run directly on this handler thread, not on new threads,
						// so INIT and DEINIT never overlap.
						new doInitializeQsyncServiceRunnable().run();
						break;
					case DEINIT:
						new doDeinitializeQsyncServiceRunnable().run();
						break;
					}
				}
        		
        	};
        }
        
        if(mStatusHandlerThread == null && mStatusHandler == null) {
        	mStatusHandlerThread = new HandlerThread("autoUploadServiceStatusHandlerThread");
        	mStatusHandlerThread.start();
        
        	mStatusHandler = new Handler(mStatusHandlerThread.getLooper())
	    	{
	
				@Override
				public void handleMessage(Message msg) {
					DebugLog.log(TAG+"Status Handler: "+msg.what);
					switch(msg.what)
					{
					case STATUS_START_ALL_INCOMPLETED_TASKS:
						actionStartAllIncompletedTasks();
						break;
					case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
						actionStartAllIncompletedTasksForce3G();
						break;
					case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS:
						actionStartAllOverwriteSkippedTasks();
						break;
					case STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS:
						actionStartAllIncompleteAndSkippedTasks();
						break;
					case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:
						actionStartAllIncompletedWifiPausedTasks();
						break;
					case STATUS_STOP_ALL_TASKS:
						actionStopAllTasks();
						break;
					case STATUS_PAUSE_ALL_TASKS:
						actionPauseAllTasks();
						break;
					case STATUS_REMOVE_ALL_COMPLETED_TASKS:
						actionRemoveAllCompletedTasks();
						break;
					case STATUS_REMOVE_ALL_TASKS:
						actionRemoveAllTasks();
						break;
					case STATUS_CANCEL_ALL_RUNNING_TASKS:
						actionCancelAllRunningTasks();
						break;
					case STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
						changeAllIncompletedTaskPolicy();
						break;
					case STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID:
						{
							// The uri path and the id arrive in obj and arg1, packed this way by
							// updateLatestMediaIdToPreference.
							String uriPath = (String)msg.obj;
							int maxId = msg.arg1;
							
							actionUpdateLatestMediaIdToPreference(uriPath, maxId);
						}
						break;
					case STATUS_REMOVE_TASKS_BY_SERVER:
						{
							String serverID = (String)msg.obj;
							actionRemoveTasksByServer(serverID);
						}
						break;
					}
				}
	        };
        }
	}

	/**
	 * Only posts DEINIT. Teardown happens later on the handler thread, which is not quit here, so
	 * a new instance can post INIT to it.
	 */
	@Override
	public void onDestroy() {
		DebugLog.log(TAG+"onDestroy() called");
		
		try
		{
			if(mHandler != null && mHandlerThread != null) {
	        	mHandler.sendEmptyMessage(DEINIT);
	        }
			
			super.onDestroy();
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
	}

	@Override
	public void onLowMemory() {
		DebugLog.log(TAG+"onLowMemory() called");
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		DebugLog.log(TAG+"onRebind() called");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DebugLog.log(TAG+"onUnbind() called");
		return super.onUnbind(intent);
	}

	/**
	 * Returns a new list holding the sorted tasks, so callers can add to or remove from it without
	 * changing the manager's list.
	 */
	public static ArrayList<QsyncUploadTask> getUploadList() {
		ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();
		taskList.addAll(QsyncUploadTaskManager.getSortedTaskList());
		
		return taskList;
	}
	
	
	/**
	 * Like each public bulk action below, this posts a message when the status thread exists and
	 * otherwise runs the action on the caller's thread, as happens before the first onCreate.
	 */
	public static void removeAllCompletedTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
		}
		else {
			actionRemoveAllCompletedTasks();
		}
	}
	
	private static synchronized void actionRemoveAllCompletedTasks() {
		// Status actions share the class lock, so one that is still running delays this request.
		if(mPrevoiusActionCompleted) {	
			DebugLog.log(TAG+"actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.removeAllCompletedTasks(mAppContext);
			showNotificationInfo();
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void removeAllTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
		}
		else {
			actionRemoveAllTasks();
		}
	}

	private static synchronized void actionRemoveAllTasks() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionRemoveAllTasks()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.removeAllTasks(mAppContext);
			showNotificationInfo();
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void startAllIncompleteTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
		}
		else {
			actionStartAllIncompletedTasks();
		}
	}
	
	/**
	 * Incomplete tasks are marked waiting in the database first, and only then is the upload
	 * thread woken, so it wakes to the new state.
	 */
	private static synchronized void actionStartAllIncompletedTasks() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionStartAllIncompletedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.setAllIncompletedTaskToWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			mPrevoiusActionCompleted = true;
		}	
	}
	
	public static void startAllIncompleteTasksForce3G() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
		}
		else {
			actionStartAllIncompletedTasksForce3G();
		}
	}
	
	/**
	 * Same as actionStartAllIncompletedTasks but uses the manager's force-3G variant. It logs the
	 * same text, so the log does not tell the two apart.
	 */
	private static synchronized void actionStartAllIncompletedTasksForce3G() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionStartAllIncompletedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.setAllIncompletedTaskToWaitingForce3G(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			mPrevoiusActionCompleted = true;
		}	
	}
	
	public static void startAllOverwriteSkippedTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
		}
		else {
			actionStartAllOverwriteSkippedTasks();
		}
	}
	
	private static synchronized void actionStartAllOverwriteSkippedTasks() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionStartAllOverwriteSkippedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.setAllSkippedTaskToOverwriteWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
	}

	public static void startAllIncompleteAndSkippedTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS);
		}
		else {
			actionStartAllIncompleteAndSkippedTasks();
		}
	}

	private static synchronized void actionStartAllIncompleteAndSkippedTasks() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionStartAllIncompleteAndSkippedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.setAllIncompletedAndSkippedTaskToWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	public static void cancelAllRunningTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_CANCEL_ALL_RUNNING_TASKS);
		}
		else {
			actionCancelAllRunningTasks();
		}
	}
	
	/**
	 * Empties the running set without changing any stored status, then wakes the upload thread.
	 */
	private static synchronized void actionCancelAllRunningTasks() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionCancelAllRunningTasks()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.removeAllRunningTasks();
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Always runs on the caller's thread, but shares the class lock with the status actions,
	 * so it waits while one of them runs.
	 */
	public static synchronized void cancelCurrentRunningTaskAndRestartThread() {
		// Cancels the running tasks and their thread first, then returns incomplete tasks that are
		// not stopped to waiting, then wakes the thread so uploads begin again.
		if(mPrevoiusActionCompleted) {			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.cancelAllRunningTasksAndThread();
			QsyncUploadTaskManager.setAllIncompletedNotStopTaskToWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * The preference key is the table's uri path, and the value is the largest media id already
	 * handled for that table, or -1 when there is no baseline.
	 */
	public static void updateLatestMediaIdToPreference(String uriPath, int maxId) {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			Message msg = Message.obtain();
			msg.what = STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID;
			msg.arg1 = maxId;
			msg.obj = uriPath;
			mStatusHandler.sendMessage(msg);
		}
		else {
			actionUpdateLatestMediaIdToPreference(uriPath, maxId);
		}
	}
	
	/**
	 * commit() writes synchronously, so a later INIT reads the id stored here.
	 */
	private static synchronized void actionUpdateLatestMediaIdToPreference(String uriPath, int maxId)
	{		
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionUpdateLatestMediaIdToPreference()");
			
			mPrevoiusActionCompleted = false;
			
			if(mAppContext != null) {
				DebugLog.log("uriPath: "+uriPath+", maxId: "+maxId);
				mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt(uriPath, maxId).commit();
			}
			
			mPrevoiusActionCompleted = true;
		}
	}

	public static void startAllWifiOnlyFailedTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
		}
		else {
			actionStartAllIncompletedWifiPausedTasks();
		}
	}
	
	private static synchronized void actionStartAllIncompletedWifiPausedTasks() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionStartAllIncompletedWifiPausedTasks()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.setAllWifiOnlyFailedTaskToWaiting(mAppContext);
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			mPrevoiusActionCompleted = true;
		}
	}

	public static void stopAllTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
		}
		else {
			actionStopAllTasks();		
		}
		
	}

	/**
	 * Running tasks are dropped before incomplete ones are marked stopped. Unlike the start
	 * actions, this does not wake the upload thread.
	 */
	private static synchronized void actionStopAllTasks() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionStopAllTasks()");
			
			mPrevoiusActionCompleted = false;
						
			QsyncUploadTaskManager.removeAllRunningTasks();
			
			QsyncUploadTaskManager.setAllIncompletedTaskToStopped(mAppContext);
			
			mPrevoiusActionCompleted = true;
		}
	}

	public static void pauseAllTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
		}
		else {
			actionPauseAllTasks();
		}
	}
	
	/**
	 * Only changes stored statuses. The running set and the upload thread are left alone.
	 */
	private static synchronized void actionPauseAllTasks() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"actionPauseAllTasks()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.setAllIncompletedTaskToPaused(mAppContext);
			
			mPrevoiusActionCompleted = true;
		}
	}

	public static void removeTasksByServerID(String serverID) {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			Message msg = Message.obtain();
			msg.what = STATUS_REMOVE_TASKS_BY_SERVER;
			msg.obj = serverID;
			mStatusHandler.sendMessage(msg);
		}
		else {
			actionRemoveTasksByServer(serverID);
		}
	}
	
	/**
	 * A null or empty id does nothing, not even a change to the flag. Matching tasks are removed
	 * from the database first. Every listed server with that unique id is then dropped through the
	 * iterator, which avoids the ConcurrentModificationException that removing inside a for-each
	 * loop would raise.
	 */
	private static synchronized void actionRemoveTasksByServer(String serverID)
	{
		if(serverID != null && !serverID.equals(""))
		{
			if(mPrevoiusActionCompleted) {
				DebugLog.log(TAG+"actionRemoveTasksByServer()");
				
				mPrevoiusActionCompleted = false;
				
				QsyncUploadTaskManager.removeTasksByServerID(mAppContext, serverID);
				
				synchronized(mServerList) {
				Iterator<QCL_Server> serverIterator = mServerList.iterator();
				while(serverIterator.hasNext())
				{
					if(serverID.equals(serverIterator.next().getUniqueID()))	serverIterator.remove();
				}
				}
				
				mPrevoiusActionCompleted = true;
			}
		}
	}
	
	public static void updateAllIncompletedTaskOverwritePolicy() {
		if(mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
		}
		else {
			changeAllIncompletedTaskPolicy();
		}
	}
	
	/**
	 * Hands the update to the manager with the application context. No upload thread is woken
	 * afterwards.
	 */
	private static synchronized void changeAllIncompletedTaskPolicy() {
		if(mPrevoiusActionCompleted) {
			DebugLog.log(TAG+"changeAllIncompletedTaskPolicy()");
			
			mPrevoiusActionCompleted = false;
			
			QsyncUploadTaskManager.updateAllIncompletedTaskOverwritePolicy(mAppContext);
			
			mPrevoiusActionCompleted = true;
		}
	}

	public static int getFakedMediaTotalCount() {
		return mFakedMediaTotalCount;
	}
	
	/**
	 * Queues every DCIM image and video already on external storage for one server, replacing that
	 * server's earlier tasks. Runs on its own thread started by INIT.
	 */
	private class UploadExistingPhotosRunnable implements Runnable {

		private QCL_Server uploadServer = null;
		
		public UploadExistingPhotosRunnable(QCL_Server server) {
			uploadServer = server;
		}
		
		@Override
		public void run() {
			int imageCount;
			int videoCount;
			QsyncUploadTask newUploadTask;
			String path;
			Cursor cursorImage = null;
			Cursor cursorVideo = null;
			boolean wifiOnly;
			int overwrite;
			boolean doNotifyMgr;
			
			try
			{
				// Without a manager or resolver the scan is skipped, but the count refresh and the
				// reset of mIsReady still run.
				if(mCameraUploadManager != null && mContentResolver != null)
				{
					mIsReady = false;
					
					if(uploadServer != null)
					{	
						wifiOnly = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
						overwrite = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
						
						String[] img = {MediaStore.Images.Media._ID,
               						MediaStore.Images.Media.DATA,
               						MediaStore.Images.Media.DATE_MODIFIED};

						// Matches paths that contain dcim anywhere. SQLite LIKE ignores ASCII
						// case, so DCIM matches too. Ordering by _ID queues older rows first.
						cursorImage = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
								img, 
				                MediaStore.Images.Media.DATA + " LIKE '%dcim%'",
				                null,
				                MediaStore.Images.Media._ID);
						
						String[] video = {MediaStore.Video.Media._ID,
			               						MediaStore.Video.Media.DATA,
			               						MediaStore.Video.Media.DATE_MODIFIED};

						cursorVideo = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
								video, 
				                MediaStore.Video.Media.DATA + " LIKE '%dcim%'",
				                null,
				                MediaStore.Video.Media._ID);
						
						imageCount = (cursorImage != null)?  cursorImage.getCount() : 0;
						videoCount = (cursorVideo != null)?  cursorVideo.getCount() : 0;
						// Set before any task is added, so readers see the full total while the
						// queue is still filling.
						mFakedMediaTotalCount = imageCount + videoCount;
						
						// Clears the server's old tasks so a rescan does not queue the same files
						// twice.
						QsyncUploadTaskManager.removeTasksByServerID(QsyncService.this, uploadServer.getUniqueID());
						
						if(cursorImage != null) cursorImage.moveToFirst();
						
						// moveToFirst does not guard the do-while, so this count check keeps it
						// from reading an empty cursor.
						if(imageCount > 0)
						{
							doNotifyMgr = true;
							
							do
							{
								path = cursorImage.getString(cursorImage.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
								if(path != null && path.length() > 0)
								{
									newUploadTask = new QsyncUploadTask();
									newUploadTask.setServer(uploadServer);
									newUploadTask.setLocalFileName(path);
									newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());
									
									// Preference values map to task policies: wifi_only true gives
									// network policy 1, otherwise 0; upload_rule 1 gives
									// skip-existing, and any other value gives overwrite.
									if(wifiOnly)	{ newUploadTask.setNetworkPolicy(1); }
									else { newUploadTask.setNetworkPolicy(0); }
									
									if(overwrite == 1) { newUploadTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING); }
									else { newUploadTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE); }
									
									newUploadTask.setManager(mCameraUploadManager);
									mCameraUploadManager.addTask(newUploadTask);
									
									// wake the upload thread once, on the first added task
									if(doNotifyMgr)
									{
										QsyncUploadTaskManager.notifyUploadManagerThread();
										doNotifyMgr = false;
										// A DEINIT interrupt during this sleep throws
										// InterruptedException, which ends the scan through the
										// catch below, and the cursors are still closed.
										Thread.sleep(1000);
									}
									
									// Counts are republished after every queued file, so progress
									// shows while the scan is still running.
									showNotificationInfo();
								}
								
							} while(cursorImage.moveToNext());
						}
						
						if(cursorVideo != null) cursorVideo.moveToFirst();
						if(videoCount > 0)
						{
							// Reset so that the first video also wakes the upload thread, with the
							// same one-second pause.
							doNotifyMgr = true;
							
							do
							{
								path = cursorVideo.getString(cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
								if(path != null && path.length() > 0)
								{
									newUploadTask = new QsyncUploadTask();
									newUploadTask.setServer(uploadServer);
									newUploadTask.setLocalFileName(path);
									newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());
									
									if(wifiOnly)	{ newUploadTask.setNetworkPolicy(1); }
									else { newUploadTask.setNetworkPolicy(0); }
									
									
									if(overwrite == 1) { newUploadTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING); }
									else { newUploadTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE); }
									
									newUploadTask.setManager(mCameraUploadManager);
									mCameraUploadManager.addTask(newUploadTask);
											
									if(doNotifyMgr)
									{
										QsyncUploadTaskManager.notifyUploadManagerThread();
										doNotifyMgr = false;
										Thread.sleep(1000);
									}
									
									showNotificationInfo();
								}
								
							} while(cursorVideo.moveToNext());
						}
						
						QsyncUploadTaskManager.notifyUploadManagerThread();		
						
						// Clearing the flag stops later INITs from starting this scan again. It is
						// reached only when no exception occurred.
						getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit().putInt("photo_auto_upload_existing_photos", 0).commit();
					}
				}
				
				showNotificationInfo();
			}
			catch(Exception e)
			{
				DebugLog.log(e);
				
				DebugLog.log(TAG+"exception: "+e.getMessage());
			}
			// The cursors are closed after the try block instead of in a finally block. Every
			// exception is caught, so these lines still run after a failure.
			if(cursorImage != null) cursorImage.close();
			if(cursorVideo != null) cursorVideo.close();
			
			mIsReady = true;
		}
	}
	
	/**
	 * Brings the service up on mHandlerThread under the instance lock: it loads the server,
	 * catches up on media added while the service was down, registers the media observers and,
	 * when the preference asks for it, starts an existing-media scan. The finally block marks the
	 * service ready and initialised on every path.
	 */
	private class doInitializeQsyncServiceRunnable implements Runnable {
		
		@Override
		public void run() {
			QCL_Server qsyncServer;
			Uri uri;
			int currentMaxId;
			int savedMaxId;
			int indexId;
			String mediaPath;
			QsyncUploadTask newUploadTask;
			boolean wifiOnly;
			int overwrite;
			
			try
			{
					synchronized (QsyncService.this)
					{
						DebugLog.log(TAG+"++++++++");
						
						mIsReady = false;
						
						// Tunnel and cloud-link setup run on every INIT, even when mIsInited skips
						// the rest.
						TutkTunnelWrapper.acquireSingletonObject();
						QBW_CloudLinkInfoManager.getInstance().init(getApplicationContext());
						if(mIsInited)
							return;
						
						QBW_ServerController controller = new QBW_ServerController(QsyncService.this);
						qsyncServer = controller.getQsyncServer();
						synchronized(mServerList) {
						mServerList.clear();
						if (qsyncServer != null)
							mServerList.add(qsyncServer);
						}
						
						// With no server, all stored tasks are deleted and each table's saved id
						// is posted as -1, so the next full INIT sets a fresh baseline instead of
						// uploading old media.
						if(mServerList.size() == 0) {
							QsyncUploadTaskManager mgr = new QsyncUploadTaskManager(QsyncService.this);
							mgr.removeAllTaskFromDatabase();
							
							for(Uri temp: OBSERVED_MEDIA_URIS)
							{
								updateLatestMediaIdToPreference(temp.getPath(), -1);
							}
							return;
						}
						
						mContentResolver = getContentResolver();			
						if(mContentResolver == null)	return;
						
						if(mCameraUploadManager == null) {
							mCameraUploadManager = new QsyncUploadTaskManager(QsyncService.this);
							// If the manager fails to initialise, INIT stops here. The manager
							// stays assigned, and the finally block still sets mIsInited.
							if(mCameraUploadManager.initialize() == false) return;
						}
						
						// queue media added since the last saved id of each observed table
						for(Uri temp: OBSERVED_MEDIA_URIS)
						{
							uri = temp;
							currentMaxId = MediaStoreUtil.getLatestMediaRecordId(QsyncService.this, uri);
							savedMaxId = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt(uri.getPath(), -1);
							
							DebugLog.log(TAG+"uriPath: "+uri.getPath()+", currentMaxId: "+currentMaxId+", savedMaxId: "+savedMaxId);
							// Catch-up needs a saved baseline. Example: saved 100 and current 103
							// queues ids 101, 102 and 103, skipping ids with no file path. Saved
							// -1 queues nothing and only records 103 as the new baseline.
							if(currentMaxId > savedMaxId && savedMaxId >= 0)
							{
								for(indexId = savedMaxId + 1; indexId <= currentMaxId; indexId++)
								{
									mediaPath = MediaStoreUtil.getFilePathById(QsyncService.this, uri, indexId);
									
									if(mediaPath != null && mediaPath.length() > 0) {
										newUploadTask = new QsyncUploadTask();
										// mServerList holds at most the single server added above,
										// so each media id fills and adds one task object.
										for(QCL_Server uploadServer : mServerList)
										{
											newUploadTask.setServer(uploadServer);
											newUploadTask.setLocalFileName(mediaPath);
											newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());
											newUploadTask.setManager(mCameraUploadManager);
											
											wifiOnly = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
											if(wifiOnly)	{ newUploadTask.setNetworkPolicy(1); }
											else { newUploadTask.setNetworkPolicy(0); }
											
											overwrite = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
											if(overwrite == 1)
												newUploadTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING);
											else
												newUploadTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
											
											mCameraUploadManager.addTask(newUploadTask);
										}
									}
								}
							}
							
							// The new baseline goes through the status handler, so it is written
							// after this loop, on that thread.
							updateLatestMediaIdToPreference(uri.getPath(), currentMaxId);
						}
						
						// Old observers are dropped before new ones are registered, so each table
						// has only one observer from this service.
						for(QsyncMediaTableObserver ob : mMediaObservers)
						{
							mContentResolver.unregisterContentObserver(ob);
						}
							
						mMediaObservers.clear();
						
						for(Uri temp: OBSERVED_MEDIA_URIS)
						{
							// new Handler() binds to the current thread's looper, which is
							// mHandlerThread here, so observer callbacks run on that thread.
							// Passing true also reports changes to uris under each table.
							QsyncMediaTableObserver ob = new QsyncMediaTableObserver(new Handler(), mAppContext, temp, QsyncService.this);
							mContentResolver.registerContentObserver(temp, true, ob);
							mMediaObservers.add(ob);
						}					
						
						// A reset request clears its flag first, then deletes the server's queued
						// tasks.
						if(getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("reset_photo_auto_upload", 0) == 1)
						{
							SharedPreferences.Editor edit = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).edit();
							edit.putInt("reset_photo_auto_upload", 0).commit();
							
							if(qsyncServer != null)
							{
								QsyncUploadTaskManager.removeTasksByServerID(QsyncService.this, qsyncServer.getUniqueID());
							}
						}
						
						boolean needUpdateNotification = false;
						
						if(getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("photo_auto_upload_existing_photos", 0) == 1)
						{
							// Starts at most one scan per server id, because an entry left by an
							// earlier INIT blocks a new scan until DEINIT sets it to null. When a
							// scan is requested, the scan publishes the counts itself, so the
							// refresh below runs only when no scan was requested.
							if(qsyncServer != null && mAddExistingPhotoToDatabaseThreadHashMap.get(qsyncServer.getUniqueID()) == null )
							{
								Thread uploadExistingPhotoThread = new Thread(new UploadExistingPhotosRunnable(qsyncServer));
								if(uploadExistingPhotoThread != null)
								{
									uploadExistingPhotoThread.start();
									
									mAddExistingPhotoToDatabaseThreadHashMap.put(qsyncServer.getUniqueID(), uploadExistingPhotoThread);
								}
							}
						}else{
							needUpdateNotification = true;
						}
						
						if(needUpdateNotification == true){
							showNotificationInfo();
						}
					
						DebugLog.log(TAG+"--------");
					}			
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			finally
			{
				// Also runs after the early returns above, so the service counts as initialised
				// until DEINIT, and later INITs skip the setup.
				mIsReady = true;
				mIsInited = true;
			}
		}
	}
	
	/**
	 * Undoes INIT on mHandlerThread under the same instance lock. It stops existing-media scans,
	 * forgets the servers, unregisters the observers, shuts the manager down and releases the
	 * tunnel singleton.
	 */
	private class doDeinitializeQsyncServiceRunnable implements Runnable {

		@Override
		public void run() {
			try
			{
				synchronized (QsyncService.this)
				{
					synchronized(mServerList) {
					for(QCL_Server server : mServerList)
					{
						// Interrupting ends a scan only at its sleep or another interruptible
						// point. Storing null lets a later INIT start a new scan for that server.
						if(mAddExistingPhotoToDatabaseThreadHashMap.get(server.getUniqueID()) != null)
						{
							mAddExistingPhotoToDatabaseThreadHashMap.get(server.getUniqueID()).interrupt();
							mAddExistingPhotoToDatabaseThreadHashMap.put(server.getUniqueID(), null);
						}
					}
					mServerList.clear();
					}
					
					for(QsyncMediaTableObserver ob : mMediaObservers)
					{
						mContentResolver.unregisterContentObserver(ob);
					}
					mMediaObservers.clear();
					
					DebugLog.log(TAG+"mCameraUploadManager.deinitialize() called");
					
					if(mCameraUploadManager != null) {
						mCameraUploadManager.deinitialize();
						mCameraUploadManager = null;
					}
					
					TutkTunnelWrapper.releaseSingletonObject();
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			finally
			{
				// Clearing mIsInited lets the next INIT run the full setup again.
				mIsReady = true;
				mIsInited = false;
			}
		}
	}
	
	
	/**
	 * Gives clients bound in the same process direct access to the running service instance.
	 */
	public class MyBinder extends Binder {
		public QsyncService getService() {
			return QsyncService.this;
		}
	}

	/**
	 * Called by a media table observer for each new item. For each listed server it queues a task
	 * with the current Wi-Fi and overwrite choices and stores it as paused when the pause flag is
	 * 1. It then wakes the upload thread, records mediaId as the table's new baseline and
	 * refreshes the counts.
	 */
	@Override
	public void notifyImageVideoContentChanged(QsyncMediaTableObserver obj, int mediaId, String mediaPath) {
		synchronized(mServerList) {
		for(QCL_Server uploadServer: mServerList)
		{
			if(uploadServer != null)
			{
				DebugLog.log(TAG+"uriPath: "+obj.getUri().getPath()+", maxId: "+mediaId+", mediaPath: "+mediaPath);
				QsyncUploadTask newUploadTask = new QsyncUploadTask();
				newUploadTask.setServer(uploadServer);
				newUploadTask.setLocalFileName(mediaPath);
				newUploadTask.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());
				newUploadTask.setManager(mCameraUploadManager);
				
				boolean wifiOnly = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
				if(wifiOnly)	{ newUploadTask.setNetworkPolicy(1); }
				else { newUploadTask.setNetworkPolicy(0); }
				
				int overwrite = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
				if(overwrite == 1)
					newUploadTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING);
				else
					newUploadTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
				
				mCameraUploadManager.addTask(newUploadTask);
				
				if(mAppContext !=null){
					int paused = mAppContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
					if(paused==1)
						QsyncUploadTaskManager.pauseTaskInDatabase(getApplicationContext(), newUploadTask);
				}
		    	
				QsyncUploadTaskManager.notifyUploadManagerThread();
				
				// Saving the id means INIT's catch-up after a restart starts past this item
				// instead of queuing it again.
				updateLatestMediaIdToPreference(obj.getUri().getPath(), mediaId);
				showNotificationInfo();
			}
		}
		}
		
		// Read outside the lock, and used only to log that the item was queued for no server.
		if(mServerList.size() == 0)
		{
			DebugLog.log(TAG+"autoUploadServer is empty!!!");
		}
	}
}
