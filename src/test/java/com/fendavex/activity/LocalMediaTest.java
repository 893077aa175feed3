/*
 * Tests the phone's own media pages: pictures grouped by day, a grid per day with a viewer and
 * deletion, and the video list, which plays through another app and deletes. keep writes files
 * where live view puts them and registers them with DBHelper, so the pages see the same state a
 * real snapshot or recording leaves. The second test opens the empty pages first, then rings the
 * bell through answer, takes a snapshot or a recording in live view, and expects the page
 * underneath to show it on return. end runs after every test.
 */
package com.fendavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Device;
import standin.Devices;
import standin.Phone;

import static com.fendavex.activity.EventsTest.title;
import static com.fendavex.activity.MediaRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalMediaTest {
	@After
	public void tearDown() {
		end();
	}

	/** A file of the phone's media as live view leaves it: on the storage and in the database. */
	private static File keep(String folder, String name, byte[] data, String table) throws Exception {
		// Files live under the save path in folder/did/name, the same layout live view uses.
		File f = new File(Pub.getSavePath(app()), folder + "/" + BELL + "/" + name);
		// mkdirs is needed because the per-device folder may not exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		// substring(0, 14) drops the extension from a 14-digit name such as the ones here, leaving
		// the stem passed with the table name.
		DBHelper.getInstance(app()).createVideoOrPic(BELL, f.getPath(), table, name.substring(0, 14));
		return f;
	}

	@Test
	public void picturesByDayInAGridWithViewerAndDeleteAndTheVideoListPlaysAndDeletes() throws Exception {
		Device bell = Devices.find(BELL);
		File a1 = keep("Snaps", "20260101093000.jpg", bell.jpeg(), "picture");
		File a2 = keep("Snaps", "20260101100000.jpg", bell.jpeg(), "picture");
		keep("Snaps", "20260102080000.jpg", bell.jpeg(), "picture");
		// The video's bytes are copied from the AVI the device makes for a motion event.
		File video = keep("Records", "20260102081000.avi", Files.readAllBytes(Devices.motion(BELL).avi.toPath()), "video");
		Activity main = launch(BELL);

		Activity days = open(main, R.id.main_layout_pic, BELL);
		ListView dayList = days.findViewById(R.id.localpic_listview);
		// Three pictures make two days: two on one day, one on the other.
		until("days", () -> dayList.getChildCount() == 2);
		// Newest day first, with its picture count in brackets.
		assertEquals("2026-01-02  (1)", text(dayList.getChildAt(0).findViewById(R.id.text_date)));
		assertEquals("2026-01-01  (2)", text(dayList.getChildAt(1).findViewById(R.id.text_date)));
		// Position 1 is the older day, the one holding two pictures.
		dayList.performItemClick(dayList.getChildAt(1), 1, 1);
		Activity grid = until("the day's grid", () -> Phone.top() instanceof PictureGridActivity);
		GridView cells = grid.findViewById(R.id.gridView1);
		until("pictures", () -> cells.getChildCount() == 2);

		cells.performItemClick(cells.getChildAt(1), 1, 1);
		Activity viewer = until("viewer", () -> Phone.top() instanceof PictureViewerActivity);
		// Opening the second cell gives 2 / 2; paging back gives 1 / 2.
		assertEquals("2 / 2", title(viewer));
		((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(0);
		assertEquals("1 / 2", title(viewer));
		viewer.finish();

		tap(grid, R.id.text_edit);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		tap(grid, R.id.button_delete);
		until("deleted", () -> !a1.exists() && cells.getChildCount() == 1);
		assertTrue(a2.exists());
		// Three pictures minus one leaves two rows for the bell across both days.
		assertEquals(2, DBHelper.getInstance(app()).queryAllPicture(BELL).getCount());

		// a long press selects too; a picture that does not decode gets its cell all the same
		View cell = cells.getChildAt(0);
		// Down at time 0, then up at event time 1000 ms with later letting time pass between, so
		// the grid sees a long press on the first cell.
		cells.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.getLeft() + 5, cell.getTop() + 5, 0));
		later(1);
		cells.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, cell.getLeft() + 5, cell.getTop() + 5, 0));
		tap(grid, R.id.button_delete);
		until("deleted by a long press", () -> !a2.exists());
		// A hundred zero bytes do not decode as a picture; the file is named for the same day as
		// the third picture, so that day should show two cells.
		keep("Snaps", "20260102090000.jpg", new byte[100], "picture");
		grid.finish();
		// The first day has no pictures left, so only one day row remains once the grid closes.
		until("one day left", () -> dayList.getChildCount() == 1);
		dayList.performItemClick(dayList.getChildAt(0), 0, 0);
		// The new grid must be a different activity from the finished one.
		GridView day2 = until("next grid", () -> Phone.top() instanceof PictureGridActivity && Phone.top() != grid).findViewById(R.id.gridView1);
		until("both pictures", () -> day2.getChildCount() == 2);

		Activity videos = open(main, R.id.main_layout_vid, BELL);
		ListView list = videos.findViewById(R.id.list_video);
		until("videos", () -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Playing a video starts an ACTION_VIEW intent for another app instead of an in-app
		// player.
		Intent play = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/avi", play.getType());
		// The intent's URI must open the whole file through the content resolver.
		assertEquals(video.length(), app().getContentResolver().openInputStream(play.getData()).available());

		tap(videos, R.id.text_edit);
		list.performItemClick(list.getChildAt(0), 0, 0);
		tap(videos, R.id.button_delete);
		assertEquals(0, list.getCount());
		assertFalse(video.exists());
		assertEquals(0, DBHelper.getInstance(app()).queryAllVideo(BELL).getCount());
	}

	/** The bell rings over the screen on top, and the call is answered into live view. */
	private static Activity answer() throws Exception {
		Devices.ring(BELL);
		Activity call = until("call screen", () -> Phone.top() instanceof VideoCallActivity);
		touch(call.findViewById(R.id.image_phone_slider), 10, 10, 1000, 10, 1000, 10);
		Activity play = until("live view", () -> Phone.top() instanceof PlayActivity);
		until("video", () -> play.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
		return play;
	}

	@Test
	public void emptyDayAndVideoListsShowWhatALiveViewFromACallAddsMeanwhile() throws Exception {
		Activity main = launch(BELL);
		// The bell's subscription must be in place before answer rings it.
		until("subscribed", () -> WiPNUtils.getSubState(main, BELL, "DPS") != 0);
		Activity days = open(main, R.id.main_layout_pic, BELL);
		ListView dayList = days.findViewById(R.id.localpic_listview);
		Activity play = answer();
		tap(play, R.id.image_play_snap);
		until("snapshot", () -> play.getString(R.string.ptz_takepic_ok).equals(ShadowToast.getTextOfLatestToast()));
		tap(play, R.id.image_play_close);
		// Closing live view returns to the day list, which must now show the snapshot's day.
		until("the day shown", () -> Phone.top() == days && dayList.isShown() && dayList.getChildCount() == 1);

		days.finish();
		Activity videos = open(main, R.id.main_layout_vid, BELL);
		ListView list = videos.findViewById(R.id.list_video);
		Activity play2 = answer();
		tap(play2, R.id.image_play_video);
		File records = new File(Pub.getSavePath(play2), "Records/" + BELL);
		// The recording runs until one AVI in the folder passes 20000 bytes; the second tap stops
		// it.
		until("recorded", () -> { File[] avi = records.listFiles((d, n) -> n.endsWith(".avi")); return avi != null && avi.length == 1 && avi[0].length() > 20000; });
		tap(play2, R.id.image_play_video);
		tap(play2, R.id.image_play_close);
		// The video list opened before the call must show the new recording on return.
		until("the video shown", () -> Phone.top() == videos && list.isShown() && list.getChildCount() == 1);
	}
}
