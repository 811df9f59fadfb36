/*
 * Tests of the choosers and the per-app settings, driven as a user would: open an activity, tap
 * rows, buttons and the options menu, then read what landed in AppUtil.SP_KK_NOTIFY. setUp runs
 * AsyncTask work inline and adds, beside three installed apps, a launcher entry known only to
 * intent resolution, so the lists hold a fixed set sorted by label. Tests that bind the listener
 * then post notifications and check that the stored rows follow the new settings.
 */
package com.kk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.kk.notifications.activity.AppSettingsActivity;
import com.kk.notifications.activity.ChoseAppsActivity;
import com.kk.notifications.activity.ChoseLockScreenAppsActivity;
import com.kk.notifications.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

/** Choosing the apps, one app's settings, choosing the lock-screen app. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest extends AppHost {
    private static final String STYLED = "com.example.styled";

    @Before
    public void setUp() {
        // Runnable::run runs each AsyncTask on the calling thread, so the app list is loaded by
        // the time open returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installApps();
        // A launcher entry whose label is styled text
        ResolveInfo styled = new ResolveInfo();
        styled.activityInfo = new ActivityInfo();
        styled.activityInfo.packageName = STYLED;
        styled.activityInfo.name = STYLED + ".Main";
        styled.activityInfo.applicationInfo = new ApplicationInfo();
        styled.activityInfo.applicationInfo.packageName = STYLED;
        // A Spanned label; the list is expected to show it as the plain "Styled".
        styled.nonLocalizedLabel = Html.fromHtml("<b>Styled</b>");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The entry resolves only for the launcher intent, with no installed package behind it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, styled);
    }

    private static SharedPreferences settings() {
        return app().getSharedPreferences(AppUtil.SP_KK_NOTIFY, Context.MODE_PRIVATE);
    }

    /**
     * setup takes the activity through create, start and resume; idle then runs what it posted to
     * the main looper.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    private static void tapRow(ListView list, int position) {
        // The child index stands for the position, which holds only while the first visible row is
        // row 0; the position is passed as the id too.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void choosesAppsAndTheListenerFollows() {
        settings().edit().putString(AppUtil.KEY_NOTIFICATION_CHOSE_APPS, CHAT + ";").commit();
        NotificationListener listener = bindListener();
        Activity activity = open(ChoseAppsActivity.class, null).get();
        ListView list = activity.findViewById(R.id.appList);
        assertEquals(Arrays.asList("Chat", "Floating Notifications", "Mail", "News", "Styled"), texts(list, R.id.appName));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.mark)).isChecked());

        tapRow(list, 2);
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.mark)).isChecked());
        assertFalse(settings().getBoolean(AppUtil.KEY_CHOOSE_ALL_APP, true));
        activity.findViewById(R.id.done).performClick();
        assertEquals(CHAT + ";" + MAIL + ";", settings().getString(AppUtil.KEY_NOTIFICATION_CHOSE_APPS, null));
        assertTrue(activity.isFinishing());
        idle();

        post(listener, notification(MAIL, 1, "Anna", "Lunch"));
        post(listener, notification(NEWS, 2, "Daily", "Headlines"));
        assertEquals(Arrays.asList("Anna|Lunch|1"), rows());
    }

    @Test
    public void checkAllTogglesAndCancelStoresNothing() {
        // An empty stored list means no app is chosen, so every row starts unchecked.
        settings().edit().putString(AppUtil.KEY_NOTIFICATION_CHOSE_APPS, "").commit();
        Activity activity = open(ChoseAppsActivity.class, null).get();
        ListView list = activity.findViewById(R.id.appList);
        Menu menu = shadowOf(activity).getOptionsMenu();

        // The first menu item toggles all rows: the first press checks each and sets choose-all,
        // the second unchecks them.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.mark)).isChecked());
        }
        assertTrue(settings().getBoolean(AppUtil.KEY_CHOOSE_ALL_APP, false));
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        idle();
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.mark)).isChecked());

        activity.findViewById(R.id.cancel).performClick();
        assertEquals("", settings().getString(AppUtil.KEY_NOTIFICATION_CHOSE_APPS, null));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void uncheckingAnAppWithTwoLauncherRowsAfterARotation() throws Exception {
        // Mail gets a second launcher activity, so it fills two rows, and recreate stands for a
        // rotation. After check-all, unchecking the first Mail row leaves Mail out of the stored
        // list altogether, and the others are stored in label order, one package per entry.
        addLauncherActivity(app().getPackageManager().getApplicationInfo(MAIL, 0), MAIL + ".Compose");
        settings().edit().putString(AppUtil.KEY_NOTIFICATION_CHOSE_APPS, "").commit();
        ActivityController<ChoseAppsActivity> controller = open(ChoseAppsActivity.class, null);
        controller.recreate();
        idle();
        Activity activity = controller.get();
        ListView list = activity.findViewById(R.id.appList);
        assertEquals(Arrays.asList("Chat", "Floating Notifications", "Mail", "Mail", "News", "Styled"), texts(list, R.id.appName));

        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        idle();
        tapRow(list, 2);
        activity.findViewById(R.id.done).performClick();
        assertEquals(CHAT + ";" + app().getPackageName() + ";" + NEWS + ";" + STYLED + ";",
                settings().getString(AppUtil.KEY_NOTIFICATION_CHOSE_APPS, null));
    }

    @Test
    public void appSettingsSetWhatTheListenerReads() {
        // Mail's settings button starts AppSettingsActivity with its package; the three
        // preferences set there are wake-up on, separated rows and title-only privacy. The two
        // posts then give two rows of count 1 with no text, and a wake lock.
        NotificationListener listener = bindListener();
        Activity chooser = open(ChoseAppsActivity.class, null).get();
        ListView list = chooser.findViewById(R.id.appList);
        int mail = texts(list, R.id.appName).indexOf("Mail");
        list.getChildAt(mail).findViewById(R.id.setting_button).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), started.getComponent().getClassName());

        AppSettingsActivity settings = open(AppSettingsActivity.class, started).get();
        assertEquals("Mail", settings.getTitle().toString());
        ((CheckBoxPreference) settings.findPreference(MAIL + ".wakeup_mode")).setChecked(true);
        ((ListPreference) settings.findPreference(MAIL + ".notification_mode")).setValue("separated");
        ((ListPreference) settings.findPreference(MAIL + ".notification_privacy")).setValue("show_title");

        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // The screen is made non-interactive and earlier wake locks are cleared, so the wake lock
        // found later comes from these posts.
        shadowOf(pm).setIsInteractive(false);
        ShadowPowerManager.clearWakeLocks();
        post(listener, notification(MAIL, 1, "Anna", "Lunch"));
        post(listener, notification(MAIL, 2, "Ben", "Report"));
        assertEquals(Arrays.asList("Anna|null|1", "Ben|null|1"), rows());
        assertNotNull("screen woken", ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void choosesTheLockScreenApp() {
        // The lock-screen chooser lists Android's own lock screen first, above the same apps, and
        // hides the button row.
        ChoseLockScreenAppsActivity activity = open(ChoseLockScreenAppsActivity.class, null).get();
        ListView list = activity.findViewById(R.id.appList);
        assertEquals(Arrays.asList(app().getString(R.string.android_lock_screen_title), "Chat", "Floating Notifications", "Mail", "News",
                "Styled"), texts(list, R.id.appName));
        assertEquals(View.GONE, activity.findViewById(R.id.button_layout).getVisibility());

        // Row 3 is Mail; the single choice is stored as the bare package name, without ";", and
        // the activity finishes with RESULT_OK.
        tapRow(list, 3);
        assertEquals(MAIL, settings().getString(AppUtil.KEY_LOCK_SCREEN_CHOSE_APPS, null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // After a recreate, row 0 still stands for the system lock screen, stored as
        // "android_lock_screen".
        ActivityController<ChoseLockScreenAppsActivity> rotated = open(ChoseLockScreenAppsActivity.class, null);
        rotated.recreate();
        idle();
        tapRow((ListView) rotated.get().findViewById(R.id.appList), 0);
        assertEquals("android_lock_screen", settings().getString(AppUtil.KEY_LOCK_SCREEN_CHOSE_APPS, null));
    }
}
