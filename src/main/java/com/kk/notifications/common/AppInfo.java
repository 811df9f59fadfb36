package com.kk.notifications.common;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * One launchable app in the app choosers.
 */
public class AppInfo {
	public ComponentName componentName;
	public Drawable iconDrawable;
	public String title;
}
