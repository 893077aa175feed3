// Stand-in for the PPCS camera SDK (native library object.p2pipcam): P2P sessions to the stand-in devices of
// standin.Devices. Replies go to the BridgeService registered through PPPPSetCallbackContext by calling its
// callback methods by name (private ones too), as the native side does; callbacks due before it is registered
// are queued. Also the SDK's AVI writer, H.264 decoder (jcodec) and YUV420 to RGB565 conversion.
package object.p2pipcam.nativecaller;

import com.fendavex.ppcs.BridgeService;
import com.fendavex.utils.EVAvi;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Device;
import standin.Devices;
import struct.StructPacker;
import struct.StructUnpacker;

import static com.fendavex.struct.EVCommandDefs.*;

public class NativeCaller {
	private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;
	private static Object context;
	private static final List<Object[]> queue = new ArrayList<>();
	private static final Map<String, Method> methods = new HashMap<>();
	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private static boolean init;
	private static volatile int search;
	private static final EVAvi avi = new EVAvi();
	private static final H264Decoder decoder = new H264Decoder();
	private static byte[][] picture;

	public static void PPPPSetCallbackContext(Object target) {
		List<Object[]> q;
		synchronized (NativeCaller.class) {
			context = target;
			q = new ArrayList<>(queue);
			queue.clear();
		}
		for (Object[] c : q) invoke(target, c);
	}

	/** args[0] is the callback's name */
	private static void call(Object... args) {
		Object target;
		synchronized (NativeCaller.class) {
			if ((target = context) == null) {
				queue.add(args);
				return;
			}
		}
		invoke(target, args);
	}

	private static void invoke(Object target, Object[] args) {
		try {
			Method m;
			synchronized (methods) {
				if ((m = methods.get(args[0])) == null) {
					for (Method x : target.getClass().getDeclaredMethods())
						if (x.getName().equals(args[0]) && x.getParameterTypes().length == args.length - 1) m = x;
					m.setAccessible(true);
					methods.put((String) args[0], m);
				}
			}
			Object[] a = new Object[args.length - 1];
			System.arraycopy(args, 1, a, 0, a.length);
			m.invoke(target, a);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "ppcs-native");
		t.setDaemon(true);
		t.start();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------ init, search, sessions
	public static synchronized int PPPPInitialize() {
		init = true;
		return 0;
	}

	public static int PPPPDeInitialize() {
		for (String did : sessions.keySet()) StopPPPP(did);
		init = false;
		synchronized (NativeCaller.class) {
			context = null; // callbacks queue again until the next BridgeService registers
		}
		return 0;
	}

	/** Bells answer every second until StopSearch: name = network index, or index + 100 to "INDEX:<index>". */
	public static int StartSearch(final String key, final int port) {
		final int gen = ++search;
		thread(() -> {
			for (int i = 0; i < 20 && search == gen; i++) {
				sleep(300);
				for (Device d : Devices.list()) {
					String index = "" + d.netIndex;
					if (search != gen || !d.isBell() || key.startsWith("INDEX:") && !key.substring(6).equals(index))
						continue;
					call("CallBack_SearchResult", 1, d.mac, key.startsWith("INDEX:") ? "" + (d.netIndex + 100) : index,
							d.did, "192.168.1." + (100 + d.netIndex), port, d.version);
				}
				sleep(700);
			}
		});
		return 0;
	}

	public static int StopSearch() {
		search++;
		return 0;
	}

	private static Session session(String did) {
		Session s = sessions.get(did);
		if (s == null) sessions.put(did, s = new Session(did));
		return s;
	}

	/** Connects in the background: status 0 (connecting), then 2, 8, 9 or 6 (no device answers). */
	public static synchronized int StartPPPP(String did, String user, String pwd) {
		if (!init) return -1;
		final Session s = session(did);
		if (s.status == 0 || s.status == 2) return 0;
		s.status = 0;
		msg(did, 0);
		s.run(() -> {
			Device d = Devices.find(did);
			sleep(100);
			for (int i = 0; d != null && d.booting() && i < 50; i++) sleep(100);
			int st = d == null ? 6 : d.login(user, pwd);
			synchronized (NativeCaller.class) {
				if (s.status != 0) return;
				s.dev = d;
				s.status = st;
			}
			if (st == 2) d.attach(s);
			msg(did, st);
		});
		return 0;
	}

	public static synchronized int StopPPPP(String did) {
		Session s = session(did);
		s.status = -1;
		s.dl++;
		if (s.dev != null) s.dev.detach(s);
		return 0;
	}

	/** @return the session's EVCamera status (2 on line), -1 when none */
	public static int PPPPGetStatus(String did) {
		Session s = sessions.get(did);
		return s == null ? -1 : s.status;
	}

	private static void msg(String did, int status) {
		call("CallBack_PPPPMsgNotify", did, BridgeService.PPPP_MSG_TYPE_PPPP_STATUS, status);
	}

	private static Device online(String did) {
		Session s = sessions.get(did);
		return s != null && s.status == 2 ? s.dev : null;
	}

	// ------------------------------------------------------------------ media
	public static int StartPPPPLivestream(String did) {
		Device d = online(did);
		if (d == null) return -1;
		d.startVideo(session(did));
		return 0;
	}

	public static int StopPPPPLivestream(String did) {
		Device d = online(did);
		if (d != null) d.stopVideo(session(did));
		return 0;
	}

	public static int PPPPStartAudio(String did) {
		Device d = online(did);
		if (d == null) return -1;
		d.startAudio(session(did));
		return 0;
	}

	public static int PPPPStopAudio(String did) {
		Device d = online(did);
		if (d != null) d.stopAudio(session(did));
		return 0;
	}

	public static int PPPPStartTalk(String did) {
		Device d = online(did);
		if (d == null) return -1;
		d.startTalk();
		return 0;
	}

	public static int PPPPStopTalk(String did) {
		Device d = online(did);
		if (d != null) d.stopTalk();
		return 0;
	}

	public static int PPPPTalkAudioData(String did, byte[] pcm, int len) {
		Device d = online(did);
		if (d == null) return -1;
		d.talk(pcm, len);
		return 0;
	}

	// ------------------------------------------------------------------ requests
	/** type 11 Wi-Fi, 12 date and time, 13 Wi-Fi scan, 18 alarm, 28 record and SD card */
	public static int PPPPGetSystemParams(final String did, final int type) {
		final Device d = online(did);
		if (d == null) return -1;
		session(did).run(() -> {
			List<Object> a = new ArrayList<>();
			synchronized (d) {
				switch (type) {
				case 11:
					BridgeService.STRU_WIFI_PARAMS w = new BridgeService.STRU_WIFI_PARAMS();
					w.enable = d.wifiEnable;
					w.ssid.setString(d.wifiSsid);
					w.channel = d.wifiChannel;
					w.authtype = d.wifiAuth;
					w.wpa_psk.setString(d.wifiPsk);
					byte[] b = pack(w);
					a.add(new Object[] {"CallBack_WifiParams", did, b, b.length});
					break;
				case 12:
					a.add(new Object[] {"CallBack_DatetimeParams", did, d.now(), d.tz, d.ntpEnable, d.ntpServer});
					break;
				case 13:
					List<String[]> rows = d.scanWifi();
					for (int i = 0; i < rows.size(); i++) {
						String[] r = rows.get(i);
						BridgeService.STRU_WIFI_SEARCH_RESULT x = new BridgeService.STRU_WIFI_SEARCH_RESULT();
						x.ssid.setString(r[0]);
						x.mac.setString(r[1]);
						x.security = Integer.parseInt(r[2]) + 1; // a bell's scan counts security one above its authtype
						x.dbm0.setString(r[3]);
						x.dbm1.setString("100");
						x.channel = Integer.parseInt(r[4]);
						a.add(new Object[] {"CallBack_WifiScanResult", did, pack(x), BridgeService.STRU_WIFI_SEARCH_RESULT.struct_size, rows.size() - i});
					}
					break;
				case 18:
					Object[] c = new Object[37];
					c[0] = "CallBack_AlarmParams";
					c[1] = did;
					for (int i = 0; i < 35; i++) c[i + 2] = d.alarm[i];
					a.add(c);
					break;
				case 28:
					List<Object> r = new ArrayList<>();
					r.add("CallBack_RecordSchParams");
					r.add(did);
					for (int v : new int[] {d.recordCover, d.recordTimer, d.recordSize, d.recordTimeEnable}) r.add(v);
					for (int v : d.recordSch) r.add(v);
					for (int v : new int[] {d.sdStatus, d.sdTotal, d.sdFree, d.recordMode}) r.add(v);
					a.add(r.toArray());
					break;
				}
			}
			for (Object c : a) call((Object[]) c);
		});
		return 0;
	}

	/** type 10 user (STRU_USER_INFO), 11 Wi-Fi (STRU_WIFI_PARAMS), 12 ints now, tz, ntp_enable, 18 the 35 alarm
	 *  ints, 28 ints cover, timer, size, time_enable, mode, enable_audio; result 0 = success */
	public static int PPPPSetSystemParams(final String did, final int type, final byte[] data, int len) {
		final Device d = online(did);
		if (d == null) return -1;
		session(did).run(() -> {
			int r = 0;
			ByteBuffer in = ByteBuffer.wrap(data).order(LE);
			synchronized (d) {
				switch (type) {
				case 10:
					BridgeService.STRU_USER_INFO u = new BridgeService.STRU_USER_INFO();
					unpack(data, u);
					r = d.changePwd(u.user3.toString(), u.oldpwd3.toString(), u.pwd3.toString()) == 1 ? 0 : -1;
					break;
				case 11:
					BridgeService.STRU_WIFI_PARAMS w = new BridgeService.STRU_WIFI_PARAMS();
					unpack(data, w);
					d.wifiEnable = w.enable;
					d.wifiSsid = w.ssid.toString();
					d.wifiChannel = w.channel;
					d.wifiAuth = w.authtype;
					d.wifiPsk = w.wpa_psk.toString();
					break;
				case 12:
					d.setTime(in.getInt(), in.getInt());
					d.ntpEnable = in.getInt();
					break;
				case 18:
					for (int i = 0; i < 35; i++) d.alarm[i] = in.getInt();
					break;
				case 28:
					d.recordCover = in.getInt();
					d.recordTimer = in.getInt();
					d.recordSize = in.getInt();
					d.recordTimeEnable = in.getInt();
					d.recordMode = in.getInt();
					d.enableAudio = in.getInt();
					break;
				default:
					r = -1;
				}
			}
			call("CallBack_SetSystemParamsResult", did, type, r);
		});
		return 0;
	}

	/** EVCommandDefs commands; the device's answer comes back through CallBack_Command with the same id. */
	public static int SendCommand(final String did, final int cmd, byte[] data, int len) {
		final Device d = online(did);
		if (d == null) return -1;
		final Session s = session(did);
		final ByteBuffer in = ByteBuffer.wrap(data == null ? new byte[0] : data, 0, len).order(LE);
		s.run(() -> {
			StructPacker out = new StructPacker(LE);
			int r = 0, r1 = 0;
			byte[] tail = null;
			Device.Event e;
			switch (cmd) {
			case CMD_REQ_PARAMS:
				DeviceParams p = new DeviceParams();
				synchronized (d) {
					p.brightness = d.brightness;
					p.contrast = d.contrast;
					p.date_code = (short) d.osd;
					p.rotate = (short) d.mirror;
					p.WiFiName.setString(d.wifiSsid);
				}
				reply(s, cmd, pack(p));
				return;
			case CMD_SET_PARAMS:
				p = new DeviceParams();
				unpack(in.array(), p);
				synchronized (d) {
					if ((p.flag & 1) != 0) d.wifiSsid = p.WiFiName.toString();
					if ((p.flag & 2) != 0) d.osd = p.date_code;
					if ((p.flag & 4) != 0) d.mirror = p.rotate;
					if ((p.flag & 8) != 0) d.brightness = p.brightness;
					if ((p.flag & 16) != 0) d.contrast = p.contrast;
				}
				break;
			case CMD_TIMING:
				d.setTime(in.getInt(), in.getInt());
				break;
			case CMD_GET_EVENTS:
				List<Device.Event> all = d.events();
				int from = Math.min(in.getInt(), all.size()), to = Math.min(all.size(), from + in.getInt());
				ByteBuffer b = ByteBuffer.allocate(4 + (to - from) * 52).order(LE).putInt(to - from);
				for (Device.Event x : all.subList(from, to)) {
					EVRecordInfo ri = new EVRecordInfo();
					ri.index = x.id;
					ri.type = x.type;
					ri.time = x.time;
					ri.size = x.size();
					ri.name.setString(x.name + ".avi");
					ri.duration = x.duration();
					b.put(pack(ri));
				}
				reply(s, cmd, b.array());
				return;
			case CMD_DOWNLOAD_RECORD:
				s.download(find(d, in.getInt()), in.getInt());
				return;
			case CMD_STOP_DOWN_RECORD:
				s.dl++;
				break;
			case CMD_EVENT_INFO:
				List<Device.Event> l = d.events();
				r = l.size();
				r1 = l.isEmpty() ? 0 : l.get(l.size() - 1).id;
				break;
			case CMD_QUERY_EVENT:
				e = find(d, in.getInt());
				r = e == null ? -1 : e.id;
				tail = e == null ? new byte[0] : e.jpeg;
				r1 = tail.length;
				break;
			case CMD_PTZ:
				d.ptz(in.getInt());
				break;
			case CMD_LANGUAGE:
			case CMD_QUALITY:
				synchronized (d) {
					if (cmd == CMD_LANGUAGE) d.language = in.getInt();
					else d.quality = in.getInt();
				}
				break;
			case CMD_PAIR:
				d.startPair();
				break;
			case CMD_FORMAT:
				r = d.sdStatus == 1 ? 0 : -1;
				if (r == 0) d.formatSD();
				break;
			case CMD_GET_LOCK:
				r = d.lockTime;
				break;
			case CMD_SET_LOCK:
			case CMD_OPEN_LOCK:
				EVLockParam k = new EVLockParam();
				unpack(in.array(), k);
				if (cmd == CMD_SET_LOCK) {
					r = d.setLock(k.open_time, k.old_pwd.toString(), k.new_pwd.toString());
				} else {
					r1 = d.openLock(k.old_pwd.toString());
					r = r1 < 0 ? 2 : 0;
				}
				break;
			case CMD_GET_LCD:
			case CMD_SET_LCD:
			case CMD_SET_NAME:
				EVText t = new EVText();
				synchronized (d) {
					if (cmd == CMD_GET_LCD) {
						t.text.setString(d.lcdText);
						reply(s, cmd, pack(t));
						return;
					}
					unpack(in.array(), t);
					if (cmd == CMD_SET_LCD) d.lcdText = t.text.toString();
					else d.name = t.text.toString();
				}
				break;
			case CMD_GET_INFO:
				EVDeviceInfo i = new EVDeviceInfo();
				i.have_upgrade = d.upgradeState();
				i.version.setString(d.firmware());
				i.upgrade_version.setString("1.0." + d.latest);
				i.server.setString("firmware.lan");
				i.path.setString("/" + d.did + "/1.0." + d.latest + ".bin");
				reply(s, cmd, pack(i));
				return;
			case CMD_UPGRADE_CHECK:
				d.upgradeCheck();
				break;
			case CMD_UPGRADE:
				d.upgradeDevice();
				break;
			case CMD_GET_CALL:
				r = d.calling() ? 1 : 0;
				r1 = d.answered ? 1 : 0;
				break;
			case CMD_ANSWER:
				d.answer(s);
				break;
			case CMD_HANGUP:
				d.hangup(s);
				break;
			case CMD_START_PLAYBACK:
				e = find(d, in.getInt());
				if (e == null) r = -1;
				else d.startPlayBack(e, s);
				break;
			case CMD_STOP_PLAYBACK:
				d.stopPlayBack(s);
				break;
			case CMD_REBOOT:
				reply(s, cmd, resp(cmd, 0, 0, null));
				d.reboot();
				return;
			default:
				r = -1;
			}
			reply(s, cmd, resp(cmd, r, r1, tail));
		});
		return 0;
	}

	private static Device.Event find(Device d, int id) {
		for (Device.Event e : d.events()) if (e.id == id) return e;
		return null;
	}

	private static byte[] resp(int cmd, int r, int r1, byte[] tail) {
		EVCommonResp c = new EVCommonResp();
		c.command = cmd;
		c.data0 = r;
		c.data1 = r1;
		byte[] h = pack(c);
		if (tail == null) return h;
		return ByteBuffer.allocate(h.length + tail.length).put(h).put(tail).array();
	}

	private static void reply(Session s, int cmd, byte[] b) {
		call("CallBack_Command", s.did, b, b.length, cmd);
	}

	private static byte[] pack(Object o) {
		StructPacker p = new StructPacker(LE);
		try {
			p.writeObject(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return p.toArray();
	}

	private static void unpack(byte[] b, Object o) {
		try {
			new StructUnpacker(b, LE).readObject(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One app session on a device: the device's pushes become the SDK's callbacks. */
	static class Session implements Device.Link {
		final String did;
		volatile Device dev;
		volatile int status = -1, dl;
		private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "ppcs-session");
			t.setDaemon(true);
			return t;
		});

		Session(String did) {
			this.did = did;
		}

		void run(Runnable r) {
			worker.execute(r);
		}

		/** Sends the AVI from offset in 8 KB custom data blocks (EVDataHead + bytes); total -1 for no such record. */
		void download(final Device.Event e, final int offset) {
			final int gen = ++dl;
			thread(() -> {
				for (int off = offset; dl == gen && status == 2; off += 8192) {
					byte[] b = e == null ? new byte[0] : dev.read(e, off, 8192);
					EVDataHead h = new EVDataHead();
					h.index = e == null ? -1 : e.id;
					h.offset = off;
					h.total = e == null ? -1 : e.size();
					h.len = b.length;
					byte[] p = ByteBuffer.allocate(16 + b.length).put(pack(h)).put(b).array();
					call("CallBack_CustomData", did, p, p.length, CMD_DOWNLOAD_RECORD);
					if (off + b.length >= h.total) return;
					sleep(20);
				}
			});
		}

		public void onVideo(Device d, Device.Frame f) {
			call("CallBack_VideoData", did, f.yuv, 0, f.yuv.length, f.width, f.height);
			call("CallBack_H264Data", did, f.h264, f.key ? 0 : 1, f.h264.length);
		}

		public void onAudio(Device d, byte[] pcm, int len) {
			call("CallBack_AudioData", did, pcm, len);
		}

		public void onAlarm(Device d, Device.Event e) {
			call("CallBack_AlarmNotify", did, e.type, e.time, e.time + Device.CLIP / Device.FPS, e.id, e.id, e.id);
		}

		public void onCall(Device d, int state) {
			byte[] b = resp(CMD_GET_CALL, state, 0, null);
			call("CallBack_DoorBellCmd", did, b, b.length);
		}

		public void onPlayback(Device d, Device.Frame f) {
			call("CallBack_PlaybackVideoData", did, f.yuv, 0, f.yuv.length, f.width, f.height, f.time);
		}

		public void onDrop(Device d) {
			status = 4;
			msg(did, 4);
		}
	}

	// ------------------------------------------------------------------ helpers of the SDK
	public static int OpenWriteAvi(String path, int w, int h, int rate) {
		avi.WriteOpen(path, 0, h, w, rate);
		return 0;
	}

	public static int CloseWriteAvi() {
		avi.WriteClose();
		return 0;
	}

	public static int WriteAviData(byte[] frame, int dataId, int len) {
		avi.WriteFrame(dataId, frame, len);
		return 0;
	}

	/** RGB565 little-endian, 2 bytes a pixel, as Bitmap.copyPixelsFromBuffer takes it. */
	public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int w, int h) {
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = (y / 2) * (w / 2) + x / 2, Y = yuv[y * w + x] & 0xff;
				int u = (yuv[w * h + c] & 0xff) - 128, v = (yuv[w * h * 5 / 4 + c] & 0xff) - 128;
				int r = clip(Y + 1.402 * v), g = clip(Y - 0.344 * u - 0.714 * v), b = clip(Y + 1.772 * u);
				int p = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3, i = 2 * (y * w + x);
				rgb[i] = (byte) p;
				rgb[i + 1] = (byte) (p >> 8);
			}
		return 0;
	}

	private static int clip(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}

	/** Decodes one Annex-B access unit into I420 in out; picSize gets width and height.
	 *  @return the I420 byte count, 0 when no picture came out (e.g. SPS/PPS only), -1 when out is too small */
	public static synchronized int DecodeH264Frame(byte[] in, int len, byte[] out, int outLen, int[] picSize) {
		if (picture == null) picture = Picture.create(1920, 1088, ColorSpace.YUV420).getData();
		Picture p = decoder.decodeFrame(ByteBuffer.wrap(in, 0, len), picture);
		if (p == null) return 0;
		int w = p.getCroppedWidth(), h = p.getCroppedHeight(), n = 0;
		if (outLen < w * h * 3 / 2) return -1;
		for (int i = 0; i < 3; i++) {
			int pw = i == 0 ? w : w / 2, ph = i == 0 ? h : h / 2, stride = p.getPlaneWidth(i);
			byte[] d = p.getPlaneData(i);
			for (int y = 0; y < ph; y++)
				for (int x = 0; x < pw; x++) out[n++] = (byte) (d[y * stride + x] + 128);
		}
		picSize[0] = w;
		picSize[1] = h;
		return n;
	}
}
