/*
 * Controls one networked camera through the static EVNet native bridge. The constructor registers
 * the instance with EVNet, requests are packed as little-endian ints or structs and sent with
 * EVNet.Command or EVNet.RequestCustomData, and replies come back through EVNet.OnCommand into
 * OnCommand. OnCommand decodes known replies into shared state (device params, storage and
 * recording state, event ids) and then fires the pending _commandListener once. Query methods
 * store their listener before sending, so it is in place when the reply arrives. Parameter setters
 * change one field of DeviceParams, mark it with a flag value and resend the whole struct.
 */
package com.fendavex.evnet;

import android.util.Log;

import com.fendavex.base.EVBaseDevice;
import com.fendavex.bean.AlarmParamBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.FeedPlanBean;
import com.fendavex.bean.LockBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.listener.IDataListener;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.listener.IVideoDataListener;
import com.fendavex.struct.EVCommandDefs;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import struct.StructException;
import struct.StructPacker;
import struct.StructUnpacker;

public class DCamera extends EVBaseDevice {
	public static final int EV_COMMAND_REQ_PARAMS = 	1;
	public static final int EV_COMMAND_SET_PARAMS = 	2;
	public static final int EV_COMMAND_GET_STORAGE = 	3;
	public static final int EV_COMMAND_TIMING = 		4;
	public static final int EV_COMMAND_START_VIDEO = 	17;
	public static final int EV_COMMAND_STOP_VIDEO = 	18;
	public static final int EV_COMMAND_START_AUDIO = 	19;
	public static final int EV_COMMAND_STOP_AUDIO = 	20;
	public static final int EV_COMMAND_START_TALK = 	21;
	public static final int EV_COMMAND_STOP_TALK = 	22;
	public static final int EV_COMMAND_START_RECORD = 	23;
	public static final int EV_COMMAND_STOP_RECORD = 	24;
	public static final int EV_COMMAND_SNAP = 			25;

	public static final int EV_COMMAND_GET_CAPS = 		0x0101;
	public static final int EV_COMMAND_GET_EVENTS = 	0x0102;
	public static final int EV_COMMAND_DOWN_RECORD = 	0x0103;
	public static final int EV_COMMAND_SEARCH_RECORD = 0x0104;
	public static final int EV_COMMAND_DOWNLOAD_RECORD = 	0x0105;
	public static final int EV_COMMAND_STOP_DOWN_RECORD = 	0x0106;
	public static final int EV_COMMAND_DEL_EVENTS	= 		0x0107;

	private boolean is_down_record = false;

	/**
	 * Registers this instance as EVNet's only camera, so a later DCamera takes over all replies
	 * and notifications from an earlier one.
	 */
	public DCamera(String id, String server, String userName, String password) {
		super(id, server, userName, password);
		EVNet.SetCamera(this);
	}	
	
	/**
	 * Packs each value as a 4-byte little-endian int in argument order, so two values give an
	 * 8-byte payload. On an IOException the stack trace is printed and nothing is sent.
	 */
	private void sendCommand(int command, int... values) {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
        try {
            for (int v : values) {
                packer.writeInt(v);
            }
            byte[] data = packer.toArray();
            EVNet.Command(command, data, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Sends a custom request with no payload and returns the native result unchanged.
	 */
	private int sendCustomRequest(int command){
		return EVNet.RequestCustomData(command, null, 0);
	}
	
	/**
	 * Packs the values the same way as sendCommand but sends them through RequestCustomData.
	 * Returns the native result, or 0 if packing throws before the request goes out. A call with
	 * only a command resolves to the no-payload overload above, because Java prefers the
	 * non-varargs match.
	 */
	private int sendCustomRequest(int command, int... values){
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		int result = 0;
		try{
			for (int v : values) {
	            packer.writeInt(v);
	        }
	        byte[] data = packer.toArray();
	        result = EVNet.RequestCustomData(command, data, data.length);	        
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void StartAudio() {
	}

	@Override
	public void StopAudio() {
	}

	@Override
	public void StartTalk() {
	}

	@Override
	public void StopTalk() {
	}

	@Override
	public void TalkAudioData(byte[] pcm, int nLen,
			byte[] byEncBuf, int nArraySize) {
	}

	public void OnNotify(int type, int value){
	}
	
	/**
	 * Fills DeviceParams in place from the reply. Later setters then resend the device's current
	 * values with only their one field changed.
	 */
	private void onParams(StructUnpacker unpacker){
		try {
			unpacker.readObject(DeviceParams);
		} catch (StructException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes the storage state and derives the recording start in seconds since the epoch. For
	 * example, a reported duration of 120 at a clock of 1,000,000,000,000 ms gives 1,000,000,000 -
	 * 120 = 999,999,880.
	 */
	private void onStorage(StructUnpacker unpacker){
		try{
			unpacker.readObject(_storageStateStruct);
			if(_storageStateStruct.record_state > 0){
				_isRecording = true;
				long tick = new Date().getTime();
				// Durations below 0 or above 3600 seconds count as 0, so the start time becomes
				// the current second.
				if(_storageStateStruct.record_duration < 0) _storageStateStruct.record_duration = 0;
				if(_storageStateStruct.record_duration > 3600) _storageStateStruct.record_duration = 0;
				_startRecordTime = (int)(tick/1000 - _storageStateStruct.record_duration );
			}else{
				_isRecording = false;
			}
		}catch(StructException e){
			e.printStackTrace();
		}
	}

	/**
	 * Stores data1 as the event file id. It then passes data0, together with the reply's own
	 * command, to the event-info listener, which stays set for later replies.
	 */
	private void onEventInfo(StructUnpacker unpacker){
		try{
			EVCommandDefs.EVCommonResp resp = new EVCommandDefs.EVCommonResp();
			unpacker.readObject(resp);
			_eventFileID =  resp.data1;
			Log.i("Event", String.format("total:%d id:%d", resp.data0, _eventFileID));
            if(_queryEventInfoListener != null){
                _queryEventInfoListener.OnResult(getID(), resp.command, resp.data0);
            }
		}catch(StructException e){
			e.printStackTrace();
		}

	}

	/**
	 * Reads only the first int of the payload. A value of 1 calls no listener, and any other value
	 * is passed as the result to the query-event listener.
	 */
	private void onEvent(StructUnpacker unpacker){
		try {
			int len = unpacker.readInt();
			if(len != 1){
				if(_queryEventListener != null){
					_queryEventListener.OnResult(this.getID(), 0, len);
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Every device reply enters here, and any reply marks the device connected.
	 */
	public void OnCommand(int command, byte[] data, int len) {
		_isConnected = true;
		Log.i("EVNet", String.format("OnCommand:0x%X len:%d", command, len));
		StructUnpacker unpacker = null;
		
		// The unpacker is built only for a non-empty payload. Otherwise no handler runs.
		if(len > 0){
			unpacker = new StructUnpacker(data, ByteOrder.LITTLE_ENDIAN);
		}
		
		if(unpacker != null) switch(command){
		case EV_COMMAND_REQ_PARAMS:
			onParams(unpacker);
			break;
		case EV_COMMAND_GET_STORAGE:
			onStorage(unpacker);
			break;
		case EVCommandDefs.CMD_EVENT_INFO:
			onEventInfo(unpacker);
			break;
		case EVCommandDefs.CMD_QUERY_EVENT:
			onEvent(unpacker);
			break;
		}
		// The pending listener is cleared before it is called. It therefore fires once, for
		// whichever reply arrives first, whatever its command, and a listener set inside the
		// callback is kept.
		if(_commandListener != null){
			IRespondListener listener = _commandListener;
			_commandListener = null;
			listener.OnResult(this.getID(), command, 0);
		}
	}

	@Override
	public void Start(IRespondListener listener) {
		// Not connected until the device's first command, which also calls the listener.
		_isConnected = false;
		_commandListener = listener;
		EVNet.Initial();
	}
	
	/**
	 * Sets no listener, unlike the overload above. Any listener stored earlier still fires on the
	 * next reply.
	 */
	@Override
	public void Start(){
		_isConnected = false;
		EVNet.Initial();
	}

	@Override
	public void Stop() {
		EVNet.Deinitial();
	}

	@Override
	public void StartVideo(IVideoDataListener listener) {
		// Stores the listener before the native stream starts; StopVideo clears it again.
		_videoListener = listener;
		EVNet.StartVideo();
	}
	
	@Override
	public void StartVideo(){
		EVNet.StartVideo();
	}

	@Override
	public void StopVideo() {
		_videoListener = null;
		EVNet.StopVideo();
	}
	/**
	 * The listener fires after onStorage has updated the recording fields, because OnCommand
	 * decodes the reply before notifying.
	 */
	@Override
	public void querystorageState(IRespondListener listener) {
		_commandListener = listener;
		EVNet.Command(EV_COMMAND_GET_STORAGE, null, 0);
	}

	@Override
	public void snapShot(IRespondListener listener) {
		EVNet.Command(EV_COMMAND_SNAP, null, 0);
	}

	public void SaveEvent() {
	}

	@Override
	public void startRecord(IRespondListener listener) {
		// The start time stays 0 until a later storage reply sets it from the reported duration.
		_startRecordTime = 0;
		EVNet.Command(EV_COMMAND_START_RECORD, null, 0);
	}

	@Override
	public void stopRecord(IRespondListener listener) {
		EVNet.Command(EV_COMMAND_STOP_RECORD, null, 0);
	}
	
	private void searchEvents(int from, int count, IRespondListener listener){
		_searchEventsListener = listener;
		try{
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			EVCommandDefs.EVSearchEventReq req = new EVCommandDefs.EVSearchEventReq();
			req.begin_index = from;
			req.end_index = 0;
			packer.writeObject(req);
			// The request bytes come from MakeSearchEventReqPacket, built from the start index and
			// count.
			byte[] data  = EVCommandDefs.MakeSearchEventReqPacket(from, count, 0, 1);
			EVNet.Command(EV_COMMAND_GET_EVENTS, data, data.length);		
		}catch(StructException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends only the command; the event count and file id come back through onEventInfo.
	 */
	@Override
	public void queryEventInfo(IRespondListener listener) {
		_queryEventInfoListener = listener;
		EVNet.Command(EVCommandDefs.CMD_EVENT_INFO, null, 0);
	}

	@Override
	public void delEvents(int[] indexs, IRespondListener listener) {
		// The payload is the count followed by each index as a little-endian int, so {3, 7}
		// becomes the three ints 2, 3, 7.
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		try{
			packer.writeInt(indexs.length);
			packer.writeIntArray(indexs, indexs.length);
			byte[] data = packer.toArray();
			EVNet.Command(EV_COMMAND_DEL_EVENTS, data, data.length);
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Registers a progress listener on EVNet with this camera as the sender. Progress is only
	 * logged, and only while downRecordListener is set.
	 */
	@Override
	public void queryRecord(String fileName, int start, int end,
			IDownloadListener listener) {
		downRecordListener = listener;
		EVNet.SetDownProgressListener(this, new EVNet.IProgressListener() {

			@Override
			public void OnProgress(Object sender, int current, int total) {
				DCamera camera = (DCamera)sender;
				if(camera.downRecordListener != null){
					Log.i("DownRecord", String.format(" %d -> %d", current, total));
				}
			}
		});
		
	}

	@Override
	public void stopQueryRecord(IDownloadListener listener) {
	}

	@Override
	public void ctrlCommand(byte[] data, int dataType, IDataListener listener) {
	}

	@Override
	public void upgradeCheck(IRespondListener listener) {
	}

	@Override
	public void upgradeDevice(IRespondListener listener) {
	}

	@Override
	public void reboot() {
	}


	/**
	 * Serialises the whole DeviceParams struct and sends it with EV_COMMAND_SET_PARAMS. Callers
	 * set flag first to mark which field changed.
	 */
	private void SetParams(){
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		try {
			packer.writeObject(DeviceParams);
			byte[] data = packer.toArray();
			Log.i("EVNet", String.format("SetParams len:%d", data.length));
			EVNet.Command(EV_COMMAND_SET_PARAMS, data, data.length);
		} catch (StructException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends only when the value differs from the cached one, using flag 8. The contrast, OSD and
	 * rotate setters follow the same pattern with flags 16, 2 and 4.
	 */
	@Override
	public void setBrightness(int brightness, IRespondListener listener) {
		if(brightness != DeviceParams.brightness){
			DeviceParams.brightness = brightness;
			DeviceParams.flag = 8;
			SetParams();
		}
	}

	@Override
	public void setContrast(int contrast, IRespondListener listener) {
		if(contrast != DeviceParams.contrast){
			DeviceParams.contrast = contrast;
			DeviceParams.flag = 16;
			SetParams();
		}
	}

	@Override
	public void setShowOSD(int showOSD, IRespondListener listener) {
		if(showOSD != DeviceParams.date_code){
			// The OSD setting is stored in date_code, narrowed to a short.
			DeviceParams.date_code = (short)showOSD;
			DeviceParams.flag = 2;
			SetParams();
		}
	}

	@Override
	public void setRotate(int rotate, IRespondListener listener) {
		if(rotate != DeviceParams.rotate){
			DeviceParams.rotate = (short)rotate;
			DeviceParams.flag = 4;
			SetParams();
		}
	}

	@Override
	public void startPair(IRespondListener listener) {
	}

	@Override
	public void queryParams(IRespondListener listener) {
		_commandListener = listener;
		EVNet.Command(EV_COMMAND_REQ_PARAMS, null, 0);
	}

	@Override
	public void formatTF(IRespondListener listener) {
	}

	@Override
	public void queryLockParam(IRespondListener listener) {
	}

	@Override
	public void setLockParam(LockBean lockBean, IRespondListener listener) {
	}

	@Override
	public void queryFeedParam(IRespondListener listener) {
	}

	@Override
	public void setFeedParam(int feed, IRespondListener listener) {
	}

	@Override
	public void queryFeedPlan(IRespondListener listener) {
	}

	@Override
	public void setFeedPlan(FeedPlanBean feedPlanBean,
			IRespondListener listener) {
	}

	@Override
	public void queryLightValue(IRespondListener listener) {
	}

	@Override
	public void setLightValue(int status, int value, IRespondListener listener) {
	}

	@Override
	public void queryTimeParam(IRespondListener listener) {
	}

	@Override
	public void setTimeParam(DateBean dateBean, IRespondListener listener) {
	}

	/**
	 * Always sends with flag 1, even when the name is unchanged, unlike the other setters.
	 */
	@Override
	public void setWiFiName(String wifiName, IRespondListener listener) {
		DeviceParams.WiFiName.setString(wifiName);
		DeviceParams.flag = 1;
		SetParams();
	}

	@Override
	public void setLanguage(int language, IRespondListener listener) {
	}

	@Override
	public void queryWiFiParam(IRespondListener listener) {
	}

	@Override
	public void setWiFiParam(WifiBean wifiBean, IRespondListener listener) {
	}

	@Override
	public void queryDeviceInfo(IRespondListener listener) {
	}

	@Override
	public void queryEventList(int start_index, int event_flag, IRespondListener listener) {
		_queryEventsListener = listener;
		// Sends EV_COMMAND_GET_EVENTS as a custom request without a payload.
		sendCustomRequest(EV_COMMAND_GET_EVENTS);
	}


	/**
	 * Sends the file id as a single-int payload. The answer is handled by onEvent when a
	 * CMD_QUERY_EVENT reply reaches OnCommand.
	 */
	@Override
	public void queryEvent(String date, int fileID, IRespondListener listener) {
		_queryEventListener = listener;
		Log.i("EVNet", String.format("queryEvent index:%d", fileID));
		sendCustomRequest(EVCommandDefs.CMD_QUERY_EVENT, fileID);
	}

	@Override
	public void setTime() {
		// device clock in seconds plus the raw timezone offset in seconds
		int offset = TimeZone.getDefault().getRawOffset() / 1000;
		// For example, a UTC+8 zone has a raw offset of 28,800,000 ms, which is sent as 28800.
		// getRawOffset leaves out daylight saving.
		sendCommand(EV_COMMAND_TIMING, (int)(Calendar.getInstance().getTimeInMillis() / 1000), offset);
	}

	@Override
	public void setSensor(int sensor, IRespondListener listener) {
	}

	@Override
	public void scanWiFi(IRespondListener listener) {
	}

	@Override
	public void queryWifiResult(IRespondListener listener) {
	}

	@Override
	public void bellAnswer() {
	}

	@Override
	public void bellHangup() {
	}

	@Override
	public void PTZControl(int command, IRespondListener listener) {
	}

	@Override
	public void openLock(String password, IRespondListener listener) {
	}

	@Override
	public void queryLCDText(IRespondListener listener) {
	}

	@Override
	public void setLCDText(String text, IRespondListener listener) {
	}

	@Override
	public void writeFeedSoundData(int offset, int totalLen, int currentLen,
			byte[] data, IRespondListener listener) {
	}

	@Override
	public void setStatus(int status) {
	}

	@Override
	public void setRecordParam(SdcardBean sdcardBean, IRespondListener listener) {
	}

	@Override
	public void queryRecordParam(IRespondListener listener) {
	}

	@Override
	public void queryAlarmParam(IRespondListener listener) {
	}

	@Override
	public void setAlarmParam(AlarmParamBean alarmParamBean,
			IRespondListener listener) {
	}

	@Override
	public void queryDeviceStatus(IRespondListener listener) {
	}

	@Override
	public void setVideoQuality(int quality) {
	}

	@Override
	public void modifyPassword(String user, String oldPwd,
			String newPwd, IRespondListener listener) {
	}

	@Override
	public void putDeviceName(String name, IRespondListener listener) {
	}

	@Override
	public void putTag(String key, Object obj) {
	}

	@Override
	public Object getTag(String key) {
		return null;
	}

	@Override
	public void StopPlayBack() {
	}

	@Override
	public void StartPlayBack(String fileName) {
	}

}
