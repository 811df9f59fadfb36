/*
 * Robolectric tests for the list of notification rows, reached by tapping the floating bubble.
 * Each test installs the sample apps, binds the listener, posts notifications through it and reads
 * the rows back by their title text, with the newest row at the top. openList and gesture drive
 * the window views through taps and timed touch sequences. The shared clock decides when the
 * popped list closes and when a held touch becomes a drag.
 */
package com.kk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.notifications.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list's rows, styles, taps, swipes, drags and icons. */
@RunWith(RobolectricTestRunner.class)
public class ListTest extends AppHost {
    /**
     * Bound in setUp; notifications are posted through it, and its active list shows what was
     * cancelled in the system.
     */
    private NotificationListener listener;

    @Before
    public void setUp() {
        installApps();
        listener = bindListener();
    }

    /** The bubble is tapped: the list of all rows opens. */
    private static ListView openList() {
        // 6000 ms passes the default 5000 ms display time, so the popped list is gone and the tap
        // opens the full list rather than closing it.
        advance(6000);
        touch((View) windowView(R.id.img_float).getParent());
        advance(1000);
        return (ListView) windowView(R.id.NotifierListView);
    }

    /**
     * Touches down at (x, y), holds for holdMillis of clock, then makes five evenly spaced moves
     * to (toX, toY) and lifts. For x = 10 and toX = 210, the moves land at 50, 90, 130, 170 and
     * 210. With no hold, a sideways move becomes a swipe. A hold longer than the long-press
     * timeout starts a drag instead.
     */
    private static void gesture(View view, float x, float y, float toX, float toY, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        advance(holdMillis);
        for (int step = 1; step <= 5; step++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 5, y + (toY - y) * step / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    @Test
    public void tappingRowsOpensThemAndRemovesThem() {
        StatusBarNotification mail = notification(MAIL, 1, "Anna", "Lunch");
        Intent open = new Intent("com.example.mail.OPEN");
        mail.getNotification().contentIntent = PendingIntent.getActivity(app(), 0, open, PendingIntent.FLAG_IMMUTABLE);
        post(listener, mail);
        post(listener, notification(CHAT, 2, "Carl", "Hi"));
        post(listener, notification("com.android.phone", 3, "Missed call", "Dora"));
        post(listener, notification(NEWS, 4, "Daily", "Headlines"));
        ListView list = openList();
        // Daily was posted last, so it is row 0; Anna, posted first, is row 3.
        assertEquals(Arrays.asList("Daily", "Missed call", "Carl", "Anna"), texts(list, R.id.text_title));

        list.performItemClick(list.getChildAt(3), 3, 0);
        idle();
        assertEquals("com.example.mail.OPEN", shadowOf(app()).getNextStartedActivity().getAction());
        // The three rows left show that opening a row also takes it out of the store.
        assertEquals(3, rows().size());

        list = openList();
        list.performItemClick(list.getChildAt(2), 2, 0);
        idle();
        assertEquals(CHAT, shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

        list = openList();
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app()).getNextStartedActivity().getAction());

        // The dialer leaves the list open. On the lock screen the intent is handed on by broadcast.
        app().sendBroadcast(new Intent(AppUtil.ACTION_IS_LOCKED).putExtra(AppUtil.KEY_NOTIFY_IS_LOCKED, true));
        idle();
        // Only Daily remains, so the dial tap also removed the missed-call row, and the list
        // stayed open for the next tap.
        assertEquals(Arrays.asList("Daily"), texts(list, R.id.text_title));
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // The broadcast set this static flag, so it is reset here before later tests run.
        AppUtil.isLocked = false;
        Intent handedOn = lastBroadcast(AppUtil.ACTION_OPEN_NOTIFICATION_AT_LOCKSCREEN);
        assertNotNull(handedOn.getParcelableExtra(NotificationHandler.KEY_KKFLOAT_NOTIFY_PENDING_INTENT));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, rows().size());
        advance(1000);
        // With no rows left, the bubble window is removed too.
        assertNull("no bubble without rows", windowView(R.id.text_float));
    }

    @Test
    public void swipingRemovesAndDraggingReorders() {
        post(listener, notification(MAIL, 1, "Anna", "Lunch"));
        post(listener, notification(CHAT, 2, "Carl", "Hi"));
        post(listener, notification(NEWS, 3, "Daily", "Headlines"));
        ListView list = openList();
        assertEquals(Arrays.asList("Daily", "Carl", "Anna"), texts(list, R.id.text_title));

        View second = list.getChildAt(1);
        // The row's vertical centre, so pointToPosition finds Carl's row and not a divider.
        float y = second.getTop() + second.getHeight() / 2f;
        // The row moves from 10 to width - 10, well past a third of the width, so lifting removes
        // it.
        gesture(list, 10, y, list.getWidth() - 10, y, 0);
        assertEquals(Arrays.asList("Daily", "Anna"), texts(list, R.id.text_title));
        assertEquals(2, rows().size());
        for (StatusBarNotification active : listener.getActiveNotifications()) {
            assertNotEquals("cancelled in the system", CHAT, active.getPackageName());
        }

        View first = list.getChildAt(0);
        View last = list.getChildAt(1);
        // The 1000 ms hold turns the touch into a drag. Lifting 5 px above the last row's bottom
        // drops the first row there.
        gesture(list, 10, first.getTop() + 5, 10, last.getBottom() - 5, 1000);
        assertEquals(Arrays.asList("Anna", "Daily"), texts(list, R.id.text_title));
    }

    @Test
    public void everyStyleShowsTitleTextAndTime() {
        post(listener, notification(MAIL, 1, "Anna", "Lunch"));
        List<Drawable> backgrounds = new ArrayList<Drawable>();
        for (String style : new String[] {"holo", "holodark", "l", "lblack", "ldark", "ubuntu"}) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putString("notification_style", style)
                    .putBoolean("enable_notification_two_line", style.equals("ubuntu")).commit();
            // Closes any popped list before the restart broadcast rebuilds the controller with the
            // new style.
            advance(6000);
            app().sendBroadcast(new Intent(AppUtil.ACTION_RESTART_NOTIFY));
            View row = openList().getChildAt(0);
            assertEquals("Anna", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
            assertEquals("Lunch", ((TextView) row.findViewById(R.id.text_content)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.text_time)).getText().length() > 0);
            View item = row.findViewById(R.id.list_item_layout);
            int height = app().getResources().getDimensionPixelSize(
                    style.equals("ubuntu") ? R.dimen.two_line_height : R.dimen.single_line_height);
            assertEquals(height, item.getLayoutParams().height);
            int color = ((ColorDrawable) item.getBackground()).getColor();
            for (Drawable other : backgrounds) {
                assertNotEquals(style, ((ColorDrawable) other).getColor(), color);
            }
            backgrounds.add(item.getBackground());
            // Closes the list, so the next round's openList tap opens it again.
            touch((View) windowView(R.id.img_float).getParent());
        }
    }

    @Test
    public void iconsGreySquareForGrayscaleBadgeWithBigIcon() {
        StatusBarNotification white = notification(MAIL, 1, "Anna", "Lunch");
        StatusBarNotification red = notification(CHAT, 2, "Carl", "Hi");
        StatusBarNotification big = notification(NEWS, 3, "Daily", "Headlines");
        // These ids only serve as keys, matched to drawables by the addDrawableResolution calls
        // below.
        white.getNotification().icon = 0x7f020001;
        red.getNotification().icon = 0x7f020002;
        shadowOf(app().getPackageManager()).addDrawableResolution(MAIL, 0x7f020001, icon(Color.WHITE));
        shadowOf(app().getPackageManager()).addDrawableResolution(CHAT, 0x7f020002, icon(Color.RED));
        big.getNotification().largeIcon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        big.getNotification().contentIntent = PendingIntent.getActivity(app(), 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        post(listener, white);
        post(listener, red);
        post(listener, big);
        ListView list = openList();

        // Rows run newest first: big is row 0, red row 1, white row 2.
        Drawable grey = image(list, 2, R.id.notification_icon_big).getDrawable();
        assertEquals(R.drawable.bg_grey, shadowOf(((LayerDrawable) grey).getDrawable(0)).getCreatedFromResId());
        assertTrue(image(list, 1, R.id.notification_icon_big).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, image(list, 1, R.id.notification_icon_small).getVisibility());

        assertSame(big.getNotification().largeIcon,
                ((BitmapDrawable) image(list, 0, R.id.notification_icon_big).getDrawable()).getBitmap());
        ImageView badge = image(list, 0, R.id.notification_icon_small);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.drawable.circle_grey,
                shadowOf(((LayerDrawable) badge.getDrawable()).getDrawable(0)).getCreatedFromResId());
    }

    private static ImageView image(ListView list, int row, int id) {
        return (ImageView) list.getChildAt(row).findViewById(id);
    }

    /** A small status-bar icon: a square of that colour on a transparent ground. */
    private static Drawable icon(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = 2; x < 6; x++) {
            for (int y = 2; y < 6; y++) {
                bitmap.setPixel(x, y, color);
            }
        }
        return new BitmapDrawable(app().getResources(), bitmap);
    }
}
