/*
 * Builds in code a preference screen for the one app whose package name comes in
 * EXTRA_PACKAGE_NAME: a checkbox and two lists, each bound to that package's key in
 * AppUtil.SP_KK_NOTIFY. onCreate names the file and its mode before creating any preference,
 * because a preference reads and writes its value through the manager it is attached to.
 */
package com.kk.notifications.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.kk.notifications.R;
import com.kk.notifications.util.AppUtil;

/**
 * One app's settings, stored in AppUtil.SP_KK_NOTIFY under keys prefixed by its package name and
 * a dot: wake-up mode, grouped or separated rows, and privacy. The listeners read them.
 */
public class AppSettingsActivity extends PreferenceActivity {
    public static final String EXTRA_PACKAGE_NAME = "com.kk.notifications.extra.packagename";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, pkg is null and every key begins with "null.".
        String pkg = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        setTitle(AppUtil.getAppName(this, pkg));
        getPreferenceManager().setSharedPreferencesName(AppUtil.SP_KK_NOTIFY);
        // Multi-process mode makes Android reload the file on each getSharedPreferences call, so
        // readers in another process see these writes.
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        // For "com.example.mail" the key is "com.example.mail.wakeup_mode".
        addPreference(screen, new CheckBoxPreference(this), pkg + "." + AppUtil.WAKEUP_MODE, R.string.turnscreenon, false);
        addPreference(screen, newList(R.array.notification_modes_entries, R.array.notification_modes_values),
                pkg + "." + AppUtil.NOTIFICATION_MODE, R.string.notification_mode,
                AppUtil.NOTIFICATION_MODE_GROUPED);
        addPreference(screen, newList(R.array.privacy_entries, R.array.privacy_values),
                pkg + "." + AppUtil.NOTIFICATION_PRIVACY, R.string.privacy,
                AppUtil.NOTIFICATION_PRIVACY_NULL);
        setPreferenceScreen(screen);
    }

    private ListPreference newList(int entries, int values) {
        ListPreference list = new ListPreference(this);
        list.setEntries(entries);
        list.setEntryValues(values);
        // A ListPreference puts the chosen entry in place of %s in its summary, so the row shows
        // the current choice.
        list.setSummary("%s");
        return list;
    }

    private void addPreference(PreferenceScreen screen, Preference preference, String key, int title,
            Object defaultValue) {
        preference.setKey(key);
        preference.setTitle(title);
        // The default is written only when the key has no stored value, so an earlier choice is
        // kept.
        preference.setDefaultValue(defaultValue);
        screen.addPreference(preference);
    }
}
