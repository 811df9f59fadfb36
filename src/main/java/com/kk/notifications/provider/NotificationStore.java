package com.kk.notifications.provider;

/**
 * The projection every query of the notification table uses. Readers take the columns by
 * position, so the order is fixed.
 */
public class NotificationStore {
	public static final String[] allColumns = {
			NotifSQLiteHelper.COL_ID,
			NotifSQLiteHelper.COL_PNAME,
			NotifSQLiteHelper.COL_NOTIF_ID,
			NotifSQLiteHelper.COL_TITLE,
			NotifSQLiteHelper.COL_TEXT,
			NotifSQLiteHelper.COL_COUNT,
			NotifSQLiteHelper.COL_SMALL_ICON_ID,
			NotifSQLiteHelper.COL_NOTIFICATION_KEY,
			NotifSQLiteHelper.COL_TIME
	};
}
