/*
 * Bridges the vstc2 native layer to the app. The native library calls the public CallBack_*
 * methods on whatever instance is registered as its callback context, and each method forwards its
 * arguments to a listener held in a static field that the setters replace. Status notifications
 * are also kept per DID in a shared map, which VSTCTran reads through getStatus to decide whether
 * a device is on line. CGI replies are parsed into key/value maps: record plan replies go to the
 * two timing interfaces, and all other replies go to VSTCTran.OnCGIResult, which matches them with
 * a waiting request.
 */
package com.fendavex.vstc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fendavex.bean.AlarmBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vstc2.nativecaller.NativeCaller;

/**
 * Receives the callbacks of the vstc2 NativeCaller once onCreate has registered this instance, and
 * hands them to the static listeners and interfaces below (null stops delivery). CGI replies that
 * are not record plans go on to VSTCTran.
 */
public class BridgeService extends Service {
	private static IRespondListener _statusListener;
	private static IVideoDataListener _videoListener;
	private static IVideoDataListener _playBackVideoListener;
	private static IDataListener _audioListener;
	private static IRespondListener _alarmListener;
	private static PlayBackInterface playBackInterface;
	private static DateTimeInterface dateTimeInterface;
	private static TimingInterface timingInterface;
	private static VideoTimingInterface videoTimingInterface;
	/**
	 * Holds the param of each type 0 notification, keyed by DID; entries are never removed here,
	 * so a DID keeps its last value until the next notification.
	 */
	private static final Map<String, Integer> status = new ConcurrentHashMap<String, Integer>();

	public interface PlayBackInterface {
		void callBackPlaybackVideoData(byte[] frame, int n, int length, int width, int height, int timestamp,
				int frameinfo, int frameIndex);
	}

	public interface DateTimeInterface {
		void callBackDatetimeParams(String did, int now, int tz, int ntp_enable, String ntp_svr);

		void callBackSetSystemParamsResult(String did, int paramType, int result);
	}

	/**
	 * plan1..plan21 carry the values of record_plan1..record_plan21 from CallBack_CGIResult, and
	 * plan_enable carries record_plan_enable; any key that is missing from the reply arrives as
	 * null.
	 */
	public interface TimingInterface {
		void TimingCallback(String did, String cmd, String mark, String plan1, String plan2, String plan3,
				String plan4, String plan5, String plan6, String plan7, String plan8, String plan9, String plan10,
				String plan11, String plan12, String plan13, String plan14, String plan15, String plan16,
				String plan17, String plan18, String plan19, String plan20, String plan21, String plan_enable);
	}

	/**
	 * Gets the same 21 plans and the enable flag, read from the motion_record_plan keys instead.
	 */
	public interface VideoTimingInterface {
		void VideoTimingCallback(String did, String cmd, String mark, String plan1, String plan2, String plan3,
				String plan4, String plan5, String plan6, String plan7, String plan8, String plan9, String plan10,
				String plan11, String plan12, String plan13, String plan14, String plan15, String plan16,
				String plan17, String plan18, String plan19, String plan20, String plan21, String plan_enable);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service only runs when started, as VSTCTran.Init does.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// From here on the native library delivers its callbacks to this instance; no status or
		// reply is forwarded before onCreate has run.
		NativeCaller.PPPPSetCallbackContext(this);
	}

	@Override
	public void onDestroy() {
		// The registration is removed before super.onDestroy so that no callback reaches a
		// destroyed service.
		NativeCaller.PPPPSetCallbackContext(null);
		super.onDestroy();
	}

	public static void setStatusListener(IRespondListener l) {
		_statusListener = l;
	}

	public static void setVideoDataListener(IVideoDataListener l) {
		_videoListener = l;
	}

	public static void setAudioListener(IDataListener l) {
		_audioListener = l;
	}

	public static void setAlarmListener(IRespondListener l) {
		_alarmListener = l;
	}

	public static void setPlayBackVideoDataListener(IVideoDataListener l) {
		_playBackVideoListener = l;
	}

	public static void setPlayBackInterface(PlayBackInterface i) {
		playBackInterface = i;
	}

	public static void setDateTimeInterface(DateTimeInterface i) {
		dateTimeInterface = i;
	}

	public static void setTimingInterface(TimingInterface i) {
		timingInterface = i;
	}

	public static void setVideoTimingInterface(VideoTimingInterface i) {
		videoTimingInterface = i;
	}

	/** The last status the device reported for did, STATUS_UNKNOWN before any. */
	static int getStatus(String did) {
		Integer s = status.get(did);
		// A DID that has never reported a status reads as STATUS_UNKNOWN, so VSTCTran.isConnected
		// stays false for it.
		return s == null ? EVCamera.STATUS_UNKNOWN : s;
	}

	/** Parses "name.cgi?k=v&k=v" or "k=v&k=v" into a map, URL-decoding the values. */
	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<String, String>();
		// The text after the first '?' is split; without a '?', indexOf gives -1 and the whole
		// string is used. Example: "get_lock.cgi?a=1&b=x%20y" gives {a=1, b=x y}.
		for (String kv : s.substring(s.indexOf('?') + 1).split("&")) {
			int i = kv.indexOf('=');
			try {
				// A pair without '=' or with an empty key (i == 0) is skipped, and a repeated key
				// keeps its last value.
				if (i > 0)
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported by the Java platform, so this branch is not reached in
				// practice.
				throw new IllegalStateException(e);
			}
		}
		return m;
	}

	// ---- called by NativeCaller ----

	public void CallBack_PPPPMsgNotify(String did, int type, int param) {
		// Only type 0 carries a status. The listener gets the status as the code and the type,
		// boxed, as the object.
		if (type == 0) {
			status.put(did, param);
			if (_statusListener != null)
				_statusListener.OnResult(did, param, type);
		}
	}

	public void CallBack_SearchResult(String mac, String name, String did) {
		VSTCTran.OnSearchResult(mac, name, did);
	}

	public void CallBack_VideoData(String did, byte[] yuv, int type, int len, int width, int height) {
		if (_videoListener != null)
			_videoListener.OnYUVData(did, yuv, len, width, height);
	}

	public void CallBack_H264Data(String did, byte[] nalu, int frameType, int len) {
		// len and frameType are passed to OnNALUData in the opposite order to how they arrive
		// here.
		if (_videoListener != null)
			_videoListener.OnNALUData(did, nalu, len, frameType);
	}

	public void CallBack_AudioData(String did, byte[] pcm, int len) {
		if (_audioListener != null)
			_audioListener.OnData(did, pcm, len);
	}

	/** n 1 = a YUV 4:2:0 video frame, n 0 with frameinfo 6 = PCM audio; timestamp in s, frameIndex = position in 1/1000. */
	public void CallBack_PlaybackVideoData(String did, byte[] buf, int n, int len, int width, int height,
			int timestamp, int frameinfo, int frameIndex) {
		// The interface gets every frame, audio included, while the video listener gets only video
		// frames (n == 1).
		if (playBackInterface != null)
			playBackInterface.callBackPlaybackVideoData(buf, n, len, width, height, timestamp, frameinfo, frameIndex);
		if (n == 1 && _playBackVideoListener != null)
			_playBackVideoListener.OnYUVData(did, buf, len, width, height);
	}

	/** tz is the offset from UTC in seconds with the sign inverted (-28800 for GMT+08:00). */
	public void CallBack_DatetimeParams(String did, int now, int tz, int ntp_enable, String ntp_svr) {
		if (dateTimeInterface != null)
			dateTimeInterface.callBackDatetimeParams(did, now, tz, ntp_enable, ntp_svr);
	}

	public void CallBack_AlarmNotify(String did, int type, int time, int recordIndex) {
		// The AlarmBean is built only when a listener is set. It gets the same time for both begin
		// and end, and the listener receives it with code 1.
		if (_alarmListener != null) {
			AlarmBean b = new AlarmBean();
			b.setAlarmType(type);
			b.setBeginTime(time);
			b.setEndTime(time);
			b.setEventIndex(recordIndex);
			_alarmListener.OnResult(did, 1, b);
		}
	}

	/** The device's reply to TransferMessage(did, cgi, ...), as "k=v&k=v". */
	public void CallBack_CGIResult(String did, String cgi, String result) {
		Map<String, String> m = parse(result);
		// The array has 22 slots so that plan k sits at p[k]; p[0] is not used.
		String[] p = new String[22];
		// If record_plan1 is present, the reply is read as a record plan; otherwise the
		// motion_record_plan keys are tried. Example: a reply that holds only
		// motion_record_plan1..21 goes to VideoTimingInterface.
		String pre = m.containsKey("record_plan1") ? "record_plan" : "motion_record_plan";
		for (int i = 1; i < 22; i++)
			p[i] = m.get(pre + i);
		String en = m.get(pre + "_enable"), cmd = m.get("cmd"), mark = m.get("mark");
		// When the first plan key is missing, the reply is an ordinary CGI reply and goes to
		// VSTCTran's queue of waiting requests.
		if (p[1] == null) {
			VSTCTran.OnCGIResult(did, cgi, m);
		} else if (pre.equals("record_plan")) {
			if (timingInterface != null)
				timingInterface.TimingCallback(did, cmd, mark, p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9],
						p[10], p[11], p[12], p[13], p[14], p[15], p[16], p[17], p[18], p[19], p[20], p[21], en);
		} else if (videoTimingInterface != null) {
			videoTimingInterface.VideoTimingCallback(did, cmd, mark, p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8],
					p[9], p[10], p[11], p[12], p[13], p[14], p[15], p[16], p[17], p[18], p[19], p[20], p[21], en);
		}
	}
}
