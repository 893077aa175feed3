/*
 * Drives a VST camera through the vstc2 NativeCaller calls and the ICamera query and set pairs. It
 * checks that answers come back through BridgeService's static callback interfaces and the
 * statically imported Rig helpers. Each test brings a camera online and registers its callbacks on
 * BridgeService before it sends commands. It then polls with until, because answers arrive on
 * other threads. The callback interfaces are process-wide statics, so tearDown clears each one
 * before close, so that a later test cannot receive answers meant for an earlier one.
 */
package com.fendavex.camera;

import com.fendavex.bean.AlarmBean;
import com.fendavex.bean.AlarmParamBean;
import com.fendavex.bean.DeviceInfoBean;
import com.fendavex.bean.LockBean;
import com.fendavex.bean.RecordInfoBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.utils.Avi;
import com.fendavex.utils.Pub;
import com.fendavex.utils.RecordQueryUtil;
import com.fendavex.vstc.BridgeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Device;
import standin.Devices;
import standin.Phone;
import vstc2.nativecaller.NativeCaller;
import vstc2.utils.Tools;

import static com.fendavex.camera.Rig.*;
import static org.junit.Assert.*;

/** The calls that screens make straight on the vstc2 SDK for "VST" cameras, and what VSTCTran keeps on a camera. */
@RunWith(RobolectricTestRunner.class)
public class VstTest {
	/**
	 * The timing callbacks echo MARK back unchanged, and the plan test asserts it to tie each
	 * answer to the query that was sent.
	 */
	static final String CAM = "VSTA000001ABCDE", CAM2 = "VSTA000002FGHIJ", MARK = "147258369";

	@Before
	public void setUp() throws Exception {
		init();
	}

	@After
	public void tearDown() throws Exception {
		// A lambda left registered here would keep capturing arrays from a finished test, since
		// BridgeService holds these interfaces statically.
		BridgeService.setTimingInterface(null);
		BridgeService.setVideoTimingInterface(null);
		BridgeService.setPlayBackInterface(null);
		BridgeService.setDateTimeInterface(null);
		close();
	}

	/** RecordModeActivity's CGI strings: a set is stored, the query answers through the timing interfaces. */
	@Test
	public void recordAndMotionPlansAreStoredAndAnswered() throws Exception {
		ICamera c = online(CAM);
		String[][] got = new String[2][];
		// The timing callback has 21 plan slots plus an enable flag; only the DID, mark, slots 1,
		// 2 and 21 and the enable flag are kept for the asserts.
		BridgeService.setTimingInterface((did, cmd, mark, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14,
				p15, p16, p17, p18, p19, p20, p21, en) -> got[0] = new String[] {did, mark, p1, p2, p21, en});
		// Motion plans answer on this separate interface, so each kind of plan is captured into
		// its own row of got.
		BridgeService.setVideoTimingInterface((did, cmd, mark, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13,
				p14, p15, p16, p17, p18, p19, p20, p21, en) -> got[1] = new String[] {did, mark, p1, p2, p21, en});
		String login = "&loginuse=admin&loginpas=" + c.getPwd();
		String[] kind = {"record_plan", "motion_record_plan"};
		for (int k = 0; k < 2; k++) {
			// Command 3 stores the record plan and command 1 the motion plan, and the query that
			// follows passes the same number as its type.
			StringBuilder set = new StringBuilder("trans_cmd_string.cgi?cmd=2017&command=" + (k == 0 ? 3 : 1) + "&mark=" + MARK);
			// Slot i gets 100 * k + i, except slot 2, which gets -1; so slot 1 reads back as 1 or
			// 101, and slot 21 as 21 or 121.
			for (int i = 1; i < 22; i++) set.append(String.format("&%s%d=%d", kind[k], i, i == 2 ? -1 : 100 * k + i));
			NativeCaller.TransferMessage(CAM, set + "&" + kind[k] + "_enable=1" + login, -1);
			NativeCaller.TransferMessage(CAM, "trans_cmd_string.cgi?cmd=2017&command=11&mark=" + MARK + "&type=" + (k == 0 ? 3 : 1) + login, 1);
		}
		// The two answers come on different interfaces in no fixed order, so both are awaited
		// together before either is checked.
		until("both plans", () -> got[0] != null && got[1] != null);
		assertArrayEquals(new String[] {CAM, MARK, "1", "-1", "21", "1"}, got[0]);
		assertArrayEquals(new String[] {CAM, MARK, "101", "-1", "121", "1"}, got[1]);
	}

	/** A motion event reaches the alarm listener, RecordQueryUtil lists it and VideoPlayBackActivity's calls play it. */
	@Test
	public void motionRecordIsListedAndPlayedBackWithTheDeviceTime() throws Exception {
		ICamera c = online(CAM);
		Replies alarms = new Replies();
		EVCamera.setAlarmListener(alarms);
		// The device's offset is set under its lock so the device thread sees it; 8 * 3600 is
		// 28800 seconds, which the DateTimeInterface later reports negated.
		synchronized (dev(CAM)) {
			dev(CAM).tz = 8 * 3600;
		}
		Device.Event e = Devices.motion(CAM);
		// Element 2 of the first recorded reply carries the AlarmBean.
		assertEquals(EVCamera.MOTION_ALARM, ((AlarmBean) alarms.await(1).got.get(0)[2]).getAlarmType());

		RecordQueryUtil query = new RecordQueryUtil(app(), c);
		// -1 marks "not answered yet", because 0 is a valid record count.
		int[] count = {-1};
		query.start((did, n) -> count[0] = n);
		until("the record list", () -> count[0] >= 0);
		assertEquals(dev(CAM).events().size(), count[0]);
		// The event just made by Devices.motion is expected last in the list, at index count - 1.
		RecordInfoBean rec = query.getRecordList().get(count[0] - 1);
		assertEquals(e.avi.getName(), rec.getFileName());
		assertEquals(e.size(), rec.getFileSize());

		List<int[]> frames = new CopyOnWriteArrayList<>();
		// 1 serves as a "not yet reported" value, so the wait ends only once a real zone has
		// arrived.
		int[] tz = {1};
		BridgeService.setPlayBackInterface((buf, n, len, w, h, time, info, index) -> frames.add(new int[] {n, len, w, h, time, index}));
		BridgeService.setDateTimeInterface(new BridgeService.DateTimeInterface() {
			public void callBackDatetimeParams(String did, int now, int zone, int ntp, String server) {
				tz[0] = zone;
			}

			public void callBackSetSystemParamsResult(String did, int type, int result) {
			}
		});
		NativeCaller.StartPlayBack(CAM, rec.getFileName(), 0, rec.getFileSize(), Pub.getVideoPath(app()),
				Tools.getPhoneSDKIntForPlayBack(), Tools.getPhoneMemoryForPlayBack());
		until("played frames", () -> frames.size() >= 3 && tz[0] != 1);
		// 320 * 240 * 3 / 2 = 115200 bytes, one 320x240 frame at one and a half bytes per pixel;
		// the frame time must equal the event's time.
		assertArrayEquals(new int[] {1, 320 * 240 * 3 / 2, 320, 240, e.time}, Arrays.copyOf(frames.get(0), 5));
		assertEquals(-8 * 3600, tz[0]);

		// Passing 0 pauses and passing 1 resumes, as the frame counts around these calls show.
		NativeCaller.PausePlayBack(CAM, 0);
		// The first settle lets frames already in flight land before the count is taken; the
		// second checks that none follow.
		Phone.settle(300);
		int n = frames.size();
		Phone.settle(400);
		assertEquals("frames while paused", n, frames.size());
		NativeCaller.PlayBackMovePos(CAM, 0.8f);
		NativeCaller.PausePlayBack(CAM, 1);
		// After moving to 0.8 of the file, new frames must carry an index of at least 800.
		until("frames after the seek", () -> frames.size() > n && frames.get(frames.size() - 1)[5] >= 800);
		NativeCaller.StopPlayBack(CAM);
	}

	/** PlayActivity's mirror, PTZ and local recording go straight to the camera. */
	@Test
	public void directCallsOfThePlayScreenActOnTheCamera() throws Exception {
		ICamera c = online(CAM2);
		Device d = dev(CAM2);
		NativeCaller.PPPPCameraControl(CAM2, 5, 3);
		// The control call with 5 and 3 must show up as the 3 that queryParams returns.
		assertEquals(3, code(c::queryParams));
		NativeCaller.PPPPPTZControl(CAM2, EVCamera.CMD_PTZ_LEFT);
		// The device must both record the PTZ command and move its pan position to -1.
		until("the turn", () -> d.ptz == EVCamera.CMD_PTZ_LEFT && d.panX == -1);

		File avi = new File(Pub.getVideoPath(app()), "local.avi");
		// Live video must be running while RecordLocal writes; recording starts with 1 and stops
		// with an empty path and 0.
		c.StartVideo();
		NativeCaller.RecordLocal(CAM2, avi.getPath(), 1);
		until("recorded frames", () -> avi.length() > 20000);
		NativeCaller.RecordLocal(CAM2, "", 0);
		c.StopVideo();
		Avi read = new Avi();
		// Open is retried because the file may still be closing after StopVideo; its header must
		// give 320x240.
		until("the file closed", () -> read.Open(avi.getPath()) && read.getWidth() == 320 && read.getHeight() == 240);
		read.Close();
	}

	// ---------------------------------------------------------------- rules: VSTCTran keeps what is set

	@Test
	public void cameraAnswersQueriesWithWhatWasSet() throws Exception {
		ICamera c = online(CAM2);
		Device d = dev(CAM2);
		AlarmParamBean alarm = obj(c::queryAlarmParam);
		alarm.setMotion_sensitivity(3);
		alarm.setRecord(0);
		// setAlarmParam and setRecordParam answer 1, while the lock, LCD and WiFi setters answer
		// 0, so each code is checked against its own value.
		assertEquals(1, code(l -> c.setAlarmParam(alarm, l)));
		AlarmParamBean alarm2 = obj(c::queryAlarmParam);
		assertEquals(3, alarm2.getMotion_sensitivity());
		assertEquals(0, alarm2.getRecord());

		SdcardBean sd = obj(c::queryRecordParam);
		sd.setEnable_audio(0);
		sd.setRecord_timer(1);
		assertEquals(1, code(l -> c.setRecordParam(sd, l)));
		SdcardBean sd2 = obj(c::queryRecordParam);
		assertEquals(0, sd2.getEnable_audio());
		assertEquals(1, sd2.getRecord_timer());

		LockBean lock = new LockBean();
		lock.setOpenLockTime(8);
		assertEquals(0, code(l -> c.setLockParam(lock, l)));
		assertEquals(8, code(c::queryLockParam));

		assertEquals(0, code(l -> c.setLCDText("Hi there#Knock", l)));
		assertEquals("Hi there#Knock", obj(c::queryLCDText));

		WifiBean wifi = obj(c::queryWiFiParam);
		// The characters '&', '+' and a space would split or alter a CGI query string unless
		// escaped, so reading them back checks that escaping.
		wifi.setSsid("Flat 2&3");
		wifi.setWpa_psk("p+ss word");
		assertEquals(0, code(l -> c.setWiFiParam(wifi, l)));
		WifiBean wifi2 = obj(c::queryWiFiParam);
		assertEquals("Flat 2&3", wifi2.getSsid());
		assertEquals("p+ss word", wifi2.getWpa_psk());
		Replies scan = new Replies();
		c.scanWiFi(scan);
		// The first scan reply must carry the SSID that was just stored.
		assertEquals("Flat 2&3", ((WifiScanBean) scan.await(3).got.get(0)[2]).getSsid());

		// upgradeCheck goes before queryDeviceInfo so that have_upgrade reads 1.
		ask(c::upgradeCheck);
		assertEquals(1, ((DeviceInfoBean) obj(c::queryDeviceInfo)).getHave_upgrade());
		// These calls give no listener, so their effect is read from the device under its lock
		// instead.
		c.putDeviceName("Side gate", null);
		c.setVideoQuality(90);
		c.setLanguage(1, null);
		until("the actions taken", () -> {
			synchronized (d) {
				return d.name.equals("Side gate") && d.quality == 90 && d.language == 1;
			}
		});
	}
}
