/*
 * Drives the app's device-adding flows through Robolectric: pairing a bell found on the LAN,
 * joining a bell's hotspot and giving it Wi-Fi credentials when the LAN has no bell, failing
 * cleanly when nothing answers, and picking a camera from a LAN search. Each test launches
 * MainActivity with Phone.launch, clicks through the screens, then waits with await until the
 * asynchronous work shows in views or in the rows DBHelper.getAllCameras returns. The LAN's
 * devices are listed in a temporary file whose path goes into the standin.devices property, and
 * two tests rewrite that file mid-test to change which devices answer.
 */
package com.fendavex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fendavex.adapter.DeviceListAdapter;
import com.fendavex.adapter.SearchListAdapter;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.utils.WifiUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import standin.Device;
import standin.Devices;
import standin.Phone;

import static com.fendavex.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pairing a bell (on the LAN or through its hotspot) and adding a camera. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	@After
	public void tearDown() throws Exception {
		shutdown();
	}

	/** A LAN of the given data file lines. */
	private static File lan(String lines) throws Exception {
		// createTempFile picks a fresh name on each call, so two tests never write to the same
		// file; deleteOnExit removes it when the JVM ends.
		File f = File.createTempFile("devices", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), lines.getBytes());
		// The returned File is kept by callers that later rewrite its lines to change the LAN
		// during a test.
		System.setProperty("standin.devices", f.getPath());
		return f;
	}

	@Test
	public void pairButtonSearchesConfirmsAndSavesTheBell() throws Exception {
		MainActivity main = (MainActivity) Phone.launch(200);
		Button pair = main.findViewById(R.id.button_pair);
		ListView list = main.findViewById(R.id.list_device);
		pair.performClick();
		assertFalse(pair.isEnabled());
		// Pairing finishes asynchronously, so the check waits on the list's adapter instead of
		// asserting right after the click.
		await("a paired bell", () -> list.getAdapter().getCount() == 1);
		// every bell answers; the last to answer (version 17, so confirmed by its INDEX) is taken
		String did = ((DeviceListAdapter) list.getAdapter()).get(0).getID();
		assertEquals("LONG-000004-PQRST", did);
		// The same did must also be the first saved camera row, so the bell is both shown and
		// stored.
		assertEquals(did, DBHelper.getAllCameras(main).get(0).get("did"));
		// The button comes back only once pairing is over.
		assertTrue(pair.isEnabled());
		await("the bell on line", () -> cam(did).isConnected());
	}

	@Test
	public void withNoBellOnTheLanTheHotspotIsJoinedAndTheBellsWifiSet() throws Exception {
		// Only a camera is on the LAN, so the bell search finds nothing there and the hotspot path
		// is taken.
		File lan = lan("VSTA000001ABCDE camera Garden 888888 20 -\n");
		String ap = "DOORBELL-UVWXY", did = "PPCS-000005-UVWXY";
		ShadowWifiManager wifi = shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE));
		// A single scan result whose SSID is the bell's hotspot name, at 2412 MHz, the first 2.4
		// GHz channel.
		wifi.setScanResults(Collections.singletonList(ShadowScanResult.newInstance(ap, "02:00:00:00:00:05", "", -40, 2412)));
		MainActivity main = (MainActivity) Phone.launch(200);
		click(main, R.id.button_pair);
		await("the phone on the bell's hotspot", () -> ap.equals(new WifiUtils(app()).getCurrentSSID())
				&& WifiUtils.checkWifiConnection(app()));
		// Files.write truncates by default, so the bell line replaces the camera line rather than
		// being added to it, and it appears only once the phone is on the hotspot.
		Files.write(lan.toPath(), (did + " bell Porch admin 15 1111\n").getBytes());

		SettingWifiActivity set = awaitTop(SettingWifiActivity.class);
		assertEquals(did, set.deviceDid);
		ListView networks = set.findViewById(R.id.list_wifi);
		await("the networks the bell sees", () -> networks.getAdapter().getCount() == 3);
		// Row 2 is the third network; tapping it fills the name field, as the next assertion
		// checks.
		tapRow(networks, 2);
		assertEquals("Guest", text(set.getWindow().getDecorView(), R.id.edit_wifi_name));
		type(set, R.id.edit_wifi_passwd, "guestpw12");
		click(set, R.id.done);
		await("the screen closing", set::isFinishing);
		Device bell = Devices.find(did);
		// The three fields are read under the Device's own monitor so they are taken together.
		synchronized (bell) {
			assertEquals("Guest", bell.wifiSsid);
			assertEquals("guestpw12", bell.wifiPsk);
			assertEquals(1, bell.wifiAuth); // WPA, as the bell's scan gave it
		}
	}

	@Test
	public void withNoBellAnywhereThePairButtonComesBackAndNothingIsSaved() throws Exception {
		// No scan result is set here, so there is no hotspot to fall back on either.
		lan("VSTA000001ABCDE camera Garden 888888 20 -\n");
		MainActivity main = (MainActivity) Phone.launch(200);
		Button pair = main.findViewById(R.id.button_pair);
		pair.performClick();
		await("the pair button back", pair::isEnabled);
		assertEquals(main.getString(R.string.add_device), pair.getText().toString());
		// The logo layout shows because the device list is still empty.
		assertTrue(main.findViewById(R.id.layout_logo).isShown());
		assertTrue(DBHelper.getAllCameras(main).isEmpty());
	}

	/**
	 * Gives the adapter of the latest alert dialog only when that dialog is showing a list backed
	 * by SearchListAdapter, otherwise null; tests poll it until the search result dialog is up.
	 * The checks run in order so a missing dialog, a hidden one or one without a list all give
	 * null instead of throwing.
	 */
	private static SearchListAdapter found() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d == null || !d.isShowing() || d.getListView() == null ? null : d.getListView().getAdapter();
		return a instanceof SearchListAdapter ? (SearchListAdapter) a : null;
	}

	@Test
	public void lanItemSearchesListsTheCamerasAndSavesThePickedOne() throws Exception {
		MainActivity main = (MainActivity) Phone.launch(200);
		// Choosing the camera tab first makes the pair button open AddCameraActivity rather than
		// the bell search.
		click(main, R.id.camera);
		click(main, R.id.button_pair);
		AddCameraActivity add = awaitTop(AddCameraActivity.class);
		tapRow(add.findViewById(R.id.list_add_item), 1);
		await("the cameras found", () -> found() != null);
		SearchListAdapter list = found();
		assertEquals(2, list.getCount());
		// The two cameras may be listed in either order, so Hall's row is found from row 1's did:
		// 1 when row 1 is VSTA000002FGHIJ, else 0.
		int hall = "VSTA000002FGHIJ".equals(list.getItemContent(1).get("device_did")) ? 1 : 0;
		assertEquals("Hall", list.getItemContent(hall).get("device_name"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(hall);
		await("the camera saved", add::isFinishing);
		Map<String, String> row = DBHelper.getAllCameras(add).get(0);
		assertEquals("VSTA000002FGHIJ", row.get("did"));
		// The stored name is asserted as 000002, a part of the did, not the Hall name the dialog
		// listed.
		assertEquals("000002", row.get("name"));
		assertEquals("admin", row.get("user"));
		assertEquals("888888", row.get("pwd"));
		await("the camera on line", () -> cam("VSTA000002FGHIJ").isConnected());
		ListView devices = main.findViewById(R.id.list_device);
		// Waits for MainActivity to be back on top as well, since the list row is only expected
		// there.
		await("the main list with the camera", () -> Phone.top() == main && devices.getCount() == 1);
	}

	@Test
	public void aCameraSearchCancelledThenRefreshedSearchesAgain() throws Exception {
		String garden = "VSTA000001ABCDE camera Garden 888888 20 -\n";
		File lan = lan(garden);
		MainActivity main = (MainActivity) Phone.launch(200);
		click(main, R.id.camera);
		click(main, R.id.button_pair);
		AddCameraActivity add = awaitTop(AddCameraActivity.class);
		tapRow(add.findViewById(R.id.list_add_item), 1);
		// The first Search log entry means an answer has come in, so the back press below lands
		// while the search is still running.
		await("the camera's answer", () -> !ShadowLog.getLogsForTag("Search").isEmpty());
		ShadowDialog.getLatestDialog().onBackPressed();
		// Cancelling still leaves a result dialog, holding the one camera found so far.
		await("the camera found", () -> found() != null && found().getCount() == 1);
		// Hall is appended after Garden, so a refresh should now find two.
		Files.write(lan.toPath(), (garden + "VSTA000002FGHIJ camera Hall 888888 21 -\n").getBytes());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("both cameras found", () -> found() != null && found().getCount() == 2);
	}
}
