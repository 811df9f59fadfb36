/*
 * Runs as a bound service that keeps a NotificationManager alive and drives its on-screen views in
 * response to broadcasts. onCreate obtains the manager, may show the floating message at once, and
 * registers a receiver for the app's own actions plus screen on, screen off and user present;
 * onDestroy undoes this. The receiver passes each action to small helpers that show, hide or
 * refresh the list view, floating message and remove view, or reschedule the controller view's
 * hide runnable. Screen state and the only_show_on_lock_screen preference decide whether updates
 * appear. When a lock screen app other than the system one is chosen, checkCurrentApp polls the
 * foreground package until that app leaves.
 */
package com.kk.notifications.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.kk.notifications.NotificationManager;
import com.kk.notifications.util.AppUtil;

public class NotificationService extends Service{
	/**
	 * Handed to binding clients so they can call getService and reach this instance directly in
	 * the same process.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set to null in onDestroy and briefly inside restartNotify, so most helpers check it before
	 * use; openNotifyMessageFloat obtains a new instance instead.
	 */
	private NotificationManager mNotifyManager;
	private PowerManager pm;
	/**
	 * Set to true when the screen turns off; while true, the two update actions run even if
	 * only_show_on_lock_screen is set.
	 */
	private boolean enableUpdateNotification = false;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder{
		public NotificationService getService(){
			return NotificationService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound. Perform cleanup here
		onDestroy();
		return super.onUnbind(intent);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The list is hidden with ignore set to true before show, so an open request on an
			// already visible list goes through hide first.
			if (action.equals("com.kk.notifications.action_open_notify_listview")) {
				closeNotifyListView(true);
				openNotifyListView();

			} else if (action.equals("com.kk.notifications.action_close_notify_listview")) {
				closeNotifyListView(true);
			} else if (action.equals("com.kk.notifications.action_update_notify_listview_for_one")) {
				// Updates are shown only with the screen on, and then only if showing outside the
				// lock screen is allowed or the screen has gone off since the flag was last
				// cleared.
				if (pm.isScreenOn()) {
					if(notOnlyShowOnLockScreen() || enableUpdateNotification){
						updateNotifyForOne();
					}
				}
			} else if (action.equals("com.kk.notifications.action_open_notify_message_float")) {
				openNotifyMessageFloat();
			} else if (action.equals("com.kk.notifications.action_close_notify_message_float")) {
				closeNotifyMessageFloat(true);
			} else if (action.equals("com.kk.notifications.action_update_notify_float")) {
				if (pm.isScreenOn()) {
					if(notOnlyShowOnLockScreen() || enableUpdateNotification){
						updateNotifyFloat();
					}
				}
			} else if (action.equals("com.kk.notifications.action_remove_handle_callback")) {
				removeHandleCallback();

			} else if (action.equals("com.kk.notifications.action_restart_handle")) {
				restartHandle();
			} else if (action.equals("com.kk.notifications.action_close_remove_notify_view")) {
				closeRemoveNotifyView(true);
			} else if (action.equals("com.kk.notifications.action_restart_notify")) {
				restartNotify();
				System.gc();
			} else if (action.equals("com.kk.notifications.action_is_locked")) {
				// Stores the lock state in a static field on AppUtil; a missing extra counts as
				// unlocked.
				AppUtil.isLocked = intent.getBooleanExtra("key_notify_is_locked", false);
			} else if (action.equals("com.kk.notifications.action_refresh_preferences")) {
				if (mNotifyManager != null && mNotifyManager.getControllerView() != null) {
					mNotifyManager.getControllerView().refershPreferences();
				}
				
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// With only_show_on_lock_screen set and a lock screen choice saved, the manager is
				// rebuilt; if the choice names something other than android_lock_screen, polling
				// starts so content is hidden once that app leaves the foreground.
				boolean isNotOnlyShowLockScreen = notOnlyShowOnLockScreen();
				SharedPreferences preferences = getSharedPreferences("sp_kk_notify",Context.MODE_MULTI_PROCESS);
				String lock_screen_save_str = preferences.getString("key_lock_screen_chose_apps",null);
				if (lock_screen_save_str != null) {
					boolean isOtherApp = !lock_screen_save_str.equals("android_lock_screen");	
				
					if(!isNotOnlyShowLockScreen) {
						restartNotify();
						if(isOtherApp){
							checkCurrentApp();
						}
					}
				}
				// Runs on every screen on, whatever the preferences say.
				updateNotifyFloat();
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				enableUpdateNotification = true;
				closeNotifyListView(true);
				closeRemoveNotifyView(true);

				if(mNotifyManager != null && mNotifyManager.getControllerView() != null){
					// Cancels the pending auto-hide so it does not fire while the screen is off.
					mNotifyManager.getControllerView().mHideMessageHandler.removeCallbacks(mNotifyManager.getControllerView().mHideMesageRunnable);
				}
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				boolean isNotOnlyShowLockScreen = notOnlyShowOnLockScreen();
				SharedPreferences preferences = getSharedPreferences("sp_kk_notify",Context.MODE_MULTI_PROCESS);
				String lock_screen_save_str = preferences.getString("key_lock_screen_chose_apps",null);
				if (lock_screen_save_str != null) {
					boolean isOtherApp = !lock_screen_save_str.equals("android_lock_screen");

					// Only for the system lock screen does user present mean it was dismissed, so
					// content is hidden here; for another app, checkCurrentApp does this once it
					// leaves the foreground.
					if (!isNotOnlyShowLockScreen && !isOtherApp) {
						unableUpdateNotification();
					}
				}
			}
		}
	};
	// Polls the foreground app while a third-party lock screen app is chosen
	private Handler checkCurrentAppHandler = new Handler();
	/**
	 * Poll interval: at 800 ms the foreground package is checked about every 0.8 s while the
	 * chosen app stays on top.
	 */
	private int checkCurrentAppDelayMillis = 800;
	
	/**
	 * Clears enableUpdateNotification only when only_show_on_lock_screen is set, then closes all
	 * three views with false passed to each.
	 */
	private void unableUpdateNotification(){
		boolean isNotOnlyShowLockScreen = notOnlyShowOnLockScreen();
		Log.d("ntf", "unableUpdateNotification:" + notOnlyShowOnLockScreen());
		if(!isNotOnlyShowLockScreen){
			enableUpdateNotification = false;
		}
		closeNotifyListView(false);
		closeNotifyMessageFloat(false);
		closeRemoveNotifyView(false);
	}
	
	/**
	 * Each call compares the chosen lock screen app with the current foreground package; on a
	 * match it schedules itself again through checkCurrentAppRunnable, otherwise it cancels
	 * polling and hides content, which ends the loop.
	 */
	private void checkCurrentApp(){
		SharedPreferences preferences = getSharedPreferences("sp_kk_notify",Context.MODE_MULTI_PROCESS);
		String lock_screen_save_str = preferences.getString("key_lock_screen_chose_apps",null);
		
		String pkgName = null;
		
		// From Lollipop on, the package comes from AppUtil.getCurrentPkgName; earlier versions
		// read the top task from ActivityManager.getRunningTasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			pkgName = AppUtil.getCurrentPkgName(getApplicationContext());
		}else{
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        	ComponentName topActivity =  activityManager.getRunningTasks(1).get(0).topActivity;
        	pkgName = topActivity.getPackageName();
		}
		
		// A null setting or null package counts as a mismatch, so polling stops and content is
		// hidden.
		if (lock_screen_save_str != null && pkgName != null && lock_screen_save_str.equals(pkgName)) {
			checkCurrentAppHandler.postDelayed(checkCurrentAppRunnable, checkCurrentAppDelayMillis);
		}else{
			checkCurrentAppHandler.removeCallbacks(checkCurrentAppRunnable);
			unableUpdateNotification();
		}
	}
	
	private Runnable checkCurrentAppRunnable = new Runnable() {
		@Override
		public void run() {
			checkCurrentApp();
		}
	};

	/**
	 * Reads the default SharedPreferences; a missing key counts as false, so this returns true
	 * until the user sets the option.
	 */
	public boolean notOnlyShowOnLockScreen(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return !preferences.getBoolean("only_show_on_lock_screen",false);
	}
	
	/**
	 * Any exception from show is caught and ignored, as in the other helpers wrapped in try.
	 */
	private void openNotifyListView(){
		if(mNotifyManager != null){
			try{
				mNotifyManager.show();
			}catch(Exception e){
				
			}
		}
	}

	private void closeNotifyListView(boolean ignore){
		if(mNotifyManager != null){
			try{
				mNotifyManager.hide(ignore);
			}catch(Exception e){

			}
		}
	}

	/**
	 * Hides the float and remove view at once, then reshows the list and float and restarts the
	 * auto-hide timer with mHandlePostTime, so each new notification gets a full display period.
	 */
	private void updateNotifyForOne(){
		closeNotifyMessageFloat(true);
		closeRemoveNotifyView(true);

		if (mNotifyManager != null && mNotifyManager.getControllerView().mHideMessageHandler != null
				&& mNotifyManager.getControllerView().mHideMesageRunnable != null) {
			mNotifyManager.show();
			openNotifyMessageFloat();
			mNotifyManager.getControllerView().mHideMessageHandler.removeCallbacks(mNotifyManager.getControllerView().mHideMesageRunnable);
			mNotifyManager.getControllerView().mHideMessageHandler.postDelayed(mNotifyManager.getControllerView().mHideMesageRunnable,
					mNotifyManager.getControllerView().mHandlePostTime);
		}
	}

	/**
	 * Unlike the other helpers, this obtains a manager when none exists rather than doing nothing.
	 */
	private void openNotifyMessageFloat(){
		if(mNotifyManager == null){
			mNotifyManager = NotificationManager.getNotificationManagerInstance(getApplicationContext());
		}
		mNotifyManager.getControllerView().showMessage();
	}

	private void closeNotifyMessageFloat(boolean isHideNow){
		if(mNotifyManager != null){
			mNotifyManager.getControllerView().hideMessage(isHideNow);
		}
	}

	private void updateNotifyFloat(){
		if(mNotifyManager != null){
		try{
			mNotifyManager.getControllerView().updateNotifyFloat();
		}catch(Exception e){
			
		}

		}
	}

	private void removeHandleCallback(){
		if (mNotifyManager != null && mNotifyManager.getControllerView().mHideMessageHandler != null
				&& mNotifyManager.getControllerView().mHideMesageRunnable != null) {
			mNotifyManager.getControllerView().mHideMessageHandler.removeCallbacks(mNotifyManager.getControllerView().mHideMesageRunnable);
		}
	}

	/**
	 * Reschedules the auto-hide only while the remove view is not showing; removing first leaves
	 * at most one pending copy of the runnable.
	 */
	private void restartHandle(){
		if (mNotifyManager != null && mNotifyManager.getControllerView().mHideMessageHandler != null
				&& mNotifyManager.getControllerView().mHideMesageRunnable != null &&
				!mNotifyManager.getControllerView().mRemoveNotifyShowing) {
			removeHandleCallback();
			mNotifyManager.getControllerView().mHideMessageHandler.postDelayed(mNotifyManager.getControllerView().mHideMesageRunnable,
					mNotifyManager.getControllerView().mHandlePostTime);
		}
	}

	private void closeRemoveNotifyView(boolean ignore){
		if (mNotifyManager != null) {
			try{
				mNotifyManager.getControllerView().hideRemoveNotifyView(ignore);
			}catch(Exception e){

			}
		}
	}

	/**
	 * Destroys the old manager before obtaining a new instance, then shows the floating message on
	 * it.
	 */
	private void restartNotify(){
		if(mNotifyManager != null){
			mNotifyManager.destory();
			mNotifyManager = null;
		}
		mNotifyManager = NotificationManager.getNotificationManagerInstance(getApplicationContext());
		openNotifyMessageFloat();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		mNotifyManager = NotificationManager.getNotificationManagerInstance(getApplicationContext());
		boolean isNotOnlyShowLockScreen = notOnlyShowOnLockScreen();
		// With only_show_on_lock_screen set, the floating message is shown as soon as the service
		// starts.
		if(!isNotOnlyShowLockScreen){
			openNotifyMessageFloat();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.kk.notifications.action_open_notify_listview");
		intentFilter.addAction("com.kk.notifications.action_close_notify_listview");
		intentFilter.addAction("com.kk.notifications.action_open_notify_message_float");
		intentFilter.addAction("com.kk.notifications.action_close_notify_message_float");
		intentFilter.addAction("com.kk.notifications.action_update_notify_float");
		intentFilter.addAction("com.kk.notifications.action_update_notify_listview_for_one");
		intentFilter.addAction("com.kk.notifications.action_remove_handle_callback");
		intentFilter.addAction("com.kk.notifications.action_restart_handle");
		intentFilter.addAction("com.kk.notifications.action_close_remove_notify_view");
		intentFilter.addAction("com.kk.notifications.action_refresh_preferences");
		intentFilter.addAction("com.kk.notifications.action_restart_notify");
		intentFilter.addAction("com.kk.notifications.action_is_locked");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		// From Android 13 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
		// accepts only this app's broadcasts and system broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getApplicationContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getApplicationContext().registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any pending foreground-app poll first so checkCurrentApp does not run after
		// teardown.
		checkCurrentAppHandler.removeCallbacks(checkCurrentAppRunnable);
		closeNotifyListView(false);
		closeNotifyMessageFloat(false);
		closeRemoveNotifyView(false);
		if(mNotifyManager != null){
			mNotifyManager.destory();
			mNotifyManager = null;
		}
		// unregisterReceiver throws if the receiver is not currently registered; any exception
		// here is caught and ignored.
		try{
			getApplicationContext().unregisterReceiver(mReceiver);
		}catch(Exception e){
			
		}
		stopSelf();
	}
}
