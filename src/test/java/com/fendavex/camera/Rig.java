package com.fendavex.camera;

import com.fendavex.listener.IRespondListener;
import com.fendavex.utils.Pub;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.Device;
import standin.Devices;
import standin.Phone;


/** Steps the transport tests share: the app's P2P start, devices joined as the app joins them, bounded waits. */
final class Rig {
	static final Map<String, List<Integer>> status = new ConcurrentHashMap<>();
	/** The devices' state as the data file gave it, put back after each test */
	private static final Map<Device, Map<Field, Object>> saved = new HashMap<>();

	static CameraApplication app() {
		return (CameraApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * InitP2P as MainActivity calls it, after EVCamera.DeInit: statics outlive a Robolectric test, and a test before
	 * may have left P2P initialized without its service. Phone.settle starts the bridge services that EVCamera.Init started.
	 */
	static void init() throws Exception {
		EVCamera.DeInit(app());
		app().InitP2P();
		EVCamera.setStatusListener((did, st, o) -> status.computeIfAbsent(did, k -> new CopyOnWriteArrayList<>()).add(st));
		Phone.settle(50);
		if (saved.isEmpty()) keep(true);
	}

	private static void keep(boolean save) throws Exception {
		for (Device d : save ? Devices.list() : new ArrayList<>(saved.keySet())) {
			synchronized (d) {
				if (save) saved.put(d, new HashMap<>());
				for (Field f : Device.class.getFields()) {
					if (Modifier.isFinal(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) continue;
					Object v = save ? f.get(d) : saved.get(d).get(f);
					v = v instanceof int[] ? ((int[]) v).clone() : v;
					if (save) saved.get(d).put(f, v);
					else f.set(d, v);
				}
			}
		}
	}

	/** Added to the app's list as on pairing, with the user that CameraList.loadAllCameras gives. */
	static ICamera camera(String did, String pwd) {
		CameraList list = app().getCameraList();
		list.Add(did, did, EVCamera.isVST(did) ? "admin" : Pub.getCameraUser(app()), pwd);
		return list.getCamera(did);
	}

	/** Stop, then Start (as MainActivity reconnects); waits for the status and returns all since Start. */
	static List<Integer> start(ICamera c, int until) throws Exception {
		List<Integer> l = new CopyOnWriteArrayList<>();
		c.Stop();
		Phone.settle(50);
		status.put(c.getID(), l);
		c.Start();
		until("status " + until + " of " + c.getID() + " " + l, () -> l.contains(until));
		return new ArrayList<>(l);
	}

	static ICamera online(String did) throws Exception {
		ICamera c = camera(did, dev(did).pwd);
		start(c, EVCamera.STATUS_ON_LINE);
		return c;
	}

	static Device dev(String did) {
		return Devices.find(did);
	}

	static void until(String what, BooleanSupplier c) throws Exception {
		Phone.until(what, c);
	}

	/** Replies to IRespondListener: {did, code, obj} each. */
	static class Replies implements IRespondListener {
		final List<Object[]> got = new CopyOnWriteArrayList<>();

		@Override
		public void OnResult(String did, int code, Object obj) {
			got.add(new Object[] {did, code, obj});
		}

		Replies await(int n) throws Exception {
			until(n + " replies", () -> got.size() >= n);
			return this;
		}
	}

	/** The first reply to call(listener). */
	static Object[] ask(Consumer<IRespondListener> call) throws Exception {
		Replies r = new Replies();
		call.accept(r);
		return r.await(1).got.get(0);
	}

	static int code(Consumer<IRespondListener> call) throws Exception {
		return (Integer) ask(call)[1];
	}

	@SuppressWarnings("unchecked")
	static <T> T obj(Consumer<IRespondListener> call) throws Exception {
		return (T) ask(call)[2];
	}

	/** Ends the sessions and streams a test left open. */
	static void close() throws Exception {
		CameraList list = app().getCameraList();
		for (int i = 0; i < list.count(); i++) list.getCamera(i).Stop();
		EVCamera.StopSearch();
		EVCamera.setVideoListener(null);
		EVCamera.setAudioListener(null);
		EVCamera.setAlarmListener(null);
		EVCamera.setPlayBackVideoListener(null);
		EVCamera.setBellAnswerListener(null);
		Phone.settle(50);
		keep(false);
	}
}
