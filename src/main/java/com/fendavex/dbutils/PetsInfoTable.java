/*
 * Keeps pet profiles keyed by did in an SQLite table, with every profile field stored as text.
 * Save updates the rows for a did or inserts a new one, Delete removes them, and get reads one
 * back into a map keyed by column name. The getX helpers pull single fields out of such a map
 * using the same column-name constants, so they expect maps produced by get. Each data method
 * obtains its own database from DBHelper and closes it before returning.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class PetsInfoTable {
	public static final String KEY_ID       = "id";
	public static final String KEY_DID      = "did";
	public static final String PETS_PHOTO   = "photo";
	public static final String PETS_NAME    = "name";
	public static final String PETS_VAR     = "varieties";
	public static final String PETS_AGE     = "age";
	public static final String PETS_WEIGHT  = "weight";
	public static final String PETS_FEATURE = "feature";

	public static final String DATABASE_TABLE   = "pets_info";

	/**
	 * All seven data columns are declared not null, so every field passed to Save needs a non-null
	 * string for the row to be stored.
	 */
	private static final String CREATE_TABLE =  String.format(
		"create table %s (" +
				"%s integer primary key autoincrement, " +
				"%s text not null," +
				"%s text not null," +
				"%s text not null," +
				"%s text not null," +
				"%s text not null," +
				"%s text not null," +
				"%s text not null);",
		DATABASE_TABLE,
		KEY_ID,
		KEY_DID,
		PETS_PHOTO,
		PETS_NAME,
		PETS_VAR,
		PETS_AGE,
		PETS_WEIGHT,
		PETS_FEATURE);

	public static void CreateTable(SQLiteDatabase database) {
		if(database == null)
			return;
		database.execSQL(CREATE_TABLE);
	}

	public static int Save(Context context, String did, String petsname,
						   String vars, String age, String weight, String feature,
						   String photo) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);

		ContentValues args = new ContentValues();
		args.put(KEY_DID, did);
		args.put(PETS_PHOTO, photo);
		args.put(PETS_NAME, petsname);
		args.put(PETS_VAR, vars);
		args.put(PETS_AGE, age);
		args.put(PETS_WEIGHT, weight);
		args.put(PETS_FEATURE, feature);

		boolean isExist = false;
		Cursor cursor = database.query(
				DATABASE_TABLE,
				new String[] {KEY_ID,KEY_DID},
				String.format("%s=?", KEY_DID),
				new String[] {did},
				null,
				null,
				null);
		// When any row exists for the did, every row with that did is overwritten with the new
		// values, photo included. Otherwise a single row is inserted; 1 is returned for an update
		// and 0 for an insert.
		if (cursor != null && cursor.moveToNext()) {
			isExist = true;
			database.update(DATABASE_TABLE,
					args,
					String.format("%s=?", KEY_DID),
					new String[] {did});
		}

		if(!isExist) {
			database.insert(DATABASE_TABLE, null, args);
		}
		database.close();

		return isExist?1:0;
	}

	/**
	 * Removes every row with the given did; a did with no rows leaves the table unchanged.
	 */
	public static void Delete(Context context, String did) {
		SQLiteDatabase database = DBHelper.getWritableDB(context);

		database.delete(DATABASE_TABLE,
				String.format("%s = ?", KEY_DID),
                new String[]{did});

		database.close();
	}

	/**
	 * Returns null when no row matches the did. Otherwise it returns a map from each of the eight
	 * selected column names to its string value, with id also read as text.
	 */
	public static Map<String, String> get(Context context, String did) {
		SQLiteDatabase database = DBHelper.getReadableDB(context);

		Cursor cursor = database.query(DATABASE_TABLE,
				new String[]{KEY_ID, KEY_DID, PETS_PHOTO, PETS_NAME, PETS_VAR,
				PETS_AGE, PETS_WEIGHT, PETS_FEATURE},
				String.format("%s=?", KEY_DID),
				new String[]{did}, null, null, null);

		Map<String, String> map = null;
		// Only the first matching row is read, even if several rows share the did.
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

	/**
	 * The getters return null for an absent key, and callers must null-check the result of get
	 * first, since calling them with a null map throws NullPointerException.
	 */
	public static String getDID(Map<String, String> PetsInfo){
		return PetsInfo.get(KEY_DID);
	}

	public static String getPhoto(Map<String, String> PetsInfo){
		return PetsInfo.get(PETS_PHOTO);
	}

	public static String getName(Map<String, String> PetsInfo) {
		return PetsInfo.get(PETS_NAME);
	}

	public static String getVar(Map<String, String> PetsInfo) {
		return PetsInfo.get(PETS_VAR);
	}

	public static String getAge(Map<String, String> PetsInfo) {
		return PetsInfo.get(PETS_AGE);
	}

	public static String getWeight(Map<String, String> PetsInfo) {
		return PetsInfo.get(PETS_WEIGHT);
	}

	public static String getFeature(Map<String, String> PetsInfo) {
		return PetsInfo.get(PETS_FEATURE);
	}

}
