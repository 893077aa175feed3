/*
 * Runs the app with devices from Devices and a WiPN/DPS push server to check subscription, push
 * delivery, keep-alive restarts, the receive loop's parsing and the request scrambler. Bells are
 * saved, rebooted and loaded before any activity starts. Tests then poll, because DPSService and
 * the WiPN workers run on their own threads. subscribed and unsubscribed check both the app's
 * stored state and the server's token list, so each check needs both sides to agree. The
 * standin.push.host property redirects the push host, and the After method clears it so that later
 * tests reach the server again.
 */
package com.fendavex.dps;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.ListView;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.activity.DeviceEditListActivity;
import com.fendavex.activity.EventListActivity;
import com.fendavex.activity.MainActivity;
import com.fendavex.activity.StartActivity;
import com.fendavex.activity.VideoCallActivity;
import com.fendavex.adapter.DeviceListAdapter;
import com.fendavex.camera.CameraApplication;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.service.ScreenOffReceiver;
import com.fendavex.utils.Pub;
import com.ndt.ppcs_api.NDT_API;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.Devices;
import standin.Phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The part of each DID before the first dash names its family, and saved uses the first four
	 * characters as the camera's name.
	 */
	private static final String PPCS = "PPCS-000001-ABCDE", JASCH = "JASCH-000002-FGHIJ", BWLED = "BWLED-000003-KLMNO",
			LONG = "LONG-000004-PQRST", ACTION = "com.fendavex.dps.action.MESSAGE";
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();

	@After
	public void reachable() {
		System.clearProperty("standin.push.host");
	}

	/**
	 * Bells saved before the app starts, as CameraApplication loads them, and switched on as it starts: a P2P SDK
	 * left initialized by an earlier test would otherwise report them on line before MainActivity listens.
	 */
	private void saved(String... dids) {
		for (String did : dids) {
			DBHelper.addCamera(app, did.substring(0, 4), did, "admin", "admin");
			Devices.find(did).reboot();
		}
		// The list is reloaded so that the bells just written to the database are in it.
		app.getCameraList().loadAllCameras(app);
	}

	private static boolean until(BooleanSupplier ok) throws Exception {
		// Polls every 50 ms for up to 20 seconds, then checks once more so that a condition met at
		// the deadline still counts; callers assert on the result.
		for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean() && System.currentTimeMillis() < end; ) Phone.settle(50);
		return ok.getAsBoolean();
	}

	/** The MESSAGE broadcasts sent so far (DPSService sends them from its own thread). */
	private List<Intent> messages() {
		List<Intent> all = shadowOf(app).getBroadcastIntents(), sent = new ArrayList<>();
		// Locking the list while iterating keeps a broadcast added meanwhile from breaking the
		// loop.
		synchronized (all) {
			for (Intent i : all) if (ACTION.equals(i.getAction())) sent.add(i);
		}
		return sent;
	}

	private List<Notification> events(NotificationManager nm) {
		List<Notification> l = new ArrayList<>();
		// Only notifications on channel_1 count as event notifications; other channels are left
		// out.
		for (Notification n : shadowOf(nm).getAllNotifications()) if ("channel_1".equals(n.getChannelId())) l.add(n);
		return l;
	}

	private boolean subscribed(String did) {
		// Subscribed means local state 1 and this phone's token listed by the server under the
		// DID's DPS channel; unsubscribed means state 0 and the token gone.
		return WiPNUtils.getSubState(app, did, "DPS") == 1 && NDT_API.tokens(did, "DPS").contains(WiPNUtils.getToken(app, false));
	}

	private boolean unsubscribed(String did) {
		return WiPNUtils.getSubState(app, did, "DPS") == 0 && !NDT_API.tokens(did, "DPS").contains(WiPNUtils.getToken(app, false));
	}

	/** The app name that the WiPN server keeps with this DID's DPS subscription of this phone. */
	@SuppressWarnings("unchecked")
	private String appName(String did) throws Exception {
		// subs maps a DID to entries of agent, token and app name, and it is read under NDT_API's
		// class lock.
		Field subs = NDT_API.class.getDeclaredField("subs");
		subs.setAccessible(true);
		synchronized (NDT_API.class) {
			for (String[] s : ((Map<String, List<String[]>>) subs.get(null)).get(did))
				if (s[0].equals("DPS") && s[1].equals(WiPNUtils.getToken(app, false))) return s[2];
		}
		return null;
	}

	@Test
	public void bellsOnLineSubscribeAndWrongPasswordOrDeleteUnsubscribes() throws Exception {
		saved(PPCS, JASCH);
		Activity main = Phone.launch(200);
		assertTrue(until(() -> subscribed(PPCS) && subscribed(JASCH)));

		Device jasch = Devices.find(JASCH);
		// A changed device password makes the app's login fail after the reboot, which appears as
		// status 4.
		synchronized (jasch) { jasch.pwd = "changed"; }
		try {
			jasch.reboot();
			assertTrue(until(() -> app.getCameraList().getCamera(JASCH).getStatus() == 4));
			ListView list = main.findViewById(R.id.list_device);
			// The adapter's order is not fixed, so the row holding JASCH is located before it is
			// clicked.
			int at = ((DeviceListAdapter) list.getAdapter()).get(0).getID().equals(JASCH) ? 0 : 1;
			list.performItemClick(null, at, at);
			assertTrue(until(() -> unsubscribed(JASCH)));
			assertTrue(subscribed(PPCS));
		} finally {
			// The password is restored in finally so that Devices' state is left as other tests
			// expect.
			synchronized (jasch) { jasch.pwd = "admin"; }
		}

		main.getWindow().getDecorView().findViewById(R.id.text_edit).performClick();
		Activity edit = Phone.settle(50);
		assertTrue(edit instanceof DeviceEditListActivity);
		edit.findViewById(R.id.button_delete).performClick();
		// Confirming the delete dialog removes the last camera and must unsubscribe it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> unsubscribed(PPCS) && app.getCameraList().count() == 0));
	}

	@Test
	public void pushOfSubscribedBellOpensCallScreenOrNotifies() throws Exception {
		saved(LONG, PPCS, BWLED); // BWLED's password is not admin: it never comes on line
		Field screenOff = ScreenOffReceiver.class.getDeclaredField("receiver"); // a new process has none registered
		screenOff.setAccessible(true);
		// Setting the static to null mimics a fresh process with no receiver registered.
		screenOff.set(null, null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(until(() -> subscribed(LONG) && subscribed(PPCS)));
		assertEquals("wobell", appName(LONG)); // each asks for its own family's app
		assertEquals("DPS_JASCH", appName(PPCS));
		main.pause().stop().destroy(); // the user leaves: no P2P session brings the events now
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		Devices.ring(BWLED);
		Devices.motion(PPCS);
		Devices.motion(LONG);
		// Three events are raised but only two event notifications come, because BWLED is never
		// subscribed.
		assertTrue(until(() -> events(nm).size() == 2));
		assertEquals(3, shadowOf(nm).getAllNotifications().size()); // PPCS's is not the push service's own
		// taps[0] is PPCS's notification and taps[1] is LONG's, each found by the ID that
		// Pub.getNotifyID gives its DID.
		PendingIntent[] taps = {shadowOf(nm).getNotification(Pub.getNotifyID(PPCS)).contentIntent,
				shadowOf(nm).getNotification(Pub.getNotifyID(LONG)).contentIntent};
		Intent open = shadowOf(taps[1]).getSavedIntent();
		assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(LONG, open.getStringExtra("device_did"));
		// Event type 1 is the motion event; a ring comes through as 34.
		assertEquals(1, open.getIntExtra("event_type", 0));

		// With LONG subscribed and the app closed, a ring opens VideoCallActivity directly instead
		// of notifying.
		Devices.ring(LONG);
		assertTrue(until(() -> Phone.top() instanceof VideoCallActivity));
		Intent call = Phone.top().getIntent();
		assertEquals(LONG, call.getStringExtra("device_did"));
		assertEquals(34, call.getIntExtra("event_type", 0));
		for (Notification n : events(nm)) // nothing came from the bell that is not subscribed
			assertNotEquals(BWLED, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("device_did"));
		Devices.find(LONG).hangup(null);

		for (int i = 0; i < 2; i++) { // each event notification opens its own bell's event list, the user leaving between
			String did = i == 0 ? PPCS : LONG;
			taps[i].send();
			Phone.until(did + "'s event list", () -> Phone.top() instanceof EventListActivity
					&& did.equals(Phone.top().getIntent().getStringExtra("device_did")));
			Phone.top().finish();
			app.getMainActivity().finish();
			Phone.settle(50);
		}
	}

	@Test
	public void motionWhileTheAppIsOpenShowsAToastAndRings() throws Exception {
		saved(LONG);
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Each MediaPlayer's shadow is collected as it is made, so that the sound can be checked
		// afterwards.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		Phone.launch(200);
		assertTrue(until(() -> subscribed(LONG)));
		Devices.motion(LONG);
		// String.valueOf turns a missing toast into "null", so startsWith never fails on null.
		assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("LONG ")));
		// Either state shows that the sound was started; a short sound may already have finished.
		assertTrue(sounds.stream().anyMatch(s -> s.getState() == ShadowMediaPlayer.State.STARTED
				|| s.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED));
	}

	private int restarts() {
		// Counts starts of DPSService that carry the CONNECTIVITY_CHANGE Action extra, which is
		// how a connection restart is observed here.
		int n = 0;
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (i.getComponent().getClassName().equals(DPSService.class.getName())
					&& "android.net.conn.CONNECTIVITY_CHANGE".equals(i.getStringExtra("Action"))) n++;
		return n;
	}

	@Test
	public void staleKeepAliveRestartsTheDpsConnection() throws Exception {
		Phone.launch(200);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		int[] alive = new int[1];
		// A scheduled alarm shows DPSService is running; the call must succeed and report 0.
		assertTrue(until(() -> shadowOf(am).peekNextScheduledAlarm() != null // DPSService runs
				&& DPS_API.DPS_GetLastAliveTime(alive) == 0 && alive[0] == 0));

		System.setProperty("standin.push.host", "203.0.113.1"); // the push server no longer answers
		// Idling 31 s gives no restart and another 30 s gives exactly one, so the staleness check
		// fires between those two points.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(0, restarts());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(1, restarts());
		// After the restart, the reported alive value drops back below 35.
		assertTrue(until(() -> DPS_API.DPS_GetLastAliveTime(alive) == 0 && alive[0] < 35));
	}

	@Test
	public void keepAliveAlarmAfterTheProcessDiedStartsTheServiceInTheForeground() throws Exception {
		Phone.settle(50); // a new process: the services of the earlier one are gone,
		DPS_API.DPS_DeInitialize(); // and its push library with them (statics outlive a test)
		app.sendBroadcast(new Intent(app, Alarm_Receiver.class)); // the keep-alive alarm that it set comes due
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waiting for this notification, not just for a service start, checks that the service was
		// promoted to the foreground.
		Phone.until("DPSService in the foreground", () -> shadowOf(nm).getNotification(3000000) != null);
		Phone.until("its push token", () -> !WiPNUtils.getToken(app, false).isEmpty()); // then it waits for pushes, as after a start
	}

	@Test
	public void unsubscribeAfterWipnShutDownReachesTheServer() throws Exception {
		Phone.settle(50); // the services of an earlier process are gone
		WiPNUtils.Subscribe(app, PPCS);
		Phone.until("subscribed", () -> subscribed(PPCS));
		WiPNUtils.Deinit(); // as DPSService does when it ends
		// UnSubscribe must still reach the server after Deinit, and unsubscribed checks the
		// server's token list as well as the local state.
		WiPNUtils.UnSubscribe(app, PPCS);
		Phone.until("unsubscribed", () -> unsubscribed(PPCS));
	}

	private static String payload(String kv) {
		// Payloads travel Base64-encoded without line breaks, as the receive loop expects them.
		return Base64.encodeToString(kv.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void receiveLoopParsesBothNotificationFormsAndSkipsBadOnes() throws Exception {
		app.startService(new Intent(app, DPSService.class));
		String token = WiPNUtils.getToken(app, true);
		// server is a fixed server time; the saved local time is 50 s back in elapsed-realtime
		// seconds.
		long now = System.currentTimeMillis() / 1000, server = 1700000000;
		WiPNUtils.saveServerTime(app, server);
		WiPNUtils.saveLocalTime(app, SystemClock.elapsedRealtime() / 1000 - 50);

		// Five messages are sent and three broadcasts are expected, so the invalid JSON and the
		// message with no content are dropped.
		DPS_API.send(token, "not json");
		DPS_API.send(token, "{\"custom_content\":\"" + payload("Type:34") + "\"}");
		// custom_content here is an object holding payload; the JASCH message sends it as a plain
		// string, and both forms must parse.
		DPS_API.send(token, "{\"content\":\" Motion Detection " + PPCS + "\",\"custom_content\":{\"payload\":\""
				+ payload("UTCT:" + (now - 100) + ",Time:1234,FileID:7,Type:1,DID:" + PPCS) + "\"}}");
		// UTCT is server + 10, so with 50 phone seconds gone the send_period works out to 50 - 10
		// = 40.
		DPS_API.send(token, "{\"content\":\" Bell " + JASCH + "\",\"custom_content\":\""
				+ payload("UTCT:" + (server + 10) + ",Type:34,DID:" + JASCH) + "\"}");
		// Without custom_content the message is still broadcast, but with no event_type and
		// addressed to DPSReceiver.
		DPS_API.send(token, "{\"content\":\" Bell " + LONG + "\"}");
		assertTrue(until(() -> messages().size() >= 3));
		List<Intent> sent = messages();
		assertEquals(3, sent.size());

		Intent motion = sent.get(0);
		assertEquals(" Motion Detection " + PPCS, motion.getStringExtra("content"));
		assertEquals(PPCS, motion.getStringExtra("did"));
		assertEquals(1, motion.getIntExtra("event_type", -1));
		assertEquals(1234, motion.getIntExtra("event_time", -1));
		assertEquals(7, motion.getIntExtra("file_id", -1));
		// the server's clock against the phone's since the last Query: 50 s passed here, 10 s there
		assertEquals(40, sent.get(1).getIntExtra("send_period", -1));
		assertEquals(34, sent.get(1).getIntExtra("event_type", -1));
		assertEquals(JASCH, sent.get(1).getStringExtra("did"));
		assertFalse(sent.get(2).hasExtra("event_type"));
		assertEquals("com.fendavex.push.DPSReceiver", sent.get(2).getComponent().getClassName());

		WiPNUtils.saveServerTime(app, 0); // no Query yet: the phone's clock alone
		DPS_API.send(token, "{\"content\":\"x\",\"custom_content\":{\"payload\":\"" + payload("UTCT:" + (now - 100)) + "\"}}");
		assertTrue(until(() -> messages().size() == 4));
		int period = messages().get(3).getIntExtra("send_period", -1);
		// A UTCT 100 s before now, set against the phone's clock, gives 100, with up to 2 s
		// allowed for the time the test and the loop take.
		assertTrue(period >= 100 && period <= 102);
	}

	@Test
	public void wipnRequestsRoundTripThroughTheScrambler() {
		WiPN_StringEncDec codec = new WiPN_StringEncDec();
		String cmd = "DID=" + PPCS + "&CH=0&AG=DPS&APP=x&INFO=0123456789abcdef&UTCT=0x6b234c67&ACT=Subscribe&";
		byte[] key = WiPNUtils.EncDecKey_1.getBytes();
		byte[] wire = new byte[cmd.length() * 2 + 3]; // as SendAndRead sizes it
		// Both calls return 0 on success.
		assertEquals(0, codec.iPN_StringEnc(key, cmd.getBytes(), wire, wire.length));
		byte[] text = new byte[1280];
		assertEquals(0, codec.iPN_StringDnc(key, wire, text, text.length));
		// The unused tail of the buffer stays zero, and trim removes those NUL characters.
		assertEquals(cmd, new String(text).trim());

		byte[] wrong = new byte[1280]; // another key reads something else, or nothing
		codec.iPN_StringDnc("0123456789ABCDEF".getBytes(), wire, wrong, wrong.length);
		assertNotEquals(cmd, new String(wrong).trim());
	}

	@Test
	public void subscribeIsSkippedWithinTheHourAndPendingOnesCanBeUndone() {
		System.setProperty("standin.push.host", "203.0.113.1"); // the workers get no further than the network check
		// UTCTServerTime is a static that other code reads, so it is saved and restored in
		// finally.
		long utct = WiPNUtils.UTCTServerTime;
		WiPNUtils.UTCTServerTime = 1; // a Query has given the server time
		try {
			WiPNUtils.saveSubState(app, PPCS, "DPS", 1);
			// With the state already 1, this call leaves it at 1.
			WiPNUtils.Subscribe(app, PPCS, "DPS", "token");
			assertEquals(1, WiPNUtils.getSubState(app, PPCS, "DPS"));
			// Backdating the DPS_<did>_SubTS preference by 3600 s places the last subscribe an
			// hour ago, so the next Subscribe goes ahead and marks it pending with 2.
			app.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE).edit()
					.putInt("DPS_" + PPCS + "_SubTS", (int) (System.currentTimeMillis() / 1000) - 3600).commit();
			WiPNUtils.Subscribe(app, PPCS, "DPS", "token");
			assertEquals(2, WiPNUtils.getSubState(app, PPCS, "DPS"));
			// An empty token leaves the state at 0.
			WiPNUtils.Subscribe(app, JASCH, "DPS", "");
			assertEquals(0, WiPNUtils.getSubState(app, JASCH, "DPS"));
			// A pending subscription goes straight back to 0, even with the network unreachable.
			WiPNUtils.UnSubscribe(app, PPCS, "DPS", "token");
			assertEquals(0, WiPNUtils.getSubState(app, PPCS, "DPS"));
		} finally {
			WiPNUtils.UTCTServerTime = utct;
		}
	}
}
