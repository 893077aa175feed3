/*
 * Exercises live view in PlayActivity for a bell and for a camera: decoded video, sound both ways,
 * unlocking the door through a keypad popup, snapshots, recording, quality, orientation changes,
 * mirroring and panning. Each test opens live view from the device tab with open(launch(...)),
 * then waits with until on the decoded picture and sound counters, pictures and heard, or on
 * fields of the device's Device object such as talkBytes, quality, mirror, panX and ptz. Input
 * goes through tap, touch and direct listener calls. NATIVE graphics mode makes Robolectric draw
 * with real native graphics, which the surfaces here need.
 */
package com.fendavex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.view.View;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.utils.Avi;
import com.fendavex.utils.Pub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Device;
import standin.Devices;
import standin.Phone;

import static com.fendavex.activity.MediaRig.*;
import static standin.Phone.heard;
import static standin.Phone.pictures;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	@After
	public void tearDown() {
		end();
	}

	/**
	 * The pad is the content of the latest popup window, so the lock button must be tapped first.
	 * Each digit's button is found by resource name: "1234" presses key01, key02, key03 and key04,
	 * then OK.
	 */
	private static void keypad(String digits) throws Exception {
		View pad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (char c : digits.toCharArray())
			pad.findViewById(pad.getResources().getIdentifier("key0" + c, "id", pad.getContext().getPackageName())).performClick();
		pad.findViewById(R.id.key_ok).performClick();
	}

	@Test
	public void bellLiveViewListensTalksUnlocksAndLeaves() throws Exception {
		Device bell = Devices.find(BELL);
		Activity play = open(launch(BELL), R.id.main_layout_device, BELL);
		until("decoded video", () -> pictures.get() > 5 && play.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
		Phone.start(new Intent(app(), Activity.class)).finish(); // another app in front, then back: a new surface
		// The counter is sampled after coming back, so the wait needs five new pictures on the new
		// surface.
		int shown = pictures.get();
		until("video after coming back", () -> pictures.get() > shown + 5);

		// full duplex (the default): listening also talks
		long talked = bell.talkBytes;
		tap(play, R.id.image_play_audio);
		// More than 3200 both on heard and in the bell's talk bytes shows sound flowing each way.
		until("device sound played and the mic sent", () -> heard.get() > 3200 && bell.talkBytes > talked + 3200);

		tap(play, R.id.image_play_lock);
		keypad("9999");
		// The wrong code gives the unlock_failed toast; the lock button must be tapped again to
		// bring the pad back.
		until("wrong lock password refused", () -> play.getString(R.string.unlock_failed).equals(ShadowToast.getTextOfLatestToast()));
		tap(play, R.id.image_play_lock);
		keypad("1234");
		until("countdown", () -> play.getString(R.string.delay_unlock, 3).equals(ShadowToast.getTextOfLatestToast()));
		// Four more units of time let the three-step countdown finish before the success toast is
		// read.
		later(4);
		assertEquals(play.getString(R.string.unlock_success), ShadowToast.getTextOfLatestToast());

		tap(play, R.id.image_play_close);
		assertTrue(play.isFinishing());
		assertTrue(new File(play.getFilesDir(), "device_" + BELL + ".jpg").length() > 0); // the last frame, the list's picture
		// After closing, talk bytes must stop growing over 300 ms of waiting.
		long after = bell.talkBytes;
		during(300);
		assertEquals(after, bell.talkBytes);
		assertFalse(app().getCameraList().getCamera(BELL).isStartVideo());
		assertTrue(Screens.open(PlayActivity.class, "PPCS-000099-AWAYS").isFinishing()); // not in the list: nothing to play
	}

	@Test
	public void bellSnapshotRecordingAndQualityReachThePhoneAndTheDevice() throws Exception {
		Device bell = Devices.find(BELL);
		Activity play = open(launch(BELL), R.id.main_layout_device, BELL);
		// Snapshots and recordings are kept per device under the save path, in Snaps/did and
		// Records/did.
		File snaps = new File(Pub.getSavePath(play), "Snaps/" + BELL), records = new File(Pub.getSavePath(play), "Records/" + BELL);
		tap(play, R.id.image_play_snap);
		until("snapshot", () -> play.getString(R.string.ptz_takepic_ok).equals(ShadowToast.getTextOfLatestToast()));
		// The snapshot is the only .jpg, and more than 1000 bytes means a real image was written.
		assertTrue(len(snaps, ".jpg") > 1000);
		assertEquals(1, DBHelper.getInstance(play).queryAllPicture(BELL).getCount());

		tap(play, R.id.image_play_video);
		// Two entries are expected, the AVI and its thumbnail .jpg; recording goes on until the
		// AVI is past 20000 bytes.
		until("two seconds recorded", () -> records.list() != null && records.list().length == 2 && len(records, ".avi") > 20000);
		tap(play, R.id.image_play_video);
		Avi avi = new Avi();
		// Picks the AVI among the two files.
		String path = new File(records, records.list((d, n) -> n.endsWith(".avi"))[0]).getPath();
		assertTrue(avi.Open(path));
		// Comparing the product accepts 320 × 240 whichever way width and height are stored.
		assertEquals(320 * 240, avi.getWidth() * avi.getHeight());
		// & 0x1f keeps the five type bits of the NAL header, where 7 is an SPS.
		assertEquals(7, avi.Frame()[4] & 0x1f); // starts on the key frame (SPS)
		avi.Close();
		assertTrue(len(records, ".jpg") > 1000); // the thumbnail beside it
		assertEquals(1, DBHelper.getInstance(play).queryAllVideo(BELL).getCount());

		tap(play, R.id.image_play_quality);
		SeekBar bar = play.findViewById(R.id.seek_quality);
		assertTrue(bar.isShown());
		bar.setProgress(80);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called here by
		// hand, as a finished drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		until("quality sent", () -> bell.quality == 80);

		tap(play, R.id.image_play_land);
		until("the live view turned", () -> play.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		int shown = pictures.get();
		until("video on the turned screen", () -> pictures.get() > shown + 5);
		tap(play, R.id.image_play_quality);
		// The portrait turn comes while the quality bar is open, so the layout must rebuild with
		// the bar shown.
		play.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // the phone turned upright with the bar shown
		int turned = pictures.get();
		until("video upright", () -> pictures.get() > turned + 5 && play.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * Size of the first file in dir ending in ext; 0 when the directory is missing, since list
	 * then returns null, or holds no such file.
	 */
	private static long len(File dir, String ext) {
		String[] n = dir.list((d, name) -> name.endsWith(ext));
		return n == null || n.length == 0 ? 0 : new File(dir, n[0]).length();
	}

	@Test
	public void cameraLiveViewDrawsYuvTalksHalfDuplexMirrorsAndPans() throws Exception {
		Device cam = Devices.find(CAMERA);
		Activity play = open(launch(CAMERA), R.id.main_layout_device, CAMERA);
		View gl = play.findViewById(R.id.glsurface);
		until("YUV drawn", () -> play.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
		// The surface keeps the video's 320 by 240 shape: a width of 1080 needs a height of 810.
		assertEquals(gl.getLayoutParams().width * 240 / 320, gl.getLayoutParams().height);

		long talked = cam.talkBytes;
		tap(play, R.id.image_camera_audio);
		until("listening", () -> heard.get() > 3200);
		during(200);
		// While only listening, nothing goes to the camera.
		assertEquals(talked, cam.talkBytes);
		tap(play, R.id.image_camera_mic); // half duplex: talking stops listening
		until("talking", () -> cam.talkBytes > talked + 3200);
		int h = heard.get();
		during(300);
		// heard may still grow a little after talking starts; the 1300 bound allows that while
		// failing if listening went on.
		assertTrue(heard.get() - h < 1300);

		int mirror = cam.mirror;
		tap(play, R.id.image_camera_vert_mirror);
		// Vertical mirror flips bit 0 and horizontal bit 1: from 0 the value goes to 1, then to 3.
		until("vertical mirror", () -> cam.mirror == (mirror ^ 1));
		tap(play, R.id.image_camera_hori_mirror);
		until("both mirrors", () -> cam.mirror == (mirror ^ 3));

		int x = cam.panX;
		touch(gl, 300, 200, 220, 200, 140, 200, 100, 200); // a fling to the left
		// One step of panX and ptz 7, the state the label calls stopped.
		until("panned right and stopped", () -> cam.panX == x + 1 && cam.ptz == 7);
		tap(play, R.id.image_camera_ptz_vert);
		// The label takes ptz 26 as patrol.
		until("patrol", () -> cam.ptz == 26);

		// Back goes through onKeyDown with a null event; the camera view asks for confirmation in
		// a dialog first.
		play.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		Phone.settle(20);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle(20);
		assertTrue(play.isFinishing());
	}

	@Test
	public void recordingWithNoStorageMountedDoesNotStart() throws Exception {
		Activity main = launch(BELL);
		// Storage is set unmounted before live view opens, so the record tap finds nowhere to
		// write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity play = open(main, R.id.main_layout_device, BELL);
		tap(play, R.id.image_play_video);
		assertFalse(play.findViewById(R.id.layout_record).isShown());
	}
}
