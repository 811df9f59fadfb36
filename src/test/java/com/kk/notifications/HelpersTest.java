/*
 * Robolectric tests for the app's support code, each built on the shared host's app(), clock
 * advance() and installApps(). One test inflates CustomAlertDialog and clicks its buttons. Another
 * clears ACRA's saved Application and reruns the app's onCreate to check the crash-report dialog.
 * A third drives AppUtil's name lookup and Play Store routing through the shadow package manager.
 * The last checks the IABUtil premium flag and how NotificationConfiguration reads the display
 * preferences into its fields.
 */
package com.kk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.kk.notifications.util.AppUtil;
import com.kk.notifications.util.CustomAlertDialog;
import com.kk.notifications.util.IABUtil;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The custom dialog, crash reports and the helpers the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppHost {

    /**
     * With a title, a view and all three buttons set, every section shows and each click reaches
     * its own listener. With only a message, every one of those sections is GONE. Losing window
     * focus dismisses the dialog.
     */
    @Test
    public void customDialogShowsWhatIsSetAndClosesWithoutFocus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each listener appends one word, so the list records both which buttons fired and in what
        // order.
        List<String> clicked = new ArrayList<String>();
        TextView custom = new TextView(activity);
        CustomAlertDialog dialog = new CustomAlertDialog(activity)
                .setMessage("Allow notification access?")
                .setPositiveButton("OK", v -> clicked.add("ok"))
                .setNegativeButton("Cancel", v -> clicked.add("cancel"))
                .setPlayStoreButton("Play Store", v -> clicked.add("store"));
        dialog.setCustomTitle("Welcome");
        dialog.setView(custom);
        dialog.show();
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.custom_title)).getText().toString());
        assertEquals("Allow notification access?", ((TextView) dialog.findViewById(R.id.prompt)).getText().toString());
        assertEquals(custom, dialog.getView());
        // These five ids cover the title bar, the custom view slot and the three buttons.
        for (int id : new int[] {R.id.title_layout, R.id.custom, R.id.btn_ok, R.id.btn_cancel, R.id.btn_play_store}) {
            assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        }
        dialog.findViewById(R.id.btn_ok).performClick();
        dialog.findViewById(R.id.btn_cancel).performClick();
        dialog.findViewById(R.id.btn_play_store).performClick();
        assertEquals("[ok, cancel, store]", clicked.toString());
        assertEquals("Play Store", ((TextView) dialog.findViewById(R.id.btn_play_store)).getText().toString());

        // This dialog gets no title, view or button, so its sections stay hidden.
        CustomAlertDialog plain = new CustomAlertDialog(activity).setMessage("Only a message");
        plain.show();
        for (int id : new int[] {R.id.title_layout, R.id.custom, R.id.btn_ok, R.id.btn_cancel, R.id.btn_play_store}) {
            assertEquals(View.GONE, plain.findViewById(id).getVisibility());
        }
        // Called directly rather than through a window, which shows that the dialog's own focus
        // handling closes it.
        plain.onWindowFocusChanged(false);
        assertFalse(plain.isShowing());
    }

    @Test
    public void crashReportsAskInADialog() throws InterruptedException {
        // ACRA keeps the first Application it was given for the whole process
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        // onCreate runs ACRA's setup again now that the field is cleared, so the config read below
        // is this app's.
        app().onCreate();
        assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
        assertEquals(R.string.crash_dialog_text, ACRA.getConfig().resDialogText());

        // In DIALOG mode the reporter shows its toast first and then starts CrashReportDialog as
        // an activity.
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
        Intent dialog = null;
        // ACRA waits on its own threads for the toast's time, measured by the Android clock
        for (int i = 0; i < 100 && dialog == null; i++) {
            advance(500);
            Thread.sleep(100);
            dialog = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("crash dialog started", dialog);
        assertEquals(CrashReportDialog.class.getName(), dialog.getComponent().getClassName());
    }

    @Test
    public void appNamesAndPlayStoreLink() {
        installApps();
        // The stock lock-screen constant maps to a string resource, an installed package to its
        // label, and an unknown package to "Unknown".
        assertEquals(app().getString(R.string.stock_lock_screen), AppUtil.getAppName(app(), AppUtil.STOCK_LOCKSCREEN_PACKAGENAME));
        assertEquals("Mail", AppUtil.getAppName(app(), "com.example.mail"));
        assertEquals("Unknown", AppUtil.getAppName(app(), "com.example.missing"));
        // Robolectric reports no running tasks here, so the foreground app comes back null.
        assertNull("no task visible", AppUtil.getForegroundApp(app()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With this set, startActivity throws when nothing resolves the intent, so gotoGooglePlay
        // falls back to the no-Play toast.
        shadowOf(app()).checkActivities(true);
        AppUtil.gotoGooglePlay(activity, "com.example.mail");
        assertEquals(app().getString(R.string.no_google_play_toast), ShadowToast.getTextOfLatestToast());

        // With only an https viewer installed, the link opens as a web URL for the package.
        installViewer(new ComponentName("com.example.browser", "com.example.browser.Web"), "https");
        AppUtil.gotoGooglePlay(activity, "com.example.mail");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.mail",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the Play Store package handles market:, that link wins and is pinned to that
        // package.
        installViewer(new ComponentName("com.android.vending", "com.android.vending.Store"), "market");
        AppUtil.gotoGooglePlay(activity, "com.example.mail");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", opened.getPackage());
        assertEquals("market://details?id=com.example.mail", opened.getDataString());
    }

    /**
     * Registers the component and a VIEW/DEFAULT filter for the scheme so implicit VIEW intents
     * with that scheme resolve to it.
     */
    private static void installViewer(ComponentName viewer, String scheme) {
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void premiumFlagAndDisplayPreferences() {
        // The flag starts false in a fresh store and reads back true once set.
        assertFalse(IABUtil.getIsPremiumUser(app()));
        IABUtil.setIsPremiumUser(app(), true);
        assertTrue(IABUtil.getIsPremiumUser(app()));

        // Clearing the singleton makes getInstance build a new configuration from the default
        // preferences.
        NotificationConfiguration.mInstance = null;
        NotificationConfiguration configuration = NotificationConfiguration.getInstance(app());
        assertEquals(5000, configuration.mHandlePostTime);
        assertEquals(100f, configuration.mOpacity, 0f);
        assertTrue(configuration.getDefaultOffsetEnd() > configuration.getDefaultOffsetStart());
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt(configuration.PREF_DISPLAY_TIME, 60000)
                .putInt(configuration.PREF_OPACITY, 80).commit();
        configuration.updatePrefs(PreferenceManager.getDefaultSharedPreferences(app()));
        // A 60000 ms display time is stored as Integer.MAX_VALUE, while opacity 80 is read
        // straight into mOpacity as 80f.
        assertEquals(Integer.MAX_VALUE, configuration.mHandlePostTime);
        assertEquals(80f, configuration.mOpacity, 0f);
    }
}
