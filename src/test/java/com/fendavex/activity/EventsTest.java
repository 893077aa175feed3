/*
 * Tests the event list and event viewer for the bell BELL3, plus a camera's empty record list and
 * an offline device's list. eventList makes two motion events on the device, opens the list from
 * the alarm tab and waits until all events and the newest and oldest pictures are present; tests
 * then compare the screens with the device's own event list and with EventTable and RecordTable
 * rows. Offsets count from the newest event as the list shows them, so offset 0 is the last entry
 * of Device.events(). Waiting and input go through MediaRig's until, later, tap and touch, and end
 * runs after every test.
 */
package com.fendavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.adapter.RecordListAdapter;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import standin.Device;
import standin.Devices;
import standin.Phone;

import static com.fendavex.activity.MediaRig.*;
import static standin.Phone.heard;
import static standin.Phone.pictures;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	static final String BELL3 = "LONG-000004-PQRST";
	/**
	 * The event-type filter passed to every EventTable query here.
	 */
	static final List<Integer> ALL = Pub.getEventTypeList(0);

	@After
	public void tearDown() {
		end();
	}

	/** The event at offset, newest first, as the list shows it. */
	static Map<String, String> event(int offset) {
		return EventTable.getAt(app(), BELL3, ALL, offset);
	}

	static boolean hasPicture(Map<String, String> event) {
		// An empty path counts as no picture, so an event whose picture path was reset to an empty
		// string reads as not yet fetched.
		String path = EventTable.getPicturePath(event);
		return path != null && !path.isEmpty() && new File(path).exists();
	}

	/** A bell with two new events; its event list opened from the alarm tab, filled with them and their pictures. */
	static Activity eventList() throws Exception {
		Devices.motion(BELL3);
		Devices.motion(BELL3);
		// n is read after both motions, so it covers every event the device holds, including those
		// from earlier tests.
		int n = Devices.find(BELL3).events().size();
		Activity list = open(launch(BELL3), R.id.main_layout_alarm, BELL3);
		ListView lv = list.findViewById(R.id.list_event);
		// At least two laid-out children are required so tests can reach rows 0 and 1.
		until("the device's events", () -> lv.getCount() == n && lv.getChildCount() > 1 && hasPicture(event(0)) && hasPicture(event(n - 1)));
		return list;
	}

	/** The length of the device's recording of the event at offset, as the list shows it. */
	static String length(int offset) {
		List<Device.Event> all = Devices.find(BELL3).events();
		// Maps a list offset to the device's order, oldest first: with 5 events, offset 0 reads
		// index 4. A duration of 75 seconds formats as 01:15.
		int s = all.get(all.size() - 1 - offset).duration();
		assertTrue(s > 0);
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	static boolean local(Map<String, String> e) {
		// True when the record row for the event's file ID and record index has its have-local
		// flag set to 1.
		return RecordTable.getHaveLocal(RecordTable.get(app(), BELL3, EventTable.getFileID(e), EventTable.getRecordIndex(e))) == 1;
	}

	static String title(Activity a) {
		return text(a.findViewById(android.support.v4.R.id.title));
	}

	@Test
	public void anOfflineDevicesEventListStopsWaitingForItWhenLeft() throws Exception {
		String away = "PPCS-000009-AWAYX"; // saved, not on the LAN
		DBHelper.addCamera(app(), away, away, "admin", "admin");
		EventListActivity list = (EventListActivity) open(launch(), R.id.main_layout_alarm, away);
		// Lets three units of MediaRig time pass so the list has been waiting a while.
		later(3);
		assertTrue(list.handler.hasMessages(1)); // waiting for the device
		tap(list, R.id.back);
		until("left", list::isDestroyed);
		// Leaving the screen must remove the pending message, or the handler would keep waiting
		// for the device.
		assertFalse(list.handler.hasMessages(1));
	}

	@Test
	public void eventListFillsFromTheDeviceDeletesSelectedWithFilesAndRefreshesByPulling() throws Exception {
		Activity list = eventList();
		ListView lv = list.findViewById(R.id.list_event);
		int n = lv.getCount();
		assertEquals(length(0), text(lv.getChildAt(0).findViewById(R.id.text_record_period)));
		String newest = EventTable.getPicturePath(event(0));
		tap(list, R.id.text_edit);
		lv.getChildAt(0).findViewById(R.id.checkbox_event).performClick();
		tap(list, R.id.button_delete);
		assertEquals(n - 1, lv.getCount());
		// Deleting an event also deletes its picture file.
		assertFalse(new File(newest).exists());

		// a pull syncs the device's list again: the event, still on the device, comes back with its picture
		SwipeRefreshLayout swipe = list.findViewById(R.id.layout_swipe);
		// A drag down from y 20 to y 500 at x 100, ending with the last point repeated, is the
		// pull that starts a refresh.
		touch(swipe, 100, 20, 100, 120, 100, 300, 100, 500, 100, 500);

		// Refreshing starts as soon as the pull ends, before the device answers.
		assertTrue(swipe.isRefreshing());
		until("refreshed", () -> !swipe.isRefreshing() && lv.getCount() == n && hasPicture(event(0)));
	}

	@Test
	public void eventViewerPagesFetchesAMissingPictureAndItsButtonsWork() throws Exception {
		Activity list = eventList();
		ListView lv = list.findViewById(R.id.list_event);
		int n = lv.getCount();
		Map<String, String> newest = event(0);
		new File(EventTable.getPicturePath(newest)).delete(); // not fetched yet
		// Clearing the stored path too makes hasPicture false until the viewer fetches the
		// picture.
		EventTable.Update(app(), BELL3, EventTable.getFileID(newest), EventTable.getEventIndex(newest), "");
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Activity viewer = until("viewer", () -> Phone.top() instanceof EventViewerActivity);
		until("picture fetched from the device", () -> hasPicture(event(0)));
		// The title is the one-based position over the total, so the newest event is 1 of n.
		assertEquals("1 / " + n, title(viewer));
		assertEquals(length(0), text(viewer.findViewById(R.id.text_record_period)));
		((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(1);
		assertEquals("2 / " + n, title(viewer));
		((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(0);

		tap(viewer, R.id.image_set_as);
		assertEquals(viewer.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The last broadcast must carry the newest event's picture as a file URI.
		assertEquals("file://" + EventTable.getPicturePath(event(0)), sent.get(sent.size() - 1).getDataString());

		tap(viewer, R.id.image_record_play);
		Activity remote = until("remote playback", () -> Phone.top() instanceof PlayBackActivity
				&& Phone.top().findViewById(R.id.layout_progress).getVisibility() == View.GONE);
		tap(remote, R.id.end);
		assertTrue(remote.isFinishing());

		tap(viewer, R.id.image_record_down);
		TextView percent = viewer.findViewById(R.id.text_down_percent);
		until("download progress", () -> percent.getText().length() > 0);
		until("downloaded", () -> viewer.findViewById(R.id.image_record_local_play).getVisibility() == View.VISIBLE);
		File video = new File(Pub.getVideoPath(viewer)).listFiles()[0];
		// events().get(n - 1) is the newest device event, the one shown at offset 0, and the
		// downloaded video must match its size.
		assertEquals(Devices.find(BELL3).events().get(n - 1).size(), video.length());

		// The picture counter is reset so only the local playback below is counted.
		pictures.set(0);
		tap(viewer, R.id.image_record_local_play);
		Activity player = until("local player", () -> Phone.top() instanceof MediaViewerActivity);
		until("played to its end", () -> player.isFinishing());
		// At least 30 pictures and 30 × 1600 = 48000 on the heard counter by the player's end.
		assertTrue(pictures.get() >= 30 && heard.get() >= 30 * 1600);

		// a download ends on its own event's recording, though another event is shown by then
		ViewPager pager = viewer.findViewById(R.id.viewpager);
		// Starts the download on page 1, then turns back to page 0 before it finishes; the check
		// is on event 1's record.
		pager.setCurrentItem(1);
		tap(viewer, R.id.image_record_down);
		pager.setCurrentItem(0);
		until("the second downloaded", () -> local(event(1)));

		String pic = EventTable.getPicturePath(event(0));
		tap(viewer, R.id.image_delete);
		assertEquals(viewer.getString(R.string.delete_sucss), ShadowToast.getTextOfLatestToast());
		assertEquals(n - 1, EventTable.count(app(), BELL3, ALL));
		// Deleting from the viewer removes the picture and the downloaded video as well as the
		// row.
		assertFalse(new File(pic).exists() || video.exists());
	}

	@Test
	public void aCameraWithNoRecordingsShowsItsEmptyRecordList() throws Exception {
		// With the device's SD card formatted there are no recordings to list.
		Devices.find(CAMERA).formatSD();
		Activity list = open(launch(CAMERA), R.id.main_layout_alarm, CAMERA);
		ListView lv = list.findViewById(R.id.list_event);
		// A camera's alarm tab fills with a RecordListAdapter, not the event list of a bell.
		until("the record list", () -> lv.getAdapter() instanceof RecordListAdapter);
		assertEquals(0, lv.getCount());
	}
}
