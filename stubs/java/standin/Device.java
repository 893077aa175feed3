// Stands in for the firmware of a doorbell or camera on the LAN: keeps the device's state, computes its video
// (I420 and H.264 by jcodec) and audio (an 8 kHz tone) and stores its events with a JPEG and an AVI recording.
// Transport-neutral: the SDK stand-ins talk to it through these methods and Link.
package standin;

import com.fendavex.utils.Avi;
import com.fendavex.utils.EVAvi;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * A shared live thread runs while any link watches video or listens to audio, and it ends once
 * both lists are empty. It ticks every 20 ms: every second tick sends 320 tone samples (40 ms at 8
 * kHz), and every fifth tick renders, encodes and sends a frame, for 10 fps. A new watcher sets
 * needKey, so the next frame is a key frame. The picture and file names use the device clock,
 * which is the system time plus the offset from setTime. ring and motion both go through store,
 * which renders a JPEG and writes a 30-frame AVI with tone audio under the temp folder, then
 * notifies every attached link. Each playback runs its own thread and stops when the int[] it
 * checks is no longer the one mapped to its link, which lets stop, pause and seek work through
 * that array under the plays lock.
 */
public class Device {
	/** What a device pushes to a connected app session; the SDK stand-ins implement it. */
	public interface Link {
		default void onVideo(Device d, Frame f) {}
		default void onAudio(Device d, byte[] pcm, int len) {}
		default void onAlarm(Device d, Event e) {}
		/** 1 ringing, 2 answered by some app, 0 idle (hung up or timed out) */
		default void onCall(Device d, int state) {}
		default void onPlayback(Device d, Frame f) {}
		default void onPlaybackEnd(Device d) {}
		/** the device dropped the session (reboot) */
		default void onDrop(Device d) {}
	}

	public static class Frame {
		public byte[] yuv, h264;
		public int width = W, height = H, index, time, ms;
		public boolean key;
	}

	public static class Event {
		public int id, type, time;
		public String name;
		public byte[] jpeg;
		public File avi;
		long ms;
		int[] view;

		public int size() {
			return (int) avi.length();
		}

		/** The recording's length in whole seconds, read from its file. */
		public int duration() {
			Avi a = new Avi();
			int s = a.Open(avi.getPath()) ? a.TotalDuration() : 0;
			a.Close();
			return s;
		}
	}

	public static final int W = 320, H = 240, FPS = 10, RATE = 8000, CLIP = 30;
	/** a key frame every KEY frames, live and recorded */
	private static final int KEY = 20;
	private static final int[] FONT = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf, 0x410};

	public final String did, kind, mac;
	public int netIndex;
	public String name, user = "admin", pwd, lockPwd, lcdText = "Welcome#Please ring", wifiSsid = "Home",
			wifiPsk = "12345678", ntpServer = "time.nist.gov";
	public int version, latest, mirror, quality = 60, brightness = 50, contrast = 50, osd = 1, language, lockTime = 3,
			ptz, panX, panY;
	public int[] alarm = new int[35];
	public int recordCover = 1, recordTimer = 5, recordSize, recordTimeEnable, recordMode, enableAudio = 1,
			recordSchEnable, motionPlanEnable;
	public int[] recordSch = new int[21], motionPlan = new int[21];
	public int sdStatus = 1, sdTotal = 7580, sdFree = 7580;
	public int wifiEnable = 1, wifiChannel = 6, wifiAuth = 4, tz, ntpEnable = 1;
	public boolean answered, pairing;
	public int upgrade;
	public long talkBytes;

	private boolean calling, talking;
	private long clock, bootUntil, upgradeStart, callUntil, pairUntil;
	private int phase;
	private final List<Event> events = new ArrayList<>();
	private final List<Link> links = new CopyOnWriteArrayList<>(), watchers = new CopyOnWriteArrayList<>(),
			listeners = new CopyOnWriteArrayList<>();
	private final Map<Link, int[]> plays = new HashMap<>();
	private Thread live;
	private boolean needKey;

	Device(String did, String kind, String mac) {
		this.did = did;
		this.kind = kind;
		this.mac = mac;
		alarm[0] = 1;
		alarm[1] = isBell() ? 1 : 5; // a bell's scale is 0-2, a camera's three times that
		alarm[9] = 1;
		alarm[10] = 10;
		tz = TimeZone.getDefault().getRawOffset() / 1000;
	}

	public boolean isBell() {
		return "bell".equals(kind);
	}

	public synchronized String firmware() {
		return "1.0." + version;
	}

	// ---------------------------------------------------------------- clock, session
	private long ms() {
		return System.currentTimeMillis() + clock;
	}

	public synchronized int now() {
		return (int) (ms() / 1000);
	}

	public synchronized void setTime(int utc, int tz) {
		clock = utc * 1000L - System.currentTimeMillis();
		this.tz = tz;
	}

	public synchronized boolean booting() {
		return System.currentTimeMillis() < bootUntil;
	}

	/** @return EVCamera status: 2 on line, 8 wrong password, 9 wrong user (cameras), 6 while rebooting */
	public synchronized int login(String user, String pwd) {
		if (booting()) return 6;
		if (!isBell() && !this.user.equals(user)) return 9;
		return this.pwd.equals(pwd) ? 2 : 8;
	}

	public void attach(Link l) {
		if (!links.contains(l)) links.add(l);
	}

	public void detach(Link l) {
		links.remove(l);
		stopAll(l);
	}

	/** '+' arrives escaped as "%2B" from the settings screen. @return 1 changed, 0 refused */
	public synchronized int changePwd(String user, String oldPwd, String newPwd) {
		if (!pwd.equals(oldPwd.replace("%2B", "+")) || newPwd.isEmpty()) return 0;
		pwd = newPwd.replace("%2B", "+");
		return 1;
	}

	public void reboot() {
		synchronized (this) {
			bootUntil = System.currentTimeMillis() + 1500;
			calling = false;
			talking = false;
		}
		for (Link l : links) {
			detach(l);
			l.onDrop(this);
		}
	}

	// ---------------------------------------------------------------- media
	public synchronized void startVideo(Link l) {
		if (!watchers.contains(l)) watchers.add(l);
		needKey = true;
		run();
	}

	public void stopVideo(Link l) {
		watchers.remove(l);
	}

	public synchronized void startAudio(Link l) {
		if (!listeners.contains(l)) listeners.add(l);
		run();
	}

	public void stopAudio(Link l) {
		listeners.remove(l);
	}

	public synchronized void startTalk() {
		talking = true;
	}

	public synchronized void talk(byte[] pcm, int len) {
		if (talking) talkBytes += len;
	}

	public synchronized void stopTalk() {
		talking = false;
	}

	public void stopAll(Link l) {
		stopVideo(l);
		stopAudio(l);
		stopPlayBack(l);
	}

	public byte[] jpeg() {
		int[] v = view();
		return jpeg(render(ms(), v));
	}

	private synchronized int[] view() {
		return new int[] {mirror, panX, panY};
	}

	private void run() {
		if (live != null) return;
		live = new Thread(this::live, "standin-" + did);
		live.setDaemon(true);
		live.start();
	}

	private void live() {
		Enc enc = encoder();
		long t0 = System.currentTimeMillis();
		try {
			for (int k = 0, n = 0; ; k++) {
				synchronized (this) {
					if (watchers.isEmpty() && listeners.isEmpty()) return;
				}
				if (k % 2 == 0 && !listeners.isEmpty()) {
					byte[] pcm = tone(320);
					for (Link l : listeners) l.onAudio(this, pcm, pcm.length);
				}
				if (k % 5 == 0 && !watchers.isEmpty()) {
					boolean key;
					synchronized (this) {
						key = needKey || n % KEY == 0;
						needKey = false;
					}
					Frame f = frame(enc, ms(), view(), n++, key);
					for (Link l : watchers) l.onVideo(this, f);
				}
				Thread.sleep(Math.max(1, t0 + 20L * (k + 1) - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
			// ends the stream
		} finally {
			synchronized (this) {
				live = null;
			}
		}
	}

	private Frame frame(Enc enc, long ms, int[] view, int n, boolean key) {
		Frame f = new Frame();
		f.yuv = render(ms, view);
		f.h264 = enc.encode(f.yuv, key);
		f.key = key;
		f.index = n;
		f.time = (int) (ms / 1000);
		f.ms = n * 1000 / FPS;
		return f;
	}

	private synchronized byte[] tone(int samples) {
		ByteBuffer b = ByteBuffer.allocate(samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++, phase++)
			b.putShort((short) (6000 * Math.sin(2 * Math.PI * (400 + 40 * netIndex) * phase / RATE)));
		return b.array();
	}

	/** A moving checker and ball, mirrored and panned like the lens, with the device clock on top. */
	private byte[] render(long ms, int[] view) {
		byte[] f = new byte[W * H * 3 / 2];
		int t = (int) (ms / 40 % 100000), span = 2 * (W - 40);
		int bx = 20 + Math.abs(t * 3 % span - span / 2), by = 20 + Math.abs(t * 2 % (2 * (H - 40)) - (H - 40));
		int tint = did.hashCode();
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int sx = (view[0] & 2) != 0 ? W - 1 - x : x, sy = (view[0] & 1) != 0 ? H - 1 - y : y;
				boolean ball = (sx - bx) * (sx - bx) + (sy - by) * (sy - by) < 400;
				int v = ball ? 230 : 50 + ((((sx + view[1] * 8) >> 5) + ((sy + view[2] * 8) >> 5)) & 1) * 60 + ((sx + t) & 63);
				f[y * W + x] = (byte) v;
				if ((x & 1) == 0 && (y & 1) == 0) {
					int c = W * H + (y / 2) * (W / 2) + x / 2;
					f[c] = (byte) (ball ? 70 : 128 + ((tint + sy) & 31) - 16);
					f[c + W * H / 4] = (byte) (ball ? 200 : 128 + ((tint >> 5) + sx & 31) - 16);
				}
			}
		}
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String s = fmt.format(ms + tz * 1000L);
		for (int y = 4; y < 25; y++)
			for (int x = 4; x < 12 + s.length() * 12; x++) {
				int i = (x - 8) / 12, gx = (x - 8) % 12 / 3, gy = (y - 7) / 3;
				boolean on = x >= 8 && y >= 7 && i < s.length() && gx < 3 && gy < 5
						&& (FONT[s.charAt(i) == ':' ? 10 : s.charAt(i) - '0'] >> (14 - gy * 3 - gx) & 1) != 0;
				f[y * W + x] = (byte) (on ? 235 : 16);
			}
		return f;
	}

	private Enc encoder() {
		return new Enc();
	}

	/** jcodec's encoder with the QP taken from the quality; encodePFrame of 0.2.5 marks P frames IDR, so frames go through doEncodeFrame */
	private class Enc extends H264Encoder {
		private int n;

		Enc() {
			super(new RateControl() {
				public int startPicture(Size sz, int maxSize, SliceType type) {
					synchronized (Device.this) {
						return 44 - quality / 4;
					}
				}

				public int initialQpDelta() {
					return 0;
				}

				public int accept(int bits) {
					return 0;
				}
			});
		}

		byte[] encode(byte[] yuv, boolean key) {
			byte[][] d = {new byte[W * H], new byte[W * H / 4], new byte[W * H / 4]};
			for (int i = 0, k = 0; i < 3; i++)
				for (int j = 0; j < d[i].length; j++) d[i][j] = (byte) ((yuv[k++] & 0xff) - 128);
			if (key) n = 0;
			ByteBuffer r = doEncodeFrame(Picture.createPicture(W, H, d, ColorSpace.YUV420J), ByteBuffer.allocate(W * H * 2),
					key, n++, key ? SliceType.I : SliceType.P);
			byte[] b = new byte[r.remaining()];
			r.get(b);
			return b;
		}
	}

	static byte[] jpeg(byte[] yuv) {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int c = (y / 2) * (W / 2) + x / 2, Y = yuv[y * W + x] & 0xff;
				int u = (yuv[W * H + c] & 0xff) - 128, v = (yuv[W * H * 5 / 4 + c] & 0xff) - 128;
				int r = clip(Y + 1.402 * v), g = clip(Y - 0.344 * u - 0.714 * v), b = clip(Y + 1.772 * u);
				img.setRGB(x, y, r << 16 | g << 8 | b);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static int clip(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}

	// ---------------------------------------------------------------- call, lock, misc actions
	public synchronized boolean calling() {
		if (calling && System.currentTimeMillis() > callUntil) calling = false;
		return calling;
	}

	public void answer(Link by) {
		synchronized (this) {
			if (!calling()) return;
			calling = false;
			answered = true;
		}
		for (Link l : links) if (l != by) l.onCall(this, 2);
	}

	public void hangup(Link by) {
		synchronized (this) {
			calling = false;
		}
		for (Link l : links) if (l != by) l.onCall(this, 0);
	}

	/** @return the open time (countdown, s) or -1 for a wrong lock password */
	public synchronized int openLock(String pwd) {
		return lockPwd.equals(pwd) ? lockTime : -1;
	}

	/** @return 0 set, 1 wrong old lock password (a new password needs the old one) */
	public synchronized int setLock(int time, String oldPwd, String newPwd) {
		if (!newPwd.isEmpty()) {
			if (!lockPwd.equals(oldPwd)) return 1;
			lockPwd = newPwd;
		}
		if (time > 0) lockTime = time;
		return 0;
	}

	public synchronized void ptz(int cmd) {
		ptz = cmd;
		if (cmd < 8 && cmd % 2 == 0) {
			panY += cmd == 0 ? -1 : cmd == 2 ? 1 : 0;
			panX += cmd == 4 ? -1 : cmd == 6 ? 1 : 0;
		} else if (cmd == 25) {
			panX = panY = 0;
		}
	}

	public synchronized void startPair() {
		pairUntil = System.currentTimeMillis() + 30000;
		pairing = true;
	}

	public synchronized boolean pairing() {
		return pairing = System.currentTimeMillis() < pairUntil;
	}

	public synchronized void formatSD() {
		for (Event e : events) e.avi.delete();
		events.clear();
		sdFree = sdTotal;
	}

	public synchronized List<String[]> scanWifi() {
		List<String[]> l = new ArrayList<>();
		int h = Math.abs(did.hashCode());
		l.add(new String[] {wifiSsid, "a4:5e:60:00:00:01", "" + wifiAuth, "" + (70 + h % 20), "" + wifiChannel});
		l.add(new String[] {"Neighbour", "a4:5e:60:00:00:02", "4", "" + (30 + h % 30), "11"});
		l.add(new String[] {"Guest", "a4:5e:60:00:00:03", "1", "" + (20 + h % 15), "1"});
		return l;
	}

	public synchronized void upgradeCheck() {
		upgrade = version >= latest ? 102 : sdStatus == 1 ? 1 : 101;
	}

	public synchronized void upgradeDevice() {
		if (upgrade == 1) upgradeStart = System.currentTimeMillis();
	}

	/** have_upgrade code: 1 upgradable, 2..100 download %, 101 no SD card, 102 up to date; 0 not checked */
	public int upgradeState() {
		synchronized (this) {
			if (upgradeStart == 0) return upgrade;
			upgrade = (int) (2 + (System.currentTimeMillis() - upgradeStart) / 50);
			if (upgrade <= 100) return upgrade;
			upgradeStart = 0;
			version = latest;
			upgrade = 102;
		}
		reboot();
		return 102;
	}

	// ---------------------------------------------------------------- events and recordings
	public Event ring() {
		synchronized (this) {
			calling = true;
			answered = false;
			callUntil = System.currentTimeMillis() + 60000;
		}
		for (Link l : links) l.onCall(this, 1);
		return store(34);
	}

	/** @return the event, or null when motion alarm is off (alarm[0] motion_armed) */
	public Event motion() {
		synchronized (this) {
			if (alarm[0] == 0) return null;
		}
		return store(1);
	}

	private Event store(int type) {
		Event e = new Event();
		synchronized (this) {
			e.id = events.isEmpty() ? 1 : events.get(events.size() - 1).id + 1;
			e.ms = ms();
			e.view = view();
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		e.type = type;
		e.time = (int) (e.ms / 1000);
		e.name = fmt.format(e.ms + tz * 1000L);
		e.jpeg = jpeg(render(e.ms, e.view));
		File dir = new File(System.getProperty("java.io.tmpdir"), "standin/" + did);
		dir.mkdirs();
		e.avi = new File(dir, e.name + "_" + e.id + ".avi");
		EVAvi avi = new EVAvi();
		avi.WriteOpen(e.avi.getPath(), RATE, H, W, FPS);
		Enc enc = encoder();
		for (int i = 0; i < CLIP; i++) {
			byte[] v = enc.encode(render(e.ms + i * 1000 / FPS, e.view), i % KEY == 0);
			avi.WriteFrame(EVAvi.FRAME_VIDEO, v, v.length);
			byte[] a = tone(RATE / FPS);
			avi.WriteFrame(EVAvi.FRAME_AUDIO, a, a.length);
		}
		avi.WriteClose();
		synchronized (this) {
			events.add(e);
			sdFree = Math.max(0, sdFree - 1);
		}
		for (Link l : links) l.onAlarm(this, e);
		return e;
	}

	public synchronized List<Event> events() {
		return new ArrayList<>(events);
	}

	public byte[] read(Event e, int offset, int len) {
		try (RandomAccessFile f = new RandomAccessFile(e.avi, "r")) {
			byte[] b = new byte[(int) Math.max(0, Math.min(len, f.length() - offset))];
			f.seek(offset);
			f.readFully(b);
			return b;
		} catch (IOException x) {
			return new byte[0];
		}
	}

	/** Streams the recording's frames at 10 fps to l.onPlayback, then l.onPlaybackEnd. */
	public void startPlayBack(Event e, Link l) {
		stopPlayBack(l);
		int[] p = {0, 0, 0};
		synchronized (plays) {
			plays.put(l, p);
		}
		Thread t = new Thread(() -> {
			Enc enc = encoder();
			boolean key = true;
			for (int last = -1; ; ) {
				int i;
				synchronized (plays) {
					if (plays.get(l) != p) return;
					i = p[0];
					if (p[1] == 0) p[0]++;
				}
				if (i >= CLIP) break;
				if (p[1] == 0) {
					Frame f = frame(enc, e.ms + i * 1000 / FPS, e.view, i, key || i != last + 1);
					key = false;
					last = i;
					l.onPlayback(this, f);
				}
				try {
					Thread.sleep(1000 / FPS);
				} catch (InterruptedException x) {
					return;
				}
			}
			synchronized (plays) {
				if (plays.get(l) != p) return;
				plays.remove(l);
			}
			l.onPlaybackEnd(this);
		}, "standin-play-" + did);
		t.setDaemon(true);
		t.start();
	}

	public void stopPlayBack(Link l) {
		synchronized (plays) {
			plays.remove(l);
		}
	}

	public void pausePlayBack(Link l, boolean pause) {
		synchronized (plays) {
			int[] p = plays.get(l);
			if (p != null) p[1] = pause ? 1 : 0;
		}
	}

	public void seekPlayBack(Link l, float pos) {
		synchronized (plays) {
			int[] p = plays.get(l);
			if (p != null) p[0] = Math.max(0, Math.min(CLIP - 1, (int) (pos * CLIP)));
		}
	}
}
