/*
 * Runs the app's transport calls against the devices that Devices lists: search and pairing,
 * connect status, live media and talk, settings replies, password checks, alarms with event and
 * recording fetches, and call state. Each test starts from Rig.init and ends with Rig.close. close
 * stops sessions, clears the listeners and writes the saved device fields back, so changes made by
 * one test do not reach the next. Replies to the asynchronous calls are collected through Rig.ask,
 * code and obj, which wait for the first reply.
 */
package com.fendavex.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fendavex.activity.AddCameraActivity;
import com.fendavex.activity.SettingUserActivity;
import com.fendavex.adapter.SearchListAdapter;
import com.fendavex.bean.AlarmBean;
import com.fendavex.bean.AlarmParamBean;
import com.fendavex.bean.DeviceInfoBean;
import com.fendavex.bean.DeviceStatusBean;
import com.fendavex.bean.LockBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.easyring.R;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.utils.EventQueryUtil;
import com.fendavex.utils.Pub;
import com.fendavex.utils.SearchBellUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Device;
import standin.Devices;
import standin.Phone;

import static com.fendavex.camera.Rig.*;
import static org.junit.Assert.*;

/** The transport jobs through EVCamera, CameraList and ICamera against the stand-in devices of stubs/devices.txt. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	/**
	 * Device IDs the tests look up in Devices; each test picks the bell or camera whose behaviour
	 * it needs.
	 */
	static final String BELL = "PPCS-000001-ABCDE", BELL2 = "JASCH-000002-FGHIJ", GARAGE = "BWLED-000003-KLMNO",
			CAM = "VSTA000001ABCDE", CAM2 = "VSTA000002FGHIJ";
	/**
	 * Size of one 4:2:0 frame at 320x240: 76800 luma bytes plus two 19200-byte chroma planes gives
	 * 115200.
	 */
	static final int YUV = 320 * 240 * 3 / 2;

	@Before
	public void setUp() throws Exception {
		init();
	}

	@After
	public void tearDown() throws Exception {
		close();
	}

	@Test
	public void searchFindsBellsWithIndexConfirmationAndOffersCamerasToPick() throws Exception {
		// The search runs from a real AddCameraActivity, because SearchBellUtils and the pick
		// dialog both need an activity.
		Activity add = Phone.start(new Intent(app(), AddCameraActivity.class));
		// a bell, as DeviceFragment pairs one: the last to answer, confirmed by its "INDEX:" search
		String[] bell = new String[2];
		// The callback keeps the DID and index of each answer; the wait below ends at the first
		// one that arrives.
		new SearchBellUtils(add, Pub.getCameraUser(app()), 10084).StartSearch(false, 1, (did, nick, user, index) -> {
			bell[0] = did;
			bell[1] = index;
		});
		until("the bell search", () -> bell[0] != null);
		Device d = dev(bell[0]);
		assertTrue(d.isBell());
		// Bells of version 16 and up confirm with netIndex + 100 as text, so netIndex 3 gives
		// "103"; older ones give an empty string.
		assertEquals(d.version >= 16 ? "" + (d.netIndex + 100) : "", bell[1]);

		// the cameras, as the LAN item of AddCameraActivity lists them; the one picked is saved and connects
		ListView items = add.findViewById(R.id.list_add_item);
		// Position 1 starts the LAN search; its dialog and the dialog's list appear
		// asynchronously, so the wait checks for both.
		items.performItemClick(null, 1, 1);
		until("the camera list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		SearchListAdapter found = (SearchListAdapter) pick.getListView().getAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < found.getCount(); i++) ids.add((String) found.getItemContent(i).get("device_did"));
		List<String> cams = new ArrayList<>();
		for (Device c : Devices.list()) if (!c.isBell()) cams.add(c.did);
		// The dialog must list every non-bell device, in the order Devices.list gives them.
		assertEquals(cams, ids);
		// Clears earlier statuses for CAM, so only a status reported after the pick can end the
		// wait.
		status.remove(CAM);
		pick.getListView().performItemClick(null, ids.indexOf(CAM), 0);
		until("the picked camera on line", () -> status.containsKey(CAM) && status.get(CAM).contains(2));
		assertTrue(app().getCameraList().getCamera(CAM).isConnected());
	}

	@Test
	public void connectReportsStatusAndStartsAgainAfterFailure() throws Exception {
		ICamera garage = camera(GARAGE, "admin");
		// start returns every status since Start. A wrong password gives exactly 0 and then
		// STATUS_INVALID_PWD, with no connection left open.
		assertEquals(Arrays.asList(0, EVCamera.STATUS_INVALID_PWD), start(garage, EVCamera.STATUS_INVALID_PWD));
		assertFalse(garage.isConnected());
		assertEquals(Arrays.asList(0, EVCamera.STATUS_DEVICE_NOT_ON_LINE),
				start(camera("PPCS-999999-ZZZZZ", "admin"), EVCamera.STATUS_DEVICE_NOT_ON_LINE));

		// The same ICamera connects once its password is corrected, because start calls Stop
		// before Start.
		garage.setPwd(dev(GARAGE).pwd);
		assertEquals(Arrays.asList(0, EVCamera.STATUS_ON_LINE), start(garage, EVCamera.STATUS_ON_LINE));
		assertTrue(garage.isConnected());
		garage.Stop();
		assertFalse(garage.isConnected());
	}

	@Test
	public void liveMediaComesAsYuvAndH264WithAudioAndTalk() throws Exception {
		// The same checks run for a bell and for a camera.
		for (String did : new String[] {BELL, CAM}) {
			ICamera c = online(did);
			List<int[]> yuv = new CopyOnWriteArrayList<>();
			List<byte[]> nalu = new CopyOnWriteArrayList<>();
			List<Integer> types = new CopyOnWriteArrayList<>(), pcm = new CopyOnWriteArrayList<>();
			EVCamera.setVideoListener(new IVideoDataListener() {
				public void OnYUVData(String id, byte[] data, int len, int w, int h) {
					// Stores data.length next to len, so the check below also demands a buffer
					// exactly one frame long.
					if (id.equals(did)) yuv.add(new int[] {len, w, h, data.length});
				}

				public void OnNALUData(String id, byte[] data, int len, int type) {
					if (!id.equals(did)) return;
					// Keeps only the len bytes the callback reported, whatever the size of the
					// buffer.
					nalu.add(Arrays.copyOf(data, len));
					types.add(type);
				}
			});
			EVCamera.setAudioListener((id, data, len) -> pcm.add(len));
			c.StartVideo();
			c.StartAudio();
			until("frames and audio", () -> yuv.size() > 2 && nalu.size() > 2 && !pcm.isEmpty());
			c.StopVideo();
			c.StopAudio();
			assertArrayEquals(new int[] {YUV, 320, 240, YUV}, yuv.get(0));
			assertEquals(0, (int) types.get(0));
			// These are the H.264 header types SPS, PPS and IDR slice, so the first unit can be
			// decoded on its own, as checked next.
			assertEquals(Arrays.asList(7, 8, 5), nalTypes(nalu.get(0)));
			int[] size = new int[2];
			byte[] first = nalu.get(0);
			// DecodeH264Frame returns the number of YUV bytes it wrote and fills size with the
			// width and height.
			assertEquals(YUV, EVCamera.DecodeH264Frame(first, first.length, new byte[YUV], YUV, size));
			assertArrayEquals(new int[] {320, 240}, size);
			assertEquals(640, (int) pcm.get(0));
			// Frames already under way drain first; after that, the count must stay flat for
			// another 400 ms.
			Phone.settle(300);
			int n = nalu.size();
			Phone.settle(400);
			assertEquals("frames after StopVideo", n, nalu.size());

			long talked = dev(did).talkBytes;
			c.StartTalk();
			// The device counts the length argument, 320, not the 640-byte array.
			c.TalkAudioData(new byte[640], 320, new byte[640], 0);
			until("the talk taken", () -> dev(did).talkBytes == talked + 320);
			c.StopTalk();
		}
	}

	/**
	 * Finds each 00 00 01 start code and reads the type from the low five bits of the next byte,
	 * so 0x67 gives 7. A four-byte start code is caught at its last three bytes.
	 */
	private static List<Integer> nalTypes(byte[] b) {
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i + 3 < b.length; i++)
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) l.add(b[i += 3] & 31);
		return l;
	}

	@Test
	public void settingsAnswerFromTheDeviceState() throws Exception {
		ICamera c = online(BELL2);
		Device d = dev(BELL2);
		// obj casts the reply object to the type asked for, so a reply of another type fails right
		// here.
		AlarmParamBean alarm = obj(c::queryAlarmParam);
		alarm.setMotion_sensitivity(9);
		alarm.setMail(1);
		// setAlarmParam reports success as 1, while setLockParam below reports 0; each caller
		// reads its own code.
		assertEquals(1, code(l -> c.setAlarmParam(alarm, l)));
		AlarmParamBean alarm2 = obj(c::queryAlarmParam);
		assertEquals(9, alarm2.getMotion_sensitivity());
		assertEquals(1, alarm2.getMail());

		SdcardBean sd = obj(c::queryRecordParam);
		assertEquals(1, sd.getRecord_sd_status());
		sd.setRecord_timer(10);
		assertEquals(1, code(l -> c.setRecordParam(sd, l)));
		assertEquals(10, ((SdcardBean) obj(c::queryRecordParam)).getRecord_timer());

		LockBean lock = new LockBean();
		lock.setOpenLockTime(6);
		assertEquals(0, code(l -> c.setLockParam(lock, l)));
		// The code of queryLockParam carries the open time that was just set.
		assertEquals(6, code(c::queryLockParam));

		ask(l -> c.setLCDText("Hello#Ring twice", l));
		assertEquals("Hello#Ring twice", obj(c::queryLCDText));

		WifiBean wifi = obj(c::queryWiFiParam);
		wifi.setSsid("Office");
		ask(l -> c.setWiFiParam(wifi, l));
		// A second query shows the code and the bean that queryWiFiParam reports.
		assertEquals(1, code(c::queryWiFiParam));
		assertEquals("Office", ((WifiBean) obj(c::queryWiFiParam)).getSsid());
		Replies scan = new Replies();
		c.scanWiFi(scan);
		// The scan is complete after three replies; the first lists the SSID that was just set.
		assertEquals("Office", ((WifiScanBean) scan.await(3).got.get(0)[2]).getSsid());

		// Only the reply is awaited, so the info query after it already sees the upgrade; version
		// 18 gives 1.0.18 and 1.0.19.
		ask(c::upgradeCheck);
		DeviceInfoBean info = obj(c::queryDeviceInfo);
		assertEquals(1, info.getHave_upgrade());
		assertEquals("1.0." + d.version, info.getDeviceVersion());
		assertEquals("1.0." + (d.version + 1), info.getUpgradeVersion());

		c.putDeviceName("Porch", null);
		c.setVideoQuality(30);
		c.PTZControl(EVCamera.CMD_PTZ_RIGHT, null);
		c.setLanguage(1, null);
		c.startPair(null);
		// These calls pass null listeners, so the effect is polled on the device fields, read
		// under the device's lock.
		until("the actions taken", () -> {
			synchronized (d) {
				return d.name.equals("Porch") && d.quality == 30 && d.ptz == 6 && d.language == 1 && d.pairing;
			}
		});
	}

	@Test
	public void passwordChangedInSettingsIsCheckedOnNextConnect() throws Exception {
		ICamera c = online(GARAGE);
		String old = c.getPwd();
		Activity s = Phone.start(new Intent(app(), SettingUserActivity.class).putExtra("device_did", GARAGE));
		((EditText) s.findViewById(R.id.edit_admin_pwd)).setText(old);
		((EditText) s.findViewById(R.id.edit_admin_newpwd)).setText("n3w+pwd");
		((EditText) s.findViewById(R.id.edit_admin_newpwd2)).setText("n3w+pwd");
		// Keeps only the statuses that follow Done, so the exact sequence can be checked.
		status.get(GARAGE).clear();
		s.findViewById(R.id.done).performClick();
		until("the reconnect after the change", () -> status.get(GARAGE).contains(2));
		assertEquals("reboot, then connect", Arrays.asList(4, 0, 2), status.get(GARAGE));
		assertEquals("n3w+pwd", dev(GARAGE).pwd);
		assertEquals("n3w+pwd", c.getPwd());
		// The old password is now refused; start waits for status 8, and the second status
		// reported is checked.
		assertEquals(EVCamera.STATUS_INVALID_PWD, (int) start(camera(GARAGE, old), 8).get(1));
	}

	@Test
	public void ringRaisesTheAlarmAndTheEventIsHandedOver() throws Exception {
		ICamera c = online(BELL);
		Replies alarms = new Replies();
		EVCamera.setAlarmListener(alarms);
		// The ring returns its event, so the alarm can be matched to it by event index.
		Device.Event e = Devices.ring(BELL);
		Object[] a = alarms.await(1).got.get(0);
		assertEquals(1, a[1]);
		assertEquals(EVCamera.DOORBELL_ALARM, ((AlarmBean) a[2]).getAlarmType());
		assertEquals(e.id, ((AlarmBean) a[2]).getEventIndex());

		// the list and pictures, as MainActivity fetches them on an alarm
		int[] total = {-1};
		String[] picture = new String[1];
		EventQueryUtil.setQueryListener(new EventQueryUtil.IEventQueryListener() {
			public void OnFinish(String did, int n) {
				total[0] = n;
			}

			public void OnEventList(String did, int count) {
			}

			public void OnEvent(String did, int index, String path) {
				if (index == e.id) picture[0] = path;
			}
		});
		// The listener is cleared after the run so that later tests get no callbacks from it. The
		// total must match the bell's event count, and the saved picture must match the event's
		// JPEG.
		EventQueryUtil.add(app(), c, false);
		until("the event list", () -> total[0] >= 0);
		EventQueryUtil.setQueryListener(null);
		assertEquals(dev(BELL).events().size(), total[0]);
		assertArrayEquals(e.jpeg, Files.readAllBytes(Paths.get(picture[0])));

		// the recording, as RecordDownUtil fetches it: paused after the first block, then asked again from there
		List<int[]> progress = new CopyOnWriteArrayList<>();
		Object[] done = new Object[2];
		IDownloadListener down = new IDownloadListener() {
			public void OnResult(String did, int result, String path) {
				done[1] = path;
				done[0] = result;
			}

			public void OnProgress(String did, int cur, int all) {
				progress.add(new int[] {cur, all});
				// Stops the download at the first progress callback; the check after the settle
				// then sees no further progress and no result.
				if (progress.size() == 1) c.stopQueryRecord(null);
			}
		};
		c.queryRecord(Pub.getVideoPath(app()), e.id, 0, down);
		until("the first block", () -> !progress.isEmpty());
		Phone.settle(300);
		assertEquals(1, progress.size());
		assertNull(done[0]);
		// Asks again from the offset that was reached. The file must finish with result 0, end on
		// progress (size, size) and match the event's AVI byte for byte.
		c.queryRecord(Pub.getVideoPath(app()), e.id, progress.get(0)[0], down);
		until("the recording", () -> done[0] != null);
		assertEquals(0, done[0]);
		assertArrayEquals(new int[] {e.size(), e.size()}, progress.get(progress.size() - 1));
		assertArrayEquals(Files.readAllBytes(e.avi.toPath()), Files.readAllBytes(Paths.get((String) done[1])));

		List<int[]> frames = new CopyOnWriteArrayList<>();
		EVCamera.setPlayBackVideoListener(new IVideoDataListener() {
			public void OnYUVData(String did, byte[] data, int len, int w, int h) {
				frames.add(new int[] {len, w, h});
			}

			public void OnNALUData(String did, byte[] data, int len, int type) {
			}
		});
		c.StartPlayBack("INDEX:" + e.id);
		until("played frames", () -> frames.size() >= 3);
		c.StopPlayBack();
		assertArrayEquals(new int[] {YUV, 320, 240}, frames.get(0));
	}

	@Test
	public void deviceAddedToTheDataFileIsFoundAndConnects() throws Exception {
		// The test relies on Devices reading the file named in standin.devices. The finally block
		// removes the property and the temporary copy, so later tests see the usual devices.
		Path file = Files.createTempFile("devices", ".txt");
		List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(Devices.file())));
		lines.add("LONG-000077-UVWXY  bell  Shed  admin  18  5555");
		lines.add("VSTA000077UVWXY  camera  Attic  888888  20  -");
		Files.write(file, lines);
		System.setProperty("standin.devices", file.toString());
		try {
			Replies found = new Replies();
			EVCamera.StartSearch("INDEX:" + dev("LONG-000077-UVWXY").netIndex, found, 10084, EVCamera.DEVICE_TYPE_ALL);
			until("both new devices", () -> found.got.stream().anyMatch(r -> r[0].equals("LONG-000077-UVWXY"))
					&& found.got.stream().anyMatch(r -> r[0].equals("VSTA000077UVWXY")));
			online("LONG-000077-UVWXY");
			online("VSTA000077UVWXY");
		} finally {
			System.clearProperty("standin.devices");
			new File(file.toString()).delete();
		}
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	/** Each caller reads its own success code: lock 0, lock failure not 0, open 0 with the countdown or 2, format 1 or 0. */
	@Test
	public void resultCodesFollowTheirCallers() throws Exception {
		for (String did : new String[] {BELL2, CAM2}) {
			ICamera c = online(did);
			Device d = dev(did);
			LockBean lock = new LockBean();
			lock.setOldLockPwd("0000");
			lock.setNewLockPwd("2468");
			// A wrong old lock password is refused, and the right one is taken. Opening with the
			// new password returns 0 and the lock time, and a wrong one returns 2.
			assertNotEquals(0, code(l -> c.setLockParam(lock, l)));
			lock.setOldLockPwd(d.lockPwd);
			assertEquals(0, code(l -> c.setLockParam(lock, l)));
			Object[] open = ask(l -> c.openLock("2468", l));
			assertEquals(0, open[1]);
			assertEquals(d.lockTime, open[2]);
			assertEquals(2, code(l -> c.openLock("0000", l)));

			// The reply code of formatTF follows sdStatus, which is set under the device's lock.
			synchronized (d) {
				d.sdStatus = 0;
			}
			assertEquals(0, code(c::formatTF));
			synchronized (d) {
				d.sdStatus = 1;
			}
			assertEquals(1, code(c::formatTF));
		}
	}

	@Test
	public void wrongCredentialsAreRefused() throws Exception {
		for (String did : new String[] {BELL2, CAM2}) {
			ICamera c = online(did);
			String pwd = c.getPwd();
			// A wrong old password is refused and leaves the device's password as it was.
			assertNotEquals(0, code(l -> c.modifyPassword("admin", "wrong", "other", l)));
			assertEquals(pwd, dev(did).pwd);
		}
		ICamera cam = camera(CAM2, "wrong");
		assertEquals(EVCamera.STATUS_INVALID_PWD, (int) start(cam, 8).get(1));
		// Removing and adding the camera again replaces the "admin" user that Rig.camera gives VST
		// cameras with Pub.getCameraUser.
		app().getCameraList().Remove(CAM2);
		// a camera takes only its user, unlike a bell
		app().getCameraList().Add(CAM2, CAM2, Pub.getCameraUser(app()), dev(CAM2).pwd);
		assertEquals(EVCamera.STATUS_INVALID_USER, (int) start(app().getCameraList().getCamera(CAM2), 9).get(1));
	}

	/** The call state a ring sets, as BellCallActivity and VideoCallActivity read it, and the answer of another phone. */
	@Test
	public void callStateFollowsRingAnswerAndHangup() throws Exception {
		ICamera c = online(BELL);
		Replies answered = new Replies();
		EVCamera.setBellAnswerListener(answered);
		List<Integer> seen = new CopyOnWriteArrayList<>();
		// Records the call states another phone of the account is told about.
		Device.Link other = new Device.Link() {
			public void onCall(Device d, int state) {
				seen.add(state);
			}
		};
		dev(BELL).attach(other);
		try {
			Devices.ring(BELL);
			assertTrue(((DeviceStatusBean) obj(c::queryDeviceStatus)).isCalling());
			c.bellAnswer();
			DeviceStatusBean s = obj(c::queryDeviceStatus);
			assertTrue(s.isAnswer() && !s.isCalling());
			c.bellHangup();
			// Ring, answer and hangup must reach the other phone in that order, as 1, 2, 0.
			until("the other phone told", () -> seen.equals(Arrays.asList(1, 2, 0)));

			Devices.ring(BELL);
			dev(BELL).answer(other);
			// When the other phone answers, the bell answer listener gets code 2.
			assertEquals(2, answered.await(1).got.get(0)[1]);
		} finally {
			// Detaching in finally keeps the link from reaching later tests even when an assertion
			// fails.
			dev(BELL).detach(other);
		}
	}
}
