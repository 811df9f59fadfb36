package com.kk.notifications.common;

/**
 * One row of the notification list.
 */
public class NotificationData {
	public int nId;
	public int NotifiyId;
	public String Title;
	public String Content;
	public long SmallIconId;
	public String PkgName;
	public String Time;
	public String NotifyKey;
}
