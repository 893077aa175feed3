package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The device recordings linked to events: a recording is known by did, file_id and record_index
 * (as the EventTable rows carry them). duration is in seconds; have_local is 1 once the file has
 * been downloaded to filepath.
 */
public class RecordTable {
	public static final String KEY_ID       = "id";
	public static final String KEY_DID      = "did";
	public static final String FILE_ID      = "file_id";
	public static final String RECORD_INDEX = "record_index";
	public static final String DURATION     = "duration";
	public static final String HAVE_LOCAL   = "have_local";
	public static final String FILE_PATH    = "filepath";

	public static final String DATABASE_TABLE   = "record";

	private static final String WHERE = KEY_DID + "=? and " + FILE_ID + "=? and " + RECORD_INDEX + "=?";

	private static final String CREATE_TABLE =  String.format(
			"create table %s (" +
					"%s integer primary key autoincrement, " +
					"%s text not null," +
					"%s int," +
					"%s int," +
					"%s int default 0," +
					"%s int default 0," +
					"%s text);",
			DATABASE_TABLE,
			KEY_ID,
			KEY_DID,
			FILE_ID,
			RECORD_INDEX,
			DURATION,
			HAVE_LOCAL,
			FILE_PATH);

	public static void CreateTable(SQLiteDatabase database) {
		if(database == null)
			return;
		database.execSQL(CREATE_TABLE);
	}

	private static String[] key(String did, int fileId, int recordIndex) {
		return new String[] {did, String.valueOf(fileId), String.valueOf(recordIndex)};
	}

	private static ContentValues local(String filePath) {
		ContentValues args = new ContentValues();
		args.put(FILE_PATH, filePath);
		args.put(HAVE_LOCAL, 1);
		return args;
	}

	/**
	 * Adds a recording not yet downloaded, unless it is already stored. Returns 1 when it
	 * already existed and 0 when inserted.
	 */
	public static int Save(Context context, String did, int fileId, int recordIndex, int duration) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);
		Cursor cursor = database.query(DATABASE_TABLE, new String[] {KEY_ID}, WHERE,
				key(did, fileId, recordIndex), null, null, null);
		boolean isExist = cursor.moveToNext();
		cursor.close();
		if(!isExist) {
			ContentValues args = new ContentValues();
			args.put(KEY_DID, did);
			args.put(FILE_ID, fileId);
			args.put(RECORD_INDEX, recordIndex);
			args.put(DURATION, duration);
			database.insert(DATABASE_TABLE, null, args);
		}
		database.close();
		return isExist?1:0;
	}

	/** The recording as a map from column name to value, or null when it is not stored. */
	public static Map<String, String> get(Context context, String did, int fileId, int recordIndex) {
		SQLiteDatabase database = DBHelper.getReadableDB(context);
		Cursor cursor = database.query(DATABASE_TABLE, null, WHERE, key(did, fileId, recordIndex),
				null, null, null);
		Map<String, String> map = null;
		if(cursor.moveToFirst()) {
			map = new HashMap<String, String>();
			for(int i=0; i<cursor.getColumnCount(); ++i) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
		cursor.close();
		database.close();
		return map;
	}

	/** After a download: stores the local file, adding the recording when it was not stored. */
	public static void Update(Context context, String did, int fileId, int recordIndex, String filePath) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);
		ContentValues args = local(filePath);
		if(database.update(DATABASE_TABLE, args, WHERE, key(did, fileId, recordIndex)) == 0) {
			args.put(KEY_DID, did);
			args.put(FILE_ID, fileId);
			args.put(RECORD_INDEX, recordIndex);
			database.insert(DATABASE_TABLE, null, args);
		}
		database.close();
	}

	/** After a download: stores the local file of row keyId. */
	public static void update(Context context, int keyId, String filePath) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);
		database.update(DATABASE_TABLE, local(filePath), KEY_ID + "=?",
				new String[] {String.valueOf(keyId)});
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

	public static int getKeyID(Map<String, String> record) {
		return Integer.parseInt(record.get(KEY_ID));
	}

	/** null for a null record. */
	public static String getVideoPath(Map<String, String> record) {
		return record == null ? null : record.get(FILE_PATH);
	}

	public static int getDuration(Map<String, String> record) {
		return Integer.parseInt(record.get(DURATION));
	}

	public static int getHaveLocal(Map<String, String> record) {
		return Integer.parseInt(record.get(HAVE_LOCAL));
	}
}
