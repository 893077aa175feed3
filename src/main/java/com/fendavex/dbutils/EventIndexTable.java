package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One row per did: the id of the device's current event file, the file_id of its EventTable and
 * RecordTable rows.
 */
public class EventIndexTable {
	public static final String KEY_ID       = "id";
	public static final String KEY_DID      = "did";
	public static final String FILE_ID      = "file_id";

	public static final String DATABASE_TABLE   = "event_index";

	private static final String CREATE_TABLE =  String.format(
			"create table %s (" +
					"%s integer primary key autoincrement, " +
					"%s text not null," +
					"%s int);",
			DATABASE_TABLE,
			KEY_ID,
			KEY_DID,
			FILE_ID);

	public static void CreateTable(SQLiteDatabase database) {
		if(database == null)
			return;
		database.execSQL(CREATE_TABLE);
	}

	/** Stores the event file id of did, replacing the one stored before. */
	public static void Save(Context context, String did, int fileId) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);
		ContentValues args = new ContentValues();
		args.put(KEY_DID, did);
		args.put(FILE_ID, fileId);
		if(database.update(DATABASE_TABLE, args, KEY_DID + "=?", new String[] {did}) == 0) {
			database.insert(DATABASE_TABLE, null, args);
		}
		database.close();
	}

	/** The event file id of did, or -1 when none is stored. */
	public static int getEventFileID(Context context, String did) {
		SQLiteDatabase database = DBHelper.getReadableDB(context);
		Cursor cursor = database.query(DATABASE_TABLE, new String[] {FILE_ID}, KEY_DID + "=?",
				new String[] {did}, null, null, null);
		int fileId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		database.close();
		return fileId;
	}
}
