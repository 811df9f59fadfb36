/*
 * Robolectric tests for the floating bubble and the windows around it: the popped list, the full
 * list, the remove-all button and how they react to screen, lock and broadcast events. Each test
 * posts one chat and one mail notification through a freshly bound listener. It then reads the
 * windows back by view id through the shared host, where a missing window reads as null. The
 * lock-screen tests write their preferences before binding, so the service starts in
 * lock-screen-only mode.
 */
package com.kk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.notifications.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The bubble, remove all, the test row, screen and lock-screen behaviour. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest extends AppHost {
    /**
     * Bound in postTwoApps rather than setUp, so the lock-screen tests can write preferences
     * before the listener starts.
     */
    private NotificationListener listener;

    @Before
    public void setUp() {
        installApps();
    }

    /**
     * Returns the bubble's count text, or null when no bubble window is shown.
     */
    private static String bubbleCount() {
        View count = windowView(R.id.text_float);
        return count == null ? null : ((TextView) count).getText().toString();
    }

    private static ListView list() {
        return (ListView) windowView(R.id.NotifierListView);
    }

    private void postTwoApps() {
        listener = bindListener();
        post(listener, notification(CHAT, 1, "Carl", "Hi"));
        post(listener, notification(MAIL, 2, "Anna", "Lunch"));
    }

    @Test
    public void bubbleShowsCountPopsListAndOpensAll() {
        postTwoApps();
        assertEquals("2", bubbleCount());
        assertEquals(1, list().getAdapter().getCount());

        // 5100 ms is just past the default 5000 ms display time.
        advance(5100);
        assertNull("list hidden after the display time", list());
        assertEquals("2", bubbleCount());

        touch((View) windowView(R.id.img_float).getParent());
        assertEquals(2, list().getAdapter().getCount());
        assertNotNull("remove button", windowView(R.id.img_remove_notifiy));

        View listWindow = (View) list().getParent();
        listWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        advance(1000);
        assertNull(list());
        assertNull(windowView(R.id.img_remove_notifiy));
        assertEquals("2", bubbleCount());

        touch((View) windowView(R.id.img_float).getParent());
        assertNotNull(list());
        touch((View) windowView(R.id.img_float).getParent());
        assertNull("a second tap closes the list", list());
        assertNull(windowView(R.id.img_remove_notifiy));
    }

    @Test
    public void removeAllClearsStoreSystemAndWindows() {
        postTwoApps();
        touch((View) windowView(R.id.img_float).getParent());
        touch((View) windowView(R.id.img_remove_notifiy).getParent());
        advance(1000);
        assertEquals(0, rows().size());
        assertEquals(0, listener.getActiveNotifications().length);
        assertEquals(Collections.emptyList(), windows());
    }

    @Test
    public void testBroadcastPutsTheTestRowOnTop() {
        postTwoApps();
        app().sendBroadcast(new Intent(AppUtil.ACTION_NOTIFY_TEST));
        idle();
        touch((View) windowView(R.id.img_float).getParent());
        // Builds row 0 straight from the adapter, so the test reads the top row without laying out
        // the list.
        View top = list().getAdapter().getView(0, null, list());
        assertEquals(app().getString(R.string.notify_test_title),
                ((TextView) top.findViewById(R.id.text_title)).getText().toString());
        assertEquals(app().getString(R.string.notify_test_content),
                ((TextView) top.findViewById(R.id.text_content)).getText().toString());
        assertEquals(R.drawable.ic_launcher, shadowOf(((android.widget.ImageView)
                top.findViewById(R.id.notification_icon_big)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void screenOffClosesListAndButtonButKeepsBubble() {
        postTwoApps();
        touch((View) windowView(R.id.img_float).getParent());
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(list());
        assertNull(windowView(R.id.img_remove_notifiy));
        assertEquals("2", bubbleCount());
    }

    @Test
    public void lockScreenOnlyModeWithSystemLockScreen() {
        onlyOnLockScreen("android_lock_screen");
        postTwoApps();
        // Tears the service down and binds it again so the start-up path sees the stored
        // notifications.
        tearDown();
        bindNotificationService();
        assertEquals("bubble at start", "2", bubbleCount());

        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        advance(1000);
        assertEquals(Collections.emptyList(), windows());

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("bubble after screen-on", "2", bubbleCount());
    }

    @Test
    public void lockScreenOnlyModeWithThirdPartyLockScreen() {
        onlyOnLockScreen("com.example.locker");
        postTwoApps();
        inFront("com.example.locker");
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(1000);
        assertEquals("2", bubbleCount());

        inFront(MAIL);
        advance(2000);
        assertEquals(Collections.emptyList(), windows());
    }

    private static void onlyOnLockScreen(String lockScreenApp) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(AppUtil.KEY_ONLY_SHOW_ON_LOCK_SCREEN, true).commit();
        app().getSharedPreferences(AppUtil.SP_KK_NOTIFY, Context.MODE_PRIVATE).edit()
                .putString(AppUtil.KEY_LOCK_SCREEN_CHOSE_APPS, lockScreenApp).commit();
    }

    private static void inFront(String pkg) {
        // Replaces the activity manager's process list with a single process for pkg, marked
        // foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        process.processState = 2;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void refreshAndRestartBroadcasts() {
        postTwoApps();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt("notification_display_time", 60000).commit();
        app().sendBroadcast(new Intent(AppUtil.ACTION_REFRESH_PREFERENCES));
        idle();
        NotificationController before = NotificationManager.getNotificationManagerInstance(app()).getControllerView();
        assertEquals(Integer.MAX_VALUE, before.mHandlePostTime);

        app().sendBroadcast(new Intent(AppUtil.ACTION_RESTART_NOTIFY));
        idle();
        assertNotSame(before, NotificationManager.getNotificationManagerInstance(app()).getControllerView());
        assertEquals("2", bubbleCount());
        assertEquals("the popped list goes with the old controller", 1, windows().size());
    }
}
