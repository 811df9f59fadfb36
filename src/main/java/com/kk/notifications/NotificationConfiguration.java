/*
 * Keeps one shared instance that holds the screen density, a default handle height of 100 dp in
 * pixels and the window manager. It also copies the handle location, display time and opacity from
 * the default shared preferences, and updatePrefs can re-read them later. The size helpers query
 * the display metrics on each call, so their results follow rotation. From those metrics they
 * derive the overlay width and the handle's start and end pixel offsets.
 */
package com.kk.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class NotificationConfiguration {
	/**
	 * Built on the first getInstance call; Contexts passed in later calls are ignored.
	 */
	public static NotificationConfiguration mInstance = null;

	private int mDefaultHandleHeight;
	public float mDensity;

	private WindowManager mWindowManager;

	public final String PREF_DRAG_HANDLE_LOCATION = "drag_handle_location_new";
	public final String PREF_DISPLAY_TIME = "notification_display_time";
	public final String PREF_OPACITY = "notification_opacity";
    public int mLocation = 0;
	public int mHandlePostTime;
	public Float mOpacity;
	public boolean mAnimate = true;


	private NotificationConfiguration(Context ctx) {
		mDensity = ctx.getResources().getDisplayMetrics().density;
		// For example, a density of 2.0 gives 200 px.
		mDefaultHandleHeight = Math.round(100 * mDensity);
        
		mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

		Point size = new Point();
		mWindowManager.getDefaultDisplay().getSize(size);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        updatePrefs(sharedPrefs);
	}

	public static NotificationConfiguration getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new NotificationConfiguration(ctx);
		}
		return mInstance;
	}

    public void updatePrefs(SharedPreferences sharedPrefs) {
        //Get the shared prefs to set up the initial view
        mLocation = sharedPrefs.getInt(PREF_DRAG_HANDLE_LOCATION, 0);
        mHandlePostTime = sharedPrefs.getInt(PREF_DISPLAY_TIME, 5000);
        // A stored display time of 60000 ms is replaced with Integer.MAX_VALUE.
        if(mHandlePostTime == 60 * 1000) {
			mHandlePostTime = Integer.MAX_VALUE;
		}
        
		mOpacity = (float) sharedPrefs.getInt(PREF_OPACITY, 100);
	
		mAnimate = true;
    }

	public int getCurrentDisplayHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);

		return dm.heightPixels;
	}

	public int getCurrentDisplayWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);

		return dm.widthPixels;
	}

	public boolean isLandscape() {
		int height = getCurrentDisplayHeight();
		int width = getCurrentDisplayWidth();
		return (width > height);
	}

	public int getCurrentOverlayWidth() {
		int width;
		if (isLandscape()) {
			width = getCurrentDisplayWidth();
			// In landscape, this uses 66% of the width or the height, whichever is larger; a
			// 1920x1080 display gives 1267.
			int portraitWidthHalf = (int) (width * 0.66f);
			int height = getCurrentDisplayHeight();
			
			return (portraitWidthHalf > height) ? portraitWidthHalf : height;
		} else {
			return getCurrentDisplayWidth();
	}
	}

	public int getCustomOffsetStart(int value) {
		// The value is a percent of the display height, and the height is divided by 100 first; a
		// height of 1920 and a value of 25 give 19*25 = 475.
		return ((getCurrentDisplayHeight() / 100) * value);
	}

	public int getDefaultOffsetStart() {
		// Centers the default handle vertically; a height of 1920 and a handle of 200 give 960-100
		// = 860.
		return (getCurrentDisplayHeight() / 2 - mDefaultHandleHeight / 2);
	}

	public int getDefaultHeightRelative() {
		// Gives the handle height as an integer percent of the display height; 200/(1920/100) =
		// 10.
		return mDefaultHandleHeight / (getCurrentDisplayHeight() / 100);
	}

	public int getCustomOffsetEnd(int value, int height) {
		return (getCustomOffsetStart(value) + height);
	}

	public int getDefaultOffsetEnd() {
		return (getDefaultOffsetStart() + mDefaultHandleHeight);
	}
}
