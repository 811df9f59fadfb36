package com.kk.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.notifications.provider.NotificationProvider;
import com.kk.notifications.provider.NotificationStore;
import com.kk.notifications.service.NotificationService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part in the tests: apps installed, notification access granted (the listener
 * created and bound, and the service it binds created), notifications posted, windows read.
 * The tests extend it, so that each ends the overlay it started.
 */
public abstract class AppHost {
    public static final String MAIL = "com.example.mail";
    public static final String CHAT = "com.example.chat";
    public static final String NEWS = "com.example.news";
    public static ServiceController<NotificationService> service;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Three other apps, installed. */
    public static void installApps() {
        installApp(NEWS, "News");
        installApp(MAIL, "Mail");
        installApp(CHAT, "Chat");
    }

    /** An installed app with a launcher activity. */
    public static void installApp(String pkg, String label) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = appInfo;
        shadowOf(app().getPackageManager()).installPackage(info);
        addLauncherActivity(appInfo, pkg + ".Main");
    }

    /** One more launcher activity of an installed app. */
    public static void addLauncherActivity(ApplicationInfo appInfo, String name) {
        String pkg = appInfo.packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = name;
        activity.nonLocalizedLabel = appInfo.nonLocalizedLabel;
        activity.applicationInfo = appInfo;
        shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager())
                .addIntentFilterForActivity(new ComponentName(pkg, activity.name), launcher);
    }

    /** Notification access granted: Android binds the listener, which binds NotificationService. */
    public static NotificationListener bindListener() {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().bind().get();
        bindNotificationService();
        return listener;
    }

    /** Android answers a component's bindService by creating and binding NotificationService. */
    public static void bindNotificationService() {
        if (shadowOf(app()).getBoundServiceConnections().isEmpty()) {
            throw new AssertionError("nothing bound NotificationService");
        }
        service = Robolectric.buildService(NotificationService.class).create().bind();
        idle();
    }

    /** Ends the overlay so that the next test starts from a new one. */
    @After
    public void tearDown() {
        if (service != null) {
            service.get().onDestroy();
            service = null;
        }
        idle();
    }

    public static StatusBarNotification notification(String pkg, int id, String title, String text) {
        Notification notification = new Notification.Builder(app(), "channel")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .build();
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
                UserHandle.CURRENT, null, System.currentTimeMillis());
    }

    /** The system posts a notification to the listener. */
    public static void post(NotificationListener listener, StatusBarNotification sbn) {
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        idle();
    }

    /** The stored rows as "title|text|count", the marker row left out, in store order. */
    public static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = app().getContentResolver().query(NotificationProvider.CONTENT_URI,
                NotificationStore.allColumns, "_id != ? ", new String[] {"100"}, null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(3) + "|" + cursor.getString(4) + "|" + cursor.getInt(5));
        }
        cursor.close();
        return rows;
    }

    /** The text of the view with that id in each row the list shows. */
    public static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The last broadcast sent with that action, or null. */
    public static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }

    /** A finger touches the view and lifts. */
    public static void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** The windows attached to the WindowManager. */
    public static List<View> windows() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> attached = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // the shadow also lists a view whose second addView the WindowManager refused
            if (view.isAttachedToWindow() && !attached.contains(view)) {
                attached.add(view);
            }
        }
        return attached;
    }

    /** The view with that id in an attached window, or null. */
    public static View windowView(int id) {
        for (View window : windows()) {
            View found = window.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
