// Stands in for the phone's system in Robolectric, which records started activities and services but runs neither:
// it starts them as a phone would, ends the activities that finish and the services the app stops, and lets the main
// looper run while the stand-in devices' threads work.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.fendavex.camera.EVCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
	private static Activity top;
	private static Application owner;
	private static long last; // the wall-clock time up to which the app's clock has been moved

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

	/** Opens an activity as startActivity would. */
	public static Activity start(Intent intent) throws Exception {
		owned();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		running.add(c);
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
				if (next.getComponent() != null) start(next);
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
				if (c.get().isFinishing() && running.remove(c)) c.pause().stop().destroy(); // as the system ends a finished one
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		return top;
	}

	/** The app of this test; the services and activities of an earlier one are forgotten. */
	private static Application owned() {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) { // the earlier app's process is gone, and its services' threads with it
			for (ServiceController<? extends Service> s : services.values()) s.destroy();
			services.clear();
			running.clear();
			owner = app;
			last = System.currentTimeMillis();
		}
		return app;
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
