/*
 * Drives the incoming-call flow under Robolectric. ring() waits for the bell's DPS subscription,
 * rings the bell through Devices and waits for a new VideoCallActivity on top. The tests then
 * swipe the slider to answer into PlayActivity or to hang up, and also end calls by another
 * phone's answer, an unanswered timeout and a recreated screen; tearDown calls end after each
 * test.
 */
package com.fendavex.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.TextView;

import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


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
public class VideoCallTest {
	@After
	public void tearDown() {
		end();
	}

	/** The app on with the bell subscribed; the bell rings and the call screen opens. */
	private static Activity ring(Device bell) throws Exception {
		// Keeps the activity that is on top before the ring, so the wait below ends only on a call
		// screen that is a different object from it.
		Activity before = until("subscribed", () -> WiPNUtils.getSubState(app().getMainActivity(), bell.did, "DPS") != 0);
		Devices.ring(bell.did);
		return until("call screen", () -> Phone.top() instanceof VideoCallActivity && Phone.top() != before);
	}

	private static Notification notification(String did) {
		// Looks up the bell's call notification by Pub.getCallNotifyID(did); the tests read null
		// as the notification being gone.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Pub.getCallNotifyID(did));
	}

	@Test
	public void ringingBellCallsAndTheSliderAnswersIntoTwoWayLiveView() throws Exception {
		Device bell = Devices.find(BELL);
		launch(BELL);
		Activity call = ring(bell);
		assertNotNull(notification(BELL));
		TextView period = call.findViewById(R.id.text_call_period);
		until("counting", () -> Integer.parseInt(period.getText().toString()) >= 1);
		// soundPool is private to the activity, so it is read by reflection and then checked
		// through its Robolectric shadow.
		assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(call, "soundPool")).wasResourcePlayed(R.raw.dingdong));
		until("video", () -> pictures.get() > 0);
		Phone.start(new Intent(app(), Activity.class)).finish(); // another app in front, then back: a new surface
		// Counting starts here, so the wait needs more than five frames drawn on the new surface:
		// with 40 shown before, it needs 46.
		int shown = pictures.get();
		until("video after coming back", () -> pictures.get() > shown + 5);

		// These positive horizontal values answer the call; the negative ones in the next test
		// hang it up.
		touch(call.findViewById(R.id.image_phone_slider), 10, 10, 1000, 10, 1000, 10);
		Activity play = until("live view", () -> Phone.top() instanceof PlayActivity);
		assertTrue(bell.answered);
		assertFalse(bell.calling());
		assertTrue(call.isFinishing());
		assertNull(notification(BELL));
		long talked = bell.talkBytes;
		// Both directions must move: more than 3200 bytes heard from the bell, and more than 3200
		// new bytes sent to it since the answer.
		until("two-way audio", () -> pictures.get() > 0 && heard.get() > 3200 && bell.talkBytes > talked + 3200);
	}

	@Test
	public void aCallEndsByAnotherPhoneByHangingUpOrUnanswered() throws Exception {
		Device bell = Devices.find(BELL), bell2 = Devices.find(BELL2);
		launch(BELL, BELL2);
		Activity call = ring(bell);
		bell.answer(new Device.Link() {}); // another phone of the account
		until("closed", call::isFinishing);
		assertEquals(call.getString(R.string.answer_by_other), ShadowToast.getTextOfLatestToast());

		call = ring(bell2);
		touch(call.findViewById(R.id.image_phone_slider), 10, 10, -1000, 10, -1000, 10);
		assertTrue(call.isFinishing());
		Phone.settle(100); // the screen ends before the next ring
		until("the bell hung up", () -> !bell2.calling());
		assertNull(notification(BELL2));

		// The third ring has to fall in a later second of the bell's clock than the last event it
		// recorded.
		int last = bell.events().get(bell.events().size() - 1).time;
		until("next second", () -> bell.now() > last);
		call = ring(bell);
		// The unanswered call is left to run out, which closes the screen with the timeout toast
		// and leaves a missed-call notification.
		later(50);
		assertTrue(call.isFinishing());
		assertEquals(call.getString(R.string.call_timeout), ShadowToast.getTextOfLatestToast());
		assertEquals(R.mipmap.missed_call, notification(BELL).getSmallIcon().getResId());
	}

	@Test
	public void aTurnedCallScreenCloses() throws Exception {
		Device bell = Devices.find(BELL);
		launch(BELL);
		ring(bell).recreate(); // as turning the phone does: the new screen closes at once
		until("the turned call screen closed", () -> !(Phone.top() instanceof VideoCallActivity));
	}
}
