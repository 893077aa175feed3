package com.fendavex.activity;

import android.app.Activity;
import android.media.AudioTrack;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.Device;
import standin.Devices;
import standin.Phone;

import static com.fendavex.activity.EventsTest.BELL3;
import static com.fendavex.activity.MediaRig.*;
import static standin.Phone.heard;
import static standin.Phone.pictures;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	/**
	 * A camera did other than MediaRig.CAMERA; the camera test gives it motion events and formats
	 * its SD card.
	 */
	static final String CAMERA2 = "VSTA000002FGHIJ";

	@After
	public void tearDown() {
		end();
	}

	/** Pause holds the position, play goes on, and a seek back to the start is played from there. */
	static void pauseAndSeek(Activity player, SeekBar bar) throws Exception {
		// Waits for a third of the bar, so that both the pause and the later seek back to the
		// start fall well inside the recording.
		until("a third played", () -> bar.getProgress() >= bar.getMax() / 3);
		tap(player, R.id.play);
		int paused = bar.getProgress();
		during(1300);
		// While paused for 1.3 s, the bar may creep by at most a twentieth of its max; with the
		// max of 3000 the bell test asserts, that is 150.
		assertTrue(bar.getProgress() - paused <= bar.getMax() / 20);
		tap(player, R.id.play);
		// Resuming must carry the bar past that same margin, which tells a playing player apart
		// from a paused one's drift.
		until("playing again", () -> bar.getProgress() > paused + bar.getMax() / 20);
		int before = bar.getProgress();
		// Down and up at the same point, 5 px past the left padding, which the bar maps to a
		// position near its start.
		touch(bar, bar.getPaddingLeft() + 5, 5, bar.getPaddingLeft() + 5, 5); // at the start
		during(500);
		// Half a second after seeking to the start, progress must be below its value before the
		// seek; an ignored seek would leave it higher.
		assertTrue("played on from the start", bar.getProgress() < before);
	}

	/** Paused, the player is covered by the call screen of the bell ringing: its playback ends and it closes. */
	static void pausedAndRung(Activity player) throws Exception {
		SeekBar bar = player.findViewById(R.id.sb_progress);
		// Waits for playback to begin, so the pause acts on a running player.
		until("playing", () -> bar.getProgress() > 0);
		tap(player, R.id.play);
		// Rings only once the main activity's DPS subscription state for BELL3 is non-zero.
		until("subscribed", () -> WiPNUtils.getSubState(app().getMainActivity(), BELL3, "DPS") != 0);
		Devices.ring(BELL3);
		until("call screen", () -> Phone.top() instanceof VideoCallActivity);
		// The covered player must finish on its own after the call screen is on top.
		until("the covered player closed", player::isFinishing);
	}

	@Test
	public void bellRecordingDownloadsWithProgressAndPlaysWithSoundPauseAndSeek() throws Exception {
		// EventsTest.eventList opens BELL3's event list; the download button on row 0 fetches that
		// event's video and then opens the player.
		Activity list = EventsTest.eventList();
		ListView lv = list.findViewById(R.id.list_event);
		lv.getChildAt(0).findViewById(R.id.image_record_down).performClick();
		until("download progress", () -> {
			// Rebuilds row 0 from the adapter on each poll, so the check sees the current
			// progress; the percent must start with a digit from 1 to 9, so 0% does not count as
			// progress.
			View row = lv.getAdapter().getView(0, null, lv); // the row as drawn now
			return row.findViewById(R.id.layout_down).getVisibility() == View.VISIBLE
					&& text(row.findViewById(R.id.text_down_percent)).trim().matches("[1-9][0-9.]*%");
		});
		Activity player = until("player", () -> Phone.top() instanceof VideoPlayerActivity);
		File video = new File(text(player.findViewById(R.id.FileName)));
		assertEquals(Devices.find(BELL3).events().get(lv.getCount() - 1).size(), video.length());
		SeekBar bar = player.findViewById(R.id.sb_progress);
		// Counters from standin.Phone: more than 5 pictures and more than 8000 heard show that
		// both video and sound are flowing.
		until("video and sound", () -> pictures.get() > 5 && heard.get() > 8000);
		// The bar's max is 3000, which matches the 3 s the end-time check relies on.
		assertEquals(3000, bar.getMax());
		pauseAndSeek(player, bar);
		// Timing starts right after the seek back to the start, so the check below measures a
		// replay from 0.
		long sought = System.currentTimeMillis();
		until("played to its end", player::isFinishing);
		assertTrue("played in real time", System.currentTimeMillis() - sought > 2000); // 3 s from the start, less 0.5 s

		assertTrue(video.delete()); // by the phone's file manager: the row still plays it, the player closes at once
		// Waits until the list is on top again and row 0 once more shows its play button, even
		// though the file is gone.
		until("the row plays it", () -> Phone.top() == list && lv.getChildAt(0).findViewById(R.id.image_record_play).isShown());
		lv.getChildAt(0).findViewById(R.id.image_record_play).performClick();
		// A second player, told apart from the first by identity; with its file gone it must close
		// by itself.
		Activity none = until("player", () -> Phone.top() instanceof VideoPlayerActivity && Phone.top() != player);
		until("closed", none::isDestroyed);
		// Reads the player's private m_AudioTrack field by reflection; a released AudioTrack
		// reports STATE_UNINITIALIZED.
		assertEquals("speaker let go", AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) ReflectionHelpers.getField(none, "m_AudioTrack")).getState());
	}

	@Test
	public void bellRecordingSoughtTo80PercentPlaysOnFromTheKeyFrameBefore() throws Exception {
		ListView lv = EventsTest.eventList().findViewById(R.id.list_event);
		lv.getChildAt(0).findViewById(R.id.image_record_down).performClick();
		Activity player = until("player", () -> Phone.top() instanceof VideoPlayerActivity);
		SeekBar bar = player.findViewById(R.id.sb_progress);
		until("a third played", () -> bar.getProgress() >= bar.getMax() / 3);
		// at is the progress before the seek; x lies at 80% of the track between the paddings,
		// e.g. a 500 px bar with 10 px padding on each side gives 10 + 480 * 4 / 5 = 394.
		int at = bar.getProgress(), x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 4 / 5;
		touch(bar, x, 5, x, 5);
		// A one-element array lets the lambda keep the least progress seen until the end; it
		// starts at max, so any reading lowers it.
		int[] least = {bar.getMax()};
		until("played to its end", () -> {
			least[0] = Math.min(least[0], bar.getProgress());
			return player.isFinishing();
		});
		// After seeking to 80%, playback may resume from an earlier key frame, but never below
		// where it was at the touch; a restart from 0 would fail here.
		assertTrue("played on from 00:02, not from the start", least[0] >= at);
	}

	@Test
	public void pausedRecordingFromTheListClosesWhenTheBellRings() throws Exception {
		ListView lv = EventsTest.eventList().findViewById(R.id.list_event);
		lv.getChildAt(0).findViewById(R.id.image_record_down).performClick();
		// The same paused-and-rung check, with the player opened by the list's download button.
		pausedAndRung(until("player", () -> Phone.top() instanceof VideoPlayerActivity));
	}

	@Test
	public void pausedRecordingFromTheEventViewerClosesWhenTheBellRings() throws Exception {
		ListView lv = EventsTest.eventList().findViewById(R.id.list_event);
		// A click on the row itself opens the event viewer rather than the player.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Activity viewer = until("viewer", () -> Phone.top() instanceof EventViewerActivity);
		tap(viewer, R.id.image_record_down);
		// The local play button becomes visible only once the download is done.
		until("downloaded", () -> viewer.findViewById(R.id.image_record_local_play).getVisibility() == View.VISIBLE);
		tap(viewer, R.id.image_record_local_play);
		// From the viewer, the local file plays in MediaViewerActivity, which must close in the
		// same way.
		pausedAndRung(until("local player", () -> Phone.top() instanceof MediaViewerActivity));
	}

	@Test
	public void cameraSdCardRecordListFillsAndPlaysBackWithPauseAndSeekAfterAGoneRecordWasLeft() throws Exception {
		Devices.motion(CAMERA2);
		int n = Devices.find(CAMERA2).events().size();
		Activity list = open(launch(CAMERA2), R.id.main_layout_alarm, CAMERA2);
		ListView lv = list.findViewById(R.id.list_event);
		// Both the adapter count and the drawn children must reach n, because the rows are read
		// through getChildAt below.
		until("the SD card's records", () -> lv.getCount() == n && lv.getChildCount() == n);
		String name = Devices.find(CAMERA2).events().get(0).avi.getName();
		// Row 0 shows the file name of the camera's first event.
		assertEquals(name, text(lv.getChildAt(0).findViewById(R.id.text_file_name)));
		Device cam = Devices.find(CAMERA2);
		int last = cam.events().get(n - 1).time;
		until("a new second on the camera", () -> cam.now() > last); // for a new record's name
		cam.formatSD(); // by another phone; the camera records again
		Devices.motion(CAMERA2);
		lv.performItemClick(lv.getChildAt(0), 0, 0); // a record gone: no frame comes, and the user leaves
		// The test closes the playback screen itself without waiting for a frame, as a user
		// leaving would.
		until("playback", () -> Phone.top() instanceof VideoPlayBackActivity).finish();
		until("back on the list", () -> Phone.top() == list);
		// A downward swipe: down at y 20, moves to 120, 300 and 500, then up at 500 again, so the
		// release lands where the last move ended.
		touch(list.findViewById(R.id.layout_swipe), 100, 20, 100, 120, 100, 300, 100, 500, 100, 500);
		// After the format only the new record remains: one row whose name differs from the name
		// of the record that is gone.
		until("the new record", () -> lv.getCount() == 1 && lv.getChildCount() == 1
				&& !text(lv.getChildAt(0).findViewById(R.id.text_file_name)).equals(name));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Playback counts as started once the connect prompt is GONE.
		Activity player = until("playback", () -> Phone.top() instanceof VideoPlayBackActivity
				&& Phone.top().findViewById(R.id.layout_connect_prompt).getVisibility() == View.GONE);
		// Waits for the device time stamp text to fill before the clock is moved on.
		until("device time", () -> !text(player.findViewById(R.id.textTimeStamp)).isEmpty());
		later(3); // when the left screen would have looked for its first frame again
		pauseAndSeek(player, (SeekBar) player.findViewById(R.id.sb_progress));
		tap(player, R.id.play); // a long pause keeps the screen
		// 10.5 s of real time with the player paused; the screen must not finish on its own.
		during(10500);
		assertFalse(player.isFinishing());
	}
}
