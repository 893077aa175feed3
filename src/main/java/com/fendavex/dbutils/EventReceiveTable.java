/*
 * Records received device events in an SQLite table, storing each combination of did, event type
 * and event time once, along with the epoch second at which it was stored. CreateTable runs the
 * schema statement on the database it is given. Save checks for an identical row and inserts only
 * if none exists. It then purges rows stored more than thirty days earlier and closes the database
 * it opened.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class EventReceiveTable {
	public static final String KEY_ID       = "id";
	public static final String KEY_DID      = "did";
	public static final String EVENT_TIME   = "eventtime";
	public static final String EVENT_TYPE   = "eventtype";
	public static final String CREATE_TIME  = "createtime";

	public static final String DATABASE_TABLE   = "event_receive";

	private static final String CREATE_TABLE =  String.format(
			"create table %s (" +
					"%s integer primary key autoincrement, " +
					"%s text not null," +
					"%s int," +
					"%s int," +
					"%s int);",
			DATABASE_TABLE,
			KEY_ID,
			KEY_DID,
			EVENT_TYPE,
			EVENT_TIME,
			CREATE_TIME );

    public static void CreateTable(SQLiteDatabase database) {
        // A null database is ignored rather than raising an error.
        if(database == null)
            return;
        database.execSQL(CREATE_TABLE);
    }

	private static void removeHistory(SQLiteDatabase database) {
        Date curDate = new Date();
        // Thirty days in seconds: 24*60*60*30 = 2,592,000, the same unit as the createtime values
        // that Save stores.
        final int thirtydays = 1*24*60*60*30;
        // For example, at epoch second 3,000,000 the cutoff is 408,000, and rows with a smaller
        // createtime are deleted.
        int createtime = ((int)(curDate.getTime()/1000)) - thirtydays;
		int result = database.delete(DATABASE_TABLE,
				String.format("%s<?", CREATE_TIME),
				new String[] { String.format("%d", createtime) }
		);
        Log.i("Table", String.format("EventReceiveTable remove %d", result));
	}

    public static int Save(Context context, String did, int eventtype, int eventtime) {
        SQLiteDatabase database = DBHelper.getWritableDB(context);

        ContentValues initVales = new ContentValues();
        Date curDate = new Date();
        // Converts milliseconds to whole epoch seconds so the value fits the int column and
        // matches the cutoff arithmetic in removeHistory.
        int createTime = ((int)(curDate.getTime()/1000));

        initVales.put(KEY_DID, did);
        initVales.put(EVENT_TYPE, eventtype);
        initVales.put(EVENT_TIME, eventtime);
        initVales.put(CREATE_TIME, createTime);

        boolean isExist = false;
        // Matches on did, type and time together; the int arguments are bound as decimal strings.
        Cursor result = database.query(DATABASE_TABLE,
                new String[] {KEY_ID, KEY_DID, EVENT_TYPE, EVENT_TIME},
                String.format("%s=? and %s=? and %s=?", KEY_DID, EVENT_TYPE, EVENT_TIME),
                new String[] { did, String.format("%d", eventtype), String.format("%d", eventtime) },
                null, null, null
        );

        if(result != null && result.moveToNext()) {
            isExist = true;
        }

        if(!isExist) {
            database.insert(DATABASE_TABLE, null, initVales);
        }

        // The purge runs on every call, whether or not a row was inserted.
        removeHistory(database);

        database.close();

        // 1 means the event was already recorded and nothing was inserted; 0 means a new row was
        // added.
        return isExist?1:0;
    }
}
