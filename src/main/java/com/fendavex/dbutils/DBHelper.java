package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app database: cameras, the "picture" and "video" tables of local snapshots and recordings,
 * and the tables of the other classes of this package.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "fendavex.db";
	private static final int DATABASE_VERSION = 1;

	public static final String CAMERA_TABLE = "camera";
	public static final String KEY_ID       = "id";
	public static final String KEY_NAME     = "name";
	public static final String KEY_DID      = "did";
	public static final String KEY_USER     = "user";
	public static final String KEY_PWD      = "pwd";
	public static final String ALARM_COUNT  = "alarmcount";
	public static final String KEY_FILEPATH = "filepath";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(String.format("create table %s (%s integer primary key autoincrement, %s text, "
				+ "%s text not null, %s text, %s text, %s int default 0);",
				CAMERA_TABLE, KEY_ID, KEY_NAME, KEY_DID, KEY_USER, KEY_PWD, ALARM_COUNT));
		for (String table : new String[] {"picture", "video"}) {
			db.execSQL(String.format("create table %s (%s integer primary key autoincrement, "
					+ "%s text not null, %s text not null, %s text);",
					table, KEY_ID, KEY_DID, KEY_FILEPATH, KEY_NAME));
		}
		EventReceiveTable.CreateTable(db);
		PetsInfoTable.CreateTable(db);
		EventTable.CreateTable(db);
		RecordTable.CreateTable(db);
		EventIndexTable.CreateTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each call opens its own helper, so the caller may close the database it gets without
	 * touching anyone else's.
	 */
	public static SQLiteDatabase getWritableDB(Context context) {
		return new DBHelper(context).getWritableDatabase();
	}

	public static SQLiteDatabase getReadableDB(Context context) {
		return new DBHelper(context).getReadableDatabase();
	}

	/**
	 * A helper for one screen; the screen closes it when done, so every call gives a new one.
	 */
	public static DBHelper getInstance(Context context) {
		return new DBHelper(context);
	}

	/** Updates name, user and password when the did is already stored, otherwise adds a row. */
	public static void addCamera(Context context, String name, String did, String user, String pwd) {
		SQLiteDatabase database = getWritableDB(context);
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_DID, did);
		args.put(KEY_USER, user);
		args.put(KEY_PWD, pwd);
		if (database.update(CAMERA_TABLE, args, KEY_DID + "=?", new String[] {did}) == 0) {
			database.insert(CAMERA_TABLE, null, args);
		}
		database.close();
	}

	/** Changes name and password; the user is kept. */
	public static void updateCameraUser(Context context, String did, String name, String pwd) {
		SQLiteDatabase database = getWritableDB(context);
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_PWD, pwd);
		database.update(CAMERA_TABLE, args, KEY_DID + "=?", new String[] {did});
		database.close();
	}

	public static void deleteCamera(Context context, String did) {
		SQLiteDatabase database = getWritableDB(context);
		database.delete(CAMERA_TABLE, KEY_DID + "=?", new String[] {did});
		database.close();
	}

	public static void clearAlarmCount(Context context, String did) {
		SQLiteDatabase database = getWritableDB(context);
		ContentValues args = new ContentValues();
		args.put(ALARM_COUNT, 0);
		database.update(CAMERA_TABLE, args, KEY_DID + "=?", new String[] {did});
		database.close();
	}

	/** One map per camera with keys name, did, user and pwd, in the order they were added. */
	public static List<Map<String, String>> getAllCameras(Context context) {
		SQLiteDatabase database = getReadableDB(context);
		Cursor cursor = database.query(CAMERA_TABLE, new String[] {KEY_NAME, KEY_DID, KEY_USER, KEY_PWD},
				null, null, null, null, KEY_ID);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); ++i) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
			list.add(map);
		}
		cursor.close();
		database.close();
		return list;
	}

	/** type is the table: "picture" or "video". */
	public void createVideoOrPic(String did, String path, String type, String name) {
		ContentValues args = new ContentValues();
		args.put(KEY_DID, did);
		args.put(KEY_FILEPATH, path);
		args.put(KEY_NAME, name);
		getWritableDatabase().insert(type, null, args);
	}

	public Cursor queryAllVideo(String did) {
		return queryAll("video", did);
	}

	public Cursor queryAllPicture(String did) {
		return queryAll("picture", did);
	}

	private Cursor queryAll(String table, String did) {
		return getReadableDatabase().query(table, null, KEY_DID + "=?", new String[] {did},
				null, null, KEY_ID);
	}

	public boolean deleteVideoOrPicture(String did, String path, String table) {
		return getWritableDatabase().delete(table, KEY_DID + "=? and " + KEY_FILEPATH + "=?",
				new String[] {did, path}) > 0;
	}
}
