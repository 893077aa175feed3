// Stands in for the DPS push client library (com.dps.ppcs_api.DPS_API, native) and the DPS server behind it,
// in-process: the server hands out tokens and delivers each event of a stand-in device (stubs/java/standin) to the
// tokens subscribed for its DID with agent DPS (kept by the WiPN servers of NDT_API), as the JSON DPSService reads:
// "content" and a custom_content "payload" in Base64 of "UTCT:..,Time:..,FileID:..,Type:..,DID:..". The server
// address the app passes is not contacted; NDT_API.reachable() says whether the servers can be reached.
package com.dps.ppcs_api;

import android.os.SystemClock;
import android.util.Base64;

import com.ndt.ppcs_api.NDT_API;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.Device;
import standin.Devices;

public class DPS_API {
	private static final int VERSION = 0x00020301;
	private static final Object lock = new Object();
	private static boolean init;
	/** SystemClock time of the last exchange with the server */
	private static long aliveMs;
	private static final Map<String, Deque<byte[]>> boxes = new HashMap<>();
	private static final Set<String> watched = new HashSet<>();

	public static int DPS_Initialize(String serverIp, int port, String aes128Key, int reserved) {
		synchronized (lock) {
			if (init) return -2;
			init = true;
			aliveMs = SystemClock.elapsedRealtime();
			return 0;
		}
	}

	public static int DPS_GetAPIVersion(int[] version) {
		version[0] = VERSION;
		return VERSION;
	}

	public static int DPS_DeInitialize() {
		synchronized (lock) {
			if (!init) return -1;
			init = false;
			lock.notifyAll();
			return 0;
		}
	}

	public static int DPS_TokenAcquire(byte[] buf, int len) {
		if (!NDT_API.reachable()) return -3;
		byte[] t = UUID.randomUUID().toString().replace("-", "").getBytes();
		System.arraycopy(t, 0, buf, 0, Math.min(t.length, len));
		return 0;
	}

	/** The keep-alive gets through whenever the server is reachable. */
	public static int DPS_GetLastAliveTime(int[] seconds) {
		synchronized (lock) {
			if (!init) return -1;
			if (NDT_API.reachable()) aliveMs = SystemClock.elapsedRealtime();
			seconds[0] = (int) ((SystemClock.elapsedRealtime() - aliveMs) / 1000);
			return 0;
		}
	}

	public static int DPS_RecvNotify(String token, byte[] buf, int[] size, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lock) {
			if (!init) return -1;
			if (token == null || token.isEmpty()) return -11;
			Deque<byte[]> box = box(token);
			try {
				while (box.isEmpty() || !NDT_API.reachable()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) return -3;
					lock.wait(left);
					if (!init) return -1;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -3;
			}
			aliveMs = SystemClock.elapsedRealtime();
			byte[] m = box.poll();
			size[0] = Math.min(m.length, size[0]);
			System.arraycopy(m, 0, buf, 0, size[0]);
			return 0;
		}
	}

	/** Stand-in server side, on Subscribe: the device with this DID (if on the LAN) sends its events here. */
	public static void watch(final String did) {
		Device d = Devices.find(did);
		synchronized (lock) {
			if (d == null || !watched.add(did)) return;
		}
		d.attach(new Device.Link() {
			@Override
			public void onAlarm(Device dev, Device.Event e) {
				push(did, e.type, e.time, e.id);
			}

			@Override
			public void onDrop(Device dev) {
				dev.attach(this);
			}
		});
	}

	/** Stand-in server side: sends this notification text to the app holding this token. */
	public static void send(String token, String message) {
		synchronized (lock) {
			box(token).add(message.getBytes());
			lock.notifyAll();
		}
	}

	private static void push(String did, int type, int time, int fileId) {
		List<String> tokens = NDT_API.tokens(did, "DPS");
		String text = type == 34 ? " Bell " : type == 40 ? " Tamper " : " Motion Detection ";
		String kv = "UTCT:" + System.currentTimeMillis() / 1000 + ",Time:" + time + ",FileID:" + fileId + ",Type:" + type + ",DID:" + did;
		byte[] m = ("{\"content\":\"" + text + did + "\",\"custom_content\":{\"payload\":\""
				+ Base64.encodeToString(kv.getBytes(), Base64.NO_WRAP) + "\"}}").getBytes();
		synchronized (lock) {
			for (String t : tokens) box(t).add(m);
			lock.notifyAll();
		}
	}

	private static Deque<byte[]> box(String token) {
		Deque<byte[]> b = boxes.get(token);
		if (b == null) boxes.put(token, b = new ArrayDeque<>());
		return b;
	}
}
