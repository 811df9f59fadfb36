/*
 * Serves the captured notifications through a ContentProvider, passing each query, insert, delete
 * and update straight to the one SQLite table of NotifSQLiteHelper, with the caller's projection,
 * selection, arguments and order. The uri argument is not read, so rows are chosen only by the
 * selection. Android calls onCreate before the other methods, which makes mHelper ready, and each
 * call then asks it for the database.
 */
package com.kk.notifications.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The captured notifications, one table kept by NotifSQLiteHelper.
 */
public class NotificationProvider extends ContentProvider {
	public static final String AUTHORITY = "com.kk.notifications.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ NotifSQLiteHelper.TABLE_NOTIF);

	private NotifSQLiteHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new NotifSQLiteHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mHelper.getReadableDatabase().query(NotifSQLiteHelper.TABLE_NOTIF, projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// One MIME type for every uri: a directory of rows of this table.
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + NotifSQLiteHelper.TABLE_NOTIF;
	}

	/**
	 * Returns CONTENT_URI with the new row's _id appended, or null when the row was refused.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(NotifSQLiteHelper.TABLE_NOTIF, null, values);
		return id == -1 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row; the result is the number of rows deleted.
		return mHelper.getWritableDatabase().delete(NotifSQLiteHelper.TABLE_NOTIF, selection,
				selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(NotifSQLiteHelper.TABLE_NOTIF, values,
				selection, selectionArgs);
	}
}
