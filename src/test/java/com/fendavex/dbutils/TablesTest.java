/*
 * Exercises EventTable, RecordTable and EventIndexTable against the Robolectric application's
 * database. Events are filtered by DID and a list of event types, paged newest first by index, and
 * found by key. Records are keyed by DID and two numbers, and each keeps the path of its download.
 */
package com.fendavex.dbutils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TablesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * These are the event types the queries accept; a narrower list such as [2] counts only that
	 * type.
	 */
	private final List<Integer> all = Arrays.asList(1, 2, 34);

	@Test
	public void eventsComeBackNewestFirstAndOnlyOnce() {
		// The times 1000, 3000 and 2000 are saved out of order, so the paging proves a sort by
		// time rather than by insertion.
		EventTable.Save(ctx, "PPCS-000001-ABCDE", 7, 0, 1, 1000, -1);
		EventTable.Save(ctx, "PPCS-000001-ABCDE", 7, 1, 34, 3000, 1);
		// A repeated save with the same values returns 1 and adds no row, as the count of three
		// shows.
		assertEquals(1, EventTable.Save(ctx, "PPCS-000001-ABCDE", 7, 1, 34, 3000, 1));
		EventTable.Save(ctx, "PPCS-000001-ABCDE", 7, 2, 2, 2000, -1);
		// A second DID with the newest time must stay out of the first DID's counts and offsets.
		EventTable.Save(ctx, "PPCS-000002-ABCDE", 3, 0, 34, 5000, -1);

		assertEquals(3, EventTable.count(ctx, "PPCS-000001-ABCDE", all));
		Map<String, String> first = EventTable.getAt(ctx, "PPCS-000001-ABCDE", all, 0);
		assertEquals(3000, EventTable.getEventTime(first));
		assertEquals(34, EventTable.getEventType(first));
		assertEquals(1000, EventTable.getEventTime(EventTable.getAt(ctx, "PPCS-000001-ABCDE", all, 2)));
		assertEquals(1, EventTable.count(ctx, "PPCS-000001-ABCDE", Arrays.asList(2)));

		int key = EventTable.getKeyID(first);
		// The newest event sits at offset 0, and a key not under the given DID gives -1.
		assertEquals(0, EventTable.getOffset(ctx, "PPCS-000001-ABCDE", all, key));
		assertEquals(-1, EventTable.getOffset(ctx, "PPCS-000002-ABCDE", all, key));
		assertNull(EventTable.getAt(ctx, "PPCS-000001-ABCDE", all, 3));
		assertNull(EventTable.getAt(ctx, "PPCS-000001-ABCDE", all, -1));
		assertNull(EventTable.getByKeyID(ctx, "PPCS-000002-ABCDE", key));
		// A null DID finds the row by key alone; its picture path stays null until Update sets it.
		assertNull(EventTable.getPicturePath(EventTable.getByKeyID(ctx, null, key)));

		// Update matches the event by DID, 7 and 1, the row saved second above.
		EventTable.Update(ctx, "PPCS-000001-ABCDE", 7, 1, "/sdcard/pic.jpg");
		assertEquals("/sdcard/pic.jpg", EventTable.getPicturePath(EventTable.getByKeyID(ctx, null, key)));
		EventTable.Delete(ctx, key);
		assertEquals(2, EventTable.count(ctx, "PPCS-000001-ABCDE", all));
	}

	@Test
	public void recordsAreNullUntilStoredAndKeepTheirDownload() {
		// get returns null before any Save, and the getters accept a null map.
		assertNull(RecordTable.get(ctx, "PPCS-000001-ABCDE", 7, 1));
		assertNull(RecordTable.getVideoPath(null));
		RecordTable.Save(ctx, "PPCS-000001-ABCDE", 7, 1, 12);
		Map<String, String> record = RecordTable.get(ctx, "PPCS-000001-ABCDE", 7, 1);
		assertEquals(0, RecordTable.getHaveLocal(record));
		RecordTable.Update(ctx, "PPCS-000001-ABCDE", 7, 1, "/sdcard/a.avi");
		record = RecordTable.get(ctx, "PPCS-000001-ABCDE", 7, 1);
		assertEquals("/sdcard/a.avi", RecordTable.getVideoPath(record));
		assertEquals(1, RecordTable.getHaveLocal(record));
		// Updating a record never saved still gives a readable path afterwards.
		RecordTable.Update(ctx, "PPCS-000001-ABCDE", 8, 0, "/sdcard/b.avi");
		assertEquals("/sdcard/b.avi", RecordTable.getVideoPath(RecordTable.get(ctx, "PPCS-000001-ABCDE", 8, 0)));
		// A DID with no index entry gives -1.
		assertEquals(-1, EventIndexTable.getEventFileID(ctx, "PPCS-000001-ABCDE"));
	}
}
