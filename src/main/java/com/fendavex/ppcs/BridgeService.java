/*
 * An Android service that receives camera callbacks and hands each one to listeners the app
 * registered beforehand. onCreate registers this instance with NativeCaller as its callback
 * context. The CallBack_ methods, several of them private, take the data delivered through that
 * context and fan it out to listener and interface objects kept in static fields. Because those
 * slots are static, any screen can register through the static setters without holding the
 * service, and each setter overwrites the one slot for its kind. Several IRespondListener slots
 * are one-shot: the callback copies the field, nulls it and then invokes the copy. Some byte-array
 * payloads are unpacked from little-endian C structs before delivery.
 */
package com.fendavex.ppcs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fendavex.bean.AlarmBean;
import com.fendavex.bean.AlarmParamBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;

import java.nio.ByteOrder;

import object.p2pipcam.nativecaller.NativeCaller;

import struct.CString;
import struct.StructClass;
import struct.StructException;
import struct.StructField;
import struct.StructUnpacker;

/**
 * Every listener slot is a single static reference, so at most one receiver exists per kind and
 * registering a new one silently replaces the previous one across all service instances.
 */
public class BridgeService extends Service {
	/**
	 * Of these message types, CallBack_PPPPMsgNotify compares only against
	 * PPPP_MSG_TYPE_PPPP_STATUS (0); messages of any other type are logged and dropped there.
	 */
	public final static int PPPP_MSG_TYPE_PPPP_STATUS = 0;
	public final static int PPPP_MSG_TYPE_PPPP_MODE = 1;
	public final static int PPPP_MSG_TYPE_STREAM = 2;
	public final static int PPPP_MSG_TYPE_INVALID_MSG = -1;
	public static Boolean lockFlag = false;
	private String TAG = "BridgeService";
	/**
	 * Live-video listener shared by CallBack_VideoData (decoded frames via OnYUVData) and
	 * CallBack_H264Data (encoded units via OnNALUData).
	 */
	private static IVideoDataListener _videoListener;
	private static IRespondListener _statusListener;
	private static IRespondListener _wifiScanResult;
	private static IRespondListener _alarmParamListener;
	private static IRespondListener _recordParamListener;
	private static IRespondListener _dateTimeListener;
	/**
	 * Unlike the one-shot slots, alarmListener is never cleared by CallBack_AlarmNotify, so it
	 * receives every alarm until it is replaced or set to null.
	 */
	private static IRespondListener alarmListener = null;
	private static IDataListener _audioListener;
	private static IVideoDataListener _playBackVideoListener = null;

	/**
	 * Each callback interface below is stored by its matching static setter and invoked only if
	 * its slot is non-null at callback time; passing null to a setter is the way to stop delivery.
	 */
	public interface UserInterface {
		public void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3,
				String pwd3);

		public void callBackSetSystemParamsResult(String did, int paramType, int result);

		public void callBackPPPPMsgNotifyData(String did, int type, int param);

	}

	public interface IpcamClientInterface {
		public void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3,
				String pwd3);

		public void BSSnapshotNotify(String did, byte[] imgBuf, int len);

		public void BSMsgNotifyData(String did, int type, int param);
	}

	public interface VideoInterface {
		public void BSMsgNotifyData(String did, int type, int param);
	}

	public interface PictureInterface {
		public void BSMsgNotifyData(String did, int type, int param);
	}

	public interface WifiInterface {
		public void callBackWifiParams(String did, int enable, String ssid, int channel, int mode, int authtype,
				int encrypt, int keyformat, int defkey, String key1, String key2, String key3, String key4,
				int key1_bits, int key2_bits, int key3_bits, int key4_bits, String wpa_psk);

		public void callBackWifiScanResult(String did, String ssid, String mac, int security, int dbm0, int dbm1,
				int mode, int channel, int count);

		public void callBackSetSystemParamsResult(String did, int paramType, int result);

		public void callBackPPPPMsgNotifyData(String did, int type, int param);
	}

	public interface AlarmInterface {
		public void callBackAlarmParams(String did, int motion_armed, int motion_sensitivity, int input_armed,
				int ioin_level, int iolinkage, int ioout_level, int alermpresetsit, int mail, int snapshot, int record,
				int upload_interval, int schedule_enable, int schedule_sun_0, int schedule_sun_1, int schedule_sun_2,
				int schedule_mon_0, int schedule_mon_1, int schedule_mon_2, int schedule_tue_0, int schedule_tue_1,
				int schedule_tue_2, int schedule_wed_0, int schedule_wed_1, int schedule_wed_2, int schedule_thu_0,
				int schedule_thu_1, int schedule_thu_2, int schedule_fri_0, int schedule_fri_1, int schedule_fri_2,
				int schedule_sat_0, int schedule_sat_1, int schedule_sat_2);

		public void callBackSetSystemParamsResult(String did, int paramType, int result);
	}

	public interface OpenLockInterface {
		public void callBackpenLockParams(String did, byte[] command, int len);
	}

	public interface DateTimeInterface {
		public void callBackDatetimeParams(String did, int datetime, int ntp_tz, int ntp_enable, String ntp_svr);

		public void callBackSetSystemParamsResult(String did, int paramType, int result);
	}

	public interface MailInterface {
		public void callBackMailParams(String did, String smtp_server, int smtp_port, String sender, String pwd,
				int encryption, String receiver1, int enable, String receiver2, String receiver3, String receiver4,
				String receiver5);

		public void callBackSetSystemParamsResult(String did, int paramType, int result);
	}

	public interface FtpInterface {
		public void callBackFtpParams(String did, String ftp_addr, String username, String pwd, String dir, int port,
				int mode, int upload_interval);

		public void callBackSetSystemParamsResult(String did, int paramType, int result);
	}

	public interface SDCardInterface {
		public void callBackRecordSchParams(String did, int record_conver_enable, int record_timer, int record_size,
				int record_time_enable, int record_sch_0, int record_sch_1, int record_sch_2, int record_sch_3,
				int record_sch_4, int record_sch_5, int record_sch_6, int record_sch_7, int record_sch_8,
				int record_sch_9, int record_sch_10, int record_sch_11, int record_sch_12, int record_sch_13,
				int record_sch_14, int record_sch_15, int record_sch_16, int record_sch_17, int record_sch_18,
				int record_sch_19, int record_sch_20,
				int sdcardstatus, int sdcardtotalsize, int sdcardremainsize, int recordmode);

		public void callBackSetSystemParamsResult(String did, int paramType, int result);
	}

	public interface PlayInterface {
		public void callBackMessageNotify(String did, int type, int param);

		public void callBackH264Data(byte[] buf, int type, int size);

		public void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast, int mode,
				int flip, int framerate);

		public void callBackAudioData(byte[] pcm, int size);

		public void callBaceVideoData(byte[] buf, int h, int w, int size, int format);

	}

	public interface PlayBackTFInterface {
		public void callBackRecordFileSearchResult(String did, String filename, int filesize, int index);
	}

	public interface PlayBackInterface {
		public void callBackMessageNotify(String did, int type, int param);

		public void callBackAudioData(byte[] pcm, int size);

		public void callBackPlaybackVideoData(byte[] buf, int h264Data, int length, int width, int height, int timestamp);
	}

	public interface AddCameraInterface {
		public void callBackSearchResultData(int device, String devmac, String devname, String did, String ip, int port,
				int activecode);
	}

	public interface EVCommandInterface {
		public void OnEVCommand(String did, byte[] data, int len);
	}
	/**
	 * One-shot: CallBack_WifiParams nulls this before invoking it, so a caller must register again
	 * before each wifi parameter request it wants answered.
	 */
	private static IRespondListener wifiParamListener;

	public static void setWiFiParamListener(IRespondListener listener) {
		wifiParamListener = listener;
	}

	/**
	 * One-shot and unfiltered: the next CallBack_SetSystemParamsResult of any parameter type
	 * consumes it, whichever request it was registered for.
	 */
	private static IRespondListener setParamResultListener;

	public static void setParamResultListener(IRespondListener listener) {
		setParamResultListener = listener;
	}

	private static UserInterface userInterface;
	private static IpcamClientInterface ipcamClientInterface;
	private static VideoInterface videoInterface;
	private static PictureInterface pictureInterface;
	private static WifiInterface wifiInterface;
	private static AlarmInterface alarmInterface;
	private static OpenLockInterface openLockInterface;
	private static DateTimeInterface dateTimeInterface;
	private static MailInterface mailInterface;
	private static FtpInterface ftpInterface;
	private static SDCardInterface sCardInterface;
	private static PlayInterface playInterface;
	private static PlayBackTFInterface playBackTFInterface;
	private static PlayBackInterface playBackInterface;
	private static AddCameraInterface addCameraInterface;
	private static EVCommandInterface evCommandInterface;

	public BridgeService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("tag", "BridgeService onBind()");
		return new ControllerBinder();
	}

	/**
	 * Local-only binder: getBridgeService returns the enclosing instance directly, which works
	 * only for clients in the same process.
	 */
	class ControllerBinder extends Binder {
		public BridgeService getBridgeService() {
			return BridgeService.this;
		}
	}

	/**
	 * START_NOT_STICKY means that if the system kills the service, it is not recreated until
	 * something starts or binds it again, so the callback context is not re-registered on its own.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	/**
	 * super.onCreate runs first, then this instance is registered as the callback context; until
	 * that call runs, none of the CallBack_ methods here can receive anything from NativeCaller.
	 */
	public void onCreate() {
		super.onCreate();
		Log.d("tagx", "BridgeService onCreate()");
		NativeCaller.PPPPSetCallbackContext(this);
		Log.d("tagx", "NativeCaller.PPPPSetCallbackContext");
	}

	public void onDestroy() {
		super.onDestroy();
	}

	// ///////////////////VideoData Callback////////////////////////////////
	public static void setVideoDataListener(IVideoDataListener listener) {
		// Replaces the single live-video listener; both CallBack_VideoData and CallBack_H264Data
		// read this slot.
		_videoListener = listener;
	}

	/**
	 * The h264Data argument is not forwarded; the listener receives the buffer with its length and
	 * frame size.
	 */
	private void CallBack_VideoData(String did, byte[] videobuf, int h264Data, int len, int width, int height) {
		if (_videoListener != null) {
			_videoListener.OnYUVData(did, videobuf, len, width, height);
		}
	}

	// ///////////////////PPPPMsgCallback////////////////////////////////
	private void CallBack_MessageNotify(String did, int msgType, int param) {
		// Both the live-play and playback interfaces receive the same message when both are set,
		// so each has to check did and type itself.
		if (playInterface != null) {
			playInterface.callBackMessageNotify(did, msgType, param);
		}
		if (playBackInterface != null) {
			playBackInterface.callBackMessageNotify(did, msgType, param);
		}
	}

	public static void setAudioListener(IDataListener listener) {
		_audioListener = listener;
	}

	private void CallBack_AudioData(String did, byte[] pcm, int size) {
		if (_audioListener != null) {
			// Audio is forwarded only to the IDataListener slot; the audio methods on
			// PlayInterface and PlayBackInterface are not called from here.
			_audioListener.OnData(did, pcm, size);
		}
	}

	/**
	 * These command callbacks bypass the listener slots and go to static PPCSTran handlers.
	 */
	private void CallBack_EVCommand(String did, byte[] cmd, int size) {
		PPCSTran.OnEVCommand(did, cmd, size);
	}

	private void CallBack_DoorBellCmd(String did, byte[] cmd, int size) {
		Log.d(TAG, String.format("DoorBellCmd: %s,len : %d", did, size));
		PPCSTran.OnDoorBellCmd(did, cmd, size);
	}

	private void CallBack_Command(String did, byte[] resp, int respLen, int cmd) {
		Log.d(TAG, String.format("CallBack_Command: %X,len : %d", cmd, respLen));
		// The command code moves ahead of the response buffer in the forwarded call, so the
		// argument order differs from this method's.
		PPCSTran.OnCommand(did, cmd, resp, respLen);
	}

	private void CallBack_CustomData(String did, byte[] cmd, int size, int value) {
		// As with OnCommand, value is passed before the buffer and its size.
		PPCSTran.OnCustomData(did, value, cmd, size);
	}

	// ////////////////////////PPPPStatusCallback//////////////////////////
	public static void setStatusListener(IRespondListener listener) {
		// Receives connection-status changes from CallBack_PPPPMsgNotify; the slot is not cleared
		// after use.
		_statusListener = listener;
	}

	private void CallBack_PPPPMsgNotify(String did, int type, int param) {
		Log.i("P2P", "PPPPMsgNotify  did:" + did + " type:" + type + " param:" + param);
		// For a status message, the listener's second argument is the status value (param), and
		// the third is the message type, which here is always 0.
		if (type == PPPP_MSG_TYPE_PPPP_STATUS) {
			if (_statusListener != null) {
				_statusListener.OnResult(did, param, type);
			}
		}
	}

	// ///////////////////////////SearchResultCallback//////////////////////
	public void CallBack_SearchResult(int cameratype, String strMac, String strName, String strDeviceID, String strIpAddr,
			int port, int version) {
		Log.d(TAG, "SearchResult: " + strIpAddr + " " + port + " ver:" + version);
		// Results with an empty device ID are discarded before any listener sees them.
		if (strDeviceID.length() == 0)
			return;
		if (addCameraInterface != null) {
			addCameraInterface.callBackSearchResultData(cameratype, strMac, strName, strDeviceID, strIpAddr, port,
					version);
		}
	}

	public void CallBack_SetSystemParamsResult(String did, int msgType, int result) {
		Log.i(TAG, "CallBack_SetSystemParamsResult:" + did + " type:" + msgType + " result:" + result);
		// One-shot pattern: the field is cleared before the call, so a listener that registers
		// itself or another listener inside OnResult is kept rather than being wiped afterwards.
		if (setParamResultListener != null) {
			IRespondListener listener = setParamResultListener;
			setParamResultListener = null;
			// The listener gets result as its second argument and the parameter type as its third,
			// e.g. a wifi set that yields result 0 arrives as OnResult(did, 0, 11).
			listener.OnResult(did, result, msgType);
		}
		// After the one-shot listener, the parameter type picks one interface: 10 user, 11 wifi,
		// 12 date/time, 16 mail, 17 FTP, 18 alarm, 28 SD card; any other type reaches only the
		// one-shot listener.
		switch (msgType) {
		case 10:// 用户设置
			if(userInterface!=null){
				userInterface.callBackSetSystemParamsResult(did, msgType, result);
			}
			break;
		case 11:// WIFI
			if (wifiInterface != null) {
				wifiInterface.callBackSetSystemParamsResult(did, msgType, result);
			}
			break;
		case 12:
			if (dateTimeInterface != null) {
				Log.d(TAG, "user result:" + result + " paramType:" + msgType);
				dateTimeInterface.callBackSetSystemParamsResult(did, msgType, result);
			}
			break;
		case 16:
			if (mailInterface != null) {
				mailInterface.callBackSetSystemParamsResult(did, msgType, result);
			}
			break;
		case 17:
			if (ftpInterface != null) {
				ftpInterface.callBackSetSystemParamsResult(did, msgType, result);
			}
			break;
		case 18:
			if (alarmInterface != null) {
				alarmInterface.callBackSetSystemParamsResult(did, msgType, result);
			}
			break;
		case 28:
			if (sCardInterface != null) {
				sCardInterface.callBackSetSystemParamsResult(did, msgType, result);
			}
			break;
		default:
			break;
		}
	}

	public void CallBack_CameraParams(String did, int resolution, int brightness, int contrast, int mode, int flip,
			int framerate, int a, int b, int c) {
		// Camera parameters are only logged; PlayInterface.callBackCameraParamNotify is not called
		// from here.
		Log.d("ddd", "CallBack_CameraParams");
	}

	public void CallBack_WifiParams(String did, byte[] wifiData, int len) {
		Log.d("ddd", "CallBack_WifiParams:" + len);
		// A payload shorter than the 0x32c-byte struct is rejected before unpacking, so neither
		// receiver hears about it.
		if (len < STRU_WIFI_PARAMS.struct_size) {
			Log.d("ddd", "invalid CallBack_WifiParams:" + len);
			return;
		}
		// The unpacker reads the StructField members of STRU_WIFI_PARAMS in their order values,
		// little-endian.
		StructUnpacker sp = new StructUnpacker(wifiData, ByteOrder.LITTLE_ENDIAN);
		STRU_WIFI_PARAMS p = new STRU_WIFI_PARAMS();
		try {
			// If unpacking throws StructException, the catch block below prints the trace and
			// neither receiver is called.
			sp.readObject(p);
			if (wifiInterface != null) {
				wifiInterface.callBackWifiParams(did, p.enable, p.ssid.toString(), p.channel, p.mode, p.authtype,
						p.encrypt, p.keyformat, p.defkey, p.key1.toString(), p.key2.toString(), p.key3.toString(),
						p.key4.toString(), p.key1_bits, p.key2_bits, p.key3_bits, p.key4_bits, p.wpa_psk.toString());
			}
			// The one-shot listener gets a WifiBean with only enable, channel, authtype, ssid and
			// wpa_psk filled; the key fields go only to wifiInterface.
			if (wifiParamListener != null) {
				IRespondListener l = wifiParamListener;
				wifiParamListener = null;
				WifiBean b = new WifiBean();
				b.setEnable(p.enable);
				b.setChannel(p.channel);
				b.setAuthtype(p.authtype);
				b.setSsid(p.ssid.toString());
				b.setWpa_psk(p.wpa_psk.toString());
				// This listener call passes 1 as the status argument; the date-time, alarm-param
				// and record-param listeners receive 0.
				l.OnResult(did, 1, b);
			}
		} catch (StructException e) {
			e.printStackTrace();
		}
	}

	public void CallBack_UserParams(String did, byte[] userData, int len) {
		// 0x1c0 is 448 bytes, the seven 64-byte strings of STRU_USER_INFO; anything shorter is
		// dropped.
		if (len < STRU_USER_INFO.struct_size) {
			Log.d("ddd", "invalid CallBack_UserParams:" + len);
			return;
		}
		StructUnpacker sp = new StructUnpacker(userData, ByteOrder.LITTLE_ENDIAN);
		STRU_USER_INFO user = new STRU_USER_INFO();
		try {
			sp.readObject(user);
			// Both the user interface and the ipcam client interface get the same three
			// user/password pairs when both are set.
			if (userInterface != null) {
				userInterface.callBackUserParams(did, user.user1.toString(), user.pwd1.toString(), user.user2.toString(),
						user.pwd2.toString(), user.user3.toString(), user.pwd3.toString());
			}

			if (ipcamClientInterface != null) {
				ipcamClientInterface.callBackUserParams(did, user.user1.toString(), user.pwd1.toString(),
						user.user2.toString(), user.pwd2.toString(), user.user3.toString(), user.pwd3.toString());
			}
		} catch (StructException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Seven fixed 64-byte C strings read in order, 7 x 64 = 448 = 0x1c0 bytes; oldpwd3 is read to
	 * keep the layout but is not forwarded by CallBack_UserParams.
	 */
	@StructClass
	public static class STRU_USER_INFO {
		public static final int struct_size = 0x1c0;
		@StructField(order = 0)
		public CString user1 = new CString(64);
		@StructField(order = 1)
		public CString pwd1 = new CString(64);
		@StructField(order = 2)
		public CString user2 = new CString(64);
		@StructField(order = 3)
		public CString pwd2 = new CString(64);
		@StructField(order = 4)
		public CString user3 = new CString(64);
		@StructField(order = 5)
		public CString pwd3 = new CString(64);
		@StructField(order = 6)
		public CString oldpwd3 = new CString(64);
	}

	/**
	 * One scan row: two 64-byte strings, three 4-byte ints and two 32-byte strings, 64 + 64 + 4 +
	 * 32 + 32 + 4 + 4 = 204 = 0xcc bytes; signal levels arrive as text.
	 */
	@StructClass
	public static class STRU_WIFI_SEARCH_RESULT {
		public static final int struct_size = 0xcc;
		@StructField(order = 0)
		public CString ssid = new CString(64);
		@StructField(order = 1)
		public CString mac = new CString(64);
		@StructField(order = 2)
		public int security;
		@StructField(order = 3)
		public CString dbm0 = new CString(32);
		@StructField(order = 4)
		public CString dbm1 = new CString(32);
		@StructField(order = 5)
		public int mode;
		@StructField(order = 6)
		public int channel;
	}

	/**
	 * The order values fix the read sequence, so reordering members changes which payload bytes
	 * land in which field.
	 */
	@StructClass
	public static class STRU_WIFI_PARAMS {
		/**
		 * Size check for the wifi block. Seven ints plus four bit counts are 11 x 4 = 44 bytes.
		 * The ssid, four keys and wpa_psk are 128 bytes each, 768 in all. That gives 812 = 0x32c.
		 * If a field changes, this value must change with it.
		 */
		public static final int struct_size = 0x32c;
		@StructField(order = 0)
		public int enable;
		@StructField(order = 1)
		public CString ssid = new CString(128);
		@StructField(order = 2)
		public int channel;
		@StructField(order = 3)
		public int mode;
		@StructField(order = 4)
		public int authtype;
		@StructField(order = 5)
		public int encrypt;
		@StructField(order = 6)
		public int keyformat;
		@StructField(order = 7)
		public int defkey;
		@StructField(order = 8)
		public CString key1 = new CString(128);
		@StructField(order = 9)
		public CString key2 = new CString(128);
		@StructField(order = 10)
		public CString key3 = new CString(128);
		@StructField(order = 11)
		public CString key4 = new CString(128);
		@StructField(order = 12)
		public int key1_bits;
		@StructField(order = 13)
		public int key2_bits;
		@StructField(order = 14)
		public int key3_bits;
		@StructField(order = 15)
		public int key4_bits;
		@StructField(order = 16)
		public CString wpa_psk = new CString(128);
	}

	public void CallBack_FtpParams(String did, String FtpAddr, String Username, String Password, String Directory,
			int Port, int mode, int upload_interval) {
		// FTP values arrive already as separate arguments and are passed through unchanged.
		if (ftpInterface != null) {
			ftpInterface.callBackFtpParams(did, FtpAddr, Username, Password, Directory, Port, mode, upload_interval);
		}
	}

	@SuppressWarnings("static-access")
	public void CallBack_DDNSParams(String did, int enable, String domain, String DDNSServer, String User, String Pwd,
			int mode, int UserDNSPort) {
		// DDNS parameters are only logged; no interface receives them.
		Log.d("ddd", "CallBack_DDNSParams");
	}

	@SuppressWarnings("static-access")
	public void CallBack_MailParams(String did, String smtp_server, int smtp_port, String sender, String pwd,
			int encryption, String MAILAddr1, int enable, String MAILAddr2, String MAILAddr3, String MAILAddr4,
			String MAILAddr5) {
		// Mail values are passed through unchanged, with MAILAddr1 through MAILAddr5 mapping to
		// receiver1 through receiver5.
		if (mailInterface != null) {
			mailInterface.callBackMailParams(did, smtp_server, smtp_port, sender, pwd, encryption, MAILAddr1, enable,
					MAILAddr2, MAILAddr3, MAILAddr4, MAILAddr5);
		}
	}

	public static void setDateTimeListener(IRespondListener listener) {
		_dateTimeListener = listener;
	}

	/**
	 * The date/time interface is called first, then the one-shot listener gets a DateBean with
	 * status 0.
	 */
	@SuppressWarnings("static-access")
	public void CallBack_DatetimeParams(String did, int datetime, int ntp_tz, int ntp_enable, String ntp_svr) {
		if (dateTimeInterface != null) {
			dateTimeInterface.callBackDatetimeParams(did, datetime, ntp_tz, ntp_enable, ntp_svr);
		}

		if (_dateTimeListener != null) {
			IRespondListener listener = _dateTimeListener;
			// Cleared before OnResult so a listener that registers again from inside its callback
			// is not removed.
			_dateTimeListener = null;
			DateBean b = new DateBean();
			b.setNow(datetime);
			b.setTz(ntp_tz);
			b.setNtp_enable(ntp_enable);
			b.setNtp_ser(ntp_svr);
			listener.OnResult(did, 0, b);
		}
	}

	public static void setIpcamClientInterface(IpcamClientInterface f) {
		ipcamClientInterface = f;
	}

	public static void setPictureInterface(PictureInterface f) {
		pictureInterface = f;
	}

	public static void setVideoInterface(VideoInterface f) {
		videoInterface = f;
	}

	public static void setWifiInterface(WifiInterface f) {
		wifiInterface = f;
	}

	public static void setUserInterface(UserInterface f) {
		userInterface = f;
	}

	public static void setAlarmInterface(AlarmInterface aInterface) {
		alarmInterface = aInterface;
	}

	public static void setOpenLockInterface(OpenLockInterface lockInterface) {
		openLockInterface = lockInterface;
	}

	public static void setDateTimeInterface(DateTimeInterface dInterface) {
		dateTimeInterface = dInterface;
	}

	public static void setMailInterface(MailInterface mInterface) {
		mailInterface = mInterface;
	}

	public static void setFtpInterface(FtpInterface fInterface) {
		ftpInterface = fInterface;
	}

	public static void setSDCardInterface(SDCardInterface cInterface) {
		sCardInterface = cInterface;
	}

	public static void setPlayInterface(PlayInterface pInterface) {
		playInterface = pInterface;
	}

	public static void setPlayBackTFInterface(PlayBackTFInterface fInterface) {
		playBackTFInterface = fInterface;
	}

	public static void setPlayBackInterface(PlayBackInterface pInterface) {
		playBackInterface = pInterface;
	}

	public static void setAddCameraInterface(AddCameraInterface aInterface) {
		addCameraInterface = aInterface;
	}

	public static void setEVCommandInterface(EVCommandInterface eInterface) {
		evCommandInterface = eInterface;
	}

	public void CallBack_Snapshot(String did, byte[] imgBuf, int len) {
		Log.d("ddd", "CallBack_Snapshot");
		// CallBack_Snapshot and CallBack_PPPPSnapshotNotify both end in the same BSSnapshotNotify
		// call, so a receiver cannot tell which path delivered an image.
		if (ipcamClientInterface != null) {
			ipcamClientInterface.BSSnapshotNotify(did, imgBuf, len);
		}
	}

	private void CallBack_PPPPSnapshotNotify(String did, byte[] imgBuf, int len) {
		Log.d(TAG, "did:" + did + " len:" + len);
		if (ipcamClientInterface != null) {
			ipcamClientInterface.BSSnapshotNotify(did, imgBuf, len);
		}
	}

	public void CallBack_NetworkParams(String did, String strIP, String strMask, String strGateway, String strDNS1,
			String strDNS2, int mode, int dnsmode, int upnp) {
		// Network parameters are only logged.
		Log.d("ddd", "CallBack_NetworkParams");
	}

	public void CallBack_CameraStatusParams(String did, String firmwareVersion, String vendor, String model,
			int CameraStatusParams, int SDStatus, int SDTotal, int SDFree) {
		// Camera status, including SD card totals, is only logged; SD values reach listeners
		// through CallBack_RecordSchParams instead.
		Log.d("ddd", String.format("CallBack_CameraStatusParams sdcardtotalsize:%d sdcardremainsize:%d", SDTotal,
				SDFree));
	}

	public void CallBack_PTZParams(String did, int x, int y, int h, int v, int auto_v, int preset, int cruise_v,
			int cruise_h, int reserve) {
		// PTZ parameters are only logged.
		Log.d("ddd", "CallBack_PTZParams");
	}

	public static void setWiFiScanResultListener(IRespondListener listener) {
		_wifiScanResult = listener;
	}

	public void CallBack_WifiScanResult(String did, byte[] wifidata, int rowsize, int count) {
		Log.d("tag", "CallBack_WifiScanResult:" + rowsize);
		// Here the size check uses rowsize, the per-row size reported by the caller, against the
		// 0xcc-byte row layout.
		if (rowsize < STRU_WIFI_SEARCH_RESULT.struct_size) {
			Log.d("ddd", "invalid CallBack_WifiScanResult:" + rowsize);
			return;
		}
		StructUnpacker sp = new StructUnpacker(wifidata, ByteOrder.LITTLE_ENDIAN);
		STRU_WIFI_SEARCH_RESULT r = new STRU_WIFI_SEARCH_RESULT();
		try {
			sp.readObject(r);
			// dbm0 is parsed from the text field; the second signal value below is a fixed 100,
			// not read from the row.
			int dbm0 = Integer.parseInt(r.dbm0.toString());
			int dbm1 = 100;
			if (wifiInterface != null) {
				wifiInterface.callBackWifiScanResult(did, r.ssid.toString(), r.mac.toString(), r.security, dbm0, dbm1,
						r.mode, r.channel, count);
			}
			if (_wifiScanResult != null) {
				IRespondListener l = _wifiScanResult;
				// The scan listener stays registered across rows and is cleared only when a row
				// arrives with count 1, so it receives that row and every row before it.
				if (count == 1) {
					_wifiScanResult = null;
				}
				WifiScanBean b = new WifiScanBean();
				b.setDid(did);
				b.setSsid(r.ssid.toString());
				b.setChannel(r.channel);
				// Security is shifted down by one for the bean, e.g. a reported 2 becomes 1, while
				// wifiInterface receives the unshifted value.
				b.setSecurity(r.security - 1);
				b.setDbm0(dbm0);
				b.setMac(r.mac.toString());
				b.setMode(r.mode);
				b.setDbm1(dbm1);
				// The row count goes in the status position of OnResult, so the listener can see
				// how many rows the call reported.
				l.OnResult(did, count, b);
			}
		} catch (StructException e) {
			e.printStackTrace();
		}
	}

	public static void setAlarmParamListener(IRespondListener listener) {
		_alarmParamListener = listener;
	}

	/**
	 * The one-shot alarm-param listener is served first, then alarmInterface with the reported
	 * values; reserved1 and reserved2 reach neither.
	 */
	@SuppressWarnings("static-access")
	public void CallBack_AlarmParams(String did, int motion_armed, int motion_sensitivity, int input_armed,
			int ioin_level, int iolinkage, int ioout_level, int alermpresetsit, int mail, int snapshot, int record,
			int upload_interval, int schedule_enable, int schedule_sun_0, int schedule_sun_1, int schedule_sun_2,
			int schedule_mon_0, int schedule_mon_1, int schedule_mon_2, int schedule_tue_0, int schedule_tue_1,
			int schedule_tue_2, int schedule_wed_0, int schedule_wed_1, int schedule_wed_2, int schedule_thu_0,
			int schedule_thu_1, int schedule_thu_2, int schedule_fri_0, int schedule_fri_1, int schedule_fri_2,
			int schedule_sat_0, int schedule_sat_1, int schedule_sat_2, int reserved1, int reserved2) {
		if (_alarmParamListener != null) {
			IRespondListener listener = _alarmParamListener;
			_alarmParamListener = null;
			AlarmParamBean b = new AlarmParamBean();
			b.setDid(did);
			b.setMotion_armed(motion_armed);
			b.setMotion_sensitivity(motion_sensitivity);
			b.setInput_armed(input_armed);
			b.setIoin_level(ioin_level);
			b.setIolinkage(iolinkage);
			b.setIoout_level(ioout_level);
			b.setAlermpresetsit(alermpresetsit);
			b.setMail(mail);
			b.setSnapshot(snapshot);
			b.setRecord(record);
			b.setUpload_interval(upload_interval);
			// The bean carries schedule_enable 1 and -1 in every day slot regardless of what the
			// device reported; only alarmInterface receives the reported schedule values.
			b.setSchedule_enable(1);
			b.setSchedule_sun_0(-1);
			b.setSchedule_sun_1(-1);
			b.setSchedule_sun_2(-1);
			b.setSchedule_mon_0(-1);
			b.setSchedule_mon_1(-1);
			b.setSchedule_mon_2(-1);
			b.setSchedule_thu_0(-1);
			b.setSchedule_thu_1(-1);
			b.setSchedule_thu_2(-1);
			b.setSchedule_wed_0(-1);
			b.setSchedule_wed_1(-1);
			b.setSchedule_wed_2(-1);
			b.setSchedule_tue_0(-1);
			b.setSchedule_tue_1(-1);
			b.setSchedule_tue_2(-1);
			b.setSchedule_fri_0(-1);
			b.setSchedule_fri_1(-1);
			b.setSchedule_fri_2(-1);
			b.setSchedule_sat_0(-1);
			b.setSchedule_sat_1(-1);
			b.setSchedule_sat_2(-1);
			listener.OnResult(did, 0, b);
		}
		if (alarmInterface != null) {
			alarmInterface.callBackAlarmParams(did, motion_armed, motion_sensitivity, input_armed, ioin_level,
					iolinkage, ioout_level, alermpresetsit, mail, snapshot, record, upload_interval, schedule_enable,
					schedule_sun_0, schedule_sun_1, schedule_sun_2, schedule_mon_0, schedule_mon_1, schedule_mon_2,
					schedule_tue_0, schedule_tue_1, schedule_tue_2, schedule_wed_0, schedule_wed_1, schedule_wed_2,
					schedule_thu_0, schedule_thu_1, schedule_thu_2, schedule_fri_0, schedule_fri_1, schedule_fri_2,
					schedule_sat_0, schedule_sat_1, schedule_sat_2);
		}
	}

	public static void setAlarmListener(IRespondListener listener) {
		alarmListener = listener;
	}

	/**
	 * Alarm events are pushed to a persistent listener, which is not cleared here, so repeated
	 * alarms each produce an OnResult with status 1.
	 */
	public void CallBack_AlarmNotify(String did, int alarmTpe, int begin_time, int end_time, int alermFileNo,
			int alermPicNum, int Reserve) {
		Log.i("PPCS", "AlarmNotify did:" + did + " alarmtype:" + alarmTpe);
		if (alarmListener != null) {
			AlarmBean b = new AlarmBean();
			b.setAlarmType(alarmTpe);
			b.setBeginTime(begin_time);
			b.setEndTime(end_time);
			// The picture count is stored as the event index, the file number as the event value,
			// and Reserve as the file ID.
			b.setEventIndex(alermPicNum);
			b.setEventValue(alermFileNo);
			b.setFileID(Reserve);
			alarmListener.OnResult(did, 1, b);
		}
	}

	/**
	 * Only filename, size and index are forwarded; u1, u2, width and height are logged out of the
	 * call.
	 */
	private void CallBack_RecordFileSearchResult(String did, String filename, int filesize, int u1, int u2, int width,
			int height, int index) {
		Log.d(TAG, "CallBack_RecordFileSearchResult did: " + did + " filename: " + filename + " size: " + filesize);
		if (playBackTFInterface != null) {
			playBackTFInterface.callBackRecordFileSearchResult(did, filename, filesize, index);
		}
	}

	public static void setPlayBackVideoDataListener(IVideoDataListener listener) {
		_playBackVideoListener = listener;
	}

	private void CallBack_PlaybackVideoData(String did, byte[] videobuf, int h264Data, int length, int width,
			int height, int timestamp) {
		Log.d(TAG, "CallBack_PlaybackVideoData  len:" + length + " width:" + width + " height:" + height);
		// The playback interface receives the raw frame without the device ID; the listener below
		// receives the same buffer with did but without h264Data or timestamp.
		if (playBackInterface != null) {
			playBackInterface.callBackPlaybackVideoData(videobuf, h264Data, length, width, height, timestamp);
		}
		if(_playBackVideoListener!=null){
			_playBackVideoListener.OnYUVData(did, videobuf, length, width, height);
		}
	}

	private void CallBack_H264Data(String did, byte[] videoBuffer, int frameType, int frameLength) {
		if(_videoListener!=null){
			// OnNALUData takes the length before the frame type, the reverse of this method's
			// argument order.
			_videoListener.OnNALUData(did, videoBuffer, frameLength, frameType);
		}
	}

	public static void setRecordParamListener(IRespondListener listener) {
		_recordParamListener = listener;
	}

	@SuppressWarnings("static-access")
	public void CallBack_RecordSchParams(String did, int record_conver_enable, int record_timer, int record_size,
			int record_time_enable, int record_sch_0, int record_sch_1, int record_sch_2, int record_sch_3,
			int record_sch_4, int record_sch_5, int record_sch_6, int record_sch_7, int record_sch_8, int record_sch_9,
			int record_sch_10, int record_sch_11, int record_sch_12, int record_sch_13, int record_sch_14,
			int record_sch_15, int record_sch_16, int record_sch_17, int record_sch_18, int record_sch_19,
			int record_sch_20, int sdcardstatus,
			int sdcardtotalsize, int sdcardremainsize, int recordmode) {
		Log.i(TAG, "CallBack_RecordSchParams");
		// The one-shot listener gets an SdcardBean with the recording flags and SD card status and
		// sizes, but none of the 21 record_sch slots.
		if (_recordParamListener != null) {
			IRespondListener listener = _recordParamListener;
			_recordParamListener = null;
			SdcardBean b = new SdcardBean();
			b.setDid(did);
			b.setRecord_conver_enable(record_conver_enable);
			b.setRecord_timer(record_timer);
			b.setRecord_size(record_size);
			b.setRecord_time_enable(record_time_enable);
			b.setRecord_sd_status(sdcardstatus);
			b.setSdtotal(sdcardtotalsize);
			b.setSdfree(sdcardremainsize);
			b.setRecordMode(recordmode);
			listener.OnResult(did, 0, b);
		}
		// sCardInterface receives every reported value, including all 21 schedule slots, after the
		// one-shot listener has run.
		if (sCardInterface != null) {
			sCardInterface.callBackRecordSchParams(did, record_conver_enable, record_timer, record_size,
					record_time_enable, record_sch_0, record_sch_1, record_sch_2, record_sch_3, record_sch_4, record_sch_5,
					record_sch_6, record_sch_7, record_sch_8, record_sch_9, record_sch_10, record_sch_11, record_sch_12,
					record_sch_13, record_sch_14, record_sch_15, record_sch_16, record_sch_17, record_sch_18, record_sch_19,
					record_sch_20, sdcardstatus, sdcardtotalsize,
					sdcardremainsize, recordmode);
		}
	}

}
