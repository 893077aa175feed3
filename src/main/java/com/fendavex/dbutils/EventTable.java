package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The events of each did as the device lists them: file_id is the device's event file, event_index
 * the event's place in it, eventtime in epoch seconds, record_index the linked recording (-1 when
 * none) and picture the local picture path (null until downloaded). Positions count in one order:
 * newest eventtime first, then newest id.
 */
public class EventTable {
	public static final String KEY_ID       = "id";
	public static final String KEY_DID      = "did";
	public static final String FILE_ID      = "file_id";
	public static final String EVENT_INDEX  = "event_index";
	public static final String EVENT_TYPE   = "eventtype";
	public static final String EVENT_TIME   = "eventtime";
	public static final String RECORD_INDEX = "record_index";
	public static final String PICTURE      = "picture";

	public static final String DATABASE_TABLE   = "event";

	private static final String ORDER = EVENT_TIME + " desc, " + KEY_ID + " desc";

	private static final String CREATE_TABLE =  String.format(
			"create table %s (" +
					"%s integer primary key autoincrement, " +
					"%s text not null," +
					"%s int," +
					"%s int," +
					"%s int," +
					"%s int," +
					"%s int default -1," +
					"%s text);",
			DATABASE_TABLE,
			KEY_ID,
			KEY_DID,
			FILE_ID,
			EVENT_INDEX,
			EVENT_TYPE,
			EVENT_TIME,
			RECORD_INDEX,
			PICTURE);

	public static void CreateTable(SQLiteDatabase database) {
		if(database == null)
			return;
		database.execSQL(CREATE_TABLE);
	}

	/**
	 * Inserts the event unless the did already has it (same file_id and event_index). Returns 1
	 * when it already existed and 0 when inserted.
	 */
	public static int Save(Context context, String did, int fileId, int eventIndex, int eventType,
						   int eventTime, int recordIndex) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);
		String[] key = new String[] {did, String.valueOf(fileId), String.valueOf(eventIndex)};
		Cursor cursor = database.query(DATABASE_TABLE, new String[] {KEY_ID},
				KEY_DID + "=? and " + FILE_ID + "=? and " + EVENT_INDEX + "=?", key, null, null, null);
		boolean isExist = cursor.moveToNext();
		cursor.close();
		if(!isExist) {
			ContentValues args = new ContentValues();
			args.put(KEY_DID, did);
			args.put(FILE_ID, fileId);
			args.put(EVENT_INDEX, eventIndex);
			args.put(EVENT_TYPE, eventType);
			args.put(EVENT_TIME, eventTime);
			args.put(RECORD_INDEX, recordIndex);
			database.insert(DATABASE_TABLE, null, args);
		}
		database.close();
		return isExist?1:0;
	}

	/** The rows of did whose type is in types, in the fixed order. */
	private static Cursor query(SQLiteDatabase database, String did, List<Integer> types) {
		String[] args = new String[types.size() + 1];
		args[0] = did;
		for(int i=0; i<types.size(); ++i) {
			args[i+1] = String.valueOf(types.get(i));
		}
		String in = TextUtils.join(",", Collections.nCopies(types.size(), "?"));
		return database.query(DATABASE_TABLE, null,
				KEY_DID + "=? and " + EVENT_TYPE + " in (" + in + ")", args, null, null, ORDER);
	}

	private static Map<String, String> toMap(Cursor cursor) {
		Map<String, String> map = new HashMap<String, String>();
		for(int i=0; i<cursor.getColumnCount(); ++i) {
			map.put(cursor.getColumnName(i), cursor.getString(i));
		}
		return map;
	}

	public static int count(Context context, String did, List<Integer> types) {
		SQLiteDatabase database = DBHelper.getReadableDB(context);
		Cursor cursor = query(database, did, types);
		int count = cursor.getCount();
		cursor.close();
		database.close();
		return count;
	}

	/** The row at pos in the fixed order, or null when pos is out of range. */
	public static Map<String, String> getAt(Context context, String did, List<Integer> types, int pos) {
		SQLiteDatabase database = DBHelper.getReadableDB(context);
		Cursor cursor = query(database, did, types);
		Map<String, String> map = cursor.moveToPosition(pos) ? toMap(cursor) : null;
		cursor.close();
		database.close();
		return map;
	}

	/** The position of row keyId in the fixed order, or -1 when it is not there. */
	public static int getOffset(Context context, String did, List<Integer> types, int keyId) {
		SQLiteDatabase database = DBHelper.getReadableDB(context);
		Cursor cursor = query(database, did, types);
		int offset = -1;
		while(cursor.moveToNext()) {
			if(cursor.getInt(cursor.getColumnIndex(KEY_ID)) == keyId) {
				offset = cursor.getPosition();
				break;
			}
		}
		cursor.close();
		database.close();
		return offset;
	}

	/** The row keyId, of did or of any did when did is null; null when there is none. */
	public static Map<String, String> getByKeyID(Context context, String did, int keyId) {
		SQLiteDatabase database = DBHelper.getReadableDB(context);
		Cursor cursor = did == null
				? database.query(DATABASE_TABLE, null, KEY_ID + "=?",
						new String[] {String.valueOf(keyId)}, null, null, null)
				: database.query(DATABASE_TABLE, null, KEY_ID + "=? and " + KEY_DID + "=?",
						new String[] {String.valueOf(keyId), did}, null, null, null);
		Map<String, String> map = cursor.moveToFirst() ? toMap(cursor) : null;
		cursor.close();
		database.close();
		return map;
	}

	/** The ids of the events older than days days. */
	public static List<Integer> getHistory(Context context, int days) {
		long before = new Date().getTime()/1000 - days*24L*60*60;
		SQLiteDatabase database = DBHelper.getReadableDB(context);
		Cursor cursor = database.query(DATABASE_TABLE, new String[] {KEY_ID},
				EVENT_TIME + "<?", new String[] {String.valueOf(before)}, null, null, ORDER);
		List<Integer> list = new ArrayList<Integer>();
		while(cursor.moveToNext()) {
			list.add(cursor.getInt(0));
		}
		cursor.close();
		database.close();
		return list;
	}

	/** Stores the downloaded picture of event eventIndex in file fileId. */
	public static void Update(Context context, String did, int fileId, int eventIndex, String picturePath) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);
		ContentValues args = new ContentValues();
		args.put(PICTURE, picturePath);
		database.update(DATABASE_TABLE, args,
				KEY_DID + "=? and " + FILE_ID + "=? and " + EVENT_INDEX + "=?",
				new String[] {did, String.valueOf(fileId), String.valueOf(eventIndex)});
		database.close();
	}

	public static void Delete(Context context, String did) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);
		database.delete(DATABASE_TABLE, KEY_DID + "=?", new String[] {did});
		database.close();
	}

	public static void Delete(Context context, int keyId) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);
		database.delete(DATABASE_TABLE, KEY_ID + "=?", new String[] {String.valueOf(keyId)});
		database.close();
	}

	public static int getKeyID(Map<String, String> event) {
		return Integer.parseInt(event.get(KEY_ID));
	}

	public static String getDID(Map<String, String> event) {
		return event.get(KEY_DID);
	}

	public static int getFileID(Map<String, String> event) {
		return Integer.parseInt(event.get(FILE_ID));
	}

	public static int getEventIndex(Map<String, String> event) {
		return Integer.parseInt(event.get(EVENT_INDEX));
	}

	public static int getEventType(Map<String, String> event) {
		return Integer.parseInt(event.get(EVENT_TYPE));
	}

	/** Seconds since the epoch. */
	public static int getEventTime(Map<String, String> event) {
		return Integer.parseInt(event.get(EVENT_TIME));
	}

	public static int getRecordIndex(Map<String, String> event) {
		return Integer.parseInt(event.get(RECORD_INDEX));
	}

	public static String getPicturePath(Map<String, String> event) {
		return event.get(PICTURE);
	}
}
