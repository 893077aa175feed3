// Stands in for the NDT P2P library (com.ndt.ppcs_api.NDT_API, native) and the WiPN query and subscribe servers
// behind it, in-process. The servers read and write the scrambled WiPN text with the app's own WiPN_StringEncDec and
// key (WiPNUtils.EncDecKey_1): a Query "DID=..&" gets the subscribe-server list and the server time, Subscribe and
// UnSubscribe keep the subscriptions per DID, agent and token that DPS_API delivers to. The init strings, keys and
// server DIDs the app passes are neither decoded nor contacted: the servers are on this machine, and the system
// property standin.push.host (default localhost) says where connections go; any host not of this machine is unreachable.
package com.ndt.ppcs_api;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.dps.WiPN_StringEncDec;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NDT_API {
	private static final int VERSION = 0x00040201;
	private static boolean init;
	private static int lastHandle;
	/** handle -> the server's answer, null once read or when the server gave none */
	private static final Map<Integer, byte[]> replies = new HashMap<>();
	/** DID -> {agent, token, app, channel} */
	private static final Map<String, List<String[]>> subs = new HashMap<>();

	public static synchronized int NDT_PPCS_Initialize(String initString, int port, String reserved, String aes128Key) {
		if (init) return -2;
		init = true;
		return 0;
	}

	public static int NDT_PPCS_GetAPIVersion(int[] version) {
		version[0] = VERSION;
		return VERSION;
	}

	public static synchronized int NDT_PPCS_DeInitialize() {
		if (!init) return -1;
		init = false;
		replies.clear();
		return 0;
	}

	public static synchronized int NDT_PPCS_NetworkDetect(st_NDT_NetInfo info, int timeoutMs) {
		if (!init) return -1;
		info.bServerHelloAck = (byte) (reachable() ? 1 : 0);
		return info.bServerHelloAck == 1 ? 0 : -3;
	}

	public static synchronized int NDT_PPCS_SendToByServer(String did, byte[] data, int len, int mode, String initString, String aes128Key) {
		if (!init) return -1;
		if (!reachable()) return -3;
		replies.put(++lastHandle, serve(did, Arrays.copyOf(data, len)));
		return lastHandle;
	}

	public static int NDT_PPCS_RecvFrom(int handle, byte[] buf, int[] size, int timeoutMs) {
		byte[] r;
		synchronized (NDT_API.class) {
			if (!init) return -1;
			if (!replies.containsKey(handle)) return -11;
			r = replies.put(handle, null);
		}
		if (r == null) {
			try {
				Thread.sleep(timeoutMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return -3;
		}
		size[0] = Math.min(r.length, size[0]);
		System.arraycopy(r, 0, buf, 0, size[0]);
		return 0;
	}

	public static synchronized int NDT_PPCS_CloseHandle(int handle) {
		if (!replies.containsKey(handle)) return -11;
		replies.remove(handle);
		return 0;
	}

	/** Stand-in: whether a connection to the servers gets through (see the top of this file). */
	public static boolean reachable() {
		try {
			InetAddress a = InetAddress.getByName(System.getProperty("standin.push.host", "localhost"));
			return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/** Stand-in server side: the tokens subscribed for this DID with this agent. */
	public static synchronized List<String> tokens(String did, String ag) {
		List<String> l = new ArrayList<>();
		if (subs.containsKey(did))
			for (String[] s : subs.get(did)) if (s[0].equals(ag)) l.add(s[1]);
		return l;
	}

	/** One request to the server with this DID; null when it cannot read it (it then gives no answer). */
	private static byte[] serve(String server, byte[] data) {
		WiPN_StringEncDec codec = new WiPN_StringEncDec();
		byte[] key = WiPNUtils.EncDecKey_1.getBytes();
		byte[] text = new byte[data.length];
		if (codec.iPN_StringDnc(key, data, text, text.length) != 0) return null;
		Map<String, String> q = new HashMap<>();
		for (String kv : new String(text).trim().split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
		}
		String did = q.get("DID"), ag = q.get("AG"), token = q.get("INFO"), act = q.get("ACT");
		String reply = "DID=" + did + "&";
		if (did == null || did.isEmpty()) {
			reply += "RET=FAIL&";
		} else if (act == null) {
			String p = server.substring(0, server.indexOf('-') + 1);
			reply += "Subs=2," + p + "000900-WIPNS," + p + "000901-WIPNS&UTCT=0x" + Long.toHexString(System.currentTimeMillis() / 1000) + "&";
		} else if (ag == null || token == null || token.isEmpty() || !(act.equals("Subscribe") || act.equals("UnSubscribe"))) {
			reply += "ACT=" + act + "&RET=FAIL&";
		} else {
			List<String[]> l = subs.get(did);
			if (l == null) subs.put(did, l = new ArrayList<>());
			for (Iterator<String[]> it = l.iterator(); it.hasNext(); ) {
				String[] s = it.next();
				if (s[0].equals(ag) && s[1].equals(token)) it.remove();
			}
			if (act.equals("Subscribe")) {
				l.add(new String[] {ag, token, q.get("APP"), q.get("CH")});
				DPS_API.watch(did);
			}
			reply += "ACT=" + act + "&RET=OK&";
		}
		byte[] out = new byte[reply.length() * 2 + 3];
		codec.iPN_StringEnc(key, reply.getBytes(), out, out.length);
		return out;
	}
}
