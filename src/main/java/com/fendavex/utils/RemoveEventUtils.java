/*
 * Deletes stored events together with their files. removeEvent takes an event row's key map and
 * deletes its picture file. If the row has a record index of 0 or more, it also deletes the video
 * file found through the record table. It then deletes the event row. removeHistory runs at most
 * one purge thread, which removes each event ID returned by EventTable.getHistory for the given
 * days, and stop interrupts it.
 */
package com.fendavex.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RemoveEventUtils {
	private static RemoveHistoryThread _thread = null;

	public static void removeHistory(Context context,int days)
	{
		// While a purge runs, later calls are ignored along with their days value.
		if (_thread != null)
			return;

		_thread = new RemoveHistoryThread(context,days);
		_thread.start();
	}

	public static void stop()
	{
		if (_thread != null)
		{
			// The interrupt is checked only between events, so the event being removed is finished
			// first.
			_thread.interrupt();
			_thread = null;
		}
	}
	
	static public void removeEvent(Context context, Map<String,String> key){
		int id = EventTable.getKeyID(key);
		Log.i("event", "remove event:"+id);
		//remove picture
		String path = EventTable.getPicturePath(key);
		if(!TextUtils.isEmpty(path)){
			File file = new File(path);
			if(file.exists())
				file.delete();
		}
		//remove video
		int recordIndex = EventTable.getRecordIndex(key);
		if(recordIndex >= 0)
		{
			String strID = EventTable.getDID(key);
			int fileID = EventTable.getFileID(key);
			Map<String, String> record = RecordTable.get(context, strID, fileID, recordIndex);
			path = RecordTable.getVideoPath(record);
			if(!TextUtils.isEmpty(path)){
				File file = new File(path);
				if(file.exists())
					file.delete();
			}
		}
		//delete data
		EventTable.Delete(context, id);
	}

	static class RemoveHistoryThread extends Thread
	{
		private int days = 30;
		private Context context = null;
		
		public RemoveHistoryThread(Context context,int days){
			this.days = days;
			this.context = context;
		}
		
		@Override
		public void run() {
			super.run();
			// The IDs are fetched once; events stored after this point are not part of this purge.
			List<Integer> idList = EventTable.getHistory(context, days);
			for(Integer id: idList){
				if (isInterrupted())
					break;
				Map<String, String> key = EventTable.getByKeyID(context, null, id);
				// IDs whose row lookup gives null are skipped.
				if(key != null){
					removeEvent(context, key);
				}
			}		
			// Clearing the static reference lets removeHistory start another purge; after stop()
			// it may already be a newer purge's.
			if (_thread == this)
				_thread = null;
		}		
	}
}
