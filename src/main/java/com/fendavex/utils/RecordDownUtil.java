/*
 * A singleton queue of record downloads, each task keyed by camera ID and record index, worked
 * through one at a time by a single background worker thread. Add queues a waiting task, and Start
 * stores the context and launches the worker if none is running. The worker takes tasks in order,
 * asks the camera to send each record, and checks progress once a second. The download listener
 * updates the task's sizes and, on result, saves the file path to the record table. When the queue
 * runs dry the worker calls the finish listener, drops its reference and restarts itself if tasks
 * arrived meanwhile.
 */
package com.fendavex.utils;

import android.content.Context;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.EventIndexTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.easyring.R;
import com.fendavex.listener.IDownloadListener;

import java.util.LinkedList;
import java.util.List;

public class RecordDownUtil {
	private static RecordDownUtil _instance = null;
	public static RecordDownUtil getInstance()
	{
		if (_instance == null)
			_instance = new RecordDownUtil();
		return _instance;
	}
	/**
	 * One download task; down_size and total_size are filled from the camera's progress callbacks,
	 * and count counts polling seconds since the last callback.
	 */
	public class TaskItem
	{
		public String strID;
		public int recordIndex;
		public int down_size;
		public int total_size;
		public int count;
		public Object sender = null;
		public int pause;

		public IRecordDownListener listener;
		public boolean isWaiting()
		{
			return (down_size == 0 && total_size == 0);
		}

		public String getText()
		{
			if(total_size == 0){
				return "";
			} else {
				// Sizes are shown in megabytes, e.g. down_size 1048576 and total_size 5242880 give
				// " 1.00M / 5.00M".
				return String.format(" %.2fM / %.2fM", (float) down_size / 1024 / 1024, (float) total_size / 1024 / 1024);
			}
		}

		public String getPercentText()
		{
			if(total_size == 0){
				// Reads the context stored by Start.
				return _context.getResources().getString(R.string.wait);
			} else {
				// Both sides are scaled by the same megabyte factor, so this is 100 * down /
				// total, e.g. 512 of 2048 gives " 25.0%".
				return String.format(" %.1f%%", 100 * (float) down_size / 1024 / 1024 / ((float) total_size / 1024 / 1024));
			}
		}
	}
	/**
	 * Pending tasks plus _item, the task last taken by top, so get still finds the running task
	 * after it has left the list; every method locks this object.
	 */
	public class TaskItemList
	{
		private List<TaskItem> _list;
		private TaskItem _item;

		public TaskItemList()
		{
			_list = new LinkedList<TaskItem>();
			_item = null;
		}

		public boolean add(TaskItem task)
		{
			synchronized (this)
			{
				_list.add(task);
				return true;
			}
		}

		public TaskItem top()
		{
			synchronized (this)
			{
				if (_list.isEmpty())
					return null;
				// Taking from the head makes the queue first in, first out.
				_item = _list.remove(0);
				return _item;
			}
		}

		public TaskItem get(String strID,int nRecordIndex)
		{
			synchronized (this)
			{
				// The running task is checked before the queued ones, and the first match wins
				// when an ID and index pair was added twice.
				if (_item != null && _item.recordIndex == nRecordIndex && _item.strID.equals(strID))
					return _item;

				for (TaskItem item : _list)
				{
					if (item.recordIndex == nRecordIndex && item.strID.equals(strID))
						return item;
				}
				return null;
			}
		}
		
		public void Clear(){
			synchronized (this)
			{
				// _item is left as is; RecordDownUtil.Clear resets it separately.
				_list.clear();
			}
		}
	}
	private Context _context = null;
	private TaskItemList taskList = new TaskItemList();

	/**
	 * _thread is null whenever no worker exists; _thread_run keeps the worker looping until the
	 * queue is empty.
	 */
	private TaskThread _thread = null;
	private boolean _thread_run = false;

	/**
	 * Only queues the task, with nothing downloaded until Start; a running worker picks it up at
	 * its next top call, and the same pair may be queued twice.
	 */
	public void Add(String strID, int nRecordIndex)
	{
		TaskItem item = new TaskItem();
		item.strID = strID;
		item.recordIndex = nRecordIndex;
		item.total_size = 0;
		item.down_size = 0;
		item.pause = 0;
		taskList.add(item);
	}

	class TaskThread extends Thread
	{
		TaskItem item = null;
		private boolean isPause = false;
		private boolean isStop = false;
		/**
		 * Position saved when pausing, used as the offset when the query is sent again.
		 */
		private int down_size = 0;
		private IDownloadListener downListener = new IDownloadListener()
		{
			@Override
			public void OnProgress(String cameraID, int position, int count)
			{
				if(item != null){
					item.down_size = position;
					item.total_size = count;
					item.count = 0;
					if(item.listener != null){
						item.listener.OnProgress(item);
					}
				}
			}

			@Override
			public void OnResult(String cameraID, int result, String filePath)
			{
				if(item != null){
					// Stores the downloaded file's path against this camera's event file ID and
					// the task's record index.
					int id = EventIndexTable.getEventFileID(_context, cameraID);
					RecordTable.Update(_context, cameraID, id, item.recordIndex, filePath);
					if(item.listener != null){
						item.listener.OnResult(filePath);
					}
				}
			}
		};

		public synchronized void Stop()
		{
			isStop = true;
			// The interrupt wakes the worker from wait or sleep so it sees isStop at once.
			this.interrupt();
		}

		public synchronized void Pause()
		{
			// Only sets the flag; the worker acts on it at its next check, within about a second
			// while polling.
			isPause = true;
		}

		public synchronized void Resume()
		{
			if (isPause)
			{
				isPause = false;
				this.notify();
			}
		}

		private void onThreadWait()
		{
			try
			{
				synchronized (this)
				{
					// The flags are read under the lock Resume and Stop take, so a Resume just before
					// is not missed. Returns on Resume's notify or on an interrupt from Stop; the
					// exception is swallowed so run() rechecks the flags.
					while (isPause && !isStop)
						this.wait();

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		@Override
		public void run()
		{
			super.run();
			while (_thread_run)
			{
				if (isPause)
					this.onThreadWait();
				if (isStop)
					break;
				item = taskList.top();
				if (item != null)
				{
					CameraApplication application = (CameraApplication) _context.getApplicationContext();
					ICamera camera = application.getCameraList().getCamera(item.strID);
					// With both sizes at 0 the check down_size >= total_size would end the task at
					// once, so 100 holds it open until the first progress callback sets real
					// values.
					item.total_size = 100;
					item.count = 0;
					camera.queryRecord(Pub.getVideoPath(_context), item.recordIndex, 0, downListener);
					while (_thread_run)
					{
						if (isPause){
							// The saved position lets the download continue from where it stopped
							// instead of from 0.
							down_size = item.down_size;
							camera.stopQueryRecord(null);
							this.onThreadWait();
							camera.queryRecord(Pub.getVideoPath(_context), item.recordIndex,down_size, downListener);
						}
						if (isStop){
							camera.stopQueryRecord(null);
							break;
						}
						if(item.down_size >= item.total_size)
							break;
						
						// count rises once per second and is reset by each progress callback;
						// after six polls without progress it passes 5 and the query is sent again
						// from down_size.
						item.count++;
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						// no progress for a while: request the record again from the current position
						if(item.count > 5){
							item.count = 0;
							camera.queryRecord(Pub.getVideoPath(_context), item.recordIndex,item.down_size, downListener);
						}
					}
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if(item.listener != null)
						item.listener.OnProgress(item);
					else
						continue;
				}
				else
				{
					// An empty queue ends the worker; the finish listener gets a null item.
					_thread_run = false;
					if(_finishListener != null)
						_finishListener.OnProgress(null);
					break;
				}
			}
			synchronized (RecordDownUtil.this)
			{
				// Runs under the same lock as Start, so a Start call cannot see a worker reference
				// that is about to be cleared.
				taskList._item = null;
				// Clearing the reference lets the next Start create a new worker. Tasks queued while
				// this one was ending (by the finish listener, or after Clear) get a new one now.
				_thread = null;
				if (!taskList._list.isEmpty())
					Start(_context);
			}
		}
	}

	/**
	 * Repeated calls while a worker runs only replace the context.
	 */
	public synchronized void Start(Context context)
	{
		_context = context;
		if (_thread == null)
		{
			_thread = new TaskThread();
			_thread_run = true;
			_thread.start();
		}
	}

	public TaskItem getItem(String strID,int nRecordIndex)
	{
		return taskList.get(strID,nRecordIndex);
	}

	/**
	 * Pause and Resume do nothing while no worker exists.
	 */
	public void Pause()
	{
		if(_thread != null){
			_thread.Pause();
		}
	}

	public void Resume()
	{
		if(_thread != null)
		{
			_thread.Resume();
		}
	}

	/**
	 * Stops the worker and drops all queued tasks; the stopping worker starts a new one only if
	 * tasks are added before it exits.
	 */
	public void Clear()
	{
		if (_thread != null)
		{
			_thread.Stop();
		}
		taskList.Clear();
		taskList._item = null;
	}
	
	public interface IRecordDownListener
	{
		public void OnProgress(TaskItem item);
		public void OnResult(String filePath);
	}
	
	private IRecordDownListener _finishListener = null;
	public void SetFinishListener(IRecordDownListener listener){
		_finishListener = listener;
	}
	
	public boolean isDownloading(){
		return _thread != null;
	}
}
