/*
 * Performs the same mirroring as NotificationListener on platforms older than API 18, taking
 * notifications from accessibility events instead of the listener service. onAccessibilityEvent
 * handles only notification state changes and returns at once from API 18 on, where the listener
 * service takes over. It filters by app, priority and persistence, extracts text with
 * CommonParser, and inserts or updates the package's provider row as the listener does. Rows are
 * never deleted here, and the receiver only reloads settings.
 */
package com.kk.notifications;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import com.kk.notifications.common.CommonParser;
import com.kk.notifications.provider.NotificationProvider;
import com.kk.notifications.provider.NotificationStore;
import com.kk.notifications.service.NotificationService;
import com.kk.notifications.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class NotificationListenerAcc extends AccessibilityService {

    private static final String TAG = "lhj";
    private ArrayList<String> notifTextArrayList;
    private PowerManager pm;
    private boolean mScreenOnPref;
    private SharedPreferences preferences;
    public static String[] mPrefValues;
    private String mNotificationTitlePreference;
    private boolean mNotificationHideSensitive;
    private Context mContext;
    private boolean mBound = false;
    /**
     * Same ";pkg;pkg" format and storage key as in NotificationListener, so both services read one
     * shared list.
     */
    private String mChoseApps = null;
    private SharedPreferences mSpPreferences;
    private boolean isChooseAllApp = true;
    private Uri mUri;
    private String[] projection;
    public static boolean unableChallengeScroll;

    public void onCreate() {
        super.onCreate();
        mContext = this;
        projection = NotificationStore.allColumns;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        mPrefValues = getResources().getStringArray(
                R.array.notification_entryvalues_list_preference);
        // Only the preference action is registered, so this service reacts to no remove requests.
        registerReceiver(mBroadcastReceiver, new IntentFilter("key_notification_preferences_listener"));
        getPreferences();

        // On first run every app from AppUtil.getAppsInfo is chosen and the joined list is saved.
        if (mChoseApps == null) {
            mChoseApps = "";
            List<ResolveInfo> mlist = AppUtil.getAppsInfo(NotificationListenerAcc.this);
            for (ResolveInfo resolveInfo : mlist) {
                mChoseApps += ";" + resolveInfo.activityInfo.packageName;
            }
            // The service's own getSharedPreferences names the same app-wide file as the
            // application context used elsewhere.
            getSharedPreferences("sp_kk_notify", Context.MODE_MULTI_PROCESS + Context.MODE_PRIVATE).edit()
                    .putString("key_notification_chose_apps", mChoseApps)
                    .commit();
        }
        Intent intent = new Intent(this, NotificationService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Loads the same settings as NotificationListener.getPreferences, from the same files and keys
     * with the same defaults.
     */
    private void getPreferences() {
        mChoseApps = getSharedPreferences("sp_kk_notify", Context.MODE_MULTI_PROCESS + Context.MODE_PRIVATE)
                .getString("key_notification_chose_apps", null);

        mScreenOnPref = preferences.getBoolean("turn_screen_on", false);
        mNotificationTitlePreference = preferences.getString("notification_ext_title_preference", "2");
        mNotificationHideSensitive = preferences.getBoolean("notification_hide_sensitive", false);
        isChooseAllApp = getApplicationContext().getSharedPreferences("sp_kk_notify", Context.MODE_MULTI_PROCESS + Context.MODE_PRIVATE).getBoolean("key_choose_all_app", true);
    }

    /**
     * Exceptions from unregistering or unbinding are caught and dropped before the process exits.
     */
    public void onDestroy() {
        super.onDestroy();
        sendBroadcast(new Intent("com.kk.notifications.action_close_notify_listview"));
        sendBroadcast(new Intent("com.kk.notifications.action_close_remove_notify_view"));
        sendBroadcast(new Intent("com.kk.notifications.action_close_notify_message_float"));
        try {
            unregisterReceiver(mBroadcastReceiver);
            if (mBound) {
                unbindService(mConnection);
                mBound = false;
            }
        } catch (Exception e) {
        }
        System.exit(0);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder service) {
            mBound = true;
        }
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("key_notification_preferences_listener")) {
                getPreferences();
            }
        }
    };

    /**
     * Steps run in order: event type and API checks, app filter, data check, priority filter,
     * optional wake, persistence filter, text extraction, insert or update, then broadcasts.
     */
    @Override
    @SuppressLint("Wakelock")
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            return;
        }
        // Stops on API 18 and later, so a notification is not stored by both services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        String pkgName = event.getPackageName().toString();
        // Same app filter as NotificationListener: "android" is always dropped, and the phone
        // package passes even when it is not chosen.
        if (mChoseApps == null || pkgName.equals("android") || (!isChooseAllApp && !Arrays.asList(mChoseApps.split(";")).contains(pkgName) && !"com.android.phone".equals(pkgName))) {
            return;
        }
        mSpPreferences = getApplicationContext().getSharedPreferences("sp_kk_notify", Context.MODE_MULTI_PROCESS + Context.MODE_PRIVATE);
        sendBroadcast(new Intent("com.kk.notifications.action_close_notify_listview"));
        // Casting and reading contentView throws when the event carries no Notification; the catch
        // returns, so only events with notification data go on.
        try {
            RemoteViews mRemoteView = ((Notification) event.getParcelableData()).contentView;
        } catch (Exception e) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Set<String> priority_settings = preferences.getStringSet("notification_priority", null);
            // A null set lets every priority pass; otherwise the notification's priority as text
            // must be in the set.
            if (priority_settings != null && !priority_settings.contains(String.valueOf(((Notification) event.getParcelableData()).priority))) {
                return;
            }
        }
        // Unlike NotificationListener, this check runs before the persistence filter, so a
        // persistent notification can still wake the screen.
        if (!pm.isScreenOn()) {
            if (mScreenOnPref || mSpPreferences.getBoolean(pkgName + "." + "wakeup_mode",false) == true) {
                turnMeOn();
            }
        }
        boolean isPersistent = false;
        Notification notification = (Notification)event.getParcelableData();
        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT
                || (notification.flags & Notification.FLAG_NO_CLEAR) == Notification.FLAG_NO_CLEAR) {
            isPersistent = true;
        }
        // Ongoing or no-clear notifications are skipped, except for the one package named here,
        // which is stored anyway.
        if (isPersistent && !pkgName.equals("com.tencent.mobileqq")) {
            return;
        }
        // Accessibility events carry no notification id, so Notification.number is passed as the
        // notification id.
        int mEventId = ((Notification) event.getParcelableData()).number;
        // Text always comes from CommonParser here; the extras bundle read by NotificationListener
        // exists only from API 19.
        notifTextArrayList = CommonParser.extractor((Notification) event.getParcelableData());
        if (notifTextArrayList.size() == 1) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(event.getPackageName().toString(), 0);
                String title = getPackageManager().getApplicationLabel(info).toString();
                notifTextArrayList.add(0, title);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        boolean isDone = false;
        int nId = 0;
        if (notifTextArrayList.size() < 2) {
            return;
        }
        boolean isSeparatedMode = false;
        if ("separated".equals(mSpPreferences.getString(pkgName + "." + "notification_mode","grouped"))) {
            isSeparatedMode = true;
        }
        // Same lookup as NotificationListener: rows of this package other than _id 100, using the
        // last when there are several.
        Cursor countCheck = getContentResolver().query(NotificationProvider.CONTENT_URI, projection, "package_name = ? and _id != ? ", new String[]{pkgName.trim(), "100"}, null);
        if (countCheck.getCount() > 1) {
            countCheck.moveToLast();
        } else {
            countCheck.moveToFirst();
        }
        // With zero rows the short-circuit keeps getString(2) from being called on an empty
        // cursor.
        if (isSeparatedMode || countCheck.getCount() == 0 || countCheck.getString(2) == null) {
            // first insert
            try {
                // An empty key is stored because no notification key exists before API 21.
                ContentValues mValues = AppUtil.createContentValue(pkgName.trim(), mEventId, notifTextArrayList, 1,((Notification) event.getParcelableData()).icon, mContext, mNotificationTitlePreference, mNotificationHideSensitive, "");
                if (mValues != null) {
                    mUri = getContentResolver().insert(NotificationProvider.CONTENT_URI,mValues);
                    if (mUri != null) {
                        isDone = true;
                        String UriFormat = mUri.toString();
                        // The inserted URI's last segment is the row id; isDone is already true
                        // when this parse runs.
                        nId = Integer.parseInt(UriFormat.substring(UriFormat.lastIndexOf("/") + 1));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // need update
            try {
                int updateNum = 0;
                // Same counter rule as NotificationListener: unchanged text keeps column 5, new
                // text adds one.
                if (notifTextArrayList.get(1).equals(countCheck.getString(4))) {
                    updateNum = countCheck.getInt(5);
                } else {
                    updateNum = countCheck.getInt(5) + 1;
                }
                ContentValues mValues = AppUtil.createContentValue(pkgName.trim(), mEventId, notifTextArrayList, updateNum,((Notification) event.getParcelableData()).icon, mContext, mNotificationTitlePreference, mNotificationHideSensitive, "");
                if (mValues != null) {
                    // Updates every row of the package except _id 100, and nId comes from the row
                    // read above.
                    int updateCheck = getContentResolver().update(NotificationProvider.CONTENT_URI, mValues, "package_name = ? and _id != 100",new String[] { pkgName.trim() });
                    if (updateCheck != 0) {
                        nId = countCheck.getInt(0);
                        isDone = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifTextArrayList.clear();
        // Nulling the field drops the list between events; the next event assigns a fresh one.
        notifTextArrayList = null;

        // add all contents finish.
        if (isDone) {
            AppUtil.makeNewestItem(pkgName.trim(),mContext);
            // ask for the new item to be queried
            sendBrocastToQuery();

            // hand over the content intent and large icon
            PendingIntent mPendingIntent = ((Notification) event.getParcelableData()).contentIntent;
            // Without a row id or a content intent no resource broadcast is sent.
            if (nId != 0 && mPendingIntent != null) {
                Intent intent = new Intent();
                intent.setAction("com.kk.notifications.action_handle_notification_resource");
                intent.setPackage(getPackageName());
                intent.putExtra("key_notification_nid", nId);
                intent.putExtra("key_notification_pendingintent",mPendingIntent);
                Bitmap BigIcon = ((Notification) event.getParcelableData()).largeIcon;
                if (BigIcon != null) {
                    intent.putExtra("key_notification_big_icon",BigIcon);
                }
                sendBroadcast(intent);
            }
        }
        // No return lies between the query and this close, so the cursor opened above is always
        // closed.
        countCheck.close();
        System.gc();
    }

    /**
     * Required by AccessibilityService; there is no ongoing work here to stop.
     */
    @Override
    public void onInterrupt() {
    }

    /**
     * Same request as NotificationListener.sendBrocastToQuery, limited to this app's receivers.
     */
    private void sendBrocastToQuery() {
        mContext.sendBroadcast(new Intent("com.kk.notifications.action_notifier_data_test").setPackage(getPackageName()).putExtra("key_notify_is_query_single", true));
    }

    /**
     * The screen turns on at acquire, and the immediate release leaves the normal screen timeout
     * in charge.
     */
    private void turnMeOn() {
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"KKNotifier");
        wakeLock.acquire();
        wakeLock.release();
    }
}
