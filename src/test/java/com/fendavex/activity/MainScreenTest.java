package com.fendavex.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.fragment.DeviceCategoryFragment;
import com.fendavex.utils.Pub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

import static com.fendavex.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its start, its About tab, and opening it from a notification. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@After
	public void tearDown() throws Exception {
		// Stops the camera list and P2P, then clears the standin.devices property that fresh may
		// have set; otherwise sessions from one test would still be running in the next.
		shutdown();
	}

	/**
	 * Builds the row at pos afresh from the adapter, so the text reflects the adapter's data now
	 * even when the list has not been redrawn.
	 */
	private static String row(ListView list, int pos, int id) {
		return text(list.getAdapter().getView(pos, null, list), id);
	}

	@Test
	public void startShowsSavedBellsOnLineAndIconsSwitchToCameras() throws Exception {
		// One bell and one camera, told apart by their did prefixes; saved also loads them into
		// the camera list before launch.
		saved("Front Door", BELL, "admin", "Garden", CAM, "888888");
		MainActivity main = (MainActivity) Phone.launch(200);
		ListView list = main.findViewById(R.id.list_device);
		String online = main.getString(R.string.pppp_status_online);
		// Only one row shows although two devices are saved: the list starts on the bell icon, and
		// the camera appears only after the camera icon is clicked.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Front Door", row(list, 0, R.id.text_device_name));
		await("the bell on line", () -> online.equals(row(list, 0, R.id.text_device_status)));
		click(main, R.id.camera);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Garden", row(list, 0, R.id.text_device_name));
		await("the camera on line", () -> online.equals(row(list, 0, R.id.text_device_status)));
		click(main, R.id.bell);
		assertEquals("Front Door", row(list, 0, R.id.text_device_name));
	}

	@Test
	public void rowsTellWhyADeviceIsNotOnLine() throws Exception {
		// Saved directly with user guest rather than through saved, which would give a camera user
		// admin; the camera's row is later expected to report an invalid user.
		DBHelper.addCamera(app(), "Hall", "VSTA000002FGHIJ", "guest", "888888");
		// Row 0 is Garage, awaited as a wrong password; row 1 is Away, whose did the await labels
		// as not on the LAN.
		saved("Garage", "BWLED-000003-KLMNO", "admin", "Away", "PPCS-000099-AWAYS", "admin");
		MainActivity main = (MainActivity) Phone.launch(200);
		ListView list = main.findViewById(R.id.list_device);
		await("wrong password", () -> main.getString(R.string.pppp_status_incorrect_password).equals(row(list, 0, R.id.text_device_status)));
		await("not on the LAN", () -> main.getString(R.string.pppp_status_disconnect).equals(row(list, 1, R.id.text_device_status)));
		click(main, R.id.camera);
		await("wrong user", () -> main.getString(R.string.pppp_status_invalid_user).equals(row(list, 0, R.id.text_device_status)));
	}

	/**
	 * Shared start of the About tests: launches, sends a touch down to the About tab, waits until
	 * the About list exists, then taps the row at pos as a user would.
	 */
	private static void openFromAbout(int pos) throws Exception {
		MainActivity main = (MainActivity) Phone.launch(200);
		main.findViewById(R.id.main_layout_about).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		await("the About tab", () -> main.findViewById(R.id.list_about) != null);
		tapRow(main.findViewById(R.id.list_about), pos);
	}

	@Test
	public void talkModeFromAboutStoresHalfDuplex() throws Exception {
		// Row 0 of the About list opens the talk mode screen, which must start on full duplex.
		openFromAbout(0);
		AudioCalibrationActivity mode = awaitTop(AudioCalibrationActivity.class);
		assertTrue(((RadioButton) mode.findViewById(R.id.button_full_duplex)).isChecked());
		click(mode, R.id.button_half_duplex);
		click(mode, R.id.done);
		assertTrue(mode.isFinishing());
		// Half duplex is read back through Pub as mode 1.
		assertEquals(1, Pub.get_duplex_mode(mode));
	}

	@Test
	public void wizardFromAboutPlaysRecordsPlaysBackAndStoresTheAnswer() throws Exception {
		// Starts from mode 1, so the wizard's answer visibly changes the stored value to 2.
		Pub.set_duplex_mode(app(), 1);
		openFromAbout(1);
		DuplexWizardActivity wizard = awaitTop(DuplexWizardActivity.class);
		click(wizard, R.id.button_play_audio);
		String playRecord = wizard.getString(R.string.play_record);
		// The play button's label turns to the play-record text once the chime has been played and
		// recorded; the decor view is the root the text helper searches.
		await("the chime played and recorded", () -> playRecord.equals(text(wizard.getWindow().getDecorView(), R.id.button_play_audio)));
		click(wizard, R.id.button_play_audio);
		await("the answer asked", () -> wizard.findViewById(R.id.layout_result).isShown());
		// Answering "not heard" finishes the wizard at once and stores mode 2.
		click(wizard, R.id.button_not_hear);
		assertTrue(wizard.isFinishing());
		assertEquals(2, Pub.get_duplex_mode(wizard));
		AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// The wizard must hand the audio route back, with normal mode and the speakerphone off;
		// this is awaited because the release may come after finish.
		await("the phone's audio as before", () -> am.getMode() == AudioManager.MODE_NORMAL && !am.isSpeakerphoneOn());
	}

	@Test
	public void eventNotificationOpensTheEventTabAndTheDevicesEventList() throws Exception {
		saved("Front Door", BELL, "admin", "Garden", CAM, "888888");
		// Posts an event notification for the saved bell, stamped with the current time in
		// seconds.
		Pub.showNotification(app(), cam(BELL), 1, 0, (int) (System.currentTimeMillis() / 1000), 5);
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Robolectric keeps the intent wrapped in the notification's pending intent, so the tap
		// can be replayed without a notification shade.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// The tap must target StartActivity; Phone.start then follows the app from there to the
		// bell's event list.
		assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
		Phone.start(tap);
		assertEquals(BELL, awaitTop(EventListActivity.class).deviceDid);
		// Behind the event list, the main activity must have switched to the device category
		// fragment and show the event title in its custom action bar.
		MainActivity main = (MainActivity) app().getMainActivity();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof DeviceCategoryFragment);
		assertEquals(main.getString(R.string.title_event), text(main.getSupportActionBar().getCustomView(), android.support.v4.R.id.title));
	}
}
