/*
 * Runs the app under Robolectric from its launch to the camera search: it opens the add-camera
 * screen, enters Wi-Fi details in the dialog, and waits for the search to list the cameras that
 * answered. The test catches every buffer written to an AudioTrack through a ShadowAudioTrack
 * listener, and it sets the phone's Wi-Fi connection and scan results through the WifiManager
 * shadow. It then checks the listed cameras and the tones that were played.
 */
package com.mediatek.demo.smartconnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fendavex.activity.AddCameraActivity;
import com.fendavex.adapter.SearchListAdapter;
import com.fendavex.easyring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartConnectTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private static ScanResult ap(String ssid, String bssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		return r;
	}

	@Test
	public void soundWaveWifiSetUpThenLanSearchListsCameras() throws Exception {
		// The listener runs on the playing thread, so both adding and the later reads lock the
		// list.
		List<byte[]> played = new ArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
			synchronized (played) { played.add(data); }
		};
		// The listener is registered on ShadowAudioTrack as a whole; the finally block removes it
		// even when an assertion fails.
		ShadowAudioTrack.addAudioDataListener(speaker);
		try {
			Activity top = Phone.launch(200);
			top.getWindow().getDecorView().findViewById(R.id.camera).performClick();
			top.findViewById(R.id.button_pair).performClick();
			top = Phone.settle(50);
			assertTrue(top instanceof AddCameraActivity);
			ListView items = top.findViewById(R.id.list_add_item);
			// The dialog is cancelled, so the next click starts from the same list.
			items.performItemClick(null, 0, 0); // the phone is on no Wi-Fi yet: the dialog opens all the same
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_cancel).performClick();

			WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			// Its BSSID matches the first scan result, and a second network is scanned beside it.
			WifiInfo home = ShadowWifiInfo.newInstance(); // the phone is on the Wi-Fi the camera shall join
			shadowOf(home).setSSID("Home");
			shadowOf(home).setBSSID("aa:bb:cc:dd:ee:ff");
			shadowOf(wifi).setConnectionInfo(home);
			shadowOf(wifi).setScanResults(Arrays.asList(ap("Home", "aa:bb:cc:dd:ee:ff"), ap("Next_door", "11:22:33:44:55:66")));
			items.performItemClick(null, 0, 0);

			AlertDialog wifiDialog = ShadowAlertDialog.getLatestAlertDialog();
			// The name field is filled with the SSID of the current connection.
			assertEquals("Home", ((EditText) wifiDialog.findViewById(R.id.edit_wifi_name)).getText().toString());
			((EditText) wifiDialog.findViewById(R.id.edit_wifi_passwd)).setText("secret12");
			wifiDialog.findViewById(R.id.button_ok).performClick();

			// the search runs its 40 polls of 500 ms, then lists the cameras that answered
			for (long end = System.currentTimeMillis() + 30000; ShadowAlertDialog.getLatestAlertDialog().getListView() == null
					&& System.currentTimeMillis() < end; ) Phone.settle(100);
			// If the 30 s ran out, getListView gives null and this line throws, failing the test.
			ListAdapter found = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
			assertEquals(2, found.getCount());
			assertEquals("VSTA000001ABCDE", ((SearchListAdapter) found).getItemContent(0).get("device_did"));

			synchronized (played) {
				assertEquals(5, played.size()); // the tones, five times
				int loud = 0;
				// Bytes above 64 count as loud; more than 1000 in the first buffer shows it
				// carries sound rather than silence.
				for (byte b : played.get(0)) if (b > 64) loud++;
				assertTrue(loud > 1000);
			}
		} finally {
			ShadowAudioTrack.removeAudioDataListener(speaker);
		}
	}
}
