// Stands in for the phone's system in Robolectric, which records started activities and services but runs neither:
// it starts them as a phone would, pauses and stops the screen beneath a new one and resumes it when the top one
// finishes (handing on a result it was started for), ends the services the app stops, and lets the main looper run
// while the stand-in devices' threads work. It is the phone's hardware too: mounted storage with free space, an H.264
// decoder (jcodec), a speaker that plays in real time, a default notification sound, a screen that turns when a screen
// asks for an orientation, surfaces for the SurfaceViews that are shown (no GPU: a GLSurfaceView gets none), a display
// that runs view animations, alarms that fire when they come due, and a Wi-Fi that joins the networks in range.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.fendavex.camera.EVCamera;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static final List<ActivityController<? extends Activity>> running = new ArrayList<>(); // bottom to top
	private static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
	private static final Map<Activity, Activity> callers = new HashMap<>(); // started for a result: by whom
	private static final List<SurfaceView> surfaced = new ArrayList<>(); // the views that have a surface
	private static Activity top;
	private static Application owner;
	private static long last; // the wall-clock time up to which the app's clock has been moved
	private static Bitmap frame; // the display's picture
	private static boolean animated; // a view animation ran in the last frame
	private static Pair<Integer, Boolean> joined; // the last network that the app enabled, as the Wi-Fi saw it

	/** Pictures that the phone's H.264 decoder got out of what the app queued. */
	public static final AtomicInteger pictures = new AtomicInteger();
	/** PCM bytes that the phone's speaker played. */
	public static final AtomicInteger heard = new AtomicInteger();

	/** Starts the launcher activity of the manifest and lets the app settle for ms. */
	public static Activity launch(long ms) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EVCamera.DeInit(app); // statics outlive a Robolectric test: a new process has no P2P yet
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
		start(main.setClassName(app, found.get(0).activityInfo.name));
		settle(ms);
		return top;
	}

	/** Opens an activity as startActivity would, over the one on top, which is paused and stopped. */
	public static Activity start(Intent intent) throws Exception {
		owned();
		ActivityController<? extends Activity> below = running.isEmpty() ? null : running.get(running.size() - 1);
		if (below != null && !stopped.contains(below)) below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		running.add(c);
		if (below != null) hide(below);
		top = c.get();
		return top;
	}

	/** Runs the main looper for ms, starting (and ending) the activities and services that the app starts (ends). */
	@SuppressWarnings("unchecked")
	public static Activity settle(long ms) throws Exception {
		Application app = owned();
		long end = System.currentTimeMillis() + ms;
		do {
			// the app's clock (paused looper) keeps pace with the wall clock, so its delayed messages come due
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			Intent next;
			while ((next = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> s = services.remove(Class.forName(next.getComponent().getClassName()));
				if (s != null) s.destroy();
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
				ServiceController<? extends Service> s = services.get(cls);
				if (s == null) services.put(cls, s = Robolectric.buildService(cls, next).create());
				s.withIntent(next).startCommand(0, 1);
			}
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() == null) continue;
				Activity caller = top;
				if (requestCode(next) >= 0) callers.put(start(next), caller);
				else start(next);
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
				if (c.get().isFinishing()) finish(c);
			}
			wifi(app);
			if (top != null) {
				turn(running.get(running.size() - 1));
				for (SurfaceView v : new ArrayList<>(surfaced)) if (!v.isAttachedToWindow()) surface(v, false); // a view gone from its window
				surfaces(top.getWindow().getDecorView(), true);
				animate(top.getWindow().getDecorView());
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		return top;
	}

	/** Ends a finished activity as the system does; when it was on top, the one beneath restarts and gets its result. */
	private static void finish(ActivityController<? extends Activity> c) {
		boolean wasTop = running.indexOf(c) == running.size() - 1;
		running.remove(c);
		if (!stopped.contains(c)) c.pause();
		Activity done = c.get(), caller = callers.remove(done);
		ActivityController<? extends Activity> under = wasTop && !running.isEmpty() ? running.get(running.size() - 1) : null;
		if (under != null && !stopped.contains(under)) under = null; // already on top
		if (under != null) under.restart();
		if (caller != null && !caller.isDestroyed())
			shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		if (under != null) {
			under.resume().topActivityResumed(true);
			stopped.remove(under);
		}
		top = running.isEmpty() ? null : running.get(running.size() - 1).get();
		hide(c);
		stopped.remove(c);
		c.destroy();
	}

	/** The window of a covered or finished activity goes: its surfaces are destroyed and it is stopped. */
	private static void hide(ActivityController<? extends Activity> c) {
		if (stopped.contains(c)) return;
		surfaces(c.get().getWindow().getDecorView(), false);
		c.stop();
		stopped.add(c);
	}

	/** The request code an activity was started with (-1: not for a result). */
	private static int requestCode(Intent intent) {
		Object instrumentation = Shadow.extract(ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation"));
		Object target = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		return ReflectionHelpers.getField(target, "requestCode");
	}

	/** The screen turns to the orientation that the top activity asks for (a phone held upright otherwise stays). */
	private static void turn(ActivityController<? extends Activity> c) {
		int asked = c.get().getRequestedOrientation(), now = c.get().getResources().getConfiguration().orientation;
		boolean land = ActivityInfo.isFixedOrientationLandscape(asked), port = ActivityInfo.isFixedOrientationPortrait(asked);
		if (land && now != Configuration.ORIENTATION_LANDSCAPE || port && now != Configuration.ORIENTATION_PORTRAIT) {
			RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
			c.configurationChange();
			top = c.get();
		}
	}

	/** The window system's holder of a SurfaceView: it has a surface while the view is shown. */
	private static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		Surface surface;
		int width, height;

		@Override
		public Surface getSurface() {
			return surface;
		}
	}

	/** Gives each shown SurfaceView under v a surface (and its new size), and takes it from the others. */
	private static void surfaces(View v, boolean window) {
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i), window);
		if (v instanceof SurfaceView && !(v instanceof GLSurfaceView)) surface((SurfaceView) v, window && v.isShown()); // no GPU
	}

	private static void surface(SurfaceView v, boolean shown) {
		ShadowSurfaceView view = Shadow.extract(v);
		if (!(view.getFakeSurfaceHolder() instanceof Holder)) {
			Holder h = new Holder();
			for (SurfaceHolder.Callback cb : view.getFakeSurfaceHolder().getCallbacks()) h.addCallback(cb);
			ReflectionHelpers.setField(view, "fakeSurfaceHolder", h);
		}
		Holder h = (Holder) view.getFakeSurfaceHolder();
		if (shown && h.surface == null) {
			h.surface = new Surface(new SurfaceTexture(false));
			surfaced.add(v);
			for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
		}
		if (shown && (h.width != v.getWidth() || h.height != v.getHeight())) {
			h.width = v.getWidth();
			h.height = v.getHeight();
			for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceChanged(h, h.getRequestedFormat(), h.width, h.height);
		}
		if (!shown && h.surface != null) {
			for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceDestroyed(h);
			h.surface.release();
			h.surface = null;
			h.width = h.height = 0;
			surfaced.remove(v);
		}
	}

	/** The phone joins the network in range that the app enabled last: it is then on a connected Wi-Fi with its name. */
	private static void wifi(Application app) {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		Pair<Integer, Boolean> asked = shadowOf(wm).getLastEnabledNetwork();
		if (asked == null || asked == joined) return;
		joined = asked;
		for (WifiConfiguration c : wm.getConfiguredNetworks()) {
			if (c.networkId != asked.first) continue;
			for (ScanResult r : wm.getScanResults()) {
				if (!c.SSID.equals("\"" + r.SSID + "\"")) continue;
				WifiInfo info = ShadowWifiInfo.newInstance();
				shadowOf(info).setSSID(r.SSID);
				shadowOf(info).setBSSID(r.BSSID);
				shadowOf(info).setNetworkId(c.networkId);
				shadowOf(wm).setConnectionInfo(info);
				shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
						ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
			}
		}
	}

	/** Draws frames of the window while a view animation runs, and one more that ends it, as the display does. */
	private static void animate(View decor) {
		boolean was = animated;
		animated = animating(decor);
		if (!animated && !was || decor.getWidth() == 0 || decor.getHeight() == 0) return;
		if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight())
			frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		decor.draw(new Canvas(frame));
	}

	private static boolean animating(View v) {
		Animation a = v.getAnimation();
		if (a != null && !a.hasEnded()) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (animating(((ViewGroup) v).getChildAt(i))) return true;
		return false;
	}

	/** The app of this test, on a new phone; the services and activities of an earlier one are forgotten. */
	private static Application owned() {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) { // the earlier app's process is gone, and its services' threads with it
			for (ServiceController<? extends Service> s : services.values()) s.destroy();
			services.clear();
			running.clear();
			stopped.clear();
			callers.clear();
			surfaced.clear();
			joined = null;
			top = null;
			owner = app;
			last = System.currentTimeMillis();
			hardware(app);
		}
		return app;
	}

	/** The phone's storage, decoder, speaker, notification sound, alarms and Wi-Fi (Robolectric resets them for each test). */
	private static void hardware(Application app) {
		ShadowAlarmManager.setAutoSchedule(true); // alarms fire on the app's clock as it comes to them
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		if (wm.getScanResults() == null) shadowOf(wm).setScanResults(new ArrayList<>()); // nothing in range
		ShadowView.setUseRealViewAnimations(true); // they run as the display draws them (animate)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		pictures.set(0);
		H264Decoder dec = new H264Decoder();
		byte[][] buf = Picture.create(1920, 1088, ColorSpace.YUV420).getData();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
			synchronized (dec) {
				if (dec.decodeFrame(in.slice(), buf) != null) pictures.incrementAndGet();
			}
		}));
		heard.set(0);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> { // a write takes as long as its sound
			heard.addAndGet(data.length);
			int bytes = format.getEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 1 : format.getEncoding() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
			try {
				Thread.sleep(1000L * data.length / (bytes * format.getChannelCount() * format.getSampleRate()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0); // not silent
	}

	/** Settles the app until cond holds; fails after 20 s. */
	public static Activity until(String what, java.util.function.BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			settle(20);
		}
		return top;
	}

	public static Activity top() {
		return top;
	}
}
