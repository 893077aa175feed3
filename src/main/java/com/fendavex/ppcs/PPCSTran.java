/*
 * Drives one PPCS camera per instance and routes the native layer's static callbacks back to that
 * instance by DID. Commands go out through send, which parks the caller's listener under the
 * command id; OnCommand finds the instance, and onCommand takes that listener back and decodes the
 * reply by command. System parameters instead register a listener in BridgeService just before the
 * native get or set call. Record downloads arrive as chunks through OnCustomData and are written
 * into recordPath at their offsets. Init brings up the native library and BridgeService once until
 * Free undoes both.
 */
package com.fendavex.ppcs;

import android.content.Context;
import android.content.Intent;

import com.fendavex.base.EVBaseDevice;
import com.fendavex.bean.AlarmParamBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.DeviceInfoBean;
import com.fendavex.bean.DeviceStatusBean;
import com.fendavex.bean.EventInfoBean;
import com.fendavex.bean.FeedPlanBean;
import com.fendavex.bean.LockBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.SearchResultBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import object.p2pipcam.nativecaller.NativeCaller;
import struct.StructException;
import struct.StructPacker;
import struct.StructUnpacker;

import static com.fendavex.struct.EVCommandDefs.*;

/**
 * ICamera over the PPCS SDK, for every DID not starting with "vsta". System parameters (user 10, Wi-Fi 11,
 * date 12, Wi-Fi scan 13, alarm 18, record/SD 28) go through NativeCaller's Get/SetSystemParams and come back
 * through BridgeService's one-shot listeners; the rest are EVCommandDefs commands whose replies reach OnCommand
 * (one pending listener per command id), record data OnCustomData and call state OnDoorBellCmd. The device
 * answers 0 = success; the codes handed on follow the callers: setAlarmParam, setRecordParam and formatTF
 * 1 = success, queryLockParam gives the open time, queryParams the mirror bits, openLock 0 with the countdown or 2.
 */
public class PPCSTran extends EVBaseDevice {
	/**
	 * All structs and integer arrays exchanged with the device are little-endian; ints(1) yields
	 * the bytes 01 00 00 00.
	 */
	private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;
	/**
	 * Routes the static native callbacks to instances: keyed by DID, filled by the constructor and
	 * never emptied here, so a newer instance for the same DID takes over its replies.
	 */
	private static final Map<String, PPCSTran> cameras = new ConcurrentHashMap<>();
	/**
	 * Guards Init and Free so that repeated calls neither initialise nor deinitialise the native
	 * layer twice.
	 */
	private static boolean isInit;
	/**
	 * Shared by all devices; only call state 2 from OnDoorBellCmd reaches it.
	 */
	private static IRespondListener bellAnswerListener;

	/**
	 * One listener per command id awaiting its reply. A second request with the same id before the
	 * reply replaces the first listener, and the reply removes it, so each listener hears one
	 * reply (CMD_GET_EVENTS gives one callback per record from that reply).
	 */
	private final Map<Integer, IRespondListener> pending = new ConcurrentHashMap<>();
	/**
	 * Free-form values per device for callers, kept only in memory.
	 */
	private final Map<String, Object> tags = new HashMap<>();
	/**
	 * Holds only what setStatus last stored; isConnected asks the native layer instead.
	 */
	private int status = EVCamera.STATUS_UNKNOWN;
	/**
	 * True between StartVideo and StopVideo or Stop.
	 */
	private boolean video;
	/**
	 * File of the download in progress: set by queryRecord and written by onRecordData for each
	 * chunk.
	 */
	private String recordPath;

	public PPCSTran(String name, String did, String user, String pwd) {
		super(did, null, user, pwd);
		_name = name;
		// Registering here is what lets OnCommand and OnCustomData find this device by its DID.
		cameras.put(did, this);
	}

	public static void Init(Context context) {
		// Only the first call has effect until Free clears the flag.
		if (isInit) return;
		NativeCaller.PPPPInitialize();
		context.startService(new Intent(context, BridgeService.class));
		isInit = true;
	}

	public static boolean isInit() {
		return isInit;
	}

	public static void Free(Context context) {
		if (!isInit) return;
		NativeCaller.PPPPDeInitialize();
		context.stopService(new Intent(context, BridgeService.class));
		isInit = false;
	}

	/** PREFIX-digits-LETTERS, not a "vsta" camera */
	public static boolean IsValidID(String did) {
		// A case-insensitive whole-string match. "Abc-123456-XYZ" passes; "ABC123456XYZ" fails for
		// lacking dashes; "VSTA-1-ABC" fails because the prefix is checked separately in lower
		// case.
		return did.matches("(?i)[a-z]+-\\d+-[a-z]+") && !did.toLowerCase().startsWith("vsta");
	}

	/** Reports each bell as code 1 with a SearchResultBean; port is where the bells answer. */
	public static void StartSearch(String key, final IRespondListener listener, int port) {
		// The search interface is global in BridgeService, so a new search replaces the previous
		// search's listener; StopSearch clears it.
		BridgeService.setAddCameraInterface(new BridgeService.AddCameraInterface() {
			// BridgeService hands on (type, mac, name, id, ...) in this order
			@Override
			public void callBackSearchResultData(int type, String mac, String name, String id, String ip, int port,
					int version) {
				SearchResultBean b = new SearchResultBean();
				b.ID = id;
				b.deviceName = name;
				b.mac = mac;
				b.version = version;
				// code is the type the search result carries, and obj holds id, name, mac and
				// version; ip and port are not passed on.
				listener.OnResult(id, type, b);
			}
		});
		NativeCaller.StartSearch(key, port);
	}

	public static void StopSearch() {
		NativeCaller.StopSearch();
		// Cleared after the native stop, so no later result reaches the old listener through this
		// interface.
		BridgeService.setAddCameraInterface(null);
	}

	public static void setBellAnswerListener(IRespondListener listener) {
		bellAnswerListener = listener;
	}

	/** The stand-in devices send nothing on this channel. */
	public static void OnEVCommand(String did, byte[] data, int size) {
	}

	/** Call state pushed by the bell: 2 = answered by another app. */
	public static void OnDoorBellCmd(String did, byte[] data, int size) {
		EVCommonResp r = new EVCommonResp();
		// The listener is read once into a local, so a concurrent change between the check and the
		// call cannot leave it null.
		IRespondListener l = bellAnswerListener;
		// A reply that fails to unpack, or that carries any other state, is ignored.
		if (read(data, r) && r.data0 == 2 && l != null) l.OnResult(did, r.data0, null);
	}

	public static void OnCommand(String did, int cmd, byte[] resp, int respLen) {
		PPCSTran t = cameras.get(did);
		// Replies for a DID with no registered instance are dropped.
		if (t != null) t.onCommand(cmd, resp);
	}

	public static void OnCustomData(String did, int value, byte[] data, int size) {
		PPCSTran t = cameras.get(did);
		// Only download data is passed on; other custom data values are ignored.
		if (t != null && value == CMD_DOWNLOAD_RECORD) t.onRecordData(data);
	}

	/**
	 * Unpacks data into the fields of o. On failure it logs and returns false, and each caller
	 * then skips its callback, so that listener never hears back.
	 */
	private static boolean read(byte[] data, Object o) {
		try {
			new StructUnpacker(data, LE).readObject(o);
			return true;
		} catch (StructException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Serialises the fields of o in little-endian order; a packing error is logged, and whatever
	 * bytes the packer holds are returned.
	 */
	private static byte[] pack(Object o) {
		StructPacker p = new StructPacker(LE);
		try {
			p.writeObject(o);
		} catch (StructException e) {
			e.printStackTrace();
		}
		return p.toArray();
	}

	/**
	 * Packs each int as 4 little-endian bytes in order: ints(5, 7) gives 8 bytes, 05 00 00 00 07
	 * 00 00 00.
	 */
	private static byte[] ints(int... v) {
		ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(LE);
		for (int i : v) b.putInt(i);
		return b.array();
	}

	/** Callers whose success is 1 get 1 for the device's 0 and 0 otherwise. */
	private static IRespondListener ok1(final IRespondListener l) {
		// For example, a device code of 0 becomes 1 and a device code of 3 becomes 0; a null
		// listener stays null.
		return l == null ? null : (did, code, obj) -> l.OnResult(did, code == 0 ? 1 : 0, obj);
	}

	private void send(int cmd, byte[] data, IRespondListener l) {
		// The listener is stored before the command goes out, so a fast reply finds it. With no
		// listener the reply is dropped, unless an earlier listener for the same id is still
		// waiting.
		if (l != null) pending.put(cmd, l);
		NativeCaller.SendCommand(_ID, cmd, data, data == null ? 0 : data.length);
	}

	private void onCommand(int cmd, byte[] resp) {
		// Removed before decoding, so a reply that fails to unpack still uses up the listener.
		IRespondListener l = pending.remove(cmd);
		if (l == null) return;
		switch (cmd) {
		case CMD_REQ_PARAMS:
			// The parsed reply refreshes the shared DeviceParams that later setParams calls send
			// back, and rotate is reported as the code.
			if (read(resp, DeviceParams)) l.OnResult(_ID, DeviceParams.rotate, DeviceParams);
			return;
		case CMD_GET_LCD:
			EVText t = new EVText();
			if (read(resp, t)) l.OnResult(_ID, 0, t.text.toString());
			return;
		case CMD_GET_INFO:
			EVDeviceInfo i = new EVDeviceInfo();
			if (!read(resp, i)) return;
			DeviceInfoBean d = new DeviceInfoBean();
			d.setDeviceVersion(i.version.toString());
			d.setHave_upgrade(i.have_upgrade);
			d.setUpgradeVersion(i.upgrade_version.toString());
			d.setDownloadServer(i.server.toString());
			d.setFilePath(i.path.toString());
			l.OnResult(_ID, 0, d);
			return;
		case CMD_GET_EVENTS:
			// one callback per record; 1 on the last of the page asks for the next page
			StructUnpacker u = new StructUnpacker(resp, LE);
			try {
				// The reply is a count n followed by n records. An n of 0 gives no callback, and
				// an unpack error stops the loop after the records already reported.
				for (int n = u.readInt(), k = 0; k < n; k++) {
					EVRecordInfo r = new EVRecordInfo();
					u.readObject(r);
					l.OnResult(_ID, k == n - 1 ? 1 : 0, r);
				}
			} catch (IOException | StructException e) {
				e.printStackTrace();
			}
			return;
		}
		// Every other command replies with the common struct, whose data0 and data1 feed the cases
		// below.
		EVCommonResp r = new EVCommonResp();
		if (!read(resp, r)) return;
		switch (cmd) {
		case CMD_EVENT_INFO:
			EventInfoBean e = new EventInfoBean();
			e.setTotal(r.data0);
			l.OnResult(_ID, 0, e);
			break;
		case CMD_GET_CALL:
			DeviceStatusBean s = new DeviceStatusBean();
			s.setCalling(r.data0 == 1);
			s.setAnswer(r.data1 == 1);
			l.OnResult(_ID, 0, s);
			break;
		case CMD_QUERY_EVENT:
			// data0 = the event's record id, data1 bytes of JPEG follow
			String path = "";
			if (r.data0 >= 0) {
				new File(_photoPath).mkdirs();
				// Did ABC-1-XYZ with record id 7 gives <photo dir>/ABC-1-XYZ_7.jpg; a negative
				// record id writes nothing and reports an empty path.
				path = _photoPath + "/" + _ID + "_" + r.data0 + ".jpg";
				try (FileOutputStream f = new FileOutputStream(path)) {
					// The JPEG starts 12 bytes into the reply and is data1 bytes long; a write
					// error is logged and the path is still reported.
					f.write(resp, 12, r.data1);
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
			l.OnResult(_ID, r.data0, path);
			break;
		default:
			// code is data0 and obj is data1 boxed as an Integer.
			l.OnResult(_ID, r.data0, r.data1);
		}
	}

	private void onRecordData(byte[] data) {
		// Read once into a local, since stopQueryRecord may clear the field while a chunk is being
		// handled.
		IDownloadListener l = downRecordListener;
		EVDataHead h = new EVDataHead();
		if (l == null || !read(data, h)) return;
		// A negative total ends the download as failed with result -1; bytes already written stay
		// in the file.
		if (h.total < 0) {
			downRecordListener = null;
			l.OnResult(_ID, -1, recordPath);
			return;
		}
		try (RandomAccessFile f = new RandomAccessFile(recordPath, "rw")) {
			// Each chunk carries its byte offset, and its payload starts 16 bytes in. Writing at
			// that offset in "rw" mode keeps earlier bytes, so a download resumed from an offset
			// fills the same file.
			f.seek(h.offset);
			f.write(data, 16, h.len);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Progress is the byte position reached: offset 4096 with len 4096 of total 10000 reports
		// 8192 of 10000.
		l.OnProgress(_ID, h.offset + h.len, h.total);
		// Done once the chunk reaches the total. The listener is cleared first, so later chunks
		// are ignored, and then result 0 is given.
		if (h.offset + h.len >= h.total) {
			downRecordListener = null;
			l.OnResult(_ID, 0, recordPath);
		}
	}

	/**
	 * flag marks which field the setter changed (1 Wi-Fi name, 2 date code, 4 rotate, 8
	 * brightness, 16 contrast). The whole struct is sent each time, so its other fields go as they
	 * were last read or set.
	 */
	private void setParams(int flag, IRespondListener handler) {
		DeviceParams.flag = flag;
		send(CMD_SET_PARAMS, pack(DeviceParams), handler);
	}

	@Override
	public void Start() {
		NativeCaller.StartPPPP(_ID, _user, _pwd);
	}

	@Override
	public void Stop() {
		video = false;
		NativeCaller.StopPPPP(_ID);
	}

	@Override
	public void Start(IRespondListener l) {
		// The listener is not used; connection progress is not reported through it.
		Start();
	}

	@Override
	public boolean isConnected() {
		// Asks the native layer on each call rather than using the status field.
		return NativeCaller.PPPPGetStatus(_ID) == EVCamera.STATUS_ON_LINE;
	}

	@Override
	public boolean isStartVideo() {
		return video;
	}

	@Override
	public void StartVideo() {
		video = true;
		NativeCaller.StartPPPPLivestream(_ID);
	}

	@Override
	public void StartVideo(IVideoDataListener l) {
		// The frame listener is stored in BridgeService, shared by all devices, before the stream
		// starts.
		BridgeService.setVideoDataListener(l);
		StartVideo();
	}

	@Override
	public void StopVideo() {
		video = false;
		NativeCaller.StopPPPPLivestream(_ID);
	}

	@Override
	public void StartAudio() {
		NativeCaller.PPPPStartAudio(_ID);
	}

	@Override
	public void StopAudio() {
		NativeCaller.PPPPStopAudio(_ID);
	}

	@Override
	public void StartTalk() {
		NativeCaller.PPPPStartTalk(_ID);
	}

	@Override
	public void StopTalk() {
		NativeCaller.PPPPStopTalk(_ID);
	}

	/** Sends the microphone PCM; the other two arguments are not used. */
	@Override
	public void TalkAudioData(byte[] pcm, int nLen, byte[] byEncBuf, int nArraySize) {
		NativeCaller.PPPPTalkAudioData(_ID, pcm, nLen);
	}

	/** strFileName is "INDEX:<record index>". */
	@Override
	public void StartPlayBack(String strFileName) {
		// "INDEX:17" sends 17 as one little-endian int. A name with no colon is parsed whole,
		// since indexOf gives -1 and the substring then starts at 0.
		send(CMD_START_PLAYBACK, ints(Integer.parseInt(strFileName.substring(strFileName.indexOf(':') + 1))), null);
	}

	@Override
	public void StopPlayBack() {
		send(CMD_STOP_PLAYBACK, null, null);
	}

	@Override
	public void setStatus(int nStatus) {
		status = nStatus;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void putTag(String key, Object value) {
		tags.put(key, value);
	}

	@Override
	public Object getTag(String key) {
		return tags.get(key);
	}

	@Override
	public void bellAnswer() {
		send(CMD_ANSWER, null, null);
	}

	@Override
	public void bellHangup() {
		send(CMD_HANGUP, null, null);
	}

	@Override
	public void setRotate(int flag, IRespondListener handler) {
		// Cast because DeviceParams holds rotate as a short; values beyond the short range wrap.
		DeviceParams.rotate = (short) flag;
		setParams(4, handler);
	}

	@Override
	public void setShowOSD(int flag, IRespondListener handler) {
		DeviceParams.date_code = (short) flag;
		setParams(2, handler);
	}

	@Override
	public void setBrightness(int brightness, IRespondListener handler) {
		DeviceParams.brightness = brightness;
		setParams(8, handler);
	}

	@Override
	public void setContrast(int contrast, IRespondListener handler) {
		DeviceParams.contrast = contrast;
		setParams(16, handler);
	}

	@Override
	public void setWiFiName(String name, IRespondListener handler) {
		DeviceParams.WiFiName.setString(name);
		setParams(1, handler);
	}

	@Override
	public void setLanguage(int nLanguage, IRespondListener handler) {
		send(CMD_LANGUAGE, ints(nLanguage), handler);
	}

	@Override
	public void snapShot(IRespondListener handler) {
	}

	@Override
	public void startRecord(IRespondListener handler) {
	}

	@Override
	public void stopRecord(IRespondListener handler) {
	}

	@Override
	public void PTZControl(int nCommand, IRespondListener handler) {
		send(CMD_PTZ, ints(nCommand), handler);
	}

	/** Any reply reaches handler (code = the device's result, 0 = changed). */
	@Override
	public void modifyPassword(String strUser, String strOldPwd, String strNewPwd, IRespondListener handler) {
		BridgeService.STRU_USER_INFO u = new BridgeService.STRU_USER_INFO();
		u.user1.setString(strUser);
		u.user2.setString(strUser);
		u.user3.setString(strUser);
		u.pwd1.setString(strNewPwd);
		u.pwd2.setString(strNewPwd);
		u.pwd3.setString(strNewPwd);
		u.oldpwd3.setString(strOldPwd);
		// The result listener is registered before the native call so the reply finds it; system
		// parameter 10 takes the packed user info.
		BridgeService.setParamResultListener(handler);
		byte[] b = pack(u);
		NativeCaller.PPPPSetSystemParams(_ID, 10, b, b.length);
	}

	@Override
	public void setTime() {
		long now = System.currentTimeMillis();
		// Sends epoch seconds and the local zone's current offset in seconds, daylight saving
		// included: a zone at UTC+8 sends 28800.
		send(CMD_TIMING, ints((int) (now / 1000), TimeZone.getDefault().getOffset(now) / 1000), null);
	}

	@Override
	public void setVideoQuality(int quality) {
		send(CMD_QUALITY, ints(quality), null);
	}

	@Override
	public void reboot() {
		send(CMD_REBOOT, null, null);
	}

	@Override
	public void startPair(IRespondListener handler) {
		send(CMD_PAIR, null, handler);
	}

	@Override
	public void writeFeedSoundData(int offset, int totalLen, int currentLen, byte[] data, IRespondListener handler) {
	}

	@Override
	public void setSensor(int flag, IRespondListener handler) {
	}

	@Override
	public void setLightValue(int status, int value, IRespondListener handler) {
	}

	@Override
	public void setFeedParam(int count, IRespondListener handler) {
	}

	@Override
	public void queryEventList(int page, int pageSize, IRespondListener handler) {
		// The start is page times pageSize, so page 2 of 20 starts at event 40; replies come one
		// per record through onCommand.
		send(CMD_GET_EVENTS, MakeSearchEventReqPacket(page * pageSize, pageSize, 0, 1), handler);
	}

	/** The picture is stored in photoDir, code = record id, obj = path. */
	@Override
	public void queryEvent(String photoDir, int eventIndex, IRespondListener handler) {
		// _photoPath is device state read when the reply arrives, so overlapping queries save into
		// the directory given last.
		_photoPath = photoDir;
		send(CMD_QUERY_EVENT, ints(eventIndex), handler);
	}

	@Override
	public void stopQueryRecord(IDownloadListener handler) {
		downRecordListener = null;
		// The listener is cleared before the stop command, so chunks still arriving are dropped.
		send(CMD_STOP_DOWN_RECORD, null, null);
	}

	/** Downloads the recording from the byte offset into videoDir. */
	@Override
	public void queryRecord(String videoDir, int recordIndex, int offset, IDownloadListener handler) {
		new File(videoDir).mkdirs();
		// Record 7 of ABC-1-XYZ goes to <dir>/ABC-1-XYZ_7.avi, and a later download of the same
		// record writes into that same file.
		recordPath = videoDir + "/" + _ID + "_" + recordIndex + ".avi";
		downRecordListener = handler;
		// No pending listener is used: progress and result come through onRecordData via
		// downRecordListener.
		send(CMD_DOWNLOAD_RECORD, ints(recordIndex, offset), null);
	}

	@Override
	public void setTimeParam(DateBean bean, IRespondListener handler) {
		BridgeService.setParamResultListener(handler);
		// Three ints under system parameter 12: the current time, the zone and the NTP switch.
		byte[] b = ints(bean.getNow(), bean.getTz(), bean.getNtp_enable());
		NativeCaller.PPPPSetSystemParams(_ID, 12, b, b.length);
	}

	@Override
	public void queryDeviceInfo(IRespondListener handler) {
		send(CMD_GET_INFO, null, handler);
	}

	@Override
	public void queryLightValue(IRespondListener handler) {
	}

	@Override
	public void queryParams(IRespondListener handler) {
		send(CMD_REQ_PARAMS, null, handler);
	}

	@Override
	public void queryTimeParam(IRespondListener handler) {
		BridgeService.setDateTimeListener(handler);
		NativeCaller.PPPPGetSystemParams(_ID, 12);
	}

	@Override
	public void setRecordParam(SdcardBean p, IRespondListener handler) {
		// Six ints go to parameter 28 in this order; the device's 0 is reported to the caller as
		// 1.
		BridgeService.setParamResultListener(ok1(handler));
		byte[] b = ints(p.getRecord_conver_enable(), p.getRecord_timer(), p.getRecord_size(), p.getRecord_time_enable(),
				p.getRecordMode(), p.getEnable_audio());
		NativeCaller.PPPPSetSystemParams(_ID, 28, b, b.length);
	}

	@Override
	public void queryRecordParam(IRespondListener handler) {
		BridgeService.setRecordParamListener(handler);
		NativeCaller.PPPPGetSystemParams(_ID, 28);
	}

	@Override
	public void queryFeedPlan(IRespondListener handler) {
	}

	@Override
	public void setFeedPlan(FeedPlanBean param, IRespondListener handler) {
	}

	@Override
	public void queryAlarmParam(IRespondListener handler) {
		BridgeService.setAlarmParamListener(handler);
		NativeCaller.PPPPGetSystemParams(_ID, 18);
	}

	@Override
	public void setAlarmParam(AlarmParamBean p, IRespondListener handler) {
		BridgeService.setParamResultListener(ok1(handler));
		// 35 ints, 140 bytes in all: twelve alarm settings, three schedule words for each day from
		// Sunday to Saturday, then two zero words.
		byte[] b = ints(p.getMotion_armed(), p.getMotion_sensitivity(), p.getInput_armed(), p.getIoin_level(),
				p.getIolinkage(), p.getIoout_level(), p.getAlermpresetsit(), p.getMail(), p.getSnapshot(), p.getRecord(),
				p.getUpload_interval(), p.getSchedule_enable(), p.getSchedule_sun_0(), p.getSchedule_sun_1(),
				p.getSchedule_sun_2(), p.getSchedule_mon_0(), p.getSchedule_mon_1(), p.getSchedule_mon_2(),
				p.getSchedule_tue_0(), p.getSchedule_tue_1(), p.getSchedule_tue_2(), p.getSchedule_wed_0(),
				p.getSchedule_wed_1(), p.getSchedule_wed_2(), p.getSchedule_thu_0(), p.getSchedule_thu_1(),
				p.getSchedule_thu_2(), p.getSchedule_fri_0(), p.getSchedule_fri_1(), p.getSchedule_fri_2(),
				p.getSchedule_sat_0(), p.getSchedule_sat_1(), p.getSchedule_sat_2(), 0, 0);
		NativeCaller.PPPPSetSystemParams(_ID, 18, b, b.length);
	}

	@Override
	public void queryFeedParam(IRespondListener handler) {
	}

	@Override
	public void queryWiFiParam(IRespondListener handler) {
		BridgeService.setWiFiParamListener(handler);
		NativeCaller.PPPPGetSystemParams(_ID, 11);
	}

	@Override
	public void querystorageState(IRespondListener handler) {
	}

	@Override
	public void formatTF(IRespondListener handler) {
		// Goes through pending like the other commands, with the device's 0 reported as 1.
		send(CMD_FORMAT, null, ok1(handler));
	}

	@Override
	public void queryWifiResult(IRespondListener handler) {
		// Same as a fresh scan.
		scanWiFi(handler);
	}

	/** One callback per network, code = networks still to come including this one. */
	@Override
	public void scanWiFi(IRespondListener handler) {
		BridgeService.setWiFiScanResultListener(handler);
		NativeCaller.PPPPGetSystemParams(_ID, 13);
	}

	@Override
	public void setWiFiParam(WifiBean w, IRespondListener handler) {
		BridgeService.STRU_WIFI_PARAMS p = new BridgeService.STRU_WIFI_PARAMS();
		p.enable = w.getEnable();
		p.ssid.setString(w.getSsid());
		p.channel = w.getChannel();
		p.authtype = w.getAuthtype();
		p.wpa_psk.setString(w.getWpa_psk());
		// Set before the native call so that the result for parameter 11 reaches handler.
		BridgeService.setParamResultListener(handler);
		byte[] b = pack(p);
		NativeCaller.PPPPSetSystemParams(_ID, 11, b, b.length);
	}

	/**
	 * Wraps s in an EVText struct, so the LCD text and the device name share one packed form.
	 */
	private static byte[] text(String s) {
		EVText t = new EVText();
		t.text.setString(s);
		return pack(t);
	}

	@Override
	public void setLCDText(String text, IRespondListener handler) {
		send(CMD_SET_LCD, text(text), handler);
	}

	@Override
	public void queryLCDText(IRespondListener handler) {
		send(CMD_GET_LCD, null, handler);
	}

	@Override
	public void queryLockParam(IRespondListener handler) {
		send(CMD_GET_LOCK, null, handler);
	}

	/** code 0 = set, 1 = wrong old lock password */
	@Override
	public void setLockParam(LockBean bean, IRespondListener handler) {
		EVLockParam p = new EVLockParam();
		p.open_time = bean.getOpenLockTime();
		// A null password is sent as empty text.
		p.old_pwd.setString(bean.getOldLockPwd() == null ? "" : bean.getOldLockPwd());
		p.new_pwd.setString(bean.getNewLockPwd() == null ? "" : bean.getNewLockPwd());
		send(CMD_SET_LOCK, pack(p), handler);
	}

	@Override
	public void openLock(String byPassword, IRespondListener handler) {
		EVLockParam p = new EVLockParam();
		// The unlock password travels in the old_pwd field, and open_time stays at its default.
		p.old_pwd.setString(byPassword);
		send(CMD_OPEN_LOCK, pack(p), handler);
	}

	@Override
	public void putDeviceName(String strNewName, IRespondListener handler) {
		send(CMD_SET_NAME, text(strNewName), handler);
	}

	@Override
	public void queryEventInfo(IRespondListener handler) {
		send(CMD_EVENT_INFO, null, handler);
	}

	@Override
	public void upgradeCheck(IRespondListener handler) {
		send(CMD_UPGRADE_CHECK, null, handler);
	}

	@Override
	public void upgradeDevice(IRespondListener handler) {
		send(CMD_UPGRADE, null, handler);
	}

	@Override
	public void queryDeviceStatus(IRespondListener handler) {
		send(CMD_GET_CALL, null, handler);
	}

	@Override
	public void ctrlCommand(byte[] pszCmdData, int nCmdDataSize, IDataListener data) {
	}

	@Override
	public void delEvents(int[] pnEventID, IRespondListener data) {
	}
}
