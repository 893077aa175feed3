// Stand-in for the vstc2 camera SDK's native entry points (vstc2.nativecaller.NativeCaller). Instead of P2P it
// serves the stand-in devices of package standin, one session per DID, and calls back into the registered
// com.fendavex.vstc.BridgeService as the native library would. Requests run in order on one background thread;
// a CGI request (TransferMessage) is answered through CallBack_CGIResult as "k=v&k=v", one call per row.
package vstc2.nativecaller;

import com.fendavex.utils.EVAvi;
import com.fendavex.vstc.BridgeService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import standin.Device;
import standin.Devices;

public class NativeCaller {
	private static volatile BridgeService bridge;
	private static volatile boolean searching;
	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "vstc2");
		t.setDaemon(true);
		return t;
	});

	/** An app's connection to one device; the device pushes media and alarms here. */
	private static class Session implements Device.Link {
		final String did;
		final Device dev;
		EVAvi avi;
		boolean aviKey;

		Session(String did, Device dev) {
			this.did = did;
			this.dev = dev;
		}

		@Override
		public void onVideo(Device d, Device.Frame f) {
			BridgeService b = bridge;
			if (b != null) {
				b.CallBack_H264Data(did, f.h264, f.key ? 0 : 1, f.h264.length);
				b.CallBack_VideoData(did, f.yuv, 1, f.yuv.length, f.width, f.height);
			}
			synchronized (this) {
				if (avi != null && (aviKey |= f.key))
					avi.WriteFrame(EVAvi.FRAME_VIDEO, f.h264, f.h264.length);
			}
		}

		@Override
		public void onAudio(Device d, byte[] pcm, int len) {
			BridgeService b = bridge;
			if (b != null)
				b.CallBack_AudioData(did, pcm, len);
			synchronized (this) {
				if (avi != null && aviKey)
					avi.WriteFrame(EVAvi.FRAME_AUDIO, pcm, len);
			}
		}

		@Override
		public void onAlarm(Device d, Device.Event e) {
			BridgeService b = bridge;
			if (b != null)
				b.CallBack_AlarmNotify(did, e.type, e.time, e.id);
		}

		/** The device reports its clock once a second while it plays back; the last argument is the position in 1/1000. */
		@Override
		public void onPlayback(Device d, Device.Frame f) {
			BridgeService b = bridge;
			if (b == null)
				return;
			if (f.index % Device.FPS == 0) {
				int tz, ntp;
				String svr;
				synchronized (d) {
					tz = d.tz;
					ntp = d.ntpEnable;
					svr = d.ntpServer;
				}
				b.CallBack_DatetimeParams(did, d.now(), -tz, ntp, svr);
			}
			b.CallBack_PlaybackVideoData(did, f.yuv, 1, f.yuv.length, f.width, f.height, f.time, 0, f.index * 1000 / Device.CLIP);
		}

		@Override
		public void onDrop(Device d) {
			if (sessions.remove(did, this))
				close(this, 4);
		}

		synchronized void record(String path) {
			if (avi != null)
				avi.WriteClose();
			avi = null;
			if (path != null) {
				avi = new EVAvi();
				avi.WriteOpen(path, Device.RATE, 0, 0, Device.FPS);
				aviKey = false;
			}
		}
	}

	private static final List<Object[]> pending = new ArrayList<>();

	/** Status callbacks wait, in order, until a BridgeService has registered. */
	private static void status(String did, int s) {
		synchronized (pending) {
			pending.add(new Object[] {did, s});
			flush();
		}
	}

	private static void flush() {
		synchronized (pending) {
			BridgeService b = bridge;
			if (b == null)
				return;
			for (Object[] p : pending)
				b.CallBack_PPPPMsgNotify((String) p[0], 0, (Integer) p[1]);
			pending.clear();
		}
	}

	private static void close(Session s, int st) {
		s.record(null);
		s.dev.detach(s);
		if (st >= 0)
			status(s.did, st);
	}

	/** Runs f on the worker with the DID's session; without one (not connected) the request is lost. */
	private static void run(String did, Consumer<Session> f) {
		worker.execute(() -> {
			Session s = sessions.get(did);
			if (s != null)
				f.accept(s);
		});
	}

	public static void PPPPSetCallbackContext(Object bridgeService) {
		bridge = (BridgeService) bridgeService;
		flush();
	}

	/** Reports each camera on the LAN once. */
	public static void StartSearch() {
		searching = true;
		worker.execute(() -> {
			for (Device d : Devices.list()) {
				BridgeService b = bridge;
				if (!searching || b == null || d.isBell())
					continue;
				String name;
				synchronized (d) {
					name = d.name;
				}
				b.CallBack_SearchResult(d.mac, name, d.did);
			}
		});
	}

	public static void StopSearch() {
		searching = false;
	}

	/** Status 0 (connecting), then 2 on line, 8 wrong password, 9 wrong user or 6 when no device answers. */
	public static void StartPPPP(String did, String user, String pwd) {
		worker.execute(() -> {
			Session old = sessions.remove(did);
			if (old != null)
				close(old, -1);
			status(did, 0);
			Device d = Devices.find(did);
			for (int i = 0; d != null && d.booting() && i < 50; i++) // a rebooting camera answers when it is up
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			int st = d == null ? 6 : d.login(user, pwd);
			if (st == 2) {
				Session s = new Session(did, d);
				sessions.put(did, s);
				d.attach(s);
			}
			status(did, st);
		});
	}

	public static void StopPPPP(String did) {
		worker.execute(() -> {
			Session s = sessions.remove(did);
			if (s != null)
				close(s, -1);
		});
	}

	public static void StartPPPPLivestream(String did) {
		run(did, s -> s.dev.startVideo(s));
	}

	public static void StopPPPPLivestream(String did) {
		run(did, s -> s.dev.stopVideo(s));
	}

	public static void PPPPStartAudio(String did) {
		run(did, s -> s.dev.startAudio(s));
	}

	public static void PPPPStopAudio(String did) {
		run(did, s -> s.dev.stopAudio(s));
	}

	public static void PPPPStartTalk(String did) {
		run(did, s -> s.dev.startTalk());
	}

	public static void PPPPStopTalk(String did) {
		run(did, s -> s.dev.stopTalk());
	}

	public static void PPPPTalkAudioData(String did, byte[] pcm, int len) {
		byte[] copy = Arrays.copyOf(pcm, len);
		run(did, s -> s.dev.talk(copy, len));
	}

	/** param 5: mirror, value bit 1 vertical, bit 2 horizontal. */
	public static void PPPPCameraControl(String did, int param, int value) {
		run(did, s -> {
			if (param == 5)
				synchronized (s.dev) {
					s.dev.mirror = value;
				}
		});
	}

	/** 0..7 move/stop, 25 centre, 26..29 patrol on/off. */
	public static void PPPPPTZControl(String did, int cmd) {
		run(did, s -> s.dev.ptz(cmd));
	}

	/** on 1: records the live stream (H.264 and any audio) into an AVI at path; on 0: ends it. */
	public static void RecordLocal(String did, String path, int on) {
		run(did, s -> s.record(on == 1 ? path : null));
	}

	public static void UpgradeFirmware(String did, String server, String path, int n) {
		run(did, s -> s.dev.upgradeDevice());
	}

	/** file: a record's name from the SD-card list, or "INDEX:<id>". */
	public static void StartPlayBack(String did, String file, int n, int fileSize, String cacheDir, int sdk, int mem) {
		run(did, s -> {
			for (Device.Event e : s.dev.events())
				if (e.avi.getName().equals(file) || file.equals("INDEX:" + e.id))
					s.dev.startPlayBack(e, s);
		});
	}

	/** 0 pauses, 1 resumes. */
	public static void PausePlayBack(String did, int play) {
		run(did, s -> s.dev.pausePlayBack(s, play == 0));
	}

	public static void StopPlayBack(String did) {
		run(did, s -> s.dev.stopPlayBack(s));
	}

	public static void PlayBackMovePos(String did, float pos) {
		run(did, s -> s.dev.seekPlayBack(s, pos));
	}

	/** The position is taken from PlayBackMovePos. */
	public static void SetPlayBackPos(String did, int progress) {
	}

	public static void TransferMessage(String did, String msg, int n) {
		run(did, s -> {
			String cgi = msg.split("\\?")[0];
			List<String> rows = new ArrayList<>();
			Map<String, String> q = parse(msg);
			if (cgi.equals("reboot.cgi"))
				s.dev.reboot();
			else
				synchronized (s.dev) {
					answer(s.dev, cgi, q, rows);
				}
			BridgeService b = bridge;
			for (String r : rows)
				if (b != null)
					b.CallBack_CGIResult(did, cgi, r);
		});
	}

	private static void answer(Device d, String cgi, Map<String, String> q, List<String> rows) {
		String r = "result=0";
		switch (cgi) {
		case "get_camera_params.cgi":
			r = kv("flip", d.mirror, "quality", d.quality);
			break;
		case "set_quality.cgi":
			d.quality = i(q, "quality");
			break;
		case "set_language.cgi":
			d.language = i(q, "language");
			break;
		case "set_alias.cgi":
			d.name = q.get("alias");
			break;
		case "set_users.cgi":
			r = d.changePwd(q.get("user"), q.get("oldpwd"), q.get("pwd")) == 1 ? r : "result=-1";
			break;
		case "pair.cgi":
			d.startPair();
			break;
		case "format_sd.cgi":
			if (d.sdStatus == 1)
				d.formatSD();
			else
				r = "result=-1";
			break;
		case "check_upgrade.cgi":
			d.upgradeCheck();
			break;
		case "upgrade.cgi":
			d.upgradeDevice();
			break;
		case "get_status.cgi":
			int upgrade = d.upgradeState(); // a finished upgrade runs the new firmware
			r = kv("sys_ver", d.firmware(), "upgrade", upgrade, "upgrade_ver", "1.0." + d.latest,
					"upgrade_server", "standin", "upgrade_path", "fw/1.0." + d.latest + ".bin");
			break;
		case "get_call.cgi":
			r = kv("calling", d.calling() ? 1 : 0, "answer", d.answered ? 1 : 0);
			break;
		case "get_lcd.cgi":
			r = kv("text", d.lcdText);
			break;
		case "set_lcd.cgi":
			d.lcdText = q.get("text");
			break;
		case "get_lock.cgi":
			r = kv("lock_time", d.lockTime);
			break;
		case "set_lock.cgi":
			if (q.containsKey("pwd") && !d.lockPwd.equals(q.get("oldpwd"))) {
				r = "result=-1";
				break;
			}
			if (q.containsKey("pwd"))
				d.lockPwd = q.get("pwd");
			d.lockTime = i(q, "lock_time");
			break;
		case "open_lock.cgi": {
			int t = d.openLock(q.get("pwd"));
			r = t < 0 ? "result=2" : kv("result", 0, "countdown", t);
			break;
		}
		case "get_alarm.cgi":
			r = kv("motion_armed", d.alarm[0], "motion_sensitivity", d.alarm[1], "mail", d.alarm[7], "record", d.alarm[9]);
			break;
		case "set_alarm.cgi":
			d.alarm[0] = i(q, "motion_armed");
			d.alarm[1] = i(q, "motion_sensitivity");
			d.alarm[7] = i(q, "mail");
			d.alarm[9] = i(q, "record");
			break;
		case "get_record.cgi":
			r = kv("record_conver_enable", d.recordCover, "record_timer", d.recordTimer, "record_size", d.recordSize,
					"record_time_enable", d.recordTimeEnable, "record_mode", d.recordMode, "enable_audio", d.enableAudio,
					"sdcard_status", d.sdStatus, "sdcard_total", d.sdTotal, "sdcard_free", d.sdFree);
			break;
		case "set_record.cgi":
			d.recordCover = i(q, "record_conver_enable");
			d.recordTimer = i(q, "record_timer");
			d.recordSize = i(q, "record_size");
			d.recordTimeEnable = i(q, "record_time_enable");
			d.recordMode = i(q, "record_mode");
			d.enableAudio = i(q, "enable_audio");
			break;
		case "get_wifi.cgi":
			r = kv("enable", d.wifiEnable, "ssid", d.wifiSsid, "channel", d.wifiChannel, "authtype", d.wifiAuth,
					"wpa_psk", d.wifiPsk);
			break;
		case "set_wifi.cgi":
			d.wifiEnable = i(q, "enable");
			d.wifiSsid = q.get("ssid");
			d.wifiChannel = i(q, "channel");
			d.wifiAuth = i(q, "authtype");
			d.wifiPsk = q.get("wpa_psk");
			break;
		case "wifi_scan.cgi": {
			List<String[]> l = d.scanWifi();
			for (int k = 0; k < l.size(); k++) {
				String[] w = l.get(k);
				rows.add(kv("ssid", w[0], "mac", w[1], "security", w[2], "dbm0", w[3], "channel", w[4], "count",
						l.size(), "more", k < l.size() - 1 ? 1 : 0));
			}
			return;
		}
		case "get_record_count.cgi":
			r = kv("total", d.sdStatus == 1 ? d.events().size() : 0);
			break;
		case "get_record_list.cgi": {
			List<Device.Event> ev = d.events();
			int size = i(q, "size"), from = i(q, "page") * size, to = Math.min(ev.size(), from + size);
			for (int k = from; k < to; k++)
				rows.add(kv("name", ev.get(k).avi.getName(), "size", ev.get(k).size(), "more", k < to - 1 ? 1 : 0));
			return;
		}
		case "trans_cmd_string.cgi":
			r = plans(d, q);
			break;
		default:
			r = "result=-1";
		}
		rows.add(r);
	}

	/** Record plan (command 3, or 11 with type 3) and motion plan (command 1, or 11 with type 1); 11 queries. */
	private static String plans(Device d, Map<String, String> q) {
		int c = i(q, "command");
		boolean motion = c == 1 || c == 11 && i(q, "type") == 1;
		int[] p = motion ? d.motionPlan : d.recordSch;
		String pre = motion ? "motion_record_plan" : "record_plan";
		if (c != 11) {
			for (int k = 1; k <= 21; k++)
				p[k - 1] = i(q, pre + k);
			if (motion)
				d.motionPlanEnable = i(q, pre + "_enable");
			else
				d.recordSchEnable = i(q, pre + "_enable");
			return "result=0";
		}
		StringBuilder b = new StringBuilder(kv("cmd", q.get("cmd"), "mark", q.get("mark")));
		for (int k = 1; k <= 21; k++)
			b.append('&').append(pre).append(k).append('=').append(p[k - 1]);
		return b.append('&').append(pre).append("_enable=").append(motion ? d.motionPlanEnable : d.recordSchEnable)
				.toString();
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.substring(s.indexOf('?') + 1).split("&")) {
			int k = kv.indexOf('=');
			if (k > 0)
				m.put(kv.substring(0, k), dec(kv.substring(k + 1)));
		}
		return m;
	}

	private static int i(Map<String, String> q, String k) {
		String v = q.get(k);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	private static String kv(Object... a) {
		StringBuilder b = new StringBuilder();
		try {
			for (int k = 0; k < a.length; k += 2)
				b.append(k == 0 ? "" : "&").append(a[k]).append('=').append(URLEncoder.encode(String.valueOf(a[k + 1]), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return b.toString();
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
