/*
 * Loads a camera's record list page by page. start asks for event info, and its callback resets
 * the list and page counter and calls queryEventList. That method requests the next page while
 * fewer records are held than the reported total, and otherwise reports the camera ID and count
 * through OnFinish. Each record reaching onEventList is appended, and a result of 1 triggers the
 * next check.
 */
package com.fendavex.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendavex.bean.EventInfoBean;
import com.fendavex.bean.RecordInfoBean;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IRespondListener;

import java.util.ArrayList;
import java.util.List;

public class RecordQueryUtil {
	private final int PAGE_SIZE = 100;

	private ICamera _camera = null;
	private Context _context = null;

	private Handler _handler = new Handler();

	private EventInfoBean _eventInfo = null;
	private int pageIndex = 0;
	private int pageSize = 0;
	private List<RecordInfoBean> recordList = new ArrayList<RecordInfoBean>();


	public interface IRecordQueryListener
	{
		public void OnFinish(String cameraID, int count);
	}
	private IRecordQueryListener recordQueryListener = null;

	public RecordQueryUtil(Context context, ICamera camera){
		_context = context;
		_camera = camera;
	}

	public void start(IRecordQueryListener listener){
		recordQueryListener = listener;
		_camera.queryEventInfo(onEventInfo);
	}

	private IRespondListener onEventInfo = new IRespondListener(){
		@Override
		public void OnResult(String cameraID, int result, Object results) {
			_eventInfo = (EventInfoBean) results;
			Log.i("Event", String.format("onEventInfo result:%s ", _eventInfo.toString()));
			recordList.clear();
			// With a total of zero no page is requested and OnFinish is called at once.
			pageIndex = 0;
			queryEventList();
		}
	};

	private void queryEventList()
	{
		// E.g. a total of 250 with 100 held leaves 150, so another page is requested; pageIndex is
		// used then incremented, giving pages 0, 1, 2.
		int count = _eventInfo.getTotal() - recordList.size();
		if (count > 0){
			_camera.queryEventList(pageIndex++, PAGE_SIZE, onEventList);
		}else
		{
			Log.i("record", "load finish!");
			if(recordQueryListener != null){
				recordQueryListener.OnFinish(_camera.getID(), recordList.size());
			}
		}
	}

	private IRespondListener onEventList = new IRespondListener(){
		@Override
		public void OnResult(String src, int result, Object results) {
			// Each callback carries one record, which is kept whatever the result; any result
			// other than 1 ends paging without calling OnFinish.
			RecordInfoBean item = (RecordInfoBean)results;
			recordList.add(item);
			Log.i("Event", String.format("onEventList result:%d %s", result, results));
			//continue query eventList
			if (result == 1)
			{
				queryEventList();
			}
		}
	};
	
	public List<RecordInfoBean> getRecordList(){
		// The same list the callbacks fill, not a copy.
		return recordList;
	}
}
