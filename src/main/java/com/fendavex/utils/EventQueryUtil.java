package com.fendavex.utils;

import android.content.Context;

import com.fendavex.bean.EventInfoBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.EventIndexTable;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.listener.IRespondListener;
import com.fendavex.struct.EVCommandDefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies the event list of a bell into EventTable, RecordTable and EventIndexTable. The event info
 * gives the total (EventInfoBean) and the event file id (the reply code); the list is then asked
 * page by page as RecordQueryUtil does (page index, PAGE_SIZE; one reply per event, an
 * EVCommandDefs.EVRecordInfo, code 1 on the last of a page), and at the end the pictures of the
 * new events are fetched one by one. One query runs per device: add() restarts it, and the new
 * query also fetches the pictures that the stopped one had not got yet. VST cameras
 * keep their records on the SD card list (RecordQueryUtil) instead.
 */
public class EventQueryUtil {
	private static final int PAGE_SIZE = 100;

	public interface IEventQueryListener {
		void OnFinish(String did, int total);

		void OnEventList(String did, int count);

		void OnEvent(String did, int eventIndex, String picturePath);
	}

	private static IEventQueryListener queryListener = null;
	private static final Map<String, Query> queries = new HashMap<String, Query>();

	public static void setQueryListener(IEventQueryListener listener) {
		queryListener = listener;
	}

	/** isPairing: the device was just paired, so the events stored for it before are dropped. */
	public static synchronized void add(Context context, ICamera camera, boolean isPairing) {
		if (camera == null || EVCamera.isVST(camera.getID())) return;
		Query query = new Query(context.getApplicationContext(), camera, isPairing);
		Query old = queries.put(query.did, query);
		if (old != null) {
			old.stopped = true;
			// the pictures that the stopped query was still to fetch, the one it asked for first
			if (old.asking >= 0) query.newEvents.add(old.asking);
			query.newEvents.addAll(old.newEvents);
		}
		camera.queryEventInfo(query.onInfo);
	}

	public static synchronized void stopAll() {
		for (Query query : queries.values()) query.stopped = true;
		queries.clear();
	}

	private static synchronized void finish(Query query) {
		if (queries.get(query.did) == query) queries.remove(query.did);
	}

	private static class Query {
		final Context context;
		final ICamera camera;
		final String did;
		final boolean isPairing;
		volatile boolean stopped = false;
		int fileId, total, received, inPage, page;
		volatile int asking = -1; // the event whose picture was asked for and has not come
		final List<Integer> newEvents = new CopyOnWriteArrayList<Integer>();

		Query(Context context, ICamera camera, boolean isPairing) {
			this.context = context;
			this.camera = camera;
			this.did = camera.getID();
			this.isPairing = isPairing;
		}

		void nextPage() {
			if (received < total && (page == 0 || inPage == PAGE_SIZE)) {
				inPage = 0;
				camera.queryEventList(page++, PAGE_SIZE, onList);
			} else {
				nextPicture();
			}
		}

		void nextPicture() {
			if (newEvents.isEmpty()) {
				finish(this);
				if (queryListener != null) queryListener.OnFinish(did, received);
			} else {
				camera.queryEvent(Pub.getPhotoPath(context), asking = newEvents.remove(0), onPicture);
			}
		}

		final IRespondListener onInfo = new IRespondListener() {
			@Override
			public void OnResult(String id, int code, Object obj) {
				if (stopped) return;
				total = obj instanceof EventInfoBean ? ((EventInfoBean) obj).getTotal() : 0;
				fileId = code;
				int stored = EventIndexTable.getEventFileID(context, did);
				// a new event file on the device (or a new pairing) makes the stored rows stale
				if (isPairing || (stored >= 0 && stored != fileId)) {
					EventTable.Delete(context, did);
					RecordTable.Delete(context, did);
				}
				EventIndexTable.Save(context, did, fileId);
				nextPage();
			}
		};

		final IRespondListener onList = new IRespondListener() {
			@Override
			public void OnResult(String id, int code, Object obj) {
				if (stopped) return;
				received++;
				inPage++;
				if (obj instanceof EVCommandDefs.EVRecordInfo) {
					EVCommandDefs.EVRecordInfo info = (EVCommandDefs.EVRecordInfo) obj;
					int record = info.size > 0 ? info.index : -1;
					if (EventTable.Save(context, did, fileId, info.index, info.type, info.time, record) == 0)
						newEvents.add(info.index);
					if (record >= 0) RecordTable.Save(context, did, fileId, record, info.duration);
				}
				if (code == 1) {
					if (queryListener != null) queryListener.OnEventList(did, received);
					nextPage();
				}
			}
		};

		final IRespondListener onPicture = new IRespondListener() {
			@Override
			public void OnResult(String id, int code, Object obj) {
				if (stopped) return;
				asking = -1;
				if (code >= 0 && obj != null) {
					EventTable.Update(context, did, fileId, code, obj.toString());
					if (queryListener != null) queryListener.OnEvent(did, code, obj.toString());
				}
				nextPicture();
			}
		};
	}
}
