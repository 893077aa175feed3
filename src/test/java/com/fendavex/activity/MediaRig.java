package com.fendavex.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone of the media tests: the app started with stand-in devices paired, and a user's taps and waits. */
final class MediaRig {
	static final String BELL = "PPCS-000001-ABCDE", BELL2 = "JASCH-000002-FGHIJ", CAMERA = "VSTA000001ABCDE";

	static CameraApplication app() {
		return (CameraApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the app with these devices paired, on a phone with Wi-Fi. */
	static Activity launch(String... dids) throws Exception {
		Context ctx = app();
		EVCamera.DeInit(ctx); // the P2P library as a new process finds it
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		for (String did : dids) DBHelper.addCamera(ctx, did, did, "admin", EVCamera.isVST(did) ? "888888" : "admin");
		app().getCameraList().loadAllCameras(ctx);
		Activity main = Phone.launch(300);
		for (String did : dids) until(did + " on line", () -> app().getCameraList().getCamera(did).isConnected());
		return main;
	}

	/** Taps the device's row in the list of the main screen's tab (device, alarm, picture or video). */
	static Activity open(Activity main, int tab, String did) throws Exception {
		main.findViewById(tab).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1, 1, 0));
		Phone.settle(50);
		if (tab == R.id.main_layout_device) tap(main, EVCamera.isVST(did) ? R.id.camera : R.id.bell);
		ListView list = main.findViewById(R.id.list_device);
		for (int i = 0; i < list.getCount(); i++)
			if (((ICamera) list.getItemAtPosition(i)).getID().equals(did)) list.performItemClick(null, i, 0);
		return Phone.settle(50);
	}

	/** A user's finger on v: down at the first x, y, moving through the others, up at the last. */
	static void touch(View v, float... xy) {
		for (int i = 0, n = xy.length / 2; i < n; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, i == 0 ? 0 : i == n - 1 ? 1 : 2, xy[2 * i], xy[2 * i + 1], 0));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static void tap(Activity a, int id) throws Exception {
		View v = a.findViewById(id);
		assertTrue("no view " + a.getResources().getResourceEntryName(id), v != null && v.performClick());
		Phone.settle(20);
	}

	/** Lets the phone run (its clock too) until done holds; fails after 20 s. */
	static Activity until(String what, BooleanSupplier done) throws Exception {
		return Phone.until(what, done);
	}

	/** Lets the phone run for ms. */
	static void during(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		until("", () -> System.currentTimeMillis() > end);
	}

	/** The phone's clock moves on by s seconds at once. */
	static void later(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	/** The phone stops the app's P2P library, as closing the main screen does. */
	static void end() {
		app().getCameraList().CloseAll();
		app().DeinitP2P();
	}
}
