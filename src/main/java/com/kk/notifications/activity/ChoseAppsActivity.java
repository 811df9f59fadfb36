/*
 * Shows every launcher app with a checkbox and saves the checked package names as one
 * semicolon-joined string in the "sp_kk_notify" preferences. onCreate starts loadAppsListTask,
 * which reads the saved string and builds mApps on a worker thread. Its onPostExecute parses that
 * string into mSelectPkgs, sorts checked apps first and attaches SelectorAdapter. Row taps edit
 * mSelectPkgs through ItemsClick, the menu item toggles check-all through SwitchButtonAsyncTask,
 * and Done writes mSelectPkgs back through returnAppsStr before finishing.
 */
package com.kk.notifications.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.notifications.R;
import com.kk.notifications.common.AppInfo;
import com.kk.notifications.util.AppUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChoseAppsActivity extends Activity implements View.OnClickListener{
    public static final String tag = "ChoseAppsActivity";
    /**
     * One entry per launcher activity, not per package. A package with two launcher activities
     * gives two rows. It stays null until the load task's worker thread assigns it.
     */
    private ArrayList<AppInfo> mApps;
    private ListView mListView;
    private SelectorAdapter mSelectorAdapter;
    private Drawable mDefaultDrawable;
    /**
     * Holds the checked package names and is the single source of each row's checkbox state. It is
     * assigned only here, so the null checks on it never take effect.
     */
    private ArrayList<String> mSelectPkgs = new ArrayList<String>();
    /**
     * Raw saved string such as "a;b;", or null when nothing was saved.
     */
    private String mPkgs;
    private ProgressDialog mApplyThemeProgressDialog;
    /**
     * Argument the menu item passes to ChoseAllOrNot: true means the next tap checks everything.
     * It starts true when no choice was saved, and each toggle flips it.
     */
    private boolean isChoseAll;
    private LinearLayout mButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.applist_activity);
            // 1. 加载apks并设置到list中
            new loadAppsListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            // The load task's onPostExecute dismisses this dialog. That callback runs on the main
            // thread only after onCreate returns, so the dialog already exists by then.
            showApplyThemeProgressDialog();
            mDefaultDrawable = null;
            mListView = (ListView) findViewById(R.id.appList);
            mButtonLayout = (LinearLayout) findViewById(R.id.button_layout);
            initTitle();
            initTopLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem checkAll = menu.add(getString(R.string.notification_choose_app_check_all));
        checkAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        checkAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returning false leaves the menu's default handling in place.
                new SwitchButtonAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        isChoseAll);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A true argument fills mSelectPkgs with the package of every mApps row, repeating a package
     * once per launcher row, and flips isChoseAll to false. A false argument empties the list and
     * flips the flag to true. The stored key_choose_all_app is the argument itself. The saved
     * package string is untouched; only Done rewrites it.
     */
    private void ChoseAllOrNot (boolean isChoseAllApps) {
        if (isChoseAllApps) {
            isChoseAll = false;
            mSelectPkgs.clear();
            if (mApps != null) {
                for (AppInfo app : mApps) {
                    mSelectPkgs.add(app.componentName.getPackageName());
                }
            }
        } else {
            isChoseAll = true;
            mSelectPkgs.clear();
        }
        getApplicationContext().getSharedPreferences("sp_kk_notify", Context.MODE_MULTI_PROCESS)
                .edit()
                .putBoolean("key_choose_all_app", isChoseAllApps)
                .commit();
        sendBroadcast(new Intent("key_notification_preferences_listener"));
    }


    private class SwitchButtonAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... switchButtonStatus) {
            // Runs on a pool thread, so mSelectPkgs and the preferences change off the main
            // thread.
            ChoseAllOrNot(switchButtonStatus[0]);
            return switchButtonStatus[0];
        }

        // 异步任务完成后的调用函数。
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Each loop pass builds a fresh, unattached row through getView and checks its box.
            // The rows actually on screen are redrawn by notifyDataSetChanged, where getView sets
            // each box from mSelectPkgs.
            if (mSelectorAdapter != null) {
                int itemCounts = mSelectorAdapter.getCount();
                for (int i = 0; i < itemCounts; i++) {
                    View view = mSelectorAdapter.getView(i, null, null);
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.mark);
                    checkBox.setChecked(result);
                }
                mSelectorAdapter.notifyDataSetChanged();
            }
        }
    };

    private class loadAppsListTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... flags) {
            // A null or empty saved string means no earlier choice, so the menu's first tap will
            // check all apps.
            mPkgs = getSharedPreferences("sp_kk_notify", Context.MODE_MULTI_PROCESS)
                    .getString("key_notification_chose_apps", null);
            // 记算是否全选的状态；
            if (mPkgs == null || mPkgs.equals("")) {
                isChoseAll = true;
            }
            mApps = new ArrayList<AppInfo>();
            // Icons and labels are loaded here, on the worker thread, so the list never loads them
            // while scrolling.
            List<ResolveInfo> resolveInfos = AppUtil.getAppsInfo(ChoseAppsActivity.this);
            for (ResolveInfo info : resolveInfos) {
                AppInfo appInfo = new AppInfo();
                ComponentName componentName = new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name);
                appInfo.componentName = componentName;
                appInfo.iconDrawable = info.loadIcon(getPackageManager());
                appInfo.title = info.loadLabel(getPackageManager()).toString();
                mApps.add(appInfo);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mApplyThemeProgressDialog != null) {
                mApplyThemeProgressDialog.dismiss();
            }
            // Must run before the sort, because the comparator reads mSelectPkgs.
            bindOldData();
            Collections.sort(mApps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    // Checked apps sort before unchecked ones. Within each group, apps sort by
                    // trimmed title using the locale collator, then by ComponentName. For example,
                    // with only "Maps" checked, "Maps" precedes "Camera", while two unchecked apps
                    // give "Camera" before "Maps". When lhs is unchecked and rhs is checked, j
                    // keeps 1. When mSelectPkgs is empty, f and s both stay false, so the order is
                    // by title only.
                    int j = 1;
                    if ((lhs != null) && (rhs != null)) {
                        Collator collator = Collator.getInstance();
                        boolean f = false;
                        boolean s = false;
                        if (mSelectPkgs != null && !mSelectPkgs.isEmpty()) {
                            if (mSelectPkgs.indexOf(lhs.componentName.getPackageName()) > -1) {
                                f = true;
                            } else {
                                f = false;
                            }
                            if (mSelectPkgs.indexOf(rhs.componentName.getPackageName()) > -1) {
                                s = true;
                            } else {
                                s = false;
                            }
                        }
                        if (f && !s) {
                            j = -1;
                        } else if (!s || f) {
                            j = collator.compare(lhs.title.trim(), rhs.title.trim());
                            if (j == 0) {
                                j = lhs.componentName.compareTo(rhs.componentName);
                            }
                        }
                    } else {
                        // A null on either side counts as equal.
                        j = 0;
                    }
                    return j;
                }

            });
            mSelectorAdapter = new SelectorAdapter();
            mListView.setAdapter(mSelectorAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long rowId) {
                    ItemsClick(view);
                }
            });
        }
    };

    class SelectorAdapter extends BaseAdapter {
        public int getCount() {
            return mApps != null ? mApps.size() : 0;
        }

        public Object getItem(int position) {
            return mApps != null ? mApps.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. The row's tag carries its AppInfo for ItemsClick, and the
         * settings image's content description carries the package name that onClick reads.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.chose_app_list_item, parent, false);
            } else {
                view = convertView;
            }

            if (mApps != null) {
                final AppInfo info = mApps.get(position);
                final ImageView icon = (ImageView) view.findViewById(R.id.icon);
                final CheckBox box = (CheckBox) view.findViewById(R.id.mark);
                final TextView textView = (TextView) view.findViewById(R.id.appName);
                final ImageView settingImg = (ImageView) view.findViewById(R.id.setting_button);
                textView.setText(info.title);
                if (info.iconDrawable != null) {
                    icon.setImageDrawable(info.iconDrawable);
                } else {
                    icon.setImageDrawable(mDefaultDrawable);
                }
                box.setChecked(isChecked(info.componentName));
                settingImg.setContentDescription(info.componentName.getPackageName());
                settingImg.setOnClickListener(ChoseAppsActivity.this);
                view.setTag(info);
            }
            return view;
        }
    }

    private void showApplyThemeProgressDialog() {
        mApplyThemeProgressDialog = new ProgressDialog(this);
        mApplyThemeProgressDialog.setMessage(getResources().getString(R.string.theme_loading));
        mApplyThemeProgressDialog.show();

    }

    private void initTitle() {
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setTitle(getResources().getString(R.string.notification_choose_app));
        }
    }

    /**
     * Rebuilds mSelectPkgs from the saved string. Java's split drops trailing empty pieces, so
     * "a;b;" gives [a, b].
     */
    private void bindOldData() {
        mSelectPkgs.clear();
        if (mPkgs != null) {
            String[] pkgs = mPkgs.split(";");
            for (int i = 0; i < pkgs.length; i++) {
                mSelectPkgs.add(pkgs[i]);
            }
        }
    }

    private void initTopLayout() {
        // This screen shows the Done and Cancel bar. Done saves and finishes; Cancel finishes with
        // RESULT_CANCELED and saves nothing.
        mButtonLayout.setVisibility(View.VISIBLE);
        Button done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnAppsStr();
                ChoseAppsActivity.this.finish();
            }
        });
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChoseAppsActivity.this.setResult(RESULT_CANCELED);
                ChoseAppsActivity.this.finish();
            }
        });
    }

    /**
     * Joins mSelectPkgs and commits it under key_notification_chose_apps. commit writes
     * synchronously, so the value is stored before Done calls finish.
     */
    protected void returnAppsStr() {
        String appsStr = null;
            if (mSelectPkgs == null) {
                setResult(RESULT_CANCELED);
            } else {
                appsStr = appListComponentNameToString(mSelectPkgs);
                getSharedPreferences("sp_kk_notify",
                        Context.MODE_MULTI_PROCESS)
                        .edit()
                        .putString("key_notification_chose_apps",
                                appsStr).commit();
                // The listener keeps its own copy of the choice until told to read it again.
                sendBroadcast(new Intent("key_notification_preferences_listener"));
            }
    }

    /**
     * Appends each non-null name followed by ";", so [a, b] becomes "a;b;" and an empty list
     * becomes "". Duplicates are kept as they are.
     */
    private String appListComponentNameToString(ArrayList<String> apps) {
        StringBuffer pkgStr = new StringBuffer();
        if (apps != null) {
            for (String info : apps) {
                if (info != null) {
                    pkgStr.append(info.toString()).append(";");
                }
            }
        }
        return pkgStr.toString();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops references to the app list and its icons.
        mPkgs = null;
        mApps.clear();
        mApps = null;
        mDefaultDrawable = null;
        // Only a screen the user closed ends the process; a configuration change recreates it.
        if (isFinishing()) {
            System.exit(0);
        }
    }

    // 判断app是否已经被选中.
    boolean isChecked(ComponentName componentName) {
        // Matches by package name, so every launcher row of one package shares one checked state.
        if (mSelectPkgs != null) {
            return mSelectPkgs.contains(componentName.getPackageName());
        } else {
            return false;
        }
    }

    /**
     * A single tap means the choice is no longer check-all, so key_choose_all_app is reset first;
     * the isChoseAll field is left as it was. The checked set changes only in memory until Done
     * saves it.
     */
    public void ItemsClick(View view) {
        // 清除全选的flag
        getApplicationContext().getSharedPreferences("sp_kk_notify",
                Context.MODE_MULTI_PROCESS)
                .edit().putBoolean("key_choose_all_app",
                false).commit();
        // 1. 获取当前点击项的tag并判断是否已被选中，若没有则添加，否则移除。
        AppInfo item = (AppInfo) view.getTag();
        // 2. 获取选择框
        CheckBox cb = (CheckBox) view.findViewById(R.id.mark);
        // 3. 获取pkgName
        String pkg = item.componentName.getPackageName();
        if (isChecked(item.componentName)) {
            // Check all adds a package once per launcher row, so every copy goes.
            mSelectPkgs.removeAll(Collections.singleton(pkg));
            cb.setChecked(false);
        } else {
            // Adds the package once, even if it has several rows. Those rows all show checked
            // because isChecked matches by package.
            mSelectPkgs.add(pkg);
            cb.setChecked(true);
        }
    }

    @Override
    public void onClick(View view) {
        // The settings image in each row carries its package name in its content description.
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from the application
        // context rather than from this activity.
        Intent intent = new Intent(getApplicationContext(), AppSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle mBundle = new Bundle();
        mBundle.putString("com.kk.notifications.extra.packagename", (String) view.getContentDescription());
        intent.putExtras(mBundle);
        getApplicationContext().startActivity(intent);
    }
}
