/*
 * Defines the single SQLite table that stores notification records and exposes its table and
 * column names as constants for code that reads or writes it. SQLiteOpenHelper calls onCreate on
 * first open and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.kk.notifications.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotifSQLiteHelper extends SQLiteOpenHelper{

	private static final String DATABASE_NAME = "kk_notifications_Notification";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
	 * discards every stored row.
	 */
	private static final int DATABASE_VERSION = 6;

	// Table Name
	public static final String TABLE_NOTIF = "notifications";
	
	// Table columns
	public static final String COL_ID = "_id";
	public static final String COL_NOTIFICATION_KEY = "notif_notifiction_key";
	public static final String COL_NOTIF_ID = "notif_id";
	public static final String COL_PNAME = "package_name";
	public static final String COL_TIME = "notif_time";
	public static final String COL_TITLE = "notif_title";
	public static final String COL_TEXT = "notif_text";
	public static final String COL_COUNT = "notif_count";
	public static final String COL_SMALL_ICON_ID = "notif_small_icon_id";
	public static final String NOTIFY_SAVE_PKG_ID = "100";
	
	public NotifSQLiteHelper(Context context){
		super(context,DATABASE_NAME,null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// COL_TIME is declared as text, so SQLite compares its values as strings rather than
		// numbers.
		String CREATE_NOTIF_TABLE = "CREATE TABLE " + TABLE_NOTIF + 
				"(" +
				 COL_ID + " integer primary key autoincrement, " +
				 COL_PNAME + " text not null, " +
				 COL_NOTIF_ID + " integer, " +
				 COL_TITLE + " text, " +
				 COL_TEXT + " text, " +
				 COL_COUNT + " integer, " +
				 COL_SMALL_ICON_ID + " long, " +
				 COL_NOTIFICATION_KEY + " text, " +
				 COL_TIME + " text "+
	             "); ";
		db.execSQL(CREATE_NOTIF_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no data: the table is dropped and rebuilt from the current schema,
		// whatever oldVersion was.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIF);
		onCreate(db);
	}

}
