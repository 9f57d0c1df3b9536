/*
 * Loads audio cover bitmaps for list positions on one background thread and caches them by
 * position. Callers build tasks with createLoadImageTask and either submit them at once with
 * addExecuteTask or park them in a bounded pending queue that startPendingBackgroundLoadImageTasks
 * later drains. Running tasks are tracked twice, in a list kept in submission order and in a map
 * to their futures, both edited under the manager's monitor. That lets the oldest be cancelled
 * when too many run, and lets tasks scrolled out of view be cancelled. Each finished task stores
 * its bitmap under mBitmapList's own lock and posts a LoadImageContext to the handler from
 * setLoadImageTaskCallbackHandler, which must be set before tasks run or the notice is lost.
 */
package com.zendavel.qmusic.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/****************************************************************************/
// Purpose 		: Handle Background Image Loading Task
/****************************************************************************/

public class AsyncLoadImageTaskManager {
	
	/**
	 * Guarded by its own monitor, not the manager's; a position can map to null after recycling,
	 * which reads the same as never loaded.
	 */
	private HashMap<Integer, Bitmap> mBitmapList = new HashMap<Integer, Bitmap>();												// loaded bitmaps by list position
	private final static int DEFAULT_THREAD_POOL_SIZE = 1;
	/**
	 * With a single worker, covers load one at a time in submission order.
	 */
	private ThreadPoolExecutor mAsyncLoadImageThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);	// thread pool for image loading
	private Queue<BackgroundLoadImageTask> mPendingAsyncLoadImageTaskQueue = new ArrayDeque<BackgroundLoadImageTask>();	// used to record the pending task
	/**
	 * addPendingTask trims the queue to at most this many before offering, so the queue can
	 * briefly hold eleven.
	 */
	private final static int PENDING_TASK_QUEUE_SIZE = 10;
	/**
	 * Index 0 is the oldest running task and the first one cancelled when the limit is passed.
	 */
	private ArrayList<BackgroundLoadImageTask>	 mLoadingTaskList 	  = new ArrayList<BackgroundLoadImageTask>();			// used to record the task in the thread pool
	/**
	 * Every key should also be in mLoadingTaskList; equals is identity, so lookups match only the
	 * exact task object.
	 */
	private HashMap<BackgroundLoadImageTask, Future<Bitmap>> mLoadingTaskMap	  = new HashMap<BackgroundLoadImageTask, Future<Bitmap>>();			// used to record the task with future
	
	/**
	 * Receives one Message per completed load, carrying a LoadImageContext in obj.
	 */
	private Handler mLoadImageCompleteListener = null;
	private MusicStationAPI mMusicStationAPI = null;
	private Thread	 mRecycleThread = null;
	/**
	 * Polled by the recycle loops to stop early; stopRecycle sets it and startRecycle clears it.
	 */
	private boolean  mCancelRecycle = false;
	
	/**
	 * Passed to getAudioCover by every task that runs after it is set.
	 */
	private boolean  mLoadLargeImage = false;

	public AsyncLoadImageTaskManager(Context context)
	{
		mMusicStationAPI = CommonResource.getMusicStationAPI();
		
		// A fixed pool creates its threads lazily, so getPoolSize reads zero until the first task
		// is submitted.
		if (mAsyncLoadImageThreadPool.getPoolSize() == 0 ) {
			mAsyncLoadImageThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
		}
	}

//	---------------------------------------------------
	public void startPendingBackgroundLoadImageTasks() {

		DebugLog.log("mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size());
		// Drains oldest first through addExecuteTask, so if more than ten are already running, the
		// oldest running tasks are cancelled as these arrive.
		while(mPendingAsyncLoadImageTaskQueue.size() > 0) {
			BackgroundLoadImageTask task = mPendingAsyncLoadImageTaskQueue.poll();
			if (task != null) {
				addExecuteTask(task);
			}
		}

	}

	/**
	 * Cancels each running task whose position is outside firstVisibleItem..lastVisibleItem, both
	 * ends kept, and drops it from the list and map. For a range 5..12, tasks at 4 and 13 are
	 * cancelled while 5 and 12 stay. Removal waits until after the loop because changing
	 * mLoadingTaskMap while iterating its entry set would throw ConcurrentModificationException.
	 */
	public synchronized void stopAndRemoveAllRedundantRunningBackgroundLoadImageTasks(int firstVisibleItem, int lastVisibleItem)
	{
		DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());

		// Record Remove Task List
		ArrayList<BackgroundLoadImageTask> removeTaskList = new ArrayList<BackgroundLoadImageTask>();

		// cancel tasks whose position is outside the visible range
		for(Map.Entry<BackgroundLoadImageTask, Future<Bitmap>> entry: mLoadingTaskMap.entrySet())
		{
			BackgroundLoadImageTask task  = entry.getKey();
			if (task != null) {
				if (task.listViewPosition < firstVisibleItem || task.listViewPosition > lastVisibleItem) {
					Future<Bitmap> future = entry.getValue();
					if (future != null) {
						// Interrupts the worker if this task is running; a task still waiting in
						// the pool will not run at all.
						future.cancel(true);
						removeTaskList.add(entry.getKey());
					}
				}
			}
		}

		while(removeTaskList.size() > 0) {
			BackgroundLoadImageTask removeTask = removeTaskList.remove(0);
			if (removeTask != null) {
				Future<Bitmap> removeFuture = mLoadingTaskMap.get(removeTask);
				if (removeFuture == null) {
					DebugLog.log("cannot find the task to be removed in mLoadingTaskMap!!!!! position: " + removeTask.listViewPosition);
				}
				else {
					DebugLog.log("found the task to be removed in mLoadingTaskMap!!!!! position: " + removeTask.listViewPosition);
					int removeIndex = mLoadingTaskList.indexOf(removeTask);
					if ( removeIndex == -1) {
						DebugLog.log("cannot find the task to be removed in mLoadingTaskList!!!!! position: " + removeTask.listViewPosition);
					}
					else {
						DebugLog.log("found the task to be removed in mLoadingTaskList!!!!! position: " + removeTask.listViewPosition + ", index: " + removeIndex );
						if (mLoadingTaskList.size() > 0 && removeIndex < mLoadingTaskList.size() ) {
							mLoadingTaskList.remove(removeIndex);
						}
						
					}
					mLoadingTaskMap.remove(removeTask);
				}
			}
		}

		DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
		DebugLog.log("mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
	}

	/**
	 * Called only from addExecuteTask under the manager's lock. With more than ten tracked tasks
	 * it cancels and forgets the oldest, so after the caller adds its task the list holds at most
	 * eleven: at 11 it drops to 10 and then grows to 11, and at 10 nothing is removed and it grows
	 * to 11.
	 */
	private void stopAndRemoveTaskWhenOverQueueSize() {

		// If the Loading Task is over PENDING_TASK_QUEUE_SIZE, we will cancel the first task
		if (mLoadingTaskList.size() > 10 ) {
			DebugLog.log("Before RemoveTask mLoadingTaskList.size(): " + mLoadingTaskList.size());
			DebugLog.log("Before RemoveTask mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
			BackgroundLoadImageTask removeTask = mLoadingTaskList.remove(0);
			if (removeTask != null) {
				Future<Bitmap> removeFuture = mLoadingTaskMap.get(removeTask);
				if (removeFuture == null) {
					DebugLog.log("cannot find the task to be removed in mLoadingTaskMap!!!!! position: " + removeTask.listViewPosition);
				}
				else {
					DebugLog.log("found the task to be removed in mLoadingTaskMap!!!!! position: " + removeTask.listViewPosition);
					removeFuture.cancel(true);	// interrupt the task if it is already running
					mLoadingTaskMap.remove(removeTask);
				}
			}
			DebugLog.log("After RemoveTask mLoadingTaskList.size(): " + mLoadingTaskList.size());
			DebugLog.log("After RemoveTask mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
		}
	}

	/**
	 * Only builds the task; nothing runs until it is passed to addExecuteTask or queued with
	 * addPendingTask.
	 */
	public BackgroundLoadImageTask createLoadImageTask(int position, String path, View view, String cacheName)
	{
		BackgroundLoadImageTask task = new BackgroundLoadImageTask(position, path, view, cacheName);
		return task;
	}
	
	/**
	 * Submits right away and then records the task in both the list and map. Because this method
	 * holds the manager's monitor, a task that finishes at once waits in its finally block until
	 * it is registered here, and is then removed correctly.
	 */
	public synchronized void addExecuteTask(BackgroundLoadImageTask task)
	{
		// Recreate the thread pool if it has no threads
		if (mAsyncLoadImageThreadPool.getPoolSize() == 0 ) {
			mAsyncLoadImageThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
		}
		
		stopAndRemoveTaskWhenOverQueueSize();		// remove redundant task
		Future<Bitmap> future = mAsyncLoadImageThreadPool.submit(task);	// execute task in mAsyncLoadImageThreadPool
		
		mLoadingTaskList.add(task);
		mLoadingTaskMap.put(task, future);
		
		DebugLog.log("task added: position - " + task.listViewPosition);
		DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
		DebugLog.log("mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
	}

	/**
	 * A task already queued is ignored, matched by reference. Otherwise the oldest pending tasks
	 * are discarded first, so the newest request always gets a slot.
	 */
	public void addPendingTask(BackgroundLoadImageTask task)
	{
		if (!mPendingAsyncLoadImageTaskQueue.contains(task)) {

			while (mPendingAsyncLoadImageTaskQueue.size() > PENDING_TASK_QUEUE_SIZE ) {
				mPendingAsyncLoadImageTaskQueue.poll();	 // remove the old pending task, as we will make sure new task will be inserted
			}

			mPendingAsyncLoadImageTaskQueue.offer(task);
		}
	}

	/**
	 * Returns null both for positions never loaded and for positions cleared by recycling.
	 */
	public Bitmap getImageBitmap(int position)
	{
		synchronized (mBitmapList) {
			return mBitmapList.get(position);
		}
	}

	/**
	 * Drops every cached reference without calling recycle on the bitmaps.
	 */
	public void clearImageListBitmap()
	{
		synchronized (mBitmapList) {
			mBitmapList.clear();
		}
	}
	
	public void setLoadImageTaskCallbackHandler(Handler handler)
	{
		mLoadImageCompleteListener = handler;
	}

	/**
	 * Keeps at most count pending tasks by discarding from the head, which holds the oldest; a
	 * count of zero or less empties the queue.
	 */
	public void removeRedundantQueuedTasks(int count) {

		DebugLog.log("Removing redundant tasks depending on count: " + count);

		//remove all over count
		while(mPendingAsyncLoadImageTaskQueue.size() > count){
			BackgroundLoadImageTask removeTask = mPendingAsyncLoadImageTaskQueue.poll();
			if (removeTask != null){
				DebugLog.log("task removed, position: " + removeTask.listViewPosition);
			}
		}

		DebugLog.log("mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size());
	}

	/**
	 * Untracks a task without cancelling its future; does nothing if the map does not hold it.
	 */
	public synchronized void removeTask(BackgroundLoadImageTask task)
	{
		if (mLoadingTaskMap.get(task) != null) {
			mLoadingTaskList.remove( mLoadingTaskList.indexOf(task));
			mLoadingTaskMap.remove(task);
			DebugLog.log("removeTask mLoadingTaskList.size(): " + mLoadingTaskList.size());
			DebugLog.log("removeTask mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
		}
	}
	
	/**
	 * On a new thread, holding mBitmapList's lock, this nulls cache entries far from position:
	 * keys 0 to position-11, and keys from the entry count down to position+11. For position 30
	 * with 50 entries, keys 0..19 and 50 down to 41 are cleared. The upper loop starts at the
	 * number of entries, not at the highest key.
	 */
	public void startRecycle(final int position)
	{
		// Due to OOM (out of memory) issue, clean up cached bitmap by specific query
		if (mRecycleThread != null) {	// make sure there is no recycle thread exist
			if (mRecycleThread.isAlive()) {
				mRecycleThread.interrupt();
			}
		}

		mCancelRecycle = false;
		mRecycleThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mBitmapList) {
				if (mBitmapList != null) {
					if (mBitmapList.size() > 0) {
						if (position >= 0) {
							// For position 5 the count is negative, so nothing below is cleared.
							int count = position - 10;	// The unseen bitmap left 10
							if (count > 0) {
								for (int i=0; i < count && !mCancelRecycle; i++ ) {
									// drop the reference only, the bitmap is not recycled here
									if (mBitmapList.get(i) != null) {
										if (!mBitmapList.get(i).isRecycled()) {
											mBitmapList.put(i, null);
										}
									}
								}
							}
			
							if (mBitmapList.size() > (position + 10)) {
								for (int j=mBitmapList.size(); j > (position + 10) && !mCancelRecycle; j--) {
									if (mBitmapList.get(j) != null) {
										if (!mBitmapList.get(j).isRecycled()) {
											mBitmapList.put(j, null);
										}									
										
									}
									
								}
								
							}
						}
						
					}
				}
	
				}
				// Runs after the lock is released and only asks the collector to run.
				System.gc();
			}
		});
		mRecycleThread.start();
	}

	/**
	 * Sets mCancelRecycle even when no thread is alive, so a running loop stops at its next check;
	 * the reference is kept if the thread has already ended.
	 */
	public void stopRecycle()
	{
		if (mRecycleThread != null) {	// make sure there is no recycle thread exist
			if (mRecycleThread.isAlive()) {
				mRecycleThread.interrupt();
				mRecycleThread = null;
			}
		}
		mCancelRecycle = true;
	}
	
	/**
	 * Stops recycling and shuts the pool down, so queued tasks still run but new ones are refused,
	 * then clears the cache.
	 */
	@Override
	public void finalize() throws Throwable
	{
		stopRecycle();
		
		if (mAsyncLoadImageThreadPool != null) {
			mAsyncLoadImageThreadPool.shutdown();
		}

		if (mBitmapList != null) {
			mBitmapList.clear();
			System.gc();
		}
		super.finalize();
	}

	/**
	 * Affects only tasks that call getAudioCover after this call.
	 */
	public void setUsingLargeImage(boolean isUsingLargeImage)
	{
		mLoadLargeImage = isUsingLargeImage;
	}

//	---------------------------------------------------
	// Class to carry on context when Async Image Loading Task is completed
	public class LoadImageContext
	{
		public static final int TYPE_PHOTO = 1;
		public static final int TYPE_VIDEO = 2;

		/**
		 * Null when mMusicStationAPI was null or getAudioCover returned null.
		 */
		public Bitmap bitmap;
		public View itemView;
		public int listViewPosition;
		public BackgroundLoadImageTask task; 	// the task that loaded the bitmap
		public int bitmapType;					// TYPE_PHOTO or TYPE_VIDEO
	}
	
	/**
	 * As an inner class, each task reads and writes the manager's cache, tracking structures and
	 * handler directly.
	 */
	public class BackgroundLoadImageTask implements Callable<Bitmap>		// This class handle the loading, as it is only for loading and callback only.
	{

		private String path = "";
		/**
		 * Key in mBitmapList and the value checked against the visible range.
		 */
		private int listViewPosition = 0;
		protected int taskID = 0;
		protected Bundle bundle = null;
		private View itemView;
		/**
		 * Passed unchanged to getAudioCover.
		 */
		private String cacheName = "";
		
		public BackgroundLoadImageTask(int position, String path, View view, String name)
		{
			super();
			listViewPosition = position;
			itemView = view;
			this.path = path;
			cacheName = name;
		}

		/**
		 * Fetches the cover, caches it by position, then posts a LoadImageContext. Any Exception,
		 * including a null handler, is logged and the bitmap is still returned. The finally block
		 * untracks the task under the manager's lock unless a cancel already removed it.
		 */
		@Override
		public Bitmap call() throws Exception {
			Bitmap bitmap = null;
			LoadImageContext context = new LoadImageContext();
			try {
				String extention = "";
	            int lastdotIndex = path.lastIndexOf('.');
	            
	            DebugLog.log("position: " + listViewPosition);
    		   	DebugLog.log("path: " + path);
	            if (lastdotIndex > 0) {
	            	if (lastdotIndex < path.length() - 1) {
	            		extention = path.substring(lastdotIndex + 1).toLowerCase();
	            		DebugLog.log("local file extention: " + extention);
	            	}
    		   	}

	            if (mMusicStationAPI != null) {
					bitmap = mMusicStationAPI.getAudioCover(path, mLoadLargeImage, cacheName);
				}

			    // Stored before the notice is sent, so a handler that calls getImageBitmap for
			    // this position already sees it.
			    synchronized (mBitmapList) {
			    	mBitmapList.put(listViewPosition, bitmap);
			    }

			    context.itemView = itemView;
			    context.bitmap = bitmap;
			    context.listViewPosition = listViewPosition;
			    context.task = this;

			    // Message.obtain reuses a pooled Message rather than allocating one.
			    Message msg = Message.obtain();
	            msg.obj = context;
	            mLoadImageCompleteListener.sendMessage(msg);	//Notify view to change

			}
			catch (OutOfMemoryError e) {
				DebugLog.log(e);
				
				// recycle bitmaps far from the current position and force garbage collect
				synchronized (mBitmapList) {
				if (mBitmapList != null) {
					if (mBitmapList.size() > 0) {
						// Keeps the same window as startRecycle, ten positions on each side; for
						// position 25 it recycles keys 0..14.
						int count = listViewPosition - 10;
						if (count > 0) {
							for (int i=0; i < count; i++ ) {
								if (mBitmapList.get(i) != null) {
									if (!mBitmapList.get(i).isRecycled()) {
										// Unlike startRecycle, frees the pixel memory at once with
										// recycle before dropping the reference.
										mBitmapList.get(i).recycle();
										mBitmapList.put(i, null);
									}
								}
							}
						}
		
						if (mBitmapList.size() > (listViewPosition + 10)) {
							for (int j=mBitmapList.size(); j > (listViewPosition + 10); j--) {
								if (mBitmapList.get(j) != null) {
									if (!mBitmapList.get(j).isRecycled()) {
										mBitmapList.get(j).recycle();
										mBitmapList.put(j, null);
									}									
									
								}
								
							}
							
						}
						
					}
				}

				}
				System.gc();
			}
			catch (Exception e) {
				DebugLog.log(e);
			}
			finally {
				// Uses the same monitor as addExecuteTask and the synchronized removal methods, so
				// these edits cannot interleave with theirs.
				synchronized (AsyncLoadImageTaskManager.this) {
					// A task already cancelled and removed is absent here, so it is never removed
					// twice.
					if (mLoadingTaskMap.get(this) != null) {
						mLoadingTaskList.remove( mLoadingTaskList.indexOf(this));
						mLoadingTaskMap.remove(this);
						DebugLog.log("removeTask mLoadingTaskList.size(): " + mLoadingTaskList.size());
						DebugLog.log("removeTask mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
					}
				}
			}
			return bitmap;
		}

		/**
		 * Identity equality matches the inherited identity hashCode, so map and queue lookups stay
		 * consistent by reference.
		 */
		@Override
		public boolean equals(Object o){
			return this == o;
		}

	}
}
