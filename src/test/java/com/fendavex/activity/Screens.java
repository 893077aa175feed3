package com.fendavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.utils.Pub;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.Phone;


/** Test helper: the app run through standin.Phone with the stand-in devices, and bounded waits. */
final class Screens {
	static final String BELL = "PPCS-000001-ABCDE", CAM = "VSTA000001ABCDE";

	static CameraApplication app() {
		return (CameraApplication) RuntimeEnvironment.getApplication();
	}

	/** Saves devices {name, did, pwd, ...} as pairing does (cameras with user admin), and loads them as the app's start does. */
	static void saved(String... nameDidPwd) {
		for (int i = 0; i < nameDidPwd.length; i += 3) {
			String did = nameDidPwd[i + 1];
			DBHelper.addCamera(app(), nameDidPwd[i], did, EVCamera.isVST(did) ? "admin" : Pub.getCameraUser(app()), nameDidPwd[i + 2]);
		}
		app().getCameraList().loadAllCameras(app());
	}

	/** A saved device of its own, alone on the LAN (a data file of its own), so what a test changes in it stays there. */
	static String fresh(boolean bell) throws IOException {
		String did = (bell ? "PPCS-" : "VSTA-") + String.format("%06d", ++devices) + "-FRESH", pwd = bell ? "admin" : "888888";
		File lan = File.createTempFile("devices", ".txt");
		lan.deleteOnExit();
		Files.write(lan.toPath(), (did + (bell ? " bell" : " camera") + " Fresh " + pwd + " 16 1234\n").getBytes());
		System.setProperty("standin.devices", lan.getPath());
		saved("Fresh", did, pwd);
		return did;
	}

	private static int devices = 100;

	static ICamera cam(String did) {
		return app().getCameraList().getCamera(did);
	}

	/** Settles the app until cond holds, at most 20 s. */
	static void await(String what, BooleanSupplier cond) throws Exception {
		Phone.until(what, cond);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T awaitTop(Class<T> c) throws Exception {
		await(c.getSimpleName(), () -> c.isInstance(Phone.top()));
		return (T) Phone.top();
	}

	/** Launches the app and waits until the devices are on line. */
	static MainActivity launchOnline(String... dids) throws Exception {
		MainActivity main = (MainActivity) Phone.launch(200);
		for (String did : dids) await(did + " on line", () -> cam(did).isConnected());
		return main;
	}

	/** Opens a screen of a device as the app does, with "device_did". */
	static <T extends Activity> T open(Class<T> c, String did) throws Exception {
		Phone.start(new Intent(app(), c).putExtra("device_did", did));
		return c.cast(Phone.top());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the row at pos as a user does. */
	static void tapRow(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/** Drags a picker wheel by rows (up: the rows below come to the centre) and lets it go. */
	static void drag(View picker, int rows) {
		float row = picker.getHeight() / 5f;
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, -rows * row, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, -rows * row, 0));
	}

	/** Ends P2P as MainActivity.onDestroy does, so the stand-in sessions do not outlive a test. */
	static void shutdown() throws Exception {
		Phone.settle(0); // services the app asked for meanwhile start first
		app().getCameraList().Stop();
		app().DeinitP2P();
		Phone.settle(0);
		System.clearProperty("standin.devices");
	}
}
