/*
 * Implements ICamera over vstc2. Init starts BridgeService, and Start opens the P2P session.
 * Status and CGI replies come back only through that service, so requests can go out only once
 * Start has been called and the service reports the DID as on line. Requests wait in a static map
 * of FIFO queues shared by all instances, and Stop empties the queues of its own DID. Device
 * searches go through a single static listener. Methods with empty bodies do nothing and never
 * call their handler.
 */
package com.fendavex.vstc;

import android.content.Context;
import android.content.Intent;

import com.fendavex.bean.AlarmParamBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.DeviceInfoBean;
import com.fendavex.bean.DeviceStatusBean;
import com.fendavex.bean.EventInfoBean;
import com.fendavex.bean.FeedPlanBean;
import com.fendavex.bean.LockBean;
import com.fendavex.bean.RecordInfoBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.SearchResultBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import vstc2.nativecaller.NativeCaller;

/**
 * ICamera over the vstc2 SDK, for DIDs starting with "vsta". Requests go out as CGI strings through
 * NativeCaller.TransferMessage; each reply comes back through BridgeService.CallBack_CGIResult to the
 * oldest pending reply of that DID and CGI (rows marked more=1 keep it pending). Result codes follow the
 * callers: set*Param and formatTF 1 = success, the others pass the device's result (0 = success).
 */
public class VSTCTran implements ICamera {
	/**
	 * Consumes one parsed reply row; ack, ok and the lambdas in the query methods turn the row
	 * into a call to the caller's handler.
	 */
	private interface Reply {
		void on(Map<String, String> m);
	}

	/**
	 * Static so that OnCGIResult, called statically from BridgeService, can find the queue. The
	 * key is "did/name.cgi" without the query string, so every set_lock.cgi request of one device
	 * shares a queue and is answered in the order sent.
	 */
	private static final Map<String, Queue<Reply>> pending = new ConcurrentHashMap<String, Queue<Reply>>();
	/**
	 * Only one search listener is kept; a new StartSearch replaces the previous one.
	 */
	private static IRespondListener searchListener;

	private final String did, user;
	private String name, pwd;
	/**
	 * Holds only what setStatus stored; isConnected uses BridgeService's status instead.
	 */
	private int status = EVCamera.STATUS_UNKNOWN;
	/**
	 * started is set by Start and cleared by Stop; video follows StartVideo and StopVideo and is
	 * also cleared by Stop.
	 */
	private boolean started, video;
	private final Map<String, Object> tags = new HashMap<String, Object>();

	public VSTCTran(String name, String did, String user, String pwd) {
		this.name = name;
		this.did = did;
		this.user = user;
		this.pwd = pwd;
	}

	public static void Init(Context context) {
		// Status and replies reach this class only through BridgeService's callbacks, so until the
		// service is started isConnected stays false and cgi sends nothing.
		context.startService(new Intent(context, BridgeService.class));
	}

	public static void Free(Context context) {
		context.stopService(new Intent(context, BridgeService.class));
	}

	public static boolean IsValidID(String did) {
		// The check ignores case, so "VSTA12" passes; null fails.
		return did != null && did.toLowerCase().startsWith("vsta");
	}

	/** Key and port are not used: cameras answer any search. */
	public static void StartSearch(String key, IRespondListener listener, int port) {
		searchListener = listener;
		NativeCaller.StartSearch();
	}

	public static void StopSearch() {
		NativeCaller.StopSearch();
		searchListener = null;
	}

	static void OnSearchResult(String mac, String name, String did) {
		// The listener is read once into a local so that a StopSearch running between the check
		// and the call cannot turn it into null.
		IRespondListener l = searchListener;
		if (l != null && IsValidID(did)) {
			SearchResultBean b = new SearchResultBean();
			b.ID = did;
			b.deviceName = name;
			b.mac = mac;
			l.OnResult(did, EVCamera.DEVICE_TYPE_VSTA, b);
		}
	}

	static void OnCGIResult(String did, String cgi, Map<String, String> m) {
		Queue<Reply> q = pending.get(did + "/" + cgi);
		// Example: a scan that finds three networks replies with three rows; the first two carry
		// more=1, so peek leaves the handler queued, and the last row polls it off the queue. A
		// row for which no queue exists is dropped.
		Reply r = q == null ? null : "1".equals(m.get("more")) ? q.peek() : q.poll();
		if (r != null)
			r.on(m);
	}

	/** Sent only while on line (a device off line never answers); every request waits for its reply. */
	private void cgi(String cgi, Reply r) {
		// When the device is off line, the request is dropped and its handler is never called.
		if (!isConnected())
			return;
		// A request without a handler still queues a no-op, so its reply uses up a slot and the
		// reply to the next request with the same key is not handed to the wrong handler.
		pending.computeIfAbsent(did + "/" + cgi.split("\\?")[0], k -> new ConcurrentLinkedQueue<Reply>())
				.add(r != null ? r : m -> {});
		NativeCaller.TransferMessage(did, cgi, r == null ? -1 : 1);
	}

	private static int n(Map<String, String> m, String k) {
		String v = m.get(k);
		// A missing or empty value reads as 0; a non-numeric value throws NumberFormatException
		// inside the reply callback.
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	private static String enc(String s) {
		try {
			// null is sent as an empty value; URLEncoder turns a space into '+'.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reply with the device's result code (0 = success). */
	private Reply ack(final IRespondListener l) {
		// A reply without a result key parses as 0, so it counts as success here.
		return l == null ? null : m -> l.OnResult(did, n(m, "result"), null);
	}

	/** Reply with 1 = success, 0 = failure. */
	private Reply ok(final IRespondListener l) {
		// Example: result 0 gives code 1, and result 3 gives code 0; a missing result also gives
		// 1.
		return l == null ? null : m -> l.OnResult(did, n(m, "result") == 0 ? 1 : 0, null);
	}

	@Override
	public void Start() {
		started = true;
		// Session status arrives later through CallBack_PPPPMsgNotify, so any request made before
		// the DID reports on line is dropped.
		NativeCaller.StartPPPP(did, user, pwd);
	}

	@Override
	public void Stop() {
		started = video = false;
		NativeCaller.StopPPPP(did);
		// Drops every queued reply of this DID, so that replies in a later session cannot reach
		// handlers from this one.
		pending.keySet().removeIf(k -> k.startsWith(did + "/"));
	}

	@Override
	public void StartVideo() {
		video = true;
		NativeCaller.StartPPPPLivestream(did);
	}

	@Override
	public void StopVideo() {
		video = false;
		NativeCaller.StopPPPPLivestream(did);
	}

	@Override
	public void StartAudio() {
		NativeCaller.PPPPStartAudio(did);
	}

	@Override
	public void StopAudio() {
		NativeCaller.PPPPStopAudio(did);
	}

	@Override
	public void StartTalk() {
		NativeCaller.PPPPStartTalk(did);
	}

	@Override
	public void StopTalk() {
		NativeCaller.PPPPStopTalk(did);
	}

	@Override
	public void TalkAudioData(byte[] pcm, int nLen, byte[] byEncBuf, int nArraySize) {
		// Only pcm and nLen are used; byEncBuf and nArraySize are ignored.
		NativeCaller.PPPPTalkAudioData(did, pcm, nLen);
	}

	@Override
	public void StartPlayBack(String strFileName) {
		NativeCaller.StartPlayBack(did, strFileName, 0, 0, "", 0, 0);
	}

	@Override
	public void StopPlayBack() {
		NativeCaller.StopPlayBack(did);
	}

	@Override
	public boolean isStartVideo() {
		return video;
	}

	@Override
	public boolean isConnected() {
		// Both checks are needed: BridgeService keeps a DID's last status after StopPPPP, so
		// without started the device would still read as on line after Stop.
		return started && BridgeService.getStatus(did) == EVCamera.STATUS_ON_LINE;
	}

	@Override
	public String getID() {
		return did;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getPwd() {
		return pwd;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String strName) {
		name = strName;
	}

	@Override
	public void setPhotoPath(String path) {
	}

	@Override
	public void setVideoPath(String path) {
	}

	@Override
	public void setPwd(String strPwd) {
		pwd = strPwd;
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

	/** Cameras have no bell: nothing to answer or hang up. */
	@Override
	public void bellAnswer() {
	}

	@Override
	public void bellHangup() {
	}

	@Override
	public void setRotate(int flag, IRespondListener handler) {
	}

	@Override
	public void setShowOSD(int flag, IRespondListener handler) {
	}

	@Override
	public void setLanguage(int nLanguage, IRespondListener handler) {
		cgi("set_language.cgi?language=" + nLanguage, ack(handler));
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
		// The handler is never called.
		NativeCaller.PPPPPTZControl(did, nCommand);
	}

	/** The passwords go in as the callers give them ('+' already escaped). */
	@Override
	public void modifyPassword(String strUser, String strOldPwd, String strNewPwd, IRespondListener handler) {
		cgi("set_users.cgi?user=" + strUser + "&oldpwd=" + strOldPwd + "&pwd=" + strNewPwd, ack(handler));
	}

	@Override
	public void setTime() {
	}

	@Override
	public void setBrightness(int brightness, IRespondListener handler) {
	}

	@Override
	public void setContrast(int contrast, IRespondListener handler) {
	}

	@Override
	public void setVideoQuality(int quality) {
		// With no handler, a no-op reply is still queued for set_quality.cgi.
		cgi("set_quality.cgi?quality=" + quality, null);
	}

	@Override
	public void reboot() {
		cgi("reboot.cgi", null);
	}

	@Override
	public void startPair(IRespondListener handler) {
		cgi("pair.cgi", ack(handler));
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
	public void setWiFiName(String name, IRespondListener handler) {
	}

	/** One reply per record, code 1 on the last of the page. */
	@Override
	public void queryEventList(int page, int pageSize, final IRespondListener handler) {
		// Every row calls the handler, so the handler must not be null. Example: page 2 with size
		// 100 yields up to 100 rows, each with code 0 except the last, which has code 1 and
		// removes the request from the queue.
		cgi("get_record_list.cgi?page=" + page + "&size=" + pageSize, m -> {
			RecordInfoBean b = new RecordInfoBean();
			b.setFileName(m.get("name"));
			b.setFileSize(n(m, "size"));
			handler.OnResult(did, "1".equals(m.get("more")) ? 0 : 1, b);
		});
	}

	@Override
	public void queryEvent(String photoDir, int eventIndex, IRespondListener handler) {
	}

	@Override
	public void stopQueryRecord(IDownloadListener handler) {
	}

	@Override
	public void queryRecord(String videoDir, int recordIndex, int offset, IDownloadListener handler) {
	}

	@Override
	public void setTimeParam(DateBean bean, IRespondListener handler) {
	}

	@Override
	public void queryDeviceInfo(final IRespondListener handler) {
		cgi("get_status.cgi", m -> {
			DeviceInfoBean b = new DeviceInfoBean();
			b.setDeviceVersion(m.get("sys_ver"));
			b.setHave_upgrade(n(m, "upgrade"));
			b.setUpgradeVersion(m.get("upgrade_ver"));
			b.setDownloadServer(m.get("upgrade_server"));
			b.setFilePath(m.get("upgrade_path"));
			// The code is always 0; upgrade is read as a number, and the version, server and path
			// as strings.
			handler.OnResult(did, 0, b);
		});
	}

	@Override
	public void queryLightValue(IRespondListener handler) {
	}

	/** The code is the mirror bitmask (1 vertical, 2 horizontal). */
	@Override
	public void queryParams(final IRespondListener handler) {
		cgi("get_camera_params.cgi", m -> handler.OnResult(did, n(m, "flip"), null));
	}

	@Override
	public void queryTimeParam(IRespondListener handler) {
	}

	@Override
	public void setRecordParam(SdcardBean p, IRespondListener handler) {
		// Every value is a number taken from the bean and is sent unencoded.
		cgi("set_record.cgi?record_conver_enable=" + p.getRecord_conver_enable() + "&record_timer="
				+ p.getRecord_timer() + "&record_size=" + p.getRecord_size() + "&record_time_enable="
				+ p.getRecord_time_enable() + "&record_mode=" + p.getRecordMode() + "&enable_audio="
				+ p.getEnable_audio(), ok(handler));
	}

	@Override
	public void queryRecordParam(final IRespondListener handler) {
		cgi("get_record.cgi", m -> {
			SdcardBean b = new SdcardBean();
			b.setDid(did);
			b.setRecord_conver_enable(n(m, "record_conver_enable"));
			b.setRecord_timer(n(m, "record_timer"));
			b.setRecord_size(n(m, "record_size"));
			b.setRecord_time_enable(n(m, "record_time_enable"));
			// The SD card status, total and free space come from the same reply as the record
			// settings.
			b.setRecord_sd_status(n(m, "sdcard_status"));
			b.setSdtotal(n(m, "sdcard_total"));
			b.setSdfree(n(m, "sdcard_free"));
			b.setRecordMode(n(m, "record_mode"));
			b.setEnable_audio(n(m, "enable_audio"));
			handler.OnResult(did, 0, b);
		});
	}

	@Override
	public void queryFeedPlan(IRespondListener handler) {
	}

	@Override
	public void setFeedPlan(FeedPlanBean param, IRespondListener handler) {
	}

	@Override
	public void queryAlarmParam(final IRespondListener handler) {
		cgi("get_alarm.cgi", m -> {
			AlarmParamBean b = new AlarmParamBean();
			b.setDid(did);
			b.setMotion_armed(n(m, "motion_armed"));
			b.setMotion_sensitivity(n(m, "motion_sensitivity"));
			b.setMail(n(m, "mail"));
			b.setRecord(n(m, "record"));
			handler.OnResult(did, 0, b);
		});
	}

	@Override
	public void setAlarmParam(AlarmParamBean p, IRespondListener handler) {
		cgi("set_alarm.cgi?motion_armed=" + p.getMotion_armed() + "&motion_sensitivity=" + p.getMotion_sensitivity()
				+ "&mail=" + p.getMail() + "&record=" + p.getRecord(), ok(handler));
	}

	@Override
	public void queryFeedParam(IRespondListener handler) {
	}

	/** Code 1 with the WifiBean. */
	@Override
	public void queryWiFiParam(final IRespondListener handler) {
		cgi("get_wifi.cgi", m -> {
			WifiBean b = new WifiBean();
			b.setEnable(n(m, "enable"));
			b.setSsid(m.get("ssid"));
			b.setChannel(n(m, "channel"));
			b.setAuthtype(n(m, "authtype"));
			b.setWpa_psk(m.get("wpa_psk"));
			// This query answers with code 1, where the other queries in this class use 0.
			handler.OnResult(did, 1, b);
		});
	}

	@Override
	public void querystorageState(IRespondListener handler) {
	}

	@Override
	public void formatTF(IRespondListener handler) {
		cgi("format_sd.cgi", ok(handler));
	}

	/** One reply per network found, code = the number of networks. */
	@Override
	public void queryWifiResult(final IRespondListener handler) {
		cgi("wifi_scan.cgi", m -> {
			WifiScanBean b = new WifiScanBean();
			b.setDid(did);
			b.setSsid(m.get("ssid"));
			b.setMac(m.get("mac"));
			b.setChannel(n(m, "channel"));
			b.setSecurity(n(m, "security"));
			b.setDbm0(n(m, "dbm0"));
			b.setDbm1(n(m, "dbm1"));
			b.setMode(n(m, "mode"));
			// Each row carries the same count; every row except the last has more=1, so all of
			// them reach this handler.
			handler.OnResult(did, n(m, "count"), b);
		});
	}

	@Override
	public void scanWiFi(IRespondListener handler) {
		// Starting a scan and reading its results are the same CGI request here.
		queryWifiResult(handler);
	}

	@Override
	public void setWiFiParam(WifiBean b, IRespondListener handler) {
		// Only the two strings are URL-encoded; the numbers are sent as they are.
		cgi("set_wifi.cgi?enable=" + b.getEnable() + "&ssid=" + enc(b.getSsid()) + "&channel=" + b.getChannel()
				+ "&authtype=" + b.getAuthtype() + "&wpa_psk=" + enc(b.getWpa_psk()), ack(handler));
	}

	/** text is "title#message". */
	@Override
	public void setLCDText(String text, IRespondListener handler) {
		cgi("set_lcd.cgi?text=" + enc(text), ack(handler));
	}

	@Override
	public void queryLCDText(final IRespondListener handler) {
		cgi("get_lcd.cgi", m -> handler.OnResult(did, 0, m.get("text")));
	}

	/** The code is the unlock time. */
	@Override
	public void queryLockParam(final IRespondListener handler) {
		cgi("get_lock.cgi", m -> handler.OnResult(did, n(m, "lock_time"), null));
	}

	/** Without passwords only the unlock time changes; code 0 = success. */
	@Override
	public void setLockParam(LockBean b, IRespondListener handler) {
		String c = "set_lock.cgi?lock_time=" + b.getOpenLockTime();
		// The password pair is sent only when a new password is given; a null old password is sent
		// as an empty value.
		if (b.getNewLockPwd() != null)
			c += "&oldpwd=" + enc(b.getOldLockPwd()) + "&pwd=" + enc(b.getNewLockPwd());
		cgi(c, ack(handler));
	}

	/** Code 0 with the countdown in seconds, or 2 for a wrong password. */
	@Override
	public void openLock(String byPassword, final IRespondListener handler) {
		// The object is the countdown as an Integer, which is 0 when the key is missing.
		cgi("open_lock.cgi?pwd=" + enc(byPassword), m -> handler.OnResult(did, n(m, "result"), n(m, "countdown")));
	}

	@Override
	public void putDeviceName(String strNewName, IRespondListener handler) {
		cgi("set_alias.cgi?alias=" + enc(strNewName), ack(handler));
	}

	/** EventInfoBean with the number of records on the SD card. */
	@Override
	public void queryEventInfo(final IRespondListener handler) {
		cgi("get_record_count.cgi", m -> {
			EventInfoBean b = new EventInfoBean();
			b.setTotal(n(m, "total"));
			// The code is always 0, and a missing total gives 0.
			handler.OnResult(did, 0, b);
		});
	}

	@Override
	public void upgradeCheck(IRespondListener handler) {
		cgi("check_upgrade.cgi", ack(handler));
	}

	@Override
	public void upgradeDevice(IRespondListener handler) {
		cgi("upgrade.cgi", ack(handler));
	}

	@Override
	public void queryDeviceStatus(final IRespondListener handler) {
		cgi("get_call.cgi", m -> {
			DeviceStatusBean b = new DeviceStatusBean();
			// Each flag is true only when its value is exactly 1; a missing key gives false.
			b.setCalling(n(m, "calling") == 1);
			b.setAnswer(n(m, "answer") == 1);
			handler.OnResult(did, 0, b);
		});
	}
}
