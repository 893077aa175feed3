package com.fendavex.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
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

	/** Starts the app with these devices paired, on a phone with Wi-Fi, a decoder, a speaker and room to record. */
	static Activity launch(String... dids) throws Exception {
		Context ctx = app();
		EVCamera.DeInit(ctx); // the P2P library as a new process finds it
		decoder();
		speaker();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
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

	/** The system gives the activity's SurfaceView a surface (Robolectric's holder has none). */
	static void showSurface(Activity a) {
		SurfaceView v = a.findViewById(R.id.myhsurfaceview);
		Surface surface = new Surface(new SurfaceTexture(false));
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) holder.addCallback(c);
		ReflectionHelpers.setField(shadowOf(v), "fakeSurfaceHolder", holder);
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, 0, 320, 240);
		}
	}

	/** PCM bytes the phone's speaker played; it takes 8 kHz 16-bit sound in real time, as a phone's does. */
	static final AtomicInteger heard = new AtomicInteger();

	private static void speaker() {
		heard.set(0);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			heard.addAndGet(data.length);
			try {
				Thread.sleep(data.length / 16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	/** Pictures the phone's H.264 decoder got out of what the app queued. */
	static final AtomicInteger pictures = new AtomicInteger();

	private static void decoder() {
		pictures.set(0);
		H264Decoder dec = new H264Decoder();
		byte[][] buf = Picture.create(336, 256, ColorSpace.YUV420).getData();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
			if (dec.decodeFrame(in.slice(), buf) != null) pictures.incrementAndGet();
		}));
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
