/*
 * Feeds DPSReceiver MESSAGE intents built like DPSService's broadcasts and checks whether each one
 * starts VideoCallActivity, posts a notification or is dropped. Setup saves one bell and one
 * camera and marks only the bell as subscribed to DPS. push adds event_type and did only when they
 * are given, and nextCall takes the next started activity and asserts that it is the call screen.
 * The tests rely on a repeat of an event time already handled being ignored, so the order of the
 * pushes matters.
 */
package com.fendavex.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fendavex.activity.VideoCallActivity;
import com.fendavex.camera.CameraApplication;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.gtpush.GTPushUtils;
import com.fendavex.utils.Pub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** DPSReceiver and Pub.onEvent, with the extras DPSService broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DPSReceiverTest {
	private static final String BELL = "PPCS-000001-ABCDE", CAMERA = "VSTA000001ABCDE";
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void savedAndSubscribed() {
		DBHelper.addCamera(app, "Door", BELL, "admin", "admin");
		DBHelper.addCamera(app, "Yard", CAMERA, "admin", "888888");
		app.getCameraList().loadAllCameras(app);
		// Only the bell is marked subscribed; the camera gets no DPS state here.
		WiPNUtils.saveSubState(app, BELL, "DPS", 1);
	}

	private void push(String content, int time, int sendPeriod, Integer type, String did) {
		Intent i = new Intent("com.fendavex.dps.action.MESSAGE").putExtra("content", content)
				.putExtra("event_time", time).putExtra("send_period", sendPeriod);
		if (type != null) i.putExtra("event_type", type);
		if (did != null) i.putExtra("did", did);
		new DPSReceiver().onReceive(app, i);
	}

	private Intent nextCall() {
		Intent i = shadowOf(app).getNextStartedActivity();
		if (i != null) assertEquals(VideoCallActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void freshRingOpensTheCallOnceAndALateOneNotifies() {
		push(" Bell " + BELL, 1000, 3, null, null); // old servers: type and DID only in the text
		Intent call = nextCall();
		assertEquals(BELL, call.getStringExtra("device_did"));
		assertEquals(34, call.getIntExtra("event_type", 0));
		// This has the same event_time of 1000 as before, so no second call starts even though
		// type and DID are now given.
		push(" Bell " + BELL, 1000, 4, 34, BELL); // the same event again
		assertNull(nextCall());

		// A send_period of 30 s is too late for a live call, so a notification is posted instead,
		// and it still opens the call screen.
		push(" Bell " + BELL, 1001, 30, 34, BELL); // rang half a minute ago: the call is over
		assertNull(nextCall());
		assertEquals(1, shadowOf(nm).size());
		Notification missed = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(missed.contentIntent).getSavedIntent();
		assertEquals(VideoCallActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(BELL, open.getStringExtra("device_did"));

		GTPushUtils.bindDevices(app, CAMERA); // cameras come by GT push
		// Type 40 from a camera bound for GT push, with no delay, opens the call screen just as a
		// ring does.
		push(" Tamper " + CAMERA, 1002, 0, 40, CAMERA);
		assertEquals(CAMERA, nextCall().getStringExtra("device_did"));
	}

	@Test
	public void eventsAreDroppedUnlessSubscribedRecentAndSwitchedOn() {
		push(" Bell " + BELL, 2000, 6 * 60 * 60, 34, BELL); // six hours late
		WiPNUtils.saveSubState(app, BELL, "DPS", 2); // still waiting for the server
		push(" Bell " + BELL, 2001, 0, 34, BELL);
		push(" Bell " + CAMERA, 2002, 0, 34, CAMERA); // saved, never subscribed
		WiPNUtils.saveSubState(app, BELL, "DPS", 1);
		// With event notifications switched off, even a subscribed and fresh ring is dropped.
		Pub.set_event_notification(app, false);
		push(" Bell " + BELL, 2003, 0, 34, BELL);
		// None of the four pushes started an activity or posted a notification.
		assertNull(nextCall());
		assertEquals(0, shadowOf(nm).size());
	}
}
