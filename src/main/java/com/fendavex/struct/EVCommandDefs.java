package com.fendavex.struct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import struct.CString;
import struct.StructClass;
import struct.StructField;

/**
 * Payload structs of the evnet commands, packed little-endian without padding.
 */
public class EVCommandDefs {

	/**
	 * Reply to command 1 and payload of command 2. flag marks the changed field: 1 WiFiName,
	 * 2 date_code, 4 rotate, 8 brightness, 16 contrast.
	 */
	@StructClass
	public static class DeviceParams {
		@StructField(order = 0)
		public int flag;
		@StructField(order = 1)
		public int brightness;
		@StructField(order = 2)
		public int contrast;
		@StructField(order = 3)
		public short date_code;
		@StructField(order = 4)
		public short rotate;
		@StructField(order = 5)
		public CString WiFiName = new CString(32);
	}

	/** Reply to command 3; record_duration in seconds. */
	@StructClass
	public static class EVStorageState {
		@StructField(order = 0)
		public int record_state;
		@StructField(order = 1)
		public int record_duration;
	}

	/** Reply to the event info command (264). */
	@StructClass
	public static class EVCommonResp {
		@StructField(order = 0)
		public int command;
		@StructField(order = 1)
		public int data0;
		@StructField(order = 2)
		public int data1;
	}

	@StructClass
	public static class EVSearchEventReq {
		@StructField(order = 0)
		public int begin_index;
		@StructField(order = 1)
		public int end_index;
	}

	/**
	 * Payload of the event search command: the four values as little-endian ints.
	 */
	public static byte[] MakeSearchEventReqPacket(int from, int count, int type, int flag) {
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(from).putInt(count).putInt(type).putInt(flag).array();
	}

	// PPCS command ids (request and reply share the id). Replies are EVCommonResp with data0 = result
	// (0 = success) unless noted. 1 REQ_PARAMS -> DeviceParams (rotate = mirror bits), 2 SET_PARAMS,
	// 4 TIMING (now_s, tz_s), 0x102 GET_EVENTS (MakeSearchEventReqPacket) -> int count + count EVRecordInfo,
	// 0x105 DOWNLOAD_RECORD (index, offset) -> custom data EVDataHead + bytes, 0x106 STOP_DOWN_RECORD,
	// 0x108 EVENT_INFO -> data0 total, 0x10A QUERY_EVENT (index) -> data0 record id or -1, data1 length, JPEG.
	public static final int CMD_REQ_PARAMS = 1, CMD_SET_PARAMS = 2, CMD_TIMING = 4, CMD_GET_EVENTS = 0x102,
			CMD_DOWNLOAD_RECORD = 0x105, CMD_STOP_DOWN_RECORD = 0x106, CMD_EVENT_INFO = 0x108, CMD_QUERY_EVENT = 0x10A;
	// (int) ptz / language / quality; no data: reboot, pair, format, upgrade check / upgrade, answer, hangup, stop
	// playback; GET_LOCK -> data0 open time; SET_LOCK, OPEN_LOCK (EVLockParam) -> OPEN_LOCK data0 0 or 2,
	// data1 countdown; GET_LCD -> EVText; SET_LCD, SET_NAME (EVText); GET_INFO -> EVDeviceInfo;
	// GET_CALL -> data0 calling, data1 answered (also pushed as door bell command: data0 call state 0/1/2);
	// START_PLAYBACK (index).
	public static final int CMD_PTZ = 0x301, CMD_LANGUAGE = 0x302, CMD_QUALITY = 0x303, CMD_REBOOT = 0x304,
			CMD_PAIR = 0x305, CMD_FORMAT = 0x306, CMD_GET_LOCK = 0x307, CMD_SET_LOCK = 0x308, CMD_OPEN_LOCK = 0x309,
			CMD_GET_LCD = 0x30A, CMD_SET_LCD = 0x30B, CMD_SET_NAME = 0x30C, CMD_GET_INFO = 0x30D,
			CMD_UPGRADE_CHECK = 0x30E, CMD_UPGRADE = 0x30F, CMD_GET_CALL = 0x310, CMD_ANSWER = 0x311,
			CMD_HANGUP = 0x312, CMD_START_PLAYBACK = 0x313, CMD_STOP_PLAYBACK = 0x314;

	@StructClass
	public static class EVLockParam {
		@StructField(order = 0)
		public int open_time;
		@StructField(order = 1)
		public CString old_pwd = new CString(32);
		@StructField(order = 2)
		public CString new_pwd = new CString(32);
	}

	@StructClass
	public static class EVText {
		@StructField(order = 0)
		public CString text = new CString(128);
	}

	@StructClass
	public static class EVDeviceInfo {
		@StructField(order = 0)
		public int have_upgrade;
		@StructField(order = 1)
		public CString version = new CString(32);
		@StructField(order = 2)
		public CString upgrade_version = new CString(32);
		@StructField(order = 3)
		public CString server = new CString(64);
		@StructField(order = 4)
		public CString path = new CString(128);
	}

	/** One event of GET_EVENTS; size (bytes) and duration (seconds) of its recording, 0 for none. */
	@StructClass
	public static class EVRecordInfo {
		@StructField(order = 0)
		public int index;
		@StructField(order = 1)
		public int type;
		@StructField(order = 2)
		public int time;
		@StructField(order = 3)
		public int size;
		@StructField(order = 4)
		public CString name = new CString(32);
		@StructField(order = 5)
		public int duration;
	}

	/** Head of each custom data block of a record download; len bytes of the file follow. */
	@StructClass
	public static class EVDataHead {
		@StructField(order = 0)
		public int index;
		@StructField(order = 1)
		public int offset;
		@StructField(order = 2)
		public int total;
		@StructField(order = 3)
		public int len;
	}
}
