/*
 * Checks EventQueryUtil.add against a camera made as a dynamic proxy of ICamera, which calls each
 * listener back on the calling thread, so the assertions right after add see the query's results.
 * The proxy notes the pages and the event pictures asked for, and the query listener notes its
 * OnEventList and OnFinish calls in told. The fields total and slow change the proxy's answers
 * between calls of add.
 */
package com.fendavex.utils;

import android.content.Context;

import com.fendavex.bean.EventInfoBean;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.listener.IRespondListener;
import com.fendavex.struct.EVCommandDefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EventQueryUtilTest {
	private static final String DID = "PPCS-000009-QUERY";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The count queryEventInfo reports and the highest event number queryEventList hands out.
	 */
	private int total = 150;
	private final List<Integer> pages = new ArrayList<>(), pictures = new ArrayList<>();
	private final List<String> told = new ArrayList<>();
	private boolean slow; // the bell does not answer picture requests yet

	/** A bell holding events 1..total (odd ones with a recording), answering at once as PPCSTran does. */
	private final ICamera bell = (ICamera) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ICamera.class}, (p, m, a) -> {
		// Methods are told apart by name alone; any other ICamera method reaching the proxy
		// throws, so the test fails if the query calls something not modelled here.
		switch (m.getName()) {
		case "getID":
			return DID;
		case "queryEventInfo":
			EventInfoBean info = new EventInfoBean();
			info.setTotal(total);
			((IRespondListener) a[0]).OnResult(DID, 0, info);
			return null;
		case "queryEventList": // (page, page size): one reply an event, code 1 on a page's last
			// With page 1, size 100 and total 150: from 100, to min(150, 200) = 150, giving events
			// 101..150 (index is i + 1).
			int from = (int) a[0] * (int) a[1], to = Math.min(total, from + (int) a[1]);
			pages.add((int) a[0]);
			for (int i = from; i < to; i++) {
				EVCommandDefs.EVRecordInfo r = new EVCommandDefs.EVRecordInfo();
				r.index = i + 1;
				// Even i (odd index) gets type 1 and size 5000, so duration 5; odd i gets type 34,
				// size 0 and duration 0.
				r.type = i % 2 == 0 ? 1 : 34;
				r.time = 1000 + i;
				r.size = i % 2 == 0 ? 5000 : 0;
				r.duration = r.size / 1000;
				((IRespondListener) a[2]).OnResult(DID, i == to - 1 ? 1 : 0, r);
			}
			return null;
		case "queryEvent": // (photo folder, event index): the picture's path
			pictures.add((int) a[1]);
			// Notes the request but never answers, so the picture stays outstanding.
			if (slow) return null;
			((IRespondListener) a[2]).OnResult(DID, (int) a[1], a[0] + "/" + a[1] + ".jpg");
			return null;
		}
		throw new UnsupportedOperationException(m.getName());
	});

	@Test
	public void eventsArePagedInOnceEachWithTheirPicturesAndRecordings() {
		EventQueryUtil.setQueryListener(new EventQueryUtil.IEventQueryListener() {
			public void OnFinish(String did, int n) {
				told.add("finish " + n);
			}

			public void OnEventList(String did, int n) {
				told.add("list " + n);
			}

			public void OnEvent(String did, int index, String path) {
			}
		});
		List<Integer> all = Pub.getEventTypeList(0);
		EventQueryUtil.add(ctx, bell, false);
		// 150 events at 100 a page need pages 0 and 1, each asked once.
		assertEquals(Arrays.asList(0, 1), pages);
		// Each list call carries the running count of events received: 100, then 150.
		assertEquals(Arrays.asList("list 100", "list 150", "finish 150"), told);
		assertEquals(150, EventTable.count(ctx, DID, all));
		assertEquals(150, pictures.size());
		assertEquals(150, pictures.stream().distinct().count());
		// Position 0 holds the event whose picture ends in /150.jpg, so the newest event comes
		// first.
		assertTrue(EventTable.getPicturePath(EventTable.getAt(ctx, DID, all, 0)).endsWith("/150.jpg"));
		// Event 149 had size 5000, so it has a record row with duration 5000 / 1000 = 5 and no
		// local copy; event 150 had size 0 and gets none.
		assertEquals(0, RecordTable.getHaveLocal(RecordTable.get(ctx, DID, 0, 149)));
		assertEquals(5, RecordTable.getDuration(RecordTable.get(ctx, DID, 0, 149)));
		assertNull(RecordTable.get(ctx, DID, 0, 150));

		pictures.clear();
		pages.clear();
		told.clear();
		// Pages start again from 0; page 1 now holds 101..200 and page 2 holds 201.
		total = 201; // 51 new: the second page is full, a third is asked
		EventQueryUtil.add(ctx, bell, false);
		assertEquals(Arrays.asList(0, 1, 2), pages);
		assertEquals(Arrays.asList("list 100", "list 200", "list 201", "finish 201"), told);
		assertEquals(201, EventTable.count(ctx, DID, all));
		// Only events 151..201 still lack pictures: 51 requests, none for the 150 stored before.
		assertEquals(51, pictures.size());
		// The listener is static, so clearing it keeps it from reaching other tests.
		EventQueryUtil.setQueryListener(null);
	}

	@Test
	public void aRestartedQueryFetchesThePicturesThatTheStoppedOneHadStillToGet() {
		total = 3;
		slow = true;
		// The three events are stored, but the picture request goes unanswered.
		EventQueryUtil.add(ctx, bell, false); // the events stored, the first picture asked for
		slow = false;
		EventQueryUtil.add(ctx, bell, false); // an alarm or the event list restarts the query meanwhile
		List<Integer> all = Pub.getEventTypeList(0);
		// Every event has a picture, so the second add asked again for those the first left
		// unanswered.
		for (int i = 0; i < total; i++) assertNotNull(EventTable.getPicturePath(EventTable.getAt(ctx, DID, all, i)));
	}
}
