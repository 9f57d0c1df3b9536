/*
 * Keeps a stored queue of upload tasks and feeds them, one at a time, to a single-thread executor.
 * initialize() creates the shared collections, loads the stored rows into mTaskList and starts a
 * manager thread. On each pass that thread submits the first task with status 0, or schedules an
 * auto-retry, and then waits on a shared lock until notifyUploadManagerThread() wakes it. Each
 * running task reports back through update(), which saves its new status, frees the running slot
 * and wakes the manager for the next task. The static reset methods rewrite statuses and policies
 * in mTaskList and the database, and deinitialize() stops the thread and the executor.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;

import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.database.QCL_AutoUploadDatabaseManager;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.definevalue.QCL_FileTransferPolicy;
import com.qnapcomm.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Static synchronized methods lock the class object and instance ones lock the instance, so the
 * two groups do not exclude each other. The shared collections are concurrent types, so each
 * single operation on them stays atomic.
 */
public class QsyncUploadTaskManager implements Observer {
	/**
	 * Every database manager opened below gets this name and version, so all reads and writes in
	 * this class go to the same store.
	 */
	private static final int DATABASE_VERSION 					= 4;
	private static final String DATABASE_NAME					= "qmusic_db";
	private static final int DEFAULT_MANAGEMENT_WAIT_TIME_MILLISECONDS	= 1000 * 60;
	private static final int DEFAULT_WAIT_THREAD_TIME 			= 3000;
	/**
	 * Limits concurrency to one. It sizes the executor and is also the limit addTaskToThreadPool
	 * checks against mRunningTaskMap, so at most one upload runs at a time.
	 */
	private static final int DEFAULT_THREAD_POOL_SIZE 			= 1;
	/**
	 * A static lock shared by every instance. The manager thread waits on it and
	 * notifyUploadManagerThread() notifies it.
	 */
	private static volatile Object mManageUploadNotifier 	= new Object();
	/**
	 * Set under the lock by every notify and cleared by the manager thread after its wait. A
	 * notify that arrives while the thread is busy with a pass is therefore not lost: the thread
	 * skips its next wait instead.
	 */
	private static boolean mManageUploadNotifyPending 		= false;
	private ThreadPoolExecutor mCameraUploadThreadPool 		= null;
	/**
	 * Static, so constructing any instance with a context replaces the context that every static
	 * method uses for database access.
	 */
	private static Context mContext 							= null;
	/**
	 * Holds futures in submission order. Removal by index relies on this list and mRunningTaskMap
	 * staying paired, with one entry in each per running task.
	 */
	private static CopyOnWriteArrayList mRunningTaskFutureList 	= null;
	/**
	 * Maps each submitted future to its task. Its size is the count that the slot check in
	 * addTaskToThreadPool compares to the pool size.
	 */
	private static ConcurrentHashMap<Future<TaskResult>, QsyncUploadTask> mRunningTaskMap	= null;
	/**
	 * Holds every known task, loaded from the database by initialize() and appended by addTask().
	 * Because the list is copy-on-write, each iterator walks a snapshot, so the index removals and
	 * status rewrites below do not disturb a loop already in progress.
	 */
	private static CopyOnWriteArrayList mTaskList 				= null;
	private Thread mManageUploadThread 						= null;
	/**
	 * Set by deinitialize(). The manager loop checks it at the top of each pass, and the exception
	 * handler checks it before restarting the thread.
	 */
	private boolean mCancel									= false;
	/**
	 * Uptime in milliseconds at which the auto-retry timer last restarted. It is reset after each
	 * submission pass and after each retry.
	 */
	private long mAutoRetryStartPeriod 						= SystemClock.uptimeMillis();
	/**
	 * Position in the auto-retry threshold array. It advances after each retry until it reaches
	 * the last entry, and addTask() resets it to 0.
	 */
	private int mRetryThresholdIndex						= 0;
	/**
	 * Created on the thread that constructs the manager, so it posts to that thread's Looper.
	 * Handler() throws if that thread has no Looper.
	 */
	private Handler mHandler								= new Handler();
	/**
	 * The manager thread posts this with a delay to wake itself for the next auto-retry check. The
	 * manager removes it at the start of each pass, so only one delayed wake stays queued.
	 */
	private final Runnable NotifyManageThreadRunnable = new Runnable() {
	 	 public void run() {
	 		 try
	 		 {
	 			 QsyncUploadTaskManager.notifyUploadManagerThread();
	 		 }
	 		 catch (Exception e)
	 		 {
				DebugLog.log(e);
	 		 }
	    }
	};
	
	public QsyncUploadTaskManager(){
	}
	
	/**
	 * Stores the context in the static field, which every instance and static method then shares.
	 */
	public QsyncUploadTaskManager(Context ct) {
		mContext = ct;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Creates fresh shared collections, the executor and the manager thread, then loads stored
	 * tasks before starting the thread so its first pass already sees them. Calling it again
	 * replaces the static collections and drops the references to earlier running futures. A
	 * failure while reading the database lands in the catch and returns false, with the thread not
	 * started.
	 */
	public synchronized boolean initialize() {
		boolean result = false;
		try{
			mCancel = false;
			mRunningTaskFutureList = new CopyOnWriteArrayList(new ArrayList());
			if (mRunningTaskFutureList == null)
				return false;
			
			mRunningTaskMap = new ConcurrentHashMap<Future<TaskResult>, QsyncUploadTask>();
			if (mRunningTaskMap == null)
				return false;
			
			mCameraUploadThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(
					DEFAULT_THREAD_POOL_SIZE);
			if (mCameraUploadThreadPool == null)
				return  false;
			
			mManageUploadThread = new Thread(new ThreadPoolManagerRunnable());
			if (mManageUploadThread == null)
				return false;
			
			mTaskList = new CopyOnWriteArrayList(new ArrayList<QsyncUploadTask>());
			if (mTaskList == null)
				return false;
			
			// Must run after mTaskList is created and mContext is set, because it appends into
			// that list. With a null context nothing is loaded.
			loadDatabase();
			mManageUploadThread.start();
			result = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}
	
	/**
	 * The steps run in order. mCancel is set and the thread woken so it can leave its loop,
	 * running tasks are cancelled, then the thread is interrupted in case it is blocked in wait().
	 * A second call without initialize() reaches the nulled fields, lands in the catch and returns
	 * false.
	 */
	public synchronized boolean deinitialize() {
		boolean result = true;
		try{
			mCancel = true;
			
			QsyncUploadTaskManager.notifyUploadManagerThread();
			
			DebugLog.log("calling removeAllTasks()");
			removeAllRunningTasks();
			
			mManageUploadThread.interrupt();
			mManageUploadThread = null;
			
			DebugLog.log("shut down mCameraUploadThreadPool");
			// shutdownNow() tries to interrupt the executor worker, so an upload still in flight
			// is interrupted as well as cancelled.
			mCameraUploadThreadPool.shutdownNow();
			mCameraUploadThreadPool = null;
			if (mTaskList != null) {
				mTaskList.clear();
				mTaskList = null;
			}
			
			// Removing the pending delayed wake keeps NotifyManageThreadRunnable from firing after
			// shutdown.
			if(mHandler != null){
				mHandler.removeCallbacks(NotifyManageThreadRunnable);
				mHandler = null;
			}			
		} catch (Exception e) {
			DebugLog.log(e);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Submits one task when the slot is free. It returns false when the pause preference is set or
	 * a task is already running, and the manager loop ends its pass on false. The manager
	 * registers itself as the task's observer before submitting, so the task's status reports
	 * reach update().
	 */
	public synchronized boolean addTaskToThreadPool(QsyncUploadTask newUploadTask) {
		try{
			final SharedPreferences sharedPref = mContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
			int PausePhotoUploadFlag = sharedPref.getInt("pause_photo_auto_upload",0);
			// A nonzero 'pause_photo_auto_upload' value cancels everything running and zeroes the
			// displayed speed instead of submitting. The method then falls through and returns
			// false.
			if(PausePhotoUploadFlag != 0){
				removeAllRunningTasks();
				TransferStatusUtil.setAutoPhotoUploadAverageSpeed(0.0f);
			}else {
				// With a pool size of one, a second task is refused while any future remains in
				// mRunningTaskMap. Entries leave the map through update() or the remove methods.
				if(mRunningTaskMap.size() < DEFAULT_THREAD_POOL_SIZE){
					newUploadTask.setManager(this);
					TransferStatusUtil.setAutoPhotoUploadAverageSpeed(0.0f);
					DebugLog.log("submit new task into thread pool");
					newUploadTask.addObserver(this);
					Future<TaskResult> newFuture = mCameraUploadThreadPool.submit(newUploadTask);
					// Both collections are filled after submit, because the returned future is the
					// key.
					mRunningTaskMap.put(newFuture, newUploadTask);
					mRunningTaskFutureList.add(newFuture);
					return true;
				}				
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		DebugLog.log("add new task into thread pool failed!!!");
		return false;
	}
	
	/**
	 * Returns true only when a task equal to the argument is in the running map and reports status
	 * 10. A matching task with any other status, no match, or a null argument gives false.
	 */
	public synchronized boolean isProcessing(QsyncUploadTask newUploadTask) {
		if(newUploadTask != null){
			synchronized (mRunningTaskMap) {
				for (Entry<Future<TaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet())
				{
					QsyncUploadTask task = entry.getValue();
					if(task != null){
						if (task.equals(newUploadTask)){
							if(task.getStatus() == 10){
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Deletes stored rows whose status column is 2. mTaskList is left unchanged.
	 */
	public synchronized boolean removeAllCompletedTaskFromDatabase(){
		try {
	    	QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
	    	mgr.deleteByTaskStatus(Integer.toString(2));
	    	mgr.close();			
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Deletes every stored row, but leaves mTaskList and any running tasks in memory.
	 */
	public synchronized boolean removeAllTaskFromDatabase(){
		try {
	    	QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
	        mgr.deleteAll();
	        mgr.close();			
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Walks from the end so that removing by index does not shift entries still to be visited.
	 * With three tasks, removing index 2 leaves indexes 0 and 1 where they were. Each task with
	 * status 2 or 6 is also cancelled if running and deleted from the database.
	 */
	public synchronized static void removeAllCompletedTasks(android.content.Context context) {
		try {
			for (int nIndex = mTaskList.size() - 1; nIndex >= 0; nIndex--) {
				QsyncUploadTask task = (QsyncUploadTask) mTaskList.get(nIndex);
				if (task.getStatus() == 2 || task.getStatus() == 6){
					removeRunningTask(task);
					removeTaskFromDatabase(task);
					mTaskList.remove(nIndex);
				}
			}			
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Clears the table and the in-memory list. Running futures are not cancelled here.
	 */
	public synchronized static void removeAllTasks(android.content.Context context) {
		try {
			QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		    mgr.deleteAll();
		    mgr.close();
		    if (mTaskList != null)
		    	mTaskList.clear();
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Saves the task, then adds it to mTaskList only when a new row was inserted. If mgr.update
	 * reports true, no insert happens and result stays false, so the task is not appended to the
	 * list. A null task or server returns false without touching the database.
	 */
	public synchronized boolean addTask(QsyncUploadTask newUploadTask) {
		boolean result = false;
		if(newUploadTask != null){
			if (newUploadTask.getServer() != null) {
				try {
					QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
					ContentValues values = new ContentValues();
					// Each row stores the server connection details alongside the task, so
					// queryAll() can rebuild a server object from the row alone.
					values.put("server_id", newUploadTask.getServer().getUniqueID());
					values.put("server_name", newUploadTask.getServer().getName());
					values.put("server_use_ssl", newUploadTask.getServer().getSSL());
					values.put("server_host", newUploadTask.getServer().getHost());
					values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
					values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
					values.put("server_ddns", newUploadTask.getServer().getDDNS());
					values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
					values.put("server_port", newUploadTask.getServer().getPort());
					values.put("user_name", newUploadTask.getServer().getUsername());
					values.put("password", newUploadTask.getServer().getPassword());
					// File size and both policies are stored as strings. queryAll() parses them
					// back with Long.valueOf and Integer.valueOf, while status goes in as an int.
					values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
					values.put("upload_file_name", newUploadTask.getLocalFileName());
					values.put("upload_file_path", newUploadTask.getLocalFilePath());
					values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
					values.put("upload_task_status", newUploadTask.getStatus());
					values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
					values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());
					boolean isUpdated = mgr.update(values, false);
					if(isUpdated == false){
						result = mgr.insert(values);
					}
					mgr.close();
		
					if(result){
						DebugLog.log("maxId file: " + newUploadTask.getLocalFilePath() + " " + newUploadTask.getLocalFileName());
						// The insert time is a fixed-width timestamp string, which
						// InsertTimeComparator orders as text.
						newUploadTask.setInsertTime(getDateTimeNow());
						mTaskList.add(newUploadTask);
						// A newly added task restarts the auto-retry backoff from the first
						// threshold.
						mRetryThresholdIndex = 0;
					}	
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
		return result;
	}

	/**
	 * Cancels the task if it is running, deletes its row, then removes the first element of
	 * mTaskList that equals it. Returns true only when an in-memory element was removed. A task
	 * missing from the list returns false even though its row and any running upload are gone.
	 */
	public synchronized static boolean removeTask(QsyncUploadTask task) {
		try {
			if (task != null)
			{
				if (task.getServer() != null)
				{
					removeRunningTask(task);
					removeTaskFromDatabase(task);
					
					if (mTaskList != null) {
						QsyncUploadTask iterTask = null;
						QsyncUploadTask removeTask = null;
						ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
						while (itr.hasNext()) {
							iterTask = (QsyncUploadTask) itr.next();
							if (iterTask.equals(task))
							{
								removeTask = iterTask;
								break;
							}
						}
						
						if (removeTask != null)
						{
							// indexOf() uses equals(), like the iterator loop above, so it finds
							// the same first equal element.
							int index = mTaskList.indexOf(removeTask);
							if (index >= 0 && index < mTaskList.size())
							{
								mTaskList.remove(index);
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return false;
	}
	
	/**
	 * Rows are matched by server unique ID, local file name, local file path and remote folder, so
	 * all four must equal what was stored.
	 */
	public synchronized static boolean removeTaskFromDatabase(QsyncUploadTask task) {
		boolean result = false;
		if(task != null){
			if (task.getServer() != null) {
				try {
					QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);

					DebugLog.log("removing: " + task.getLocalFilePath() + " " + task.getLocalFileName());
					result = mgr.delete(task.getServer().getUniqueID(), task.getLocalFileName(), task.getLocalFilePath(), task.getRemoteFolderPath());
					mgr.close();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
		return result;
	}

	/**
	 * Same as the one-argument form, but opens the database with the given context instead of the
	 * static one.
	 */
	public synchronized static boolean removeTaskFromDatabase(android.content.Context context, QsyncUploadTask task) {
		boolean result = false;
		if(task != null){
			if (task.getServer() != null) {
				try {
					QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
					
					DebugLog.log("removing: " + task.getLocalFilePath() + " " + task.getLocalFileName());
					result = mgr.delete(task.getServer().getUniqueID(), task.getLocalFileName(), task.getLocalFilePath(), task.getRemoteFolderPath());
					mgr.close();
						
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Cancels any running upload for the task, then records status 5 both in memory and in the
	 * database.
	 */
	public synchronized static boolean pauseTaskInDatabase(android.content.Context context, QsyncUploadTask task) {
		try {
			if (task != null)
			{
				if (task.getServer() != null)
				{
					DebugLog.log("pause: " + task.getLocalFilePath() + " " + task.getLocalFileName());
					cancelRunningTask(task);
					task.setStatus(5);
					updateTaskInDatabase(context, task, false);						
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Resets the status to 0 and the progress to zero, then saves the task. It does not wake the
	 * manager thread, so the task waits for the next pass that some other notify triggers.
	 */
	public synchronized static boolean startTaskInDatabase(android.content.Context context, QsyncUploadTask task) {
		try {
			if (task != null)
			{
				if (task.getServer() != null)
				{
					DebugLog.log("start: " + task.getLocalFilePath() + " " + task.getLocalFileName());
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed(0.0f);
					updateTaskInDatabase(context, task, false);
				}	
			}
				
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Callable from any thread, including the handler's Looper thread and task observers. It holds
	 * the lock only long enough to set the flag and notify.
	 */
	public static void notifyUploadManagerThread() {
		DebugLog.log("entering synchronized(mManageUploadNotifier): " + mManageUploadNotifier);
		synchronized (mManageUploadNotifier) {
			DebugLog.log("calling mManageUploadNotifier.notifyAll()");
			mManageUploadNotifyPending = true;
			mManageUploadNotifier.notifyAll();
			DebugLog.log("called mManageUploadNotifier.notifyAll()");
		}
	}
	
	/**
	 * Writes every column of the task to its existing row. The updateTime flag goes to the
	 * database manager unchanged, and update() sets it to true for statuses 2 and 6. Returns false
	 * for a null task or server, or when the update does not succeed.
	 */
	public synchronized boolean updateTaskInDatabase(QsyncUploadTask newUploadTask, boolean updateTime) {
		boolean result = false;
		if(newUploadTask != null){
			if (newUploadTask.getServer() != null) {
				try {
					QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
					ContentValues values = new ContentValues();
					values.put("server_id", newUploadTask.getServer().getUniqueID());
					values.put("server_name", newUploadTask.getServer().getName());
					values.put("server_use_ssl", newUploadTask.getServer().getSSL());
					values.put("server_host", newUploadTask.getServer().getHost());
					values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
					values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
					values.put("server_ddns", newUploadTask.getServer().getDDNS());
					values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
					values.put("server_port", newUploadTask.getServer().getPort());
					values.put("user_name", newUploadTask.getServer().getUsername());
					values.put("password", newUploadTask.getServer().getPassword());
					values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
					values.put("upload_file_name", newUploadTask.getLocalFileName());
					values.put("upload_file_path", newUploadTask.getLocalFilePath());
					values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
					values.put("upload_task_status", newUploadTask.getStatus());
					values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
					values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());
					result = mgr.update(values, updateTime);
					mgr.close();
						
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Static form used by the status-reset methods below. It writes the same columns as the
	 * instance form.
	 */
	public synchronized static boolean updateTaskInDatabase(android.content.Context context, QsyncUploadTask newUploadTask, boolean updateTime) {
		boolean result = false;
		if(newUploadTask != null){
			if (newUploadTask.getServer() != null) {
				try {
    				QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
					ContentValues values = new ContentValues();
					values.put("server_id", newUploadTask.getServer().getUniqueID());
					values.put("server_name", newUploadTask.getServer().getName());
					values.put("server_use_ssl", newUploadTask.getServer().getSSL());
					values.put("server_host", newUploadTask.getServer().getHost());
					values.put("server_local_ip", newUploadTask.getServer().getLocalIPstring());
					values.put("server_mycloudnas_name", newUploadTask.getServer().getMycloudnas());
					values.put("server_ddns", newUploadTask.getServer().getDDNS());
					values.put("server_external_ip", newUploadTask.getServer().getExternalIP());
					values.put("server_port", newUploadTask.getServer().getPort());
					values.put("user_name", newUploadTask.getServer().getUsername());
					values.put("password", newUploadTask.getServer().getPassword());
					values.put("local_file_size", Long.valueOf(newUploadTask.getLocalFileSizeInBytes()).toString());
					values.put("upload_file_name", newUploadTask.getLocalFileName());
					values.put("upload_file_path", newUploadTask.getLocalFilePath());
					values.put("upload_dest_folder", newUploadTask.getRemoteFolderPath());
					values.put("upload_task_status", newUploadTask.getStatus());
					values.put("upload_task_network_policy", Integer.valueOf(newUploadTask.getNetworkPolicy()).toString());
					values.put("upload_task_overwrite_policy", Integer.valueOf(newUploadTask.getOverwritePolicy()).toString());
					
					result = mgr.update(values, updateTime);
					mgr.close();
						
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a new list holding the tasks present at the time of the call. Callers may change
	 * this list without affecting mTaskList, though the task objects themselves are shared.
	 */
	public static ArrayList<QsyncUploadTask> getTaskList() {
		ArrayList<QsyncUploadTask>	taskList = new ArrayList<QsyncUploadTask>();
		
		if(mTaskList != null){
			DebugLog.log("mTaskList.size(): " + mTaskList.size());
			taskList.addAll(mTaskList);
		}
		return taskList;
	}
	
	/**
	 * Builds the display list: incomplete tasks first, then those with status 2 or 6. Each group
	 * is preceded by a header task whose list type is 1 or 2, added only when the group is
	 * non-empty. For two status-0 tasks and one status-2 task, the result is header(1), task,
	 * task, header(2), task. A null or empty mTaskList yields an empty list.
	 */
	public static ArrayList<QsyncUploadTask> getSortedTaskList() {
		ArrayList<QsyncUploadTask>	taskList = new ArrayList<QsyncUploadTask>();
		try{
			if(mTaskList != null){
				ArrayList<QsyncUploadTask>	completedTaskList = new ArrayList<QsyncUploadTask>();
				ArrayList<QsyncUploadTask>	incompleteTaskList = new ArrayList<QsyncUploadTask>();
				
				taskList.addAll(mTaskList);
				
				for (int i = 0; i < taskList.size(); i++){
					QsyncUploadTask task = taskList.get(i);
					// Progress is written onto the shared task objects themselves: status 2 shows
					// the full length and status 6 shows zero.
					if (task.getStatus() == 2) {
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthInBytes());
						completedTaskList.add(task);
					} else if (task.getStatus() == 6) {
						task.setTransferedFileLengthInBytes(0);
						completedTaskList.add(task);
					} else {
						incompleteTaskList.add(task);
					}
				}
				
				if (mRunningTaskMap.size() > 0) {
					synchronized (mRunningTaskMap) {
						for (Entry<Future<TaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet())	{
							QsyncUploadTask task2 = (QsyncUploadTask) entry.getValue();
							if (task2 != null) {
								for (QsyncUploadTask task3 : taskList) {
									if (task2 == task3) {
										task3.setTotalFileLengthInBytes(task2.getTotalFileLengthInBytes());
										task3.setTransferedFileLengthInBytes(task2.getTransferedFileLengthInBytes());
										task3.setAverageSpeed(task2.getAverageSpeed());
										task3.setStatus(task2.getStatus());
										break;
									}
								}
							}
						}
					}
				}
				
				// The groups were sorted before the refresh above, using each task's status at
				// that moment.
				taskList.clear();
				
				if (incompleteTaskList.size() > 0) {
					QsyncUploadTask incompleteHeaderTask = new QsyncUploadTask();
					incompleteHeaderTask.setListType(1);
					taskList.add(incompleteHeaderTask);
				}
				taskList.addAll(incompleteTaskList);
				
				if (completedTaskList.size() > 0) {
					QsyncUploadTask completedHeaderTask = new QsyncUploadTask();
					completedHeaderTask.setListType(2);
					taskList.add(completedHeaderTask);
				}			
				taskList.addAll(completedTaskList);	
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
		return taskList;
	}

	/**
	 * Cancels the task and its future at the given position, then removes the pair from both
	 * collections. An index past the end returns false. An index in range returns true even when
	 * the list held a null future there.
	 */
	public synchronized static boolean removeRunningTaskAt(int taskIndex) {
		boolean result = false;
		try {
			if (taskIndex <= mRunningTaskFutureList.size() - 1)
			{
				Future<TaskResult> taskFuture = (Future<TaskResult>) mRunningTaskFutureList.get(taskIndex);
				if (taskFuture != null) {
					QsyncUploadTask task = (QsyncUploadTask) mRunningTaskMap.get(taskFuture);
					if (task != null)
					{
						task.cancel();
						taskFuture.cancel(true);
					}
					mRunningTaskFutureList.remove(taskIndex);
					mRunningTaskMap.remove(taskFuture);
				}
				result = true;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}
	
	/**
	 * Finds the task by reference in the running map, cancels it and its future, then removes the
	 * pair by position. Returns true whenever the map and the task are non-null, whether or not
	 * the task was found.
	 */
	public synchronized static boolean cancelRunningTask(QsyncUploadTask task) {
		try {
			if (mRunningTaskMap != null && task != null) {
				Future<TaskResult> futureToBeRemoved = null;
				synchronized (mRunningTaskMap) {
					for (Entry<Future<TaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet())	{
						QsyncUploadTask task2 = (QsyncUploadTask) entry.getValue();
						if (task2 != null) {
							if (task2 == task)
							{
								task2.cancel();
								Future<TaskResult> futureInMap = (Future<TaskResult>) entry.getKey();
								if (futureInMap != null) {
									futureToBeRemoved = (Future<TaskResult>) futureInMap;
									futureInMap.cancel(true);
									break;
								}
							}
						}
					}					
				}

				// indexOf supplies the position that removeRunningTaskAt needs, because the list,
				// not the map, is the indexed collection.
				if(futureToBeRemoved != null){
					removeRunningTaskAt(mRunningTaskFutureList.indexOf(futureToBeRemoved));
				}
				
				return true;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Performs the same lookup as cancelRunningTask without cancelling inside the loop.
	 * removeRunningTaskAt still cancels the task and future it removes, so the upload stops either
	 * way.
	 */
	public synchronized static boolean removeRunningTask(QsyncUploadTask task) {
		try {
			if (mRunningTaskMap != null && task != null) {
				Future<TaskResult> futureToBeRemoved = null;
				synchronized (mRunningTaskMap) {
					for (Entry<Future<TaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet())	{
						QsyncUploadTask task2 = (QsyncUploadTask) entry.getValue();
						if (task2 != null) {
							if (task2 == task)
							{
								Future<TaskResult> futureInMap = (Future<TaskResult>) entry.getKey();
								if (futureInMap != null) {
									futureToBeRemoved = (Future<TaskResult>) futureInMap;
									break;
								}
							}
						}
					}					
				}

				if(futureToBeRemoved != null){
					removeRunningTaskAt(mRunningTaskFutureList.indexOf(futureToBeRemoved));
				}
				
				return true;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * Cancels only the future at the head of the list and marks its task as cancelled by the app,
	 * leaving both collections unchanged. The entries are dropped when the task later reports to
	 * update(). setAllIncompletedNotStopTaskToWaiting() resets status 5 tasks only when this mark
	 * is set.
	 */
	public synchronized static boolean cancelAllRunningTasksAndThread() {
		boolean result = true;
		try {
			while (mRunningTaskFutureList.size() > 0)
			{
				Future<TaskResult> taskFuture = (Future<TaskResult>) mRunningTaskFutureList.get(0);
				QsyncUploadTask task = (QsyncUploadTask) mRunningTaskMap.get(taskFuture);
				if (task != null)
				{
					task.cancel();
					task.setCancelByAPP();
					taskFuture.cancel(true);
					break;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Drains both collections from the head, cancelling each task and its future. Under the Future
	 * contract, a cancelled future reports done. The early clear-and-return-false path is
	 * therefore reached when the map held no task for the head future and that future is still
	 * running.
	 */
	public synchronized static boolean removeAllRunningTasks() {
		boolean result = false;
		try {
			while (mRunningTaskFutureList.size() > 0)
			{
				Future<TaskResult> taskFuture = (Future<TaskResult>) mRunningTaskFutureList.get(0);
				QsyncUploadTask task = (QsyncUploadTask) mRunningTaskMap.get(taskFuture);
				if (task != null)
				{
					task.cancel();
					taskFuture.cancel(true);
				}
				if (taskFuture.isDone() == false)
				{
					mRunningTaskFutureList.clear();
					mRunningTaskMap.clear();
					DebugLog.log("taskFuture.isDone() returns false");
					return result;
				}
				
				mRunningTaskFutureList.remove(0);
				task = (QsyncUploadTask) mRunningTaskMap.remove(taskFuture);
				if (task == null)
					DebugLog.log("mRunningTaskMap.remove() returns null! wth!!!");
			}
			result = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}
	
	/**
	 * Cancels and removes every running entry whose task belongs to the given server. It also
	 * clears that file's entry in the task's uploaded-name map.
	 */
	public synchronized static boolean removeRunningTasksByServerID(String serverID) {
		boolean result = true;
		int count = 0;
		try {
			while (mRunningTaskFutureList.size() > 0)
			{
				if (count >= mRunningTaskFutureList.size())
					break;
				
				Future<TaskResult> taskFuture = (Future<TaskResult>) mRunningTaskFutureList.get(count);
				QsyncUploadTask task = (QsyncUploadTask) mRunningTaskMap.get(taskFuture);
				if (task != null)
				{
					if(task.getServer().getUniqueID().equals(serverID))
					{
						task.cancel();
						taskFuture.cancel(true);
						task.removeUploadedFileNameMap(task.getServer().getUniqueID(), TransferStatusUtil.getFileName(task.getLocalFileName()));
						
						mRunningTaskFutureList.remove(count);
						task = (QsyncUploadTask) mRunningTaskMap.remove(taskFuture);
						if (task == null)
							DebugLog.log("mRunningTaskMap.remove() returns null! wth!!!");						
					}
				}
				count++;
			}
		} catch (Exception e) {
			DebugLog.log(e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Used by the auto-retry path. For every task whose status is not 2, 6, 5 or 10, it sets
	 * status 0 and zero progress and saves the change, keeping each task's overwrite policy.
	 * Nothing happens for a null context or an empty list.
	 */
	public synchronized static void setAllIncompletedNotStoppedTaskToWaiting(android.content.Context context) {
		if(context != null && mTaskList != null && mTaskList.size() > 0){
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() != 2 && task.getStatus() != 6
				   && task.getStatus() != 5 && task.getStatus() != 10){
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed(0.0f);
					updateTaskInDatabase(context, task, false);
				}						
			}
		}
	}
	
	/**
	 * Resets every task not in status 2, 6 or 10, including status 5, and applies the overwrite
	 * rule from the preferences.
	 */
	public synchronized static void setAllIncompletedTaskToWaiting(android.content.Context context) {
		if(context != null && mTaskList != null && mTaskList.size() > 0){
			final SharedPreferences sharedPref = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);	
			int overwrite_policy = sharedPref.getInt("upload_rule",0);
			int skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			// An 'upload_rule' of 1 selects skip-existing. A value of 0, a missing key or any
			// other value selects overwrite.
			if(overwrite_policy == 1){
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}else{
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
										
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() != 2 && task.getStatus() != 6
				   && task.getStatus() != 10){
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed(0.0f);
					task.setOverwritePolicy(skip_duplicated_flag);
					updateTaskInDatabase(context, task, false);
				}						
			}
		}
	}
	
	/**
	 * Unlike the methods around it, this one does not exclude status 10. Status 5 tasks are reset
	 * only when isCancelledByAPP() is true, a mark that cancelAllRunningTasksAndThread() sets in
	 * this file.
	 */
	public synchronized static void setAllIncompletedNotStopTaskToWaiting(android.content.Context context) {
		if(context != null && mTaskList != null && mTaskList.size() > 0){
			final SharedPreferences sharedPref = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);	
			int overwrite_policy = sharedPref.getInt("upload_rule",0);
			int skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			if(overwrite_policy == 1){
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}else{
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
												
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() != 2 && task.getStatus() != 6){
					if(task.getStatus() != 5 ||
					   (task.getStatus() == 5 && task.isCancelledByAPP() == true)){
						task.setStatus(0);
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0.0f);
						task.setOverwritePolicy(skip_duplicated_flag);
						updateTaskInDatabase(context, task, false);
					}					
				}						
			}
		}
	}
	
	/**
	 * Per-server form of the auto-retry reset, with the overwrite rule applied. It wakes the
	 * manager only if at least one task changed, so a call that matches nothing triggers no extra
	 * pass.
	 */
	public synchronized static void setAllIncompletedNotStoppedTaskToWaitingByServerID(android.content.Context context, String serverID) {
		boolean bNotifyUploadManager = false;
		if(context != null && mTaskList != null && mTaskList.size() > 0){
			final SharedPreferences sharedPref = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);	
			int overwrite_policy = sharedPref.getInt("upload_rule",0);
			int skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			if(overwrite_policy == 1){
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}else{
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
												
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() != 2 && task.getStatus() != 6 && task.getStatus() != 5 && task.getStatus() != 10)
				{
					if(task.getServer().getUniqueID().equals(serverID))
					{					
						task.setStatus(0);
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0.0f);
						task.setOverwritePolicy(skip_duplicated_flag);
						updateTaskInDatabase(context, task, false);
						bNotifyUploadManager = true;
					}
				}						
			}
		}
		
		if (bNotifyUploadManager)
			QsyncUploadTaskManager.notifyUploadManagerThread();
	}
	
	/**
	 * Like the method above, but the server's status 5 tasks are reset too. Only statuses 2, 6 and
	 * 10 are excluded.
	 */
	public synchronized static void setAllIncompletedTaskToWaitingByServerID(android.content.Context context, String serverID) {
		boolean bNotifyUploadManager = false;
		if(context != null && mTaskList != null && mTaskList.size() > 0){
			final SharedPreferences sharedPref = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);	
			int overwrite_policy = sharedPref.getInt("upload_rule",0);
			int skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			if(overwrite_policy == 1){
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}else{
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
												
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() != 2 && task.getStatus() != 6 && task.getStatus() != 10)
				{
					if(task.getServer().getUniqueID().equals(serverID))
					{					
						task.setStatus(0);
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0.0f);
						task.setOverwritePolicy(skip_duplicated_flag);
						updateTaskInDatabase(context, task, false);
						bNotifyUploadManager = true;
					}
				}						
			}
		}
		
		if (bNotifyUploadManager)
			QsyncUploadTaskManager.notifyUploadManagerThread();
	}
	
	/**
	 * Changes the status, progress and force flag in memory only. No database write happens here,
	 * so the stored row keeps its earlier status until another update writes it.
	 */
	public synchronized static void setAllIncompletedTaskToWaitingForce3G(android.content.Context context) {
		if(context != null && mTaskList != null && mTaskList.size() > 0){
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() != 2 && task.getStatus() != 6 && task.getStatus() != 10){
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed(0.0f);
					task.setForce3GTransfer(true);
				}						
			}
		}
	}
	
	/**
	 * Targets only status 6 tasks and sets the overwrite rule whatever the 'upload_rule'
	 * preference says.
	 */
	public synchronized static void setAllSkippedTaskToOverwriteWaiting(android.content.Context context) {
		if(context != null && mTaskList != null && mTaskList.size() > 0){
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() == 6){
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed(0.0f);
					task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
					updateTaskInDatabase(context, task, false);
				}						
			}
		}
	}
	
	/**
	 * Excludes only statuses 2 and 10, so status 6 and status 5 tasks are reset along with the
	 * rest.
	 */
	public synchronized static void setAllIncompletedAndSkippedTaskToWaiting(android.content.Context context) {
		if(context != null && mTaskList != null && mTaskList.size() > 0){						
			final SharedPreferences sharedPref = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);	
			int overwrite_policy = sharedPref.getInt("upload_rule",0);
			int skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			if(overwrite_policy == 1){
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}else{
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
			
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() != 2 && task.getStatus() != 10){
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed(0.0f);
					task.setOverwritePolicy(skip_duplicated_flag);
					updateTaskInDatabase(context, task, false);
				}						
			}
		}
	}
	
	/**
	 * Resets only tasks in status 7 or 3. Their network policy becomes 1 when the 'wifi_only'
	 * preference is true, and 0 otherwise.
	 */
	public synchronized static void setAllWifiOnlyFailedTaskToWaiting(android.content.Context context) {
		if(context != null && mTaskList != null && mTaskList.size() > 0){
			final SharedPreferences sharedPref = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
			int networkPolicy = 0;
			if(sharedPref.getBoolean("wifi_only", false) == true){
				networkPolicy = 1;
			}else{
				networkPolicy = 0;
			}
				
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if(task.getStatus() == 7 || task.getStatus() == 3){
					task.setNetworkPolicy(networkPolicy);
					task.setStatus(0);
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed(0.0f);
					updateTaskInDatabase(context, task, false);
				}
			}
		}
	}

	/**
	 * Marks every task not in status 2 or 6 as status 5 and saves it. Running futures are not
	 * cancelled here.
	 */
	public synchronized static void setAllIncompletedTaskToStopped(android.content.Context context) {
		if (context != null)
		{
			if (mTaskList != null) {
				ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
				while (itr.hasNext())
				{
					QsyncUploadTask task = (QsyncUploadTask) itr.next();
					if(task.getStatus() != 2 && task.getStatus() != 6)
					{	
						task.setStatus(5);
						updateTaskInDatabase(context, task, false);
					}	
				}
			}

			TransferStatusUtil.setAutoPhotoUploadAverageSpeed(0.0f);
		}
	}
	
	/**
	 * Per-server form of the stop reset. The displayed average speed is zeroed even when no task
	 * matched.
	 */
	public synchronized static void setAllIncompletedTaskToStoppedByServerID(android.content.Context context, String serverID) {
		if (context != null)
		{
			if (mTaskList != null) {
				ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
				while (itr.hasNext())
				{
					QsyncUploadTask task = (QsyncUploadTask) itr.next();
					if(task.getStatus() != 2 && task.getStatus() != 6)
					{	
						if(task.getServer().getUniqueID().equals(serverID))
						{
							task.setStatus(5);
							updateTaskInDatabase(context, task, false);
						}
					}	
				}
			}

			TransferStatusUtil.setAutoPhotoUploadAverageSpeed(0.0f);
		}
	}
	
	/**
	 * Moves a task to status 7 only when it is not forced onto mobile transfer, the network is
	 * available and the connection type is not 2. Any running upload for that task is cancelled
	 * first. With no network nothing changes, though the speed is still zeroed.
	 */
	public synchronized static void setAllIncompletedTaskToPaused(android.content.Context context) {
		if (context != null)
		{
			if (mTaskList != null) {
				ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
				while (itr.hasNext())
				{
					QsyncUploadTask task = (QsyncUploadTask) itr.next();
					if(task.getStatus() != 2 && task.getStatus() != 6)
					{
						if(task.isForce3GTransfer() == false){
							if(QBW_NetworkUtil.isAvailable() == true){
								if(QBW_NetworkUtil.getConnectiveType() != 2){
									cancelRunningTask(task);
									task.setStatus(7);
									updateTaskInDatabase(context, task, false);
								}
							}							
						}						
					}	
				}
			}

			TransferStatusUtil.setAutoPhotoUploadAverageSpeed(0.0f);
		}
	}

	/**
	 * Applies the current 'upload_rule' to every task not in status 2 or 6, without changing its
	 * status or progress.
	 */
	public synchronized static void updateAllIncompletedTaskOverwritePolicy(android.content.Context context) {
		if(context != null){
			final SharedPreferences sharedPref = context.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);	
			int overwrite_policy = sharedPref.getInt("upload_rule",0);
			int skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			if(overwrite_policy == 1){
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}else{
				skip_duplicated_flag = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			}
							
			if(mTaskList != null && mTaskList.size() > 0){  	
				ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
				while (itr.hasNext()) {
					QsyncUploadTask task = (QsyncUploadTask) itr.next();
					if(task.getStatus() != 2 && task.getStatus() != 6){
						task.setOverwritePolicy(skip_duplicated_flag);
						updateTaskInDatabase(context, task, false);
					}						
				}
			}
		}
	}
	
	/**
	 * Runs the manager thread. Each pass either submits the next waiting task or, when none is
	 * waiting, runs the auto-retry check, and then blocks on the shared lock.
	 */
	private class ThreadPoolManagerRunnable implements Runnable {
		public void run() {			 
	        try
	        {
	        	while (mCancel == false) {
					// With a count of 1 this is the first status-0 task in list order, so
					// insertion time does not decide which task runs next.
					ArrayList<QsyncUploadTask> taskList = getSortedWaitingItems(1);
					
					// Dropping the queued delayed wake here lets the retry branch below post a
					// fresh one without stacking wakes.
					if(mHandler != null) mHandler.removeCallbacks(NotifyManageThreadRunnable);
					
	        		if (taskList != null && taskList.size() > 0)
	        		{
	        			for (QsyncUploadTask task : taskList)
	            		{	       
	               			if (isProcessing(task) == false)
	            			{
	            				// A refusal means the single slot is busy or uploads are paused,
	            				// so the rest of the list waits for a later wake.
	            				if (addTaskToThreadPool(task) == false)
	            					break;
	            			}
	            		}
	               		// Every submission pass restarts the retry timer, so retry intervals count
	               		// from the last time work was handed out.
	               		mAutoRetryStartPeriod = SystemClock.uptimeMillis();
	        		} else {
	        			long autoRetryCurrentPeriod = SystemClock.uptimeMillis();
	        			// Converts milliseconds to seconds as a float: a gap of 90500 ms gives
	        			// 90.5.
	        			float elapseTimeInSeconds = (autoRetryCurrentPeriod - mAutoRetryStartPeriod) / 1000f;

	        			if(QBW_NetworkUtil.isAvailable() == true){
	        				if(areAllQsyncItemsUploaded() == false){
	        					boolean doAutoRetry = true;
	        					// Connection type 3 together with the 'wifi_only' preference
	        					// disables auto-retry for this pass. No delayed wake is posted
	        					// then, so the thread sleeps until some other notify.
	        					if(QBW_NetworkUtil.getConnectiveType() == 3){
									final SharedPreferences sharedPref = getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
									if(sharedPref.getBoolean("wifi_only", false) == true){
										doAutoRetry = false;
									}
	        					}
	        					
	        					if(doAutoRetry == true){
				        			// Thresholds are in seconds. After each retry the index moves
				        			// one step, so the next retry waits for the next entry. At the
				        			// last entry the index stays put and that interval repeats for
				        			// every later retry.
				        			if(elapseTimeInSeconds > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]){
				        				setAllIncompletedNotStoppedTaskToWaiting(mContext);
				        				mAutoRetryStartPeriod = SystemClock.uptimeMillis();
				        				if(mRetryThresholdIndex < (QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1)){
				        					mRetryThresholdIndex++;
				        				}
				        			}
		        					TransferStatusUtil.setAutoPhotoUploadAverageSpeed(0.0f);
		        					// The delayed wake fires after the threshold at the current
		        					// index times 1000 milliseconds. The thread therefore wakes to
		        					// re-check even if nothing else notifies it.
		        					if(mHandler != null) mHandler.postDelayed(NotifyManageThreadRunnable, QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
	        					}//end if(doAutoRetry == true)				        				
	        				}//end if(areAllQsyncItemsUploaded() == false)
	        			}
	        		}
	        		
	        		synchronized (mManageUploadNotifier) {
	        			DebugLog.log("mManageUploadNotifier.wait(): " + mManageUploadNotifier);
	        			// The manager blocks here with no timeout, unless a notify arrived during
	        			// the pass. It resumes only when
	        			// notifyUploadManagerThread() runs: from update(), the delayed
	        			// NotifyManageThreadRunnable, deinitialize(), or the by-server-ID resets.
	        			// Each wake makes one full pass over the list.
	        			if (!mManageUploadNotifyPending)
	        				mManageUploadNotifier.wait();
	        			mManageUploadNotifyPending = false;
	        		}
	        	}
	        } catch (Exception e) {
	        	DebugLog.log(e);
	        	DebugLog.log("ThreadPoolManagerRunnable: an exception has happened!");
				// An exception ends this thread, so a replacement is started and woken unless
				// shutdown is under way. The InterruptedException caused by deinitialize() arrives
				// with mCancel true and ends here.
				if (mCancel == false)
				{
					mManageUploadThread = new Thread(new ThreadPoolManagerRunnable());
					mManageUploadThread.start();
					QsyncUploadTaskManager.notifyUploadManagerThread();
				}
	        }
		}
	}

	/**
	 * Orders tasks by their insert-time strings. The getDateTimeNow() format has zero-padded
	 * fields from the year down to the second, so text order matches time order. A null time
	 * counts as an empty string and sorts first, and if either task is null both sides compare as
	 * equal.
	 */
	private static class InsertTimeComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			QsyncUploadTask it1 = (QsyncUploadTask) o1;
			QsyncUploadTask it2 = (QsyncUploadTask) o2;
			String s1 = "";
			String s2 = "";
			if(it1 != null && it2 != null){
				s1 = it1.getInsertTime();
				if(s1 == null) s1 = "";
	            s2 = it2.getInsertTime();
				if(s2 == null) s2 = "";
			}            
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
	}
	
	/**
	 * Collects status-0 tasks in list order until count is reached, then sorts only those. It
	 * returns null rather than an empty list when mTaskList is null or empty, and the manager loop
	 * treats null like an empty list.
	 */
	private ArrayList<QsyncUploadTask> getSortedWaitingItems(int count)
	{
		ArrayList<QsyncUploadTask>	waitingItemList = null;
		if(mTaskList != null && mTaskList.size() > 0){
			waitingItemList = new ArrayList<QsyncUploadTask>();
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				QsyncUploadTask task = (QsyncUploadTask) itr.next();
				if (task.getStatus() == 0) {
					waitingItemList.add(task);
					if (waitingItemList.size() == count)
						break;
				}
			}
			
			Collections.sort(waitingItemList, new InsertTimeComparator()); 
		}
		return waitingItemList;
	}
	
	/**
	 * Returns false at the first non-null task whose status is not 2, 5, 6 or 11. Null tasks, and
	 * a null or empty list, count as all done. The manager uses a false result to decide whether
	 * auto-retry is worth scheduling.
	 */
	private boolean areAllQsyncItemsUploaded(){
		QsyncUploadTask task;
		if(mTaskList != null && mTaskList.size() > 0){
			ListIterator<QsyncUploadTask> itr = mTaskList.listIterator();
			while (itr.hasNext()) {
				task = (QsyncUploadTask) itr.next();
				int status = 2;
				if(task != null){
					status = task.getStatus();
				}
				
				if(task != null && status != 2 && status != 5 && status != 6 && status != 11 ){
					DebugLog.log("task.getStatus() : " + task.getStatus());
					return false;
				}
			}
		}
		
		return true;
	}
	
	private void loadDatabase() {
		if (mContext != null)
		    mTaskList.addAll(queryAll());
	}
	
	/**
	 * Each observed task calls this when it reports. For a task that is not cancelled, status 11
	 * removes it from the list and the database, while statuses 6 and 2 update it with updateTime
	 * true and other statuses with false. Every report then frees the running slot, and the
	 * finally block wakes the manager even if handling threw, so the queue keeps moving.
	 */
	public void update(Observable observable, Object data) {
		QsyncUploadTask task = null;
		try {
			task = (QsyncUploadTask) data;
			if(task != null){
				DebugLog.log("local file: " + task.getLocalFileName());
				DebugLog.log("remote folder: " + task.getRemoteFolderPath());

					if(task.isCancelled() == false){		    		
			    		DebugLog.log("updateTaskInDatabase() - task status: " + task.getStatus());
			    		if (task.getStatus() == 11) {
			    			removeTask(task);
			    		} else if (task.getStatus() == 6) {
			    			updateTaskInDatabase(task, true);
			    		} else {
			    			updateTaskInDatabase(task, (task.getStatus() == 2));
			    		}
			    	}
					removeRunningTask(task);
					// Refreshes the service notification after each report, once a context has
					// been set.
					if(mContext != null) QsyncService.showNotificationInfo();
			}
		}catch(Exception e){
			DebugLog.log(e);
		}finally{
			QsyncUploadTaskManager.notifyUploadManagerThread();
		}
	}
	
	/**
	 * Each call builds its own formatter. SimpleDateFormat instances are not thread-safe, so this
	 * one must not be moved into a shared field without locking.
	 */
	private String getDateTimeNow(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	/**
	 * Rebuilds one task and one server object per stored row. Values are parsed with Long.valueOf
	 * and Integer.valueOf, so a non-numeric size or policy throws out of this method and makes
	 * initialize() return false.
	 */
	private ArrayList<QsyncUploadTask> queryAll(){
		ArrayList<QsyncUploadTask> taskList = new ArrayList<QsyncUploadTask>();

	    QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
	    Cursor cursor = mgr.queryAll();
	    
	    if(cursor != null){
			if(cursor.moveToFirst()){
				if(cursor.getCount() > 0){
					do {
						QsyncUploadTask newTask = new QsyncUploadTask();
						
						QCL_Server server = new QCL_Server();
						// The stored server_id feeds both the ID and the unique ID, since
						// addTask() writes only one id column.
						server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
						server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
						
						server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
						server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
						server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
						
						String lanIP = cursor.getString(cursor.getColumnIndex("server_local_ip"));
						// The local IP column holds a string form that the server object converts
						// back into its IP map.
						HashMap<String, String> nIPlist = server.converStringToIPList(lanIP);
						server.setLocalIP(nIPlist);
						
						server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
						server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
						server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
						server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
						server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
						server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
						
						newTask.setServer(server);
						newTask.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
						newTask.setTotalFileLengthInBytes(Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size"))));
						newTask.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
						newTask.setStatus(cursor.getInt(cursor.getColumnIndex("upload_task_status")));
						newTask.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
						newTask.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
						newTask.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
						// A stored status 10 is turned back into 0. getSortedWaitingItems() picks
						// only status 0, so a reloaded task left at 10 would not be submitted
						// until a reset method changed it.
						if(newTask.getStatus() == 10) newTask.setStatus(0);
						
						taskList.add(newTask);
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
	    }
	    mgr.close();
		return taskList;
	}
	
	
	/**
	 * Deletes the server's rows in one call, then walks mTaskList from the end and removes each
	 * matching task. Removing a task also cancels any running upload for it and deletes its row by
	 * key.
	 */
	public static synchronized void removeTasksByServerID(android.content.Context context, String serverID) {
		try {
			QCL_AutoUploadDatabaseManager mgr = new QCL_AutoUploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
			mgr.deleteAllByServerID(serverID);
			mgr.close();
			
			if (mTaskList != null) {
				for (int nIndex = mTaskList.size() - 1; nIndex >= 0; nIndex--) {
					QsyncUploadTask task = (QsyncUploadTask) mTaskList.get(nIndex);
					if(task.getServer().getUniqueID().equals(serverID)){
						removeRunningTask(task);
						removeTaskFromDatabase(task);
						mTaskList.remove(nIndex);
					}
				}
			}	
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
}
