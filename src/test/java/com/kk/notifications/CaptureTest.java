/*
 * Tests of what the listener stores: setUp installs three apps and binds the listener, each test
 * posts through AppHost.post and reads the table with rows(), where one row of an app gathers its
 * notifications and their count. A preference change is followed by the preferences broadcast and
 * idle, so the listener has reread it before the next post.
 */
package com.kk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.kk.notifications.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** Notifications captured and dismissed, and the rules of what a row shows. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppHost {
    private NotificationListener listener;

    @Before
    public void setUp() {
        installApps();
        listener = bindListener();
    }

    /**
     * Writes the title format ("1" app name, "2" title, "3" both), the hide-sensitive flag and
     * MAIL's privacy, then broadcasts so the listener rereads them; idle delivers the broadcast
     * before the caller posts again.
     */
    private void setPreferences(String titleFormat, boolean hideSensitive, String privacy) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("notification_ext_title_preference", titleFormat)
                .putBoolean("notification_hide_sensitive", hideSensitive).commit();
        app().getSharedPreferences(AppUtil.SP_KK_NOTIFY, Context.MODE_PRIVATE).edit()
                .putString(MAIL + "." + AppUtil.NOTIFICATION_PRIVACY, privacy).commit();
        app().sendBroadcast(new Intent(AppUtil.KEY_NOTIFICATION_PREFERENCES_LISTENER));
        idle();
    }

    @Test
    public void capturesGroupsAndSkips() {
        Intent open = new Intent("com.example.mail.OPEN");
        StatusBarNotification first = notification(MAIL, 1, "Anna", "Lunch at noon?");
        // With a content intent, the listener is expected to hand the row's nId to
        // NotificationHandler in a broadcast.
        first.getNotification().contentIntent = PendingIntent.getActivity(app(), 0, open, PendingIntent.FLAG_IMMUTABLE);
        post(listener, first);
        post(listener, notification(MAIL, 2, "Ben", "The report is ready"));
        post(listener, notification(CHAT, 3, "Carl", "Hi"));
        post(listener, notification(CHAT, 8, null, "neither title nor ticker"));
        assertEquals(Arrays.asList("Ben (2)|The report is ready|2", "Carl|Hi|1"), rows());

        Intent handed = lastBroadcast(AppUtil.ACTION_HANDLE_NOTIFIVATION_RESOURCE);
        assertNotNull("content intent handed to NotificationHandler", handed);
        assertTrue(handed.getIntExtra(NotificationHandler.KEY_NOTIFICATION_NID, 0) > 0);

        // The next four posts cover the skipped cases: an ongoing event, a post from the "android"
        // package, an app outside the chosen list, and a priority outside the chosen set; the test
        // checks that the table still holds two rows.
        StatusBarNotification ongoing = notification(CHAT, 4, "Call", "ongoing");
        ongoing.getNotification().flags |= Notification.FLAG_ONGOING_EVENT;
        post(listener, ongoing);
        post(listener, notification("android", 5, "System", "USB connected"));
        // The chosen list holds package names, each ended by ";", and choose-all is turned off so
        // that the list applies.
        app().getSharedPreferences(AppUtil.SP_KK_NOTIFY, Context.MODE_PRIVATE).edit()
                .putBoolean(AppUtil.KEY_CHOOSE_ALL_APP, false)
                .putString(AppUtil.KEY_NOTIFICATION_CHOSE_APPS, MAIL + ";").commit();
        app().sendBroadcast(new Intent(AppUtil.KEY_NOTIFICATION_PREFERENCES_LISTENER));
        idle();
        post(listener, notification(CHAT, 6, "Dora", "not chosen"));
        // Only priority "1" is chosen, while Eve's notification keeps the builder's default
        // priority 0.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet("notification_priority", Collections.singleton("1")).commit();
        post(listener, notification(MAIL, 7, "Eve", "default priority is not chosen"));
        assertEquals(2, rows().size());
    }

    @Test
    public void titleAndBodyFollowFormatPrivacyAndSensitivity() {
        setPreferences("1", false, AppUtil.NOTIFICATION_PRIVACY_NULL);
        post(listener, notification(MAIL, 1, "Anna", "Lunch"));
        assertEquals("Mail|Anna : Lunch|1", rows().get(0));

        setPreferences("3", false, AppUtil.NOTIFICATION_PRIVACY_NULL);
        post(listener, notification(MAIL, 1, "Anna", "Dinner"));
        assertEquals("Mail - Anna (2)|Dinner|2", rows().get(0));

        setPreferences("2", true, AppUtil.NOTIFICATION_PRIVACY_NULL);
        post(listener, notification(MAIL, 1, "Anna", "Secret"));
        assertEquals("Anna (3)|Contents hidden|3", rows().get(0));

        // A private row keeps no text; the next notification of the app still raises the count.
        setPreferences("2", false, AppUtil.NOTIFICATION_PRIVACY_SHOW_TITLE_ONLY);
        post(listener, notification(MAIL, 1, "Anna", "One"));
        post(listener, notification(MAIL, 1, "Anna", "Two"));
        assertEquals("Anna (5)|null|5", rows().get(0));

        // show_appname wins over the format "2", so the title is the app name alone.
        setPreferences("2", false, AppUtil.NOTIFICATION_PRIVACY_SHOW_APPNAME_ONLY);
        post(listener, notification(MAIL, 1, "Anna", "Three"));
        assertEquals("Mail (6)|null|6", rows().get(0));
        assertEquals(1, rows().size());
    }

    @Test
    public void dismissedInTheSystemLeavesTheList() {
        StatusBarNotification sbn = notification(MAIL, 1, "Anna", "Lunch");
        post(listener, sbn);
        ListView list = (ListView) windowView(R.id.NotifierListView);
        assertEquals(1, list.getAdapter().getCount());

        listener.onNotificationRemoved(sbn);
        idle();
        assertEquals(0, rows().size());
        assertEquals(0, list.getAdapter().getCount());
        assertNull("the empty list closes", windowView(R.id.NotifierListView));
    }

    @Test
    public void capturesThroughAccessibilityBelowApi18() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 17, below the listener API of 18, so the accessibility path is the
        // one taken; the finally restores it, because the field is static and later tests would
        // otherwise see 17.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            NotificationListenerAcc acc = Robolectric.buildService(NotificationListenerAcc.class).create().get();
            Notification notification = new Notification();
            // CommonParser.extractor reads the two setText actions in order, so "Anna" becomes the
            // title and "Lunch at noon?" the text of the first row.
            notification.contentView = new RemoteViews(app().getPackageName(), android.R.layout.simple_list_item_2);
            notification.contentView.setTextViewText(android.R.id.text1, "Anna");
            notification.contentView.setTextViewText(android.R.id.text2, "Lunch at noon?");
            acc.onAccessibilityEvent(event(notification));

            // Only a ticker: the app's label becomes the title.
            Notification ticker = new Notification();
            ticker.tickerText = "Ben: the report is ready";
            acc.onAccessibilityEvent(event(ticker));
            assertEquals(Collections.singletonList("Mail (2)|Ben: the report is ready|2"), rows());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static AccessibilityEvent event(Notification notification) {
        // The event carries what the accessibility path reads: the notification-state type, MAIL
        // as the package and the notification as parcelable data.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(MAIL);
        event.setParcelableData(notification);
        return event;
    }
}
