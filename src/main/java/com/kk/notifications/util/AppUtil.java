/*
 * Static helpers for the notification app, plus the preference keys and broadcast action strings
 * its parts share. Package-manager and activity-manager queries find launcher apps, the app in
 * front and app labels, and the keyguard check picks its call by API level. createContentValue and
 * makeNewestItem prepare and write rows through NotificationProvider's content URI, with per-app
 * privacy read from the SP_KK_NOTIFY preference file. openIntent, isLocked and BrightnessProgress
 * are plain static state that any caller in the process can read or change.
 */
package com.kk.notifications.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.kk.notifications.R;
import com.kk.notifications.common.CommonParser;
import com.kk.notifications.provider.NotifSQLiteHelper;
import com.kk.notifications.provider.NotificationProvider;
import com.kk.notifications.provider.NotificationStore;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppUtil {

    /**
     * These values are the names stored in preference files. Changing one, even a misspelt value
     * such as the style key below, leaves settings already saved under the old name unread.
     */
    public static final String KEY_CHOOSE_ALL_APP = "key_choose_all_app";
    public static final String KEY_PRE_NOTIFICATION_STYLE = "key_pre_notifition_style";
    public static final String KEY_NOTIFICATION_PREFERENCES_LISTENER = "key_notification_preferences_listener";
    public static final String KEY_NOTIFY_IS_LOCKED = "key_notify_is_locked";
    public static final String KEY_REMOVE_SPECIFY_NOTIFICATION = "key_remove_specify_notification";
    public static final String KEY_NOTIFY_IS_QUERY_SINGLE = "key_notify_is_query_single";
    public static final String KEY_NOTIFICATION_CHOSE_APPS = "key_notification_chose_apps";
    public static final String KEY_LOCK_SCREEN_CHOSE_APPS = "key_lock_screen_chose_apps";
    public static final String KEY_ONLY_SHOW_ON_LOCK_SCREEN = "only_show_on_lock_screen";

    // 通知栏中Enable notification的key值
    public static final String KEY_ENABLE_NOTIFICATION = "key_enable_notification";

    /**
     * Every action value begins with ACTION_PREFIX. Receivers match the string value, not the
     * constant name, and the two can differ, as in the delete and date-change actions below.
     */
    public static final String ACTION_OPEN_NOTIFIVATION = "com.kk.notifications.action_open_notification";
    public static final String ACTION_OPEN_NOTIFICATION_AT_LOCKSCREEN = "com.kk.notifications.action_open_notification_at_lockscreen";
    public static final String ACTION_REFRESH_PREFERENCES = "com.kk.notifications.action_refresh_preferences";

    public static final String ACTION_NOTIFY_IS_DELETE = "com.kk.notifications.action_notifier_is_delete";

    public static final String ACTION_RESTART_NOTIFY = "com.kk.notifications.action_restart_notify";

    public static final String ACTION_OPEN_NOTIFY_MESSAGE_FLOAT = "com.kk.notifications.action_open_notify_message_float";

    public static final String ACTION_CLOSE_NOTIFY_MESSAGE_FLOAT = "com.kk.notifications.action_close_notify_message_float";

    public static final String ACTION_CLOSE_NOTIFY_LISTVIEW = "com.kk.notifications.action_close_notify_listview";

    public static final String ACTION_OPEN_NOTIFY_LISTVIEW = "com.kk.notifications.action_open_notify_listview";
    public static final String ACTION_UPDATE_NOTIFY_LISTVIEW_FOR_ONE = "com.kk.notifications.action_update_notify_listview_for_one";

    public static final String KEY_EXTRA_NOTIFY_ID = "key_extra_notify_id";

    public static final String KEY_EXTRA_PKG_NAME = "key_extra_pkg_name";

    public static final String ACTION_DELETE_NOTIFY_NID = "com.kk.notifications.action_delete_notifier_nid";

    public static final String ACTION_HANDLE_NOTIFIVATION_RESOURCE = "com.kk.notifications.action_handle_notification_resource";

    public static final String ACTION_IS_LOCKED = "com.kk.notifications.action_is_locked";
    public static final String ACTION_REMOVE_HANDLE_CALLBACK = "com.kk.notifications.action_remove_handle_callback";
    public static final String ACTION_RESTART_HANDLE = "com.kk.notifications.action_restart_handle";

    public static final String KEY_REMOVE_ALL_NOTIFICATION = "key_remove_all_notification";

    public static final String ACTION_CLOSE_REMOVE_NOTIFY_VIEW = "com.kk.notifications.action_close_remove_notify_view";

    public static final String ACTION_DISPALY_SECURITY = "com.kk.notifications.action_display_security";

    public static final String ACTION_UPDATE_NOTIFY_FLOAT = "com.kk.notifications.action_update_notify_float";

    public static final String ACTION_NOTIFY_TEST = "com.kk.notifications.action_notifier_test";
    public static final String ACTION_NOTIFY_DATE_CHANGE = "com.kk.notifications.action_notifier_data_test";
    
    public static final String KEY_EXTRA_NOTIFY_KEY = "key_extra_notify_key";

    /**
     * Action prefix
     */
    public static final String ACTION_PREFIX = "com.kk.notifications.";

    /**
     * Name of the private preference file that createContentValue reads per-app privacy from;
     * IABUtil keeps its purchase flags in the same file.
     */
    public static final String SP_KK_NOTIFY = "sp_kk_notify";

    /**
     * These are mutable static fields, so every class in the process sees one shared value. TAG is
     * also the log tag used by getForegroundApp and is not final.
     */
    public static Intent openIntent = null;
    public static String TAG = "lhj";
    public static boolean isLocked = false;
    public static int BrightnessProgress = 0;

    public static final String WAKEUP_MODE = "wakeup_mode";
    public static final String NOTIFICATION_MODE = "notification_mode";
    /**
     * Per-app privacy is stored under the package name plus ".notification_privacy".
     * createContentValue treats a missing value as "none", the only value it tests for.
     */
    public static final String NOTIFICATION_PRIVACY = "notification_privacy";
    public static final String NOTIFICATION_PRIVACY_SHOW_TITLE_ONLY = "show_title";
    public static final String NOTIFICATION_PRIVACY_SHOW_APPNAME_ONLY = "show_appname";
    public static final String NOTIFICATION_PRIVACY_NULL = "none";
    public static final String NOTIFICATION_MODE_SEPARATED = "separated";
    public static final String NOTIFICATION_MODE_GROUPED = "grouped";
    public static final String IGNORE_REPEATING_NOTIFICATIONS = "ignore_repeating_notifications";

    /**
     * Key in the default preferences for the chosen lock screen app's package. When it is absent,
     * getCurrentLockScreenAppName falls back to the stock keyguard package.
     */
    public static final String LOCKSCREEN_APP = "lockscreenapp";
    public static final String STOCK_LOCKSCREEN_PACKAGENAME = "com.android.keyguard";

    /**
     * Get apps info
     * 
     * @param context
     * @return
     */
    public static List<ResolveInfo> getAppsInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // 查询桌面可启动的应用程序
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // Only activities declaring both MAIN and LAUNCHER match, so the list holds home-screen
        // entries. An app with two launcher activities appears twice.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // 获取应用程序信息
        return packageManager.queryIntentActivities(intent, 0);
    }

    /**
     * 根据手机的屏幕密度从 dp 的单位 转成为 px(像素)
     * 
     * @param dipval
     * @param density
     * @return
     */
    public static int dip2px(float dipval, float density) {
        // The cast truncates rather than rounds: 3dp at density 1.5 gives 4.5, which is returned
        // as 4.
        return (int) (dipval * density);
    }

    /**
     * 根据手机的屏幕密度从 dp 的单位 转成为 图标用的 px(像素)，额外放大1.5倍
     * 
     * @param dipval
     * @param density
     * @return
     */
    public static int dip2pxForIcon(float dipval, float density) {
        // Same truncating conversion with a 1.5 scale: 10dp at density 2.0 gives 10 * 3.0 = 30px.
        return (int) (dipval * (1.5 * density));
    }

    /**
     * 获得前台应用程序包名
     * 
     * @param context
     * @return
     */
    public static String getForegroundApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task. Index 0 is the most recent, top-of-stack task. The list is
        // empty when no task is visible to the caller, and then no package is known.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo.isEmpty()) {
            return null;
        }

        Log.d(TAG, taskInfo.get(0).topActivity.getClassName());

        return taskInfo.get(0).topActivity.getPackageName();
    }

    /**
     * From API 33 the receiver takes only this app's broadcasts, so no other app can reach it.
     */
    public static void registerReceiverNotExported(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 获得当前被选中的lock screen app名字
     * 
     * @param context
     * @return
     */
    public static String getCurrentLockScreenAppName(Context context) {
        // Reads the default preference file, not SP_KK_NOTIFY. With no saved choice the stock
        // package is used, and getAppName then returns the stock lock screen label.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String currentLSpackagename = sp.getString(AppUtil.LOCKSCREEN_APP,
                AppUtil.STOCK_LOCKSCREEN_PACKAGENAME);

        return AppUtil.getAppName(context, currentLSpackagename);
    }

    /**
     * 获得指定包名的app name
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static String getAppName(Context context, String packageName) {
        // The stock keyguard package is never looked up; it maps straight to the localized
        // stock_lock_screen string. packageName must be non-null because equals is called on it.
        String appName = context.getString(R.string.stock_lock_screen);
        if (!packageName.equals(STOCK_LOCKSCREEN_PACKAGENAME)) {
            // Any other package starts as "Unknown" and keeps that label when PackageManager has
            // no such app, so a missing app gives a label instead of an exception.
            appName = "Unknown";
            try {
                PackageManager pkm = context.getPackageManager();
                ApplicationInfo appInfo = pkm.getApplicationInfo(packageName, 0);

                appName = pkm.getApplicationLabel(appInfo).toString();

            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return appName;
    }

    /**
     * 是否处于锁屏状态
     * 
     * @param context
     * @return
     */
    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager kmanager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardLocked exists from API 16. Older releases use inKeyguardRestrictedInputMode
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return kmanager.isKeyguardLocked();
        } else {
            return kmanager.inKeyguardRestrictedInputMode();
        }
    }

    /**
     * Builds one provider row, or returns null when text is empty. text must hold a title at index
     * 0 and a body at index 1. With privacy "none", sensitive content becomes a fixed hidden
     * string. Otherwise title and body are joined unless notifySetting contains "2" or "3".
     * Example: title "Mail", body "Hi", setting "1" gives "Mail : Hi", while setting "2" gives
     * "Hi".
     */
    public static ContentValues createContentValue(String pName, int nId, ArrayList<String> text, int count,
            long icon, Context context, String notifySetting, boolean sensitiveContent, String nKey) {
        ContentValues values = null;
        if (text.size() != 0) {
            // MODE_MULTI_PROCESS makes the file reload from disk, so privacy changes written by
            // another process are seen here.
            SharedPreferences sp = context.getSharedPreferences(AppUtil.SP_KK_NOTIFY,
                    context.MODE_MULTI_PROCESS | context.MODE_PRIVATE);
            values = new ContentValues();
            values.put("package_name", pName);
            values.put("notif_id", nId);
            String notifiTitle = text.get(0), notifiText = text.get(1);
            // For example, package com.example.mail reads the key
            // com.example.mail.notification_privacy.
            String NotificationPrivacy = sp.getString(pName + "." + AppUtil.NOTIFICATION_PRIVACY,
                    AppUtil.NOTIFICATION_PRIVACY_NULL);
            String displayTitle = CommonParser.makeTitle(context, count, pName, notifiTitle, notifySetting,
                    NotificationPrivacy);
            values.put("notif_title", displayTitle);

            String notiContent = null;

            // For any other privacy value notiContent stays null, so notif_text is written as
            // null.
            if (NotificationPrivacy.equals(AppUtil.NOTIFICATION_PRIVACY_NULL)) {
                if (sensitiveContent) {
                    notiContent = context.getResources().getString(R.string.notification_hide_sensitive_title);
                } else {
                    if (!notifySetting.contains("2") && !notifySetting.contains("3"))
                        notiContent = notifiTitle + " : " + notifiText;
                    else
                        notiContent = notifiText;
                }
            }

            values.put("notif_text", notiContent);
            values.put("notif_count", count);

            values.put("notif_small_icon_id", icon);
            values.put("notif_notifiction_key", nKey);

            // 创建时间

            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd kk:mm");
            // The time is stored as text, not a timestamp. The pattern gives the month
            // abbreviation, a two-digit day and a 1-to-24 hour (kk), in the default locale.
            String nowTime = sdf.format(new Date());
            values.put("notif_time", nowTime);
        }

        return values;
    }

    /**
     * 这次通知的应用来到第一项
     * 
     * @param pkg
     */
    public static void makeNewestItem(String pkg, Context context) {
        // Keeps one provider row, selected by NOTIFY_SAVE_PKG_ID, that holds the package of the
        // latest notification. The method queries for that row and updates it when found. It
        // inserts when the row is missing, when the query fails, or when the update changes no
        // rows.
        boolean isSavePkgItemExist = false;

        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", "100");
        contentValues.put("package_name", pkg);

        // 查看数据库里是否已有_id为100的记录
        String countSeletionStatement = "_id = ? ";
        Cursor cursor = null;
        if (!isSavePkgItemExist) {
            try {
                cursor = context.getContentResolver().query(NotificationProvider.CONTENT_URI,
                        NotificationStore.allColumns, countSeletionStatement, new String[] {
                            NotifSQLiteHelper.NOTIFY_SAVE_PKG_ID
                        }, null);

                // Any exception, including a null cursor here, is caught below. It leaves the flag
                // false, which leads to an insert.
                if (cursor.getCount() > 0) {
                    isSavePkgItemExist = true;
                }
            } catch (Exception e) {
                Log.e("lhj", "makeNewestItem--Exception" + e);

            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        int result = 0;
        if (isSavePkgItemExist) {

            result = context.getContentResolver().update(NotificationProvider.CONTENT_URI, contentValues,
                    countSeletionStatement, new String[] {
                        NotifSQLiteHelper.NOTIFY_SAVE_PKG_ID
                    });
        }

        // 更新数据库，将新出现的通知的包名放到第一项
        if (!isSavePkgItemExist || result == 0) {
            // This also covers the row vanishing between the query and the update, where update
            // returns 0.
            context.getContentResolver().insert(NotificationProvider.CONTENT_URI, contentValues);
        }
    }

    /**
     * First tries the market: URI, limited to the Play Store app. If no activity takes it, the
     * package is cleared and the web details page opens in any handler. If that fails too, a toast
     * is shown.
     */
    public static void gotoGooglePlay(Context context, String packageName) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        intent.setPackage("com.android.vending");
        if (!MyStartActivity(context, intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setPackage(null);
            if (!MyStartActivity(context, intent)) {
                Toast.makeText(context, context.getString(R.string.no_google_play_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false only for ActivityNotFoundException; any other exception from startActivity
     * propagates.
     */
    private static boolean MyStartActivity(Context context, Intent aIntent) {
        try {
            context.startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * 获取前台进程包名
     * 
     * @param context
     */
    public static String getCurrentPkgName(Context context) {

        // Finds a foreground process by reading the hidden processState field through reflection
        // and comparing it with the local value 2. If the field lookup fails, field stays null and
        // getInt throws inside the try. state then stays null, every process is skipped, and null
        // is returned. The result is a process name, which is the package name only for an app's
        // default process.
        ActivityManager.RunningAppProcessInfo currentInfo = null;
        Field field = null;
        int START_TASK_TO_FRONT = 2;
        String pkgName = null;
        try {
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo app : appList) {

            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Integer state = null;
                try {
                    state = field.getInt(app);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (state != null && state == START_TASK_TO_FRONT) {
                    currentInfo = app;
                    break;
                }
            }
        }

        if (currentInfo != null) {
            pkgName = currentInfo.processName;
        }

        return pkgName;
    }
}
